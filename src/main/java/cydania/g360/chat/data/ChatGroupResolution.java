/*
 * Read-only record of one chat group resolution row, built from a Cursor whose oid, cg_oid and
 * r_oid blob columns are each converted to a UUID. It has no toContentValues, so this class only
 * loads such rows and does not write them.
 */
package cydania.g360.chat.data;

import android.database.Cursor;

import cydania.g360.data.AbstractMomentEntity;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class ChatGroupResolution extends AbstractMomentEntity<UUID> {

    private UUID cg_oid;
    private UUID r_oid;

    /**
     * Leaves cg_oid and r_oid null until their setters are called.
     */
    public ChatGroupResolution(UUID id) {
        super(UUID.class);

        setId(id);
    }

    public ChatGroupResolution(Cursor cursor) {
        super(UUID.class);

        setId(UUIDHelper.ByteArrayToUUID(cursor
                .getBlob(cursor.getColumnIndex("oid"))));

        setCg_oid(UUIDHelper.ByteArrayToUUID(cursor
                .getBlob(cursor
                        .getColumnIndex("cg_oid"))));

        setR_oid(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor
                .getColumnIndex("r_oid"))));
    }

    public UUID getCg_oid() {
        return cg_oid;
    }

    public void setCg_oid(UUID cg_oid) {
        this.cg_oid = cg_oid;
    }

    public UUID getR_oid() {
        return r_oid;
    }

    public void setR_oid(UUID r_oid) {
        this.r_oid = r_oid;
    }
}
