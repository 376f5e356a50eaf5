/*
 * Holds a resource's timezone assignment over a date range: the resource, the range bounds, a
 * creation type, an offset, a zone name and an active flag, all kept in plain accessors, with a
 * UUID id type inherited from AbstractMomentEntity.
 */
package cydania.g360.data;

import cydania.g360.util.DateHelpers;

import java.util.UUID;

/**
 * Maps a resource to a timezone with a validity range
 *
 */
public class TimezoneAssignment extends AbstractMomentEntity<UUID> {
    /**
     * A separate field from the inherited id; setId and getId neither read nor write it.
     */
    private UUID oid;
    private UUID r_oid;
    private long date_from;
    private long date_to;
    private int creation_type;
    private int utc_offset;
    private String timezone_name;
    private boolean active;

    public TimezoneAssignment() {
        super(UUID.class);
    }

    public UUID getR_oid() {
        return r_oid;
    }

    public void setR_oid(UUID r_oid) {
        this.r_oid = r_oid;
    }

    public long getDate_from() {
        return date_from;
    }

    public void setDate_from(long date_from) {
        this.date_from = date_from;
    }

    public long getDate_to() {
        return date_to;
    }

    public void setDate_to(long date_to) {
        this.date_to = date_to;
    }

    public int getCreation_type() {
        return creation_type;
    }

    public void setCreation_type(int creation_type) {
        this.creation_type = creation_type;
    }

    public int getUtc_offset() {
        return utc_offset;
    }

    public void setUtc_offset(int utc_offset) {
        this.utc_offset = utc_offset;
    }

    public String getTimezone_name() {
        return timezone_name;
    }

    public void setTimezone_name(String timezone_name) {
        this.timezone_name = timezone_name;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public String toString() {
        // Both bounds are formatted with DateHelpers.getDateTimeFileName, except that a date_to of
        // 0 is treated as unset and printed as null, e.g. date_to 0 gives [date_to null] in the
        // output.
        return String.format("TimezoneAssignment: [name %s] [utc_offset %s] [date_from %s] [date_to %s]", getTimezone_name(), getUtc_offset(),
                DateHelpers.getDateTimeFileName(getDate_from()), getDate_to() != 0 ? DateHelpers.getDateTimeFileName(getDate_to()) : null);
    }
}
