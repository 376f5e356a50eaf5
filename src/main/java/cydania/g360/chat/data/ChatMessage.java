/*
 * Models one chat message and maps it between a database Cursor and ContentValues. The Cursor
 * constructor reads every column through DatabaseHelper helpers except preview_picture, which is
 * read as a raw blob, and it rebuilds an optional ChatPosition. toContentValues writes the same
 * columns back but leaves out creation_date, date_delete, cg_oid and the position columns when the
 * matching field is null. The creator is stored in the r_oid column.
 */
package cydania.g360.chat.data;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.util.DatabaseHelper;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.Date;
import java.util.UUID;

public class ChatMessage extends AbstractMomentEntity<UUID> {

    /**
     * Values for message_type; the class itself does not check that the type matches which content
     * fields are filled.
     */
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_PICTURE = 2;
    public static final int TYPE_AUDIO = 3;
    public static final int TYPE_POSITION = 4;

    private int message_type;
    private byte[] preview_picture;
    private String text_content;
    private Date creation_date;
    private Date date_deleted;
    private UUID creator_oid;
    private UUID cg_oid;
    private ChatPosition position;

    /**
     * Only the creator is set; id, type, content and dates stay unset until their setters are
     * called.
     */
    public ChatMessage(UUID creator_oid) {
        super(UUID.class);
        this.creator_oid = creator_oid;
    }

    public ChatMessage(Cursor cursor) {
        super(UUID.class);

        setId(DatabaseHelper.cursorGetUUID(cursor, "oid"));
        setMessage_type(DatabaseHelper.cursorGetInt(cursor, "message_type"));

        setPreview_picture(cursor.getBlob(cursor.getColumnIndex("preview_picture")));
        setText_content(DatabaseHelper.cursorGetString(cursor, "text_content"));

        setCreator_oid(DatabaseHelper.cursorGetUUID(cursor, "r_oid"));
        setCreation_date(DatabaseHelper.cursorGetDate(cursor, "creation_date"));

        // A loaded message never carries a deletion date; one is only set through setDate_deleted.
        setDate_deleted(null);

        setCg_oid(DatabaseHelper.cursorGetUUID(cursor, "cg_oid"));

        // A null latitude means the message has no position; when latitude is present, longitude
        // and position_precision_type are read from the same row alongside it.
        if (!cursor.isNull(cursor.getColumnIndex("position_latitude"))) {
            ChatPosition position = new ChatPosition(
                    cursor.getDouble(cursor
                            .getColumnIndex("position_latitude")),
                    cursor.getDouble(cursor
                            .getColumnIndex("position_longitude")));

            position.setPrecision(DatabaseHelper.cursorGetInt(cursor, "position_precision_type"));

            setPosition(position);
        }
    }

    public byte[] getPreview_picture() {
        return preview_picture;
    }

    public void setPreview_picture(byte[] preview_picture) {
        this.preview_picture = preview_picture;
    }

    public String getText_content() {
        return text_content;
    }

    public void setText_content(String text_content) {
        this.text_content = text_content;
    }

    public Date getCreation_date() {
        return creation_date;
    }

    public void setCreation_date(Date creation_date) {
        this.creation_date = creation_date;
    }

    public int getMessage_type() {
        return message_type;
    }

    public void setMessage_type(int message_type) {
        this.message_type = message_type;
    }

    public ChatPosition getPosition() {
        return position;
    }

    public void setPosition(ChatPosition position) {
        this.position = position;
    }

    public UUID getCreator_oid() {
        return creator_oid;
    }

    public void setCreator_oid(UUID creator_oid) {
        this.creator_oid = creator_oid;
    }

    public UUID getCg_oid() {
        return cg_oid;
    }

    public void setCg_oid(UUID cg_oid) {
        this.cg_oid = cg_oid;
    }

    public ContentValues toContentValues() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("oid", UUIDHelper.UUIDToByteArray(getId()));
        contentValues.put("message_type", getMessage_type());
        contentValues.put("preview_picture", getPreview_picture());
        contentValues.put("text_content", getText_content());
        contentValues.put("r_oid", UUIDHelper.UUIDToByteArray(getCreator_oid()));
        // Null optional fields are left out of the values rather than stored as NULL, so an update
        // made with these values leaves those columns as they were.
        if (getCreation_date() != null) {
            // Seconds since the epoch: 2500 ms becomes 2, and the remainder is dropped.
            contentValues.put("creation_date", getCreation_date().getTime() / 1000);
        }

        if (getDate_deleted() != null) {
            contentValues.put("date_delete", getDate_deleted().getTime() / 1000);
        }

        if (getCg_oid() != null) {
            contentValues.put("cg_oid", UUIDHelper.UUIDToByteArray(getCg_oid()));
        }

        // All three position columns are written together, which matches the constructor: it
        // rebuilds a position only when latitude is present.
        if (position != null) {
            contentValues.put("position_latitude", getPosition().getLatitude());
            contentValues.put("position_longitude", getPosition().getLongitude());
            contentValues.put("position_precision_type", getPosition().getPrecision());
        }

        return contentValues;
    }

    public Date getDate_deleted() {
        return date_deleted;
    }

    public void setDate_deleted(Date date_deleted) {
        this.date_deleted = date_deleted;
    }
}
