/*
 * Decides whether a location source has stopped delivering, from per-source state: each update
 * method is called with a received Location, records the current time and sets the receiving flag
 * when the provider name matches, and clears the flag otherwise or on null. isSourceTimedOut
 * reports true only for a source whose flag is set and whose last update is older than its timeout
 * constant. The LocationManager flag keeps no timestamp and is not checked by isSourceTimedOut;
 * the setters change only the flags.
 */
package cydania.g360.cydania.helper;

import android.location.Location;

/**
 * Tracks the update timestamps of different location survey
 * instruments and sources.
 */
public class LocationUpdateManager {
	// After how many milliseconds a source of received locations will be marked
	// as disconnected if there are no further updates
	public static final int TIMEOUT_GPS = 10000;
	/**
	 * Values are in milliseconds and are compared against System.currentTimeMillis differences.
	 */
	public static final int TIMEOUT_NETWORK = 60000;
	public static final int TIMEOUT_NAME = 5000;
	public static final int TIMEOUT_TRIMBLE = 3000;
	public static final int TIMEOUT_ppm10xx = 3000;

	/**
	 * Timestamps start at 0 but the flags start false, so no source reports a timeout before its
	 * first matching update.
	 */
	private long lastGPSUpdate = 0;
	private long lastNetworkUpdate = 0;
	private long lastLocationManagerUpdate = 0;
	private long lastNMEAUpdate = 0;
	private long lastTrimbleUpdate = 0;
	private long lastPPM10xxUpdate = 0;

	private boolean isGPSReceiving = false;
	private boolean isNetworkReceiving = false;
	private boolean isLocationManagerReceiving = false;
	private boolean isNMEAReceiving = false;
	private boolean isTrimbleReceiving = false;
	private boolean isPPM10xxReceiving = false;

	/**
	 * Checks whether the source has timed out.
	 * 
	 * @return true if the source has timed out (no further updates received), or false if
	 *         updates are coming in (or the source is not marked as receiving).
	 */
	public boolean isSourceTimedOut(String posPrv) {
		// Wall-clock time, the same clock the update methods store, so the differences are
		// consistent.
		long currentTime = System.currentTimeMillis();
		// Provider names are matched case-sensitively; any other name reaches the default branch
		// and returns false.
		switch (posPrv) {
		case "gps":
			// Strictly greater: with the last GPS update at time t, a check at t + 10000 gives
			// false and at t + 10001 gives true.
			if (currentTime - lastGPSUpdate > TIMEOUT_GPS && isGPSReceiving) {
				return true;
			}
			break;
		case "network":
			if (currentTime - lastNetworkUpdate > TIMEOUT_NETWORK && isNetworkReceiving) {
				return true;
			}
			break;
		case "NMEA":
			if (currentTime - lastNMEAUpdate > TIMEOUT_NAME && isNMEAReceiving) {
				return true;
			}
			break;

		case "Trimble":
			if (currentTime - lastTrimbleUpdate > TIMEOUT_TRIMBLE && isTrimbleReceiving) {
				return true;
			}
			break;
		case "ppm10xx":
			if (currentTime - lastPPM10xxUpdate > TIMEOUT_ppm10xx && isPPM10xxReceiving) {
				return true;
			}
		// The ppm10xx case falls through here when not timed out, which returns false just like
		// the break would.
		default:
			return false;
		}
		return false;
	}

	/**
	 * Updates the GPS timeout counting mechanism.
	 */
	public void updateGPSLocation(Location theLocation) {
		// A null location clears the flag but keeps the old timestamp.
		if (theLocation == null) {
			isGPSReceiving = false;
			return;
		}

		String provider = theLocation.getProvider();

		// A location from any other provider marks GPS as not receiving, so calls must pass only
		// locations meant for this source.
		if (provider.equals("gps")) {
			lastGPSUpdate = System.currentTimeMillis();
			isGPSReceiving = true;
		} else {
			isGPSReceiving = false;
		}
	}

