package dravaria.android.aMobis.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import dravaria.android.aMobis.dualClient.ApplicationLog.LogLevelInternal;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.StringHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Base for storage on a DBHandler. Subclasses supply createTables() and deleteTables(), and the
 * constructor builds or rebuilds them from the handler's init state.
 */
public abstract class Database {

	protected long transStartTime;

	public String DATABASE_TAG = "";

	protected DBHandler dbh = null;

	protected MobisSQLiteDatabase db = null;

	protected Context context = null;

	/**
	 * Counts transactions started. It is never decremented, so it is not a nesting depth.
	 */
	protected int transactionCounter = 0;

	/** Init state of the database: 
	 *  0 = not initialized or error on init
	 *  1 = created
	 *  2 = upgraded
	 */
	protected int initState = 0;

	public Object DatabaseLock = new Object();

	public boolean IsDatabaseLocked = false;

	protected Object _tranCounterSyncRoot = new Object();
	
	/**
	 * Constructor to init db, initDBConnection + initDatabase
	 * @param table the table the database belongs to
	 * @param dbHandler the corresponding dbhandler
	 */
	public Database(String table, DBHandler dbHandler) throws DBException {
		// For example, subclass OrderDb with table "orders" gives "mobis_OrderDb-orders".
		this.DATABASE_TAG = "mobis_" + this.getClass().getSimpleName() + "-" + table;
		// Must run first because initDatabase() relies on the db and initState copied here. The
		// handler must already be open.
		this.initDBConnection(dbHandler);
		this.initDatabase();
		// Runs last, after table setup. Setup errors are only logged, so registration happens even
		// when tables are missing.
		this.addDatabaseToDBH();
	}

	/**
	 * Initialize database
	 */
	public abstract void createTables() throws Exception;

	/**
	 * Delete tables
	 */
	public abstract void deleteTables() throws Exception;

	/**
	 * Gets the corresponding DBHandler and initializes dbh, db and context
	 * @param dbh the dbhandler to set for the corresponding database
	 */
	public void initDBConnection(DBHandler dbh)
	{
		this.dbh = dbh;
		this.db = dbh.getDB();
		this.context = this.dbh.getContext();
		// Copied once, so later state changes in the handler are not seen by this instance.
		this.initState = this.dbh.getInitState();
		// Executed directly, so an SQL error here propagates out of the constructor, unlike errors
		// in initDatabase().
		this.db.execSQL("PRAGMA default_synchronous = OFF;");
	}
	
	/**
	 * get the dbHandler 
	 */
	public DBHandler getDbHandler() {
		return dbh;
	}

	/**
	 * adds the database to the appropriate dbHandler	
	 */
	protected void addDatabaseToDBH() throws DBException {
		try {
			dbh.setDatabase(this);
		} catch (Exception e) {
			throw new DBException("Error on adding " + DATABASE_TAG + " to databases map from dbHandler: " + e.getMessage());
		}
	}

