package cydania.g360.cydania;
import android.Manifest;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.mapzen.android.lost.api.LocationListener;
import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.cydania.bluetooth.sensors.AbstractSensorRecord;
import cydania.g360.cydania.bluetooth.sensors.ExtendedSensorRecord;
import cydania.g360.cydania.dialogs.GeoObjectDialogs;
import cydania.g360.cydania.gnss.Ppm10xxType;
import cydania.g360.cydania.gnss.ppm10xxData;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.helper.PointLocation;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.cydania.view.LocationStatusBarClickListener;
import cydania.g360.cydania.view.LocationStatusBarFragment;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.PermissionHelper;
import cydania.g360.util.UnitHelper;

public class ActCydania
        extends ActMoment
        implements BluetoothDeviceStateListener.OnDataCollectedListener,
        BluetoothDeviceStateListener.OnBTLocationChangedListener,
        NTRIPInfoDialog.Listener,
        BLEMultipleManager.DataReadCallback,
        LocationListener,
        android.location.LocationListener,
        NtripService.StatusListener,
        ppm10xxDataObserver.OnPPMDataReceivedListener {


    private MapEngineHandler mapView;
    private LocationStatusBarFragment locationFragment;
    private boolean checkFinishInspection;
    private boolean isFormCall;
    private boolean isMandatoryFormCall;
    private boolean showingPicturesDialog;
    private boolean showingGeoObjectDetailDialog;
    private GeoObjectView linkedObjectFormRecording;
    private GNSSPositionUpdate GNSSPositionUpdate = new GNSSPositionUpdate();
    private ExtendedSensorRecord trimbleSensorRecord = null;


    /**
     * Carries the latest fix to the UI thread, where onNewGPSLocation runs.
     */
    private class GNSSPositionUpdate implements Runnable {
        private Location gpsLocation;

        void setGpsLocation(Location gpsLocation){
            this.gpsLocation = gpsLocation;
        }

        @Override
        public void run() {
            onNewGPSLocation(gpsLocation);
        }
    }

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
            // The stored quality is the enum position minus one, so the first constant becomes -1
            // and the second becomes 0. Readers of "quality" depend on this offset.
            extras.putInt("quality", mapGPSQualityToFixQualityIdx(gnssdata.getGPSQuality()).ordinal() - 1);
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
}
