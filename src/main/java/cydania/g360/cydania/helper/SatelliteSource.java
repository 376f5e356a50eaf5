/*
 * One satellite entry in satelliteView: identifier, in-use flag, type, azimuth, SNR and elevation.
 */
package cydania.g360.cydania.helper;

public class SatelliteSource {

	public int ID;
	public boolean Use;
	public int Type;
	public int Azm; // Azimuth
	public int Snr; // Signal-to-noise ratio
	public int Elv; // Elevation
}
