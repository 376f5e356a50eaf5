/*
 * Lists vehicle Resources with at most one checked at a time, building on
 * GenericEntityFilterAdapter, which supplies the view holder and the current search terms.
 * setLayoutForItem binds one row with the name and, if the DRIVING_SHOWMODEL preference allows,
 * the description, both highlighted while search terms are set. Tapping a checkbox clears every
 * selection, toggles the tapped item, refreshes the list and reports the new state to the
 * IListActionListener. getActPos and setActPos read and set the selected position, and
 * sortByFavorites rebuilds the list in favorites order.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.data.favorites.MyFavorite;
import cydania.g360.data.resources.Resource;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.interfaces.IListActionListener;

import java.util.List;

public class VehicleAdapter extends GenericEntityFilterAdapter<Resource, VehicleAdapter.ViewHolder> {
	private IListActionListener actionListener;
	private boolean showModel;

	public VehicleAdapter(Context context, List<Resource> resources, IListActionListener listener) {
		super(context, R.layout.value_list_item, resources, true);

		this.actionListener = listener;
		// The preference is read once here and defaults to true, so a change only affects adapters
		// created later.
		this.showModel = PreferenceManager.getDefaultSharedPreferences(getContext())
				.getBoolean("DRIVING_SHOWMODEL", true);

	}
	
	@Override
	protected void setLayoutForItem(final int position, Resource resource, VehicleAdapter.ViewHolder holder) {
		// set all the values for this value
		if (getCurrentSearchTerms() != null) {
			ViewHelpers.setTextViewHighlight(holder.main, resource.getName(), getCurrentSearchTerms());
		} else {
			holder.main.setText(resource.getName());
		}

		if (showModel) {
			if (getCurrentSearchTerms() != null) {
				ViewHelpers.setTextViewHighlight(holder.sub, resource.getDescription(),
						getCurrentSearchTerms());
			} else {
				holder.sub.setText(resource.getDescription());
			}
		} else {
			holder.sub.setVisibility(View.GONE);
		}

		holder.leftImage.setImageResource(R.drawable.ic_car_blue_24dp);
		holder.rightImage.setVisibility(View.GONE);

		// Checkbox
		holder.check.setVisibility(View.VISIBLE);
		// The position tag lets the click find the item this row shows at click time.
		holder.check.setTag(position);
		holder.check.setChecked(resource.isSelected());

		if (resource.isSelected()) {
			holder.whole.setBackgroundResource(R.drawable.selector_chosen);
		} else {
			holder.whole.setBackgroundResource(R.drawable.selector_white);
		}

		holder.check.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The old state is read before every item is cleared, so tapping the selected
				// vehicle leaves none selected and the listener gets false.
				boolean val = getItem(Integer.parseInt(String.valueOf(v.getTag()))).isSelected();

				// set only this field to the new value, set all others to
				// false
				for (int i = 0; i < getCount(); i++) {
					getItem(i).setSelected(false);
				}
				getItem(Integer.parseInt(String.valueOf(v.getTag()))).setSelected(!val);
				notifyDataSetChanged();

				if (actionListener != null) {
					actionListener.onListElementChosen(getItem(
							Integer.parseInt(String.valueOf(v.getTag()))).isSelected());
				}
			}
		});
	}

	@Override
	protected ViewHolder getViewHolder(View view) {
		return new ViewHolder(view);
	}

	// helper
	static class ViewHolder {
		TextView main;
		TextView sub;
		ImageView leftImage;
		ImageView rightImage;
		CheckBox check;
		View whole;

		public ViewHolder(View whole) {
			this.whole = whole;
			main = (TextView) whole.findViewById(R.id.valueListElementTextMain);
			sub = (TextView) whole.findViewById(R.id.valueListElementTextSub);
			leftImage = (ImageView) whole.findViewById(R.id.valueImageType);
			rightImage = (ImageView) whole.findViewById(R.id.listImageValue);
			check = (CheckBox) whole.findViewById(R.id.valueListCheckBox);
		}
	}

	/**
	 * Returns the position of the currently selected item.
	 */
	public int getActPos() {
		for (int i = 0; i < this.getCount(); i++) {
			if (this.getItem(i).isSelected()) {
				return i;
			}
		}

		// Returns -1 when no item is selected.
		return -1;
	}

	/**
	 * Sets the passed position to the selected item, clears all others (as
	 * one(!) is the maximum possible)
	 * 
	 */
	public void setActPos(int pos) {
		// A pos at or beyond getCount() changes nothing, while a negative pos clears every
		// selection because no index matches it.
		if (this.getCount() > pos) {

			for (int i = 0; i < this.getCount(); i++) {

				if (i == pos) {
					this.getItem(i).setSelected(true);
				} else {
					this.getItem(i).setSelected(false);
				}

			}
		}
	}
	
	/**
	 * Keeps only vehicles whose id matches a favorite, ordered as favs lists them; a favorite
	 * matching no vehicle adds nothing, and a repeated favorite adds its vehicle again.
	 */
	public void sortByFavorites(List<Resource> vehicles, List<MyFavorite> favs) {
		this.clear();
		
		for (MyFavorite fav : favs) {
			for (Resource veh : vehicles) {
				if (veh.getId().equals(fav.getId())) {
					add(veh);
					break;
				}
			}
		}
		
		notifyDataSetChanged();
	}
}
