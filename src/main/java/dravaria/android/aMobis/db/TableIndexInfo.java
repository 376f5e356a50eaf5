/*
 * Holds an index's name, uniqueness flag and ordered column names. The column list starts empty
 * rather than null.
 */
package dravaria.android.aMobis.db;

import java.util.ArrayList;

public class TableIndexInfo {

    private String _name;
    private boolean _unique;
    private ArrayList<String> _columns = new ArrayList<String>();

    public String get_name() {
        return _name;
    }

    public void set_name(String _name) {
        this._name = _name;
    }

    public boolean is_unique() {
        return _unique;
    }

    public void set_unique(boolean _unique) {
        this._unique = _unique;
    }

    /**
     * Returns the live list rather than a copy, so adding to it changes this index.
     */
    public ArrayList<String> get_columns() {
        return _columns;
    }

    public void set_columns(ArrayList<String> _columns) {
        this._columns = _columns;
    }

}
