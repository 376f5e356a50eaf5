/*
 * Shows an Android map activity that places task, pool-task, tour, customer, place and link
 * markers through a clustering manager, draws geo-object circles and polygons, and hosts an editor
 * for creating new geo objects. onCreate reads the MAPMODE extra into mode and seeds the shared
 * MapObjectHandler singleton. initActivityData obtains the GoogleMap asynchronously, and gMapSetUp
 * then wires the cluster manager and listeners and starts the background task, pool, tour and
 * resource loads. The loaders report through three Handlers, whose messages set the *Available
 * flags, store marker lists and trigger redraws, while the *Active layer flags decide what
 * checkAndUpdateData puts into the cluster manager. A Timer task posts redraw message 52 when the
 * manager asks for it and the user has been idle for two seconds, and both MapObjectHandler and
 * GeoObjectHandler are reverted in onBackPressed.
 */
package cydania.g360.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import cydania.g360.R;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.resources.ResourceDescription;
import cydania.g360.data.task.TaskDescription;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.task.TourInfo;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.GeoObjectDialogHandler;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.logic.datahandler.FilterHandler;
import cydania.g360.logic.datahandler.GeoObjectHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.map.MapObjectHandler;
import cydania.g360.map.clustering.ClusterClickListener;
import cydania.g360.map.clustering.ClusterMarkerInfoWindowAdapter;
import cydania.g360.map.clustering.MarkerRenderer;
import cydania.g360.map.clustering.MomentClusterManager;
import cydania.g360.map.clustering.markers.AddressMarker;
import cydania.g360.map.clustering.markers.ClusterMarker;
import cydania.g360.map.clustering.markers.TaskMarker;
import cydania.g360.map.clustering.markers.TourMarker;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.Logger;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Implements the three dialog listener interfaces so that dialogs opened here report back to this
 * activity. An info dialog's confirmation closes the geo-object editor. A resource pick applies a
 * customer filter or shows a single customer, depending on currentPickMode. Picked text goes
 * either into the object being edited or into the radius of the area circle.
 */
