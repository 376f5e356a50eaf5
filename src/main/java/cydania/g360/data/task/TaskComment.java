/*
 * Holds one comment attached to a slot. It is built either directly or from a database row by
 * getObjectFromCursor, which reads UUID blobs and text columns and scales each stored timestamp by
 * 1000. The slot id is set after construction, and confirmation_date is filled only when that
 * column is present and holds a value.
 */
package cydania.g360.data.task;

import android.database.Cursor;

import cydania.g360.data.AbstractMomentEntity;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class TaskComment extends AbstractMomentEntity<UUID> {

	private UUID slot_oid;
	private UUID e_oid;
	private String message;
	private String userName;
	/**
	 * Stays 0 unless set; getObjectFromCursor sets it only when the confirmation_date column
	 * exists and is not null.
	 */
	private long confirmation_date;

	/**
	 * internal/system-relative timestamps
	 */	
	private long creationDate;
	private long modifyDate;

	public TaskComment(UUID id, UUID e_oid, String userName, String message, long creationDate, long modifyDate) {
		super(UUID.class);
		this.setId(id);

		this.e_oid = e_oid;
		this.message = message;
		this.userName = userName;
		this.creationDate = creationDate;
		this.modifyDate = modifyDate;
	}

	public String getMessage() {
		return message;
	}

	public String getUserName() {
		return userName;
	}
	
	public long getCreationDate() {
		return creationDate;
	}

	public long getModifyDate() {
		return modifyDate;
	}

	public UUID getE_oid() {
		return e_oid;
	}
	
	public long getConfirmation_date() {
		return confirmation_date;
	}

	public void setConfirmation_date(long confimrationDate) {
		this.confirmation_date = confimrationDate;
	}	
	
	public UUID getSlot_oid() {
		return slot_oid;
	}

	public void setSlot_oid(UUID slot_oid) {
		this.slot_oid = slot_oid;
	}	
	
	public static TaskComment getObjectFromCursor(Cursor cursor) {
		UUID id = UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("oid")));
		UUID slot_oid = UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("slot_oid")));
		UUID e_oid = UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("e_oid")));
		String userName = cursor.getString(cursor.getColumnIndex("employeeName"));
		String message = cursor.getString(cursor.getColumnIndex("message"));
		// Stored values are multiplied by 1000 before reaching the constructor, so the getters
		// return the scaled numbers; a stored 12 becomes 12000.
		long creationDate = cursor.getLong(cursor.getColumnIndex("creationDate")) * 1000;
		long modifyDate = cursor.getLong(cursor.getColumnIndex("modifyDate")) * 1000;

		
		TaskComment result = new TaskComment(id, e_oid, userName, message, creationDate, modifyDate);
		// slot_oid is not a constructor argument, so it must be set here after the object is
		// built.
		result.setSlot_oid(slot_oid);		
		
		// The column-exists check comes first because getColumnIndex returns -1 when a query did
		// not select the column, and passing -1 to isNull would fail.
		if(cursor.getColumnIndex("confirmation_date") != -1 && !cursor.isNull(cursor.getColumnIndex("confirmation_date"))) {
			long confirmation_date = cursor.getLong(cursor.getColumnIndex("confirmation_date")) * 1000;
			result.setConfirmation_date(confirmation_date);		
		}
			
		return result;
	}
}
