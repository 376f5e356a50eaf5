package dravaria.android.aMobis.util;

import java.io.File;

/**
 * Name parts of a file path.
 */
public class FileHelper {

	/** The file name without its directories, e.g. "mosys.db" for "/data/db/mosys.db". */
	public static String getName(String path) {
		return new File(path).getName();
	}

	/** The file name without directories and extension, e.g. "mosys" for "/data/db/mosys.db". */
	public static String getBaseName(String path) {
		String name = getName(path);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? name : name.substring(0, dot);
	}
}
