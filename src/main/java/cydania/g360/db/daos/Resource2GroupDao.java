/*
 * Gives the generic base DAO read access to the Resource2Group link table, delegating row parsing
 * to Resource2Group's cursor factory.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.Resource2Group;

import java.util.UUID;

public class Resource2GroupDao extends AbstractDao<Resource2Group, UUID>{

    @Override
    protected Resource2Group getObject(Cursor cursor) {
        return Resource2Group.getObjectFromCursor(cursor);
    }

    @Override
    protected String getTableName() {
        return "Resource2Group";
    }

    @Override
    protected ContentValues entityToContentValues(Resource2Group entity) {
        return null;
    }
}
