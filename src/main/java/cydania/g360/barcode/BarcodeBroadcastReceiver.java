/*
 * Bridges scanner broadcasts to a listener. setScanning sends a soft-scan trigger broadcast
 * (start, stop or toggle) after a 500 ms delay and marks a trigger as pending until it is sent.
 * onReceive passes each scanned string to the listener. If a trigger is still pending, the scan is
 * only logged as delayed and dropped.
 */
package cydania.g360.barcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import cydania.g360.util.Logger;

import java.util.Set;

public class BarcodeBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_RECEIVE = "dravaria.moment.barcode.newscan";

    public static final String SCAN_RESULT = "com.motorolasolutions.emdk.datawedge.data_string";
    public static final String SCAN_START = "START_SCANNING";
    public static final String SCAN_STOP = "STOP_SCANNING";
    public static final String SCAN_TOGGLE = "TOGGLE_SCANNING";

    private static final String TAG = "BARCODE";

    private IOnBarcodeReceivedListener listener;
    /**
     * True from a setScanning call until its delayed trigger broadcast has gone out. It is
     * volatile so that onReceive reads the latest value.
     */
    private volatile boolean scannerWaiting;

    public BarcodeBroadcastReceiver(IOnBarcodeReceivedListener listener) {
        this.listener = listener;
    }

    public void setScanning(final Context context, final String action) {
        Logger.info("SET SCANNING: " + action);

        // new Handler() binds to the calling thread's Looper, so setScanning must run on a thread
        // that has one, such as the main thread.
        android.os.Handler handler = new android.os.Handler();

        Runnable runnable = new Runnable() {
            public void run() {
                Intent i = new Intent();
                i.setAction("com.motorolasolutions.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER");
                i.putExtra("com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER", action);
                context.sendBroadcast(i);
                scannerWaiting = false;
            }
        };
        handler.postDelayed(runnable, 500);
        // Set right after posting. Any scan arriving in the next 500 ms is dropped, until the
        // runnable sends the trigger and clears the flag.
        scannerWaiting = true;

    }

    public void onReceive(final Context context, Intent intent) {
        if (intent.getExtras() != null) {
            Set<String> keys = intent.getExtras().keySet();
            // Walks every extra key and reacts only to SCAN_RESULT; any other extras are ignored.
            // An intent without extras does nothing.
            for (String key : keys) {
                if (key.equals(BarcodeBroadcastReceiver.SCAN_RESULT)) {
                    if (!this.scannerWaiting) {
                        String scanned = intent.getStringExtra(key);
                        Logger.info("NEW SCAN: " + scanned);
                        listener.onNewBarcodeReceived(scanned);
                    } else {
                        Log.w(TAG, "SCAN: " + intent.getStringExtra(key)
                                + " DELAYED!");
                    }
                }
            }

        }
    }
}
