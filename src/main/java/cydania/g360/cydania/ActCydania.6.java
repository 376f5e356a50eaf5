package cydania.g360.cydania;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mapzen.android.lost.api.LocationListener;
import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.data.task.Task;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.db.daos.TaskSlotDao;
import cydania.g360.cydania.construction.Construction;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.featureActions.FeatureActionContext;
import cydania.g360.cydania.featureActions.FeatureActionType;
import cydania.g360.cydania.featureActions.IFeatureActionEvent;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.logic.datahandler.TaskDataHandler;
import dravaria.android.aMobis.dualClient.Controller;
import java.util.ArrayList;
import java.util.List;

/**
 * Map activity for geo objects. It receives location, Bluetooth, NTRIP and GNSS receiver callbacks
 * through the listener interfaces it implements.
 */
public class ActCydania extends ActMoment implements BluetoothDeviceStateListener.OnDataCollectedListener, BluetoothDeviceStateListener.OnBTLocationChangedListener, NTRIPInfoDialog.Listener, BLEMultipleManager.DataReadCallback, LocationListener, android.location.LocationListener, NtripService.StatusListener, ppm10xxDataObserver.OnPPMDataReceivedListener {
    // map handler
    private MapEngineHandler mapView;

    private boolean isEditExisting;

    private int cydaniaMode;

    private FeatureActionContext actionContext;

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
                            GeoDataHandler.getInstance().setPlaceCoordinate((Coordinate) GeoDataHandler.getInstance().getCurrentObject().getPoints().get(0));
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
}
