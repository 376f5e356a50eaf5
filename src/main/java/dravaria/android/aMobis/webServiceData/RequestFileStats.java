/*
 * Groups storage figures for internal and external storage, a path for each, and a list of
 * RequestFileInfo entries. RequestData holds one of these through setFileStats. Totals and free
 * bytes are stored as given; nothing here derives used space or relates free bytes to the total.
 */
package dravaria.android.aMobis.webServiceData;

import java.util.ArrayList;

public class RequestFileStats {
	/**
	 * The fields are package-private, so other classes in this package can read them directly as
	 * well as through the getters.
	 */
	long _internalStorageTotalBytes;
	long _internalStorageFreeBytes;
	long _externalStorageTotalBytes;
	long _externalStorageFreeBytes;
	String _internalPath;
	String _externalPath;
	/**
	 * Null until setFiles is called; the list is shared by reference with the caller.
	 */
	ArrayList<RequestFileInfo> _files;
	
	public ArrayList<RequestFileInfo> getFiles() {
		return _files;
	}
	public void setFiles(ArrayList<RequestFileInfo> files) {
		_files = files;
	}
	public long getInternalStorageTotalBytes() {
		return _internalStorageTotalBytes;
	}
	public void setInternalStorageTotalBytes(long bytes) {
		_internalStorageTotalBytes = bytes;
	}
	public long getInternalStorageFreeBytes() {
		return _internalStorageFreeBytes;
	}
	public void setInternalStorageFreeBytes(long bytes) {
		_internalStorageFreeBytes = bytes;
	}
	public long getExternalStorageTotalBytes() {
		return _externalStorageTotalBytes;
	}
	public void setExternalStorageTotalBytes(long bytes) {
		this._externalStorageTotalBytes = bytes;
	}
	public long getExternalStorageFreeBytes() {
		return _externalStorageFreeBytes;
	}
	public void setExternalStorageFreeBytes(long bytes) {
		this._externalStorageFreeBytes = bytes;
	}
	public String getInternalPath() {
		return _internalPath;
	}
	public void setInternalPath(String path) {
		_internalPath = path;
	}
	public String getExternalPath() {
		return _externalPath;
	}
	public void setExternalPath(String path) {
		_externalPath = path;
	}
}
