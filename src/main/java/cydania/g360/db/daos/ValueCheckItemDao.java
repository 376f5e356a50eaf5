/*
 * Converts checklist value check items to and from rows of the ValueCheckItem table. Every field
 * is written on each save, with no null filtering.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.checklist.ValueCheckItem;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class ValueCheckItemDao extends AbstractDao<ValueCheckItem, UUID> {


    @Override
    protected ValueCheckItem getObject(Cursor cursor) {
        return ValueCheckItem.getObjectFromCursor(cursor);
    }

    @Override
    protected ContentValues entityToContentValues(ValueCheckItem obj) {
        ContentValues vals = new ContentValues();
        // Ids are stored as byte arrays, and the timestamp below is stored as milliseconds divided
        // down to whole seconds.
        vals.put("oid", UUIDHelper.UUIDToByteArray(obj.getId()));
        vals.put("v_oid", UUIDHelper.UUIDToByteArray(obj.getV_oid()));
        vals.put("cli_oid", UUIDHelper.UUIDToByteArray(obj.getCli_oid()));
        vals.put("status", obj.getStatus());
        vals.put("timestamp", obj.getTimestamp() / 1000);
        vals.put("name", obj.getName());
        vals.put("description", obj.getDescription());
        vals.put("comment", obj.getComment());
        return vals;
    }

    @Override
    protected String getTableName() {
        return "ValueCheckItem";
    }
}
