package dravaria.android.aMobis.db;

import android.content.Context;

import dravaria.android.aMobis.dualClient.ApplicationLog.LogLevelInternal;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.FileHelpers;
import dravaria.android.aMobis.util.StringHelpers;

import java.io.File;

/**
 * Database helper class which provides helpers to create, upgrade and open
 * databases
 */
public class DBHandler {

	private static final String TAG = "mobis_DBHandler";

	private static final String DATABASE_BACKUP_PREFIX = "dbBakMobis_";
	public static final int INIT_STATE_NOTHING = 0;
	public static final int INIT_STATE_CREATE = 1;
	public static final int INIT_STATE_UPGRADE = 2;
	
	private String DATABASE_NAME = "data.db";
	private int DATABASE_VERSION = 168;
	/**
	 * Guards open() and close(): open() does its work only while this is false, and only a
	 * successful close() resets it.
	 */
	private boolean single = false;

	String _databasePassword;
	Controller.DatabaseMode _databaseMode = Controller.DatabaseMode.Default;
	private DatabaseHelper dbHelper = null;
	private Context context = null;
	private MobisSQLiteDatabase db = null;

	private Database database;
	
	/**
	 * Static Nested Class to create, upgrade and open the actual database
	 */
	private static class DatabaseHelper extends MobisSQLiteOpenHelper
	{
		/**
		 * Stays INIT_STATE_NOTHING unless one of the callbacks below records a create or an
		 * upgrade.
		 */
		private int initState = INIT_STATE_NOTHING;

		private String _dbName;

		DatabaseHelper(Context context, String name, int version, Controller.DatabaseMode mode, String password) {
			super(context, name, version, mode, password);
			_dbName = name;
		}

		/**
		 * Only records the state. The tables are built later by Database.initDatabase(), which
		 * reads it through DBHandler.getInitState().
		 */
		@Override
		public void onCreate(MobisSQLiteDatabase db)
		{
			Controller.logMessageInternal(LogLevelInternal.Debug, TAG, "DB INIT STATE CREATE", TAG);
			initState = INIT_STATE_CREATE;
		}

		/**
		 * Nothing is dropped here. The data loss named in the log happens when
		 * Database.upgradeTables() deletes and recreates the tables.
		 */
		@Override
		public void onUpgrade(MobisSQLiteDatabase db, int oldVersion, int newVersion) {
			Controller.logMessageInternal(LogLevelInternal.Warn, TAG,
						"Upgrading database '" + _dbName + "' from version " + oldVersion + " to " + newVersion 
						+ ", which will destroy all old data", TAG);
			initState = INIT_STATE_UPGRADE;
		}
		
		public int getInitState() {
			return initState;
		}		
	}

	/**
	 * Constructor for the DBHandler
	 */
	public DBHandler(String databaseName, int version)
	{
		// Replaces the field defaults, so every file path and the helper use this name and
		// version.
		DATABASE_NAME = databaseName;
		DATABASE_VERSION = version;
	}

	/**
	 * Opens a writable database once
	 * 
	 * @param context
	 *            The Context to which the DB belongs to
	 */
	public void open(Context context, Controller.DatabaseMode databaseMode, String password)
	{
		// A second call while open is ignored, even with a different mode or password.
		if (!single) {
			this.context = context;
			dbHelper = new DatabaseHelper(context, DATABASE_NAME, DATABASE_VERSION, databaseMode, password);
			db = dbHelper.getWritableDatabase();

			// Kept so backupRename() and restore() can reopen with the same mode and password.
			this._databaseMode = databaseMode;
			this._databasePassword = password;

			single = true;
		}
	}
	
	/**
	 * Closes the database openHelper, db and all tables
	 */
	public void close() {
		// Dropping the Database reference makes getDatabase() throw until a new Database registers
		// itself. If a close call throws, the error is logged and the handler still counts as
		// open.
		if (single) {
			try {
				dbHelper.close();
				database = null;				
				db.close();
				single = false;
			} catch (Exception e) {
				Controller.logMessageInternal(LogLevelInternal.Error, TAG, "ERROR ON CLOSING DB:" + e.toString(), StringHelpers.StacktraceToString(e));
			}
		}
	}
	
