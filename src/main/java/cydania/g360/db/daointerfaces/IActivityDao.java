/*
 * Declares the lookup of activities that belong to one task description id.
 */
package cydania.g360.db.daointerfaces;

import cydania.g360.data.task.TActivity;

import java.util.List;
import java.util.UUID;

public interface IActivityDao {
    List<TActivity> getActivitiesForTaskDescriptionId(UUID tdId);
}
