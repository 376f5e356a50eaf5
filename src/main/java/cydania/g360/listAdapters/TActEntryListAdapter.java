/*
 * Shows each TaskActivityEntry as a task_entry_item row with optional header text, a formatted
 * duration, its creation date and a user icon. The duration format reads two settings from the
 * default SharedPreferences on each bind. The icon colour depends on whether the entry's eoid
 * matches the parkey held by ResourceDataHandler.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.data.task.TaskActivityEntry;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.DateHelpers;

import java.util.List;

/**
 * Adapter for the activity entry list per task slot
 */
public class TActEntryListAdapter extends ArrayAdapter<TaskActivityEntry>  {

    public TActEntryListAdapter(Context context, int textViewResourceId, List<TaskActivityEntry> objects) {
        super(context, textViewResourceId, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (convertView == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.task_entry_item, parent, false);

			ViewHolder holder = new ViewHolder(v);
            v.setTag(holder);
        }

        ViewHolder holder = (ViewHolder)v.getTag();
        // The item is used without a null check, so the list must not hold null entries.
        TaskActivityEntry entry = getItem(position);

        // The header container is hidden again when there is no text, because a recycled row may
        // still show an earlier header.
        if (entry.getHeaderText() != null){
            holder.info.setText(entry.getHeaderText());
            holder.infoContainer.setVisibility(View.VISIBLE);
        }
        else{
            holder.infoContainer.setVisibility(View.GONE);
        }

		// Minutes are formatted with TASKACTIVITY_TIMEINDUSTRIAL (default true) and the
		// STATE_TIMESTRINGS unit labels (default "d;h;m;s"); DateHelpers.getDurationString decides
		// how these shape the text.
		holder.duration.setText(DateHelpers.getDurationString(entry.getDurationMinutes(),
                PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("TASKACTIVITY_TIMEINDUSTRIAL", true),
                PreferenceManager.getDefaultSharedPreferences(getContext()).getString("STATE_TIMESTRINGS", "d;h;m;s")));
		holder.date.setText(DateHelpers.getDateTimeFromTime(entry.getCreationDate(), getContext()));

		// Green marks entries whose eoid equals the current parkey and orange marks all others;
		// getEoid must not return null here.
		if (entry.getEoid().equals(ResourceDataHandler.getInstance().getParkey())){
			holder.user.setImageResource(R.drawable.icon_user_green);
		}
		else {
			holder.user.setImageResource(R.drawable.icon_user_orange);
		}

        return v;
    }

    private class ViewHolder {
		TextView info;
		TextView duration;
		TextView date;
        LinearLayout infoContainer;
        ImageView user;

		/**
		 * Finds the five child views once for each inflated row.
		 */
		public ViewHolder(View v){
			info = v.findViewById(R.id.TAEActInfoText);
			duration = v.findViewById(R.id.TAETextDuration);
			date = v.findViewById(R.id.TAEDateText);
			user = v.findViewById(R.id.TAEImageUser);
			infoContainer = v.findViewById(R.id.LLTAEntryActInfo);
		}
    }
}
