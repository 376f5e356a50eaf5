/*
 * Declares callbacks for a location provider being disabled or enabled, and for an integer status
 * update.
 */
package cydania.g360.interfaces;

public interface IGPSStateListener {

	public void onProviderDisabled();

	public void onProviderEnabled();

	public void onProviderStatusUpdate(int status);

}
