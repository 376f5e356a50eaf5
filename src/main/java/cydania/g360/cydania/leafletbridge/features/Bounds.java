package cydania.g360.cydania.leafletbridge.features;

/**
 * The visible or requested area of the bridge map, given by its north-east and south-west corners.
 */
public class Bounds {
    private LatLng northEast;
    private LatLng southWest;

    public LatLng getNorthEast() {
        return northEast;
    }

    public void setNorthEast(LatLng northEast) {
        this.northEast = northEast;
    }

    public LatLng getSouthWest() {
        return southWest;
    }

    public void setSouthWest(LatLng southWest) {
        this.southWest = southWest;
    }
}
