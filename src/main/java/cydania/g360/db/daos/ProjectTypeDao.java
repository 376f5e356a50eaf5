/*
 * Maps the ProjectType table for the generic base DAO. Reads go through ProjectType's cursor
 * factory, and writes put id, name, description, config and the active flag into their columns.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.project.ProjectType;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class ProjectTypeDao extends AbstractDao<ProjectType, UUID>{

    @Override
    protected ProjectType getObject(Cursor cursor) {
        return ProjectType.getObjectFromCursor(cursor);
    }

    @Override
    protected String getTableName() {
        return "ProjectType";
    }

    /**
     * The oid is stored as a byte array; the other fields are written as the entity returns them.
     */
    @Override
    protected ContentValues entityToContentValues(ProjectType entity) {
        ContentValues values = new ContentValues();
        values.put("oid", UUIDHelper.UUIDToByteArray(entity.getId()));
        values.put("name", entity.getName());
        values.put("description", entity.getDescription());
        values.put("config", entity.getConfig());
        values.put("active", entity.getActive());

        return values;
    }
}
