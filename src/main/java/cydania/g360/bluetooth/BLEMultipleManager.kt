/*
 * Manages Bluetooth LE scanning and several simultaneous GATT connections for GPS and locator
 * devices, each keyed by a "category/name" string. After a connection, it requests a larger MTU,
 * discovers services and enables notifications on the matching characteristics. Incoming bytes are
 * joined per device into CRLF-terminated text lines, filtered and posted to
 * BluetoothMessageHandler. Going the other way, raw bytes passed to writeCharacteristic are cut
 * into RTCM 3 frames, split into MTU-sized chunks and queued for every connection that has the
 * target characteristic. The queue sends one chunk at a time: each write waits for
 * onCharacteristicWrite2 or a five-second timeout on a main-thread handler before the next one
 * starts.
 */
package cydania.g360.bluetooth

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log

import cydania.g360.cydania.bluetooth.BluetoothMessageHandler
import cydania.g360.cydania.bluetooth.RD8000
import cydania.g360.interfaces.BluetoothDeviceStateListener
import cydania.g360.util.PreferenceHelper

import java.util.LinkedList
import java.util.Queue
import java.util.UUID

/**
 * Only scanning and connecting check hasPermissions first; the other Bluetooth calls here assume
 * those permissions are already granted. The connection map, RTCM buffer and write queue are
 * shared by every device this instance connects.
 */
