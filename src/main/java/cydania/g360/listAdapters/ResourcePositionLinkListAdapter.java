/*
 * Lists links between resources, one row per link: its validity date and the target resource, plus
 * the source resource when in multi view mode. When a listener exists and a shown resource has
 * details, clicking its panel passes that resource to the listener. The row position is stored in
 * each panel's tag, so the click handler reads the item at click time.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.data.assettracking.ResourcePositionLink;
import cydania.g360.data.resources.ResourceGuiRenderer;
import cydania.g360.interfaces.IResourcePositionLinkListener;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.DateHelpers;

import java.util.List;

public class ResourcePositionLinkListAdapter extends ArrayAdapter<ResourcePositionLink> {
    /**
     * Compared only against VIEWMODE_MULTI; any other value takes the single-resource layout.
     */
    private int viewMode;

    public static final int VIEWMODE_SINGLE = 1;
    public static final int VIEWMODE_MULTI = 2;

    /**
     * May be null; rows are then never clickable.
     */
    private IResourcePositionLinkListener listener;

    public ResourcePositionLinkListAdapter(Context context, List<ResourcePositionLink> objects, int viewMode, IResourcePositionLinkListener caller) {
        super(context, R.layout.resource_poslink_item, objects);
        this.viewMode = viewMode;
        listener = caller;
    }

    static class ViewHolder {
        TextView mainText;
        int pos;


        LinearLayout llRes1;
        LinearLayout llRes2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder = null;

        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.resource_poslink_item, parent, false);
            holder = new ViewHolder();

            holder.mainText = (TextView) view.findViewById(R.id.resposlinkText);

            holder.llRes1 = (LinearLayout) view.findViewById(R.id.LLResInfoLinkList);
            holder.llRes2 = (LinearLayout) view.findViewById(R.id.LLResInfoLinkList1);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        ResourcePositionLink item = getItem(position);
        if (item != null) {
            holder.mainText.setText(DateHelpers.getDateTimeSimpleFromTime(item.getDate_valid(), getContext()));

            // Both panels are reset to white first because a recycled row may still carry the
            // clickable selector from an earlier item.
            if (viewMode == VIEWMODE_MULTI) {
                holder.llRes1.setBackgroundResource(R.drawable.bg_white);
                holder.llRes2.setBackgroundResource(R.drawable.bg_white);

                ResourceGuiRenderer.renderResourceMainView(item.getSourceResource(), item.getSubjectDesc(), holder.llRes1, getContext(), 2,
                        false);
                if (item.getSourceResource().hasDetails() && listener != null) {
                    holder.llRes1.setBackgroundResource(R.drawable.selector_white);
                    // onClick parses this tag back into a position, so the tag must stay the row
                    // position as a string-convertible integer.
                    holder.llRes1.setTag(position);
                    holder.llRes1.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            listener.onResourceOptionClick(getItem(Integer.parseInt(v.getTag().toString())).getSourceResource(), v);
                        }
                    });
                } else {
                    // The listener is cleared and clickability turned off so a recycled row does
                    // not fire for the resource it showed before.
                    holder.llRes1.setOnClickListener(null);
                    holder.llRes1.setClickable(false);
                }
            } else {
                // Single mode hides the source panel and puts the target on the chosen background.
                holder.llRes1.setVisibility(View.GONE);
                holder.llRes2.setBackgroundResource(R.drawable.bg_chosen);
            }

            // The target text is black on the white background of multi mode and white on the
            // chosen background of single mode.
            ResourceGuiRenderer.renderResourceMainView(item.getTargetResource(), item.getObjectResDesc(), ResourceDataHandler.getResourceViewHolder(holder.llRes2), getContext(), 2, false, viewMode == VIEWMODE_MULTI ? Color.BLACK : Color.WHITE,
                    true);

            if (item.getTargetResource().hasDetails() && listener != null) {
                // A target with details gets a selector background so its panel reacts visibly to
                // presses.
                holder.llRes2.setBackgroundResource(R.drawable.selector_chosen);
                holder.llRes2.setTag(position);
                holder.llRes2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        listener.onResourceOptionClick(getItem(Integer.parseInt(v.getTag().toString())).getTargetResource(), v);
                    }
                });
            } else {
                holder.llRes2.setOnClickListener(null);
                holder.llRes2.setClickable(false);
            }
        }
        return view;
    }
}
