/*
 * Static helpers for the map screens. They turn metre distances around a point into degree offsets
 * and bounding boxes, test object extents against boxes, write GeoObjectView geometry as GeoJSON
 * text keyed by integer type codes, and build small marker bitmaps. Throughout, a Coordinate holds
 * longitude in X and latitude in Y. The methods keep no state between calls, but
 * createBoundingBoxForZoomLvl reads its distance from the GeoDataHandler singleton and
 * getCategoryTypeString fetches its labels through ActMoment.
 */
package cydania.g360.cydania.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.cydania.construction.BoundingBox;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.logic.GeoDataHandler;

import java.util.ArrayList;
import java.util.List;

public class MapHelper {

    /**
     * Spherical earth radius that setRadius and movePoint use to turn metres into degrees.
     */
    private static final int EARTH_RADIUS_M = 6378000;
    public static final String TAG = "MapHelper";

    public static final int DIRECTION_NORTH = 1;
    public static final int DIRECTION_EAST = 2;
    public static final int DIRECTION_SOUTH = 3;
    public static final int DIRECTION_WEST = 4;

    /**
     * Rounds to 8 decimal places, for example 12.123456789 becomes 1212345678.9, which rounds to
     * 1212345679 and gives 12.12345679; toGeoJsonString applies it to every coordinate it writes.
     */
    public static double roundValue(double value) {
        return Math.round(value * 1E08) / 1E08;
    }

    /**
     * Rounds to 2 decimal places, so 3.14159 becomes 3.14.
     */
    public static double roundValue2(double value) {
        return Math.round(value * 100.0) / 100.0;
    }

    /**
     * Extracts a bounding box of supplied radius from the location point supplied
     *
     * @param location
     * @param radius   in metre
     * @return bounding box, or null if the radius cannot be converted to degrees
     */
    public static BoundingBox setRadius(final Coordinate location, double radius) {

        // earth radius in metre
        final double RADIUS = EARTH_RADIUS_M;

        // get the latitude and longitude from the location
        final double latitude = location.Y;
        final double longitude = location.X;

        // degrees of longitude and latitude covered by the radius
        double lngDelta = Math.asin(radius / (RADIUS * Math.cos(Math.PI * latitude / 180))) * 180
                / Math.PI;
        double latDelta = Math.asin(radius / RADIUS) * 180 / Math.PI;
        // asin yields NaN when its argument is above 1, which happens when the radius exceeds the
        // earth radius or, near a pole, where cos(lat) tends to 0 and the longitude term blows up;
        // the caller then gets null instead of a box.
        if (Double.isNaN(lngDelta) || Double.isNaN(latDelta))
            return null;

        // twice the delta on each side
        final double latDiff = latDelta * 2;
        final double lngDiff = lngDelta * 2;

        // add to top left
        final Coordinate topLeft = new Coordinate(longitude - lngDiff, latitude + latDiff);
        // add to bottom right
        final Coordinate bottomRight = new Coordinate(longitude + lngDiff, latitude - latDiff);

        return new BoundingBox(topLeft, bottomRight);
    }

    /**
     * Interval overlap on both axes, with the box read as topLeft = (min lon, max lat) and
     * bottomRight = (max lon, min lat); an object that only touches an edge still counts as
     * matching.
     */
    public static boolean isObjectMatchingBox(GeoObject object, BoundingBox bounding) {
        double lon_min = bounding.getTopLeft().X;
        double lon_max = bounding.getBottomRight().X;
        double lat_min = bounding.getBottomRight().Y;
        double lat_max = bounding.getTopLeft().Y;
        if ((object.getMaxLat() >= lat_min && object.getMaxLon() >= lon_min &&
                object.getMinLat() <= lat_max && object.getMinLon() <= lon_max))
            return true;


        return false;
    }

    /**
     * Wraps a single feature in a FeatureCollection; the geometry string from getGeometry_json is
     * inserted as it is, and the final "}]}" closes the feature, the features array and the
     * collection.
     */
    public static String toGeoJson(GeoObjectView view) throws Exception {
        String result = "{\n" + "  \"type\": \"FeatureCollection\",\n" + "  \"features\": [\n" + "    {\n" + "      \"type\": \"Feature\",\n";

        result += toPropertiesGeoJson(view);
        result += "      \"geometry\": ";
        result += view.getGeoObject().getGeometry_json() + "}]}";
        return result;
    }

