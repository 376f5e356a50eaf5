/*
 * Describes a table as read from an existing database: its name, its columns keyed by name and its
 * indexes. `GetDBTable` turns this into the `DBTable`/`Column` model used to generate SQLite
 * scripts.
 */
package dravaria.android.aMobis.db;

import dravaria.android.aMobis.db.mosys.Column;
import dravaria.android.aMobis.db.mosys.DBTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TableInfo {

    private String _name;
    private Map<String, TableColumnInfo> _columns = new HashMap<String, TableColumnInfo>();
    /**
     * Unlike `_columns`, this starts as null until `set_indexes` is called.
     */
    private Map<String, TableIndexInfo> _indexes;

    public String get_name() {
        return _name;
    }
    public void set_name(String _name) {
        this._name = _name;
    }
    public Map<String, TableColumnInfo> get_columns() {
        return _columns;
    }
    public void set_columns(Map<String, TableColumnInfo> _columns) {
        this._columns = _columns;
    }
    public Map<String, TableIndexInfo> get_indexes() {
        return _indexes;
    }
    public void set_indexes(Map<String, TableIndexInfo> _indexes) {
        this._indexes = _indexes;
    }

    @Override
    public String toString() {
        return this._name;
    }

    /**
     * Builds a `DBTable` with the same name and one `Column` per entry in `_columns`. Indexes are
     * not carried over.
     */
    public DBTable GetDBTable()
    {
        DBTable ret = new DBTable();
        ret.setTableName(this.get_name());

        ArrayList<Column> cols = new ArrayList<Column>();

        // Iterates over HashMap values, so the resulting column order follows the map's iteration
        // order rather than the order columns were added.
        for (TableColumnInfo info : this.get_columns().values())
        {
            // Maps the fields as follows: nullable is the inverse of notNull, unique is always
            // false and sync is always true. The dbmsType is null, so the type name alone is
            // parsed into a `ColumnTypes` value; `get_type()` must be non-null because `Column`
            // lowercases it.
            Column col = new Column(info.get_name(), null, info.get_type(), !info.is_notNull(),false, info.is_primaryKey(),true, info.get_defaultValue() );
            cols.add(col);
        }
        ret.setColumns(cols);

        return ret;
    }
}
