// Stand-in for the Datamax-O'Neil printer SDK, which no registry serves.
// Plain device stand-in: a client opens to the bonded Bluetooth device of its address, and the bytes
// written to it are kept as that printer's paper (printed).
package datamaxoneil.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class Connection_Bluetooth extends ConnectionBase {

    private static final Map<String, ByteArrayOutputStream> paper = new HashMap<>();

    private final String address;
    private boolean open;

    private Connection_Bluetooth(String address) {
        this.address = address;
    }

    public static ConnectionBase createClient(String address) {
        return new Connection_Bluetooth(address);
    }

    /** The bytes written so far to the connections of the printer with that Bluetooth address. */
    public static byte[] printed(String address) {
        synchronized (paper) {
            ByteArrayOutputStream out = paper.get(address);
            return out == null ? new byte[0] : out.toByteArray();
        }
    }

    @Override
    public boolean open() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                open |= device.getAddress().equals(address);
            }
        }
        return open;
    }

    @Override
    public boolean getIsOpen() {
        return open;
    }

    @Override
    public void write(byte[] data) throws IOException {
        if (!open) {
            throw new IOException("Connection is not open");
        }
        synchronized (paper) {
            paper.computeIfAbsent(address, a -> new ByteArrayOutputStream()).write(data, 0, data.length);
        }
    }

    @Override
    public void close() {
        open = false;
    }
}
