/*
 * Models one table column and translates types between three forms: a source type name is parsed
 * into a `ColumnTypes` value, which in turn yields a SQLite storage type. `toString` renders the
 * column definition that `DBTable.toString` embeds in CREATE TABLE. `convertSQLFunctions` rewrites
 * T-SQL default expressions into SQLite equivalents. The `_isDbGuidAsString` flag decides whether
 * GUIDs are stored as TEXT or as BLOB.
 */
package dravaria.android.aMobis.db.mosys;

public class Column {
	private String colName = null;
	private ColumnTypes datatype = null;
	private boolean isNullable = false;
	private boolean isUnique = false;
	private boolean isPrimarykey = false;
	private boolean sync = false;
	private String defaultVal = null;
	/**
	 * Only the copy constructor and the two-argument constructor set this. The eight-argument
	 * constructor leaves it false, so GUID columns built that way map to BLOB.
	 */
	private boolean _isDbGuidAsString = false;
	
	/**
	 * Copies every field, including `_isDbGuidAsString`, so `DBTable`'s copy constructor preserves
	 * GUID handling.
	 */
	public Column(Column original){
		colName = original.colName;
		datatype = original.datatype;
		isNullable = original.isNullable;
		isUnique = original.isUnique;
		isPrimarykey = original.isPrimarykey;
		sync = original.sync;
		defaultVal = original.defaultVal;
		_isDbGuidAsString = original._isDbGuidAsString;
	}
	
	public Column(String colName, String dbmsType, String typeName, boolean isNullable, boolean isUnique, boolean isPrimarykey, boolean sync, String defaultVal){
		this.colName = colName;
		setDatatype(dbmsType, typeName);
		this.isNullable = isNullable;
		this.isUnique = isUnique;
		this.isPrimarykey = isPrimarykey;
		this.sync = sync;
		this.defaultVal = defaultVal;
	}

	/**
	 * Leaves `datatype` null. A datatype must be set before `getSQLiteColumnType` or `toString` is
	 * used, because switching on a null enum throws.
	 */
	public Column(String colName, boolean isDbGuidAsString) {
		this.colName = colName;
		_isDbGuidAsString = isDbGuidAsString;
	}

	public String getColName() {
		return colName;
	}
	public void setColName(String colName) {
		this.colName = colName;
	}
	public ColumnTypes getDatatype() {
		return datatype;
	}
	
	/**
	 * Get the SQLite datatype as string.
	 * @return String containing the value (not null).
	 */
	public String getSQLiteColumnType(){
		return createSQLiteColumnType(datatype, _isDbGuidAsString);
	}
	
	public void setDatatype(ColumnTypes datatype) {
		this.datatype = datatype;
	}
	public void setDatatype(String dbmsType, String typeName) {
		this.datatype = parseDatatypeToSqlite(dbmsType, typeName);
	}
	public boolean isNullable() {
		return isNullable;
	}
	public void setNullable(boolean isNullable) {
		this.isNullable = isNullable;
	}
	public boolean isUnique() {
		return isUnique;
	}
	public void setUnique(boolean isUnique) {
		this.isUnique = isUnique;
	}
	public boolean isPrimarykey() {
		return isPrimarykey;
	}
	public void setPrimarykey(boolean isPrimarykey) {
		this.isPrimarykey = isPrimarykey;
	}
	public boolean isSync() {
		return sync;
	}
	public void setSync(boolean sync) {
		this.sync = sync;
	}
	public String getDefaultVal() {
		return defaultVal;
	}
	public void setDefaultVal(String defaultVal) {
		this.defaultVal = defaultVal;
	}
	
	@Override
	public String toString(){
		// Renders, for example, "[qty] INTEGER NOT NULL UNIQUE DEFAULT 0". The primary key is not
		// part of this text; `DBTable.toString` adds it as a separate clause.
		String ret = "[" + colName + "] " + getSQLiteColumnType();
		
		if (!isNullable){
			ret += " NOT NULL";
		} else {
			ret += " NULL";
		}

		if (isUnique){
			ret += " UNIQUE";
		}

		if (defaultVal != null){
			ret += " DEFAULT " + defaultVal;
		}

		return ret;
	}
	
