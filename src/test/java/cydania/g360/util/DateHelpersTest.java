package cydania.g360.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

public class DateHelpersTest {

	@Test
	public void weekStartsOnMondayAndDaysCompareWithoutTime() {
		// Sunday 2026-12-20 belongs to the week that starts on Monday 2026-12-14
		Date sunday = new GregorianCalendar(2026, Calendar.DECEMBER, 20, 18, 30).getTime();
		List<Date> week = DateHelpers.calculateCalendarWeek(sunday);
		assertEquals(7, week.size());
		assertEquals(0, DateHelpers.compareDate(new GregorianCalendar(2026, Calendar.DECEMBER, 14).getTime(), week.get(0)));
		assertEquals(0, DateHelpers.compareDate(sunday, week.get(6)));
		assertEquals(-1, DateHelpers.compareDate(week.get(6), new GregorianCalendar(2027, Calendar.JANUARY, 1).getTime()));
		assertEquals(1, DateHelpers.compareDate(sunday, new GregorianCalendar(2026, Calendar.DECEMBER, 19, 23, 59).getTime()));
	}

	@Test
	public void durationsFormatByModeAndUnits() {
		long millis = 90061000L; // 1 day, 1 hour, 1 minute, 1 second
		assertEquals("01d01h01m01s", DateHelpers.getDurationStringFromMillis(millis, DateHelpers.TIMEMODE_DD_HH_MM_SS, "d;h;m;s"));
		// hours are not wrapped at a day in the hour modes
		assertEquals("25h01m01s", DateHelpers.getDurationStringFromMillis(millis, DateHelpers.TIMEMODE_HH_MM_SS, "d;h;m;s"));
		// custom labels only when exactly four are given
		assertEquals("25H01M", DateHelpers.getDurationStringFromMillis(millis, DateHelpers.TIMEMODE_HH_MM, "D;H;M;S"));
		assertEquals("25h01m", DateHelpers.getDurationStringFromMillis(millis, DateHelpers.TIMEMODE_HH_MM, "h;m"));

		// minutes: decimal hours are truncated, not rounded
		assertEquals("1,66h", DateHelpers.getDurationString(100, true, "d;h;m;s"));
		assertEquals("01h30m", DateHelpers.getDurationString(90, false, "d;h;m;s"));
	}

	@Test
	public void utcTimesOfDayAndIsoDatesBecomeLocalDates() {
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
			// a receiver's UTC time of day (NMEA hhmmss) is the moment it was taken, in any zone
			SimpleDateFormat utc = new SimpleDateFormat("HHmmss");
			utc.setTimeZone(TimeZone.getTimeZone("UTC"));
			long now = System.currentTimeMillis();
			long fix = DateHelpers.getLocalTimeFromUTCTime(utc.format(new Date(now)));
			assertTrue(fix + " vs " + now, Math.abs(fix - now) < 2000);

			// an ISO date without its time is parsed, not refused
			Calendar date = Calendar.getInstance();
			date.setTime(DateHelpers.parseStringDate("2026-03-14 08:15:00", false));
			assertEquals(14, date.get(Calendar.DAY_OF_MONTH));
			assertEquals(Calendar.MARCH, date.get(Calendar.MONTH));
			assertEquals(2026, date.get(Calendar.YEAR));
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
