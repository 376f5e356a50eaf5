/*
 * Converts between the bridge's LatLng and the construction Coordinate, passing longitude first
 * and latitude second, while the reverse direction reads latitude from Y and longitude from X.
 */
package cydania.g360.cydania.leafletbridge.helper;

import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.leafletbridge.features.LatLng;
import cydania.g360.util.Logger;

/**
 * This class helps to convert stuff.
 */
public class ConvertHelper {
    public static Coordinate LatLngToCoordinate(LatLng latLng){

        // Null input only logs a warning and returns null, so callers must expect a null result in
        // both directions.
        if(latLng == null){
            Logger.warning("Tried to convert null latlng to coordinate!");
            return null;
        }

        return new Coordinate(latLng.getLongitude(), latLng.getLatitude());
    }

    public static LatLng CoordinateToLatLng(Coordinate coordinate){

        if(coordinate == null){
            Logger.warning("Tried to convert null coordinate to latlng!");
            return null;
        }

        return LatLng.create(coordinate.Y, coordinate.X);
    }
}