@SuppressLint("MissingPermission")
class BLEMultipleManager(
    private val context: Context,
    private val dataReadCallback: DataReadCallback
) {
    companion object {
        private const val TAG = "BLEManager"
        /**
         * Standard Bluetooth UUID of the client characteristic configuration descriptor, which
         * enableNotifications writes to switch notifications on.
         */
        private const val CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb"
        /**
         * Preference keys for the address of the last connected GPS or locator device;
         * autoConnectGps and autoConnectLocator read them back.
         */
        const val BLE_GPS_LAST_CONNECTED_DEVICE = "KEY_BLE_GPS_LAST_CONNECTED_DEVICE"
        const val BLE_LOCATOR_LAST_CONNECTED_DEVICE = "KEY_BLE_LOCATOR_LAST_CONNECTED_DEVICE"
    }

    /**
     * Null on hardware without Bluetooth, so each use below goes through a safe call.
     */
    private val bluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    /**
     * Keyed by "category/name" when a category is given, otherwise by the bare device name;
     * isConnectedCategory and disconnectCategory match on the category prefix.
     */
    private val activeConnections = mutableMapOf<String, BluetoothGatt>()
    /**
     * Receives each accepted text line from readData as message what 10; its listener is set to
     * the context on each connection.
     */
    private val bluetoothMessageHandler = BluetoothMessageHandler(context)

    interface DeviceScanCallback {
        fun onDeviceFound(device: BluetoothDevice)
    }

    interface DataReadCallback {
        fun onDataRead(data: ByteArray)
        fun onConnected()
        fun onDisconnected()
    }

    private var deviceScanCallback: DeviceScanCallback? = null

    /**
     * Holds the unfinished tail of the last notification, one buffer per connection key, so that a
     * line split across packets is joined up.
     */
    private val dataLines: MutableMap<String, StringBuffer> = mutableMapOf()

    // Accepted lines: NMEA sentences (`$...`) and LOG/DV/DP records
    private val LINE_REGEX = "^(\\$.*|LOG.*|DV.*|DP.*)$".toRegex()

    fun initDeviceScanCallback(deviceScanCallback: DeviceScanCallback) {
        this.deviceScanCallback = deviceScanCallback
    }

    fun cleanDeviceScanCallback() {
        this.deviceScanCallback = null
    }

    // Check if permissions are granted
    fun hasPermissions(): Boolean {
        // Below API 23 permissions are granted at install, so no runtime check is made. The scan
        // and connect permissions exist only from API 31 (S), so below that they are not checked.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (
                (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED)
                        && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                        && (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED)
                )
    }

    /**
     * Forwards the device of each scan result to the registered DeviceScanCallback; results are
     * ignored while none is set.
     */
    private val scanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            val device = result.device
            deviceScanCallback?.onDeviceFound(device)
        }

        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "Scan failed with error: $errorCode")
        }
    }

    // Start scanning for BLE devices
    fun startScan() {
        if (hasPermissions()) {
            // No filters or settings are passed, so results are not narrowed to any service or
            // device.
            bluetoothAdapter?.bluetoothLeScanner?.startScan(scanCallback)
            Log.d(TAG, "Started BLE scan")
        } else {
            Log.e(TAG, "Missing BLE permissions")
        }
    }

    // Stop scanning for BLE devices
    fun stopScan() {
        bluetoothAdapter?.bluetoothLeScanner?.stopScan(scanCallback)
        Log.d(TAG, "Stopped BLE scan")
    }

    /**
     * Opens a new GATT connection. A non-empty category first closes any open connection whose key
     * starts with that category, so the new device replaces the previous one of that category. For
     * example, category "GPS" and name "RTK1" give the key "GPS/RTK1", which is then used for the
     * connection map, the line buffer and the choice of services.
     */
    fun connect(device: BluetoothDevice, deviceCategory: String) {
        var deviceName = device.name
        if (deviceCategory.isNotEmpty()) {
            deviceName = "$deviceCategory/${device.name}"
            disconnectCategory(deviceCategory)
        }
        if (hasPermissions()) {
            BluetoothDataHandler.getInstance().startUpBluetooth(context, BluetoothDeviceStateListenerHolder.instance)
            // With autoConnect false this is a direct connection attempt. All GATT events for this
            // device arrive in the anonymous callback below, which captures deviceName and
            // deviceCategory.
            device.connectGatt(
                context,
                false,
                object : BluetoothGattCallback() {
                    override fun onConnectionStateChange(
                        gatt: BluetoothGatt,
                        status: Int,
                        newState: Int
                    ) {
                        when (newState) {
                            BluetoothProfile.STATE_CONNECTED -> {
                                // The result arrives in onMtuChanged, which sets the chunk size
                                // for writes; until then chunks stay at 20 bytes.
                                gatt.requestMtu(512) // Request a larger MTU
                                Log.d(TAG, "Connected to device: ${device.address}")
                                activeConnections[deviceName] = gatt
                                // The context must implement BluetoothDeviceStateListener, or this
                                // cast throws.
                                bluetoothMessageHandler.setListener(context as BluetoothDeviceStateListener)
                                gatt.discoverServices()
                                dataReadCallback.onConnected()

                                // Only the GPS and LOCATOR categories (any case) save the address
                                // and connection type for auto-connect; connections in other
                                // categories are not remembered.
                                if (deviceCategory.equals("GPS", ignoreCase = true)) {
                                    storeDeviceAddress(BLE_GPS_LAST_CONNECTED_DEVICE, device.address)
                                    PreferenceHelper.saveString(
                                        context,
                                        "KEY_LAST_GPS_CONNECTION_TYPE_KEY",
                                        "GPS_BLE"
                                    )
                                } else if (deviceCategory.equals("LOCATOR", ignoreCase = true)) {
                                    storeDeviceAddress(BLE_LOCATOR_LAST_CONNECTED_DEVICE, device.address)
                                    PreferenceHelper.saveString(
                                        context,
                                        "KEY_LAST_LOCATOR_CONNECTION_TYPE_KEY",
                                        "LOCATOR_BLE"
                                    )
                                }
                            }
                            BluetoothProfile.STATE_DISCONNECTED -> {
                                Log.d(TAG, "Disconnected from device: ${device.address}")
                                activeConnections.remove(deviceName)
                                // Each connect opens a new handle, so this one is released.
                                gatt.close()
                                dataReadCallback.onDisconnected()
                            }
                        }
                    }

                    // The service is chosen by a case-insensitive substring of the key, so
                    // "GPS/..." keys and names containing "gps" get the GPS service, with gps
                    // checked first. A key containing neither word gets no notifications enabled.
                    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            when {
                                deviceName.contains("gps", ignoreCase = true) -> {
                                    handleGpsServices(gatt)
                                }

                                deviceName.contains("locator", ignoreCase = true) -> {
                                    handleLocatorServices(gatt)
                                }
                            }
                        } else {
                            Log.e(TAG, "Error discovering services: $status")
                        }
                    }

                    // Reads and notifications both pass the raw bytes to readData under this
                    // connection's key.
                    override fun onCharacteristicRead(
                        gatt: BluetoothGatt,
                        characteristic: BluetoothGattCharacteristic,
                        status: Int
                    ) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            val data = characteristic.value
                            readData(data, deviceName)
                        }
                    }

                    override fun onCharacteristicChanged(
                        gatt: BluetoothGatt,
                        characteristic: BluetoothGattCharacteristic
                    ) {
                        val data = characteristic.value
                        readData(data, deviceName)
                    }

                    override fun onCharacteristicWrite(
                        gatt: BluetoothGatt?,
                        characteristic: BluetoothGattCharacteristic?,
                        status: Int
                    ) {
                        // Handled on the manager, because the write queue and its in-progress flag
                        // are shared by every connection.
                        onCharacteristicWrite2(gatt = gatt, characteristic = characteristic, status = status)
                    }

                    override fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // Three bytes are left for the ATT write header, so a 512-byte grant
                            // gives 509-byte chunks.
                            mtuSize = mtu -3
                            Log.d("BLEMultipleManager", "MTU successfully changed to $mtuSize bytes")
                        } else {
                            Log.e("BLEMultipleManager", "Failed to change MTU. Status: $status")
                        }
                    }

                }
            )
        } else {
            Log.e(TAG, "Missing BLE permissions")
        }
    }

    /**
     * Does nothing when no GPS address was saved; otherwise it reconnects through connect with
     * category GPS, which also closes any current GPS connection.
     */
    fun autoConnectGps() {
        val lastAddress = PreferenceHelper.getString(context, BLE_GPS_LAST_CONNECTED_DEVICE, "")
        if (lastAddress.isNotEmpty()) {
            BluetoothDataHandler.getInstance().startUpBluetooth(context, BluetoothDeviceStateListenerHolder.instance)
            val device = bluetoothAdapter?.getRemoteDevice(lastAddress)
            if (device != null) {
                Log.d(TAG, "Attempting auto-connect to GPS device: $lastAddress")
                connect(device = device, deviceCategory = "GPS")
            } else {
                Log.e(TAG, "Failed to get GPS device from address: $lastAddress")
            }
        }
    }

    /**
     * Same flow as autoConnectGps, using the locator preference key and the LOCATOR category.
     */
    fun autoConnectLocator() {
        val lastAddress = PreferenceHelper.getString(context, BLE_LOCATOR_LAST_CONNECTED_DEVICE, "")
        if (lastAddress.isNotEmpty()) {
            BluetoothDataHandler.getInstance().startUpBluetooth(context, BluetoothDeviceStateListenerHolder.instance)
            val device = bluetoothAdapter?.getRemoteDevice(lastAddress)
            if (device != null) {
                Log.d(TAG, "Attempting auto-connect to Locator device: $lastAddress")
                connect(device = device, deviceCategory = "LOCATOR")
            } else {
                Log.e(TAG, "Failed to get Locator device from address: $lastAddress")
            }
        }
    }

    /**
     * Notifications are requested on both the data and the write characteristic of the RTK GPS
     * service. A missing characteristic arrives as null and is skipped in enableNotifications
     * without a log.
     */
    private fun handleGpsServices(gatt: BluetoothGatt) {
        val service = gatt.getService(RD8000.RTK_GPS_SERVICE_UUID)
        if (service != null) {
            // Enable notifications for GPS data characteristic
            enableNotifications(gatt, service.getCharacteristic(RD8000.RTK_GPS_CHARACTERISTIC_UUID))
            // Enable notifications for RTCM data characteristic
            enableNotifications(gatt, service.getCharacteristic(RD8000.RTK_GPS_WRITE_CHARACTERISTIC_UUID))
        } else {
            Log.e(TAG, "GPS service not found")
        }
    }


    /**
     * Mirrors handleGpsServices for the SMLOG service of locator devices.
     */
    private fun handleLocatorServices(gatt: BluetoothGatt) {
        val service = gatt.getService(RD8000.SMLOG_SERVICE_UUID)
        if (service != null) {
            // Enable notifications for SMLOG data characteristic
            enableNotifications(gatt, service.getCharacteristic(RD8000.SMLOG_CHARACTERISTIC_UUID))
            // Enable notifications for SMLOG write characteristic
            enableNotifications(gatt, service.getCharacteristic(RD8000.SMLOG_WRITE_CHARACTERISTIC_UUID))
        } else {
            Log.e(TAG, "Locator service not found")
        }
    }

    /**
     * Synchronized so that two callbacks for the same key cannot each create a buffer and lose one
     * of them.
     */
    @Synchronized
    private fun getOrCreateStringBuffer(key: String): StringBuffer {
        var sb = dataLines[key]
        if (sb == null) {
            sb = StringBuffer()
            dataLines[key] = sb
        }
        return sb
    }

    /**
     * Every chunk first goes unchanged to dataReadCallback, then is appended to the key's leftover
     * text and split on CRLF. Example: the leftover "LOG1" plus "2\r\nDV" gives ["LOG12", "DV"];
     * "LOG12" is checked and posted, and "DV" is kept for the next call.
     */
    private fun readData(data: ByteArray, deviceName: String) {
        dataReadCallback.onDataRead(data)

        val sb = getOrCreateStringBuffer(deviceName)
        sb.append(data.decodeToString())

        val d = sb.toString()

        val lines = d.split("\r\n")
        // The buffer is cleared before the loop, and only the unfinished remainder is put back
        // afterwards.
        sb.setLength(0)

        // The last piece is never sent here: it is empty when the data ended with CRLF, or an
        // incomplete line otherwise.
        for (i in 0..<(lines.size - 1)) {
            if (lines[i].matches(LINE_REGEX)) {
                Log.d("BLEMultipleManager", "BLE DATA Receieved: ${lines[i]}")
                // Lines that do not match LINE_REGEX are dropped silently.
                bluetoothMessageHandler.obtainMessage(10, lines[i]).sendToTarget()
            }
        }

        sb.append(lines.last())
    }

    /**
     * setCharacteristicNotification only enables local delivery; writing the descriptor is what
     * asks the device to start sending notifications.
     */
    private fun enableNotifications(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic?) {
        if (characteristic != null) {
            val descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG))
            if (descriptor != null) {
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                // Notifications are enabled on the connection whose services were just discovered.
                gatt.setCharacteristicNotification(characteristic, true)
                gatt.writeDescriptor(descriptor)
            } else {
                Log.e(TAG, "Descriptor not found for characteristic: ${characteristic.uuid}")
            }
        }
    }

    fun storeDeviceAddress(key: String, device: String) {
        PreferenceHelper.saveString(context, key, device)
    }

    /**
     * Formats each byte as two uppercase hex digits separated by spaces; for example, bytes 0xD3
     * and 0x00 become "D3 00".
     */
    private fun logByteArrayAsHex(data: ByteArray) {
        Log.d("BLEMultipleManager", "RTCMData Raw Data (Hex): ${data.joinToString(" ") { "%02X".format(it) } }")
    }

    /**
     * Needs the 0xD3 preamble and at least six bytes. The type is the first 12 bits after the
     * 3-byte header.
     */
    private fun extractRTCMType(data: ByteArray): Int? {
        if (data.size < 6 || (data[0].toInt() and 0xFF) != 0xD3) {
            Log.e("BLEMultipleManager", "RTCMDecode Invalid RTCM message")
            return null
        }
        // Example: data[3]=0x3E and data[4]=0xD0 give (0x3E shl 4) or 0xD = 0x3ED, which is 1005.
        val messageType = ((data[3].toInt() and 0xFF) shl 4) or ((data[4].toInt() and 0xF0) shr 4)
        return messageType
    }

    // Each entry carries its own chunk, since the characteristic object is shared between entries
    private val writeQueue: Queue<Triple<BluetoothGatt, BluetoothGattCharacteristic, ByteArray?>> = LinkedList()
    /**
     * Main-thread handler for write timeouts and delayed retries; onCharacteristicWrite2 clears
     * everything posted to it.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set from a write that started successfully until its callback or timeout, so that only one
     * write is outstanding at a time.
     */
    private var isWriting = false
    /**
     * Chunk size in bytes. 20 matches the default 23-byte ATT MTU minus the 3-byte header;
     * onMtuChanged replaces it after negotiation.
     */
    private var mtuSize = 20

    /**
     * Keeps bytes that do not yet form a whole RTCM frame between writeCharacteristic calls; it is
     * shared by all connections.
     */
    private val buffer = mutableListOf<Byte>()

    /**
     * Appends the bytes to the buffer and sends each complete frame found. Leading bytes other
     * than 0xD3 are discarded one at a time until a preamble is found. Returns false at the first
     * frame that no connection accepts; any frames still in the buffer wait for the next call.
     */
    fun writeCharacteristic(serviceUUID: UUID, characteristicUUID: UUID, data: ByteArray): Boolean {
        buffer.addAll(data.asIterable())
        // Three bytes are the least needed to read the preamble and the 10-bit length field.
        while (buffer.size >= 3) {
            // Verify RTCM start byte (0xD3)
            if ((buffer[0].toInt() and 0xFF) != 0xD3) {
                // Remove invalid start byte and continue
                buffer.removeAt(0)
                continue
            }
            // Check if we have enough bytes for the header
            if (buffer.size < 3) {
                // Not enough data for header
                break
            }
            // Calculate message length
            val length = ((buffer[1].toInt() and 0x03) shl 8) or
                    (buffer[2].toInt() and 0xFF)
            // The frame is the 3-byte header, the payload and a 3-byte CRC. Example:
            // buffer[1]=0x00 and buffer[2]=0x13 give a length of 19 and 25 bytes in total.
            val totalMessageLength = 3 + length + 3
            // Check if we have the complete message
            if (buffer.size < totalMessageLength) {
                // Not enough data for a complete message
                break
            }
            // Extract, send, and remove the complete message from the buffer
            val message = buffer.subList(0, totalMessageLength).toByteArray()
            // Clearing the subList view removes those bytes from the front of the buffer itself.
            buffer.subList(0, totalMessageLength).clear()
            if (!sendRTCMMessage(serviceUUID, characteristicUUID, message)) {
                Log.e("BLEMultipleManager", "Failed to send RTCM message")
                return false
            }
        }
        return true
    }

    /**
     * Queues the frame for every active connection that exposes the service and a writable
     * characteristic, and returns true if at least one connection did.
     */
    private fun sendRTCMMessage(serviceUUID: UUID, characteristicUUID: UUID, message: ByteArray): Boolean {
        var success = false
        logByteArrayAsHex(message)
        val type = extractRTCMType(message)
        Log.d("BLEMultipleManager", "RTCM Message Type: $type")
        activeConnections.values.forEach { gatt ->
            val service = gatt.getService(serviceUUID)
            if (service == null) {
                Log.e("BLEMultipleManager", "Service $serviceUUID not found")
                return@forEach
            }

            val characteristic = service.getCharacteristic(characteristicUUID)
            if (characteristic == null) {
                Log.e("BLEMultipleManager", "Characteristic $characteristicUUID not found")
                return@forEach
            }

            // When write-without-response is advertised, it is chosen; yet the check below still
            // requires PROPERTY_WRITE before the frame is queued.
            if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
            }

            if (characteristic.properties and BluetoothGattCharacteristic.PROPERTY_WRITE == 0) {
                Log.e("BLEMultipleManager", "Characteristic $characteristicUUID does not support writing")
                return@forEach
            }
            // The frame is split into mtuSize chunks; for example, a 25-byte frame with mtuSize 20
            // becomes chunks of 20 and 5 bytes.
            synchronized(this) {
                message.asList().chunked(mtuSize).forEach { mtuMessage ->
                    writeQueue.add(Triple(gatt, characteristic, mtuMessage.toByteArray()))
                }
            }
            success = true
        }

        // The queue is started only when idle; otherwise the pending write's callback or timeout
        // goes on to the next entry.
        if (success && !isWriting) {
            processNextWrite()
        }

        return success
    }

    /**
     * Asks the system BluetoothManager instead of activeConnections, since queued entries keep
     * their handle after it leaves the map.
     */
    private fun isGattConnected(gatt: BluetoothGatt): Boolean {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        return bluetoothManager.getConnectionState(gatt.device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED
    }

    /**
     * Polls one entry, checks its connection and write properties, puts the entry's bytes onto the
     * characteristic and starts the write. On success, a timeout is armed and the callback
     * continues the queue; when the write cannot start, the next entry is tried at once.
     */
    private fun processNextWrite() {
        synchronized(this) {
            Log.d("BLEMultipleManager", "Processing next write. Queue size: ${writeQueue.size}, isWriting: $isWriting")
            if (writeQueue.isNotEmpty() && !isWriting) {
                val (gatt, characteristic, value) = writeQueue.poll()

                // The polled entry is discarded, and the next one is tried after 500 ms.
                if (!isGattConnected(gatt)) {
                    Log.e("BLEMultipleManager", "GATT is not connected")
                    handler.postDelayed({ processNextWrite() }, 500)
                    return
                }

                if (characteristic.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) == 0) {
                    Log.e("BLEMultipleManager", "Characteristic ${characteristic.uuid} does not support writing")
                    handler.postDelayed({ processNextWrite() }, 500)
                    return
                }

                isWriting = true
                // The chunk is placed on the characteristic just before the write; this is why
                // each queue entry carries its own bytes.
                characteristic.value = value

                if (!gatt.writeCharacteristic(characteristic)) {
                    Log.e("BLEMultipleManager", "Failed to initiate write for ${characteristic.uuid}")
                    synchronized(this) { isWriting = false }
                    // This recursion tries the next entry at once; the monitor is reentrant, so
                    // the nested locks do not block.
                    processNextWrite()
                } else {
                    Log.d("BLEMultipleManager", "Write initiated for ${characteristic.uuid}")
                    startWriteTimeout()
                }
            } else {
                Log.d("BLEMultipleManager", "Write queue is empty or writing in progress")
            }
        }
    }

    private val writeTimeoutMs = 5000L // 5 seconds timeout

    /**
     * Inside the lambda, this is the manager, so it takes the same lock as the queue code. If no
     * write callback arrives within 5 seconds, the flag is cleared and the queue moves on; the
     * timed-out chunk is not queued again.
     */
    private fun startWriteTimeout() {
        handler.postDelayed({
            synchronized(this) {
                if (isWriting) {
                    Log.e("BLEMultipleManager", "Write operation timed out")
                    isWriting = false
                    processNextWrite()
                }
            }
        }, writeTimeoutMs)
    }

    /**
     * Called for each write callback. It clears the handler's pending posts, re-queues a failed
     * chunk, marks the write finished and then starts the next one.
     */
    fun onCharacteristicWrite2(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic?, status: Int) {
        // Removes the pending timeout, and with it any delayed retry that processNextWrite has
        // posted.
        handler.removeCallbacksAndMessages(null)

        synchronized(this) {
            if (gatt != null && characteristic != null) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    Log.d("BLEMultipleManager", "Write successful for ${characteristic.uuid}")
                } else {
                    Log.e("BLEMultipleManager", "Write failed for ${characteristic.uuid} with status $status")
                    // The failed chunk is re-queued at the back with the value still on the
                    // characteristic, so it is sent after the entries already waiting.
                    writeQueue.add(Triple(gatt, characteristic, characteristic.value))
                    Log.d("BLEMultipleManager", "Characteristic ${characteristic.uuid} added to queue for retry")
                }
            } else {
                Log.e("BLEMultipleManager", "GATT or Characteristic is null during onCharacteristicWrite")
            }


            isWriting = false
        }

        processNextWrite()
    }

    /**
     * Matches by key prefix, case-insensitive; for example, "gps" matches "GPS/RTK1". With an
     * empty category, every key matches.
     */
    fun isConnectedCategory(deviceCategory: String): Boolean {
        if (activeConnections.isEmpty())
            return false
        activeConnections.entries.forEach {
            if (it.key.startsWith(deviceCategory, ignoreCase = true))
                return true
        }
        return false
    }

    fun isActiveDevices(): Boolean {
        return activeConnections.isNotEmpty()
    }

    /**
     * Each match is closed without calling disconnect first. Removal goes through the iterator so
     * the map can change during the loop.
     */
    fun disconnectCategory(deviceCategory: String) {
        val iterator = activeConnections.iterator()
        while (iterator.hasNext()) {
            val (key, value) = iterator.next()
            if (key.startsWith(deviceCategory, ignoreCase = true)) {
                value.close()
                iterator.remove()
            }
        }
    }

    /**
     * Only the connections are released; the write queue, RTCM buffer and line buffers keep their
     * contents.
     */
    fun disconnectAll() {
        activeConnections.values.forEach { gatt ->
            gatt.disconnect()
            gatt.close()
        }
        activeConnections.clear()
        Log.d(TAG, "Disconnected all devices")
    }
}
