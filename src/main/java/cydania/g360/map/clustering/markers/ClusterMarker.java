package cydania.g360.map.clustering.markers;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.ClusterItem;

import cydania.g360.data.AbstractMomentEntity;

import java.util.UUID;

/**
 * Base of every item the cluster manager places on the map: position, title, icon and visibility,
 * and the map marker that currently shows the item (its own one, or its cluster's).
 */
public abstract class ClusterMarker extends AbstractMomentEntity<UUID> implements ClusterItem {

	private final LatLng position;
	private String title;
	private BitmapDescriptor icon;
	private Marker marker;
	private boolean visible = true;

	public ClusterMarker(double latitude, double longitude) {
		super(UUID.class);
		this.position = new LatLng(latitude, longitude);
	}

	@Override
	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public Marker getMarker() {
		return marker;
	}

	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}
}
