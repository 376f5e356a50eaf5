/*
 * Converts between Date values and text in a few fixed layouts, and answers time-zone questions
 * about the device's zone. A culture code picks one SimpleDateFormat pattern and Locale in each
 * converter. An unmatched code gives an empty String, a null Date or a null formatter. The offset
 * methods share four static formatters that are created on first use. The zone helpers read the
 * zone id from Controller.get().device_GetTimeZone() and the current time from the controller
 * clock. The remaining methods format times of day and do simple Calendar arithmetic.
 */
package dravaria.android.aMobis.util;

import android.util.Log;

import dravaria.android.aMobis.dualClient.ApplicationLog;
import dravaria.android.aMobis.dualClient.Controller;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateHelpers 
{
	
	public static final String TAG = "mobis_DateHelpers";
	
	/**
	 * Millisecond units built from each other; MILLIS_DAY is 1000*60*60*24 = 86,400,000, and
	 * setDateToNextHour adds MILLIS_HOUR.
	 */
	public static final long MILLIS_SECOND = 1000;
	public static final long MILLIS_MINUTE = MILLIS_SECOND * 60;
	public static final long MILLIS_HOUR   = MILLIS_MINUTE * 60;
	public static final long MILLIS_DAY    = MILLIS_HOUR * 24;

	/**
	 * The culture codes 8 to 11 are compared with == in every converter, so any other int falls
	 * through all branches.
	 */
	public static final int CULTURE_EN_US  = 8;
	/**
	 * e.g. "M/d/yyyy h:mm:ss aa"
	 * 
	 */
	public static final String FORMAT_DATETIME_EN_US = "M/d/yyyy h:mm:ss aa";

	public static final int CULTURE_DE_DE  = 9;
	/**
	 * e.g. "dd.MM.yyyy HH:mm:ss"
	 * 
	 */
	public static final String FORMAT_DATETIME_DE_DE = "dd.MM.yyyy HH:mm:ss";

	/**
	 * e.g. "MM/dd/yyyy HH:mm:ss"
	 */
	public static final int CULTURE_INVARIANT      = 10;
	/**
	 * <br><br>
	 * e.g. "MM/dd/yyyy HH:mm:ss"
	 * 
	 */
	public static final String FORMAT_DATETIME_INVARIANT_CULTURE = "MM/dd/yyyy HH:mm:ss";
	/**
	 * DateTime String including the TimeZone offset.
	 * <br><br>
	 * e.g. MM/dd/yyyy HH:mm:ss Z
	 */
	public static final String FORMAT_DATETIME_OFFSET_INVARIANT_CULTURE = "MM/dd/yyyy HH:mm:ss Z";
	public static final String FORMAT_DATETIME_OFFSET_EN_US = "M/d/yyyy h:mm:ss aa Z";
	public static final String FORMAT_DATETIME_OFFSET_DE_DE = "dd.MM.yyyy HH:mm:ss Z";
	
	/**
	 * ISO 8601 without the TimeZone part.
	 * <br><br>
	 * e.g. yyyy-MM-dd'T'HH:mm:ss
	 */
	public static final int CULTURE_ISO8601_WITHOUT_TIMEZONE      = 11;
	/**
	 * ISO 8601 without the TimeZone part.
	 * <br><br>
	 * e.g. yyyy-MM-dd'T'HH:mm:ss
	 */
	public static final String FORMAT_DATETIME_ISO8601_WITHOUT_TIMEZONE = "yyyy-MM-dd'T'HH:mm:ss";
	
	public static final String FORMAT_DATETIME_OFFSET_ISO8601 = "yyyy-MM-dd'T'HH:mm:ssZ";
	
	
	public static final int DATEMODE_DD_MM_YYYY = 1;
	public static final int DATEMODE_WD_DD_MM_YYYY = 2;
	
	public static final int DATEMODE_DD_MM = 2;
	public static final int DATEMODE_WD_DD_MM = 3;
	
	/**
	 * Field selectors numbered 1 to 7, from day through millisecond.
	 */
	public static final int FIELD_DAY = 1;
	public static final int FIELD_MONTH = 2;
	public static final int FIELD_YEAR = 3;
	public static final int FIELD_HOUR = 4;
	public static final int FIELD_MINUTE = 5;
	public static final int FIELD_SECOND = 6;
	public static final int FIELD_MILLI = 7;
	
	/**
	 * Passes a null zone, so the formatter parses in the JVM default time zone.
	 */
	public static Date generate_DatefromString(String enter, int culture)
	{
		return generate_DatefromString(enter, culture, null);		
	}
	
	/**
	 * Shared by generate_OffsetStringfromDate and generate_DatefromOffsetString; each is built
	 * once for its culture and kept, and since no zone is ever set on them they use the default
	 * zone current when they were built.
	 */
	static SimpleDateFormat formatOffset_DE_DE = null;
	static SimpleDateFormat formatOffset_EN_US = null;
	static SimpleDateFormat formatOffset_INVARIANT = null;
	static SimpleDateFormat formatOffset_ISO = null;
	
	/**
	 * Passes a null zone, so the result is written in the JVM default time zone.
	 */
	public static String generate_StringfromDate(Date enter, int culture)
	{
		return generate_StringfromDate(enter, culture, null);
	}
	
	
	/**
	 * <code>
	 * long exampleTime = 1354179632000L;
	 * String dateTime = DateHelpers.generate_StringfromDate(new java.util.Date(exampleTime), DateHelpers.CULTURE_INVARIANT, TimeZone.getTimeZone("UTC"));
	 * dateTime = 11/29/2012 09:00:32</code>
	 * 
	 * @param timeZone	useful if you want to generate a DateString in a specific timezone
	 * @return the formatted date, or an empty String for an unknown culture
	 * @see <code>TimeZone.getTimeZone("CET")<code>
	 * @see <code>TimeZone.getTimeZone("UTC")<code>
	 * @see <code>TimeZone.getTimeZone("<City\Country>")<code>
	 */
	public static String generate_StringfromDate(Date enter, int culture, TimeZone timeZone)
	{
		// Stays empty when the culture matches none of the four codes.
		String output = "";
		
		if(culture == DateHelpers.CULTURE_DE_DE)
		{
			SimpleDateFormat format = new SimpleDateFormat(FORMAT_DATETIME_DE_DE, Locale.GERMANY);
			
			// The zone is overridden only when one is given; otherwise the formatter keeps the
			// default zone it was built with.
			if(timeZone != null)
				format.setTimeZone(timeZone);
			
			// For the documented instant 1354179632000 in UTC, this gives "29.11.2012 09:00:32".
			output = format.format(enter);
		}
		else if(culture == DateHelpers.CULTURE_EN_US)
		{
			SimpleDateFormat format = new SimpleDateFormat(FORMAT_DATETIME_EN_US, Locale.US);
			
			if(timeZone != null)
				format.setTimeZone(timeZone);
			
			// Same instant in UTC: "11/29/2012 9:00:32 AM"; Locale.US fixes the AM/PM text and h
			// gives a 12-hour clock without a leading zero.
			output = format.format(enter);
		}
		else if(culture == DateHelpers.CULTURE_INVARIANT)
		{
			SimpleDateFormat format = new SimpleDateFormat(FORMAT_DATETIME_INVARIANT_CULTURE, Locale.US);
			
			if(timeZone != null)
				format.setTimeZone(timeZone);
		
			output = format.format(enter);
		}
		else if(culture == DateHelpers.CULTURE_ISO8601_WITHOUT_TIMEZONE)
		{
			SimpleDateFormat format = new SimpleDateFormat(FORMAT_DATETIME_ISO8601_WITHOUT_TIMEZONE, Locale.US);
			
			if(timeZone != null)
				format.setTimeZone(timeZone);
			
			// Same instant in UTC: "2012-11-29T09:00:32", with no offset, so the reader must know
			// the zone.
			output = format.format(enter);		
		}		
		
		return output;
	}
	
	public static Date generate_DatefromString(String enter, int culture, TimeZone timeZone)
	{
		// Remains null for an unknown culture or when parsing fails.
		Date output = null;
		
		try
		{
			if(culture == DateHelpers.CULTURE_DE_DE)
			{
				SimpleDateFormat format = new SimpleDateFormat(FORMAT_DATETIME_DE_DE, Locale.GERMANY);					
				
				if(timeZone != null)
					format.setTimeZone(timeZone);
			
				// parse(String) reads from the start of the text, ignores trailing characters, and
				// is lenient by default, so out-of-range fields roll over into the next unit.
				output = format.parse(enter);								
			}
			else if(culture == DateHelpers.CULTURE_EN_US)
			{
				SimpleDateFormat format = new SimpleDateFormat(FORMAT_DATETIME_EN_US, Locale.US);
				
				if(timeZone != null)
					format.setTimeZone(timeZone);
				
				output = format.parse(enter);								
			}
			else if(culture == DateHelpers.CULTURE_INVARIANT)
			{
				SimpleDateFormat format = new SimpleDateFormat(FORMAT_DATETIME_INVARIANT_CULTURE, Locale.US);
				
				if(timeZone != null)
					format.setTimeZone(timeZone);
				
				output = format.parse(enter);
			}
			else if(culture == DateHelpers.CULTURE_ISO8601_WITHOUT_TIMEZONE)
			{
				SimpleDateFormat format = new SimpleDateFormat(FORMAT_DATETIME_ISO8601_WITHOUT_TIMEZONE, Locale.US);
				
				if(timeZone != null)
					format.setTimeZone(timeZone);
				
				output = format.parse(enter);
			}
		}
		catch (Exception ex)
		{
			// Every exception from parsing is logged, and the caller receives null instead of an
			// exception.
			Log.e(TAG, ex.toString(), ex);
		}
		
		return output;
		
	}
	
	/**
	 * Hands out a fresh formatter with the same pattern, locale and zone choice as
	 * generate_StringfromDate, so callers can keep it; returns null for an unknown culture.
	 */
	public static SimpleDateFormat generateSimpleDateFormat(int culture, TimeZone timeZone)
	{
		SimpleDateFormat output = null;

		if(culture == DateHelpers.CULTURE_DE_DE)
		{
			output = new SimpleDateFormat(FORMAT_DATETIME_DE_DE, Locale.GERMANY);					
			
			if(timeZone != null)
				output.setTimeZone(timeZone);
		}
		else if(culture == DateHelpers.CULTURE_EN_US)
		{
			output = new SimpleDateFormat(FORMAT_DATETIME_EN_US, Locale.US);

			if(timeZone != null)
				output.setTimeZone(timeZone);
		}
		else if(culture == DateHelpers.CULTURE_INVARIANT)
		{
			output = new SimpleDateFormat(FORMAT_DATETIME_INVARIANT_CULTURE, Locale.US);
			
			if(timeZone != null)
				output.setTimeZone(timeZone);
		}
		else if(culture == DateHelpers.CULTURE_ISO8601_WITHOUT_TIMEZONE)
		{
			output = new SimpleDateFormat(FORMAT_DATETIME_ISO8601_WITHOUT_TIMEZONE, Locale.US);
			
			if(timeZone != null)
				output.setTimeZone(timeZone);
		}	
		
		return output;
	}
	
	/**
	 * The Z pattern adds an RFC 822 offset; with a CET default zone the documented instant in
	 * winter becomes "11/29/2012 10:00:32 +0100".
	 */
	public static String generate_OffsetStringfromDate(Date enter, int culture)
	{
		String output = "";
		
		if(culture == DateHelpers.CULTURE_DE_DE)
		{
			// Created only on the first call for this culture; the same instance then also serves
			// generate_DatefromOffsetString.
			if(formatOffset_DE_DE == null)
				formatOffset_DE_DE = new SimpleDateFormat(FORMAT_DATETIME_OFFSET_DE_DE, Locale.GERMANY);
			
			output = formatOffset_DE_DE.format(enter);
		}
		else if(culture == DateHelpers.CULTURE_EN_US)
		{
			if(formatOffset_EN_US == null)
				formatOffset_EN_US = new SimpleDateFormat(FORMAT_DATETIME_OFFSET_EN_US, Locale.US);	
			
			output = formatOffset_EN_US.format(enter);
		}
		else if(culture == DateHelpers.CULTURE_INVARIANT)
		{
			if(formatOffset_INVARIANT == null)
				formatOffset_INVARIANT = new SimpleDateFormat(FORMAT_DATETIME_OFFSET_INVARIANT_CULTURE, Locale.US);
			
			output = formatOffset_INVARIANT.format(enter);
		}
		else if(culture == DateHelpers.CULTURE_ISO8601_WITHOUT_TIMEZONE)
		{
			// The ISO code selects the offset pattern, whose Z follows the seconds directly, e.g.
			// "2012-11-29T10:00:32+0100", with no colon in the offset.
			if(formatOffset_ISO == null)
				formatOffset_ISO = new SimpleDateFormat(FORMAT_DATETIME_OFFSET_ISO8601, Locale.US);
			
			output = formatOffset_ISO.format(enter);
		}		
		
		return output;	
	}
	
	/**
	 * Builds a new instance on every call, leaves its zone at the default, and returns null for an
	 * unknown culture.
	 */
	public static SimpleDateFormat generateSimpleDateOffsetFormat(int culture)
	{
		SimpleDateFormat output = null;

		if(culture == DateHelpers.CULTURE_DE_DE)
		{
			output = new SimpleDateFormat(FORMAT_DATETIME_OFFSET_DE_DE, Locale.GERMANY);					
		}
		else if(culture == DateHelpers.CULTURE_EN_US)
		{
			output = new SimpleDateFormat(FORMAT_DATETIME_OFFSET_EN_US, Locale.US);
		}
		else if(culture == DateHelpers.CULTURE_INVARIANT)
		{
			output = new SimpleDateFormat(FORMAT_DATETIME_OFFSET_INVARIANT_CULTURE, Locale.US);
		}
		else if(culture == DateHelpers.CULTURE_ISO8601_WITHOUT_TIMEZONE)
		{
			output = new SimpleDateFormat(FORMAT_DATETIME_OFFSET_ISO8601, Locale.US);
		}	
		
		return output;
	}
	
	/**
	 * Because the pattern contains Z, the offset written in the text decides the instant, so the
	 * shared formatter's own zone does not shift the result.
	 */
	public static Date generate_DatefromOffsetString(String enter, int culture)
	{
		Date output = null;
		
		try
		{
			if(culture == DateHelpers.CULTURE_DE_DE)
			{
				if(formatOffset_DE_DE == null)
					formatOffset_DE_DE = new SimpleDateFormat(FORMAT_DATETIME_OFFSET_DE_DE, Locale.GERMANY);
				
				output = formatOffset_DE_DE.parse(enter);								
			}
			else if(culture == DateHelpers.CULTURE_EN_US)
			{
				if(formatOffset_EN_US == null)
					formatOffset_EN_US = new SimpleDateFormat(FORMAT_DATETIME_OFFSET_EN_US, Locale.US);	
				
				output = formatOffset_EN_US.parse(enter);								
			}
			else if(culture == DateHelpers.CULTURE_INVARIANT)
			{
				if(formatOffset_INVARIANT == null)
					formatOffset_INVARIANT = new SimpleDateFormat(FORMAT_DATETIME_OFFSET_INVARIANT_CULTURE, Locale.US);
				
				output = formatOffset_INVARIANT.parse(enter);
			}
			else if(culture == DateHelpers.CULTURE_ISO8601_WITHOUT_TIMEZONE)
			{
				if(formatOffset_ISO == null)
					formatOffset_ISO = new SimpleDateFormat(FORMAT_DATETIME_OFFSET_ISO8601, Locale.US);
				
				output = formatOffset_ISO.parse(enter);
			}
		}
		catch (Exception ex)
		{
			// Parse errors are logged and null is returned.
			Log.e(TAG, ex.toString(), ex);
		}
		
		return output;
		
	}	
	
	public static TimeZone getTimeZoneUTC()
	{
		return TimeZone.getTimeZone("UTC");
	}
	
	public static TimeZone getTimeZoneCET()
	{
		return TimeZone.getTimeZone("CET");
	}
	
	/**
	 * Uses the default locale and JVM default zone, 24-hour clock: 14:05 for five past two in the
	 * afternoon.
	 */
	public static String getDaytimeSimpleFromTime(long time)
	{
		Date date = new Date(time);
		
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		
		return format.format(date);
	}
	
	public static String getDaytimeFromTime(long time)
	{
		Date date = new Date(time);
		
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");
		
		return format.format(date);
	}
	
	/**
	 * Adds milliseconds, e.g. "14:05:09.042".
	 */
	public static String getDaytimeExtendedFromTime(long time)
	{
		Date date = new Date(time);
		
		SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss.SSS");
		
		return format.format(date);
	}
		
	/**
	 * Only the day field changes, so the result keeps the input's clock time, in the default zone,
	 * on the first of its month.
	 */
	public static Date getFirstDayofMonth(long milliTime)
	{
		Date date = new Date(milliTime);
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		cal.set(Calendar.DAY_OF_MONTH, 1);
		
		return cal.getTime();		
	}
	
	/**
	 * Maps the Calendar weekday, taken in the default zone, to a two-letter code: MONDAY gives
	 * "MO", SUNDAY gives "SO".
	 */
	public static String getDayOfWeek(long time)
	{
		Date date = new Date(time);
		
		String day = "";
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		
		switch(cal.get(Calendar.DAY_OF_WEEK))
		{
			case Calendar.MONDAY : { day = "MO"; break;}
			case Calendar.TUESDAY : { day = "DI"; break;}
			case Calendar.WEDNESDAY : { day = "MI"; break;}
			case Calendar.THURSDAY : { day = "DO"; break;}
			case Calendar.FRIDAY : { day = "FR"; break;}
			case Calendar.SATURDAY : { day = "SA"; break;}
			case Calendar.SUNDAY : { day = "SO"; break;}
		}
				
		return day;
	}
	
	/**
	 * Same pattern as CULTURE_INVARIANT but built with the default locale instead of Locale.US, in
	 * the default zone.
	 */
	public static String generate_CultureInvariant_String(Date enter)
	{
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");

		return format.format(enter);
	}
	
	/**
	 * Fixed to UTC: 1354179632000 gives "11/29/2012 09:00:32".
	 */
	public static String generate_CultureInvariant_UTCString(Date enter)
	{
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
		TimeZone tz = TimeZone.getTimeZone("UTC");

		format.setTimeZone(tz);

		return format.format(enter);
	}
	
	/**
	 * Only the minutes are cleared; seconds and milliseconds stay, so 10:37:15.500 becomes
	 * 11:00:15.500.
	 */
	public static Date setDateToNextHour(Date date)
	{		 
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		calendar.set(Calendar.MINUTE, 0);
		
        //calculate next full hour
        long newTimestamp = calendar.getTime().getTime() + MILLIS_HOUR;

        return new Date(newTimestamp);
	}
	
    public static long get_TimeZoneDiff()
    {
    	try
    	{
    		// Gives the standard offset without daylight saving: 3,600,000 for CET all year round.
    		return get_TimeZone().getRawOffset();
    	}    	
    	catch(Exception ex)
    	{
    		// The failure is reported through the controller log, and 0 is returned, which makes
    		// the zone read as UTC.
    		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
    		return 0;
    	}
    }
    
    public static long get_TimeZoneDSTDiff()
    {
    	// Gives the daylight-saving shift, e.g. 3,600,000 for CET and 0 for UTC; unlike
    	// get_TimeZoneDiff, exceptions are not caught here.
    	return get_TimeZone().getDSTSavings();
    }
    
    public static long get_TimeZoneCurrentDiff()
    {
    	// Gives the full offset, including daylight saving, at the controller clock's current
    	// time: 7,200,000 for CET in summer.
    	return get_TimeZone().getOffset(Controller.get().clock_getCurrentTimeMillis()); 
    }
    
    public static long get_TimeZoneDiffOfDate(long milliTime)
    {
    	return get_TimeZone().getOffset(milliTime);
    }
    
    public static TimeZone get_TimeZone()
    {
    	// The zone comes from the device setting reported by the controller, not from the JVM
    	// default zone that the formatters and Calendars above use.
    	String zoneID = Controller.get().device_GetTimeZone();
    	
    	return TimeZone.getTimeZone(zoneID);
    }
    
    public static boolean is_InDayLightSaving(long milliTime)
    {
    	Date now = new Date(milliTime);
    	
    	return get_TimeZone().inDaylightTime(now);
    }

    /**
     * Calculate the Start of Daylight Savings with the following Formula:
     * <br/><br/>
     * (31 - (5*y/4 + 4) mod 7 , March, y, 1, 0, 0)
     * <br/><br/>
     * Try to avoid using this method.<br/> The reason is an error of +- a few hours.
     * Instead of calculating Start and End of Daylight Savings, check against TimeZone.inDaylightTime
     * @param year (e.g.2013)
     * @return Date of daylight savings begin
     * @deprecated Try to avoid using this method
     * @see is_InDayLightSaving(long milliTime)
     */
    @Deprecated
    public static Date calculate_StartDaylightSavings(int year)
    {
    	// The Calendar starts at the current time, so any field not set here (milliseconds, AM_PM)
    	// is kept from now; set() defers recalculation, so setting day 31 before the month does
    	// not roll over.
    	Calendar calc = Calendar.getInstance();
    	
    	// Integer arithmetic, e.g. for 2013: 5*2013/4 = 2516, plus 4 = 2520, and 2520 % 7 = 0,
    	// which gives March 31.
    	calc.set(Calendar.DAY_OF_MONTH, 31 - (5 * year/4 + 4) % 7);
    	calc.set(Calendar.MONTH, Calendar.MARCH);
    	calc.set(Calendar.YEAR, year);
    	// HOUR is the 12-hour field, so together with the AM_PM kept from now the result is either
    	// 01:00 or 13:00.
    	calc.set(Calendar.HOUR, 1);
    	calc.set(Calendar.MINUTE, 0);
    	calc.set(Calendar.SECOND, 0);
    	
    	return calc.getTime();
    }
    
    /**
     * Calculate the End of Daylight Savings with the following Formula:
     * <br/><br/>
     * (31 - (5*y/4 + 1) mod 7 , October, y, 1, 0, 0)
     * <br/><br/>
     * try to avoid using this method.<br/> The reason is an error of +- a few hours.<br/> Instead of calculating Start and End of Daylight Savings, check against
     * TimeZone.inDaylightTime(long milliTime)
     * @param year (e.g.2013)
     * @return Date of daylight savings ending
     * @deprecated Try to avoid using this method
     * @see is_InDayLightSaving(long milliTime)
     */
    @Deprecated
    public static Date calculate_EndDaylightSavings(int year)
    {
		Calendar calc = Calendar.getInstance();
    	
    	// For 2013: 2516 + 1 = 2517, and 2517 % 7 = 4, which gives day 27, i.e. October 27.
    	calc.set(Calendar.DAY_OF_MONTH, 31 - (5 * year/4 + 1) % 7);
    	calc.set(Calendar.MONTH, Calendar.OCTOBER);
    	calc.set(Calendar.YEAR, year);
    	calc.set(Calendar.HOUR, 1);
    	calc.set(Calendar.MINUTE, 0);
    	calc.set(Calendar.SECOND, 0);
    	
    	return calc.getTime();
    }
    
    /**
     * Subtracts the device zone's total offset at that instant, treating milliTime as local
     * wall-clock time: in CET winter, 12:00 becomes 11:00.
     */
    public static long getUTCfromDate(long milliTime)
    {
    	//e.g. TimeZone CET (UTC+01:00)  -->  Difference in Milliseconds: 3600000
    	long diff = get_TimeZoneDiffOfDate(milliTime);

    	return milliTime - diff;
    }
    
    public static boolean isToday(Date date)
    {
    	// Both Calendars use the JVM default zone, and "today" comes from the controller clock;
    	// only day, month and year are compared, so the time of day is ignored.
    	Calendar correctDate = Calendar.getInstance();
    	correctDate.setTime(date);
    	
    	Calendar today = Calendar.getInstance();
    	today.setTime(new Date(Controller.get().clock_getCurrentTimeMillis()));    	
    	
    	return ((correctDate.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)) 
    			&& (correctDate.get(Calendar.MONTH) == today.get(Calendar.MONTH))
    			&& (correctDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)));
    }
            
}
