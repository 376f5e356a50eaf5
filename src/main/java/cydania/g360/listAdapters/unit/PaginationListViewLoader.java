/*
 * Callback through which a scroll listener hands over the next page of GeoObjectView items to
 * show.
 */
package cydania.g360.listAdapters.unit;

import cydania.g360.data.geoobjects.GeoObjectView;

import java.util.List;

public interface PaginationListViewLoader {

    public void newLoadedItems(List<GeoObjectView> items);
}
