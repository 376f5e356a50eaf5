/*
 * Lazily builds a single Locator-type sensor record per collector and refreshes its device name
 * from getName() on every read. collectData passes that record to the data-collected listener.
 * sendClearDataToTerminal forwards a command string to the same listener's onDataReceived. Both
 * calls do nothing while no listener has been set through setCollectedListener.
 */
package cydania.g360.cydania.bluetooth;

import android.content.Context;
import android.text.TextUtils;

import cydania.g360.bluetooth.AbstractBluetoothGeoDevice;
import cydania.g360.cydania.bluetooth.sensors.AbstractSensorRecord;
import cydania.g360.cydania.bluetooth.sensors.ExtendedSensorRecord;
import cydania.g360.interfaces.BluetoothDeviceStateListener;

public abstract class AbstractBluetoothDataCollector extends AbstractBluetoothGeoDevice {
    /** Sensor record. */
    private ExtendedSensorRecord sensorRecord;
    protected BluetoothDeviceStateListener.OnDataCollectedListener listener;

    /**
     * Set a data collected listener.
     *
     * @param onDataCollectedListener On data collected listener.
     */
    public void setCollectedListener(BluetoothDeviceStateListener.OnDataCollectedListener onDataCollectedListener) {
        this.listener = onDataCollectedListener;
    }

    /**
     * Get the sensor record.
     *
     * @return Sensor record.
     */
    @Override
    public ExtendedSensorRecord getSensorRecord() {
        // The record is created on the first call and reused after that, so every caller gets and
        // mutates the same instance.
        if (sensorRecord == null) {
            sensorRecord = new ExtendedSensorRecord(AbstractSensorRecord.Type.Locator);
        }
        sensorRecord.deviceName = getName();
        return sensorRecord;
    }

    /**
     * Get the sensor record.
     *
     * @param context Context.
     * @return Sensor record.
     */
    public ExtendedSensorRecord getSensorRecord(Context context) {
        // Shares the same lazily created record as the no-argument overload and refreshes its
        // device name the same way.
        if (sensorRecord == null) {
            sensorRecord = new ExtendedSensorRecord(AbstractSensorRecord.Type.Locator);
        }
        sensorRecord.deviceName = getName();
        return sensorRecord;
    }

    void collectData() {
        ExtendedSensorRecord sensorRecord = getSensorRecord();
        if (sensorRecord != null) {
            // A record whose device name is null or empty is not delivered, so nothing is reported
            // until getName() returns a non-empty value.
            if (!TextUtils.isEmpty(sensorRecord.deviceName) && this.listener != null) {
                listener.onDataCollected(sensorRecord);
            }
        }
    }

    @Override
    public void sendClearDataToTerminal(String cmd) {
        if (listener != null) {
            listener.onDataReceived(cmd);
        }
    }
}
