/*
 * Callbacks a map delivers: init, clicks, zoom and move events carrying Bounds, and position
 * updates. onMBTilePosition alone returns a value, a byte array for the given Coordinate.
 */
package cydania.g360.cydania.leafletbridge.map;

import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.leafletbridge.features.Bounds;
import cydania.g360.cydania.leafletbridge.features.LatLng;

import org.json.JSONObject;

public interface BridgeMapEventListener {
    void onInit();
    void onMapClickPoint(JSONObject latlng);
    void onMapClicked(LatLng latlng, Coordinate convertedPosition);
    void onMapLongClicked(LatLng clickEvent);
    void onObjectClicked(String id);
    void onZoom(int zoom, Bounds bounds);
    void onMove(Bounds bounds);
    void onMoveEnd(Bounds bounds);

    byte[] onMBTilePosition(Coordinate coord);

    void onMyPositionUpdate(LatLng latLng, String message);
}
