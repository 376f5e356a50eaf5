/*
 * Logical column types that `Column` parses source type names into and later maps to SQLite
 * storage types.
 */
package dravaria.android.aMobis.db.mosys;

//ColumnTypeOptions
public enum ColumnTypes {
	BLOB,
	BOOLEAN,
	DATETIME,
	GUID,
	INTEGER,
	REAL,
	TEXT,
	XML,
	DATETIMEOFFSET
}
