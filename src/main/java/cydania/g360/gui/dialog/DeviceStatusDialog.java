/*
 * Builds a settings-style dialog that lists device facts (time, battery, phone, network, storage,
 * NFC, location, Bluetooth and language) as DeviceStatus rows in a ListView. onCreate gathers
 * every row once into deviceStates, and onCreateView later binds that same list to a
 * DeviceStatusAdapter, so onCreate must run first. Rows can carry a click listener that opens a
 * system settings screen or asks the system to enable Bluetooth. Only the Bluetooth enable result
 * comes back through onActivityResult, which edits row states and redraws the list. A state of 0
 * draws a green check, any other value except -1 draws a red cross, and -1 hides the symbol.
 */
package cydania.g360.gui.dialog;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.controls.Switch;
import cydania.g360.logic.datahandler.NFCHandler;
import cydania.g360.logic.systeminfo.DeviceStatus;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.Logger;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Dialog fragment whose rows are snapshots taken when the fragment is created; values such as time
 * or free space are not re-read while the dialog stays open.
 */
public class DeviceStatusDialog extends MomentDialogFragment {

    /** Constants */
    private static final String TAG = "DeviceStatusDialog";
    /**
     * Request codes passed to startActivityForResult; of these, only REQUEST_ENABLE_BLUETOOTH is
     * acted on in onActivityResult.
     */
    public static final int REQUEST_ENABLE_BLUETOOTH = 1991;
    public static final int REQUEST_LOCATION_SETTINGS = 1992;
    public static final int REQUEST_NFC_SETTING = 1993;
    private static final int REQUEST_LANGUAGE_SETTING = 1994;
    /** Constants for file calculations */
    private static final double CALCULATION_FACTOR = 1024;
    /**
     * Three fixed decimals with US symbols, so the decimal mark is a dot in any device locale,
     * e.g. 1.5 formats as "1.500".
     */
    private static final DecimalFormat doubleFormatter = new DecimalFormat("#0.000", new DecimalFormatSymbols(Locale.US));

    /** members */
    private String externalSDPath;
    /**
     * Filled in initDeviceStatusInfos and handed to the adapter; listeners and onActivityResult
     * change states on these same objects, then ask the adapter to redraw.
     */
    private List<DeviceStatus> deviceStates;
    /**
     * Kept so onActivityResult can call notifyDataSetChanged; it stays null until onCreateView has
     * run.
     */
    private DeviceStatusAdapter deviceStatusAdapter;

