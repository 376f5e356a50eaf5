package cydania.g360.cydania;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.mapzen.android.lost.api.LocationListener;
import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.construction.Construction;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.dialogs.GeoObjectDialogs;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.leafletbridge.features.Style;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.cydania.view.LocationStatusBarFragment;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.gui.task.TaskGuiRenderer;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.util.CollectionHelper;
import java.util.ArrayList;
import java.util.List;

/**
 * Map activity that also receives Bluetooth, BLE, NTRIP and PPM data callbacks and location
 * updates from both the LOST and the platform location APIs.
 */
public class ActCydania extends ActMoment implements BluetoothDeviceStateListener.OnDataCollectedListener, BluetoothDeviceStateListener.OnBTLocationChangedListener, NTRIPInfoDialog.Listener, BLEMultipleManager.DataReadCallback, LocationListener, android.location.LocationListener, NtripService.StatusListener, ppm10xxDataObserver.OnPPMDataReceivedListener {

    private MapEngineHandler mapView;

    private LocationStatusBarFragment locationFragment;
    /**
     * Mode value read throughout: 1 keeps the map mode info visible, 3 is set when an inspection
     * is started, 4 opens project info on tap, and 5 opens task details on tap.
     */
    private int cydaniaMode;
    /**
     * Remembers the last tapped object so that tapping the same object again deselects it.
     */
    private GeoObjectView lastSelectedObject;

    /**
     * Must be true for the choose-point tap in onMapPointClicked to pick a vertex of the current
     * object.
     */
    private boolean isEditExisting;

    /**
     * Records the clicked point on the object linked to the selected object, then either ends the
     * stake task or moves on to the next stake point.
     */
    private void handleStakeOffPoint(GeoObjectView selectedObj, Coordinate clickedPoint) {
        if (selectedObj.hasLinkedCategory()) {
            // Only the first linked category is used, and the list must not be empty when
            // hasLinkedCategory() is true, otherwise get(0) throws.
            GeoObjectCategory cat = (GeoObjectCategory) GeoDataHandler.getInstance().getLinkedGeoObjectCategoriesForCategory(selectedObj.getGeoObject().getCategory_id()).get(0);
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
}
