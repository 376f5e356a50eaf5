/*
 * Backs an expandable navigation list in which each top-level NavigationItem is a group and its
 * sub-items are the children. Group rows reuse the value_list_item layout through ViewHolderGroup
 * and show either a lone image or a name with a left icon. Child rows use the navigation_item
 * layout through ViewHolder. Row views are recycled: the holder is stored in the view's tag at
 * inflate time and read back on reuse, so every bind must set all state it depends on. Group and
 * child ids are the items' priorities.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.gui.navigation.NavigationItem;
import cydania.g360.util.EntityHelper;

import java.util.List;

public class NavigationAdapter extends BaseExpandableListAdapter
{
    /**
     * Kept as the reference passed to the constructor, so all positions index straight into this
     * list and each item's sub-item list.
     */
    private List<NavigationItem> items;
    private Context context;

    /**
     * Caches the text and left icon of a child row, looked up once when the row is inflated.
     */
    public static class ViewHolder
    {
        TextView main;
        ImageView leftImage;

        public ViewHolder(View view)
        {
            main = (TextView) view.findViewById(R.id.NavigationItemText);
            leftImage = (ImageView) view.findViewById(R.id.NavigationItemImageLeft);
        }
    }

    /**
     * Caches the four views of a value_list_item row used for group rows; only some are shown per
     * item.
     */
    public static class ViewHolderGroup
    {
        TextView main;
        TextView sub;
        ImageView leftImage;
        ImageView rightImage;

        public ViewHolderGroup(View view)
        {
            main = (TextView) view.findViewById(R.id.valueListElementTextMain);
            sub = (TextView) view.findViewById(R.id.valueListElementTextSub);
            leftImage = (ImageView) view.findViewById(R.id.valueImageType);
            rightImage = (ImageView) view.findViewById(R.id.listImageValue);
        }
    }

    public NavigationAdapter(List<NavigationItem> items, Context context)
    {
        super();
        this.context = context;
        this.items = items;
    }

    public int getGroupCount()
    {
        return items.size();
    }

    /**
     * Returns 0 for a null or empty sub-item list, so the list view never asks getChild for an
     * entry of a missing list.
     */
    public int getChildrenCount(int groupPosition)
    {
        if (EntityHelper.listIsNullOrEmpty(items.get(groupPosition).getSubItems()))
        {
            return 0;
        }
        return items.get(groupPosition).getSubItems().size();
    }

    public NavigationItem getGroup(int groupPosition)
    {
        return items.get(groupPosition);
    }

    public NavigationItem getChild(int groupPosition, int childPosition)
    {
        return items.get(groupPosition).getSubItems().get(childPosition);
    }

    /**
     * Priorities need not be unique, so two groups can report the same id; hasStableIds returns
     * false.
     */
    public long getGroupId(int groupPosition)
    {
        return items.get(groupPosition).getPriority();
    }

    public long getChildId(int groupPosition, int childPosition)
    {
        return getChild(groupPosition, childPosition).getPriority();
    }

    public boolean hasStableIds()
    {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        ViewHolderGroup holder;

        NavigationItem item = getGroup(groupPosition);

        // Only a fresh inflate builds a holder and sets padding (8 left, 24 right, in pixels), so
        // recycled views keep both from their first bind.
        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.value_list_item, parent, false);
            holder = new ViewHolderGroup(convertView);


            convertView.setTag(holder);
            convertView.setPadding(8, 0, 24, 0);
        }
        else
        {
            holder = (ViewHolderGroup) convertView.getTag();
        }

        // An image item hides both texts and the right image and shows only its left image.
        if (item.isImageItem())
        {
            holder.main.setVisibility(View.GONE);
            holder.sub.setVisibility(View.GONE);
            holder.rightImage.setVisibility(View.GONE);

            holder.leftImage.setVisibility(View.VISIBLE);
            holder.leftImage.setImageResource(item.getLeftImage());
        }
        else
        {
            holder.main.setVisibility(View.VISIBLE);
            holder.main.setText(item.getName());
            // Style is reapplied on each bind because the recycled view may have carried another
            // row's appearance.
            holder.main.setTextAppearance(context, R.style.myTextViewStyleMain);

            holder.sub.setVisibility(View.GONE);

            // A group without children shows its left icon. A group with children hides both
            // images, while the right image still gets the up or down drawable chosen from
            // isExpanded.
            if (EntityHelper.listIsNullOrEmpty(item.getSubItems()))
            {
                holder.rightImage.setVisibility(View.GONE);
                holder.leftImage.setVisibility(View.VISIBLE);
                holder.leftImage.setImageResource(item.getLeftImage());
            }
            else
            {
                holder.leftImage.setVisibility(View.GONE);
                holder.rightImage.setVisibility(View.GONE);
                holder.rightImage.setImageResource(isExpanded ? R.drawable.up : R.drawable.down);

            }
        }


        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.navigation_item, parent, false);
            holder = new ViewHolder(convertView);

            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // Text and icon are set on every bind so a recycled child row never shows the previous
        // item.
        NavigationItem item = getChild(groupPosition, childPosition);

        holder.main.setText(item.getName());
        holder.leftImage.setImageResource(item.getLeftImage());

        return convertView;
    }

    /**
     * Every child row can be selected.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
