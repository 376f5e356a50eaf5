/*
 * Holds the stored state of one form instance: a link to its form description, an edit or finished
 * status, an active flag, validity and finish timestamps, and several optional UUID references.
 * getObjectFromCursor builds an instance from the current row of a database cursor. The six core
 * columns go through the constructor and the rest through setters. setStatus keeps status and
 * date_finished together, stamping the controller clock whenever the status becomes finished.
 * isForResGroup lets callers filter instances by resource group through the org unit reference.
 */
package cydania.g360.data.forms;

import android.database.Cursor;

import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.resources.ResourceGroup;
import cydania.g360.util.DatabaseHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.UUID;

/**
 * <p>Objekt, welches eine OID der zugehörigen FormDescription referenziert, sowie Statusinformationen
 * über diese g360-interne Repräsentation (z.B. Schlüssel, Gültigkeit etc.) enthält.</p>
 */
public class FormInstance extends AbstractMomentEntity<UUID>
{

    /**
     * Plain int codes with no validation. FormPagerAdapter compares against these two values to
     * sort instances into its edit and finished lists.
     */
    public static final int STATUS_EDIT = 0;
    public static final int STATUS_FINISHED = 1;

    private UUID fd_oid; //die OID des zutreffenden FomularBeschreibungsobjekts
    private UUID r_oid;
    private int status;
    private boolean active;
    private UUID slot_oid;

    /**
     * Timestamps in milliseconds. They stay 0 until a setter or setStatus assigns them.
     */
    private long date_finished;
    private long invoicePrintDate;

    private long date_valid;
    private UUID v_oid;

    private UUID res_link_oid;
    private UUID cost_resource_oid;
    private UUID state_id;
    private UUID goOid;
    private UUID orgUnitOid;

    public FormInstance(UUID id,
                        UUID fd_oid,
                        int status,
                        boolean active,
                        UUID slot_oid,
                        long date_valid)
    {
        // Passes the identifier class to the base entity, matching the UUID type parameter.
        super(UUID.class);
        setId(id);
        this.fd_oid = fd_oid;
        this.status = status;
        this.active = active;
        this.slot_oid = slot_oid;
        this.date_valid = date_valid;
    }

    /**
     * Reads only the row the cursor currently points at and does not move the cursor, so the
     * caller must position it first.
     */
    public static FormInstance getObjectFromCursor(Cursor cursor)
    {
        UUID id = DatabaseHelper.cursorGetUUID(cursor, "oid");
        UUID fd_oid = DatabaseHelper.cursorGetUUID(cursor, "fd_oid");
        int status = DatabaseHelper.cursorGetInt(cursor, "status");
        UUID slot_oid = DatabaseHelper.cursorGetUUID(cursor, "slot_oid");
        long date_valid = DatabaseHelper.cursorGetDateMillis(cursor, "date_valid");
        boolean active = DatabaseHelper.cursorGetBoolean(cursor, "active");

        // The constructor assigns status directly, so loading a finished row does not restamp
        // date_finished.
        FormInstance formInstance = new FormInstance(id, fd_oid, status, active, slot_oid, date_valid);
        formInstance.setR_oid(DatabaseHelper.cursorGetUUID(cursor, "r_oid"));
        // setDateFinished is used rather than setStatus so the stored finish time is kept, not
        // replaced by the current time.
        formInstance.setDateFinished(DatabaseHelper.cursorGetDateMillis(cursor, "date_finished"));
        formInstance.setV_oid(DatabaseHelper.cursorGetUUID(cursor, "v_oid"));
        // Field and column names differ here: res_link_oid comes from
        // "resource_position_link_oid", state_id from "state_oid" and invoicePrintDate from
        // "invoice_date".
        formInstance.setRes_link_oid(DatabaseHelper.cursorGetUUID(cursor, "resource_position_link_oid"));
        formInstance.setCost_resource_oid(DatabaseHelper.cursorGetUUID(cursor, "cost_resource_oid"));
        formInstance.setState_id(DatabaseHelper.cursorGetUUID(cursor, "state_oid"));
        formInstance.setGoOid(DatabaseHelper.cursorGetUUID(cursor, "go_oid"));
        formInstance.setInvoicePrintDate(DatabaseHelper.cursorGetDateMillis(cursor, "invoice_date"));
        formInstance.setOrgUnitOid(DatabaseHelper.cursorGetUUID(cursor, "org_unit_oid"));

        return formInstance;
    }

