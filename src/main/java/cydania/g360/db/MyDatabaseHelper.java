/*
 * Provides a single SQLiteOpenHelper for the app database and delegates table creation and
 * upgrades to FavoriteTable. A caller obtains the helper through getInstance, calls openToWrite to
 * obtain the writable database, and then reads it through getDB.
 */
package cydania.g360.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import cydania.g360.db.Tables.FavoriteTable;

public class MyDatabaseHelper extends SQLiteOpenHelper
{

	// Database version
	private static final int DATABASE_VERSION = 3;

	// Database Name
	private static final String DATABASE_NAME = "momentchat.db";

	private SQLiteDatabase database;

	private static MyDatabaseHelper instance;

	private MyDatabaseHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The helper is built from the application context, so the shared instance outlives any
	 * activity that first asked for it; later calls ignore their context argument.
	 */
	public static MyDatabaseHelper getInstance(Context context)
	{

		if (instance == null)
		{
			instance = new MyDatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db)
	{

		FavoriteTable.onCreate(db);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{

		// Version changes are handed entirely to FavoriteTable, so raising DATABASE_VERSION needs
		// matching upgrade steps there.
		FavoriteTable.onUpgrade(db, oldVersion, newVersion);
	}

	/**
	 * Must run before getDB, which returns null until then. It opens the database through the
	 * shared instance, not necessarily this one.
	 */
	public void openToWrite(Context context) throws SQLException
	{
		database = MyDatabaseHelper.getInstance(context).getWritableDatabase();
		Log.i("DATABASEHELPER", "DATABASE OPENED");
	}

	/**
	 * SQLiteDatabase for manipulation on its data
	 */
	public SQLiteDatabase getDB()
	{
		return database;
	}

}
