/*
 * Models an activity attached to a task, built from a cursor row. Its time entries are held in a
 * list that must be supplied through setEntries before any method that reads or changes entries.
 * Entries can be filtered by user or slot, and addEntry records a new one for the current user at
 * the current clock time, placing it first in the list.
 */
package cydania.g360.data.task;

import android.database.Cursor;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.logic.datahandler.ResourceDataHandler;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.UUIDHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class TaskActivity extends AbstractMomentEntity<UUID>{
    public static final int STATE_ACTIVE=0;
    public static final int STATE_FINISHED=1;

    public static final int MAX_PRIORITY=10;

    private int state;
    private int priority;
    private String description;
    private UUID toid;
    private UUID aoid;
    private TActivity activity;
    private List<TaskActivityEntry> entries;

    public TaskActivity(UUID oid, UUID toid, UUID aoid, int state, int priority, String description) {
        super(UUID.class);
        setId(oid);
        this.toid = toid;
        this.aoid = aoid;
        this.state = state;
        this.priority = priority;
        this.description = description;
    }

    /**
     * Reads oid, a_oid, t_oid, status, priority and description, all of which must be present;
     * entries and the TActivity are not loaded here.
     */
    public static TaskActivity getObjectFromCursor(Cursor c) {
        UUID oid = UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("oid")));
        UUID aoid = UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("a_oid")));
        UUID toid = UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("t_oid")));
        int state = c.getInt(c.getColumnIndex("status"));
        int priority = c.getInt(c.getColumnIndex("priority"));
        String description = c.getString(c.getColumnIndex("description"));

        TaskActivity ta = new TaskActivity(oid, toid, aoid, state, priority, description);
        return ta;
    }

    public TActivity getActivity() {
        return activity;
    }

    public void setActivity(TActivity activity) {
        this.activity = activity;
    }

    public List<TaskActivityEntry> getEntries() {
        return  entries;
    }

    public void setEntries(List<TaskActivityEntry> entries) {
        this.entries = entries;
    }

    public List<TaskActivityEntry> getEntriesForUser(String parKey) {
        ArrayList<TaskActivityEntry> entriesForUser=new ArrayList<TaskActivityEntry>();
        for (TaskActivityEntry entry:entries) {
            if(entry.getEoid().equals(parKey))
                entriesForUser.add(entry);
        }
        return entriesForUser;
    }

    /**
     * Entries without a slot are skipped, so a null slotId matches nothing.
     */
    public List<TaskActivityEntry> getEntriesForSlot(UUID slotId) {
        ArrayList<TaskActivityEntry> entriesForSlot=new ArrayList<TaskActivityEntry>();
        for (TaskActivityEntry entry:entries) {
            if(entry.getSlotId()!=null && entry.getSlotId().equals(slotId))
                entriesForSlot.add(entry);
        }
        return entriesForSlot;
    }

    // mode: 0 = all entries, 1 = entries of the current user, 2 = entries of the given slot
    public boolean hasEntriesForMode(int mode,UUID slotId){
        // Any mode other than 0, 1 or 2 leaves the list null and the method returns false; mode 1
        // takes the user key from Controller.
        List<TaskActivityEntry> entries=null;
        if(mode == 0)
            entries=getEntries();
        else if(mode == 1)
            entries=getEntriesForUser(Controller.get().Mosys_GetParkey());
        else if(mode == 2)
            entries=getEntriesForSlot(slotId);

        if(entries != null && entries.size()>0)
            return true;
        return false;
    }

    /**
     * Creates an entry with a random id, this activity's id as parent, the key from
     * ResourceDataHandler, the given minutes and the Controller clock time in milliseconds. It
     * inserts the entry at index 0 so the newest comes first.
     */
    public TaskActivityEntry addEntry(int timeper, UUID slotId) {
        TaskActivityEntry tae = new TaskActivityEntry(UUID.randomUUID(), getId(), ResourceDataHandler.getInstance().getParkey(), timeper, Controller.get().clock_getCurrentTimeMillis(), slotId);
        entries.add(0,tae);
        return tae;
    }

    /**
     * Removes the entry by equals and reports whether it was present.
     */
    public boolean removeEntry(TaskActivityEntry entry){
        if(entries.contains(entry)) {
            entries.remove(entry);
            return true;
        }
        return false;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public UUID getToid() {
        return toid;
    }

    public UUID getAoid() {
        return aoid;
    }

    public int getPriority() {
        return priority;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
