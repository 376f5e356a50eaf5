/*
 * Singleton that owns two Bluetooth channels, a main one for GNSS/position devices (btService with
 * btHandler) and a locator one (btLocatorService with btLocatorHandler), and a registry of device
 * objects keyed by Type name. startUpBluetooth must run first, since it creates both services and
 * handlers that later calls use without null checks. initBluetoothForCurrentDevice builds a device
 * object per Type, wires the caller's listener, stores its connect/listen mode in preferences and
 * registers it; getGeoDevice returns a registered one or builds it. setEnabledDevices splits the
 * enabled types into GNSS and locator lists, which the stop methods and name lookups rely on.
 * Stonex commands and self-rescheduling status polls all write through writeBluetooth on the main
 * service.
 */
package cydania.g360.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.bluetooth.AbstractBluetoothGeoDevice.Type;
import cydania.g360.data.project.ProjectView;
import cydania.g360.cydania.bluetooth.AbstractBluetoothDataCollector;
import cydania.g360.cydania.bluetooth.AbstractBluetoothPositionProvider;
import cydania.g360.cydania.bluetooth.BluetoothMessageHandler;
import cydania.g360.cydania.bluetooth.DigiCat;
import cydania.g360.cydania.bluetooth.GenericNMEA;
import cydania.g360.cydania.bluetooth.GpsServer;
import cydania.g360.cydania.bluetooth.RD8000;
import cydania.g360.cydania.bluetooth.Stonex;
import cydania.g360.cydania.bluetooth.TPS;
import cydania.g360.cydania.bluetooth.Ultra;
import cydania.g360.cydania.bluetooth.VLocPro2;
import cydania.g360.cydania.bluetooth.VLocPro3;
import cydania.g360.cydania.bluetooth.stonex.RTKSettings;
import cydania.g360.cydania.bluetooth.stonex.StonexCommands.COMMAND_DICTIONARY;
import cydania.g360.cydania.bluetooth.vLoc3RTKPro;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.util.CollectionHelper;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.Logger;
import cydania.g360.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static cydania.g360.activities.ActMoment.getCustomString;

public class BluetoothDataHandler {

    /**
     * Preference keys written by updateBTDeviceSetting: connect-mode device names go under
     * BT_DEVICE, listen-mode device names under BT_LOCATOR_DEVICE.
     */
    public static final String BT_DEVICE = "geoBTdevice";
    public static final String BT_LOCATOR_DEVICE = "geoBTLocatorDevice";

    /**
     * Mode values kept in btMode and returned by getBtModeForDevice; RD8000, ULTRA,
     * RD8200SG_LOCATOR and GPSSERVICE map to listen, every other type to connect.
     */
    public static final int BT_MODE_LISTEN = 1000;
    public static final int BT_MODE_CONNECT = 1001;

    /**
     * Created on the first getInstance call and kept for the process lifetime.
     */
    private static BluetoothDataHandler instance;
    private static final String TAG = BluetoothDataHandler.class.getSimpleName().toUpperCase();

    /**
     * Created only in startUpBluetooth; btHandler also hosts the delayed Stonex polling Runnables,
     * so those are skipped while it is null.
     */
    private BluetoothMessageHandler btHandler, btLocatorHandler;
    private BluetoothService btService, btLocatorService;

    /**
     * Last mode chosen in updateBTDeviceSetting, read back by getBtMode.
     */
    private int btMode;

    /**
     * Target for sendCommandWithDelay's posted writes.
     */
    private Handler handler;

    // region Stonex BT ----------------------------------------
    private final Runnable requestName = new Runnable() {
        @Override
        public void run() {
            // Sends six GET queries in order on the main channel; each writeBluetooth result is
            // ignored, so one failed write does not stop the later ones.
            getInstance().writeBluetooth("GET," + COMMAND_DICTIONARY.DEVICE$INFO$MODEL.command());
            getInstance().writeBluetooth("GET," + COMMAND_DICTIONARY.ANTENNA$H.command());
            getInstance().writeBluetooth("GET," + COMMAND_DICTIONARY.ANTENNA$HL1.command());
            getInstance().writeBluetooth("GET," + COMMAND_DICTIONARY.ANTENNA$TYPE.command());
            getInstance().writeBluetooth("GET," + COMMAND_DICTIONARY.SENSOR$INFO$MODEL.command());
            getInstance().writeBluetooth("GET," + COMMAND_DICTIONARY.DEVICE$INFO$SERIAL.command());
        }
    };

