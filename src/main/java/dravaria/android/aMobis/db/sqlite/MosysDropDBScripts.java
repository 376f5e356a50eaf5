/*
 * SQLite statements that drop the MoSyS bookkeeping tables and the three unique indexes built on
 * them in MosysInitDBScripts. IF EXISTS lets each statement run without error when the object is
 * already gone.
 */
package dravaria.android.aMobis.db.sqlite;

public class MosysDropDBScripts {

	public static final String DROP_MOSYS_PUBLICATION_VAR = "DROP TABLE IF EXISTS __mosysPublicationVar;";

	public static final String DROP_MOSYS_PUBLICATION = "DROP TABLE IF EXISTS __mosysPublication;";

	public static final String DROP_MOSYS_PUBLICATION_TABLE_INFO = "DROP TABLE IF EXISTS __mosysPublicationTableInfo;";

	public static final String DROP_MOSYS_PUBLICATION_VAR_INFO = "DROP TABLE IF EXISTS __mosysPublicationVarInfo;";

	public static final String DROP_MOSYS_SYNC_INFO = "DROP TABLE IF EXISTS __mosysSyncInfo;";

	public static final String DROP_MOSYS_TABLE_COLS = "DROP TABLE IF EXISTS __mosysTableCols;";

	public static final String DROP_MOSYS_TABLE_INDEX = "DROP TABLE IF EXISTS __mosysTableIndex;";

	public static final String DROP_MOSYS_TOMBSTONE = "DROP TABLE IF EXISTS __mosysTombstone;";

	/**
	 * SQLite drops a table's indexes along with the table, so these three only matter if run while
	 * their tables still exist.
	 */
	public static final String DROP_MOSYS_IDX_PUBLICATION_VAR = "DROP INDEX IF EXISTS __mosysPubVarIdx;";

	public static final String DROP_MOSYS_IDX_TABLE_INFO = "DROP INDEX IF EXISTS __mosysPubTablInfoIdx;";

	public static final String DROP_MOSYS_IDX_TABLE_INDEX = "DROP INDEX IF EXISTS __mosysPubTablIdxIdx;";
	
}
