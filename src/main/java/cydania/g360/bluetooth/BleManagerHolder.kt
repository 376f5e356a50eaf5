/*
 * Holds one shared BLEMultipleManager reference, which stays null until something assigns it.
 */
package cydania.g360.bluetooth

object BleManagerHolder {
    var instance: BLEMultipleManager? = null
}
