/*
 * Stores TaskComment entities in the TaskSlotComment table and finds the comments that have no
 * confirmation date yet.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.task.TaskComment;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.List;
import java.util.UUID;

public class TaskCommentDao extends AbstractDao<TaskComment, UUID> {

    @Override
    protected TaskComment getObject(Cursor cur) {
        return TaskComment.getObjectFromCursor(cur);
    }

    @Override
    protected ContentValues entityToContentValues(TaskComment row) {
        final ContentValues values = new ContentValues();

        values.put("oid", UUIDHelper.UUIDToByteArray(row.getId()));
        values.put("slot_oid", UUIDHelper.UUIDToByteArray(row.getSlot_oid()));
        values.put("e_oid", UUIDHelper.UUIDToByteArray(row.getE_oid()));
        values.put("employeeName", row.getUserName());
        values.put("message", row.getMessage());
        values.put("creationDate", row.getCreationDate() / 1000);
        values.put("modifyDate", row.getModifyDate() / 1000);
        // A confirmation date of 0 means unconfirmed, and the column is then left out of the
        // values. getTaskCommentToBeConfirmed selects rows where it is null. A date of 90,000 ms
        // would be written as 90.
        if(row.getConfirmation_date() != 0)
            values.put("confirmation_date", row.getConfirmation_date() / 1000);

        return values;
    }

    @Override
    protected String getTableName() {
        return "TaskSlotComment";
    }

    /**
     * The where clause goes unchanged to AbstractDao.get.
     */
    public List<TaskComment> getTaskCommentToBeConfirmed() {
        String selection = "confirmation_date is null";
        return this.get(selection);
    }
}
