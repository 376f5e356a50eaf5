// Stand-in for the Datamax-O'Neil printer SDK, which no registry serves.
// Plain device stand-in: the printer of an open connection answers the query; it reports no battery
// voltage (0).
package datamaxoneil.printer.configuration.expcl;

import datamaxoneil.connection.ConnectionBase;

public class GeneralStatus_ExPCL {

    private boolean valid;
    private int batteryVoltage;

    public void queryPrinter(ConnectionBase connection, int timeout) {
        valid = connection.getIsOpen();
    }

    public boolean getValid() {
        return valid;
    }

    public int getBatteryVoltage() {
        return batteryVoltage;
    }
}
