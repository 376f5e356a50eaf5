package cydania.g360.cydania;
import android.content.res.Configuration;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mapzen.android.lost.api.LocationListener;
import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.cydania.construction.Construction;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.featureActions.FeatureActionContext;
import cydania.g360.cydania.featureActions.FeatureActionType;
import cydania.g360.cydania.featureActions.IFeatureActionEvent;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.util.CydaniaTextToSpeedManager;

public class ActCydania extends ActMoment implements BluetoothDeviceStateListener.OnDataCollectedListener, BluetoothDeviceStateListener.OnBTLocationChangedListener, NTRIPInfoDialog.Listener, BLEMultipleManager.DataReadCallback, LocationListener, android.location.LocationListener, NtripService.StatusListener, ppm10xxDataObserver.OnPPMDataReceivedListener {
    //get current mode cydania(inspection, construction)
    private int cydaniaMode = 0;
    //check if a existing object is modified
    private boolean isEditExisting = false;
    private CydaniaTextToSpeedManager ttsManager;
    private MapEngineHandler mapView;
    private FeatureActionContext actionContext;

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
}
