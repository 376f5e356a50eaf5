/*
 * Holds one recorded state of a checklist item, loaded from a database row and stepped through its
 * status codes by increaseStatus and decreaseStatus.
 */
package cydania.g360.data.checklist;

import android.database.Cursor;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.util.DatabaseHelper;

import java.util.UUID;

public class ValueCheckItem extends AbstractMomentEntity<UUID> {

	/**
	 * These status codes are compared by CheckList's counters and summed by its average;
	 * increaseStatus and decreaseStatus can produce other values if given bounds outside 0 to 3.
	 */
	public static final int ITEM_NOT_CHECKED = 0;
	public static final int ITEM_CHECKED_OK = 1;
	public static final int ITEM_CHECKED_NOK = 2;
	public static final int ITEM_CHECKED_NR = 3;

	private final UUID v_oid;
	private final UUID cli_oid;
	private int status;
	private String name;
	private String description;
	private String comment;
	private long timestamp;

	public ValueCheckItem(UUID oid, UUID v_oid, UUID cli_oid, int status, long timestamp) {
		super(UUID.class);
		setId(oid);
		this.v_oid = v_oid;
		this.cli_oid = cli_oid;
		this.status = status;
		this.timestamp = timestamp;
	}

	public static ValueCheckItem getObjectFromCursor(Cursor cursor) {
		UUID oid = DatabaseHelper.cursorGetUUID(cursor, "oid");
		UUID v_oid = DatabaseHelper.cursorGetUUID(cursor, "v_oid");
		UUID cli_oid = DatabaseHelper.cursorGetUUID(cursor, "cli_oid");
		int status = DatabaseHelper.cursorGetInt(cursor, "status");
		long timestamp = DatabaseHelper.cursorGetDateMillis(cursor, "timestamp");
		ValueCheckItem valueCheckItem = new ValueCheckItem(oid, v_oid, cli_oid, status, timestamp);
		// The comment stays null when the column is null.
		if (!DatabaseHelper.cursorIsNull(cursor, "comment")) {
		    valueCheckItem.setComment(DatabaseHelper.cursorGetString(cursor, "comment"));
		}
		// Name and description are read from the row only when cli_oid is null; otherwise both
		// stay null.
		if (cli_oid == null) {
			String name = DatabaseHelper.cursorGetString(cursor, "name");
			String description = DatabaseHelper.cursorGetString(cursor, "description");
			valueCheckItem.setName(name);
			valueCheckItem.setDescription(description);
		}
		return valueCheckItem;
	}


	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * current = current + 1;
	 *
	 * @param resetValue    reset current to this value if it's bigger than
	 *                      maxStatus
	 * @param maxStatus
	 */
	public void increaseStatus(int resetValue, int maxStatus) {
		// Cycles upward: with resetValue 0 and maxStatus 3, status 2 becomes 3 and status 3 wraps
		// to 0. Note that resetValue comes first here but second in decreaseStatus.
		if (status + 1 <= maxStatus) {
			status += 1;
		} else {
			status = resetValue;
		}
	}

	/**
	 * current = current - 1;
	 *
	 * @param minStatus
	 * @param resetValue reset current to this value if it's less than minStatus
	 */
	public void decreaseStatus(int minStatus, int resetValue) {
		// Cycles downward: with minStatus 0 and resetValue 3, status 1 becomes 0 and status 0
		// wraps to 3.
		if (status - 1 >= minStatus) {
			status -= 1;
		} else {
			status = resetValue;
		}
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

	public String getComment() {
		return comment;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public UUID getV_oid() {
		return v_oid;
	}

	public UUID getCli_oid() {
		return cli_oid;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}
}