    private static String toPropertiesGeoJson(GeoObjectView view) {
        // object_id is always present and category_id only when it is non-null; the trailing comma
        // added at the end is needed because toGeoJson writes the geometry key straight after.
        String propJson = "\"properties\": { \"object_id\": \"" + String.valueOf(view.getGeoObject().getId()) + "\"";
        if (view.getGeoObject().getCategory_id() != null) {
            propJson += ", \"category_id\": \"" + view.getGeoObject().getCategory_id() + "\"";
        }

        propJson += "},";
        return propJson;
    }

    /**
     * Builds a geometry object from the view's points. Types 2, 3 and 7 get no outer bracket, type
     * 1 gets two and the other types get one. Two points of type 4 give
     * {"type":"LineString","coordinates":[[1.0,2.0],[3.0,4.0]]}.
     */
    public static String toGeoJsonString(GeoObjectView view) {
        int type = view.getGeoObject().getType();
        String result = "{\"type\":\"" + getGeoJsonTypeString(type) + "\",\"coordinates\":";

        if (type == 2 ||
                type == 3 ||
                type == 7) {
            //nichts
        } else {
            result += "[";
        }

        if (type != 5) {
            // polygon rings are wrapped in an extra bracket
            String points = "";
            if (type == 1) {
                points += "[";
            }
            for (Coordinate point : view.getPoints()) {
                if (!isValidPoint(point))
                    continue;

                // A string that is empty or holds only the polygon ring's "[" means no point has
                // been written yet, so no separating comma is added.
                if (!points.equals("") && !points.equals("[")) {
                    points += ",";
                }
                points += "[";
                points += roundValue(point.X);
                points += ",";
                points += roundValue(point.Y);
                // Z is written only when it is non-null and non-zero, so a height of exactly 0
                // produces a two-value position.
                points += (point.Z != null && point.Z != 0d ? "," + roundValue(point.Z) : "") + "]";
            }
            result += points;

            if (type == 1) {
                result += "]";
            }

        } else {
            //multi line
            String points = "";
            // Each SingleLine becomes its own bracketed position array, separated by commas; the
            // values in this branch are written without roundValue.
            for (GeoObjectView.SingleLine line : view.getMultiline()) {
                String linePoints = "";

                if (!points.equals("")) {
                    points += ",";
                }
                points += "[";

                for (Coordinate point : line.getPoints()) {
                    if (!isValidPoint(point))
                        continue;

                    if (!linePoints.equals("")) {
                        linePoints += ",";
                    }

                    linePoints += "[";
                    linePoints += point.X;
                    linePoints += ",";
                    linePoints += point.Y;
                    linePoints += (point.Z != null && point.Z != 0d ? "," + point.Z : "") + "]";
                }

                points += linePoints + "]";
            }

            result += points;
        }

        if (type == 2 ||
                type == 3 ||
                type == 7) {
            //nichts
        } else {
            result += "]";
        }

        result += "}";

        return result;
    }

    /**
     * Skips points with a null X or Y, which both branches of toGeoJsonString rely on; Z may be
     * null.
     */
    private static boolean isValidPoint(Coordinate point) {
        return
                point != null &&
                        point.X != null &&
                        point.Y != null;
    }

    /**
     * Maps type codes to GeoJSON names; any other code, including 2 and 7, falls back to "Point".
     */
    private static String getGeoJsonTypeString(int OC_Type) {
        if (OC_Type == 3) {
            return "Point";
        } else if (OC_Type == 4) {
            return "LineString";
        } else if (OC_Type == 1) {
            return "Polygon";
        } else if (OC_Type == 5) {
            return "MultiLineString";
        }

        return "Point";
    }

    /**
     * Returns the localized label for a type code, with code 2 as the circle, and an empty string
     * for any code not listed.
     */
    public static String getCategoryTypeString(Context context, int OC_Type) {
        if (OC_Type == 3) {
            return ActMoment.getCustomString(context, R.string.GEOOBJECT_POINT);
        } else if (OC_Type == 4) {
            return ActMoment.getCustomString(context, R.string.GEOOBJECT_LINE);
        } else if (OC_Type == 1) {
            return ActMoment.getCustomString(context, R.string.GEOOBJECT_POLYGON);
        } else if (OC_Type == 5) {
            return ActMoment.getCustomString(context, R.string.GEOOBJECT_MULTILINE);
        } else if (OC_Type == 2) {
            return ActMoment.getCustomString(context, R.string.GEOOBJECT_CIRCLE);
        }

        return "";
    }

