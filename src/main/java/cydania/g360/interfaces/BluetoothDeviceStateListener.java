/*
 * Declares the callbacks a Bluetooth device listener receives: raw data text, and pairing,
 * connection, failure and disconnection events for a BluetoothDevice. Both nested sub-interfaces
 * extend this one, so an implementer of either must also handle every base callback.
 */
package cydania.g360.interfaces;

import android.bluetooth.BluetoothDevice;
import android.location.Location;

import cydania.g360.cydania.bluetooth.sensors.ExtendedSensorRecord;

public interface BluetoothDeviceStateListener {

    void onDataReceived(String data);

    void onDevicePaired(BluetoothDevice device);

    void onDeviceConnected(BluetoothDevice device);

    void onDeviceConnectionFailed(BluetoothDevice device);

    void onDeviceDisconnected(BluetoothDevice device);

    void onLocatorDeviceConnected(BluetoothDevice device);

    public interface OnDataCollectedListener extends BluetoothDeviceStateListener {
        void onDataCollected(ExtendedSensorRecord record);
    }

    /**
     * Adds callbacks for location, GGA sentences, info messages, battery and signal levels (as
     * strings, not numbers) and command errors with two error texts.
     */
    public interface OnBTLocationChangedListener extends BluetoothDeviceStateListener {

        void onBTLocationChanged(Location location);

        void onSentenceGPGGAReceived(String sentence);

        void onOutputInfoMessage(String message);

        void onBatteryLevelReceived(String batteryLevel);

        void onSignalLevelReceived(String signalLevel);

        void onGNSSCmdError(String cmd, String error, String error2);

    }
}
