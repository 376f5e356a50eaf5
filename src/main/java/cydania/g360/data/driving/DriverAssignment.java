/*
 * Holds one link between an employee id and a vehicle id over a period stored as millisecond
 * timestamps. Instances are built from a database cursor row, and afterwards only the end time can
 * be changed.
 */
package cydania.g360.data.driving;

import android.database.Cursor;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.util.DatabaseHelper;

import java.util.UUID;

public class DriverAssignment extends AbstractMomentEntity<UUID>{

	/**
	 * Start and end of the assignment in milliseconds, as returned by
	 * DatabaseHelper.cursorGetDateMillis; only the end has a setter.
	 */
	private long date_from;
	private long date_to;
	
	private UUID e_oid;
	private UUID v_oid;
	
	/******************************************************/
	/*   CONSTRUCTOR
	/******************************************************/
	public DriverAssignment(UUID oid, UUID eID, UUID vID, long ddFrom, long ddTo){
		super(UUID.class);
		this.setId(oid);
		this.e_oid=eID;
		this.v_oid=vID;
		this.date_from=ddFrom;
		this.date_to=ddTo;
	}
	
	/******************************************************/
	/*   PARSER FOR DATABASE QUERIES
	/******************************************************/	
	
	public static DriverAssignment getObjectFromCursor(Cursor query){
		// Each value is looked up by column name, so the query must select oid, v_oid, e_oid,
		// date_from and date_to.
		UUID ID = DatabaseHelper.cursorGetUUID(query, "oid");
		UUID vehicleID= DatabaseHelper.cursorGetUUID(query,"v_oid");
		UUID employeeID=DatabaseHelper.cursorGetUUID(query, "e_oid");
		long ddFrom=DatabaseHelper.cursorGetDateMillis(query, "date_from");
		long ddTo=DatabaseHelper.cursorGetDateMillis(query, "date_to");
		
		// The constructor takes the employee id before the vehicle id, the reverse of the order
		// the columns are read above.
		DriverAssignment assignment= new DriverAssignment(ID,employeeID,vehicleID,ddFrom,ddTo);
		
		return assignment;
	}
	
	/******************************************************/
	/*   GETTER
	/******************************************************/
	public long getDate_to() {
		return date_to;
	}

	public void setDate_to(long date_to) {
		this.date_to = date_to;
	}

	public UUID getE_oid() {
		return e_oid;
	}

	public UUID getV_oid() {
		return v_oid;
	}

	public long getDate_from() {
		return date_from;
	}

}
