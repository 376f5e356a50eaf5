/*
 * Reads translation lookup rows from the TextLookup table through the entity's cursor factory.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.translation.TextLookup;

import java.util.UUID;

public class TextLookupDao extends AbstractDao<TextLookup, UUID> {

    @Override
    protected TextLookup getObject(Cursor cursor) {
        return TextLookup.getObjectFromCursor(cursor);
    }

    @Override
    protected ContentValues entityToContentValues(TextLookup obj) {
        return null;
    }

    @Override
    protected String getTableName() {
        return "TextLookup";
    }
}
