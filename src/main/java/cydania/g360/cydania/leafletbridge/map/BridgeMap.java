/*
 * Contract for a map hosted in a web view. Callers steer it through zoom, centre, lock, base-map,
 * layer, feature and marker methods. They read its state back with getBounds, getZoom and
 * getCenter, and receive its events by registering a BridgeMapEventListener. Layers, features and
 * overlays are addressed by string ids, which the add, hide, show, clear and remove methods share.
 */
package cydania.g360.cydania.leafletbridge.map;

import android.graphics.Bitmap;

import cydania.g360.cydania.leafletbridge.abstractWebView.AbstractWebView;
import cydania.g360.cydania.leafletbridge.features.Bounds;
import cydania.g360.cydania.leafletbridge.features.LatLng;
import cydania.g360.cydania.leafletbridge.features.Style;

public interface BridgeMap {

    AbstractWebView getMapView();
    void setMinZoom(int zoom);
    void setMaxZoom(int zoom);
    void toggleZoomControlEnabled();
    void setZoomControlEnabled(boolean async);
    void zoomIn();
    public void zoomOut();
    void setCenter(LatLng center);
    void setZoom(double zoom);
    void setCenterAndZoom(LatLng center, int zoom);
    /**
     * The box is given by two corner points rather than a Bounds object.
     */
    void zoomToBoxBounds(LatLng latlngWest, LatLng latlngEast);
    /**
     * These three getters return values directly, unlike every other method except getMapView and
     * endSelectionMode, which return nothing.
     */
    Bounds getBounds();
    double getZoom();
    LatLng getCenter();
    void zoomToLayerBounds(String layerId);
    void setScaleEnabled(boolean async);
    void toggleScaleEnabled();
    void setScaleImperial(boolean async);
    void toggleLock();
    void setLock(boolean lock);
    void setGoogleMap(String type);
    void setBingMap(String type);
    void addBridgeMapEventListener(BridgeMapEventListener bridgeMapEventListener);
    void addTextFeature(String mapId, String featureId, String text, Style style);
    void addCircleFeature(String mapId, String featureId, LatLng center, float radius, Style style);
    void addImageFeature(String mapId, String layerId, String base64Image, Bitmap image, int size);
    void addText(String objectId, String featureId, LatLng latLng, String text, Style style);
    void addFeature(String mapId, String layerId, String geoJson, Style style);
    void removeLayer(String layerId);
    void removeObject(String layerId, String overlayId);

    /**
     * Takes a file path plus two separate zoom limits.
     */
    void addMBTiles(String absolutePath, int mapZoomLimit, int worldPathZoomLimit);

    void setVectorBaseMap(String url, String data);
    void addVectorLayer(String url, String layer1, String layer2);
    /**
     * Unlike addWMSLayer, this takes a key and a bearer prefix, and no zoom range.
     */
    void addSecureWMSLayer(String key, String bearerPrefix, String url, String name, String data);
    void addWMSLayer(String layer, String url, String name, String data, int minimumZ, int maximumZ);
    void addWMTSLayer(String url, String data, String data2, String data3);
    void hideLayer(String layer);
    void showLayer(String layer);

    void removeObjectFromLayer(String overlay, String layer);

    void createLayer(String layerName);
    void clearLayer(String layerName);

    void addImageMarker(String mapId, String layerId, LatLng location, Bitmap imageRef, int size, String text, boolean asCircle, boolean asSquare);

    void togglePositionEnabled();
    void setPositionEnabled(boolean async);
    void setPositionTilt(LatLng coordinate);
    void setPosition(LatLng coordinate);
    void toggleTiltEnabled();
    void setTiltEnabled(boolean async);
    void setTransparency(double alpha);
    void setBasemapUrl(String url);

    /**
     * Selection is bracketed by startSelectionMode with an id and endSelectionMode, which hands
     * back its result as a String.
     */
    String endSelectionMode();
    void startSelectionMode(String id);

    void addAttributionForLINZ();
    void addCircleMarker(String mapId, String featureId, LatLng location, Style style, String text, boolean async);
    void addCircleMarkerWithSize(String mapId, String featureId, LatLng location, Style style, float size);

    /**
     * Both image methods take raw bytes and the Bounds the image is placed within.
     */
    void addImageLayer(String layerID, String name, byte[] data, Bounds bounds);
    void addImageOverlay(String layerId, String overlayId, byte[] data, Bounds bounds);

    void updateLocationMarker(String icon);
}