    public static DeviceStatusDialog newInstance() {
        return new DeviceStatusDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // initialize dialog header and footer
        LinearLayout headerView = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.DEVSTATS),  R.drawable.ic_settings_white_36dp);
        // attachToRoot is false because generateDialogLayout places the content between the header
        // and footer itself.
        View content = inflater.inflate(R.layout.simple_listview, container, false);
        // create ListView
        ListView listView = (ListView) content.findViewById(R.id.ListView);
        listView.setDivider(null);
        listView.setDividerHeight(0);

        // Relies on deviceStates having been filled in onCreate; before that it would be null.
        DeviceStatusAdapter adapter = new DeviceStatusAdapter(getActivity(), deviceStates);
        deviceStatusAdapter = adapter;
        // assign adapter and button listeners
        listView.setAdapter(adapter);

        // Create left button
        LinearLayout footerView = ViewHelpers.createDialogButtons(getActivity(),
                getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
        // The left footer button is the only exit wired here and simply dismisses the fragment.
        footerView.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceStatusDialog.this.dismiss();
            }
        });

        // The last argument is the inverse of getShowsDialog, so the layout is told whether the
        // fragment is embedded rather than shown as a floating dialog.
        return ViewHelpers.generateDialogLayout(getActivity(), headerView, footerView, content, !getShowsDialog());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an accepted Bluetooth enable request is handled: each row whose listener is a
        // BluetoothClickListener is set to state 0 (enabled). Results for the other request codes
        // leave the rows as first gathered.
        if (requestCode == REQUEST_ENABLE_BLUETOOTH && resultCode == Activity.RESULT_OK) {
            for (DeviceStatus status : deviceStates) {
                if (status.getClickListener() instanceof BluetoothClickListener) {
                    status.setState(0);
                }
            }
            deviceStatusAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gathering happens here and not in onCreateView so the list exists before the adapter is
        // built over it.
        initDeviceStatusInfos();
    }

    /**
     * Appends rows in display order: time, battery, phone, network and internal storage, then
     * external storage, NFC, location, Bluetooth and language. Battery, phone, network, external
     * storage and Bluetooth rows are only added when their data source is present. The elapsed
     * time is logged at the end.
     */
    private void initDeviceStatusInfos() {
        long startTime = System.currentTimeMillis();
        deviceStates = new ArrayList<>();
        Logger.info("GATHERING DEVICE INFORMATION...");
        // time
        TimeZone tz = TimeZone.getDefault();
        // The second pair shows the GMT offset followed by the long zone name, picking the
        // daylight-saving name when the current moment is inside daylight time.
        DeviceStatus timeState = new DeviceStatus(R.drawable.ic_clock_blue_36dp,
                getCustomString(R.string.DEVSTATTIME),
                getCustomString(R.string.Menu_Today) + ":",
                DateHelpers.getDateTimeFromTime(System.currentTimeMillis(), getActivity()),
                getCustomString(R.string.DEVSTATTIMEZONE),
                DateHelpers.getGTMOffset() + " " + tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.LONG));
        deviceStates.add(timeState);

        // battery
        IntentFilter battFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent battInfo;
        // On API levels above 33 the three-argument form with an export flag is used. With a null
        // receiver, registerReceiver only returns the last sticky battery broadcast and registers
        // nothing.
        if (Build.VERSION.SDK_INT > 33) {
            battInfo = getActivity().registerReceiver(null, battFilter, Context.RECEIVER_EXPORTED);
        } else {
            battInfo = getActivity().registerReceiver(null, battFilter);
        }
        // A null result means no sticky battery broadcast exists, and the battery row is left out.
        if (battInfo != null) {
            int level = battInfo.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = battInfo.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            int status = battInfo.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int plugged = battInfo.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

            // Percent is level divided by scale, cast to int after scaling: level 90 with scale
            // 200 gives 0.45 * 100 = 45, shown as "45% " plus the charge and plug words.
            DeviceStatus batteryState = new DeviceStatus(R.drawable.ic_battery_60_blue_36dp,
                    getCustomString(R.string.DEVSTATBAT),
                    getCustomString(R.string.DEVSTATBATLEVEL),
                    (int) (((float) level / (float) scale) * 100) + "% " + getBatteryStateString(status) + " " + getBatteryPlugString(plugged));
            deviceStates.add(batteryState);
        }

        TelephonyManager manager = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
        // phone state
        try {
            // get provider name and phone number
            String number = !TextUtils.isEmpty(manager.getLine1Number()) ? manager.getLine1Number() : "";
            String provider = !TextUtils.isEmpty(manager.getNetworkOperatorName()) ? manager.getNetworkOperatorName() : "";
            // The phone row is added only when at least one of provider or number is non-empty.
            if (TextUtils.isEmpty(provider) && TextUtils.isEmpty(number)) {
                // do NOT show phone info if there is no provider and number
            } else {
                DeviceStatus phoneState = new DeviceStatus(R.drawable.ic_phone_blue_36dp,
                        getCustomString(R.string.DEVSTATPHONE),
                        getCustomString(R.string.DEVSTATPROVIDER),
                        provider,
                        getCustomString(R.string.DEVSTATPHONENUMBER),
                        number);
                deviceStates.add(phoneState);
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        WifiManager wifiManager = (WifiManager) getActivity().getSystemService(Context.WIFI_SERVICE);
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and then no network row is
        // added.
        NetworkInfo info = cm.getActiveNetworkInfo();
        // network info
        if (info != null) {
            DeviceStatus networkState = new DeviceStatus(R.drawable.ic_wifi_blue_36dp,
                    getCustomString(R.string.DEVSTATNET),
                    getCustomString(R.string.DEVSTATNETSTAT),
                    info.getTypeName());
            // Non-Wi-Fi connections show a roaming flag from the telephony manager using the
            // OVTASK_ACTIVE and OVTIME_NOTSTARTED strings. Wi-Fi connections show the SSID
            // instead.
            if (info.getType() != ConnectivityManager.TYPE_WIFI) {
                networkState.setBodySecondKeyL1(getCustomString(R.string.DEVSTATNETROAM));
                networkState.setBodySecondValueL1(manager.isNetworkRoaming() ? getCustomString(R.string.OVTASK_ACTIVE) : getCustomString(R.string.OVTIME_NOTSTARTED));
            } else {
                // get SSID from WiFi
                String ssid = wifiManager.getConnectionInfo().getSSID();
                // WifiManager reports SSIDs wrapped in double quotes when they decode as UTF-8, so
                // "\"Home\"" is shown as Home.
                if (ssid.contains("\"")) {
                    ssid = ssid.replace("\"", "");
                }
                networkState.setBodySecondKeyL1("SSID:");
                networkState.setBodySecondValueL1(ssid);
            }
            deviceStates.add(networkState);
        }

        // storage info
        String totalInternal = getTotalInternalMemorySize();
        String availableInternal = getAvailableInternalMemorySize();
        DeviceStatus storageState = new DeviceStatus(R.drawable.ic_sd_blue_36dp,
                getCustomString(R.string.DEVSTATSTORAGEINTERNAL),
                getCustomString(R.string.DEVSTATAVAILABLE) + ":",
                availableInternal);
        storageState.setBodySecondKeyL1(getCustomString(R.string.DEVSTATTOTAL));
        storageState.setBodySecondValueL1(totalInternal);
        deviceStates.add(storageState);

        // The external row reuses the totalInternal and availableInternal variables, which from
        // here on hold external sizes.
        if (externalMemoryAvailable()) {
            totalInternal = getTotalExternalMemorySize();
            availableInternal = getAvailableExternalMemorySize();
            storageState = new DeviceStatus(R.drawable.ic_sd_blue_36dp,
                    getCustomString(R.string.DEVSTATSTORAGEEXTERNAL),
                    getCustomString(R.string.DEVSTATAVAILABLE) + ":",
                    availableInternal);
            storageState.setBodySecondKeyL1(getCustomString(R.string.DEVSTATTOTAL));
            storageState.setBodySecondValueL1(totalInternal);
            deviceStates.add(storageState);
        }

        // nfc
        String nfcEnabled = getCustomString(R.string.T_No); // default is no
        int nfcState = 1;
        View.OnClickListener nfcClickListener = null;
        if (NFCHandler.checkNFCSupport(getActivity())) {
            // nfc available, check status
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(getActivity());
            nfcEnabled = getCustomString(R.string.T_Yes);
            nfcState = nfcAdapter.isEnabled() ? 0 : 1;
            nfcClickListener = new NfcClickListener();
        }

        DeviceStatus nfcstate = new DeviceStatus(R.drawable.ic_nfc_blue_36dp, getCustomString(R.string.DEVSTATNFC), getCustomString(R.string.DEVSTATAVAILABLE) + ":", nfcEnabled);

        nfcstate.setState(nfcState);
        if (nfcClickListener != null) {
            nfcstate.setClickListener(nfcClickListener);
            nfcstate.setHasHeaderSwitch(true);
        }

        deviceStates.add(nfcstate);

        // Gps
        double longitude = -1.0d;
        double latitude = -1.0d;
        String provider = "";
        int gSignalState = 1;
        LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        // State 0 only means a GPS or network provider is enabled; it stays 0 even when no last
        // position exists.
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // prefer the last GPS position, fall back to the network position
            Location lastPosition = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (lastPosition == null) {
                lastPosition = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (lastPosition != null) {
                provider = lastPosition.getProvider();
                longitude = lastPosition.getLongitude();
                latitude = lastPosition.getLatitude();
            }
            gSignalState = 0;
        }

        DeviceStatus gpsStatus = new DeviceStatus(R.drawable.ic_map_marker_blue_36dp,
                getCustomString(R.string.GPS),
                getCustomString(R.string.LAT_SHORT),
                String.valueOf(latitude),
                getCustomString(R.string.DEVSTATPROVIDER), provider);
        gpsStatus.setState(gSignalState);
        gpsStatus.setBodySecondKeyL1(getCustomString(R.string.LONG_SHORT));
        // Longitude goes into the second key/value pair of the first body line, next to latitude.
        gpsStatus.setBodySecondValueL1(String.valueOf(longitude));

        // add gps click listener
        gpsStatus.setClickListener(new GpsClickListener());
        // The location row always gets a switch, but its listener only opens the location settings
        // and does not toggle anything directly.
        gpsStatus.setHasHeaderSwitch(true);
        deviceStates.add(gpsStatus);

        // bluetooth
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            int bluetoothState = adapter.isEnabled() ? 0 : 1;
            // Null body values make the adapter hide the first body line, so this row shows only
            // its header and switch.
            DeviceStatus bluetooth = new DeviceStatus(R.drawable.ic_bluetooth_blue_36dp, getCustomString(R.string.DEVSTATBLUETOOTH), null, null);
            bluetooth.setState(bluetoothState);
            // add click listener
            bluetooth.setClickListener(new BluetoothClickListener());
            bluetooth.setHasHeaderSwitch(true);
            deviceStates.add(bluetooth);
        }

        // language
        String language = Locale.getDefault().getDisplayLanguage();
        // The language row has a listener but no header switch and no state set, so the adapter
        // renders a plain button for it.
        DeviceStatus languageState = new DeviceStatus(R.drawable.ic_web_blue_36dp, getCustomString(R.string.DEVSTATLANG), getCustomString(R.string.OVTIME_CURRENT) + ":", language);
        languageState.setClickListener(new LanguageClickListener());
        deviceStates.add(languageState);

        Logger.info(String.format("TIME CONSUMED [%d ms]", (System.currentTimeMillis()-startTime)));
    }


    /**
     * Any status other than charging or full, including not-charging, unknown and the -1 default,
     * is reported as discharging.
     */
    private String getBatteryStateString(int id) {
        if ((id == BatteryManager.BATTERY_STATUS_CHARGING)) {
            return getCustomString(R.string.DEVSTATBATCHARGING);
        } else if ((id == BatteryManager.BATTERY_STATUS_FULL)) {
            return getCustomString(R.string.DEVSTATBATFULL);
        } else {
            return getCustomString(R.string.DEVSTATBATDISCHARGING);
        }
    }

    /**
     * Checks if an external memory with space is available or not and path is saved in class member.
     */
    public boolean externalMemoryAvailable() {
        // The found path is cached in externalSDPath; when nothing was found, the directory search
        // runs again on every call.
        if (TextUtils.isEmpty(externalSDPath)) {

            // The assignment inside the condition stores the /mnt/ result; only if it is empty is
            // the primary external storage directory searched instead.
            if (TextUtils.isEmpty(externalSDPath = findExt("/mnt/"))) {
                externalSDPath = findExt(Environment.getExternalStorageDirectory().getPath());
            }
        }
        return !TextUtils.isEmpty(externalSDPath);
    }

    /**
     * Free bytes are available blocks times block size. For example 1000 blocks of 4096 bytes give
     * 4096000 bytes, which formatSize turns into "3.906 MB".
     */
    private String getAvailableInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        // The long getters are used from Jelly Bean MR2 on. The int results on older levels are
        // widened to long before multiplying, so the byte product is computed in long arithmetic.
        long blockSize = isJBMR2OrLater() ? stat.getBlockSizeLong() : stat.getBlockSize();
        long availableBlocks = isJBMR2OrLater() ? stat.getAvailableBlocksLong() : stat.getAvailableBlocks();
        return formatSize(availableBlocks * blockSize);
    }

    /**
     * Same calculation as the available size but with the total block count, giving the capacity
     * of the data partition.
     */
    private String getTotalInternalMemorySize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = isJBMR2OrLater() ? stat.getBlockSizeLong() : stat.getBlockSize();
        long totalBlocks = isJBMR2OrLater() ? stat.getBlockCountLong() : stat.getBlockCount();
        return formatSize(totalBlocks * blockSize);
    }

    private String getAvailableExternalMemorySize() {
        // Returns an empty string when no external directory was found; after a successful check
        // the re-check only reads the cached path.
        if (externalMemoryAvailable()) {
            File path = new File(externalSDPath);
            StatFs stat = new StatFs(path.getPath());
            long blockSize = isJBMR2OrLater() ? stat.getBlockSizeLong() : stat.getBlockSize();
            long availableBlocks = isJBMR2OrLater() ? stat.getAvailableBlocksLong() : stat.getAvailableBlocks();
            return formatSize(availableBlocks * blockSize);
        } else {
            return "";
        }
    }

    private String getTotalExternalMemorySize() {
        if (externalMemoryAvailable()) {
            File path = new File(externalSDPath);
            StatFs stat = new StatFs(path.getPath());
            long blockSize = isJBMR2OrLater() ? stat.getBlockSizeLong() : stat.getBlockSize();
            long totalBlocks = isJBMR2OrLater() ? stat.getBlockCountLong() : stat.getBlockCount();
            return formatSize(totalBlocks * blockSize);
        } else {
            return "";
        }
    }

    private boolean isJBMR2OrLater() {
        // Jelly Bean MR2 (API 18) introduced the long-returning StatFs methods used above.
        return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * Formats size with correct unit and returns formatted string.
     *
     * @param size double which represents memory size in bytes.
     *
     * @return String with correct memory unit attached.
     */
    private String formatSize(double size) {
        // UNIT parameters
        String unit = "B";

        // Divides by 1024 at most three times, so GB is the largest unit: 1536 bytes gives "1.500
        // KB", 512 gives "512.000 B", and 3 TB stays as "3072.000 GB".
        if (size >= CALCULATION_FACTOR) {
            size /= CALCULATION_FACTOR;
            unit = "KB";
            if (size >= CALCULATION_FACTOR) {
                size /= CALCULATION_FACTOR;
                unit = "MB";
                if (size >= CALCULATION_FACTOR) {
                    size /= CALCULATION_FACTOR;
                    unit = "GB";
                }
            }
        }

        // The result is always three decimals with a dot followed by a space and the unit, such as
        // "3.906 MB".
        return doubleFormatter.format(size).replace(',', '.') + " " + unit;
    }

    /**
     * Returns the first subdirectory whose full lowercased path contains "ext", e.g.
     * /mnt/extSdCard under /mnt/. It returns null when the directory is missing or unreadable. The
     * full path includes the parent, so a parent path that already contains "ext" matches its
     * first subdirectory. The order follows listFiles, which is not sorted.
     */
    private String findExt(String pathToSearch) {
        File dir = new File(pathToSearch);

        if (dir.exists()) {
            File[] files = dir.listFiles();
            // listFiles returns null if the directory cannot be read
            if (files == null) {
                return null;
            }
            for (File x : files) {
                if (x.isDirectory()) {
                    if (x.getPath().toLowerCase().contains("ext")) {
                        return x.getPath();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Only AC and USB are named; every other plug value, including unplugged and -1, yields an
     * empty string.
     */
    private String getBatteryPlugString(int id) {
        String status = "";
        if (id == BatteryManager.BATTERY_PLUGGED_AC) {
            status = "AC";
        } else if (id == BatteryManager.BATTERY_PLUGGED_USB) {
            status = "USB";
        }
        return status;
    }

    /**
     * Maps a 0–99 signal value to an icon: 0 and 99 give none, 1 poor, 2–10 normal, 11–30 good and
     * 31–98 perfect. Values outside 0–99 return -1.
     */
    private int getSignalResource(int signal) {
        // 0 and 99 mean no or unknown signal
        if (signal != 0 && signal != 99) {
            if (signal == 1) {
                return R.drawable.stat_sig_poor;
            }
            if (signal >= 2 && signal <= 10) {
                return R.drawable.stat_sig_normal;
            }
            if (signal >= 11 && signal <= 30) {
                return R.drawable.stat_sig_good;
            }
            if (signal >= 31 && signal < 99) {
                return R.drawable.stat_sig_perfect;
            }
            return -1;
        }
        return R.drawable.stat_sig_none;
    }

    /**
     * Handles clicks on the Bluetooth row's switch. The adapter is read once when the listener is
     * created.
     */
    private class BluetoothClickListener implements View.OnClickListener {

        private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        public BluetoothClickListener() {
        }

        @Override
        public void onClick(View v) {
            // The adapter attaches this listener to the row's Switch and tags that switch with its
            // DeviceStatus, so both the cast here and the tag read below depend on that binding.
            Switch btswitch = (Switch) v;
            // isChecked reads the switch's new position after the click has toggled it.
            if (btswitch.isChecked()) {
                // bluetooth on
                if (!bluetoothAdapter.isEnabled()) {
                    Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Enabling is delegated to a system request; the row state changes only in
                    // onActivityResult if the user accepts.
                    startActivityForResult(enableBluetooth, REQUEST_ENABLE_BLUETOOTH);
                }
            } else {
                // bluetooth off
                if (bluetoothAdapter.isEnabled()) {
                    // disable returning false shows a toast, and the row state stays as it was.
                    if (!bluetoothAdapter.disable()) {
                        Toast.makeText(getActivity(), getCustomString(R.string.BT_ALREADY_DISABLED), Toast.LENGTH_SHORT).show();
                    } else {
                        // Only a successful disable updates the state here; the enable path updates
                        // the state in onActivityResult once the system enable request is accepted.
                        DeviceStatus status = (DeviceStatus) v.getTag();
                        status.setState(1);
                    }
                }
            }
        }
    }


    private class NfcClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The NFC settings screen is opened by its action string. The exception catch keeps a
            // device without a matching settings activity from crashing the dialog.
            Intent intentNFC = new Intent("android.settings.NFC_SETTINGS");
            try {
                startActivityForResult(intentNFC, REQUEST_NFC_SETTING);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class GpsClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Opens the system location source settings; the result comes back under
            // REQUEST_LOCATION_SETTINGS, which onActivityResult does not act on.
            openLocationSettings();
        }

        private void openLocationSettings() {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, REQUEST_LOCATION_SETTINGS);
        }
    }

    /**
     * On click listener for the language entry, which opens the settings for language selection.
     */
    private class LanguageClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // start settings so user can manually select language
            Intent intent = new Intent(Settings.ACTION_LOCALE_SETTINGS);
            // FLAG_ACTIVITY_NEW_DOCUMENT lets the locale settings open as a separate document task
            // in the recents list.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            startActivityForResult(intent, REQUEST_LANGUAGE_SETTING);
        }
    }



    /**
     * Renders each DeviceStatus into device_status_list_item. It also listens to switch changes so
     * a toggle redraws every row from its current state.
     */
    private class DeviceStatusAdapter extends ArrayAdapter<DeviceStatus> implements CompoundButton.OnCheckedChangeListener {

        DeviceStatusAdapter(Context context, List<DeviceStatus> objects) {
            super(context, R.layout.device_status_list_item, objects);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are inflated only when no recycled view exists; the ViewHolder stored in the
            // tag avoids repeated findViewById calls.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.device_status_list_item, parent, false);
                ViewHolder holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) convertView.getTag();
            DeviceStatus status = getItem(position);

            holder.ivHeader.setImageResource(status.getHeaderIcon());
            holder.tvHeader.setText(status.getHeaderText());

            // -1 hides the header symbol; 0 shows the green check and any other value the red
            // cross.
            if (status.getState() != -1) {
                // signal state is assigned. Show it
                holder.ivHeaderState.setVisibility(View.VISIBLE);
                holder.ivHeaderState.setImageResource(status.getState() == 0 ? R.drawable.ic_check_circle_green_24dp : R.drawable.ic_close_circle_red_24dp);
            } else {
                // do not show symbol
                holder.ivHeaderState.setVisibility(View.GONE);
            }
            // Init switch/button
            if (status.hasHeaderSwitch() && status.getClickListener() != null) {
                holder.button.setVisibility(View.GONE);
                holder.aSwitch.setVisibility(View.VISIBLE);
                // style the switch
                holder.aSwitch.setSwitchTextAppearance(getActivity(), R.style.myTextViewStyle);
                holder.aSwitch.setTextOn(getText(R.string.DEVSTATON));
                holder.aSwitch.setTextOff(getText(R.string.DEVSTATOFF));
                // On a first bind setChecked runs before this adapter is registered, so no change
                // callback fires. A recycled switch still carries the listener from its earlier
                // binding.
                holder.aSwitch.setChecked(status.getState() == 0);
                holder.aSwitch.setOnClickListener(status.getClickListener());
                // The tag is how BluetoothClickListener finds the DeviceStatus whose state it
                // updates.
                holder.aSwitch.setTag(status);
                holder.aSwitch.setOnCheckedChangeListener(this);
            } else if (status.getClickListener() != null) {
                holder.aSwitch.setVisibility(View.GONE);
                holder.button.setVisibility(View.VISIBLE);
                holder.button.setOnClickListener(status.getClickListener());
            } else {
                holder.aSwitch.setVisibility(View.GONE);
                holder.button.setVisibility(View.GONE);
            }
            // Set body
            // first line
            if (!TextUtils.isEmpty(status.getBodyFirstValueL1())) {
                // first value is set so show the first line otherwise not
                holder.llLine1.setVisibility(View.VISIBLE);
            } else {
                holder.llLine1.setVisibility(View.GONE);
            }
            holder.tvBodyFirstKeyL1.setText(status.getBodyFirstKeyL1());
            holder.tvBodyFirstValueL1.setText(status.getBodyFirstValueL1());

            // The second pair on line one is shown only when both key and value are non-empty,
            // otherwise both views are hidden.
            if (!TextUtils.isEmpty(status.getBodySecondKeyL1()) && !TextUtils.isEmpty(status.getBodySecondValueL1())) {
                holder.tvBodySecondKeyL1.setVisibility(View.VISIBLE);
                // Set second key and value for first line
                holder.tvBodySecondKeyL1.setText(status.getBodySecondKeyL1());
                // show second value
                holder.tvBodySecondValueL1.setVisibility(View.VISIBLE);
                holder.tvBodySecondValueL1.setText(status.getBodySecondValueL1());
            } else {
                // hide views
                holder.tvBodySecondKeyL1.setVisibility(View.GONE);
                holder.tvBodySecondValueL1.setVisibility(View.GONE);
            }

            // init body line 2 if necessary
            if (TextUtils.isEmpty(status.getBodyValueL2())) {
                // no second line, so hide it
                holder.llLine2.setVisibility(View.GONE);
            } else {
                holder.llLine2.setVisibility(View.VISIBLE);
                holder.tvBodyKeyL2.setText(status.getBodyKeyL2());
                holder.tvBodyValueL2.setText(status.getBodyValueL2());

            }

            return convertView;
        }

        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            // Any switch change redraws the whole list so header icons and switch positions are
            // rebound from the DeviceStatus states.
            notifyDataSetChanged();
        }

        /**
         * Caches the row's child views, looked up once by id when the row is first inflated.
         */
        private class ViewHolder {
            ImageView ivHeader;
            TextView tvHeader;
            ImageView ivHeaderState;
            Switch aSwitch;
            TextView tvBodyFirstKeyL1;
            TextView tvBodyFirstValueL1;
            TextView tvBodySecondKeyL1;
            TextView tvBodySecondValueL1;
            TextView tvBodyKeyL2;
            TextView tvBodyValueL2;
            LinearLayout llLine2;
            LinearLayout llLine1;
            Button button;

            ViewHolder(View itemView) {
                ivHeader = itemView.findViewById(R.id.IVDSHeaderIcon);
                tvHeader = itemView.findViewById(R.id.TVDSHeaderText);
                ivHeaderState = itemView.findViewById(R.id.IVDSHeaderState);
                aSwitch = itemView.findViewById(R.id.DSToggleButton);
                tvBodyFirstKeyL1 = itemView.findViewById(R.id.TVFLLabel);
                tvBodyFirstValueL1 = itemView.findViewById(R.id.TVFLText01);
                tvBodySecondKeyL1 = itemView.findViewById(R.id.TVFLLabel02);
                tvBodySecondValueL1 = itemView.findViewById(R.id.TVFLText02);
                tvBodyKeyL2 = itemView.findViewById(R.id.TVSLLabel);
                tvBodyValueL2 = itemView.findViewById(R.id.TVSLText01);
                llLine2 = itemView.findViewById(R.id.LLDSBodySecondLine);
                llLine1 = itemView.findViewById(R.id.LLDSBodyFirstLine);
                button = itemView.findViewById(R.id.DSButton);
            }
        }
    }
}
