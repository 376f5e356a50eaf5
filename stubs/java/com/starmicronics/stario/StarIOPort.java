// Stand-in for the Star Micronics StarIO SDK (Star printers), which no registry serves.
// Plain device stand-in: the search lists the bonded Bluetooth devices as "BT:" ports; a port opens
// for the bonded device of that name, its printer is online, and the bytes written to it are kept as
// that printer's paper (printed).
package com.starmicronics.stario;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public abstract class StarIOPort {

    private static final Map<String, ByteArrayOutputStream> paper = new HashMap<>();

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
        for (PortInfo port : searchPrinter("BT:", context)) {
            if (port.getPortName().equals(portName)) {
                return new BluetoothPort(port.getMacAddress());
            }
        }
        throw new StarIOPortException("No Star printer reachable on " + portName);
    }

    public static void releasePort(StarIOPort port) {
    }

    /** The bytes written so far to the ports of the printer with that Bluetooth address. */
    public static byte[] printed(String macAddress) {
        synchronized (paper) {
            ByteArrayOutputStream out = paper.get(macAddress);
            return out == null ? new byte[0] : out.toByteArray();
        }
    }

    public abstract void writePort(byte[] data, int offset, int size) throws StarIOPortException;

    public abstract StarPrinterStatus retreiveStatus() throws StarIOPortException;

    private static class BluetoothPort extends StarIOPort {

        private final String address;

        BluetoothPort(String address) {
            this.address = address;
        }

        @Override
        public void writePort(byte[] data, int offset, int size) {
            synchronized (paper) {
                paper.computeIfAbsent(address, a -> new ByteArrayOutputStream()).write(data, offset, size);
            }
        }

        @Override
        public StarPrinterStatus retreiveStatus() {
            return new StarPrinterStatus();
        }
    }
}
