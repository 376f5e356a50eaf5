package cydania.g360.cydania;
import android.preference.PreferenceManager;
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
import cydania.g360.data.task.TaskSlot;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.dialogs.GeoObjectDialogs;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.util.Logger;
import cydania.g360.util.UnitHelper;

/**
 * Receives Bluetooth, BLE, NTRIP, PPM and location callbacks. The methods here build the map-mode
 * controls for construction and inspection.
 */
public class ActCydania extends ActMoment implements BluetoothDeviceStateListener.OnDataCollectedListener,
        BluetoothDeviceStateListener.OnBTLocationChangedListener, NTRIPInfoDialog.Listener,
        BLEMultipleManager.DataReadCallback, LocationListener, android.location.LocationListener,  NtripService.StatusListener, ppm10xxDataObserver.OnPPMDataReceivedListener {

    private MapEngineHandler mapView;

    private boolean isEditExisting;


    /**
     * Kept only while the main construction XY dialog may be showing. It is null until that dialog
     * is first opened.
     */
    private GeoObjectDialogs.GeoConstructionXYDialog geoConstructionXYDialog;


    /**
     * Circle construction shows only the mode header for the reference category. The object
     * visibility toggle is hidden.
     */
    private void initCircleConstructionActions() {
        findViewById(R.id.LLMapModeInfo).setVisibility(View.VISIBLE);
        findViewById(R.id.LLMapObjectVisiblity).setVisibility(View.GONE);
        ((ImageView) findViewById(R.id.MapModeImage)).setImageResource(R.drawable.ic_menu_manage);

        ((LinearLayout) findViewById(R.id.LLMapModeObjectType)).removeAllViews();
        ((LinearLayout) findViewById(R.id.LLMapModeObjectType)).addView(initModeInfo(GeoDataHandler.getInstance().getCurrentCircleConstruction().getReferenceCategory()));

        ((TextView) findViewById(R.id.MapModeText)).setText(getCustomString(R.string.CYDANIA_CONSTRUCTION));


        // Clears any object actions left over from an earlier mode.
        getMapEditLayout().removeAllViews();


    }

    /**
     * The current construction takes precedence over the Synfra construction. When neither exists,
     * nothing here changes.
     */
    private void initConstructionNavigation() {
        findViewById(R.id.LLMapMeasureInfo).setVisibility(View.VISIBLE);
        findViewById(R.id.LLMapModeDistanceInfo).setVisibility(View.GONE);
        // The directions panel only displays here, so any earlier click listener is dropped.
        findViewById(R.id.RLMapMeasureDirections).setOnClickListener(null);
        findViewById(R.id.RLMapMeasureDirections).setVisibility(View.VISIBLE);
        findViewById(R.id.MapMeasureText).setVisibility(View.VISIBLE);
        UnitHelper.Unit currentUnit = UnitHelper.getCurrentSetUnit(this);
        if (GeoDataHandler.getInstance().getCurrentConstruction() != null) {
            ((TextView) findViewById(R.id.MapMeasureText)).setText(GeoDataHandler.getInstance().getCurrentConstruction().getChainAndOffsetText(currentUnit));
            // In add-line-point mode the next-node button is hidden and keeps no listener.
            if (GeoDataHandler.getInstance().getCurrentConstruction().isAddLinePointMode()) {
                findViewById(R.id.MapMeasureNextNode).setVisibility(View.GONE);
            } else {
                findViewById(R.id.MapMeasureNextNode).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.MapMeasureNextNode)).setImageResource(R.drawable.ic_my_location_white);
                findViewById(R.id.MapMeasureNextNode).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Editable points that require mandatory attributes open the recording
                        // form first. All other points are added directly.
                        if (GeoDataHandler.getInstance().getCurrentConstruction().getConstructionObject().isEditablePoint() && GeoDataHandler.getInstance().requireMandatoryAttributesForGeoObject(GeoDataHandler.getInstance().getCurrentConstruction().getConstructionObject())) {
                            showGeoObjectFormRecording(true, GeoDataHandler.getInstance().getCurrentConstruction().getConstructionObject());
                        } else {
                            handleNewConstructionPoint(false);
                        }
                    }
                });

            }
            // Undo is offered only when construction points exist. After a point is removed, the
            // controls are rebuilt before the overlay is redrawn.
            if (GeoDataHandler.getInstance().getCurrentConstruction().hasConstructions()) {
                findViewById(R.id.MapMeasureActionCancel).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.MapMeasureActionCancel)).setImageResource(R.drawable.ic_step_revert);

                findViewById(R.id.MapMeasureActionCancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GeoDataHandler.getInstance().getCurrentConstruction().removeLastConstructionPoint();
                        initMapControls();
                        mapView.drawConstructionOverlay();
                    }
                });
            } else {
                findViewById(R.id.MapMeasureActionCancel).setVisibility(View.GONE);
            }

            findViewById(R.id.MapMeasureTextEditIcon).setVisibility(View.VISIBLE);
            findViewById(R.id.MapMeasureTextEditIcon).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showConstructionEditXYDialog();
                }
            });
            // The directions arrow is rotated by 360 minus the construction line angle, so it
            // turns against the line. An angle of 30 gives a rotation of 330 degrees, and an angle
            // of 0 gives 360, which looks the same as no rotation.
            findViewById(R.id.RLMapMeasureDirections).setRotation(360 - GeoDataHandler.getInstance().getCurrentConstruction().getConstructionLineAngel());
            findViewById(R.id.MapMeasureActionImage1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The direction codes are not in image order: Image1 sends 4, Image2 sends 1,
                    // Image3 sends 2 and Image4 sends 3. Keep this mapping in step with the layout
                    // icons.
                    GeoDataHandler.getInstance().getCurrentConstruction().moveConstructionPoint(4);
                    // The dialog is only updated while it is showing. Its fields then follow the
                    // arrow steps, and a later confirm does not write back a stale chain or
                    // offset.
                    if (geoConstructionXYDialog != null && geoConstructionXYDialog.isVisible()) {
                        geoConstructionXYDialog.updatePosition(GeoDataHandler.getInstance().getCurrentConstruction().getCurrentChain(), GeoDataHandler.getInstance().getCurrentConstruction().getCurrentOffset());
                    }
                    initMapControls();
                    mapView.drawConstructionOverlay();
                }
            });
            findViewById(R.id.MapMeasureActionImage2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GeoDataHandler.getInstance().getCurrentConstruction().moveConstructionPoint(1);
                    if (geoConstructionXYDialog != null && geoConstructionXYDialog.isVisible()) {
                        geoConstructionXYDialog.updatePosition(GeoDataHandler.getInstance().getCurrentConstruction().getCurrentChain(), GeoDataHandler.getInstance().getCurrentConstruction().getCurrentOffset());
                    }
                    initMapControls();
                    mapView.drawConstructionOverlay();
                }
            });
            findViewById(R.id.MapMeasureActionImage3).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GeoDataHandler.getInstance().getCurrentConstruction().moveConstructionPoint(2);
                    if (geoConstructionXYDialog != null && geoConstructionXYDialog.isVisible()) {
                        geoConstructionXYDialog.updatePosition(GeoDataHandler.getInstance().getCurrentConstruction().getCurrentChain(), GeoDataHandler.getInstance().getCurrentConstruction().getCurrentOffset());
                    }
                    initMapControls();
                    mapView.drawConstructionOverlay();
                }
            });
            findViewById(R.id.MapMeasureActionImage4).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GeoDataHandler.getInstance().getCurrentConstruction().moveConstructionPoint(3);
                    initMapControls();
                    mapView.drawConstructionOverlay();
                }
            });
        } else if (GeoDataHandler.getInstance().getSynfraConstruction() != null) {
            if (GeoDataHandler.getInstance().getSynfraConstruction().hasHitPoint()) {
                findViewById(R.id.LLMapMeasureInfo).setVisibility(View.VISIBLE);
                // Same counter-rotation as the main construction: an angle of 90 gives a rotation
                // of 270 degrees.
                findViewById(R.id.RLMapMeasureDirections).setRotation(360 - GeoDataHandler.getInstance().getSynfraConstruction().getConstructionLineAngel());
                ((TextView) findViewById(R.id.MapMeasureText)).setText(GeoDataHandler.getInstance().getSynfraConstruction().getChainAndOffsetText(currentUnit));
                findViewById(R.id.MapMeasureNextNode).setVisibility(View.GONE);
                findViewById(R.id.MapMeasureActionCancel).setVisibility(View.GONE);
                findViewById(R.id.MapMeasureTextEditIcon).setVisibility(View.VISIBLE);
                findViewById(R.id.MapMeasureTextEditIcon).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        double currentChain = GeoDataHandler.getInstance().getSynfraConstruction().getChainValue();
                        double currentOffset = GeoDataHandler.getInstance().getSynfraConstruction().getOffsetValue();
                        // The Synfra dialog is held only in a local variable, so the arrow
                        // handlers below cannot update it while it is open.
                        if (UnitHelper.getCurrentSetUnit(ActCydania.this) == UnitHelper.Unit.Imperial) {
                            currentChain = UnitHelper.meterToFoot(currentChain);
                            currentOffset = UnitHelper.meterToFoot(currentOffset);
                        }
                        GeoObjectDialogs.GeoConstructionXYDialog editXYDialog = GeoObjectDialogs.GeoConstructionXYDialog.newInstance(currentChain, currentOffset, new GeoObjectDialogs.OnGeoConstructionXYListener() {
                            @Override
                            public void onGeoConstructionXYChanged(double currentEasting, double currentNorthing) {
                                // Same pattern as the main construction: feet are converted to
                                // metres, and any failure is logged without changing the
                                // construction.
                                try {
                                    if (UnitHelper.getCurrentSetUnit(ActCydania.this) == UnitHelper.Unit.Imperial) {
                                        currentEasting = UnitHelper.footToMeter(currentEasting);
                                        currentNorthing = UnitHelper.footToMeter(currentNorthing);
                                    }

                                    // Chain and offset are stored in metres, then the construction
                                    // is redrawn and the object drawer is refreshed.
                                    GeoDataHandler.getInstance().getSynfraConstruction().updateChainValue(currentEasting);
                                    GeoDataHandler.getInstance().getSynfraConstruction().updateOffsetValue(currentNorthing);
                                    GeoDataHandler.getInstance().getSynfraConstruction().drawConstruction(mapView, ActCydania.this);
                                    initGeoObjectDrawerTask(false);


                                } catch (Exception e) {
                                    Logger.warning("Construction context lost on XY Dialog", e);
                                }
                            }
                        });
                        // Uses the same tag as the main construction dialog.
                        showDialogFragment(editXYDialog, "xydialog");
                    }
                });


                findViewById(R.id.MapMeasureActionImage1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Same code order as the main construction: Image1 sends 4, Image2 sends
                        // 1, Image3 sends 2 and Image4 sends 3.
                        GeoDataHandler.getInstance().getSynfraConstruction().moveChainAndOffsetValue(4);
                        checkSidePanel(0);
                        initMapControls();
                        GeoDataHandler.getInstance().getSynfraConstruction().drawConstruction(mapView,ActCydania.this);
                    }
                });
                findViewById(R.id.MapMeasureActionImage2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GeoDataHandler.getInstance().getSynfraConstruction().moveChainAndOffsetValue(1);
                        initMapControls();
                        checkSidePanel(0);
                        GeoDataHandler.getInstance().getSynfraConstruction().drawConstruction(mapView,ActCydania.this);
                    }
                });
                findViewById(R.id.MapMeasureActionImage3).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GeoDataHandler.getInstance().getSynfraConstruction().moveChainAndOffsetValue(2);
                        initMapControls();
                        checkSidePanel(0);
                        GeoDataHandler.getInstance().getSynfraConstruction().drawConstruction(mapView,ActCydania.this);
                    }
                });
                findViewById(R.id.MapMeasureActionImage4).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        GeoDataHandler.getInstance().getSynfraConstruction().moveChainAndOffsetValue(3);

                        initMapControls();
                        checkSidePanel(0);
                        GeoDataHandler.getInstance().getSynfraConstruction().drawConstruction(mapView,ActCydania.this);
                    }
                });
            } else {
                // A Synfra construction without a hit point has nothing to measure, so the measure
                // panel is hidden.
                findViewById(R.id.LLMapMeasureInfo).setVisibility(View.GONE);

            }
        }

    }

    /**
     * Precondition: a current construction exists, because it is read without a null check. The
     * field keeps the dialog so the arrow handlers can push position updates into it.
     */
    private void showConstructionEditXYDialog() {
        double currentChain = GeoDataHandler.getInstance().getCurrentConstruction().getCurrentChain();
        double currentOffset = GeoDataHandler.getInstance().getCurrentConstruction().getCurrentOffset();
        // The dialog shows feet when Imperial is set. For example, a chain of 10 m is shown as
        // about 32.8084 ft, and the listener converts it back before storing.
        if (UnitHelper.getCurrentSetUnit(this) == UnitHelper.Unit.Imperial) {
            currentChain = UnitHelper.meterToFoot(currentChain);
            currentOffset = UnitHelper.meterToFoot(currentOffset);
        }

        geoConstructionXYDialog = GeoObjectDialogs.GeoConstructionXYDialog.newInstance(currentChain, currentOffset, new GeoObjectDialogs.OnGeoConstructionXYListener() {
            @Override
            public void onGeoConstructionXYChanged(double currentEasting, double currentNorthing) {
                // Any exception, including the construction having been cleared while the dialog
                // was open, is logged as a warning and does not propagate. The construction then
                // stays unchanged.
                try {
                    // The unit is read again when the dialog is confirmed, so the values are
                    // converted with whatever setting is active at that moment. Values are always
                    // stored in metres; an entry of 32.8084 ft becomes about 10 m.
                    if (UnitHelper.getCurrentSetUnit(ActCydania.this) == UnitHelper.Unit.Imperial) {
                        currentEasting = UnitHelper.footToMeter(currentEasting);
                        currentNorthing = UnitHelper.footToMeter(currentNorthing);
                    }
                    GeoDataHandler.getInstance().getCurrentConstruction().setCurrentChain(currentEasting);
                    GeoDataHandler.getInstance().getCurrentConstruction().setCurrentOffset(currentNorthing);
                    initMapControls();
                    mapView.drawConstructionOverlay();

                } catch (Exception e) {
                    Logger.warning("Construction context lost on XY Dialog", e);
                }
            }
        });
        showDialogFragment(geoConstructionXYDialog, "xydialog");
    }

    /**
     * Actions are appended to LLMapEdit. This method does not remove views that are already there,
     * and it does nothing when no object is selected.
     */
    private void initObjectInspectionActions() {
        if (GeoDataHandler.getInstance().getCurrentObject() != null) {
            final TaskSlot slot = GeoDataHandler.getInstance().getTaskSlotByCurrentGeoObject(GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getId());
            Coordinate curPointCoord = GeoDataHandler.getInstance().getGpsPointFromLocation();
            // A linked slot gets one action. A finished slot always offers its data. An unfinished
            // slot offers recording only when the current GPS point is within
            // RECORDING_DISTANCE_ACCURACY of the object.
            if (slot != null && (slot.isFinished() || (!slot.isFinished() && GeoDataHandler.getInstance().getCurrentObject().allowDistanceRecording(curPointCoord, GeoDataHandler.getInstance().RECORDING_DISTANCE_ACCURACY)))) {
                View view2 = ViewHelpers.getOptionItem(this, R.drawable.ic_clipboard_text_white_48dp, getCustomString(slot.isFinished() ? R.string.MAP_DATA : R.string.OVTIME_RECORD));
                view2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        handleTaskDataRecording(slot);
                    }
                });
                getMapEditLayout().addView(view2);

            } else if (slot == null) {
                // Only features with no task slot can be added. This needs the preference to be
                // set, which is off by default, and the object must be within inspection range.
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("INSPECTION_ALLOW_ADD_FEATURES_TO_TASK", false) && GeoDataHandler.getInstance().checkInInspectionRange(GeoDataHandler.getInstance().getCurrentObject().getCenterPoint(), this)) {
                    View view3 = ViewHelpers.getOptionItem(this, R.drawable.ic_file_plus_white_48dp, getCustomString(R.string.CYDANIA_INSPECTOR_ADDFEATURE));
                    view3.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            GeneralDialogs.InfoDialog infoDialog = GeneralDialogs.InfoDialog.newInstance(new GeneralDialogs.IInfoListener() {
                                @Override
                                public void onInfoConfirmed() {
                                    // The selection can change or clear while the dialog is open,
                                    // so it is checked again when the user confirms.
                                    if(GeoDataHandler.getInstance().getCurrentObject()!= null) {
                                        TaskSlot subTask = GeoDataHandler.getInstance().getCurrentInspection().createSubTaskForSlot();
                                        // The geo object id is set before the sub-task is added
                                        // and saved, so the stored slot already points to the
                                        // object. Objects are then reloaded so the new link shows.
                                        subTask.setGeoObjectId(GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getId());
                                        GeoDataHandler.getInstance().getCurrentInspection().addSubTask(subTask);
                                        DaoFactory.getInstance().createTaskSlotDao().save(subTask);
                                        Toast.makeText(ActCydania.this, getCustomString(R.string.CYDANIA_INSPECTION_FEATUREADDED), Toast.LENGTH_SHORT).show();
                                        initGeoObjectLoaderTask();
                                    }
                                }

                                @Override
                                public void onInfoDismissed() {

                                }
                            });
                            infoDialog.setHeaderText(GeoDataHandler.getInstance().getCurrentObject().getName(GeoDataHandler.getInstance().getGeoObjectCategoryForCurrentGeoObject()));
                            infoDialog.setInfoText(getCustomString(R.string.CYDANIA_INSPECTOR_ADDFEATURE));
                            infoDialog.setOkText(getCustomString(R.string.MENU_ADD_FEATURE));
                            showDialogFragment(infoDialog, "addfeaturetoinspection");
                        }
                    });
                    getMapEditLayout().addView(view3);
                }

            }
            // Details are always offered whenever an object is selected, whether or not it has a
            // slot.
            View view4 = ViewHelpers.getOptionItem(this, R.drawable.ic_information_white_48dp, getCustomString(R.string.Menu_Details));
            view4.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showGeoObjectDetailsDialog();
                }
            });
            getMapEditLayout().addView(view4);


            addCameraActionForSelectedFeature();
            // Editing is offered only within recording distance, only for editable points, and
            // only when GEO_ALLOW_EDIT_OBJECTS is enabled.
            if (GeoDataHandler.getInstance().getCurrentObject().allowDistanceRecording(curPointCoord, GeoDataHandler.getInstance().RECORDING_DISTANCE_ACCURACY)) {
                if (GeoDataHandler.getInstance().getCurrentObject() != null && GeoDataHandler.getInstance().getCurrentObject().isEditablePoint() && MomentApp.getBooleanSetting("GEO_ALLOW_EDIT_OBJECTS", this)) {
                    View view = ViewHelpers.getOptionItem(this, R.drawable.ic_pencil_white_48dp, getCustomString(R.string.Menu_Edit));
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The flag is set before the menu opens.
                            isEditExisting = true;

                            showAddFeatureMenu(view);
                        }
                    });

                    getMapEditLayout().addView(view);
                }
            }

            // Delete is hidden unless FEATURE_DELETE_ENABLE is set, which is off by default.
            if (GeoDataHandler.getInstance().getCurrentObject() != null && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("FEATURE_DELETE_ENABLE", false)) {
                View view = ViewHelpers.getOptionItem(this, R.drawable.ic_close_circle_white_48dp, getCustomString(R.string.Menu_Clear));
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteSubtaskFromTask(getCustomString(R.string.FEATURE_DELETE));

                    }
                });

                getMapEditLayout().addView(view);


            }

        }
    }


    /**
     * Container for per-mode action buttons; callers append option items to it.
     */
    private LinearLayout getMapEditLayout() {
        return ((LinearLayout) findViewById(R.id.LLMapEdit));

    }


}
