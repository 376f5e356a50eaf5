package dravaria.android.aMobis.mosys;

/**
 * Checked exception that carries a MosysErrorType next to the message.
 */
public class MosysException extends Exception {

	/**
	 * Fixed so that serialized instances stay readable after the class changes.
	 */
	private static final long serialVersionUID = 647258356283796007L;

	/**
	 * the exception errortype
	 */
	private MosysErrorType mosysId = MosysErrorType.MOSYS_UNDEFINED_ERROR;

	/**
	 * Constructor
	 * 
	 * @param message
	 *            the error message.
	 * @param mosysId
	 *            the mosysId.
	 */
	public MosysException(String message, MosysErrorType mosysId) {
		super(message);
		// Overrides the default MOSYS_UNDEFINED_ERROR, even when null is passed.
		this.mosysId = mosysId;
	}

	/**
	 * Constructor
	 * 
	 * @param message
	 *            the error message
	 * @param cause
	 *            the exception
	 * @param mosysId
	 *            the mosysId
	 */
	public MosysException(String message, Exception cause, MosysErrorType mosysId) {
		super(message, cause);
		this.mosysId = mosysId;
	}

	/**
	 * @return the mosysId
	 */
	public MosysErrorType getMosysId() {
		return mosysId;
	}

	/**
	 * overwrites the tostring method
	 * 
	 * @return the error code and the error message
	 */
	public String toString() {
		// The enum prints its constant name. For example, "ERRORCODE: MOSYS_SERVER_BUSY MESSAGE:
		// busy".
		return "ERRORCODE: " + mosysId + " MESSAGE: " + getMessage();

	}

	/**
	 * Erroridentifier for mosys
	 */
	public enum MosysErrorType {
		/**
		 * This ID refers to no error.
		 */
		MOSYS_NO_ERROR,

		/**
		 * This ID refers to an undefined error.
		 */
		MOSYS_UNDEFINED_ERROR,

		/**
		 * This ID refers to an unsuccessful database local access.
		 */
		MOSYS_LOCAL_DBACCESS_FAILED,

		/**
		 * This ID refers to insufficiant disk space.
		 */
		MOSYS_NOT_ENOUGH_DISKSPACE,

		/**
		 * This ID refers to an invalid encryption password.
		 */
		MOSYS_DB_INVALID_PASSWORD,

		/**
		 * This ID refers to a general database error (e.g. SQL Syntax error,
		 * LocalDbAccess failure and so on.).
		 */
		MOSYS_DATABASE_ERROR,

		/**
		 * This ID refers to a clientId mismatch.
		 */
		MOSYS_CLIENT_ID_MISMATCH,

		/**
		 * This ID refers to a publication name mismatch.
		 */
		MOSYS_PUBLICATION_NAME_MISMATCH,

		/**
		 * This ID refers to an empty StartSyncTime (mosys record count is zero).
		 */
		MOSYS_NO_START_DATETIME,

		/**
		 * This ID refers to a client name mismatch.
		 */
		MOSYS_CLIENTNAME_MISMATCH,

		/**
		 * This ID refers to missing culture information.
		 */
		MOSYS_NO_CULTURE_INFO,

		/**
		 * This ID refers to an invalid columns configuration.
		 */
		MOSYS_INVALID_COLUMN_CONFIGURATION,

		/**
		 * This ID refers to a missing or zero length publication variable.
		 */
		MOSYS_PUBLICATION_VARIABLE_MISSING,

		/**
		 * This ID refers to an invalid database path
		 */
		MOSYS_DBPATH_INVALID,

		/**
		 * This ID refers to an invalid publication name
		 */
		MOSYS_PUBLICATION_NAME_INVALID,

		/**
		 * This ID refers to a non-specific client configuration error.
		 */
		MOSYS_CONFIG_ERROR,

		/**
		 * This ID refers to a server busy exception. You might recommend your
		 * user to try again later.
		 */
		MOSYS_SERVER_BUSY,

		/**
		 * This ID refers to a network connection problem. You might recommend
		 * your user to check the network settings.
		 */
		MOSYS_NETWORK_CONNECTION_FAILED,

		/**
		 * This ID refers to an unspecified server side error.
		 */
		MOSYS_SERVER_ERROR,

		/**
		 * This ID refers to a network connection error. You might recommend
		 * your user to check the network settings.
		 */
		MOSYS_DNS_ERROR,

		/**
		 * This ID refers to a general data synchronization failure.
		 */
		MOSYS_DATA_SYNC_ERROR,

		/**
		 * This ID refers to a data filter failure.
		 */
		MOSYS_FILTER_ERROR,

		/**
		 * Missing or invalid publication variable
		 */
		MOSYS_INVALID_PUBLICATION_VARIABLE,

		/**
		 * Local SQL Server error occurred while creating constraints
		 */
		MOSYS_CREATE_CONSTRAINT_ERROR,

		/**
		 * Error in reporting process
		 */
		MOSYS_ERROR_REPORTING_FAILURE,

		/**
		 * User requested to abort the process
		 */
		MOSYS_USER_ABORT,

		/**
		 * Recovery-at-reInit happened, normal operations are blocked
		 */
		MOSYS_RECOVERY_AT_REINIT,

		/**
		 * Transaction error occurred on server
		 */
		MOSYS_TRANSACTION_ERROR,

		/**
		 * Error while repairing the database
		 */
		MOSYS_DB_REPAIR_ERROR,

		/**
		 * Error while recovering inconsistent database at beginning of sync
		 */
		MOSYS_RECOVERY_ERROR,

		/**
		 * General web error exception message
		 */
		MOSYS_WEB_ERROR,

		/**
		 * Authentication error exception message
		 */
		MOSYS_AUTH_ERROR
	}

}
