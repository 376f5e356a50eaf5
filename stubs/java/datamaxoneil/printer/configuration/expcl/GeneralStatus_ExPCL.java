// Stand-in for the Datamax-O'Neil printer SDK, which no registry serves.
// Plain device stand-in: no printer answers the query, so the status stays invalid.
package datamaxoneil.printer.configuration.expcl;

import datamaxoneil.connection.ConnectionBase;

public class GeneralStatus_ExPCL {

    private boolean valid;
    private int batteryVoltage;

    public void queryPrinter(ConnectionBase connection, int timeout) {
        valid = false;
    }

    public boolean getValid() {
        return valid;
    }

    public int getBatteryVoltage() {
        return batteryVoltage;
    }
}
