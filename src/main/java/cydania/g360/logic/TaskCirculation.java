/*
 * Decides whether a repeating task falls on a given date, based on a repeat mode and a start date.
 * isOnDate first rejects dates before the start. It then compares the date's weekday, day of month
 * or month with the start's, depending on the mode. getStringForMode returns the mode's label from
 * the string resources.
 */
package cydania.g360.logic;

import android.content.Context;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.util.DateHelpers;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TaskCirculation {
	
	public static final int MODE_DAY = 1;
	public static final int MODE_WEEKDAY = 2;
	public static final int MODE_WEEKLY = 3;
	public static final int MODE_MONTHLY = 4;
	public static final int MODE_YEAR= 5;
	
	private int mode;
	private Date start;

	public TaskCirculation(int mode, Date start) {
		super();
		this.mode = mode;
		this.start = start;
	}
	
	/**
	 * MODE_DAY matches every date from the start on, and so does any unknown mode. Example: start
	 * on the 31st with MODE_MONTHLY never matches a 30-day month. A yearly task started on 29
	 * February matches only leap years.
	 */
	public boolean isOnDate(Date date)
	{
		GregorianCalendar calendar = (GregorianCalendar) Calendar.getInstance();
		calendar.setTime(date);
		
		
		// Returns false when compareDate ranks start above the given date.
		if(DateHelpers.compareDate(start, date) > 0)
			return false;
		
		if(mode == MODE_WEEKDAY){
			// Calendar numbers Sunday as 1 and Saturday as 7, so weekends are skipped.
			if(calendar.get(Calendar.DAY_OF_WEEK) == 7 || calendar.get(Calendar.DAY_OF_WEEK) == 1)
				return false;
		}else if(mode == MODE_WEEKLY){
			// The date's fields are read before the same calendar is moved to start; reading them
			// afterwards would compare start with itself.
			int dayDate = calendar.get(Calendar.DAY_OF_WEEK);
			calendar.setTime(start);
			if(dayDate != calendar.get(Calendar.DAY_OF_WEEK))
				return false;
		}else if(mode == MODE_MONTHLY){
			int dayDate = calendar.get(Calendar.DAY_OF_MONTH);
			calendar.setTime(start);
			if(dayDate != calendar.get(Calendar.DAY_OF_MONTH))
				return false;
		}else if(mode == MODE_YEAR){
			int dayDate = calendar.get(Calendar.DAY_OF_MONTH);
			int monthDate = calendar.get(Calendar.MONTH);
			calendar.setTime(start);
			if(dayDate != calendar.get(Calendar.DAY_OF_MONTH))
				return false;
			if(monthDate != calendar.get(Calendar.MONTH))
				return false;
		}
		return true;
		
	}

	
	public String getStringForMode(Context context){
		switch (mode) {
		case MODE_DAY:
			return ActMoment.getCustomString(context, R.string.CIRCLE_Day);
		case MODE_MONTHLY:
			return ActMoment.getCustomString(context, R.string.CIRCLE_Monthly);
		case MODE_WEEKDAY:
			return ActMoment.getCustomString(context, R.string.CIRCLE_WeekDay);
		case MODE_WEEKLY:
			return ActMoment.getCustomString(context, R.string.CIRCLE_Weekly);
		case MODE_YEAR:
			return ActMoment.getCustomString(context, R.string.CIRCLE_Yearly);
		}
		
		// An unknown mode yields an empty label.
		return "";
	}
}
