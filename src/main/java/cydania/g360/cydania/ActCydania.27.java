package cydania.g360.cydania;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.mapzen.android.lost.api.LocationListener;
import cydania.g360.activities.ActMoment;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.cydania.bluetooth.sensors.ExtendedSensorRecord;
import cydania.g360.cydania.construction.BoundingBox;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.featureservices.MapService;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.helper.MapHelper;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.FileHelper;
import cydania.g360.util.Logger;
import cydania.g360.util.ParserHelper;
import cydania.g360.util.UnitHelper;
import dravaria.android.aMobis.dualClient.Controller;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

public class ActCydania extends ActMoment implements BluetoothDeviceStateListener.OnDataCollectedListener, BluetoothDeviceStateListener.OnBTLocationChangedListener,
        NTRIPInfoDialog.Listener, BLEMultipleManager.DataReadCallback, LocationListener, android.location.LocationListener, NtripService.StatusListener,
        ppm10xxDataObserver.OnPPMDataReceivedListener {

    private static final String TAG = "ActCydania".toUpperCase();
    private MapEngineHandler mapView;
    private GeneralDialogs.SyncProgressDialog gridFileDownloadDialog, mbtileFileDownloadDialog;
    private int cydaniaMode;
    private GNSSPositionUpdate GNSSPositionUpdate = new GNSSPositionUpdate();

    /**
     * Resolves fileName inside directory and throws IOException if the canonical result lies
     * outside it. Canonical paths collapse ".." segments and follow symlinks before the check, so
     * "../x" cannot step out of directory.
     */
    private static File resolveInDirectory(File directory, String fileName) throws IOException {
        File target = new File(directory, fileName);
        String basePath = directory.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        // The trailing separator makes the prefix check stop at a directory boundary. With base
        // "/a/dl", a target "/a/dl2/x" would pass a plain startsWith but fails here. A name that
        // resolves to the directory itself is rejected as well.
        if (!targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return target;
    }

    /**
     * Class to check the GPS/Network Pos if it is already to old
     */
    private class GNSSStatusChecker extends TimerTask {
        /**
         * Maximum fix age in milliseconds. The network limit applies only to provider "network";
         * every other provider gets the shorter limit.
         */
        public final static int GPS_INVALID_MILLIS = 10000;
        public final static int GPS_NETWORK_INVALID_MILLIS = 60000;

        private Handler handler;

        public GNSSStatusChecker(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {

            // The two reset conditions exclude each other, because one needs PPM receiving and the
            // other needs it off. So at most one message 23 is sent per run. For an NMEA provider
            // no message is sent, but the log line below still fires.
            if (checkTimeIntervalExceeded()) {
                if (handler != null) {
                    if(!GeoDataHandler.getInstance().getGpsLocation().getProvider().equals("NMEA")) {
                        // Message 23 invalidates the current location
                        if (GeoDataHandler.getInstance().isLocationPPMReceiving() &&
                                GeoDataHandler.getInstance().getLocationUpdateManager().isSourceTimedOut("ppm10xx")) {
                            handler.sendEmptyMessage(23);
                        }

                        if (!GeoDataHandler.getInstance().isLocationPPMReceiving() && !GeoDataHandler.getInstance().isLocationTrimbleReceiving()) {
                            handler.sendEmptyMessage(23);
                        }
                    }

                } else {
                    //If Handler is destroyed, stop checking.
                    cancel();
                }

                Log.d(TAG, "LATEST FIX TOO OLD! - CURRENT LOCATION RESET!");

            }


        }

        private boolean checkTimeIntervalExceeded() {


            Location loc = GeoDataHandler.getInstance().getGpsLocation();
            // With no location there is nothing to expire, so the check never reports stale.
            if (loc == null) {
                return false;
            } else {

                boolean isGPSNetworkTypeProvider = loc.getProvider().equals("network") || loc.getProvider().equals("gps");
                long timeOfFix = loc.getTime();


                long allowedGPSTimeInterval = GPS_INVALID_MILLIS;
                if (loc.getProvider().equals("network")) {
                    allowedGPSTimeInterval = GPS_NETWORK_INVALID_MILLIS;
                }

                // NMEA fixes are compared against the device clock, other providers against the controller clock
                if (GeoDataHandler.getInstance().getGpsLocation().getProvider().equals("NMEA")) {
                    isGPSNetworkTypeProvider = true;
                }
                // While PPM data is expected, a timed-out ppm10xx source counts as stale whatever
                // the age of the fix.
                if (GeoDataHandler.getInstance().isLocationPPMReceiving() &&
                        GeoDataHandler.getInstance().getLocationUpdateManager().isSourceTimedOut("ppm10xx")) {
                    return true;
                }

                // Network, gps and NMEA fixes are timed against the device clock. Any other
                // provider is timed against the controller clock. For example, a gps fix 12000 ms
                // old exceeds the 10000 ms limit, while a network fix of the same age is still
                // within its 60000 ms limit.
                return (isGPSNetworkTypeProvider ?
                        System.currentTimeMillis() :
                        Controller.get().clock_getCurrentTimeMillis()) - timeOfFix > allowedGPSTimeInterval;
            }
        }
    }

    /**
     * Helper class for accessing the ui thread via handlers
     */
    private class GNSSPositionUpdate implements Runnable {
        /**
         * One instance is reused. run() reads the field when it executes, so a location set again
         * before that replaces the earlier one.
         */
        private Location gpsLocation;

        void setGpsLocation(Location gpsLocation) {
            this.gpsLocation = gpsLocation;
        }

        @Override
        public void run() {
            onNewGPSLocation(gpsLocation);
        }


    }


    class GeoObjectDrawerTask extends AsyncTask<Void, Void, Void> {
        private List<GeoObjectView> objectViews;
        private List<GeoObjectView> externalViews;

        @Override
        protected Void doInBackground(Void... voids) {
            return null;
        }

        private void drawObjects() {
            mapView.clearLayer("objectLayer");
            // The layer is cleared first so that markers from earlier draws do not accumulate.
            if (cydaniaMode == 4) {

                if (!EntityHelper.listIsNullOrEmpty(this.objectViews)) {
                    Bitmap greenMarkerBmp =
                            BitmapFactory.decodeResource(getResources(), cydania.g360.R.drawable.stat_gps_play_blue);

                    int size = MapHelper.getDpiFromPixel(ActCydania.this, 36);

                    // Scaled once outside the loop, so every marker shares one bitmap. In this
                    // mode only objects with a valid coordinate are drawn.
                    Bitmap scaledBmp = Bitmap.createScaledBitmap(greenMarkerBmp, size, size, false);

                    for (GeoObjectView geoObject : this.objectViews) {
                        if (geoObject.getGeoObject().isValidCoordinate()) {
                            mapView.drawNodeMarkerForGeoObject(geoObject, scaledBmp,
                                    "objectLayer", true, false);
                        }
                    }
                }
            } else if (cydaniaMode == 5) {

                if (!EntityHelper.listIsNullOrEmpty(objectViews)) {

                    int size = MapHelper.getDpiFromPixel(ActCydania.this, 36);

                    // On the Algiz RT7 model the marker edge is doubled.
                    if ("Algiz RT7".equals(Build.MODEL)) {
                        size = size * 2;
                    }

                    Bitmap markerBlue =
                            BitmapFactory.decodeResource(getResources(), cydania.g360.R.drawable.ic_map_marker_blue_18dp);

                    Bitmap markerGreen =
                            BitmapFactory.decodeResource(getResources(), cydania.g360.R.drawable.ic_map_marker_green_18dp);

                    Bitmap markerOrange =
                            BitmapFactory.decodeResource(getResources(), cydania.g360.R.drawable.ic_map_marker_orange_18dp);

                    Bitmap scaledBmap = Bitmap.createScaledBitmap(markerBlue, size, size, false);

                    Bitmap scaledBmapNotOK = Bitmap.createScaledBitmap(markerGreen, size, size, false);

                    Bitmap scaledBmapUnprepared = Bitmap.createScaledBitmap(markerOrange, size, size, false);

                    for (GeoObjectView geoObject : objectViews) {
                        TaskSlot taskSlot =
                                GeoDataHandler.getInstance().getTaskDataHandler()
                                        .getTaskSlotById(geoObject.getObjectId());

                        // Client status 0 draws the blue marker, 1 the orange one and 2 the green
                        // one. Objects with no task slot or with any other status are not drawn.
                        if (taskSlot != null && taskSlot.getClientStatus() == 0) {
                            mapView.drawNodeMarkerForGeoObject(geoObject, scaledBmap,
                                    "objectLayer", true, false);

                        } else if (taskSlot != null && taskSlot.getClientStatus() == 1) {
                            mapView.drawNodeMarkerForGeoObject(geoObject,
                                    scaledBmapUnprepared, "objectLayer",
                                    true, false);
                        } else if (taskSlot != null && taskSlot.getClientStatus() == 2) {
                            mapView.drawNodeMarkerForGeoObject(geoObject, scaledBmapNotOK,
                                    "objectLayer", true, false);
                        }
                    }
                }


            } else {
                mapView.drawGeoObjectList(this.objectViews, this.externalViews,
                        ActCydania.this);
            }


            // INSPECTION
            BoundingBox boundingBox = GeoDataHandler.getInstance().getMapViewPort();
            // Each sub-task's status sets the object state. The marker is drawn only if the object
            // is shown for that status and its center lies in the current viewport.
            if ((cydaniaMode == 1)) {

                ArrayList<GeoObjectView> drawedObjectViews =
                        new ArrayList<GeoObjectView>();
                for (TaskSlot subTask : GeoDataHandler.getInstance().getCurrentInspection()
                        .getSubTasks()) {
                    if (subTask.getGeoObjectId() != null) {
                        GeoObjectView currentGeoObjectView = GeoDataHandler.getFeatureFromList(objectViews,
                                subTask.getGeoObjectId());
                        if (currentGeoObjectView != null) {

                            currentGeoObjectView.setGeoObjectStateFromTaskState(subTask.getClientStatus());
                            Coordinate coord = currentGeoObjectView.getCenterPoint();

                            if (currentGeoObjectView.isInspectionObjectShown(
                                    subTask.getClientStatus())) {
                                if (boundingBox.isCoordinateInBounds(coord)) {
                                    mapView.drawNodeMarkerForGeoObject(
                                            currentGeoObjectView, true, true);
                                }
                            }
                            drawedObjectViews.add(currentGeoObjectView);
                        }
                    }
                }

            }

            // A failure while loading tasks is logged, and drawing continues with constructions,
            // WFS layers and overlays.
            try {


                if (GeoDataHandler.getInstance().getGeoTasks(ActCydania.this) != null) {
                    for (TaskSlot task : GeoDataHandler.getInstance().getGeoTasks(ActCydania.this)) {
                        GeoObjectView taskObj = GeoDataHandler.getInstance().getGeoObjectById(task.getGeoObjectId());
                        if (taskObj != null) {
                            // The task whose id equals the current inspection's id is skipped; its
                            // sub-tasks were drawn above.
                            if (GeoDataHandler.getInstance().getCurrentInspection() == null || !GeoDataHandler.getInstance().getCurrentInspection().getId().equals(task.getId())) {
                                taskObj.setGeoObjectStateFromTaskState(task.getClientStatus());
                                Coordinate coord = taskObj.getCenterPoint();

                                if (boundingBox.isCoordinateInBounds(coord)) {
                                    mapView.drawNodeMarkerForGeoObject(taskObj, true, false);

                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Logger.error("Task load error", e);
            }

            // Only one construction is drawn, and the current construction takes precedence over
            // the Synfra one.
            if (GeoDataHandler.getInstance().getCurrentConstruction() != null) {
                mapView.drawConstructionOverlay();
            } else if (GeoDataHandler.getInstance().getSynfraConstruction() != null) {
                GeoDataHandler.getInstance().getSynfraConstruction().drawConstruction(mapView, ActCydania.this);

            }

            // Services in zoom range are requested for the object loading bounding box. Services
            // out of range have their layer removed.
            if (GeoDataHandler.getInstance().getCurrentProjectView() != null && !EntityHelper.listIsNullOrEmpty(GeoDataHandler.getInstance().getCurrentProjectView().getVisibleWFSMapServices())) {
                for (MapService wfsService : GeoDataHandler.getInstance().getCurrentProjectView().getVisibleWFSMapServices()) {
                    if (getIsWFSDisplayed(wfsService)) {
                        mapView.requestWFS(wfsService, GeoDataHandler.getInstance().getObjectLoadingBoundingBox());
                    } else {
                        mapView.removeWMSLayer(wfsService);
                    }
                }
            }

            if (GeoDataHandler.getInstance().getCurrentProjectView() != null && GeoDataHandler.getInstance().getCurrentProjectView().isKlic()) {
                drawImageOverlays();
            }
        }

        /**
         * A zero bound means no limit on that side, and both bounds are inclusive. With min 12 and
         * max 0, the service shows at zoom 12 and above.
         */
        private boolean getIsWFSDisplayed(MapService wfsService) {
            if ((wfsService.getZoomMaxNative() == 0 || wfsService.getZoomMaxNative() >= mapView.getZoomLevel()) && (wfsService.getZoomMinNative() == 0 || wfsService.getZoomMinNative() <= mapView.getZoomLevel())) {
                return true;
            }
            return false;
        }
    }

    public class DownloadMbtileFileFromURL extends AsyncTask<String, Integer, String> {
        /**
         * Written on the background thread and read in onProgressUpdate on the UI thread.
         */
        String downloaded = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            try {
                String fileName = FileHelper.getFileNameByUrl(f_url[0]);
                Environment.getExternalStorageDirectory().toString();

                int count;

                System.out.println("Downloading File");
                URL url = new URL(f_url[0]);
                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lengthOfFile = conection.getContentLength();
                // The percentage is computed from the Content-Length of this connection, while the
                // size text uses a separate size request. For example, 512 KB received of 2048 KB
                // publishes 25.
                int fileSize = FileHelper.getFileSizeAtURL(url);

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                // The file goes to the public Downloads directory. resolveInDirectory throws for
                // names that resolve outside it; the catch below handles that, and no file is
                // opened.
                File directory = new File(Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_DOWNLOADS).toString());

                // Output stream to write file
                OutputStream output = new FileOutputStream(resolveInDirectory(directory, fileName));

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;

                    downloaded =
                            String.format("%s / %s", FileHelper.formatSize(total),
                                    FileHelper.formatSize(fileSize));

                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress((int) ((total * 100) / lengthOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

            } catch (Exception e) {
                // doInBackground returns null on success and on failure, so onPostExecute
                // dismisses the dialog in both cases.
                Log.e("Error: ", e.getMessage());
                Logger.warning("Error downloading grid file!", e.getMessage());
            }

            return null;
        }


        /**
         * After completing background task
         **/
        @Override
        protected void onPostExecute(String file_url) {
            System.out.println("Downloaded");
            mbtileFileDownloadDialog.dismiss();

        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            String message = downloaded;
            updateMbtileProgress(message, progress[0]);
        }

    }

    public class DownloadFileFromURL extends AsyncTask<String, Integer, String> {
        String downloaded;
        int downloadStatus;

        public DownloadFileFromURL() {
            downloaded = "";
            downloadStatus = 0;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... f_url) {
            // Accepts one or two URLs, and any further URLs are ignored. With two, downloadStatus
            // is 1 during the first and 2 during the second, which shows as "1/2" and "2/2". With
            // one it stays 0 and no counter is shown. The second download runs whatever the result
            // of the first.
            if (f_url.length > 1) {
                downloadStatus = 1;
            }

            if (f_url.length > 0) {
                downloadFile(f_url[0]);
            }

            if (f_url.length > 1) {
                downloadStatus = 2;
                downloadFile(f_url[1]);
            }

            return null;
        }

        private boolean downloadFile(String f_url) {
            try {
                int count;

                System.out.println("Downloading Grid File");
                URL url = new URL(f_url);
                URLConnection conection = url.openConnection();
                conection.connect();
                // getting file length
                int lengthOfFile = conection.getContentLength();
                int fileSize = getFileSizeAtURL(url);

                // input stream to read file - with 8k buffer
                InputStream input = new BufferedInputStream(url.openStream(), 8192);

                File directory = new File(FileHelper.getGridFilesPath(ActCydania.this));

                // The file name is everything after the last '/', including any query string.
                String fileName = f_url.substring(f_url.lastIndexOf('/') + 1, f_url.length());
                // Output stream to write file
                OutputStream output = new FileOutputStream(resolveInDirectory(directory, fileName));

                byte data[] = new byte[1024];

                long total = 0;

                while ((count = input.read(data)) != -1) {
                    total += count;

                    downloaded =
                            String.format("%s / %s", formatSize(total), formatSize(fileSize));

                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress((int) ((total * 100) / lengthOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

                return true;
            } catch (Exception e) {
                Log.e("Error: ", e.getMessage());
                Logger.warning("Error downloading grid file!", e.getMessage());

                return false;
            }
        }

        public String formatSize(long size) {
            if (size < 1024) {
                return size + " B";
            }
            // z is the index of the highest set bit divided by 10, which picks the unit letter.
            // For 1536 the highest bit is 10, so z = 1 and the result is "1.5 KB". Sizes below
            // 1024, including the -1 used for an unknown size, return earlier, so index 0 of the
            // unit string is never used.
            int z = (63 - Long.numberOfLeadingZeros(size)) / 10;
            return String.format("%.1f %sB", (double) size / (1L << (z * 10)), " KMGTPE".charAt(z));
        }

        /**
         * Both thresholds are strict. Exactly 1024 prints "1024 B", and exactly 1048576 prints
         * "1024.0 KB".
         */
        protected String getStringByteSize(int downloadedSize) {
            if (downloadedSize > 1024 * 1024) {
                return String.format("%.1f MB", downloadedSize / (1024f * 1024f));
            }
            if (downloadedSize > 1024) {
                return String.format("%.1f KB", downloadedSize / (1024f));
            }
            return String.format("%d B", downloadedSize);

        }

        /**
         * Returns -1 when the server gives no length, or when opening fails or the URL is not
         * HTTP, because every exception is swallowed.
         */
        public int getFileSizeAtURL(URL url) {
            int fileSize = -1;
            try {
                HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
                fileSize = ucon.getContentLength();
                ucon.disconnect();

            } catch (Exception ignored) {
            }

            return fileSize;
        }

        /**
         * After completing background task
         **/
        @Override
        protected void onPostExecute(String file_url) {
            System.out.println("Downloaded");
            gridFileDownloadDialog.dismiss();

        }

        /**
         * Updating progress bar
         **/
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            String message = downloaded;

            String progressText = "";

            if (downloadStatus == 1) {
                progressText = "1/2";
            } else if (downloadStatus == 2) {
                progressText = "2/2";
            }

            updateProgress(message, progress[0], progressText);
        }

    }


    private class DepthPickedListener implements PickerDialogHandler.OnAdvancedTextPickedListener {
        GeoObjectView geoObjectView;
        Coordinate point;
        ExtendedSensorRecord sensorRecord;
        int newPointMode;
        int newPointIndex;
        boolean replacePoint;
        Context context;

        /**
         * Refills this listener so one instance can be reused per picker call, and returns it for
         * chaining.
         */
        DepthPickedListener update(GeoObjectView geoObjectView, Coordinate point, ExtendedSensorRecord sensorRecord, int newPointMode, int newPointIndex, boolean replacePoint, Context context) {
            this.geoObjectView = geoObjectView;
            this.point = point;
            this.sensorRecord = sensorRecord;
            this.newPointMode = newPointMode;
            this.newPointIndex = newPointIndex;
            this.replacePoint = replacePoint;
            this.context = context;
            return this;
        }

        @Override
        public void onTextPicked(String text) {
            // Text that cannot be parsed becomes -1. Imperial input is converted to meters before
            // the range check, so depth is stored in meters.
            double depth = ParserHelper.parseDouble(text, -1.0);
            if (UnitHelper.getCurrentSetUnit(context) == UnitHelper.Unit.Imperial) {
                depth = UnitHelper.footToMeter(depth);
            }
            // A depth of zero is accepted; only negative values skip recording.
            if (depth >= 0) {
                GeoDataHandler.getInstance().setCurrentDepth((float) depth);

                if (GeoDataHandler.getInstance().getCurrentObject() != null && GeoDataHandler.getInstance().getCurrentObject().getLinkedGeoObjectView() != null && GeoDataHandler.getInstance().getCurrentObject().getLinkedGeoObjectView().getGeoObject() != null) {
                    GeoDataHandler.getInstance().getCurrentObject().getLinkedGeoObjectView().getGeoObject().setDepth((float) depth);
                }

                handleNewGeoPoint(geoObjectView, point, sensorRecord, newPointMode, newPointIndex, depth < 0, replacePoint);
            }
        }

        @Override
        public void onTextDismissed() {
            // In line mode, if the depth check fails, the cancel warning is shown with a listener
            // that carries the same point data.
            if (GeoDataHandler.getInstance().isLineModeEnabled() && !checkDepthRecording(geoObjectView, point, sensorRecord, newPointMode, newPointIndex, replacePoint)) {
                showLineModeCancelWarning(false, false, new MandatoryDepthCancelListener(geoObjectView, point, sensorRecord, newPointMode, newPointIndex, replacePoint));
            }
        }

        @Override
        public void afterTextChanged(String s) {

        }
    }
}
