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
import android.Manifest;
import android.os.Bundle;
import cydania.g360.activities.MomentApp;
import cydania.g360.cydania.bluetooth.sensors.AbstractSensorRecord;
import cydania.g360.cydania.gnss.Ppm10xxType;
import cydania.g360.cydania.helper.PointLocation;
import cydania.g360.cydania.view.LocationStatusBarClickListener;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.PermissionHelper;
import cydania.g360.util.UnitHelper;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.LinearLayout;
import cydania.g360.analytics.AnalyticsEvent;
import cydania.g360.bluetooth.BluetoothDataHandler;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.resources.EntityBlobContent;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.helper.ImageQualitySize;
import cydania.g360.gui.navigation.NavigationItem;
import cydania.g360.logic.datahandler.ExternalFileStorageHandler;
import cydania.g360.logic.datahandler.FileDataHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.protocol.Constants;
import cydania.g360.util.FileHelper;
import cydania.g360.util.Logger;
import dravaria.android.aMobis.dualClient.Controller;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.UUID;
import android.os.Looper;
import android.widget.TextView;
import com.mapzen.android.lost.api.LostApiClient;
import cydania.g360.cydania.construction.BoundingBox;
import cydania.g360.cydania.helper.GridFileParams;
import cydania.g360.cydania.leafletbridge.map.MapEventListener;
import cydania.g360.cydania.leafletbridge.view.BridgeMapView;
import cydania.g360.cydania.logic.MBTileHandler;
import cydania.g360.gui.dialog.base.DescriptionDialog;
import cydania.g360.util.PreferenceHelper;
import java.util.ArrayList;
import android.view.ViewGroup;
import android.widget.ImageView;
import cydania.g360.data.project.ProjectView;
import cydania.g360.db.mbtiles.VectorTile;
import cydania.g360.cydania.logic.GeoObjectLoaderTask;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.task.Task;
import cydania.g360.db.daos.TaskSlotDao;
import cydania.g360.cydania.construction.Construction;
import cydania.g360.cydania.featureActions.FeatureActionType;
import cydania.g360.cydania.featureActions.IFeatureActionEvent;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.TaskDialogHandler;
import java.util.List;
import android.view.WindowManager;
import cydania.g360.cydania.helper.Projection;
import cydania.g360.logic.datahandler.FilterHandler;
import cydania.g360.data.forms.FormDescription;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.cydania.construction.SynfraConstruction;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.util.ParserHelper;
import android.view.View.OnClickListener;
import cydania.g360.analytics.CreateFeatureAnalyticsEvent;
import cydania.g360.cydania.construction.Calculations;
import cydania.g360.cydania.dialogs.GeoObjectDialogs.GeoObjectCategoryPickerDialog;
import cydania.g360.cydania.dialogs.GeoObjectDialogs.IOnGeoObjectCategoryPickedListener;
import cydania.g360.cydania.helper.MapHelper;
import cydania.g360.gui.dialog.GeneralDialogs.IInfoListener;
import cydania.g360.gui.dialog.GeneralDialogs.InfoDialog;
import cydania.g360.util.EntityHelper;
import android.os.AsyncTask;
import android.os.HandlerThread;
import androidx.core.app.ActivityCompat;
import com.mapzen.android.lost.api.LocationRequest;
import com.mapzen.android.lost.api.LocationServices;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.cydania.bluetooth.Stonex;
import cydania.g360.cydania.bluetooth.stonex.TiltData;
import cydania.g360.logic.datahandler.NotificationHandler;
import java.math.BigDecimal;
import java.math.RoundingMode;
import android.graphics.drawable.Drawable;
import cydania.g360.cydania.leafletbridge.features.Style;
import cydania.g360.gui.task.TaskGuiRenderer;
import cydania.g360.util.CollectionHelper;
import cydania.g360.activities.ActFormInstance;
import cydania.g360.cydania.bluetooth.stonex.TiltRecordingMode;
import cydania.g360.data.task.ObjectAttributeDesc;
import cydania.g360.cydania.featureservices.MapService;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.provider.OpenableColumns;
import android.view.ContextThemeWrapper;
import cydania.g360.bluetooth.BluetoothService;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import cydania.g360.activities.ActPhotoEdit;
import cydania.g360.data.project.Project;
import cydania.g360.cydania.construction.CircleConstruction;
import cydania.g360.gui.dialog.FileDialogHandler;
import cydania.g360.gui.dialog.FormDialogHandler;
import cydania.g360.logic.datahandler.ProjectTimeHandler;
import java.util.Collections;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import cydania.g360.db.mbtiles.VectorTileItem;
import cydania.g360.cydania.bluetooth.stonex.TiltStatus;
import cydania.g360.vectorTiles.VectorTileDownloadManager;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import cydania.g360.activities.ActDeviceConnectivity;
import cydania.g360.terminal.TerminalFragment;
import android.bluetooth.BluetoothAdapter;
import cydania.g360.data.ntrip.NtripSettings;
import cydania.g360.cydania.dialogs.INtripSettingOnSelectListener;
import cydania.g360.cydania.dialogs.NtripProfilesDialog;
import cydania.g360.cydania.dialogs.NtripSettingDialog;
import cydania.g360.util.PermissionInfoRequestHelper;
import dravaria.android.aMobis.util.StringHelpers;
import android.content.ContentResolver;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import cydania.g360.bluetooth.AbstractBluetoothGeoDevice.Type;
import cydania.g360.bluetooth.BleManagerHolder;
import cydania.g360.bluetooth.BluetoothDeviceStateListenerHolder;
import cydania.g360.cydania.gnss.ppm10xxDataContract;
import cydania.g360.cydania.helper.LocationUpdateManager;
import cydania.g360.gui.controls.QuickActionWidget.OnQuickActionClickListener;
import cydania.g360.vectorTiles.VectorTileDownloadingListener;
import java.nio.charset.StandardCharsets;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.os.IBinder;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import cydania.g360.cydania.bluetooth.RD8000;
import dravaria.android.aMobis.dualClient.ApplicationLog;
import java.util.TimerTask;
import java.net.HttpURLConnection;
import java.net.URL;
import android.graphics.BitmapFactory;
import android.os.Environment;
import java.io.BufferedInputStream;
import java.net.URLConnection;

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
    private LostApiClient lostApiClient;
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





    /**
     * parse ppm10xxData as soon as we get it
     * @param gnssdata the data parsed from ppm commander
     */
    private void parseFeedfromPpmCommander(ppm10xxData gnssdata) {
        if (gnssdata != null) {
            ExtendedSensorRecord esrec = new ExtendedSensorRecord(AbstractSensorRecord.Type.NMEA);
            esrec.antennaType = "ppm10xx";
            esrec.compassAngle = gnssdata.getCourse();
            esrec.geoid = gnssdata.getGeoidHeight();
            esrec.rawLon = gnssdata.getLongitude();
            esrec.rawLat = gnssdata.getLatitude();
            esrec.rawAltitude = gnssdata.getHeight();
            esrec.pDop = gnssdata.getPdop();
            esrec.hDop = gnssdata.getHdop();
            esrec.vDop = gnssdata.getVdop();
            // The same DGPS age also fills both "diffAge" and "rtkAge" in the extras.
            esrec.rtkAge = (float) gnssdata.getDgpsAge();
            esrec.nmeaQualityType = mapGPSQualityToFixQuality(gnssdata.getGPSQuality());

            Location loc = new Location("ppm10xx");
            loc.setLongitude(gnssdata.getLongitude());
            loc.setLatitude(gnssdata.getLatitude());
            // Altitude is the receiver height plus the geoid height, e.g. 300.0 + 47.5 = 347.5 m.
            // The unadjusted height stays available as "rawAlt".
            loc.setAltitude(gnssdata.getHeight() + gnssdata.getGeoidHeight());
            loc.setSpeed(gnssdata.getSpeed());
            loc.setBearing(gnssdata.getCourse());
            loc.setAccuracy((float) gnssdata.getRmsh());

            Bundle extras = new Bundle();
            extras.putInt("satellites", gnssdata.getSats());
            extras.putDouble("heightAcc", gnssdata.getRmsv());
            extras.putDouble("rawAlt", gnssdata.getHeight());
            extras.putDouble("rawLatitude", gnssdata.getLatitude());
            extras.putDouble("rawLongitude", gnssdata.getLongitude());
            extras.putDouble("velocity", gnssdata.getSpeed());
            extras.putDouble("geoid", gnssdata.getGeoidHeight());
            extras.putDouble("vDop", gnssdata.getVdop());
            extras.putDouble("hDop", gnssdata.getHdop());
            extras.putDouble("pDop", gnssdata.getPdop());
            extras.putDouble("hrms", gnssdata.getRmsh());
            extras.putDouble("vrms", gnssdata.getRmsv());
            // The stored quality is the enum position, as readers of "quality" use it as an
            // ordinal of NTRIP.FIX_QUALITY.
            extras.putInt("quality", mapGPSQualityToFixQualityIdx(gnssdata.getGPSQuality()).ordinal());
            extras.putDouble("diffAge", gnssdata.getDgpsAge());
            extras.putDouble("rtkAge", gnssdata.getDgpsAge());

            // Any exception from these getters stops the remaining extras. Keys already put are
            // kept, and the location is still published below.
            try {
                Ppm10xxType ppmType = gnssdata.getPpmType();
                if (ppmType != null) {
                    extras.putString("name", ppmType.getFormattedValue());
                    extras.putString("antennaType", ppmType.getFormattedValue());

                } else {
                    extras.putString("name", "ppm10xx");
                    extras.putString("antennaType", "ppm10xx");
                }

                extras.putString("tiltStatus", gnssdata.getTiltStatus().getLocalizedValue(this));
                extras.putString("powerSupply", gnssdata.getPowerSupply().getLocalizedValue(this));
                extras.putByte("batteryCapacity", gnssdata.getBatteryCapa());
                extras.putBoolean("ppmConnected", gnssdata.isAvailable());
                extras.putBoolean("ntripConnected", gnssdata.isNtripConnected());
                extras.putBoolean("rtcmProcessing", gnssdata.isRtcmProcessing());
                extras.putBoolean("tiltActive", gnssdata.isTiltActive());
                extras.putString("Connection", gnssdata.getInput().getLocalizedValue(this));

            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
            }

            loc.setExtras(extras);

            updateSettingsLocationStatus();

            // The fix is published only when the PPM Commander setting is on. The settings status
            // above is refreshed either way.
            if (MomentApp.getBooleanSetting("LOCATION_PPM_COMMANDER", this)) {
                GeoDataHandler.getInstance().getLocationUpdateManager().updatePPM10xxLocation(loc);
                GeoDataHandler.getInstance().setLocationPPMReceiving(true);
                // This one Runnable is shared by every fix and reads its field only when it runs.
                // If a newer fix is set before the posted run executes, the newer fix replaces the
                // older one.
                this.GNSSPositionUpdate.setGpsLocation(loc);
                if(locationFragment!=null)
                    locationFragment.setIsTrimble(true);
                runOnUiThread(this.GNSSPositionUpdate);
            }
        }
    }

    /**
     * parse a json string (NMEA) as soon as we get it
     *
     * @param jsonString nmea string format JSON
     */
    private void ParseTrimbleFeed(String jsonString) {
        PointLocation pointLocation = PointLocation.fromJsonString(jsonString);
        ExtendedSensorRecord esrec = new ExtendedSensorRecord(AbstractSensorRecord.Type.NMEA);
        esrec.antennaType = pointLocation.receiverModel;
        esrec.velocity = pointLocation.speed;
        esrec.compassAngle = pointLocation.bearing;
        esrec.geoid = pointLocation.undulation;
        esrec.rawLon = pointLocation.longitude;
        esrec.rawLat = pointLocation.latitude;
        esrec.rawAltitude = pointLocation.altitude;
        esrec.pDop = pointLocation.pdop;
        esrec.hDop = pointLocation.hdop;
        esrec.vDop = pointLocation.vdop;
        esrec.rtkAge = pointLocation.diffAge;

        // Keeps the latest Trimble record in a field, replacing the previous one.
        trimbleSensorRecord = esrec;

        Location loc = new Location("trimble");
        loc.setLongitude(pointLocation.longitude);
        loc.setLatitude(pointLocation.latitude);
        // The Trimble altitude is used as delivered, with no geoid height added.
        loc.setAltitude(pointLocation.altitude);
        loc.setSpeed((float) pointLocation.speed);
        loc.setAccuracy((float) pointLocation.accuracy);
        loc.setBearing((float) pointLocation.bearing);

        // Trimble streams UTC timestamps with a 'T' between date and time
        loc.setTime(DateHelpers.getLocalTimeFromUTCTime_Trimble(pointLocation.utcTimeStamp.replace('T', ' ')));

        Bundle extras = new Bundle();
        extras.putInt("satellites", pointLocation.satellites);
        extras.putDouble("heightAcc", pointLocation.verticalAccuracyMeters);
        extras.putDouble("rawAlt", pointLocation.altitude);
        extras.putDouble("rawLatitude", pointLocation.latitude);
        extras.putDouble("rawLongitude", pointLocation.longitude);
        extras.putDouble("velocity", pointLocation.speed);
        extras.putDouble("geoid", pointLocation.undulation);
        extras.putDouble("vDop", pointLocation.vdop);
        extras.putDouble("hDop", pointLocation.hdop);

        extras.putDouble("vrms", pointLocation.vrms);
        extras.putDouble("hrms", pointLocation.hrms);

        extras.putString("name", pointLocation.receiverModel);
        loc.setExtras(extras);

        // The receiving flags are set on every Trimble feed, even when the Trimble setting is off.
        GeoDataHandler.getInstance().getLocationUpdateManager().setTrimbleReceiving(true);
        GeoDataHandler.getInstance().setLocationTrimbleReceiving(true);

        updateSettingsLocationStatus();

        // When the PPM Commander setting is on and ppm10xx data is arriving, ppm10xx takes
        // precedence. The Trimble fix is then logged and dropped.
        if (MomentApp.getBooleanSetting("LOCATION_TRIMBLE_TMM", this)) {
            if (GeoDataHandler.getInstance().isLocationPPMReceiving() &&
                    MomentApp.getBooleanSetting("LOCATION_PPM_COMMANDER", this)) {
                Log.d("LocationManager", "Trimble hidden, ppm10xx overtaking data");
            } else {
                GeoDataHandler.getInstance().getLocationUpdateManager().updateTrimbleLocation(loc);
                GNSSPositionUpdate.setGpsLocation(loc);
                if (locationFragment!=null)
                    locationFragment.setIsTrimble(true);
                runOnUiThread(GNSSPositionUpdate);
            }
        }

    }

    private void requestLocationPermission() {
        PermissionHelper.checkAndRequestPermissions(this,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Any exception in the steps below is printed, and the remaining steps are skipped.
        try {
            // Returning from a form skips restarting GPS requests once and clears the flag for the
            // next resume.
            if (!this.isFormCall) {
                startGpsPositionRequest();
            } else {
                isFormCall = false;
            }


            // Only before any bounding-box query exists: the map box and viewport start as the
            // project bounds around the current GPS point.
            if(GeoDataHandler.getInstance().getLastBoundingBoxQuery() == null){
                GeoDataHandler.getInstance().setMapBoundingBox(GeoDataHandler.getInstance().getCurrentProjectView().getProjectBounds(GeoDataHandler.getInstance().getGpsPointFromLocation()));
                GeoDataHandler.getInstance().setMapViewPort(GeoDataHandler.getInstance().getCurrentProjectView().getProjectBounds(GeoDataHandler.getInstance().getGpsPointFromLocation()));
            }

            // This block runs only when returning from a mandatory form while a construction is
            // active. The flag is cleared so it runs once.
            if (GeoDataHandler.getInstance().getCurrentConstruction() != null && isMandatoryFormCall) { //case for building new points
                isMandatoryFormCall = false;

                if (GeoDataHandler.getInstance().getCurrentConstruction().getConstructionObject().isEditablePoint()) {
                    GeoDataHandler.getInstance().getCurrentConstruction().getConstructionObject().getGeoObject().setBodyFromFormInfo(FormDataHandler.getInstance().getCurrentFormInfo(), GeoDataHandler.getInstance().getGeoObjectCategoryById(GeoDataHandler.getInstance().getCurrentConstruction().getConstructionObject().getGeoObject().getCategory_id()));

                    // The new construction point is handled only once no mandatory attributes are
                    // outstanding. Otherwise nothing happens here.
                    if (!GeoDataHandler.getInstance().requireMandatoryAttributesForGeoObject(GeoDataHandler.getInstance().getCurrentConstruction().getConstructionObject())) {
                        handleNewConstructionPoint(false);
                    }
                } else if (GeoDataHandler.getInstance().getCurrentObject() != null && !GeoDataHandler.getInstance().getCurrentObject().getObjectId().equals(GeoDataHandler.getInstance().getCurrentConstruction().getConstructionObject().getObjectId())) {
                    if (GeoDataHandler.getInstance().getCurrentObject() != null && GeoDataHandler.getInstance().getCurrentObject().isEditablePoint()) {
                        GeoDataHandler.getInstance().getCurrentObject().getGeoObject().setBodyFromFormInfo(FormDataHandler.getInstance().getCurrentFormInfo(), GeoDataHandler.getInstance().getGeoObjectCategoryById(GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getCategory_id()));
                        handleConstructionNewLinkedPoint(GeoDataHandler.getInstance().getCurrentObject());
                    }
                } else {
                    GeoDataHandler.getInstance().getCurrentConstruction().getConstructionObject().getGeoObject().setBodyFromFormInfo(FormDataHandler.getInstance().getCurrentFormInfo(), GeoDataHandler.getInstance().getGeoObjectCategoryById(GeoDataHandler.getInstance().getCurrentConstruction().getConstructionObject().getGeoObject().getCategory_id()));
                    showNewConstructionFinishDialog();
                }
            }


            // Returning from a linked object's form. If mandatory attributes are still missing,
            // the form is reopened and the early return skips the map redraw and dialogs below.
            if (linkedObjectFormRecording != null) {
                linkedObjectFormRecording = null;
                isMandatoryFormCall = false;

                if (GeoDataHandler.getInstance().requireMandatoryAttributesForGeoObject(GeoDataHandler.getInstance().getCurrentObject())) {
                    showGeoObjectFormRecording(true, GeoDataHandler.getInstance().getCurrentObject());
                    return;
                }
            } else if (this.isMandatoryFormCall &&
                    !this.checkFinishInspection) {

                if (!GeoDataHandler.getInstance().requireMandatoryAttributesForGeoObject(GeoDataHandler.getInstance().getCurrentObject())) {
                    isMandatoryFormCall = false;
                    if (GeoDataHandler.getInstance().getPlaceCoordinate() != null) {
                        handleNewObjectOnChosenGeoPoint(GeoDataHandler.getInstance().getCurrentObject());
                    } else {
                        initPlaceModeForObject();
                    }
                }
            }

            if (GeoDataHandler.getInstance().getCurrentObject() != null) {
                initMapControls();
                mapView.clearLayer("editLayer");
                mapView.drawObjectOverlay(GeoDataHandler.getInstance().getCurrentObject());
                // In manual placement the line edit follows the map marker; otherwise it follows
                // the GPS point.
                drawLineEditOverlay((GeoDataHandler.getInstance().isPlaceManualEnabled()) ? mapView.getMyLocationMarkerPosition() : GeoDataHandler.getInstance().getGpsPointFromLocation());
            }

            if (GeoDataHandler.getInstance().getGpsLocation() != null) {
                updateLocationFragment(GeoDataHandler.getInstance().getGpsLocation());
            }

            if (GeoDataHandler.getInstance().getCurrentConstruction() != null) {
                mapView.drawConstructionOverlay();
            }


            // The flag is cleared after the check. The dialog callback sets it again, so the check
            // repeats on the resume after the form closes.
            if (checkFinishInspection) {
                if(GeoDataHandler.getInstance().requireMandatoryAttributesForGeoObject(GeoDataHandler.getInstance().getCurrentObject())){
                    showDialogFragment(GeoObjectDialogs.GeoObjectEditMandatoryWarningDialog.newInstance(new GeoObjectDialogs.OnGeoEditMandatoryFieldsListener() {
                        @Override
                        public void onMandatoryFieldsEdit() {
                            checkFinishInspection = true;
                            showGeoObjectFormRecording(true,GeoDataHandler.getInstance().getCurrentObject());
                        }
                    }), "mandatorygeoobject");
                } else {
                    showInspectionFinishDialog();
                }

                checkFinishInspection = false;
            }

            // The listener is set again on every resume, replacing the previous one.
            if(locationFragment!=null)
                locationFragment.setClickListener(new LocationStatusBarClickListener() {
                    @Override
                    public void onLocationStatusBarClicked(boolean isMinified) {
                        // The unit is read on each click, so a unit change in settings applies to
                        // the next toggle.
                        UnitHelper.Unit currentUnit = UnitHelper.getCurrentSetUnit(locationFragment.getActivity().getBaseContext());

                        if(isMinified){
                            findViewById(R.id.LLMapMyPos).setVisibility(View.GONE);
                            findViewById(R.id.LLMapMeasureInfo).setVisibility(View.GONE);
                            findViewById(R.id.LLMapZoom).setVisibility(View.GONE);
                            mapView.getMap().setScaleImperial((currentUnit == UnitHelper.Unit.Imperial));
                            mapView.getMap().setScaleEnabled(false);
                        } else {
                            findViewById(R.id.LLMapMyPos).setVisibility(View.VISIBLE);
                            // Measure info reappears only while manual placement, a construction,
                            // or linked-position measuring is active.
                            if (GeoDataHandler.getInstance().isPlaceManualEnabled() ||
                                    GeoDataHandler.getInstance().getCurrentConstruction() != null ||
                                    (GeoDataHandler.getInstance().isMeasureEnabled() && GeoDataHandler.getInstance().isMeasureLinkPosition())) {
                                findViewById(R.id.LLMapMeasureInfo).setVisibility(View.VISIBLE);
                            }
                            findViewById(R.id.LLMapZoom).setVisibility(View.VISIBLE);

                            mapView.getMap().setScaleImperial((currentUnit == UnitHelper.Unit.Imperial));
                            mapView.getMap().setScaleEnabled(true);
                        }
                    }
                });

            // These dialogs are shown again when their flags are still set on resume.
            if (showingGeoObjectDetailDialog) {
                showGeoObjectDetailsDialog();
            }

            if (showingPicturesDialog) {
                showRecordedPicturesDialog();
            }

            changeDeviceConnectivityStatus();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back press order: line mode gets a cancel warning first, then any active construction.
        // Only with neither does the activity go home.
        if (GeoDataHandler.getInstance().isLineModeEnabled()) {
            showLineModeCancelWarning(false, true);
        } else if (GeoDataHandler.getInstance().getSynfraConstruction()!= null || (GeoDataHandler.getInstance().getCurrentConstruction()!=null && GeoDataHandler.getInstance().getCurrentConstruction().hasConstructions())){
            showConstructionModeCancelWarning(false ,true);
        }  else {
            back2Home();
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // These request codes mark the pictures dialog as showing whatever the result code is, so
        // a cancelled capture sets the flag too.
        if (requestCode == 18 || requestCode == 23 ||
                requestCode == 5 || requestCode == 44) {
            showingPicturesDialog = true;
        }

        if (requestCode == 4223 && resultCode == RESULT_OK) {
            Uri src = intent.getData();
            mbtileFileSelected(src);
        }

        if (requestCode == 15 && resultCode == RESULT_OK) {
            if (cydaniaMode == 1 && intent != null && intent.getExtras() != null) {
                // The object named by NEXTSTATE is used only when no current object is selected.
                if (GeoDataHandler.getInstance().getCurrentObject() == null) {
                    GeoDataHandler.getInstance().setCurrentObject(GeoDataHandler.getInstance().getGeoObjectById(intent.getExtras().getString("NEXTSTATE")));
                }
                // A FORMS value of 4 only defers finishing to the inspection check. A value of 3
                // finishes the task of the current object right away.
                if (intent.getExtras().getInt("FORMS", 0) == 4) {
                    checkFinishInspection = true;
                } else if (intent.getExtras().getInt("FORMS", 0) == 3) {
                    TaskSlot gt = GeoDataHandler.getInstance().getGeoTaskByGeoObjectId(GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getId(), this);
                    if (gt != null) {
                        TaskDataHandler.finishTask(gt, 0, this);
                        Toast.makeText(this, getCustomString(R.string.TState_Finished) + "!",
                                Toast.LENGTH_SHORT).show();
                        initGeoObjectLoaderTask();
                        initMapControls();
                        doSync();
                    }
                }
            }
        } else if (requestCode == 40 && resultCode == RESULT_OK) {
            if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("NEWDATA")) {
                // While a construction is in progress, this return skips the save, the reload and
                // the auto-rec reset at the end of this branch.
                if (GeoDataHandler.getInstance().getCurrentConstruction() != null) {
                    return;
                }
                if (linkedObjectFormRecording != null) {
                    // The loaded instance is updated so the view in memory matches the saved body.
                    // If the object is not loaded, the stored reference is used instead.
                    GeoObjectView updateableView = GeoDataHandler.getInstance().getGeoObjectById(linkedObjectFormRecording.getObjectId());
                    if (updateableView == null) {
                        updateableView = linkedObjectFormRecording;
                    }
                    updateableView.getGeoObject().setBodyFromFormInfo(FormDataHandler.getInstance().
                                    getCurrentFormInfo(),
                            GeoDataHandler.getInstance().getGeoObjectCategoryById(updateableView.getGeoObject().getCategory_id()));
                    DaoFactory.getInstance().createGeoObjectDao().save(updateableView.getGeoObject());
                } else {
                    GeoDataHandler.getInstance().getCurrentObject().getGeoObject().setBodyFromFormInfo(
                            FormDataHandler.getInstance().getCurrentFormInfo(),
                            GeoDataHandler.getInstance().getGeoObjectCategoryById(GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getCategory_id()));
                    // The current object is saved only when the form was not a mandatory call, or
                    // when an inspection finish check is pending. A history entry is written only
                    // when the save reports 1.
                    if (!isMandatoryFormCall || checkFinishInspection) {
                        int dbResult = DaoFactory.getInstance().createGeoObjectDao().save(GeoDataHandler.getInstance().getCurrentObject().getGeoObject());
                        if (dbResult == 1) {
                            EntityHistoryEntry ehe = GeoDataHandler.getInstance().getCurrentObject().getGeoObject().createEntityHistoryEntry(EntityHistoryEntry.ENTITY_UPDATE);
                            DaoFactory.getInstance().createEntityHistoryDao().save(ehe);
                        }
                    }
                }
                needReload = true;
                Toast.makeText(this, getCustomString(R.string.CYDANIA_OBJECTEDITED),
                        Toast.LENGTH_SHORT).show();
                // Layers are reloaded only when there is no current object or it has a state color
                // attribute. Sync runs in every case.
                if (GeoDataHandler.getInstance().getCurrentObject() == null || !TextUtils.isEmpty(GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getStateColorAttribute())) {
                    initGeoObjectLoaderTask();
                    initMapControls();
                }
                doSync();
            } //cancelled mandatory form, remove what was created to show the form
            else if (isMandatoryFormCall) {
                if (GeoDataHandler.getInstance().isLineModeEnabled() && linkedObjectFormRecording != null) {
                    GeoObject go = linkedObjectFormRecording.getGeoObject();
                    go.setActive(false);

                    GeoObjectView goView = GeoDataHandler.getInstance().getGeoObjectById(go.getId());
                    if (goView != null) {
                        GeoDataHandler.getInstance().removeGeoObjectView(goView);
                    }

                    DaoFactory.getInstance().createGeoObjectDao().save(linkedObjectFormRecording.getGeoObject());
                    GeoDataHandler.getInstance().getCurrentObject().removePoint(GeoDataHandler.getInstance().getCurrentObject().getLastPoint());
                    DaoFactory.getInstance().createGeoObjectDao().save(GeoDataHandler.getInstance().getCurrentObject().getGeoObject());
                } else {
                    resetAllEditModes(true);
                }
                isMandatoryFormCall = false;
            }
            GeoDataHandler.getInstance().setAutoRecHandlingPoint(false);
        }
        else if ((requestCode == 5 || requestCode == 44) && resultCode == RESULT_OK) {
            // Code 44 delivers the image URI in the result intent, while code 5 uses the URL
            // already stored in the handler.
            if (requestCode == 44) {
                GeoDataHandler.getInstance().setImageURL(intent.getData());
            }
            // The orientation is read from the stored image before it is decoded and scaled.
            int orientation = FileDataHandler.getImageOrientation(this, GeoDataHandler.getInstance().getImageURL());

            File originalFile = new File(GeoDataHandler.getInstance().getImageURL().getPath());
            Bitmap original = getPictureResult(GeoDataHandler.getInstance().getImageURL(),
                    !MomentApp.getBooleanSetting("MODULE_EXTERNAL_STORAGE", this));
            // Without a decoded bitmap the capture is dropped silently.
            if (original == null) { return; }
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // The default is Native when no preference is stored. valueOf throws for a stored name
            // that is not an enum constant.
            String value = sharedPref.getString("IMAGE_QUALITY", ImageQualitySize.Native.name());

            int maxLongSize, maxShortSize;
            switch (ImageQualitySize.valueOf(value)) {
                case Low:
                    maxLongSize = 320;
                    maxShortSize = 240;
                    break;
                case Medium:
                    maxLongSize = 1280;
                    maxShortSize = 720;
                    break;
                case High:
                    maxLongSize = 1920;
                    maxShortSize = 1080;
                    break;
                case Native:
                    maxLongSize = 1920;
                    maxShortSize = 1280;
                    break;
                // This branch is reached only by constants not listed above.
                default:
                    Logger.info("Uknown pic mode size KEY_VALUE_PICTUREMODE");
                    maxLongSize = 1920;
                    maxShortSize = 1280;
                    break;
            }

            int originalWidth = original.getWidth();
            int originalHeight = original.getHeight();
            // The smaller ratio keeps the aspect ratio and fits both bounds. For example,
            // 4000x3000 at Native gives min(1920/4000, 1280/3000) = min(0.48, 0.4267), which
            // produces 1707x1280. Images smaller than both bounds get a factor above 1 and are
            // enlarged.
            float scaleFactor1 = Math.min((float) maxLongSize / (float) originalWidth,
                    (float) maxShortSize / (float) originalHeight);

            Bitmap scaled = Bitmap.createScaledBitmap(original, Math.round(originalWidth * scaleFactor1),
                    Math.round(originalHeight * scaleFactor1), true);
            // The original bitmap is kept for Native and recycled for all other quality levels.
            if (value != null && !ImageQualitySize.valueOf(value).equals(ImageQualitySize.Native)) {
                original.recycle();
            }

            // The full scaled bitmap is passed as width then height. The matrix does the rotation,
            // and any orientation of 0 or above creates a new bitmap.
            if (orientation >= 0) {
                int scaled_h = scaled.getWidth();
                int scaled_w = scaled.getHeight();

                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                scaled = Bitmap.createBitmap(scaled, 0, 0, scaled_h, scaled_w, matrix, true);
            }

            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 60, bo);

            byte[] serializedBlob = bo.toByteArray();
            // 2097152 is 2 * 1024 * 1024 bytes. The limit is checked against the compressed JPEG,
            // and when it is exceeded nothing is stored.
            if (serializedBlob.length > 2097152) {
                showDialogFragment(GeneralDialogs.InfoDialog.newInstance(getCustomString(this,
                        R.string.ENTITY_BLOB_MAX_SIZE_EXCEEDED_TITLE),
                        getCustomString(this, R.string.ENTITY_BLOB_MAX_SIZE_EXCEEDED)),
                        "frag_fileLimitSize");
                ttsManager.speak(getCustomString(R.string.ENTITY_BLOB_MAX_SIZE_EXCEEDED));
                return;
            }

            GeoObjectView loaded = null;
            // In line mode with a linked category, the photo belongs to the object at the last
            // point of the line. Otherwise it belongs to the current object.
            if (GeoDataHandler.getInstance().isLineModeEnabled() &&
                    GeoDataHandler.getInstance().getCurrentObject().hasLinkedCategory()) {
                loaded = GeoDataHandler.getInstance().
                        getGeoObjectForParentObjectOnPoint(
                                GeoDataHandler.getInstance().getCurrentObject().getObjectId(),
                                GeoDataHandler.getInstance().getCurrentObject().getLastPoint());
            }
            if (loaded == null) {
                loaded = GeoDataHandler.getInstance().getCurrentObject();
            }

            // The clock is read twice, so the file name and the timestamp can differ by a few
            // milliseconds.
            EntityBlob entityBlob = new EntityBlob(UUID.randomUUID(), loaded.getObjectId(), "GeoObject",
                    DateHelpers.getDateTimeFileName(Controller.get().clock_getCurrentTimeMillis()), "jpeg",
                    Controller.get().clock_getCurrentTimeMillis(), serializedBlob.length);
            entityBlob.setActive(true);
            entityBlob.setCreationType(1);
            entityBlob.setStatus(2);

            // Blob metadata is saved first, because the content row refers to the blob id.
            DaoFactory.getInstance().createEntityBlobDao().save(entityBlob);
            EntityBlobContent ebc = new EntityBlobContent(serializedBlob, entityBlob.getId());
            DaoFactory.getInstance().createEntityBlobContentDao().save(ebc);

            // The blob is listed on the current object even when it was attached to the linked
            // object.
            GeoDataHandler.getInstance().getCurrentObject().getPictures().add(entityBlob);

            // The external copy is written from the scaled bitmap before the original file is
            // deleted.
            if (MomentApp.getBooleanSetting("MODULE_EXTERNAL_STORAGE", this)) {
                ExternalFileStorageHandler.saveToExternalFile(this, originalFile, scaled, "EntityBlob_" + entityBlob.getId().toString());
                FileHelper.deleteFile(this, originalFile.getPath());
            }
            FileDataHandler.saveFile(this, entityBlob, ebc);

            Toast.makeText(this, getCustomString(R.string.DH_DATARECORDED), Toast.LENGTH_SHORT).show();
            ttsManager.speak(getCustomString(R.string.DH_DATARECORDED));
            eventLogger.logEvent(new AnalyticsEvent(Constants.CREATE_PHOTO_EVENT));
            // The scaled bitmap is recycled only after every writer has used it.
            scaled.recycle();
            doSync();
        }
        else if (requestCode == 23 && resultCode == RESULT_OK && intent != null) {
            Toast.makeText(this, getCustomString(R.string.DH_DATARECORDED), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The listener type registered depends on the API level. On N and later, a null new-style
     * listener falls back to removing the pre-N listener.
     */
    private void removeNmeaListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && nmeaMessageListener != null) {
            locationManager.removeNmeaListener(nmeaMessageListener);
        } else {
            locationManager.removeNmeaListener(nmeaListenerPreNougat);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The map may not be ready yet. The catch lets the mode and flags below still be saved.
        try {
            // Y holds latitude and X holds longitude.
            outState.putDouble("MAPLAT", mapView.getMapCenterCoordinate().Y);
            outState.putDouble("MAPLONG", mapView.getMapCenterCoordinate().X);
            outState.putDouble("MAPZOOM", mapView.getZoomLevel());
        } catch (Exception e) {
            e.printStackTrace();
        }
        outState.putInt("MAPMODE", cydaniaMode);
        // EDITMODE and MAPMARKER are written only when true, so a missing key means false on
        // restore.
        if(GeoDataHandler.getInstance().isLineModeEnabled()){
            outState.putBoolean("EDITMODE", true);
        }
        if(GeoDataHandler.getInstance().isPlaceManualEnabled()){
            outState.putBoolean("MAPMARKER", true);
        }
        outState.putBoolean("rtk_requested", rtkRequested);
        // Measuring is turned off whenever state is saved.
        GeoDataHandler.getInstance().setMeasureEnabled(false);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void back2Home() {
        // Edit modes are reset before Bluetooth, location and the wake lock are torn down, and
        // super runs last.
        resetAllEditModes(true);
        if (reconnectTimer != null) {reconnectTimer.cancel();}
        BluetoothDataHandler.getInstance().stopBluetooth();
        BluetoothDataHandler.getInstance().stopBluetoothLocator();
        BluetoothDataHandler.getInstance().clearConnectedDevices();
        if (locationManager != null) {
            removeNmeaListener();
            // This assumes the update timer exists whenever a location manager was set.
            locationUpdateTimer.cancel();
        }
        if (wl != null) {
            /* only release the wake lock if it is still held */
            if (wl.isHeld()){ wl.release(); }
        }
        super.back2Home();
    }

    /**
     * The map container is taken from the first layout before the second layout replaces it, then
     * placed into the main body.
     */
    @Override
    protected void initGui(int gui) {
        setContentView(R.layout.osm_activity);

        View mainView = findViewById(R.id.LLMapContainer);
        setContentView(R.layout.layoutcontainer);
        disableMomentActionBar();

        LinearLayout content = (LinearLayout) findViewById(R.id.LLMainBody);
        content.addView(mainView);
    }

    @Override
    protected void onNavigationDrawerInit() {
        super.setNavigationClickView(findViewById(R.id.LLMapAction1));
    }

    @Override
    protected void onDrawerLayoutNavigationInit(NavigationItem topItem) {
        topItem.addItem(new NavigationItem(getCustomString(R.string.Menu_Overview), "id:back", 1, R.drawable.ic_arrow_left_bold_circle_blue_36dp));
        // The all-projects entry is offered only in mode 3.
        if(cydaniaMode == 3) {
            topItem.addItem(new NavigationItem(getCustomString(R.string.CYDANIA_ALLPROJECTS), "id:show", 1, R.drawable.ic_map_blue_36dp));
        }
    }

    @Override
    protected void onDrawerLayoutOptionsInit(NavigationItem baseItem) {
        if (GeoDataHandler.getInstance().getCurrentInspection() != null) {
            baseItem.addItem(new NavigationItem(getCustomString(R.string.T_taskInfo), "id:taskaction"
                    , 1, R.drawable.ic_timetable_blue_36dp));
        }
        // The task list is shown in mode 1, or whenever an inspection is current.
        if (cydaniaMode == 1 || GeoDataHandler.getInstance().getCurrentInspection() != null) {
            baseItem.addItem(new NavigationItem(getCustomString(R.string.OVTASK_LIST), "id:list"
                    , 1, R.drawable.ic_clipboard_text_blue_36dp));
        }
        if (cydaniaMode == 3 || cydaniaMode == 1) {
            baseItem.addItem(new NavigationItem(getCustomString(R.string.PROJECT_INFO), "id:project",
                    1, R.drawable.ic_information_blue_36dp));
        }
        if (cydaniaMode == 3 || cydaniaMode == 1) {
            // In modes 1 and 3 a current project view is expected to exist.
            if (GeoDataHandler.getInstance().getCurrentProjectView().getFiles().size() > 0) {
                baseItem.addItem(new NavigationItem(getCustomString(R.string.DOCS_GLOBAL) + " (" +
                        GeoDataHandler.getInstance().getCurrentProjectView().getFiles().size() + ")",
                        "id:docs", 1, R.drawable.ic_folder_multiple_blue_36dp));
            }
            if (GeoDataHandler.getInstance().getCurrentProjectView().getFilesToDownload(this).size() > 0) {
                baseItem.addItem(new NavigationItem(getCustomString(R.string.DOCS_LOAD_ALL) + " (" +
                        GeoDataHandler.getInstance().getCurrentProjectView().getFilesToDownload(this).size() + ")",
                        "id:download", 1, R.drawable.ic_download_blue_36dp));
            }
        }

        // The vector tiles entry is added only when a project view exists and lists tiles.
        if (GeoDataHandler.getInstance().getCurrentProjectView() != null &&
                !GeoDataHandler.getInstance().getCurrentProjectView().getVectorTiles().isEmpty()) {
            baseItem.addItem(new NavigationItem("Load vector tiles", "id:mbtiles",
                    2, R.drawable.ic_download_blue_36dp));
        }
        super.onDrawerLayoutOptionsInit(baseItem);
    }

    @Override
    protected void onNavigationItemClicked(NavigationItem item) {
        switch (item.getId()) {
            case "id:back":
                onBackPressed();
                break;
            case "id:taskaction":
                boolean enableCurrentTaskState = false;
                // The current task state can be changed in every mode except 1.
                if (cydaniaMode != 1) {
                    enableCurrentTaskState = true;
                }
                showTaskDetailsDialog(GeoDataHandler.getInstance().getCurrentInspection(), enableCurrentTaskState);
                break;
            case "id:list":
                showInspectionList();
                break;
            case "id:project":
                showProjectInfoDialog();
                break;
            case "id:docs":
                showDocumentsView(GeoDataHandler.getInstance().getCurrentProjectView().getFiles(), false);
                break;
            case "id:download":
                showDocumentsView(GeoDataHandler.getInstance().getCurrentProjectView().getFilesToDownload(this), true);
                break;
            case "id:mbtiles":
                showMbtilesPickerDialog();
                break;
            case "id:show":
                showProjectList();
                // falls through to the default handling
            default:
                super.onNavigationItemClicked(item);
                break;
        }
    }

    /**
     * This switches to mode 4 after clearing project data and map layers. The drawer is rebuilt
     * because its entries depend on the mode.
     */
    private void showProjectList() {
        GeoDataHandler.getInstance().clearProjectData();
        cydaniaMode = 4;
        resetAllEditModes(true);
        mapView.clearAllLayers();
        initDrawerLayout();
        initGeoObjectLoaderTask(true);
    }


    @Override
    public Handler getHandler() {
        return messageHandler;
    }


	@Override
	protected void initActivityData() {
		findViewById(R.id.LLMapActions).setVisibility(View.VISIBLE);
		findViewById(R.id.LLMapTextInfo).setVisibility(View.GONE);
		findViewById(R.id.LLMapObjectVisiblity).setVisibility(View.GONE);
		findViewById(R.id.LLMapMeasureInfo).setVisibility(View.GONE);
		findViewById(R.id.LLMapModeDistanceInfo).setVisibility(View.GONE);
		findViewById(R.id.LLMapModeInfo).setVisibility(View.GONE);
		findViewById(R.id.LLMapEdit).setVisibility(View.GONE);
		findViewById(R.id.LLMapDrawMode).setVisibility(View.GONE);
		findViewById(R.id.LLMapSimulation).setVisibility(View.GONE);
      
		if (GeoDataHandler.getInstance().getCurrentProjectView() != null) {
			// Map bounding box and viewport both start at the project bounds.
			GeoDataHandler.getInstance().setMapBoundingBox(GeoDataHandler.getInstance().getCurrentProjectView().getProjectBounds(GeoDataHandler.getInstance().getGpsPointFromLocation()));
			GeoDataHandler.getInstance().setMapViewPort(GeoDataHandler.getInstance().getCurrentProjectView().getProjectBounds(GeoDataHandler.getInstance().getGpsPointFromLocation()));
			((TextView) findViewById(R.id.ProjectName)).setText(GeoDataHandler.getInstance().getCurrentProjectView().getProject().getName());
		} else {
			findViewById(R.id.LLProjectInfo).setVisibility(View.GONE);
		}

		initLeafletMap();
		lostApiClient = new LostApiClient.Builder(this).build();
		lostApiClient.connect();
		locationFragment = (LocationStatusBarFragment) getFragmentManager().findFragmentById(R.id.LocationStatusBar);

		findViewById(R.id.osmFloatingButton).setVisibility(View.GONE);
		initMapControls();

		try {
			GridFileChecknDownload();
		}
		catch
		(NullPointerException error) {error.printStackTrace();
		}
	}



		  /* Updating progress bar */
		private void updateProgress(String mainTxt, int Progress, String progressString) {
			Log.d("ANDRO_ASYNC", String.valueOf(Progress));
			gridFileDownloadDialog.updateProgress(Progress, mainTxt, progressString);
		}


	/**
	 * Проверка наличия грид файла на телефоне и размера
	 */
	private void GridFileChecknDownload() {
		if (GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_code() != null) {
			boolean filedownload = false;
			boolean downloadnow = false;

			Boolean state = GeneralDialogs.checkNetworkState(this);
			String Geoidfilenamestr = "";
			String Nadfilenamestr = "";
			File Geoidf = null;
			File Nadf = null;
			// downloadnow is never reset after this point, so after both checks it is true if
			// either required grid file is missing or has zero length.
			if (GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_CodeString().toLowerCase().contains("+geoidgrids")) {
				Geoidfilenamestr = GeoDataHandler.getInstance().getCurrentProjectView().GetGeoidGridFileName();
				Geoidf = new File(FileHelper.getGridFilesPath(ActCydania.this) + '/' + Geoidfilenamestr);
				if (Geoidf.exists() && Geoidf.length() != 0) {
					downloadnow = false;
				} else {
					downloadnow = true;
				}
				if ( state == false & downloadnow==true) {
					Toast.makeText(ActCydania.this, "No connection to download grid file", Toast.LENGTH_LONG).show();
				}
				filedownload=true;
			}
			if (GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_CodeString().toLowerCase().contains("+nadgrids")) {
				Nadfilenamestr = GeoDataHandler.getInstance().getCurrentProjectView().GetNadGridFileName();
				Nadf = new File(FileHelper.getGridFilesPath(ActCydania.this)  + '/' + Nadfilenamestr);
				if (!Nadf.exists() || Nadf.length() == 0) {
					downloadnow = true;
				}
				if ( state == false & downloadnow==true) {
					Toast.makeText(ActCydania.this, "No connection to download grid file", Toast.LENGTH_LONG).show();
				}
				filedownload=true;
			}
			if (filedownload) {


				// -1 marks a grid type the projection string does not reference, so it differs
				// from 0, which means the file is referenced but missing or empty.
				long data1 = -1;
				long data2 = -1;
				if (Geoidf != null) {
					data1 = Geoidf.length();
				}

				if (Nadf != null) {
					data2 = Nadf.length();
				}
				// With a connection and at least one non-empty local file, the size-check task
				// runs instead of a direct download, even if the other file is missing.
				if (state && (data1 > 0 || data2 > 0)) {

					// Passes the base URL, both file names (empty when not referenced) and the
					// local lengths from above.
					new GridFileCheckSize().execute(new GridFileParams("http://data.gridstore.example/grids/", Geoidfilenamestr, Nadfilenamestr, data1, data2));
				} else {
					// Offline with nothing missing, or offline with something missing after the
					// toast, this only downloads when a file is missing; the download call does
					// not check the connection itself.
					if (downloadnow) {
						gridFileDownload(Geoidfilenamestr, Nadfilenamestr, "http://data.gridstore.example/grids/");
					}
				}

			}
		}
	}


	/**
	 * Start Grid Download
	 **/
	private void gridFileDownload(String Geoidfilenamestr, String Nadfilenamestr, String GridFilesPath) {


		gridFileDownloadDialog = GeneralDialogs.SyncProgressDialog.newInstance(100, "Download...", new GeneralDialogs.SyncProgressCancelListener() {
			@Override
			public void onSyncProgressCanceled() {
			}
		});
		ArrayList<String> filesur = new ArrayList<String>();

		String Geoidfileurl;


		String Nadfileurl;
		String loadFilesInfo = "";

		// An empty name means that grid is not referenced, so it adds no URL and no header text;
		// with both names the header reads e.g. "geoid.gtx & nad.gsb".
		if (!Geoidfilenamestr.isEmpty()) {
			Geoidfileurl = GridFilesPath + Geoidfilenamestr;
			filesur.add(Geoidfileurl);

			loadFilesInfo = Geoidfilenamestr;
		}
		if (!Nadfilenamestr.isEmpty()) {
			Nadfileurl = GridFilesPath + Nadfilenamestr;
			filesur.add(Nadfileurl);
			if (!loadFilesInfo.isEmpty()) {
				loadFilesInfo = loadFilesInfo + " & ";
			}

			loadFilesInfo = loadFilesInfo + Nadfilenamestr;
		}

		gridFileDownloadDialog.setHeaderText("Grid download: " + loadFilesInfo);
		gridFileDownloadDialog.setProgress(0);


		gridFileDownloadDialog.show(getSupportFragmentManager(), "gridfiledownload");
		DownloadFileFromURL downloadFileFromURL = new DownloadFileFromURL();
		// URLs are passed in order: geoid grid first, then NAD grid.
		downloadFileFromURL.execute(filesur.toArray(new String[0]));


	}

	/*Загрузка при наличии центра и BB*/

	private void setInitBoundsAndZoom() {
		// Priority: last bounding-box query, then project bounds if the setting is on, then the
		// GPS location at zoom 14. Only the project-bounds branch starts the object loader.
		Coordinate gpsPoint = GeoDataHandler.getInstance().getGpsPointFromLocation();
		if (GeoDataHandler.getInstance().getLastBoundingBoxQuery() != null) {
			mapView.animateToBox(GeoDataHandler.getInstance().getLastBoundingBoxQuery());
			updateZoomLevelBadge();

		} else if (MomentApp.getBooleanSetting("GEO_ZOOM_TO_PROJECT_BOUNDS", this) &&
				GeoDataHandler.getInstance().getCurrentProjectView() != null &&
				GeoDataHandler.getInstance().getCurrentProjectView().getProjectBounds(GeoDataHandler.getInstance().getGpsPointFromLocation()) != null) {
			mapView.animateToBox(GeoDataHandler.getInstance().getCurrentProjectView().getProjectBounds(GeoDataHandler.getInstance().getGpsPointFromLocation()));
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					initGeoObjectLoaderTask();
				}
			});
			updateZoomLevelBadge();
		} else if (GeoDataHandler.getInstance().hasGpsLocation()) {
			mapView.animateToLocation(gpsPoint);
			mapView.setZoom(14.0);
			updateZoomLevelBadge();
		}

		// The position marker is placed whenever a GPS location exists, whichever branch moved the
		// map.
		if (GeoDataHandler.getInstance().hasGpsLocation()) {

			setMyMapPosition(gpsPoint);
		}
	}

	private void updateMbtileProgress(String mainTxt, int progress) {
		Log.d("ANDRO_ASYNC", String.valueOf(progress));
		mbtileFileDownloadDialog.updateProgress(progress, mainTxt, "");
	}


	private void scheduleRedraw() {
		// cancel if already existed
		handlerRedrawMap.removeCallbacks(redrawMapTask);
		// Each call replaces the pending task, so a burst of zoom or move events gives a single
		// redraw 1400 ms after the last one.
		handlerRedrawMap.postDelayed(redrawMapTask, 1400);
	}

	private void redrawMap() {
		// onScroll sets isMapMoving, so a redraw that comes due while the user is still dragging
		// does nothing; onMoveEnd clears the flag and schedules a new one.
		if (!isMapMoving) {
			if (GeoDataHandler.getInstance().needReloadGeoObjects()) {
				initGeoObjectLoaderTask(true);
			} else {
				initGeoObjectDrawerTask(false);
			}
		}
	}

	private void scheduleUIRedraw() {
		// At most one UI update is pending; the flag is cleared in redrawUI, so calls within the
		// 1000 ms window collapse into one.
		if (!isUpdateUIScheduled) {
			handlerUpdateUI.postDelayed(updateUITask, 1000);
			isUpdateUIScheduled = true;
		}
	}

	private void redrawUI() {
		// In manual placement mode the location bar is not overwritten with the GPS location.
		if (!GeoDataHandler.getInstance().isPlaceManualEnabled()) {
			updateLocationFragment(GeoDataHandler.getInstance().getGpsLocation());
		}
		initMapControls();
		isUpdateUIScheduled = false;
	}

	/**
	 * loads the map layer and sets up the map handler class
	 */
	private void initLeafletMap() {

		// Bound to the main looper so redrawMap runs on the UI thread.
		handlerRedrawMap = new Handler(Looper.getMainLooper());
		redrawMapTask = () -> redrawMap();

		// When the map already exists, it is not rebuilt; objects are only loaded if they are not
		// loaded yet.
		if (mapView != null) {
			if (!GeoDataHandler.getInstance().isDataLoaded()) {
				mapView.animateToBox(GeoDataHandler.getInstance().getObjectLoadingBoundingBox());
				initGeoObjectLoaderTask();
			}
		} else {
			long millis = System.currentTimeMillis();
			mapView = new MapEngineHandler();
			BridgeMapView bridgeMapView = (BridgeMapView) getSupportFragmentManager().findFragmentById(R.id.leafletbridge);
			MapEventListener mapEventListener = new MapEventListener() {

				@Override
				public void onMapClicked(final Coordinate point, final Coordinate viewPoint) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onMapPointClicked(point, viewPoint);
						}
					});
				}

				@Override
				public void onObjectClicked(String objectId) {
					// Object clicks only act in mode 1 with a non-empty id; they are routed to the
					// point-click path with the object's center and no view point. The log line is
					// written in every case.
					if (cydaniaMode == 1 && !TextUtils.isEmpty(objectId)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								GeoObjectView currObj = GeoDataHandler.getInstance().getGeoObjectById(objectId);
								if (currObj != null) {
									Coordinate currObjPoint = currObj.getCenterPoint();
									onMapClicked(currObjPoint, null);
								}
							}
						});
					}
					Logger.info("ON OBJECT CLICKED TRIGGERED: ID: " + objectId);
				}

				@Override
				public void onZoom(BoundingBox gpsBbox) {

					isMapMoving = false;
					scheduleRedraw();

					updateZoomLevelBadge();
				}

				@Override
				public void onScroll(BoundingBox gpsBbox) {
					isMapMoving = true;
				}

				@Override
				public void onMoveEnd(BoundingBox gpsBbox) {

					// A null box keeps the previous bounds but still schedules a redraw.
					if (gpsBbox != null) {
						GeoDataHandler.getInstance().setMapBoundingBox(gpsBbox);
						GeoDataHandler.getInstance().setMapViewPort(gpsBbox);
					}

					isMapMoving = false;
					scheduleRedraw();
				}

				@Override
				public void onMapInit() {//Load objects
					long millis = System.currentTimeMillis();
					mapView.getMap().setScaleEnabled(true);
					updateMapUnitScale();
					mapView.getMap().setZoomControlEnabled(false);
					mapView.getMap().setMaxZoom(32);
					String mapProvider = PreferenceManager.getDefaultSharedPreferences(ActCydania.this).getString("MAP_TILEPROVIDER", "https://api.mapbox.com/styles/v1/example-user/STYLE_ID/tiles/256/{z}/{x}/{y}@2x?access_token=YOUR_MAPBOX_ACCESS_TOKEN");
					mapView.setTileProvider(mapProvider);

					String mbtFilePath = PreferenceManager.getDefaultSharedPreferences(ActCydania.this).getString("MBTILES_FILEPATH", "");
					if (!TextUtils.isEmpty(mbtFilePath)) {
						MBTileHandler.getInstance().initDB(mbtFilePath, ActCydania.this);
					}

					// Checked independently of the path, so an earlier initialization of the
					// shared handler still adds the MBTiles layer.
					if (MBTileHandler.getInstance().isInit()) {
						mapView.addMBTiles();
					}

					setBackgroundVisible();

					try {
						findViewById(R.id.MapFrameworkText).setVisibility(View.GONE);
						((TextView) findViewById(R.id.MapFrameworkText)).setText(mapView.getMap().getMapView().reportPlattform());



					} catch (Exception error) {
						error.printStackTrace();
					}

					// Modes 4 and 5 keep the current view instead of zooming to initial bounds.
					if (cydaniaMode != 4 && cydaniaMode != 5) {
						setInitBoundsAndZoom();

					} else {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// After a rotation the loaded objects are only redrawn; the flag
								// is reset so the next init loads again.
								if (isRotation) {
									initGeoObjectDrawerTask(false);

									isRotation = false;
								} else {
									initGeoObjectLoaderTask();
								}
							}
						});

					}


					mapView.getMap().setScaleEnabled(true);

				}

				@Override
				public void onMyMarkerPosUpdate(final Coordinate point, String markerId) {
					// Marker 1 moved: the distance line runs from the new point to marker 2.
					// Marker 2 moved: from marker 1 to the new point.
					if (markerId.equals("MYPOSID")) {
						mapView.setMyLocationMarkerPos(point);

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								updateLocationFragment(point.toLocation());
							}
						});

					} else if (markerId.equals("TMPMARKER1ID")) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mapView.drawDistanceLine(point, mapView.getToMarkerPos(), mapView.getZoomLevel());
								showDistanceInfo();
							}
						});
					} else if (markerId.equals("TMPMARKER2ID")) {

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mapView.drawDistanceLine(mapView.getFromMarkerPos(), point, mapView.getZoomLevel());
								showDistanceInfo();
							}
						});
					}

				}

				@Override
				public void onMapLongClicked(Coordinate location) {

				}
			};


			mapView.setMap(bridgeMapView.getMap(), mapEventListener, this);
		}
	}

	/**
	 * shows the select dialog for map and location settings
	 */
	private void showMapSettingsDialog() {
		GeoObjectDialogs.GeoSettingsDialog dialog = GeoObjectDialogs.GeoSettingsDialog.newInstance(cydaniaMode, GeoDataHandler.getInstance().isLocationTrimbleReceiving(), GeoDataHandler.getInstance().isLocationNMEAReceiving(), GeoDataHandler.getInstance().isLocationManagerReceiving(), GeoDataHandler.getInstance().isLocationPPMReceiving(), new GeoObjectDialogs.GeoSettingsListener() {

			@Override
			public void onMapProviderChanged(String mapProvider, String providerId) {
				mapView.setTileProvider(mapProvider);
				PreferenceHelper.saveString(ActCydania.this, "MAP_TILEPROVIDER", mapProvider);
				PreferenceHelper.saveString(ActCydania.this, "MAP_TILEPROVIDER_STRING", providerId);
			}

			@Override
			public void onTransparencyChanged() {
				setBackgroundVisible();
			}

			@Override
			public void onRefreshGPSLocation(Location location) {
				if (isValidLocation(location)) {
					setMyMapPosition(GeoDataHandler.getInstance().getGpsPointFromLocation());
				}
			}

			@Override
			public void onLocationSourceChanged() {
				// The current location source is stopped first; the location manager is restarted
				// only if its setting is on.
				disableMyLocation();
				if (MomentApp.getBooleanSetting("LOCATION_LOCATIONMANAGER", ActCydania.this)) {
					startGpsPositionRequest();
				}
			}


			@Override
			public void onMBTilesAction(boolean showMbtilesLayer) {
				if (showMbtilesLayer) {
					mapView.addMBTiles();
				} else {
					mapView.clearLayer("mbtilesLayer");
				}
			}

			@Override
			public void onMBTilesDownload(String overlayUrl) {
				// The file is named after the current date and time, to the second.
				String fileName = (android.text.format.DateFormat.format("dd-MM-yyyy-hh:mm:ss", new java.util.Date())) + ".mbtiles";
				mbtileFileDownload(fileName, overlayUrl);
			}

			@Override
			public void onMBTilesImport() {
				importMbtileFile();
			}

			@Override
			public void onWakeLockStatusChanged(boolean isActive) {
				setWakeLockMode(isActive, true);
			}

			@Override
			public void onDistanceLabelChanged(boolean isVisible) {
				if (isVisible) {
					lastSelectedObject = null;
					handleCurrentObjectClick(false);
				} else {
					clearSegmentsDistanceLineLables();
				}
			}

			@Override
			public void showDescriptionDialog(DescriptionDialog dlg) {
				showDialogFragment(dlg, "setting_info_description_dialog");
			}
		});
		showDialogFragment(dialog, "geosettings");
	}

	/**
	 * applies the selected measurement unit to the map scale and the location bar
	 */
	public void updateMapUnitScale() {
		UnitHelper.Unit currentUnit = UnitHelper.getCurrentSetUnit(this);
		mapView.getMap().setScaleImperial(currentUnit == UnitHelper.Unit.Imperial);
		locationFragment.updateMeasurementUnit(currentUnit);
		// The scale bar is re-enabled only while the location info view is hidden.
		if (!locationFragment.isInfoViewVisible()) {
			mapView.getMap().setScaleEnabled(true);
		}
	}

	private void updateZoomLevelBadge() {
		// Posted to the UI thread because it is also called from map callbacks.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mapView != null) {
					try {

						((TextView) findViewById(R.id.tvMapZoom)).setText("Zoom: " + String.valueOf((int) mapView.getZoomLevel()));
					} catch (Exception error) {
						error.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * initiate the project object loader task without recalculation
	 */
	private void initGeoObjectLoaderTask() {
		initGeoObjectLoaderTask(false);
	}


    /**
     * Starts a background load of geo objects around the map centre. This is a no-op while a
     * previous load or draw cycle is still flagged as running.
     */
    private void initGeoObjectLoaderTask(boolean reloadBaseMap) {
        if (!isGeoDrawRunning) {

            //@ INIT GEO_OBJECT LOADER TASK
            GeoObjectLoaderTask geoObjectLoaderTask = new GeoObjectLoaderTask(this.lastZoom != 0.0 ? this.lastZoom : this.mapView.getZoomLevel(), this, this.cydaniaMode, new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // Only message 4 ends the load. Any other message is consumed without action
                    // and leaves isGeoDrawRunning set.
                    if (msg.what == 4) {
                        ActCydania.this.findViewById(R.id.LLMapTextInfo).setVisibility(View.GONE);
                        // The flag must be cleared before the drawer is started, because
                        // initGeoObjectDrawerTask returns at once while it is still true.
                        ActCydania.this.isGeoDrawRunning = false;
                        // Both flags are true only when the handler reports no data loaded, so the
                        // first draw also animates to the object bounds.
                        ActCydania.this.initGeoObjectDrawerTask(!GeoDataHandler.getInstance().isDataLoaded(), !GeoDataHandler.getInstance().isDataLoaded());
                    }
                    return true;
                }
            }));
            geoObjectLoaderTask.setCenterPoint(this.mapView.getMapCenterCoordinate());
            geoObjectLoaderTask.setReloadBaseMap(reloadBaseMap);

            // Maps cydaniaMode to the loader's load mode: 1→1, 3→2, 4→3, 5→4.
            if(cydaniaMode == 1)
                geoObjectLoaderTask.setLoadMode(1);
            else if (this.cydaniaMode == 3)
                geoObjectLoaderTask.setLoadMode(2);
            else if (this.cydaniaMode == 4)
                geoObjectLoaderTask.setLoadMode(3);
            else if (this.cydaniaMode == 5)
                geoObjectLoaderTask.setLoadMode(4);

            // Set before execute() so that a second call made while this load is in progress is
            // ignored.
            this.isGeoDrawRunning = true;

            // Shows the loading indicator. It is hidden again in the handler on message 4, and
            // initVisibilitySummery leaves it visible in mode 3 until data is loaded.
            findViewById(R.id.LLMapObjectVisiblity).setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.MapCategoryVisibilityText)).setText(getCustomString(R.string.MAP_LOAD_GEOOBJECTS));

            geoObjectLoaderTask.execute();
        }
    }

    /**
     * Inits the GeoObjectDrawerTask AsyncTask to draw GeoObject Icons, labels and lines
     */
    private void initGeoObjectDrawerTask(boolean animateToBoundsAfterDraw, boolean isFirstRun) {
        // The drawer does not set isGeoDrawRunning itself, so two draw calls in a row are not
        // prevented. Only a running load blocks it.
        if (!isGeoDrawRunning) {
            GeoObjectDrawerTask geoObjectDrawerTask = new GeoObjectDrawerTask();
            geoObjectDrawerTask.setAnimateToBoundsAfterDraw(animateToBoundsAfterDraw);
            geoObjectDrawerTask.setIsFirstRun(isFirstRun);
            geoObjectDrawerTask.setZoomLvl(this.mapView.getZoomLevel());
            geoObjectDrawerTask.execute();
        }
    }

    /**
     * Inits the GeoObjectDrawerTask AsyncTask to draw GeoObject Icons, labels and lines
     */
    private void initGeoObjectDrawerTask(boolean animateToBoundsAfterDraw) {
        // Convenience overload for redraws that are never treated as the first run.
        initGeoObjectDrawerTask(animateToBoundsAfterDraw, false);
    }

    // GUI BUILDER

    /**
     * Function to init all MapControls
     */
    private void initMapControls() {
        initMapActionBar();
        initMenu();
        initGPSMenu();
        initVisibilitySummery();
        initMapActionButtons();
    }

    /**
     * Inits the Map Action Bar Buttons
     */
    private void initMapActionBar() {
        // ZOOM LABEL: click has no action
        findViewById(R.id.LLMapZoom).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        findViewById(R.id.MapZoomMinus).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mapView.zoomStepOut();
            }
        });
        ViewHelpers.setLongClickInfo(findViewById(R.id.MapZoomMinus), getCustomString(R.string.GEO_ZOOM_OUT), this);

        findViewById(R.id.MapZoomPlus).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mapView.zoomStepIn();
            }
        });
        ViewHelpers.setLongClickInfo(findViewById(R.id.MapZoomPlus), getCustomString(R.string.GEO_ZOOM_IN), this);

        // ACTION BUTTONS
        if (GeoDataHandler.getInstance().getCurrentConstruction() != null) {
            findViewById(R.id.LLMapActions).setVisibility(View.GONE);

        } else {
            findViewById(R.id.LLMapActions).setVisibility(View.VISIBLE);

            // INFO / ACTION BUTTON
            findViewById(R.id.LLMapAction1).setVisibility(View.VISIBLE);
            findViewById(R.id.LLMapAction1).setContentDescription(getCustomString(R.string.MENU_INFO));
            ((ImageView) findViewById(R.id.MapAction1Icon)).setImageResource(R.drawable.ic_menu_white_36dp);
            findViewById(R.id.LLMapActionDivider3).setVisibility(View.GONE);

            // BUTTON 2
            findViewById(R.id.LLMapAction2).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.MapAction2Icon)).setImageResource(R.drawable.ic_file_document_white_48dp);
            // Modes 4 and 5 hide button 2. Otherwise mode 1 gets the inspection filter and every
            // other mode gets layer visibility, replacing the icon set just above.
            if (!(this.cydaniaMode == 4 || this.cydaniaMode == 5)) {
                ((ImageView) findViewById(R.id.MapAction2Icon)).setImageResource(this.cydaniaMode == 1 ? R.drawable.ic_filter_white_36dp : R.drawable.ic_layers_white);
                findViewById(R.id.LLMapAction2).setContentDescription(getCustomString(this.cydaniaMode == 1 ? R.string.CYDANIA_FILTER : R.string.GEO_LAYER_VISIBILITY));
                findViewById(R.id.LLMapAction2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cydaniaMode == 1)
                            showInspectionFilterMenu(v);
                        else
                            showObjectLayerVisibilityDialog();
                    }
                });
            } else
                findViewById(R.id.LLMapAction2).setVisibility(View.GONE);
            findViewById(R.id.LLMapActionDivider2).setVisibility(View.GONE);

            // SEARCH LIST
            ((ImageView) findViewById(R.id.MapAction3Icon)).setImageResource(R.drawable.ic_magnify_white_36dp);
            // Mode 5 has no search. Mode 4 opens the project picker instead of the feature list.
            if (this.cydaniaMode == 5) {
                findViewById(R.id.LLMapAction3).setVisibility(View.GONE);
            } else {
                findViewById(R.id.LLMapAction3).setVisibility(View.VISIBLE);
                findViewById(R.id.LLMapAction3).setContentDescription(getCustomString(R.string.CYDANIA_SEARCH));
                findViewById(R.id.LLMapAction3).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (cydaniaMode == 4)
                            showProjectPickerList();
                        else
                           showFeatureListMenu(v);
                    }
                });
            }

            // ADD ELEMENTS DIALOG
            if ((this.cydaniaMode == 3 && MomentApp.getBooleanSetting("GEO_ALLOW_NEW_OBJECTS", this)) ||
                    (this.cydaniaMode == 1 && MomentApp.getBooleanSetting("INSPECTION_ALLOW_ADD_FEATURES_TO_TASK", this)))
                if (GeoDataHandler.getInstance().getEditableGeoObjectCategories(this).size() > 0) {
                    findViewById(R.id.LLMapAction4).setVisibility(View.VISIBLE);
                    ((ImageView) findViewById(R.id.MapAction4Icon)).setImageResource(R.drawable.ic_add_location_white_36dp);
                    findViewById(R.id.LLMapAction4).setContentDescription(getCustomString(R.string.MAP_ADD_GEOOBJECTS));

                    findViewById(R.id.LLMapAction4).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            // Cleared before either picker opens, so what follows is not handled
                            // as editing an existing object.
                            isEditExisting = false;
                            if(GeoDataHandler.getInstance().isLineModeEnabled())
                                showNewGeoObjectPickerDialog();
                            else
                                showAddFeatureMenu(v);
                        }
                    });
                } else
                    findViewById(R.id.LLMapAction4).setVisibility(View.GONE);
            else
                findViewById(R.id.LLMapAction4).setVisibility(View.GONE);

            findViewById(R.id.LLMapActionDivider3).setVisibility(View.GONE);
            findViewById(R.id.LLMapAction5).setVisibility(View.GONE);

            // NTRIP Service
            if (ntripService != null && ntripService.isEnable()) {
                View layoutLLNTRIP = findViewById(R.id.LLMapActionRightNTRIP);
                layoutLLNTRIP.setVisibility(View.VISIBLE);

                layoutLLNTRIP.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showNtripMenu(v);
                    }
                });
            }

            // Bluetooth source
            if (MomentApp.getBooleanSetting("GEO_BLUETOOTH_SOURCE_ENABLED", this)) {
                findViewById(R.id.LLMapActionRight2).setVisibility(View.VISIBLE);
                ViewHelpers.setLongClickInfo(findViewById(R.id.LLMapActionRight2), getCustomString(R.string.BLUETOOTH_SELECTION_INFO), this);
                this.changeDeviceConnectivityStatus();
                findViewById(R.id.LLMapActionRight2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDeviceConnectivityStatus(v);
                    }
                });
            } else
                findViewById(R.id.LLMapActionRight2).setVisibility(View.GONE);

            findViewById(R.id.LLMapActionRight1).setVisibility(View.VISIBLE);

            // The text is filled in even though the view is hidden.
            findViewById(R.id.MapActionRight1Text).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.MapActionRight1Text)).setText(getCustomString(this.cydaniaMode == 1 ? R.string.CYDANIA_INSPECTOR : R.string.CYDANIA_KLIC));
            ((ImageView) findViewById(R.id.MapActionRight1Image)).setImageResource(R.drawable.ic_tune_white_36dp);
            findViewById(R.id.LLMapActionRight1).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    showMapSettingsDialog();
                }
            });
            findViewById(R.id.LLMapActionRight1).setContentDescription(getCustomString(R.string.Menu_Settings));
        }
    }

    /**
     * Sets the Wakelock TextView Visibility
     *
     * @param isWaked Boolean if WL is activated
     */
    private void setWakelockVisibility(Boolean isWaked){
        // isWaked must not be null, because unboxing it in the if throws.
        int visible = View.GONE;
        if(isWaked){
            visible = View.VISIBLE;
        }
        this.findViewById(R.id.LLMapActionWakelock).setVisibility(visible);
    }

    /**
     * Draws VectorTiles for ProjectView
     */
    private void updateVectorTiles() {
        // Requires a current project view. Only visible tiles are added, keyed by their oid as a
        // string.
        for (VectorTile vt : GeoDataHandler.getInstance().getCurrentProjectView().getExistVectorTiles(this)) {
            if(vt.isVisible()) {
                this.mapView.addVectorTile(vt.getOid().toString(), vt.getStylePath(this));
            }
        }
    }

    /**
     * Inits a Menu for Map Navigation and Gps Center
     */
    private void initGPSMenu() {
        // Without a GPS point, the button is greyed and gets no click listeners here.
        if (GeoDataHandler.getInstance().getGpsPointFromLocation() == null) {
            ((TextView) findViewById(R.id.MapMyPosText)).setText(getCustomString(R.string.CLIENT_GPS_WAITING));
            findViewById(R.id.MapMyPosText).setVisibility(View.GONE);
            findViewById(R.id.MapMyPosImage).setBackgroundResource(R.drawable.button_round_grey);
        } else {
            findViewById(R.id.MapMyPosImage).setBackgroundResource(R.drawable.button_round_trans);
            this.mapView.getIsLocked();
            findViewById(R.id.MapMyPosText).setVisibility(View.GONE);
            findViewById(R.id.MapMyPosImage).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Centring on the own position also switches the own-position setting on.
                    // commit() writes it synchronously.
                    if (!MomentApp.getBooleanSetting("GEO_GPS_SHOW_OWN", ActCydania.this)) {
                        PreferenceManager.getDefaultSharedPreferences(ActCydania.this).edit().putBoolean("GEO_GPS_SHOW_OWN", true).commit();
                    }

                    if (GeoDataHandler.getInstance().hasGpsLocation()) {
                        Coordinate location = GeoDataHandler.getInstance().getGpsPointFromLocation();

                        // Passes 19 as the zoom argument unless the map is already at zoom 19 or
                        // closer, in which case it passes 0.
                        mapView.animateToLocation(location, mapView.getZoomLevel() >= 19 ? 0 : 19);
                        ActCydania.this.setMyMapPosition(location);
                    }
                }
            });
            // Overrides the background set above so that it reflects the current map-lock state.
            findViewById(R.id.MapMyPosImage).setBackgroundResource(GeoDataHandler.getInstance().isMapLockEnabled() ? R.drawable.button_round_pressed : R.drawable.button_round_trans);

            findViewById(R.id.MapMyPosImage).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press toggles the map lock and recentres. initMapControls then
                    // redraws the button in its new state.
                    GeoDataHandler.getInstance().setMapLockEnabled(!GeoDataHandler.getInstance().isMapLockEnabled());
                    mapView.animateToLocation(GeoDataHandler.getInstance().getGpsPointFromLocation());

                    if (GeoDataHandler.getInstance().isMapLockEnabled())
                        Toast.makeText(ActCydania.this, getCustomString(R.string.CYDANIA_MAPLOCKED), Toast.LENGTH_SHORT).show();

                    initMapControls();
                    return true;
                }
            });
        }

        // The bounds button is shown whenever the object list is non-null, even if it is empty.
        if (GeoDataHandler.getInstance().getGeoObjects() != null) {
            findViewById(R.id.MapBoundingBox).setVisibility(View.VISIBLE);
            ViewHelpers.setLongClickInfo(findViewById(R.id.MapBoundingBox), getCustomString(R.string.CYDANIA_PROJECT_BOUNDS), this);

            findViewById(R.id.MapBoundingBox).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The vector tile layer is cleared first. The map animates to the project
                    // bounds only when a project view exists.
                    mapView.clearLayer("vectorTileLayer");
                    if (GeoDataHandler.getInstance().getCurrentProjectView() != null)
                        animateToObjectBounds(GeoDataHandler.getInstance().getCurrentProjectView().getProjectBounds(GeoDataHandler.getInstance().getGpsPointFromLocation()));
                }
            });
        } else {
            findViewById(R.id.MapBoundingBox).setVisibility(View.GONE);
        }

        if (GeoDataHandler.getInstance().hasGpsLocation() && GeoDataHandler.getInstance().isMeasureEnabled()) {
            findViewById(R.id.MapLinkPos).setVisibility(View.VISIBLE);
            findViewById(R.id.MapLinkPos).setBackgroundResource(!GeoDataHandler.getInstance().isMeasureLinkPosition() ? R.drawable.button_round_trans : R.drawable.button_round_pressed);

            ViewHelpers.setLongClickInfo(findViewById(R.id.MapLinkPos), getCustomString(R.string.GEOOBJECT_LINKED), this);

            findViewById(R.id.MapLinkPos).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Re-checked at click time, because measuring or the GPS fix may have changed
                    // since the button was built.
                    if (GeoDataHandler.getInstance().isMeasureEnabled() && GeoDataHandler.getInstance().hasGpsLocation()) {
                        GeoDataHandler.getInstance().setMeasureLinkPosition(!GeoDataHandler.getInstance().isMeasureLinkPosition());

                        if (GeoDataHandler.getInstance().isMeasureLinkPosition()) {
                            Coordinate gpsLoc = GeoDataHandler.getInstance().getGpsPointFromLocation();

                            // Linking is allowed only below 1000 distance units. Otherwise the
                            // link flag is reset to false and a toast is shown.
                            if (gpsLoc.getDistanceBetween(mapView.getToMarkerPos()) < 1000) {
                                mapView.drawDistanceLine(gpsLoc, mapView.getToMarkerPos(), mapView.getZoomLevel());
                                GeoDataHandler.getInstance().setMeasureEnabled(true);
                            } else {
                                Toast.makeText(ActCydania.this, getCustomString(R.string.GEO_DISTANCE_MY_POS_EXCEEDED), Toast.LENGTH_SHORT).show();
                                GeoDataHandler.getInstance().setMeasureLinkPosition(false);
                            }

                        } else {
                            // Unlinking removes both the distance line and its labels.
                            mapView.clearLayer("distanceLayer");
                            mapView.clearLayer("lineDistanceLabels");
                        }

                        initMapControls();
                    }
                }
            });
        } else
            findViewById(R.id.MapLinkPos).setVisibility(View.GONE);

        updateButtonSize(findViewById(R.id.MapMyPosImage), 1.5);
        updateButtonSize(findViewById(R.id.MapBoundingBox), 1.5);
        updateButtonSize(findViewById(R.id.MapLinkPos), 1.5);
        updateButtonSize(findViewById(R.id.MapZoomMinus), 1.5);
        updateButtonSize(findViewById(R.id.MapZoomPlus), 1.5);
        findViewById(R.id.MapPan).setVisibility(View.GONE);
    }

    /**
     * Side length is the map_navigation_btn_size dimension, multiplied by resizeFactor when
     * LARGE_OPTION_BUTTON is set. The compound assignment truncates, so 45 px × 1.5 gives 67, not
     * 68.
     */
    private void updateButtonSize(View button, double resizeFactor) {
        //grab default size
        int defaultButtonSizeInPx = (int) getResources().getDimension(R.dimen.map_navigation_btn_size);
        //grab option from Preferences
        if(PreferenceHelper.getBoolean(this, "LARGE_OPTION_BUTTON", false))
            defaultButtonSizeInPx *= resizeFactor;

        ViewGroup.LayoutParams params = button.getLayoutParams();
        params.height = defaultButtonSizeInPx;
        params.width = defaultButtonSizeInPx;
        button.setLayoutParams(params);
    }

    /**
     * Updates the object visibility summary and the mode info
     */
    private void initVisibilitySummery() {
        // In mode 3 with data not yet loaded, the indicator is deliberately left untouched so the
        // loader's progress text stays visible. Every other path hides it.
        ProjectView projectView = GeoDataHandler.getInstance().getCurrentProjectView();

        if (this.cydaniaMode == 3 &&
                (projectView == null || !GeoDataHandler.getInstance().isDataLoaded() || projectView.getProjectObjectCount() != GeoDataHandler.getInstance().getVisibleGeoObjects(this).size())) {
            if (GeoDataHandler.getInstance().isDataLoaded()) {
                ((TextView) findViewById(R.id.MapCategoryVisibilityText)).setText(String.valueOf(GeoDataHandler.getInstance().getVisibleGeoObjects(this).size()));
                findViewById(R.id.LLMapObjectVisiblity).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.LLMapObjectVisiblity).setVisibility(View.GONE);
        }

        // Mode 1 shows inspection progress as finished / total, for example "3 / 10".
        if (this.cydaniaMode == 1) {
            findViewById(R.id.LLMapModeInfo).setVisibility(View.VISIBLE);
            String progressValue = GeoDataHandler.getInstance().countFinishedInspections() + " / " + GeoDataHandler.getInstance().countTotalInspections();
            ((TextView) findViewById(R.id.MapModeText)).setText(progressValue);
            ((ImageView) findViewById(R.id.MapModeImage)).setImageResource(R.drawable.ic_check_circle_white_18dp);
        } else if (!(GeoDataHandler.getInstance().isMeasureEnabled() || GeoDataHandler.getInstance().isPlaceObjectEnabled())) {
            findViewById(R.id.LLMapModeInfo).setVisibility(View.GONE);
        } else {
            findViewById(R.id.LLMapModeInfo).setVisibility(View.VISIBLE);
        }
    }


    /**
     * Builds the small category indicator. All three indicator views start hidden, and at most one
     * is shown: a marker image for point categories, a colour swatch for type 1, or a line swatch
     * for types 4 and 5. A null or other category leaves all of them hidden.
     */
    private View initModeInfo(GeoObjectCategory cat) {
        LinearLayout v = (LinearLayout) getLayoutInflater().inflate(R.layout.map_geocategory_image, null);
        v.findViewById(R.id.MapModeImageRight).setVisibility(View.GONE);
        v.findViewById(R.id.GeoObjectPolygonColor).setVisibility(View.GONE);
        v.findViewById(R.id.GeoObjectLineColor).setVisibility(View.GONE);
        if (cat != null && cat.isPointType()) {
            // A symbol image fills the view without padding. The generated 16 px point bitmap gets
            // 8 px padding on each side instead.
            v.findViewById(R.id.MapModeImageRight).setPadding(0, 0, 0, 0);
            if (!TextUtils.isEmpty(cat.getMarker_symbol())) {
                ImageView iv = (ImageView) v.findViewById(R.id.MapModeImageRight);
                iv.setImageBitmap(cat.getImage(this));

            } else {
                ImageView iv = (ImageView) v.findViewById(R.id.MapModeImageRight);
                iv.setImageBitmap(cat.getBitmapForPoint(16));
                v.findViewById(R.id.MapModeImageRight).setPadding(8, 8, 8, 8);
            }

            v.findViewById(R.id.MapModeImageRight).setVisibility(View.VISIBLE);
        } else if (cat != null && cat.getGeo_object_type() == 1) {
            View col = v.findViewById(R.id.GeoObjectPolygonColor);
            col.setBackgroundColor(cat.getColor());
            v.findViewById(R.id.GeoObjectPolygonColor).setVisibility(View.VISIBLE);
        } else if (cat != null && (cat.getGeo_object_type() == 4 || cat.getGeo_object_type() == 5)) {
            View col = v.findViewById(R.id.GeoObjectLineColor);
            col.setBackgroundColor(cat.getColor());
            v.findViewById(R.id.GeoObjectLineColor).setVisibility(View.VISIBLE);
        }

        return v;
    }



    /**
     * Object list menu. Item "2" lists objects. Item "4" appears only in mode 1, and its label
     * reflects the current show-others setting. Item "3" appears only when geo search is enabled.
     */
    private void showFeatureListMenu(View anchorView) {
        final QuickActionBar bar = new QuickActionBar(this);
        bar.setViewMode(1);
        final QuickAction act = new QuickAction(this, "2", R.drawable.ic_file_document_blue_48dp, getCustomString(R.string.GEOOBJECT_LIST));
        act.setShowSeperator(false);
        bar.addQuickAction(act);
        if (this.cydaniaMode == 1) {
            final QuickAction actObj = new QuickAction(this, "4", R.drawable.ic_magnify_blue_48dp,
                    GeoDataHandler.getShowOtherObjectsSetting(this) ? getCustomString(R.string.CYDANIA_HIDE_OTHERS) : getCustomString(R.string.CYDANIA_SHOW_OTHERS));

            actObj.setShowSeperator(false);
            bar.addQuickAction(actObj);
        }
        if (MomentApp.getBooleanSetting("GEO_SEARCH_ENABLED", this)) {
            final QuickAction act2 = new QuickAction(this, "3", R.drawable.ic_magnify_blue_48dp, getCustomString(R.string.CYDANIA_SEARCH));
            act2.setShowSeperator(false);
            bar.addQuickAction(act2);
        }
        bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget,
                                             int position) {

                switch (widget.getQuickAction(position).getId()) {
                    case "2":
                        // In mode 1 the list shows the current inspection's tasks. Otherwise it
                        // shows a picker over the visible and editable geo objects.
                        if (cydaniaMode == 1) {
                            showCurrentInspectionTasksList();
                        } else {
                            showGeoPickerDialog(GeoDataHandler.getInstance().getVisibleAndEditableGeoObjects());
                        }
                        break;
                    case "4":
                        boolean show = GeoDataHandler.getShowOtherObjectsSetting(ActCydania.this);
                        // Inverts the stored show-others flag. Edit modes are reset before the
                        // objects are redrawn so that no edit state refers to objects that may now
                        // be hidden.
                        GeoDataHandler.saveShowOtherObjectsSetting(!show, ActCydania.this);
                        resetAllEditModes(true);
                        initGeoObjectDrawerTask(false);
                        break;
                    case "3":
                        showGeoObjectSearchDialog();
                        break;
                }

            }
        });
        bar.show(anchorView);
    }

    private void showInspectionList() {
        final TaskDialogHandler.TaskPickerDialog dialog = TaskDialogHandler.TaskPickerDialog.newInstance(new TaskDialogHandler.OnTaskPickedListener() {

            @Override
            public void onTaskPicked(TaskSlot pickedSlot) {
                // Picking the inspection that is already current does nothing.
                if (!pickedSlot.getId().equals(GeoDataHandler.getInstance().getCurrentInspection().getId())) {

                    // Only a slot without a parent slot replaces the current inspection and its
                    // loaded data. A sub-slot keeps the current inspection but still resets
                    // project data and reloads.
                    if (pickedSlot.getParent_slot_oid() == null) {

                        TaskDataHandler.initSubTasks(pickedSlot);
                        TaskSlotDao.getInfoForSlot(ActCydania.this, pickedSlot);
                        // Inspection data is cleared before the new inspection is set, so nothing
                        // from the previous one is kept.
                        GeoDataHandler.getInstance().clearInspectionData();
                        GeoDataHandler.getInstance().setCurrentInspection(pickedSlot);

                    }
                    // Project data is always cleared. It is set again only when the picked task
                    // has a project id; otherwise it stays empty.
                    GeoDataHandler.getInstance().clearProjectData();
                    resetAllEditModes(true);
                    if (pickedSlot.getTask().getProjectId() != null) {
                        GeoDataHandler.getInstance().setCurrentProject(DaoFactory.getInstance().createProjectDao().getById(pickedSlot.getTask().getProjectId()));
                    }
                    initActivityData();
                }

            }

            @Override
            public void onAlternativeTextPicked(String text) {

            }
        });
        dialog.setUseInspectionInfo(true);
        TaskDataHandler ctaskHandler = new TaskDataHandler(this, null);
        ctaskHandler.loadAllTaskSlots(3);
        List<TaskSlot> list = new ArrayList<TaskSlot>();
        List<TaskSlot> allLoadedTaskSlots = ctaskHandler.getAllLoadedTaskSlots();
        // Only slots with a project id are listed. Of those, a slot is dropped only when it has
        // both a geo object and a parent slot.
        for (TaskSlot slot : allLoadedTaskSlots) {
            if (slot.getTask().getProjectId() != null) {
                if (slot.getGeoObjectId() == null || slot.getParent_slot_oid() == null) {
                    list.add(slot);
                }
            }
        }
        // With no matching slots, no dialog is shown and the user gets no feedback.
        if (list.size() > 0) {
            dialog.setActSlot(list);
            showDialogFragment(dialog, "taskpicker");


        }
    }

    /**
     * Quick action menu to choose if you want to edit an object, add a point
     * to an object or edit its position.
     */
    private void showAddFeatureMenu(final View anchorView) {

        final QuickActionBar bar = new QuickActionBar(this);
        bar.setViewMode(1);

        if (!this.isEditExisting || MomentApp.getBooleanSetting("GEO_ALLOW_EDIT_OBJECTS", this)) {
            String actionName = getCustomString(R.string.MAP_ADD_GEOOBJECTS);
            if (this.isEditExisting) {
                // The header label depends on the object: line editing for editable non-point
                // objects, position change for everything else.
                actionName = GeoDataHandler.getInstance().getCurrentObject().isEditableNonPoint() ?
                        getCustomString(R.string.CYDANIA_EDITLINE) : getCustomString(R.string.CYDANIA_CHANGEPOS);
            }
            // Item "0" is a non-clickable info header.
            final QuickAction addPoint = new QuickAction("0", actionName);
            addPoint.setInfoStyle(true);
            addPoint.setShowSeperator(false);
            addPoint.setClickable(false);

            bar.addQuickAction(addPoint);
            //Get current position menu item
            final QuickAction addCurPos = new QuickAction(this, "1", R.drawable.ic_map_marker_blue_48dp, getCustomString(R.string.Menu_Position));
            addCurPos.setShowSeperator(false);
            bar.addQuickAction(addCurPos);

            //Manual coordinate input menu item (if allowed via preference "allow record manually")
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("GEO_ALLOW_RECORD_MANUALLY", true)) {
                final QuickAction addManuell = new QuickAction(this, "2", R.drawable.ic_map_marker_radius_blue_48dp, getCustomString(R.string.DH_InputManual));
                addManuell.setShowSeperator(true);
                bar.addQuickAction(addManuell);
            } else {
                // Without the manual item, the current-position item is last in this group, so it
                // gets the separator instead.
                bar.getQuickAction(bar.size() - 1).setShowSeperator(true);
            }
            if (this.isEditExisting && GeoDataHandler.getInstance().getCurrentObject().isEditablePoint()) {
                final QuickAction changePoint = new QuickAction(this, "4", R.drawable.ic_counter_blue_48dp, getCustomString(R.string.GEO_EDIT_COORDINATES));
                changePoint.setShowSeperator(false);
                bar.addQuickAction(changePoint);

            }
            //New object to an existing object menu item (if allowed via setting)
            if (!this.isEditExisting && !GeoDataHandler.getInstance().isPlaceObjectEnabled() &&
                    GeoDataHandler.getInstance().getCurrentObject() != null && MomentApp.getBooleanSetting("GEO_ALLOW_NEW_OBJECTS", this)) {

                final QuickAction newObject = new QuickAction(this, "11", R.drawable.ic_navigation_blue, getCustomString(R.string.GEO_NEWOBJECT_TO_EXISTING));
                newObject.setShowSeperator(true);
                // The new-object item takes over the group's closing separator, so the item added
                // before it loses its own.
                bar.getQuickAction(bar.size() - 1).setShowSeperator(false);
                bar.addQuickAction(newObject);

            }
        }

        // Point-level edit items for an existing object require the edit setting and a current
        // object.
        if (this.isEditExisting && GeoDataHandler.getInstance().getCurrentObject() != null && MomentApp.getBooleanSetting("GEO_ALLOW_EDIT_OBJECTS", this)) {
            if (GeoDataHandler.getInstance().getCurrentObject().isEditableNonPoint()) {
                final QuickAction newObject = new QuickAction(this, "12", R.drawable.ic_add_location_blue_48dp, getCustomString(R.string.CYDANIA_INSERT_POINT));
                newObject.setShowSeperator(false);
                bar.addQuickAction(newObject);
                // Deleting a point is offered only while the object has more points than its
                // minimum. For example, 3 points with a minimum of 2 allows a delete, but 2 points
                // does not.
                boolean canDelete = GeoDataHandler.getInstance().getCurrentObject().getPoints().size() > GeoDataHandler.getInstance().getCurrentObject().getminimumPointSize();
                final QuickAction movePoint = new QuickAction(this, "13", R.drawable.ic_edit_location_blue_48dp, getCustomString(R.string.CYDANIA_MOVEPOINT));
                // The move item closes the group with a separator only when no delete item follows
                // it.
                movePoint.setShowSeperator(!canDelete);
                bar.addQuickAction(movePoint);
                if (canDelete) {
                    final QuickAction delPoint = new QuickAction(this, "11", R.drawable.ic_close_circle_blue_48dp, getCustomString(R.string.CYDANIA_DELETEPOINT));
                    delPoint.setShowSeperator(true);
                    bar.addQuickAction(delPoint);
                }
                // Splitting is offered only for type 4 objects with more than 2 points.
                if (GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getType() == 4 && GeoDataHandler.getInstance().getCurrentObject().getPoints().size() > 2) {
                    final QuickAction cutLine = new QuickAction(this, "14", R.drawable.ic_cut_blue_48dp, getCustomString(R.string.SPLIT_LINE));
                    cutLine.setShowSeperator(true);
                    bar.addQuickAction(cutLine);
                }

            }
            if (GeoDataHandler.getInstance().getCurrentObject().isEditable()) {
                bar.addQuickAction(new QuickAction(this, "3", R.drawable.ic_close_circle_blue_48dp, getCustomString(R.string.Menu_Clear)));
            }
        }
        // Reopening is offered only in mode 1, when the setting allows it and the object's task
        // slot is finished.
        if (this.isEditExisting && this.cydaniaMode == 1 && MomentApp.getBooleanSetting("TASK_ALLOW_REOPEN", this)) {
            TaskSlot slot = GeoDataHandler.getInstance().getTaskSlotByGeoObject(GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getId());
            if (slot != null && slot.isFinished()) {
                final QuickAction newObject = new QuickAction(this, "10", R.drawable.ic_play_circle_blue_48dp, getCustomString(R.string.CYDANIA_REOPENINSPECTION));
                newObject.setShowSeperator(true);
                bar.addQuickAction(newObject);

            }

        }

        bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget,
                                             int position) {
                // Every click clears the previous action context, so an earlier split action does
                // not stay active.
                actionContext = null;

                switch (widget.getQuickAction(position).getId()) {
                    case "1":
                        // Auto collecting while driving should be stopped.
                        Location currentLocation = GeoDataHandler.getInstance().getGpsLocation();
                        // Current-position capture starts only when neither the speed rule nor the
                        // RTK-only rule blocks it for the latest GPS fix. Otherwise the click does
                        // nothing.
                        if (!isAutoCollectingBlockedBySpeed(currentLocation) &&
                                !isAutoCollectingBlockedByRtkOnly(currentLocation)) {
                            initGPSLineMode();
                        }
                        break;
                    case "2":
                        initManualLineMode();
                        break;

                    case "3":
                        deleteEditableObject(getCustomString(R.string.VAL_DELETE) + "?");
                        break;
                    case "4":
                        // Coordinate editing works on the object's centre point.
                        showEditCoordinatesDialog(GeoDataHandler.getInstance().getCurrentObject().getCenterPoint());
                        break;

                    case "8":
                        if (GeoDataHandler.getInstance().getCurrentObject() != null) {
                            if (GeoDataHandler.getInstance().getCurrentObject().getPictures().size() > 0) {
                                initPictureMenu(anchorView);
                            } else {
                                // If no image URI comes back, nothing is stored.
                                Uri imageUri = takePicture();
                                if (imageUri != null) {
                                    GeoDataHandler.getInstance().setImageURL(imageUri);
                                }
                            }
                        }
                        break;
                    case "9":
                        if (GeoDataHandler.getInstance().getCurrentObject() != null) {
                            TaskDialogHandler.TaskNewTaskDialog dialog = TaskDialogHandler.TaskNewTaskDialog.newInstance(new TaskDialogHandler.IOnTaskSlotPlannedDatePickerListener() {

                                @Override
                                public void onTaskSlotNew(Task task, long plannedDate, int duration, String description) {
                                    createNewTaskToGeoObject(task);
                                }

                                @Override
                                public void onTaskSlotCopy(TaskSlot task, long plannedDate, int duration, String description) {

                                }

                                @Override
                                public void onTaskSlotMove(TaskSlot task, long plannedDate, int duration, String description) {

                                }
                            }, ((MomentApp) getApplication()).getTaskDescriptions());
                            dialog.setActDate(Controller.get().clock_getCurrentTimeMillis());
                            dialog.setQuickTask(true);
                            showFragment(dialog, "newTask", false, false);
                        }
                        break;
                    case "10":
                        if (GeoDataHandler.getInstance().getCurrentObject() != null) {
                            TaskSlot slotBy = GeoDataHandler.getInstance().getTaskSlotByGeoObject(GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getId());
                            if (slotBy != null) {
                                // The client status is reset before the slot state is recomputed
                                // and saved. Objects are reloaded before the map controls are
                                // rebuilt, so the controls see the reopened state.
                                slotBy.setClientStatus(0, 0);
                                slotBy.updateTaskSlotState(slotBy.getClientStatus(), ActCydania.this);
                                DaoFactory.getInstance().createTaskSlotDao().save(slotBy);
                                initGeoObjectLoaderTask();
                                initMapControls();

                            }
                        }
                        break;
                    // Both menu items with id "11" land here. A point object (type 3) starts the
                    // new-object flow from its first coordinate. Any other object enters
                    // choose-point mode instead.
                    case "11":
                        if (GeoDataHandler.getInstance().getCurrentObject() != null && GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getType() == 3) {
                            // The first point of a point object becomes the place coordinate for
                            // the new object.
                            GeoDataHandler.getInstance().setPlaceCoordinate(GeoDataHandler.getInstance().getCurrentObject().getPoints().get(0));
                            showNewGeoObjectPickerDialog();
                        } else if (GeoDataHandler.getInstance().getCurrentObject() != null) {
                            // If choose-point mode is already on, it is not entered again; only a
                            // toast is shown.
                            if (GeoDataHandler.getInstance().isChooseObjectPointEnabled()) {
                                Toast.makeText(ActCydania.this, getCustomString(R.string.GEO_MODE_ALREADY_CHOSEN), Toast.LENGTH_SHORT).show();
                            } else {
                                GeoDataHandler.getInstance().setChooseObjectPointEnabled(true);
                                initMapControls();
                                // A temporary orange marker on the first point shows where point
                                // picking starts.
                                mapView.drawTmpMarker(GeoDataHandler.getInstance().getCurrentObject().getFirstPoint(), getResources().getColor(R.color.Orange));
                            }
                        }
                        break;

                    case "12":

                        GeoObjectView curObject = GeoDataHandler.getInstance().getCurrentObject();
                        if (curObject != null) {
                            // Inserting a point needs more than one existing point. The
                            // construction is installed and drawn only when its initialisation
                            // succeeds. Any exception is printed and leaves the map unchanged.
                            if (curObject.getGeoObject().getPoint_count() > 1) {
                                try {
                                    Construction c = new Construction(curObject);
                                    c.setAddLinePointMode(true);
                                    if (c.initConstruction()) {
                                        GeoDataHandler.getInstance().setCurrentConstruction(c);
                                        mapView.drawConstructionOverlay();
                                        initMapControls();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        break;
                    case "13":
                        if (GeoDataHandler.getInstance().getCurrentObject() != null) {
                            if (GeoDataHandler.getInstance().isChooseObjectPointEnabled()) {
                                Toast.makeText(ActCydania.this, getCustomString(R.string.GEO_MODE_ALREADY_CHOSEN), Toast.LENGTH_SHORT).show();
                            } else {
                                GeoDataHandler.getInstance().setChooseObjectPointEnabled(true);
                                // Same as choose-point mode, with the object also switched into
                                // move-point mode.
                                GeoDataHandler.getInstance().getCurrentObject().setMovePointMode(true);
                                initMapControls();
                                mapView.drawTmpMarker(GeoDataHandler.getInstance().getCurrentObject().getFirstPoint(), getResources().getColor(R.color.Orange));
                            }
                        }
                        break;
                    case "14":
                        if (GeoDataHandler.getInstance().getCurrentObject() != null) {
                            actionContext = new FeatureActionContext(FeatureActionType.SPLIT_LINE, ActCydania.this);
                            // The split runs through the action context. When it executes, a
                            // temporary marker is drawn at the object's next point.
                            actionContext.executeAction(new IFeatureActionEvent() {

                                @Override
                                public void onExecute() {
                                    mapView.drawTmpMarker(GeoDataHandler.getInstance().getCurrentObject().getNextPoint(), getResources().getColor(R.color.Orange));

                                }
                            });
                        }
                        break;
                }
            }
        });
        bar.show(anchorView);

    }


    /**
     * Returns true when a point must not be collected, after telling the user by toast and speech.
     */
    private boolean isAutoCollectingBlockedByRtkOnly(Location location) {
        // The per-device "ONLY_RTK_MEASUREMENT_LOCAL" preference wins, and the app-wide
        // "ONLY_RTK_MEASUREMENT" setting is used only as its default.
        if (PreferenceHelper.getBoolean(this, "ONLY_RTK_MEASUREMENT_LOCAL", MomentApp.getBooleanSetting("ONLY_RTK_MEASUREMENT", this))) {
            // The stored quality int is used as an ordinal of NTRIP.FIX_QUALITY, so it must stay
            // within the enum's range. A missing "quality" extra maps to ordinal 0.
            NTRIP.FIX_QUALITY quality = NTRIP.FIX_QUALITY.values()[location.getExtras().getInt("quality", 0)];
            if (quality.equals(NTRIP.FIX_QUALITY.RTK) || quality.equals(NTRIP.FIX_QUALITY.FLOAT_RTK)) {
                int accuracyCentimeterBlocker = PreferenceHelper.getInt(this, "GEO_ACCURACY_CENTIMETER_BLOCKER", 100);
                // Accuracy is in metres and the blocker is in centimetres. For example, 1.5 m
                // becomes 150 cm, which exceeds the default 100 and blocks the point. Only RTK and
                // float RTK fixes reach this check; every other fix quality is blocked outright
                // below.
                if (accuracyCentimeterBlocker < location.getAccuracy() * 100.0F) {
                    Toast.makeText(this, getString(R.string.GPS_ACCURACY_INFO), Toast.LENGTH_SHORT).show();
                    ttsManager.speak(getString(R.string.GPS_ACCURACY_INFO));
                    return true;
                }
            } else {
                Toast.makeText(this, getString(R.string.RTK_ONLY_BLOCK), Toast.LENGTH_SHORT).show();
                ttsManager.speak(getString(R.string.RTK_ONLY_BLOCK));
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true to block collection. It does nothing unless "GNSS_SPEED_CHECK" is on, and it
     * always blocks while no GPS location has been stored yet.
     */
    private boolean isAutoCollectingBlockedBySpeed(Location location) {
        if (!PreferenceHelper.getBoolean(this, "GNSS_SPEED_CHECK")) {
            return false;
        }

        if (GeoDataHandler.getInstance().getGpsLocation() == null) {
            Toast.makeText(this, getString(R.string.LOCATION_UNDEFINED), Toast.LENGTH_SHORT).show();
            return true;
        }

        UnitHelper.Unit unit = UnitHelper.getCurrentSetUnit(this);

        double speed = -1.0;
        if (location.hasSpeed()) {
            // The speed is converted from m/s to km/h, then into the chosen unit and rounded to
            // two decimals. For example, 5 m/s gives 18 km/h and the string "18.00".
            speed = Double.valueOf(defaultFormat.format(UnitHelper.ensureUnitsLarge(location.getSpeed() * 3.6, unit)).replace(',', '.'));
        }

        double speedLimit = GeoDataHandler.getCurrentSpeedLimit(this);

        // A limit of 0 disables the check, and a location without speed is never blocked here.
        if (speedLimit != 0 && location.hasSpeed()) {
            if (speed < 0) {
                Toast.makeText(this, getString(R.string.SPEED_UNDEFINED), Toast.LENGTH_SHORT).show();
                return true;
            } else if (speed > speedLimit) {
                Toast.makeText(this, getString(R.string.SPEED_LIMIT_EXCEEDED), Toast.LENGTH_SHORT).show();
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    private void showEditCoordinatesDialog(cydania.g360.cydania.construction.Coordinate coord) {
        final GeoObjectView currentObject = GeoDataHandler.getInstance().getCurrentObject();
        // Copies the point before editing, so the parent can still be searched by its old position
        // when saving.
        final cydania.g360.cydania.construction.Coordinate currentGeoPoint = new cydania.g360.cydania.construction.Coordinate(currentObject.getCurrentGeoPoint());
        GeoObjectDialogs.GeoEditCoordinatesDialog fragment = GeoObjectDialogs.GeoEditCoordinatesDialog.newInstance(coord, new GeoObjectDialogs.OnGeoEditCoordinateListener() {
            @Override
            public void onGeoEditCoordinateChanged(cydania.g360.cydania.construction.Coordinate coordinate) {
                // In manual placement mode an edit only moves the own-position marker, and saving
                // does nothing.
                if (GeoDataHandler.getInstance().isPlaceManualEnabled()) {
                    updateMyLocationMarker(coordinate);
                } else if (currentObject != null) {
                    currentObject.updateCurrentPoint(coordinate);
                    mapView.clearLayer("editLayer");
                    mapView.drawObjectOverlay(currentObject);
                }
            }

            @Override
            public void onGeoEditCoordinateSave(cydania.g360.cydania.construction.Coordinate coordinate) {
                if (GeoDataHandler.getInstance().isPlaceManualEnabled()) {
                    return;
                }
                if (currentObject != null) {
                    currentObject.updateCurrentPoint(coordinate);
                    updateParentObject(currentObject.getGeoObject(), currentGeoPoint, coordinate);
                    // Record mode 2 is set before saving, so the stored object carries it.
                    currentObject.setRecordModeForObject(2, ActCydania.this);
                    DaoFactory.getInstance().createGeoObjectDao().save(currentObject.getGeoObject());
                    Toast.makeText(ActCydania.this, getCustomString(R.string.CYDANIA_FINISHEDOBJECT), Toast.LENGTH_SHORT).show();
                    ttsManager.speak(getCustomString(R.string.CYDANIA_FINISHEDOBJECT));
                    mapView.clearLayer("editLayer");
                    initGeoObjectDrawerTask(true);
                }
            }
        });
        showFragment(fragment, "editCoord", false, false);
    }

    /**
     * Keeps the parent's copy of the edited point in step. Nothing happens if there is no parent,
     * the parent is not loaded, or no parent point matches the old coordinate.
     */
    private void updateParentObject(final GeoObject geoObject, cydania.g360.cydania.construction.Coordinate oldCoordinate, final cydania.g360.cydania.construction.Coordinate newCoordinate) {
        if (geoObject.getParent_oid() != null) {
            final GeoObjectView geoObjectView = GeoDataHandler.getInstance().getGeoObjectById(geoObject.getParent_oid());
            if (geoObjectView != null) {
                int hitPointIndex = geoObjectView.findHitPoint(oldCoordinate);
                if (hitPointIndex > -1) {
                    geoObjectView.replacePoint(newCoordinate, hitPointIndex);
                    DaoFactory.getInstance().createGeoObjectDao().save(geoObjectView.getGeoObject());
                }
            }
        }
    }

    private void showInspectionFilterMenu(View view) {
        QuickActionBar bar = new QuickActionBar(this);
        bar.setViewMode(1);

        QuickAction filterActive = new QuickAction(this, "id:record", R.drawable.ic_play_circle_blue_48dp, getCustomString(R.string.TASKSLOT_ACTIVE_SHORT));
        filterActive.setShowSeperator(false);
        filterActive.setHasCheckBoxes(true);
        filterActive.setClickable(false);
        filterActive.setSelected(FilterHandler.getInstance().isShowActive());
        bar.addQuickAction(filterActive);

        QuickAction filterFinished = new QuickAction(this, "id:finish", R.drawable.ic_check_circle_blue_48dp, getCustomString(R.string.TASKSLOT_FINISHED_SHORT));
        filterFinished.setShowSeperator(true);
        filterFinished.setHasCheckBoxes(true);
        filterFinished.setClickable(false);
        filterFinished.setSelected(FilterHandler.getInstance().isShowFinished());
        bar.addQuickAction(filterFinished);

        QuickAction closeAction = new QuickAction(this, "id:close", R.drawable.ic_check_circle_blue_48dp, getCustomString(R.string.Menu_Accept));
        closeAction.setShowSeperator(false);
        bar.addQuickAction(closeAction);

        // Checkbox changes are applied only on "id:close". Objects are reloaded only if a filter
        // value actually changed.
        bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {
                String id = widget.getQuickAction(position).getId();
                switch (id) {
                    case "id:close":
                        widget.dismiss();
                        boolean refresh = false;
                        if (FilterHandler.getInstance().isShowActive() != widget.getQuickActionById("id:record").isSelected()) {
                            FilterHandler.getInstance().setShowActive(widget.getQuickActionById("id:record").isSelected());
                            refresh = true;
                        }

                        if (FilterHandler.getInstance().isShowFinished() != widget.getQuickActionById("id:finish").isSelected()) {
                            FilterHandler.getInstance().setShowFinished(widget.getQuickActionById("id:finish").isSelected());
                            refresh = true;
                        }

                        if (refresh) {
                            Toast.makeText(ActCydania.this, getCustomString(R.string.MENU_FILTER_CHANGED), Toast.LENGTH_SHORT).show();
                            initGeoObjectLoaderTask();
                        }
                        break;
                }
            }
        });
        bar.show(view);
    }

    ////////////////////////////////////////////////////////////////////
    /////////////////////// LOCATION HANDLING //////////////////////////
    ////////////////////////////////////////////////////////////////////

    private void onNewGPSLocation(Location location) {
        // While simulating, ignore locations that do not come from the simulation
        if (simulation != null && location != null && !location.getProvider().equals("SIMULATION"))
            return;

        // Spotprime Projection
        try {
            // SpotPrime rewrites the Location in place before validation. If the transformation
            // fails, the untransformed location is used, and a missing project view is caught by
            // the outer handler.
            if (GeoDataHandler.getInstance().getCurrentProjectView().getSpotPrime() && location != null) {
                try {
                    Coordinate inCoord = new Coordinate(location.getLongitude(), location.getLatitude(), location.hasAltitude() ? location.getAltitude() : 0);
                    // transformation
                    String inEPSG = GeoDataHandler.getInstance().getCurrentProjectView().getSpotPrimeEPSG();
                    Coordinate outCoord = Projection.doSpotPrimeCalculation(inCoord, GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_CodeString(), inEPSG);
                    location.setLongitude(outCoord.X);
                    location.setLatitude(outCoord.Y);
                    location.setAltitude(outCoord.Z);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Check if location is valid
        if (!isValidLocation(location)) {
            return;
        }

        // update provider status indicator
        if (intentAction != null)
            intentAction.onProviderStatusUpdate(2);

        // Update current gps location
        GeoDataHandler.getInstance().setGpsLocation(location);
        // Read after setGpsLocation, so it reflects this location.
        final Coordinate gpsPoint = GeoDataHandler.getInstance().getGpsPointFromLocation();

        // draw line from last point to new gps point
        if (GeoDataHandler.getInstance().isLineModeEnabled() && !GeoDataHandler.getInstance().isPlaceManualEnabled() && !GeoDataHandler.getInstance().isChooseObjectToConnect()) {
            // The temporary layer is cleared first, so only one line from the last point to the
            // GPS position is shown.
            mapView.clearLayerData("tmpLayer");
            mapView.drawLine(GeoDataHandler.getInstance().getCurrentObject().getLastPoint(), gpsPoint, getResources().getColor(R.color.Orange), 3, true);

            mapView.animateToLocation(gpsPoint);
            GeoDataHandler.getInstance().setLastCenterPoint(gpsPoint);
        } else if (GeoDataHandler.getInstance().isMeasureEnabled() && GeoDataHandler.getInstance().isMeasureLinkPosition()) {
            mapView.clearLayerData("tmpLayer");
            mapView.drawDistanceLine(gpsPoint, mapView.getToMarkerPos(), mapView.getZoomLevel());
        }

        // hide tilt warning when tilt data reports shake state 1
        if (GeoDataHandler.getInstance().hasGPSLocationTiltData(this)) {
            if (GeoDataHandler.getInstance().getGPSLocationTiltData().getShake() == 1) {
                if (tiltToast != null) {
                    tiltToast.cancel();
                }
            }
        }

        setMyMapPosition(gpsPoint);

        // Auto-recording takes precedence over average calculation. Whether this position is
        // recorded is decided by checkAutoRecordingForPosition, not by the checks used below.
        if (GeoDataHandler.getInstance().isAutoRecording() && GeoDataHandler.getInstance().checkAutoRecordingForPosition(location, this)) {

            handleNewGeoPoint(GeoDataHandler.getInstance().getCurrentObject(), Coordinate.fromLocation(location), getCurrentRecordingModeForGPS());

        } else if (isAveragePointCalculation) {
            GeoDataHandler.getInstance().addToCoordinateList(Coordinate.fromLocation(location));

            // Progress is the number of samples collected so far.
            averagePositionDialog.updateProgress(GeoDataHandler.getInstance().getCoordinateList().size());

            // dismiss Dialog
            if (GeoDataHandler.getInstance().getAverageFromCoordinateList(this) != null) {
                averagePositionDialog.dismiss();

                // Any failed check sounds an alert and drops the point. Because of
                // short-circuiting, the speed and RTK toasts appear only when accuracy and tilt
                // pass.
                if (!checkAccurary(gpsPoint) || !checkTiltStatus(gpsPoint) || isAutoCollectingBlockedBySpeed(location) || isAutoCollectingBlockedByRtkOnly(location)) {
                    doAlertSoundAndVibrate();
                } else {
                    // add point to current object
                    handleNewGeoPoint(GeoDataHandler.getInstance().getCurrentObject(), Coordinate.fromLocation(location), getCurrentRecordingModeForGPS());
                }
            }
        }

        // A redraw failure is only logged, so the location update above still stands.
        try {
            scheduleUIRedraw();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    ////////////////////////////////////////////////////////////////
    /////////////////////////// WAKELOCK ///////////////////////////
    ////////////////////////////////////////////////////////////////

    private void setWakeLockMode(boolean wakelock_activated, boolean showToast) {
        if (wakelock_activated) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // The held lock is released before a new one replaces it. Otherwise the old lock would
        // stay held with no reference left to release it.
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // release the previously acquired lock before replacing it
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        //noinspection deprecation
        wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ActCydania:PartialWakeLock");
        if (wakelock_activated) {
            wl.acquire();
        }

        if (showToast) {
            ShowWakeLockStatus();
        }

        setWakelockVisibility(wakelock_activated);
    }

    private void ShowWakeLockIssue(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    private void ShowWakeLockStatus() {
        // Reports the stored preference, not the argument given to setWakeLockMode.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("GEO_PWR_WAKELOCK", false)) {
            Toast.makeText(this, "Wakelock: ON", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(this, "Wakelock: OFF", Toast.LENGTH_SHORT).show();
        }
    }


    private void initMapActionButtons() {
        // check application state
        if (cydaniaMode != 4 && cydaniaMode != 5) {
            getMapEditLayout().setVisibility(View.VISIBLE);
            // The empty listener makes the layout clickable, so taps on it are consumed and do not
            // reach views below.
            getMapEditLayout().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            // The order gives priority: the first enabled mode decides the action set, and feature
            // actions are the fallback.
            if (GeoDataHandler.getInstance().isChooseObjectPointEnabled()) {
                initChooseObjectPointActions();
            }
            // Place actions
            else if (GeoDataHandler.getInstance().isPlaceObjectEnabled()) {
                initPlaceObjectActions();
            }
            // Basic line mode actions
            else if (GeoDataHandler.getInstance().isLineModeEnabled()) {
                initLineModeActions();
            }
            // Construction actions
            else if (GeoDataHandler.getInstance().getCurrentConstruction() != null) {
                initConstructionActions();
            }
            // Circle construction actions
            else if (GeoDataHandler.getInstance().getCurrentCircleConstruction() != null) {
                initCircleConstructionActions();
            }
            // Synfra-Construction actions
            else if (GeoDataHandler.getInstance().getSynfraConstruction() != null) {
                initSynfraConstructionActions();
            }
            // staking actions
            else if (GeoDataHandler.getInstance().isStakeModeEnabled()) {
                initStakeOffActions();
            }
            // feature actions
            else {
                initFeatureActions();
            }
        } else {
            getMapEditLayout().setVisibility(View.GONE);
        }
    }


	private void initFeatureActions() {

		// Clear the toolbar first, because every rebuild adds its buttons again and would
		// otherwise leave duplicates next to the old ones.
		getMapEditLayout().removeAllViews();

		// mode 1: view mode
		if (cydaniaMode == 1) {
			initObjectInspectionActions();
		} else {

			// add the construction start button for creating baselines
			if (GeoDataHandler.getInstance().allowSynfraConstruction(this)) {
				View btnSynfra = ViewHelpers.getOptionItem(this,
						cydania.g360.R.drawable.ic_build_white_24dp, getCustomString(cydania.g360.R.string.CYDANIA_CONSTRUCTION));

				btnSynfra.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						if (GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_code() == null) {
							Toast.makeText(ActCydania.this,
									getCustomString(cydania.g360.R.string.NO_EPSG_CODE_WARNING),
									Toast.LENGTH_SHORT).show();
						} else {
							showSynfraConstructionMenu(view);
						}
					}
				});

				getMapEditLayout().addView(btnSynfra);
			}

			//add the current position button
			if ((GeoDataHandler.getInstance().getCurrentObject() == null &&
					GeoDataHandler.isCollector(this))) {
				View btnAddFeature = ViewHelpers.getOptionItem(this,
						cydania.g360.R.drawable.ic_my_location_white, getCustomString(cydania.g360.R.string.CYDANIA_PLACEMARKER));

				btnAddFeature.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Without a GPS fix this shows a toast. A speed or RTK block returns with
						// no feedback, unlike stake-off, which sounds an alert.
						if (GeoDataHandler.getInstance().getGpsLocation() != null) {

							//return if auto collecting is blocked by speed or RTK
							if (isAutoCollectingBlockedBySpeed(GeoDataHandler.getInstance().getGpsLocation())) return;
							if (isAutoCollectingBlockedByRtkOnly(GeoDataHandler.getInstance().getGpsLocation())) return;


							// Zooms in to 19 only when the map is below it, e.g. zoom 17 passes
							// 19; at zoom 19 or more 0 is passed.
							mapView.animateToLocation(GeoDataHandler.getInstance().getGpsPointFromLocation(),
									mapView.getZoomLevel() < 19 ? 19 : 0);
							showNewGeoObjectPickerDialog();
						} else
							Toast.makeText(ActCydania.this,
									getCustomString(cydania.g360.R.string.MAP_NO_POS), Toast.LENGTH_SHORT).show();
					}
				});

				getMapEditLayout().addView(btnAddFeature);
			}

			//show the details button
			if (cydaniaMode != 4) {
				if (GeoDataHandler.getInstance().getCurrentObject() != null) {
					View btnDetails = ViewHelpers.getOptionItem(this,
							cydania.g360.R.drawable.ic_information_white_36dp, getCustomString(cydania.g360.R.string.Menu_Details));

					btnDetails.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							showGeoObjectDetailsDialog();
						}
					});

					getMapEditLayout().addView(btnDetails);
				}
			}

			//button display all forms view mode
			if (cydaniaMode == 2 ||
					cydaniaMode == 3) {
				if (GeoDataHandler.getInstance().getCurrentObject() != null) {
					// The list is read once while building the toolbar; the click handler and
					// dialog use this snapshot, not a fresh read.
					final List<FormInfo> formInfos = GeoDataHandler.getInstance().getCurrentObject().getFormInfos(this);

					if (!formInfos.isEmpty()) {

						View btnDetails = ViewHelpers.getOptionItem(this,
								cydania.g360.R.drawable.ic_clipboard_text_white_36dp, getCustomString(cydania.g360.R.string.Menu_Forms_Feature));

						btnDetails.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {

								TaskDialogHandler.TaskAvailableFormsDialog fmDialog = TaskDialogHandler.TaskAvailableFormsDialog.newInstance(new TaskDialogHandler.IOnTaskFormDescPickedListener() {
									@Override
									public void onTaskShowFormForDesc(FormDescription formDescription) {

										FormInfo formInfo = null;
										for (FormInfo fm : formInfos) {
											// Entries without a form description are skipped, so
											// getId() is never called on null while matching by
											// id.
											if (fm.getFormDescription() == null) continue;
											if (fm.getFormDescription().getId().equals(formDescription.getId())) {
												formInfo = fm;
												break;
											};
										}

										FormInstance fmInst = FormDataHandler.getFormForFeature(formInfo,
												GeoDataHandler.getInstance().getCurrentObject().getObjectId(),
												ActCydania.this);

										showForm(fmInst.getId());
									}
								});

								fmDialog.setForms(formInfos);
								fmDialog.show(getSupportFragmentManager(), "fragment_taskforms");
							}
						});

						getMapEditLayout().addView(btnDetails);
					}
				}
			}

			//hide measure button if not active
			if (!GeoDataHandler.getInstance().isMeasureEnabled() && cydaniaMode != 1)
				findViewById(cydania.g360.R.id.LLMapModeInfo).setVisibility(View.GONE);

			if (GeoDataHandler.getInstance().getCurrentObject() != null &&
					GeoDataHandler.isCollector(this) &&
					GeoDataHandler.getInstance().getCurrentObject().isEditable()) {

				final TaskSlot slot = GeoDataHandler.getInstance().getGeoTaskByGeoObjectId(
						GeoDataHandler.getInstance().getCurrentObject().getObjectId(), this);

				// Stake-off needs a task slot for the object that is not finished, plus the
				// GEO_STAKE_OFF_TASK_ENABLED setting.
				boolean addStakeOff = slot != null && !slot.isFinished()
						&& MomentApp.getBooleanSetting("GEO_STAKE_OFF_TASK_ENABLED", this);


				if (addStakeOff) {


					//add stakeoff button
					View btnStakeOff = ViewHelpers.getOptionItem(this,
							cydania.g360.R.drawable.ic_map_marker_radius_white_36dp, null);

					btnStakeOff.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							initStakeOffMode();
						}
					});

					getMapEditLayout().addView(btnStakeOff);

				}


				if (cydaniaMode == 1 &&
						slot != null &&
						(slot.isFinished() ||
								(!slot.isFinished() &&
										GeoDataHandler.getInstance().getCurrentObject().allowDistanceRecording(
												GeoDataHandler.getInstance().getGpsPointFromLocation(),
												GeoDataHandler.getInstance().RECORDING_DISTANCE_ACCURACY)))) {

					// A finished slot opens map data; an open slot records time.
					int title = slot.isFinished() ? cydania.g360.R.string.MAP_DATA :
							cydania.g360.R.string.OVTIME_RECORD ;

					View btnRecord = ViewHelpers.getOptionItem(this,
							cydania.g360.R.drawable.ic_calendar_plus_white_48dp, getCustomString(title));


					btnRecord.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							handleTaskDataRecording(slot);
						}
					});



					getMapEditLayout().addView(btnRecord);
				}

				//edit button for the selected object
				View btnEdit = ViewHelpers.getOptionItem(this,
						cydania.g360.R.drawable.ic_pencil_white_48dp, getCustomString(cydania.g360.R.string.Menu_Edit));

				btnEdit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Set before opening the menu so the add-feature flow edits the selected
						// object instead of creating a new one.
						isEditExisting = true;
						showAddFeatureMenu(view);
					}
				});

				getMapEditLayout().addView(btnEdit);
			} else if (GeoDataHandler.getInstance().getCurrentObject() != null
					&& GeoDataHandler.isCollector(this) &&
					GeoDataHandler.getInstance().getCurrentObject().allowDelete()) {
				//delete feature button
				View btnDel = ViewHelpers.getOptionItem(this,
						cydania.g360.R.drawable.ic_close_circle_white_48dp, getCustomString(cydania.g360.R.string.Menu_Clear));

				btnDel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						deleteEditableObject(getCustomString(cydania.g360.R.string.VAL_DELETE) + "?");
					}
				});

				getMapEditLayout().addView(btnDel);
			}


			if (GeoDataHandler.getInstance().allowConstruct(this)) {
				//add the construction start button
				View btnEdit = ViewHelpers.getOptionItem(this,
						cydania.g360.R.drawable.ic_build_white_36dp, getCustomString(cydania.g360.R.string.CYDANIA_CONSTRUCTION));

				btnEdit.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Checked again at click time because the selection can change after the
						// toolbar was built.
						if (GeoDataHandler.getInstance().getCurrentObject() != null)  {
							// With both settings and a linked category, a menu asks which
							// construction to use. With only GEO_ALLOW_CONSTRUCT, the dialog opens
							// directly. With only circle construction and a linked category,
							// circle construction starts. Otherwise the tap does nothing.
							if (MomentApp.getBooleanSetting("GEO_ALLOW_CONSTRUCT", ActCydania.this)) {
								if (MomentApp.getBooleanSetting("GEO_ALLOW_CIRCLE_CONSTRUCTION", ActCydania.this) &&
										GeoDataHandler.getInstance().getCurrentObject().hasLinkedCategory()) {
									showConstructionModeMenu(view);
								} else
									showConstructionDialog();
							} else if (MomentApp.getBooleanSetting("GEO_ALLOW_CIRCLE_CONSTRUCTION", ActCydania.this) &&
										GeoDataHandler.getInstance().getCurrentObject().hasLinkedCategory())
								showCircleConstruction();
						}
					}
				});

				getMapEditLayout().addView(btnEdit);
			}

			if (cydaniaMode != 4)
				addCameraActionForSelectedFeature();
		}



		// Runs in every mode except 4, including mode 1, so view mode can also offer new-task
		// creation.
		if (cydaniaMode != 4)
		if (GeoDataHandler.getInstance().getCurrentObject() != null) {
			// Read straight from default shared preferences; the button is hidden unless the key
			// is set to true.
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ALLOW_NEWTASK_TO_GEOOBJECT", false)) {
				View btnDetails = ViewHelpers.getOptionItem(this,
						cydania.g360.R.drawable.ic_timetable_white_36dp, getCustomString(cydania.g360.R.string.TASKCREATENEW));

				btnDetails.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Re-checked at click time, since the selection may have been cleared
						// after the toolbar was built.
						if (GeoDataHandler.getInstance().getCurrentObject() != null) {

							TaskDialogHandler.TaskNewTaskDialog picker = TaskDialogHandler.TaskNewTaskDialog.newInstance(new TaskDialogHandler.IOnTaskSlotPlannedDatePickerListener() {
								@Override
								public void onTaskSlotNew(Task task, long l, int i, String s) {
									createNewTaskToGeoObject(task);
								}

								@Override
								public void onTaskSlotCopy(TaskSlot taskSlot, long l, int i, String s) {
								}

								@Override
								public void onTaskSlotMove(TaskSlot taskSlot, long l, int i, String s) {
								}
							}, ((MomentApp) getApplication()).getTaskDescriptions());
							// The picker starts at the controller clock's current time.
							picker.setActDate(Controller.get().clock_getCurrentTimeMillis());
							picker.setQuickTask(true);
							ActCydania.this.showFragment(picker, "newTask", false, false);
						}
					}
				});

				getMapEditLayout().addView(btnDetails);
			}
		}

		// Distance actions are always appended last, after the mode-specific buttons.
		initDistanceActions();
	}

	/**
	 * Quick action ids "1" to "5" must match the switch cases below. Edit and copy appear only
	 * when constructions exist; paste appears only when none exist and an import is available, so
	 * copy and paste are never offered together.
	 */
	private void showSynfraConstructionMenu(View view) {

		QuickActionBar bar = new QuickActionBar(this);
		bar.setViewMode(1);

		bar.addQuickAction(new QuickAction(this, "1", cydania.g360.R.drawable.ic_plus_circle_blue_36dp,
				getCustomString(cydania.g360.R.string.CYDANIA_NEW_CONSTRUCTION)));

		if (GeoDataHandler.getInstance().hasSynfraConstructions())
			bar.addQuickAction(new QuickAction(this, "2", cydania.g360.R.drawable.ic_pencil_blue_36dp,
					getCustomString(cydania.g360.R.string.GEO_CONSTRUCTION_EDIT)));

		bar.addQuickAction(new QuickAction(this, "3", cydania.g360.R.drawable.ic_distance_point_blue_36dp,
				getCustomString(cydania.g360.R.string.NEW_BASELINE)));

		if (GeoDataHandler.getInstance().hasSynfraConstructions())
			bar.addQuickAction(new QuickAction(this, "4", cydania.g360.R.drawable.ic_play_circle_blue_36dp,
					getCustomString(cydania.g360.R.string.COPY_CONSTRUCTION)));

		//paste is only offered when the project has no constructions yet
		if (!GeoDataHandler.getInstance().hasSynfraConstructions()
				&& GeoDataHandler.getInstance().hasSynfraImportForProject(this))
			bar.addQuickAction(new QuickAction(this, "5", cydania.g360.R.drawable.ic_play_circle_blue_36dp,
					getCustomString(cydania.g360.R.string.PASTE_CONSTRUCTION)));

		bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
			@Override
			public void onQuickActionClicked(QuickActionWidget widget, int position) {
				switch (widget.getQuickAction(position).getId()) {
					case "1":
						showConstructionDialog();
						break;
					case "2":
						// The construction must be initialised before it can be drawn.
						GeoDataHandler.getInstance().initSynfraConstruction();
						GeoDataHandler.getInstance().getSynfraConstruction().drawConstruction(mapView, ActCydania.this);
						initMapControls();
						break;
					case "3":
						// The current baseline is backed up before objects reload and a new
						// baseline starts.
						GeoDataHandler.getInstance().backUpCurrentBaseLine();
						initGeoObjectLoaderTask();
						initBaseLineConstruction();
						break;
					case "4":
						try {
							GeoDataHandler.getInstance().initSynfraConstruction();
							GeoDataHandler.getInstance().getSynfraConstruction().copyConstruction(ActCydania.this,
									GeoDataHandler.getInstance().getCurrentProjectId().toString());
							// Cleared after copying so no construction stays loaded; a failed copy
							// only prints the stack trace and shows no toast.
							GeoDataHandler.getInstance().setSynfraConstruction(null);
							Toast.makeText(ActCydania.this,
									getCustomString(cydania.g360.R.string.CONSTRUCTION_COPY_OK),
									Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					case "5":
						try {
							// Objects reload and the toast shows only when the import reports
							// success.
							if (SynfraConstruction.importSynfraConstructionsFromTmpJson(ActCydania.this)) {
								initGeoObjectLoaderTask();
								Toast.makeText(ActCydania.this,
										getCustomString(cydania.g360.R.string.CONSTRUCTION_PASTE_OK),
										Toast.LENGTH_SHORT).show();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						break;
					default:
						break;
				}
			}
		});

		bar.show(view);
	}

	/**
	 * Replaces the whole toolbar with stake-off controls. A selected object is required here,
	 * because isEditableNonPoint() is called on it without a null check.
	 */
	private void initStakeOffActions() {
		getMapEditLayout().removeAllViews();

		View btnStakeOffPoint = ViewHelpers.getOptionItem(this,
				cydania.g360.R.drawable.ic_myplace_enabled, getCustomString(cydania.g360.R.string.Menu_Cancel));

		btnStakeOffPoint.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (GeoDataHandler.getInstance().getCurrentObject() != null) {

							if (GeoDataHandler.getInstance().getGpsLocation() == null) {
								Toast.makeText(ActCydania.this,
										getCustomString(cydania.g360.R.string.MAP_NO_POS),
										Toast.LENGTH_SHORT).show();
								return;
							}

							Coordinate cur = GeoDataHandler.getInstance().getGpsPointFromLocation();
							Location loc = GeoDataHandler.getInstance().getGpsLocation();

							// Accuracy and tilt are checked first, then speed and RTK; any failure
							// alerts by sound and vibration instead of recording.
							if (!checkAccurary(cur) || !checkTiltStatus(cur)) {
								doAlertSoundAndVibrate();
								return;
							}

							//alert if auto collecting is blocked by speed or RTK
							if (isAutoCollectingBlockedBySpeed(loc) || isAutoCollectingBlockedByRtkOnly(loc)) {
								doAlertSoundAndVibrate();
								return;
							}


							//record the stake-off point at the current position
							handleStakeOffPoint(GeoDataHandler.getInstance().getCurrentObject(), cur);
						}
					}
				});

		getMapEditLayout().addView(btnStakeOffPoint);

		if (GeoDataHandler.getInstance().getCurrentObject().isEditableNonPoint()) {
			View btnDistanceLine = ViewHelpers.getOptionItem(this,
					cydania.g360.R.drawable.arrow_right_white, getCustomString(cydania.g360.R.string.Menu_Cancel));

			btnDistanceLine.setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							// Only a GPS fix is checked here. The line runs from the current
							// position to the object's next point at the current zoom.
							if (GeoDataHandler.getInstance().getGpsLocation() == null) {
								Toast.makeText(ActCydania.this,
										getCustomString(cydania.g360.R.string.MAP_NO_POS),
										Toast.LENGTH_SHORT).show();
								return;
							}

							//draw line to the next point
							mapView.drawDistanceLine(GeoDataHandler.getInstance().getGpsPointFromLocation(),
									GeoDataHandler.getInstance().getCurrentObject().getNextPoint(),
									mapView.getZoomLevel());
						}
					});

			getMapEditLayout().addView(btnDistanceLine);
		}

		View btnInfo = ViewHelpers.getOptionItem(this,
				cydania.g360.R.drawable.ic_information_white_48dp, getCustomString(cydania.g360.R.string.Menu_Cancel));

		btnInfo.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						showGeoObjectDetailsDialog();
					}
				});

		getMapEditLayout().addView(btnInfo);

		View btnCancel = ViewHelpers.getOptionItem(this,
				cydania.g360.R.drawable.ic_close_circle_white_48dp, getCustomString(cydania.g360.R.string.Menu_Cancel));

		btnCancel.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// Stake mode is switched off before the edit modes reset, so the reset
						// does not rebuild the stake-off toolbar.
						GeoDataHandler.getInstance().setStakeModeEnabled(false);
						//cancel all actions gui wise
						resetAllEditModes(true);
					}
				});

		getMapEditLayout().addView(btnCancel);
	}


  /**
   * Rebuilds the mode header and the edit button bar for the current construction. With no
   * baseline yet it offers baseline steps. With a fixed baseline it offers the construction tools.
   * With no construction it shows only the cancel button, which is always added last so it ends
   * the bar.
   */
  private void initConstructionActions() {
    findViewById(R.id.LLMapModeInfo).setVisibility(View.VISIBLE);
    findViewById(R.id.LLMapObjectVisiblity).setVisibility(View.GONE);
    ((ImageView)findViewById(R.id.MapModeImage)).setImageResource(R.drawable.ic_build_white_24dp);
    ((LinearLayout) findViewById(R.id.LLMapModeObjectType)).removeAllViews();
    GeoObjectView constructio = null;
    Construction cons = GeoDataHandler.getInstance().getCurrentConstruction();
    if (cons != null) {
      constructio = cons.getConstructionObject();
    }
    GeoObjectCategory category = null;
    if (constructio != null){
      category = GeoDataHandler.getInstance().getGeoObjectCategoryById(constructio.getGeoObject().getCategory_id());
    }
    ((LinearLayout) findViewById(R.id.LLMapModeObjectType)).addView(initModeInfo(category));
    // The bar is emptied before any button is added, so calling this again after a state change
    // does not stack duplicate buttons.
    getMapEditLayout().removeAllViews();

    // Defaults to the move-point label used by the edit-existing move button. In add-line-point
    // mode it is replaced at 166.
    int timeLabelId = R.string.CYDANIA_MOVEPOINT;
     // The baseline branch runs only while a construction exists and has no baseline. A null
     // construction falls to the else branch and gets only the cancel button.
     if (cons != null && !cons.hasBaseLine()){
      // Prompt order matters: a missing start point is asked for before a missing end point. When
      // editing an existing construction the plain baseline text is always shown.
      if (!isEditExisting && GeoDataHandler.getInstance().allowSynfraConstruction(this)
          && GeoDataHandler.getInstance().getCurrentConstruction().getFirstReferencePoint() == null) {
        ((TextView) findViewById(R.id.MapModeText))
            .setText(getCustomString(R.string.CYDANIA_CHOOSE_STARTPOINT));
      }
      else if (!isEditExisting && GeoDataHandler.getInstance().allowSynfraConstruction(this)
          && GeoDataHandler.getInstance().getCurrentConstruction().getSecondReferencePoint() == null) {
        ((TextView) findViewById(R.id.MapModeText))
            .setText(getCustomString(R.string.CYDANIA_CHOOSE_ENDPOINT));
      }
      else {
        ((TextView) findViewById(R.id.MapModeText))
            .setText(getCustomString(R.string.CYDANIA_BASELINE));
      }
      if (isEditExisting) {
        View okButton =
            ViewHelpers.getOptionItem(this, R.drawable.ic_check_circle_white_48dp, getCustomString(R.string.CYDANIA_BASELINE));
        okButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick (View v) {
                GeoDataHandler.getInstance().getCurrentConstruction().fixConstructionLine();

                mapView.drawConstructionOverlay();
                initMapControls();

                // The XY edit dialog is only opened in landscape orientation. In portrait,
                // confirming just redraws.
                if (getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE) {
                  showConstructionEditXYDialog();
                }
              }
            });
        getMapEditLayout().addView(okButton);

        // The move button appears only if at least one reference object is a line that is neither
        // a point nor a multi-line.
        GeoObjectView ref1 = cons.getReferenceObject();
        GeoObjectView ref2 = cons.getReferenceObject2();
        // moving only applies to a reference object that is a single line
        if ((ref1 != null && !ref1.getGeoObject().isPointType() && !ref1.isMultiLine())
            || (ref2 != null && !ref2.getGeoObject().isPointType() && !ref2.isMultiLine())) {
          View mpButton =
              ViewHelpers.getOptionItem(this, R.drawable.ic_arrow_right_bold_circle_white_48dp, getCustomString(timeLabelId));
          mpButton.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                  Construction cons = GeoDataHandler.getInstance().getCurrentConstruction();

                  // The branch order decides what moves. With a first reference point and no
                  // second reference object, that point moves. Any second reference object moves
                  // the reference point. Otherwise the whole construction line moves.
                  if (cons.hasFirstRefPoint() && !cons.hasReferenceObject2()) {
                    cons.moveFirstReferencePoint();
                  }
                  else if (cons.hasReferenceObject2()) {
                    cons.moveReferencePoint();
                  }
                  else {
                    cons.moveConstructionLine(true);
                  }
                  mapView.drawConstructionOverlay();
                  initMapControls();
                }
              });
          getMapEditLayout().addView(mpButton);
        }
      }
       else if (GeoDataHandler.getInstance().getCurrentConstruction().getSecondReferencePoint() != null) {
        View baseLineOkButton =
            ViewHelpers.getOptionItem(this, R.drawable.ic_check_circle_white_48dp, getCustomString(R.string.CYDANIA_BASELINE));
        baseLineOkButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick (View v) {
                // fix the baseline
                GeoDataHandler.getInstance().getCurrentConstruction().initConstruction();
                GeoDataHandler.getInstance().getCurrentConstruction().fixConstructionLine();
                // Without a reference object the baseline itself is the result. The construction
                // is cleared and objects are reloaded instead of continuing in construction mode.
                if (GeoDataHandler.getInstance().getCurrentConstruction().getReferenceObject() == null) {
                  GeoDataHandler.getInstance().setCurrentConstruction(null);
                  resetAllEditModes(true);
                  initGeoObjectLoaderTask();
                  Toast.makeText(ActCydania.this, R.string.CYDANIA_BASELINE_CREATED,
                                 Toast.LENGTH_SHORT).show();
                }
                else {
                  mapView.drawConstructionOverlay();
                  initMapControls();
                  if (getResources().getConfiguration().orientation ==
                      Configuration.ORIENTATION_LANDSCAPE) {
                    showConstructionEditXYDialog();
                  }
                }
              }
            });
        getMapEditLayout().addView(baseLineOkButton);
      }
    }
    else {
      if (cons != null) {
        ((TextView) findViewById(R.id.MapModeText))
            .setText(getCustomString(R.string.CYDANIA_CONSTRUCTION));

        if (GeoDataHandler.getInstance().getCurrentConstruction().isAddLinePointMode()) {
          int imageId = cons.isMoveLinePointMode() ? R.drawable.ic_myplace_enabled : R.drawable.ic_myplace_enabled;
          timeLabelId = cons.isMoveLinePointMode() ? R.string.CYDANIA_MOVEPOINT : R.string.CYDANIA_INSERT_POINT;
          View npButton = ViewHelpers.getOptionItem(this, imageId, getCustomString(timeLabelId));
          npButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
              handleNewConstructionPoint(true);
            }
          });
          getMapEditLayout().addView(npButton);
          // The icon and label name the mode the button switches to: the construction icon while
          // in GPS mode, the position icon otherwise.
          View posButton = ViewHelpers.getOptionItem(this, GeoDataHandler.getInstance().getCurrentConstruction().isGPSMode()
              ? R.drawable.ic_build_white_36dp : R.drawable.ic_location_white, GeoDataHandler.getInstance().getCurrentConstruction().isGPSMode()
              ? getCustomString(R.string.CYDANIA_CONSTRUCTION) : getCustomString(R.string.Menu_Position));
          posButton.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                  Construction cons = GeoDataHandler.getInstance().getCurrentConstruction();
                  // Turning GPS mode on needs a current GPS location and snaps the construction
                  // point to it. Without a location a toast is shown and the mode stays off.
                  if (cons != null && !cons.isGPSMode()) {
                    if (GeoDataHandler.getInstance().getGpsLocation() != null) {
                      cons.setGPSMode(true);
                      cons.setConstructionPoint(
                          GeoDataHandler.getInstance().getGpsPointFromLocation());
                      initMapControls();
                      mapView.drawConstructionOverlay();
                    }
                    else {
                      Toast.makeText(ActCydania.this,
                                     getCustomString(R.string.T_addressNoOwn),
                                     Toast.LENGTH_SHORT).show();
                    }
                  }
                  else {
                    if (cons != null) {
                      cons.setGPSMode(false);
                      mapView.drawConstructionOverlay();
                      initMapControls();
                    }
                    else {
                      Logger.warning("Tried to move point of construction, but construction was null");
                    }
                  }
                }
              });
          getMapEditLayout().addView(posButton);
        }
        if (GeoDataHandler.getInstance().getCurrentConstruction().isValidConstructions()) {
          View okButton = ViewHelpers.getOptionItem(this, R.drawable.ic_check_circle_white_48dp, getCustomString(R.string.Menu_Fertig));
          okButton.setOnClickListener(
                  new View.OnClickListener() {
                    @Override
                    public void onClick (View v) {
                      // An editable non-point object with mandatory attributes opens its form
                      // first and returns. The finish dialog is not shown from this click.
                      if (GeoDataHandler.getInstance().getCurrentConstruction().getConstructionObject().isEditableNonPoint()) {
                        if (GeoDataHandler.getInstance().requireMandatoryAttributesForGeoObject(GeoDataHandler.getInstance().getCurrentConstruction().getConstructionObject())) {
                          GeoDataHandler.getInstance().setCurrentObject(GeoDataHandler.getInstance().getCurrentConstruction().getConstructionObject());
                          showGeoObjectFormRecording(true, GeoDataHandler.getInstance().getCurrentConstruction().getConstructionObject());
                          return;
                        }
                      }
                      showNewConstructionFinishDialog();
                    }
                  });
          getMapEditLayout().addView(okButton);
        }
        // Linked points are only offered once the construction object has at least one point.
        if (GeoDataHandler.getInstance().getCurrentConstruction().getConstructionObject() != null &&
            GeoDataHandler.getInstance().getCurrentConstruction().getConstructionObject().getPoints().size()>0) {
          View linkedNPButton = ViewHelpers.getOptionItem(this, R.drawable.ic_plus_circle_white_48dp, getCustomString(R.string.GEOOBJECT_POINT));
          linkedNPButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick (View v) {
                                                // The same type code 3 is passed to
                                                // handleNewGeoPoint when the point is placed. An
                                                // empty category list makes the click do nothing.
                                                List<GeoObjectCategory> cats =
                                                        GeoDataHandler.getInstance()
                                                                .getEditableGeoObjectCategoriesByType(
                                                                        3,
                                                                        ActCydania.this);
                                                if (cats.size() > 0) {
                                                  GeoObjectDialogs.GeoObjectCategoryPickerDialog dlg =
                                                          GeoObjectDialogs.GeoObjectCategoryPickerDialog.newInstance(new GeoObjectDialogs.IOnGeoObjectCategoryPickedListener() {
                                                                                                      @Override
                                                                                                      public void onGeoObjectCategoryPickerCanceled () {

                                                                                                      }

                                                                                                      @Override
                                                                                                      public void onGeoObjectCategoryPicked (GeoObjectCategory category) {

                                                                                                        GeoObject go = GeoObjectView.createGeoObjectFromCategory(category);
                                                                                                        GeoObjectView dgo = new GeoObjectView(go);

                                                                                                        // When mandatory attributes are required the form is
                                                                                                        // shown, and the point is not placed on the
                                                                                                        // construction from here.
                                                                                                        if (GeoDataHandler.getInstance().requireMandatoryAttributesForGeoObject(dgo)) {
                                                                                                          GeoDataHandler.getInstance().setCurrentObject(dgo);
                                                                                                          showGeoObjectFormRecording(true, dgo);
                                                                                                        }
                                                                                                        else {
                                                                                                          handleConstructionNewLinkedPoint(dgo);
                                                                                                        }
                                                                                                      }
                                                                                                    }
                                                          );
                                                  dlg.setItems(cats);

                                                  showFragment(dlg, "category_construct", false, false);
                                                }
                                              }});
          getMapEditLayout().addView(linkedNPButton);
        }

        // Distance editing and the measure info panel exist only outside GPS mode. In GPS mode the
        // panel is hidden and construction navigation is not started.
        if (!GeoDataHandler.getInstance().getCurrentConstruction().isGPSMode()) {
          View distBtn = ViewHelpers.getOptionItem(this, R.drawable.ic_settings_ethernet_white_36dp,
                                                   String.valueOf(GeoDataHandler.getInstance().getCurrentConstruction().getDistance(this)));

          distBtn.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                  PickerDialogHandler.PlusMinusPickerDialog dia = PickerDialogHandler.PlusMinusPickerDialog.newInstance(
                      new PickerDialogHandler.OnTextPickedListener() {
                        @Override
                        public void onTextPicked (String result) {
                          // Empty input and values of zero or less leave the distance unchanged.
                          if (!TextUtils.isEmpty(result)) {
                            float distance = 0;
                            if (Double.valueOf(result) > 0) {
                              distance = ParserHelper.parseFloat(result, 0);
                              // The stored distance is in meters. Imperial input is converted from
                              // feet, e.g. 10 ft becomes about 3.048 m.
                              if (UnitHelper.getCurrentSetUnit(ActCydania.this) ==
                                  UnitHelper.Unit.Imperial) {
                                distance = (float) UnitHelper.footToMeter(distance);
                              }
                              GeoDataHandler.getInstance().getCurrentConstruction().setDistance(distance);
                              initMapControls();
                            }
                          }
                        }
                      }
                  );
                  dia.setType(2);
                  dia.setNumComma(2);
                  dia.setNumPickers(4);
                  dia.setText(String.valueOf(GeoDataHandler.getInstance().getCurrentConstruction().getDistance(ActCydania.this)));
                  dia.setHeaderText(getCustomString(R.string.CYDANIA_DISTANCE) + " " + "(" + UnitHelper.lengthUnit(UnitHelper.getCurrentSetUnit(ActCydania.this)) + ")");
                  dia.setHeaderIcon(R.drawable.ic_settings_ethernet_white_36dp);
                  // Shares the "distance_picker" tag with the synfra distance picker.
                  showFragment(dia, "distance_picker", false, false);
                }
              });

          getMapEditLayout().addView(distBtn);
          findViewById(R.id.LLMapMeasureInfo).setVisibility(View.VISIBLE);
          initConstructionNavigation();
        }
        else {
          findViewById(R.id.LLMapMeasureInfo).setVisibility(View.GONE);
        }
      }
    }
    View cancelButton = ViewHelpers.getOptionItem(this, R.drawable.ic_close_circle_white_48dp, getCustomString(R.string.Menu_Cancel));
    cancelButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick (View v) {
            // With constructions present the user is warned before losing them. Otherwise only the
            // baseline is at stake, so the baseline-clear warning is shown.
            if (GeoDataHandler.getInstance().getCurrentConstruction().hasConstructions()) {
              showConstructionModeCancelWarning(false, false);
            }
            else {
              showClearSynfraBaseLineWarningDialog();
            }
          }
        }
    );
    getMapEditLayout().addView(cancelButton);
  }

  /**
   * Places the new point at the current construction point and only then registers it with the
   * construction. The map controls and overlay are then refreshed so the new point shows.
   */
  protected void handleConstructionNewLinkedPoint(GeoObjectView dgo) {

    Construction cons = GeoDataHandler.getInstance().getCurrentConstruction();
    handleNewGeoPoint(dgo, cons.getConstructionPoint(), 3);
    cons.addPointObjectToConstruction(dgo);
    initMapControls();
    mapView.drawConstructionOverlay();
    Toast.makeText(this, getCustomString(R.string.CYDANIA_NEWPOINT),
                   Toast.LENGTH_SHORT).show();
  }

  /**
   * Shows a summary of the constructed objects. On confirmation each object is validated, saved
   * through the DAO and added to the in-memory object list. After that the construction is
   * cleared, edit modes are reset and objects reloaded. Sync runs last, after every object has
   * been saved.
   */
  protected void showNewConstructionFinishDialog() {
    GeoObjectDialogs.NewGeoObjectsConstructedDialog dialog = GeoObjectDialogs.NewGeoObjectsConstructedDialog.newInstance(
        GeoDataHandler.getInstance().getCurrentConstruction().getConstructedObjects(),
        new GeoObjectDialogs.OnNewGeoObjectsConstructedListener() {
          @Override
          public void onNewGeoObjectsConstructed () {
            // Validation comes before save, so each object is stored in its corrected form.
            for (GeoObjectView dgo : GeoDataHandler.getInstance()
                .getCurrentConstruction().getConstructedObjects()) {
              GeoDataHandler.ensureValidGeoObject(dgo);

              DaoFactory.getInstance().createGeoObjectDao().save(dgo.getGeoObject());

              GeoDataHandler.getInstance().getGeoObjects().add(dgo);
            }

            GeoDataHandler.getInstance().setCurrentConstruction(null);
            resetAllEditModes(true);
            initGeoObjectLoaderTask();
            Toast.makeText(ActCydania.this, getCustomString(R.string.CYDANIA_CONSTRUCTION_FINISHED),
                           Toast.LENGTH_SHORT).show();
            doSync();
          }
        }
    );
    showFragment(dialog, "constructed_summary", false, false);
  }

  /**
   * Button bar for editing an existing synfra construction. Unlike the new-construction bar, it
   * always starts construction navigation and always offers distance editing.
   */
  private void initSynfraConstructionActions() {
    findViewById(R.id.LLMapModeInfo).setVisibility(View.VISIBLE);
    findViewById(R.id.LLMapObjectVisiblity).setVisibility(View.GONE);
    ((ImageView)findViewById(R.id.MapModeImage)).setImageResource(R.drawable.ic_build_white_24dp);
    int onHitGeoObjects = GeoDataHandler.getInstance().getSynfraConstruction()
        .getObejctCountOnHitPoint();

    String lableText = getCustomString(R.string.GEO_CONSTRUCTION_EDIT);
    // The object count is appended only when positive, e.g. three hits give the edit label
    // followed by ": 3".
    if (onHitGeoObjects > 0) {
      lableText += " " + getCustomString(R.string.OBJECT_COUNT) + ": " + String.valueOf(onHitGeoObjects);
    }
    ((TextView) findViewById(R.id.MapModeText)).setText(lableText);
    getMapEditLayout().removeAllViews();
    // Done is only offered once there are changes to save.
    if (GeoDataHandler.getInstance().getSynfraConstruction().hasConstructionChanges()) {
      View okB = ViewHelpers.getOptionItem(this, R.drawable.ic_check_circle_white_36dp, getCustomString(R.string.Menu_Fertig));
      okB.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick (View v) {
          GeoDataHandler.getInstance().getSynfraConstruction().saveChanges();
          Toast.makeText(ActCydania.this, getCustomString(R.string.GEO_CONSTRUCTION_UPDATED),
                         Toast.LENGTH_SHORT).show();
          // The synfra construction is cleared only after its changes are saved, so resetting the
          // edit modes cannot lose them.
          GeoDataHandler.getInstance().setSynfraConstruction(null);
          resetAllEditModes(true);
          initGeoObjectLoaderTask();
          initMapControls();
        }
      });
      getMapEditLayout().addView(okB);
    }
    // The label is fixed text, not the current distance as in the construction bar.
    View distBtn = ViewHelpers.getOptionItem(this, R.drawable.ic_settings_ethernet_white_36dp, getCustomString(R.string.CYDANIA_DISTANCE));

    distBtn.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick (View v) {
                PickerDialogHandler.PlusMinusPickerDialog dia = PickerDialogHandler.PlusMinusPickerDialog.newInstance(
                        new PickerDialogHandler.OnTextPickedListener() {
                          @Override
                          public void onTextPicked (String result) {
                            if (!TextUtils.isEmpty(result)) {
                              // Empty input and values of zero or less leave the distance
                              // unchanged.
                              if (Double.valueOf(result) > 0) {
                                GeoDataHandler.getInstance().getSynfraConstruction().setDistance(Double.valueOf(result));
                                initMapControls();
                              }
                            }
                          }
                        }
                );
                dia.setType(2);
                dia.setNumComma(2);
                dia.setNumPickers(4);
                dia.setText(String.valueOf(GeoDataHandler.getInstance().getSynfraConstruction().getDistance()));
                dia.setHeaderText(getCustomString(R.string.CYDANIA_DISTANCE) + " " + "(" + UnitHelper.lengthUnit(UnitHelper.getCurrentSetUnit(ActCydania.this)) + ")");
                dia.setHeaderIcon(R.drawable.ic_settings_ethernet_white_36dp);
                showFragment(dia, "distance_picker", false, false);
              }
            });

    getMapEditLayout().addView(distBtn);

    View cancelBtn = ViewHelpers.getOptionItem(this, R.drawable.ic_close_circle_white_36dp, getCustomString(R.string.Menu_Cancel));
    cancelBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick (View v) {
        // Unsaved changes trigger the cancel warning. Otherwise the baseline-clear dialog is
        // shown, as in the construction bar.
        if (GeoDataHandler.getInstance().getSynfraConstruction().hasConstructionChanges()) {
          showConstructionModeCancelWarning(false, false);
        }
        else {
          showClearSynfraBaseLineWarningDialog();
        }
      }
    });
    getMapEditLayout().addView(cancelBtn);
    initConstructionNavigation();
  }



    /**
     * Circle construction shows only the mode header for the reference category. The object
     * visibility toggle is hidden.
     */
    private void initCircleConstructionActions() {
        findViewById(R.id.LLMapModeInfo).setVisibility(View.VISIBLE);
        findViewById(R.id.LLMapObjectVisiblity).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.MapModeImage)).setImageResource(R.drawable.ic_menu_manage);

        ((LinearLayout) findViewById(R.id.LLMapModeObjectType)).removeAllViews();
        ((LinearLayout) findViewById(R.id.LLMapModeObjectType)).addView(initModeInfo(GeoDataHandler.getInstance().getCurrentCircleConstruction().getReferenceCategory()));

        ((TextView) findViewById(R.id.MapModeText)).setText(getCustomString(R.string.CYDANIA_CONSTRUCTION));


        // Clears any object actions left over from an earlier mode.
        getMapEditLayout().removeAllViews();


    }

    /**
     * The current construction takes precedence over the Synfra construction. When neither exists,
     * nothing here changes.
     */
    private void initConstructionNavigation() {
        findViewById(R.id.LLMapMeasureInfo).setVisibility(View.VISIBLE);
        findViewById(R.id.LLMapModeDistanceInfo).setVisibility(View.GONE);
        // The directions panel only displays here, so any earlier click listener is dropped.
        findViewById(R.id.RLMapMeasureDirections).setOnClickListener(null);
        findViewById(R.id.RLMapMeasureDirections).setVisibility(View.VISIBLE);
        findViewById(R.id.MapMeasureText).setVisibility(View.VISIBLE);
        UnitHelper.Unit currentUnit = UnitHelper.getCurrentSetUnit(this);
        if (GeoDataHandler.getInstance().getCurrentConstruction() != null) {
            ((TextView) findViewById(R.id.MapMeasureText)).setText(GeoDataHandler.getInstance().getCurrentConstruction().getChainAndOffsetText(currentUnit));
            // In add-line-point mode the next-node button is hidden and keeps no listener.
            if (GeoDataHandler.getInstance().getCurrentConstruction().isAddLinePointMode()) {
                findViewById(R.id.MapMeasureNextNode).setVisibility(View.GONE);
            } else {
                findViewById(R.id.MapMeasureNextNode).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.MapMeasureNextNode)).setImageResource(R.drawable.ic_my_location_white);
                findViewById(R.id.MapMeasureNextNode).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Editable points that require mandatory attributes open the recording
                        // form first. All other points are added directly.
                        if (GeoDataHandler.getInstance().getCurrentConstruction().getConstructionObject().isEditablePoint() && GeoDataHandler.getInstance().requireMandatoryAttributesForGeoObject(GeoDataHandler.getInstance().getCurrentConstruction().getConstructionObject())) {
                            showGeoObjectFormRecording(true, GeoDataHandler.getInstance().getCurrentConstruction().getConstructionObject());
                        } else {
                            handleNewConstructionPoint(false);
                        }
                    }
                });

            }
            // Undo is offered only when construction points exist. After a point is removed, the
            // controls are rebuilt before the overlay is redrawn.
            if (GeoDataHandler.getInstance().getCurrentConstruction().hasConstructions()) {
                findViewById(R.id.MapMeasureActionCancel).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.MapMeasureActionCancel)).setImageResource(R.drawable.ic_step_revert);

                findViewById(R.id.MapMeasureActionCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GeoDataHandler.getInstance().getCurrentConstruction().removeLastConstructionPoint();
                        initMapControls();
                        mapView.drawConstructionOverlay();
                    }
                });
            } else {
                findViewById(R.id.MapMeasureActionCancel).setVisibility(View.GONE);
            }

            findViewById(R.id.MapMeasureTextEditIcon).setVisibility(View.VISIBLE);
            findViewById(R.id.MapMeasureTextEditIcon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showConstructionEditXYDialog();
                }
            });
            // The directions arrow is rotated by 360 minus the construction line angle, so it
            // turns against the line. An angle of 30 gives a rotation of 330 degrees, and an angle
            // of 0 gives 360, which looks the same as no rotation.
            findViewById(R.id.RLMapMeasureDirections).setRotation(360 - GeoDataHandler.getInstance().getCurrentConstruction().getConstructionLineAngel());
            findViewById(R.id.MapMeasureActionImage1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The direction codes are not in image order: Image1 sends 4, Image2 sends 1,
                    // Image3 sends 2 and Image4 sends 3. Keep this mapping in step with the layout
                    // icons.
                    GeoDataHandler.getInstance().getCurrentConstruction().moveConstructionPoint(4);
                    // The dialog is only updated while it is showing. Its fields then follow the
                    // arrow steps, and a later confirm does not write back a stale chain or
                    // offset.
                    if (geoConstructionXYDialog != null && geoConstructionXYDialog.isVisible()) {
                        geoConstructionXYDialog.updatePosition(GeoDataHandler.getInstance().getCurrentConstruction().getCurrentChain(), GeoDataHandler.getInstance().getCurrentConstruction().getCurrentOffset());
                    }
                    initMapControls();
                    mapView.drawConstructionOverlay();
                }
            });
            findViewById(R.id.MapMeasureActionImage2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GeoDataHandler.getInstance().getCurrentConstruction().moveConstructionPoint(1);
                    if (geoConstructionXYDialog != null && geoConstructionXYDialog.isVisible()) {
                        geoConstructionXYDialog.updatePosition(GeoDataHandler.getInstance().getCurrentConstruction().getCurrentChain(), GeoDataHandler.getInstance().getCurrentConstruction().getCurrentOffset());
                    }
                    initMapControls();
                    mapView.drawConstructionOverlay();
                }
            });
            findViewById(R.id.MapMeasureActionImage3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GeoDataHandler.getInstance().getCurrentConstruction().moveConstructionPoint(2);
                    if (geoConstructionXYDialog != null && geoConstructionXYDialog.isVisible()) {
                        geoConstructionXYDialog.updatePosition(GeoDataHandler.getInstance().getCurrentConstruction().getCurrentChain(), GeoDataHandler.getInstance().getCurrentConstruction().getCurrentOffset());
                    }
                    initMapControls();
                    mapView.drawConstructionOverlay();
                }
            });
            findViewById(R.id.MapMeasureActionImage4).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GeoDataHandler.getInstance().getCurrentConstruction().moveConstructionPoint(3);
                    initMapControls();
                    mapView.drawConstructionOverlay();
                }
            });
        } else if (GeoDataHandler.getInstance().getSynfraConstruction() != null) {
            if (GeoDataHandler.getInstance().getSynfraConstruction().hasHitPoint()) {
                findViewById(R.id.LLMapMeasureInfo).setVisibility(View.VISIBLE);
                // Same counter-rotation as the main construction: an angle of 90 gives a rotation
                // of 270 degrees.
                findViewById(R.id.RLMapMeasureDirections).setRotation(360 - GeoDataHandler.getInstance().getSynfraConstruction().getConstructionLineAngel());
                ((TextView) findViewById(R.id.MapMeasureText)).setText(GeoDataHandler.getInstance().getSynfraConstruction().getChainAndOffsetText(currentUnit));
                findViewById(R.id.MapMeasureNextNode).setVisibility(View.GONE);
                findViewById(R.id.MapMeasureActionCancel).setVisibility(View.GONE);
                findViewById(R.id.MapMeasureTextEditIcon).setVisibility(View.VISIBLE);
                findViewById(R.id.MapMeasureTextEditIcon).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        double currentChain = GeoDataHandler.getInstance().getSynfraConstruction().getChainValue();
                        double currentOffset = GeoDataHandler.getInstance().getSynfraConstruction().getOffsetValue();
                        // The Synfra dialog is held only in a local variable, so the arrow
                        // handlers below cannot update it while it is open.
                        if (UnitHelper.getCurrentSetUnit(ActCydania.this) == UnitHelper.Unit.Imperial) {
                            currentChain = UnitHelper.meterToFoot(currentChain);
                            currentOffset = UnitHelper.meterToFoot(currentOffset);
                        }
                        GeoObjectDialogs.GeoConstructionXYDialog editXYDialog = GeoObjectDialogs.GeoConstructionXYDialog.newInstance(currentChain, currentOffset, new GeoObjectDialogs.OnGeoConstructionXYListener() {
                            @Override
                            public void onGeoConstructionXYChanged(double currentEasting, double currentNorthing) {
                                // Same pattern as the main construction: feet are converted to
                                // metres, and any failure is logged without changing the
                                // construction.
                                try {
                                    if (UnitHelper.getCurrentSetUnit(ActCydania.this) == UnitHelper.Unit.Imperial) {
                                        currentEasting = UnitHelper.footToMeter(currentEasting);
                                        currentNorthing = UnitHelper.footToMeter(currentNorthing);
                                    }

                                    // Chain and offset are stored in metres, then the construction
                                    // is redrawn and the object drawer is refreshed.
                                    GeoDataHandler.getInstance().getSynfraConstruction().updateChainValue(currentEasting);
                                    GeoDataHandler.getInstance().getSynfraConstruction().updateOffsetValue(currentNorthing);
                                    GeoDataHandler.getInstance().getSynfraConstruction().drawConstruction(mapView, ActCydania.this);
                                    initGeoObjectDrawerTask(false);


                                } catch (Exception e) {
                                    Logger.warning("Construction context lost on XY Dialog", e);
                                }
                            }
                        });
                        // Uses the same tag as the main construction dialog.
                        showDialogFragment(editXYDialog, "xydialog");
                    }
                });


                findViewById(R.id.MapMeasureActionImage1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same code order as the main construction: Image1 sends 4, Image2 sends
                        // 1, Image3 sends 2 and Image4 sends 3.
                        GeoDataHandler.getInstance().getSynfraConstruction().moveChainAndOffsetValue(4);
                        checkSidePanel(0);
                        initMapControls();
                        GeoDataHandler.getInstance().getSynfraConstruction().drawConstruction(mapView,ActCydania.this);
                    }
                });
                findViewById(R.id.MapMeasureActionImage2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GeoDataHandler.getInstance().getSynfraConstruction().moveChainAndOffsetValue(1);
                        initMapControls();
                        checkSidePanel(0);
                        GeoDataHandler.getInstance().getSynfraConstruction().drawConstruction(mapView,ActCydania.this);
                    }
                });
                findViewById(R.id.MapMeasureActionImage3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GeoDataHandler.getInstance().getSynfraConstruction().moveChainAndOffsetValue(2);
                        initMapControls();
                        checkSidePanel(0);
                        GeoDataHandler.getInstance().getSynfraConstruction().drawConstruction(mapView,ActCydania.this);
                    }
                });
                findViewById(R.id.MapMeasureActionImage4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GeoDataHandler.getInstance().getSynfraConstruction().moveChainAndOffsetValue(3);

                        initMapControls();
                        checkSidePanel(0);
                        GeoDataHandler.getInstance().getSynfraConstruction().drawConstruction(mapView,ActCydania.this);
                    }
                });
            } else {
                // A Synfra construction without a hit point has nothing to measure, so the measure
                // panel is hidden.
                findViewById(R.id.LLMapMeasureInfo).setVisibility(View.GONE);

            }
        }

    }

    /**
     * Precondition: a current construction exists, because it is read without a null check. The
     * field keeps the dialog so the arrow handlers can push position updates into it.
     */
    private void showConstructionEditXYDialog() {
        double currentChain = GeoDataHandler.getInstance().getCurrentConstruction().getCurrentChain();
        double currentOffset = GeoDataHandler.getInstance().getCurrentConstruction().getCurrentOffset();
        // The dialog shows feet when Imperial is set. For example, a chain of 10 m is shown as
        // about 32.8084 ft, and the listener converts it back before storing.
        if (UnitHelper.getCurrentSetUnit(this) == UnitHelper.Unit.Imperial) {
            currentChain = UnitHelper.meterToFoot(currentChain);
            currentOffset = UnitHelper.meterToFoot(currentOffset);
        }

        geoConstructionXYDialog = GeoObjectDialogs.GeoConstructionXYDialog.newInstance(currentChain, currentOffset, new GeoObjectDialogs.OnGeoConstructionXYListener() {
            @Override
            public void onGeoConstructionXYChanged(double currentEasting, double currentNorthing) {
                // Any exception, including the construction having been cleared while the dialog
                // was open, is logged as a warning and does not propagate. The construction then
                // stays unchanged.
                try {
                    // The unit is read again when the dialog is confirmed, so the values are
                    // converted with whatever setting is active at that moment. Values are always
                    // stored in metres; an entry of 32.8084 ft becomes about 10 m.
                    if (UnitHelper.getCurrentSetUnit(ActCydania.this) == UnitHelper.Unit.Imperial) {
                        currentEasting = UnitHelper.footToMeter(currentEasting);
                        currentNorthing = UnitHelper.footToMeter(currentNorthing);
                    }
                    GeoDataHandler.getInstance().getCurrentConstruction().setCurrentChain(currentEasting);
                    GeoDataHandler.getInstance().getCurrentConstruction().setCurrentOffset(currentNorthing);
                    initMapControls();
                    mapView.drawConstructionOverlay();

                } catch (Exception e) {
                    Logger.warning("Construction context lost on XY Dialog", e);
                }
            }
        });
        showDialogFragment(geoConstructionXYDialog, "xydialog");
    }

    /**
     * Actions are appended to LLMapEdit. This method does not remove views that are already there,
     * and it does nothing when no object is selected.
     */
    private void initObjectInspectionActions() {
        if (GeoDataHandler.getInstance().getCurrentObject() != null) {
            final TaskSlot slot = GeoDataHandler.getInstance().getTaskSlotByCurrentGeoObject(GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getId());
            Coordinate curPointCoord = GeoDataHandler.getInstance().getGpsPointFromLocation();
            // A linked slot gets one action. A finished slot always offers its data. An unfinished
            // slot offers recording only when the current GPS point is within
            // RECORDING_DISTANCE_ACCURACY of the object.
            if (slot != null && (slot.isFinished() || (!slot.isFinished() && GeoDataHandler.getInstance().getCurrentObject().allowDistanceRecording(curPointCoord, GeoDataHandler.getInstance().RECORDING_DISTANCE_ACCURACY)))) {
                View view2 = ViewHelpers.getOptionItem(this, R.drawable.ic_clipboard_text_white_48dp, getCustomString(slot.isFinished() ? R.string.MAP_DATA : R.string.OVTIME_RECORD));
                view2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleTaskDataRecording(slot);
                    }
                });
                getMapEditLayout().addView(view2);

            } else if (slot == null) {
                // Only features with no task slot can be added. This needs the preference to be
                // set, which is off by default, and the object must be within inspection range.
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("INSPECTION_ALLOW_ADD_FEATURES_TO_TASK", false) && GeoDataHandler.getInstance().checkInInspectionRange(GeoDataHandler.getInstance().getCurrentObject().getCenterPoint(), this)) {
                    View view3 = ViewHelpers.getOptionItem(this, R.drawable.ic_file_plus_white_48dp, getCustomString(R.string.CYDANIA_INSPECTOR_ADDFEATURE));
                    view3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GeneralDialogs.InfoDialog infoDialog = GeneralDialogs.InfoDialog.newInstance(new GeneralDialogs.IInfoListener() {
                                @Override
                                public void onInfoConfirmed() {
                                    // The selection can change or clear while the dialog is open,
                                    // so it is checked again when the user confirms.
                                    if(GeoDataHandler.getInstance().getCurrentObject()!= null) {
                                        TaskSlot subTask = GeoDataHandler.getInstance().getCurrentInspection().createSubTaskForSlot();
                                        // The geo object id is set before the sub-task is added
                                        // and saved, so the stored slot already points to the
                                        // object. Objects are then reloaded so the new link shows.
                                        subTask.setGeoObjectId(GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getId());
                                        GeoDataHandler.getInstance().getCurrentInspection().addSubTask(subTask);
                                        DaoFactory.getInstance().createTaskSlotDao().save(subTask);
                                        Toast.makeText(ActCydania.this, getCustomString(R.string.CYDANIA_INSPECTION_FEATUREADDED), Toast.LENGTH_SHORT).show();
                                        initGeoObjectLoaderTask();
                                    }
                                }

                                @Override
                                public void onInfoDismissed() {

                                }
                            });
                            infoDialog.setHeaderText(GeoDataHandler.getInstance().getCurrentObject().getName(GeoDataHandler.getInstance().getGeoObjectCategoryForCurrentGeoObject()));
                            infoDialog.setInfoText(getCustomString(R.string.CYDANIA_INSPECTOR_ADDFEATURE));
                            infoDialog.setOkText(getCustomString(R.string.MENU_ADD_FEATURE));
                            showDialogFragment(infoDialog, "addfeaturetoinspection");
                        }
                    });
                    getMapEditLayout().addView(view3);
                }

            }
            // Details are always offered whenever an object is selected, whether or not it has a
            // slot.
            View view4 = ViewHelpers.getOptionItem(this, R.drawable.ic_information_white_48dp, getCustomString(R.string.Menu_Details));
            view4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showGeoObjectDetailsDialog();
                }
            });
            getMapEditLayout().addView(view4);


            addCameraActionForSelectedFeature();
            // Editing is offered only within recording distance, only for editable points, and
            // only when GEO_ALLOW_EDIT_OBJECTS is enabled.
            if (GeoDataHandler.getInstance().getCurrentObject().allowDistanceRecording(curPointCoord, GeoDataHandler.getInstance().RECORDING_DISTANCE_ACCURACY)) {
                if (GeoDataHandler.getInstance().getCurrentObject() != null && GeoDataHandler.getInstance().getCurrentObject().isEditablePoint() && MomentApp.getBooleanSetting("GEO_ALLOW_EDIT_OBJECTS", this)) {
                    View view = ViewHelpers.getOptionItem(this, R.drawable.ic_pencil_white_48dp, getCustomString(R.string.Menu_Edit));
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The flag is set before the menu opens.
                            isEditExisting = true;

                            showAddFeatureMenu(view);
                        }
                    });

                    getMapEditLayout().addView(view);
                }
            }

            // Delete is hidden unless FEATURE_DELETE_ENABLE is set, which is off by default.
            if (GeoDataHandler.getInstance().getCurrentObject() != null && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("FEATURE_DELETE_ENABLE", false)) {
                View view = ViewHelpers.getOptionItem(this, R.drawable.ic_close_circle_white_48dp, getCustomString(R.string.Menu_Clear));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteSubtaskFromTask(getCustomString(R.string.FEATURE_DELETE));

                    }
                });

                getMapEditLayout().addView(view);


            }

        }
    }


    /**
     * Container for per-mode action buttons; callers append option items to it.
     */
    private LinearLayout getMapEditLayout() {
        return ((LinearLayout) findViewById(R.id.LLMapEdit));

    }


    /**
     * Rebuilds the edit panel for placing points. Buttons appear in insertion order: place here,
     * optional coordinate editing, cancel.
     */
    private void initPlaceObjectActions(){
        getMapEditLayout().removeAllViews(); //previous picker elements are now useless
        findViewById(R.id.LLMapModeInfo).setVisibility(View.VISIBLE);
        ((ImageView)findViewById(R.id.MapModeImage)).setImageResource(R.drawable.ic_myplace_enabled);
        ((TextView)findViewById(R.id.MapModeText)).setText(getCustomString(R.string.CYDANIA_PLACEMARKER));

        ((LinearLayout)findViewById(R.id.LLMapModeObjectType)).removeAllViews();
        //Object type legend
        if(GeoDataHandler.getInstance().getCurrentObject() != null) {
            ((LinearLayout) findViewById(R.id.LLMapModeObjectType)).addView(initModeInfo(GeoDataHandler.getInstance().getGeoObjectCategoryForCurrentGeoObject()));
            // A linked category adds a second legend entry, only if it resolves and is active.
            if(GeoDataHandler.getInstance().getCurrentObject().getLinkedCategoryId()!= null) {
                GeoObjectCategory c = GeoDataHandler.getInstance().getGeoObjectCategoryById(GeoDataHandler.getInstance().getCurrentObject().getLinkedCategoryId());
                if (c != null && c.isActive())
                    ((LinearLayout) findViewById(R.id.LLMapModeObjectType)).addView(initModeInfo(c));
            }
        }
        //show custom option action 'place geoobject here'
        View option_collectHere = ViewHelpers.getOptionItem(this, R.drawable.ic_myplace_enabled, getCustomString(R.string.CYDANIA_PLACEMARKER));
        option_collectHere.findViewById(R.id.MapOptionImage).setBackgroundResource(R.drawable.button_round);

        //inspection beyond boundary
        if (cydaniaMode == 1
                && !GeoDataHandler.getInstance().checkInInspectionRange(
                GeoDataHandler.getInstance().isPlaceManualEnabled() && mapView.getMyLocationMarkerPosition() != null ?
                        mapView.getMyLocationMarkerPosition() :
                        GeoDataHandler.getInstance().getGpsPointFromLocation(), this)) {
            option_collectHere.findViewById(R.id.MapOptionImage).setBackgroundResource(R.drawable.button_round_grey);
        }
        option_collectHere.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handlePlaceObjectAction();
            }
        });
        getMapEditLayout().addView(option_collectHere);

        //check if multiple parallel lines is enabled - or line point modes
        findViewById(R.id.MapParallelLines).setVisibility(View.GONE);
        // Multiple placement and auto recording are exclusive; when the first applies, the
        // auto-recording button is not set up.
        if (MomentApp.getBooleanSetting("GEO_POINT_PLACE_MULTIPLE", this)
                && GeoDataHandler.getInstance().getCurrentObject() != null && GeoDataHandler.getInstance().getCurrentObject().isEditablePoint()) {
            findViewById(R.id.MapPlaceMultiple).setVisibility(View.VISIBLE);
            ViewHelpers.setLongClickInfo(findViewById(R.id.MapPlaceMultiple), getCustomString(R.string.GEO_PLACE_MULTIPLE_INFO), this);
            findViewById(R.id.MapPlaceMultiple).setBackgroundResource(GeoDataHandler.getInstance().isParallelLineMode() ? R.drawable.button_round_pressed : R.drawable.button_round_trans);
            findViewById(R.id.MapPlaceMultiple).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The background is set from the new state after toggling, so it always
                    // matches the mode.
                    GeoDataHandler.getInstance().setParallelLineMode(!GeoDataHandler.getInstance().isParallelLineMode());
                    v.setBackgroundResource(GeoDataHandler.getInstance().isParallelLineMode() ? R.drawable.button_round_pressed : R.drawable.button_round_trans);
                } });
        }
        //construction mode with auto recording distance
        else if (cydaniaMode == 3
                && GeoDataHandler.getCurrentAutoRecDistance(this) >0
                && GeoDataHandler.getInstance().getCurrentObject() != null
                && GeoDataHandler.getInstance().isPlaceObjectEnabled() ){
            findViewById(R.id.MapAutoRecording).setVisibility(View.VISIBLE);
            ViewHelpers.setLongClickInfo(findViewById(R.id.MapAutoRecording), getCustomString(R.string.CYDANIA_AUTOREC_DISTANCE), this);
            findViewById(R.id.MapAutoRecording).setBackgroundResource(GeoDataHandler.getInstance().isAutoRecording() ?
                    R.drawable.button_round_pressed : R.drawable.button_round_trans);
            findViewById(R.id.MapAutoRecording).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // The current object can be cleared after this button was built, for example
                    // by cancel. The button then hides itself instead of toggling.
                    if(GeoDataHandler.getInstance().getCurrentObject() == null){
                        findViewById(R.id.MapAutoRecording).setVisibility(View.GONE);
                        return;
                    }
                    GeoDataHandler.getInstance().setAutoRecording(!GeoDataHandler.getInstance().isAutoRecording());
                    // Recording restarts from the object's last point so the auto distance counts
                    // from there. With no points the previous recording point stays.
                    if(GeoDataHandler.getInstance().isAutoRecording() && GeoDataHandler.getInstance().getCurrentObject().getLastPoint() != null)
                        GeoDataHandler.getInstance().setLastRecordingPoint(GeoDataHandler.getInstance().getCurrentObject().getLastPoint()); //start recording from the last point
                    v.setBackgroundResource(GeoDataHandler.getInstance().isAutoRecording() ? R.drawable.button_round_pressed : R.drawable.button_round_trans);
                } });
        }

        //check if manual edit is enabled
        if (GeoDataHandler.getInstance().isPlaceManualEnabled()) {
            View option_editCoordinates = ViewHelpers.getOptionItem(this, R.drawable.ic_counter_white_24dp, getCustomString(R.string.GEO_EDIT_COORDINATES));
            option_editCoordinates.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                // Without a marker position the click does nothing.
                if (mapView.getMyLocationMarkerPosition() != null) {
                    showEditCoordinatesDialog(mapView.getMyLocationMarkerPosition());
                }
                } });
            getMapEditLayout().addView(option_editCoordinates);
        }

        //show custom option action 'cancel editing'
        View option_cancel = ViewHelpers.getOptionItem(this, R.drawable.ic_close_circle_white_48dp, getCustomString(R.string.Menu_Cancel));
        // The current object is cleared before resetting the modes, and the location display is
        // refreshed with null.
        option_cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                GeoDataHandler.getInstance().setCurrentObject(null);
                Toast.makeText(ActCydania.this, getCustomString(R.string.CYDANIA_EDITCANCELED), Toast.LENGTH_SHORT).show();
                ttsManager.speak(getCustomString(R.string.CYDANIA_EDITCANCELED));
                resetAllEditModes(false);
                updateLocationFragment(null);
            } });
        getMapEditLayout().addView(option_cancel);
    }

    /**
     * Placement source by priority: a place coordinate chosen for the current object wins, then
     * the manual marker position, then the GPS fix. Custom and manual placement pass recording
     * mode 2; GPS placement uses getCurrentRecordingModeForGPS().
     */
    private void handlePlaceObjectAction(){
        System.currentTimeMillis();
        GeoObjectView current_obj = GeoDataHandler.getInstance().getCurrentObject();
        Coordinate customPlaceCoordinate = GeoDataHandler.getInstance().getPlaceCoordinate();

        if(current_obj != null && customPlaceCoordinate != null){ //place custom object
            handleNewGeoPoint(current_obj, customPlaceCoordinate, 2);
        }
        else if (GeoDataHandler.getInstance().isPlaceManualEnabled() && mapView.getMyLocationMarkerPosition() != null) { //place with marker and manual edit enabled
            //inspection beyond boundary
            if (cydaniaMode == 1
                    && !GeoDataHandler.getInstance().checkInInspectionRange(mapView.getMyLocationMarkerPosition(), this)) {
                Toast.makeText(ActCydania.this, getCustomString(R.string.INSPECTION_OUT_OF_BOUNDARY_RANGE), Toast.LENGTH_SHORT).show();
                return;
            }
            // When editing an existing object outside line mode, the new position must pass the
            // distance check against the feature; otherwise the placement is dropped.
            if (isEditExisting && !GeoDataHandler.getInstance().isLineModeEnabled()
                    && !checkEditFeaturePointDistance(mapView.getMyLocationMarkerPosition()))
                return;

            // In move-point mode the coordinate is placed with the current point index. Afterwards
            // the mode is cleared and the index reset to 0, so the next placement takes the plain
            // path.
            if(current_obj.isMovePointMode()){
                handleNewGeoPoint(current_obj, mapView.getMyLocationMarkerPosition(), 2, current_obj.getCurrentPointIndex(), true);
                current_obj.setMovePointMode(false);
                current_obj.setCurrentPointIndex(0);
                initGeoObjectDrawerTask(false);
            }
            else handleNewGeoPoint(current_obj, mapView.getMyLocationMarkerPosition(), 2);

        }
        else { //place using GPS
            // Without a GPS location the click does nothing, with no alert.
            if (GeoDataHandler.getInstance().hasGpsLocation()) {
                Coordinate currentGpsCoordinate = GeoDataHandler.getInstance().getGpsPointFromLocation();
                Location loc = GeoDataHandler.getInstance().getGpsLocation();
                //check if collecting point meets the desired accuracy etc
                if (checkAccurary(currentGpsCoordinate) && checkTiltStatus(currentGpsCoordinate)
                        && !isAutoCollectingBlockedBySpeed(loc) && !isAutoCollectingBlockedByRtkOnly(loc)) {
                    //inspection beyond boundary
                    if (cydaniaMode == 1
                            && !GeoDataHandler.getInstance().checkInInspectionRange(currentGpsCoordinate, this)) {
                        Toast.makeText(ActCydania.this, getCustomString(R.string.INSPECTION_OUT_OF_BOUNDARY_RANGE), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (isEditExisting && !GeoDataHandler.getInstance().isLineModeEnabled()
                            && !checkEditFeaturePointDistance(currentGpsCoordinate))
                        return;

                    if (current_obj.isMovePointMode()) {
                        handleNewGeoPoint(current_obj, currentGpsCoordinate, getCurrentRecordingModeForGPS(),
                                current_obj.getCurrentPointIndex(), true);
                        current_obj.setMovePointMode(false);
                        current_obj.setCurrentPointIndex(0);
                        initGeoObjectDrawerTask(false);
                    } else {
                        handleNewGeoPoint(current_obj, currentGpsCoordinate, getCurrentRecordingModeForGPS());
                    }
                } else {
                    doAlertSoundAndVibrate();
                }
            }
        }
    }

    /**
     * Switches the panel to stepping through the current object's points: next point, finish and
     * cancel. Finish behaves differently for existing objects, constructions and new objects.
     */
    private void initChooseObjectPointActions(){
        findViewById(R.id.LLMapModeInfo).setVisibility(View.VISIBLE);
        findViewById(R.id.LLMapObjectVisiblity).setVisibility(View.GONE);
        findViewById(R.id.MapParallelLines).setVisibility(View.GONE);
        findViewById(R.id.MapPlaceMultiple).setVisibility(View.GONE);
        ((ImageView)findViewById(R.id.MapModeImage)).setImageResource(R.drawable.ic_build_white_24dp);
        //object type legend
        ((LinearLayout)findViewById(R.id.LLMapModeObjectType)).removeAllViews();
        ((TextView)findViewById(R.id.MapModeText)).setText(getCustomString(R.string.GEO_CHOOSE_POINT));
        getMapEditLayout().removeAllViews(); //clear action 'place point' button
        //next point
        View action_nextPoint = ViewHelpers.getOptionItem(this, R.drawable.ic_arrow_right_bold_circle_white_36dp, getCustomString(R.string.GEO_NEXT_POINT));
        action_nextPoint.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(GeoDataHandler.getInstance().getCurrentObject() != null){
                    Coordinate nextPoint;
                    // For split-line actions the next candidate comes from getNextPointInMiddle
                    // instead of getNextPoint.
                    if(actionContext != null && actionContext.is(FeatureActionType.SPLIT_LINE)){
                        nextPoint = GeoDataHandler.getInstance().getCurrentObject().getNextPointInMiddle();
                    } else {
                        nextPoint = GeoDataHandler.getInstance().getCurrentObject().getNextPoint();
                    }
                    // With an active construction the stepped point becomes its reference point.
                    // Otherwise the temp layer is cleared first so only one marker shows.
                    if(GeoDataHandler.getInstance().allowSynfraConstruction(ActCydania.this)
                        && GeoDataHandler.getInstance().getCurrentConstruction() != null){
                        GeoDataHandler.getInstance().getCurrentConstruction().setRefPoint(nextPoint);
                        mapView.drawConstructionOverlay();
                    }
                    else {
                        mapView.clearLayerData("tmpLayer");
                        mapView.drawTmpMarker(nextPoint, getResources().getColor(R.color.Orange));
                    }
                    // Stored in both cases; the finish action and handlePlaceObjectAction read
                    // this coordinate.
                    GeoDataHandler.getInstance().setPlaceCoordinate(nextPoint);
                }
            } });
        getMapEditLayout().addView(action_nextPoint);
        //option 'finished'
        View option_finished = ViewHelpers.getOptionItem(this, R.drawable.ic_check_circle_white_36dp, getCustomString(R.string.Menu_Fertig));
        option_finished.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // Editing an existing object: finish a pending feature action, else complete a
                // point move, else delete the chosen point.
                if(isEditExisting){
                    if(actionContext != null){
                        actionContext.finishAction(new IFeatureActionEvent() {
                            @Override public void onFinish() {
                                Toast.makeText(ActCydania.this, getCustomString(R.string.SPLIT_LINE_SUCCESS_MSG), Toast.LENGTH_SHORT).show();
                                ttsManager.speak(getCustomString(R.string.SPLIT_LINE_SUCCESS_MSG));
                                mapView.clearLayerData("tmpLayer");
                                mapView.clearLayerData("editLayer");
                                initGeoObjectLoaderTask();
                                GeoDataHandler.getInstance().setCurrentObject(null);
                                GeoDataHandler.getInstance().setPlaceCoordinate(null);
                            }
                        });
                        // The context is dropped right after finishAction; the onFinish callback
                        // does not use it.
                        actionContext = null;
                    } else if(GeoDataHandler.getInstance().getCurrentObject().isMovePointMode()){ //move single point
                        GeoDataHandler.getInstance().setChooseObjectPointEnabled(false);
                        GeoObjectView current_go = GeoDataHandler.getInstance().getCurrentObject();
                        if(current_go != null && current_go.getGeoObject().getPoint_count() > 1){
                            try {
                                Construction structuralLine = new Construction(current_go);
                                structuralLine.setAddLinePointMode(true);
                                structuralLine.setMoveLinePointMode(true);
                                int currentPointIndex = GeoDataHandler.getInstance().getCurrentObject().getCurrentPointIndex();

                                // Reference pair for the construction: the chosen point plus the
                                // following one, or the preceding one at the end of the line. With
                                // 4 points, index 1 gives points 1 and 2, and index 3 gives points
                                // 3 and 2. The point_count > 1 check above ensures a neighbour
                                // exists.
                                if(currentPointIndex < GeoDataHandler.getInstance().getCurrentObject().getPoints().size()-1){ //use following linepoint as reference point
                                    structuralLine.setFirstReferencePoint(GeoDataHandler.getInstance().getCurrentObject().getPoints().get(currentPointIndex));
                                    structuralLine.setSecondReferencePoint(GeoDataHandler.getInstance().getCurrentObject().getPoints().get(currentPointIndex + 1));
                                }
                                else{ //we've reached the end of line, use previous point as reference point
                                    structuralLine.setFirstReferencePoint(GeoDataHandler.getInstance().getCurrentObject().getPoints().get(currentPointIndex));
                                    structuralLine.setSecondReferencePoint(GeoDataHandler.getInstance().getCurrentObject().getPoints().get(currentPointIndex - 1));
                                }
                                // The construction is only stored and drawn when it could be
                                // initialised.
                                if(structuralLine.initConstruction()) {
                                    structuralLine.fixConstructionLine();
                                    GeoDataHandler.getInstance().setCurrentConstruction(structuralLine);
                                    mapView.drawConstructionOverlay();
                                    initMapControls();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    else deletePointFromEditableObject(GeoDataHandler.getInstance().getCurrentObject().getCurrentGeoPoint()); //delete point from existing object
                }
                else if(GeoDataHandler.getInstance().allowSynfraConstruction(ActCydania.this)
                       && GeoDataHandler.getInstance().getCurrentConstruction() != null){
                    // Two-step baseline: the first click only fixes the first point. A later
                    // click, once a second reference point exists, builds and fixes the line and
                    // saves it. Without a second point, this click only redraws.
                    if(!GeoDataHandler.getInstance().getCurrentConstruction().isFirstPointFixed())
                        GeoDataHandler.getInstance().getCurrentConstruction().setFirstPointFixed(true);
                    else if (GeoDataHandler.getInstance().getCurrentConstruction().getSecondReferencePoint() != null) {
                        //fix construction
                        GeoDataHandler.getInstance().getCurrentConstruction().initConstruction();
                        GeoDataHandler.getInstance().getCurrentConstruction().fixConstructionLine();

                        GeoDataHandler.getInstance().saveSynfraBaseLinePoints(ActCydania.this);
                        Toast.makeText(ActCydania.this, getCustomString(R.string.CYDANIA_BASELINE_CREATED), Toast.LENGTH_SHORT).show();
                        // A baseline with no reference object is complete after saving.
                        // Construction and edit modes are reset and the method returns before the
                        // overlay redraw below.
                        if(GeoDataHandler.getInstance().getCurrentConstruction().getReferenceObject() == null){
                            GeoDataHandler.getInstance().setCurrentConstruction(null);
                            resetAllEditModes(true);
                            initGeoObjectLoaderTask();
                            initMapControls();
                            return;
                        }
                    }
                    mapView.drawConstructionOverlay();
                    // The XY edit dialog for the baseline is only offered in landscape
                    // orientation.
                    if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                        showConstructionEditXYDialog(); //BASELINE of second point

                    GeoDataHandler.getInstance().setChooseObjectPointEnabled(false);
                    GeoDataHandler.getInstance().setCurrentObject(null);

                    initMapControls(); //refresh
                }
                else{ //create a new object point
                    // If no point was stepped to yet, the object's first point is used. This
                    // requires a current object with at least one point.
                    if(GeoDataHandler.getInstance().getPlaceCoordinate() == null)
                        GeoDataHandler.getInstance().setPlaceCoordinate(GeoDataHandler.getInstance().getCurrentObject().getPoints().get(0));
                    GeoDataHandler.getInstance().setChooseObjectPointEnabled(false);
                    showNewGeoObjectPickerDialog();
                }
            } });
        getMapEditLayout().addView(option_finished);
        //cancel
        View option_cancel = ViewHelpers.getOptionItem(this, R.drawable.ic_close_circle_white_36dp, getCustomString(R.string.Menu_Cancel));
        option_cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // With a construction present, cancelling goes through the warning dialog instead
                // of resetting here.
                if(GeoDataHandler.getInstance().getCurrentConstruction() != null)
                    showClearSynfraBaseLineWarningDialog(); //cancel baseline editing
                else {
                    GeoDataHandler.getInstance().setChooseObjectPointEnabled(false);
                    resetAllEditModes(true);
                    initMapControls();
                }
            } });
        getMapEditLayout().addView(option_cancel);
    }


	/**
	 * Helper function to initialize several mode relevant options of the cydania map view
	 */
	private void initDistanceActions() {
		
		
		showDistanceInfo();
		// The mode info bar is hidden only when measuring, line mode and object placement are all
		// off and cydaniaMode is not 1. In mode 1 this method neither shows nor hides the bar.
		if(!GeoDataHandler.getInstance().isMeasureEnabled() && !GeoDataHandler.getInstance().isLineModeEnabled() && !GeoDataHandler.getInstance().isPlaceObjectEnabled() && cydaniaMode != 1) {
			findViewById(R.id.LLMapModeInfo).setVisibility(View.GONE);
			
		}else {
			
			if(cydaniaMode != 1) {
				showDistanceInfo();
				findViewById(R.id.LLMapModeInfo).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.MapModeImage)).setImageResource(R.drawable.ic_location_white);				
			}
		}
		// These measure widgets are hidden on every call, whatever the mode.
		findViewById(R.id.MapMeasureTextEditIcon).setVisibility(View.GONE);
		findViewById(R.id.MapMeasureText).setVisibility(View.GONE);
		findViewById(R.id.RLMapMeasureDirections).setVisibility(View.GONE);
		findViewById(R.id.MapMeasureActionCancel).setVisibility(View.GONE);
		findViewById(R.id.MapMeasureNextNode).setVisibility(View.GONE);
		
		// The measure toggle is offered only when the preference is set and neither line mode nor
		// object placement is active.
		if(PreferenceHelper.getBoolean(this, "GEO_ENABLE_MEASURING_FUNCTION") && !GeoDataHandler.getInstance().isLineModeEnabled() && !GeoDataHandler.getInstance().isPlaceObjectEnabled()) {
			
			View measureEntry= ViewHelpers.getOptionItem(this, R.drawable.icon_distance_white, getCustomString(R.string.OBJECT_DISTANCE));
			measureEntry.findViewById(R.id.MapOptionImage).setBackgroundResource(GeoDataHandler.getInstance().isMeasureEnabled() ? R.drawable.button_round_pressed : R.drawable.button_round_trans);
			measureEntry.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(final View v) {
					// When measuring is on, a click clears the line and its segment labels before
					// resetting the flag. initMapControls then rebuilds the option bar with the
					// new state.
					if(GeoDataHandler.getInstance().isMeasureEnabled()) {
						clearDistanceLine();
						clearSegmentsDistanceLineLables();
						GeoDataHandler.getInstance().setMeasureEnabled(false);
						initMapControls();
					}else {
						// The bounding box is taken from the visible map bounds first. If that is
						// null, it is computed from zoom and centre, and if that fails too, the
						// object loading box is used. An exception from the computed box is only
						// printed, and the next source is tried.
						BoundingBox b = mapView.getBoundingBox();
						if(b == null) {
							try {
								b = MapHelper.createBoundingBoxForZoomLvl(mapView.getZoomLevel(), mapView.getMapCenterCoordinate());
							}catch (Exception e) {
								e.printStackTrace();
							}
							if(b == null) {
								b = GeoDataHandler.getInstance().getObjectLoadingBoundingBox();
							}
						}
						// If every source gives null, no line is drawn and measuring stays off,
						// but the controls are still rebuilt.
						if(b != null) {
							if(GeoDataHandler.getInstance().getCurrentObject() != null) {
								// For a current object of type 3, the line starts at a point
								// offset from the box centre; for other types it starts at the map
								// centre. It always ends at the object's first point.
								mapView.drawDistanceLine(
										GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getType() == 3 ? 
												MapHelper.movePoint(b.getCenterPoint(), b.getDiagonalLengthInMeters()/5f, 4) :
													mapView.getMapCenterCoordinate(), 
												GeoDataHandler.getInstance().getCurrentObject().getFirstPoint(), 
												mapView.getZoomLevel());
								GeoDataHandler.getInstance().setMeasureEnabled(true);
								showDistanceInfo();
							}else {
								// With no current object, both ends are offset from the box centre
								// by a fifth of the diagonal, in the directions passed as 4 and 2.
								// For example, a 1000 m diagonal gives two points 200 m from the
								// centre.
								mapView.drawDistanceLine(
										MapHelper.movePoint(b.getCenterPoint(), b.getDiagonalLengthInMeters()/5f, 4), 
										MapHelper.movePoint(b.getCenterPoint(), b.getDiagonalLengthInMeters()/5f, 2), 
										mapView.getZoomLevel());
								GeoDataHandler.getInstance().setMeasureEnabled(true);
								showDistanceInfo();
							}
						}

						initMapControls();
					}
	
				}
			});
			getMapEditLayout().addView(measureEntry);
		}
		
		// The next point entry exists only while measuring against a current object that is not a
		// point type.
		if(GeoDataHandler.getInstance().isMeasureEnabled() && GeoDataHandler.getInstance().getCurrentObject() != null && !GeoDataHandler.getInstance().getCurrentObject().getGeoObject().isPointType()) {
			View nextPointEntry = ViewHelpers.getOptionItem(this, R.drawable.ic_arrow_right_bold_circle_white_36dp, getCustomString(R.string.GEO_NEXT_POINT));
			nextPointEntry.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if( GeoDataHandler.getInstance().getCurrentObject() != null){
						// Each click draws from the current from-marker to whatever getNextPoint
						// returns.
						mapView.drawDistanceLine(
								mapView.getFromMarkerPos(), 
								GeoDataHandler.getInstance().getCurrentObject().getNextPoint(), 
								mapView.getZoomLevel());	
						showDistanceInfo();
					}
				}
			});
			getMapEditLayout().addView(nextPointEntry);
		}
	
	}

	
	/**
	 * Initialize the edit options of line and polygon mode
	 */
	private void initLineModeActions() {
		
		// The edit bar is rebuilt from scratch, so repeated calls, such as the one after a linked
		// category is picked, do not stack duplicate entries.
		getMapEditLayout().removeAllViews();
		findViewById(R.id.LLMapModeInfo).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.MapModeImage)).setImageResource(R.drawable.ic_location_whiteblack);
		((TextView)findViewById(R.id.MapModeText)).setText(getCustomString(R.string.CYDANIA_LINEMODE));
		
		((LinearLayout)findViewById(R.id.LLMapModeObjectType)).removeAllViews();
		((LinearLayout)findViewById(R.id.LLMapModeObjectType)).addView(initModeInfo(GeoDataHandler.getInstance().getGeoObjectCategoryForCurrentGeoObject()));
		
		// This method requires a non-null current object; it is dereferenced here and below
		// without a check.
		if(GeoDataHandler.getInstance().getCurrentObject().getLinkedCategoryId() != null) {
			GeoObjectCategory linkedCategory = GeoDataHandler.getInstance().getGeoObjectCategoryById((GeoDataHandler.getInstance().getCurrentObject().getLinkedCategoryId()));
			// A linked category is listed only if it is found and active.
			if(linkedCategory != null && linkedCategory.isActive()) {
				((LinearLayout)findViewById(R.id.LLMapModeObjectType)).addView(initModeInfo(linkedCategory));
			}
		}
		
		for (GeoObjectCategory parallelLineCat : GeoDataHandler.getInstance().getParallelLineCats()) {
			((LinearLayout)findViewById(R.id.LLMapModeObjectType)).addView(initModeInfo(parallelLineCat));
		}
				
		
		View placeMarkerEntry = ViewHelpers.getOptionItem(this, R.drawable.ic_myplace_enabled, getCustomString(R.string.CYDANIA_PLACEMARKER));
		placeMarkerEntry.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handlePlaceObjectAction();
				initMapControls();
			}
		});
		getMapEditLayout().addView(placeMarkerEntry);
		
		// Linking is offered only when the current category has more than one linked category.
		if(GeoDataHandler.getInstance().getLinkedGeoObjectCategoriesForCategory(GeoDataHandler.getInstance().getGeoObjectCategoryForCurrentGeoObject().getId()).size() > 1){
			View linkFeatureEntry = ViewHelpers.getOptionItem(this, R.drawable.ic_link_variant_white_48dp, getCustomString(R.string.LINK_OBJECT));
			linkFeatureEntry.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					showLinkedObjectListChooser( true, 
							GeoDataHandler.getInstance().getGeoObjectCategoryForCurrentGeoObject(), 
								new IOnGeoObjectCategoryPickedListener() {
						
						@Override
						public void onGeoObjectCategoryPicked(GeoObjectCategory geoObjectCategory) {
							// Storing the choice and rebuilding this bar makes the new linked
							// category appear in the mode info.
							GeoDataHandler.getInstance().getCurrentObject().setLinkedCategoryId(geoObjectCategory.getId());
							initLineModeActions();
						}
						
						@Override
						public void onGeoObjectCategoryPickerCanceled() {
							
						}
					});
				}
			});
			getMapEditLayout().addView(linkFeatureEntry);	
		}
		
		// Auto recording is available only in mode 3, with a positive auto recording distance and
		// a current object, and while no object point is being chosen. Otherwise the button is
		// hidden.
		if(cydaniaMode == 3 && GeoDataHandler.getCurrentAutoRecDistance(this) > 0f && GeoDataHandler.getInstance().getCurrentObject() != null && !GeoDataHandler.getInstance().isChooseObjectPointEnabled()) {
			findViewById(R.id.MapAutoRecording).setVisibility(View.VISIBLE);
			ViewHelpers.setLongClickInfo(findViewById(R.id.MapAutoRecording), getCustomString(R.string.CYDANIA_AUTOREC_DISTANCE), this);
			findViewById(R.id.MapAutoRecording).setBackgroundResource(GeoDataHandler.getInstance().isAutoRecording() ? R.drawable.button_round_pressed : R.drawable.button_round_trans);
			findViewById(R.id.MapAutoRecording).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					GeoDataHandler.getInstance().setAutoRecording(!GeoDataHandler.getInstance().isAutoRecording());
					// When auto recording is switched on, the last recording point is seeded with
					// the object's last point, if it has one.
					if(GeoDataHandler.getInstance().isAutoRecording() && GeoDataHandler.getInstance().getCurrentObject().getLastPoint() != null) {
						GeoDataHandler.getInstance().setLastRecordingPoint(GeoDataHandler.getInstance().getCurrentObject().getLastPoint());
					}
					v.setBackgroundResource(GeoDataHandler.getInstance().isAutoRecording() ? R.drawable.button_round_pressed : R.drawable.button_round_trans);
					
				}
			});
		}else {
			findViewById(R.id.MapAutoRecording).setVisibility(View.GONE);
		}
		

		
		View editEntry = ViewHelpers.getOptionItem(this, R.drawable.ic_pencil_white_48dp, getCustomString(R.string.Menu_Edit));
		editEntry.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				initLinePointMenu(v);
			}
		});
		getMapEditLayout().addView(editEntry);
		
		// Finish is offered only once the current object reports isValidSize.
		if(GeoDataHandler.getInstance().getCurrentObject().isValidSize()) {
			View finishEntry = ViewHelpers.getOptionItem(this, R.drawable.ic_check_circle_white_48dp, getCustomString(R.string.Menu_Fertig));
			finishEntry.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The object is kept in a final local, so it can still be saved and logged
					// after resetAllEditModes runs.
					final GeoObjectView currentObjectToAdd = GeoDataHandler.getInstance().getCurrentObject();

					//test intersection (only for polygons)
					if(currentObjectToAdd.getGeoObject().getType()==1 && currentObjectToAdd.hasIntersections()) {
						
						// An intersecting type 1 object needs confirmation. It is validated and
						// saved only in onInfoConfirmed, and the return below keeps the normal
						// finish path from running. Dismissing the dialog leaves the object in
						// edit mode.
						final InfoDialog dialog = InfoDialog.newInstance(new IInfoListener(){

							@Override
							public void onInfoConfirmed() {
								
								GeoDataHandler.ensureValidGeoObject(currentObjectToAdd); 
								if(currentObjectToAdd.getGeoObject().getType() == 1){
									DaoFactory.getInstance().createGeoObjectDao().save(currentObjectToAdd.getGeoObject());
								}
								resetAllEditModes(true);
								Toast.makeText(ActCydania.this, getCustomString(R.string.CYDANIA_FINISHEDOBJECT), Toast.LENGTH_SHORT).show();
								eventLogger.logEvent(new CreateFeatureAnalyticsEvent(Constants.CREATE_FEATURE_EVENT,currentObjectToAdd));
								
								initGeoObjectLoaderTask();
								
								// initiate sync here
								((MomentApp)getApplication()).doSync();
								
							}

							@Override
							public void onInfoDismissed() {
								// nothing to do here
								
							}
						});
						dialog.setInfoText(getCustomString(R.string.GEO_POLYGON_INTERSECTION));
						dialog.setHeaderText(getCustomString(R.string.GEO_FEATURE_INVALID));
						dialog.setOkText(getCustomString(R.string.Menu_Save));
						dialog.setNokText(getCustomString(R.string.Menu_Cancel));
						
						showDialogFragment(dialog, "infodialog");
						return;
					}
					
					
					// Steps run in this order: validate, save through the DAO (type 1 only), save
					// parallel features, reset edit modes, notify, log, reload objects, then sync.
					GeoDataHandler.ensureValidGeoObject(currentObjectToAdd);
					if(currentObjectToAdd.getGeoObject().getType() == 1){
						DaoFactory.getInstance().createGeoObjectDao().save(currentObjectToAdd.getGeoObject());
					}
					//save parallel objects
					if(GeoDataHandler.getInstance().isParallelLineMode() && !EntityHelper.listIsNullOrEmpty(GeoDataHandler.getInstance().getParallelLineCats())) {
						GeoDataHandler.getInstance().saveParallelFeatures(currentObjectToAdd);
					}
					
					resetAllEditModes(true);
					
					Toast.makeText(ActCydania.this, getCustomString(R.string.CYDANIA_FINISHEDOBJECT), Toast.LENGTH_SHORT).show();
					eventLogger.logEvent(new CreateFeatureAnalyticsEvent(Constants.CREATE_FEATURE_EVENT,currentObjectToAdd));
					
					initGeoObjectLoaderTask();
					
					// initiate sync here
					((MomentApp)getApplication()).doSync();
					
				}
			});
			getMapEditLayout().addView(finishEntry);	
		}

		// delete current editable line/polygon
		if(GeoDataHandler.getInstance().getCurrentObject().getPoints().size() == 1) {
			
			// Cancel is offered only while the object has exactly one point.
			View deleteEntry = ViewHelpers.getOptionItem(this, R.drawable.ic_close_circle_white_24dp, getCustomString(R.string.Menu_Cancel));
			deleteEntry.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					deleteEditableObject(getCustomString(R.string.VAL_DELETE)+"?");
				}
			});
			getMapEditLayout().addView(deleteEntry);	
		}
		
		// get preference setting for "GEO_SQUARE_CONSTRUCTION", only for objects of type 1 with three points
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("GEO_SQUARE_CONSTRUCTION", false) && GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getType() == 1 && GeoDataHandler.getInstance().getCurrentObject().getPoints().size() == 3) {
			
			// square construction mode gives you helping loaction marker
			
			View squareEntry = ViewHelpers.getOptionItem(this, R.drawable.ic_menu_manage, getCustomString(R.string.GEO_SQUARE));
			squareEntry.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					
					// The square point is computed from the first three points as they are at
					// click time. The entry is added only for type 1 objects with exactly three
					// points, and only if the GEO_SQUARE_CONSTRUCTION preference is set.
					Coordinate squarePoint = Calculations.calculateSquarePoint(GeoDataHandler.getInstance().getCurrentObject().getPoints().get(0), GeoDataHandler.getInstance().getCurrentObject().getPoints().get(1), GeoDataHandler.getInstance().getCurrentObject().getPoints().get(2));
					// Manual placement is switched on, and the temporary and edit layers are
					// cleared, before the location marker is moved to the computed point. This
					// keeps the marker from being drawn alongside stale edit graphics.
					GeoDataHandler.getInstance().setPlaceManualEnabled(true);
					mapView.clearLayerData("tmpLayer");
					mapView.clearLayerData("editLayer");
					mapView.setMyLocationMarker(squarePoint, getResources().getDrawable(R.drawable.ic_location_orange), true, true);
					locationFragment.updateViewWithGeopoint(squarePoint);
					// In line mode, the segment from the last point to the marker and the object
					// overlay are redrawn at the new marker position.
					if(GeoDataHandler.getInstance().isLineModeEnabled()) {
						mapView.drawLine(GeoDataHandler.getInstance().getCurrentObject().getLastPoint(), mapView.getMyLocationMarkerPosition());
						mapView.drawObjectOverlay(GeoDataHandler.getInstance().getCurrentObject(), false, true);
					}
					
					
					
					
				}
			});
			getMapEditLayout().addView(squareEntry);
		}
		
		// parallel lines check
		if(MomentApp.getBooleanSetting("GEO_ALLOW_PARALLEL_LINES", this) && !GeoDataHandler.getInstance().isChooseObjectPointEnabled() && GeoDataHandler.getInstance().isLineModeEnabled() && GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getType() == 4) {
			
			// Parallel lines need the app setting, active line mode, a type 4 object, and no
			// object point being chosen. In every other case the button is hidden.
			findViewById(R.id.MapParallelLines).setVisibility(View.VISIBLE);
			ViewHelpers.setLongClickInfo(findViewById(R.id.MapParallelLines), getCustomString(R.string.GEO_PARALLEL_LINES), this);
			findViewById(R.id.MapParallelLines).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showParallelLineModeMenu(v);
				}
			});
			
		}else {
			findViewById(R.id.MapParallelLines).setVisibility(View.GONE);
		}
	}

	
	/**
	 * Shows linked object list chooser
	 */
	private void showLinkedObjectListChooser(boolean backEnabled, GeoObjectCategory cat, IOnGeoObjectCategoryPickedListener listener) {
		GeoObjectCategoryPickerDialog dialog = GeoObjectCategoryPickerDialog
				.newInstance(listener);
		// backEnabled decides whether the picker can be dismissed with back. When it is dismissed,
		// the listener's cancel callback runs.
		dialog.setCancelable(backEnabled);
		dialog.setItems(GeoDataHandler.getInstance().getLinkedGeoObjectCategoriesForCategory(cat.getId()));
		showFragment(dialog, "categoryLinked", false, false);
	}


    /**
     * Builds the edit menu for the current line or point object. Actions are matched by their
     * string ids in the click switch, so an id must be the same in both places.
     */
    private void initLinePointMenu(View view) {
        final QuickActionBar bar = new QuickActionBar(this);
        bar.setViewMode(1);
        QuickAction qa = new QuickAction(this, "9", R.drawable.ic_pencil_blue_48dp, getCustomString(R.string.MAP_DATA));
        qa.setShowSeperator(false);
        bar.addQuickAction(qa);

        // Position is offered when manual placement is on or object-to-connect selection is
        // active. Manual input is offered in the opposite case, so while choosing an object to
        // connect both appear.
        if (GeoDataHandler.getInstance().isPlaceManualEnabled() || GeoDataHandler
                .getInstance().isChooseObjectToConnect()) {
            qa = new QuickAction(this, "1",
                    R.drawable.ic_map_marker_radius_blue_48dp,
                    getCustomString(R.string.Menu_Position));
            qa.setShowSeperator(false);
            bar.addQuickAction(qa);
        }

        if (!GeoDataHandler.getInstance().isPlaceManualEnabled() || GeoDataHandler
                .getInstance().isChooseObjectToConnect()) {
            qa = new QuickAction(this, "2", R.drawable.ic_pencil_blue_48dp, getCustomString(R.string.DH_InputManual));
            qa.setShowSeperator(false);
            bar.addQuickAction(qa);
        }
        if (!GeoDataHandler.getInstance().isChooseObjectToConnect()) {
            qa = new QuickAction(this, "15", R.drawable.ic_navigation_blue, getCustomString(R.string.CYDANIA_CHOOSE_FEATURE_POINT));
            qa.setShowSeperator(false);
            bar.addQuickAction(qa);
        }
        // Delete is offered only while the object has more than one point, so this menu never
        // removes the last remaining point.
        if (GeoDataHandler.getInstance().getCurrentObject().getPoints().size() > 1) {
            qa = new QuickAction(this, "3", R.drawable.ic_close_circle_blue_48dp, getCustomString(R.string.CYDANIA_DELETEPOINT));
            qa.setShowSeperator(false);
            bar.addQuickAction(qa);
        }
        qa = new QuickAction(this, "7", R.drawable.ic_camera_blue_48dp, getCustomString(R.string.CYDANIA_NEWPICTURE));
        qa.setShowSeperator(true);
        bar.addQuickAction(qa);
        bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
            public void onQuickActionClicked(QuickActionWidget widget, int position) {
                switch (widget.getQuickAction(position).getId()) {
                    case "1":

                        Location gpsLoc = GeoDataHandler.getInstance().getGpsLocation();
                        // Collection from the GPS position is refused while the speed or RTK-only
                        // checks block auto collection.
                        if (!isAutoCollectingBlockedBySpeed(gpsLoc) && !isAutoCollectingBlockedByRtkOnly(gpsLoc)) {
                            // Must be set before initGPSLineMode, which uses it to choose between
                            // editing the current object and opening the new-object picker.
                            isEditExisting = true;
                            if (initGPSLineMode()) {
                                // Manual placement is left only when initGPSLineMode had a
                                // position and returned true. Otherwise the current mode stays as
                                // it was.
                                GeoDataHandler.getInstance().setPlaceManualEnabled(false);
                                GeoDataHandler.getInstance().setChooseObjectToConnect(false);
                                mapView.setMyLocationMarker(null, null, true, false);
                                findViewById(R.id.LLMapMeasureInfo).setVisibility(View.GONE);
                                findViewById(R.id.LLMapModeDistanceInfo).setVisibility(View.GONE);
                            }
                        }

                        break;
                    case "2":
                        GeoDataHandler.getInstance().setChooseObjectToConnect(false);
                        // Must be set before initManualLineMode, which branches on it.
                        isEditExisting = true;
                        initManualLineMode();

                        break;
                    case "3":
                        deletePointFromEditableObject(GeoDataHandler.getInstance()
                                .getCurrentObject().getLastPoint());
                        break;
                    case "7":
                        Uri imageUri = takePicture();
                        if (imageUri != null)
                            GeoDataHandler.getInstance().setImageURL(imageUri);
                        break;
                    case "9":
                        showGeoObjectFormRecording(false, GeoDataHandler.getInstance().getCurrentObject());
                        break;
                    case "14":
                        if (GeoDataHandler.getInstance().isChooseObjectPointEnabled()) {
                            Toast.makeText(ActCydania.this, getCustomString(R.string.GEO_MODE_ALREADY_CHOSEN), Toast.LENGTH_SHORT).show();
                        } else {
                            GeoDataHandler.getInstance().setChooseObjectPointEnabled(true);
                            GeoDataHandler.getInstance().getCurrentObject().setMovePointMode(true);
                            initMapControls();
                            mapView.drawTmpMarker(GeoDataHandler.getInstance().getCurrentObject().getFirstPoint(), getResources().getColor(R.color.Orange));
                        }
                        break;
                    case "15":
                        // Toggles object-to-connect selection. The menu is rebuilt on the next
                        // open, so the Position and Manual entries follow the new state.
                        GeoDataHandler.getInstance().setChooseObjectToConnect(!GeoDataHandler.getInstance().isChooseObjectToConnect());
                        break;
                }
            }
        });
        bar.show(view);
    }

    /**
     * Menu for parallel-line mode: add a category, set the line distance, or end the mode.
     */
    private void showParallelLineModeMenu(View view) {
        final QuickActionBar bar = new QuickActionBar(this);
        bar.setViewMode(1);
        QuickAction qa = new QuickAction(this, "0", R.drawable.ic_plus_circle_blue_36dp, getCustomString(R.string.CATEGORY_ADD));
        qa.setShowSeperator(false);
        bar.addQuickAction(qa);
        qa = new QuickAction(this, "1", R.drawable.ic_settings_ethernet_blue_36dp, getCustomString(R.string.CYDANIA_DISTANCE));
        qa.setShowSeperator(false);
        bar.addQuickAction(qa);
        qa = new QuickAction(this, "2", R.drawable.ic_close_circle_blue_36dp, getCustomString(R.string.GEOLANITS_END_MODE));
        qa.setShowSeperator(false);
        bar.addQuickAction(qa);
        bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
            public void onQuickActionClicked(QuickActionWidget widget, int position) {
                switch (widget.getQuickAction(position).getId()) {
                    case "0":
                        showCategoryPickerForMultiLineMode();
                        break;
                    case "1":
                        final PickerDialogHandler.PlusMinusPickerDialog ppd = PickerDialogHandler.PlusMinusPickerDialog.newInstance(new PickerDialogHandler.OnTextPickedListener() {
                            @Override
                            public void onTextPicked(String text) {
                                // Empty input and values of zero or less are ignored, and the
                                // stored distance is kept.
                                if (!TextUtils.isEmpty(text)) {
                                    if (Double.valueOf(text) > 0) {
                                        // the distance is stored in meters
                                        float dist = ParserHelper.parseFloat(text, 0);
                                        // Imperial input is converted so the stored distance is
                                        // always in meters. For example, 10 ft is stored as 3.048
                                        // m.
                                        if (UnitHelper.getCurrentSetUnit(ActCydania.this) == UnitHelper.Unit.Imperial) {
                                            dist = (float) UnitHelper.footToMeter(dist);
                                        }
                                        GeoDataHandler.getInstance().setParallelLineDistance(dist);
                                        initMapControls();
                                        // The edit layer is cleared before redrawing so the old
                                        // parallel lines do not remain next to the ones for the
                                        // new distance.
                                        mapView.clearLayerData("editLayer");
                                        mapView.drawObjectOverlay(GeoDataHandler.getInstance().getCurrentObject());
                                    }
                                }
                            }
                        });
                        ppd.setType(2);
                        ppd.setNumComma(2);
                        ppd.setNumPickers(4);

                        ppd.setText(String.valueOf(UnitHelper.ensureUnits(GeoDataHandler.getInstance().getParallelLineDistance(), UnitHelper.getCurrentSetUnit(ActCydania.this))));
                        ppd.setHeaderText(getCustomString(R.string.CYDANIA_DISTANCE) + " (" + UnitHelper.lengthUnit(UnitHelper.getCurrentSetUnit(ActCydania.this)) + ")");
                        ppd.setHeaderIcon(R.drawable.ic_settings_ethernet_white_36dp);
                        showFragment(ppd, "distance_picker", false, false);
                        break;
                    case "2":
                        // A null category list ends parallel-line mode. The overlay is then
                        // redrawn without the parallel lines, and the button is reset to its
                        // inactive look.
                        GeoDataHandler.getInstance().setParallelLineCats(null);
                        mapView.clearLayerData("editLayer");
                        mapView.drawObjectOverlay(GeoDataHandler.getInstance().getCurrentObject());
                        initMapControls();
                        findViewById(R.id.MapParallelLines).setBackgroundResource(R.drawable.button_round_trans);
                        break;

                }
            }
        });
        bar.show(view);
    }


    /**
     * Menu for pictures: show the recorded pictures or take a new one. A new image URL is stored
     * only when takePicture returns a URI.
     */
    private void initPictureMenu(View view) {
        final QuickActionBar bar = new QuickActionBar(this);
        bar.setAlternateContentView(R.layout.quick_action_bar2);
        bar.setViewMode(4);

        QuickAction qa;

        qa = new QuickAction(this, "0", R.drawable.ic_information_blue_48dp, getCustomString(R.string.Menu_ActView));
        qa.setShowSeperator(false);
        bar.addQuickAction(qa);

        qa = new QuickAction(this, "1", R.drawable.ic_camera_blue_48dp, getCustomString(R.string.CYDANIA_NEWPICTURE));
        qa.setShowSeperator(true);
        bar.addQuickAction(qa);

        bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
            public void onQuickActionClicked(QuickActionWidget widget, int position) {
                switch (widget.getQuickAction(position).getId()) {
                    case "0":
                        showRecordedPicturesDialog();
                        break;
                    case "1":
                        Uri imageUri = takePicture();
                        if (imageUri != null)
                            GeoDataHandler.getInstance().setImageURL(imageUri);
                        break;

                }
            }
        });
        bar.show(view);
    }

    /**
     * Enters manual placement. It edits the current object when isEditExisting is set and an
     * object exists; otherwise it opens the picker for a new object.
     */
    private void initManualLineMode() {
        GeoDataHandler.getInstance().setPlaceManualEnabled(true);
        mapView.clearLayer("tmpLayer");
        if (isEditExisting && GeoDataHandler.getInstance().getCurrentObject() != null) {

            // The marker starts at the point being moved in move-point mode, and at the map center
            // otherwise.
            mapView.setMyLocationMarker(
                    GeoDataHandler.getInstance().getCurrentObject().isMovePointMode() ? GeoDataHandler.getInstance().getCurrentObject().getCurrentGeoPoint() : mapView.getMapCenterCoordinate(),
                    getResources().getDrawable(R.drawable.ic_location_orange), true, true);

            // Objects that are not points are edited in line mode. All others are placed as a
            // single object.
            if (GeoDataHandler.getInstance().getCurrentObject().isEditableNonPoint()) {
                GeoDataHandler.getInstance().setLineModeEnabled(true);
            } else {
                GeoDataHandler.getInstance().setPlaceObjectEnabled(true);
            }
            if (GeoDataHandler.getInstance().getCurrentObject().isEditablePoint())
                GeoDataHandler.getInstance().getCurrentObject().setMovePointMode(true);


            // With several linked categories the user chooses one. With exactly one it is assigned
            // directly. With none, or when the chooser is cancelled, the linked category id is
            // left unchanged.
            if (GeoDataHandler.getInstance().getLinkedGeoObjectCategoriesForCategory(GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getCategory_id()).size() > 1) {
                showLinkedObjectListChooser(false, GeoDataHandler.getInstance().getGeoObjectCategoryForCurrentGeoObject(), new GeoObjectDialogs.IOnGeoObjectCategoryPickedListener() {
                    @Override
                    public void onGeoObjectCategoryPicked(GeoObjectCategory category) {
                        GeoDataHandler.getInstance().getCurrentObject().setLinkedCategoryId(category.getId());

                    }

                    @Override
                    public void onGeoObjectCategoryPickerCanceled() {

                    }
                });
            } else if (GeoDataHandler.getInstance().getLinkedGeoObjectCategoriesForCategory(GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getCategory_id()).size() == 1) {
                GeoDataHandler.getInstance().getCurrentObject().setLinkedCategoryId(GeoDataHandler.getInstance().getLinkedGeoObjectCategoriesForCategory(GeoDataHandler.getInstance()
                        .getCurrentObject().getGeoObject().getCategory_id()).get(0).getId());
            }
            if (GeoDataHandler.getInstance().getCurrentObject().isEditableNonPoint()) {

                // Draws the segment from the object to the marker so the next point can be
                // previewed.
                drawLineEditOverlay(mapView.getMyLocationMarkerPosition());
            }
            // Zooms in to at least level 19 for placement. Closer zoom levels are kept.
            if (mapView.getZoomLevel() < 19)
                mapView.setZoom(19);

            locationFragment.updateViewWithGeopoint(mapView.getMapCenterCoordinate());
            initMapControls();
        } else {
            showNewGeoObjectPickerDialog();
        }

    }

    /**
     * Enters GPS-based placement. It returns false and shows a toast when no GPS position exists;
     * callers use the result to decide whether to leave manual mode.
     */
    private boolean initGPSLineMode() {
        mapView.clearLayer("tmpLayer");
        if (GeoDataHandler.getInstance().hasGpsLocation()) {
            Coordinate gpsLoc = GeoDataHandler.getInstance().getGpsPointFromLocation();
            if (isEditExisting && GeoDataHandler.getInstance().getCurrentObject() != null) {

                if (GeoDataHandler.getInstance().getCurrentObject().isEditableNonPoint()) {
                    GeoDataHandler.getInstance().setLineModeEnabled(true);
                } else {
                    GeoDataHandler.getInstance().setPlaceObjectEnabled(true);
                }
                if (GeoDataHandler.getInstance().getCurrentObject().isEditablePoint())
                    GeoDataHandler.getInstance().getCurrentObject().setMovePointMode(true);


                if (GeoDataHandler.getInstance().getLinkedGeoObjectCategoriesForCategory(GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getCategory_id()).size() > 1) {
                    showLinkedObjectListChooser(false, GeoDataHandler.getInstance().getGeoObjectCategoryForCurrentGeoObject(), new GeoObjectDialogs.IOnGeoObjectCategoryPickedListener() {
                        @Override
                        public void onGeoObjectCategoryPicked(GeoObjectCategory category) {
                            GeoDataHandler.getInstance().getCurrentObject().setLinkedCategoryId(category.getId());

                        }

                        @Override
                        public void onGeoObjectCategoryPickerCanceled() {

                        }
                    });
                } else if (GeoDataHandler.getInstance().getLinkedGeoObjectCategoriesForCategory(GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getCategory_id()).size() == 1) {
                    GeoDataHandler.getInstance().getCurrentObject().setLinkedCategoryId(GeoDataHandler.getInstance().getLinkedGeoObjectCategoriesForCategory(GeoDataHandler.getInstance()
                            .getCurrentObject().getGeoObject().getCategory_id()).get(0).getId());
                }
                if (GeoDataHandler.getInstance().getCurrentObject().isEditableNonPoint()) {
                    mapView.setMyLocationMarkerPos(gpsLoc);
                    // Preview line from the last recorded point to the current GPS position.
                    mapView.drawLine(GeoDataHandler.getInstance().getCurrentObject().getLastPoint(), gpsLoc, getResources().getColor(R.color.Orange), 3, true);
                }
                if (mapView.getZoomLevel() < 19)
                    mapView.setZoom(19);

                initMapControls();
            } else {
                showNewGeoObjectPickerDialog();
            }
            // Centers the map on the GPS position, both when editing and when a new object is
            // being picked.
            setMyMapPosition(gpsLoc);
            return true;
        } else {
            Toast.makeText(this, getCustomString(R.string.MAP_NO_POS), Toast.LENGTH_SHORT).show();
            return false;
        }

    }

    /**
     * Clears the current object and every edit, measure, stake and recording mode, and resets
     * depth to 0. Drawn layers and segment labels are removed only when removeAllObjects is true.
     */
    private void resetAllEditModes(boolean removeAllObjects) {
        GeoDataHandler.getInstance().setCurrentObject(null);
        mapView.setMyLocationMarker(null, null, true, false);
        GeoDataHandler.getInstance().setLineModeEnabled(false);
        GeoDataHandler.getInstance().setPlaceManualEnabled(false);
        GeoDataHandler.getInstance().setPlaceObjectEnabled(false);
        GeoDataHandler.getInstance().setChooseObjectPointEnabled(false);
        GeoDataHandler.getInstance().setMeasureEnabled(false);
        GeoDataHandler.getInstance().setChooseObjectToConnect(false);
        GeoDataHandler.getInstance().setParallelLineMode(false);
        GeoDataHandler.getInstance().setParallelLineCats(null);
        GeoDataHandler.getInstance().setAutoRecording(false);
        GeoDataHandler.getInstance().setStakeModeEnabled(false);
        GeoDataHandler.getInstance().setCurrentDepth(0);
        isEditExisting = false;
        if (removeAllObjects) {
            mapView.clearLayerData("tmpLayer");
            mapView.clearLayerData("editLayer");
            clearSegmentsDistanceLineLables();

        }
        initMapControls();
    }

    /**
     * Starts a background check of whether the map needs redrawing for the new viewport. It is
     * skipped until data is loaded and while a check or draw is running. The zoom badge is updated
     * on every call, and the method always returns false.
     */
    public boolean onMapZoom(final BoundingBox box) {

        if (GeoDataHandler.getInstance().isDataLoaded() && !isCheckRunning && !isGeoDrawRunning) {
            isCheckRunning = true;


            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // restart the redraw check for the new map viewport
                        if (mapRedrawCheckerTask != null
                                && mapRedrawCheckerTask.getStatus() == AsyncTask.Status.RUNNING)
                            mapRedrawCheckerTask.cancel(true);
                        // A null box falls back to the current map center.
                        mapRedrawCheckerTask = new MapRedrawCheckerTask(
                                box != null ? box.getCenterPoint() : mapView.getMapCenterCoordinate());
                        // Runs on the thread pool so the check does not wait behind other
                        // AsyncTasks on the default serial executor.
                        mapRedrawCheckerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        // The distance line depends on the zoom level, so it is removed and
                        // redrawn only when measuring is linked to the GPS position.
                        mapView.clearLayerData("distanceLayer");
                        try {
                            if (GeoDataHandler.getInstance().isMeasureEnabled() && GeoDataHandler.getInstance().isMeasureLinkPosition()) {
                                Coordinate fromLoc = GeoDataHandler.getInstance().getGpsPointFromLocation();
                                mapView.drawDistanceLine(fromLoc, mapView.getToMarkerPos(), mapView.getZoomLevel());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }


        }
        updateZoomLevelBadge();
        return false;
    }


    private boolean isValidLocation(Location location) {
        // Null and an exact 0/0 fix are both rejected, since && binds tighter than ||. Unless a
        // Trimble receiver is feeding with the TMM setting on, rejection also clears all location
        // state and rebuilds the map controls.
        if (location == null || location.getLatitude() == 0 && location.getLongitude() == 0) {
            if (GeoDataHandler.getInstance()
                    .isLocationTrimbleReceiving()
                    && MomentApp
                    .getBooleanSetting(
                            "LOCATION_TRIMBLE_TMM",
                            ActCydania.this)) {
                // While Trimble is receiving, an empty fix is only ignored, so location state and
                // the GPS marker stay as they are.
                return false;
            } else {
                disableMyLocation();
                initMapControls();
                return false;
            }
        } else {
            boolean validProvider = false;
            String provider = location.getProvider();

            // Branches are tried in order and the first match decides. A "trimble" or "ppm10xx"
            // provider is accepted by name alone when its setting is on, before any NMEA check.
            if ("trimble".equals(provider) && MomentApp.getBooleanSetting("LOCATION_TRIMBLE_TMM", this)) {
                validProvider = true;
            } else if ("ppm10xx".equals(provider) && MomentApp.getBooleanSetting("LOCATION_PPM_COMMANDER", this)) {
                validProvider = true;
            } else if (MomentApp.getBooleanSetting("LOCATION_NMEA", this) &&
                    GeoDataHandler.getInstance().isLocationNMEAReceiving() &&
                    BluetoothDataHandler.getInstance().isBluetoothUp() && BluetoothDataHandler.getInstance().getConnectedBluetoothDevice() != null &&
                    BluetoothDataHandler.getInstance().isPositionProvider()) {
                // Bluetooth NMEA fixes count only when the provider belongs to one of the
                // connected devices.
                validProvider = BluetoothDataHandler.getInstance().checkLocationIsFromConnectedDevices(provider);
            } else if (genericNMEA != null) {
                // With the generic NMEA receiver active, only the NMEA type name or "rover" is
                // accepted. Every other provider is rejected without the fallback check below.
                if (provider.equals(AbstractBluetoothGeoDevice.Type.NMEA.name()) || provider.equals("rover")) {
                    validProvider = true;
                }
            } else {
                validProvider = GeoDataHandler.getInstance().isValidGPSProvider(location);
            }
            return validProvider;
        }
    }

    /**
     * Defaults for the overloads: no sensor record, index -1 (append), depth check on, not an
     * edit.
     */
    private void handleNewGeoPoint(GeoObjectView goView, Coordinate point, int recordMode) {
        handleNewGeoPoint(goView, point, null, recordMode);
    }

    private void handleNewGeoPoint(GeoObjectView goView, Coordinate point, int recordMode, int index) {
        handleNewGeoPoint(goView, point, null, recordMode, index, true, false);
    }

    private void handleNewGeoPoint(GeoObjectView goView, Coordinate point, int recordMode, int index, boolean isEditPoint) {
        handleNewGeoPoint(goView, point, null, recordMode, index, true, isEditPoint);
    }

    private void handleNewGeoPoint(GeoObjectView goView, Coordinate point, ExtendedSensorRecord extendedSensorRecord, int recordMode) {
        handleNewGeoPoint(goView, point, extendedSensorRecord, recordMode, -1, true, false);
    }

    private void handleNewGeoPoint(GeoObjectView linkedGO, Coordinate point, ExtendedSensorRecord extendedSensorRecord, int reccordMode, int index, boolean checkDepth, boolean isEditPoint) {
        ExtendedSensorRecord updatedRecord = extendedSensorRecord;
        // for GPS recording modes, go on with an average-position calculation dialog
        if (isGpsRecordingMode(reccordMode) && PreferenceHelper.getInt(this, "GEO_AVERAGE_POINT_COUNT_ON_EDIT", 0) > 1) {
            if (GeoDataHandler.getInstance().getAverageFromCoordinateList(this) != null) {
                // calculations of average-position finished
                point = GeoDataHandler.getInstance().getAverageFromCoordinateList(this);
                GeoDataHandler.getInstance().setCoordinateList(null);
                isAveragePointCalculation = false;
            } else if (point != null) {
                // calculation of average-position initialized
                initAveragePositionCalculationDialog(point);
                return;
            }
        }
        if (point == null) {
            GeneralDialogs.InfoDialog.newInstance(getCustomString(this, cydania.g360.R.string.action_not_possible),
                    getCustomString(this, cydania.g360.R.string.could_not_process_point)).show(getSupportFragmentManager(), "frag_no_point");
            return;
        }

        // init new linked GeoObjectView (if parent object, has a linked category)
        GeoObjectView linkedObjectForm = linkedGO.getLinkedGeoObjectView();
        // A linked object is created only for new points, only once per parent, and only when the
        // parent's category names a linked category. It starts with the same first point and the
        // parent's id as parent.
        if (!isEditPoint && linkedObjectForm == null && linkedGO.getLinkedCategoryId() != null) {
            GeoObjectCategory linkedCategory = GeoDataHandler.getInstance().getGeoObjectCategoryById(linkedGO.getLinkedCategoryId());

            // only create a linked geo object for an active category
            if (linkedCategory.isActive()) {
                GeoObject linkedObject = GeoObjectView.createGeoObjectFromCategory(linkedCategory);
                linkedObject.setParent_oid(linkedGO.getObjectId());
                linkedObjectForm = new GeoObjectView(linkedObject);
                linkedObjectForm.addPointToObject(point);
                linkedGO.setLinkedGeoObjectView(linkedObjectForm);
            }
        }

        // This check may abort the recording. No point has been added to the parent yet at that
        // stage, though a linked object created above stays attached.
        if (checkDepth && !checkDepthRecording(linkedGO, point, extendedSensorRecord, reccordMode, index, isEditPoint))
            return;

        Location currentLocation = GeoDataHandler.getInstance().getGpsLocation();
        if (isGpsRecordingMode(reccordMode) && currentLocation != null) {
            updatedRecord = setSensorRecordData(currentLocation, extendedSensorRecord);
        }

        // An index of -1 appends. Any other index inserts a new point or, when editing, replaces
        // the point there.
        if (index != -1) {
            if (!isEditPoint) {
                linkedGO.addPointToObject(point, index);
            } else {
                // if new point is an edited one then check if here is a linked geoobject in store as well and update first its point list otherwise the update points will not be saved
                updateParentObject(linkedGO.getGeoObject(), linkedGO.getPoints().get(index), point);
                if (linkedGO.hasLinkedCategory()) {
                    List<GeoObjectView> storedLinkedObjects = GeoDataHandler.getInstance().getGeoObjectsForParentObject(linkedGO.getObjectId());
                    if (storedLinkedObjects != null && storedLinkedObjects.size() > 0) {
                        for (GeoObjectView storedLinkedObj : storedLinkedObjects) {
                            // update coordinates, search for right geoobjectview which includes the edited point
                            if (storedLinkedObj.hitsPoint(linkedGO.getPoints().get(index))) {
                                storedLinkedObj.addPointToObject(point);
                                DaoFactory.getInstance().createGeoObjectDao().save(storedLinkedObj.getGeoObject());
                                // Only the first stored linked object that contains the old point
                                // is moved and saved.
                                break;
                            }
                        }
                    }
                }
                linkedGO.replacePoint(point, index);
            }
        } else {
            linkedGO.addPointToObject(point);
        }

        // The category is read from the parent's category id and is handed to finishGeoPoint.
        GeoObjectCategory boundCategory = GeoDataHandler.getInstance().getGeoObjectCategoryById(linkedGO.getGeoObject().getCategory_id());

        float depth = GeoDataHandler.getInstance().getCurrentDepth();

        if (linkedGO.isEditablePoint()) {
            // A sensor depth of exactly 0 is treated as missing and falls back to the current
            // depth.
            if (updatedRecord != null && updatedRecord.depth_m != 0) {
                linkedGO.getGeoObject().setDepth(updatedRecord.depth_m);
            } else {
                linkedGO.getGeoObject().setDepth(depth);
            }
            linkedGO.setSensorRecordData(extendedSensorRecord, updatedRecord, GeoDataHandler.getInstance().getDeviceRecord());
        } else {
            linkedGO.setSensorRecordData(null, GeoDataHandler.getInstance().getDeviceRecord());
        }

        // handle accuracy and antenna height specifically for different recording modes
        if (isGpsRecordingMode(reccordMode)) {
            if (point.getAccuracy() != 0 && linkedGO.getGeoObject().isPointType()) { // only points
                linkedGO.setAccuracyForObject(point.getAccuracy());
            }

            if (GeoDataHandler.isAntennaHeightEnabled(this)) {
                linkedGO.setAntennaHeightForObject(this);
            }
        } else {
            // Non-GPS modes never keep accuracy or antenna height.
            linkedGO.setAccuracyForObject(0);
            linkedGO.getGeoObject().setAntenna_height(0);
        }
        // set recording mode
        linkedGO.setRecordModeForObject(reccordMode, this);

        // if it an already existing geo object and was edited, then set a modified date
        if (isEditExisting) {
            // Editing an existing object clears its main address and stamps modification time and
            // user. The history entry below then records changed points instead of creation.
            linkedGO.getGeoObject().setMain_address_oid(null);
            linkedGO.getGeoObject().setDate_modified(Controller.get().clock_getCurrentTimeMillis());
            linkedGO.getGeoObject().setModifiedBy(ResourceDataHandler.getInstance().getParkey());
        }

        Construction construction = GeoDataHandler.getInstance().getCurrentConstruction();

        // save geo object
        if (reccordMode != 3 || (construction != null && construction.isAddLinePointMode())) {
            DaoFactory.getInstance().createGeoObjectDao().save(linkedGO.getGeoObject());

            if (isEditExisting) {
                DaoFactory.getInstance().createEntityHistoryDao().save(linkedGO.getGeoObject().createEntityHistoryEntry(EntityHistoryEntry.GEOOBJECT_POINTSHAVECHANGED));
            } else {
                DaoFactory.getInstance().createEntityHistoryDao().save(linkedGO.getGeoObject().createEntityHistoryEntry(EntityHistoryEntry.ENTITY_CREATE));
            }

            GeoDataHandler.getInstance().addGeoObjectView(linkedGO);
        }

        // if autorecording, then store last point
        if (GeoDataHandler.getInstance().isAutoRecording()) {
            GeoDataHandler.getInstance().setLastRecordingPoint(point);
        }

        // save the linked geo object form
        if (linkedObjectForm != null) { // if category was specified to yield additional geo object
            GeoObject linkedGeoObject = linkedObjectForm.getGeoObject();

            // set depth-data on linked geo object
            if (updatedRecord != null && updatedRecord.depth_m != 0) {
                linkedGeoObject.setDepth(updatedRecord.depth_m);
            } else {
                linkedGeoObject.setDepth(depth);
                // Without a sensor depth, the current depth moves to the linked object and the
                // parent's depth is reset to 0. The parent was already saved above, so this 0 only
                // reaches storage with a later save of the parent.
                linkedGO.getGeoObject().setDepth(0);
            }
            linkedObjectForm.setSensorRecordData(extendedSensorRecord, updatedRecord, GeoDataHandler.getInstance().getDeviceRecord());

            if (isGpsRecordingMode(reccordMode) && point.getAccuracy() != 0 && linkedGeoObject.isPointType()) {
                linkedObjectForm.setAccuracyForObject(point.getAccuracy());
            } else {
                linkedObjectForm.setAccuracyForObject(0);
            }

            if (GeoDataHandler.isAntennaHeightEnabled(this) && isGpsRecordingMode(reccordMode)) {
                linkedObjectForm.setAntennaHeightForObject(this);
            } else {
                linkedGeoObject.setAntenna_height(0);
            }

            // set recording mode
            linkedObjectForm.setRecordModeForObject(reccordMode, this);

            // set date modified
            linkedObjectForm.getGeoObject().setDate_modified(Controller.get().clock_getCurrentTimeMillis());

            // add linked geo object to the loaded geo objects
            GeoDataHandler.getInstance().getGeoObjects().add(linkedObjectForm);

            // if an existing geo object was edited, reset its main address
            if (isEditExisting) {
                linkedGeoObject.setMain_address_oid(null);
            }

            // save geo object
            if (reccordMode != 3 || GeoDataHandler.getInstance().getCurrentDepth() != 0 || (construction != null && construction.isAddLinePointMode())) {
                DaoFactory.getInstance().createGeoObjectDao().save(linkedGeoObject);

                if (isEditExisting) {
                    DaoFactory.getInstance().createEntityHistoryDao().save(linkedObjectForm.getGeoObject().createEntityHistoryEntry(EntityHistoryEntry.GEOOBJECT_POINTSHAVECHANGED));
                }
            }

            // start form-dialog over mandatory-form (after this procedure is finished)
            if (GeoDataHandler.getInstance().requireMandatoryAttributesForGeoObject(linkedObjectForm)) {
                showGeoObjectFormRecording(true, linkedObjectForm);
                // The reference is kept so the mandatory form can be completed after this
                // procedure ends.
                linkedObjectFormRecording = linkedObjectForm;
            }
        }

        finishGeoPoint(linkedGO, point, reccordMode, boundCategory, construction);
    }

    private void disableMyLocation() {
        // Clearing the fix and every receiving flag, on both the update manager and the handler,
        // keeps the status bar and settings dialog consistent.
        GeoDataHandler.getInstance().setGpsLocation(null);
        updateLocationFragment(null);

        mapView.removeGPSMarker();

        GeoDataHandler.getInstance().getLocationUpdateManager().setLocationManagerReceiving(false);
        GeoDataHandler.getInstance().getLocationUpdateManager().setNMEAReceiving(false);
        GeoDataHandler.getInstance().getLocationUpdateManager().setTrimbleReceiving(false);
        GeoDataHandler.getInstance().getLocationUpdateManager().setPPM10xxReceiving(false);
        GeoDataHandler.getInstance().setLocationManagerReceiving(false);
        GeoDataHandler.getInstance().setLocationNMEAReceiving(false);
        GeoDataHandler.getInstance().setLocationTrimbleReceiving(false);
        GeoDataHandler.getInstance().setLocationPPMReceiving(false);

        updateSettingsLocationStatus();

        if (locationFragment != null) {
            locationFragment.setIsTrimble(false);
        }
    }

    private void setMyMapPosition(Coordinate myLoc) {
        float radius = 0;
        int ringColor = 0;
        int squareColor = 0;
        boolean showCircleRadius = false;

        // Mode 1 draws the fixed recording-distance radius in accent colours. Otherwise, with no
        // simulation and the radius preference on (default true), it draws the fix accuracy in its
        // accuracy colour. If neither applies, radius and colours stay 0. The circle is shown only
        // at zoom 19 or more.
        if (cydaniaMode == 1) {
            // get recording accuracy
            showCircleRadius = MomentApp.getBooleanSetting("GEO_DISTANCE_CIRCLE", this) && mapView.getZoomLevel() >= 19;
            radius = GeoDataHandler.getInstance().RECORDING_DISTANCE_ACCURACY;
            ringColor = getResources().getColor(cydania.g360.R.color.accentColor);
            squareColor = getResources().getColor(cydania.g360.R.color.accentColorTrans);
        } else if (simulation == null && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("GEO_GPS_RADIUS", true)) {
            showCircleRadius = MomentApp.getBooleanSetting("GEO_DISTANCE_CIRCLE", this) && mapView.getZoomLevel() >= 19;
            // set own radius
            radius = myLoc.getAccuracy();
            ringColor = GeoDataHandler.getInstance().getColorForAccuracy(myLoc);
            squareColor = ringColor;

            String cursor = GeoDataHandler.getInstance().getCursorForAccuracy(myLoc);
            mapView.UpdateLocationMarker(cursor);
        }

        // if showing the own position is disabled, then remove the GPS marker
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("GEO_GPS_SHOW_OWN", true)) {
            mapView.removeGPSMarker();
            return;
        }

        mapView.setGPSMarker(myLoc, GeoDataHandler.getInstance().isMapLockEnabled(), showCircleRadius ? radius : 0, ringColor, squareColor);
    }

    public void updateLocationFragment(Location location) {
        try {
            // A missing status fragment is tolerated, and the view is then simply not updated.
            locationFragment.updateView(location);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    private void updateSettingsLocationStatus() {
        try {
            final GeoObjectDialogs.GeoSettingsDialog setDialog = (GeoObjectDialogs.GeoSettingsDialog) getSupportFragmentManager()
                    .findFragmentByTag("geosettings");
            if (setDialog != null) {
                // Location callbacks can arrive on the location handler thread, so the dialog is
                // updated on the UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        setDialog.updateLocationSourceStatus(
                            GeoDataHandler.getInstance().isLocationTrimbleReceiving(),
                            GeoDataHandler.getInstance().isLocationNMEAReceiving(),
                            GeoDataHandler.getInstance().isLocationManagerReceiving(),
                            GeoDataHandler.getInstance().isLocationPPMReceiving());
                    }
                });
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        } catch (ClassCastException ex) {
            ex.printStackTrace();
        }
    }

    private void animateToObjectBounds(BoundingBox bound) {
        if (bound != null) {
            try {
                // The box is stored before animating, so it is kept even if the animation throws.
                GeoDataHandler.getInstance().setMapBoundingBox(bound);
                GeoDataHandler.getInstance().setMapViewPort(bound);
                mapView.animateToBox(bound);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Start up request for GPS positions
     */
    private void startGpsPositionRequest() {
        // set up LOST location request
        try {
            // LOST is asked for high-accuracy fixes every 1000 ms. Failures there are only logged
            // and do not stop the LocationManager setup.
            LocationRequest request = LocationRequest.create()
                    .setInterval(1000)
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(request, this);
            LocationServices.FusedLocationApi.requestLocationUpdates(request, this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        //setup LocationManager
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        // GPS callbacks are delivered on this background looper, not on the main thread.
        final HandlerThread handlerThread = new HandlerThread("LocationHandlerThread");
        handlerThread.start();
        Looper looper = handlerThread.getLooper();
        // Without fine-location permission, neither GPS updates nor NMEA listeners are registered,
        // but the status timer still starts.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Updates are requested every 100 ms with no minimum distance.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 100, 0, this, looper);

            // NMEA is read from the platform only on a "zeno 20" model with the preference on.
            // From Nougat on, the newer listener is used when set, and the legacy listener
            // otherwise.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("GEO_NMEA_ZENO20", false) && Build.MODEL.equalsIgnoreCase("zeno 20")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    if (nmeaMessageListener != null)
                        locationManager.addNmeaListener(nmeaMessageListener);
                    else
                        locationManager.addNmeaListener(nmeaListenerPreNougat);
                } else {
                    locationManager.addNmeaListener(nmeaListenerPreNougat);
                }
            }
        }

        // start timer that checks the GNSS status
        if (locationUpdateTimer != null)
            locationUpdateTimer.cancel();
        locationUpdateTimer = new Timer();
        locationUpdateTimer.schedule(new GNSSStatusChecker(viewMessageHandler), 100, 10000L);
    }



	/**
	 * Fills the sensor record with the data of the location's provider
	 */
	private ExtendedSensorRecord setSensorRecordData(Location provider,
			ExtendedSensorRecord recordBundle) 
	{
		try {
			Logger.info("SENSOR RECORD FOR TYPE: " +  provider.getProvider() + " SENSOR RECORD: " + (recordBundle != null ? recordBundle.toJson().toString() : null));
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// The provider name picks the device that supplies the record. A Stonex record is refused
		// (null is returned) when the tilt angle is at or above the device's maximum tilt level.
		// When no Stonex instance exists, the tilt is never treated as invalid.
		if (provider.getProvider().equals(
				AbstractBluetoothGeoDevice.Type.STONEX.name())) 
		{
			recordBundle = BluetoothDataHandler.getInstance().getStonex().getSensorRecord();
			if (GeoDataHandler.getInstance().hasGPSLocationTiltData(this)) {
				TiltData tiltData = GeoDataHandler.getInstance().getGPSLocationTiltData();

				Stonex stonex = BluetoothDataHandler.getInstance().getStonex();
				boolean isInvalidTilt = stonex != null && tiltData.getTiltAngle() >= stonex.getMaxTiltLevel();

				if (isInvalidTilt) {
					Toast.makeText(this, getCustomString(R.string.STONEX_ANGLE_RECORDING_BLOCKED),
							Toast.LENGTH_SHORT).show();

					ttsManager.speak(getCustomString(R.string.STONEX_ANGLE_RECORDING_BLOCKED));
					// Returning null here skips the extras below, so the caller gets no record at
					// all for this fix.
					return null;
				} else {
					recordBundle.addTiltData(tiltData);
				}

			}
		} else if (provider.getProvider().equals(
				AbstractBluetoothGeoDevice.Type.TPS.name())) {
			recordBundle = BluetoothDataHandler.getInstance()
					.getGeoDevice(AbstractBluetoothGeoDevice.Type.TPS).getSensorRecord();
		} else if (provider.getProvider().equals(
				AbstractBluetoothGeoDevice.Type.NMEA.name())) {
			GenericNMEA nmea = this.genericNMEA != null ? this.genericNMEA
					: (GenericNMEA) BluetoothDataHandler.getInstance()
					.getGeoDevice(AbstractBluetoothGeoDevice.Type.NMEA);
					if (nmea != null) {
						recordBundle = nmea.getSensorRecord();
						AbstractBluetoothGeoDevice.Type selectedType = AbstractBluetoothGeoDevice.Type.getTypeByName(PreferenceHelper
								.getString(this, "KEY_SELECTED_GPS_TYPE", ""));

						// The device name is overwritten only when RD8200SG is the selected GPS
						// type and a GPS link is up, either through BLE or classic Bluetooth.
						if(selectedType == AbstractBluetoothGeoDevice.Type.RD8200SG && ((this.bleManager != null && this.bleManager.isConnectedCategory("GPS")) || BluetoothDataHandler.getInstance().isBluetoothUp() ))
							recordBundle.deviceName = "RD8200SG";
					}
		}
		// This is a separate if, not part of the chain above, so for ppm10xx a fresh Rover record
		// replaces whatever an earlier branch produced.
		if(provider.getProvider().equals("ppm10xx")){

			recordBundle = new ExtendedSensorRecord(AbstractSensorRecord.Type.Rover);
			recordBundle.deviceName = "ppm10xx"; 
		}

		if(recordBundle != null || provider.getProvider().equals("ppm10xx")){

			Bundle bundle = provider.getExtras();
			if(bundle != null){

				// Bundle.getDouble returns 0.0 for an absent key, so missing raw values are stored
				// as 0 rather than left unset.
				recordBundle.rawAltitude = roundDouble(bundle.getDouble("rawAlt"), 3);
				recordBundle.rawLat = roundDouble(bundle.getDouble("rawLatitude"), 8);
				recordBundle.rawLon = roundDouble(bundle.getDouble("rawLongitude"), 8);
				recordBundle.geoid = roundDouble(bundle.getDouble("geoid"), 3);
				recordBundle.velocity = roundDouble(bundle.getDouble("velocity"), 2);
				recordBundle.dir = roundDouble(bundle.getDouble("dir"), 2);
				recordBundle.geoidAdded = bundle.getBoolean("geoidAdded");

				// The quality extra is used as an ordinal into FIX_QUALITY. A missing key maps to
				// ordinal 0, and a value outside the enum's range throws
				// ArrayIndexOutOfBoundsException.
				int nmeaQualityType = bundle.getInt("quality", 0);
				recordBundle.nmeaQualityType = NTRIP.FIX_QUALITY.values()[nmeaQualityType].name();

				recordBundle.protocols = bundle.getString("protocols");

				recordBundle.rtkAge = bundle.getDouble("diffAge");
				recordBundle.rtkStatus = bundle.getString("rtkStatus");
				recordBundle.gnssSerial = bundle.getString("gnssSerial");

				// When the key is absent, -999.99 is stored as a marker value, and rounding to 3
				// places leaves it unchanged.
				recordBundle.hDop = roundDouble(bundle.getDouble("hdop", -999.99), 3);
				recordBundle.pDop = roundDouble(bundle.getDouble("pdop", -999.99), 3);
				recordBundle.vDop = roundDouble(bundle.getDouble("vdop", -999.99), 3);

				recordBundle.hrms = roundDouble(bundle.getDouble("hrms", -999.99), 3);
				recordBundle.vrms = roundDouble(bundle.getDouble("vrms", -999.99), 3);

				recordBundle.antennaType = bundle.getString("antennaType");
			}

		}

		// toJson may throw, so logging is guarded and can never stop the record from being
		// returned.
		try {
			if(recordBundle != null)
				Log.d(TAG,"SENSOR OBJECT: " + recordBundle.toJson().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return recordBundle;
	}

	/**
	 * BigDecimal.valueOf goes through Double.toString, so 2.675 rounds to 2.68 at 2 places and
	 * 1.23456 rounds to 1.235 at 3 places. NaN or infinite input throws NumberFormatException.
	 */
	private double roundDouble(double val, int decimalPlaces){
		return BigDecimal.valueOf(val).setScale(decimalPlaces, RoundingMode.HALF_UP).doubleValue();
	}

 

	/**
	 * Collect data - handling different modes
	 */
	private void finishGeoPoint(GeoObjectView geoObjectView,
			Coordinate coordinate, int recordingMode, GeoObjectCategory category, Construction constructionObject) 
	{
		// Mode 3 is the value handleNewConstructionPoint passes for constructions not in GPS mode.
		// In this branch the object is only saved, and the construction cleared, in add-line-point
		// mode.
		if (recordingMode == 3 || GeoDataHandler.getInstance().getCurrentConstruction() != null) 
		{
			if (constructionObject != null
					&& constructionObject.isAddLinePointMode()) {
				DaoFactory
						.getInstance()
						.createGeoObjectDao()
						.save(constructionObject.getConstructionObject()
								.getGeoObject());

				resetAllEditModes(true);
				GeoDataHandler.getInstance().setCurrentConstruction(null);
				initGeoObjectLoaderTask();

				doSync();
			}

		} 
		else 
		{
			GeoDataHandler.getInstance().reloadProjectBounds();
			Toast.makeText(this,
					getCustomString(R.string.CYDANIA_NEWPOINT),
					Toast.LENGTH_SHORT).show();
			NotificationHandler.playNotificationSound(this);
			NotificationHandler.doVibrate(this, 500L);

			// manual clicked - release manual mode
			GeoDataHandler.getInstance().setPlaceObjectEnabled(false);
			if (geoObjectView.getGeoObject().isPointType()) 
			{
				// create a taskslot for this geo object if is point mode
				if (cydaniaMode == 1 && !isEditExisting)
				{
					TaskSlot slot = GeoDataHandler.getInstance().getCurrentInspection().createSubTaskForSlot();
					slot.setGeoObjectId(geoObjectView.getGeoObject().getId());
					GeoDataHandler.getInstance().getCurrentInspection().addSubTask(slot);
					DaoFactory.getInstance().createTaskSlotDao().save(slot);
				}

				if (linkedObjectFormRecording == null && GeoDataHandler.getInstance().requireMandatoryAttributesForGeoObject(GeoDataHandler.getInstance().getCurrentObject()) )
				{
					// show dialog to enter form attributes
					showGeoObjectFormRecording(true, GeoDataHandler.getInstance().getCurrentObject());
					// Returning here skips the photo step and the resets at the end, so the place
					// coordinate and auto-recording flag stay set while the form is open.
					return;
				}

				if(!this.isEditExisting){
					eventLogger.logEvent(new CreateFeatureAnalyticsEvent(
							Constants.CREATE_FEATURE_EVENT, geoObjectView));
				}

				((MomentApp) getApplication()).doSync();

				// In parallel-line or auto recording, edit modes are kept and a new object of the
				// same category is started right away.
				if (!GeoDataHandler.getInstance().isParallelLineMode() && !GeoDataHandler.getInstance().isAutoRecording()) //SKIP THIS WHEN IN PARALLEL LINE MODE OR AUTO RECORDING
				{
					// point-type mode
					if (!GeoDataHandler.getInstance().isLineModeEnabled()) {
						findViewById(R.id.LLMapMeasureInfo).setVisibility(View.GONE);
						findViewById(R.id.LLMapModeDistanceInfo).setVisibility(View.GONE);

						resetAllEditModes(true);

						// zoom in final point
						if (category.getMin_zoom() > mapView.getZoomLevel()) {
							mapView.animateToLocation(
									geoObjectView.getCenterPoint(), category.getMin_zoom());
						}
						initGeoObjectLoaderTask();
					}
				} 
				else 
				{
					initGeoObjectLoaderTask();
					initNewObjectForCategory(category);
				}

			} 
			else 
			{
				// line-/polygon-type mode
				GeoDataHandler.getInstance().setLineModeEnabled(true);
				mapView.clearLayerData("editLayer");
				mapView.clearLayerData("tmpLayer");
				// The marker is seeded with the recorded coordinate when it has no position, so
				// the rubber-band line drawn below has an end point.
				if(mapView.getMyLocationMarkerPosition()==null)
				{
					mapView.setMyLocationMarkerPos(coordinate);
				}
				Coordinate currentPoint = GeoDataHandler.getInstance().getGpsPointFromLocation();
				
				mapView.setMyLocationMarker(GeoDataHandler.getInstance().isPlaceManualEnabled() ? 
						mapView.getMyLocationMarkerPosition() : currentPoint, 
								getResources().getDrawable(R.drawable.ic_location_orange), 
								true, true);
				mapView.drawObjectOverlay(geoObjectView,  false, true);
				// This draws a line from the last vertex to the marker, to show the next segment.
				mapView.drawLine(geoObjectView.getLastPoint(),mapView.getMyLocationMarkerPosition());

				geoObjectView.setLinkedGeoObjectView(null);
				// zoom in final point
				if (category.getMin_zoom() > mapView.getZoomLevel()) {
					mapView.animateToLocation(coordinate,
							category.getMin_zoom());
				}
				initMapControls();
				if (linkedObjectFormRecording == null && GeoDataHandler.getInstance().requireMandatoryAttributesForGeoObject(GeoDataHandler.getInstance().getCurrentObject()) )
				
				{
					// show dialog to enter form attributes
					showGeoObjectFormRecording(true, GeoDataHandler.getInstance().getCurrentObject());
					return;
				}
			}

			if (MomentApp.getBooleanSetting("GEO_NEED_PHOTO_ON_NEW_OBJECT", this)) {
				// The current object is set before the camera starts, so the resulting image is
				// attached to this object.
				GeoDataHandler.getInstance().setCurrentObject(geoObjectView);
				Uri photoUri = takePicture();
				if (photoUri != null) {
					GeoDataHandler.getInstance().setImageURL(photoUri);
				}
			}
		}

		// These resets run on every path that reaches the end, construction or not.
		GeoDataHandler.getInstance().setPlaceCoordinate(null);
		GeoDataHandler.getInstance().setAutoRecHandlingPoint(false);
	}

	/**
	 * check for mandatory depth
	 * @return false if the depth dialog was shown, otherwise true
	 */
	private boolean checkDepthRecording(GeoObjectView geoObjectView, final Coordinate coordinate, final ExtendedSensorRecord sensorRecord, final int recordingMode, final int pointIndex, boolean ismovePoint) 
	{
		try 
		{
			GeoObject geoObject = geoObjectView.getGeoObject();
			// A depth of 0 counts as missing. An existing nonzero depth on a type 3 object, or a
			// nonzero sensor depth, satisfies the check without a dialog.
			if((geoObject.getType()==3 && geoObject.getDepth() != 0) 
					|| (sensorRecord != null && sensorRecord.depth_m!= 0 ) ) {
				return true;
			}

			GeoObjectCategory category = GeoDataHandler.getInstance().getGeoObjectCategoryById(geoObjectView.getGeoObject().getCategory_id());

			if(geoObject.getType() ==  3)
			{
				if(category.isDepth_mandatory())
				{
					// Returning false means recording continues only through the depth listener,
					// which carries these same arguments.
					showDepthDialog(geoObjectView, coordinate, sensorRecord, recordingMode, pointIndex, ismovePoint);
					return false;
				}

			}
			// A linked object also needs a depth when its category is type 3 with mandatory depth
			// and its own depth is still 0.
			if(geoObjectView.getLinkedGeoObjectView() != null)
			{
				GeoObjectCategory category_link = GeoDataHandler.getInstance().getGeoObjectCategoryById(geoObjectView.getLinkedCategoryId());
				if(category_link.getGeo_object_type()==3 && category_link.isDepth_mandatory() )
				{
					GeoObjectView geoObjectLinkedView = geoObjectView.getLinkedGeoObjectView();
					if(geoObjectLinkedView != null && geoObjectLinkedView.getGeoObject().getDepth() == 0){
						showDepthDialog(geoObjectView, coordinate, sensorRecord, recordingMode, pointIndex, ismovePoint);
						return false;
					}
				}
			}

		} catch (Exception e) {
			// Any failure, such as a missing category, falls through to true, so a lookup error
			// never blocks recording.
			Logger.warning("Error on Mandatory Depth Calculation", e);
		}

		return true;
	}

	private void showDepthDialog(GeoObjectView geoObjectView, final Coordinate coordinate, final ExtendedSensorRecord sensorRecord, final int recordingMode, final int pointIndex, boolean ismovePoint) {
		// The single listener instance is re-armed with the current arguments, so only the most
		// recent request is carried forward.
		PickerDialogHandler.PlusMinusPickerDialog pickerDialog = PickerDialogHandler.PlusMinusPickerDialog.newInstance(this.depthPickedListener.update(geoObjectView, coordinate, sensorRecord, recordingMode, pointIndex, ismovePoint,this ));
		double dDepth = GeoDataHandler.getInstance().getCurrentDepth();
		double value = UnitHelper.ensureUnits(dDepth, UnitHelper.getCurrentSetUnit(this));
		DecimalFormat df = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));

		pickerDialog.setNumComma(2);
		pickerDialog.setNumPickers(4);
		pickerDialog.setType(2);
		pickerDialog.setText(""+(float) value);
		pickerDialog.setHeaderText(getCustomString(R.string.CYDANIA_DEPTH) + " (" + UnitHelper.lengthUnit(UnitHelper.getCurrentSetUnit(this)) +")");
		pickerDialog.setHeaderIcon(R.drawable.ic_myplace_enabled);
		// The dialog is not cancelable, so recording cannot continue without a depth being picked.
		pickerDialog.setCancelable(false);
		this.showDialogFragment(pickerDialog,"depthDialog");
	}

	/**
	 * initialize the average position dialog to log average gps points for edit of keypoint
	 * @param coordinate
	 */
	private void initAveragePositionCalculationDialog(Coordinate coordinate)
	{
		this.isAveragePointCalculation = true;

		// The list is cleared and seeded with the first coordinate, which is why progress starts
		// at 1. The target count comes from the preference, default 0.
		GeoDataHandler.getInstance().setCoordinateList(null);
		GeoDataHandler.getInstance().addToCoordinateList(coordinate);

		this.averagePositionDialog = GeneralDialogs.SyncProgressDialog.newInstance(PreferenceManager
				.getDefaultSharedPreferences(this).getInt("GEO_AVERAGE_POINT_COUNT_ON_EDIT", 0),
				getCustomString(R.string.GEO_AVERAGE_POINT_CALC), new GeneralDialogs.SyncProgressCancelListener() {

					@Override
					public void onSyncProgressCanceled() {
						// Cancelling discards all collected coordinates and ends averaging.
						GeoDataHandler.getInstance().setCoordinateList(null);
						isAveragePointCalculation = false;
					}
				});

		this.averagePositionDialog
		.setHeaderText(getCustomString(R.string.GPS_AVERAGE_POS_INFO));
		this.averagePositionDialog.setProgress(1);

		this.averagePositionDialog.show(this.getSupportFragmentManager(), "averaqepos");
	}

	/**
	 * With addPoint false, the GPS quality gate is skipped entirely.
	 */
	private void handleNewConstructionPoint(boolean addPoint) {
		final Construction constructionObject = GeoDataHandler.getInstance()
				.getCurrentConstruction();
		final GeoObjectView geoObjectView = GeoDataHandler.getInstance()
				.getCurrentObject();
		final Coordinate clickCoordinate = GeoDataHandler.getInstance().getGpsPointFromLocation();
		final Location loc = GeoDataHandler.getInstance().getGpsLocation();

		if (addPoint) {

			if (constructionObject.isGPSMode()){

				Coordinate averageCoordinate = constructionObject.getConstructionPoint();

				// The point is refused when any of these holds: the accuracy check fails, the
				// tilt check fails, or speed or RTK-only blocks collection.
				if((!checkAccurary(averageCoordinate))
						|| !checkTiltStatus(clickCoordinate)
						|| (isAutoCollectingBlockedBySpeed(loc) || isAutoCollectingBlockedByRtkOnly(loc)) )
				{
					doAlertSoundAndVibrate();
					return;
				}
			}
		}

		if (constructionObject.isAddLinePointMode()) 
		{
			// check if the new point makes the polygon intersect itself
			constructionObject.getConstructionObject().addPointToObject(
					constructionObject.getConstructionPoint());
			// Only objects of type 1 are checked for self-intersection.
			if (constructionObject.getConstructionObject().getGeoObject()
					.getType() == 1
					&& constructionObject.getConstructionObject()
					.hasIntersections()) {
				GeneralDialogs.InfoDialog dialog = GeneralDialogs.InfoDialog.newInstance(new GeneralDialogs.IInfoListener() {

					@Override
					public void onInfoConfirmed() {
						List<GeoObjectCategory> categories = GeoDataHandler.getInstance()
								.getLinkedGeoObjectCategoriesForCategory(geoObjectView.getGeoObject().getCategory_id());
						// A linked category is set automatically only when exactly one exists.
						if(categories.size() == 1)
							constructionObject.getConstructionObject().setLinkedCategoryId(categories.get(0).getId());

						// These arguments must stay identical to those of the call below. The
						// point index is the current index in move mode, the reference index in
						// add-line mode, and -1 otherwise.
						handleNewGeoPoint(
								constructionObject
								.getConstructionObject(),
								constructionObject
								.getConstructionPoint(),
								constructionObject
								.isGPSMode() ? getCurrentRecordingModeForGPS()
										: 3,
										constructionObject
										.isMoveLinePointMode() ? geoObjectView
												.getCurrentPointIndex()
												: constructionObject.isAddLinePointMode() ?
														constructionObject.getReferenceIndex() : -1,
										constructionObject
										.isMoveLinePointMode());
						Toast.makeText(ActCydania.this,
								getCustomString(R.string.CYDANIA_NEWPOINT),
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onInfoDismissed() {
					}
				});
				dialog.setInfoText(getCustomString(R.string.GEO_POLYGON_INTERSECTION));
				dialog.setHeaderText(getCustomString(R.string.GEO_FEATURE_INVALID));
				dialog.setOkText(getCustomString(R.string.Menu_Save));
				dialog.setNokText(getCustomString(R.string.Menu_Cancel));
				this.showDialogFragment(dialog, "infodialog");
				// After this return the point is saved only if the user confirms. Dismissing does
				// nothing.
				return;
			} else {
				constructionObject.getConstructionObject()
				.removeLastPoint();
				List<GeoObjectCategory> categories = GeoDataHandler.getInstance()
						.getLinkedGeoObjectCategoriesForCategory(geoObjectView.getGeoObject().getCategory_id());
				if(categories.size() == 1)
					constructionObject.getConstructionObject().setLinkedCategoryId(categories.get(0).getId());
			}
		}

		handleNewGeoPoint(
				constructionObject.getConstructionObject(),
				constructionObject.getConstructionPoint(),
				constructionObject.isGPSMode() ? getCurrentRecordingModeForGPS()
						: 3,
						constructionObject.isMoveLinePointMode() ? geoObjectView
								.getCurrentPointIndex() : constructionObject.isAddLinePointMode() ?
										constructionObject.getReferenceIndex() : -1,
										constructionObject.isMoveLinePointMode());

		if (constructionObject.isMoveLinePointMode()) {
			geoObjectView.setMovePointMode(false);
			// The index returns to 0, the anchor, after a move.
			geoObjectView.setCurrentPointIndex(0); // reset index for anchor

			Toast.makeText(this,
					getCustomString(R.string.CYDANIA_POINT_MOVED),
					Toast.LENGTH_SHORT).show();
			NotificationHandler.playNotificationSound(this);
			NotificationHandler.doVibrate(this, 500L);
		} else
			Toast.makeText(this, getCustomString(R.string.CYDANIA_NEWPOINT),
					Toast.LENGTH_SHORT).show();

		// In add-line-point mode the construction does not advance here. finishGeoPoint saves the
		// object and clears the construction instead.
		if (!constructionObject.isAddLinePointMode()) {
			constructionObject.handleNewConstructionPoint();
			initMapControls();
			mapView.drawConstructionOverlay();
		}
	}


    /**
     * Records the clicked point on the object linked to the selected object, then either ends the
     * stake task or moves on to the next stake point.
     */
    private void handleStakeOffPoint(GeoObjectView selectedObj, Coordinate clickedPoint) {
        if (selectedObj.hasLinkedCategory()) {
            // Only the first linked category is used, and the list must not be empty when
            // hasLinkedCategory() is true, otherwise get(0) throws.
            GeoObjectCategory cat = GeoDataHandler.getInstance().getLinkedGeoObjectCategoriesForCategory(selectedObj.getGeoObject().getCategory_id()).get(0);
            selectedObj.setLinkedCategoryId(cat.getId());

            // Reads back the id that was just stored, so the lookup uses the same linked category
            // as the one set on the selected object.
            GeoObjectCategory linkedCat = GeoDataHandler.getInstance().getGeoObjectCategoryById(selectedObj.getLinkedCategoryId());
            if (linkedCat != null) {
                //checkIn linked geoObjects
                GeoObjectView linkedGeoObject = null;
                // Only lines and areas have per-point linked objects, so an existing one is reused
                // only when it matches the parent and the current point index.
                if (selectedObj.isEditableNonPoint()) {
                    linkedGeoObject = GeoDataHandler.getInstance().getGeoObjectForParentObjectMatchingIndex(selectedObj.getObjectId(), selectedObj.getCurrentPointIndex());
                }

                //if not exist create new
                if (linkedGeoObject == null) {
                    GeoObjectView newGeoObject = new GeoObjectView(GeoObjectView.createGeoObjectFromCategory(linkedCat));
                    newGeoObject.getGeoObject().setParent_oid(selectedObj.getObjectId());
                    // The new object takes the current point index as its reference so that the
                    // lookup above finds it on the next stake of that point.
                    if (selectedObj.isEditableNonPoint()) {
                        newGeoObject.setReferencePointIndexForObjext(selectedObj.getCurrentPointIndex(), this);
                    }
                    linkedGeoObject = newGeoObject;
                }

                //handle GeoPoint on already created linkedGeoObject
                handleNewGeoPoint(linkedGeoObject, clickedPoint, getCurrentRecordingModeForGPS());

                // A point has only one place to stake, so its task is finished and stake mode ends
                // right after the first recorded point.
                if (selectedObj.isEditablePoint()) {
                    TaskSlot taskSlot = GeoDataHandler.getInstance().getGeoTaskByGeoObjectId(selectedObj.getObjectId(), this);
                    TaskDataHandler.finishTask(taskSlot, 0, this);
                    GeoDataHandler.getInstance().setStakeModeEnabled(false);
                    resetAllEditModes(true);

                    //reload data
                    initGeoObjectLoaderTask();
                } else {
                    // For lines and areas the new result is drawn and added to the loaded objects
                    // before stake mode continues.
                    mapView.drawObjectOverlay(linkedGeoObject);
                    GeoDataHandler.getInstance().getGeoObjects().add(linkedGeoObject);

                    // When initStakeOffMode() returns false, the task is closed the same way as
                    // for a point.
                    if (!initStakeOffMode()) {
                        TaskSlot taskSlot = GeoDataHandler.getInstance().getGeoTaskByGeoObjectId(selectedObj.getObjectId(), this);
                        TaskDataHandler.finishTask(taskSlot, 0, this);
                        GeoDataHandler.getInstance().setStakeModeEnabled(false);
                        resetAllEditModes(true);

                        //reload data
                        initGeoObjectLoaderTask();
                    }
                }
            }
        }
    }

    private void clearDistanceLine() {
        mapView.clearLayerData("tmpLayer");
        mapView.clearLayer("distanceLayer");
        // Mode 1 keeps the map mode info bar visible even after the distance line is cleared.
        if (cydaniaMode != 1) {
            findViewById(R.id.LLMapModeInfo).setVisibility(View.GONE);
        }
    }

    private void clearSegmentsDistanceLineLables() {
        mapView.clearLayerData("tmpLayer");
        mapView.clearLayer("lineDistanceLabels");
    }

    /**
     * The checks run in priority order, and each earlier mode consumes the tap before the later
     * ones see it; every path returns false.
     */
    public boolean onMapPointClicked(Coordinate startPoint, Coordinate endPoint) {
        //if we are in Line editing check if we clicked onan object that can be connected to the currentObject
        if (GeoDataHandler.getInstance().isLineModeEnabled() && GeoDataHandler.getInstance().isChooseObjectToConnect()) {
            // In connect mode the marker snaps to the nearest point of the nearest visible,
            // editable object instead of the raw tap position.
            GeoObjectView connectedObject = GeoDataHandler.getInstance().getClosestObjectFromPoint(startPoint, GeoDataHandler.getInstance().getVisibleAndEditableGeoObjects());
            if (connectedObject != null) {
                Coordinate connectedPoint = connectedObject.getClosestPointFromObject(startPoint);
                updateMyLocationMarker(connectedPoint);
                return false;
            }
        }

        //display a new location on map manually
        if (GeoDataHandler.getInstance().isPlaceManualEnabled() && !GeoDataHandler.getInstance().isChooseObjectPointEnabled()) {
            updateMyLocationMarker(startPoint);
            return false;
        }

        //edit existing, point choose point mode
        if (GeoDataHandler.getInstance().isChooseObjectPointEnabled() && isEditExisting) {
            // Snaps the tap to the nearest vertex of the current object and stores it as the place
            // coordinate. A null result falls through to the later checks.
            Coordinate point = GeoDataHandler.getInstance().getCurrentObject().getClosestPointFromObject(startPoint);
            if (point != null) {
                mapView.clearLayerData("tmpLayer");
                mapView.drawTmpMarker(point, getResources().getColor(R.color.Orange));

                GeoDataHandler.getInstance().setPlaceCoordinate(point);
                return false;
            }
        }

        // Line drawing and object placing take their points from other input, so a plain tap
        // changes nothing here.
        if (GeoDataHandler.getInstance().isLineModeEnabled() ||  GeoDataHandler.getInstance().isPlaceObjectEnabled()) {
            return false;
        }

        //if we are in welding mode to a baseline we do not need to change anything here
        if (GeoDataHandler.getInstance().getCurrentConstruction() != null && GeoDataHandler.getInstance().getCurrentConstruction().hasBaseLine()) {
            return false;
        }

        if (GeoDataHandler.getInstance().isMeasureEnabled()) {
            mapView.handleDistancePointClick(startPoint);
            showDistanceInfo();
        } else {
            //check if we have clicked on an object to obtain detail data
            List<GeoObjectView> objectsList = GeoDataHandler.getInstance().getHitObjects(cydaniaMode, startPoint, (int) mapView.getZoomLevel(), this);

            //if we have no object clicked we deselect any active object
            if (objectsList.size() == 0) {
                lastSelectedObject = null;
                GeoDataHandler.getInstance().setCurrentObject(null);
                clearDistanceLine();
                clearSegmentsDistanceLineLables();
                mapView.refresh();
                initMapControls();
            }

            // if there are no baseLineGeoObjects to select after running the synfra construction
            if (objectsList.size() == 0 && GeoDataHandler.getInstance().getSynfraConstruction() == null) {
                //see if we have an active construction with an baseChain -> if yes, see if we clicked a member of the baseChain
                if (GeoDataHandler.getInstance().getCurrentConstruction() != null) {
                    // Taps that miss every visible object can still select a member of the
                    // construction base line if one lies close enough.
                    GeoObjectView constructionObject = GeoDataHandler.getInstance().getClosestObjectFromPoint(startPoint, GeoDataHandler.getInstance().getSynfraConstructionBaseLineObjects());
                    if (constructionObject != null) {
                        //for now we call directly the onMapObjectsClicked
                        List<GeoObjectView> list = new ArrayList<GeoObjectView>();
                        list.add(constructionObject);
                        onMapObejctsClicked(list);
                        return false;
                    }
                }
                GeoDataHandler.getInstance().setCurrentObject(null);
                clearDistanceLine();
                clearSegmentsDistanceLineLables();
                mapView.clearLayerData("tmpLayer");
                mapView.clearLayerData("editLayer");
                mapView.refresh();
                initMapControls();
            } else {
                if (GeoDataHandler.getInstance().allowSynfraConstruction(this)) {
                    //if we have a reference Line, get all points bellow this line
                    if (GeoDataHandler.getInstance().getSynfraConstruction() != null) {
                        mapView.clearLayer("editLayer");

                        // The construction is redrawn only when the tap hit one of its objects,
                        // and the map then centres on the tap.
                        if (GeoDataHandler.getInstance().getSynfraConstruction().checkHitObject(objectsList, startPoint)) {
                            mapView.animateToLocation(startPoint);
                            GeoDataHandler.getInstance().getSynfraConstruction().drawConstruction(mapView, this);
                        }

                        initMapControls();
                        return false;
                    }

                    //only allow objects that are members of the baseCahin to be selected
                    if (GeoDataHandler.getInstance().getCurrentConstruction() != null) {
                        List<GeoObjectView> selection = new ArrayList<GeoObjectView>();
                        for (GeoObjectView object : objectsList) {
                            // Only base line members are selectable while a construction runs, and
                            // objects of type 3 are excluded.
                            if (object.getGeoObject().getType() != 3 && GeoDataHandler.getInstance().isSynfraConstructionBaseLineObject(object)) {
                                object.getClosestPointFromObject(startPoint);
                                selection.add(object);
                            }
                        }

                        onMapObejctsClicked(selection);
                        return false;
                    }
                }

                onMapObejctsClicked(objectsList);
            }
        }

        return false;
    }

    /**
     * draws a marker to the given location
     */
    private void updateMyLocationMarker(Coordinate geoPoint) {
        long now = System.currentTimeMillis();

        mapView.clearLayerData("tmpLayer");
        Drawable icon = getResources().getDrawable(R.drawable.ic_location_orange);
        mapView.setMyLocationMarker(geoPoint, icon, true, true);

        if (GeoDataHandler.getInstance().isLineModeEnabled()) {
            drawLineEditOverlay(geoPoint);
        }

        locationFragment.updateViewWithGeopoint(geoPoint);
        initMapControls();
    }

    /**
     * Draws the temporary lines from the neighbouring points of the current object to the given position
     */
    private void drawLineEditOverlay(Coordinate tmpPoint) {
        //remove the existing overlays if there are any
        mapView.removeObject("lineDistanceLabels", "id_to_new_point_place");

        // In move-point mode the moved vertex is joined to both of its neighbours. The first
        // vertex has no previous neighbour and the last has no next.
        if (GeoDataHandler.getInstance().getCurrentObject().isMovePointMode()) {
            int selectedPoint = GeoDataHandler.getInstance().getCurrentObject().getCurrentPointIndex();
            if (selectedPoint > 0) {
                mapView.drawLine(GeoDataHandler.getInstance().getCurrentObject().getPoints().get(selectedPoint - 1), tmpPoint, getResources().getColor(R.color.Orange), 3, true);
                drawDistanceSegmentLineEditOverlay(GeoDataHandler.getInstance().getCurrentObject().getPoints().get(selectedPoint - 1), tmpPoint);
            }
            if (selectedPoint < GeoDataHandler.getInstance().getCurrentObject().getPoints().size() - 1) {
                mapView.drawLine(tmpPoint, GeoDataHandler.getInstance().getCurrentObject().getPoints().get(selectedPoint + 1), getResources().getColor(R.color.Orange), 3, true);
                drawDistanceSegmentLineEditOverlay(tmpPoint, GeoDataHandler.getInstance().getCurrentObject().getPoints().get(selectedPoint + 1));
            }
        } else {
            //draw the overlay arrow line
            mapView.drawLine(GeoDataHandler.getInstance().getCurrentObject().getLastPoint(), mapView.getMyLocationMarkerPosition(), getResources().getColor(R.color.Orange), 3, true);
            drawDistanceSegmentLineEditOverlay(GeoDataHandler.getInstance().getCurrentObject().getLastPoint(), mapView.getMyLocationMarkerPosition());
        }
    }

    /**
     * Draws the distance label at the midpoint of the segment, only when the GEO_DISTANCE_LABEL
     * setting is on. It is off by default.
     */
    private void drawDistanceSegmentLineEditOverlay(Coordinate firstPoint, Coordinate tmpPoint) {
        //check the user setting whether distance labels are displayed
        SharedPreferences uPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean editLabel = uPrefs.getBoolean("GEO_DISTANCE_LABEL", false);
        if (editLabel) {
            //the distance of the overlay
            float dist = firstPoint.getDistanceBetween(tmpPoint);
            Coordinate place = firstPoint.getMiddlePoint(tmpPoint);

            Style style = new Style();
            style.addProperty(Style.Property.FillColor, "#F0F0F0");
            style.addProperty(Style.Property.Color, getResources().getColor(R.color.Orange));
            style.addOffset(Style.Property.OffsetX, 4);
            style.addOffset(Style.Property.OffsetY, 4);

            mapView.drawLineDistanceLabel(place, "id_to_new_point_place", style, dist);
        }
    }

    /**
     * One hit selects or connects directly, and several hits open a picker. The view is refreshed
     * in every case.
     */
    private boolean onMapObejctsClicked(List<GeoObjectView> objectsList) {
        Construction currentConstruction = GeoDataHandler.getInstance().getCurrentConstruction();

        if (objectsList != null && objectsList.size() == 1) {
            //we are in connection mode - a tapped on object can be connected to the current object
            if (GeoDataHandler.getInstance().isChooseObjectToConnect()) {
                handleConnectObject(objectsList.get(0));
            } else {
                //we have clicked only on one object
                if (objectsList.get(0) != null) {
                    GeoDataHandler.getInstance().setCurrentObject(objectsList.get(0));
                    handleCurrentObjectClick(false);
                    if (isLandscape && isSidePanelVisible()) {
                        showGeoObjectDetailsDialog();
                    }
                }
            }
        } else if (objectsList != null && objectsList.size() > 1) { //at least 2 objects clicked
            // draw a marker to show the clickLocation
            mapView.setMyLocationMarker(objectsList.get(0).getCenterPoint(), null, false, false);
            //here we display a the objectpicker list of all objects that where clicked
            GeoObjectDialogs.GeoObjectPickerDialog pickerDialog = GeoObjectDialogs.GeoObjectPickerDialog.newInstance(new GeoObjectDialogs.IOnGeoObjectPickedListener() {

                @Override
                public void onGeoObjectPicked(GeoObjectView clickedObject) {
                    if (GeoDataHandler.getInstance().isChooseObjectToConnect()) {
                        handleConnectObject(clickedObject);
                    } else {
                        GeoDataHandler.getInstance().setCurrentObject(clickedObject);
                        handleCurrentObjectClick(false);
                        initMapControls();
                        if (isLandscape) {
                            showGeoObjectDetailsDialog();
                        }
                    }
                }

                @Override
                public void onGeoObjectEditData(GeoObjectView geoObject) {
                    // not used
                }

                @Override
                public void onGeoObjectChangeCategory() {
                    // not used
                }

                @Override
                public void onGeoObjectShowImages() {
                    // not used
                }

                @Override
                public void onGeoObjectTakePicture() {
                    // not used
                }

                @Override
                public void onGeoObjectShowForms() {
                    // not used
                }
            });

            pickerDialog.setItems(objectsList);
            // In landscape the picker stays open after a pick, so that more objects can be picked
            // while the details show beside it.
            pickerDialog.setCloseOnPick(getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
            pickerDialog.setDrawPosition(true);
            pickerDialog.setHeaderIcon(R.drawable.ic_map_marker_white_48dp);
            // Gives a header such as "title (3)" for three hits, with the project info title in
            // mode 4.
            pickerDialog.setHeaderText(cydaniaMode != 4 ? getCustomString(R.string.MAP_GEOOBJECTS) + " (" + (objectsList.size()) + ")" : (getCustomString(R.string.PROJECT_INFO) + " (" + (objectsList.size()) + ")"));

            showFragment(pickerDialog, "objectpicker", false, false);
        } else if (currentConstruction != null && currentConstruction.getReferenceObject() == null &&
                !CollectionHelper.isEmpty(objectsList)) {
        	/*
			 * if there is no selection and there is an active construction
			 * running, set the construction base reference point to this
			 * position (needed for baseline constructions with additional
			 * objects)
			 */
            currentConstruction.setFirstReferencePoint(objectsList.get(0).getCenterPoint());
            mapView.drawConstructionOverlay();
        }

        initMapControls();

        return false;
    }

    /**
     * Called when a geoObject will be set to the highlightedObject
     * Here we can handle what will happen if a single feature is selected by user
     */
    private void handleCurrentObjectClick(boolean zoomToBoundingBox) {
        GeoObjectView currentObject = GeoDataHandler.getInstance().getCurrentObject();

        //if the currently selected object was already selected befor we deselect it
        if (lastSelectedObject != null && currentObject.getObjectId() == lastSelectedObject.getObjectId()) {
            mapView.clearLayerData("tmpLayer");
            mapView.clearLayerData("editLayer");
            GeoDataHandler.getInstance().setCurrentObject(null);
            lastSelectedObject = null;
            clearDistanceLine();
            clearSegmentsDistanceLineLables();
            mapView.refresh();
            initMapControls();
        } else {
            lastSelectedObject = currentObject;

            //we have a selected construction
            Construction currentConstruction = GeoDataHandler.getInstance().getCurrentConstruction();

            //with the current object selected we now can be distributed to any other functionality
            if (currentConstruction != null) {
                if (GeoDataHandler.getInstance().allowSynfraConstruction(this)) {
                    // Type 3 objects give their centre as the reference point. Other objects give
                    // their current point, and choose-point mode is then switched on so that a
                    // later tap can move the point to another vertex.
                    if (currentObject.getGeoObject().getType() == 3) {
                        currentConstruction.setRefPoint(currentObject.getCenterPoint());
                        mapView.drawConstructionOverlay();
                    } else {
                        GeoDataHandler.getInstance().setPlaceCoordinate(currentObject.getCurrentGeoPoint());
                        currentConstruction.setRefPoint(currentObject.getCurrentGeoPoint());
                        mapView.drawConstructionOverlay();
                        GeoDataHandler.getInstance().setChooseObjectPointEnabled(true);
                    }
                    initMapControls();
                    // Returns early, so initConstructionActions is skipped in synfra mode.
                    return;
                } else {
                    //we support two reference objects, the first and the second reference
                    if (currentConstruction.getReferenceObject() == null) {
                        currentConstruction.setReferenceObject(currentObject);
                    } else {
                        currentConstruction.setReferenceObject2(currentObject);
                    }
                }

                //the visibility of the menues depends on many parameters, we made a common methods to handle this
                initConstructionActions();
			/*
			 * either the ref point was just set or the 2nd point for this
			 * reference was just set - but anyway we can now draw the overlay
			 */
                mapView.drawConstructionOverlay();
            } else { //there is no active construction
                if (cydaniaMode == 4) {
                    //set the current project view
                    GeoDataHandler.getInstance().setCurrentProjectView(GeoDataHandler.getInstance().getProjectById(currentObject.getGeoObject().getProjectOid()));
                    showProjectInfoDialog();

                    mapView.animateToLocation(currentObject.getCenterPoint());

                } else if (cydaniaMode == 5) {
                    TaskSlot taskSlot = GeoDataHandler.getInstance().getTaskDataHandler().getTaskSlotById(currentObject.getObjectId());
                    showTaskDetailsDialog(taskSlot, true);

                    mapView.animateToLocation(currentObject.getCenterPoint());
                } else if (currentObject != null) { //if there is an active object
                    mapView.clearLayerData("tmpLayer");
                    mapView.clearLayerData("editLayer");
                    //draw a highlight overlay on this object
                    mapView.drawObjectOverlay(currentObject, cydaniaMode == 1 && GeoDataHandler.getInstance().getSubTaskFromInspections(currentObject.getObjectId()) != null, false);
                    if (zoomToBoundingBox && !currentObject.isBaseMap()) {
                        if (currentObject.getGeoObject().getType() == 3) {
                            // Zooms in to at least level 19 for type 3 objects, but never zooms
                            // out if the map is already closer.
                            if (mapView.getZoomLevel() < 19) {
                                mapView.animateToLocation(currentObject.getHitCenterPoint(), 19);
                            } else {
                                mapView.animateToLocation(currentObject.getHitCenterPoint());
                            }
                        } else if (currentObject.getGeoObject().getType() == 5) {
                            mapView.animateToBox(currentObject.getHitBoundingBox());
                        } else {
                            mapView.animateToBox(currentObject.getBoundingBox());
                        }
                    }
                }
            }
        }
    }

    // show taskdetails
    private void showTaskDetailsDialog(TaskSlot taskSlot, boolean showActions) {
        final TaskDialogHandler.TaskDetailsDialog taskDetailsDialog = TaskDialogHandler.TaskDetailsDialog.newInstance();
        taskDetailsDialog.setActSlot(taskSlot);
        taskDetailsDialog.setGuiHandler(new TaskGuiRenderer(this, null, getLayoutInflater()));
        taskDetailsDialog.setShowActions(showActions);
        // The dialog counts as an in-map dialog in every mode except 5.
        taskDetailsDialog.setInMapDialog(cydaniaMode != 5);
        taskDetailsDialog.setListener(new TaskDialogHandler.TaskActionClickListener() {

            @Override
            public void onTaskActionClicked(int actionId) {
                // The dialog is dismissed before any action runs, including the early return for
                // unfinished forms.
                taskDetailsDialog.dismiss();
                if (actionId == 11) {
                    // Old project and inspection data are cleared before the new inspection is
                    // set, so that nothing stale stays loaded.
                    GeoDataHandler.getInstance().clearProjectData();
                    GeoDataHandler.getInstance().clearInspectionData();
                    GeoDataHandler.getInstance().setCurrentInspection(taskSlot);
                    //we use this to handle the activity data loading
                    GeoDataHandler.getInstance().setDataLoaded(false);
                    //we use this to handle loading of project data and initView
                    cydaniaMode = 3;
                    //load the project
                    GeoDataHandler.getInstance().setCurrentProject(DaoFactory.getInstance().createProjectDao().getById(taskSlot.getTask().getProjectId()));
                    // load the current project if never done before
                    if (!GeoDataHandler.getInstance().isProjectAssigned(taskSlot.getTask().getProjectId())) {
                        loadGeoProjectData(taskSlot.getTask().getProjectId());
                    } else {
                        initActivityData();
                        initDrawerLayout();
                    }
                } else if (actionId == 13) {
                    GeoDataHandler.getInstance().setCurrentProject(taskSlot.getTask().getProject());
                    GeoObjectDialogs.GeoProjectDetailsDialog projectDetailsDialog = GeoObjectDialogs.GeoProjectDetailsDialog.newInstance();
                    showDialogFragment(projectDetailsDialog, "projectInfo", true);
                } else if (actionId == 14) {
                    TaskDataHandler.showTaskGeoObjectList(ActCydania.this, taskSlot);
                } else if (actionId == 8) {
                    //start task forms
                    handleDataRecordingWithForms();
                } else if (actionId == 12) {
                    //show recorded data
                    TaskDataHandler.showRecordedDataDialog(ActCydania.this, taskSlot);
                } else if (actionId == 1) {
                    // actionId is passed on as the new task state. The map is reloaded only when
                    // the state change succeeds.
                    if (GeoDataHandler.getInstance().getTaskDataHandler().setTaskSlotState(taskSlot, actionId, 0, null)) {
                        Toast.makeText(ActCydania.this, getCustomString(R.string.TState_Running) + "!", Toast.LENGTH_SHORT).show();
                        initGeoObjectLoaderTask();
                    }

                } else if (actionId == 2) {
                    // A task with unfinished forms is not finished. The warning offers to open the
                    // forms, and the task state is left unchanged.
                    if (!FormDataHandler.hasAllFormsFinished(ActCydania.this, taskSlot)) {
                        //show warning
                        TaskDialogHandler.TaskFinishMandatoryWarningDialog finishFormWarnDialog = TaskDialogHandler.TaskFinishMandatoryWarningDialog.newInstance(new TaskDialogHandler.OnTaskFinishMandatoryListener() {

                            @Override
                            public void onTaskFinishMandatory() {
                                handleDataRecordingWithForms();
                            }
                        });
                        showDialogFragment(finishFormWarnDialog, "fragment_finishmadatorycheck");
                        return;
                    }

                    if (GeoDataHandler.getInstance().getTaskDataHandler().setTaskSlotState(taskSlot, actionId, 0, null)) {
                        Toast.makeText(ActCydania.this, getCustomString(R.string.TState_Finished) + "!", Toast.LENGTH_SHORT).show();
                        initGeoObjectLoaderTask();
                    }
                }
            }
        });

        showDialogFragment(taskDetailsDialog, "taskdetails");
    }


    /**
     * Picks the form for the active task slot. With several forms the user chooses one, with
     * exactly one it opens directly, and with none the user gets a toast and a spoken notice.
     */
    private void handleDataRecordingWithForms() {
        final List<FormInfo> formInfos = FormDataHandler.getFormInfoForDescriptions(this, GeoDataHandler.getInstance().getTaskDataHandler().getActTaskSlot());
        if(formInfos.size() > 1){
            final TaskDialogHandler.TaskAvailableFormsDialog dialog = TaskDialogHandler.TaskAvailableFormsDialog.newInstance(
                    new TaskDialogHandler.IOnTaskFormDescPickedListener() {
                        @Override
                        public void onTaskShowFormForDesc(final FormDescription formDescription) {
                            FormInfo f = null;
                            for(FormInfo fi : formInfos){
                                // Matches on the description id. Form infos without a description
                                // are skipped.
                                if(fi.getFormDescription() != null && fi.getFormDescription().getId().equals(formDescription.getId())){
                                    f = fi;
                                    break;
                                }
                            }
                            FormInstance fm = FormDataHandler.getFormForTaskAndDescription(f,
                                    GeoDataHandler.getInstance().getTaskDataHandler().getActTaskSlot(),
                                    ((MomentApp)getApplication()).getCurrentDriverAssignmentResourceId(),
                                    ActCydania.this);
                            showForm(fm.getId());
                        }
                    });
            dialog.setActSlot(GeoDataHandler.getInstance().getTaskDataHandler().getActTaskSlot());
            dialog.setForms(formInfos);
            dialog.show(getSupportFragmentManager(), "fragment_taskforms");
        } else if(formInfos.size() == 1){
            // An existing instance is reused, so a new one is created and saved only the first
            // time.
            FormInstance fm = formInfos.get(0).getFormInstance();
            if(fm == null){
                 fm = FormDataHandler.getFormForTaskAndDescription(formInfos.get(0),
                        GeoDataHandler.getInstance().getTaskDataHandler().getActTaskSlot(),((MomentApp)getApplication()).getCurrentDriverAssignmentResourceId(),
                         this);
                Log.d("TASKRUNFORM", "FORM SAVED");
            }
            showForm(fm.getId());
        } else{
            Toast.makeText(this, getCustomString(R.string.TERMIN_NOACTION), Toast.LENGTH_SHORT).show();
            ttsManager.speak(getCustomString(R.string.TERMIN_NOACTION));
        }
    }

    private void showForm(UUID id){
        Log.d("TASKRUNFORM", "SHOWFORM ENTRY CALLED");
        // The app receiver is unregistered before leaving for the form activity.
        unregisterAppReceiver();
        Intent intent =  new Intent(ActCydania.this, ActFormInstance.class);
        Bundle params = new Bundle();
        params.putBoolean("FORMS", true);
        // Carries the id of the form instance to open.
        params.putSerializable("NEXTSTATE", id);
        // TASKID is added only when a task slot is active, so the form activity must cope without
        // it.
        if(GeoDataHandler.getInstance().getTaskDataHandler() != null && GeoDataHandler.getInstance().getTaskDataHandler().getActTaskSlot() != null) {
            params.putSerializable("TASKID", GeoDataHandler.getInstance().getTaskDataHandler().getActTaskSlot().getId());
        }
        isFormCall = true;
        intent.putExtras(params);
        // Request code 15 comes back in onActivityResult and identifies this form launch.
        startActivityForResult(intent, 15);
        Log.d("TASKRUNFORM", "SHOWFORM EXIT REACHED");
    }

    private void deleteEditableObject(String description){
        final GeoObjectView view = GeoDataHandler.getInstance().getCurrentObject();
        if(view != null){
            GeoObjectDialogs.GeoObjectDeleteDialog gd = GeoObjectDialogs.GeoObjectDeleteDialog.newInstance(view, new GeoObjectDialogs.IOnGeoObjectDeleteListener() {
                @Override
                public void onDeleteGeoObject(GeoObjectView view, boolean deleteLinkedAreas) {
                    final GeoObjectView current = GeoDataHandler.getInstance().getCurrentObject();
                    // The flag is set in memory here but written only at the save near the end,
                    // after the linked objects are handled.
                    current.getGeoObject().setActive(false);

                    // In inspection mode the matching subtask is given client status 5 and dropped
                    // from the current inspection's subtask list.
                    if(cydaniaMode == 1 && GeoDataHandler.getInstance().getSubTaskFromInspections(current.getObjectId()) != null){
                        TaskSlot ts = GeoDataHandler.getInstance().getSubTaskFromInspections(current.getObjectId());
                        ts.setClientStatus(5, 0);
                        GeoDataHandler.getInstance().getCurrentInspection().getSubTasks().remove(ts);
                    }

                    if(deleteLinkedAreas){
                        List<GeoObjectView> linkedObjects = GeoDataHandler.getInstance().getGeoObjectsForParentObject(view.getObjectId());
                        GeoObjectView pathGeoObject = GeoDataHandler.getInstance().getGeoObjectById(view.getGeoObject().getParent_oid());
                        // A parent of type 4, 1 or 5 stays active and loses only this object's
                        // center point. A parent of any other type is deactivated along with the
                        // linked objects.
                        if((pathGeoObject != null) && (pathGeoObject.getGeoObject().getType() == 4 || pathGeoObject.getGeoObject().getType() == 1 || pathGeoObject.getGeoObject().getType() == 5)){
                            //don't delete the parent polygon line
                            if(pathGeoObject.isInit() == false){
                                pathGeoObject.initPointsFromJson();
                            }
                            pathGeoObject.removePoint(view.getCenterPoint());
                            DaoFactory.getInstance().createGeoObjectDao().save(pathGeoObject.getGeoObject());
                        } else if(pathGeoObject != null){
                            linkedObjects.add(pathGeoObject);
                        }
                        if(linkedObjects != null && linkedObjects.size() > 0){
                            for(GeoObjectView v : linkedObjects){
                                if(v != null){
                                    v.getGeoObject().setActive(false);
                                    DaoFactory.getInstance().createGeoObjectDao().save(v.getGeoObject());
                                }
                            }
                        }
                    }
                    // The object is saved while still current, and only then removed from the
                    // in-memory list and cleared as current. After that the bounds, controls and
                    // loader are rebuilt.
                    DaoFactory.getInstance().createGeoObjectDao().save(current.getGeoObject());

                    GeoDataHandler.getInstance().getGeoObjects().remove(current);
                    GeoDataHandler.getInstance().setCurrentObject(null);
                    GeoDataHandler.getInstance().reloadProjectBounds();
                    resetAllEditModes(true);
                    initMapControls();
                    initGeoObjectLoaderTask();
                    Toast.makeText(ActCydania.this, getCustomString(R.string.CYDANIA_OBJECT_DELETED), Toast.LENGTH_SHORT).show();
                    ttsManager.speak(getCustomString(R.string.CYDANIA_OBJECT_DELETED));
                    doSync();
                }
            });
            if(description != null && description.isEmpty() == false){
                gd.setTitle(description);
            }
            showFragment(gd, "deleteObject", false, true);
        }
    }

    /**
     * Unlike deleteEditableObject, this leaves the geo object active and unsaved. It only saves
     * the closed subtask and removes it from the inspection.
     */
    private void deleteSubtaskFromTask(String description){

        final GeoObjectView view = GeoDataHandler.getInstance().getCurrentObject();
        if(view != null){
            GeoObjectDialogs.GeoObjectDeleteDialog gd = GeoObjectDialogs.GeoObjectDeleteDialog.newInstance(view, new GeoObjectDialogs.IOnGeoObjectDeleteListener() {
                @Override
                public void onDeleteGeoObject(GeoObjectView view, boolean deleteLinkedAreas) {
                    final GeoObjectView v = GeoDataHandler.getInstance().getCurrentObject();
                    if(cydaniaMode == 1 && GeoDataHandler.getInstance().getSubTaskFromInspections(v.getObjectId()) != null){
                        TaskSlot ts = GeoDataHandler.getInstance().getSubTaskFromInspections(v.getObjectId());
                        // Status 5 is saved at once, so the closed subtask is persisted before the
                        // in-memory removal.
                        ts.setClientStatus(5, 0);
                        DaoFactory.getInstance().createTaskSlotDao().save(ts);
                        GeoDataHandler.getInstance().getCurrentInspection().getSubTasks().remove(ts);
                    }
                    GeoDataHandler.getInstance().setCurrentObject(null);
                    GeoDataHandler.getInstance().reloadProjectBounds();
                    resetAllEditModes(true);
                    initMapControls();
                    initGeoObjectLoaderTask();
                    Toast.makeText(ActCydania.this, getCustomString(R.string.CYDANIA_OBJECT_DELETED), Toast.LENGTH_SHORT).show();
                    ttsManager.speak(getCustomString(R.string.CYDANIA_OBJECT_DELETED));
                    doSync();
                }
            });
            if(description != null && description.isEmpty() == false){
                gd.setTitle(description);
            }
            showFragment(gd, "deleteSubtask", false, true);
        }
    }

    private void deletePointFromEditableObject(final Coordinate point){

        final GeoObjectView view = GeoDataHandler.getInstance().getCurrentObject();
        if(view != null){
            GeoObjectDialogs.GeoObjectDeletePointDialog deleteDialog = GeoObjectDialogs.GeoObjectDeletePointDialog.newInstance(view, point, new GeoObjectDialogs.IOnGeoObjectDeletePointListener() {
                @Override
                public void onDeletePointFromGeoObject(GeoObjectView mView, Coordinate point, boolean deleteLinkedAreas) {
                    GeoObjectView geoView = GeoDataHandler.getInstance().getCurrentObject();
                    // The label lets the loop leave the whole if-block after the first hit. At
                    // most one linked object is deactivated per deleted point.
                    search:
                    if(mView.hasLinkedCategory() && deleteLinkedAreas){
                        List<GeoObjectView> linkedGeoObjects = GeoDataHandler.getInstance().getGeoObjectsForParentObject(geoView.getObjectId());
                       if (linkedGeoObjects != null && linkedGeoObjects.size() > 0) {
                            for (GeoObjectView lGeoObjectView : linkedGeoObjects) {
                                if(lGeoObjectView.hitsPoint(point)){
                                    lGeoObjectView.getGeoObject().setActive(false);
                                    GeoDataHandler.getInstance().removeGeoObjectView(lGeoObjectView);
                                    DaoFactory.getInstance().createGeoObjectDao().save(lGeoObjectView.getGeoObject());
                                    GeoDataHandler.getInstance().getGeoObjects().remove(lGeoObjectView);
                                    break search;
                                }
                            }
                        }
                    }

                    // The point is removed from the edited object whether or not a linked object
                    // was found.
                    geoView.removePoint(point);
                    clearSegmentsDistanceLineLables();
                    DaoFactory.getInstance().createGeoObjectDao().save(geoView.getGeoObject());
                    Toast.makeText(ActCydania.this, getCustomString(R.string.CYDANIA_POINTDELETED), Toast.LENGTH_SHORT).show();
                    ttsManager.speak(getCustomString(R.string.CYDANIA_POINTDELETED));

                    // In line mode editing continues. The overlay is redrawn, and a guide line
                    // runs from the last remaining point to the marker (manual placement) or the
                    // GPS position.
                    if(GeoDataHandler.getInstance().isLineModeEnabled()){
                        mapView.clearLayerData("tmpLayer");
                        mapView.clearLayerData("editLayer");
                        Coordinate myPos = GeoDataHandler.getInstance().getGpsPointFromLocation();
                        mapView.setMyLocationMarker(GeoDataHandler.getInstance().isPlaceManualEnabled() ? mapView.getMyLocationMarkerPosition() : myPos, getResources().getDrawable(R.drawable.ic_location_orange), true, true);
                        mapView.drawObjectOverlay(geoView);
                        mapView.drawLine(GeoDataHandler.getInstance().getCurrentObject().getLastPoint(), GeoDataHandler.getInstance().isPlaceManualEnabled() ? mapView.getMyLocationMarkerPosition() : myPos, getResources().getColor(R.color.Orange), 3, true);
                    } else {
                        GeoDataHandler.getInstance().setCurrentObject(null);
                        mapView.clearLayerData("tmpLayer");
                        mapView.clearLayerData("editLayer");
                        GeoDataHandler.getInstance().setChooseObjectPointEnabled(false);
                        initGeoObjectLoaderTask();
                    }
                    initMapControls();
                }
            });
            showDialogFragment(deleteDialog, "deletepointdialog");
        }
    }

    /**
     * Adds a point from a sensor record to the current object. The checks run in order: a position
     * source, an active object with line or place mode, GPS accuracy, then tilt. Any failed check
     * gives the user feedback and returns.
     */
    private void handleDataCollectorEvent(ExtendedSensorRecord record){
        // A point needs either manual placement or a GPS fix. Without both, nothing is recorded.
        if(!GeoDataHandler.getInstance().isPlaceManualEnabled() && !GeoDataHandler.getInstance().hasGpsLocation()){
            Toast.makeText(this, getCustomString(R.string.T_addressTaskNoPos), Toast.LENGTH_SHORT).show();
            ttsManager.speak(getCustomString(R.string.T_addressTaskNoPos));
            doAlertSoundAndVibrate();
            return;
        }
        if(GeoDataHandler.getInstance().getCurrentObject() != null && (GeoDataHandler.getInstance().isLineModeEnabled() || GeoDataHandler.getInstance().isPlaceObjectEnabled())){

            Coordinate gpsCoord = GeoDataHandler.getInstance().getGpsPointFromLocation();

            //check gps accuracy
            if(GeoDataHandler.getInstance().isPlaceManualEnabled() == false && GeoDataHandler.getInstance().hasGpsLocation() &&
                    gpsCoord.getAccuracy() * 100 > GeoDataHandler.getInstance().ACCURACY_BLOCKER_MAX){
                GeneralDialogs.AutoCloseDialog acd = GeneralDialogs.AutoCloseDialog.newInstance(getCustomString(R.string.MAP_ADD_GEOOBJECTS), R.drawable.info, getCustomString(R.string.GPS_ACCURACY_BLOCKED), 0);
                acd.setBackGround(R.color.DarkerRed);
                acd.setWhiteColor();
                showFragment(acd, "dialog_autoclose", false, false);
                doAlertSoundAndVibrate();
                return;
            }

            //block recording when the tilt angle exceeds the Stonex maximum in TILT_ONLY mode
            if(GeoDataHandler.getInstance().hasGPSLocationTiltData(this)){
                TiltData gpsTiltData = GeoDataHandler.getInstance().getGPSLocationTiltData();
                Stonex stonex = BluetoothDataHandler.getInstance().getStonex();
                if(stonex != null
                        && gpsTiltData.getTiltAngle() >= stonex.getMaxTiltLevel()){
                    TiltRecordingMode tiltrecmode = BluetoothDataHandler.getInstance().getStonex().getTiltRecordingMode();
                    switch (tiltrecmode){
                        case TILT_ONLY:
                            GeneralDialogs.AutoCloseDialog acd = GeneralDialogs.AutoCloseDialog.newInstance(getCustomString(R.string.MAP_ADD_GEOOBJECTS), R.drawable.info, getCustomString(R.string.STONEX_ANGLE_RECORDING_BLOCKED), 0);
                            acd.setBackGround(R.color.DarkerRed);
                            acd.setWhiteColor();
                            showFragment(acd, "dialog_autoclose", false, false);
                            doAlertSoundAndVibrate();
                            ttsManager.speak(getCustomString(R.string.STONEX_ANGLE_RECORDING_BLOCKED));
                            return;
                        default:
                            //proceed
                            break;
                    }
                }
            }

            // Manual placement uses the marker position with recording mode 2. Otherwise the GPS
            // point is used with the mode from getCurrentRecordingModeForGPS.
            handleNewGeoPoint(GeoDataHandler.getInstance().getCurrentObject(),
                    GeoDataHandler.getInstance().isPlaceManualEnabled() ?
                            mapView.getMyLocationMarkerPosition() :
                            gpsCoord,
                    record,
                    GeoDataHandler.getInstance().isPlaceManualEnabled() ?
                            2 :
                            getCurrentRecordingModeForGPS()
            );

        } else {
            // Reached when no object is being edited or neither line nor place mode is on. Unlike
            // the other blocking dialogs, this one has an OK button.
            GeneralDialogs.AutoCloseDialog acd = GeneralDialogs.AutoCloseDialog.newInstance(getCustomString(R.string.MAP_ADD_GEOOBJECTS), R.drawable.info, getCustomString(R.string.CYDANIA_CATEGORY_NEEDED), 0, false);
            acd.setBackGround(R.color.DarkerRed);
            acd.setWhiteColor();
            acd.setButtonText(getCustomString(R.string.T_OK));
            acd.setButtonIcon(R.drawable.ic_check_circle_blue_48dp);
            showFragment(acd, "dialog_autoclose", false, false);
            doAlertSoundAndVibrate();
        }
    }




    /**
     * Shows the details of the current geo object. The callbacks reselect objects, change the
     * category, edit data, show images or forms and take pictures.
     */
    private void showGeoObjectDetailsDialog() {
        GeoObjectView geoObject = GeoDataHandler.getInstance().getCurrentObject();
        // Without a current object no dialog is shown.
        if (geoObject == null) return;

        GeoObjectCategory geoObjectCategory = GeoDataHandler.getInstance().getGeoObjectCategoryById(geoObject.getGeoObject().getCategory_id());

        GeoObjectDialogs.GeoObjectDetailsDialog detailsDialog = GeoObjectDialogs.GeoObjectDetailsDialog.newInstance(geoObject, geoObjectCategory);
        detailsDialog.setMyPosition(GeoDataHandler.getInstance().getGpsPointFromLocation());
        detailsDialog.setListener(new GeoObjectDialogs.IOnGeoObjectPickedListener() {
            @Override
            public void onGeoObjectPicked(GeoObjectView geoObjectView) {
                GeoDataHandler.getInstance().setCurrentObject(geoObjectView);
                ActCydania.this.handleCurrentObjectClick(true);
                ActCydania.this.initMapControls();

                // In landscape the details of the newly picked object are shown at once.
                if (isLandscape)
                    showGeoObjectDetailsDialog();
            }

            @Override
            public void onGeoObjectEditData(GeoObjectView currentObject) {
                showGeoObjectFormRecording(false, currentObject);
            }

            @Override
            public void onGeoObjectChangeCategory() {
                GeoObjectDialogs.GeoObjectCategoryPickerDialog picker = GeoObjectDialogs.GeoObjectCategoryPickerDialog.newInstance(new GeoObjectDialogs.IOnGeoObjectCategoryPickedListener() {
                    @Override
                    public void onGeoObjectCategoryPicked(GeoObjectCategory geoObjectCategory) {
                        // Picking the category the object already has does nothing: no sync, no
                        // toast and no reopened dialog.
                        if(!geoObjectCategory.getId().equals(GeoDataHandler.getInstance().getGeoObjectCategoryForCurrentGeoObject().getId())){
                            GeoDataHandler.getInstance().getCurrentObject().changeCategory(geoObjectCategory);
                            ActCydania.this.doSync();
                            Toast.makeText(ActCydania.this,  R.string.GEOOBJECT_CATEGORY_CHANGED, Toast.LENGTH_SHORT).show();
                            ttsManager.speak(getCustomString( R.string.GEOOBJECT_CATEGORY_CHANGED));
                            // The details dialog is shown again so it reflects the changed
                            // category.
                            showGeoObjectDetailsDialog();
                        }
                    }

                    @Override
                    public void onGeoObjectCategoryPickerCanceled() {

                    }
                });
                picker.setItems(GeoDataHandler.getInstance().getEditableGeoObjectCategoriesByType(GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getType(), ActCydania.this));
                showFragment(picker, "objectlist", false, false);
            }

            @Override
            public void onGeoObjectShowImages() {
                showRecordedPicturesDialog();
            }

            @Override
            public void onGeoObjectShowForms() {
                showRecordedFormsDialog();
            }

            @Override
            public void onGeoObjectTakePicture() {
                // takePicture may return null. Only a non-null URI is stored as the image URL.
                Uri uri = takePicture();
                if (uri != null)
                    GeoDataHandler.getInstance().setImageURL(uri);
            }

            @Override
            public void onGeoObjectCancel() {
                showingGeoObjectDetailDialog = false;
                if(isLandscape && isSidePanelVisible() && sidePanelAnimationHandler() != null)
                    sidePanelAnimationHandler().sendEmptyMessage(130);
            }
        });

        // In landscape the side panel handler gets 131 only while the panel is hidden. On cancel
        // it gets 130 only while the panel is visible.
        if(isLandscape && !isSidePanelVisible() && sidePanelAnimationHandler() != null)
            sidePanelAnimationHandler().sendEmptyMessage(131);

        showFragment(detailsDialog, "geodetails", false, false);
        // Set after the fragment is shown. In this class it is cleared only by onGeoObjectCancel.
        showingGeoObjectDetailDialog = true;
    }

    /**
     * Lets the user pick one of the given objects and makes the pick the current object.
     */
    public void showGeoPickerDialog(List<GeoObjectView> objects) {
        // An empty list only shows a toast. The list itself must not be null.
        if (objects.size() == 0)
            Toast.makeText(this, getCustomString(R.string.GEO_NO_OBJECTS_FOUND), Toast.LENGTH_SHORT).show();
        else {
            GeoObjectDialogs.GeoObjectPickerDialog dialog = GeoObjectDialogs.GeoObjectPickerDialog.newInstance(new GeoObjectDialogs.IOnGeoObjectPickedListener() {
                @Override
                public void onGeoObjectPicked(GeoObjectView geoObjectView) {
                    GeoDataHandler.getInstance().setCurrentObject(geoObjectView);

                    ActCydania.this.handleCurrentObjectClick(true);
                    ActCydania.this.initMapControls();
                }

                @Override
                public void onGeoObjectChangeCategory() {

                }

                @Override
                public void onGeoObjectEditData(GeoObjectView currentObject) {

                }

                @Override
                public void onGeoObjectShowImages() {

                }

                @Override
                public void onGeoObjectShowForms() {

                }

                @Override
                public void onGeoObjectTakePicture() {
                }
            });
            dialog.setItems(objects);
            // Closes after a pick in every orientation but landscape. The search result picker
            // instead closes only in portrait.
            dialog.setCloseOnPick(this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
            dialog.setHeaderIcon(R.drawable.ic_map_marker_white_48dp);
            dialog.setHasSearch(true);
            dialog.setDrawPosition(true);
            // Distances are shown only when a GPS fix exists.
            if (GeoDataHandler.getInstance().hasGpsLocation())
                dialog.setMyPositionForDistance(GeoDataHandler.getInstance().getGpsPointFromLocation());
            dialog.setHeaderText(getCustomString(R.string.CYDANIA_OBJECTINFO));
            showFragment(dialog, "objectlist", false, false);
        }
    }

    /**
     * Opens the first layer visibility list that has entries.
     */
    private void showObjectLayerVisibilityDialog() {

        // Feature classes open first, then basemaps, then map services. The flags tell the dialog
        // which other lists it may switch to. With none of them, only a toast is shown.
        if (isFeatureClassesExist()) {
            showFeatureClassesLayerVisibilityDialog(isBasemapsExist(), isMapServicesExist());
        } else if (isBasemapsExist()) {
            showBasemapLayerVisibilityDialog(isFeatureClassesExist(), isMapServicesExist());
        } else if (isMapServicesExist()) {
            showMapServiceLayerVisibilityDialog(isFeatureClassesExist(), isBasemapsExist());
        } else {
            Toast.makeText(this, getString(R.string.TERMIN_NO_LAYER),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isFeatureClassesExist() {
        return !EntityHelper.listIsNullOrEmpty(GeoDataHandler.getInstance().getFeatureClassesGeoObjectCategories());
    }

    private boolean isBasemapsExist() {
        // True if either basemap categories or vector tiles exist. A null list counts the same as
        // an empty one.
        return !(EntityHelper.listIsNullOrEmpty(GeoDataHandler.getInstance().getBasemapGeoObjectCategories())
                && EntityHelper.listIsNullOrEmpty(GeoDataHandler.getInstance().getCurrentProjectView().getExistVectorTiles(this)));
    }

    private boolean isMapServicesExist() {
        return !EntityHelper.listIsNullOrEmpty(GeoDataHandler.getInstance().getCurrentProjectView().getMapServices());
    }

    /**
     * Lists feature class categories. Changing visibility reloads geo objects, and the buttons
     * switch to the basemap or map service lists.
     */
    private void showFeatureClassesLayerVisibilityDialog(boolean isBasemapsExist, boolean isMapServices) {
        GeoObjectDialogs.GeoObjectCategoryPickerDialog picker = GeoObjectDialogs.GeoObjectCategoryPickerDialog.newInstance(false, isBasemapsExist, isMapServices, new GeoObjectDialogs.IOnGeoObjectCategoryVisiblityListener() {
            @Override
            public void onGeoObjectCategoryVisibilityChanged() {
                // Temporary and edit layers, the image cache and the location marker are cleared
                // first. initGeoObjectLoaderTask(true) then reloads objects for the new set of
                // visible categories.
                mapView.clearLayerData("tmpLayer");
                mapView.clearLayerData("editLayer");
                mapView.clearImageCache();
                mapView.setMyLocationMarker(null, null, false, false);
                initGeoObjectLoaderTask(true);
            }

            @Override
            public void onGeoObjectCategoryImageVisibilityChanged(GeoObjectCategory category) {
                category.setImageLayerDrawn(false);
                mapView.clearLayer("imageLayer");
            }

            @Override
            public void onDrawImagesForCategory(GeoObjectCategory category) {
                // The new value is the inverse of the category's current flag. Cached images of
                // all categories are cleared before the overlays are redrawn.
                boolean isImageObjectsForCategory = !category.isDrawImageObjectsForCategory();
                GeoDataHandler.getInstance().clearGeoCategoryImages();
                category.setDrawImageObjectsForCategory(isImageObjectsForCategory);
                drawImageOverlays();
            }

            @Override
            public void showMapServiceList() {
                showMapServiceLayerVisibilityDialog(isFeatureClassesExist(), isBasemapsExist());
            }

            @Override
            public void showBasemapList() {
                showBasemapLayerVisibilityDialog(isFeatureClassesExist(), isMapServicesExist());
            }

            @Override
            public void showFeatureClassesList() {

            }
        });
        picker.setItems(GeoDataHandler.getInstance().getFeatureClassesGeoObjectCategories());
        picker.setHeaderIcon(R.drawable.ic_layers_white);
        picker.setHeaderText(getCustomString(R.string.GEO_FEATURE_CLASSES) + " (" + GeoDataHandler.getInstance().getFeatureClassesGeoObjectCategories().size() + ")");
        showFragment(picker, "objectVisiblity", false, false);

    }

    /**
     * Lists basemap categories together with vector tiles shown as categories.
     */
    private void showBasemapLayerVisibilityDialog(boolean isFeatureClasses, boolean isMapServicesExist) {
        // Vector tiles are turned into categories once, when the dialog opens. The visibility
        // callback reads this same list, so tiles added later are not covered until the dialog is
        // reopened.
        List<GeoObjectCategory> vectorTilesCategories = new ArrayList<>();
        for (VectorTile vectorTile : GeoDataHandler.getInstance().getCurrentProjectView().getExistVectorTiles(this))
            vectorTilesCategories.add(GeoObjectCategory.fromVectorTile(vectorTile));

        GeoObjectDialogs.GeoObjectCategoryPickerDialog picker = GeoObjectDialogs.GeoObjectCategoryPickerDialog.newInstance(isFeatureClasses, false, isMapServicesExist, new GeoObjectDialogs.IOnGeoObjectCategoryVisiblityListener() {
            @Override
            public void onGeoObjectCategoryVisibilityChanged() {
                mapView.clearLayerData("tmpLayer");
                mapView.clearLayerData("editLayer");
                mapView.clearImageCache();
                mapView.setMyLocationMarker(null, null, false, false);
                initGeoObjectLoaderTask(true);

                // The picker changes visibility on the category copies only. This loop copies it
                // back to the project's vector tiles and removes hidden tiles from
                // "vectorTileLayer" by their oid, before updateVectorTiles runs.
                for (GeoObjectCategory geoObjectCategory : vectorTilesCategories) {
                    VectorTile vectorTile = GeoDataHandler.getInstance().getCurrentProjectView().getVectorTileById(geoObjectCategory.getId());
                    vectorTile.setVisible(geoObjectCategory.isClientVisible());
                    if(!vectorTile.isVisible())
                    mapView.removeObject("vectorTileLayer", vectorTile.getOid().toString());

                }
                updateVectorTiles();
            }

            @Override
            public void onGeoObjectCategoryImageVisibilityChanged(GeoObjectCategory category) {
                category.setImageLayerDrawn(false);
                mapView.clearLayer("imageLayer");
            }

            @Override
            public void onDrawImagesForCategory(GeoObjectCategory category) {
                boolean isImageObjectsForCategory = !category.isDrawImageObjectsForCategory();
                GeoDataHandler.getInstance().clearGeoCategoryImages();
                category.setDrawImageObjectsForCategory(isImageObjectsForCategory);
                drawImageOverlays();
            }

            @Override
            public void showMapServiceList() {
                showMapServiceLayerVisibilityDialog(isFeatureClassesExist(), isBasemapsExist());
            }

            @Override
            public void showFeatureClassesList() {
                showFeatureClassesLayerVisibilityDialog(isBasemapsExist(), isMapServicesExist());
            }

            @Override
            public void showBasemapList() {

            }
        });
        picker.setItems(GeoDataHandler.getInstance().getBasemapGeoObjectCategories());
        picker.setVectorTilesCategories(vectorTilesCategories);
        picker.setHeaderIcon(R.drawable.ic_layers_white);
        picker.setHeaderText(getCustomString(R.string.GEO_BASEMAP) + " (" + GeoDataHandler.getInstance().getBasemapGeoObjectCategories().size() + ")");
        showFragment(picker, "objectVisiblity", false, false);
    }

    /**
     * Lists map services as categories. Changing visibility rebuilds every map service layer.
     */
    private void showMapServiceLayerVisibilityDialog(boolean isFeatureClasses, boolean isBasemapsExist) {
        List<GeoObjectCategory> serviceCats = new ArrayList<>();
        for (MapService mapService : GeoDataHandler.getInstance().getCurrentProjectView().getMapServices()) {
            serviceCats.add(GeoObjectCategory.fromMapService(mapService));
        }
        GeoObjectDialogs.GeoObjectCategoryPickerDialog picker = GeoObjectDialogs.GeoObjectCategoryPickerDialog.newInstance(isFeatureClasses, isBasemapsExist, false, new GeoObjectDialogs.IOnGeoObjectCategoryVisiblityListener() {
            @Override
            public void onGeoObjectCategoryVisibilityChanged() {
                // Each layer is removed while the service still has its old visibility, before
                // setClientVisible overwrites it. Reversing these two lines would leave layers of
                // newly hidden services on the map.
                for (GeoObjectCategory cat : serviceCats) {
                    MapService service = GeoDataHandler.getInstance().getCurrentProjectView().getMapServiceById(cat.getId());
                    if (service.isClientVisible())
                        mapView.removeWMSLayer(service);
                    service.setClientVisible(cat.isClientVisible());
                }
                // All visible services are drawn again inside the object loading bounding box.
                // Services whose connection type is 4 are never drawn by this call.
                for (MapService service : GeoDataHandler.getInstance().getCurrentProjectView().getMapServices())
                    if (service.isClientVisible() && service.getConnection().getConnectionType() != 4)
                        mapView.showMapServiceLayer(service, GeoDataHandler.getInstance().getObjectLoadingBoundingBox());
            }

            @Override
            public void onGeoObjectCategoryImageVisibilityChanged(GeoObjectCategory category) {

            }

            @Override
            public void onDrawImagesForCategory(GeoObjectCategory category) {

            }

            @Override
            public void showMapServiceList() {

            }

            @Override
            public void showBasemapList() {
                showBasemapLayerVisibilityDialog(isFeatureClassesExist(), isMapServicesExist());
            }

            @Override
            public void showFeatureClassesList() {
                showFeatureClassesLayerVisibilityDialog(isBasemapsExist(), isMapServicesExist());
            }
        });
        picker.setItems(serviceCats);
        picker.setHeaderIcon(R.drawable.ic_earth_white_24dp);
        picker.setHeaderText(getCustomString(R.string.GEO_MAPSERVICES) + " (" + serviceCats.size() + ")");
        showFragment(picker, "objectVisiblity", false, false);
    }

    /**
     * Opens the search form. Each search runs as its own background task.
     */
    private void showGeoObjectSearchDialog() {
        GeoObjectDialogs.GeoObjectSearchDialog searcher = GeoObjectDialogs.GeoObjectSearchDialog.newInstance(new GeoObjectDialogs.IOnGeoObjectSearchListener() {
            @Override
            public void onGeoSearchClicked(GeoObjectCategory category, ObjectAttributeDesc attribute, String searchString) {
                GeoObjectSearcherTask geoObjectSearcherTask = new GeoObjectSearcherTask(category, attribute, searchString);
                // THREAD_POOL_EXECUTOR lets several searches run at the same time instead of
                // queuing behind other AsyncTasks.
                geoObjectSearcherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onGeoSearchClicked(GeoObjectCategory cat, String attributeName, String searchText) {
                GeoObjectSearcherTask geoObjectSearcherTask = new GeoObjectSearcherTask(cat, attributeName, searchText);
                geoObjectSearcherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        searcher.setHeaderText(getCustomString(R.string.CYDANIA_SEARCH));
        searcher.setHeaderIcon(R.drawable.ic_magnify_white_48dp);
        showFragment(searcher, "search", false, false);
    }

    /**
     * Shows search hits in a picker whose header shows the hit count, with a button that opens a
     * new search.
     */
    private void showGeoObjectSearchResultDialog(List<GeoObject> searchResults, ObjectAttributeDesc attributeDesc) {

        GeoObjectDialogs.GeoObjectPickerDialog picker = GeoObjectDialogs.GeoObjectPickerDialog.newInstance(new GeoObjectDialogs.IOnGeoObjectPickedListener() {
            @Override
            public void onGeoObjectPicked(GeoObjectView geoObjectView) {
                GeoDataHandler.getInstance().setCurrentObject(geoObjectView);
                // A picked result not yet among the loaded objects is added to them, so later
                // lookups by id find the current object.
                if(GeoDataHandler.getInstance().getGeoObjectById(geoObjectView.getObjectId()) == null)
                    GeoDataHandler.getInstance().getGeoObjects().add(geoObjectView);
                GeoDataHandler.getInstance().setCurrentObject(geoObjectView);
                ActCydania.this.handleCurrentObjectClick(true);
                ActCydania.this.initMapControls();
            }

            @Override
            public void onGeoObjectChangeCategory() {

            }

            @Override
            public void onGeoObjectEditData(GeoObjectView currentObject) {

            }

            @Override
            public void onGeoObjectShowImages() {

            }

            @Override
            public void onGeoObjectShowForms() {

            }

            @Override
            public void onGeoObjectTakePicture() {

            }
        });
        boolean truncated = false;
        // Results above 100 are cut to the first 99 (subList end index is exclusive), and the
        // header then reads "99+". Example: 150 results show 99 rows, while exactly 100 results
        // are not cut and show "100".
        if (searchResults.size() > 100) {
            searchResults = searchResults.subList(0, 99);
            truncated = true;
        }

        List<GeoObjectView> resultViews = new ArrayList<>();
        // Objects already loaded in GeoDataHandler reuse their existing view, so picking one
        // selects that same instance. Other results get a new view wrapped around the search hit.
        for (GeoObject obj : searchResults) {
            if(GeoDataHandler.getInstance().getGeoObjectById(obj.getId()) != null)
                resultViews.add(GeoDataHandler.getInstance().getGeoObjectById(obj.getId()));
            else resultViews.add(new GeoObjectView(obj));
        }

        picker.setItems(resultViews);
        picker.setDrawPosition(true);
        picker.setCloseOnPick(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        picker.setSearchAttribute(attributeDesc);
        picker.setHeaderText(getCustomString(R.string.CYDANIA_SEARCH) + " - " + (truncated ? "99+" : searchResults.size()));
        picker.setHeaderIcon(R.drawable.ic_magnify_white_48dp);
        picker.setNewSearchListener(new GeoObjectDialogs.IOnGeoObjectNewSearchListener() {
            @Override
            public void onNewSearchClicked() {
                showGeoObjectSearchDialog();
            }
        });
        showFragment(picker, "matchingobjects", false, false);
    }


    /**
     * Pairs the target file with the source size, which copyFile uses for progress. The size is -1
     * when the source size could not be read.
     */
    private class MBTileFile {

        private File file;
        private long size;

        public MBTileFile(File file, long size) {

            this.file = file;
            this.size = size;
        }

        public File getFile() {

            return file;
        }

        public long getSize() {

            return size;
        }
    }

    private void showNewGeoObjectPickerDialog() {
        GeoObjectDialogs.GeoObjectCategoryPickerDialog catPickerDialog = GeoObjectDialogs.GeoObjectCategoryPickerDialog
                .newInstance(new GeoObjectDialogs.IOnGeoObjectCategoryPickedListener() {
                    @Override
                    public void onGeoObjectCategoryPicked(GeoObjectCategory category) {
                        initNewObjectForCategory(category);
                    }

                    // Cancelling outside line mode turns off object placement and resets all edit
                    // modes. In line mode, cancel leaves the state unchanged.
                    @Override
                    public void onGeoObjectCategoryPickerCanceled() {

                        if (!GeoDataHandler.getInstance().isLineModeEnabled()) {

                            //Cancel enabled placeObject (crosshair)
                            GeoDataHandler.getInstance().setPlaceObjectEnabled(false);
                            resetAllEditModes(true);
                        }
                    }
                });

        // The include-project-categories flag is switched off only while the category lists are
        // built, then restored. The restore must stay after the setItems calls, because the lists
        // are built when those arguments are evaluated.
        boolean prevShowProjectCategories = false; // DSP Special
        if (GeoDataHandler.getInstance().isSynfraorDSPProject()) { // DSP Special
            prevShowProjectCategories = GeoDataHandler.getInstance().isIncludeProjectCategories(); // DSP Special
            GeoDataHandler.getInstance().setIncludeProjectCategories(false); // DSP Special
        }

        // Restriction applies only if the project type exists, has a custom config, and lists at
        // least one preferred feature class. getCurrentProjectView() must be non-null here.
        Boolean hasRestriction = false;
        if (GeoDataHandler.getInstance().getCurrentProjectView().getProjectType() != null &&
                GeoDataHandler.getInstance().getCurrentProjectView().getProjectType().hasCustomConfig() &&
                GeoDataHandler.getInstance().getCurrentProjectView().getProjectType().getPreferredFeatureClasses() != null &&
                GeoDataHandler.getInstance().getCurrentProjectView().getProjectType().getPreferredFeatureClasses().size() > 0) {
            hasRestriction = true;
        }

        // Line mode takes precedence over the project type restriction.
        if (GeoDataHandler.getInstance().isLineModeEnabled()) {
            // Aus den Katalog-Kategorien
            catPickerDialog
                    .setItems(GeoDataHandler.getInstance()
                            .getEditableGeoObjectCategoriesByType(3, this));
        } else if (hasRestriction) {
                // Nur die Kategorien anbieten, die für das PH sinnvoll sind
                catPickerDialog.setItems(GeoDataHandler.getInstance().getEditableRestrictedCategories());
        } else {
            // Aus den Katalog-Kategorien
                catPickerDialog.setItems(GeoDataHandler.getInstance()
                        .getEditableGeoObjectCategories(this));
        }

        if (GeoDataHandler.getInstance().isSynfraorDSPProject()) { // DSP Special
            GeoDataHandler.getInstance().setIncludeProjectCategories(prevShowProjectCategories); // DSP Special
        }

        showFragment(catPickerDialog, "category",
                false, false);
    }

    /**
     * Picking a category adds it as a parallel line to the current object. With no current object,
     * the current object's own category, or a refused addParalelLine, only a warning is shown.
     */
    private void showCategoryPickerForMultiLineMode() {
        GeoObjectDialogs.GeoObjectCategoryPickerDialog catPickerDialog = GeoObjectDialogs.GeoObjectCategoryPickerDialog
                .newInstance(new GeoObjectDialogs.IOnGeoObjectCategoryPickedListener() {
                    @Override
                    public void onGeoObjectCategoryPicked(GeoObjectCategory category) {
                        // Check ob die Categorie vom akt. genutzt wird
                        if (GeoDataHandler.getInstance().getCurrentObject() != null
                                && !category
                                .getId()
                                .equals(GeoDataHandler.getInstance().getCurrentObject()
                                        .getGeoObject().getCategory_id())) {
                            if (GeoDataHandler.getInstance().addParalelLine(category)) {

                                if (!GeoDataHandler.getInstance().isParallelLineMode()) {
                                    GeoDataHandler.getInstance().setParallelLineMode(
                                            true);

                                    // A distance of 0 is treated as unset and becomes 0.25 the
                                    // first time parallel line mode is switched on.
                                    if (GeoDataHandler.getInstance()
                                            .getParallelLineDistance() == 0) {
                                        GeoDataHandler.getInstance()
                                                .setParallelLineDistance(0.25d);
                                    }
                                }
                                // Controls are rebuilt and the edit layer cleared before
                                // redrawing, so the overlay without the new line does not stay
                                // visible.
                                initMapControls();
                                mapView.clearLayerData("editLayer");
                                mapView.drawObjectOverlay(GeoDataHandler.getInstance()
                                        .getCurrentObject());

                            } else {
                                Toast.makeText(ActCydania.this,
                                        getCustomString(R.string.GEO_PARALLELLINECAT_WARN),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(ActCydania.this,
                                    getCustomString(R.string.GEO_PARALLELLINECAT_WARN),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onGeoObjectCategoryPickerCanceled() {

                    }
                });

        catPickerDialog
                .setItems(GeoDataHandler.getInstance()
                        .getEditableGeoObjectCategoriesByType(4, this));

        showFragment(catPickerDialog, "category",
                false, false);
    }

    /**
     * Line mode adds the object at once and places its first point. In manual mode that point is
     * the marker position with mode 2; otherwise it is the GPS point with the current GPS
     * recording mode. The form opens only when mandatory attributes are required.
     */
    private void initNewObjectForCategory(GeoObjectCategory category) {
        final GeoObjectView geoObjectView = new GeoObjectView(
                GeoObjectView.createGeoObjectFromCategory(category));
        if (GeoDataHandler.getInstance().isLineModeEnabled()) {
            GeoDataHandler.getInstance().getGeoObjects().add(geoObjectView);

            handleNewGeoPoint(geoObjectView,
                    GeoDataHandler.getInstance().isPlaceManualEnabled() ?
                            mapView.getMyLocationMarkerPosition() :
                            GeoDataHandler.getInstance().getGpsPointFromLocation(),
                    GeoDataHandler.getInstance().isPlaceManualEnabled() ?
                            2 : getCurrentRecordingModeForGPS());

            mapView.drawNodeMarkerForGeoObject(geoObjectView, false, false);
            if (GeoDataHandler.getInstance().requireMandatoryAttributesForGeoObject(geoObjectView)) {
                linkedObjectFormRecording = geoObjectView;
                showGeoObjectFormRecording(true, geoObjectView);
            }
        } else {
            // With several linked categories the user picks one. With exactly one it is set
            // automatically; with none no linked category is set. The list is fetched up to three
            // times and must give the same result each time.
            if (GeoDataHandler.getInstance().getLinkedGeoObjectCategoriesForCategory(category.getId()).size() > 1) {
                showLinkedObjectListChooser(false, category, new GeoObjectDialogs.IOnGeoObjectCategoryPickedListener() {
                    @Override
                    public void onGeoObjectCategoryPicked(GeoObjectCategory category) {
                        geoObjectView.setLinkedCategoryId(category.getId());
                        GeoDataHandler.getInstance().setCurrentObject(geoObjectView);

                        if (GeoDataHandler.getInstance().requireMandatoryAttributesForGeoObject(GeoDataHandler.getInstance()
                                .getCurrentObject())) {
                            showGeoObjectFormRecording(true, geoObjectView);
                        } else {
                            initPlaceModeForObject();
                        }
                    }

                    @Override
                    public void onGeoObjectCategoryPickerCanceled() {

                    }
                });
            } else {
                if (GeoDataHandler.getInstance().getLinkedGeoObjectCategoriesForCategory(category.getId()).size() == 1) {
                    geoObjectView
                            .setLinkedCategoryId(GeoDataHandler.getInstance()
                                    .getLinkedGeoObjectCategoriesForCategory(category.getId()).get(0).getId());
                }
                GeoDataHandler.getInstance().setCurrentObject(geoObjectView);

                // With a place coordinate already chosen, the point goes there directly, and the
                // form and place mode are skipped at this stage.
                if (GeoDataHandler.getInstance().getPlaceCoordinate() != null) {
                    // Setzt einen Punkt auf eier bestimmten Koordinate
                    handleNewObjectOnChosenGeoPoint(geoObjectView);
                } else {
                    if (GeoDataHandler.getInstance().requireMandatoryAttributesForGeoObject(GeoDataHandler.getInstance()
                            .getCurrentObject())) {
                        // Fügt Attribute zu einem Objekt hinzu
                        // Shows the initial crosshair at the place coordinate
                        if (GeoDataHandler.getInstance().getPlaceCoordinate() != null) {
                            mapView.setMyLocationMarker(
                                    GeoDataHandler
                                            .getInstance()
                                            .getPlaceCoordinate(),
                                    getResources().getDrawable(
                                            R.drawable.ic_location_orange), true, true);
                        }

                        showGeoObjectFormRecording(true, GeoDataHandler.getInstance().getCurrentObject());
                    } else {
                        // Positionierungsmodus wird aktiviert
                        initPlaceModeForObject();
                    }
                }
            }
        }
    }

    /**
     * Type 3 objects, or a disabled GEO_ALLOW_RECORD_MANUALLY setting, place the point at the
     * place coordinate with mode 2. Otherwise the user chooses between position and manual input
     * in a quick action bar.
     */
    private void handleNewObjectOnChosenGeoPoint(final GeoObjectView geoObjectView) {
        // Start Quick Action Bar -> Location or manual input
        if (geoObjectView
                .getGeoObject().getType() == 3
                || !MomentApp.getBooleanSetting(
                "GEO_ALLOW_RECORD_MANUALLY",
                this)) {
            handleNewGeoPoint(geoObjectView,
                    GeoDataHandler.getInstance()
                            .getPlaceCoordinate(),
                    2);
        } else {
            final QuickActionBar gpsInputActionBar = new QuickActionBar(
                    this);
            gpsInputActionBar.setViewMode(3);
            QuickAction posAction = new QuickAction(this, "1",
                    R.drawable.ic_myloc_enabled,
                    getCustomString(R.string.Menu_Position));
            posAction.setShowSeperator(false);
            gpsInputActionBar.addQuickAction(posAction);
            QuickAction inputAction = new QuickAction(this, "2",
                    R.drawable.ic_myplace_enabled,
                    getCustomString(R.string.DH_InputManual));
            inputAction.setShowSeperator(true);
            gpsInputActionBar.addQuickAction(inputAction);
            gpsInputActionBar
                    .setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
                        @Override
                        public void onQuickActionClicked(
                                QuickActionWidget widget,
                                int position) {

                            // The case labels must match the ids "1" and "2" given to the quick
                            // actions above.
                            switch (widget
                                    .getQuickAction(position)
                                    .getId()) {
                                case "1":
                                    // GPS -> handle recording mode
                                    handleNewGeoPoint(
                                            geoObjectView,
                                            GeoDataHandler.getInstance()
                                                    .getPlaceCoordinate(),
                                            getCurrentRecordingModeForGPS());
                                    break;
                                // The status bar and marker move to the map center, but the point
                                // itself is still placed at the place coordinate with mode 2.
                                case "2":
                                    // Manual input
                                    GeoDataHandler.getInstance()
                                            .setPlaceManualEnabled(true);

                                    locationFragment
                                            .updateViewWithGeopoint(mapView
                                                    .getMapCenterCoordinate());
                                    mapView.setMyLocationMarker(
                                            mapView
                                                    .getMapCenterCoordinate(),
                                            getResources()
                                                    .getDrawable(
                                                            R.drawable.ic_location_orange), true, true);

                                    handleNewGeoPoint(
                                            geoObjectView,
                                            GeoDataHandler
                                                    .getInstance()
                                                    .getPlaceCoordinate(),
                                            2);
                                    break;
                            }
                        }
                    });

            gpsInputActionBar.show(findViewById(R.id.mapContainer));
        }
    }

    /**
     * Enables placement and rebuilds the map controls before touching the marker. In manual mode
     * an existing marker is kept, and only a missing one is put at the map center.
     */
    private void initPlaceModeForObject() {
        GeoDataHandler.getInstance().setPlaceObjectEnabled(true);

        initMapControls();

        if (GeoDataHandler.getInstance().isPlaceManualEnabled()) {
            if (mapView.getMyLocationMarkerPosition() == null) {
                mapView.setMyLocationMarker(mapView.getMapCenterCoordinate(),
                        getResources().getDrawable(
                                R.drawable.ic_location_orange), true, true);
            }
        } else {
            mapView.setMyLocationMarker(null, null, true, false);
        }
    }

    private void showProjectInfoDialog() {
        GeoObjectDialogs.GeoProjectDetailsDialog fragment = GeoObjectDialogs.GeoProjectDetailsDialog.newInstance();

        // Only mode 4 clears categories, updates the project distance and attaches the
        // chosen-project listener. The distance is updated only with a GPS fix, and the dialog is
        // shown in every mode.
        if (cydaniaMode == 4) {
            GeoDataHandler.getInstance().clearCategories();

            if (GeoDataHandler.getInstance().hasGpsLocation()) {
                GeoDataHandler
                        .getInstance()
                        .getCurrentProjectView()
                        .getProject()
                        .setDistance(
                                Calculations.getDistanceInMeter(GeoDataHandler
                                                .getInstance().getGpsPointFromLocation(),
                                        GeoDataHandler.getInstance().getCurrentProjectView()
                                                .getProjectCenterPoint()));
            }

            fragment.setListener(new GeoObjectDialogs.IOnGeoProjectChosen() {
                @Override
                public void onGeoProjectChosen() {
                    final ProjectView currentProject = GeoDataHandler
                            .getInstance().getCurrentProjectView();

                    showGeoProjectOnMap(false, false, currentProject,
                            new IOpenProjectHandler() {
                                @Override
                                public void openProject() {

                                    // An unassigned project has its data loaded first. An assigned
                                    // one restores the Bluetooth setup and then opens.
                                    if (!GeoDataHandler.getInstance().isProjectAssigned(
                                            currentProject.getProject().getId())) {
                                        loadGeoProjectData(GeoDataHandler.getInstance()
                                                .getCurrentProjectId());
                                    } else {
                                        // Open GeoProject
                                        SharedPreferences mySharedPreferences = PreferenceManager
                                                .getDefaultSharedPreferences(ActCydania.this);

                                        // Init the "enabledDevices" attribute for bluetooth connections
                                        BluetoothDataHandler.getInstance()
                                                .setEnabledDevices(
                                                        mySharedPreferences
                                                                .getString(
                                                                        "GEO_DEVICES_ENABLED",
                                                                        "*").toLowerCase());

                                        // Initial verbinden
                                        if (mySharedPreferences.getBoolean(
                                                "GEO_BLUETOOTH_SOURCE_ENABLED", true)) {
                                            // The device filter defaults to "*" and is lowercased,
                                            // and Bluetooth as a source defaults to on. Empty
                                            // stored addresses are skipped, but autoconnect runs
                                            // even when both are empty.
                                            if (BluetoothService.isBluetoothEnabled()) {
                                                String btDeviceAdress = mySharedPreferences
                                                        .getString("geoBTdevice", "");
                                                String btLocatorDeviceAdress = mySharedPreferences
                                                        .getString("geoBTLocatorDevice", "");
                                                if (!btDeviceAdress.isEmpty()) {

                                                    initLastBluetoothSetting(btDeviceAdress);
                                                }
                                                if (!btLocatorDeviceAdress.isEmpty()) {

                                                    initLastBluetoothSetting(btLocatorDeviceAdress);
                                                }
                                                autoconnectLastDevices();
                                            }
                                        }

                                        showGeoProject(currentProject);
                                    }
                                }
                            });
                }
            });
        }

        // Reading the platform may fail; the failure is only printed and the dialog is still
        // shown. An empty report or "Crosswalk" is not passed to the dialog.
        try {
            String systemOSBrowser = mapView
                    .getMap().getMapView().reportPlattform();
            if (!TextUtils.isEmpty(systemOSBrowser) &&
                    !systemOSBrowser.equals("Crosswalk")) {
                fragment.setBrowserInfo(systemOSBrowser);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        showFragment(fragment, "projectInfo", false,
                cydaniaMode == 4);
    }

    /**
     * Clears the old project and marks data as not loaded before switching to mode 3. Bounds are
     * loaded into the view before it becomes current. initActivityData runs after that, so it sees
     * the new project.
     */
    @Override
    protected void showGeoProject(ProjectView projectView) {
        // Clean data
        GeoDataHandler.getInstance().clearProjectData();

        GeoDataHandler.getInstance().setDataLoaded(false);
        cydaniaMode = 3;

        projectView.setProjectBounds(DaoFactory.getInstance()
                .createGeoObjectDao()
                .getProjectBounds(projectView.getProject().getId()));

        GeoDataHandler.getInstance().setCurrentProjectView(projectView);

        initActivityData();

        initDrawerLayout();
    }

    @Override
    public void onNtripStatusChanged(String statusChange) {

        // Every NTRIP status change is spoken aloud as given.
        ttsManager.speak(statusChange);
    }

    private void importMbtileFile() {

        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");

        // 4223 is the request code the picked document comes back with.
        startActivityForResult(i, 4223);
    }

    /**
     * Shows a progress dialog with maximum 100 and starts the download task only if none is
     * running. A second call while a task runs shows a new dialog but reuses the running task.
     */
    private void mbtileFileDownload(String filename, String url) {

        //
        // Erstellt Dialog
        //
        mbtileFileDownloadDialog = GeneralDialogs.SyncProgressDialog.newInstance(
                100,
                "Download...",
                new GeneralDialogs.SyncProgressCancelListener() {
                    @Override
                    public void onSyncProgressCanceled() {
                        // Cancelling also clears the field, so the next call to mbtileFileDownload
                        // can start a fresh task.
                        mbtileFileDownloadTask.cancel(true);
                        mbtileFileDownloadTask = null;
                    }
                });

        mbtileFileDownloadDialog.setHeaderText("Mbtile download: " + filename);

        mbtileFileDownloadDialog.setProgress(0);

        mbtileFileDownloadDialog.show(getSupportFragmentManager(), "mbtilefiledownload");

        if (mbtileFileDownloadTask == null) {

            mbtileFileDownloadTask = new DownloadMbtileFileFromURL();
            mbtileFileDownloadTask.execute(url, filename);
        }
    }

    /**
     * Imports a picked document into the app's mbtiles folder on a background thread. The dialog
     * is created before the thread so the thread can post progress into it, and it is shown after
     * start. The dialog cannot be cancelled, so only its two buttons close it.
     */
    private void mbtileFileSelected(final Uri src) {

        final AlertDialog alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Material_Light_Dialog_Alert))
                .create();

        final Thread newThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Any FileNotFoundException lands here and shows the extension toast. That
                // includes the one thrown by buildMbtileFileFromUri and any thrown while opening
                // the streams. Other IOExceptions are written into the dialog instead.
                try {
                    copyFile(src.toString(), buildMbtileFileFromUri(src), alertDialog);
                } catch (FileNotFoundException e) { // if file is not mbtiles
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Please, select file with mbtiles extension", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                } catch (IOException e) { // catching other exceptions
                    updateMbtileImportingProgress(alertDialog, "Error: " + e.getMessage());
                }
            }
        });

        alertDialog.setTitle("Configuring mbtiles");
        alertDialog.setMessage("Do not forget to delete file to free up space");
        alertDialog.setIcon(R.drawable.ic_download_blue_36dp);
        alertDialog.setCancelable(false);

        // "Hide" only dismisses the dialog. The copy keeps running, and its later progress
        // messages are dropped because the dialog is no longer showing.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Hide", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                alertDialog.dismiss();
                Toast.makeText(getApplicationContext(), "File will be available ASAP after the successful import", Toast.LENGTH_SHORT)
                        .show();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Interrupt", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                newThread.interrupt();
                alertDialog.dismiss();
            }
        });

        newThread.start();

        alertDialog.show();
    }

    private MBTileFile buildMbtileFileFromUri(Uri returnUri) throws FileNotFoundException {

        String filename = null;
        long size = -1;

        File returnFile = new File(returnUri.toString());

        if (returnUri.toString().startsWith("content://")) {

            Cursor cursor = null;

            try {
                cursor = getContentResolver().query(returnUri == null ? Uri.EMPTY : returnUri, null, null, null,
                        null);

                if (cursor != null && cursor.moveToFirst()) {

                    filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    if (filename != null) {
                        // Keeps only the last path segment of the display name, so the target
                        // always lands directly inside the mbtiles folder.
                        filename = new File(filename).getName();
                    }
                    size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (returnUri.toString().startsWith("file://")) {

            filename = returnFile.getName();
            size = returnFile.length();
        }

        if (filename == null || !filename.endsWith(".mbtiles")) {
            throw new FileNotFoundException("Unexpected file extension (need only mbtiles)");
        }

        // The folder is created on demand. A file with the same name is overwritten when the copy
        // opens it.
        File targetDirectory = new File(getExternalFilesDir(null) + "/mbtiles");
        targetDirectory.mkdirs();
        File target = new File(targetDirectory.getPath() + "/" + filename);
        return new MBTileFile(target, size);
    }

    /**
     * Posts the message to the UI thread, because it is called from the import thread. It has no
     * effect once the dialog is hidden or dismissed.
     */
    private void updateMbtileImportingProgress(final AlertDialog alertDialog, final String msg) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (alertDialog.isShowing()) {
                    alertDialog.setMessage(msg);
                }
            }
        });
    }

    /**
     * Runs on the import thread and streams the source into the target in 1 KB chunks, updating
     * the dialog after each chunk. With size 0 it shows whole megabytes, e.g. 5,500,000 bytes read
     * shows "5Mb". Otherwise it shows a percentage, e.g. 512,000 of 2,048,000 bytes shows "25%".
     * The product totalBytesRead * 100 is computed in long, so large files do not overflow before
     * the division.
     */
    private void copyFile(String inputPath, MBTileFile outputTarget, final AlertDialog alertDialog) throws IOException {

        InputStream in = getContentResolver().openInputStream(Uri.parse(inputPath));

        try {
            OutputStream out = new FileOutputStream(outputTarget.getFile());
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                long fileSize = outputTarget.getSize();
                long totalBytesRead = 0;
                int len;
                while ((len = in.read(buf)) > 0) {

                    totalBytesRead += len;
                    String progress = "";

                    if (fileSize == 0) {
                        progress = totalBytesRead / 1024 / 1024 + "Mb";
                    } else {
                        int progressInPercent = (int) (totalBytesRead * 100 / fileSize);
                        progress = progressInPercent + "%";
                    }

                    updateMbtileImportingProgress(alertDialog, progress);
                    out.write(buf, 0, len);
                    Log.i("TAGONE", "still copying");
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        // The done message and the toast are reached only when the copy and both closes succeed.
        // An exception skips them and goes to the caller's catch.
        updateMbtileImportingProgress(alertDialog,
                "Done. After few seconds file will be available in the list of mbtiles. Do not forget to delete file to free up space");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "Mbtile has been imported", Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }


	private void showProjectPickerList() {
		ProjectTimeHandler.ProjectPickerDialog projPicker = ProjectTimeHandler.ProjectPickerDialog.newInstance(new ProjectTimeHandler.OnProjectPickedListener() {
			@Override
			public void onProjectPicked(Project project) {
				// The picked project is resolved to its geo object by project id and made the
				// current object before the click handling runs.
				GeoDataHandler.getInstance().setCurrentObject(GeoDataHandler.getInstance().getGeoObjectByProjectId(project.getId()));
				handleCurrentObjectClick(false);
			}
		}, new ProjectTimeHandler.OnProjectCreatedListener() {
			@Override
			public void onProjectCreated(UUID p_oid) {
				// the back end has the new project and its assignment; the sync brings them
				doSync();
			}
		});
		List<Project> projectList = new ArrayList<>();
		for (ProjectView pv : GeoDataHandler.getInstance().getProjectList()) {
			// With a GPS fix, each project gets its distance from the current location to its
			// center point. Without one, mode 0 is set and no distance is computed.
			if (GeoDataHandler.getInstance().hasGpsLocation())
			{
				// compare by distance to the current location
				pv.getProject().setCompareMode(1);
				pv.getProject().setDistance(Calculations.getDistanceInMeter(GeoDataHandler.getInstance().getGpsPointFromLocation(),pv.getProjectCenterPoint()));
			}
			else
			{
				pv.getProject().setCompareMode(0);
			}
			projectList.add(pv.getProject());

		}
		// The order comes from Project's own comparison, which depends on the compare mode set in
		// the loop above. Every project must get a mode before this sort, and all get the same one
		// because the GPS check does not depend on the project.
		Collections.sort(projectList);
		projPicker.setProjects(projectList);
		projPicker.setShowValidThruInfo(true);
		showFragment(projPicker, "projectPicker", true, false);
	}

	private void showRecordedFormsDialog()
	{
		// Requires a current object; recorded forms are looked up by its geo object id.
		List<FormInfo> taskFormList = FormDataHandler.getInstance().getRecordedFormFeatureInfo(this,GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getId());
		TaskDialogHandler.TaskRecordedFormsDialog dialog = TaskDialogHandler.TaskRecordedFormsDialog.newInstance(new TaskDialogHandler.ITaskRecordedFormClickListener() {
			@Override
			public void onTaskRecordedFormClick(FormInfo formInfo) {
				FormDialogHandler.FormRecordedValuesDialog dialog = FormDialogHandler.FormRecordedValuesDialog.newInstance();
				dialog.setData(formInfo);
				showFragment(dialog, "fragment_formvalues", false, false);
			}
		});
		dialog.setFormInfo(taskFormList);
		showFragment(dialog, "fragment_recordedvals", false, false);
	}

	private void showRecordedPicturesDialog()
	{
		FileDialogHandler.FileListDialog fileDialog = FileDialogHandler.FileListDialog.newInstance(this, GeoDataHandler.getInstance().getCurrentObject().getPictures(),  new FileDialogHandler.IOnFileActionListener() {
			@Override
			public void onFileSelected(EntityBlob entityBlob) {

			}

			@Override
			public void deleteFile(EntityBlob entityBlob) {
				// The blob is removed from the object's list and its local file deleted. The
				// record is saved as inactive rather than removed, then synced.
				GeoDataHandler.getInstance().getCurrentObject().getPictures().remove(entityBlob);
				// Set the EnityBlob inactive and save it !
				entityBlob.setActive(false);

				// Delete the local file
				FileHelper.deleteFile(ActCydania.this, entityBlob);
				DaoFactory.getInstance().createEntityBlobDao().save(entityBlob);
				doSync();
			}

			@Override
			public void editFile(EntityBlob entityBlob) {

			}

			@Override
			public void saveFile(EntityBlob entityBlob, boolean isRenameFile) {

			}

			@Override
			public void paintOnFile(EntityBlob entityBlob){
				Intent intent = new Intent(ActCydania.this, ActPhotoEdit.class);

				Bundle passDataToActivity = new Bundle();

				passDataToActivity.putParcelable("PHOTOBYTES", entityBlob.getLocalURI());
				passDataToActivity.putSerializable("ENTITYBLOB", entityBlob.getId());
				intent.putExtras(passDataToActivity);
				// The edit result comes back through onActivityResult with request code 23.
				ActCydania.this.startActivityForResult(intent,23);

			}
		});

		fileDialog.setDialogTitle(getCustomString(R.string.CYDANIA_PICTURES));
		fileDialog.setDialogImage(R.drawable.ic_camera_white_48dp);
		fileDialog.setShowImagePreview();
		fileDialog.setDisableEditFile(true);
		fileDialog.setDMSMode();
		fileDialog.setAllowPaintOnPicture();
		fileDialog.setAddFileListener(new FileDialogHandler.IOnAddFileListener() {
			@Override
			public void addNewFile() {
				Uri uri = takePicture();
				// takePicture can return null; only a real URI is stored as the image URL.
				if(uri != null)
				GeoDataHandler.getInstance().setImageURL(uri);
			}

		@Override
		public void importFile() {
			importPicture();

		}
	});

		fileDialog.show(getSupportFragmentManager(), "pictures");
		showingPicturesDialog =false;
	}

	/**
	 * Shows a warning dialog for the two fundamental break reasons: 1) break the actual line record
	 * mode or 2) break the complete logging in the current project
	 * 
	 * @param breakAll
	 *            >breaktype=True: break the complete loggin in the current
	 *            project, otherwise break the recording of the current line
	 * @param backToOverview
	 *            =True: on confirm change back to list
	 */
	public void showLineModeCancelWarning(boolean breakAll,
			boolean backToOverview) {
		// Same warning without an extra listener.
		showLineModeCancelWarning(breakAll, backToOverview, null);
	}

	
	public void showLineModeCancelWarning(final boolean breakAll,
			final boolean backToOverview, final GeneralDialogs.IInfoListener additionalListener) {

		GeneralDialogs.IInfoListener infoListener = new GeneralDialogs.IInfoListener() {
			public void onInfoConfirmed() {

				// Only a newly recorded object is discarded: it is set inactive, saved, project
				// bounds are reloaded and a sync runs. An edited existing object stays as it is.
				if (!isEditExisting) {
					GeoDataHandler.getInstance().getCurrentObject().getGeoObject()
							.setActive(false);

					DaoFactory
							.getInstance()
							.createGeoObjectDao()
							.save(GeoDataHandler.getInstance().getCurrentObject().getGeoObject());
					GeoDataHandler.getInstance().reloadProjectBounds();
					((MomentApp) getApplication()).doSync();
				}

				// breakAll wins over backToOverview. Only the last branch keeps project data and
				// reloads the objects.
				if (breakAll) {
					GeoDataHandler.getInstance().clearProjectData();
					resetAllEditModes(false);
					// Same mode value and reinitialisation as the project-change path of the
					// construction cancel warning.
					cydaniaMode = 4;
					initActivityData();
				} else if (backToOverview) {
					GeoDataHandler.getInstance().clearProjectData();
					resetAllEditModes(false);
					back2Home();
				} else {
					resetAllEditModes(true);
					initGeoObjectLoaderTask();
				}

				// The extra listener runs after this handling, so it sees the already reset state.
				if (additionalListener != null) {
					additionalListener.onInfoConfirmed();
				}

			}

			@Override
			public void onInfoDismissed() {
				if (additionalListener != null) {
					additionalListener.onInfoDismissed();
				}
			}
		};
		GeneralDialogs.InfoDialog infoDlg = GeneralDialogs.InfoDialog.newInstance(infoListener);
		infoDlg.setHeaderText(getCustomString(R.string.CYDANIA_LINEMODE));
		infoDlg.setInfoText(getCustomString(R.string.Menu_BreakReckord));
		infoDlg.setOkText(getCustomString(R.string.Menu_Cancel));
		infoDlg.setOkIcon(R.drawable.ic_close_circle_blue_48dp);
		infoDlg.setNokText(getCustomString(R.string.Menu_Back));
		infoDlg.setNokIcon(R.drawable.ic_arrow_left_bold_circle_blue_48dp);
		showFragment(infoDlg, "cancelwarning", false, false);
	}

	private void showConstructionModeMenu(View anchor) {
		QuickActionBar popupQuickAction = new QuickActionBar(this);
		popupQuickAction.setViewMode(1);
		QuickAction action1 = new QuickAction(this, "1",
				R.drawable.ic_menu_manage,
				getCustomString(R.string.CYDANIA_CONSTRUCTION));
		action1.setShowSeperator(false);
		popupQuickAction.addQuickAction(action1);
		QuickAction action2 = new QuickAction(this, "2",
				R.drawable.ic_check_circle_blue_36dp,
				getCustomString(R.string.GEO_CIRCLE_CONSTRUCTION));
		action2.setShowSeperator(true);
		popupQuickAction.addQuickAction(action2);

		popupQuickAction
				.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

					@Override
					public void onQuickActionClicked(QuickActionWidget widget,
							int position) {
						QuickAction clickedAction = widget
								.getQuickAction(position);

						// Ids match the "1" and "2" given to the actions above; any other id does
						// nothing.
						switch (clickedAction.getId()) {
						case "1":
							showConstructionDialog();
							break;

						case "2":
							showCircleConstruction();
							break;
						}
					}
				});

		popupQuickAction.show(anchor);
	}

	/**
	 * Initiate a new construction without a base line. Define a corresponding construction.
	 */
	private void initBaseLineConstruction() {
		Construction construction = new Construction();
		GeoDataHandler.getInstance().setCurrentConstruction(construction);
		initMapControls();
		// Only in landscape does the XY edit dialog open immediately.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			showConstructionEditXYDialog();
		}
		
	}

	
	/**
	 * Show a dialog with a list which allows to pick the geo object type of a
	 * Baselinke construction.
	 */
	private void showConstructionDialog() {

		List<GeoObjectCategory> geoObjectCategories = GeoDataHandler.getInstance().getEditableGeoObjectCategories(this);

		// With no editable categories nothing is shown.
		if (geoObjectCategories.size() > 0) {

			GeoObjectDialogs.GeoObjectCategoryPickerDialog geoObjectCategoryPicker = GeoObjectDialogs.GeoObjectCategoryPickerDialog
					.newInstance(new GeoObjectDialogs.IOnGeoObjectCategoryPickedListener() {

						@Override
						public void onGeoObjectCategoryPicked(
								GeoObjectCategory geoObjectCategory) {

							// When a synfra construction is allowed it is set up here and the
							// method returns. The fallback below needs a current object.
							if (GeoDataHandler.getInstance().allowSynfraConstruction(ActCydania.this)) {
								Construction cc = new Construction();
								cc.setConstructionObject(new GeoObjectView(GeoObjectView
										.createGeoObjectFromCategory(geoObjectCategory)));

								// With a synfra base line, the start and end points' centers
								// become the reference points, and the line is fixed right after
								// initialisation. Without one, the construction has no base line
								// and no overlay is drawn yet.
								if (GeoDataHandler.getInstance().hasSynfraBaseLine()) {
									cc.setFirstReferencePoint(GeoDataHandler
											.getInstance().getSynfraStartPoint()
											.getCenterPoint());
									cc.setSecondReferencePoint(GeoDataHandler
											.getInstance().getSynfraEndPoint()
											.getCenterPoint());
									cc.initConstruction();
									cc.fixConstructionLine();
								}

								GeoDataHandler.getInstance().setCurrentConstruction(cc);

								if (cc.hasBaseLine())
									mapView.drawConstructionOverlay();

								initMapControls();

								// Same landscape-only behaviour as for a construction without base
								// line.
								if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
									/*
									 ** Show the construction fragment right
									 * away...
									 */
									showConstructionEditXYDialog();
								}

								return;
							}

							if (GeoDataHandler.getInstance().getCurrentObject() != null) {
								GeoObject constructionObject = GeoObjectView
										.createGeoObjectFromCategory(geoObjectCategory);
								GeoObjectView constructionGeoObjectView = new GeoObjectView(constructionObject);

								Construction cc;

								if (GeoDataHandler.getInstance().getCurrentObject().getGeoObject().isPointType()) {
									// a point gets a second reference point moved away from it
									cc = new Construction(GeoDataHandler.getInstance()
											.getCurrentObject(),
											MapHelper.movePoint(GeoDataHandler.getInstance()
											.getCurrentObject().getFirstPoint(),
											25.0, 2),
											constructionGeoObjectView);

								} else {
									// A non-point object provides its own geometry, so no extra
									// reference point is passed.
									cc = new Construction(GeoDataHandler.getInstance()
											.getCurrentObject(),
											constructionGeoObjectView);
								}

								cc.initConstruction();
								GeoDataHandler.getInstance().setCurrentConstruction(cc);
								mapView.drawConstructionOverlay();
								initMapControls();
									
		

							} else {
								Toast.makeText(
										ActCydania.this,
										getCustomString(R.string.GEO_NO_OBJECTS_FOUND),
										Toast.LENGTH_SHORT).show();

							}
						}

						@Override
						public void onGeoObjectCategoryPickerCanceled() {
							// On cancel, a previously stored base line is restored and objects
							// reloaded, if there is one.
							if (GeoDataHandler.getInstance().hasLastBaseLine()) {
								GeoDataHandler.getInstance().restoreLastBaseLine();
								initGeoObjectLoaderTask();
							}
						}
					});
			// Back and outside touches do not close the picker, so leaving it goes through the
			// cancel callback.
			geoObjectCategoryPicker.setCancelable(false);
			geoObjectCategoryPicker.setItems(geoObjectCategories);
			showFragment(geoObjectCategoryPicker, "category_construct", false,
					false);
		}
	}

	
	/**
	 * Show a dialog to select the circle radius in order to construct circle
	 * objects.
	 */
	private void showCircleConstruction() {

		// Uses the first category linked to the current object's category. An empty list makes
		// get(0) throw, and a current object must be set.
		GeoObjectCategory geoObjectCategory = GeoDataHandler
				.getInstance().getLinkedGeoObjectCategoriesForCategory(
						GeoDataHandler.getInstance()
								.getGeoObjectCategoryForCurrentGeoObject()
								.getId()).get(0);

		CircleConstruction cc = new CircleConstruction(GeoDataHandler
				.getInstance().getCurrentObject(), geoObjectCategory);
		// The overlay draw takes no construction argument, so the calculated construction is
		// stored on the handler before drawing.
		cc.calculateCircleConstruction();

		GeoDataHandler.getInstance().setCurrentCircleConstruction(cc);
		initCircleConstructionActions();
		mapView.drawCircleConstructionOverlay();

		GeoObjectDialogs.CircleConstructionDialog circleMeter = GeoObjectDialogs.CircleConstructionDialog.newInstance(
				cc,	new GeoObjectDialogs.OnCircleConstructionEditListener() {
					
					@Override
					public void onCircleConstructionUpdateView() {
						mapView.drawCircleConstructionOverlay();
					}

					@Override
					public void onCircleConstructionSave() {
						List<GeoObjectView> objs = GeoDataHandler.getInstance()
								.getCurrentCircleConstruction()
								.getCalculatedObjects();

						// Each calculated object is recorded with mode 3, parented to the
						// construction's reference object, saved, and added to the in-memory
						// object list.
						for (GeoObjectView go : objs) {
							go.setRecordModeForObject(
									3,
									ActCydania.this);
							go.getGeoObject().setParent_oid(
									GeoDataHandler
											.getInstance()
											.getCurrentCircleConstruction()
											.getReferenceObject()
											.getObjectId());
							DaoFactory.getInstance().createGeoObjectDao()
									.save(go.getGeoObject());
							GeoDataHandler.getInstance().getGeoObjects()
									.add(go);
						}

						// Cleared only after the loop, because the loop reads the reference object
						// through the handler on every pass.
						GeoDataHandler.getInstance()
								.setCurrentCircleConstruction(null);

						resetAllEditModes(true);
						initGeoObjectLoaderTask();

						Toast.makeText(
								ActCydania.this,
								getCustomString(R.string.CYDANIA_CONSTRUCTION_FINISHED),
								Toast.LENGTH_SHORT).show();

						doSync();
					}

					@Override
					public void onCircleCancleConstruction() {
						GeoDataHandler.getInstance()
								.setCurrentCircleConstruction(null);
						resetAllEditModes(true);
					}
				});

		showDialogFragment(circleMeter, "circle_construction");
	}

	/**
	 * Dismiss the current construction mode and remove a maybe existing
	 * construction line.
	 * 
	 * @param breakAll
	 *            =true: go back to the home screen on confirm
	 */
	public void showConstructionModeCancelWarning(boolean changingProject, boolean breakAll) {

		GeneralDialogs.IInfoListener infoListener = new GeneralDialogs.IInfoListener() {
			@Override
			public void onInfoConfirmed() {
				GeoDataHandler.getInstance().setCurrentConstruction(null);
				// A reload is started only when a synfra construction existed.
				if (GeoDataHandler.getInstance().getSynfraConstruction() != null) {
					GeoDataHandler.getInstance().setSynfraConstruction(null);
					initGeoObjectLoaderTask();
				}
				// Edit modes are reset with true first. The project-change branch then resets them
				// again with false after clearing project data.
				resetAllEditModes(true);

				// changingProject takes precedence: breakAll is only checked when the project is
				// not being changed.
				if (changingProject) {
					GeoDataHandler.getInstance().clearProjectData();
					resetAllEditModes(false);
					cydaniaMode = 4;
					initActivityData();
				} else {
					if (breakAll)
						back2Home();
				}
			}

			@Override
			public void onInfoDismissed() {
			}
		};

		GeneralDialogs.InfoDialog infoDlg = GeneralDialogs.InfoDialog.newInstance(infoListener);
		infoDlg.setHeaderText(getCustomString(R.string.CYDANIA_CONSTRUCTION));
		infoDlg.setHeaderIcon(R.drawable.ic_menu_manage);
		infoDlg.setInfoText(getCustomString(R.string.Menu_BreakReckord) + "?");
		infoDlg.setInfoIcon(R.drawable.ic_alert_blue_48dp);
		infoDlg.setOkText(getCustomString(R.string.Menu_Cancel));
		infoDlg.setOkIcon(R.drawable.ic_close_circle_white_48dp);
		infoDlg.setNokText(getCustomString(R.string.Menu_Back));
		infoDlg.setNokIcon(R.drawable.ic_arrow_left_bold_circle_blue_48dp);
		showFragment(infoDlg, "cancelwarning", false, false);
	}

	
	/**
	 * Show a warning dialog, expressing that an existing Synfra base line will
	 * be replaced by the new one during construction of a synfra line.
	 */
	private void showClearSynfraBaseLineWarningDialog() {

		GeneralDialogs.IInfoListener infoListener = new GeneralDialogs.IInfoListener() {

			@Override
			public void onInfoConfirmed() {
				// Confirming drops both the current and the synfra construction and brings back
				// the last base line.
				GeoDataHandler.getInstance().setCurrentConstruction(null);
				GeoDataHandler.getInstance().setSynfraConstruction(null);
				GeoDataHandler.getInstance().restoreLastBaseLine();
				resetAllEditModes(true);
				initGeoObjectLoaderTask();
			}

			@Override
			public void onInfoDismissed() {
				
			}
		};
		GeneralDialogs.InfoDialog infoDlg = GeneralDialogs.InfoDialog.newInstance(infoListener);
		infoDlg.setHeaderText(getCustomString(R.string.NEW_BASELINE));
		infoDlg.setHeaderIcon(R.drawable.ic_menu_manage);
		infoDlg.setInfoText(getCustomString(R.string.Menu_BreakReckord) + "?");
		infoDlg.setOkText(getCustomString(R.string.Menu_Cancel));
		infoDlg.setOkIcon(R.drawable.ic_close_circle_white_48dp);
		infoDlg.setNokText(getCustomString(R.string.Menu_Back));
		infoDlg.setNokIcon(R.drawable.ic_arrow_left_bold_circle_blue_48dp);
		
		showFragment(infoDlg, "cancelwarning", false, false);
	}


    /**
     * A finished slot only shows what was recorded, and an open slot starts recording. In both
     * branches zero matching forms ends in the same "no action" toast.
     */
    private void handleTaskDataRecording(TaskSlot slot) {
        if (slot.isFinished()) {
            // show recorded values
            List<FormInfo> formInfos = FormDataHandler.getFormInfoForDescriptionsWithValues(this, slot);
            // One form with values opens straight into the values dialog. Several forms first get
            // a picker.
            if (formInfos != null && formInfos.size() == 1) {
                FormDialogHandler.FormRecordedValuesDialog dlg =
                        FormDialogHandler.FormRecordedValuesDialog.newInstance();
                dlg.setData(formInfos.get(0));
                showFragment(dlg, "fragment_formvalues", false, false);
            } else if (formInfos != null && formInfos.size() > 1) {
                TaskDialogHandler.TaskRecordedFormsDialog dlg =
                        TaskDialogHandler.TaskRecordedFormsDialog.newInstance(new TaskDialogHandler.ITaskRecordedFormClickListener() {
                            @Override
                            public void onTaskRecordedFormClick(FormInfo formInfo) {
                                FormDialogHandler.FormRecordedValuesDialog dlg =
                                        FormDialogHandler.FormRecordedValuesDialog.newInstance();
                                dlg.setData(formInfo);
                                showFragment(dlg, "fragment_formvalues", false, false);
                            }
                        });
                dlg.setFormInfo(formInfos);
                showFragment(dlg, "fragment_recordedvals", false, false);
            } else {
                Toast.makeText(this, getCustomString(R.string.TERMIN_NOACTION), Toast.LENGTH_SHORT).show();
            }
        } else {
            // record new data
            List<FormInfo> formInfos;
            // The unfinished path calls size() without a null check, so both lookups must return a
            // list, possibly empty.
            if (slot.getParent_slot_oid() == null) {
                formInfos = FormDataHandler.getFormInfoForDescriptions(this, slot);
            } else {
                // sub slot, geo categories filtering
                formInfos = FormDataHandler.getFormInfoForDescriptionsWithGeoCategories(this, slot,
                        GeoDataHandler.getInstance().getGeoObjectCategoryById(GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getCategory_id()), false);
            }
            if (formInfos.size() > 1) {
                TaskDialogHandler.TaskAvailableFormsDialog dlg =
                        TaskDialogHandler.TaskAvailableFormsDialog.newInstance(new TaskDialogHandler.IOnTaskFormDescPickedListener() {
                            @Override
                            public void onTaskShowFormForDesc(FormDescription formDesc) {
                                // formInfo stays null when no entry's description id matches the
                                // picked one.
                                FormInfo formInfo = null;
                                for (FormInfo f : formInfos) {
                                    if (f.getFormDescription() != null && f.getFormDescription().getId().equals(formDesc.getId())) {
                                        formInfo = f;
                                        break;
                                    }
                                }

                                // The slot is looked up again from the current geo object at click
                                // time; the slot passed in is not used here.
                                TaskSlot currentTaskSlot = GeoDataHandler.getInstance().getTaskSlotByGeoObject(GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getId());
                                FormInstance formInstance = FormDataHandler.getFormForTaskAndDescription(formInfo, currentTaskSlot, ((MomentApp) getApplication()).getCurrentDriverAssignmentResourceId(), ActCydania.this);
                                showInspectionFormRecording(formInstance.getId(), currentTaskSlot.getId());
                            }
                        });
                dlg.setActSlot(slot);
                dlg.setForms(formInfos);
                showFragment(dlg, "formspicker", false, false);
            } else if (formInfos.size() == 1) {
                // An existing form instance is reused. A new one is created and saved only when
                // the slot has none yet.
                FormInstance formInstance = formInfos.get(0).getFormInstance();
                if (formInstance == null) {
                    formInstance = FormDataHandler.getFormForTaskAndDescription(formInfos.get(0), slot, ((MomentApp) getApplication()).getCurrentDriverAssignmentResourceId(), this);
                    Log.d("TASKRUNFORM", "FORM SAVED");
                }
                showInspectionFormRecording(formInstance.getId(), slot.getId());
            } else {
                Toast.makeText(this, getCustomString(R.string.TERMIN_NOACTION), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns true only when a destination was found and the map was set up for staking out. The
     * two early checks return before stake mode is turned on.
     */
    private boolean initStakeOffMode() {
        if (!GeoDataHandler.getInstance().getCurrentObject().hasLinkedCategory()) {
            Toast.makeText(this, getCustomString(R.string.STACK_OFF_NO_LINKED_CATEGORY), Toast.LENGTH_SHORT).show();
            return false;
        }

        if (GeoDataHandler.getInstance().getGpsLocation() == null) {
            Toast.makeText(this, getCustomString(R.string.MAP_NO_POS), Toast.LENGTH_SHORT).show();
            return false;
        }

        GeoDataHandler.getInstance().setStakeModeEnabled(true);
        Coordinate gpsLoc = GeoDataHandler.getInstance().getGpsPointFromLocation();
        boolean foundDest = false;
        // For non-editable objects the destination is the first point index that has no linked
        // child object yet. For example, with points 0 and 1 already staked, index 2 is chosen.
        if (!GeoDataHandler.getInstance().getCurrentObject().isEditablePoint()) {
            // search first missing point
            for (int i = 0; i < GeoDataHandler.getInstance().getCurrentObject().getPoints().size(); i++) {
                GeoObjectView linkedGeo = GeoDataHandler.getInstance().getGeoObjectForParentObjectMatchingIndex(
                        GeoDataHandler.getInstance().getCurrentObject().getObjectId(), i);
                if (linkedGeo == null) {
                    GeoDataHandler.getInstance().getCurrentObject().setCurrentPointIndex(i);
                    foundDest = true;
                    Coordinate destPoint = GeoDataHandler.getInstance().getCurrentObject().getCurrentGeoPoint();
                    mapView.drawDistanceLine(gpsLoc, destPoint, mapView.getZoomLevel());
                    break;
                }
            }
        } else {
            // use first point of object as dest
            foundDest = true;
            Coordinate destPoint = GeoDataHandler.getInstance().getCurrentObject().getFirstPoint();
            mapView.drawDistanceLine(gpsLoc, destPoint, mapView.getZoomLevel());
        }

        if (!foundDest) {
            Toast.makeText(this, getCustomString(R.string.GEO_STAKE_OFF_NO_MISSING_POINT), Toast.LENGTH_SHORT).show();
            return false;
        } else {
            // This must follow drawDistanceLine, because the marker position it reads comes from
            // that line.
            mapView.handleDistancePointClick(mapView.getFromMarkerPos());
            mapView.animateToLocation(gpsLoc);
            initMapControls();
            return true;
        }
    }

    /**
     * The animation flags are kept in fields so they outlive this call. Every call overwrites both
     * of them, including with false.
     */
    public void showFragment(Fragment fragment, final String tag, boolean animateToBounds, boolean animateToPoint) {
        this.animateToBounds = animateToBounds;
        this.animateToPoint = animateToPoint;
        showDialogFragment(fragment, tag);
    }

    @Override
    protected Handler sidePanelAnimationHandler() {
        return viewMessageHandler;
    }

    /**
     * entities must not be null, because its size goes into the title. For example, three blobs
     * give the title suffix " (3)".
     */
    public void showDocumentsView(List<EntityBlob> entities, boolean allowedLoading) {
        FileDialogHandler.FileListDialog dlg = FileDialogHandler.FileListDialog.newInstance(this, entities, null);
        dlg.setDialogImage(R.drawable.ic_folder_multiple_white_48dp);
        dlg.setDialogTitle(getCustomString(R.string.DOCUMENTS) + " (" + entities.size() + ")");
        dlg.setDisableEditFile(true);
        dlg.setDMSMode();
        if (allowedLoading) {
            dlg.setAutoLoad();
        }
        showDialogFragment(dlg, "documents");
    }

    /**
     * Lists the current project's vector tiles for download or deletion. The dialog cannot be
     * cancelled, so only the OK button closes it.
     */
    private void showMbtilesPickerDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RoundAlertDialog);
        ViewGroup viewGroup = findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_mbtiles_picker, viewGroup, false);
        final Button ok = dialogView.findViewById(R.id.dialogBtnOk);
        final ListView listView = dialogView.findViewById(R.id.dialogMbtilesList);

        List<VectorTileItem> items = new ArrayList<>();
        List<VectorTile> tiles = GeoDataHandler.getInstance().getCurrentProjectView().getVectorTiles();
        for (VectorTile tile : tiles) {
            items.add(new VectorTileItem(tile));
        }

        vectorTileAdapter = new VectorTileAdapter(this, items, new VectorTileAdapter.VectorTileListener() {
            @Override
            public void onItemClick(VectorTileItem item) {
                Log.i("Test", "Vector tile picked item: " + item.getVectorTile().getName());

                // The list is refreshed right after the download starts so the item can show its
                // new state.
                VectorTileDownloadManager.INSTANCE.download(ActCydania.this, item.getVectorTile());

                notifyVectorTileDataSetChanged();
            }

            @Override
            public void onDeleteClick(VectorTileItem item) {
                Log.i("Test", "Vector tile delete item: " + item.getVectorTile().getName());

                // Deletion reports completion through a Kotlin Function0. The list is refreshed
                // again from there once the tile is gone.
                VectorTileDownloadManager.INSTANCE.deleteVectorTile(
                        ActCydania.this,
                        item.getVectorTile().getOid(),
                        new Function0<Unit>() {
                            @Override
                            public Unit invoke() {
                                // The completion callback is not guaranteed to run on the UI
                                // thread, so the adapter refresh is posted there.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyVectorTileDataSetChanged();
                                    }
                                });

                                // Kotlin expects Unit from Function0; returning null from Java is
                                // accepted.
                                return null;
                            }
                        }
                );

                // The map layer object is keyed by the tile's oid in string form. It is removed
                // without waiting for the deletion to complete.
                mapView.removeObject("vectorTileLayer", item.getVectorTile().getOid().toString());

                notifyVectorTileDataSetChanged();
            }
        });
        listView.setAdapter(vectorTileAdapter);

        builder.setView(dialogView);
        builder.setCancelable(false);
        final AlertDialog alertDialog = builder.create();

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Guards against refreshes before the picker has created the adapter.
     */
    private void notifyVectorTileDataSetChanged() {
        if (vectorTileAdapter != null) {
            vectorTileAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Opens the form for a geo object in map mode. Request code 40 keeps its result apart from
     * task forms, which use 15.
     */
    private void showGeoObjectFormRecording(boolean mandatoryForm, GeoObjectView go) {
        FormDataHandler.getInstance().setCurrentFormInfo(
                FormInfo.fromGeoObject(go, GeoDataHandler.getInstance().getGeoObjectCategoryById(go.getGeoObject().getCategory_id()), true, this));

        // Last values are offered only when another object of the same category was modified
        // before and its form actually has values.
        GeoObjectView lastPoint = GeoDataHandler.getInstance().getGeoObjectByCategoryLastModified(go.getGeoObject().getCategory_id(), go.getObjectId());
        if (lastPoint != null) {
            FormInfo lastFormInfo = FormInfo.fromGeoObject(lastPoint, GeoDataHandler.getInstance().getGeoObjectCategoryById(go.getGeoObject().getCategory_id()), true, this);
            if (lastFormInfo != null && !EntityHelper.listIsNullOrEmpty(lastFormInfo.getValues())) {
                // set LAST FORM VALUES of last modified geoobject
                FormDataHandler.getInstance().getCurrentFormInfo().setLastForm(lastFormInfo);
            }
        }

        // The flags are set before the activity starts so they are in place when its result comes
        // back.
        this.isMandatoryFormCall = mandatoryForm;
        this.isFormCall = true;
        Bundle b = new Bundle();
        b.putBoolean("MAPMODE", true);
        // The current form info must carry a form instance; its id selects the form to open.
        b.putSerializable("NEXTSTATE", FormDataHandler.getInstance().getCurrentFormInfo().getFormInstance().getId());
        Intent i = new Intent(this, ActFormInstance.class);
        i.putExtras(b);
        startActivityForResult(i, 40);
    }

    public void showCurrentInspectionTasksList() {
        List<TaskSlot> subslots = GeoDataHandler.getInstance().getCurrentInspection().getSubTasks();
        List<GeoObjectView> views = new ArrayList<>();
        // Each geo object appears at most once, even when several sub tasks point to it. Its state
        // is taken from the first matching sub task.
        for (TaskSlot s : subslots) {
            // client status 0 = active, 2 = finished
            if (s.getClientStatus() == 0 && FilterHandler.getInstance().isShowActive() ||
                    s.getClientStatus() == 2 && FilterHandler.getInstance().isShowFinished()) {
                GeoObjectView v = GeoDataHandler.getInstance().getGeoObjectById(s.getGeoObjectId());
                if (v != null && !views.contains(v)) {
                    v.setGeoObjectStateFromTaskState(s.getClientStatus());
                    views.add(v);
                }
            }
        }
        if (!EntityHelper.listIsNullOrEmpty(views)) {
            // The order comes from GeoObjectView's own compareTo.
            Collections.sort(views);
            showGeoPickerDialog(views);
        } else {
            Toast.makeText(this, getCustomString(R.string.GEO_NO_OBJECTS_FOUND), Toast.LENGTH_SHORT).show();
        }
    }

    private void showInspectionFormRecording(UUID formId, UUID taskId) {
        Bundle b = new Bundle();
        b.putBoolean("FORMS", true);
        b.putSerializable("NEXTSTATE", formId);
        b.putSerializable("TASKID", taskId);
        Intent i = new Intent(this, ActFormInstance.class);
        i.putExtras(b);
        // Request code 15 marks task form results, as opposed to 40 for geo object forms.
        startActivityForResult(i, 15);
    }

    /**
     * Confirming finishes the task slot of the current geo object, clears the current object and
     * the temporary and object layers, then reloads objects and controls. Nothing happens when
     * there is no current object or no slot.
     */
    private void showInspectionFinishDialog() {
        GeneralDialogs.InfoDialog dlg =
                GeneralDialogs.InfoDialog.newInstance(new GeneralDialogs.IInfoListener() {
                    @Override
                    public void onInfoConfirmed() {
                        if (GeoDataHandler.getInstance().getCurrentObject() != null) {
                            TaskSlot taskSlot = GeoDataHandler.getInstance().getTaskSlotByGeoObject(GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getId());
                            if (taskSlot != null) {
                                TaskDataHandler.finishTask(taskSlot, 0, ActCydania.this);
                                Toast.makeText(ActCydania.this, getCustomString(R.string.CYDANIA_INSPECTOR_POINTFINISHED), Toast.LENGTH_SHORT).show();
                                GeoDataHandler.getInstance().setCurrentObject(null);
                                mapView.clearLayerData("tmpLayer");
                                mapView.clearLayerData("objectLayer");
                                initGeoObjectLoaderTask();
                                initMapControls();
                            }
                        }
                    }

                    @Override
                    public void onInfoDismissed() {
                        /* no-op*/
                    }
                });
        dlg.setHeaderText(getCustomString(R.string.RECORDEDMANDATORIESALL));
        dlg.setInfoText(getCustomString(R.string.FINISHINSPECTION));
        dlg.setOkText(getCustomString(R.string.T_Yes));
        dlg.setOkIcon(R.drawable.ic_check_circle_blue_48dp);
        dlg.setNokText(getCustomString(R.string.T_No));
        dlg.setNokIcon(R.drawable.ic_close_circle_blue_48dp);
        showFragment(dlg, "gpsaccuracy", false, false);
    }

    /**
     * true means the caller may record at gpsLoc now. false means recording is blocked or deferred
     * to the tilt dialog. Without tilt data or a connected Stonex device the point is always
     * allowed.
     */
    private boolean checkTiltStatus(final Coordinate gpsLoc) {
        if (GeoDataHandler.getInstance().hasGPSLocationTiltData(this)) {
            TiltData tiltData = GeoDataHandler.getInstance().getGPSLocationTiltData();
            Stonex stonex = BluetoothDataHandler.getInstance().getStonex();
            if (stonex != null) {
                // This mode records whatever the tilt status or angle is.
                if (stonex.getTiltRecordingMode() == TiltRecordingMode.ALWAYS_RECORD) {
                    return true;
                } else if (stonex.getTiltRecordingMode() == TiltRecordingMode.TILT_ONLY) {
                    if (tiltData.getTiltStatus() == TiltStatus.STATUS_OK) {
                        // The limit is exclusive of equality. For example, with a max of 15, an
                        // angle of 15 passes and 15.1 is blocked.
                        if (tiltData.getTiltAngle() > stonex.getMaxTiltLevel()) {
                            Toast.makeText(this, getCustomString(R.string.TILT_BLOCKED_ANGLE), Toast.LENGTH_SHORT).show();
                            ttsManager.speak(getCustomString(R.string.TILT_BLOCKED_ANGLE));
                            return false;
                        } else {
                            return true;
                        }
                    } else if (tiltData.getTiltStatus() == TiltStatus.STATUS_NOT_OK) {
                        Toast.makeText(this, getCustomString(R.string.TILT_BLOCKED), Toast.LENGTH_SHORT).show();
                        ttsManager.speak(getCustomString(R.string.TILT_BLOCKED_MESSAGE));
                        return false;
                    }
                }

                // Returns false at once; recording then happens only if the user confirms.
                if (stonex.getTiltRecordingMode() == TiltRecordingMode.ASK_USER) {
                    GeneralDialogs.InfoDialog dlg = GeneralDialogs.InfoDialog.newInstance(new GeneralDialogs.IInfoListener() {
                        @Override
                        public void onInfoConfirmed() {
                            // A construction point is added first when a construction is active,
                            // without asking again. The stake-out or geo point handling below
                            // still runs afterwards.
                            if (GeoDataHandler.getInstance().getCurrentConstruction() != null) {
                                handleNewConstructionPoint(false);
                            }
                            if (GeoDataHandler.getInstance().isStakeModeEnabled()) {
                                handleStakeOffPoint(GeoDataHandler.getInstance().getCurrentObject(), gpsLoc);
                            } else {
                                // The distance check for edited features applies only outside
                                // stake mode. Failing it drops the point silently.
                                if (isEditExisting && !ActCydania.this.checkEditFeaturePointDistance(gpsLoc)) {
                                    return;
                                }
                                handleNewGeoPoint(GeoDataHandler.getInstance().getCurrentObject(), gpsLoc, getCurrentRecordingModeForGPS());
                            }
                        }

                        @Override
                        public void onInfoDismissed() { /* no-op*/ }
                    });
                    dlg.setHeaderText(getCustomString(R.string.TILT_SENSOR));
                    dlg.setInfoText(getCustomString(R.string.TILT_SENSOR_STATUS_OFF));
                    dlg.setOkText(getCustomString(R.string.T_Yes));
                    dlg.setOkIcon(R.drawable.ic_check_circle_blue_48dp);
                    dlg.setNokText(getCustomString(R.string.T_No));
                    dlg.setNokIcon(R.drawable.ic_close_circle_blue_48dp);
                    showFragment(dlg, "tiltsensor", false, false);
                    return false;
                }
            }
        }
        return true;
    }


	private boolean checkAccurary(final Coordinate location) {
		final GeoObjectView currentObject = GeoDataHandler.getInstance().getCurrentObject();
		// This runs before the comparisons below, which read the thresholds it sets.
		GeoDataHandler.getInstance().setAccuracyLevles(this);
		// Accuracy is in meters and the thresholds are in centimeters, so 0.35 m is compared as
		// 35. The blocker limit is checked first, so a value over both limits is blocked rather
		// than warned about.
		if (location.getAccuracy() * 100f > GeoDataHandler.getInstance().ACCURACY_BLOCKER_MAX) {
			Toast.makeText(this, getCustomString(R.string.GPS_ACCURACY_BLOCKED), Toast.LENGTH_SHORT).show();
			ttsManager.speak(getCustomString(R.string.GPS_ACCURACY_BLOCKED));
			return false;
		} else if (location.getAccuracy() * 100f > GeoDataHandler.getInstance().ACCURACY_WARNING_MAX) {
			final GeneralDialogs.InfoDialog dialog = GeneralDialogs.InfoDialog.newInstance(new GeneralDialogs.IInfoListener() {
				@Override
				public void onInfoConfirmed() {
					// This does not return early. A construction point is handled without asking
					// again, and the geo point below is still recorded.
					if (GeoDataHandler.getInstance().getCurrentConstruction() != null) {
						handleNewConstructionPoint(false);
					}
					if (GeoDataHandler.getInstance().isStakeModeEnabled()) {
						// The stake path reads the current object again when the user confirms.
						// The other paths use currentObject, captured when the check ran.
						handleStakeOffPoint(GeoDataHandler.getInstance().getCurrentObject(), location);
					} else {
						// The edit distance check applies only outside stake mode, and it can
						// still cancel the point after confirmation.
						if (isEditExisting) {
							if (!checkEditFeaturePointDistance(location)) {
								return;
							}
						}
						// In move mode the point at the current index is replaced. The mode and
						// index are then reset and the drawing is rebuilt, so the next fix is
						// appended again.
						if (currentObject.isMovePointMode()) {
							handleNewGeoPoint(currentObject, location, getCurrentRecordingModeForGPS(), currentObject.getCurrentPointIndex(), true);
							currentObject.setMovePointMode(false);
							currentObject.setCurrentPointIndex(0);
							initGeoObjectDrawerTask(false);
						} else {
							handleNewGeoPoint(currentObject, location, getCurrentRecordingModeForGPS());
						}
					}
				}

				@Override
				public void onInfoDismissed() {
				}
			});
			dialog.setHeaderText(getCustomString(R.string.accuracy_title));
			double accuracy = location.getAccuracy();
			if (UnitHelper.getCurrentSetUnit(this) == UnitHelper.Unit.Imperial) {
				accuracy = UnitHelper.meterToFoot(accuracy);
			}
			// Locale.US symbols keep '.' as the decimal separator on any device locale. For
			// example, 0.456 m shows as "0.46", or about "1.50" once converted to feet.
			final DecimalFormat df = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
			dialog.setInfoText(getCustomString(R.string.accuracy_message) + getCustomString(R.string.accuracy_actual) + " " + df.format(accuracy) + UnitHelper.lengthUnit(UnitHelper.getCurrentSetUnit(this)));

			dialog.setOkText(getCustomString(R.string.T_Yes));
			dialog.setOkIcon(R.drawable.ic_check_circle_blue_48dp);
			dialog.setNokText(getCustomString(R.string.T_No));
			dialog.setNokIcon(R.drawable.ic_close_circle_blue_48dp);

			showFragment(dialog, "gpsaccuracy", false, false);
			// A warning also returns false. The point is then recorded only from onInfoConfirmed,
			// after the user confirms.
			return false;
		}
		return true;
	}



	private boolean checkEditFeaturePointDistance(final Coordinate location) {
		// The default is 500 cm, which is 5 m. Zero or a negative value turns the check off.
		final int maxCentimeter = PreferenceManager.getDefaultSharedPreferences(this).getInt("GEO_REPLACE_FEATURE_MAX_DISTANCE_CENTIMETER", 500);

		final UnitHelper.Unit currentUnit = UnitHelper.getCurrentSetUnit(this);
		if (maxCentimeter > 0) {
			if (GeoDataHandler.getInstance().getCurrentObject() != null) {
				final float distanceBetween = location.getDistanceBetween(GeoDataHandler.getInstance().getCurrentObject().getCenterPoint());

				// The meters are scaled to centimeters and truncated. For example, 6 m becomes 600
				// and is rejected, while anything truncating to 500 still passes. If there is no
				// current object, the edit is always allowed.
				if ((int) (distanceBetween * 100) > maxCentimeter) {
					//we have to stop here
					String distString = "";
					// From 1000 m upward the large unit is shown, with the value divided by 1000.
					// For example, 1520 m is passed on as 1.52.
					if (distanceBetween < 1000) {
						distString = twoDecimals.format(UnitHelper.ensureUnits(distanceBetween, currentUnit)) + UnitHelper.lengthUnit(currentUnit);
					} else {
						distString = twoDecimals.format(UnitHelper.ensureUnitsLarge(distanceBetween / 1000, currentUnit)) + UnitHelper.lengthUnitLarge(currentUnit);
					}
					Toast.makeText(this, getCustomString(R.string.CYDANIA_EDIT_DISTANCE_FAILED) + " (" + distString + ")", Toast.LENGTH_SHORT).show();
					ttsManager.speak(getCustomString(R.string.CYDANIA_EDIT_DISTANCE_FAILED));
					return false;
				}
			}
		}

		return true;
	}

	/**
	 *
	 * @return true, if the event has been fully handled
	 */
	public boolean onMapScroll(final BoundingBox bb) {
		// The flag is set inside the posted runnable, not here. Calls arriving before it runs can
		// each post a runnable.
		if (!isCheckRunning) {
			try {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						isCheckRunning = true;
						// A running checker is cancelled before a new one starts, so only the
						// newest center is checked.
						if (mapRedrawCheckerTask != null) {
							if (mapRedrawCheckerTask.getStatus() == AsyncTask.Status.RUNNING) {
								mapRedrawCheckerTask.cancel(true);
							}
						}
						// With no bounding box, the current map center is used instead.
						Coordinate center = bb != null ? bb.getCenterPoint() : mapView.getMapCenterCoordinate();
						mapRedrawCheckerTask = new MapRedrawCheckerTask(center);
						mapRedrawCheckerTask.execute();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// This always returns false, so the scroll event is never consumed here.
		return false;
	}

	private void setBackgroundVisible() {
		// This defaults to true, which gives a transparency of 100.
		final boolean visible = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("GEO_BACK_TRANSP", true);
		mapView.setTransparency(visible ? 100.0 : 0.0);
	}

	public void showDistanceInfo() {
		// The distance panel starts hidden. It is shown again only when the measurement is linked
		// to the position.
		findViewById(R.id.LLMapModeDistanceInfo).setVisibility(View.GONE);
		if (!GeoDataHandler.getInstance().isMeasureEnabled()) {
			findViewById(R.id.LLMapMeasureInfo).setVisibility(View.GONE);
		} else {
			if (mapView.getFromMarkerPos() != null && mapView.getToMarkerPos() != null) {
				final UnitHelper.Unit currentUnit = UnitHelper.getCurrentSetUnit(this);
				final double distance = mapView.getFromMarkerPos().getDistanceBetween(mapView.getToMarkerPos());
				findViewById(R.id.LLMapMeasureInfo).setVisibility(View.VISIBLE);
				String distString = "";
				if (distance < 1000) {
					distString = twoDecimals.format(UnitHelper.ensureUnits(distance, currentUnit)) + UnitHelper.lengthUnit(currentUnit);
				} else {
					distString = twoDecimals.format(UnitHelper.ensureUnitsLarge(distance / 1000, currentUnit)) + UnitHelper.lengthUnitLarge(currentUnit);
				}
				((TextView) findViewById(R.id.MapModeText)).setText(getCustomString(R.string.CYDANIA_DISTANCE) + ": " + distString);
				findViewById(R.id.LLMapMeasureInfo).setVisibility(GeoDataHandler.getInstance().isMeasureLinkPosition() ? View.GONE : View.VISIBLE);
				if (GeoDataHandler.getInstance().isMeasureLinkPosition()) {
					findViewById(R.id.LLMapModeDistanceInfo).setVisibility(View.VISIBLE);
				}

				// The sign picks the arrow: positive means up, and for longitude below, right.
				final float latDistance = mapView.getToMarkerPos().getLatDistanceInMeters(mapView.getFromMarkerPos());
				((ImageView) findViewById(R.id.MapModeLatDistImage)).setImageResource(latDistance > 0 ? R.drawable.arrow_up_white : R.drawable.arrow_down_white);
				if (latDistance < 1000) {
					distString = twoDecimals.format(UnitHelper.ensureUnits(latDistance, currentUnit)) + UnitHelper.lengthUnit(currentUnit);
				} else {
					distString = twoDecimals.format(UnitHelper.ensureUnitsLarge(latDistance / 1000, currentUnit)) + UnitHelper.lengthUnitLarge(currentUnit);
				}
				((TextView) findViewById(R.id.MapModeLatDistText)).setText(distString);

				final float longDistance = mapView.getToMarkerPos().getLongDistanceBetween(mapView.getFromMarkerPos());
				((ImageView) findViewById(R.id.MapModeLongDistImage)).setImageResource(longDistance > 0 ? R.drawable.arrow_right_white : R.drawable.arrow_left_white);
				if (longDistance < 1000) {
					distString = twoDecimals.format(UnitHelper.ensureUnits(longDistance, currentUnit)) + UnitHelper.lengthUnit(currentUnit);
				} else {
					distString = twoDecimals.format(UnitHelper.ensureUnitsLarge(longDistance / 1000, currentUnit)) + UnitHelper.lengthUnitLarge(currentUnit);
				}
				((TextView) findViewById(R.id.MapModeLongDistText)).setText(distString);

				// A Z of 0 on either marker counts as having no height, so the altitude row is
				// hidden.
				if (mapView.getFromMarkerPos().Z == 0 || mapView.getToMarkerPos().Z == 0) {
					findViewById(R.id.MapModeAltDistText).setVisibility(View.GONE);
					findViewById(R.id.MapModeAltDistImage).setVisibility(View.GONE);
				} else {
					findViewById(R.id.MapModeAltDistText).setVisibility(View.VISIBLE);
					findViewById(R.id.MapModeAltDistImage).setVisibility(View.VISIBLE);
					// This is from minus to. For example, 312.40 − 310.15 gives 2.25.
					final double altDistance = mapView.getFromMarkerPos().Z - mapView.getToMarkerPos().Z;
					((TextView) findViewById(R.id.MapModeAltDistText)).setText(twoDecimals.format(UnitHelper.ensureUnits(altDistance, currentUnit)) + UnitHelper.lengthUnit(currentUnit));
				}
			}
		}
	}

	private void createNewTaskToGeoObject(final Task task) {
		boolean result = false;
		// Without a current object nothing is saved, and the error toast is shown.
		if (GeoDataHandler.getInstance().getCurrentObject() != null) {
			if (DaoFactory.getInstance().createTaskDao().save(task) > 0) {
				final TaskSlot taskSlot = TaskSlot.newSlotFromTask(task, ResourceDataHandler.getInstance().getParkey(), task.getFrom(), task.getTo(), task.getFrom(), 1440L);
				taskSlot.setGeoObjectId(GeoDataHandler.getInstance().getCurrentObject().getObjectId());
				// The slot is saved only if the task save returned a positive result. Any failed
				// step ends in the error toast.
				if (DaoFactory.getInstance().createTaskSlotDao().save(taskSlot) > 0) {
					result = true;
					Toast.makeText(this, getCustomString(R.string.TERMIN_COPYDONE), Toast.LENGTH_SHORT).show();
					// A history entry is written by default unless TASK_ACTION_SAVE2HISTORY is
					// false.
					if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_ACTION_SAVE2HISTORY", true)) {
						DaoFactory.getInstance().createEntityHistoryDao().save(taskSlot.createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_CREATE));
					}
					// The in-memory task list is updated before the sync and the reload of geo
					// objects.
					GeoDataHandler.getInstance().getGeoTasks(this).add(taskSlot);
					((MomentApp) getApplication()).doSync();
					initGeoObjectLoaderTask();
				}
			}
		}

		if (!result) {
			Toast.makeText(this, getCustomString(R.string.TERMIN_COPYERROR), Toast.LENGTH_SHORT).show();
		}
	}

	private void initLastBluetoothSetting(String deviceName) {
		BluetoothDataHandler.getInstance().startUpBluetooth(this);
		AbstractBluetoothGeoDevice.Type type = AbstractBluetoothGeoDevice.Type.getTypeByName(deviceName);
		int btMode = BluetoothDataHandler.getInstance().getBtModeForDevice(type);
		// These device types need a project view. Without one, the saved mode is ignored.
		if ((type == AbstractBluetoothGeoDevice.Type.STONEX || type == AbstractBluetoothGeoDevice.Type.NMEA || type == AbstractBluetoothGeoDevice.Type.TPS) && GeoDataHandler.getInstance().getCurrentProjectView() == null) {
			Log.w(TAG, "Cannot connect last bond device for type " + type + ", due to missing ProjectView");
		} else {
			switch (btMode) {
				// Mode 1000 leaves selectedType untouched, and only 1001 stores the type.
				case 1000:
					break;
				case 1001:
					selectedType = type;
					break;
				default:
					Log.d(TAG, "No Bluetoothmode saved!");
					break;
			}
		}
	}

	private void autoconnectLastDevices() {
		if (PreferenceHelper.getBoolean(this, "AUTOCONNECT_GPS_ENABLE")) {
			String lastGpsDevice = PreferenceHelper.getString(this, "KEY_LAST_GPS_CONNECTION_TYPE_KEY");
			if (!lastGpsDevice.isEmpty()) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// ConnectionType name. An empty value is skipped before this call.
				ActDeviceConnectivity.ConnectionType connectionType = ActDeviceConnectivity.ConnectionType.valueOf(lastGpsDevice);
				switch (connectionType) {
					case GPS:
						BluetoothDataHandler.getInstance().startUpBluetooth(this, this);
						// A connect is attempted only when Bluetooth is up and no device is
						// connected yet. The toast shows either way.
						if (BluetoothDataHandler.getInstance().isBluetoothUp()) {
							if (BluetoothDataHandler.getInstance().getConnectedBluetoothDevice() == null) {
								BluetoothDataHandler.getInstance().getBluetoothService().connectLastBondDevice(BluetoothDataHandler.getInstance().getLastConnectedDeviceAddress(this));
							}
						}
						Toast.makeText(this, "GPS Bluetooth autoconnect", Toast.LENGTH_SHORT).show();
						break;
					// PPM and Trimble only show a toast here. No connection is started.
					case PPM:
					case Trimble:
						Toast.makeText(this, "PPM, trimble autoconnect", Toast.LENGTH_SHORT).show();
						break;
					case GPS_BLE:
						bleManager.autoConnectGps();
						Toast.makeText(this, "GPS ble autoconnect", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		}
		if (PreferenceHelper.getBoolean(this, "AUTOCONNECT_LOCATOR_ENABLE")) {
			String lastLocatorDevice = PreferenceHelper.getString(this, "KEY_LAST_LOCATOR_CONNECTION_TYPE_KEY");
			if (!lastLocatorDevice.isEmpty()) {
				ActDeviceConnectivity.ConnectionType connectionType = ActDeviceConnectivity.ConnectionType.valueOf(lastLocatorDevice);
				switch (connectionType) {

					case LOCATOR:
						BluetoothDataHandler.getInstance().startUpBluetooth(this, this);
						// This local shadows the selectedType field, so the field is left
						// unchanged on this path.
						AbstractBluetoothGeoDevice.Type selectedType = AbstractBluetoothGeoDevice.Type.getTypeByName(PreferenceHelper.getString(this, "KEY_SELECTED_LOCATOR_TYPE", AbstractBluetoothGeoDevice.Type.RD8200SG.name()));
						BluetoothDataHandler.getInstance().initBluetoothForCurrentDevice(this, selectedType, this);
						Toast.makeText(this, "Locator Bluetooth autoconnect", Toast.LENGTH_SHORT).show();
						break;
					case LOCATOR_BLE:
						bleManager.autoConnectLocator();
						Toast.makeText(this, "Locator ble autoconnect", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		}
	}

	private void connectLastLocatorDevice() {
		String lastLocatorDevice = PreferenceHelper.getString(this, "KEY_LAST_LOCATOR_CONNECTION_TYPE_KEY");
		// Unlike autoconnect, this is not gated by a preference, and it reports a missing
		// configuration.
		if (!lastLocatorDevice.isEmpty()) {
			ActDeviceConnectivity.ConnectionType connectionType = ActDeviceConnectivity.ConnectionType.valueOf(lastLocatorDevice);
			switch (connectionType) {
				case LOCATOR:
					BluetoothDataHandler.getInstance().startUpBluetooth(this, this);
					AbstractBluetoothGeoDevice.Type selectedType = AbstractBluetoothGeoDevice.Type.getTypeByName(PreferenceHelper.getString(this, "KEY_SELECTED_LOCATOR_TYPE", AbstractBluetoothGeoDevice.Type.RD8200SG.name()));
					BluetoothDataHandler.getInstance().initBluetoothForCurrentDevice(this, selectedType, this);
					break;
				case LOCATOR_BLE:
					if (PreferenceHelper.getString(this, "KEY_BLE_GPS_LAST_CONNECTED_DEVICE", "").isEmpty()) {
						Toast.makeText(this, "No configured Locator device", Toast.LENGTH_SHORT).show();
					} else {
						bleManager.autoConnectLocator();
					}
					break;
			}
		} else {
			Toast.makeText(this, "No configured Locator device", Toast.LENGTH_SHORT).show();
		}
	}

	private void connectLastGpsDevice() {
		String lastGpsDevice = PreferenceHelper.getString(this, "KEY_LAST_GPS_CONNECTION_TYPE_KEY");
		if (!lastGpsDevice.isEmpty()) {
			ActDeviceConnectivity.ConnectionType connectionType = ActDeviceConnectivity.ConnectionType.valueOf(lastGpsDevice);
			switch (connectionType) {
				case GPS:
					// The stored address is checked before Bluetooth is started. This way an
					// unconfigured device never starts Bluetooth.
					if (BluetoothDataHandler.getInstance().getLastConnectedDeviceAddress(this).isEmpty()) {
						Toast.makeText(this, "No configured GPS device", Toast.LENGTH_SHORT).show();
					} else {
						BluetoothDataHandler.getInstance().startUpBluetooth(this, this);
						if (BluetoothDataHandler.getInstance().isBluetoothUp()) {
							if (BluetoothDataHandler.getInstance().getConnectedBluetoothDevice() == null) {
								BluetoothDataHandler.getInstance().getBluetoothService().connectLastBondDevice(BluetoothDataHandler.getInstance().getLastConnectedDeviceAddress(this));
							}
						}
						Toast.makeText(this, "GPS Bluetooth connecting", Toast.LENGTH_SHORT).show();
					}
					break;
				case PPM:
				case Trimble:
					Toast.makeText(this, "PPM, trimble connecting", Toast.LENGTH_SHORT).show();
					break;
				case GPS_BLE:
					if (PreferenceHelper.getString(this, "KEY_BLE_GPS_LAST_CONNECTED_DEVICE", "").isEmpty()) {
						Toast.makeText(this, "No configured GPS device", Toast.LENGTH_SHORT).show();
					} else {
						bleManager.autoConnectGps();
						Toast.makeText(this, "GPS ble connecting", Toast.LENGTH_SHORT).show();
					}
					break;
			}
		} else {
			Toast.makeText(this, "No configured GPS device", Toast.LENGTH_SHORT).show();
		}
	}

	private void showTerminal() {
		findViewById(R.id.LLBodyContainer).setVisibility(View.GONE);
		findViewById(R.id.LLContainerHeader).setVisibility(View.GONE);
		findViewById(R.id.fragmentTerminal).setVisibility(View.VISIBLE);
		TerminalFragment fragment = new TerminalFragment();
		// The tag "terminal" is what closeTerminal uses to find this fragment again.
		getSupportFragmentManager().beginTransaction().add(R.id.fragmentTerminal, fragment, "terminal").commit();
		// The fragment itself serves as the serial listener while the terminal is open.
		terminalListener = fragment;
	}

	public void closeTerminal() {
		// The listener is cleared before the fragment is removed. Removal happens only if the tag
		// is still found.
		terminalListener = null;
		findViewById(R.id.LLBodyContainer).setVisibility(View.VISIBLE);
		findViewById(R.id.LLContainerHeader).setVisibility(View.VISIBLE);
		findViewById(R.id.fragmentTerminal).setVisibility(View.GONE);
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("terminal");
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		}
	}



    /**
     * Displays the Device Status in the ActionBar.
     *
     * @param v View, where the Menu will be displayed.
     */
    private void showDeviceConnectivityStatus(View v) {

        QuickActionBar deviceConnectivityStatusBar = new QuickActionBar(this);
        QuickAction qa;
        //BLE
        if (!bleManager.isConnectedCategory("GPS")) {
            //BT
            if (!BluetoothDataHandler.getInstance().isBluetoothUp() || BluetoothDataHandler.getInstance().getConnectedBluetoothDevice() == null) {
                qa = new QuickAction("id:dc:GPS:connect", "Connect GPS");
                qa.setShowSeperator(false);
                deviceConnectivityStatusBar.addQuickAction(qa);
            } else {
                qa = new QuickAction("id:dc:GPS:disconnect", "Disconnect GPS");
                qa.setShowSeperator(false);
                deviceConnectivityStatusBar.addQuickAction(qa);

            }
        } else {
            qa = new QuickAction("id:dc:GPS:disconnect", "Disconnect GPS");
            qa.setShowSeperator(false);
            deviceConnectivityStatusBar.addQuickAction(qa);

        }
        // The RTK, send-data and NMEA entries appear only while isAttached is true. The NMEA entry
        // carries the separator that closes this group.
        boolean isAttached = BluetoothDataHandler.getInstance().getStonex() != null;
        if (isAttached) {

            // The label follows rtkRequested. The flag is read when the menu is built, not when
            // the item is clicked.
            qa = new QuickAction("id:options", getCustomString(rtkRequested ? R.string.BT_FINISH_RTK : R.string.BT_REQUEST_RTK));
            qa.setShowSeperator(false);
            deviceConnectivityStatusBar.addQuickAction(qa);

            qa = new QuickAction("id:comment", getCustomString(R.string.Menu_SendData));
            qa.setShowSeperator(false);
            deviceConnectivityStatusBar.addQuickAction(qa);

            qa = new QuickAction("id:nmea", "Start NMEA");
            qa.setShowSeperator(true);
            deviceConnectivityStatusBar.addQuickAction(qa);

        }
        //BLE LOCATOR
        if (!bleManager.isConnectedCategory("Locator")) {
            //BT LOCATOR
            if (!BluetoothDataHandler.getInstance().isBluetoothLocatorUp() || BluetoothDataHandler.getInstance().getConnectedBluetoothLocatorDevice() == null) {
                // The locator link can be up in state 1 with no connected device.
                // showBluetoothMenu answers this same state with the listening-mode menu.
                // Disconnect is offered here instead of connect so that link can be stopped.
                if (BluetoothDataHandler.getInstance().isBluetoothLocatorUp() && BluetoothDataHandler.getInstance().getBluetoothLocatorState() == 1)
                    qa = new QuickAction("id:dc:locator:disconnect", "Disconnect Locator");
                else qa = new QuickAction("id:dc:locator:connect", "Connect Locator");
                qa.setShowSeperator(false);
                deviceConnectivityStatusBar.addQuickAction(qa);
            } else {
                qa = new QuickAction("id:dc:locator:disconnect", "Disconnect Locator");
                qa.setShowSeperator(false);
                deviceConnectivityStatusBar.addQuickAction(qa);

            }
        } else {
            qa = new QuickAction("id:dc:locator:disconnect", "Disconnect Locator");
            qa.setShowSeperator(false);
            deviceConnectivityStatusBar.addQuickAction(qa);

        }

        qa = new QuickAction("id:terminal", getCustomString(R.string.BT_TERMINAL));
        qa.setShowSeperator(false);
        deviceConnectivityStatusBar.addQuickAction(qa);


        deviceConnectivityStatusBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {

                // Dispatch is by the string id given when each QuickAction was created. A renamed
                // id must be changed in both places.
                switch (widget.getQuickAction(position).getId()) {

                    case "id:terminal":
                        showTerminal();
                        break;
                    case "id:comment":
                        PickerDialogHandler.TextPickerDialog textDialog = PickerDialogHandler.TextPickerDialog.newInstance(new PickerDialogHandler.OnTextPickedListener() {
                            @Override
                            public void onTextPicked(String pickedValue) {

                                // Null or empty text is not sent to the device.
                                if (!StringHelpers.IsNullOrEmpty(pickedValue))
                                    BluetoothDataHandler.getInstance().writeBluetooth(pickedValue);
                            }
                        });

                        textDialog.show(getSupportFragmentManager(), "frag_cmd_picker");

                        break;
                    case "id:dc:GPS:connect": {
                        connectLastGpsDevice();
                        break;
                    }
                    // Both transports are torn down if active. The NTRIP stream is stopped only on
                    // the classic Bluetooth path. A null location is then reported so the previous
                    // position is not kept.
                    case "id:dc:GPS:disconnect": {
                        if (bleManager.isConnectedCategory("GPS")) {
                            bleManager.disconnectCategory("GPS");
                        }
                        if (BluetoothDataHandler.getInstance().isBluetoothUp() && BluetoothDataHandler.getInstance().getConnectedBluetoothDevice() != null) {
                            BluetoothDataHandler.getInstance().stopBluetooth();
                            if (ntripService != null && ntripService.isRunning()) {
                                ntripService.stopStreaming();
                            }
                        }
                        onNewGPSLocation(null);
                        break;
                    }
                    case "id:dc:locator:connect": {
                        connectLastLocatorDevice();
                        break;
                    }
                    case "id:dc:locator:disconnect": {
                        if (bleManager.isConnectedCategory("Locator")) {
                            bleManager.disconnectCategory("Locator");
                        }
                        if (BluetoothDataHandler.getInstance().isBluetoothLocatorUp() && BluetoothDataHandler.getInstance().getConnectedBluetoothLocatorDevice() != null) {
                            BluetoothDataHandler.getInstance().stopBluetoothLocator();
                        }
                        // This second check covers a locator in state 1 with no connected device.
                        // The check above needs a connected device and so skips that case.
                        if (BluetoothDataHandler.getInstance().isBluetoothLocatorUp() && BluetoothDataHandler.getInstance().getBluetoothLocatorState() == 1) {
                            BluetoothDataHandler.getInstance().stopBluetoothLocator();
                        }
                        onNewGPSLocation(null);
                        break;
                    }
                    case "id:options": {
                        // While RTK is requested, this entry sends an NMEA request and clears the
                        // flag. Otherwise it opens the RTK dialog through requestRTK.
                        if (rtkRequested) {
                            BluetoothDataHandler.getInstance().requestNMEAData();
                            rtkRequested = false;
                        }
                        else requestRTK();
                        break;
                    }case "id:nmea": {
                        BluetoothDataHandler.getInstance().requestNMEAData();
                        break;
                    }

                }
            }
        });

        deviceConnectivityStatusBar.show(v);
    }

    //region DeviceConnectionStatus
    private void changeDeviceConnectivityStatus() {

        // Views may only be touched on the UI thread, so the icon update is posted there. That
        // lets this be called from any thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Checked in order, and any live connection shows green: BLE devices, then the
                // classic GPS link, then a connected locator, then a locator in state 1.
                if (bleManager != null && bleManager.isActiveDevices()) {
                    ImageView iv = findViewById(R.id.MapActionRight2Icon);
                    iv.setImageResource(R.drawable.ic_device_connectivity_green);
                } else if(BluetoothDataHandler.getInstance().isBluetoothUp() && BluetoothDataHandler.getInstance().getConnectedBluetoothDevice()!= null){
                    ImageView iv = findViewById(R.id.MapActionRight2Icon);
                    iv.setImageResource(R.drawable.ic_device_connectivity_green);
                }
                else if(BluetoothDataHandler.getInstance().isBluetoothLocatorUp() && BluetoothDataHandler.getInstance().getConnectedBluetoothLocatorDevice()!= null){
                    ImageView iv = findViewById(R.id.MapActionRight2Icon);
                    iv.setImageResource(R.drawable.ic_device_connectivity_green);
                }
                else if(BluetoothDataHandler.getInstance().isBluetoothLocatorUp() && BluetoothDataHandler.getInstance().getBluetoothLocatorState()==1){
                    ImageView iv = findViewById(R.id.MapActionRight2Icon);
                    iv.setImageResource(R.drawable.ic_device_connectivity_green);
                }
                else {
                    String lastConnectedDeviceType = PreferenceHelper.getString(ActCydania.this, "KEY_LAST_GPS_CONNECTION_TYPE_KEY");
                    // The stored value must be exactly the name of a ConnectionType constant. Enum
                    // valueOf throws IllegalArgumentException for any other non-empty string, so
                    // nothing but constant names may be saved under this key.
                    if (!lastConnectedDeviceType.isEmpty()) {
                        ActDeviceConnectivity.ConnectionType lastConnectionType = ActDeviceConnectivity.ConnectionType.valueOf(lastConnectedDeviceType);
                        // With no live link at all, these two saved connection types still show
                        // the green icon. Every other saved type, and an empty preference, shows
                        // white.
                        if (lastConnectionType == ActDeviceConnectivity.ConnectionType.PPM || lastConnectionType == ActDeviceConnectivity.ConnectionType.Trimble) {
                            ImageView iv = findViewById(R.id.MapActionRight2Icon);
                            iv.setImageResource(R.drawable.ic_device_connectivity_green);
                        } else {
                            ImageView iv = findViewById(R.id.MapActionRight2Icon);
                            iv.setImageResource(R.drawable.ic_device_connectivity_white);
                        }
                    } else {
                        ImageView iv = findViewById(R.id.MapActionRight2Icon);
                        iv.setImageResource(R.drawable.ic_device_connectivity_white);
                    }
                }
            }
        });
    }

    /**
     * Displays different Bluetooth Status Menu.
     *
     * @param v View, where the Menu will be displayed.
     */
    private void showBluetoothMenu(View v, boolean locator) {

        // On Android 12 (S) and later, both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted.
        // If either is missing, a permission explanation is shown and no menu opens. The user has
        // to tap again after granting.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                !PermissionHelper.checkAndRequestPermissions(this,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                )
        ) {

            PermissionInfoRequestHelper.getInstance().showPermissionRequestDialog(ActCydania.this, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
            return;
        }
        if (locator) {

            if (BluetoothDataHandler.getInstance().isBluetoothLocatorUp()) {
                if (BluetoothDataHandler.getInstance().getBluetoothLocatorState() == 1){
                    showListeningMode(v);

                }
                else showBluetoothNotConnectedMenu(v, locator);
            }
            else {

                // With the adapter off, confirming the info dialog starts the system
                // enable-Bluetooth request. Its result comes back under request code 565.
                if (!BluetoothService.isBluetoothEnabled()) {

                    GeneralDialogs.InfoDialog infoDialog = GeneralDialogs.InfoDialog.newInstance(new GeneralDialogs.IInfoListener() {
                        @Override
                        public void onInfoConfirmed() {

                            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBTIntent, 565);
                        }

                        @Override
                        public void onInfoDismissed() {

                        }
                    });
                    infoDialog.setHeaderText(getCustomString(R.string.MENU_INFO));
                    infoDialog.setInfoText(getCustomString(R.string.BT_NOTENABLED));
                    infoDialog.setOkText(getCustomString(R.string.NFC_ACTIVATE));
                    infoDialog.show(getSupportFragmentManager(), "frag_enableBT");
                } else {
                    showBluetoothNotConnectedMenu(v, locator);
                }
            }
        } else {
            if (BluetoothDataHandler.getInstance().isBluetoothUp()) {

                // state 3: connected
                if (BluetoothDataHandler.getInstance().getBluetoothState() == 3) {

                    boolean isAttached = BluetoothDataHandler.getInstance().getStonex() != null;

                    QuickActionBar aboutBTBar = new QuickActionBar(this);

                    QuickAction qa = new QuickAction("id:about", BluetoothDataHandler.getInstance().getConnectedGNSSDeviceName());
                    qa.setClickable(false);
                    qa.setInfoStyle(true);
                    qa.setShowSeperator(true);
                    aboutBTBar.addQuickAction(qa);


                    qa = new QuickAction("id:finish", getCustomString(R.string.BT_DISCONNECT));
                    // The separator goes under Disconnect only when no RTK entry will be added.
                    qa.setShowSeperator(!isAttached);
                    aboutBTBar.addQuickAction(qa);

                    qa = new QuickAction("id:terminal", getCustomString(R.string.BT_TERMINAL));
                    qa.setShowSeperator(false);
                    aboutBTBar.addQuickAction(qa);


                    if (isAttached) {
                        qa = new QuickAction("id:options", getCustomString(rtkRequested ? R.string.BT_FINISH_RTK : R.string.BT_REQUEST_RTK));
                        qa.setShowSeperator(true);
                        aboutBTBar.addQuickAction(qa);
                    }

                    aboutBTBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

                        @Override
                        public void onQuickActionClicked(QuickActionWidget widget, int position) {

                            switch (widget.getQuickAction(position).getId()) {
                                // Besides disconnecting, this clears the stored last-connected
                                // device address. The connectivity-status menu's disconnect only
                                // stops Bluetooth and keeps the address.
                                case "id:finish":

                                    BluetoothDataHandler.getInstance().disconnectBluetooth();
                                    BluetoothDataHandler.getInstance().resetLastConnectedDeviceAddress(ActCydania.this);
                                    if (ntripService != null) {
                                        if (ntripService.isRunning()) {
                                            ntripService.stopStreaming();
                                        }
                                    }
                                    onNewGPSLocation(null);
                                    break;
                                case "id:terminal":

                                    showTerminal();

                                    break;
                                case "id:options": {
                                    if (rtkRequested) {
                                        BluetoothDataHandler.getInstance().requestNMEAData();
                                        rtkRequested = false;
                                    }
                                    else requestRTK();
                                    break;
                                }case "id:nmea": {
                                BluetoothDataHandler.getInstance().requestNMEAData();
                                break;
                            }
                                case "id:comment":

                                    PickerDialogHandler.TextPickerDialog textDialog = PickerDialogHandler.TextPickerDialog.newInstance(new PickerDialogHandler.OnTextPickedListener() {
                                        @Override
                                        public void onTextPicked(String pickedValue) {

                                            if (!StringHelpers.IsNullOrEmpty(pickedValue))
                                                BluetoothDataHandler.getInstance().writeBluetooth(pickedValue);
                                        }
                                    });

                                    textDialog.show(getSupportFragmentManager(), "frag_cmd_picker");

                                    break;

                            }

                        }
                    });
                    aboutBTBar.show(v);

                } else {
                    showBluetoothNotConnectedMenu(v, locator);
                }
            } else {
                if (!BluetoothService.isBluetoothEnabled()) {

                    GeneralDialogs.InfoDialog infoDialog = GeneralDialogs.InfoDialog.newInstance(new GeneralDialogs.IInfoListener() {
                        @Override
                        public void onInfoConfirmed() {

                            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBTIntent, 565);
                        }

                        @Override
                        public void onInfoDismissed() {

                        }
                    });
                    infoDialog.setHeaderText(getCustomString(R.string.MENU_INFO));
                    infoDialog.setInfoText(getCustomString(R.string.BT_NOTENABLED));
                    infoDialog.setOkText(getCustomString(R.string.NFC_ACTIVATE));
                    infoDialog.show(getSupportFragmentManager(), "frag_enableBT");
                } else {
                    showBluetoothNotConnectedMenu(v, locator);
                }
            }

        }
    }

    private void showNtripMenu(View v) {

        List<NtripSettings> nSettingList = ntripService.getNtripSettingsForCurrentUser();
        // Built before the empty check because the setting editor below receives it as well.
        // Selecting a profile saves it as the active setting.
        final NtripProfilesDialog ntripProfilesDialog = NtripProfilesDialog.newInstance(ntripService.getActiveNtripSetting(), nSettingList, ntripService, new INtripSettingOnSelectListener() {
            @Override
            public void onSelect(NtripSettings model) {

                ntripService.saveActiveNtripSetting(model);
            }
        });


        // With no saved profiles the menu is skipped. A fresh NtripSettings goes straight into the
        // setting editor, which gets the profiles dialog built above.
        if (nSettingList == null || nSettingList.isEmpty()) {
            NtripSettingDialog settingDialog = NtripSettingDialog.newInstance(new NtripSettings(), -1, ntripService, ntripProfilesDialog);
            showDialogFragment(settingDialog, NtripSettingDialog.class.getName(), true);
            return;
        }

        final QuickActionBar aboutBTBar = new QuickActionBar(this);
        QuickAction qa;
        qa = new QuickAction("id:profiles", getCustomString(R.string.NTRIP_PROFILES));
        qa.setShowSeperator(true);
        aboutBTBar.addQuickAction(qa);
        // The label is fixed when the menu is built. If the stream state changes while the menu is
        // open, the label is out of date until it is reopened.
        aboutBTBar.addQuickAction(new QuickAction("id:connect", getCustomString(ntripService.isRunning() ? R.string.BT_DISCONNECT : R.string.BT_CONNECT)));

        aboutBTBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {

                switch (widget.getQuickAction(position).getId()) {

                    case "id:profiles":

                        showDialogFragment(ntripProfilesDialog, NtripProfilesDialog.class.getName(), true);
                        break;

                    case "id:connect": {

                        // Streaming starts only when two things hold: a GNSS device is connected
                        // over classic Bluetooth or BLE "GPS", and an active NTRIP setting exists.
                        // Otherwise an error dialog is shown and the click handler returns without
                        // starting.
                        if (!ntripService.isRunning()) {
                            if (!BluetoothDataHandler.getInstance().isDeviceConnected() && !bleManager.isConnectedCategory("GPS")) {
                                GeneralDialogs.AutoCloseDialog dialog = GeneralDialogs.AutoCloseDialog.newErrorDialog(getCustomString(R.string.RTK_CORRECTION), getCustomString(R.string.GNSS_DEVICE_NOT_CONNECTED_MSG), getCustomString(R.string.T_OK));
                                showDialogFragment(dialog, "dialog_gnss_not_connected", true);
                                return;
                            }

                            if (ntripService.getActiveNtripSetting() == null) {
                                GeneralDialogs.AutoCloseDialog dialog = GeneralDialogs.AutoCloseDialog.newErrorDialog(getCustomString(R.string.RTK_CORRECTION), getCustomString(R.string.NTRIP_MSG_CANNOT_START_STREAMING_NO_ACTIVE), getCustomString(R.string.T_OK));
                                showDialogFragment(dialog, "dialog_gnss_not_connected", true);
                                // Only the missing-profile error is also spoken. Both errors use
                                // the same fragment tag.
                                ttsManager.speak(getCustomString(R.string.NTRIP_MSG_CANNOT_START_STREAMING_NO_ACTIVE));
                                return;
                            }

                            ntripService.startStreaming();
                        }
                        else ntripService.stopStreaming();

                    }
                }
            }
        });
        aboutBTBar.show(v);

    }

    /**
     * Displays a Menu containing the connected Bluetooth locator device and a button to finish
     * the connection.
     *
     * @param v View, where the Menu will be displayed.
     */
    private void showListeningMode(View v) {

        QuickActionBar aboutBTBar = new QuickActionBar(this);

        QuickAction qa;
        String connectedDeviceName = BluetoothDataHandler.getInstance().getConnectedLocatorDeviceName();
        // Falls back to a generic Bluetooth label when the locator reports no name.
        if (TextUtils.isEmpty(connectedDeviceName)) {
            connectedDeviceName = getCustomString(R.string.DEVSTATBLUETOOTH);
        }
        qa = new QuickAction("id:about", connectedDeviceName);
        qa.setClickable(false);
        qa.setInfoStyle(true);

        aboutBTBar.addQuickAction(qa);
        qa = new QuickAction("id:details", getCustomString(R.string.CYDANIA_WAIT_4_CONNECTION) + "...");
        qa.setClickable(false);
        qa.setInfoStyle(true);
        qa.setShowSeperator(true);
        aboutBTBar.addQuickAction(qa);

        qa = new QuickAction("id:terminal", getCustomString(R.string.BT_TERMINAL));
        qa.setShowSeperator(false);
        aboutBTBar.addQuickAction(qa);


        qa = new QuickAction("id:finish", getCustomString(R.string.Menu_Beenden));
        qa.setShowSeperator(false);
        aboutBTBar.addQuickAction(qa);


        aboutBTBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {

                switch (widget.getQuickAction(position).getId()) {

                    case "id:finish":

                        // Stops only the locator link. The GPS link and any NTRIP stream are left
                        // running.
                        BluetoothDataHandler.getInstance().stopBluetoothLocator();
                        break;

                    case "id:terminal":

                        showTerminal();
                        break;

                }
            }
        });

        aboutBTBar.show(v);
    }

    //endregion

    private void requestRTK() {

        // Does nothing when no device is attached, so the dialog is never shown in that case.
        if (BluetoothDataHandler.getInstance().getStonex() == null) return;

        NTRIPInfoDialog niDialog = NTRIPInfoDialog.newInstance(this);
        showDialogFragment(niDialog, "frag_stonex_config");
    }



	private void showBluetoothNotConnectedMenu(final View view, final boolean isLocator) {

		final QuickActionBar mQuickAction = new QuickActionBar(ActCydania.this);

		List<AbstractBluetoothGeoDevice.Type> enabled = BluetoothDataHandler.getInstance().getEnabledDevices(isLocator);
		if(CollectionHelper.isEmpty(enabled)) {
			mQuickAction.addQuickAction(new QuickAction("NODEVICES", getCustomString(cydania.g360.R.string.NO_DEVICES)));
		} else {			
			
			for(AbstractBluetoothGeoDevice.Type type : enabled) {
				// The name comparison ignores case, so any type whose readable name matches the
				// Trimble one is left out of this menu.
				if (type.getReadableName().toLowerCase().equals(Type.TRIMBLE.getReadableName().toLowerCase())) {
					//TODO : identify Trimble R12i not by name
					continue; 
				}
				mQuickAction.addQuickAction(new QuickAction(type.name(), type.getReadableName()));
			}
		}
		
		mQuickAction.setOnQuickActionClickListener(new OnQuickActionClickListener() {

			public void onQuickActionClicked(final QuickActionWidget widget, final int position) {
				
				String id = widget.getQuickAction(position).getId();				
				// Bluetooth is started for every pick, including the NODEVICES placeholder, before
				// the pick is dispatched.
				BluetoothDataHandler.getInstance().startUpBluetooth(ActCydania.this);

				// These three types are set up here and never open the picker. Only RD8000 and
				// RD8200SG_LOCATOR get this activity as their data listener.
				if (id.equals(Type.GPSSERVICE.name())) {
					BluetoothDataHandler.getInstance().initBluetoothForCurrentDevice(ActCydania.this, Type.GPSSERVICE, null);
				    selectedType = Type.GPSSERVICE;
				} else if (id.equals(Type.RD8000.name())) {
					BluetoothDataHandler.getInstance().initBluetoothForCurrentDevice(ActCydania.this, Type.RD8000, ActCydania.this);
					selectedType = Type.RD8000;
				} else if (id.equals(Type.RD8200SG_LOCATOR.name())) {
					BluetoothDataHandler.getInstance().initBluetoothForCurrentDevice(ActCydania.this, Type.RD8200SG_LOCATOR, ActCydania.this);
					selectedType = Type.RD8200SG_LOCATOR;
				} else if (id.equals("NODEVICES")) {
					//do nothing
				} else {
					// An id that maps to no type is announced by toast and speech and ends the
					// click. No type is selected and no picker opens.
					selectedType = Type.getTypeByName(id);
					if(selectedType == null) {
						Toast.makeText(ActCydania.this, getCustomString(cydania.g360.R.string.bt_mode_not_supported), Toast.LENGTH_SHORT).show();
						ttsManager.speak(getCustomString(cydania.g360.R.string.bt_mode_not_supported));
						return;
					}

					switch (selectedType) {						
						case ULTRA:
							BluetoothDataHandler.getInstance().initBluetoothForCurrentDevice(ActCydania.this, Type.ULTRA, ActCydania.this);
							break;
						
						// This only returns when a project view exists and has no EPSG code. With
						// no project view at all, TPS goes on to the picker.
						case TPS:
							// for Cydania TPS needs an Epsg - user has to
							// select it
							if (GeoDataHandler.getInstance().getCurrentProjectView() != null && TextUtils.isEmpty(GeoDataHandler
                                  .getInstance().getCurrentProjectView().getEpsg_CodeString())) {
                                final GeneralDialogs.InfoDialog tpsNotification = GeneralDialogs.InfoDialog
                                          .newInstance(ActMoment.getCustomString(ActCydania.this,
                                                    cydania.g360.R.string.action_not_possible), ActMoment
                                                    .getCustomString(ActCydania.this, cydania.g360.R.string.epgs_needed));
                                showDialogFragment(tpsNotification, "frag_noEpsg");
                                return;
								
							} else {
								break;
							}	
							
						// NMEA and STONEX need a project view. With one, they fall through to
						// default and reach the picker.
						case NMEA:
						case STONEX:
							if (GeoDataHandler.getInstance().getCurrentProjectView() == null) {
								Toast.makeText(ActCydania.this, getCustomString(cydania.g360.R.string.bt_device_init_not_possible), Toast.LENGTH_SHORT).show();
								return;
							}
					
						default:
                            break;
					}
				
					// Every resolved type that passes the switch, ULTRA included, opens the
					// picker. It uses the locator service or the GPS service depending on which
					// menu was opened.
					showBluetoothPicker(
                              isLocator ? BluetoothDataHandler.getInstance().getBluetoothLocatorService()
                                        : BluetoothDataHandler.getInstance().getBluetoothService(), ActCydania.this);
				}
			}
		});

		mQuickAction.show(view);
	}

	/**
	 * Fix delivered by a Bluetooth NMEA device.
	 */
	public void onBTLocationChanged(Location location) {
		// The receiving flags and status are set before the setting check. The status therefore
		// shows NMEA as received even when LOCATION_NMEA is off and the fix is dropped.
		GeoDataHandler.getInstance().getLocationUpdateManager().setNMEAReceiving(true);
		GeoDataHandler.getInstance().setLocationNMEAReceiving(true);
		updateSettingsLocationStatus();

		if (MomentApp.getBooleanSetting("LOCATION_NMEA", this)) { //check if the settings allow cydania to use the NMEA data

			// Trimble or ppm10xx data wins over NMEA only while that source is receiving and its
			// own setting is on. Otherwise NMEA is used.
			if ((GeoDataHandler.getInstance().isLocationTrimbleReceiving() && MomentApp.getBooleanSetting
					("LOCATION_TRIMBLE_TMM", this))
					|| (GeoDataHandler.getInstance().isLocationPPMReceiving()&& MomentApp.getBooleanSetting("LOCATION_PPM_COMMANDER", this))) {
				Log.d("NMEA", "NMEA hidden, Trimble / ppm10xx overtaking data");
			} else {

				if (this.locationFragment != null)
					this.locationFragment.setIsTrimble(false);


				ntripService.isRunning();

				// The fix is tagged as RD8200SG only when that is the chosen GPS type. A
				// GPS-category BLE link or classic Bluetooth must also be up.
				if (AbstractBluetoothGeoDevice.Type.getTypeByName(
						PreferenceHelper.getString(this, "KEY_SELECTED_GPS_TYPE", ""))
						== AbstractBluetoothGeoDevice.Type.RD8200SG) {
					
					if ((bleManager != null && bleManager.isConnectedCategory("GPS"))
							|| BluetoothDataHandler.getInstance().isBluetoothUp()) {
						
						Bundle extras = new Bundle();
						// Existing extras are kept and only the name entry is added. A location
						// without extras gets a new bundle.
						if (location.getExtras() != null) {
							extras = location.getExtras();
						}
						extras.putString("name", "RD8200SG");
						location.setExtras(extras);
					}
				}
				
				GeoDataHandler.getInstance().getLocationUpdateManager().updateNMEALocation(location);
				onNewGPSLocation(location);
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// These are assigned before super.onCreate, so they already exist during base-class
		// initialisation.
		this.cydaniaMode = 0;
		handlerUpdateUI = new Handler(Looper.getMainLooper());
		updateUITask = this::redrawUI;

		bleManager = new BLEMultipleManager(this, this);
		GeoDataHandler.getInstance().setLocationUpdateManager(new LocationUpdateManager());

		nmeaMessageListener = null;
        // OnNmeaMessageListener exists only from API 24. The pre-Nougat listener is always built,
        // and both forward to the same handler.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            nmeaMessageListener = new OnNmeaMessageListener() {
                @Override
                public void onNmeaMessage(String message, long timestamp) {
                    onNmeaMessageReceived(message);

                }
            };

        nmeaListenerPreNougat = new GpsStatus.NmeaListener() {
            @Override
            public void onNmeaReceived(long timestamp, String nmea) {
                onNmeaMessageReceived(nmea);
            }
        };

        // Restore after recreation. Bundle.getDouble returns 0.0 for a missing key. A saved
        // position with latitude or longitude exactly 0 is therefore dropped.
        if (savedInstanceState != null) {
			this.cydaniaMode = savedInstanceState.getInt("MAPMODE");
            rtkRequested = savedInstanceState.getBoolean("rtk_requested", false);
			if (savedInstanceState.getDouble("MAPLAT") != 0.0
					&& savedInstanceState.getDouble("MAPLONG") != 0.0)
				this.lastPosition = new Coordinate(savedInstanceState.getDouble("MAPLAT"),
						savedInstanceState.getDouble("MAPLONG"));
            // Zoom falls back to 14.0 when not saved.
            this.lastZoom = savedInstanceState.getDouble("MAPZOOM", 14.0);
            // Marks that this instance was rebuilt from saved state.
            isRotation = true;

		} else if (this.getIntent().getExtras() != null) {
            // Fresh start: the mode comes from the launching intent, default 0.
            this.cydaniaMode = this.getIntent().getExtras()
                      .getInt("MAPMODE", 0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The permission is requested directly only after the usage dialog has been shown once
            // and the system asks for no rationale. Otherwise the flag is saved and the dialog is
            // shown, with the request made from it.
            if (PreferenceHelper.getBoolean(this, "LOCATION_PERMISSION_SHOWED", false)
                      && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestLocationPermission();
            } else {
                PreferenceHelper.saveBoolean(this, "LOCATION_PERMISSION_SHOWED", true);
                showLocationUsageDialog(false, this::requestLocationPermission);
            }
        } else {
            requestLocationPermission();
        }

        GeoDataHandler.getInstance().setAccuracyLevles(this);
        super.onCreate(savedInstanceState);

        ttsManager = new CydaniaTextToSpeedManager(this);


        // Local WebSocket feed that is parsed as Trimble data.
        String uri = "ws://127.0.0.1:9635";
        WebSocketFactory serverFactory = new WebSocketFactory();
        try {
            ws = serverFactory.createSocket( uri );
            ws.connectAsynchronously();
            ws.setFrameQueueSize(1);

            // Text frames arrive on the library's reader thread. Parsing is serialised with other
            // holders of the shared static lock.
            ws.addListener( new WebSocketAdapter()
            {
                @Override
                public void onTextMessage( WebSocket websocket, String message ) throws Exception
                {
                    // Received a text frame from the server. Analyze the payload!
                    synchronized (lock)
                    {
                        ParseTrimbleFeed(message);
                    }
                }
            } );
        }
        catch ( IOException e )
        {
            e.printStackTrace();

            GeoDataHandler.getInstance().getLocationUpdateManager().setTrimbleReceiving(false);
            GeoDataHandler.getInstance().setLocationTrimbleReceiving(false);
            updateSettingsLocationStatus();
        }


        // On recreation the devices stay as they were and no auto-connect is repeated.
        if (savedInstanceState == null) { //only run on first start
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

			// "*" is the default when nothing is configured. The value is lowercased before being
			// handed on.
			BluetoothDataHandler.getInstance().setEnabledDevices(preferences.getString("GEO_DEVICES_ENABLED", "*").toLowerCase());
			
			// Reconnecting needs both the preference (default true) and an enabled Bluetooth
			// adapter. Empty saved addresses are skipped.
			if (preferences.getBoolean("GEO_BLUETOOTH_SOURCE_ENABLED", true) && BluetoothService.isBluetoothEnabled()) {
				String address = preferences.getString("geoBTdevice", "");
				String locatorAddress = preferences.getString("geoBTLocatorDevice", "");

				if (!address.isEmpty())
					initLastBluetoothSetting(address);
				if (!locatorAddress.isEmpty())
					initLastBluetoothSetting(locatorAddress);

				autoconnectLastDevices();
			}
		}

		// This is a process-wide singleton. The listener is cleared in onDestroy so it does not
		// keep this activity alive.
		VectorTileDownloadManager.INSTANCE.setListener(new VectorTileDownloadingListener() {
			@Override
			public void downloaded() {
				Toast.makeText(ActCydania.this, "downloaded", Toast.LENGTH_SHORT).show();
				notifyVectorTileDataSetChanged();
			}

			@Override
			public void downloadCanceled() {
				Toast.makeText(ActCydania.this, "canceled", Toast.LENGTH_SHORT).show();
				notifyVectorTileDataSetChanged();
			}

			@Override
			public void updateAdapter() {
				Toast.makeText(ActCydania.this, "update", Toast.LENGTH_SHORT).show();
				notifyVectorTileDataSetChanged();
			}
		});
		// The service is started before initNtripService, which relies on it running.
		startService(new Intent(getApplicationContext(), NtripService.class));
        initNtripService();

		//PPMCommander start
		try {
			
			// Observer callbacks are posted to the main thread.
			Handler ppmHandler = new Handler(Looper.getMainLooper());
			new ppm10xxData();
			ppm10xxDataObserver observer = new ppm10xxDataObserver(ppmHandler, this, this);
			// Kept so onDestroy can unregister it.
			m_Observer = observer;
			// The result is only logged. The observers are registered whether or not access is
			// granted.
			boolean hasPermission = hasUriPermission(ActCydania.this, ppm10xxDataContract.DataGGA.CONTENT_URI);
			if (hasPermission) {
				Log.d("PermissionCheck", "URI access granted.");

			} else {
				Log.d("PermissionCheck", "URI access denied.");

			}
			ContentResolver resolver = this.getContentResolver();
			// Seven URIs are registered without descendants, all with one observer.
			resolver.registerContentObserver(ppm10xxDataContract.DataGGA.CONTENT_URI, false, observer);
			resolver.registerContentObserver(ppm10xxDataContract.DataGSA.CONTENT_URI, false, observer);
			resolver.registerContentObserver(ppm10xxDataContract.DataGST.CONTENT_URI, false, observer);
			resolver.registerContentObserver(ppm10xxDataContract.DataPTL.CONTENT_URI, false, observer);
			resolver.registerContentObserver(ppm10xxDataContract.DataRMC.CONTENT_URI, false, observer);
			resolver.registerContentObserver(ppm10xxDataContract.DataPPMS4.CONTENT_URI, false, observer);
			resolver.registerContentObserver(ppm10xxDataContract.DataStatus.CONTENT_URI, false, observer);
			// Each URI is read once at startup instead of waiting for its first change
			// notification.
			observer.onChange(false, ppm10xxDataContract.DataGGA.CONTENT_URI);
			observer.onChange(false, ppm10xxDataContract.DataGSA.CONTENT_URI);
			observer.onChange(false, ppm10xxDataContract.DataGST.CONTENT_URI);
			observer.onChange(false, ppm10xxDataContract.DataPTL.CONTENT_URI);
			observer.onChange(false, ppm10xxDataContract.DataRMC.CONTENT_URI);
			observer.onChange(false, ppm10xxDataContract.DataPPMS4.CONTENT_URI);
			observer.onChange(false, ppm10xxDataContract.DataStatus.CONTENT_URI);

			changeDeviceConnectivityStatus();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		VectorTileDownloadManager.INSTANCE.setListener(null);
		if (ws != null) {
			ws.disconnect();
			ws = null;

		}
		
		disableMyLocation();

		// What startGpsPositionRequest and onCreate set up would otherwise keep this activity
		// alive: the position requests, the LOST client (its engines hold this activity as
		// listener and context), the status timer and the PPM Commander observer. The wake lock is
		// released as in back2Home.
		if (locationManager != null) {
			locationManager.removeUpdates(this);
		}
		if (lostApiClient != null) {
			lostApiClient.disconnect();
		}
		if (locationUpdateTimer != null) {
			locationUpdateTimer.cancel();
		}
		if (m_Observer != null) {
			getContentResolver().unregisterContentObserver(m_Observer);
		}
		if (wl != null) {
			/* only release the wake lock if it is still held */
			if (wl.isHeld()){ wl.release(); }
		}

		// BLE links are closed before the base-class teardown.
		bleManager.disconnectAll();

		super.onDestroy();

	}

	public void startDeviceConnectivityActivity() {
		// Objects cannot travel in an Intent. The holders hand this BLE manager and listener to
		// ActDeviceConnectivity.
		BleManagerHolder.INSTANCE.setInstance(bleManager);
		BluetoothDeviceStateListenerHolder.INSTANCE.setInstance(this);
		startActivity(new Intent(this, ActDeviceConnectivity.class));
	}

	public void deviceConnectivityShowTerminal() {
		showTerminal();
	}

	@Override
	public void onDataRead(byte[] data) {
		// Null reads are ignored. The bytes are decoded as UTF-8 text.
		if (data != null) {
			final String message = new String(data, StandardCharsets.UTF_8);
			onDataReceived(message);
			Log.d("BLE", "Data read from characteristic: " + message);
		}
	}

	@Override
	public void onConnected() {
		// BLE callbacks may arrive off the main thread, so UI work is posted to it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ActCydania.this, "BLE connected", Toast.LENGTH_SHORT).show();
				onConnectionEstablished();
				changeDeviceConnectivityStatus();
			}
		});
	}

	@Override
	public void onDisconnected() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ActCydania.this, "BLE disconnected", Toast.LENGTH_SHORT).show();
				changeDeviceConnectivityStatus();
				// A null location clears the current fix after a disconnect.
				onNewGPSLocation(null);
			}
		});
	}

	
	@Override
	public void onGNSSCmdError(String message, String command, String errorCode) {
		// The error dialog is shown only for a connected Stonex and never for GEPOSE. A
		// non-numeric error code is parsed as -1.
		if (BluetoothDataHandler.getInstance().getStonex() != null 
				&& BluetoothDataHandler.getInstance().getConnectedBluetoothDevice() != null 
				&& !(command.equals("GEPOSE"))) {
		
			Stonex.ErrorDialog errorDialog = Stonex.ErrorDialog.newInstance(ParserHelper.parseInt(errorCode, -1), errorCode);
        	showDialogFragment(errorDialog, "frag_stonex_error", true);
		}
	}

	@Override
	public void onBatteryLevelReceived(String message) {
		Stonex stonex = BluetoothDataHandler.getInstance().getStonex();
		
		// Battery and signal updates are applied only while a Stonex is connected and the status
		// fragment exists.
		if(BluetoothDataHandler.getInstance().isDeviceConnected() && stonex != null) {
			if(locationFragment != null) {
				locationFragment.updateBatteryLevel(message);
			}
		}
	}

	@Override
	public void onSignalLevelReceived(String message) {
		Stonex stonex = BluetoothDataHandler.getInstance().getStonex();
		
		if(BluetoothDataHandler.getInstance().isDeviceConnected() && stonex != null) {
			if(locationFragment != null) {
				locationFragment.updateSignalLevel(message);
			}
		}
	}

	@Override
	public void onOutputInfoMessage(String message) {
		this.ttsManager.speak(message);
	}

	public void TextToSpeach(String message) {
		this.ttsManager.speak(message);
	}

	@Override
	public void onSentenceGPGGAReceived(String message) {
		Log.d(NtripService.class.getName(), "Update GGA in Cydania360 NTRIP client");
		// The device's GGA sentence is forwarded to the NTRIP caster.
		ntripService.sendGGAtoCaster(message);
	}


	
	@Override
	public void onDataCollected(ExtendedSensorRecord record) {
		handleDataCollectorEvent(record);
	}


    class ReconnectTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG,"Trying to reconnect to DigiCat...");

            // While the app is paused the attempt is skipped, but the timer keeps firing.
            if(!((MomentApp)getApplication()).isPause())
                BluetoothDataHandler.getInstance().getBluetoothService().connectLastBondDevice(BluetoothDataHandler.getInstance().getLastConnectedDeviceAddress(ActCydania.this));
        }
    }

    @Override
    public void onDevicePaired(BluetoothDevice device) {

    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        hideWaitDialog();
        if (BluetoothDataHandler.getInstance().getBluetoothService() == null) {
            return;
        }

        PreferenceHelper.saveString(this, "KEY_LAST_GPS_CONNECTION_TYPE_KEY", ActDeviceConnectivity.ConnectionType.GPS.name());

        // The success toast and device initialisation happen only in bt mode 1001.
        if (BluetoothDataHandler.getInstance().getBtMode() == 1001) {
            Toast.makeText(this, String.format(getCustomString(R.string.BT_CONNECT_DEVICE_SUCCESS), device.getName()), Toast.LENGTH_SHORT).show();
            if (selectedType != null) {
                BluetoothDataHandler.getInstance().initBluetoothForCurrentDevice(this, selectedType, this);
                // The selected type is consumed once, so later connections do not reinitialise it.
                selectedType = null;
            }
        }

        // The service handler is set on every connect, so messages reach the handler that is
        // current now.
        BluetoothDataHandler.getInstance().getBluetoothService().setmHandler(BluetoothDataHandler.getInstance().getBtHandler());

        // Saving the address and re-checking reconnect also stops a running reconnect timer now
        // that a device is connected.
        if (BluetoothDataHandler.getInstance().getConnectedBluetoothDevice() != null) {
            BluetoothDataHandler.getInstance().setLastConnectedDeviceAddress(this);
            checkActiveReconnect();
        }

        if (BluetoothDataHandler.getInstance().isBluetoothUp()) {
            if (BluetoothDataHandler.getInstance().isSupportedStonexConnected()) {
                Stonex st = (Stonex) BluetoothDataHandler.getInstance().getGeoDevice(this, AbstractBluetoothGeoDevice.Type.STONEX, this);
                if (st != null) {
                    st.setStonexType(BluetoothDataHandler.getInstance().getConnectedBluetoothDevice().getName());
                    // NMEA is not requested while STONEX_BASE_CONNECTION is set; the status
                    // polling starts either way.
                    if (!PreferenceHelper.getBoolean(this, "STONEX_BASE_CONNECTION")) {
                        BluetoothDataHandler.getInstance().requestNMEAData(st);
                    }
                    BluetoothDataHandler.getInstance().requestStonexName();
                    BluetoothDataHandler.getInstance().startRequestingStonexPowerLevel();
                    BluetoothDataHandler.getInstance().startRequestingStonexSignalLevel();
                    BluetoothDataHandler.getInstance().startRequestingStonexDeviceStatus();
                    BluetoothDataHandler.getInstance().startRequestingStonexNetworkStatus();
                }
            } else if (BluetoothDataHandler.getInstance().getGeoDevice(AbstractBluetoothGeoDevice.Type.ULTRA) != null) {
                BluetoothDataHandler.getInstance().initUltra();
            }
        }
    }

    @Override
    public void onLocatorDeviceConnected(BluetoothDevice device) {
        hideWaitDialog();
        if (BluetoothDataHandler.getInstance().getBluetoothLocatorService() == null) {
            return;
        }

        if (BluetoothDataHandler.getInstance().getConnectedBluetoothLocatorDevice() != null) {
            BluetoothDataHandler.getInstance().setLastConnectedLocatorDeviceAddress(this, device.getAddress());
        }

        BluetoothDataHandler.getInstance().getBluetoothLocatorService().setmHandler(BluetoothDataHandler.getInstance().getBtLocatorHandler());

        PreferenceHelper.saveString(this, "KEY_LAST_LOCATOR_CONNECTION_TYPE_KEY", ActDeviceConnectivity.ConnectionType.LOCATOR.name());
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {

        // The location display is cleared before the guarded block, so it is reset even if a later
        // step throws.
        updateLocationFragment(null);
        // Any exception here is only printed, and the steps after the failing one are skipped.
        try {
            checkStonexDialogs();

            checkActiveReconnect();

            BluetoothDataHandler.getInstance().stopRequestingStonexPowerLevel();
            BluetoothDataHandler.getInstance().stopRequestingStonexSignalLevel();
            BluetoothDataHandler.getInstance().startRequestingStonexNetworkStatus();
            BluetoothDataHandler.getInstance().stopRequestingStonexDeviceStatus();

            onBatteryLevelReceived("none");

            if (device.getName().toLowerCase().contains("rd81") || device.getName().toLowerCase().contains("rd82")) {
                Toast.makeText(this, "Listen for connection", Toast.LENGTH_SHORT).show();
            } else if (BluetoothDataHandler.getInstance().getBtMode() == 1001) {
                Toast.makeText(this, getCustomString(R.string.BT_READERDISCONNECTED), Toast.LENGTH_SHORT).show();
                TextToSpeach("Bluetooth device disconnected");
                DoVibrate();
                // Passing null clears the current GPS position.
                onNewGPSLocation(null);

                // NTRIP streaming is stopped only in bt mode 1001, and only if the service is
                // bound and running.
                if (ntripService != null && ntripService.isRunning()) {
                    ntripService.stopStreaming();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeviceConnectionFailed(BluetoothDevice device) {
        hideWaitDialog();
        if (showFailure) {
            Toast.makeText(this, String.format(getCustomString(R.string.BT_CONNECT_DEVICE_NO_SUCCESS),
                    device == null ? "" : device.getName()), Toast.LENGTH_SHORT).show();

            ttsManager.speak(String.format(getCustomString(R.string.BT_CONNECT_DEVICE_NO_SUCCESS), device != null ? device.getName() : ""));
        }
        changeDeviceConnectivityStatus();
    }

    @Override
    public void onDataReceived(String data) {
        if(terminalListener != null) {
            // The string is turned into bytes with the platform default charset.
            terminalListener.onSerialRead(data.getBytes());
        }
    }

    private void checkStonexDialogs() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("frag_stonex_config");
        // The change-config dialog is looked up only when the Stonex config dialog was open.
        if (fragment != null) {
            ((DialogFragment) fragment).dismiss();
            fragment = getSupportFragmentManager().findFragmentByTag("frag_change_config");
            if (fragment != null) {
                ((DialogFragment) fragment).dismiss();
            }
        }
    }

    private void checkActiveReconnect() {
        // Only a DIGICAT device with Bluetooth up takes part in auto reconnect; otherwise the
        // timer and showFailure are left as they are.
        if (BluetoothDataHandler.getInstance().isBluetoothUp() && BluetoothDataHandler.getInstance().getGeoDevice(AbstractBluetoothGeoDevice.Type.DIGICAT) != null) {
            if (BluetoothDataHandler.getInstance().getConnectedBluetoothDevice() != null) {
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                }
                reconnectTimer = null;
                // Once connected again, failures are reported normally.
                showFailure = true;
                return;
            }

            // Failure messages are muted while the reconnect loop retries, so each failed attempt
            // does not toast or speak.
            showFailure = false;
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
            }
            // Any earlier timer is cancelled first so that only one reconnect loop ever runs. The
            // first attempt comes 5 s after this call, then another every 5 s until a connection
            // cancels it.
            reconnectTimer = new Timer();
            reconnectTimer.schedule(new ReconnectTimerTask(), 5000, 5000);
        }
    }

    @Override
    public void onConfigAccepted() {
        // The flag is set before the request, so it is already true when RTK data starts to
        // arrive.
        rtkRequested = true;
        BluetoothDataHandler.getInstance().requestRTKData(ActCydania.this);
    }

    private void onNmeaMessageReceived(String data) {

        // The parser is created on the first message, and the geoid setting is read from the
        // project current at that moment.
        if (genericNMEA == null) {
            genericNMEA = new GenericNMEA(GeoDataHandler.getInstance().getCurrentProjectView().shouldAddGeoid(this));
            genericNMEA.setListener(this);
        }

        GeoDataHandler.getInstance().getLocationUpdateManager().setNMEAReceiving(true);
        GeoDataHandler.getInstance().setLocationNMEAReceiving(true);

        updateSettingsLocationStatus();

        // When Trimble or ppm10xx data is being received and its setting is on, NMEA parsing is
        // skipped. The receiving flags, logging and forwarding below still run.
        if ((GeoDataHandler.getInstance().isLocationTrimbleReceiving() && MomentApp.getBooleanSetting("LOCATION_TRIMBLE_TMM", this)) ||
                (GeoDataHandler.getInstance().isLocationPPMReceiving() && MomentApp.getBooleanSetting("LOCATION_PPM_COMMANDER", this))) {
            Log.d("NMEA", "NMEA hidden, Trimble / ppm10xx overtaking data");
        } else {
            if (locationFragment != null) {
                locationFragment.setIsTrimble(false);
            }

            genericNMEA.parse(data);
        }
        Log.d("NMEA", data);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean gpsLog = sharedPref.getBoolean("GEO_LOG_DEVICEINPUT", false);

        boolean forwardNMEA = sharedPref.getBoolean("GEO_FORWARD_NMEA_VIA_BLUETOOTH", false);

        // Forwarding runs for every message, including ones whose parsing was skipped.
        if (forwardNMEA) {
            boolean forwarded = BluetoothDataHandler.getInstance().forwardNMEAData(data);
            Logger.info("NMEA forwarded to Bluetooth Device: " + forwarded, gpsLog);
        }

        if (gpsLog) {
            ApplicationLog.LogLevel logLevel = ApplicationLog.LogLevel.Info;
            String message = "INFO: NMEA - " + data;
            Controller.get().appLog_LogMessage(logLevel, TAG, message, "");
        }

    }

    private void doAlertSoundAndVibrate() {
        NotificationHandler.playNotificationSound(this);
        // Each wait blocks the calling thread for up to 500 ms while holding this object's
        // monitor. The result is three sounds about 500 ms apart, then a 2000 ms vibration.
        synchronized (this) {
            try {
                wait(500);
            } catch (java.lang.InterruptedException e) {
                e.printStackTrace();
            }
        }
        NotificationHandler.playNotificationSound(this);
        synchronized (this) {
            try {
                wait(500);
            } catch (java.lang.InterruptedException e) {
                e.printStackTrace();
            }
        }
        NotificationHandler.playNotificationSound(this);

        NotificationHandler.doVibrate(this, 2000);
    }

    private void DoVibrate()
    {
        NotificationHandler.doVibrate(this, 2000);
    }

    @Override
    public void onLocationChanged(Location location) {

        long nowMilli = System.currentTimeMillis();

        // Positions are throttled to one per 950 ms; the very first one (lastPosReceived still 0)
        // always passes. For example, after one accepted at 10,000 ms, one at 10,900 is dropped
        // and one at 10,950 is accepted.
        if (lastPosReceived == 0 || nowMilli - lastPosReceived >= 950) {
            GeoDataHandler.getInstance().getLocationUpdateManager().setLocationManagerReceiving(true);
            GeoDataHandler.getInstance().setLocationManagerReceiving(true);

            updateSettingsLocationStatus();

            if(MomentApp.getBooleanSetting("LOCATION_LOCATIONMANAGER", this)) {
                // LocationManager positions are ignored whenever a higher-priority source is both
                // receiving and enabled in settings. The receiving flags above are still set, so
                // the status display reflects this source.
                if ((GeoDataHandler.getInstance().isLocationTrimbleReceiving() && MomentApp.getBooleanSetting("LOCATION_TRIMBLE_TMM", this)) ||
                        (GeoDataHandler.getInstance().isLocationPPMReceiving() && MomentApp.getBooleanSetting("LOCATION_PPM_COMMANDER", this)) ||
                        GeoDataHandler.getInstance().isLocationNMEAReceiving() && MomentApp.getBooleanSetting("LOCATION_NMEA", this)) {
                    Log.d("LocationManager", "LocationManager hidden, Trimble / ppm10xx / nmea overtaking data");
                } else {
                    // A null location leaves the previously stored location in the shared
                    // runnable, so the UI is handed the last known position again.
                    if (location != null) {
                        GNSSPositionUpdate.setGpsLocation(location);
                    }
                    if (locationFragment != null) {
                        locationFragment.setIsTrimble(false);
                    }
                    // The same runnable instance is posted every time, so run() uses whatever
                    // location was set most recently, not the one current at posting time.
                    runOnUiThread(GNSSPositionUpdate);
                    // The window only restarts when a position is actually forwarded, so updates
                    // hidden by Trimble, ppm10xx or NMEA do not push the next accepted one further
                    // out.
                    lastPosReceived = nowMilli;
                }
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        Log.d(TAG, "Status changed for provider " + s + ": " + i);
    }

    @Override
    public void onProviderEnabled(String s) {
        Log.d(TAG, "Provider enabled: " + s);
    }

    @Override
    public void onProviderDisabled(String s) {
        Log.d(TAG, "Provider disabled: " + s);
    }

    private void handleConnectObject(GeoObjectView view) {
        // Does nothing when no object is selected or when the view is the selected object itself.
        if (GeoDataHandler.getInstance().getCurrentObject() != null
                && !GeoDataHandler.getInstance().getCurrentObject().getObjectId().equals(view.getObjectId())) {
            GeoDataHandler.getInstance().setObjectToConnect(view);
            // start from the last placed point when placing manually, otherwise from the current GPS position
            Coordinate start = GeoDataHandler.getInstance().isPlaceManualEnabled()
                    ? GeoDataHandler.getInstance().getCurrentObject().getLastPoint()
                    : GeoDataHandler.getInstance().getGpsPointFromLocation();
            Construction construction = new Construction(view, start, GeoDataHandler.getInstance().getCurrentObject());
            construction.setDistance(0.1);
            GeoDataHandler.getInstance().setCurrentConstruction(construction);
            construction.initConnectHandler(ConnectObjectHandler);
            showWaitDialog(getCustomString(R.string.GEO_CLOSEST_POINT_CALCULATING), false);
        }
    }

    /**
     * Returns 4 when a connected device has a TPS geo device, otherwise 1; both values count as
     * GPS recording in isGpsRecordingMode.
     */
    private int getCurrentRecordingModeForGPS() {
        if (BluetoothDataHandler.getInstance().isDeviceConnected()
                && BluetoothDataHandler.getInstance().getGeoDevice(AbstractBluetoothGeoDevice.Type.TPS) != null) {
            return 4;
        }
        return 1;
    }

    @Override
    protected String getActivityName(){ return "Cydania"; }

    private void onConnectionEstablished() {}

    private void drawImageOverlays() {
        mapView.clearImageCache();

        //draw Photos
        mapView.clearLayer("imageLayer");
        // Photos are drawn only in cydania mode 3 and at zoom level 10 or more. Only type 6
        // objects qualify, and in KLIC projects only those whose name starts with "LG".
        if (cydaniaMode == 3) {
            if (mapView.getZoomLevel() >= getImageZoomLvlForProjectType()) {
                for (GeoObjectView o : GeoDataHandler.getInstance().getVisibleGeoObjects(this)) {
                    if (o.getGeoObject().getType() == 6) {
                        if (!GeoDataHandler.getInstance().getCurrentProjectView().isKlic() || o.getGeoObject().getName().startsWith("LG")) {
                            mapView.drawImageToMap(o.getBoundingBox(), o.getGeoObject().getImageData(), o.getObjectId(), "imageLayer");
                        }
                    }
                }
            }
        }

        // Category images are drawn independently of mode and zoom, but only when the category is
        // client-visible and has visible image objects.
        GeoObjectCategory cat = GeoDataHandler.getInstance().getGeoObjectCategoryWithActiveImageDraw();
        if (cat != null && cat.isClientVisible()) {
            if (GeoDataHandler.getInstance().getVisibleImageObjects(cat.getId()).size() > 0) {
                mapView.drawGeoImagesToMap(cat);
            }
        }
    }

    /**
     * Always returns 10, whatever the project type.
     */
    private double getImageZoomLvlForProjectType() {
        GeoDataHandler.getInstance().getCurrentProjectView().isKlic();
        return 10;
    }

    private void addCameraActionForSelectedFeature() {
        final GeoObjectView currentSelectedObj = GeoDataHandler.getInstance().getCurrentObject();
        // The camera action is added only while an object is selected.
        if (currentSelectedObj != null) {

            View v = ViewHelpers.getOptionItem(this, R.drawable.ic_camera_white_36dp, getCustomString(R.string.CYDANIA_PICTURES));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRecordedPicturesDialog();
                }
            });
            getMapEditLayout().addView(v);
        }

    }

    private void initNtripService() {
        ntripServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                /* Get binder from service that returns the instantiated NtripService */
                NtripService.LocalBinder binder = (NtripService.LocalBinder) service;
                ntripService = binder.getNtripService();

                /* Enable status bar indicator */
                ntripService.setStatusListener(ActCydania.this);

                /* Mark the service as bound */
                isBoundNtripService = true;
                // Data and stop-state observers are registered only when the service is enabled at
                // bind time.
                if (ntripService.isEnable()) {
                    ntripService.loadActiveNtripSetting();

                    ntripService.getAvailableData().observe(ActCydania.this, new Observer<byte[]>() {
                        @Override
                        public void onChanged(byte[] data) {
                            // The text form is only used to detect server status lines; the raw
                            // bytes are what gets forwarded.
                            String dataStr = new String(data);
                            // Payloads larger than 1024 bytes are dropped entirely and are neither
                            // checked nor forwarded.
                            if (data.length <= 1024) {
                                if (dataStr.contains("ICY 200 OK")) {
                                    dataStr = new String(data);
                                } else if (dataStr.contains("HTTP/1.1 404 Mountpoint of request not found")) {
                                    Log.d(ActCydania.class.getName(), "Mount point not found error detected");

                                    ttsManager.speak(ActMoment.getCustomString(ActCydania.this, R.string.NTRIP_MOUNTPOINT_NOTFOUND));
                                    Toast.makeText(ActCydania.this, ActMoment.getCustomString(ActCydania.this, R.string.NTRIP_MOUNTPOINT_NOTFOUND), Toast.LENGTH_LONG).show();

                                    ntripService.stopStreaming();
                                } else if (dataStr.contains("401 Unauthorized")) {
                                    Log.d(ActCydania.class.getName(), "Unauthorized error detected");

                                    ttsManager.speak("NTRIP unauthorized. Wrong username or password!");
                                    Toast.makeText(ActCydania.this, "NTRIP unauthorized. Wrong username or password!", Toast.LENGTH_LONG).show();

                                    ntripService.stopStreaming();
                                } else {
                                    // Data is written to the classic Bluetooth device and to the
                                    // BLE GPS device independently, so both receive it when both
                                    // are connected.
                                    if (BluetoothDataHandler.getInstance().isDeviceConnected()) {
                                        BluetoothDataHandler.getInstance().getBluetoothService().write(data);
                                    }

                                    if (bleManager.isConnectedCategory("GPS")) {
                                        bleManager.writeCharacteristic(RD8000.RTK_GPS_SERVICE_UUID, RD8000.RTK_GPS_WRITE_CHARACTERISTIC_UUID, data);
                                    }
                                }
                            }
                        }
                    });

                    ntripService.getIsStopState().observe(ActCydania.this, new Observer<Boolean>() {
                        @Override
                        public void onChanged(Boolean isStop) {
                            // A null value counts as stopped and shows the menu icon.
                            if(Boolean.FALSE.equals(isStop)) {
                                ((ImageView) findViewById(R.id.MapActionRightNTRIPIcon)).
                                        setImageResource(R.drawable.ntrip_connected);
                            } else {
                                ((ImageView) findViewById(R.id.MapActionRightNTRIPIcon)).
                                        setImageResource(R.drawable.ntrip_menu);
                            }
                        }
                    });
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                ntripService.onDestroy();
            }
        };

        Intent serviceIntent = new Intent(getApplicationContext(), NtripService.class);
        bindService(serviceIntent, ntripServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindNtripService() {
        // unbindService throws if the connection is not bound, so the flag keeps this to a single
        // unbind.
        if (isBoundNtripService == true) {
            unbindService(ntripServiceConnection);
            isBoundNtripService = false;
        }
    }

    private boolean isGpsRecordingMode(int cydaniaMode) {
        return cydaniaMode == 1 || cydaniaMode == 4;
    }


    //check grid file size task
    private class GridFileCheckSize extends AsyncTask<GridFileParams, Void, Void> {
        private boolean downloadGeoid = false;
        private boolean downloadNad = false;

        @Override
        protected Void doInBackground(GridFileParams... args) {
            //get local sizes
            try {
                //check geoid
                long localsizeGeoid = args[0].localsizeGeoid;
                long remotesizeGeoid = getFileSizeAtURL(new URL(args[0].url + args[0].filenameGeoid));
                // A local size of -1 means there is no local grid file, so nothing is downloaded;
                // only an existing file whose size differs is fetched again. A remote size of -1
                // from getFileSizeAtURL also counts as differing.
                if (localsizeGeoid != -1 && localsizeGeoid != remotesizeGeoid) {
                    downloadGeoid = true;
                }

                //check nad
                long localsizeNad = args[0].localsizeNad;
                long remotesizeNad = getFileSizeAtURL(new URL(args[0].url + args[0].filenameNad));
                if (localsizeNad != -1 && localsizeNad != remotesizeNad) {
                    downloadNad = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void result) {
            String geoidFilename = "";
            if (downloadGeoid) {
                geoidFilename = GeoDataHandler.getInstance().getCurrentProjectView().GetGeoidGridFileName();
            }

            String nadFilename = "";
            if (downloadNad) {
                nadFilename = GeoDataHandler.getInstance().getCurrentProjectView().GetNadGridFileName();
            }

            // A grid that needs no download is passed as an empty file name.
            if (downloadGeoid || downloadNad) {
                gridFileDownload(geoidFilename, nadFilename, "http://data.example/grids/");
            }
        }

        /**
         * Returns -1 when the request fails or the server sends no Content-Length;
         * getContentLength is an int, so sizes above Integer.MAX_VALUE also come back as -1.
         */
        public int getFileSizeAtURL(URL url){
            int length = -1;
            try {
                HttpURLConnection http = (HttpURLConnection) url.openConnection();
                int fileSize = http.getContentLength();
                http.disconnect();
                length = fileSize;
            } catch (Exception e) {

            }
            return length;
        }
    }

    class ReLoadTimer extends TimerTask {
        static final int MESSAGE_RELOAD = 1;
        private Handler handler;

        ReLoadTimer(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                Message messageToGui = new Message();
                messageToGui.what = MESSAGE_RELOAD;
                handler.sendMessage(messageToGui);
                // This runs on the Timer thread, not the UI thread. Clearing reloadTimer and
                // isCheckRunning lets the next MapRedrawCheckerTask schedule a new reload.
                reloadTimer = null;
                isCheckRunning = false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    //the timer to change the position
    class MovePositionTimer extends TimerTask {
        /**
         * The handler also receives MESSAGE_RELOAD = 1, so this value must stay distinct from it.
         */
        public static final int MESSAGE_MOVEPOSITION = 1000;

        //the set distance
        private double distance;
        private int direction;
        private Handler handler;

        public MovePositionTimer(Handler handler, int _direction) {
            this.handler = handler;
            this.direction = _direction;
        }

        public void setDistance(double dist) {
            this.distance = dist;
        }

        @Override
        public void run() {
            try {
                Message messageToGui = new Message();
                messageToGui.what = MESSAGE_MOVEPOSITION;
                messageToGui.arg1 = direction;
                //put additional info if present
                if (this.distance != 0.0) {
                    Bundle bundle = new Bundle();
                    bundle.putDouble("ADOUBLE", this.distance);
                    messageToGui.setData(bundle);
                }

                handler.sendMessage(messageToGui);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Decides whether map objects need reloading after the map center changes, and schedules a
     * delayed reload.
     */
    class MapRedrawCheckerTask extends AsyncTask {
        private Coordinate centerPoint;
        private boolean needReload;

        public MapRedrawCheckerTask(Coordinate center) {
            this.centerPoint = center;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            long startCheck = Controller.get().clock_getCurrentTimeMillis();
            // Redraw checks are throttled to one every 3000 ms via the shared timestamp, which is
            // stamped before the check runs. A throttled run leaves needReload false, so
            // onPostExecute just clears isCheckRunning.
            if (startCheck - GeoDataHandler.getInstance().getLastRedrawCheck() > 3000) {
                GeoDataHandler.getInstance().setLastRedrawCheck(Controller.get().clock_getCurrentTimeMillis());
                try {
                    // If the center has moved 50 or less in getDistanceBetween's units since the
                    // last draw, no reload is needed. The last center is stored at the end of
                    // GeoObjectDrawerTask.onPostExecute.
                    if (centerPoint != null && GeoDataHandler.getInstance().getLastCenterPoint() != null && centerPoint.getDistanceBetween(GeoDataHandler.getInstance().getLastCenterPoint()) <= 50) {
                        needReload = false;
                        return null;
                    }

                    if (GeoDataHandler.getInstance().hasHiddenGeoObjects() || GeoDataHandler.getInstance().needReloadGeoObjects() || GeoDataHandler.getInstance().getCategoriesWithMinZoom().size() > 0) {
                        needReload = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Only one reload timer may be pending. While it waits, isCheckRunning stays true and
            // is cleared 2000 ms later by ReLoadTimer.run.
            if (needReload && reloadTimer == null) {
                Log.d(TAG, "RELOAD TIMER TRIGGERED");
                reloadTimer = new Timer();
                reloadTimer.schedule(new ReLoadTimer(viewMessageHandler), 2000L);
            } else {
                isCheckRunning = false;
            }
        }
    }

    /**
     * Searches one category's objects by name or by one attribute value and shows the matches.
     */
    class GeoObjectSearcherTask extends AsyncTask {
        private GeoObjectCategory category;
        private ObjectAttributeDesc desc;
        private String value;
        private String objectKey;
        List<GeoObject> matchingObjects;

        public GeoObjectSearcherTask(GeoObjectCategory category, ObjectAttributeDesc desc, String value) {
            this.category = category;
            this.desc = desc;
            this.value = value;
        }

        public GeoObjectSearcherTask(GeoObjectCategory category, String objectKey, String value) {
            this.category = category;
            this.objectKey = objectKey;
            this.value = value;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.LLMapObjectVisiblity).setVisibility(View.VISIBLE);
            TextView tv = (TextView) findViewById(R.id.MapCategoryVisibilityText);
            tv.setText(getCustomString(R.string.CYDANIA_SEARCHINPROGRESS));
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                //get all objects from category
                long startTime = System.currentTimeMillis();
                // Category objects are cached in the search index by category id. The DAO is
                // queried only on a cache miss, and later searches reuse the list.
                List<GeoObject> allObjects = GeoDataHandler.getInstance().getSearchObjectById(category.getId());
                if (allObjects == null) {
                    allObjects = DaoFactory.getInstance().createGeoObjectDao().getFiltered(null, GeoDataHandler.getInstance().getCurrentProjectId(), EntityHelper.entityToList(category.getId()), 0);
                    GeoDataHandler.getInstance().getSearchIndex().put(category.getId(), allObjects);
                }

                long endTime = System.currentTimeMillis();
                long dur = endTime - startTime;
                Log.d(TAG, "SEARCHRESULT: CATEGORY FULL OBJECTS: " + allObjects.size() + " " + "DURATION: " + dur);
                startTime = System.currentTimeMillis();
                matchingObjects = new ArrayList<>();
                // The key "KEYNAME" searches object names; any other key searches the attribute
                // given by desc. Both matches are case-insensitive substrings, and null names or
                // values never match.
                if (objectKey != null && objectKey.equals("KEYNAME")) {
                    //search in all object names
                    for (GeoObject object : allObjects) {
                        String name = object.getName();
                        if (name != null) {
                            if (name.toLowerCase().contains(value.toLowerCase())) {
                                matchingObjects.add(object);
                            }
                        }
                    }
                } else {
                    //search in all object attribute values
                    for (GeoObject object : allObjects) {
                        String attributeValue = object.getObjectAttributeValue(desc);

                        if (attributeValue != null) {
                            if (attributeValue.toLowerCase().contains(value.toLowerCase())) {
                                matchingObjects.add(object);
                            }
                        }
                    }
                }

                endTime = System.currentTimeMillis();
                dur = endTime - startTime;
                Log.d(TAG, "SEARCHRESULT: MATCHING FULL OBJECTS: " + matchingObjects.size() + " " + "DURATION: " + dur);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            if (matchingObjects != null && matchingObjects.size() > 0) {
                showGeoObjectSearchResultDialog(matchingObjects, desc);
            } else {
                Toast.makeText(ActCydania.this, getCustomString(R.string.T_noData), Toast.LENGTH_SHORT).show();
            }

            // Map controls are reinitialised whether or not anything matched.
            initMapControls();
        }
    }

    /**
     * Selects the objects to draw for the current mode and zoom off the UI thread, then draws them
     * and positions the map.
     */
    class GeoObjectDrawerTask extends AsyncTask<Void, Void, Void> {
        private static final String TAG = "GEOTASK";
        private List<GeoObjectView> objectViews;
        private List<GeoObjectView> externalViews;
        private double zoomLvl;
        private boolean isFirstRun;
        private boolean animateToBoundsAfterDraw;

        public void setAnimateToBoundsAfterDraw(boolean animate) {
            this.animateToBoundsAfterDraw = animate;
        }

        public void setIsFirstRun(boolean isFirstRun) {
            this.isFirstRun = isFirstRun;
        }

        public void setZoomLvl(double zoomLvl) {
            this.zoomLvl = zoomLvl;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            findViewById(R.id.LLMapObjectVisiblity).setVisibility(View.VISIBLE);
            TextView tv = (TextView) findViewById(R.id.MapCategoryVisibilityText);
            tv.setText(getCustomString(R.string.CYDANIA_DRAWDATA));

            // Cleared again in onPostExecute after drawObjects.
            isGeoDrawRunning = true;
        }

        @Override
        protected Void doInBackground(Void[] params) {
            if (GeoDataHandler.getInstance().getGeoObjects() != null || GeoDataHandler.getInstance().getExternalGeoObjects() != null) {
                GeoDataHandler.getInstance().clearPointInfo(ActCydania.this);
                long startTime = 0;
                long endTime = 0;
                // objectViews stays null when there are no geo objects, and externalViews stays
                // null when showExternalData rejects this zoom level.
                if (GeoDataHandler.getInstance().getGeoObjects() != null && GeoDataHandler.getInstance().getGeoObjects().size() > 0) {
                    startTime = System.currentTimeMillis();
                    objectViews = parseGeoJsonForObjects();
                    endTime = System.currentTimeMillis();
                    long dur = endTime - startTime;
                    Log.d(TAG, "PARSING ALL VISIBLE OBJECTS - DURATION: " + dur + " ms" + " OBJECTS: " + objectViews.size());
                }

                //parse external data and make geoobjects
                if (GeoDataHandler.getInstance().showExternalData(zoomLvl)) {
                    startTime = System.currentTimeMillis();
                    externalViews = parseExternalGeoJsonForObjects();
                    endTime = System.currentTimeMillis();
                    long dur = endTime - startTime;
                    Log.d(TAG, "PARSING ALL VISIBLE EXTERNAL OBJECTS - DURATION: " + dur + " ms" + " OBJECTS: " + externalViews.size());
                }
            }
            return null;
        }

        private List<GeoObjectView> parseGeoJsonForObjects() {
            List<GeoObjectView> currentVisibleObjects = new ArrayList<>();

            try {
                BoundingBox mapViewBox;

                //depending on mode
                if (cydaniaMode == 4 || cydaniaMode == 5) {
                    currentVisibleObjects = GeoDataHandler.getInstance().getGeoObjects();
                    mapViewBox = MapHelper.getBoundaryBoxFromObjects(currentVisibleObjects);
                } else if (cydaniaMode == 1) {
                    // Mode 1 hides every object first and then unhides only the selected list
                    // below. Without this, objects from earlier draws would stay visible.
                    for (GeoObjectView obj : GeoDataHandler.getInstance().getGeoObjects()) {
                        obj.setHideObject(true);
                    }

                    boolean showOtherInspections = GeoDataHandler.getShowOtherObjectsSetting(ActCydania.this);
                    mapViewBox = GeoDataHandler.getInstance().getObjectLoadingBoundingBox();

                    if (!showOtherInspections) { //only the inspection objects
                        //get all objects
                        currentVisibleObjects = GeoDataHandler.getInstance().getInspectionsGeoObjects();

                        // Inspection-only mode keeps all inspections up to 1000. Above that, only
                        // those inside the loading box are kept.
                        if (currentVisibleObjects.size() > 1000) {
                            currentVisibleObjects = GeoDataHandler.getInstance().getVisibleObjectsInRangeFromList(mapViewBox, currentVisibleObjects);
                        }
                    } else {
                        //get visible and inspections
                        currentVisibleObjects = GeoDataHandler.getInstance().getVisibleObjectsInRange(mapViewBox, zoomLvl < 16, zoomLvl);
                        List<GeoObjectView> inspections = GeoDataHandler.getInstance().getInspectionsGeoObjects();

                        //cap all visible objects to 1000
                        if (currentVisibleObjects.size() < 1000) {
                            currentVisibleObjects = currentVisibleObjects;
                        } else {
                            currentVisibleObjects = currentVisibleObjects.subList(0, 1000);
                        }

                        currentVisibleObjects.addAll(inspections);
                    }

                    for (GeoObjectView obj : currentVisibleObjects) {
                        obj.setHideObject(false);
                    }

                    mapViewBox = MapHelper.getBoundaryBoxFromObjects(currentVisibleObjects);
                    GeoDataHandler.getInstance().setLastBoundingBoxQuery(mapViewBox);
                } else {
                    //get box and all objects within this box
                    mapViewBox = GeoDataHandler.getInstance().getObjectLoadingBoundingBox();
                    boolean showDots = MomentApp.getBooleanSetting("GEO_SHOW_POINTS_ON_HIGH_ZOOM", ActCydania.this);
                    currentVisibleObjects = GeoDataHandler.getInstance().getVisibleObjectsInRange(mapViewBox, showDots, zoomLvl);

                    // With no objects found, the loading box itself is stored as the last query
                    // box.
                    if (currentVisibleObjects.size() > 0) {
                        mapViewBox = MapHelper.getBoundaryBoxFromObjects(currentVisibleObjects);
                    }
                }

                GeoDataHandler.getInstance().setLastBoundingBoxQuery(mapViewBox);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            //keep objects inside the viewport; types 4, 5 and 1 are always kept
            BoundingBox bbox = GeoDataHandler.getInstance().getMapViewPort();
            List<GeoObjectView> list = new ArrayList<>();
            for (GeoObjectView object : currentVisibleObjects) {
                Coordinate c = object.getCenterPoint();
                // With no viewport or no center point, the object is kept rather than dropped.
                if (bbox == null || c == null) {
                    list.add(object);
                } else {
                    if ((object.getGeoObject().getType() == 4 || object.getGeoObject().getType() == 5 || object.getGeoObject().getType() == 1)) {
                        list.add(object);
                    } else {
                        if (bbox.isCoordinateInBounds(c)) {
                            list.add(object);
                        }
                    }
                }
            }

            return list;
        }

        private List<GeoObjectView> parseExternalGeoJsonForObjects() {
            List<GeoObjectView> currentVisibleObjects = new ArrayList<>();
            try {
                //get box and all objects within this box
                BoundingBox box = GeoDataHandler.getInstance().getObjectLoadingBoundingBox();
                boolean showDots = MomentApp.getBooleanSetting("GEO_SHOW_POINTS_ON_HIGH_ZOOM", ActCydania.this);
                currentVisibleObjects = GeoDataHandler.getInstance().getVisibleBasemapObjectsInRange(box, showDots, zoomLvl);

                // In both branches a sort failure leaves the list in its loaded order and it is
                // still filtered and drawn. Above 10000 nodes the failure is caught locally.
                if (GeoDataHandler.countNodesFromGeoObjects(currentVisibleObjects) > 10000) {
                    try {
                        GeoDataHandler.getInstance().sortGeoObjects(currentVisibleObjects, 4);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    GeoDataHandler.getInstance().sortGeoObjects(currentVisibleObjects, 4);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            //keep objects inside the viewport; types 4, 5 and 1 are always kept
            BoundingBox bbox = GeoDataHandler.getInstance().getMapViewPort();
            List<GeoObjectView> list = new ArrayList<>();
            for (GeoObjectView object : currentVisibleObjects) {
                Coordinate c = object.getCenterPoint();
                if (bbox == null || c == null) {
                    list.add(object);
                } else {
                    if ((object.getGeoObject().getType() == 4 || object.getGeoObject().getType() == 5 || object.getGeoObject().getType() == 1)) {
                        list.add(object);
                    } else {
                        if (bbox.isCoordinateInBounds(c)) {
                            list.add(object);
                        }
                    }
                }
            }

            return list;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // On rotation the image category draw state is reset before drawObjects so images are
            // drawn again.
            if (isRotation) {
                GeoDataHandler.getInstance().resetImageCategoryDraw();
            }

            drawObjects();
            GeoDataHandler.getInstance().setDataLoaded(true);

            findViewById(R.id.LLMapTextInfo).setVisibility(View.GONE);

            isGeoDrawRunning = false;

            if (isFirstRun || isRotation) {
                hideWaitDialog();

                if (cydaniaMode == 4 || cydaniaMode == 5) {
                    //animate to all entities
                    BoundingBox boxBack = MapHelper.getBoundaryBoxFromObjects(GeoDataHandler.getInstance().getGeoObjects());
                    // Radius is half the diagonal plus a tenth of it, i.e. 0.6 × diagonal. For a
                    // 1000 m diagonal the box becomes a 600 m radius around the center, leaving a
                    // margin around all objects.
                    BoundingBox radiusBox = MapHelper.setRadius(boxBack.getCenterPoint(), (boxBack.getDiagonalLengthInMeters() / 2.0f + (boxBack.getDiagonalLengthInMeters() / 10.0f)));
                    // Falls back to the raw object box when setRadius returns null.
                    mapView.animateToBox(radiusBox != null ? radiusBox : boxBack);

                    //animate to all visible entities
                    boxBack = MapHelper.getBoundaryBoxFromObjects(GeoDataHandler.getInstance().getVisibleGeoObjects(ActCydania.this));
                    animateToObjectBounds(boxBack);
                } else if (cydaniaMode == 1) {
                    BoundingBox boxBack = MapHelper.getBoundaryBoxFromObjects(GeoDataHandler.getInstance().getInspectionsGeoObjects());
                    boxBack = MapHelper.setRadius(boxBack.getCenterPoint(), (boxBack.getDiagonalLengthInMeters() / 2.0f + (boxBack.getDiagonalLengthInMeters() / 10.0f)));
                    mapView.animateToBox(boxBack);
                }
                // isRotation is only cleared here, so a rotation keeps forcing the full
                // zoom-to-bounds path until a draw completes.
                isRotation = false;
            } else if (animateToBoundsAfterDraw) {
                BoundingBox boxBack = MapHelper.getBoundaryBoxFromObjects(GeoDataHandler.getInstance().getVisibleGeoObjects(ActCydania.this));
                animateToObjectBounds(boxBack);
            }

            // Becomes the reference point for the 50-unit move check in MapRedrawCheckerTask.
            GeoDataHandler.getInstance().setLastCenterPoint(mapView.getMapCenterCoordinate());

            initMapControls();
        }

        private void drawObjects() {
            mapView.clearLayer("objectLayer");
            // The layer is cleared first so that markers from earlier draws do not accumulate.
            if (cydaniaMode == 4) {

                if (!EntityHelper.listIsNullOrEmpty(this.objectViews)) {
                    Bitmap greenMarkerBmp =
                            BitmapFactory.decodeResource(getResources(), cydania.g360.R.drawable.stat_gps_play_blue);

                    int size = MapHelper.getDpiFromPixel(ActCydania.this, 36);

                    // Scaled once outside the loop, so every marker shares one bitmap. In this
                    // mode only objects with a valid coordinate are drawn.
                    Bitmap scaledBmp = Bitmap.createScaledBitmap(greenMarkerBmp, size, size, false);

                    for (GeoObjectView geoObject : this.objectViews) {
                        if (geoObject.getGeoObject().isValidCoordinate()) {
                            mapView.drawNodeMarkerForGeoObject(geoObject, scaledBmp,
                                    "objectLayer", true, false);
                        }
                    }
                }
            } else if (cydaniaMode == 5) {

                if (!EntityHelper.listIsNullOrEmpty(objectViews)) {

                    int size = MapHelper.getDpiFromPixel(ActCydania.this, 36);

                    // On the Algiz RT7 model the marker edge is doubled.
                    if ("Algiz RT7".equals(Build.MODEL)) {
                        size = size * 2;
                    }

                    Bitmap markerBlue =
                            BitmapFactory.decodeResource(getResources(), cydania.g360.R.drawable.ic_map_marker_blue_18dp);

                    Bitmap markerGreen =
                            BitmapFactory.decodeResource(getResources(), cydania.g360.R.drawable.ic_map_marker_green_18dp);

                    Bitmap markerOrange =
                            BitmapFactory.decodeResource(getResources(), cydania.g360.R.drawable.ic_map_marker_orange_18dp);

                    Bitmap scaledBmap = Bitmap.createScaledBitmap(markerBlue, size, size, false);

                    Bitmap scaledBmapNotOK = Bitmap.createScaledBitmap(markerGreen, size, size, false);

                    Bitmap scaledBmapUnprepared = Bitmap.createScaledBitmap(markerOrange, size, size, false);

                    for (GeoObjectView geoObject : objectViews) {
                        TaskSlot taskSlot =
                                GeoDataHandler.getInstance().getTaskDataHandler()
                                        .getTaskSlotById(geoObject.getObjectId());

                        // Client status 0 draws the blue marker, 1 the orange one and 2 the green
                        // one. Objects with no task slot or with any other status are not drawn.
                        if (taskSlot != null && taskSlot.getClientStatus() == 0) {
                            mapView.drawNodeMarkerForGeoObject(geoObject, scaledBmap,
                                    "objectLayer", true, false);

                        } else if (taskSlot != null && taskSlot.getClientStatus() == 1) {
                            mapView.drawNodeMarkerForGeoObject(geoObject,
                                    scaledBmapUnprepared, "objectLayer",
                                    true, false);
                        } else if (taskSlot != null && taskSlot.getClientStatus() == 2) {
                            mapView.drawNodeMarkerForGeoObject(geoObject, scaledBmapNotOK,
                                    "objectLayer", true, false);
                        }
                    }
                }


            } else {
                mapView.drawGeoObjectList(this.objectViews, this.externalViews,
                        ActCydania.this);
            }


            // INSPECTION
            BoundingBox boundingBox = GeoDataHandler.getInstance().getMapViewPort();
            // Each sub-task's status sets the object state. The marker is drawn only if the object
            // is shown for that status and its center lies in the current viewport.
            if ((cydaniaMode == 1)) {

                ArrayList<GeoObjectView> drawedObjectViews =
                        new ArrayList<GeoObjectView>();
                for (TaskSlot subTask : GeoDataHandler.getInstance().getCurrentInspection()
                        .getSubTasks()) {
                    if (subTask.getGeoObjectId() != null) {
                        GeoObjectView currentGeoObjectView = GeoDataHandler.getFeatureFromList(objectViews,
                                subTask.getGeoObjectId());
                        if (currentGeoObjectView != null) {

                            currentGeoObjectView.setGeoObjectStateFromTaskState(subTask.getClientStatus());
                            Coordinate coord = currentGeoObjectView.getCenterPoint();

                            if (currentGeoObjectView.isInspectionObjectShown(
                                    subTask.getClientStatus())) {
                                if (boundingBox.isCoordinateInBounds(coord)) {
                                    mapView.drawNodeMarkerForGeoObject(
                                            currentGeoObjectView, true, true);
                                }
                            }
                            drawedObjectViews.add(currentGeoObjectView);
                        }
                    }
                }

            }

            // A failure while loading tasks is logged, and drawing continues with constructions,
            // WFS layers and overlays.
            try {


                if (GeoDataHandler.getInstance().getGeoTasks(ActCydania.this) != null) {
                    for (TaskSlot task : GeoDataHandler.getInstance().getGeoTasks(ActCydania.this)) {
                        GeoObjectView taskObj = GeoDataHandler.getInstance().getGeoObjectById(task.getGeoObjectId());
                        if (taskObj != null) {
                            // The task whose id equals the current inspection's id is skipped; its
                            // sub-tasks were drawn above.
                            if (GeoDataHandler.getInstance().getCurrentInspection() == null || !GeoDataHandler.getInstance().getCurrentInspection().getId().equals(task.getId())) {
                                taskObj.setGeoObjectStateFromTaskState(task.getClientStatus());
                                Coordinate coord = taskObj.getCenterPoint();

                                if (boundingBox.isCoordinateInBounds(coord)) {
                                    mapView.drawNodeMarkerForGeoObject(taskObj, true, false);

                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Logger.error("Task load error", e);
            }

            // Only one construction is drawn, and the current construction takes precedence over
            // the Synfra one.
            if (GeoDataHandler.getInstance().getCurrentConstruction() != null) {
                mapView.drawConstructionOverlay();
            } else if (GeoDataHandler.getInstance().getSynfraConstruction() != null) {
                GeoDataHandler.getInstance().getSynfraConstruction().drawConstruction(mapView, ActCydania.this);

            }

            // Services in zoom range are requested for the object loading bounding box. Services
            // out of range have their layer removed.
            if (GeoDataHandler.getInstance().getCurrentProjectView() != null && !EntityHelper.listIsNullOrEmpty(GeoDataHandler.getInstance().getCurrentProjectView().getVisibleWFSMapServices())) {
                for (MapService wfsService : GeoDataHandler.getInstance().getCurrentProjectView().getVisibleWFSMapServices()) {
                    if (getIsWFSDisplayed(wfsService)) {
                        mapView.requestWFS(wfsService, GeoDataHandler.getInstance().getObjectLoadingBoundingBox());
                    } else {
                        mapView.removeWMSLayer(wfsService);
                    }
                }
            }

            if (GeoDataHandler.getInstance().getCurrentProjectView() != null && GeoDataHandler.getInstance().getCurrentProjectView().isKlic()) {
                drawImageOverlays();
            }
        }

        /**
         * A zero bound means no limit on that side, and both bounds are inclusive. With min 12 and
         * max 0, the service shows at zoom 12 and above.
         */
        private boolean getIsWFSDisplayed(MapService wfsService) {
            if ((wfsService.getZoomMaxNative() == 0 || wfsService.getZoomMaxNative() >= mapView.getZoomLevel()) && (wfsService.getZoomMinNative() == 0 || wfsService.getZoomMinNative() <= mapView.getZoomLevel())) {
                return true;
            }
            return false;
        }
    }

    private class MandatoryDepthCancelListener implements GeneralDialogs.IInfoListener {
        ExtendedSensorRecord sensorRecord;
        GeoObjectView geoObjectView;
        Coordinate point;
        int newPointMode;
        int newPointIndex;
        boolean replacePoint;

        MandatoryDepthCancelListener(GeoObjectView geoObjectView, Coordinate point, ExtendedSensorRecord sensorRecord, int newPointMode, int newPointIndex, boolean replacePoint) {
            this.geoObjectView = geoObjectView;
            this.point = point;
            this.sensorRecord = sensorRecord;
            this.newPointMode = newPointMode;
            this.newPointIndex = newPointIndex;
            this.replacePoint = replacePoint;
        }

        @Override
        public void onInfoConfirmed() {
            GeoDataHandler.getInstance().setAutoRecHandlingPoint(false);
        }

        @Override
        public void onInfoDismissed() {
            // Dismissing the info dialog reopens the depth dialog with the same point and sensor
            // data. Only confirming ends automatic point handling.
            showDepthDialog(geoObjectView, point, sensorRecord, newPointMode, newPointIndex, replacePoint);
        }
    }


    /**
     * Resolves fileName inside directory and throws IOException if the canonical result lies
     * outside it. Canonical paths collapse ".." segments and follow symlinks before the check, so
     * "../x" cannot step out of directory.
     */
    private static File resolveInDirectory(File directory, String fileName) throws IOException {
        File target = new File(directory, fileName);
        String basePath = directory.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The trailing separator makes the prefix check stop at a directory boundary. With base
        // "/a/dl", a target "/a/dl2/x" would pass a plain startsWith but fails here. A name that
        // resolves to the directory itself is rejected as well.
        if (!targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return target;
    }

    /**
     * Class to check the GPS/Network Pos if it is already to old
     */
    private class GNSSStatusChecker extends TimerTask {
        /**
         * Maximum fix age in milliseconds. The network limit applies only to provider "network";
         * every other provider gets the shorter limit.
         */
        public final static int GPS_INVALID_MILLIS = 10000;
        public final static int GPS_NETWORK_INVALID_MILLIS = 60000;

        private Handler handler;

        public GNSSStatusChecker(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {

            // The two reset conditions exclude each other, because one needs PPM receiving and the
            // other needs it off. So at most one message 23 is sent per run. For an NMEA provider
            // no message is sent, but the log line below still fires.
            if (checkTimeIntervalExceeded()) {
                if (handler != null) {
                    if(!GeoDataHandler.getInstance().getGpsLocation().getProvider().equals("NMEA")) {
                        // Message 23 invalidates the current location
                        if (GeoDataHandler.getInstance().isLocationPPMReceiving() &&
                                GeoDataHandler.getInstance().getLocationUpdateManager().isSourceTimedOut("ppm10xx")) {
                            handler.sendEmptyMessage(23);
                        }

                        if (!GeoDataHandler.getInstance().isLocationPPMReceiving() && !GeoDataHandler.getInstance().isLocationTrimbleReceiving()) {
                            handler.sendEmptyMessage(23);
                        }
                    }

                } else {
                    //If Handler is destroyed, stop checking.
                    cancel();
                }

                Log.d(TAG, "LATEST FIX TOO OLD! - CURRENT LOCATION RESET!");

            }


        }

        private boolean checkTimeIntervalExceeded() {


            Location loc = GeoDataHandler.getInstance().getGpsLocation();
            // With no location there is nothing to expire, so the check never reports stale.
            if (loc == null) {
                return false;
            } else {

                boolean isGPSNetworkTypeProvider = loc.getProvider().equals("network") || loc.getProvider().equals("gps");
                long timeOfFix = loc.getTime();


                long allowedGPSTimeInterval = GPS_INVALID_MILLIS;
                if (loc.getProvider().equals("network")) {
                    allowedGPSTimeInterval = GPS_NETWORK_INVALID_MILLIS;
                }

                // NMEA fixes are compared against the device clock, other providers against the controller clock
                if (GeoDataHandler.getInstance().getGpsLocation().getProvider().equals("NMEA")) {
                    isGPSNetworkTypeProvider = true;
                }
                // While PPM data is expected, a timed-out ppm10xx source counts as stale whatever
                // the age of the fix.
                if (GeoDataHandler.getInstance().isLocationPPMReceiving() &&
                        GeoDataHandler.getInstance().getLocationUpdateManager().isSourceTimedOut("ppm10xx")) {
                    return true;
                }

                // Network, gps and NMEA fixes are timed against the device clock. Any other
                // provider is timed against the controller clock. For example, a gps fix 12000 ms
                // old exceeds the 10000 ms limit, while a network fix of the same age is still
                // within its 60000 ms limit.
                return (isGPSNetworkTypeProvider ?
                        System.currentTimeMillis() :
                        Controller.get().clock_getCurrentTimeMillis()) - timeOfFix > allowedGPSTimeInterval;
            }
        }
    }

    public class DownloadMbtileFileFromURL extends AsyncTask<String, Integer, String> {
        /**
         * Written on the background thread and read in onProgressUpdate on the UI thread.
         */
        String downloaded = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            try {
                String fileName = FileHelper.getFileNameByUrl(f_url[0]);
                Environment.getExternalStorageDirectory().toString();

                int count;

                System.out.println("Downloading File");
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lengthOfFile = conection.getContentLength();
                // The percentage is computed from the Content-Length of this connection, while the
                // size text uses a separate size request. For example, 512 KB received of 2048 KB
                // publishes 25.
                int fileSize = FileHelper.getFileSizeAtURL(url);

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                try {
                    // The file goes to the public Downloads directory. resolveInDirectory throws for
                    // names that resolve outside it; the catch below handles that, and no file is
                    // opened.
                    File directory = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_DOWNLOADS).toString());

                    // Output stream to write file
                    OutputStream output = new FileOutputStream(resolveInDirectory(directory, fileName));

                    try {
                        byte data[] = new byte[1024];

                        long total = 0;

                        while ((count = input.read(data)) != -1) {
                            total += count;

                            downloaded =
                                    String.format("%s / %s", FileHelper.formatSize(total),
                                            FileHelper.formatSize(fileSize));

                            // publishing the progress....
                            // After this onProgressUpdate will be called
                            publishProgress((int) ((total * 100) / lengthOfFile));

                            // writing data to file
                            output.write(data, 0, count);
                        }

                        // flushing output
                        output.flush();
                    } finally {
                        // closing streams
                        output.close();
                    }
                } finally {
                    input.close();
                }

            } catch (Exception e) {
                // doInBackground returns null on success and on failure, so onPostExecute
                // dismisses the dialog in both cases.
                Log.e("Error: ", String.valueOf(e.getMessage()));
                Logger.warning("Error downloading grid file!", e.getMessage());
            }

            return null;
        }


        /**
         * After completing background task
         **/
        @Override
        protected void onPostExecute(String file_url) {
            System.out.println("Downloaded");
            mbtileFileDownloadDialog.dismiss();
            mbtileFileDownloadTask = null;

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            String message = downloaded;
            updateMbtileProgress(message, progress[0]);
        }

    }

    public class DownloadFileFromURL extends AsyncTask<String, Integer, String> {
        String downloaded;
        int downloadStatus;

        public DownloadFileFromURL() {
            downloaded = "";
            downloadStatus = 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            // Accepts one or two URLs, and any further URLs are ignored. With two, downloadStatus
            // is 1 during the first and 2 during the second, which shows as "1/2" and "2/2". With
            // one it stays 0 and no counter is shown. The second download runs whatever the result
            // of the first.
            if (f_url.length > 1) {
                downloadStatus = 1;
            }

            if (f_url.length > 0) {
                downloadFile(f_url[0]);
            }

            if (f_url.length > 1) {
                downloadStatus = 2;
                downloadFile(f_url[1]);
            }

            return null;
        }

        private boolean downloadFile(String f_url) {
            try {
                int count;

                System.out.println("Downloading Grid File");
                URL url = new URL(f_url);
                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lengthOfFile = conection.getContentLength();
                int fileSize = getFileSizeAtURL(url);

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                try {
                    File directory = new File(FileHelper.getGridFilesPath(ActCydania.this));

                    // The file name is everything after the last '/', including any query string.
                    String fileName = f_url.substring(f_url.lastIndexOf('/') + 1, f_url.length());
                    // Output stream to write file
                    OutputStream output = new FileOutputStream(resolveInDirectory(directory, fileName));

                    try {
                        byte data[] = new byte[1024];

                        long total = 0;

                        while ((count = input.read(data)) != -1) {
                            total += count;

                            downloaded =
                                    String.format("%s / %s", formatSize(total), formatSize(fileSize));

                            // publishing the progress....
                            // After this onProgressUpdate will be called
                            publishProgress((int) ((total * 100) / lengthOfFile));

                            // writing data to file
                            output.write(data, 0, count);
                        }

                        // flushing output
                        output.flush();
                    } finally {
                        // closing streams
                        output.close();
                    }
                } finally {
                    input.close();
                }

                return true;
            } catch (Exception e) {
                Log.e("Error: ", String.valueOf(e.getMessage()));
                Logger.warning("Error downloading grid file!", e.getMessage());

                return false;
            }
        }

        public String formatSize(long size) {
            if (size < 1024) {
                return size + " B";
            }
            // z is the index of the highest set bit divided by 10, which picks the unit letter.
            // For 1536 the highest bit is 10, so z = 1 and the result is "1.5 KB". Sizes below
            // 1024, including the -1 used for an unknown size, return earlier, so index 0 of the
            // unit string is never used.
            int z = (63 - Long.numberOfLeadingZeros(size)) / 10;
            return String.format("%.1f %sB", (double) size / (1L << (z * 10)), " KMGTPE".charAt(z));
        }

        /**
         * Both thresholds are strict. Exactly 1024 prints "1024 B", and exactly 1048576 prints
         * "1024.0 KB".
         */
        protected String getStringByteSize(int downloadedSize) {
            if (downloadedSize > 1024 * 1024) {
                return String.format("%.1f MB", downloadedSize / (1024f * 1024f));
            }
            if (downloadedSize > 1024) {
                return String.format("%.1f KB", downloadedSize / (1024f));
            }
            return String.format("%d B", downloadedSize);

        }

        /**
         * Returns -1 when the server gives no length, or when opening fails or the URL is not
         * HTTP, because every exception is swallowed.
         */
        public int getFileSizeAtURL(URL url) {
            int fileSize = -1;
            try {
                HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
                fileSize = ucon.getContentLength();
                ucon.disconnect();

            } catch (Exception ignored) {
            }

            return fileSize;
        }

        /**
         * After completing background task
         **/
        @Override
        protected void onPostExecute(String file_url) {
            System.out.println("Downloaded");
            gridFileDownloadDialog.dismiss();

        }

        /**
         * Updating progress bar
         **/
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            String message = downloaded;

            String progressText = "";

            if (downloadStatus == 1) {
                progressText = "1/2";
            } else if (downloadStatus == 2) {
                progressText = "2/2";
            }

            updateProgress(message, progress[0], progressText);
        }

    }


    private class DepthPickedListener implements PickerDialogHandler.OnAdvancedTextPickedListener {
        GeoObjectView geoObjectView;
        Coordinate point;
        ExtendedSensorRecord sensorRecord;
        int newPointMode;
        int newPointIndex;
        boolean replacePoint;
        Context context;

        /**
         * Refills this listener so one instance can be reused per picker call, and returns it for
         * chaining.
         */
        DepthPickedListener update(GeoObjectView geoObjectView, Coordinate point, ExtendedSensorRecord sensorRecord, int newPointMode, int newPointIndex, boolean replacePoint, Context context) {
            this.geoObjectView = geoObjectView;
            this.point = point;
            this.sensorRecord = sensorRecord;
            this.newPointMode = newPointMode;
            this.newPointIndex = newPointIndex;
            this.replacePoint = replacePoint;
            this.context = context;
            return this;
        }

        @Override
        public void onTextPicked(String text) {
            // Text that cannot be parsed becomes -1. Imperial input is converted to meters before
            // the range check, so depth is stored in meters.
            double depth = ParserHelper.parseDouble(text, -1.0);
            if (UnitHelper.getCurrentSetUnit(context) == UnitHelper.Unit.Imperial) {
                depth = UnitHelper.footToMeter(depth);
            }
            // A depth of zero is accepted; only negative values skip recording.
            if (depth >= 0) {
                GeoDataHandler.getInstance().setCurrentDepth((float) depth);

                if (GeoDataHandler.getInstance().getCurrentObject() != null && GeoDataHandler.getInstance().getCurrentObject().getLinkedGeoObjectView() != null && GeoDataHandler.getInstance().getCurrentObject().getLinkedGeoObjectView().getGeoObject() != null) {
                    GeoDataHandler.getInstance().getCurrentObject().getLinkedGeoObjectView().getGeoObject().setDepth((float) depth);
                }

                handleNewGeoPoint(geoObjectView, point, sensorRecord, newPointMode, newPointIndex, depth < 0, replacePoint);
            }
        }

        @Override
        public void onTextDismissed() {
            // In line mode, if the depth check fails, the cancel warning is shown with a listener
            // that carries the same point data.
            if (GeoDataHandler.getInstance().isLineModeEnabled() && !checkDepthRecording(geoObjectView, point, sensorRecord, newPointMode, newPointIndex, replacePoint)) {
                showLineModeCancelWarning(false, false, new MandatoryDepthCancelListener(geoObjectView, point, sensorRecord, newPointMode, newPointIndex, replacePoint));
            }
        }

        @Override
        public void afterTextChanged(String s) {

        }
    }
}
