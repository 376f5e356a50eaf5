/*
 * Reads GeoObjectCategory rows through GeoObjectCategory.getObjectFromCursor. It writes oid as a
 * byte array and copies name and config unchanged into the GeoObjectCategory table.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.geoobjects.GeoObjectCategory;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class GeoObjectCategoryDao extends AbstractDao<GeoObjectCategory, UUID> {

    @Override
    protected GeoObjectCategory getObject(Cursor cursor) {
        return GeoObjectCategory.getObjectFromCursor(cursor);
    }

    @Override
    protected ContentValues entityToContentValues(GeoObjectCategory entity) {
        ContentValues values = new ContentValues();
        // oid is stored as a byte array, like the id columns in the other DAOs here.
        values.put("oid", UUIDHelper.UUIDToByteArray(entity.getId()));
        values.put("name", entity.getName());
        values.put("config", entity.getConfig());
        return values;
    }

    @Override
    protected String getTableName() {
        return "GeoObjectCategory";
    }
}
