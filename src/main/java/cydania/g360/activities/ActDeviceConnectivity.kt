/*
 * Lets the user choose which GPS and locator device types are in use and open a connection to
 * them, either through a classic Bluetooth device dialog or through a BLE scan list. Each spinner
 * selection runs a per-type handler that switches which connection buttons and hints are visible
 * and writes the type name to preferences. The previously stored type is read before it is
 * overwritten, so a change of type can clear the stale last-connection value. On the BLE path,
 * createBleDeviceSelectionDialog and the onDeviceFound scan callback share scannedDevices and
 * deviceAdapter, which grow in step so that a list row's position picks the matching device.
 * Checkbox preferences are saved as they toggle, so the save button only closes the screen.
 */
package cydania.g360.activities

import android.Manifest
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.AdapterView.OnItemClickListener
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import cydania.g360.R
import cydania.g360.bluetooth.AbstractBluetoothGeoDevice
import cydania.g360.bluetooth.BLEMultipleManager
import cydania.g360.bluetooth.BLEMultipleManager.DeviceScanCallback
import cydania.g360.bluetooth.BleManagerHolder
import cydania.g360.bluetooth.BluetoothDataHandler
import cydania.g360.bluetooth.BluetoothDeviceStateListenerHolder
import cydania.g360.bluetooth.BluetoothService
import cydania.g360.gui.dialog.BluetoothDevicesDialog
import cydania.g360.util.PermissionHelper
import cydania.g360.util.PermissionInfoRequestHelper
import cydania.g360.util.PreferenceHelper

/**
 * Central configuration and management point for external geodetic hardware connections.
 * This activity facilitates:
 * - Selection of [AbstractBluetoothGeoDevice.Type] for both GPS and Locators.
 * - Transition between Classic Bluetooth and Bluetooth Low Energy (BLE) connection paths.
 * - Management of device-specific nuances (e.g. Stonex, Trimble, PPM, RD8200).
 * - Persisting user preferences for auto-connection and default device types.
 */
class ActDeviceConnectivity : AppCompatActivity(), DeviceScanCallback {

    // Spinner & Checkboxes
    private lateinit var gpsSpinner: Spinner
    private lateinit var gpsCheckBoxAutoconnect: CheckBox
    /**
     * Visible only while STONEX is the selected GPS type; hideAdditionalGPSActions hides it again
     * before every GPS type change is handled.
     */
    private lateinit var gpsCheckBoxStonexBaseConnectionGPS: CheckBox
    private lateinit var locatorSpinner: Spinner
    private lateinit var locatorCheckBoxAutoconnect: CheckBox
    /**
     * Shown only for the TRIMBLE and PPM GPS types, which replace both GPS connection buttons with
     * this text.
     */
    private lateinit var tvSpecialConnectionInfo: TextView

    // Buttons
    private lateinit var gpsButtonBluetooth: Button
    private lateinit var gpsButtonBle: Button
    private lateinit var locatorButtonBluetooth: Button
    private lateinit var locatorButtonBle: Button
    private lateinit var saveButton: Button

    /**
     * Every use goes through a safe call, so if the holder yields no manager, the BLE buttons
     * still open an empty selection dialog but no scan starts.
     */
    private var bleManager: BLEMultipleManager? = null

    /**
     * Devices found by every scan while this activity lives; it is never cleared, so a later BLE
     * dialog is seeded with devices from earlier scans.
     */
    private val scannedDevices = ArrayList<BluetoothDevice>()
    /**
     * Replaced each time a BLE dialog is built and null before the first one, so devices reported
     * earlier land only in scannedDevices and are copied in when the adapter is created.
     */
    private var deviceAdapter: ArrayAdapter<String>? = null
    private var deviceSelectionDialog: AlertDialog? = null

    /**
     * Each list is both the spinner's backing data and the list that the selection listeners index
     * by position, so spinner positions and list indices always match.
     */
    private val gpsEnabledDeviceList: MutableList<AbstractBluetoothGeoDevice.Type> =
        BluetoothDataHandler.getInstance().getEnabledDevices(false)
    private val locatorEnabledDeviceList: MutableList<AbstractBluetoothGeoDevice.Type> =
        BluetoothDataHandler.getInstance().getEnabledDevices(true)