    public UUID getR_oid()
    {
        return r_oid;
    }

    public void setR_oid(UUID r_oid)
    {
        this.r_oid = r_oid;
    }

    public UUID getFd_oid()
    {
        return fd_oid;
    }

    public int getStatus()
    {
        return status;
    }

    /**
     * Setzt den Status; beim Abschließen wird zusätzlich der Endzeitpunkt gesetzt.
     *
     * @param status neuer Status
     */
    public void setStatus(int status)
    {
        this.status = status;
        // Every call with STATUS_FINISHED overwrites date_finished, including a repeat call on an
        // already finished instance. Switching back to STATUS_EDIT leaves the old date in place.
        if (status == STATUS_FINISHED)
        {
            // The time comes from the controller's clock, not System.currentTimeMillis().
            date_finished = Controller.get().clock_getCurrentTimeMillis();
        }
    }

    public boolean isActive()
    {
        return active;
    }

    public void setActive(boolean active)
    {
        this.active = active;
    }

    public UUID getSlot_oid()
    {
        return slot_oid;
    }

    public void setSlot_oid(UUID slot_oid)
    {
        this.slot_oid = slot_oid;
    }

    public long getDate_valid()
    {
        return date_valid;
    }

    public void setDate_valid(long date_valid)
    {
        this.date_valid = date_valid;
    }

    public UUID getV_oid()
    {
        return v_oid;
    }

    public void setV_oid(UUID v_oid)
    {
        this.v_oid = v_oid;
    }

    public long getDate_finished()
    {
        return date_finished;
    }

    /**
     * Sets the date without touching status; getObjectFromCursor uses it to restore stored values.
     */
    public void setDateFinished(long date_finished)
    {
        this.date_finished = date_finished;
    }

    public UUID getRes_link_oid()
    {
        return res_link_oid;
    }

    public void setRes_link_oid(UUID res_link_oid)
    {
        this.res_link_oid = res_link_oid;
    }

    public UUID getCost_resource_oid()
    {
        return cost_resource_oid;
    }

    public void setCost_resource_oid(UUID cost_resource_oid)
    {
        this.cost_resource_oid = cost_resource_oid;
    }

    public UUID getState_id()
    {
        return state_id;
    }

    public void setState_id(UUID state_id)
    {
        this.state_id = state_id;
    }

    public UUID getGoOid()
    {
        return goOid;
    }

    public void setGoOid(UUID goOid)
    {
        this.goOid = goOid;
    }

    public long getInvoicePrintDate()
    {
        return invoicePrintDate;
    }

    public void setInvoicePrintDate(long invoicePrintDate)
    {
        this.invoicePrintDate = invoicePrintDate;
    }

    @Override
    public String getEntityHistoryType()
    {
        return EntityHistoryEntry.TYPE_FORMINSTANCE;
    }

    public UUID getOrgUnitOid()
    {
        return orgUnitOid;
    }

    public void setOrgUnitOid(UUID orgUnitOid)
    {
        this.orgUnitOid = orgUnitOid;
    }

    /**
     * A null group matches every instance. Otherwise the group's id must equal orgUnitOid, so an
     * instance with a null orgUnitOid matches only a null group.
     */
    public boolean isForResGroup(ResourceGroup resGroup)
    {
        return resGroup == null || resGroup.getId().equals(getOrgUnitOid());
    }
}
