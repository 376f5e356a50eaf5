package cydania.g360.cydania.bluetooth;

import cydania.g360.bluetooth.AbstractBluetoothGeoDevice;

/**
 * Bluetooth GPS server device; it does not parse any data itself.
 *
 */
public class GpsServer extends AbstractBluetoothGeoDevice {

	/**
	 * Default constructor
	 */
	public GpsServer() {
		name = getType().getReadableName();
	}

	@Override
	public Type getType() {
		return Type.GPSSERVICE;
	}

	@Override
    public boolean parse(String value) {
        // Always rejects input, as this device type parses nothing.
        return false;
    }
}
