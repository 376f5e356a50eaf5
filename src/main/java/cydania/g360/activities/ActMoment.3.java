package cydania.g360.activities;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;

import cydania.g360.R;
import cydania.g360.barcode.IOnBarcodeReceivedListener;
import cydania.g360.config.MomentConfig;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.state.StateDescription;
import cydania.g360.data.value.Item;
import cydania.g360.data.walkthrough.WalkthroughCategory;
import cydania.g360.data.walkthrough.WalkthroughListener;
import cydania.g360.data.walkthrough.WalkthroughModel;
import cydania.g360.db.StatisticLogHandler;
import cydania.g360.db.daos.AbstractDao;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.TimesGuiHandler;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.EntityHistoryDialogHandler;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.gui.dialog.ResourceDialogHandler;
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
import cydania.g360.logic.MomentWebService;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.StateMachineHandler;
import cydania.g360.test.TestingActivity;
import cydania.g360.util.MomentDBDumper;
import cydania.g360.util.PreferenceHelper;
import dravaria.android.aMobis.broadcast.IntentAction;
import dravaria.android.aMobis.dualClient.Controller;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Base activity shared by the app's screens. It dispatches menu ids, loads news and onboarding
 * lists, builds the support email, edits a settings group and fills the time/driving header.
 */
public abstract class ActMoment extends FragmentActivity implements
        IntentAction, INotificationListener, ISyncListener, IMADialogListener,
        IResourceClickListener, INFCActions, IResourcePositionLinkListener,
        IOnBarcodeReceivedListener, IMosysPubListener, IFormsActionListener,
        ViewHelpers.IOnWaitDialogAutoClosedListener, IChatDataProcessedListener,
        ResourceDialogHandler.OnResourcePickedListener, ReportFragment.IOnMenuClicked, GeneralDialogs.IInfoListener,
        IBarcodeReceiver {
    // whether a network request is currently running
    boolean netWorkRequestActive;
    int currentPickMode = -1;
    TimesGuiHandler timeGuiHandler;
    /**
     * Does nothing until Controller is initialized. Ids are matched exactly and case-sensitively
     * ("id:MOSYSINFO" is upper case), and an unknown id is silently ignored.
     */
    public void handleMenuAction(String id) {

        if (!Controller.isInitialized()) return;

        switch (id) {
            case "id:getnews":
                showWaitDialog("Loading news...", false, true, null);
                getNews(false, new WalkthroughListener() {
                    @Override
                        public void listLoaded(final ArrayList<WalkthroughModel> models) {
                        // listLoaded is called from a background thread, so dialog and activity
                        // calls are posted to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideWaitDialog();
                                // An empty list is also what a failed request delivers, so the
                                // stored news date only moves forward when something actually
                                // arrived.
                                if(!models.isEmpty()){
                                    // update date
                                    PreferenceHelper.updateLastNewsDate(ActMoment.this);
                                }
                                // The walkthrough opens even with an empty list.
                                startActivity(ActWalkthrough.createIntent(ActMoment.this,models, WalkthroughCategory.WhatsNew));
                            }
                        });
                    }
                });
                break;
            case "id:about":
                showDialogFragment(GeneralDialogs.AboutCydaniaDialog.getInstance(), "aboutmoment", true);
                // start the scanner app if it is installed
                PackageManager pm = getPackageManager();
                Intent intent = new Intent();
                intent.setClassName("net.doo.snap", ".ui.main.SplashActivity");
                intent.setPackage("net.doo.snap");
                // The external activity is started only if it resolves, so a missing app does not
                // throw. The About dialog is shown either way.
                List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (list != null && list.size() > 0) {
                    Log.i("NETDOOSNAP", "Result: " + list.size());
                   startActivityForResult(intent, 27);
                }


                break;
            case "id:admin":
                // Leaving admin mode reloads activity data and rebuilds the menu so admin-only
                // entries disappear. Entering admin mode requires the password view.
                if (((MomentApp) getApplication()).isAdminMode()) {
                    ((MomentApp) getApplication()).setAdminMode(false);
                    doMomentWebServiceRequest(messageHandler, 2, null, false);
                    initActivityData();
                    initMenu();
                    GeneralDialogs.AutoCloseDialog bye = GeneralDialogs.AutoCloseDialog.newInstance("Admin Modus beendet!", R.drawable.ic_wrench_white_48dp, "Bye Admin!", 0);
                    bye.setBackGround(R.drawable.bg_green_round);
                    bye.setWhiteColor();
                    showDialogFragment(bye, "dialog_autoclose");
                } else {
                    showAdminPWView(4);
                }
                break;
            case "id:close":
                onClose();
                break;
            case "id:nfc":
                if (!MomentApp.getBooleanSetting("GENERAL_SHOW_MENU", this)) {
                    showAdminPWView(0);
                } else if (MomentApp.getBooleanSetting("GENERAL_SHOW_MENU", this)) {
                    showAdminPWView(0);
                } else {
                    startActivityForResult(new Intent(this, ActNFC.class),
                            9);
                }
                break;
            case "id:adminmodul":
                showSettingsGroup(null);
                break;
            case "id:helpurl":
                openWebPage(PreferenceHelper.getString(this, "GENERAL_HELP_FAQ_URL"));
                StatisticLogHandler.getInstance().saveHelpFeedbackStatisticLog("Help");
                break;
            case "id:reportandissue":
                StatisticLogHandler.getInstance().saveHelpFeedbackStatisticLog("Report");
                openEmail();
                break;
            case "id:aboutlocation":
                showLocationUsageDialog(true, null);
                break;
            case "id:dbdump":
                MomentDBDumper.dumpIt(this);
                break;
            case "id:cappdata":
                GeneralDialogs.DeleteApplicationDataDialog.newInstance().show(getSupportFragmentManager(), "deletedata_dialog");
                break;
            case "id:MOSYSINFO":
                AbstractDao.getTableConfig();
                break;
            case "id:logout":
                onLogout();
                break;
            case "id:search":
                // Set before the picker is shown, because the picked resource comes back later
                // through this activity as its listener.
                currentPickMode = 11;
                ResourceDialogHandler.ResourceListPickerDialog dialog = ResourceDialogHandler.ResourceListPickerDialog
                        .newInstance(this);
                dialog.setResources(ResourceDataHandler.getInstance().getResourcesForType(9), 9);
                dialog.setHasSearch(true);
                dialog.show(getSupportFragmentManager(), "customerDialog");
                break;
            case "id:aboutcameramedia":
                showCameraUsageDialog(true, null);
                break;
            case "id:suggestfeatureurl":
                StatisticLogHandler.getInstance().saveHelpFeedbackStatisticLog("Suggest");
                openWebPage(PreferenceHelper.getString(this, "GENERAL_HELP_SUGGEST_URL"));
                break;
            case "id:back":
                onBackPressed();
                break;
            case "id:sync":
                doSync();
                break;
            case "id:updt":
                ((MomentApp) getApplication()).performUpdate(this);
                break;
            case "id:ehist":
                EntityHistoryDialogHandler dialogHandler = EntityHistoryDialogHandler.newInstance(true, true);
                dialogHandler.setEntityHistoryEntries(DaoFactory.getInstance().createEntityHistoryDao().getAll("timeStamp desc"));
                dialogHandler.show(getSupportFragmentManager(), "fragment_history");
                break;
            case "id:changepw":
                GeneralDialogs.OnChangePasswordListener onChangePasswordListener = new GeneralDialogs.OnChangePasswordListener() {
                    @Override
                    public void changePassword(String oldPassword, String newPassword) {
                        // switch on waitview
                        showWaitDialog(null, false);
                        ((MomentApp) getApplication()).doMomentChangePWRequest(messageHandler, oldPassword, newPassword);
                    }
                };
                showDialogFragment(GeneralDialogs.ChangePasswordDialog.newInstance(onChangePasswordListener), "changepw");
                break;
            // open tests activity
            case "id:tests":
                startActivityForResult(new Intent(this, TestingActivity.class),
                        41);
                break;
        }
    }

     /**
      * With checkDate false, a null date is sent and the full list is requested. With true, the
      * stored "news.last.get.date" is sent. The listener gets exactly one call: the parsed list on
      * response, or an empty list on failure, and always off the UI thread.
      */
     protected void getNews(boolean checkDate, final WalkthroughListener listener) {
         // do this on thread
         new Thread(new Runnable() {
             @Override
             public void run() {
                 String lastNewsDate = null;
                     if(checkDate){
                         lastNewsDate =  PreferenceHelper.getString(getApplicationContext(), "news.last.get.date");
                     }
                 ((MomentApp) getApplication()).getWebService().getNewsList(lastNewsDate, new Callback() {
                     @Override
                     public void onFailure(Call m, IOException e) {
                         // Failure is reported as an empty list, so callers cannot tell a network
                         // error from "no news".
                         listener.listLoaded(new ArrayList<WalkthroughModel>());
                     }

                     @Override
                     public void onResponse(Call call, final Response response) throws IOException {
                         listener.listLoaded(MomentWebService.retrieveWalkthroughModels(response));

                     }
                 });
             }
         }).start();
    }

    /**
     * Same contract as getNews but without any date filter: one listener call, empty list on
     * failure, non-UI thread.
     */
    protected void getOnboard(final WalkthroughListener listener){
        // do this on thread
        new Thread(new Runnable() {
            @Override
            public void run() {
       ((MomentApp) getApplication()).getWebService().getOnboardList(new Callback() {
            @Override
            public void onFailure(Call m, IOException e) {
                listener.listLoaded(new ArrayList<WalkthroughModel>());
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                listener.listLoaded(MomentWebService.retrieveWalkthroughModels(response));

            }
        });
        }
        }).start();
    }

    private void openEmail() {

        Intent sendIntentEmail;

        sendIntentEmail = new Intent(Intent.ACTION_SENDTO);
        // ACTION_SENDTO with a bare "mailto:" limits the chooser to mail apps. Recipients go in
        // EXTRA_EMAIL as a String array, not in the URI.
        sendIntentEmail.setData(Uri.parse("mailto:"));
        sendIntentEmail.putExtra(Intent.EXTRA_EMAIL, getReportEmail());
        sendIntentEmail.putExtra(Intent.EXTRA_SUBJECT, getReportTitle());
        sendIntentEmail.putExtra(Intent.EXTRA_TEXT, getReportBody());
        // Without a mail app the intent would not resolve. A toast is shown instead of starting
        // it.
        if (sendIntentEmail.resolveActivity(getPackageManager()) != null) {
            startActivity(sendIntentEmail);
        } else {
            Toast.makeText(this, "There is no app for sending emails", Toast.LENGTH_SHORT).show();
        }


    }

    private String getReportTitle() {
        // The version text "18.4.0" also appears in getReportBody; keep both in step.
        return getString(R.string.REPORT_SUBJECT,
                "Android", "18.4.0");
    }

    private String[] getReportEmail() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // A GENERAL_SUPPORTMAIL preference overrides the address from resources.
        String preferencesWebURL = sharedPref.getString("GENERAL_SUPPORTMAIL", getCustomString(this, R.string.SUPPORTMAIL));

        return new String[]{preferencesWebURL};
    }

    private String getReportBody() {
        // get the data we want in the report
        String device = Build.MODEL + " api:" + Build.VERSION.SDK_INT;
        String swversion = "18.4.0";

        // Placeholders keep all five format arguments non-null when Controller is not initialized,
        // so the body still formats.
        String webservice = "empty";
        String module = "empty";
        String user = "empty";
        if (Controller.isInitialized()) {
            webservice = ((MomentApp) getApplication()).getWebService()
                    .getBaseDomain();
            module = Controller.get().GetProperty("MandatoryName");
            user = Controller.get().userData_getUD().get_login();
        }

        // Argument order must match the placeholders in REPORT_BODY: version, web service domain,
        // module, user, device.
        return (getString(R.string.REPORT_BODY, swversion, webservice,
                module, user, device));
    }

    public void openWebPage(String url) {
        Intent browserintent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserintent);
    }

    /**
     * block runs only after the OK button is pressed, never when the dialog is cancelled by back
     * or outside touch (possible when cancel is true). The dialog is dismissed before block runs.
     */
    public void showLocationUsageDialog(boolean cancel, final Runnable block){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.RoundAlertDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_location_description, null,false);
        final Button okbtn = (Button)view. findViewById(R.id.buttonOk);


        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(cancel);
        // The dialog is created before the button listener is attached, because the listener needs
        // the dialog reference to dismiss it.
        final AlertDialog alertDialog = dialogBuilder.create();
        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if(block != null){
                    block.run();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Same contract as showLocationUsageDialog, with the camera description layout.
     */
    public void showCameraUsageDialog(boolean cancel, final Runnable block){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.RoundAlertDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_camera_description, null,false);
        final Button okbtn = (Button)view. findViewById(R.id.buttonOk);


        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(cancel);
        final AlertDialog alertDialog = dialogBuilder.create();
        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if(block != null){
                    block.run();
                }
            }
        });

        alertDialog.show();
    }

    void showSettingsGroup(String groupName){
        // An explicit groupName wins; null or empty falls back to getSettingsGroupName(). Nothing
        // happens if both are empty, or below if the group has no settings.
        if(TextUtils.isEmpty(groupName) && TextUtils.isEmpty(getSettingsGroupName())){
            return;
        }
        MomentConfig momentconfig = new MomentConfig(this);
        List<Item> listSettings = momentconfig.getSettingsForGroup(TextUtils.isEmpty(groupName)?getSettingsGroupName():groupName);
        if(listSettings.size() > 0){
// and show list
            PickerDialogHandler.ItemListPickerDialog pickDialog = PickerDialogHandler.ItemListPickerDialog.newInstance(new PickerDialogHandler.OnListElementsPickedListener() {
                @Override
                public void OnListElementsPicked(List<Item> items) {


                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ActMoment.this);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    for(Item item : items){
                        // The storage type is chosen per item. If hiddenInt >= 0 it is stored as
                        // an int, e.g. 5 gives putInt(key, 5). Otherwise a non-null hiddenString
                        // is stored as a string. Otherwise the selection state is stored as a
                        // boolean. A negative int value therefore never reaches putInt.
                        if(item.getHiddenInt() >= 0){
                            editor.putInt(item.getiKey(), item.getHiddenInt());
                        }
                        else if(item.getHiddenString() != null){
                            editor.putString(item.getiKey(), item.getHiddenString());
                        }
                        else{
                            editor.putBoolean(item.getiKey(), item.isSelected());
                        }
                    }
                    // commit is synchronous, so initActivityData and initMenu below already read
                    // the new values.
                    editor.commit();
                    initActivityData();
                    initMenu();
                    Toast.makeText(ActMoment.this, getCustomString(R.string.CONFIG_UPDATE), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void OnListDismissed() {

                }

                @Override
                public void OnComboBoxFilled(String element) {

                }
            });

            pickDialog.setItems(listSettings);

            pickDialog.setDisableFavorites(true);
            pickDialog.setItemImage(R.drawable.ic_wrench_blue_48dp);
            // Items with isHiddenBool are counted as rights. For example, 10 items with 3 such
            // give "Settings: 7 Rechte: 3", and 10 with none give "Modul Settings (10)".
            int hidden = 0;
            for(Item m : listSettings){
                if(m.isHiddenBool()){hidden ++;}
            }
            String headertext;
            if(hidden > 0){
                headertext =   "Modul Config- Settings: " +  (listSettings.size() -  hidden) + " Rechte: " + hidden ;
            }
            else {
                headertext = "Modul Settings (" + listSettings.size() + ")";
            }
            pickDialog.setHeaderText(headertext);
            pickDialog.setHeaderIcon(R.drawable.ic_wrench_white_48dp);
            pickDialog.setCompareMode(3);
            pickDialog.setMulti(true);
            pickDialog.setGetAllItems(true);
            showDialogFragment(pickDialog, "modulsettings");
        }
    }

    /**
     * Shows the time/driving header only when STATE_TIMEHEADER is on and the layout contains
     * LLTimeHeader. timeradded and carimageadded record which sections stay visible and decide
     * chevron placement and whether the header is hidden entirely.
     */
    protected void initTimeHeader() {
        if (MomentApp.getBooleanSetting("STATE_TIMEHEADER", this) && findViewById(R.id.LLTimeHeader)  != null) {
            findViewById(R.id.LLTimeHeader).setVisibility(View.VISIBLE);
            //text aendern je nach timerecording
            boolean timeradded = false;
            boolean carimageadded = true;
            if (((MomentApp) getApplication()).isTimeRecordingActive()) {
                // The current state's description and begin time are only read when a running
                // state exists.
                if (ResourceDataHandler.getInstance().getResourceStateInfoForMobileLogin().hasRunningState()) {
                    findViewById(R.id.TimeHeaderTimeText).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.TimeHeaderStateText)).setText(StateMachineHandler.getInstance().getStateDescriptionForCurrentState().getName(this) + ":");
                    // "d;h;m;s" is used when STATE_TIMESTRINGS is not set.
                    timeGuiHandler.addTimer(new TimesGuiHandler.TimeObject((TextView) findViewById(R.id.TimeHeaderTimeText), StateMachineHandler.getInstance().getCurrentState().getBeginTime(), MomentConfig.getTimeModeForSetting(this), PreferenceManager.getDefaultSharedPreferences(this).getString("STATE_TIMESTRINGS", "d;h;m;s")));
                    int recordingTypeCurrent = StateMachineHandler.getInstance().getStateDescriptionForCurrentState().getRecordingType();
                    findViewById(R.id.LLTimeHeaderTime).setBackgroundResource(StateDescription.getBackGroundColorForRecordingType(recordingTypeCurrent,true));
                } else {
                    // change text to start state macht
                    ((TextView) findViewById(R.id.TimeHeaderStateText)).setText( getCustomString(R.string.OVTIME_NOTSTARTED));
                    ((TextView) findViewById(R.id.TimeHeaderStateText)).setCompoundDrawablePadding(3);
                    ((TextView) findViewById(R.id.TimeHeaderStateText)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_clock_white_18dp, 0, 0, 0);
                    findViewById(R.id.TimeHeaderTimeText).setVisibility(View.GONE);
                    findViewById(R.id.LLTimeHeaderTime).setBackgroundResource(R.drawable.selector_red);
                }
                // add onclick if allowed
                if (MomentApp.getBooleanSetting("TIME_RECORDING_ALLOW_MANUAL", this)) {
                    findViewById(R.id.LLTimeHeaderTime).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showTimeRecordingDialog();
                        }
                    });
                }
                // Set whenever time recording is active, including the "not started" variant.
                timeradded = true;
            } else {
                findViewById(R.id.LLTimeHeaderTime).setVisibility(View.GONE);
                findViewById(R.id.DBDividerVertical).setVisibility(View.GONE);
            }
            if (MomentApp.getBooleanSetting("MODULE_DRIVING_ACTIVE", this) && MomentApp.getBooleanSetting("DRIVING_SHOWINFO_MODULES", this)) {
                // ok plugin and driving active
                if (((MomentApp) getApplication()).getCurrentDriverAssignmentResourceId() != null) {
                    // Login resource type 2 shows image type 1; any other login type shows image
                    // type 2.
                    int loginResources = ResourceDataHandler.getInstance().getMobileLoginResource().getResType();
                    Resource currentCarLogin = ResourceDataHandler.getInstance().getResource(((MomentApp) getApplication()).getCurrentDriverAssignmentResourceId());
                    ((TextView) findViewById(R.id.TimeHeaderCarText)).setText(currentCarLogin.getName());
                    ((TextView) findViewById(R.id.TimeHeaderCarText)).setCompoundDrawablesWithIntrinsicBounds(loginResources == 2 ? Resource.getImageResourceForType(1) : Resource.getImageResourceForType(2), 0, 0, 0);
                } else {
                    ((TextView) findViewById(R.id.TimeHeaderCarText)).setText(getCustomString(R.string.OVTIME_NOTSTARTED));
                    findViewById(R.id.LLTimeHeaderDriving).setBackgroundResource(R.drawable.selector_red);

                }
                findViewById(R.id.LLTimeHeaderDriving).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        back2Home();
                    }
                });
            } else {
                findViewById(R.id.LLTimeHeaderDriving).setVisibility(View.GONE);
                // The shared divider is hidden whenever either section is hidden.
                findViewById(R.id.DBDividerVertical).setVisibility(View.GONE);
                carimageadded = false;
            }
            // A chevron is added only when exactly one section is visible. With both visible, none
            // is added here.
            if (timeradded && !carimageadded) {
                if (StateMachineHandler.getInstance().getCurrentState() != null) {
                    ((TextView) findViewById(R.id.TimeHeaderTimeText)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_right_white_24dp, 0);
                    ((TextView) findViewById(R.id.TimeHeaderStateText)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_clock_white_18dp, 0, 0, 0);
                } else {
                    ((TextView) findViewById(R.id.TimeHeaderStateText)).setCompoundDrawablePadding(5);
                    ((TextView) findViewById(R.id.TimeHeaderStateText)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_clock_white_18dp, 0, R.drawable.ic_chevron_right_white_24dp, 0);
                }
            } else if (!timeradded && carimageadded) {
                ((TextView) findViewById(R.id.TimeHeaderCarText)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_car_blue_24dp, 0, R.drawable.ic_chevron_right_white_24dp, 0);
            }
            // if none hide layout
            if (!timeradded && !carimageadded) {
                findViewById(R.id.LLTimeHeader).setVisibility(View.GONE);
            }
            // only in landscape
            if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                findViewById(R.id.LLHeaderLine1).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.LLHeaderLine1).setVisibility(View.GONE);
            }
        } else {
            // Null check because not every layout using this activity includes the header.
            if(findViewById(R.id.LLTimeHeader)  != null)findViewById(R.id.LLTimeHeader).setVisibility(View.GONE);
        }
    }


    public void setNetWorkRequestActive(boolean active) {
        netWorkRequestActive = active;
    }

}
