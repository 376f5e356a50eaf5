/*
 * Describes one table to be created on the device and generates its SQLite scripts. `toString`
 * yields a CREATE TABLE that always appends three bookkeeping columns: `__mosys_row_guid`,
 * `__mosys_serverupdatedate` and `__mosys_clientupdatedate`. The trigger scripts depend on those
 * columns, so the table must be created first. The insert, update and delete triggers flag the
 * table in `__mosysPublicationTableInfo`, and deletes are also logged in `__mosysTombStone`. The
 * column-list methods produce name and type lists that line up position by position.
 */
package dravaria.android.aMobis.db.mosys;

import java.util.ArrayList;

public class DBTable {
	
	private ArrayList<Column> columns = new ArrayList<Column>();
	/**
	 * Null until `setIndices`, `addIndex` or a constructor supplies a list.
	 */
	private ArrayList<Index> indices;
	private String tableName = null;
	private String schema = null;
	private String syncMode = null;
	private String conflictPolicy = null;
	private String pkIndexType = null;
	private String additionalTableScript = null;
	
	public DBTable() {
		
	}
	
	/**
	 * Copies deeply: each `Column` and `Index` is duplicated through its copy constructor. Null
	 * indices stay null.
	 */
	public DBTable(DBTable table){
		tableName = table.tableName;
		schema = table.schema;
		syncMode = table.syncMode;
		conflictPolicy = table.conflictPolicy;
		pkIndexType = table.pkIndexType;
		additionalTableScript = table.additionalTableScript;
		
		for (Column col : table.columns){
			columns.add(new Column(col));
		}
		
		if (table.indices != null) {
			indices = new ArrayList<Index>();
			for (Index index : table.indices)  {
				indices.add(new Index(index));
			}
		}
	}
	
	public DBTable(String tableName){
		setTableName(tableName);
	}
	
	/**
	 * Stores the given lists as they are, so later changes to them by the caller show up in this
	 * table.
	 */
	public DBTable(ArrayList<Column> columns, ArrayList<Index> indices, String tableName, String schema, String syncMode, String conflictPolicy, String pkIndexType){
		this.columns = columns;
		setTableName(tableName);
		this.schema = schema;
		this.syncMode = syncMode;
		this.conflictPolicy = conflictPolicy;
		this.pkIndexType = pkIndexType;
		this.indices = indices;
	}
	
	public ArrayList<Column> getColumns() {
		return columns;
	}
	public void setColumns(ArrayList<Column> columns) {
		this.columns = columns;
	}
	
	public ArrayList<Index> getIndices() {
		return indices;
	}

	public void setIndices(ArrayList<Index> indices) {
		this.indices = indices;
	}

