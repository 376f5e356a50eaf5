/*
 * Pairs a linked geo object found on a split point with a flag, true on creation, that tells
 * finishAction whether to clone it onto the new line part.
 */
package cydania.g360.cydania.featureActions;

import cydania.g360.data.geoobjects.GeoObjectView;

public class LinkedGeoObjectToDuplicate {
	
	private GeoObjectView linkedObject;
	private boolean toDuplicate;

	LinkedGeoObjectToDuplicate(GeoObjectView linkedObject) {
		this.linkedObject = linkedObject;
		this.toDuplicate = true;
	}

	public GeoObjectView getLinkedObject() {
		return linkedObject;
	}

	public boolean isToDuplicate() {
		return toDuplicate;
	}
	
	public void setToDuplicate(boolean toDuplicate) {
		this.toDuplicate = toDuplicate;
	}
}
