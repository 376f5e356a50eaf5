package cydania.g360.cydania;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.mapzen.android.lost.api.LocationListener;
import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.analytics.CreateFeatureAnalyticsEvent;
import cydania.g360.bluetooth.AbstractBluetoothGeoDevice;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.bluetooth.BluetoothDataHandler;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.bluetooth.GenericNMEA;
import cydania.g360.cydania.bluetooth.Stonex;
import cydania.g360.cydania.bluetooth.sensors.AbstractSensorRecord;
import cydania.g360.cydania.bluetooth.sensors.ExtendedSensorRecord;
import cydania.g360.cydania.bluetooth.stonex.NTRIP;
import cydania.g360.cydania.bluetooth.stonex.TiltData;
import cydania.g360.cydania.construction.Construction;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.logic.datahandler.NotificationHandler;
import cydania.g360.protocol.Constants;
import cydania.g360.util.CydaniaTextToSpeedManager;
import cydania.g360.util.Logger;
import cydania.g360.util.PreferenceHelper;
import cydania.g360.util.UnitHelper;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * This class is the central class for DataCollection - here everything will be invoked and connected
 * 
 */
public class ActCydania extends ActMoment implements BluetoothDeviceStateListener.OnDataCollectedListener,
		BluetoothDeviceStateListener.OnBTLocationChangedListener, NTRIPInfoDialog.Listener, BLEMultipleManager.DataReadCallback, LocationListener, android.location.LocationListener, NtripService.StatusListener, ppm10xxDataObserver.OnPPMDataReceivedListener 


