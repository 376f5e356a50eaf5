/*
 * Converts slot status-change records to and from rows of the TaskSlotStateHistory table. Reading
 * is delegated to the entity's cursor factory, and writing builds the row here.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.task.TaskSlotStateHistory;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class TaskSlotStateHistoryDao extends AbstractDao<TaskSlotStateHistory, UUID>{
    @Override
    protected TaskSlotStateHistory getObject(Cursor cursor) {
        return TaskSlotStateHistory.getObjectFromCursor(cursor);
    }

    @Override
    protected ContentValues entityToContentValues(TaskSlotStateHistory obj) {
        ContentValues values = new ContentValues();
        values.put("oid", UUIDHelper.UUIDToByteArray(obj.getId()));
        values.put("slot_oid", UUIDHelper.UUIDToByteArray(obj.getSlot_oid()));
        values.put("status", obj.getState());
        // The validity date is stored in seconds, using integer division of the millisecond value.
        values.put("date_valid", (obj.getDate_valid() / 1000));
        values.put("resolution", obj.getResolution());
        // A null or empty status comment is not written.
        if(obj.getStatus_comment() != null && !obj.getStatus_comment().equals("")){
            values.put("status_comment", obj.getStatus_comment());
        }
        // Every row written here is marked active, whatever the entity holds.
        values.put("active", 1);
        // The r_oid column is the current client key from Controller, not a value taken from the
        // history entity.
        values.put("r_oid", UUIDHelper.StringToByteArray(Controller.get().Mosys_GetParkey()));
        values.put("is_disposed", obj.isDisposed());
        values.put("is_delivered", obj.isDelivered());
        values.put("is_read", obj.isRead());
        return values;
    }

    @Override
    protected String getTableName() {
        return "TaskSlotStateHistory";
    }
}
