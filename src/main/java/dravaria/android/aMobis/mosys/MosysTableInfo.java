/*
 * Holds, for one table, the row ids recorded as deleted, updated and inserted during a sync. Ids
 * are keyed by UUID, with the original id string as the value. Each kind has a flag that
 * MosysTableChanges sets once its row limit is hit, after which no more rows of that kind are
 * recorded.
 */
package dravaria.android.aMobis.mosys;

import java.util.Hashtable;
import java.util.UUID;

public class MosysTableInfo {
	private String _tableName = null;
	public Hashtable<UUID, String> RowsDeleted;
	public Hashtable<UUID, String> RowsUpdated;
	public Hashtable<UUID, String> RowsInserted;

	public boolean RowsDeletedMaximumExceeded; 
	public boolean RowsUpdatedMaximumExceeded;
	public boolean RowsInsertedMaximumExceeded; 
	
	/** Constructor initializing rows deleted, updated and inserted */
	public MosysTableInfo(String tablename) {
		// MosysTableChanges passes the name already upper-cased.
		this._tableName = tablename; 
		RowsDeleted = new Hashtable<UUID, String>();
		RowsUpdated = new Hashtable<UUID, String>(); 
		RowsInserted = new Hashtable<UUID, String>(); 
		
		RowsDeletedMaximumExceeded = false; 
		RowsUpdatedMaximumExceeded = false; 
		RowsInsertedMaximumExceeded = false; 
	}
	
	/** Get tablename of mosys tableinfo */
	public String getTableName() {
		return this._tableName; 
	}
	
	/** Set tablename of mosys tableinfo */
	public void setTableName(String tablename) {
		this._tableName = tablename;
	}
}
