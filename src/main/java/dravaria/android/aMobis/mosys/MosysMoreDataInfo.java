/*
 * Holds one table name with its local row count and a server-reported count; the data handler
 * fills one per lazy-loading "t" element and collects them.
 */
package dravaria.android.aMobis.mosys;

public class MosysMoreDataInfo {

	public long getTableCountClient() {
		return _tableCountClient;
	}

	public void setTableCountClient(long _tableCountClient) {
		this._tableCountClient = _tableCountClient;
	}

	public long getTableCountServer() {
		return _tableCountServer;
	}

	public void setTableCountServer(long _tableCountServer) {
		this._tableCountServer = _tableCountServer;
	}

	public String getTableName() {
		return _tableName;
	}

	public void setTableName(String _tableName) {
		this._tableName = _tableName;
	}

	private long _tableCountClient;
	/**
	 * Stays 0 when the server sent no "cnt" attribute.
	 */
	private long _tableCountServer;
	private String _tableName;
	
	/**
	 * Returns only the table name, null if never set.
	 */
	public String toString()
	{
		return _tableName;
	}
	
}
