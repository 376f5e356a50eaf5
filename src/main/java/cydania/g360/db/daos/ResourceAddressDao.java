/*
 * Binds ResourceAddress to the Address table. The entity converts itself in both directions, from
 * a cursor and into ContentValues.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.resources.ResourceAddress;

import java.util.UUID;

public class ResourceAddressDao extends AbstractDao<ResourceAddress, UUID> {

    @Override
    protected ResourceAddress getObject(Cursor cursor) {
        return ResourceAddress.getFromDBCursor(cursor);
    }

    @Override
    protected String getTableName() {
        return "Address";
    }

    /**
     * Column naming lives in ResourceAddress.toContentValues, so it must agree with
     * getFromDBCursor.
     */
    @Override
    protected ContentValues entityToContentValues(ResourceAddress entity) {
        return entity.toContentValues();
    }
}
