/*
 * Read-only mapping of the Login table to LoginUserInfo. It selects only r_oid, username and
 * chat_center, uses r_oid as the id column, and its write mapping returns null.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.login.LoginUserInfo;
import cydania.g360.util.ParserHelper;

import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class LoginUserInfoDao extends AbstractDao<LoginUserInfo, UUID> {
    @Override
    protected LoginUserInfo getObject(Cursor cursor) {
        LoginUserInfo userInfo = new LoginUserInfo(UUIDHelper.ByteArrayToUUID(cursor.getBlob(cursor.getColumnIndex("r_oid"))));
        userInfo.setLogin(cursor.getString(cursor.getColumnIndex("username")));
        // chat_center is stored as an integer and turned into a boolean by
        // ParserHelper.parseBoolean.
        userInfo.setChat_center(ParserHelper.parseBoolean(cursor.getInt(cursor.getColumnIndex("chat_center"))));

        return userInfo;
    }

    @Override
    protected ContentValues entityToContentValues(LoginUserInfo entity) {
        // Only reading
        return null;
    }

    @Override
    protected String getTableName() {
        return "Login";
    }

    @Override
    protected String getColumns() {
        // getObject reads exactly these three columns, so this list and getObject must stay in
        // step.
        return "r_oid, username, chat_center";
    }

    @Override
    protected String getIdColumn() {
        return "r_oid";
    }
}
