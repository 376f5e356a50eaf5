/*
 * Handles taps on the clustered map. A cluster tap does one of two things. If the cluster's items
 * are spread out, it zooms to them and reclusters. If they all lie within 5 meters, it groups them
 * by kind and opens a list dialog or a kind chooser through ClusterDetailHandler. A marker tap
 * only records the item in the shared MomentClusterManager. A later info window tap builds a quick
 * action bar or a resource dialog, and the bar's actions read the item recorded on the manager.
 * The clicked cluster and clicked item stored on the manager are the state these callbacks share.
 */
package cydania.g360.map.clustering;

import android.location.Location;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLngBounds;

import cydania.g360.R;
import cydania.g360.activities.ActMapFeature;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.assettracking.ResourcePositionLink;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.gui.task.TaskGuiRenderer;
import cydania.g360.map.clustering.markers.AddressMarker;
import cydania.g360.map.clustering.markers.ClusterMarker;
import cydania.g360.map.clustering.markers.GeoObjectMarker;
import cydania.g360.map.clustering.markers.ResLinkMarker;
import cydania.g360.map.clustering.markers.ResourceMarker;
import cydania.g360.map.clustering.markers.TaskMarker;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;

import java.util.ArrayList;

public class ClusterClickListener implements ClusterManager.OnClusterClickListener<ClusterMarker>, ClusterManager.OnClusterItemClickListener<ClusterMarker>, ClusterManager.OnClusterItemInfoWindowClickListener<ClusterMarker> {

	/**
	 * Host activity of the map; it supplies the fragment manager for every dialog, starts
	 * navigation and holds the view the quick action bar is anchored to.
	 */
	private ActMapFeature context;
	private GoogleMap gMap;
	/**
	 * Shared manager that carries the clicked cluster and clicked item from one callback to the
	 * next.
	 */
	private MomentClusterManager clusterManager;
	public ClusterClickListener(ActMapFeature context, GoogleMap map, MomentClusterManager clusterManager) {
		this.context = context;
		this.gMap = map;
		this.clusterManager = clusterManager;
	}
	
	/**
	 * Records the cluster, collects its items' positions into bounds and marks each item visible,
	 * then measures the bounds' diagonal to choose between listing the items and zooming in.
	 * Returns true so the tap counts as handled, or false if any step threw.
	 */
	@Override
	public boolean onClusterClick(Cluster<ClusterMarker> cluster) {
		try {
		this.clusterManager.setClickedCluster(cluster);
		LatLngBounds.Builder builder = LatLngBounds.builder();
		for(ClusterMarker item : cluster.getItems()) {
			builder.include(item.getPosition());
			//Make every item of the cluster visible
			item.setVisible(true);
		}
		LatLngBounds bounds = builder.build();
		
		float[] distance = new float[1];
	    // distanceBetween writes the meters from the north-east to the south-west corner into
	    // distance[0]. For items that all share one coordinate the result is 0, which takes the
	    // checkItems branch.
	    Location.distanceBetween(bounds.northeast.latitude, bounds.northeast.longitude, bounds.southwest.latitude, bounds.southwest.longitude, distance);
	    
	    if(distance[0] <= 5) {
	    	//Bounds from all items are within 5 meters. Handle cluster items separately
	    	checkItems(cluster);
	    } else {
	    	//Zoom in, force clusterManager recluster
	    	this.clusterManager.clearItems();
	    	// Reloads the manager with only the clicked cluster's items, dropping all other
	    	// markers from it; getClickedCluster returns the cluster stored at the top of this
	    	// method. Once onCameraChange runs with clickedCluster set, it calls cluster() and
	    	// clears the field.
	    	this.clusterManager.addItems(this.clusterManager.getClickedCluster().getItems());
		    // The 100 passed here is padding in pixels, so markers on the edge of the bounds stay
		    // clear of the screen border.
		    gMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));
		    Log.i(this.clusterManager.getTag(), "CLUSTER CLICKED; >> RECLUSTER");
	    }

