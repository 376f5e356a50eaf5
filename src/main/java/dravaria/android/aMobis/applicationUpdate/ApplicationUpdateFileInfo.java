/*
 * Holds the files of an update: one main APK name, a list of other APK names, and a
 * string-to-string table of non-APK files. The getters return the stored collections themselves,
 * not copies.
 */
package dravaria.android.aMobis.applicationUpdate;

import dravaria.android.aMobis.util.StringHelpers;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class ApplicationUpdateFileInfo {
	
	private String _mainApkFileName = null;
	private List<String> _otherApkFiles = new ArrayList<String>();
	private Hashtable<String,String> _nonApkfiles = new Hashtable<String, String>(); 
	
	public String getMainApkFileName() {
		return _mainApkFileName;
	}
	public void setMainApkFileName(String mainApkFile) {
		this._mainApkFileName = mainApkFile;
	}
	
	public List<String> getOtherApkFiles() {
		return _otherApkFiles;
	}
	public void setOtherApkFiles(List<String> otherApkFiles) {
		this._otherApkFiles = otherApkFiles;
	}
	public Hashtable<String, String> getNonApkfiles() {
		return _nonApkfiles;
	}
	public void setNonApkfiles(Hashtable<String, String> nonApkfiles) {
		this._nonApkfiles = nonApkfiles;
	}
	
	/**
	 * True when the main name is non-null and non-empty, or either collection has an entry; for
	 * example, an empty main name with one other APK gives true.
	 */
	public boolean hasFiles(){
		boolean ret = false;
		
		if ( !StringHelpers.IsNullOrEmpty(_mainApkFileName) ){
			ret = true;
		}
		else if ( _otherApkFiles.size() > 0 ){
			ret = true;
		}
		else if (  _nonApkfiles.size() > 0 ){
			ret = true;
		}
		
		return ret;
	}
}
