/*
 * Builds cache file names for one database by joining a prefix for each file type, the database
 * name and ".xml", then opens, writes or deletes those files through Controller.get(). Every file
 * method goes through getFileName, so calls for the same type and database always reach the same
 * file.
 */
package dravaria.android.aMobis.mosys;

import dravaria.android.aMobis.dualClient.Controller;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class MosysCacheHelper
{
	public static final String FILEPREFIX_REQUEST = "mosysRequest";
	public static final String FILEPREFIX_RESPONSE = "mosysResponse";
	public static final String FILEPREFIX_CONFIG = "mosysConfig";
	
	public enum CacheFileType
	{
		Request,
		Response,
		Config
	}
	
	private String _databaseName;
	
	public MosysCacheHelper(String databaseName)
	{
		this._databaseName = databaseName;
	}
	
	public String getFilePrefix(CacheFileType fileType)
	{
		switch (fileType)
		{
			case Request:
				return FILEPREFIX_REQUEST;
			case Response:
				return FILEPREFIX_RESPONSE;
			case Config:
				return FILEPREFIX_CONFIG;
			default:
				// Reached only if a constant is added to CacheFileType without a case here; a null
				// fileType fails at the switch instead.
				throw new RuntimeException("Unknown Mosys CacheFileType.");
		}
	}
	
	public String getFileName(CacheFileType fileType)
	{
		// No separator is added, so type Request with database name "main" yields
		// "mosysRequestmain.xml".
		return getFilePrefix(fileType) + this._databaseName + ".xml";
	}
	
	public FileOutputStream getFileOutput(CacheFileType fileType) throws FileNotFoundException
	{
		return Controller.get().openFileOutput(getFileName(fileType), 0);
	}
	
	public FileInputStream getFileInput(CacheFileType fileType) throws FileNotFoundException
	{
		return Controller.get().openFileInput(getFileName(fileType));
	}
	
	public void deleteFile(CacheFileType fileType)
	{
		Controller.get().deleteFile(getFileName(fileType));
	}
	
	public void deleteAllFiles()
	{
		deleteFile(CacheFileType.Request);
		deleteFile(CacheFileType.Response);
		deleteFile(CacheFileType.Config);
	}
}
