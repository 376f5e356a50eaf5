/*
 * Maps form instances to the FormInstance table and answers lookups by resource, resource group,
 * slot, geo object, state, cost resource, form description and resource-position link. Each lookup
 * builds a WHERE condition from getUUIDsInListClause pieces plus fixed filters such as active = 1
 * and sometimes a status value. That condition goes to the inherited get or getByGuids, with an
 * optional ORDER BY. The single-result methods take the first row of that list and return null
 * when it is empty.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.forms.FormInstance;
import cydania.g360.db.daointerfaces.IFormInstanceDao;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.UUIDHelper;

import java.util.List;
import java.util.UUID;

public class FormInstanceDao extends AbstractDao<FormInstance, UUID> implements IFormInstanceDao {
    @Override
    protected FormInstance getObject(Cursor cursor) {
        return FormInstance.getObjectFromCursor(cursor);
    }

    @Override
    protected ContentValues entityToContentValues(FormInstance entity) {

        ContentValues values = new ContentValues();

        values.put("oid", UUIDHelper.UUIDToByteArray(entity.getId()));
        values.put("fd_oid", UUIDHelper.UUIDToByteArray(entity.getFd_oid()));
        values.put("status", entity.getStatus());
        values.put("r_oid", UUIDHelper.UUIDToByteArray(entity.getR_oid()));
        values.put("active", entity.isActive());
        // The optional keys v_oid, slot_oid, resource_position_link_oid, cost_resource_oid,
        // state_oid and go_oid are written only when set, so a null leaves that column out of the
        // row.
        if (entity.getV_oid() != null) {
            values.put("v_oid", UUIDHelper.UUIDToByteArray(entity.getV_oid()));
        }
        if (entity.getSlot_oid() != null) {
            values.put("slot_oid", UUIDHelper.UUIDToByteArray(entity.getSlot_oid()));
        }
        // Dates are stored divided by 1000, and getVehicleFormInstanceByLastDate divides its bound
        // the same way so the comparison uses matching units.
        values.put("date_valid", entity.getDate_valid() / 1000);
        values.put("date_finished", entity.getDate_finished() / 1000);
        if (entity.getRes_link_oid() != null) {
            values.put("resource_position_link_oid", UUIDHelper.UUIDToByteArray(entity.getRes_link_oid()));
        }
        if (entity.getCost_resource_oid() != null) {
            values.put("cost_resource_oid", UUIDHelper.UUIDToByteArray(entity.getCost_resource_oid()));
        }
        if (entity.getState_id() != null) {
            values.put("state_oid", UUIDHelper.UUIDToByteArray(entity.getState_id()));
        }
        if (entity.getGoOid() != null) {
            values.put("go_oid", UUIDHelper.UUIDToByteArray(entity.getGoOid()));
        }
        // creation_type is fixed at 1 for every row this DAO writes.
        values.put("creation_type", 1);
        // team_leader is taken from the Controller's Mosys_GetParkey at save time, not from the
        // entity.
        values.put("team_leader", UUIDHelper.StringToByteArray(Controller.get().Mosys_GetParkey()));
        // An invoice print date of 0 is treated as unset and leaves invoice_date out.
        if (entity.getInvoicePrintDate() != 0) {
            values.put("invoice_date", entity.getInvoicePrintDate() / 1000);
        }
        // org_unit_oid comes from the resource group currently selected in ResourceDataHandler,
        // not from the entity. The same instance saved under a different current group therefore
        // gets a different value, and with no current group the column is omitted.
        if (ResourceDataHandler.getInstance().getCurrentResGroup() != null) {
            values.put("org_unit_oid", UUIDHelper.UUIDToByteArray(ResourceDataHandler.getInstance().getCurrentResGroup().getId()));
        }
        return values;
    }

    @Override
    public List<FormInstance> getFormInstancesByResId(UUID resOid) {
        // Returns the active instances for one resource; no ORDER BY is passed.
        return getByGuids("r_oid", EntityHelper.entityToList(resOid),
                "active = 1", null);
    }

    @Override
    public List<FormInstance> getFormInstancesByResGroupId(UUID resGroupId) {
        return getByGuids("org_unit_oid", EntityHelper.entityToList(resGroupId),
                "active = 1", null);
    }

    @Override
    public FormInstance getLastFormInstanceForFormDescription(UUID formDescId) {
        // Restricts to status = 1 and sorts by date_finished descending, so the first row has the
        // latest date_finished; the result is null if no row matches.
        String condition = getUUIDsInListClause("fd_oid", EntityHelper.entityToList(formDescId)) +
                " AND active = 1" +
                " AND status = 1";

        List<FormInstance> instances = get(condition, "date_finished desc");
        return (instances != null && instances.size() > 0) ? instances.get(0) : null;
    }

    @Override
    public FormInstance getLastFormInstanceForFormDescriptionWithinResourceGroup(UUID formDescId, UUID orgUnitId) {
        // Same lookup as above, further restricted to a single org_unit_oid.
        String condition = getUUIDsInListClause("fd_oid", EntityHelper.entityToList(formDescId)) +
                " AND " + getUUIDsInListClause("org_unit_oid", EntityHelper.entityToList(orgUnitId)) +
                " AND active = 1" +
                " AND status = 1";

        List<FormInstance> instances = get(condition, "date_finished desc");
        return (instances != null && instances.size() > 0) ? instances.get(0) : null;
    }

    @Override
    public List<FormInstance> getFormInstancesForSlotId(UUID slotId) {
        return getByGuids("slot_oid", EntityHelper.entityToList(slotId),
                "active = 1", null);
    }

    @Override
    public List<FormInstance> getFormInstancesForGeoObjectId(UUID geoObjectId) {
        return getByGuids("go_oid", EntityHelper.entityToList(geoObjectId),
                "active = 1", null);
    }

    @Override
    public List<FormInstance> getFormInstancesForStateId(UUID stateId) {
        return getByGuids("state_oid", EntityHelper.entityToList(stateId),
                "active = 1", null);
    }

    @Override
    public List<FormInstance> getFormInstancesByResIdAndCostResId(UUID resId, UUID costResId) {
        // Returns all active instances for the resource and cost resource, with the newest
        // date_valid first.
        String condition = getUUIDsInListClause("r_oid", EntityHelper.entityToList(resId)) +
                " AND " + getUUIDsInListClause("cost_resource_oid", EntityHelper.entityToList(costResId));

        return get(condition + " AND active = 1", "date_valid desc");
    }

    @Override
    public FormInstance getTaskFormInstanceByFormDescId(UUID slotId, UUID formDescId) {
        String condition = getUUIDsInListClause("slot_oid", EntityHelper.entityToList(slotId)) +
                " AND " + getUUIDsInListClause("fd_oid", EntityHelper.entityToList(formDescId));


        // No ORDER BY is given, so when several active rows match, which one comes first depends
        // on the query's natural order.
        List<FormInstance> instances = get(condition + " AND active = 1");
        return (instances != null && instances.size() > 0) ? instances.get(0) : null;

    }

    @Override
    public FormInstance getFeatureFormInstanceByFormDescId(UUID goOid, UUID formDescId) {
        String condition = getUUIDsInListClause("go_oid", EntityHelper.entityToList(goOid)) +
                " AND " + getUUIDsInListClause("fd_oid", EntityHelper.entityToList(formDescId));

        // Unlike the form-description lookups above, this one requires status = 0.
        List<FormInstance> instances = get(condition + " AND active = 1 AND " +
                "status = 0");

        return (instances != null && instances.size() > 0) ? instances.get(0) : null;

    }

    @Override
    public List<FormInstance> getVehicleFormInstanceByLastDate(UUID resGuid, long lastWorkingDate, UUID formDescGuid) {
        // A null formDescGuid drops the fd_oid filter, and a lastWorkingDate of 0 drops the time
        // bound.
        String formDescCondition = "";

        if (formDescGuid != null) {
            formDescCondition = " AND " + getUUIDsInListClause("fd_oid", EntityHelper.entityToList(formDescGuid));
        }

        String timeRangeCondition = "";
        if (lastWorkingDate != 0) {
            // The bound is scaled like date_valid on save, so 1700000000000 becomes date_valid >=
            // 1700000000, which is inclusive.
            timeRangeCondition = " AND date_valid >= " + String.valueOf(lastWorkingDate / 1000);
        }

        List<FormInstance> instances = get(getUUIDsInListClause("r_oid", EntityHelper.entityToList(resGuid)) + formDescCondition +
                " AND active = 1" +
                " AND status = 1" +
                timeRangeCondition, "date_valid desc");
        return instances;
    }

    @Override
    public FormInstance getTrackingResFormInstanceByDescIdAndLastDate(UUID resLinkId, UUID formDescId) {
        String condition = getUUIDsInListClause("resource_position_link_oid", EntityHelper.entityToList(resLinkId)) +
                " AND " + getUUIDsInListClause("fd_oid", EntityHelper.entityToList(formDescId));

        // As in getTaskFormInstanceByFormDescId, no sort is given and the first match is returned.
        List<FormInstance> instances = get(condition + " AND active = 1");
        return (instances != null && instances.size() > 0) ? instances.get(0) : null;
    }

    @Override
    protected String getTableName() {
        return "FormInstance";
    }
}
