/*
 * onDraw recomputes every event box through layoutEvents on each frame, then paints the hour grid,
 * the boxes and the day header; handleTap runs the same layout and hit-tests the boxes. Events
 * come from setWeekEvents, or when none are set from MonthChangeListener, whose answer is cached
 * until setToday moves the week. today, firstDayOfWeek, dayStartingHour, hourHeight and
 * scrollOffset feed all layout and hit math, and changes to them invalidate the view.
 */
package cydania.g360.gui.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Hour grid of one week: a column per visible day from the first day of the week that holds
 * "today", an hour row from the day starting hour to midnight, and each event drawn as a box from
 * its start to its end. Overlapping events of a day share the column width side by side. Taps
 * report the event under the finger or the empty hour cell; vertical drags scroll the hours.
 */
public class WeekView extends View {

	public interface MonthChangeListener {
		/**
		 * Asked for the events when none were set through setWeekEvents; newMonth is 1-based.
		 */
		List<WeekViewEvent> onMonthChange(int newYear, int newMonth);
	}

	public interface EventClickListener {
		void onEventClick(WeekViewEvent event, RectF eventRect);

		void onEmptyCellClick(EmptyRect emptyRect);
	}

	/**
	 * The tapped hour cell: its day, its hour and its place on the view.
	 */
	public static class EmptyRect {
		public final Calendar day;
		public final int hourOfday;
		public final RectF rectF;

		public EmptyRect(Calendar day, int hourOfday, RectF rectF) {
			this.day = day;
			this.hourOfday = hourOfday;
			this.rectF = rectF;
		}
	}

	private static class EventRect {
		final WeekViewEvent event;
		final RectF rect;

		EventRect(WeekViewEvent event, RectF rect) {
			this.event = event;
			this.rect = rect;
		}
	}

	private final Paint linePaint = new Paint();
	private final Paint fillPaint = new Paint();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector gestureDetector;
	private final float headerHeight;
	private final float timeColumnWidth;

	private int hourHeight;
	private int dayStartingHour;
	private int numberOfVisibleDays = 7;
	private int firstDayOfWeek = Calendar.MONDAY;
	private Calendar today = Calendar.getInstance();
	private List<WeekViewEvent> weekEvents;
	/**
	 * True when weekEvents came from the listener; only then does setToday drop them so the new
	 * week is fetched, while events given through setWeekEvents stay.
	 */
	private boolean eventsFromListener;
	private MonthChangeListener monthChangeListener;
	private EventClickListener eventClickListener;
	/**
	 * Pixels the hour grid is scrolled up, between 0 and the limit computed in onScroll.
	 */
	private float scrollOffset;
	private final List<EventRect> eventRects = new ArrayList<EventRect>();

	public WeekView(Context context) {
		this(context, null);
	}

