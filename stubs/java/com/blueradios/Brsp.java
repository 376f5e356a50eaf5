// Stand-in for the BlueRadios BRSP SDK (BLE serial port profile), which no registry serves.
// Plain device stand-in: connects to the Bluetooth device it is given over GATT; a connected link
// counts as initialized (BRSP state 1), a lost one as 0. The bytes the device notifies are kept
// for readBytes and announced with onDataReceived; writeBytes writes to the first characteristic
// of the device's services that takes writes.
package com.blueradios;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.io.ByteArrayOutputStream;

public class Brsp {

    private final BrspCallback callback;
    private final ByteArrayOutputStream input = new ByteArrayOutputStream();
    private BluetoothGatt gatt;
    private volatile int connectionState = BluetoothGatt.STATE_DISCONNECTED;
    private volatile int brspState;
    private int lastRssi;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            connectionState = newState;
            callback.onConnectionStateChanged(Brsp.this);
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                g.discoverServices();
            }
            brspState = newState == BluetoothGatt.STATE_CONNECTED ? 1 : 0;
            callback.onBrspStateChanged(Brsp.this);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            synchronized (input) {
                input.write(value, 0, value.length);
            }
            callback.onDataReceived(Brsp.this);
        }

        // before Android 13 the value comes in the characteristic
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            lastRssi = rssi;
            callback.onRssiUpdate(Brsp.this);
        }
    };

    public Brsp(BrspCallback callback, int inputBufferSize, int outputBufferSize) {
        this.callback = callback;
    }

    public boolean connect(Context context, BluetoothDevice device) {
        connectionState = BluetoothGatt.STATE_CONNECTING;
        gatt = device.connectGatt(context, false, gattCallback);
        if (gatt == null) {
            connectionState = BluetoothGatt.STATE_DISCONNECTED;
        }
        return gatt != null;
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    public int getConnectionState() {
        return connectionState;
    }

    /**
     * 1: BRSP initialized, 0: not.
     */
    public int getBrspState() {
        return brspState;
    }

    public void writeBytes(byte[] bytes) {
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                    characteristic.setValue(bytes);
                    gatt.writeCharacteristic(characteristic);
                    return;
                }
            }
        }
    }

    /**
     * The bytes received since the last call.
     */
    public byte[] readBytes() {
        synchronized (input) {
            byte[] read = input.toByteArray();
            input.reset();
            return read;
        }
    }

    public boolean readRssi() {
        return gatt != null && gatt.readRemoteRssi();
    }

    public int getLastRssi() {
        return lastRssi;
    }
}