	public String getTableName() {
		return tableName;
	}
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}
	public String getSchema() {
		return schema;
	}
	public void setSchema(String schema) {
		this.schema = schema;
	}
	public String getSyncMode() {
		return syncMode;
	}
	
	/**
	 * Maps the sync mode as follows: "merge" gives 1, "uploadonly" gives 3 and "schemaonly" gives
	 * 5. "downloadonly" and any other text give 2. Matching is case-sensitive, so "Merge" gives 2.
	 * `syncMode` must be non-null, since `equals` is called on it.
	 */
	public int getSyncModeInt32(){
		int ret = 2;
		if (getSyncMode().equals("downloadonly")){
			ret = 2;
		} else if (getSyncMode().equals("merge")){
			ret = 1;
		} else if (getSyncMode().equals("uploadonly")){
			ret = 3;
		}else if (getSyncMode().equals("schemaonly")){
			ret = 5;
		} else {
			ret = 2;
		}
		return ret;
	}
	public void setSyncMode(String syncMode) {
		this.syncMode = syncMode;
	}
	public String getConflictPolicy() {
		return conflictPolicy;
	}
	public void setConflictPolicy(String conflictPolicy) {
		this.conflictPolicy = conflictPolicy;
	}
	public String getPkIndexType() {
		return pkIndexType;
	}
	public void setPkIndexType(String pkIndexType) {
		this.pkIndexType = pkIndexType;
	}
	
	public void addColumn(Column col){
		columns.add(col);
	}

	/**
	 * Add index to this table
	 */
	public void addIndex(Index index){

		if(indices == null) {
			indices = new ArrayList<Index>();
		}

		indices.add(index);
	}
	
	/**
	 * Compares case-insensitively, so "ID" matches a column named "id". Both the argument and
	 * every column name must be non-null.
	 */
	public boolean containsColumn(String colName){
		for (Column col : columns){
			if (col.getColName().toUpperCase().equals(colName.toUpperCase())){
				return true;
			}
		}
		return false;
	}
	
	public String getAdditionalTableScript() {
		return additionalTableScript;
	}

	public void setAdditionalTableScript(String additionalTableScript) {
		this.additionalTableScript = additionalTableScript;
	}

	/**
	 * Return text as table creation script
	 */
	@Override
	public String toString(){
		// For a key column "id" INTEGER NOT NULL and a column "name" TEXT NULL, this gives "CREATE
		// TABLE IF NOT EXISTS [t] ([id] INTEGER NOT NULL, [name] TEXT NULL, __mosys_row_guid …,
		// PRIMARY KEY ([id]))".
		String ret = "CREATE TABLE IF NOT EXISTS [" + tableName + "] (";
		String primKeys = "PRIMARY KEY (";
		int primKeyCount = 0;

		for (Column column: columns){
			ret += column.toString();

			if (column.isPrimarykey()){
				if (primKeyCount > 0){
					primKeys += ", ";
				}
				primKeys += "[" + column.getColName() + "]";
				primKeyCount++;
			}

			// The ", " after every column is always valid because the bookkeeping columns follow.
			ret += ", ";
		}

		// The PRIMARY KEY clause is added only when at least one column is a key. Several keys
		// give a composite key, such as "PRIMARY KEY ([a], [b])".
		if (primKeyCount >= 1){
			primKeys += ")";
			ret += "__mosys_row_guid BLOB NOT NULL DEFAULT(randomblob(16)), __mosys_serverupdatedate NUMERIC NULL, __mosys_clientupdatedate NUMERIC NULL DEFAULT(strftime('%s','now')), " + primKeys + ")";
		} else {
			ret += "__mosys_row_guid BLOB NOT NULL DEFAULT(randomblob(16)), __mosys_serverupdatedate NUMERIC NULL, __mosys_clientupdatedate NUMERIC NULL DEFAULT(strftime('%s','now')))";
		}
		return ret;
	}

	/**
	 * Creates a table trigger after insert 
	 * @return the script
	 */
	public String createScriptCreateTriggerInsert(){
		// Marks the table dirty only for inserted rows whose `__mosys_serverupdatedate` is null.
		// Rows inserted with that date set leave the flag alone.
		String ret = "CREATE TRIGGER IF NOT EXISTS [__mosysinserttrigger"
		+ tableName + "] " +
		"AFTER INSERT ON [" + tableName + "]" +
		"     WHEN NEW.__mosys_serverupdatedate IS NULL " +
		"               " +
		"BEGIN " +
		" \tUPDATE __mosysPublicationTableInfo SET __mosysDirty=1 WHERE __mosysTableName='" + tableName + "'; " +
		"END";
		
		return ret;
	}
	
	/**
	 * Creates a table trigger after update
	 * @return the script
	 */
	public String createScriptCreateTriggerUpdate(){
		// Fires when the server date is null or unchanged. It marks the table dirty and then
		// stamps `__mosys_clientupdatedate` in epoch seconds on the row with the same
		// `__mosys_row_guid`.
		String ret = "CREATE TRIGGER IF NOT EXISTS [__mosysupdatetrigger"
			       + tableName
			       + "] AFTER UPDATE ON [" + tableName + "] "
			       + "    FOR EACH ROW "
			       + " WHEN (NEW.__mosys_serverupdatedate IS NULL OR NEW.__mosys_serverupdatedate = OLD.__mosys_serverupdatedate) "
				   
			       + "BEGIN "
				   
			       + " \tUPDATE __mosysPublicationTableInfo SET __mosysDirty=1 WHERE __mosysTableName='"
			       + tableName
			       + "';"
				   
			       // update only, if not update from synchronisation
			       + " \tUPDATE ["
			       + tableName
			       + "] SET __mosys_clientupdatedate=strftime('%s','now') WHERE __mosys_row_guid = NEW.__mosys_row_guid; "
				   
			       + " END";
		return ret;
	}
	
	/**
	 * Creates a table trigger after delete.
	 * @return the script
	 */
	public String createScriptCreateTriggerDelete(){
		// Fires for every deleted row with no condition. It marks the table dirty and records the
		// row's GUID, the table name and the delete time in `__mosysTombStone`.
		String ret = "CREATE TRIGGER IF NOT EXISTS [__mosysdeletetrigger"
		+ tableName
		+ "] AFTER DELETE ON [" + tableName + "]"
		+ "                   FOR EACH ROW "
		
		+ " BEGIN "
		
		+ " \tUPDATE __mosysPublicationTableInfo SET __mosysDirty=1 WHERE __mosysTableName='"
		+ tableName
		+ "';"
		
		+ " \tINSERT INTO __mosysTombStone (__mosysGUID, __mosysTableName, __mosysDeleteTime) VALUES (OLD.__mosys_row_guid, '"
		+ tableName
		+ "', strftime('%s','now'));"
		+ " END";
		return ret;
	}

	public String createScriptDropTriggerInsert(){
		// The trigger names here match those in the create scripts, so each drop removes its
		// counterpart.
		String ret = "DROP TRIGGER IF EXISTS [__mosysinserttrigger" + tableName + "]";
		return ret;
	}
	
	public String createScriptDropTriggerUpdate(){
		String ret = "DROP TRIGGER IF EXISTS [__mosysupdatetrigger" + tableName + "]";
		return ret;
	}
	
	public String createScriptDropTriggerDelete(){
		String ret = "DROP TRIGGER IF EXISTS [__mosysdeletetrigger" + tableName + "]";
		return ret;
	}
	
	/**
	 * Lists every column in list order, then `__mosys_row_guid`. For example: "id, name,
	 * __mosys_row_guid".
	 */
	public String getColumnString(){
		String ret = "";
		
		// get columnstring without sync exception
		for (Column col : columns){
			ret += col.getColName() + ", ";
		}
		ret += "__mosys_row_guid";
		
		return ret;
	}

	/**
	 * Gives the enum names in the same order as `getColumnString`, ending with MOSYSGUID, such as
	 * "INTEGER, TEXT, MOSYSGUID". Positions pair up as long as the columns are not changed between
	 * the two calls.
	 */
	public String getColumnTypesString(){
		String ret = "";
		
		for (Column col : columns){
			ret += col.getDatatype() + ", ";
		}
		ret += "MOSYSGUID";
		
		return ret;
	}
	
	/**
	 * Same as `getColumnString`, but skips columns whose sync flag is false. It pairs with
	 * `getOnlySyncColumnTypesString`.
	 */
	public String getOnlySyncColumnString(){
		String ret = "";
		
		for (Column col : columns){
			if (col.isSync()) {
				ret += col.getColName() + ", ";
			}
		}
		ret += "__mosys_row_guid";
		
		return ret;
	}

	public String getOnlySyncColumnTypesString(){
		String ret = "";
		
		for (Column col : columns){
			if (col.isSync()) {
				ret += col.getDatatype() + ", ";
			}
		}
		ret += "MOSYSGUID";
		
		return ret;
	}

	public String toTableIndexString(){
		String ret = null;
		return ret;
	}
	
	
	/**
	 * Retuns additional scripts, if available.
	 * @return Additional scripts, null if no additional scripts.
	 */
	public String[] getAdditionalScripts(){
		String[] ret = null;
		if (additionalTableScript != null){
			// Splits on the literal marker "[SCRIPT]", so "A[SCRIPT]B" yields ["A", "B"].
			// `String.split` drops trailing empty pieces.
			ret = additionalTableScript.split("\\[SCRIPT\\]");
		}
		return ret;
	}
}
