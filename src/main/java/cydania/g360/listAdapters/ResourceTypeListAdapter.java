/*
 * Lists resource type codes as rows of icon and title, reusing the resource row layout. Each row's
 * options area is shown and its subtext, right image and details button are hidden. The title is
 * picked by a switch on the code, with a not-found text for unknown codes.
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
import cydania.g360.activities.ActMoment;
import cydania.g360.data.resources.Resource;

import java.util.ArrayList;

public class ResourceTypeListAdapter extends ArrayAdapter<Integer> {

    private static class ViewHolder {
        ImageView icon;
        TextView title;
    }

    public ResourceTypeListAdapter(Context context, ArrayList<Integer> objects) {
        super(context, R.layout.resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view = convertView;
        if (convertView == null) {
            holder = new ViewHolder();

            LayoutInflater mInflater = LayoutInflater.from(getContext());
            view = mInflater.inflate(R.layout.resource, parent, false);

            holder.icon = (ImageView) view.findViewById(R.id.ResourceImage);
            holder.title = (TextView) view.findViewById(R.id.ResourceMainText);

            // These visibilities are set only when a row is inflated; recycled rows keep them
            // because every row needs the same setup.
            view.findViewById(R.id.LLResourceOptions).setVisibility(View.VISIBLE);
            view.findViewById(R.id.ResourceSubText).setVisibility(View.GONE);
            view.findViewById(R.id.resourceRightImage).setVisibility(View.GONE);
            view.findViewById(R.id.resourceDetailsButton).setVisibility(View.GONE);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Integer type = getItem(position);
        // The icon comes from Resource for the same type code that chooses the title below.
        holder.icon.setImageResource(Resource.getImageResourceForType(type));
        // The Integer item is unboxed here, so a null item throws NullPointerException. Codes 1,
        // 2, 9, 11 and 12 have their own labels; for example 11 gives the place label and 5 falls
        // to PLACE_NOTFOUND.
        switch (type) {
            case 2:
                holder.title.setText(ActMoment.getCustomString(getContext(), R.string.RESOURCETYPE_VEHICLE));
                break;

            case 1:
                holder.title.setText(ActMoment.getCustomString(getContext(), R.string.RESOURCETYPE_MA));
                break;

            case 9:
                holder.title.setText(ActMoment.getCustomString(getContext(), R.string.RESOURCETYPE_CUSTOMER));
                break;

            case 11:
                holder.title.setText(ActMoment.getCustomString(getContext(), R.string.RESOURCETYPE_PLACE));
                break;

            case 12:
                holder.title.setText(ActMoment.getCustomString(getContext(), R.string.RESOURCETYPE_TRACKING));
                break;

            default:
                holder.title.setText(ActMoment.getCustomString(getContext(), R.string.PLACE_NOTFOUND));
                break;
        }

        view.setBackgroundResource(R.drawable.selector_white);
        return view;
    }
}
