package cydania.g360.cydania;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.mapzen.android.lost.api.LocationListener;

import cydania.g360.R;
import cydania.g360.activities.ActDeviceConnectivity;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.bluetooth.AbstractBluetoothGeoDevice;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.bluetooth.BluetoothDataHandler;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.cydania.bluetooth.GenericNMEA;
import cydania.g360.cydania.bluetooth.RD8000;
import cydania.g360.cydania.bluetooth.Stonex;
import cydania.g360.cydania.construction.Construction;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.cydania.view.LocationStatusBarFragment;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.logic.datahandler.NotificationHandler;
import cydania.g360.terminal.SerialListener;
import cydania.g360.util.CydaniaTextToSpeedManager;
import cydania.g360.util.Logger;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.dualClient.ApplicationLog;
import dravaria.android.aMobis.dualClient.Controller;
import java.util.Timer;
import java.util.TimerTask;

public class ActCydania extends ActMoment implements BluetoothDeviceStateListener.OnDataCollectedListener, BluetoothDeviceStateListener.OnBTLocationChangedListener, NTRIPInfoDialog.Listener, BLEMultipleManager.DataReadCallback, LocationListener,  android.location.LocationListener, NtripService.StatusListener, ppm10xxDataObserver.OnPPMDataReceivedListener {

    private static final String TAG = "ActCydania".toUpperCase();

    private class GNSSPositionUpdate implements Runnable
    {
        private Location gpsLocation;

        void setGpsLocation(Location location) { gpsLocation = location; }

        @Override
        public void run() { onNewGPSLocation(gpsLocation); }
    }

    /**
     * This single instance is reused for every location update instead of allocating one per fix.
     */
    private GNSSPositionUpdate GNSSPositionUpdate = new GNSSPositionUpdate();

    private CydaniaTextToSpeedManager ttsManager;

    private long lastPosReceived;

    private boolean rtkRequested = false;
    private boolean showFailure = true;

    class ReconnectTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.d(TAG,"Trying to reconnect to DigiCat...");

