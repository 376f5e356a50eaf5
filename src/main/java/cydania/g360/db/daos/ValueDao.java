/*
 * Stores form field values in the Value table and reads them back by form, value definition or
 * structure. Each save stamps the row with the current client key and the current clock time. Each
 * query here excludes rows flagged as deleted.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.value.Value;
import cydania.g360.db.daointerfaces.IValueDao;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.UUIDHelper;

import java.util.List;
import java.util.UUID;

public class ValueDao extends AbstractDao<Value, UUID> implements IValueDao {

    @Override
    protected Value getObject(Cursor cursor) {
        return Value.getObjectForCursor(cursor);
    }

    @Override
    protected ContentValues entityToContentValues(Value obj) {
        ContentValues values = new ContentValues();
        values.put("oid", UUIDHelper.UUIDToByteArray(obj.getId()));
        values.put("vd_oid", UUIDHelper.UUIDToByteArray(obj.get_vdOid()));
        values.put("vd_model_version", obj.getModelVersion());
        // The optional parent ids are written only when present, so a null id leaves its column
        // out.
        if (obj.get_sOid() != null) {
            values.put("s_oid", UUIDHelper.UUIDToByteArray(obj.get_sOid()));
        }
        if (obj.getFi_oid() != null) {
            values.put("fi_oid", UUIDHelper.UUIDToByteArray(obj.getFi_oid()));
        }

        values.put("key", obj.getKey());

        // A null value is logged as a warning and stored as an empty string instead.
        if (obj.getValue() != null) {
            values.put("value", obj.getValue());
        } else {
            Logger.warning("TRIED TO INSERT NULL IN TABLE VALUE COLUMN VALUE!");
            values.put("value", "");
        }
        // The timestamp must be non-null, because its seconds value is taken without a check.
        values.put("timestamp", (obj.getTimeStamp().getTime() / 1000));

        // modifiedBy and modifyDate describe the current client and the current time in seconds,
        // not data from the value itself.
        values.put("modifiedBy", UUIDHelper.StringToByteArray(Controller.get().Mosys_GetParkey()));
        if (obj.getValueConfig() != null) {
            // The value configuration is stored as the string returned by its toString.
            values.put("xmlValues", obj.getValueConfig().toString());
        }
        values.put("deleted", obj.isDeleted());
        values.put("modifyDate", Controller.get().clock_getCurrentTimeMillis() / 1000);

        if (obj.getCl_oid() != null) {
            values.put("cl_oid", UUIDHelper.UUIDToByteArray(obj.getCl_oid()));
        }
        if (obj.getStruct_oid() != null) {
            values.put("struct_oid", UUIDHelper.UUIDToByteArray(obj.getStruct_oid()));
        }
        values.put("comment", obj.getValueComment());
        return values;
    }

    @Override
    public List<Value> getValuesForFormId(UUID formId) {
        // Combines an id match on fi_oid with deleted = 0, so soft-deleted values never appear in
        // the result.
        String query = getUUIDsInListClause("fi_oid", EntityHelper.entityToList(formId))
                + " AND deleted = 0";

        List<Value> list = get(query);
        return list;
    }

    @Override
    public List<Value> getSpecificValues(UUID formId, UUID valueDefUid) {
        // Both id clauses must match, which narrows the result to one value definition within one
        // form.
        String query = getUUIDsInListClause("fi_oid", EntityHelper.entityToList(formId))
                + " AND " + getUUIDsInListClause("vd_oid", EntityHelper.entityToList(valueDefUid)) + " AND deleted = 0";

        List<Value> list = get(query);
        return list;
    }


    @Override
    public List<Value> getValuesForStructId(UUID uuid) {
        String query = getUUIDsInListClause("struct_oid", EntityHelper.entityToList(uuid))
                + " AND deleted = 0";
        // The values of one structure are returned in timestamp order.
        List<Value> list = get(query, "timestamp");
        return list;

    }

    @Override
    protected String getTableName() {
        return "Value";
    }
}