    /**
     * Posts a single write of command after delay milliseconds; unlike the polling Runnables it
     * does not reschedule itself.
     */
    private void sendCommandWithDelay(final String command, long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                writeBluetooth(command);
            }
        }, delay);
    }

    /**
     * Posted once by initUltra() with a 200 ms delay and writes one fixed command on the main
     * channel.
     */
    private final Runnable initUltra = new Runnable() {
        @Override
        public void run() {
            getInstance().writeBluetooth("$UGAGP,1");
        }
    };

    /**
     * 60000 ms, so power level is queried once a minute.
     */
    public static final int STONEX_BATTERY_INTERVAL = 60000;
    /**
     * Restarted by startRequestingStonexPowerLevel; once a write returns false (for example
     * because btService is null) the loop ends and must be started again.
     */
    private final Runnable batteryLevelRunnable = new Runnable() {
        @Override
        public void run() {
            // sending request for battery level to Stonex, repeated while writing succeeds
            if (getInstance().writeBluetooth("GET," + COMMAND_DICTIONARY.DEVICE$POWER_LEVEL.command())) {
                if (btHandler != null)
                    btHandler.postDelayed(batteryLevelRunnable, STONEX_BATTERY_INTERVAL);
            }
        }
    };

    /**
     * 5000 ms between signal-level queries.
     */
    public static final int STONEX_SIGNAL_INTERVAL = 5000;
    /**
     * Same self-rescheduling pattern as batteryLevelRunnable; stopRequestingStonexSignalLevel
     * removes the pending post and so ends the loop.
     */
    private final Runnable signalLevelRunnable = new Runnable() {
        @Override
        public void run() {
            // sending request for signal level to Stonex
            if (getInstance().writeBluetooth("GET," + COMMAND_DICTIONARY.NETWORK$SIGNAL_LEVEL.command())) {
                if (btHandler != null)
                    btHandler.postDelayed(signalLevelRunnable, STONEX_SIGNAL_INTERVAL);
            }
        }
    };

    /**
     * 4000 ms between device-status queries.
     */
    public static final int STONEX_DEVICE_STATUS_INTERVAL = 4000;
    /**
     * Polls device status while writes succeed; stopRequestingStonexDeviceStatus cancels the
     * pending post.
     */
    private final Runnable deviceStatusRunable = new Runnable() {
        @Override
        public void run() {
            // sending request for device status to Stonex
            if (getInstance().writeBluetooth("GET," + COMMAND_DICTIONARY.DEVICE$STATUS.command())) {
                if (btHandler != null)
                    btHandler.postDelayed(deviceStatusRunable, STONEX_DEVICE_STATUS_INTERVAL);
            }
        }
    };

    /**
     * 2000 ms between network-status queries.
     */
    public static final int STONEX_NETWORK_STATUS_INTERVAL = 2000;
    /**
     * Polls network status while writes succeed; stopRequestingStonexNetworkStatus cancels the
     * pending post.
     */
    private final Runnable netowrkStatusRunable = new Runnable() {
        @Override
        public void run() {
            // sending request for network status to Stonex
            if (getInstance().writeBluetooth("GET," + COMMAND_DICTIONARY.NETWORK$STATUS.command())) {
                if (btHandler != null)
                    btHandler.postDelayed(netowrkStatusRunable, STONEX_NETWORK_STATUS_INTERVAL);
            }
        }
    };

    /**
     * Queries the sensor model every 60000 ms for as long as writes succeed and btHandler exists.
     */
    private final Runnable sensorInfoRunnable = new Runnable() {
        @Override
        public void run() {
            // sending request for sensor info to Stonex
            if (getInstance().writeBluetooth("GET," + COMMAND_DICTIONARY.SENSOR$INFO$MODEL.command())) {
                if (btHandler != null)
                    btHandler.postDelayed(sensorInfoRunnable, 60000);
            }
        }
    };

    //region available geoDevices
    private final Map<String, AbstractBluetoothGeoDevice> geoDeviceMap = new HashMap<>();
    /**
     * All types from the last setEnabledDevices call; isTrimbleActive and isPpmActive scan this
     * list, while geoDeviceMap above holds the built device objects keyed by type name.
     */
    private List<Type> enabledDevices = new ArrayList<>();
    /**
     * GNSS subset of enabledDevices, in the order fixed by getAvailableGNSSDevices.
     */
    private List<Type> enabledGNSSDevices = new ArrayList<>();
    /**
     * Locator subset of enabledDevices, in the order fixed by getAvailableLocatorDevices.
     */
    private List<Type> enabledLocators = new ArrayList<>();

    /**
     * Private so getInstance is the only way to obtain the handler.
     */
    private BluetoothDataHandler() {
    }

    public static BluetoothDataHandler getInstance() {
        if (instance == null)
            instance = new BluetoothDataHandler();
        return instance;
    }

    /**
     * The context itself must implement BluetoothDeviceStateListener, otherwise the cast throws
     * ClassCastException.
     */
    public void startUpBluetooth(Context context) {
        startUpBluetooth(context, (BluetoothDeviceStateListener) context);
    }

    /**
     * Each service and its handler are built only when that service is null, so a repeated call
     * keeps the first listener; after stopBluetooth or stopBluetoothLocator nulls a service, the
     * next call builds a fresh pair for it. The third constructor argument is false for the main
     * service and true for the locator service.
     */
    public void startUpBluetooth(Context context, BluetoothDeviceStateListener listener) {
        if (btService == null) {
            btHandler = new BluetoothMessageHandler(context);
            btHandler.setListener(listener);
            btService =
                    new BluetoothService(context.getApplicationContext(), btHandler, false);
        }

        if (btLocatorService == null) {
            btLocatorHandler = new BluetoothMessageHandler(context);
            btLocatorHandler.setListener(listener);
            btLocatorService =
                    new BluetoothService(context.getApplicationContext(), btLocatorHandler, true);
        }
    }

    /**
     * true selects the locator list, false the GNSS list; both are the stored lists, not copies.
     */
    public List<Type> getEnabledDevices(boolean btLocator) {
        return btLocator ? getEnabledLocators() : getEnabledGNSSDevices();
    }

    public List<Type> getEnabledGNSSDevices() {
        return enabledGNSSDevices;
    }

    public List<Type> getEnabledLocators() {
        return enabledLocators;
    }

    /**
     * Keeps only the fixed GNSS targets present in the input, so output order follows the target
     * list and duplicates collapse; for input [TPS, RD8000, NMEA] the result is [NMEA, TPS].
     * UNSELECTED appears only if the input contains it.
     */
    public List<Type> getAvailableGNSSDevices(List<Type> allEnabledDevices) {
        List<Type> targets = new ArrayList<>();
        targets.add(Type.UNSELECTED);
        targets.add(Type.NMEA);
        targets.add(Type.STONEX);
        targets.add(Type.VLOCPRO3RTK);
        targets.add(Type.RD8200SG);
        targets.add(Type.TPS);
        targets.add(Type.TRIMBLE);
        targets.add(Type.PPM);

        List<Type> enabled = new ArrayList<>();

        for (Type target : targets) {
            if (allEnabledDevices.contains(target))
                enabled.add(target);
        }

        return enabled;
    }

    /**
     * Same filter for locator types; input [ULTRA, STONEX, RD8000] gives [RD8000, ULTRA].
     */
    public List<Type> getAvailableLocatorDevices(List<Type> allEnabledDevices) {
        List<Type> targets = new ArrayList<>();
        targets.add(Type.UNSELECTED);
        targets.add(Type.RD8000);
        targets.add(Type.RD8200SG_LOCATOR);
        targets.add(Type.DIGICAT);
        targets.add(Type.ULTRA);
        targets.add(Type.VLOCPRO2);
        targets.add(Type.VLOCPRO3);
        targets.add(Type.GPSSERVICE);

        List<Type> enabled = new ArrayList<>();

        for (Type target : targets) {
            if (allEnabledDevices.contains(target))
                enabled.add(target);
        }

        return enabled;
    }

    /**
     * "*" enables every Type value; otherwise only the whole string is trimmed before splitting on
     * commas, and each piece goes to Type.parseFromArray as split. Both derived lists are rebuilt
     * each call, so a string naming NMEA and RD8000 yields GNSS [NMEA] and locators [RD8000] if
     * those names parse.
     */
    public void setEnabledDevices(String activeDevices) {

        if (activeDevices.equals("*")) {
            this.enabledDevices = CollectionHelper.toList(Type.values());
        } else {
            String[] items = activeDevices.trim().split(",");
            this.enabledDevices = Type.parseFromArray(items);
        }
        enabledGNSSDevices = getAvailableGNSSDevices(enabledDevices);
        enabledLocators = getAvailableLocatorDevices(enabledDevices);
    }

    /**
     * Substring test on lowercased readable names, so any enabled type whose readable name
     * contains Trimble's readable name also counts.
     */
    public boolean isTrimbleActive() {
        for (Type dev : enabledDevices) {
            String strDevice = dev.getReadableName().toLowerCase();
            if (strDevice.contains(Type.TRIMBLE.getReadableName().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same substring test as isTrimbleActive, against PPM's readable name.
     */
    public boolean isPpmActive() {
        for (Type dev : enabledDevices) {
            String strDevice = dev.getReadableName().toLowerCase();
            if (strDevice.contains(Type.PPM.getReadableName().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the registered device unchanged when the type's name is already a key, so listener
     * and settings are not reapplied. Types outside the switch, such as UNSELECTED, TRIMBLE, PPM
     * or RD8200SG, leave geoDevice null, register nothing and return null. Registration uses the
     * built object's own getType(), so the early-return check only hits when that matches the
     * requested type.
     */
    public AbstractBluetoothGeoDevice initBluetoothForCurrentDevice(Context context, Type type, BluetoothDeviceStateListener listener) {

        AbstractBluetoothGeoDevice geoDevice = null;
        AbstractBluetoothDataCollector dataCollectorDevice = null;

        if (geoDeviceMap.containsKey(type.name()))
            return getGeoDevice(type);

        ProjectView projectView;
        switch (type) {
            case STONEX:
                projectView = GeoDataHandler.getInstance().getCurrentProjectView();
                // With no current project the geoid flag is false.
                boolean addGeoid = projectView != null && projectView.shouldAddGeoid(context);
                Stonex stonex = (Stonex) (geoDevice = new Stonex(addGeoid));

                // Tilt use defaults to off and the maximum tilt angle to 60.0 when the preferences
                // are unset.
                stonex.setCalculateTiltDataPosition(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TILT_DATA_ENABLED", false));
                stonex.setAntennaHeight(GeoDataHandler.getCurrentAntennaHeight(context));
                stonex.setMaxTiltLevel(PreferenceManager.getDefaultSharedPreferences(context).getFloat("TILT_ANGLE_MAX", 60.0f));

                // Without a location listener only an error is logged; the device is still
                // registered below.
                if (listener instanceof BluetoothDeviceStateListener.OnBTLocationChangedListener)
                    stonex.setListener((BluetoothDeviceStateListener.OnBTLocationChangedListener) listener);
                else
                    Log.e(TAG, "Error on initiating STONEX Device - no listener class given!");

                // Stonex uses the main channel in connect mode.
                updateBTDeviceSetting(context, type.name(), BT_MODE_CONNECT);
                break;

            case RD8200SG_LOCATOR:
            case RD8000:
                // RD8200SG_LOCATOR falls through, so both types build an RD8000 object and record
                // listen mode under the locator preference key.
                updateBTDeviceSetting(context, type.name(), BT_MODE_LISTEN);

                RD8000 rd8000 = new RD8000();
                if (context != null) {
                    // Raw device-input logging defaults to off.
                    boolean logEnabled = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("GEO_LOG_DEVICEINPUT", false);
                    rd8000.setDoDeviceLog(logEnabled);
                }

                geoDevice = rd8000;

                if (listener instanceof BluetoothDeviceStateListener.OnDataCollectedListener)
                    rd8000.setCollectedListener((BluetoothDeviceStateListener.OnDataCollectedListener) listener);
                else
                    Log.e(TAG, "Error on initiating RD8000 Device - no listener class given!");

                // Needs startUpBluetooth to have run, because btLocatorService is dereferenced
                // here.
                btLocatorService.start();

                // The "..." suffix is appended to the localized waiting text.
                Toast.makeText(context, getCustomString(context, R.string.CYDANIA_WAIT_4_CONNECTION) + "...", Toast.LENGTH_LONG).show();
                break;

            case GPSSERVICE:
                // GPS server gets listen mode and a started locator service but no listener
                // wiring.
                updateBTDeviceSetting(context, type.name(), BT_MODE_LISTEN);
                btLocatorService.start();
                Toast.makeText(context, getCustomString(context, R.string.CYDANIA_WAIT_4_CONNECTION) + "...", Toast.LENGTH_LONG).show();

                geoDevice = new GpsServer();
                break;

            case DIGICAT:
            case ULTRA:
            case VLOCPRO2:
            case VLOCPRO3:
            case VLOCPRO3RTK:

                // Exactly one of these checks matches, so dataCollectorDevice is non-null when the
                // listener is attached below.
                if (type == Type.DIGICAT)
                    geoDevice = (dataCollectorDevice = new DigiCat());

                if (type == Type.ULTRA)
                    geoDevice = (dataCollectorDevice = new Ultra());

                if (type == Type.VLOCPRO2)
                    geoDevice = (dataCollectorDevice = new VLocPro2());

                if (type == Type.VLOCPRO3)
                    geoDevice = (dataCollectorDevice = new VLocPro3());

                // Besides the data collector, builds a GenericNMEA position device and puts it
                // straight into geoDeviceMap under that device's own type name, so the RTK locator
                // and an NMEA position source are registered together.
                if (type == Type.VLOCPRO3RTK) {

                    vLoc3RTKPro rtkVLocDevice = new vLoc3RTKPro();
                    geoDevice = (dataCollectorDevice = rtkVLocDevice);

                    ProjectView view = GeoDataHandler.getInstance().getCurrentProjectView();
                    GenericNMEA nmeaDevice = new GenericNMEA(view != null && view.shouldAddGeoid(context));

                    if (listener instanceof BluetoothDeviceStateListener.OnBTLocationChangedListener) {
                        nmeaDevice.setListener((BluetoothDeviceStateListener.OnBTLocationChangedListener) listener);
                    }
                    geoDeviceMap.put(nmeaDevice.getType().name(), nmeaDevice);
                }

                // A listener lacking OnDataCollectedListener only produces a log line naming the
                // type.
                if (listener instanceof BluetoothDeviceStateListener.OnDataCollectedListener) {
                    dataCollectorDevice.setCollectedListener((BluetoothDeviceStateListener.OnDataCollectedListener) listener);
                } else
                    Log.e(TAG, String.format("Error on initiating %s Device - no listener class given!", new Object[]{type.name()}));


                updateBTDeviceSetting(context, type.name(), BT_MODE_CONNECT);
                break;

            case TPS:
            case NMEA:
                // Stays null without a current project; only TPS receives it.
                String epsgCode = null;

                // adding/subtracting geoid height
                projectView = GeoDataHandler.getInstance().getCurrentProjectView();
                if (projectView != null) {
                    epsgCode = projectView.getEpsg_CodeString();
                }

                GenericNMEA nmeaDevice;

                // TPS is assigned to a GenericNMEA variable, so the listener wiring below serves
                // both branches.
                if (type == Type.TPS)
                    geoDevice = nmeaDevice = new TPS(
                            epsgCode,
                            (projectView != null && projectView.shouldAddGeoid(context))
                    );
                else // GENERIC NMEA
                    geoDevice = nmeaDevice = new GenericNMEA(
                            projectView != null && projectView.shouldAddGeoid(context)
                    );


                if (listener instanceof BluetoothDeviceStateListener.OnBTLocationChangedListener)
                    nmeaDevice.setListener((BluetoothDeviceStateListener.OnBTLocationChangedListener) listener);
                else
                    Log.e(TAG, "Error on initiating NMEA Device - no listener class given!");

                updateBTDeviceSetting(context, type.name(), BT_MODE_CONNECT);
                break;
        }

        // A null geoDevice means the type was not handled and nothing is registered.
        if (geoDevice != null)
            geoDeviceMap.put(geoDevice.getType().name(), geoDevice);

        return geoDevice;
    }


    /**
     * Picks a position source by priority: a registered Stonex, then a registered TPS, then NMEA,
     * which is the only one built on demand via getGeoDevice.
     */
    public AbstractBluetoothGeoDevice getRegisteredNMEADevice(Context context, BluetoothDeviceStateListener listener) {

        // sending NMEA from STONEX?
        Stonex stonex = getStonex();
        if (stonex != null)
            return stonex;

        AbstractBluetoothGeoDevice device = getGeoDevice(Type.TPS);
        if (device != null)
            return device;

        device = getGeoDevice(context, Type.NMEA, listener);
        return device;
    }


    // region BT Live Data stuff ---------------------------------------------------------
    private void updateBTDeviceSetting(Context context, String deviceName, int btMode) {
        // A btMode of -1 means look the mode up by device name; the preference key is picked from
        // the argument, so -1 stores under BT_DEVICE. Any exception is only logged, leaving btMode
        // and the preference possibly unchanged.
        try {
            this.btMode = btMode != -1
                    ? btMode
                    : getBtModeForDevice(context, deviceName);

            String property = btMode == BT_MODE_LISTEN ? BT_LOCATOR_DEVICE : BT_DEVICE;
            PreferenceHelper.saveString(context, property, deviceName);
        } catch (Exception e) {
            Logger.warning(TAG, "Could not set BT-Mode! Message: " + e.getLocalizedMessage());
        }
    }

    // region Bluetooth
    private int getBtModeForDevice(Context context, String deviceName) {
        // Unknown names fall back to connect mode.
        Type device = Type.getTypeByName(deviceName);
        return device == null ? BT_MODE_CONNECT : getBtModeForDevice(device);
    }

    public int getBtModeForDevice(Type device) {
        switch (device) {
            case RD8000:
            case ULTRA:
            case RD8200SG_LOCATOR:
            case GPSSERVICE:
                return BT_MODE_LISTEN;
            default:
                return BT_MODE_CONNECT;
        }
    }

    public boolean isBluetoothUp() {
        // Requires both an existing service and its registered state.
        return btService != null && btService.isRegistered();
    }

    public boolean isBluetoothLocatorUp() {
        return btLocatorService != null && btLocatorService.isRegistered();
    }

    /**
     * Returns false when no main service exists; the Stonex polling Runnables use this result to
     * stop rescheduling.
     */
    public boolean writeBluetooth(String cmd) {
        if (btService != null)
            return btService.write(cmd);

        return false;
    }

    /**
     * No null check, so this must follow startUpBluetooth and precede stopBluetooth.
     */
    public BluetoothDevice getConnectedBluetoothDevice() {
        return btService.getConnectedDevice();
    }

    public BluetoothDevice getConnectedBluetoothLocatorDevice() {
        return btLocatorService.getConnectedDevice();
    }

    /**
     * Sends the whole list through the main service in one call; btService must not be null.
     */
    private void writeBluetoothSequence(List<String> cmds) {
        btService.writeSequence(cmds);
    }

    /**
     * Stops and drops the main service and removes the registry entries of every enabled GNSS
     * type; locator entries and any entries under other names remain.
     */
    public void stopBluetooth() {
        if (btService != null) {
            btService.stop();
            btService = null;
        }

        for (Type type : getEnabledGNSSDevices())
            geoDeviceMap.remove(type.name());

        Log.d("Test", "geoDeviceMap size " + geoDeviceMap.size());
    }

    /**
     * Locator counterpart of stopBluetooth: removes entries of enabled locator types only.
     */
    public void stopBluetoothLocator() {
        if (btLocatorService != null) {
            btLocatorService.stop();
            btLocatorService = null;
        }

        for (Type type : getEnabledLocators())
            geoDeviceMap.remove(type.name());

        Log.d("Test", "geoDeviceMap size " + geoDeviceMap.size());
    }


    /**
     * Empties the registry without stopping either service.
     */
    public void clearConnectedDevices() {
        geoDeviceMap.clear();
    }

    /**
     * Acts only when a main service exists but is not registered: rebinds it, then reconnects
     * using the given device string.
     */
    public void checkBluetoothRebind(String device) {
        if (btService != null && !btService.isRegistered()) {
            btService.rebind();
            btService.connectLastBondDevice(device);
        }
    }

    public int getBluetoothState() {
        // 0 when no main service exists; otherwise the service's own state value.
        return btService == null ? 0 : btService.getState();
    }

    public int getBluetoothLocatorState() {
        // 0 when no locator service exists.
        return btLocatorService == null ? 0 : btLocatorService.getState();
    }

    public BluetoothService getBluetoothService() {
        return this.btService;
    }

    public BluetoothService getBluetoothLocatorService() {
        return this.btLocatorService;
    }

    /**
     * No null check; valid only while the main service exists.
     */
    public void disconnectBluetooth() {
        this.btService.disconnect();
    }

    public void disconnectBluetoothLocator() {
        this.btLocatorService.disconnect();
    }


    // region STONEX stuff --------------------------------------------------------
    public Stonex getStonex() {
        // Null when no STONEX entry is registered.
        return (Stonex) getGeoDevice(Type.STONEX);
    }

    /**
     * Returns false without a main service. Otherwise a Stonex must be registered; an empty or
     * null RTK command list shows a toast and returns false, else the commands are sent followed
     * by a network reconnect.
     */
    public boolean requestRTKData(Context context) {
        if (this.btService == null)
            return false;

        Stonex stonex = getStonex();
        List<String> cmds = stonex.getNtrip().buildRTKCmds(true);

        if (EntityHelper.listIsNullOrEmpty(cmds)) {
            Toast.makeText(context, R.string.SPECIFIY_NTRIP_PROFILES, Toast.LENGTH_SHORT).show();
            return false;
        }

        writeBluetoothSequence(cmds);
        writeBluetooth(
                "SET," + COMMAND_DICTIONARY.NETWORK$RECONNECT.command()
        );

        return true;
    }

    public void requestNMEAData() {
        requestNMEAData(getStonex());
    }

    /**
     * Order matters: all logs are stopped, the network connection is dropped, then the Stonex's
     * log commands are sent. Returns false without a main service.
     */
    public boolean requestNMEAData(Stonex stonex) {

        if (this.btService == null)
            return false;

        stopNMEAData(stonex);

        // turning off all connections
        writeBluetooth(
                "SET," + COMMAND_DICTIONARY.NETWORK$DISCONNECT.command()
        );

        List<String> cmds = stonex.getNtrip().buildLogCmds();
        writeBluetoothSequence(cmds);

        return true;
    }

    /**
     * Sends the stop-all-logs command; returns false only when no main service exists.
     */
    public boolean stopNMEAData(Stonex stonex) {

        if (this.btService == null)
            return false;

        // stopping all logs
        writeBluetooth(
                COMMAND_DICTIONARY.UNLOGALL.command()
        );

        return true;
    }


    /**
     * Does nothing without a registered Stonex; builds RTK commands from the JSON settings, sends
     * them, then asks for the mount point list.
     */
    public void requestMountPoints(String rtkJson) {
        Stonex stonex = getStonex();
        if (stonex == null)
            return;

        RTKSettings rtkSettings = RTKSettings.fromJsonString(rtkJson);
        List<String> cmds = stonex.getNtrip().buildRTKCmds(rtkSettings, true);
        writeBluetoothSequence(cmds);

        writeBluetooth(
                "GET," + COMMAND_DICTIONARY.NETWORK$MOUNTPOINTLIST.command()
        );
    }


    // region Device register stuff -------------------------------
    public AbstractBluetoothGeoDevice getGeoDevice(Type type) {
        // Null when the type has no registry entry.
        return geoDeviceMap.get(type.name());
    }

    /**
     * A registered position provider gets its geoid flag refreshed from the current project, if
     * any, before being returned; an unregistered type is built via initBluetoothForCurrentDevice,
     * which may return null.
     */
    public AbstractBluetoothGeoDevice getGeoDevice(Context context, Type type, BluetoothDeviceStateListener listener) {
        String key = type.name();
        AbstractBluetoothGeoDevice device;

        if (geoDeviceMap.containsKey(key)) {
            device = geoDeviceMap.get(key);
            if (device instanceof AbstractBluetoothPositionProvider && GeoDataHandler.getInstance().getCurrentProjectView() != null) {
                AbstractBluetoothPositionProvider positionProvider = (AbstractBluetoothPositionProvider) device;
                positionProvider.setAddGeoid(
                        GeoDataHandler.getInstance().getCurrentProjectView().shouldAddGeoid(context)
                );
            }
        } else
            device = initBluetoothForCurrentDevice(context, type, listener);

        return device;
    }

    public int getBtMode() {
        return this.btMode;
    }

    public Handler getBtHandler() {
        return this.btHandler;
    }

    public Handler getBtLocatorHandler() {
        return this.btLocatorHandler;
    }

    /**
     * Returns the name of a registry entry whose getName equals an enabled GNSS type's name;
     * HashMap iteration order decides which one when several match. Otherwise falls back to the
     * connected Bluetooth device's name, or "" when none.
     */
    public String getConnectedGNSSDeviceName() {

        List<Type> types = getEnabledGNSSDevices();
        for (AbstractBluetoothGeoDevice device : geoDeviceMap.values()) {
            for (Type type : types) {
                if (device.getName().equals(type.name()))
                    return device.getName();
            }
        }

        BluetoothDevice device = btService != null ? getConnectedBluetoothDevice() : null;
        if (device != null)
            return device.getName();
        else
            return "";
    }

    /**
     * Same lookup as getConnectedGNSSDeviceName, using the enabled locator types and the locator
     * service.
     */
    public String getConnectedLocatorDeviceName() {

        List<Type> types = getEnabledLocators();
        for (AbstractBluetoothGeoDevice device : geoDeviceMap.values()) {
            for (Type type : types) {
                if (device.getName().equals(type.name()))
                    return device.getName();
            }
        }

        BluetoothDevice device = btLocatorService != null ? getConnectedBluetoothLocatorDevice() : null;
        if (device != null)
            return device.getName();
        else
            return "";
    }

    /**
     * More than one registered device yields the localized multi-device text, exactly one yields
     * its name, and an empty registry falls back to the connected main device's name or "".
     */
    public String getConnectedDeviceName(Context context) {

        if (geoDeviceMap.size() > 1)
            return getCustomString(context, R.string.MULTI_BT_CONNECTED);

        if (geoDeviceMap.size() == 1 && geoDeviceMap.values().size() > 0) {
            AbstractBluetoothGeoDevice geoDevice = geoDeviceMap.values().iterator().next();
            return geoDevice.getName();
        }

        BluetoothDevice btDevice = btService != null ? getConnectedBluetoothDevice() : null;
        if (btDevice != null)
            return btDevice.getName();
        else
            return "";
    }

    /**
     * Short-circuits, so the state is read only after isBluetoothUp confirms the service exists;
     * the state must equal 3.
     */
    public boolean isDeviceConnected() {

        return isBluetoothUp()
                && getBluetoothService().getState() == 3
                && getConnectedBluetoothDevice() != null;
    }


    public String getLastConnectedDeviceAddress(Context context) {
        // "" when no address was saved.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("last_con_device", "");
    }

    public void setLastConnectedDeviceAddress(Context context) {
        // Requires a connected main device, otherwise getAddress is called on null.
        PreferenceHelper.saveString(context, "last_con_device", getConnectedBluetoothDevice().getAddress());
    }

    public String getLastConnectedLocatorDeviceAddress(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("last_loc_con_device", "");
    }

    public void setLastConnectedLocatorDeviceAddress(Context context, String address) {
        PreferenceHelper.saveString(context, "last_loc_con_device", address);
    }

    public void resetLastConnectedDeviceAddress(Context context) {
        // Clears only the main-device address; the locator address is kept.
        PreferenceHelper.saveString(context, "last_con_device", "");
    }

    // region signal level status
    public void startRequestingStonexSignalLevel() {
        // The first poll runs after 200 ms, later ones every STONEX_SIGNAL_INTERVAL; each extra
        // start call posts another chain, while removeCallbacks removes every pending post of this
        // Runnable.
        if (btHandler != null)
            btHandler.postDelayed(signalLevelRunnable, 200);
    }

    public void startRequestingStonexDeviceStatus() {
        // Starts the device-status loop after 200 ms.
        if (btHandler != null)
            btHandler.postDelayed(deviceStatusRunable, 200);
    }

    public void startRequestingStonexNetworkStatus() {
        // Starts the network-status loop after 200 ms.
        if (btHandler != null)
            btHandler.postDelayed(netowrkStatusRunable, 200);
    }

    public void stopRequestingStonexSignalLevel() {
        if (btHandler != null)
            btHandler.removeCallbacks(signalLevelRunnable);
    }

    public void stopRequestingStonexNetworkStatus() {
        if (btHandler != null)
            btHandler.removeCallbacks(netowrkStatusRunable);
    }

    public void stopRequestingStonexDeviceStatus() {
        if (btHandler != null)
            btHandler.removeCallbacks(deviceStatusRunable);
    }

    public void startRequestingStonexPowerLevel() {
        // Starts the power-level loop after 200 ms.
        if (btHandler != null)
            btHandler.postDelayed(batteryLevelRunnable, 200);
    }

    public void stopRequestingStonexPowerLevel() {
        if (btHandler != null)
            btHandler.removeCallbacks(batteryLevelRunnable);
    }

    public void requestStonexName() {
        // The name and antenna queries go out 1000 ms after this call.
        if (btHandler != null)
            btHandler.postDelayed(requestName, 1000);
    }

    public void initUltra() {
        // Posts the single Ultra command after 200 ms.
        if (btHandler != null)
            btHandler.postDelayed(initUltra, 200);
    }

    public boolean isSupportedStonexConnected() {
        // Checks the currently connected main device.
        return isSupportedStonex(null);
    }

    public boolean isSupportedStonex(BluetoothDevice device) {
        // A null argument means the connected main device; the result is false if that device or
        // its name is null, else true when the name contains one of the listed substrings.
        if (device == null)
            device = getConnectedBluetoothDevice();

        return device != null && device.getName() != null &&
                (
                        device.getName().contains("S10") ||
                                device.getName().contains("S9") ||
                                device.getName().contains("S8") ||
                                device.getName().contains("S7") ||
                                device.getName().contains("S5")
                );
    }

    public boolean checkLocationIsFromConnectedDevices(String name) {
        // Compares each registered device's type name with the given name.
        for (AbstractBluetoothGeoDevice geoDevice : geoDeviceMap.values()) {
            if (geoDevice.getType().name().equals(name))
                return true;
        }

        return false;
    }

    public boolean isPositionProvider() {
        // True as soon as any registered device is a position provider.
        boolean isProvider = false;

        for (AbstractBluetoothGeoDevice device : geoDeviceMap.values()) {
            if (device instanceof AbstractBluetoothPositionProvider) {
                isProvider = true;
                break;
            }
        }

        return isProvider;
    }

    // send nmea command
    public boolean forwardNMEAData(String nmeaData) {
        // False without a registered main service; otherwise the write result.
        return isBluetoothUp()
                && writeBluetooth(nmeaData);
    }
}
