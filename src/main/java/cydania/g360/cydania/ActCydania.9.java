package cydania.g360.cydania;
import android.content.res.Configuration;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mapzen.android.lost.api.LocationListener;
import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.construction.Construction;
import cydania.g360.cydania.dialogs.GeoObjectDialogs;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.util.Logger;
import cydania.g360.util.ParserHelper;
import cydania.g360.util.UnitHelper;
import java.util.List;

public class ActCydania
    extends ActMoment
    implements BluetoothDeviceStateListener.OnDataCollectedListener,
               BluetoothDeviceStateListener.OnBTLocationChangedListener,
               LocationListener,
               BLEMultipleManager.DataReadCallback,
               NTRIPInfoDialog.Listener,
               ppm10xxDataObserver.OnPPMDataReceivedListener,
               NtripService.StatusListener,
               android.location.LocationListener {
  private MapEngineHandler mapView;
  /**
   * Selects the edit-existing branch of the baseline step, which offers confirm and move instead
   * of start and end point prompts.
   */
  private boolean isEditExisting;

  /**
   * Rebuilds the mode header and the edit button bar for the current construction. With no
   * baseline yet it offers baseline steps. With a fixed baseline it offers the construction tools.
   * With no construction it shows only the cancel button, which is always added last so it ends
   * the bar.
   */
  private void initConstructionActions() {
    findViewById(R.id.LLMapModeInfo).setVisibility(View.VISIBLE);
    findViewById(R.id.LLMapObjectVisiblity).setVisibility(View.GONE);
    ((ImageView)findViewById(R.id.MapModeImage)).setImageResource(R.drawable.ic_build_white_24dp);
    ((LinearLayout) findViewById(R.id.LLMapModeObjectType)).removeAllViews();
    GeoObjectView constructio = null;
    Construction cons = GeoDataHandler.getInstance().getCurrentConstruction();
    if (cons != null) {
      constructio = cons.getConstructionObject();
    }
    GeoObjectCategory category = null;
    if (constructio != null){
      category = GeoDataHandler.getInstance().getGeoObjectCategoryById(constructio.getGeoObject().getCategory_id());
    }
    ((LinearLayout) findViewById(R.id.LLMapModeObjectType)).addView(initModeInfo(category));
    // The bar is emptied before any button is added, so calling this again after a state change
    // does not stack duplicate buttons.
    getMapEditLayout().removeAllViews();

    // Defaults to the move-point label used by the edit-existing move button. In add-line-point
    // mode it is replaced at 166.
    int timeLabelId = R.string.CYDANIA_MOVEPOINT;
     // The baseline branch runs only while a construction exists and has no baseline. A null
     // construction falls to the else branch and gets only the cancel button.
     if (cons != null && !cons.hasBaseLine()){
      // Prompt order matters: a missing start point is asked for before a missing end point. When
      // editing an existing construction the plain baseline text is always shown.
      if (!isEditExisting && GeoDataHandler.getInstance().allowSynfraConstruction(this)
          && GeoDataHandler.getInstance().getCurrentConstruction().getFirstReferencePoint() == null) {
        ((TextView) findViewById(R.id.MapModeText))
            .setText(getCustomString(R.string.CYDANIA_CHOOSE_STARTPOINT));
      }
      else if (!isEditExisting && GeoDataHandler.getInstance().allowSynfraConstruction(this)
          && GeoDataHandler.getInstance().getCurrentConstruction().getSecondReferencePoint() == null) {
        ((TextView) findViewById(R.id.MapModeText))
            .setText(getCustomString(R.string.CYDANIA_CHOOSE_ENDPOINT));
      }
      else {
        ((TextView) findViewById(R.id.MapModeText))
            .setText(getCustomString(R.string.CYDANIA_BASELINE));
      }
      if (isEditExisting) {
        View okButton =
            ViewHelpers.getOptionItem(this, R.drawable.ic_check_circle_white_48dp, getCustomString(R.string.CYDANIA_BASELINE));
        okButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick (View v) {
                GeoDataHandler.getInstance().getCurrentConstruction().fixConstructionLine();

                mapView.drawConstructionOverlay();
                initMapControls();

                // The XY edit dialog is only opened in landscape orientation. In portrait,
                // confirming just redraws.
                if (getResources().getConfiguration().orientation ==
                    Configuration.ORIENTATION_LANDSCAPE) {
                  showConstructionEditXYDialog();
                }
              }
            });
        getMapEditLayout().addView(okButton);

        // The move button appears only if at least one reference object is a line that is neither
        // a point nor a multi-line.
        GeoObjectView ref1 = cons.getReferenceObject();
        GeoObjectView ref2 = cons.getReferenceObject2();
        // moving only applies to a reference object that is a single line
        if ((ref1 != null && !ref1.getGeoObject().isPointType() && !ref1.isMultiLine())
            || (ref2 != null && !ref2.getGeoObject().isPointType() && !ref2.isMultiLine())) {
          View mpButton =
              ViewHelpers.getOptionItem(this, R.drawable.ic_arrow_right_bold_circle_white_48dp, getCustomString(timeLabelId));
          mpButton.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                  Construction cons = GeoDataHandler.getInstance().getCurrentConstruction();

                  // The branch order decides what moves. With a first reference point and no
                  // second reference object, that point moves. Any second reference object moves
                  // the reference point. Otherwise the whole construction line moves.
                  if (cons.hasFirstRefPoint() && !cons.hasReferenceObject2()) {
                    cons.moveFirstReferencePoint();
                  }
                  else if (cons.hasReferenceObject2()) {
                    cons.moveReferencePoint();
                  }
                  else {
                    cons.moveConstructionLine(true);
                  }
                  mapView.drawConstructionOverlay();
                  initMapControls();
                }
              });
          getMapEditLayout().addView(mpButton);
        }
      }
       else if (GeoDataHandler.getInstance().getCurrentConstruction().getSecondReferencePoint() != null) {
        View baseLineOkButton =
            ViewHelpers.getOptionItem(this, R.drawable.ic_check_circle_white_48dp, getCustomString(R.string.CYDANIA_BASELINE));
        baseLineOkButton.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick (View v) {
                // fix the baseline
                GeoDataHandler.getInstance().getCurrentConstruction().initConstruction();
                GeoDataHandler.getInstance().getCurrentConstruction().fixConstructionLine();
                // Without a reference object the baseline itself is the result. The construction
                // is cleared and objects are reloaded instead of continuing in construction mode.
                if (GeoDataHandler.getInstance().getCurrentConstruction().getReferenceObject() == null) {
                  GeoDataHandler.getInstance().setCurrentConstruction(null);
                  resetAllEditModes(true);
                  initGeoObjectLoaderTask();
                  Toast.makeText(ActCydania.this, R.string.CYDANIA_BASELINE_CREATED,
                                 Toast.LENGTH_SHORT).show();
                }
                else {
                  mapView.drawConstructionOverlay();
                  initMapControls();
                  if (getResources().getConfiguration().orientation ==
                      Configuration.ORIENTATION_LANDSCAPE) {
                    showConstructionEditXYDialog();
                  }
                }
              }
            });
        getMapEditLayout().addView(baseLineOkButton);
      }
    }
    else {
      if (cons != null) {
        ((TextView) findViewById(R.id.MapModeText))
            .setText(getCustomString(R.string.CYDANIA_CONSTRUCTION));

        if (GeoDataHandler.getInstance().getCurrentConstruction().isAddLinePointMode()) {
          int imageId = cons.isMoveLinePointMode() ? R.drawable.ic_myplace_enabled : R.drawable.ic_myplace_enabled;
          timeLabelId = cons.isMoveLinePointMode() ? R.string.CYDANIA_MOVEPOINT : R.string.CYDANIA_INSERT_POINT;
          View npButton = ViewHelpers.getOptionItem(this, imageId, getCustomString(timeLabelId));
          npButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v) {
              handleNewConstructionPoint(true);
            }
          });
          getMapEditLayout().addView(npButton);
          // The icon and label name the mode the button switches to: the construction icon while
          // in GPS mode, the position icon otherwise.
          View posButton = ViewHelpers.getOptionItem(this, GeoDataHandler.getInstance().getCurrentConstruction().isGPSMode()
              ? R.drawable.ic_build_white_36dp : R.drawable.ic_location_white, GeoDataHandler.getInstance().getCurrentConstruction().isGPSMode()
              ? getCustomString(R.string.CYDANIA_CONSTRUCTION) : getCustomString(R.string.Menu_Position));
          posButton.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                  Construction cons = GeoDataHandler.getInstance().getCurrentConstruction();
                  // Turning GPS mode on needs a current GPS location and snaps the construction
                  // point to it. Without a location a toast is shown and the mode stays off.
                  if (cons != null && !cons.isGPSMode()) {
                    if (GeoDataHandler.getInstance().getGpsLocation() != null) {
                      cons.setGPSMode(true);
                      cons.setConstructionPoint(
                          GeoDataHandler.getInstance().getGpsPointFromLocation());
                      initMapControls();
                      mapView.drawConstructionOverlay();
                    }
                    else {
                      Toast.makeText(ActCydania.this,
                                     getCustomString(R.string.T_addressNoOwn),
                                     Toast.LENGTH_SHORT).show();
                    }
                  }
                  else {
                    if (cons != null) {
                      cons.setGPSMode(false);
                      mapView.drawConstructionOverlay();
                      initMapControls();
                    }
                    else {
                      Logger.warning("Tried to move point of construction, but construction was null");
                    }
                  }
                }
              });
          getMapEditLayout().addView(posButton);
        }
        if (GeoDataHandler.getInstance().getCurrentConstruction().isValidConstructions()) {
          View okButton = ViewHelpers.getOptionItem(this, R.drawable.ic_check_circle_white_48dp, getCustomString(R.string.Menu_Fertig));
          okButton.setOnClickListener(
                  new View.OnClickListener() {
                    @Override
                    public void onClick (View v) {
                      // An editable non-point object with mandatory attributes opens its form
                      // first and returns. The finish dialog is not shown from this click.
                      if (GeoDataHandler.getInstance().getCurrentConstruction().getConstructionObject().isEditableNonPoint()) {
                        if (GeoDataHandler.getInstance().requireMandatoryAttributesForGeoObject(GeoDataHandler.getInstance().getCurrentConstruction().getConstructionObject())) {
                          GeoDataHandler.getInstance().setCurrentObject(GeoDataHandler.getInstance().getCurrentConstruction().getConstructionObject());
                          showGeoObjectFormRecording(true, GeoDataHandler.getInstance().getCurrentConstruction().getConstructionObject());
                          return;
                        }
                      }
                      showNewConstructionFinishDialog();
                    }
                  });
          getMapEditLayout().addView(okButton);
        }
        // Linked points are only offered once the construction object has at least one point.
        if (GeoDataHandler.getInstance().getCurrentConstruction().getConstructionObject() != null &&
            GeoDataHandler.getInstance().getCurrentConstruction().getConstructionObject().getPoints().size()>0) {
          View linkedNPButton = ViewHelpers.getOptionItem(this, R.drawable.ic_plus_circle_white_48dp, getCustomString(R.string.GEOOBJECT_POINT));
          linkedNPButton.setOnClickListener(new View.OnClickListener() {
                                              @Override
                                              public void onClick (View v) {
                                                // The same type code 3 is passed to
                                                // handleNewGeoPoint when the point is placed. An
                                                // empty category list makes the click do nothing.
                                                List<GeoObjectCategory> cats =
                                                        GeoDataHandler.getInstance()
                                                                .getEditableGeoObjectCategoriesByType(
                                                                        3,
                                                                        ActCydania.this);
                                                if (cats.size() > 0) {
                                                  GeoObjectDialogs.GeoObjectCategoryPickerDialog dlg =
                                                          GeoObjectDialogs.GeoObjectCategoryPickerDialog.newInstance(new GeoObjectDialogs.IOnGeoObjectCategoryPickedListener() {
                                                                                                      @Override
                                                                                                      public void onGeoObjectCategoryPickerCanceled () {

                                                                                                      }

                                                                                                      @Override
                                                                                                      public void onGeoObjectCategoryPicked (GeoObjectCategory category) {

                                                                                                        GeoObject go = GeoObjectView.createGeoObjectFromCategory(category);
                                                                                                        GeoObjectView dgo = new GeoObjectView(go);

                                                                                                        // When mandatory attributes are required the form is
                                                                                                        // shown, and the point is not placed on the
                                                                                                        // construction from here.
                                                                                                        if (GeoDataHandler.getInstance().requireMandatoryAttributesForGeoObject(dgo)) {
                                                                                                          GeoDataHandler.getInstance().setCurrentObject(dgo);
                                                                                                          showGeoObjectFormRecording(true, dgo);
                                                                                                        }
                                                                                                        else {
                                                                                                          handleConstructionNewLinkedPoint(dgo);
                                                                                                        }
                                                                                                      }
                                                                                                    }
                                                          );
                                                  dlg.setItems(cats);

                                                  showFragment(dlg, "category_construct", false, false);
                                                }
                                              }});
          getMapEditLayout().addView(linkedNPButton);
        }

        // Distance editing and the measure info panel exist only outside GPS mode. In GPS mode the
        // panel is hidden and construction navigation is not started.
        if (!GeoDataHandler.getInstance().getCurrentConstruction().isGPSMode()) {
          View distBtn = ViewHelpers.getOptionItem(this, R.drawable.ic_settings_ethernet_white_36dp,
                                                   String.valueOf(GeoDataHandler.getInstance().getCurrentConstruction().getDistance(this)));

          distBtn.setOnClickListener(
              new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                  PickerDialogHandler.PlusMinusPickerDialog dia = PickerDialogHandler.PlusMinusPickerDialog.newInstance(
                      new PickerDialogHandler.OnTextPickedListener() {
                        @Override
                        public void onTextPicked (String result) {
                          // Empty input and values of zero or less leave the distance unchanged.
                          if (!TextUtils.isEmpty(result)) {
                            float distance = 0;
                            if (Double.valueOf(result) > 0) {
                              distance = ParserHelper.parseFloat(result, 0);
                              // The stored distance is in meters. Imperial input is converted from
                              // feet, e.g. 10 ft becomes about 3.048 m.
                              if (UnitHelper.getCurrentSetUnit(ActCydania.this) ==
                                  UnitHelper.Unit.Imperial) {
                                distance = (float) UnitHelper.footToMeter(distance);
                              }
                              GeoDataHandler.getInstance().getCurrentConstruction().setDistance(distance);
                              initMapControls();
                            }
                          }
                        }
                      }
                  );
                  dia.setType(2);
                  dia.setNumComma(2);
                  dia.setNumPickers(4);
                  dia.setText(String.valueOf(GeoDataHandler.getInstance().getCurrentConstruction().getDistance(ActCydania.this)));
                  dia.setHeaderText(getCustomString(R.string.CYDANIA_DISTANCE) + " " + "(" + UnitHelper.lengthUnit(UnitHelper.getCurrentSetUnit(ActCydania.this)) + ")");
                  dia.setHeaderIcon(R.drawable.ic_settings_ethernet_white_36dp);
                  // Shares the "distance_picker" tag with the synfra distance picker.
                  showFragment(dia, "distance_picker", false, false);
                }
              });

          getMapEditLayout().addView(distBtn);
          findViewById(R.id.LLMapMeasureInfo).setVisibility(View.VISIBLE);
          initConstructionNavigation();
        }
        else {
          findViewById(R.id.LLMapMeasureInfo).setVisibility(View.GONE);
        }
      }
    }
    View cancelButton = ViewHelpers.getOptionItem(this, R.drawable.ic_close_circle_white_48dp, getCustomString(R.string.Menu_Cancel));
    cancelButton.setOnClickListener(
        new View.OnClickListener() {
          @Override
          public void onClick (View v) {
            // With constructions present the user is warned before losing them. Otherwise only the
            // baseline is at stake, so the baseline-clear warning is shown.
            if (GeoDataHandler.getInstance().getCurrentConstruction().hasConstructions()) {
              showConstructionModeCancelWarning(false, false);
            }
            else {
              showClearSynfraBaseLineWarningDialog();
            }
          }
        }
    );
    getMapEditLayout().addView(cancelButton);
  }

  /**
   * Places the new point at the current construction point and only then registers it with the
   * construction. The map controls and overlay are then refreshed so the new point shows.
   */
  protected void handleConstructionNewLinkedPoint(GeoObjectView dgo) {

    Construction cons = GeoDataHandler.getInstance().getCurrentConstruction();
    handleNewGeoPoint(dgo, cons.getConstructionPoint(), 3);
    cons.addPointObjectToConstruction(dgo);
    initMapControls();
    mapView.drawConstructionOverlay();
    Toast.makeText(this, getCustomString(R.string.CYDANIA_NEWPOINT),
                   Toast.LENGTH_SHORT).show();
  }

  /**
   * Shows a summary of the constructed objects. On confirmation each object is validated, saved
   * through the DAO and added to the in-memory object list. After that the construction is
   * cleared, edit modes are reset and objects reloaded. Sync runs last, after every object has
   * been saved.
   */
  protected void showNewConstructionFinishDialog() {
    GeoObjectDialogs.NewGeoObjectsConstructedDialog dialog = GeoObjectDialogs.NewGeoObjectsConstructedDialog.newInstance(
        GeoDataHandler.getInstance().getCurrentConstruction().getConstructedObjects(),
        new GeoObjectDialogs.OnNewGeoObjectsConstructedListener() {
          @Override
          public void onNewGeoObjectsConstructed () {
            // Validation comes before save, so each object is stored in its corrected form.
            for (GeoObjectView dgo : GeoDataHandler.getInstance()
                .getCurrentConstruction().getConstructedObjects()) {
              GeoDataHandler.ensureValidGeoObject(dgo);

              DaoFactory.getInstance().createGeoObjectDao().save(dgo.getGeoObject());

              GeoDataHandler.getInstance().getGeoObjects().add(dgo);
            }

            GeoDataHandler.getInstance().setCurrentConstruction(null);
            resetAllEditModes(true);
            initGeoObjectLoaderTask();
            Toast.makeText(ActCydania.this, getCustomString(R.string.CYDANIA_CONSTRUCTION_FINISHED),
                           Toast.LENGTH_SHORT).show();
            doSync();
          }
        }
    );
    showFragment(dialog, "constructed_summary", false, false);
  }

  /**
   * Button bar for editing an existing synfra construction. Unlike the new-construction bar, it
   * always starts construction navigation and always offers distance editing.
   */
  private void initSynfraConstructionActions() {
    findViewById(R.id.LLMapModeInfo).setVisibility(View.VISIBLE);
    findViewById(R.id.LLMapObjectVisiblity).setVisibility(View.GONE);
    ((ImageView)findViewById(R.id.MapModeImage)).setImageResource(R.drawable.ic_build_white_24dp);
    int onHitGeoObjects = GeoDataHandler.getInstance().getSynfraConstruction()
        .getObejctCountOnHitPoint();

    String lableText = getCustomString(R.string.GEO_CONSTRUCTION_EDIT);
    // The object count is appended only when positive, e.g. three hits give the edit label
    // followed by ": 3".
    if (onHitGeoObjects > 0) {
      lableText += " " + getCustomString(R.string.OBJECT_COUNT) + ": " + String.valueOf(onHitGeoObjects);
    }
    ((TextView) findViewById(R.id.MapModeText)).setText(lableText);
    getMapEditLayout().removeAllViews();
    // Done is only offered once there are changes to save.
    if (GeoDataHandler.getInstance().getSynfraConstruction().hasConstructionChanges()) {
      View okB = ViewHelpers.getOptionItem(this, R.drawable.ic_check_circle_white_36dp, getCustomString(R.string.Menu_Fertig));
      okB.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick (View v) {
          GeoDataHandler.getInstance().getSynfraConstruction().saveChanges();
          Toast.makeText(ActCydania.this, getCustomString(R.string.GEO_CONSTRUCTION_UPDATED),
                         Toast.LENGTH_SHORT).show();
          // The synfra construction is cleared only after its changes are saved, so resetting the
          // edit modes cannot lose them.
          GeoDataHandler.getInstance().setSynfraConstruction(null);
          resetAllEditModes(true);
          initGeoObjectLoaderTask();
          initMapControls();
        }
      });
      getMapEditLayout().addView(okB);
    }
    // The label is fixed text, not the current distance as in the construction bar.
    View distBtn = ViewHelpers.getOptionItem(this, R.drawable.ic_settings_ethernet_white_36dp, getCustomString(R.string.CYDANIA_DISTANCE));

    distBtn.setOnClickListener(
            new View.OnClickListener() {
              @Override
              public void onClick (View v) {
                PickerDialogHandler.PlusMinusPickerDialog dia = PickerDialogHandler.PlusMinusPickerDialog.newInstance(
                        new PickerDialogHandler.OnTextPickedListener() {
                          @Override
                          public void onTextPicked (String result) {
                            if (!TextUtils.isEmpty(result)) {
                              // Empty input and values of zero or less leave the distance
                              // unchanged.
                              if (Double.valueOf(result) > 0) {
                                GeoDataHandler.getInstance().getSynfraConstruction().setDistance(Double.valueOf(result));
                                initMapControls();
                              }
                            }
                          }
                        }
                );
                dia.setType(2);
                dia.setNumComma(2);
                dia.setNumPickers(4);
                dia.setText(String.valueOf(GeoDataHandler.getInstance().getSynfraConstruction().getDistance()));
                dia.setHeaderText(getCustomString(R.string.CYDANIA_DISTANCE) + " " + "(" + UnitHelper.lengthUnit(UnitHelper.getCurrentSetUnit(ActCydania.this)) + ")");
                dia.setHeaderIcon(R.drawable.ic_settings_ethernet_white_36dp);
                showFragment(dia, "distance_picker", false, false);
              }
            });

    getMapEditLayout().addView(distBtn);

    View cancelBtn = ViewHelpers.getOptionItem(this, R.drawable.ic_close_circle_white_36dp, getCustomString(R.string.Menu_Cancel));
    cancelBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick (View v) {
        // Unsaved changes trigger the cancel warning. Otherwise the baseline-clear dialog is
        // shown, as in the construction bar.
        if (GeoDataHandler.getInstance().getSynfraConstruction().hasConstructionChanges()) {
          showConstructionModeCancelWarning(false, false);
        }
        else {
          showClearSynfraBaseLineWarningDialog();
        }
      }
    });
    getMapEditLayout().addView(cancelBtn);
    initConstructionNavigation();
  }
}
