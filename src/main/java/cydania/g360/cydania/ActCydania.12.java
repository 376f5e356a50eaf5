package cydania.g360.cydania;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mapzen.android.lost.api.LocationListener;
import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.analytics.CreateFeatureAnalyticsEvent;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.construction.BoundingBox;
import cydania.g360.cydania.construction.Calculations;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.dialogs.GeoObjectDialogs.GeoObjectCategoryPickerDialog;
import cydania.g360.cydania.dialogs.GeoObjectDialogs.IOnGeoObjectCategoryPickedListener;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.helper.MapHelper;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.cydania.view.LocationStatusBarFragment;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.GeneralDialogs.IInfoListener;
import cydania.g360.gui.dialog.GeneralDialogs.InfoDialog;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.protocol.Constants;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.PreferenceHelper;

public class ActCydania extends ActMoment implements BluetoothDeviceStateListener.OnDataCollectedListener, BluetoothDeviceStateListener.OnBTLocationChangedListener, NTRIPInfoDialog.Listener, BLEMultipleManager.DataReadCallback, LocationListener, android.location.LocationListener, NtripService.StatusListener, ppm10xxDataObserver.OnPPMDataReceivedListener {
	
	private LocationStatusBarFragment locationFragment;
	
	private MapEngineHandler mapView;
	private int cydaniaMode;

