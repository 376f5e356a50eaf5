package cydania.g360.cydania;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.mapzen.android.lost.api.LocationListener;
import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.data.task.ObjectAttributeDesc;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.bluetooth.sensors.ExtendedSensorRecord;
import cydania.g360.cydania.construction.BoundingBox;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.helper.GridFileParams;
import cydania.g360.cydania.helper.MapHelper;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.util.EntityHelper;
import dravaria.android.aMobis.dualClient.Controller;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ActCydania extends ActMoment implements BluetoothDeviceStateListener.OnDataCollectedListener, BluetoothDeviceStateListener.OnBTLocationChangedListener, NTRIPInfoDialog.Listener, BLEMultipleManager.DataReadCallback, LocationListener, android.location.LocationListener, NtripService.StatusListener, ppm10xxDataObserver.OnPPMDataReceivedListener {
    private static final String TAG = ActCydania.class.getSimpleName().toUpperCase();

    /**
     * Draw behaviour branches on 1, 4 and 5; any other value uses the bounding-box loading path.
     */
    private int cydaniaMode;

    private MapEngineHandler mapView;

    private boolean isRotation = false;
    private boolean isCheckRunning = false;
    private boolean isGeoDrawRunning = false;

    private Timer reloadTimer;

    //check grid file size task
    private class GridFileCheckSize extends AsyncTask<GridFileParams, Void, Void> {
        private boolean downloadGeoid = false;
        private boolean downloadNad = false;

        @Override
        protected Void doInBackground(GridFileParams... args) {
            //get local sizes
            try {
                //check geoid
                long localsizeGeoid = args[0].localsizeGeoid;
                long remotesizeGeoid = getFileSizeAtURL(new URL(args[0].url + args[0].filenameGeoid));
                // A local size of -1 means there is no local grid file, so nothing is downloaded;
                // only an existing file whose size differs is fetched again. A remote size of -1
                // from getFileSizeAtURL also counts as differing.
                if (localsizeGeoid != -1 && localsizeGeoid != remotesizeGeoid) {
                    downloadGeoid = true;
                }

                //check nad
                long localsizeNad = args[0].localsizeNad;
                long remotesizeNad = getFileSizeAtURL(new URL(args[0].url + args[0].filenameNad));
                if (localsizeNad != -1 && localsizeNad != remotesizeNad) {
                    downloadNad = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Void result) {
            String geoidFilename = "";
            if (downloadGeoid) {
                geoidFilename = GeoDataHandler.getInstance().getCurrentProjectView().GetGeoidGridFileName();
            }

            String nadFilename = "";
            if (downloadNad) {
                nadFilename = GeoDataHandler.getInstance().getCurrentProjectView().GetNadGridFileName();
            }

            // A grid that needs no download is passed as an empty file name.
            if (downloadGeoid || downloadNad) {
                gridFileDownload(geoidFilename, nadFilename, "http://data.example/grids/");
            }
        }

        /**
         * Returns -1 when the request fails or the server sends no Content-Length;
         * getContentLength is an int, so sizes above Integer.MAX_VALUE also come back as -1.
         */
        public int getFileSizeAtURL(URL url){
            int length = -1;
            try {
                HttpURLConnection http = (HttpURLConnection) url.openConnection();
                int fileSize = http.getContentLength();
                http.disconnect();
                length = fileSize;
            } catch (Exception e) {

            }
            return length;
        }
    }

    class ReLoadTimer extends TimerTask {
        static final int MESSAGE_RELOAD = 1;
        private Handler handler;

        ReLoadTimer(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                Message messageToGui = new Message();
                messageToGui.what = MESSAGE_RELOAD;
                handler.sendMessage(messageToGui);
                // This runs on the Timer thread, not the UI thread. Clearing reloadTimer and
                // isCheckRunning lets the next MapRedrawCheckerTask schedule a new reload.
                reloadTimer = null;
                isCheckRunning = false;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    //the timer to change the position
    class MovePositionTimer extends TimerTask {
        /**
         * The handler also receives MESSAGE_RELOAD = 1, so this value must stay distinct from it.
         */
        public static final int MESSAGE_MOVEPOSITION = 1000;

        //the set distance
        private double distance;
        private int direction;
        private Handler handler;

        public MovePositionTimer(Handler handler, int _direction) {
            this.handler = handler;
            this.direction = _direction;
        }

        public void setDistance(double dist) {
            this.distance = dist;
        }

        @Override
        public void run() {
            try {
                Message messageToGui = new Message();
                messageToGui.what = MESSAGE_MOVEPOSITION;
                messageToGui.arg1 = direction;
                //put additional info if present
                if (this.distance != 0.0) {
                    Bundle bundle = new Bundle();
                    bundle.putDouble("ADOUBLE", this.distance);
                    messageToGui.setData(bundle);
                }

                handler.sendMessage(messageToGui);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Decides whether map objects need reloading after the map center changes, and schedules a
     * delayed reload.
     */
    class MapRedrawCheckerTask extends AsyncTask {
        private Coordinate centerPoint;
        private boolean needReload;

        public MapRedrawCheckerTask(Coordinate center) {
            this.centerPoint = center;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            long startCheck = Controller.get().clock_getCurrentTimeMillis();
            // Redraw checks are throttled to one every 3000 ms via the shared timestamp, which is
            // stamped before the check runs. A throttled run leaves needReload false, so
            // onPostExecute just clears isCheckRunning.
            if (startCheck - GeoDataHandler.getInstance().getLastRedrawCheck() > 3000) {
                GeoDataHandler.getInstance().setLastRedrawCheck(Controller.get().clock_getCurrentTimeMillis());
                try {
                    // If the center has moved 50 or less in getDistanceBetween's units since the
                    // last draw, no reload is needed. The last center is stored at the end of
                    // GeoObjectDrawerTask.onPostExecute.
                    if (centerPoint != null && GeoDataHandler.getInstance().getLastCenterPoint() != null && centerPoint.getDistanceBetween(GeoDataHandler.getInstance().getLastCenterPoint()) <= 50) {
                        needReload = false;
                        return null;
                    }

                    if (GeoDataHandler.getInstance().hasHiddenGeoObjects() || GeoDataHandler.getInstance().needReloadGeoObjects() || GeoDataHandler.getInstance().getCategoriesWithMinZoom().size() > 0) {
                        needReload = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Only one reload timer may be pending. While it waits, isCheckRunning stays true and
            // is cleared 2000 ms later by ReLoadTimer.run.
            if (needReload && reloadTimer == null) {
                Log.d(TAG, "RELOAD TIMER TRIGGERED");
                reloadTimer = new Timer();
                reloadTimer.schedule(new ReLoadTimer(viewMessageHandler), 2000L);
            } else {
                isCheckRunning = false;
            }
        }
    }

    private class MBTileFile {
        private File file;
        private long size;

        public MBTileFile(File file, long size) {
            this.file = file;
            this.size = size;
        }

        public File getFile() {
            return this.file;
        }

        public long getSize() {
            return this.size;
        }
    }

    /**
     * Searches one category's objects by name or by one attribute value and shows the matches.
     */
    class GeoObjectSearcherTask extends AsyncTask {
        private GeoObjectCategory category;
        private ObjectAttributeDesc desc;
        private String value;
        private String objectKey;
        List<GeoObject> matchingObjects;

        public GeoObjectSearcherTask(GeoObjectCategory category, ObjectAttributeDesc desc, String value) {
            this.category = category;
            this.desc = desc;
            this.value = value;
        }

        public GeoObjectSearcherTask(GeoObjectCategory category, String objectKey, String value) {
            this.category = category;
            this.objectKey = objectKey;
            this.value = value;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.LLMapObjectVisiblity).setVisibility(View.VISIBLE);
            TextView tv = (TextView) findViewById(R.id.MapCategoryVisibilityText);
            tv.setText(getCustomString(R.string.CYDANIA_SEARCHINPROGRESS));
        }

        @Override
        protected Object doInBackground(Object[] params) {
            try {
                //get all objects from category
                long startTime = System.currentTimeMillis();
                // Category objects are cached in the search index by category id. The DAO is
                // queried only on a cache miss, and later searches reuse the list.
                List<GeoObject> allObjects = GeoDataHandler.getInstance().getSearchObjectById(category.getId());
                if (allObjects == null) {
                    allObjects = DaoFactory.getInstance().createGeoObjectDao().getFiltered(null, GeoDataHandler.getInstance().getCurrentProjectId(), EntityHelper.entityToList(category.getId()), 0);
                    GeoDataHandler.getInstance().getSearchIndex().put(category.getId(), allObjects);
                }

                long endTime = System.currentTimeMillis();
                long dur = endTime - startTime;
                Log.d(TAG, "SEARCHRESULT: CATEGORY FULL OBJECTS: " + allObjects.size() + " " + "DURATION: " + dur);
                startTime = System.currentTimeMillis();
                matchingObjects = new ArrayList<>();
                // The key "KEYNAME" searches object names; any other key searches the attribute
                // given by desc. Both matches are case-insensitive substrings, and null names or
                // values never match.
                if (objectKey != null && objectKey.equals("KEYNAME")) {
                    //search in all object names
                    for (GeoObject object : allObjects) {
                        String name = object.getName();
                        if (name != null) {
                            if (name.toLowerCase().contains(value.toLowerCase())) {
                                matchingObjects.add(object);
                            }
                        }
                    }
                } else {
                    //search in all object attribute values
                    for (GeoObject object : allObjects) {
                        String attributeValue = object.getObjectAttributeValue(desc);

                        if (attributeValue != null) {
                            if (attributeValue.toLowerCase().contains(value.toLowerCase())) {
                                matchingObjects.add(object);
                            }
                        }
                    }
                }

                endTime = System.currentTimeMillis();
                dur = endTime - startTime;
                Log.d(TAG, "SEARCHRESULT: MATCHING FULL OBJECTS: " + matchingObjects.size() + " " + "DURATION: " + dur);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            if (matchingObjects.size() > 0) {
                showGeoObjectSearchResultDialog(matchingObjects, desc);
            } else {
                Toast.makeText(ActCydania.this, getCustomString(R.string.T_noData), Toast.LENGTH_SHORT).show();
            }

            // Map controls are reinitialised whether or not anything matched.
            initMapControls();
        }
    }

    /**
     * Selects the objects to draw for the current mode and zoom off the UI thread, then draws them
     * and positions the map.
     */
    class GeoObjectDrawerTask extends AsyncTask<Void, Void, Void> {
        private static final String TAG = "GEOTASK";
        private List<GeoObjectView> objectViews;
        private List<GeoObjectView> externalViews;
        private double zoomLvl;
        private boolean isFirstRun;
        private boolean animateToBoundsAfterDraw;

        public void setAnimateToBoundsAfterDraw(boolean animate) {
            this.animateToBoundsAfterDraw = animate;
        }

        public void setIsFirstRun(boolean isFirstRun) {
            this.isFirstRun = isFirstRun;
        }

        public void setZoomLvl(double zoomLvl) {
            this.zoomLvl = zoomLvl;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            findViewById(R.id.LLMapObjectVisiblity).setVisibility(View.VISIBLE);
            TextView tv = (TextView) findViewById(R.id.MapCategoryVisibilityText);
            tv.setText(getCustomString(R.string.CYDANIA_DRAWDATA));

            // Cleared again in onPostExecute after drawObjects.
            isGeoDrawRunning = true;
        }

        @Override
        protected Void doInBackground(Void[] params) {
            if (GeoDataHandler.getInstance().getGeoObjects() != null || GeoDataHandler.getInstance().getExternalGeoObjects() != null) {
                GeoDataHandler.getInstance().clearPointInfo(ActCydania.this);
                long startTime = 0;
                long endTime = 0;
                // objectViews stays null when there are no geo objects, and externalViews stays
                // null when showExternalData rejects this zoom level.
                if (GeoDataHandler.getInstance().getGeoObjects() != null && GeoDataHandler.getInstance().getGeoObjects().size() > 0) {
                    startTime = System.currentTimeMillis();
                    objectViews = parseGeoJsonForObjects();
                    endTime = System.currentTimeMillis();
                    long dur = endTime - startTime;
                    Log.d(TAG, "PARSING ALL VISIBLE OBJECTS - DURATION: " + dur + " ms" + " OBJECTS: " + objectViews.size());
                }

                //parse external data and make geoobjects
                if (GeoDataHandler.getInstance().showExternalData(zoomLvl)) {
                    startTime = System.currentTimeMillis();
                    externalViews = parseExternalGeoJsonForObjects();
                    endTime = System.currentTimeMillis();
                    long dur = endTime - startTime;
                    Log.d(TAG, "PARSING ALL VISIBLE EXTERNAL OBJECTS - DURATION: " + dur + " ms" + " OBJECTS: " + externalViews.size());
                }
            }
            return null;
        }

        private List<GeoObjectView> parseGeoJsonForObjects() {
            List<GeoObjectView> currentVisibleObjects = new ArrayList<>();

            try {
                BoundingBox mapViewBox;

                //depending on mode
                if (cydaniaMode == 4 || cydaniaMode == 5) {
                    currentVisibleObjects = GeoDataHandler.getInstance().getGeoObjects();
                    mapViewBox = MapHelper.getBoundaryBoxFromObjects(currentVisibleObjects);
                } else if (cydaniaMode == 1) {
                    // Mode 1 hides every object first and then unhides only the selected list
                    // below. Without this, objects from earlier draws would stay visible.
                    for (GeoObjectView obj : GeoDataHandler.getInstance().getGeoObjects()) {
                        obj.setHideObject(true);
                    }

                    boolean showOtherInspections = GeoDataHandler.getShowOtherObjectsSetting(ActCydania.this);
                    mapViewBox = GeoDataHandler.getInstance().getObjectLoadingBoundingBox();

                    if (!showOtherInspections) { //only the inspection objects
                        //get all objects
                        currentVisibleObjects = GeoDataHandler.getInstance().getInspectionsGeoObjects();

                        // Inspection-only mode keeps all inspections up to 1000. Above that, only
                        // those inside the loading box are kept.
                        if (currentVisibleObjects.size() > 1000) {
                            currentVisibleObjects = GeoDataHandler.getInstance().getVisibleObjectsInRangeFromList(mapViewBox, currentVisibleObjects);
                        }
                    } else {
                        //get visible and inspections
                        currentVisibleObjects = GeoDataHandler.getInstance().getVisibleObjectsInRange(mapViewBox, zoomLvl < 16, zoomLvl);
                        List<GeoObjectView> inspections = GeoDataHandler.getInstance().getInspectionsGeoObjects();

                        //cap all visible objects to 1000
                        if (currentVisibleObjects.size() < 1000) {
                            currentVisibleObjects = currentVisibleObjects;
                        } else {
                            currentVisibleObjects = currentVisibleObjects.subList(0, 1000);
                        }

                        currentVisibleObjects.addAll(inspections);
                    }

                    for (GeoObjectView obj : currentVisibleObjects) {
                        obj.setHideObject(false);
                    }

                    mapViewBox = MapHelper.getBoundaryBoxFromObjects(currentVisibleObjects);
                    GeoDataHandler.getInstance().setLastBoundingBoxQuery(mapViewBox);
                } else {
                    //get box and all objects within this box
                    mapViewBox = GeoDataHandler.getInstance().getObjectLoadingBoundingBox();
                    boolean showDots = MomentApp.getBooleanSetting("GEO_SHOW_POINTS_ON_HIGH_ZOOM", ActCydania.this);
                    currentVisibleObjects = GeoDataHandler.getInstance().getVisibleObjectsInRange(mapViewBox, showDots, zoomLvl);

                    // With no objects found, the loading box itself is stored as the last query
                    // box.
                    if (currentVisibleObjects.size() > 0) {
                        mapViewBox = MapHelper.getBoundaryBoxFromObjects(currentVisibleObjects);
                    }
                }

                GeoDataHandler.getInstance().setLastBoundingBoxQuery(mapViewBox);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            //keep objects inside the viewport; types 4, 5 and 1 are always kept
            BoundingBox bbox = GeoDataHandler.getInstance().getMapViewPort();
            List<GeoObjectView> list = new ArrayList<>();
            for (GeoObjectView object : currentVisibleObjects) {
                Coordinate c = object.getCenterPoint();
                // With no viewport or no center point, the object is kept rather than dropped.
                if (bbox == null || c == null) {
                    list.add(object);
                } else {
                    if ((object.getGeoObject().getType() == 4 || object.getGeoObject().getType() == 5 || object.getGeoObject().getType() == 1)) {
                        list.add(object);
                    } else {
                        if (bbox.isCoordinateInBounds(c)) {
                            list.add(object);
                        }
                    }
                }
            }

            return list;
        }

        private List<GeoObjectView> parseExternalGeoJsonForObjects() {
            List<GeoObjectView> currentVisibleObjects = new ArrayList<>();
            try {
                //get box and all objects within this box
                BoundingBox box = GeoDataHandler.getInstance().getObjectLoadingBoundingBox();
                boolean showDots = MomentApp.getBooleanSetting("GEO_SHOW_POINTS_ON_HIGH_ZOOM", ActCydania.this);
                currentVisibleObjects = GeoDataHandler.getInstance().getVisibleBasemapObjectsInRange(box, showDots, zoomLvl);

                // In both branches a sort failure leaves the list in its loaded order and it is
                // still filtered and drawn. Above 10000 nodes the failure is caught locally.
                if (GeoDataHandler.countNodesFromGeoObjects(currentVisibleObjects) > 10000) {
                    try {
                        GeoDataHandler.getInstance().sortGeoObjects(currentVisibleObjects, 4);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    GeoDataHandler.getInstance().sortGeoObjects(currentVisibleObjects, 4);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            //keep objects inside the viewport; types 4, 5 and 1 are always kept
            BoundingBox bbox = GeoDataHandler.getInstance().getMapViewPort();
            List<GeoObjectView> list = new ArrayList<>();
            for (GeoObjectView object : currentVisibleObjects) {
                Coordinate c = object.getCenterPoint();
                if (bbox == null || c == null) {
                    list.add(object);
                } else {
                    if ((object.getGeoObject().getType() == 4 || object.getGeoObject().getType() == 5 || object.getGeoObject().getType() == 1)) {
                        list.add(object);
                    } else {
                        if (bbox.isCoordinateInBounds(c)) {
                            list.add(object);
                        }
                    }
                }
            }

            return list;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // On rotation the image category draw state is reset before drawObjects so images are
            // drawn again.
            if (isRotation) {
                GeoDataHandler.getInstance().resetImageCategoryDraw();
            }

            drawObjects();
            GeoDataHandler.getInstance().setDataLoaded(true);

            findViewById(R.id.LLMapTextInfo).setVisibility(View.GONE);

            isGeoDrawRunning = false;

            if (isFirstRun || isRotation) {
                hideWaitDialog();

                if (cydaniaMode == 4 || cydaniaMode == 5) {
                    //animate to all entities
                    BoundingBox boxBack = MapHelper.getBoundaryBoxFromObjects(GeoDataHandler.getInstance().getGeoObjects());
                    // Radius is half the diagonal plus a tenth of it, i.e. 0.6 × diagonal. For a
                    // 1000 m diagonal the box becomes a 600 m radius around the center, leaving a
                    // margin around all objects.
                    BoundingBox radiusBox = MapHelper.setRadius(boxBack.getCenterPoint(), (boxBack.getDiagonalLengthInMeters() / 2.0f + (boxBack.getDiagonalLengthInMeters() / 10.0f)));
                    // Falls back to the raw object box when setRadius returns null.
                    mapView.animateToBox(radiusBox != null ? radiusBox : boxBack);

                    //animate to all visible entities
                    boxBack = MapHelper.getBoundaryBoxFromObjects(GeoDataHandler.getInstance().getVisibleGeoObjects(ActCydania.this));
                    animateToObjectBounds(boxBack);
                } else if (cydaniaMode == 1) {
                    BoundingBox boxBack = MapHelper.getBoundaryBoxFromObjects(GeoDataHandler.getInstance().getInspectionsGeoObjects());
                    boxBack = MapHelper.setRadius(boxBack.getCenterPoint(), (boxBack.getDiagonalLengthInMeters() / 2.0f + (boxBack.getDiagonalLengthInMeters() / 10.0f)));
                    mapView.animateToBox(boxBack);
                }
                // isRotation is only cleared here, so a rotation keeps forcing the full
                // zoom-to-bounds path until a draw completes.
                isRotation = false;
            } else if (animateToBoundsAfterDraw) {
                BoundingBox boxBack = MapHelper.getBoundaryBoxFromObjects(GeoDataHandler.getInstance().getVisibleGeoObjects(ActCydania.this));
                animateToObjectBounds(boxBack);
            }

            // Becomes the reference point for the 50-unit move check in MapRedrawCheckerTask.
            GeoDataHandler.getInstance().setLastCenterPoint(mapView.getMapCenterCoordinate());

            initMapControls();
        }
    }

    private class MandatoryDepthCancelListener implements GeneralDialogs.IInfoListener {
        ExtendedSensorRecord sensorRecord;
        GeoObjectView geoObjectView;
        Coordinate point;
        int newPointMode;
        int newPointIndex;
        boolean replacePoint;

        MandatoryDepthCancelListener(GeoObjectView geoObjectView, Coordinate point, ExtendedSensorRecord sensorRecord, int newPointMode, int newPointIndex, boolean replacePoint) {
            this.geoObjectView = geoObjectView;
            this.point = point;
            this.sensorRecord = sensorRecord;
            this.newPointMode = newPointMode;
            this.newPointIndex = newPointIndex;
            this.replacePoint = replacePoint;
        }

        @Override
        public void onInfoConfirmed() {
            GeoDataHandler.getInstance().setAutoRecHandlingPoint(false);
        }

        @Override
        public void onInfoDismissed() {
            // Dismissing the info dialog reopens the depth dialog with the same point and sensor
            // data. Only confirming ends automatic point handling.
            showDepthDialog(geoObjectView, point, sensorRecord, newPointMode, newPointIndex, replacePoint);
        }
    }
}
