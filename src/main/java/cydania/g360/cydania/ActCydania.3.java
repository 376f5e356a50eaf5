package cydania.g360.cydania;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.mapzen.android.lost.api.LocationListener;
import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.analytics.AnalyticsEvent;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.bluetooth.BluetoothDataHandler;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.resources.EntityBlobContent;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.gnss.ppm10xxDataObserver;
import cydania.g360.cydania.helper.ImageQualitySize;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.logic.MapEngineHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.NTRIPInfoDialog;
import cydania.g360.gui.navigation.NavigationItem;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.logic.datahandler.ExternalFileStorageHandler;
import cydania.g360.logic.datahandler.FileDataHandler;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.protocol.Constants;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.FileHelper;
import cydania.g360.util.CydaniaTextToSpeedManager;
import cydania.g360.util.Logger;
import dravaria.android.aMobis.dualClient.Controller;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Timer;
import java.util.UUID;

/**
 * The map activity receives location from the platform, LOST, Bluetooth devices, BLE reads, NTRIP
 * status and PPM data.
 */
public class ActCydania extends ActMoment implements BluetoothDeviceStateListener.OnDataCollectedListener,
        BluetoothDeviceStateListener.OnBTLocationChangedListener, NTRIPInfoDialog.Listener,
        BLEMultipleManager.DataReadCallback,
        LocationListener, android.location.LocationListener,
        NtripService.StatusListener, ppm10xxDataObserver.OnPPMDataReceivedListener {

    private int cydaniaMode;

    /* reference to our current map renderer */
    private MapEngineHandler mapView;

    private boolean rtkRequested = false;
    private boolean showingPicturesDialog;

    private boolean checkFinishInspection;
    private CydaniaTextToSpeedManager ttsManager;

    private LocationManager locationManager;
    private Timer locationUpdateTimer;
    private Timer reconnectTimer;
    private PowerManager.WakeLock wl;

    /**
     * NMEA listener used before Android N
     */
    private GpsStatus.NmeaListener nmeaListenerPreNougat;
    private OnNmeaMessageListener nmeaMessageListener;

    private boolean isMandatoryFormCall;
    private GeoObjectView linkedObjectFormRecording;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // These request codes mark the pictures dialog as showing whatever the result code is, so
        // a cancelled capture sets the flag too.
        if (requestCode == 18 || requestCode == 23 ||
                requestCode == 5 || requestCode == 44) {
            showingPicturesDialog = true;
        }

        if (requestCode == 4223 && resultCode == RESULT_OK) {
            Uri src = intent.getData();
            mbtileFileSelected(src);
        }

        if (requestCode == 15 && resultCode == RESULT_OK) {
            if (cydaniaMode == 1 && intent != null && intent.getExtras() != null) {
                // The object named by NEXTSTATE is used only when no current object is selected.
                if (GeoDataHandler.getInstance().getCurrentObject() == null) {
                    GeoDataHandler.getInstance().setCurrentObject(GeoDataHandler.getInstance().getGeoObjectById(intent.getExtras().getString("NEXTSTATE")));
                }
                // A FORMS value of 4 only defers finishing to the inspection check. A value of 3
                // finishes the task of the current object right away.
                if (intent.getExtras().getInt("FORMS", 0) == 4) {
                    checkFinishInspection = true;
                } else if (intent.getExtras().getInt("FORMS", 0) == 3) {
                    TaskSlot gt = GeoDataHandler.getInstance().getGeoTaskByGeoObjectId(GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getId(), this);
                    if (gt != null) {
                        TaskDataHandler.finishTask(gt, 0, this);
                        Toast.makeText(this, getCustomString(R.string.TState_Finished) + "!",
                                Toast.LENGTH_SHORT).show();
                        initGeoObjectLoaderTask();
                        initMapControls();
                        doSync();
                    }
                }
            }
        } else if (requestCode == 40 && resultCode == RESULT_OK) {
            if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("NEWDATA")) {
                // While a construction is in progress, this return skips the save, the reload and
                // the auto-rec reset at the end of this branch.
                if (GeoDataHandler.getInstance().getCurrentConstruction() != null) {
                    return;
                }
                if (linkedObjectFormRecording != null) {
                    // The loaded instance is updated so the view in memory matches the saved body.
                    // If the object is not loaded, the stored reference is used instead.
                    GeoObjectView updateableView = GeoDataHandler.getInstance().getGeoObjectById(linkedObjectFormRecording.getObjectId());
                    if (updateableView == null) {
                        updateableView = linkedObjectFormRecording;
                    }
                    updateableView.getGeoObject().setBodyFromFormInfo(FormDataHandler.getInstance().
                                    getCurrentFormInfo(),
                            GeoDataHandler.getInstance().getGeoObjectCategoryById(updateableView.getGeoObject().getCategory_id()));
                    DaoFactory.getInstance().createGeoObjectDao().save(updateableView.getGeoObject());
                } else {
                    GeoDataHandler.getInstance().getCurrentObject().getGeoObject().setBodyFromFormInfo(
                            FormDataHandler.getInstance().getCurrentFormInfo(),
                            GeoDataHandler.getInstance().getGeoObjectCategoryById(GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getCategory_id()));
                    // The current object is saved only when the form was not a mandatory call, or
                    // when an inspection finish check is pending. A history entry is written only
                    // when the save reports 1.
                    if (!isMandatoryFormCall || checkFinishInspection) {
                        int dbResult = DaoFactory.getInstance().createGeoObjectDao().save(GeoDataHandler.getInstance().getCurrentObject().getGeoObject());
                        if (dbResult == 1) {
                            EntityHistoryEntry ehe = GeoDataHandler.getInstance().getCurrentObject().getGeoObject().createEntityHistoryEntry(EntityHistoryEntry.ENTITY_UPDATE);
                            DaoFactory.getInstance().createEntityHistoryDao().save(ehe);
                        }
                    }
                }
                needReload = true;
                Toast.makeText(this, getCustomString(R.string.CYDANIA_OBJECTEDITED),
                        Toast.LENGTH_SHORT).show();
                // Layers are reloaded only when there is no current object or it has a state color
                // attribute. Sync runs in every case.
                if (GeoDataHandler.getInstance().getCurrentObject() == null || !TextUtils.isEmpty(GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getStateColorAttribute())) {
                    initGeoObjectLoaderTask();
                    initMapControls();
                }
                doSync();
            } //cancelled mandatory form, remove what was created to show the form
            else if (isMandatoryFormCall) {
                if (GeoDataHandler.getInstance().isLineModeEnabled() && linkedObjectFormRecording != null) {
                    GeoObject go = linkedObjectFormRecording.getGeoObject();
                    go.setActive(false);

                    GeoObjectView goView = GeoDataHandler.getInstance().getGeoObjectById(go.getId());
                    if (goView != null) {
                        GeoDataHandler.getInstance().removeGeoObjectView(goView);
                    }

                    DaoFactory.getInstance().createGeoObjectDao().save(linkedObjectFormRecording.getGeoObject());
                    GeoDataHandler.getInstance().getCurrentObject().removePoint(GeoDataHandler.getInstance().getCurrentObject().getLastPoint());
                    DaoFactory.getInstance().createGeoObjectDao().save(GeoDataHandler.getInstance().getCurrentObject().getGeoObject());
                } else {
                    resetAllEditModes(true);
                }
                isMandatoryFormCall = false;
            }
            GeoDataHandler.getInstance().setAutoRecHandlingPoint(false);
        }
        else if ((requestCode == 5 || requestCode == 44) && resultCode == RESULT_OK) {
            // Code 44 delivers the image URI in the result intent, while code 5 uses the URL
            // already stored in the handler.
            if (requestCode == 44) {
                GeoDataHandler.getInstance().setImageURL(intent.getData());
            }
            // The orientation is read from the stored image before it is decoded and scaled.
            int orientation = FileDataHandler.getImageOrientation(this, GeoDataHandler.getInstance().getImageURL());

            File originalFile = new File(GeoDataHandler.getInstance().getImageURL().getPath());
            Bitmap original = getPictureResult(GeoDataHandler.getInstance().getImageURL(),
                    !MomentApp.getBooleanSetting("MODULE_EXTERNAL_STORAGE", this));
            // Without a decoded bitmap the capture is dropped silently.
            if (original == null) { return; }
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // The default is Native when no preference is stored. valueOf throws for a stored name
            // that is not an enum constant.
            String value = sharedPref.getString("IMAGE_QUALITY", ImageQualitySize.Native.name());

            int maxLongSize, maxShortSize;
            switch (ImageQualitySize.valueOf(value)) {
                case Low:
                    maxLongSize = 240;
                    maxShortSize = 320;
                    break;
                case Medium:
                    maxLongSize = 720;
                    maxShortSize = 1280;
                    break;
                case High:
                    maxLongSize = 1080;
                    maxShortSize = 1920;
                    break;
                case Native:
                    maxLongSize = 1920;
                    maxShortSize = 1280;
                    break;
                // This branch is reached only by constants not listed above.
                default:
                    Logger.info("Uknown pic mode size KEY_VALUE_PICTUREMODE");
                    maxLongSize = 1920;
                    maxShortSize = 1280;
                    break;
            }

            int originalWidth = original.getWidth();
            int originalHeight = original.getHeight();
            // The smaller ratio keeps the aspect ratio and fits both bounds. For example,
            // 4000x3000 at Native gives min(1920/4000, 1280/3000) = min(0.48, 0.4267), which
            // produces 1707x1280. Images smaller than both bounds get a factor above 1 and are
            // enlarged.
            float scaleFactor1 = Math.min((float) maxLongSize / (float) originalWidth,
                    (float) maxShortSize / (float) originalHeight);

            Bitmap scaled = Bitmap.createScaledBitmap(original, Math.round(originalWidth * scaleFactor1),
                    Math.round(originalHeight * scaleFactor1), true);
            // The original bitmap is kept for Native and recycled for all other quality levels.
            if (value != null && !ImageQualitySize.valueOf(value).equals(ImageQualitySize.Native)) {
                original.recycle();
            }

            // The full scaled bitmap is passed as width then height. The matrix does the rotation,
            // and any orientation of 0 or above creates a new bitmap.
            if (orientation >= 0) {
                int scaled_h = scaled.getWidth();
                int scaled_w = scaled.getHeight();

                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                scaled = Bitmap.createBitmap(scaled, 0, 0, scaled_h, scaled_w, matrix, true);
            }

            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            scaled.compress(Bitmap.CompressFormat.JPEG, 60, bo);

            byte[] serializedBlob = bo.toByteArray();
            // 2097152 is 2 * 1024 * 1024 bytes. The limit is checked against the compressed JPEG,
            // and when it is exceeded nothing is stored.
            if (serializedBlob.length > 2097152) {
                showDialogFragment(GeneralDialogs.InfoDialog.newInstance(getCustomString(this,
                        R.string.ENTITY_BLOB_MAX_SIZE_EXCEEDED_TITLE),
                        getCustomString(this, R.string.ENTITY_BLOB_MAX_SIZE_EXCEEDED)),
                        "frag_fileLimitSize");
                ttsManager.speak(getCustomString(R.string.ENTITY_BLOB_MAX_SIZE_EXCEEDED));
                return;
            }

            GeoObjectView loaded = null;
            // In line mode with a linked category, the photo belongs to the object at the last
            // point of the line. Otherwise it belongs to the current object.
            if (GeoDataHandler.getInstance().isLineModeEnabled() &&
                    GeoDataHandler.getInstance().getCurrentObject().hasLinkedCategory()) {
                loaded = GeoDataHandler.getInstance().
                        getGeoObjectForParentObjectOnPoint(
                                GeoDataHandler.getInstance().getCurrentObject().getObjectId(),
                                GeoDataHandler.getInstance().getCurrentObject().getLastPoint());
            }
            if (loaded == null) {
                loaded = GeoDataHandler.getInstance().getCurrentObject();
            }

            // The clock is read twice, so the file name and the timestamp can differ by a few
            // milliseconds.
            EntityBlob entityBlob = new EntityBlob(UUID.randomUUID(), loaded.getObjectId(), "GeoObject",
                    DateHelpers.getDateTimeFileName(Controller.get().clock_getCurrentTimeMillis()), "jpeg",
                    Controller.get().clock_getCurrentTimeMillis(), serializedBlob.length);
            entityBlob.setActive(true);
            entityBlob.setCreationType(1);
            entityBlob.setStatus(2);

            // Blob metadata is saved first, because the content row refers to the blob id.
            DaoFactory.getInstance().createEntityBlobDao().save(entityBlob);
            EntityBlobContent ebc = new EntityBlobContent(serializedBlob, entityBlob.getId());
            DaoFactory.getInstance().createEntityBlobContentDao().save(ebc);

            // The blob is listed on the current object even when it was attached to the linked
            // object.
            GeoDataHandler.getInstance().getCurrentObject().getPictures().add(entityBlob);

            // The external copy is written from the scaled bitmap before the original file is
            // deleted.
            if (MomentApp.getBooleanSetting("MODULE_EXTERNAL_STORAGE", this)) {
                ExternalFileStorageHandler.saveToExternalFile(this, originalFile, scaled, "EntityBlob_" + entityBlob.getId().toString());
                FileHelper.deleteFile(this, originalFile.getPath());
            }
            FileDataHandler.saveFile(this, entityBlob, ebc);

            Toast.makeText(this, getCustomString(R.string.DH_DATARECORDED), Toast.LENGTH_SHORT).show();
            ttsManager.speak(getCustomString(R.string.DH_DATARECORDED));
            eventLogger.logEvent(new AnalyticsEvent(Constants.CREATE_PHOTO_EVENT));
            // The scaled bitmap is recycled only after every writer has used it.
            scaled.recycle();
            doSync();
        }
        else if (requestCode == 23 && resultCode == RESULT_OK && intent != null) {
            Toast.makeText(this, getCustomString(R.string.DH_DATARECORDED), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The listener type registered depends on the API level. On N and later, a null new-style
     * listener falls back to removing the pre-N listener.
     */
    private void removeNmeaListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && nmeaMessageListener != null) {
            locationManager.removeNmeaListener(nmeaMessageListener);
        } else {
            locationManager.removeNmeaListener(nmeaListenerPreNougat);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The map may not be ready yet. The catch lets the mode and flags below still be saved.
        try {
            // Y holds latitude and X holds longitude.
            outState.putDouble("MAPLAT", mapView.getMapCenterCoordinate().Y);
            outState.putDouble("MAPLONG", mapView.getMapCenterCoordinate().X);
            outState.putDouble("MAPZOOM", mapView.getZoomLevel());
        } catch (Exception e) {
            e.printStackTrace();
        }
        outState.putInt("MAPMODE", cydaniaMode);
        // EDITMODE and MAPMARKER are written only when true, so a missing key means false on
        // restore.
        if(GeoDataHandler.getInstance().isLineModeEnabled()){
            outState.putBoolean("EDITMODE", true);
        }
        if(GeoDataHandler.getInstance().isPlaceManualEnabled()){
            outState.putBoolean("MAPMARKER", true);
        }
        outState.putBoolean("rtk_requested", rtkRequested);
        // Measuring is turned off whenever state is saved.
        GeoDataHandler.getInstance().setMeasureEnabled(false);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void back2Home() {
        // Edit modes are reset before Bluetooth, location and the wake lock are torn down, and
        // super runs last.
        resetAllEditModes(true);
        if (reconnectTimer != null) {reconnectTimer.cancel();}
        BluetoothDataHandler.getInstance().stopBluetooth();
        BluetoothDataHandler.getInstance().stopBluetoothLocator();
        BluetoothDataHandler.getInstance().clearConnectedDevices();
        if (locationManager != null) {
            removeNmeaListener();
            // This assumes the update timer exists whenever a location manager was set.
            locationUpdateTimer.cancel();
        }
        if (wl != null) {
            /* only release the wake lock if it is still held */
            if (wl.isHeld()){ wl.release(); }
        }
        super.back2Home();
    }

    /**
     * The map container is taken from the first layout before the second layout replaces it, then
     * placed into the main body.
     */
    @Override
    protected void initGui(int gui) {
        setContentView(R.layout.osm_activity);

        View mainView = findViewById(R.id.LLMapContainer);
        setContentView(R.layout.layoutcontainer);
        disableMomentActionBar();

        LinearLayout content = (LinearLayout) findViewById(R.id.LLMainBody);
        content.addView(mainView);
    }

    @Override
    protected void onNavigationDrawerInit() {
        super.setNavigationClickView(findViewById(R.id.LLMapAction1));
    }

    @Override
    protected void onDrawerLayoutNavigationInit(NavigationItem topItem) {
        topItem.addItem(new NavigationItem(getCustomString(R.string.Menu_Overview), "id:back", 1, R.drawable.ic_arrow_left_bold_circle_blue_36dp));
        // The all-projects entry is offered only in mode 3.
        if(cydaniaMode == 3) {
            topItem.addItem(new NavigationItem(getCustomString(R.string.CYDANIA_ALLPROJECTS), "id:show", 1, R.drawable.ic_map_blue_36dp));
        }
    }

    @Override
    protected void onDrawerLayoutOptionsInit(NavigationItem baseItem) {
        if (GeoDataHandler.getInstance().getCurrentInspection() != null) {
            baseItem.addItem(new NavigationItem(getCustomString(R.string.T_taskInfo), "id:taskaction"
                    , 1, R.drawable.ic_timetable_blue_36dp));
        }
        // The task list is shown in mode 1, or whenever an inspection is current.
        if (cydaniaMode == 1 || GeoDataHandler.getInstance().getCurrentInspection() != null) {
            baseItem.addItem(new NavigationItem(getCustomString(R.string.OVTASK_LIST), "id:list"
                    , 1, R.drawable.ic_clipboard_text_blue_36dp));
        }
        if (cydaniaMode == 3 || cydaniaMode == 1) {
            baseItem.addItem(new NavigationItem(getCustomString(R.string.PROJECT_INFO), "id:project",
                    1, R.drawable.ic_information_blue_36dp));
        }
        if (cydaniaMode == 3 || cydaniaMode == 1) {
            // In modes 1 and 3 a current project view is expected to exist.
            if (GeoDataHandler.getInstance().getCurrentProjectView().getFiles().size() > 0) {
                baseItem.addItem(new NavigationItem(getCustomString(R.string.DOCS_GLOBAL) + " (" +
                        GeoDataHandler.getInstance().getCurrentProjectView().getFiles().size() + ")",
                        "id:docs", 1, R.drawable.ic_folder_multiple_blue_36dp));
            }
            if (GeoDataHandler.getInstance().getCurrentProjectView().getFilesToDownload(this).size() > 0) {
                baseItem.addItem(new NavigationItem(getCustomString(R.string.DOCS_LOAD_ALL) + " (" +
                        GeoDataHandler.getInstance().getCurrentProjectView().getFilesToDownload(this).size() + ")",
                        "id:download", 1, R.drawable.ic_download_blue_36dp));
            }
        }

        // The vector tiles entry is added only when a project view exists and lists tiles.
        if (GeoDataHandler.getInstance().getCurrentProjectView() != null &&
                !GeoDataHandler.getInstance().getCurrentProjectView().getVectorTiles().isEmpty()) {
            baseItem.addItem(new NavigationItem("Load vector tiles", "id:mbtiles",
                    2, R.drawable.ic_download_blue_36dp));
        }
        super.onDrawerLayoutOptionsInit(baseItem);
    }

    @Override
    protected void onNavigationItemClicked(NavigationItem item) {
        switch (item.getId()) {
            case "id:back":
                onBackPressed();
                break;
            case "id:taskaction":
                boolean enableCurrentTaskState = false;
                // The current task state can be changed in every mode except 1.
                if (cydaniaMode != 1) {
                    enableCurrentTaskState = true;
                }
                showTaskDetailsDialog(GeoDataHandler.getInstance().getCurrentInspection(), enableCurrentTaskState);
                break;
            case "id:list":
                showInspectionList();
                break;
            case "id:project":
                showProjectInfoDialog();
                break;
            case "id:docs":
                showDocumentsView(GeoDataHandler.getInstance().getCurrentProjectView().getFiles(), false);
                break;
            case "id:download":
                showDocumentsView(GeoDataHandler.getInstance().getCurrentProjectView().getFilesToDownload(this), true);
                break;
            case "id:mbtiles":
                showMbtilesPickerDialog();
                break;
            case "id:show":
                showProjectList();
                // falls through to the default handling
            default:
                super.onNavigationItemClicked(item);
                break;
        }
    }

    /**
     * This switches to mode 4 after clearing project data and map layers. The drawer is rebuilt
     * because its entries depend on the mode.
     */
    private void showProjectList() {
        GeoDataHandler.getInstance().clearProjectData();
        cydaniaMode = 4;
        resetAllEditModes(true);
        mapView.clearAllLayers();
        initDrawerLayout();
        initGeoObjectLoaderTask(true);
    }


    @Override
    public Handler getHandler() {
        return messageHandler;
    }

}
