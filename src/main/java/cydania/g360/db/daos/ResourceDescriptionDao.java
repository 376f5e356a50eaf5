/*
 * Reads the ResourceType table into ResourceDescription objects. The row is parsed here directly
 * and not by the entity, and the key is read as an int.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.resources.ResourceDescription;

import java.util.UUID;

public class ResourceDescriptionDao extends AbstractDao<ResourceDescription, UUID> {

    /**
     * The config column is checked with isNull so a NULL value becomes null; note that the
     * constructor takes config before name.
     */
    @Override
    protected ResourceDescription getObject(Cursor cursor) {
        int oid = cursor.getInt(cursor.getColumnIndex("oid"));
        String name = cursor.getString(cursor.getColumnIndex("name"));
        String config = cursor.isNull(cursor.getColumnIndex("config")) ? null : cursor.getString(cursor.getColumnIndex("config"));
        return new ResourceDescription(oid, config, name);
    }

    @Override
    protected String getTableName() {
        return "ResourceType";
    }

    @Override
    protected ContentValues entityToContentValues(ResourceDescription entity) {
        return null;
    }

}