    /**
     * The specific connection paths supported by the hardware management system.
     */
    enum class ConnectionType {
        // The entry names PPM, Trimble and LOCATOR match the strings this activity stores under
        // the last-connection-type preference keys.
        GPS,           // Bluetooth
        LOCATOR,       // Bluetooth
        GPS_BLE,       // Bluetooth Low Energy
        LOCATOR_BLE,   // Bluetooth Low Energy
        PPM,
        Trimble
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_device_connectivity)
        supportActionBar?.title = "Device connections"

        // Initialize Manager and Register as BLE scan callback
        bleManager = BleManagerHolder.instance
        // Makes this activity the receiver of onDeviceFound; onDestroy pairs it with
        // cleanDeviceScanCallback.
        bleManager?.initDeviceScanCallback(this)

        // Initialize views
        gpsSpinner = findViewById(R.id.spinnerGPS)
        gpsButtonBluetooth = findViewById(R.id.buttonBluetoothGPS)
        gpsButtonBle = findViewById(R.id.buttonBleGPS)
        gpsCheckBoxAutoconnect = findViewById(R.id.checkboxAutoconnectGPS)
        tvSpecialConnectionInfo = findViewById(R.id.tvSpecialConnectionInfo)
        gpsCheckBoxStonexBaseConnectionGPS = findViewById(R.id.checkboxStonexBaseConnectionGPS)

        locatorSpinner = findViewById(R.id.spinnerLocator)
        locatorButtonBluetooth = findViewById(R.id.buttonBluetoothLocator)
        locatorButtonBle = findViewById(R.id.buttonBleLocator)
        locatorCheckBoxAutoconnect = findViewById(R.id.checkboxAutoconnectLocator)

        saveButton = findViewById(R.id.buttonSaveDeviceConnectivity)

        // Configure GPS Spinner and Adapter
        val gpsDeviceAdapter = object : ArrayAdapter<AbstractBluetoothGeoDevice.Type>(
            this@ActDeviceConnectivity,
            android.R.layout.simple_spinner_item,
            gpsEnabledDeviceList
        ) {}.apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        gpsSpinner.adapter = gpsDeviceAdapter

        // Restore previous GPS selection from Preferences
        val persistedGPSType = PreferenceHelper.getString(this, SELECTED_GPS_TYPE, "")
        // If the stored name maps to no type in the enabled list, indexOf yields -1 and the
        // spinner keeps its default first position.
        val foundPosition = gpsEnabledDeviceList.indexOf(AbstractBluetoothGeoDevice.Type.getTypeByName(
            persistedGPSType
        ))
        if (foundPosition != -1) {
            gpsSpinner.setSelection(foundPosition)
        }

