/*
 * Analytics event describing one replication run. It records the object replicated, its
 * publication, the replication URL, the duration in seconds and whether the sync was initial. All
 * values come in through the constructor. Each can be replaced through its own setter before
 * logging.
 */
package cydania.g360.analytics;

public class MosysSyncAnalyticsEvent extends AnalyticsEvent {

    /**
     * Name of the object replicated.
     *
     */
    private String syncObjectName;

    /**
     * Publication that was synced.
     *
     */
    private String syncPublication;

    /**
     * URL for replication.
     *
     */
    private String syncUrl;

    /**
     * Duration of the replication in seconds.
     *
     */
    private double syncDurationInSeconds;

    /**
     * Sync was an inital sync?
     *
     */
    private boolean syncIsInitial;

    /**
     * The event name goes to AnalyticsEvent. The other arguments are stored unchecked, so null
     * strings and negative durations are kept as passed.
     */
    public MosysSyncAnalyticsEvent(String event,
                                   String syncObjectName,
                                   String syncPublication,
                                   String syncUrl,
                                   double syncDurationInSeconds,
                                   boolean syncIsInitial) {

        super(event);

        this.syncObjectName = syncObjectName;
        this.syncPublication = syncPublication;
        this.syncUrl = syncUrl;
        this.syncDurationInSeconds = syncDurationInSeconds;
        this.syncIsInitial = syncIsInitial;
    }

    public String getSyncObjectName() {
        return syncObjectName;
    }

    public void setSyncObjectName(String syncObjectName) {
        this.syncObjectName = syncObjectName;
    }

    public String getSyncPublication() {
        return syncPublication;
    }

    public void setSyncPublication(String syncPublication) {
        this.syncPublication = syncPublication;
    }

    public String getSyncUrl() {
        return syncUrl;
    }

    public void setSyncUrl(String syncUrl) {
        this.syncUrl = syncUrl;
    }

    /**
     * Returns the value in the unit the caller supplied; nothing here converts from milliseconds.
     */
    public double getSyncDurationInSeconds() {
        return syncDurationInSeconds;
    }

    public void setSyncDurationInSeconds(double syncDurationInSeconds) {
        this.syncDurationInSeconds = syncDurationInSeconds;
    }

    /**
     * A boolean getter with the "is" prefix, which is why the name reads isSyncIsInitial.
     */
    public boolean isSyncIsInitial() {
        return syncIsInitial;
    }

    public void setSyncIsInitial(boolean syncIsInitial) {
        this.syncIsInitial = syncIsInitial;
    }
}
