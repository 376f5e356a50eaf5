/*
 * Persists Task rows and assembles a task with its related data. Writing fills some columns from
 * the running Controller rather than from the Task: the employee key and the creation time, plus
 * fixed status and creation markers. getTaskWithAllData loads the task, then its description,
 * files and activities through DaoFactory. Each of these parts is switched by a shared preference.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import cydania.g360.data.task.Task;
import cydania.g360.data.task.TaskDescription;
import cydania.g360.db.daointerfaces.ITaskDao;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class TaskDao extends AbstractDao<Task, UUID> implements ITaskDao {

	@Override
	protected Task getObject(final Cursor cur) {
		return Task.getObjectFromCursor(cur);
	}

	@Override
	protected ContentValues entityToContentValues(final Task row) {
		final ContentValues values = new ContentValues();

		values.put("oid", UUIDHelper.UUIDToByteArray(row.getId()));
		// The employee column comes from the controller's parkey string, not from the task, so it
		// reflects controller state at write time.
		values.put("e_oid", UUIDHelper.StringToByteArray(Controller.get()
				.Mosys_GetParkey()));
		values.put("td_oid",
				UUIDHelper.UUIDToByteArray(row.getTaskDescriptionId()));
		values.put("foreign_key", row.getForeignKey());
		// getFrom() must be non-null; its milliseconds are stored as seconds.
		values.put("[from]", row.getFrom().getTime() / 1000);
        values.put("status", 1);
		// Each conversion writes the time of that call in seconds, taken from the controller
		// clock.
		values.put("creationDate",
				Controller.get().clock_getCurrentTimeMillis() / 1000);
		// The column is only written when the flag is set one way or the other.
		if (row.isActive() != null) {
			values.put("[active]", row.isActive());
		}
		values.put("creation_type", 1);
		values.put("creation_comment", row.getCreation_comment());
		values.put("address_converted", 0);
		// body is only written together with cc_oid, so a body without cc_oid is not stored.
		if (row.getCc_oid() != null) {
			values.put("cc_oid", UUIDHelper.UUIDToByteArray(row.getCc_oid()));
			if (row.getBody() != null) {
				values.put("body", row.getBody().toString());
			}
		}
		if (row.getCost_resource_oid() != null) {
			values.put("cost_resource_oid",
					UUIDHelper.UUIDToByteArray(row.getCost_resource_oid()));
		}

		return values;
	}

	@Override
	protected String getTableName() {
		return "Task";
	}

	@Override
	public Task getTaskWithAllData(final UUID id, final Context context) {
		Task task;

		task = getById(id);
		if(task != null) {
			TaskDescription description = DaoFactory.getInstance()
					.createTaskDescriptionDao().getById(task.getTaskDescriptionId());

			// TASK_HASFILES defaults to true, so files load unless the preference turns them off.
			// Description files also need a description to have been found.
			if (description != null && PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
					"TASK_HASFILES", true)) {
				description.setTdFiles(DaoFactory.getInstance()
						.createEntityBlobDao()
						.getByGuids("EntityGuid", EntityHelper.entityToList(task.getTaskDescriptionId()),
								"active = 1", null));
			}
			// The description is set even when the lookup found nothing, leaving it null.
			task.setDescription(description);

			// Activities load only when TASKACTIVITY_ACTIVE is set, which defaults to false. They
			// load with no extra filter, highest priority first.
			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASKACTIVITY_ACTIVE", false)) {
				task.setActivities(DaoFactory.getInstance().createTaskActivityDao().getByGuids("t_oid", EntityHelper.entityToList(task.getId()), "", "priority desc"));
			}

			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
					"TASK_HASFILES", true)) {
				task.setTaskFiles(DaoFactory.getInstance().createEntityBlobDao()
						.getByGuids("EntityGuid", EntityHelper.entityToList(task.getId()),
								"active = 1", null));
			}
		}

		return task;
	}

}
