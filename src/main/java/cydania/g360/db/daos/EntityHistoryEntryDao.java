/*
 * Persists entity history entries in the EntityHistory table and looks up the newest entry of one
 * history type for an entity. Writes turn UUIDs into byte arrays and scale the timestamp, while
 * reads are handed to EntityHistoryEntry.getObjectFromCursor.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.db.daointerfaces.IEntityHistoryEntryDao;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.List;
import java.util.UUID;

public class EntityHistoryEntryDao extends AbstractDao<EntityHistoryEntry, UUID> implements IEntityHistoryEntryDao {
    @Override
    protected EntityHistoryEntry getObject(Cursor cursor) {
        return EntityHistoryEntry.getObjectFromCursor(cursor);
    }

    @Override
    protected ContentValues entityToContentValues(EntityHistoryEntry entity) {
        ContentValues values = new ContentValues();

        values.put("oid", UUIDHelper.UUIDToByteArray(entity.getId()));
        values.put("entityGuid", UUIDHelper.UUIDToByteArray(entity.getEntityGuid()));
        values.put("entityType", entity.getEntityType());
        values.put("historyType", entity.getHistoryType());
        // changeSet and message are put only when non-null, so a null leaves that column out of
        // the row instead of writing it explicitly.
        if (entity.getChangeSet() != null) {
            values.put("changeSet", entity.getChangeSet().toString());
        }
        values.put("timeStamp", entity.getTimeStamp() / 1000);
        values.put("userId", UUIDHelper.UUIDToByteArray(entity.getR_oid()));
        // Every row written by this DAO is flagged isClient = 1.
        values.put("isClient", 1);
        if (entity.getMessage() != null) {
            values.put("message", entity.getMessage());
        }

        return values;
    }

    @Override
    public EntityHistoryEntry getEntryForType(UUID guid, int historyType) {
        // Filters by entityGuid and historyType and sorts by timestamp descending, so the first
        // element is the newest entry; the result is null when nothing matches, for example when
        // the entity has no entry of that type yet.
        List<EntityHistoryEntry> entries = getByGuids("entityGuid", EntityHelper.entityToList(guid), "historyType = " + String.valueOf(historyType), "timestamp desc");
        return (entries != null && entries.size() > 0) ? entries.get(0) : null;
    }

    @Override
    protected String getTableName() {
        return "EntityHistory";
    }
}
