/*
 * SQLite statements that create the MoSyS bookkeeping tables: publications, their variables and
 * variable values, per-table sync settings, sync results, table columns, table indexes and
 * tombstones for deleted rows. Most tables link back to a publication through __mosysPID, or to a
 * table entry through __mosysTID. The three unique indexes at the end stop duplicate names inside
 * one publication or table. IF NOT EXISTS lets the whole set run again on an existing database
 * without error.
 */
package dravaria.android.aMobis.db.sqlite;

/**
 * MoSyS init scripts
 */
public class MosysInitDBScripts {

	/**
	 * Each variable belongs to a publication through __mosysPID and gets its own __mosysVID.
	 */
	public static final String CREATE_MOSYS_PUBLICATION_VAR = "CREATE TABLE IF NOT EXISTS __mosysPublicationVar ( "
			+ "\t__mosysVID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
			+ "\t__mosysPID INTEGER NOT NULL, "
			+ "\t__mosysVarName TEXT, "
			+ "\t__mosysVarType TEXT );";

	/**
	 * __mosysPID has no AUTOINCREMENT, so a value given on insert is kept as the key; each
	 * __mosysName may appear only once.
	 */
	public static final String CREATE_MOSYS_PUBLICATION = "CREATE TABLE IF NOT EXISTS __mosysPublication ( "
			+ "\t__mosysPID INTEGER NOT NULL PRIMARY KEY,  "
			+ "\t__mosysName TEXT UNIQUE, "
			+ "\t__mosysretention INTEGER NULL, "
			+ "\t__mosysConfigChangeDate NUMERIC NOT NULL, "
			+ "\t__mosysTableOrder TEXT NOT NULL );";

	/**
	 * One row per table in a publication, holding its columns, types, filter conditions and sync
	 * mode; __mosysDirty starts at 0.
	 */
	public static final String CREATE_MOSYS_PUBLICATION_TABLE_INFO = "CREATE TABLE IF NOT EXISTS __mosysPublicationTableInfo ( "
			+ "\t__mosysTID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
			+ "\t__mosysPID INTEGER NOT NULL, "
			+ "\t__mosysTableName TEXT NOT NULL, "
			+ "\t__mosysColumns TEXT NOT NULL, "
			+ "\t__mosysColumnTypes TEXT NOT NULL, "
			+ "\t__mosysCondition TEXT NULL, "
			+ "\t__mosysAntiCondition TEXT NULL, "
			+ "\t__mosysSyncMode INTEGER NOT NULL, "
			+ "\t__mosysDirty NUMERIC NOT NULL DEFAULT(0) );";

	/**
	 * Keyed by __mosysVID without AUTOINCREMENT, so it takes the id of the variable whose value it
	 * stores.
	 */
	public static final String CREATE_MOSYS_PUBLICATION_VAR_INFO = "CREATE TABLE IF NOT EXISTS __mosysPublicationVarInfo ( "
			+ "\t__mosysVID INTEGER NOT NULL PRIMARY KEY, "
			+ "\t__mosysClientID INTEGER NOT NULL, "
			+ "\t__mosysVarValue TEXT NULL );";
	
	
	/**
	 * BIGINT gets INTEGER affinity in SQLite, so __mosysPID is stored like the INTEGER ids
	 * elsewhere; __mosysReInit defaults to 0.
	 */
	public static final String CREATE_MOSYS_SYNC_INFO = "CREATE TABLE IF NOT EXISTS __mosysSyncInfo ( "			
			+ "\t__mosys INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
			+ "\t__mosysClientID INTEGER NOT NULL, "
			+ "\t__mosysUsername TEXT NULL, "
			+ "\t__mosysPID BIGINT NOT NULL, "
			+ "\t__mosysLastSuccessfulSync NUMERIC NULL, "
			+ "\t__mosysLastSyncAttempt NUMERIC NULL, "
			+ "\t__mosysSyncResult TEXT NULL, "
			+ "\t__mosysAdditionalInfo TEXT NULL, "
			+ "\t__mosysProcessTimeOutput_ms INTEGER NULL, "
			+ "\t__mosysProcessTimeInput_ms INTEGER NULL, "
			+ "\t__mosysReInit NUMERIC NOT NULL DEFAULT(0) );";
	
	/**
	 * Only one row may exist per tableName.
	 */
	public static final String CREATE_MOSYS_TABLE_COLS = "CREATE TABLE IF NOT EXISTS __mosysTableCols ( "			
			+ "\t_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ "\ttableName TEXT UNIQUE NOT NULL, "
			+ "\tcolumns TEXT NOT NULL, "
			+ "\ttypes TEXT NOT NULL, "
			+ "\tnullable TEXT );";
	
	/**
	 * Each index belongs to a table entry through __mosysTID.
	 */
	public static final String CREATE_MOSYS_TABLE_INDEX = "CREATE TABLE IF NOT EXISTS __mosysTableIndex ( "
			+ "\t__mosysTIID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
			+ "\t__mosysTID INTEGER NOT NULL, "
			+ "\t__mosysIdxName TEXT NOT NULL, "
			+ "\t__mosysIdxColumns TEXT NOT NULL );";
	
	
	/**
	 * Each deleted row is recorded once by its GUID, along with its table and delete time.
	 */
	public static final String CREATE_MOSYS_TOMBSTONE = "CREATE TABLE IF NOT EXISTS __mosysTombstone ( "			
			+ "\t__mosys INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "
			+ "\t__mosysGUID BLOB NOT NULL UNIQUE,  "
			+ "\t__mosysTableName TEXT NOT NULL, "
			+ "\t__mosysDeleteTime NUMERIC NOT NULL );";
	
	
	// index
	
	public static final String CREATE_MOSYS_INDEX_PUBLICATION_VAR = "CREATE UNIQUE INDEX IF NOT EXISTS __mosysPubVarIdx ON __mosysPublicationVar (__mosysPID ASC, __mosysVarName ASC);";
	/**
	 * These unique indexes reject a second variable with the same name in one publication, a table
	 * listed twice in one publication, or an index name reused within one table.
	 */
	public static final String CREATE_MOSYS_INDEX_TABLE_INFO = "CREATE UNIQUE INDEX IF NOT EXISTS __mosysPubTablInfoIdx ON [__mosysPublicationTableInfo] (__mosysPID ASC, __mosysTableName ASC);";
	public static final String CREATE_MOSYS_INDEX_TABLE_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS __mosysPubTablIdxIdx ON [__mosysTableIndex] (__mosysTID ASC, __mosysIdxName ASC);";

}