    /**
     * A running bound that is exactly 0 counts as unset and is replaced by the next object's
     * value. For min latitudes 5 then 7, the minimum becomes 5 and stays there. An empty list
     * yields a box at (0,0).
     */
    public static BoundingBox getBoundaryBoxFromObjects(List<GeoObjectView> geoObjects) {
        // Initialize boundaries
        double minLatitude = 0;
        double maxLatitude = 0;
        double minLongitude = 0;
        double maxLongitude = 0;

        for (GeoObjectView geoObjectView : geoObjects) {
            // Minimum values
            if (minLatitude == 0 || geoObjectView.getGeoObject().getMinLat() < minLatitude) {
                minLatitude = geoObjectView.getGeoObject().getMinLat();
            }
            if (minLongitude == 0 || geoObjectView.getGeoObject().getMinLon() < minLongitude) {
                minLongitude = geoObjectView.getGeoObject().getMinLon();
            }

            // Maximum values
            if (maxLatitude == 0 || geoObjectView.getGeoObject().getMaxLat() > maxLatitude) {
                maxLatitude = geoObjectView.getGeoObject().getMaxLat();

            }
            if (maxLongitude == 0 || geoObjectView.getGeoObject().getMaxLon() > maxLongitude) {
                maxLongitude = geoObjectView.getGeoObject().getMaxLon();
            }
        }

        // Builds the corners in the same layout that isObjectMatchingBox reads back: top-left is
        // (min lon, max lat) and bottom-right is (max lon, min lat).
        Coordinate topLeft = new Coordinate(minLongitude, maxLatitude);
        Coordinate bottomRight = new Coordinate(maxLongitude, minLatitude);
        return new BoundingBox(topLeft, bottomRight);
    }

    /**
     * Same 0-as-unset accumulation over raw points; X and Y are unboxed for the comparisons, so
     * every coordinate needs both of them non-null.
     */
    public static BoundingBox getBoundaryBoxFromCoordinates(List<Coordinate> coordinates) {
        // Initialize boundaries
        double minLatitude = 0;
        double maxLatitude = 0;
        double minLongitude = 0;
        double maxLongitude = 0;

        for (Coordinate coor : coordinates) {
            // Minimum values
            if (minLatitude == 0 || coor.Y < minLatitude) {
                minLatitude = coor.Y;
            }
            if (minLongitude == 0 || coor.X < minLongitude) {
                minLongitude = coor.X;
            }

            // Maximum values
            if (maxLatitude == 0 || coor.Y > maxLatitude) {
                maxLatitude = coor.Y;

            }
            if (maxLongitude == 0 || coor.X > maxLongitude) {
                maxLongitude = coor.X;
            }
        }

        Coordinate topLeft = new Coordinate(minLongitude, maxLatitude);
        Coordinate bottomRight = new Coordinate(maxLongitude, minLatitude);
        return new BoundingBox(topLeft, bottomRight);
    }

    /**
     * Moves the point by a single delta along one axis, using the same formulas as setRadius but
     * without doubling. A direction other than the four constants returns the same instance. A
     * radius that makes asin's argument exceed 1 produces a NaN coordinate.
     */
    public static Coordinate movePoint(Coordinate location, double radius, int direction) {
        // get the latitude and longitude from the location
        final double latitude = location.Y;
        final double longitude = location.X;

        double lngDelta = Math.asin(radius / (EARTH_RADIUS_M * Math.cos(Math.PI * latitude / 180))) * 180
                / Math.PI;
        double latDelta = Math.asin(radius / EARTH_RADIUS_M) * 180 / Math.PI;

        // unknown directions leave the location unchanged
        Coordinate result = location;
        if (direction == DIRECTION_NORTH) {
            result = new Coordinate(longitude, latitude + latDelta);
        }
        if (direction == DIRECTION_SOUTH) {
            result = new Coordinate(longitude, latitude - latDelta);
        }
        if (direction == DIRECTION_WEST) {
            result = new Coordinate(longitude - lngDelta, latitude);
        }
        if (direction == DIRECTION_EAST) {
            result = new Coordinate(longitude + lngDelta, latitude);
        }

        return result;
    }

    /**
     * LatLng takes latitude first, so Y is passed before X.
     */
    public static List<LatLng> getLatLngInfosFromCoordinates(List<Coordinate> coordinates) {
        List<LatLng> latLngs = new ArrayList<LatLng>();

        for (Coordinate coordinate : coordinates) {
            latLngs.add(new LatLng(coordinate.Y, coordinate.X));
        }

        return latLngs;
    }


