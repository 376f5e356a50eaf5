/*
 * Shows Resource items in two ways. The closed view is built in code as a right-aligned row
 * holding the name and a chevron. Drop-down rows are inflated from value_list_item and reuse a
 * ViewHolder; each shows the name, an optional description and a fixed account icon.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.data.resources.Resource;

import java.util.List;

public class ProjectResourceListAdapter extends ArrayAdapter<Resource> {

    public ProjectResourceListAdapter(Context context, int resource,
                                        List<Resource> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup vg) {
        // A new LinearLayout is built on each call instead of reusing convertView. For a null item
        // the convertView passed in is returned unchanged, and it may be null.
        View v = convertView;
        Resource pte = getItem(position);

        if (pte != null) {
            LinearLayout ll = new LinearLayout(getContext());
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // Right alignment puts the name and chevron together at the end of the row.
            ll.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

            TextView tv = new TextView(getContext());
            tv.setText(pte.getName());
            tv.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // 10 px of right padding separates the text from the chevron.
            tv.setPadding(0, 0, 10, 0);
            tv.setTextAppearance(getContext(), R.style.myTextViewStyleDark);
            // A single line with an end ellipsis keeps a long name from pushing the chevron out of
            // the row.
            tv.setSingleLine();
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setHorizontallyScrolling(true);

            ImageView iv = new ImageView(getContext());
            iv.setImageResource(R.drawable.ic_chevron_right_blue_24dp);

            ll.addView(tv);
            ll.addView(iv);

            v = ll;
        }

        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup vg) {
        ViewHolder holder;
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.value_list_item, null);
            holder = new ViewHolder();
            holder.main = (TextView) v
                    .findViewById(R.id.valueListElementTextMain);
            // In this layout the description is shown in valueListElementTextSub.
            holder.sub = (TextView) v.findViewById(R.id.valueListElementTextSub);
            holder.leftImage = (ImageView) v.findViewById(R.id.valueImageType);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        Resource resource = getItem(position);
        if (resource != null) {
            holder.main.setText(resource.getName());
            // Only null hides the description; an empty string keeps an empty visible line.
            if (resource.getDescription() != null) {
                holder.sub.setText(resource.getDescription());
                holder.sub.setVisibility(View.VISIBLE);
            } else {
                holder.sub.setVisibility(View.GONE);
            }

            holder.leftImage.setImageResource(R.drawable.ic_account_box_blue_24dp);
        }
        return v;
    }


    /**
     * Holds the three views the drop-down row binds, stored as the row's tag.
     */
    static class ViewHolder {
        ImageView leftImage;
        TextView main;
        TextView sub;
    }

}
