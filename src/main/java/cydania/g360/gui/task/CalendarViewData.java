package cydania.g360.gui.task;

import android.view.View;

/**
 * Implemented by whoever supplies per-day content. CalendarAdapter calls it only for days inside
 * the shown month.
 */
public interface CalendarViewData {

	/**
	 * Fills the given calendar day view with data for the given date.
	 * 
	 * @param v
	 *            The view of the calendar day.
	 * @param actDay
	 *            The day of the month.
	 * @param actMonth
	 *            The month (0-based).
	 * @param actYear
	 *            The year.
	 * */
	public void fillViewWithData(View v, int actDay, int actMonth, int actYear);

}
