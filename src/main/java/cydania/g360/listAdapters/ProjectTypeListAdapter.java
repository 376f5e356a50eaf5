/*
 * Shows project types as name and description rows and filters them by text. The constructor
 * copies the initial list into clonedObjects. search refills the adapter from that copy, so
 * repeated searches can bring back items that an earlier search removed.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.data.project.ProjectType;
import cydania.g360.logic.datahandler.ProjectTimeHandler;

import java.util.ArrayList;
import java.util.List;

public class ProjectTypeListAdapter extends ArrayAdapter<ProjectType> {

    private ProjectTimeHandler.OnProjectTypePickedListener listener;
    private String currentSearchString;
    /**
     * Snapshot taken at construction; items added to the adapter later are not in it and so are
     * never found by search.
     */
    private List<ProjectType> clonedObjects;

    // constructor
    public ProjectTypeListAdapter(Context context, int resource,
                                  List<ProjectType> objects) {
        super(context, resource, objects);
        clonedObjects = new ArrayList<ProjectType>(objects);
    }

    public static class ProjectTypeViewHolder {
        TextView main;
        TextView sub;
    }

    public void setListener(ProjectTimeHandler.OnProjectTypePickedListener listener) {
        this.listener = listener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup vg) {
        ProjectTypeViewHolder holder;
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.value_list_item, null);
            holder = getViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ProjectTypeViewHolder) v.getTag();
        }

        ProjectType p = getItem(position);
        if (p != null) {
            holder.main.setText(p.getName());
            // The description is set even when it is null, which leaves the sub line empty.
            holder.sub.setText(p.getDescription());
        }
        return v;
    }

    /**
     * Clears the adapter and adds back, in snapshot order, each type whose contains check accepts
     * the text.
     */
    public void search(String currentSearchText) {
        clear();
        this.currentSearchString = currentSearchText;
        for (ProjectType action : clonedObjects) {
            if (action.contains(this.currentSearchString)) {
                this.add(action);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Looks up the two text views of a value_list_item row; the description goes into
     * valueListElementTextSub.
     */
    public static ProjectTypeViewHolder getViewHolder(View v) {
        ProjectTypeViewHolder holder = new ProjectTypeViewHolder();
        holder.main = (TextView) v
                .findViewById(R.id.valueListElementTextMain);
        holder.sub = (TextView) v.findViewById(R.id.valueListElementTextSub);
        return holder;
    }

}
