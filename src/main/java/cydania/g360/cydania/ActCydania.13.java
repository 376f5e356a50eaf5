package cydania.g360.cydania;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.mapzen.android.lost.api.LocationListener;
import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.cydania.construction.BoundingBox;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.dialogs.GeoObjectDialogs;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.cydania.view.LocationStatusBarFragment;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.util.ParserHelper;
import cydania.g360.util.UnitHelper;

/**
 * Map activity for recording geo objects. It receives positions and data from Bluetooth devices,
 * platform and fused location providers, NTRIP status and PPM data through the listener interfaces
 * it implements.
 */
public class ActCydania extends ActMoment implements BluetoothDeviceStateListener.OnDataCollectedListener, BluetoothDeviceStateListener.OnBTLocationChangedListener, NTRIPInfoDialog
        .Listener, BLEMultipleManager.DataReadCallback, LocationListener, android.location.LocationListener, NtripService.StatusListener, ppm10xxDataObserver.OnPPMDataReceivedListener {

    private MapEngineHandler mapView;
    private LocationStatusBarFragment locationFragment;

    private boolean isEditExisting;
    /**
     * When true, onMapZoom skips starting another redraw check. It is set before the check is
     * posted to the UI thread, so a burst of zoom events schedules only one.
     */
    private boolean isCheckRunning;
    /**
     * While true, onMapZoom does not start a redraw check.
     */
    private boolean isGeoDrawRunning;

    private MapRedrawCheckerTask mapRedrawCheckerTask;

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

                        ppd.setText(String.valueOf(GeoDataHandler.getInstance().getParallelLineDistance()));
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

}
