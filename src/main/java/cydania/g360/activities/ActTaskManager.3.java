package cydania.g360.activities;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.data.task.TaskFilter;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.gui.controls.IMyGestureListener;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.FileDialogHandler;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.gui.task.CalendarViewData;
import cydania.g360.interfaces.IProjectActions;
import cydania.g360.listAdapters.TaskListAdapter;
import cydania.g360.logic.datahandler.TaskDataHandler;
import java.util.ArrayList;
import java.util.List;

/**
 * Task list screen. The header built here changes with mode, and the header controls switch
 * sorting, grouping and searching of the task slots.
 */
public class ActTaskManager extends ActMoment implements
        IMyGestureListener,
        CalendarViewData,
        PickerDialogHandler.OnTextPickedListener,
        IProjectActions,
        ResourceDialogHandler.OnResourcePickedListener,
        TaskDialogHandler.IOnTaskSlotPlannedDatePickerListener,
        TaskDialogHandler.IOnTaskSlotHeaderClickListener,
        FileDialogHandler.IOnFileActionListener {
    private TaskFilter actFilter;
    private boolean actFilterAsc;
    private List<TaskSlot> actSlots;
    /**
     * Full list that the text searches filter from. Searches only read it, so deleting or widening
     * the search text works against the whole list again.
     */
    private ArrayList<TaskSlot> clonedList;
    private boolean hasSearch;
    private boolean isSubList;
    private int mode;
    private TaskDataHandler taskHandler;
    private boolean taskListExpanded;
    private TaskListAdapter tasks;
    private boolean weekShowEarly;
    private boolean weekShowWE;
    /**
     * Selects how the header splits slots into done and to do (0 to 3, see initListHeader). It
     * starts at 0, which counts the finished slots.
     */
    private int extraTaskMode = 0;

    /**
     * Builds the list header for the current mode. Mode 1 uses the white header and returns early.
     * Every other mode uses the plain header, and its content depends on mode, actFilter and
     * extraTaskMode.
     */
    private void initListHeader() {
        if (mode == 1) {
            findViewById(R.id.taskListHeader).setVisibility(View.GONE);
            findViewById(R.id.LLTaskLIstHeaderWhite).setVisibility(View.VISIBLE);
            findViewById(R.id.TaskListHeaderLeftImageWhite).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.TaskListHeaderLeftImageWhite))
                    .setImageResource(taskListExpanded ? R.drawable.ic_chevron_double_up_blue_18dp
                            : R.drawable.ic_chevron_double_down_blue_18dp);

            findViewById(R.id.TaskListHeaderLeftImageWhite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chevron image is set from this flag above, so the list is redrawn to
                    // match the new state.
                    taskListExpanded = !taskListExpanded;

                    showDayList(false, true);
                }
            });

            int numFinished = 0;
            int numRunning = 0;

            // A slot counts as running only if it is unfinished and its client status is 1. To do
            // is what remains. For example, 10 slots with 3 finished and 2 running show 3 / 2 / 5.
            for (int i = 0; i < actSlots.size(); i++) {
                TaskSlot slot = actSlots.get(i);
                if (slot.isFinished()) {
                    numFinished++;
                } else {
                    if (slot.getClientStatus() == 1) {
                        numRunning++;
                    }
                }
            }

            ((TextView) findViewById(R.id.TaskListHeaderFinishedWhite))
                    .setText(String.valueOf(numFinished));
            ((TextView) findViewById(R.id.TaskListHeaderRunningTextWhite))
                    .setText(String.valueOf(numRunning));
            ((TextView) findViewById(R.id.TaskListHeaderToDoWhite)).setText(String
                    .valueOf(actSlots.size() - numFinished - numRunning));

            // The search field and search button are null-checked because they are not present in
            // every layout of this header.
            if (findViewById(R.id.TaskHeaderSearch) != null) {
                findViewById(R.id.TaskHeaderSearch).setVisibility(View.VISIBLE);
                EditText editText = (EditText) findViewById(R.id.editTextSearch);
                editText.setHint(getString(R.string.TFilter_Search) + "...");
                editText
                        .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_blue_36dp, 0, 0, 0);

                editText.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Clearing the text restores the unfiltered list. Any other text filters
                        // clonedList, not the current actSlots, so each keystroke searches the
                        // full list.
                        if (s.length() == 0) {
                            showDayList(true, true);
                        } else {
                            List<TaskSlot> result = new ArrayList<TaskSlot>();
                            for (TaskSlot slot : clonedList) {
                                if (slot.search(s.toString())) {
                                    result.add(slot);
                                }
                            }

                            // actSlots is replaced before the groups are rebuilt and the list is
                            // redrawn. The groups must match the slots that get shown.
                            actSlots = result;
                            taskHandler.initTaskSlotGroups(actSlots);
                            showDayList(false, true);
                        }
                    }

                });
            }

            if (findViewById(R.id.TaskListHeaderSearchButton) != null) {
                findViewById(R.id.TaskListHeaderSearchButton).setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // While a search is active, the menu offers a new search or
                                // removing the filter. Otherwise the text picker opens directly.
                                if (hasSearch) {
                                    showSearchMenu(v);
                                } else {
                                    showSearchTextPicker();
                                }
                            }
                        });
            }

            findViewById(R.id.TaskListHeaderSortButton).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showSortMenu(v);
                        }
                    });

            findViewById(R.id.TaskListHeaderGroupButton).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showGroupMenu(v);
                        }
                    });
            return;
        }

        findViewById(R.id.taskListHeader).setVisibility(View.VISIBLE);
        findViewById(R.id.LLTaskLIstHeaderWhite).setVisibility(View.GONE);
        findViewById(R.id.LLHeaderWeekShowEarly).setVisibility(View.GONE);

        // Mode 1 has already returned above, so this branch covers every mode except 4, 5, 8, 9
        // and 11. Of these, only mode 2 sets any content here.
        if (mode != 1 && mode != 4 && mode != 8 && mode != 9 && mode != 5 && mode != 11) {
            if (mode == 2) {
                findViewById(R.id.taskListHeader).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.TaskListHeaderToDo))
                        .setText(String.valueOf(taskHandler.getNumTasksForCurrentPeriod()));
                ((TextView) findViewById(R.id.TaskListHeaderFinished))
                        .setText(String.valueOf(taskHandler.getPeriodFinished()));
                ((TextView) findViewById(R.id.TaskListHeaderText))
                        .setText(getCustomString(R.string.Menu_TaskSimple) + ": "
                                + taskHandler.getNumTasksForCurrentPeriod());
                // The period view shows no sort direction, so both arrows are hidden.
                findViewById(R.id.taskListHeaderASC).setVisibility(View.GONE);
                findViewById(R.id.taskListHeaderDESC).setVisibility(View.GONE);

                // The early hours and weekend checkboxes apply only to the calendar week view.
                // Each change stores the flag and redraws the week.
                if (isCalendarWeekView()) {
                    findViewById(R.id.LLHeaderWeekShowEarly).setVisibility(View.VISIBLE);

                    ((CheckBox) findViewById(R.id.HeaderWeekShowEarlyCheckbox))
                            .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(CompoundButton buttonView,
                                                             boolean isChecked) {
                                    weekShowEarly = isChecked;
                                    showWeek(true);
                                }
                            });

                    ((CheckBox) findViewById(R.id.HeaderWeekShowWeekEndCheckbox))
                            .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(CompoundButton buttonView,
                                                             boolean isChecked) {
                                    weekShowWE = isChecked;
                                    showWeek(true);
                                }
                            });
                } else {
                    findViewById(R.id.LLHeaderWeekShowEarly).setVisibility(View.GONE);
                }
            }
        } else {
            findViewById(R.id.taskListHeader).setVisibility(View.VISIBLE);
            String label = "";
            // A filter of type 3, or no filter at all, shows the generic filter label instead of
            // the filter's short label.
            if (actFilter != null && actFilter.getType() != 3) {
                label += actFilter.getShortLabel();
            } else {
                label += getCustomString(R.string.T_Filter);
            }
            // Modes 8 and 9 always label the header with their sort order, whatever the filter.
            if (mode == 8) {
                label = getCustomString(R.string.T_SortReceived);
            } else if (mode == 9) {
                label = getCustomString(R.string.T_SortLastChange);
            }

            // The sort switch on the header text is offered only when this preference is enabled.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                    "TASK_SAVE_RECEIVED_INFO", false)) {
                TextView receivedView = (TextView) findViewById(R.id.TaskListHeaderText);
                receivedView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if ((!isSubList && mode != 2)) {

                            QuickActionBar bar = new QuickActionBar(ActTaskManager.this);
                            QuickAction sortPrio = new QuickAction("id:prio",
                                    getCustomString(R.string.T_SortPriority));
                            sortPrio.setShowSeperator(false);
                            bar.addQuickAction(sortPrio);

                            QuickAction sortReceived = new QuickAction("id:time",
                                    getCustomString(R.string.T_SortReceived));
                            sortReceived.setShowSeperator(false);
                            bar.addQuickAction(sortReceived);

                            QuickAction sortChanged = new QuickAction("id:change",
                                    getCustomString(R.string.T_SortLastChange));
                            sortChanged.setShowSeperator(true);

                            bar.addQuickAction(sortChanged);
                            bar
                                    .setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

                                        @Override
                                        public void onQuickActionClicked(QuickActionWidget widget,
                                                                         int position) {
                                            String itemId = widget.getQuickAction(position).getId();
                                            if (itemId.equals("id:prio")) {
                                                // Choosing the order that is already active does
                                                // nothing. Changing it resets the direction to
                                                // descending and rebuilds the task handler for the
                                                // new mode.
                                                if (mode != 1) {
                                                    actFilterAsc = false;
                                                    mode = 1;
                                                    initTaskHandler();
                                                }
                                            } else if (itemId.equals("id:time")) {
                                                if (mode != 8) {
                                                    actFilterAsc = false;
                                                    mode = 8;
                                                    initTaskHandler();
                                                }
                                            } else if (itemId.equals("id:change")) {
                                                if (mode != 9) {
                                                    actFilterAsc = false;
                                                    mode = 9;
                                                    initTaskHandler();
                                                }
                                            }
                                        }
                                    });

                            bar.show(v);
                            ((MomentApp) getApplication()).setCurrentQuickAction(bar);
                        }
                    }
                });
            }

            ((TextView) findViewById(R.id.TaskListHeaderText)).setText(label);

            findViewById(R.id.llTaskHeaderImages).setVisibility(View.VISIBLE);
            findViewById(R.id.TaskListHeaderText).setVisibility(View.VISIBLE);

            // Only the arrow matching actFilterAsc is visible. Sub lists ignore the click.
            if (actFilterAsc) {
                findViewById(R.id.taskListHeaderDESC).setVisibility(View.GONE);
                findViewById(R.id.taskListHeaderASC).setVisibility(View.VISIBLE);
                findViewById(R.id.taskListHeaderASC).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!isSubList) {
                                    sortAllListElements(actFilter, false);
                                }
                            }
                        });
            } else {
                findViewById(R.id.taskListHeaderASC).setVisibility(View.GONE);
                findViewById(R.id.taskListHeaderDESC).setVisibility(View.VISIBLE);
                findViewById(R.id.taskListHeaderDESC).setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (!isSubList) {
                                    sortAllListElements(actFilter, false);
                                }
                            }
                        });
            }

            int todo = 0;
            int done = 0;

            // the counts depend on the active task state filter
            if (extraTaskMode == 0) {
                int c = 0;
                for (TaskSlot slot : actSlots) {
                    if (slot.isFinished()) {
                        c++;
                    }
                }

                done = c;
                todo = actSlots.size() - c;
            } else if (extraTaskMode == 1) {
                done = 0;
                todo = actSlots.size();
            } else if (extraTaskMode == 2) {
                done = actSlots.size();
                todo = 0;
            } else if (extraTaskMode == 3) {
                int c = 0;
                for (TaskSlot slot : actSlots) {
                    if (!slot.isFinished()) {
                        c++;
                    }
                }

                todo = c;
                done = actSlots.size() - c;
            }

            ((TextView) findViewById(R.id.TaskListHeaderFinished)).setText(String
                    .valueOf(done));
            ((TextView) findViewById(R.id.TaskListHeaderToDo)).setText(String
                    .valueOf(todo));
        }

        // Mode 10 takes the first branch above, which sets nothing for it, so its counts and
        // search field are set here.
        if (mode == 10) {
            findViewById(R.id.llTaskHeaderImages).setVisibility(View.GONE);

            findViewById(R.id.LLTaskListHeaderState).setVisibility(View.VISIBLE);
            int done = 0;
            for (TaskSlot slot : actSlots) {
                if (slot.isFinished()) {
                    done++;
                }
            }

            ((TextView) findViewById(R.id.TaskListHeaderFinished)).setText(String
                    .valueOf(done));
            ((TextView) findViewById(R.id.TaskListHeaderToDo)).setText(String
                    .valueOf(actSlots.size() - done));

            findViewById(R.id.TaskHeaderSearch).setVisibility(View.VISIBLE);
            findViewById(R.id.LLEditTextBlockButton).setVisibility(View.GONE);
            final EditText editText = (EditText) findViewById(R.id.editTextSearch);
            editText.setHint(getString(R.string.TFilter_Search) + "...");
            editText.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_magnify_blue_36dp, 0, 0, 0);

            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Unlike the day list search, this one filters inside the adapter and leaves
                    // actSlots unchanged. Clearing the text reloads all tasks in mode 10.
                    if (s.length() == 0) {
                        showAllTasks(true, 10);
                    } else {
                        tasks.search(clonedList, s.toString());
                    }
                }

            });
        }

        if (mode == 1 && !isSubList && extraTaskMode == 0) {
            findViewById(R.id.taskListHeaderSearch).setVisibility(View.VISIBLE);

            findViewById(R.id.taskListHeaderSearch).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDialog(8);
                        }
                    });
        } else {
            findViewById(R.id.taskListHeaderSearch).setVisibility(View.GONE);
        }
    }


    /**
     * Search menu shown while a search is active. Item "0" starts a new search, and item "1" drops
     * the filter by redrawing the unfiltered list.
     */
    private void showSearchMenu(View view) {
        QuickActionBar bar = new QuickActionBar(this);
        bar.setViewMode(1);

        bar.addQuickAction(new QuickAction("0",
                getCustomString(R.string.Menu_SEARCH)));

        bar.addQuickAction(new QuickAction("1",
                getCustomString(R.string.FILTER_REMOVE)));

        bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {

                if (widget.getQuickAction(position).getId().equals("0")) {
                    showSearchTextPicker();
                } else if (widget.getQuickAction(position).getId().equals("1")) {
                    showDayList(true, false);
                }
            }
        });

        bar.show(view);
    }

    /**
     * Opens a text picker and filters clonedList by the picked text. hasSearch is set only after
     * the filtered list is shown, so the next tap on the search button opens the search menu.
     */
    private void showSearchTextPicker() {
        PickerDialogHandler.TextPickerDialog searchPickerDialog = PickerDialogHandler.TextPickerDialog.newInstance(new PickerDialogHandler.OnAdvancedTextPickedListener() {

            @Override
            public void onTextPicked(String text) {
                List<TaskSlot> result = new ArrayList<TaskSlot>();
                for (TaskSlot slot : clonedList) {
                    if (slot.search(text)) {
                        result.add(slot);
                    }
                }

                actSlots = result;
                taskHandler.initTaskSlotGroups(actSlots);
                showDayList(false, true);
                hasSearch = true;

            }

            @Override
            public void onTextDismissed() {
            }

            @Override
            public void afterTextChanged(String text) {
            }
        });

        searchPickerDialog.setHeaderText(getCustomString(R.string.Menu_SEARCH));
        showDialogFragment(searchPickerDialog, "search");
    }

    /**
     * Group menu. The first item is a title that cannot be clicked. The project and place items
     * appear only when some task has a project or a place.
     */
    private void showGroupMenu(View view) {
        QuickActionBar bar = new QuickActionBar(this);
        bar.setViewMode(1);

        QuickAction group = new QuickAction("INFO",
                getCustomString(R.string.MENU_GROUP));
        group.setClickable(false);
        group.setShowSeperator(true);
        bar.addQuickAction(group);

        bar.addQuickAction(new QuickAction("0", getCustomString(R.string.CLIENTSTATE)));

        bar.addQuickAction(new QuickAction("1", getCustomString(R.string.TASKTYP)));

        if (taskHandler.hasTasksWithProjects()) {
            bar.addQuickAction(new QuickAction("2", getCustomString(R.string.OVPROJECT_CHOOSE)));
        }

        if (taskHandler.hasTasksWithPlaces()) {
            bar.addQuickAction(new QuickAction("4", getCustomString(R.string.RESOURCETYPE_PLACE)));
        }

        bar.addQuickAction(new QuickAction("3", getCustomString(R.string.T_address)));

        bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {
                String id = widget.getQuickAction(position).getId();
                // The menu ids are not the group modes: "3" (address) maps to 4 and "4" (place)
                // maps to 6.
                if (id.equals("0")) {// state
                    taskHandler.setGroupMode(1);
                } else if (id.equals("1")) {// type
                    taskHandler.setGroupMode(2);
                } else if (id.equals("2")) {// project
                    taskHandler.setGroupMode(3);
                } else if (id.equals("3")) {// address
                    taskHandler.setGroupMode(4);
                } else if (id.equals("4")) {// place
                    taskHandler.setGroupMode(6);
                }

                // Redrawn after every choice so the list is regrouped at once.
                showDayList(true, true);
            }
        });

        bar.show(view);
    }

    /**
     * Sort menu with the same non-clickable title item as the group menu. The project item appears
     * only when some task has a project.
     */
    private void showSortMenu(View view) {
        QuickActionBar bar = new QuickActionBar(this);
        bar.setViewMode(1);

        QuickAction sort = new QuickAction("INFO",
                getCustomString(R.string.Menu_Sort));
        sort.setClickable(false);
        sort.setShowSeperator(true);
        bar.addQuickAction(sort);

        bar.addQuickAction(new QuickAction("0", getCustomString(R.string.CLIENTSTATE)));

        bar.addQuickAction(new QuickAction("4", getCustomString(R.string.DATUM)));

        bar.addQuickAction(new QuickAction("1", getCustomString(R.string.TASKTYP)));

        if (taskHandler.hasTasksWithProjects()) {
            bar.addQuickAction(new QuickAction("2", getCustomString(R.string.OVPROJECT_CHOOSE)));
        }

        bar.addQuickAction(new QuickAction("3", getCustomString(R.string.T_address)));

        bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {
                String id = widget.getQuickAction(position).getId();
                // The menu ids are not the sort modes: state 0 maps to 1, date "4" maps to 0, type
                // "1" to 4, project "2" to 5 and address "3" to 3.
                if (id.equals("0")) {// state
                    taskHandler.setSortMode(1);
                } else if (id.equals("1")) {// type
                    taskHandler.setSortMode(4);
                } else if (id.equals("2")) {// project
                    taskHandler.setSortMode(5);
                } else if (id.equals("3")) {// address
                    taskHandler.setSortMode(3);
                } else if (id.equals("4")) {// date
                    taskHandler.setSortMode(0);
                }

                showDayList(true, true);
            }
        });

        bar.show(view);
    }

}
