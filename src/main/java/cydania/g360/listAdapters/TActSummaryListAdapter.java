/*
 * Shows one row per TaskActivity with the activity name and the total duration of its entries,
 * reusing the task_entry_item layout with the user icon hidden. The entries that count depend on
 * the TASKACTIVITY_SHOWMODE setting, which is read on each bind. Mode 0 counts all entries, mode 1
 * those for the user key from Controller, and mode 2 those for the slotId passed to the
 * constructor.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.data.task.TaskActivity;
import cydania.g360.data.task.TaskActivityEntry;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.List;
import java.util.UUID;

/**
 * Adapter for the activity/summary list per task slot
 */
public class TActSummaryListAdapter extends ArrayAdapter<TaskActivity>  {

    /**
     * Used only when the show mode is 2, to select the entries of this slot.
     */
    private UUID slotId;

    public TActSummaryListAdapter(Context context, int textViewResourceId, List<TaskActivity> objects, UUID slotId) {
        super(context, textViewResourceId, objects);
        this.slotId = slotId;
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
        TaskActivity act = getItem(position);

        // A show mode other than 0, 1 or 2 leaves entries null, and the null-or-empty check below
        // turns that into a total of zero.
        List<TaskActivityEntry> entries = null;
        // Filter the activities according to the currently set activity mode
        // (0 = all entries, 1 = entries of the current user, 2 = entries of the slot)
        switch (PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("TASKACTIVITY_SHOWMODE", 0)){
            case 0:
                entries = act.getEntries();
                break;
            case 1:
                entries = act.getEntriesForUser(Controller.get().Mosys_GetParkey());
                break;
            case 2:
                entries = act.getEntriesForSlot(slotId);
                break;
        }

        // Sum up all durations of the filtered tacts
        int durationSum = 0;
        if (!EntityHelper.listIsNullOrEmpty(entries)){

            // For example, entries of 30, 45 and 15 minutes give durationSum 90, which is
            // formatted the same way as a single entry's duration.
            for (TaskActivityEntry tae : entries){
                durationSum += tae.getDurationMinutes();
            }
        }

        holder.duration.setText(DateHelpers.getDurationString(durationSum,
                PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("TASKACTIVITY_TIMEINDUSTRIAL", true),
                PreferenceManager.getDefaultSharedPreferences(getContext()).getString("STATE_TIMESTRINGS", "d;h;m;s")));
        // The date TextView holds the activity name here, because this row shows a total rather
        // than a dated entry.
        holder.date.setText(act.getActivity().getName());
        // Hidden on every bind; in the shared layout this view holds the user icon, which the
        // summary does not use.
        holder.icon.setVisibility(View.GONE);

        return v;
    }

    private class ViewHolder {
        TextView duration, date;
        ImageView icon;

        public ViewHolder(View v){
            duration = v.findViewById(R.id.TAETextDuration);
            date = v.findViewById(R.id.TAEDateText);
            icon = v.findViewById(R.id.TAEImageUser);
        }
    }
}
