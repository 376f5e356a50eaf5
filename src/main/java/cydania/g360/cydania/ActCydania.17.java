package cydania.g360.cydania;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.mapzen.android.lost.api.LocationListener;
import cydania.g360.R;
import cydania.g360.activities.ActFormInstance;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.bluetooth.BluetoothDataHandler;
import cydania.g360.data.forms.FormDescription;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.bluetooth.Stonex;
import cydania.g360.cydania.bluetooth.sensors.ExtendedSensorRecord;
import cydania.g360.cydania.bluetooth.stonex.TiltData;
import cydania.g360.cydania.bluetooth.stonex.TiltRecordingMode;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.dialogs.GeoObjectDialogs;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.util.CydaniaTextToSpeedManager;
import java.util.List;
import java.util.UUID;

/**
 * Map activity that records geo-object points from GNSS, Bluetooth sensor and NTRIP input. It
 * implements both the LOST and the platform LocationListener, so location updates can arrive
 * through either interface.
 */
public class ActCydania extends ActMoment implements
        BluetoothDeviceStateListener.OnDataCollectedListener, BluetoothDeviceStateListener.OnBTLocationChangedListener,
        NTRIPInfoDialog.Listener, BLEMultipleManager.DataReadCallback,
        LocationListener, android.location.LocationListener, NtripService.StatusListener,
        ppm10xxDataObserver.OnPPMDataReceivedListener {



    private MapEngineHandler mapView;
    /**
     * Set to true by showForm just before ActFormInstance is started.
     */
    private boolean isFormCall = false;
    /**
     * When this is 1, deleting an object also closes the inspection subtask linked to it. No other
     * value is checked here.
     */
    private int cydaniaMode = 0;
    private CydaniaTextToSpeedManager ttsManager;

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

}
