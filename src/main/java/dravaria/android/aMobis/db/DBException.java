package dravaria.android.aMobis.db;

/**
 * Exception class which is used to handle all SQL-Database errors
 */
public class DBException extends Exception {
	private static final long serialVersionUID = -5456686974580763301L;

	/**
	 * Message only: callers wrap other errors as text, so no cause is chained.
	 */
	public DBException(String message) {
		super(message);
	}
	
}
