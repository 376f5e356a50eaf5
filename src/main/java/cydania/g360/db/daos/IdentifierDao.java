/*
 * Read-only mapping of the Identifier table: reads use Identifier.getObjectFromCursor, and the
 * write mapping returns null.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.identifiers.Identifier;

import java.util.UUID;

public class IdentifierDao extends AbstractDao<Identifier, UUID> {

    @Override
    protected Identifier getObject(Cursor cursor) {
        return Identifier.getObjectFromCursor(cursor);
    }

    @Override
    protected ContentValues entityToContentValues(Identifier entity) {
        // Returns null like the other read-only DAOs; no row values are built.
        return null;
    }

    @Override
    protected String getTableName() {
        return "Identifier";
    }
}
