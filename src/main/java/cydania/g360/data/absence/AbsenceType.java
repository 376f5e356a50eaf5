/*
 * Describes one kind of absence, keyed by an integer id: getObjectFromCursor reads the oid,
 * rt_oid, name, Description, recording_type and signal_color columns of the cursor's current row
 * and passes them to the constructor, and Absence looks instances up by this id through the
 * absence type DAO.
 */
package cydania.g360.data.absence;

import android.database.Cursor;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.util.DatabaseHelper;

public class AbsenceType extends AbstractMomentEntity<Integer> {

    private int _rtOid;
    private String _name;
    private String _description;
    private int _recordingType;
    private boolean _active;
    /**
     * Kept as the raw string from the signal_color column; nothing here parses or checks it.
     */
    private String _signalColor;

    public AbsenceType(int oid, int rtOid, String name, String description,
            int recordingType, boolean active, String signalColor) {
        // An Integer id type makes getIdArgs use String.valueOf instead of the UUID query form,
        // e.g. id 7 gives the argument array {"7"}.
        super(Integer.class);
        setId(oid);
        _rtOid = rtOid;
        _name = name;
        _description = description;
        _recordingType = recordingType;
        _active = active;
        _signalColor = signalColor;
    }

    public static AbsenceType getObjectFromCursor(Cursor cursor) {
        int oid = DatabaseHelper.cursorGetInt(cursor, "oid");
        int rtOid = DatabaseHelper.cursorGetInt(cursor, "rt_oid");
        String name = DatabaseHelper.cursorGetString(cursor, "name");
        String description = DatabaseHelper.cursorGetString(cursor, "Description");
        int recordingType = DatabaseHelper.cursorGetInt(cursor, "recording_type");
        String signalColor = DatabaseHelper.cursorGetString(cursor, "signal_color");

        // No active column is read, so every instance built from a row is active regardless of
        // what the database holds.
        AbsenceType at = new AbsenceType(oid, rtOid, name, description,
                recordingType, true, signalColor);

        return at;
    }

    public int getRtOid() {
        return _rtOid;
    }

    public void setRtOid(int rtOid) {
        this._rtOid = rtOid;
    }

    public String getName() {
        return _name;
    }

    public void setName(String name) {
        this._name = name;
    }

    public String getDescription() {
        return _description;
    }

    public void setDescription(String description) {
        this._description = description;
    }

    public int getRecordingType() {
        return _recordingType;
    }

    public void setRecordingType(int recordingType) {
        this._recordingType = recordingType;
    }

    public boolean getActive() {
        return _active;
    }

    public void setActive(boolean active) {
        this._active = active;
    }

    public String getSignalColor() {
        return _signalColor;
    }

    public void setSignalColor(String signalColor) {
        this._signalColor = signalColor;
    }

}
