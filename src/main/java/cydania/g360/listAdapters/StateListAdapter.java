/*
 * Lists StateDependency items by name, each with a right chevron. convertView is reused, but the
 * text and image views are looked up again on every bind.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.data.state.StateDependency;

import java.util.List;

public class StateListAdapter extends ArrayAdapter<StateDependency> {

	/**
	 * resource goes only to the base class; getView always inflates state_list.
	 */
	public StateListAdapter(Context context, int resource, List<StateDependency> objects) {
		super(context, resource, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater v = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the row root's layout parameters are not applied.
			view = v.inflate(R.layout.state_list, null);
		}

		final StateDependency item = getItem(position);
		// A null item leaves a recycled row showing whatever it held before.
		if (item != null) {
			TextView listText = (TextView) view.findViewById(R.id.listElement);
			listText.setText(item.getName());
			
			ImageView listImage = (ImageView) view.findViewById(R.id.listImage);
			listImage.setImageResource(R.drawable.ic_chevron_right_blue_24dp);
		}
		
		return view;
	}
}
