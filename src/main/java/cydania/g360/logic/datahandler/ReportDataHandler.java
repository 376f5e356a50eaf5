/*
 * Loads one user's reportable states in the background and answers per-day questions about them:
 * which states touch a day, how many there are, and how long they last. It also builds a
 * quick-action menu that opens or requests a PDF report for a resource. The flow is: the
 * constructor, then an optional setModel, then execute. doInBackground fills the states list
 * through the DAOs, and onPostExecute sends message 4 to the caller's handler. Instance queries
 * read that list, so they must only run after loading has finished. The static helpers work only
 * on the MState lists passed to them.
 */
package cydania.g360.logic.datahandler;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.config.MomentConfig;
import cydania.g360.data.project.ProjectTimeEntry;
import cydania.g360.data.state.MState;
import cydania.g360.data.state.StateDescription;
import cydania.g360.data.state.StateInfo;
import cydania.g360.data.state.StateModel;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.dualClient.Controller;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * No parameters, progress or result are passed through AsyncTask; the loaded data stays in the
 * states field.
 */
public class ReportDataHandler extends AsyncTask<Void, Void, Void> {

    /**
     * Only MODE_REPORT_ALL is handled by loadReportData; any other mode logs an error and leaves
     * states null.
     */
    public final static int MODE_REPORT_ALL = 0;
    public final static int MODE_REPORT_SESSION = 1;

    /**
     * These period codes are passed to DateHelpers.getDateFileName to build the date part of a
     * report file name.
     */
    public static final int MODE_WEEK = 7;
    public static final int MODE_CURRENT_MONTH = 8;
    public static final int MODE_LAST_MONTH = 9;

    private static final String TAG = "REPORTHANDLER";
    private Context context;
    /**
     * The constructor always overwrites this default with its mode argument.
     */
    private int mode = MODE_REPORT_ALL;


    /**
     * Stays null until loadReportData runs in MODE_REPORT_ALL, so iterating it earlier throws
     * NullPointerException.
     */
    private List<StateInfo> states;

    private UUID userId;
    /**
     * Read from the REPORT_DAYS preference, with 7 if unset; this class only hands it out through
     * the getter.
     */
    private int reportRetention;

    /**
     * May be null; when set, it receives message 4 once loading ends.
     */
    private Handler messageHandler;

    /**
     * When set, this model is used for every state instead of a per-state lookup, and
     * getStateGroups returns its recording types.
     */
    private StateModel model;

    /**
     * Reads shared preferences on the calling thread before the task runs.
     */
    public ReportDataHandler(Context context, UUID userId, int mode, Handler callback) {
        super();
        this.context = context;
        this.userId = userId;
        this.mode = mode;
        this.messageHandler = callback;
        this.reportRetention = PreferenceManager.getDefaultSharedPreferences(context).getInt("REPORT_DAYS", 7);
    }

    /**
     * Same menu with no dismiss notification.
     */
    public static void showReportMenu(ActMoment activity, UUID r_Oid, View v) {
        showReportMenu(activity, r_Oid, v, null);
    }

