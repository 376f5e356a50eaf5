package cydania.g360.listAdapters;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.task.TaskActivity;
import cydania.g360.gui.dialog.TActivityDialogHandler;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.List;
import java.util.UUID;

/**
 * Adapter for the activity list per task slot
 */
public class TActListAdapter extends ArrayAdapter<TaskActivity>{

    /**
     * One flag per item, indexed by list position. A flag is true when the user ticked that
     * activity as finished.
     */
    private boolean[] selected;
    private int mode, padding;
    private UUID slotId;
    private TActivityDialogHandler handler;

    public TActListAdapter(Context context, int textViewResourceId, List<TaskActivity> objects, int mode, TActivityDialogHandler handler, UUID slotId) {
        super(context, textViewResourceId, objects);
        this.mode = mode;
        this.slotId = slotId;
        // 10dp converted to whole pixels. At density 2.625, 26.25 + 0.5 = 26.75 gives 26; at
        // density 1.5, 15.5 gives 15.
        this.padding = (int) ((10 * getContext().getResources().getDisplayMetrics().density) + 0.5f);

        this.handler = handler;

        // Flags exist only for the items present when the adapter is built.
        selected = new boolean[getCount()];
        // Initialize/reset the indicators to "not finished"
        for (int i = 0; i < selected.length; i++){
            selected[i] = false;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;

        if (convertView == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.taskactivity_item, parent, false);

			ViewHolder holder = new ViewHolder(v);
            v.setTag(holder);
        }

        ViewHolder holder = (ViewHolder)v.getTag();
        TaskActivity act = getItem(position);

        if (act != null){
            // Set the name
            holder.name.setText(act.getActivity().getName());

            // Show the description (either for the task or the activity)
            if (act.getDescription() != null){
                holder.desc.setVisibility(View.VISIBLE);
                holder.desc.setText(act.getDescription());
            }
            else {
                if (act.getActivity().getDescription() != null){
                    holder.desc.setVisibility(View.VISIBLE);
                    holder.desc.setText(act.getActivity().getDescription());
                }
                else{
                    holder.desc.setVisibility(View.GONE);
                }
            }

            // Show the state of the task (0 = open, 1 = completed)
            if (act.getState() == 0){
                holder.imageRight.setImageResource(R.drawable.ic_play_circle_blue_24dp);
                v.setBackgroundResource(R.drawable.bg_white);
            }else if (act.getState() == 1){
                holder.imageRight.setImageResource(R.drawable.ic_check_circle_blue_24dp);
                v.setBackgroundResource(R.drawable.bg_green);
            }

            // Adapt the view depending on the mode (0 = view, 2 = new entry, 1 = finish)
            if (mode == 0){
                processModeView(position, holder, act);
            }
            else if (mode == 2){
                processModeNewEntry(holder, act);
            }
            else if (mode == 1){
                processModeFinish(position, holder, act);
            }
        }

        return v;
    }