	/**
	 * Helper function to initialize several mode relevant options of the cydania map view
	 */
	private void initDistanceActions() {
		
		
		showDistanceInfo();
		// The mode info bar is hidden only when measuring, line mode and object placement are all
		// off and cydaniaMode is not 1. In mode 1 this method neither shows nor hides the bar.
		if(!GeoDataHandler.getInstance().isMeasureEnabled() && !GeoDataHandler.getInstance().isLineModeEnabled() && !GeoDataHandler.getInstance().isPlaceObjectEnabled() && cydaniaMode != 1) {
			findViewById(R.id.LLMapModeInfo).setVisibility(View.GONE);
			
		}else {
			
			if(cydaniaMode != 1) {
				showDistanceInfo();
				findViewById(R.id.LLMapModeInfo).setVisibility(View.VISIBLE);
				((ImageView)findViewById(R.id.MapModeImage)).setImageResource(R.drawable.ic_location_white);				
			}
		}
		// These measure widgets are hidden on every call, whatever the mode.
		findViewById(R.id.MapMeasureTextEditIcon).setVisibility(View.GONE);
		findViewById(R.id.MapMeasureText).setVisibility(View.GONE);
		findViewById(R.id.RLMapMeasureDirections).setVisibility(View.GONE);
		findViewById(R.id.MapMeasureActionCancel).setVisibility(View.GONE);
		findViewById(R.id.MapMeasureNextNode).setVisibility(View.GONE);
		
		// The measure toggle is offered only when the preference is set and neither line mode nor
		// object placement is active.
		if(PreferenceHelper.getBoolean(this, "GEO_ENABLE_MEASURING_FUNCTION") && !GeoDataHandler.getInstance().isLineModeEnabled() && !GeoDataHandler.getInstance().isPlaceObjectEnabled()) {
			
			View measureEntry= ViewHelpers.getOptionItem(this, R.drawable.icon_distance_white, getCustomString(R.string.OBJECT_DISTANCE));
			((View)measureEntry.findViewById(R.id.MapOptionImage)).setBackgroundResource(GeoDataHandler.getInstance().isMeasureEnabled() ? R.drawable.button_round_pressed : R.drawable.button_round_trans);
			measureEntry.setOnClickListener(new OnClickListener() {
	
				@Override
				public void onClick(final View v) {
					// When measuring is on, a click clears the line and its segment labels before
					// resetting the flag. initMapControls then rebuilds the option bar with the
					// new state.
					if(GeoDataHandler.getInstance().isMeasureEnabled()) {
						clearDistanceLine();
						clearSegmentsDistanceLineLables();
						GeoDataHandler.getInstance().setMeasureEnabled(false);
						initMapControls();
					}else {
						// The bounding box is taken from the visible map bounds first. If that is
						// null, it is computed from zoom and centre, and if that fails too, the
						// object loading box is used. An exception from the computed box is only
						// printed, and the next source is tried.
						BoundingBox b = mapView.getBoundingBox();
						if(b == null) {
							try {
								b = MapHelper.createBoundingBoxForZoomLvl(mapView.getZoomLevel(), mapView.getMapCenterCoordinate());
							}catch (Exception e) {
								e.printStackTrace();
							}
							if(b == null) {
								b = GeoDataHandler.getInstance().getObjectLoadingBoundingBox();
							}
						}
						// If every source gives null, no line is drawn and measuring stays off,
						// but the controls are still rebuilt.
						if(b != null) {
							if(GeoDataHandler.getInstance().getCurrentObject() != null) {
								// For a current object of type 3, the line starts at a point
								// offset from the box centre; for other types it starts at the map
								// centre. It always ends at the object's first point.
								mapView.drawDistanceLine(
										GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getType() == 3 ? 
												MapHelper.movePoint(b.getCenterPoint(), b.getDiagonalLengthInMeters()/5f, 4) :
													mapView.getMapCenterCoordinate(), 
												GeoDataHandler.getInstance().getCurrentObject().getFirstPoint(), 
												mapView.getZoomLevel());
								GeoDataHandler.getInstance().setMeasureEnabled(true);
								showDistanceInfo();
							}else {
								// With no current object, both ends are offset from the box centre
								// by a fifth of the diagonal, in the directions passed as 4 and 2.
								// For example, a 1000 m diagonal gives two points 200 m from the
								// centre.
								mapView.drawDistanceLine(
										MapHelper.movePoint(b.getCenterPoint(), b.getDiagonalLengthInMeters()/5f, 4), 
										MapHelper.movePoint(b.getCenterPoint(), b.getDiagonalLengthInMeters()/5f, 2), 
										mapView.getZoomLevel());
								GeoDataHandler.getInstance().setMeasureEnabled(true);
								showDistanceInfo();
							}
						}

						initMapControls();
					}
	
				}
			});
			getMapEditLayout().addView(measureEntry);
		}
		
		// The next point entry exists only while measuring against a current object that is not a
		// point type.
		if(GeoDataHandler.getInstance().isMeasureEnabled() && GeoDataHandler.getInstance().getCurrentObject() != null && !GeoDataHandler.getInstance().getCurrentObject().getGeoObject().isPointType()) {
			View nextPointEntry = ViewHelpers.getOptionItem(this, R.drawable.ic_arrow_right_bold_circle_white_36dp, getCustomString(R.string.GEO_NEXT_POINT));
			nextPointEntry.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if( GeoDataHandler.getInstance().getCurrentObject() != null){
						// Each click draws from the current from-marker to whatever getNextPoint
						// returns.
						mapView.drawDistanceLine(
								mapView.getFromMarkerPos(), 
								GeoDataHandler.getInstance().getCurrentObject().getNextPoint(), 
								mapView.getZoomLevel());	
						showDistanceInfo();
					}
				}
			});
			getMapEditLayout().addView(nextPointEntry);
		}
	
	}
	
	/**
	 * Initialize the edit options of line and polygon mode
	 */
	private void initLineModeActions() {
		
		// The edit bar is rebuilt from scratch, so repeated calls, such as the one after a linked
		// category is picked, do not stack duplicate entries.
		getMapEditLayout().removeAllViews();
		findViewById(R.id.LLMapModeInfo).setVisibility(View.VISIBLE);
		((ImageView)findViewById(R.id.MapModeImage)).setImageResource(R.drawable.ic_location_whiteblack);
		((TextView)findViewById(R.id.MapModeText)).setText(getCustomString(R.string.CYDANIA_LINEMODE));
		
		((LinearLayout)findViewById(R.id.LLMapModeObjectType)).removeAllViews();
		((LinearLayout)findViewById(R.id.LLMapModeObjectType)).addView(initModeInfo(GeoDataHandler.getInstance().getGeoObjectCategoryForCurrentGeoObject()));
		
		// This method requires a non-null current object; it is dereferenced here and below
		// without a check.
		if(GeoDataHandler.getInstance().getCurrentObject().getLinkedCategoryId() != null) {
			GeoObjectCategory linkedCategory = GeoDataHandler.getInstance().getGeoObjectCategoryById((GeoDataHandler.getInstance().getCurrentObject().getLinkedCategoryId()));
			// A linked category is listed only if it is found and active.
			if(linkedCategory != null && linkedCategory.isActive()) {
				((LinearLayout)findViewById(R.id.LLMapModeObjectType)).addView(initModeInfo(linkedCategory));
			}
		}
		
		for (GeoObjectCategory parallelLineCat : GeoDataHandler.getInstance().getParallelLineCats()) {
			((LinearLayout)findViewById(R.id.LLMapModeObjectType)).addView(initModeInfo(parallelLineCat));
		}
				
		
		View placeMarkerEntry = ViewHelpers.getOptionItem(this, R.drawable.ic_myplace_enabled, getCustomString(R.string.CYDANIA_PLACEMARKER));
		placeMarkerEntry.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				handlePlaceObjectAction();
				initMapControls();
			}
		});
		getMapEditLayout().addView(placeMarkerEntry);
		
		// Linking is offered only when the current category has more than one linked category.
		if(GeoDataHandler.getInstance().getLinkedGeoObjectCategoriesForCategory(GeoDataHandler.getInstance().getGeoObjectCategoryForCurrentGeoObject().getId()).size() > 1){
			View linkFeatureEntry = ViewHelpers.getOptionItem(this, R.drawable.ic_link_variant_white_48dp, getCustomString(R.string.LINK_OBJECT));
			linkFeatureEntry.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					showLinkedObjectListChooser( true, 
							GeoDataHandler.getInstance().getGeoObjectCategoryForCurrentGeoObject(), 
								new IOnGeoObjectCategoryPickedListener() {
						
						@Override
						public void onGeoObjectCategoryPicked(GeoObjectCategory geoObjectCategory) {
							// Storing the choice and rebuilding this bar makes the new linked
							// category appear in the mode info.
							GeoDataHandler.getInstance().getCurrentObject().setLinkedCategoryId(geoObjectCategory.getId());
							initLineModeActions();
						}
						
						@Override
						public void onGeoObjectCategoryPickerCanceled() {
							
						}
					});
				}
			});
			getMapEditLayout().addView(linkFeatureEntry);	
		}
		
		// Auto recording is available only in mode 3, with a positive auto recording distance and
		// a current object, and while no object point is being chosen. Otherwise the button is
		// hidden.
		if(cydaniaMode == 3 && GeoDataHandler.getCurrentAutoRecDistance(this) > 0f && GeoDataHandler.getInstance().getCurrentObject() != null && !GeoDataHandler.getInstance().isChooseObjectPointEnabled()) {
			findViewById(R.id.MapAutoRecording).setVisibility(View.VISIBLE);
			ViewHelpers.setLongClickInfo(findViewById(R.id.MapAutoRecording), getCustomString(R.string.CYDANIA_AUTOREC_DISTANCE), this);
			findViewById(R.id.MapAutoRecording).setBackgroundResource(GeoDataHandler.getInstance().isAutoRecording() ? R.drawable.button_round_pressed : R.drawable.button_round_trans);
			findViewById(R.id.MapAutoRecording).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					GeoDataHandler.getInstance().setAutoRecording(!GeoDataHandler.getInstance().isAutoRecording());
					// When auto recording is switched on, the last recording point is seeded with
					// the object's last point, if it has one.
					if(GeoDataHandler.getInstance().isAutoRecording() && GeoDataHandler.getInstance().getCurrentObject().getLastPoint() != null) {
						GeoDataHandler.getInstance().setLastRecordingPoint(GeoDataHandler.getInstance().getCurrentObject().getLastPoint());
					}
					v.setBackgroundResource(GeoDataHandler.getInstance().isAutoRecording() ? R.drawable.button_round_pressed : R.drawable.button_round_trans);
					
				}
			});
		}else {
			findViewById(R.id.MapAutoRecording).setVisibility(View.GONE);
		}
		

		
		View editEntry = ViewHelpers.getOptionItem(this, R.drawable.ic_pencil_white_48dp, getCustomString(R.string.Menu_Edit));
		editEntry.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				initLinePointMenu(v);
			}
		});
		getMapEditLayout().addView(editEntry);
		
		// Finish is offered only once the current object reports isValidSize.
		if(GeoDataHandler.getInstance().getCurrentObject().isValidSize()) {
			View finishEntry = ViewHelpers.getOptionItem(this, R.drawable.ic_check_circle_white_48dp, getCustomString(R.string.Menu_Fertig));
			finishEntry.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The object is kept in a final local, so it can still be saved and logged
					// after resetAllEditModes runs.
					final GeoObjectView currentObjectToAdd = GeoDataHandler.getInstance().getCurrentObject();

					//test intersection (only for polygons)
					if(currentObjectToAdd.getGeoObject().getType()==1 && currentObjectToAdd.hasIntersections()) {
						
						// An intersecting type 1 object needs confirmation. It is validated and
						// saved only in onInfoConfirmed, and the return below keeps the normal
						// finish path from running. Dismissing the dialog leaves the object in
						// edit mode.
						final InfoDialog dialog = InfoDialog.newInstance(new IInfoListener(){

							@Override
							public void onInfoConfirmed() {
								
								GeoDataHandler.ensureValidGeoObject(currentObjectToAdd); 
								if(currentObjectToAdd.getGeoObject().getType() == 1){
									DaoFactory.getInstance().createGeoObjectDao().save(currentObjectToAdd.getGeoObject());
								}
								resetAllEditModes(true);
								Toast.makeText(ActCydania.this, getCustomString(R.string.CYDANIA_FINISHEDOBJECT), Toast.LENGTH_SHORT).show();
								eventLogger.logEvent(new CreateFeatureAnalyticsEvent(Constants.CREATE_FEATURE_EVENT,currentObjectToAdd));
								
								initGeoObjectLoaderTask();
								
								// initiate sync here
								((MomentApp)getApplication()).doSync();
								
							}

							@Override
							public void onInfoDismissed() {
								// nothing to do here
								
							}
						});
						dialog.setInfoText(getCustomString(R.string.GEO_POLYGON_INTERSECTION));
						dialog.setHeaderText(getCustomString(R.string.GEO_FEATURE_INVALID));
						dialog.setOkText(getCustomString(R.string.Menu_Save));
						dialog.setNokText(getCustomString(R.string.Menu_Cancel));
						
						showDialogFragment(dialog, "infodialog");
						return;
					}
					
					
					// Steps run in this order: validate, save through the DAO (type 1 only), save
					// parallel features, reset edit modes, notify, log, reload objects, then sync.
					GeoDataHandler.ensureValidGeoObject(currentObjectToAdd);
					if(currentObjectToAdd.getGeoObject().getType() == 1){
						DaoFactory.getInstance().createGeoObjectDao().save(currentObjectToAdd.getGeoObject());
					}
					//save parallel objects
					if(GeoDataHandler.getInstance().isParallelLineMode() && !EntityHelper.listIsNullOrEmpty(GeoDataHandler.getInstance().getParallelLineCats())) {
						GeoDataHandler.getInstance().saveParallelFeatures(currentObjectToAdd);
					}
					
					resetAllEditModes(true);
					
					Toast.makeText(ActCydania.this, getCustomString(R.string.CYDANIA_FINISHEDOBJECT), Toast.LENGTH_SHORT).show();
					eventLogger.logEvent(new CreateFeatureAnalyticsEvent(Constants.CREATE_FEATURE_EVENT,currentObjectToAdd));
					
					initGeoObjectLoaderTask();
					
					// initiate sync here
					((MomentApp)getApplication()).doSync();
					
				}
			});
			getMapEditLayout().addView(finishEntry);	
		}

		// delete current editable line/polygon
		if(GeoDataHandler.getInstance().getCurrentObject().getPoints().size() == 1) {
			
			// Cancel is offered only while the object has exactly one point.
			View deleteEntry = ViewHelpers.getOptionItem(this, R.drawable.ic_close_circle_white_24dp, getCustomString(R.string.Menu_Cancel));
			deleteEntry.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					deleteEditableObject(getCustomString(R.string.VAL_DELETE)+"?");
				}
			});
			getMapEditLayout().addView(deleteEntry);	
		}
		
		// get preference setting for "GEO_SQUARE_CONSTRUCTION", only for objects of type 1 with three points
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("GEO_SQUARE_CONSTRUCTION", false) && GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getType() == 1 && GeoDataHandler.getInstance().getCurrentObject().getPoints().size() == 3) {
			
			// square construction mode gives you helping loaction marker
			
			View squareEntry = ViewHelpers.getOptionItem(this, R.drawable.ic_menu_manage, getCustomString(R.string.GEO_SQUARE));
			squareEntry.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					
					// The square point is computed from the first three points as they are at
					// click time. The entry is added only for type 1 objects with exactly three
					// points, and only if the GEO_SQUARE_CONSTRUCTION preference is set.
					Coordinate squarePoint = Calculations.calculateSquarePoint((Coordinate) GeoDataHandler.getInstance().getCurrentObject().getPoints().get(0), (Coordinate) GeoDataHandler.getInstance().getCurrentObject().getPoints().get(1), (Coordinate) GeoDataHandler.getInstance().getCurrentObject().getPoints().get(2));
					// Manual placement is switched on, and the temporary and edit layers are
					// cleared, before the location marker is moved to the computed point. This
					// keeps the marker from being drawn alongside stale edit graphics.
					GeoDataHandler.getInstance().setPlaceManualEnabled(true);
					mapView.clearLayerData("tmpLayer");
					mapView.clearLayerData("editLayer");
					mapView.setMyLocationMarker(squarePoint, getResources().getDrawable(R.drawable.ic_location_orange), true, true);
					locationFragment.updateViewWithGeopoint(squarePoint);
					// In line mode, the segment from the last point to the marker and the object
					// overlay are redrawn at the new marker position.
					if(GeoDataHandler.getInstance().isLineModeEnabled()) {
						mapView.drawLine(GeoDataHandler.getInstance().getCurrentObject().getLastPoint(), mapView.getMyLocationMarkerPosition());
						mapView.drawObjectOverlay(GeoDataHandler.getInstance().getCurrentObject(), false, true);
					}
					
					
					
					
				}
			});
			getMapEditLayout().addView(squareEntry);
		}
		
		// parallel lines check
		if(MomentApp.getBooleanSetting("GEO_ALLOW_PARALLEL_LINES", this) && !GeoDataHandler.getInstance().isChooseObjectPointEnabled() && GeoDataHandler.getInstance().isLineModeEnabled() && GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getType() == 4) {
			
			// Parallel lines need the app setting, active line mode, a type 4 object, and no
			// object point being chosen. In every other case the button is hidden.
			findViewById(R.id.MapParallelLines).setVisibility(View.VISIBLE);
			ViewHelpers.setLongClickInfo(findViewById(R.id.MapParallelLines), getCustomString(R.string.GEO_PARALLEL_LINES), this);
			findViewById(R.id.MapParallelLines).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					showParallelLineModeMenu(v);
				}
			});
			
		}else {
			findViewById(R.id.MapParallelLines).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows linked object list chooser
	 */
	private void showLinkedObjectListChooser(boolean backEnabled, GeoObjectCategory cat, IOnGeoObjectCategoryPickedListener listener) {
		GeoObjectCategoryPickerDialog dialog = GeoObjectCategoryPickerDialog
				.newInstance(listener);
		// backEnabled decides whether the picker can be dismissed with back. When it is dismissed,
		// the listener's cancel callback runs.
		dialog.setCancelable(backEnabled);
		dialog.setItems(GeoDataHandler.getInstance().getLinkedGeoObjectCategoriesForCategory(cat.getId()));
		showFragment(dialog, "categoryLinked", false, false);
	}


	
}
