/*
 * Turns a TaskActivityEntry into a row of the TaskActivityEntry table, linking it to its task
 * activity (ta_oid), e_oid and slot. Rows are read back through
 * TaskActivityEntry.getObjectFromCursor.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.task.TaskActivityEntry;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class TaskActivityEntryDao extends AbstractDao<TaskActivityEntry, UUID> {

    @Override
    protected TaskActivityEntry getObject(Cursor cur) {
        return TaskActivityEntry.getObjectFromCursor(cur);
    }

    @Override
    protected ContentValues entityToContentValues(TaskActivityEntry row) {
        final ContentValues values = new ContentValues();

        values.put("oid", UUIDHelper.UUIDToByteArray(row.getId()));
        values.put("ta_oid", UUIDHelper.UUIDToByteArray(row.getTaoid()));
        values.put("e_oid", UUIDHelper.UUIDToByteArray(row.getEoid()));
        values.put("durationMinutes", row.getDurationMinutes());
        // SQLite stores the boolean as 1 or 0, which is what the active = 1 filter in
        // TaskActivityDao matches.
        values.put("active", row.isActive());
        values.put("isClient", row.isClient());
        // Milliseconds become whole seconds, e.g. 1,700,000,999 ms gives 1,700,000.
        values.put("creationDate", row.getCreationDate() / 1000);
        values.put("slot_oid", UUIDHelper.UUIDToByteArray(row.getSlotId()));

        return values;
    }

    @Override
    protected String getTableName() {
        return "TaskActivityEntry";
    }
}
