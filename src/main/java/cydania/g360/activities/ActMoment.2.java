package cydania.g360.activities;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentActivity;

import cydania.g360.R;
import cydania.g360.barcode.IOnBarcodeReceivedListener;
import cydania.g360.chat.ChatController;
import cydania.g360.data.resources.Resource;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.TimesIntentAction;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.fragments.ReportFragment;
import cydania.g360.gui.navigation.NavigationItem;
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
import cydania.g360.listAdapters.NavigationAdapter;
import cydania.g360.logic.datahandler.NFCHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.broadcast.AppReceiver;
import dravaria.android.aMobis.broadcast.IntentAction;
import dravaria.android.aMobis.dualClient.Controller;
import java.util.ArrayList;
import java.util.List;

public abstract class ActMoment extends FragmentActivity implements IntentAction, INotificationListener, ISyncListener, IMADialogListener, IResourceClickListener, INFCActions, IResourcePositionLinkListener, IOnBarcodeReceivedListener, IMosysPubListener,
        IFormsActionListener, ViewHelpers.IOnWaitDialogAutoClosedListener, IChatDataProcessedListener, ResourceDialogHandler.OnResourcePickedListener, ReportFragment.IOnMenuClicked, GeneralDialogs.IInfoListener,IBarcodeReceiver {

    protected TimesIntentAction intentAction = null;

    /** Handler for updating status bar */
    private final Runnable updateStatusBar = new Runnable() {

        @Override
        public void run() {
            Log.d(getClass().getSimpleName(), "STATUS BAR UPDATED!");
            intentAction.initStatus();
        }
    };


    private AppReceiver intentStatusBarReceiver = null;

    private AppReceiver intentStateReceiver = null;

    private DrawerLayout drawerLayout;
    private NavigationItem currentItem;
    int closeMode;
    /**
     * Initiates receiving of the intents in this activity
     */
    void registerAppReceiver(boolean init) {
        if (intentStatusBarReceiver == null || init) {
            intentAction = new TimesIntentAction(this);
            intentAction.setUserName(Controller.get().userDat_GetLastLogin());
            intentStatusBarReceiver = new AppReceiver(intentAction);
            intentStateReceiver = new AppReceiver(this);
        }

        ChatController.getInstance().setStatusBarUpdater(intentAction);
        if (MomentApp.getBooleanSetting("GENERAL_GPSALWAYSON", this) && ((MomentApp) getApplication()).getGPSPositionHandler() != null) {
            ((MomentApp) getApplication()).getGPSPositionHandler().setGPSStateListener(intentAction);
        }
        // Init AppReceiver:
        IntentFilter ifilter = new IntentFilter();
        ifilter.addAction("dravaria.intent.action.LOGIN");
        ifilter.addAction("dravaria.intent.action.LOGOUT");
        ifilter.addAction("dravaria.intent.action.GPS");
        ifilter.addAction("dravaria.intent.action.MOBISS");
        ifilter.addAction("dravaria.intent.action.SYNC");
        ifilter.addAction("dravaria.intent.action.BATTERY");
        ifilter.addAction("dravaria.intent.action.PUSH");
        ifilter.addAction("dravaria.intent.action.PWCHANGE");
        if (Build.VERSION.SDK_INT > 33) {
            registerReceiver(intentStatusBarReceiver, ifilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(intentStatusBarReceiver, ifilter);
        }
        new Handler().postDelayed(updateStatusBar, 100);

        if (Build.VERSION.SDK_INT > 33) {
            registerReceiver(intentStateReceiver, ifilter,RECEIVER_EXPORTED);
        } else {
            registerReceiver(intentStateReceiver, ifilter);
        }
        Log.d(getClass().getSimpleName(), "INTENTACTION RECEIVERS REGISTERED!");
    }

    TimesIntentAction getHeaderIntentListener() {
        return intentAction;
    }

    public void unregisterAppReceiver() {
        try {

            unregisterReceiver(intentStatusBarReceiver);

            unregisterReceiver(intentStateReceiver);
        } catch (Exception ex) {

            Logger.warning("AppReceiver could not be unregistered!", ex);
        }

        Log.d(getClass().getSimpleName(), "INTENTACTION RECEIVERS UNREGISTERED!");
    }

    protected void onLogout() {
        closeMode = 1;
        exit();
    }

    protected void onClose() {
        closeMode = 0;
        exit();
    }

    @Override
    public void onMenuClicked(View view) {
        showMenu(view);
    }

    protected void disableMomentActionBar() {
        if (findViewById(R.id.LLActionBar) != null)
            findViewById(R.id.LLActionBar).setVisibility(View.GONE);
    }

    protected DrawerLayout getDrawerLayout() {

        if (drawerLayout == null)
            initDrawerLayout();
        return drawerLayout;
    }

    public void updateDrawerLayout() {
        initDrawerLayout();
    }

    protected void initDrawerLayout() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        ExpandableListView listView = findViewById(R.id.drawerListView);

        List<NavigationItem> navigationItems = new ArrayList<>();
        NavigationItem logo = new NavigationItem(Controller.isInitialized()?Controller.get().appData_GetVersion():"","ID_LOGO", 1, R.drawable.momentlogo1);
        logo.setImageItem(true);
        navigationItems.add(logo);


        NavigationItem group = new NavigationItem(getCustomString(R.string.NAVIGATION),"",1,0);
        onDrawerLayoutNavigationInit(group);
        if (group.hasSubItems())
            navigationItems.add(group);

        onDrawerLayoutCustomNavigationGroup(navigationItems);


        NavigationItem optionGroup = new NavigationItem(getCustomString(R.string.Menu_ChooseAction),"",1,0);
        onDrawerLayoutOptionsInit(optionGroup);
        if (optionGroup.hasSubItems())
            navigationItems.add(optionGroup);

        NavigationItem helpGroup = new NavigationItem(getCustomString(R.string.HELP_AND_FEEDBACK),"",1,0);
        onDrawerLayoutHelpNavigationInit(helpGroup);

        if (group.hasSubItems())
            navigationItems.add(helpGroup);



        NavigationAdapter adapter = new NavigationAdapter(navigationItems,this);
        listView.setAdapter(adapter);
        listView.setGroupIndicator(null);
        listView.setIndicatorBounds(15, 15);
        /* Expand all sections but the last */
        for (int i = 0; i < navigationItems.size()-1; i++)
            listView.expandGroup(i);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                ExpandableListAdapter adapter = parent.getExpandableListAdapter();
                currentItem = (NavigationItem) adapter.getChild(groupPosition,childPosition);
                if (!TextUtils.isEmpty(currentItem.getId()))
                    drawerLayout.closeDrawers();
                return false;
            }
        });

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                ExpandableListAdapter adapter = parent.getExpandableListAdapter();
                currentItem = (NavigationItem) adapter.getGroup(groupPosition);
                if (!TextUtils.isEmpty(currentItem.getId()))
                    drawerLayout.closeDrawers();
                return false;
            }
        });

        DrawerLayout.DrawerListener mDrawerToggle = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

                handleOnDrawerOpened(drawerView);

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                handleOnNavigationDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        };

        drawerLayout.setDrawerListener(mDrawerToggle);
        onNavigationDrawerInit();



    }

    protected void handleOnNavigationDrawerClosed(View drawerView) {
        if (currentItem != null) {
            onNavigationItemClicked(currentItem);
            currentItem = null;
        }

    }

    protected void setNavigationClickView(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(findViewById(R.id.drawerListView))) {
                    drawerLayout.closeDrawers();
                } else {
                    drawerLayout.openDrawer(findViewById(R.id.drawerListView));
                }
            }
        });
    }

    protected void onNavigationItemClicked(NavigationItem currentItem) {
        handleMenuAction(currentItem.getId());
    }

    protected void onDrawerLayoutOptionsInit(NavigationItem group) {
        if (menuStructDeleteVisible()) {
            group.addItem(new NavigationItem(getCustomString(R.string.MENU_STRUCT_DELETE), "id:sdelete", 1, R.drawable.ic_close_circle_blue_36dp));
        }
        if (menuSystemActionsVisible()) {
            if (Controller.isInitialized() && Controller.get().login_hasUserData()) {
                if (MomentApp.getBooleanSetting("GENERAL_ALLOW_DELETE_APPDATA", this)) {
                    group.addItem(new NavigationItem(getCustomString(R.string.Menu_ClearAppData), "id:cappdata", 1, R.drawable.ic_close_circle_blue_36dp));
                }
            }
        } else {
            group.addItem(new NavigationItem(getCustomString(R.string.Menu_Sync), "id:sync", 1, R.drawable.ic_autorenew_blue_36dp));
            try {
                int count = DaoFactory.getInstance().createEntityHistoryDao().getAll("timeStamp desc").size();
                if (count > 0)
                    group.addItem(new NavigationItem(getCustomString(R.string.HISTORY_ENTRIES), "id:ehist", 1, R.drawable.ic_timetable_blue_36dp));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (menuShowResourceSearch()) {
            group.addItem(new NavigationItem(getCustomString(R.string.Menu_SEARCH), "id:search", 1, R.drawable.ic_magnify_blue_36dp));
        }
        if (menuOverviewActionsVisible()) {
            if (MomentApp.getBooleanSetting("GENERAL_ALLOWWRITENFC", this) && NFCHandler.checkNFCSupport(this)) {
                group.addItem(new NavigationItem(getCustomString(R.string.NFC_WRITE), "id:nfc", 1, R.drawable.ic_nfc_blue_36dp));
            }
        }
        if (menuShowChangePW()&& PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ALLOW_CHANGE_PASSWORD", false)) {
            group.addItem(new NavigationItem(getCustomString(R.string.T_ChangePassword), "id:changepw", 1, R.drawable.ic_key_blue_36dp));
        }

        group.addItem(new NavigationItem(getCustomString(R.string.GENERAL_INFO), "id:about", 2, R.drawable.ic_information_blue_36dp));

        group.addItem(new NavigationItem(getCustomString(R.string.LOCATION_USAGE_TITLE), "id:aboutlocation", 3, R.drawable.ic_location_info_36));

        group.addItem(new NavigationItem(getCustomString(R.string.CAMERA_MEDIA_USAGE_TITLE), "id:aboutcameramedia", 3, R.drawable.ic_location_info_36));

        if (menuShowGetNews())
            group.addItem(new NavigationItem(getCustomString(R.string.GET_NEWS), "id:getnews", 3, R.drawable.ic_format_list_bulleted_blue_48dp));

    }

    protected void onDrawerLayoutNavigationInit(NavigationItem group) {
        if (menuShowLogout())
            group.addItem(new NavigationItem(getCustomString(R.string.Menu_Logout), "id:logout", 1, R.drawable.ic_account_remove_blue_36dp));
        if (menuShowClose())
            group.addItem(new NavigationItem(getCustomString(R.string.Menu_Close), "id:close", 1, R.drawable.ic_logout_blue_36dp));


    }

    private void onDrawerLayoutHelpNavigationInit(NavigationItem group) {
        group.addItem(new NavigationItem(getCustomString(R.string.HELP), "id:helpurl", 1, R.drawable.ic_help_outline_36));
        group.addItem(new NavigationItem(getCustomString(R.string.SUGGEST_FEATURE), "id:suggestfeatureurl", 1, R.drawable.ic_suggest_feature_36));
        group.addItem(new NavigationItem(getCustomString(R.string.REPORT_ISSUE), "id:reportandissue", 1, R.drawable.ic_report_36));

    }

    /**
     * Shows the Moment action menu
     */
    protected void showMenu(View v) {

        // QUICK ACTION MENU
        final QuickActionBar mMenuQA = new QuickActionBar(ActMoment.this);

        QuickAction quickAction;

        if (menuStructDeleteVisible()) {
            quickAction = new QuickAction(this, "id:sdelete", R.drawable.ic_close_circle_blue_48dp, getCustomString(R.string.MENU_STRUCT_DELETE));
            quickAction.setShowSeperator(false);
            mMenuQA.addQuickAction(quickAction);
        }
        if (menuSystemActionsVisible()) {
            if (Controller.get().login_hasUserData() && (MomentApp.getBooleanSetting("GENERAL_ALLOW_DELETE_APPDATA", this))) {
                quickAction = new QuickAction(this, "id:cappdata", R.drawable.ic_close_circle_blue_48dp, getCustomString(R.string.Menu_ClearAppData));
                quickAction.setShowSeperator(false);
                mMenuQA.addQuickAction(quickAction);
            }
        } else {
            if (!(this instanceof ActOverview)) {
                mMenuQA.addQuickAction(new QuickAction(this, "id:sync", R.drawable.ic_autorenew_blue_48dp, getCustomString(R.string.Menu_Sync)));
            }
            try {
                int count = DaoFactory.getInstance().createEntityHistoryDao().getAll("timeStamp desc").size();
                if (count > 0)
                    mMenuQA.addQuickAction(new QuickAction(this, "id:ehist", R.drawable.ic_timetable_blue_48dp, getCustomString(R.string.HISTORY_ENTRIES)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (menuShowResourceSearch()) {
            quickAction = new QuickAction(this, "id:search", R.drawable.ic_magnify_blue_48dp, getCustomString(R.string.Menu_SEARCH));
            quickAction.setShowSeperator(false);
            mMenuQA.addQuickAction(quickAction);
        }
        if (menuOverviewActionsVisible() && MomentApp.getBooleanSetting("GENERAL_ALLOWWRITENFC", this) && NFCHandler.checkNFCSupport(this)) {
            mMenuQA.addQuickAction(new QuickAction(this, "id:nfc", R.drawable.ic_nfc_blue_48dp, getCustomString(R.string.NFC_WRITE)));
        }
        if (menuShowChangePW()&& PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ALLOW_CHANGE_PASSWORD", false)) {
            mMenuQA.addQuickAction(new QuickAction(this, "id:changepw", R.drawable.ic_key_blue_48dp, getCustomString(R.string.T_ChangePassword)));
        }

        // allow to set seperator only if its not the last QuickAction menu item
        quickAction = new QuickAction(this, "id:about", R.drawable.ic_information_blue_48dp, getCustomString(R.string.ABOUTMOMENT) + " " + getCustomString(R.string.APP_NAME));
        quickAction.setShowSeperator(!(menuShowLogout() || menuShowClose()));
        mMenuQA.addQuickAction(quickAction);


        if (menuShowLogout()) {
            quickAction = new QuickAction(this, "id:logout", R.drawable.ic_account_remove_blue_48dp, getCustomString(R.string.Menu_Logout));
            quickAction.setShowSeperator(!menuShowClose());
            mMenuQA.addQuickAction(quickAction);

        }
        if (menuShowClose()) {
            quickAction = new QuickAction(this, "id:close", R.drawable.ic_logout_blue_48dp, getCustomString(R.string.Menu_Close));
            quickAction.setShowSeperator(true);
            mMenuQA.addQuickAction(quickAction);
        }
        try {
            Resource mobileloginResource = ResourceDataHandler.getInstance().getMobileLoginResource();

            boolean isDravaRia = mobileloginResource != null && mobileloginResource.isDravaria();
            if (isDravaRia && this instanceof ActOverview) {

                if (!((MomentApp) getApplication()).isAdminMode()) {
                    quickAction = new QuickAction(this, "id:admin", R.drawable.ic_account_plus_blue_48dp, "Admin Mode");
                    quickAction.setShowSeperator(false);
                    mMenuQA.addQuickAction(quickAction);
                } else {
                    if (!TextUtils.isEmpty(getSettingsGroupName())) {
                        quickAction = new QuickAction(this, "id:adminmodul", R.drawable.ic_account_plus_blue_48dp, "Admin Modul Settings");
                        quickAction.setShowSeperator(false);
                        mMenuQA.addQuickAction(quickAction);
                    }
                    quickAction = new QuickAction(this, "id:dbdump", R.drawable.ic_upload_blue_48dp, "Dump DB");
                    quickAction.setShowSeperator(false);
                    mMenuQA.addQuickAction(quickAction);

                    quickAction = new QuickAction(this, "id:MOSYSINFO", R.drawable.ic_upload_blue_48dp, "Create Mosys Table Info");
                    quickAction.setShowSeperator(false);
                    mMenuQA.addQuickAction(quickAction);
                    quickAction = new QuickAction(this, "id:tests", R.drawable.ic_settings_blue_48dp, "MOMENT Test Suite");
                    quickAction.setShowSeperator(false);
                    mMenuQA.addQuickAction(quickAction);
                    quickAction = new QuickAction(this, "id:admin", R.drawable.ic_account_remove_blue_48dp, "End Admin Mode");
                    quickAction.setShowSeperator(true);
                    mMenuQA.addQuickAction(quickAction);

                }

            } else if (((MomentApp) getApplication()).isAdminMode()&& !TextUtils.isEmpty(getSettingsGroupName())) {
                quickAction = new QuickAction(this, "id:adminmodul", R.drawable.ic_account_plus_blue_48dp, "Admin Modul Settings");
                quickAction.setShowSeperator(false);
                mMenuQA.addQuickAction(quickAction);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            mMenuQA.setAlternateContentView(R.layout.quick_action_bar2);
            mMenuQA.setViewMode(4);

        } else {
            if (!MomentApp.getBooleanSetting("GENERAL_MENU_ALIGN_TOP", this)) {
                mMenuQA.setViewMode(2);
            }
        }

        mMenuQA.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {

                String id = widget.getQuickAction(position).getId();
                handleMenuAction(id);

            }
        });

        mMenuQA.show(v);
    }



}
