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

/**
 * Builds the task-related dialogs: start and cancel confirmations, state history
 * and the missing signature warning.
 */
public class TaskDialogHandler {

    /**
     * Called once the user accepts finishing a report without a signature.
     */
    public interface OnTaskSlotFinishWithoutSignatureListener {
        void onTaskSlotFinishWithoutSignature();
    }

    public String[] items = null;

    /**
     * Confirmation before starting a slot. It shows the task layout for the slot, then on Start
     * either runs the co-driver check or starts the slot (state 1) directly. The host must be
     * ActTaskManager.
     */
    public static class TaskStartCheckDialog extends MomentDialogFragment {
        private TaskSlot actSlot;
        private TaskGuiRenderer guiRenderer;

        public static TaskStartCheckDialog newInstance() {
            TaskStartCheckDialog frag = new TaskStartCheckDialog();
            return frag;
        }

        public void setActSlot(TaskSlot slot){
            this.actSlot = slot;
        }

        /**
         * setActSlot must be called before the view is created, because actSlot is read outside
         * the try block. setGuiRenderer is needed for the description to render.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // state 1: running
            LinearLayout dialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(),
                    actSlot.getStringForState(getActivity(), 1) + "?", R.drawable.ic_alert_white_48dp);

            ScrollView descview = new ScrollView(getActivity());
            // Wraps the rendered task so a long task layout scrolls inside the dialog.
            descview.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

            //create the description view
            LinearLayout displayView = (LinearLayout)((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.task_element, container, false);
            // A rendering failure is logged and the dialog still opens with header and buttons,
            // showing whatever part of the task view was drawn. A null renderer also ends up here,
            // since its NullPointerException is an Exception.
            try {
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
            displayView.setScrollContainer(true);
            descview.addView(displayView);


            LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(),
                    getCustomString(R.string.Menu_Start),
                    R.drawable.ic_play_circle_white_48dp,
                    getCustomString(R.string.Menu_Back),
                    R.drawable.ic_arrow_left_bold_circle_blue_48dp);

            // The left (Start) button is highlighted as the default choice and given white text.
            dialogButtons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
            TextView button1 = (TextView) dialogButtons.findViewById(R.id.DBTextLeft);
            button1.setTextColor(getResources().getColor(R.color.White));

            dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();

                    // The slot's current resolution is passed unchanged along with the start
                    // action (state 1).
                    int resolution = actSlot.getResolution();
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    // TASK_CHECK_CO_DRIVER defaults to false. When it is set, starting is handed
                    // to the activity's co-driver check, and the resolution read above is not used
                    // on that path.
                    boolean checkCoDriver = sp.getBoolean("TASK_CHECK_CO_DRIVER", false);

                    if (checkCoDriver) {
                        ((ActTaskManager)getActivity()).checkCoDriver();
                    } else {
                        ((ActTaskManager) getActivity()).handleTaskSlotAction(1, resolution, null);}
                }
            });

            dialogButtons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // The last argument is true when the fragment is embedded in a layout rather than
            // shown as a dialog.
            return ViewHelpers.generateDialogLayout(getActivity(),
                    dialogHeader,
                    dialogButtons,
                    descview,!getShowsDialog());

        }

        public void setGuiRenderer(TaskGuiRenderer guiRenderer) {
            this.guiRenderer = guiRenderer;
        }
    }




    /**
     * Confirmation before canceling a slot (state 5). It offers an optional cancel action from the
     * task description and a free-text comment.
     */
    public static class TaskStornoCheckDialog extends MomentDialogFragment {
        private TaskSlot actSlot;
        private EditText myText;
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

            LinearLayout descview = new LinearLayout(getActivity());
            descview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            descview.setOrientation(LinearLayout.VERTICAL);
            descview.setGravity(Gravity.LEFT);

            descview.addView(ViewHelpers.createInfoView(getActivity(), getCustomString(R.string.DH_TaskCancelInfo), LinearLayout.LayoutParams.MATCH_PARENT, R.drawable.ic_alert_blue_48dp, false));

            //create the comment view
            LinearLayout myview = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.task_comment_new, descview, false);
            myText = (EditText)myview.findViewById(R.id.TCNewEdit);
            ((TextView) myview.findViewById(R.id.TCNewLabel)).setTextAppearance(getActivity(), R.style.myTextViewStyleDark);

            // The action list appears only when the task description defines actions for state 5.
            // Otherwise adapter stays null and only the comment field is shown.
            if(actSlot.getTask().getTaskDescription().getSlotActionByState(5).size() > 0){
                this.adapter = new SlotStateActionListAdapter(getActivity(), R.layout.slotstate_item, actSlot.getTask().getTaskDescription().getSlotActionByState(5));

                ListView list = new ListView(getActivity());
                list.setAdapter(adapter);

                // With more than three actions, the comment field is pinned to the bottom of a
                // RelativeLayout and the list is placed above it. The field then keeps its place
                // under the list. With three or fewer, list and field are simply stacked.
                if (adapter.getCount() > 3){
                    RelativeLayout root = new RelativeLayout(getActivity());
                    root.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    root.addView(myview,params);

                    params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.addRule(RelativeLayout.ABOVE, myview.getId());
                    root.addView(list,params);

                    descview.addView(root);
                } else{
                    descview.addView(list);
                    descview.addView(myview);
                }
            }else{
                descview.addView(myview);
            }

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

