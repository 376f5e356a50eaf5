/*
 * Maps Holiday entities to the Holiday table. Reads are handed to Holiday.getObjectFromCursor, and
 * writes store the id and mandator id as byte arrays while copying the day, description, half-day
 * and active values as they are.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.absence.Holiday;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class HolidayDao extends AbstractDao<Holiday, UUID>{

    @Override
    protected Holiday getObject(Cursor cursor) {
        return Holiday.getObjectFromCursor(cursor);
    }

    @Override
    protected ContentValues entityToContentValues(Holiday entity) {
        final ContentValues values = new ContentValues();

        values.put("oid", UUIDHelper.UUIDToByteArray(entity.getId()));
        // day_valid is written unscaled, unlike the time columns the other DAOs divide by 1000.
        values.put("day_valid", entity.getDayValid());
        values.put("description", entity.getDescription());
        values.put("mandator_id", UUIDHelper.UUIDToByteArray(entity.getMandatorId()));
        values.put("half_day", entity.getHalfDay());
        values.put("active", entity.getActive());

        return values;
    }

    @Override
    protected String getTableName() {
        return "Holiday";
    }
}
