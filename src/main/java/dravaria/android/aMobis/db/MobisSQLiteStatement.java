/*
 * Wraps one of two SQLite statement implementations, the stock Android one or the SQLCipher one,
 * behind a single set of methods. Each constructor stores exactly one wrapped statement and fixes
 * `_useSqlCipher`. Every method then checks that flag and forwards the call unchanged to the
 * matching statement. Results, bind indices and exceptions are therefore those of the wrapped
 * library.
 */
package dravaria.android.aMobis.db;

import android.database.sqlite.SQLiteStatement;

/**
 * Wraps either a default Android SQLiteStatement or a SQLCipher SQLiteStatement.
 *
 */
public class MobisSQLiteStatement {

    SQLiteStatement _statementDefault;
    net.sqlcipher.database.SQLiteStatement _statementCipher;
    /**
     * Set once by the constructor and never changed. When true only `_statementCipher` is
     * non-null, and when false only `_statementDefault` is, so the flag always picks the field
     * that was actually set.
     */
    boolean _useSqlCipher;

    /**
     * Wraps a stock Android statement. The SQLCipher field stays null.
     */
    public MobisSQLiteStatement(SQLiteStatement defaultStatement)
    {
        _statementDefault = defaultStatement;
        _useSqlCipher = false;
    }

    /**
     * Wraps a SQLCipher statement. The Android field stays null.
     */
    public MobisSQLiteStatement(net.sqlcipher.database.SQLiteStatement sqliteStatement)
    {
        _statementCipher = sqliteStatement;
        _useSqlCipher = true;
    }

    public void execute()
    {
        if (_useSqlCipher)
            _statementCipher.execute();
        else
            _statementDefault.execute();
    }

    /**
     * Returns whatever the wrapped statement reports for the insert, which for these libraries is
     * the new row id or -1 on failure.
     */
    public long executeInsert() {
        if (_useSqlCipher)
            return _statementCipher.executeInsert();

        return _statementDefault.executeInsert();
    }

    /**
     * Returns the first column of the first result row as a long, as computed by the wrapped
     * statement.
     */
    public long simpleQueryForLong() {
        if (_useSqlCipher)
            return _statementCipher.simpleQueryForLong();

        return _statementDefault.simpleQueryForLong();
    }

    public String simpleQueryForString() {
        if (_useSqlCipher)
            return _statementCipher.simpleQueryForString();

        return _statementDefault.simpleQueryForString();
    }

    public void bindBlob(int index, byte[] value) {
        if (_useSqlCipher)
            _statementCipher.bindBlob(index, value);
        else
            _statementDefault.bindBlob(index, value);
    }

    public void bindDouble(int index, double value) {
        if (_useSqlCipher)
            _statementCipher.bindDouble(index, value);
        else
            _statementDefault.bindDouble(index, value);
    }

    public void bindLong(int index, long value) {
        if (_useSqlCipher)
            _statementCipher.bindLong(index, value);
        else
            _statementDefault.bindLong(index, value);
    }

    public void bindNull(int index) {
        if (_useSqlCipher)
            _statementCipher.bindNull(index);
        else
            _statementDefault.bindNull(index);
    }

    public void bindString(int index, String value) {
        if (_useSqlCipher)
            _statementCipher.bindString(index, value);
        else
            _statementDefault.bindString(index, value);
    }

    /**
     * Resets all bound parameters on the wrapped statement so it can be re-bound and executed
     * again.
     */
    public void clearBindings() {
        if (_useSqlCipher)
            _statementCipher.clearBindings();
        else
            _statementDefault.clearBindings();
    }

    public void close() {
        if (_useSqlCipher)
            _statementCipher.close();
        else
            _statementDefault.close();
    }

    /**
     * Reference counting is passed straight through, so acquire and release calls must be balanced
     * against the same wrapped statement.
     */
    public void acquireReference() {
        if (_useSqlCipher)
            _statementCipher.acquireReference();
        else
            _statementDefault.acquireReference();
    }

    public void releaseReference() {
        if (_useSqlCipher)
            _statementCipher.releaseReference();
        else
            _statementDefault.releaseReference();
    }

    public void releaseReferenceFromContainer() {
        if (_useSqlCipher)
            _statementCipher.releaseReferenceFromContainer();
        else
            _statementDefault.releaseReferenceFromContainer();
    }
}
