/*
 * Holds app-wide geo state in one lazily created instance: the current project and its bounds, the
 * project and external basemap objects in memory, cached category lists, the current inspection
 * task, the GPS fix and many mode flags. Category lists are read from DAOs on first use and cached
 * until a clear method or setter nulls them. addGeoObjectView saves the old lists in temp fields
 * so getGeoObjectCategories and getBasemapCategories can carry client visibility across a reload.
 * Object queries filter the in-memory lists by category visibility, zoom and bounding box, and
 * getHitObjects maps a tap to objects by geometry type. ExternalDataAsyncTask finds the external
 * tables on a background thread, and the Synfra helpers move base-line points between memory and
 * the database.
 */
package cydania.g360.cydania.logic;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import cydania.g360.activities.MomentApp;
import cydania.g360.bluetooth.BluetoothDataHandler;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.data.project.Project;
import cydania.g360.data.project.ProjectView;
import cydania.g360.data.task.ObjectAttribute;
import cydania.g360.data.task.TaskAddress;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.value.Item;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.db.daos.GeoObjectDao;
import cydania.g360.cydania.bluetooth.Stonex;
import cydania.g360.cydania.bluetooth.sensors.AbstractSensorRecord;
import cydania.g360.cydania.bluetooth.sensors.SensorRecord;
import cydania.g360.cydania.bluetooth.stonex.TiltData;
import cydania.g360.cydania.bluetooth.stonex.TiltRecordingMode;
import cydania.g360.cydania.bluetooth.stonex.TiltStatus;
import cydania.g360.cydania.construction.BoundingBox;
import cydania.g360.cydania.construction.Calculations;
import cydania.g360.cydania.construction.CircleConstruction;
import cydania.g360.cydania.construction.Construction;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.construction.SynfraConstruction;
import cydania.g360.cydania.daos.GeoExternalData;
import cydania.g360.cydania.helper.LocationUpdateManager;
import cydania.g360.cydania.helper.MapHelper;
import cydania.g360.logic.datahandler.FilterHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;
import com.google.maps.android.PolyUtil;
import cydania.g360.map.settings.MapDrawSettings;
import cydania.g360.util.CollectionHelper;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.FileHelper;
import cydania.g360.util.PreferenceHelper;
import cydania.g360.util.UnitHelper;

import dravaria.android.aMobis.db.DBException;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.UUIDHelper;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/*
 * GeoDataHandler - Class for handling global dataset objects, like geoObjectCategories,...
 * 
 */
public class GeoDataHandler {

    private final static String TAG = GeoDataHandler.class.getSimpleName();

    /**
     * Single shared instance, created by the first getInstance call. Every caller reads and writes
     * the same fields, so clearProjectData or clearInspectionData resets the state for all of
     * them.
     */
    private static GeoDataHandler instance = null;
    public static final double DISTANCE_ACTION_MY_POS_MIN_METERS = 1000;

    public static final double MOVE_POSITION_INTERVAL_METERS = 0.15;
    public static final int MAX_OBJECT_LOAD_COUNT = 5000;
    public static final int MAX__INSPECTION_PROJECT_FEATURE_LOAD_COUNT = 10000;
    public static final int MAX_OBJECT_POINT_COUNT = 10000;
    public static final int MAX_INSPECTION_OBJECTS_LOAD_COUNT = 1000;
    /**
     * Radius floor in metres. getObjectLoadingBoundingBox replaces a map box whose diagonal is
     * under twice this value (100 m) with a 50 m radius box around its center. A geocoded task in
     * a project without objects loads within 100 m of the task address.
     */
    public static final double MIN_LOADING_RADIUS_METER = 50.0;
    /**
     * Category names that getSynfraStartPoint, getSynfraEndPoint and isSynfraScetchPoint look up
     * with getGeoObjectCategoryByName; the base-line helpers find their start and end point
     * categories only by these names.
     */
    public static final String SYNFRA_STARTPOINT_NAME = "Nul";
    public static final String SYNFRA_ENDPOINT_NAME = "RP";
    public static final String SYNFRA_MEASURE_POINT = "Verblijfsobject";
    /**
     * Width of one rotation bucket in getRotationElement. Each bucket covers the range (rot -
     * 22.5, rot], so 360 degrees split into 16 such buckets.
     */
    public static final float ROTATION_DEGREE_PART = 22.5f;
    public static final int ZOOMLEVEL_SURROUNDING_OBJECTS = 16;
    public static final int ZOOMLEVEL_TEXT_FOR_LINES_POLYGONS = 17;
    /**
     * getVisibleObjectsInRange and getVisibleBasemapObjectsInRange show objects of any min-zoom
     * category at or above this zoom when their checkZoomLevel argument is true.
     */
    public static final int ZOOMLEVEL_POINT_OBJECTS = 19;
    public static final int ZOOMLEVEL_GPS_ACCURACY = 19;
    /**
     * Accuracy limits compared with a location accuracy multiplied by 100. They start at these
     * defaults, and setAccuracyLevles overwrites them from preferences and the project type. Above
     * the warning limit the cursor turns orange. Above the blocker limit it turns red, and
     * checkAutoRecordingForPosition refuses to record.
     */
    public float ACCURACY_WARNING_MAX = 500;
    public float ACCURACY_BLOCKER_MAX = 1000;
    /**
     * Set from the GEO_INSPECTION_DISTANCE_ACCURACY preference by setAccuracyLevles, with a
     * default of 50.
     */
    public float RECORDING_DISTANCE_ACCURACY = 50;
    /**
     * Tap tolerances returned by getHitDistanceForZoomLvl. The value shrinks as the zoom grows,
     * from 100000 at zoom 6 or lower down to 0.1 at zoom 26 and higher.
     */
    private static final float MAX_HIT_RADIUS_HIGH_ZOOM = 8;
    private static final float MAX_HIT_RADIUS_ULTRA_HIGH_ZOOM = 1;
    private static final float MAX_HIT_RADIUS_MEDIUM_ZOOM = 25;
    private static final float MAX_HIT_RADIUS_LOW_ZOOM = 100;
    private static final float MAX_HIT_RADIUS_VERYLOW_ZOOM = 500;
    private static final float MAX_HIT_RADIUS_ULTRA_LOW_ZOOM = 5000;
    private static final float MAX_HIT_RADIUS_ULTRA_MEGA_LOW_ZOOM = 10000;
    private static final float MAX_HIT_RADIUS_ULTRA_MEGA_ULTRA_LOW_ZOOM = 100000;
    private static final float MAX_HIT_RADIUS_VERYHIGH_ZOOM = 2;
    private static final float MAX_HIT_RADIUS_ULTRA_MEGA_HIGH_ZOOM = 0.25f;
    private static final float MAX_HIT_RADIUS_ULTRA_MEGA_ULTRA_HIGH_ZOOM = 0.1f;
    /**
     * Base value for getHitDistanceForMapProjectsZoomLvl, halved for every zoom level above 1.
     */
    private static final float MAX_HIT_RADIUS_MAP_PROJECT = 4000000;
    /**
     * Lowest zoom at which showExternalData lets external basemap objects show.
     */
    public static final int EXTERNAL_BASE_MAP_MIN_ZOOM = 1;

    /**
     * Cached categories of the current project. Null means getGeoObjectCategories reloads them
     * from the DAO on the next call. getRestrictedCategories can replace this list with its
     * project-type list.
     */
    private List<GeoObjectCategory> geoObjectCategories;
    /**
     * Cache of the project-type filtered list built by getRestrictedCategories. clearCategories,
     * addGeoObjectView and the clear methods reset it.
     */
    private List<GeoObjectCategory> restrictedGeoObjectCategories;
    /**
     * Cached basemap categories taken from the first external data table. The cache is only filled
     * while external data exists.
     */
    private List<GeoObjectCategory> basemapCategories;
    /**
     * Previous category lists, saved by addGeoObjectView just before it nulls the caches, so the
     * next reload can copy each category's client visibility across by id.
     */
    private List<GeoObjectCategory> tempGeoObjectCategories;
    private List<GeoObjectCategory> tempBasemapCategories;
    /**
     * Project objects in memory. The getters create it empty on first use and hand out the live
     * list.
     */
    private List<GeoObjectView> geoObjectViews;
    /**
     * External basemap objects in memory, each view marked as basemap by addToExternalGeoObjects.
     */
    private List<GeoObjectView> externalGeoObjectViews;
    /**
     * Cache for getAllCategories. setIncludeProjectCategories, clearProjectData and
     * clearInspectionData null it.
     */
    private List<GeoObjectCategory> allCategories;
    private List<ProjectView> projectList;
    /**
     * Inspection objects built once by getInspectionsGeoObjects and dropped by
     * clearInspectionData.
     */
    private List<GeoObjectView> geoInspectionObjectViews;
    private BoundingBox lastBoundingBoxQuery;
    /**
     * Last non-null viewport given to setMapViewPort. While it is null, getMapViewPort falls back
     * to the project bounds.
     */
    private BoundingBox mapViewPort;
    /**
     * Map box that setMapBoundingBox enlarges by ten percent of its half diagonal. Once data has
     * loaded, getObjectLoadingBoundingBox uses it as the loading area.
     */
    private BoundingBox mapBoundingBox;
    private GeoObjectView currentObject;
    private GeoObjectView objectToConnect;
    /**
     * Map from a UUID to a list of objects, created empty on first access and nulled by both clear
     * methods. getSearchObjectById reads one entry from it.
     */
    private HashMap<UUID, List<GeoObject>> searchIndex;
    /**
     * Per category id, a map from a search text to a list of result strings. getSearchResultsById
     * reads a single entry.
     */
    private HashMap<UUID, HashMap<String, List<String>>> searchResultIndex;
    private Construction currentConstruction;
    private CircleConstruction currentCircleConstruction;
    private SynfraConstruction synfraConstruction;
    private List<GeoObject> WFSData;
    private ProjectView currentProjectView;
    /**
     * While false, getObjectLoadingBoundingBox loads by project bounds or task address rather than
     * by the map box. clearProjectData and clearInspectionData set it back to false.
     */
    private boolean dataLoaded;
    private UUID mandatorId;
    /**
     * When true, an inspection's preferred feature classes no longer narrow
     * getGeoObjectCategories, getAllCategories or getGeoObjectCategoryById.
     */
    private boolean includeProjectCategories;
    /**
     * Device description built once by getDeviceRecord.
     */
    private SensorRecord deviceRecord;

    // next features
    private TaskSlot currentInspection;
    /**
     * List returned by getGeoTasks, created empty on first use.
     */
    private List<TaskSlot> geoTasks;
    private TaskDataHandler taskDataHandler;

    // status
    private Uri imageURL;
    private boolean lineModeEnabled;
    private boolean placeObjectEnabled;
    private boolean placeManualEnabled;
    private boolean chooseObjectToConnect;
    private boolean autoRecording;
    /**
     * Set by checkAutoRecordingForPosition when it asks for a point. While it stays true, that
     * check returns false, until a caller passes false to setAutoRecHandlingPoint.
     */
    private boolean autoRecHandlingPoint;
    private boolean chooseObjectPointEnabled;
    private boolean parallelLineMode;
    private boolean mapLockEnabled;

    // measurement
    private boolean measureEnabled;
    private boolean measureLinkPosition;
    /**
     * Backing flag that isStakeModeEnabled reads and setStakeModeEnabled writes.
     */
    private boolean stackModeEnabled;

    // bluetooth
    private boolean stakeModeEnabled;
    private boolean locationNMEAReceiving = false;
    private boolean locationTrimbleReceiving = false;
    private boolean locationPPMReceiving = false;
    private boolean locationManagerReceiving = false;

    //location update manager
    private LocationUpdateManager locationUpdateManager;

    /**
     * Offset that saveParallelFeatures passes to MapHelper.movePoint for each parallel line. A
     * value of 0 copies the points unchanged.
     */
    private double parallelLineDistance;
    /**
     * Set once ExternalDataAsyncTask has run its discovery, so later tasks skip it. A DBException
     * during discovery resets it, so a later run tries again.
     */
    private boolean externalDataChecked;
    /**
     * Set when the publication named by the GeoBaseMapPublicationName property has a sync object.
     * hasExternalGeoData and needReloadGeoObjects read it.
     */
    private boolean hasExternalPublication;

    /**
     * Start and end point views that backUpCurrentBaseLine removed from memory, kept so
     * restoreLastBaseLine can put them back.
     */
    private List<GeoObjectView> lastBaseLine;

    // location
    private Location gpsLocation;
    private float currentDepth = 0;

    private Coordinate lastCenterPoint;
    /**
     * Last recorded point. checkAutoRecordingForPosition measures the distance from it and does
     * not trigger while it is null.
     */
    private Coordinate lastRecordingPoint;
    private Coordinate placeCoordinate;
    private long lastRedrawCheck;
    /**
     * Fixes collected for averaging. getAverageFromCoordinateList returns their mean only when
     * their count equals the configured number.
     */
    private List<Coordinate> coordinateList;

    // parallel lines
    private List<GeoObjectCategory> parallelLineCats;

    // external data
    private volatile List<GeoExternalData> externalData;

    // map style
    private MapDrawSettings mapDrawSettings;


    // SINGLETON
    public static GeoDataHandler getInstance() {
        // The first call creates the instance, and every later call returns that same object.
        if (instance == null) {
            instance = new GeoDataHandler();
        }
        return instance;
    }

    /*
    Antenna Height
     */

    public static boolean isAntennaHeightEnabled(Context context) {
        // Enabled only when the global antenna height preference is non-zero. The local override
        // that getCurrentAntennaHeight prefers does not count here.
        return PreferenceHelper.getFloat(context, "GEO_ANTENNA_HEIGHT", 0) != 0;
    }

    public static float getCurrentAntennaHeight(Context context) {
        // -1 marks "no local value". Any stored local value of 0 or more, including 0, overrides
        // the global height; otherwise the global height is used, and it defaults to 0.
        float f = PreferenceHelper.getFloat(context, "GEO_ANTENNA_HEIGHT_LOCAL", -1);
        if (f >= 0) {
            return f;
        }
        return PreferenceHelper.getFloat(context, "GEO_ANTENNA_HEIGHT", 0);
    }

    public static String getCurrentAntennaHeightString(Context context) {
        double antenna = getCurrentAntennaHeight(context);
        UnitHelper.Unit unit = UnitHelper.getCurrentSetUnit(context);

        // A DecimalFormat with US symbols always uses a dot and two decimals, so 1.5 becomes 1.50.
        // The height is first converted by UnitHelper.ensureUnits, and the unit label is appended.
        DecimalFormat format = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
        return format.format(UnitHelper.ensureUnits(antenna, unit)) + UnitHelper.lengthUnit(unit);
    }

    /*
    Location Manager Status
     */

    public boolean isLocationManagerReceiving() {
        return locationManagerReceiving;
    }

    public void setLocationManagerReceiving(boolean locationManagerReceiving) {
        this.locationManagerReceiving = locationManagerReceiving;
    }

    public boolean isLocationPPMReceiving() {
        return locationPPMReceiving;
    }

    public void setLocationPPMReceiving(boolean locationPPMReceiving) {
        this.locationPPMReceiving = locationPPMReceiving;
    }

    public boolean isLocationNMEAReceiving() {
        return locationNMEAReceiving;
    }

    public void setLocationNMEAReceiving(boolean locationNMEAReceiving) {
        this.locationNMEAReceiving = locationNMEAReceiving;
    }

    public boolean isLocationTrimbleReceiving() {
        return locationTrimbleReceiving;
    }