		return true;
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Chooses quick actions by the marker's class. Addresses get navigation, tasks get details and
	 * navigation, resource links get two resource dialogs and geo objects get details. Resource
	 * markers skip the bar and open a details dialog directly. A null item only sets the manager's
	 * window click flag.
	 */
	@Override
	public void onClusterItemInfoWindowClick(final ClusterMarker item) {
		Log.i(this.clusterManager.getTag(), String.format("CLUSTERITEM CLICKED: [item: %s]", item));
		if (item != null) {
			final QuickActionBar quickActionBar = new QuickActionBar(this.context);
			quickActionBar.setViewMode(3);
			if (item instanceof AddressMarker) {
				QuickAction actAddress2Navi = new QuickAction(this.context, "id:navi", R.drawable.ic_navigation_blue_48dp, ActMoment.getCustomString(this.context, R.string.Menu_Add2Navi));
				actAddress2Navi.setShowSeperator(true);
				quickActionBar.addQuickAction(actAddress2Navi);
			} else if (item instanceof TaskMarker) {
				QuickAction actMoreDetails = new QuickAction(this.context, "id:details", R.drawable.ic_information_blue_48dp, ActMoment.getCustomString(this.context, R.string.Menu_TaskDetails));
				actMoreDetails.setShowSeperator(false);
				quickActionBar.addQuickAction(actMoreDetails);
				
				QuickAction actNavitask = new QuickAction(this.context, "id:navi", R.drawable.ic_navigation_blue_48dp, ActMoment.getCustomString(this.context, R.string.Menu_Add2Navi));
				actNavitask.setShowSeperator(true);
				quickActionBar.addQuickAction(actNavitask);
			}else if (item instanceof ResourceMarker) {
				//There is no QuickActionBar for resources. Instead, show simple details dialog
				Resource resource = ((ResourceMarker) item).getResource();
				ResourceDialogHandler.ResourceDetailsDialog dialog = ResourceDialogHandler.ResourceDetailsDialog.newInstance(resource, null);
				dialog.show(this.context.getSupportFragmentManager(), "frag_res_details");
				return;
			} else if(item instanceof ResLinkMarker) {
				QuickAction actMyRes = new QuickAction(this.context, "id:myres", R.drawable.ic_information_blue_48dp, ActMoment.getCustomString(this.context, R.string.RESOURCETYPE_TRACKING));
				actMyRes.setShowSeperator(false);
				quickActionBar.addQuickAction(actMyRes);
				
				QuickAction actPlace = new QuickAction(this.context, "id:chooseplace", R.drawable.ic_map_blue_48dp, ActMoment.getCustomString(this.context, R.string.RESOURCETYPE_PLACE));
				actPlace.setShowSeperator(true);
				quickActionBar.addQuickAction(actPlace);
			} else if(item instanceof GeoObjectMarker) {
				//Only offer more details
				QuickAction actMoreDetails = new QuickAction(this.context, "id:moredet", R.drawable.ic_information_blue_48dp, ActMoment.getCustomString(this.context, R.string.Menu_Details));
				actMoreDetails.setShowSeperator(true);
				quickActionBar.addQuickAction(actMoreDetails);
			}

			// Actions are dispatched by their string id. The handler reads the manager's clicked
			// item, not the item parameter, so it acts on the marker stored by the last
			// onClusterItemClick.
			quickActionBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
				
				@Override
				public void onQuickActionClicked(QuickActionWidget widget, int position) {
					
					String id = widget.getQuickAction(position).getId();
					if(id.equals("id:details")) {	
						// mode stays -1 unless the clicked item is a TaskMarker, and a TaskMarker
						// whose getMode returns -1 also opens nothing. So the TaskMarker cast
						// below is reached only for task markers.
						int mode = -1;
						if (clusterManager.getClickedItem() instanceof TaskMarker) {
							mode = ((TaskMarker)clusterManager.getClickedItem()).getMode();
						}
						if(mode == -1) {
							return;
						}
						TaskSlot slot = ((TaskMarker) clusterManager.getClickedItem()).getTaskSlot();
						TaskDialogHandler.TaskDetailsDialog details = TaskDialogHandler.TaskDetailsDialog.newInstance();
						details.setActSlot(slot);
						details.setGuiHandler(new TaskGuiRenderer(context, context, context.getLayoutInflater()));
						details.show(context.getSupportFragmentManager(), "fragment_taskdetails");
					} else if(id.equals("id:navi")) {		
						context.startNavigation(clusterManager.getClickedItem().getPosition().latitude, clusterManager.getClickedItem().getPosition().longitude);
					} else if(clusterManager.getClickedItem() instanceof ResLinkMarker) {
						ResourcePositionLink link = ((ResLinkMarker)clusterManager.getClickedItem()).getLink();
						if(id.equals("id:myres")) {
							ResourceDialogHandler.ResourceDetailsDialog dialog = ResourceDialogHandler.ResourceDetailsDialog.newInstance(link.getSourceResource(), link.getSubjectDesc());
							dialog.show(context.getSupportFragmentManager(), "frag_res_details");
						} else if(id.equals("id:chooseplace")) {
							ResourceDialogHandler.ResourceDetailsDialog dialog = ResourceDialogHandler.ResourceDetailsDialog.newInstance(link.getTargetResource(), link.getObjectResDesc());
							dialog.show(context.getSupportFragmentManager(), "frag_linked_res_details");
						}
					}
				}
			});
			quickActionBar.show(context.findViewById(R.id.RLMapNew));
		} else {
			// With a null item there is nothing to build; the flag is left on the manager instead.
			this.clusterManager.setHasToHandleWindowClick(true);
		}
	}

	/**
	 * Stores the tapped marker for the info window adapter and the quick action handler. Returning
	 * false leaves the map's default marker handling in place, which opens the info window.
	 */
	@Override
	public boolean onClusterItemClick(ClusterMarker marker) {
		Log.i(this.clusterManager.getTag(), "CLUSTER ITEM (MARKER) CLICKED!");
		clusterManager.setClickedItem(marker);
		return false;
	}
	
	/**
	 * Sorts the cluster's items into lists keyed by kind: resources of type 11 under 2005,
	 * resources of type 9 under 2004 and task markers under 2001. Each list is created on first
	 * use, and other resources and address markers are left out. Example: two tasks and one type 9
	 * resource give two keys, so the chooser opens. Three tasks alone give one key, so the task
	 * list opens directly. If no item is grouped, nothing is shown.
	 */
	private void checkItems(Cluster<ClusterMarker> cluster) {
		//Check which items are within this cluster
		SparseArray<ArrayList<ClusterMarker>> clusterArray = new SparseArray<ArrayList<ClusterMarker>>();

		for(ClusterMarker item : cluster.getItems()) {

			if(item instanceof ResourceMarker) {
				Resource markerRes = ((ResourceMarker) item).getResource();
				if(markerRes.getType() == 11) {
					if(clusterArray.get(2005) == null) {
						clusterArray.put(2005, new ArrayList<ClusterMarker>());
					}
					clusterArray.get(2005).add(item);
				} else if(markerRes.getType() == 9) {
					if(clusterArray.get(2004) == null) {
						clusterArray.put(2004, new ArrayList<ClusterMarker>());
					}
					clusterArray.get(2004).add(item);
				}
				
			}
			if(item instanceof TaskMarker) {
				if(clusterArray.get(2001) == null) {
					clusterArray.put(2001, new ArrayList<ClusterMarker>());
				}
				clusterArray.get(2001).add(item);
			}
			
			if(item instanceof AddressMarker) {
				//Address markers within a cluster are not handled
				Log.i(this.clusterManager.getTag(), "Address Marker found");
			}
			
		}
		
		
		if(clusterArray.size() > 1) {
			//There are items of different kinds, show a dialog which enables the end user to choose, which kind of item he/she wants to see
			ClusterDetailHandler.ClusterDetailDialog dialog = ClusterDetailHandler.ClusterDetailDialog.newInstance(clusterArray);
			dialog.show(this.context.getSupportFragmentManager(), "frag_cluster_details");
		} else if(clusterArray.size() == 1) {
			// keyAt(0) is the only key present, so the list for that single kind opens without the
			// chooser.
			ClusterDetailHandler.showDialogForClusterMarker(this.context, clusterArray.keyAt(0), clusterArray);
		}
		
	}


}
