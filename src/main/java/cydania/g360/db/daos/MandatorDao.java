/*
 * Reads Mandator rows by building each object directly from the cursor's oid, name and description
 * columns. entityToContentValues returns null, so there is no write mapping.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.Mandator;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class MandatorDao extends AbstractDao<Mandator, UUID> {

    @Override
    protected Mandator getObject(Cursor cursor) {
        Mandator mandator = new Mandator();
        mandator.setId(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("oid"))));
        mandator.setName(cursor.getString(cursor.getColumnIndex("name")));
        // A NULL description skips setDescription, leaving the Mandator's description at whatever
        // its constructor set.
        if (!cursor.isNull(cursor.getColumnIndex("description"))) {
            mandator.setDescription(cursor.getString(cursor.getColumnIndex("description")));
        }
        return mandator;
    }

    @Override
    protected ContentValues entityToContentValues(Mandator entity) {
        // Only reading
        return null;
    }

    @Override
    protected String getTableName() {
        return "Mandator";
    }
}
