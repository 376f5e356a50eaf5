/*
 * Reads and writes TaskActivity rows, which tie a task (t_oid) to an activity (a_oid) with a
 * status, priority and description. Reading by ids first takes the plain rows from AbstractDao. It
 * then fills each result with its activity and its active entries, so callers of getByIds get
 * fully loaded objects.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.task.TaskActivity;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.List;
import java.util.UUID;

public class TaskActivityDao extends AbstractDao<TaskActivity, UUID> {

    @Override
    protected TaskActivity getObject(Cursor cur) {
        return TaskActivity.getObjectFromCursor(cur);
    }

    @Override
    protected ContentValues entityToContentValues(TaskActivity row) {
        final ContentValues values = new ContentValues();

        values.put("oid", UUIDHelper.UUIDToByteArray(row.getId()));
        values.put("t_oid", UUIDHelper.UUIDToByteArray(row.getToid()));
        values.put("a_oid", UUIDHelper.UUIDToByteArray(row.getAoid()));
        values.put("status", row.getState());
        values.put("priority", row.getPriority());
        values.put("description", row.getDescription());

        return values;
    }

    @Override
    protected String getTableName() {
        return "TaskActivity";
    }

    @Override
    public List<TaskActivity> getByIds(List<UUID> ids, String orderByClause, String descending) {
        // Each result then costs two more queries, one for the activity and one for its entries;
        // 10 ids mean 20 extra queries. The order from the superclass is kept.
        List<TaskActivity> activities = super.getByIds(ids, orderByClause, descending);

        for(TaskActivity activity : activities) {
            activity.setActivity(DaoFactory.getInstance().createActivityDao().getById(activity.getAoid()));
            // Only entries with active = 1 are loaded, newest creationDate first.
            activity.setEntries(DaoFactory.getInstance().createTaskActivityEntryDao()
                    .getByGuids("ta_oid", EntityHelper.entityToList(activity.getId()), "active = 1", "creationDate desc"));
        }

        return activities;
    }
}
