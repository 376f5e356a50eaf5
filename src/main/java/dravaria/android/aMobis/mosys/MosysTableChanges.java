package dravaria.android.aMobis.mosys;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.Hashtable;
import java.util.UUID;

/**
 * Row ids changed per table during one sync, capped per table and change type. Table keys are
 * upper-cased.
 */
public class MosysTableChanges {
	public Hashtable<String, MosysTableInfo> AffectedTables = new Hashtable<String, MosysTableInfo>();
	
	/** Publication that the changes were retrieved for */
	private String _publicationName = null; 
	/** Maximum rows to log changes for per table (default 100) */
	private static int _maximumRows = 100; 
	
	/** 
	 * Constructor requiring publication name
	 * @param publication the publication name
	 */
	public MosysTableChanges(String publication) {
		this._publicationName = publication; 
	}
	
	/**
	 * Get publication name of mosys table changes
	 * @return the publication name
	 */
	public String getPublicationName() { 
		return this._publicationName;
	}
	
	/**
	 * Get maximum rows to store sync data change infos
	 * @return maximum of changed rows to store for a single table 
	 */
	public static int getMaximumRows() {
		return _maximumRows;
	}
	
	/**
	 * Set maximum rows to store sync data change infos
	 * @param maxRows maximum rows (maximum is 1000)
	 */
	public static void setMaximumRows(int maxRows) {
		// Only the upper bound is checked. With 0 or less, the first id of each kind sets the
		// exceeded flag and nothing is kept.
		if (maxRows > 1000) {
			throw new RuntimeException("More than 1000 rows are not allowed.");
		}
		_maximumRows = maxRows;
	}
	
	public void addDelete(String tablename, String id) {
		if (id == null || tablename == null) {
			return; 
		}
		MosysTableInfo tableInfo = this.getMosysTableInfo(tablename);
		// Once the limit is passed, all further ids for this table and change type are ignored.
		if (tableInfo.RowsDeletedMaximumExceeded) {
			return;
		}
		UUID gid = UUIDHelper.StringToUUID(id);
		// With a limit of 100, ids 1 to 100 are kept and the 101st sets the flag. An id already
		// present overwrites its entry and does not count twice.
		if (tableInfo.RowsDeleted.size() < MosysTableChanges.getMaximumRows() || tableInfo.RowsDeleted.containsKey(gid)) {
			tableInfo.RowsDeleted.put(gid, id);
		} else {
			tableInfo.RowsDeletedMaximumExceeded = true;
		}
	}
	
	public void addUpdate(String tablename, String id) {
		if (id == null || tablename == null) {
			return; 
		}
		MosysTableInfo tableInfo = this.getMosysTableInfo(tablename);
		if (tableInfo.RowsUpdatedMaximumExceeded) {
			return;
		}
		UUID gid = UUIDHelper.StringToUUID(id);
		if (tableInfo.RowsUpdated.size() < MosysTableChanges.getMaximumRows() || tableInfo.RowsUpdated.containsKey(gid)) {
			tableInfo.RowsUpdated.put(gid, id);
		} else {
			tableInfo.RowsUpdatedMaximumExceeded = true;
		}
	}
	
	public void addInsert(String tablename, String id) {
		if (id == null || tablename == null) {
			return; 
		}
		MosysTableInfo tableInfo = this.getMosysTableInfo(tablename);
		if (tableInfo.RowsInsertedMaximumExceeded) {
			return;
		}
		UUID gid = UUIDHelper.StringToUUID(id);
		if (tableInfo.RowsInserted.size() < MosysTableChanges.getMaximumRows() || tableInfo.RowsInserted.containsKey(gid)) {
			tableInfo.RowsInserted.put(gid, id);
		} else {
			tableInfo.RowsInsertedMaximumExceeded = true;
		}
	}
	
	public MosysTableInfo getMosysTableInfo(String tablename) {
		// add* methods check for null first, so they never receive null here.
		if (tablename == null) {
			return null; 
		}
		// Upper-cased so that "Orders" and "ORDERS" share one entry.
		tablename = tablename.toUpperCase();
		MosysTableInfo ret = null; 
		if (AffectedTables.containsKey(tablename)) {
			ret = AffectedTables.get(tablename);
		} else {
			ret = new MosysTableInfo(tablename);
			AffectedTables.put(tablename, ret);
		}
		return ret;
	}
}
