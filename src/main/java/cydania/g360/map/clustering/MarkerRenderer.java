/*
 * Renders clustered map markers. Each single item uses its own icon and title, and items flagged
 * invisible start hidden. Every rendered marker, whether for one item or a whole cluster, is
 * stored back on its items. Any group of two or more items is drawn as a cluster. Each change of
 * clusters posts message 56 to the supplied handler before the base renderer continues.
 */
package cydania.g360.map.clustering;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import cydania.g360.map.clustering.markers.ClusterMarker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.Set;

/**
 * Custom renderer for our cluster markers.
 */
public class MarkerRenderer extends DefaultClusterRenderer<ClusterMarker> {

	/**
	 * Caller's handler; it receives the message posted on each cluster change.
	 */
	private Handler handler;

	public MarkerRenderer(Context context, GoogleMap map,
			ClusterManager<ClusterMarker> clusterManager, Handler handler) {
		super(context, map, clusterManager);
		this.handler = handler;
	}

	@Override
	protected void onBeforeClusterItemRendered(ClusterMarker item, MarkerOptions markerOptions) {
		markerOptions.icon(item.getIcon()).title(item.getTitle());
		// Only hides the marker; a visible item leaves the options' default visibility unchanged.
		if(!item.isVisible()) {
			markerOptions.visible(false);
		}
	}

	@Override
	protected void onClusterItemRendered(ClusterMarker clusterItem, Marker marker) {
		clusterItem.setMarker(marker);
		super.onClusterItemRendered(clusterItem, marker);
	}

	@Override
	protected void onClusterRendered(Cluster<ClusterMarker> cluster, Marker marker) {
		// Every item inside a cluster holds the shared cluster marker instead of a marker of its
		// own.
		for(ClusterMarker item : cluster.getItems()) {
			item.setMarker(marker);
		}
		super.onClusterRendered(cluster, marker);
	}

	@Override
	protected void onBeforeClusterRendered(Cluster<ClusterMarker> cluster, MarkerOptions markerOptions) {
		super.onBeforeClusterRendered(cluster, markerOptions);
	}
		
	@Override
	public void onClustersChanged(Set<? extends Cluster<ClusterMarker>> clusters) {
		//When clusters are changed, we must recreate the bubble layout
		this.handler.sendEmptyMessage(56);
		super.onClustersChanged(clusters);
	}
	
	/**
	 * A group of two or more items becomes a cluster marker; a group of one is drawn as a plain
	 * item marker.
	 */
	@Override
	protected boolean shouldRenderAsCluster(Cluster cluster) {
		return cluster.getSize() > 1;
	}

}
