/*
 * Holds the details of a newly created feature for analytics. The constructor reads the feature
 * type, name, recording mode and recording device type from the view's geo object once. The event
 * keeps the strings it read then, so later changes to the geo object do not reach it.
 */
package cydania.g360.analytics;

import cydania.g360.data.geoobjects.GeoObjectView;

public class CreateFeatureAnalyticsEvent extends AnalyticsEvent {

    private String featureType;
    private String featureName;
    private String recordingMode;
    private String recordingDeviceType;

    /**
     * The view and its geo object must be non-null, or this throws. The setters can replace any
     * captured value before the event is logged.
     */
    public CreateFeatureAnalyticsEvent(String event, GeoObjectView view) {
        super(event);
        this.featureType = view.getGeoObject().getFeatureTypeAsString();
        this.featureName = view.getGeoObject().getName();
        this.recordingMode = view.getGeoObject().getRecordingMode();
        this.recordingDeviceType = view.getGeoObject().getRecordingDeviceType();
    }

    public String getFeatureType() {
        return featureType;
    }

    public void setFeatureType(String featureType) {
        this.featureType = featureType;
    }

    public String getFeatureName() {
        return featureName;
    }

    public void setFeatureName(String featureName) {
        this.featureName = featureName;
    }

    public String getRecordingMode() {
        return recordingMode;
    }

    public void setRecordingMode(String recordingMode) {
        this.recordingMode = recordingMode;
    }

    public String getRecordingDeviceType() {
        return recordingDeviceType;
    }

    public void setRecordingDeviceType(String recordingDeviceType) {
        this.recordingDeviceType = recordingDeviceType;
    }
}
