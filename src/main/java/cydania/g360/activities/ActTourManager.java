/*
 * Lists tours either for one day or as all open tours, and opens the task screen for a chosen
 * tour. loadTourData starts a TourDataHandler with the current mode and this activity's handler,
 * and message 4 hides the wait dialog and runs showTourView. showTourView builds the list and then
 * calls initHeader to show counts and navigation for the loaded data. The mode field is shared by
 * loading, the adapter and the header. The day-or-open quick menu changes it and reloads from the
 * current time. Results from child screens set needReload and newData, which drive the reload in
 * onResume and the NEWDATA result given back on exit.
 */
package cydania.g360.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.data.task.TourInfo;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.controls.QuickActionWidget.OnQuickActionClickListener;
import cydania.g360.listAdapters.TourListAdapter;
import cydania.g360.logic.datahandler.TourDataHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.broadcast.BroadcastException;
import dravaria.android.aMobis.dualClient.Controller;

import java.util.Date;

public class ActTourManager extends ActMoment {

    /**
     * Tag constant; no code shown here reads it.
     */
    protected static final String ACTTAG = "ACTIVITY";

    public static final int MODE_DAY = 1;
    public static final int MODE_ALL_OPEN = 2;

    /**
     * Holds MODE_DAY or MODE_ALL_OPEN. Each new TourDataHandler gets its value, and the header and
     * list use it to pick day tours or open tours.
     */
    int mode;
    /**
     * Replaced by each load that starts. It also keeps the shown date, which the header and the
     * day navigation read back through getActDate.
     */
    private TourDataHandler tourHandler;
    /**
     * Set only when showTourView finds at least one tour. Until then it stays null, which the
     * sorting code in initHeader checks for.
     */
    private ListView tourList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so any hook the base class runs during creation already
        // sees day mode.
        this.mode = MODE_DAY;
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        // The reload runs before super.onResume and clears the flag, so one NEWDATA result from a
        // child gives one reload.
        if (this.needReload) {
            this.initActivityData();
            this.needReload = false;
        }
        super.onResume();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ((MomentApp) this.getApplication()).setForegroundService(this,
                getText(R.string.OV_TOUR).toString());

        Bundle bundle = null;
        if (data != null) {
            bundle = data.getExtras();
        }

        if (bundle != null) {
            if(bundle.getBoolean("ISEXIT")){
                // ISEXIT from a child closes this screen at once. The early return also skips the
                // base class's result handling.
                onBackPressed();
                return;
            }
            // needReload follows this child's NEWDATA, so onResume reloads the list only when the
            // child reported NEWDATA. newData stays set once any child reported it.
            this.needReload = bundle.getBoolean("NEWDATA");
            this.newData = this.newData || this.needReload;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        // With no new data no result is set, so the caller receives the platform default
        // (RESULT_CANCELED with no data).
        if (this.newData) {
            Intent i = new Intent();
            Bundle b = new Bundle();
            b.putBoolean("NEWDATA", true);
            i.putExtras(b);
            setResult(RESULT_OK, i);
        }
        // finish is called directly instead of super.onBackPressed, so the result set above is
        // kept.
        this.finish();
    }

    @Override
    public Handler getHandler() {
        return this.messageHandler;
    }

