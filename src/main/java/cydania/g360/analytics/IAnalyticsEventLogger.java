/*
 * Contract for analytics loggers: a separate login call alongside the general event call.
 */
package cydania.g360.analytics;

public interface IAnalyticsEventLogger {
    public void logLoginEvent(AnalyticsEvent login);
    public void logEvent(AnalyticsEvent event);
}
