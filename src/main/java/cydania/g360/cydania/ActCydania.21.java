package cydania.g360.cydania;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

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
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.db.mbtiles.VectorTile;
import cydania.g360.db.mbtiles.VectorTileItem;
import cydania.g360.cydania.bluetooth.Stonex;
import cydania.g360.cydania.bluetooth.stonex.TiltData;
import cydania.g360.cydania.bluetooth.stonex.TiltRecordingMode;
import cydania.g360.cydania.bluetooth.stonex.TiltStatus;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.gui.dialog.FileDialogHandler;
import cydania.g360.gui.dialog.FormDialogHandler;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.logic.datahandler.FilterHandler;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.CydaniaTextToSpeedManager;
import cydania.g360.vectorTiles.VectorTileAdapter;
import cydania.g360.vectorTiles.VectorTileDownloadManager;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Activity behind the geo map screen. It receives Bluetooth, GNSS, NTRIP and location callbacks
 * and opens form, task and tilt dialogs over the map.
 */
public class ActCydania extends ActMoment implements BluetoothDeviceStateListener.OnDataCollectedListener,
        BluetoothDeviceStateListener.OnBTLocationChangedListener, NTRIPInfoDialog.Listener,
        BLEMultipleManager.DataReadCallback, LocationListener, android.location.LocationListener,
        NtripService.StatusListener, ppm10xxDataObserver.OnPPMDataReceivedListener {

    private CydaniaTextToSpeedManager ttsManager;
    private MapEngineHandler mapView;

    private boolean isFormCall;
    private boolean isMandatoryFormCall;
    private boolean animateToBounds;
    private boolean animateToPoint;

    private boolean isEditExisting;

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
     * Stays null until the vector tile picker is first opened.
     */
    private VectorTileAdapter vectorTileAdapter;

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
                            // A construction point is added first when a construction is active.
                            // The stake-out or geo point handling below still runs afterwards.
                            if (GeoDataHandler.getInstance().getCurrentConstruction() != null) {
                                handleNewConstructionPoint(true);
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
}
