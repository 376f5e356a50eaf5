package cydania.g360.cydania.leafletbridge.features;

/**
 * A position on the bridge map in degrees, latitude first as Leaflet takes it.
 */
public class LatLng {
    private double latitude;
    private double longitude;

    public static LatLng create(double latitude, double longitude) {
        LatLng latLng = new LatLng();
        latLng.setLatitude(latitude);
        latLng.setLongitude(longitude);
        return latLng;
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
}
