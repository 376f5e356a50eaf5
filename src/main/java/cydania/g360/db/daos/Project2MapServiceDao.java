/*
 * Exposes the Project2MapService table to the generic base DAO. Rows are turned into objects by
 * the entity's own cursor factory, and this class supplies only that factory and the table name.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.cydania.featureservices.Project2MapService;

import java.util.UUID;

public class Project2MapServiceDao extends AbstractDao<Project2MapService, UUID>
{
    /**
     * Parsing of all columns is left to Project2MapService itself.
     */
    @Override
    protected Project2MapService getObject(Cursor cursor) throws Exception {
        return Project2MapService.getObjectFromCursor(cursor);
    }

    @Override
    protected String getTableName() {
        return "Project2MapService";
    }

    @Override
    protected ContentValues entityToContentValues(Project2MapService entity) throws Exception {
        return null;
    }
}
