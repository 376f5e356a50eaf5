/*
 * Analytics event that adds how long the login took, in seconds, to the event name kept by
 * AnalyticsEvent.
 */
package cydania.g360.analytics;

public class LoginAnalyticsEvent extends AnalyticsEvent {

    /**
     * Duration of login process.
     *
     */
    private double durationInSeconds;

    /**
     * The duration is stored as given, with no unit conversion or range check.
     */
    public LoginAnalyticsEvent(String event, double durationInSeconds) {
        super(event);
        this.durationInSeconds = durationInSeconds;
    }

    public double getDurationInSeconds() {
        return durationInSeconds;
    }

    public void setDurationInSeconds(double durationInSeconds) {
        this.durationInSeconds = durationInSeconds;
    }
}
