/*
 * Represents one absence of a resource between two instants as a week-view event:
 * getObjectFromCursor builds it from a database row, and getAbsenceType turns the integer at_oid
 * into an AbsenceType on first use through the absence type DAO and keeps the result for later
 * calls.
 */
package cydania.g360.data.absence;

import android.database.Cursor;

import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.controls.WeekViewEvent;
import cydania.g360.util.DatabaseHelper;

import java.util.List;
import java.util.UUID;

public class Absence extends WeekViewEvent {

    private AbsenceType absenceType;

    /**
     * The resource id and type id are final, so a cached absenceType can't go out of step with
     * _atOid.
     */
    private final UUID _rOid;
    private long _from;
    private long _to;
    private final int _atOid;
    private String _comment;
    private boolean _active;

    public Absence(UUID oid, UUID rOid, long from, long to, int atOid, String comment, boolean active) {
        setId(oid);
        _rOid = rOid;
        _from = from;
        _to = to;
        _atOid = atOid;
        _comment = comment;
        _active = active;
    }

    public static Absence getObjectFromCursor(Cursor cursor) {
        UUID oid = DatabaseHelper.cursorGetUUID(cursor, "oid");
        UUID rOid = DatabaseHelper.cursorGetUUID(cursor, "r_oid");
        int atOid = DatabaseHelper.cursorGetInt(cursor, "at_oid");
        String comment = DatabaseHelper.cursorGetString(cursor, "comment");
        long from = DatabaseHelper.cursorGetDateMillis(cursor, "from");
        long to = DatabaseHelper.cursorGetDateMillis(cursor, "to");

        // Rows read from the cursor are always marked active; no active column is read.
        Absence a = new Absence(oid, rOid, from, to, atOid, comment, true);

        return a;
    }

    public AbsenceType getAbsenceType() {
        // An _atOid of 0 means no type and skips the query; if the query finds nothing the field
        // stays null and the next call queries again.
        if (absenceType == null && _atOid != 0) {
            // Builds the filter from the id, e.g. _atOid 5 gives oid = 5; only the first match is
            // kept.
            List<AbsenceType> l = DaoFactory.getInstance().createAbsenceTypeDao().get("oid = " + _atOid);
            if (l != null && l.size() > 0) {
                absenceType = l.get(0);
            }
        }
        return absenceType;
    }

    public UUID getROid() {
        return _rOid;
    }

    public long getFrom() {
        return _from;
    }

    public void setFrom(long from) {
        this._from = from;
    }

    public long getTo() {
        return _to;
    }

    public void setTo(long to) {
        this._to = to;
    }

    public int getAtOid() {
        return _atOid;
    }

    public String getComment() {
        return _comment;
    }

    public void setComment(String comment) {
        this._comment = comment;
    }

    public boolean getActive() {
        return _active;
    }

    public void setActive(boolean active) {
        this._active = active;
    }
}
