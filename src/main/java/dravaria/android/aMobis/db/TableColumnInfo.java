/*
 * Plain holder for one column's schema details. `toString` renders it as a one-line SQL-style
 * description, and `TableInfo.GetDBTable` converts it into a `Column`.
 */
package dravaria.android.aMobis.db;

public class TableColumnInfo {

    private String _name;
    private String _type;
    /**
     * Both flags default to false, so an unset column reads as nullable and not part of the
     * primary key.
     */
    private boolean _notNull = false;
    private String _defaultValue;
    private boolean _primaryKey = false;

    public String get_name() {
        return _name;
    }
    public void set_name(String _name) {
        this._name = _name;
    }
    public String get_type() {
        return _type;
    }
    public void set_type(String _type) {
        this._type = _type;
    }
    public boolean is_notNull() {
        return _notNull;
    }
    public void set_notNull(boolean _notNull) {
        this._notNull = _notNull;
    }
    public String get_defaultValue() {
        return _defaultValue;
    }
    public void set_defaultValue(String _defaultValue) {
        this._defaultValue = _defaultValue;
    }

    public boolean is_primaryKey() {
        return _primaryKey;
    }
    public void set_primaryKey(boolean _primaryKey) {
        this._primaryKey = _primaryKey;
    }

    @Override
    public String toString() {
        // Builds, for example, "id INTEGER NOT NULL DEFAULT (0) PK" from name id, type INTEGER,
        // notNull true, default 0 and primaryKey true. A nullable, non-key column with no default
        // gives "name TEXT NULL " with a trailing space.
        return this._name + " " + this._type + " " + (_notNull ? "NOT NULL " : "NULL ") + (_defaultValue == null ? "" : "DEFAULT (" + this._defaultValue + ") ") + (_primaryKey ? "PK" : "");
    }

}
