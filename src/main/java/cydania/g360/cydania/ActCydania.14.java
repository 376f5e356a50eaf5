package cydania.g360.cydania;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.HandlerThread;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.core.app.ActivityCompat;

import com.mapzen.android.lost.api.LocationListener;
import com.mapzen.android.lost.api.LocationRequest;
import com.mapzen.android.lost.api.LocationServices;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.bluetooth.AbstractBluetoothGeoDevice;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.bluetooth.BluetoothDataHandler;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.bluetooth.GenericNMEA;
import cydania.g360.cydania.bluetooth.sensors.ExtendedSensorRecord;
import cydania.g360.cydania.construction.BoundingBox;
import cydania.g360.cydania.construction.Construction;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.dialogs.GeoObjectDialogs;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.helper.LocationServiceSimulation;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.cydania.view.LocationStatusBarFragment;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.PreferenceHelper;
import dravaria.android.aMobis.dualClient.Controller;
import java.util.List;
import java.util.Timer;

public class ActCydania extends ActMoment implements BluetoothDeviceStateListener.OnDataCollectedListener,
        BluetoothDeviceStateListener.OnBTLocationChangedListener, NTRIPInfoDialog.Listener, BLEMultipleManager.DataReadCallback,
        LocationListener, android.location.LocationListener, NtripService.StatusListener, ppm10xxDataObserver.OnPPMDataReceivedListener {

    private GenericNMEA genericNMEA;
    private int cydaniaMode;
    private GeoObjectView linkedObjectFormRecording;
    private boolean isAveragePointCalculation, isEditExisting;
    private MapEngineHandler mapView;
    private LocationManager locationManager;
    private LocationServiceSimulation simulation;
    private LocationStatusBarFragment locationFragment;
    private Timer locationUpdateTimer;
    private GpsStatus.NmeaListener nmeaListenerPreNougat;
    private OnNmeaMessageListener nmeaMessageListener;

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
}
