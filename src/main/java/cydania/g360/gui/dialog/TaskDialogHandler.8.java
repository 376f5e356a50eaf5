package cydania.g360.gui.dialog;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.activities.ActFormInstance;
import cydania.g360.activities.ActTaskManager;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.task.TaskGuiRenderer;
import cydania.g360.listAdapters.SlotStateActionListAdapter;
import cydania.g360.listAdapters.TaskListAdapter;
import cydania.g360.util.DateHelpers;

import dravaria.android.aMobis.dualClient.Controller;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Holds the task dialog fragments. Each dialog gets its state through newInstance and setters,
 * which must run before the dialog is shown, because onCreateView reads those fields directly.
 */
public class TaskDialogHandler {

    public interface IOnTaskListInfoClickedListener {
        public void onTaskListInfoClicked(TaskSlot actSlot, View view);
    }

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
        private long startDraw;

        /**
         * The list is stored by reference. Only the search copy in initSearchView is a separate
         * list.
         */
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
            // This is the start of the create-to-display timing that onViewCreated logs.
            startDraw = System.currentTimeMillis();
            // With no header text set, the title is the task label plus the list size, for example
            // "Tasks 5". An icon of 0 means none was set, so the clipboard icon is used instead.
            LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), headerText == null ? getCustomString(R.string.Menu_TaskSimple) + " " + actSlots.size() : headerText, headerIcon == 0 ? R.drawable.ic_clipboard_text_white_48dp : headerIcon);
            final LinearLayout content = new LinearLayout(getActivity());
            content.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            content.setOrientation(LinearLayout.VERTICAL);
            content.setGravity(Gravity.LEFT);
            content.setBackgroundResource(R.color.White);

            if (hasSearch) {
                initSearchView(content);
            }
            TaskGuiRenderer guiHandler = new TaskGuiRenderer(getActivity(), null, getActivity().getLayoutInflater());
            // The adapter gets the copied list when search is on, so filtering can change it while
            // actSlots stays the full source. This is why initSearchView must run before this
            // line: clonedList is only built there.
            taskListAdapter = new TaskListAdapter(getActivity(), hasSearch ? clonedList : actSlots, guiHandler, false, 0, new Date(Controller.get().clock_getCurrentTimeMillis()));

            final ListView listView = new ListView(getActivity());
            listView.setAdapter(taskListAdapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> adapterView, View view, int itemPosition, long number) {
                    if (listener != null) {
                        // A listener set by the caller replaces the default details dialog.
                        listener.onTaskListInfoClicked(actSlots.get(itemPosition), view);
                    } else {
                        final TaskDialogHandler.TaskDetailsDialog dialogFragment = TaskDialogHandler.TaskDetailsDialog.newInstance();
                        dialogFragment.setActSlot(actSlots.get(itemPosition));
                        // The details dialog is built and shown on the app's current activity, not
                        // necessarily this fragment's host.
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

            // The last argument tells the layout whether this fragment is embedded rather than
            // shown as a dialog.
            return ViewHelpers.generateDialogLayout(getActivity(), header, buttons, content, !getShowsDialog());
        }

        private void initSearchView(LinearLayout content) {
            // The copy is taken element by element, so the adapter's list and actSlots are
            // separate lists that hold the same TaskSlot objects.
            clonedList = new ArrayList<TaskSlot>();
            for (TaskSlot taskslot : actSlots) {
                clonedList.add(taskslot);
            }
            LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout searchLayout = (LinearLayout) li.inflate(R.layout.edittextbox, null);

            // The shared edit-text layout has a button block that is not used for search.
            searchLayout.findViewById(R.id.LLEditTextBlockButton).setVisibility(View.GONE);

            EditText editTextSearch = (EditText) searchLayout.findViewById(R.id.editTextSearch);
            editTextSearch.setHint(getString(R.string.TFilter_Search) + "...");
            editTextSearch.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_blue_36dp, 0, 0, 0);
            editTextSearch.addTextChangedListener(new TextWatcher() {

                @Override
                public void afterTextChanged(Editable editable) {
                    // Each change filters the full actSlots again, not the last result, so
                    // deleting characters widens the result. The watcher only fires on typing,
                    // after taskListAdapter has been assigned in onCreateView.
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
            // Before any typing, the count is the full list size.
            searchInfo.setText(getString(R.string.LIST_COUNT) + ": " + actSlots.size());
            content.addView(searchLayout);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // This logs the time from the start of onCreateView until the view exists, in
            // milliseconds.
            Log.i("DRAW", "DIALOG DRAW AND CREATE DURATION: " + (System.currentTimeMillis() - startDraw) + " ms");
        }

    }



    //////////////////////////////////////////
    //TASK STATE START/PAUSED CHECK DIALOG
    //////////////////////////////////////////

    public static class TaskFinishStartPausedCheckDialog extends MomentDialogFragment {

        private TaskSlot actSlot;

        public static TaskFinishStartPausedCheckDialog newInstance() {
            TaskFinishStartPausedCheckDialog taskStartPausedFragment = new TaskFinishStartPausedCheckDialog();
            return taskStartPausedFragment;
        }

        public void setActSlot(TaskSlot actSlot) {
            this.actSlot = actSlot;
        }

        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(),
                    actSlot.getStringForState(getActivity(), 1) + "?", R.drawable.ic_alert_white_48dp);

            final LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(),
                    getCustomString(R.string.Menu_Start),
                    R.drawable.ic_play_circle_white_48dp,
                    getCustomString(R.string.Menu_Back),
                    R.drawable.ic_arrow_left_bold_circle_blue_48dp);

            // The left button is styled as the highlighted choice, with white text on the chosen
            // background.
            buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
            ((TextView) buttons.findViewById(R.id.DBTextLeft)).setTextColor(getResources().getColor(R.color.White));

            buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    TaskFinishStartPausedCheckDialog.this.dismiss();
                    // This requires the host activity to be an ActTaskManager, or the cast fails.
                    // Action 1 is passed with the slot's stored resolution and no comment.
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


    public interface OnTaskFinishMandatoryListener {
        public void onTaskFinishMandatory();
    }

    //////////////////////////////////////////
    //TASK MANDATORY WARNING DIALOG
    //////////////////////////////////////////

    public static class TaskFinishMandatoryWarningDialog extends MomentDialogFragment {

        private OnTaskFinishMandatoryListener listener;

        public static TaskFinishMandatoryWarningDialog newInstance(OnTaskFinishMandatoryListener listener) {

            TaskFinishMandatoryWarningDialog taskFinishMandatoryWarningDialog = new TaskFinishMandatoryWarningDialog();
            taskFinishMandatoryWarningDialog.listener = listener;
            return taskFinishMandatoryWarningDialog;

        }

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
                    TaskFinishMandatoryWarningDialog.this.dismiss();
                    // The listener must be non-null here. It is only set through newInstance.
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

    public interface IOnTaskFinishListener {
        public void onTaskFinish(TaskSlot actSlot, int chosenResolutionKey, String comment);
    }

    //////////////////////////////////////////
    //ADVANCED TASK FINISH STATE CHECK DIALOG
    //////////////////////////////////////////

    public static class TaskFinishCheckDialog extends MomentDialogFragment {

        private IOnTaskFinishListener listener;
        private TaskSlot actSlot;
        private SlotStateActionListAdapter adapter;
        private boolean doWarnMin;
        private EditText myText;


        public static TaskFinishCheckDialog newInstance(IOnTaskFinishListener listener) {
            TaskFinishCheckDialog taskFinishCheckFragment = new TaskFinishCheckDialog();
            taskFinishCheckFragment.listener = listener;
            return taskFinishCheckFragment;
        }

        public void setActSlot(TaskSlot actSlot) {
            this.actSlot = actSlot;
        }

        /**
         * This flag can only be switched on. Once set, it adds the planned and recorded duration
         * rows and drops the OK highlight.
         */
        public void setDoWarnMin() {
            this.doWarnMin = true;
        }


        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), actSlot.getStringForState(getActivity(), 2) + "?", R.drawable.ic_alert_white_48dp);

            LinearLayout content = new LinearLayout(getActivity());
            content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            content.setOrientation(LinearLayout.VERTICAL);
            content.setBackgroundResource(R.color.White);
            content.setGravity(Gravity.LEFT);
            // The resolution list and comment box appear only when the task description has
            // actions for state 2. Otherwise adapter and myText stay null, and OK reports
            // resolution 0 with a null comment.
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
                // Durations are whole minutes, and integer division truncates. For example,
                // 5,430,000 ms gives 90 minutes, and 59,999 ms gives 0. Both values are cast to
                // int for getDurationString.
                long mPlannedDur = ((actSlot.getPlannedTo().getTime() - actSlot.getPlannedFrom().getTime()) / 60000);
                // Recorded time runs from the recording start to the controller clock, not the
                // device clock.
                long mRecordedDur = ((Controller.get().clock_getCurrentTimeMillis() - actSlot.getRecordingStartDate().getTime()) / 60000);
                // STATE_TIMESTRINGS holds the unit labels separated by semicolons, with "d;h;m;s"
                // as the default.
                content.addView(ViewHelpers.createExtendedListLayout(getActivity(), -1, getCustomString(R.string.TERMIN_DURATION), R.style.myTextViewStyleDark, DateHelpers.getDurationString((int) mPlannedDur, false, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")), R.style.myTextViewStyleLargeDarkBold, R.drawable.ic_timetable_blue_48dp, -1));
                content.addView(ViewHelpers.createDividerLayout(getActivity(), R.color.White, 2));
                content.addView(ViewHelpers.createExtendedListLayout(getActivity(), -1, getCustomString(R.string.TASKTIMERECORDED), R.style.myTextViewStyleDark, DateHelpers.getDurationString((int) mRecordedDur, false, PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s")), R.style.myTextViewStyleOrangeLargBold, R.drawable.ic_play_circle_blue_48dp, -1));
            }

            final LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(),
                    getCustomString(R.string.T_OK),
                    R.drawable.ic_check_circle_blue_48dp,
                    getCustomString(R.string.Menu_Later),
                    R.drawable.ic_timetable_blue_48dp);

            // OK is highlighted as the default choice only when no duration warning is shown. With
            // the warning, both buttons look neutral.
            if (!doWarnMin) {
                buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
                ((ImageView) buttons.findViewById(R.id.DBImageLeft)).setImageResource(R.drawable.ic_check_circle_white_48dp);
                ((TextView) buttons.findViewById(R.id.DBTextLeft)).setTextColor(getResources().getColor(R.color.White));
            }
            buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                public void onClick(final View view) {
                    // When a resolution is forced and choices exist, OK stays blocked while no key
                    // is chosen (-1). The dialog stays open with a toast.
                    if (actSlot.getTask().getTaskDescription().isForceResolution() && actSlot.getTask().getTaskDescription().getSlotActionByState(2).size() > 0 && adapter != null) {
                        if (adapter.getChosenKey() == -1) {
                            Toast.makeText(getActivity(), getCustomString(R.string.TASKRESOLUTIONREQUIRED), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // The dialog is dismissed only after validation has passed, so a rejected OK
                    // leaves it open.
                    TaskFinishCheckDialog.this.dismiss();
                    String comment = null;
                    int resolution = 0;
                    if (adapter != null) {
                        // If no choice is made, the resolution is 0, not -1.
                        if (adapter.getChosenKey() != -1) {
                            resolution = adapter.getChosenKey();
                        }
                        // Empty text is sent as a null comment, never as "".
                        if (myText != null && !myText.getText().toString().equals("")) {
                            comment = myText.getText().toString();
                        }
                    }
                    listener.onTaskFinish(actSlot, resolution, comment);
                }
            });
            buttons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Only inside ActFormInstance does "Later" notify the listener, with a null
                    // slot, resolution 0 and a null comment. The listener there must accept a null
                    // slot. Elsewhere the dialog just closes.
                    if (getActivity() instanceof ActFormInstance) {
                        listener.onTaskFinish(null, 0, null);
                    }
                    TaskFinishCheckDialog.this.dismiss();
                }
            });

            return ViewHelpers.generateDialogLayout(getActivity(), header, buttons, content, !getShowsDialog());

        }
    }
}
