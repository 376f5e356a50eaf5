/*
 * Filterable picker list of resources. Each row is drawn with one fixed ResourceDescription, with
 * the name highlighted for the active search terms, a chosen background when the resource is
 * marked selected, and its comment as a subtitle. Callers toggle selection on the Resource objects
 * themselves; hasSelected scans for any selected item, and sortByFavorites rebuilds the contents
 * in favorite order.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import cydania.g360.R;
import cydania.g360.data.favorites.MyFavorite;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.resources.ResourceDescription;
import cydania.g360.data.resources.ResourceGuiRenderer;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.logic.datahandler.ResourceDataHandler;

import java.util.List;

public class ResourcePickerAdapter extends GenericEntityFilterAdapter<Resource, ResourceDataHandler.ResourceViewHolder> {

    private ResourceDescription rd;
    /**
     * False until setShowResourceState is called; the renderer reads it on each bind, so a change
     * shows after the next redraw.
     */
    private boolean showResourceState;

    public ResourcePickerAdapter(Context context, List<Resource> objects, ResourceDescription rd) {
        super(context, R.layout.resource, objects, true);
        this.rd = rd;
    }

    public void setShowResourceState(boolean showResourceState) {
        this.showResourceState = showResourceState;
    }

    @Override
    protected void setLayoutForItem(int position, Resource item, ResourceDataHandler.ResourceViewHolder holder) {
        ResourceGuiRenderer.renderResourceMainView(item, rd, holder, getContext(), 1, false, showResourceState);
        // The name is highlighted only while a search filter is active, that is, while the terms
        // are non-null.
        if (getCurrentSearchTerms() != null) {
            ViewHelpers.setTextViewHighlight(holder.main, item.getName(), getCurrentSearchTerms());
        }

        // Both background branches are set on every bind because a recycled row may still carry
        // the previous item's background.
        if (item.isSelected()) {
            holder.allLL.setBackgroundResource(R.drawable.selector_chosen);
        } else {
            holder.allLL.setBackgroundResource(R.drawable.selector_white);
        }
        // The subtitle is hidden when the comment is null or empty; visibility is set in both
        // branches for the same recycling reason.
        if (!TextUtils.isEmpty(item.getComment())) {
            holder.sub.setVisibility(View.VISIBLE);
            holder.sub.setText(item.getComment());
        } else {
            holder.sub.setVisibility(View.GONE);
        }
    }

    @Override
    protected ResourceDataHandler.ResourceViewHolder getViewHolder(View v) {
        return ResourceDataHandler.getResourceViewHolder(v);
    }

    /**
     * Linear scan over the current (filtered) items; it stops at the first selected one and gives
     * false for an empty adapter.
     */
    public boolean hasSelected() {
        boolean selected = false;
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).isSelected()) {
                return true;
            }
        }
        return selected;
    }

    /**
     * Replaces the contents with the resources from pos whose id equals a favorite's id, in
     * favorites order. Resources without a matching favorite are dropped, and only the first match
     * per favorite is added. With favorites [B, A] and pos [A, B, C], the result is [B, A].
     */
    public void sortByFavorites(List<Resource> pos, List<MyFavorite> favorites) {
        this.clear();

        for (MyFavorite favorite : favorites) {
            for (Resource place : pos) {
                if (place.getId().equals(favorite.getId())) {
                    this.add(place);
                    break;
                }
            }
        }

        this.notifyDataSetChanged();
    }
}
