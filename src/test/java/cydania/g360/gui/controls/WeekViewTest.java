/*
 * Checks where WeekView draws TaskSlot events and how it routes taps. The view is laid out at 800
 * by 2000 pixels, with hours 100 pixels high starting at 7:00 and a Monday-first week. Taps are
 * sent as down/up pairs, and the click listener stores the hit event and its rectangle, or the
 * empty cell, in fields that tap() clears first. Later tap positions are derived from the first
 * event's rectangle, so the assertions hold whatever the header height and column offset.
 */
package cydania.g360.gui.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cydania.g360.data.task.TaskSlot;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WeekViewTest {

	/**
	 * Written by the listener on each tap; tap() resets all three, so a miss leaves the event
	 * fields null.
	 */
	private WeekViewEvent clicked;
	private RectF clickedRect;
	private WeekView.EmptyRect emptyRect;

	private static TaskSlot slot(int day, int fromHour, int fromMinute, int toHour, int toMinute) {
		// The ids are random and the state is active; only the start and end times matter for
		// layout.
		TaskSlot slot = new TaskSlot(UUID.randomUUID(), UUID.randomUUID(), TaskSlot.STATE_ACTIVE, null, null, 0, null, 0);
		slot.setStartTime(new GregorianCalendar(2026, Calendar.DECEMBER, day, fromHour, fromMinute));
		slot.setEndTime(new GregorianCalendar(2026, Calendar.DECEMBER, day, toHour, toMinute));
		return slot;
	}

	private void tap(View view, float x, float y) {
		clicked = null;
		clickedRect = null;
		emptyRect = null;
		long t = SystemClock.uptimeMillis();
		// A down and an up at the same point, 50 ms apart, which the view reads as a single tap.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void placesEachSlotByItsDayStartAndEnd() {
		WeekView view = new WeekView(RuntimeEnvironment.getApplication());
		view.setFirstDayOfWeek(Calendar.MONDAY);
		view.setNumberOfVisibleDays(7);
		view.setDayStartingHour(7);
		view.setHourHeight(100);
		// With Monday as first day, this puts the week starting on Monday the 14th on screen.
		view.setToday(new GregorianCalendar(2026, Calendar.DECEMBER, 16)); // a Wednesday
		view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 800, 2000);

		TaskSlot monday = slot(14, 7, 0, 8, 0);
		TaskSlot wednesday = slot(16, 9, 0, 10, 30);
		TaskSlot nextWeek = slot(21, 9, 0, 10, 30);
		List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();
		events.add(monday);
		events.add(wednesday);
		events.add(nextWeek);
		view.setWeekEvents(events);
		view.setOnEventClickListener(new WeekView.EventClickListener() {
			@Override
			public void onEventClick(WeekViewEvent event, RectF eventRect) {
				clicked = event;
				clickedRect = eventRect;
			}

			@Override
			public void onEmptyCellClick(WeekView.EmptyRect rect) {
				emptyRect = rect;
			}
		});

		// Monday 7:00 - 8:00 starts at the top of the first column
		tap(view, 100, 80);
		assertSame(monday, clicked);
		RectF mondayRect = clickedRect;
		// At 100 pixels per hour, the one-hour Monday slot is 100 pixels high.
		assertEquals(100, mondayRect.height(), 0.01);

		// Wednesday 9:00 - 10:30: two columns to the right, two hours lower, an hour and a half high
		float wednesdayX = mondayRect.left + 2.25f * mondayRect.width();
		// Monday's top is 7:00, so 250 pixels lower is 9:30, inside Wednesday's 9:00 to 10:30.
		tap(view, wednesdayX, mondayRect.top + 250);
		assertSame(wednesday, clicked);
		assertEquals(2 * mondayRect.width(), clickedRect.left - mondayRect.left, 0.01);
		// 9:00 minus 7:00 is two hours, which is 200 pixels.
		assertEquals(200, clickedRect.top - mondayRect.top, 0.01);
		// One and a half hours is 150 pixels.
		assertEquals(150, clickedRect.height(), 0.01);

		// the slot of the following Monday is not in this week: Monday 9:30 here is an empty cell
		tap(view, 100, mondayRect.top + 250);
		// The slot on day 21 falls outside the shown week, so 9:30 on Monday hits nothing.
		assertNull(clicked);
		// The empty cell reports its hour, 9 for a tap at 9:30, and its day, Monday the 14th.
		assertEquals(9, emptyRect.hourOfday);
		assertEquals(14, emptyRect.day.get(Calendar.DAY_OF_MONTH));

		// an overlapping slot shares the column: each takes half of it
		TaskSlot overlapping = slot(16, 10, 0, 11, 0);
		events.add(overlapping);
		// Setting the list again brings in the 10:00 to 11:00 slot, which overlaps Wednesday's
		// slot from 10:00 to 10:30.
		view.setWeekEvents(events);
		tap(view, wednesdayX, mondayRect.top + 250);
		assertSame(wednesday, clicked);
		// Two overlapping slots each get half of the column width.
		assertEquals(mondayRect.width() / 2, clickedRect.width(), 0.01);
	}
}
