/*
 * Represents a tour row as a UUID-keyed entity holding r_oid, a day value, a description and a
 * foreign key, with v_oid as an optional extra. getObjectFromCursor reads the row and builds the
 * tour through the constructor. It then sets v_oid only when its column is not null, leaving it
 * null otherwise.
 */
package cydania.g360.data.task;

import android.database.Cursor;

import cydania.g360.data.AbstractMomentEntity;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class Tour extends AbstractMomentEntity<UUID> {
    private UUID r_oid;
    private long day_valid;
    private String description;
    private String foreign_key;

    private UUID v_oid;

    public Tour(UUID oid, UUID r_oid, long day_valid, String description, String foreign_key) {
        super(UUID.class);
        setId(oid);

        this.r_oid = r_oid;
        this.day_valid = day_valid;
        this.description = description;
        this.foreign_key = foreign_key;
    }

    public static Tour getObjectFromCursor(Cursor c) {
        UUID oid = UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("oid")));
        // Unlike v_oid, r_oid is read without a null check.
        UUID r_oid = UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("r_oid")));
        String description = c.getString(c.getColumnIndex("description"));
        String foreign_key = c.getString(c.getColumnIndex("foreign_key"));
        // The day column is multiplied by 1000 in long arithmetic, so 90 becomes 90000, and
        // getDay_valid returns this scaled value.
        long day_valid = c.getLong(c.getColumnIndex("day_valid")) * 1000;

        Tour tour = new Tour(oid, r_oid, day_valid, description, foreign_key);

        if (!c.isNull(c.getColumnIndex("v_oid")))
            tour.setV_oid(
                    UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("v_oid"))));

        return tour;
    }

    public UUID getR_oid() {
        return r_oid;
    }

    public long getDay_valid() {
        return day_valid;
    }

    public String getDescription() {
        return description;
    }

    public String getForeign_key() {
        return foreign_key;
    }

    public UUID getV_oid() {
        return v_oid;
    }

    public void setV_oid(UUID v_oid) {
        this.v_oid = v_oid;
    }
}