    /**
     * The bar shows a non-clickable label row followed by week, month and older entries; the
     * inactivity timer is refreshed before the menu opens.
     */
    static void showReportMenu(final ActMoment activity, final UUID r_Oid, final View v, final Handler dismissHandler) {
        ((MomentApp) activity.getApplication()).getNotificationHandler().refreshInactivityTimer();
        QuickActionBar bar = new QuickActionBar(activity);

        QuickAction labelAction = new QuickAction(activity, "id:label", R.drawable.ic_upload_blue_48dp, ActMoment.getCustomString(activity, R.string.REPORT_OPTIONS));
        labelAction.setInfoStyle(true);
        labelAction.setShowSeperator(true);
        labelAction.setClickable(false);
        bar.addQuickAction(labelAction);

        QuickAction weekAction = new QuickAction(activity, "id:week", R.drawable.ic_numeric_7_box_blue_48dp, R.string.CURRENTWEEK);
        weekAction.setShowSeperator(false);
        bar.addQuickAction(weekAction);

        QuickAction monthAction = new QuickAction(activity, "id:month", R.drawable.ic_calendar_today_blue_48dp, R.string.CURRENTMONTH);
        monthAction.setShowSeperator(false);
        bar.addQuickAction(monthAction);

        QuickAction laterAction = new QuickAction(activity, "id:later", R.drawable.ic_calendar_today_blue_48dp, R.string.OLDER);
        laterAction.setShowSeperator(true);
        bar.addQuickAction(laterAction);

        bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {
                // For week and month the range ends now; only the "id:later" branch replaces this
                // with the last day of the previous month.
                long endTime = Controller.get().clock_getCurrentTimeMillis();
                String id = widget.getQuickAction(position).getId();
                String dateFileName;
                long startTime;
                // Example: "id:week" sets startTime to the day start of the first day of the
                // current week and uses MODE_WEEK for the name; an unknown id gives startTime 0
                // and an empty date part.
                switch (id) {
                    case "id:later":
                        startTime = DateHelpers.getDayStartDatePreviousMonth(new Date(Controller.get().clock_getCurrentTimeMillis()));
                        endTime = DateHelpers.getDayLastDatePreviousMonth(new Date(Controller.get().clock_getCurrentTimeMillis()));
                        dateFileName = DateHelpers.getDateFileName(MODE_LAST_MONTH, startTime);
                        break;
                    case "id:month":
                        startTime = DateHelpers.getDayStartDate(DateHelpers.getFirstDayOfMonth(new Date(Controller.get().clock_getCurrentTimeMillis())).getTime());
                        dateFileName = DateHelpers.getDateFileName(MODE_CURRENT_MONTH, startTime);
                        break;
                    case "id:week":
                        startTime = DateHelpers.getDayStartDate(DateHelpers.getFirstDayOfWeek(new Date(Controller.get().clock_getCurrentTimeMillis())).getTime());
                        dateFileName = DateHelpers.getDateFileName(MODE_WEEK, startTime);
                        break;
                    default:
                        startTime = 0L;
                        dateFileName = "";
                        break;
                }
                // A click whose title matches the Menu_Back string does nothing.
                if (!widget.getQuickAction(position).getmTitle().equals(ActMoment.getCustomString(activity, R.string.Menu_Back))) {
                    // Name is prefix for report type 3, then the date part, "_", the resource name
                    // with whitespace turned into underscores, then ".pdf"; a resource "Team A"
                    // ends in "_Team_A.pdf".
                    String fileName = FileDataHandler.getPrefixForReportType(3) + dateFileName + "_"
                            + ResourceDataHandler.getInstance().getResourceInAllLoadedResources(r_Oid).getName().replaceAll("\\s", "_") + ".pdf";
                    // Reports are looked up under MOMENT/reports on external storage, so a file
                    // downloaded earlier is reused.
                    String filePath = Environment.getExternalStorageDirectory() + "/MOMENT/reports/" + fileName;
                    // an already downloaded report is shown directly, otherwise it is requested
                    if (new File(filePath).exists()) {
                        // The bundle carries the same keys and report type 3 that the request path
                        // hands to handleReportRequest.
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("SINGLEGUID", r_Oid);
                        bundle.putString("VALUE", fileName);
                        activity.handleReportRequest(bundle, 3, v);
                    } else if (!fileName.equals("")) {
                        // The file is not on disk, so it is requested from the service for the
                        // chosen start and end times.
                        ReportDataHandler.loadReport(activity, r_Oid, v, startTime, endTime, fileName);
                    }
                }
            }
        });
        // Message 52 tells the optional dismiss handler the menu closed, whether or not an entry
        // was chosen.
        bar.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissHandler != null) {
                    dismissHandler.sendEmptyMessage(52);
                }
            }
        });
        // The popup is anchored to the view that was tapped.
        bar.show(v);
    }

    /**
     * Shows a wait dialog, sends the request through MomentApp with a reply handler, then turns
     * off the team context timer until a reply arrives. The no-argument Handler binds to the
     * calling thread's Looper, so this must be called from a thread that has one, such as the UI
     * thread.
     */
    private static void loadReport(final ActMoment activity, UUID r_Oid, final View v, long startTime, long endTime, String fileName) {
        activity.showWaitDialog(ActMoment.getCustomString(activity, R.string.REPORT_REQUEST_ACTIVE), true);
        Handler reportHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    // Message 28 means success: its data bundle is passed on as report type 3 and
                    // a success toast is shown.
                    if (msg.what == 28) {
                        activity.hideWaitDialog();
                        activity.handleReportRequest(msg.getData(), 3, v);
                        Toast.makeText(activity, ActMoment.getCustomString(activity, R.string.REPORT_REQUEST_OK), Toast.LENGTH_SHORT).show();
                    } else if (msg.what == 29) {
                        activity.hideWaitDialog();
                        Toast.makeText(activity, ActMoment.getCustomString(activity, R.string.REPORT_REQUEST_NOK), Toast.LENGTH_SHORT).show();
                    }
                    ((MomentApp) activity.getApplication()).getNotificationHandler().setCheckTeamContextTimer(true);
                    // Any reply, including codes other than 28 and 29, also turns the team context
                    // timer back on and counts as user interaction.
                    activity.onUserInteraction();
                } catch (Exception e) {
                    // Errors while handling the reply are only printed, so the dialog may stay
                    // open if hiding it fails.
                    e.printStackTrace();
                }
            }
        };
        ((MomentApp) activity.getApplication()).doMomentServiceReportRequest(reportHandler, r_Oid, startTime, endTime, fileName);
        ((MomentApp) activity.getApplication()).getNotificationHandler().setCheckTeamContextTimer(false);
    }

    /**
     * Must be called before execute, because loadReportData reads this field on the background
     * thread.
     */
    public void setModel(StateModel model) {
        this.model = model;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Runs the database queries off the UI thread.
        loadReportData();
        return null;
    }


    @Override
    protected void onPostExecute(Void result) {
        // Runs on the UI thread and signals completion with code 4 even if the mode was
        // unsupported and nothing was loaded.
        super.onPostExecute(result);
        if (messageHandler != null) {
            messageHandler.sendEmptyMessage(4);
        }
    }

    /**
     * Builds a fresh states list from all of the user's states, keeping only those whose
     * description is marked to be reported.
     */
    private void loadReportData() {
        long start = System.currentTimeMillis();
        if (mode == MODE_REPORT_ALL) {
            List<MState> userStates = DaoFactory.getInstance().createStateDao().getUserStates(userId);
            this.states = new ArrayList<>();

            StateDescription stateDescription;
            for (MState s : userStates) {
                // Without a fixed model, each state's model is looked up by its description id; a
                // missing model or description drops the state.
                StateModel model = this.model == null ? StateMachineHandler.getInstance().getStateModelForStateDescriptionId(s.getStateDescriptionId()) : this.model;
                stateDescription = model != null ? model.getStateDescriptionById(s.getStateDescriptionId()) : null;
                if (stateDescription != null && stateDescription.isShouldBeReported()) {
                    StateInfo stateInfo = new StateInfo(s);
                    // Casts the context to ActMoment, so this task must be built with that
                    // activity as its context.
                    stateInfo.setName(stateDescription.getName((ActMoment) context));
                    stateInfo.setModelObjectId(model.getObjectId());
                    // The recording type becomes the state group; group 2 is left out of
                    // working-time sums elsewhere in this class.
                    stateInfo.setStateGroupType(stateDescription.getRecordingType());
                    states.add(stateInfo);
                }
            }

            Logger.info("STATES LOADED FOR REPORT: " + states.size() + " DURATION: " + (System.currentTimeMillis() - start));

            // When project time is recorded, each kept state gets its project time entry, with the
            // activity and project resolved by id when set. This costs one or more queries per
            // state.
            if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PROJECTTIME_INTIMERECORDING", false)) {
                for(StateInfo stateInfo: states){
                    ProjectTimeEntry ti = DaoFactory.getInstance().createProjectTimeEntryDao().getProjectTimeEntryForStateId(stateInfo.getState().getId());
                    if(ti != null){
                        if(ti.getA_oid() != null) ti.setAcitvity(DaoFactory.getInstance().createActivityDao().getById(ti.getA_oid()));
                        if(ti.getP_oid() != null) ti.setProject(DaoFactory.getInstance().createProjectDao().getById(ti.getP_oid()));
                        stateInfo.setEntry(ti);
                    }
                }
            }
        } else {
            Logger.error("MODE " + mode + " NOT SUPPORTED!");
        }

    }
	public int getReportRetention() {
		return reportRetention;
	}


    /**
     * A state that spans several of the given days is counted once for each of those days; a
     * Monday-to-Wednesday state counts 3 over a full week.
     */
    public int calculateStatesInCalendarWeek(List<Date> days) {
        int stateCount = 0;
        for (Date d : days) {
            List<StateInfo> statesForDay = getReportDataOnDate(d);
            stateCount += statesForDay.size();
        }
        return stateCount;
    }

    /**
     * For each day, states of group 2 are removed before summing. Removing them is harmless
     * because getReportDataOnDate returns a new list on every call.
     */
    public long calculateDurationInCalendarWeek(List<Date> days) {
        long durationSum = 0;

        for (Date date : days) {
            List<StateInfo> reportDataOnDate = getReportDataOnDate(date);
            List<StateInfo> beakList = new ArrayList<>();
            for (StateInfo si : reportDataOnDate) {
                if (si.getStateGroupType() == 2) {
                    beakList.add(si);
                }

            }
            reportDataOnDate.removeAll(beakList);
            // The configured time mode decides whether the daily sum is truncated to minutes or
            // seconds.
            long durationOnDatePause = calculateDurationOnDate(reportDataOnDate, MomentConfig.getTimeModeForSetting(context), date);

            durationSum += durationOnDatePause;
        }
        return durationSum;

    }

    /**
     * Uses the user-corrected begin or end when non-zero, otherwise the recorded one. A state with
     * no recorded end is treated as running until now unless the user set an end.
     */
    public List<StateInfo> getReportDataOnDate(Date date) {
        List<StateInfo> result = new ArrayList<>();

        for (StateInfo si : states) {
            MState s = si.getState();
            Date begin = null;
            Date end = null;
            begin = s.getBeginTimeUser() != 0 ? new Date(s.getBeginTimeUser()) : new Date(s.getBeginTime());
            if(s.getEndTime() == 0){
                end = s.getEndTimeUser() != 0 ? new Date(s.getEndTimeUser()) : new Date(Controller.get().clock_getCurrentTimeMillis());
            } else {
                end = s.getEndTimeUser() != 0 ? new Date(s.getEndTimeUser()) : new Date(s.getEndTime());
            }

            // A state matches when compareDate reports its begin or end equal to the date, or when
            // it begins before the date and ends after it.
            if (DateHelpers.compareDate(date, begin) == 0 || DateHelpers.compareDate(date, end) == 0 || (DateHelpers.compareDate(begin, date) < 0 && DateHelpers.compareDate(end, date) > 0)) {
                result.add(si);
            }
        }
        return result;
    }

    /**
     * A stateModelId of -1 keeps states of every model, and a null list gives an empty result.
     * Otherwise it uses the same begin, end and match rules as the instance version.
     */
    public static List<MState> getReportDataOnDate(Date date, List<MState> states, int stateModelId) {
        List<MState> result = new ArrayList<>();

        if (states != null) {
            for (MState s : states) {
                if(stateModelId != -1 && s.getModelId() != stateModelId){
                    continue;
                }
                Date begin = null;
                Date end = null;
                begin = s.getBeginTimeUser() != 0 ? new Date(s.getBeginTimeUser()) : new Date(s.getBeginTime());
                if(s.getEndTime() == 0){
                    end = s.getEndTimeUser() != 0 ? new Date(s.getEndTimeUser()) : new Date(Controller.get().clock_getCurrentTimeMillis());
                } else {
                    end = s.getEndTimeUser() != 0 ? new Date(s.getEndTimeUser()) : new Date(s.getEndTime());
                }

                if (DateHelpers.compareDate(date, begin) == 0 || DateHelpers.compareDate(date, end) == 0 || (DateHelpers.compareDate(begin, date) < 0 && DateHelpers.compareDate(end, date) > 0)) {
                    result.add(s);
                }
            }
        }

        return result;
    }

    /**
     * Returns the part of one state that falls on date; states that do not touch the date give 0.
     */
    public static long calculateStateDurationMillisOnDate(MState state, Date date, int timemode) {
        long durationSum = 0;

        long begin = state.getBeginTimeUser() != 0 ? state.getBeginTimeUser() : state.getBeginTime();
        long end = state.getEndTimeUser() != 0 ? state.getEndTimeUser() : state.getEndTime();

        // An open state, with both ends 0, runs until the current clock time.
        end = end == 0 ? Controller.get().clock_getCurrentTimeMillis() : end;

        // time mode 5 truncates to minutes, time mode 4 to seconds
        begin = timemode == 5 ? begin / 60000L * 60000L : timemode == 4 ? begin / 1000L * 1000L : begin;
        end = timemode == 5 ? end / 60000L * 60000L : timemode == 4 ? end / 1000L * 1000L : end;
        if (end != 0 && (DateHelpers.compareDate(new Date(begin), date) == 0 || DateHelpers.compareDate(new Date(end), date) == 0
                || (DateHelpers.compareDate(new Date(begin), date) < 0 && DateHelpers.compareDate(new Date(end), date) > 0))) {

            // A state that began on an earlier day is cut to midnight of date. The cut value is
            // truncated to seconds in every mode except 5, which truncates to minutes.
            if (DateHelpers.compareDate(new Date(begin), date) < 0) {
                Date d = new Date(date.getTime());
                d.setHours(0);
                d.setMinutes(0);
                d.setSeconds(0);
                begin = d.getTime();
                begin = timemode == 5 ? begin / 60000L * 60000L : begin / 1000L * 1000L;

            }

            // A state ending after date is cut at the next midnight. Example: 22:00 the day before
            // to 02:00 on date gives begin 00:00, end 02:00, so 7,200,000 ms.
            if (DateHelpers.compareDate(new Date(end), date) > 0) {
                Date d = new Date(date.getTime() + 86400000L);
                d.setHours(0);
                d.setMinutes(0);
                d.setSeconds(0);
                end = timemode == 5 ? d.getTime() / 60000L * 60000L : d.getTime() / 1000L * 1000L;
            }
            durationSum += end - begin;
        }
        return durationSum;

    }

    /**
     * Only states with no parent, or the empty GUID as parent, are added, so child states never
     * add to the sum. Unlike the static version, begin is cut to date's own time rather than to
     * its midnight.
     */
    public long calculateDurationOnDate(List<StateInfo> states, int timemode, Date date) {

        long durationSum = 0;
        for (StateInfo si : states) {
            MState s = si.getState();

            if (s.getParentState() == null || s.getParentState().equals(EntityHelper.GUID_EMPTY)) {
                Date begin = null;
                Date end = null;
                begin = s.getBeginTimeUser() != 0 ? new Date(s.getBeginTimeUser()) : new Date(s.getBeginTime());
                end = s.getEndTimeUser() != 0 ? new Date(s.getEndTimeUser()) : new Date(s.getEndTime());

                long beginMillis = s.getBeginTimeUser() != 0 ? s.getBeginTimeUser() : s.getBeginTime();
                long endMillis = s.getEndTimeUser() != 0 ? s.getEndTimeUser() : s.getEndTime();

                beginMillis = timemode == 5 ? beginMillis / 60000L * 60000L : timemode == 4 ? beginMillis / 1000L * 1000L : beginMillis;
                endMillis = timemode == 5 ? endMillis / 60000L * 60000L : timemode == 4 ? endMillis / 1000L * 1000L : endMillis;

                // A begin before date is replaced by date's time, truncated to minutes in mode 5
                // and to seconds otherwise.
                if (begin.before(date)) {
                    beginMillis = timemode == 5 ? date.getTime() / 60000L * 60000L : date.getTime() / 1000L * 1000L;
                }

                // The end is cut to date plus 24 hours when the recorded end lies beyond that, or
                // when the state is open and date is before today.
                if ((endMillis != 0 && end.after(new Date(date.getTime() + 86400000L)))
                        || (endMillis == 0 && DateHelpers.compareDate(date, new Date(Controller.get().clock_getCurrentTimeMillis())) < 0)) {
                    Date d = new Date(date.getTime() + 86400000L);
                    endMillis = timemode == 5 ? d.getTime() / 60000L * 60000L : d.getTime() / 1000L * 1000L;
                } else if (endMillis == 0 && DateHelpers.compareDate(date, new Date(Controller.get().clock_getCurrentTimeMillis())) == 0) {
                    long now = Controller.get().clock_getCurrentTimeMillis();
                    endMillis = timemode == 5 ? now / 60000L * 60000L : now / 1000L * 1000L;
                }

                long dur = (endMillis - beginMillis);
                durationSum += dur;
                // Logs each state's share in whole minutes and the running total in milliseconds.
                Log.i("DURATION", " DUR FOR STATE: " + s.getId() + " DUR: " + (dur / 60000) + " TOTAL DUR: " + (durationSum));
            }
        }

        return durationSum;
    }

    /**
     * Static variant for raw MStates. Here an open end is replaced by now before truncation, and
     * clipping uses midnight of date and of the next day.
     */
    public static long calculateDurationOnDate(Date date, List<MState> states, int timemode) {

        long durationSum = 0;
        for (MState s : states) {
            if (s.getParentState() == null || s.getParentState().equals(EntityHelper.GUID_EMPTY)) {
                Date begin = null;
                Date end = null;
                begin = s.getBeginTimeUser() != 0 ? new Date(s.getBeginTimeUser()) : new Date(s.getBeginTime());
                end = s.getEndTimeUser() != 0 ? new Date(s.getEndTimeUser()) : s.getEndTime() != 0 ? new Date(s.getEndTime()) : new Date(Controller.get().clock_getCurrentTimeMillis());

                long beginMillis = s.getBeginTimeUser() != 0 ? s.getBeginTimeUser() : s.getBeginTime();
                long endMillis = s.getEndTimeUser() != 0 ? s.getEndTimeUser() : s.getEndTime();

                endMillis = endMillis == 0 ? Controller.get().clock_getCurrentTimeMillis() : endMillis;

                beginMillis = timemode == 5 ? beginMillis / 60000L * 60000L : timemode == 4 ? beginMillis / 1000L * 1000L : beginMillis;
                endMillis = timemode == 5 ? endMillis / 60000L * 60000L : timemode == 4 ? endMillis / 1000L * 1000L : endMillis;

                // A state that began on an earlier day starts at 00:00 of date for this sum.
                if (DateHelpers.compareDate(begin, date) < 0) {
                    Date d = new Date(date.getTime());
                    d.setHours(0);
                    d.setMinutes(0);
                    d.setSeconds(0);
                    beginMillis = d.getTime();

                    beginMillis = timemode == 5 ? beginMillis / 60000L * 60000L : beginMillis / 1000L * 1000L;
                }

                // Because && binds tighter than ||, the end is cut to the next midnight whenever
                // the end date compares after date.
                if (endMillis == 0 && DateHelpers.compareDate(date, new Date(Controller.get().clock_getCurrentTimeMillis())) > 0 || DateHelpers.compareDate(end, date) > 0) {
                    Date d = new Date(date.getTime() + 86400000L);
                    d.setHours(0);
                    d.setMinutes(0);
                    d.setSeconds(0);
                    endMillis = timemode == 5 ? d.getTime() / 60000L * 60000L : d.getTime() / 1000L * 1000L;
                } else if (endMillis == 0 && DateHelpers.compareDate(date, new Date(Controller.get().clock_getCurrentTimeMillis())) == 0) {
                    endMillis = Controller.get().clock_getCurrentTimeMillis();
                    endMillis = timemode == 5 ? endMillis / 60000L * 60000L : timemode == 4 ? endMillis / 1000L * 1000L : endMillis;
                }

                durationSum += endMillis - beginMillis;
            }
        }
        return durationSum;
    }


    /**
     * Keeps states whose description in stateModel has the given recording type and sums them with
     * time mode 5, in whole minutes. A null model gives 0.
     */
    public static long calculateDurationInStateGroup(Date date, List<MState> states, StateModel stateModel, int stateGroupType) {
        List<MState> stateGroup = new ArrayList<>();
        for (MState s : states) {
            if (stateModel != null && stateModel.getStateDescriptionById(s.getStateDescriptionId()) != null && stateModel.getStateDescriptionById(s.getStateDescriptionId()).getRecordingType() == stateGroupType) {
                stateGroup.add(s);
            }
        }
        long duration = calculateDurationOnDate(date, stateGroup, 5);
        return duration;
    }

    /**
     * Without a model, collects the distinct non-zero group types in the order the states were
     * loaded.
     */
    public List<Integer> getStateGroups() {
        if (model != null) {
            return model.getAvailableRecordingTypesInModel();
        }
        List<Integer> availableStateTypes = new ArrayList<>();
        for (StateInfo si : states) {
            if (si.getStateGroupType() == 0 || availableStateTypes.contains(si.getStateGroupType())) continue;
            availableStateTypes.add(si.getStateGroupType());
        }
        return availableStateTypes;
    }

    /**
     * Adds one footer row per group that has states on day, showing the state count and the time
     * spent. It then adds a working-time total row, which leaves out group 2.
     */
    public void paintStateGroupInfo(Date day, LinearLayout container) {
        List<StateInfo> statesInStateGroup;
        long totalSum = 0;
        int totalCount = 0;
        int stateGroupCount = 0;

        for (Integer res : getStateGroups()) {
            statesInStateGroup = getStatesInStateGroupOnDate(res, day);
            if (statesInStateGroup == null || statesInStateGroup.size() <= 0) {
                continue;
            }
            long duration = 0;
            for (StateInfo st : statesInStateGroup) {
                // Uses per-state clipping, so child states count here too, unlike
                // calculateDurationOnDate.
                duration = duration + calculateStateDurationMillisOnDate(st.getState(), day, MomentConfig.getTimeModeForSetting(context));
            }
            // Group 2 gets its own row but is kept out of totalSum, totalCount and the group
            // count.
            if (res != 2) {
                totalSum += duration;
                stateGroupCount++;
                totalCount = totalCount + statesInStateGroup.size();
            }

            // Each row is inflated from report_footeritem without being attached, then added after
            // a divider.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            RelativeLayout rmain = (RelativeLayout) inflater.inflate(R.layout.report_footeritem, container,
                    false);
            rmain.setBackgroundResource(StateDescription.getBackGroundColorForRecordingType(res, false));

            ((TextView) rmain.findViewById(R.id.RFStateText)).setText(StateDescription.getRecordingTypeName(context, res) + ": " + statesInStateGroup.size());
            ((TextView) rmain.findViewById(R.id.RFStateText)).setTextAppearance(context, R.style.myTextViewStyle);

            ((TextView) rmain.findViewById(R.id.RFTotalText)).setText(DateHelpers.getDurationStringFromMillis(duration, MomentConfig.getTimeModeForSetting(context), PreferenceManager.getDefaultSharedPreferences(context).getString("STATE_TIMESTRINGS", "d;h;m;s")));
            ((TextView) rmain.findViewById(R.id.RFTotalText)).setTextAppearance(context, R.style.myTextViewStyle);

            ((ImageView) rmain.findViewById(R.id.RFImageStates)).setImageResource(StateDescription.getIconWhiteForRecordingType(res));
            ((ImageView) rmain.findViewById(R.id.RFImageTotal)).setImageResource(R.drawable.ic_clock_white_18dp);

            // Each group row is preceded by a 2-unit black divider.
            container.addView(ViewHelpers.createDividerLayout(context, R.color.Black, 2));
            container.addView(rmain);

        }
        // The total row appears unless exactly one counted group was found. Groups 1 and 3 give a
        // total row, groups 1 and 2 do not, and no groups at all still adds a zero total row.
        if (stateGroupCount != 1) {
            RelativeLayout rmain = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.report_footeritem, container,
                    false);

            ((TextView) rmain.findViewById(R.id.RFTotalText)).setText(DateHelpers.getDurationStringFromMillis(totalSum, MomentConfig.getTimeModeForSetting(context), PreferenceManager.getDefaultSharedPreferences(context).getString("STATE_TIMESTRINGS", "d;h;m;s")));
            ((TextView) rmain.findViewById(R.id.RFTotalText)).setTextAppearance(context, R.style.myTextViewStyleDarkBold);
            ((TextView) rmain.findViewById(R.id.RFStateText)).setText(ActMoment.getCustomString(context, R.string.T_WorkingTime) + ": " + totalCount);
            rmain.findViewById(R.id.RFImageTotal).setVisibility(View.VISIBLE);
            rmain.findViewById(R.id.RFTotalText).setVisibility(View.VISIBLE);

            ((ImageView) rmain.findViewById(R.id.RFImageStates)).setImageResource(R.drawable.ic_play_circle_blue_24dp);


            rmain.setBackgroundResource(R.color.White);

            container.addView(rmain);

        }

    }

    /**
     * Filters the day's states to one group type, taking a fresh list from getReportDataOnDate on
     * each call.
     */
    private List<StateInfo> getStatesInStateGroupOnDate(int stateGroup, Date date) {
        List<StateInfo> result = new ArrayList<>();

        List<StateInfo> stOnDay = getReportDataOnDate(date);
        for (StateInfo si : stOnDay) {
            if (stateGroup == si.getStateGroupType()) {
                result.add(si);
            }
        }
        return result;
    }

}
