/*
 * Stores and finds time zone assignments for a resource in the TimezoneAssignment table. Dates are
 * kept in seconds in the database and in milliseconds on the entity.
 * getCurrentOpenTimeZoneAssignment selects the assignment that is open at a given moment.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.TimezoneAssignment;
import cydania.g360.db.daointerfaces.ITimezoneAssignmentDao;
import cydania.g360.util.DatabaseHelper;
import cydania.g360.util.ParserHelper;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class TimezoneAssignmentDao extends AbstractDao<TimezoneAssignment, UUID> implements ITimezoneAssignmentDao {


    @Override
    protected TimezoneAssignment getObject(Cursor cursor) {
        TimezoneAssignment obj = new TimezoneAssignment();
        obj.setId(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("oid"))));
        obj.setR_oid(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("r_oid"))));
        // date_from is read as seconds and multiplied back to milliseconds, while date_to goes
        // through DatabaseHelper so that a missing end date can be handled.
        obj.setDate_from(cursor.getLong(cursor.getColumnIndex("date_from")) * 1000);
        obj.setDate_to(DatabaseHelper.cursorGetDateMillis(cursor, "date_to"));
        obj.setCreation_type(cursor.getInt(cursor.getColumnIndex("creation_type")));
        obj.setUtc_offset(cursor.getInt(cursor.getColumnIndex("utc_offset_minutes")));
        obj.setTimezone_name(cursor.getString(cursor.getColumnIndex("timezone_name")));
        // The active flag is stored as an integer and parsed back to a boolean.
        obj.setActive(ParserHelper.parseBoolean(cursor.getInt(cursor.getColumnIndex("active"))));
        return obj;
    }

    @Override
    protected ContentValues entityToContentValues(TimezoneAssignment obj) {
        ContentValues values = new ContentValues();
        values.put("oid", UUIDHelper.UUIDToByteArray(obj.getId()));
        values.put("r_oid", UUIDHelper.UUIDToByteArray(obj.getR_oid()));
        values.put("date_from", obj.getDate_from() / 1000);
        // An end date of 0 or less is stored as NULL, which marks the assignment as still open;
        // for example, 1700000000000 ms is stored as 1700000000.
        values.put("date_to", obj.getDate_to() > 0 ? (obj.getDate_to() / 1000) : null);
        values.put("creation_type", obj.getCreation_type());
        values.put("utc_offset_minutes", obj.getUtc_offset());
        values.put("timezone_name", obj.getTimezone_name());
        values.put("creation_type", obj.getCreation_type());
        values.put("active", ParserHelper.getIntFromBoolean(obj.isActive()));
        return values;
    }

    @Override
    public TimezoneAssignment getCurrentOpenTimeZoneAssignment(UUID resourceId, long currentGerSummerTime) {
        // The given time in milliseconds is compared in seconds. The query selects the resource's
        // active assignments with no end date, a start before that time, and creation_type null or
        // 1, with the latest start first.
        return getByGuid("r_oid", resourceId,
                "date_to is null and date_from < "+currentGerSummerTime / 1000 +
                " and (creation_type is null or creation_type = 1) and active = 1", "date_from desc");
    }

    @Override
    protected String getTableName() {
        return "TimezoneAssignment";
    }

}
