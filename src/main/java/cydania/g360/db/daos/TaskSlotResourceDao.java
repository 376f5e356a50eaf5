/*
 * Reads rows of the TaskSlotResource link table, each tying one slot_oid to one resource r_oid.
 * TaskSlotDao queries this table by slot_oid and then resolves each r_oid to a Resource.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.task.TaskSlotResource;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class TaskSlotResourceDao extends AbstractDao<TaskSlotResource, UUID> {

    @Override
    protected TaskSlotResource getObject(Cursor cursor) {
        // All three id columns are stored as blobs and are converted to UUIDs before the link
        // object is built.
        UUID id = UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("oid")));
        UUID rOid = UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("r_oid")));
        UUID slotOid = UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("slot_oid")));
        return new TaskSlotResource(id, rOid, slotOid);
    }

    @Override
    protected ContentValues entityToContentValues(TaskSlotResource obj) {
        return null;
    }

    @Override
    protected String getTableName() {
        return "TaskSlotResource";
    }

}