    public void setLocationTrimbleReceiving(boolean locationTrimbleReceiving) {
        this.locationTrimbleReceiving = locationTrimbleReceiving;
    }

    /*
    Speed Limit
     */

    public static float getCurrentSpeedLimit(Context context) {
        // Only a local value of 0 or more counts. When nothing is stored (default -1), the speed
        // limit is 0.
        float f = PreferenceHelper.getFloat(context, "GEO_SPEED_LIMIT_LOCAL", -1);
        if (f >= 0) {
            return f;
        }
        return 0f;
    }

    public void setLocationUpdateManager(LocationUpdateManager locationUpdateManager) {
        this.locationUpdateManager = locationUpdateManager;
    }

    public LocationUpdateManager getLocationUpdateManager() {
        return locationUpdateManager;
    }

    public static String getCurrentSpeedLimitString(Context context) {
        double speed = getCurrentSpeedLimit(context);
        UnitHelper.Unit unit = UnitHelper.getCurrentSetUnit(context);

        // Same formatting as the antenna height, but with speed conversion and speed unit label,
        // e.g. 2.345 in the current unit prints as 2.35 followed by the label.
        DecimalFormat format = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
        return format.format(UnitHelper.ensureSpeedUnits(speed, unit)) + UnitHelper.speedUnit(unit);
    }

    public static void saveCurrentAntennaHeight(float height, Context context) {
        // Writes the local value that getCurrentAntennaHeight prefers over the global height.
        PreferenceHelper.saveFloat(context, "GEO_ANTENNA_HEIGHT_LOCAL", height);
    }

    public static void saveCurrentSpeedLimit(float height, Context context) {
        // Writes the local value that getCurrentSpeedLimit reads; the float parameter is stored as
        // the speed limit.
        PreferenceHelper.saveFloat(context, "GEO_SPEED_LIMIT_LOCAL", height);
    }

    /*
    Auto recording distance
     */

    public static float getCurrentAutoRecDistance(Context context) {
        // A non-zero local float wins. A local value of 0, whether unset or stored, falls back to
        // the global integer setting, so a local distance of 0 cannot take effect.
        float f = PreferenceHelper.getFloat(context, "GEO_POINT_AUTO_RECORDING_LOCAL");
        if (f != 0) {
            return f;
        }
        return PreferenceHelper.getInt(context, "GEO_POINT_AUTO_RECORDING");
    }
    /*
    Max Tilt Angle
     */

    public static float getCurrentMaxTiltAngle(Context context) {
        // A stored 0, which is also the unset case, falls back to 30 degrees, so the maximum tilt
        // is never reported as 0.
        float f = PreferenceHelper.getFloat(context, "TILT_ANGLE_MAX");
        if (f != 0) {
            return f;
        }
        return 30;
    }

    public static String getCurrentAutoRecDistanceString(Context context) {
        double distance = getCurrentAutoRecDistance(context);
        UnitHelper.Unit unit = UnitHelper.getCurrentSetUnit(context);

        // Same two-decimal US formatting as the antenna height, applied to the auto recording
        // distance after unit conversion.
        DecimalFormat format = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
        return format.format(UnitHelper.ensureUnits(distance, unit)) + UnitHelper.lengthUnit(unit);
    }

    public static void saveCurrentAutRecDistance(float distance, Context context) {
        PreferenceHelper.saveFloat(context, "GEO_POINT_AUTO_RECORDING_LOCAL", distance);
    }

    public static String getCurrentTiltAngleString(Context context) {
        double tilt = getCurrentMaxTiltAngle(context);

        // The pattern #00.0 pads to two integer digits and one decimal, so 5 becomes 05.0° and 30
        // becomes 30.0°.
        DecimalFormat format = new DecimalFormat("#00.0", new DecimalFormatSymbols(Locale.US));
        return format.format(tilt) + "°";
    }

    public static void SetMaxTiltAngle(float angle, Context context) {
        // The angle is always stored first. It is pushed to the Bluetooth handler's tilt device
        // only when a device is connected and the handler returns one; otherwise only the
        // preference changes.
        PreferenceHelper.saveFloat(context, "TILT_ANGLE_MAX", angle);
        Stonex stonex = BluetoothDataHandler.getInstance().getStonex();
        if (BluetoothDataHandler.getInstance().isDeviceConnected() && stonex != null) {
            stonex.setMaxTiltLevel(angle);
        }
    }

    /*
    Show other objects map settings
     */
    public static boolean getShowOtherObjectsSetting(Context context) {
        // Read from the default shared preferences, with false when unset.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("SHOW_SURROUNDING_OBJECTS", false);
    }

    public static void saveShowOtherObjectsSetting(boolean show, Context context) {
        PreferenceHelper.saveBoolean(context, "SHOW_SURROUNDING_OBJECTS", show);
    }

    /*
    role: collector
     */
    public static boolean isCollector(Context context) {
        // Permission to edit objects or permission to create them is enough for the user to count
        // as a collector.
        return MomentApp.getBooleanSetting("GEO_ALLOW_EDIT_OBJECTS", context) || MomentApp.getBooleanSetting("GEO_ALLOW_NEW_OBJECTS", context);
    }

    public static List<GeoObjectView> getRotationElement(float rot, List<GeoObjectView> objectList) {
        // Returns the objects whose rotation lies in the bucket (rot - 22.5, rot]. For example,
        // rot 45 keeps 30 and 45 but not 22.5 or 50. With rot 0, the first test keeps a rotation
        // of exactly 0, and the range test still keeps values in (-22.5, 0].
        List<GeoObjectView> toReturn = new ArrayList<GeoObjectView>();

        for (GeoObjectView geoObject : objectList) {
            if ((rot == 0 && geoObject.getGeoObject().getRotation_degree() == 0) ||
                    (geoObject.getGeoObject().getRotation_degree() <= rot && geoObject.getGeoObject().getRotation_degree() > rot-ROTATION_DEGREE_PART)) {
                toReturn.add(geoObject);
            }
        }

        return toReturn;
    }

    public static boolean hasRotationDegrees(List<GeoObjectView> objectList) {
        // True as soon as one object has a rotation above 0. An empty list, or one where every
        // rotation is 0 or below, gives false.
        boolean toReturn = false;

        for (GeoObjectView view : objectList) {
            if (view.getGeoObject().getRotation_degree() > 0) {
                toReturn = true;
                break;
            }
        }

        return toReturn;
    }

    public boolean isMapLockEnabled() {
        return mapLockEnabled;
    }

    public void setMapLockEnabled(boolean mapLockEnabled) {
        this.mapLockEnabled = mapLockEnabled;
    }

    // measure
    public boolean isMeasureEnabled() {
        return measureEnabled;
    }

    public void setMeasureEnabled(boolean measureEnabled) {
        // Turning measuring off also clears position linking, so a link cannot outlive measure
        // mode.
        this.measureEnabled = measureEnabled;
        if (!measureEnabled) {
            setMeasureLinkPosition(false);
        }
    }

    public boolean isMeasureLinkPosition() {
        return measureLinkPosition;
    }

    public void setMeasureLinkPosition(boolean measureLinkPosition) {
        this.measureLinkPosition = measureLinkPosition;
    }

    public boolean isStakeModeEnabled() {
        return stackModeEnabled;
    }

    public void setStakeModeEnabled(boolean stakeModeEnabled) {
        // Stake mode drives both measure flags. Enabling it turns on measuring and position
        // linking; disabling it turns both off, whatever they were before.
        this.stackModeEnabled = stakeModeEnabled;
        this.measureEnabled = stakeModeEnabled;
        this.measureLinkPosition = stakeModeEnabled;
    }

    public MapDrawSettings getMapDrawSettings() {
        // Created lazily with default settings. After clearMapDrawSettings, the next call builds a
        // fresh default instance.
        if (mapDrawSettings == null) {
            mapDrawSettings = new MapDrawSettings();
        }
        return mapDrawSettings;
    }

    public void clearMapDrawSettings() {
        mapDrawSettings = null;
    }

    public ProjectView getCurrentProjectView() {
        return currentProjectView;
    }

    public boolean isProjectAssigned(UUID projectId) {
        // True when a project-to-user row exists for this project id.
        return DaoFactory.getInstance().createProject2UserDao().getByGuid("projct_oid", projectId) != null;
    }

    public void setCurrentProjectView(ProjectView currentProjectView) {
        this.currentProjectView = currentProjectView;
    }

    public UUID getCurrentProjectId() {
        if (currentProjectView != null) {
            return currentProjectView.getProject().getId();
        }
        return null;
    }

    public void clearProjectData() {
        // Resets everything scoped to the project: categories, loaded objects, search indexes and
        // both constructions are dropped, so the next access reloads them. The project list, the
        // inspection, the GPS fix and the mode flags are kept.
        this.currentProjectView = null;
        this.geoObjectCategories = null;
        this.restrictedGeoObjectCategories = null;
        this.geoObjectViews = null;
        this.externalGeoObjectViews = null;
        this.allCategories = null;
        this.lastBoundingBoxQuery = null;
        this.lastCenterPoint = null;
        this.currentObject = null;
        this.searchIndex = null;
        this.searchResultIndex = null;
        this.currentConstruction = null;
        this.currentCircleConstruction = null;
        this.dataLoaded = false;
        this.includeProjectCategories = false;
    }

    public static GeoObjectView getFeatureFromList(List<GeoObjectView> geoList, UUID featureId) {

        GeoObjectView toReturn = null;

        // Returns the first view whose object id equals featureId. A null list or no match gives
        // null.
        if (geoList != null) {
            for (GeoObjectView obj : geoList) {
                if (obj.getObjectId().equals(featureId)) {
                    toReturn = obj;
                    break;
                }
            }
        }
        return toReturn;
    }

    // this does not load the project bounds from db
    public List<ProjectView> getProjectList() {
        // Never returns null. The list holds only what setProjectList or callers added; nothing is
        // loaded here.
        if (projectList == null) {
            projectList = new ArrayList<>();
        }
        return projectList;
    }

    public void setProjectList(List<ProjectView> projectList) {
        this.projectList = projectList;
    }

    // this does not load the project bounds from db
    public ProjectView getProjectById(UUID id) {
        // Linear search of the in-memory project list; null when no project has this id.
        for (ProjectView projectView : getProjectList()) {
            if (projectView.getProject().getId().equals(id)) {
                return projectView;
            }
        }
        return null;
    }

    public static int countNodesFromGeoObjects(List<GeoObjectView> geoObjectViews) {
        // Sums the stored point count of each object, so lines of 4 and 6 points give 10. An empty
        // list gives 0.
        int nodeCount = 0;
        for (GeoObjectView geoObjectView : geoObjectViews) {
            nodeCount += geoObjectView.getGeoObject().getPoint_count();
        }
        return nodeCount;
    }


    public BoundingBox getMapBoundingBox() {
        return mapBoundingBox;
    }

    public void setCurrentProject(Project project) {
        // A null project leaves the current project view unchanged. Otherwise the current view is
        // always replaced by a new ProjectView, even for the same project.
        if (project != null) {
            BoundingBox projectBounds = null;
            // Bounds are reloaded when there is no current view, the project id changes, or the
            // current view has no bounds for the current GPS point. Otherwise the existing bounds
            // are reused for the new view.
            if (currentProjectView == null || (currentProjectView.getProject() != null && !currentProjectView.getProject().getId().equals(project.getId())) || currentProjectView.getProjectBounds(getGpsPointFromLocation()) == null) {
                GeoObjectDao geoObjectDao = DaoFactory.getInstance().createGeoObjectDao();
                projectBounds = geoObjectDao.getProjectBounds(project.getId());
                // Fallback when the stored bounds are missing, empty or invalid. If both center
                // values are non-zero, a zoom-10 box is built around the project center; otherwise
                // the box spans longitude -180 to 180 and latitude -85 to 85.
                if (projectBounds == null || projectBounds.isEmptyBounds() || !projectBounds.isValidBox()) {
                    //set fallback impl.
                    if (project.getCenter_latitude() != 0 && project.getCenter_longitude() != 0) {
                        // Coordinate takes longitude first (X) and latitude second (Y), matching
                        // the LatLng(Y, X) conversions further down.
                        Coordinate centerPoint = new Coordinate(project.getCenter_longitude(), project.getCenter_latitude());
                        projectBounds = MapHelper.createBoundingBoxForZoomLvl(10, centerPoint);
                    } else {
                        projectBounds = new BoundingBox(new Coordinate(-180.00f, 85.0f), new Coordinate(180.0f, -85.0f));
                    }
                }
            } else {
                projectBounds = currentProjectView.getProjectBounds(null);
            }
            currentProjectView = new ProjectView(project, projectBounds);
        }
    }

    public BoundingBox getMapViewPort() {
        // A viewport set through setMapViewPort wins. Without one, the project bounds are used,
        // and with no project null is returned.
        if (mapViewPort != null) {
            return mapViewPort;
        } else {
            if (getCurrentProjectView() == null) {
                return null;
            }
            return getCurrentProjectView().getProjectBounds(getGpsPointFromLocation());
        }
    }

    public BoundingBox getObjectLoadingBoundingBox() {
        BoundingBox boundingBox = null;
        // Before data is loaded: a project with no objects whose inspection is geocoded loads
        // within a 100 m radius of the task address; any other project uses its bounds.
        if (getInstance().getCurrentProjectView() != null && !dataLoaded) {
            if (getInstance().getCurrentProjectView().getProjectObjectCount() == 0 && getInstance().getCurrentInspection() != null && getInstance().getCurrentInspection().isGeocoded()) {
                TaskAddress address = getInstance().getCurrentInspection().getTask().getTaskAddress();
                Coordinate taskCoordinate = new Coordinate(address.getLongitude(), address.getLatitude());
                boundingBox = MapHelper.setRadius(taskCoordinate, MIN_LOADING_RADIUS_METER * 2);
            } else if (getInstance().getCurrentProjectView() != null) {
                boundingBox = getInstance().getCurrentProjectView().getProjectBounds(getGpsPointFromLocation());
            }

        } else {
            boundingBox = mapBoundingBox;
            // After loading, the stored map box is used. If its diagonal is under 100 m, it is
            // widened to a 50 m radius around its center, so a 60 m diagonal becomes a 50 m radius
            // box.
            if (boundingBox != null && boundingBox.getDiagonalLengthInMeters() < MIN_LOADING_RADIUS_METER * 2) {
                boundingBox = MapHelper.setRadius(mapBoundingBox.getCenterPoint(), MIN_LOADING_RADIUS_METER);
            }
            // With no map box yet, the project bounds are used, which requires a current project
            // view.
            if (boundingBox == null) {
                boundingBox = getInstance().getCurrentProjectView().getProjectBounds(getGpsPointFromLocation());
            }
        }
        return boundingBox;
    }

    public BoundingBox getLastBoundingBoxQuery() {
        return lastBoundingBoxQuery;
    }

    public void setLastBoundingBoxQuery(BoundingBox lastBoundingBoxQuery) {
        this.lastBoundingBoxQuery = lastBoundingBoxQuery;
    }

    public void reloadProjectBounds() {
        if (currentProjectView != null) {
            GeoObjectDao geoObjectDao = DaoFactory.getInstance().createGeoObjectDao();
            // Replaces the current view's bounds with the DAO value, which may be null, without
            // building a new ProjectView.
            currentProjectView.setProjectBounds(geoObjectDao.getProjectBounds(getCurrentProjectId()));
        }
    }

    public GeoObjectView getCurrentObject() {
        return currentObject;
    }

