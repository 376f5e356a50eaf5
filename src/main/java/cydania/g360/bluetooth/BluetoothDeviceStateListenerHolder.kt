/*
 * Holds one shared BluetoothDeviceStateListener reference, which stays null until something
 * assigns it.
 */
package cydania.g360.bluetooth

import cydania.g360.interfaces.BluetoothDeviceStateListener

object BluetoothDeviceStateListenerHolder {
    var instance : BluetoothDeviceStateListener? = null
}