    /**
     * Returns a new bitmap that is rotated by the matrix and filtered; the input bitmap is left as
     * it is, and the time taken is logged under the tag "ROTATE".
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degree) {

        long time = System.currentTimeMillis();
        Bitmap mutableBitmap = bitmap;

        Matrix matrix = new Matrix();
        matrix.postRotate(degree);

        mutableBitmap = Bitmap.createBitmap(mutableBitmap, 0, 0, mutableBitmap.getWidth(),
                mutableBitmap.getHeight(), matrix, true);

        time = System.currentTimeMillis() - time;
        Log.d("ROTATE", "IMAGE ROTATE CALLED! DUR: " + time);

        return mutableBitmap;
    }

    /**
     * Draws a ring of the given colour and stroke width, centred in a transparent square bitmap.
     */
    public static Bitmap createOutlineCircleBitmap(int size, int color, int width) {
        Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);

        Paint newPainter = new Paint();
        newPainter.setColor(color);
        newPainter.setStyle(Paint.Style.STROKE); //DRAW STYLE
        newPainter.setStrokeWidth(width); //STYLE WIDTH
        newPainter.setAntiAlias(true); //DRAW IN SMOOTH MODE

        int halfSize = size / 2;
        // A stroke is centred on the oval's outline, so the rect is inset by half the width. With
        // size 40 and width 4, offset is 18 and the rect runs from 2 to 38, so the stroke spans 0
        // to 40.
        int offset = (size - width) / 2;
        RectF rect = new RectF(halfSize - offset, halfSize - offset, halfSize + offset, halfSize + offset);
        cv.drawOval(rect, newPainter); //DRAW

        return bmp;
    }

    /**
     * Multiplies the value by the display density and rounds to the nearest int by adding 0.5 and
     * truncating, so 3 at density 1.5 gives 4.5 + 0.5 = 5.
     */
    public static int getDpiFromPixel(Context context, int pixel) {
        float factor = context.getResources().getDisplayMetrics().density;
        Log.d("DEVICE SCALE", "SCALE: " + factor);
        return (int) (pixel * factor + 0.5f);
    }

    public static Bitmap getBitmapForPoint(Context context, int color) {
        Drawable drawable = getDrawableForPoint(context, color);
        // The bitmap takes the drawable's intrinsic size, which getDrawableForPoint sets through
        // setSize, and the bounds are set to fill the canvas before drawing.
        Bitmap bmp = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        drawable.setBounds(0, 0, cv.getWidth(), cv.getHeight());
        drawable.draw(cv);
        return bmp;
    }

    public static Drawable getDrawableForPoint(Context context, int color) {
        // filled circle with a diameter of 8 dp
        GradientDrawable circle = new GradientDrawable();

        circle.setShape(GradientDrawable.OVAL);
        // The 8 is scaled by the screen density, so at density 2 the filled circle is 16 px
        // across.
        final int diameterPixel = MapHelper.getDpiFromPixel(context, 8);
        circle.setSize(diameterPixel, diameterPixel);
        circle.setColor(color);

        return circle;
    }

    /**
     * Great-circle midpoint on a sphere, where Bx and By give B's position relative to A's
     * meridian. For A = (0,0) and B = (90,0): dL = π/2, Bx = 0, By = 1, lat3 = atan2(0, √2) = 0
     * and lon3 = atan2(1, 1) = 45 degrees.
     */
    public static Coordinate midPoint(Coordinate A, Coordinate B) {
        double dL = Math.toRadians(B.X - A.X);
        double lat1 = Math.toRadians(A.Y);
        double lat2 = Math.toRadians(B.Y);
        double lon1 = Math.toRadians(A.X);

        double Bx = Math.cos(lat2) * Math.cos(dL);
        double By = Math.cos(lat2) * Math.sin(dL);
        double lat3 = Math.atan2(Math.sin(lat1) + Math.sin(lat2), Math.sqrt((Math.cos(lat1) + Bx) * (Math.cos(lat1) + Bx) + By * By));
        double lon3 = lon1 + Math.atan2(By, Math.cos(lat1) + Bx);

        return new Coordinate(Math.toDegrees(lon3), Math.toDegrees(lat3));
    }

    public static BoundingBox createBoundingBoxForZoomLvl(double zoomLvl, Coordinate location) {
        // get DP Distance of DP into M distance based on ZOOMLVL
        double hitDistance = GeoDataHandler.getInstance().getHitDistanceForZoomLvl((int)zoomLvl) * 2F;
        // extrapolate Location Point to get first point
        Coordinate topLeft = movePoint(movePoint(location, hitDistance, DIRECTION_WEST),
                hitDistance, DIRECTION_NORTH);
        // extrapolate Location Point to get last point
        Coordinate bottomRight = movePoint(movePoint(location, hitDistance, DIRECTION_EAST),
                hitDistance, DIRECTION_SOUTH);

        return new BoundingBox(topLeft, bottomRight);
    }
}