	/**
	 * Creates and/or upgrades the database if in the configuration the database should be created and upgraded
	 */
	protected void initDatabase()
	{
		try {
			// check initial state
			switch (initState) {
				case DBHandler.INIT_STATE_CREATE:
					this.createTables();
					break;
				case DBHandler.INIT_STATE_UPGRADE:
					this.upgradeTables();
					break;
				default:
					break;
			}
		} catch (Exception e) {
			// Logged, not rethrown, so construction completes even if no tables were created.
			Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, "Error during initDatabase, eventually there are no tables in the database!: " + e.toString(), StringHelpers.StacktraceToString(e));
		}
	}
	
	/**
	 * Upgrades the tables by deleting all database structures and creating them new
	 */
	public void upgradeTables() throws Exception {
		// Drop then recreate, so every row in these tables is lost on an upgrade.
		this.deleteTables();
		this.createTables();
	}
	
	/**
	 * Delete Table
	 * @param table table
	 * @return True if successfull
	 */
	public boolean deleteTable(String table) {
		
		try {			
			// Brackets quote the name, and IF EXISTS makes a missing table count as success. SQL
			// errors from either the platform or SQLCipher map to false.
			this.db.execSQL("DROP TABLE IF EXISTS [" + table + "]");
			return true;
		} catch (SQLException e) {
			return false;
		} catch (net.sqlcipher.SQLException e) {
			return false;
		}
	}
	
	

	/**
	 * Takes the lock before beginning. If begin fails, the lock is released and a RuntimeException
	 * is thrown, so the caller need not call endTransaction().
	 */
	public void startTransaction()
	{
		try {
			WaitAndLockDatabase();
			// Read back in endTransaction(boolean) for the logged duration.
			transStartTime = Controller.get().clock_getCurrentTimeMillis();
			this.db.beginTransaction();
			// The counter is incremented inside the log argument, which is built on every call, so
			// this line is also what counts transactions.
			Controller.logMessageInternal(LogLevelInternal.Debug, DATABASE_TAG, "START TRANSACTION IN DB " + DATABASE_TAG + " : " + this.addTransactionCounter(), DATABASE_TAG);
		} catch (SQLException err) {
			Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, "Error on starting Transaktion: " + err.toString(), StringHelpers.StacktraceToString(err));
			UnLockDatabase();
			throw new RuntimeException("Error while starting transaction: ", err);
		} catch (net.sqlcipher.SQLException err) {
			Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, "Error on starting Transaktion: " + err.toString(), StringHelpers.StacktraceToString(err));
			UnLockDatabase();
			throw new RuntimeException("Error while starting transaction: ", err);
		}
	}
	
	/**
	 * Always commits; any exception is logged and swallowed.
	 */
	public void endTransaction()
	{
		try {
			this.endTransaction(true);
		} catch (Exception err) {
			Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, "Error on end Transaktion: " + err.toString(), StringHelpers.StacktraceToString(err));
		}	
	}
		
	/**
	 * With commit false, or if marking success fails, ending the transaction rolls it back instead
	 * of committing.
	 */
	public void endTransaction(boolean commit) throws Exception {
		try {
            // UnLockDatabase() runs only when a transaction is active, so a call without one
            // leaves any lock held.
            if (this.db.inTransaction()) {
                try {
                    try {
                        if (commit) {
                            try {
                                this.db.setTransactionSuccessful();
                            } catch (Exception e) {
                                Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, "ERROR ON SET TRANSACTION SUCCESSFUL: " + e.toString(), StringHelpers.StacktraceToString(e));
                            }
                        }
                    } finally {
                        this.db.endTransaction();
                    }
                    // clock values for critical transaction times
                    Controller.logMessageInternal(LogLevelInternal.Debug, DATABASE_TAG, "END TRANSACTION: " + this.getTransactionCounter() + " COMMIT?: " + commit + " TRANSACTION DURATION: " + (Controller.get().clock_getCurrentTimeMillis() - this.transStartTime), DATABASE_TAG);
                } finally {
                    // In finally so the lock is released even when ending the transaction throws.
                    UnLockDatabase();
                }
            } else {
                Controller.logMessageInternal(LogLevelInternal.Debug, DATABASE_TAG, "No Transaction active!", DATABASE_TAG);
            }
        }
        catch (SQLException err) {
            // SQL errors are logged and rethrown, so the caller learns the commit did not happen.
            Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, "Error on end Transaktion: " + err.toString(), StringHelpers.StacktraceToString(err));
            throw err;
        } catch (net.sqlcipher.SQLException err) {
            Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, "Error on end Transaktion: " + err.toString(), StringHelpers.StacktraceToString(err));
            throw err;
        }
    }

    /**
     * Runs the actual query in the database and return the resulting cursor
     *
     * @param table         Table to query
     * @param columns       To query, same as in sql statement
     * @param selection     Selection string, same as in sql statement
     * @param selectionArgs Selection arguments, same as in sql statement
     * @param groupBy       Group by parameters, same as in sql statement
     * @param having        having, same as in sql statement
     * @param orderBy       order, same as in sql statement
     * @return Returns cursor for a query
     */
    public Cursor query(String table, String[] columns, String selection,
                        String[] selectionArgs, String groupBy, String having, String orderBy) {
        return this.db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

	/**
	 * Runs a raw query and returns the resulting cursor
	 * @param stmt the SQL statement
	 * @param selectionArgs the selection arguments
	 * @return the resulting cursor
	 */
	public Cursor rawQuery(String stmt, String[] selectionArgs) {
		return db.rawQuery(stmt, selectionArgs);	
	}

	/**
	 * Returns true if the update touched rows or the insert returned a row id, and false when the
	 * insert returned -1. A null updateWhere skips the update and always inserts.
	 */
	public boolean insertOrUpdate(String table, ContentValues values, String updateWhere, String[] updateWhereValues) throws DBException
	{
		try {
			long nr = 0;
			// update values
			if (updateWhere != null) {
				nr = this.db.update(table, values, updateWhere, updateWhereValues);
			}
			// create item if no value is updated
			if (nr == 0) {
				nr = this.db.insert(table, null, values);
			}
			return nr >= 0;
		} catch (Exception e) {
			throw new DBException("Error during inserting or updating " + table + ": " + e.getMessage());
		}
	}
	
	/**
	 * Updates the matching rows or inserts a new row if none was updated
	 * @param table table
	 * @param values values
	 * @param updateWhere update where
	 * @param updateWhereValues update where values
	 * @return returns 0 if update or insert failed, =1 if updated and =2 if inserted
	 * @throws DBException Corresponding db Exception
	 */
	protected int insertOrUpdate2(String table, ContentValues values, String updateWhere, String[] updateWhereValues) throws DBException
	{
		try {
			long nr = 0;
			// update values
			if (updateWhere != null) {
				nr = this.db.update(table, values, updateWhere, updateWhereValues);
			}
			// create item if no value is updated
			if (nr == 0) {
				// 2 means inserted, 1 updated, and 0 means the insert returned -1.
				return this.db.insert(table, null, values) != -1 ? 2 : 0;
			}
			else {
				return 1;
			}
		} catch (Exception e) {
			Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, "Error during inserting or updating " + table + ": " + e.toString(), StringHelpers.StacktraceToString(e));
			throw new DBException("Error during inserting or updating " + table + ": " + e.toString());
		}
	}

	public boolean delete(String table, String deleteWhere, String[] deleteWhereValues) throws DBException
	{
		try {
			// True only when at least one row was removed.
			return this.db.delete(table, deleteWhere, deleteWhereValues) > 0;
		} catch(Exception e) {
			throw new DBException("Error during deleting " + table + ", row " + deleteWhere + ": " + e.getMessage());
		}
	}
	
	/**
	 * Executes String sql similar to db.execSQL(String sql)
	 * @param sql the given SQL statement
	 * @return true if no error occured
	 */
	protected boolean execSQL(String sql)
	{
		// Returns false only for SQL errors; other runtime exceptions reach the caller.
		boolean ok = false;
		try {
			this.db.execSQL(sql);		
			ok = true;
		} catch (SQLException e) {
			Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, e.toString(), StringHelpers.StacktraceToString(e));
		} catch (net.sqlcipher.SQLException e) {
			Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, e.toString(), StringHelpers.StacktraceToString(e));
		}
		return ok;
	}
	
	/**
	 * Executes an asset file with SQL statements
	 * @param resID the asset path of the file
	 */
	protected void execSQLFromFile(String resID) throws DBException {
		BufferedReader reader = null;
		
		try {
			// Read in the file
		    InputStream in_s = context.getAssets().open(resID);
		   
		    reader = new BufferedReader(new InputStreamReader(in_s));
		    String line;
		    StringBuilder sb = new StringBuilder();
		    
		    line = reader.readLine();
		    
		    while (line != null) {
			    sb.append(line.replaceAll("\t", " "));
			    line = reader.readLine();
		    }
		    reader.close();
		    
		    // execute each statement separated by ';'
		    String[] lineArray = sb.toString().split(";");
		    // Split on every ';', so a semicolon inside a string literal or trigger body cuts that
		    // statement. Each piece runs alone; a failing one is logged and the rest still run.
		    for (int i = 0; i < lineArray.length; i++) {
		    	Controller.logMessageInternal(LogLevelInternal.Debug, DATABASE_TAG, lineArray[i], DATABASE_TAG);
		    	 try {
		 			this.db.execSQL(lineArray[i]);		 			
		 		} catch (SQLException e) {
		 			Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, e.toString(), StringHelpers.StacktraceToString(e));
		 		} catch (net.sqlcipher.SQLException e) {
		 			Controller.logMessageInternal(LogLevelInternal.Error, DATABASE_TAG, e.toString(), StringHelpers.StacktraceToString(e));
		 		}
		    }               
		    
		} catch (IOException e) {
			// Only read errors become a DBException, and the reader is closed before it is thrown.
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException eIO) {
					// ignored, the read error is reported below
				}
			}
			throw new DBException("Error During reading the execSQL File: " + e.getMessage());
		}
	} 
	
	public int getTransactionCounter() {
		// Synchronized so concurrent callers see a consistent value and get distinct numbers.
		synchronized(_tranCounterSyncRoot) {
			return transactionCounter;
		}		
	}

	public int addTransactionCounter() {
		synchronized(_tranCounterSyncRoot) {
			return ++transactionCounter;
		}		
	}	
	
	/**
	 * Hooks for subclasses. startTransaction() calls this before beginning, and
	 * endTransaction(boolean) calls UnLockDatabase() after ending.
	 */
	public void WaitAndLockDatabase() {
		// no locking by default
	}
	
	public void UnLockDatabase() {
		// no locking by default
	}

	/**
	 * Returns the database size in KB, or -1 on error
	 */
	public long getDatabaseSizeKB() {
	    try {
	        MobisSQLiteStatement st = db.compileStatement("PRAGMA page_size");
	        long pageSize = st.simpleQueryForLong();
	        st.close();
	        st = db.compileStatement("PRAGMA page_count");
	        long pageCount = st.simpleQueryForLong();
	        st.close();
            // page_size times page_count in bytes, truncated to KB. For example, 4096 × 250 =
            // 1,024,000 bytes gives 1000.
            return pageSize * pageCount / 1024;
	    } catch (Exception e) {	    	
	    	try {
		      File databaseFile = context.getDatabasePath(getDbHandler().getDatabaseName());  
		      return databaseFile.length() / 1024; // file size in bytes
	    	} catch (Exception ee) {
	    		return -1;	
	    	}
	    }
	}

	/**
	 * Reads metadata from individual table 
	 * @param tablename the name of the table
	 * @return tableinfo for tablename
	 */
	public TableInfo getTableInfo(String tablename) {
		Cursor c = null;
		TableInfo tableInfo = null;
		try {
			// read in columns
			c = this.db.rawQuery("PRAGMA table_info('" + tablename + "')", null);
			if (c != null && c.getCount() > 0) {
				tableInfo = new TableInfo();
				tableInfo.set_name(tablename);
				// iterate over columns and add info
				int nameIdx = c.getColumnIndex("name");
				int typeIdx = c.getColumnIndex("type");
				int notNullIdx = c.getColumnIndex("notnull");
				int dfltValueIdx = c.getColumnIndex("dflt_value");
				int primaryKeyIdx = c.getColumnIndex("pk");
				while (c.moveToNext()) {
					TableColumnInfo ci = new TableColumnInfo();
					ci.set_name(c.getString(nameIdx));
					ci.set_type(c.getString(typeIdx));
					ci.set_notNull(c.getInt(notNullIdx) > 0);
					ci.set_defaultValue(c.isNull(dfltValueIdx) ? null : c.getString(dfltValueIdx));
					ci.set_primaryKey(c.getInt(primaryKeyIdx) > 0);
					// Keyed by the upper-cased name, so lookups must use upper case.
					tableInfo.get_columns().put(ci.get_name().toUpperCase(), ci);
				}
			}
		} finally {
			if (c != null) c.close();
		}

		// read indexes (if tableInfo is available and columns are read...)
		if (tableInfo != null) {
			tableInfo.set_indexes(getTableIndexInfo(tablename));
		}
		return tableInfo;
	}

	/**
	 * Never null, and empty when the table has no indexes. Keys are upper-cased index names, while
	 * the queries below use the name as returned.
	 */
	public Map<String, TableIndexInfo> getTableIndexInfo(String tableName) {
		Map<String, TableIndexInfo> indexes = new HashMap<String, TableIndexInfo>();

		Cursor c2 = null;
		// read indexes
		try{
			c2 = this.db.rawQuery("PRAGMA index_list('" + tableName + "')", null);
			if (c2 != null && c2.getCount() > 0) {
				// iterate over indexes and add info
				int nameIdx = c2.getColumnIndex("name");
				int uniqueIdx = c2.getColumnIndex("unique");
				while (c2.moveToNext()) {
					TableIndexInfo ii = new TableIndexInfo();
					ii.set_name(c2.getString(nameIdx));
					ii.set_unique(c2.getInt(uniqueIdx) > 0);
					indexes.put(ii.get_name().toUpperCase(), ii);
				}
			}
		} finally {
			if (c2 != null) c2.close();
		}
		// and add the columns to each index
		for (TableIndexInfo ti : indexes.values()) {
			// read from PRAGMA index_info(indexname)
			try{
				c2 = this.db.rawQuery("PRAGMA index_info('" + ti.get_name() + "')", null);
				if (c2 != null && c2.getCount() > 0) {
					// iterate over index columns and add info
					int nameIdx = c2.getColumnIndex("name");
					while (c2.moveToNext()) {
						String cName = c2.getString(nameIdx);
						ti.get_columns().add(cName);
					}
				}
			} finally {
				if (c2 != null) c2.close();
			}
		}
		return indexes;
	}
	
	//--- Maintenance

    /**
     * Runs VACUUM, which rebuilds the database file and repacks it into a minimal amount of disk space.
     */
    public void shrinkDatabase() {
    	// SQLite refuses VACUUM inside an open transaction, so call this outside
    	// startTransaction()/endTransaction(). It rewrites the whole file.
    	this.db.execSQL("VACUUM;");
    }

	
}
