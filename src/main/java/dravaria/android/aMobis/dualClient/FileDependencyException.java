package dravaria.android.aMobis.dualClient;

/**
 * <p>
 *    Exception class to pass file dependency validation errors.
 * </p>
 */
public class FileDependencyException extends Exception {

    private static final long serialVersionUID = 850056314957998380L;

    public FileDependencyException(String message) {
        super(message);
    }
}
