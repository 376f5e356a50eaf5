/*
 * Declares a listing of the tours for the day of a given date-time value.
 */
package cydania.g360.db.daointerfaces;

import cydania.g360.data.task.Tour;

import java.util.List;

public interface ITourDao {
	List<Tour> getDayTours(long currentDateTime);
}
