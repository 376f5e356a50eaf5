/*
 * Declares loading a task with all its data, given an Android Context.
 */
package cydania.g360.db.daointerfaces;

import android.content.Context;

import cydania.g360.data.task.Task;

import java.util.UUID;

public interface ITaskDao {
    Task getTaskWithAllData(UUID taskId, Context context);
}
