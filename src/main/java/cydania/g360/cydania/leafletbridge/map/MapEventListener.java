/*
 * Declares map event callbacks that carry positions as Coordinate and areas as BoundingBox; a
 * plain click gives both a map position and a screen position.
 */
package cydania.g360.cydania.leafletbridge.map;

import cydania.g360.cydania.construction.BoundingBox;
import cydania.g360.cydania.construction.Coordinate;

public interface MapEventListener {
    void onMapInit();
    void onObjectClicked(String objName);
    void onMapClicked(Coordinate mapPosition, Coordinate screenPosition);
    void onMapLongClicked(Coordinate mapPosition);
    void onMoveEnd(BoundingBox bb);
    void onZoom(BoundingBox bb);
    void onScroll(BoundingBox bb);
    void onMyMarkerPosUpdate(Coordinate newPos, String name);
}
