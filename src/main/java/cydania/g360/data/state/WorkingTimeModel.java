/*
 * Describes a working time model keyed by a UUID. It holds a name and description, daily and
 * weekly hour limits as doubles, and pause, preparation and rework limits in minutes as ints.
 * Instances are built from a database row by getObjectFromCursor, which copies each column through
 * the matching setter. The other members are plain getters and setters that store values as given,
 * so nothing checks that a normal value stays below its maximum.
 */
package cydania.g360.data.state;

import android.database.Cursor;

import cydania.g360.data.AbstractMomentEntity;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class WorkingTimeModel extends AbstractMomentEntity<UUID> {
	private String name;
	private String description;
	/**
	 * Hour limits are doubles so that fractional hours such as 7.5 fit; the minute limits below
	 * are whole ints.
	 */
	private double max_hours_day;
	private double normal_hours_day;
	private double max_hours_week;
	private double normal_hours_week;
	private int max_minutes_pause_day;
	private int max_minutes_preparation;
	private int max_minutes_rework;
	private int min_minutes_pause_day;

	public WorkingTimeModel() {
		super(UUID.class);
	}

	/**
	 * Reads the row the cursor currently points at and does not move the cursor, so the caller
	 * must position it first. Columns are looked up by name, so their order in the query does not
	 * matter.
	 */
	public static WorkingTimeModel getObjectFromCursor(Cursor c) {
		WorkingTimeModel model = new WorkingTimeModel();

		// The oid column holds the UUID as a blob, which UUIDHelper converts instead of reading it
		// as text.
		model.setId(UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("oid"))));
		model.setName(c.getString(c.getColumnIndex("name")));
		model.setDescription(c.getString(c.getColumnIndex("description")));
		model.setMax_hours_day(c.getDouble(c.getColumnIndex("max_hours_day")));
		model.setNormal_hours_day(c.getDouble(c.getColumnIndex("normal_hours_day")));
		model.setMax_hours_week(c.getDouble(c.getColumnIndex("max_hours_week")));
		model.setNormal_hours_week(c.getDouble(c.getColumnIndex("normal_hours_week")));
		model.setMax_minutes_pause_day(c.getInt(c.getColumnIndex("max_minutes_pause_day")));
		model.setMax_minutes_preparation(c.getInt(c.getColumnIndex("max_minutes_preparation")));
		model.setMax_minutes_rework(c.getInt(c.getColumnIndex("max_minutes_rework")));
		model.setMin_minutes_pause_day(c.getInt(c.getColumnIndex("min_minutes_pause_day")));

		return model;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public double getNormal_hours_week() {
		return normal_hours_week;
	}

	public void setNormal_hours_week(double normal_hours_week) {
		this.normal_hours_week = normal_hours_week;
	}

	public double getMax_hours_week() {
		return max_hours_week;
	}

	public void setMax_hours_week(double max_hours_week) {
		this.max_hours_week = max_hours_week;
	}

	public double getNormal_hours_day() {
		return normal_hours_day;
	}

	public void setNormal_hours_day(double normal_hours_day) {
		this.normal_hours_day = normal_hours_day;
	}

	public double getMax_hours_day() {
		return max_hours_day;
	}

	public void setMax_hours_day(double max_hours_day) {
		this.max_hours_day = max_hours_day;
	}

	public int getMin_minutes_pause_day() {
		return min_minutes_pause_day;
	}

	public void setMin_minutes_pause_day(int min_minutes_pause_day) {
		this.min_minutes_pause_day = min_minutes_pause_day;
	}

	public int getMax_minutes_pause_day() {
		return max_minutes_pause_day;
	}

	public void setMax_minutes_pause_day(int max_minutes_pause_day) {
		this.max_minutes_pause_day = max_minutes_pause_day;
	}

	public int getMax_minutes_preparation() {
		return max_minutes_preparation;
	}

	public void setMax_minutes_preparation(int max_minutes_preparation) {
		this.max_minutes_preparation = max_minutes_preparation;
	}

	public int getMax_minutes_rework() {
		return max_minutes_rework;
	}

	public void setMax_minutes_rework(int max_minutes_rework) {
		this.max_minutes_rework = max_minutes_rework;
	}
}
