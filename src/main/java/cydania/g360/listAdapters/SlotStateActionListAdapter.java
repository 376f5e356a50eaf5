/*
 * Single-choice list of TaskResolution items shown as check boxes. The selected field holds the
 * chosen row position or -1. Checking a box stores its position and unchecking clears it, then a
 * full redraw unchecks every other row. getChosenKey turns the chosen position into the item's
 * key.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import cydania.g360.R;
import cydania.g360.data.task.TaskResolution;

import java.util.List;

public class SlotStateActionListAdapter extends ArrayAdapter<TaskResolution> {
    private class ViewHolder {
        CheckBox cb;

        public ViewHolder(View convertView) {
            cb = (CheckBox) convertView.findViewById(R.id.SlotStateCheckBox);
        }
    }

    /**
     * -1 means no row is chosen.
     */
    private int selected = -1;

    /**
     * getView always inflates slotstate_item, so listItemView only reaches the ArrayAdapter base
     * class.
     */
    public SlotStateActionListAdapter(Context context, int listItemView, List<TaskResolution> objects) {
        super(context, listItemView, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;

        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.slotstate_item, parent, false);
            view.setTag(new ViewHolder(view));
        }

        holder = (ViewHolder) view.getTag();

        TaskResolution item = getItem(position);

        if (item != null) {
            // detach the listener of a recycled row before updating its checked state
            holder.cb.setOnCheckedChangeListener(null);
            // The checked state comes only from selected, so a recycled row shows its own state
            // and not the previous item's.
            holder.cb.setChecked((position == selected) ? true : false);

            if (holder.cb.isChecked()) {
                view.setBackgroundResource(R.drawable.bg_chosen);
            } else {
                view.setBackgroundResource(R.drawable.selector_white);
            }

            // The tag carries the row position that the listener below reads.
            holder.cb.setTag(position);
            holder.cb.setText(item.getName(getContext()));

            // For example, with row 1 selected, checking row 3 sets selected to 3, and the redraw
            // then binds row 1 unchecked.
            holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked)
                        selected = -1;
                    else
                        selected = (Integer) buttonView.getTag();

                    SlotStateActionListAdapter.this.notifyDataSetChanged();
                }
            });
        }

        return view;
    }

    /**
     * Returns the key of the chosen item, or -1 when nothing is chosen.
     */
    public int getChosenKey() {
        return (selected != -1) ? getItem(selected).getKey() : -1;
    }
}
