/*
 * Lays out one month as grid cells, seven to a row and Monday first. Positions 0 to 6 are weekday
 * headers; the rest are days, padded with trailing days of the previous month and leading days of
 * the next. The constructor does all the date work once, storing the offset of day 1, both month
 * lengths and the cell count, and writes the month name and year into the activity's header view.
 * getView then maps each position to a day number from those stored values, and when a
 * CalendarViewData was given, it hands each real day cell to it to be filled.
 */
package cydania.g360.gui.task;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class CalendarAdapter extends BaseAdapter {

	private Activity context;

	/**
	 * Position of day 1 in the grid, counting the seven header cells; set in the constructor.
	 */
	private int offset = 0;

	/**
	 * Total cells: 42 is the header row plus five weeks, and 49 adds a sixth week.
	 */
	private int length = 42;

	private int monthLength = 29;

	private int monthLengthPrev = 30;

	private LayoutInflater vi = null;

	private int layout = 0;

	private int month = 0;

	private int year = 0;

	/**
	 * Stays null unless the constructor receives data; showPrevData guards its use.
	 */
	private CalendarViewData cvd = null;

	private boolean showPrevData = false;

	private int weekHeaderBGColor = R.drawable.bgblue;

	private int satHeaderBGColor = R.drawable.bgblue;

	private int sunHeaderBGColor = R.drawable.bgblue;

	private int weekBGColor = R.color.White;

	private int satBGColor = R.drawable.selector_grey;

	/**
	 * getView reads these background resource ids at call time, so the setters below affect only
	 * views created afterwards.
	 */
	private int sunBGColor = R.drawable.selector_grey;

	/**
	 * Creates the adapter for the given month; if calendarViewData is not
	 * null, it fills each day view with data.
	 * */
	public CalendarAdapter(Activity c, CalendarViewData calendarViewData,
			int resource, int month_, int year_) {
		layout = resource;
		month = month_;
		year = year_;
		context = c;
		Date d = new Date();
		d.setYear(year);
		d.setMonth(month);

		if (calendarViewData != null) {
			showPrevData = true;
			cvd = calendarViewData;
		}

		// Day 1 of the requested month; month is 0-based, as in Calendar.
		GregorianCalendar cal = new GregorianCalendar(year, month, 1);

		// The activity must already contain R.id.CalendarHeaderInfo1, or setText throws on the
		// null view.
		TextView cHeadInfo = (TextView) c
				.findViewById(R.id.CalendarHeaderInfo1);
		cHeadInfo.setText(getMonthStringForMonth(month) + " " + year);

		int temp = cal.get(Calendar.DAY_OF_WEEK);

		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7; this turns it into the number of blank
		// cells before day 1 in a Monday-first week, so Monday gives 0, Wednesday 2 and Sunday 6.
		if (temp == 1) {
			offset = 6;
		} else {
			offset = temp - 2;
		}
		// Skips the header row: a month starting on Wednesday gets offset 9, so position 9 shows
		// day 1.
		offset = offset + 7;

		monthLength = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

		// Five weeks hold 35 day cells, so a sixth row is needed only when blanks plus days exceed
		// 35. A Sunday start leaves 6 blanks and overflows with 30 or 31 days; a Saturday start
		// leaves 5 and overflows only with 31.
		if ((monthLength >= 30 && (cal.get(Calendar.DAY_OF_WEEK) == 1))
				|| (monthLength == 31 && (cal.get(Calendar.DAY_OF_WEEK) == 7))) {
			length = 49;
		} else {
			length = 42;
		}

		// The day stays 1, so this moves to the first of the previous month; for January, month -1
		// rolls back to December of the prior year under the calendar's default lenient handling.
		cal.set(Calendar.MONTH, month - 1);

		monthLengthPrev = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

		vi = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	}// CalendarAdapter()

	@Override
	public int getCount() {
		return this.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;

		// Header cells use the calendar_days layout, whose root is cast to TextView below; day
		// cells use the layout passed to the constructor, which must contain R.id.day.
		if (position <= 6) {
			v = vi.inflate(R.layout.calendar_days, parent, false);
		} else {
			v = vi.inflate(layout, parent, false);
		}

		int len = length;
		int customday = 0;

		if (position <= len) {

			if (position <= 6) {

				// first row of adapter with days of week

				if (position == 5) {
					v.setBackgroundResource(satHeaderBGColor);
					((TextView) v).setText(ActMoment.getCustomString(
							this.getActivity(), R.string.T_Samstag));
				} else if (position == 6) {
					v.setBackgroundResource(sunHeaderBGColor);
					((TextView) v).setText(ActMoment.getCustomString(
							this.getActivity(), R.string.T_Sonntag));
				} else {
					v.setBackgroundResource(weekHeaderBGColor);

					if (position == 0) {
						((TextView) v).setText(ActMoment.getCustomString(
								this.getActivity(), R.string.T_Montag));
					} else if (position == 1) {
						((TextView) v).setText(ActMoment.getCustomString(
								this.getActivity(), R.string.T_Dienstag));
					} else if (position == 2) {
						((TextView) v).setText(ActMoment.getCustomString(
								this.getActivity(), R.string.T_Mittwoch));
					} else if (position == 3) {
						((TextView) v).setText(ActMoment.getCustomString(
								this.getActivity(), R.string.T_Donnerstag));
					} else if (position == 4) {
						((TextView) v).setText(ActMoment.getCustomString(
								this.getActivity(), R.string.T_Freitag));
					}
				}

			} else {

				// With offset 9, position 7 gives -1, position 9 gives 1, and position 40 gives
				// 32.
				customday = (position - offset) + 1;

				TextView vTmp = (TextView) v.findViewById(R.id.day);

				if (customday <= monthLength && customday > 0) {
					vTmp.setText("" + customday);
					// These positions form the sixth column of each day row (position mod 7 equals
					// 5), the Saturday column; the next list is the Sunday column (mod 7 equals
					// 6).
					if ((position == 12) || (position == 19) || (position == 26)
							|| (position == 33) || (position == 40)
							|| (position == 47)) {
						v.setBackgroundResource(satBGColor);
						((TextView) v.findViewById(R.id.day))
								.setTypeface(Typeface.DEFAULT_BOLD);
						((TextView) v.findViewById(R.id.day)).setTextColor(this
								.getActivity().getResources()
								.getColor(R.color.Black));
					} else if ((position == 13) || (position == 20)
							|| (position == 27) || (position == 34)
							|| (position == 41) || (position == 48)) {
						v.setBackgroundResource(sunBGColor);
						((TextView) v.findViewById(R.id.day))
								.setTypeface(Typeface.DEFAULT_BOLD);
						((TextView) v.findViewById(R.id.day)).setTextColor(this
								.getActivity().getResources()
								.getColor(R.color.Black));
					} else {
						v.setBackgroundResource(weekBGColor);
						((TextView) v.findViewById(R.id.day)).setTextColor(this
								.getActivity().getResources()
								.getColor(R.color.Black));
						((TextView) v.findViewById(R.id.day))
								.setTypeface(Typeface.DEFAULT_BOLD);
					}

					// Receives the same day number as customday, with the 0-based month.
					if (showPrevData) {
						cvd.fillViewWithData(v, (position - offset) + 1,
								month, year);
					}

					// Packs the date into the view id as (day + 1) times a million, plus month
					// times 10000, plus year. Day 5 of month 2 in year Y gives 6000000 + 20000 +
					// Y, and the year must stay below 10000 to keep the parts apart.
					v.setId(((customday + 1) * 1000000) + (month * 10000) + year);
				} else if (customday <= 0) {// day of the previous month
					// Leading cell before day 1: with a 31-day previous month, customday 0 shows
					// 31 and -1 shows 30. It is tagged "last" and set non-clickable.
					vTmp.setText("" + (customday + monthLengthPrev));
					v.setClickable(false);
					v.setBackgroundResource(R.color.mainColor);
					v.setTag("last");

				} else if (customday > monthLength) { // day of the next month
					// Trailing cell after the month: customday 32 in a 31-day month shows 1, and
					// the cell is tagged "next".
					vTmp.setText("" + (customday - monthLength));
					v.setClickable(false);
					v.setBackgroundResource(R.color.mainColor);
					v.setTag("next");

				}

			}

		}

		return v;
	}

	public int getLayout() {
		return layout;
	}

	public CalendarViewData getCalendarViewData() {
		return cvd;
	}

	public Activity getActivity() {
		return context;
	}

	public int getMonth() {
		return month;
	}

	public int getYear() {
		return year;
	}

	public void setWeekHeaderBGColor(int weekHeaderBGColor) {
		this.weekHeaderBGColor = weekHeaderBGColor;
	}

	public void setSatHeaderBGColor(int satHeaderBGColor) {
		this.satHeaderBGColor = satHeaderBGColor;
	}

	public void setSunHeaderBGColor(int sunHeaderBGColor) {
		this.sunHeaderBGColor = sunHeaderBGColor;
	}

	public void setWeekBGColor(int weekBGColor) {
		this.weekBGColor = weekBGColor;
	}

	public void setSatBGColor(int satBGColor) {
		this.satBGColor = satBGColor;
	}

	public void setSunBGColor(int sunBGColor) {
		this.sunBGColor = sunBGColor;
	}

	/**
	 * Maps a 0-based month to its localized name; any value outside 0 to 11 falls back to January.
	 */
	public String getMonthStringForMonth(int month) {

		switch (month) {
		case 0:
			return ActMoment.getCustomString(this.getActivity(),
					R.string.CAL_JAN);
		case 1:
			return ActMoment.getCustomString(this.getActivity(),
					R.string.CAL_FEB);
		case 2:
			return ActMoment.getCustomString(this.getActivity(),
					R.string.CAL_MAR);
		case 3:
			return ActMoment.getCustomString(this.getActivity(),
					R.string.CAL_APR);
		case 4:
			return ActMoment.getCustomString(this.getActivity(),
					R.string.CAL_MAI);
		case 5:
			return ActMoment.getCustomString(this.getActivity(),
					R.string.CAL_JUN);
		case 6:
			return ActMoment.getCustomString(this.getActivity(),
					R.string.CAL_JUL);
		case 7:
			return ActMoment.getCustomString(this.getActivity(),
					R.string.CAL_AUG);
		case 8:
			return ActMoment.getCustomString(this.getActivity(),
					R.string.CAL_SEP);
		case 9:
			return ActMoment.getCustomString(this.getActivity(),
					R.string.CAL_OKT);
		case 10:
			return ActMoment.getCustomString(this.getActivity(),
					R.string.CAL_NOV);
		case 11:
			return ActMoment.getCustomString(this.getActivity(),
					R.string.CAL_DEZ);
		default:
			return ActMoment.getCustomString(this.getActivity(),
					R.string.CAL_JAN);
		}
	}

}
