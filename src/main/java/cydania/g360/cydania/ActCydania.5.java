package cydania.g360.cydania;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mapzen.android.lost.api.LocationListener;
import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.data.project.ProjectView;
import cydania.g360.db.mbtiles.VectorTile;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.GeoObjectLoaderTask;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.util.PreferenceHelper;

/**
 * Map screen activity. It wires the map controls and receives location, Bluetooth, NTRIP and PPM
 * data through the listener interfaces it implements.
 */
public class ActCydania extends ActMoment implements
        BluetoothDeviceStateListener.OnDataCollectedListener, BluetoothDeviceStateListener.OnBTLocationChangedListener,
        NTRIPInfoDialog.Listener,
        BLEMultipleManager.DataReadCallback,
        LocationListener,
        android.location.LocationListener,
        NtripService.StatusListener,
        ppm10xxDataObserver.OnPPMDataReceivedListener
{
    /**
     * Only the values 1, 3, 4 and 5 are checked here. Any other value leaves the loader's load
     * mode unset and takes the fallback branches in the GUI builder.
     */
    private int cydaniaMode;
    /**
     * 0.0 means no zoom has been remembered yet, so the loader falls back to the map's current
     * zoom level.
     */
    private double lastZoom;
    private boolean isEditExisting;
    /**
     * Set when a loader starts and cleared only when the loader reports message 4. While it is
     * set, both a new loader and the drawer are skipped.
     */
    private boolean isGeoDrawRunning;
    private NtripService ntripService = null;

    private MapEngineHandler mapView;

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

}
