/*
 * Opens a named database in one of three modes behind the wrapper class, MobisSQLiteDatabase. In
 * SqlCipher mode the constructor first brings the file on disk in line with the current key,
 * running the steps migrate, rekey and encrypt in that order. It records the key it applied under
 * "pwd" in a per-database properties store. A failure in any step deletes the file, so the helper
 * then recreates it empty. In the other modes an encrypted file is deleted, because it cannot be
 * opened without a key. Two inner helper classes forward create and upgrade callbacks to the
 * abstract onCreate and onUpgrade methods.
 */
package dravaria.android.aMobis.db;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import dravaria.android.aMobis.dualClient.ApplicationLog;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.dualClient.FileDependency;
import dravaria.android.aMobis.dualClient.PropertiesData;
import dravaria.android.aMobis.util.PathHelper;
import dravaria.android.aMobis.util.StringHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteOpenHelper;

import org.apache.http.util.EncodingUtils;

public abstract class MobisSQLiteOpenHelper {

	private static final String TAG = "mobis_MobisSQLiteOpenHelper"; 
	
	/**
	 * Fixed at construction. It decides which inner helper is built, which key the getters pass,
	 * and which helper close shuts.
	 */
	private Controller.DatabaseMode _databaseMode;
	/**
	 * Created only in the default mode. The getters and close dereference it only when the mode is
	 * neither SqlCipher nor SqlCipherBlank.
	 */
	private DatabaseHelperDefault _dbHelperDefault;
	/**
	 * Created only in the SqlCipher and SqlCipherBlank modes.
	 */
	private DatabaseHelperCipher _dbHelperCipher;
	private String _databaseName;
	/**
	 * In SqlCipher mode this holds the key derived by the controller, not the caller's password.
	 * In the other modes it keeps the raw password as given.
	 */
	private String _password;
	private String _passwordBase;
	/**
	 * Guards LoadSqlCipherLibs so that the native libraries are loaded at most once per helper
	 * instance.
	 */
	private boolean _sqlCipherLibsLoaded;
	
	public MobisSQLiteOpenHelper(Context context, String name, int version, Controller.DatabaseMode databaseMode, String password){
		this._databaseMode = databaseMode;
		_databaseName = name;
		_passwordBase = password;
		_password = password;
		_sqlCipherLibsLoaded = false;
		
		// Resolved once, so every later existence check, delete and rename in the constructor acts
		// on the same file.
		File databaseFile = Controller.get().getDatabasePath(_databaseName);
		
		if(_databaseMode == Controller.DatabaseMode.SqlCipher){
			// The file is keyed with this derived value, and the same value is stored under "pwd"
			// and compared against the stored key at later starts.
			_password = Controller.get().GenerateEncryptionPassword(password);
			PropertiesData pData = new PropertiesData("dp_" + name);
			//get current database password if exists
			String passOld = pData.GetProperty("pwd");
			
			try{
				if(databaseFile.exists()){
					// Only an encrypted file is migrated. A plaintext file is left for the
					// encryption step below.
					if(!IsPlaintextDatabase()){
						//Already encrypted: cipher migrate may be necessary
						Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, "Migrate DATABASE " + this._databaseName, TAG + ".MobisSQLiteOpenHelper()");
						MigrateDatabase(passOld);
					}
				}
			}catch(Exception ec){
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "Error while migrate cipher encrypted database. Database will be deleted." + ec.toString(), StringHelpers.StacktraceToString(ec));
				// Deleting the file discards its data, but it lets the cipher helper create a
				// fresh database with the current key instead of failing on every open.
				databaseFile.delete();
			}
			
