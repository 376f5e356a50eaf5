/*
 * Declares a listing of all task descriptions together with their files.
 */
package cydania.g360.db.daointerfaces;

import cydania.g360.data.task.TaskDescription;

import java.util.List;

public interface ITaskDescriptionDao {
    List<TaskDescription> getAllWithFiles();
}
