/*
 * Represents one project time booking as a dashboard item. getObjectFromCursor builds it from a
 * database row, turning blob columns into UUIDs and second-based times into milliseconds, and the
 * constructor hands the timestamp and fixed display settings to DashBoardItem. The related
 * Project, TActivity and Resource objects are not loaded here; callers attach them afterwards
 * through the setters, and setTeamleader fills the team leader from preferences and the
 * Controller.
 */
package cydania.g360.data.project;

import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import cydania.g360.R;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.task.TActivity;
import cydania.g360.gui.DashBoardItem;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

/*
 * Projektzeit.
 */
public class ProjectTimeEntry extends DashBoardItem {

    /**
     * Linked objects stay null until a caller sets them; only the UUID and value fields below come
     * from the row.
     */
    private Project project;
    private TActivity activity;
    private UUID p_oid;
    private UUID a_oid;
    private UUID slot_oid;
    /**
     * Day value in milliseconds, converted from the seconds stored in the row.
     */
    private long day_valid;
    /**
     * Length in minutes, read from the duration_minutes column.
     */
    private int duration;
    private UUID state_oid;
    private long timeStamp;
    private boolean active;
    private String comment;
    private Resource res;
    private String teamleader;
    private UUID r_oid;


    public ProjectTimeEntry(UUID id, UUID mRoid, UUID p_oid, UUID a_oid, UUID slot_oid,
                     long day_valid, int duration, boolean active, UUID state_oid, long timeStamp,
                     String comment) {
        // The timestamp goes to DashBoardItem as well as being kept in this class; the remaining
        // arguments are the same for every time entry.
        super(timeStamp, 1, R.drawable.ic_play_circle_blue_24dp,
                "PROJECTZEIT", "PROJECTDETAILS", true);
        this.setId(id);
        this.p_oid = p_oid;
        this.a_oid = a_oid;
        this.slot_oid = slot_oid;
        this.day_valid = day_valid;
        this.duration = duration;
        this.state_oid = state_oid;
        this.timeStamp = timeStamp;
        this.active = active;
        this.comment = comment;
        this.r_oid = mRoid;
    }

    /**
     * Reads the row at the cursor's current position; the cursor must provide oid, r_oid,
     * day_valid, duration_minutes and timestamp, while p_oid, a_oid, slot_oid, s_oid and comment
     * may hold null and the active column may be absent.
     */
    public static ProjectTimeEntry getObjectFromCursor(Cursor cursor) {

        // Get values from cursor.
        UUID id = UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor
                .getColumnIndex("oid")));

        // Need to check if nullable parameters are null.
        UUID p_oid = null;
        if (!cursor.isNull(cursor.getColumnIndex("p_oid"))) {
            p_oid = UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor
                    .getColumnIndex("p_oid")));
        }

        UUID a_oid = null;
        if (!cursor.isNull(cursor.getColumnIndex("a_oid"))) {
            a_oid = UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor
                    .getColumnIndex("a_oid")));
        }

        UUID slot_oid = null;
        if (!cursor.isNull(cursor.getColumnIndex("slot_oid"))) {
            slot_oid = UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor
                    .getColumnIndex("slot_oid")));
        }

        // Unlike the columns above, oid and r_oid are read without a null check, so the row must
        // hold both.
        UUID r_oid = UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor
                .getColumnIndex("r_oid")));

        // Cursor returns seconds, java uses milliseconds.
        long day_valid = cursor.getLong(cursor.getColumnIndex("day_valid")) * 1000;
        int duration = cursor.getInt(cursor.getColumnIndex("duration_minutes"));

        // Need to check if nullable parameters are null.
        UUID s_oid = null;
        if (!cursor.isNull(cursor.getColumnIndex("s_oid"))) {
            s_oid = UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor
                    .getColumnIndex("s_oid")));
        }

        // Same conversion as day_valid: a stored 90 becomes 90000.
        long timeStamp = cursor.getLong(cursor.getColumnIndex("timestamp")) * 1000;

        // Need to check if nullable parameters are null.
        String comment = null;
        if (!cursor.isNull(cursor.getColumnIndex("comment"))) {
            comment = cursor.getString(cursor.getColumnIndex("comment"));
        }

        // A missing "active" column counts as active.
        boolean active = cursor.getColumnIndex("active") == -1
                || cursor.getInt(cursor.getColumnIndex("active")) == 1;

        // Create and return object.
        ProjectTimeEntry projectTimeEntry = new ProjectTimeEntry(id, r_oid, p_oid, a_oid, slot_oid, day_valid, duration,
                active, s_oid, timeStamp, comment);
        return projectTimeEntry;
    }

    public UUID getP_oid() {
        return p_oid;
    }

    public UUID getA_oid() {
        return a_oid;
    }

    public UUID getSlot_oid() {
        return slot_oid;
    }

    public void setSlot_oid(UUID slot_oid) {
        this.slot_oid = slot_oid;
    }

    public long getDay_valid() {
        return day_valid;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    /**
     * Returns the state id read from the s_oid column; setTeamleader also tests it.
     */
    public UUID getS_oid() {
        return state_oid;
    }

    @Override
    public long getTimeStamp() {
        return timeStamp;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * No method here sets the flag back to true.
     */
    public void setInactive() {
        this.active = false;
    }

    public String getComment() {
        return comment;
    }

    public Project getProject() {
        return project;
    }

    public void setProject(Project project) {
        this.project = project;
    }

    public TActivity getActivity() {
        return activity;
    }

    public void setAcitvity(TActivity activity) {
        this.activity = activity;
    }

    public UUID getR_oid() {
        return r_oid;
    }

    public void setR_oid(UUID r_oid) {
        this.r_oid = r_oid;
    }

    public Resource getRes() {
        return res;
    }

    public void setRes(Resource res) {
        this.res = res;
    }

    public String getTeamleader() {
        return teamleader;
    }

    /**
     * Sets the team leader only when PROJECTTIME_CHOOSEMA is on, or when MODULE_TIME4TEAMS_ACTIVE
     * and PROJECTTIME_INTIMERECORDING are both on and the entry has a state id; all three
     * preferences default to false. Otherwise the field keeps its previous value, which is null
     * for a fresh entry.
     */
    public void setTeamleader(Context context) {
        if (PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("PROJECTTIME_CHOOSEMA", false) || (PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("MODULE_TIME4TEAMS_ACTIVE", false) &&
                PreferenceManager.getDefaultSharedPreferences(context)
                        .getBoolean("PROJECTTIME_INTIMERECORDING", false) &&
                this.state_oid != null)) {
            // The value comes from the Controller singleton, not from this entry's own data.
            this.teamleader = Controller.get().Mosys_GetParkey();
        }
    }

    @Override
    public String getEntityHistoryType() {
        return EntityHistoryEntry.TYPE_PROJETTIMEENTRY;
    }
}
