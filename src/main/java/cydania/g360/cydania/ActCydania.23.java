package cydania.g360.cydania;
import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.mapzen.android.lost.api.LocationListener;

import cydania.g360.R;
import cydania.g360.activities.ActDeviceConnectivity;
import cydania.g360.activities.ActMoment;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.bluetooth.BluetoothDataHandler;
import cydania.g360.bluetooth.BluetoothService;
import cydania.g360.data.ntrip.NtripSettings;
import cydania.g360.cydania.dialogs.INtripSettingOnSelectListener;
import cydania.g360.cydania.dialogs.NtripProfilesDialog;
import cydania.g360.cydania.dialogs.NtripSettingDialog;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.util.CydaniaTextToSpeedManager;
import cydania.g360.util.PermissionHelper;
import cydania.g360.util.PermissionInfoRequestHelper;
import cydania.g360.util.PreferenceHelper;
import dravaria.android.aMobis.util.StringHelpers;
import java.util.List;

/**
 * Map activity that shows and controls GNSS and locator connections over BLE and classic
 * Bluetooth, NTRIP correction streaming and the RTK request dialog.
 */
public class ActCydania extends ActMoment implements
        BluetoothDeviceStateListener.OnDataCollectedListener, BluetoothDeviceStateListener.OnBTLocationChangedListener,
        NTRIPInfoDialog.Listener, BLEMultipleManager.DataReadCallback,
        LocationListener, android.location.LocationListener, NtripService.StatusListener,
        ppm10xxDataObserver.OnPPMDataReceivedListener {

    private BLEMultipleManager bleManager;
    private CydaniaTextToSpeedManager ttsManager;
    /**
     * Selects the finish-RTK or request-RTK label. Choosing finish sends an NMEA request and
     * resets this to false.
     */
    private boolean rtkRequested=false;



    /**
     * May be null. The Bluetooth disconnect handlers check for null before stopping a stream.
     */
    private NtripService ntripService = null;


    /**
     * Displays the Device Status in the ActionBar.
     *
     * @param v View, where the Menu will be displayed.
     */
    private void showDeviceConnectivityStatus(View v) {

        QuickActionBar deviceConnectivityStatusBar = new QuickActionBar(this);
        QuickAction qa;
        //BLE
        if (!bleManager.isConnectedCategory("GPS")) {
            //BT
            if (!BluetoothDataHandler.getInstance().isBluetoothUp() || BluetoothDataHandler.getInstance().getConnectedBluetoothDevice() == null) {
                qa = new QuickAction("id:dc:GPS:connect", "Connect GPS");
                qa.setShowSeperator(false);
                deviceConnectivityStatusBar.addQuickAction(qa);
            } else {
                qa = new QuickAction("id:dc:GPS:disconnect", "Disconnect GPS");
                qa.setShowSeperator(false);
                deviceConnectivityStatusBar.addQuickAction(qa);

            }
        } else {
            qa = new QuickAction("id:dc:GPS:disconnect", "Disconnect GPS");
            qa.setShowSeperator(false);
            deviceConnectivityStatusBar.addQuickAction(qa);

        }
        // The RTK, send-data and NMEA entries appear only while isAttached is true. The NMEA entry
        // carries the separator that closes this group.
        boolean isAttached = BluetoothDataHandler.getInstance().getStonex() != null;
        if (isAttached) {

            // The label follows rtkRequested. The flag is read when the menu is built, not when
            // the item is clicked.
            qa = new QuickAction("id:options", getCustomString(rtkRequested ? R.string.BT_FINISH_RTK : R.string.BT_REQUEST_RTK));
            qa.setShowSeperator(false);
            deviceConnectivityStatusBar.addQuickAction(qa);

            qa = new QuickAction("id:comment", getCustomString(R.string.Menu_SendData));
            qa.setShowSeperator(false);
            deviceConnectivityStatusBar.addQuickAction(qa);

            qa = new QuickAction("id:nmea", "Start NMEA");
            qa.setShowSeperator(true);
            deviceConnectivityStatusBar.addQuickAction(qa);

        }
        //BLE LOCATOR
        if (!bleManager.isConnectedCategory("Locator")) {
            //BT LOCATOR
            if (!BluetoothDataHandler.getInstance().isBluetoothLocatorUp() || BluetoothDataHandler.getInstance().getConnectedBluetoothLocatorDevice() == null) {
                // The locator link can be up in state 1 with no connected device.
                // showBluetoothMenu answers this same state with the listening-mode menu.
                // Disconnect is offered here instead of connect so that link can be stopped.
                if (BluetoothDataHandler.getInstance().isBluetoothLocatorUp() && BluetoothDataHandler.getInstance().getBluetoothLocatorState() == 1)
                    qa = new QuickAction("id:dc:locator:disconnect", "Disconnect Locator");
                else qa = new QuickAction("id:dc:locator:connect", "Connect Locator");
                qa.setShowSeperator(false);
                deviceConnectivityStatusBar.addQuickAction(qa);
            } else {
                qa = new QuickAction("id:dc:locator:disconnect", "Disconnect Locator");
                qa.setShowSeperator(false);
                deviceConnectivityStatusBar.addQuickAction(qa);

            }
        } else {
            qa = new QuickAction("id:dc:locator:disconnect", "Disconnect Locator");
            qa.setShowSeperator(false);
            deviceConnectivityStatusBar.addQuickAction(qa);

        }

        qa = new QuickAction("id:terminal", getCustomString(R.string.BT_TERMINAL));
        qa.setShowSeperator(false);
        deviceConnectivityStatusBar.addQuickAction(qa);


        deviceConnectivityStatusBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {

                // Dispatch is by the string id given when each QuickAction was created. A renamed
                // id must be changed in both places.
                switch (widget.getQuickAction(position).getId()) {

                    case "id:terminal":
                        showTerminal();
                        break;
                    case "id:comment":
                        PickerDialogHandler.TextPickerDialog textDialog = PickerDialogHandler.TextPickerDialog.newInstance(new PickerDialogHandler.OnTextPickedListener() {
                            @Override
                            public void onTextPicked(String pickedValue) {

                                // Null or empty text is not sent to the device.
                                if (!StringHelpers.IsNullOrEmpty(pickedValue))
                                    BluetoothDataHandler.getInstance().writeBluetooth(pickedValue);
                            }
                        });

                        textDialog.show(getSupportFragmentManager(), "frag_cmd_picker");

                        break;
                    case "id:dc:GPS:connect": {
                        connectLastGpsDevice();
                        break;
                    }
                    // Both transports are torn down if active. The NTRIP stream is stopped only on
                    // the classic Bluetooth path. A null location is then reported so the previous
                    // position is not kept.
                    case "id:dc:GPS:disconnect": {
                        if (bleManager.isConnectedCategory("GPS")) {
                            bleManager.disconnectCategory("GPS");
                        }
                        if (BluetoothDataHandler.getInstance().isBluetoothUp() && BluetoothDataHandler.getInstance().getConnectedBluetoothDevice() != null) {
                            BluetoothDataHandler.getInstance().stopBluetooth();
                            if (ntripService != null && ntripService.isRunning()) {
                                ntripService.stopStreaming();
                            }
                        }
                        onNewGPSLocation(null);
                        break;
                    }
                    case "id:dc:locator:connect": {
                        connectLastLocatorDevice();
                        break;
                    }
                    case "id:dc:locator:disconnect": {
                        if (bleManager.isConnectedCategory("Locator")) {
                            bleManager.disconnectCategory("Locator");
                        }
                        if (BluetoothDataHandler.getInstance().isBluetoothLocatorUp() && BluetoothDataHandler.getInstance().getConnectedBluetoothLocatorDevice() != null) {
                            BluetoothDataHandler.getInstance().stopBluetoothLocator();
                        }
                        // This second check covers a locator in state 1 with no connected device.
                        // The check above needs a connected device and so skips that case.
                        if (BluetoothDataHandler.getInstance().isBluetoothLocatorUp() && BluetoothDataHandler.getInstance().getBluetoothLocatorState() == 1) {
                            BluetoothDataHandler.getInstance().stopBluetoothLocator();
                        }
                        onNewGPSLocation(null);
                        break;
                    }
                    case "id:options": {
                        // While RTK is requested, this entry sends an NMEA request and clears the
                        // flag. Otherwise it opens the RTK dialog through requestRTK.
                        if (rtkRequested) {
                            BluetoothDataHandler.getInstance().requestNMEAData();
                            rtkRequested = false;
                        }
                        else requestRTK();
                        break;
                    }case "id:nmea": {
                        BluetoothDataHandler.getInstance().requestNMEAData();
                        break;
                    }

                }
            }
        });

        deviceConnectivityStatusBar.show(v);
    }

    //region DeviceConnectionStatus
    private void changeDeviceConnectivityStatus() {

        // Views may only be touched on the UI thread, so the icon update is posted there. That
        // lets this be called from any thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Checked in order, and any live connection shows green: BLE devices, then the
                // classic GPS link, then a connected locator, then a locator in state 1.
                if (bleManager != null && bleManager.isActiveDevices()) {
                    ImageView iv = findViewById(R.id.MapActionRight2Icon);
                    iv.setImageResource(R.drawable.ic_device_connectivity_green);
                } else if(BluetoothDataHandler.getInstance().isBluetoothUp() && BluetoothDataHandler.getInstance().getConnectedBluetoothDevice()!= null){
                    ImageView iv = findViewById(R.id.MapActionRight2Icon);
                    iv.setImageResource(R.drawable.ic_device_connectivity_green);
                }
                else if(BluetoothDataHandler.getInstance().isBluetoothLocatorUp() && BluetoothDataHandler.getInstance().getConnectedBluetoothLocatorDevice()!= null){
                    ImageView iv = findViewById(R.id.MapActionRight2Icon);
                    iv.setImageResource(R.drawable.ic_device_connectivity_green);
                }
                else if(BluetoothDataHandler.getInstance().isBluetoothLocatorUp() && BluetoothDataHandler.getInstance().getBluetoothLocatorState()==1){
                    ImageView iv = findViewById(R.id.MapActionRight2Icon);
                    iv.setImageResource(R.drawable.ic_device_connectivity_green);
                }
                else {
                    String lastConnectedDeviceType = PreferenceHelper.getString(ActCydania.this, "KEY_LAST_GPS_CONNECTION_TYPE_KEY");
                    // The stored value must be exactly the name of a ConnectionType constant. Enum
                    // valueOf throws IllegalArgumentException for any other non-empty string, so
                    // nothing but constant names may be saved under this key.
                    if (!lastConnectedDeviceType.isEmpty()) {
                        ActDeviceConnectivity.ConnectionType lastConnectionType = ActDeviceConnectivity.ConnectionType.valueOf(lastConnectedDeviceType);
                        // With no live link at all, these two saved connection types still show
                        // the green icon. Every other saved type, and an empty preference, shows
                        // white.
                        if (lastConnectionType == ActDeviceConnectivity.ConnectionType.PPM || lastConnectionType == ActDeviceConnectivity.ConnectionType.Trimble) {
                            ImageView iv = findViewById(R.id.MapActionRight2Icon);
                            iv.setImageResource(R.drawable.ic_device_connectivity_green);
                        } else {
                            ImageView iv = findViewById(R.id.MapActionRight2Icon);
                            iv.setImageResource(R.drawable.ic_device_connectivity_white);
                        }
                    } else {
                        ImageView iv = findViewById(R.id.MapActionRight2Icon);
                        iv.setImageResource(R.drawable.ic_device_connectivity_white);
                    }
                }
            }
        });
    }

    /**
     * Displays different Bluetooth Status Menu.
     *
     * @param v View, where the Menu will be displayed.
     */
    private void showBluetoothMenu(View v, boolean locator) {

        // On Android 12 (S) and later, both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted.
        // If either is missing, a permission explanation is shown and no menu opens. The user has
        // to tap again after granting.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S &&
                !PermissionHelper.checkAndRequestPermissions(this,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                )
        ) {

            PermissionInfoRequestHelper.getInstance().showPermissionRequestDialog(ActCydania.this, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
            return;
        }
        if (locator) {

            if (BluetoothDataHandler.getInstance().isBluetoothLocatorUp()) {
                if (BluetoothDataHandler.getInstance().getBluetoothLocatorState() == 1){
                    showListeningMode(v);

                }
                else showBluetoothNotConnectedMenu(v, locator);
            }
            else {

                // With the adapter off, confirming the info dialog starts the system
                // enable-Bluetooth request. Its result comes back under request code 565.
                if (!BluetoothService.isBluetoothEnabled()) {

                    GeneralDialogs.InfoDialog infoDialog = GeneralDialogs.InfoDialog.newInstance(new GeneralDialogs.IInfoListener() {
                        @Override
                        public void onInfoConfirmed() {

                            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBTIntent, 565);
                        }

                        @Override
                        public void onInfoDismissed() {

                        }
                    });
                    infoDialog.setHeaderText(getCustomString(R.string.MENU_INFO));
                    infoDialog.setInfoText(getCustomString(R.string.BT_NOTENABLED));
                    infoDialog.setOkText(getCustomString(R.string.NFC_ACTIVATE));
                    infoDialog.show(getSupportFragmentManager(), "frag_enableBT");
                } else {
                    showBluetoothNotConnectedMenu(v, locator);
                }
            }
        } else {
            if (BluetoothDataHandler.getInstance().isBluetoothUp()) {

                // state 3: connected
                if (BluetoothDataHandler.getInstance().getBluetoothState() == 3) {

                    boolean isAttached = BluetoothDataHandler.getInstance().getStonex() != null;

                    QuickActionBar aboutBTBar = new QuickActionBar(this);

                    QuickAction qa = new QuickAction("id:about", BluetoothDataHandler.getInstance().getConnectedGNSSDeviceName());
                    qa.setClickable(false);
                    qa.setInfoStyle(true);
                    qa.setShowSeperator(true);
                    aboutBTBar.addQuickAction(qa);


                    qa = new QuickAction("id:finish", getCustomString(R.string.BT_DISCONNECT));
                    // The separator goes under Disconnect only when no RTK entry will be added.
                    qa.setShowSeperator(!isAttached);
                    aboutBTBar.addQuickAction(qa);

                    qa = new QuickAction("id:terminal", getCustomString(R.string.BT_TERMINAL));
                    qa.setShowSeperator(false);
                    aboutBTBar.addQuickAction(qa);


                    if (isAttached) {
                        qa = new QuickAction("id:options", getCustomString(rtkRequested ? R.string.BT_FINISH_RTK : R.string.BT_REQUEST_RTK));
                        qa.setShowSeperator(true);
                        aboutBTBar.addQuickAction(qa);
                    }

                    aboutBTBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

                        @Override
                        public void onQuickActionClicked(QuickActionWidget widget, int position) {

                            switch (widget.getQuickAction(position).getId()) {
                                // Besides disconnecting, this clears the stored last-connected
                                // device address. The connectivity-status menu's disconnect only
                                // stops Bluetooth and keeps the address.
                                case "id:finish":

                                    BluetoothDataHandler.getInstance().disconnectBluetooth();
                                    BluetoothDataHandler.getInstance().resetLastConnectedDeviceAddress(ActCydania.this);
                                    if (ntripService != null) {
                                        if (ntripService.isRunning()) {
                                            ntripService.stopStreaming();
                                        }
                                    }
                                    onNewGPSLocation(null);
                                    break;
                                case "id:terminal":

                                    showTerminal();

                                    break;
                                case "id:options": {
                                    if (rtkRequested) {
                                        BluetoothDataHandler.getInstance().requestNMEAData();
                                        rtkRequested = false;
                                    }
                                    else requestRTK();
                                    break;
                                }case "id:nmea": {
                                BluetoothDataHandler.getInstance().requestNMEAData();
                                break;
                            }
                                case "id:comment":

                                    PickerDialogHandler.TextPickerDialog textDialog = PickerDialogHandler.TextPickerDialog.newInstance(new PickerDialogHandler.OnTextPickedListener() {
                                        @Override
                                        public void onTextPicked(String pickedValue) {

                                            if (!StringHelpers.IsNullOrEmpty(pickedValue))
                                                BluetoothDataHandler.getInstance().writeBluetooth(pickedValue);
                                        }
                                    });

                                    textDialog.show(getSupportFragmentManager(), "frag_cmd_picker");

                                    break;

                            }

                        }
                    });
                    aboutBTBar.show(v);

                } else {
                    showBluetoothNotConnectedMenu(v, locator);
                }
            } else {
                if (!BluetoothService.isBluetoothEnabled()) {

                    GeneralDialogs.InfoDialog infoDialog = GeneralDialogs.InfoDialog.newInstance(new GeneralDialogs.IInfoListener() {
                        @Override
                        public void onInfoConfirmed() {

                            Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBTIntent, 565);
                        }

                        @Override
                        public void onInfoDismissed() {

                        }
                    });
                    infoDialog.setHeaderText(getCustomString(R.string.MENU_INFO));
                    infoDialog.setInfoText(getCustomString(R.string.BT_NOTENABLED));
                    infoDialog.setOkText(getCustomString(R.string.NFC_ACTIVATE));
                    infoDialog.show(getSupportFragmentManager(), "frag_enableBT");
                } else {
                    showBluetoothNotConnectedMenu(v, locator);
                }
            }

        }
    }

    private void showNtripMenu(View v) {

        List<NtripSettings> nSettingList = ntripService.getNtripSettingsForCurrentUser();
        // Built before the empty check because the setting editor below receives it as well.
        // Selecting a profile saves it as the active setting.
        final NtripProfilesDialog ntripProfilesDialog = NtripProfilesDialog.newInstance(ntripService.getActiveNtripSetting(), nSettingList, ntripService, new INtripSettingOnSelectListener() {
            @Override
            public void onSelect(NtripSettings model) {

                ntripService.saveActiveNtripSetting(model);
            }
        });


        // With no saved profiles the menu is skipped. A fresh NtripSettings goes straight into the
        // setting editor, which gets the profiles dialog built above.
        if (nSettingList == null || nSettingList.isEmpty()) {
            NtripSettingDialog settingDialog = NtripSettingDialog.newInstance(new NtripSettings(), -1, ntripService, ntripProfilesDialog);
            showDialogFragment(settingDialog, NtripSettingDialog.class.getName(), true);
            return;
        }

        final QuickActionBar aboutBTBar = new QuickActionBar(this);
        QuickAction qa;
        qa = new QuickAction("id:profiles", getCustomString(R.string.NTRIP_PROFILES));
        qa.setShowSeperator(true);
        aboutBTBar.addQuickAction(qa);
        // The label is fixed when the menu is built. If the stream state changes while the menu is
        // open, the label is out of date until it is reopened.
        aboutBTBar.addQuickAction(new QuickAction("id:connect", getCustomString(ntripService.isRunning() ? R.string.BT_DISCONNECT : R.string.BT_CONNECT)));

        aboutBTBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {

                switch (widget.getQuickAction(position).getId()) {

                    case "id:profiles":

                        showDialogFragment(ntripProfilesDialog, NtripProfilesDialog.class.getName(), true);
                        break;

                    case "id:connect": {

                        // Streaming starts only when two things hold: a GNSS device is connected
                        // over classic Bluetooth or BLE "GPS", and an active NTRIP setting exists.
                        // Otherwise an error dialog is shown and the click handler returns without
                        // starting.
                        if (!ntripService.isRunning()) {
                            if (!BluetoothDataHandler.getInstance().isDeviceConnected() && !bleManager.isConnectedCategory("GPS")) {
                                GeneralDialogs.AutoCloseDialog dialog = GeneralDialogs.AutoCloseDialog.newErrorDialog(getCustomString(R.string.RTK_CORRECTION), getCustomString(R.string.GNSS_DEVICE_NOT_CONNECTED_MSG), getCustomString(R.string.T_OK));
                                showDialogFragment(dialog, "dialog_gnss_not_connected", true);
                                return;
                            }

                            if (ntripService.getActiveNtripSetting() == null) {
                                GeneralDialogs.AutoCloseDialog dialog = GeneralDialogs.AutoCloseDialog.newErrorDialog(getCustomString(R.string.RTK_CORRECTION), getCustomString(R.string.NTRIP_MSG_CANNOT_START_STREAMING_NO_ACTIVE), getCustomString(R.string.T_OK));
                                showDialogFragment(dialog, "dialog_gnss_not_connected", true);
                                // Only the missing-profile error is also spoken. Both errors use
                                // the same fragment tag.
                                ttsManager.speak(getCustomString(R.string.NTRIP_MSG_CANNOT_START_STREAMING_NO_ACTIVE));
                                return;
                            }

                            ntripService.startStreaming();
                        }
                        else ntripService.stopStreaming();

                    }
                }
            }
        });
        aboutBTBar.show(v);

    }

    /**
     * Displays a Menu containing the connected Bluetooth locator device and a button to finish
     * the connection.
     *
     * @param v View, where the Menu will be displayed.
     */
    private void showListeningMode(View v) {

        QuickActionBar aboutBTBar = new QuickActionBar(this);

        QuickAction qa;
        String connectedDeviceName = BluetoothDataHandler.getInstance().getConnectedLocatorDeviceName();
        // Falls back to a generic Bluetooth label when the locator reports no name.
        if (TextUtils.isEmpty(connectedDeviceName)) {
            connectedDeviceName = getCustomString(R.string.DEVSTATBLUETOOTH);
        }
        qa = new QuickAction("id:about", connectedDeviceName);
        qa.setClickable(false);
        qa.setInfoStyle(true);

        aboutBTBar.addQuickAction(qa);
        qa = new QuickAction("id:details", getCustomString(R.string.CYDANIA_WAIT_4_CONNECTION) + "...");
        qa.setClickable(false);
        qa.setInfoStyle(true);
        qa.setShowSeperator(true);
        aboutBTBar.addQuickAction(qa);

        qa = new QuickAction("id:terminal", getCustomString(R.string.BT_TERMINAL));
        qa.setShowSeperator(false);
        aboutBTBar.addQuickAction(qa);


        qa = new QuickAction("id:finish", getCustomString(R.string.Menu_Beenden));
        qa.setShowSeperator(false);
        aboutBTBar.addQuickAction(qa);


        aboutBTBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {

                switch (widget.getQuickAction(position).getId()) {

                    case "id:finish":

                        // Stops only the locator link. The GPS link and any NTRIP stream are left
                        // running.
                        BluetoothDataHandler.getInstance().stopBluetoothLocator();
                        break;

                    case "id:terminal":

                        showTerminal();
                        break;

                }
            }
        });

        aboutBTBar.show(v);
    }
    //endregion

    private void requestRTK() {

        // Does nothing when no device is attached, so the dialog is never shown in that case.
        if (BluetoothDataHandler.getInstance().getStonex() == null) return;

        NTRIPInfoDialog niDialog = NTRIPInfoDialog.newInstance(this);
        showDialogFragment(niDialog, "frag_stonex_config");
    }

}
