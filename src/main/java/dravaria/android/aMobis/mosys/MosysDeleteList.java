package dravaria.android.aMobis.mosys;

import java.util.Vector;

/**
 * Structure for storing Delete commands from the server as a list of
 * MosysSyncItems, together with the names of the tables in the response.
 */
public class MosysDeleteList {

	/**
	 * list of Guids
	 */
	Vector<MosysSyncItem> _deletesGuidList;
	/**
	 * Table names in the server response, kept unique regardless of case by addTable.
	 */
	Vector<String> _tables;

	/**
	 * Constructor
	 */
	public MosysDeleteList() {
		super();
		_deletesGuidList = new Vector<MosysSyncItem>();
		_tables = new Vector<String>();
	}

	/**
	 * Get the list of delete commands
	 * 
	 * @return the list of delete MosysSyncItems
	 */
	public Vector<MosysSyncItem> getDeletesGuidList() {
		return _deletesGuidList;
	}

	/**
	 * Set the list of delete commands
	 * 
	 * @param list
	 *            the new list of delete MosysSyncItems
	 */
	public void setDeletesGuidList(Vector<MosysSyncItem> list) {
		// Replaces the list object. A null list makes add and size throw, while ContaintsGuid
		// returns false.
		this._deletesGuidList = list;
	}

	/**
	 * Add a delete MosysSyncItem to the list
	 * 
	 * @param item
	 *            delete to add
	 */
	public void add(MosysSyncItem item) {
		this._deletesGuidList.add(item);
	}

	/**
	 * return the size of the delete list
	 * 
	 * @return list size
	 */
	public int size() {
		return _deletesGuidList.size();
	}

	/**
	 * Get the list of all tables included in server response
	 * 
	 * @return list of table names
	 */
	public Vector<String> getTables() {
		return _tables;
	}

	/**
	 * Set the list of all tables included in server response
	 * 
	 * @param _tables
	 *            list of table names
	 */
	public void setTables(Vector<String> _tables) {
		this._tables = _tables;
	}

	/**
	 * Add a table to the list of all tables included in server response,
	 * unless it is already there (ignoring case)
	 * 
	 * @param tableName
	 *            to add
	 */
	public void addTable(String tableName) {
		boolean isAdded = false;

		// Linear scan over all known tables on every call.
		for (String table : _tables) {
			// Case-insensitive comparison, so "Orders" and "ORDERS" count as one table. A null
			// tableName throws.
			if (table.toUpperCase().equals(tableName.toUpperCase())) {
				isAdded = true;
				break;
			}
		}

		if (!isAdded)
			_tables.add(tableName);
	}

	/**
	 * Is Guid in the deletelist? (ignoring case)
	 * 
	 * @param guid
	 *            guid to check
	 * @return return boolean
	 */
	public boolean ContaintsGuid(String guid) {
		boolean isContained = false;

		// A null guid or list gives false, and items with a null Id never match.
		if (_deletesGuidList != null && guid != null) {
			for (MosysSyncItem item : _deletesGuidList) {
				if (item.Id != null && item.Id.toUpperCase().equals(guid.toUpperCase())) {
					isContained = true;
					break;
				}
			}
		}

		return isContained;
	}

}
