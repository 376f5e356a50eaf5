/*
 * Expands a leading %name% macro in paths to either the external storage directory or the app's
 * files directory, for one string or in place for every file entry of a ReleaseInfo, and splits
 * paths at their last separator.
 */
package dravaria.android.aMobis.util;

import android.os.Environment;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.webServiceData.ReleaseInfo;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

/**
 * helper class to assist with various path strings
 */
public class PathHelper {
	Hashtable<String, String> _specialFolder;

	public PathHelper() {
		_specialFolder = new Hashtable<String, String>();
		_specialFolder.put("externalstorage", Environment
				.getExternalStorageDirectory().getAbsolutePath());
		_specialFolder.put("files", Controller.get().getFilesDir()
				.getAbsolutePath());
	}

	public void ExpandSpecialFolderMacros(ReleaseInfo ri) {
		if (ri != null) {
			Vector<ReleaseInfo.FileInfo> v = ri.get_fileList();
			if (v != null)
				for (int idx = 0; idx < v.size(); idx++) {
					ReleaseInfo.FileInfo fi = v.get(idx);
					fi.FilePath = ExpandSpecialFolderMacros(fi.FilePath);
				}
		}
	}

	/*
	 * Expand %macros%
	 */

	public String ExpandSpecialFolderMacros(String s) {
		// Only a macro at the very start is expanded, and idx > 1 demands a non-empty name;
		// "%files%/a.txt" becomes the files directory plus "/a.txt", while unknown names or a
		// missing closing % leave s unchanged.
		if (s != null && s.startsWith("%")) {
			int idx = s.indexOf("%", 1);
			if (idx > 1) {
				String folderId = s.substring(1, idx);
				if (_specialFolder.containsKey(folderId)) {
					s = _specialFolder.get(folderId) + s.substring(idx + 1);
				}
			}
		}
		return s;
	}

	public static String GetDirectoryPath(String filePath) {
		if (filePath != null) {
			int idx = filePath.lastIndexOf(File.separator);
			// A separator only at index 0, such as "/a", or no separator at all both yield
			// File.separator as the directory.
			if (idx > 0) {
				filePath = filePath.substring(0, idx);
			} else
				filePath = File.separator;
		}
		return filePath;
	}

	public static String GetFileName(String filePath) {
		if (filePath != null) {
			int idx = filePath.lastIndexOf(File.separator);
			if (idx >= 0) {
				filePath = filePath.substring(idx + 1, filePath.length());
			}
		}
		return filePath;
	}
}