	/**
	 * Parse the given type name as sqlite datatype (dbmsType is not used).
	 * @return the matching column type, TEXT if nothing matches.
	 */
	private static ColumnTypes parseDatatypeToSqlite(String dbmsType, String typeName){
		ColumnTypes ret = ColumnTypes.TEXT;
		// `typeName` must be non-null. Matching is by substring on the lowercased name, and the
		// first branch that matches wins.
		String type = typeName.toLowerCase();

		// For example, "nvarchar" becomes TEXT and "smallmoney" becomes REAL.
		if (type.contains("char") || 
		type.contains("text") || 
		type.contains("variant") || 
		type.contains("enum") || 
		type.startsWith("set")){
			ret = ColumnTypes.TEXT;
		} else if (type.contains("xml")){
			ret = ColumnTypes.XML;
		} else if (type.contains("image") || 
		type.contains("binary")){
			ret = ColumnTypes.BLOB;
		} else if (type.contains("bit")){
			ret = ColumnTypes.BOOLEAN;
		} else if (type.contains("decimal") || 
		type.contains("numeric") || 
		type.contains("money") || 
		type.contains("float") || 
		type.contains("real")){
			ret = ColumnTypes.REAL;
		} else if (type.contains("datetimeoffset")){
			ret = ColumnTypes.DATETIMEOFFSET;
		} else if (type.contains("date") || 
		type.contains("date")){
			ret = ColumnTypes.DATETIME;
		} else if (type.contains("uniqueidentifier")){
			ret = ColumnTypes.GUID;
		} else if (type.contains("int") || 
		type.contains("year")){
			ret = ColumnTypes.INTEGER;
		}

		return ret;
	}

	/**
	 * Get the names of the sqlite column namings
	 * @param typeName name of the sqlite type (as ColumnTypeOptions).
	 * @return name of the datatype.
	 */
	public static String createSQLiteColumnType(ColumnTypes typeName, boolean isDbGuidAsString) {
		String ret = "TEXT";
		
		// `typeName` must be non-null, since a switch on a null enum throws.
		switch (typeName) {
			case BLOB: 
				ret = "BLOB";
				break;
			case BOOLEAN:
				ret = "NUMERIC"; // sqlite has no real boolean!
				break;
			case GUID:
				if (isDbGuidAsString){
					ret = "TEXT";
				} else {
					ret = "BLOB";
				}
				break;
			case INTEGER:
				ret = "INTEGER";
				break;
			case REAL:
				ret = "REAL";
				break;
			case XML:
			case TEXT:
				ret = "TEXT";
				break;
			// Dates are stored as NUMERIC. This matches the `strftime('%s', ...)` epoch-second
			// defaults that `convertSQLFunctions` and `DBTable` generate.
			case DATETIME:
			case DATETIMEOFFSET:
				ret = "NUMERIC";
				break;
			default: 
				ret = "TEXT";
		}
		return ret; 
	}
	
	/**
	 * Converts common TSQL functions to common SQLite functions.
	 * @param value the value to convert.
	 * @param isDbGuidAsString whether GUIDs are stored as text instead of blobs.
	 * @param datatype the column type of the value.
	 * @return new value.
	 */
	public static String convertSQLFunctions(String value, boolean isDbGuidAsString, ColumnTypes datatype) {
		
		// A null value is returned unchanged.
		if(value != null) {
			
			String newValue = value.toUpperCase();
			// The upper-cased copy makes matching case-insensitive, so "newid()" or "uuid()" both
			// produce a random 16-byte default, hex-encoded when GUIDs are text.
			if(newValue.contains("NEWID") || newValue.contains("NEWSEQUENTIALID") || newValue.contains("UUID")) {
				if (isDbGuidAsString){
					value= "(hex(randomblob(16)))";
				} else {
					value= "(randomblob(16))";
				}
			} else if(newValue.contains("GETUTCDATE")) {
				value = "(strftime('%s','now', 'utc'))";
			} else if(newValue.contains("GETDATE")) {
				value = "(strftime('%s','now'))";
			} else {
				// All parentheses and single quotes are stripped. For example, "((0))" becomes "0"
				// and "('abc')" becomes "abc".
				value = value.replace("(",  "").replace(")", "").replace("'", "");
				try {
					// "0" parses and stays unquoted. "abc" or "1.5" fail `Long.parseLong` and
					// become "'abc'" and "'1.5'".
					Long.parseLong(value); // just check if it is numerical, throws exception otherwise
				} catch(Exception e) {
					value = "'" + value + "'";
				}
				// For a GUID column, a quoted value has its dashes removed: "('0A-1B')" becomes
				// "'0A1B'". When GUIDs are blobs it is further prefixed to the blob literal
				// "X'0A1B'". Unquoted numeric values are left as they are.
				if (datatype == ColumnTypes.GUID){
					if (value.contains("'")){
						value = value.replace("-", "");
						if (!isDbGuidAsString){
							value = "X" + value;
						}
					}
				}
			}
		}
		return value;
	}
}
