/*
 * Defines the favorites table: its name, its column names, the SQL that creates it, and the create
 * and upgrade hooks that run on an SQLiteDatabase. onUpgrade drops the table and creates it again,
 * so every stored favorite is lost on any version change.
 */
package cydania.g360.db.Tables;

import android.database.sqlite.SQLiteDatabase;

import cydania.g360.util.Logger;

public class FavoriteTable
{
	public static final String TABLE_FAVORITES = "favorites";

	public static final String COLUMN_ID = "guid";
	public static final String COLUMN_ROID = "roid";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_COUNT = "count";
	public static final String COLUMN_TIMESTAMP = "timestamp";

	// Database creation SQL statement
	private static final String DATABASE_CREATE = "create table " + TABLE_FAVORITES + "("
			+ COLUMN_ID + " STRING NOT NULL UNIQUE, "
			+ COLUMN_ROID + " STRING NOT NULL,"
			+ COLUMN_TYPE + " INTEGER NOT NULL,"
			+ COLUMN_COUNT + " INTEGER NOT NULL,"
			+ COLUMN_TIMESTAMP + " NUMERIC NULL" + ");";

	public static void onCreate(SQLiteDatabase database)
	{
		database.execSQL(DATABASE_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion)
	{
		Logger.info(
				FavoriteTable.class.getName(),
				"Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
		database.execSQL("DROP TABLE IF EXISTS " + TABLE_FAVORITES);
		onCreate(database);
	}

}
