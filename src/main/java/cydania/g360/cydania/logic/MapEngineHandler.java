/*
 * Turns the app's geo objects, construction state, GPS position and measuring tools into GeoJSON
 * strings and Style objects, hands them to a BridgeMap, and passes that map's events back to a
 * MapEventListener. setMap must run first: it stores the map, listener and context and registers
 * the forwarding listener, and nearly every other method uses map or context. Output goes into
 * named layers: stored objects in objectLayer, edits in editLayer, and short-lived markers and
 * lines in tmpLayer, whose ids are recorded so clearLayerData and removeFromTmp can remove them.
 * currentZoomLvl is updated by zoom events and decides which labels get into a collection, and
 * imageCach stops drawImageToMap from adding an image id twice.
 */
package cydania.g360.cydania.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import cydania.g360.R;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.data.task.ObjectAttributeDesc;
import cydania.g360.data.value.Item;
import cydania.g360.cydania.bluetooth.stonex.TiltData;
import cydania.g360.cydania.bluetooth.stonex.TiltStatus;
import cydania.g360.cydania.construction.BoundingBox;
import cydania.g360.cydania.construction.Calculations;
import cydania.g360.cydania.construction.CircleConstruction;
import cydania.g360.cydania.construction.Construction;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.featureservices.MapService;
import cydania.g360.cydania.helper.MapHelper;
import cydania.g360.cydania.leafletbridge.features.Bounds;
import cydania.g360.cydania.leafletbridge.features.LatLng;
import cydania.g360.cydania.leafletbridge.features.Style;
import cydania.g360.cydania.leafletbridge.helper.ConvertHelper;
import cydania.g360.cydania.leafletbridge.map.BridgeMap;
import cydania.g360.cydania.leafletbridge.map.BridgeMapEventListener;
import cydania.g360.cydania.leafletbridge.map.MapEventListener;
import cydania.g360.models.CircleDistance;
import cydania.g360.models.CircleDistanceType;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.Logger;
import cydania.g360.util.PreferenceHelper;
import cydania.g360.util.UnitHelper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.proj4.PJException;

/**
 * Handles layer drawing action to map.
 * Creates json string for every layer to draw and sends data to map class.
 * logic/Manager class that also handles drawing for other modes
 */
public class MapEngineHandler implements MapController {

    /**
     * Raster tile URL templates for the three provider codes "10" to "12". The {z}, {x} and {y}
     * placeholders stand for zoom, tile column and tile row.
     */
    public static final String BASEMAP_NL_STANDAARD = "https://service.pdok.nl/brt/achtergrondkaart/wmts/v2_0/standaard/EPSG:3857/{z}/{x}/{y}.png";
    public static final String BASEMAP_NL_GRIJS = "https://service.pdok.nl/brt/achtergrondkaart/wmts/v2_0/grijs/EPSG:3857/{z}/{x}/{y}.png";
    public static final String BASEMAP_NL_LUCHT_PHOTO = "https://service.pdok.nl/hwh/luchtfotorgb/wmts/v1_0/Actueel_ortho25/EPSG:3857/{z}/{x}/{y}.jpeg";
    /**
     * Added as the api query parameter of the three URLs that follow. Because every operand is a
     * constant, the full URLs are built once when the class loads.
     */
    public static final String BASEMAP_LINZ_API_KEY = "YOUR_LINZ_API_KEY";
    public static final String BASEMAP_LINZ_AERIAL = "https://basemaps.linz.govt.nz/v1/tiles/aerial/WebMercatorQuad/{z}/{x}/{y}.png?api=" + BASEMAP_LINZ_API_KEY;
    public static final String BASEMAP_LINZ_TOPOGRAPHIC = "https://basemaps.linz.govt.nz/v1/tiles/topographic/EPSG:3857/{z}/{x}/{y}.pbf?api="+BASEMAP_LINZ_API_KEY;
    public static final String BASEMAP_LINZ_TOPOGRAPHIC_STYLE = "https://basemaps.linz.govt.nz/v1/tiles/topographic/EPSG:3857/style/topographic.json?api="+BASEMAP_LINZ_API_KEY;

    /**
     * These templates put the row placeholder before the column ({y}/{x}), which is the reverse of
     * the templates above. Keep that order if the path changes.
     */
    public static final String BASEMAP_AT_GRAY = "https://mapsneu.wien.gv.at/basemap/bmapgrau/normal/google3857/{z}/{y}/{x}.png";
    public static final String BASEMAP_AT_HIDPI = "https://mapsneu.wien.gv.at/basemap/bmaphidpi/normal/google3857/{z}/{y}/{x}.jpeg";
    public static final String BASEMAP_AT_ORTHO = "https://mapsneu.wien.gv.at/basemap/bmaporthofoto30cm/normal/google3857/{z}/{y}/{x}.jpeg";

    /**
     * Each imagery endpoint is paired with a layer name below, and setAUMap passes both to
     * addWMSLayer. Layer values are sent as plain strings, so "0" and "1" are layer names, not
     * indexes into this class.
     */
    public static final String AU_NSW_IMAGERY = "https://maps.six.nsw.gov.au/arcgis/services/public/NSW_Imagery/MapServer/WMSServer";
    public static final String AU_NSW_IMAGERY_LAYER = "0";

    public static final String AU_QLD_IMAGERY = "https://spatial-img.information.qld.gov.au/arcgis/services/Basemaps/LatestStateProgram_AllUsers/ImageServer/WMSServer";
    public static final String AU_QLD_IMAGERY_LAYER = "LatestStateProgram_AllUsers";

    public static final String AU_WA_IMAGERY = "https://services.slip.wa.gov.au/public/services/SLIP_Public_Services/Locate/MapServer/WMSServer";
    public static final String AU_WA_IMAGERY_LAYER = "1";

    public static final String AU_VIC_IMAGERY = "https://base.maps.vic.gov.au/service";
    public static final String AU_VIC_IMAGERY_LAYER = "AERIAL_WM";

    public static final String AU_TAS_IMAGERY = "https://services.thelist.tas.gov.au/arcgis/services/Basemaps/Orthophoto/MapServer/WMSServer";
    public static final String AU_TAS_IMAGERY_LAYER = "Data Boundaries";
    /**
     * One layer id is shared by every imagery WMS layer added through setAUMap. This lets
     * setTileProvider remove whichever one is active with a single removeLayer call before it
     * switches provider.
     */
    public static final String AU_LAYER_ID = "AU_TAS_IMAGERY_LAYER_ID";

    /**
     * Used when the provider preference is empty and for any code that setTileProvider does not
     * list.
     */
    public static final String DEFAULT_TILEPROVIDER = "https://api.mapbox.com/styles/v1/example-user/YOUR_MAPBOX_STYLE_ID/tiles/256/{z}/{x}/{y}@2x?access_token=YOUR_MAPBOX_ACCESS_TOKEN";
    /**
     * {s} is a subdomain placeholder, while {z}/{x}/{y} are filled per tile as in the templates
     * above.
     */
    public static final String TILEPROVIDER_MAPNIK = "https://{s}.tile.openstreetmap.org/{z}/{x}/{y}.png";
    public static final String TILEPROVIDER_BLACK_WHITE = "https://maps.omniscale.net/v2/YOUR_OMNISCALE_API_KEY/style.grayscale/{z}/{x}/{y}.png";
    public static final String TILEPROVIDER_OPENMAPSURFER_ROADS_DARK = "https://korona.geog.uni-heidelberg.de/tiles/roads/x={x}&y={y}&z={z}";
    public static final String TILEPROVIDER_SATELITE = "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/{z}/{y}/{x}";
    public static final String TILEPROVIDER_TOPO = "https://{s}.tile.opentopomap.org/{z}/{x}/{y}.png";
    public static final String UK_TILEPROVIDER = "https://api.os.uk/maps/raster/v1/wmts?key=YOUR_OS_API_KEY&service=WMTS&request=GetTile&version=2.0.0&style=default&layer=Light_3857&tileMatrixSet=EPSG:3857&tileMatrix={z}&tileRow={y}&tileCol={x}";
    /**
     * These are map type names passed to setGoogleMap and setBingMap, not URLs.
     */
    public static final String GOOGLE_HYBRID = "HYBRID";
    public static final String GOOGLE_SATELLITE = "SATELLITE";
    public static final String GOOGLE_ROADMAP = "ROADMAP";
    public static final String BING_HYBRID = "AerialWithLabelsOnDemand";
    public static final String BING_AERIAL = "Aerial";
    public static final String BING_ROAD = "RoadOnDemand";
    public static final String BING_DARK_ROAD = "CanvasDark";
    public static final String KEY_TILEPROVIDER = "MAP_TILEPROVIDER";
    public static final String KEY_TILEPROVIDER_STRING = "MAP_TILEPROVIDER_STRING";

    /**
     * Besides being the edit zoom, 19 is the threshold at which getCollectionForObjects and
     * getCollectionForObjectsbyType add point and text labels. At zoom 18 a point still draws, but
     * without its description.
     */
    public static final int ZOOMLVL_EDIT = 19;
    public static final int ZOOMLVL_FIRSTLOAD = 14;
    public static final double ZOOMLVL_IMAGES = 10;
    public static final double ZOOMLVL_IMAGES_KLIC = 10;

    /**
     * All of these are layer ids on the bridge map. clearAllLayers clears objectLayer, editLayer,
     * imageLayer, mbtilesLayer, vectorTileLayer and lineLayer, so tmpLayer, distanceLayer, the
     * line distance labels and both tilt layers outlive it.
     */
    public static final String LAYER_OBJ = "objectLayer"; // hold geoobjects
    public static final String LAYER_TMP = "tmpLayer"; // for temp drawing, like location marker etc
    public static final String LAYER_MBTILES = "mbtilesLayer"; // grid layers like mbtile
    public static final String LAYER_IMAGES = "imageLayer"; // geo referenced images
    public static final String LAYER_ADDITIONAL_DISTANCE = "distanceLayer"; // distance circles and their labels

    public static final String LAYER_EDIT = "editLayer"; // holds edited geoobjects
    public static final String LAYER_LINE_DISTANCE_LABELS = "lineDistanceLabels";
    public static final String LAYER_LINE = "lineLayer";
    /**
     * The reference circle and the tilt bubble have separate layers, so drawTiltCircles can remove
     * each one by id before it draws new ones.
     */
    public static final String LAYER_TILT_CENTER = "tmpLayerTiltCenter";
    public static final String LAYER_TILT_OFFSET = "tmpLayerTiltOffset";
    public static final String LAYER_VECTOR_TILE = "vectorTileLayer";

    public static final long MAP_REDRAW_CHECK_MILLIS = 3000;
    /**
     * Fixed object ids. Drawing again under the same id, after removeObjectFromLayer, replaces the
     * earlier object instead of adding a second one.
     */
    public static final String TMPMARKER1_ID = "TMPMARKER1ID";
    public static final String TMPMARKER2_ID = "TMPMARKER2ID";
    public static final String TMPTILTCENTERID = "TMPTILTCENTERID";
    public static final String TMPTILTOFFSETID = "TMPTILTOFFSETID";
    public static final String MYPOS_ID = "MYPOSID";
    public static final String TMPLINE_ID = "TMPLINEID";
    public static final String TMPCIRCLE_ID = "TMPCIRCLEID";
    protected static final String TAG = "MAPENGINE";
    /**
     * Sizes in pixels. Most call sites convert them with MapHelper.getDpiFromPixel before use, so
     * the drawn size depends on screen density.
     */
    public static final int MAP_IMAGE_WIDTH_PX = 16;
    public static final int MAP_IMAGE_LARGE_WIDTH_PX = 36;
    public static final int MAP_POINT_WIDTH_PX = 6;
    public static final int MAP_POINT_OVERLAY_WIDTH_PX = 8;
    /**
     * These limits drive the node markers in drawLine. With more than 100 points no markers are
     * drawn. With 11 to 100 points and node markers requested, only the last 10 are marked.
     */
    public static final int MAX_POINTS_OVERLAY_COUNT = 100;
    public static final int MAX_POINTS_TO_DRAW_IN_LINE_MODE = 10;
    private BridgeMap map;
    private Context context;
    private MapEventListener listener;
    /**
     * Ids that addToTmp records for LAYER_OBJ. clearLayerData(LAYER_EDIT) walks this list, removes
     * each id from the edit layer and then resets it to null. It is null until the first id is
     * added.
     */
    private ArrayList<String> editLayerObjects;
    /**
     * Ids that addToTmp records for LAYER_TMP or for an empty layer id, with no duplicates. It is
     * created on the first add and set back to null by clearLayerData(LAYER_TMP).
     */
    private List<String> tmpObjects;
    /**
     * Updated by every onZoom event. A value of 0 means no zoom is known yet, and getZoomLevel
     * then asks the map.
     */
    private double currentZoomLvl;
    /**
     * The two ends of the measuring line, set by drawDistanceLine. moveDistancePoint and
     * handleDistancePointClick do nothing while either end is null.
     */
    private Coordinate tmpMarker2;
    private Coordinate tmpMarker1;
    /**
     * The own-position marker coordinate. It is null when no marker is shown, and
     * hasMyLocationMarker reports exactly that.
     */
    private Coordinate myLocationMarkerPos;
    /**
     * The red pin icon for the measuring line. drawDistanceLine renders it from the drawable once
     * and then reuses it.
     */
    private Bitmap tmpBitmap;
    private final int AU_MIN_ZOOM = 0;
    private final int AU_MAX_ZOOM = 30;

