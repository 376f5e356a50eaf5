/*
 * Describes one file for a file-statistics report: its path, size in bytes and last-modified date,
 * stored without checks.
 */
package dravaria.android.aMobis.webServiceData;

import java.util.Date;

public class RequestFileInfo {

	private String _path;
	private long _sizeBytes;
	private Date _lastModified;
	
	public String getPath() {
		return _path;
	}
	public void setPath(String path) {
		this._path = path;
	}
	
	public long getSizeBytes() {
		return _sizeBytes;
	}
	public void setSizeBytes(long bytes) {
		this._sizeBytes = bytes;
	}
	
	public Date getLastModified() {
		return _lastModified;
	}
	/**
	 * Keeps the Date reference given, so later changes to that Date are seen here.
	 */
	public void setLastModified(Date modified) {
		this._lastModified = modified;
	}
}