    /**
     * Hands out the live list, so adding or removing through it changes the shared state that
     * every visibility and hit query reads.
     */
    public List<GeoObjectView> getGeoObjects() {
        if (geoObjectViews == null) {
            geoObjectViews = new ArrayList<>();
        }
        return geoObjectViews;
    }

    public GeoObjectView getObjectToConnect() {
        return objectToConnect;
    }

    public void setObjectToConnect(GeoObjectView objectToConnect) {
        this.objectToConnect = objectToConnect;
    }

    public List<GeoObjectView> getVisibleImageObjects(UUID catID) {
        List<GeoObjectView> toReturn = new ArrayList<>();
        // Looks through both the project objects and the external objects of the category and
        // keeps only the image-type ones.
        List<GeoObjectView> visibleForCat = getGeoObjectsByCategoryId(catID);

        for (GeoObjectView objectView : visibleForCat) {
            if (objectView.getGeoObject().isImageType()) {
                toReturn.add(objectView);
            }
        }
        return toReturn;
    }

    public static List<GeoObjectView> getFeaturesHavingObjectState(String key, List<GeoObjectView> objectViewList) {
        List<GeoObjectView> toReturn = new ArrayList<>();

        for (GeoObjectView geoObjectView : objectViewList) {
            // Matches the state color attribute exactly. Objects with a null or empty attribute
            // never match.
            if (!TextUtils.isEmpty(geoObjectView.getGeoObject().getStateColorAttribute())) {
                if (key.equals(geoObjectView.getGeoObject().getStateColorAttribute())) {
                    toReturn.add(geoObjectView);
                }
            }
        }
        return toReturn;
    }

    public static List<GeoObjectView> getFeaturesHavingObjectState(Item item, List<GeoObjectView> objectViewList) {
        List<GeoObjectView> toReturn = new ArrayList<>();

        for (GeoObjectView geoObjectView : objectViewList) {
            ObjectAttribute objectState = geoObjectView.getGeoObject().getAttributeObjectState();
            if (objectState != null) {
                // An object matches when its object state key equals either the item's key or the
                // item's id converted with Objects.toString.
                if (objectState.getKey().equals(item.getiKey()) || objectState.getKey().equals(Objects.toString(item.getId()))) {
                    toReturn.add(geoObjectView);
                }
            }
        }
        return toReturn;
    }

    /**
     * Complement of the item match for a set of items. It returns objects with no object state at
     * all, or whose state key matches none of the items by key or by id.
     */
    public static List<GeoObjectView> getFeaturesWithoutObjectState(List<GeoObjectView> objectViewList, List<Item> objectStateItems) {
        List<GeoObjectView> toReturn = new ArrayList<>();

        for (GeoObjectView geoObjectView : objectViewList) {
            ObjectAttribute objectState = geoObjectView.getGeoObject().getAttributeObjectState();
            if (objectState != null) {
                boolean isMatching = false;

                for (Item item : objectStateItems) {
                    if (objectState.getKey().equals(item.getiKey()) || objectState.getKey().equals(Objects.toString(item.getId()))) {
                        isMatching = true;
                        break;
                    }
                }

                if(!isMatching) {
                    toReturn.add(geoObjectView);
                }
            } else {
                toReturn.add(geoObjectView);
            }
        }
        return toReturn;
    }

    public List<GeoObjectView> getGeoObjectsFromCategory(List<GeoObjectView> views, GeoObjectCategory category) {
        List<GeoObjectView> toReturn = new ArrayList<>();

        for (GeoObjectView view : views) {
            // Filters by category id only. Each object in the list must have a non-null category
            // id.
            if (view.getGeoObject().getCategory_id().equals(category.getId())) {
                toReturn.add(view);
            }
        }
        return toReturn;
    }

    public void setMapBoundingBox(BoundingBox box) {
        if (box != null) {
            // Enlarges the box: the radius is half the diagonal plus ten percent. For example, a
            // 200 m diagonal gives 100 + 10 = 110 m around the center. A null box keeps the
            // previous one.
            float radius = box.getDiagonalLengthInMeters()/2;
            mapBoundingBox = MapHelper.setRadius(box.getCenterPoint(), (radius + radius / 10));
        }
    }

    public boolean removeGeoObjectView(GeoObjectView objectView) {
        // The object is marked inactive before removal, even when it turns out not to be in the
        // list.
        objectView.getGeoObject().setActive(false);
        boolean worked = getGeoObjects().remove(objectView);
        // If equals finds no match, the first view with the same object id is removed instead. The
        // result reports whether either way removed something.
        if (!worked) {
            Iterator<GeoObjectView> viewIterator = getGeoObjects().iterator();
            while (viewIterator.hasNext()) {
                if (viewIterator.next().getObjectId().equals(objectView.getObjectId())) {
                    worked = true;
                    viewIterator.remove();
                    break;
                }
            }
        }
        return worked;
    }

    private static GeoObjectView getLatestCreatedGeoObjectView(List<GeoObjectView> geoObjectViews) {
        GeoObjectView toReturn = null;

        for (GeoObjectView objectView : geoObjectViews) {
            // Keeps the view with the greatest creation date; on a tie the earlier one stays. An
            // empty list gives null.
            if (toReturn == null || objectView.getGeoObject().getDate_created() > toReturn.getGeoObject().getDate_created()) {
                toReturn = objectView;
            }
        }

        return toReturn;
    }

    public void setMapViewPort(BoundingBox mapViewPort) {
        // A null viewport is ignored, so this setter cannot clear the viewport.
        if (mapViewPort != null) {
            this.mapViewPort = mapViewPort;
        }
    }

    public List<GeoObjectView> getGeoObjectsFromCategory(List<GeoObjectView> geoObjects, GeoObjectCategory category, int type) {
        List<GeoObjectView> toReturn = new ArrayList<>();

        for (GeoObjectView view : geoObjects) {
            // Both the category id and the geometry type must match.
            if (view.getGeoObject().getCategory_id().equals(category.getId()) && view.getGeoObject().getType() == type) {
                toReturn.add(view);
            }
        } return toReturn;
    }

    public GeoObjectView getClosestObjectFromPoint(Coordinate coordinate, List<GeoObjectView> geoObjectViews) {
        long timestamp = System.currentTimeMillis();
        GeoObjectView toReturn = null;
        double minDistance = 0;
        // Linear scan for the smallest distance. Objects whose distance computation throws are
        // printed and skipped; an empty list gives null.
        for (GeoObjectView geoObjectView : geoObjectViews) {
            try {
                double distance = geoObjectView.getDistanceFromPoint(coordinate);
                if (toReturn == null || distance < minDistance) {
                    minDistance = distance;
                    toReturn = geoObjectView;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return toReturn;
    }

    public List<GeoObjectView> getGeoObjectsForParentObject(UUID parentId) {
        ArrayList<GeoObjectView> toReturn = new ArrayList<>();
        // Collects every project object whose parent id equals parentId; objects without a parent
        // are skipped.
        for (GeoObjectView objectView : getGeoObjects()) {
            if (objectView.getGeoObject().getParent_oid() != null) {
                if (objectView.getGeoObject().getParent_oid().equals(parentId)) {
                    toReturn.add(objectView);
                }
            }
        }
        return toReturn;
    }

    public GeoObjectView getGeoObjectForParentObjectOnPoint(UUID parentId, Coordinate coordinate) {
        GeoObjectView toReturn = null;

        List<GeoObjectView> childViews = getGeoObjectsForParentObject(parentId);
        if (childViews != null && childViews.size() > 0) {
            for (GeoObjectView objectView : childViews) {
                // Returns the first child of the parent whose geometry hits the coordinate, as
                // decided by GeoObjectView.hitsPoint.
                if (objectView.hitsPoint(coordinate)) {
                    toReturn = objectView;
                    break;
                }
            }
        }
        return toReturn;
    }

    public GeoObjectView getGeoObjectForParentObjectMatchingIndex(UUID parentId, int currentIndex) {
        GeoObjectView toReturn = null;

        List<GeoObjectView> childViews = getGeoObjectsForParentObject(parentId);
        if (childViews != null && childViews.size() > 0) {
            for (GeoObjectView objectView : childViews) {
                // Returns the first child whose current point index equals currentIndex, or null.
                if (objectView.getCurrentPointIndex() == currentIndex) {
                    toReturn = objectView;
                    break;
                }
            }
        }
        return toReturn;
    }

    public void setCurrentObject(GeoObjectView currentObject) {
        this.currentObject = currentObject;
        if (currentObject != null) {
            // Points are parsed from JSON only once, the first time an uninitialised object
            // becomes current. Passing null clears the selection without parsing anything.
            if (!currentObject.isInit()) {
                this.currentObject.initPointsFromJson();
            }
        }
    }

    public List<GeoObjectView> getVisibleAndSelectableGeoObjects(Context context) {
        // When basemap objects are not selectable, this removes visible objects whose category is
        // a basemap category. Objects whose category is unknown are kept.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("GEO_BASEMAP_OBJECTS_SELECTABLE", true)) {
            List<GeoObjectView> toReturn = new ArrayList<>();
            List<GeoObjectView> toCheck = getVisibleGeoObjects(context);

            for (GeoObjectView view : toCheck) {
                GeoObjectCategory category = getGeoObjectCategoryById(view.getGeoObject().getCategory_id());
                if (category == null || !category.isBaseMap())
                    toReturn.add(view);
            }

            return toReturn;
        }

        return getVisibleGeoObjects(context);
    }

    public List<GeoObjectView> getVisibleGeoObjects(Context context) {
        List<GeoObjectView> visibleList = new ArrayList<>();
        for (GeoObjectView objectView : getGeoObjects()) {
            if (!objectView.isHideObject()) {
                GeoObjectCategory category = getGeoObjectCategoryById(objectView.getGeoObject().getCategory_id());
                // check if category exists, or if category is inactive -> only show, if object has no category id
                if (category == null  || (category != null && category.isClientVisible())) {
                    visibleList.add(objectView);
                }
            }
        }
        // External basemap objects pass the same test and are added only when
        // GEO_BASEMAP_OBJECTS_SELECTABLE is true, which is the default.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("GEO_BASEMAP_OBJECTS_SELECTABLE", true)) {
            for (GeoObjectView objectView : getExternalGeoObjects()) {
                if (!objectView.isHideObject()) {
                    GeoObjectCategory category = getGeoObjectCategoryById(objectView.getGeoObject().getCategory_id());
                    // check if category exists, or if category is inactive
                    if (category == null || (category != null && category.isClientVisible())) {
                        visibleList.add(objectView);
                    }
                }
            }
        }
        return visibleList;
    }

    public List<GeoObjectView> getVisibleInspectionGeoObjects(Context context) {
        List<GeoObjectView> visibleList = new ArrayList<>();
        // Same rules as getVisibleGeoObjects, but starting from the inspection objects instead of
        // all project objects.
        for (GeoObjectView objectView : getInspectionsGeoObjects()) {
            if (!objectView.isHideObject()) {
                GeoObjectCategory category = getGeoObjectCategoryById(objectView.getGeoObject().getCategory_id());
                // check if category exists, or if category is inactive -> only show, if object has no category id
                if (category == null  || (category != null && category.isClientVisible())) {
                    visibleList.add(objectView);
                }
            }
        }
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("GEO_BASEMAP_OBJECTS_SELECTABLE", true)) {
            for (GeoObjectView objectView : getExternalGeoObjects()) {
                if (!objectView.isHideObject()) {
                    GeoObjectCategory category = getGeoObjectCategoryById(objectView.getGeoObject().getCategory_id());
                    // check if category exists, or if category is inactive
                    if (category == null || (category != null && category.isClientVisible())) {
                        visibleList.add(objectView);
                    }
                }
            }
        }
        return visibleList;
    }

    public List<GeoObjectView> getVisibleAndEditableGeoObjects() {
        List<GeoObjectView> returnObjects = new ArrayList<>();
        List<GeoObjectCategory> categories = getVisibleGeoObjectCategories();
        for (GeoObjectCategory category : categories) {
            // Walks the visible categories that are not basemaps and collects their project
            // objects, except those of type 5. External objects are not included, because
            // getVisibleGeoObjectsByCategoryId reads only the project list.
            if (!category.isBaseMap()) {
                List<GeoObjectView> objectViews = getVisibleGeoObjectsByCategoryId(category.getId());
                if (objectViews.size() > 0) {
                    for (GeoObjectView objectView : objectViews) {
                        if (objectView.getGeoObject().getType() != 5) {
                            returnObjects.add(objectView);
                        }
                    }
                }
            }
        }
        return returnObjects;
    }

    public List<GeoObjectView> getVisibleObjectsInRange(BoundingBox box, boolean checkZoomLevel, double zoomLevel) {
        List<GeoObjectView> visibleList = new ArrayList<>();
        // Sets each object's hide flag as a side effect, so later reads of isHideObject reflect
        // this query. An object without a category id, or with an unknown or invisible category,
        // is always hidden.
        for (GeoObjectView objectView : getGeoObjects()) {
            if (objectView.getGeoObject().getCategory_id() != null) {
                GeoObjectCategory category = getGeoObjectCategoryById(objectView.getGeoObject().getCategory_id());
                // check if category exists and is visible
                if (category != null && category.isClientVisible() && (category.getMin_zoom() == 0 || zoomLevel >= category.getMin_zoom() || (checkZoomLevel && zoomLevel >= ZOOMLEVEL_POINT_OBJECTS))) {
                    // A null box accepts every object that passed the category and zoom tests.
                    if (box == null || MapHelper.isObjectMatchingBox(objectView.getGeoObject(), box)) {
                        objectView.setHideObject(false);
                        visibleList.add(objectView);
                    } else {
                        objectView.setHideObject(true);
                    }
                } else {
                    objectView.setHideObject(true);
                }
            } else {
                objectView.setHideObject(true);
            }
        }
        return visibleList;
    }

    public List<GeoObjectView> getVisibleBasemapObjectsInRange(BoundingBox box, boolean checkZoomLevel, double zoomLevel) {
        List<GeoObjectView> visibleList = new ArrayList<>();
        // Same rules and hide-flag side effect as getVisibleObjectsInRange, applied to the
        // external basemap objects.
        for (GeoObjectView objectView : getExternalGeoObjects()) {
            if (objectView.getGeoObject().getCategory_id() != null) {
                GeoObjectCategory category = getGeoObjectCategoryById(objectView.getGeoObject().getCategory_id());
                // check if category exists and is visible
                if (category != null && category.isClientVisible() && (category.getMin_zoom() == 0 || zoomLevel >= category.getMin_zoom() || (checkZoomLevel && zoomLevel >= ZOOMLEVEL_POINT_OBJECTS))) {
                    if (box == null || MapHelper.isObjectMatchingBox(objectView.getGeoObject(), box)) {
                        objectView.setHideObject(false);
                        visibleList.add(objectView);
                    } else {
                        objectView.setHideObject(true);
                    }
                } else {
                    objectView.setHideObject(true);
                }
            } else {
                objectView.setHideObject(true);
            }
        }
        return visibleList;
    }

    public List<GeoObjectView> getVisibleObjectsInRangeFromList(BoundingBox box, List<GeoObjectView> objectViews) {
        List<GeoObjectView> visibleList = new ArrayList<>();
        // Box test only, with no category or zoom checks. The hide flag of every object in the
        // list is updated.
        for (GeoObjectView objectView : objectViews) {
            if (MapHelper.isObjectMatchingBox(objectView.getGeoObject(), box)) {
                objectView.setHideObject(false);
                visibleList.add(objectView);
            } else {
                objectView.setHideObject(true);
            }
        }
        return visibleList;
    }