    /**
     * The box used for every imagery provider except "18". setAUMap takes (top, bottom) and calls
     * zoomToBoxBounds(bottom, top), so the map receives AU_BOTTOM first.
     */
    private final LatLng AU_TOP = LatLng.create(-31.670921, 128.188855);
    private final LatLng AU_BOTTOM = LatLng.create(-25.286949, 142.320389);

    private final LatLng AU_TAS_BOTTOM = LatLng.create(-39.311391, 149.976873);
    private final LatLng AU_TAS_TOP = LatLng.create(-44.077564, 143.091572);

    /**
     * The map zooms to this box when provider code "10", "11" or "12" is selected.
     */
    private final LatLng NL_BOTTOM = LatLng.create(50.803721015, 3.31497114423);
    private final LatLng NL_TOP = LatLng.create(53.5104033474, 7.09205325687);


    private final LatLng UK_BOTTOM = LatLng.create(49.8458327, -3.8070623);
    private final LatLng UK_TOP = LatLng.create(55.2296997, 0.7193048);
    /**
     * The zoom range applied with provider "13". That case skips resetZoom, so the limits stay
     * until another provider calls resetZoom.
     */
    private final int UK_MIN_ZOOM = 7;
    private final int UK_MAX_ZOOM = 16;

    private final LatLng NZ_BOTTOM = LatLng.create(-46.641235447, 166.509144322);
    private final LatLng NZ_TOP = LatLng.create(-34.4506617165, 178.517093541);
    /**
     * Separate zoom ranges for the aerial provider "26" and the vector topographic provider "27".
     */
    private final int NZ_AERIAL_MIN_ZOOM = 1;
    private final int NZ_AERIAL_MAX_ZOOM = 22;
    private final int NZ_TOPOGRAPHIC_MIN_ZOOM = 1;
    private final int NZ_TOPOGRAPHIC_MAX_ZOOM = 15;
    /**
     * Image bytes kept by object id. drawImageToMap adds nothing for an id already stored here.
     * The image branch of drawCategoryLayers reads from here before asking the object for its
     * data. clearImageCache empties it.
     */
    private Map<UUID, byte[]> imageCach = new HashMap<>();
    /**
     * Added to a WFS layer name so each response gets a new layer id. Layer "roads" becomes
     * "roads0", then "roads1", and so on.
     */
    private int mapServiceCounter = 0;
    /**
     * Scaled marker icons, one per object state. drawNodeMarkerForGeoObject decodes and scales an
     * icon on first use and reuses it after that.
     */
    private HashMap<Integer, Bitmap> taskStateIcons = new HashMap<>();

    /**
     * Leaves map, context and listener null, so setMap has to be called before any drawing or
     * event handling.
     */
    public MapEngineHandler() {
    }

    /**
     * initListener runs after the fields are set. The forwarding callbacks read the listener field
     * each time an event arrives, so events are dropped while it is null.
     */
    public void setMap(BridgeMap map, MapEventListener listener, Context context) {
        this.context = context;
        this.map = map;
        this.listener = listener;
        initListener();
    }

    /**
     * Builds a stroke-only point style. The argument is a color resource id, which
     * getResources().getColor resolves.
     */
    private static Style getPointStyle(int color, Context context) {
        return getPointStyle(color, 0, context);
    }

    private static Style getPointStyle(int borderColor, int fillColor, Context context) {
        return getPointStyle(borderColor, fillColor, MAP_POINT_WIDTH_PX, context);
    }

    /**
     * Both colors are resource ids, and a fillColor of 0 means no fill. With a fill, the fill is
     * fully opaque and the stroke is drawn at 0.75 opacity. The weight is sizePx converted for
     * screen density, so the default 6 px becomes more on dense screens.
     */
    private static Style getPointStyle(int borderColor, int fillColor, int sizePx, Context context) {
        Style style = new Style();
        style.addProperty(Style.Property.Weight, MapHelper.getDpiFromPixel(context, sizePx));
        style.addProperty(Style.Property.Color, context.getResources().getColor(borderColor));
        if (fillColor != 0) {
            style.addProperty(Style.Property.FillColor, context.getResources().getColor(fillColor));
            style.addProperty(Style.Property.FillOpacity, 1);
            style.addProperty(Style.Property.Opacity, 0.75);
        }
        return style;
    }

    /**
     * Type codes follow the case comments. Any other type gets an empty Style. If the category's
     * line width is 0, the weight falls back to 1 for base map categories and 2 for others, so a
     * base map line with no width is drawn 1 wide.
     */
    private Style getStyleForCategory(GeoObjectCategory category, int type) {
        Style style = new Style();
        int fillColour;
        switch (type) {
            case 4: // line
            case 5: // point cloud line
                fillColour = category.getColor();
                style.addProperty(Style.Property.Color, fillColour);
                style.addProperty(Style.Property.Weight, category.getLineWidth() != 0 ? category.getLineWidth() : category.isBaseMap() ? 1 : 2);
                if(category.getLineStyle() != 0 && category.getDashPathEffectForLineStyle() != null) {
                    style.addProperty(Style.Property.DashArray, category.getDashPathEffectForLineStyle());
                }
                break;
            case 1: // polygon
                fillColour = category.getColor();
                // Keeps the outline's RGB and sets alpha to 126 of 255, about 49 percent. An
                // outline color of 0xFF0000FF gives a fill of 0x7E0000FF.
                int fillColourTransparent = Color.argb(126, Color.red(fillColour), Color.green(fillColour), Color.blue(fillColour));
                style.addProperty(Style.Property.Weight, category.getLineWidth() != 0 ? category.getLineWidth() : category.isBaseMap() ? 1 : 2);
                style.addProperty(Style.Property.FillColor, fillColourTransparent);
                style.addProperty(Style.Property.Color, fillColour);
                if(category.getLineStyle() != 0 && category.getDashPathEffectForLineStyle() != null) {
                    style.addProperty(Style.Property.DashArray, category.getDashPathEffectForLineStyle());
                }
                break;
            case 3: // point
                // Point weight is scaled for screen density, while the line, polygon and text
                // weights above use the category's raw width.
                style.addProperty(Style.Property.Weight, MapHelper.getDpiFromPixel(context, MAP_POINT_WIDTH_PX));
                style.addProperty(Style.Property.Color, category.getColor());
                break;
            case 7: // text
                style.addProperty(Style.Property.Weight, category.getLineWidth() != 0 ? category.getLineWidth() : category.isBaseMap() ? 1 : 2);
                style.addProperty(Style.Property.Color, category.getColor());
                break;
        }
        return style;
    }

    /**
     * Each callback converts bridge types to app types before forwarding: LatLng becomes
     * Coordinate, and Bounds becomes BoundingBox, with null bounds passed on as null. Apart from
     * the MBTile lookup and the logging, every callback does nothing when no listener is set.
     */
    private void initListener() {
        map.addBridgeMapEventListener(new BridgeMapEventListener() {
            @Override
            public void onMapClicked(LatLng location, Coordinate position0) {
                if (listener != null) {
                    listener.onMapClicked(ConvertHelper.LatLngToCoordinate(location), position0);
                }
            }

            @Override
            public void onMapLongClicked(LatLng location) {
                if (listener != null) {
                    listener.onMapLongClicked(ConvertHelper.LatLngToCoordinate(location));
                }
            }

            @Override
            public void onObjectClicked(String identifier) {
                // Clicks on the own-position marker are not passed to the listener, but every
                // click is still logged.
                if (listener != null && !identifier.equals(MYPOS_ID)) {
                    listener.onObjectClicked(identifier);
                }
                Logger.info("ON OBJECT CLICK: " + identifier);

            }

            @Override
            public void onZoom(int zoom, Bounds boundingBox) {
                // The zoom level is stored before the listener is told, so a listener that calls
                // getZoomLevel during onZoom sees the new value.
                currentZoomLvl = zoom;
                Log.d("BRIDGE", "ON ZOOM: " + zoom);
                if (listener != null) {
                    listener.onZoom(boundingBox != null ? BoundingBox.fromBounds(boundingBox) : null);
                }
            }

            @Override
            public void onMove(Bounds boundingBox) {
                if (listener != null) {
                    listener.onScroll(boundingBox != null ? BoundingBox.fromBounds(boundingBox) : null);
                }
            }

            @Override
            public void onMoveEnd(Bounds boundingBox) {
                if (listener != null) {
                    listener.onMoveEnd(boundingBox != null ? BoundingBox.fromBounds(boundingBox) : null);
                }
            }

            @Override
            public void onInit() {
                if (listener != null) {
                    listener.onMapInit();
                }
            }

            @Override
            public void onMyPositionUpdate(LatLng position, String markerId) {
                if (listener != null) {
                    listener.onMyMarkerPosUpdate(ConvertHelper.LatLngToCoordinate(position), markerId);
                }
            }

            @Override
            public byte[] onMBTilePosition(Coordinate position) {
                // Tile bytes come from the MBTileHandler singleton for the requested position. The
                // map receives null when no tile exists there.
                byte[] data = MBTileHandler.getInstance().getMBTile(position, context);
                if (data != null) {
                    return data;
                }
                return null;
            }

            @Override
            public void onMapClickPoint(JSONObject jsonObject) {
                Log.i("MAPPOINT", jsonObject.toString());
            }
        });
    }

    /**
     * Switches the basemap based on a numeric provider code passed as a string. The imagery WMS
     * layer is removed first so it cannot stay on top of the new basemap. An empty code sets the
     * default basemap but does not call resetZoom, so zoom limits set by an earlier provider stay
     * in force.
     */
    public void setTileProvider(String tileProvider) {
        map.removeLayer(AU_LAYER_ID);
        if (TextUtils.isEmpty(tileProvider)) {
            map.setBasemapUrl(DEFAULT_TILEPROVIDER);
            return;
        }
        switch (tileProvider) {
            case "1":
                map.setBasemapUrl(TILEPROVIDER_MAPNIK);
                resetZoom();
                break;
            case "5":
                map.setBasemapUrl(TILEPROVIDER_TOPO);
                resetZoom();
                break;
            case "4":
                map.setBasemapUrl(TILEPROVIDER_SATELITE);
                resetZoom();
                break;
            case "2":
                map.setBasemapUrl(TILEPROVIDER_BLACK_WHITE);
                resetZoom();
                break;
            case "3":
                map.setBasemapUrl(TILEPROVIDER_OPENMAPSURFER_ROADS_DARK);
                resetZoom();
                break;
            // Code "6" only removes the imagery layer above. The current basemap and zoom limits
            // are left as they are.
            case "6":
                break;
            case "7":
                map.setBasemapUrl(BASEMAP_AT_HIDPI);
                resetZoom();
                break;
            case "8":
                map.setBasemapUrl(BASEMAP_AT_GRAY);
                resetZoom();
                break;
            case "9":
                map.setBasemapUrl(BASEMAP_AT_ORTHO);
                resetZoom();
                break;
            case "10":
                map.setBasemapUrl(BASEMAP_NL_STANDAARD);
                // The map zooms to the bounding box first and then resetZoom widens the limits to
                // 1..32, so the view starts at that box without being locked to it.
                map.zoomToBoxBounds(NL_BOTTOM, NL_TOP);
                resetZoom();
                break;
            case "11":
                map.setBasemapUrl(BASEMAP_NL_GRIJS);
                map.zoomToBoxBounds(NL_BOTTOM, NL_TOP);
                resetZoom();
                break;
            case "12":
                map.setBasemapUrl(BASEMAP_NL_LUCHT_PHOTO);
                map.zoomToBoxBounds(NL_BOTTOM, NL_TOP);
                resetZoom();
                break;
            case "13":
                map.setBasemapUrl(UK_TILEPROVIDER);
                map.zoomToBoxBounds(UK_BOTTOM, UK_TOP);
                map.setMinZoom(UK_MIN_ZOOM);
                map.setMaxZoom(UK_MAX_ZOOM);
                break;
            case "19":
                map.setGoogleMap(GOOGLE_ROADMAP);
                resetZoom();
                break;
            case "20":
                map.setGoogleMap(GOOGLE_SATELLITE);
                resetZoom();
                break;
            case "21":
                map.setGoogleMap(GOOGLE_HYBRID);
                resetZoom();
                break;
            case "25":
                map.setBingMap(BING_HYBRID);
                resetZoom();
                break;
            case "22":
                map.setBingMap(BING_AERIAL);
                resetZoom();
                break;
            case "23":
                map.setBingMap(BING_ROAD);
                resetZoom();
                break;
            case "24":
                map.setBingMap(BING_DARK_ROAD);
                resetZoom();
                break;
            case "14":
                setAUMap(AU_NSW_IMAGERY, AU_NSW_IMAGERY_LAYER, AU_TOP, AU_BOTTOM);
                break;
            case "15":
                // setAUMap sets only the maximum zoom, so this minimum of 5 stays in effect until
                // another provider resets it.
                map.setMinZoom(5);
                setAUMap(AU_QLD_IMAGERY, AU_QLD_IMAGERY_LAYER, AU_TOP, AU_BOTTOM);
                break;
            case "16":
                setAUMap(AU_WA_IMAGERY, AU_WA_IMAGERY_LAYER, AU_TOP, AU_BOTTOM);
                break;
            case "17":
                setAUMap(AU_VIC_IMAGERY, AU_VIC_IMAGERY_LAYER, AU_TOP, AU_BOTTOM);
                break;
            case "18":
                setAUMap(AU_TAS_IMAGERY, AU_TAS_IMAGERY_LAYER, AU_TAS_TOP, AU_TAS_BOTTOM);
                break;
            case "26":
                // The aerial and topographic cases set their own zoom range instead of calling
                // resetZoom, and both add an attribution.
                map.setBasemapUrl(BASEMAP_LINZ_AERIAL);
                map.zoomToBoxBounds(NZ_BOTTOM, NZ_TOP);
                map.setMinZoom(NZ_AERIAL_MIN_ZOOM);
                map.setMaxZoom(NZ_AERIAL_MAX_ZOOM);
                map.addAttributionForLINZ();
                break;
            case "27":
                map.setVectorBaseMap(BASEMAP_LINZ_TOPOGRAPHIC_STYLE, BASEMAP_LINZ_TOPOGRAPHIC);
                map.zoomToBoxBounds(NZ_BOTTOM, NZ_TOP);
                map.setMinZoom(NZ_TOPOGRAPHIC_MIN_ZOOM);
                map.setMaxZoom(NZ_TOPOGRAPHIC_MAX_ZOOM);
                map.addAttributionForLINZ();
                break;
            default:
                map.setBasemapUrl(DEFAULT_TILEPROVIDER);
                resetZoom();
        }
    }


