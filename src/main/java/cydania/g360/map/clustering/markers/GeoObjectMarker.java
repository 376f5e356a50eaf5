package cydania.g360.map.clustering.markers;

/**
 * A geo object at its position.
 */
public class GeoObjectMarker extends ClusterMarker {

	public GeoObjectMarker(double latitude, double longitude) {
		super(latitude, longitude);
	}
}
