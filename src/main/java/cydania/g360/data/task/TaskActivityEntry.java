/*
 * Holds one time entry of a task activity: a duration in minutes, the ids it belongs to, an
 * optional slot and a creation time in epoch milliseconds. Rows read from the cursor are marked
 * active and client. Entries built directly through the constructor keep both flags false until
 * they are set.
 */
package cydania.g360.data.task;

import android.database.Cursor;

import cydania.g360.data.AbstractMomentEntity;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class TaskActivityEntry extends AbstractMomentEntity<UUID> {
    private int durationMinutes;
    private UUID taoid;
    private UUID eoid;
    private long creationDate;
    private UUID slotId;

    private String headerText;
    private boolean active;

    private boolean isClient;

    /**
     * timeper is stored as the duration in minutes, and creationDate must already be in
     * milliseconds.
     */
    public TaskActivityEntry(UUID oid, UUID taoid, UUID eoid, int timeper, long creationDate, UUID slotId) {
        super(UUID.class);
        setId(oid);
        this.taoid = taoid;
        this.eoid = eoid;
        this.durationMinutes = timeper;
        this.creationDate = creationDate;
        this.slotId = slotId;
    }

    public static TaskActivityEntry getObjectFromCursor(Cursor c) {
        UUID oid = UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("oid")));
        UUID eoid = UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("e_oid")));
        UUID taoid = UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("ta_oid")));
        int timeper = c.getInt(c.getColumnIndex("durationMinutes"));
        // The column holds seconds, and multiplying by 1000 gives milliseconds, so 60 becomes
        // 60000.
        long creationDate =  c.getLong(c.getColumnIndex("creationDate")) * 1000 ;
        UUID slotId = null;
        // slot_oid is optional; when it is absent from the query or is SQL NULL, slotId stays
        // null.
        if (c.getColumnIndex("slot_oid") != -1 && !c.isNull(c.getColumnIndex("slot_oid"))) {
            slotId = UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("slot_oid")));
        }
        TaskActivityEntry ta = new TaskActivityEntry(oid, taoid, eoid, timeper, creationDate, slotId);

        ta.setActive(true);
        ta.setIsClient(true);

        return ta;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public void setDurationMinutes(int durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    public UUID getTaoid() {
        return taoid;
    }

    public UUID getEoid() {
        return eoid;
    }

    public long getCreationDate() {
        return creationDate;
    }

    public UUID getSlotId() {
        return slotId;
    }

    public String getHeaderText() {
        return headerText;
    }

    public void setHeaderText(String headerText) {
        this.headerText = headerText;
    }

    public boolean isActive() { return active; }

    public void setActive(boolean active) { this.active = active; }

    public boolean isClient() { return isClient; }

    public void setIsClient(boolean isClient) { this.isClient = isClient; }
}
