/*
 * Shows resources through the row handling of GenericEntityAdapter with the resource layout. Each
 * row is drawn by ResourceGuiRenderer using the description registered for the resource's type and
 * ends in a right chevron.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.view.View;

import cydania.g360.R;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.resources.ResourceGuiRenderer;
import cydania.g360.logic.datahandler.ResourceDataHandler;

import java.util.List;

public class ResourceListAdapter extends GenericEntityAdapter<Resource, ResourceDataHandler.ResourceViewHolder> {


    public ResourceListAdapter(Context context, List<Resource> objects, boolean sortDisplay) {
        super(context, R.layout.resource, objects, sortDisplay);

    }


    @Override
    protected void setLayoutForItem(int position, Resource item, ResourceDataHandler.ResourceViewHolder holder) {
        // The description is looked up from the ResourceDataHandler singleton on every bind; the
        // renderer gets mode 2 and false.
        ResourceGuiRenderer.renderResourceMainView(item, ResourceDataHandler.getInstance().getResourceDescriptionForType(item.getResType()), holder, getContext(), 2, false);
        holder.rightImage.setImageResource(R.drawable.ic_chevron_right_blue_24dp);
    }


    @Override
    protected ResourceDataHandler.ResourceViewHolder getViewHolder(View v) {
        return ResourceDataHandler.getResourceViewHolder(v);
    }
}
