/*
 * Turns groups of map markers keyed by kind into dialogs. showDialogForClusterMarker opens the
 * list for one kind. ClusterDetailDialog shows one row per kind present, with its count, and opens
 * that kind's list when the row is tapped. The keys 2001, 2004 and 2005 match those filled by the
 * cluster click listener. Each list is cast to the marker class stored under its key there, so
 * both sides must stay in step.
 */
package cydania.g360.map.clustering;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.MomentDialogFragment;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.map.clustering.markers.ClusterMarker;
import cydania.g360.map.clustering.markers.ResourceMarker;
import cydania.g360.map.clustering.markers.TaskMarker;

import java.util.ArrayList;

public abstract class ClusterDetailHandler {
	
	/**
	 * Collects the task slots or resources behind the markers under the given key and shows the
	 * matching list dialog. The key's list must exist, since it is iterated without a null check,
	 * and keys other than the three handled ones do nothing. Keys 2004 and 2005 both open a
	 * resource list viewer under the same fragment tag.
	 */
	public static void showDialogForClusterMarker(ActMoment context, int cluster_kind, SparseArray<ArrayList<ClusterMarker>> clusterArray) {
		switch (cluster_kind) {
		case 2001:
			ArrayList<TaskSlot> slotList = new ArrayList<TaskSlot>();
			// Every marker under 2001 is cast to TaskMarker, and under 2005 and 2004 to
			// ResourceMarker, so only those classes may be stored under these keys.
			for(ClusterMarker item : clusterArray.get(2001)) {
				slotList.add(((TaskMarker)item).getTaskSlot());
			}
			
			TaskDialogHandler.TaskListInfoDialog dialog = TaskDialogHandler.TaskListInfoDialog.newInstance(slotList);
			dialog.show(context.getSupportFragmentManager(), "frag_taskinfo");
		break;
		case 2005:
			ArrayList<Resource> placeList = new ArrayList<Resource>();
			for(ClusterMarker item : clusterArray.get(2005)) {
				placeList.add(((ResourceMarker)item).getResource());
			}
			ResourceDialogHandler.ResourceListViewerDialog dlg = ResourceDialogHandler.ResourceListViewerDialog.newInstance();
			dlg.setResources(placeList);
			dlg.show(context.getSupportFragmentManager(), "frag_places");
		break;
		case 2004:
			ArrayList<Resource> pplList = new ArrayList<Resource>();
			for(ClusterMarker item : clusterArray.get(2004)) {
				pplList.add(((ResourceMarker)item).getResource());
			}
			ResourceDialogHandler.ResourceListViewerDialog persdlg = ResourceDialogHandler.ResourceListViewerDialog.newInstance();
			persdlg.setResources(pplList);
			persdlg.show(context.getSupportFragmentManager(), "frag_places");
		break;
		default:
			//Other kinds are not handled
		break;
		}
	}
	
	/**
	 * Chooser for clusters that hold more than one kind of marker. The grouped markers live only
	 * in the items field, not in the fragment's arguments.
	 */
	public static class ClusterDetailDialog extends MomentDialogFragment {
		SparseArray<ArrayList<ClusterMarker>> items;
		
		public ClusterDetailDialog() {
			super();
		}
		
		/**
		 * Keeps a reference to the caller's SparseArray rather than a copy, so later changes the
		 * caller makes to it show up here.
		 */
		public static ClusterDetailDialog newInstance(SparseArray<ArrayList<ClusterMarker>> itemList) {
			ClusterDetailDialog dialog = new ClusterDetailDialog();
			dialog.setStyle(STYLE_NO_TITLE, android.R.style.Theme_Dialog);
			//Own items list
			dialog.items = itemList;
			return dialog;
		}
		
		public void setItems(SparseArray<ArrayList<ClusterMarker>> items) {
			this.items = items;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Recreated by the system through the default constructor: the grouped markers are
			// not kept, so the chooser closes.
			if(items == null) {
				dismiss();
				return null;
			}
			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.NFC_DATA_TOBEWRITTEN), R.drawable.ic_alert_white_48dp);
			
			LinearLayout mainLayout = new LinearLayout(getActivity());
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			mainLayout.setGravity(Gravity.CENTER);
			
			// Rows appear only for keys that are present, in the order 2004, 2005, 2001. Each is
			// labelled with its list size, for example the label followed by ": 3" for three
			// markers. A row click casts the host activity to ActMoment.
			if(items.get(2004) != null) {
				LinearLayout info = ViewHelpers.createInfoView(getActivity(), getCustomString(R.string.MAP_CUSTOMERS) + ": " + items.get(2004).size(), R.drawable.selector_white, R.drawable.ic_account_blue_48dp, false);
				//Add touch listener to continue
				info.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//Show dialog for touched category
						ClusterDetailHandler.showDialogForClusterMarker((ActMoment)getActivity(), 2004, items);
					}
				});
				
				mainLayout.addView(info);
			}
			if(items.get(2005) != null) {
				LinearLayout info = ViewHelpers.createInfoView(getActivity(), getCustomString(R.string.MAP_PLACES) + ": " + items.get(2005).size(), R.drawable.selector_white, R.drawable.ic_home_blue_48dp, false);
				//Add touch listener to continue
				info.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//Show dialog for touched category
						ClusterDetailHandler.showDialogForClusterMarker((ActMoment)getActivity(), 2005, items);
					}
				});
				
				mainLayout.addView(info);
			}

			if(items.get(2001) != null) {
				LinearLayout info = ViewHelpers.createInfoView(getActivity(), getCustomString(R.string.Menu_TaskSimple) + ": " + items.get(2001).size(), R.drawable.selector_white, R.drawable.ic_clipboard_text_blue_48dp, false);
				//Add touch listener to continue
				info.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						//Show dialog for touched category
						ClusterDetailHandler.showDialogForClusterMarker((ActMoment)getActivity(), 2001, items);
					}
				});
				
				mainLayout.addView(info);
			}
			
			// The back button only closes the chooser. Row clicks open their list dialog without
			// closing it.
			LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
			
			// The last argument is true when the fragment is embedded in a layout rather than
			// shown as a dialog.
			return ViewHelpers.generateDialogLayout(getActivity(), header, buttons, mainLayout, !getShowsDialog());
		}	
	}

}
