package cydania.g360.map.clustering.markers;

import cydania.g360.data.assettracking.ResourcePositionLink;

/**
 * A resource position link (asset tracking) at its position.
 */
public class ResLinkMarker extends ClusterMarker {

	private final ResourcePositionLink link;

	public ResLinkMarker(double latitude, double longitude, ResourcePositionLink link) {
		super(latitude, longitude);
		this.link = link;
	}

	public ResourcePositionLink getLink() {
		return link;
	}
}
