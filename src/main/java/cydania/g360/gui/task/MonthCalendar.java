/*
 * Drives a month view inside an activity. The constructor inflates the calendar layout into a
 * container and keeps its GridView. setCalendarAdapter installs a CalendarAdapter, remembers its
 * month and year, and wires the header and buttons to this object; it must run before any
 * navigation, since the activity reference is null until then. Month changes build a fresh
 * adapter, with the activity as the data source, and pass it back through setCalendarAdapter. The
 * previous, next and add buttons call into the activity, which must be an ActTaskManager.
 */
package cydania.g360.gui.task;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import cydania.g360.R;
import cydania.g360.activities.ActTaskManager;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.Calendar;
import java.util.Date;

public class MonthCalendar extends LinearLayout implements View.OnClickListener {

	private int month = 0;

	private int year = 0;

	private Activity context = null;

	private GridView calendar = null;

	/**
	 * Creates a new virtual calendar on the current view.
	 * */
	public MonthCalendar(Activity c, ViewGroup container) {
		super(c);

		LayoutInflater vi = (LayoutInflater) c
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Attaches the inflated layout to container, not to this LinearLayout, so the GridView is
		// looked up through the activity afterwards.
		vi.inflate(R.layout.calendar, container);

		calendar = (GridView) c.findViewById(R.id.gridview);
	}

	public void setCalendarAdapter(CalendarAdapter a) {
		calendar.setAdapter(a);
		month = a.getMonth();
		year = a.getYear();
		context = a.getActivity();

		// Runs again on every month change; each call replaces the same listeners.
		context.findViewById(R.id.CalendarButtonLast).setOnClickListener(this);
		context.findViewById(R.id.CalendarButtonNext).setOnClickListener(this);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// The add button is shown only when the shared preference ALLOW_NEW_TASK is true, and it
		// stays hidden if the preference is absent.
		if (prefs.getBoolean("ALLOW_NEW_TASK", false)) {
			context.findViewById(R.id.LLCalendarButtonAdd).setVisibility(
					View.VISIBLE);
			context.findViewById(R.id.CalendarButtonAdd)
					.setOnClickListener(this);
		}
		context.findViewById(R.id.LLCalendarHeaderInfo)
				.setOnClickListener(this);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		calendar.setOnItemClickListener(listener);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.CalendarButtonLast) {
			((ActTaskManager) this.context).handleLeftAction();
		} else if (id == R.id.CalendarButtonNext) {
			((ActTaskManager) this.context).handleRightAction();
		} else if (id == R.id.LLCalendarHeaderInfo) {
			setToCurrentMonth();
		} else if (id == R.id.CalendarButtonAdd) {
			((ActTaskManager) this.context).handleNewTaskClick(0L);
		} else {
			Logger.error("Calendar | No action implemented (onClick())");
		}
	}

	public int getMonth() {
		return month;
	}

	public int getYear() {
		return year;
	}

	public void setToPreviousMonth() {
		int newMonth = this.month - 1;
		int newYear = this.year;

		// Wraps January back to December of the prior year: month 0 of year Y becomes month 11 of
		// Y - 1.
		if (newMonth < 0) {
			newYear--;
			newMonth = 11;
		}

		// Passing the activity as CalendarViewData means ActTaskManager fills each day cell.
		setCalendarAdapter(new CalendarAdapter(context, (ActTaskManager) context,
				R.layout.calendar_element, newMonth, newYear));
	}

	public void setToNextMonth() {
		int newMonth = this.month + 1;
		int newYear = this.year;

		// Month 11 rolls over to month 0 of the next year.
		if (newMonth > 11) {
			newYear++;
			newMonth = 0;
		}

		setCalendarAdapter(new CalendarAdapter(context, (ActTaskManager) context,
				R.layout.calendar_element, newMonth, newYear));
	}

	public void setToCurrentMonth() {
		Calendar c = Calendar.getInstance();
		// Takes the time from Controller's clock rather than the system clock, so "current"
		// follows that source.
		c.setTime(new Date(Controller.get().clock_getCurrentTimeMillis()));

		// Returns early when the calendar already shows the current month, so no new adapter is
		// built.
		if (c.get(Calendar.YEAR) == this.year) {
			if (c.get(Calendar.MONTH) == this.month) {
				return;
			}
		}

		setCalendarAdapter(new CalendarAdapter(context, (ActTaskManager) context,
				R.layout.calendar_element, c.get(Calendar.MONTH), c
						.get(Calendar.YEAR)));

	}

}
