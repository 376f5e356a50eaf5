/*
 * Single-choice list of strings, each row a check box. selectionIndex holds the chosen position or
 * -1. Clicking the checked box clears it, clicking another selects that one, and
 * notifyDataSetChanged then rebinds every row so only the selected one appears checked.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;

import cydania.g360.R;

public class SimpleCheckListItemAdapter extends ArrayAdapter<String> {
    private class Viewholder {
        public String label;
        public CheckBox checkBox;
    }

    /**
     * Layout used by getView for inflation; it is the same one handed to the base class.
     */
    private int resId = R.layout.slotstate_item;
    /**
     * -1 means nothing is selected.
     */
    private int selectionIndex = -1;

    public SimpleCheckListItemAdapter(Context context, String[] objects) {
        super(context, R.layout.slotstate_item, objects);
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        Viewholder viewholder = null;
        if (view == null) {
            viewholder = null;
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent, so the layout parameters of the row's root element are not
            // applied.
            view = inflater.inflate(resId, null);

            if (view != null) {
                viewholder = new Viewholder();
                viewholder.checkBox = (CheckBox) view.findViewById(R.id.SlotStateCheckBox);
                // Keeping the check box unfocusable lets the list row itself still take focus and
                // item clicks.
                viewholder.checkBox.setFocusable(false);
                viewholder.checkBox.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // the row may have been recycled, so read its current position from the tag
                        int clicked = (Integer) v.getTag();
                        // Toggle: with selection 2, clicking row 2 sets -1, while clicking row 4
                        // sets 4.
                        if (getSelectionIndex() == clicked) setSelectionIndex(-1);
                        else setSelectionIndex(clicked);
                        SimpleCheckListItemAdapter.this.notifyDataSetChanged();
                    }
                });

                // Label and position tag are set on inflation here and again in the recycle
                // branch, so the tag always matches the bound row.
                viewholder.label = getItem(position);
                viewholder.checkBox.setText(viewholder.label);
                viewholder.checkBox.setTag(position);

                view.setTag(viewholder);

            }
        } else {
            viewholder = (Viewholder) view.getTag();
            viewholder.label = getItem(position);
            viewholder.checkBox.setText(viewholder.label);
            viewholder.checkBox.setTag(position);
        }
        if (view != null) {
            // The checked state and background are derived from selectionIndex on every bind, so a
            // recycled row never keeps a stale check.
            if (selectionIndex == position) {
                viewholder.checkBox.setChecked(true);
                view.setBackgroundResource(R.drawable.selector_chosen);
            } else {
                viewholder.checkBox.setChecked(false);
                view.setBackgroundResource(R.drawable.selector_white);
            }
        }

        return view;
    }

    public void setSelectionIndex(int selectionIndex) {
        this.selectionIndex = selectionIndex;
    }

    public int getSelectionIndex() {
        return selectionIndex;
    }

}