			// Set when a step below has already saved the new key, so the save at the end is not
			// repeated.
			boolean dbReChipheredDbTouched = false;
			try{
				// A rekey runs only when a key was stored before, that key differs from the newly
				// derived one, and the file is still encrypted. For example, after the password
				// changes, the file is rewritten under the new key.
				if(passOld != null){
					if(!passOld.equals(_password)){
						if(databaseFile.exists()){
							if(!IsPlaintextDatabase()){
								//Already encrypted, reechipher if passwords are different
								//Encryption is enabled but old database has other password
								Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, "REKEY DATABASE " + this._databaseName, TAG + ".MobisSQLiteOpenHelper()");
								ReKeyDatabase(passOld);
								//Speichere Datenbank Passwort in Properties
								pData.SetProperty("pwd", _password);
								pData.SaveData();
								dbReChipheredDbTouched = true;
							}
						}
					}
				}
			}catch(Exception ec){
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "Error while rekey encrypted database. Database will be deleted." + ec.toString(), StringHelpers.StacktraceToString(ec));
				databaseFile.delete();
			}
			// This runs after the rekey step, so it acts only on a file that is still plaintext
			// and encrypts it with the current key.
			try{
				if(databaseFile.exists()){
					if(IsPlaintextDatabase()){
						Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Info, TAG, "ENCRYPT DATABASE " + this._databaseName, TAG + ".MobisSQLiteOpenHelper()");
						//Datenbank verschlüsseln
						EncryptDatabase();
						//Speichere Datenbank Passwort in Properties
						pData.SetProperty("pwd", _password);
						pData.SaveData();
						dbReChipheredDbTouched = true;
					}
				}
			}catch(Exception ec){
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "Error while encrypt plaintext database. Database will be deleted." + ec.toString(),	StringHelpers.StacktraceToString(ec));
				databaseFile.delete();
			}
			// On a first run with no stored key and no rewrite, the current key is saved so that a
			// later change can be detected.
			if(passOld == null && !dbReChipheredDbTouched){
				pData.SetProperty("pwd", _password);
				pData.SaveData();
			}
			
			// The helper is built only after the file has been reconciled, so its first open uses
			// the current key on either a matching file or no file.
			_dbHelperCipher = new DatabaseHelperCipher(this, context, name, version);
			
			LoadSqlCipherLibs();
		}else{
			//Encryption disabled
			try{
				if(databaseFile.exists()){
					// The platform helper cannot read an encrypted file, so the file is deleted
					// and recreated. If this check fails, the error is only logged and the file is
					// kept.
					if(IsPlaintextDatabase() == false){
						//already chiphered
						Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, "Encryption is disabled, but database is encrypted. Database will be deleted.", TAG + ".MobisSQLiteOpenHelper()");
						databaseFile.delete();
					}
				}	
			}catch(Exception ec){
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "Error while checking plaintext database." + ec.toString(), StringHelpers.StacktraceToString(ec));
			}
			
			// SqlCipherBlank uses the SQLCipher helper but opens with a null key, as the getters
			// show.
			if(_databaseMode == Controller.DatabaseMode.SqlCipherBlank){
				_dbHelperCipher = new DatabaseHelperCipher(this, context, name, version);
				LoadSqlCipherLibs();
			}else{
				_dbHelperDefault = new DatabaseHelperDefault(this, context, name, version);
			}
		}
	}
	
	//Abstract function to create database tables
	public abstract void onCreate(MobisSQLiteDatabase mobisDb);
	
	//Abstract function for upgrading database 
	public abstract void onUpgrade(MobisSQLiteDatabase mobisDb, int oldVersion, int newVersion);

	
	/**
	 * If no ICU file dependency is set, the libraries load from the default location. Otherwise
	 * they load from the dependency's parent folder: a directory of "/data/files/icu/" loses its
	 * trailing slash and then its "icu" suffix, leaving "/data/files/".
	 */
	protected void LoadSqlCipherLibs(){
		//load libs at first time
		if(!_sqlCipherLibsLoaded)
		{
			String val = Controller.get().GetFileDependency(FileDependency.FileDependencyType.SqlCipherICU);
			if (val == null)
			{
				net.sqlcipher.database.SQLiteDatabase.loadLibs(Controller.get());
			}
			else
			{
				String dir = PathHelper.GetDirectoryPath(val);
				PathHelper.GetFileName(val);
				// remove / at the end
				while (dir.length() > 0 && dir.endsWith("/"))
				{
					dir = dir.substring(0, dir.length() - 1);
				}
				// remove icu at the end
				if (dir.endsWith("icu"))
				{
					dir = dir.substring(0, dir.length() - 3);
				}
				File libdir = new File(dir);
				net.sqlcipher.database.SQLiteDatabase.loadLibs(Controller.get(), libdir);
			}
			_sqlCipherLibsLoaded = true;
		}
	}
	
	//Escapes single quotes for use inside an SQL string literal
	private static String escapeSqlLiteral(String value){
		// Doubles each single quote so the value cannot end the quoted literal early: "it's"
		// becomes "it''s". A null value stays null.
		return value == null ? null : value.replace("'", "''");
	}
	
    /**
     * Sends progress intents of type 51 before and 52 after the work. It copies the plaintext file
     * into a temporary file encrypted with the current key, then swaps that file into place.
     */
    public void EncryptDatabase(){
    	//Start ProgressBar
    	SendSyncIntent(101,51,null, _databaseName);
    	
    	LoadSqlCipherLibs();
    	
    	File databaseFile = Controller.get().getDatabasePath(_databaseName);
    	String fileNameTmp = "chipher_tmp_" + _databaseName;
    	File tempDb = Controller.get().getDatabasePath(fileNameTmp);
    	// Removes a temporary file left by an interrupted run, so that sqlcipher_export writes
    	// into an empty database.
    	if(tempDb.exists()) tempDb.delete();
    	
    	// Opening with an empty key reads the file as plaintext.
    	net.sqlcipher.database.SQLiteDatabase unencrypted_db = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(databaseFile,"",null);
    	unencrypted_db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s'",tempDb.getAbsolutePath(), escapeSqlLiteral(_password)));
    	unencrypted_db.rawExecSQL("select sqlcipher_export('encrypted')");
    	unencrypted_db.rawExecSQL("DETACH DATABASE encrypted");
    	// The handle is closed before the delete and rename, so the file being replaced is no
    	// longer held open.
    	unencrypted_db.close();
    	databaseFile.delete();
    	tempDb.renameTo(databaseFile);
    	
    	//Stop ProgressBar
    	SendSyncIntent(101,52,null, _databaseName);
    }
    
    /**
     * Adds the sender name to the extras, creating a Bundle if none was given. Any exception is
     * only logged, so a failed notification cannot abort an encryption.
     */
    protected void SendSyncIntent(int priority, int typ, Bundle extras, String senderName){
    	
    	try{
    		if(extras == null) extras = new Bundle();
    		extras.putString("SenderName", senderName);    		
    		Controller.get().getIntentSender().sendSyncIntent(priority, typ, extras);
    	}catch(Exception ec){
    		Log.e(TAG, "Error while sending Sync Intent", ec);
    	}
    }
    
	public void ReKeyDatabase(String oldPass) {
    	LoadSqlCipherLibs();
    	net.sqlcipher.database.SQLiteDatabase db = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(Controller.get().getDatabasePath(_databaseName), oldPass, null);
    	db.rawExecSQL(String.format("PRAGMA rekey = '%s'",escapeSqlLiteral(_password)));	
    	db.close();
    }
    
	
    
    public void MigrateDatabase(String oldPass){
    	LoadSqlCipherLibs();
    	net.sqlcipher.database.SQLiteDatabase db = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(Controller.get().getDatabasePath(_databaseName), oldPass, null,
    			new SQLiteDatabaseHook()
                {
                    @Override 
                    public void preKey(net.sqlcipher.database.SQLiteDatabase database){
                    }
                    
                    @Override
                    public void postKey(net.sqlcipher.database.SQLiteDatabase database){
						//do cipher migrate manually if it didnt happen automatically for some reason
                    	try{
                    		singleValueFromQuery(database, "PRAGMA cipher_migrate");
                    	}catch(Exception ec){
                    		android.util.Log.d("CIPHER", ec.toString());
                    	}
                    }
                });
    	db.close();
    }
    
    /**
     * Returns the first column of the first row as a string, or "" if rawQuery returned a null
     * cursor.
     */
    public String singleValueFromQuery(net.sqlcipher.database.SQLiteDatabase db, String query){
		net.sqlcipher.Cursor c = db.rawQuery(query, new String[0]);
		String result = "";
		if(c != null){
			c.moveToFirst();
			result = c.getString(0);
			c.close();
		}
		return result;
	}
    
    /**
     * Reverses EncryptDatabase: it exports the file, opened with the current key, into a temporary
     * file attached with an empty key, then swaps that plaintext copy into place.
     */
    public void DecryptDatabase() {
    	LoadSqlCipherLibs();
    	
    	File databaseFile = Controller.get().getDatabasePath(_databaseName);
    	String fileNameTmp = "plain_tmp_" + _databaseName;
    	File tempDb = Controller.get().getDatabasePath(fileNameTmp);
    	if(tempDb.exists()) tempDb.delete();
    	
    	net.sqlcipher.database.SQLiteDatabase encrypted_db = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(databaseFile,_password,null);
    	encrypted_db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS unencrypted KEY ''",tempDb.getAbsolutePath()));
    	encrypted_db.rawExecSQL("select sqlcipher_export('unencrypted')");
    	encrypted_db.rawExecSQL("DETACH DATABASE unencrypted");
    	encrypted_db.close();
    	databaseFile.delete();
    	tempDb.renameTo(databaseFile);
    }
   
	/**
	 * Reads the first 16 bytes of the file and checks whether they begin with "SQLite", the start
	 * of the standard header of an unencrypted SQLite file. An encrypted file has no such header.
	 * A missing file throws from the stream constructor, which is why callers check that the file
	 * exists first.
	 */
	public boolean IsPlaintextDatabase() throws IOException {
		File databaseFile = Controller.get().getDatabasePath(_databaseName);
		FileInputStream f = new FileInputStream(databaseFile);
	    String valReturn="";
	    try{
		    byte[] buffer = new byte[16];
		    int totalRead = 0;
		    int read = 0;
		    while (totalRead < buffer.length && read != -1) {
		    	read = f.read(buffer);
		        totalRead += read;
		    }
		    valReturn= EncodingUtils.getAsciiString(buffer);
	    }catch(IOException ec){
	    	throw ec;
	    }finally{
		    f.close();
	    }
	    
	    return valReturn !=null && valReturn.startsWith("SQLite");
	}
    
	/**
	 * Each call returns a new wrapper. SqlCipher mode passes the derived key, SqlCipherBlank
	 * passes a null key, and any other mode uses the platform helper.
	 */
	public MobisSQLiteDatabase getReadableDatabase(){
		if(_databaseMode == Controller.DatabaseMode.SqlCipher){
			return new MobisSQLiteDatabase(_dbHelperCipher.getReadableDatabase(_password));
		}else if(_databaseMode == Controller.DatabaseMode.SqlCipherBlank){
			return new MobisSQLiteDatabase(_dbHelperCipher.getReadableDatabase((String)null));
		}else{
			return new MobisSQLiteDatabase(_dbHelperDefault.getReadableDatabase());
		}
	}
	/**
	 * Chooses the key exactly as getReadableDatabase does.
	 */
	public MobisSQLiteDatabase getWritableDatabase() {
		if(_databaseMode == Controller.DatabaseMode.SqlCipher){
			return new MobisSQLiteDatabase(_dbHelperCipher.getWritableDatabase(_password));
		}else if(_databaseMode == Controller.DatabaseMode.SqlCipherBlank){
			return new MobisSQLiteDatabase(_dbHelperCipher.getWritableDatabase((String)null));
		}else{
			return new MobisSQLiteDatabase(_dbHelperDefault.getWritableDatabase());
		}
	}
	public void close() {
		if(_databaseMode == Controller.DatabaseMode.SqlCipher || _databaseMode == Controller.DatabaseMode.SqlCipherBlank ){	
			_dbHelperCipher.close();
		}else{
			_dbHelperDefault.close();
		}
	}
	
	/**
	 * Adapts the platform helper: each callback wraps the platform handle and hands it to the
	 * outer abstract method.
	 */
	private class DatabaseHelperDefault extends android.database.sqlite.SQLiteOpenHelper{
		
		private MobisSQLiteOpenHelper _mobisOpenHelper;
		
		DatabaseHelperDefault(MobisSQLiteOpenHelper mobisDb, Context context, String name, int version){
			super(context,name,null,version); 
			_mobisOpenHelper = mobisDb;
		}
		
		@Override
		public void onCreate(android.database.sqlite.SQLiteDatabase db) {
			MobisSQLiteDatabase mobisDb = new MobisSQLiteDatabase(db);
			_mobisOpenHelper.onCreate(mobisDb);
		}

		@Override
		public void onUpgrade(android.database.sqlite.SQLiteDatabase db, int oldVersion, int newVersion) {
			MobisSQLiteDatabase mobisDb = new MobisSQLiteDatabase(db);
			_mobisOpenHelper.onUpgrade(mobisDb, oldVersion, newVersion);
		}
	}

	/**
	 * Does the same as DatabaseHelperDefault for SQLCipher handles, so the subclass writes
	 * onCreate and onUpgrade once for every mode.
	 */
	private class DatabaseHelperCipher extends net.sqlcipher.database.SQLiteOpenHelper{

		private MobisSQLiteOpenHelper _mobisOpenHelper;

		public DatabaseHelperCipher(MobisSQLiteOpenHelper mobisDb, Context context, String name, int version) {
			super(context,name,null,version);
			_mobisOpenHelper = mobisDb;
		}

		@Override
		public void onCreate(net.sqlcipher.database.SQLiteDatabase db) {
			MobisSQLiteDatabase mobisDb = new MobisSQLiteDatabase(db);
			_mobisOpenHelper.onCreate(mobisDb);
		}

		@Override
		public void onUpgrade(net.sqlcipher.database.SQLiteDatabase db, int oldVersion, int newVersion) {
			MobisSQLiteDatabase mobisDb = new MobisSQLiteDatabase(db);
			_mobisOpenHelper.onUpgrade(mobisDb, oldVersion, newVersion);
		}
	}

}
