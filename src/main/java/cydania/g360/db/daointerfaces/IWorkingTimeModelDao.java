/*
 * Declares a listing of all working time models.
 */
package cydania.g360.db.daointerfaces;

import cydania.g360.data.state.WorkingTimeModel;

import java.util.List;

public interface IWorkingTimeModelDao {
    List<WorkingTimeModel> getAllModels();
}
