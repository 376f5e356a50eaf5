/*
 * Drives a map engine page loaded into a web view. Each Java call becomes a script call built by
 * JsHelper, and each callback key the page sends is decoded and passed to the registered
 * BridgeMapEventListener objects. The constructor loads the engine page, installs the callback
 * handler and starts a probe loop that keeps asking the page for its status until it answers
 * "initiated". That answer sets the shared awvInitiated flag, which ends the probing, and 150 ms
 * later onInit fires on the UI thread. Listeners added after onInit has run are not told of it.
 */
package cydania.g360.cydania.leafletbridge.map;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.leafletbridge.abstractWebView.AbstractWebView;
import cydania.g360.cydania.leafletbridge.abstractWebView.listeners.OnCallbackListener;
import cydania.g360.cydania.leafletbridge.features.Bounds;
import cydania.g360.cydania.leafletbridge.features.LatLng;
import cydania.g360.cydania.leafletbridge.features.Style;
import cydania.g360.cydania.leafletbridge.helper.JsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultBridgeMap implements BridgeMap, BridgeDebugable {
    private final AbstractWebView awv;
    private final String engineUrl = "file:///android_asset/bridgeAssets/engine/index.html";
    /**
     * Listeners are notified in the order they were added; nothing here removes them, and a
     * listener added twice is called twice.
     */
    private final List<BridgeMapEventListener> listeners = new ArrayList<>();
    /**
     * Set once, by sendInitSignal; it keeps onInit from firing twice and stops the probe rounds in
     * awaitWebViewInitSignal.
     */
    private Boolean awvInitiated = false;

    private double zoomLvl = 0;

    public DefaultBridgeMap(AbstractWebView awv, Activity activity) {
        this.awv = awv;
        // The page must finish loading before it can answer probeStatus, and the probe loop
        // started at the end of the constructor waits through that time.
        awv.loadUrl("file:///android_asset/bridgeAssets/engine/index.html");
        awv.addOnCallbackListener(new OnCallbackListener() {

            @Override
            public void onCallback(String key, String jsonData) {
                switch (key) {
                    case "initiated":
                        // Later "initiated" reports, such as answers to probes already sent, are
                        // ignored so that onInit is scheduled only once.
                        if (!awvInitiated) {
                            sendInitSignal(activity);
                        }
                        break;
                    case "click":
                        try {
                            // The payload must carry lat, lng and the screen x and y; both objects
                            // are built before the loop, so a missing field prints the
                            // JSONException and no listener is called.
                            JSONObject jsonObject = (JSONObject) JsHelper.unserialize(JSONObject.class, jsonData);

                            LatLng latLng = LatLng.create(jsonObject.getDouble("lat"), jsonObject.getDouble("lng"));
                            Coordinate c = new Coordinate(jsonObject.getDouble("x"),jsonObject.getDouble("y"));
                            for(BridgeMapEventListener e : listeners)
                                e.onMapClicked(latLng,c);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        break;
                    case "objectclick":
                        for(BridgeMapEventListener e : listeners)
                            e.onObjectClicked(jsonData);
                        break;
                    case "longclick":
                        // A long click is decoded straight into a LatLng, while a plain click
                        // builds one from separate fields.
                        LatLng latLng = (LatLng) JsHelper.unserialize(LatLng.class, jsonData);
                        for(BridgeMapEventListener e : listeners)
                            e.onMapLongClicked(latLng);
                        break;
                    case "moveend":
                        // moveend and move carry the same Bounds payload and differ only in which
                        // listener method they reach.
                        Bounds bounds2 = (Bounds) JsHelper.unserialize(Bounds.class, jsonData);
                        for(BridgeMapEventListener e : listeners)
                            e.onMoveEnd(bounds2);
                        break;
                    case "move":
                        Bounds bounds = (Bounds) JsHelper.unserialize(Bounds.class, jsonData);
                        for(BridgeMapEventListener e : listeners)
                            e.onMove(bounds);
                        break;

                    case "zoom":
                        for(BridgeMapEventListener e : listeners)
                            e.onZoom(Integer.valueOf(jsonData),null);
                        break;

                    case "dragtopos":
                        try {
                            // Expects lat, lng and id; a missing field throws on the first
                            // listener call, so no listener is notified.
                            JSONObject obj = new JSONObject(jsonData);
                            for(BridgeMapEventListener e : listeners)
                                e.onMyPositionUpdate(LatLng.create(obj.getDouble("lat"),obj.getDouble("lng")),obj.getString("id"));

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        break;

                    case "clickPoint":
                        // The decoded JSONObject is passed on as it is, without picking out
                        // fields.
                        JSONObject point = (JSONObject) JsHelper.unserialize(JSONObject.class, jsonData);
                        for(BridgeMapEventListener e : listeners)
                            e.onMapClickPoint(point);

                        break;
                }
            }

            @Override
            public String onReturnCallback(String key, String jsonData) {
                switch (key) {
                    case "mbtile":
                        // The string returned here answers the page's request; null comes back
                        // both when the listener has no bytes and when no listener is registered.
                        Coordinate coordinate = (Coordinate) JsHelper.unserialize(Coordinate.class, jsonData);
                        // only the first listener is asked for the tile
                        for(BridgeMapEventListener e : listeners){
                            byte[] img = e.onMBTilePosition(coordinate);
                            if(img != null)
                                return JsHelper.objectifyTileBitmap(img);
                            else
                                return null;
                        }
                        break;
                }
                // Unknown keys, and mbtile with an empty listener list, return null.
                return null;
            }
        });

        // Probing starts after the callback handler is in place, so an "initiated" answer always
        // has a handler to reach.
        awaitWebViewInitSignal(activity);
    }

    /**
     * Marks the page as ready, then after 150 ms on a one-shot Timer thread runs onInit on every
     * listener, on the activity's UI thread.
     */
    private void sendInitSignal(final Activity context) {
        awvInitiated = true;

        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task ends the Timer's background thread after this single
                // run.
                timer.cancel();
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for(BridgeMapEventListener e : listeners)
                            e.onInit();
                    }
                });
            }
        }, 150);
    }

    // probes the web view repeatedly until it reports "initiated"
    private void awaitWebViewInitSignal(final Activity context) {
        // Each round creates a fresh Timer: it waits 1000 ms, posts probeStatus to the UI thread,
        // sleeps 150 ms on the timer thread, and starts the next round if the flag is still unset,
        // so probes go out about every 1150 ms.
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                timer.cancel();
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!awvInitiated) {
                            probeStatus();
                        }
                    }
                });

                try {
                    // The sleep lets an answer to the probe posted above set the flag before it is
                    // checked again.
                    Thread.sleep(150);

                    if (!awvInitiated) {
                        awaitWebViewInitSignal(context);
                    }
                } catch (InterruptedException e) {
                    // An interruption skips the recursive call, so no further rounds are
                    // scheduled.
                    e.printStackTrace();
                }
            }
        }, 1000);
    }

    private void probeStatus() {
        awv.execJavascript(JsHelper.buildCall("probeStatus"));
    }

    /**
     * Each element of args is a script value from JsHelper.objectify or a raw JSON string. They
     * reach buildCall in order, so their order must match the parameters of the named script
     * function.
     */
    private void exec(String func, String... args) {
        String fargs = "";
        for(String a : args) {
            fargs += a + ";";
        }
        awv.execJavascript(JsHelper.buildCall(func, args));
    }

    private void exec(String func) {
        awv.execJavascript(JsHelper.buildCall(func));
    }

    // -- interfaces
    @Override
    public void addBridgeMapEventListener(BridgeMapEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void setScaleEnabled(boolean value) {
        exec("setScaleEnabled",JsHelper.objectify(value));
    }


    @Override
    public void setScaleImperial(boolean value) {
        exec("setScaleImperial",JsHelper.objectify(value));
    }

    @Override
    public void toggleScaleEnabled() {
        exec("toggleScaleEnabled");
    }

    @Override
    public void setZoomControlEnabled(boolean value) {
        exec("setZoomControlEnabled",JsHelper.objectify(value));
    }

    @Override
    public void toggleZoomControlEnabled() {
        exec("toggleZoomControlEnabled");
    }

    @Override
    public double getZoom() {
        // The script result must be numeric text such as "13.5"; anything else makes parseDouble
        // throw.
        return Double.parseDouble(awv.evalJavascript(JsHelper.buildCall("getZoom")));
    }

    @Override
    public void setZoom(double value) {
        exec("setZoom",JsHelper.objectify(value));
    }

    @Override
    public void zoomIn() {
        exec("zoomIn");
    }

    @Override
    public void zoomOut() {
        exec("zoomOut");
    }

    @Override
    public void setMaxZoom(int value) {
        exec("setMaxZoom",JsHelper.objectify(value));
    }

    @Override
    public void setMinZoom(int value) {
        exec("setMinZoom",JsHelper.objectify(value));
    }

    @Override
    public Bounds getBounds() {
        // getBounds and getCenter wait for the script result and decode its JSON into the feature
        // type.
        return (Bounds) JsHelper.unserialize(Bounds.class, awv.evalJavascript(JsHelper.buildCall("getBounds")));
    }

    @Override
    public void setCenterAndZoom(LatLng pos, int zoom) {
        // The zoom is an int here, while setZoom accepts a fractional value.
        exec("setCenterAndZoom",JsHelper.objectify(pos), JsHelper.objectify(zoom));
    }

    @Override
    public LatLng getCenter() {
        return (LatLng) JsHelper.unserialize(LatLng.class, awv.evalJavascript(JsHelper.buildCall("getCenter")));
    }

    @Override
    public void setCenter(LatLng pos) {
        exec("setCenter",JsHelper.objectify(pos));
    }

    @Override
    public void setPosition(LatLng pos) {
        exec("setPosition",JsHelper.objectify(pos));
    }

    @Override
    public void setPositionTilt(LatLng pos) {
        exec("setPositionTilt",JsHelper.objectify(pos));
    }


    @Override
    public void updateLocationMarker(String data) {
        exec("UpdateLocationMarker",JsHelper.objectify(data));
    }

    @Override
    public void setPositionEnabled(boolean enabled) {
        exec("setPositionEnabled",JsHelper.objectify(enabled));
    }

    @Override
    public void setTiltEnabled(boolean enabled) {
        exec("setTiltEnabled",JsHelper.objectify(enabled));
    }

    @Override
    public void togglePositionEnabled() {
        exec("togglePositionEnabled");
    }

    @Override
    public void toggleTiltEnabled() {
        exec("toggleTiltEnabled");
    }

    @Override
    public void setLock(boolean lock) {
        exec("setLock",JsHelper.objectify(lock));
    }

    @Override
    public void toggleLock() {
        exec("toggleLock");
    }

    @Override
    public void zoomToLayerBounds(String layerid) {
        exec("zoomToLayerBounds",JsHelper.objectify(layerid));
    }

    @Override
    public void zoomToBoxBounds(LatLng min, LatLng max) {
        exec("zoomToBoxBounds",JsHelper.objectify(min), JsHelper.objectify(max));
    }

    @Override
    public void addFeature(String layerid, String id, String json, Style style) {
        // json is passed to buildCall as given, while the other arguments go through objectify
        // first.
        exec("addFeature",JsHelper.objectify(layerid), JsHelper.objectify(id), json, JsHelper.objectify(style));
    }

    @Override
    public void addImageFeature(String layerid, String id, String json, Bitmap image, int anchor) {
        exec("addImageFeature",JsHelper.objectify(layerid), JsHelper.objectify(id), json, JsHelper.objectify(image),JsHelper.objectify(anchor));
    }

    @Override
    public void addImageOverlay(String layerid, String id, byte[] data, Bounds bounds) {
        // The bounds are sent as two corner points, southwest then northeast, so bounds must be
        // non-null.
        exec("addImageOverlay",JsHelper.objectify(layerid), JsHelper.objectify(id), JsHelper.objectify(data), JsHelper.objectify(bounds.getSouthWest()), JsHelper.objectify(bounds.getNorthEast()));
    }

    @Override
    public void addCircleFeature(String layerid, String id, LatLng pos, float radius, Style style) {
        exec("addCircleFeature",JsHelper.objectify(layerid), JsHelper.objectify(id), JsHelper.objectify(pos), JsHelper.objectify(radius), JsHelper.objectify(style));
    }

    @Override
    public void addCircleMarker(String layerid, String id, LatLng pos, Style style, String data, boolean interactive) {
        // Null or empty data is sent as a null argument rather than an empty string.
        exec("addCircleMarker",JsHelper.objectify(layerid), JsHelper.objectify(id), JsHelper.objectify(pos),JsHelper.objectify(style), TextUtils.isEmpty(data) ? null : JsHelper.objectify(data), JsHelper.objectify(interactive));
    }

    @Override
    public void addCircleMarkerWithSize(String layerid, String id, LatLng pos, Style style, float radius) {
        exec("addCircleMarkerWithSize",JsHelper.objectify(layerid), JsHelper.objectify(id), JsHelper.objectify(pos),JsHelper.objectify(style), JsHelper.objectify(radius));
    }

    @Override
    public void addImageMarker(String layerid, String id, LatLng pos, Bitmap image, int orientation, String data, boolean clickable, boolean draggable) {
        // An empty id and a null image become null arguments, while data is objectified even when
        // it is empty, unlike in addCircleMarker.
        exec("addImageMarker",JsHelper.objectify(layerid), TextUtils.isEmpty(id) ? null : JsHelper.objectify(id), JsHelper.objectify(pos), (image != null) ? JsHelper.objectify(image) : null, JsHelper.objectify(orientation), JsHelper.objectify(data), JsHelper.objectify(clickable), JsHelper.objectify(draggable));
    }

    @Override
    public void createLayer(String layerId) {
        exec("createLayer",JsHelper.objectify(layerId));
    }

    @Override
    public void addWMSLayer(String layerid, String url, String layer, String format, int minZoom, int maxZoom) {
        exec(" addWMSLayer",JsHelper.objectify(layerid),JsHelper.objectify(url), JsHelper.objectify(layer),JsHelper.objectify(format), JsHelper.objectify(minZoom), JsHelper.objectify(maxZoom));
    }

    @Override
    public void addSecureWMSLayer(String layerid, String url, String layer, String format, String uidpwd) {
        // A null uidpwd is sent as a null argument.
        exec("addSecureWMSLayer",JsHelper.objectify(layerid),JsHelper.objectify(url), JsHelper.objectify(layer),JsHelper.objectify(format),(uidpwd != null) ? JsHelper.objectify(uidpwd) : null);
    }

    @Override
    public void addWMTSLayer(String layerid, String url, String format, String layer) {
        exec("addWMTSLayer",JsHelper.objectify(layerid),JsHelper.objectify(url), JsHelper.objectify(format),JsHelper.objectify(layer));
    }

    @Override
    public void removeLayer(String layerid) {
        exec("removeLayer",JsHelper.objectify(layerid));
    }

    @Override
    public void showLayer(String layerid) {
        exec("showLayer",JsHelper.objectify(layerid));
    }

    @Override
    public void hideLayer(String layerid) {
        exec("hideLayer",JsHelper.objectify(layerid));
    }

    @Override
    public void clearLayer(String layerid) {
        exec("clearLayer",JsHelper.objectify(layerid));
    }

    @Override
    public void removeObject(String layerid, String id) {
        // Both removal methods call the same script function with the same arguments.
        exec("removeObjectFromLayer",JsHelper.objectify(layerid),JsHelper.objectify(id));
    }

    @Override
    public void removeObjectFromLayer(String layerid, String id) {
        exec("removeObjectFromLayer",JsHelper.objectify(layerid),JsHelper.objectify(id));
    }

    @Override
    public void addVectorLayer(String layerid, String url, String style) {
        // The script function called is addVectorTile.
        exec("addVectorTile",JsHelper.objectify(layerid),JsHelper.objectify(url),JsHelper.objectify(style));
    }

    @Override
    public void addImageLayer(String layerid, String format, byte[] data, Bounds bounds) {
        // The corners are split the same way as in addImageOverlay.
        exec("addImageLayer",JsHelper.objectify(layerid), JsHelper.objectify(format), JsHelper.objectify(data), JsHelper.objectify(bounds.getSouthWest()), JsHelper.objectify(bounds.getNorthEast()));
    }

    @Override
    public void addTextFeature(String layerid, String id, String text, Style style) {
        // text goes to buildCall unchanged, like json in addFeature, whereas addText objectifies
        // its text.
        exec("addTextFeature",JsHelper.objectify(layerid), JsHelper.objectify(id), text, JsHelper.objectify(style));
    }

    @Override
    public void addText(String layerid, String id, LatLng pos, String text, Style style) {
        exec("addText",JsHelper.objectify(layerid), JsHelper.objectify(id), JsHelper.objectify(pos), JsHelper.objectify(text), JsHelper.objectify(style));
    }

    @Override
    public void setBasemapUrl(String url) {
        exec("setBasemapUrl",JsHelper.objectify(url));
    }

    @Override
    public void setGoogleMap(String type) {
        exec("setGoogleMap",JsHelper.objectify(type));
    }

    @Override
    public void setBingMap(String key) {
        exec("setBingMap",JsHelper.objectify(key));
    }


    @Override
    public void setVectorBaseMap(String url, String style) {
        exec("setVectorBaseMap",JsHelper.objectify(url),JsHelper.objectify(style));
    }

    @Override
    public void startSelectionMode(String layerid) {
        exec("startSelectionMode", JsHelper.objectify(layerid));
    }

    @Override
    public void addAttributionForLINZ() { exec("addAttributionForLINZ"); }

    @Override
    public String endSelectionMode() {
        // The script result is returned as the raw string, without decoding.
        return awv.evalJavascript(JsHelper.buildCall("endSelectionMode"));
    }

    @Override
    public void setTransparency(double value) {
        exec("setTransparency",JsHelper.objectify(value));
    }

    @Override
    public void addMBTiles(String id, int maxzoom, int minzoom) {
        exec("addMBTiles",JsHelper.objectify(id),JsHelper.objectify(maxzoom),JsHelper.objectify(minzoom));
    }

    @Override
    public AbstractWebView getMapView() {
        // The same web view instance that the constructor received.
        return awv;
    }

    @Override
    public void startDebugger() {
        exec("startDebugger");
    }

    @Override
    public void stopDebugger() {
        exec("stopDebugger");
    }

    public void refresh()
    {
        // Only asks Android to redraw the view, with no script call.
        awv.getView().invalidate();
    }
 }
