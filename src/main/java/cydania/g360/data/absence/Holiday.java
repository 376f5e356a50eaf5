/*
 * Represents a holiday on a single day as a week-view event, with a description, a half-day flag,
 * an optional mandator id and an active flag; getObjectFromCursor builds one from the description,
 * day_valid, half_day and oid columns of the cursor's current row.
 */
package cydania.g360.data.absence;

import android.database.Cursor;

import cydania.g360.gui.controls.WeekViewEvent;
import cydania.g360.util.DatabaseHelper;

import java.util.UUID;

public class Holiday extends WeekViewEvent {

    /**
     * Holds the day in whatever millisecond form cursorGetDateMillis returns; this class does no
     * time-of-day handling.
     */
    private long _dayValid;
    private String _description;
    private UUID _mandatorId;
    private boolean _halfDay;
    private boolean _active;

    public Holiday(UUID oid, long dayValid, String description, UUID mandatorId, boolean halfDay,
            boolean active) {
        setId(oid);
        _dayValid = dayValid;
        _description = description;
        _mandatorId = mandatorId;
        _halfDay = halfDay;
        _active = active;
    }

    public static Holiday getObjectFromCursor(Cursor cursor) {
        String description = DatabaseHelper.cursorGetString(cursor, "description");
        long dayValid = DatabaseHelper.cursorGetDateMillis(cursor, "day_valid");
        boolean halfDay = DatabaseHelper.cursorGetBoolean(cursor, "half_day");

        UUID oid = DatabaseHelper.cursorGetUUID(cursor, "oid");
        // Cursor rows carry no mandator or active column here, so the mandator id is null and the
        // holiday is active.
        Holiday h = new Holiday(oid, dayValid, description, null, halfDay, true);

        return h;
    }

    public long getDayValid() {
        return _dayValid;
    }

    public void setDayValid(long dayValid) {
        _dayValid = dayValid;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        this._description = description;
    }

    /**
     * Only the constructor sets this; there is no setter.
     */
    public UUID getMandatorId() {
        return _mandatorId;
    }

    public boolean getHalfDay() {
        return _halfDay;
    }

    public void setHalfDay(boolean halfDay) {
        this._halfDay = halfDay;
    }

    public boolean getActive() {
        return _active;
    }

    public void setActive(boolean active) {
        _active = active;
    }
}
