/*
 * Keeps the local database for a sync client in step with a server-side publication.
 * createTables() builds the bookkeeping tables: tombstones of deleted rows, publication, sync
 * info, per-table info, indexes, variables and a column catalog. createTables(list, …) then builds
 * the synced tables and their change triggers, and queues index statements that CreateConstraints
 * runs later. Server rows arrive through prepareInsertCommand, then sync_insertOrUpdateSingleRow
 * per row, then insertOrUpdateSync, sharing the compiled statement, the cached column lists and
 * the date formats. Local changes win conflicts, detected through __mosys_clientupdatedate and
 * tombstones. Backup and restore, a small XML client-ID file and transaction ending wrap around
 * this.
 */
package dravaria.android.aMobis.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.util.Log;
import android.util.Xml;

import dravaria.android.aMobis.db.mosys.Column;
import dravaria.android.aMobis.db.mosys.DBTable;
import dravaria.android.aMobis.db.mosys.Index;
import dravaria.android.aMobis.dualClient.ApplicationLog.LogLevelInternal;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.mosys.MosysCell;
import dravaria.android.aMobis.mosys.MosysDeleteList;
import dravaria.android.aMobis.mosys.MosysException;
import dravaria.android.aMobis.mosys.MosysException.MosysErrorType;
import dravaria.android.aMobis.mosys.MosysSyncItem;
import dravaria.android.aMobis.util.Base64;
import dravaria.android.aMobis.util.DateHelpers;
import dravaria.android.aMobis.util.FileHelper;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.UUIDHelper;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class MosysDB extends Database
{
	/**
	 * Table of row GUIDs deleted on the client, per table; insertOrUpdateSync reads it for delete
	 * conflicts, and sync_DeleteUpdateSyncedRows and deleteSynced remove its entries.
	 */
	public static final String MOSYS_Tombstone = "__mosysTombstone";
	public static final String MOSYS_Publication = "__mosysPublication";
	public static final String MOSYS_PublicationTableInfo = "__mosysPublicationTableInfo";
	public static final String MOSYS_TableCols = "__mosysTableCols";
	public static final String MOSYS_SyncInfo = "__mosysSyncInfo";
	public static final String MOSYS_PublicationVar = "__mosysPublicationVar";

	/**
	 * Values stored in __mosysSyncMode: Merge and Uploadonly tables get change triggers and are
	 * offered for upload, while Downloadonly and Merge tables receive server data.
	 */
	public static final int 	SyncMode_Merge = 1;
	public static final int 	SyncMode_Downloadonly = 2;
	public static final int 	SyncMode_Uploadonly = 3;
	/**
	 * Schemaonly tables get no change triggers in createTables and are counted by neither
	 * getTablesWhichShouldBeSynced nor getTablesWithServerDataCount.
	 */
	public static final int		SyncMode_Schemaonly = 5;

	// VERSION NUMBER FOR LOCAL DATABASE
	public static final int 	DB_VERSION = 168;

	/**
	 * Set when a backup copy exists; restoreDatabase and cleanUpBackup act only while this is true
	 * and clear it afterwards.
	 */
	boolean _isBackuped = false;
	
	/**
	 * Filled lazily by getTimeZone and used to build the DATETIME parser.
	 */
	TimeZone _currentTimeZone;
	
	/**
	 * Bracketed column names and types of the table last passed to prepareInsertCommand; when set,
	 * sync_insertOrUpdateSingleRow uses them instead of reading the catalog for every row.
	 */
	ArrayList<String> _columnNames;
	ArrayList<String> _columnTypes;

	/**
	 * Parsers for DATETIME and DATETIMEOFFSET cell text, built by prepareInsertCommand from the
	 * app language; they are null until it runs.
	 */
	SimpleDateFormat _dateFormat;
	SimpleDateFormat _dateFormatOffset;

	/**
	 * Compiled INSERT for the prepared table: parameters 1..n are the prepared columns, n+1 the
	 * server update date and n+2 the client update date. sync_insertOrUpdateSingleRow binds it and
	 * insertOrUpdateSync executes it.
	 */
	MobisSQLiteStatement _insertCmd;

	/**
	 * Index statements queued by createTables(list, …) and run, then cleared, by CreateConstraints
	 * once the data has been loaded.
	 */
	public Vector<String> _alterCmds;

	
	/**
	 * Exposes the connection field inherited from Database.
	 */
	public MobisSQLiteDatabase get_db()
	{
		return db;
	}
	
	
	/**
	 * Must run before createTables(list, …), which appends to this vector without creating it.
	 */
	public void ResetAlterCmds()
	{
		if (_alterCmds != null)
			_alterCmds.clear();

		_alterCmds = new Vector<String>();
	}
	
	
	/**
	 * The time zone starts as null so that getTimeZone resolves it on first use.
	 */
	public MosysDB(String name, DBHandler dbh) throws DBException
	{
		super(name, dbh);
		_currentTimeZone = null;
	}


	/**
	 * Every statement uses IF NOT EXISTS, so calling this on a database that already has the
	 * tables changes nothing.
	 */
	public void createTables() throws Exception
	{		
		// create tombstone table
		String scriptSQL = "CREATE TABLE IF NOT EXISTS __mosysTombstone ( " + 
		"	__mosys INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, " + 
		"	__mosysGUID BLOB NOT NULL UNIQUE, " +
		"	__mosysTableName TEXT NOT NULL, " + 
		"	__mosysDeleteTime NUMERIC NOT NULL " +
		" );";
		execSQL(scriptSQL);
		
		// create publication table
		scriptSQL = "CREATE TABLE IF NOT EXISTS __mosysPublication "+
		" ( "+
		"	__mosysPID INTEGER NOT NULL PRIMARY KEY, "+
		"	__mosysName TEXT UNIQUE,"+
		"	__mosysretention INTEGER NULL,"+
		"	__mosysConfigChangeDate NUMERIC NOT NULL,"+ // Datetime 
		"	__mosysTableOrder TEXT NOT NULL "+
		" );";
		execSQL(scriptSQL);
		
		// create SyncInfo Table
		scriptSQL = "CREATE TABLE IF NOT EXISTS __mosysSyncInfo "+
		" ( "+
		"	__mosys INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
		"	__mosysClientID INTEGER NOT NULL, "+
		"	__mosysUsername TEXT NULL, "+
		"	__mosysPID BIGINT NOT NULL, "+
		"	__mosysLastSuccessfulSync NUMERIC NULL, "+
		"	__mosysLastSyncAttempt NUMERIC NULL, "+
		"	__mosysSyncResult TEXT NULL, "+
		"	__mosysAdditionalInfo TEXT NULL, "+
		"	__mosysProcessTimeOutput_ms INTEGER NULL, "+
		"	__mosysProcessTimeInput_ms INTEGER NULL, "+
		"	__mosysReInit NUMERIC NOT NULL DEFAULT(0) "+
		" );";
		execSQL(scriptSQL);

		// create PublicationTableInfo Table
		scriptSQL = "CREATE TABLE IF NOT EXISTS __mosysPublicationTableInfo "+
		" ( "+
		"	__mosysTID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
		"	__mosysPID INTEGER NOT NULL, "+
		"	__mosysTableName TEXT NOT NULL, "+
		"	__mosysColumns TEXT NOT NULL, "+
		"	__mosysColumnTypes TEXT NOT NULL, "+
		"	__mosysCondition TEXT NULL, "+
		"	__mosysAntiCondition TEXT NULL, "+
		"	__mosysSyncMode INTEGER NOT NULL, "+
		"	__mosysDirty NUMERIC NOT NULL DEFAULT(0) "+
		" );";
		execSQL(scriptSQL);
		
		// Index definitions per table ID; this table has no name constant and is named literally
		// here and in deleteTables.
		scriptSQL = "CREATE TABLE IF NOT EXISTS __mosysTableIndex "+
		" ( "+
		"	__mosysTIID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
		"	__mosysTID INTEGER NOT NULL, "+
		"	__mosysIdxName TEXT NOT NULL, "+
		"	__mosysIdxColumns TEXT NOT NULL "+
		" );";
		execSQL(scriptSQL);
		
		scriptSQL = "CREATE TABLE IF NOT EXISTS __mosysPublicationVar "+
		" ( "+
		"	__mosysVID INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT, "+
		"	__mosysPID INTEGER NOT NULL, "+
		"	__mosysVarName TEXT, "+
		"	__mosysVarType TEXT "+
		" );";
		execSQL(scriptSQL);
	
		// Variable values keyed only by variable ID, with the client ID as a plain column.
		scriptSQL = "CREATE TABLE IF NOT EXISTS __mosysPublicationVarInfo "+
		" ( "+
		"	__mosysVID INTEGER NOT NULL PRIMARY KEY, "+
		"	__mosysClientID INTEGER NOT NULL, "+
		"	__mosysVarValue TEXT NULL "+
		" );";
		execSQL(scriptSQL);
		
		 // Full column catalog per table, with names, types and nullability each stored as one ",
		 // "-joined string. getColumnNames, getColumnTypes and getColumnNullable split these back,
		 // whereas __mosysColumns in the publication table info holds only the synced columns.
		 scriptSQL = "CREATE TABLE IF NOT EXISTS "+MOSYS_TableCols+" ( "
			+"	_id INTEGER PRIMARY KEY AUTOINCREMENT, "
			+"	tableName TEXT UNIQUE NOT NULL, "
			+"	columns TEXT NOT NULL, "
			+"	types TEXT NOT NULL, "
			+"	nullable TEXT "
			+ ");";
		 execSQL(scriptSQL);

		// Creating indices
		execSQL("CREATE UNIQUE INDEX IF NOT EXISTS __mosysPubTablInfoIdx "
			+ "ON [" + MOSYS_PublicationTableInfo + "] " 
			+ "(__mosysPID ASC, __mosysTableName ASC);");
							
			// One index name per table ID; the publication index above likewise allows one table
			// name per publication.
			execSQL("CREATE UNIQUE INDEX IF NOT EXISTS __mosysPubTablIdxIdx "
			+ "ON [" + "__mosysTableIndex" + "] "
			+ "(__mosysTID ASC, __mosysIdxName ASC);"); 
							
			execSQL("CREATE UNIQUE INDEX IF NOT EXISTS __mosysPubVarIdx "
			+ "ON __mosysPublicationVar "
			+ "(__mosysPID ASC, __mosysVarName ASC);");	
	}
	
	
	/**
	 * Dynamic tables go first because their names are read from __mosysPublicationTableInfo, which
	 * is dropped a few steps later.
	 */
	public void deleteTables() throws Exception
	{
		// delete dynamic tables (listed in __mosysPublicationTableInfo)
		deleteDynamicTables();

		// delete static tables
		execSQL("DROP TABLE IF EXISTS __mosysTombstone;");
		execSQL("DROP TABLE IF EXISTS __mosysPublication;");	
		execSQL("DROP TABLE IF EXISTS __mosysSyncInfo;");
		execSQL("DROP TABLE IF EXISTS __mosysPublicationTableInfo;");
		execSQL("DROP TABLE IF EXISTS __mosysTableIndex;");
		execSQL("DROP TABLE IF EXISTS __mosysPublicationVar;");
		execSQL("DROP TABLE IF EXISTS __mosysPublicationVarInfo;");
		execSQL("DROP TABLE IF EXISTS __mosysTableCols;");	

		// SQLite drops a table's indexes together with the table, so these IF EXISTS statements
		// normally find nothing left.
		execSQL("DROP INDEX IF EXISTS __mosysPubTablInfoIdx;");
		execSQL("DROP INDEX IF EXISTS __mosysPubTablIdxIdx;");
		execSQL("DROP INDEX IF EXISTS __mosysPubVarIdx;");
	}

	
	/**
	 * Commits when commit is true and rolls back otherwise, then releases the database lock on
	 * every path that ended a transaction. If no transaction is active it only logs, and the lock
	 * is left alone. SQLCipher and platform SQL errors are both rethrown as MosysException of type
	 * MOSYS_TRANSACTION_ERROR.
	 */
	public void endTransaction(boolean commit) throws Exception
	{
		try
		{
			if (db.inTransaction() == false)
			{
				Controller.logMessageInternal(LogLevelInternal.Debug, DATABASE_TAG, "No Transaction active!", DATABASE_TAG);
				return;
			}

			try
			{
				// If setTransactionSuccessful throws, the catch below still ends the transaction,
				// which then rolls back because it was never marked successful, and it unlocks
				// before rethrowing.
				if(commit)
					db.setTransactionSuccessful();
			}
			catch(Throwable t)
			{
				// end the transaction and release the lock before passing the error on
				try
				{
					db.endTransaction();
				}
				finally
				{
					UnLockDatabase();
				}
				throw t;
			}

			try
			{
				db.endTransaction();
				// transStartTime comes from Database, so the duration logged is milliseconds since
				// the transaction began.
				Controller.logMessageInternal(LogLevelInternal.Debug, DATABASE_TAG, "END TRANSACTION: " + getTransactionCounter() + " COMMIT?: " + commit +
						" TRANSACTION DURATION: " + (Controller.get().clock_getCurrentTimeMillis() - transStartTime), DATABASE_TAG);
			}
			finally
			{
				UnLockDatabase();
			}
				
		}
		catch(net.sqlcipher.SQLException se)
		{
			Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, "Error on end Transaktion: " + se.toString(), StringHelpers.StacktraceToString(se));
			throw new MosysException("Error while Transaction " + (commit?"Commit":"Rollback") + ". See Inner Exception for more details.", 
					se, MosysErrorType.MOSYS_TRANSACTION_ERROR);
		}
		catch(SQLException se)
		{
			Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, "Error on end Transaktion: " + se.toString(), StringHelpers.StacktraceToString(se));
			throw new MosysException("Error while Transaction " + (commit?"Commit":"Rollback") + ". See Inner Exception for more details.", 
					se, MosysErrorType.MOSYS_TRANSACTION_ERROR);
		}
	}


	public boolean isInTransaction()
	{
		return db.inTransaction();
	}

	
	/**
	 * An open transaction is committed first so the database can be renamed to the backup name.
	 * After a successful rename the connection is rebuilt and registered with the handler. A
	 * transaction is reopened only if one was open before, and it is a new one, because earlier
	 * work is already committed.
	 */
	public void backupAndCreateNewDatabase() throws Exception
	{
		// close transactions, if needed
		boolean commit = false;
		if (isInTransaction())
		{
			commit = true;
			endTransaction(true);
		}
		else
			commit = false;
		
		// backup
		DBHandler dbh = getDbHandler();
		if(dbh.backupRename())
		{
			initDBConnection(dbh);
			addDatabaseToDBH();
			_isBackuped = true;
		}
		
		// reopen transactions, if needed
		if (commit)
			startTransaction();
	}

	
	/**
	 * Same transaction handling as backupAndCreateNewDatabase, but the copy is made without
	 * renaming, so the current connection stays in use.
	 */
	public void backupDatabase() throws Exception
	{
		// close transactions, if needed
		boolean commit = false;
		if (isInTransaction())
		{
			commit = true;
			endTransaction(true);
		}
		
		// backup
		DBHandler dbh = getDbHandler();
		if(dbh.backup()) 
			_isBackuped = true;
		
		// reopen transactions, if needed
		if (commit)
			startTransaction();
	}

	
	/**
	 * Does nothing unless a backup is flagged. Otherwise it commits any open transaction, has the
	 * handler restore the backup, reconnects and clears the flag, so a second call returns at
	 * once.
	 */
	public void restoreDatabase() throws Exception
	{
		if(!_isBackuped)
			return;

		boolean commit = false;
		if(isInTransaction())
		{
			commit = true;
			endTransaction(true);
		}
		
		DBHandler dbh = getDbHandler();
		dbh.restore();
		initDBConnection(dbh);
		addDatabaseToDBH();
		_isBackuped = false;
		
		if(commit)
		{
			startTransaction();
		}
	}		
		
	
	/**
	 * A backup file found on disk is treated as flagged, so the current database is replaced by it
	 * straight away.
	 */
	public void checkForDatabaseBackup() throws Exception
	{
		if(dbh.backupDatabaseExists())
		{
			_isBackuped = true;
			restoreDatabase();
		}
	}

	
	/**
	 * The flag is cleared after deletion, so a later restoreDatabase no longer has anything to
	 * restore.
	 */
	public void cleanUpBackup() 
	{
		if(!_isBackuped)
			return;
	
		DBHandler dbh = getDbHandler();		
		dbh.deleteBackup();

		_isBackuped = false;
	}

	
	/**
	 * Returns the uid stored for publicationname in the client config file, or null. The file name
	 * is "mosysConf" plus the database's base name. The app's file list is scanned first, so a
	 * missing file yields null without an exception. Any parse error, a non-numeric uid or a null
	 * publicationname is logged and also yields null.
	 */
	public Long readConfigFile(String publicationname)
	{
		FileInputStream stream = null;
		try
		{
			String fileName = "mosysConf" + FileHelper.getBaseName(dbh.getDatabaseName());

			Boolean fileExists = false;

			String[] allfiles = Controller.get().fileList();
			if(allfiles != null && allfiles.length > 0)
			{
				for(String s : allfiles)
				{
					if(fileName.equals(s))
					{
						fileExists = true;
						break;
					}
				}
			}

			if(!fileExists)
				return null;

			stream = Controller.get().openFileInput(fileName);

			XmlPullParser parser = Xml.newPullParser();

			parser.setInput(stream, "UTF-8");
			int eventType = parser.getEventType();

			String pubNameInDB = null;
			Long clientID = null;

			// With several clientconf elements, each overwrites the values of the one before, so
			// the last one decides.
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				String tagname = null;
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						tagname = parser.getName();
						if(tagname.equalsIgnoreCase("clientconf"))
						{
							pubNameInDB = parser.getAttributeValue("", "publication");
							String cid = parser.getAttributeValue("", "uid");
							// A missing uid leaves clientID null, so even a matching publication
							// returns null.
							if (cid != null)
								clientID = Long.valueOf(cid);
						}
						break;
				}

				eventType = parser.next();
			}

			if (publicationname.equals(pubNameInDB))
			{
				return clientID;
			}
			else
				return null;
		} 
		catch (Exception e)
		{
			Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, "Error while reading from Mosys Config File: " + e.toString(), StringHelpers.StacktraceToString(e));
		}
		finally
		{
			if(stream != null)
			{
				try
				{
					stream.close();
				} catch (Exception e1)
				{
				}
			}
		}

		return null;
	}


	/**
	 * Overwrites the config file with a client root that holds one clientconf element, the shape
	 * readConfigFile looks for. Unlike reading, a failure here is logged and rethrown as
	 * RuntimeException.
	 */
	public void writeConfigFile(String publicationname, long clientid)
	{
		FileOutputStream stream = null;
		try
		{
			String fileName = "mosysConf" + FileHelper.getBaseName(dbh.getDatabaseName());

			stream = Controller.get().openFileOutput(fileName, Context.MODE_PRIVATE);

			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(stream, "UTF-8");

			serializer.startTag("", "client");

			serializer.startTag("", "clientconf");
			serializer.attribute("", "publication", publicationname);
			serializer.attribute("", "uid", Long.toString(clientid));
			serializer.endTag("", "clientconf");

			serializer.endTag("", "client");

			// The serializer buffers its output; flushing before the stream is closed in finally
			// is what gets the XML into the file.
			serializer.flush();
		} 
		catch (Exception e)
		{
			Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, "Error while writing Mosys Config File: " + e.toString(), StringHelpers.StacktraceToString(e));
			throw new RuntimeException("Error while writing Mosys Config File.", e);
		}
		finally
		{
			if(stream != null)
			{
				try
				{
					stream.close();
				} 
				catch (Exception e)
				{
				}
			}
		}
	}


    /**
     * True when no bookkeeping table exists yet or when no synced table is registered. In LIKE
     * each underscore matches any single character, so the first pattern counts any table name
     * with two leading characters followed by mosys.
     */
    public boolean isInitialSyncNeeded()
    {
        // __mosys-Tabellen vorhanden?
        String cmdString = "SELECT COUNT(*) FROM sqlite_master WHERE type LIKE 'table' AND tbl_name LIKE '__mosys%'";
        MobisSQLiteStatement countQuery = get_db().compileStatement(cmdString);
        try
        {
            long tableNum = countQuery.simpleQueryForLong();
            if (tableNum <= 0)
                return true;
        }
        finally
        {
            if (countQuery != null)
                countQuery.close();
        }


        // Keine Einträge in __mosysPublicationTableInfo?
        countQuery = get_db().compileStatement("SELECT COUNT(*) FROM " + MOSYS_PublicationTableInfo);
        try
        {
            long tableNum = countQuery.simpleQueryForLong();
            if (tableNum <= 0)
                return true;
        }
        finally
        {
            if (countQuery != null)
                countQuery.close();
        }

        return false;
    }


	/**
	 * True when at least one registered table has a nonzero dirty flag.
	 */
	public boolean isDirty()
	{
		MobisSQLiteStatement countQuery = get_db().compileStatement("SELECT COUNT(*) FROM " + MOSYS_PublicationTableInfo + " WHERE __mosysDirty != 0");
		
		try
		{
			long dirty = countQuery.simpleQueryForLong();
			if (dirty > 0)
				return true;
			else
				return false;
		}
		finally
		{
			if (countQuery != null)
				countQuery.close();
		}
	}
	

	/**
	 * Matches the table name with LIKE, which SQLite compares case-insensitively for ASCII. When
	 * no row matches, simpleQueryForLong throws; the catch logs it and returns true, so an unknown
	 * table counts as dirty.
	 */
	public boolean isDirty(String table)
	{
		MobisSQLiteStatement contQuery = get_db().compileStatement("SELECT __mosysDirty FROM " + MOSYS_PublicationTableInfo + " WHERE __mosysTableName LIKE ?");

		try
		{
			try
			{
				contQuery.bindString(1, table);
				long dirty = contQuery.simpleQueryForLong();
				
				// boolean is stored as 1 or 0
				if (dirty != 0)
					return true;
				else
					return false;
			}
			catch(Exception e)
			{
				Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, "Error while checking isDirty: " + e.toString(), StringHelpers.StacktraceToString(e));
				return true;
			}
		}
		finally
		{
			if (contQuery != null)
				contQuery.close();
		}
					
	}
	

	/**
	 * Names of all tables whose dirty flag is nonzero, in query order; the list is empty when none
	 * are dirty.
	 */
	public List<String> getDirtyTables()
	{
		List<String> ret = new Vector<String>();

		Cursor c = null;
		try
		{
			c = rawQuery("SELECT __mosysTableName FROM " + MOSYS_PublicationTableInfo + " WHERE __mosysDirty != 0", null);
			while(c.moveToNext())
			{
				String table = c.getString(0);
				ret.add(table);
			}
		}
		finally
		{
			if (c != null)
				c.close();
		}

		return ret;
	}
	
	
    /**
     * For each description it runs the CREATE TABLE text from dt.toString(), drops the three
     * triggers and recreates them only for Merge and Uploadonly tables. It then runs the extra
     * scripts, queues the GUID, date and declared indexes into _alterCmds and records the table in
     * both catalogs. With mergeSchema, all existing dynamic tables are dropped first and any
     * failure there is only logged. Only DBException is wrapped, and other exceptions pass through
     * unchanged.
     */
    public void createTables(ArrayList<DBTable> dynamicTables, long pubID, boolean mergeSchema) throws Exception
	{
		if(mergeSchema)
		{
			try
			{
				// delete all dynamic tables first if data shall be merged
				deleteDynamicTables();
			}
			catch(Exception e)
			{
                Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, e.toString(), StringHelpers.StacktraceToString(e));
			}
		}	

		// create all tables
		for(DBTable dt : dynamicTables)
		{
			try
			{
                Controller.logMessageInternal(LogLevelInternal.Debug, DATABASE_TAG, dt.toString(), DATABASE_TAG);

				int syncMode = dt.getSyncModeInt32();

				// TABLE
				db.execSQL(dt.toString());
				
				// add drop trigger scripts to drop triggers, if they already exists
				db.execSQL(dt.createScriptDropTriggerInsert());			
 				db.execSQL(dt.createScriptDropTriggerUpdate());			
 				db.execSQL(dt.createScriptDropTriggerDelete());

				// add create trigger scripts
				if(syncMode == SyncMode_Merge || syncMode == SyncMode_Uploadonly)
				{
					db.execSQL(dt.createScriptCreateTriggerInsert());
					db.execSQL(dt.createScriptCreateTriggerUpdate());
					db.execSQL(dt.createScriptCreateTriggerDelete());
				}
				
				// additional scripts
				String[] addScripts = dt.getAdditionalScripts();
				
				if(addScripts != null && addScripts.length > 0)
				{
					for(String addScript : addScripts)
					{
						db.execSQL(addScript);
					}
				}
				
				// Guid Index
				String tableName  = dt.getTableName();		
				// Index names are the prefix plus the table name, so for table Orders this gives
				// [__mosysguidindexOrders]. The unique index keeps each row GUID once per table,
				// which lookups by X'guid' depend on.
				String createGuidIdxSQL = "CREATE UNIQUE INDEX [__mosysguidindex" + tableName + "] ON [" +
				tableName + "] ([__mosys_row_guid] ASC)";

				// Date Index
				String createClientUpdateIdxSQL = "CREATE INDEX [__mosysdateindex" + tableName + "] ON [" + 
				tableName + "] ([__mosys_clientupdatedate] ASC)";

				// save to sql for later execution
				_alterCmds.add(createGuidIdxSQL);
				_alterCmds.add(createClientUpdateIdxSQL);

				ArrayList<Index> indices = dt.getIndices();
				if(indices != null && indices.size() > 0)
				{
					for(Index i : indices)
					{
						String idx = i.createIndexScript();
						_alterCmds.add(idx);
					}
				}

				UpdatePublicationTableInfo(dt, pubID);
			}
			catch (DBException dbe)
			{
				String error = "Error on creating/updating received mosys tables: " + dbe.toString();
                Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, error, StringHelpers.StacktraceToString(dbe));
				throw new DBException(error);
			}
		}

		// Commits the schema work and opens a fresh transaction so the caller goes on inside one;
		// if none was active, endTransaction only logs and a new one is still started.
		endTransaction(true);
		startTransaction();
	}

	
	/**
	 * Copies rows into newtable for every column whose name both tables share, plus the three sync
	 * columns, in the same order on both sides of INSERT … SELECT. With shared A and B the list
	 * becomes [A],[B],[__mosys_row_guid],[__mosys_serverupdatedate],[__mosys_clientupdatedate].
	 * With no shared column nothing is copied.
	 */
	public void copyTableData(DBTable oldtable, DBTable newtable)
	{
		ArrayList<String> sharedFields = new ArrayList<String>();

		// columns present in both tables
		for(Column c : newtable.getColumns())
		{
			if(oldtable.containsColumn(c.getColName()))
				sharedFields.add(c.getColName());
		}
		
		if(sharedFields.size() == 0)
			return; // kein gemeinsames Feld 
		
		sharedFields.add("__mosys_row_guid");
		sharedFields.add("__mosys_serverupdatedate");
		sharedFields.add("__mosys_clientupdatedate");
		
		StringBuffer sbColumns = new StringBuffer();
		for(int i = 0; i < sharedFields.size(); i++)
		{
			if(i > 0)
				sbColumns.append("],[");
			
			sbColumns.append(sharedFields.get(i));
		}
		String sharedFieldsString = sbColumns.toString();
		
		String copysql = "INSERT INTO [" + newtable.getTableName() + "] ([" + sharedFieldsString + "])" + 
		" SELECT [" + sharedFieldsString + "] FROM [" + oldtable.getTableName() + "]";

		db.execSQL(copysql);
	}


	/**
	 * Names are put inside square brackets, so names with spaces or reserved words still work.
	 */
	public void renameTable(String oldname, String newname)
	{
		String renamesql = "ALTER TABLE [" + oldname + "] RENAME TO [" + newname + "];";
		db.execSQL(renamesql);
	}


	/**
	 * Drops every index and trigger that sqlite_master lists for the table, matched
	 * case-insensitively with LIKE. Indexes named with "autoindex" are kept, because SQLite
	 * creates those for UNIQUE and PRIMARY KEY constraints and refuses to drop them. A failed
	 * index drop is logged and skipped, while a failed trigger drop propagates.
	 */
	public void removeTableIndicesAndTriggers(String tablename)
	{		
		String sql = "SELECT [type], [name] FROM sqlite_master WHERE [tbl_name] LIKE ?" + 
		" AND [type] NOT LIKE 'table'";

		Cursor c = db.rawQuery(sql, new String[] { tablename });
		try
		{
			String type = "";
			String name = "";

			while(c.moveToNext())
			{
				type = c.getString(0);
				name = c.getString(1);

				if (type.toUpperCase().equals("INDEX"))
				{
					try
					{
						if(!name.contains("autoindex"))		
							db.execSQL("DROP INDEX IF EXISTS " + name);	// do not remove "autoindex" because these are internal indices from database
					}
					catch (Exception e)
					{
						Controller.logMessageInternal(LogLevelInternal.Warn, DATABASE_TAG, "Could not drop index: " + e.toString(), StringHelpers.StacktraceToString(e), name);
					}
				}
				else if (type.toUpperCase().equals("TRIGGER"))
					db.execSQL("DROP TRIGGER IF EXISTS " + name);
			}
		}
		finally
		{
			c.close();
		}
	}
	

	/**
	 * Writes the synced-column description to __mosysPublicationTableInfo and the full column list
	 * to __mosysTableCols, both keyed by table name with LIKE. Only the second write's result is
	 * checked, and a false result becomes a DBException. The nullable column of the catalog is not
	 * written here.
	 */
	public void UpdatePublicationTableInfo(DBTable dt, long pubID) throws DBException
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("__mosysPID", pubID);
		contentValues.put("__mosysTableName", dt.getTableName());
		contentValues.put("__mosysColumns", dt.getOnlySyncColumnString());
		contentValues.put("__mosysColumnTypes", dt.getOnlySyncColumnTypesString());
		contentValues.put("__mosysSyncMode", dt.getSyncModeInt32());

		insertOrUpdate("__mosysPublicationTableInfo", contentValues, "__mosysTableName LIKE ?", new String[]{dt.getTableName()});
		
		ContentValues cv = new ContentValues();
		
		cv.put("tableName", dt.getTableName());
		cv.put("columns", dt.getColumnString());
		cv.put("types", dt.getColumnTypesString());
		
		if(!insertOrUpdate(MOSYS_TableCols, cv, "tableName LIKE ?", new String[] { dt.getTableName() }))
		{
			throw new DBException("Error on inserting table: " + MOSYS_TableCols);
		}
	}
	
	
	/**
	 * Removes the table from both catalogs; a false result from either delete is ignored.
	 */
	public void DeletePublicationTableInfo(String tableName) throws DBException
	{
		String[] args = new String[] {tableName};
		delete(MOSYS_PublicationTableInfo, "__mosysTableName LIKE ?", args);
		delete(MOSYS_TableCols, "tableName LIKE ?", args);
	}
	

	/**
	 * Stores the table order as one ", "-joined string, the separator getTablesInRightOrder splits
	 * on: tables A, B and C give "A, B, C". The change date is stored in seconds. The key
	 * "__mosysTableorder" reaches column __mosysTableOrder because SQLite column names are
	 * case-insensitive.
	 */
	public void UpdatePublicationInfo(ArrayList<DBTable> dynamicTables, String pubname, int retention, long pubID) throws DBException
	{
		// write tables in order
		String tableorder = "";
		int i = 0;
		for(DBTable t : dynamicTables)
		{
			if (i > 0)
				tableorder += ", ";
				
			tableorder += t.getTableName();
			i++;
		}
		
		ContentValues contentValues = new ContentValues();
		contentValues.put("__mosysPID", pubID);
		contentValues.put("__mosysName", pubname);
		contentValues.put("__mosysretention", retention);
		contentValues.put("__mosysConfigChangeDate", Controller.get().clock_getCurrentTimeMillis()/1000); // milliseconds /1000 -> sekunden
		contentValues.put("__mosysTableorder", tableorder);
		
		// The publication ID is passed as text, for example "7" for pubID 7, because where
		// arguments are strings.
		if(!insertOrUpdate("__mosysPublication", contentValues, "__mosysPID = ?", new String[] { "" + pubID}))
		{
			throw new DBException("Error on inserting table: __mosysPublication");
		}
	}


	/***
	 * create constraints for the newly synced tables
	 * @throws MosysException
	 */
	public void CreateConstraints() throws MosysException 
	{
		// Runs the queued statements in order. The first failure throws MosysException naming that
		// statement, and the list is left as it is, so statements that already ran stay queued
		// too. The list is cleared only after all succeed.
		if(_alterCmds != null && _alterCmds.size() > 0)
		{
			for(String s : _alterCmds)
			{
				try
				{
					db.execSQL(s);
				}
				catch(Exception e)
				{
					throw new MosysException("Error while executing following constraint query: " + s + ": " + e.toString(), MosysErrorType.MOSYS_CREATE_CONSTRAINT_ERROR);
				}
			}
			
			_alterCmds.clear();
		}
	}
	
	
	
	/**
	 * Reads every registered table name, newest first by __mosysTID, and drops each one through
	 * deleteTable. The existence check lets this run on a fresh database without throwing. The
	 * catalog rows themselves are kept. Any failure is turned into a DBException carrying only the
	 * message.
	 */
	private void deleteDynamicTables() throws DBException
	{
		// read all dynamic tables from __mosysPublicationTableInfo
		Cursor c = null;
		try
		{
			// SELECT COUNT
			String contSql = "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = '"+MOSYS_PublicationTableInfo+"'";
			MobisSQLiteStatement contQuery = get_db().compileStatement(contSql);

			boolean mosysTablesExist = contQuery.simpleQueryForLong() > 0;
			contQuery.close();

			if (mosysTablesExist)
			{
				// open table
				c = query(MOSYS_PublicationTableInfo, new String[]{"__mosysTableName"}, null, null, null, null, "__mosysTID DESC");

				c.moveToFirst();

				// iterate tablenames backwards and delete all dynamic tables
				if (c.getCount() != 0)
				{
					for (int i = 0; i < c.getCount(); i++)
					{
						deleteTable(c.getString(0));
						Controller.logMessageInternal(LogLevelInternal.Debug, DATABASE_TAG, "droped: "+c.getString(0), DATABASE_TAG);
						c.moveToNext();
					}
				}
				else
				{
					Controller.logMessageInternal(LogLevelInternal.Debug, DATABASE_TAG, "DROP NOT POSSIBLE; c.getCount() == 0", DATABASE_TAG);
				}
				c.close();
				Controller.logMessageInternal(LogLevelInternal.Debug, DATABASE_TAG, "D-------------------------------", DATABASE_TAG);
			}
		}
		catch (Exception e)
		{
			if (c != null)
				c.close();
			throw new DBException("Error during reading from __mosysPublicationTableInfo tablename " + e.getMessage());
		}

	}


	/**
	 * Splits the stored order of the publication, matched exactly with =, on ", ". An unknown
	 * publication gives an empty list, while an empty stored order gives one empty string, because
	 * "".split(", ") returns [""].
	 */
	public ArrayList<String> getTablesInRightOrder(String publication)
	{
		ArrayList<String> tableNames = new ArrayList<String>();	// return var
		Cursor c = null;
		try
		{
			// TableOrder
			String[] selection = new String[]{"__mosysTableOrder"};
			c = query("__mosysPublication", selection, "__mosysName = ?", new String[]{publication}, null, null, null);

			// create array of tables int the right order
			c.moveToFirst();
			if (c.getCount() != 0)
			{
				String allTables = c.getString(0);

				String[] tables = allTables.split(", ");
				for (int i = 0; i < tables.length; i++)
				{
					tableNames.add(tables[i]);
				}
			}
		}
		finally
		{
			if(c != null)
				c.close();
		}

		return tableNames;
	}


    /**
     * Types of the synced columns only, in the same order as __mosysColumns, taken from the first
     * row matching the exact table name.
     */
    private ArrayList<String> getOnlySyncColumnTypes(String tableName)
    {
        ArrayList<String> colTypes = new ArrayList<String>();	// return var
        Cursor c = null;
        try
        {
            // Columntypes
            String[] typeselection = new String[]{"__mosysColumnTypes"};
            c = query("__mosysPublicationTableInfo", typeselection, "__mosysTableName = ?", new String[]{tableName}, null, null, null);

            c.moveToFirst();
            if (c.getCount() != 0)
            {
                String allPubTypes = c.getString(0);

                String[] types = allPubTypes.split(", ");

                for (int i = 0; i < types.length; i++)
                {
                    colTypes.add(types[i]);
                }
            }
        }
        finally
        {
            if(c != null)
                c.close();
        }

        return colTypes;
    }


    /**
     * Rows of name, synced columns and types for dirty upload or merge tables; the caller must
     * close the cursor. Only a flag equal to 1 qualifies here, while isDirty accepts any nonzero
     * value.
     */
    public Cursor getTablesWhichShouldBeSynced()
    {
        String sql = "SELECT __mosysTableName, __mosysColumns, __mosysColumnTypes FROM " + MosysDB.MOSYS_PublicationTableInfo + " WHERE "
                + MosysDB.MOSYS_PublicationTableInfo + ".__mosysDirty = 1" + " AND (__mosysSyncMode = " + MosysDB.SyncMode_Uploadonly
                + " OR __mosysSyncMode = " + MosysDB.SyncMode_Merge + ")";

        return rawQuery(sql, null);
    }


    /**
     * COUNT always returns exactly one row, so the 0L branch is reached only if moveToFirst fails.
     */
    public Long getTablesWithServerDataCount()
    {
        String sql = "SELECT COUNT(__mosysTableName) FROM "+MosysDB.MOSYS_PublicationTableInfo + " WHERE ("+
                MosysDB.MOSYS_PublicationTableInfo+".__mosysSyncMode = "+MosysDB.SyncMode_Downloadonly+
                " OR __mosysSyncMode = "+MosysDB.SyncMode_Merge+")";

        Cursor c = rawQuery(sql, null);

        try
        {
            if(c.moveToFirst())
            {
                return c.getLong(0);
            }
            else
                return 0L;
        }
        finally
        {
            c.close();
        }
    }


    /**
     * The query also selects columns and types, but only the first column, the table name, is
     * read.
     */
    public List<String> getUploadOnlyTables()
    {
        List<String> ret = new ArrayList<String>();
        Cursor c = null;
        try
        {
            c = rawQuery("SELECT __mosysTableName, __mosysColumns, __mosysColumnTypes FROM " + MOSYS_PublicationTableInfo + " WHERE " + MOSYS_PublicationTableInfo + ".__mosysSyncMode = " + SyncMode_Uploadonly, null);
            while(c.moveToNext())
            {
                String table = c.getString(0);
                ret.add(table);
            }
        }
        finally
        {
            if (c != null)
                c.close();
        }

        return ret;
    }


    /**
     * GUID and delete time of each tombstone for the table, matched with LIKE; the caller owns and
     * must close the cursor.
     */
    public Cursor getTombstoneDataForTable(String table)
    {
        return query("__mosysTombstone", new String[]{ "__mosysGUID", "__mosysDeleteTime" }, "__mosysTableName LIKE ?", new String[] {table}, null, null, null);
    }


    /**
     * Returns the catalog column names wrapped in brackets, so "Id, Name" becomes [Id] and [Name].
     * sync_insertOrUpdateSingleRow strips these brackets again before comparing them with prepared
     * columns.
     */
    public ArrayList<String> getColumnNames(String tableName)
    {
        ArrayList<String> colNames = new ArrayList<String>();	// return var
        Cursor c = null;
        try
        {
            // Columnname
            String[] selection = new String[]{"columns"};
            c = query("__mosysTableCols", selection, "tableName = ?", new String[]{tableName}, null, null, null);

            // create array of names in the right order
            c.moveToFirst();
            if (c.getCount() != 0)
            {
                String allColumns = c.getString(0);
                String[] columns = allColumns.split(", ");

                for (int i = 0; i < columns.length; i++)
                {
                    colNames.add("[" + columns[i] + "]");
                }
            }
        }
        finally
        {
            if(c != null)
                c.close();
        }

        return colNames;
    }


	/**
	 * "1" means nullable and any other entry means not nullable; positions line up with
	 * getColumnNames.
	 */
	private ArrayList<Boolean> getColumnNullable(String tableName)
	{
		ArrayList<Boolean> colNullable = new ArrayList<Boolean>();	// return var
		Cursor c = null;
		try
		{
			// Columnname
			String[] selection = new String[]{"nullable"};
			c = query("__mosysTableCols", selection, "tableName = ?", new String[]{tableName}, null, null, null);

			// create array of names in the right order
			c.moveToFirst();
			if (c.getCount() != 0)
			{
				String nullableString = c.getString(0);
				String[] nullableArray = nullableString.split(", ");

				for (int i = 0; i < nullableArray.length; i++)
				{
					colNullable.add(nullableArray[i].equals("1"));
				}
			}
		}
		finally
		{
			if(c != null)
				c.close();
		}

		return colNullable;
	}


    /**
     * Returns -1 when no row matches the table name, which is never a valid sync mode.
     */
    public int getTableSyncMode(String table)
    {
        Cursor c = null;
        int mode;

        try
        {
            c = query(MosysDB.MOSYS_PublicationTableInfo, new String[]{"__mosysSyncMode"}, "__mosysTableName LIKE ?",
                    new String[]{table}, null, null, null);

            if (c == null || c.getCount() <= 0)
                mode = -1; // Fehler
            else
            {
                c.moveToFirst();
                mode = c.getInt(0);
            }
        }
        finally
        {
            if (c != null)
                c.close();
        }

        return mode;
    }


	/**
	 * Counts the rows of __mosysPublicationVar; true when there is at least one. A query error is
	 * logged and also gives true, so failure is treated as the variables being in use.
	 */
	public boolean isParkeyUsed()
	{
		Cursor c = null;

		try
		{
			c = query(MosysDB.MOSYS_PublicationVar, new String[] { "COUNT(*)" }, null, null, null, null, null);
			c.moveToFirst();

			if(c.getCount() != 0)
			{
				if(c.getLong(0) > 0)
					return true;
				else
					return false;
			}
			return true;
		}
		catch(Exception e)
		{
			Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, e.toString(), StringHelpers.StacktraceToString(e));
			return true;
		}
		finally
		{
			if(c != null)
			{
				try
				{
					c.close();
				}
				catch(Exception ex)
				{}
			}
		}
	}

	
	/**
	 * Variable names of all publications in query order; the list is empty when none are stored.
	 */
	public ArrayList<String> getConditionVars()
	{
		ArrayList<String> varList = new ArrayList<String>();
		Cursor c = null;

		try
		{
			c = query(MosysDB.MOSYS_PublicationVar, new String[] { "__mosysVarName" }, null, null, null, null, null);
			while(c.moveToNext())
			{
				varList.add(c.getString(0));
			}
		}
		finally
		{
			if(c != null)
			{
				try
				{
					c.close();
				}
				catch(Exception ex)
				{}
			}
		}

		return varList;
	}


	/**
	 * Full type list from the column catalog, in the same order as getColumnNames; unknown tables
	 * give an empty list.
	 */
	private ArrayList<String> getColumnTypes(String tableName)
	{
		ArrayList<String> colTypes = new ArrayList<String>();	// return var
		Cursor c = null;
		try
		{
			// Columntypes
			String[] typeselection = new String[]{"types"};
			c = query("__mosysTableCols", typeselection, "tableName = ?", new String[]{tableName}, null, null, null);

			c.moveToFirst();
			if (c.getCount() != 0)
			{
				String allPubTypes = c.getString(0);

				String[] types = allPubTypes.split(", ");

				for (int i = 0; i < types.length; i++)
				{
					colTypes.add(types[i]);
				}
			}
		}
		finally
		{
			if(c != null)
				c.close();
		}

		return colTypes;
	}


    /**
     * Turns a list such as "Id, Name" into SELECT [Id],[Name], [__mosys_clientupdatedate] FROM [T]
     * WHERE __mosys_clientupdatedate > 0. The client update date is therefore always the last
     * column of the cursor, which the caller must close.
     */
    public Cursor getSyncDataFromTable(String tableName, String colsFromRowDirty)
    {
        String[] cols = colsFromRowDirty.split(",");
        for(int i = 0 ; i < cols.length ; i++)
        {
            cols[i] = "[" + cols[i].trim() + "]";
        }

        String s = "";
        for (int i = 0; i < cols.length; i++)
        {
            s += cols[i];
            if (i < cols.length - 1)
                s += ",";
        }

        colsFromRowDirty = s + ", [__mosys_clientupdatedate]";
        String sql = "SELECT " + colsFromRowDirty + " FROM [" + tableName + "] " +
                "WHERE __mosys_clientupdatedate > 0"; // only rows changed on the client

        return rawQuery(sql, null);
    }


    /**
     * Reads the catalog again on every call; a columnNumber outside the synced columns throws
     * IndexOutOfBoundsException.
     */
    public String getColumnTypeFromTable(String tableName, int columnNumber)
    {
        ArrayList<String> types = getOnlySyncColumnTypes(tableName);
        String columnType = types.get(columnNumber);
        return columnType;
    }


    /**
     * Stores one server row. Each cell i is bound to parameter i+1 of _insertCmd and, unless
     * insertOnly, also put into ContentValues for an update. It then checks the conflict lists and
     * calls insertOrUpdateSync, returning 1 for updated or kept as local, and 2 for inserted.
     * prepareInsertCommand must first have run for this table with the same preparedColumns. The
     * cells must follow that column order, with the row GUID as the last cell.
     */
    public int sync_insertOrUpdateSingleRow(String tableName, ArrayList<MosysCell> cells, String whereClause,
                                            boolean insertOnly, boolean downloadOnly, Vector<MosysSyncItem> updatedRowsWhichShouldntGetUpdated,
                                            Vector<MosysSyncItem> allSavedRowsfromHub, boolean useStringGuid,
                                            ArrayList<String> preparedColumns) throws MosysException
    {
        ContentValues cv = null;

        try
        {
            if (!insertOnly)
                cv = new ContentValues();

            ArrayList<String> colNames;    // column names from table
            ArrayList<String> colTypes;    // column types from table

            // Cached lists from prepareInsertCommand take priority; without them the catalog is
            // queried for every row.
            if (_columnNames != null)
                colNames = _columnNames;
            else
                colNames = getColumnNames(tableName);

            if (_columnTypes != null)
                colTypes = _columnTypes;
            else
                colTypes = getColumnTypes(tableName);

            // if prepared columns are given, only these columns are inserted
            if (preparedColumns != null && preparedColumns.size() > 0)
            {
                // Keeps only the prepared columns, in prepared order, matched case-insensitively
                // without brackets, and takes each type from the same catalog position. Prepared
                // [name] against catalog [Id],[Name] with types GUID and TEXT gives [Name] with
                // type TEXT. A prepared column missing from the catalog is dropped, and the later
                // positions shift down.
                ArrayList<String> actColNames = new ArrayList<String>();
                ArrayList<String> actColTypes = new ArrayList<String>();
                for (String prepCol : preparedColumns)
                {
                    String strippedPrep = prepCol.replace("[", "").replace("]", "");

                    int i = 0;
                    for (String colName : colNames)
                    {
                        String strippedColName = colName.replace("[", "").replace("]", "");
                        if (strippedColName.toUpperCase().equals(strippedPrep.toUpperCase()))
                        {
                            actColNames.add(colName);
                            actColTypes.add(colTypes.get(i));
                            break;
                        }
                        i++;
                    }
                }
                // spalten überschreiben
                colNames = actColNames;
                colTypes = actColTypes;
            }

            // Binding happens only when names and types have equal length and at least one cell
            // exists.
            if (colNames != null && colTypes != null && cells != null &&
                    colNames.size() == colTypes.size() && cells.size() > 0)
            {
                for (int i = 0; i < cells.size(); i++)
                {
                    MosysCell cel = cells.get(i);

                    // Non-empty text is converted by column type; an empty string is stored as
                    // empty text whatever the type; a null cell becomes SQL NULL. Non-empty
                    // content of a type not listed binds nothing for that parameter.
                    if (!cel.isNull() && !cel.getContent().trim().equals(""))
                    {
                        if (colTypes.get(i).equals("TEXT") ||   // TEXT
                                colTypes.get(i).equals("XML"))     // XML
                        {
                            // insert using cel.getContent().trim()
                            if (!insertOnly)
                            {
                                cv.put(colNames.get(i), cel.getContent().trim());
                            }
                            // Statement parameters count from 1, so cell 0 goes to parameter 1.
                            _insertCmd.bindString(i + 1, cel.getContent().trim());
                        }
                        else if (colTypes.get(i).equals("BLOB"))  // BLOB
                        {
                            // insert using Base64
                            byte[] ret = Base64.decode(cel.getContent().trim());
                            if (!insertOnly)
                            {
                                cv.put(colNames.get(i), ret);
                            }
                            _insertCmd.bindBlob(i + 1, ret);
                        }
                        else if (colTypes.get(i).equals("BOOLEAN"))   // BOOLEAN
                        {
                            // insert using 1 or 0 (store as integer value)
                            boolean val = Boolean.valueOf(cel.getContent().trim());
                            if (!insertOnly)
                            {
                                cv.put(colNames.get(i), val);
                            }

                            if (val == true)
                                _insertCmd.bindLong(i + 1, 1);
                            else
                                _insertCmd.bindLong(i + 1, 0);
                        }
                        else if (colTypes.get(i).equals("INTEGER"))   // INTEGER
                        {
                            // insert as Integer
                            try
                            {
                                // Values beyond int range fall back to long: "3000000000" fails
                                // parseInt and is bound as 3000000000L. Non-numeric text throws
                                // from parseLong and ends in MosysException.
                                int digit = Integer.parseInt(cel.getContent().trim());
                                if (!insertOnly)
                                {
                                    cv.put(colNames.get(i), digit);
                                }
                                _insertCmd.bindLong(i + 1, digit);
                            }
                            catch (NumberFormatException nfe)
                            {
                                long longDigit = Long.parseLong(cel.getContent().trim());
                                if (!insertOnly)
                                {
                                    cv.put(colNames.get(i), longDigit);
                                }
                                _insertCmd.bindLong(i + 1, longDigit);
                            }
                        }
                        else if (colTypes.get(i).equals("REAL"))   // REAL
                        {
                            // insert as Double
                            String input = cel.getContent().trim();
                            Double digit;

                            // Double.parseDouble does not accept the infinity sign, so that exact
                            // text is stored as 0.0 instead of failing the row.
                            if (input.equals("\u221E"))
                            {
                                Log.d("\u221E", "Who put \u221E into the double value field?");
                                digit = 0.0D;
                            }
                            else
                            {
                                digit = Double.parseDouble(input);
                            }

                            if (!insertOnly)
                            {
                                cv.put(colNames.get(i), digit);
                            }
                            _insertCmd.bindDouble(i + 1, digit);
                        }
                        else if (colTypes.get(i).equals("NUMERIC"))   // Numeric
                        {
                            // insert as Float
                            Float digit = Float.parseFloat(cel.getContent().trim());
                            if (!insertOnly)
                            {
                                cv.put(colNames.get(i), digit);
                            }
                            _insertCmd.bindDouble(i + 1, digit);
                        }
                        else if (colTypes.get(i).equals("GUID"))   // GUID
                        {
                            // insert as uuid blob (if useStringGuid -> insert as string)
                            if (useStringGuid)
                            {
                                String guid = UUIDHelper.ToQueryString(cel.getContent().trim());
                                if (!insertOnly)
                                {
                                    cv.put(colNames.get(i), guid);
                                }
                                _insertCmd.bindString(i + 1, guid);
                            }
                            else
                            {
                                byte[] guid = UUIDHelper.StringToByteArray(cel.getContent().trim());
                                if (!insertOnly)
                                {
                                    cv.put(colNames.get(i), guid);
                                }
                                _insertCmd.bindBlob(i + 1, guid);
                            }
                        }
                        else if (colTypes.get(i).equals("MOSYSGUID"))   // MOSYSGUID
                        {
                            // insert mosys guid
                            byte[] guid = UUIDHelper.StringToByteArray(cel.getContent().trim());
                            if (!insertOnly)
                            {
                                cv.put(colNames.get(i), guid);
                            }

                            _insertCmd.bindBlob(i + 1, guid);
                        }
                        else if (colTypes.get(i).equals("DATETIME"))   // DateTime
                        {
                            String dateString = cel.getContent().trim();
                            // Parsed in the zone from getTimeZone, and milliseconds are cut off by
                            // integer division: 12345678 ms becomes 12345.
                            Date parsed = _dateFormat.parse(dateString);
                            long digit = parsed.getTime() / 1000;   // stored in seconds
                            if (!insertOnly)
                                cv.put(colNames.get(i), digit);

                            _insertCmd.bindLong(i + 1, digit);
                        }
                        else if (colTypes.get(i).equals("DATETIMEOFFSET")) // DateTimeOffset
                        {
                            String dateTimeOffsetString = cel.getContent().trim();
                            // This parser is built without the time zone argument, unlike the
                            // DATETIME one.
                            Date parsed = _dateFormatOffset.parse(dateTimeOffsetString);
                            long digit = parsed.getTime() / 1000;   // stored in seconds
                            if (!insertOnly)
                                cv.put(colNames.get(i), digit);

                            _insertCmd.bindLong(i + 1, digit);
                        }
                    }
                    else if (!cel.isNull() && cel.getContent().trim().equals("")) // insert empty string
                    {
                        if (!insertOnly)
                        {
                            cv.put(colNames.get(i), cel.getContent().trim());
                        }
                        _insertCmd.bindString(i + 1, cel.getContent().trim());
                    }
                    else
                    {
                        if (!insertOnly)
                        {
                            cv.putNull(colNames.get(i));
                        }
                        _insertCmd.bindNull(i + 1);
                    }
                }

                // Server date now and client date NULL mark the row as matching the server, so
                // getSyncDataFromTable, which wants a client date above 0, will not upload it.
                long nowToSeconds = Controller.get().clock_getCurrentTimeMillis() / 1000;

                if (!insertOnly)
                {
                    cv.put("__mosys_serverupdatedate", nowToSeconds);
                    cv.putNull("__mosys_clientupdatedate");
                }

                // These positions follow the two placeholders prepareInsertCommand appends; with 3
                // cells they are parameters 4 and 5. That holds only when the cell count equals
                // the prepared column count.
                _insertCmd.bindLong(cells.size() + 1, nowToSeconds);  // server update time is now
                _insertCmd.bindNull(cells.size() + 2);  //sync client update time is null
            }
        }
        catch (Exception ex)
        {
            throw new MosysException("EXCEPTION (Table: " + tableName +"): " + ex.toString() + "\r\nStackTrace: " + StringHelpers.StacktraceToString(ex),
                    MosysErrorType.MOSYS_LOCAL_DBACCESS_FAILED);
        }

        try
        {
            // getting row guid
            String rowGuid = "";
            // The GUID string ends up inside an X'…' blob literal, so it must be hex text as
            // produced by ToQueryString.
            MosysCell mosysguidcel = cells.get(cells.size() - 1);
            rowGuid = UUIDHelper.ToQueryString(mosysguidcel.getContent());

            // look up the client update timestamp for this row
            long timestampAccess = -1;
            // Looks for this row among the passed items, comparing upper-case GUIDs, and takes its
            // Timestamp. It stays -1 when the row is not listed or for insertOnly.
            // insertOrUpdateSync then treats a local change with exactly that timestamp as no
            // conflict.
            if (insertOnly == false && updatedRowsWhichShouldntGetUpdated != null)  // get timestamp access for row
                for (MosysSyncItem rowguid : updatedRowsWhichShouldntGetUpdated)
                {
                    String updatedRowguid = UUIDHelper.ToQueryString(rowguid.Id).toUpperCase();
                    String rowguidWhichCouldntBeUpdated = rowGuid.toUpperCase();
                    if (updatedRowguid.equals(rowguidWhichCouldntBeUpdated))
                    {
                        timestampAccess = rowguid.Timestamp;
                        break;
                    }
                }

            boolean deletedClientSide = false;
            // A row found in allSavedRowsfromHub makes insertOrUpdateSync skip the tombstone check
            // for it.
            if (insertOnly == false && allSavedRowsfromHub != null)
            {
                for (MosysSyncItem rowguidToCheckAgainst : allSavedRowsfromHub)
                {
                    String checkthis = UUIDHelper.ToQueryString(rowguidToCheckAgainst.Id).toUpperCase();
                    String againstthis = rowGuid.toUpperCase();
                    if (checkthis.equals(againstthis))
                    {
                        deletedClientSide = true;
                        break;
                    }
                }
            }

            // The row is matched through the GUID literal, so no where arguments are passed.
            int ret2 = insertOrUpdateSync(tableName, cv, "__mosys_row_guid = X'" + rowGuid + "'", null, insertOnly, downloadOnly, timestampAccess, deletedClientSide, rowGuid);

            // A result of 0 means nothing was written, for example a download-only row that does
            // not exist yet, and that is reported as a failure.
            if (ret2 != 0)
                return ret2;
            else
            {
                throw new MosysException("MOSYS DB EXCEPTION: insertOrUpdate2 returnd 0 on accessing table " + tableName, MosysErrorType.MOSYS_LOCAL_DBACCESS_FAILED);
            }
        }
        catch (Exception ex)
        {
            throw new MosysException("SAVING EXCEPTION: " + ex.toString(), MosysErrorType.MOSYS_LOCAL_DBACCESS_FAILED);
        }
    }


    /**
     * Returns 1 when a row was updated or left alone because the local version wins, 2 when the
     * prepared insert ran, and 0 when nothing happened. The order is: a check for local changes
     * (skipped for downloadOnly), a tombstone check (skipped when deletedSinceTimeStamp), an
     * update through values, and an insert only if the update matched nothing. insertOnly skips
     * the checks and the update and goes straight to the insert. Errors are logged and rethrown as
     * DBException.
     */
    protected int insertOrUpdateSync(String table, ContentValues values, String whereClause, String[] whereArgs,
                                     boolean insertOnly, boolean downloadOnly, long timestampAccess, boolean deletedSinceTimeStamp, String rowguid) throws DBException
    {
        int ret = 0;

        try
        {
            int count = 0;
            if (!insertOnly && whereClause != null)
            {
                // conflict management: rows changed or deleted on the client are not overwritten ("client wins")
                if (downloadOnly == false)
                {
                    String[] columns = new String[]{"__mosys_clientupdatedate"};
                    String selection = whereClause + " AND __mosys_clientupdatedate > 0";

                    String[] selectionArgs = whereArgs;

                    // Example: a local client date of 500 with timestampAccess 500 finds no row,
                    // so the server row updates it. A local date of 600 means the row changed
                    // again, so the server row is skipped. The arguments are replaced because the
                    // GUID in whereClause is a literal.
                    if (timestampAccess > -1)
                    { // a client update with exactly this timestamp is no conflict
                        selection += " AND __mosys_clientupdatedate != ?";
                        selectionArgs = new String[]{String.valueOf(timestampAccess)};
                    }

                    Cursor c = this.get_db().query(table, columns, selection, selectionArgs, null, null, null);
                    try
                    {
                        if (c != null && c.getCount() > 0)
                        {
                            Controller.logMessageInternal(LogLevelInternal.Warn, DATABASE_TAG, "Client side update conflict detected on mosys row guid [" + rowguid + "]" + " - client wins", DATABASE_TAG + "." + "insertOrUpdateSync()");
                            return 1;
                        }
                    }
                    finally
                    {
                        if (c != null)
                            c.close();
                    }
                }

                if (deletedSinceTimeStamp == false)
                {
                    String[] columns = new String[]{"__mosysTableName"};
                    // The tombstone lookup checks the GUID across all tables, not just this one.
                    String selection = "__mosysGUID = X'" + rowguid + "'";
                    String[] selectionArgs = whereArgs;

                    Cursor c = this.get_db().query(MOSYS_Tombstone, columns, selection, selectionArgs, null, null, null);
                    try
                    {
                        if (c != null && c.getCount() > 0)
                        {
                            Controller.logMessageInternal(LogLevelInternal.Warn, DATABASE_TAG, "Client side delete conflict detected on mosys row guid [" + rowguid + "]" + " - client wins", DATABASE_TAG + "." + "insertOrUpdateSync()");
                            return 1;
                        }
                    }
                    finally
                    {
                        if (c != null)
                            c.close();
                    }
                }

                count = this.get_db().update(table, values, whereClause, whereArgs);
            }
            // Zero rows means either insertOnly or no row with this GUID. For downloadOnly no
            // insert is tried and the result stays 0.
            if (count == 0)
            {
                // if not downloadOnly and if it is not possible to update: insert
                if (!downloadOnly && _insertCmd.executeInsert() != -1) ret = 2;
            }
            else
            {
                // update success
                ret = 1;
            }
        }
        catch (Exception ex)
        {
            Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, "Error during inserting or updating " + table + ": " + ex.toString(), StringHelpers.StacktraceToString(ex));
            throw new DBException("Error during inserting or updating " + table + ": " + ex.toString());
        }
        return ret;
    }


	/**
	 * Deletes each listed GUID from the table. The table is added to DeletesForSync once, before
	 * its first deleted row, followed by one item per row actually removed. When fewer rows were
	 * removed than listed, for example 2 of 3, only an Info message is logged.
	 */
	public void sync_deleteTableRows(String table, Vector<String> deletedRowsOnClient, MosysDeleteList DeletesForSync) throws MosysException
	{
		int deletedRows = 0;
		boolean tableadded = false;
		for (String rowtodelete : deletedRowsOnClient)
		{
			String whereClause = "__mosys_row_guid = X'" + UUIDHelper.ToQueryString(rowtodelete) + "'";
			int returnvalue = this.get_db().delete(table, whereClause, null);
			deletedRows += returnvalue;

			if (returnvalue > 0)
			{
				if (tableadded == false)
				{
					DeletesForSync.addTable(table);
					tableadded = true;
				}

				DeletesForSync.add(new MosysSyncItem(rowtodelete));
			}
		}

		if(deletedRows < deletedRowsOnClient.size()) // if there was rows that couldnt be fully deleted, Info, that some rows were not deleted
		{
			Controller.logMessageInternal(LogLevelInternal.Info, DATABASE_TAG, "DELETE ERROR: REQUIRED DELETES IN TABLE " + table + 
					": " + deletedRowsOnClient.size() + " DELETED: " + deletedRows, DATABASE_TAG);
		}
	}


	/**
	 * Finishes an upload. Items for the tombstone table are deleted by GUID. In every other table,
	 * each row gets a NULL client date and a fresh server date, but only while its client date
	 * still equals the uploaded Timestamp. A row changed again during the sync, such as 500
	 * uploaded but now 600, matches nothing and stays pending with a warning.
	 */
	public void sync_DeleteUpdateSyncedRows(HashMap<String, Vector<MosysSyncItem>> tablesToDeleteAndUpdate, MosysDeleteList DeletesForSync) throws Exception
    {
        Iterator entries = tablesToDeleteAndUpdate.entrySet().iterator();

        while (entries.hasNext())
        {
            Map.Entry thisEntry = (Map.Entry) entries.next();

            String tablename = (String) thisEntry.getKey();
            // Fetching by key gives the same vector as the entry's value.
            Vector<MosysSyncItem> rowstodelete = tablesToDeleteAndUpdate.get(tablename);

            // only tombstone entries get deleted, synced rows of all other tables get updated
            if (tablename.equals(MOSYS_Tombstone))
            {
                // delete tombstone entries
                for (int i = 0; i < rowstodelete.size(); i++)
                {
                    String where = "__mosysGUID = X'" + UUIDHelper.ToQueryString(rowstodelete.get(i).Id) + "'";
                    boolean ret = delete(tablename, where, null);

                    if (ret)
                    {
                        Controller.logMessageInternal(LogLevelInternal.Debug, DATABASE_TAG, "Deleted: " + tablename + " -> " + rowstodelete.get(i).Id, "sync_DeleteUpdateSyncedRows");
                    }
                    else
                        Controller.logMessageInternal(LogLevelInternal.Debug, DATABASE_TAG, "Error Deleting " + tablename + " -> " + rowstodelete.get(i).Id, "sync_DeleteUpdateSyncedRows");
                }
                continue;
            }

            // UPDATE
            ContentValues cv = new ContentValues();
            cv.putNull("__mosys_clientupdatedate");
            cv.put("__mosys_serverupdatedate", Controller.get().clock_getCurrentTimeMillis() / 1000);

            for (int i = 0; i < rowstodelete.size(); i++)
            {
                String where = "__mosys_row_guid = X'" + UUIDHelper.ToQueryString(rowstodelete.get(i).Id) + "'" + " AND " +
                        "__mosys_clientupdatedate = ?";
                String[] whereArgs = new String[]{String.valueOf(rowstodelete.get(i).Timestamp)};

                int updaterow = this.get_db().update(tablename, cv, where, whereArgs);

                if (updaterow > 0)
                {
                    Controller.logMessageInternal(LogLevelInternal.Debug, DATABASE_TAG, "Updated clientupdatetime: " + tablename + " -> " + rowstodelete.get(i).Id, DATABASE_TAG);
                }
                else
                    Controller.logMessageInternal(LogLevelInternal.Warn, DATABASE_TAG, "Could not update clientupdatetime: "
                            + tablename + " -> " + rowstodelete.get(i).Id + " (Row was updated during sync.)", DATABASE_TAG);
            }
        }
	}

    /**
     * Returns the first matching row GUID bytes read as a string in the platform charset; it fails
     * when the where clause matches no row.
     */
    public String test_select(String table, String where)
    {
        Cursor c = query(table, new String[]{"__mosys_row_guid" }, where, null, null, null, null);

        c.moveToFirst();
        String debugstring = new String(c.getBlob(0));
        c.close();
        return debugstring;
    }

    /**
     * Writes the sync outcome with times converted from milliseconds to seconds; a
     * clientupdatetime of 0 stores NULL as the last success. nextClientID goes into both
     * __mosysClientID and __mosysPID and also keys the row, so there is one row per client ID. A
     * result of 0 or less from insertOrUpdate2 becomes a DBException.
     */
    public void sync_InsertSyncInfo(long timestamp, long clientupdatetime, String additionalInfo, boolean reinit, long nextClientID) throws Exception
    {
        ContentValues values = new ContentValues();

        if (clientupdatetime != 0)
            values.put("__mosysLastSuccessfulSync", clientupdatetime / 1000);
        else
            values.putNull("__mosysLastSuccessfulSync");

        values.put("__mosysClientID", nextClientID);

        values.put("__mosysPID", nextClientID);

        values.put("__mosysUsername", Controller.get().userDat_GetLastLogin());
        values.put("__mosysLastSyncAttempt", timestamp / 1000);
        values.put("__mosysSyncResult", additionalInfo);
        values.put("__mosysReInit", reinit);

        if (insertOrUpdate2(MosysDB.MOSYS_SyncInfo, values, "__mosysPID = ?", new String[]{String.valueOf(nextClientID)}) <= 0)
        {
            // some error
            throw new DBException("Error on inserting SyncInfo");
        }
    }


	/**
	 * Collects all registered table names first and closes that cursor, then counts rows table by
	 * table and returns true at the first non-empty one. Errors are logged and give false, the
	 * same answer as no data.
	 */
	public boolean HasData() 
	{
		// check if database has some data by checking table row count in all tables
		try
		{
			Cursor c = null;
			
			ArrayList<String> tables = new ArrayList<String>();
			c = rawQuery("SELECT __mosysTableName FROM " + MOSYS_PublicationTableInfo, null);
			try
			{
				while(c.moveToNext())
					tables.add(c.getString(0));
			}
			finally
			{
				c.close();
			}
			
			for (String tablename : tables)
			{
				c = rawQuery("SELECT COUNT(*) FROM [" + tablename + "]", null);
				
				try
				{
					if(c.moveToFirst())
					{
						long count = c.getLong(0);
						if (count > 0)
							return true;
					}
				}
				finally
				{
					c.close();
				}
			}
		}
		catch (Exception e)
		{
			Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, "Error: HasData: " + e.toString(), StringHelpers.StacktraceToString(e));
		}
		
		return false;
	}

	
	/**
	 * Rows in the table, whose name is put inside brackets; 0 if the count row cannot be read.
	 */
	public long getTableCount(String table)
	{
		Cursor c = rawQuery("SELECT COUNT(*) FROM [" + table + "]", null);
		try
		{
			if(c.moveToFirst())
			{
				return c.getLong(0);
			}
			else
				return 0;
		}
		finally
		{
			if (c != null)
				c.close();
		}
	}
	
	
	/**
	 * Rows are keyed by variable name, matched with LIKE, together with the publication ID, so
	 * each name exists once per publication.
	 */
	public void sync_InsertPublicationVar(String varname, String vartype, long pubID) throws Exception
	{
		ContentValues contentValues = new ContentValues();
		contentValues.put("__mosysPID", pubID);
		contentValues.put("__mosysVarName", varname);
		contentValues.put("__mosysVarType", vartype);
		
		if(insertOrUpdate2(MOSYS_PublicationVar, contentValues, "__mosysVarName LIKE ? AND __mosysPID = ?", new String[] { varname, String.valueOf(pubID) }) <= 0)
		{
			throw new DBException("Error on inserting SyncInfo");
		}
	}
	
	
	/**
	 * Writes one client row in its own transaction and commits on success. A result of 0 throws
	 * inside the try, so the catch rolls back again; that second endTransaction finds no
	 * transaction and only logs. The caller then gets a MosysException carrying the inner message.
	 */
	public synchronized int client_InserOrUpdateRow(String table, ContentValues cv, String where, String[] whereargs) throws Exception
	{
		startTransaction();

		int ret = 0;
		try
		{
			ret = insertOrUpdate2(table, cv, where, whereargs);

			if (ret == 0)
			{
				endTransaction(false);
				throw new MosysException("Error on inserting in dynamic Table: " + table + ": No data inserted!", MosysErrorType.MOSYS_DATABASE_ERROR);
			}
		}
		catch(Exception e)
		{
			endTransaction(false);
			throw new MosysException("Error on inserting in dynamic Table: " + table + ": " + e.getMessage(), MosysErrorType.MOSYS_DATABASE_ERROR);
		}

		Controller.logMessageInternal(LogLevelInternal.Debug, DATABASE_TAG, "Inserted/Updated successfull?: " + true, DATABASE_TAG);

		endTransaction(true); // committing

		return ret;
	}


	/**
	 * Deletes by GUID in its own transaction. It commits even when the delete threw, and only
	 * afterwards reports that failure as MosysException. The return value is the delete result.
	 */
	public synchronized boolean client_DeleteRow(String table, String rowguid) throws Exception
	{
		// delete row with given rowguid
		
		startTransaction();
		
		boolean dm = false;
		boolean error = false;

		try
		{
			
			String delwhere = "__mosys_row_guid = X'" + UUIDHelper.ToQueryString(rowguid) + "'";
			dm = delete(table, delwhere, null);
		}
		catch(Exception e)
		{
			Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, "Error: client_DeleteRow: " + e.toString(), StringHelpers.StacktraceToString(e));
			error = true;
		}

		endTransaction(true);
		
		if(error)
			throw new MosysException("Error on deleting row in dynamic Table: " + table + " or inserting the table to " + MOSYS_Tombstone, MosysErrorType.MOSYS_DATABASE_ERROR);

		return dm;
	}


	/**
	 * Setting true always applies. Setting false applies only when the table has no tombstones and
	 * no row with a client date above 0. Otherwise nothing is updated and false is returned; for
	 * example, one pending local edit keeps the table dirty.
	 */
	public boolean updateTableDirty(String table, boolean b) throws DBException
	{
		ContentValues cv = new ContentValues();
		cv.put("__mosysDirty", b);

		String where = "__mosysTableName LIKE ?";
		String[] whereArgs = new String[] { table };

		if(!b)
		{
			// if settable state shall be false it has to be checked if table has deletions in tombstone or client updates
			where += " AND (SELECT COUNT(*) FROM " + MOSYS_Tombstone + " WHERE __mosysTableName LIKE ?) = 0" +
			" AND (SELECT COUNT(*) FROM [" + table + "] WHERE __mosys_clientupdatedate > 0) = 0";

			whereArgs = new String[] { table, table };
		}

		int updatedRows = this.get_db().update("__mosysPublicationTableInfo", cv, where, whereArgs);

		return updatedRows > 0;
	}


	/**
	 * Sets the row's client date to the current second, which marks it as changed on the client so
	 * getSyncDataFromTable will offer it for upload. found is true only for a result of exactly 1.
	 */
	public boolean resetClientUpdateDate(String table, String rowguid) throws DBException 
	{
		ContentValues cv = new ContentValues();
		cv.put("__mosys_clientupdatedate", Controller.get().clock_getCurrentTimeMillis() / 1000);
		int r = insertOrUpdate2(table, cv, "__mosys_row_guid = X'" + UUIDHelper.ToQueryString(rowguid) + "'", null);
		boolean found = r == 1;
		
		return found;
	}
	
	
	/**
	 * Removes only rows with a NULL client date, so local changes still pending upload are kept.
	 * The table's tombstones are cleared only when at least one row was removed.
	 */
	public void deleteSynced(String table) throws DBException
	{
		// delete table rows without client update date
		int deletedRows = this.get_db().delete(table, "__mosys_clientupdatedate IS NULL", null);

		if(deletedRows >= 1)
		{
			// delete all tombstones of this table
			String where = "__mosysTableName LIKE ?";
			this.get_db().delete(MOSYS_Tombstone, where, new String[] { table });
		}
	}


	/**
	 * Returns the GUID of the first row whose column matches value with LIKE, as converted by
	 * UUIDHelper. It returns null when no row matches or on any error, which is logged. col is
	 * placed into SQL unquoted.
	 */
	public String getGuid(String table, String col, String value)
	{
		Cursor cursor = null;

		try
		{
			String select = col + " LIKE ?";
			cursor = query(table, new String[] { "__mosys_row_guid" }, select, new String[] { value }, null, null, null);
			cursor.moveToFirst();

			if(cursor.getCount() != 0)
			{
				byte[] blob = cursor.getBlob(0);
				String guid = UUIDHelper.ByteArrayToString(blob);
				cursor.close();
				return guid;
			}
			else
			{
				cursor.close();
				return null;
			}
		}
		catch(Exception e)
		{
			Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, e.toString(), StringHelpers.StacktraceToString(e));
			if (cursor != null)
				cursor.close();
			return null;
		}
	}


	/**
	 * Counts rows with this GUID; the unique GUID index allows at most one.
	 */
	public boolean rowExists(String table, String rowguid)
	{
		String queryString = "SELECT COUNT(__mosys_row_guid) FROM [" +
		table + "] WHERE __mosys_row_guid = X'" + UUIDHelper.ToQueryString(rowguid) + "';";


		MobisSQLiteStatement exists = this.get_db().compileStatement(queryString);

		try
		{
			if (exists.simpleQueryForLong() > 0)
				return true;
			else
				return false;
		}
		finally
		{
			if (exists != null)
				exists.close();
		}
	}


	/**
	 * True only for exactly one matching publication, compared case-insensitively with LIKE; none,
	 * several or an error give false.
	 */
	public boolean has_MetaInfos(String pubname) throws MosysException
	{
		Cursor cursor = null;
        try
        {
			cursor = query("__mosysPublication", new String[] { "__mosysName" }, "__mosysName LIKE ?", new String[] { pubname }, null, null, null);

			// soll 1 sein: 1 Treffer
			int count = cursor.getCount();
			cursor.close();

			return count == 1;
		}
		catch(Exception e)
		{
			Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, e.toString(), StringHelpers.StacktraceToString(e));
			if (cursor != null)
				cursor.close();
			return false;
		}
	}
	
	
	/**
	 * Both lists change only in prepareInsertCommand, so once it has run this stays true and the
	 * caches describe the table prepared last.
	 */
	public boolean isTableInit()
	{
		return _columnNames != null || _columnTypes != null;
	}
	

	/**
	 * Builds and compiles INSERT INTO [T] (columns, [__mosys_serverupdatedate],
	 * [__mosys_clientupdatedate]) VALUES (?, …). For [Id] and [Name] that means four placeholders.
	 * It also loads the catalog caches and date parsers that sync_insertOrUpdateSingleRow relies
	 * on. Columns are used exactly as given, brackets included.
	 */
	public void prepareInsertCommand(String tableName, ArrayList<String> preparedColumns, String appLanguage)
	{
		String colsListing = "";
		String qmListing = "";

		int count = 0;
		for(String col : preparedColumns)
		{
			if(count > 0)
			{
				colsListing += ", ";
				qmListing += ", ";
			}
			colsListing += col;
			qmListing += "?";

			count++;
		}
		//add mosys columns
		colsListing += ", [__mosys_serverupdatedate], [__mosys_clientupdatedate]";
		qmListing += ", ?, ?";

		String insSql = "INSERT INTO [" + tableName + "] (" + colsListing + ") VALUES (" + qmListing + ")";

		_insertCmd = this.get_db().compileStatement(insSql);

		_columnNames = getColumnNames(tableName);
		_columnTypes = getColumnTypes(tableName);

		// get date format depending on app language
		int displayFormat = 0;

		// "en-US" selects format 8 and "de-DE" selects format 9; every other language keeps 0. A
		// null appLanguage throws here.
		if (appLanguage.equals("en-US"))
			displayFormat = 8;
		else if (appLanguage.equals("de-DE"))
			displayFormat = 9;

		_dateFormat = DateHelpers.generateSimpleDateFormat(displayFormat, getTimeZone());
		_dateFormatOffset = DateHelpers.generateSimpleDateOffsetFormat(displayFormat);
	}


	/**
	 * Bindings stay on a compiled statement until cleared, so without this a parameter not bound
	 * for the next row would reuse the previous row's value.
	 */
	public void resetInsertCommand()
	{
		if(_insertCmd != null)
			_insertCmd.clearBindings();
	}


	/**
	 * Setting the field to null keeps a second call from closing the statement again; errors are
	 * only logged.
	 */
	public void closeInsertCommand()
	{
		try
		{
			if(_insertCmd != null)
			{
				_insertCmd.close();
				_insertCmd = null;
			}
		}
		catch(Exception e)
		{
			Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, "Error: closeInsertCommand: " + e.toString(), StringHelpers.StacktraceToString(e));
		}
	}


	/**
	 * The CET zone from DateHelpers is fetched once and then cached for all later parsers.
	 */
	public TimeZone getTimeZone() 
	{
		if(_currentTimeZone == null)
		{
			_currentTimeZone = DateHelpers.getTimeZoneCET();
		}

		return _currentTimeZone;
	}

}
