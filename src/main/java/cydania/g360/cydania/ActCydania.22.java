package cydania.g360.cydania;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.Fragment;

import com.mapzen.android.lost.api.LocationListener;

import cydania.g360.R;
import cydania.g360.activities.ActDeviceConnectivity;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.bluetooth.AbstractBluetoothGeoDevice;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.bluetooth.BluetoothDataHandler;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.data.task.Task;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.construction.BoundingBox;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.terminal.SerialListener;
import cydania.g360.terminal.TerminalFragment;
import cydania.g360.util.CydaniaTextToSpeedManager;
import cydania.g360.util.PreferenceHelper;
import cydania.g360.util.UnitHelper;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class ActCydania extends ActMoment implements BluetoothDeviceStateListener.OnDataCollectedListener, BluetoothDeviceStateListener.OnBTLocationChangedListener, NTRIPInfoDialog.Listener, BLEMultipleManager.DataReadCallback, LocationListener, android.location.LocationListener, NtripService.StatusListener, ppm10xxDataObserver.OnPPMDataReceivedListener {

	private static final String TAG = "ActCydania".toUpperCase();

	private MapEngineHandler mapView;
	private static final DecimalFormat twoDecimals = new DecimalFormat("0.00");

	private CydaniaTextToSpeedManager ttsManager;
	private BLEMultipleManager bleManager;
	private AbstractBluetoothGeoDevice.Type selectedType;

	private boolean isEditExisting;

	private boolean isCheckRunning;
	private MapRedrawCheckerTask mapRedrawCheckerTask;

	private boolean checkAccurary(final Coordinate location) {
		final GeoObjectView currentObject = GeoDataHandler.getInstance().getCurrentObject();
		// This runs before the comparisons below, which read the thresholds it sets.
		GeoDataHandler.getInstance().setAccuracyLevles(this);
		// Accuracy is in meters and the thresholds are in centimeters, so 0.35 m is compared as
		// 35. The blocker limit is checked first, so a value over both limits is blocked rather
		// than warned about.
		if (location.getAccuracy() * 100f > GeoDataHandler.getInstance().ACCURACY_BLOCKER_MAX) {
			Toast.makeText(this, getCustomString(R.string.GPS_ACCURACY_BLOCKED), Toast.LENGTH_SHORT).show();
			ttsManager.speak(getCustomString(R.string.GPS_ACCURACY_BLOCKED));
			return false;
		} else if (location.getAccuracy() * 100f > GeoDataHandler.getInstance().ACCURACY_WARNING_MAX) {
			final GeneralDialogs.InfoDialog dialog = GeneralDialogs.InfoDialog.newInstance(new GeneralDialogs.IInfoListener() {
				@Override
				public void onInfoConfirmed() {
					// This does not return early. A construction point is handled and the geo
					// point below is still recorded.
					if (GeoDataHandler.getInstance().getCurrentConstruction() != null) {
						handleNewConstructionPoint(true);
					}
					if (GeoDataHandler.getInstance().isStakeModeEnabled()) {
						// The stake path reads the current object again when the user confirms.
						// The other paths use currentObject, captured when the check ran.
						handleStakeOffPoint(GeoDataHandler.getInstance().getCurrentObject(), location);
					} else {
						// The edit distance check applies only outside stake mode, and it can
						// still cancel the point after confirmation.
						if (isEditExisting) {
							if (!checkEditFeaturePointDistance(location)) {
								return;
							}
						}
						// In move mode the point at the current index is replaced. The mode and
						// index are then reset and the drawing is rebuilt, so the next fix is
						// appended again.
						if (currentObject.isMovePointMode()) {
							handleNewGeoPoint(currentObject, location, getCurrentRecordingModeForGPS(), currentObject.getCurrentPointIndex(), true);
							currentObject.setMovePointMode(false);
							currentObject.setCurrentPointIndex(0);
							initGeoObjectDrawerTask(false);
						} else {
							handleNewGeoPoint(currentObject, location, getCurrentRecordingModeForGPS());
						}
					}
				}

				@Override
				public void onInfoDismissed() {
				}
			});
			dialog.setHeaderText(getCustomString(R.string.accuracy_title));
			double accuracy = location.getAccuracy();
			if (UnitHelper.getCurrentSetUnit(this) == UnitHelper.Unit.Imperial) {
				accuracy = UnitHelper.meterToFoot(accuracy);
			}
			// Locale.US symbols keep '.' as the decimal separator on any device locale. For
			// example, 0.456 m shows as "0.46", or about "1.50" once converted to feet.
			final DecimalFormat df = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
			dialog.setInfoText(getCustomString(R.string.accuracy_message) + getCustomString(R.string.accuracy_actual) + " " + df.format(accuracy) + UnitHelper.lengthUnit(UnitHelper.getCurrentSetUnit(this)));

			dialog.setOkText(getCustomString(R.string.T_Yes));
			dialog.setOkIcon(R.drawable.ic_check_circle_blue_48dp);
			dialog.setNokText(getCustomString(R.string.T_No));
			dialog.setNokIcon(R.drawable.ic_close_circle_blue_48dp);

			showFragment(dialog, "gpsaccuracy", false, false);
			// A warning also returns false. The point is then recorded only from onInfoConfirmed,
			// after the user confirms.
			return false;
		}
		return true;
	}



	private boolean checkEditFeaturePointDistance(final Coordinate location) {
		// The default is 500 cm, which is 5 m. Zero or a negative value turns the check off.
		final int maxCentimeter = PreferenceManager.getDefaultSharedPreferences(this).getInt("GEO_REPLACE_FEATURE_MAX_DISTANCE_CENTIMETER", 500);

		final UnitHelper.Unit currentUnit = UnitHelper.getCurrentSetUnit(this);
		if (maxCentimeter > 0) {
			if (GeoDataHandler.getInstance().getCurrentObject() != null) {
				final float distanceBetween = location.getDistanceBetween(GeoDataHandler.getInstance().getCurrentObject().getCenterPoint());

				// The meters are scaled to centimeters and truncated. For example, 6 m becomes 600
				// and is rejected, while anything truncating to 500 still passes. If there is no
				// current object, the edit is always allowed.
				if ((int) (distanceBetween * 100) > maxCentimeter) {
					//we have to stop here
					String distString = "";
					// From 1000 m upward the large unit is shown, with the value divided by 1000.
					// For example, 1520 m is passed on as 1.52.
					if (distanceBetween < 1000) {
						distString = twoDecimals.format(UnitHelper.ensureUnits(distanceBetween, currentUnit)) + UnitHelper.lengthUnit(currentUnit);
					} else {
						distString = twoDecimals.format(UnitHelper.ensureUnitsLarge(distanceBetween / 1000, currentUnit)) + UnitHelper.lengthUnitLarge(currentUnit);
					}
					Toast.makeText(this, getCustomString(R.string.CYDANIA_EDIT_DISTANCE_FAILED) + " (" + distString + ")", Toast.LENGTH_SHORT).show();
					ttsManager.speak(getCustomString(R.string.CYDANIA_EDIT_DISTANCE_FAILED));
					return false;
				}
			}
		}

		return true;
	}

	/**
	 *
	 * @return true, if the event has been fully handled
	 */
	public boolean onMapScroll(final BoundingBox bb) {
		// The flag is set inside the posted runnable, not here. Calls arriving before it runs can
		// each post a runnable.
		if (!isCheckRunning) {
			try {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						isCheckRunning = true;
						// A running checker is cancelled before a new one starts, so only the
						// newest center is checked.
						if (mapRedrawCheckerTask != null) {
							if (mapRedrawCheckerTask.getStatus() == AsyncTask.Status.RUNNING) {
								mapRedrawCheckerTask.cancel(true);
							}
						}
						// With no bounding box, the current map center is used instead.
						Coordinate center = bb != null ? bb.getCenterPoint() : mapView.getMapCenterCoordinate();
						mapRedrawCheckerTask = new MapRedrawCheckerTask(center);
						mapRedrawCheckerTask.execute();
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// This always returns false, so the scroll event is never consumed here.
		return false;
	}

	private void setBackgroundVisible() {
		// This defaults to true, which gives a transparency of 100.
		final boolean visible = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("GEO_BACK_TRANSP", true);
		mapView.setTransparency(visible ? 100.0 : 0.0);
	}

	public void showDistanceInfo() {
		// The distance panel starts hidden. It is shown again only when the measurement is linked
		// to the position.
		findViewById(R.id.LLMapModeDistanceInfo).setVisibility(View.GONE);
		if (!GeoDataHandler.getInstance().isMeasureEnabled()) {
			findViewById(R.id.LLMapMeasureInfo).setVisibility(View.GONE);
		} else {
			if (mapView.getFromMarkerPos() != null && mapView.getToMarkerPos() != null) {
				final UnitHelper.Unit currentUnit = UnitHelper.getCurrentSetUnit(this);
				final double distance = mapView.getFromMarkerPos().getDistanceBetween(mapView.getToMarkerPos());
				findViewById(R.id.LLMapMeasureInfo).setVisibility(View.VISIBLE);
				String distString = "";
				if (distance < 1000) {
					distString = twoDecimals.format(UnitHelper.ensureUnits(distance, currentUnit)) + UnitHelper.lengthUnit(currentUnit);
				} else {
					distString = twoDecimals.format(UnitHelper.ensureUnitsLarge(distance / 1000, currentUnit)) + UnitHelper.lengthUnitLarge(currentUnit);
				}
				((TextView) findViewById(R.id.MapModeText)).setText(getCustomString(R.string.CYDANIA_DISTANCE) + ": " + distString);
				findViewById(R.id.LLMapMeasureInfo).setVisibility(GeoDataHandler.getInstance().isMeasureLinkPosition() ? View.GONE : View.VISIBLE);
				if (GeoDataHandler.getInstance().isMeasureLinkPosition()) {
					findViewById(R.id.LLMapModeDistanceInfo).setVisibility(View.VISIBLE);
				}

				// The sign picks the arrow: positive means up, and for longitude below, right.
				final float latDistance = mapView.getToMarkerPos().getLatDistanceInMeters(mapView.getFromMarkerPos());
				((ImageView) findViewById(R.id.MapModeLatDistImage)).setImageResource(latDistance > 0 ? R.drawable.arrow_up_white : R.drawable.arrow_down_white);
				if (latDistance < 1000) {
					distString = twoDecimals.format(UnitHelper.ensureUnits(latDistance, currentUnit)) + UnitHelper.lengthUnit(currentUnit);
				} else {
					distString = twoDecimals.format(UnitHelper.ensureUnitsLarge(latDistance / 1000, currentUnit)) + UnitHelper.lengthUnitLarge(currentUnit);
				}
				((TextView) findViewById(R.id.MapModeLatDistText)).setText(distString);

				final float longDistance = mapView.getToMarkerPos().getLongDistanceBetween(mapView.getFromMarkerPos());
				((ImageView) findViewById(R.id.MapModeLongDistImage)).setImageResource(longDistance > 0 ? R.drawable.arrow_right_white : R.drawable.arrow_left_white);
				if (longDistance < 1000) {
					distString = twoDecimals.format(UnitHelper.ensureUnits(longDistance, currentUnit)) + UnitHelper.lengthUnit(currentUnit);
				} else {
					distString = twoDecimals.format(UnitHelper.ensureUnitsLarge(longDistance / 1000, currentUnit)) + UnitHelper.lengthUnitLarge(currentUnit);
				}
				((TextView) findViewById(R.id.MapModeLongDistText)).setText(distString);

				// A Z of 0 on either marker counts as having no height, so the altitude row is
				// hidden.
				if (mapView.getFromMarkerPos().Z == 0 || mapView.getToMarkerPos().Z == 0) {
					findViewById(R.id.MapModeAltDistText).setVisibility(View.GONE);
					findViewById(R.id.MapModeAltDistImage).setVisibility(View.GONE);
				} else {
					findViewById(R.id.MapModeAltDistText).setVisibility(View.VISIBLE);
					findViewById(R.id.MapModeAltDistImage).setVisibility(View.VISIBLE);
					// This is from minus to. For example, 312.40 − 310.15 gives 2.25.
					final double altDistance = mapView.getFromMarkerPos().Z - mapView.getToMarkerPos().Z;
					((TextView) findViewById(R.id.MapModeAltDistText)).setText(twoDecimals.format(UnitHelper.ensureUnits(altDistance, currentUnit)) + UnitHelper.lengthUnit(currentUnit));
				}
			}
		}
	}

	private void createNewTaskToGeoObject(final Task task) {
		boolean result = false;
		// Without a current object nothing is saved, and the error toast is shown.
		if (GeoDataHandler.getInstance().getCurrentObject() != null) {
			if (DaoFactory.getInstance().createTaskDao().save(task) > 0) {
				final TaskSlot taskSlot = TaskSlot.newSlotFromTask(task, ResourceDataHandler.getInstance().getParkey(), task.getFrom(), task.getTo(), task.getFrom(), 1440L);
				taskSlot.setGeoObjectId(GeoDataHandler.getInstance().getCurrentObject().getObjectId());
				// The slot is saved only if the task save returned a positive result. Any failed
				// step ends in the error toast.
				if (DaoFactory.getInstance().createTaskSlotDao().save(taskSlot) > 0) {
					result = true;
					Toast.makeText(this, getCustomString(R.string.TERMIN_COPYDONE), Toast.LENGTH_SHORT).show();
					// A history entry is written by default unless TASK_ACTION_SAVE2HISTORY is
					// false.
					if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_ACTION_SAVE2HISTORY", true)) {
						DaoFactory.getInstance().createEntityHistoryDao().save(taskSlot.createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_CREATE));
					}
					// The in-memory task list is updated before the sync and the reload of geo
					// objects.
					GeoDataHandler.getInstance().getGeoTasks(this).add(taskSlot);
					((MomentApp) getApplication()).doSync();
					initGeoObjectLoaderTask();
				}
			}
		}

		if (!result) {
			Toast.makeText(this, getCustomString(R.string.TERMIN_COPYERROR), Toast.LENGTH_SHORT).show();
		}
	}

	private void initLastBluetoothSetting(String deviceName) {
		BluetoothDataHandler.getInstance().startUpBluetooth(this);
		AbstractBluetoothGeoDevice.Type type = AbstractBluetoothGeoDevice.Type.getTypeByName(deviceName);
		int btMode = BluetoothDataHandler.getInstance().getBtModeForDevice(type);
		// These device types need a project view. Without one, the saved mode is ignored.
		if ((type == AbstractBluetoothGeoDevice.Type.STONEX || type == AbstractBluetoothGeoDevice.Type.NMEA || type == AbstractBluetoothGeoDevice.Type.TPS) && GeoDataHandler.getInstance().getCurrentProjectView() == null) {
			Log.w(TAG, "Cannot connect last bond device for type " + type + ", due to missing ProjectView");
		} else {
			switch (btMode) {
				// Mode 1000 leaves selectedType untouched, and only 1001 stores the type.
				case 1000:
					break;
				case 1001:
					selectedType = type;
					break;
				default:
					Log.d(TAG, "No Bluetoothmode saved!");
					break;
			}
		}
	}

	private void autoconnectLastDevices() {
		if (PreferenceHelper.getBoolean(this, "AUTOCONNECT_GPS_ENABLE")) {
			String lastGpsDevice = PreferenceHelper.getString(this, "KEY_LAST_GPS_CONNECTION_TYPE_KEY");
			if (!lastGpsDevice.isEmpty()) {
				// valueOf throws IllegalArgumentException if the stored string is not a
				// ConnectionType name. An empty value is skipped before this call.
				ActDeviceConnectivity.ConnectionType connectionType = ActDeviceConnectivity.ConnectionType.valueOf(lastGpsDevice);
				switch (connectionType) {
					case GPS:
						BluetoothDataHandler.getInstance().startUpBluetooth(this, this);
						// A connect is attempted only when Bluetooth is up and no device is
						// connected yet. The toast shows either way.
						if (BluetoothDataHandler.getInstance().isBluetoothUp()) {
							if (BluetoothDataHandler.getInstance().getConnectedBluetoothDevice() == null) {
								BluetoothDataHandler.getInstance().getBluetoothService().connectLastBondDevice(BluetoothDataHandler.getInstance().getLastConnectedDeviceAddress(this));
							}
						}
						Toast.makeText(this, "GPS Bluetooth autoconnect", Toast.LENGTH_SHORT).show();
						break;
					// PPM and Trimble only show a toast here. No connection is started.
					case PPM:
					case Trimble:
						Toast.makeText(this, "PPM, trimble autoconnect", Toast.LENGTH_SHORT).show();
						break;
					case GPS_BLE:
						bleManager.autoConnectGps();
						Toast.makeText(this, "GPS ble autoconnect", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		}
		if (PreferenceHelper.getBoolean(this, "AUTOCONNECT_LOCATOR_ENABLE")) {
			String lastLocatorDevice = PreferenceHelper.getString(this, "KEY_LAST_LOCATOR_CONNECTION_TYPE_KEY");
			if (!lastLocatorDevice.isEmpty()) {
				ActDeviceConnectivity.ConnectionType connectionType = ActDeviceConnectivity.ConnectionType.valueOf(lastLocatorDevice);
				switch (connectionType) {

					case LOCATOR:
						BluetoothDataHandler.getInstance().startUpBluetooth(this, this);
						// This local shadows the selectedType field, so the field is left
						// unchanged on this path.
						AbstractBluetoothGeoDevice.Type selectedType = AbstractBluetoothGeoDevice.Type.getTypeByName(PreferenceHelper.getString(this, "KEY_SELECTED_LOCATOR_TYPE", AbstractBluetoothGeoDevice.Type.RD8200SG.name()));
						BluetoothDataHandler.getInstance().initBluetoothForCurrentDevice(this, selectedType, this);
						Toast.makeText(this, "Locator Bluetooth autoconnect", Toast.LENGTH_SHORT).show();
						break;
					case LOCATOR_BLE:
						bleManager.autoConnectLocator();
						Toast.makeText(this, "Locator ble autoconnect", Toast.LENGTH_SHORT).show();
						break;
				}
			}
		}
	}

	private void connectLastLocatorDevice() {
		String lastLocatorDevice = PreferenceHelper.getString(this, "KEY_LAST_LOCATOR_CONNECTION_TYPE_KEY");
		// Unlike autoconnect, this is not gated by a preference, and it reports a missing
		// configuration.
		if (!lastLocatorDevice.isEmpty()) {
			ActDeviceConnectivity.ConnectionType connectionType = ActDeviceConnectivity.ConnectionType.valueOf(lastLocatorDevice);
			switch (connectionType) {
				case LOCATOR:
					BluetoothDataHandler.getInstance().startUpBluetooth(this, this);
					AbstractBluetoothGeoDevice.Type selectedType = AbstractBluetoothGeoDevice.Type.getTypeByName(PreferenceHelper.getString(this, "KEY_SELECTED_LOCATOR_TYPE", AbstractBluetoothGeoDevice.Type.RD8200SG.name()));
					BluetoothDataHandler.getInstance().initBluetoothForCurrentDevice(this, selectedType, this);
					break;
				case LOCATOR_BLE:
					if (PreferenceHelper.getString(this, "KEY_BLE_GPS_LAST_CONNECTED_DEVICE", "").isEmpty()) {
						Toast.makeText(this, "No configured Locator device", Toast.LENGTH_SHORT).show();
					} else {
						bleManager.autoConnectLocator();
					}
					break;
			}
		} else {
			Toast.makeText(this, "No configured Locator device", Toast.LENGTH_SHORT).show();
		}
	}

	private void connectLastGpsDevice() {
		String lastGpsDevice = PreferenceHelper.getString(this, "KEY_LAST_GPS_CONNECTION_TYPE_KEY");
		if (!lastGpsDevice.isEmpty()) {
			ActDeviceConnectivity.ConnectionType connectionType = ActDeviceConnectivity.ConnectionType.valueOf(lastGpsDevice);
			switch (connectionType) {
				case GPS:
					// The stored address is checked before Bluetooth is started. This way an
					// unconfigured device never starts Bluetooth.
					if (BluetoothDataHandler.getInstance().getLastConnectedDeviceAddress(this).isEmpty()) {
						Toast.makeText(this, "No configured GPS device", Toast.LENGTH_SHORT).show();
					} else {
						BluetoothDataHandler.getInstance().startUpBluetooth(this, this);
						if (BluetoothDataHandler.getInstance().isBluetoothUp()) {
							if (BluetoothDataHandler.getInstance().getConnectedBluetoothDevice() == null) {
								BluetoothDataHandler.getInstance().getBluetoothService().connectLastBondDevice(BluetoothDataHandler.getInstance().getLastConnectedDeviceAddress(this));
							}
						}
						Toast.makeText(this, "GPS Bluetooth connecting", Toast.LENGTH_SHORT).show();
					}
					break;
				case PPM:
				case Trimble:
					Toast.makeText(this, "PPM, trimble connecting", Toast.LENGTH_SHORT).show();
					break;
				case GPS_BLE:
					if (PreferenceHelper.getString(this, "KEY_BLE_GPS_LAST_CONNECTED_DEVICE", "").isEmpty()) {
						Toast.makeText(this, "No configured GPS device", Toast.LENGTH_SHORT).show();
					} else {
						bleManager.autoConnectGps();
						Toast.makeText(this, "GPS ble connecting", Toast.LENGTH_SHORT).show();
					}
					break;
			}
		} else {
			Toast.makeText(this, "No configured GPS device", Toast.LENGTH_SHORT).show();
		}
	}

	SerialListener terminalListener = null;

	private void showTerminal() {
		findViewById(R.id.LLBodyContainer).setVisibility(View.GONE);
		findViewById(R.id.LLContainerHeader).setVisibility(View.GONE);
		findViewById(R.id.fragmentTerminal).setVisibility(View.VISIBLE);
		TerminalFragment fragment = new TerminalFragment();
		// The tag "terminal" is what closeTerminal uses to find this fragment again.
		getSupportFragmentManager().beginTransaction().add(R.id.fragmentTerminal, fragment, "terminal").commit();
		// The fragment itself serves as the serial listener while the terminal is open.
		terminalListener = fragment;
	}

	public void closeTerminal() {
		// The listener is cleared before the fragment is removed. Removal happens only if the tag
		// is still found.
		terminalListener = null;
		findViewById(R.id.LLBodyContainer).setVisibility(View.VISIBLE);
		findViewById(R.id.LLContainerHeader).setVisibility(View.VISIBLE);
		findViewById(R.id.fragmentTerminal).setVisibility(View.GONE);
		Fragment fragment = getSupportFragmentManager().findFragmentByTag("terminal");
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().remove(fragment).commit();
		}
	}


}
