package cydania.g360.analytics;

/**
 * An analytics event by name; subclasses add the fields that are sent along with it.
 */
public class AnalyticsEvent {

    private String event;

    public AnalyticsEvent(String event) {
        this.event = event;
    }

    public String getEvent() {
        return event;
    }
}
