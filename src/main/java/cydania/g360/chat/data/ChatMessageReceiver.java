/*
 * Tracks one message's delivery to one recipient: the cm_oid and r_oid ids plus optional received,
 * read and deleted dates. The Cursor constructor turns blob columns into UUIDs and second counts
 * into Dates, treating 0 as unset so the Date stays null. toContentValues converts back and skips
 * null dates, so it never writes a 0 for an unset date. The deleted date uses the column name
 * date_delete in both directions.
 */
package cydania.g360.chat.data;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.AbstractMomentEntity;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.Date;
import java.util.UUID;

public class ChatMessageReceiver extends AbstractMomentEntity<UUID> {

    private UUID cm_oid;
    private UUID r_oid;
    private Date date_received;
    private Date date_read;
    private Date date_deleted;

    /**
     * All three dates start null, which means unset.
     */
    public ChatMessageReceiver(UUID id, UUID r_oid, UUID cm_oid) {
        super(UUID.class);

        setId(id);
        this.r_oid = r_oid;
        this.cm_oid = cm_oid;
    }

    public ChatMessageReceiver(Cursor cursor) {
        super(UUID.class);

        setId(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("oid"))));
        setCm_oid(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("cm_oid"))));
        setR_oid(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("r_oid"))));

        // dates are stored in seconds, 0 means not set
        long tmp = cursor.getLong(cursor.getColumnIndex("date_received"));

        if (tmp != 0) {
            // Seconds to milliseconds: a stored 90 becomes 90000 ms.
            setDate_received(new Date(tmp * 1000));
        }

        tmp = cursor.getLong(cursor.getColumnIndex("date_read"));

        if (tmp != 0) {
            setDate_read(new Date(cursor.getLong(cursor.getColumnIndex("date_read")) * 1000));
        }

        tmp = cursor.getLong(cursor.getColumnIndex("date_delete"));

        if (tmp != 0) {
            setDate_deleted(new Date(cursor.getLong(cursor.getColumnIndex("date_delete")) * 1000));
        }
    }

    public UUID getCm_oid() {
        return cm_oid;
    }

    public void setCm_oid(UUID cm_oid) {
        this.cm_oid = cm_oid;
    }

    public UUID getR_oid() {
        return r_oid;
    }

    public void setR_oid(UUID r_oid) {
        this.r_oid = r_oid;
    }

    public Date getDate_received() {
        return date_received;
    }

    public void setDate_received(Date date_received) {
        this.date_received = date_received;
    }

    public Date getDate_read() {
        return date_read;
    }

    public void setDate_read(Date date_read) {
        this.date_read = date_read;
    }

    public Date getDate_deleted() {
        return date_deleted;
    }

    public void setDate_deleted(Date date_deleted) {
        this.date_deleted = date_deleted;
    }

    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();

        contentValues.put("oid", UUIDHelper.UUIDToByteArray(getId()));
        contentValues.put("cm_oid", UUIDHelper.UUIDToByteArray(getCm_oid()));
        contentValues.put("r_oid", UUIDHelper.UUIDToByteArray(getR_oid()));

        // Integer division truncates to whole seconds, so 90500 ms is written as 90 and reads back
        // as 90000 ms. A date exactly at the epoch would be written as 0 and read back as unset.
        if (getDate_received() != null) {
            contentValues.put("date_received", getDate_received().getTime() / 1000);
        }

        if (getDate_read() != null) {
            contentValues.put("date_read", getDate_read().getTime() / 1000);
        }

        if (getDate_deleted() != null) {
            contentValues.put("date_delete", getDate_deleted().getTime() / 1000);
        }

        return contentValues;
    }
}