	public boolean backup() {
		try {
			File db = Controller.get().getDatabasePath(DATABASE_NAME);
 			File backup = Controller.get().getDatabasePath(DATABASE_BACKUP_PREFIX + DATABASE_NAME);
 			// Removed first so an old backup never survives when the database file is missing. In
 			// that case the result is false.
 			deleteBackup();
 			if (db.exists()) {
 				Controller.logMessageInternal(LogLevelInternal.Info, TAG, "Backup Database " + DATABASE_NAME + " to " + DATABASE_BACKUP_PREFIX + DATABASE_NAME, TAG + ".backup");
 				// Copies the file while the connection stays open.
 				FileHelpers.copy(db, backup);
 				return true;
 			}
		} catch (Exception e) {
			Controller.logMessageInternal(LogLevelInternal.Error, TAG, "DB BACKUP Error:" + e.toString(), StringHelpers.StacktraceToString(e));
		}
		return false;
	}

	public boolean backupRename() {
		File db = Controller.get().getDatabasePath(DATABASE_NAME);
		File backup = Controller.get().getDatabasePath(DATABASE_BACKUP_PREFIX + DATABASE_NAME);
		// Returns false without closing when there is no database file.
		if (!db.exists()) return false;

		Controller.logMessageInternal(LogLevelInternal.Info, TAG, "Rename Database " + DATABASE_NAME + " to " + DATABASE_BACKUP_PREFIX + DATABASE_NAME, TAG + ".backupRename");
		// The file is closed before it is moved, and deleteBackup() clears the target name first.
		close();
		deleteBackup();
		boolean res = db.renameTo(backup);
		// Reopened even if the rename failed. After a successful rename no file is left under the
		// original name.
		open(context, _databaseMode, _databasePassword);

		return res;
	}
	
	public boolean deleteBackup() {
		File backup = Controller.get().getDatabasePath(DATABASE_BACKUP_PREFIX + DATABASE_NAME);
 		
		// No backup counts as success, so callers get false only when a delete fails.
		if (backup.exists())
			return backup.delete();
    	else
    		return true;
	}
	
	public boolean deleteCurrent() {
		File db = Controller.get().getDatabasePath(DATABASE_NAME);

		if (db.exists())
			return db.delete();
		else
			return true;
	}
	
	/**
	 * Order matters: close, delete, copy, reopen, and only then delete the backup. A failed copy
	 * or reopen therefore keeps the backup and returns false.
	 */
	public boolean restore() {
		try {
			// if there is a backup, get it, otherwise, the database will be deleted and individually recreated
			File db = Controller.get().getDatabasePath(DATABASE_NAME);
 			File backup = Controller.get().getDatabasePath(DATABASE_BACKUP_PREFIX + DATABASE_NAME);

 			Controller.logMessageInternal(LogLevelInternal.Warn, TAG, "Restore Database " + DATABASE_NAME + "...", TAG + ".restore");
 			close(); // close db connection
 			deleteCurrent(); // delete the current db
 			if (backup.exists()) // copy old db if available
 				FileHelpers.copy(backup, db);
 			open(context, _databaseMode, _databasePassword);	// open (with copied backup or again new)
 			deleteBackup(); // remove backup db file
 			return true;
		} catch (Exception e) {
			Controller.logMessageInternal(LogLevelInternal.Error, TAG, "DB RESTORE Error:" + e.toString(), StringHelpers.StacktraceToString(e));
		}
		return false;
	}
	
	public boolean backupDatabaseExists() {
		return Controller.get().getDatabasePath(DATABASE_BACKUP_PREFIX + DATABASE_NAME).exists();
	}
	
	/**
	 * @return The created applicationDB
	 */
	public MobisSQLiteDatabase getDB()
	{
		return this.db;
	}

	/**
	 * @return The context to which the DB belongs to
	 */
	public Context getContext()
	{
		return this.context;
	}
	
	/**
	 * Returns the initialization state of the database. 
	 * 0 = not initialized or error on init
	 * 1 = created
	 * 2 = upgraded
	 */
	public int getInitState() {
		// Only valid after open(); before that dbHelper is null.
		return dbHelper.getInitState();
	}

	/**
	 * Returns the database name
	 */
	public String getDatabaseName() {
		return DATABASE_NAME;
	}
	
	/**
	 * Returns the corresponding database of this database handler
	 */
	public Database getDatabase() throws DBException {
		// Null before any Database has registered and again after close().
		if (database == null) {
			throw new DBException("No Database available.");
		} else {
			return this.database;
		}
	}
	
	/**
	 * Sets the corresponding database to the database handler
	 */
	public void setDatabase(Database database) throws UnsupportedOperationException, ClassCastException, IllegalArgumentException, NullPointerException, DBException {
		// Holds one Database; a later registration replaces the earlier one. The Database
		// constructor calls this through addDatabaseToDBH().
		this.database = database;
	}
}
