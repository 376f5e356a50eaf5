/*
 * Writes login session records into the LoginInfo table and counts the same user's recent logins
 * from other devices. Reads go through LoginInfo.fromCursor.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import cydania.g360.data.login.LoginInfo;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class LoginInfoDao extends AbstractDao<LoginInfo, UUID> {

    @Override
    protected LoginInfo getObject(Cursor cursor) {
        return LoginInfo.fromCursor(cursor);
    }

    @Override
    protected ContentValues entityToContentValues(LoginInfo entity) {
        ContentValues values = new ContentValues();

        values.put("oid", UUIDHelper.UUIDToByteArray(entity.getId()));
        values.put("r_oid", UUIDHelper.UUIDToByteArray(entity.getR_oid()));
        values.put("session_start", entity.getSession_start() / 1000);
        values.put("mobis_device_id", entity.getMobis_device_id());
        // The version, launcher and IP columns are written only if the table has moment_version,
        // which checkColumnExists checks on every save; otherwise only the base fields are stored.
        if (checkColumnExists(getTableName(), "moment_version")) {
            values.put("moment_version", entity.getMoment_version());
            if (entity.getDesktop_version() != null) {
            	values.put("desktop_version", entity.getDesktop_version());
			}
            values.put("launcher_state", entity.getLauncher_state());
            if (!TextUtils.isEmpty(entity.getIpAddress())) {
            	values.put("ip_address", entity.getIpAddress());
			}
        }            
        values.put("isClient", 1);

        return values;
    }

    public int getOtherActiveLoginCountForUser(LoginInfo info) {
        // Counts client rows for the same r_oid whose device id is non-null and differs from
        // info's, and whose session_start is later than info's start in stored units. For example,
        // a start of 1700000000500 gives session_start > 1700000000.
        String clause = String.format("%s AND isClient = %d AND mobis_device_id is not null AND mobis_device_id != %d AND session_start > %d",
                getUUIDsInListClause("r_oid", EntityHelper.entityToList(info.getR_oid())),
                1,
                info.getMobis_device_id(),
                info.getSession_start() / 1000);

        return getCount(clause);
    }

    @Override
    protected String getTableName() {
        return "LoginInfo";
    }
}
