/*
 * Feeds the safety groups into an expandable list. Group rows show the group name, its item count
 * and the icon for the group's highest item state. Item rows reuse the same row layout with a
 * transparent selector background and dark text, plus their own state icon. Both kinds of row take
 * their icons from TKDataHandler.getImageResourceForTKSafetyItem and hide the icon when the state
 * is 0.
 */
package cydania.g360.tk.logic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.tk.data.TKSafetyItem;
import cydania.g360.tk.view.TKSafetyItemViewGroup;

import java.util.List;

public class TKSafetyExtendedListAdapter extends BaseExpandableListAdapter {

	/**
	 * Held by reference, not copied; every count and lookup reads this list directly, so changes
	 * to it show in the rows the next time the list asks for them.
	 */
	private List<TKSafetyItemViewGroup> groups;
	private Context context;

	public TKSafetyExtendedListAdapter(List<TKSafetyItemViewGroup> groups, Context context) {
        super();
        this.groups = groups;
        this.context = context;
    }

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return groups.get(groupPosition).getItemList().size();
	}

	@Override
	public TKSafetyItemViewGroup getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public TKSafetyItem getChild(int groupPosition, int childPosition) {
		return groups.get(groupPosition).getItemList().get(childPosition);
	}

	/**
	 * Every group and child reports id 0, and hasStableIds is false, so the list cannot use ids to
	 * tell rows apart.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		
		// Recycles the row view passed in and inflates the layout only when none is given.
		if(convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.value_list_group, parent, false);
			
		
		TKSafetyItemViewGroup tksivg = getGroup(groupPosition);
		
		if (tksivg != null) {
			try {
				
				convertView.findViewById(R.id.TVValueHeader).setVisibility(View.VISIBLE);
				
					((TextView) convertView.findViewById(R.id.TVValueHeader)).setText(tksivg.getGroupName() + " (" + tksivg.getItemList().size() + ")");
					
				// The group state is the highest item state; for "Kabinendach" with states 0, 1
				// and 2 it is 2, so an orange icon appears next to "Kabinendach (3)". A group
				// whose items are all 0 shows no icon.
				if(tksivg.getGroupSafetyState() > 0){
					convertView.findViewById(R.id.TVValueHeaderImage).setVisibility(View.VISIBLE);
					((ImageView) convertView.findViewById(R.id.TVValueHeaderImage)).setImageResource(TKDataHandler.getImageResourceForTKSafetyItem(tksivg.getGroupSafetyState()));
				} else {
					convertView.findViewById(R.id.TVValueHeaderImage).setVisibility(View.GONE);
				}
				

			} catch (Exception e) {				
				// Any failure while filling the row, such as a missing view or a failed cast, is
				// only printed, and the partly filled row is still returned.
				e.printStackTrace();
			}
		}
		
		return convertView;
		
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		if(convertView == null)
			convertView = LayoutInflater.from(context).inflate(R.layout.value_list_group, parent, false);
			
		
		TKSafetyItem tksi = getChild(groupPosition, childPosition);
		
		if (tksi != null) {
			try {
				
				// Children share the group row layout, so background and text style are set here
				// to make item rows look different from group headers.
				convertView.setBackgroundResource(R.drawable.selector_trans);
				
				((TextView) convertView.findViewById(R.id.TVValueHeader)).setTextAppearance(context, R.style.myTextViewStyleDark);
				
				((TextView) convertView.findViewById(R.id.TVValueHeader)).setText(tksi.getItemName());
				
				// State 0 hides the icon, but the blue resource is still set on it.
				convertView.findViewById(R.id.TVValueHeaderImage).setVisibility(tksi.getState() > 0 ? View.VISIBLE : View.GONE);
				((ImageView) convertView.findViewById(R.id.TVValueHeaderImage)).setImageResource(TKDataHandler.getImageResourceForTKSafetyItem(tksi.getState()));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return convertView;
		
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Returning true lets item rows be clicked.
		return true;
	}

}
