package cydania.g360.gui.controls;

import android.graphics.Bitmap;

import cydania.g360.data.AbstractMomentEntity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

/**
 * An entry of the week calendar (task slot, absence or holiday): a stored entity with a UUID id
 * that WeekView draws from its start to its end, with its name, colour and an optional icon.
 * matchedEvents holds the entries that overlap it.
 */
public class WeekViewEvent extends AbstractMomentEntity<UUID> {

	private String name;
	private int color;
	private Calendar startTime;
	private Calendar endTime;
	private Bitmap drawable;
	private List<WeekViewEvent> matchedEvents;

	public WeekViewEvent() {
		super(UUID.class);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public Calendar getStartTime() {
		return startTime;
	}

	public void setStartTime(Calendar startTime) {
		this.startTime = startTime;
	}

	public Calendar getEndTime() {
		return endTime;
	}

	public void setEndTime(Calendar endTime) {
		this.endTime = endTime;
	}

	public Bitmap getDrawable() {
		return drawable;
	}

	public void setDrawable(Bitmap drawable) {
		this.drawable = drawable;
	}

	public void setMatchedEvents(List<WeekViewEvent> matchedEvents) {
		this.matchedEvents = matchedEvents;
	}

	public void addMatchedEvent(WeekViewEvent event) {
		if (matchedEvents == null)
			matchedEvents = new ArrayList<WeekViewEvent>();
		matchedEvents.add(event);
	}
}
