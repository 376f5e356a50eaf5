/*
 * Represents one position record tying a source resource to an optional target resource, an
 * address or coordinates, and a validity time. Rows are read with getFromDBCursor and written back
 * with toContentValues, which convert date_valid between milliseconds in memory and seconds in the
 * database; initResData then fills the transient source, target and description fields from
 * ResourceDataHandler. The Parcelable path carries only source_oid, target_oid and date_valid, so
 * a link rebuilt from a Parcel has no id, coordinates, address or creator.
 */
package cydania.g360.data.assettracking;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import cydania.g360.activities.MomentApp;
import cydania.g360.data.AbstractMomentEntity;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.resources.ResourceAddress;
import cydania.g360.data.resources.ResourceDescription;
import cydania.g360.logic.datahandler.ResourceDataHandler;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.UUIDHelper;

import java.util.UUID;

public class ResourcePositionLink extends AbstractMomentEntity<UUID> implements Parcelable {
    /**
     * Position by web client
     */
    public final static int CREATIONTYPE_WEB = 0;

    /**
     * Position by Portal client
     */
    public final static int CREATIONTYPE_CLIENT = 1;

    /**
     * Position created through an interface
     */
    public final static int CREATIONTYPE_INTEFACE = 2;

    private UUID source_oid;
    private UUID target_oid;
    private UUID address_oid;
    private long date_valid;
    private double latitude;
    private double longitude;
    private int creation_type;
    private UUID slot_oid;
    private UUID created_by;
    private boolean active;

    // Additional information set in post processing
    private Resource source;
    private ResourceDescription sourceDesc;
    private ResourceAddress mainAddress;
    private Resource target;
    private ResourceDescription targetDesc;

    /**
     * Every constructor sets this to true.
     */
    private boolean allowPickSource;
    
    /**
     * Returning null gives history entries created for this link a null type.
     */
    @Override
    public String getEntityHistoryType() {
        return null;
    }

    /**
     * Sets up a link as created on this client: a fresh random id, date_valid from the controller
     * clock, created_by from the Parkey returned by the controller, creation type
     * CREATIONTYPE_CLIENT, and active.
     */
    public ResourcePositionLink() {
        super(UUID.class);
        setId(UUID.randomUUID());

        setDate_valid(Controller.get().clock_getCurrentTimeMillis());
        setCreated_by(UUIDHelper.StringToUUID(Controller.get().Mosys_GetParkey()));
        setCreation_type(CREATIONTYPE_CLIENT);
        setActive(true);
        setAllowPickSource(true);
    }

    /**
     * Leaves id, created_by and coordinates unset and active false; only source, target and time
     * are given.
     */
    public ResourcePositionLink(UUID source_oid, UUID target_oid, long date_valid) {
        super(UUID.class);
        this.source_oid = source_oid;
        this.target_oid = target_oid;
        this.date_valid = date_valid;
        setAllowPickSource(true);
    }

    /**
     * Reads the three values in the order writeToParcel writes them: source, target, then
     * date_valid.
     */
    public ResourcePositionLink(Parcel in) {
        super(UUID.class);
        this.source_oid = UUIDHelper.StringToUUID(in.readString());
        this.target_oid = UUIDHelper.StringToUUID(in.readString());
        this.date_valid = in.readLong();
        setAllowPickSource(true);
    }

