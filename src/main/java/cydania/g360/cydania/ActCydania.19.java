package cydania.g360.cydania;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.mapzen.android.lost.api.LocationListener;
import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.bluetooth.BluetoothDataHandler;
import cydania.g360.bluetooth.BluetoothService;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.data.project.ProjectView;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.construction.Calculations;
import cydania.g360.cydania.dialogs.GeoObjectDialogs;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.cydania.view.LocationStatusBarFragment;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.util.CydaniaTextToSpeedManager;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Main map activity for object recording. It receives Bluetooth, BLE, GNSS, NTRIP and location
 * callbacks. The methods here cover creating objects, the project info dialog, switching projects
 * and importing mbtiles files.
 */
public class ActCydania extends ActMoment
        implements
        BluetoothDeviceStateListener.OnDataCollectedListener,
        BluetoothDeviceStateListener.OnBTLocationChangedListener,
        NTRIPInfoDialog.Listener,
        BLEMultipleManager.DataReadCallback,
        LocationListener,
        android.location.LocationListener,
        NtripService.StatusListener,
        ppm10xxDataObserver.OnPPMDataReceivedListener {

    private CydaniaTextToSpeedManager ttsManager;

    private int cydaniaMode;

    private GeoObjectView linkedObjectFormRecording;

    private LocationStatusBarFragment locationFragment;

    private MapEngineHandler mapView;

    private GeneralDialogs.SyncProgressDialog mbtileFileDownloadDialog;
    private DownloadMbtileFileFromURL mbtileFileDownloadTask = null;

    /**
     * Pairs the target file with the source size, which copyFile uses for progress. The size is -1
     * when the source size could not be read.
     */
    private class MBTileFile {

        private File file;
        private long size;

        public MBTileFile(File file, long size) {

            this.file = file;
            this.size = size;
        }

        public File getFile() {

            return file;
        }

        public long getSize() {

            return size;
        }
    }

    private void showNewGeoObjectPickerDialog() {
        GeoObjectDialogs.GeoObjectCategoryPickerDialog catPickerDialog = GeoObjectDialogs.GeoObjectCategoryPickerDialog
                .newInstance(new GeoObjectDialogs.IOnGeoObjectCategoryPickedListener() {
                    @Override
                    public void onGeoObjectCategoryPicked(GeoObjectCategory category) {
                        initNewObjectForCategory(category);
                    }

                    // Cancelling outside line mode turns off object placement and resets all edit
                    // modes. In line mode, cancel leaves the state unchanged.
                    @Override
                    public void onGeoObjectCategoryPickerCanceled() {

                        if (!GeoDataHandler.getInstance().isLineModeEnabled()) {

                            //Cancel enabled placeObject (crosshair)
                            GeoDataHandler.getInstance().setPlaceObjectEnabled(false);
                            resetAllEditModes(true);
                        }
                    }
                });

        // The include-project-categories flag is switched off only while the category lists are
        // built, then restored. The restore must stay after the setItems calls, because the lists
        // are built when those arguments are evaluated.
        boolean prevShowProjectCategories = false; // DSP Special
        if (GeoDataHandler.getInstance().isSynfraorDSPProject()) { // DSP Special
            prevShowProjectCategories = GeoDataHandler.getInstance().isIncludeProjectCategories(); // DSP Special
            GeoDataHandler.getInstance().setIncludeProjectCategories(false); // DSP Special
        }

        // Restriction applies only if the project type exists, has a custom config, and lists at
        // least one preferred feature class. getCurrentProjectView() must be non-null here.
        Boolean hasRestriction = false;
        if (GeoDataHandler.getInstance().getCurrentProjectView().getProjectType() != null &&
                GeoDataHandler.getInstance().getCurrentProjectView().getProjectType().hasCustomConfig() &&
                GeoDataHandler.getInstance().getCurrentProjectView().getProjectType().getPreferredFeatureClasses() != null &&
                GeoDataHandler.getInstance().getCurrentProjectView().getProjectType().getPreferredFeatureClasses().size() > 0) {
            hasRestriction = true;
        }

        // Line mode takes precedence over the project type restriction.
        if (GeoDataHandler.getInstance().isLineModeEnabled()) {
            // Aus den Katalog-Kategorien
            catPickerDialog
                    .setItems(GeoDataHandler.getInstance()
                            .getEditableGeoObjectCategoriesByType(3, this));
        } else if (hasRestriction) {
                // Nur die Kategorien anbieten, die für das PH sinnvoll sind
                catPickerDialog.setItems(GeoDataHandler.getInstance().getEditableRestrictedCategories());
        } else {
            // Aus den Katalog-Kategorien
                catPickerDialog.setItems(GeoDataHandler.getInstance()
                        .getEditableGeoObjectCategories(this));
        }

        if (GeoDataHandler.getInstance().isSynfraorDSPProject()) { // DSP Special
            GeoDataHandler.getInstance().setIncludeProjectCategories(prevShowProjectCategories); // DSP Special
        }

        showFragment(catPickerDialog, "category",
                false, false);
    }

    /**
     * Picking a category adds it as a parallel line to the current object. With no current object,
     * the current object's own category, or a refused addParalelLine, only a warning is shown.
     */
    private void showCategoryPickerForMultiLineMode() {
        GeoObjectDialogs.GeoObjectCategoryPickerDialog catPickerDialog = GeoObjectDialogs.GeoObjectCategoryPickerDialog
                .newInstance(new GeoObjectDialogs.IOnGeoObjectCategoryPickedListener() {
                    @Override
                    public void onGeoObjectCategoryPicked(GeoObjectCategory category) {
                        // Check ob die Categorie vom akt. genutzt wird
                        if (GeoDataHandler.getInstance().getCurrentObject() != null
                                && !category
                                .getId()
                                .equals(GeoDataHandler.getInstance().getCurrentObject()
                                        .getGeoObject().getCategory_id())) {
                            if (GeoDataHandler.getInstance().addParalelLine(category)) {

                                if (!GeoDataHandler.getInstance().isParallelLineMode()) {
                                    GeoDataHandler.getInstance().setParallelLineMode(
                                            true);

                                    // A distance of 0 is treated as unset and becomes 0.25 the
                                    // first time parallel line mode is switched on.
                                    if (GeoDataHandler.getInstance()
                                            .getParallelLineDistance() == 0) {
                                        GeoDataHandler.getInstance()
                                                .setParallelLineDistance(0.25d);
                                    }
                                }
                                // Controls are rebuilt and the edit layer cleared before
                                // redrawing, so the overlay without the new line does not stay
                                // visible.
                                initMapControls();
                                mapView.clearLayerData("editLayer");
                                mapView.drawObjectOverlay(GeoDataHandler.getInstance()
                                        .getCurrentObject());

                            } else {
                                Toast.makeText(ActCydania.this,
                                        getCustomString(R.string.GEO_PARALLELLINECAT_WARN),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(ActCydania.this,
                                    getCustomString(R.string.GEO_PARALLELLINECAT_WARN),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onGeoObjectCategoryPickerCanceled() {

                    }
                });

        catPickerDialog
                .setItems(GeoDataHandler.getInstance()
                        .getEditableGeoObjectCategoriesByType(4, this));

        showFragment(catPickerDialog, "category",
                false, false);
    }

    /**
     * Line mode adds the object at once and places its first point. In manual mode that point is
     * the marker position with mode 2; otherwise it is the GPS point with the current GPS
     * recording mode. The form opens only when mandatory attributes are required.
     */
    private void initNewObjectForCategory(GeoObjectCategory category) {
        final GeoObjectView geoObjectView = new GeoObjectView(
                GeoObjectView.createGeoObjectFromCategory(category));
        if (GeoDataHandler.getInstance().isLineModeEnabled()) {
            GeoDataHandler.getInstance().getGeoObjects().add(geoObjectView);

            handleNewGeoPoint(geoObjectView,
                    GeoDataHandler.getInstance().isPlaceManualEnabled() ?
                            mapView.getMyLocationMarkerPosition() :
                            GeoDataHandler.getInstance().getGpsPointFromLocation(),
                    GeoDataHandler.getInstance().isPlaceManualEnabled() ?
                            2 : getCurrentRecordingModeForGPS());

            mapView.drawNodeMarkerForGeoObject(geoObjectView, false, false);
            if (GeoDataHandler.getInstance().requireMandatoryAttributesForGeoObject(geoObjectView)) {
                linkedObjectFormRecording = geoObjectView;
                showGeoObjectFormRecording(true, geoObjectView);
            }
        } else {
            // With several linked categories the user picks one. With exactly one it is set
            // automatically; with none no linked category is set. The list is fetched up to three
            // times and must give the same result each time.
            if (GeoDataHandler.getInstance().getLinkedGeoObjectCategoriesForCategory(category.getId()).size() > 1) {
                showLinkedObjectListChooser(false, category, new GeoObjectDialogs.IOnGeoObjectCategoryPickedListener() {
                    @Override
                    public void onGeoObjectCategoryPicked(GeoObjectCategory category) {
                        geoObjectView.setLinkedCategoryId(category.getId());
                        GeoDataHandler.getInstance().setCurrentObject(geoObjectView);

                        if (GeoDataHandler.getInstance().requireMandatoryAttributesForGeoObject(GeoDataHandler.getInstance()
                                .getCurrentObject())) {
                            showGeoObjectFormRecording(true, geoObjectView);
                        } else {
                            initPlaceModeForObject();
                        }
                    }

                    @Override
                    public void onGeoObjectCategoryPickerCanceled() {

                    }
                });
            } else {
                if (GeoDataHandler.getInstance().getLinkedGeoObjectCategoriesForCategory(category.getId()).size() == 1) {
                    geoObjectView
                            .setLinkedCategoryId(GeoDataHandler.getInstance()
                                    .getLinkedGeoObjectCategoriesForCategory(category.getId()).get(0).getId());
                }
                GeoDataHandler.getInstance().setCurrentObject(geoObjectView);

                // With a place coordinate already chosen, the point goes there directly, and the
                // form and place mode are skipped at this stage.
                if (GeoDataHandler.getInstance().getPlaceCoordinate() != null) {
                    // Setzt einen Punkt auf eier bestimmten Koordinate
                    handleNewObjectOnChosenGeoPoint(geoObjectView);
                } else {
                    if (GeoDataHandler.getInstance().requireMandatoryAttributesForGeoObject(GeoDataHandler.getInstance()
                            .getCurrentObject())) {
                        // Fügt Attribute zu einem Objekt hinzu
                        // Shows the initial crosshair at the place coordinate
                        if (GeoDataHandler.getInstance().getPlaceCoordinate() != null) {
                            mapView.setMyLocationMarker(
                                    GeoDataHandler
                                            .getInstance()
                                            .getPlaceCoordinate(),
                                    getResources().getDrawable(
                                            R.drawable.ic_location_orange), true, true);
                        }

                        showGeoObjectFormRecording(true, GeoDataHandler.getInstance().getCurrentObject());
                    } else {
                        // Positionierungsmodus wird aktiviert
                        initPlaceModeForObject();
                    }
                }
            }
        }
    }

    /**
     * Type 3 objects, or a disabled GEO_ALLOW_RECORD_MANUALLY setting, place the point at the
     * place coordinate with mode 2. Otherwise the user chooses between position and manual input
     * in a quick action bar.
     */
    private void handleNewObjectOnChosenGeoPoint(final GeoObjectView geoObjectView) {
        // Start Quick Action Bar -> Location or manual input
        if (geoObjectView
                .getGeoObject().getType() == 3
                || !MomentApp.getBooleanSetting(
                "GEO_ALLOW_RECORD_MANUALLY",
                this)) {
            handleNewGeoPoint(geoObjectView,
                    GeoDataHandler.getInstance()
                            .getPlaceCoordinate(),
                    2);
        } else {
            final QuickActionBar gpsInputActionBar = new QuickActionBar(
                    this);
            gpsInputActionBar.setViewMode(3);
            QuickAction posAction = new QuickAction(this, "1",
                    R.drawable.ic_myloc_enabled,
                    getCustomString(R.string.Menu_Position));
            posAction.setShowSeperator(false);
            gpsInputActionBar.addQuickAction(posAction);
            QuickAction inputAction = new QuickAction(this, "2",
                    R.drawable.ic_myplace_enabled,
                    getCustomString(R.string.DH_InputManual));
            inputAction.setShowSeperator(true);
            gpsInputActionBar.addQuickAction(inputAction);
            gpsInputActionBar
                    .setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
                        @Override
                        public void onQuickActionClicked(
                                QuickActionWidget widget,
                                int position) {

                            // The case labels must match the ids "1" and "2" given to the quick
                            // actions above.
                            switch (widget
                                    .getQuickAction(position)
                                    .getId()) {
                                case "1":
                                    // GPS -> handle recording mode
                                    handleNewGeoPoint(
                                            geoObjectView,
                                            GeoDataHandler.getInstance()
                                                    .getPlaceCoordinate(),
                                            getCurrentRecordingModeForGPS());
                                    break;
                                // The status bar and marker move to the map center, but the point
                                // itself is still placed at the place coordinate with mode 2.
                                case "2":
                                    // Manual input
                                    GeoDataHandler.getInstance()
                                            .setPlaceManualEnabled(true);

                                    locationFragment
                                            .updateViewWithGeopoint(mapView
                                                    .getMapCenterCoordinate());
                                    mapView.setMyLocationMarker(
                                            mapView
                                                    .getMapCenterCoordinate(),
                                            getResources()
                                                    .getDrawable(
                                                            R.drawable.ic_location_orange), true, true);

                                    handleNewGeoPoint(
                                            geoObjectView,
                                            GeoDataHandler
                                                    .getInstance()
                                                    .getPlaceCoordinate(),
                                            2);
                                    break;
                            }
                        }
                    });

            gpsInputActionBar.show(findViewById(R.id.mapContainer));
        }
    }

    /**
     * Enables placement and rebuilds the map controls before touching the marker. In manual mode
     * an existing marker is kept, and only a missing one is put at the map center.
     */
    private void initPlaceModeForObject() {
        GeoDataHandler.getInstance().setPlaceObjectEnabled(true);

        initMapControls();

        if (GeoDataHandler.getInstance().isPlaceManualEnabled()) {
            if (mapView.getMyLocationMarkerPosition() == null) {
                mapView.setMyLocationMarker(mapView.getMapCenterCoordinate(),
                        getResources().getDrawable(
                                R.drawable.ic_location_orange), true, true);
            }
        } else {
            mapView.setMyLocationMarker(null, null, true, false);
        }
    }

    private void showProjectInfoDialog() {
        GeoObjectDialogs.GeoProjectDetailsDialog fragment = GeoObjectDialogs.GeoProjectDetailsDialog.newInstance();

        // Only mode 4 clears categories, updates the project distance and attaches the
        // chosen-project listener. The distance is updated only with a GPS fix, and the dialog is
        // shown in every mode.
        if (cydaniaMode == 4) {
            GeoDataHandler.getInstance().clearCategories();

            if (GeoDataHandler.getInstance().hasGpsLocation()) {
                GeoDataHandler
                        .getInstance()
                        .getCurrentProjectView()
                        .getProject()
                        .setDistance(
                                Calculations.getDistanceInMeter(GeoDataHandler
                                                .getInstance().getGpsPointFromLocation(),
                                        GeoDataHandler.getInstance().getCurrentProjectView()
                                                .getProjectCenterPoint()));
            }

            fragment.setListener(new GeoObjectDialogs.IOnGeoProjectChosen() {
                @Override
                public void onGeoProjectChosen() {
                    final ProjectView currentProject = GeoDataHandler
                            .getInstance().getCurrentProjectView();

                    showGeoProjectOnMap(false, false, currentProject,
                            new IOpenProjectHandler() {
                                @Override
                                public void openProject() {

                                    // An unassigned project has its data loaded first. An assigned
                                    // one restores the Bluetooth setup and then opens.
                                    if (!GeoDataHandler.getInstance().isProjectAssigned(
                                            currentProject.getProject().getId())) {
                                        loadGeoProjectData(GeoDataHandler.getInstance()
                                                .getCurrentProjectId());
                                    } else {
                                        // Open GeoProject
                                        SharedPreferences mySharedPreferences = PreferenceManager
                                                .getDefaultSharedPreferences(ActCydania.this);

                                        // Init the "enabledDevices" attribute for bluetooth connections
                                        BluetoothDataHandler.getInstance()
                                                .setEnabledDevices(
                                                        mySharedPreferences
                                                                .getString(
                                                                        "GEO_DEVICES_ENABLED",
                                                                        "*").toLowerCase());

                                        // Initial verbinden
                                        if (mySharedPreferences.getBoolean(
                                                "GEO_BLUETOOTH_SOURCE_ENABLED", true)) {
                                            // The device filter defaults to "*" and is lowercased,
                                            // and Bluetooth as a source defaults to on. Empty
                                            // stored addresses are skipped, but autoconnect runs
                                            // even when both are empty.
                                            if (BluetoothService.isBluetoothEnabled()) {
                                                String btDeviceAdress = mySharedPreferences
                                                        .getString("geoBTdevice", "");
                                                String btLocatorDeviceAdress = mySharedPreferences
                                                        .getString("geoBTLocatorDevice", "");
                                                if (!btDeviceAdress.isEmpty()) {

                                                    initLastBluetoothSetting(btDeviceAdress);
                                                }
                                                if (!btLocatorDeviceAdress.isEmpty()) {

                                                    initLastBluetoothSetting(btLocatorDeviceAdress);
                                                }
                                                autoconnectLastDevices();
                                            }
                                        }

                                        showGeoProject(currentProject);
                                    }
                                }
                            });
                }
            });
        }

        // Reading the platform may fail; the failure is only printed and the dialog is still
        // shown. An empty report or "Crosswalk" is not passed to the dialog.
        try {
            String systemOSBrowser = mapView
                    .getMap().getMapView().reportPlattform();
            if (!TextUtils.isEmpty(systemOSBrowser) &&
                    !systemOSBrowser.equals("Crosswalk")) {
                fragment.setBrowserInfo(systemOSBrowser);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        showFragment(fragment, "projectInfo", false,
                cydaniaMode == 4);
    }

    /**
     * Clears the old project and marks data as not loaded before switching to mode 3. Bounds are
     * loaded into the view before it becomes current. initActivityData runs after that, so it sees
     * the new project.
     */
    @Override
    protected void showGeoProject(ProjectView projectView) {
        // Clean data
        GeoDataHandler.getInstance().clearProjectData();

        GeoDataHandler.getInstance().setDataLoaded(false);
        cydaniaMode = 3;

        projectView.setProjectBounds(DaoFactory.getInstance()
                .createGeoObjectDao()
                .getProjectBounds(projectView.getProject().getId()));

        GeoDataHandler.getInstance().setCurrentProjectView(projectView);

        initActivityData();

        initDrawerLayout();
    }

    @Override
    public void onNtripStatusChanged(String statusChange) {

        // Every NTRIP status change is spoken aloud as given.
        ttsManager.speak(statusChange);
    }

    private void importMbtileFile() {

        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");

        // 4223 is the request code the picked document comes back with.
        startActivityForResult(i, 4223);
    }

    /**
     * Shows a progress dialog with maximum 100 and starts the download task only if none is
     * running. A second call while a task runs shows a new dialog but reuses the running task.
     */
    private void mbtileFileDownload(String filename, String url) {

        //
        // Erstellt Dialog
        //
        mbtileFileDownloadDialog = GeneralDialogs.SyncProgressDialog.newInstance(
                100,
                "Download...",
                new GeneralDialogs.SyncProgressCancelListener() {
                    @Override
                    public void onSyncProgressCanceled() {
                        // Cancelling also clears the field, so the next call to mbtileFileDownload
                        // can start a fresh task.
                        mbtileFileDownloadTask.cancel(true);
                        mbtileFileDownloadTask = null;
                    }
                });

        mbtileFileDownloadDialog.setHeaderText("Mbtile download: " + filename);

        mbtileFileDownloadDialog.setProgress(0);

        mbtileFileDownloadDialog.show(getSupportFragmentManager(), "mbtilefiledownload");

        if (mbtileFileDownloadTask == null) {

            mbtileFileDownloadTask = new DownloadMbtileFileFromURL();
            mbtileFileDownloadTask.execute(url, filename);
        }
    }

    /**
     * Imports a picked document into the app's mbtiles folder on a background thread. The dialog
     * is created before the thread so the thread can post progress into it, and it is shown after
     * start. The dialog cannot be cancelled, so only its two buttons close it.
     */
    private void mbtileFileSelected(final Uri src) {

        final AlertDialog alertDialog = new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Material_Light_Dialog_Alert))
                .create();

        final Thread newThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Any FileNotFoundException lands here and shows the extension toast. That
                // includes the one thrown by buildMbtileFileFromUri and any thrown while opening
                // the streams. Other IOExceptions are written into the dialog instead.
                try {
                    copyFile(src.toString(), buildMbtileFileFromUri(src), alertDialog);
                } catch (FileNotFoundException e) { // if file is not mbtiles
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), "Please, select file with mbtiles extension", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                } catch (IOException e) { // catching other exceptions
                    updateMbtileImportingProgress(alertDialog, "Error: " + e.getMessage());
                }
            }
        });

        alertDialog.setTitle("Configuring mbtiles");
        alertDialog.setMessage("Do not forget to delete file to free up space");
        alertDialog.setIcon(R.drawable.ic_download_blue_36dp);
        alertDialog.setCancelable(false);

        // "Hide" only dismisses the dialog. The copy keeps running, and its later progress
        // messages are dropped because the dialog is no longer showing.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Hide", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                alertDialog.dismiss();
                Toast.makeText(getApplicationContext(), "File will be available ASAP after the successful import", Toast.LENGTH_SHORT)
                        .show();
            }
        });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Interrupt", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                newThread.interrupt();
                alertDialog.dismiss();
            }
        });

        newThread.start();

        alertDialog.show();
    }

    private MBTileFile buildMbtileFileFromUri(Uri returnUri) throws FileNotFoundException {

        String filename = null;
        long size = -1;

        File returnFile = new File(returnUri.toString());

        if (returnUri.toString().startsWith("content://")) {

            Cursor cursor = null;

            try {
                cursor = getContentResolver().query(returnUri == null ? Uri.EMPTY : returnUri, null, null, null,
                        null);

                if (cursor != null && cursor.moveToFirst()) {

                    filename = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                    if (filename != null) {
                        // Keeps only the last path segment of the display name, so the target
                        // always lands directly inside the mbtiles folder.
                        filename = new File(filename).getName();
                    }
                    size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else if (returnUri.toString().startsWith("file://")) {

            filename = returnFile.getName();
            size = returnFile.length();
        }

        if (filename == null || !filename.endsWith(".mbtiles")) {
            throw new FileNotFoundException("Unexpected file extension (need only mbtiles)");
        }

        // The folder is created on demand. A file with the same name is overwritten when the copy
        // opens it.
        File targetDirectory = new File(getExternalFilesDir(null) + "/mbtiles");
        targetDirectory.mkdirs();
        File target = new File(targetDirectory.getPath() + "/" + filename);
        return new MBTileFile(target, size);
    }

    /**
     * Posts the message to the UI thread, because it is called from the import thread. It has no
     * effect once the dialog is hidden or dismissed.
     */
    private void updateMbtileImportingProgress(final AlertDialog alertDialog, final String msg) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (alertDialog.isShowing()) {
                    alertDialog.setMessage(msg);
                }
            }
        });
    }

    /**
     * Runs on the import thread and streams the source into the target in 1 KB chunks, updating
     * the dialog after each chunk. With size 0 it shows whole megabytes, e.g. 5,500,000 bytes read
     * shows "5Mb". Otherwise it shows a percentage, e.g. 512,000 of 2,048,000 bytes shows "25%".
     * The product totalBytesRead * 100 is computed in long, so large files do not overflow before
     * the division.
     */
    private void copyFile(String inputPath, MBTileFile outputTarget, final AlertDialog alertDialog) throws IOException {

        InputStream in = getContentResolver().openInputStream(Uri.parse(inputPath));

        try {
            OutputStream out = new FileOutputStream(outputTarget.getFile());
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                long fileSize = outputTarget.getSize();
                long totalBytesRead = 0;
                int len;
                while ((len = in.read(buf)) > 0) {

                    totalBytesRead += len;
                    String progress = "";

                    if (fileSize == 0) {
                        progress = totalBytesRead / 1024 / 1024 + "Mb";
                    } else {
                        int progressInPercent = (int) (totalBytesRead * 100 / fileSize);
                        progress = progressInPercent + "%";
                    }

                    updateMbtileImportingProgress(alertDialog, progress);
                    out.write(buf, 0, len);
                    Log.i("TAGONE", "still copying");
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        // The done message and the toast are reached only when the copy and both closes succeed.
        // An exception skips them and goes to the caller's catch.
        updateMbtileImportingProgress(alertDialog,
                "Done. After few seconds file will be available in the list of mbtiles. Do not forget to delete file to free up space");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), "Mbtile has been imported", Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }
}