            // While the app is paused the attempt is skipped, but the timer keeps firing.
            if(!((MomentApp)getApplication()).isPause())
                BluetoothDataHandler.getInstance().getBluetoothService().connectLastBondDevice(BluetoothDataHandler.getInstance().getLastConnectedDeviceAddress(ActCydania.this));
        }
    }

    private Timer reconnectTimer;

    private LocationStatusBarFragment locationFragment;

    private GenericNMEA genericNMEA;
    private AbstractBluetoothGeoDevice.Type selectedType;

    private MapEngineHandler mapView;

    private BLEMultipleManager bleManager;

    @Override
    public void onDevicePaired(BluetoothDevice device) {

    }

    @Override
    public void onDeviceConnected(BluetoothDevice device) {
        hideWaitDialog();
        if (BluetoothDataHandler.getInstance().getBluetoothService() == null) {
            return;
        }

        PreferenceHelper.saveString(this, "KEY_LAST_GPS_CONNECTION_TYPE_KEY", ActDeviceConnectivity.ConnectionType.GPS.name());

        // The success toast and device initialisation happen only in bt mode 1001.
        if (BluetoothDataHandler.getInstance().getBtMode() == 1001) {
            Toast.makeText(this, String.format(getCustomString(R.string.BT_CONNECT_DEVICE_SUCCESS), device.getName()), Toast.LENGTH_SHORT).show();
            if (selectedType != null) {
                BluetoothDataHandler.getInstance().initBluetoothForCurrentDevice(this, selectedType, this);
                // The selected type is consumed once, so later connections do not reinitialise it.
                selectedType = null;
            }
        }

        // The service handler is set on every connect, so messages reach the handler that is
        // current now.
        BluetoothDataHandler.getInstance().getBluetoothService().setmHandler(BluetoothDataHandler.getInstance().getBtHandler());

        // Saving the address and re-checking reconnect also stops a running reconnect timer now
        // that a device is connected.
        if (BluetoothDataHandler.getInstance().getConnectedBluetoothDevice() != null) {
            BluetoothDataHandler.getInstance().setLastConnectedDeviceAddress(this);
            checkActiveReconnect();
        }

        if (BluetoothDataHandler.getInstance().isBluetoothUp()) {
            if (BluetoothDataHandler.getInstance().isSupportedStonexConnected()) {
                Stonex st = (Stonex) BluetoothDataHandler.getInstance().getGeoDevice(this, AbstractBluetoothGeoDevice.Type.STONEX, this);
                if (st != null) {
                    st.setStonexType(BluetoothDataHandler.getInstance().getConnectedBluetoothDevice().getName());
                    // NMEA is not requested while STONEX_BASE_CONNECTION is set; the status
                    // polling starts either way.
                    if (!PreferenceHelper.getBoolean(this, "STONEX_BASE_CONNECTION")) {
                        BluetoothDataHandler.getInstance().requestNMEAData(st);
                    }
                    BluetoothDataHandler.getInstance().requestStonexName();
                    BluetoothDataHandler.getInstance().startRequestingStonexPowerLevel();
                    BluetoothDataHandler.getInstance().startRequestingStonexSignalLevel();
                    BluetoothDataHandler.getInstance().startRequestingStonexDeviceStatus();
                    BluetoothDataHandler.getInstance().startRequestingStonexNetworkStatus();
                }
            } else if (BluetoothDataHandler.getInstance().getGeoDevice(AbstractBluetoothGeoDevice.Type.ULTRA) != null) {
                BluetoothDataHandler.getInstance().initUltra();
            }
        }
    }

    @Override
    public void onLocatorDeviceConnected(BluetoothDevice device) {
        hideWaitDialog();
        if (BluetoothDataHandler.getInstance().getBluetoothLocatorService() == null) {
            return;
        }

        if (BluetoothDataHandler.getInstance().getConnectedBluetoothLocatorDevice() != null) {
            BluetoothDataHandler.getInstance().setLastConnectedLocatorDeviceAddress(this, device.getAddress());
        }

        BluetoothDataHandler.getInstance().getBluetoothLocatorService().setmHandler(BluetoothDataHandler.getInstance().getBtLocatorHandler());

        PreferenceHelper.saveString(this, "KEY_LAST_LOCATOR_CONNECTION_TYPE_KEY", ActDeviceConnectivity.ConnectionType.LOCATOR.name());
    }

    @Override
    public void onDeviceDisconnected(BluetoothDevice device) {

        // The location display is cleared before the guarded block, so it is reset even if a later
        // step throws.
        updateLocationFragment(null);
        // Any exception here is only printed, and the steps after the failing one are skipped.
        try {
            checkStonexDialogs();

            checkActiveReconnect();

            BluetoothDataHandler.getInstance().stopRequestingStonexPowerLevel();
            BluetoothDataHandler.getInstance().stopRequestingStonexSignalLevel();
            BluetoothDataHandler.getInstance().startRequestingStonexNetworkStatus();
            BluetoothDataHandler.getInstance().stopRequestingStonexDeviceStatus();

            onBatteryLevelReceived("none");

            if (device.getName().toLowerCase().contains("rd81") || device.getName().toLowerCase().contains("rd82")) {
                Toast.makeText(this, "Listen for connection", Toast.LENGTH_SHORT).show();
            } else if (BluetoothDataHandler.getInstance().getBtMode() == 1001) {
                Toast.makeText(this, getCustomString(R.string.BT_READERDISCONNECTED), Toast.LENGTH_SHORT).show();
                TextToSpeach("Bluetooth device disconnected");
                DoVibrate();
                // Passing null clears the current GPS position.
                onNewGPSLocation(null);

                // NTRIP streaming is stopped only in bt mode 1001, and only if the service is
                // bound and running.
                if (ntripService != null && ntripService.isRunning()) {
                    ntripService.stopStreaming();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDeviceConnectionFailed(BluetoothDevice device) {
        hideWaitDialog();
        if (showFailure) {
            Toast.makeText(this, String.format(getCustomString(R.string.BT_CONNECT_DEVICE_NO_SUCCESS),
                    device == null ? "" : device.getName()), Toast.LENGTH_SHORT).show();

            ttsManager.speak(String.format(getCustomString(R.string.BT_CONNECT_DEVICE_NO_SUCCESS), device != null ? device.getName() : ""));
        }
        changeDeviceConnectivityStatus();
    }

    @Override
    public void onDataReceived(String data) {
        if(terminalListener != null) {
            // The string is turned into bytes with the platform default charset.
            terminalListener.onSerialRead(data.getBytes());
        }
    }

    private void checkStonexDialogs() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("frag_stonex_config");
        // The change-config dialog is looked up only when the Stonex config dialog was open.
        if (fragment != null) {
            ((DialogFragment) fragment).dismiss();
            fragment = getSupportFragmentManager().findFragmentByTag("frag_change_config");
            if (fragment != null) {
                ((DialogFragment) fragment).dismiss();
            }
        }
    }

    private void checkActiveReconnect() {
        // Only a DIGICAT device with Bluetooth up takes part in auto reconnect; otherwise the
        // timer and showFailure are left as they are.
        if (BluetoothDataHandler.getInstance().isBluetoothUp() && BluetoothDataHandler.getInstance().getGeoDevice(AbstractBluetoothGeoDevice.Type.DIGICAT) != null) {
            if (BluetoothDataHandler.getInstance().getConnectedBluetoothDevice() != null) {
                if (reconnectTimer != null) {
                    reconnectTimer.cancel();
                }
                reconnectTimer = null;
                // Once connected again, failures are reported normally.
                showFailure = true;
                return;
            }

            // Failure messages are muted while the reconnect loop retries, so each failed attempt
            // does not toast or speak.
            showFailure = false;
            if (reconnectTimer != null) {
                reconnectTimer.cancel();
            }
            // Any earlier timer is cancelled first so that only one reconnect loop ever runs. The
            // first attempt comes 5 s after this call, then another every 5 s until a connection
            // cancels it.
            reconnectTimer = new Timer();
            reconnectTimer.schedule(new ReconnectTimerTask(), 5000, 5000);
        }
    }

    @Override
    public void onConfigAccepted() {
        // The flag is set before the request, so it is already true when RTK data starts to
        // arrive.
        rtkRequested = true;
        BluetoothDataHandler.getInstance().requestRTKData(ActCydania.this);
    }

    private void onNmeaMessageReceived(String data) {

        // The parser is created on the first message, and the geoid setting is read from the
        // project current at that moment.
        if (genericNMEA == null) {
            genericNMEA = new GenericNMEA(GeoDataHandler.getInstance().getCurrentProjectView().shouldAddGeoid(this));
            genericNMEA.setListener(this);
        }

        GeoDataHandler.getInstance().getLocationUpdateManager().setNMEAReceiving(true);
        GeoDataHandler.getInstance().setLocationNMEAReceiving(true);

        updateSettingsLocationStatus();

        // When Trimble or ppm10xx data is being received and its setting is on, NMEA parsing is
        // skipped. The receiving flags, logging and forwarding below still run.
        if ((GeoDataHandler.getInstance().isLocationTrimbleReceiving() && MomentApp.getBooleanSetting("LOCATION_TRIMBLE_TMM", this)) ||
                (GeoDataHandler.getInstance().isLocationPPMReceiving() && MomentApp.getBooleanSetting("LOCATION_PPM_COMMANDER", this))) {
            Log.d("NMEA", "NMEA hidden, Trimble / ppm10xx overtaking data");
        } else {
            if (locationFragment != null) {
                locationFragment.setIsTrimble(false);
            }

            genericNMEA.parse(data);
        }
        Log.d("NMEA", data);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean gpsLog = sharedPref.getBoolean("GEO_LOG_DEVICEINPUT", false);

        boolean forwardNMEA = sharedPref.getBoolean("GEO_FORWARD_NMEA_VIA_BLUETOOTH", false);

        // Forwarding runs for every message, including ones whose parsing was skipped.
        if (forwardNMEA) {
            boolean forwarded = BluetoothDataHandler.getInstance().forwardNMEAData(data);
            Logger.info("NMEA forwarded to Bluetooth Device: " + forwarded, gpsLog);
        }

        if (gpsLog) {
            ApplicationLog.LogLevel logLevel = ApplicationLog.LogLevel.Info;
            String message = "INFO: NMEA - " + data;
            Controller.get().appLog_LogMessage(logLevel, TAG, message, "");
        }

    }

    private void doAlertSoundAndVibrate() {
        NotificationHandler.playNotificationSound(this);
        // Each wait blocks the calling thread for up to 500 ms while holding this object's
        // monitor. The result is three sounds about 500 ms apart, then a 2000 ms vibration.
        synchronized (this) {
            try {
                wait(500);
            } catch (java.lang.InterruptedException e) {
                e.printStackTrace();
            }
        }
        NotificationHandler.playNotificationSound(this);
        synchronized (this) {
            try {
                wait(500);
            } catch (java.lang.InterruptedException e) {
                e.printStackTrace();
            }
        }
        NotificationHandler.playNotificationSound(this);

        NotificationHandler.doVibrate(this, 2000);
    }

    private void DoVibrate()
    {
        NotificationHandler.doVibrate(this, 2000);
    }

    @Override
    public void onLocationChanged(Location location) {

        long nowMilli = System.currentTimeMillis();

        // Positions are throttled to one per 950 ms; the very first one (lastPosReceived still 0)
        // always passes. For example, after one accepted at 10,000 ms, one at 10,900 is dropped
        // and one at 10,950 is accepted.
        if (lastPosReceived == 0 || nowMilli - lastPosReceived >= 950) {
            GeoDataHandler.getInstance().getLocationUpdateManager().setLocationManagerReceiving(true);
            GeoDataHandler.getInstance().setLocationManagerReceiving(true);

            updateSettingsLocationStatus();

            if(MomentApp.getBooleanSetting("LOCATION_LOCATIONMANAGER", this)) {
                // LocationManager positions are ignored whenever a higher-priority source is both
                // receiving and enabled in settings. The receiving flags above are still set, so
                // the status display reflects this source.
                if ((GeoDataHandler.getInstance().isLocationTrimbleReceiving() && MomentApp.getBooleanSetting("LOCATION_TRIMBLE_TMM", this)) ||
                        (GeoDataHandler.getInstance().isLocationPPMReceiving() && MomentApp.getBooleanSetting("LOCATION_PPM_COMMANDER", this)) ||
                        GeoDataHandler.getInstance().isLocationNMEAReceiving() && MomentApp.getBooleanSetting("LOCATION_NMEA", this)) {
                    Log.d("LocationManager", "LocationManager hidden, Trimble / ppm10xx / nmea overtaking data");
                } else {
                    // A null location leaves the previously stored location in the shared
                    // runnable, so the UI is handed the last known position again.
                    if (location != null) {
                        GNSSPositionUpdate.setGpsLocation(location);
                    }
                    if (locationFragment != null) {
                        locationFragment.setIsTrimble(false);
                    }
                    // The same runnable instance is posted every time, so run() uses whatever
                    // location was set most recently, not the one current at posting time.
                    runOnUiThread(GNSSPositionUpdate);
                    // The window only restarts when a position is actually forwarded, so updates
                    // hidden by Trimble, ppm10xx or NMEA do not push the next accepted one further
                    // out.
                    lastPosReceived = nowMilli;
                }
            }
        }
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
        Log.d(TAG, "Status changed for provider " + s + ": " + i);
    }

    @Override
    public void onProviderEnabled(String s) {
        Log.d(TAG, "Provider enabled: " + s);
    }

    @Override
    public void onProviderDisabled(String s) {
        Log.d(TAG, "Provider disabled: " + s);
    }

    private void handleConnectObject(GeoObjectView view) {
        // Does nothing when no object is selected or when the view is the selected object itself.
        if (GeoDataHandler.getInstance().getCurrentObject() != null
                && !GeoDataHandler.getInstance().getCurrentObject().getObjectId().equals(view.getObjectId())) {
            GeoDataHandler.getInstance().setObjectToConnect(view);
            // start from the last placed point when placing manually, otherwise from the current GPS position
            Coordinate start = GeoDataHandler.getInstance().isPlaceManualEnabled()
                    ? GeoDataHandler.getInstance().getCurrentObject().getLastPoint()
                    : GeoDataHandler.getInstance().getGpsPointFromLocation();
            Construction construction = new Construction(view, start, GeoDataHandler.getInstance().getCurrentObject());
            construction.setDistance(0.1);
            GeoDataHandler.getInstance().setCurrentConstruction(construction);
            construction.initConnectHandler(ConnectObjectHandler);
            showWaitDialog(getCustomString(R.string.GEO_CLOSEST_POINT_CALCULATING), false);
        }
    }

    /**
     * Returns 4 when a connected device has a TPS geo device, otherwise 1; both values count as
     * GPS recording in isGpsRecordingMode.
     */
    private int getCurrentRecordingModeForGPS() {
        if (BluetoothDataHandler.getInstance().isDeviceConnected()
                && BluetoothDataHandler.getInstance().getGeoDevice(AbstractBluetoothGeoDevice.Type.TPS) != null) {
            return 4;
        }
        return 1;
    }

    @Override
    protected String getActivityName(){ return "Cydania"; }

    private boolean isBoundNtripService;
    private int cydaniaMode;
    private ServiceConnection ntripServiceConnection;
    private NtripService ntripService = null;

    private void onConnectionEstablished() {}

    private void drawImageOverlays() {
        mapView.clearImageCache();

        //draw Photos
        mapView.clearLayer("imageLayer");
        // Photos are drawn only in cydania mode 3 and at zoom level 10 or more. Only type 6
        // objects qualify, and in KLIC projects only those whose name starts with "LG".
        if (cydaniaMode == 3) {
            if (mapView.getZoomLevel() >= getImageZoomLvlForProjectType()) {
                for (GeoObjectView o : GeoDataHandler.getInstance().getVisibleGeoObjects(this)) {
                    if (o.getGeoObject().getType() == 6) {
                        if (!GeoDataHandler.getInstance().getCurrentProjectView().isKlic() || o.getGeoObject().getName().startsWith("LG")) {
                            mapView.drawImageToMap(o.getBoundingBox(), o.getGeoObject().getImageData(), o.getObjectId(), "imageLayer");
                        }
                    }
                }
            }
        }

        // Category images are drawn independently of mode and zoom, but only when the category is
        // client-visible and has visible image objects.
        GeoObjectCategory cat = GeoDataHandler.getInstance().getGeoObjectCategoryWithActiveImageDraw();
        if (cat != null && cat.isClientVisible()) {
            if (GeoDataHandler.getInstance().getVisibleImageObjects(cat.getId()).size() > 0) {
                mapView.drawGeoImagesToMap(cat);
            }
        }
    }

    /**
     * Always returns 10, whatever the project type.
     */
    private double getImageZoomLvlForProjectType() {
        GeoDataHandler.getInstance().getCurrentProjectView().isKlic();
        return 10;
    }

    private void addCameraActionForSelectedFeature() {
        final GeoObjectView currentSelectedObj = GeoDataHandler.getInstance().getCurrentObject();
        // The camera action is added only while an object is selected.
        if (currentSelectedObj != null) {

            View v = ViewHelpers.getOptionItem(this, R.drawable.ic_camera_white_36dp, getCustomString(R.string.CYDANIA_PICTURES));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showRecordedPicturesDialog();
                }
            });
            getMapEditLayout().addView(v);
        }

    }

    private void initNtripService() {
        ntripServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                /* Get binder from service that returns the instantiated NtripService */
                NtripService.LocalBinder binder = (NtripService.LocalBinder) service;
                ntripService = binder.getNtripService();

                /* Enable status bar indicator */
                ntripService.setStatusListener(ActCydania.this);

                /* Mark the service as bound */
                isBoundNtripService = true;
                // Data and stop-state observers are registered only when the service is enabled at
                // bind time.
                if (ntripService.isEnable()) {
                    ntripService.loadActiveNtripSetting();

                    ntripService.getAvailableData().observe(ActCydania.this, new Observer<byte[]>() {
                        @Override
                        public void onChanged(byte[] data) {
                            // The text form is only used to detect server status lines; the raw
                            // bytes are what gets forwarded.
                            String dataStr = new String(data);
                            // Payloads larger than 1024 bytes are dropped entirely and are neither
                            // checked nor forwarded.
                            if (data.length <= 1024) {
                                if (dataStr.contains("ICY 200 OK")) {
                                    dataStr = new String(data);
                                } else if (dataStr.contains("HTTP/1.1 404 Mountpoint of request not found")) {
                                    Log.d(ActCydania.class.getName(), "Mount point not found error detected");

                                    ttsManager.speak(ActMoment.getCustomString(ActCydania.this, R.string.NTRIP_MOUNTPOINT_NOTFOUND));
                                    Toast.makeText(ActCydania.this, ActMoment.getCustomString(ActCydania.this, R.string.NTRIP_MOUNTPOINT_NOTFOUND), Toast.LENGTH_LONG).show();

                                    ntripService.stopStreaming();
                                } else if (dataStr.contains("401 Unauthorized")) {
                                    Log.d(ActCydania.class.getName(), "Unauthorized error detected");

                                    ttsManager.speak("NTRIP unauthorized. Wrong username or password!");
                                    Toast.makeText(ActCydania.this, "NTRIP unauthorized. Wrong username or password!", Toast.LENGTH_LONG).show();

                                    ntripService.stopStreaming();
                                } else {
                                    // Data is written to the classic Bluetooth device and to the
                                    // BLE GPS device independently, so both receive it when both
                                    // are connected.
                                    if (BluetoothDataHandler.getInstance().isDeviceConnected()) {
                                        BluetoothDataHandler.getInstance().getBluetoothService().write(data);
                                    }

                                    if (bleManager.isConnectedCategory("GPS")) {
                                        bleManager.writeCharacteristic(RD8000.RTK_GPS_SERVICE_UUID, RD8000.RTK_GPS_WRITE_CHARACTERISTIC_UUID, data);
                                    }
                                }
                            }
                        }
                    });

                    ntripService.getIsStopState().observe(ActCydania.this, new Observer<Boolean>() {
                        @Override
                        public void onChanged(Boolean isStop) {
                            // A null value counts as stopped and shows the menu icon.
                            if(Boolean.FALSE.equals(isStop)) {
                                ((ImageView) findViewById(R.id.MapActionRightNTRIPIcon)).
                                        setImageResource(R.drawable.ntrip_connected);
                            } else {
                                ((ImageView) findViewById(R.id.MapActionRightNTRIPIcon)).
                                        setImageResource(R.drawable.ntrip_menu);
                            }
                        }
                    });
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName arg0) {
                ntripService.onDestroy();
            }
        };

        Intent serviceIntent = new Intent(getApplicationContext(), NtripService.class);
        bindService(serviceIntent, ntripServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindNtripService() {
        // unbindService throws if the connection is not bound, so the flag keeps this to a single
        // unbind.
        if (isBoundNtripService == true) {
            unbindService(ntripServiceConnection);
            isBoundNtripService = false;
        }
    }

    SerialListener terminalListener = null;

    private boolean isGpsRecordingMode(int cydaniaMode) {
        return cydaniaMode == 1 || cydaniaMode == 4;
    }
}