        // GPS Type Selection Listener
        gpsSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Android spinners report their initial selection on first layout, so the restored
            // position also runs gpsTypeSelected and sets up the buttons without user input.
            override fun onItemSelected(
                parentView: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                // The position indexes gpsEnabledDeviceList, the same list that backs the adapter.
                val selectedType = gpsEnabledDeviceList[position]
                gpsTypeSelected(selectedType)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Configure Locator Spinner and Adapter
        val locatorDeviceAdapter = object : ArrayAdapter<AbstractBluetoothGeoDevice.Type>(
            this@ActDeviceConnectivity,
            android.R.layout.simple_spinner_item,
            locatorEnabledDeviceList
        ) {}.apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        locatorSpinner.adapter = locatorDeviceAdapter

        // Restore previous Locator selection
        val persistedLocatorType = PreferenceHelper.getString(this, SELECTED_LOCATOR_TYPE, "")
        val locatorPosition = locatorEnabledDeviceList.indexOf(AbstractBluetoothGeoDevice.Type.getTypeByName(
            persistedLocatorType
        ))
        if (locatorPosition != -1) {
            locatorSpinner.setSelection(locatorPosition)
        }

        // Locator Type Selection Listener
        locatorSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentView: AdapterView<*>,
                view: View?,
                position: Int,
                id: Long
            ) {
                val selectedType = locatorEnabledDeviceList[position]
                locatorTypeSelected(selectedType)
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Setup GPS Connection Buttons
        gpsButtonBluetooth.setOnClickListener {
            // Bluetooth is started up before bluetoothService is read, so the dialog receives the
            // service as it stands after startup.
            BluetoothDataHandler.getInstance().startUpBluetooth(
                this@ActDeviceConnectivity,
                BluetoothDeviceStateListenerHolder.instance
            )
            val bluetoothService = BluetoothDataHandler.getInstance().bluetoothService
            showBluetoothConnectionDialog(bluetoothService)
        }

        // The dialog is built before the scan starts, so deviceAdapter exists when the first
        // onDeviceFound callbacks arrive.
        gpsButtonBle.setOnClickListener {
            createBleDeviceSelectionDialog("GPS")
            bleManager?.startScan()
        }

        // Auto-connect checkbox for GPS
        gpsCheckBoxAutoconnect.isChecked = PreferenceHelper.getBoolean(this, KEY_AUTOCONNECT_GPS_ENABLE)
        // Saved on every toggle rather than on the save button.
        gpsCheckBoxAutoconnect.setOnCheckedChangeListener { compoundButton, b ->
            PreferenceHelper.saveBoolean(this, KEY_AUTOCONNECT_GPS_ENABLE, b)
        }

        // STONEX base connection toggle
        gpsCheckBoxStonexBaseConnectionGPS.isChecked = PreferenceHelper.getBoolean(this, KEY_STONEX_BASE_CONNECTION)
        gpsCheckBoxStonexBaseConnectionGPS.setOnCheckedChangeListener { compoundButton, b ->
            PreferenceHelper.saveBoolean(this, KEY_STONEX_BASE_CONNECTION, b)
        }

        // Setup Locator Connection Buttons
        locatorButtonBluetooth.setOnClickListener {
            // make sure that we have what we need
            val dataHandlerBT = BluetoothDataHandler.getInstance()
            dataHandlerBT.startUpBluetooth(this, BluetoothDeviceStateListenerHolder.instance)

            // type currently selected in the locator spinner
            val locatorType = locatorEnabledDeviceList[locatorSpinner.selectedItemPosition]

            // These four locator types skip the device picker and go straight to
            // initBluetoothForCurrentDevice; every other type falls through to the classic device
            // dialog.
            if (locatorType !=null && locatorType in listOf<AbstractBluetoothGeoDevice.Type?>(
                    AbstractBluetoothGeoDevice.Type.RD8000,
                    AbstractBluetoothGeoDevice.Type.RD8200SG_LOCATOR,
                    AbstractBluetoothGeoDevice.Type.GPSSERVICE,
                    AbstractBluetoothGeoDevice.Type.ULTRA)
            ) {
                // can go with specific currentDevice = handshake
                dataHandlerBT.initBluetoothForCurrentDevice(
                    this,
                    locatorType,
                    BluetoothDeviceStateListenerHolder.instance
                )
                // Only this handshake path records a last locator connection type here; the dialog
                // path leaves it unchanged.
                PreferenceHelper.saveString(this, LAST_LOCATOR_CONNECTION_TYPE, "LOCATOR")
                Toast.makeText(this, "Listening for connection...", Toast.LENGTH_SHORT).show()
            } else {
                // go default classic bt way
                val bluetoothLocatorService = dataHandlerBT.bluetoothLocatorService
                // Locators use the separate locator service, while the GPS button uses
                // bluetoothService.
                showBluetoothConnectionDialog(bluetoothLocatorService)
            }
        }

        locatorButtonBle.setOnClickListener {
            createBleDeviceSelectionDialog("Locator")
            bleManager?.startScan()
        }

        // Auto-connect checkbox for Locator
        locatorCheckBoxAutoconnect.isChecked =
            PreferenceHelper.getBoolean(this, KEY_AUTOCONNECT_LOCATOR_ENABLE)
        locatorCheckBoxAutoconnect.setOnCheckedChangeListener { compoundButton, b ->
            PreferenceHelper.saveBoolean(this, KEY_AUTOCONNECT_LOCATOR_ENABLE, b)
        }

        // Save and Close
        saveButton.setOnClickListener {
            // All choices were already persisted as they changed, so closing is all that remains.
            finish()
        }
    }

