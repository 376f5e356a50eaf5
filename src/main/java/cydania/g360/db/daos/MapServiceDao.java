/*
 * Gives read-only access to the MapService table. Rows are built by
 * MapService.getObjectFromCursor, whose exceptions pass through the throws clause, and the write
 * mapping returns null.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.cydania.featureservices.MapService;

import java.util.UUID;

public class MapServiceDao extends AbstractDao<MapService, UUID> {

    @Override
    protected MapService getObject(Cursor cursor) throws Exception {
        return MapService.getObjectFromCursor(cursor);
    }

    @Override
    protected ContentValues entityToContentValues(MapService entity) throws Exception {
        return null;
    }

    @Override
    protected String getTableName() {
        return "MapService";
    }
}
