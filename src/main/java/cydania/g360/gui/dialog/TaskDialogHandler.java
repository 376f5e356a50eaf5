/*
 * Builds the dialog fragments for task slots, each a MomentDialogFragment subclass: confirmations
 * for start, cancel, reset, reactivate, delete and finish; timing warnings; the report summary
 * with signature capture; task pickers; the editor for new or moved slot times; detail, action and
 * comment views; and acknowledgement of new data. Each dialog is created by a static newInstance
 * and then configured through setters or newInstance arguments. That configuration lives in plain
 * instance fields, not in fragment arguments, so it must be in place before onCreateView runs.
 * Views are built with ViewHelpers into a header, a content area and a button bar, then joined by
 * generateDialogLayout. Results go back either by casting the host activity to ActTaskManager,
 * ActMoment or MomentApp, or through the listener interfaces declared here. Several dialogs also
 * write to the database through DaoFactory and then call MomentApp.doSync.
 */
package cydania.g360.gui.dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.ActTaskManager;
import cydania.g360.data.task.TaskResolution;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.task.TaskSlotStateHistory;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.task.TaskGuiRenderer;
import cydania.g360.listAdapters.SlotStateActionListAdapter;
import cydania.g360.listAdapters.TaskSlotStateHistoryAdapter;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.dualClient.Controller;
import java.util.Date;
import java.util.List;
import android.graphics.Bitmap;
import android.widget.ImageView;
import cydania.g360.data.forms.FormDescription;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.data.project.ProjectTimeEntry;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.controls.Signature;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.logic.datahandler.ProjectTimeHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.util.EntityHelper;
import dravaria.android.aMobis.util.kXML.kXMLElement;
import java.util.ArrayList;
import java.util.UUID;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.listAdapters.FormsEditListAdapter;
import cydania.g360.logic.datahandler.FileDataHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import java.io.File;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import cydania.g360.interfaces.IListActionListener;
import cydania.g360.listAdapters.TaskListAdapter;
import cydania.g360.data.project.Project;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.resources.ResourceDescription;
import cydania.g360.data.task.Task;
import cydania.g360.data.task.TaskDescription;
import cydania.g360.logic.datahandler.FilterHandler;
import java.util.Calendar;
import java.util.GregorianCalendar;
import cydania.g360.data.absence.Absence;
import cydania.g360.data.absence.Holiday;
import cydania.g360.logic.datahandler.AbsenceDataHandler;
import cydania.g360.data.value.Item;
import cydania.g360.activities.ActFormInstance;
import android.text.TextUtils;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView.OnItemClickListener;
import cydania.g360.data.task.TaskComment;
import cydania.g360.listAdapters.FormsNewListAdapter;
import cydania.g360.listAdapters.TaskCommentAdapter;
import cydania.g360.db.daos.TaskSlotDao;
import cydania.g360.db.daos.TaskSlotStateHistoryDao;

/**
 * Builds the task-related dialogs: start and cancel confirmations, state history
 * and the missing signature warning.
 */
public class TaskDialogHandler {

    /**
     * Callback for finishing a report with no signature. TaskSlotReportFinishNoSignatureWarning
     * calls it when the user accepts the warning, and TaskSlotReportDialog implements it to
     * complete the report with a null bitmap.
     */
    public interface OnTaskSlotFinishWithoutSignatureListener {
        void onTaskSlotFinishWithoutSignature();
    }

    public String[] items = null;

    /**
     * Confirmation shown before a slot is started. It renders the slot's task layout inside a
     * scroll view and, on confirmation, either hands over to the co-driver check or starts the
     * slot directly through ActTaskManager. Both setActSlot and setGuiRenderer must be called
     * before show, because onCreateView reads both fields.
     */
    public static class TaskStartCheckDialog extends MomentDialogFragment {
        private TaskSlot actSlot;
        private TaskGuiRenderer guiRenderer;

        /**
         * Returns an unconfigured instance. The caller must still supply the slot and the
         * renderer; a missing slot fails at the header line, outside any try block.
         */
        public static TaskStartCheckDialog newInstance() {
            TaskStartCheckDialog frag = new TaskStartCheckDialog();
            return frag;
        }

        /**
         * Stores the slot whose state label, task layout and resolution the dialog uses; it is not
         * copied.
         */
        public void setActSlot(TaskSlot slot){
            this.actSlot = slot;
        }

        /**
         * Assembles the header, the rendered task and a Start/Back button bar. The header text is
         * the slot's label for state 1 with a question mark appended.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // state 1: running
            LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(),
                    actSlot.getStringForState(getActivity(), 1) + "?", R.drawable.ic_alert_white_48dp);

            // The task element is wrapped in a ScrollView so that a long task layout scrolls
            // inside the dialog instead of pushing the buttons off screen.
            ScrollView descview = new ScrollView(getActivity());
            descview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            //create the description view
            LinearLayout displayView = (LinearLayout)((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.task_element, container, false);
            // Any failure while rendering is caught and logged, including a renderer that was
            // never set. The dialog then still appears, showing the empty inflated task_element
            // layout.
            try {
                // The task description's main layout is drawn into displayView for actSlot. The
                // time passed in comes from the Controller clock, not from
                // System.currentTimeMillis, so time-based rendering follows the application clock.
                guiRenderer.drawTaskViewForLayout(actSlot.getTask().getTaskDescription().getTaskLayout(),
                        displayView,
                        actSlot,
                        null,
                        false,
                        0,
                        false,
                        new Date(Controller.get().clock_getCurrentTimeMillis()) );

            } catch (Exception e) {
                Logger.warning("Error on rendering start check dialog!",e);
            }
            // Marks the rendered layout as a scroll container before it is placed in the
            // ScrollView.
            displayView.setScrollContainer(true);
            // The rendered layout is the only child the ScrollView gets; a ScrollView accepts a
            // single direct child.
            descview.addView(displayView);


            // The left button is Start and the right button is Back. Both get their text through
            // getCustomString rather than getString.
            LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(),
                    getCustomString(R.string.Menu_Start),
                    R.drawable.ic_play_circle_white_48dp,
                    getCustomString(R.string.Menu_Back),
                    R.drawable.ic_arrow_left_bold_circle_blue_48dp);

            // The selector_chosen background and white text mark the left button as the default
            // action.
            dialogButtons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
            TextView button1 = (TextView) dialogButtons.findViewById(R.id.DBTextLeft);
            button1.setTextColor(getResources().getColor(R.color.White));

            dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is dismissed first. The handler still uses the stored slot and
                    // getActivity() afterwards.
                    dismiss();

                    // Reads the slot's current resolution so that a direct start keeps it
                    // unchanged.
                    int resolution = actSlot.getResolution();
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // TASK_CHECK_CO_DRIVER defaults to false. When it is true the start is routed
                    // through checkCoDriver, and the resolution read above is not passed on.
                    boolean checkCoDriver = sp.getBoolean("TASK_CHECK_CO_DRIVER", false);

                    // Both branches cast getActivity() unconditionally, so this dialog must be
                    // hosted by ActTaskManager.
                    if (checkCoDriver) {
                        ((ActTaskManager)getActivity()).checkCoDriver();
                    } else {
                        ((ActTaskManager) getActivity()).handleTaskSlotAction(1, resolution, null);}
                }
            });

            // Back only closes the dialog; the slot is left untouched.
            dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // The last argument is true when the fragment is embedded rather than shown as a
            // floating dialog, which lets generateDialogLayout adapt the frame.
            return ViewHelpers.generateDialogLayout(getActivity(),
                    dialogHeader,
                    dialogButtons,
                    descview,!getShowsDialog());

        }

        /**
         * Supplies the renderer used in onCreateView. It must be set before the view is created,
         * or rendering fails and only a warning is logged.
         */
        public void setGuiRenderer(TaskGuiRenderer guiRenderer) {
            this.guiRenderer = guiRenderer;
        }
    }




    /**
     * Confirmation for cancelling a slot. It shows an info text, an optional list of resolutions
     * defined for state 5 and a free-text comment. On OK it passes the chosen resolution key and
     * the comment to ActTaskManager.cancelTask.
     */
    public static class TaskStornoCheckDialog extends MomentDialogFragment {
        private TaskSlot actSlot;
        /**
         * Comment field taken from the inflated task_comment_new layout and read when OK is
         * pressed.
         */
        private EditText myText;
        /**
         * Remains null when the task description defines no actions for state 5. The OK handler
         * treats null the same as "nothing chosen".
         */
        private SlotStateActionListAdapter adapter;

        public static TaskStornoCheckDialog newInstance() {
            TaskStornoCheckDialog frag = new TaskStornoCheckDialog();
            return frag;
        }

        public void setActSlot(TaskSlot slot){
            this.actSlot = slot;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // state 5: canceled
            LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(),
                    actSlot.getStringForState(getActivity(), 5) + "?", R.drawable.ic_close_circle_white_48dp);

            // Vertical container that receives the info view, the optional action list and the
            // comment view, in that order.
            LinearLayout descview = new LinearLayout(getActivity());
            descview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            descview.setOrientation(LinearLayout.VERTICAL);
            descview.setGravity(Gravity.LEFT);

            // Explanatory text with an alert icon at the top of the content.
            descview.addView(ViewHelpers.createInfoView(getActivity(), getCustomString(R.string.DH_TaskCancelInfo), LinearLayout.LayoutParams.MATCH_PARENT, R.drawable.ic_alert_blue_48dp, false));

            //create the comment view
            LinearLayout myview = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.task_comment_new, descview, false);
            // The EditText is kept in a field because the OK handler needs its text after the view
            // is built.
            myText = (EditText)myview.findViewById(R.id.TCNewEdit);
            ((TextView) myview.findViewById(R.id.TCNewLabel)).setTextAppearance(getActivity(), R.style.myTextViewStyleDark);

            // Only when the description defines actions for state 5 are they offered as a list.
            // Otherwise only the comment field is shown.
            if(actSlot.getTask().getTaskDescription().getSlotActionByState(5).size() > 0){
                // The adapter is built from the same state-5 action list and records the key the
                // user picks; getChosenKey returns -1 until then.
                this.adapter = new SlotStateActionListAdapter(getActivity(), R.layout.slotstate_item, actSlot.getTask().getTaskDescription().getSlotActionByState(5));

                ListView list = new ListView(getActivity());
                list.setAdapter(adapter);

                // With more than three actions the list could grow tall, so a RelativeLayout pins
                // the comment view to the bottom and places the list above it, keeping the comment
                // field visible. For example, four actions take this branch, while three are
                // simply stacked in the LinearLayout.
                if (adapter.getCount() > 3){
                    RelativeLayout root = new RelativeLayout(getActivity());
                    root.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    // The comment view is added first, so that its position exists when the list's
                    // ABOVE rule refers to it.
                    root.addView(myview,params);

                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    // Places the list between the top of the parent and the comment view.
                    params.addRule(RelativeLayout.ABOVE, myview.getId());
                    root.addView(list,params);

                    descview.addView(root);
                } else{
                    // Three or fewer actions: the list and then the comment view are stacked
                    // directly in the vertical container.
                    descview.addView(list);
                    descview.addView(myview);
                }
            }else{
                // Without state-5 actions only the comment field follows the info text.
                descview.addView(myview);
            }

