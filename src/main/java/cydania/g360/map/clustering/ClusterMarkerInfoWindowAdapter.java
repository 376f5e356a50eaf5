/*
 * Supplies the custom info window for the marker the user last tapped. It matches the map marker
 * against the clicked item stored on the manager by title, then builds a bubble layout for task,
 * resource or address markers. For any other case both methods return null, which leaves the map's
 * default window in place.
 */
package cydania.g360.map.clustering;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import cydania.g360.data.resources.Resource;
import cydania.g360.map.MapObjectHandler;
import cydania.g360.map.clustering.markers.AddressMarker;
import cydania.g360.map.clustering.markers.ClusterMarker;
import cydania.g360.map.clustering.markers.ResourceMarker;
import cydania.g360.map.clustering.markers.TaskMarker;

public class ClusterMarkerInfoWindowAdapter implements
		GoogleMap.InfoWindowAdapter {

	private Context context;
	private MomentClusterManager clusterManager;
	
	public ClusterMarkerInfoWindowAdapter(Context context, MomentClusterManager clusterManager) {
		this.context = context;
		this.clusterManager = clusterManager;
	}
	
	@Override
	public View getInfoWindow(Marker marker) {
		ClusterMarker clickedMarker = this.clusterManager.getClickedItem();
		Log.i(this.clusterManager.getTag(), String.format("SHOWING INFO WINDOW FOR MARKER [title: %s]", marker.getTitle()));
		
		// Markers are matched by title rather than by object, so a map marker whose title equals
		// the clicked item's gets that item's bubble. The clicked item's title must be non-null
		// for this comparison.
		if(clickedMarker != null && clickedMarker.getTitle().equals(marker.getTitle())) {
			if(clickedMarker instanceof TaskMarker) {
				TaskMarker taskMarker = ((TaskMarker)clickedMarker);
				return MapObjectHandler.getInstance().createBubbleLayout(context, taskMarker.getMode(), taskMarker);
			} else if(clickedMarker instanceof ResourceMarker) {
				Resource res = ((ResourceMarker)clickedMarker).getResource();
				return MapObjectHandler.getInstance().createBubbleLayout(context, res);
			} else if(clickedMarker instanceof AddressMarker) {
				String addr = ((AddressMarker)clickedMarker).getHumanReadable();
				return MapObjectHandler.getInstance().createBubbleLayout(context, addr);
			}
		}
		return null;
	}
	
	@Override
	public View getInfoContents(Marker marker) {
		Log.i(this.clusterManager.getTag(), "INFO CONTENTS REQUESTED");
		return null;
	}

}