    public List<GeoObjectView> getGeoObjectsByCategoryId(UUID id) {
        List<GeoObjectView> toReturn = new ArrayList<>();
        // Project objects first, then external objects; objects with a null category id are
        // skipped in both lists.
        for (GeoObjectView view : getGeoObjects()) {
            if (view.getGeoObject().getCategory_id() != null && view.getGeoObject().getCategory_id().equals(id)) {
                toReturn.add(view);
            }
        }
        for (GeoObjectView view : getExternalGeoObjects()) {
            if (view.getGeoObject().getCategory_id() != null && view.getGeoObject().getCategory_id().equals(id)) {
                toReturn.add(view);
            }
        }
        return toReturn;
    }

    public List<GeoObjectView> getVisibleGeoObjectsByCategoryId(UUID id) {
        List<GeoObjectView> visibleList = new ArrayList<>();
        // Reads only the project list. Unlike getGeoObjectsByCategoryId, it ignores external
        // objects and hide flags.
        for (GeoObjectView objectView : getGeoObjects()) {
            if (objectView.getGeoObject().getCategory_id() != null && objectView.getGeoObject().getCategory_id().equals(id)) {
                visibleList.add(objectView);
            }
        }
        return visibleList;
    }

    public GeoObjectView getGeoObjectById(String id) {
        try {
            // A string that does not parse as a UUID is logged and gives null.
            return getGeoObjectById(UUID.fromString(id));
        } catch (IllegalArgumentException e) {
            Log.w(TAG, e);
            return null;
        }
    }

    public GeoObjectView getGeoObjectById(UUID id) {
        GeoObjectView returnObject = null;
        if (id == null) {
            return null;
        }
        // Queries the main DAO first, then each external table in order. Each call returns a new
        // view wrapping the stored object, not an entry of the in-memory lists.
        GeoObjectDao geoObjectDao = DaoFactory.getInstance().createGeoObjectDao();
        GeoObject geoObject = geoObjectDao.getById(id);

        if (geoObject == null) {
            List<GeoExternalData> extDataList = GeoDataHandler.getInstance().getGeoExternalDataInfo();

            if (extDataList != null) {
                for (GeoExternalData extData : extDataList) {
                    geoObject = extData.getExternalGeoObjectDao().getById(id);
                    if (geoObject != null) {
                        returnObject = new GeoObjectView(geoObject);
                        break;
                    }
                }
            }

        }

        if (geoObject != null) {
            returnObject = new GeoObjectView(geoObject);
        }

        return returnObject;
    }

    public GeoObjectView getGeoObjectByProjectId(UUID projectId) {
        for (GeoObjectView view : getGeoObjects()) {
            // Returns the first project object whose project id matches; each loaded object must
            // carry a non-null project id.
            if (view.getGeoObject().getProjectOid().equals(projectId)) {
                return view;
            }
        }
        return null;
    }

    // load last modified GeoObject belonging to category
    public GeoObjectView getGeoObjectByCategoryLastModified(UUID categoryId, UUID projectId) {
        GeoObjectDao geoObjectDao = DaoFactory.getInstance().createGeoObjectDao();
        // The category alone decides the result: the DAO picks the last modified object of that
        // category.
        GeoObject geoObject = geoObjectDao.getLastModifiedFromCategory(categoryId);
        if (geoObject != null) {
            return new GeoObjectView(geoObject);
        }
        return null;
    }

    public static void sortGeoObjectsByDistance(List<GeoObjectView> viewList, Coordinate currentCoordinate) {
        // Stores each object's distance from the coordinate, or 0 when it has no center point. The
        // list is then sorted in place with compare mode 3, so the order follows that stored
        // distance.
        for (GeoObjectView objectView : viewList) {
            if (objectView.getCenterPoint() != null) {
                objectView.setDistance(Calculations.getDistanceInMeter(currentCoordinate, objectView.getCenterPoint()));
            } else {
                objectView.setDistance(0);
            }
            // compare by distance
            objectView.setCompareMode(3);
        }

        Collections.sort(viewList);
    }

    // close the polygon if first and last point differ
    public static void ensureValidGeoObject(GeoObjectView objectView) {

        // Only type 1 objects are closed, and only when isValidSize holds. The first point is
        // appended, so a ring A, B, C becomes A, B, C, A.
        if (objectView.getGeoObject().getType() == 1) {
            if (objectView.isValidSize() && !objectView.getFirstPoint().equals(objectView.getLastPoint())) {
                objectView.addPointToObject(objectView.getPoints().get(0));
            }
        }
    }

    public void setGeoObjects(List<GeoObject> geoObjects) {
        // Replaces the whole list with fresh views. A null input leaves an empty list.
        this.geoObjectViews = new ArrayList<>();
        if (geoObjects != null) {
            for (GeoObject geoObject : geoObjects) {
                GeoObjectView objectView = new GeoObjectView(geoObject);
                this.geoObjectViews.add(objectView);
            }
        }
    }

    public void addGeoObjectView(GeoObjectView geoObjectView) {
        if (geoObjectView == null) {
            return;
        }
        if (geoObjectViews == null) {
            geoObjectViews = new ArrayList<>();
        }

        // Before the view is added, the current category lists move to the temp fields and the
        // caches are nulled. The next getGeoObjectCategories or getBasemapCategories call then
        // reloads from the DAO and copies client visibility from the saved lists.
        tempGeoObjectCategories = geoObjectCategories;
        tempBasemapCategories = basemapCategories;
        geoObjectCategories = null;
        restrictedGeoObjectCategories = null;
        basemapCategories = null;
        geoObjectViews.add(geoObjectView);
    }