            // OK on the left and Back on the right. The left button is highlighted as the default
            // action just below.
            LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(),
                    getCustomString(R.string.T_OK),
                    R.drawable.ic_check_circle_white_48dp,
                    getCustomString(R.string.Menu_Back),
                    R.drawable.ic_arrow_left_bold_circle_blue_48dp);

            dialogButtons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
            TextView button1 = (TextView) dialogButtons.findViewById(R.id.DBTextLeft);
            button1.setTextColor(getResources().getColor(R.color.White));

            dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();

                    // The cancellation is only forwarded when the host is ActTaskManager; under
                    // any other host, OK just closes the dialog.
                    if (getActivity() instanceof ActTaskManager) {
                        // Resolution key to report: the chosen key, or 0 when there is no adapter
                        // or nothing was chosen. For example, a null adapter gives 0, a chosen key
                        // of -1 gives 0, and a chosen key of 3 gives 3.
                        int actId = (adapter != null && adapter.getChosenKey() != -1) ? adapter.getChosenKey() : 0;
                        // An empty comment is passed as null instead of an empty string.
                        String comment = (myText != null && !myText.getText().toString().equals("")) ? myText.getText().toString() : null;

                        ((ActTaskManager) getActivity()).cancelTask(actId, comment);
                    }
                }
            });

            // Back closes the dialog without cancelling anything.
            dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            return ViewHelpers.generateDialogLayout(getActivity(),
                    dialogHeader,
                    dialogButtons,
                    descview,!getShowsDialog());

        }

    }
     /**
      * Explains that a start is not possible and offers a way out. The left button closes the
      * dialog and calls back2Home on ActTaskManager. It needs no slot data.
      */
     public static class TaskStartCheckDriverActiveDialog extends MomentDialogFragment {

        public static TaskStartCheckDriverActiveDialog newInstance() {
            TaskStartCheckDriverActiveDialog frag = new TaskStartCheckDriverActiveDialog();
            return frag;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(),
                    getCustomString(R.string.TERMIN_STARTNOTPOSSIBLE), R.drawable.ic_alert_white_48dp);

            LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(),
                    getCustomString(R.string.OVDRIVER_CHOOSE),
                    R.drawable.ic_play_circle_blue_48dp,
                    getCustomString(R.string.Menu_Back),
                    R.drawable.ic_arrow_left_bold_circle_blue_48dp);

            // The host is cast to ActTaskManager without a check, so this dialog may only be shown
            // from that activity.
            dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();

                    ((ActTaskManager) getActivity()).back2Home();
                }
            });

            dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // The content is a single info view holding the NODRIVERWARNING text, fetched with
            // getActivity().getString instead of getCustomString.
            return ViewHelpers.generateDialogLayout(getActivity(),
                    dialogHeader,
                    dialogButtons,
                    ViewHelpers.createInfoView(getActivity(), getActivity().getString(R.string.NODRIVERWARNING), R.drawable.bg_white, -1, false),!getShowsDialog());
        }
    }
     /**
      * Explains that a start is not possible without running time recording, and offers to start
      * it. Which recording dialog opens depends on the TASK_CHECK_CO_DRIVER preference.
      */
     public static class TaskStartCheckTimeActiveDialog extends MomentDialogFragment {

        public static TaskStartCheckTimeActiveDialog newInstance() {
            TaskStartCheckTimeActiveDialog frag = new TaskStartCheckTimeActiveDialog();
            return frag;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(),
                    getCustomString(R.string.TERMIN_STARTNOTPOSSIBLE), R.drawable.ic_alert_white_48dp);

            LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(),
                    getCustomString(R.string.OVTIME_START),
                    R.drawable.ic_timetable_blue_48dp,
                    getCustomString(R.string.Menu_Back),
                    R.drawable.ic_arrow_left_bold_circle_blue_48dp);

            // The left button closes this dialog and then opens a time recording dialog on the
            // host, cast to ActMoment without a check.
            dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();

                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // With TASK_CHECK_CO_DRIVER enabled (default false), recording goes through
                    // showTime4TeamsDialog with request 113 and tag "dialog_teaminfo". Otherwise
                    // the plain recording dialog opens.
                    boolean checkCoDriver = sharedPref.getBoolean("TASK_CHECK_CO_DRIVER",false);
                    if(checkCoDriver) {
                        ((ActMoment) getActivity()).showTime4TeamsDialog(113, "dialog_teaminfo");
                    }else{

                        ((ActMoment) getActivity()).showTimeRecordingDialog();
                    }
                }
            });

            // Back only closes the dialog.
            dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            return ViewHelpers.generateDialogLayout(getActivity(),
                    dialogHeader,
                    dialogButtons,
                    ViewHelpers.createInfoView(getActivity(), getActivity().getString(R.string.TERMIN_STARTNOTIME), R.drawable.bg_white, -1, false),!getShowsDialog());
        }
    }
    /**
     * Start confirmation for when another slot is running. It shows the TASK_STOP_RUNNING_ON_START
     * text and, unlike TaskStartCheckDialog, always starts directly with no co-driver check.
     * setActSlot must be called first.
     */
    public static class TaskStartPauseOtherCheckDialog extends MomentDialogFragment {
        private TaskSlot actSlot;

        public static TaskStartPauseOtherCheckDialog newInstance() {
            TaskStartPauseOtherCheckDialog frag = new TaskStartPauseOtherCheckDialog();
            return frag;
        }

        public void setActSlot(TaskSlot slot){
            this.actSlot = slot;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // state 1: running
            LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(),
                    actSlot.getStringForState(getActivity(), 1) + "?", R.drawable.ic_alert_white_48dp);

            // Start on the left, highlighted as the default action; Back on the right.
            LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(),
                    getCustomString(R.string.Menu_Start),
                    R.drawable.ic_play_circle_white_48dp,
                    getCustomString(R.string.Menu_Back),
                    R.drawable.ic_arrow_left_bold_circle_blue_48dp);

            dialogButtons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
            TextView button1 = (TextView) dialogButtons.findViewById(R.id.DBTextLeft);
            button1.setTextColor(getResources().getColor(R.color.White));

            // Confirming starts the slot with its existing resolution through
            // ActTaskManager.handleTaskSlotAction(1, resolution, null).
            dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();

                    // The resolution is read after dismiss(); the slot field stays valid after the
                    // fragment is closed.
                    int resolution = actSlot.getResolution();

                    ((ActTaskManager) getActivity()).handleTaskSlotAction(1, resolution, null);
                }
            });

            dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            return ViewHelpers.generateDialogLayout(getActivity(),
                    dialogHeader,
                    dialogButtons,
                    ViewHelpers.createInfoView(getActivity(), getActivity().getString(R.string.TASK_STOP_RUNNING_ON_START), R.drawable.bg_white, -1, false),!getShowsDialog());
        }
    }

    /**
     * Shows a slot's history: an optional "received" row at the top, followed by the list of
     * recorded state changes, with the sub-state entries supplied from the task's resolutions.
     */
    public static class TaskSlotStateHistoryDialog extends MomentDialogFragment  {
        /**
         * State changes shown by the list. When this is null no list is added, and only the
         * received row (if any) and the Back button appear.
         */
        private List<TaskSlotStateHistory> stateHistory;
        /**
         * Resolutions handed to the history adapter as sub-states.
         */
        private List<TaskResolution> actions;
        /**
         * Epoch milliseconds at which the slot was received. The default of 0 means unknown and
         * suppresses the received row.
         */
        private long received;

        public static TaskSlotStateHistoryDialog newInstance() {
            TaskSlotStateHistoryDialog frag = new TaskSlotStateHistoryDialog();
            return frag;
        }

        public void setStateHistory(List<TaskSlotStateHistory> stateHistory){
            this.stateHistory = stateHistory;
        }

        public void setActions(List<TaskResolution> actions) {
            this.actions = actions;
        }

        public void setReceivedDate(long date){
            this.received = date;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(),
                    getCustomString(R.string.HISTORY_ENTRIES), R.drawable.ic_autorenew_white_48dp);

            LinearLayout descview = new LinearLayout(getActivity());
            descview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            descview.setOrientation(LinearLayout.VERTICAL);

            // The received row reuses entityhistory_item: the main text is hidden, the sub text
            // becomes a bold blue badge with an icon, and the left text shows the formatted
            // receive time.
            if(received != 0) {
                // Inflated with a null parent, so the root's layout_ attributes from the XML are
                // not applied; the row takes whatever parameters descview gives it when it is
                // added.
                LinearLayout tsv = (LinearLayout) ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.entityhistory_item, null);
                tsv.findViewById(R.id.historyTextMain).setVisibility(View.GONE);
                tsv.findViewById(R.id.historyTextSub).setBackgroundResource(R.drawable.bg_blue_round);
                ((TextView) tsv.findViewById(R.id.historyTextSub)).setTextAppearance(getActivity(), R.style.myTextViewStyleBold);
                ((TextView) tsv.findViewById(R.id.historyTextSub)).setText(getCustomString(R.string.HISTORY_SLOTRECEIVED));
                tsv.findViewById(R.id.historyTextSub).setPadding(3, 0, 3, 0);
                ((TextView) tsv.findViewById(R.id.historyTextSub)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_received_white, 0, 0, 0);
                ((TextView) tsv.findViewById(R.id.historyTextLeft)).setText(DateHelpers.getDateTimeSimpleFromTime(received, getActivity()));
                descview.addView(tsv);
            }

            // The list is created only when a history was supplied.
            if(stateHistory != null) {
                ListView list = new ListView(getActivity());
                TaskSlotStateHistoryAdapter adapter =
                        new TaskSlotStateHistoryAdapter(getActivity(),
                                R.layout.entityhistory_item,
                                stateHistory);

                // The resolutions are attached before the adapter is set on the list, so the first
                // drawing already has them.
                adapter.setSubStates(actions);
                list.setAdapter(adapter);
                descview.addView(list);
            }

            // A single Back button: the right-hand label is null, so createDialogButtons is given
            // only the left action.
            LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(),
                    getCustomString(R.string.Menu_Back),
                    R.drawable.ic_arrow_left_bold_circle_blue_48dp,
                    null,
                    R.drawable.ic_arrow_left_bold_circle_blue_48dp);

            dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });


            return ViewHelpers.generateDialogLayout(getActivity(),
                    dialogHeader,
                    dialogButtons,
                    descview,!getShowsDialog());

        }

    }


    /**
     * Warning shown when a report is accepted without a signature. Accept closes the warning and
     * notifies the listener given to newInstance; Back only closes the warning, so the report
     * dialog stays open.
     */
    public static class TaskSlotReportFinishNoSignatureWarning extends MomentDialogFragment{
        private OnTaskSlotFinishWithoutSignatureListener listener;

        /**
         * The listener is kept in a field rather than in fragment arguments, so it has to be
         * passed here.
         */
        public static TaskSlotReportFinishNoSignatureWarning newInstance(OnTaskSlotFinishWithoutSignatureListener listener){
            TaskSlotReportFinishNoSignatureWarning d = new TaskSlotReportFinishNoSignatureWarning();
            d.listener = listener;
            return d;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                    Bundle savedInstanceState) {
            LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(),
                    getCustomString(R.string.T_DataTrackingSummery), R.drawable.ic_autorenew_white_48dp);

            LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(),
                    getCustomString(R.string.Menu_Accept),
                    R.drawable.ic_check_circle_blue_48dp,
                    getCustomString(R.string.Menu_Back),
                    R.drawable.ic_arrow_left_bold_circle_blue_48dp);

            dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The warning closes first, then the listener runs. When the listener is a
                    // TaskSlotReportDialog, it finishes the report and closes itself as well.
                    dismiss();
                    listener.onTaskSlotFinishWithoutSignature();
                }
            });

            dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            return ViewHelpers.generateDialogLayout(getActivity(),
                    dialogHeader,
                    dialogButtons,
                    ViewHelpers.createInfoView(getActivity(),
                            getActivity().getString(R.string.SIGNATURE_WARNING),
                            R.drawable.bg_white, -1, false),!getShowsDialog());
        }
    }


	/**
	 * Receives the outcome of TaskSlotReportDialog: the signature bitmap (null when finished
	 * without one) and the slot the report belongs to.
	 */
	public interface OnTaskSlotReportFinishedListener {
		void onTaskSlotReportFinished(Bitmap signature, TaskSlot slot);
	}
	/**
	 * Receives the form a user picked from TaskRecordedFormsDialog when they want to see its
	 * recorded values.
	 */
	public interface ITaskRecordedFormClickListener {
		void onTaskRecordedFormClick(FormInfo formInfo);
	}

	/**
	 * Modal to ask user to define report for task. This may include a signature or form values.
	 */
	public static class TaskSlotReportDialog extends MomentDialogFragment implements
			PickerDialogHandler.OnSignaturePickedListener, OnTaskSlotFinishWithoutSignatureListener, ITaskRecordedFormClickListener {

		/**
		 * Slot being reported; fixed at creation through newInstance.
		 */
		private TaskSlot slot;
		/**
		 * Signature captured through the picker. It is null until onSignaturePicked runs; once
		 * set, the signature row no longer reopens the picker and Accept finishes immediately.
		 */
		private Bitmap signature;

		/**
		 * One FormInfo per form instance recorded for the slot. It stays null unless
		 * initReportData found recorded values, and a null or empty list hides the recorded-data
		 * row.
		 */
		private ArrayList<FormInfo> formData;
		/**
		 * Total number of top-level values across formData, shown on the recorded-data row.
		 */
		private int countValues;
		/**
		 * Created only when project time recording for slots is enabled and activities exist. A
		 * null handler hides the activities row.
		 */
		private ProjectTimeHandler projectTimeHandler;

		/**
		 * Receives the finished report from the Accept button or from the no-signature path.
		 */
		private OnTaskSlotReportFinishedListener listener;

		/**
		 * Binds the slot and the result listener. initReportData must still be called before the
		 * view is created if recorded data is to be shown.
		 */
		public static TaskSlotReportDialog newInstance(TaskSlot slot, OnTaskSlotReportFinishedListener listener) {
			TaskSlotReportDialog dialog = new TaskSlotReportDialog();
			dialog.slot = slot;
			dialog.listener = listener;
			return dialog;
		}

		/**
		 * Loads the recorded form data and project time entries that the summary shows. The dialog
		 * never calls this itself: the caller must call it before show, because onCreateView only
		 * reads formData, countValues and projectTimeHandler.
		 */
		public void initReportData(ActMoment instance) {

			// Form data is only loaded when TaskDataHandler reports recorded values for the slot;
			// otherwise formData stays null.
			if (TaskDataHandler.hasRecordedValuesForTask(instance, slot)) {
				formData = new ArrayList<>();
				// Every form instance stored for this slot id is fetched through the form instance
				// DAO.
				List<FormInstance> forms = DaoFactory.getInstance().createFormInstanceDao().getFormInstancesForSlotId(slot.getId());
				// Exactly one form is initialised fully through FormDataHandler.initFormInfo,
				// honouring VALUE_ALLOW_ADDFILES (default false). Any other count goes to the loop
				// below; a null result leaves formData empty, which hides the row.
				if (forms != null && forms.size() == 1) {
					FormDescription formDescription = FormDataHandler.getInstance().getFormDescriptionAndInit(instance, forms.get(0).getFd_oid());
					FormInfo info = FormDataHandler.initFormInfo(forms.get(0), formDescription,
							PreferenceManager.getDefaultSharedPreferences(instance).getBoolean("VALUE_ALLOW_ADDFILES", false));
					formData.add(info);
					// With a single form the count is that form's own top-level value count.
					countValues = info.countTopLevelValues();
				} else if (forms != null){
					countValues = 0;
					for (FormInstance form : forms) {
						FormInfo info = new FormInfo();
						info.setFormInstance(form);
						info.setValues(DaoFactory.getInstance().createValueDao().getValuesForFormId(form.getId()));
						// Entity history for the form id, sorted by timeStamp descending, with an
						// empty filter string as the third argument.
						info.setHistory(DaoFactory.getInstance().createEntityHistoryDao().getByGuids(
								"entityGuid", EntityHelper.entityToList(form.getId()), "", "timeStamp desc"));
						info.setFormDescription(FormDataHandler.getInstance().getFormDescriptionAndInit(instance, form.getFd_oid()));
						// Counts add up across forms. For example, two forms with 3 and 4
						// top-level values give countValues = 7.
						countValues += info.countTopLevelValues();
						formData.add(info);
					}
				}
			}
			// PROJECTTIME_TASKSLOTRECORDING (default false) must be on and the slot must have
			// recorded activities; otherwise no handler is created and the activities row stays
			// hidden.
			if (PreferenceManager.getDefaultSharedPreferences(instance).getBoolean("PROJECTTIME_TASKSLOTRECORDING", false) &&
					TaskDataHandler.hasRecordedActivitiesForTask(slot)) {
				projectTimeHandler = new ProjectTimeHandler(null, 2, instance);
				// With PROJECTTIME_TASKSLOTACTIVITIES enabled, the handler's data is limited to
				// the slot's task description id; otherwise null is passed.
				projectTimeHandler.initData(
						PreferenceManager.getDefaultSharedPreferences(instance).getBoolean("PROJECTTIME_TASKSLOTACTIVITIES", false) ?
								slot.getTask().getTaskDescriptionId() : null);
				// The handler is bound to this slot and given the slot's saved project time
				// entries, which the summary then totals.
				projectTimeHandler.setActSlot(slot.getId());
				projectTimeHandler.setProjectTimeEntries(
						DaoFactory.getInstance().createProjectTimeEntryDao().getProjectTimeEntryForSlotId(slot.getId()));
			}
		}

		/**
		 * Builds the summary: the rendered report layout, then the recorded-data row, the
		 * activities row and the signature row inside a scroll view, with Accept and Back below.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			LinearLayout headerLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(),
					getCustomString(R.string.T_DataTrackingSummery), R.drawable.ic_clipboard_text_white_48dp);

			// Everything except the header and the buttons scrolls, so long reports still fit.
			ScrollView scrollview = new ScrollView(getActivity());
			scrollview.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			LinearLayout mainLayout = new LinearLayout(getActivity());
			mainLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			mainLayout.setOrientation(LinearLayout.VERTICAL);
			mainLayout.setPadding(5, 5, 5, 5);

			try {
				// A fresh renderer is created per view. The host is cast to ActMoment, so the
				// dialog must be shown from an ActMoment.
				TaskGuiRenderer renderer = new TaskGuiRenderer(getActivity(), (ActMoment) getActivity(), getActivity().getLayoutInflater());
				// The dedicated report layout is preferred; when the description has none, the
				// normal task layout is drawn instead.
				kXMLElement reportLayout = slot.getTask().getTaskDescription().getTaskReportLayout();
				LinearLayout taskLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.task_element, container, false);
				// Unlike the start check, true and 1 are passed here. The same Controller clock
				// supplies the reference time.
				renderer.drawTaskViewForLayout(reportLayout != null ? reportLayout : slot.getTask().getTaskDescription().getTaskLayout(), taskLayout,
						slot, null, true, 1, false, new Date(Controller.get().clock_getCurrentTimeMillis()));
				mainLayout.addView(taskLayout);
			} catch (Exception e) {
				// A rendering failure only prints the stack trace; the summary rows and buttons
				// are still built.
				e.printStackTrace();
			}

			mainLayout.setScrollContainer(true);

			// show recorded data field, if we have data to show
			if (formData != null && formData.size() > 0) {
				// Row for the recorded form data, with a document icon and a chevron that shows it
				// can be tapped.
				LinearLayout dataLayout = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.bg_white, getCustomString(R.string.T_RecordedData), R.style.myTextViewStyleDarkBold, null, R.style.myTextViewStyleSmallDarkBold, R.drawable.ic_file_document_blue_48dp, R.drawable.ic_chevron_right_blue_24dp);

				// The bottom strip of the row carries up to three icon/text pairs; here the first
				// shows the form count, the second the value count, and the third is hidden.
				dataLayout.findViewById(R.id.LLValueListBottom).setVisibility(View.VISIBLE);

				// Several forms show a list icon and the number of forms. With a single form that
				// pair is hidden, since a count of one adds nothing.
				if (formData.size() > 1) {
					((ImageView) dataLayout.findViewById(R.id.ValueListBottomImage1)).setImageResource(R.drawable.ic_format_list_bulleted_blue_24dp);
					((TextView) dataLayout.findViewById(R.id.ValueListBottomText1)).setText(String.valueOf(formData.size()));
				} else {
					// The single-form case hides both the image and the text of the form-count
					// pair.
					dataLayout.findViewById(R.id.ValueListBottomImage1).setVisibility(View.GONE);
					dataLayout.findViewById(R.id.ValueListBottomText1).setVisibility(View.GONE);
				}

				((ImageView) dataLayout.findViewById(R.id.ValueListBottomImage2)).setImageResource(R.drawable.ic_pencil_blue_18dp);
				((TextView) dataLayout.findViewById(R.id.ValueListBottomText2)).setText(String.valueOf(countValues));
				// The third pair of the bottom strip is not used for form data.
				dataLayout.findViewById(R.id.ValueListBottomImage3).setVisibility(View.GONE);
				dataLayout.findViewById(R.id.ValueListBottomText3).setVisibility(View.GONE);
				// Tapping a single form opens its values directly. With several forms a
				// TaskRecordedFormsDialog opens with this dialog as its listener, and picks come
				// back through onTaskRecordedFormClick.
				dataLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (formData.size() == 1) {
							FormDialogHandler.FormRecordedValuesDialog formValuesDialog = FormDialogHandler.FormRecordedValuesDialog.newInstance();
							formValuesDialog.setData(formData.get(0));
							formValuesDialog.show(getActivity().getSupportFragmentManager(), "fragment_formvalues");
						} else {
							TaskRecordedFormsDialog dialog = TaskRecordedFormsDialog.newInstance(TaskSlotReportDialog.this);
							dialog.setFormInfo(formData);
							dialog.show(getActivity().getSupportFragmentManager(), "fragment_recordedvals");
						}
					}
				});
				// The row is followed by a divider before the next section.
				mainLayout.addView(dataLayout);
				mainLayout.addView(ViewHelpers.createDividerLayout(getActivity(), 0, 5));
			}
			if (projectTimeHandler != null) {
				// Totals the durations of the slot's active project time entries. For example,
				// entries of 30 and 45 add up to 75, which getDurationString then formats.
				int duration = 0;
				for (ProjectTimeEntry entry : projectTimeHandler.getActiveProjectTimeEntriesForSlot(slot.getId())) {
					duration += entry.getDuration();
				}
				// Formatting honours the handler's industrial setting and the STATE_TIMESTRINGS
				// unit labels (default "d;h;m;s").
				String durationString = DateHelpers.getDurationString(duration,
						projectTimeHandler.isIndustrial(), PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s"));

				LinearLayout activitiesLayout = ViewHelpers.createExtendedListLayout(getActivity(), R.drawable.bg_white, getCustomString(R.string.Menu_Activities), R.style.myTextViewStyleDarkBold, null, R.style.myTextViewStyleSmallDarkBold, R.drawable.ic_timetable_blue_48dp, R.drawable.ic_chevron_right_blue_24dp);

				// First pair: number of active entries, fetched again from the handler. Second
				// pair: the formatted total. Third pair: hidden.
				activitiesLayout.findViewById(R.id.LLValueListBottom).setVisibility(View.VISIBLE);
				((ImageView) activitiesLayout.findViewById(R.id.ValueListBottomImage1)).setImageResource(R.drawable.ic_pencil_blue_18dp);
				((TextView) activitiesLayout.findViewById(R.id.ValueListBottomText1)).setText(String.valueOf(
						projectTimeHandler.getActiveProjectTimeEntriesForSlot(slot.getId()).size()));
				((ImageView) activitiesLayout.findViewById(R.id.ValueListBottomImage2)).setImageResource(R.drawable.ic_clock_blue_18dp);
				((TextView) activitiesLayout.findViewById(R.id.ValueListBottomText2)).setText(durationString);
				activitiesLayout.findViewById(R.id.ValueListBottomImage3).setVisibility(View.GONE);
				activitiesLayout.findViewById(R.id.ValueListBottomText3).setVisibility(View.GONE);
				// Tapping the row opens the handler's own dialog listing this slot's project time
				// entries.
				activitiesLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						projectTimeHandler.showProjectSlotEntriesDialog(false);
					}
				});
				mainLayout.addView(activitiesLayout);
				mainLayout.addView(ViewHelpers.createDividerLayout(getActivity(), 0, 5));
			}

			// The signature row starts with an orange background. onSignaturePicked later turns it
			// green.
			LinearLayout signaturePickerLayout = ViewHelpers.createExtendedListLayout(getActivity(),
					R.drawable.buttons_orange, getCustomString(R.string.SIGNATURE), R.style.myTextViewStyleDarkBold,
					null, -1, R.drawable.ic_clipboard_text_white_48dp, R.drawable.ic_chevron_right_blue_24dp);
			// The LLDefault id lets onSignaturePicked find the row again through getView().
			signaturePickerLayout.setId(R.id.LLDefault);
			signaturePickerLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The picker only opens while there is no signature. After one is taken the
					// row stops reacting, so a signature cannot be replaced from here.
					if (signature == null) {
						PickerDialogHandler.SignaturePickerDialog.newInstance(TaskSlotReportDialog.this).show(getActivity().getSupportFragmentManager(), "signdialog");
					}
				}
			});

			mainLayout.addView(signaturePickerLayout);

			scrollview.addView(mainLayout);

			LinearLayout buttonsLayout = ViewHelpers.createDialogButtons(getActivity(),
					getCustomString(R.string.Menu_Accept), R.drawable.ic_check_circle_blue_48dp,
					getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);

			// Accept has three outcomes. With a signature the report goes to the listener and the
			// dialog closes. Without one, and when the description does not require a report, the
			// no-signature warning opens. Without one when it is required, nothing happens until a
			// signature is taken.
			buttonsLayout.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (signature != null) {
						// The listener is called before dismiss(), so it still sees the dialog as
						// attached.
						listener.onTaskSlotReportFinished(signature, slot);
						dismiss();
					} else if (!slot.getTask().getTaskDescription().isTaskReportRequired()) {
						TaskSlotReportFinishNoSignatureWarning.newInstance(TaskSlotReportDialog.this)
								.show(getActivity().getSupportFragmentManager(), "dialog_warning");
					}
				}
			});

			// Back closes the summary without reporting anything.
			buttonsLayout.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			return ViewHelpers.generateDialogLayout(getActivity(), headerLayout, buttonsLayout, scrollview, !getShowsDialog());
		}

		/**
		 * Intermediate drawing events are ignored; only the final pick in onSignaturePicked is
		 * used.
		 */
		@Override
		public void onSignatureDrawn(Signature signatureView) {
		}
		@Override
		public void onSignaturePicked(Signature signatureView) {
			// The bitmap is stored before the view check, so Accept works even when the view has
			// been recreated or is gone.
			signature = signatureView.getBitmap();
			// Without a view there is nothing to restyle; the stored signature is enough for
			// Accept.
			if (getView() == null) return;

			// Accept switches to the highlighted style with a white check icon and white text,
			// showing that it can now finish directly.
			getView().findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
			((ImageView) getView().findViewById(R.id.LLDBLeft).findViewById(R.id.DBImageLeft)).setImageResource(R.drawable.ic_check_circle_white_48dp);
			((TextView) getView().findViewById(R.id.LLDBLeft).findViewById(R.id.DBTextLeft)).setTextColor(
					getResources().getColor(R.color.White));
			// The signature row turns green and shows a check icon in place of its previous image.
			getView().findViewById(R.id.LLDefault).setBackgroundResource(R.drawable.buttons_green);
			((ImageView) getView().findViewById(R.id.LLDefault).findViewById(R.id.listImageValue)).setImageResource(R.drawable.ic_check_circle_blue_48dp);
		}
		/**
		 * Reached from the warning dialog. The report finishes with a null signature and this
		 * dialog closes.
		 */
		@Override
		public void onTaskSlotFinishWithoutSignature() {
			// finish the report without a signature
			listener.onTaskSlotReportFinished(null, slot);
			dismiss();
		}

		/**
		 * Reached when a form is picked in TaskRecordedFormsDialog; opens that form's recorded
		 * values in a separate dialog.
		 */
		@Override
		public void onTaskRecordedFormClick(FormInfo formInfo) {
			FormDialogHandler.FormRecordedValuesDialog formValuesDialog = FormDialogHandler.FormRecordedValuesDialog.newInstance();
			formValuesDialog.setData(formInfo);
			formValuesDialog.show(getActivity().getSupportFragmentManager(), "fragment_formvalues");
		}
	}

	/**
	 * Confirmation for resetting a slot. The header is the slot's label for state 0, and OK calls
	 * resetTask on ActTaskManager.
	 */
	public static class TaskResetCheckDialog extends MomentDialogFragment {

		private TaskSlot actSlot;

		public static TaskResetCheckDialog newInstance() {
			return new TaskResetCheckDialog();
		}

		public void setActSlot(TaskSlot actSlot) {
			this.actSlot = actSlot;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			// The header needs actSlot, so setActSlot must be called before show.
			LinearLayout headerLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(),
					actSlot.getStringForState(getActivity(), 0) + "?", R.drawable.ic_alert_white_48dp);

			LinearLayout buttonsLayout = ViewHelpers.createDialogButtons(getActivity(),
					getCustomString(R.string.T_OK), R.drawable.ic_check_circle_white_48dp,
					getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);

			buttonsLayout.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
			((TextView) buttonsLayout.findViewById(R.id.DBTextLeft)).setTextColor(
					getResources().getColor(R.color.White));

			// The dialog closes first. The reset is then forwarded only when the host is
			// ActTaskManager; under any other host OK just closes the dialog.
			buttonsLayout.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
					if (getActivity() instanceof ActTaskManager) {
						((ActTaskManager) getActivity()).resetTask();
					}
				}
			});
			buttonsLayout.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			// Explanatory DH_TaskResetInfo text shown as the dialog body.
			View infoView = ViewHelpers.createInfoView(getActivity(), getActivity().getString(R.string.DH_TaskResetInfo),
					R.drawable.bg_white, -1, false);

			return ViewHelpers.generateDialogLayout(getActivity(), headerLayout, buttonsLayout, infoView, !getShowsDialog());
		}
	}

	/**
	 * Lists several recorded forms. Tapping one either opens report options for it or hands it to
	 * the listener, depending on FORM_ALLOW_REPORT. Report requests to the server answer
	 * asynchronously through messageHandler.
	 */
	public static class TaskRecordedFormsDialog extends MomentDialogFragment {
		
		/**
		 * Forms to list, set through setFormInfo before show. Item positions index into this list.
		 */
		private List<FormInfo> formInfo;

		private ITaskRecordedFormClickListener listener;
		/**
		 * The form most recently tapped; the report options and the handler's replies act on it.
		 */
		private FormInfo actInfo;
		/**
		 * Row view of the most recently tapped form. It anchors the quick action bar and is passed
		 * to handleReportRequest.
		 */
		private View currentView;

		/**
		 * Receives the outcome of the report request. what == 28: hide the wait dialog, process
		 * the returned bundle for report type 2 against the tapped row, then show the OK toast.
		 * what == 29: hide the wait dialog and show the failure toast. Any other code is ignored.
		 */
		private Handler messageHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				try {
					if (msg.what == 28) {
						((ActMoment) getActivity()).hideWaitDialog();
						((ActMoment) getActivity()).handleReportRequest(msg.getData(), 2, currentView);
						Toast.makeText(getActivity(), getCustomString(R.string.REPORT_REQUEST_OK), Toast.LENGTH_SHORT).show();
					} else if(msg.what == 29) {
						((ActMoment) getActivity()).hideWaitDialog();
						Toast.makeText(getActivity(), getCustomString(R.string.REPORT_REQUEST_NOK), Toast.LENGTH_SHORT).show();
					}
					
				} catch (Exception e) {
					// Failures while processing a reply, for example when the fragment is no
					// longer attached to an ActMoment, are only logged.
					Logger.warning("Error on processing report data", e);
				}
			}
		};


		/**
		 * The listener receives forms opened for value viewing, whether FORM_ALLOW_REPORT is off
		 * or the "id:hasrec" option is chosen.
		 */
		public static TaskRecordedFormsDialog newInstance(ITaskRecordedFormClickListener listener) {
			TaskRecordedFormsDialog dialog = new TaskRecordedFormsDialog();
			dialog.listener = listener;
			return dialog;
		}

		public void setFormInfo(List<FormInfo> formInfo) {
			this.formInfo = formInfo;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.RECORDEDFORMS), R.drawable.ic_information_white_48dp);

			ListView lvFormList = new ListView(getActivity());
			// FormsEditListAdapter is created with mode 2 over the same list that the click
			// handler indexes.
			lvFormList.setAdapter(new FormsEditListAdapter(getActivity(), this.formInfo, 2));
			lvFormList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> a, View v, int pos, long id) {
					// FORM_ALLOW_REPORT defaults to true. Then the tapped form and row are
					// remembered and the quick actions open. Otherwise the form goes straight to
					// the listener and this dialog closes.
					if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("FORM_ALLOW_REPORT", true)) {
						actInfo = formInfo.get(pos);
						currentView = v;
						showReportOptions();
					} else {
						TaskRecordedFormsDialog.this.listener.onTaskRecordedFormClick((formInfo.get(pos)));
						TaskRecordedFormsDialog.this.dismiss();
					}
				}
			});
			// A single Back button; the right side gets a null label and -1 as its icon.
			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TaskRecordedFormsDialog.this.dismiss();
				}
			});

			return ViewHelpers.generateDialogLayout(getActivity(), header, dialogButtons, lvFormList, !getShowsDialog());
		}
		
		/**
		 * Builds a three-entry quick action bar for the remembered form. The first entry depends
		 * on whether a PDF report for the form already exists locally.
		 */
		private void showReportOptions() {
			QuickActionBar bar = new QuickActionBar(getActivity());
			bar.setViewMode(3);
			// Path: external storage, then MOMENT/reports/, then the prefix for report type 2,
			// then the form instance id, then ".pdf".
			String reportFileName = Environment.getExternalStorageDirectory() + "/MOMENT/reports/" + FileDataHandler.getPrefixForReportType(2)
					+ String.valueOf(actInfo.getFormInstance().getId()) + ".pdf";
			File reportFile = new File(reportFileName);
			// An existing file gives the "id:report" entry with a report icon. A missing file
			// gives "id:reqreport" with an upload icon, which asks the server for the report.
			QuickAction action = new QuickAction(getActivity(), reportFile.exists() ? "id:report" : "id:reqreport", reportFile.exists() ? R.drawable.ic_clipboard_text_blue_48dp
					: R.drawable.ic_upload_blue_48dp, getCustomString(reportFile.exists() ? R.string.REPORT_OPTIONS : R.string.MENU_REPORT_REQUEST));
			action.setShowSeperator(false);
			bar.addQuickAction(action);
			// The second entry opens the form's recorded values through the listener.
			action = new QuickAction(getActivity(), "id:hasrec", R.drawable.ic_pencil_blue_48dp, getCustomString(R.string.T_RecordedData));
			action.setShowSeperator(true);
			bar.addQuickAction(action);
			// The third entry, "id:back", has no branch in the click handler below.
			action = new QuickAction(getActivity(), "id:back", R.drawable.ic_arrow_left_bold_circle_blue_48dp, getCustomString(R.string.Menu_Back));
			action.setShowSeperator(false);
			bar.addQuickAction(action);
			bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

				@Override
				public void onQuickActionClicked(QuickActionWidget widget, int position) {
					// Actions are told apart by their string ids, not by position.
					String id = widget.getQuickAction(position).getId();
					if (id.equals("id:hasrec")) {
						TaskRecordedFormsDialog.this.listener.onTaskRecordedFormClick(actInfo);
						TaskRecordedFormsDialog.this.dismiss();
					} else if (id.equals("id:report")) {
						// An existing report is opened through handleReportRequest. The form id
						// travels in the bundle under SINGLEGUID, in the same call shape the
						// handler uses after a successful download.
						Bundle b = new Bundle();
						b.putSerializable("SINGLEGUID", actInfo.getFormInstance().getId());
						((ActMoment) getActivity()).handleReportRequest(b, 2, currentView);
					} else if (id.equals("id:reqreport")) {
						((ActMoment) getActivity()).doMomentWebServiceRequest(messageHandler, 11, actInfo.getFormInstance().getId(), true);
					}
				}
			});
			// The bar is anchored to the row that was tapped.
			bar.show(currentView);
		}

	}

	/**
	 * Confirmation for reactivating a slot. The header is the slot's label for state 7; there is
	 * no body, so null is passed as the content view.
	 */
	public static class TaskReactivateCheckDialog extends MomentDialogFragment {
		
		private TaskSlot actSlot;

		public static TaskReactivateCheckDialog newInstance() {
			return new TaskReactivateCheckDialog();
		}

		public void setActSlot(TaskSlot actSlot) {
			this.actSlot = actSlot;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), actSlot.getStringForState(getActivity(), 7) + "?", R.drawable.ic_alert_white_48dp);
			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.T_OK), R.drawable.ic_check_circle_white_48dp, getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp);
			dialogButtons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
			((TextView) dialogButtons.findViewById(R.id.DBTextLeft)).setTextColor(getResources().getColor(R.color.White));
			// The dialog closes first, then action 7 is forwarded with resolution 0, but only when
			// the host is ActTaskManager.
			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TaskReactivateCheckDialog.this.dismiss();
					if (getActivity() instanceof ActTaskManager) {
						((ActTaskManager) getActivity()).handleTaskSlotAction(7, 0, null);
					}
				}
			});
			dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TaskReactivateCheckDialog.this.dismiss();					
				}
			});
			
			return ViewHelpers.generateDialogLayout(getActivity(), header, dialogButtons, null, !getShowsDialog());
		}

	}

	/**
	 * Warns that time recording has not started although the next slot is coming up. Start may
	 * refresh the current resource state and then opens time recording. Back records in the entity
	 * history that the preparation time was ignored. Either way, onDismiss reports the next slot
	 * as handled.
	 */
	public static class TaskPreparationTimeExceededDialog extends MomentDialogFragment {
		
		/**
		 * The upcoming slot. Its planned start is shown, and its id is reported on dismiss.
		 * setNextTask must be called before show.
		 */
		private TaskSlot nextSlot;

		public static TaskPreparationTimeExceededDialog newInstance() {
			TaskPreparationTimeExceededDialog dialog = new TaskPreparationTimeExceededDialog();
			// Not cancelable, so the back key and outside touches do not close it; the user has to
			// pick a button, and each button leads to onDismiss.
			dialog.setCancelable(false);
			return dialog;
		}
		
		public void setNextTask(TaskSlot nextSlot) {
			this.nextSlot = nextSlot;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.OVTIME_TIMERECORDING) + " " + getCustomString(R.string.OVTIME_NOTSTARTED),
					R.drawable.ic_alert_white_48dp);
			
			LinearLayout myLayout = new LinearLayout(getActivity());
			myLayout.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			myLayout.setGravity(Gravity.LEFT);
			myLayout.setOrientation(LinearLayout.VERTICAL);
			
			// First row: the next slot's planned start, formatted by getDaytimeFromTime with
			// format 5.
			LinearLayout nextEntry = ViewHelpers.createListLayout(getActivity(), getCustomString(R.string.TASK_PLANNED_NEXT) + ": " + DateHelpers.getDaytimeFromTime(nextSlot.getPlannedFrom().getTime(), 5),
					null, R.drawable.ic_clipboard_text_blue_48dp);
			// Both rows hide their right-hand value image and act as plain labels.
			nextEntry.findViewById(R.id.listImageValue).setVisibility(View.GONE);
			myLayout.addView(nextEntry);
			LinearLayout startEntry = ViewHelpers.createListLayout(getActivity(), getCustomString(R.string.STARTTIMERECORDING), null, R.drawable.ic_timetable_blue_48dp);
			startEntry.findViewById(R.id.listImageValue).setVisibility(View.GONE);
			myLayout.addView(startEntry);
			
			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Start), R.drawable.ic_play_circle_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
			dialogButtons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
			((TextView) dialogButtons.findViewById(R.id.LLDBLeft).findViewById(R.id.DBTextLeft)).setTextColor(getResources().getColor(R.color.White));
			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TaskPreparationTimeExceededDialog.this.dismiss();
					// With MODULE_TIME4TEAMS_ACTIVE (default false), the resource's own state
					// info, looked up by the Controller parkey, becomes the current state before
					// recording opens.
					if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("MODULE_TIME4TEAMS_ACTIVE", false)) {
						// set the task state as current status
						ResourceDataHandler.getInstance().setCurrentResourceStateInfo(ResourceDataHandler.getInstance().getResourceStateInfoForResource(Controller.get().Mosys_GetParkey()));
					}
					((ActMoment) getActivity()).showTimeRecordingDialog();					
				}
			});
			dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Records TIME_RECORDING_PREPARETIME_IGNORED, of type TYPE_TIMERECORDING, for
					// the current resource parkey, and saves it before closing.
					EntityHistoryEntry entry = new EntityHistoryEntry(ResourceDataHandler.getInstance().getParkey(), EntityHistoryEntry.TYPE_TIMERECORDING,
							EntityHistoryEntry.TIME_RECORDING_PREPARETIME_IGNORED, null, ResourceDataHandler.getInstance().getParkey(), null);
					DaoFactory.getInstance().createEntityHistoryDao().save(entry);
					TaskPreparationTimeExceededDialog.this.dismiss();
				}
			});
			
			return ViewHelpers.generateDialogLayout(getActivity(), header, dialogButtons, myLayout, !getShowsDialog());
		}
		
		/**
		 * Runs after either button, since the dialog cannot be cancelled another way. The next
		 * slot's UI request is marked done with true. Any failure, such as a missing activity or
		 * slot, is printed so that super.onDismiss always runs.
		 */
		@Override
		public void onDismiss(DialogInterface dialog) {
			try {
				((MomentApp) getActivity().getApplication()).getNotificationHandler().setTaskUIRequestDone(true, nextSlot.getId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onDismiss(dialog);
		}

	}
	

	// Informs the user that the planned duration of the task has been exceeded.
	// A checkbox tells whether to ask again once the next task is reached.
	public static class TaskPlannedDurExceededDialog extends MomentDialogFragment {

		/**
		 * Mirrors the reminder checkbox. It starts as true and is handed to setTaskUIRequestDone
		 * on dismiss.
		 */
		private boolean reminder;
		/**
		 * Slot whose planned length was exceeded. Its planned times and recording start must all
		 * be set, because onCreateView reads them directly.
		 */
		private TaskSlot actSlot;

		/**
		 * Not cancelable, so onDismiss only runs through a button press.
		 */
		public static TaskPlannedDurExceededDialog newInstance() {
			TaskPlannedDurExceededDialog dialog = new TaskPlannedDurExceededDialog();
			dialog.setCancelable(false);
			return dialog;
		}

		public void setActSlot(TaskSlot actSlot) {
			this.actSlot = actSlot;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.TASK_PLANNED_EXCEEDED), R.drawable.ic_clipboard_text_white_48dp);
			LinearLayout myLayout = new LinearLayout(getActivity());
			myLayout.setLayoutParams(new RelativeLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			myLayout.setGravity(Gravity.LEFT);
			myLayout.setOrientation(LinearLayout.VERTICAL);

			// Planned length in minutes. The millisecond difference is cast to int first and then
			// divided by 60000. For example, 08:00 to 09:30 is 5,400,000 ms, which gives 90.
			int plannedDurMin = (int) (actSlot.getPlannedTo().getTime() - actSlot.getPlannedFrom().getTime())/(1000*60);
			// Minutes since recording started, by the Controller clock. Here the division happens
			// on the long before the cast. For example, a start 100 minutes and 30 seconds ago
			// gives 100.
			int actDurMin = (int) ((Controller.get().clock_getCurrentTimeMillis() - actSlot.getRecordingStartDate().getTime())/(1000L*60));
			// planned time
			LinearLayout exxtraLabel = ViewHelpers.createExtendedListLayout(getActivity(), LinearLayout.LayoutParams.FILL_PARENT, getCustomString(R.string.TERMIN_DURATION), R.style.myTextViewStyleDark,
						DateHelpers.getDurationString(plannedDurMin, false, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")), R.style.myTextViewStyleLargeDarkBold, R.drawable.ic_timetable_blue_48dp, -1);
			exxtraLabel.findViewById(R.id.listImageValue).setVisibility(View.GONE);
			myLayout.addView(exxtraLabel);
			myLayout.addView(ViewHelpers.createDividerLayout(getActivity(), R.color.White, 2));
			// time spent
			exxtraLabel = ViewHelpers.createExtendedListLayout(getActivity(), LinearLayout.LayoutParams.FILL_PARENT, getCustomString(R.string.TASKTIMERECORDED), R.style.myTextViewStyleWarning,
						DateHelpers.getDurationString(actDurMin, false, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")), R.style.myTextViewStyleOrangeLargBold, R.drawable.ic_play_circle_blue_48dp, -1);
			exxtraLabel.findViewById(R.id.listImageValue).setVisibility(View.GONE);
			myLayout.addView(exxtraLabel);
			// reminder checkbox
			myLayout.addView(ViewHelpers.createDividerLayout(getActivity(), R.color.White, 2));
			// Checkbox row inflated with a null parent; it is added to myLayout further down.
			LinearLayout remindLayout = (LinearLayout) inflater.inflate(R.layout.editcheckbox, null);
			((TextView) remindLayout.findViewById(R.id.editCheckText)).setText(getCustomString(R.string.TASK_PLANNED_REMINDER));
			((CheckBox) remindLayout.findViewById(R.id.editCheckBox)).setChecked(true);
			// The field is reset together with the checkbox each time the view is built, so the
			// two always start out equal.
			reminder = true;
			((CheckBox) remindLayout.findViewById(R.id.editCheckBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					reminder = isChecked;					
				}
			});
			myLayout.addView(remindLayout);

			LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_TaskGoTo), R.drawable.ic_arrow_right_bold_circle_blue_48dp, getCustomString(R.string.Menu_Back),
							R.drawable.ic_arrow_left_bold_circle_blue_48dp);
			// Go-to closes the dialog, moves the app's current date to the slot's planned start
			// and opens the task list there.
			dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TaskPlannedDurExceededDialog.this.dismiss();
					((MomentApp) getActivity().getApplication()).setActDate(actSlot.getPlannedFrom());
					((MomentApp) getActivity().getApplication()).showTaskList(getActivity());
				}
			});
			dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					TaskPlannedDurExceededDialog.this.dismiss();
				}
			});
			
			return ViewHelpers.generateDialogLayout(getActivity(), header, dialogButtons, myLayout, !getShowsDialog());
		}

		/**
		 * Passes the checkbox choice and the slot id to the notification handler. Errors are
		 * printed so that super.onDismiss always runs.
		 */
		@Override
		public void onDismiss(DialogInterface dialog) {
			try {
				((MomentApp) getActivity().getApplication()).getNotificationHandler().setTaskUIRequestDone(reminder, actSlot.getId());
			} catch (Exception e) {
				e.printStackTrace();
			}
			super.onDismiss(dialog);
		}
	}
    /**
     * Result of TaskPickerDialog: either one of the listed slots, or free text entered through the
     * alternative manual entry.
     */
    public interface OnTaskPickedListener
    {
        void onTaskPicked(TaskSlot pickedItem);
        void onAlternativeTextPicked(String text);
    }

    /**
     * Lets the user pick a slot from a list, with an optional search field and an optional manual
     * text entry below the list. Clicking a row reports that slot and closes the dialog.
     */
    public static class TaskPickerDialog extends MomentDialogFragment implements IListActionListener, PickerDialogHandler.OnTextPickedListener
    {
        private OnTaskPickedListener listener;
        /**
         * Full list of candidate slots, set through setActSlot. It must be non-null when no
         * headerInfo is given, because the default header shows its size.
         */
        private List<TaskSlot> slots;
        /**
         * When true, a manual-entry row is added below the list and its text is reported through
         * onAlternativeTextPicked.
         */
        private boolean hasAlternativeEntry;
        private boolean useInspectionInfo;
        /**
         * When true, a search box is shown and the adapter works on clonedList instead of slots.
         */
        private boolean hasSearch;
        /**
         * Count label inside the search box, updated after each search.
         */
        private TextView searchInfo;
        /**
         * Copy of slots built by initSearchView. With search enabled the adapter is created on
         * this copy while search is handed the full slots list, and clicks index into the copy.
         */
        private List<TaskSlot> clonedList;
        private String headerInfo;
        /**
         * Adapter kept in a field so that the search listener can reach it.
         */
        private TaskListAdapter tasks;

        public static TaskPickerDialog newInstance(OnTaskPickedListener listener)
        {
            TaskPickerDialog res = new TaskPickerDialog();
            res.listener = listener;
            return res;
        }

        public void setActSlot(List<TaskSlot> slots)
        {
            this.slots = slots;
        }
        public void sethasAlternativeEntry(boolean alternative)
        {
            hasAlternativeEntry = alternative;
        }
        public void setUseInspectionInfo(boolean inspectionInfo)
        {
            this.useInspectionInfo = inspectionInfo;
        }
        public void setHeaderInfo(String headerInfo)
        {
            this.headerInfo = headerInfo;
        }
        public void setHasSearch(boolean hasSearch)
        {
            this.hasSearch = hasSearch;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance)
        {
            LinearLayout dialogHead;
            // Without custom header text the header shows the Menu_TaskSimple text followed by the
            // number of slots.
            if(headerInfo == null)
                dialogHead = ViewHelpers.createAlternativeDialogHeader(getActivity(), getString(R.string.Menu_TaskSimple)+ " "+slots.size(), R.drawable.ic_clipboard_text_white_48dp);
            else
                dialogHead = ViewHelpers.createAlternativeDialogHeader(getActivity(), headerInfo, R.drawable.ic_clipboard_text_white_48dp);

            LinearLayout dialogData = new LinearLayout(getActivity());
            dialogData.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            dialogData.setOrientation(LinearLayout.VERTICAL);
            dialogData.setGravity(Gravity.LEFT);
            dialogData.setBackgroundResource(R.color.White);
            // A null or empty slot list adds no list, no search and no manual entry. Only the Back
            // button remains.
            if(slots != null && slots.size()>0)
            {
                // The search view is built before the adapter, because the adapter needs the
                // clonedList it creates.
                if(hasSearch)initSearchView(dialogData);

                // Picker-mode renderer without an ActMoment; setUseInspectionView passes on the
                // inspection flag.
                TaskGuiRenderer taskFormater = new TaskGuiRenderer(getActivity(), null, getActivity().getLayoutInflater());
                taskFormater.setIsPickerMode();
                taskFormater.setUseInspectionView(useInspectionInfo);

                // The item list is either the searchable copy or the original slots, matching the
                // lookup in the click handler.
                tasks = new TaskListAdapter
                        (
                                getActivity(),
                                hasSearch? clonedList : slots,
                                taskFormater,
                                false,
                                0,
                                new java.util.Date(Controller.get().clock_getCurrentTimeMillis())
                        );

                final ListView list = new ListView(getActivity());
                list.setAdapter(tasks);
                list.setBackgroundResource(R.color.White);

                list.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                        // The clicked position is resolved against the same list the adapter was
                        // given, so the reported slot matches the visible row.
                        listener.onTaskPicked(hasSearch ? clonedList.get(position) : slots.get(position));
                        TaskPickerDialog.this.dismiss();
                    }
                });

                if(hasAlternativeEntry) // add Alternate Option
                {
                    LinearLayout defaultItem = initAlternativeView();
                    // With more than four slots, a RelativeLayout pins the manual entry to the
                    // bottom and the list fills the space above it. With four or fewer they are
                    // simply stacked. For example, five slots take the pinned layout.
                    if(slots.size() > 4)
                    {
                        RelativeLayout pickerHolder = new RelativeLayout(getActivity());
                        pickerHolder.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                        RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        pickerHolder.addView(defaultItem, buttonParams);

                        RelativeLayout.LayoutParams listParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        listParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        // The ABOVE rule relies on the LLDefault id set in initAlternativeView.
                        listParams.addRule(RelativeLayout.ABOVE, defaultItem.getId());
                        pickerHolder.addView(list, listParams);

                        dialogData.addView(pickerHolder);
                    }
                    else
                    {
                        dialogData.addView(list);
                        dialogData.addView(defaultItem);
                    }

                }
                else
                {
                    dialogData.addView(list);
                }
            }

            // A single Back button at the bottom.
            LinearLayout dialogBottom = ViewHelpers.createDialogButtons
                    (
                            getActivity(),
                            getString(R.string.Menu_Back),  R.drawable.ic_arrow_left_bold_circle_blue_48dp,
                            null, -1
                    );
            dialogBottom.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TaskPickerDialog.this.dismiss();
                }
            });

            return
                    ViewHelpers.generateDialogLayout
                            (
                                    getActivity(),
                                    dialogHead,
                                    dialogBottom,
                                    dialogData,
                                    !this.getShowsDialog()
                            );
        }

        /**
         * Copies slots into clonedList and inserts a search box whose text drives
         * TaskListAdapter.search. The box also shows the current number of results.
         */
        private void initSearchView(LinearLayout parent)
        {
            clonedList = new ArrayList<TaskSlot>();
            // Element-by-element copy, so filtering the copy leaves the caller's list unchanged.
            for (TaskSlot slot : slots)
                clonedList.add(slot);

            LayoutInflater inflater =  (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.edittextbox, null);
            // The box's extra button block is hidden; only the text field and the count label are
            // used.
            layout.findViewById(R.id.LLEditTextBlockButton).setVisibility(View.GONE);

            final EditText searchText = (EditText) layout.findViewById(R.id.editTextSearch);
            searchText.setHint(getString(R.string.TFilter_Search)+ "...");
            searchText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_blue_36dp, 0, 0, 0);

            searchText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {

                    // Every text change searches again from the full slots list and refreshes the
                    // count. searchInfo is assigned further down in this method, before any typing
                    // can happen.
                    tasks.search(slots, s.toString());
                    searchInfo.setText(getString(R.string.LIST_COUNT)+": "+tasks.getCount());
                    Log.i("LISTSEARCH","RESULT ITEMS: "+tasks.getCount());
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }
            });

            searchInfo =(TextView)layout.findViewById(R.id.editTextLabel);
            searchInfo.setVisibility(View.VISIBLE);
            // The initial count is the size of the unfiltered list.
            searchInfo.setText(getString(R.string.LIST_COUNT)+": "+slots.size());

            parent.addView(layout);
        }
        /**
         * Switches the button style between the valid and invalid look after a list choice.
         */
        @Override
        public void onListElementChosen(boolean lastChoiceValid)
        {
            ViewHelpers.setButtonStyle(getActivity(), getView(), lastChoiceValid);
        }

        /**
         * Builds the manual-entry block: a small caption and one tappable row that opens a text
         * picker. It carries the LLDefault id, which the RelativeLayout rule in onCreateView
         * refers to.
         */
        private LinearLayout initAlternativeView()
        {
            LinearLayout default_item = new LinearLayout(getActivity());
            default_item.setOrientation(LinearLayout.VERTICAL);
            default_item.setId(R.id.LLDefault);

            TextView itemName = new TextView(getActivity());
            itemName.setPadding(5, 0, 0, 5);
            itemName.setText(getString(R.string.LIST_DEFAULT));
            itemName.setTextAppearance(getActivity(), R.style.myTextViewStyleSmallBold);
            default_item.addView(itemName);

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View valueView = inflater.inflate(R.layout.value_list_item, null);

            TextView sub = (TextView) valueView.findViewById(R.id.valueListElementTextMain);
            sub.setText(getString(R.string.DH_InputManual));

            valueView.findViewById(R.id.valueListElementTextSub).setVisibility(View.GONE);

            ImageView img = (ImageView) valueView.findViewById(R.id.valueImageType);
            img.setImageResource(R.drawable.ic_pencil_blue_24dp);

            // Tapping the row opens a TextPickerDialog with this dialog as its listener; the text
            // returns through onTextPicked.
            valueView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    PickerDialogHandler.TextPickerDialog tpd = PickerDialogHandler.TextPickerDialog.newInstance(TaskPickerDialog.this);
                    tpd.setHeaderText(getString(R.string.LIST_DEFAULT));
                    // The picker is shown with getFragmentManager() rather than the activity's
                    // support manager.
                    tpd.show(getFragmentManager(), "defaultitem_text");
                }
            });

            default_item.addView(valueView);

            return default_item;
        }

        @Override
        public void onTextPicked(String val)
        {
            // Null or empty text is ignored and the picker dialog stays open. Any other text is
            // reported and closes it.
            if(val != null && !val.equals(""))
            {
                listener.onAlternativeTextPicked(val);
                this.dismiss();
            }

        }
    }

    /**
     * Non-cancelable notice that no further task exists for the day. Its switch button opens time
     * recording on the host, which must be an ActMoment.
     */
    public static class TaskNoNextDayTaskDialog extends MomentDialogFragment
    {
        public static TaskNoNextDayTaskDialog newInstance()
        {
            TaskNoNextDayTaskDialog res = new TaskNoNextDayTaskDialog();
            res.setCancelable(false);
            return res;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup arg1, Bundle arg2)
        {

            // The header uses the TIMERECORDINGCHANGE text with an alert icon.
            LinearLayout dialogHead = ViewHelpers.createAlternativeDialogHeader
                    (
                            getActivity(),
                            getCustomString(R.string.TIMERECORDINGCHANGE),
                            R.drawable.ic_alert_white_48dp
                    );

            LinearLayout dialogData = new LinearLayout(getActivity());
            dialogData.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            dialogData.setGravity(Gravity.LEFT);
            dialogData.setOrientation(LinearLayout.VERTICAL);

            dialogData.addView
                    (
                            ViewHelpers.createInfoView
                                    (
                                            getActivity(),
                                            getCustomString(R.string.TASKNOMOREONDAY),
                                            ViewGroup.LayoutParams.MATCH_PARENT,
                                            R.drawable.ic_alert_box_blue_48dp,
                                            false
                                    )
                    );

            LinearLayout dialogBottom = ViewHelpers.createDialogButtons
                    (
                            getActivity(),
                            getCustomString(R.string.Menu_Wechseln), R.drawable.ic_autorenew_white_48dp,
                            getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp
                    );

            dialogBottom.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
            ((TextView) dialogBottom.findViewById(R.id.DBTextLeft)).setTextColor(getResources().getColor(R.color.White));

            // The dialog closes before the recording dialog is requested from the host.
            dialogBottom.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TaskNoNextDayTaskDialog.this.dismiss();
                    ((ActMoment) getActivity()).showTimeRecordingDialog();
                }
            });

            dialogBottom.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TaskNoNextDayTaskDialog.this.dismiss();
                }
            });

            return ViewHelpers.generateDialogLayout
                    (
                            getActivity(),
                            dialogHead,
                            dialogBottom,
                            dialogData,
                            !this.getShowsDialog()
                    );
        }
    }

    /**
     * Non-cancelable notice of the next planned slot. It shows the start time, the minutes until
     * then and a reminder checkbox, and reports the checkbox choice when it closes.
     */
    public static class TaskPlannedDateWarningDialog extends MomentDialogFragment
    {
        private TaskSlot actSlot;
        /**
         * Checkbox state. It starts as true in onCreateView and is passed to setTaskUIRequestDone
         * on dismiss.
         */
        private boolean reminder;

        public static TaskPlannedDateWarningDialog newInstance()
        {
            TaskPlannedDateWarningDialog res = new TaskPlannedDateWarningDialog();
            res.setCancelable(false);
            return res;
        }

        public void setActSlot(TaskSlot slot)
        {
            this.actSlot = slot;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup arg1, Bundle arg2)
        {
            LinearLayout dialogHead = ViewHelpers.createAlternativeDialogHeader
                            (
                                    getActivity(),
                                    getCustomString(R.string.TASK_PLANNED_NEXT),
                                    R.drawable.ic_clipboard_text_white_48dp
                            );

            LinearLayout dialogData = new LinearLayout(getActivity());
            dialogData.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            dialogData.setGravity(Gravity.LEFT);
            dialogData.setOrientation(LinearLayout.VERTICAL);

            // Row with the slot's planned start time, formatted by getDaytimeFromTime with format
            // 5; its value image is hidden.
            LinearLayout plannedNext = ViewHelpers.createExtendedListLayout
                    (
                            getActivity(),
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            getCustomString(R.string.TASK_PLANNED_NEXT),
                            R.style.myTextViewStyleDark,
                            DateHelpers.getDaytimeFromTime(actSlot.getPlannedFrom().getTime(), 5),
                            R.style.myTextViewStyleLargeDarkBold,
                            R.drawable.ic_timetable_blue_48dp,
                            -1
                    );
            plannedNext.findViewById(R.id.listImageValue).setVisibility(View.GONE);
            dialogData.addView(plannedNext);
            // Two white dividers are added one after the other before the minutes row.
            dialogData.addView
                    (
                    ViewHelpers.createDividerLayout
                            (
                                    getActivity(),
                                    R.color.White,
                                    2
                            )
                    );

            dialogData.addView
                    (
                            ViewHelpers.createDividerLayout
                                    (
                                            getActivity(),
                                            R.color.White,
                                            2
                                    )
                    );

            // Time until the planned start by the Controller clock, truncated to whole minutes.
            // For example, 10 min 59 s gives 10. The value is negative once the start has passed.
            long millis = actSlot.getPlannedFrom().getTime() - Controller.get().clock_getCurrentTimeMillis();
            int duration_in_minutes = (int) (millis/(60000));

            LinearLayout minutes = ViewHelpers.createExtendedListLayout
            (
                        getActivity(),
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        getCustomString(R.string.TASK_PLANNED_INMIN),
                        R.style.myTextViewStyleDark,
                        DateHelpers.getDurationString
                                (
                                    duration_in_minutes,
                                    false,
                                    PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")
                                ),
                        R.style.myTextViewStyleLargeDarkBold,
                        R.drawable.ic_play_circle_blue_48dp,
                        -1
            );
            dialogData.addView(minutes);

            dialogData.addView
                    (
                            ViewHelpers.createDividerLayout
                                    (
                                            getActivity(),
                                            R.color.White,
                                            2
                                    )
                    );

            // The checkbox label appends the NOTIFICATION_INTERVAL preference (default 15) in
            // minutes.
            LinearLayout reminderCheck = (LinearLayout) inflater.inflate(R.layout.editcheckbox, null);
            ((TextView) reminderCheck.findViewById(R.id.editCheckText)).setText(getCustomString(R.string.TASK_PLANNED_REMINDER) + " (" + PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("NOTIFICATION_INTERVAL", 15) + " min)");
            ((CheckBox) reminderCheck.findViewById(R.id.editCheckBox)).setChecked(true);
            // The field is reset together with the checkbox each time the view is built.
            reminder = true;

            ((CheckBox) reminderCheck.findViewById(R.id.editCheckBox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton arg0, boolean selected)
                {
                    reminder = selected;
                }
            });

            dialogData.addView(reminderCheck);

            LinearLayout dialogBottom = ViewHelpers.createDialogButtons
                    (
                            getActivity(),
                            getCustomString(R.string.Menu_TaskGoTo), R.drawable.ic_arrow_right_bold_circle_blue_48dp,
                            getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp
                    );

            // Go-to closes the dialog, moves the app's current date to the slot's planned start
            // and opens the task list.
            dialogBottom.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TaskPlannedDateWarningDialog.this.dismiss();
                    ((MomentApp) getActivity().getApplication()).setActDate(actSlot.getPlannedFrom());
                    ((MomentApp) getActivity().getApplication()).showTaskList(getActivity());
                }
            });

            dialogBottom.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TaskPlannedDateWarningDialog.this.dismiss();
                }
            });

            return ViewHelpers.generateDialogLayout
                    (
                            getActivity(),
                            dialogHead,
                            dialogBottom,
                            dialogData,
                            !this.getShowsDialog()
                    );
        }

        /**
         * Runs after either button. It reports the reminder choice for this slot; errors are
         * printed so that super.onDismiss still runs.
         */
        @Override
        public void onDismiss(DialogInterface dialog)
        {
            try
            {
                ((MomentApp)getActivity().getApplication()).getNotificationHandler().setTaskUIRequestDone(reminder,actSlot.getId());
            }
            catch(Exception e){e.printStackTrace();}
            super.onDismiss(dialog);
        }
    }

    /**
     * Non-cancelable warning showing the next planned slot and the minutes until it starts. Its
     * switch button opens time recording. Unlike TaskPlannedDateWarningDialog it overrides no
     * onDismiss, so it reports nothing when it closes.
     */
    public static class TaskNextPlannedGapExceededWarning extends MomentDialogFragment
    {
        /**
         * Upcoming slot, set through setActSlot; its planned start feeds both rows.
         */
        private TaskSlot nextSlot;

        public static TaskNextPlannedGapExceededWarning newInstance()
        {
            TaskNextPlannedGapExceededWarning res = new TaskNextPlannedGapExceededWarning();
            res.setCancelable(false);
            return res;
        }

        public void setActSlot(TaskSlot slot)
        {
            this.nextSlot = slot;
        }

        @Override
        public View onCreateView(LayoutInflater arg0, ViewGroup arg1,Bundle arg2)
        {
            LinearLayout dialogHead = ViewHelpers.createAlternativeDialogHeader
                            (
                                    getActivity(),
                                    getCustomString(R.string.TIMERECORDINGCHANGE),
                                    R.drawable.ic_alert_white_48dp
                            );

            LinearLayout dialogData = new LinearLayout(getActivity());
            dialogData.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            dialogData.setGravity(Gravity.LEFT);
            dialogData.setOrientation(LinearLayout.VERTICAL);

            LinearLayout plannedNext = ViewHelpers.createExtendedListLayout
                            (
                                    getActivity(),
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    getCustomString(R.string.TASK_PLANNED_NEXT),
                                    R.style.myTextViewStyleDark,
                                    DateHelpers.getDaytimeFromTime(nextSlot.getPlannedFrom().getTime(), 5),
                                    R.style.myTextViewStyleLargeDarkBold,
                                    R.drawable.ic_clipboard_text_blue_48dp,
                                    -1
                            );
            dialogData.addView(plannedNext);
            dialogData.addView
                    (
                            ViewHelpers.createDividerLayout
                                    (
                                    getActivity(),
                                    R.color.White,
                                    2
                                    )
                    );

            // Minutes until the next start, by the Controller clock, truncated toward zero; the
            // result is negative once the start has passed.
            long millis = nextSlot.getPlannedFrom().getTime() - Controller.get().clock_getCurrentTimeMillis();
            int duration_in_minutes = (int) (millis/(60000));
            LinearLayout minutes = ViewHelpers.createExtendedListLayout
                    (
                                getActivity(),
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                getCustomString(R.string.TASK_PLANNED_INMIN),
                                R.style.myTextViewStyleDark,
                                DateHelpers.getDurationString
                                        (
                                            duration_in_minutes,
                                            false,
                                            PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")
                                        ),
                                R.style.myTextViewStyleLargeDarkBold,
                                R.drawable.ic_play_circle_blue_48dp,
                                -1
                    );
            dialogData.addView(minutes);

            LinearLayout dialogBottom = ViewHelpers.createDialogButtons
                    (
                            getActivity(),
                            getCustomString(R.string.Menu_Wechseln), R.drawable.ic_autorenew_blue_48dp,
                            getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp
                    );

            dialogBottom.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
            ((TextView) dialogBottom.findViewById(R.id.DBTextLeft)).setTextColor(getResources().getColor(R.color.White));

            // The dialog closes before time recording is opened on the host, which must be an
            // ActMoment.
            dialogBottom.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TaskNextPlannedGapExceededWarning.this.dismiss();
                    ((ActMoment) getActivity()).showTimeRecordingDialog();
                }
            });

            dialogBottom.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    TaskNextPlannedGapExceededWarning.this.dismiss();
                }
            });

            return
                    ViewHelpers.generateDialogLayout
                            (
                                    getActivity(),
                                    dialogHead,
                                    dialogBottom,
                                    dialogData,
                                    !this.getShowsDialog()
                            );
        }
    }

    /**
     * Results of TaskNewTaskSlotTimeDialog. The date is a start in epoch milliseconds and the
     * duration is in minutes; the comment may be null.
     */
    public interface IOnTaskSlotPlannedDatePickerListener {
        void onTaskSlotCopy(TaskSlot taskSlot, long date, int duration, String comment);

        void onTaskSlotMove(TaskSlot taskSlot, long date, int duration, String comment);

        void onTaskSlotNew(Task task, long date, int duration, String comment);
    }

    /**
     * Edits the start and end date and time, the all-day flag and the comment of a slot. It serves
     * four modes: edit (move), copy, new fixed-time and new flexible. It warns about past dates
     * and about conflicts with other slots, absences and holidays. On accept it works out the
     * duration in minutes and calls the listener method for its mode.
     */
    public static class TaskNewTaskSlotTimeDialog extends MomentDialogFragment
            implements PickerDialogHandler.OnDatePickedListener, PickerDialogHandler.OnTimePickedListener, PickerDialogHandler.OnTextPickedListener {
        /**
         * Slot being moved or copied. It is null for the new-task modes, and each use of it here
         * is guarded by a null check.
         */
        private TaskSlot actSlot;
        private String headerText;
        /**
         * One of the MODE_ constants, fixed by newInstance. It controls which rows are shown and
         * which listener method runs on accept.
         */
        private int mode;
        private Resource taskCustomer;
        private Project project;
        private Resource taskPlace;
        /**
         * Creation comment for a new task, taken from setNewTaskDescription and written into the
         * Task by initNewTask.
         */
        private String taskComment;
        /**
         * Slot comment edited in this dialog and passed to the listener. In edit mode it starts as
         * the slot's client info.
         */
        private String actComment;
        /**
         * Source of the default date and of the slot lists used for conflict checks. Conflict
         * checking is skipped while it is null.
         */
        private TaskDataHandler taskDataHandler;
        public static final int MODE_EDIT_TASK = 0;
        public static final int MODE_COPY_TASK = 1;
        public static final int MODE_NEW_TASK = 2;
        public static final int MODE_NEW_TASK_FLEXIBLE = 3;
        /**
         * Description for a new task. It feeds the task type row, the comment label and
         * initNewTask.
         */
        private TaskDescription newTaskDesc;
        private IOnTaskSlotPlannedDatePickerListener listener;

        /**
         * Edit mode preloads the comment from the slot's client info, and flexible mode starts as
         * all-day. Every mode is non-cancelable, so the dialog only closes through Accept or Back.
         */
        public static TaskNewTaskSlotTimeDialog newInstance(IOnTaskSlotPlannedDatePickerListener listener, TaskSlot actSlot, int mode) {
            TaskNewTaskSlotTimeDialog myfragment = new TaskNewTaskSlotTimeDialog();
            myfragment.listener = listener;
            myfragment.actSlot = actSlot;
            myfragment.mode = mode;
            if (mode == MODE_EDIT_TASK) {
                myfragment.actComment = actSlot.getClientInfo();
            }
            if (mode == MODE_NEW_TASK_FLEXIBLE) {
                myfragment.allDay = true;
            }
            myfragment.setCancelable(false);
            return myfragment;
        }

        /**
         * Must be set before show when no slot with a planned start is given, because setDayView
         * then asks this handler for the date.
         */
        public void setTaskDataHandler(TaskDataHandler fragment) {
            taskDataHandler = fragment;
        }

        public void setHeaderText(String text) {
            headerText = text;
        }

        /**
         * Configures the new-task modes. A non-zero startdate places the start 10 minutes later
         * (600000 ms) and the end one hour after that; for example, a startdate of 08:00 gives
         * 08:10 to 09:10. A startdate of 0 leaves both unset, so setDayView and setDayToView work
         * out defaults.
         */
        public void setNewTaskDescription(TaskDescription desc, String comment, Resource customer, Resource place, long startdate, Project project) {
            newTaskDesc = desc;
            taskComment = comment;
            taskCustomer = customer;
            taskPlace = place;
            if (startdate != 0){
                actDate = startdate+600000;
                actDateTo = actDate + (1000 * 60 * 60);
            }
            this.project = project;
        }

        //Data values
        private long actDate;
        /**
         * Duration in minutes. It is used only while actDateTo is 0, and 0 means not chosen yet.
         */
        private int actDuration;
        /**
         * End in epoch milliseconds; 0 means unset and lets the views derive a default from
         * actDate.
         */
        private long actDateTo;
        private boolean allDay;
        /**
         * Tells whether the next date or time result applies to the start or the end. The initial
         * value 0 is treated like PICKERMODE_DATE_FROM.
         */
        private int pickerMode;
        private static final int PICKERMODE_DATE_FROM = 1;
        private static final int PICKERMODE_DATE_TO = 2;
        /**
         * True when the pending time pick is a time of day; false when it is a duration.
         * onTimePicked branches on it.
         */
        private boolean isFromPicker;
        /**
         * Slots, absences and holidays found by the last conflict check. The conflict row's click
         * handler reads it when pressed, so it always shows the latest result.
         */
        private List<TaskSlot> matchedSlots;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // The header defaults to the TERMIN_MOVETERMIN text when no header text was set.
            LinearLayout title = ViewHelpers.createAlternativeDialogHeader(getActivity(),
                    headerText != null ? headerText : getCustomString(R.string.TERMIN_MOVETERMIN), R.style.myTextViewStyleBold, R.color.dialogHeaderColor, R.drawable.ic_timetable_white_48dp);

            ScrollView scroll = new ScrollView(getActivity());
            LayoutInflater inflat = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Reuses the projecttime layout. Rows that do not apply to slots are hidden below.
            LinearLayout srl = (LinearLayout) inflat.inflate(
                    R.layout.projecttime, container, false);

            // The task type row appears only when the app knows more than one task description and
            // a new-task description was given.
            if (((MomentApp) getActivity().getApplication()).getTaskDescriptions() != null
                    && ((MomentApp) getActivity().getApplication()).getTaskDescriptions().size() > 1
                    && newTaskDesc != null) {
                srl.findViewById(R.id.RLPJUser).setVisibility(View.VISIBLE);
                ((ImageView) srl.findViewById(R.id.PJUserImage)).setImageResource(R.drawable.ic_calendar_plus_blue_48dp);
                ((TextView) srl.findViewById(R.id.PJUserLabel)).setText(getCustomString(R.string.TASKTYP));
                ((TextView) srl.findViewById(R.id.PJUserText)).setText(newTaskDesc.getTaskKey((ActMoment) getActivity()));
            } else {
                srl.findViewById(R.id.RLPJUser).setVisibility(View.GONE);
            }

            // With CHOOSE_COSTRESOURCE (default false), the cost resource row appears when either
            // the filter or the slot names a cost resource. The filter's resource takes precedence
            // for the type label, the name and the icon.
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("CHOOSE_COSTRESOURCE", false) && (FilterHandler.getInstance().getFilterCostResource() != null || (actSlot != null && actSlot.getCost_resource() != null))) {
                srl.findViewById(R.id.RLPJCostRes).setVisibility(View.VISIBLE);
                Resource res = FilterHandler.getInstance().getFilterCostResource() != null ? FilterHandler.getInstance().getFilterCostResource() : ResourceDataHandler.getInstance().getResourceInAllLoadedResources(actSlot.getCost_resource_oid());
                ((TextView) srl.findViewById(R.id.PJCostResLabel)).setText(
                        ResourceDescription.getNameByType(getActivity(), res.getResType(), null));
                ((TextView) srl.findViewById(R.id.PJCostResText))
                        .setText((FilterHandler.getInstance().getFilterCostResource() != null ? FilterHandler.getInstance().getFilterCostResource() : actSlot.getCost_resource()).getName());
                ((TextView) srl.findViewById(R.id.PJCostResText)).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);
                ((ImageView) srl.findViewById(R.id.PJCostResImage))
                        .setImageResource(Resource.getImageResourceForType(res.getResType()));
            } else {
                srl.findViewById(R.id.RLPJCostRes).setVisibility(View.GONE);
            }

            //not relevant at slotdialog
            srl.findViewById(R.id.RLPJProject).setVisibility(View.GONE);

            //date
            srl.findViewById(R.id.PJDateFromLabel).setVisibility(View.VISIBLE);
            // setDayView runs first because it fills actDate, which the time row, the end default
            // and the conflict check all depend on.
            setDayView(srl);

            //time
            if (mode == MODE_NEW_TASK_FLEXIBLE){
                // Flexible tasks have no time of day, so the start time row is hidden.
                srl.findViewById(R.id.RLPJFrom).setVisibility(View.GONE);
            } else {
                setDayTimeView(srl);
            }

            //dateTo
            srl.findViewById(R.id.PJDateToMain).setVisibility(View.VISIBLE);
            srl.findViewById(R.id.PJDateToLabel).setVisibility(View.VISIBLE);
            // Fills actDateTo (from the slot's planned end, or start plus one hour) and shows it;
            // it may also set allDay.
            setDayToView(srl);

            //timeTo
            if (mode == MODE_NEW_TASK_FLEXIBLE) {
                srl.findViewById(R.id.PJTimeTo).setVisibility(View.GONE);
            } else {
                setDayTimeToView(srl);
            }

            //duration
            srl.findViewById(R.id.RLPJDuration).setVisibility(View.GONE);

            //comment
            setCommentView(srl);

            // Fixed-time modes get the all-day checkbox. Checking it hides the time rows.
            // Unchecking it resets the end to one hour after the start and refreshes the end rows.
            if (mode != MODE_NEW_TASK_FLEXIBLE) {

                //allday events
                setAllDayView(srl);
                srl.findViewById(R.id.PJDateAllDay).setVisibility(View.VISIBLE);
                ((CheckBox) srl.findViewById(R.id.PJDateAllDayCheck)).setChecked(allDay);
                ((CheckBox) srl.findViewById(R.id.PJDateAllDayCheck))
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton button, boolean isChecked) {
                                allDay = isChecked;
                                if (!allDay) {
                                    // For example, with a start of 09:00, unchecking all-day sets
                                    // the end to 10:00.
                                    actDateTo = actDate +(1000 * 60 * 60);
                                    setDayToView(getView());
                                    setDayTimeToView(getView());
                                }
                                setAllDayView(getView());
                            }
                        });
            } else {
                srl.findViewById(R.id.PJDateAllDay).setVisibility(View.GONE);
            }

            // The past-date hint and the conflict check run only for fixed-time modes; flexible
            // mode hides that row.
            if (mode != MODE_NEW_TASK_FLEXIBLE) {
                //show hint if date is past date
                checkPastDate(srl);
                //check conflicts with other tasks
                checkTaskConflicts(srl);
            } else {
                srl.findViewById(R.id.RLPJActivity).setVisibility(View.GONE);
            }

            LinearLayout bottomlayout = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Accept), R.drawable.ic_check_circle_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);

            // Colours Accept according to whether a start and an end or duration are known.
            setButtonColor(bottomlayout.findViewById(R.id.LLDBLeft));
            bottomlayout.findViewById(R.id.LLDBLeft).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // With REQUIRE_PLANNING_COMMENT (default false), Accept is refused
                            // with a toast and the dialog stays open while the comment is empty.
                            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("REQUIRE_PLANNING_COMMENT", false) && (actComment == null || actComment.equals(""))){
                                Toast.makeText(getActivity(), "Reservierungsname muss erfasst werden!", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            //zeiten zurecksetzen wenn ganztägig
                            if (allDay) {
                                // All-day slots are widened from the start of the start day to the
                                // end of the end day before the duration is computed.
                                actDate = DateHelpers.getDayStartDate(actDate);
                                actDateTo = DateHelpers.getDayEndDate(actDateTo);
                            }

                            if (mode == MODE_EDIT_TASK) {
                                // Duration in minutes is (end − start) / 60000 when an end is set,
                                // otherwise actDuration. For example, 09:00 to 10:30 gives 90.
                                listener.onTaskSlotMove(actSlot, actDate, (int) (actDateTo != 0 ? ((actDateTo - actDate) / 60000) : actDuration), actComment);
                            } else if (mode == MODE_COPY_TASK) {
                                listener.onTaskSlotCopy(actSlot, actDate, (int) (actDateTo != 0 ? ((actDateTo - actDate) / 60000) : actDuration), actComment);
                            } else if (mode == MODE_NEW_TASK || mode == MODE_NEW_TASK_FLEXIBLE) {
                                // Both new-task modes build the Task with initNewTask and report
                                // it together with the same start, duration and comment.
                                listener.onTaskSlotNew(initNewTask(), actDate, (int) (actDateTo != 0 ? ((actDateTo - actDate) / 60000) : actDuration), actComment);
                            }
                            // The dialog closes after the listener has been called.
                            dismiss();
                        }
                    });
            bottomlayout.findViewById(R.id.LLDBRight).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dismiss();
                        }
                    }
            );

            ((ViewGroup) scroll).addView(srl);

            View v = ViewHelpers.generateDialogLayout(getActivity(), title, bottomlayout, scroll,
                    !getShowsDialog());
            // White background behind the whole generated layout.
            v.setBackgroundResource(R.color.White);
            return v;
        }

        /**
         * Shows the duration row and lets it open a duration picker. When no duration is set it
         * defaults to the slot's duration, or 60 minutes without a slot.
         */
        private void setDurationText(View view) {
            if (actDuration == 0){
                actDuration = actSlot != null ? (int) actSlot.getDuration() : 60;
            }
            ((TextView) view.findViewById(R.id.PJDurationText))
                    .setText(DateHelpers.getDurationString(
                                    actDuration, false,
                                    PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")));
            ((TextView) view.findViewById(R.id.PJDurationText)).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);
            view.findViewById(R.id.PJDurationImageRight).setVisibility(View.VISIBLE);

            view.findViewById(R.id.RLPJDuration).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks the pending time pick as a duration, so onTimePicked updates
                    // actDuration instead of a time of day.
                    isFromPicker = false;
                    PickerDialogHandler.TimePickerDialog pd = PickerDialogHandler.TimePickerDialog.newInstance(TaskNewTaskSlotTimeDialog.this);
                    // The picker is preset from the minutes. For example, 95 minutes gives 1 hour
                    // and 35 minutes.
                    pd.setTime(actDuration/60, actDuration%60, 0);
                    pd.setHeaderIcon(R.drawable.ic_play_circle_blue_48dp);
                    pd.setHeaderText(getCustomString(R.string.OVPROJECT_DURATION));
                    // The upper limit comes from PROJECTTIME_MAXHOURS (default 24), and the picker
                    // steps in 5-minute intervals.
                    pd.setMaxHours(PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("PROJECTTIME_MAXHOURS", 24));
                    pd.setIntervalMin(5);
                    pd.setIndustrial(false);
                    pd.setAllowManual(true);
                    pd.show(getFragmentManager(), "fragement_datepicker");
                }
            });
        }

        /**
         * Shows the start date and makes it tappable. The first time (actDate still 0) the start
         * is taken from the slot's planned start, or otherwise from the data handler's date when
         * that lies after the start of today, and from the current Controller time when it does
         * not.
         */
        private void setDayView(View view) {
            if (actDate == 0) {
                if (actSlot != null && actSlot.getPlannedFrom() != null) {
                    actDate = actSlot.getPlannedFrom().getTime();
                } else {
                    //look if taskdate is in past ore noe
                    actDate = taskDataHandler.getDate()
                            .after(new Date(DateHelpers.getDayStartDate(Controller.get().clock_getCurrentTimeMillis()))) ?
                            taskDataHandler.getDate().getTime() :
                            Controller.get().clock_getCurrentTimeMillis();
                    // After the unit is added, minute, second and millisecond are cleared so the
                    // default start lands on a full hour.
                    actDate = DateHelpers.addUnitToDate(new Date(actDate), 4, 1).getTime();
                    Calendar cal = GregorianCalendar.getInstance();
                    cal.setTime(new Date(actDate));
                    cal.set(Calendar.MINUTE, 0);
                    cal.set(Calendar.SECOND, 0);
                    cal.set(Calendar.MILLISECOND, 0);
                    actDate = cal.getTimeInMillis();
                }
            }
            ((TextView) view.findViewById(R.id.PJDateText))
                    .setText(DateHelpers.getDateFromTime(actDate, 1, getActivity()));
            view.findViewById(R.id.PJDateImageRight).setVisibility(View.VISIBLE);

            view.findViewById(R.id.RLPJDate).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reports user activity to the host before opening the picker.
                    getActivity().onUserInteraction();
                    PickerDialogHandler.DatePickerDialog dp = PickerDialogHandler.DatePickerDialog.newInstance(TaskNewTaskSlotTimeDialog.this);
                    dp.setActDate(actDate);
                    // Past dates are only selectable when ALLOW_NEW_TASK_PAST_DATE is set (default
                    // false).
                    dp.setAllowPast(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("ALLOW_NEW_TASK_PAST_DATE", false));
                    dp.show(getFragmentManager(), "fragement_datepicker");
                    // The mode is set after show; the result only arrives later through
                    // onDatePicked, so it is already in place by then.
                    pickerMode = PICKERMODE_DATE_FROM;
                }
            });
        }

        /**
         * Shows the start time of day and opens a 5-minute time picker for it, capped at 23 hours.
         */
        private void setDayTimeView(View view) {
            ((TextView) view.findViewById(R.id.PJFromLabelText))
                    .setText(getCustomString(R.string.DAYTIME));
            ((TextView) view.findViewById(R.id.PJFromText))
                    .setText(DateHelpers.getDaytimeFromTime(actDate, 3));
            view.findViewById(R.id.PJFromImageRight).setVisibility(View.VISIBLE);

            view.findViewById(R.id.RLPJFrom).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isFromPicker = true;
                    PickerDialogHandler.TimePickerDialog tp = PickerDialogHandler.TimePickerDialog.newInstance(TaskNewTaskSlotTimeDialog.this);
                    tp.setHeaderText(getCustomString(R.string.DAYTIME));
                    Calendar cal = GregorianCalendar.getInstance();
                    cal.setTime(new Date(actDate));
                    // Midnight presets the picker to 12:00. Any other time is preset with its
                    // minute raised to the next multiple of 5. For example, 10:07 is preset as
                    // 10:10.
                    if (cal.get(Calendar.HOUR_OF_DAY) == 0 && cal.get(Calendar.MINUTE) == 0) {
                        tp.setTime(12, 0, 0);
                    } else {
                        int minute = cal.get(Calendar.MINUTE);
                        while (minute % 5 != 0) {
                            minute++;
                        }
                        tp.setTime(
                                cal.get(Calendar.HOUR_OF_DAY),
                                minute, 0);
                    }
                    tp.setIntervalMin(5);
                    tp.setIndustrial(false);
                    tp.setAllowManual(true);
                    tp.setMaxHours(23);
                    tp.show(getFragmentManager(), "fragement_datepicker");
                    // Start-time picks share PICKERMODE_DATE_FROM with start-date picks, since
                    // both change actDate.
                    pickerMode = PICKERMODE_DATE_FROM;
                }
            });
        }

        //region To set the Views

        private void setDayToView(View view) {
            if (actDateTo == 0) {
                if (actSlot != null && actSlot.getPlannedTo() != null) {
                    actDateTo = actSlot.getPlannedTo().getTime();
                    // A planned end that already equals the end of its own day marks the slot as
                    // all-day.
                    if (actDateTo == DateHelpers.getDayEndDate(actDateTo)) {
                        allDay = true;
                    }
                } else {
                    actDateTo = actDate + 3600000;
                }
            }
            // SET TO DATE TEXT
            ((TextView) view.findViewById(R.id.PJDateToText)).setText(DateHelpers.getDateFromTime(actDateTo, 1, getActivity()));
            view.findViewById(R.id.PJDateToImageRight).setVisibility(View.VISIBLE);
            view.findViewById(R.id.PJDateTo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().onUserInteraction();
                    PickerDialogHandler.DatePickerDialog dialog = PickerDialogHandler.DatePickerDialog.newInstance(TaskNewTaskSlotTimeDialog.this);
                    dialog.setActDate(actDateTo);
                    dialog.setAllowPast(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("ALLOW_NEW_TASK_PAST_DATE", false));
                    dialog.show(getFragmentManager(), "fragement_datepicker");
                    // The value 2 equals PICKERMODE_DATE_TO, so the date result updates the end.
                    pickerMode = 2;
                }
            });
        }

        /**
         * Shows the end time of day and opens a time picker with the same presets and limits as
         * the start time picker.
         */
        private void setDayTimeToView(View view) {
            ((TextView) view.findViewById(R.id.PJTimeToText)).setText(DateHelpers.getDaytimeFromTime(actDateTo, 3));
            view.findViewById(R.id.PJTimeTo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isFromPicker = true;
                    PickerDialogHandler.TimePickerDialog dialog = PickerDialogHandler.TimePickerDialog.newInstance(TaskNewTaskSlotTimeDialog.this);
                    dialog.setHeaderText(getCustomString(R.string.DAYTIME));
                    Calendar act = GregorianCalendar.getInstance();
                    act.setTime(new Date(actDateTo));
                    // The same preset rule as for the start: midnight becomes 12:00, and other
                    // minutes are raised to a multiple of 5.
                    if (act.get(Calendar.HOUR_OF_DAY) == 0 && act.get(Calendar.MINUTE) == 0) {
                        dialog.setTime(12, 0, 0);
                    } else {
                        int minutes = act.get(Calendar.MINUTE);
                        while (minutes % 5 != 0) {
                            minutes++;
                        }
                        dialog.setTime(act.get(Calendar.HOUR_OF_DAY), minutes, 0);
                    }
                    dialog.setIntervalMin(5);
                    dialog.setIndustrial(false);
                    dialog.setMaxHours(23);
                    dialog.setAllowManual(true);
                    dialog.show(getFragmentManager(), "fragement_datepicker");
                    // The result of this picker is applied to actDateTo.
                    pickerMode = 2;
                }
            });
        }

        /**
         * All-day hides the start and end time rows; otherwise both are shown.
         */
        private void setAllDayView(View view) {
            if (allDay) {
                view.findViewById(R.id.RLPJFrom).setVisibility(View.GONE);
                view.findViewById(R.id.PJTimeTo).setVisibility(View.GONE);
            } else {
                view.findViewById(R.id.RLPJFrom).setVisibility(View.VISIBLE);
                view.findViewById(R.id.PJTimeTo).setVisibility(View.VISIBLE);
            }
        }

        /**
         * Shows the comment row. Its label is the description's planning label when one is set.
         * Its text is the comment, or the SIGN_NAME placeholder when empty. An alert icon appears
         * only when a comment is required but missing.
         */
        private void setCommentView(View rlTaskComment) {
            if (newTaskDesc != null && newTaskDesc.getClientPlanningInfoLabel() != null && !newTaskDesc.getClientPlanningInfoLabel().equals("")) {
                ((TextView) rlTaskComment.findViewById(R.id.PJCommentLabel)).setText(newTaskDesc.getClientPlanningInfoLabel());
            }
            if (actComment != null && !actComment.equals("")) {
                ((TextView) rlTaskComment.findViewById(R.id.PJCommentText1)).setText(actComment);
            } else {
                ((TextView) rlTaskComment.findViewById(R.id.PJCommentText1)).setText(getCustomString(R.string.SIGN_NAME));
            }
            rlTaskComment.findViewById(R.id.PJCommentImageRight).setVisibility(View.VISIBLE);
            // The right-hand image is only kept for the alert case; otherwise it is hidden.
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("REQUIRE_PLANNING_COMMENT", false)) {
                if (actComment == null || actComment.equals("")) {
                    ((ImageView) rlTaskComment.findViewById(R.id.PJCommentImageRight)).setImageResource(R.drawable.ic_alert_blue_48dp);
                    rlTaskComment.findViewById(R.id.PJCommentImageRight).setVisibility(View.VISIBLE);
                } else {
                    rlTaskComment.findViewById(R.id.PJCommentImageRight).setVisibility(View.GONE);
                }
            } else {
                rlTaskComment.findViewById(R.id.PJCommentImageRight).setVisibility(View.GONE);
            }
            rlTaskComment.findViewById(R.id.RLPJComment).setVisibility(View.VISIBLE);
            rlTaskComment.findViewById(R.id.linePJComment).setVisibility(View.VISIBLE);
            // Tapping opens a multi-line text picker, limited to 300 characters and preset with
            // the current comment. The result returns through onTextPicked.
            rlTaskComment.findViewById(R.id.RLPJComment).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().onUserInteraction();
                            PickerDialogHandler.TextPickerDialog dialog = PickerDialogHandler.TextPickerDialog.newInstance(TaskNewTaskSlotTimeDialog.this);
                            dialog.setText(actComment);
                            dialog.setAllowMultiLine(true);
                            dialog.setMaxCharLength(300);
                            if (newTaskDesc != null && newTaskDesc.getClientPlanningInfoLabel() != null && !newTaskDesc.getClientPlanningInfoLabel().equals("")) {
                                dialog.setHeaderText(newTaskDesc.getClientPlanningInfoLabel());
                            } else {
                                dialog.setHeaderText(getCustomString(R.string.TCOMMENT1));
                            }
                            dialog.setHeaderIcon(R.drawable.ic_alert_box_white_48dp);
                            dialog.show(getFragmentManager(), "fragement_textedit");
                        }
                    });
        }

        /**
         * Accept gets the highlighted background once a start is set and either an end or a
         * duration is known; otherwise it gets the white one. The white icon and white text are
         * only applied in the highlighted case.
         */
        private void setButtonColor(View llPJLeft) {
            boolean selected = true;
            if (actDate == 0 || (actDuration == 0 && actDateTo == 0)) {
                selected = false;
            }
            llPJLeft.setBackgroundResource(selected ? R.drawable.selector_chosen : R.drawable.selector_white);
            if (selected) {
                ((ImageView) llPJLeft.findViewById(R.id.DBImageLeft)).setImageResource(R.drawable.ic_check_circle_white_48dp);
                ((TextView) llPJLeft.findViewById(R.id.DBTextLeft)).setTextColor(getResources().getColor(R.color.White));
            }
        }

        //endregion

        //region Interface Implementations

        @Override
        public void onDatePicked(int day, int month, int year) {
            // The calendar starts from the existing start or end instant, so picking a date keeps
            // the time of day. The month goes straight into Calendar.set, which counts months from
            // 0.
            Calendar cal = GregorianCalendar.getInstance();
            cal.setTime(new Date((pickerMode == 0 || pickerMode == 1) ? actDate : actDateTo));
            cal.set(year, month, day);
            if (pickerMode == 0 || pickerMode == 1) {
                actDate = cal.getTimeInMillis();
                ((TextView) getView().findViewById(R.id.PJDateText)).setText(DateHelpers.getDateFromTime(actDate, 1, getActivity()));
                // If the new start lies after the end, the end moves to one hour after the start
                // and both end rows are refreshed.
                if (actDateTo < actDate) {
                    actDateTo = actDate + 3600000;
                    setDayTimeToView(getView());
                    setDayToView(getView());
                }
                // The past-date hint is re-evaluated only when the start changes.
                checkPastDate(getView());
            } else {
                actDateTo = cal.getTimeInMillis();
                // An end at or before the start is replaced by the start plus 15 minutes (900000
                // ms). For example, a start of 10:00 and an earlier end date give an end of 10:15.
                if (actDateTo <= actDate) {
                    actDateTo = actDate + 900000;
                    setDayTimeToView(getView());
                    setDayToView(getView());
                } else {
                    ((TextView) getView().findViewById(R.id.PJDateToText)).setText(DateHelpers.getDateFromTime(actDateTo, 1, getActivity()));
                }
            }
            // The value 3 is MODE_NEW_TASK_FLEXIBLE, in which conflicts are not checked.
            if (mode != 3) {
                checkTaskConflicts(getView());
            }
            // Re-evaluates the Accept colouring after every date change.
            setButtonColor(getView().findViewById(R.id.LLDBLeft));
        }

        @Override
        public void onTimePicked(int hour, int minute, int second, boolean isManualTime) {
            // A result arriving after the view is gone is dropped.
            if (getView() == null) return;
            if (isFromPicker) {
                Calendar cal = GregorianCalendar.getInstance();
                // Start picks apply the time to actDate, end picks to actDateTo; the date part of
                // that value is kept.
                if (pickerMode == 0 || pickerMode == 1) {
                    cal.setTime(new Date(actDate));
                } else {
                    cal.setTime(new Date(actDateTo));
                }
                cal.set(Calendar.HOUR_OF_DAY, hour);
                cal.set(Calendar.MINUTE, minute);
                cal.set(Calendar.SECOND, second);
                // Milliseconds are cleared so that the stored instants fall on whole seconds.
                cal.set(Calendar.MILLISECOND, 0);
                if (pickerMode == 0 || pickerMode == 1) {
                    actDate = cal.getTimeInMillis();
                    ((TextView) getView().findViewById(R.id.PJFromText)).setText(DateHelpers.getDaytimeFromTime(actDate, 3));
                    // A start moved past the end pushes the end to one hour after the start, as in
                    // onDatePicked.
                    if (actDateTo < actDate) {
                        actDateTo = actDate + 3600000;
                        setDayTimeToView(getView());
                        setDayToView(getView());
                    }
                    checkPastDate(getView());
                } else {
                    actDateTo = cal.getTimeInMillis();
                    // An end at or before the start becomes the start plus 15 minutes, but only
                    // the end time text is refreshed here.
                    if (actDateTo <= actDate) {
                        actDateTo = actDate + 15 * 60000;
                    }
                    ((TextView) getView().findViewById(R.id.PJTimeToText)).setText(DateHelpers.getDaytimeFromTime(actDateTo, 3));
                }
                // Cleared after each time-of-day pick, so a later pick counts as a duration unless
                // a time row sets the flag again.
                isFromPicker = false;
            } else {
                // Duration picks are stored as minutes. For example, 1 h 35 min gives 95.
                actDuration = hour * 60 + minute;
                setDurationText(getView().findViewById(R.id.RLPJDuration));
            }
            if (mode != 3) {
                checkTaskConflicts(getView());
            }
            setButtonColor(getView().findViewById(R.id.LLDBLeft));
        }

        @Override
        public void onTextPicked(String text) {
            // Without a view the picked text is discarded, and actComment keeps its old value.
            if (getView() != null) {
                actComment = text;
                // The comment row is refreshed through the view with id LLPJMain, and Accept is
                // recoloured.
                setCommentView(getView().findViewById(R.id.LLPJMain));
                setButtonColor(getView().findViewById(R.id.LLDBLeft));
            }
        }

        //endregion

        //region Utility

        private void checkPastDate(View view) {
            // A start before the current Controller time shows an alert row with the
            // TERMIN_VALID_PAST text; otherwise the row is hidden.
            if (actDate < Controller.get().clock_getCurrentTimeMillis()) {
                view.findViewById(R.id.RLPJActivity).setVisibility(View.VISIBLE);
                // SET ACTIVITY VIEW TO ALERT
                ((ImageView) view.findViewById(R.id.PJActivityImage)).setImageResource(R.drawable.ic_alert_blue_48dp);
                view.findViewById(R.id.PJActivityLabel).setVisibility(View.GONE);
                view.findViewById(R.id.PJActivityImageRight).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.PJActivityText1)).setText(getCustomString(R.string.TERMIN_VALID_PAST));
                ((TextView) view.findViewById(R.id.PJActivityText1)).setTextAppearance(getActivity(), R.style.myTextViewStyleMainBold);
            } else {
                view.findViewById(R.id.RLPJActivity).setVisibility(View.GONE);
            }
        }

        /**
         * Collects everything that overlaps the chosen period and shows a conflict row that opens
         * the matches. The period ends at actDateTo or, when that is unset, at the start plus
         * actDuration minutes. Nothing happens without a data handler.
         */
        private void checkTaskConflicts(View view) {
            if (taskDataHandler == null) return;
            List<TaskSlot> taskSlots = new ArrayList<TaskSlot>();
            if (actSlot != null && actSlot.getPlannedFrom() != null) {
                // The edited slot, if it has a planned start, goes into its own list, which is
                // passed to the matcher alongside all loaded slots for the current mode and
                // filter.
                taskSlots.add(actSlot);
            }
            matchedSlots = taskDataHandler.getTaskSlotsMatchingDate(new Date(actDate), (actDateTo != 0) ? new Date(actDateTo) : new Date(actDate + actDuration * 60000), taskSlots, taskDataHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter());
            List<Absence> absences = AbsenceDataHandler.getInstance().getAbsenceList();
            if (absences != null && absences.size() > 0) {
                // The absence calendar objects are built before matching, and each overlapping
                // absence is added as a TaskSlot.
                AbsenceDataHandler.getInstance().createAbsenceWeekCalendarObjects(getActivity(), absences, null);
                List<Absence> filtered = TaskDataHandler.getAbsenceMatchingDate(new Date(actDate), (actDateTo != 0) ? new Date(actDateTo) : new Date(actDate + actDuration * 60000), absences);
                if (filtered.size() > 0) {
                    for (Absence abs : filtered) {
                        matchedSlots.add(TaskSlot.fromAbsence(abs, (ActMoment) getActivity()));
                    }
                }
            }
            List<Holiday> holidays = AbsenceDataHandler.getInstance().getHolidayList();
            if (holidays != null && holidays.size() > 0) {
                // Holidays are handled the same way and are added as TaskSlots built from each
                // holiday.
                AbsenceDataHandler.getInstance().createHolidayWeekCalendarOBjects(getActivity(), holidays, null);
                List<Holiday> filtered = TaskDataHandler.getHolidaysMatchingDate(new Date(actDate), (actDateTo != 0) ? new Date(actDateTo) : new Date(actDate + actDuration * 60000), holidays);
                if (filtered.size() > 0) {
                    for (Holiday hol : filtered) {
                        matchedSlots.add(TaskSlot.fromHoliday(hol, (ActMoment) getActivity()));
                    }
                }
            }
            //user preference: choose cost resource active -> show just conflicts with that resource
            if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("CHOOSE_COSTRESOURCE", false)) {
                // With CHOOSE_COSTRESOURCE on, only matches that share the cost resource are kept.
                // When neither the filter nor the slot names one, every match is dropped and no
                // conflict is shown.
                if (FilterHandler.getInstance().getFilterCostResource() != null || (actSlot != null && actSlot.getCost_resource() != null)) {
                    List<TaskSlot> sameResource = new ArrayList<>();
                    for (TaskSlot ts : matchedSlots) {
                        // The comparison id is the filter's cost resource when set, otherwise the
                        // slot's. Matches without a cost resource id never count.
                        if (ts.getCost_resource_oid() != null && ts.getCost_resource_oid().equals(FilterHandler.getInstance().getFilterCostResource() != null ? FilterHandler.getInstance().getFilterCostResource().getId() : actSlot.getCost_resource_oid())) {
                            sameResource.add(ts);
                        }
                    }
                    matchedSlots = sameResource;
                } else {
                    matchedSlots.clear();
                }
            }

            // Any remaining match reuses the otherwise hidden project row as a tappable conflict
            // notice.
            if (matchedSlots.size() > 0) {
                view.findViewById(R.id.RLPJProject).setVisibility(View.VISIBLE);
                view.findViewById(R.id.linePJDate).setVisibility(View.VISIBLE);
                ((ImageView) view.findViewById(R.id.PJProjectImage)).setImageResource(R.drawable.ic_alert_blue_48dp);
                view.findViewById(R.id.PJProjectText1).setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.PJProjectLabel)).setText(getCustomString(R.string.TASKCONFLICT));
                ((TextView) view.findViewById(R.id.PJProjectLabel)).setTextAppearance(getActivity(), R.style.myTextViewStyleMainBold);
                view.findViewById(R.id.RLPJProject).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click reads matchedSlots when pressed, so later checks change what
                        // is listed.
                        TaskListInfoDialog td = TaskListInfoDialog.newInstance(matchedSlots);
                        td.show(getActivity().getSupportFragmentManager(), "tasklist");
                    }
                });
            } else {
                view.findViewById(R.id.linePJDate).setVisibility(View.GONE);
                view.findViewById(R.id.RLPJProject).setVisibility(View.GONE);
            }
        }

        /**
         * Builds the new Task. It spans from the start of actDate's day to the end of the day
         * reached by adding actDuration minutes. For example, 23:00 plus 120 minutes ends at the
         * end of the following day. One random UUID serves as both the task id and its string key.
         */
        private Task initNewTask() {
            Date from = new Date(DateHelpers.getDayStartDate((actDate)));
            Date to = new Date(DateHelpers.getDayEndDate(actDate + actDuration * 60000));
            UUID tId = UUID.randomUUID();
            Task task = new Task(tId, null, from, to, tId.toString(), 0, newTaskDesc.getId());
            task.setActive(true);
            // Creation type 1 is set together with the description and the creation comment from
            // setNewTaskDescription.
            task.setCreation_type(1);
            task.setDescription(this.newTaskDesc);
            task.setCreation_comment(taskComment);
            // A customer sets the customer id and has the task body built for it; a place is then
            // added to that body.
            if (taskCustomer != null) {
                task.setCc_oid(taskCustomer.getId());
                task.createTaskBodyForCustomer();
            }
            if (taskPlace != null) {
                task.addPlaceToBody(taskPlace);
            }
            // The cost resource comes only from the active filter, not from any slot.
            if (FilterHandler.getInstance().getFilterCostResource() != null) {
                task.setCost_resource_oid(FilterHandler.getInstance().getFilterCostResource().getId());
            }
            if (project != null) {
                task.setProjectId(project.getId());
            }
            return task;
        }

        public void setCostResource(Resource costResource) {
        }
    }

    /**
     * First step of creating a task: pick the type (preselected when there is only one), then the
     * customer, place and project rows shown for that type. Accept either creates an all-day quick
     * task at once or opens TaskNewTaskSlotTimeDialog for the times.
     */
    public static class TaskNewTaskDialog extends MomentDialogFragment implements PickerDialogHandler.OnTextPickedListener{

        private IOnTaskSlotPlannedDatePickerListener listener;

        /**
         * Chosen description. Accept does nothing while it is null.
         */
        private TaskDescription taskDescription;
        /**
         * Descriptions offered in the type picker. Picked items are matched back to them by task
         * key.
         */
        private List<TaskDescription> descriptions;
        private Resource customer;
        private Resource place;

        private TaskDataHandler taskDataHandler;

        private String actComment;
        /**
         * Day for the new task, from setActDate (default 0). A quick task uses its day; otherwise
         * it is passed on to the time dialog as startdate.
         */
        private long actDate;

        private int pickerMode;

        /**
         * Selects the time dialog's mode: true opens flexible mode 3, false fixed mode 2.
         */
        private boolean isFlexibleTask;
        /**
         * When set, Accept skips the time dialog and reports an all-day task directly.
         */
        private boolean isQuickTask;

        private Project project;

        public static TaskNewTaskDialog newInstance (IOnTaskSlotPlannedDatePickerListener listener,
                                                     List<TaskDescription> descriptions) {

            TaskNewTaskDialog dialog = new TaskNewTaskDialog();
            dialog.listener = listener;
            dialog.descriptions = descriptions;
            return dialog;
        }

        public void setTaskDataHandler(TaskDataHandler dataHandler){
            this.taskDataHandler = dataHandler;
        }

        public boolean isFlexibleTask() {
            return isFlexibleTask;
        }

        public void setFlexibleTask(boolean isFlexibleTask) {
            this.isFlexibleTask = isFlexibleTask;
        }

        @Override
        public View onCreateView (LayoutInflater inflater, ViewGroup vg, Bundle bundle) {

            LinearLayout head = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.TASKCREATENEW), R.drawable.ic_clipboard_text_white_48dp);

            LinearLayout contentList = new LinearLayout(getActivity());
            contentList.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            contentList.setGravity(Gravity.LEFT);
            contentList.setOrientation(LinearLayout.VERTICAL);

            LinearLayout taskNameLL = ViewHelpers.createExtendedListLayout(getActivity(), ViewGroup.LayoutParams.MATCH_PARENT, getCustomString(R.string.TASKCHOOSETYPE), R.style.myTextViewStyleDark, getCustomString(R.string.OVDRIVER_NOTCHOSEN), R.style.myTextViewStyleMainBold, R.drawable.ic_clipboard_text_blue_48dp, R.drawable.ic_chevron_right_blue_24dp);

            // Tags let the picker callbacks find these views later with findViewWithTag, after the
            // rows have been wrapped by generateDialogLayout.
            taskNameLL.findViewById(R.id.valueListElementTextSub).setTag("TD");
            taskNameLL.findViewById(R.id.listImageValue).setTag("TD_IMAGE");

            // A single description is selected at once and its row gets no click handler. Any
            // other count, including none, opens an item picker on tap.
            if(descriptions != null && descriptions.size() == 1){
                taskDescription = descriptions.get(0);
                ((TextView)taskNameLL.findViewWithTag("TD")).setText(taskDescription.getTaskKey((ActMoment)getActivity()));
                ((TextView)taskNameLL.findViewWithTag("TD")).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);

                ((ImageView)taskNameLL.findViewById(R.id.listImageValue)).setImageResource(R.drawable.ic_check_circle_green_18dp);
                taskNameLL.findViewById(R.id.listImageValue).setVisibility(View.VISIBLE);

            } else {
                taskNameLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PickerDialogHandler.ItemListPickerDialog itemListPicker = PickerDialogHandler.ItemListPickerDialog.newInstance(new PickerDialogHandler.OnListElementsPickedListener() {
                            @Override
                            public void OnComboBoxFilled(String text) {

                            }

                            @Override
                            public void OnListElementsPicked(List<Item> itemList) {

                                // Only the first picked item counts. It is matched by task key,
                                // and with duplicate keys the first matching description wins.
                                // When nothing matches, the selection stays as it was.
                                if(itemList != null && itemList.size() > 0){
                                    //set new value (first selected item)
                                    Item item = itemList.get(0);

                                    TaskDescription foundTaskDescription = null;
                                    for (TaskDescription description : descriptions) {
                                        if (description.getTaskKey().equals(item.getiKey())) {
                                            foundTaskDescription = description;
                                            break;
                                        }
                                    }

                                    if (foundTaskDescription != null)
                                        handleTaskDescriptionPicked(foundTaskDescription);
                                }
                            }

                            @Override
                            public void OnListDismissed() {

                            }
                        });
                        ArrayList<Item> items = new ArrayList<>();
                        for(TaskDescription description : descriptions){
                            // Each description becomes an item whose key and label are both its
                            // task key; the item ids are random.
                            items.add(new Item(UUID.randomUUID(), description.getTaskKey(), description.getTaskKey(), false, null));
                        }

                        itemListPicker.setItems(items);
                        itemListPicker.setHeaderText(getCustomString(R.string.TASKCHOOSETYPE));
                        itemListPicker.show(getActivity().getSupportFragmentManager(), "tdlistdialog");
                    }
                });
            }
            contentList.addView(taskNameLL);

            contentList.addView(ViewHelpers.createDividerLayout(getActivity(), R.color.White, 2));


            LinearLayout customerLL = ViewHelpers.createExtendedListLayout(getActivity(), ViewGroup.LayoutParams.MATCH_PARENT, getCustomString(R.string.RESOURCETYPE_CUSTOMER), R.style.myTextViewStyleDark, getCustomString(R.string.OVDRIVER_NOTCHOSEN), R.style.myTextViewStyleMainBold, R.drawable.ic_clipboard_text_blue_48dp, R.drawable.ic_chevron_right_blue_24dp);

            customerLL.findViewById(R.id.valueListElementTextSub).setTag("CUSTOMER");
            customerLL.findViewById(R.id.listImageValue).setTag("CUSTOMER_IMAGE");
            customerLL.setTag("CUSTOMERLL");
            customerLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The customer picker offers resources of type 9 with search. The first picked
                    // resource becomes the customer, and an empty result changes nothing.
                    ResourceDialogHandler.ResourceListPickerDialog resourceListPicker = ResourceDialogHandler.ResourceListPickerDialog.newInstance(new ResourceDialogHandler.OnResourcePickedListener() {
                        @Override
                        public void onResourcePicked(List<Resource> resList) {
                            //set new value (first selected item)
                            if(resList != null && !resList.isEmpty()) {
                                customer = resList.get(0);
                                ((TextView) getView().findViewWithTag("CUSTOMER")).setText(customer.getName());
                                ((TextView) getView().findViewWithTag("CUSTOMER")).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);

                                ((ImageView)getView().findViewWithTag("CUSTOMER_IMAGE")).setImageResource(R.drawable.ic_check_circle_green_18dp);
                                getView().findViewWithTag("CUSTOMER_IMAGE").setVisibility(View.VISIBLE);
                            }
                        }
                    });
                    resourceListPicker.setResources(ResourceDataHandler.getInstance().getResourcesForType(9), 9);
                    resourceListPicker.setHasSearch(true);
                    resourceListPicker.show(getActivity().getSupportFragmentManager(), "customerDialog");
                }
            });

            // The customer row is visible only when the preselected description has a customer.
            // handleTaskDescriptionPicked updates this later.
            if(taskDescription != null && taskDescription.getCustomer() != null)
                customerLL.setVisibility(View.VISIBLE);
            else
                customerLL.setVisibility(View.GONE);
            contentList.addView(customerLL);

            contentList.addView(ViewHelpers.createDividerLayout(getActivity(), R.color.White, 2));


            LinearLayout placeLL = ViewHelpers.createExtendedListLayout(getActivity(), ViewGroup.LayoutParams.MATCH_PARENT, getCustomString(R.string.RESOURCETYPE_PLACE), R.style.myTextViewStyleDark, getCustomString(R.string.OVDRIVER_NOTCHOSEN), R.style.myTextViewStyleMainBold, R.drawable.ic_clipboard_text_blue_48dp, R.drawable.ic_chevron_right_blue_24dp);

            placeLL.findViewById(R.id.valueListElementTextSub).setTag("PLACE");
            placeLL.findViewById(R.id.listImageValue).setTag("PLACE_IMAGE");
            placeLL.setTag("PLACELL");
            placeLL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The place picker offers resources of type 11 with search, and the first
                    // picked resource becomes the place.
                    ResourceDialogHandler.ResourceListPickerDialog resourceListPicker = ResourceDialogHandler.ResourceListPickerDialog.newInstance(new ResourceDialogHandler.OnResourcePickedListener() {
                        @Override
                        public void onResourcePicked(List<Resource> resList) {
                            //set new value (first selected item)
                            place = resList.get(0);
                            ((TextView)getView().findViewWithTag("PLACE")).setText(place.getName());
                            ((TextView)getView().findViewWithTag("PLACE")).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);

                            ((ImageView)getView().findViewWithTag("PLACE_IMAGE")).setImageResource(R.drawable.ic_check_circle_green_18dp);
                            getView().findViewWithTag("PLACE_IMAGE").setVisibility(View.VISIBLE);

                        }
                    });
                    resourceListPicker.setResources(ResourceDataHandler.getInstance().getResourcesForType(11), 11);
                    resourceListPicker.setHasSearch(true);
                    resourceListPicker.show(getActivity().getSupportFragmentManager(), "customerDialog");
                }
            });
            // The place row is visible only when the preselected description has a place.
            if(taskDescription != null && taskDescription.getPlace() != null)
                placeLL.setVisibility(View.VISIBLE);
            else
                placeLL.setVisibility(View.GONE);
            contentList.addView(placeLL);

            contentList.addView(ViewHelpers.createDividerLayout(getActivity(), R.color.White, 2));

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // The project row only exists when CHOOSE_PROJECT_TO_TASK is set (default false).
            if(prefs.getBoolean("CHOOSE_PROJECT_TO_TASK", false)){
                LinearLayout projectPickerLL = ViewHelpers.createExtendedListLayout(getActivity(), ViewGroup.LayoutParams.MATCH_PARENT, getCustomString(R.string.OVPROJECT_CHOOSE), R.style.myTextViewStyleDark, getCustomString(R.string.OVDRIVER_NOTCHOSEN), R.style.myTextViewStyleMainBold, R.drawable.ic_clipboard_text_blue_48dp, R.drawable.ic_chevron_right_blue_24dp);

                projectPickerLL.findViewById(R.id.valueListElementTextSub).setTag("PROJECT");
                projectPickerLL.findViewById(R.id.listImageValue).setTag("PROJECT_IMAGE");
                projectPickerLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ProjectTimeHandler.ProjectPickerDialog projectPicker = ProjectTimeHandler.ProjectPickerDialog.newInstance(new ProjectTimeHandler.OnProjectPickedListener() {
                            @Override
                            public void onProjectPicked(Project pickedProject) {
                                project = pickedProject;
                                ((TextView)getView().findViewWithTag("PROJECT")).setText(project.getName());
                                ((TextView)getView().findViewWithTag("PROJECT")).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);

                                ((ImageView)getView().findViewWithTag("PROJECT_IMAGE")).setImageResource(R.drawable.ic_check_circle_green_18dp);
                                getView().findViewWithTag("PROJECT_IMAGE").setVisibility(View.VISIBLE);
                            }
                        });
                        // The picker lists all projects, sorted by name.
                        projectPicker.setProjects(DaoFactory.getInstance().createProjectDao().getAll("name"));
                        projectPicker.show(getActivity().getSupportFragmentManager(), "projectpicker");
                    }
                });

                contentList.addView(projectPickerLL);

                contentList.addView(ViewHelpers.createDividerLayout(getActivity(), R.color.White, 2));

            }

            LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(),getCustomString(R.string.Menu_Accept),R.drawable.ic_check_circle_blue_48dp, getCustomString(R.string.Menu_Back),R.drawable.ic_arrow_left_bold_circle_blue_48dp);

            buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Accept is ignored until a task type has been chosen.
                    if(taskDescription == null)
                        return;

                    if(isQuickTask){
                        // Quick tasks are reported at once, starting at the beginning of actDate's
                        // day with a null comment.
                        Task initNewTask = initNewTask();

                        // whole-day task: 1440 minutes
                        listener.onTaskSlotNew(initNewTask, initNewTask.getFrom().getTime(), 1440, null);
                        dismiss();
                        return;
                    }

                    // mode 3: flexible task time, mode 2: fixed task time
                    TaskNewTaskSlotTimeDialog pickerDialog = TaskNewTaskSlotTimeDialog.newInstance(listener, null, isFlexibleTask ? 3 : 2);

                    // The time dialog receives the data handler for defaults and conflicts, plus
                    // everything chosen so far.
                    pickerDialog.setTaskDataHandler(taskDataHandler);
                    // A non-zero actDate makes the time dialog start 10 minutes after it; 0 lets
                    // it compute its own default.
                    pickerDialog.setNewTaskDescription(taskDescription, actComment, customer, place, actDate, project);
                    pickerDialog.setHeaderText(getCustomString(R.string.TERMIN_COPYTERMIN));

                    pickerDialog.show(getActivity().getSupportFragmentManager(), "copytask");
                    // This dialog closes after the next one has been shown.
                    dismiss();
                }
            });

            buttons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });


            return ViewHelpers.generateDialogLayout(getActivity(), head, buttons , contentList, !getShowsDialog());
        }

        /**
         * Builds an all-day Task for actDate's day from the chosen description, comment, customer,
         * place and project. A single random UUID serves as the id and the string key.
         */
        private Task initNewTask() {

            java.util.Date startDate = new java.util.Date(DateHelpers.getDayStartDate(actDate));
            java.util.Date endDate = new java.util.Date(DateHelpers.getDayEndDate(actDate));

            UUID taskID = UUID.randomUUID();
            Task newTask = new Task(taskID, null, startDate, endDate, taskID.toString(), 0, taskDescription.getId());
            newTask.setActive(true);
            newTask.setCreation_type(1);
            newTask.setDescription(taskDescription);
            newTask.setCreation_comment(actComment);

            if(customer != null){
                newTask.setCc_oid(customer.getId());
                // The customer id is set before createTaskBodyForCustomer, and addPlaceToBody adds
                // the place afterwards.
                newTask.createTaskBodyForCustomer();
            }

            if(place != null)
                newTask.addPlaceToBody(place);

            //assign selected project to the task
            if(project != null)
                newTask.setProjectId(project.getId());


            return newTask;
        }

        /**
         * Sets the day used for quick tasks and as the time dialog's startdate.
         */
        public void setActDate(long actDate){
            this.actDate = actDate;
        }

        @Override
        public void onTextPicked (String pickedText) {
            // Stores the text and updates the views tagged COMMENT and COMMENT_IMAGE; an empty
            // text goes back to the "not chosen" look.
            actComment = pickedText;
            if(actComment == null || actComment.equals("")){
                //not chosen
                ((TextView)getView().findViewWithTag("COMMENT")).setText(getCustomString(R.string.OVDRIVER_NOTCHOSEN));
                ((TextView)getView().findViewWithTag("COMMENT")).setTextAppearance(getActivity(), R.style.myTextViewStyleMainBold);

                getView().findViewWithTag("COMMENT_IMAGE").setVisibility(View.GONE);

            } else {
                ((TextView)getView().findViewWithTag("COMMENT")).setText(actComment);
                ((TextView)getView().findViewWithTag("COMMENT")).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);

                ((ImageView)getView().findViewWithTag("COMMENT_IMAGE")).setImageResource(R.drawable.ic_check_circle_green_18dp);
                getView().findViewWithTag("COMMENT_IMAGE").setVisibility(View.VISIBLE);
            }
        }

        /**
         * Applies a picked description. Null, or a missing view, resets the type label when
         * possible and returns. Otherwise the label is filled, Accept is highlighted, and the
         * customer and place choices are cleared, with their rows shown only when the description
         * uses them.
         */
        public void handleTaskDescriptionPicked(TaskDescription pickedTaskDescription) {
            taskDescription = pickedTaskDescription;
            if(taskDescription == null || getView() == null) {
                if(getView() != null){
                    ((TextView) getView().findViewWithTag("TD")).setText(getCustomString(R.string.OVDRIVER_NOTCHOSEN));
                    ((TextView) getView().findViewWithTag("TD")).setTextAppearance(getActivity(), R.style.myTextViewStyleMainBold);

                    getView().findViewWithTag("TD_IMAGE").setVisibility(View.GONE);
                }
                return;
            }
            ((TextView)getView().findViewWithTag("TD")).setText(taskDescription.getTaskKey((ActMoment)getActivity()));
            ((TextView)getView().findViewWithTag("TD")).setTextAppearance(getActivity(), R.style.myTextViewStyleDarkBold);

            ((ImageView)getView().findViewWithTag("TD_IMAGE")).setImageResource(R.drawable.ic_check_circle_green_18dp);
            getView().findViewWithTag("TD_IMAGE").setVisibility(View.VISIBLE);
            getView().findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
            ((TextView)getView().findViewById(R.id.LLDBLeft).findViewById(R.id.DBTextLeft)).setTextColor(getResources().getColor(R.color.White));
            ((ImageView)getView().findViewById(R.id.LLDBLeft).findViewById(R.id.DBImageLeft)).setImageResource(R.drawable.ic_check_circle_white_48dp);

            // A customer chosen for the previous type is dropped, since the new type may not use
            // one.
            customer = null;
            if(taskDescription.getCustomer() != null) {
                getView().findViewWithTag("CUSTOMERLL").setVisibility(View.VISIBLE);

                ((TextView) getView().findViewWithTag("CUSTOMER")).setText(getCustomString(R.string.OVDRIVER_NOTCHOSEN));
                ((TextView) getView().findViewWithTag("CUSTOMER")).setTextAppearance(getActivity(), R.style.myTextViewStyleMainBold);
            } else {
                getView().findViewWithTag("CUSTOMERLL").setVisibility(View.GONE);
            }

            // The place is reset for the same reason.
            place = null;
            if(taskDescription.getPlace() != null){
                getView().findViewWithTag("PLACELL").setVisibility(View.VISIBLE);

                ((TextView) getView().findViewWithTag("PLACE")).setText(getCustomString(R.string.OVDRIVER_NOTCHOSEN));
                ((TextView) getView().findViewWithTag("PLACE")).setTextAppearance(getActivity(), R.style.myTextViewStyleMainBold);
            } else {
                getView().findViewWithTag("PLACELL").setVisibility(View.GONE);
            }
        }

        /**
         * Must be set before Accept is pressed; it switches Accept to direct creation of an
         * all-day task.
         */
        public void setQuickTask(boolean isQuickTask) {
            this.isQuickTask = isQuickTask;
        }
    }

    /**
     * Receives the slot tapped in TaskListInfoDialog, together with its row view.
     */
    public interface IOnTaskListInfoClickedListener {
        public void onTaskListInfoClicked(TaskSlot actSlot, View view);
    }

    /**
     * Read-only list of slots with optional search. Tapping a row goes to the listener, or, when
     * none is set, opens a TaskDetailsDialog on the app's current activity.
     */
    public static class TaskListInfoDialog extends MomentDialogFragment {

        private List<TaskSlot> actSlots;
        private IOnTaskListInfoClickedListener listener;
        private int headerIcon;
        private String headerText;
        private boolean hasSearch;
        private boolean hasSortMenu;
        private TaskListAdapter taskListAdapter;
        private TextView searchInfo;
        private List<TaskSlot> clonedList;
        /**
         * Timestamp taken at the start of onCreateView; onViewCreated logs the elapsed time since
         * then.
         */
        private long startDraw;

        public static TaskListInfoDialog newInstance(List<TaskSlot> actSlots) {
            TaskListInfoDialog taskListInfoDialog = new TaskListInfoDialog();
            taskListInfoDialog.actSlots = actSlots;
            return taskListInfoDialog;
        }

        public void setListener(IOnTaskListInfoClickedListener listener) {
            this.listener = listener;
        }

        public void setHeaderInfo(String text, int iconResource) {
            this.headerIcon = iconResource;
            this.headerText = text;
        }

        public void setHasSearch(boolean hasSearch) {
            this.hasSearch = hasSearch;
        }

        public void setHasSortMenu(boolean hasSortMenu) {
            this.hasSortMenu = hasSortMenu;
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            startDraw = System.currentTimeMillis();
            // Without header text the header shows the Menu_TaskSimple text and the slot count. An
            // icon of 0 falls back to the clipboard icon.
            LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), headerText == null ? getCustomString(R.string.Menu_TaskSimple) + " " + actSlots.size() : headerText, headerIcon == 0 ? R.drawable.ic_clipboard_text_white_48dp : headerIcon);
            final LinearLayout content = new LinearLayout(getActivity());
            content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.LEFT);
            content.setBackgroundResource(R.color.White);

            // The search view must be created before the adapter, since the adapter uses the
            // clonedList built there.
            if (hasSearch) {
                initSearchView(content);
            }
            TaskGuiRenderer guiHandler = new TaskGuiRenderer(getActivity(), null, getActivity().getLayoutInflater());
            taskListAdapter = new TaskListAdapter(getActivity(), hasSearch ? clonedList : actSlots, guiHandler, false, 0, new Date(Controller.get().clock_getCurrentTimeMillis()));

            final ListView listView = new ListView(getActivity());
            listView.setAdapter(taskListAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long number) {
                    if (listener != null) {
                        // The position is resolved against the same list the adapter was given.
                        listener.onTaskListInfoClicked(hasSearch ? clonedList.get(itemPosition) : actSlots.get(itemPosition), view);
                    } else {
                        // Without a listener, a details dialog opens through MomentApp's current
                        // activity and its fragment manager, not through this dialog's host.
                        final TaskDialogHandler.TaskDetailsDialog dialogFragment = TaskDialogHandler.TaskDetailsDialog.newInstance();
                        dialogFragment.setActSlot(hasSearch ? clonedList.get(itemPosition) : actSlots.get(itemPosition));
                        TaskGuiRenderer guiHandler = new TaskGuiRenderer(((MomentApp) getActivity().getApplication()).getCurrentAct(), null, getActivity().getLayoutInflater());
                        dialogFragment.setGuiHandler(guiHandler);
                        dialogFragment.show(((MomentApp) getActivity().getApplication()).getCurrentAct().getSupportFragmentManager(), "taskDetails");
                    }
                }
            });
            content.addView(listView);

            LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);

            buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TaskListInfoDialog.this.dismiss();
                }
            });

            return ViewHelpers.generateDialogLayout(getActivity(), header, buttons, content, !getShowsDialog());
        }

        /**
         * Copies actSlots into clonedList and adds a search box whose text re-runs the search over
         * the full list and updates the count label.
         */
        private void initSearchView(LinearLayout content) {
            clonedList = new ArrayList<TaskSlot>();
            for (TaskSlot taskslot : actSlots) {
                clonedList.add(taskslot);
            }
            LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout searchLayout = (LinearLayout) li.inflate(R.layout.edittextbox, null);

            searchLayout.findViewById(R.id.LLEditTextBlockButton).setVisibility(View.GONE);

            EditText editTextSearch = (EditText) searchLayout.findViewById(R.id.editTextSearch);
            editTextSearch.setHint(getString(R.string.TFilter_Search) + "...");
            editTextSearch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_blue_36dp, 0, 0, 0);
            editTextSearch.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable editable) {
                    // Each change searches again from the unfiltered actSlots and updates the
                    // result count.
                    taskListAdapter.search(actSlots, editable.toString());
                    searchInfo.setText(getString(R.string.LIST_COUNT) + ": " + taskListAdapter.getCount());
                    Log.i("LISTSEARCH", "RESULT ITEMS: " + taskListAdapter.getCount());

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

            });
            searchInfo = (TextView) searchLayout.findViewById(R.id.editTextLabel);
            searchInfo.setVisibility(View.VISIBLE);
            // The initial count is the full list size.
            searchInfo.setText(getString(R.string.LIST_COUNT) + ": " + actSlots.size());
            content.addView(searchLayout);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            // Logs how long view creation took, in milliseconds.
            super.onViewCreated(view, savedInstanceState);
            Log.i("DRAW", "DIALOG DRAW AND CREATE DURATION: " + (System.currentTimeMillis() - startDraw) + " ms");
        }

    }



    //////////////////////////////////////////
    //TASK STATE START/PAUSED CHECK DIALOG
    //////////////////////////////////////////

    public static class TaskFinishStartPausedCheckDialog extends MomentDialogFragment {

        /**
         * Slot to start; set before show, since the header and the Start handler both read it.
         */
        private TaskSlot actSlot;

        public static TaskFinishStartPausedCheckDialog newInstance() {
            TaskFinishStartPausedCheckDialog taskStartPausedFragment = new TaskFinishStartPausedCheckDialog();
            return taskStartPausedFragment;
        }

        public void setActSlot(TaskSlot actSlot) {
            this.actSlot = actSlot;
        }

        /**
         * Start confirmation shown when finishing meets a paused slot. It explains the situation
         * with TASK_START_PAUSED_ON_FINISH and, on Start, starts the slot with its current
         * resolution.
         */
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(),
                    actSlot.getStringForState(getActivity(), 1) + "?", R.drawable.ic_alert_white_48dp);

            final LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(),
                    getCustomString(R.string.Menu_Start),
                    R.drawable.ic_play_circle_white_48dp,
                    getCustomString(R.string.Menu_Back),
                    R.drawable.ic_arrow_left_bold_circle_blue_48dp);

            buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
            ((TextView) buttons.findViewById(R.id.DBTextLeft)).setTextColor(getResources().getColor(R.color.White));

            buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TaskFinishStartPausedCheckDialog.this.dismiss();
                    // The resolution is read after dismiss, and the host is cast to ActTaskManager
                    // without a check.
                    int resolution = TaskFinishStartPausedCheckDialog.this.actSlot.getResolution();
                    ((ActTaskManager) getActivity()).handleTaskSlotAction(1, resolution, null);

                }
            });
            buttons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TaskFinishStartPausedCheckDialog.this.dismiss();
                }
            });

            String infoText = getActivity().getString(R.string.TASK_START_PAUSED_ON_FINISH);
            LinearLayout contentLayout = ViewHelpers.createInfoView(getActivity(), infoText, R.drawable.bg_white, -1, false);

            return ViewHelpers.generateDialogLayout(getActivity(), header, buttons, contentLayout, !getShowsDialog());

        }
    }


    /**
     * Callback fired when the user chooses to go to the values from the mandatory-task warning.
     */
    public interface OnTaskFinishMandatoryListener {
        public void onTaskFinishMandatory();
    }

    //////////////////////////////////////////
    //TASK MANDATORY WARNING DIALOG
    //////////////////////////////////////////

    public static class TaskFinishMandatoryWarningDialog extends MomentDialogFragment {

        /**
         * Listener from newInstance; Accept calls it without a null check.
         */
        private OnTaskFinishMandatoryListener listener;

        public static TaskFinishMandatoryWarningDialog newInstance(OnTaskFinishMandatoryListener listener) {

            TaskFinishMandatoryWarningDialog taskFinishMandatoryWarningDialog = new TaskFinishMandatoryWarningDialog();
            taskFinishMandatoryWarningDialog.listener = listener;
            return taskFinishMandatoryWarningDialog;

        }

        /**
         * Warns that the mandatory task cannot be finished yet. The left button closes the warning
         * and notifies the listener; Back only closes it.
         */
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.DH_MandatoryTaskNoFinish), R.drawable.ic_information_white_48dp);

            final LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(),
                    getCustomString(R.string.Menu_Werte),
                    R.drawable.ic_play_circle_white_48dp,
                    getCustomString(R.string.Menu_Back),
                    R.drawable.ic_arrow_left_bold_circle_blue_48dp);

            buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
            ((TextView) buttons.findViewById(R.id.DBTextLeft)).setTextColor(getResources().getColor(R.color.White));
            buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    // The dialog closes first, then the listener runs.
                    TaskFinishMandatoryWarningDialog.this.dismiss();
                    listener.onTaskFinishMandatory();
                }
            });
            buttons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TaskFinishMandatoryWarningDialog.this.dismiss();
                }
            });

            String infoText = getActivity().getString(R.string.DH_MandatoryTask);
            LinearLayout contentLayout = ViewHelpers.createInfoView(getActivity(), infoText, R.drawable.bg_white, R.drawable.ic_alert_blue_48dp, false);

            return ViewHelpers.generateDialogLayout(getActivity(), header, buttons, contentLayout, !getShowsDialog());

        }
    }

    /**
     * Receives the finish decision: the slot, the chosen resolution key (0 when none) and a
     * comment, which may be null.
     */
    public interface IOnTaskFinishListener {
        public void onTaskFinish(TaskSlot actSlot, int chosenResolutionKey, String comment);
    }

    //////////////////////////////////////////
    //ADVANCED TASK FINISH STATE CHECK DIALOG
    //////////////////////////////////////////

    public static class TaskFinishCheckDialog extends MomentDialogFragment {

        /**
         * Listener from newInstance. It is called on OK, and with null arguments on Later when
         * hosted by ActFormInstance.
         */
        private IOnTaskFinishListener listener;
        private TaskSlot actSlot;
        /**
         * Holds the resolutions defined for state 2. It stays null when there are none, which also
         * suppresses the comment field.
         */
        private SlotStateActionListAdapter adapter;
        /**
         * Once enabled through setDoWarnMin it cannot be switched off. It adds the planned and
         * recorded durations and leaves OK unhighlighted.
         */
        private boolean doWarnMin;
        /**
         * Comment field. It exists only when resolution actions exist for state 2.
         */
        private EditText myText;


        public static TaskFinishCheckDialog newInstance(IOnTaskFinishListener listener) {
            TaskFinishCheckDialog taskFinishCheckFragment = new TaskFinishCheckDialog();
            taskFinishCheckFragment.listener = listener;
            return taskFinishCheckFragment;
        }

        public void setActSlot(TaskSlot actSlot) {
            this.actSlot = actSlot;
        }

        public void setDoWarnMin() {
            this.doWarnMin = true;
        }


        /**
         * Builds the finish confirmation. The header is the slot's label for state 2. The body may
         * hold a resolution list with a comment field and the duration comparison.
         */
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), actSlot.getStringForState(getActivity(), 2) + "?", R.drawable.ic_alert_white_48dp);

            LinearLayout content = new LinearLayout(getActivity());
            content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            content.setOrientation(LinearLayout.VERTICAL);
            content.setBackgroundResource(R.color.White);
            content.setGravity(Gravity.LEFT);
            // Resolutions for state 2 are listed with a comment field below. Without them neither
            // appears, and OK reports resolution 0 with no comment.
            if (actSlot.getTask().getTaskDescription().getSlotActionByState(2).size() > 0) {
                adapter = new SlotStateActionListAdapter(getActivity(), R.layout.slotstate_item, actSlot.getTask().getTaskDescription().getSlotActionByState(2));
                final ListView listView = new ListView(getActivity());
                listView.setAdapter(adapter);
                content.addView(listView);
                LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                LinearLayout commentLayout = (LinearLayout) mInflater.inflate(R.layout.task_comment_new, null);
                myText = (EditText) commentLayout.findViewById(R.id.TCNewEdit);
                ((TextView) commentLayout.findViewById(R.id.TCNewLabel)).setTextAppearance(getActivity(), R.style.myTextViewStyleDark);
                content.addView(commentLayout);
            }
            if (doWarnMin) {
                // Planned minutes from planned end minus planned start. Recorded minutes from the
                // Controller clock minus the recording start. Both use whole-minute truncation, so
                // 89 min 50 s shows as 89.
                long mPlannedDur = ((actSlot.getPlannedTo().getTime() - actSlot.getPlannedFrom().getTime()) / 60000);
                long mRecordedDur = ((Controller.get().clock_getCurrentTimeMillis() - actSlot.getRecordingStartDate().getTime()) / 60000);
                content.addView(ViewHelpers.createExtendedListLayout(getActivity(), -1, getCustomString(R.string.TERMIN_DURATION), R.style.myTextViewStyleDark, DateHelpers.getDurationString((int) mPlannedDur, false, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")), R.style.myTextViewStyleLargeDarkBold, R.drawable.ic_timetable_blue_48dp, -1));
                content.addView(ViewHelpers.createDividerLayout(getActivity(), R.color.White, 2));
                content.addView(ViewHelpers.createExtendedListLayout(getActivity(), -1, getCustomString(R.string.TASKTIMERECORDED), R.style.myTextViewStyleDark, DateHelpers.getDurationString((int) mRecordedDur, false, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")), R.style.myTextViewStyleOrangeLargBold, R.drawable.ic_play_circle_blue_48dp, -1));
            }

            // OK on the left; on the right a Later button with a timetable icon.
            final LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(),
                    getCustomString(R.string.T_OK),
                    R.drawable.ic_check_circle_blue_48dp,
                    getCustomString(R.string.Menu_Later),
                    R.drawable.ic_timetable_blue_48dp);

            // Without the duration warning, OK is highlighted as the default. With it, OK keeps
            // its plain style.
            if (!doWarnMin) {
                buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
                ((ImageView) buttons.findViewById(R.id.DBImageLeft)).setImageResource(R.drawable.ic_check_circle_white_48dp);
                ((TextView) buttons.findViewById(R.id.DBTextLeft)).setTextColor(getResources().getColor(R.color.White));
            }
            buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    // When the description forces a resolution and resolutions are shown, OK is
                    // refused with a toast until one is chosen, and the dialog stays open.
                    if (actSlot.getTask().getTaskDescription().isForceResolution() && actSlot.getTask().getTaskDescription().getSlotActionByState(2).size() > 0 && adapter != null) {
                        if (adapter.getChosenKey() == -1) {
                            Toast.makeText(getActivity(), getCustomString(R.string.TASKRESOLUTIONREQUIRED), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    TaskFinishCheckDialog.this.dismiss();
                    String comment = null;
                    // Defaults: resolution 0 and no comment. The adapter's key replaces 0 only
                    // when one was chosen; an empty comment stays null.
                    int resolution = 0;
                    if (adapter != null) {
                        if (adapter.getChosenKey() != -1) {
                            resolution = adapter.getChosenKey();
                        }
                        if (myText != null && !myText.getText().toString().equals("")) {
                            comment = myText.getText().toString();
                        }
                    }
                    listener.onTaskFinish(actSlot, resolution, comment);
                }
            });
            buttons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Under ActFormInstance, Later still reports to the listener with a null slot,
                    // resolution 0 and a null comment. Under other hosts it only closes the
                    // dialog.
                    if (getActivity() instanceof ActFormInstance) {
                        listener.onTaskFinish(null, 0, null);
                    }
                    TaskFinishCheckDialog.this.dismiss();
                }
            });

            return ViewHelpers.generateDialogLayout(getActivity(), header, buttons, content, !getShowsDialog());

        }
    }
	
	/**
	 * Receives numeric action ids from TaskDetailsDialog, TaskActionsDialog and the renderer. The
	 * ids sent here are 1, 2, 8, 11, 12 and 15.
	 */
	public interface TaskActionClickListener {

		public void onTaskActionClicked(int actionId);
	}

	/**
	 * Receives the form description picked in TaskAvailableFormsDialog.
	 */
	public interface IOnTaskFormDescPickedListener {

		public void onTaskShowFormForDesc(FormDescription formDescription);
	}

	/**
	 * Notified after TaskCommentsDialog has saved a new comment.
	 */
	public interface IOnTaskCommentsListener {

		public void onNewTaskComment();
	}
	
	/**
	 * Shows a slot's details layout. It can place action entries matching the slot's client status
	 * above the details. The renderer must be set through setGuiHandler, and a listener is needed
	 * whenever actions are shown.
	 */
	public static class TaskDetailsDialog extends MomentDialogFragment {
		
		private TaskSlot actSlot;

		/**
		 * Renderer that draws the details. It is dereferenced unchecked when a listener is set, so
		 * it must be set before show.
		 */
		private TaskGuiRenderer handler;
		/**
		 * When true, action entries are inserted before the details are drawn.
		 */
		private boolean showActions;
		/**
		 * When true, the "show on map" entry is left out.
		 */
		private boolean isInMapDialog;
		private TaskActionClickListener listener;
		/**
		 * Hides the header, for example when the dialog is embedded in another view.
		 */
		private boolean noHeader;
		
		public static TaskDetailsDialog newInstance() {
			
			TaskDetailsDialog dialog = new TaskDetailsDialog();
			return dialog;
			
		}
		
		public void setActSlot(TaskSlot actSlot) {
			this.actSlot = actSlot;
		}
		
		public void setGuiHandler(TaskGuiRenderer handler) {
			this.handler = handler;
		}
		
		public void setShowActions(boolean showActions){
			this.showActions = showActions;
		}
		
		public void setInMapDialog(boolean isInMapDialog){
			this.isInMapDialog = isInMapDialog;
		}
		
		public void setNoHeader(boolean noHeader){
			this.noHeader = noHeader;
		}
		public void setListener(TaskActionClickListener listener){
			this.listener = listener;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(this.getActivity(), getCustomString(R.string.DH_TaskDetails), R.drawable.ic_clipboard_text_white_48dp);
			
			if(this.noHeader)
				header.setVisibility(View.GONE);
				
			ScrollView sv = new ScrollView(this.getActivity());
			sv.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));			
			LayoutInflater vi = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout content = (LinearLayout) vi.inflate(R.layout.task_element, container, false);
            // Actions are inserted at the front of the inflated task_element before the renderer
            // draws into it.
            if(showActions){
            	showActionsForTask(content);
            }
            // The renderer also gets the listener, so its own action elements report to the same
            // place.
            if(listener!= null){
            	handler.setActionClickListener(listener);
            }
            try {
            	// The details layout is requested with a null argument and drawn for the current
            	// Controller time. Rendering errors are printed, and the dialog still opens.
            	handler.drawTaskViewForLayout(actSlot.getTask().getTaskDescription().getTaskDetailsLayout(null), 
            								  content, 
            							 	  actSlot, 
            							 	  null, 
            							 	  false, 
            							 	  1, 
            							 	  false, 
            								  new Date(Controller.get().clock_getCurrentTimeMillis()));
            	
            } catch (Exception e){
            	e.printStackTrace();
            }
            
            content.setScrollContainer(true);
            sv.addView(content);
            
			LinearLayout buttons = ViewHelpers.createDialogButtons(this.getActivity(), this.getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { dismiss(); }});
			
			View dlg = ViewHelpers.generateDialogLayout(this.getActivity(), header, buttons, sv, !this.getShowsDialog());
			return dlg;
		}
		
		// adds the action entries for the slot's client status above the task details
		private void showActionsForTask(LinearLayout content) {
			// Next insertion index, so that entries appear in the order added: map, status
			// actions, files, and then a divider.
			int offset = 0;
			// The map entry needs a project id or geocoding, and is skipped inside a map dialog.
			// It reports action 11.
			if (!isInMapDialog && (actSlot.getTask().getProjectId() != null || actSlot.isGeocoded())) {
				View llMap = ViewHelpers.createListLayout(getActivity(), ActMoment.getCustomString(getActivity(), R.string.Menu_AddShowOnMap), null, R.drawable.ic_map_blue_36dp);
				llMap.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						listener.onTaskActionClicked(11);
						dismiss();
					}
				});
				content.addView(llMap,offset);
				offset++;
			}
			
			// Client status 0 offers Start (1). Status 1 offers record data (8) and finish (2).
			// Status 2 offers recorded values (12), but only when values exist. Every entry calls
			// the listener without a null check.
			if (actSlot.getClientStatus() == 0) {
				View llStart = ViewHelpers.createListLayout(getActivity(), ActMoment.getCustomString(getActivity(), R.string.Menu_TaskStart), null, R.drawable.ic_play_circle_blue_36dp);
				llStart.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						// Start closes the dialog before reporting. The other entries report first
						// and then close.
						dismiss();
						listener.onTaskActionClicked(1);
					}
				});
				content.addView(llStart,offset);
				offset++;
			} else if (actSlot.getClientStatus() == 1) {
				View llReportData = ViewHelpers.createListLayout(getActivity(), ActMoment.getCustomString(getActivity(), R.string.T_RecordData), null, R.drawable.ic_clipboard_text_blue_36dp);
				llReportData.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View view) {

						listener.onTaskActionClicked(8);
						dismiss();

					}
				});
				content.addView(llReportData,offset);
				offset++;
				
				View llFinish = ViewHelpers.createListLayout(getActivity(), ActMoment.getCustomString(getActivity(), R.string.Menu_TaskFinish), null, R.drawable.ic_check_circle_blue_36dp);
				llFinish.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						listener.onTaskActionClicked(2);
						dismiss();
					}
				});
				content.addView(llFinish,offset);
				offset++;
			} else if (actSlot.getClientStatus() == 2) {
				if (TaskDataHandler.hasRecordedValuesForTask(getActivity(), actSlot)) {
					View llShowData = ViewHelpers.createListLayout(getActivity(), ActMoment.getCustomString(getActivity(), R.string.RECORDEDVALUES), null, R.drawable.ic_clipboard_text_blue_36dp);
					llShowData.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							listener.onTaskActionClicked(12);
							dismiss();
						}
					});
					content.addView(llShowData,offset);
					offset++;
				}
			}
			
			// TASK_HASFILES defaults to true; combined with server files on the slot it adds the
			// attachments entry (15).
			if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("TASK_HASFILES", true)) {
				if (actSlot.hasServerFiles()) {

					View llLocate = ViewHelpers.createListLayout(getActivity(), ActMoment.getCustomString(getActivity(), R.string.attached_docs), null, R.drawable.ic_attachment_blue_36dp);
					llLocate.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							listener.onTaskActionClicked(15);
							dismiss();
						}
					});
					content.addView(llLocate,offset);
					offset++;
				}
			}
				
			// A divider separates the inserted entries from the rendered details.
			content.addView(ViewHelpers.createDividerLayout(getActivity(), 2),offset);
		}
	}
	
	/**
	 * Confirmation for deleting a slot. The header is the slot's label for state 10. Clear
	 * forwards action 10 with resolution 0, casting the host to ActTaskManager without a check.
	 */
	public static class TaskDeleteCheckDialog extends MomentDialogFragment {
		
		private TaskSlot actSlot;

		public static TaskDeleteCheckDialog newInstance() {
			
			TaskDeleteCheckDialog dialog = new TaskDeleteCheckDialog();
			return dialog;
			
		}
		
		public void setActSlot(TaskSlot actSlot) {
			this.actSlot = actSlot;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			// The header reads actSlot, so setActSlot must come before show.
			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(this.getActivity(), actSlot.getStringForState(this.getActivity(), 10) + "?", R.drawable.ic_alert_white_48dp);
			
			LinearLayout buttons = ViewHelpers.createDialogButtons(this.getActivity(), this.getCustomString(R.string.Menu_Clear), R.drawable.ic_close_circle_white_48dp, this.getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
			
			buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
			((TextView)buttons.findViewById(R.id.DBTextLeft)).setTextColor(this.getResources().getColor(R.color.White));
			
			
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() { 
				@Override 
				public void onClick(View v) { 
					dismiss(); 
					((ActTaskManager)getActivity()).handleTaskSlotAction(10, 0, null);
				}
			});		
			
			buttons.findViewById(R.id.LLDBRight).setOnClickListener(new OnClickListener() { 
				@Override 
				public void onClick(View v) { 
					dismiss();
				}
			});
			
			// No body view is passed, so the dialog consists of the header and the buttons only.
			final View dlg = ViewHelpers.generateDialogLayout(this.getActivity(), header, buttons, null, !this.getShowsDialog());
			return dlg;
		}
		
	}
	
	/**
	 * Lists a slot's comments and lets the user add one through a text picker. A new comment is
	 * saved, attached to the slot, synced, and reported to the optional listener.
	 */
	public static class TaskCommentsDialog extends MomentDialogFragment implements PickerDialogHandler.OnTextPickedListener {
		
		private TaskSlot actSlot;
		private IOnTaskCommentsListener listener;
		private TaskCommentAdapter commentAdapter;

		public static TaskCommentsDialog newInstance(IOnTaskCommentsListener listener) {
			
			TaskCommentsDialog dialog = new TaskCommentsDialog();
			dialog.listener = listener;
			return dialog;
			
		}
		
		public void setActSlot(TaskSlot actSlot) {
			this.actSlot = actSlot;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(this.getActivity(), this.getCustomString(R.string.TCOMMENT), R.drawable.ic_message_text_white_48dp);
			LinearLayout commentLayout = new LinearLayout(getActivity());
			commentLayout.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			commentLayout.setGravity(Gravity.CENTER);
			commentLayout.setBackgroundResource(R.color.White);
			commentLayout.setOrientation(LinearLayout.VERTICAL);
			
			// Comments come from the slot. The adapter is attached to the list only when it
			// reports valid items.
			List<TaskComment> comments = actSlot.getTaskComments();
			commentAdapter = new TaskCommentAdapter(getActivity(), R.layout.task_comment_item, comments);
			ListView lv = new ListView(getActivity());
			if(commentAdapter.itemsValid()){
				lv.setAdapter(commentAdapter);
			}
			commentLayout.addView(lv);
			
			// Placeholder text for "no comments". It is hidden right away when comments exist, or
			// once a first comment is added.
			View defaultLayout = ViewHelpers.createInfoView(getActivity(), getCustomString(R.string.TCOMMENT_NO), R.drawable.bg_white, R.drawable.ic_alert_blue_24dp,false);
			// The LLDefault id lets onTextPicked find and hide the placeholder.
			defaultLayout.setId(R.id.LLDefault);
			commentLayout.addView(defaultLayout);
			if(comments !=null && comments.size()>0){
				defaultLayout.setVisibility(View.GONE);
			}
			
			LinearLayout buttons = ViewHelpers.createDialogButtons(this.getActivity(), this.getCustomString(R.string.TCOMMENT_NEW), R.drawable.ic_play_circle_white_48dp, this.getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
			
			buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
			((TextView)buttons.findViewById(R.id.DBTextLeft)).setTextColor(this.getResources().getColor(R.color.White));
						
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() { 
				@Override 
				public void onClick(View v) { 
					// Opens a text picker with this dialog as its listener; the entered text
					// arrives in onTextPicked.
					PickerDialogHandler.TextPickerDialog dialog = PickerDialogHandler.TextPickerDialog.newInstance(TaskCommentsDialog.this);
					dialog.setHeaderText(TaskCommentsDialog.this.getCustomString(R.string.TCOMMENT_NEW));
					dialog.show(getFragmentManager(), "defaultitem_text");
				}
			});		
			
			buttons.findViewById(R.id.LLDBRight).setOnClickListener(new OnClickListener() { 
				@Override 
				public void onClick(View v) { 
					dismiss();
				}
			});
			
			final View dlg = ViewHelpers.generateDialogLayout(this.getActivity(), header, buttons, commentLayout, !this.getShowsDialog());
			return dlg;
		}

		@Override
		public void onTextPicked(String input) {
			
			// Empty text, or a dialog without a view, is ignored and nothing is saved.
			if (!TextUtils.isEmpty(input) && getView() != null) {
				
					// The new comment gets a random id, the resource parkey, the author as
					// "surname, forename" from the Controller's user data, the text, the current
					// Controller time, and 0L for the last constructor argument.
					TaskComment comment = new TaskComment(UUID.randomUUID(),
														  ResourceDataHandler.getInstance().getParkey(),
														  Controller.get().userData_getUD().get_surename() + ", " + Controller.get().userData_getUD().get_forename(), 
														  input, 
														  Controller.get().clock_getCurrentTimeMillis(),
														  0L);
					comment.setSlot_oid(actSlot.getId());
					// The confirmation date is set right away.
					comment.setConfirmation_date(Controller.get().clock_getCurrentTimeMillis());
					
					// Saved first, then added to the in-memory slot, so the database and the open
					// slot agree.
					DaoFactory.getInstance().createTaskCommentDao().save(comment);
					actSlot.addTaskComment(comment);
					
					((MomentApp)getActivity().getApplication()).doSync();
					// Refreshes the list and shows the TCOMMENT_SENDOK toast.
					commentAdapter.notifyDataSetChanged();
					Toast.makeText(getActivity(), getCustomString(R.string.TCOMMENT_SENDOK), Toast.LENGTH_SHORT).show();
					
					// hide message
					View v = getView().findViewById(R.id.LLDefault);
					if(v!=null){
						v.setVisibility(View.GONE);
					}
					// The listener is optional and is only told after the save and sync have been
					// requested.
					if (listener != null) {
						listener.onNewTaskComment();
					}
			}
		}
		
	}

	/**
	 * Lists the form descriptions available for a slot. Tapping one closes the dialog and hands
	 * that description to the listener.
	 */
	public static class TaskAvailableFormsDialog extends MomentDialogFragment {
		
		/**
		 * Forms supplied through setForms; they must be set before show, since onCreateView
		 * iterates them.
		 */
		private List<FormInfo> forms;
		private TaskSlot actSlot;
		private IOnTaskFormDescPickedListener listener;
		/**
		 * Descriptions taken from forms in the same order, so a list position maps straight to the
		 * matching entry.
		 */
		private ArrayList<FormDescription> fd;

		public static TaskAvailableFormsDialog newInstance(IOnTaskFormDescPickedListener listener) {
			
			TaskAvailableFormsDialog dialog = new TaskAvailableFormsDialog();
			dialog.listener = listener;
			return dialog;
			
		}
		
		public void setActSlot(TaskSlot slot) {
			this.actSlot = slot;
		}
		
		public void setForms(List<FormInfo> forms) {
			this.forms = forms;
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			
			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(this.getActivity(), this.getCustomString(R.string.OVFORMS), R.drawable.ic_clipboard_text_white_48dp);
			this.fd = new ArrayList<FormDescription>();
			for(FormInfo formInfo : forms) {
				this.fd.add(formInfo.getFormDescription());				
			}						
			
            final ListView plv = new ListView(this.getActivity());
            final FormsNewListAdapter adapter = new FormsNewListAdapter(this.getActivity(), fd);
            // Simple mode is set, and the adapter also receives the full FormInfo list next to the
            // descriptions.
            adapter.setSimpleMode(true);
            adapter.setForms(forms);

            plv.setAdapter(adapter);
            plv.setOnItemClickListener(new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
					// The dialog closes before the listener is told which description was picked.
					dismiss();
					listener.onTaskShowFormForDesc(fd.get(position));
				}
            });
            
            LinearLayout buttons = ViewHelpers.createDialogButtons(this.getActivity(), this.getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
           
            buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener() { @Override public void onClick(View v) { dismiss(); }});						
			View dlg = ViewHelpers.generateDialogLayout(this.getActivity(), header, buttons, plv, !this.getShowsDialog());
			return dlg;
			
		}
		
	}

	/**
	 * Callbacks for a slot header: show the slot on a map, or open a sub-task by id.
	 */
	public interface IOnTaskSlotHeaderClickListener {
		public void onTaskShowMapClick(TaskSlot slot);

		public void onSubTaskClick(UUID id);
	}

	/**
	 * a dialog for actions on task slots
	 */
	public static class TaskActionsDialog extends MomentDialogFragment {

		/**
		 * Slot whose client status decides the offered actions; it comes from newInstance.
		 */
		private TaskSlot actSlot;
		/**
		 * Listener called without a null check by every action entry.
		 */
		private TaskActionClickListener listener;

		public static TaskActionsDialog newInstance(TaskSlot slot, TaskActionClickListener listener) {
			TaskActionsDialog dialog = new TaskActionsDialog();
			dialog.actSlot = slot;
			dialog.listener = listener;
			return dialog;
		}

		/**
		 * Builds a headerless list of actions for the slot's client status: Start (1) for status
		 * 0, record data (8) and finish (2) for status 1, recorded values (12) for status 2 when
		 * they exist, and attachments (15) when enabled. There is no map entry here.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			ScrollView sv = new ScrollView(getActivity());
			sv.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

			LinearLayout content = new LinearLayout(getActivity());
			content.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			content.setGravity(Gravity.CENTER);
			content.setBackgroundResource(R.color.White);
			content.setOrientation(LinearLayout.VERTICAL);

			if (actSlot.getClientStatus() == 0) {
				View start = ViewHelpers.createListLayout(getActivity(), ActMoment.getCustomString(getActivity(), R.string.Menu_TaskStart), null,
						R.drawable.ic_play_circle_blue_36dp);
				start.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Start closes first and then reports. The other entries report first and
						// then close, as in TaskDetailsDialog.
						dismiss();
						listener.onTaskActionClicked(1);
					}
				});
				content.addView(start);
			}
			else if (actSlot.getClientStatus() == 1) {
				View report = ViewHelpers.createListLayout(getActivity(), ActMoment.getCustomString(getActivity(), R.string.T_RecordData), null,
						R.drawable.ic_clipboard_text_blue_36dp);
				report.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onTaskActionClicked(8);
						dismiss();
					}
				});
				content.addView(report);

				View finish = ViewHelpers.createListLayout(getActivity(), ActMoment.getCustomString(getActivity(), R.string.Menu_TaskFinish), null,
						R.drawable.ic_check_circle_blue_36dp);
				finish.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onTaskActionClicked(2);
						dismiss();
					}
				});
				content.addView(finish);
			}
			else if (actSlot.getClientStatus() == 2) {

				if (TaskDataHandler.hasRecordedValuesForTask(getActivity(), actSlot)) {
					View values = ViewHelpers.createListLayout(getActivity(), ActMoment.getCustomString(getActivity(), R.string.RECORDEDVALUES), null,
							R.drawable.ic_clipboard_text_blue_36dp);
					values.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							listener.onTaskActionClicked(12);
							dismiss();
						}
					});
					content.addView(values);
				}
			}

			// Attachments need both TASK_HASFILES (default true) and server files on the slot.
			if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("TASK_HASFILES", true) && actSlot.hasServerFiles()) {
				View files = ViewHelpers.createListLayout(getActivity(), ActMoment.getCustomString(getActivity(), R.string.attached_docs), null,
						R.drawable.ic_attachment_blue_36dp);
				files.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onTaskActionClicked(15);
						dismiss();
					}
				});
				content.addView(files);
			}

			sv.addView(content);

			LinearLayout buttonBar = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			buttonBar.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			// Null is passed as the header, so only the scrollable actions and the Back button are
			// shown.
			return ViewHelpers.generateDialogLayout(getActivity(), null, buttonBar, sv, !getShowsDialog());
		}

	}

	/**
	 * Non-cancelable list of newly received slots. Acknowledging confirms them all in the
	 * database. When ALLOW_NEW_DATA_REMINDER is set, a second button asks to be reminded later
	 * instead.
	 */
	public static class NewTaskDataDialog extends MomentDialogFragment {

		/**
		 * Slots to show and confirm, passed to newInstance; the header count and confirmTasks both
		 * read it.
		 */
		private List<TaskSlot> actSlots;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Despite its name, this variable holds the dialog header: the BC_NEWTERMINCOUNT text
			// followed by the slot count.
			LinearLayout content = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.BC_NEWTERMINCOUNT) + " " + actSlots.size(),
					R.drawable.ic_clipboard_text_white_48dp);

			TaskGuiRenderer render = new TaskGuiRenderer(getActivity(), null, getActivity().getLayoutInflater());
			TaskListAdapter adapter = new TaskListAdapter(getActivity(), actSlots, render, false, 0, new Date(Controller.get().clock_getCurrentTimeMillis()));
			ListView list = new ListView(getActivity());
			list.setAdapter(adapter);
			// Tapping a slot opens its details on MomentApp's current activity; this dialog stays
			// open.
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> l, View v, int pos, long id) {
					TaskDetailsDialog detailsDialog = TaskDetailsDialog.newInstance();
					detailsDialog.setActSlot(actSlots.get(pos));
					detailsDialog
							.setGuiHandler(new TaskGuiRenderer(((MomentApp) getActivity().getApplication()).getCurrentAct(), null, getActivity().getLayoutInflater()));
					detailsDialog.show(((MomentApp) getActivity().getApplication()).getCurrentAct().getSupportFragmentManager(), "taskDetails");
				}
			});

			LinearLayout buttons = null;
			// Without the reminder preference only Acknowledge is offered. Being non-cancelable,
			// the dialog then always ends in confirmTasks.
			if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("ALLOW_NEW_DATA_REMINDER", false)) {
				buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.ACKNOLEDGE), R.drawable.ic_file_check_blue_48dp, null, -1);
				buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Confirms the slots before closing.
						confirmTasks();
						dismiss();
					}
				});
			}
			else {
				buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.ACKNOLEDGE), R.drawable.ic_file_check_blue_48dp,
						getCustomString(R.string.TASK_PLANNED_REMINDER), R.drawable.ic_timetable_blue_48dp);
				buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						confirmTasks();
						dismiss();
					}
				});
				buttons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Remind-later asks the notification handler to repeat the request after
						// NOTIFICATION_INTERVAL minutes (default 15), using GUID_EMPTY instead of
						// a slot id. Nothing is confirmed.
						try {
							((MomentApp) getActivity().getApplication()).getNotificationHandler().setTaskUIRequestDone(true, EntityHelper.GUID_EMPTY, 
									PreferenceManager.getDefaultSharedPreferences(getActivity())
									.getInt("NOTIFICATION_INTERVAL", 15));
						}
						catch (Exception ex) {
							ex.printStackTrace();
						}
						dismiss();
					}
				});
			}

			return ViewHelpers.generateDialogLayout(getActivity(), content, buttons, list, !getShowsDialog());
		}

		/**
		 * Non-cancelable, so the user must acknowledge or ask for a reminder.
		 */
		public static NewTaskDataDialog newInstance(List<TaskSlot> actSlots) {
			NewTaskDataDialog dialog = new NewTaskDataDialog();
			dialog.setCancelable(false);
			dialog.actSlots = actSlots;
			return dialog;
		}

		/**
		 * Stops the repeated sound, then confirms every slot that still exists inside one database
		 * transaction. Each confirmed slot and each of its sub-tasks gets a confirmation time and
		 * a state history entry. A sync is started only when something changed. The UI request is
		 * cleared in all cases.
		 */
		public void confirmTasks() {
			try {
				((MomentApp) getActivity().getApplication()).getNotificationHandler().disableRepeatedSoundNotifier();
				// All saves below share one transaction, which is ended before the sync.
				Controller.get().getMosysDB().startTransaction();
				TaskSlotDao taskSlotDao = DaoFactory.getInstance().createTaskSlotDao();
				TaskSlotStateHistoryDao historyDao = DaoFactory.getInstance().createTaskSlotStateHistoryDao();
				boolean changed = false;
				for (TaskSlot slot : actSlots) {

					// Slots no longer found by id are skipped, so they get no confirmation or
					// history entry and do not count as a change.
					if (taskSlotDao.getById(slot.getId()) != null) {
						slot.setConfirmation_date(Controller.get().clock_getCurrentTimeMillis());
						taskSlotDao.save(slot);

						// The history entry records the slot's current status and resolution at
						// the current Controller time.
						TaskSlotStateHistory history = new TaskSlotStateHistory(UUID.randomUUID(), slot.getId(), Controller.get().clock_getCurrentTimeMillis(),
								slot.getClientStatus(), slot.getResolution(), null, 0);
						// The last flag is computed from the confirmation date set just above, so
						// it is true here.
						history.setTaskStateFlags(true, true, slot.getConfirmation_date() != 0);
						historyDao.save(history);

						// Sub-tasks are confirmed the same way, each with its own history entry.
						if (slot.getSubTasks() != null && slot.getSubTasks().size() > 0) {
							for (TaskSlot subTask : slot.getSubTasks()) {
								subTask.setConfirmation_date(Controller.get().clock_getCurrentTimeMillis());
								taskSlotDao.save(subTask);
								TaskSlotStateHistory htask = new TaskSlotStateHistory(UUID.randomUUID(), subTask.getId(),
										Controller.get().clock_getCurrentTimeMillis(), subTask.getClientStatus(), subTask.getResolution(), null, 0);
								htask.setTaskStateFlags(true, true, subTask.getConfirmation_date() != 0);
								historyDao.save(htask);
							}
						}
						changed = true;
					}
				}
				// The transaction ends before the sync, so the sync sees the saved confirmations.
				Controller.get().getMosysDB().endTransaction();
				// When no slot existed any more, no sync is started.
				if (changed) {
					((MomentApp) getActivity().getApplication()).doSync();
				}
			}
			catch (Exception ex) {
				// Errors are only printed; the finally block still clears the UI request.
				ex.printStackTrace();
			}
			finally {
				((MomentApp) getActivity().getApplication()).getNotificationHandler().setTaskUIRequest(false);
			}
		}
	}

	/**
	 * lists new task comments; acknowledging marks them as confirmed
	 */
	public static class NewTaskCommentsDialog extends MomentDialogFragment {

		/**
		 * Comments to show and confirm, passed to newInstance.
		 */
		private List<TaskComment> comments;
		private TaskCommentAdapter commentAdapter;

		public static NewTaskCommentsDialog newInstance(List<TaskComment> comments) {
			NewTaskCommentsDialog dialog = new NewTaskCommentsDialog();
			dialog.comments = comments;
			return dialog;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.TCOMMENT),
					R.drawable.ic_message_text_white_48dp);
			LinearLayout content = new LinearLayout(getActivity());
			content.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			content.setGravity(Gravity.CENTER);
			content.setBackgroundResource(R.color.White);
			content.setOrientation(LinearLayout.VERTICAL);

			commentAdapter = new TaskCommentAdapter(getActivity(), R.layout.task_comment_item, comments);
			// A comment's task link loads the full slot by id and opens its details, through this
			// dialog's host.
			commentAdapter.setListener(new TaskCommentAdapter.IOnTaskDetailsListener() {
				@Override
				public void onTaskDetailsClicked(UUID taskId) {
					DaoFactory instance = DaoFactory.getInstance();
					TaskSlotDao taskDao = instance.createTaskSlotDao();
					TaskSlot slot = taskDao.getSingleWithAllInfo(taskId, getActivity());
					TaskDetailsDialog dialog = TaskDetailsDialog.newInstance();
					dialog.setActSlot(slot);
					dialog.setGuiHandler(new TaskGuiRenderer(((MomentApp) getActivity().getApplication()).getCurrentAct(), null, getActivity().getLayoutInflater()));
					dialog.show(getActivity().getSupportFragmentManager(), "taskdetails");
				}
			});
			ListView commentList = new ListView(getActivity());
			commentList.setAdapter(commentAdapter);
			content.addView(commentList);

			LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.ACKNOLEDGE), R.drawable.ic_file_check_blue_48dp, null, -1);
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Acknowledging gives every listed comment the current Controller time as its
					// confirmation date and saves each one. Then a sync starts, the UI request is
					// cleared, and the dialog closes.
					for (TaskComment comment : comments) {
						comment.setConfirmation_date(Controller.get().clock_getCurrentTimeMillis());
						DaoFactory.getInstance().createTaskCommentDao().save(comment);
					}
					((MomentApp) getActivity().getApplication()).doSync();
					((MomentApp) getActivity().getApplication()).getNotificationHandler().setTaskUIRequest(false);
					dismiss();
				}
			});
			// Back closes the dialog without confirming any comment.
			buttons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismiss();
				}
			});

			return ViewHelpers.generateDialogLayout(getActivity(), header, buttons, content, !getShowsDialog());
		}
	}
}
