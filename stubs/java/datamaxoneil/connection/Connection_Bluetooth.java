// Stand-in for the Datamax-O'Neil printer SDK, which no registry serves.
// Plain device stand-in: no printer is reached, so open() answers false and writing fails.
package datamaxoneil.connection;

import java.io.IOException;

public class Connection_Bluetooth extends ConnectionBase {

    private Connection_Bluetooth() {
    }

    public static ConnectionBase createClient(String address) {
        return new Connection_Bluetooth();
    }

    @Override
    public boolean open() {
        return false;
    }

    @Override
    public void write(byte[] data) throws IOException {
        throw new IOException("Connection is not open");
    }

    @Override
    public void close() {
    }
}
