/*
 * Lets the generic base DAO read the Project table, with each cursor row handed to Project's own
 * factory for parsing.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.project.Project;

import java.util.UUID;

public class ProjectDao extends AbstractDao<Project, UUID> {
    @Override
    protected Project getObject(Cursor cursor) {
        return Project.getObjectFromCursor(cursor);
    }

    @Override
    protected String getTableName() {
        return "Project";
    }

    @Override
    protected ContentValues entityToContentValues(Project entity) {
        return null;
    }
}
