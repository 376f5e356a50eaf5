package dravaria.android.aMobis.dualClient;

public class ForcedUpdateException extends Exception {

    private static final long serialVersionUID = 5361957995580823766L;

    public ForcedUpdateException() {
        super("Newer version of application needed. Please perform application update.");
    }

}