    public static ResourcePositionLink getFromDBCursor(Cursor c) {
        // Starting from the default constructor means created_by comes from the controller's
        // Parkey and active is true, since neither column is read; the random id is replaced on
        // the next line.
        ResourcePositionLink slot = new ResourcePositionLink();
        slot.setId(UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("oid"))));
        slot.setSource_oid(UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("r_oid"))));
        // A NULL resource_link_oid leaves target_oid null.
        if (!c.isNull(c.getColumnIndex("resource_link_oid")))
            slot.setTarget_oid(UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("resource_link_oid"))));
        // stored in seconds
        slot.setDate_valid(c.getLong(c.getColumnIndex("date_valid")) * 1000);

        // NULL coordinates stay 0. Values are read with getDouble, keeping full precision.
        if (!c.isNull(c.getColumnIndex("latitude")))
            slot.setLatitude(c.getDouble(c.getColumnIndex("latitude")));
        if (!c.isNull(c.getColumnIndex("longitude")))
            slot.setLongitude(c.getDouble(c.getColumnIndex("longitude")));
        // Optional columns that are NULL keep their defaults: address_oid stays null,
        // creation_type stays CREATIONTYPE_CLIENT.
        if (!c.isNull(c.getColumnIndex("address_oid")))
            slot.setAddress_oid(UUIDHelper.ByteArrayToUUID(c.getBlob(c.getColumnIndex("address_oid"))));

        if (!c.isNull(c.getColumnIndex("creation_type")))
            slot.setCreation_type(c.getInt(c.getColumnIndex("creation_type")));

        return slot;
    }

    /**
     * prepare additional resource data
     */
    public void initResData(MomentApp app) {
        // Set source resource and its description
        source = ResourceDataHandler.getInstance().getResource(source_oid);
        // The source is looked up with getResource while the target below uses
        // getResourceInAllLoadedResources; in both branches sourceDesc is the description for type
        // 12, even when no source resource is found.
        if (source == null) {
            source = ResourceDataHandler.getInstance().getResource(source_oid);
            sourceDesc = ResourceDataHandler.getInstance().getResourceDescriptionForType(12);
        } else {
            sourceDesc = ResourceDataHandler.getInstance().getResourceDescriptionForType(12);
        }
        // Set target resource and its description
        target = ResourceDataHandler.getInstance().getResourceInAllLoadedResources(target_oid);
        // If no target resource is found, targetDesc is left null.
        targetDesc = target != null
                ? ResourceDataHandler.getInstance().getResourceDescriptionForType(target.getResType())
                : null;
    }

    /**
     * Indicates if resource for this position link can be picked from resources
     */
    public boolean isAllowPickSource() {
        return allowPickSource;
    }

    /**
     * Set this to true, if resource for this position link can be picked from resources
     */
    public void setAllowPickSource(boolean allowPickSource) {
        this.allowPickSource = allowPickSource;
    }

    public UUID getSource_oid() {
        return source_oid;
    }

    public void setSource_oid(UUID source_oid) {
        this.source_oid = source_oid;
    }

    public long getDate_valid() {
        return date_valid;
    }

    public void setDate_valid(long date_valid) {
        this.date_valid = date_valid;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public UUID getAddress_oid() {
        return address_oid;
    }

    public void setAddress_oid(UUID address_oid) {
        this.address_oid = address_oid;
    }

    public UUID getTarget_oid() {
        return target_oid;
    }

    public void setTarget_oid(UUID target_oid) {
        this.target_oid = target_oid;
    }

    public UUID getSlot_oid() {
        return slot_oid;
    }

    public void setSlot_oid(UUID slot_oid) {
        this.slot_oid = slot_oid;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getCreation_type() {
        return creation_type;
    }

    public void setCreation_type(int creation_type) {
        this.creation_type = creation_type;
    }

    public UUID getCreated_by() {
        return created_by;
    }

    public void setCreated_by(UUID created_by) {
        this.created_by = created_by;
    }

    /**
     * Builds the column map for storage; optional columns are only added when set, so a missing
     * target or address leaves those keys out entirely.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("oid", UUIDHelper.UUIDToByteArray(getId()));
        cv.put("r_oid", UUIDHelper.UUIDToByteArray(source_oid));

        if (target_oid != null)
            cv.put("resource_link_oid", UUIDHelper.UUIDToByteArray(target_oid));

        // Milliseconds are stored as whole seconds, e.g. 1234567 ms becomes 1234, so the
        // sub-second part is lost and getFromDBCursor reads it back as 1234000.
        cv.put("date_valid", getDate_valid() / 1000);
        // A coordinate of exactly 0 is not written, so the column stays NULL and reads back as 0.
        if (getLatitude() != 0)
            cv.put("latitude", getLatitude());
        if (getLongitude() != 0)
            cv.put("longitude", getLongitude());
        if (address_oid != null)
            cv.put("address_oid", UUIDHelper.UUIDToByteArray(address_oid));
        // Stored as 1 or 0; getFromDBCursor does not read this column back.
        cv.put("active", isActive() ? 1 : 0);
        cv.put("creation_type", getCreation_type());
        cv.put("created_by", UUIDHelper.UUIDToByteArray(created_by));
        return cv;
    }


    public Resource getSourceResource() {
        return source;
    }

    /**
     * A null resource clears the cached source but leaves source_oid unchanged.
     */
    public void setSourceResource(Resource subjectRes) {
        if (subjectRes != null)
            setSource_oid(subjectRes.getId());
        this.source = subjectRes;
    }

    public Resource getTargetResource() {
        return target;
    }

    /**
     * A null resource clears the cached target but leaves target_oid unchanged.
     */
    public void setTargetResource(Resource objectRes) {
        if (objectRes != null)
            setTarget_oid(objectRes.getId());
        this.target = objectRes;
    }

    public ResourceAddress getMainAddress() {
        return mainAddress;
    }

    public void setMainAddress(ResourceAddress mainAddress) {
        this.mainAddress = mainAddress;
    }

    public ResourceDescription getSubjectDesc() {
        return sourceDesc;
    }


    public void setSubjectDesc(ResourceDescription subjectResDesc) {
        this.sourceDesc = subjectResDesc;
    }

    public ResourceDescription getObjectResDesc() {
        return targetDesc;
    }

    public void setTargetDesc(ResourceDescription objectResDesc) {
        this.targetDesc = objectResDesc;
    }

    /**
     * Android uses this to rebuild links from a Parcel through the Parcel constructor, so only the
     * fields written by writeToParcel survive the trip.
     */
    public static final Parcelable.Creator<ResourcePositionLink> CREATOR = new Parcelable.Creator<ResourcePositionLink>() {
        public ResourcePositionLink createFromParcel(Parcel in) {
            return new ResourcePositionLink(in);
        }

        public ResourcePositionLink[] newArray(int size) {
            return new ResourcePositionLink[size];
        }
    };


    /**
     * 0 because the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // source_oid must be non-null here, as toString is called on it; a missing target is
        // written as a null string.
        dest.writeString(source_oid.toString());
        dest.writeString(target_oid != null ? target_oid.toString() : null);
        dest.writeLong(date_valid);
    }
}
