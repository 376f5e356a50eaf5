// Stand-in for the BlueRadios BRSP SDK (BLE serial port profile), which no registry serves.
// Plain device stand-in: no BRSP device is ever reached, so a connect fails and the link stays
// disconnected; nothing is sent or read.
package com.blueradios;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

public class Brsp {

    public Brsp(BrspCallback callback, int inputBufferSize, int outputBufferSize) {
    }

    /**
     * Returns false: the stand-in reaches no device.
     */
    public boolean connect(Context context, BluetoothDevice device) {
        return false;
    }

    public void disconnect() {
    }

    public int getConnectionState() {
        return BluetoothGatt.STATE_DISCONNECTED;
    }

    /**
     * 0: BRSP not initialized.
     */
    public int getBrspState() {
        return 0;
    }

    public void writeBytes(byte[] bytes) {
    }

    public byte[] readBytes() {
        return new byte[0];
    }

    public boolean readRssi() {
        return false;
    }

    public int getLastRssi() {
        return 0;
    }
}
