/*
 * Holds one table's name, its column names and types, and an optional list of deleted-row values.
 * The getDeleteData method joins that list into a single ';'-separated string. While no list is
 * set, getDeleteData returns null and getNumDeletes returns 0.
 */
package dravaria.android.aMobis.db.mosys;

import java.util.ArrayList;

public class SyncTable {
	private String tableName;
	private ArrayList<String> deleteData;
	private String columnNames;
	private String columnTypes;

	public SyncTable(String tableName, String columnNames, String columnTypes) {
		this.tableName = tableName;
		this.columnNames = columnNames;
		this.columnTypes = columnTypes;
	}

	public String getTableName() {
		return this.tableName;
	}

	public String getColumnNames() {
		return this.columnNames;
	}

	public String getColumnTypes() {
		return this.columnTypes;
	}

	/**
	 * Returns the stored list itself, so changes made through it show up in getDeleteData and
	 * getNumDeletes.
	 */
	public ArrayList<String> getDeleteDataList() {
		return this.deleteData;
	}

	/**
	 * For ["a", "b"] this gives "a;b".
	 */
	public String getDeleteData() {
		String delData = null;

		if (this.deleteData != null) {
			StringBuilder sb = new StringBuilder();
			for (String s : deleteData)
				sb.append(s).append(";");

			// Drops the trailing ';'. An empty list gives an empty string.
			delData = sb.length() == 0 ? "" : sb.substring(0, sb.length() - 1);
		}

		return delData;
	}

	public int getNumDeletes() {
		int num = 0;

		if (this.deleteData != null)
			num = this.deleteData.size();

		return num;
	}

	public void setDeleteData(ArrayList<String> deleteData) {
		this.deleteData = deleteData;
	}

}
