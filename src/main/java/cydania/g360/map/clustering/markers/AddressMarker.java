package cydania.g360.map.clustering.markers;

/**
 * A single address, with its text as shown to the user.
 */
public class AddressMarker extends ClusterMarker {

	private final String humanReadable;

	public AddressMarker(double latitude, double longitude, String humanReadable) {
		super(latitude, longitude);
		this.humanReadable = humanReadable;
	}

	public String getHumanReadable() {
		return humanReadable;
	}
}
