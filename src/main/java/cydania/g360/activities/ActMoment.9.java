package cydania.g360.activities;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cydania.g360.R;
import cydania.g360.analytics.IAnalyticsEventLogger;
import cydania.g360.barcode.IOnBarcodeReceivedListener;
import cydania.g360.bluetooth.BluetoothDataHandler;
import cydania.g360.bluetooth.BluetoothService;
import cydania.g360.bluetooth.PrinterTask;
import cydania.g360.chat.viewobjects.ViewConversation;
import cydania.g360.data.project.ProjectView;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.state.StateModel;
import cydania.g360.cydania.ActCydania;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.BluetoothDevicesDialog;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.fragments.ReportFragment;
import cydania.g360.gui.navigation.NavigationItem;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.interfaces.IBarcodeReceiver;
import cydania.g360.interfaces.IChatDataProcessedListener;
import cydania.g360.interfaces.IFormsActionListener;
import cydania.g360.interfaces.IMADialogListener;
import cydania.g360.interfaces.IMosysPubListener;
import cydania.g360.interfaces.INFCActions;
import cydania.g360.interfaces.INotificationListener;
import cydania.g360.interfaces.IResourceClickListener;
import cydania.g360.interfaces.IResourcePositionLinkListener;
import cydania.g360.interfaces.ISyncListener;
import cydania.g360.logic.datahandler.ExternalFileStorageHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.StateMachineHandler;
import cydania.g360.util.FragmentAnimationHelper;
import cydania.g360.util.Logger;
import dravaria.android.aMobis.broadcast.BroadcastException;
import dravaria.android.aMobis.broadcast.IntentAction;
import dravaria.android.aMobis.dualClient.Controller;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Abstract base activity that implements the app's many listener interfaces. Most callbacks here
 * do nothing and exist to be overridden; subclasses must supply initActivityData, initGui,
 * getActivityName and getHandler.
 */
