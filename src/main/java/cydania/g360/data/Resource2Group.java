/*
 * Holds one mapping row between a resource (r_oid) and a group (rg_oid); getObjectFromCursor
 * copies the oid, r_oid and rg_oid columns of the cursor's current row into a new instance whose
 * id type is UUID.
 */
package cydania.g360.data;

import android.database.Cursor;

import cydania.g360.util.DatabaseHelper;

import java.util.UUID;

/**
 * Mapping objects which maps resources to groups
 */
public class Resource2Group extends AbstractMomentEntity<UUID> {
    private UUID r_oid;
    private UUID rg_oid;

    public Resource2Group() {
        super(UUID.class);
    }

    public static Resource2Group getObjectFromCursor(Cursor c) {
        Resource2Group m = new Resource2Group();
        m.setId(DatabaseHelper.cursorGetUUID(c, "oid"));
        m.setR_oid(DatabaseHelper.cursorGetUUID(c, "r_oid"));
        m.setRg_oid(DatabaseHelper.cursorGetUUID(c, "rg_oid"));

        return m;
    }

    public UUID getR_oid() {
        return r_oid;
    }

    public void setR_oid(UUID r_oid) {
        this.r_oid = r_oid;
    }

    public UUID getRg_oid() {
        return rg_oid;
    }

    /**
     * Private, so rg_oid is only set from a cursor row.
     */
    private void setRg_oid(UUID rg_oid) {
        this.rg_oid = rg_oid;
    }
}
