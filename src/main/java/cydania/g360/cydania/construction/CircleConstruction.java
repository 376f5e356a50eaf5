/*
 * Places objectCount new objects of the reference category evenly on a circle of radius
 * distanceMeters around the reference object's first point, starting at degree. The setters
 * configure a run, calculateCircleConstruction builds the result list, and getCalculatedObjects
 * returns it. The list is null until the first calculation, and each run replaces it. Points are
 * computed in the current project's projected system and converted back to latitude and longitude.
 */
package cydania.g360.cydania.construction;

import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.cydania.helper.Projection;
import cydania.g360.cydania.logic.GeoDataHandler;

import java.util.ArrayList;
import java.util.List;

public class CircleConstruction {
    private int degree;
    private double distanceMeters;
    private int objectCount;
    private GeoObjectCategory referenceCategory;
    private GeoObjectView referenceObject;
    private List<GeoObjectView> calculatedObjects;

    public CircleConstruction(GeoObjectView referenceObject, GeoObjectCategory referenceCategory) {
        this.referenceObject = referenceObject;
        this.referenceCategory = referenceCategory;
        //default values
        this.objectCount = 6;
        this.degree = 90;
        this.distanceMeters = 2.5;
    }

    //region Getter & Setter
    public int getDegree() {
        return degree;
    }

    public void setDegree(int degree) {
        this.degree = degree;
    }

    public double getDistanceMeters() {
        return distanceMeters;
    }

    public void setDistanceMeters(double distanceMeters) {
        this.distanceMeters = distanceMeters;
    }

    public int getObjectCount() {
        return objectCount;
    }

    public void setObjectCount(int objectCount) {
        this.objectCount = objectCount;
    }

    public GeoObjectCategory getReferenceCategory() {
        return referenceCategory;
    }

    public GeoObjectView getReferenceObject() {
        return referenceObject;
    }
    //endregion

    //region Calculations
    public void calculateCircleConstruction() {
        calculatedObjects = new ArrayList<>();

        // Calculate each point around the reference point
        int degreeStart = degree;
        // With objectCount 0 or less the loop does not run and the list stays empty, so the
        // division below never runs with zero.
        for (int i = 0; i < objectCount; i++) {
            // Create the new GeoObject and add an incremented name
            GeoObject obj = GeoObjectView.createGeoObjectFromCategory(referenceCategory);
            // Names follow the loop index, so if a point fails, the numbering of the kept objects
            // has gaps.
            obj.setName(String.valueOf(i + 1));
            GeoObjectView geoObjectView = new GeoObjectView(obj);

            // Calculate point in distance
            Coordinate coordinate = getPointInDistance(degreeStart + (i * (360f / objectCount)));
            // Objects without a computed point are dropped rather than added empty.
            if (coordinate != null) {
                geoObjectView.addPointToObject(coordinate);
                calculatedObjects.add(geoObjectView);
            }
        }
    }
    //endregion

    //region Getter
    // The GeoObjects with the calculated points
    public List<GeoObjectView> getCalculatedObjects() {
        return calculatedObjects;
    }
    //endregion

    private Coordinate getPointInDistance(float angle) {
        // Any failure, such as a reference object with no points or a projection error, is printed
        // and yields null.
        try {
            // Transform the points to projection
            Coordinate refCoordinate = Projection.Transformation(GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_CodeString(),
                    referenceObject.getPoints().get(0).Y, referenceObject.getPoints().get(0).X, referenceObject.getPoints().get(0).Z);

            // Calculate x and y
            double x = refCoordinate.X + distanceMeters * Math.cos(Math.toRadians(angle));
            double y = refCoordinate.Y + distanceMeters * Math.sin(Math.toRadians(angle));
            Coordinate c = new Coordinate(x, y);

            // Transform the coordinate back to GPS
            c = Projection.latLongFromProj(GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_CodeString(), c);
            return c;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

}
