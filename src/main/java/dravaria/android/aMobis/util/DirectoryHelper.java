package dravaria.android.aMobis.util;

import android.util.Log;

import dravaria.android.aMobis.dualClient.Controller;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.regex.Pattern;

public class DirectoryHelper
{

  private static final String TAG = "DirectoryHelper";

	/**
	 * Scans the Apps root application directory and all possible subdirectories for files.
	 *
	 * @return	Files that were found.
	 */
	public ArrayList<File> ScanApplicationDirectory ()
	{
		ArrayList<File> out = new ArrayList<File>();
		Hashtable<String, String> scannedPaths = new Hashtable<String, String>();
		try
		{
			String packageName = Controller.get().getPackageName();
			String rootPath = Controller.get().getPackageManager().getPackageInfo(packageName, 0).applicationInfo.dataDir;

			// The root is recorded first so that a subdirectory resolving to the same absolute
			// path is not scanned again.
			scannedPaths.put(rootPath, rootPath);
			ScanDirectory(rootPath, out, scannedPaths);
		}
		catch (Exception ex)
		{
			// On any failure the files found so far are returned, possibly none; the result is
			// never null.
			Log.e(TAG, "Error Package name not found ", ex);
		}
		return out;
	}

	/**
	 * Scans the Apps root application directory and all possible subdirectories for files whose names match a filter.
	 *
	 * @param filter	RegEx that all filenames in the result have to match
	 * @return	Files that were found.
	 */
	public ArrayList<File> ScanApplicationDirectory (String filter)
	{
		ArrayList<File> out = new ArrayList<File>();
		ArrayList<File> all = ScanApplicationDirectory();
		if (all != null && !all.isEmpty())
		{
			// The regex must match the whole file name, not the path. It is compiled only when
			// files were found, and an invalid pattern throws.
			Pattern pattern = Pattern.compile(filter);
			for (File file: all)
			{
				if (pattern.matcher(file.getName()).matches())
				{
					out.add(file);
				}
			}
		}

		return out;
	}

	/**
	 * Recursively scans a specific directory and all possible subdirectories for files.
     *
	 * @param directoryPath	Path to the directory which should be scanned.
	 */
	public void ScanDirectory (String directoryPath, ArrayList<File> files, Hashtable<String, String> scannedPaths)
	{
		File current = new File(directoryPath);
		// listFiles returns null for a non-directory or on an I/O error; such paths are skipped
		// silently.
		File[] all = current.listFiles();
		if (all != null && all.length > 0)
		{
			for(File file: all)
			{
				if (file.isDirectory())
				{
					String path = file.getAbsolutePath().toString();
					String canonicalPath;
					try
					{
						canonicalPath = file.getCanonicalPath();
					}
					catch (IOException ex)
					{
						Log.e(TAG, "Error resolving path " + path, ex);
						continue;
					}
					/*
					 * Prevent cycles.
					 * */
					if (!scannedPaths.containsKey(canonicalPath))
					{
						scannedPaths.put(canonicalPath, canonicalPath);
						ScanDirectory(path, files, scannedPaths);
					}
				}
				else
				{
					// Only non-directories are added, so directories never appear in the result.
					files.add(file);
				}
			}
		}
	}
}
