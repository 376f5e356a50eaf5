package cydania.g360.cydania;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.Toast;

import com.mapzen.android.lost.api.LocationListener;
import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.data.task.ObjectAttributeDesc;
import cydania.g360.db.mbtiles.VectorTile;
import cydania.g360.cydania.dialogs.GeoObjectDialogs;
import cydania.g360.cydania.featureservices.MapService;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.CydaniaTextToSpeedManager;
import java.util.ArrayList;
import java.util.List;

public class ActCydania extends ActMoment implements BluetoothDeviceStateListener.OnDataCollectedListener,
        BluetoothDeviceStateListener.OnBTLocationChangedListener,
        NTRIPInfoDialog.Listener,
        BLEMultipleManager.DataReadCallback,
        LocationListener, android.location.LocationListener,
        NtripService.StatusListener, ppm10xxDataObserver.OnPPMDataReceivedListener {



    private MapEngineHandler mapView;

    private CydaniaTextToSpeedManager ttsManager;

    private boolean showingGeoObjectDetailDialog;



    /**
     * Shows the details of the current geo object. The callbacks reselect objects, change the
     * category, edit data, show images or forms and take pictures.
     */
    private void showGeoObjectDetailsDialog() {
        GeoObjectView geoObject = GeoDataHandler.getInstance().getCurrentObject();
        // Without a current object no dialog is shown.
        if (geoObject == null) return;

        GeoObjectCategory geoObjectCategory = GeoDataHandler.getInstance().getGeoObjectCategoryById(geoObject.getGeoObject().getCategory_id());

        GeoObjectDialogs.GeoObjectDetailsDialog detailsDialog = GeoObjectDialogs.GeoObjectDetailsDialog.newInstance(geoObject, geoObjectCategory);
        detailsDialog.setMyPosition(GeoDataHandler.getInstance().getGpsPointFromLocation());
        detailsDialog.setListener(new GeoObjectDialogs.IOnGeoObjectPickedListener() {
            @Override
            public void onGeoObjectPicked(GeoObjectView geoObjectView) {
                GeoDataHandler.getInstance().setCurrentObject(geoObjectView);
                ActCydania.this.handleCurrentObjectClick(true);
                ActCydania.this.initMapControls();

                // In landscape the details of the newly picked object are shown at once.
                if (isLandscape)
                    showGeoObjectDetailsDialog();
            }

            @Override
            public void onGeoObjectEditData(GeoObjectView currentObject) {
                showGeoObjectFormRecording(false, currentObject);
            }

            @Override
            public void onGeoObjectChangeCategory() {
                GeoObjectDialogs.GeoObjectCategoryPickerDialog picker = GeoObjectDialogs.GeoObjectCategoryPickerDialog.newInstance(new GeoObjectDialogs.IOnGeoObjectCategoryPickedListener() {
                    @Override
                    public void onGeoObjectCategoryPicked(GeoObjectCategory geoObjectCategory) {
                        // Picking the category the object already has does nothing: no sync, no
                        // toast and no reopened dialog.
                        if(!geoObjectCategory.getId().equals(GeoDataHandler.getInstance().getGeoObjectCategoryForCurrentGeoObject().getId())){
                            GeoDataHandler.getInstance().getCurrentObject().changeCategory(geoObjectCategory);
                            ActCydania.this.doSync();
                            Toast.makeText(ActCydania.this,  R.string.GEOOBJECT_CATEGORY_CHANGED, Toast.LENGTH_SHORT).show();
                            ttsManager.speak(getCustomString( R.string.GEOOBJECT_CATEGORY_CHANGED));
                            // The details dialog is shown again so it reflects the changed
                            // category.
                            showGeoObjectDetailsDialog();
                        }
                    }

                    @Override
                    public void onGeoObjectCategoryPickerCanceled() {

                    }
                });
                picker.setItems(GeoDataHandler.getInstance().getEditableGeoObjectCategoriesByType(GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getType(), ActCydania.this));
                showFragment(picker, "objectlist", false, false);
            }

            @Override
            public void onGeoObjectShowImages() {
                showRecordedPicturesDialog();
            }

            @Override
            public void onGeoObjectShowForms() {
                showRecordedFormsDialog();
            }

            @Override
            public void onGeoObjectTakePicture() {
                // takePicture may return null. Only a non-null URI is stored as the image URL.
                Uri uri = takePicture();
                if (uri != null)
                    GeoDataHandler.getInstance().setImageURL(uri);
            }

            @Override
            public void onGeoObjectCancel() {
                showingGeoObjectDetailDialog = false;
                if(isLandscape && isSidePanelVisible() && sidePanelAnimationHandler() != null)
                    sidePanelAnimationHandler().sendEmptyMessage(130);
            }
        });

        // In landscape the side panel handler gets 131 only while the panel is hidden. On cancel
        // it gets 130 only while the panel is visible.
        if(isLandscape && !isSidePanelVisible() && sidePanelAnimationHandler() != null)
            sidePanelAnimationHandler().sendEmptyMessage(131);

        showFragment(detailsDialog, "geodetails", false, false);
        // Set after the fragment is shown. In this class it is cleared only by onGeoObjectCancel.
        showingGeoObjectDetailDialog = true;
    }

    /**
     * Lets the user pick one of the given objects and makes the pick the current object.
     */
    public void showGeoPickerDialog(List<GeoObjectView> objects) {
        // An empty list only shows a toast. The list itself must not be null.
        if (objects.size() == 0)
            Toast.makeText(this, getCustomString(R.string.GEO_NO_OBJECTS_FOUND), Toast.LENGTH_SHORT).show();
        else {
            GeoObjectDialogs.GeoObjectPickerDialog dialog = GeoObjectDialogs.GeoObjectPickerDialog.newInstance(new GeoObjectDialogs.IOnGeoObjectPickedListener() {
                @Override
                public void onGeoObjectPicked(GeoObjectView geoObjectView) {
                    GeoDataHandler.getInstance().setCurrentObject(geoObjectView);

                    ActCydania.this.handleCurrentObjectClick(true);
                    ActCydania.this.initMapControls();
                }

                @Override
                public void onGeoObjectChangeCategory() {

                }

                @Override
                public void onGeoObjectEditData(GeoObjectView currentObject) {

                }

                @Override
                public void onGeoObjectShowImages() {

                }

                @Override
                public void onGeoObjectShowForms() {

                }

                @Override
                public void onGeoObjectTakePicture() {
                }
            });
            dialog.setItems(objects);
            // Closes after a pick in every orientation but landscape. The search result picker
            // instead closes only in portrait.
            dialog.setCloseOnPick(this.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE);
            dialog.setHeaderIcon(R.drawable.ic_map_marker_white_48dp);
            dialog.setHasSearch(true);
            dialog.setDrawPosition(true);
            // Distances are shown only when a GPS fix exists.
            if (GeoDataHandler.getInstance().hasGpsLocation())
                dialog.setMyPositionForDistance(GeoDataHandler.getInstance().getGpsPointFromLocation());
            dialog.setHeaderText(getCustomString(R.string.CYDANIA_OBJECTINFO));
            showFragment(dialog, "objectlist", false, false);
        }
    }

    /**
     * Opens the first layer visibility list that has entries.
     */
    private void showObjectLayerVisibilityDialog() {

        // Feature classes open first, then basemaps, then map services. The flags tell the dialog
        // which other lists it may switch to. With none of them, only a toast is shown.
        if (isFeatureClassesExist()) {
            showFeatureClassesLayerVisibilityDialog(isBasemapsExist(), isMapServicesExist());
        } else if (isBasemapsExist()) {
            showBasemapLayerVisibilityDialog(isFeatureClassesExist(), isMapServicesExist());
        } else if (isMapServicesExist()) {
            showMapServiceLayerVisibilityDialog(isFeatureClassesExist(), isBasemapsExist());
        } else {
            Toast.makeText(this, getString(R.string.TERMIN_NO_LAYER),
                    Toast.LENGTH_SHORT).show();
        }
    }

    private boolean isFeatureClassesExist() {
        return !EntityHelper.listIsNullOrEmpty(GeoDataHandler.getInstance().getFeatureClassesGeoObjectCategories());
    }

    private boolean isBasemapsExist() {
        // True if either basemap categories or vector tiles exist. A null list counts the same as
        // an empty one.
        return !(EntityHelper.listIsNullOrEmpty(GeoDataHandler.getInstance().getBasemapGeoObjectCategories())
                && EntityHelper.listIsNullOrEmpty(GeoDataHandler.getInstance().getCurrentProjectView().getExistVectorTiles(this)));
    }
    private boolean isMapServicesExist() {
        return !EntityHelper.listIsNullOrEmpty(GeoDataHandler.getInstance().getCurrentProjectView().getMapServices());
    }

    /**
     * Lists feature class categories. Changing visibility reloads geo objects, and the buttons
     * switch to the basemap or map service lists.
     */
    private void showFeatureClassesLayerVisibilityDialog(boolean isBasemapsExist, boolean isMapServices) {
        GeoObjectDialogs.GeoObjectCategoryPickerDialog picker = GeoObjectDialogs.GeoObjectCategoryPickerDialog.newInstance(false, isBasemapsExist, isMapServices, new GeoObjectDialogs.IOnGeoObjectCategoryVisiblityListener() {
            @Override
            public void onGeoObjectCategoryVisibilityChanged() {
                // Temporary and edit layers, the image cache and the location marker are cleared
                // first. initGeoObjectLoaderTask(true) then reloads objects for the new set of
                // visible categories.
                mapView.clearLayerData("tmpLayer");
                mapView.clearLayerData("editLayer");
                mapView.clearImageCache();
                mapView.setMyLocationMarker(null, null, false, false);
                initGeoObjectLoaderTask(true);
            }

            @Override
            public void onGeoObjectCategoryImageVisibilityChanged(GeoObjectCategory category) {
                category.setImageLayerDrawn(false);
                mapView.clearLayer("imageLayer");
            }

            @Override
            public void onDrawImagesForCategory(GeoObjectCategory category) {
                // The new value is the inverse of the category's current flag. Cached images of
                // all categories are cleared before the overlays are redrawn.
                boolean isImageObjectsForCategory = !category.isDrawImageObjectsForCategory();
                GeoDataHandler.getInstance().clearGeoCategoryImages();
                category.setDrawImageObjectsForCategory(isImageObjectsForCategory);
                drawImageOverlays();
            }

            @Override
            public void showMapServiceList() {
                showMapServiceLayerVisibilityDialog(isFeatureClassesExist(), isBasemapsExist());
            }

            @Override
            public void showBasemapList() {
                showBasemapLayerVisibilityDialog(isFeatureClassesExist(), isMapServicesExist());
            }

            @Override
            public void showFeatureClassesList() {

            }
        });
        picker.setItems(GeoDataHandler.getInstance().getFeatureClassesGeoObjectCategories());
        picker.setHeaderIcon(R.drawable.ic_layers_white);
        picker.setHeaderText(getCustomString(R.string.GEO_FEATURE_CLASSES) + " (" + GeoDataHandler.getInstance().getFeatureClassesGeoObjectCategories().size() + ")");
        showFragment(picker, "objectVisiblity", false, false);

    }

    /**
     * Lists basemap categories together with vector tiles shown as categories.
     */
    private void showBasemapLayerVisibilityDialog(boolean isFeatureClasses, boolean isMapServicesExist) {
        // Vector tiles are turned into categories once, when the dialog opens. The visibility
        // callback reads this same list, so tiles added later are not covered until the dialog is
        // reopened.
        List<GeoObjectCategory> vectorTilesCategories = new ArrayList<>();
        for (VectorTile vectorTile : GeoDataHandler.getInstance().getCurrentProjectView().getExistVectorTiles(this))
            vectorTilesCategories.add(GeoObjectCategory.fromVectorTile(vectorTile));

        GeoObjectDialogs.GeoObjectCategoryPickerDialog picker = GeoObjectDialogs.GeoObjectCategoryPickerDialog.newInstance(isFeatureClasses, false, isMapServicesExist, new GeoObjectDialogs.IOnGeoObjectCategoryVisiblityListener() {
            @Override
            public void onGeoObjectCategoryVisibilityChanged() {
                mapView.clearLayerData("tmpLayer");
                mapView.clearLayerData("editLayer");
                mapView.clearImageCache();
                mapView.setMyLocationMarker(null, null, false, false);
                initGeoObjectLoaderTask(true);

                // The picker changes visibility on the category copies only. This loop copies it
                // back to the project's vector tiles and removes hidden tiles from
                // "vectorTileLayer" by their oid, before updateVectorTiles runs.
                for (GeoObjectCategory geoObjectCategory : vectorTilesCategories) {
                    VectorTile vectorTile = GeoDataHandler.getInstance().getCurrentProjectView().getVectorTileById(geoObjectCategory.getId());
                    vectorTile.setVisible(geoObjectCategory.isClientVisible());
                    if(!vectorTile.isVisible())
                    mapView.removeObject("vectorTileLayer", vectorTile.getOid().toString());

                }
                updateVectorTiles();
            }

            @Override
            public void onGeoObjectCategoryImageVisibilityChanged(GeoObjectCategory category) {
                category.setImageLayerDrawn(false);
                mapView.clearLayer("imageLayer");
            }

            @Override
            public void onDrawImagesForCategory(GeoObjectCategory category) {
                boolean isImageObjectsForCategory = !category.isDrawImageObjectsForCategory();
                GeoDataHandler.getInstance().clearGeoCategoryImages();
                category.setDrawImageObjectsForCategory(isImageObjectsForCategory);
                drawImageOverlays();
            }

            @Override
            public void showMapServiceList() {
                showMapServiceLayerVisibilityDialog(isFeatureClassesExist(), isBasemapsExist());
            }

            @Override
            public void showFeatureClassesList() {
                showFeatureClassesLayerVisibilityDialog(isBasemapsExist(), isMapServicesExist());
            }

            @Override
            public void showBasemapList() {

            }
        });
        picker.setItems(GeoDataHandler.getInstance().getBasemapGeoObjectCategories());
        picker.setVectorTilesCategories(vectorTilesCategories);
        picker.setHeaderIcon(R.drawable.ic_layers_white);
        picker.setHeaderText(getCustomString(R.string.GEO_BASEMAP) + " (" + GeoDataHandler.getInstance().getBasemapGeoObjectCategories().size() + ")");
        showFragment(picker, "objectVisiblity", false, false);
    }

    /**
     * Lists map services as categories. Changing visibility rebuilds every map service layer.
     */
    private void showMapServiceLayerVisibilityDialog(boolean isFeatureClasses, boolean isBasemapsExist) {
        List<GeoObjectCategory> serviceCats = new ArrayList<>();
        for (MapService mapService : GeoDataHandler.getInstance().getCurrentProjectView().getMapServices()) {
            serviceCats.add(GeoObjectCategory.fromMapService(mapService));
        }
        GeoObjectDialogs.GeoObjectCategoryPickerDialog picker = GeoObjectDialogs.GeoObjectCategoryPickerDialog.newInstance(isFeatureClasses, isBasemapsExist, false, new GeoObjectDialogs.IOnGeoObjectCategoryVisiblityListener() {
            @Override
            public void onGeoObjectCategoryVisibilityChanged() {
                // Each layer is removed while the service still has its old visibility, before
                // setClientVisible overwrites it. Reversing these two lines would leave layers of
                // newly hidden services on the map.
                for (GeoObjectCategory cat : serviceCats) {
                    MapService service = GeoDataHandler.getInstance().getCurrentProjectView().getMapServiceById(cat.getId());
                    if (service.isClientVisible())
                        mapView.removeWMSLayer(service);
                    service.setClientVisible(cat.isClientVisible());
                }
                // All visible services are drawn again inside the object loading bounding box.
                // Services whose connection type is 4 are never drawn by this call.
                for (MapService service : GeoDataHandler.getInstance().getCurrentProjectView().getMapServices())
                    if (service.isClientVisible() && service.getConnection().getConnectionType() != 4)
                        mapView.showMapServiceLayer(service, GeoDataHandler.getInstance().getObjectLoadingBoundingBox());
            }

            @Override
            public void onGeoObjectCategoryImageVisibilityChanged(GeoObjectCategory category) {

            }

            @Override
            public void onDrawImagesForCategory(GeoObjectCategory category) {

            }

            @Override
            public void showMapServiceList() {

            }

            @Override
            public void showBasemapList() {
                showBasemapLayerVisibilityDialog(isFeatureClassesExist(), isMapServicesExist());
            }

            @Override
            public void showFeatureClassesList() {
                showFeatureClassesLayerVisibilityDialog(isBasemapsExist(), isMapServicesExist());
            }
        });
        picker.setItems(serviceCats);
        picker.setHeaderIcon(R.drawable.ic_earth_white_24dp);
        picker.setHeaderText(getCustomString(R.string.GEO_MAPSERVICES) + " (" + serviceCats.size() + ")");
        showFragment(picker, "objectVisiblity", false, false);
    }

    /**
     * Opens the search form. Each search runs as its own background task.
     */
    private void showGeoObjectSearchDialog() {
        GeoObjectDialogs.GeoObjectSearchDialog searcher = GeoObjectDialogs.GeoObjectSearchDialog.newInstance(new GeoObjectDialogs.IOnGeoObjectSearchListener() {
            @Override
            public void onGeoSearchClicked(GeoObjectCategory category, ObjectAttributeDesc attribute, String searchString) {
                GeoObjectSearcherTask geoObjectSearcherTask = new GeoObjectSearcherTask(category, attribute, searchString);
                // THREAD_POOL_EXECUTOR lets several searches run at the same time instead of
                // queuing behind other AsyncTasks.
                geoObjectSearcherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onGeoSearchClicked(GeoObjectCategory cat, String attributeName, String searchText) {
                GeoObjectSearcherTask geoObjectSearcherTask = new GeoObjectSearcherTask(cat, attributeName, searchText);
                geoObjectSearcherTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        searcher.setHeaderText(getCustomString(R.string.CYDANIA_SEARCH));
        searcher.setHeaderIcon(R.drawable.ic_magnify_white_48dp);
        showFragment(searcher, "search", false, false);
    }

    /**
     * Shows search hits in a picker whose header shows the hit count, with a button that opens a
     * new search.
     */
    private void showGeoObjectSearchResultDialog(List<GeoObject> searchResults, ObjectAttributeDesc attributeDesc) {

        GeoObjectDialogs.GeoObjectPickerDialog picker = GeoObjectDialogs.GeoObjectPickerDialog.newInstance(new GeoObjectDialogs.IOnGeoObjectPickedListener() {
            @Override
            public void onGeoObjectPicked(GeoObjectView geoObjectView) {
                GeoDataHandler.getInstance().setCurrentObject(geoObjectView);
                // A picked result not yet among the loaded objects is added to them, so later
                // lookups by id find the current object.
                if(GeoDataHandler.getInstance().getGeoObjectById(geoObjectView.getObjectId()) == null)
                    GeoDataHandler.getInstance().getGeoObjects().add(geoObjectView);
                GeoDataHandler.getInstance().setCurrentObject(geoObjectView);
                ActCydania.this.handleCurrentObjectClick(true);
                ActCydania.this.initMapControls();
            }

            @Override
            public void onGeoObjectChangeCategory() {

            }

            @Override
            public void onGeoObjectEditData(GeoObjectView currentObject) {

            }

            @Override
            public void onGeoObjectShowImages() {

            }

            @Override
            public void onGeoObjectShowForms() {

            }

            @Override
            public void onGeoObjectTakePicture() {

            }
        });
        boolean truncated = false;
        // Results above 100 are cut to the first 99 (subList end index is exclusive), and the
        // header then reads "99+". Example: 150 results show 99 rows, while exactly 100 results
        // are not cut and show "100".
        if (searchResults.size() > 100) {
            searchResults = searchResults.subList(0, 99);
            truncated = true;
        }

        List<GeoObjectView> resultViews = new ArrayList<>();
        // Objects already loaded in GeoDataHandler reuse their existing view, so picking one
        // selects that same instance. Other results get a new view wrapped around the search hit.
        for (GeoObject obj : searchResults) {
            if(GeoDataHandler.getInstance().getGeoObjectById(obj.getId()) != null)
                resultViews.add(GeoDataHandler.getInstance().getGeoObjectById(obj.getId()));
            else resultViews.add(new GeoObjectView(obj));
        }

        picker.setItems(resultViews);
        picker.setDrawPosition(true);
        picker.setCloseOnPick(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);
        picker.setSearchAttribute(attributeDesc);
        picker.setHeaderText(getCustomString(R.string.CYDANIA_SEARCH) + " - " + (truncated ? "99+" : searchResults.size()));
        picker.setHeaderIcon(R.drawable.ic_magnify_white_48dp);
        picker.setNewSearchListener(new GeoObjectDialogs.IOnGeoObjectNewSearchListener() {
            @Override
            public void onNewSearchClicked() {
                showGeoObjectSearchDialog();
            }
        });
        showFragment(picker, "matchingobjects", false, false);
    }


}