	public WeekView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float dp = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		textPaint.setTextSize(12 * dp);
		textPaint.setColor(Color.DKGRAY);
		linePaint.setColor(Color.LTGRAY);
		hourHeight = (int) (50 * dp);
		headerHeight = 30 * dp;
		timeColumnWidth = textPaint.measureText("00:00") + 8 * dp;
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true here is what lets the detector go on to report scrolls and taps.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// The limit is the grid height minus its visible part: start hour 8 and hourHeight
				// 100 give 1600 px, a 900 px view with a 60 px header shows 840, so the limit is
				// 760.
				float max = Math.max(0, (24 - dayStartingHour) * hourHeight - (getHeight() - headerHeight));
				// distanceY is positive when the finger moves up, which scrolls later hours into
				// view.
				scrollOffset = Math.max(0, Math.min(max, scrollOffset + distanceY));
				invalidate();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				handleTap(e.getX(), e.getY());
				return true;
			}
		});
	}

	public void setMonthChangeListener(MonthChangeListener listener) {
		monthChangeListener = listener;
	}

	public void setOnEventClickListener(EventClickListener listener) {
		eventClickListener = listener;
	}

	public void setWeekEvents(List<WeekViewEvent> events) {
		weekEvents = events;
		eventsFromListener = false;
		invalidate();
	}

	public void setDayStartingHour(int hour) {
		dayStartingHour = hour;
		// The scroll range depends on the starting hour, so the old offset is dropped.
		scrollOffset = 0;
		invalidate();
	}

	public void setToday(Calendar today) {
		this.today = (Calendar) today.clone();
		if (eventsFromListener)
			weekEvents = null;
		invalidate();
	}

	public void setFirstDayOfWeek(int firstDayOfWeek) {
		this.firstDayOfWeek = firstDayOfWeek;
		invalidate();
	}

	public void setNumberOfVisibleDays(int days) {
		numberOfVisibleDays = days;
		invalidate();
	}

	public void setHourHeight(int hourHeight) {
		this.hourHeight = hourHeight;
		invalidate();
	}

	/**
	 * Midnight of the first day shown: the first day of the week that holds today.
	 */
	private Calendar getFirstDay() {
		Calendar c = (Calendar) today.clone();
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		// firstDayOfWeek must be a Calendar day constant or this loop never ends; with today a
		// Wednesday and MONDAY it steps back twice.
		while (c.get(Calendar.DAY_OF_WEEK) != firstDayOfWeek)
			c.add(Calendar.DAY_OF_MONTH, -1);
		return c;
	}

	private float getDayWidth() {
		// For example, width 1080, time column 80 and 7 days give about 142.9 px per day.
		return (getWidth() - timeColumnWidth) / numberOfVisibleDays;
	}

	/**
	 * The y of a time on a day: hours are counted from that day's starting hour.
	 */
	private float getY(Calendar day, long millis) {
		// With start hour 8, a time of 10:30 is 2.5 hours down, so 2.5 hour heights below the
		// header minus the scroll; times before the start hour come out above the header.
		float hours = (millis - day.getTimeInMillis()) / 3600000f - dayStartingHour;
		return headerHeight + hours * hourHeight - scrollOffset;
	}

	private List<WeekViewEvent> getEvents() {
		if (weekEvents == null && monthChangeListener != null) {
			Calendar month = getFirstDay();
			// Asks for each month from the first shown day's month to the last shown day's month,
			// so a week crossing a month end asks for both.
			month.set(Calendar.DAY_OF_MONTH, 1);
			Calendar last = getFirstDay();
			last.add(Calendar.DAY_OF_MONTH, numberOfVisibleDays - 1);
			List<WeekViewEvent> events = null;
			while (!month.after(last)) {
				List<WeekViewEvent> monthEvents = monthChangeListener.onMonthChange(month.get(Calendar.YEAR), month.get(Calendar.MONTH) + 1);
				if (monthEvents != null) {
					// A null answer is skipped; if all answers are null, weekEvents stays null and
					// the listener is asked again on the next draw.
					if (events == null)
						events = new ArrayList<WeekViewEvent>();
					events.addAll(monthEvents);
				}
				month.add(Calendar.MONTH, 1);
			}
			weekEvents = events;
			eventsFromListener = true;
		}
		return weekEvents;
	}

	private void layoutEvents() {
		eventRects.clear();
		List<WeekViewEvent> events = getEvents();
		if (events == null)
			return;
		float dayWidth = getDayWidth();
		Calendar day = getFirstDay();
		for (int d = 0; d < numberOfVisibleDays; d++) {
			// The day's visible span runs from its starting hour to the next midnight; the overlap
			// test below keeps events with any part inside it and skips those without a start or
			// end.
			long from = day.getTimeInMillis() + dayStartingHour * 3600000L;
			Calendar next = (Calendar) day.clone();
			next.add(Calendar.DAY_OF_MONTH, 1);
			long to = next.getTimeInMillis();

			List<WeekViewEvent> dayEvents = new ArrayList<WeekViewEvent>();
			for (WeekViewEvent e : events) {
				if (e.getStartTime() != null && e.getEndTime() != null
						&& e.getStartTime().getTimeInMillis() < to && e.getEndTime().getTimeInMillis() > from)
					dayEvents.add(e);
			}
			Collections.sort(dayEvents, new Comparator<WeekViewEvent>() {
				@Override
				public int compare(WeekViewEvent a, WeekViewEvent b) {
					return Long.compare(a.getStartTime().getTimeInMillis(), b.getStartTime().getTimeInMillis());
				}
			});

			// Events that overlap one another, directly or through others, form a cluster; each
			// event takes the first column of its cluster that is free at its start.
			List<List<WeekViewEvent>> columns = new ArrayList<List<WeekViewEvent>>();
			long clusterEnd = Long.MIN_VALUE;
			for (WeekViewEvent e : dayEvents) {
				// An event starting at or after the latest end so far opens a new cluster, so the
				// previous one is placed first; on the first event columns is empty and nothing is
				// placed. Example: A 9–10, B 9:30–11 and C 10–10:30 form one cluster; A takes
				// column 0, B column 1, and C reuses column 0 because A ended at 10.
				if (e.getStartTime().getTimeInMillis() >= clusterEnd) {
					placeCluster(columns, day, d, dayWidth, from, to);
					columns.clear();
				}
				clusterEnd = Math.max(clusterEnd, e.getEndTime().getTimeInMillis());
				List<WeekViewEvent> free = null;
				for (List<WeekViewEvent> col : columns) {
					if (col.get(col.size() - 1).getEndTime().getTimeInMillis() <= e.getStartTime().getTimeInMillis()) {
						free = col;
						break;
					}
				}
				if (free == null) {
					free = new ArrayList<WeekViewEvent>();
					columns.add(free);
				}
				free.add(e);
			}
			placeCluster(columns, day, d, dayWidth, from, to);
			day = next;
		}
	}

	private void placeCluster(List<List<WeekViewEvent>> columns, Calendar day, int dayIndex, float dayWidth, long from, long to) {
		for (int c = 0; c < columns.size(); c++) {
			// Every column of a cluster gets an equal share of the day width, even a column that
			// is free for part of the cluster.
			float width = dayWidth / columns.size();
			float left = timeColumnWidth + dayIndex * dayWidth + c * width;
			for (WeekViewEvent e : columns.get(c)) {
				// Clamped to the day's span, so an event crossing midnight is drawn to the bottom
				// of one day and from the starting hour of the next.
				long start = Math.max(from, e.getStartTime().getTimeInMillis());
				long end = Math.min(to, e.getEndTime().getTimeInMillis());
				eventRects.add(new EventRect(e, new RectF(left, getY(day, start), left + width, getY(day, end))));
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		layoutEvents();
		float dayWidth = getDayWidth();
		float textHeight = textPaint.getTextSize();

		canvas.save();
		// Clips the grid and boxes so scrolled content never covers the header.
		canvas.clipRect(0, headerHeight, getWidth(), getHeight());
		for (int h = dayStartingHour; h < 24; h++) {
			float y = headerHeight + (h - dayStartingHour) * hourHeight - scrollOffset;
			canvas.drawLine(timeColumnWidth, y, getWidth(), y, linePaint);
			canvas.drawText(String.format("%02d:00", h), 2, y + textHeight, textPaint);
		}
		for (EventRect er : eventRects) {
			fillPaint.setColor(er.event.getColor());
			canvas.drawRect(er.rect.left + 1, er.rect.top + 1, er.rect.right - 1, er.rect.bottom - 1, fillPaint);
			canvas.save();
			canvas.clipRect(er.rect);
			if (er.event.getName() != null) {
				float y = er.rect.top + textHeight;
				for (String line : er.event.getName().split("\n")) {
					canvas.drawText(line, er.rect.left + 4, y, textPaint);
					y += textHeight * 1.2f;
				}
			}
			if (er.event.getDrawable() != null) {
				Rect src = new Rect(0, 0, er.event.getDrawable().getWidth(), er.event.getDrawable().getHeight());
				// The icon is scaled into a square of 1.5 text heights at the box's top right.
				RectF dst = new RectF(er.rect.right - textHeight * 1.5f, er.rect.top, er.rect.right, er.rect.top + textHeight * 1.5f);
				canvas.drawBitmap(er.event.getDrawable(), src, dst, null);
			}
			canvas.restore();
		}
		canvas.restore();

		SimpleDateFormat format = new SimpleDateFormat("EEE dd.MM.");
		Calendar day = getFirstDay();
		for (int d = 0; d < numberOfVisibleDays; d++) {
			float x = timeColumnWidth + d * dayWidth;
			// Day separators are drawn after the clip is removed, so they also cross the header.
			canvas.drawLine(x, 0, x, getHeight(), linePaint);
			canvas.drawText(format.format(day.getTime()), x + 4, headerHeight - textHeight / 2, textPaint);
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		canvas.drawLine(0, headerHeight, getWidth(), headerHeight, linePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return gestureDetector.onTouchEvent(event);
	}

	private void handleTap(float x, float y) {
		if (eventClickListener == null || x < timeColumnWidth || y < headerHeight)
			return;
		// Laid out again so the boxes match the current scroll and size even if no frame was drawn
		// since.
		layoutEvents();
		// The last drawn event lies on top.
		for (int i = eventRects.size() - 1; i >= 0; i--) {
			if (eventRects.get(i).rect.contains(x, y)) {
				eventClickListener.onEventClick(eventRects.get(i).event, eventRects.get(i).rect);
				return;
			}
		}
		float dayWidth = getDayWidth();
		int d = (int) ((x - timeColumnWidth) / dayWidth);
		// Example: start hour 8, hourHeight 100, header 60, scroll 150 and a tap at y 400 give
		// (400 − 60 + 150) / 100 = 4.9, so hour 12.
		int hour = dayStartingHour + (int) ((y - headerHeight + scrollOffset) / hourHeight);
		// Taps right of the last day column or below the 23:00 row are ignored.
		if (d >= numberOfVisibleDays || hour > 23)
			return;
		Calendar day = getFirstDay();
		day.add(Calendar.DAY_OF_MONTH, d);
		float left = timeColumnWidth + d * dayWidth;
		float top = headerHeight + (hour - dayStartingHour) * hourHeight - scrollOffset;
		eventClickListener.onEmptyCellClick(new EmptyRect(day, hour, new RectF(left, top, left + dayWidth, top + hourHeight)));
	}
}
