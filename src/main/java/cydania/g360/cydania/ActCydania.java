package cydania.g360.cydania;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.mapzen.android.lost.api.LocationListener;
import com.neovisionaries.ws.client.WebSocket;
import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.bluetooth.AbstractBluetoothGeoDevice;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.cydania.bluetooth.GenericNMEA;
import cydania.g360.cydania.bluetooth.sensors.ExtendedSensorRecord;
import cydania.g360.cydania.bluetooth.stonex.NTRIP;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.dialogs.GeoObjectDialogs;
import cydania.g360.cydania.featureActions.FeatureActionContext;
import cydania.g360.cydania.gnss.ppm10xxData;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.helper.LocationServiceSimulation;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.cydania.view.LocationStatusBarFragment;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.terminal.SerialListener;
import cydania.g360.util.FragmentAnimationHelper;
import cydania.g360.util.CydaniaTextToSpeedManager;
import cydania.g360.vectorTiles.VectorTileAdapter;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.Locale;
import java.util.Timer;

public class ActCydania extends ActMoment implements
        BluetoothDeviceStateListener.OnDataCollectedListener,
        BluetoothDeviceStateListener.OnBTLocationChangedListener,
        NTRIPInfoDialog.Listener,
        BLEMultipleManager.DataReadCallback,
        LocationListener,
        android.location.LocationListener,
        NtripService.StatusListener,
        ppm10xxDataObserver.OnPPMDataReceivedListener{

    /**
     * Static, so it is shared by every instance of the activity, not held per instance.
     */
    protected static final Object lock = new Object();
    private static final String TAG = ActCydania.class.getSimpleName().toUpperCase();

    private static final long UI_UPDATE_DELAY_MS = 1000L;
    private static final long GENERAL_LOCATION_UPDATE_INTERVAL = 100L;

    public final static String PWR_WAKELOCK_DESCRIPTION = "GEO_PWR_WAKELOCK_DESC";

    public final static String LOCATION_NMEA = "LOCATION_NMEA";
    public final static String LOCATION_LOCATIONMANAGER = "LOCATION_LOCATIONMANAGER";
    public final static String LOCATION_PPM_COMMANDER = "LOCATION_PPM_COMMANDER";
    public final static String LOCATION_TRIMBLE_TMM = "LOCATION_TRIMBLE_TMM";

    public final static String SETTING_Z_COORDINATE = "GEO_Z_COORDINATE";

    public static final String SETTING_BACKGROUND = "GEO_BACK_TRANSP";
    public static final String SETTING_GPSRADIUS = "GEO_GPS_RADIUS";
    public static final String SETTING_DISTANLABELS = "GEO_DISTANCE_LABEL";
    public static final String SETTING_DISTANCECIRCLE = "GEO_DISTANCE_CIRCLE";
    public static final String SETTING_PWR_WAKELOCK = "GEO_PWR_WAKELOCK";
    public static final String SETTING_GPS_SHOWOWN = "GEO_GPS_SHOW_OWN";

    private static final int REQUEST_ENABLE_BLUETOOTH = 565;

    private static final int MBTILE_PICKER = 4223;

    private class GNSSPositionUpdate implements Runnable {

        private Location gpsLocation;

        void setGpsLocation(Location gpsLocation) {
            this.gpsLocation = gpsLocation;
        }

        @Override
        public void run() {
            onNewGPSLocation(gpsLocation);
        }
    }

    public static final int MODE_VIEW = 0;
    public static final int MODE_INSPECT = 1;
    public static final int MODE_COLLECT = 2;
    public static final int MODE_PROJECT = 3;
    public static final int MODE_ALLPROJECTS = 4;
    public static final int MODE_ALLTASKS = 5;

    private FeatureActionContext actionContext;
    private PowerManager.WakeLock wl;

    private Coordinate lastPosition;

    private boolean isGeoDrawRunning = false;

    private MapEngineHandler mapView;

    private boolean isFormCall;

    private boolean isMandatoryFormCall;

    private boolean isAveragePointCalculation;

    private GeneralDialogs.SyncProgressDialog averagePositionDialog;

    private GeoObjectDialogs.GeoConstructionXYDialog geoConstructionXYDialog;

    private boolean isBoundNtripService;

    private boolean isCheckRunning;

    private LocationManager locationManager;

    private GpsStatus.NmeaListener nmeaListenerPreNougat;
    private OnNmeaMessageListener nmeaMessageListener;

    private GenericNMEA genericNMEA;

    private AbstractBluetoothGeoDevice.Type selectedType;

    private LocationStatusBarFragment locationFragment;

    private boolean rtkRequested = false;

    private LocationServiceSimulation simulation;

    private boolean isRotation;

    private cydania.g360.data.geoobjects.GeoObjectView lastSelectedObject;

    private GeneralDialogs.SyncProgressDialog gridFileDownloadDialog;

    private GeneralDialogs.SyncProgressDialog mbtileFileDownloadDialog;

    private ServiceConnection ntripServiceConnection;

    private ppm10xxDataObserver m_Observer = null;

    private Toast tiltToast = null;

    private boolean showingPicturesDialog;

    private boolean showingGeoObjectDetailDialog;

    private DepthPickedListener depthPickedListener = new DepthPickedListener();

    private VectorTileAdapter vectorTileAdapter;

    private DownloadMbtileFileFromURL mbtileFileDownloadTask = null;

    private long lastPosReceived;

    private BLEMultipleManager bleManager;

    private double lastZoom;

    private Timer reloadTimer;

    private long geodataReloadNeededTime;

    private int cydaniaMode;

    WebSocket ws = null;

    /**
     * Stays null until a Trimble sensor record is received.
     */
    private ExtendedSensorRecord trimbleSensorRecord = null;

    private CydaniaTextToSpeedManager ttsManager;

    private boolean animateToBounds;

    private boolean animateToPoint;

    private Timer reconnectTimer;

    private static final String gridURLPath = "http://data.gridhost.example/grids/";


    private GeoObjectView linkedObjectFormRecording;

    private static final DecimalFormat twoDecimals = new DecimalFormat("0.00");

    /**
     * Locale.US keeps the decimal separator a dot on every device, so 1.5 becomes "1.50".
     * twoDecimals above follows the device locale and may print a comma.
     */
    private static final DecimalFormat defaultFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));

    private boolean isEditExisting;

    private boolean isMapMoving = false;

    public boolean hasUriPermission(Context context, Uri uri) {

        // Both read and write access must be granted; read-only access returns false. Outside a
        // binder call the calling pid and uid are this process's own.
        boolean hasReadPermission = context.checkUriPermission(uri,
                Binder.getCallingPid(),
                Binder.getCallingUid(),
                Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED;
        boolean hasWritePermission = context.checkUriPermission(uri,
                Binder.getCallingPid(),
                Binder.getCallingUid(),
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED;
        return hasReadPermission && hasWritePermission;
    }

    @Override
    public void onStop() {
        super.onStop();
        unbindNtripService();

        // The service keeps running when the activity only stops, for example on rotation or when
        // backgrounded. It is stopped only when the activity is finishing. Unbinding happens in
        // both cases.
        if (isFinishing()) {
            Intent ntripStop = new Intent(getApplicationContext(), NtripService.class);
            stopService(ntripStop);
        }
    }

    @Override
    public void onPPMDataReceived(ppm10xxData data) {
        // Parsing updates the UI, so it is moved to the main thread, whichever thread the observer
        // reports on.
        runOnUiThread(() -> parseFeedfromPpmCommander(data));
    }

    private Handler simulationHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Simulated fixes are dropped while automatic recording is handling a point, so a new
            // location cannot reach it mid-point.
            if (msg.what == 100 && !GeoDataHandler.getInstance()
                    .isAutoRecHandlingPoint()) {
                Location l = msg.getData().getParcelable("LOCATION");
                onNewGPSLocation(l);

            } else if (msg.what == 102) {
                String s = (String) msg.obj;
                onNmeaMessageReceived(s);
            } else if (msg.what == 101) {
                // simulation has ended
                simulation = null;
                findViewById(R.id.LLMapSimulation).setVisibility(View.GONE);
            }
        }
    };

    /**
     * One instance is reused for every post. If it is posted twice before running, both runs
     * deliver whichever location was set last.
     */
    private GNSSPositionUpdate GNSSPositionUpdate = new GNSSPositionUpdate();

    private Handler viewMessageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == FragmentAnimationHelper.SLIDE_IN_FINISHED) {
                // Point animation takes precedence over bounds animation when both flags are set.
                if (animateToPoint) {

                    if (GeoDataHandler.getInstance().getCurrentObject() != null) {
                        // Point objects centre on their last point, all other geometries on their
                        // centre point.
                        if (GeoDataHandler.getInstance().getCurrentObject()
                                .getGeoObject()
                                .isPointType()) {
                            mapView.animateToLocation(GeoDataHandler.getInstance()
                                    .getCurrentObject()
                                    .getLastPoint());
                        } else {
                            mapView.animateToLocation(GeoDataHandler.getInstance()
                                    .getCurrentObject()
                                    .getCenterPoint());
                        }
                    } else {
                        // On slide-in the marker position itself is null-checked. On slide-out,
                        // hasMyLocationMarker is used instead.
                        if (mapView.getMyLocationMarkerPosition() != null) {
                            mapView.animateToLocation(mapView.getMyLocationMarkerPosition());
                        }
                    }

                } else if (animateToBounds) {
                    animateToObjectBounds(GeoDataHandler.getInstance().getLastBoundingBoxQuery());
                }
            } else if (msg.what == FragmentAnimationHelper.SLIDE_OUT_FINISHED) {
                if (animateToPoint) {
                    if (GeoDataHandler.getInstance().getCurrentObject() != null) {
                        if (GeoDataHandler.getInstance().getCurrentObject()
                                .getGeoObject()
                                .isPointType()) {
                            mapView.animateToLocation(GeoDataHandler.getInstance()
                                    .getCurrentObject()
                                    .getLastPoint());
                        } else {
                            mapView.animateToLocation(GeoDataHandler.getInstance()
                                    .getCurrentObject()
                                    .getCenterPoint());
                        }
                    } else {
                        if (mapView.hasMyLocationMarker()) {
                            mapView.animateToLocation(mapView.getMyLocationMarkerPosition());
                        }
                    }
                } else if (animateToBounds) {
                    animateToObjectBounds(GeoDataHandler.getInstance().getLastBoundingBoxQuery());
                }
            } else if (msg.what == 1) {
                Log.d(TAG, "RELOAD DATA TRIGGERED!");
                // reload can also mean object reload
                if (GeoDataHandler.getInstance().needReloadGeoObjects()) {
                    initGeoObjectLoaderTask(true);
                } else {
                    initGeoObjectDrawerTask(false);
                }

            } else if (msg.what == 23) {
                onNewGPSLocation(null);

            } else if (msg.what == 131) {
                // The zoom level is truncated before stepping, so 15.7 zooms out to 14 here and in
                // to 16 below.
                if (mapView.getMapCenterCoordinate() != null) {
                    mapView.animateToLocation(mapView.getMapCenterCoordinate(),
                            (int) mapView.getZoomLevel() - 1);
                }

            } else if (msg.what == 130) {
                if (mapView.getMapCenterCoordinate() != null) {
                    mapView.animateToLocation(mapView.getMapCenterCoordinate(),
                            (int) mapView.getZoomLevel() + 1);
                }

            }
        }
    };

    private Handler handlerUpdateUI;

    private Handler handlerRedrawMap;

    private Timer locationUpdateTimer;
    private Runnable updateUITask;

    private boolean showFailure = true;

    private Handler ConnectObjectHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // Runs first for every message, including failures, so the wait dialog never stays
            // open after a connect attempt ends.
            hideWaitDialog();

            if (msg.what == 101) {
                mapView.drawTmpMarker((Coordinate) msg.getData().getParcelable("POINT"),
                        getResources().getColor(R.color.Orange));

            } else if (msg.what == 102) {
                if (GeoDataHandler.getInstance().isPlaceManualEnabled()) {

                    mapView.clearLayerData("tmpLayer");
                    mapView.setMyLocationMarker(
                            (Coordinate) msg.getData().getParcelable("POINT"),
                            getResources().getDrawable(R.drawable.ic_location_orange),
                            true,
                            true);

                    // The line runs from the current object's last point to the marker just set,
                    // so the marker must be placed first.
                    if (GeoDataHandler.getInstance().isLineModeEnabled()) {
                        mapView.drawLine(GeoDataHandler.getInstance()
                                .getCurrentObject()
                                .getLastPoint(),
                                mapView.getMyLocationMarkerPosition(),
                                getResources().getColor(R.color.Orange),
                                3,
                                true);
                    }
                } else {
                    // Without a current GPS location the picked point is dropped silently. The
                    // connect state below is still cleared.
                    if (GeoDataHandler.getInstance().getGpsLocation() != null) {

                        Coordinate c = msg.getData().getParcelable("POINT");

                        // a connection point more than 1000 m away is not allowed
                        if (c.getDistanceBetween(GeoDataHandler.getInstance()
                                .getGpsPointFromLocation()) > 1000.0D) {

                            Toast.makeText(ActCydania.this,
                                    getCustomString(R.string.GEO_CONNECT_DISTANCE_EXCEEDED),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            mapView.clearLayerData("tmpLayer");
                            mapView.setMyLocationMarker(
                                    (Coordinate) msg.getData().getParcelable("POINT"),
                                    getResources().getDrawable(R.drawable.ic_location_orange),
                                    true,
                                    true);

                            if (GeoDataHandler.getInstance().isLineModeEnabled()) {
                                mapView.drawLine(GeoDataHandler.getInstance()
                                                .getCurrentObject()
                                                .getLastPoint(),
                                        mapView.getMyLocationMarkerPosition(),
                                        getResources().getColor(R.color.Orange),
                                        3,
                                        true);
                            }

                            // The place coordinate is only stored when the point is within the
                            // 1000 m limit. Manual placement above skips both the limit and this
                            // call.
                            GeoDataHandler.getInstance().setPlaceCoordinate(c);
                        }
                    }
                }

                // Runs for every 102 message, even when the point was rejected or there was no GPS
                // location, so connect mode always ends after one pick.
                GeoDataHandler.getInstance().setChooseObjectToConnect(false);
                GeoDataHandler.getInstance().setObjectToConnect(null);
                GeoDataHandler.getInstance().setCurrentConstruction(null);

                initMapControls();
            } else if (msg.what == 103) {
                Toast.makeText(ActCydania.this,
                        getCustomString(R.string.GEO_CONNECT_OBJECT_FAILED),
                        Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Returns the enum name as a string, not the constant. A null argument throws when the switch
     * evaluates it.
     */
    public String mapGPSQualityToFixQuality(ppm10xxDataObserver.GPSQuality fix_quality) {

        switch (fix_quality) {
            case UNDEFINED:
            case NO_FIX:
                return NTRIP.FIX_QUALITY.INVALID.name();
            case GPS_FIX:
                return NTRIP.FIX_QUALITY.GPS.name();
            case DGPS_FIX:
                return NTRIP.FIX_QUALITY.DGPS.name();
            case PPS_FIX:
                return NTRIP.FIX_QUALITY.PPS.name();
            case RTK_FIXED:
                return NTRIP.FIX_QUALITY.RTK.name();
            case RTK_FLOAT:
                return NTRIP.FIX_QUALITY.FLOAT_RTK.name();
            case ESTIMATED:
                return NTRIP.FIX_QUALITY.ESTIMATED.name();
            case MANUALMODE:
                return NTRIP.FIX_QUALITY.MANUAL.name();
            case SIMULATION:
                return NTRIP.FIX_QUALITY.SIMULATION.name();
        }

        // ALMANAC has no case above, so it ends up here as INVALID, the same as the index-based
        // mapping.
        return NTRIP.FIX_QUALITY.INVALID.name();
    }

    private static final ppm10xxDataObserver.GPSQuality[] GPS_QUALITIES = {
            ppm10xxDataObserver.GPSQuality.UNDEFINED, ppm10xxDataObserver.GPSQuality.NO_FIX,
            ppm10xxDataObserver.GPSQuality.GPS_FIX, ppm10xxDataObserver.GPSQuality.DGPS_FIX,
            ppm10xxDataObserver.GPSQuality.PPS_FIX, ppm10xxDataObserver.GPSQuality.RTK_FIXED,
            ppm10xxDataObserver.GPSQuality.RTK_FLOAT, ppm10xxDataObserver.GPSQuality.ESTIMATED,
            ppm10xxDataObserver.GPSQuality.MANUALMODE, ppm10xxDataObserver.GPSQuality.SIMULATION, ppm10xxDataObserver.GPSQuality.ALMANAC};

    private static final NTRIP.FIX_QUALITY[] FIX_QUALITIES = {NTRIP.FIX_QUALITY.INVALID,
            NTRIP.FIX_QUALITY.GPS, NTRIP.FIX_QUALITY.DGPS, NTRIP.FIX_QUALITY.PPS,
            NTRIP.FIX_QUALITY.RTK, NTRIP.FIX_QUALITY.FLOAT_RTK, NTRIP.FIX_QUALITY.ESTIMATED,
            NTRIP.FIX_QUALITY.MANUAL, NTRIP.FIX_QUALITY.SIMULATION};

    /**
     * Maps by position rather than by name, so GPS_QUALITIES and FIX_QUALITIES must stay in
     * matching order. For example, RTK_FIXED is at index 5, shifted to 4, which gives RTK.
     */
    public NTRIP.FIX_QUALITY mapGPSQualityToFixQualityIdx(ppm10xxDataObserver.GPSQuality fix_quality){

        // GPS_QUALITIES starts with UNDEFINED before NO_FIX, so it is one ahead of FIX_QUALITIES
        int ppmdataobserver = Arrays.asList(GPS_QUALITIES).indexOf(fix_quality) - 1;

        // UNDEFINED (index 0) becomes -1, ALMANAC (index 10) becomes 9, which is past the last
        // slot of the 9-entry FIX_QUALITIES, and a null or unknown value becomes -2. All of these
        // fall back to INVALID.
        if(ppmdataobserver >= 0 && ppmdataobserver < FIX_QUALITIES.length) {
            return FIX_QUALITIES[ppmdataobserver];
        }

        return FIX_QUALITIES[0];
    }

    SerialListener terminalListener = null;

    private boolean checkFinishInspection;

    private NtripService ntripService = null;

    private static final long FUSED_LOCATION_UPDATE_INTERVAL = 1000;

    private static final long REDRAW_DELAY_MS = 1400;

    private Runnable redrawMapTask;

    private MapRedrawCheckerTask mapRedrawCheckerTask;

    private boolean isUpdateUIScheduled = false;



}
