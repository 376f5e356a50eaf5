/*
 * Extends the cluster manager with state shared by the map's click listener, info window adapter
 * and renderer. That state is the last clicked cluster and item, a mirror list of the added items,
 * and flags that track camera movement. The add, remove and clear overrides update the mirror
 * before calling the base manager, so getItems also returns items hidden inside clusters. On the
 * first camera change after a cluster click it reclusters and posts message 53. Otherwise it
 * records whether the target or the zoom moved; callers read this with isClusterUpdateNecessary
 * and reset it with setClusterUpdateDone.
 */
package cydania.g360.map.clustering;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import cydania.g360.map.clustering.markers.ClusterMarker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import cydania.g360.util.DateHelpers;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.ArrayList;
import java.util.Collection;

public class MomentClusterManager extends ClusterManager<ClusterMarker> {

	private String tag = "MomentClusterManager".toUpperCase();
	/**
	 * Set by the info window click listener when it receives a null item.
	 */
	boolean hasToHandleWindowClick;
	boolean hasCameraChanged, hasZoomChanged;
	private Cluster<ClusterMarker> clickedCluster;
	private ClusterMarker clickedItem;
	private CameraPosition lastCameraPosition;
	/**
	 * Mirror of every item passed to the add methods, kept in step by the overrides below.
	 */
	private Collection<ClusterMarker> items;
	private Handler handler;
	
	public MomentClusterManager(Context context, GoogleMap googleMap, Handler handler) {
		super(context, googleMap);
		this.handler = handler;
		this.items = new ArrayList<ClusterMarker>();

	}

	public Cluster<ClusterMarker> getClickedCluster() {
		return clickedCluster;
	}

	public void setClickedCluster(Cluster<ClusterMarker> clickedCluster) {
		this.clickedCluster = clickedCluster;
	}

	public ClusterMarker getClickedItem() {
		return clickedItem;
	}

	public void setClickedItem(ClusterMarker clickedItem) {
		this.clickedItem = clickedItem;
	}
	
	public String getTag() {
		return this.tag;
	}
	
	public void setHasToHandleWindowClick(boolean value) {
		this.hasToHandleWindowClick = value;
	}
	
	/**
	 * Method will check the marker collections for any markers with the specified title
	 */
	public Marker getVisibleMarkerByTitle(String title) {
		// Searches single item markers first, then cluster markers, returning the first title
		// match. Single item markers must have non-null titles; cluster markers may lack one, so
		// they are null-checked.
		for(Marker vMarker : getMarkerCollection().getMarkers()) {
			if(vMarker.getTitle().equals(title)) {
				return vMarker;
			}
		}
		for(Marker vMarker : getClusterMarkerCollection().getMarkers()) {
			if(vMarker.getTitle() != null && vMarker.getTitle().equals(title)) {
				return vMarker;
			}
		}
		return null;
	}
	
	@Override
	public synchronized void addItems(Collection<ClusterMarker> items) {
		this.items.addAll(items);
		super.addItems(items);
	}
	
	@Override
	public synchronized void addItem(ClusterMarker marker) {
		this.items.add(marker);
		super.addItem(marker);
	}
	
	@Override
	public synchronized void clearItems() {
		this.items.clear();
		super.clearItems();
	}

    @Override
    public synchronized void removeItem(ClusterMarker item) {
       this.items.remove(item);
       super.removeItem(item);
    }
	
	@Override
	public void onCameraChange(CameraPosition cameraPos) {
		Log.i(this.getTag(), "Camera changed at " + DateHelpers.getDateTimeFromTime(Controller.get().clock_getCurrentTimeMillis(), null));
		if(this.lastCameraPosition == null) {
			this.lastCameraPosition = cameraPos;
		}
		
		// Set by the cluster click listener. Clearing it here means only the first camera change
		// after a cluster tap reclusters.
		if(clickedCluster != null) {
			this.cluster();
			//Force recreation of the info windows
			clickedCluster = null;
			handler.sendEmptyMessage(53);
		} else {
			//Track camera movement and zoom changes
			if(lastCameraPosition.target.latitude != cameraPos.target.latitude ||
					lastCameraPosition.target.longitude != cameraPos.target.longitude) {
				hasCameraChanged = true;
				this.lastCameraPosition = cameraPos;
			} else {
				hasCameraChanged = false;
			}
			if(cameraPos.zoom != lastCameraPosition.zoom) {
				this.lastCameraPosition = cameraPos;
				hasZoomChanged = true;
			} else {
				hasZoomChanged = false;
			}
		}
	}
	
	/**
	 * Provides a collection of all markers, including markers that are underneath a cluster
	 */
	public Collection<ClusterMarker> getItems() {
		// Returns the mirror list itself, so callers see later changes and any change they make
		// alters the mirror.
		return this.items;
	}
	
	/**
	 * Method will return true if this class detected any camera movements or zoom changes
	 */
	public boolean isClusterUpdateNecessary() {
		return hasCameraChanged || hasZoomChanged;
	}
	
	/**
	 * After an update these flags must be reset, in order to properly test for the next update cycle
	 */
	public void setClusterUpdateDone() {
		hasCameraChanged = false;
		hasZoomChanged = false;
	}
}
