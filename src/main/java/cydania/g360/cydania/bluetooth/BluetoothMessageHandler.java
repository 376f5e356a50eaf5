/*
 * An Android Handler that dispatches on msg.what in the handler's thread. Device events pass
 * msg.obj as a BluetoothDevice to the state listener: 71 paired, 12 and 112 connected, 13 failed
 * and 14 disconnected. Code 10 carries a text line, which is routed by prefix to a device parser
 * obtained from the BluetoothDataHandler singleton. Other codes go to the default Handler
 * handling. With no listener set, device events are dropped, but text lines are still parsed.
 */
package cydania.g360.cydania.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import cydania.g360.bluetooth.AbstractBluetoothGeoDevice;
import cydania.g360.bluetooth.BluetoothDataHandler;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.dualClient.ApplicationLog;
import dravaria.android.aMobis.dualClient.Controller;

public class BluetoothMessageHandler extends Handler {

    private final Context context;
    private BluetoothDeviceStateListener listener;

    private final static String TAG = BluetoothMessageHandler.class.getSimpleName();

    public BluetoothMessageHandler(Context context) {
        this.context = context;
    }

    public void setListener(BluetoothDeviceStateListener l) {
        this.listener = l;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 11:
                // Decodes the raw bytes with the platform default charset; no listener is called
                // for this code.
                byte[] readBuf = (byte[]) msg.obj;
                String strIncom = new String(readBuf);
                break;
            case 71: {
                if (listener != null) {
                    listener.onDevicePaired((BluetoothDevice) msg.obj);
                }
            }
            break;

            case 10: {
                String message = (String) msg.obj;

                PreferenceHelper.getBoolean(context, "GEO_LOG_DEVICEINPUT", false);
                processNewBluetoothMessage(message);
            }
            break;

            case 12:
            // Both codes are reported as a connection.
            case 112: {
                if (listener != null) {
                    listener.onDeviceConnected((BluetoothDevice) msg.obj);
                }
                break;
            }

            case 13: {
                if (listener != null) {
                    listener.onDeviceConnectionFailed((BluetoothDevice) msg.obj);
                }
                break;
            }

            case 14:
                if (listener != null) {
                    listener.onDeviceDisconnected((BluetoothDevice) msg.obj);
                }
                break;
            default:
                super.handleMessage(msg);
        }
    }

    /**
     * Null or empty lines are ignored, and others are trimmed and first passed whole to the
     * listener, so it sees every line, including ones no parser accepts. Prefixes are tested in
     * order $RD, DV/DP, $UGL and LOG; anything else except $PLEI goes to the registered NMEA
     * device.
     */
    private void processNewBluetoothMessage(String message) {


        if (TextUtils.isEmpty(message)) {
            return;
        }
        // remove surrounding whitespace from input
        message = message.trim();

        if (listener != null) {
            listener.onDataReceived(message);
        }

        if (message.startsWith("$RD")) {
            // The cast throws ClassCastException if the returned device is not an RD8000; the same
            // holds for each typed lookup below.
            RD8000 rd8000 = (RD8000) BluetoothDataHandler.getInstance().getGeoDevice(context, AbstractBluetoothGeoDevice.Type.RD8000, listener);
            rd8000.parse(message);
        }
        else if(message.startsWith("DV") || message.startsWith("DP")) {
          DigiCat digiCat = (DigiCat) BluetoothDataHandler.getInstance().getGeoDevice(context, AbstractBluetoothGeoDevice.Type.DIGICAT, listener);
            digiCat.parse(message);

        } else if (message.startsWith("$UGL")) {
            Ultra ultra = (Ultra) BluetoothDataHandler.getInstance().getGeoDevice(context, AbstractBluetoothGeoDevice.Type.ULTRA, listener);
            ultra.parse(message);
        } else if (message.startsWith("LOG")) {
            // Whitespace is stripped and the line is split on commas, and field 1 picks the model.
            // For example, "LOG,LOC1,..." goes to VLocPro1, and lines with fewer than two fields
            // are dropped.
            String[] nmeaParts = message.replaceAll("[\\s\r\n]", "").split("[,]");
            int len = nmeaParts.length;
            if (len < 2) {
                return;
            }

            if (nmeaParts[1].equals("LOC1")) {
                VLocPro1 vlocPro1 = (VLocPro1) BluetoothDataHandler.getInstance().getGeoDevice(context, AbstractBluetoothGeoDevice.Type.VLOCPRO1, listener);
                vlocPro1.parse(message);
            }

            if (nmeaParts[1].equals("LOC2")) {
                VLocPro2 vlocPro2 = (VLocPro2) BluetoothDataHandler.getInstance().getGeoDevice(context, AbstractBluetoothGeoDevice.Type.VLOCPRO2, listener);
                vlocPro2.parse(message);
            }

            if (nmeaParts[1].equals("LOC3") || nmeaParts[1].equals("LOC3")) {
                vLoc3RTKPro vloc3 = (vLoc3RTKPro) BluetoothDataHandler.getInstance().getGeoDevice(context, AbstractBluetoothGeoDevice.Type.VLOCPRO3RTK, listener);
                vloc3.parse(message);
            }

            // GPS lines from the same model go to the same vLoc3 device but through parseGPS
            // instead of parse.
            if (nmeaParts[1].equals("GPS3")) {
                vLoc3RTKPro vloc3 = (vLoc3RTKPro) BluetoothDataHandler.getInstance().getGeoDevice(context, AbstractBluetoothGeoDevice.Type.VLOCPRO3RTK, listener);
                vloc3.parseGPS(message);
            }

        } else if (!message.startsWith("$PLEI")) {
            // A null device means the line is not parsed further. A false result from parse is
            // logged as a warning only when device input logging is enabled.
            AbstractBluetoothGeoDevice geoDevice = BluetoothDataHandler.getInstance().getRegisteredNMEADevice(context, listener);
            if (geoDevice != null && !geoDevice.parse(message)) {
                // log unparsable messages if user has enabled device input logging.
                if (PreferenceHelper.getBoolean(context, "GEO_LOG_DEVICEINPUT", false)) {
                    Controller.get().appLog_LogMessage(ApplicationLog.LogLevel.Warn, TAG, "INFO - NMEA MESSAGE ERROR- " + message, context.toString());
                }
            }
        }
    }
}