	/**
	 * Updates the NETWORK timeout counting mechanism.
	 */
	public void updateNetworkLocation(Location theLocation) {
		if (theLocation == null) {
			isNetworkReceiving = false;
			return;
		}

		String provider = theLocation.getProvider();
		if (provider.equals("network")) {
			lastNetworkUpdate = System.currentTimeMillis();
			isNetworkReceiving = true;
		} else {
			isNetworkReceiving = false;
		}
	}

	/**
	 * Updates the LocationManager timeout counting mechanism.
	 */
	public void updateLocationManagerLocation(Location theLocation) {
		if (theLocation == null) {
			isLocationManagerReceiving = false;
			return;
		}

		String provider = theLocation.getProvider();
		// Either platform provider counts, and no timestamp is recorded, so this flag never times
		// out.
		if (provider.equals("network") || provider.equals("gps")) {
			isLocationManagerReceiving = true;
		} else {
			isLocationManagerReceiving = false;
		}
	}

	/**
	 * Updates the NMEA timeout counting mechanism.
	 */
	public void updateNMEALocation(Location theLocation) {
		if (theLocation == null) {
			isNMEAReceiving = false;
			return;
		}

		String provider = theLocation.getProvider();
		if ("NMEA".equals(provider)) {
			lastNMEAUpdate = System.currentTimeMillis();
			isNMEAReceiving = true;
		} else {
			isNMEAReceiving = false;
		}
	}

	/**
	 * Updates the Trimble timeout counting mechanism.
	 */
	public void updateTrimbleLocation(Location theLocation) {
		if (theLocation == null) {
			isTrimbleReceiving = false;
			return;
		}

		String provider = theLocation.getProvider();
		if ("Trimble".equals(provider)) {
			lastTrimbleUpdate = System.currentTimeMillis();
			isTrimbleReceiving = true;
		} else {
			isTrimbleReceiving = false;
		}
	}

	/**
	 * Same pattern as the other update methods, for provider name "ppm10xx" with TIMEOUT_ppm10xx.
	 */
	public void updatePPM10xxLocation(Location theLocation) {
		if (theLocation == null) {
			isPPM10xxReceiving = false;
			return;
		}

		String provider = theLocation.getProvider();
		if ("ppm10xx".equals(provider)) {
			lastPPM10xxUpdate = System.currentTimeMillis();
			isPPM10xxReceiving = true;
		} else {
			isPPM10xxReceiving = false;
		}
	}

	public boolean isGPSReceiving() {
		return isGPSReceiving;
	}

	/**
	 * Setting a flag to true without a matching update leaves the old timestamp, so if it is still
	 * 0 the next timeout check for that source returns true.
	 */
	public void setGPSReceiving(boolean isGPSReceiving) {
		this.isGPSReceiving = isGPSReceiving;
	}

	public boolean isNetworkReceiving() {
		return isNetworkReceiving;
	}

	public void setNetworkReceiving(boolean isNetworkReceiving) {
		this.isNetworkReceiving = isNetworkReceiving;
	}

	public boolean isNMEAReceiving() {
		return isNMEAReceiving;
	}

	public void setNMEAReceiving(boolean isNMEAReceiving) {
		this.isNMEAReceiving = isNMEAReceiving;
	}

	public boolean isTrimbleReceiving() {
		return isTrimbleReceiving;
	}

	public void setTrimbleReceiving(boolean isTrimbleReceiving) {
		this.isTrimbleReceiving = isTrimbleReceiving;
	}

	public boolean isLocationManagerReceiving() {
		return isLocationManagerReceiving;
	}

	public void setLocationManagerReceiving(boolean isLocationManagerReceiving) {
		this.isLocationManagerReceiving = isLocationManagerReceiving;
	}

	public boolean isPPM10xxReceiving() {
		return isPPM10xxReceiving;
	}

	public void setPPM10xxReceiving(boolean isPPM10xxReceiving) {
		this.isPPM10xxReceiving = isPPM10xxReceiving;
	}

}
