/*
 * Holds a row that links an entity id to two UUID references, i_oid and r_oid. getObjectFromCursor
 * reads the three columns and passes them to the constructor.
 */
package cydania.g360.data.identifiers;

import android.database.Cursor;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.util.DatabaseHelper;

import java.util.UUID;

public class IdentifierAssignment extends AbstractMomentEntity<UUID> {

    private UUID r_oid;
    private UUID i_oid;

    /**
     * Arguments go in as (oid, i_oid value, r_oid value): bid is stored in i_oid and soid in
     * r_oid, so callers must keep this order.
     */
    public IdentifierAssignment(UUID oid, UUID bid, UUID soid) {
	super(UUID.class);
	this.setId(oid);
	this.i_oid = bid;
	this.r_oid = soid;
    }

    /**
     * Converts the given {@link Cursor} to an {@link IdentifierAssignment}
     * 
     * @param c
     * @return
     */
    public static IdentifierAssignment getObjectFromCursor(Cursor c) {
	UUID oid = DatabaseHelper.cursorGetUUID(c, "oid");
	UUID bid = DatabaseHelper.cursorGetUUID(c,
		"i_oid");
	UUID soid = DatabaseHelper.cursorGetUUID(c,
		"r_oid");

	IdentifierAssignment assignment = new IdentifierAssignment(oid, bid,
		soid);
	return assignment;
    }

    public UUID getR_oid() {
	return r_oid;
    }

    public UUID getI_oid() {
	return i_oid;
    }

}
