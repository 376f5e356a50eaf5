/*
 * Holds a rectangular area as two corner Coordinates, using X as longitude and Y as latitude.
 * fromBounds and toBounds convert it to and from the leafletbridge Bounds type, which stores
 * north-east and south-west corners. The other members derive values from the two corners: the
 * centre via MapHelper, the diagonal distance via Android Location, and the emptiness, containment
 * and validity checks.
 */
package cydania.g360.cydania.construction;

import android.location.Location;

import java.util.Objects;

import cydania.g360.cydania.helper.MapHelper;
import cydania.g360.cydania.leafletbridge.features.Bounds;
import cydania.g360.cydania.leafletbridge.features.LatLng;

public class BoundingBox
{
    private Coordinate bottomRight;
    private Coordinate topLeft;

    public BoundingBox(Coordinate topLeft, Coordinate bottomRight)
    {
        this.bottomRight = bottomRight;
        this.topLeft = topLeft;
    }

    public Coordinate getBottomRight()
    {
        return bottomRight;
    }

    public void setBottomRight(Coordinate bottomRight)
    {
        this.bottomRight = bottomRight;
    }

    public Coordinate getTopLeft()
    {
        return topLeft;
    }

    public void setTopLeft(Coordinate topLeft)
    {
        this.topLeft = topLeft;
    }

    public Coordinate getCenterPoint()
    {
        return MapHelper.midPoint(topLeft, bottomRight);
    }

    public float getDiagonalLengthInMeters()
    {
        float[] results = new float[1];
        // Location.distanceBetween takes latitude before longitude, so each corner passes Y first;
        // the distance in meters is written to results[0].
        Location.distanceBetween(topLeft.Y, topLeft.X, bottomRight.Y, bottomRight.X, results);
        return results[0];
    }

    public boolean isSameCoordinates()
    {
        return (Objects.equals(bottomRight.X, topLeft.X) && Objects.equals(bottomRight.Y, topLeft.Y));
    }

    public boolean isEmptyBounds()
    {
        return (topLeft.X == 0 && topLeft.Y == 0 && bottomRight.X == 0 && bottomRight.Y == 0);
    }

    public static BoundingBox fromBounds(Bounds b)
    {
        if (b != null)
        {
            // Top-left takes its longitude from the south-west corner and its latitude from the
            // north-east corner; bottom-right takes the two remaining values, and toBounds
            // reverses this mapping.
            Coordinate topLeft = new Coordinate(b.getSouthWest().getLongitude(), b.getNorthEast().getLatitude());
            Coordinate bottomRight = new Coordinate(b.getNorthEast().getLongitude(), b.getSouthWest().getLatitude());
            return new BoundingBox(topLeft, bottomRight);
        }
        return null;
    }

    public Bounds toBounds()
    {
        Bounds b = new Bounds();

        LatLng ne = new LatLng();
        ne.setLatitude(topLeft.Y);
        ne.setLongitude(bottomRight.X);
        b.setNorthEast(ne);

        LatLng sw = new LatLng();
        sw.setLatitude(bottomRight.Y);
        sw.setLongitude(topLeft.X);
        b.setSouthWest(sw);

        return b;
    }

    public boolean isCoordinateInBounds(Coordinate coordinate)
    {
        if (coordinate == null)
            return false;

        // Edges count as inside. The test only passes when topLeft.X <= bottomRight.X and
        // topLeft.Y >= bottomRight.Y; otherwise no coordinate is inside.
        return (coordinate.X >= topLeft.X &&
                coordinate.X <= bottomRight.X &&
                coordinate.Y <= topLeft.Y &&
                coordinate.Y >= bottomRight.Y);
    }

    public boolean isValidBox()
    {
        // Nulls are tested first because isEmptyBounds dereferences both corners. The longitude
        // and latitude range limits are checked on topLeft only.
        if (topLeft == null || bottomRight == null ||
                topLeft.X > 180 || topLeft.X < -180 ||
                topLeft.Y > 90 || topLeft.Y < -90)
        {
            return false;
        }

        if (isEmptyBounds())
            return false;

        // NaN fails every comparison, so it gets through the range checks above and needs this
        // separate test.
        return !Double.isNaN(topLeft.X) && !Double.isNaN(topLeft.Y) &&
                !Double.isNaN(bottomRight.X) && !Double.isNaN(bottomRight.Y);
    }
}
