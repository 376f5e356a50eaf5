/*
 * Abstract base that holds an SQLiteDatabase given at construction. Subclasses implement insert
 * and update, each taking ContentValues and returning a long.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public abstract class DAO {

	protected static final String TAG = "SQLite";

	// Database fields
	protected SQLiteDatabase database;

	public DAO(SQLiteDatabase db) {
		this.database = db;
	}

	protected abstract long insert(ContentValues values);

	protected abstract long update(ContentValues values);

}