    /**
     * Finish mode has no button. Open activities get a checkbox showing their selected flag,
     * tagged with the position; finished ones show the "is finished" text.
     */
    private void processModeFinish(int position, ViewHolder holder, TaskActivity act){
        // Hide the button
        holder.button.setVisibility(View.GONE);

        // Checkbox will only be available while the activity is open
        if (act.getState() == 0){
            // There's no text and there's the checkbox
            holder.cb.setVisibility(View.VISIBLE);
            holder.noEntry.setVisibility(View.GONE);
            // The checked state is restored from selected on every bind because the checkbox view is recycled.
            holder.cb.setChecked(position < selected.length && selected[position]);
            // The position tag lets the click listener write into the matching slot of selected.
            holder.cb.setTag(position);
            holder.cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag is read at click time, so a recycled checkbox updates the position
                    // its row currently shows.
                    setFinished(((CheckBox)v).isChecked(), (Integer)v.getTag());
                }
            });
        }
        else{
            // There's no checkbox, only text
            holder.cb.setVisibility(View.GONE);
            holder.cb.setChecked(true);

            holder.noEntry.setVisibility(View.VISIBLE);
            holder.noEntry.setText(ActMoment.getCustomString(getContext(), R.string.T_ActIsFinished));
        }
    }

    /**
     * New-entry mode shows the entry button only for open activities. The checkbox and the right
     * image are always hidden.
     */
    private void processModeNewEntry(ViewHolder holder, TaskActivity act){
        // The button will only be visible while open
        if (act.getState() == 0){
            // It's a text button without background
            holder.button.setVisibility(View.VISIBLE);
            holder.button.setTextAppearance(getContext(),R.style.myTextViewStyleSmallDark);
            holder.button.setText(ActMoment.getCustomString(getContext(), R.string.T_ActNewEntry));
            holder.button.setTypeface(Typeface.DEFAULT_BOLD);

            holder.button.setPadding(padding, padding, padding, padding);
            holder.button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_edit_color, 0, 0);

            // Set the event handler & the activity as tag
            holder.button.setOnClickListener(handler);
            // The shared click handler finds the TaskActivity through this tag.
            holder.button.setTag(act);

            holder.noEntry.setVisibility(View.GONE);
        }
        else {
            // Just some text
            holder.button.setVisibility(View.GONE);

            holder.noEntry.setVisibility(View.VISIBLE);
            holder.noEntry.setText(ActMoment.getCustomString(getContext(), R.string.T_ActIsFinished));
        }

        // Checkbox is not needed in this case
        holder.cb.setVisibility(View.GONE);
        holder.imageRight.setVisibility(View.GONE);
    }

    private void processModeView(int position, ViewHolder holder, TaskActivity act){
        // If there's already an entry for this activity, show the button to open the details
        if (actHasEntries(act, PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("TASKACTIVITY_SHOWMODE", 0))){

            // It's a text button without background
            holder.button.setVisibility(View.VISIBLE);
            holder.button.setTextAppearance(getContext(),R.style.myTextViewStyleSmallDark);
            // Unlike new-entry mode, view mode gives the button a white background.
            holder.button.setBackgroundResource(R.drawable.bg_white);
            holder.button.setText(ActMoment.getCustomString(getContext(), R.string.Menu_ActEntry));
            holder.button.setTypeface(Typeface.DEFAULT_BOLD);

            holder.button.setPadding(padding, padding, padding, padding);
            holder.button.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.icon_edit_color, 0, 0);

            // Set the event handler & the activity as tag
            holder.button.setOnClickListener(handler);
            holder.button.setTag(act);

            holder.noEntry.setVisibility(View.GONE);
        }
        else {
            // Just some text
            holder.button.setVisibility(View.GONE);

            holder.noEntry.setVisibility(View.VISIBLE);
            holder.noEntry.setText(ActMoment.getCustomString(getContext(), R.string.T_ActNoEntry));
        }

        // TASKACTIVITY_ALLOWFINISH defaults to false, so without it view mode shows no checkbox
        // and no tick.
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("TASKACTIVITY_ALLOWFINISH", false)){
            processAllowFinish(position, holder, act);
        }
        else{
            holder.cb.setVisibility(View.GONE);
            holder.imageRight.setVisibility(View.GONE);
        }
    }

    /**
     * Open activities get a checkbox showing their selected flag and carrying the position; finished ones get a large
     * tick instead of the checkbox.
     */
    private void processAllowFinish(int position, ViewHolder holder, TaskActivity act){
        // A checkbox is needed
        holder.cb.setVisibility(View.VISIBLE);

        if (act.getState() == 0){
            // There's no text and there's the checkbox
            holder.noEntry.setVisibility(View.GONE);
            holder.cb.setChecked(position < selected.length && selected[position]);
            holder.cb.setTag(position);
            holder.cb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setFinished(((CheckBox)v).isChecked(), (Integer)v.getTag());
                }
            });
            holder.imageRight.setVisibility(View.GONE);
        }
        else{
            // There's no checkbox, only text
            holder.cb.setVisibility(View.GONE);
            holder.cb.setChecked(true);

            holder.noEntry.setVisibility(View.GONE);

            // Show a tick for finished acts
            holder.imageRight.setImageResource(R.drawable.ic_check_circle_blue_48dp);
            holder.imageRight.setVisibility(View.VISIBLE);
        }
    }

    // Entry mode: 0 = all entries, 1 = entries of the current user, 2 = entries of the slot
    private boolean actHasEntries(TaskActivity act, int entryMode){
        switch (entryMode){
            case 0:
                return (act.getEntries().size() > 0);
            case 1:
                return (act.getEntriesForUser(Controller.get().Mosys_GetParkey()).size() > 0);
            case 2:
                return (act.getEntriesForSlot(slotId).size() > 0);
            default:
                return false;
        }
    }

    /**
     * which is a list position and must be below the item count at construction.
     */
    protected void setFinished(boolean finished, int which){
        selected[which] = finished;
    }

    /**
     * Returns the array itself, so later clicks and resetSelected change what the caller holds.
     */
    public boolean[] getSelected(){
        return selected;
    }

    /**
     * Clears the flags in place; the array length does not change.
     */
    public void resetSelected(){
        // Initialize/reset the indicators to "not finished"
        for (int i = 0; i < selected.length; i++){
            selected[i] = false;
        }
    }

    private class ViewHolder {
        TextView name, desc, noEntry;
        ImageView imageRight;
        Button button;
        CheckBox cb;

        public ViewHolder(View v){
            name = v.findViewById(R.id.TATextName);
            desc = v.findViewById(R.id.TATextDesc);
            noEntry = v.findViewById(R.id.TATextNoEntry);
            imageRight = v.findViewById(R.id.TAImageRight);
            button = v.findViewById(R.id.TAButtonEntry);
            cb = v.findViewById(R.id.TACheck);
        }
    }

}
