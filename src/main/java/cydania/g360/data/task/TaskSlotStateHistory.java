/*
 * Represents one status entry of a task slot as a dashboard item, usually built from a database
 * row by getObjectFromCursor. The cursor reader fills the required columns through the
 * constructor. It then applies the optional r_oid and the three delivery flags only where their
 * columns are not null. getState combines the stored status with those flags, so callers see the
 * delivery stage of an active entry instead of its raw status.
 */
package cydania.g360.data.task;

import android.database.Cursor;

import cydania.g360.R;
import cydania.g360.gui.DashBoardItem;
import cydania.g360.util.ParserHelper;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class TaskSlotStateHistory extends DashBoardItem {
    /**
     * Besides the stored status codes, getState can report 7 to 9 for a stored status of 0,
     * derived from the disposed, delivered and read flags.
     */
    public static final int STATE_ACTIVE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_FINISHED = 2;
    public static final int STATE_STOPPED = 3;
    public static final int STATE_DECLINED = 4;
    public static final int STATE_CANCLED = 5;
    public static final int STATE_REVOKED = 6;
    public static final int STATE_DISPOSED = 7;
    public static final int STATE_DELIVERED = 8;
    public static final int STATE_READ = 9;

    private UUID slot_oid;
    private long date_valid;
    private int state;
    private int resolution;
    private String status_comment;
    private int durationMinutes;
    private UUID r_oid;

    /**
     * These flags default to false and stay so unless the cursor column holds a value or a setter
     * is called.
     */
    private boolean isRead;
    private boolean isDisposed;
    private boolean isDelivered;

    public TaskSlotStateHistory(UUID oid, UUID slot_oid, long date_valid, int state,
                                int resolution, String status_comment, int durationMinutes) {
        super(date_valid, 1, R.drawable.ic_play_circle_blue_24dp, "TASKACTION", "TASKDETAILS",
                true);
        setId(oid);

        this.slot_oid = slot_oid;
        this.date_valid = date_valid;
        this.state = state;
        this.resolution = resolution;
        this.status_comment = status_comment;
        this.durationMinutes = durationMinutes;
    }

    public static TaskSlotStateHistory getObjectFromCursor(Cursor c) {
        UUID oid = UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("oid")));
        UUID slot_oid = UUIDHelper
                .ByteArrayToUUID(c.getBlob(c.getColumnIndex("slot_oid")));
        int state = c.getInt(c.getColumnIndex("status"));
        int resolution = c.getInt(c.getColumnIndex("resolution"));
        String status_comment = c.getString(c.getColumnIndex("status_comment"));
        // The stored value is multiplied by 1000 in long arithmetic, so 90 becomes 90000; the same
        // scaled value goes to the constructor and on to the dashboard base.
        long date_valid = c.getLong(c.getColumnIndex("date_valid")) * 1000;
        int durationMinutes = c.getInt(c.getColumnIndex("duration_minutes"));

        TaskSlotStateHistory taskSlotState = new TaskSlotStateHistory(oid, slot_oid, date_valid,
                state, resolution, status_comment, durationMinutes);

        // Optional columns: when a value is null, the matching field keeps its default, which is
        // null for r_oid and false for each flag.
        if (!c.isNull(c.getColumnIndex("r_oid")))
            taskSlotState
                    .setR_oid(UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("r_oid"))));

        if (!c.isNull(c.getColumnIndex("is_disposed"))) {
            taskSlotState.setIsDisposed(
                    ParserHelper.parseBoolean(c.getInt(c.getColumnIndex("is_disposed"))));
        }

        if (!c.isNull(c.getColumnIndex("is_delivered"))) {
            taskSlotState.setIsDelivered(
                    ParserHelper.parseBoolean(c.getInt(c.getColumnIndex("is_delivered"))));
        }

        if (!c.isNull(c.getColumnIndex("is_read"))) {
            taskSlotState
                    .setIsRead(ParserHelper.parseBoolean(c.getInt(c.getColumnIndex("is_read"))));
        }

        return taskSlotState;
    }

    public void setTaskStateFlags(boolean isDelivered, boolean isDisposed, boolean isRead) {
        this.isDelivered = isDelivered;
        this.isDisposed = isDisposed;
        this.isRead = isRead;
    }

    public UUID getSlot_oid() {
        return slot_oid;
    }

    public long getDate_valid() {
        return date_valid;
    }

    /**
     * Only a stored status of STATE_ACTIVE with isDisposed set is remapped, and read counts only
     * after delivery. Example: status 0 with disposed and delivered true and read false gives 8.
     * With delivered false it gives 7 whatever read is. Status 1 is returned as 1 whatever the
     * flags.
     */
    public int getState() {
        boolean isOpen = state == STATE_ACTIVE;

        if (isOpen && isDisposed()) {
            if (isDelivered()) {
                if (isRead()) {
                    return STATE_READ;
                } else {
                    return STATE_DELIVERED;
                }
            } else {
                return STATE_DISPOSED;
            }
        }

        return state;
    }

    public int getResolution() {
        return resolution;
    }

    public String getStatus_comment() {
        return status_comment;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public UUID getR_oid() {
        return r_oid;
    }

    public void setR_oid(UUID r_oid) {
        this.r_oid = r_oid;
    }

    public boolean isRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public boolean isDisposed() {
        return isDisposed;
    }

    public void setIsDisposed(boolean isDisposed) {
        this.isDisposed = isDisposed;
    }

    public boolean isDelivered() {
        return isDelivered;
    }

    public void setIsDelivered(boolean isDelivered) {
        this.isDelivered = isDelivered;
    }
}
