// Stand-in for the BlueRadios BRSP SDK (BLE serial port profile), which no registry serves:
// the callbacks ActMeasurement overrides, with empty default bodies.
package com.blueradios;

public abstract class BrspCallback {

    public void onSendingStateChanged(Brsp brsp) {
    }

    public void onConnectionStateChanged(Brsp brsp) {
    }

    public void onDataReceived(Brsp brsp) {
    }

    public void onError(Brsp brsp, Exception e) {
    }

    public void onBrspModeChanged(Brsp brsp) {
    }

    public void onRssiUpdate(Brsp brsp) {
    }

    public void onBrspStateChanged(Brsp brsp) {
    }
}
