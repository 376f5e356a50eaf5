/*
 * Gives callers one database API over either a SQLCipher database or the platform SQLiteDatabase,
 * so the rest of the app does not depend on which one is open. The constructor used sets exactly
 * one of the two handle fields and fixes _useSqlCipher. Every method then branches on that flag
 * and forwards its call to the matching handle. Methods that take a table name first bracket-quote
 * it. compileStatement wraps its result in MobisSQLiteStatement, so statements look the same for
 * both back ends.
 */
package dravaria.android.aMobis.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Locale;

public class MobisSQLiteDatabase {

	/**
	 * Set only by the SQLCipher constructor and stays null otherwise, which is safe because
	 * _useSqlCipher keeps every method from touching it in that case.
	 */
	net.sqlcipher.database.SQLiteDatabase _databaseCipher;
	/**
	 * Set only by the platform constructor and stays null when the SQLCipher constructor is used.
	 */
	SQLiteDatabase _databaseDefault;
	/**
	 * Fixed at construction, and every method uses it to choose which of the two handle fields to
	 * dereference.
	 */
	boolean _useSqlCipher;
	
	
	public MobisSQLiteDatabase(net.sqlcipher.database.SQLiteDatabase database) {
		_databaseCipher = database;
		_useSqlCipher = true;
	}
	
	public MobisSQLiteDatabase(SQLiteDatabase database) {
		_databaseDefault = database;
		_useSqlCipher = false;
	}
	
	/**
	 * Returns the raw handle typed as Object, so a caller must cast it to the SQLCipher or
	 * platform class that matches the constructor used.
	 */
	public Object getDatabaseObject(){
		if(_useSqlCipher){
			return _databaseCipher;
		}else{
			return _databaseDefault;
		}
	}
	
	/**
	 * Pair this with setTransactionSuccessful and then endTransaction on the same thread,
	 * following the standard SQLite transaction pattern of both libraries.
	 */
	public void beginTransaction(){
		if(_useSqlCipher){
			_databaseCipher.beginTransaction();
		}else{
			_databaseDefault.beginTransaction();
		}
	}
	
