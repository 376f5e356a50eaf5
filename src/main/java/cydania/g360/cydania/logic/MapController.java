/*
 * Declares the operations the map logic uses to drive a displayed map: zoom and centering,
 * temporary markers, lines and distance measurement, raster images, object lists, selection
 * overlays and location markers. Its getters read map state back, such as zoom, center, bounding
 * box and marker positions.
 */
package cydania.g360.cydania.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.cydania.construction.BoundingBox;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.leafletbridge.features.Style;

import java.util.List;
import java.util.UUID;

public interface MapController
{
	double getZoomLevel();

	boolean getIsLocked();

	void setZoom(double z);

	void zoomStepIn();

	void zoomStepOut();

	void setCenter(Coordinate c);

	/**
	 * The two-argument overload leaves line type, color and dash to the implementation; both
	 * report success as a boolean.
	 */
	boolean drawLine(Coordinate startMarkerPos, Coordinate endMarkerPos);

	boolean drawLine(Coordinate startMarkerPos, Coordinate endMarkerPos, int type, int color, boolean dash);

	void drawTmpMarker(Coordinate coord, int type);

	void drawConstructionOverlay();

	void drawCircleConstructionOverlay();

	void drawDistanceLine(Coordinate start, Coordinate end, double dist);

	void drawLineDistanceLabel(Coordinate center, String label, Style style, float rotationAngle);

	void drawDistanceCircles(Coordinate coord, double radius, float opacity);

	void handleDistancePointClick(Coordinate argCoord);

	void moveDistancePoint(int xDrag);

	Coordinate getFromMarkerPos();

	Coordinate getToMarkerPos();

	void setTransparency(double a);

	/**
	 * Places raw image bytes over queryRect, tagged with a task id and a category id string.
	 */
	void drawImageToMap(BoundingBox queryRect, byte[] buffer, UUID taskId, String categoryIds);

	void animateToLocation(Coordinate allMarkerCenter, int maxZoom);

	void animateToBox(BoundingBox box);

	/**
	 * Takes project objects and external objects as separate lists.
	 */
	void drawGeoObjectList(List<GeoObjectView> geoObjectList, List<GeoObjectView> geoExternalObjectList, Context context);

	void clearImageCache();

	void drawGeoImagesToMap(GeoObjectCategory imageCategory);

	void clearLayerData(String dataType);

	BoundingBox getBoundingBox();

	Coordinate getMapCenterCoordinate();

	void drawObjectOverlay(GeoObjectView geoObject);

	/**
	 * The one-argument overload leaves isDeselect and keepZoom to the implementation.
	 */
	void drawObjectOverlay(GeoObjectView geoObject, boolean isDeselect, boolean keepZoom);

	void setGPSMarker(Coordinate setPosition, boolean isCoordMarker, float heading, int color, int transparency);

	void setGPSMarker(Coordinate setPosition);

	void removeGPSMarker();

	boolean hasMyLocationMarker();

	Coordinate getMyLocationMarkerPosition();

	void setMyLocationMarker(Coordinate coordinate, Drawable markerImage, boolean onlyUpdatePosition, boolean keepZoom);

	void drawNodeMarkerForGeoObject(GeoObjectView searchedNodeGeoObject, Bitmap markerBitmap, String highligtColorHex, boolean isDeselect, boolean keepZoom);

	void drawNodeMarkerForGeoObject(GeoObjectView geoObject, boolean isDeselect, boolean keepZoom);

}
