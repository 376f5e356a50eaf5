package cydania.g360.cydania;
import android.content.Context;
import android.location.Location;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.mapzen.android.lost.api.LocationListener;
import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.bluetooth.stonex.NTRIP;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.dialogs.GeoObjectDialogs;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.helper.LocationServiceSimulation;
import cydania.g360.cydania.helper.Projection;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.logic.datahandler.FilterHandler;
import cydania.g360.util.CydaniaTextToSpeedManager;
import cydania.g360.util.PreferenceHelper;
import cydania.g360.util.UnitHelper;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ActCydania extends ActMoment implements BluetoothDeviceStateListener.OnDataCollectedListener, BluetoothDeviceStateListener.OnBTLocationChangedListener,
        NTRIPInfoDialog.Listener, BLEMultipleManager.DataReadCallback, LocationListener, android.location.LocationListener, NtripService.StatusListener,
        ppm10xxDataObserver.OnPPMDataReceivedListener {

    /**
     * US symbols keep '.' as the decimal separator, so the formatted text can be parsed back with
     * Double.valueOf.
     */
    private static final DecimalFormat defaultFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
    private PowerManager.WakeLock wl;

    private MapEngineHandler mapView;

    private int cydaniaMode;

    private LocationServiceSimulation simulation;

    private boolean isAveragePointCalculation;
    private Toast tiltToast = null;
    private GeneralDialogs.SyncProgressDialog averagePositionDialog;

    private CydaniaTextToSpeedManager ttsManager;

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
}
