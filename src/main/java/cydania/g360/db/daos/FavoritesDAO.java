/*
 * Stores per-user favorite counts in the favorites table through a raw SQLiteDatabase rather than
 * AbstractDao. save first tries an update keyed by guid and falls back to an insert.
 * getAllFavorites reads one user's rows ordered by count, highest first.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cydania.g360.data.favorites.MyFavorite;
import cydania.g360.util.ParserHelper;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FavoritesDAO extends DAO{

	public FavoritesDAO(SQLiteDatabase database) {
		super(database);
	}
	
	private static ContentValues toContentValue(MyFavorite favorite, UUID roid) {
		ContentValues values = new ContentValues();
		// guid and roid are stored as query strings, not byte arrays, and toFavoriteObject turns
		// guid back through ToUUIDString.
		values.put("guid", UUIDHelper.ToQueryString(favorite.getId()));
		values.put("roid", UUIDHelper.ToQueryString(roid));
		values.put("type", favorite.getType());
		values.put("count", favorite.getCount());
		values.put("timestamp", favorite.getLastModified() / 1000);
		
		return values;
	}
	
	@Override
	protected long insert(ContentValues values) {
		// Stays -1 if the insert throws; the exception is printed, not rethrown.
		long result = -1;
		try {
			result = database.insert("favorites", null, values);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	@Override
	protected long update(ContentValues values) {
		long result = -1;
		try {
			String guid = values.getAsString("guid");
			// Rows are matched on guid alone, and the roid in values is written as part of the
			// updated row.
			result = database.update("favorites", values, "guid = ?", new String[] {guid});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return result;
	}

	public long save(MyFavorite favorite, UUID roid) {
		ContentValues values = toContentValue(favorite, roid);
		
		// A result of 0 (no matching row) or -1 (exception) leads to the insert. The value
		// returned is either the number of rows updated or the new row id.
		long result = this.update(values);
		if (result <= 0) {
			result = this.insert(values);
		}
		
		return result;
	}

    public List<MyFavorite> getAllFavorites(UUID r_oid) {
        List<MyFavorite> favorites = new ArrayList<MyFavorite>();
        Cursor cursor = database.query("favorites", new String[] { "*" }, "roid = ?", new String[] { UUIDHelper.ToQueryString(r_oid) }, null, null, "count desc");
        try {
            while (cursor.moveToNext())
                favorites.add(toFavoriteObject(cursor));
        } finally {
            cursor.close();
        }
        return favorites;
    }

    private MyFavorite toFavoriteObject(Cursor cursor) {
        UUID guid = ParserHelper.parseGuid(UUIDHelper.ToUUIDString(cursor.getString(cursor.getColumnIndex("guid"))));
        int type = cursor.getInt(cursor.getColumnIndex("type"));
        MyFavorite favorite = new MyFavorite(guid, type);
        favorite.setCount(cursor.getInt(cursor.getColumnIndex("count")));
        // The timestamp was divided by 1000 in toContentValue and is scaled back here. With
        // integer values, 1700999 is stored as 1700 and reads back as 1700000.
        favorite.setLastModified(cursor.getLong(cursor.getColumnIndex("timestamp")) * 1000);

        return favorite;
    }
}
