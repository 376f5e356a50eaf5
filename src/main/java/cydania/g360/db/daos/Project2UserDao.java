/*
 * Gives the generic base DAO read access to the Project2User table by naming the table and
 * delegating row parsing to Project2User's cursor factory.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.project.Project2User;

import java.util.UUID;

public class Project2UserDao extends AbstractDao<Project2User, UUID>{
    @Override
    protected Project2User getObject(Cursor cursor) throws Exception {
        return Project2User.getObjectFromCursor(cursor);
    }

    @Override
    protected String getTableName() {
        return "Project2User";
    }

    @Override
    protected ContentValues entityToContentValues(Project2User entity) throws Exception {
        return null;
    }
}
