// Stand-in for the Star Micronics StarIO SDK (Star printers), which no registry serves.
// Plain device stand-in: the search lists the bonded Bluetooth devices as "BT:" ports; opening a
// port fails, as no Star printer is reached.
package com.starmicronics.stario;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.util.ArrayList;

public abstract class StarIOPort {

    public static ArrayList<PortInfo> searchPrinter(String target, Context context) throws StarIOPortException {
        ArrayList<PortInfo> ports = new ArrayList<>();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !target.startsWith("BT:")) {
            return ports;
        }
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            ports.add(new PortInfo("BT:" + device.getName(), device.getAddress()));
        }
        return ports;
    }

    public static StarIOPort getPort(String portName, String portSettings, int timeout, Context context) throws StarIOPortException {
        throw new StarIOPortException("No Star printer reachable on " + portName);
    }

    public static void releasePort(StarIOPort port) {
    }

    public abstract void writePort(byte[] data, int offset, int size) throws StarIOPortException;

    public abstract StarPrinterStatus retreiveStatus() throws StarIOPortException;
}
