package cydania.g360.data.task;

import android.database.Cursor;

import cydania.g360.data.favorites.MyFavorite;
import cydania.g360.util.DatabaseHelper;

import java.util.UUID;

/** Class for Activity (Vorgang) */
public class TActivity extends MyFavorite implements Comparable<TActivity> {

	private String name;
	private String description;
	private boolean active;
	private UUID td_oid;
    private int durationMinutes;
    private boolean commentMandatory;

    /**
     * td_oid, duration and comment flag are not set here. getObjectFromCursor sets them afterwards
     * through setters.
     */
    public TActivity(UUID oid, String name, String description, boolean active) {
		super(oid, 14);
		this.name = name;
		this.description = description;
		this.active = active;
	}
	
	/**
	 * Creates a new Activity by retrieving the attributes from the given cursor. The cursor has to contain columns called name, description,
	 * oid, active, td_oid, default_duration_minutes and comment_mandatory
	 * 
	 * @param row
	 *            The cursor, from which the Activity will be created
	 * @return The newly created activity
	 */
	public static TActivity getObjectFromCursor(Cursor row) {
		String name = DatabaseHelper.cursorGetString(row, "name");
		String description = DatabaseHelper.cursorGetString(row, "description");
		UUID oid = DatabaseHelper.cursorGetUUID(row, "oid");
		boolean active = DatabaseHelper.cursorGetBoolean(row, "active");
		TActivity a = new TActivity(oid, name, description, active);

		// get task definition for activity
		UUID td_oid = DatabaseHelper.cursorGetUUID(row, "td_oid");
        a.setTd_oid(td_oid);

        int durationMinute = DatabaseHelper.cursorGetInt(row, "default_duration_minutes");
        a.setDurationMinutes(durationMinute);

        boolean comment_mandatory = DatabaseHelper.cursorGetBoolean(row, "comment_mandatory");
        a.setCommentMandatory(comment_mandatory);
		return a;
	}
	
	public UUID getTd_oid() {
		return td_oid;
	}
	
	public void setTd_oid(UUID td_oid) {
		this.td_oid = td_oid;
	}

	/**
	 * @return The name of this Activity
	 */
	public String getName() {
		return name;
	}

	/**
	 * 
	 * @return The description of this Activity
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @return true, if this Activity is active
	 */
	public boolean isActive() {
		return active;
	}

    public int getDurationMinutes() {
        return durationMinutes;
    }

    public void setDurationMinutes(int durationMinutes) {
        this.durationMinutes = durationMinutes;
    }

    // To sort lists
	@Override
	public int compareTo(TActivity another) {
		if (another == null) {
			return name.compareTo("");
		}
		return name.compareTo(another.getName());
	}

    public boolean isCommentMandatory() {
        return commentMandatory;
    }

    public void setCommentMandatory(boolean commentMandatory) {
        this.commentMandatory = commentMandatory;
    }
}
