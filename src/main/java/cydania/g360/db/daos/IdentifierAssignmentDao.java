/*
 * Gives read-only access to the IdentifierAssignment table. Rows become objects through
 * IdentifierAssignment.getObjectFromCursor, and entityToContentValues returns null, so there is no
 * write mapping.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.identifiers.IdentifierAssignment;

import java.util.UUID;

public class IdentifierAssignmentDao extends AbstractDao<IdentifierAssignment, UUID> {

    @Override
    protected IdentifierAssignment getObject(Cursor cursor) {
        return IdentifierAssignment.getObjectFromCursor(cursor);
    }

    @Override
    protected ContentValues entityToContentValues(IdentifierAssignment entity) {
        // Only reading
        return null;
    }

    @Override
    protected String getTableName() {
        return "IdentifierAssignment";
    }
}