public class ActMapFeature extends ActMoment implements GeneralDialogs.IInfoListener,
        ResourceDialogHandler.OnResourcePickedListener, PickerDialogHandler.OnAdvancedTextPickedListener {

    private static final String TAG = ActMapFeature.class.getSimpleName().toUpperCase();
    /**
     * The *Active flags choose which marker lists checkAndUpdateData hands to the cluster manager
     * and which counters initFooter shows. The menu accept handlers set them, and they switch a
     * layer on only when it has markers.
     */
    private boolean tasksActive;
    private boolean poolActive;
    private boolean customersActive;
    private boolean placeActive;
    private boolean linksActive;
    private boolean circleActive;
    /**
     * Set by showLayerByQuickAction and removeLayerByQuickAction whenever they flip a layer. The
     * layer menu's accept entry clears it before walking its entries and redraws only if it is
     * true afterwards.
     */
    private boolean layerChoiceChanged;
    /**
     * Becomes true in the map-loaded callback. Camera fitting in moveCameraRespectively and the
     * immediate tour redraw in tourMessageHandler both depend on it.
     */
    private boolean mapAvailable;
    /**
     * The *Available flags turn true when the matching background load reports to mHandler
     * (messages 48, 51 and 49). For customers this also happens at once when ResourceDataHandler
     * already holds them. Until then, choosing the layer only shows a loading toast.
     */
    private boolean customersAvailable;
    private boolean placesAvailable;
    /**
     * Sent back to the caller as the filterchanged extra in onBackPressed. It is set when the task
     * filter or the customer filter changes on this screen.
     */
    private boolean filterChangedOnMap;
    /**
     * True after the map has reported at least one device location. drawCircle and the editor's
     * own-position button refuse to act before that.
     */
    private boolean posActive;
    /**
     * True for every mode except map-only; only then does onBackPressed set a result intent.
     */
    private boolean forResult;
    private boolean toursActive;
    /**
     * Records that the tour slots have been handed to MapObjectHandler, so the map-loaded callback
     * can draw the tour if the load finished first.
     */
    private boolean tourLoaded;
    /**
     * True while the user steps through tour stops with the header's next button. It is set after
     * the first camera animation finishes and cleared by the pause button.
     */
    private boolean tourInspectionRunning;
    private boolean geoObjectsAvailable;
    private boolean geoObjectsActive;

    public static final int MAX_CUSTOMER_SIZE = 500;
    /**
     * Three separate loaders, each reporting to its own Handler: taskHandler to mHandler,
     * poolTaskHandler to poolMessageHandler and tourDataHandler to tourMessageHandler.
     * initAndLoadTaskSlots replaces a loader only when it is absent or not running.
     */
    private TaskDataHandler taskHandler;
    private TaskDataHandler poolTaskHandler;
    private TaskDataHandler tourDataHandler;
    /**
     * Last known device position. gMapSetUp resets it to the fallback coordinates and each
     * location change replaces it. It is the centre of the area circle and the point used by
     * own-position edits.
     */
    private LatLng position;

    /**
     * User-drawn area circle. While circleActive is true, moveCameraRespectively fits the camera
     * to it, and showPoolLayer and showTourLayer hide markers outside its radius.
     */
    private Circle circle;
    private GoogleMap gMap;
    /**
     * Values of the MAPMODE intent extra, stored in mode. MODE_FROM_POOL is compared with the raw
     * extra in poolMessageHandler and showPoolLayer. When that value is passed, mode holds 1991
     * and matches none of the other constants, so only the generic branches apply and forResult is
     * true.
     */
    static final int MODE_SINGLE_TASK = 4;
    static final int MODE_SINGLE_ADDRESS = 6;
    private static final int MODE_MAP_ONLY = 5;
    public static final int MODE_TOUR = 1;
    static final int MODE_TASK_DAY = 3;
    static final int MODE_FROM_POOL = 1991;
    /**
     * Fallback camera target before any location fix, also used as position when the activity
     * starts without extras.
     */
    private static final double DEFAULT_LAT = 47.5758651;
    private static final double DEFAULT_LNG = 13.79676;

    /**
     * Null whenever no check is scheduled. startTimer and initClusterer create a timer only when
     * this is null, and stopTimer cancels and nulls it, so these methods keep at most one
     * ClusterCheckTask running.
     */
    private Timer clusterCheckTimer;

    public static final float MAX_ZOOM_LEVEL = 10.0f;
    private MapObjectHandler mapHandler;
    /**
     * Map type chosen in the map-mode menu. initMapMode ticks the normal entry only if this
     * already equals MAP_TYPE_NORMAL when that menu is built.
     */
    private int mapMode;
    private int mode;
    /**
     * Editor state for a new geo object. It is taken from the GeoObjectHandler singleton when a
     * shape type is chosen and nulled when the exit dialog is confirmed. Map taps and picked text
     * go to the editor only while it is set and reports edit active.
     */
    private GeoObjectHandler goHandler;

    /**
     * Created anew by initClusterer on each map setup; checkAndUpdateData clears and refills its
     * items on every redraw.
     */
    private MomentClusterManager clusterManager;

    /**
     * Receives the tour loader's result. On message 4 it stores the filtered tour slots and the
     * tour read by id. If the map has already rendered, it draws and fills the header now;
     * otherwise tourLoaded lets the map-loaded callback do so. Either way, drawing happens after
     * whichever of the two finishes second.
     */
    private final Handler tourMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 4) {
                mapHandler.setTourSlots(ActMapFeature.this,
                        tourDataHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter());
                // The tour itself is read synchronously by id on this Handler's thread, using the
                // id that onCreate stored from the intent.
                mapHandler.setTour(DaoFactory.getInstance().createTourDao().getById(mapHandler.getActTourId()));
                if (mapAvailable) {
                    checkAndUpdateData();
                    initHeader();
                }
                tourLoaded = true;
            }
        }
    };

    /**
     * Main message sink, handed to the task loader, the MapObjectHandler resource loaders, the
     * cluster manager, its renderer and ClusterCheckTask. Each if below reacts to one message
     * code, and since msg.what holds a single value, at most one branch runs per message.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 4) {
                // Outside task-day mode the task list is only stored; it reaches the map once the
                // tasks layer is switched on. In task-day mode the current date's filtered tasks
                // are drawn at once and the date header is filled.
                hideWaitDialog();
                if (mode != MODE_TASK_DAY) {
                    mapHandler.setTasks(taskHandler.getAllTaskWithAddress());
                } else {
                    mapHandler.setTasks(taskHandler.filterTaskSlots(taskHandler.getAllTaskWithAddressForCurrentDate()));
                    initHeader();
                    checkAndUpdateData();
                }
            }
            // arg1 of message 54 goes straight to the footer progress bar as its progress value.
            if (msg.what == 54) {
                ((ProgressBar) findViewById(R.id.FooterProgress)).setProgress(msg.arg1);
            }
            // Message 48 hides the progress row, marks customers available and caches the customer
            // markers in ResourceDataHandler. On a later visit, gMapSetUp then finds the cache
            // non-null and reuses it instead of loading again.
            if (msg.what == 48) {
                findViewById(R.id.LLFooterProgressContainer).setVisibility(View.GONE);
                customersAvailable = true;
                ResourceDataHandler.getInstance().setCustomersWithAddress(mapHandler.getCustomerMarker());
            }
            // Messages 51 and 49 only mark places and geo objects as available; they are drawn
            // when the user switches their layer on.
            if (msg.what == 51) {
                placesAvailable = true;
            }
            if (msg.what == 49) {
                geoObjectsAvailable = true;
            }
            // Posted by ClusterCheckTask from its timer thread, so the redraw itself runs on the
            // thread that owns this Handler.
            if (msg.what == 52) {
                checkAndUpdateData();
            }
            if (msg.what == 53) {
                initFooter();
            }
            // The three branches are checked in order. During tour inspection at the first stop,
            // the stop's info window is reopened if a redraw closed it. Outside inspection in tour
            // mode, the clicked item's window is reopened. Otherwise the cluster check timer is
            // started again if none is scheduled.
            if (msg.what == 56) {
                if (tourInspectionRunning && mapHandler.getActTourPos() == 0) {
                    // Only the first stop is handled here; the tour marker list is indexed by the
                    // tour position.
                    ClusterMarker marker = mapHandler.getTourMarker().get(mapHandler.getActTourPos());
                    if (marker != null && !marker.getMarker().isInfoWindowShown()) {
                        marker.getMarker().showInfoWindow();
                    }
                } else if (mode == MODE_TOUR && clusterManager.getClickedItem() != null
                        && !tourInspectionRunning) {
                    Marker marker = clusterManager.getClickedItem().getMarker();
                    if (marker != null) {
                        marker.showInfoWindow();
                    }
                } else if (!tourInspectionRunning) {
                    startTimer();
                }
            }
        }
    };

    /**
     * Stores the pool task markers once the pool loader reports message 4. Only when the activity
     * was opened with MAPMODE 1991 is the pool layer switched on and drawn at once; otherwise it
     * waits for the layer menu.
     */
    private final Handler poolMessageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 4) {
                mapHandler.setPoolTasks(poolTaskHandler.getAllTaskWithAddress());
                if (getIntent().getIntExtra("MAPMODE", -1) == MODE_FROM_POOL) {
                    poolActive = true;
                    checkAndUpdateData();
                }
            }
        }
    };


    /**
     * Mode and MapObjectHandler state are set before super.onCreate, so anything the superclass
     * starts during creation already sees them. With extras present but no MAPMODE entry, the mode
     * falls back to map-only, the same as having no extras at all.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Bundle extras = getIntent().getExtras();
        mapHandler = MapObjectHandler.getInstance();

        if (extras != null){
            mode = extras.getInt("MAPMODE", MODE_MAP_ONLY);

            // Tour mode uses the SHOWFINISHED extra as the tour id and TASKID as the slot to
            // focus. Position -1 means no stop is selected, which checkAndUpdateHeader shows as
            // the play icon.
            if (mode == MODE_TOUR) {
                mapHandler.setActTourId((UUID) extras.getSerializable("SHOWFINISHED"));
                mapHandler.setActSlotId((UUID) extras.getSerializable("TASKID"));
                mapHandler.setActTourPos(-1);
            } else if (mode == MODE_SINGLE_TASK) {
                mapHandler.setActSlotId((UUID) extras.getSerializable("TASKID"));
            } else if (mode == MODE_SINGLE_ADDRESS) {
                // The single address marker is built from the MAPLAT, MAPLONG and ADDRESS extras;
                // getDouble yields 0.0 for a missing coordinate.
                AddressMarker singleAddress = new AddressMarker(
                        extras.getDouble("MAPLAT"),
                        extras.getDouble("MAPLONG"),
                        extras.getString("ADDRESS"));
                mapHandler.setSingleAddress(singleAddress);
            }
        } else {
            position = new LatLng(DEFAULT_LAT, DEFAULT_LNG);
            mode = MODE_MAP_ONLY;
        }

        // Example: MAPMODE 4 (single task) gives true, so leaving sets a result carrying
        // filterchanged. Map-only gives false, and no result is set.
        forResult = mode != MODE_MAP_ONLY;

        super.onCreate(savedInstanceState);
    }

    /**
     * Composes the screen from three layouts. Each setContentView discards the previous content,
     * so the map layout's root and the chosen header are held as detached views and re-parented
     * into LLMainBody at the end. The header choice reads the field this.mode.
     */
    @Override
    protected void initGui(int mode) {
        setContentView(R.layout.map_new);

        RelativeLayout rlMain = (RelativeLayout) findViewById(R.id.RLMapNew);
        LinearLayout header;
        // The day's previous and next buttons and texts serve the task-day header only: they leave
        // the map's layout, and the plain header holds them, so its showing and hiding reaches them.
        View dayHeader = rlMain.findViewById(R.id.LLMapNewHeader);
        rlMain.removeView(dayHeader);

        // Tour mode takes the tour header. Every other mode takes the plain header, which is
        // hidden here and shown by initHeader only in task-day mode.
        if (this.mode == MODE_TOUR) {
            setContentView(R.layout.tour_header);
            header = (LinearLayout) findViewById(R.id.LLTourHeader);
        } else {
            setContentView(R.layout.header);
            header = (LinearLayout) findViewById(R.id.LLHeader);
            header.setVisibility(View.GONE);
            header.addView(dayHeader);
        }

        setContentView(R.layout.layoutcontainer);

        LinearLayout ll;
        ll = (LinearLayout) findViewById(R.id.LLMainBody);

        // The header is added before the map, so it comes ahead of it inside LLMainBody.
        ll.addView(header);
        ll.addView(rlMain);
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Wires the action bar. Home acts as back, and options opens the menu or, when
     * GENERAL_SHOW_MENU is false, the admin password view with 2. Action slot 0 holds the layer
     * menu, slot 2 the map-mode menu, and slot 1 the geo-object or task-filter menu.
     */
    @Override
    protected void initMenu() {

        ((ImageView) findViewById(R.id.ABImageHome)).setImageResource(R.drawable.ic_home_white_48dp);

        findViewById(R.id.LLABInfo).setVisibility(View.GONE);

        findViewById(R.id.LLABHome).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                onBackPressed();
            }
        });
        findViewById(R.id.LLABOptions).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                if (!PreferenceManager.getDefaultSharedPreferences(ActMapFeature.this)
                        .getBoolean("GENERAL_SHOW_MENU", true)) {
                    showAdminPWView(2);
                } else {
                    showMenu(v);
                }

            }
        });

        initMapMode();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // These are the same three conditions that decide which entries createLayerMenu adds, so
        // the menu is built only when it will have at least one layer entry.
        if (((MomentApp) getApplication()).isTaskActive() || prefs.getBoolean("MAPS_SHOW_CUSTOMERS", true)
                || prefs.getBoolean("MAPS_SHOW_PLACES", true)) {
            initLayerMenu();
        } else {
            findViewById(R.id.LLABAction0).setVisibility(View.GONE);
        }
        if (mode != MODE_TOUR && prefs.getBoolean("MAPS_SHOW_GEOOBJECTS", true)) {
            initGeoObjectMenu();
        }
        // In task-day mode initGeoObjectMenu may already have bound slot 1. The filter icon and
        // click listener set here replace those, so that slot opens the filter menu.
        if (mode == MODE_TOUR || mode == MODE_TASK_DAY) {
            findViewById(R.id.LLABAction1).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.ABAction1Image)).setImageResource(R.drawable.ic_filter_white_48dp);
            initTaskFilterMenu();
        }
    }

    /**
     * The first call fetches the map asynchronously and runs gMapSetUp in the ready callback;
     * later calls with a map already present run it directly. If initialisation throws, the stack
     * trace is printed and gMap stays null, so the next call tries again.
     */
    @Override
    protected void initActivityData() {

        if (gMap == null) {
            try {

                MapsInitializer.initialize(this.getApplicationContext());
                SupportMapFragment smp = (SupportMapFragment) this.getSupportFragmentManager()
                        .findFragmentById(R.id.FragmentTheMap);

                smp.getMapAsync(new OnMapReadyCallback() {

                    @Override
                    public void onMapReady(GoogleMap map) {
                        gMap = map;

                        gMapSetUp();
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            gMapSetUp();
        }

    }

    /**
     * Configures the map and starts loading content. The saved initial_zoom (default 15) is used
     * only to centre a single task or a single address; everything else is positioned by
     * moveCameraRespectively or the tour logic.
     */
    private void gMapSetUp() {

        float zoomlevel = PreferenceManager.getDefaultSharedPreferences(ActMapFeature.this)
                .getFloat("initial_zoom", 15);

        if (gMap != null) {
            // The camera starts on the fallback coordinates at zoom 6.8 until the map-loaded
            // callback or a mode-specific move replaces it.
            position = new LatLng(DEFAULT_LAT, DEFAULT_LNG);
            gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            gMap.setMyLocationEnabled(true);
            // Each fix updates position and sets posActive. drawCircle, own-position edits and the
            // last fallback of moveCameraRespectively all need that flag.
            gMap.setOnMyLocationChangeListener(new GoogleMap.OnMyLocationChangeListener() {

                @Override
                public void onMyLocationChange(Location location) {
                    position = new LatLng(location.getLatitude(), location.getLongitude());
                    posActive = true;
                    Logger.info("GMAP LOCATION FOUND");
                }
            });

            gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 6.8f));
            gMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {


                @Override
                public void onMapLoaded() {
                    mapAvailable = true;

                    Logger.info("MAP FULLY RENDERED; STARTED RENDERING MARKERS");
                    // The tour is drawn here only if its slots arrived first; otherwise
                    // tourMessageHandler draws it when they arrive. Single address and single task
                    // get their info window opened, and map-only fits the camera to what is shown.
                    if (mode == MODE_TOUR && tourLoaded) {
                        checkAndUpdateData();
                        initHeader();
                    } else if (mode == MODE_SINGLE_ADDRESS) {
                        showInfoWindow(mapHandler.getSingleAddress());
                    } else if (mode == MODE_SINGLE_TASK) {
                        showInfoWindow(mapHandler.getSingleTask());
                    } else if (mode == MODE_MAP_ONLY) {
                        moveCameraRespectively();
                    }
                }
            });

            // The cluster manager must exist before the checkAndUpdateData calls below, which
            // clear and refill its items.
            initClusterer();
            setMapClickListener();
            setOnMarkerDragListener();

            ClusterMarker singleAddress = mapHandler.getSingleAddress();

            // For a single task, the slot is read synchronously with all its data and turned into
            // a TaskMarker titled with the task's foreign key and iconed by client status. The
            // marker is stored in MapObjectHandler and drawn, and the camera is centred on it at
            // the saved zoom.
            if (mode == MODE_SINGLE_TASK) {

                TaskSlot singleTaskSlot = DaoFactory.getInstance().createTaskSlotDao().getSingleWithAllInfo(mapHandler.getActSlotId(), this);
                TaskMarker singleTask = new TaskMarker(singleTaskSlot.getTask().getTaskAddress().getLatitude(),
                        singleTaskSlot.getTask().getTaskAddress().getLongitude(), singleTaskSlot, mode);

                singleTask.setTitle(singleTaskSlot.getTask().getForeignKey());
                singleTask.setIcon(BitmapDescriptorFactory.fromResource(MapObjectHandler.getStateMarkerForTask(singleTaskSlot.getClientStatus())));

                mapHandler.setSingleTask(singleTask);

                checkAndUpdateData();

                gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(singleTask.getPosition(), zoomlevel));
            } else if (mode == MODE_SINGLE_ADDRESS && singleAddress != null) {
                checkAndUpdateData();
                gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(singleAddress.getPosition(), zoomlevel));
            }

        }
        // Recorded even when gMap is null; it matches the MAP_TYPE_NORMAL set on the map above.
        mapMode = GoogleMap.MAP_TYPE_NORMAL;

        // Task, pool and tour loads start whether or not the map exists; their handlers store
        // results in MapObjectHandler for later drawing.
        initAndLoadTaskSlots();

        // Customers are loaded once and then cached. With no cache and the preference on,
        // loadCustomerResources gets mHandler, whose messages 54 and 48 drive the progress bar and
        // the available flag. With a cache, it is reused and customers are available at once. With
        // the preference off, neither happens and customersAvailable stays false.
        if (ResourceDataHandler.getInstance().getCustomersWithAddress() == null &&
                PreferenceManager.getDefaultSharedPreferences(this).getBoolean("MAPS_SHOW_CUSTOMERS", true)) {
            mapHandler.loadCustomerResources(mHandler);

        } else if (PreferenceManager
                .getDefaultSharedPreferences(this).getBoolean("MAPS_SHOW_CUSTOMERS", true)) {
            mapHandler.setCustomerMarker(ResourceDataHandler.getInstance().getCustomersWithAddress());
            customersAvailable = true;
        }


        // Places load in every mode. Links, and geo objects if their preference is on, load only
        // in map-only mode.
        mapHandler.loadPlaceResources(mHandler);
        if (mode == MODE_MAP_ONLY) {
            mapHandler.loadLinkResources(this, mHandler);
            if (PreferenceManager
                    .getDefaultSharedPreferences(this).getBoolean("MAPS_SHOW_GEOOBJECTS", true)) {
                mapHandler.loadGeoObjects(mHandler);
            }
        }

    }

    /**
     * Marks the marker as the cluster manager's clicked item before opening its window, the same
     * state a user tap produces. Any exception is logged as a warning instead of being thrown.
     */
    private void showInfoWindow(ClusterMarker clusterMarker) {

        try {
            clusterManager.setClickedItem(clusterMarker);
            clusterMarker.getMarker().showInfoWindow();
        } catch (Exception e) {
            Logger.warning(String.format("Could not show infowindow of %s in map!",
                    clusterMarker.getClass().getSimpleName()), e);
        }
    }

    /**
     * Written on the UI thread by onUserInteraction and read on the Timer's own thread by
     * ClusterCheckTask; volatile makes each write visible to that thread.
     */
    private volatile long lastUserInteraction;
    /**
     * Quiet time, in milliseconds, the user must leave before an automatic re-cluster is posted.
     */
    private static final long MIN_USER_INTERACTION_DELAY = 2000;

    /**
     * Android calls this for every touch, key or trackball event dispatched to the activity. The
     * time comes from the Controller clock, the same source ClusterCheckTask compares against.
     */
    @Override
    public void onUserInteraction() {
        this.lastUserInteraction = Controller.get().clock_getCurrentTimeMillis();
        super.onUserInteraction();
    }

    /**
     * Runs on the Timer's background thread every 2000 ms after a 50 ms delay. It never touches
     * the map itself; it posts message 52 so that mHandler performs checkAndUpdateData on its own
     * thread. Example: with the last touch at 10 000 ms, a check at 11 500 gives 1 500, not above
     * 2 000, so it waits; the check at 13 500 gives 3 500 and posts.
     */
    private class ClusterCheckTask extends TimerTask {

        @Override
        public void run() {
            if (clusterManager.isClusterUpdateNecessary() && dataContained()) {
                if (Controller.get().clock_getCurrentTimeMillis() - lastUserInteraction > MIN_USER_INTERACTION_DELAY) {
                    mHandler.sendEmptyMessage(52);
                    // Marked done right after posting, so the next tick does not post the same
                    // pending update again.
                    clusterManager.setClusterUpdateDone();
                }
            }
        }
    }

    /**
     * Fills the header for the current mode. Tour mode shows the tour name, counts and the step
     * and pause buttons. Task-day mode shows the date header and the day buttons. Single-task and
     * map-only modes hide it, and single-address mode leaves it as initGui set it.
     */
    private void initHeader() {

        if (mode == MODE_TOUR) {

            ((TextView) findViewById(R.id.TourHeaderMainText)).setText(mapHandler.getTour().getForeign_key());
            ((TextView) findViewById(R.id.TourHeaderSubText)).setText("("
                    + mapHandler.getTour().getDescription() + ")");

            findViewById(R.id.ActionBarBorder).setVisibility(View.VISIBLE);

            findViewById(R.id.LLTourHeaderRight).setVisibility(View.VISIBLE);

            // Total number of tour stops; the finished and running counts are set by
            // checkAndUpdateHeader.
            int numTaskSlots = mapHandler.getTourMarker().size();
            ((TextView) findViewById(R.id.TourHeaderStateText1)).setText(String.valueOf(numTaskSlots));

            checkAndUpdateHeader();

            // With a single stop there is nothing to step through, so both stepping buttons are
            // hidden.
            if (mapHandler.getTourMarker().size() == 1) {
                findViewById(R.id.TourHeaderButton).setVisibility(View.GONE);
                findViewById(R.id.LLTourHeaderButton2).setVisibility(View.GONE);
            }

            findViewById(R.id.TourHeaderButton).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Steps to the next stop, wrapping around. Example with three stops: from -1
                    // the position becomes 0, and because the pause button is still hidden in that
                    // state it is forced to 0. Later presses go to 1 and 2, then 3 equals the size
                    // and wraps to 0.
                    mapHandler.setActTourPos(mapHandler.getActTourPos() + 1);

                    // Automatic re-clustering is paused while the camera moves between stops. The
                    // third branch of message 56 can start it again once inspection is no longer
                    // running.
                    stopTimer();

                    if (mapHandler.getActTourPos() == mapHandler.getTourMarker().size()
                            || findViewById(R.id.LLTourHeaderButton2).getVisibility() == View.GONE) {

                        mapHandler.setActTourPos(0);
                    }

                    final TourMarker marker = (TourMarker) mapHandler.getTourMarker().get(mapHandler.getActTourPos());
                    clusterManager.setClickedItem(marker);

                    // Zooms to level 18 on the stop. The first arrival starts inspection and
                    // redraws; later arrivals only open the stop's info window. A cancelled
                    // animation changes nothing.
                    gMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), 18),
                            new GoogleMap.CancelableCallback() {

                                @Override
                                public void onFinish() {
                                    if (!tourInspectionRunning) {
                                        tourInspectionRunning = true;
                                        checkAndUpdateData();
                                    } else {
                                        clusterManager.getClickedItem().getMarker().showInfoWindow();
                                    }
                                }

                                @Override
                                public void onCancel() {

                                }
                            });

                    checkAndUpdateHeader();
                }
            });

            ((ImageButton) findViewById(R.id.TourHeaderButton2)).setImageResource(R.drawable.ic_pause_circle_white_48dp);

            findViewById(R.id.TourHeaderButton2).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Pause ends inspection. The window is closed and the position returns to -1,
                    // so the header shows play again, and the camera is fitted to the whole tour
                    // before the redraw.
                    tourInspectionRunning = false;

                    mapHandler.getTourMarker().get(mapHandler.getActTourPos()).getMarker().hideInfoWindow();
                    // Cleared, so a redraw (message 56) does not open the window again.
                    clusterManager.setClickedItem(null);

                    mapHandler.setActTourPos(-1);

                    checkAndUpdateHeader();
                    moveCameraRespectively();
                    checkAndUpdateData();
                }
            });

        } else if (mode == MODE_TASK_DAY) {
            // The day buttons shift taskHandler's date by one day, load that day's tasks into
            // MapObjectHandler and clear tasksActive. checkAndUpdateData then takes its task-day
            // branch and draws every marker of the day regardless of the visible region.
            findViewById(R.id.LLHeader).setVisibility(View.VISIBLE);
            findViewById(R.id.LLHeader).setBackgroundResource(R.drawable.selector_main);
            findViewById(R.id.HeaderButtonLast)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            taskHandler.setDateToLastDay();
                            tasksActive = false;
                            mapHandler.setTasks(taskHandler
                                    .getAllTaskWithAddressForCurrentDate());
                            checkAndUpdateData();
                            checkAndUpdateHeader();
                        }
                    });


            findViewById(R.id.HeaderButtonNext)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            taskHandler.setDateToNextDay();
                            tasksActive = false;
                            mapHandler.setTasks(taskHandler.getAllTaskWithAddressForCurrentDate());
                            checkAndUpdateData();
                            checkAndUpdateHeader();
                        }
                    });

            checkAndUpdateHeader();

        } else if (mode == MODE_SINGLE_TASK || mode == MODE_MAP_ONLY) {
            findViewById(R.id.LLHeader).setVisibility(View.GONE);
        }

    }


    /**
     * Shows one visible/total counter per active layer; for example, 12 of 40 task markers on
     * screen reads 12/40. Footer visibility also gates ClusterCheckTask through dataContained, so
     * hiding the footer stops automatic re-clustering outside tour mode.
     */
    private void initFooter() {

        if (tasksActive || poolActive || toursActive || customersActive || placeActive ||
                linksActive || geoObjectsActive || mode == MODE_TASK_DAY) {
            findViewById(R.id.LLMapFooterContainer).setVisibility(View.VISIBLE);

            // Task-day mode counts tasks even with the tasks layer off, because its own branch in
            // checkAndUpdateData still draws them.
            if (tasksActive || mode == MODE_TASK_DAY) {
                findViewById(R.id.TVMapFooterTasks).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.TVMapFooterTasks)).
                        setText(mapHandler.getNumVisible(clusterManager.getItems(), 2001) +
                                "/" + mapHandler.getTaskMarker().size());
            } else {
                findViewById(R.id.TVMapFooterTasks).setVisibility(View.GONE);
            }

            // Pool markers are counted with the same code as tasks plus a true flag passed to
            // getNumVisible.
            if (poolActive) {
                findViewById(R.id.TVMapFooterPoolTasks).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.TVMapFooterPoolTasks)).
                        setText(mapHandler.getNumVisible(clusterManager.getItems(), 2001, true) +
                                "/" + mapHandler.getPoolTaskMarker().size());
            } else {
                findViewById(R.id.TVMapFooterPoolTasks).setVisibility(View.GONE);
            }

            // Tour markers are plain map markers, so their count comes from getNumToursVisible
            // rather than from the cluster items.
            if (toursActive) {
                findViewById(R.id.TVMapFooterTours).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.TVMapFooterTours))
                        .setText(mapHandler.getNumToursVisible() +
                                "/" + mapHandler.getTourMarker().size());
            } else {
                findViewById(R.id.TVMapFooterTours).setVisibility(View.GONE);
            }

            if (customersActive) {
                findViewById(R.id.TVMapFooterCustomers).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.TVMapFooterCustomers)).setText(
                        mapHandler.getNumVisible(clusterManager.getItems(), 2004) +
                                "/" + mapHandler.getCustomerMarker().size());
            } else {
                findViewById(R.id.TVMapFooterCustomers).setVisibility(View.GONE);
            }

            if (placeActive) {
                findViewById(R.id.TVMapFooterLocs).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.TVMapFooterLocs)).setText(mapHandler.getNumVisible(
                        clusterManager.getItems(), 2005) + "/" + mapHandler.getPlaceMarker().size());
            } else {
                findViewById(R.id.TVMapFooterLocs).setVisibility(View.GONE);
            }

            if (linksActive) {
                findViewById(R.id.TVMapFooterLinks).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.TVMapFooterLinks)).setText(mapHandler.getNumVisible(
                        clusterManager.getItems(), 2006) + "/" + mapHandler.getLinkMarker().size());
            } else {
                findViewById(R.id.TVMapFooterLinks).setVisibility(View.GONE);
            }
            // Geo objects are drawn as shapes, not cluster items, so their count comes from
            // getNumGeosVisible.
            if (geoObjectsActive) {
                findViewById(R.id.TVMapFooterGeo).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.TVMapFooterGeo)).setText
                        (mapHandler.getNumGeosVisible() +
                                "/" + mapHandler.getGeoObjects().size());
            } else {
                findViewById(R.id.TVMapFooterGeo).setVisibility(View.GONE);
            }
        } else { // No content to show in footer bar
            // With nothing to count, the footer is hidden once customers are available or when
            // customer display is off. While the customer load is still pending, it keeps its
            // current visibility, which is where showLayerByQuickAction put the progress row.
            if (!PreferenceManager.getDefaultSharedPreferences(this).
                    getBoolean("MAPS_SHOW_CUSTOMERS", true) || customersAvailable) {
                findViewById(R.id.LLMapFooterContainer).setVisibility(View.GONE);
            }

        }
    }

    /**
     * Refreshes the header figures. In tour mode, the running badge shows only for a count above
     * 0, and the finished figure is written only above 0 (otherwise just its style is darkened).
     * The step button shows play at position -1, and an arrow with the pause button beside it
     * otherwise. In task-day mode it shows the date and the number of task markers.
     */
    private void checkAndUpdateHeader() {
        if (mode == MODE_TOUR) {

            TextView tv = (TextView) findViewById(R.id.TourHeaderStateInfoText);
            int tourTaskRunning = mapHandler.getNumTourTasksRunning();

            if (tourTaskRunning > 0) {
                tv.setVisibility(View.VISIBLE);
                tv.setText(String.valueOf(mapHandler.getNumTourTasksRunning()));
            } else if (tourTaskRunning <= 0) {
                tv.setVisibility(View.GONE);
            }

            TextView tv2 = (TextView) findViewById(R.id.TourHeaderStateText3);
            int tourTaskFinished = mapHandler.getNumTourTasksFinished();
            if (tourTaskFinished > 0) {
                tv2.setText(String.valueOf(mapHandler.getNumTourTasksFinished()));
            } else if (tourTaskFinished <= 0) {
                tv2.setTextAppearance(this, R.style.myTextViewStyleDark);
            }

            if (mapHandler.getActTourPos() == -1) {
                ((ImageButton) findViewById(R.id.TourHeaderButton)).
                        setImageResource(R.drawable.ic_play_circle_white_48dp);
                findViewById(R.id.LLTourHeaderButton2).setVisibility(View.GONE);
            } else {
                ((ImageButton) findViewById(R.id.TourHeaderButton)).
                        setImageResource(R.drawable.ic_arrow_right_bold_circle_white_48dp);
                findViewById(R.id.LLTourHeaderButton2).setVisibility(View.VISIBLE);
            }

        } else if (mode == MODE_TASK_DAY) {
            ((TextView) findViewById(R.id.HeaderInfoText1)).setText(DateHelpers.getDateFromTime(
                    taskHandler.getDate().getTime(), 2, this));
            ((TextView) findViewById(R.id.HeaderInfoText2)).setText(getCustomString(
                    R.string.Menu_TaskSimple) + ": " + mapHandler.getTaskMarker().size());
        }
    }


    /**
     * Routes the map's camera changes, marker clicks, info window content and info window clicks
     * through the cluster manager. One ClusterClickListener handles cluster clicks, item clicks
     * and item info window clicks, and the renderer and manager share mHandler for their messages.
     */
    private void initClusterer() {
        clusterManager = new MomentClusterManager(this, gMap, mHandler);
        clusterManager.setRenderer(new MarkerRenderer(this, gMap, clusterManager, mHandler));

        // A timer still running from an earlier setup is kept, so repeated map setups do not stack
        // check tasks.
        if (clusterCheckTimer == null) {
            clusterCheckTimer = new Timer();
            clusterCheckTimer.schedule(new ClusterCheckTask(), 50, 2000);
        }

        gMap.setOnCameraChangeListener(clusterManager);
        gMap.setOnMarkerClickListener(clusterManager);
        gMap.setInfoWindowAdapter(clusterManager.getMarkerManager());
        clusterManager.getMarkerCollection().setOnInfoWindowAdapter(new ClusterMarkerInfoWindowAdapter(this, clusterManager));
        gMap.setOnInfoWindowClickListener(clusterManager);
        ClusterClickListener clusterClickListener = new ClusterClickListener(this, gMap, clusterManager);
        clusterManager.setOnClusterClickListener(clusterClickListener);
        clusterManager.setOnClusterItemClickListener(clusterClickListener);
        clusterManager.setOnClusterItemInfoWindowClickListener(clusterClickListener);
    }


    /**
     * A Timer cannot be rescheduled once cancelled, so a new one is created whenever the field is
     * null.
     */
    private void startTimer() {
        if (clusterCheckTimer == null) {
            clusterCheckTimer = new Timer();
            clusterCheckTimer.schedule(new ClusterCheckTask(), 50, 2000);
        }
    }

    /**
     * cancel stops future runs and purge drops cancelled tasks from the queue. Nulling the field
     * lets startTimer create a fresh timer later.
     */
    private void stopTimer() {
        if (clusterCheckTimer != null) {
            clusterCheckTimer.cancel();
            clusterCheckTimer.purge();
            clusterCheckTimer = null;
        }
    }

    /**
     * A map tap first clears the clicked item. In the editor, a circle waiting for its centre gets
     * a draggable light-blue centre marker at the tap, followed by the radius prompt, or by a
     * redraw if a radius circle already exists. A polygon in vertex-adding mode gets a new
     * draggable vertex. Outside the editor, with geo objects shown, every shape containing the tap
     * opens the info window of its invisible centre marker.
     */
    private void setMapClickListener() {
        gMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng latLng) {
                Logger.info("MAP CLICKED");
                clusterManager.setClickedItem(null);
                if (goHandler != null && goHandler.isEditActive()) {

                    if (goHandler.getNewObject().getType() == 2 && goHandler.isCenterChangeRequested()) {
                        if (goHandler.getCircleCenter() != null)
                            goHandler.getCircleCenter().remove();
                        goHandler.setCircleCenter(gMap.addMarker(new MarkerOptions().position(latLng).
                                icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_light_blue)).draggable(true)));
                        goHandler.setCenterChangeRequested(false);
                        findViewById(R.id.LLMapOverlay).setVisibility(View.GONE);
                        if (goHandler.getCircle() == null)
                            openRadiusPicker();
                        else
                            showLatelyCreatedGeoObject(goHandler.getNewObject());
                    } else {
                        if (goHandler.getNewObject().getType() == 1
                                && goHandler.isAddingVertices()) {
                            goHandler.addVertex(gMap.addMarker(new MarkerOptions().position(latLng).draggable(true)));
                            showLatelyCreatedGeoObject(goHandler.getNewObject());
                        }
                    }
                } else {
                    if (geoObjectsActive) {
                        for (GeoObject go : mapHandler.getGeoObjects()) {
                            if (go.getType() == 1 &&
                                    mapHandler.isPointInPolygon(latLng, go.getPolyPoints())) {
                                Logger.info(String.format("ON MAP CLICKED! LATLNG [%s] POLYGON [%s]", latLng.toString(), go.getName()));
                                // Centre markers are matched by title, which showGeoObjectLayer
                                // sets to the geo object's id string. If several shapes contain
                                // the tap, each window opens in turn and the map keeps only the
                                // last, since it shows one info window at a time.
                                for (Marker marker : mapHandler.getGoCenterMarkers()) {
                                    if (marker.getTitle().equals(go.getId().toString()))
                                        marker.showInfoWindow();
                                }
                            }
                            if (go.getType() == 2 &&
                                    mapHandler.checkInsideRadius(latLng, new LatLng(go.getCenterLat(), go.getCenterLon()), go.getRadius())) {
                                Logger.info(String.format("ON MAP CLICKED! LATLNG [%s] CIRCLE [%s]", latLng.toString(), go.getName()));
                                for (Marker marker : mapHandler.getGoCenterMarkers()) {
                                    if (marker.getTitle().equals(go.getId().toString()))
                                        marker.showInfoWindow();
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Only drag end matters. In the editor, a dragged polygon vertex replaces the list entry at
     * its title minus one; for example, title "3" goes to index 2, matching the 1-based numbering
     * that showLatelyCreatedGeoObject writes. A dragged circle marker becomes the centre. The
     * shape is then redrawn.
     */
    private void setOnMarkerDragListener() {
        gMap.setOnMarkerDragListener(new GoogleMap.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker marker) {

            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                if (goHandler.isEditActive()) {
                    if (goHandler.isPolygon()) {
                        goHandler.getPolygonVertices().set(Integer.parseInt(marker.getTitle()) - 1, marker);
                    } else {
                        if (goHandler.isCircle()) {
                            goHandler.setCircleCenter(marker);
                        }
                    }
                    showLatelyCreatedGeoObject(goHandler.getNewObject());
                }
            }

            @Override
            public void onMarkerDragStart(Marker marker) {

            }
        });
    }


    /**
     * Switches one layer on from its menu id. A flag is set only when the layer is off and has
     * markers, and then layerChoiceChanged is raised so that accept triggers a redraw. Customers
     * or places that are not yet available give a toast, and for customers the footer progress row
     * is also shown.
     */
    private void showLayerByQuickAction(String item) {
        if (item.equals("id:tasks")) {
            if (!tasksActive) {
                // In task-day mode, switching tasks on widens the marker list from the current
                // date to all tasks with an address.
                if (mode == MODE_TASK_DAY) {
                    mapHandler.setTasks(taskHandler.getAllTaskWithAddress());
                }
                if (!mapHandler.getTaskMarker().isEmpty()) {
                    tasksActive = true;
                    layerChoiceChanged = true;
                }
            }
        } else if (item.equals("id:taskpool")) {
            if (!poolActive && !mapHandler.getPoolTaskMarker().isEmpty()) {
                poolActive = true;
                layerChoiceChanged = true;
            }
        } else if (item.equals("id:tours")) {
            // Tours bypass the cluster manager. Their lists are created on first use, and
            // showTourLayer adds plain map markers without raising layerChoiceChanged.
            if (!toursActive) {

                if (mapHandler.getAllTourMarker() == null) {
                    mapHandler.setAllTourMarker(new ArrayList<Marker>());
                }
                if (mapHandler.getAllTours() == null) {
                    mapHandler.setAllTours(((MomentApp) getApplication())
                            .getTourInfos());
                }
                showTourLayer();
            }
        } else if (item.equals("id:customers")) {
            if (customersAvailable && !customersActive && !mapHandler.getCustomerMarker().isEmpty()) {
                customersActive = true;
                layerChoiceChanged = true;
            } else if (!customersAvailable) {
                findViewById(R.id.LLMapFooterContainer).setVisibility(View.VISIBLE);
                findViewById(R.id.LLFooterProgressContainer).setVisibility(View.VISIBLE);
                Toast.makeText(this, getCustomString(R.string.MAP_LOAD_CUSTOMERS), Toast.LENGTH_SHORT).show();
            }
        } else if (item.equals("id:places")) {
            if (placesAvailable && !placeActive && !mapHandler.getPlaceMarker().isEmpty()) {
                placeActive = true;
                layerChoiceChanged = true;
            } else if (!placesAvailable) {
                Toast.makeText(this, getCustomString(R.string.MAP_LOAD_PLACES), Toast.LENGTH_SHORT).show();
            }
        } else if (item.equals("id:links")) {
            if (!linksActive && !mapHandler.getLinkMarker().isEmpty()) {
                linksActive = true;
                layerChoiceChanged = true;
            }
        }
    }

    /**
     * Switches a layer off by comparing the entry's title with the localized labels rather than
     * its id; the accept entry's title matches none and passes through. In task-day mode,
     * unticking tasks always raises layerChoiceChanged and restores the current date's tasks, so
     * every accept redraws the day.
     */
    private void removeLayerByQuickAction(QuickAction item) {

        if (item.getmTitle().equals(getCustomString(R.string.Menu_TaskSimple))) {
            if (tasksActive || mode == MODE_TASK_DAY) {
                tasksActive = false;
                layerChoiceChanged = true;
            }

            if (mode == MODE_TASK_DAY) {
                mapHandler.setTasks(taskHandler
                        .getAllTaskWithAddressForCurrentDate());
            }
        } else if (item.getmTitle().equals(getCustomString(R.string.MENU_POOL))) {
            if (poolActive) {
                poolActive = false;
                layerChoiceChanged = true;
            }
        } else if (item.getmTitle()
                .equals(getCustomString(R.string.MAP_CUSTOMERS))) {
            if (customersActive) {
                customersActive = false;
                layerChoiceChanged = true;
            }
        } else if (item.getmTitle().equals(getCustomString(R.string.MAP_PLACES))) {
            if (placeActive) {
                placeActive = false;
                layerChoiceChanged = true;
            }
        } else if (item.getmTitle().equals(getCustomString(R.string.Menu_Links))) {
            if (linksActive) {
                linksActive = false;
                layerChoiceChanged = true;
            }
        }

    }

    /**
     * The resource search is offered only when the customers preference, read here with false as
     * default, is on and customers are available.
     */
    @Override
    protected boolean menuShowResourceSearch() {
        return (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "MAPS_SHOW_CUSTOMERS", false) && customersAvailable);
    }

    /**
     * Adds the pool markers to the cluster manager directly; with an area circle active, markers
     * outside its radius are hidden first. While the pool loader runs, only a loading toast is
     * shown.
     */
    private void showPoolLayer(QuickAction item) {
        if (!poolTaskHandler.isRunning() && mapHandler.getPoolTaskMarker() != null
                && !mapHandler.getPoolTaskMarker().isEmpty()) {
            for (ClusterMarker slotMarker : mapHandler.getPoolTaskMarker()) {
                if (circleActive) {
                    if (!mapHandler.checkInsideRadius(slotMarker.getPosition(), circle.getCenter(), circle.getRadius())) {
                        slotMarker.setVisible(false);
                    }
                }
            }
            clusterManager.addItems(mapHandler.getPoolTaskMarker());
            poolActive = true;
            if (getIntent().getIntExtra("MAPMODE", -1) == MODE_FROM_POOL) {
                moveCameraRespectively();
            }
        } else if (poolTaskHandler.isRunning()) {
            Toast.makeText(this, getCustomString(R.string.MAP_LOAD_TASKS), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Puts each slot of each tour on the map as a plain marker, not a cluster item, with its
     * 1-based position in its tour as icon text; the third slot of a tour shows "3". Markers
     * outside an active area circle are added invisible, and every marker is kept in
     * getAllTourMarker. If the tours or the marker list are null, a no-tasks toast appears
     * instead.
     */
    private void showTourLayer() {
        if (mapHandler.getAllTours() != null && mapHandler.getAllTourMarker() != null) {
            toursActive = true;
            for (TourInfo ti : mapHandler.getAllTours()) {
                for (TaskSlot slot : ti.getTourSlots()) {
                    MarkerOptions mo = new MarkerOptions().position(new LatLng(slot.getTask().getTaskAddress().getLatitude(),
                            slot.getTask().getTaskAddress().getLongitude())).
                            title(slot.getId().toString()).
                            snippet(String.valueOf(2001)).
                            icon(BitmapDescriptorFactory.fromBitmap(MapObjectHandler.
                                    getBitmapDrawableWithText(this, String.valueOf(ti.getTourSlots().indexOf(slot) + 1))));
                    if (circleActive) {
                        if (!mapHandler.checkInsideRadius(mo.getPosition(), circle.getCenter(), circle.getRadius())) {
                            mo.visible(false);
                        }
                    }
                    mapHandler.getAllTourMarker().add(gMap.addMarker(mo));
                }
            }
        } else {
            Toast.makeText(this,
                    getCustomString(R.string.NO_TASKS_AVAILABLE),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Draws every loaded geo object: type 2 as a circle and type 1 as a polygon, both red with
     * fill 0x40ff0000 (alpha 64 of 255). Each gets an invisible centre marker, at the circle
     * centre or the polygon centroid, titled with the object id so map taps can open its info
     * window. A null or empty list changes nothing, and the menu entry stays on show.
     */
    private void showGeoObjectLayer(QuickAction action) {
        if (mapHandler.getGeoObjects() != null && !mapHandler.getGeoObjects().isEmpty()) {
            action.setmDrawable(getResources().getDrawable(R.drawable.ic_geo_enabled));
            action.setmTitle(getCustomString(R.string.MAP_HIDE_GEOOBJECTS));
            geoObjectsActive = true;
            for (GeoObject go : mapHandler.getGeoObjects()) {
                if (go.getType() == 2) {
                    Circle circle = gMap.addCircle(new CircleOptions().center(new LatLng(go.getCenterLat(), go.getCenterLon())).
                            radius(go.getRadius()).strokeColor(Color.RED).fillColor(0x40ff0000).strokeWidth(3));
                    //add center marker
                    mapHandler.getGoCenterMarkers().add(gMap.addMarker(new MarkerOptions().position(circle.getCenter()).
                            title(go.getId().toString()).snippet(String.valueOf(2007)).alpha(0f)));
                    mapHandler.getCircles().add(circle);
                } else if (go.getType() == 1) {
                    Polygon polygon = gMap.addPolygon(new PolygonOptions().addAll(go.getPolyPointLatLngs()).
                            strokeColor(Color.RED).fillColor(0x40ff0000).strokeWidth(3));
                    //add center marker
                    mapHandler.getGoCenterMarkers().add(gMap.addMarker(new MarkerOptions().position(
                            mapHandler.centroid(polygon.getPoints())).
                            title(go.getId().toString()).snippet(String.valueOf(2007)).alpha(0f)));
                    mapHandler.getPolygons().add(polygon);
                }
            }
        }
    }

    /**
     * With an area circle, the camera fits the circle's bounds with 50 px padding. Otherwise it
     * gathers the visible item and cluster markers, the geo shapes, a single customer or task, and
     * in tour mode every item marker, and fits them with 100 px padding. Nothing moves before the
     * map has loaded, but the footer is refreshed in every case.
     */
    private void moveCameraRespectively() {
        if (circleActive && mapAvailable) {

            gMap.
                    moveCamera(CameraUpdateFactory.
                            newLatLngBounds(mapHandler.boundsWithCenterAndLatLngDistance(
                                    circle.getCenter(),
                                    circle.getRadius()), 50));
        } else {
            boolean somethinginside = false;

            if (mapAvailable) {

                LatLngBounds.Builder builder = LatLngBounds.builder();

                for (Marker currentMarker : clusterManager.getMarkerCollection().getMarkers()) {
                    if (currentMarker.isVisible()) {
                        builder.include(currentMarker.getPosition());
                        somethinginside = true;
                    }
                }
                for (Marker currentMarker : clusterManager.getClusterMarkerCollection().getMarkers()) {
                    if (currentMarker.isVisible()) {
                        builder.include(currentMarker.getPosition());
                        somethinginside = true;
                    }
                }
                if (geoObjectsActive) {
                    for (Polygon p : mapHandler.getPolygons()) {
                        for (LatLng latLng : p.getPoints()) {
                            builder.include(latLng);
                            somethinginside = true;
                        }
                    }
                    // Circles contribute their bounding-box corners, but, like the single customer
                    // and the single task, they do not set somethinginside, so they shape the fit
                    // only when another point was included.
                    for (Circle c : mapHandler.getCircles()) {
                        LatLngBounds bounds = mapHandler.boundsWithCenterAndLatLngDistance(c.getCenter(), c.getRadius());
                        //Add bounds to builder -> builder should build the total enclosing rect
                        builder.include(bounds.northeast);
                        builder.include(bounds.southwest);
                    }
                }

                if (mapHandler.getSingleCustomer() != null) {
                    builder.include(mapHandler.getSingleCustomer().getPosition());
                }

                TaskMarker singleTask = mapHandler.getSingleTask();
                if (mode == MODE_SINGLE_TASK && !tasksActive && singleTask != null) {
                    builder.include(singleTask.getPosition());
                }

                if (mode == MODE_TOUR && mapHandler.getTourMarker() != null) {
                    for (Marker currentMarker : clusterManager.getMarkerCollection().getMarkers()) {
                        builder.include(currentMarker.getPosition());
                        somethinginside = true;
                    }
                }

                // build() throws when nothing was included, hence the flag. Without points, the
                // camera falls back to the single address or single task at zoom 12, otherwise to
                // the device position at zoom 12 if one is known; failing both, it stays where it
                // is.
                if (somethinginside) {
                    gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 100));
                } else if (mode == MODE_SINGLE_ADDRESS) {
                    gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapHandler.getSingleAddress().getPosition(), 12.0f));
                } else if (mode == MODE_SINGLE_TASK) {
                    gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(mapHandler.getSingleTask().getPosition(), 12.0f));
                } else {
                    if (posActive) {
                        gMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 12.0f));
                    }
                }

            }
        }
        initFooter();
    }

    /**
     * r is in metres; onTextPicked multiplies the typed value by 1000, so typing 2 gives 2000 m. A
     * previous circle is removed first. The camera moves to the circle's bounds before the redraw,
     * so checkAndUpdateData's visible-region test uses that area. Without a location fix, only a
     * toast is shown.
     */
    private void drawCircle(double r) {
        if (posActive) {
            if (circle != null) {
                circle.remove();
            }

            circle = gMap.addCircle(new CircleOptions().center(position).
                    radius(r).strokeColor(Color.GREEN));
            circleActive = true;

            gMap.moveCamera(CameraUpdateFactory.newLatLngBounds(
                    mapHandler.boundsWithCenterAndLatLngDistance(
                            position,
                            circle.getRadius()), 50));

            checkAndUpdateData();
        } else {
            Toast.makeText(this, getCustomString(R.string.MAP_NO_POS), Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * @category ACTIONBAR_QUICKMENU
     */
    private void initMapMode() {

        // The map-mode menu offers an area-circle toggle and three map types. The ids id:change,
        // id:time and id:prio select normal, hybrid and terrain; picking one ticks its entry and
        // clears the tick on the other two.
        findViewById(R.id.LLABAction2).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.ABAction2Image)).setImageResource(R.drawable.ic_map_white_48dp);

        final QuickActionBar qab = new QuickActionBar(this);

        QuickAction qa = new QuickAction(this, "id:circle",
                R.drawable.ic_vector_circle_variant_blue_48dp, getCustomString(R.string.MAP_AREA));
        qa.setShowSeperator(true);
        qab.addQuickAction(qa);

        qa = new QuickAction(this, "id:change",
                R.drawable.ic_map_blue_48dp, getCustomString(R.string.MAP_NORMAL));
        qa.setShowSeperator(false);
        if (mapMode == GoogleMap.MAP_TYPE_NORMAL) {
            qa.setRightImage(getResources().getDrawable(R.drawable.ic_check_circle_green_24dp));
            qa.setShowRightImage(true);
        }
        qab.addQuickAction(qa);

        qa = new QuickAction(this, "id:time",
                R.drawable.ic_map_blue_48dp, getCustomString(R.string.MAP_SATELITE));
        qa.setShowSeperator(false);
        qab.addQuickAction(qa);

        qa = new QuickAction(this, "id:prio",
                R.drawable.ic_map_blue_48dp, getCustomString(R.string.MAP_TERRAIN));
        qa.setShowSeperator(true);
        qab.addQuickAction(qa);


        // Landscape uses the alternate layout with view mode 4. In portrait,
        // GENERAL_MENU_ALIGN_TOP set to false selects view mode 2; otherwise the bar's own default
        // applies.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            qab.setAlternateContentView(R.layout.quick_action_bar2);
            qab.setViewMode(4);
        } else if (!PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("GENERAL_MENU_ALIGN_TOP", true)) {
            qab.setViewMode(2);
        }

        qab.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {

                QuickAction action = widget.getQuickAction(position);
                String id = action.getId();
                // Toggle: an active circle is removed and the map redrawn. Otherwise a radius
                // prompt opens, and its text reaches onTextPicked and, with no geo-object edit
                // active, drawCircle.
                if (id.equals("id:circle")) {
                    if (circleActive) {
                        if (circle != null) {
                            circle.remove();
                        }
                        circleActive = false;
                        checkAndUpdateData();
                    } else {
                        final PickerDialogHandler.TextPickerDialog tmpDialog = PickerDialogHandler.TextPickerDialog.newInstance(
                                ActMapFeature.this);

                        tmpDialog.setHeaderText(getCustomString(R.string.ENTER_RADIUS));
                        tmpDialog.setHeaderIcon(R.drawable.ic_pencil_grey_18dp);
                        tmpDialog.setInputMode(2);
                        tmpDialog.show(getSupportFragmentManager(), "frag_rad_picker");

                    }
                } else if (id.equals("id:change")) {
                    mapMode = GoogleMap.MAP_TYPE_NORMAL;
                    gMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                    action.setRightImage(getResources().getDrawable(R.drawable.ic_check_circle_green_24dp));
                    action.setShowRightImage(true);
                    widget.getQuickActionById("id:time").setShowRightImage(false);
                    widget.getQuickActionById("id:prio").setShowRightImage(false);
                } else if (id.equals("id:time")) {
                    mapMode = GoogleMap.MAP_TYPE_HYBRID;
                    gMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                    action.setRightImage(getResources().getDrawable(R.drawable.ic_check_circle_green_24dp));
                    action.setShowRightImage(true);
                    widget.getQuickActionById("id:change").setShowRightImage(false);
                    widget.getQuickActionById("id:prio").setShowRightImage(false);
                } else if (id.equals("id:prio")) {
                    mapMode = GoogleMap.MAP_TYPE_TERRAIN;
                    gMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                    action.setRightImage(getResources().getDrawable(R.drawable.ic_check_circle_blue_48dp));
                    action.setShowRightImage(true);
                    widget.getQuickActionById("id:change").setShowRightImage(false);
                    widget.getQuickActionById("id:time").setShowRightImage(false);
                }
            }
        });

        findViewById(R.id.LLABAction2).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        qab.show(v);
                    }
                });
    }

    /**
     * @category ACTIONBAR_QUICKMENU
     */
    private void initTaskFilterMenu() {
        // Filter menu for tour and task-day modes. It offers status checkboxes when
        // TASK_ALLOWFILTER is on, one checkbox per task type when TASK_FILTER_TASK_TYP is on and
        // more than one type exists, a customer picker entry and an accept entry. Selections take
        // effect only on accept.
        final QuickActionBar qabFilter = new QuickActionBar(this);
        QuickAction qa = null;

        boolean showFilter = PreferenceManager
                .getDefaultSharedPreferences(this).getBoolean(
                        "TASK_ALLOWFILTER", false);

        if (showFilter) {

            qa = new QuickAction(this, "id:taskrun",
                    R.drawable.ic_play_circle_blue_36dp,
                    getCustomString(R.string.TASKSLOT_ACTIVE_SHORT));
            qa.setClickable(false);
            qa.setShowSeperator(false);
            qa.setHasCheckBoxes(true);
            qabFilter.addQuickAction(qa);

            qa = new QuickAction(this, "id:finish",
                    R.drawable.ic_check_circle_blue_36dp,
                    getCustomString(R.string.TASKSLOT_FINISHED_SHORT));
            qa.setClickable(false);
            qa.setShowSeperator(false);
            qa.setHasCheckBoxes(true);
            qabFilter.addQuickAction(qa);

            qa = new QuickAction(this, "id:taskcancel",
                    R.drawable.ic_close_circle_blue_36dp,
                    getCustomString(R.string.TASKSLOT_EXPIRED_SHORT));
            qa.setClickable(false);
            qa.setShowSeperator(true);
            qa.setHasCheckBoxes(true);
            qabFilter.addQuickAction(qa);
        }

        boolean taskTypeFilter = PreferenceManager
                .getDefaultSharedPreferences(this).getBoolean(
                        "TASK_FILTER_TASK_TYP",
                        false);
        if (taskTypeFilter && ((MomentApp) getApplication()).getTaskDescriptions().size() > 1) {
            for (TaskDescription td : ((MomentApp) getApplication()).getTaskDescriptions()) {

                // Type entries are labelled with the type key followed by the number of current
                // tasks of that type, such as " (5)". They use the type's UUID string as id, which
                // the accept handler looks up.
                qa = new QuickAction(
                        ActMapFeature.this, null, R.drawable.ic_magnify_blue_36dp,
                        td.getTaskKey(ActMapFeature.this)
                                + " ("
                                + taskHandler.countActTaskForType(
                                td.getId()).size() + ")");
                qa.setShowSeperator(false);
                qa.setHasCheckBoxes(true);
                qa.setId(td.getId().toString());
                qa.setSelected(FilterHandler.getInstance().isFilterDescriptionSelected(td.getId()));
                qabFilter.addQuickAction(qa);
            }
            // A separator under the last type entry closes that group.
            qabFilter.getQuickAction(qabFilter.size() - 1).setShowSeperator(true);
        }
        qa = new QuickAction(this, "id:myres",
                R.drawable.ic_account_box_blue_24dp,
                ResourceDescription.getNameByType(this, 9, null));
        qa.setShowSeperator(true);
        qa.setRightImage(getResources().getDrawable(R.drawable.ic_chevron_right_blue_24dp));
        qa.setShowRightImage(true);
        qabFilter.addQuickAction(qa);

        qa = new QuickAction(this, "id:close",
                R.drawable.ic_check_circle_blue_48dp,
                getCustomString(R.string.Menu_Accept));
        qa.setShowSeperator(false);
        qabFilter.addQuickAction(qa);

        qabFilter.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget,
                                             int position) {

                String id = widget.getQuickAction(position).getId();

                // On accept, each checkbox is compared with FilterHandler and only differences are
                // copied, so filterChanged is true only when something really changed. In that
                // case all tasks with an address are re-filtered and redrawn, and the change is
                // reported to the caller on leaving.
                if (id.equals("id:close")) {
                    widget.dismiss();
                    boolean filterChanged = false;

                    if (PreferenceManager.getDefaultSharedPreferences(ActMapFeature.this).getBoolean(
                            "TASK_ALLOWFILTER", false)) {
                        if (FilterHandler.getInstance().isShowActive()
                                != widget.getQuickActionById("id:taskrun").isSelected()) {
                            filterChanged = true;
                            FilterHandler.getInstance().setShowActive(widget.getQuickActionById("id:taskrun").isSelected());
                        }

                        if (FilterHandler.getInstance().isShowFinished()
                                != widget.getQuickActionById("id:finish").isSelected()) {
                            filterChanged = true;
                            FilterHandler.getInstance().setShowFinished(widget.getQuickActionById("id:finish").isSelected());
                        }
                        if (FilterHandler.getInstance().isShowExpired()
                                != widget.getQuickActionById("id:taskcancel").isSelected()) {
                            filterChanged = true;
                            FilterHandler.getInstance().setShowExpired(widget.getQuickActionById("id:taskcancel").isSelected());
                        }
                    }

                    if (PreferenceManager.getDefaultSharedPreferences(ActMapFeature.this).getBoolean(
                            "TASK_FILTER_TASK_TYP",
                            false) && ((MomentApp) getApplication()).getTaskDescriptions().size() > 1) {
                        // Iterates FilterHandler's descriptions and finds each entry by the id
                        // string assigned when the menu was built.
                        for (TaskDescription taskDescription : FilterHandler.getInstance().getFilteredTaskDescriptions()) {
                            if (taskDescription.isFilter_selected() !=
                                    widget.getQuickActionById(taskDescription.getId().toString()).isSelected()) {
                                filterChanged = true;
                                FilterHandler.getInstance().setFilterDescription(taskDescription.getId(),
                                        widget.getQuickActionById(taskDescription.getId().toString()).isSelected());
                            }
                        }
                    }
                    if (filterChanged) {
                        filterChangedOnMap = true;
                        Toast.makeText(ActMapFeature.this, getCustomString(R.string.MENU_FILTER_CHANGED), Toast.LENGTH_SHORT).show();
                        mapHandler.setTasks(taskHandler.filterTaskSlots(taskHandler.getAllTaskWithAddress()));
                        checkAndUpdateData();
                    }
                } else if (id.equals("id:myres")) {

                    // Collects the distinct customers of the filtered loaded slots; contains
                    // relies on Resource equality, so equal customers appear once. Pick mode 10,
                    // set before the picker opens, makes onResourcePicked apply the choice as a
                    // customer filter.
                    long t = System.currentTimeMillis();
                    ArrayList<Resource> arrResources = new ArrayList<>();

                    for (TaskSlot slot : taskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter()) {
                        Resource customer = slot.getTask().getCustomer();
                        if (customer != null) {
                            if (!arrResources.contains(customer)) {
                                arrResources.add(slot.getTask().getCustomer());
                            }
                        }
                    }
                    Log.i("TASKCUSTOMER", "DURATION: " + (System.currentTimeMillis() - t) + " FOUND CUSTOMERS: " + arrResources.size());

                    if (!arrResources.isEmpty()) {
                        currentPickMode = 10;
                        ResourceDialogHandler.ResourceListPickerDialog tmpDialog = ResourceDialogHandler.ResourceListPickerDialog
                                .newInstance(ActMapFeature.this);
                        tmpDialog.setResources(arrResources, 9);
                        tmpDialog.setHasSearch(true);
                        tmpDialog.setHeaderText(ResourceDescription.getNameByType(ActMapFeature.this,
                                9, null));
                        tmpDialog.show(getSupportFragmentManager(), "customer_picker");
                    } else {
                        Toast.makeText(
                                ActMapFeature.this,
                                getCustomString(R.string.RESOURCES_NODATA),
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Before each show, the status checkboxes are re-read from FilterHandler, so the menu
        // reflects the stored filter even after a cancelled edit.
        findViewById(R.id.LLABAction1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (showFilter) {
                    qabFilter.getQuickActionById("id:taskrun").setSelected(FilterHandler.getInstance().isShowActive());
                    qabFilter.getQuickActionById("id:finish").setSelected(FilterHandler.getInstance().isShowFinished());
                    qabFilter.getQuickActionById("id:taskcancel").setSelected(FilterHandler.getInstance().isShowExpired());
                }

                qabFilter.show(v);
            }
        });
    }

    /**
     * On each open, every entry's checkbox is set from the current layer flags, because the accept
     * handler can leave a ticked layer off, for example one with no markers. Entries are looked up
     * by title under the same conditions that created them.
     */
    private void initLayerMenu() {

        findViewById(R.id.LLABAction0).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.ABAction0Image)).setImageResource(R.drawable.ic_information_white_48dp);

        final QuickActionBar qab = createLayerMenu();


        findViewById(R.id.LLABAction0).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                QuickAction action;
                if (((MomentApp) getApplication()).isTaskActive()) {
                    action = qab.getQuickActionByTitle(getCustomString(R.string.Menu_TaskSimple));
                    action.setSelected(tasksActive);
                }
                if (PreferenceManager
                        .getDefaultSharedPreferences(ActMapFeature.this)
                        .getBoolean("MODULE_POOL_ACTIVE", false)) {
                    action = qab.getQuickActionByTitle(getCustomString(R.string.MENU_POOL));
                    action.setSelected(poolActive);
                }

                if (PreferenceManager.getDefaultSharedPreferences(ActMapFeature.this).getBoolean(
                        "MAPS_SHOW_CUSTOMERS", true)) {
                    action = qab.getQuickActionByTitle(getCustomString(R.string.MAP_CUSTOMERS));
                    action.setSelected(customersActive);
                }
                if (PreferenceManager.getDefaultSharedPreferences(ActMapFeature.this).getBoolean(
                        "MAPS_SHOW_PLACES", true)) {
                    action = qab.getQuickActionByTitle(getCustomString(R.string.MAP_PLACES));
                    action.setSelected(placeActive);
                }
                qab.show(v);

            }
        });
    }

    /**
     * Binds action slot 1 to the geo-object menu; in task-day mode, initMenu later rebinds that
     * slot to the filter menu.
     */
    private void initGeoObjectMenu() {
        findViewById(R.id.LLABAction1).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.ABAction1Image)).setImageResource(R.drawable.ic_vector_polygon_white_48dp);

        final QuickActionBar qab = createGeoObjectMenu();


        findViewById(R.id.LLABAction1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                qab.show(v);
            }
        });
    }


    /**
     * Builds the layer menu with one checkbox entry per offered layer: tasks when the task module
     * is active, pool when MODULE_POOL_ACTIVE is on, and customers and places when their
     * preferences are on. An accept entry follows.
     */
    private QuickActionBar createLayerMenu() {
        final QuickActionBar qab = new QuickActionBar(this);

        if (((MomentApp) getApplication()).isTaskActive()) {
            QuickAction qa = new QuickAction(this, "id:tasks",
                    R.drawable.ic_clipboard_text_blue_48dp,
                    getCustomString(R.string.Menu_TaskSimple));

            qa.setShowSeperator(false);
            qa.setClickable(false);
            qa.setHasCheckBoxes(true);
            qa.setSelected(tasksActive);

            qab.addQuickAction(qa);
        }

        if (PreferenceManager.getDefaultSharedPreferences(ActMapFeature.this)
                .getBoolean("MODULE_POOL_ACTIVE", false)) {
            QuickAction qa = new QuickAction(this, "id:taskpool",
                    R.drawable.ic_clipboard_text_blue_48dp,
                    getCustomString(R.string.MENU_POOL));
            qa.setShowSeperator(false);
            qa.setClickable(false);
            qa.setHasCheckBoxes(true);
            qa.setSelected(poolActive);
            qab.addQuickAction(qa);
        }

        if (PreferenceManager.getDefaultSharedPreferences(ActMapFeature.this).getBoolean(
                "MAPS_SHOW_CUSTOMERS", true)) {
            QuickAction qa = new QuickAction(this, "id:customers",
                    R.drawable.ic_account_multiple_blue_48dp,
                    getCustomString(R.string.MAP_CUSTOMERS));
            qa.setShowSeperator(false);
            qa.setClickable(false);
            qa.setHasCheckBoxes(true);
            qa.setSelected(customersActive);
            qab.addQuickAction(qa);
        }

        if (PreferenceManager.getDefaultSharedPreferences(ActMapFeature.this).getBoolean(
                "MAPS_SHOW_PLACES", true)) {
            QuickAction qa = new QuickAction(this, "id:places",
                    R.drawable.ic_home_blue_48dp, getCustomString(R.string.MAP_PLACES));
            qa.setShowSeperator(false);
            qa.setClickable(false);
            qa.setHasCheckBoxes(true);
            qa.setSelected(placeActive);
            qab.addQuickAction(qa);
        }

        QuickAction qa;
        // The last layer entry gets the separator above accept. initMenu builds this menu only
        // when at least one of the task, customers or places conditions holds, so an entry exists
        // here.
        qab.getQuickAction(qab.size() - 1).setShowSeperator(true);

        qa = new QuickAction(this, "id:close",
                R.drawable.ic_check_circle_blue_48dp,
                getCustomString(R.string.Menu_Accept));
        qa.setShowSeperator(false);
        qa.setRightImage(getResources().getDrawable(R.drawable.ic_chevron_right_blue_24dp));
        qa.setShowRightImage(true);
        qab.addQuickAction(qa);

        qab.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget,
                                             int position) {

                String id = widget.getQuickAction(position).getId();

                // Accept walks every entry, including itself. Selected ones go to
                // showLayerByQuickAction by id, and unselected ones to removeLayerByQuickAction by
                // title. The redraw runs only if one of them raised layerChoiceChanged.
                if (id.equals("id:close")) {
                    layerChoiceChanged = false;

                    for (int i = 0; i < widget.size(); i++) {

                        if (widget.getQuickAction(i).isSelected()) {
                            showLayerByQuickAction(widget.getQuickAction(i).getId());
                        } else {
                            removeLayerByQuickAction(widget.getQuickAction(i));
                        }
                    }

                    if (layerChoiceChanged) {
                        checkAndUpdateData();
                    }
                }
            }
        });


        return qab;
    }

    /**
     * Geo-object menu: a show/hide toggle and, when MAPS_EDIT_GEOOBJECTS is on, an entry that
     * opens the editor. Whichever entry is last gets the separator.
     */
    private QuickActionBar createGeoObjectMenu() {
        final QuickActionBar qab = new QuickActionBar(this);
        QuickAction qa = new QuickAction(this, "sh_geoobjects",
                R.drawable.ic_geo_disabled,
                getCustomString(R.string.MAP_SHOW_GEOOBJECTS));
        qa.setShowSeperator(false);
        qab.addQuickAction(qa);
        if (PreferenceManager.getDefaultSharedPreferences(ActMapFeature.this).getBoolean(
                "MAPS_EDIT_GEOOBJECTS", true)) {
            qa = new QuickAction(this, "add_geoobject",
                    R.drawable.ic_plus_circle_blue_48dp,
                    getCustomString(R.string.MAP_ADD_GEOOBJECTS));
            qa.setShowSeperator(true);
            qab.addQuickAction(qa);
        } else {
            qa.setShowSeperator(true);
        }
        qab.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {

                QuickAction action = widget.getQuickAction(position);
                String id = action.getId();

                // Hiding removes every circle, polygon and centre marker from the map and empties
                // the lists, so showing again draws each object once. Showing waits until message
                // 49 has marked geo objects available. The footer is refreshed either way.
                if (id.equals("sh_geoobjects")) {
                    if (geoObjectsActive) {
                        action.setmDrawable(getResources().getDrawable(R.drawable.ic_geo_disabled));
                        action.setmTitle(getCustomString(R.string.MAP_SHOW_GEOOBJECTS));
                        if (mapHandler.getCircles() != null) {
                            for (Circle c : mapHandler.getCircles())
                                c.remove();
                            mapHandler.getCircles().clear();
                        }
                        if (mapHandler.getPolygons() != null) {
                            for (Polygon p : mapHandler.getPolygons())
                                p.remove();
                            mapHandler.getPolygons().clear();
                        }
                        if (mapHandler.getGoCenterMarkers() != null) {
                            for (Marker m : mapHandler.getGoCenterMarkers())
                                m.remove();
                            mapHandler.getGoCenterMarkers().clear();
                        }
                        geoObjectsActive = false;
                    } else {
                        if (geoObjectsAvailable) {
                            showGeoObjectLayer(action);
                        } else {
                            Toast.makeText(ActMapFeature.this, getCustomString(R.string.MAP_LOAD_GEOOBJECTS), Toast.LENGTH_SHORT).show();
                        }
                    }
                    initFooter();
                } else if (id.equals("add_geoobject")) {
                    findViewById(R.id.LLGeoObjectEditor).setVisibility(View.VISIBLE);
                    setExit();
                    setTypeChooser();
                }
            }
        });
        return qab;
    }

    /**
     * A new type chooser is built on each editor opening and shown from the add-object button.
     */
    private void setTypeChooser() {
        final QuickActionBar qab = createTypeChooser();
        findViewById(R.id.LLMapAddObject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qab.show(v);
            }
        });
    }

    /**
     * Toggles vertex-adding mode for polygons. While it is on, the marker icon is green and the
     * instruction overlay shows; while off, the icon is grey and the overlay is hidden. Map taps
     * add vertices only while it is on.
     */
    private void setAddMarker() {
        findViewById(R.id.LLMapAddMarker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goHandler.isAddingVertices()) {
                    goHandler.setAddingVertices(false);
                    ((ImageView)v.findViewById(R.id.IVAddMarker)).setImageResource(R.drawable.marker_grey);
                    findViewById(R.id.LLMapOverlay).setVisibility(View.GONE);
                } else {
                    goHandler.setAddingVertices(true);
                    ((ImageView)v.findViewById(R.id.IVAddMarker)).setImageResource(R.drawable.marker_green);
                    findViewById(R.id.LLMapOverlay).setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * The edit menu is built from the shape type at the time of the call, so it is rebuilt each
     * time a type is chosen.
     */
    private void setObjectEditMenu() {
        final QuickActionBar qab = createEditMenu();
        findViewById(R.id.LLMapEditObject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qab.show(v);
            }
        });
    }

    /**
     * Undo while editing. A polygon loses its last vertex from both the map and the vertex list
     * and is redrawn. A circle's centre marker and drawn circle are removed from the map. A
     * polygon with no vertices left is not a circle, so nothing happens.
     */
    private void setUndoFunction() {
        findViewById(R.id.LLMapRevertStep).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goHandler.isEditActive()) {
                    if (goHandler.isPolygon() && !goHandler.getPolygonVertices().isEmpty()) {
                        Marker m = goHandler.getPolygonVertices().get(goHandler.getPolygonSize() - 1);
                        m.remove();
                        goHandler.getPolygonVertices().remove(m);
                        showLatelyCreatedGeoObject(goHandler.getNewObject());
                    } else {
                        if (goHandler.isCircle()) {
                            if (goHandler.getCircleCenter() != null)
                                goHandler.getCircleCenter().remove();
                            if (goHandler.getCircle() != null)
                                goHandler.getCircle().remove();
                        }
                    }
                }
            }
        });
    }

    /**
     * Leaving the editor needs confirmation; the info dialog's confirm comes back through
     * onInfoConfirmed.
     */
    private void setExit() {
        findViewById(R.id.LLMapCloseEditor).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GeneralDialogs.InfoDialog tmpDialog = GeneralDialogs.InfoDialog
                        .newInstance(ActMapFeature.this);
                tmpDialog.setHeaderText(getCustomString(R.string.MAP_EXIT_EDITOR));
                tmpDialog.setInfoText(getCustomString(R.string.MAP_EXIT_EDITOR_TEXT));
                tmpDialog.show(getSupportFragmentManager(), "frag_exit_editor");
            }
        });
    }

    /**
     * Saves the current object through goHandler, then hides the overlay, edit and vertex buttons
     * and shows the add-object button again.
     */
    private void setSave() {
        findViewById(R.id.LLMapSaveObject).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goHandler.save(goHandler.getNewObject());
                findViewById(R.id.LLMapOverlay).setVisibility(View.GONE);
                findViewById(R.id.LLMapEditObject).setVisibility(View.GONE);
                findViewById(R.id.LLMapAddMarker).setVisibility(View.GONE);
                findViewById(R.id.LLMapAddObject).setVisibility(View.VISIBLE);

            }
        });
    }

    /**
     * The own-position button acts only while editing with a location fix. A polygon gets a vertex
     * at the device position unless containsCurrentPos reports one there already. A circle waiting
     * for its centre takes the device position as centre and gets a new centre marker, followed by
     * either the radius prompt or a redraw.
     */
    private void setOwnPosClick() {
        findViewById(R.id.LLMapAddLoc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (goHandler.isEditActive() && posActive) {
                    if (goHandler.isPolygon() && !goHandler.containsCurrentPos(position)) {
                        goHandler.addVertex(gMap.addMarker(new MarkerOptions().
                                position(position).draggable(true)));
                        showLatelyCreatedGeoObject(goHandler.getNewObject());
                    } else if (goHandler.isCircle() && goHandler.isCenterChangeRequested()) {
                        goHandler.setNewObjectCenter(position);
                        goHandler.setCenterChangeRequested(false);
                        if (goHandler.getCircleCenter() != null)
                            goHandler.getCircleCenter().remove();
                        goHandler.setCircleCenter(gMap.addMarker(new MarkerOptions().position(position).
                                icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_light_blue)).draggable(true)));
                        findViewById(R.id.LLMapOverlay).setVisibility(View.GONE);
                        if (goHandler.getCircle() == null)
                            openRadiusPicker();
                        else
                            showLatelyCreatedGeoObject(goHandler.getNewObject());
                    }

                }
            }
        });
    }

    /**
     * A circle starts by requesting its centre, so the next map tap or own-position press sets it.
     * A polygon only shows the instruction; vertices are taken once the add-marker button turns
     * vertex mode on.
     */
    private void setOverlayText() {
        if (goHandler.getNewObject().getType() == 2) {
            ((TextView) findViewById(R.id.TVMapOverlayText)).setText(getCustomString(R.string.MAP_INPUT_CENTER));
            goHandler.setCenterChangeRequested(true);
        } else if (goHandler.getNewObject().getType() == 1) {
            ((TextView) findViewById(R.id.TVMapOverlayText)).setText(getCustomString(R.string.MAP_INPUT_POLYPOINTS));
        }
    }

    /**
     * Choosing circle starts the editor with type 2; choosing polygon starts it with type 1 and
     * shows the add-marker button. Both then wire the edit, undo, save and own-position buttons,
     * show the instruction overlay and prompt for the name first.
     */
    private QuickActionBar createTypeChooser() {
        final QuickActionBar qab = new QuickActionBar(this);

        QuickAction qa = new QuickAction(this, "id:circle",
                R.drawable.ic_vector_circle_variant_white_48dp,
                getCustomString(R.string.MAP_CIRCLE));
        qa.setShowSeperator(false);
        qab.addQuickAction(qa);

        qa = new QuickAction(this, "id:mark",
                R.drawable.ic_vector_polygon_white_48dp,
                getCustomString(R.string.MAP_POLYGON));
        qa.setShowSeperator(true);
        qab.addQuickAction(qa);

        qab.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {
                String s = widget.getQuickAction(position).getId();
                if (s.equals("id:circle") || s.equals("id:mark")) {
                    goHandler = GeoObjectHandler.getInstance();

                    if (s.equals("id:circle")) {
                        goHandler.initGeoObjectEditor(2);
                    } else if (s.equals("id:mark")) {
                        goHandler.initGeoObjectEditor(1);
                        findViewById(R.id.LLMapAddMarker).setVisibility(View.VISIBLE);
                        setAddMarker();
                    }

                    findViewById(R.id.LLMapEditObject).setVisibility(View.VISIBLE);
                    findViewById(R.id.LLMapAddObject).setVisibility(View.GONE);
                    setObjectEditMenu();
                    setUndoFunction();
                    setSave();
                    setOwnPosClick();
                    findViewById(R.id.LLMapOverlay).setVisibility(View.VISIBLE);
                    setOverlayText();
                    openNamePicker();
                }
            }
        });

        return qab;
    }

    /**
     * Entries depend on the shape: name and description for both, centre and radius for a circle,
     * and the vertex list dialog for a polygon.
     */
    private QuickActionBar createEditMenu() {
        final QuickActionBar qab = new QuickActionBar(this);

        QuickAction qa = new QuickAction(this, "id:name",
                R.drawable.ic_edit_object,
                getCustomString(R.string.MAP_OBJECT_NAME));
        qa.setShowSeperator(false);
        qab.addQuickAction(qa);

        qa = new QuickAction(this, "id:desc",
                R.drawable.ic_edit_object,
                getCustomString(R.string.PICTURE_INFOTEXT));
        qa.setShowSeperator(false);
        qab.addQuickAction(qa);

        if (goHandler.isCircle()) {
            qa = new QuickAction(this, "id:center",
                    R.drawable.ic_myloc_enabled,
                    getCustomString(R.string.MAP_OBJECT_CENTER));
            qa.setShowSeperator(false);
            qab.addQuickAction(qa);

            qa = new QuickAction(this, "id:radius",
                    R.drawable.ic_edit_object,
                    getCustomString(R.string.MAP_OBJECT_RADIUS));
            qa.setShowSeperator(true);
            qab.addQuickAction(qa);
        } else if (goHandler.isPolygon()) {
            qa = new QuickAction(this, "id:vertices",
                    R.drawable.ic_edit_object,
                    getCustomString(R.string.MAP_OBJECT_POINTS));
            qa.setShowSeperator(true);
            qab.addQuickAction(qa);
        }

        qab.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {
                String s = widget.getQuickAction(position).getId();
                if (s.equals("id:name")) {
                    openNamePicker();
                } else if (s.equals("id:desc")) {
                    PickerDialogHandler.TextPickerDialog tmpDialog = PickerDialogHandler.TextPickerDialog.newInstance(ActMapFeature.this);
                    tmpDialog.setHeaderText(getCustomString(R.string.ENTER_DESC));
                    tmpDialog.setHeaderIcon(R.drawable.ic_pencil_grey_18dp);
                    tmpDialog.setInputMode(0);
                    tmpDialog.show(getSupportFragmentManager(), "frag_desc_picker");
                    // The input flag is set after show; the typed text arrives later in
                    // onTextPicked, which reads the flag to decide which field it fills.
                    goHandler.setInputDesc(true);
                } else if (s.equals("id:center")) {
                    findViewById(R.id.LLMapOverlay).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.TVMapOverlayText)).setText(getCustomString(R.string.MAP_INPUT_CENTER));
                    // Re-requests the centre, so the next map tap or own-position press moves it.
                    goHandler.setCenterChangeRequested(true);
                } else if (s.equals("id:radius")) {
                    openRadiusPicker();
                } else if (s.equals("id:vertices")) {
                    GeoObjectDialogHandler.PolygonPointListDialog.newInstance(goHandler.getNewObject()).show(ActMapFeature.this.getSupportFragmentManager(), "frag_polypoints");
                }
            }
        });

        return qab;
    }

    /**
     * Prompts for the object's name. The name flag routes the reply in onTextPicked and is cleared
     * there or in onTextDismissed.
     */
    private void openNamePicker() {
        PickerDialogHandler.TextPickerDialog tmpDialog = PickerDialogHandler.TextPickerDialog.newInstance(
                this);

        tmpDialog.setHeaderText(getCustomString(R.string.ENTER_NAME));
        tmpDialog.setHeaderIcon(R.drawable.ic_pencil_grey_18dp);
        tmpDialog.setInputMode(0);
        tmpDialog.show(getSupportFragmentManager(), "frag_name_picker");
        goHandler.setInputName(true);
    }

    /**
     * Prompts for the radius with input mode 2. The flag makes onTextPicked multiply the typed
     * value by 1000 and store it as the object's radius.
     */
    private void openRadiusPicker() {
        PickerDialogHandler.TextPickerDialog tmpDialog = PickerDialogHandler.TextPickerDialog.newInstance(this);
        tmpDialog.setHeaderText(getCustomString(R.string.ENTER_RADIUS));
        tmpDialog.setHeaderIcon(R.drawable.ic_pencil_grey_18dp);
        tmpDialog.setInputMode(2);
        tmpDialog.show(getSupportFragmentManager(), "frag_rad_picker");
        goHandler.setInputRad(true);
    }

    /**
     * Redraws the shape being edited from the handler's current state. For a circle, nothing is
     * drawn until the center marker is set.
     */
    public void showLatelyCreatedGeoObject(GeoObject go) {
        // The circle preview is centred on the centre marker's current position with the object's
        // radius, replacing any earlier preview.
        if (goHandler.isCircle() && goHandler.getCircleCenter() != null) {
            if (goHandler.getCircle() != null)
                goHandler.getCircle().remove();
            goHandler.setCircle(gMap.addCircle(new CircleOptions().
                    center(goHandler.getCircleCenter().getPosition()).radius(go.getRadius()).
                    strokeColor(Color.BLUE).fillColor(0x400000ff)));
        } else if (goHandler.isPolygon()) {
            // Dimension resources for the numbered vertex icon: bitmap size, text x offsets for
            // one and two digits, and text y and size.
            int width = getResources().getDimensionPixelSize(R.dimen.map_marker_width);
            int height = getResources().getDimensionPixelSize(R.dimen.map_marker_height);
            int textXSingle = getResources().getDimensionPixelSize(R.dimen.map_marker_text_floatX);
            int textXDouble = getResources().getDimensionPixelSize(R.dimen.map_marker_text_floatX_dual);
            int textY = getResources().getDimensionPixelSize(R.dimen.map_marker_text_floatY);
            int textSize = getResources().getDimensionPixelSize(R.dimen.map_marker_text_size);
            // A single ARGB bitmap is painted over for each vertex before being turned into that
            // vertex's icon.
            Bitmap bm = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Paint p = new Paint();
            p.setTextSize(textSize);
            p.setColor(Color.BLACK);
            Drawable m = getResources().getDrawable(R.drawable.marker_orange);
            m.setBounds(0, 0, bm.getWidth(), bm.getHeight());

            // The old preview is removed so that only one polygon preview exists.
            if (goHandler.getPolygon() != null)
                goHandler.getPolygon().remove();
            PolygonOptions pos = new PolygonOptions().
                    strokeColor(Color.BLUE).fillColor(0x400000ff);

            // Titles are rewritten in list order on every redraw, so after an undo or a drag the
            // labels and the title-to-index lookup in onMarkerDragEnd stay aligned.
            for (Marker mark : goHandler.getPolygonVertices()) {
                //Set index as title
                mark.setTitle(String.valueOf(goHandler.getPolygonVertices().indexOf(mark) + 1));
                //Only the first point keeps the orange icon, all further points get the light blue one
                if(Integer.parseInt(mark.getTitle()) == 2) {
                    m = getResources().getDrawable(R.drawable.marker_light_blue);
                    m.setBounds(0, 0, bm.getWidth(), bm.getHeight());
                }
                Canvas c = new Canvas(bm);
                m.draw(c);
                // A label such as "7" uses textXSingle, and one such as "12" uses textXDouble.
                if (Integer.parseInt(mark.getTitle()) < 10)
                    c.drawText(mark.getTitle(), textXSingle, textY, p);
                else
                    c.drawText(mark.getTitle(), textXDouble, textY, p);
                mark.setIcon(BitmapDescriptorFactory.fromBitmap(bm));
                pos.add(mark.getPosition());
            }
            // The polygon joins the vertices in list order.
            goHandler.setPolygon(gMap.addPolygon(pos));
        }

    }

    /**
     * Starts the task, pool and tour loaders with load modes 3, 4 and 5. Each is replaced only
     * when absent or not running, so a load in progress is kept. All use the application's act
     * date, or the Controller clock's current time when none is set. The tour loader runs only in
     * tour mode and is given the tour id from MapObjectHandler.
     */
    private void initAndLoadTaskSlots() {
        if (taskHandler == null || !taskHandler.isRunning()) {
            taskHandler = new TaskDataHandler(this, mHandler);
            taskHandler.setLoadMode(3);
            if (((MomentApp) getApplication()).getActDate() != null) {
                taskHandler.setDate(((MomentApp) getApplication()).getActDate());
            } else {
                taskHandler.setDate(new Date(Controller.get().clock_getCurrentTimeMillis()));
            }
            taskHandler.execute((Void) null, (Void) null, (Void) null);
        }
        if (poolTaskHandler == null || !poolTaskHandler.isRunning()) {
            poolTaskHandler = new TaskDataHandler(this, poolMessageHandler);
            poolTaskHandler.setLoadMode(4);
            if (((MomentApp) getApplication()).getActDate() != null) {
                poolTaskHandler.setDate(((MomentApp) getApplication()).getActDate());
            } else {
                poolTaskHandler.setDate(new Date(Controller.get().clock_getCurrentTimeMillis()));
            }
            poolTaskHandler.execute((Void) null, (Void) null, (Void) null);
        }
        if ((tourDataHandler == null || !tourDataHandler.isRunning()) && mode == MODE_TOUR) {
            tourDataHandler = new TaskDataHandler(this, tourMessageHandler);
            tourDataHandler.setLoadMode(5);
            tourDataHandler.setTour_oid(mapHandler.getActTourId());
            if (((MomentApp) getApplication()).getActDate() != null) {
                tourDataHandler.setDate(((MomentApp) getApplication()).getActDate());
            } else {
                tourDataHandler.setDate(new Date(Controller.get().clock_getCurrentTimeMillis()));
            }
            tourDataHandler.execute((Void) null, (Void) null, (Void) null);
        }
    }

    /**
     * Stores the key and coordinates in fields declared outside this class and shows a one-entry
     * menu whose navigation action reads them when clicked.
     */
    @Override
    public void onAddressClick(String foreign_key, double lon, double lat, View v) {

        this.resourceVal = foreign_key;
        this.longitude = lon;
        this.latitude = lat;

        final QuickActionBar qab = new QuickActionBar(this);

        qab.setViewMode(3);
        QuickAction qa = new QuickAction(
                this,
                "id:navi",
                R.drawable.ic_navigation_blue_48dp,
                getCustomString((R.string.Menu_Add2Navi)));

        qa.setShowSeperator(true);
        qab.addQuickAction(qa);


        qab.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {

                if (widget.getQuickAction(position).getId().equals("id:navi")) {
                    startNavigation(latitude, longitude);

                }
            }
        });
        qab.show(v);

    }

    /**
     * While editing, the text fills whichever input is pending: name, description or radius. The
     * radius is the typed value times 1000, so 0.5 gives 500; on a parse failure the radius flag
     * stays set and a toast appears. Outside the editor, the text is the area-circle radius for
     * drawCircle; a NumberFormatException gives a toast, and other exceptions are only printed.
     */
    @Override
    public void onTextPicked(String text) {
        if (goHandler != null && goHandler.isEditActive()) {
            if (goHandler.isInputName()) {
                goHandler.setNewObjectName(text);
                goHandler.setInputName(false);
            } else if (goHandler.isInputDesc()) {
                goHandler.setNewObjectDesc(text);
                goHandler.setInputDesc(false);
            } else if (goHandler.isInputRad()) {
                try {
                    goHandler.setNewObjectRadius(Double.parseDouble(text) * 1000);
                    goHandler.setInputRad(false);
                    showLatelyCreatedGeoObject(goHandler.getNewObject());
                } catch (NumberFormatException e) {
                    Toast.makeText(this, getCustomString(R.string.MAP_INVALID_RADIUS), Toast.LENGTH_SHORT).show();
                }
            }
        } else {
            try {
                drawCircle(Double.parseDouble(text) * 1000);
            } catch (Exception e) {
                e.printStackTrace();
                if (e instanceof NumberFormatException)
                    Toast.makeText(this, getCustomString(R.string.MAP_INVALID_RADIUS), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Clears every pending input flag, so a later pick is not routed to a field the user
     * abandoned.
     */
    @Override
    public void onTextDismissed() {
        if (goHandler != null) {
            if (goHandler.isInputName()) {
                goHandler.setInputName(false);
            }
            if (goHandler.isInputDesc())
                goHandler.setInputDesc(false);
            if (goHandler.isInputRad())
                goHandler.setInputRad(false);
        }
    }

    @Override
    public void afterTextChanged(String text) {

    }

    /**
     * The zoom is saved first, while gMap still holds its camera. Both singletons are reverted so
     * the next visit starts fresh, and the timer is stopped before the map is cleared. In every
     * mode but map-only, the result carries whether a filter changed here.
     */
    @Override
    public void onBackPressed() {
        saveZoomLevel();
        GeoObjectHandler.revert();
        MapObjectHandler.revert();
        stopTimer();
        if (gMap != null)
            gMap.clear();
        if (forResult) {
            Intent intent = new Intent();
            intent.putExtra("filterchanged", filterChangedOnMap);
            setResult(RESULT_OK, intent);
        }

        super.onBackPressed();
    }

    /**
     * Also stops the timer when the activity ends without the back button, so the check task no
     * longer posts to mHandler.
     */
    @Override
    protected void onDestroy() {
        stopTimer();
        super.onDestroy();
    }

    /**
     * Stores the camera zoom as initial_zoom for gMapSetUp. Without a map it stores 15, the same
     * default gMapSetUp reads.
     */
    private void saveZoomLevel() {
        float zoomLevel;

        if (gMap != null)
            zoomLevel = gMap.getCameraPosition().zoom;
        else
            zoomLevel = 15f;

        Logger.info("New zoomLevel: " + zoomLevel);
        PreferenceHelper.saveFloat(this, "initial_zoom", zoomLevel);
    }

    @Override
    protected String getActivityName() {
        return getCustomString(R.string.Menu_Map);
    }

    @Override
    public void back2Home() {

    }

    @Override
    public void onInfoDismissed() {

    }

    /**
     * Confirms leaving the editor. The editor views are hidden, the add-object button returns, the
     * GeoObjectHandler singleton is reverted and goHandler is nulled, so map taps and picked text
     * no longer go to the editor.
     */
    @Override
    public void onInfoConfirmed() {
        findViewById(R.id.LLMapOverlay).setVisibility(View.GONE);
        findViewById(R.id.LLMapEditObject).setVisibility(View.GONE);
        findViewById(R.id.LLMapAddObject).setVisibility(View.VISIBLE);
        findViewById(R.id.LLGeoObjectEditor).setVisibility(View.GONE);
        findViewById(R.id.LLMapAddMarker).setVisibility(View.GONE);
        GeoObjectHandler.revert();
        goHandler = null;
    }

    /**
     * Only the first picked resource is used, and a null or empty list is ignored. Mode 10 sets it
     * as the customer filter and redraws the current date's tasks filtered by customer. Mode 11
     * shows it as the single customer, reading its main address by id if only the id is present;
     * with no address at all, its details dialog opens instead.
     */
    @Override
    public void onResourcePicked(List<Resource> resource) {
        if (!EntityHelper.listIsNullOrEmpty(resource)) {
            switch (currentPickMode) {
                case 10:
                    filterChangedOnMap = true;
                    Toast.makeText(ActMapFeature.this, getCustomString(R.string.MENU_FILTER_CHANGED), Toast.LENGTH_SHORT).show();
                    FilterHandler.getInstance().setFilterCustomer(resource.get(0));
                    mapHandler.setTasks(taskHandler.filterCustomerTaskSlots
                            (taskHandler.getAllTaskWithAddressForCurrentDate()));
                    checkAndUpdateData();
                    break;
                case 11:
                    Resource tmp = resource.get(0);
                    if (tmp != null) {
                        if (tmp.getMainAddress() == null && tmp.getMainAddressOid() != null) {
                            tmp.setMainAddress(DaoFactory.getInstance()
                                    .createResourceAddressDao().getById(tmp.getMainAddressOid()));
                        }

                        if (tmp.getMainAddress() != null) {
                            mapHandler.setSingleCustomer(resource.get(0));
                            checkAndUpdateData();
                        } else {

                            ResourceDialogHandler.ResourceDetailsDialog tmpDialog = ResourceDialogHandler.ResourceDetailsDialog
                                    .newInstance(tmp, null);
                            tmpDialog.show(getSupportFragmentManager(), "frag_customerdetails");
                        }

                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds the cluster contents from scratch: the items are cleared, then each active layer's
     * markers are added. Customers, places and tasks are added only if inside the visible region,
     * and the others are marked invisible; pool, task-day, single-task and tour markers are added
     * regardless. It needs gMap and clusterManager, since it reads the projection first. Example:
     * a customer just off screen is skipped now and added by a later redraw once it is panned into
     * view.
     */
    private void checkAndUpdateData() {

        LatLngBounds bounds = gMap.getProjection().getVisibleRegion().latLngBounds;

        clusterManager.clearItems();

        if (customersActive) {
            for (ClusterMarker marker : mapHandler.getCustomerMarker()) {
                if (bounds.contains(marker.getPosition())) {
                    marker.setVisible(true);
                    clusterManager.addItem(marker);
                } else {
                    marker.setVisible(false);
                }
            }
        }

        // A single customer is shown for one redraw only: it is cleared from MapObjectHandler
        // after being added, so the next redraw drops it. With the customer layer on, it is left
        // in place and not added.
        if (mapHandler.getSingleCustomer() != null && !customersActive) {
            clusterManager.addItem(mapHandler.getSingleCustomer());
            mapHandler.setSingleCustomer(null);
        }

        // The single address is re-added on every redraw with the green place icon.
        if (mapHandler.getSingleAddress() != null) {
            mapHandler.getSingleAddress().setIcon(BitmapDescriptorFactory.
                    fromResource(R.drawable.marker_place_green));
            clusterManager.addItem(mapHandler.getSingleAddress());
        }

        if (placeActive) {
            for (ClusterMarker marker : mapHandler.getPlaceMarker()) {
                if (bounds.contains(marker.getPosition())) {
                    marker.setVisible(true);
                    clusterManager.addItem(marker);
                } else {
                    marker.setVisible(false);
                }
            }
        }

        if (tasksActive) {
            for (ClusterMarker slotMarker : mapHandler.getTaskMarker()) {
                if (bounds.contains(slotMarker.getPosition())) {
                    slotMarker.setVisible(true);
                    clusterManager.addItem(slotMarker);
                } else {
                    slotMarker.setVisible(false);
                }
            }
        }
        if (poolActive) {
            for (ClusterMarker slotMarker : mapHandler.getPoolTaskMarker()) {
                slotMarker.setVisible(true);
                clusterManager.addItem(slotMarker);

            }
        }

        if (mode == MODE_TASK_DAY && !tasksActive) {

            for (ClusterMarker slotMarker : mapHandler.getTaskMarker()) {
                slotMarker.setVisible(true);
                clusterManager.addItem(slotMarker);
            }
        }

        if (mode == MODE_SINGLE_TASK && !tasksActive) {
            mapHandler.getSingleTask().setVisible(true);
            clusterManager.addItem(mapHandler.getSingleTask());
            initHeader();
        }

        if (mode == MODE_TOUR) {
            for (ClusterMarker clusterMarker : mapHandler.getTourMarker()) {
                if (clusterMarker instanceof TourMarker) {
                    TourMarker marker = (TourMarker) clusterMarker;
                    marker.setVisible(true);
                    clusterManager.addItem(marker);
                }
            }

            // Focuses the stop the tour was opened with: the zoom jumps to 18 at once, then the
            // pan is animated. The slot id is cleared afterwards.
            TourMarker curTourMarker = (TourMarker) mapHandler.getCurrentTourMarker();
            if (curTourMarker != null) {
                clusterManager.setClickedItem(curTourMarker);

                gMap.moveCamera(CameraUpdateFactory.zoomTo(18f));
                gMap.animateCamera(CameraUpdateFactory.newLatLng(curTourMarker.getPosition()));

                mapHandler.setActSlotId(null);
            }
        }

        // Clustering runs once, after all items are in, followed by the footer counters.
        clusterManager.cluster();
        initFooter();
    }

    /**
     * Gate for ClusterCheckTask. Automatic re-clustering happens only while the footer is visible,
     * which initFooter ties to an active layer or task-day mode, or in tour mode.
     */
    private boolean dataContained() {
        return findViewById(R.id.LLMapFooterContainer).getVisibility() == View.VISIBLE
                || mode == MODE_TOUR;
    }
}
