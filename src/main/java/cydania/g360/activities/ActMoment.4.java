package cydania.g360.activities;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cydania.g360.R;
import cydania.g360.barcode.IOnBarcodeReceivedListener;
import cydania.g360.data.login.LoginInfo;
import cydania.g360.data.state.ResourceStateInfo;
import cydania.g360.data.state.StateDescription;
import cydania.g360.db.daos.AbstractDao;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.dialog.Time4TeamDialogHandler;
import cydania.g360.gui.fragments.ReportFragment;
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
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.StateMachineHandler;
import cydania.g360.logic.systeminfo.PackageInfo;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.IpAddressHelper;
import cydania.g360.util.Logger;
import cydania.g360.util.PreferenceHelper;
import dravaria.android.aMobis.broadcast.BroadcastException;
import dravaria.android.aMobis.broadcast.IntentAction;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.UUIDHelper;
import java.util.ArrayList;
import java.util.UUID;

import org.acra.ACRA;

public abstract class ActMoment extends FragmentActivity implements
        IntentAction, INotificationListener, ISyncListener, IMADialogListener, IResourceClickListener, INFCActions,
        IResourcePositionLinkListener, IOnBarcodeReceivedListener, IMosysPubListener,
        IFormsActionListener, ViewHelpers.IOnWaitDialogAutoClosedListener, 
        IChatDataProcessedListener, ResourceDialogHandler.OnResourcePickedListener, ReportFragment.IOnMenuClicked,
        GeneralDialogs.IInfoListener, IBarcodeReceiver {

    private boolean newUser;
    int closeMode;
    DialogFragment noConnDialog;
    boolean netWorkRequestActive;
    private boolean ipRequestRunning;
    ViewHelpers.WaitDialog waitDialog;


    public void doMomentWebServiceRequest(Handler ah, int mode, UUID moaUUID,
                                          boolean showWaitDialog) {
        // An empty string is passed as value1.
        doMomentWebServiceRequest(ah, mode, moaUUID, "", showWaitDialog);
    }

    public void doMomentWebServiceRequest(Handler ah, int mode, UUID parKey,
                                          UUID value2, boolean showWaitDialog) {
        // The wait dialog uses the default loading text and auto-closes after 30 seconds.
        if (showWaitDialog) showWaitDialog(null, true);

        ((MomentApp) getApplication()).doMomentServiceRequest(mode, ah, parKey, value2);
    }

    public void doMomentWebServiceRequest(Handler ah, int mode, UUID parKey,
                                          String value1, boolean showWaitDialog) {
        if (showWaitDialog) showWaitDialog(null, true);

        ((MomentApp) getApplication()).doMomentServiceRequest(mode, ah, parKey,
                value1);
    }

    public void doMomentWebServiceRequest(Handler ah, int mode, UUID parKey,
                                          String value1, String value2, boolean showWaitDialog) {
        if (showWaitDialog) showWaitDialog(null, true);
        ((MomentApp) getApplication()).doMomentServiceRequest(mode, ah, parKey, value1, value2);

    }


    //TIME RECORDING STUFF
    public void showTime4TeamsDialog(int mode, String tag) {
        showDialogFragment(Time4TeamDialogHandler.newInstance(mode, this), tag);

    }

    public void showTimeRecordingDialog() {

        if (MomentApp.getBooleanSetting("TIME_RECORDING_ADMIN_EDIT", this) || MomentApp.getBooleanSetting("MODULE_TIME4TEAMS_ACTIVE", this)) {
            // If any resource has open states, the active-users dialog is shown. Otherwise the
            // team info dialog is shown.
            if (!EntityHelper.listIsNullOrEmpty(ResourceDataHandler.getInstance().getResourceStateInfoWithOpenStates())) {
                showTime4TeamsDialog(134, "dialog_activeusers");
            } else {
                showTime4TeamsDialog(113, "dialog_teaminfo");
            }
        } else {


            //open hour recording dialog
            //check if user already has been loaded
            ResourceStateInfo currentResourceStateInfo2 = ResourceDataHandler.getInstance().getCurrentResourceStateInfo();
            if (currentResourceStateInfo2 != null) {
                showTimeRecordingForUser(currentResourceStateInfo2);
            } else {
                // If no user has been loaded yet, the fallback is the state info of the logged-in
                // parkey.
                ResourceStateInfo currentResourceStateInfo = ResourceDataHandler.getInstance().getResourceStateInfoForResource(UUIDHelper.StringToUUID(Controller.get().Mosys_GetParkey()));

                showTimeRecordingForUser(currentResourceStateInfo);

            }

        }
    }

    public void showTimeRecordingForUser(ResourceStateInfo currentResourceStateInfo) {
        showTimeRecordingForUser(currentResourceStateInfo, true);
    }

    public void openPolicy() {
        openWebPage("https://vendor.example/privacy-policy");
        // closeMode is set after the page is opened.
        closeMode = 2;
    }

    public void showTimeRecordingForUser(ResourceStateInfo currentResourceStateInfo, boolean manualInfoCall) {


        // The info is stored as current before any branch, including the quick-action path.
        ResourceDataHandler.getInstance().setCurrentResourceStateInfo(currentResourceStateInfo);

        if (MomentApp.getBooleanSetting("TIME_RECORDING_STATESERVICE_AUTOCLOSE", this)) {

            try {
                // A null info or resource throws here, and the error is swallowed. In that case
                // netWorkRequestActive stays unchanged, and so does any failed request.
                doStateInfoServiceRequest(currentResourceStateInfo.getResource().getId());
                netWorkRequestActive = true;

            } catch (Exception e) {

            }


        } else {

            //check on quickAction here
            if (checkTimeRecordingQuickAction(currentResourceStateInfo)) {

                return;

            }


            // While the app is paused no dialog can be shown, so newUser records that it was put
            // off.
            if (((MomentApp)getApplication()).isPause()) {
                newUser = true;
            } else {
                Time4TeamDialogHandler dialog = Time4TeamDialogHandler.newInstance(112, this);
                dialog.setInfo(currentResourceStateInfo);
                dialog.setManualInfoCall(manualInfoCall);
                showDialogFragment(dialog, "dialog_timerecording");
            }
        }

    }

    void handleResourceStateInfoCall(Message msg) {

        String userID = msg.getData().getString("USER");
        ResourceStateInfo currentResourceStateInfo = ResourceDataHandler.getInstance().getResourceStateInfoForResource(userID);
        // sicherheitshalber prüfen, ob unter der ID ein ResourceStateInfo-Objekt gefunden werden kann
        if (currentResourceStateInfo == null) {
            Toast.makeText(this, getCustomString(R.string.T_noData), Toast.LENGTH_SHORT).show();
            return;
        }

        //prüfen, ob daten vorhanden sind mit statusinfos oder nicht

        ArrayList openStateInfos = null;
        ArrayList openDayInfos = null;
        boolean noCheckNeeded = false;

        if (msg.getData() != null) {
            openStateInfos = msg.getData().getParcelableArrayList("OPENINFOS");



            openDayInfos = msg.getData().getParcelableArrayList("DAYINFO");


            noCheckNeeded = msg.getData().getBoolean("NOCHECKNEEDED");


            // When NOCHECKNEEDED is set, any open infos from the server are ignored. The dialog
            // below also does not ask to check the open state.
            if (!noCheckNeeded && openStateInfos != null) {

                currentResourceStateInfo.setOpenStateInfo(openStateInfos);
            }

        }


        ((MomentApp) getApplication()).dismissAllDialogs();

        //check on quickAction here
        if (checkTimeRecordingQuickAction(currentResourceStateInfo)) {

            return;

        }


        // An open state from the server has to be dealt with first. That dialog cannot be
        // cancelled.
        if (currentResourceStateInfo.hasOpenStateInfoFromServer()) {
            // Create and show the dialog.

            Time4TeamDialogHandler dialog = Time4TeamDialogHandler.newInstance(143, this);
            dialog.setOpenStateInfo(currentResourceStateInfo.getOpenStateInfo());

            if (openDayInfos != null) {
                dialog.setDayInfos(openDayInfos);
            }
            dialog.setCancelable(false);
            showDialogFragment(dialog, "openStateInfo");


        } else {


            Time4TeamDialogHandler dialog = Time4TeamDialogHandler.newInstance(112, this);

            if (!noCheckNeeded) dialog.setCheckOpenState(true);

            if (openDayInfos != null) dialog.setDayInfos(openDayInfos);


            dialog.setInfo(currentResourceStateInfo);
            showDialogFragment(dialog, "dialog_teaminfo");
        }
    }

    /**
     * Returns true only when a quick action was carried out. Callers then skip their dialog. A
     * value of 0, or any value not handled below, returns false, so the normal dialog is shown
     * instead.
     */
    private boolean checkTimeRecordingQuickAction(ResourceStateInfo currentResourceStateInfo) {
        boolean quickActionInfoCheck = false;
        if (MomentApp.getBooleanSetting("TIME_RECORDING_ALLOW_QUICKBOOKING", this)) {

            //get allowed action from StateMachineHandler according to currentResourceStateInfo
            // 0 if none of quickactions is available

            int actionInfo = currentResourceStateInfo.allowQuickStateAction(StateMachineHandler.getInstance());

            if (actionInfo != 0) {
                quickActionInfoCheck = true;
            } else {
                return false;
            }


            switch (actionInfo) {
                case 1:

                    handleSingleMA(112, currentResourceStateInfo, null);
                    break;
                case 2:
                    // hier muss mit ServiceCall eingecheckt werden

                    if (currentResourceStateInfo.hasOpenStateInfoFromServer()) {


                        // The end time comes from the Mobis clock, not the device clock. The open
                        // state is sent to be finished and then dropped locally, so it is not
                        // finished a second time.
                        currentResourceStateInfo.getOpenStateInfo().setEndTimeUser(Controller.get().clock_getCurrentTimeMillis());

                        doOpenStateFinish(currentResourceStateInfo.getOpenStateInfo());
                        currentResourceStateInfo.setOpenStateInfo(null);

                        //show info dialog
                        showTimeRecordingAutoClose(currentResourceStateInfo.getResource().getName(), R.drawable.ic_timetable_white_48dp, getCustomString(R.string.HISTORY_TIMESTOPPED), R.drawable.ic_check_circle_white_48dp, R.drawable.bg_chosen, true);

                    } else {

                        Time4TeamDialogHandler dialogHandler = Time4TeamDialogHandler.newInstance(112, this);
                        dialogHandler.finishSingleTimeRecording(null, this, currentResourceStateInfo);
                    }

                    break;

                case 3:

                    // hier muss mit ServiceCall eingecheckt werden

                    if (currentResourceStateInfo.hasOpenStateInfoFromServer()) {


                        currentResourceStateInfo.getOpenStateInfo().setEndTimeUser(Controller.get().clock_getCurrentTimeMillis());

                        // The server-side open state is finished before the next state is looked
                        // up and started.
                        doOpenStateFinish(currentResourceStateInfo.getOpenStateInfo());


                        UUID recordingStateID = currentResourceStateInfo.getNextQuickActionStateDescriptionID(StateMachineHandler.getInstance());
                        StateDescription nextStateDescription = StateMachineHandler.getInstance().getFirstModel(1).getStateDescriptionById(recordingStateID);
                        int recordingType = StateMachineHandler.getInstance().getFirstModel(1).getStateDescriptionById(recordingStateID).getRecordingType();
                        Time4TeamDialogHandler dialogHandler = Time4TeamDialogHandler.newInstance(112, this);
                        dialogHandler.changeSingleTimeRecordingStateWithServiceCall(nextStateDescription, currentResourceStateInfo, recordingType);
                        // The local open state is cleared only after both server calls have been
                        // issued.
                        currentResourceStateInfo.setOpenStateInfo(null);

                    } else {

                        Time4TeamDialogHandler dialogHandler = Time4TeamDialogHandler.newInstance(112, this);
                        dialogHandler.changeSingleTimeRecordingState(currentResourceStateInfo.getNextQuickActionStateDescriptionID(StateMachineHandler.getInstance()), currentResourceStateInfo, this);

                    }

                    break;

                default:
                    quickActionInfoCheck = false;
                    break;
            }

            return quickActionInfoCheck;
        }

        return quickActionInfoCheck;
    }

    protected void doSync() {
        ((MomentApp) getApplication()).doSync();
    }

    void showTimeRecordingAutoClose(ResourceStateInfo currentResourceStateInfo) {

        // Guards the getResource() call below.
        if (currentResourceStateInfo == null) {
            Logger.warning("ResourceStateInfo was null on attempt to show AutoCloseDialog!");
            return;
        }
        showTimeRecordingAutoClose(currentResourceStateInfo.getResource().getName(), R.drawable.ic_timetable_white_48dp, getCustomString(R.string.TIME4TEAMS_STARTED), R.drawable.ic_check_circle_white_48dp, R.drawable.bg_orange, true);

    }

    void showTimeRecordingAutoClose(String resName) {

        showTimeRecordingAutoClose(resName, R.drawable.ic_timetable_white_48dp, getCustomString(R.string.TIME4TEAMS_STARTED), R.drawable.ic_check_circle_white_48dp, R.drawable.bg_orange, true);
    }

    public void showTimeRecordingAutoClose(String resourceName, int resID, String infoMessage, int checkRes, int backgroundRes, boolean whiteColor) {


        // When the countdown is hidden, a toast shows only infoMessage, without the resource name
        // or icons.
        if (!MomentApp.getBooleanSetting("TIME_RECORDING_HIDE_INFO_COUNTDOWN", this)) {

            GeneralDialogs.AutoCloseDialog autoClose = GeneralDialogs.AutoCloseDialog.newInstance(resourceName, resID, infoMessage, checkRes);

            // set the background of this dialog
            autoClose.setBackGround(backgroundRes);

            if (whiteColor) {
                autoClose.setWhiteColor();
            }

            showDialogFragment(autoClose, "dialog_autoclose");
        } else {
            //just show as toast
            Toast.makeText(this, infoMessage, Toast.LENGTH_SHORT).show();
        }
    }


    public String getCustomString(int id) {

        return getCustomString(this, id);
    }

    /**
     * The forced-update flag is set on the app before the dialog appears.
     */
    void showForcedUpdateDialog() {
        ((MomentApp) getApplication()).setForcedUpdate(true);

        GeneralDialogs.InfoDialog iDialog = GeneralDialogs.InfoDialog.newInstance(this);
        iDialog.setHeaderText(getCustomString(R.string.MENU_UPDATE));
        iDialog.setInfoText(getCustomString(R.string.FORCED_UPDATE_INFO));
        iDialog.setOkText(getCustomString(R.string.UPDATE_NOW));
        iDialog.setSubInfoText(getCustomString(R.string.RE_LOGIN_NOT_POSSIBLE));

        iDialog.show(getSupportFragmentManager(), "frag_forced_update");

    }

    private ViewHelpers.WaitDialog getWaitDialog(String infoText) {
        if (infoText == null) {
            infoText = getCustomString(R.string.Login_LoadData);
        }
        return ViewHelpers.WaitDialog.newInstance(infoText);
    }

    public void showWaitDialog(String message, DialogInterface.OnCancelListener listener) {
        showWaitDialog(message, false, false, listener);
    }

    public void showWaitDialog(String message, boolean isAutoClose) {
        showWaitDialog(message, isAutoClose, false, null);
    }

    public void showWaitDialog(String message, boolean isAutoClose, boolean isCancelable) {
        showWaitDialog(message, isAutoClose, isCancelable, null);
    }

    /**
     * Auto-close wins over the cancel listener. A listener is only attached when auto-close is
     * off, and it forces the dialog to be cancelable even if isCancelable is false. Errors while
     * showing are printed and not thrown.
     */
    public void showWaitDialog(String message, boolean isAutoClose, boolean isCancelable, DialogInterface.OnCancelListener listener) {

        try {
            waitDialog = getWaitDialog(message);
            waitDialog.setCancelable(isCancelable);

            if (isAutoClose) {
                // 30000 ms, so the dialog closes itself after 30 seconds and this activity is
                // notified.
                waitDialog.setAutoCloseTimer(30000L);
                waitDialog.setListener(this);
            } else if (listener != null) {
                waitDialog.setCancelable(true);
                waitDialog.setOnCancelListener(listener);
            }

            waitDialog.show(getSupportFragmentManager(), "fragment_wait");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hideWaitDialog() {
        try {

            if (waitDialog != null) {
                waitDialog.dismiss();
                waitDialog = null;

            } else {
                // If the field is null, any dialog still shown under the "fragment_wait" tag is
                // dismissed instead.
                Fragment frag = getSupportFragmentManager().findFragmentByTag("fragment_wait");

                if (frag != null && frag instanceof DialogFragment) {
                    ((DialogFragment) frag).dismiss();
                }
            }
        } catch (Exception e) {
            Logger.warning("Could not hide wait dialog!", e);
        }
    }

    @Override
    public void actionGps(int intentAction, Bundle extras) throws BroadcastException {

        switch (intentAction) {
            case 7:
                ((MomentApp) getApplication()).checkMobisGPSTracking();
                break;

            // Only resets the GPS-checked flag. Actions 7 and 16 both re-check tracking.
            case 17:
                ((MomentApp) getApplication()).setGpsChecked(false);

                break;

            case 16:
                ((MomentApp) getApplication()).checkMobisGPSTracking();

                break;
        }
        Log.d("GPS", "INTENT RECEIVED: " + intentAction);
    }

    @Override
    public void actionLogin(int intentAction, Bundle extras) throws BroadcastException {

        switch (intentAction) {
            case 11:
                handleLoginOK(getHandler());
                break;
            case 47:
                showDialogFragment(GeneralDialogs.WrongUserDialog.newInstance(), "fragment_wronguser");
                break;
        }

    }

    private void handleLoginOK(final Handler h) {


        // ACRA rejects custom data with IllegalStateException when it is not set up. This is
        // caught so that login handling goes on.
        try {
            // send username for ACRA error tracking
            ACRA.getErrorReporter().putCustomData("user", Controller.get().userDat_GetLastLogin());
        } catch (IllegalStateException e) {
            Logger.warning("Could not set acra custom data", e);
        }


        // Mode 2 is requested with no key and no wait dialog.
        doMomentWebServiceRequest(h, 2, null, false);

        // These package checks only feed the log line below.
        boolean hasDesktop = PackageInfo.isPackageInstalled(this, "com.dravaria.products.desktop");
        boolean hasLauncher = PackageInfo.isPackageInstalled(this, "com.dravaria.products.launcher");
        String desktopVersion = "";

        if (hasDesktop)
            desktopVersion = PackageInfo.getPackageVersion(this, "com.dravaria.products.desktop");

        Log.d("LOGININFO", "MOMENT VERSION: " + PackageInfo.getPackageVersion(this, getApplicationContext().getPackageName())
                + " KIOSK INSTALLED: " + hasDesktop + " " + desktopVersion + " LAUNCHER INSTALLED: " + hasLauncher
                + ((hasLauncher) ? " LAUNCHER DEFAULT: " + PackageInfo.isiLogsLauncherDefault(this) : ""));

    }

    protected void checkLoginInfo() {

        // This stops a second IP lookup while one is still pending. The flag is private and is
        // cleared only when saveLoginInfo runs with the result.
        if (ipRequestRunning) {
            return;
        }

        if (!((MomentApp) getApplication()).isLoginInfoWritten()) {

            //WRITE LOGIN INFO WITH IP ADDRESS
            try {
                // A failure while reading either clock is only printed, so the login info step
                // below still runs.
                long mobisTime = Controller.get().clock_getCurrentTimeMillis();
                long deviceTime = System.currentTimeMillis();

                // warn if the clocks differ by more than one day
                if ((mobisTime > deviceTime && (mobisTime - deviceTime > 86400000L)) || (mobisTime < deviceTime && (deviceTime - mobisTime > 86400000L))) {

                    Logger.warning("Mobis systemtime and local device time difference exceeds maximum setting", "MOBIS TIME: " + DateHelpers.getUTCString(mobisTime, true) + "LOCAL TIME: " + DateHelpers.getUTCString(deviceTime, true));

                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            // No login info is written while a sync is running. Nothing is retried here, so
            // checkLoginInfo has to be called again later.
            if (Controller.get().Mosys_SyncRunning()) {

                return;
            }
            //need to wait for LoginInfoDao-Table to exist
            if (AbstractDao.checkTableExists("LoginInfo")) {
                ipRequestRunning = true;

                IpAddressHelper.requestIpAddress(messageHandler);
            } else {
                ((MomentApp) getApplication()).setLoginInfo(null);
                Log.d("LOGIN", "NO LOGIN INFO AVAILABLE!");
            }
        } else {

            // A missing or zero MAX_USER_LOGINS setting turns the multi-login check off.
            int logins = PreferenceHelper.getInt(this, "MAX_USER_LOGINS", 0);
            if (logins > 0) {
                checkMultipleActiveLogins(logins);
            }

        }
    }

    private void checkMultipleActiveLogins(int maxLogins) {
        LoginInfo loginInfo = ((MomentApp) getApplication()).getCurrentLoginInfo();


        int activeCount = DaoFactory.getInstance().createLoginInfoDao().getOtherActiveLoginCountForUser(loginInfo);

        Logger.info("Other active logins found: " + activeCount);
        // The count leaves out this login. With maxLogins 2 and two other active logins, this one
        // would be the third, so the app exits.
        if (activeCount >= maxLogins) {
            closeMode = 1;
            // The extra needs an intent to sit on. closeMode is set before exit() so the close can
            // be told apart from other exits.
            if (getIntent() == null) setIntent(new Intent());

            getIntent().putExtra("multi_logins", true);
            exit();
        }
    }

    /**
     * launcherState is 0 when the launcher is not installed, 1 when it is installed, and 2 when it
     * is installed and is the default.
     */
    private void saveLoginInfo(String iPAddress) {
        ipRequestRunning = false;

        String moment = PackageInfo.getPackageVersion(this, getApplicationContext().getPackageName());
        String desktop = null;
        int launcherState = 0;

        if (PackageInfo.isPackageInstalled(this, "com.dravaria.products.desktop"))
            desktop = PackageInfo.getPackageVersion(this, "com.dravaria.products.desktop");

        if (PackageInfo.isPackageInstalled(this, "com.dravaria.products.launcher")) {
            launcherState = 1;
            if (PackageInfo.isiLogsLauncherDefault(this)) launcherState = 2;
        }

        LoginInfo loginInfo = new LoginInfo(UUIDHelper.StringToUUID(Controller.get().Mosys_GetParkey()));
        // Each session gets a new random id. The user key comes from the Mosys parkey.
        loginInfo.setId(UUID.randomUUID());

        loginInfo.setDesktop_version(desktop);
        loginInfo.setMoment_version(moment);
        loginInfo.setLauncher_state(launcherState);
        loginInfo.setMobis_device_id(Controller.get().device_getDD().get_oid());
        loginInfo.setSession_start(Controller.get().clock_getCurrentTimeMillis());
        loginInfo.setIpAddress(iPAddress);

        ((MomentApp) getApplication()).setLoginInfo(loginInfo);

        // The record is saved locally first and then sent by the sync that follows.
        DaoFactory.getInstance().createLoginInfoDao().save(loginInfo);

        doSync();

        Log.d("LOGIN", "LOGIN INFO: USER: " + Controller.get().Mosys_GetParkey() + " MOMENT VERSION: " + moment
                + " DESKTOP VERSION: " + desktop + " LAUNCHER STATE: " + launcherState);

    }

    @Override
    public void actionMobisService(int intentAction, Bundle extras) throws BroadcastException {

        switch (intentAction) {
            case 9:
                Toast.makeText(this, getCustomString(R.string.CLIENT_HTTP_TIMEOUT) + " " + getCustomString(R.string.CLIENT_HTTP_ERRORINFO), Toast.LENGTH_SHORT).show();
                break;
            // The dialog is kept in noConnDialog so that action 37 can dismiss it when the network
            // comes back.
            case 36:
                ((MomentApp) getApplication()).setNetworkDown(true);

                noConnDialog = GeneralDialogs.NoConnectionDialog.newInstance();
                showDialogFragment(noConnDialog, "fragment_noconn");

                break;
            case 37:
                ((MomentApp) getApplication()).setNetworkDown(false);
                // Dismissing can fail, for example when the dialog is no longer attached. The
                // failure is logged, not thrown.
                if (noConnDialog != null) {
                    try {
                        noConnDialog.dismiss();
                    } catch (Exception e) {
                        Logger.info("Dialog cannot be dismissed", e.getMessage());
                    }
                }

                break;
            case 38: {
                ((MomentApp) getApplication()).setNetworkDown(true);

                // The airplane dialog takes the same field, so action 37 dismisses it as well.
                noConnDialog = GeneralDialogs.AirplaneDialog.newInstance();
                showDialogFragment(noConnDialog, "fragment_airplane");
            }
            break;

            case 59:
                Toast.makeText(this, getCustomString(R.string.CLIENT_HTTP_PERROR) + " " + getCustomString(R.string.CLIENT_HTTP_PERRORINFO), Toast.LENGTH_SHORT).show();
                break;
        }

    }

}
