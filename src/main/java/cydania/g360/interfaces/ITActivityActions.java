/*
 * Declares persistence calls for task activity entries and task activities. Updating and deleting
 * an entry return a boolean, while saving a new TActivity also takes a customer name and a tour
 * id.
 */
package cydania.g360.interfaces;

import cydania.g360.data.task.TActivity;
import cydania.g360.data.task.TaskActivity;
import cydania.g360.data.task.TaskActivityEntry;

public interface ITActivityActions {

    public void saveTaskActivityEntry(TaskActivityEntry tae);

    public boolean updateTaskActivityEntry(TaskActivityEntry tae);

    public boolean deleteTaskActivityEntry(TaskActivityEntry tae);

    public void updateTaskActivity(TaskActivity ta);

    public void saveNewTaskActivity(TActivity TActivity, String customerName, int tourId);

}
