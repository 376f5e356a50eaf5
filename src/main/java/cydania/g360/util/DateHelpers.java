/*
 * Static helpers for turning date strings into epoch milliseconds and back into display text, for
 * shifting between UTC and local wall-clock time, and for day, week and month arithmetic on `Date`
 * values. Every method builds its own `SimpleDateFormat` or `Calendar` per call, and the only
 * fields are constants, so calls share no state. Unless a method sets a zone, formatters and
 * calendars use the device's default time zone and locale. Parsing methods catch failures and
 * return 0, -1, null or the input unchanged rather than throwing.
 */
package cydania.g360.util;

import android.content.Context;
import android.util.Log;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;

import dravaria.android.aMobis.dualClient.Controller;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DateHelpers {

	public static final int FIELD_DAY = 1;
	public static final int FIELD_MONTH = 2;
	public static final int FIELD_YEAR = 3;
	public static final int FIELD_HOUR = 4;
	public static final int FIELD_MINUTE = 5;
	public static final int FIELD_SECOND = 6;
	public static final int FIELD_MILLI = 7;

	public static final int DATEMODE_DD_MM_YYYY = 1;
	public static final int DATEMODE_WD_DD_MM_YYYY = 2;
	public static final int DATEMODE_WD_DD_MM = 3;
	public static final int DATEMODE_DD_MM = 4;

	public static final int TIMEMODE_DD_HH_MM_SS = 1;
	public static final int TIMEMODE_DD_HH_MM = 2;
	public static final int TIMEMODE_DD_HH = 3;
	public static final int TIMEMODE_HH_MM_SS = 4;
	public static final int TIMEMODE_HH_MM = 5;
	public static final int TIMEMODE_MM_SS = 6;

	public static final int CULTURE_EN_US = 8;
	public static final int CULTURE_DE_DE = 9;

	public static final long MILLIS_SECOND = 1000L;
	public static final long MILLIS_MINUTE = 60000L;
	public static final long MILLIS_HOUR = 3600000L;
	public static final long MILLIS_DAY = 86400000L;

	/**
	 * Chooses the pattern by whether the text contains a dot, so both dotted day-first text and
	 * dash-separated year-first text are accepted; the formatter has no zone set, so the
	 * wall-clock text is read in the default zone.
	 */
	public static long parseUTCDateString(String dateStr) {

		String pattern = "yyyy-MM-dd HH:mm:ss";
		if (dateStr.contains("."))
			pattern = "dd.MM.yyyy HH:mm";

		return parseUTCDateString(dateStr, pattern);
	}
	
	/**
	 * A dash-style string is reparsed and reformatted as dotted text, with seconds dropped. If
	 * parsing fails, `getDateFromString` returns null, `format(null)` throws, and the catch hands
	 * back the input unchanged.
	 */
	public static String changeDateFormat(String dateStr) {
		
		if(!dateStr.contains(".")) {
			String pattern = "dd.MM.yyyy HH:mm";
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			
			try {
				Date date = getDateFromString(dateStr, "yyyy-MM-dd HH:mm:ss");
				String output = sdf.format(date);
				return output;
			} catch (Exception e) {
				e.printStackTrace();
				return dateStr;
			}
		} else return dateStr;
		
		
		
	}

	/**
	 * Returns 0 when parsing fails, so callers see 0 as the failure value.
	 */
	public static long parseUTCDateString(String dateStr, String pattern) {

		SimpleDateFormat utcFormat = new SimpleDateFormat(pattern);
		try {
			return utcFormat.parse(dateStr).getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return 0;
	}

	/**
	 * The shift is the raw offset plus a fixed hour when the instant falls in daylight time.
	 * Paired with `parseUTCDateString`, which reads UTC wall-clock text as if it were local,
	 * adding the offset moves it to the local wall clock. For example, "14:00" UTC at +1 raw with
	 * daylight time gives 16:00.
	 */
	public static String getLocalDateTimeSimpleFromUTCDate(long utc)
	{

		Date date = new Date(utc);

		long local = date.getTime()
				+ (TimeZone.getDefault().inDaylightTime(date) ? TimeZone
						.getDefault().getRawOffset() + 3600000L : TimeZone
						.getDefault().getRawOffset());

		SimpleDateFormat local_date = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		local_date.setTimeZone(TimeZone.getDefault());

		return local_date.format(new Date(local));
	}

	/**
	 * Compact UTC stamp with an underscore between date and time, usable in file names.
	 */
	public static String getCurrentUTCTime() {

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(new Date());
	}

	/**
	 * Two-step conversion; a parse failure yields 0, which is then shifted and formatted like any
	 * other instant.
	 */
	public static String getLocalDateTimeStringFromUtcDateTimeString(String simpleUTCstring) {

		long date = parseUTCDateString(simpleUTCstring);

		return getLocalDateTimeSimpleFromUTCDate(date);
	}

	/**
	 * Parses full date-time text as UTC and adds the default zone's offset for that instant. It
	 * then copies hour, minute and second, read in the default zone, onto today's date.
	 * Milliseconds stay those of the moment of the call. Returns 0 if the text cannot be parsed.
	 */
	public static long getLocalTimeFromUTCTime_Trimble(String simpleUTCTimeString) {

		if(!simpleUTCTimeString.contains(":"))
			simpleUTCTimeString = insertColons(simpleUTCTimeString);
				
		long time = 0;
		SimpleDateFormat utc_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		utc_format.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date utc_date = null;

		try {
			utc_date = utc_format.parse(simpleUTCTimeString);
			int offset = TimeZone.getDefault().getOffset(utc_date.getTime());
			utc_format.setTimeZone(TimeZone.getDefault());

			time = new Date(utc_date.getTime() + offset).getTime();

			// fit time to now
			Calendar now = Calendar.getInstance();
			Calendar toConvert = Calendar.getInstance();
			now.setTimeInMillis(time);

			toConvert.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
			toConvert.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
			toConvert.set(Calendar.SECOND, now.get(Calendar.SECOND));

			time = toConvert.getTimeInMillis();

		} catch (ParseException e) {
			Logger.warning("ERROR PARSING UTC TIME!", e);
		}

		return time;
	}

	/**
	 * Takes a bare UTC time of day, either HH:mm:ss or six digits, and returns that moment today
	 * in local time, using today's offset. Example: "083000" becomes "08:30:00", parsed as
	 * 30,600,000 ms on the epoch day; at +2h the offset of 7,200,000 gives 37,800,000, which reads
	 * as 10:30:00 in UTC, so today at 10:30:00 local is returned. Returns 0 on a parse failure.
	 */
	public static long getLocalTimeFromUTCTime(String simpleUTCTimeString) {

		if(!simpleUTCTimeString.contains(":"))
			simpleUTCTimeString = insertColons(simpleUTCTimeString);
		
		long time = 0;
		SimpleDateFormat utc_format = new SimpleDateFormat("HH:mm:ss");
		utc_format.setTimeZone(TimeZone.getTimeZone("UTC"));
		Date utc_date = null;

		try {
			utc_date = utc_format.parse(simpleUTCTimeString);
			int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
			utc_format.setTimeZone(TimeZone.getDefault());

			time = new Date(utc_date.getTime() + offset).getTime();

			// fit time to now; time already holds the local time of day, so its fields are read in UTC
			Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
			Calendar toConvert = Calendar.getInstance();
			now.setTimeInMillis(time);

			toConvert.set(Calendar.HOUR_OF_DAY, now.get(Calendar.HOUR_OF_DAY));
			toConvert.set(Calendar.MINUTE, now.get(Calendar.MINUTE));
			toConvert.set(Calendar.SECOND, now.get(Calendar.SECOND));

			time = toConvert.getTimeInMillis();

		} catch (ParseException e) {
			Logger.warning("ERROR PARSING UTC TIME!", e);
		}

		return time;
	}
	
	/**
	 * Splits after the second and fourth characters, so "083000" becomes "08:30:00". The input
	 * needs at least four characters or `substring` throws.
	 */
	private static String insertColons(String simpleUTCTimeString) {
		
		String time = String.format("%s%s%s%s%s", simpleUTCTimeString.substring(0, 2), ":", simpleUTCTimeString.substring(2, 4), ":", simpleUTCTimeString.substring(4, simpleUTCTimeString.length()));
		return time;
	}
	
	/**
	 * Local time with underscores only, so the result can serve as a file name.
	 */
	public static String getDateTimeFileName(long time)
	{
		SimpleDateFormat local_date = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
		local_date.setTimeZone(TimeZone.getDefault());
		return local_date.format(new Date(time));
	}
	
	/**
	 * Mode 7 yields "KW" plus the week number, modes 8 and 9 yield the full month name and year in
	 * the default locale, and any other mode yields the day as dd_MM_yyyy.
	 */
	public static String getDateFileName(int mode, long time)
	{
		SimpleDateFormat local_date = new SimpleDateFormat("dd_MM_yyyy");
		local_date.setTimeZone(TimeZone.getDefault());
		
		switch(mode) {
		
		case 7:
			return "KW" + getKWfromTime(time);
		case 8:
		case 9:
			SimpleDateFormat mon_date = new SimpleDateFormat("MMMM_yyyy");
			mon_date.setTimeZone(TimeZone.getDefault());
			return mon_date.format(new Date(time));
		default:
			return local_date.format(new Date(time));
		}
	}

	/**
	 * A null pattern falls back to a US-style month-first, 12-hour pattern whose am/pm marker
	 * depends on the default locale. Returns null when the text does not match.
	 */
	public static Date getDateFromString(String dateString, String dateFormatPattern) {

		if(dateFormatPattern == null) dateFormatPattern = "M/d/yyyy h:mm:ss aa";
		
		SimpleDateFormat dateFormat = new SimpleDateFormat(dateFormatPattern, Locale.getDefault());

		Date result = null;
		try {
			result = dateFormat.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return result;
	}

	/**
	 * Same offset rule as `getLocalDateTimeSimpleFromUTCDate`, returned as milliseconds instead of
	 * text.
	 */
	public static long getLocalDateTimeFromUTCDate(long utc) {

		Date date = new Date(utc);

		long local = date.getTime()
				+ (TimeZone.getDefault().inDaylightTime(date) ? TimeZone
						.getDefault().getRawOffset() + 3600000L : TimeZone
						.getDefault().getRawOffset());

		return local;
	}
	
	public static Date getLocalDateFromUTCDate(Date utc) {

		long local = getLocalDateTimeFromUTCDate(utc.getTime());

		return new Date(local);
	}

	/**
	 * Inverse of `getLocalDateTimeFromUTCDate`. The daylight check is applied to the local value
	 * as though it were an instant, so near a daylight switch the two may not round-trip exactly.
	 */
	public static long getUTCDateTimeFromLocalDate(long local) {

		Date date = new Date(local);

		long utc = date.getTime()
				- (TimeZone.getDefault().inDaylightTime(date) ? TimeZone
						.getDefault().getRawOffset() + 3600000L : TimeZone
						.getDefault().getRawOffset());

		return utc;
	}
	
	public static Date getUTCDateFromLocalDate(Date local) {

		long utc = getUTCDateTimeFromLocalDate(local.getTime());

		return new Date(utc);
	}

	/**
	 * Returns -1 if the text is not dd.MM.yyyy HH:mm:ss; parsed in the default zone.
	 */
	public static long parseStringDateTime(String dateString) {

		SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		long time = -1;
		try {
			time = dateFormat.parse(dateString).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return time;
	}

	/**
	 * Yields the time of day on the epoch day in the default zone, so the result is that time's
	 * offset from that day's midnight minus the zone offset. Returns -1 on failure.
	 */
	public static long parseStringTime(String dateString) {

		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
		long time = -1;
		try {
			time = dateFormat.parse(dateString).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return time;
	}

	public static Date parseStringDate(String dateString, boolean useTime) {
		
		Calendar cal = Calendar.getInstance();
		
		// After normalizing, the text must be dd.MM.yyyy, followed by " HH:mm" or " HH:mm:ss" when
		// useTime is set. Without useTime, text from the first space after the year is ignored,
		// and the time of day stays at now.
		dateString = changeDateFormat(dateString);
		
		// The day is the text before the first dot and the month the text before the second. Text
		// that lacks these pieces throws `StringIndexOutOfBoundsException` or
		// `NumberFormatException`, and neither is caught here.
		String day = dateString.substring(0, dateString.indexOf('.'));
		cal.set(Calendar.DAY_OF_MONTH, Integer.parseInt(day));

		String sub = dateString.substring(dateString.indexOf('.') + 1);

		String month = sub.substring(0, sub.indexOf('.'));
		// `Calendar.MONTH` is zero-based, so "03" is stored as 2.
		cal.set(Calendar.MONTH, Integer.parseInt(month) - 1);

		sub = sub.substring(sub.indexOf('.') + 1);

		// Without a time, hour, minute, second and millisecond stay at their values from the
		// moment of the call.
		if (!useTime) {
			if (sub.indexOf(' ') >= 0)
				sub = sub.substring(0, sub.indexOf(' '));
			cal.set(Calendar.YEAR, Integer.parseInt(sub));
		} else {

			String year = sub.substring(0, sub.indexOf(' '));
			cal.set(Calendar.YEAR, Integer.parseInt(year));

			sub = sub.substring(sub.indexOf(' ') + 1);

			String hour = sub.substring(0, sub.indexOf(':'));
			cal.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hour));

			sub = sub.substring(sub.indexOf(':') + 1);

			// Any seconds after a second colon are dropped; seconds and milliseconds are forced to
			// 0 below.
			String minute = sub;
			if (sub.contains(":"))
				minute = sub.substring(0, sub.indexOf(':'));

			cal.set(Calendar.MINUTE, Integer.parseInt(minute));
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);
			
			
		}

		return cal.getTime();
	}

	/**
	 * @param millis
	 * @param mode
	 *            1= 00.00.(0000) / 2=Wd 00.00.(0000)
	 * @param context
	 * @return
	 */
	public static String getDateFromTime(long millis, int mode, Context context) {

		// The output is built as an optional localized weekday and a space, then zero-padded
		// "dd.MM.", then the year for the year-bearing modes. DATEMODE_DD_MM therefore ends with a
		// dot, and mode 3 gives something like "<weekday> 05.03.".
		String rc = "";

		Date date = new Date(millis);

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		if (mode == DATEMODE_WD_DD_MM_YYYY || mode == DATEMODE_WD_DD_MM) {

			String weekday = "";
			switch (cal.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				weekday = ActMoment.getCustomString(context, R.string.T_Sonntag);
				break;
			case Calendar.MONDAY:
				weekday = ActMoment.getCustomString(context, R.string.T_Montag);
				break;
			case Calendar.TUESDAY:
				weekday = ActMoment.getCustomString(context, R.string.T_Dienstag);
				break;
			case Calendar.WEDNESDAY:
				weekday = ActMoment.getCustomString(context, R.string.T_Mittwoch);
				break;
			case Calendar.THURSDAY:
				weekday = ActMoment.getCustomString(context, R.string.T_Donnerstag);
				break;
			case Calendar.FRIDAY:
				weekday = ActMoment.getCustomString(context, R.string.T_Freitag);
				break;
			case Calendar.SATURDAY:
				weekday = ActMoment.getCustomString(context, R.string.T_Samstag);
				break;
			}
			weekday += " ";
			rc += weekday;

		}

		String dayStr = "";
		if (cal.get(Calendar.DAY_OF_MONTH) < 10)
			dayStr += "0";
		dayStr += cal.get(Calendar.DAY_OF_MONTH);
		dayStr += ".";

		String monthStr = "";
		if (cal.get(Calendar.MONTH) + 1 < 10)
			monthStr += "0";
		monthStr += cal.get(Calendar.MONTH) + 1;
		monthStr += ".";

		rc += dayStr + monthStr;

		if (mode == DATEMODE_DD_MM_YYYY || mode == DATEMODE_WD_DD_MM_YYYY) {
			rc += cal.get(Calendar.YEAR);
		}

		return rc;
	}

	public static String getDateTimeFromTime(long millis,
			Context context) {

		// Defaults to including seconds.
		return getDateTimeFromTime(millis, context, true);
	}

	public static String getDateTimeFromTime(long millis, Context context, boolean useSeconds) {

		return getDateFromTime(millis, DATEMODE_DD_MM_YYYY, context) + " "
				+ getDaytimeFromTime(millis, useSeconds ? TIMEMODE_HH_MM_SS : TIMEMODE_HH_MM);
	}
	
	/**
	 * Day and month without the year, then HH:mm, for example "05.03. 14:07".
	 */
	public static String getDateTimeSimpleFromTime(long millis, Context context) {

		return getDateFromTime(millis, DATEMODE_DD_MM, context) + " "
				+ getDaytimeFromTime(millis, TIMEMODE_HH_MM);
	}
	
	public static String getDateTimeSimpleWithYearFromTime(long millis, Context context) {

		return getDateFromTime(millis, DATEMODE_DD_MM_YYYY, context) + " "
				+ getDaytimeFromTime(millis, TIMEMODE_HH_MM);
	}

	/**
	 * Zero-padded 24-hour HH:mm in the default zone. Seconds are appended only for
	 * TIMEMODE_HH_MM_SS, and every other mode value gives HH:mm.
	 */
	public static String getDaytimeFromTime(long millis, int mode) {

		Date date = new Date(millis);

		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		String rc = "";

		if (cal.get(Calendar.HOUR_OF_DAY) < 10)
			rc += "0";
		rc += cal.get(Calendar.HOUR_OF_DAY);
		rc += ":";

		if (cal.get(Calendar.MINUTE) < 10)
			rc += "0";
		rc += cal.get(Calendar.MINUTE);

		if (mode == TIMEMODE_HH_MM_SS) {

			rc += ":";

			if (cal.get(Calendar.SECOND) < 10)
				rc += "0";
			rc += cal.get(Calendar.SECOND);
		}

		return rc;
	}

	/**
	 * Compares calendar days only, ignoring the time of day. Returns -1, 0 or 1 after checking
	 * year, then month, then day in the default zone.
	 */
	public static int compareDate(Date date1, Date date2){

		Calendar cal1 = getCalendar(date1);
		Calendar cal2 = getCalendar(date2);

		int year1 = cal1.get(Calendar.YEAR);
		int year2 = cal2.get(Calendar.YEAR);
		int month1 = cal1.get(Calendar.MONTH);
		int month2 = cal2.get(Calendar.MONTH);
		int day1 = cal1.get(Calendar.DAY_OF_MONTH);
		int day2 = cal2.get(Calendar.DAY_OF_MONTH);

		if(year1 == year2){

			if(month1 == month2){
				if(day1 == day2){
					return 0;
				} else if (day1 < day2){
					return -1;
				} else {
					return 1;
				}
			} else if(month1 < month2){
				return -1;
			} else {
				return 1;
			}
		} else if (year1 < year2){
			return -1;
		} else {
			return 1;
		}
	}
	
	
	 /**
     * Creates a list of the dates of the week.
     *
     * @param date any date in the week to get the list for
     */
    public static List<Date> calculateCalendarWeek(Date date){
        // Always seven entries, Monday through Sunday, each keeping the input's time of day.
        List<Date> dates = new ArrayList<Date>();
        date = getFirstDayOfWeek(date);
        dates.add(date);
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        for (int i = 0; i < 6; i++) {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            dates.add(cal.getTime());
        }
        return dates;
    }
    
    public static String generate_CultureInvariant_String(Date date) {
    	
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(date);
    	
    	// Format: MM/dd/yyyy HH:mm:ss
        String minute, month, day, seconds, hours, year;
                      
        // Each field is zero-padded to two digits, and the hour is 24-hour, read in the default
        // zone.
        if ((cal.get(Calendar.MONTH) + 1) < 10)
        	month = "0" + (cal.get(Calendar.MONTH) + 1);
        else
        	month = "" + (cal.get(Calendar.MONTH) + 1);
        
        if (cal.get(Calendar.DAY_OF_MONTH) < 10)
        	day = "0" + cal.get(Calendar.DAY_OF_MONTH);
        else
        	day = "" + cal.get(Calendar.DAY_OF_MONTH);

        year = "" + cal.get(Calendar.YEAR);

        if (cal.get(Calendar.HOUR_OF_DAY) < 10)
        	hours = "0" + cal.get(Calendar.HOUR_OF_DAY);
        else
        	hours = "" + cal.get(Calendar.HOUR_OF_DAY);

        if (cal.get(Calendar.MINUTE) < 10) 
        	minute = "0" + cal.get(Calendar.MINUTE);
        else
        	minute = "" + cal.get(Calendar.MINUTE);
        
        if (cal.get(Calendar.SECOND) < 10) 
        	seconds = "0" + cal.get(Calendar.SECOND);
        else
        	seconds = "" + cal.get(Calendar.SECOND);
            
        
        return month+"/"+day+"/"+year+" "+hours+":"+minute+":"+seconds;  					
    }   
    
    /**
     * Week numbering follows the `Calendar` for `Locale.GERMAN`. The log line records the minimal
     * days in the first week that this calendar uses.
     */
    public static int getKWfromTime(long millis) {
    	
    	Date date = new Date(millis);
    	Calendar cal = Calendar.getInstance(Locale.GERMAN);
    	cal.setTime(date);
    	
    	Log.i("DATETEST", "DAYS IN FIRST WEEK: " + cal.getMinimalDaysInFirstWeek());
    	
    	return cal.get(Calendar.WEEK_OF_YEAR);
    	
		
    }
    
    public static String getKWString(Date dStart, Date dEnd) {
    	
    	Calendar cStart = Calendar.getInstance();
    	cStart.setTime(dStart);
    	    	
    	Calendar cEnd = Calendar.getInstance();
    	cEnd.setTime(dEnd);
    	
    	// Only the month is compared, not the year. A same-month range prints the start day alone
    	// and then the full end date; otherwise both ends print as dd.MM with no year.
    	if(cStart.get(Calendar.MONTH) == cEnd.get(Calendar.MONTH)) {
    		
    		SimpleDateFormat sdf = new SimpleDateFormat("dd");
    		sdf.setTimeZone(TimeZone.getDefault());
    		
    		String rc = "" + sdf.format(dStart);
    		
    		sdf = new SimpleDateFormat("dd.MM.yyyy");
    		sdf.setTimeZone(TimeZone.getDefault());
    		
    		rc += " - " + sdf.format(dEnd);
    		
    		return rc;
    		
    	} else {
    		
    		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM");
    		sdf.setTimeZone(TimeZone.getDefault());
    		
    		return sdf.format(dStart) + " - " + 
    				sdf.format(dEnd);
    		
    	}
    

    	
    			
    }
    
    public static Date getFirstDayOfWeek(Date date){
        Date firstDayOfWeekDate;
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);

        // `DAY_OF_WEEK` runs 1 for Sunday to 7 for Saturday. Sunday is raised to 8, and
        // subtracting 2 gives the number of days since Monday. For example, Wednesday (4) gives 2,
        // so the date moves back two days; the time of day is kept.
        int dateValue = cal.get(GregorianCalendar.DAY_OF_WEEK);
        if(dateValue == 1)
            dateValue += 7; //make sunday the last day of week
        dateValue -= 2; //now we have a value 0=monday; 1=tuesday .. 6=sunday

        cal.add(GregorianCalendar.DATE, (dateValue * -1));
        firstDayOfWeekDate = cal.getTime();

        return firstDayOfWeekDate;
    }
    
    /**
     * Only the day field changes; the time of day is kept.
     */
    public static Date getFirstDayOfMonth(Date date) {
    	
    	GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(date);
        cal.set(GregorianCalendar.DAY_OF_MONTH, 1);
        
        return cal.getTime();
    }
    
    public static Date addUnitToDate(Date date, int field, int amount) {
    	
    	GregorianCalendar cal = new GregorianCalendar();
    	cal.setTime(date);
    	
    	// FIELD_SECOND, FIELD_MILLI and any other value match no case, so the date is returned
    	// unchanged.
    	switch (field) {
    	case FIELD_DAY:
    		cal.add(GregorianCalendar.DATE, amount);
    		break;
    	case FIELD_HOUR:
    		cal.add(GregorianCalendar.HOUR_OF_DAY, amount);
    		break;
    	case FIELD_MINUTE:
    		cal.add(GregorianCalendar.MINUTE, amount);
    		break;
    	case FIELD_MONTH:
    		cal.add(GregorianCalendar.MONTH, amount);
    		break;
    	case FIELD_YEAR:
    		cal.add(GregorianCalendar.YEAR, amount);
    		break;
		}
    	
    	return cal.getTime();
    	
    }

	/**
	 * 
	 * @param millis
	 * @param mode
	 *            1=dh m s
	 *            2=d h m
	 *            3=d h
	 *            4=h m s
	 *            5=h m
     *            6=m s
	 * @return
	 */
	public static String getDurationStringFromMillis(long millis, int mode, String unitsString) {

		// `unitsString` is expected as four labels separated by semicolons, for days, hours,
		// minutes and seconds. A null string throws inside the try and leaves `units` null, and
		// any count other than four falls back to d, h, m and s.
		String text = "";

		String[] units = null;
		try {
			units = unitsString.split(";");

		} catch (Exception e) { }

		// Example: 93,784,000 ms gives 4 seconds, 3 minutes, 2 hours within the day, and 1 day.
		// Mode 1 prints "01d02h03m04s", mode 3 prints "01d02h", and mode 4 prints "26h03m04s",
		// because modes 4 and 5 use total hours instead of hours within the day.
		long sec = (millis / 1000) % 60;
		long min = (millis / 60000) % 60;
		long std = 0;

			std = (millis / 3600000) % 24;

		if (mode == 5 || mode == 4)
			std = millis / 3600000;

		long days = millis / 86400000;
		
		if (mode == 2 || mode == 3 || mode == 1) {

			// Each part is padded to at least two digits, and zero or negative values print as
			// "00".
			if(days > 0){
				if (days < 10)
					text += "0";
				text += days;
			} else
				text += "00";
			
			text += units != null && units.length == 4 ? units[0] : "d";
		}

		if (mode == 2 || mode == 3 || mode == 1 || mode == 5 || mode == 4) {

			if(std > 0){
				if (std < 10)
					text += "0";
				text += std;
			} else
				text += "00";
			
			text += units != null && units.length == 4 ? units[1] : "h";
		}

		if (mode == 2 || mode == 1 || mode == 5 || mode == 4 || mode == 6) {

			if(min > 0){
				if (min < 10)
					text += "0";
				text += min;
			} else
				text += "00";

			text += units != null && units.length == 4 ? units[2] : "m";
		}

		if (mode == 1 || mode == 6 || mode == 4) {

			if(sec > 0){
				if (sec < 10)
					text += "0";
				text += sec;
			} else 
				text += "00";

			text += units != null && units.length == 4 ? units[3] : "s";
		}

		return text;

	}

	/**
	 * 
	 * @param minutes
	 * @param asDecimal false for hours and minutes
	 * @return
	 */
	public static String getDurationString(int minutes, boolean asDecimal, String unitsString) {

		// Only labels 1 and 2 of a four-label units string are used. The decimal form uses a comma
		// and truncates hundredths: 135 minutes gives "2,25h" and 5 minutes gives "0,08h". The
		// other form gives "02h15m" for 135 minutes.
		String text = "";
		String[] units = null;
		
		try {
			units = unitsString.split(";");
			
		} catch( Exception e) { e.printStackTrace();}
	
		if (asDecimal) {

			text = minutes / 60 + ",";
			int hundretds = (minutes % 60 * 100) / 60;

			if (hundretds < 10)
				text += "0";

			text += hundretds;

			if(units != null && units.length == 4)
				text += units[1];
			else
				text += "h";

		} else {

			int hours = minutes / 60;
			if (hours < 10)
				text += "0";
			text += hours;
			
			if(units != null && units.length == 4)
				text += units[1];
			else
				text += "h";

			int minutes_clean = minutes % 60;
			if (minutes_clean < 10)
				text += "0";
			text += minutes_clean;
			
			if(units != null && units.length == 4)
				text += units[2];
			else
				text += "m";

		}

		return text;

	}

	/**
	 * Formats in UTC only when the flag is set; otherwise it uses the default zone.
	 */
	public static String getUTCString(long millis, boolean utc) {

		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY);
		
		if(utc) sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		return sdf.format(new Date(millis));
	}
	
	/**
	 * Always UTC, minute precision, year first.
	 */
	public static String getUTCReportString(long millis){
		
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.GERMANY);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		return sdf.format(new Date(millis));
	}

	public static String getGTMOffset() {
		
		// The calendar only supplies the current instant; the "Z" formatter uses the default zone,
		// so a raw value such as "+0200" becomes "GMT+02:00".
		Calendar mCalendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"), Locale.getDefault());    
		String rawOffset = new SimpleDateFormat("Z").format(mCalendar.getTime());
		
		String offset = "GMT" + rawOffset.substring(0, 3) + ":"
				+ rawOffset.substring(3, 5);
		
		return offset;
		
	}
	
	/**
	 * method to check if correct timezone is set
	 * @param timezoneKey
	 * @return
	 */
	public static boolean checkTimeZoneDiff(String timezoneKey) {
		
		try {
		
			// Expects text shaped like "GMT+hh:mm": the sign sits at index 3 and the hours run
			// from index 4 to the colon. Minutes are ignored, so "GMT-05:00" gives -5.
			int val = Integer.valueOf(timezoneKey.substring(4, timezoneKey.indexOf(":")));

			String sign = timezoneKey.substring(
					3, 4);

			if (sign.equals("-"))
				val *= -1;

			// Matches if the hours equal either the raw offset or the current offset in whole
			// hours; integer division truncates, so a +5:30 zone counts as 5.
			if (val != TimeZone.getDefault().getRawOffset() / 3600000L
					&& val != TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000L)
				return false;
			else
				return true;
		
		} catch(Exception ex) { 
			
			Logger.warning("Error while checking timezone difference.", ex);
			// Malformed keys are logged and treated as matching.
			return true;

		}

	}
	
	public static long getDayStartDate(long date){
		Date dayDate = new Date(date);
		
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(dayDate);
		cal.set(GregorianCalendar.HOUR_OF_DAY, 0);
		cal.set(GregorianCalendar.MINUTE, 0);
		cal.set(GregorianCalendar.SECOND, 0);
		cal.set(GregorianCalendar.MILLISECOND, 0);
		
		return cal.getTime().getTime();
	}
	
	public static long getDayEndDate(long date){
		Date dayDate = new Date(date);
		
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTime(dayDate);
		// The day ends at 23:59:00.000, with seconds and milliseconds set to zero.
		cal.set(GregorianCalendar.HOUR_OF_DAY, 23);
		cal.set(GregorianCalendar.MINUTE, 59);
		cal.set(GregorianCalendar.SECOND, 0);
		cal.set(GregorianCalendar.MILLISECOND, 0);
		
		return cal.getTime().getTime();
	}
	
	public static long getDayStartDatePreviousMonth(Date dayDate){
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(dayDate);
		// Stepping back a month first keeps the year correct in January; setting day 1 afterwards
		// keeps the time of day.
		cal.add(Calendar.MONTH, -1);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		
		return cal.getTime().getTime();
	}
	
	public static long getDayLastDatePreviousMonth(Date dayDate){
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(dayDate);
		// Adding -1 month clamps the day to the shorter month's length, and the next line then
		// moves it to that month's last day; the time of day is kept.
		cal.add(Calendar.MONTH, -1);
		
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		return cal.getTime().getTime();
	}
	
	
	public static String getChatTimestamp(Date date, Context con) {
		
		// Today gives HH:mm, and the day 24 hours earlier gives the localized "yesterday" text
		// plus HH:mm. Otherwise an earlier year gives the full date with HH:mm, and anything else
		// gives dd.MM. HH:mm. The controller clock is read separately for each comparison.
		Date current = new Date(Controller.get().clock_getCurrentTimeMillis());
		
		if(compareDate(date, current) == 0) {
			return getDaytimeFromTime(date.getTime(), TIMEMODE_HH_MM);
		} else if(compareDate(date, new Date(Controller.get().clock_getCurrentTimeMillis()-86400000L)) == 0){
			return ActMoment.getCustomString(con, R.string.yesterdayText) + " " + getDaytimeFromTime(date.getTime(), TIMEMODE_HH_MM);
		} else {
			
			if(getDiffYears(date, current) > 0) 
				return getDateTimeFromTime(date.getTime(), con, false);
			else
				return getDateTimeSimpleFromTime(date.getTime(), con);
			
		}
		
	}
	
	/**
	 * Subtracts year numbers only, so a late-December date and an early-January date in the next
	 * year differ by 1.
	 */
	static public int getDiffYears(Date first, Date last) {
		
		Calendar a = getCalendar(first);
		Calendar b = getCalendar(last);
		
		return b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
	}
	
	public static Calendar getCalendar(Date date) {
	    // A US-locale calendar in the default zone; only the year, month and day are read from it
	    // here.
	    Calendar cal = Calendar.getInstance(Locale.US);
	    cal.setTime(date);
	    return cal;
	}
	
	public static boolean isDateAfter(Date dateToCompare, Date compareTo){
		// Strictly after, so equal instants give false.
		dateToCompare.after(compareTo);
		return dateToCompare.after(compareTo);
	}


}
