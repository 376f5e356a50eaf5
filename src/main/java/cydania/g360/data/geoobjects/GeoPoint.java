package cydania.g360.data.geoobjects;

import com.google.android.gms.maps.model.LatLng;

import java.util.UUID;

/**
 * One vertex of a geo object's polygon: the object's id, the position and its rank (the vertex
 * order).
 */
public class GeoPoint {

	private UUID geoObjectId;
	private double latitude;
	private double longitude;
	private int rank;

	public GeoPoint(UUID geoObjectId, LatLng position) {
		this.geoObjectId = geoObjectId;
		this.latitude = position.latitude;
		this.longitude = position.longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setRank(int rank) {
		this.rank = rank;
	}
}
