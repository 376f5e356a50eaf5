/*
 * Pages an in-memory list of GeoObjectView items into a list view as the user scrolls. The list is
 * kept at construction, and each onScroll call decides whether the view is near its end. If it is,
 * the next slice of the kept list goes to the PaginationListViewLoader callback. The loading flag
 * and previousTotal stop a second slice being handed out until the adapter's item count has
 * actually grown.
 */
package cydania.g360.listAdapters.unit;

import android.widget.AbsListView;

import cydania.g360.data.geoobjects.GeoObjectView;

import java.util.ArrayList;
import java.util.List;

public class PaginationScrollListener implements AbsListView.OnScrollListener {

    /**
     * True while a handed-out page has not yet shown up in totalItemCount; it starts true so the
     * first onScroll only records the initial count.
     */
    private boolean loading;

    private int previousTotal = 0;

    /**
     * Serves both as how close to the end scrolling must get and as the size of each page handed
     * to the loader.
     */
    private int visibleThreshold = 3;

    private List<GeoObjectView> items;
    private PaginationListViewLoader listViewLoader;

    public PaginationScrollListener(
            List<GeoObjectView> items,
            PaginationListViewLoader listViewLoader) {

        this.loading = true;
        this.items = new ArrayList<>(items); // Referenz brechen!
        this.listViewLoader = listViewLoader;
    }

    public PaginationScrollListener(
            List<GeoObjectView> items,
            PaginationListViewLoader listViewLoader,
            int visibleTreshold) {

        this.loading = true;
        // Keeps the caller's list rather than a copy, so later changes to it show up in the pages.
        this.items = items;
        this.visibleThreshold = visibleTreshold;
        this.listViewLoader = listViewLoader;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {

        if (loading) {
            if (totalItemCount > previousTotal) {
                loading = false;
                previousTotal = totalItemCount;
            }
        }
        // Example: 10 items with 5 visible, the first at index 2, and a threshold of 3 gives 10-5
        // <= 2+3, so items 10 up to min(size, 13) are passed on.
        if (!loading && (totalItemCount - visibleItemCount) <= firstVisibleItem + visibleThreshold) {

            listViewLoader.newLoadedItems(items.subList(totalItemCount, Math.min(items
                    .size(), visibleThreshold + totalItemCount)));
            loading = true;
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

}
