/*
 * SQLite CREATE TABLE statements for the MOBIS tables: config, logs, exceptions, GPS positions,
 * bean configuration, synced beans and the application log. IF NOT EXISTS lets them run again on
 * an existing database without error. The "\t" parts only add whitespace inside the SQL.
 */
package dravaria.android.aMobis.db.sqlite;

public class MobisInitDBScript {
	/**
	 * Key/value store: one row per ckey with its cvalue as text.
	 */
	public static final String CREATE_MOBIS_config = "CREATE TABLE IF NOT EXISTS MOBIS_config ( "
			+ "\t_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "\tckey TEXT, "
			+ "\tcvalue TEXT );";

	public static final String CREATE_MOBIS_logs = "CREATE TABLE IF NOT EXISTS MOBIS_logs ( "
			+ "\t_id INTEGER PRIMARY KEY AUTOINCREMENT, " + "\ttime TEXT, "
			+ "\tlevel INTEGER, " + "\tmessage TEXT, " + "\tcontext TEXT );";

	public static final String CREATE_MOBIS_exceptions = "CREATE TABLE IF NOT EXISTS MOBIS_exceptions ( "
			+ "\t_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "\tetype INTEGER, " + "\tetext TEXT );";

	/**
	 * Each position row must carry a user; the other columns may be null.
	 */
	public static final String CREATE_GPS_POSITIONS = "CREATE TABLE IF NOT EXISTS GPS_Positions ( "
			+ "\t_id INTEGER PRIMARY KEY AUTOINCREMENT,  "
			+ "\tspeed REAL,  "
			+ "\ttimestamp INTEGER,  "
			+ "\tlongitude REAL,  "
			+ "\tlatitude REAL,  "
			+ "\taltitude REAL,  "
			+ "\tuser TEXT NOT NULL,  " + " " + "\taccuracy REAL );";

	/**
	 * Every bean row must name its beanid, user and namespace.
	 */
	public static final String CREATE_MOBIS_beanconfig = "CREATE TABLE IF NOT EXISTS MOBIS_beanconfig ( "
			+ "\t_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "\tbeanid TEXT NOT NULL, "
			+ "\tuser TEXT NOT NULL, "
			+ "\tnamespace TEXT NOT NULL, "
			+ "\tstatus TEXT, "
			+ "\tvalid NUMERIC, "
			+ "\ttype TEXT, " + "\tencrypted TEXT );";

	/**
	 * Extends the beanconfig columns with the sync payload (sdata), sync mode, dirty flags and
	 * creation and modification dates.
	 */
	public static final String CREATE_MOBIS_syncbeans = "CREATE TABLE IF NOT EXISTS MOBIS_syncbeans ( "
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
			+ "\tcreationDate NUMERIC, " + "\tmodificationDate NUMERIC );";

	/**
	 * MOBIS log table
	 */
	public static final String CREATE_MOBIS_APPLog = "CREATE TABLE IF NOT EXISTS MOBIS_AppLog ( "
			+ "\t[id] INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
			+ "\t[date_utc] NUMERIC NOT NULL, "
			+ "\t[log_level] INTEGER NOT NULL, "
			+ "\t[message] TEXT NOT NULL, "
			+ "\t[context] TEXT NULL, "
			+ "\t[user] TEXT NULL, "
			+ "\t[package] TEXT NULL, "
			+ "\t[version] TEXT NULL, "
			+ "\t[details] TEXT NULL );";
}