public abstract class ActMoment
        extends FragmentActivity
        implements
        IntentAction,
        INotificationListener,
        ISyncListener,
        IMADialogListener,
        IResourceClickListener,
        INFCActions,
        IResourcePositionLinkListener,
        IOnBarcodeReceivedListener,
        IMosysPubListener,
        IFormsActionListener,
        ViewHelpers.IOnWaitDialogAutoClosedListener,
        IChatDataProcessedListener,
        ResourceDialogHandler.OnResourcePickedListener,
        ReportFragment.IOnMenuClicked,
        GeneralDialogs.IInfoListener,
        IBarcodeReceiver {

    boolean                         netWorkRequestActive;
    int                             closeMode;
    protected boolean               isLandscape;
    protected PrinterActionListener listener;
    protected IAnalyticsEventLogger eventLogger;

    public void showDialogFragment(Fragment dialogFragment, String name) {
        showDialogFragment(dialogFragment, name, false);
    }

    protected boolean isSyncProgressRunning;

    private GeneralDialogs.SyncProgressDialog progressDialog;

    /**
     * Chooses between showing a DialogFragment as a floating dialog and embedding it in the
     * FrameLayout with the given id. A plain Fragment is shown only when that FrameLayout exists
     * and forceDialog is false; in every other case the call does nothing.
     */
    private void showDialogFragment(int id, Fragment dialogFragment, String name,
            boolean rebuildUI, boolean forceDialog) {


        // Fragment transactions after the activity state has been saved can throw, so the call is
        // dropped while the app is paused or this activity is finishing.
        if (((MomentApp) getApplication()).isPause() || isFinishing()) {
            Logger.debug(
                    "ShowFragment was called while App was in Pause or Activity was finishing! " +
                            "Call aborted...");
            return;
        }

        try {

            // determine possible target id to use from input
            int targetId = id;
            boolean isDialogFragment = (dialogFragment instanceof DialogFragment);

            // determine possible show mode from current state
            boolean isTabletWithFragmentTarget = (findViewById(targetId) != null);

            // Dialog mode is used for any DialogFragment that is forced, shown in portrait, or has
            // no inline target. Embedding needs landscape plus an existing target.
            if ((forceDialog && isDialogFragment) ||         // force dialog was used
                    (isDialogFragment && !isLandscape) ||        // show dialog for portrait mode
                    (isDialogFragment && !isTabletWithFragmentTarget))  // no fragment target available
            {
                DialogFragment dialog = (DialogFragment) dialogFragment;

                // Gives the dialog a tag even when the caller passes none.
                if (name == null) {
                    name = dialog.toString();
                }
                dialog.show(this.getSupportFragmentManager(), name);
            } else { // show fragment

                // If the view with this id is not a FrameLayout, the cast throws and the catch
                // below only logs it.
                FrameLayout flTarget = (FrameLayout) findViewById(targetId);
                if (flTarget != null && !forceDialog) {

                    if (isDialogFragment) {
                        // embedded in the layout, so the fragment must not show itself as a dialog
                        ((DialogFragment) dialogFragment).setShowsDialog(false);
                    }

                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    final LinearLayout sidePanel = (LinearLayout) findViewById(
                            R.id.LLSidePanelContainer);

                    // A visible container has its current fragment replaced. A hidden container,
                    // or rebuildUI, adds the fragment on top of whatever the container already
                    // holds.
                    if (flTarget.getVisibility() == View.VISIBLE && !rebuildUI) {
                        transaction.replace(targetId, dialogFragment, name);
                    } else {
                        transaction.add(targetId, dialogFragment, name);
                    }

                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();

                    // In landscape, a hidden side panel is made visible with a slide-in of the
                    // target. The panel is left alone when it is already visible.
                    if (isLandscape && sidePanel != null &&
                            sidePanel.getVisibility() != View.VISIBLE) {

                        this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FragmentAnimationHelper.slideFromRightToLeft(flTarget,
                                        sidePanelAnimationHandler());
                                sidePanel.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        } catch (Exception ex) {
            // Every failure is swallowed here and only logged; callers get no signal that nothing
            // was shown.
            Logger.warning("Fragment call error", ex);
        }
    }

    @Override
    public void onWaitDialogAutoClosed() {
        // Resets netWorkRequestActive when the wait dialog has closed on its own.
        netWorkRequestActive = false;
    }

    @Override
    public void onInfoConfirmed() {
        // closeMode and the update flag are set before exit() so both are already in place when it
        // runs.
        closeMode = 1;
        ((MomentApp) getApplication()).setUpdateCalled(true);
        exit();
    }

    @Override
    public void onInfoDismissed() {
        // Falls back to an empty user name so that Controller.get() is only called once the
        // Controller is initialized.
        Logger.warning("User " + (Controller.isInitialized() ? Controller.get().userDat_GetLastLogin() : "") +
                " ignored forced Update-Info!");
    }

    void enableBluetooth() {

        GeneralDialogs.InfoDialog dialog = GeneralDialogs.InfoDialog.newInstance(new GeneralDialogs.IInfoListener() {
            @Override
            public void onInfoConfirmed() {
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Request code 22 identifies this result in onActivityResult.
                startActivityForResult(enableBTIntent, 22);
            }

            @Override
            public void onInfoDismissed() {
                // not implement so far
            }
        });
        dialog.setHeaderText(getCustomString(R.string.MENU_INFO));
        dialog.setInfoText(getCustomString(R.string.BT_NOTENABLED));
        dialog.setOkText(getCustomString(R.string.NFC_ACTIVATE));

        showDialogFragment(dialog,
                "enableBluetooth");
    }

    ///<editor-fold desc="Bluetooth Device Picker">
    private void showBluetoothPicker(BluetoothService service, BluetoothDeviceStateListener deviceStateListener, boolean disableConnect) {
        // Defaults are no BLE scan, no picked-listener and no forced dialog.
        showBluetoothPicker(service,
                deviceStateListener,
                disableConnect,
                false,
                null,
                false);
    }

    protected void showBluetoothPicker(BluetoothService service, BluetoothDeviceStateListener deviceStateListener) {
        showBluetoothPicker(service,
                deviceStateListener,
                false);
    }

    void showBluetoothPicker(BluetoothService service,
                             BluetoothDeviceStateListener deviceStateListener,
                             boolean disableConnect,
                             boolean triggerLeBluetoothScan,
                             BluetoothDevicesDialog.OnBluetoothDevicePickedListener listener,
                             boolean forceDialog) {
        BluetoothDevicesDialog dialog = BluetoothDevicesDialog.newInstance(service);
        dialog.setDisableConnect(disableConnect);
        dialog.setBle(triggerLeBluetoothScan);
        dialog.setBlueToothDeviceStateListener(deviceStateListener);
        dialog.setBluetoothDevicePickedListener(listener);
        showDialogFragment(dialog,
                "bluetoothpicker",
                forceDialog);

    }

    ///</editor-fold>

    void initTime4TeamData() {
        // Resources are loaded when either module is active; state models are handled only for the
        // MODULE_TIME4TEAMS_ACTIVE module.
        final boolean isT4TActive = MomentApp.getBooleanSetting("MODULE_TIME4TEAMS_ACTIVE", this);
        if (isT4TActive || MomentApp.getBooleanSetting("MODULE_FORM4TEAMS_ACTIVE", this)) {
            long start = System.currentTimeMillis();
            List<Resource> data = ResourceDataHandler.getInstance().getResourcesForType(1);
            Log.d(getClass().getSimpleName(), "LOADED " + data.size() + " Resources " + (System.currentTimeMillis() - start));
            if (isT4TActive) {
                // State models are initialized only once, on the first call that finds them
                // uninitialized.
                if (!StateMachineHandler.getInstance().isInitialized()) {
                    StateMachineHandler.getInstance().initStateModels(this);
                }

                // models stays null when there are no active models of type 1, so setStateModels
                // receives null in that case.
                ArrayList<StateModel> models = null;
                if (StateMachineHandler.getInstance().hasActiveModels(1)) {
                    models = StateMachineHandler.getInstance().getAllStateModels();
                    for (StateModel model : models) {
                        model.initModel();
                        Log.d(getClass().getSimpleName(), "MODEL WITH ID " + model.getId() + " INIT!");
                    }
                }

                StateMachineHandler.getInstance().setStateModels(models);
            }
        }
    }

    ///<editor-fold desc="Printer related">

    public void startPrinterTask(UUID refGuid) {
        startPrinterTask(refGuid, printerMessageHandler);
    }

    private void startPrinterTask(UUID refGuid, Handler handler) {
        // With Bluetooth off, the user is asked to enable it and the print check stops. It does
        // not restart by itself after Bluetooth is enabled.
        if (!BluetoothService.isBluetoothEnabled()) {
            enableBluetooth();
            return;
        }
        // With a stored printer port, a PrinterTask checks the printer state behind a wait dialog.
        // Without one, the listener shows the connect options, so listener must have been set
        // through setListener before this call.
        if (!TextUtils.isEmpty(PrinterTask.getPortInfo(ActMoment.this))) {
            showWaitDialog(getCustomString(R.string.INVOICE_CHECK_PRINTER_STATE), false);
            PrinterTask task = new PrinterTask(handler,
                    ActMoment.this,
                    1);
            task.setRefGuid(refGuid);
            // The thread-pool executor lets this task run alongside other AsyncTasks instead of
            // waiting behind them in the default serial queue.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        } else {
            listener.onShowPrinterConnectOptions();
        }
    }

    /**
     * Printer menu: an info entry, then pairing, port discovery and a state check. The tags below
     * must match the ids given here.
     */
    public void showPrinterConnectOptions(View v) {
        final QuickActionBar qab = new QuickActionBar(ActMoment.this);
        qab.setViewMode(3);

        QuickAction qac = new QuickAction("id:info",
                getCustomString(R.string.BLUETOOTH_SELECTION_INFO));
        qac.setShowSeperator(true);
        qab.addQuickAction(qac);
        qac = new QuickAction(this,
                "id:btsettings",
                R.drawable.ic_bluetooth_connected_black,
                getCustomString(R.string.BT_CONNECT_DEVICE));
        qac.setShowSeperator(false);
        qab.addQuickAction(qac);

        qac = new QuickAction(this,
                "id:btconnect",
                R.drawable.ic_print_black,
                getCustomString(R.string.CHOOSE_PRINTER));
        qac.setShowSeperator(false);
        qab.addQuickAction(qac);


        qac = new QuickAction(this,
                "id:btcheck",
                R.drawable.ic_print_black,
                getCustomString(R.string.INVOICE_CHECK_PRINTER_STATE));
        qac.setShowSeperator(true);
        qab.addQuickAction(qac);

        qab.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            public void onQuickActionClicked(QuickActionWidget widget, int position) {
                QuickAction qa = widget.getQuickAction(position);
                String tag = qa.getId();
                switch (tag) {
                    case "id:btsettings":
                        BluetoothDeviceStateListener deviceStateListener =
                                new BluetoothDeviceStateListener() {
                                    @Override
                                    public void onDeviceConnected(BluetoothDevice device) {
                                        // nothing to do here
                                    }

                                    @Override
                                    public void onDevicePaired(BluetoothDevice device) {
                                        // After pairing, the port is stored as "BT:" plus the
                                        // device name, e.g. "BT:Printer1", and the state check is
                                        // run again.
                                        PrinterTask.setPortInfo("BT:" + device.getName(), ActMoment.this);
                                        Toast.makeText(ActMoment.this, getCustomString(R.string.BLUETOOTH_DEVICE_PAIRED_INFO), Toast.LENGTH_SHORT).show();
                                        startPrinterTask(null);
                                    }

                                    @Override
                                    public void onLocatorDeviceConnected(BluetoothDevice device) {
                                        // nothing to do here
                                    }

                                    @Override
                                    public void onDataReceived(String data) {
                                        // nothing to do here
                                    }

                                    @Override
                                    public void onDeviceDisconnected(BluetoothDevice device) {
                                        // nothing to do here
                                    }

                                    @Override
                                    public void onDeviceConnectionFailed(BluetoothDevice device) {
                                        // nothing to do here
                                    }
                                };
                        // Bluetooth is started before the picker so that getBluetoothService()
                        // below returns the service created for this listener.
                        BluetoothDataHandler.getInstance()
                                .startUpBluetooth(ActMoment.this,
                                        deviceStateListener);
                        showBluetoothPicker(BluetoothDataHandler.getInstance()
                                        .getBluetoothService(),
                                deviceStateListener,
                                true);
                        break;
                    case "id:btconnect":
                        PrinterTask.doBTPrinterPortDiscovery(ActMoment.this);
                        break;

                    case "id:btcheck":
                        startPrinterTask(null);
                        break;
                }
            }
        });
        qab.show(v);
    }

    public void printInvoice(byte[] data) {
        Bitmap bitmap;
        PrinterTask printTask;
        // The wait dialog opens before the data check. On the null path it is closed here;
        // otherwise it stays open until printerMessageHandler reacts.
        showWaitDialog(getCustomString(R.string.PRINT_WAIT_INFO), false);
        if (data != null) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            printTask = new PrinterTask(bitmap, printerMessageHandler, ActMoment.this);
            printTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        } else {

            Toast.makeText(ActMoment.this,
                    getString(R.string.no_invoice_available),
                    Toast.LENGTH_SHORT)
                    .show();
            hideWaitDialog();
        }
    }
    ///</editor-fold>

    public PrinterActionListener getListener() {
        return listener;
    }

    public void setListener(PrinterActionListener listener) {
        this.listener = listener;
    }

    public static interface PrinterActionListener {
        void onPrinterStateRead(int state);

        void onDocumentPrinted();

        void onShowPrinterConnectOptions();
    }

    ///<editor-fold desc="Geo Lantis related">
    public void loadGeoProjectData(UUID pid) {
        // The response for request 19 for project pid arrives on messageHandler.
        doMomentWebServiceRequest(messageHandler,
                19,
                pid,
                true);
    }

    private void showSyncProgressDialog(String message) {
        // The progress maximum is the object count of the current project, so a current project
        // view must already be set.
        progressDialog = GeneralDialogs.SyncProgressDialog.newInstance(GeoDataHandler.getInstance()
                .getCurrentProjectView()
                .getProject()
                .getObject_count(),
                message,
                new GeneralDialogs.SyncProgressCancelListener() {
                    @Override
                    public void onSyncProgressCanceled() {
                        // Cancelling only clears the flag and shows a message; no request is
                        // stopped here.
                        isSyncProgressRunning = false;
                        Toast.makeText(ActMoment.this,
                                getCustomString(R.string.GEOPROJECT_DATALOAD_FAILED),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                });
        progressDialog.setHeaderText(getCustomString(R.string.GEODATA_LOADING));
        progressDialog.show(getSupportFragmentManager(), "progress");
    }

    ///</editor-fold>

    class ReLoadTimer extends TimerTask {

        /**
         * Runs on the Timer thread and hands the reload over to the handler's thread as
         * MESSAGE_RELOAD.
         */
        public static final int MESSAGE_RELOAD = 1;
        private final Handler handler;

        public ReLoadTimer(Handler handler) {

            this.handler = handler;
        }

        @Override
        public void run() {
            // An uncaught exception in a TimerTask would end the Timer's thread and every later
            // run, so it is caught and printed.
            try {
                this.handler.sendEmptyMessage(ReLoadTimer.MESSAGE_RELOAD);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public static interface IOpenProjectHandler {
        void openProject();
    }

    ///<editor-fold desc="Quick Actionbar Menue Builder">
    protected void showAdminModeSettings(View v) {
        final QuickActionBar qab = new QuickActionBar(ActMoment.this);

        // The admin module entry appears only when a subclass returns a non-empty settings group
        // name; the default "" hides it.
        if (!TextUtils.isEmpty(getSettingsGroupName())) {
            QuickAction qac = new QuickAction(this,
                    "id:adminmodul",
                    R.drawable.ic_account_plus_blue_48dp,
                    "Admin Modul Settings");
            qac.setShowSeperator(false);
            qab.addQuickAction(qac);
        }
        QuickAction qac = new QuickAction(this,
                "id:dbdump",
                R.drawable.ic_upload_blue_48dp,
                "Dump DB");
        qac.setShowSeperator(false);
        qab.addQuickAction(qac);

        qac = new QuickAction(this,
                "id:MOSYSINFO",
                R.drawable.ic_upload_blue_48dp,
                "Create Mosys Table Info");
        qac.setShowSeperator(false);
        qab.addQuickAction(qac);

        qac = new QuickAction(this,
                "id:tests",
                R.drawable.ic_settings_blue_48dp,
                "MOMENT Test Suite");
        qac.setShowSeperator(false);
        qab.addQuickAction(qac);

        qac = new QuickAction(this,
                "id:admin",
                R.drawable.ic_account_remove_blue_48dp,
                "End Admin Mode");
        qac.setShowSeperator(true);
        qab.addQuickAction(qac);

        // Landscape uses the alternate layout in view mode 4. Portrait uses mode 2 unless
        // GENERAL_MENU_ALIGN_TOP is set, in which case the bar's default mode is kept.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            qab.setAlternateContentView(R.layout.quick_action_bar2);
            qab.setViewMode(4);
        } else {
            if (!MomentApp.getBooleanSetting("GENERAL_MENU_ALIGN_TOP", this)) {
                qab.setViewMode(2);
            }
        }

        qab.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            public void onQuickActionClicked(QuickActionWidget widget, int position) {
                QuickAction qa = widget.getQuickAction(position);
                String tag = qa.getId();
                handleMenuAction(tag);
            }
        });
        qab.show(v);
    }

    /**
     * All menu visibility flags default to false; subclasses override the ones they want to show.
     */
    protected boolean menuSystemActionsVisible() {
        return false;
    }

    protected boolean menuOverviewActionsVisible() {
        return false;
    }

    protected boolean menuShowUpdate() {
        return false;
    }

    protected boolean menuShowLogout() {
        return false;
    }

    protected boolean menuShowGetNews() {
        return false;
    }

    protected boolean menuShowChangePW() {
        return false;
    }

    protected boolean menuShowResourceSearch() {
        return false;
    }

    protected boolean menuStructDeleteVisible() {
        return false;
    }

    protected boolean menuShowClose() {
        return false;
    }

    protected void initMenu() {
        // interface to overwrite
    }

    protected String getSettingsGroupName() {
        return "";
    }
    ///</editor-fold>

    protected void showGeoProject(ProjectView presetView) {
        // Only ActOverview and ActTaskList open the map; presetView is not used, and in other
        // activities the call does nothing.
        if (this instanceof ActOverview || this instanceof ActTaskList) {

            Intent geoAct = new Intent(getApplicationContext(), ActCydania.class);

            // External geo data is initialized before the map activity starts; request code 1
            // identifies its result.
            GeoDataHandler.getInstance().initExternalGeoData(false);
            geoAct.putExtra("MAPMODE", 3);
            startActivityForResult(geoAct,
                    1);
            return;
        }

    }

    /**
     * Recursively sets the enabled state on vg and every descendant view.
     */
    protected void disableEnableControls(boolean enable, ViewGroup vg) {
        vg.setEnabled(enable);
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup) {
                disableEnableControls(enable, (ViewGroup) child);
            }
        }
    }

    protected abstract void initActivityData();

    protected abstract void initGui(int action);

    protected abstract String getActivityName();

    public abstract Handler getHandler();

    @Override
    public void handleNFCClear(String message, boolean force_in_mode) {
    }

    @Override
    public void handleNFCWrite(String message, boolean force_in_mode) {
    }

    @Override
    public void onConnectionChanged() {
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press on Back closes the wait dialog, so the user can escape a dialog that will
        // not close.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideWaitDialog();
        }

        return super.onKeyLongPress(keyCode, event);
    }

    private void clearReferences() {
        MomentApp currApp = (MomentApp) getApplication();
        Activity currActivity = currApp.getCurrentAct();
        // Clears the app's current activity only when it is this one, so a newer activity
        // registered in the meantime is kept.
        if (this.equals(currActivity)) {
            currApp.setCurrentAct(null);
        }
    }

    @Override
    public void onExternalCloudStorage(final EntityBlob defaultBlob) {
        doMomentWebServiceRequest(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Message 87 is ignored. Message 86 deletes the local copy of the blob and, on
                // success, resets the file list and refreshes the views.
                if (msg.what == 87) {

                } else if (msg.what == 86) {
                    String mode = msg.getData().getString("INPUTMODE");
                    String guid = msg.getData().getString("SINGLEGUID");
                    // For example, mode "A" and guid "x1" give the file name "A_x1.jpg".
                    String filename = mode + "_" + guid + ".jpg";

                    boolean deleteSuccessful = ExternalFileStorageHandler.getInstance()
                            .removeFile(ActMoment.this, filename);
                    if (deleteSuccessful) {
                        ExternalFileStorageHandler.getInstance().resetFiles();
                        refreshRelatedViews();
                    }
                }
                // Returning false leaves the message unconsumed, so the Handler's own
                // handleMessage is still called.
                return false;
            }
        }),
                20,
                defaultBlob.getId(),
                defaultBlob.getEntityType(),
                false);
    }

    @Override
    public void actionBattery(int param1, Bundle param2) throws BroadcastException {
        // do nothing
    }

    @Override
    public void actionLogout(int param1, Bundle param2) throws BroadcastException {
        // do nothing
    }

    @Override
    public void actionLogoutLocal(int param1, Bundle param2) throws BroadcastException {
        // do nothing
    }

    @Override
    public void actionTimeEvent(int param1, Bundle param2) throws BroadcastException {
        // do nothing
    }

    /**
     * The default is null; subclasses may return a handler for the side panel slide animation.
     */
    protected Handler sidePanelAnimationHandler() {
        return null;
    }

    protected void onDrawerLayoutCustomNavigationGroup(List<NavigationItem> primaryGroup) {
        // no default action for now
    }

    protected void onNavigationDrawerInit() {
        // no default action for now
    }

    protected void handleOnDrawerOpened(View drawerView) {
        // no default action for now
    }

    protected Fragment getStaticFragment() {
        // default is null
        return null;
    }

    @Override
    public void onResourcePicked(List<Resource> resources) {
        // no default action
    }

    @Override
    public void newDataForTypeClick(int clickedType) throws Exception {
        // no default action
    }


    /**
     * Returns false when the layout has no side panel at all.
     */
    protected boolean isSidePanelVisible() {
        LinearLayout sidePanel = (LinearLayout) findViewById(R.id.LLSidePanelContainer);
        return (sidePanel != null && sidePanel.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onGroupDataProcessed(List<ViewConversation> dataList) {
        // nothing to do
    }

    @Override
    public void onBarcodeReceived(String barcodeData) {
        // nothing to do
    }

    @Override
    public void onBarcodeFailure() {
        // nothing to do
    }

    public IAnalyticsEventLogger getEventLogger() {
        return eventLogger;
    }
}