    /**
     * A zoom level of 0 tells the overload below to re-center without changing the zoom.
     */
    public void animateToLocation(Coordinate location) {
        animateToLocation(location, 0);
    }

    /**
     * A wide 1..32 range that undoes the region-specific limits other providers set.
     */
    private void resetZoom() {
        map.setMinZoom(1);
        map.setMaxZoom(32);
    }

    /**
     * The basemap URL is cleared so only the WMS imagery shows. The WMS layer is added under
     * AU_LAYER_ID as PNG with zoom 0..30. Only the maximum zoom is set here, so any earlier
     * minimum stays.
     */
    private void setAUMap(String url, String urlLayer, LatLng top, LatLng bottom) {
        map.setBasemapUrl(null);
        map.addWMSLayer(AU_LAYER_ID, url, urlLayer, "image/png", 0, 30);
        map.setMaxZoom(AU_MAX_ZOOM);
        map.zoomToBoxBounds(bottom, top);
    }

    @Override
    public void animateToLocation(Coordinate location, int zoomLvl) {
        if (zoomLvl != 0 && location != null) {
            map.setCenterAndZoom(ConvertHelper.CoordinateToLatLng(location), zoomLvl);
        } else if (location != null) {
            map.setCenter(ConvertHelper.CoordinateToLatLng(location));
        }
    }

    @Override
    public void drawGeoObjectList(List<GeoObjectView> data, List<GeoObjectView> basemapData, Context context) {
        long tmpTime = System.currentTimeMillis();
        clearLayer(LAYER_OBJ);
        if (data != null && data.size() > 0) {
            drawCategoryLayers(data);
            Log.d(TAG, "DURATION DRAWING " + data.size() + " ELEMENTS: " + (System.currentTimeMillis() - tmpTime) + " MS");
        }
        if (basemapData != null && basemapData.size() > 0) {
            drawCategoryLayers(basemapData);
            Log.d(TAG, "DURATION DRAWING " + basemapData.size() + " BASEMAP ELEMENTS: " + (System.currentTimeMillis() - tmpTime) + " MS");
        }
    }

