/*
 * Holds one chat group row and converts it both ways between a database Cursor and ContentValues.
 * The Cursor constructor reads columns by name and turns the oid blob into a UUID, the created_by
 * blob into a String, the date_created second count into a Date and the active integer into a
 * boolean. toContentValues applies the reverse conversions to the same column names, so the two
 * must change together.
 */
package cydania.g360.chat.data;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.util.ParserHelper;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.Date;
import java.util.UUID;

public class ChatGroup extends AbstractMomentEntity<UUID> {

    /**
     * Values of group_type, stored as they are in the group_type column.
     */
    public static final int TYPE_GROUP = 1;
    public static final int TYPE_BROADCAST = 2;

    private String name;
    private Date date_created;
    private String created_by;
    private int group_type;
    private boolean active;

    public ChatGroup(UUID id, String name) {
        super(UUID.class);

        setId(id);
        this.name = name;
    }

    public ChatGroup(Cursor cursor) {
        super(UUID.class);

        setId(UUIDHelper.ByteArrayToUUID(cursor
                .getBlob(cursor.getColumnIndex("oid"))));

        setName(cursor.getString(cursor
                .getColumnIndex("name")));

        // stored in seconds
        setDate_created(new Date(cursor
                .getLong(cursor
                        .getColumnIndex("date_created"))
                * 1000));

        // created_by is kept as a String, so it is converted from the blob with ByteArrayToString
        // here and back with StringToByteArray in toContentValues.
        setCreated_by(UUIDHelper.ByteArrayToString(cursor
                .getBlob(cursor
                        .getColumnIndex("created_by"))));

        setGroup_type(cursor.getInt(cursor.getColumnIndex("group_type")));

        setActive(ParserHelper.parseBoolean(cursor.getInt(cursor.getColumnIndex("active"))));
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getDate_created() {
        return date_created;
    }

    public void setDate_created(Date date_created) {
        this.date_created = date_created;
    }

    public String getCreated_by() {
        return created_by;
    }

    public void setCreated_by(String created_by) {
        this.created_by = created_by;
    }

    public int getGroup_type() {
        return group_type;
    }

    public void setGroup_type(int group_type) {
        this.group_type = group_type;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public ContentValues toContentValues() {
        ContentValues result = new ContentValues();
        result.put("oid", UUIDHelper.UUIDToByteArray(getId()));
        result.put("name", getName());
        // Integer division drops the milliseconds: a date of 1500 ms is written as 1 and reads
        // back through the Cursor constructor as 1000 ms. date_created must be set before this
        // call, because it is dereferenced here and the id/name constructor leaves it null.
        result.put("date_created", getDate_created().getTime() / 1000);
        result.put("created_by", UUIDHelper.StringToByteArray(getCreated_by()));
        result.put("group_type", getGroup_type());
        result.put("active", ParserHelper.getIntFromBoolean(isActive()));
        return result;
    }
}