                    // The cancel is forwarded only when the host is ActTaskManager. Under any
                    // other activity this button just closes the dialog.
                    if (getActivity() instanceof ActTaskManager) {
                        // A chosen key of -1 means no action is selected. That case and a null
                        // adapter (no cancel actions for state 5) both send 0 as the action id.
                        int actId = (adapter != null && adapter.getChosenKey() != -1) ? adapter.getChosenKey() : 0;
                        // Blank input is sent as null, so the activity never receives an empty
                        // comment string. Whitespace-only text is not blank here and is passed on
                        // as typed.
                        String comment = (myText != null && !myText.getText().toString().equals("")) ? myText.getText().toString() : null;

                        ((ActTaskManager) getActivity()).cancelTask(actId, comment);
                    }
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
                    descview,!getShowsDialog());

        }

    }
     /**
      * Shown when a start is refused because no driver is set. The left button returns home
      * through ActTaskManager.back2Home, and the right one only closes.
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

            return ViewHelpers.generateDialogLayout(getActivity(),
                    dialogHeader,
                    dialogButtons,
                    ViewHelpers.createInfoView(getActivity(), getActivity().getString(R.string.NODRIVERWARNING), R.drawable.bg_white, -1, false),!getShowsDialog());
        }
    }
     /**
      * Shown when a start is refused because no time recording is running. The left button leads
      * into time recording.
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

            dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();

                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    boolean checkCoDriver = sharedPref.getBoolean("TASK_CHECK_CO_DRIVER",false);
                    // Same preference and default as in TaskStartCheckDialog: when set, the team
                    // dialog opens instead of the plain time recording dialog. The host must be
                    // ActMoment.
                    if(checkCoDriver) {
                        ((ActMoment) getActivity()).showTime4TeamsDialog(113, "dialog_teaminfo");
                    }else{

                        ((ActMoment) getActivity()).showTimeRecordingDialog();
                    }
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
                    ViewHelpers.createInfoView(getActivity(), getActivity().getString(R.string.TERMIN_STARTNOTIME), R.drawable.bg_white, -1, false),!getShowsDialog());
        }
    }
    /**
     * Start confirmation that shows the TASK_STOP_RUNNING_ON_START text instead of the task
     * layout. Unlike TaskStartCheckDialog, it starts state 1 directly and never reads the
     * co-driver preference.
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

            LinearLayout dialogButtons = ViewHelpers.createDialogButtons(getActivity(),
                    getCustomString(R.string.Menu_Start),
                    R.drawable.ic_play_circle_white_48dp,
                    getCustomString(R.string.Menu_Back),
                    R.drawable.ic_arrow_left_bold_circle_blue_48dp);

            dialogButtons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
            TextView button1 = (TextView) dialogButtons.findViewById(R.id.DBTextLeft);
            button1.setTextColor(getResources().getColor(R.color.White));

            dialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();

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
     * Read-only list of a slot's state changes, optionally headed by the time the slot was
     * received.
     */
    public static class TaskSlotStateHistoryDialog extends MomentDialogFragment  {
        private List<TaskSlotStateHistory> stateHistory;
        private List<TaskResolution> actions;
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

            // A received time of 0 is treated as absent, and the received row is left out.
            if(received != 0) {
                // Inflated without a parent, so layout parameters declared on the item's root are
                // not applied.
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

            // With no history, only the received row (if any) is shown. The actions list goes to
            // the adapter as given, even when null.
            if(stateHistory != null) {
                ListView list = new ListView(getActivity());
                TaskSlotStateHistoryAdapter adapter =
                        new TaskSlotStateHistoryAdapter(getActivity(),
                                R.layout.entityhistory_item,
                                stateHistory);

                adapter.setSubStates(actions);
                list.setAdapter(adapter);
                descview.addView(list);
            }

            // Only a Back button is wanted: the right label is null, and only the left side gets a
            // listener.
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
     * Warning shown before a report is finished without a signature. Accept calls the listener,
     * and Back only closes.
     */
    public static class TaskSlotReportFinishNoSignatureWarning extends MomentDialogFragment{
        private OnTaskSlotFinishWithoutSignatureListener listener;

        /**
         * The listener is kept only in a field and must be non-null, since Accept calls it without
         * a check.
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
                    // Dismissal is requested before the listener runs, so the listener may open a
                    // follow-up dialog without this one still in front.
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

}
