/*
 * Models a table index whose columns are stored as one string of "name:order" entries joined by
 * ';', and turns it into a SQLite CREATE INDEX statement. The index name is always prefixed with
 * "IDX_<table>_". Set the table name, name and columns before calling createIndexScript, since
 * each is read as it is found.
 */
package dravaria.android.aMobis.db.mosys;

import java.util.Vector;

public class Index {

	public enum IdxType {
		nonunique, unique
	};

	private IdxType _indexType;
	private String _name;
	private String _tableName;
	/**
	 * Each entry holds a column name and its sort order, e.g. "c1:ASC;c2:DESC"; the list methods
	 * and the script need this to be non-null.
	 */
	private String _columns; // semicolon separated list of columns

	public Index() {
		_indexType = IdxType.nonunique;
	}

	/**
	 * Copies all four fields from the given index.
	 */
	public Index(Index cr) {
		this._indexType = cr._indexType;
		this._name = cr._name;
		this._tableName = cr._tableName;
		this._columns = cr._columns;
	}

	public IdxType get_indexType() {
		return _indexType;
	}

	public void set_indexType(IdxType _indexType) {
		this._indexType = _indexType;
	}

	public String get_name() {
		return _name;
	}

	public void set_name(String _name) {
		this._name = _name;

	}

	public String getIndexPrefix() {
		return "IDX_" + this._tableName + "_";
	}

	public String getNameWithPrefix() {
		return getIndexPrefix() + this._name;
	}

	public String get_tableName() {
		return _tableName;
	}

	public void set_tableName(String _tableName) {
		this._tableName = _tableName;
	}

	public String get_columns() {
		return _columns;
	}

	public void set_columns(String _columns) {
		this._columns = _columns;
	}

	public Vector<String> GetColumnsList() {
		Vector<String> v = new Vector<String>();
		String[] split = this._columns.split(";");
		for (String col : split) {
			v.add(col);
		}
		return v;
	}

	/**
	 * Keeps only the part before the first ':' of each entry, so "c1:ASC;c2:DESC" gives [c1, c2].
	 */
	public Vector<String> GetColumnNamesList() {
		Vector<String> v = new Vector<String>();
		String[] split = this._columns.split(";");
		for (String col : split) {
			String[] split2 = col.split(":");
			v.add(split2[0]);
		}
		return v;
	}

	/**
	 * Any text that contains "UNIQUE", in any case, gives unique; null or other text gives
	 * nonunique.
	 */
	public static IdxType GetIndexType(String sqlPart) {
		if (sqlPart != null && sqlPart.toUpperCase().contains("UNIQUE"))
			return IdxType.unique;
		else
			return IdxType.nonunique;
	}

	/**
	 * For table "T", name "a", columns "c1:ASC;c2:DESC" and unique type, this builds "CREATE
	 * UNIQUE INDEX IF NOT EXISTS [IDX_T_a] ON [T] ([c1] ASC, [c2] DESC)". Each entry must contain
	 * a ':' followed by its order.
	 */
	public String createIndexScript() {
		String create = (this._indexType == IdxType.unique) ? "CREATE UNIQUE "
				: "CREATE ";

		create += "INDEX IF NOT EXISTS [" + this.getIndexPrefix() + this._name
				+ "] ";
		create += "ON [" + this._tableName + "] (";
		int i = 0;
		for (String col : this.GetColumnsList()) {
			// The counter puts ", " before every column except the first.
			if (i > 0)
				create += ", ";
			String[] split = col.split(":");
			create += "[" + split[0] + "] ";
			create += split[1];
			i++;
		}
		create += ")";
		return create;
	}

}