    /**
     * Codes 19, 1 and 22 are handled the same way as in the report screen, except that 22 sets no
     * flag here. Code 4 arrives through the handler passed to TourDataHandler in loadTourData.
     */
    private final Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 19) {
                doMomentWebServiceRequest(getHandler(),
                        1, null, false);
            } else if (msg.what == 1) {

                if (PreferenceManager.getDefaultSharedPreferences(ActTourManager.this).getBoolean(
                        "MODULE_FORMS_ACTIVE", true)) {
                    doMomentWebServiceRequest(getHandler(),
                            3, null, false);
                }
            } else if (msg.what == 22) {
                Toast.makeText(ActTourManager.this,
                        R.string.OVFORMS_NEWFORMS,
                        Toast.LENGTH_SHORT).show();
            }  else if (msg.what == 4) {
                // Closes the wait dialog opened by loadTourData before the list is built.
                hideWaitDialog();
                showTourView();
            }
        }
    };

    protected void initGui(int mode) {
        // Each layout is inflated only to take one view from it. setContentView then replaces the
        // content, and the views are added to LLMainBody in the order header1, header2, taskList,
        // which sets their vertical order.
        this.setContentView(R.layout.time_header);
        LinearLayout header1 = (LinearLayout) this
                .findViewById(R.id.LLTimeHeader);

        // The time header is added to the container but stays hidden on this screen.
        header1.setVisibility(View.GONE);

        this.setContentView(R.layout.header);
        LinearLayout header2 = (LinearLayout) this.findViewById(R.id.LLHeader);

        this.setContentView(R.layout.task);
        LinearLayout taskList = (LinearLayout) this
                .findViewById(R.id.LLTaskList);
        this.setContentView(R.layout.layoutcontainer);
        LinearLayout container = (LinearLayout) this
                .findViewById(R.id.LLMainBody);

        container.addView(header1);
        container.addView(header2);
        container.addView(taskList);
    }

    protected void initActivityData() {
        // A reload keeps the date already shown. Only the very first load uses the controller's
        // clock.
        Date actDate;
        if (this.tourHandler != null) {
            actDate = this.tourHandler.getActDate();
        } else {
            actDate = new Date(Controller.get().clock_getCurrentTimeMillis());
        }

        this.loadTourData(actDate);
    }

    private void loadTourData(Date date) {
        // A load only starts when none is running. A date change asked for while a load is still
        // running, such as a second next-day tap, is dropped.
        if (this.tourHandler == null || !this.tourHandler.isRunning()) {
            showWaitDialog(null, true);
            this.tourHandler = new TourDataHandler(this,	this.messageHandler, date, this.mode);
            // The date and mode given to the constructor decide what is loaded, and the results
            // are read later through getLoadedTours.
            this.tourHandler.execute(null, null, null);
        }
    }

    @Override
    protected String getActivityName() {
        return getCustomString(R.string.OV_TOUR);
    }

    @Override
    public void back2Home() {
        this.onBackPressed();
    }

    public void initMenu() {
        ((ImageView) (this.findViewById(R.id.ABImageHome)))
                .setImageResource(R.drawable.ic_home_white_48dp);
        this.findViewById(R.id.LLABHome).setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });


        // The TOURS title shows only in portrait. In landscape the info block is hidden.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.findViewById(R.id.LLABInfo).setVisibility(View.VISIBLE);
            ((TextView) (this.findViewById(R.id.ABInfoText)))
                    .setText((getCustomString(R.string.TOURS)));
            this.findViewById(R.id.ABInfoSubText).setVisibility(View.GONE);
        } else {
            this.findViewById(R.id.LLABInfo).setVisibility(View.GONE);
        }

        // The forms button shows only when FORMS_ADD2HEADER is set (default false), and its title
        // text is then drawn in bold.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                "FORMS_ADD2HEADER", false)) {
            this.findViewById(R.id.LLABAction1).setVisibility(View.VISIBLE);
            ((TextView) (this.findViewById(R.id.ABInfoText)))
                    .setTextAppearance(this, R.style.myTextViewStyleBold);

            this.findViewById(R.id.LLABAction1).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showFormMenu(v);
                        }
                    });
        } else {
            this.findViewById(R.id.LLABAction1).setVisibility(View.GONE);
        }

        // The tour menu button is always visible and opens the day-or-open choice.
        this.findViewById(R.id.LLABAction2).setVisibility(View.VISIBLE);
        this.findViewById(R.id.LLABAction2).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showTourMenu(v);
                    }
                });


        this.findViewById(R.id.LLABOptions).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With GENERAL_SHOW_MENU turned off (default on), the options button asks
                        // for the admin password first, passing 2 to showAdminPWView.
                        if (((PreferenceManager.getDefaultSharedPreferences(
                                ActTourManager.this))
                                .getBoolean(
                                        "GENERAL_SHOW_MENU", true))) {
                            showMenu(v);
                        } else {
                            showAdminPWView(2);
                        }
                    }
                });

        // A failure in the time header is only printed, so the rest of the menu setup already done
        // stays in place.
        try {
            this.initTimeHeader();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called after every list rebuild and after each sort, so it must not depend on what the
     * previous call set. Each mode sets the visibility of both buttons and attaches its own
     * listeners.
     */
    public void initHeader() {
        this.findViewById(R.id.LLHeader).setVisibility(View.VISIBLE);
        this.findViewById(R.id.LLHeaderLine1).setVisibility(View.GONE);
        // The day header starts gone; the tour list fills it here.
        this.findViewById(R.id.LLHeaderMain).setVisibility(View.VISIBLE);
        this.findViewById(R.id.LLHeaderMain).setBackgroundResource(R.color.White);
        ((TextView) this.findViewById(R.id.HeaderInfoText1))
                .setTextAppearance(this,
                        R.style.myTextViewStyleDarkBold);

        // With no handler or no loaded list the tour count stays 0.
        int nrTours = 0;
        if (this.tourHandler != null && this.tourHandler.getLoadedTours(this.mode == MODE_DAY) != null) {
            nrTours = this.tourHandler.getLoadedTours(this.mode == MODE_DAY).size();
        }
        // For example, 3 loaded day tours with 7 task slots give "<TOURS>: 3 <Menu_TaskSimple>:
        // 7". The slot count comes from the day or the open count, depending on the mode.
        String subHeader = getCustomString(R.string.TOURS) + ": " + nrTours + " " + getCustomString(R.string.Menu_TaskSimple) + ": " +
                (this.mode == MODE_DAY ? this.tourHandler.countTaskSlotsForDayTours() : this.tourHandler.countTaskSlotsForOpenTours());
        ((TextView) this.findViewById(R.id.HeaderInfoText2)).setText(subHeader);
        ((TextView) this.findViewById(R.id.HeaderInfoText2))
                .setTextAppearance(this, R.style.myTextViewStyleDark);

        if (this.mode == MODE_DAY) {
            ((TextView) this.findViewById(R.id.HeaderInfoText1))
                    .setText(DateHelpers.getDateFromTime(this.tourHandler.getActDate()
                            .getTime(), 2, this));
            // Made visible again here because open mode hides it.
            this.findViewById(R.id.HeaderButtonNext).setVisibility(View.VISIBLE);

            ((ImageButton) this.findViewById(R.id.HeaderButtonLast))
                    .setImageResource(R.drawable.last);
            ((ImageButton) this.findViewById(R.id.HeaderButtonNext))
                    .setImageResource(R.drawable.ic_chevron_right_blue_24dp);

            this.findViewById(R.id.HeaderButtonLast).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Loads the previous date by passing -1 to addUnitToDate on the date
                            // now shown. The next button below passes +1.
                            Date actTimeRec = DateHelpers.addUnitToDate(
                                    ActTourManager.this.tourHandler.getActDate(),
                                    1, -1);
                            loadTourData(actTimeRec);
                        }
                    });

            this.findViewById(R.id.HeaderButtonNext).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Date actTimeRec = DateHelpers.addUnitToDate(
                                    ActTourManager.this.tourHandler.getActDate(),
                                    1, 1);
                            loadTourData(actTimeRec);
                        }
                    });

            this.findViewById(R.id.LLHeaderInfo).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Date actDate = ActTourManager.this.tourHandler
                                    .getActDate();

                            // Tapping the date goes back to the current date, but only when the
                            // shown date is a different one. This avoids a reload when today is
                            // already shown.
                            int compRes = DateHelpers.compareDate(actDate,
                                    new Date(Controller.get()
                                            .clock_getCurrentTimeMillis()));
                            if (compRes != 0) {
                                loadTourData(new Date(Controller.get()
                                        .clock_getCurrentTimeMillis()));
                            }
                        }
                    });

        } else if (this.mode == MODE_ALL_OPEN) {
            ((TextView) this.findViewById(R.id.HeaderInfoText1))
                    .setText(getCustomString(R.string.TOUR_ACTIVE));

            // The arrow shows the adapter's current sort state: up when isSortAct is true, and
            // down otherwise, including when there is no list yet.
            if (this.tourList != null && this.tourList.getAdapter() != null && ((TourListAdapter) this.tourList.getAdapter()).isSortAct()) {
                ((ImageButton) this.findViewById(R.id.HeaderButtonLast)).setImageResource(R.drawable.up);
            } else {
                ((ImageButton) this.findViewById(R.id.HeaderButtonLast)).setImageResource(R.drawable.down);
            }


            this.findViewById(R.id.HeaderButtonLast).setOnClickListener(
                    new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Sorting flips the adapter's order, and initHeader is called again so
                            // the arrow matches the new state.
                            if (tourList != null && tourList.getAdapter() != null) {
                                ((TourListAdapter) tourList.getAdapter()).sortData();
                                initHeader();
                            }
                        }
                    });

            this.findViewById(R.id.HeaderButtonNext).setVisibility(View.GONE);
        }

        // showTourView calls this method last, so taskListHeader ends up hidden even after
        // showTourView made it visible.
        this.findViewById(R.id.taskListHeader).setVisibility(View.GONE);
    }

    public void showTourView() {
        TourListAdapter adapter = null;
        // Builds an adapter only for a non-empty list. A null or empty result shows the no-data
        // message instead.
        if (this.tourHandler != null && this.tourHandler.getLoadedTours(this.mode == MODE_DAY) != null && this.tourHandler.getLoadedTours(this.mode == MODE_DAY).size() > 0) {
            adapter = new TourListAdapter(
                    this,
                    R.layout.value_list_item,
                    this.tourHandler.getLoadedTours(this.mode == MODE_DAY),
                    this.mode == MODE_ALL_OPEN);


            this.tourList = (ListView) this.findViewById(R.id.taskList);
            this.tourList.setAdapter(adapter);

            // Day lists are sorted once after loading. Open lists keep the adapter's initial order
            // until the user sorts them.
            if (this.mode == MODE_DAY) {
                ((TourListAdapter) this.tourList.getAdapter()).sortData();
            }

            tourList.setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapter, View view,
                                        final int position, long id) {
                    TourInfo selectedItem;
                    try {
                        selectedItem = ((TourListAdapter) tourList.getAdapter()).getItem(position);
                        Intent intent = new Intent(ActTourManager.this,
                                ActTaskManager.class);
                        Bundle bundle = new Bundle();
                        // For a real tour the task screen gets the tour id in SHOWFINISHED. An
                        // entry without a tour gets the empty GUID plus the shown date in
                        // milliseconds under DATE.
                        if (selectedItem.getTour() != null) {
                            bundle.putSerializable(
                                    "SHOWFINISHED", selectedItem
                                            .getTour().getId());
                        } else {
                            bundle.putSerializable(
                                    "SHOWFINISHED",
                                    EntityHelper.GUID_EMPTY);
                            bundle.putLong("DATE",
                                    ActTourManager.this.tourHandler
                                            .getActDate().getTime());
                        }
                        intent.putExtras(bundle);
                        // The receiver stays off while the task screen (request 28) is open, and
                        // onResume registers it again.
                        ActTourManager.this.unregisterAppReceiver();
                        startActivityForResult(intent,
                                28);
                    } catch (Exception e) {
                        // Any error while opening the task screen is only printed, and the list
                        // stays as it is.
                        e.printStackTrace();
                    }
                }
            });

            // These lines run only when tours were found. The else branch hides the list and shows
            // the empty-state text and icon.
            this.findViewById(R.id.taskListHeader).setVisibility(View.VISIBLE);
            this.findViewById(R.id.taskList).setVisibility(View.VISIBLE);

            this.findViewById(R.id.LLTaskBodyInfo).setVisibility(View.GONE);
        } else {
            ((TextView) this.findViewById(R.id.TaskBodyText))
                    .setText(getCustomString(R.string.TOUR_NODATA));
            this.findViewById(R.id.LLTaskBodyInfo).setVisibility(View.VISIBLE);
            ((ImageView) this.findViewById(R.id.TaskBodyImage))
                    .setImageResource(R.drawable.ic_truck_blue_48dp);
            this.findViewById(R.id.taskList).setVisibility(View.GONE);
        }
        // Runs in both branches, so the header counts always match the data just shown.
        this.initHeader();
    }

    public void showTourMenu(View view) {
        QuickActionBar bar = new QuickActionBar(this);

        QuickAction quickAction = new QuickAction(this, "id:day", R.drawable.ic_numeric_1_box_blue_48dp, getCustomString(R.string.TASK_VIEW_DAY));
        quickAction.setShowSeperator(false);
        bar.addQuickAction(quickAction);
        quickAction = new QuickAction(this, "id:options", R.drawable.ic_pencil_blue_48dp, getCustomString(R.string.TOUR_ACTIVE));
        quickAction.setShowSeperator(true);
        bar.addQuickAction(quickAction);
        quickAction = new QuickAction(this, "id:back", R.drawable.ic_arrow_left_bold_circle_blue_48dp, getCustomString(R.string.Menu_Back));
        quickAction.setShowSeperator(false);
        bar.addQuickAction(quickAction);
        // Landscape uses the alternate bar layout with view mode 4. Portrait switches to mode 2
        // only when GENERAL_MENU_ALIGN_TOP is turned off (default on).
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bar.setAlternateContentView(R.layout.quick_action_bar2);
            bar.setViewMode(4);
        } else if (!PreferenceManager
                .getDefaultSharedPreferences(this)
                .getBoolean(
                        "GENERAL_MENU_ALIGN_TOP",
                        true)) {
            bar.setViewMode(2);
        }
        bar.show(view);
        bar.setOnQuickActionClickListener(new OnQuickActionClickListener() {
            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {
                String id = widget.getQuickAction(position).getId();
                // Choosing the mode already active does nothing. A real switch reloads from the
                // current time, so open tours are not tied to the day shown before. The back entry
                // has no action here.
                if (id.equals("id:day") && mode != MODE_DAY) {
                    mode = MODE_DAY;
                    loadTourData(new Date(Controller.get().clock_getCurrentTimeMillis()));
                } else if (id.equals("id:options") && mode != MODE_ALL_OPEN) {
                    mode = MODE_ALL_OPEN;
                    loadTourData(new Date(Controller.get().clock_getCurrentTimeMillis()));
                }
            }
        });
    }

    public void showFormMenu(View view) {
        QuickActionBar bar = new QuickActionBar(this);

        QuickAction quickAction = new QuickAction(this, "id:new",
                R.drawable.ic_calendar_plus_blue_48dp,
                getCustomString(R.string.MENU_NEW));
        quickAction.setShowSeperator(false);
        bar.addQuickAction(quickAction);

        quickAction = new QuickAction(this, "id:edit",
                R.drawable.ic_clipboard_text_blue_48dp,
                getCustomString(R.string.OVFORMS_OPEN));
        quickAction.setShowSeperator(false);
        bar.addQuickAction(quickAction);

        quickAction = new QuickAction(this, "id:finish",
                R.drawable.ic_file_check_blue_48dp,
                getCustomString(R.string.OVFORMS_GROUPFINISHED));
        quickAction.setShowSeperator(true);
        bar.addQuickAction(quickAction);

        quickAction = new QuickAction(this, "id:back",
                R.drawable.ic_arrow_left_bold_circle_blue_48dp,
                getCustomString(R.string.Menu_Back));
        quickAction.setShowSeperator(false);
        bar.addQuickAction(quickAction);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            bar.setAlternateContentView(R.layout.quick_action_bar2);
            bar.setViewMode(4);
        } else if (!PreferenceManager
                .getDefaultSharedPreferences(this)
                .getBoolean(
                        "GENERAL_MENU_ALIGN_TOP",
                        true)) {
            bar.setViewMode(2);
        }

        bar.show(view);

        bar.setOnQuickActionClickListener(new OnQuickActionClickListener() {
            @Override
            public void onQuickActionClicked(QuickActionWidget widget,
                                             int position) {
                String id = widget.getQuickAction(position).getId();
                // The three entries map to form modes 0, 1 and 2, which showFormRecording sends as
                // the FORMS extra. The back entry is ignored.
                if (id.equals("id:new")) {
                    ActTourManager.this.showFormRecording(0);
                } else if (id.equals("id:edit")) {
                    ActTourManager.this.showFormRecording(1);
                } else if (id.equals("id:finish")) {
                    ActTourManager.this.showFormRecording(2);
                }
            }
        });
    }

    /**
     * The parameter hides the mode field, so opening forms never changes the tour list mode.
     */
    public void showFormRecording(int mode) {

        // The receiver stays off while forms (request 15) are open, and onResume registers it
        // again.
        this.unregisterAppReceiver();
        Intent forms = new Intent(this, ActForms.class);
        forms.putExtra("FORMS", mode);
        this.startActivityForResult(forms,
                15);
    }

    public void actionSync(int guiType, int actType, Bundle bundle)
            throws BroadcastException {

        // Only the combination of GUI type 101 and action type 4 is inspected. Every other sync
        // callback is ignored.
        if (guiType == 101
                && actType == 4) {

            String errMessage = null;

            if (bundle != null) {
                errMessage = bundle.getString("error");
            }

            // A timeout or EOF in the error text starts a full sync, but only while the network is
            // not marked down. For example, "java.net.SocketTimeoutException: timeout" with the
            // network up calls doSync. A null bundle or empty text does nothing.
            if (!TextUtils.isEmpty(errMessage)
                    && (errMessage
                    .contains("java.net.SocketTimeoutException") || errMessage
                    .contains("java.io.EOFException"))
                    && !(((MomentApp) ActTourManager.this
                    .getApplication())).isNetworkDown()) {
                ((MomentApp) getApplication()).doSync();
                Log.i("MOSYS", "MOSYS SOCKET EXCEPTION FOUND - NEED RESYNC!");
            }
        }
    }

    public void showOverview() {
        // Opens the overview screen and closes this one, so back from the overview does not come
        // back here.
        this.startActivity(new Intent(this, ActOverview.class));
        finish();
    }



    @Override
    protected String getSettingsGroupName() {
        // Groups this screen's settings under the name TOUR.
        return "TOUR";
    }

    @Override
    public void newDataForTypeClick(int type) {}

}