    public SensorRecord getDeviceRecord() {
        try {
            // Built once from the Bluetooth adapter name (when an adapter exists), the SDK level
            // and the device model. An exception is only printed and leaves the record as far as
            // it got.
            if (deviceRecord == null) {
                deviceRecord = new SensorRecord(AbstractSensorRecord.Type.Smartphone);

                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (bluetoothAdapter != null) {
                    deviceRecord.deviceName = bluetoothAdapter.getName();
                }
                deviceRecord.deviceVersion = String.valueOf(Build.VERSION.SDK_INT);
                deviceRecord.deviceModel = String.valueOf(Build.MODEL);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deviceRecord;
    }

    public boolean needReloadGeoObjects() {
        if (getCurrentProjectView() == null) {
            return false;
        }
        // No project gives false. Otherwise it is true when the project's object count is at least
        // the number of loaded objects, or when an external publication exists. So 120 objects in
        // the project and 120 loaded still give true.
        return getCurrentProjectView().getProjectObjectCount() >= getGeoObjects().size() || hasExternalGeoDataLoaded();
    }

    public void sortGeoObjects(List<GeoObjectView> objectViews, int compareMode) {
        for (GeoObjectView geoObjectView : objectViews) {
            // The compare mode is set on every view before sorting, because the views' ordering
            // depends on it.
            geoObjectView.setCompareMode(compareMode);
            // compare by priority
            if (compareMode == 4) {
                // For mode 4, each view's priority is refreshed from its category, and an unknown
                // category gives 0. Views without a category id keep whatever priority they had.
                if (geoObjectView.getGeoObject().getCategory_id() != null) {
                    GeoObjectCategory category = getGeoObjectCategoryById(geoObjectView.getGeoObject().getCategory_id());
                    if (category != null)
                        geoObjectView.setPriority(category.getPriority());
                    else
                        geoObjectView.setPriority(0);
                }
            }
        }
        Collections.sort(objectViews);
    }

    public void clearPointInfo(Context context) {
        try {
            // Clears every visible non-point object through clearObject. Any exception stops the
            // loop and is only printed.
            for (GeoObjectView objectView : getVisibleGeoObjects(context)) {
                if (!objectView.getGeoObject().isPointType()) {
                    objectView.clearObject();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void clearGeoObjects() {
        geoObjectViews = null;
    }

    public void clearExternalGeoObjects() {
        externalGeoObjectViews = null;
    }

    public List<GeoObjectCategory> getSearchableGeoObjectCategories(Context context) {
        List<GeoObjectCategory> toReturn = new ArrayList<>();
        for (GeoObjectCategory category : getGeoObjectCategories()) {
            // Only categories with a generic description are searchable. Basemap categories are
            // added only while GEO_BASEMAP_OBJECTS_SELECTABLE is true (default true).
            if (category.hasGenericDescription()) {
                if (!category.isBaseMap() || PreferenceManager.getDefaultSharedPreferences(context).getBoolean("GEO_BASEMAP_OBJECTS_SELECTABLE", true)) {
                    toReturn.add(category);
                }
            }
        }
        return toReturn;
    }


    public void clearGeoCategoryImages() {
        List<GeoObjectCategory> categories = getGeoObjectCategories();
        // Turns image drawing off for every project category; basemap categories are not touched.
        for (GeoObjectCategory category : categories) {
            category.setDrawImageObjectsForCategory(false);
        }
    }

    public boolean isIncludeProjectCategories() {
        return includeProjectCategories;
    }

    public void setIncludeProjectCategories(boolean includeProjectCategories) {
        this.includeProjectCategories = includeProjectCategories;
        // Drops all three category caches so the next read applies the new filtering rule.
        this.allCategories = null;
        this.geoObjectCategories = null;
        this.restrictedGeoObjectCategories = null;
    }

    public GeoObjectCategory getGeoObjectCategoryByName(String catName) {
        List<GeoObjectCategory> categoryList = getAllCategories();
        // Returns the first category whose name matches exactly, searched in getAllCategories, so
        // an active inspection filter narrows the search too.
        for (GeoObjectCategory category : categoryList) {
            if (category.getName().equals(catName)) {
                return category;
            }
        }
        return null;
    }

    public GeoObjectCategory getGeoObjectCategoryWithActiveImageDraw() {
        List<GeoObjectCategory> categories = getGeoObjectCategories();

        for (GeoObjectCategory category : categories) {
            // Returns the first category that is both client visible and drawing image objects, or
            // null.
            if (category.isClientVisible()) {
                if (category.isDrawImageObjectsForCategory()) {
                    return category;
                }
            }
        }
        return null;
    }

    public List<GeoObjectCategory> getCategoriesForObjects(List<GeoObjectView> geoObjectViews) {
        List<GeoObjectCategory> toReturn = new ArrayList<>();

        for (GeoObjectView view : geoObjectViews) {
            GeoObjectCategory category = getGeoObjectCategoryById(view.getGeoObject().getCategory_id());
            // Returns distinct categories in the order first seen. Objects whose category cannot
            // be found are skipped.
            if (category != null && !toReturn.contains(category)) {
                toReturn.add(category);
            }
        }

        return toReturn;
    }

    public List<GeoObjectCategory> getGeoObjectCategories() {
        if (geoObjectCategories == null) {
            GeoObjectDao geoObjectDao = DaoFactory.getInstance().createGeoObjectDao();
            // Starts from the category ids used by the current project's objects.
            List<UUID> categoryIds = geoObjectDao.getCategor_ids(GeoDataHandler.getInstance().getCurrentProjectId());

            // With an inspection whose task lists preferred feature classes, and unless project
            // categories are included, the list is reduced to those preferred ids. Each kept id
            // either occurs in the project or exists as a category in the database.
            if (currentInspection != null && currentInspection.getTask().getTaskDescription().hasPreferredFeatureClassed() && !includeProjectCategories) {
                List<UUID> filteredCategoryIds = new ArrayList<>();
                for (UUID preferredFeatureClassId : currentInspection.getTask().getTaskDescription().getPreferredFeatureClasses()) {
                    if (categoryIds.contains(preferredFeatureClassId) ||
                            (DaoFactory.getInstance().createGeoObjectCategoryDao().getById(preferredFeatureClassId) != null)) {
                        filteredCategoryIds.add(preferredFeatureClassId);
                    }
                }
                categoryIds = filteredCategoryIds;
            }
            geoObjectCategories = DaoFactory.getInstance().createGeoObjectCategoryDao().getByIds(categoryIds);
            // Sorted by the category's natural order before visibility is restored.
            Collections.sort(geoObjectCategories);

            // filter client visible categories
            if (tempGeoObjectCategories != null) {
                // Copies client visibility, matched by id, from the list saved by
                // addGeoObjectView; categories new to the reload keep their loaded value. The temp
                // list is not cleared here, so later reloads copy from it again.
                for (GeoObjectCategory tempCategory : tempGeoObjectCategories) {
                    for (GeoObjectCategory newCategory : geoObjectCategories) {
                        if (newCategory.getId().equals(tempCategory.getId())) {
                            newCategory.setClientVisible(tempCategory.isClientVisible());
                        }
                    }
                }
            }
        }
        return geoObjectCategories;
    }

    public List<GeoObjectCategory> getBasemapCategories() {
        if (basemapCategories == null) {
            // Category ids come from the first external table's DAO. Without external data, a new
            // empty list is returned and nothing is cached, so every later call checks again.
            if (!EntityHelper.listIsNullOrEmpty(GeoDataHandler.getInstance().getGeoExternalDataInfo())) {
                List<UUID> categoryIds = GeoDataHandler.getInstance().getGeoExternalDataInfo().get(0).getExternalGeoObjectDao().getCategor_ids(null);
                basemapCategories = DaoFactory.getInstance().createGeoObjectCategoryDao().getByIds(categoryIds);
                Collections.sort(basemapCategories);
            } else {
                return new ArrayList<>();
            }

            // filter client visible baseMapCategories
            if (tempBasemapCategories != null) {
                // Carries basemap visibility over from the list saved by addGeoObjectView, in the
                // same way as for project categories.
                for (GeoObjectCategory tempCategory : tempBasemapCategories) {
                    for (GeoObjectCategory newCategory : basemapCategories) {
                        if (newCategory.getId().equals(tempCategory.getId())) {
                            newCategory.setClientVisible(tempCategory.isClientVisible());
                        }
                    }
                }
            }
        }
        return basemapCategories;
    }

    public List<GeoObjectCategory> getFeatureClassesGeoObjectCategories() {
        List<GeoObjectCategory> returnList = new ArrayList<>();
        // Project categories first, then basemap categories; a category that appears in both lists
        // is added twice.
        for (GeoObjectCategory category : getGeoObjectCategories()) {
            if (category.isFeatureClassesCategory())
                returnList.add(category);
        }
        for (GeoObjectCategory category : getBasemapCategories()) {
            if (category.isFeatureClassesCategory())
                returnList.add(category);
        }
        return returnList;
    }

    public List<GeoObjectCategory> getBasemapGeoObjectCategories() {
        List<GeoObjectCategory> returnList = new ArrayList<>();
        // Basemap categories first, then project categories, each filtered by isBasemapCategory;
        // no duplicates are removed.
        for (GeoObjectCategory category : getBasemapCategories()) {
            if (category.isBasemapCategory())
                returnList.add(category);
        }
        for (GeoObjectCategory category : getGeoObjectCategories()) {
            if (category.isBasemapCategory())
                returnList.add(category);
        }
        return returnList;
    }

    public List<GeoObjectCategory> getGeoObjectCategoriesHavingAttributes() {
        List<GeoObjectCategory> geoObjectCategoryList = new ArrayList<>();
        for (GeoObjectCategory category : getGeoObjectCategories()) {
            // Keeps the project categories that have a generic description.
            if (category.hasGenericDescription()) {
                geoObjectCategoryList.add(category);
            }
        }
        return geoObjectCategoryList;
    }

    public GeoObjectCategory getGeoObjectCategoryForCurrentGeoObject() {
        if (currentObject != null) {
            // Null when nothing is selected or the selected object's category cannot be found.
            return getGeoObjectCategoryById(currentObject.getGeoObject().getCategory_id());
        }
        return null;
    }
    
    public GeoObjectCategory getGeoObjectCategoryById(UUID categoryId) {
        // Searches the current category list first.
        List<GeoObjectCategory> geoObjectCategoryList = getGeoObjectCategories();
        for (GeoObjectCategory category : geoObjectCategoryList) {
            if (category.getId().equals(categoryId)) {
                return category;
            }
        }
        // On a miss it falls back to all categories. The exception is while an inspection's
        // preferred feature classes restrict the lists, where a miss gives null.
        if (currentInspection != null && currentInspection.getTask().getTaskDescription().hasPreferredFeatureClassed() && !includeProjectCategories) {
            return null;
        } else {
            return getGeoObjectCategoryFromAllById(categoryId);
        }
    }

    public List<GeoObjectCategory> getRestrictedCategories() {
        if (restrictedGeoObjectCategories == null) {
            Boolean create = false;

            // Dereferences currentProjectView, so a current project view must be set before this
            // is called.
            if (currentProjectView.getProjectType() != null && currentProjectView.getProjectType().hasCustomConfig() && currentProjectView.getProjectType().getPreferredFeatureClasses() != null && currentProjectView.getProjectType().getPreferredFeatureClasses().size() > 0) {
                create = true;
            }

            GeoObjectDao geoObjectDao = DaoFactory.getInstance().createGeoObjectDao();
            List<UUID> categoryIds = geoObjectDao.getCategor_ids(GeoDataHandler.getInstance().getCurrentProjectId());

            // When the project type has a custom config with preferred feature classes, only those
            // classes are kept, provided each occurs in the project or exists as a category.
            if (currentProjectView.getProjectType() != null && currentProjectView.getProjectType().hasCustomConfig() && currentProjectView.getProjectType().getPreferredFeatureClasses() != null && currentProjectView.getProjectType().getPreferredFeatureClasses().size() > 0) {
                List<UUID> filteredCategoryIds = new ArrayList<>();
                for (UUID preferredFeatureClassId : currentProjectView.getProjectType().getPreferredFeatureClasses()) {
                    if (categoryIds.contains(preferredFeatureClassId) ||
                            (DaoFactory.getInstance().createGeoObjectCategoryDao().getById(preferredFeatureClassId) != null)) {
                        filteredCategoryIds.add(preferredFeatureClassId);
                    }
                }
                categoryIds = filteredCategoryIds;
            }
            restrictedGeoObjectCategories = DaoFactory.getInstance().createGeoObjectCategoryDao().getByIds(categoryIds);
            Collections.sort(restrictedGeoObjectCategories);
            // The restricted list is also installed as geoObjectCategories, so later category
            // reads return it instead of a fresh DAO load.
            geoObjectCategories = restrictedGeoObjectCategories;
        } else {
            // On the cached path the restricted list is installed again, overriding any list that
            // getGeoObjectCategories loaded in the meantime.
            geoObjectCategories = restrictedGeoObjectCategories;
        }
        return geoObjectCategories;
    }

    public boolean hasHiddenGeoObjects() {
        List<GeoObjectCategory> visibleCategories = getVisibleGeoObjectCategories();

        for (GeoObjectCategory category : visibleCategories) {
            List<GeoObjectView> fromCat = getGeoObjectsByCategoryId(category.getId());

            for (GeoObjectView view : fromCat) {
                // True for a hidden object that is not an image. An object whose name starts with
                // LG or GB_ also gives true, whether hidden or not.
                if (view.isHideObject() && !view.getGeoObject().isImageType()) {
                    return true;
                } else if (view.getGeoObject().getName().startsWith("LG") || view.getGeoObject().getName().startsWith("GB_")) {
                    return true;
                }
            }
        }

        return false;
    }

    private List<GeoObjectCategory> getAllCategories() {
        if (allCategories == null) {
            // Under an inspection preferred-class filter, this is the same filtered project list;
            // otherwise it is every category in the database. Either way the result is cached
            // until a setter or clear method resets it.
            if (currentInspection != null && currentInspection.getTask().getTaskDescription().hasPreferredFeatureClassed() && !includeProjectCategories) {
                this.allCategories = getGeoObjectCategories();
            } else {
                this.allCategories = DaoFactory.getInstance().createGeoObjectCategoryDao().getAll();
            }
        }
        return allCategories;
    }

    public GeoObjectCategory getGeoObjectCategoryFromAllById(UUID id) {
        List<GeoObjectCategory> categoryList = getAllCategories();
        for (GeoObjectCategory category : categoryList) {
            if (category.getId().equals(id)) {
                return category;
            }
        }
        return null;
    }

    public List<GeoObjectCategory> getEditableGeoObjectCategories(Context context) {
        List<GeoObjectCategory> geoObjectCategoryList = new ArrayList<>();
        List<GeoObjectCategory> categoriesToFilter;

        // The source list is chosen by GEO_NEWOBJECT_FOR_PROJECT_CATEGORY: project categories when
        // true, all categories otherwise, which is the default.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("GEO_NEWOBJECT_FOR_PROJECT_CATEGORY", false)) {
            categoriesToFilter = getGeoObjectCategories();
        } else {
            categoriesToFilter = getAllCategories();
        }

        if (categoriesToFilter != null) {
            for (GeoObjectCategory category : categoriesToFilter) {
                // Only active, non-basemap categories whose geometry type is neither 5 nor 2
                // qualify. For Synfra or DSP projects, the start and end point categories are left
                // out as well.
                if (category.isActive() &&
                        category.getGeo_object_type() != 5 &&
                        category.getGeo_object_type() != 2 && !category.isBaseMap()) {
                    if (isSynfraorDSPProject() && isSynfraScetchPoint(category)) {
                        continue; // do not add categories for synfra points here
                    } else {
                        geoObjectCategoryList.add(category);
                    }
                }
            }
        }

        return geoObjectCategoryList;
    }

    public List<GeoObjectCategory> getLinkedGeoObjectCategoriesForCategory(UUID categoryId) {
        List<GeoObjectCategory> linkedCategories = new ArrayList<GeoObjectCategory>();
        List<GeoObjectCategory> allcategories = getAllCategories();

        for (GeoObjectCategory category : allcategories) {

            if (!TextUtils.isEmpty(category.getParent_categories())) {
                // A category is linked when its comma-separated parent_categories field contains
                // this id. Entries that fail to parse are printed and skipped.
                String[] parentCategoryIds = category.getParent_categories().split(",");

                for (String id : parentCategoryIds) {
                    try {
                        UUID uuid = UUIDHelper.StringToUUID(id);
                        if (uuid != null && uuid.equals(categoryId)) {
                            linkedCategories.add(category);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return linkedCategories;
    }

    public List<GeoObjectCategory> getEditableGeoObjectCategoriesByType(int type, Context context) {
        List<GeoObjectCategory> geoObjectCategoryList = new ArrayList<>();
        List<GeoObjectCategory> editableCategories = getEditableGeoObjectCategories(context);

        for (GeoObjectCategory category : editableCategories) {
            // The isActive check repeats one already applied by getEditableGeoObjectCategories, so
            // only the type filter narrows the list here.
            if (category.getGeo_object_type() == type && category.isActive()) {
                geoObjectCategoryList.add(category);
            }
        }

        return geoObjectCategoryList;
    }

    private List<GeoObjectCategory> getVisibleGeoObjectCategories() {
        List<GeoObjectCategory> visibleList = new ArrayList<>();
        List<GeoObjectCategory> categoryList = getGeoObjectCategories();
        for (GeoObjectCategory category : categoryList) {
            // Keeps only the project categories whose client visibility is switched on.
            if (category.isClientVisible()) {
                visibleList.add(category);
            }
        }
        return visibleList;
    }

    private List<GeoObjectCategory> getVisibleBasemapCategories() {
        List<GeoObjectCategory> visibleList = new ArrayList<>();
        List<GeoObjectCategory> categoryList = getBasemapCategories();
        // Keeps only the basemap categories whose client visibility is switched on.
        for (GeoObjectCategory category : categoryList) {
            if (category.isClientVisible()) {
                visibleList.add(category);
            }
        }
        return visibleList;
    }

    public List<UUID> getVisibleGeoObjectCategoriesIds() {
        List<UUID> visibleList = new ArrayList<>();
        List<GeoObjectCategory> categoryList = getVisibleGeoObjectCategories();
        for (GeoObjectCategory category : categoryList) {
            // Ids of the visible project categories, in sorted category order.
            if (category.isClientVisible()) {
                visibleList.add(category.getId());
            }
        }
        return visibleList;
    }

    public List<UUID> getVisibleBasemapCategoriesIds() {
        List<UUID> visibleList = new ArrayList<>();
        List<GeoObjectCategory> categoryList = getVisibleBasemapCategories();
        for (GeoObjectCategory category : categoryList) {
            // Ids of the visible basemap categories, in sorted category order.
            if (category.isClientVisible()) {
                visibleList.add(category.getId());
            }
        }
        return visibleList;
    }

    public List<UUID> getVisibleBasemapCategoriesIdsByZoom(double zoomLvl) {
        List<UUID> visibleList = new ArrayList<>();
        List<GeoObjectCategory> categoryList = getVisibleBasemapCategories();
        for (GeoObjectCategory category : categoryList) {
            // Includes a category once its min zoom is reached; a min zoom of 14 is included at
            // zoom 14 and above.
            if (category.isClientVisible() && zoomLvl >= category.getMin_zoom()) {
                visibleList.add(category.getId());
            }
        }
        return visibleList;
    }

    public boolean hasHiddenCategories() {
        // True when at least one project category has client visibility switched off.
        return getVisibleGeoObjectCategories().size() < getGeoObjectCategories().size();
    }

    public List<GeoObjectCategory> getCategoriesWithMinZoom() {
        List<GeoObjectCategory> zoomedList = new ArrayList<>();
        List<GeoObjectCategory> categoryList = getVisibleGeoObjectCategories();
        for (GeoObjectCategory category: categoryList){
            // Visible categories that have a min zoom above 1.
            if(category.getMin_zoom()>1 ){
                zoomedList.add(category);
            }
        }
        return zoomedList;
    }

    public List<UUID> getVisibleGeoObjectCategoriesWithMinZoomLevelIds(double zoomLvl) {
        List<UUID>zoomedList = new ArrayList<>();
        List<GeoObjectCategory> categoryList = getVisibleGeoObjectCategories();

        for (GeoObjectCategory category : categoryList) {
            // Categories with a min zoom of 1 or lower are always included. Others are included
            // only once the zoom reaches their min zoom, so a min zoom of 15 appears at zoom 15
            // but not at 14.5.
            if (category.getMin_zoom() > 1) {
                if (category.getMin_zoom()<=zoomLvl){
                    zoomedList.add(category.getId());
                }
            } else {
                zoomedList.add(category.getId());
            }
        }
        return zoomedList;
    }

    public void clearCategories() {
        // Only the project and restricted caches are dropped. allCategories and the basemap cache
        // stay as they are.
        geoObjectCategories = null;
        restrictedGeoObjectCategories = null;
    }

    public List<GeoObjectCategory> getEditableRestrictedCategories() {
        List<GeoObjectCategory> categories;
        GeoObjectDao geoObjectDao = DaoFactory.getInstance().createGeoObjectDao();
        // Recomputes the project-type filtered list on every call without touching any cache. It
        // then applies the same editability rules as getEditableGeoObjectCategories and sorts the
        // result. A current project view is required.
        List<UUID> categoryIds = geoObjectDao.getCategor_ids(GeoDataHandler.getInstance().getCurrentProjectId());

        if (currentProjectView.getProjectType() != null && currentProjectView.getProjectType().hasCustomConfig() && currentProjectView.getProjectType().getPreferredFeatureClasses() != null && currentProjectView.getProjectType().getPreferredFeatureClasses().size() > 0) {
            List<UUID> filteredCategoryIds = new ArrayList<>();
            for (UUID preferredFeatureClassId : currentProjectView.getProjectType().getPreferredFeatureClasses()) {
                if (categoryIds.contains(preferredFeatureClassId) ||
                        (DaoFactory.getInstance().createGeoObjectCategoryDao().getById(preferredFeatureClassId) != null)) {
                    filteredCategoryIds.add(preferredFeatureClassId);
                }
            }
            categoryIds = filteredCategoryIds;
        }
        categories = DaoFactory.getInstance().createGeoObjectCategoryDao().getByIds(categoryIds);

        if (categories != null) {
            List<GeoObjectCategory> editableCategories = new ArrayList<>();
            for (GeoObjectCategory category : categories) {
                if (category.isActive() && category.getGeo_object_type() != 5 && category.getGeo_object_type() != 2 && !category.isBaseMap()) {
                    if (isSynfraorDSPProject() && isSynfraScetchPoint(category)) {
                        continue; // do not add categories for synfra points here
                    } else {
                        editableCategories.add(category);
                    }
                }
            }
            Collections.sort(editableCategories);
            return editableCategories;
        } else {
            return new ArrayList<>();
        }
    }

    public void addToCoordinateList(Coordinate coordinate) {
        // Appends to the averaging list, creating it on first use.
        getCoordinateList().add(coordinate);
    }

    public List<Coordinate> getCoordinateList() {
        if (coordinateList == null) {
            coordinateList = new ArrayList<>();
        }
        return coordinateList;
    }

    public long getLastRedrawCheck() {
        return lastRedrawCheck;
    }

    public void setLastRedrawCheck(long lastRedrawCheck) {
        this.lastRedrawCheck = lastRedrawCheck;
    }

    public float getCurrentDepth() {
        return currentDepth;
    }

    public void setCurrentDepth(float currentDepth) {
        this.currentDepth = currentDepth;
    }

    public boolean isChooseObjectToConnect() {
        return chooseObjectToConnect;
    }

    public void setChooseObjectToConnect(boolean chooseObjectToConnect) {
        this.chooseObjectToConnect = chooseObjectToConnect;
    }

    public boolean isAutoRecHandlingPoint() {
        return autoRecHandlingPoint;
    }

    public void setAutoRecHandlingPoint(boolean autoRecHandlingPoint) {
        this.autoRecHandlingPoint = autoRecHandlingPoint;
    }

    public void setAllVisible(boolean isVisible) {
        // Sets the hide flag of every project object and the client visibility of every project
        // category. External objects and basemap categories are not touched.
        for (GeoObjectView view : getGeoObjects()) {
            view.setHideObject(!isVisible);
        }
        List<GeoObjectCategory> categories = getGeoObjectCategories();
        for (GeoObjectCategory category : categories) {
            category.setClientVisible(isVisible);
        }
    }

    public void resetImageCategoryDraw() {
        // Resets the image-layer-drawn flag on every project category that has it set.
        for (GeoObjectCategory category : getGeoObjectCategories()) {
            if (category.isImageLayerDrawn()) {
                category.setImageLayerDrawn(false);
            }
        }
    }

    public boolean isLargeProject() {
        // True above 10000 objects or above 10000 points; both counts come from the current
        // project view, which must be set.
        return getInstance().getCurrentProjectView().getProjectObjectCount() > MAX_OBJECT_POINT_COUNT || getInstance().getCurrentProjectView().getProjectPointCount() > MAX_OBJECT_POINT_COUNT;
    }

    public Coordinate getAverageFromCoordinateList(Context context) {
        // GEO_AVERAGE_POINT_COUNT_ON_EDIT gives the wanted count, and the default 0 disables
        // averaging. Only an exact match returns the average: with 5 configured, 4 or 6 collected
        // coordinates give null.
        int maxDesired = PreferenceManager.getDefaultSharedPreferences(context).getInt("GEO_AVERAGE_POINT_COUNT_ON_EDIT", 0);

        if (maxDesired > 0) {
            if (getCoordinateList().size() == maxDesired) {
                return Coordinate.averageFromList(getCoordinateList());
            }
        }
        return null;
    }

    public Coordinate getLastRecordingPoint() {
        return lastRecordingPoint;
    }

    public void setLastRecordingPoint(Coordinate lastRecordingPoint) {
        this.lastRecordingPoint = lastRecordingPoint;
    }

    public void setCoordinateList(List<Coordinate> coordinateList) {
        this.coordinateList = coordinateList;
    }

    public Coordinate getPlaceCoordinate() {
        return placeCoordinate;
    }

    public void setPlaceCoordinate(Coordinate placeCoordinate) {
        this.placeCoordinate = placeCoordinate;
    }

    public Coordinate getLastCenterPoint() {
        return lastCenterPoint;
    }

    public UUID getMandatorId() {
        if (mandatorId == null) {
            try {
                // Takes the id of the first mandator and caches it. With no mandators, null is
                // returned and nothing is cached, so the next call queries again.
                mandatorId = DaoFactory.getInstance().createMandatorDao().getAll().get(0).getId();
            } catch (IndexOutOfBoundsException e) {
                return null;
            }
        }
        return mandatorId;
    }

    public void setLastCenterPoint(Coordinate lastCenterPoint) {
        this.lastCenterPoint = lastCenterPoint;
    }

    public HashMap<UUID, List<GeoObject>> getSearchIndex() {
        if (searchIndex == null) {
            searchIndex = new HashMap<>();
        }
        return searchIndex;
    }

    public String getDecimalPrecisionFormat(Context context) {
        // Builds a DecimalFormat pattern with GEO_PRECISION_DECIMALS zeros after the point, 3 by
        // default, so 3 gives 0.000. A value of 0 gives the pattern "0." with no decimals.
        int decimalPrecision = PreferenceManager.getDefaultSharedPreferences(context).getInt("GEO_PRECISION_DECIMALS", 3);
        StringBuilder builder = new StringBuilder("0.");

        for (int i = 0; i < decimalPrecision; i++) {
            builder.append("0");
        }

        return builder.toString();
    }


    public HashMap<UUID, HashMap<String, List<String>>> getSearchResultIndex() {
        if (searchResultIndex == null) {
            searchResultIndex = new HashMap<>();
        }
        return searchResultIndex;
    }

    public HashMap<String, List<String>> getSearchResultIndex(UUID categoryId) {
        // Null when the category has no entry in the index.
        return getSearchResultIndex().get(categoryId);
    }

    public List<String> getSearchResultsById(UUID categoryId, String searchText) {
        HashMap<String, List<String>> toReturn = getSearchResultIndex(categoryId);
        // Null when either the category or the search text has no entry.
        if (toReturn != null) {
            return toReturn.get(searchText);
        }
        return null;    }

    public List<GeoObject> getSearchObjectById(UUID id) {
        return getSearchIndex().get(id);
    }

    public boolean requireMandatoryAttributesForGeoObject(GeoObjectView objectView) {
        boolean requireAttributes = false;

        GeoObjectCategory category = getGeoObjectCategoryById(objectView.getGeoObject().getCategory_id());

        // Defers to the object's own check against the category's mandatory attributes. An object
        // without a known category, or whose category has no mandatory attributes, never requires
        // any.
        if (category != null && category.hasMandatoryAttributes()) {
            requireAttributes = objectView.getGeoObject().requireAttributeValuesForDesc(category.getMandatoryAttributes());
        }

        return requireAttributes;
    }

    public Uri getImageURL() {
        return imageURL;
    }

    public void setImageURL(Uri imageURL) {
        this.imageURL = imageURL;
    }

    public boolean isChooseObjectPointEnabled() {
        return chooseObjectPointEnabled;
    }

    public void setChooseObjectPointEnabled(boolean chooseObjectPointEnabled) {
        this.chooseObjectPointEnabled = chooseObjectPointEnabled;
    }

    public boolean isDataLoaded() {
        return dataLoaded;
    }

    public void setDataLoaded(boolean dataLoaded) {
        this.dataLoaded = dataLoaded;
    }

    public boolean isAutoRecording() {
        return autoRecording;
    }

    public void setAutoRecording(boolean autoRecording) {
        this.autoRecording = autoRecording;
    }

    public boolean isPlaceManualEnabled() {
        return placeManualEnabled;
    }

    public void setPlaceManualEnabled(boolean placeManualEnabled) {
        this.placeManualEnabled = placeManualEnabled;
    }

    public boolean isPlaceObjectEnabled() {
        return placeObjectEnabled;
    }

    public void setPlaceObjectEnabled(boolean placeObjectEnabled) {
        this.placeObjectEnabled = placeObjectEnabled;
    }

    public boolean isLineModeEnabled() {
        return lineModeEnabled;
    }

    public void setLineModeEnabled(boolean lineModeEnabled) {
        this.lineModeEnabled = lineModeEnabled;
    }

    public Coordinate getGpsPointFromLocation() {
        // Converts the stored fix to a new Coordinate on every call; it stays null until
        // setGpsLocation receives a location.
        if (gpsLocation != null) {
            return Coordinate.fromLocation(gpsLocation);
        } else {
            return null;
        }
    }

    public boolean hasGpsLocation() {
        return gpsLocation != null;
    }


    public Location getGpsLocation() {
        return gpsLocation;
    }

    public void setGpsLocation(Location gpsLocation) {
        this.gpsLocation = gpsLocation;
    }

    /*
    Has Tilt Data
     */
    public boolean hasGPSLocationTiltData(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Needs the TILT_DATA_ENABLED preference, which defaults to false, and a stored fix whose
        // extras carry a tiltData parcelable.
        if (preferences.getBoolean("TILT_DATA_ENABLED", false)
                && gpsLocation != null
                && gpsLocation.getExtras() != null
                && gpsLocation.getExtras().getParcelable("tiltData") != null) {
            return true;
        } else {
            return false;
        }
    }

    public TiltData getGPSLocationTiltData() {
        TiltData tiltData = null;
        // Reads the parcelable regardless of the preference. It is null without a fix, extras or
        // tilt data.
        if (gpsLocation != null && gpsLocation.getExtras() != null) {
            tiltData = gpsLocation.getExtras().getParcelable("tiltData");
        }
        return tiltData;
    }

    /*
    check for valid location provider:
    a location from "gps" or "rover" is only replaced by another location from "gps" or "rover"
     */
    public boolean isValidGPSProvider(Location location) {
        // With no stored fix, any provider is accepted.
        if (gpsLocation == null) {
            return true;
        }

        // A stored gps or rover fix is replaced only by another gps or rover fix; a stored fix
        // from any other provider accepts every provider. For example, a stored rover fix and a
        // new network fix give false.
        if (gpsLocation.getProvider().equals("gps") || gpsLocation.getProvider().equals("rover")) {
            if (!location.getProvider().equals("gps") && !location.getProvider().equals("rover")) {
                return false;
            } else {
                return true;
            }
        }
        return true;
    }

    public Construction getCurrentConstruction() {
        return currentConstruction;
    }

    public void setCurrentConstruction(Construction currentConstruction) {
        this.currentConstruction = currentConstruction;
    }

    public CircleConstruction getCurrentCircleConstruction() {
        return currentCircleConstruction;
    }

    public void setCurrentCircleConstruction(CircleConstruction currentCircleConstruction) {
        this.currentCircleConstruction = currentCircleConstruction;
    }

    public boolean allowConstruct(Context context) {
        // Needs a current object and a project that is not Synfra or DSP. It also needs either the
        // general construct permission, or the circle construction permission together with an
        // object whose category has linked categories.
        return getInstance().getCurrentObject() != null && (
                !getInstance().isSynfraorDSPProject() && (
                        MomentApp.getBooleanSetting("GEO_ALLOW_CONSTRUCT", context)
                                || (MomentApp.getBooleanSetting("GEO_ALLOW_CIRCLE_CONSTRUCTION", context) && getInstance().getCurrentObject().hasLinkedCategory())
                )
        );

    }

    public boolean hasExternalGeoData() {
        return hasExternalPublication;
    }

    public boolean hasExternalGeoDataLoaded() {
        // Reports the same flag as hasExternalGeoData; no separate load state is tracked.
        return hasExternalGeoData();
    }

    public boolean showExternalData(double zoomLevel) {
        // The zoom must reach 1 and at least one external object must be loaded in memory.
        return zoomLevel >= EXTERNAL_BASE_MAP_MIN_ZOOM && GeoDataHandler.getInstance().getExternalGeoObjects().size() > 0;
    }

    public boolean hasExternalVisibleCategories() {
        // Scans all categories for one that is both a basemap and client visible.
        List<GeoObjectCategory> categories = getAllCategories();

        for (GeoObjectCategory category : categories) {
            if (category.isBaseMap() && category.isClientVisible()) {
                return true;
            }
        }

        return false;
    }


    public List<GeoObjectView> getExternalGeoObjects() {
        if (externalGeoObjectViews == null) {
            externalGeoObjectViews = new ArrayList<>();
        }
        return externalGeoObjectViews;
    }

    /**
     * Wraps each object in a view marked as basemap and appends it; existing entries are not
     * checked for duplicates, and a null list adds nothing.
     */
    public void addToExternalGeoObjects(List<GeoObject> objectList) {
        if (objectList != null) {
            for (GeoObject object : objectList) {
                GeoObjectView objectView = new GeoObjectView(object);
                objectView.setBaseMap(true);
                getExternalGeoObjects().add(objectView);
            }
        }
    }

    public void initExternalGeoData(boolean sync) {
        // Starts ExternalDataAsyncTask through AsyncTask.execute. With sync true, the task also
        // asks the first external table to check its R-tree index after discovery.
        ExternalDataAsyncTask task = new ExternalDataAsyncTask(sync);
        task.execute();
    }

    public void setExternalDataSyncParameters(Bundle bundle) {
        // The bundle is ignored until discovery has created the external data list.
        if (externalData == null) {
            return;
        }
        // Bundle keys are table names. Each value that is a long array updates the progress of the
        // matching entry.
        Set<String> tableNames = bundle.keySet();
        StringBuffer buffer = new StringBuffer();

        for (String key : tableNames) {
            for (GeoExternalData data : externalData) {
                if (data.getTableName().equals(key)) {
                    Object obj = bundle.get(key);
                    if (obj != null && obj instanceof long[]) {
                        long[] statusArray = (long[]) obj;
                        // [0] is current sync value, [1] is total sync value

                        data.setExternalDataSyncCurrent(statusArray[0]);
                        data.setExternalDataSyncTotal(statusArray[1]);
                        buffer.append(String.format("%s: %d / %d\n", key, statusArray[0], statusArray[1]));
                        // The object count is set to the current sync value and the point count is
                        // reset to 0. For example, {300, 1200} logs "key: 300 / 1200" and sets 300
                        // objects.
                        data.setExternalObjectsCount((int) data.getExternalDataSyncCurrent());
                        data.setExternalObjectPointCount(0);
                    }
                    // Stops at the first entry with a matching table name, whether or not its
                    // value was a long array.
                    break;
                }
            }
        }
        Log.i("EXTERNAL SYNC", buffer.toString());
    }

    public List<GeoExternalData> getGeoExternalDataInfo() {
        return externalData;
    }

    public List<GeoObjectView> getHitObjects(int view, Coordinate coordinate, int zoomLevel, Context context) {
        List<GeoObjectView> toReturn = new ArrayList<>();

        // Tracks the smallest point distance seen, only for the debug log; -1 means no point
        // object was checked.
        float distance = -1;
        float toCheck = -1;

        List<GeoObjectView> objectViewList;

        // view 1 only checks the objects of the current inspection
        if (view == 1)
            objectViewList = getVisibleInspectionGeoObjects(context);
        else {
            // Every view other than 1 tests all visible objects; view 4 additionally changes the
            // point radius below.
            objectViewList = getVisibleGeoObjects(context);
        }

        for (GeoObjectView objectView : objectViewList) {

            // Hidden objects never hit. While a Synfra construction exists, only objects it
            // contains can hit.
            if (!objectView.isHideObject() && (getSynfraConstruction() == null || getSynfraConstruction().containsObject(objectView.getObjectId()))) {
                if (objectView.getGeoObject().getType() == 3) {
                    // Points (type 3) hit when the distance to their center is under the zoom
                    // radius, for example under 8 at zoom 18.
                    toCheck = coordinate.getDistanceBetween(objectView.getCenterPoint());
                    float maxRadius = getHitDistanceForZoomLvl(zoomLevel);
                    // view 4 uses the radius for the projects map
                    if (view == 4)
                        maxRadius = getHitDistanceForMapProjectsZoomLvl(zoomLevel);

                    if (toCheck < maxRadius) {
                        toReturn.add(objectView);
                    }

                    // The minimum distance is updated for every point object, whether or not it
                    // was a hit.
                    if (distance == -1) {
                        distance = toCheck;
                    } else if (distance > toCheck)
                        distance = toCheck;
                } else if ((objectView.getGeoObject().getType() == 4 || (objectView.getGeoObject().getType() == 1 && objectView.getPoints().size() == 2))
                        && PolyUtil.isLocationOnPath(new LatLng(coordinate.Y, coordinate.X), MapHelper.getLatLngInfosFromCoordinates(objectView.getPoints()), false, getHitDistanceForZoomLvl(zoomLevel))) {
                    // lines and two-point polygons hit on the path; a missed polygon is still checked for containment below
                    toReturn.add(objectView);
                } else if (objectView.getGeoObject().getType() == 5) {
                    boolean hit = false;
                    // Multilines (type 5) are tested part by part. The first part within the zoom
                    // tolerance adds the object and is stored as its current hit line.
                    for (GeoObjectView.SingleLine subLine : objectView.getMultiline()) {
                        hit = PolyUtil.isLocationOnPath(new LatLng(coordinate.Y, coordinate.X), MapHelper.getLatLngInfosFromCoordinates(subLine.getPoints()), false, getHitDistanceForZoomLvl(zoomLevel));
                        if (hit) {
                            toReturn.add(objectView);
                            objectView.setCurrentHitLine(subLine.getPoints());
                            break;
                        }
                    }
                } else if (objectView.getGeoObject().getType() == 1) {
                    // Polygons (type 1) not caught by the path test are tested for containment:
                    // over each part when multipart points exist, otherwise over the main ring.
                    if (!objectView.getMultiPoints().isEmpty()) {
                        boolean hit = false;
                        for (List<Coordinate> partPolygon : objectView.getMultiPoints()) {
                            hit = PolyUtil.containsLocation(new LatLng(coordinate.Y, coordinate.X), MapHelper.getLatLngInfosFromCoordinates(partPolygon), false);
                            if (hit) {
                                toReturn.add(objectView);
                                break;
                            }
                        }
                    } else {
                        // LatLng takes latitude then longitude, so Y goes first; with geodesic
                        // false, PolyUtil treats the edges as straight segments.
                        boolean inPoly = PolyUtil.containsLocation(new LatLng(coordinate.Y, coordinate.X), MapHelper.getLatLngInfosFromCoordinates(objectView.getPoints()), false);
                        if (inPoly) {
                            toReturn.add(objectView);
                        }
                    }
                }
            }
        }
        Log.d("DISTANCE", "MIN OBJECT DISTANCE TO POINT: " + distance);
        return toReturn;
    }

    /*
    call for map project zoom level
     */
    public float getHitDistanceForMapProjectsZoomLvl(int zoomLvl) {
        // Each zoom step halves the radius: zoom 1 gives 4000000, and zoom 11 gives 4000000 / 1024
        // = 3906.25.
        return (float) (MAX_HIT_RADIUS_MAP_PROJECT / Math.pow(2, (zoomLvl - 1)));
    }

    /*
    check if the position is in range of the current inspection bounds
     */
    public boolean checkInInspectionRange(Coordinate coordinate, Context context) {
        // Returns true in every case but one: the task boundary setting is on, the inspection's
        // geo object is a polygon, and the coordinate lies outside it. A null coordinate, a
        // missing or non-polygon object, or any exception also give true.
        try {
            if (coordinate != null) {
                if (!MomentApp.getBooleanSetting("INSPECTION_USE_TASK_BOUNDARY", context))
                    return true;
                // An inspection without a geo object has no boundary to check.
                if (currentInspection != null && currentInspection.getGeoObjectId() == null)
                    return true;

                GeoObjectView tempView = GeoDataHandler.getInstance().getGeoObjectById(currentInspection.getGeoObjectId());

                if (tempView != null && tempView.getGeoObject().getType() == 1) {
                    // The looked-up view is a fresh wrapper, so its points are parsed from JSON
                    // before the polygon test.
                    if (!tempView.isInit()) {
                        tempView.initPointsFromJson();
                    }
                    LatLng latLng = new LatLng(coordinate.Y, coordinate.X);

                    return PolyUtil.containsLocation(latLng, MapHelper.getLatLngInfosFromCoordinates(tempView.getPoints()), false);
                } else {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    public TaskSlot getCurrentInspection() {
        return currentInspection;
    }

    public void setCurrentInspection(TaskSlot currentInspection) {
        this.currentInspection = currentInspection;
    }

    public List<UUID> getObjectIdsFormInspection() {
        List<UUID> toReturn = new ArrayList<>();
        for (TaskSlot slot : currentInspection.getSubTasks()) {
            // Status 0 is included only while the filter shows active tasks, and status 2 only
            // while it shows finished ones; other statuses are never included. A current
            // inspection is required.
            if (slot.getClientStatus() == 0 && FilterHandler.getInstance().isShowActive())
                toReturn.add(slot.getGeoObjectId());
            else if (slot.getClientStatus() == 2 && FilterHandler.getInstance().isShowFinished()) {
                toReturn.add(slot.getGeoObjectId());
            }
        }
        return toReturn;
    }

    public TaskSlot getSubTaskFromInspections(UUID id) {
        TaskSlot toReturn = null;
        // Returns the first sub-task for this object id; a current inspection is required.
        for (TaskSlot slot : currentInspection.getSubTasks()) {
            if (slot.getGeoObjectId() != null && slot.getGeoObjectId().equals(id)) {
                toReturn = slot;
                break;
            }
        }
        return toReturn;
    }

    public int countFinishedInspections() {
        int count = 0;
        // Counts the sub-tasks reporting isFinished; with no inspection the count is 0.
        if (currentInspection != null) {

            for (TaskSlot slot : currentInspection.getSubTasks()) {
                if (slot.isFinished())
                    count++;
            }
        }
        return count;
    }

    public int countTotalInspections() {
        int count = 0;
        // With no inspection or no sub-task list, the count is 0.
        if (currentInspection != null && currentInspection.getSubTasks() != null) {
            count = currentInspection.getSubTasks().size();
        }
        return count;
    }

    public TaskSlot getTaskSlotByGeoObject(UUID geoObjectId) {
        TaskSlot toReturn = null;
        if (currentInspection != null && currentInspection.getSubTasks() != null) {
            for (TaskSlot slot : currentInspection.getSubTasks()) {
                if (slot.getGeoObjectId() != null && slot.getGeoObjectId().equals(geoObjectId)) {
                    // The slot's object must also resolve through getGeoObjectById and be shown
                    // for the slot's client status; the first such slot wins.
                    if (getGeoObjectById(geoObjectId) != null && getGeoObjectById(geoObjectId).isInspectionObjectShown(slot.getClientStatus())) {
                        toReturn = slot;
                        break;
                    }
                }
            }
        }
        return toReturn;
    }

    /*
    get active or open TaskSlot to a GeoObject which is currently selected
     */
    public TaskSlot getTaskSlotByCurrentGeoObject(UUID geoObjectId) {
        TaskSlot toReturn = null;
        if (GeoDataHandler.getInstance().getCurrentInspection() != null && GeoDataHandler.getInstance().getCurrentInspection().getSubTasks() != null) {
            for (TaskSlot slot : GeoDataHandler.getInstance().getCurrentInspection().getSubTasks()) {
                if (slot.getGeoObjectId() != null && slot.getGeoObjectId().equals(geoObjectId)) {
                    // Same as getTaskSlotByGeoObject, except the visibility check uses the
                    // currently selected object instead of looking the id up.
                    if (GeoDataHandler.getInstance().getCurrentObject() != null && GeoDataHandler.getInstance().getCurrentObject().isInspectionObjectShown(slot.getClientStatus())) {
                        toReturn = slot;
                        break;
                    }
                }
            }
        }
        return toReturn;
    }

    public List<GeoObjectView> getInspectionsGeoObjects() {
        // Built once per inspection and cached until clearInspectionData.
        if (geoInspectionObjectViews == null) {
            geoInspectionObjectViews = new ArrayList<>();
            List<UUID> ids = getObjectIdsFormInspection();
            List<UUID> toLoad = new ArrayList<>();

            for (UUID id : ids) {
                // Ids are resolved through getGeoObjectById; the ids it cannot find are fetched
                // together below.
                GeoObjectView geoObjectView = getGeoObjectById(id);
                if (geoObjectView != null) {
                    geoInspectionObjectViews.add(geoObjectView);
                } else {
                    toLoad.add(id);
                }
            }

            if (!EntityHelper.listIsNullOrEmpty(toLoad)) {
                List<GeoObject> objectList = DaoFactory.getInstance().createGeoObjectDao().getByIds(toLoad);
                for (GeoObject object : objectList) {
                    GeoObjectView view = new GeoObjectView(object);
                    geoInspectionObjectViews.add(view);
                    // Views fetched in this batch are also appended to the main object list, so
                    // the project queries see them as well.
                    getGeoObjects().add(view);
                }
            }
        }
        return geoInspectionObjectViews;
    }

    public void clearInspectionData() {
        // Like clearProjectData, but it also drops the inspection and its object cache. The
        // current project view and the circle construction are kept.
        this.currentInspection = null;
        this.geoInspectionObjectViews = null;
        this.geoObjectCategories = null;
        this.restrictedGeoObjectCategories = null;
        this.geoObjectViews = null;
        this.externalGeoObjectViews = null;
        this.allCategories = null;
        this.lastBoundingBoxQuery = null;
        this.lastCenterPoint = null;
        this.currentObject = null;
        this.searchIndex = null;
        this.searchResultIndex = null;
        this.currentConstruction = null;
        this.dataLoaded = false;
        this.includeProjectCategories = false;
    }

    public List<TaskSlot> getGeoTasks(Context context) {
        // Created empty on first use and never null.
        if (geoTasks == null) {
            geoTasks = new ArrayList<>();
        }
        return geoTasks;
    }

    public TaskSlot getGeoTaskByGeoObjectId(UUID geoObjectId, Context context) {
        if (getGeoTasks(context) != null) {
            for (TaskSlot task : geoTasks) {
                if (task.getGeoObjectId() != null && task.getGeoObjectId().equals(geoObjectId)) {
                    return task;
                }
            }
        }
        return null;
    }

    public TaskDataHandler getTaskDataHandler() {
        return taskDataHandler;
    }

    public void setTaskDataHandler(TaskDataHandler taskDataHandler) {
        this.taskDataHandler = taskDataHandler;
    }

    public List<GeoObject> checkObjectsInCurrentTask(List<GeoObject> objectList) {

        // Without an inspection, the input list itself is returned.
        if (currentInspection == null)
            return objectList;

        List<GeoObject> toReturn = new ArrayList<>();

        for (GeoObject object : objectList) {
            // Keeps objects with no slot id, or whose slot id is the current inspection's id.
            if (object.getSlot_oid() == null || object.getSlot_oid().equals(currentInspection.getId())) {
                toReturn.add(object);
            }
        }
        return toReturn;
    }

    public boolean checkAutoRecordingForPosition(Location location, Context context) {
        boolean shouldAutoRecord = false;
        // skip while a recorded point is still being handled
        if (autoRecHandlingPoint) {
            return false;
        }

        // Accuracy in metres times 100 is compared with the blocker limit; 12 m gives 1200 > 1000
        // and blocks recording.
        if (location.getAccuracy() * 100 > ACCURACY_BLOCKER_MAX) {
            return shouldAutoRecord;
        }
        float maxDistance = getCurrentAutoRecDistance(context);
        Coordinate lastPoint = GeoDataHandler.getInstance().getLastRecordingPoint();

        // Tilt checks apply only when the fix has tilt data and the device is in tilt-only
        // recording mode. A status other than OK, or an angle above the device's maximum, blocks
        // recording.
        TiltData tiltData = GeoDataHandler.getInstance().getGPSLocationTiltData();
        if (tiltData != null) {
            Stonex stonex = BluetoothDataHandler.getInstance().getStonex();

            if (stonex != null && stonex.getTiltRecordingMode() == TiltRecordingMode.TILT_ONLY) {
                if (tiltData.getTiltStatus() != TiltStatus.STATUS_OK) {
                    return shouldAutoRecord;
                } else if (tiltData.getTiltAngle() > stonex.getMaxTiltLevel()) {
                    return shouldAutoRecord;
                }
            }
        }

        // No last point means no recording. Otherwise the fix must be farther away than the
        // configured distance: with 2 m configured, 2.5 m records and exactly 2 m does not.
        if (lastPoint != null) {
            if (location.distanceTo(lastPoint.toLocation()) > maxDistance) {
                shouldAutoRecord = true;
                // A true result also sets the busy flag, which the caller must clear after
                // handling the point.
                autoRecHandlingPoint = true;
            }
        }
        return shouldAutoRecord;
    }

    public int getColorForAccuracy(Coordinate currentPosition) {

        // Returns a translucent fill with alpha 24 of 255: red above the blocker limit, orange
        // above the warning limit, green otherwise. With the defaults, an accuracy of 6 gives 600,
        // which is orange.
        if ((currentPosition.getAccuracy() * 100) > ACCURACY_BLOCKER_MAX) {
            return Color.argb(24, 255, 0, 0);
        }
        if ((currentPosition.getAccuracy() * 100) > ACCURACY_WARNING_MAX) {
            return Color.argb(24, 255, 165, 0);
        }
        return Color.argb(24, 0, 128, 0);
    }

    public String getCursorForAccuracy(Coordinate currentPosition) {
        // Picks the cursor icon path by the same thresholds as getColorForAccuracy.
        if (currentPosition.getAccuracy() * 100 > ACCURACY_BLOCKER_MAX) {
            return "assets/icons/cursor-red.png";
        }
        if ((currentPosition.getAccuracy() * 100) > ACCURACY_WARNING_MAX) {
            return "assets/icons/cursor-orange.png";
        }
        return "assets/icons/cursor-green.png";
    }

    public void setAccuracyLevles(Context context) {
        // Reloads the three limits from integer preferences, with defaults 500, 1000 and 50.
        ACCURACY_WARNING_MAX = PreferenceManager.getDefaultSharedPreferences(context).getInt("GEO_ACCURACY_CENTIMETER", 500);
        ACCURACY_BLOCKER_MAX = PreferenceManager.getDefaultSharedPreferences(context).getInt("GEO_ACCURACY_CENTIMETER_BLOCKER", 1000);

        RECORDING_DISTANCE_ACCURACY = PreferenceManager.getDefaultSharedPreferences(context).getInt("GEO_INSPECTION_DISTANCE_ACCURACY", 50);

        // A current project type with a warning or lock value above 0 overrides the preference for
        // that limit.
        if (currentProjectView != null && currentProjectView.getProjectType() != null && currentProjectView.getProjectType().accWarning() > 0) {
            ACCURACY_WARNING_MAX = currentProjectView.getProjectType().accWarning();
        }

        if (currentProjectView != null && currentProjectView.getProjectType() != null && currentProjectView.getProjectType().accLock() > 0) {
            ACCURACY_BLOCKER_MAX = currentProjectView.getProjectType().accLock();
        }
    }

    public boolean addParalelLine(GeoObjectCategory category) {
        // Adds the category unless an equal one is already in the list, and returns whether it was
        // added.
        if (!getParallelLineCats().contains(category)) {
            getParallelLineCats().add(category);
            return true;
        }
        return false;
    }

    public boolean isParallelLineMode() {
        return parallelLineMode;
    }

    public void setParallelLineMode(boolean parallelLineMode) {
        this.parallelLineMode = parallelLineMode;
    }

    public List<GeoObjectCategory> getParallelLineCats() {
        if (parallelLineCats == null) {
            parallelLineCats = new ArrayList<>();
        }
        return parallelLineCats;
    }

    public void setParallelLineCats(List<GeoObjectCategory> parallelLineCats) {
        this.parallelLineCats = parallelLineCats;
    }

    public void saveParallelFeatures(GeoObjectView currentView) {

        // Creates and saves one new object per category in the parallel list, in list order, each
        // taking the recording mode of the current view.
        Iterator<GeoObjectCategory> iterator = GeoDataHandler.getInstance().getParallelLineCats().iterator();
        GeoObjectView tempView = currentView;
        while (iterator.hasNext()) {
            GeoObjectCategory tempCategory = iterator.next();
            GeoObject nextObject = GeoObjectView.createGeoObjectFromCategory(tempCategory);
            nextObject.setRecordingMode(currentView.getGeoObject().getRecordingMode());
            GeoObjectView nextView = new GeoObjectView(nextObject);

            // Each new line is built from the previous line's points, starting with the current
            // view, so with a non-zero distance every line is moved again from the last one.
            for (Coordinate coordinate : tempView.getPoints()) {

                Coordinate newCoordinate = coordinate;

                // With a distance of 0, the points are copied unchanged, so every parallel object
                // lies on the original line.
                if (GeoDataHandler.getInstance().getParallelLineDistance() != 0) {
                    newCoordinate = MapHelper.movePoint(newCoordinate, GeoDataHandler.getInstance().getParallelLineDistance(), 1);
                }

                nextView.addPointToObject(newCoordinate);

                // For a category with linked categories, one object per linked category is saved
                // at every vertex, with the new line's id as parent; these objects are saved
                // before the line itself.
                if (nextView.hasLinkedCategory()) {
                    List<GeoObjectCategory> linkedCategories = GeoDataHandler.getInstance().getLinkedGeoObjectCategoriesForCategory(nextView.getGeoObject().getCategory_id());
                    for (GeoObjectCategory linkedCategory : linkedCategories) {
                        GeoObject object = GeoObjectView.createGeoObjectFromCategory(linkedCategory);
                        object.setRecordingMode(nextObject.getRecordingMode());
                        GeoObjectView linkedView = new GeoObjectView(object);
                        linkedView.addPointToObject(newCoordinate);
                        linkedView.getGeoObject().setParent_oid(nextView.getObjectId());
                        DaoFactory.getInstance().createGeoObjectDao().save(linkedView.getGeoObject());
                    }
                }

            }

            // Saved to the database only; the new lines are not added to the in-memory object
            // list.
            DaoFactory.getInstance().createGeoObjectDao().save(nextView.getGeoObject());
            tempView = nextView;
        }
    }


    public double getParallelLineDistance() {
        return parallelLineDistance;
    }

    public void setParallelLineDistance(double parallelLineDistance) {
        this.parallelLineDistance = parallelLineDistance;
    }

    public boolean hasSynfraImportForProject(Context context) {
        // True when the tmpfiles folder under the external files directory has files and one of
        // them is named after the current project id plus .txt. A current project must be set.
        String tempFolderPath = FileHelper.getExternalFilesDir(context) + "/tmpfiles";
        boolean toReturn = false;

        if (FileHelper.hasFiles(tempFolderPath)) {
            if (FileHelper.checkFile(tempFolderPath + "/" + getInstance().getCurrentProjectId().toString() + ".txt")) {
                toReturn = true;
            }
        }

        return toReturn;
    }

    // remove the current Synfra base line (start and end point) and keep it for a later restore
    public void backUpCurrentBaseLine() {
        // find current base line
        GeoObjectView startPoint = GeoDataHandler.getInstance().getSynfraStartPoint();
        GeoObjectView endPoint = GeoDataHandler.getInstance().getSynfraEndPoint();

        // The backup list is reused, so only the most recently backed-up base line can be
        // restored.
        if (lastBaseLine == null) {
            lastBaseLine = new ArrayList<>();
        }

        lastBaseLine.clear();

        if (startPoint != null) {
            removeGeoObjectView(startPoint);
            lastBaseLine.add(startPoint);
        }
        if (endPoint != null) {
            removeGeoObjectView(endPoint);
            lastBaseLine.add(endPoint);
        }

        // After removal from memory, the backed-up points are marked inactive in the database.
        deleteLastBaseLine();
    }

    public void initSynfraConstruction() {
        GeoObjectView startPoint = getInstance().getSynfraStartPoint();
        GeoObjectView endPoint = getInstance().getSynfraEndPoint();

        // Uses the newest start and end points and every visible editable object that is neither
        // of them. isSynfraStartOrEndPoint needs both categories to exist.
        List<GeoObjectView> currentViews = getVisibleAndEditableGeoObjects();
        List<GeoObjectView> alignViews = new ArrayList<>();

        for (GeoObjectView view : currentViews) {
            if (!isSynfraStartOrEndPoint(view)) {
                alignViews.add(view);
            }
        }

        synfraConstruction = new SynfraConstruction(startPoint, endPoint, alignViews);
    }

    private boolean isSynfraScetchPoint(GeoObjectCategory category) {
        // True for the two categories named like the base-line start and end points.
        return category.getName().equals(SYNFRA_STARTPOINT_NAME) || category.getName().equals(SYNFRA_ENDPOINT_NAME);
    }

    public boolean hasSynfraBaseLine() {
        GeoObjectCategory startCat = getGeoObjectCategoryByName(SYNFRA_STARTPOINT_NAME);
        GeoObjectCategory endCat = getGeoObjectCategoryByName(SYNFRA_ENDPOINT_NAME);

        // Both categories must exist, and each must have at least one object in the project or
        // external list.
        return startCat != null && endCat != null && !EntityHelper.listIsNullOrEmpty(getGeoObjectsByCategoryId(startCat.getId())) && !EntityHelper.listIsNullOrEmpty(getGeoObjectsByCategoryId(endCat.getId()));
    }

    public boolean hasSynfraConstructions() {
        // True when a base line exists and at least one visible editable object besides its points
        // is present.
        if (hasSynfraBaseLine()) {
            List<GeoObjectView> currentViews = getVisibleAndEditableGeoObjects();
            for (GeoObjectView view : currentViews) {
                if (!isSynfraStartOrEndPoint(view)) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean isSynfraStartOrEndPoint(GeoObjectView objectView) {
        // Compares against both categories found by name, so both must exist;
        // hasSynfraConstructions checks hasSynfraBaseLine before calling this.
        return objectView.getGeoObject().getCategory_id().equals(GeoDataHandler.getInstance().getGeoObjectCategoryByName(SYNFRA_STARTPOINT_NAME).getId()) || (objectView.getGeoObject().getCategory_id().equals(GeoDataHandler.getInstance().getGeoObjectCategoryByName(SYNFRA_ENDPOINT_NAME).getId()));
    }

    public SynfraConstruction getSynfraConstruction() {
        return synfraConstruction;
    }

    public void setSynfraConstruction(SynfraConstruction synfraConstruction) {
        this.synfraConstruction = synfraConstruction;
    }

    public GeoObjectView getSynfraStartPoint() {
        // Returns the newest start point; null when the category is missing or has no objects.
        GeoObjectCategory startCat = getGeoObjectCategoryByName(SYNFRA_STARTPOINT_NAME);
        if (startCat != null) {
            List<GeoObjectView> startPoints = getGeoObjectsByCategoryId(startCat.getId());
            return getLatestCreatedGeoObjectView(startPoints);
        }
        return null;
    }

    public GeoObjectView getSynfraEndPoint() {
        // Returns the newest end point; null when the category is missing or has no objects.
        GeoObjectCategory endCat = getGeoObjectCategoryByName(SYNFRA_ENDPOINT_NAME);
        if (endCat != null) {
            List<GeoObjectView> endPoints = getGeoObjectsByCategoryId(endCat.getId());
            return getLatestCreatedGeoObjectView(endPoints);
        }
        return null;
    }

    public boolean isSynfraorDSPProject() {
        // Depends entirely on the current project type; no project or no type gives false.
        return currentProjectView != null && currentProjectView.getProjectType() != null && currentProjectView.getProjectType().isSynfraDSP();
    }

    // saves start and end point of the current construction as base line points
    public boolean saveSynfraBaseLinePoints(Context context) {

        int savedObjectCount = 0;

        // Runs only when the current construction has both a start and an end point; otherwise the
        // result is false.
        if (currentConstruction != null && currentConstruction.getStartPoint() != null && currentConstruction.getEndPoint() != null) {
            GeoObjectCategory startCat = GeoDataHandler.getInstance().getGeoObjectCategoryByName(SYNFRA_STARTPOINT_NAME);
            // Each point is saved only if its category exists as a point category (type 3). It is
            // saved with record mode 3 and added to the project list.
            if (startCat != null && startCat.getGeo_object_type() == 3) {

                GeoObject object = GeoObjectView.createGeoObjectFromCategory(startCat);
                GeoObjectView view = new GeoObjectView(object);
                view.addPointToObject(currentConstruction.getStartPoint());
                view.setRecordModeForObject(3, context);
                GeoObjectDao geoObjectDao = DaoFactory.getInstance().createGeoObjectDao();
                geoObjectDao.save(view.getGeoObject());
                getGeoObjects().add(view);
                savedObjectCount++;
            }

            GeoObjectCategory endCat = GeoDataHandler.getInstance().getGeoObjectCategoryByName(SYNFRA_ENDPOINT_NAME);
            if (endCat != null && endCat.getGeo_object_type() == 3) {

                GeoObject object = GeoObjectView.createGeoObjectFromCategory(endCat);
                GeoObjectView view = new GeoObjectView(object);
                view.addPointToObject(currentConstruction.getEndPoint());
                view.setRecordModeForObject(3, context);
                GeoObjectDao geoObjectDao = DaoFactory.getInstance().createGeoObjectDao();
                geoObjectDao.save(view.getGeoObject());
                getGeoObjects().add(view);
                savedObjectCount++;
            }
            // True only when both points were saved. If just one succeeded, it stays saved and
            // false is returned.
            return savedObjectCount == 2;
        }
        return false;
    }

    public boolean hasLastBaseLine() {
        // True while a backup from backUpCurrentBaseLine is waiting to be restored.
        return !CollectionHelper.isEmpty(lastBaseLine);
    }

    public void restoreLastBaseLine() {
        if (lastBaseLine == null) {
            return;
        }

        GeoObjectDao geoObjectDao = DaoFactory.getInstance().createGeoObjectDao();
        // Reactivates and saves the backed-up points in one transaction and puts them back into
        // the project list.
        geoObjectDao.openTransaction();
        for (GeoObjectView view : lastBaseLine) {
            view.getGeoObject().setActive(true);
            geoObjectDao.save(view.getGeoObject());
        }
        geoObjectDao.endTransaction(true);
        getGeoObjects().addAll(lastBaseLine);

        // clean up
        lastBaseLine.clear();
    }

    /**
     * Marks the backed-up points inactive in one transaction and returns the transaction result.
     * The backup list is kept, so restoreLastBaseLine can still bring them back; a null backup
     * gives false.
     */
    public boolean deleteLastBaseLine() {
        boolean worked = true;
        if (lastBaseLine == null) {
            return false;
        }

        GeoObjectDao geoObjectDao = DaoFactory.getInstance().createGeoObjectDao();
        geoObjectDao.openTransaction();
        for (GeoObjectView view : lastBaseLine) {
            view.getGeoObject().setActive(false);
            geoObjectDao.save(view.getGeoObject());
        }
        worked = geoObjectDao.endTransaction(true);

        return worked;
    }

    public boolean allowSynfraConstruction(Context context) {

        // Needs the GEO_SYNFRA_CONSTRUCTION setting and a current inspection.
        if (!MomentApp.getBooleanSetting("GEO_SYNFRA_CONSTRUCTION", context) || GeoDataHandler.getInstance().getCurrentInspection() == null)
            return false;

        // Only an inspection with client status 1 allows the construction.
        if (getInstance().getCurrentInspection().getClientStatus() == 1) {
            return true;
        }
        return false;
    }

    public boolean isSynfraConstructionBaseLineObject(GeoObjectView objectView) {
        GeoObjectCategory category = getInstance().getGeoObjectCategoryById(objectView.getGeoObject().getCategory_id());

        // Base-line candidates are objects whose category is named GB, Overig or Pand.
        return category != null && (category.getName().equals("GB") || category.getName().equals("Overig") || category.getName().equals("Pand"));
    }

    public List<GeoObjectView> getSynfraConstructionBaseLineObjects() {
        List<GeoObjectView> toReturn = new ArrayList<GeoObjectView>();
        // Collects objects of those three categories, from both the project and external lists, in
        // that order; a missing category is skipped.
        GeoObjectCategory gbCat = getGeoObjectCategoryByName("GB");
        if (gbCat != null) {
            toReturn.addAll(getGeoObjectsByCategoryId(gbCat.getId()));
        }
        GeoObjectCategory othCat = getGeoObjectCategoryByName("Overig");
        if (othCat != null) {
            toReturn.addAll(getGeoObjectsByCategoryId(othCat.getId()));
        }
        GeoObjectCategory pandCat = getGeoObjectCategoryByName("Pand");
        if (pandCat != null) {
            toReturn.addAll(getGeoObjectsByCategoryId(pandCat.getId()));
        }
        return toReturn;
    }

    public float getHitDistanceForZoomLvl(int zoomLvl) {
        float distance = 0;

        // Thresholds run from the closest zoom down: 26+ gives 0.1, 24–25 0.25, 22–23 1, 20–21 2,
        // 18–19 8, 16–17 25, 13–15 100, 11–12 500, 9–10 5000, 7–8 10000, and 6 or lower 100000.
        if (zoomLvl >= 26)
            distance = MAX_HIT_RADIUS_ULTRA_MEGA_ULTRA_HIGH_ZOOM;
        else if (zoomLvl >= 24) {
            distance = MAX_HIT_RADIUS_ULTRA_MEGA_HIGH_ZOOM;
        } else if (zoomLvl >= 22) {
            distance = MAX_HIT_RADIUS_ULTRA_HIGH_ZOOM;
        } else if (zoomLvl >= 20) {
            distance = MAX_HIT_RADIUS_VERYHIGH_ZOOM;
        } else if (zoomLvl > 17) {
            distance = MAX_HIT_RADIUS_HIGH_ZOOM;
        } else if (zoomLvl > 15) {
            distance = MAX_HIT_RADIUS_MEDIUM_ZOOM;
        } else if (zoomLvl > 12) {
            distance = MAX_HIT_RADIUS_LOW_ZOOM;
        } else if (zoomLvl > 10) {
            distance = MAX_HIT_RADIUS_VERYLOW_ZOOM;
        } else if (zoomLvl > 8) {
            distance = MAX_HIT_RADIUS_ULTRA_LOW_ZOOM;
        } else if (zoomLvl > 6) {
            distance = MAX_HIT_RADIUS_ULTRA_MEGA_LOW_ZOOM;
        } else
            distance = MAX_HIT_RADIUS_ULTRA_MEGA_ULTRA_LOW_ZOOM;
        return distance;
    }

    /**
     * Finds the external basemap tables on a background thread and, when asked, checks the first
     * table's R-tree index. As an inner class it writes the handler's fields directly.
     */
    public class ExternalDataAsyncTask extends AsyncTask<Void, Void, Void> {

        /**
         * Whether doInBackground also checks the R-tree index of the first external table.
         */
        private boolean checkRTree;

        public ExternalDataAsyncTask(boolean checkRTree) {
            this.checkRTree = checkRTree;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.d("Performance", "async, start");
            // Discovery runs only while externalDataChecked is false. The flag is set at once, so
            // later tasks skip discovery, and a database error clears it again.
            if (!externalDataChecked) {

                externalDataChecked = true;

                List<GeoExternalData> foundData = new ArrayList<>();
                // Readers that see hasExternalPublication set get an empty list until the tables are
                // read, never null.
                if (externalData == null) {
                    // Readers that already see external data get an empty list rather than null
                    // until discovery finishes.
                    externalData = new ArrayList<>();
                }

                // The publication name is a Controller property. When it is empty or has no sync
                // object, foundData stays empty and hasExternalPublication stays false.
                String externalDataPublicationName = Controller.get().GetProperty("GeoBaseMapPublicationName");

                if (!TextUtils.isEmpty(externalDataPublicationName)) {
                    if (Controller.get().getSyncObject(externalDataPublicationName) != null) {
                        hasExternalPublication = true;

                        GeoObjectDao externalDataDao = DaoFactory.getInstance().createGeoObjectDao();
                        // The DAO reads from the publication's database, and each table name there
                        // becomes one GeoExternalData entry.
                        externalDataDao.setAlternativeDataBaseName(externalDataPublicationName);

                        try {
                            for (String tableName : externalDataDao.getTableNames()) {
                                GeoExternalData externalDataInfo = new GeoExternalData(tableName);
                                foundData.add(externalDataInfo);
                            }

                        } catch (DBException e) {
                            e.printStackTrace();
                            // Clearing the flag lets a later task repeat discovery.
                            externalDataChecked = false;
                        }
                    }
                }
                // The list is swapped in as a whole, so readers see either the placeholder or the
                // finished list. After a database error it holds whatever was read before the
                // failure.
                externalData = foundData;
            }

            if (checkRTree) {
                // Runs even when discovery was skipped, as long as external data exists.
                if (!EntityHelper.listIsNullOrEmpty(getGeoExternalDataInfo())) {
                    getGeoExternalDataInfo().get(0).getExternalGeoObjectDao().checkRTreeIndex();
                }
            }

            Log.d("Performance", "picker, async end");


            return null;
        }
    }

}
