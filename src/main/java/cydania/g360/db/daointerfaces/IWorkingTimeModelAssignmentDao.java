/*
 * Declares finding the working time model assignment of one resource by its id.
 */
package cydania.g360.db.daointerfaces;

import cydania.g360.data.state.WorkingTimeModelAssignment;

import java.util.UUID;

public interface IWorkingTimeModelAssignmentDao {
    WorkingTimeModelAssignment getAssignmentForResource(UUID resId);
}
