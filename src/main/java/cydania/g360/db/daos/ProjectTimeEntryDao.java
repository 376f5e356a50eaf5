/*
 * Stores and queries project time entries in the ProjectTimeEntry table through the generic base
 * DAO's query helpers. entityToContentValues turns an entry into column values, with times
 * converted to seconds and UUIDs to byte arrays. The finder methods select entries by whether they
 * have a slot, by state id or by slot id.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.project.ProjectTimeEntry;
import cydania.g360.db.daointerfaces.IProjectTimeEntryDao;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.UUIDHelper;

import java.util.List;
import java.util.UUID;

public class ProjectTimeEntryDao extends AbstractDao<ProjectTimeEntry, UUID> implements IProjectTimeEntryDao
{
    @Override
    protected ProjectTimeEntry getObject(Cursor cursor) {
        return ProjectTimeEntry.getObjectFromCursor(cursor);
    }

    @Override
    protected String getTableName() {
        return "ProjectTimeEntry";
    }

    /**
     * Optional UUID columns get an explicit NULL rather than being left out, so writing an entry
     * whose reference was cleared also clears the stored column.
     */
    @Override
    protected ContentValues entityToContentValues(ProjectTimeEntry entity) {
        ContentValues values = new ContentValues();
        values.put("oid", UUIDHelper.UUIDToByteArray(entity.getId()));
        if (entity.getP_oid() != null)
            values.put("p_oid", UUIDHelper.UUIDToByteArray(entity.getP_oid()));
        else
            values.putNull("p_oid");
        if (entity.getA_oid() != null)
            values.put("a_oid", UUIDHelper.UUIDToByteArray(entity.getA_oid()));
        else
            values.putNull("a_oid");

        // A day_valid of 0 counts as unset and falls back to the controller's clock; either way
        // the value is in milliseconds and is stored in whole seconds, for example 90,500 ms
        // becomes 90.
        long dayValid = entity.getDay_valid() != 0 ? entity.getDay_valid() : Controller.get().clock_getCurrentTimeMillis();
        values.put("day_valid", dayValid / 1000);
        values.put("duration_minutes", entity.getDuration());
        if (entity.getS_oid() != null)
            values.put("s_oid", UUIDHelper.UUIDToByteArray(entity.getS_oid()));
        else
            values.putNull("s_oid");
        if (entity.getSlot_oid() != null)
            values.put("slot_oid", UUIDHelper.UUIDToByteArray(entity.getSlot_oid()));
        else
            values.putNull("slot_oid");
        values.put("timestamp", entity.getTimeStamp() / 1000);
        values.put("r_oid", UUIDHelper.UUIDToByteArray(entity.getR_oid()));
        // Every row written from here is flagged as created on the client.
        values.put("isClient", 1);
        values.put("active", entity.isActive() ? 1 : 0);
        values.put("comment", entity.getComment());

        // Unlike the UUID columns above, team_leader is left out of the values when null; it is
        // held as a string and converted with StringToByteArray.
        if (entity.getTeamleader() != null) {
            values.put("team_leader", UUIDHelper.StringToByteArray(entity.getTeamleader()));
        }

        return values;
    }

    /**
     * Splits entries by whether slot_oid is set; both branches sort newest timestamp first.
     */
    @Override
    public List<ProjectTimeEntry> getAllProjectTimeEntries(boolean hasSlotId) {
        String whereClause;
        String orderBy = "timestamp desc";
        if (hasSlotId) {
            whereClause = "slot_oid is not null";
        } else {
            whereClause = "slot_oid is null";
        }
        return get(whereClause, orderBy);
    }

    /**
     * Only active entries with a matching s_oid count; no order is given, so when several match,
     * which one comes first is not fixed; returns null when none match.
     */
    @Override
    public ProjectTimeEntry getProjectTimeEntryForStateId(UUID StateId) {
        List<ProjectTimeEntry> list = getByGuids("s_oid", EntityHelper.entityToList(StateId), "active = 1", null);
        if (list != null && list.size() > 0)
            return list.get(0);
        return null;
    }

    /**
     * Returns every active entry linked to the slot, with no ordering.
     */
    @Override
    public List<ProjectTimeEntry> getProjectTimeEntryForSlotId(UUID slotId) {
        List<ProjectTimeEntry> list = getByGuids("slot_oid", EntityHelper.entityToList(slotId), "active = 1", null);
        return list;
    }
}
