package cydania.g360.activities;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.RectF;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.data.absence.Absence;
import cydania.g360.data.absence.Holiday;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.task.FilterReference;
import cydania.g360.data.task.TaskFilter;
import cydania.g360.data.task.TaskGroup;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.gui.controls.IMyGestureListener;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.controls.WeekView;
import cydania.g360.gui.controls.WeekViewEvent;
import cydania.g360.gui.dialog.FileDialogHandler;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.gui.task.CalendarViewData;
import cydania.g360.gui.task.TaskGuiRenderer;
import cydania.g360.interfaces.IProjectActions;
import cydania.g360.listAdapters.TaskGroupListAdapter;
import cydania.g360.listAdapters.TaskSlotExpandableAdapter;
import cydania.g360.listAdapters.TaskWeekAdapter;
import cydania.g360.logic.datahandler.AbsenceDataHandler;
import cydania.g360.logic.datahandler.FilterHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.util.CollectionHelper;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.dualClient.Controller;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * @name: ActTaskManager
 * @function: TaskManager activity
 *
 * This activity is used to show task elements from data handler TaskDataHandler.
 * Various calendar modes can be derived from here.
 *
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

    private ExpandableListView expandableListView;
    private TaskSlotExpandableAdapter expandableTasks;
    private int mode;   // 1=day list, 2=week, 4=task groups
    private int actScrollPosition;

    private TaskGuiRenderer taskGuiHandler;
    private TaskDataHandler taskHandler;
    private ListView taskListView;
    private List<Date> periodDates;
    private List<TaskSlot> actSlots;
    private List<TaskGroup> actGroups;
    private boolean isSubList;
    private boolean taskListExpanded;
    private TaskGroup actGroup;
    private TaskFilter actFilter;
    private boolean weekShowEarly;
    private boolean weekShowWE;
    private WeekView weekView;

    private ArrayList<TaskSlot> clonedList;
    private int extraTaskMode = 0;

    /**
     * Shows the current day's slots, or a task group's slots, as an expandable list (mode 1). With
     * preLoadTasks false, actSlots must already be set and non-null, because its size is read
     * below without reloading.
     */
    private void showDayList(boolean preLoadTasks, boolean expandIfSublist) {

        mode = 1;
        super.setNavigationClickView(findViewById(R.id.TaskHeaderButtonMenu));

        findViewById(R.id.LLTaskList).setVisibility(View.VISIBLE);
        findViewById(R.id.taskList).setVisibility(View.GONE);

        if (preLoadTasks) {
            actSlots = taskHandler.getAllLoadedTaskSlotsForCurrentDayWithFilter();
            for (TaskSlot slot : actSlots) {
                 // Every slot gets the handler's sort mode first, so the natural ordering used by
                 // Collections.sort follows that mode.
                 slot.setCompareMode(taskHandler.getSortMode());
            }
            Collections.sort(actSlots);
            // A separate list with the same slot objects, in the sorted order.
            clonedList = new ArrayList<TaskSlot>();
            for (TaskSlot slot : actSlots) {
                clonedList.add(slot);
            }
            // The groups are built from the sorted list, and the adapter below reads them through
            // getGroups().
            taskHandler.initTaskSlotGroups(actSlots);
        }

        if (actSlots.size() > 0) {

            findViewById(R.id.LLTaskBodyInfo).setVisibility(View.GONE);
            taskGuiHandler.setActionClickListener(null);

            expandableTasks = new TaskSlotExpandableAdapter(
                    this,
                    taskHandler.getGroups(),
                    taskGuiHandler, taskHandler.getDate());

            expandableListView = (ExpandableListView) findViewById(R.id.expandableTaskList);
            expandableListView.setAdapter(expandableTasks);

            for (int i = 0; i < taskHandler.getGroups().size(); i++) {
                expandableListView.expandGroup(i);
            }

            expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {

                    // The tapped child becomes the handler's active slot, even for an absence.
                    taskHandler.setActTaskSlot(expandableTasks.getChild(groupPosition, childPosition));
                    // Absence slots open no task menu.
                    if (!taskHandler.getActTaskSlot().isAbsence())
                        showTaskMenu(view, false);

                    // Returning false leaves the click unconsumed.
                    return false;
                }
            });

            // This loop sets the final expansion state from taskListExpanded.
            for (int i = 0; i < expandableTasks.getGroupCount(); i++) {
                if (taskListExpanded)
                    expandableListView.expandGroup(i);
                else
                    expandableListView.collapseGroup(i);
            }

            expandableListView.setVisibility(View.VISIBLE);

            // A saved scroll position is applied once and then reset to 0, so a later redraw does
            // not jump again.
            if (actScrollPosition != 0) {
                taskListView.smoothScrollToPosition(actScrollPosition);
                actScrollPosition = 0;
            }
        } else {
            ((TextView) findViewById(R.id.TaskBodyText)).setText(getCustomString(R.string.T_noTask));
            findViewById(R.id.LLTaskBodyInfo).setVisibility(View.VISIBLE);
            findViewById(R.id.expandableTaskList).setVisibility(View.GONE);
        }

        // An empty or null slot list counts as 0.
        String taskCount = getCustomString(R.string.Menu_TaskSimple) + ": " + (CollectionHelper.isEmpty(actSlots) ? 0 : actSlots.size());

        initHeader(true, true, DateHelpers.getDateFromTime(taskHandler.getDate().getTime(), 2, this), taskCount);
        findViewById(R.id.LLHeader).setVisibility(View.VISIBLE);

        ((MomentApp) getApplication()).setActDate(taskHandler.getDate());

        initListHeader();
        initDrawerLayout();
    }


    /**
     * The details dialog gets its own renderer rather than sharing taskGuiHandler.
     */
    private void showTaskDetails(TaskSlot task) {
        TaskDialogHandler.TaskDetailsDialog taskDetails = TaskDialogHandler.TaskDetailsDialog.newInstance();
        taskDetails.setGuiHandler(new TaskGuiRenderer(this, null, getLayoutInflater()));
        taskDetails.setActSlot(task);
        showDialogFragment(taskDetails, "taskdetails");
    }

    /**
     * Lists the task groups (mode 4). A null or empty list shows a no-data message instead of the
     * list.
     */
    private void showTaskGroups(List<TaskGroup> groups) {

        mode = 4;
        findViewById(R.id.LLTaskList).setVisibility(View.VISIBLE);
        actGroups = groups;
        extraTaskMode = 0;

        if (groups == null || groups.size() == 0) {
            ((TextView) findViewById(R.id.TaskBodyText)).setText(getCustomString(R.string.T_TaskNoData));
            findViewById(R.id.LLTaskBodyInfo).setVisibility(View.VISIBLE);
            findViewById(R.id.taskList).setVisibility(View.GONE);
            findViewById(R.id.taskList).setVisibility(View.GONE);
        } else {
            TaskGroupListAdapter adapter = new TaskGroupListAdapter(this, R.layout.task_element, groups, taskGuiHandler);
            findViewById(R.id.LLTaskBodyInfo).setVisibility(View.GONE);

            taskListView = (ListView) findViewById(R.id.taskList);
            taskListView.setAdapter(adapter);

            taskListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Tapping a group switches to the day list restricted to that group's
                    // elements, without reloading from the handler.
                    isSubList = true;
                    // The position indexes actGroups, which is the same list the adapter shows.
                    actGroup = actGroups.get(position);
                    actSlots = actGroup.getGroupElements();
                    showDayList(false, true);
                }
            });
            taskListView.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.MonthCalendar).setVisibility(View.GONE);

        // With an active slot, the header pairs the first group's filter label with that slot's
        // task attribute. The attribute is named by the first filter of actFilter, so actFilter
        // must be non-null and its first filter must be a FilterReference.
        if (actGroups != null && actGroups.size() > 0) {
            if (taskHandler.getActTaskSlot() != null) {
                initHeader(true, false, actGroups.get(0).getFilter().getShortLabel() + ": ",
                        taskHandler.getActTaskSlot().getTask().getTaskAttribute(((FilterReference) actFilter.getFilters().get(0)).getRefernce()).getValue());
            } else {
                initHeader(true, true, DateHelpers.getDateFromTime(taskHandler.getDate().getTime(),
                        2, this), "Gruppen fuer " + actGroups.get(0).getFilter().getShortLabel() + ": " + groups.size());
            }
        } else
            initHeader(true, true, DateHelpers.getDateFromTime(taskHandler.getDate().getTime(),
                    2, this), "keine Auftrage");

        initListHeader();
    }

    /**
     * The hour-grid week calendar is used on large screens or in landscape. Otherwise the week is
     * shown as a list of days.
     */
    private boolean isCalendarWeekView() {
        return (((MomentApp) getApplication()).isLargeScreen() || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }


    /**
     * Sets up the hour grid once. startDate becomes the grid's today, weeks start on Monday, and 5
     * or 7 days are shown.
     */
    private void initWeekView(Date startDate) {
        weekView = (WeekView) findViewById(R.id.taskWeekView);

        // Supply the events of the displayed month.
        weekView.setMonthChangeListener(new WeekView.MonthChangeListener() {
            @Override
            public List<WeekViewEvent> onMonthChange(int newYear, int newMonth) {
                List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();

                // Events come from the slots already loaded for the current mode with the active
                // filter.
                List<TaskSlot> slots = taskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter();

                if (slots != null) {

                    // The customer and cost-resource filters receive this copy, not the handler's
                    // own list.
                    List<TaskSlot> filtered = new ArrayList<TaskSlot>();
                    for (TaskSlot slot : slots) {
                        filtered.add(slot);
                    }

                    if (FilterHandler.getInstance().getFilterCustomer() != null) {
                        filtered = taskHandler.filterCustomerTaskSlots(filtered);
                    }

                    if (FilterHandler.getInstance().getFilterCostResource() != null) {
                        filtered = taskHandler.filterCostResourceTaskSlots(filtered);
                    }

                    // A filter may return null or an empty list; then only absences and holidays
                    // are shown.
                    if (filtered != null && filtered.size() > 0) {

                        for (TaskSlot slot : filtered) {
                            Calendar calFrom = Calendar.getInstance();
                            calFrom.setTime(slot.getPlannedFrom());

                            Calendar calTo = Calendar.getInstance();
                            calTo.setTime(slot.getPlannedTo());

                            // Each TaskSlot is itself the grid event. It spans its planned range
                            // and is named after its cost resource, or the task's foreign key when
                            // there is none.
                            slot.setStartTime(calFrom);
                            slot.setEndTime(calTo);

                            Resource costResource = slot.getCost_resource();

                            if (costResource != null) {

                                slot.setName(costResource.getName());
                            } else
                                slot.setName(slot.getTask().getForeignKey());

                            // Client status 0, 1 and 2 get their own colours, and any other value
                            // is blue.
                            switch (slot.getClientStatus()) {
                                case 0:
                                    slot.setColor(getResources().getColor(R.color.mainColor));
                                    break;
                                case 1:
                                    slot.setColor(getResources().getColor(R.color.Orange));
                                    break;
                                case 2:
                                    slot.setColor(getResources().getColor(R.color.Green));
                                    break;
                                default:
                                    slot.setColor(getResources().getColor(R.color.Blue));
                                    break;
                            }

                            events.add(slot);
                        }
                    }
                }

                // Absences and holidays are appended to the same event list after the task slots.
                List<Absence> absenceList = AbsenceDataHandler.getInstance().getAbsenceList();
                if (absenceList != null) {
                    AbsenceDataHandler.getInstance().createAbsenceWeekCalendarObjects(ActTaskManager.this, absenceList, events);
                }

                List<Holiday> holidayList = AbsenceDataHandler.getInstance().getHolidayList();
                if (holidayList != null) {
                    AbsenceDataHandler.getInstance().createHolidayWeekCalendarOBjects(ActTaskManager.this, holidayList, events);
                }

                return events;
            }
        });

        // Hours before 7 are hidden unless weekShowEarly is set.
        weekView.setDayStartingHour(weekShowEarly ? 0 : 7);

        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(startDate);

        weekView.setToday(cal);

        weekView.setFirstDayOfWeek(Calendar.MONDAY);
        weekView.setNumberOfVisibleDays(weekShowWE ? 7 : 5);
        int hourHeight = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? 60 : 50;
        // 60 dp per hour in portrait and 50 dp otherwise, converted with the system density. For
        // example, density 2.0 in portrait gives 120 px.
        weekView.setHourHeight((int) (hourHeight * Resources.getSystem().getDisplayMetrics().density));
    }

    /**
     * Shows the week containing the handler's date (mode 2), either as a list of days or as the
     * hour grid.
     */
    private void showWeek(boolean isFirstTime) {

        super.setNavigationClickView(findViewById(R.id.TaskHeaderButtonMenu));
        mode = 2;
        extraTaskMode = 0;
        if (isSubList)
            isSubList = false;

        periodDates = DateHelpers.calculateCalendarWeek(taskHandler.getDate());

        if (!isCalendarWeekView()) {

            findViewById(R.id.LLTaskList).setVisibility(View.VISIBLE);
            findViewById(R.id.LLWeekCalendar).setVisibility(View.GONE);
            findViewById(R.id.LLTaskBodyInfo).setVisibility(View.GONE);
            findViewById(R.id.taskListHeader).setVisibility(View.GONE);
            findViewById(R.id.MonthCalendar).setVisibility(View.GONE);

            // The week is reloaded and the adapter rebuilt only on the first call, or when the
            // handler's period mode is not the week mode (1) loaded below. Otherwise the existing
            // adapter is kept.
            if (isFirstTime || taskHandler.getPeriodMode() != 1) {

                // load the task slots of the displayed week
                taskHandler.initTaskSlotsForPeriod(periodDates, 1);

                TaskWeekAdapter adapter = new TaskWeekAdapter(this, R.layout.task_weekelement, periodDates);

                taskListView = (ListView) findViewById(R.id.taskList);
                taskListView.setAdapter(adapter);

                taskListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Only days whose status view is visible can be opened; that day becomes
                        // the handler's date, and its slots are reloaded.
                        if (view.findViewById(R.id.LLTWStatus).getVisibility() == View.VISIBLE) {
                            taskHandler.setDate(periodDates.get(position));
                            showDayList(true, true);
                        }
                    }
                });
            }

            taskListView.setVisibility(View.VISIBLE);
        } else {

            findViewById(R.id.LLWeekCalendar).setVisibility(View.VISIBLE);
            findViewById(R.id.taskList).setVisibility(View.GONE);
            findViewById(R.id.LLTaskBodyInfo).setVisibility(View.GONE);
            findViewById(R.id.taskListHeader).setVisibility(View.GONE);
            findViewById(R.id.MonthCalendar).setVisibility(View.GONE);

            // The grid path always reloads the week's slots.
            taskHandler.initTaskSlotsForPeriod(periodDates, 1);

            Calendar weekStart = GregorianCalendar.getInstance();
            weekStart.setTime(periodDates.get(0));

            // The grid's listener and settings are set only on the first call and are reused
            // afterwards.
            if (isFirstTime) initWeekView(weekStart.getTime());

            weekView.setWeekEvents(taskHandler.getWeekCalendarEvents(periodDates));
            weekView.invalidate();

            weekView.setOnEventClickListener(new WeekView.EventClickListener() {
                @Override
                public void onEventClick(WeekViewEvent clickedEvent, RectF eventRect) {
                    if (clickedEvent instanceof TaskSlot) {
                        taskHandler.setActTaskSlot((TaskSlot) clickedEvent);
                        showTaskMenu(findViewById(R.id.taskList), true).show(eventRect, weekView);
                    }
                }

                @Override
                public void onEmptyCellClick(WeekView.EmptyRect emptyRect) {

                    Calendar cal = Calendar.getInstance();
                    cal.setTime(emptyRect.day.getTime());
                    cal.set(Calendar.HOUR_OF_DAY, emptyRect.hourOfday);

                    // The clicked cell's time, held as a final value so the quick-action listener
                    // below can pass it on.
                    final long resValue = cal.getTime().getTime();

                    // New tasks are allowed when the preference is unset.
                    final boolean allowed = PreferenceHelper.getBoolean(ActTaskManager.this, "ALLOW_NEW_TASK", true);

                    if (allowed) {
                        Date date = cal.getTime();
                        long now = Controller.get().clock_getCurrentTimeMillis();
                        long todayStart = DateHelpers.getDayStartDate(now);

                        // Cells before the start of today, by the controller clock, open no bar.
                        // Earlier hours of today still do.
                        if (!date.before(new Date(todayStart))) {
                            final QuickActionBar bar = new QuickActionBar(ActTaskManager.this);

                            // Portrait uses view mode 1; other orientations use the alternate
                            // layout with mode 4.
                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                                bar.setViewMode(1);
                            else {
                                bar.setAlternateContentView(R.layout.quick_action_bar2);
                                bar.setViewMode(4);
                            }

                            String label = DateHelpers.getDateTimeSimpleFromTime(cal.getTime().getTime(), ActTaskManager.this);

                            // The first entry only shows the cell's date and time and is not
                            // clickable.
                            QuickAction mQuickAction = new QuickAction(ActTaskManager.this, "id:label", R.drawable.ic_calendar_today_blue_48dp, label);
                            mQuickAction.setShowSeperator(true);
                            mQuickAction.setClickable(false);
                            bar.addQuickAction(mQuickAction);

                            label = getCustomString(R.string.TASKCREATENEW);
                            mQuickAction = new QuickAction(ActTaskManager.this, "id:edit", R.drawable.ic_calendar_plus_blue_48dp, label);
                            mQuickAction.setShowSeperator(true);
                            bar.addQuickAction(mQuickAction);

                            label = getCustomString(R.string.Menu_Back);
                            mQuickAction = new QuickAction(ActTaskManager.this, "id:back", R.drawable.ic_arrow_left_bold_circle_blue_48dp, label);
                            mQuickAction.setShowSeperator(false);
                            bar.addQuickAction(mQuickAction);

                            bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
                                @Override
                                public void onQuickActionClicked(QuickActionWidget widget, int position) {
                                    // Only the edit action does anything here.
                                    if (widget.getQuickAction(position).getId().equals("id:edit")) {
                                        handleNewTaskClick(resValue);
                                    }
                                }});

                            bar.show(emptyRect.rectF, weekView);
                        }
                    }
                }
            });
        }

        // The week number is taken from the first date of the week. The header needs periodDates
        // to be non-empty.
        String menuTitle = getCustomString(R.string.T_KW) + " "
                + String.valueOf(DateHelpers.getKWfromTime(periodDates.get(0).getTime()));

        initHeader(true, true, menuTitle, DateHelpers.getKWString(periodDates.get(0), periodDates.get(periodDates.size() - 1)));

        initListHeader();

        ((MomentApp) getApplication()).setActDate(taskHandler.getDate());

        TextView customerView = (TextView) findViewById(R.id.tvUserState);
        // A mobile login resource must exist here, because its name is read without a null check.
        customerView.setText(ResourceDataHandler.getInstance().getMobileLoginResource().getName());

        initDrawerLayout();
    }

}
