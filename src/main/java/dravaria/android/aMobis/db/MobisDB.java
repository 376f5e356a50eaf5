package dravaria.android.aMobis.db;

import android.content.ContentValues;
import android.database.Cursor;

import dravaria.android.aMobis.dualClient.ApplicationLog;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.webServiceData.sync.SyncBean;

import java.util.ArrayList;
import java.util.Date;

public class MobisDB extends Database {

	public static final int DB_VERSION = 169;
	private static final String MOBIS_SYNCBEANS = "MOBIS_syncbeans";
	/**
	 * Database table for configuration properties.
	 */
	private static final String MOBIS_CONFIG = "MOBIS_config";
	/**
	 * A config key. The value is a string and holds the value of the hasUpdate
	 * configuration property.
	 */
	public static final String MOBIS_CONFIG_HASUPDATE = "hasupdate";
	/**
	 * A config key for the new version.
	 */
	public static final String MOBIS_CONFIG_NEWVERSION = "newversion";
	/**
	 * A config key. The value is an id, which identifies the app.
	 */
	public static final String MOBIS_CONFIG_APPID = "appid";
	/**
	 * A config key. The value is an id, which identifies the app when login
	 * with host.
	 */
	public static final String MOBIS_CONFIG_LOGIN_APPID = "login_appid";
	/**
	 * A config key. The value is an id, which identifies the application
	 * releases.
	 */
	public static final String MOBIS_CONFIG_RELEASE = "release";
	/**
	 * A config key. The value is an id, which identifies the delta.
	 */
	public static final String MOBIS_CONFIG_DELTA = "delta";
	/**
	 * A config key. The value is an id, which identifies the device.
	 */
	public static final String MOBIS_CONFIG_DEVICE_ID = "deviceid";
	public static final String MOBIS_CONFIG_SERVICE_TIME_STARTUP = "servicestartuptime";
	public static final String MOBIS_CONFIG_LOG_LEVEL_INTERNAL = "loglevelinternal";
	public static final String MOBIS_CONFIG_LOG_LEVEL = "loglevel";
	/**
	 * Subclass for creation and access to a database.
	 * 
	 * @param n
	 *            name of database.
	 * @param parent
	 *            handler owning this database.
	 */
	public MobisDB(String n, DBHandler parent) throws DBException {
		super(n, parent);
		
	}
	
	@Override
	public void createTables() throws DBException {
		// IF NOT EXISTS lets this run again on an existing database without losing data.
		execSQL("CREATE TABLE IF NOT EXISTS "
				+ MOBIS_CONFIG
				+ " ( "
				+ "\t_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ "\tckey TEXT, "
				+ "\tcvalue TEXT" + " );");

		execSQL("CREATE TABLE IF NOT EXISTS MOBIS_exceptions ( "
				+ "\t_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ "\tetype INTEGER, "
				+ "\tetext TEXT" 
				+ " );");
		
		execSQL("CREATE TABLE IF NOT EXISTS "
				+ MOBIS_SYNCBEANS
				+ " ( "
				+ "\t_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "\tbeanid TEXT NOT NULL, " 
				+ "\tuser TEXT NOT NULL, " 
				+ "\tnamespace TEXT NOT NULL, " 
				+ "\tsdata TEXT, " 
				+ "\tstatus TEXT, "
				+ "\tvalid NUMERIC, " 
				+ "\ttype TEXT, " 
				+ "\tencrypted TEXT, "
				+ "\tsyncMode TEXT, "
				+ "\tdirty NUMERIC, "
				+ "\tsystemDirty NUMERIC, "
				+ "\tcreationDate NUMERIC, "
				+ "\tmodificationDate NUMERIC"
				+ " );");
		
		execSQL("CREATE TABLE IF NOT EXISTS MOBIS_beanconfig ( "
				+ "\t_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ "\tbeanid TEXT NOT NULL, " 
				+ "\tuser TEXT NOT NULL, " 
				+ "\tnamespace TEXT NOT NULL, "
				+ "\tstatus TEXT, " 
				+ "\tvalid NUMERIC, "
				+ "\ttype TEXT, " + "\tencrypted TEXT" + " );");
		
		execSQL("CREATE TABLE IF NOT EXISTS MOBIS_logs ( "
				+ "\t_id INTEGER PRIMARY KEY AUTOINCREMENT, " 
				+ "\ttime TEXT, "
				+ "\tlevel INTEGER, " 
				+ "\tmessage TEXT, " 
				+ "\tcontext TEXT" 
				+ " );");
	}