    /**
     * Checks if the app has the necessary Bluetooth permissions for Android 12 (API 31) and above.
     */
    private fun isBTPermissionGranted(): Boolean {
        // Runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT exist only from API 31, so older versions
        // pass without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true

        // When the check fails, an explanation dialog is shown and false is returned. The caller
        // then opens nothing, and nothing in this activity reopens the device dialog once
        // permission arrives.
        if (!PermissionHelper.checkAndRequestPermissions(
                this,
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        ) {
            PermissionInfoRequestHelper.getInstance().showPermissionRequestDialog(
                this,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN
            )
            return false
        }
        return true
    }

    /**
     * Builds and shows a fresh BLE picker titled after deviceCategory ("GPS" or "Locator"); the
     * same string is later passed to connect so the manager knows which role the device fills.
     */
    private fun createBleDeviceSelectionDialog(deviceCategory: String) {
        // Inflate the custom dialog layout
        val dialogView = layoutInflater.inflate(R.layout.dialog_device_list, null)

        // A new adapter on each call drops rows from any earlier dialog, so it is rebuilt from
        // scannedDevices below.
        deviceAdapter = object : ArrayAdapter<String>(
            this@ActDeviceConnectivity,
            android.R.layout.simple_list_item_1
        ) {}
        // Seed the adapter with any devices already found during the scan
        for (device in scannedDevices) {
            // The row text uses the same format as onDeviceFound, and rows are added in
            // scannedDevices order to keep row positions aligned with list indices.
            deviceAdapter?.add("${device.name} (${device.address})")
        }

        val listView = dialogView.findViewById<ListView>(R.id.listViewDevices)
        listView.adapter = deviceAdapter

        // Row position N is scannedDevices[N]; this holds because every device enters the list and
        // the adapter together and in the same order.
        listView.onItemClickListener = OnItemClickListener { _, _, position, _ ->
            val selectedDevice = scannedDevices[position]

            // Stop the scan once a device is chosen
            bleManager?.stopScan()

            // Start the connection process
            connectToDevice(selectedDevice, deviceCategory)

            // Close the dialog
            deviceSelectionDialog?.let {
                // Dismissing fires the dismiss listener, so stopScan runs a second time after the
                // call above; the dialog closes only after the connection has been started.
                if (it.isShowing) {
                    it.dismiss()
                }
            }
        }

        // Every way the dialog closes, whether by selection, back press or an outside tap, goes
        // through this dismiss listener and stops the scan.
        deviceSelectionDialog = AlertDialog.Builder(this).setTitle("Select a $deviceCategory Device")
            .setView(dialogView).setOnDismissListener { bleManager?.stopScan() } // If user cancels the dialog, stop the scan
            .create()

        // Guards against calling show on a dialog that is already visible.
        deviceSelectionDialog?.let {
            if (!it.isShowing) {
                it.show()
            }
        }
    }

    /**
     * Adjusts the GPS buttons and hints for the chosen type and saves the choice. For example, if
     * NMEA was stored and the user picks TPS, the else-like branch shows only the classic button,
     * clears the last GPS connection type because NMEA differs from TPS, and finally stores "TPS".
     */
    private fun gpsTypeSelected(selectedType: AbstractBluetoothGeoDevice.Type) {
        // Clearing the info text and the Stonex checkbox first means each branch only has to turn
        // on what it needs.
        hideAdditionalGPSActions()
        when (selectedType) {
            // TRIMBLE and PPM hide both connection buttons and record their own last-connection
            // string instead of clearing it. The buttons come back only when a branch that calls
            // showConnectionVariants runs.
            AbstractBluetoothGeoDevice.Type.TRIMBLE -> {
                showGPSSpecialConnectionInfo()
                PreferenceHelper.saveString(this, LAST_GPS_CONNECTION_TYPE, "Trimble")
            }

            AbstractBluetoothGeoDevice.Type.PPM -> {
                showGPSSpecialConnectionInfo()
                PreferenceHelper.saveString(this, LAST_GPS_CONNECTION_TYPE, "PPM")
            }

            // STONEX keeps only the classic button and adds the base-connection checkbox.
            AbstractBluetoothGeoDevice.Type.STONEX -> {
                showGPSStonexConnectionTypes()
                resetLastGPSSelectedType(selectedType)
            }

            // RD8200SG and NMEA offer both BLE and classic buttons; every other non-special GPS
            // type offers only classic.
            AbstractBluetoothGeoDevice.Type.RD8200SG -> {
                showConnectionVariants(true, true, false)
                resetLastGPSSelectedType(selectedType)
            }

            AbstractBluetoothGeoDevice.Type.VLOCPRO3RTK -> {
                showConnectionVariants(false, true, false)
                resetLastGPSSelectedType(selectedType)
            }

            AbstractBluetoothGeoDevice.Type.NMEA -> {
                showConnectionVariants(true, true, false)
                resetLastGPSSelectedType(selectedType)
            }

            AbstractBluetoothGeoDevice.Type.TPS -> {
                showConnectionVariants(false, true, false)
                resetLastGPSSelectedType(selectedType)
            }

            else -> {
                showConnectionVariants(false, true, false)
                resetLastGPSSelectedType(selectedType)
            }
        }

        // save the new selected type name
        PreferenceHelper.saveString(this, SELECTED_GPS_TYPE, selectedType.name)
    }

    /**
     * Cleanup logic: if the user switches device types, we clear the
     * "last used" connection type preference.
     */
    private fun resetLastGPSSelectedType(selectedType: AbstractBluetoothGeoDevice.Type) {
        // This must run before gpsTypeSelected stores the new name, because it compares against
        // the previously saved type.
        val persistedStoredValue = PreferenceHelper.getString(this, SELECTED_GPS_TYPE)
        // An empty stored value, meaning no earlier choice, never clears anything, and the same
        // type chosen again keeps the last connection type.
        if (!persistedStoredValue.isEmpty() && AbstractBluetoothGeoDevice.Type.getTypeByName(
                persistedStoredValue
            ) !== selectedType
        ) {
            PreferenceHelper.saveString(this, LAST_GPS_CONNECTION_TYPE, "")
        }
    }

    /**
     * The locator counterpart of resetLastGPSSelectedType, with the same rule that it must be
     * called before SELECTED_LOCATOR_TYPE is overwritten.
     */
    private fun resetLastLocatorSelectedType(selectedType: AbstractBluetoothGeoDevice.Type) {
        val persistedStoredValue = PreferenceHelper.getString(this, SELECTED_LOCATOR_TYPE)
        if (!persistedStoredValue.isEmpty() && AbstractBluetoothGeoDevice.Type.getTypeByName(
                persistedStoredValue
            ) !== selectedType
        ) {
            PreferenceHelper.saveString(this, LAST_LOCATOR_CONNECTION_TYPE, "")
        }
    }

    /**
     * Used for types connected without a button here: both buttons are hidden and the info text
     * takes their place.
     */
    private fun showGPSSpecialConnectionInfo() {
        gpsButtonBle.visibility = View.GONE
        gpsButtonBluetooth.visibility = View.GONE
        tvSpecialConnectionInfo.visibility = View.VISIBLE
        gpsCheckBoxStonexBaseConnectionGPS.visibility = View.GONE
    }

    /**
     * STONEX connects over classic Bluetooth only, with the base-connection checkbox alongside.
     */
    private fun showGPSStonexConnectionTypes() {
        gpsButtonBle.visibility = View.GONE
        gpsButtonBluetooth.visibility = View.VISIBLE
        tvSpecialConnectionInfo.visibility = View.GONE
        gpsCheckBoxStonexBaseConnectionGPS.visibility = View.VISIBLE
    }

    /**
     * Touches only the GPS extras; button visibility is left to the branch that follows.
     */
    private fun hideAdditionalGPSActions() {
        tvSpecialConnectionInfo.visibility = View.GONE
        gpsCheckBoxStonexBaseConnectionGPS.visibility = View.GONE
    }

    /**
     * isLocator picks which pair of buttons the two flags apply to; a false flag hides the button
     * completely instead of disabling it.
     */
    private fun showConnectionVariants(isBleActive: Boolean, isBtActive: Boolean, isLocator: Boolean) {
        if (isLocator) {
            locatorButtonBle.visibility = if (isBleActive) View.VISIBLE else View.GONE
            locatorButtonBluetooth.visibility = if (isBtActive) View.VISIBLE else View.GONE
        } else {
            gpsButtonBle.visibility = if (isBleActive) View.VISIBLE else View.GONE
            gpsButtonBluetooth.visibility = if (isBtActive) View.VISIBLE else View.GONE
        }
    }

    /**
     * The order here matters: reset, then save the new name, then set the button visibility.
     */
    private fun locatorTypeSelected(selectedType: AbstractBluetoothGeoDevice.Type) {
        // Reset if type changed
        resetLastLocatorSelectedType(selectedType)

        PreferenceHelper.saveString(this, SELECTED_LOCATOR_TYPE, selectedType.name)

        when (selectedType) {
            // ULTRA is the only locator type with a visible BLE button; every other branch shows
            // classic Bluetooth alone.
            AbstractBluetoothGeoDevice.Type.ULTRA -> { // BLE + Bluetooth support
                showConnectionVariants(true, true, true)
            }

            // These two groups and the default branch currently give the same layout, showing only
            // the classic button.
            AbstractBluetoothGeoDevice.Type.RD8200SG_LOCATOR,
            AbstractBluetoothGeoDevice.Type.DIGICAT,
            AbstractBluetoothGeoDevice.Type.PPM -> {
                showConnectionVariants(false, true, true)
            }

            AbstractBluetoothGeoDevice.Type.TRIMBLE,
            AbstractBluetoothGeoDevice.Type.RD8200SG,
            AbstractBluetoothGeoDevice.Type.VLOCPRO3RTK -> {
                showConnectionVariants(false, true, true)
            }

            else -> {
                // Default fallback
                showConnectionVariants(false, true, true)
            }
        }
    }

    /**
     * Attempts to initiate a connection with the chosen BLE device.
     */
    private fun connectToDevice(device: BluetoothDevice, category: String) {
        // Use the BLEMultipleManager to handle the connection logic
        bleManager?.connect(device, category)
        Log.d("MainActivity", "Connecting to device: " + device.address)
    }

    /**
     * Opens the dialog to list nearby classic Bluetooth devices.
     */
    private fun showBluetoothConnectionDialog(btService: BluetoothService) {
        // If permission is missing, no dialog is created; the explanation shown by
        // isBTPermissionGranted is all the user sees.
        if (isBTPermissionGranted()) {
            val btDialog = BluetoothDevicesDialog.newInstance(btService)
            btDialog.setDisableConnect(false)
            // Marks the dialog as the classic Bluetooth variant, since BLE devices are picked
            // through createBleDeviceSelectionDialog instead.
            btDialog.setBle(false)
            btDialog.setBlueToothDeviceStateListener(BluetoothDeviceStateListenerHolder.instance)
            btDialog.setBluetoothDevicePickedListener(null)
            btDialog.show(
                supportFragmentManager, "BluetoothDevicesDialogTag"
            )
        }
    }

    /**
     * Called by the BLE manager for each scan result while this activity is registered.
     */
    override fun onDeviceFound(device: BluetoothDevice) {
        // Devices without a name are skipped, and duplicates are filtered because BluetoothDevice
        // equality compares addresses, so repeated advertisements from one device add a single
        // row.
        if (!scannedDevices.contains(device) && device.name != null) {
            scannedDevices.add(device)
            deviceAdapter?.add("${device.name} (${device.address})")
            // Refreshes an open picker; with no dialog built yet, deviceAdapter is null and only
            // scannedDevices grows.
            deviceAdapter?.notifyDataSetChanged()
        }
    }

    override fun onDestroy() {
        // Ensure the scan is stopped and resources are released when the activity is closed
        deviceSelectionDialog?.dismiss()
        // Stops scanning even if no dialog was open, then unregisters this activity so no
        // callbacks reach it after destruction.
        bleManager?.stopScan()
        bleManager?.cleanDeviceScanCallback()
        // Clears the shared reference that onCreate read, so the manager used by this screen is
        // not handed out from the holder afterwards.
        BleManagerHolder.instance = null
        super.onDestroy()
    }

    /**
     * Preference keys shared by the handlers above; the SELECTED_* keys hold enum names, and the
     * LAST_* keys hold connection-type strings or an empty value after a type change.
     */
    companion object {
        const val SELECTED_GPS_TYPE: String = "KEY_SELECTED_GPS_TYPE"
        const val LAST_GPS_CONNECTION_TYPE: String = "KEY_LAST_GPS_CONNECTION_TYPE_KEY"

        const val SELECTED_LOCATOR_TYPE: String = "KEY_SELECTED_LOCATOR_TYPE"
        const val LAST_LOCATOR_CONNECTION_TYPE: String = "KEY_LAST_LOCATOR_CONNECTION_TYPE_KEY"

        const val KEY_AUTOCONNECT_GPS_ENABLE: String = "AUTOCONNECT_GPS_ENABLE"
        const val KEY_AUTOCONNECT_LOCATOR_ENABLE: String = "AUTOCONNECT_LOCATOR_ENABLE"
        const val KEY_STONEX_BASE_CONNECTION: String = "STONEX_BASE_CONNECTION"

        /**
         * Convenience launcher; it adds no extras because the screen restores all of its state
         * from preferences.
         */
        fun start(context: Context) {
            val intent = Intent(context, ActDeviceConnectivity::class.java)
            context.startActivity(intent)
        }
    }
}
