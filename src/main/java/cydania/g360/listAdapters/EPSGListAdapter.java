/*
 * Shows Item entries in list rows with the item's key as main text and its value as subtext, and
 * filters them by a search string. The constructor takes a snapshot of the full list, and search
 * rebuilds the adapter contents from that snapshot, so each filter starts from all items rather
 * than from the previous result. getView reuses recycled rows through ItemViewHolder, whose two
 * TextViews getViewHolder looks up once per inflated row.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.data.value.Item;
import cydania.g360.logic.datahandler.ProjectTimeHandler;

import java.util.ArrayList;
import java.util.List;

public class EPSGListAdapter extends ArrayAdapter<Item> {


    /**
     * Full list as passed to the constructor; search reads only from this copy, never from the
     * adapter's own filtered contents.
     */
    private List<Item> clonedObjects;

    private String currentSearchString;
    private ProjectTimeHandler.OnEPSGPickedListener listener;

    public EPSGListAdapter(Context context, int resource,
                           List<Item> liste) {
        super(context, resource, liste);
        // ArrayAdapter keeps the passed list as its backing store and clear() empties it, so
        // without this separate copy the first search would lose every item for good.
        clonedObjects = new ArrayList<Item>(liste);

    }

    public void setListener(ProjectTimeHandler.OnEPSGPickedListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        // Inflate and look up the views only for a new row; a recycled row already carries its
        // holder as its tag.
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.value_list_item, null);
            holder = getViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }


        Item iValue = getItem(position);
        // Both texts are set on every call so a recycled row never shows the previous item's key
        // or value.
        if (iValue != null) {
            holder.main.setText(iValue.getiKey());
            holder.sub.setText(iValue.getiValue());
        }


        return convertView;
    }

    /**
     * Keeps the snapshot's order. Example: snapshot [A, B, C] with only B matching shows [B]; a
     * later empty or wider filter starts again from all three, not from [B].
     */
    public void search(String filter) {
        this.clear();
        currentSearchString = filter;
        for (Item i : clonedObjects) {
            if (i.contains(currentSearchString))
                this.add(i);
        }
        this.notifyDataSetChanged();
    }


    /**
     * Static so any row built from value_list_item can get a holder; it assumes the layout
     * contains both text view ids.
     */
    public static ItemViewHolder getViewHolder(View v) {
        ItemViewHolder holder = new ItemViewHolder();
        holder.main = (TextView) v.findViewById(R.id.valueListElementTextMain);
        holder.sub = (TextView) v.findViewById(R.id.valueListElementTextSub);
        return holder;
    }


    public static class ItemViewHolder {

        TextView main;
        TextView sub;

    }

}
