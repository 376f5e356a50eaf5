/*
 * A checked exception that carries a message and an integer category: one of the four constants,
 * or -1 when the one-argument constructor is used.
 */
package dravaria.android.aMobis.webServiceData.sync;

public class SyncException extends Exception {
    private static final long serialVersionUID = -4612542606657802948L;
    public final static int SYNC_APP = 1;
    public final static int SYNC_MOSYS = 2;
    public final static int SYNC_GPS = 3;
    public final static int SYNC_NOT_INIT = 4;


    int type;

    public SyncException(String message) {
        super(message);
        this.type = -1;
    }

    public SyncException(String message, int type) {
        super(message);
        this.type = type;
    }

    @Deprecated
    public void save() {
    }
}
