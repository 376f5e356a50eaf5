package cydania.g360.cydania;
import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.GpsStatus;
import android.location.Location;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.mapzen.android.lost.api.LocationListener;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;

import cydania.g360.activities.ActDeviceConnectivity;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.bluetooth.AbstractBluetoothGeoDevice;
import cydania.g360.bluetooth.AbstractBluetoothGeoDevice.Type;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.bluetooth.BleManagerHolder;
import cydania.g360.bluetooth.BluetoothDataHandler;
import cydania.g360.bluetooth.BluetoothDeviceStateListenerHolder;
import cydania.g360.bluetooth.BluetoothService;
import cydania.g360.cydania.bluetooth.Stonex;
import cydania.g360.cydania.bluetooth.sensors.ExtendedSensorRecord;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.gnss.ppm10xxData;
import cydania.g360.cydania.gnss.ppm10xxDataContract;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.helper.LocationUpdateManager;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.cydania.view.LocationStatusBarFragment;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.controls.QuickActionWidget.OnQuickActionClickListener;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.util.CollectionHelper;
import cydania.g360.util.CydaniaTextToSpeedManager;
import cydania.g360.util.ParserHelper;
import cydania.g360.util.PreferenceHelper;
import cydania.g360.vectorTiles.VectorTileDownloadManager;
import cydania.g360.vectorTiles.VectorTileDownloadingListener;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class ActCydania extends ActMoment implements BluetoothDeviceStateListener.OnDataCollectedListener,
		BluetoothDeviceStateListener.OnBTLocationChangedListener, NTRIPInfoDialog.Listener,
		BLEMultipleManager.DataReadCallback, LocationListener, android.location.LocationListener, NtripService.StatusListener, ppm10xxDataObserver.OnPPMDataReceivedListener {

	protected static final Object lock = new Object();

	private CydaniaTextToSpeedManager ttsManager;
	private int cydaniaMode;

	private Handler handlerUpdateUI;
	private Runnable updateUITask;

	private boolean isRotation;

	private double lastZoom;
	private Coordinate lastPosition;
	private boolean rtkRequested = false;

	private BLEMultipleManager bleManager;

	private LocationStatusBarFragment locationFragment;
	private GpsStatus.NmeaListener nmeaListenerPreNougat;
	private OnNmeaMessageListener nmeaMessageListener;
	private AbstractBluetoothGeoDevice.Type selectedType;

	WebSocket ws = null;
	private NtripService ntripService = null;


	private void showBluetoothNotConnectedMenu(final View view, final boolean isLocator) {

		final QuickActionBar mQuickAction = new QuickActionBar(ActCydania.this);

		List<AbstractBluetoothGeoDevice.Type> enabled = BluetoothDataHandler.getInstance().getEnabledDevices(isLocator);
		if(CollectionHelper.isEmpty(enabled)) {
			mQuickAction.addQuickAction(new QuickAction("NODEVICES", getCustomString(cydania.g360.R.string.NO_DEVICES)));
		} else {			
			
			for(AbstractBluetoothGeoDevice.Type type : enabled) {
				// The name comparison ignores case, so any type whose readable name matches the
				// Trimble one is left out of this menu.
				if (type.getReadableName().toLowerCase().equals(Type.TRIMBLE.getReadableName().toLowerCase())) {
					//TODO : identify Trimble R12i not by name
					continue; 
				}
				mQuickAction.addQuickAction(new QuickAction(type.name(), type.getReadableName()));
			}
		}
		
		mQuickAction.setOnQuickActionClickListener(new OnQuickActionClickListener() {

			public void onQuickActionClicked(final QuickActionWidget widget, final int position) {
				
				String id = widget.getQuickAction(position).getId();				
				// Bluetooth is started for every pick, including the NODEVICES placeholder, before
				// the pick is dispatched.
				BluetoothDataHandler.getInstance().startUpBluetooth(ActCydania.this);

				// These three types are set up here and never open the picker. Only RD8000 and
				// RD8200SG_LOCATOR get this activity as their data listener.
				if (id.equals(Type.GPSSERVICE.name())) {
					BluetoothDataHandler.getInstance().initBluetoothForCurrentDevice(ActCydania.this, Type.GPSSERVICE, null);
				    selectedType = Type.GPSSERVICE;
				} else if (id.equals(Type.RD8000.name())) {
					BluetoothDataHandler.getInstance().initBluetoothForCurrentDevice(ActCydania.this, Type.RD8000, ActCydania.this);
					selectedType = Type.RD8000;
				} else if (id.equals(Type.RD8200SG_LOCATOR.name())) {
					BluetoothDataHandler.getInstance().initBluetoothForCurrentDevice(ActCydania.this, Type.RD8200SG_LOCATOR, ActCydania.this);
					selectedType = Type.RD8200SG_LOCATOR;
				} else if (id.equals("NODEVICES")) {
					//do nothing
				} else {
					// An id that maps to no type is announced by toast and speech and ends the
					// click. No type is selected and no picker opens.
					selectedType = Type.getTypeByName(id);
					if(selectedType == null) {
						Toast.makeText(ActCydania.this, getCustomString(cydania.g360.R.string.bt_mode_not_supported), Toast.LENGTH_SHORT).show();
						ttsManager.speak(getCustomString(cydania.g360.R.string.bt_mode_not_supported));
						return;
					}

					switch (selectedType) {						
						case ULTRA:
							BluetoothDataHandler.getInstance().initBluetoothForCurrentDevice(ActCydania.this, Type.ULTRA, ActCydania.this);
							break;
						
						// This only returns when a project view exists and has no EPSG code. With
						// no project view at all, TPS goes on to the picker.
						case TPS:
							// for Cydania TPS needs an Epsg - user has to
							// select it
							if (GeoDataHandler.getInstance().getCurrentProjectView() != null && TextUtils.isEmpty(GeoDataHandler
                                  .getInstance().getCurrentProjectView().getEpsg_CodeString())) {
                                final GeneralDialogs.InfoDialog tpsNotification = GeneralDialogs.InfoDialog
                                          .newInstance(ActMoment.getCustomString(ActCydania.this,
                                                    cydania.g360.R.string.action_not_possible), ActMoment
                                                    .getCustomString(ActCydania.this, cydania.g360.R.string.epgs_needed));
                                showDialogFragment(tpsNotification, "frag_noEpsg");
                                return;
								
							} else {
								break;
							}	
							
						// NMEA and STONEX need a project view. With one, they fall through to
						// default and reach the picker.
						case NMEA:
						case STONEX:
							if (GeoDataHandler.getInstance().getCurrentProjectView() == null) {
								Toast.makeText(ActCydania.this, getCustomString(cydania.g360.R.string.bt_device_init_not_possible), Toast.LENGTH_SHORT).show();
								return;
							}
					
						default:
                            break;
					}
				
					// Every resolved type that passes the switch, ULTRA included, opens the
					// picker. It uses the locator service or the GPS service depending on which
					// menu was opened.
					showBluetoothPicker(
                              isLocator ? BluetoothDataHandler.getInstance().getBluetoothLocatorService()
                                        : BluetoothDataHandler.getInstance().getBluetoothService(), ActCydania.this);
				}
			}
		});

		mQuickAction.show(view);
	}

	/**
	 * Fix delivered by a Bluetooth NMEA device.
	 */
	public void onBTLocationChanged(Location location) {
		// The receiving flags and status are set before the setting check. The status therefore
		// shows NMEA as received even when LOCATION_NMEA is off and the fix is dropped.
		GeoDataHandler.getInstance().getLocationUpdateManager().setNMEAReceiving(true);
		GeoDataHandler.getInstance().setLocationNMEAReceiving(true);
		updateSettingsLocationStatus();

		if (MomentApp.getBooleanSetting("LOCATION_NMEA", this)) { //check if the settings allow cydania to use the NMEA data

			// Trimble or ppm10xx data wins over NMEA only while that source is receiving and its
			// own setting is on. Otherwise NMEA is used.
			if ((GeoDataHandler.getInstance().isLocationTrimbleReceiving() && MomentApp.getBooleanSetting
					("LOCATION_TRIMBLE_TMM", this))
					|| (GeoDataHandler.getInstance().isLocationPPMReceiving()&& MomentApp.getBooleanSetting("LOCATION_PPM_COMMANDER", this))) {
				Log.d("NMEA", "NMEA hidden, Trimble / ppm10xx overtaking data");
			} else {

				if (this.locationFragment != null)
					this.locationFragment.setIsTrimble(false);


				ntripService.isRunning();

				// The fix is tagged as RD8200SG only when that is the chosen GPS type. A
				// GPS-category BLE link or classic Bluetooth must also be up.
				if (AbstractBluetoothGeoDevice.Type.getTypeByName(
						PreferenceHelper.getString(this, "KEY_SELECTED_GPS_TYPE", ""))
						== AbstractBluetoothGeoDevice.Type.RD8200SG) {
					
					if ((bleManager != null && bleManager.isConnectedCategory("GPS"))
							|| BluetoothDataHandler.getInstance().isBluetoothUp()) {
						
						Bundle extras = new Bundle();
						// Existing extras are kept and only the name entry is added. A location
						// without extras gets a new bundle.
						if (location.getExtras() != null) {
							extras = location.getExtras();
						}
						extras.putString("name", "RD8200SG");
						location.setExtras(extras);
					}
				}
				
				GeoDataHandler.getInstance().getLocationUpdateManager().updateNMEALocation(location);
				onNewGPSLocation(location);
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// These are assigned before super.onCreate, so they already exist during base-class
		// initialisation.
		this.cydaniaMode = 0;
		handlerUpdateUI = new Handler(Looper.getMainLooper());
		updateUITask = this::redrawUI;

		bleManager = new BLEMultipleManager(this, this);
		GeoDataHandler.getInstance().setLocationUpdateManager(new LocationUpdateManager());

		nmeaMessageListener = null;
        // OnNmeaMessageListener exists only from API 24. The pre-Nougat listener is always built,
        // and both forward to the same handler.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
            nmeaMessageListener = new OnNmeaMessageListener() {
                @Override
                public void onNmeaMessage(String message, long timestamp) {
                    onNmeaMessageReceived(message);

                }
            };

        nmeaListenerPreNougat = new GpsStatus.NmeaListener() {
            @Override
            public void onNmeaReceived(long timestamp, String nmea) {
                onNmeaMessageReceived(nmea);
            }
        };

        // Restore after recreation. Bundle.getDouble returns 0.0 for a missing key. A saved
        // position with latitude or longitude exactly 0 is therefore dropped.
        if (savedInstanceState != null) {
			this.cydaniaMode = savedInstanceState.getInt("MAPMODE");
            rtkRequested = savedInstanceState.getBoolean("rtk_requested", false);
			if (savedInstanceState.getDouble("MAPLAT") != 0.0
					&& savedInstanceState.getDouble("MAPLONG") != 0.0)
				this.lastPosition = new Coordinate(savedInstanceState.getDouble("MAPLAT"),
						savedInstanceState.getDouble("MAPLONG"));
            // Zoom falls back to 14.0 when not saved.
            this.lastZoom = savedInstanceState.getDouble("MAPZOOM", 14.0);
            // Marks that this instance was rebuilt from saved state.
            isRotation = true;

		} else if (this.getIntent().getExtras() != null) {
            // Fresh start: the mode comes from the launching intent, default 0.
            this.cydaniaMode = this.getIntent().getExtras()
                      .getInt("MAPMODE", 0);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The permission is requested directly only after the usage dialog has been shown once
            // and the system asks for no rationale. Otherwise the flag is saved and the dialog is
            // shown, with the request made from it.
            if (PreferenceHelper.getBoolean(this, "LOCATION_PERMISSION_SHOWED", false)
                      && !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestLocationPermission();
            } else {
                PreferenceHelper.saveBoolean(this, "LOCATION_PERMISSION_SHOWED", true);
                showLocationUsageDialog(false, this::requestLocationPermission);
            }
        } else {
            requestLocationPermission();
        }

        GeoDataHandler.getInstance().setAccuracyLevles(this);
        super.onCreate(savedInstanceState);

        ttsManager = new CydaniaTextToSpeedManager(this);


        // Local WebSocket feed that is parsed as Trimble data.
        String uri = "ws://127.0.0.1:9635";
        WebSocketFactory serverFactory = new WebSocketFactory();
        try {
            ws = serverFactory.createSocket( uri );
            ws.connectAsynchronously();
            ws.setFrameQueueSize(1);

            // Text frames arrive on the library's reader thread. Parsing is serialised with other
            // holders of the shared static lock.
            ws.addListener( new WebSocketAdapter()
            {
                @Override
                public void onTextMessage( WebSocket websocket, String message ) throws Exception
                {
                    // Received a text frame from the server. Analyze the payload!
                    synchronized (lock)
                    {
                        ParseTrimbleFeed(message);
                    }
                }
            } );
        }
        catch ( IOException e )
        {
            e.printStackTrace();

            GeoDataHandler.getInstance().getLocationUpdateManager().setTrimbleReceiving(false);
            GeoDataHandler.getInstance().setLocationTrimbleReceiving(false);
            updateSettingsLocationStatus();
        }


        // On recreation the devices stay as they were and no auto-connect is repeated.
        if (savedInstanceState == null) { //only run on first start
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

			// "*" is the default when nothing is configured. The value is lowercased before being
			// handed on.
			BluetoothDataHandler.getInstance().setEnabledDevices(preferences.getString("GEO_DEVICES_ENABLED", "*").toLowerCase());
			
			// Reconnecting needs both the preference (default true) and an enabled Bluetooth
			// adapter. Empty saved addresses are skipped.
			if (preferences.getBoolean("GEO_BLUETOOTH_SOURCE_ENABLED", true) && BluetoothService.isBluetoothEnabled()) {
				String address = preferences.getString("geoBTdevice", "");
				String locatorAddress = preferences.getString("geoBTLocatorDevice", "");

				if (!address.isEmpty())
					initLastBluetoothSetting(address);
				if (!locatorAddress.isEmpty())
					initLastBluetoothSetting(locatorAddress);

				autoconnectLastDevices();
			}
		}

		// This is a process-wide singleton. The listener is cleared in onDestroy so it does not
		// keep this activity alive.
		VectorTileDownloadManager.INSTANCE.setListener(new VectorTileDownloadingListener() {
			@Override
			public void downloaded() {
				Toast.makeText(ActCydania.this, "downloaded", Toast.LENGTH_SHORT).show();
				notifyVectorTileDataSetChanged();
			}

			@Override
			public void downloadCanceled() {
				Toast.makeText(ActCydania.this, "canceled", Toast.LENGTH_SHORT).show();
				notifyVectorTileDataSetChanged();
			}

			@Override
			public void updateAdapter() {
				Toast.makeText(ActCydania.this, "update", Toast.LENGTH_SHORT).show();
				notifyVectorTileDataSetChanged();
			}
		});
		// The service is started before initNtripService, which relies on it running.
		startService(new Intent(getApplicationContext(), NtripService.class));
        initNtripService();

		//PPMCommander start
		try {
			
			// Observer callbacks are posted to the main thread.
			Handler ppmHandler = new Handler(Looper.getMainLooper());
			new ppm10xxData();
			ppm10xxDataObserver observer = new ppm10xxDataObserver(ppmHandler, this, this);
			// The result is only logged. The observers are registered whether or not access is
			// granted.
			boolean hasPermission = hasUriPermission(ActCydania.this, ppm10xxDataContract.DataGGA.CONTENT_URI);
			if (hasPermission) {
				Log.d("PermissionCheck", "URI access granted.");

			} else {
				Log.d("PermissionCheck", "URI access denied.");

			}
			ContentResolver resolver = this.getContentResolver();
			// Seven URIs are registered without descendants, all with one observer.
			resolver.registerContentObserver(ppm10xxDataContract.DataGGA.CONTENT_URI, false, observer);
			resolver.registerContentObserver(ppm10xxDataContract.DataGSA.CONTENT_URI, false, observer);
			resolver.registerContentObserver(ppm10xxDataContract.DataGST.CONTENT_URI, false, observer);
			resolver.registerContentObserver(ppm10xxDataContract.DataPTL.CONTENT_URI, false, observer);
			resolver.registerContentObserver(ppm10xxDataContract.DataRMC.CONTENT_URI, false, observer);
			resolver.registerContentObserver(ppm10xxDataContract.DataPPMS4.CONTENT_URI, false, observer);
			resolver.registerContentObserver(ppm10xxDataContract.DataStatus.CONTENT_URI, false, observer);
			// Each URI is read once at startup instead of waiting for its first change
			// notification.
			observer.onChange(false, ppm10xxDataContract.DataGGA.CONTENT_URI);
			observer.onChange(false, ppm10xxDataContract.DataGSA.CONTENT_URI);
			observer.onChange(false, ppm10xxDataContract.DataGST.CONTENT_URI);
			observer.onChange(false, ppm10xxDataContract.DataPTL.CONTENT_URI);
			observer.onChange(false, ppm10xxDataContract.DataRMC.CONTENT_URI);
			observer.onChange(false, ppm10xxDataContract.DataPPMS4.CONTENT_URI);
			observer.onChange(false, ppm10xxDataContract.DataStatus.CONTENT_URI);

			changeDeviceConnectivityStatus();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onDestroy() {
		VectorTileDownloadManager.INSTANCE.setListener(null);
		if (ws != null) {
			ws.disconnect();
			ws = null;

		}
		
		disableMyLocation();

		// BLE links are closed before the base-class teardown.
		bleManager.disconnectAll();

		super.onDestroy();

	}

	public void startDeviceConnectivityActivity() {
		// Objects cannot travel in an Intent. The holders hand this BLE manager and listener to
		// ActDeviceConnectivity.
		BleManagerHolder.INSTANCE.setInstance(bleManager);
		BluetoothDeviceStateListenerHolder.INSTANCE.setInstance(this);
		startActivity(new Intent(this, ActDeviceConnectivity.class));
	}

	public void deviceConnectivityShowTerminal() {
		showTerminal();
	}

	@Override
	public void onDataRead(byte[] data) {
		// Null reads are ignored. The bytes are decoded as UTF-8 text.
		if (data != null) {
			final String message = new String(data, StandardCharsets.UTF_8);
			onDataReceived(message);
			Log.d("BLE", "Data read from characteristic: " + message);
		}
	}

	@Override
	public void onConnected() {
		// BLE callbacks may arrive off the main thread, so UI work is posted to it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ActCydania.this, "BLE connected", Toast.LENGTH_SHORT).show();
				onConnectionEstablished();
				changeDeviceConnectivityStatus();
			}
		});
	}

	@Override
	public void onDisconnected() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ActCydania.this, "BLE disconnected", Toast.LENGTH_SHORT).show();
				changeDeviceConnectivityStatus();
				// A null location clears the current fix after a disconnect.
				onNewGPSLocation(null);
			}
		});
	}
	
	@Override
	public void onGNSSCmdError(String message, String command, String errorCode) {
		// The error dialog is shown only for a connected Stonex and never for GEPOSE. A
		// non-numeric error code is parsed as -1.
		if (BluetoothDataHandler.getInstance().getStonex() != null 
				&& BluetoothDataHandler.getInstance().getConnectedBluetoothDevice() != null 
				&& !(command.equals("GEPOSE"))) {
		
			Stonex.ErrorDialog errorDialog = Stonex.ErrorDialog.newInstance(ParserHelper.parseInt(errorCode, -1), errorCode);
        	showDialogFragment(errorDialog, "frag_stonex_error", true);
		}
	}

	@Override
	public void onBatteryLevelReceived(String message) {
		Stonex stonex = BluetoothDataHandler.getInstance().getStonex();
		
		// Battery and signal updates are applied only while a Stonex is connected and the status
		// fragment exists.
		if(BluetoothDataHandler.getInstance().isDeviceConnected() && stonex != null) {
			if(locationFragment != null) {
				locationFragment.updateBatteryLevel(message);
			}
		}
	}

	@Override
	public void onSignalLevelReceived(String message) {
		Stonex stonex = BluetoothDataHandler.getInstance().getStonex();
		
		if(BluetoothDataHandler.getInstance().isDeviceConnected() && stonex != null) {
			if(locationFragment != null) {
				locationFragment.updateSignalLevel(message);
			}
		}
	}

	@Override
	public void onOutputInfoMessage(String message) {
		this.ttsManager.speak(message);
	}

	public void TextToSpeach(String message) {
		this.ttsManager.speak(message);
	}

	@Override
	public void onSentenceGPGGAReceived(String message) {
		Log.d(NtripService.class.getName(), "Update GGA in Cydania360 NTRIP client");
		// The device's GGA sentence is forwarded to the NTRIP caster.
		ntripService.sendGGAtoCaster(message);
	}


	
	@Override
	public void onDataCollected(ExtendedSensorRecord record) {
		handleDataCollectorEvent(record);
	}

}