	@Override
	public void deleteTables() throws DBException {
		execSQL("DROP TABLE IF EXISTS " + MOBIS_CONFIG + "; ");
		execSQL("DROP TABLE IF EXISTS MOBIS_exceptions;");
		execSQL("DROP TABLE IF EXISTS " + MOBIS_SYNCBEANS + ";");
		execSQL("DROP TABLE IF EXISTS MOBIS_beanconfig;");
		execSQL("DROP TABLE IF EXISTS MOBIS_logs;");
	}
	
	/**
	 * 
	 * Loads a config value. If nothing could be found for the given key, null
	 * is returned.
	 * 
	 */
	public String loadFromConfig(String key) {
		Cursor query = null;

		try {
			// Any failure is logged as a warning and reported as null, the same as a missing key.
			query = query(MOBIS_CONFIG, new String[] { "cvalue" },
					"ckey = ?", new String[] { key }, null, null, null);

			String result;
			if (query.moveToFirst()) {
				result = query.getString(0);
			} else {
				result = null;
			}
			return result;
		} catch (Exception e) {
			
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, DATABASE_TAG, e.toString(),
					StringHelpers.StacktraceToString(e));
			
			return null;
		} finally {

			if (query != null) {
				query.close();
			}

		}
	}

	/**
	 * 
	 * Inserts a config value. If there was already a config value with the
	 * given key in the database, it is overwritten.
	 * 
	 */
	public boolean insertIntoConfig(String key, String value) throws DBException {
		ContentValues cv = new ContentValues();

		cv.put("ckey", key);
		cv.put("cvalue", value);

		// The ckey match makes this an overwrite, so each key has at most one row.
		return insertOrUpdate(MOBIS_CONFIG, cv, "ckey = ?", new String[] { key });
	}

	/**
	 * 
	 * Removes a single config value from the database.
	 * 
	 */
	public boolean deleteFromConfig(String key) throws DBException {
		return delete(MOBIS_CONFIG, "ckey = ?", new String[] { key });
	}
	
	/**
	 * Load bean. Loads the data content of a SyncBean as bytes.
	 */
	public byte[] loadBean(String beanId, String namespace, String user) {
		Cursor query = null;
		try
		{
			// Null users map to "unknown", the same as in saveBean and deleteBean, so a bean saved
			// without a user is found again.
			if (user == null) {
				user = "unknown";
			}
	
	
			// Matches the keys exactly, as saveBean and deleteBean do, so only this bean's row is
			// read.
			query = query(MOBIS_SYNCBEANS, new String[] {
					"sdata"}, "beanid = ? AND namespace = ? AND user = ?",
					new String[] {beanId,namespace,user}
					,null, null, null);
	
	
			// With no matching row, getString throws, so the method logs the error and returns
			// null.
			query.moveToFirst();
			String sdata = query.getString(0);
			query.close();
			// Clearing the reference keeps the finally block from closing the cursor a second
			// time.
			query = null;		
			return sdata.getBytes();
		}
		catch (Exception ex)
		{
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, DATABASE_TAG, ex.toString(),
					StringHelpers.StacktraceToString(ex));
		}
		finally
		{
			if  (query != null)
			  query.close();
		}
		return null;
	}
	
	/**
	 * Returns an open cursor over MOBIS_syncbeans without sdata. The caller must close it.
	 */
	public Cursor loadBeanConfig() {
		return query(MOBIS_SYNCBEANS, new String[] { 
				"beanid", 
				"namespace",
				"user",
				"status",
				"valid",
				"type",
				"encrypted",
				 }, null, null,null,null, null);
	}
	
	public boolean saveBean(SyncBean bean, byte[] xmlData) throws DBException{
		return saveBean(
				bean.get_id(),
				bean.get_namespace(),
				bean.get_user(), 
				bean.is_valid(),
				bean.is_useEncryption(),
				bean.get_Type(),
				bean.get_status().toString(),
				bean.get_syncMode().toString(),
				bean.is_dirty(),
				bean.is_systemDirty(),
				bean.get_creationDate(),
				bean.get_modificationDate(),
				xmlData
				);
	}
	
	/**
	 * Saves a compiled sync bean to the database
	 */
	public boolean saveBean(String beanId, 
							String namespace, 
							String user,
							boolean valid, 
							boolean enc, 
							String type, 
							String status, 
							String syncMode, 
							boolean dirty,
							boolean systemDirty,
							Date creationDate, 
							Date modificationDate,
							byte[] xmlData) throws DBException {
		ContentValues cv = new ContentValues();

		cv.put("beanid", beanId);
		// When xmlData is null, sdata is not written, so an update keeps the stored data.
		if ( xmlData != null )
		  cv.put("sdata", new String(xmlData));
		if (user != null) {
			cv.put("user", user);
		} else {
			user = "unknown";
			cv.put("user",user);
		}
		cv.put("namespace", namespace);
		// Booleans are stored as 1 or 0, which cleanUpBeans compares against with "dirty = 0".
		cv.put("valid", valid);
		cv.put("type", type);
		cv.put("encrypted", enc);
		cv.put("status", status);
		cv.put("syncMode",syncMode);
		cv.put("dirty", dirty);
		cv.put("systemDirty", systemDirty);
		// Dates are stored in whole seconds, e.g. 90,500 ms becomes 90. creationDate and
		// modificationDate must not be null.
		cv.put("creationDate", creationDate.getTime() / 1000L);
		cv.put("modificationDate", modificationDate.getTime() / 1000L);
		
		// Matches the beanid, namespace and user key exactly, as deleteBean does, so only this
		// bean's row is overwritten.
		return insertOrUpdate(MOBIS_SYNCBEANS, cv, "beanid = ? AND namespace = ? AND user = ?", new String[] {beanId,namespace,user});
	}
	
	public boolean deleteBean(	String beanId, 
								String namespace, 
								String user) throws DBException
	{
		return delete(MOBIS_SYNCBEANS, 
				"beanid = ? AND namespace = ? AND user = ?", 
				new String[] { beanId, namespace,user==null?"unknown":user });
	}
	
	/**
	 * Deletes beans older than modificationDate that have no pending dirty or systemDirty changes.
	 * Null beanId or namespace widens the deletion to all values of that column.
	 */
	public boolean cleanUpBeans(String beanId, String namespace, String user, Date modificationDate) throws DBException
	{
		if (user == null) {
			user = "unknown";
		}
		
		// The trailing space keeps each appended "AND" clause separated.
		String whereClause = "modificationDate < ? AND dirty = 0 AND systemDirty = 0 ";
		
		ArrayList<String> whereArgs = new ArrayList<String>();
		
		// Compared in seconds to match saveBean, e.g. a cutoff of 90,500 ms becomes "90".
		whereArgs.add(String.valueOf(modificationDate.getTime() / 1000L));
		
		if (beanId != null) {
			whereClause += "AND beanid LIKE ? ";
			whereArgs.add(beanId);
		}
		
		if (namespace != null) {
			whereClause += "AND namespace LIKE ? ";
			whereArgs.add(namespace);
		}
		
		// user is never null here after the "unknown" substitution, so the user filter is always
		// applied.
		if (user != null) {
			whereClause += "AND user LIKE ? ";
			whereArgs.add(user);
		}
		
		String[] args = new String[whereArgs.size()];
		whereArgs.toArray(args);
		
		
		return delete(MOBIS_SYNCBEANS, 
				whereClause, 
				args);
	}

	public synchronized byte[] load_Data(String key) {
		return null;
	}
	
	public synchronized boolean add_Data(String key, byte[] data) {
		return true;
	}
	
	public synchronized boolean save_Data(String key, byte[] data) {
		return true;
	}
}
