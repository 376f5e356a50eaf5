/*
 * Lists TActivity items as value_list_item rows with a name, an optional description, a pencil
 * icon and no right image. search and sortByFavorites both clear the adapter and refill it from a
 * list the caller passes in, so the caller must keep the full list itself. search also stores the
 * term so that getView highlights it in names and descriptions. getDropDownView draws the same
 * rows without highlighting and without padding changes.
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
import cydania.g360.data.favorites.MyFavorite;
import cydania.g360.data.task.TActivity;
import cydania.g360.gui.ViewHelpers;

import java.util.List;

public class ProjectActivityListAdapter extends ArrayAdapter<TActivity>
{
	/**
	 * Null or empty means no highlighting. It is set by search and stays in effect until the next
	 * search.
	 */
	private String currentSearchString;

	public ProjectActivityListAdapter(Context context, int resource, List<TActivity> activities)
	{
		super(context, resource, activities);
	}

	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.value_list_item, parent, false);
			holder = new ViewHolder();

			holder.main = convertView.findViewById(R.id.valueListElementTextMain);
			holder.sub = convertView.findViewById(R.id.valueListElementTextSub);
			holder.leftImage = convertView.findViewById(R.id.valueImageType);
			holder.rightImage = convertView.findViewById(R.id.listImageValue);
			// The layout's own icon padding is captured at inflate so that rows with a description
			// can restore it after a previous bind set 0, 15, 0, 15.
			holder.leftPadLeft = holder.leftImage.getPaddingLeft();
			holder.leftPadTop = holder.leftImage.getPaddingTop();
			holder.leftPadRight = holder.leftImage.getPaddingRight();
			holder.leftPadBottom = holder.leftImage.getPaddingBottom();

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		TActivity activity = getItem(position);

		if (activity != null)
		{
			if (currentSearchString != null && !currentSearchString.equals(""))
				ViewHelpers.setTextViewHighlight(holder.main, activity.getName(), currentSearchString);
			else holder.main.setText(activity.getName());
			// A null or empty description hides the sub text and pads the icon vertically instead.
			if (activity.getDescription() != null && !activity.getDescription().equals(""))
			{
				if(currentSearchString != null && !currentSearchString.equals(""))
					ViewHelpers.setTextViewHighlight(holder.sub, activity.getDescription(), currentSearchString);
				else holder.sub.setText(activity.getDescription());
				holder.sub.setVisibility(View.VISIBLE);
				holder.leftImage.setPadding(holder.leftPadLeft, holder.leftPadTop, holder.leftPadRight, holder.leftPadBottom);
			}
			else
			{
				holder.sub.setVisibility(View.GONE);
				holder.leftImage.setPadding(0, 15, 0, 15);
			}
			holder.leftImage.setImageResource(R.drawable.ic_pencil_blue_24dp);
			holder.rightImage.setVisibility(View.GONE);
		}

		return convertView;
	}

	public void search(List<TActivity> list, String pSearchString)
	{
		// If list is the adapter's own backing list, clear empties it before the loop and nothing
		// is added back.
		clear();
		currentSearchString = pSearchString;
		// iterate through items
		for (TActivity activity : list)
		{
			// get Object, if it contains the search string
			if (activity.getName().toUpperCase().contains(pSearchString.toUpperCase()) ||
					(activity.getDescription() != null && activity.getDescription().toUpperCase().contains(pSearchString.toUpperCase())))
				add(activity);
		}
		notifyDataSetChanged();
	}

	/**
	 * Drop-down rows never record or change icon padding, so their icons keep the layout's
	 * padding.
	 */
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.value_list_item, parent, false);
			holder = new ViewHolder();

			holder.main = convertView.findViewById(R.id.valueListElementTextMain);
			holder.sub = convertView.findViewById(R.id.valueListElementTextSub);
			holder.leftImage = convertView.findViewById(R.id.valueImageType);
			holder.rightImage = convertView.findViewById(R.id.listImageValue);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		TActivity activity = getItem(position);

		if (activity != null)
		{
			holder.main.setText(activity.getName());
			if (activity.getDescription() != null && !activity.getDescription().equals(""))
			{
				holder.sub.setText(activity.getDescription());
				holder.sub.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.sub.setVisibility(View.GONE);
			}
			holder.leftImage.setImageResource(R.drawable.ic_pencil_blue_24dp);
			holder.rightImage.setVisibility(View.GONE);
		}

		return convertView;

	}

	/**
	 * Rebuilds the contents in favorites order, adding the first activity whose id equals each
	 * favorite's id. With favorites [B, A] and activities [A, B, C], the result is [B, A].
	 * Activities with no favorite are dropped, and a favorite listed twice adds its activity
	 * twice.
	 */
	public void sortByFavorites(List<TActivity> activities, List<MyFavorite> pFavoriteList)
	{
		clear();

		for (MyFavorite item : pFavoriteList)
			for (TActivity pObject : activities)
				if (pObject.getId().equals(item.getId()))
				{
					add(pObject);
					break;
				}
		notifyDataSetChanged();
	}

	/**
	 * Besides the row views, holds the icon's original padding, which getView uses to undo the
	 * padding it sets for description-less rows.
	 */
	static class ViewHolder
	{
		TextView main;
		TextView sub;
		ImageView leftImage;
		ImageView rightImage;
		int leftPadLeft;
		int leftPadTop;
		int leftPadRight;
		int leftPadBottom;
	}
}
