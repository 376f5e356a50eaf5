/*
 * Gives read-only access to the MapConnection table. Rows are built by
 * MapConnection.getObjectFromCursor, whose exceptions pass through the throws clause, and the
 * write mapping returns null.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.cydania.featureservices.MapConnection;

import java.util.UUID;

public class MapConnectionDao extends AbstractDao<MapConnection, UUID> {

    @Override
    protected MapConnection getObject(Cursor cursor) throws Exception {
        return MapConnection.getObjectFromCursor(cursor);
    }

    @Override
    protected ContentValues entityToContentValues(MapConnection entity) throws Exception {
        return null;
    }

    @Override
    protected String getTableName() {
        return "MapConnection";
    }
}