    /**
     * For each category this picks one geometry type and then one drawing path: rotated icons,
     * per-state colors, georeferenced images, or a per-type pass for everything else. Every
     * feature of a category is added under the category id. An exception in one category is caught
     * and printed, and drawing continues with the next category.
     */
    private void drawCategoryLayers(List<GeoObjectView> data) {
        long tmpTime = System.currentTimeMillis();
        List<GeoObjectCategory> categories = GeoDataHandler.getInstance().getCategoriesForObjects(data);

        for (GeoObjectCategory category : categories) {
            try {
                List<GeoObjectView> categorizedData = GeoDataHandler.getInstance().getGeoObjectsFromCategory(data, category);
                int geoType = 0;
                if (!EntityHelper.listIsNullOrEmpty(categorizedData)) {
                    // get the real geo object type
                    geoType = categorizedData.get(0).getGeoObject().getType();
                } else {
                    // when category is empty, the type of the category must define the type
                    geoType = category.getGeo_object_type();
                }
                // images of a KLIC project are drawn as lines
                if (geoType == 6 && GeoDataHandler.getInstance().getCurrentProjectView() != null
                        && GeoDataHandler.getInstance().getCurrentProjectView().isKlic()) {
                    // Changing the type to 5 means none of the special branches match, so KLIC
                    // images fall through to the final branch and draw as lines.
                    geoType = 5;
                }
                // Used only for point categories that have an icon and at least one rotation
                // value. The loop covers 17 angles, 0 to 360 inclusive in 22.5 degree steps. All
                // objects that GeoDataHandler assigns to one angle share one rotated icon, so at
                // most 17 bitmaps are made instead of one per object.
                if (geoType == 3 && category.getImage(context) != null
                        && GeoDataHandler.hasRotationDegrees(categorizedData)) {
                    // check if there is a rotation value and this has to be applied to the data
                    for (float i = 0; i <= 360; i += 22.5) {
                        List<GeoObjectView> rotationElements = GeoDataHandler.getRotationElement(i, categorizedData);
                        if (!EntityHelper.listIsNullOrEmpty(rotationElements)) {
                            JSONObject collection = getCollectionForObjects(category, rotationElements, geoType);
                            if (collection != null) {
                                Bitmap image;
                                if (i == 0) {
                                    // 0 will be correct direction and no rotation needed
                                    image = category.getImage(context);
                                } else {
                                    Bitmap rotatedBitmap = MapHelper.rotateBitmap(category.getImage(context), i);
                                    image = rotatedBitmap;
                                }
                                // The icon's own pixel width is passed as the draw size.
                                map.addImageFeature(LAYER_OBJ,
                                        category.getId().toString(),
                                        collection.toString(),
                                        image,
                                        image.getWidth());
                            }
                        }
                    }
                } else if (geoType == 3 && category.getAttributeDescriptionByNameKey("OBJECT_STATE") != null) {
                    ObjectAttributeDesc attDesc = category.getAttributeDescriptionByNameKey("OBJECT_STATE");
                    if(attDesc.getItems() != null) {
                        for(Item item : attDesc.getItems()) {
                            String key = item.getiKey();
                            List<GeoObjectView> filtered = GeoDataHandler.getFeaturesHavingObjectState(item, categorizedData);
                            if(!EntityHelper.listIsNullOrEmpty(filtered)) {
                                JSONObject collection = getCollectionForObjects(category, filtered, geoType);
                                if(category.getImage(context) != null) {
                                    // Recolors the category icon with the color code for this
                                    // state key, so each state gets its own marker.
                                    Bitmap modified = category.changeImageColorForObjectState(category.getImage(context), category.getColorCodeForObjectState(key));
                                    map.addImageFeature(LAYER_OBJ, category.getId().toString(), collection.toString(), modified, modified.getWidth());
                                } else {
                                    Style style = new Style();
                                    style.addProperty(Style.Property.Weight, MapHelper.getDpiFromPixel(context, MAP_POINT_WIDTH_PX));
                                    style.addProperty(Style.Property.Color, category.getColorCodeForObjectState(key));
                                    map.addFeature(LAYER_OBJ, category.getId().toString(), collection.toString(), style);
                                }
                            }
                        }
                    }
                    // Collects the objects whose state matches none of the listed items and draws
                    // them in the category's own color.
                    List<GeoObjectView> filtered = GeoDataHandler.getFeaturesWithoutObjectState(categorizedData, attDesc.getItems());
                    if(!EntityHelper.listIsNullOrEmpty(filtered)) {
                        JSONObject collection = getCollectionForObjects(category, filtered, geoType);
                        map.addFeature(LAYER_OBJ, category.getId().toString(), collection.toString(), getStyleForCategory(category, geoType));
                    }
                } else if (geoType == 6) {
                    if(!category.isImageLayerDrawn()) {
                        for (GeoObjectView geoObjectView : categorizedData) {
                            byte[] imageData = imageCach.get(geoObjectView.getObjectId());
                            if(imageData == null) {
                                imageData = geoObjectView.getGeoObject().getImageData();
                            }
                            if (imageData != null) {
                                // Storing the bytes means the next pass finds them in the cache
                                // and does not call getImageData again.
                                imageCach.put(geoObjectView.getObjectId(), imageData);
                                tmpTime = System.currentTimeMillis();
                                map.addImageLayer(LAYER_IMAGES, geoObjectView.getObjectId().toString(), imageData, geoObjectView.getBoundingBox().toBounds());
                                Log.d("IMAGE", "DRAWING: " + (System.currentTimeMillis() - tmpTime) + " ms");
                            } else if (geoObjectView.getGeoObject().getType() == 5) {
                                List<GeoObjectView> linesToDraw = new ArrayList<>();
                                linesToDraw.add(geoObjectView);
                                JSONObject coll = getCollectionForObjects(category, linesToDraw, 5);
                                map.addFeature(LAYER_OBJ, category.getId().toString(), coll.toString(), getStyleForCategory(category, 5));
                            }
                        }
                        category.setImageLayerDrawn(true);
                    }
                } else if (geoType == 4 && category.getAttributeDescriptionByNameKey("OBJECT_STATE") != null) {
                    ObjectAttributeDesc attDesc = category.getAttributeDescriptionByNameKey("OBJECT_STATE");
                    if(attDesc.getItems() != null) {
                        for(Item item : attDesc.getItems()) {
                            String key = item.getiKey();
                            List<GeoObjectView> filtered = GeoDataHandler.getFeaturesHavingObjectState(item, categorizedData);
                            if(!EntityHelper.listIsNullOrEmpty(filtered)) {
                                JSONObject collection = getCollectionForObjects(category, filtered, geoType);
                                Style style = new Style();
                                style.addProperty(Style.Property.Weight, MapHelper.getDpiFromPixel(context, MAP_POINT_WIDTH_PX));
                                style.addProperty(Style.Property.Color, category.getColorCodeForObjectState(key));
                                map.addFeature(LAYER_OBJ, category.getId().toString(), collection.toString(), style);
                            }
                        }
                    }
                    List<GeoObjectView> filtered = GeoDataHandler.getFeaturesWithoutObjectState(categorizedData, attDesc.getItems());
                    if(!EntityHelper.listIsNullOrEmpty(filtered)) {
                        JSONObject collection = getCollectionForObjects(category, filtered, geoType);
                        map.addFeature(LAYER_OBJ, category.getId().toString(), collection.toString(), getStyleForCategory(category, geoType));
                    }
                } else if (geoType == 1 && category.getAttributeDescriptionByNameKey("OBJECT_STATE") != null) {
                    ObjectAttributeDesc attDesc = category.getAttributeDescriptionByNameKey("OBJECT_STATE");
                    if(attDesc.getItems() != null) {
                        for(Item item : attDesc.getItems()) {
                            String key = item.getiKey();
                            List<GeoObjectView> filtered = GeoDataHandler.getFeaturesHavingObjectState(item, categorizedData);
                            if(!EntityHelper.listIsNullOrEmpty(filtered)) {
                                JSONObject collection = getCollectionForObjects(category, filtered, geoType);
                                Style style = new Style();
                                style.addProperty(Style.Property.Weight, MapHelper.getDpiFromPixel(context, MAP_POINT_WIDTH_PX));
                                style.addProperty(Style.Property.Color, category.getColorCodeForObjectState(key));
                                map.addFeature(LAYER_OBJ, category.getId().toString(), collection.toString(), style);
                            }
                        }
                    }
                    List<GeoObjectView> filtered = GeoDataHandler.getFeaturesWithoutObjectState(categorizedData, attDesc.getItems());
                    if(!EntityHelper.listIsNullOrEmpty(filtered)) {
                        JSONObject collection = getCollectionForObjects(category, filtered, geoType);
                        map.addFeature(LAYER_OBJ, category.getId().toString(), collection.toString(), getStyleForCategory(category, geoType));
                    }
                } else {
                    if(GeoDataHandler.getInstance().getMapDrawSettings().getDrawPoint()) {
                        // check for geoobjects of type point
                        JSONObject collection = getCollectionForObjectsbyType(category, categorizedData, 3);
                        if (collection != null) {
                            // The icon is used only when the category itself is a point category.
                            // Points inside categories of other types are drawn as colored dots.
                            if (category.getGeo_object_type() == 3 && category.getImage(context) != null) {
                                Bitmap marker = category.getImage(context);
                                map.addImageFeature(LAYER_OBJ, category.getId().toString(), collection.toString(), marker, marker.getWidth());
                            } else {
                                map.addFeature(LAYER_OBJ, category.getId().toString(), collection.toString(), getStyleForCategory(category, 3));
                            }
                        }
                    }
                    if(GeoDataHandler.getInstance().getMapDrawSettings().getDrawLine()) {
                        // check for geoobjects of type line
                        JSONObject collection = getCollectionForObjectsbyType(category, categorizedData, 4);
                        if (collection != null) {
                            map.addFeature(LAYER_OBJ, category.getId().toString(), collection.toString(), getStyleForCategory(category, 4));
                        }
                    }
                    if(GeoDataHandler.getInstance().getMapDrawSettings().getDrawLine()) {
                        // check for geoobjects of type BLUETOOTH LINE
                        JSONObject collection = getCollectionForObjectsbyType(category, categorizedData, 5);
                        if (collection != null) {
                            map.addFeature(LAYER_OBJ, category.getId().toString(), collection.toString(),
                                    getStyleForCategory(category, 5));
                        }
                    }
                    if(GeoDataHandler.getInstance().getMapDrawSettings().getDrawPolygon()) {
                        // check for geoobjects of type Polygon
                        JSONObject collection = getCollectionForObjectsbyType(category, categorizedData, 1);
                        if (collection != null) {
                            map.addFeature(LAYER_OBJ, category.getId().toString(), collection.toString(), getStyleForCategory(category, 1));
                        }
                    }
                    // check for geoobjects of type Text
                    JSONObject collection = getCollectionForObjectsbyType(category, categorizedData, 7);
                    if (collection != null) {
                        map.addTextFeature(LAYER_OBJ, category.getId().toString(), collection.toString(), getStyleForCategory(category, 7));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // tmpTime is set again inside the image branch, so after an image category this duration
        // starts from the last image draw, not from the start of the method.
        Log.d(TAG, "DURATION DRAWING " + data.size() + " ELEMENTS: " + (System.currentTimeMillis() - tmpTime) + " MS");
    }

    /**
     * Builds a GeoJSON GeometryCollection from each object's stored geometry, using
     * initPointsFromJson. The type argument is not read. Points and text get a description only at
     * zoom 19 or more. Points are kept only if isJsonPointType accepts them. Lines and polygons
     * are kept when isValidSize holds, and inside a text category only from zoom 19. It returns
     * null instead of an empty collection, so callers can skip drawing.
     */
    public JSONObject getCollectionForObjects(GeoObjectCategory category, List<GeoObjectView> data, int type) throws JSONException {
        JSONObject collection = new JSONObject();
        collection.put("type", "GeometryCollection");
        JSONArray jsonPoints = new JSONArray();
        for (GeoObjectView goView : data) {
            int geoObjectType = goView.getGeoObject().getType();
            JSONObject json = null;
            // Objects with an empty geometry string are left out without any error.
            if(!TextUtils.isEmpty(goView.getGeoObject().getGeometry_json())) {
                json = goView.initPointsFromJson();
            }
            if (json != null) {
                if(geoObjectType == 3) {
                    if(!TextUtils.isEmpty(goView.getLabelTextByImportantFlags(category)) && currentZoomLvl >= ZOOMLVL_EDIT) {
                        json.put("description", goView.getLabelTextByImportantFlags(category).trim());
                    }
                    if(goView.isJsonPointType(json)) {
                        jsonPoints.put(json);
                    }
                } else if(geoObjectType == 7) {
                    if(currentZoomLvl >= ZOOMLVL_EDIT) {
                        String text = goView.getLabelTextByImportantFlags(category);
                        if (TextUtils.isEmpty(text)) {
                            text = goView.getGeoObject().getName();
                        }
                        // Falls back to the object's name when no label qualifies, and trims
                        // surrounding spaces.
                        json.put("description", text.trim());
                        if(goView.getGeoObject().getRotation_degree() != 0f) {
                            json.put("rotation",goView.getGeoObject().getRotation_degree());
                        }
                        if(goView.getGeoObject().getRadius() != 0f) {
                            // The object's radius value is sent as the text label's offset.
                            json.put("offset", goView.getGeoObject().getRadius());
                        }
                    }
                    // Text objects are always added, even below zoom 19. Without a description the
                    // map has no label text for them.
                    jsonPoints.put(json);
                } else if(geoObjectType == 4 || geoObjectType == 1) {
                    if(goView.isValidSize() && (category.getGeo_object_type() != 7 || currentZoomLvl >= ZOOMLVL_EDIT)) {
                        jsonPoints.put(json);
                    }
                } else {
                    jsonPoints.put(json);
                }
            }
        }
        // Returns null when no geometry survives the filters, for example when all points fail
        // isJsonPointType.
        if (jsonPoints.length() > 0) {
            collection.put("geometries", jsonPoints);
        } else {
            collection = null;
        }
        return collection;
    }

    /**
     * Same as getCollectionForObjects, but objects whose type differs from the type argument are
     * skipped. Line, polygon and type 5 objects also get their untrimmed label from zoom 17. At
     * zoom 18 a line is labelled while a point is not.
     */
    public JSONObject getCollectionForObjectsbyType(GeoObjectCategory category, List<GeoObjectView> data, int type) throws JSONException {
        JSONObject collection = new JSONObject();
        collection.put("type", "GeometryCollection");
        JSONArray jsonPoints = new JSONArray();
        for (GeoObjectView goView : data) {
            if(type != goView.getGeoObject().getType()) {
                continue;
            }
            int geoObjectType = goView.getGeoObject().getType();
            JSONObject json = null;
            if(!TextUtils.isEmpty(goView.getGeoObject().getGeometry_json())) {
                json = goView.initPointsFromJson();
            }
            if (json != null) {
                if(geoObjectType == 3) {
                    if(!TextUtils.isEmpty(goView.getLabelTextByImportantFlags(category)) && currentZoomLvl >= ZOOMLVL_EDIT) {
                        json.put("description", goView.getLabelTextByImportantFlags(category).trim());
                    }
                    if(goView.isJsonPointType(json)) {
                        jsonPoints.put(json);
                    }
                } else if(geoObjectType == 7) {
                    if(currentZoomLvl >= ZOOMLVL_EDIT) {
                        String text = goView.getLabelTextByImportantFlags(category);
                        if (TextUtils.isEmpty(text)) {
                            text = goView.getGeoObject().getName();
                        }
                        json.put("description", text.trim());
                        if(goView.getGeoObject().getRotation_degree() != 0f) {
                            json.put("rotation",goView.getGeoObject().getRotation_degree());
                        }
                        if(goView.getGeoObject().getRadius() != 0f) {
                            json.put("offset", goView.getGeoObject().getRadius());
                        }
                    }
                    jsonPoints.put(json);
                } else if(geoObjectType == 4 || geoObjectType == 1 || geoObjectType == 5) {
                    String label = goView.getLabelTextByImportantFlags(category);
                    // The label threshold here is 17, two levels below the zoom-19 threshold for
                    // points and text.
                    if(!TextUtils.isEmpty(label) && currentZoomLvl >= 17) {
                        json.put("description", label);
                    }
                    if (goView.isValidSize() && (category.getGeo_object_type() != 7 || currentZoomLvl >= ZOOMLVL_EDIT)) {
                        jsonPoints.put(json);
                    }
                } else {
                    jsonPoints.put(json);
                }
            }
        }
        if (jsonPoints.length() > 0) {
            collection.put("geometries", jsonPoints);
        } else {
            collection = null;
        }
        return collection;
    }

    private void drawPoint(GeoObjectView point, GeoObjectCategory pointCategory, String layerId) throws Exception {
        drawPoint(point, pointCategory, layerId, false);
    }

    /**
     * If the view has no points yet, one is taken from the geometry's coordinates, with z set to 0
     * when only two values exist. A point with a category image and a center gets an image marker
     * in layerId, rotated when its rotation is non-zero. Every other case is drawn as a feature in
     * LAYER_OBJ, not in layerId.
     */
    private void drawPoint(GeoObjectView point, GeoObjectCategory pointCategory, String layerId, boolean markerOnly) throws Exception {
        JSONObject json = new JSONObject(point.getGeoObject().getGeometry_json());
        JSONArray coord = json.getJSONArray("coordinates");
        if (point.getPoints().size() == 0) {
            Coordinate coordinate = new Coordinate(coord.getDouble(0), coord.getDouble(1), coord.length() >= 3 ? coord.getDouble(2) : 0);
            point.addPoint(coordinate);
        }
        Style style = new Style();
        style.addProperty(Style.Property.Weight, MapHelper.getDpiFromPixel(context, MAP_POINT_WIDTH_PX));
        if (pointCategory != null) {
            // A text object that is not hidden gets neither the category color nor the icon, and
            // falls through to the feature call with only a weight.
            if (point.getGeoObject().getType() != 7 || point.isHideObject()) {
                style.addProperty(Style.Property.Color, pointCategory.getColor());
                Bitmap pointImage = pointCategory.getImage(context);
                if (pointImage != null && point.getCenterPoint() != null) {
                    if(point.getGeoObject().getRotation_degree() != 0f) {
                        pointImage = MapHelper.rotateBitmap(pointImage, point.getGeoObject().getRotation_degree());
                    }
                    LatLng location = ConvertHelper.CoordinateToLatLng(point.getCenterPoint());
                    map.addImageMarker(layerId,
                            point.getGeoObject().getId().toString(), location,
                            pointImage,
                            pointImage.getWidth(), null, false, false
                    );
                    return;
                }
            }
        } else {
            style.addProperty(Style.Property.Color, point.getDefaultColor());
        }
        map.addFeature(LAYER_OBJ, point.getGeoObject().getId().toString(), point.getGeoObject().getGeometry_json(), style);
    }

    private boolean drawPolygon(GeoObjectView ghostLine, GeoObjectCategory category, String layerId) throws Exception {
        return drawPolygon(ghostLine, category, layerId, true);
    }

    /**
     * Draws the outline and fill, then a marker on every vertex. Node markers add 2 to the stroke
     * weight, so a width of 3 draws as 5 and an unset base map width as 3. Null vertices are
     * skipped and the method returns false. A null category also returns false. The id is recorded
     * with LAYER_OBJ, which puts it in editLayerObjects.
     */
    private boolean drawPolygon(GeoObjectView ghostLine, GeoObjectCategory category, String layerId, boolean withNodeMarkers) throws Exception {
        boolean success = false;
        if (category != null) {
            int lineColor;
            if(!TextUtils.isEmpty(ghostLine.getGeoObject().getStateColorAttribute())) {
                // The state attribute is turned into a color code by the category and parsed with
                // Color.parseColor. A code it cannot parse throws IllegalArgumentException, which
                // the caller catches.
                lineColor = Color.parseColor(category.getColorCodeForObjectState(ghostLine.getGeoObject().getStateColorAttribute()));
            } else {
                lineColor = category.getColor();
            }
            int extraThickness = withNodeMarkers ? 2 : 0;
            Style style = new Style();
            success = true;
            // draw additional polygons
            style.addProperty(Style.Property.Weight, category.getLineWidth() != 0 ? category.getLineWidth() + extraThickness : category.isBaseMap() ? 1 + extraThickness : 2 + extraThickness);
            int fillColourTransparent = Color.argb(126, Color.red(lineColor), Color.green(lineColor), Color.blue(lineColor));
            style.addProperty(Style.Property.FillColor, fillColourTransparent);
            style.addProperty(Style.Property.Color, lineColor);
            if(category.getLineStyle() != 0 && category.getDashPathEffectForLineStyle() != null) {
                style.addProperty(Style.Property.DashArray, category.getDashPathEffectForLineStyle());
            }
            map.addFeature(layerId, ghostLine.getGeoObject().getId().toString(), ghostLine.getGeoObject().getGeometry_json(), style);
            Bitmap markerImage = category.getImage(context);
            if (markerImage == null) {
                // Without a category icon, a generated point bitmap at the density-scaled overlay
                // width marks the vertices.
                markerImage = category.getBitmapForPoint(MapHelper.getDpiFromPixel(context, MAP_POINT_OVERLAY_WIDTH_PX));
            }
            for(Coordinate point : ghostLine.getPoints()) {
                if (point == null) {
                    success = false;
                } else {
                    LatLng location = ConvertHelper.CoordinateToLatLng(point);
                    // Vertex markers use a quarter of the bitmap width, so they stay smaller than
                    // the point icon.
                    map.addImageMarker(layerId, ghostLine.getGeoObject().getId().toString(), location, markerImage, markerImage.getWidth()/4, null, false, false);
                }
            }
            addToTmp(ghostLine.getGeoObject().getId().toString(), LAYER_OBJ);
        } // end category != null
        if (!success) {
            Logger.warning("Could not draw whole polygon because some points were null");
        }
        return success;
    }

    private boolean drawLine(GeoObjectView ghostLine, GeoObjectCategory category, String layerId) throws Exception {
        return drawLine(ghostLine, category, layerId, true);
    }

    /**
     * The line is 2 wider than the category width, or 3 for base map and 4 otherwise when no width
     * is set. Without a category it is red, 3 wide, and its node markers have no image and width
     * 0. Distance labels are added when the GEO_DISTANCE_LABEL preference is on.
     */
    private boolean drawLine(GeoObjectView ghostLine, GeoObjectCategory category, String layerId, boolean withNodeMarkers) throws Exception {
        Style lineStyle = new Style();
        Bitmap markerImage = null;
        if (category != null) {
            int lineColor;
            if(!TextUtils.isEmpty(ghostLine.getGeoObject().getStateColorAttribute())) {
                lineColor = Color.parseColor(category.getColorCodeForObjectState(ghostLine.getGeoObject().getStateColorAttribute()));
            } else {
                lineColor = category.getColor();
            }
            lineStyle.addProperty(Style.Property.Weight, category.getLineWidth() != 0 ? category.getLineWidth() + 2 : category.isBaseMap() ? 3 : 4);
            lineStyle.addProperty(Style.Property.Color, lineColor);
            if(category.getLineStyle() != 0 && category.getDashPathEffectForLineStyle() != null) {
                lineStyle.addProperty(Style.Property.DashArray, category.getDashPathEffectForLineStyle());
            }
            markerImage = category.getImage(context);
            if (markerImage == null) {
                markerImage = category.getBitmapForPoint(MapHelper.getDpiFromPixel(context, MAP_POINT_OVERLAY_WIDTH_PX));
            }
        } else {
            lineStyle.addProperty(Style.Property.Weight, 3);
            lineStyle.addProperty(Style.Property.Color, Color.RED);
        }
        map.addFeature(layerId, ghostLine.getGeoObject().getId().toString(), ghostLine.getGeoObject().getGeometry_json(), lineStyle);
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("GEO_DISTANCE_LABEL", false)) {
            drawDistanceLabelForLine(ghostLine, category);
        }

        boolean success = true;
        // too many points: no node markers are drawn at all
        boolean showAllPoints = ghostLine.getPoints().size() > MAX_POINTS_OVERLAY_COUNT;
        boolean showOnlyLast = withNodeMarkers && ghostLine.getPoints().size() > MAX_POINTS_TO_DRAW_IN_LINE_MODE;
        if (!showAllPoints && (!withNodeMarkers || !showOnlyLast)) {
            for (Coordinate point : ghostLine.getPoints()) {
                if (point == null) {
                    success = false;
                } else {
                    LatLng location = ConvertHelper.CoordinateToLatLng(point);
                    map.addImageMarker(layerId, ghostLine.getGeoObject().getId().toString(), location, markerImage, markerImage != null ? markerImage.getWidth() : 0, null, false, false);
                }
            }
        } else {
            // draw only last x points
            if(!showAllPoints) {
                // Walks backward from the last point and stops at size minus 10 or at index 0,
                // whichever comes first, so shorter lines never read a negative index.
                for (int i = ghostLine.getPoints().size() - 1; i >= ghostLine.getPoints().size() - MAX_POINTS_TO_DRAW_IN_LINE_MODE && i >= 0; i--) {
                    LatLng location = ConvertHelper.CoordinateToLatLng(ghostLine.getPoints().get(i));
                    map.addImageMarker(layerId, ghostLine.getGeoObject().getId().toString(), location, markerImage, markerImage != null ? markerImage.getWidth() : 0,
                            null, false, false);
                }
            }
        }
        // addToTmp records ids only for LAYER_TMP and LAYER_OBJ, so lines drawn into LAYER_EDIT
        // are not recorded.
        addToTmp(ghostLine.getGeoObject().getId().toString(), layerId);
        if (!success) {
            Logger.warning("Could not draw whole line because some points were null!");
        }
        return success;
    }

    @Override
    public void drawLineDistanceLabel(Coordinate position, String id, Style style, float distance) {
        // The coordinate's Y is sent as latitude and X as longitude.
        map.addText(LAYER_LINE_DISTANCE_LABELS, id, LatLng.create(position.Y, position.X), getLabelByUnits(distance), style);
    }

    private String getLabelByUnits(float distance) {
        // Formats the length in the unit currently set, with 2 decimals.
        return UnitHelper.getGeoObjectLengthValue(distance, UnitHelper.getCurrentSetUnit(context), 2);
    }

    /**
     * get the assiociated labels for distances between nodes
     */
    private void drawDistanceLabelForLine(GeoObjectView overlay, GeoObjectCategory category) {
        // The label layer is cleared first, so only the labels of the line drawn last remain. A
        // line of n points gets n minus 1 segment labels at the segment midpoints plus one total
        // at its center. Segments of 4 and 6 give labels 4, 6 and a total of 10. All labels share
        // the category id.
        clearLayer(LAYER_LINE_DISTANCE_LABELS);
        float totalDistance = 0f;
        for(int i = 0; i <= overlay.getPoints().size()-2; i++) {
            float distance = overlay.getPoints().get(i).getDistanceBetween(overlay.getPoints().get(i+1));
            totalDistance += distance;
            drawLineDistanceLabel(overlay.getPoints().get(i).getMiddlePoint(overlay.getPoints().get(i+1)), category.getId().toString(),
                    getSegmentDistanceStyle(category), distance);
        }
        // draw additional for total distance
        drawLineDistanceLabel(overlay.getCenterPoint(), category.getId().toString(),
                getTotalDistanceStyle(category), totalDistance);
    }

    /**
     * Segment labels are offset 4 by 4 from the midpoint, while the total label gets 0.8 fill
     * opacity and no offset. This keeps the two kinds apart when they are close.
     */
    private Style getSegmentDistanceStyle(GeoObjectCategory category) {
        Style style = new Style();
        style.addProperty(Style.Property.FillColor, "#F0F0F0");
        style.addProperty(Style.Property.Color, category.getColor());
        style.addOffset(Style.Property.OffsetX, 4);
        style.addOffset(Style.Property.OffsetY, 4);
        return style;
    }

    private Style getTotalDistanceStyle(GeoObjectCategory category) {
        Style style = new Style();
        style.addProperty(Style.Property.FillColor, "#F0F0F0");
        style.addProperty(Style.Property.Color, category.getColor());
        style.addProperty(Style.Property.FillOpacity, 0.8);
        return style;
    }

    /**
     * @param overlay GeoObject holding edit data that will be drawn to edit layer
     */
    @Override
    public void drawObjectOverlay(GeoObjectView overlay) {
        drawObjectOverlay(overlay, false, false);
    }

    @Override
    public void drawObjectOverlay(GeoObjectView overlay, boolean asPoint, boolean isUpdate) {
        try {
            GeoObjectCategory category = GeoDataHandler.getInstance().getGeoObjectCategoryById(overlay.getGeoObject().getCategory_id());
            if (category != null) {
                if (overlay.getGeoObject().getType() == 1) {
                    drawPolygon(overlay, category, LAYER_EDIT);
                } else if (overlay.getGeoObject().getType() == 3) {
                    // Both icons are decoded and scaled to the large density-scaled width on every
                    // call. They are not cached like the state icons.
                    int size = MapHelper.getDpiFromPixel(context, MAP_IMAGE_LARGE_WIDTH_PX);
                    Bitmap image = Bitmap.createScaledBitmap(
                            BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_location_found_orange), size, size, false);
                    drawNodeMarkerForGeoObject(overlay, image, LAYER_EDIT, false, false);
                    addToTmp(overlay.getObjectId().toString(), LAYER_EDIT);
                    if (asPoint) {
                        Bitmap imageGPS = Bitmap.createScaledBitmap(
                                BitmapFactory.decodeResource(context.getResources(), R.drawable.stat_gps_orange), size, size, false);
                        drawNodeMarkerForGeoObject(overlay, imageGPS, LAYER_EDIT, true, false);
                    }
                } else if (overlay.getGeoObject().getType() == 4 || overlay.getGeoObject().getType() == 5) {
                    // isUpdate is passed as withNodeMarkers, so how many vertex markers appear
                    // depends on whether the caller is updating.
                    drawLine(overlay, category, LAYER_EDIT, isUpdate);
                    // For each parallel-line category, a new object is filled with points moved by
                    // the parallel distance. Then overlay is reassigned to that object, so each
                    // following category is offset from the line made just before it, not from the
                    // original. When the distance is 0 the new object gets no points.
                    if (GeoDataHandler.getInstance().isParallelLineMode()
                            && overlay.getPoints().size() > 1 && !EntityHelper.listIsNullOrEmpty(GeoDataHandler.getInstance().getParallelLineCats())) {
                        for(GeoObjectCategory cat : GeoDataHandler.getInstance().getParallelLineCats()) {
                            GeoObject geoObject = GeoObjectView.createGeoObjectFromCategory(cat);
                            GeoObjectView newGeoView = new GeoObjectView(geoObject);
                            if(GeoDataHandler.getInstance().getParallelLineDistance() != 0) {
                                for (Coordinate point : overlay.getPoints()) {
                                    newGeoView.addPointToObject(MapHelper.movePoint(point, GeoDataHandler.getInstance().getParallelLineDistance(), 1));
                                }
                                // the next parallel line is offset from this one
                                overlay = newGeoView;
                            }
                            drawLine(newGeoView, cat, LAYER_EDIT, isUpdate);
                        }
                    }
                }
                // Asks the view to refresh so the new edit layer shows without waiting for another
                // redraw.
                map.getMapView().getView().refreshDrawableState();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void drawDistanceCircles(Coordinate from, double currentZoom, float distance) {
        if(from == null) {
            return;
        }
        ArrayList<CircleDistance> circles = new ArrayList<>();
        if (currentZoom >= 25) {
            circles.addAll(getDistanceCircles(true));
        } else if(currentZoom >= 19) {
            circles.addAll(getDistanceCircles(false));
        } else {
            clearLayer(LAYER_ADDITIONAL_DISTANCE);
        }
        try {
            for (CircleDistance circleDistance : circles) {
                drawDistanceCircle(from, circleDistance.getCircleRadius(context), circleDistance.getCircleWidth(distance, context));
                BoundingBox additionalBox = getDistanceLabelBoundingBox(new BoundingBox(from, from), circleDistance.getCircleRadius(context));
                // Each label gets a random id. drawImageToMap stores the bytes under that id, so
                // removing the id right after keeps imageCach from growing on every redraw.
                UUID labelId = UUID.randomUUID();
                drawImageToMap(additionalBox, circleDistance.getLabelDataImage(context), labelId, LAYER_ADDITIONAL_DISTANCE);
                imageCach.remove(labelId);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private ArrayList<CircleDistance> getDistanceCircles(boolean wide) {
        ArrayList<CircleDistance> circles = new ArrayList<>();
        // The narrow set holds only DISTANCE_5 and DISTANCE_4, and the wide set adds DISTANCE_3 to
        // DISTANCE_1.
        if(wide) {
            circles.add(new CircleDistance(CircleDistanceType.DISTANCE_5));
            circles.add(new CircleDistance(CircleDistanceType.DISTANCE_4));
            circles.add(new CircleDistance(CircleDistanceType.DISTANCE_3));
            circles.add(new CircleDistance(CircleDistanceType.DISTANCE_2));
            circles.add(new CircleDistance(CircleDistanceType.DISTANCE_1));
        } else {
            circles.add(new CircleDistance(CircleDistanceType.DISTANCE_5));
            circles.add(new CircleDistance(CircleDistanceType.DISTANCE_4));
        }
        return circles;
    }

    /**
     * Returns a new box offset from the input, which stays unchanged. With a = radius/6 times the
     * factor and b = radius times the factor, the top-left X drops by a and its Y rises by
     * (a+b)/cos(X*0.018). The bottom-right X rises by a and its Y changes by (b-a)/cos(X*0.018).
     * drawDistanceCircles passes a box whose two corners are the same center point.
     */
    private BoundingBox getDistanceLabelBoundingBox(BoundingBox box, double radius) {
        double partialMeterDegree = (radius/6) * 0.0000089;
        double partialFeetDegrees = (radius) * 0.0000089;
        BoundingBox offset = new BoundingBox(new Coordinate(0,0), new Coordinate(0,0));

        double topLeftLat = box.getTopLeft().X - partialMeterDegree;
        double topLeftLong = box.getTopLeft().Y + (partialMeterDegree/Math.cos(box.getTopLeft().X*0.018)) + (partialFeetDegrees/Math.cos(box.getTopLeft().X*0.018));
        offset.getTopLeft().X = topLeftLat;
        offset.getTopLeft().Y = topLeftLong;

        double bottomRightLat = box.getBottomRight().X + partialMeterDegree;
        double bottomRightLong = box.getBottomRight().Y - (partialMeterDegree/Math.cos(box.getBottomRight().X*0.018)) + (partialFeetDegrees/Math.cos(box.getBottomRight().X*0.018));
        offset.getBottomRight().X = bottomRightLat;
        offset.getBottomRight().Y = bottomRightLong;
        return offset;
    }

    /**
     * The drawable must be a BitmapDrawable, or the cast throws ClassCastException. PNG is
     * lossless, so the quality value of 100 has no effect.
     */
    private byte[] getImageData(Drawable drawable) {
        Bitmap tmp = ((BitmapDrawable) drawable).getBitmap();
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        tmp.compress(Bitmap.CompressFormat.PNG, 100, stream);
        byte[] byteArray = stream.toByteArray();
        return byteArray;
    }

    /**
     * Needs a line of at least two points, because it reads index 1. Each loop pass adds two
     * points: the construction point at the positive offset, then, with the reference points
     * swapped, the point at the negative offset. After that the construction line moves on and the
     * offset is reset. The loop ends only when moveConstructionLine pushes the reference index
     * past the point count.
     */
    private GeoObjectView createParallelLine(GeoObjectView line, GeoObjectView parallelLine) throws PJException {
        Construction construction = new Construction(line);
        construction.setFirstReferencePoint(line.getFirstPoint());
        construction.setSecondReferencePoint(line.getPoints().get(1));
        construction.fixConstructionLine();
        construction.setCurrentOffset(GeoDataHandler.getInstance().getParallelLineDistance());
        List<Coordinate> tmpPointsAK0 = new ArrayList<>();
        List<Coordinate> tmpPointsMP0 = new ArrayList<>();
        while(construction.getReferenceIndex() <= line.getPoints().size()) {

            // TEST
            int currentIndex = line.getPoints().size();
            if(currentIndex > 2) {
                Coordinate pointA = line.getPoints().get(currentIndex-3);
                Coordinate pointK = line.getPoints().get(currentIndex-2);
                Coordinate pointP = line.getPoints().get(currentIndex-2);
                Coordinate pointM = line.getPoints().get(currentIndex-1);
                double angle = Calculations.angleBetween2Lines(pointA, pointK, pointP, pointM);
                Logger.info("ANGLE FOUND: " + angle);
            }

            // END TEST
            parallelLine.addPointToObject(construction.getConstructionPoint());
            construction.switchConstructionLinePoints();
            construction.setCurrentOffset(-1 * GeoDataHandler.getInstance().getParallelLineDistance());
            construction.calculateConstructionPoint();
            parallelLine.addPointToObject(construction.getConstructionPoint());
            construction.switchConstructionLinePoints();
            construction.moveConstructionLine(false);
            construction.fixConstructionLine();
            construction.setCurrentOffset(GeoDataHandler.getInstance().getParallelLineDistance());
        }
        return parallelLine;
    }

    @Override
    public void drawNodeMarkerForGeoObject(GeoObjectView overlay, boolean asPoint, boolean useObjectId) {
        Bitmap iconReplacement = null;
        if(overlay.getGeoObjectState() != 0) {
            iconReplacement = taskStateIcons.get(overlay.getGeoObjectState());
            if(iconReplacement == null) {
                Bitmap image = BitmapFactory.decodeResource(context.getResources(), GeoObjectView.getMapIconForGeoObjectState(overlay.getGeoObjectState()));
                int size = MapHelper.getDpiFromPixel(context, MAP_IMAGE_WIDTH_PX);
                // On devices whose Build.MODEL contains one particular model name, state icons are
                // drawn at twice the size.
                if(Build.MODEL.toString().contains("Algiz RT7")) {
                    size *= 2;
                }
                iconReplacement = Bitmap.createScaledBitmap(image, size, size, false);
                taskStateIcons.put(overlay.getGeoObjectState(), iconReplacement);
            }
        } else if (iconReplacement == null) {
            GeoObjectCategory category = GeoDataHandler.getInstance().getGeoObjectCategoryById(overlay.getGeoObject().getCategory_id());
            if(category != null) {
                if (!TextUtils.isEmpty(category.getMarker_symbol())) {
                    iconReplacement = category.getImage(context);
                } else {
                    iconReplacement = category.getBitmapForPoint(MAP_IMAGE_WIDTH_PX);
                }
            } else {
                iconReplacement = MapHelper.getBitmapForPoint(context, context.getResources().getColor(R.color.Orange));
            }
        }
        drawNodeMarkerForGeoObject(overlay, iconReplacement, LAYER_OBJ, asPoint, useObjectId);
    }

    @Override
    public boolean drawLine(Coordinate from, Coordinate to) {
        return drawLine(from, to, Color.RED, 2, false);
    }

    @Override
    public boolean drawLine(Coordinate from, Coordinate to, int color, int width, boolean isDashed) {
        return drawLine(from, to, color, width, isDashed, TMPLINE_ID);
    }

    public boolean UpdateLocationMarker(String locationmarkerId) {
        map.updateLocationMarker(locationmarkerId);
        return true;
    }

    /**
     * The object with this id is removed first, so calling again with the same id replaces the
     * line. If either end is null, the old line is still removed and false is returned. A non-null
     * pair is written as a GeoJSON LineString and its id is recorded in tmpObjects.
     */
    public boolean drawLine(Coordinate from, Coordinate to, int color, int width, boolean isDashed, String id) {
        map.removeObjectFromLayer(LAYER_TMP, id);

        if (from != null && to != null) {

            Style lineStyle = new Style();
            lineStyle.addProperty(Style.Property.Weight, width);
            lineStyle.addProperty(Style.Property.Color, color);
            String lineTemplate = "{ \"type\": \"Feature\",\n" +
                    "        \"geometry\": {\n" +
                    "          \"type\": \"LineString\",\n" +
                    "          \"coordinates\": [\n" +
                    "            [%.8f, %.8f], [%.8f, %.8f]\n" +
                    "            ]\n" +
                    "          }" +
                    "        }";
            if(isDashed) {
                lineStyle.addProperty(Style.Property.DashArray, "10, 5");
            }
            LatLng fromLatLng = ConvertHelper.CoordinateToLatLng(from);
            LatLng toLatLng = ConvertHelper.CoordinateToLatLng(to);
            // GeoJSON expects longitude first
            String transformed = String.format(Locale.ROOT, lineTemplate, fromLatLng.getLongitude(), fromLatLng.getLatitude(), toLatLng.getLongitude(), toLatLng.getLatitude());
            map.addFeature(LAYER_TMP, id, transformed, lineStyle);

            addToTmp(id);
            map.getMapView().getView().refreshDrawableState();
            return true;
        }
        Logger.warning("Could not draw line, due to one of requested points was null!");
        return false;
    }

    @Override
    public void drawNodeMarkerForGeoObject(final GeoObjectView overlay, Bitmap icon, String layerId, boolean asPoint, boolean useObjectId) {
        Coordinate centerPoint = overlay.getCenterPoint();
        if (centerPoint != null) {
            LatLng markerPos = ConvertHelper.CoordinateToLatLng(centerPoint);
            map.addImageMarker(layerId, useObjectId ? overlay.getObjectId().toString() : null, markerPos, icon, icon != null ? icon.getWidth() : 0, null, false, asPoint);
        } else {
            Logger.warning("Node marker could not be drawn because center point was null");
        }
    }

    /**
     * The old reference circle and bubble are removed first, so turning off TILT_SHOW_BUBBLE or
     * passing null tilt data clears them. Both circles are centered on the current map bounding
     * box, not on the position argument. Nothing is drawn until GeoDataHandler has a map bounding
     * box.
     */
    public void drawTiltCircles(TiltData tiltData, Coordinate position) {
        map.removeObjectFromLayer(LAYER_TILT_CENTER, TMPTILTCENTERID);
        map.removeObjectFromLayer(LAYER_TILT_OFFSET, TMPTILTOFFSETID);
        if (!PreferenceHelper.getBoolean(context, "TILT_SHOW_BUBBLE", false) | tiltData == null) {
            return;
        }

        BoundingBox box = GeoDataHandler.getInstance().getMapBoundingBox();
        if(box == null) {
            return;
        }
        if(box != null) {
            LatLng center = new LatLng();
            center.setLatitude((box.getCenterPoint().Y));
            center.setLongitude((box.getCenterPoint().X));

            Style travelStyle = new Style();
            travelStyle.addProperty(Style.Property.Color, Color.BLACK);
            travelStyle.addProperty(Style.Property.FillOpacity, 0);
            travelStyle.addProperty(Style.Property.DashArray, "5, 5");
            travelStyle.addProperty(Style.Property.Weight, 3);
            travelStyle.addProperty(Style.Property.Opacity, 0.8);
            map.addCircleMarkerWithSize(LAYER_TILT_CENTER, TMPTILTCENTERID, center, travelStyle, 165.0f);


            Style tiltStyle = new Style();
            tiltStyle.addProperty(Style.Property.Color, tiltData.getTiltStatus() == TiltStatus.STATUS_OK ? Color.GREEN : Color.RED);
            tiltStyle.addProperty(Style.Property.FillOpacity, 0);
            tiltStyle.addProperty(Style.Property.DashArray, "7, 7");
            tiltStyle.addProperty(Style.Property.Weight, 4);
            tiltStyle.addProperty(Style.Property.Opacity, 0.8);

            double tiltAngleDeg = tiltData.getTiltAngle();
            double tiltAngleRad = Math.toRadians(tiltAngleDeg);
            double tiltOrientationRad = Math.toRadians(tiltData.getTiltOrientation());

            // Y axis is N-S
            double tiltBubbleYSize = (box.getTopLeft().Y - box.getBottomRight().Y) * 0.05;
            // X axis is E-W
            double tiltBubbleXSize = 0.05 * (box.getBottomRight().X - box.getTopLeft().X);

            // percent of max 60 degree bubble shift calculation
            double tiltBubbleRatio = Math.max(0.0, Math.min(1.0, tiltAngleDeg / 60.0));

            // add the new bubble location
            double newXLocation = (tiltBubbleXSize * tiltBubbleRatio) * Math.cos(tiltOrientationRad);
            double newYLocation = (tiltBubbleYSize * tiltBubbleRatio) * Math.sin(tiltOrientationRad);
            newYLocation = newYLocation / Math.cos(Math.toRadians(center.getLatitude()));

            double bubbleLat = center.getLatitude() + newXLocation;
            double bubbleLng = center.getLongitude() - newYLocation;

            LatLng bubbleCenter = new LatLng();
            bubbleCenter.setLatitude(bubbleLat);
            bubbleCenter.setLongitude(bubbleLng);
            map.addCircleMarkerWithSize(LAYER_TILT_OFFSET, TMPTILTOFFSETID, bubbleCenter, tiltStyle, 140.0f);

            this.addToTmp(TMPTILTCENTERID);

            this.addToTmp(TMPTILTOFFSETID);
        }
    }

    /**
     * distance is in kilometres and distanceLat is the latitude used for the cosine. With distance
     * 1, distanceLat 0 and bear 0, shift is 1/6371 radians, about 0.008993 degrees, all of it
     * added to latitude. At bear 90, the same shift goes to longitude instead.
     */
    public static LatLng calculateLatLon(LatLng center, double distance, double distanceLat, double bear) {
        double rad = bear * (Math.PI / 180);
        // shift in degrees for the given distance in km on a sphere with earth radius
        double shift = distance / (Math.cos(distanceLat * (Math.PI / 180)) * 6371d) * (180 / Math.PI);
        double lat = center.getLatitude() + Math.cos(rad) * shift;
        double lng = center.getLongitude() + shift * Math.sin(rad);
        LatLng newLatLng = new LatLng();
        newLatLng.setLongitude(lng);
        newLatLng.setLatitude(lat);
        return newLatLng;
    }

    @Override
    public void drawConstructionOverlay() {
        Construction construction = GeoDataHandler.getInstance().getCurrentConstruction();
        clearLayerData(MapEngineHandler.LAYER_TMP);
        clearLayerData(MapEngineHandler.LAYER_EDIT);
        if(construction.getReferenceObject() != null) {
            drawObjectOverlay(construction.getReferenceObject());
        }

        if (construction.hasBaseLine()) {
            int lineColor = context.getResources().getColor(R.color.Orange);
            // The base line uses the default TMPLINE_ID, so it replaces any earlier default line.
            drawLine(construction.getStartPoint(), construction.getEndPoint(), lineColor, 3, false);

            if(construction.getConstructedObjects() != null) {
                // draw alls lines and points that may exist
                for (GeoObjectView offsetOverlay : construction.getConstructedObjects()) {
                    if (offsetOverlay.getGeoObject().isPointType()) {
                        try {
                            drawPoint(offsetOverlay, GeoDataHandler.getInstance().getGeoObjectCategoryById(offsetOverlay.getGeoObject().getCategory_id()), LAYER_EDIT);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        drawObjectOverlay(offsetOverlay);
                        drawLine(offsetOverlay.getLastPoint(), GeoDataHandler.getInstance().getCurrentConstruction().getConstructionPoint(), lineColor, 3, true, UUID.randomUUID().toString());
                    }
                }
            }

            int pointColor = R.color.Orange;
            String label = null;
            Coordinate startPoint = construction.getStartPoint();
            Style startStyle = getPointStyle(pointColor, context);
            // This repeats the outer base-line check, so the start marker takes the green style.
            // Its label depends on isSynfraorDSPProject.
            if (construction.hasBaseLine()) {
                pointColor = R.color.Green;
                startStyle = getPointStyle(pointColor, context);
                if(GeoDataHandler.getInstance().isSynfraorDSPProject()) {
                    label = "Nul";
                } else {
                    label = " SP";
                }
            }

            if (startPoint != null) {
                LatLng drawPoint = ConvertHelper.CoordinateToLatLng(startPoint);
                map.addCircleMarker(LAYER_TMP, TMPMARKER1_ID, drawPoint, startStyle, !TextUtils.isEmpty(label) ? label : null, false);
                addToTmp(TMPMARKER1_ID);
            }
            Coordinate endPoint = construction.getEndPoint();
            Style endStyle = getPointStyle(R.color.Orange, context);
            pointColor = R.color.Orange;
            if (construction.hasBaseLine()) {
                label = null;
                // draw additional circle for selected point on line
                Coordinate intersectionPoint = construction.getConstructionPoint();
                endStyle.addProperty(Style.Property.Color, context.getResources().getColor(R.color.GreyTrans));
                map.addCircleMarker(LAYER_TMP, TMPMARKER2_ID, ConvertHelper.CoordinateToLatLng(intersectionPoint), getPointStyle(R.color.GreyTrans, R.color.Black, context), null, false);
                addToTmp(TMPMARKER2_ID);
                pointColor = R.color.DarkerRed;
                endStyle = getPointStyle(pointColor, context);
                label = GeoDataHandler.getInstance().isSynfraorDSPProject() ? "RP" : "  EP";
            }

            // Dashed preview segments from the construction point back to the line's ends appear
            // only in add-line-point mode. They need GPS mode or a non-zero offset. The color is
            // the reference category's color, or orange without a category.
            if(construction.isAddLinePointMode() && construction.hasBaseLine() && (construction.isGPSMode() || construction.getCurrentOffset() != 0)) {
                // draw temp section between
                int tmpColor = context.getResources().getColor(R.color.Orange);
                GeoObjectCategory category = GeoDataHandler.getInstance().getGeoObjectCategoryById(construction.getReferenceObject().getGeoObject().getCategory_id());
                if(category != null) {
                    tmpColor = category.getColor();
                }
                Coordinate target = construction.getConstructionPoint();
                boolean drawPrevious = true;
                boolean drawNext = true;
                // When moving the first point, the previous segment is skipped. When moving the
                // last point, the next segment is skipped. Moving index 0 of a five-point line
                // draws only the next segment.
                if(construction.isMoveLinePointMode() && construction.getReferenceObject().getCurrentPointIndex() == 0) {
                    // dont draw previous
                    drawPrevious = false;
                }
                if(construction.isMoveLinePointMode() && construction.getReferenceObject().getCurrentPointIndex() >= construction.getReferenceObject().getPoints().size()-1) {
                    // dont draw next
                    drawNext = false;
                }
                // A segment is skipped when its end already equals the target, because it would
                // have zero length. In move mode the previous segment starts at the point before
                // the moved one.
                if(drawPrevious && construction.getStartPoint().compareTo(target) != 0) {
                    Coordinate drawStart = construction.getStartPoint();
                    if (construction.isMoveLinePointMode()) {
                        drawStart = construction.getReferenceObject().getPoints().get(construction.getReferenceObject().getCurrentPointIndex() - 1);
                    }
                    drawLine(drawStart, target, tmpColor, 3, true, UUID.randomUUID().toString());
                }
                if(drawNext && construction.getEndPoint().compareTo(target) != 0) {
                    drawLine(construction.getEndPoint(), target, tmpColor, 3, true, UUID.randomUUID().toString());
                }
            }

            if (endPoint != null) {
                LatLng drawPoint = ConvertHelper.CoordinateToLatLng(endPoint);
                map.addCircleMarker(LAYER_TMP, TMPMARKER1_ID, drawPoint, endStyle, !TextUtils.isEmpty(label) ? label : null, false);
                addToTmp(TMPMARKER1_ID);
            }
        } else {
            // Without a base line, the dashed orange line and markers show the start and end
            // points in add-line-point mode, otherwise both reference points, or only the first
            // when the second is not set yet.
            if (construction.isAddLinePointMode()) {
                drawLine(construction.getStartPoint(), construction.getEndPoint(), context.getResources().getColor(R.color.Orange), 2, true);
                drawTmpMarker(construction.getStartPoint(), context.getResources().getColor(R.color.Orange));
                drawTmpMarker(construction.getEndPoint(), context.getResources().getColor(R.color.Orange), MapEngineHandler.TMPMARKER2_ID);
            } else if (construction.getSecondReferencePoint() != null) {
                drawLine(construction.getFirstReferencePoint(), construction.getSecondReferencePoint(), context.getResources().getColor(R.color.Orange), 2, true);
                drawTmpMarker(construction.getFirstReferencePoint(), context.getResources().getColor(R.color.Orange));
                drawTmpMarker(construction.getSecondReferencePoint(), context.getResources().getColor(R.color.Orange), MapEngineHandler.TMPMARKER2_ID);
            } else if (construction.getFirstReferencePoint() != null) {
                drawTmpMarker(construction.getFirstReferencePoint(), context.getResources().getColor(R.color.Orange));
            }
        }
    }

    @Override
    public void drawDistanceLine(Coordinate from, Coordinate to, double zoom) {
        if (from != null && to != null) {
            if(GeoDataHandler.getInstance().isMeasureEnabled() && GeoDataHandler.getInstance().isMeasureLinkPosition() && from.X != null && from.Y != null && to.X != null && to.Y != null) {
                clearLayerData(MapEngineHandler.LAYER_ADDITIONAL_DISTANCE);
                drawDistanceCircles(to, zoom, from.getDistanceBetween(to));
            }
            // This clears every object in tmpLayer, including the own-position marker and the
            // accuracy circle, until those are drawn again.
            clearLayerData(MapEngineHandler.LAYER_TMP);
            tmpMarker1 = from;
            tmpMarker2 = to;
            drawLine(from, to, Color.RED, 3, true);

            if (tmpBitmap == null) {
                tmpBitmap = getBitmap(context.getResources().getDrawable(R.drawable.ic_location_red));
            }
            int size = MapHelper.getDpiFromPixel(context, MAP_IMAGE_LARGE_WIDTH_PX);

            map.addImageMarker(LAYER_TMP, TMPMARKER1_ID, ConvertHelper.CoordinateToLatLng(from), tmpBitmap, size, null, true, false);
            map.addImageMarker(LAYER_TMP, TMPMARKER2_ID, ConvertHelper.CoordinateToLatLng(to), tmpBitmap, size, null, true, false);
            map.getMapView().getView().refreshDrawableState();

        }
    }

    @Override
    public void moveDistancePoint(int direction) {
        if (tmpMarker1 != null && tmpMarker2 != null) {
            double centerToPoint1 = getMapCenterCoordinate().getDistanceBetween(tmpMarker1);
            double centerToPoint2 = getMapCenterCoordinate().getDistanceBetween(tmpMarker2);
            if (centerToPoint1 < centerToPoint2) {
                Coordinate newPoint1 = MapHelper.movePoint(tmpMarker1, 0.15, direction);
                drawDistanceLine(newPoint1, tmpMarker2, getZoomLevel());
            } else {
                Coordinate newPoint2 = MapHelper.movePoint(tmpMarker2, 0.15, direction);
                drawDistanceLine(tmpMarker1, newPoint2, getZoomLevel());
            }
        }
    }

    @Override
    public void handleDistancePointClick(Coordinate clickedPosition) {
        if (tmpMarker1 != null && tmpMarker2 != null) {
            double distance1 = clickedPosition.getDistanceBetween(tmpMarker1);
            double distance2 = clickedPosition.getDistanceBetween(tmpMarker2);
            if (distance2 > distance1) {
                tmpMarker1 = clickedPosition;
            } else {
                tmpMarker2 = clickedPosition;
            }
            drawDistanceLine(tmpMarker1, tmpMarker2, getZoomLevel());
        }
    }

    @Override
    public void drawGeoImagesToMap(GeoObjectCategory category) {

        try {
            List<GeoObjectView> images = GeoDataHandler.getInstance().getVisibleImageObjects(category.getId());
            Log.d("MAPVIEW", "GEO IMAGES FOR CATEGORY " + category.getName() + " :" + images.size());
            for (GeoObjectView geoImage : images) {
                long tmp = System.currentTimeMillis();
                byte[] img = geoImage.getGeoObject().getImageData();
                if (img == null) {
                    continue;
                }
                Log.d("IMAGE", "IMAGE TO PROCESS " + (img.length / 1024) + "kb) LOAD DUR: " + (System.currentTimeMillis() - tmp) + " ms");
                drawImageToMap(geoImage.getBoundingBox(), img, geoImage.getObjectId(), LAYER_IMAGES);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setGPSMarker(Coordinate location) {
        setGPSMarkerEnabled(true, location, false);
    }

    public void setTiltMarker(Coordinate location) {
        setTiltMarkerEnabled(true, location, false);
    }

    public void setMyLocationMarkerPos(Coordinate pos) {
        myLocationMarkerPos = pos;
    }

    @Override
    public void setMyLocationMarker(Coordinate coordinate, Drawable src, boolean animate, boolean addMarker) {
        if (!addMarker) {
            myLocationMarkerPos = null;
            map.clearLayer(LAYER_TMP);
        } else {
            map.removeObjectFromLayer(LAYER_TMP, MYPOS_ID);
            myLocationMarkerPos = coordinate;
            if (coordinate == null) {
                Logger.warning("Setting myLocationMarker to null");
            } else {
                Bitmap marker = getBitmap(src);
                int size = MapHelper.getDpiFromPixel(context, MAP_IMAGE_LARGE_WIDTH_PX);
                map.addImageMarker(LAYER_TMP, MYPOS_ID, ConvertHelper.CoordinateToLatLng(coordinate), marker, size, null, animate, false);
                addToTmp(MYPOS_ID);
            }
        }
    }

    @Override
    public Coordinate getMyLocationMarkerPosition() {
        return myLocationMarkerPos;
    }

    /**
     * The accuracy circle is drawn only when accuracy >= 1 and both colours are non-zero. It
     * uses TMPCIRCLE_ID and is replaced on every call. Its radius is truncated to int, so 3.9
     * gives 3. Tilt errors are logged and do not stop the marker update.
     */
    @Override
    public void setGPSMarker(Coordinate coordinate, boolean followGPSMode, float accuracy, int accColor, int fillColor) {
        setGPSMarkerEnabled(true, coordinate, followGPSMode);
        map.removeObjectFromLayer(LAYER_TMP, TMPCIRCLE_ID);

        if (accuracy >= 1.0 && accColor != 0 && fillColor != 0 && coordinate != null) {
            Style accuracyStyle = new Style();
            accuracyStyle.addProperty(Style.Property.Color, accColor);
            accuracyStyle.addProperty(Style.Property.FillColor, fillColor);

            LatLng drawPoint = ConvertHelper.CoordinateToLatLng(coordinate);
            map.addCircleFeature(LAYER_TMP, TMPCIRCLE_ID, drawPoint, (int) accuracy, accuracyStyle);

        }
        // drawTiltCircles removes the previous bubble itself, so each GPS update redraws the tilt
        // display or clears it.
        try {
            TiltData tiltData = GeoDataHandler.getInstance().getGPSLocationTiltData();
            drawTiltCircles(tiltData, coordinate);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void removeGPSMarker() {
        setGPSMarkerEnabled(false, null, false);

        map.removeObjectFromLayer(LAYER_TMP, TMPCIRCLE_ID);
    }

    @Override
    public Coordinate getFromMarkerPos() {
        return tmpMarker1;
    }

    @Override
    public Coordinate getToMarkerPos() {
        return tmpMarker2;
    }

    /**
     * The position is set only when enabled and the location is non-null. The map is re-centered
     * only in follow mode.
     */
    private void setGPSMarkerEnabled(boolean isEnabled, Coordinate location, boolean followGPSMode) {
        map.setPositionEnabled(isEnabled);
        if (isEnabled && location != null) {
            map.setPosition(ConvertHelper.CoordinateToLatLng(location));
        }
        if (isEnabled && followGPSMode && location != null) {
            map.setCenter(ConvertHelper.CoordinateToLatLng(location));
        }
    }

    /**
     * Turns the tilt display on or off and sets its position when enabled with a location.
     * followGPSMode has no effect here.
     */
    private void setTiltMarkerEnabled(boolean isEnabled, Coordinate location, boolean followGPSMode) {
        map.setTiltEnabled(isEnabled);
        if (isEnabled && location != null) {
            map.setPositionTilt(ConvertHelper.CoordinateToLatLng(location));
        }
    }

    @Override
    public boolean hasMyLocationMarker() {
        return myLocationMarkerPos != null;
    }

    /**
     * Each circle gets a random id that is not recorded in tmpObjects, so only clearing LAYER_TMP
     * removes it. The radius is truncated, so 2.9 draws as 2.
     */
    public void drawCircle(Coordinate location, int strokeColor, int fillColor, float radius) {
        Style style = new Style();
        style.addProperty(Style.Property.Weight, 1);
        style.addProperty(Style.Property.Color, strokeColor);
        style.addProperty(Style.Property.FillColor, fillColor);
        map.addCircleFeature(LAYER_TMP, UUID.randomUUID().toString(),
                ConvertHelper.CoordinateToLatLng(location), (int) radius, style);
    }

    /**
     * Unlike drawCircle, the radius is passed as a float, so fractional ring radii are kept. The
     * ring is black with no fill.
     */
    private void drawDistanceCircle(Coordinate location, double radius, int thickness) {
        Style style = new Style();
        style.addProperty(Style.Property.Weight, thickness);
        style.addProperty(Style.Property.Color, Color.BLACK);
        style.addProperty(Style.Property.FillColor, null);
        map.addCircleFeature(LAYER_ADDITIONAL_DISTANCE, UUID.randomUUID().toString(),
                ConvertHelper.CoordinateToLatLng(location), (float) radius, style);
    }


    @Override
    public void clearImageCache() {
        if (imageCach != null) {
            imageCach.clear();
        }
    }

    @Override
    public void drawImageToMap(BoundingBox box, byte[] data, UUID id, String layerId) {
        try {

            if (imageCach.get(id) == null) {
                long tmp = System.currentTimeMillis();
                byte[] bitmap = data;
                imageCach.put(id, data);
                long tmp2 = System.currentTimeMillis();
                map.addImageLayer(layerId, id.toString(), bitmap, box.toBounds());
                Log.d("IMAGE", "DRAWING: " + (System.currentTimeMillis() - tmp2) + " ms");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void setZoom(double zoomLvl) {
        map.setZoom(zoomLvl);
    }

    @Override
    public void setCenter(Coordinate position) {
        if (position != null) {
            map.setCenter(ConvertHelper.CoordinateToLatLng(position));
        } else {
            Logger.warning("Not able to set center point to null!");
        }
    }


    @Override
    public Coordinate getMapCenterCoordinate() {
        try {
            if (map.getCenter() != null) {
                return ConvertHelper.LatLngToCoordinate(map.getCenter());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public void animateToBox(BoundingBox boundingBox) {
        if (boundingBox != null && boundingBox.getTopLeft() != null && boundingBox.getBottomRight() != null) {
            map.zoomToBoxBounds(ConvertHelper.CoordinateToLatLng(boundingBox.getTopLeft()), ConvertHelper.CoordinateToLatLng(boundingBox.getBottomRight()));
        }
    }

    @Override
    public void zoomStepIn() {
        map.zoomIn();
    }

    @Override
    public void zoomStepOut() {
        map.zoomOut();
    }

    @Override
    public void drawCircleConstructionOverlay() {
        clearLayerData(MapEngineHandler.LAYER_TMP);
        clearLayerData(MapEngineHandler.LAYER_EDIT);
        CircleConstruction circleConstruction = GeoDataHandler.getInstance().getCurrentCircleConstruction();

        for (GeoObjectView overlay : circleConstruction.getCalculatedObjects()) {
            try {

                drawObjectOverlay(overlay);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // draw line from center to circle location
        drawLine(circleConstruction.getReferenceObject().getCenterPoint(),
                circleConstruction.getCalculatedObjects().get(0).getCenterPoint(), context.getResources().getColor(R.color.Orange), 3, true);
    }

    /**
     * The labels go into LAYER_TMP under an empty id. Their description text is added only from
     * zoom 19, and nothing is drawn when the collection is null.
     */
    public void drawTextOverlays(GeoObjectCategory category, List<GeoObjectView> textFeatures) {
        try {
            JSONObject collection = getCollectionForObjects(category, textFeatures, 7);
            if (collection != null) {
                map.addTextFeature(LAYER_TMP, "", collection.toString(), getStyleForCategory(category, 7));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void drawTmpMarker(Coordinate coordinate, int resourceColor) {
        drawTmpMarker(coordinate, resourceColor, TMPMARKER1_ID);
    }

    /**
     * The color is handed straight to MapHelper.getBitmapForPoint. Any marker with the same id is
     * removed first, so each call moves the marker instead of adding another. The id is recorded
     * in tmpObjects.
     */
    public void drawTmpMarker(Coordinate coordinate, int resourceColor, String id) {
        Bitmap imagePoint = MapHelper.getBitmapForPoint(context, resourceColor);
        if (imagePoint != null && coordinate != null) {
            LatLng drawPoint = ConvertHelper.CoordinateToLatLng(coordinate);
            map.removeObjectFromLayer(LAYER_TMP, id);
            map.addImageMarker(LAYER_TMP, id, drawPoint, imagePoint, imagePoint.getWidth(), null, false, false);
            addToTmp(id);
            map.getMapView().getView().refreshDrawableState();
        } else {
            Logger.warning("Temp marker could not be drawn because of null center point!");
        }
    }

    /**
     * Renders the drawable at its intrinsic size into an ARGB_8888 bitmap. Drawables without an
     * intrinsic size report -1, and createBitmap then throws IllegalArgumentException.
     */
    private Bitmap getBitmap(Drawable drawable) {
        Bitmap bitmap = null;
        bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth()
                , drawable.getIntrinsicHeight()
                , Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    @Override
    public double getZoomLevel() {
        if(currentZoomLvl == 0) {
            try {
                currentZoomLvl = map.getZoom();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return currentZoomLvl;
    }

    @Override
    public BoundingBox getBoundingBox() {
        return BoundingBox.fromBounds(map.getBounds());
    }

    @Override
    public void setTransparency(double transparencyPercent) {
        map.setTransparency(transparencyPercent);
    }

    @Override
    public boolean getIsLocked() {
        // This controller never reports itself as locked.
        return false;
    }

    public BridgeMap getMap() {
        return map;
    }

    public void refresh() {
        map.getMapView().getView().refreshDrawableState();
    }

    /**
     * Connection type 1 adds a WMS layer named after the service layer. With OAuth and no token, a
     * token is fetched asynchronously and the layer is added when message 100 arrives. Otherwise
     * the existing token or basic-auth string is used, or a plain layer with the service's native
     * zoom range. Type 4 requests WFS features and type 2 adds WMTS. Other types draw nothing.
     */
    public void showMapServiceLayer(final MapService service, BoundingBox boundingBox) {
        // connection types: 1 = WMS, 2 = WMTS, 4 = WFS
        if (service.getConnection().getConnectionType() == 1) {
            if (service.getConnection().hasOAuth()) {
                if (TextUtils.isEmpty(service.getAccessToken())) {
                    new WebServiceMapConnections(service, new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (msg.what == 100) {
                                map.addSecureWMSLayer(service.getLayerName(), service.getConnection().getUrl(), service.getLayerName(),
                                        "image/png", service.getAccessToken());
                            }
                            return true;
                        }
                    })).execute();
                } else {
                    map.addSecureWMSLayer(service.getLayerName(), service.getConnection().getUrl(), service.getLayerName(), "image/png", service.getAccessToken());
                }
            } else if (!TextUtils.isEmpty(service.getConnection().getBaseAuth())) {
                map.addSecureWMSLayer(service.getLayerName(), service.getConnection().getUrl(), service.getLayerName(), "image/png", service.getConnection().getBaseAuth());
            } else {
                map.addWMSLayer(service.getLayerName(), service.getConnection().getUrl(), service.getLayerName(), "image/png", service.getZoomMinNative(), service.getZoomMaxNative());
            }

        } else if (service.getConnection().getConnectionType() == 4) {
            requestWFS(service, boundingBox);
        } else if (service.getConnection().getConnectionType() == 2) {
            map.addWMTSLayer(service.getLayerName(), service.getConnection().getUrl(), service.getLayerName(), "image/png");
        }
    }

    /**
     * The Handler is built with the calling thread's Looper, so this must be called from a thread
     * that has one. On message 200 the previous WFS layer is removed and the response string is
     * drawn as orange features under a new id, such as "roads0" and then "roads1". Only the latest
     * response stays visible.
     */
    public void requestWFS(final MapService service, BoundingBox boundingBox) {
        new WebServiceMapConnections(service, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 200) {
                    removeWMSLayer(service);
                    Style style = new Style();
                    style.addProperty(Style.Property.Weight, MapHelper.getDpiFromPixel(context, MAP_POINT_WIDTH_PX));
                    style.addProperty(Style.Property.Color, context.getResources().getColor(R.color.Orange));
                    service.setCurrentLayerId(service.getLayerName() + mapServiceCounter);
                    mapServiceCounter++;
                    map.addFeature(service.getCurrentLayerId(), service.getCurrentLayerId(), msg.getData().getString("OBJECT"), style);
                }
                return true;
            }
        }), boundingBox).execute();
    }

    /**
     * WFS layers are removed by their current generated id. Other services are removed by layer
     * name, which is the id showMapServiceLayer used.
     */
    public void removeWMSLayer(MapService service) {
        if (service.getConnection().getConnectionType() == 4) {
            map.removeLayer(service.getCurrentLayerId());
        } else {
            map.removeLayer(service.getLayerName());
        }
    }

    public void addMBTiles() {
        // The MBTiles layer takes its zoom range from the loaded MBTiles database.
        map.addMBTiles(LAYER_MBTILES, MBTileHandler.getInstance().getMinZoom(), MBTileHandler.getInstance().getMaxZoom());
    }

    public void addVectorTile(String tileProvider, String styleJson) {
        map.addVectorLayer(LAYER_VECTOR_TILE, tileProvider, styleJson);
    }

    /**
     * If no database is open yet, it opens the last used path from preferences, when one is
     * stored. It returns whether a database is open afterwards, and false when the path is empty.
     */
    public boolean checkMBTiles() {
        String lastUsed = PreferenceManager.getDefaultSharedPreferences(context).getString("MBTILES_FILEPATH", "");
        if (!MBTileHandler.getInstance().isInit() && !TextUtils.isEmpty(lastUsed)) {
            MBTileHandler.getInstance().initDB(lastUsed, context);
        }
        if (MBTileHandler.getInstance().isInit()) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Only the map layers are cleared. tmpObjects and editLayerObjects keep their ids.
     */
    public void clearAllLayers() {
        clearLayer(LAYER_OBJ);
        clearLayer(LAYER_EDIT);
        clearLayer(LAYER_IMAGES);
        clearLayer(LAYER_MBTILES);
        clearLayer(LAYER_VECTOR_TILE);
        clearLayer(LAYER_LINE);
    }
    private void addToTmp(String objectId) {
        addToTmp(objectId, LAYER_TMP);
    }

    /**
     * An empty layer id counts as LAYER_TMP. LAYER_OBJ ids go to editLayerObjects, and other
     * layers, such as LAYER_EDIT and the tilt layers, are not recorded. Duplicate ids are added
     * only once.
     */
    private void addToTmp(String objectId, String layerId) {
        if(TextUtils.isEmpty(layerId) || layerId.equals(LAYER_TMP)) {
            if (tmpObjects == null) {
                tmpObjects = new ArrayList<>();
            }
            if(!tmpObjects.contains(objectId)) {
                tmpObjects.add(objectId);
            }
        } else if(!TextUtils.isEmpty(layerId) && layerId.equals(LAYER_OBJ)) {
            if (editLayerObjects == null) {
                editLayerObjects = new ArrayList<>();
            }
            if(!editLayerObjects.contains(objectId)) {
                editLayerObjects.add(objectId);
            }
        }
    }

    @Override
    public void clearLayerData(String layerId) {
        map.clearLayer(layerId);
        if (layerId.equals(LAYER_TMP)) {
            if (tmpObjects != null) {
                for (String id : tmpObjects) {
                    map.removeObjectFromLayer(LAYER_TMP, id);
                }
                tmpObjects = null;
            }
        } else if (layerId.equals(LAYER_EDIT)) {
            if (editLayerObjects != null) {
                for (String id : editLayerObjects) {
                    map.removeObjectFromLayer(LAYER_EDIT, id);
                }
                editLayerObjects = null;
            }
        }
    }

    public void removeObject(String layerId, String id) {
        map.removeObject(layerId, id);
    }

    public void clearLayer(String layerId) {
        map.clearLayer(layerId);
    }

    /**
     * TMPLINE_ID names the default drawLine line.
     */
    public void clearTmpMarkerAndLine() {
        // myLocationMarkerPos is not reset, so hasMyLocationMarker can still report true after the
        // marker is gone.
        removeFromTmp(TMPLINE_ID);
        removeFromTmp(MYPOS_ID);
    }

    /**
     * Only an id that was recorded is removed from the map. The list entry is removed after the
     * loop ends, so the list is never changed while it is being iterated, which would throw
     * ConcurrentModificationException.
     */
    private void removeFromTmp(String id) {
        if (tmpObjects != null) {
            boolean wasRemoved = false;
            for (String tmp : tmpObjects) {
                if (tmp.equals(id)) {
                    map.removeObjectFromLayer(LAYER_TMP, id);
                    wasRemoved = true;
                    break;
                }
            }
            if (wasRemoved) {
                tmpObjects.remove(id);
            }
        }
    }
}