{
	private int						cydaniaMode;

	private MapEngineHandler        mapView;

	private BLEMultipleManager bleManager;
	private boolean					isAveragePointCalculation;

	private boolean					isEditExisting;

	private GeoObjectView			linkedObjectFormRecording;

	private GenericNMEA				genericNMEA;

	private GeneralDialogs.SyncProgressDialog		averagePositionDialog;

	private DepthPickedListener depthPickedListener = new DepthPickedListener();

	private CydaniaTextToSpeedManager ttsManager;

	private static final String	TAG	= "ActCydania".toUpperCase();


	/**
	 * Fills the sensor record with the data of the location's provider
	 */
	private ExtendedSensorRecord setSensorRecordData(Location provider,
			ExtendedSensorRecord recordBundle) 
	{
		try {
			Logger.info("SENSOR RECORD FOR TYPE: " +  provider.getProvider() + " SENSOR RECORD: " + (recordBundle != null ? recordBundle.toJson().toString() : null));
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		// The provider name picks the device that supplies the record. A Stonex record is refused
		// (null is returned) when the tilt angle is at or above the device's maximum tilt level.
		// When no Stonex instance exists, the tilt is never treated as invalid.
		if (provider.getProvider().equals(
				AbstractBluetoothGeoDevice.Type.STONEX.name())) 
		{
			recordBundle = BluetoothDataHandler.getInstance().getStonex().getSensorRecord();
			if (GeoDataHandler.getInstance().hasGPSLocationTiltData(this)) {
				TiltData tiltData = GeoDataHandler.getInstance().getGPSLocationTiltData();

				Stonex stonex = BluetoothDataHandler.getInstance().getStonex();
				boolean isInvalidTilt = stonex != null && tiltData.getTiltAngle() >= stonex.getMaxTiltLevel();

				if (isInvalidTilt) {
					Toast.makeText(this, getCustomString(R.string.STONEX_ANGLE_RECORDING_BLOCKED),
							Toast.LENGTH_SHORT).show();

					ttsManager.speak(getCustomString(R.string.STONEX_ANGLE_RECORDING_BLOCKED));
					// Returning null here skips the extras below, so the caller gets no record at
					// all for this fix.
					return null;
				} else {
					recordBundle.addTiltData(tiltData);
				}

			}
		} else if (provider.getProvider().equals(
				AbstractBluetoothGeoDevice.Type.TPS.name())) {
			recordBundle = BluetoothDataHandler.getInstance()
					.getGeoDevice(AbstractBluetoothGeoDevice.Type.TPS).getSensorRecord();
		} else if (provider.getProvider().equals(
				AbstractBluetoothGeoDevice.Type.NMEA.name())) {
			GenericNMEA nmea = this.genericNMEA != null ? this.genericNMEA
					: (GenericNMEA) BluetoothDataHandler.getInstance()
					.getGeoDevice(AbstractBluetoothGeoDevice.Type.NMEA);
					if (nmea != null) {
						recordBundle = nmea.getSensorRecord();
						AbstractBluetoothGeoDevice.Type selectedType = AbstractBluetoothGeoDevice.Type.getTypeByName(PreferenceHelper
								.getString(this, "KEY_SELECTED_GPS_TYPE", ""));

						// The device name is overwritten only when RD8200SG is the selected GPS
						// type and a GPS link is up, either through BLE or classic Bluetooth.
						if(selectedType == AbstractBluetoothGeoDevice.Type.RD8200SG && ((this.bleManager != null && this.bleManager.isConnectedCategory("GPS")) || BluetoothDataHandler.getInstance().isBluetoothUp() ))
							recordBundle.deviceName = "RD8200SG";
					}
		}
		// This is a separate if, not part of the chain above, so for ppm10xx a fresh Rover record
		// replaces whatever an earlier branch produced.
		if(provider.getProvider().equals("ppm10xx")){

			recordBundle = new ExtendedSensorRecord(AbstractSensorRecord.Type.Rover);
			recordBundle.deviceName = "ppm10xx"; 
		}

		if(recordBundle != null || provider.getProvider().equals("ppm10xx")){

			Bundle bundle = provider.getExtras();
			if(bundle != null){

				// Bundle.getDouble returns 0.0 for an absent key, so missing raw values are stored
				// as 0 rather than left unset.
				recordBundle.rawAltitude = roundDouble(bundle.getDouble("rawAlt"), 3);
				recordBundle.rawLat = roundDouble(bundle.getDouble("rawLatitude"), 8);
				recordBundle.rawLon = roundDouble(bundle.getDouble("rawLongitude"), 8);
				recordBundle.geoid = roundDouble(bundle.getDouble("geoid"), 3);
				recordBundle.velocity = roundDouble(bundle.getDouble("velocity"), 2);
				recordBundle.dir = roundDouble(bundle.getDouble("dir"), 2);
				recordBundle.geoidAdded = bundle.getBoolean("geoidAdded");

				// The quality extra is used as an ordinal into FIX_QUALITY. A missing key maps to
				// ordinal 0, and a value outside the enum's range throws
				// ArrayIndexOutOfBoundsException.
				int nmeaQualityType = bundle.getInt("quality", 0);
				recordBundle.nmeaQualityType = NTRIP.FIX_QUALITY.values()[nmeaQualityType].name();

				recordBundle.protocols = bundle.getString("protocols");

				recordBundle.rtkAge = bundle.getDouble("diffAge");
				recordBundle.rtkStatus = bundle.getString("rtkStatus");
				recordBundle.gnssSerial = bundle.getString("gnssSerial");

				// When the key is absent, -999.99 is stored as a marker value, and rounding to 3
				// places leaves it unchanged.
				recordBundle.hDop = roundDouble(bundle.getDouble("hdop", -999.99), 3);
				recordBundle.pDop = roundDouble(bundle.getDouble("pdop", -999.99), 3);
				recordBundle.vDop = roundDouble(bundle.getDouble("vdop", -999.99), 3);

				recordBundle.hrms = roundDouble(bundle.getDouble("hrms", -999.99), 3);
				recordBundle.vrms = roundDouble(bundle.getDouble("vrms", -999.99), 3);

				recordBundle.antennaType = bundle.getString("antennaType");
			}

		}

		// toJson may throw, so logging is guarded and can never stop the record from being
		// returned.
		try {
			if(recordBundle != null)
				Log.d(TAG,"SENSOR OBJECT: " + recordBundle.toJson().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return recordBundle;
	}

	/**
	 * BigDecimal.valueOf goes through Double.toString, so 2.675 rounds to 2.68 at 2 places and
	 * 1.23456 rounds to 1.235 at 3 places. NaN or infinite input throws NumberFormatException.
	 */
	private double roundDouble(double val, int decimalPlaces){
		return BigDecimal.valueOf(val).setScale(decimalPlaces, RoundingMode.HALF_UP).doubleValue();
	}

 

	/**
	 * Collect data - handling different modes
	 */
	private void finishGeoPoint(GeoObjectView geoObjectView,
			Coordinate coordinate, int recordingMode, GeoObjectCategory category, Construction constructionObject) 
	{
		// Mode 3 is the value handleNewConstructionPoint passes for constructions not in GPS mode.
		// In this branch the object is only saved, and the construction cleared, in add-line-point
		// mode.
		if (recordingMode == 3 || GeoDataHandler.getInstance().getCurrentConstruction() != null) 
		{
			if (constructionObject != null
					&& constructionObject.isAddLinePointMode()) {
				DaoFactory
						.getInstance()
						.createGeoObjectDao()
						.save(constructionObject.getConstructionObject()
								.getGeoObject());

				resetAllEditModes(true);
				GeoDataHandler.getInstance().setCurrentConstruction(null);
				initGeoObjectLoaderTask();

				doSync();
			}

		} 
		else 
		{
			GeoDataHandler.getInstance().reloadProjectBounds();
			Toast.makeText(this,
					getCustomString(R.string.CYDANIA_NEWPOINT),
					Toast.LENGTH_SHORT).show();
			NotificationHandler.playNotificationSound(this);
			NotificationHandler.doVibrate(this, 500L);

			// manual clicked - release manual mode
			GeoDataHandler.getInstance().setPlaceObjectEnabled(false);
			if (geoObjectView.getGeoObject().isPointType()) 
			{
				// create a taskslot for this geo object if is point mode
				if (cydaniaMode == 1 && !isEditExisting)
				{
					TaskSlot slot = GeoDataHandler.getInstance().getCurrentInspection().createSubTaskForSlot();
					slot.setGeoObjectId(geoObjectView.getGeoObject().getId());
					GeoDataHandler.getInstance().getCurrentInspection().addSubTask(slot);
					DaoFactory.getInstance().createTaskSlotDao().save(slot);
				}

				if (linkedObjectFormRecording == null && GeoDataHandler.getInstance().requireMandatoryAttributesForGeoObject(GeoDataHandler.getInstance().getCurrentObject()) )
				{
					// show dialog to enter form attributes
					showGeoObjectFormRecording(true, GeoDataHandler.getInstance().getCurrentObject());
					// Returning here skips the photo step and the resets at the end, so the place
					// coordinate and auto-recording flag stay set while the form is open.
					return;
				}

				if(!this.isEditExisting){
					eventLogger.logEvent(new CreateFeatureAnalyticsEvent(
							Constants.CREATE_FEATURE_EVENT, geoObjectView));
				}

				((MomentApp) getApplication()).doSync();

				// In parallel-line or auto recording, edit modes are kept and a new object of the
				// same category is started right away.
				if (!GeoDataHandler.getInstance().isParallelLineMode() && !GeoDataHandler.getInstance().isAutoRecording()) //SKIP THIS WHEN IN PARALLEL LINE MODE OR AUTO RECORDING
				{
					// point-type mode
					if (!GeoDataHandler.getInstance().isLineModeEnabled()) {
						findViewById(R.id.LLMapMeasureInfo).setVisibility(View.GONE);
						findViewById(R.id.LLMapModeDistanceInfo).setVisibility(View.GONE);

						resetAllEditModes(true);

						// zoom in final point
						if (category.getMin_zoom() > mapView.getZoomLevel()) {
							mapView.animateToLocation(
									geoObjectView.getCenterPoint(), category.getMin_zoom());
						}
						initGeoObjectLoaderTask();
					}
				} 
				else 
				{
					initGeoObjectLoaderTask();
					initNewObjectForCategory(category);
				}

			} 
			else 
			{
				// line-/polygon-type mode
				GeoDataHandler.getInstance().setLineModeEnabled(true);
				mapView.clearLayerData("editLayer");
				mapView.clearLayerData("tmpLayer");
				// The marker is seeded with the recorded coordinate when it has no position, so
				// the rubber-band line drawn below has an end point.
				if(mapView.getMyLocationMarkerPosition()==null)
				{
					mapView.setMyLocationMarkerPos(coordinate);
				}
				Coordinate currentPoint = GeoDataHandler.getInstance().getGpsPointFromLocation();
				
				mapView.setMyLocationMarker(GeoDataHandler.getInstance().isPlaceManualEnabled() ? 
						mapView.getMyLocationMarkerPosition() : currentPoint, 
								getResources().getDrawable(R.drawable.ic_location_orange), 
								true, true);
				mapView.drawObjectOverlay(geoObjectView,  false, true);
				// This draws a line from the last vertex to the marker, to show the next segment.
				mapView.drawLine(geoObjectView.getLastPoint(),mapView.getMyLocationMarkerPosition());

				geoObjectView.setLinkedGeoObjectView(null);
				// zoom in final point
				if (category.getMin_zoom() > mapView.getZoomLevel()) {
					mapView.animateToLocation(coordinate,
							category.getMin_zoom());
				}
				initMapControls();
				if (linkedObjectFormRecording == null && GeoDataHandler.getInstance().requireMandatoryAttributesForGeoObject(GeoDataHandler.getInstance().getCurrentObject()) )
				
				{
					// show dialog to enter form attributes
					showGeoObjectFormRecording(true, GeoDataHandler.getInstance().getCurrentObject());
					return;
				}
			}

			if (MomentApp.getBooleanSetting("GEO_NEED_PHOTO_ON_NEW_OBJECT", this)) {
				// The current object is set before the camera starts, so the resulting image is
				// attached to this object.
				GeoDataHandler.getInstance().setCurrentObject(geoObjectView);
				Uri photoUri = takePicture();
				if (photoUri != null) {
					GeoDataHandler.getInstance().setImageURL(photoUri);
				}
			}
		}

		// These resets run on every path that reaches the end, construction or not.
		GeoDataHandler.getInstance().setPlaceCoordinate(null);
		GeoDataHandler.getInstance().setAutoRecHandlingPoint(false);
	}

	/**
	 * check for mandatory depth
	 * @return false if the depth dialog was shown, otherwise true
	 */
	private boolean checkDepthRecording(GeoObjectView geoObjectView, final Coordinate coordinate, final ExtendedSensorRecord sensorRecord, final int recordingMode, final int pointIndex, boolean ismovePoint) 
	{
		try 
		{
			GeoObject geoObject = geoObjectView.getGeoObject();
			// A depth of 0 counts as missing. An existing nonzero depth on a type 3 object, or a
			// nonzero sensor depth, satisfies the check without a dialog.
			if((geoObject.getType()==3 && geoObject.getDepth() != 0) 
					|| (sensorRecord != null && sensorRecord.depth_m!= 0 ) ) {
				return true;
			}

			GeoObjectCategory category = GeoDataHandler.getInstance().getGeoObjectCategoryById(geoObjectView.getGeoObject().getCategory_id());

			if(geoObject.getType() ==  3)
			{
				if(category.isDepth_mandatory())
				{
					// Returning false means recording continues only through the depth listener,
					// which carries these same arguments.
					showDepthDialog(geoObjectView, coordinate, sensorRecord, recordingMode, pointIndex, ismovePoint);
					return false;
				}

			}
			// A linked object also needs a depth when its category is type 3 with mandatory depth
			// and its own depth is still 0.
			if(geoObjectView.getLinkedGeoObjectView() != null)
			{
				GeoObjectCategory category_link = GeoDataHandler.getInstance().getGeoObjectCategoryById(geoObjectView.getLinkedCategoryId());
				if(category_link.getGeo_object_type()==3 && category_link.isDepth_mandatory() )
				{
					GeoObjectView geoObjectLinkedView = geoObjectView.getLinkedGeoObjectView();
					if(geoObjectLinkedView != null && geoObjectLinkedView.getGeoObject().getDepth() == 0){
						showDepthDialog(geoObjectView, coordinate, sensorRecord, recordingMode, pointIndex, ismovePoint);
						return false;
					}
				}
			}

		} catch (Exception e) {
			// Any failure, such as a missing category, falls through to true, so a lookup error
			// never blocks recording.
			Logger.warning("Error on Mandatory Depth Calculation", e);
		}

		return true;
	}

	private void showDepthDialog(GeoObjectView geoObjectView, final Coordinate coordinate, final ExtendedSensorRecord sensorRecord, final int recordingMode, final int pointIndex, boolean ismovePoint) {
		// The single listener instance is re-armed with the current arguments, so only the most
		// recent request is carried forward.
		PickerDialogHandler.PlusMinusPickerDialog pickerDialog = PickerDialogHandler.PlusMinusPickerDialog.newInstance(this.depthPickedListener.update(geoObjectView, coordinate, sensorRecord, recordingMode, pointIndex, ismovePoint,this ));
		double dDepth = GeoDataHandler.getInstance().getCurrentDepth();
		double value = UnitHelper.ensureUnits(dDepth, UnitHelper.getCurrentSetUnit(this));
		DecimalFormat df = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));

		pickerDialog.setNumComma(2);
		pickerDialog.setNumPickers(4);
		pickerDialog.setType(2);
		pickerDialog.setText(""+GeoDataHandler.getInstance().getCurrentDepth());
		pickerDialog.setHeaderText(getCustomString(R.string.CYDANIA_DEPTH) + " (" + UnitHelper.lengthUnit(UnitHelper.getCurrentSetUnit(this)) +")");
		pickerDialog.setHeaderIcon(R.drawable.ic_myplace_enabled);
		// The dialog is not cancelable, so recording cannot continue without a depth being picked.
		pickerDialog.setCancelable(false);
		this.showDialogFragment(pickerDialog,"depthDialog");
	}

	/**
	 * initialize the average position dialog to log average gps points for edit of keypoint
	 * @param coordinate
	 */
	private void initAveragePositionCalculationDialog(Coordinate coordinate)
	{
		this.isAveragePointCalculation = true;

		// The list is cleared and seeded with the first coordinate, which is why progress starts
		// at 1. The target count comes from the preference, default 0.
		GeoDataHandler.getInstance().setCoordinateList(null);
		GeoDataHandler.getInstance().addToCoordinateList(coordinate);

		this.averagePositionDialog = GeneralDialogs.SyncProgressDialog.newInstance(PreferenceManager
				.getDefaultSharedPreferences(this).getInt("GEO_AVERAGE_POINT_COUNT_ON_EDIT", 0),
				getCustomString(R.string.GEO_AVERAGE_POINT_CALC), new GeneralDialogs.SyncProgressCancelListener() {

					@Override
					public void onSyncProgressCanceled() {
						// Cancelling discards all collected coordinates and ends averaging.
						GeoDataHandler.getInstance().setCoordinateList(null);
						isAveragePointCalculation = false;
					}
				});

		this.averagePositionDialog
		.setHeaderText(getCustomString(R.string.GPS_AVERAGE_POS_INFO));
		this.averagePositionDialog.setProgress(1);

		this.averagePositionDialog.show(this.getSupportFragmentManager(), "averaqepos");
	}
	/**
	 * With addPoint false, the GPS quality gate is skipped entirely.
	 */
	private void handleNewConstructionPoint(boolean addPoint) {
		final Construction constructionObject = GeoDataHandler.getInstance()
				.getCurrentConstruction();
		final GeoObjectView geoObjectView = GeoDataHandler.getInstance()
				.getCurrentObject();
		final Coordinate clickCoordinate = GeoDataHandler.getInstance().getGpsPointFromLocation();
		final Location loc = GeoDataHandler.getInstance().getGpsLocation();

		if (addPoint) {

			if (constructionObject.isGPSMode()){

				Coordinate averageCoordinate = constructionObject.getConstructionPoint();

				// The point is refused only when all of these hold: the accuracy check fails, the
				// tilt check fails, and either speed or RTK-only blocks collection.
				if((!checkAccurary(averageCoordinate))
						&& !checkTiltStatus(clickCoordinate)
						&& (isAutoCollectingBlockedBySpeed(loc) || isAutoCollectingBlockedByRtkOnly(loc)) )
				{
					doAlertSoundAndVibrate();
					return;
				}
			}
		}

		if (constructionObject.isAddLinePointMode()) 
		{
			// check if the new point makes the polygon intersect itself
			constructionObject.getConstructionObject().addPointToObject(
					constructionObject.getConstructionPoint());
			// Only objects of type 1 are checked for self-intersection.
			if (constructionObject.getConstructionObject().getGeoObject()
					.getType() == 1
					&& constructionObject.getConstructionObject()
					.hasIntersections()) {
				GeneralDialogs.InfoDialog dialog = GeneralDialogs.InfoDialog.newInstance(new GeneralDialogs.IInfoListener() {

					@Override
					public void onInfoConfirmed() {
						List<GeoObjectCategory> categories = GeoDataHandler.getInstance()
								.getLinkedGeoObjectCategoriesForCategory(geoObjectView.getGeoObject().getCategory_id());
						// A linked category is set automatically only when exactly one exists.
						if(categories.size() == 1)
							constructionObject.getConstructionObject().setLinkedCategoryId(categories.get(0).getId());

						// These arguments must stay identical to those of the call below. The
						// point index is the current index in move mode, the reference index in
						// add-line mode, and -1 otherwise.
						handleNewGeoPoint(
								constructionObject
								.getConstructionObject(),
								constructionObject
								.getConstructionPoint(),
								constructionObject
								.isGPSMode() ? getCurrentRecordingModeForGPS()
										: 3,
										constructionObject
										.isMoveLinePointMode() ? geoObjectView
												.getCurrentPointIndex()
												: constructionObject.isAddLinePointMode() ?
														constructionObject.getReferenceIndex() : -1,
										constructionObject
										.isMoveLinePointMode());
						Toast.makeText(ActCydania.this,
								getCustomString(R.string.CYDANIA_NEWPOINT),
								Toast.LENGTH_SHORT).show();
					}

					@Override
					public void onInfoDismissed() {
					}
				});
				dialog.setInfoText(getCustomString(R.string.GEO_POLYGON_INTERSECTION));
				dialog.setHeaderText(getCustomString(R.string.GEO_FEATURE_INVALID));
				dialog.setOkText(getCustomString(R.string.Menu_Save));
				dialog.setNokText(getCustomString(R.string.Menu_Cancel));
				this.showDialogFragment(dialog, "infodialog");
				// After this return the point is saved only if the user confirms. Dismissing does
				// nothing.
				return;
			} else {
				constructionObject.getConstructionObject()
				.removeLastPoint();
				List<GeoObjectCategory> categories = GeoDataHandler.getInstance()
						.getLinkedGeoObjectCategoriesForCategory(geoObjectView.getGeoObject().getCategory_id());
				if(categories.size() == 1)
					constructionObject.getConstructionObject().setLinkedCategoryId(categories.get(0).getId());
			}
		}

		handleNewGeoPoint(
				constructionObject.getConstructionObject(),
				constructionObject.getConstructionPoint(),
				constructionObject.isGPSMode() ? getCurrentRecordingModeForGPS()
						: 3,
						constructionObject.isMoveLinePointMode() ? geoObjectView
								.getCurrentPointIndex() : constructionObject.isAddLinePointMode() ?
										constructionObject.getReferenceIndex() : -1,
										constructionObject.isMoveLinePointMode());

		if (constructionObject.isMoveLinePointMode()) {
			geoObjectView.setMovePointMode(false);
			// The index returns to 0, the anchor, after a move.
			geoObjectView.setCurrentPointIndex(0); // reset index for anchor

			Toast.makeText(this,
					getCustomString(R.string.CYDANIA_POINT_MOVED),
					Toast.LENGTH_SHORT).show();
			NotificationHandler.playNotificationSound(this);
			NotificationHandler.doVibrate(this, 500L);
		} else
			Toast.makeText(this, getCustomString(R.string.CYDANIA_NEWPOINT),
					Toast.LENGTH_SHORT).show();

		// In add-line-point mode the construction does not advance here. finishGeoPoint saves the
		// object and clears the construction instead.
		if (!constructionObject.isAddLinePointMode()) {
			constructionObject.handleNewConstructionPoint();
			initMapControls();
			mapView.drawConstructionOverlay();
		}
	}
}