	public void close(){
		if(_useSqlCipher){
			_databaseCipher.close();
		}else{
			_databaseDefault.close();
		}
	}
	/**
	 * Compiles on the active handle and wraps the statement, so callers hold the same statement
	 * type whichever back end is in use.
	 */
	public MobisSQLiteStatement compileStatement(String sql){
		if(_useSqlCipher){
			return new MobisSQLiteStatement(_databaseCipher.compileStatement(sql));
		}else{
			return new MobisSQLiteStatement(_databaseDefault.compileStatement(sql));
		}
	}
	public int delete(String table, String whereClause, String[] whereArgs){
		// Bracket-quotes a bare table name so that names with spaces or reserved words still
		// parse: "Order Items" becomes "[Order Items]", while "[x]" or "\"x\"" pass through
		// unchanged. A null name throws NullPointerException at startsWith before the database is
		// reached.
		if(!table.startsWith("[") && !table.startsWith("\"")) table = "[" + table + "]";
		if(_useSqlCipher){
			return _databaseCipher.delete(table, whereClause, whereArgs);
		}else{
			return _databaseDefault.delete(table, whereClause, whereArgs);
		}
	}
	public void endTransaction(){
		if(_useSqlCipher){
			_databaseCipher.endTransaction();
		}else{
			_databaseDefault.endTransaction();
		}
	}
	/**
	 * Raw SQL is passed through unchanged, so table names in it get no bracket quoting and the
	 * caller must quote them.
	 */
	public void execSQL(String sql){
		if(_useSqlCipher){
			_databaseCipher.execSQL(sql);
		}else{
			_databaseDefault.execSQL(sql);
		}
	}
	/**
	 * bindArgs fill the ? placeholders in order. The table-name quoting used by insert, update and
	 * the rest is not applied here.
	 */
	public void execSQL(String sql, Object[] bindArgs){
		if(_useSqlCipher){
			_databaseCipher.execSQL(sql, bindArgs);
		}else{
			_databaseDefault.execSQL(sql, bindArgs);
		}
	}
	public long getMaximumSize(){
		if(_useSqlCipher){
			return _databaseCipher.getMaximumSize();
		}else{
			return _databaseDefault.getMaximumSize();
		}
	}
	public long getPageSize(){
		if(_useSqlCipher){
			return _databaseCipher.getPageSize();
		}else{
			return _databaseDefault.getPageSize();
		}
	}
	public String getPath(){
		if(_useSqlCipher){
			return _databaseCipher.getPath();
		}else{
			return _databaseDefault.getPath();
		}
	}
	public int getVersion(){
		if(_useSqlCipher){
			return _databaseCipher.getVersion();
		}else{
			return _databaseDefault.getVersion();
		}
	}
	public boolean inTransaction(){
		if(_useSqlCipher){
			return _databaseCipher.inTransaction();
		}else{
			return _databaseDefault.inTransaction();
		}
	}
	public long insert(String table, String nullColumnHack, ContentValues values){
		// Applies the same bracket rule as delete. The returned row id comes straight from the
		// wrapped insert, which reports failure as -1 rather than throwing.
		if(!table.startsWith("[") && !table.startsWith("\"")) table = "[" + table + "]";
		if(_useSqlCipher){
			return _databaseCipher.insert(table, nullColumnHack, values);
		}else{
			return _databaseDefault.insert(table, nullColumnHack, values);
		}
	}
	public long insertOrThrow(String table, String nullColumnHack, ContentValues values){
		// Applies the same bracket rule as delete. Unlike insert, a constraint failure here
		// surfaces as an exception from the wrapped call.
		if(!table.startsWith("[") && !table.startsWith("\"")) table = "[" + table + "]";
		if(_useSqlCipher){
			return _databaseCipher.insertOrThrow(table, nullColumnHack, values);
		}else{
			return _databaseDefault.insertOrThrow(table, nullColumnHack, values);
		}
	}
	public boolean isDbLockedByCurrentThread(){
		if(_useSqlCipher){
			return _databaseCipher.isDbLockedByCurrentThread();
		}else{
			return _databaseDefault.isDbLockedByCurrentThread();
		}
	}
	public boolean isDbLockedByOtherThreads(){
		if(_useSqlCipher){
			return _databaseCipher.isDbLockedByOtherThreads();
		}else{
			return _databaseDefault.isDbLockedByOtherThreads();
		}
	}
	public boolean isOpen(){
		if(_useSqlCipher){
			return _databaseCipher.isOpen();
		}else{
			return _databaseDefault.isOpen();
		}
	}
	public boolean isReadOnly(){
		if(_useSqlCipher){
			return _databaseCipher.isReadOnly();
		}else{
			return _databaseDefault.isReadOnly();
		}
	}
	public boolean needUpgrade(int newVersion){
		if(_useSqlCipher){
			return _databaseCipher.needUpgrade(newVersion);
		}else{
			return _databaseDefault.needUpgrade(newVersion);
		}
	}
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit){
		// Applies the same bracket rule as delete, then forwards all clauses, including limit,
		// unchanged.
		if(!table.startsWith("[") && !table.startsWith("\"")) table = "[" + table + "]";
		if(_useSqlCipher){
			return _databaseCipher.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		}else{
			return _databaseDefault.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		}
	}
	public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy){
		// Applies the same bracket rule as delete. This overload sends no limit.
		if(!table.startsWith("[") && !table.startsWith("\"")) table = "[" + table + "]";
		if(_useSqlCipher){
			return _databaseCipher.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		}else{
			return _databaseDefault.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
		}
	}
	public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit){
		// Applies the same bracket rule as delete. distinct adds DISTINCT to the generated SELECT.
		if(!table.startsWith("[") && !table.startsWith("\"")) table = "[" + table + "]";
		if(_useSqlCipher){
			return _databaseCipher.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		}else{
			return _databaseDefault.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		}
	}
	/**
	 * As with execSQL, the SQL text is not rewritten, and selectionArgs bind to the ? placeholders
	 * in order.
	 */
	public Cursor rawQuery(String sql, String[] selectionArgs){
		if(_useSqlCipher){
			return _databaseCipher.rawQuery(sql, selectionArgs);
		}else{
			return _databaseDefault.rawQuery(sql, selectionArgs);
		}
	}
	public long replace(String table, String nullColumnHack, ContentValues values){
		// Applies the same bracket rule as delete. A replace deletes a row that conflicts on a
		// unique key and then inserts the new row.
		if(!table.startsWith("[") && !table.startsWith("\"")) table = "[" + table + "]";
		if(_useSqlCipher){
			return _databaseCipher.replace(table, nullColumnHack, values);
		}else{
			return _databaseDefault.replace(table, nullColumnHack, values);
		}
	}
	public long replaceOrThrow(String table, String nullColumnHack, ContentValues values){
		// Applies the same bracket rule as delete. A failure is thrown instead of being returned
		// as -1.
		if(!table.startsWith("[") && !table.startsWith("\"")) table = "[" + table + "]";
		if(_useSqlCipher){
			return _databaseCipher.replaceOrThrow(table, nullColumnHack, values);
		}else{
			return _databaseDefault.replaceOrThrow(table, nullColumnHack, values);
		}
	}
	public void setLocale(Locale locale){
		if(_useSqlCipher){
			_databaseCipher.setLocale(locale);
		}else{
			_databaseDefault.setLocale(locale);
		}
	}
	public void setLockingEnabled(boolean lockingEnabled){
		if(_useSqlCipher){
			_databaseCipher.setLockingEnabled(lockingEnabled);
		}else{
			_databaseDefault.setLockingEnabled(lockingEnabled);
		}
	}
	public long setMaximumSize(long numBytes){
		if(_useSqlCipher){
			return _databaseCipher.setMaximumSize(numBytes);
		}else{
			return _databaseDefault.setMaximumSize(numBytes);
		}
	}
	public void setPageSize(long numBytes){
		if(_useSqlCipher){
			 _databaseCipher.setPageSize(numBytes);
		}else{
			 _databaseDefault.setPageSize(numBytes);
		}
	}
	/**
	 * Marks the open transaction as successful so that endTransaction commits it. If
	 * endTransaction runs without this call, the changes are rolled back.
	 */
	public void setTransactionSuccessful(){
		if(_useSqlCipher){
			_databaseCipher.setTransactionSuccessful();
		}else{
			_databaseDefault.setTransactionSuccessful();
		}
	}
	public void setVersion(int version){
		if(_useSqlCipher){
			 _databaseCipher.setVersion(version);
		}else{
			 _databaseDefault.setVersion(version);
		}
	}
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs){
		// Applies the same bracket rule as delete. The result is the number of rows that the
		// wrapped update changed.
		if(!table.startsWith("[") && !table.startsWith("\"")) table = "[" + table + "]";
		if(_useSqlCipher){
			return _databaseCipher.update(table, values, whereClause, whereArgs);
		}else{
			return _databaseDefault.update(table, values, whereClause, whereArgs);
		}
	}
	/**
	 * Forwards to the wrapped handle, which may briefly release the transaction lock to let other
	 * threads run and then pause for the given delay.
	 */
	public boolean yieldIfContendedSafely(long sleepAfterYieldDelay){
		if(_useSqlCipher){
			return _databaseCipher.yieldIfContendedSafely(sleepAfterYieldDelay);
		}else{
			return _databaseDefault.yieldIfContendedSafely(sleepAfterYieldDelay);
		}
	}
	public boolean yieldIfContendedSafely(){
		if(_useSqlCipher){
			return _databaseCipher.yieldIfContendedSafely();
		}else{
			return _databaseDefault.yieldIfContendedSafely();
		}
	}
	
	/**
	 * The reference-count calls are forwarded one to one, so acquire and release calls must stay
	 * balanced on this wrapper exactly as on the wrapped handle.
	 */
	public void acquireReference()
	{
		if(_useSqlCipher){
			_databaseCipher.acquireReference();
		}else{
			_databaseDefault.acquireReference();
		}
	}

	public void releaseReference()
	{
		if(_useSqlCipher){
			_databaseCipher.releaseReference();
		}else{
			_databaseDefault.releaseReference();
		}
	}

	public void releaseReferenceFromContainer()
	{
		if(_useSqlCipher){
			_databaseCipher.releaseReferenceFromContainer();
		}else{
			_databaseDefault.releaseReferenceFromContainer();
		}
	}
}
