package cydania.g360.terminal

/**
 * Receives the data that arrives from the connected serial (Bluetooth) device.
 */
interface SerialListener {
    fun onSerialRead(data: ByteArray)
}
