package cydania.g360.map.clustering.markers;

import cydania.g360.data.resources.Resource;

/**
 * A resource (customer, place, person) at its main address.
 */
public class ResourceMarker extends ClusterMarker {

	private final Resource resource;

	public ResourceMarker(double latitude, double longitude, Resource resource) {
		super(latitude, longitude);
		this.resource = resource;
	}

	public Resource getResource() {
		return resource;
	}
}
