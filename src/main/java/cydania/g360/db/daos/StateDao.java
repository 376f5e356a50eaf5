/*
 * Persists MState objects in the State table and answers queries for open, per-user, per-model and
 * non-deleted states. entityToContentValues converts millisecond times to seconds and stamps audit
 * columns from the current user and clock. The finders combine SQL filters with descending
 * beginTime order, and getUserStates also filters in memory against the clock.
 */
package cydania.g360.db.daos;

import android.content.ContentValues;
import android.database.Cursor;

import cydania.g360.data.state.MState;
import cydania.g360.db.daointerfaces.IStateDao;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.UUIDHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class StateDao extends AbstractDao<MState, UUID> implements IStateDao
{
    @Override
    protected MState getObject(Cursor c) {
        return MState.getObjectFromCursor(c);
    }

    @Override
    protected String getTableName() {
        return "State";
    }

    /**
     * parentState is written as explicit NULL, while previousState, zero end times, xmlValues,
     * v_oid and cost_resource_oid are left out when unset. All times are stored in seconds.
     */
    @Override
    protected ContentValues entityToContentValues(MState entity) {
        ContentValues values = new ContentValues();
        values.put("oid", UUIDHelper.UUIDToByteArray(entity.getId()));
        values.put("sd_oid", UUIDHelper.UUIDToByteArray(entity.getStateDescriptionId()));
        values.put("sd_model_version", entity.getSDModelVersion());
        values.put("u_oid", UUIDHelper.UUIDToByteArray(entity.getU_oid()));
        values.put("sm_oid", entity.getModelId());
        if (entity.getParentState() != null)
            values.put("parentState", UUIDHelper.UUIDToByteArray(entity.getParentState()));
        else
            values.putNull("parentState");
        if (entity.getPreviosStateId() != null)
            values.put("previousState", UUIDHelper.UUIDToByteArray(entity.getPreviosStateId()));
        values.put("beginTime", entity.getBeginTime() / 1000);
        if (entity.getEndTime() != 0)
            values.put("endTime", entity.getEndTime() / 1000);
        if (entity.getEndTimeUser() != 0)
            values.put("endTimeUser", entity.getEndTimeUser() / 1000);
        values.put("logout", entity.isEndState());
        if (entity.getSessionCheckXML() != null)
            values.put("xmlValues", entity.getSessionCheckXML().toString());

        // modifiedBy and team_leader both come from the current user's parkey, whatever the entity
        // holds.
        values.put("modifiedBy", UUIDHelper.StringToByteArray(Controller.get().Mosys_GetParkey()));
        values.put("modifyDate", Controller.get().clock_getCurrentTimeMillis() / 1000);
        values.put("team_leader", UUIDHelper.StringToByteArray(Controller.get().Mosys_GetParkey()));

        values.put("deleted", entity.isDeleted());
        if(entity.getV_oid() != null)
            values.put("v_oid", UUIDHelper.UUIDToByteArray(entity.getV_oid()));

        if(entity.getCost_resource_oid() != null)
            values.put("cost_resource_oid", UUIDHelper.UUIDToByteArray(entity.getCost_resource_oid()));

        return values;
    }

    /**
     * Gibt alle offenen Status zurück
     * @param benutzerIDs IDs der Benutzer
     */
    @Override
    public List<MState> getOpen(List<UUID> benutzerIDs) {
        // A state counts as open only when both endTimeUser and endTime are NULL.
        String where = getUUIDsInListClause("u_oid", benutzerIDs) + " AND " +
                "endTimeUser" + " is null AND " +
                "endTime" + " is null";
        return get(where);
    }

    /**
     * Gibt die nicht gelöschten Status des Benutzers zurück, deren Zeiten nicht in der Zukunft liegen.
     * @param benutzerID Benutzer-ID
     * @return List<MState>
     */
    @Override
    public List<MState> getUserStates(UUID benutzerID) {
        List<MState> states = new ArrayList<>();
        List<UUID> benutzerID_ = new ArrayList<>();
        benutzerID_.add(benutzerID);
        String where = getUUIDsInListClause("u_oid", benutzerID_) + " AND " +
                "deleted" + " = 0";
        List<MState> result = get(where, "beginTime" + " desc");

        // A time of 0 counts as unset and passes; any set time must lie before the current clock.
        // For example, a state with a future endTime is dropped. The clock is read anew for each
        // comparison.
        for (MState state : result) {
            if ((state.getBeginTime() == 0 || state.getBeginTime() < Controller.get().clock_getCurrentTimeMillis())
                    && (state.getBeginTimeUser() == 0 || state.getBeginTimeUser() < Controller.get().clock_getCurrentTimeMillis())
                    && (state.getEndTime() == 0 || state.getEndTime() < Controller.get().clock_getCurrentTimeMillis())
                    && (state.getEndTimeUser() == 0 || state.getEndTimeUser() < Controller.get().clock_getCurrentTimeMillis())) {
                states.add(state);
            }
        }
        return states;
    }

    /**
     * Holt alle States vom angegebenen Statmodel ab.
     * @param modelID ID des Modells
     * @return List<MState>
     */
    @Override
    public List<MState> getModelStates(int modelID) {
        String where = String.format("sm_oid = %d AND deleted = 0", modelID);
        return get(where, "beginTime DESC");
    }

    /**
     * Holt alle States vom angegebenen Statmodel mit den angegebenen Statusbeschreibungen ab.
     * @param modelID ID des Modells
     * @param stateDescriptionIds IDs der Statusbeschreibungen
     * @return List<MState>
     */
    public List<MState> getPlannableModelStates(int modelID, List<UUID> stateDescriptionIds) {
        // Adds an sd_oid list restriction to the same model filter and ordering as getModelStates.
        String where = String.format("sm_oid = %d AND deleted = 0", modelID);
        where += " AND " + getUUIDsInListClause("sd_oid", stateDescriptionIds);
        return get(where, "beginTime DESC");
    }

    /**
     * Holt alle aktiven Status.
     * @return List<MState>
     */
    @Override
    public List<MState> getAllActive() {
        // Here "active" means not deleted; end times are not checked.
        String where = "deleted = 0";
        return get(where, "beginTime desc");
    }
}
