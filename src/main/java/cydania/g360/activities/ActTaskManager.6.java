package cydania.g360.activities;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.data.absence.Absence;
import cydania.g360.data.absence.Holiday;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.task.Tour;
import cydania.g360.gui.controls.IMyGestureListener;
import cydania.g360.gui.dialog.FileDialogHandler;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.gui.task.CalendarAdapter;
import cydania.g360.gui.task.CalendarViewData;
import cydania.g360.gui.task.MonthCalendar;
import cydania.g360.gui.task.TaskGuiRenderer;
import cydania.g360.interfaces.IProjectActions;
import cydania.g360.listAdapters.TaskExpandableAdapter;
import cydania.g360.listAdapters.TaskListAdapter;
import cydania.g360.logic.datahandler.AbsenceDataHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.util.DateHelpers;

import dravaria.android.aMobis.dualClient.Controller;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

public class ActTaskManager extends ActMoment implements IMyGestureListener,
		CalendarViewData, PickerDialogHandler.OnTextPickedListener,
		IProjectActions,
		ResourceDialogHandler.OnResourcePickedListener,
		TaskDialogHandler.IOnTaskSlotPlannedDatePickerListener,
		TaskDialogHandler.IOnTaskSlotHeaderClickListener,
		FileDialogHandler.IOnFileActionListener
{

	private int mode;
	private int viewMode;
	private int extraTaskMode = 0;

	private boolean isSubList;
	private UUID tour_oid;
	private Tour actTour;
	private List<TaskSlot> actSlots;
	private ListView taskListView;
	private ExpandableListView expandableListView;
	private TaskListAdapter tasks;
	private ArrayList<TaskSlot> clonedList;
	private TaskGuiRenderer taskGuiHandler;
	private TaskDataHandler taskHandler;
	private MonthCalendar monthCalendar;
	private Date actTourDate;


	private List<Date> periodDates;

	private boolean actFilterAsc;

	/**
	 * Switches to calendar mode, hiding the list views and headers; the calendar is rebuilt only
	 * when forced, when none exists yet or when another period mode is loaded.
	 */
	private void showCalendar(boolean forceReload)
	{
		// calendar mode
		mode = 3;

		findViewById(R.id.LLTaskList).setVisibility(View.VISIBLE);

		if (taskListView != null)
			taskListView.setVisibility(View.GONE);
		
		if (expandableListView != null)
			expandableListView.setVisibility(View.GONE);

		findViewById(R.id.LLTaskBodyInfo).setVisibility(View.GONE);
		extraTaskMode = 0;

		if (isSubList)

			isSubList = false;

		findViewById(R.id.taskListHeader).setVisibility(View.GONE);
		findViewById(R.id.LLTaskLIstHeaderWhite).setVisibility(View.GONE);
		findViewById(R.id.LLHeader).setVisibility(View.GONE);

		LinearLayout llCalendar = (LinearLayout) findViewById(R.id.MonthCalendar);

		// rebuild the calendar unless a month period is already loaded
		if (monthCalendar == null || forceReload || taskHandler.getPeriodMode() != 2)
		{
			periodDates = taskHandler.calculateMonthPeriod();

			// Loads the slots with period mode 2, the same value the check above uses to skip
			// rebuilding on the next call.
			taskHandler.initTaskSlotsForPeriod(periodDates, 2);
			
			Calendar cal = Calendar.getInstance();
			// The first period date decides which month and year the adapter shows, so the period
			// list must not be empty.
			cal.setTime(periodDates.get(0));

			monthCalendar = new MonthCalendar(this, llCalendar);

			CalendarAdapter calendarAdapter = new CalendarAdapter(this, this,
					R.layout.calendar_element, cal.get(Calendar.MONTH),
					cal.get(Calendar.YEAR));


			monthCalendar.setCalendarAdapter(calendarAdapter);
			
			monthCalendar.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id)
				{
					if (view.findViewById(R.id.day) != null)
					{
						TextView dayView = (TextView) view.findViewById(R.id.day);
						Calendar c = Calendar.getInstance();
						Object obj = view.getTag();
						String s = "";
						if (obj != null && obj instanceof String)
							s = (String) obj;
						int year = monthCalendar.getYear();
						int month = monthCalendar.getMonth();

						// Cells tagged "next" or "last" belong to the neighbouring month; Calendar
						// months run 0..11, so December "next" gives January of the following
						// year.
						if (s.equals("next"))
						{
							month++;
							if (month > 11)
							{
								year += 1;
								month = 0;
							}
						}
						else if (s.equals("last"))
						{
							month--;
							if (month < 0)
							{
								year -= 1;
								month = 11;
							}
						}

						// The day number comes from the cell text; non-numeric text throws
						// NumberFormatException. The time of day stays that of
						// Calendar.getInstance().
						c.set(year, month,
								Integer.parseInt(dayView.getText().toString()));

						taskHandler.setDate(c.getTime());
						showDayList(true, true);
					}
				}
			});
		}

		llCalendar.setVisibility(View.VISIBLE);
		llCalendar.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		((TextView) findViewById(R.id.CalendarHeaderInfo2)).setText(getCustomString(R.string.Menu_TaskSimple)
                + ": " + taskHandler.getNumTasksForCurrentPeriod());

		initFilterHeader(findViewById(R.id.LLHeaderFilterCalendar));
		
		super.setNavigationClickView(findViewById(R.id.CalendarButtonMenu));

		((MomentApp) getApplication()).setActDate(taskHandler.getDate());

		initDrawerLayout();
	}

	/**
	 * Fills one calendar cell: the badge counts absences, holidays and every slot on the day; only
	 * slots with a task can count as closed, so absences, holidays and task-less slots always
	 * count as open. Example: 2 slots (1 closed) plus 1 holiday shows 3, with 2 to do.
	 */
	@Override
	public void fillViewWithData(View v, int day, int month, int year)
	{
		GregorianCalendar cal = new GregorianCalendar();
		cal.set(year, month, day);
		List<TaskSlot> slotsOnDate = taskHandler.getDayTaskFromPeriod(cal.getTime());
		int tasksOnDate = 0;
		List<Absence> absenceId = AbsenceDataHandler.getInstance().getAbsenceListOnDate(cal.getTime());

		if(absenceId != null && absenceId.size() > 0)
			tasksOnDate += absenceId.size();

		List<Holiday> holidayId = AbsenceDataHandler.getInstance().getHolidayListOnDate(cal.getTime());
		if(holidayId != null && holidayId.size() > 0)
			tasksOnDate += holidayId.size();

		int closedTask = 0;
		boolean hasTasksForChange = false;
		Date date = cal.getTime();

		if (slotsOnDate != null && slotsOnDate.size() > 0)
		{
			for (TaskSlot slot : slotsOnDate)
			{
				tasksOnDate++;
				
				if(slot.getTask() == null)
					continue;

				// A slot is closed when its task state is 6 or 5, its client status is 2 or 5, or
				// it has an extra status; only open slots with client status 1 or 3 mark the day
				// for change.
				if (slot.getTask().getTaskState() != 6 && slot.getTask().getTaskState() != 5 
						&& slot.getClientStatus() != 2 && slot.getClientStatus() != 5 
						&& !slot.hasExtraStatus())
				{
					if (slot.getClientStatus() == 1 || slot.getClientStatus() == 3)
						hasTasksForChange = true;
				}
				else
					closedTask++;
			}
		}

		if (tasksOnDate > 0)
		{
			TextView tasks = (TextView) v.findViewById(R.id.terminAnzahl);

			tasks.setText(String.valueOf(tasksOnDate));
			tasks.setVisibility(View.VISIBLE);

			tasks.setTextAppearance(this, R.style.myTextViewStyleCalendarHasDay);

			((TextView) v.findViewById(R.id.day)).setTextColor(getResources().getColor(R.color.Black));
			((TextView) v.findViewById(R.id.day)).setTypeface(Typeface.DEFAULT_BOLD);
			v.findViewById(R.id.llCalendar_Element).setBackgroundResource(R.drawable.selector_white);

			int openTasks = tasksOnDate - closedTask;

			if (openTasks > 0)
			{
				v.findViewById(R.id.LLCalendarBody).setVisibility(View.VISIBLE);
				((TextView) v.findViewById(R.id.CalendarTextToDo)).setText(String.valueOf(openTasks));
			}
			else
			{
				// Every counted entry is closed, so the to-do number is replaced by the check
				// icon.
				v.findViewById(R.id.LLCalendarBody).setVisibility(View.VISIBLE);
				((ImageView) v.findViewById(R.id.CalendarImageToDo)).setImageResource(R.drawable.ic_check_circle_blue_24dp);
				((TextView) v.findViewById(R.id.CalendarTextToDo)).setText("");
			}
		}

		// Checked after the white background above, so today or a day with slots for change always
		// gets orange, even over an absence or holiday.
		if (DateHelpers.compareDate(date, new Date(Controller.get().clock_getCurrentTimeMillis())) == 0 || hasTasksForChange)
		{
			v.findViewById(R.id.llCalendar_Element).setBackgroundResource(R.drawable.selector_orange);
			((TextView) v.findViewById(R.id.day)).setTextColor(getResources().getColor(R.color.White));
			((TextView) v.findViewById(R.id.day)).setTypeface(Typeface.DEFAULT_BOLD);

		}
		else if(holidayId != null && holidayId.size() > 0 || absenceId != null && absenceId.size() > 0)
		{
			v.findViewById(R.id.llCalendar_Element).setBackgroundResource(R.drawable.bg_white_blue);
			((TextView) v.findViewById(R.id.day)).setTextColor(getResources().getColor(R.color.White));
			((TextView) v.findViewById(R.id.day)).setTypeface(Typeface.DEFAULT_BOLD);
		}
	}

	/**
	 * Shows the filtered slots of the current mode and stores them and the tour id in the
	 * application.
	 */
	private void showTourView()
	{
		long tempTime = System.currentTimeMillis();
		findViewById(R.id.LLTaskList).setVisibility(View.VISIBLE);
		actSlots = taskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter();
		((MomentApp) getApplication()).setSlots(actSlots);
		((MomentApp) getApplication()).setActTourId(tour_oid);

		if (actSlots.size() > 0)
		{
			findViewById(R.id.LLTaskBodyInfo).setVisibility(View.GONE);
			// A loaded tour's valid day takes precedence over actTourDate.
			TaskListAdapter adapter = new TaskListAdapter(ActTaskManager.this, actSlots, taskGuiHandler, isSubList, viewMode, actTour != null ? new Date(actTour.getDay_valid()) : actTourDate);
			findViewById(R.id.taskList).setVisibility(View.VISIBLE);

			taskListView = (ListView) findViewById(R.id.taskList);
			taskListView.setAdapter(adapter);

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			boolean setting = sharedPreferences.getBoolean("PROJECTTIME_TASKSLOTRECORDING", false);

			if (setting)
				taskGuiHandler.setIsBookingMode();

			taskListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id)
				{
					// The listener reads the actSlots field, which later views replace, so the
					// position is checked against the current list.
					if (actSlots != null && actSlots.size() > position)
					{
						taskHandler.setActTaskSlot(actSlots.get(position));
						showTaskMenu(view, false);
					}
				}
			});

		}
		else
		{
			((TextView) findViewById(R.id.TaskBodyText)).setText(getCustomString(R.string.T_TaskNoData));
			findViewById(R.id.taskList).setVisibility(View.GONE);
			findViewById(R.id.LLTaskBodyInfo).setVisibility(View.VISIBLE);

		}

		findViewById(R.id.taskListHeader).setVisibility(View.GONE);
		initHeader(false, false, null, null);
		tempTime = System.currentTimeMillis() - tempTime;
		Log.i("TASK", "SHOW TOUR TASK VIEW TIME: " + tempTime);
	}

	/**
	 * Shows today's slots grouped with their sub-tasks in the expandable list.
	 */
	private void showInspectionView()
	{
		long tempTime = System.currentTimeMillis();
		findViewById(R.id.taskList).setVisibility(View.GONE);
		findViewById(R.id.expandableTaskList).setVisibility(View.VISIBLE);

		actSlots = taskHandler.getTaskSlotsForCurrentDate();

		if (actSlots.size() > 0)
		{
			for (TaskSlot slot : actSlots)
			{
				// Sub-tasks are loaded before the adapter is built, so the child rows can be read
				// from getSubTasks().
				if (slot.countSubTasks() > 0)
				{
					TaskDataHandler.initSubTasks(slot);
				}
			}

			taskGuiHandler.setUseInspectionView(true);

			TaskExpandableAdapter taskExpandableAdapter = new TaskExpandableAdapter(ActTaskManager.this, actSlots, taskGuiHandler, taskHandler.getDate(), new TaskDialogHandler.OnTaskPickedListener()
			{
				@Override
				public void onTaskPicked(TaskSlot slot)
				{
					taskHandler.setActTaskSlot(slot);
					showTaskMenu(expandableListView, false);
				}

				@Override
				public void onAlternativeTextPicked(String fom)
				{

				}
			});

			expandableListView = (ExpandableListView) findViewById(R.id.expandableTaskList);
			expandableListView.setAdapter(taskExpandableAdapter);


			expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {

					// Expanding and collapsing is done here; returning true stops the list's own
					// group handling.
					if (ActTaskManager.this.expandableListView.isGroupExpanded(i))
					{
						ActTaskManager.this.expandableListView.collapseGroup(i);
					}
					else
					{
						ActTaskManager.this.expandableListView.expandGroup(i);
					}

					return true;
				}
			});

			// setListener
			expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
			{
				@Override
				public boolean onChildClick(ExpandableListView expandableListView, View v, int groupPosition, int childPosition, long id)
				{
					// Child positions index the sub-task list of the group slot at the same
					// position in actSlots.
					TaskSlot slot = (TaskSlot) actSlots.get(groupPosition).getSubTasks().get(childPosition);

					taskHandler.setActTaskSlot(slot);
					showTaskMenu(v, false);

					return true;
				}
			});

			expandableListView.setGroupIndicator(null);
			expandableListView.setDividerHeight(0);

			// All groups start collapsed.
			for (int i = 0; i < actSlots.size(); i++)
			{
				expandableListView.collapseGroup(i);
			}
		}
		else
		{
			((TextView) findViewById(R.id.TaskBodyText)).setText(getCustomString(R.string.T_TaskNoData));
			findViewById(R.id.expandableTaskList).setVisibility(View.GONE);
			findViewById(R.id.LLTaskBodyInfo).setVisibility(View.VISIBLE);
		}

		findViewById(R.id.taskListHeader).setVisibility(View.GONE);

		((MomentApp) getApplication()).setActDate(taskHandler.getDate());

		initHeader(true, true, DateHelpers.getDateFromTime(taskHandler.getDate().getTime(), 2, ActTaskManager.this), getCustomString(R.string.Menu_TaskSimple)
                + ": "
                + taskHandler.getTaskSlotsForCurrentDate().size());
		tempTime = System.currentTimeMillis() - tempTime;
		Log.i("TASK", "SHOW INSPECTION TASK VIEW TIME: " + tempTime);
	}

	/**
	 * Shows all tasks for the given mode; without filtering, the previously loaded actSlots is
	 * shown again, so it must already be set.
	 */
	private void showAllTasks(boolean filtered, int mode)
	{
		this.mode = mode;
		findViewById(R.id.LLTaskList).setVisibility(View.VISIBLE);

		if (filtered)
		{
			// Modes 8 and 9 sort by history entry, in the direction given by actFilterAsc.
			if (this.mode == 8)
				actSlots = taskHandler.sortTaskDataByHistoryEntry(taskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter(), actFilterAsc, 8);
			else if (this.mode == 9)
				actSlots = taskHandler.sortTaskDataByHistoryEntry(taskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter(), actFilterAsc, 9);
			else
			{
				taskHandler.sortTaskDataDefault(true, true);
				
				actSlots = taskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter();
				
				// Each slot's compare mode is set before sorting, so Collections.sort orders the
				// whole list by mode 3.
				for (TaskSlot slot : actSlots)
				{
					slot.setCompareMode(3);
				}
				
				Collections.sort(actSlots);
				
				// Copies the sorted order into a new list that holds the same slot objects.
				clonedList = new ArrayList<TaskSlot>();
				
				for (TaskSlot slot : actSlots)
				{
					clonedList.add(slot);
				}
				
			}

		}

		if (actSlots.size() > 0)
		{
			findViewById(R.id.LLTaskBodyInfo).setVisibility(View.GONE);

			tasks = new TaskListAdapter(ActTaskManager.this, actSlots, taskGuiHandler, isSubList, viewMode , taskHandler.getDate());
			taskListView = (ListView) findViewById(R.id.taskList);
			taskListView.setAdapter(tasks);

			// setListener
			taskListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id)
				{
					taskHandler.setActTaskSlot(actSlots.get(position));
					showTaskMenu(view, false);
				}
			});

			findViewById(R.id.taskListHeader).setVisibility(View.VISIBLE);
			taskListView.setVisibility(View.VISIBLE);
		}
		else
		{
			((TextView) findViewById(R.id.TaskBodyText)).setText(getCustomString(R.string.T_TaskNoData));
			findViewById(R.id.LLTaskBodyInfo).setVisibility(View.VISIBLE);
			findViewById(R.id.taskList).setVisibility(View.GONE);
			findViewById(R.id.taskListHeader).setVisibility(View.GONE);
		}

		findViewById(R.id.MonthCalendar).setVisibility(View.GONE);
		
		// Only the history modes show the header with the slot count.
		if(this.mode == 8 || this.mode == 9)
		{
			initHeader(true, true, getCustomString(R.string.Menu_TaskSimple)
                    + ": " + actSlots.size(), null);
			findViewById(R.id.LLHeader).setVisibility(View.VISIBLE);
		}
		else 
		{
			findViewById(R.id.LLHeader).setVisibility(View.GONE);
		}

		initListHeader();
	}

}
