/*
 * Maps the NtripSettings table to NtripSettings objects and back for the generic base DAO, which
 * runs the queries. getObject reads one row column by column. entityToContentValues writes the
 * same columns, storing UUIDs as byte arrays. getNtripSettingsForCurrentUser builds a where clause
 * that limits results to the rows owned by the current user.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.ntrip.NtripSettings;
import cydania.g360.util.DatabaseHelper;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.UUIDHelper;

import java.util.List;
import java.util.UUID;

public class NtripSettingsDao extends AbstractDao<NtripSettings, UUID> {

    /**
     * Each setter takes the same-named column of the current cursor row; oid and resource_oid come
     * back as UUIDs through the helper.
     */
    @Override
    protected NtripSettings getObject(Cursor c) throws Exception {
        NtripSettings obj = new NtripSettings();
        obj.setId(DatabaseHelper.cursorGetUUID(c, "oid"));
        obj.setName(DatabaseHelper.cursorGetString(c, "name"));
        obj.setCasterAddress(DatabaseHelper.cursorGetString(c, "caster_address"));
        obj.setPort(DatabaseHelper.cursorGetInt(c, "port"));
        obj.setUsername(DatabaseHelper.cursorGetString(c, "username"));
        obj.setPassword(DatabaseHelper.cursorGetString(c, "password"));
        obj.setMountpoint(DatabaseHelper.cursorGetString(c, "mountpoint"));
        obj.setResourceOid(DatabaseHelper.cursorGetUUID(c, "resource_oid"));
        return obj;
    }

    @Override
    protected String getTableName() {
        return "NtripSettings";
    }

    /**
     * The column names must match those read in getObject, so a row written here can be read back
     * unchanged.
     */
    @Override
    protected ContentValues entityToContentValues(NtripSettings entity) throws Exception {
        ContentValues values = new ContentValues();
        values.put("oid", UUIDHelper.UUIDToByteArray(entity.getId()));
        values.put("name", entity.getName());
        values.put("caster_address", entity.getCasterAddress());
        values.put("port", entity.getPort());
        values.put("username", entity.getUsername());
        values.put("password", entity.getPassword());
        values.put("mountpoint", entity.getMountpoint());
        values.put("resource_oid", UUIDHelper.UUIDToByteArray(entity.getResourceOid()));
        return values;
    }

    /**
     * UUID columns hold blobs, so the current user's parkey is rendered as hex inside an SQLite
     * X'...' blob literal to compare byte for byte; results are sorted by name ascending.
     */
    public List<NtripSettings> getNtripSettingsForCurrentUser() {
        return get(String.format("resource_oid = X'%s'", UUIDHelper.ToQueryString(Controller.get().Mosys_GetParkey())), "name asc", 0);
    }
}
