/*
 * Keeps string key/value settings in memory and persists them to an AES-encrypted XML file in the
 * app's private storage. The constructor loads the file at once. Set, Get, Remove and Clear change
 * only the in-memory table until SaveData writes the whole table back, replacing the file. Both
 * load and save get the encryption password from the controller, derived from _pw.
 */
package dravaria.android.aMobis.dualClient;

import dravaria.android.aMobis.io.FileHandler;
import dravaria.android.aMobis.util.CryptoNew;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.Hashtable;
import java.util.Vector;

public class PropertiesData
{
	private static final String TAG = "mobis_" + PropertiesData.class.getSimpleName();
    
	/**
	 * Input to Controller.GenerateEncryptionPassword; a file saved under one value cannot be read
	 * back correctly under another.
	 */
	private final String _pw = "<ENCRYPTION_PASSWORD>";
	private Hashtable<String,String> _data;
	private String _fileName;
	
	public PropertiesData(String fileName)
	{
		// A name of "User" gives the file "_propUser.dat".
		_fileName = "_prop" + fileName + ".dat";
		_data = new Hashtable<String,String>();
		
		LoadData();
	}
	
	public void LoadData()
	{
		try
		{
			// Cleared first so a reload never mixes old entries with the file's; with no file the
			// table simply stays empty.
			_data.clear();
			
			byte[] inputBytes = FileHandler.openPrivateFile(_fileName);	
			if (inputBytes != null)
			{
				byte[] decryptedBytes = CryptoNew.performAESDecrypt(Controller.get().GenerateEncryptionPassword(_pw), inputBytes);
				// Decoded with the platform default charset, matching the getBytes() call in
				// SaveData.
				String xmlStr = new String(decryptedBytes);
				
				kXMLElement xml = new kXMLElement();
				xml.parseString(xmlStr);
		    	Vector<kXMLElement> children = xml.getChildren();
		    	for (kXMLElement child : children)
				{
					String key = child.getProperty("key");
					String value = child.getContents();
					// A later Prop with the same key overwrites an earlier one; an exception
					// partway through leaves only the entries read so far.
					_data.put(key, value);
				}
			}
        }
		catch (Exception e)
		{
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
        }
	}

	public void SaveData()
	{
		try
		{
			kXMLElement xml = new kXMLElement();
			xml.setTagName("Properties");
			
			for (String key : _data.keySet()) {
				String value = _data.get(key);
		
				kXMLElement child = new kXMLElement();
				child.setTagName("Prop");
				child.addProperty("key", key);
				child.setContent(value);
				xml.addChild(child);
			}
			
			String xmlStr = xml.toString();			

			String p = Controller.get().GenerateEncryptionPassword(_pw);
			byte[] encryptedBytes = CryptoNew.performAESEncrypt(p, xmlStr.getBytes());
			
			FileHandler.savePrivateFile(_fileName, encryptedBytes);
		}
		catch (Exception e)
		{
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		}
	}

	public void DeleteData()
	{
		// Removes only the file; the in-memory table keeps its entries, and a later SaveData
		// writes the file again.
		FileHandler.deletePrivateFile(_fileName);		
	}

	public void SetProperty(String key, String value)
	{
		// Hashtable rejects null keys and values with NullPointerException, so both must be
		// non-null.
		_data.put(key, value);
	}

	public String GetProperty(String key)
	{
		return _data.get(key);
	}

	
	public void RemoveProperty(String key)
	{
		_data.remove(key);
	}

	public void ClearProperties()
	{
		_data.clear();
	}
}
