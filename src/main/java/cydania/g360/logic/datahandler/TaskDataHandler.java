/*
 * Loads task slots from the local database in the background, keeps them as the current list and
 * then filters, sorts, groups and decorates them for list, day, period and week-calendar views; it
 * also changes slot states. doInBackground picks a loader by loadMode, which must be set first
 * (tour mode also needs tour_oid, subtask mode needs actTask). The loader fills actSlots with each
 * slot's Task attached and then posts an empty message to messageHandler. The date d, taken from
 * the controller clock and moved by the setDate methods, drives the day queries, while
 * initTaskSlotsForPeriod builds periodData, which the period and week methods read. Filtering
 * combines preference flags with FilterHandler's settings, and static helpers record state
 * history, finish slots and open dialogs.
 */
package cydania.g360.logic.datahandler;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.absence.Absence;
import cydania.g360.data.absence.Holiday;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.data.project.Project;
import cydania.g360.data.project.ProjectTimeEntry;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.task.Task;
import cydania.g360.data.task.TaskComment;
import cydania.g360.data.task.TaskDescription;
import cydania.g360.data.task.TaskFilter;
import cydania.g360.data.task.TaskGroup;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.task.TaskSlotGroup;
import cydania.g360.data.task.TaskSlotStateHistory;
import cydania.g360.data.value.Value;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.dialogs.GeoObjectDialogs;
import cydania.g360.gui.controls.WeekViewEvent;
import cydania.g360.gui.dialog.FormDialogHandler;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.gui.task.TaskGuiRenderer;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Extends AsyncTask only to run doInBackground off the calling thread; the fields it fills stay on
 * the instance, and the query, sort and group methods below read them.
 */
public class TaskDataHandler extends AsyncTask<Void, Void, Void> {
	
	/**
	 * Threshold for loading tasks one by one. Tour loading uses one bulk load of all tasks for
	 * more than 10 slots, while finished loading does so for 10 or more.
	 */
	private static final int MAX_SINGLE_LOAD_TASKS = 10;
	


	/**
	 * Stored by initTaskSlotsForPeriod and returned by getPeriodMode; nothing in this class
	 * branches on the value.
	 */
	public static final int PERIOD_WEEK = 1;
	public static final int PERIOD_MONTH = 2;
	
	/**
	 * Values for setLoadMode; they are not in numeric order, so compare by name. doInBackground
	 * sends FINISHED and TOUR to their own loaders and every other value to loadAllTaskSlots,
	 * which maps each one to a DAO query.
	 */
	public static final int MODE_LOAD_FINISHED = 1;
	public static final int MODE_LOAD_TOUR = 5;
	public static final int MODE_LOAD_PLANNED = 3;
	public static final int MODE_LOAD_POOL = 4;
	public static final int MODE_LOAD_OPEN = 7;
	public static final int MODE_LOAD_ACTIVE = 6;
	public static final int MODE_LOAD_RUNNING = 8;
	public static final int MODE_LOAD_CANCELED = 9;
	public static final int MODE_LOAD_CLOSED = 10;
	public static final int MODE_LOAD_SUBTASKS =11;
	
	/**
	 * Slots of the last load and the list that most query methods scan; sortTaskDataDefault
	 * reorders it in place and removeSlot deletes from it. It stays null until a load or
	 * setTourTasks.
	 */
	private List<TaskSlot> actSlots;
	/**
	 * Every task keyed by id, filled by loadTasksFromDB; loadAllTaskSlots reuses it while it is
	 * non-null, whereas the tour and finished loaders may refill it.
	 */
	private Map<UUID, Task> taskData;
	/**
	 * Maps a day key string, made by DateHelpers.getDateFromTime with format 9, to the slots on
	 * that day; initTaskSlotsForPeriod must build it before the period and week methods run.
	 */
	private HashMap<String, ArrayList<TaskSlot>> periodData;
	
	private int loadMode;
	private List<TaskSlotGroup> groups;
	
	/**
	 * Current day of the views: set from the controller clock at construction and moved by the
	 * setDate methods. Tour loading and every current-date query use it.
	 */
	private Date d;
	
	private Context context;
	/**
	 * True only while doInBackground runs; its accessors are synchronized because the background
	 * thread writes it and other threads read it.
	 */
	private boolean isRunning;
	/**
	 * May be null; when set, it receives empty message 4 at the end of each load.
	 */
	private Handler messageHandler;
	private int periodMode;
	private UUID tour_oid;
	/**
	 * Slot whose child slots MODE_LOAD_SUBTASKS loads; it must be set before that mode runs.
	 */
	private TaskSlot actTask;
	
	/**
	 * TASK_ALLOWFILTER, read once in the constructor; when it is off and the type filter
	 * preference is off too, filterTaskSlots returns its input unchanged.
	 */
	private boolean hasFilter;
	
	/**
	 * Read from preferences in the constructor with a default of 1 and written back by
	 * setSortMode; groupMode drives initTaskSlotGroups.
	 */
	private int sortMode;
    private int groupMode;
    
    public static final String KEY_SORTMODE = "TASKLIST_SORTMODE";
    public static final String KEY_GROUPMODE = "TASKLIST_GROUPMODE";
    
    /**
     * GROUP_MODE_PRIO and GROUP_MODE_CUSTOM have no branch in getTaskslotGroups.
     */
    public static final int GROUP_MODE_STATE = 1;
    public static final int GROUP_MODE_TYPE = 2;
    public static final int GROUP_MODE_PRIO = 7;
    public static final int GROUP_MODE_PROJECT = 3;
    public static final int GROUP_MODE_PLACE = 6;
    public static final int GROUP_MODE_ADDRESS = 4;
    public static final int GROUP_MODE_CUSTOM = 10;

	
	public TaskDataHandler(Context context, Handler messageHandler)
	{
		this.context = context;
		// The start date comes from the controller clock rather than System time, so the views
		// start on the controller's current day.
		d = new Date(Controller.get().clock_getCurrentTimeMillis());
		isRunning = false;
		this.messageHandler = messageHandler;
		// The three preferences are read only here; later changes made elsewhere reach this
		// instance only through setSortMode and setGroupMode.
		hasFilter =PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASK_ALLOWFILTER", true);
		sortMode = PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_SORTMODE, 1);
		groupMode = PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_GROUPMODE, 1);
	}

	
	@Override
	protected Void doInBackground(Void... voids)
	{
		
		// The flag is set before loading so isRunning() reports true for the whole load, and it is
		// cleared before the message is posted so a receiver sees the handler idle.
		setRunning(true);
	
		long time = System.currentTimeMillis();
		// Any loadMode other than FINISHED or TOUR, including values with no constant, goes to
		// loadAllTaskSlots.
		if(loadMode == MODE_LOAD_FINISHED)
		{
			loadFinishedTaskSlots();
		}
		else if(loadMode == MODE_LOAD_TOUR)
		{
			loadTourTasks();
		}
		else
		{
			loadAllTaskSlots(loadMode);
		}

	
		long time2 = System.currentTimeMillis();
		setRunning(false);
		Log.i("TASK", "DURATION TO LOAD DATA: "+(time2-time));
		
		if(messageHandler != null)
		{
			// The empty message carries no data; the results stay in this instance's fields.
			messageHandler.sendEmptyMessage(4);
		}
		return null;
	}

	public synchronized boolean isRunning()
	{
		return this.isRunning;
	}
	
	public synchronized void setRunning(boolean isRunning)
	{
		this.isRunning = isRunning;
	}

	public TaskSlot getActTaskSlot() {
		return actTask;
	}

	public void setActTaskSlot(TaskSlot actTask) {
		this.actTask = actTask;
	}


	public void setLoadMode(int loadMode) {
		this.loadMode = loadMode;
	}
	
	
	/**
	 * Loads every task, indexes them by id and attaches the matching TaskDescription from the
	 * application's list by linear search, so the cost is tasks times descriptions comparisons. If
	 * the context or the application's description list is null, no description is attached and no
	 * task is removed.
	 */
	private void loadTasksFromDB()
	{
		long time = System.currentTimeMillis();
		List<Task> tasks = DaoFactory.getInstance().createTaskDao().getAll();
		// A new map replaces the old one on each call, so tasks from an earlier load are
		// discarded.
		this.taskData = new HashMap<UUID, Task>();
		
		for(Task t : tasks)
		{
			this.taskData.put(t.getId(), t);
		}
		Log.i("TASK", "LOAD TASK FROM DB TIME: "+(System.currentTimeMillis()-time));
		
		// tasks without a known task description are dropped
		List<UUID> missingTD =  new ArrayList<UUID>();
		boolean found = false;
		
		if(taskData != null)
		{
			// The application context is cast to MomentApp; the description list is read from it
			// for each task.
			if(this.context != null && this.context.getApplicationContext() != null && ((MomentApp)this.context.getApplicationContext()).getTaskDescriptions() != null)
			{
				for(Task task : taskData.values())
				{
					found = false;
					// The first description with an equal id wins. A task whose description id is
					// null never equals a description id, so it lands in missingTD.
					for(TaskDescription td : ((MomentApp)this.context.getApplicationContext()).getTaskDescriptions())
					{
						if(td.getId().equals(task.getTaskDescriptionId()))
						{
							task.setDescription(td);
							found = true;
							break;
						}
					}
					if(!found)
					{
						missingTD.add(task.getId());
					}
				}
			}
		}
		
		// Removal happens after the loop because removing from taskData while iterating its
		// values() view would throw ConcurrentModificationException.
		if(missingTD.size() >0)
		{
			for(UUID t : missingTD)
			{
				taskData.remove(t);
			}
		}
		
		Log.i("TASK", "LOAD ALL TASK DATA TIME: " + (System.currentTimeMillis()-time));
	}
	
	
	/**
	 * Replaces actSlots with the query chosen by loadMode and attaches tasks from taskData; slots
	 * whose task is not in the map, for example because its description was unknown, get no task
	 * from this method. The slots are not sorted here.
	 */
	public void loadAllTaskSlots(int loadMode)
	{
		
		long time = System.currentTimeMillis();
		// The task map is loaded only on the first call per instance, so tasks stored in the
		// database after that are not attached by later calls.
		if(this.taskData == null)
		{
			loadTasksFromDB();
		}
		
		if(loadMode == MODE_LOAD_PLANNED)
		{
			// Planned, pool and open query by mode 1, 2 and 4; active, running, canceled and
			// closed query by slot state 0, 1, 5 and 2.
			actSlots = DaoFactory.getInstance().createTaskSlotDao().getAllByMode(1, context);
		}
		else if(loadMode == MODE_LOAD_POOL)
		{
			actSlots =  DaoFactory.getInstance().createTaskSlotDao().getAllByMode(2, context);
		}
		else if(loadMode == MODE_LOAD_ACTIVE)
		{
			actSlots =  DaoFactory.getInstance().createTaskSlotDao().getAllByTaskSlotState(0, context);
		}
		else if(loadMode == MODE_LOAD_OPEN)
		{
			actSlots =  DaoFactory.getInstance().createTaskSlotDao().getAllByMode(4, context);
		}
		else if(loadMode == MODE_LOAD_RUNNING)
		{
			actSlots =  DaoFactory.getInstance().createTaskSlotDao().getAllByTaskSlotState(1, context);
		}
		else if(loadMode == MODE_LOAD_CANCELED)
		{
			actSlots =  DaoFactory.getInstance().createTaskSlotDao().getAllByTaskSlotState(5, context);
		}
		else if(loadMode == MODE_LOAD_CLOSED)
		{
			actSlots =  DaoFactory.getInstance().createTaskSlotDao().getAllByTaskSlotState(2, context);
		}
		else if(loadMode == MODE_LOAD_SUBTASKS)
		{
			// Loads the slots whose parent_slot_oid is actTask's id, ordered by status; actTask
			// must be non-null here.
			actSlots =  DaoFactory.getInstance().createTaskSlotDao().getByGuids("parent_slot_oid", EntityHelper.entityToList(actTask.getId()), null, "status");
		}
		
		// For a loadMode with no branch above, actSlots keeps its previous value, which must be
		// non-null for this loop.
		for(TaskSlot ts : actSlots)
		{
			if(taskData.get(ts.getTaskID()) != null)
			{
				ts.setTask(taskData.get(ts.getTaskID()));
			}
		}
		Log.i("TASK", "LOAD ALL TASK DATA TIME: " + (System.currentTimeMillis()-time) + " NUM TASKS: "+actSlots.size());
		
	}

	/**
	 * With tour_oid equal to the empty GUID it loads the slots on date d that have no tour;
	 * otherwise it loads that tour's slots. It then attaches tasks and sorts. tour_oid must be set
	 * before this runs.
	 */
	public void loadTourTasks()
	{
		long time = System.currentTimeMillis();
		if(tour_oid.equals(EntityHelper.GUID_EMPTY))
		{
			List<TaskSlot> allCur =  DaoFactory.getInstance().createTaskSlotDao().getAllOnDate(d.getTime(), context);
			actSlots = new ArrayList<TaskSlot>();
			for(TaskSlot t : allCur)
			{
				// A null tour id and an empty one both count as having no tour.
				if(t.getTour_oid() == null || t.getTour_oid().equals(""))
				{
					actSlots.add(t);
				}
			}
		}
		else
		{ 
			actSlots =DaoFactory.getInstance().createTaskSlotDao().getTourTaskSlots(tour_oid, context); 
		}
		Log.i("TASK", "LOAD SLOT TIME: " + (System.currentTimeMillis()-time)+" NUM SLOTS: "+actSlots.size());

		 time = System.currentTimeMillis();
		// Example: 12 slots exceed the limit of 10, so one query for all tasks replaces 12 single
		// queries; with 10 or fewer slots, each slot's task is loaded with all its data.
		if(actSlots.size() > MAX_SINGLE_LOAD_TASKS)
		{
			
			loadTasksFromDB();
			
			// A slot whose task was dropped by loadTasksFromDB gets its task loaded singly, as in
			// the path below.
			for(TaskSlot ts : actSlots)
			{
				Task task = taskData.get(ts.getTaskID());
				ts.setTask(task != null ? task : DaoFactory.getInstance().createTaskDao().getTaskWithAllData(ts.getTaskID(), context));
			}
		}
		else
		{
			for(TaskSlot ts : actSlots)
			{
				ts.setTask(DaoFactory.getInstance().createTaskDao().getTaskWithAllData(ts.getTaskID(), context));
			}
			Log.i("TASK", "LOAD RELATED TASK DATA TIME: " + (System.currentTimeMillis()-time));
		}
		// This is the only loader that sorts. When reached from doInBackground, loadMode is TOUR,
		// so sortTaskDataDefault delegates to sortTaskDataPrio.
		sortTaskDataDefault(true, true);
	}

	/**
	 * Loads the slots of mode 5 and attaches their tasks. Fewer than 10 slots load singly, so
	 * exactly 10 already takes the bulk path, one slot earlier than in loadTourTasks. In the bulk
	 * path, slots whose task was dropped get no task. The result is not sorted.
	 */
	public void loadFinishedTaskSlots() {
		
		long time = System.currentTimeMillis();
		actSlots = DaoFactory.getInstance().createTaskSlotDao().getAllByMode(5, context);
		Log.i("TASK", "LOAD SLOTS TIME: " + (System.currentTimeMillis()-time)+" FOR NUM SLOTS: "+actSlots.size());
		
		 time = System.currentTimeMillis();
		if( actSlots.size() < MAX_SINGLE_LOAD_TASKS)
		{
			for(TaskSlot ts : actSlots)
			{
				ts.setTask(DaoFactory.getInstance().createTaskDao().getTaskWithAllData(ts.getTaskID(), context));
			}
		}
		else
		{
			loadTasksFromDB();
			
			for(TaskSlot ts : actSlots)
			{
				if(taskData.get(ts.getTaskID()) != null)
				{
					ts.setTask(taskData.get(ts.getTaskID()));
				}
			}
		}
		Log.i("TASK", "LOAD RELATED TASK TIME: " + (System.currentTimeMillis()-time));
		
		
	}
	
	/**
	 * Builds periodData for the given dates, which must be non-empty and in ascending order. Each
	 * slot is placed on its planned start day and on each later day up to its planned end day, as
	 * far as those days belong to the period.
	 */
	public void initTaskSlotsForPeriod(List<Date> period, int periodMode)
	{
		this.periodMode = periodMode;
		long time = System.currentTimeMillis();
		// In planned mode the already loaded slots are used without a date query; slots outside
		// the period fall away below because their start day has no key.
		List<TaskSlot> centralTasks = actSlots;

		if(loadMode != MODE_LOAD_PLANNED)
		{
			// The range runs from the first date's time to the last date's time, so the order of
			// the list matters.
			centralTasks =  DaoFactory.getInstance().createTaskSlotDao().getAllBetweenDates(period.get(0).getTime(), period.get(period.size()-1).getTime(), context);
		}
		
		
		
		if(centralTasks != null)
		{
			Log.i("TASK", " DB LOADED TASKS FOR PERIOD: " + centralTasks.size() + " TIME: " + (System.currentTimeMillis()-time));
		}
		
		periodData = new HashMap<String, ArrayList<TaskSlot>>();
		for(Date p : period)
		{
			// Every period day gets a list even when it is empty, so lookups for these days in
			// getDayTaskFromPeriod and getWeekCalendarEvents never return null.
			periodData.put(DateHelpers.getDateFromTime(p.getTime(), 9, context), new ArrayList<TaskSlot>() );
		}
			
		if(!EntityHelper.listIsNullOrEmpty(centralTasks))
		{
			for(TaskSlot t : centralTasks)
			{

				// Every slot here must have planned from and planned to dates.
				Date startDay = t.getPlannedFrom();
				String start = DateHelpers.getDateFromTime(startDay.getTime(), 9, context);
				// A slot whose start day is not in the period is skipped entirely, even if later
				// days of it are. Example: for a Monday-to-Sunday period, a slot from the previous
				// Friday to Tuesday is placed on no day.
				if(periodData.get(start) != null)
				{
					periodData.get(start).add(t);
					
					Date endDay = t.getPlannedTo();
					
					// a slot spanning several days is added to each day of the period
					while(DateHelpers.getDayStartDate(startDay.getTime()) < DateHelpers.getDayStartDate(endDay.getTime()))
					{
						// Example: a slot planned from Monday 22:00 to Wednesday 02:00 is first
						// added to Monday. Because the loop compares day starts, it then adds the
						// slot on each step until the step's day start reaches Wednesday's, so
						// Tuesday and Wednesday get it regardless of the hour.
						startDay = DateHelpers.addUnitToDate(startDay, 1, 1);
						start = DateHelpers.getDateFromTime(startDay.getTime(), 9, context);
						
						if(periodData.get(start) != null)
						{
							periodData.get(start).add(t);
						}
					}
				}
				
			}
		} 
		
		
		
		Log.i("TASK", "LOAD WEEKTASK TIME: " + (System.currentTimeMillis()-time));
	}

	/**
	 * True when the start or the end lies between the first and last period date, both inclusive,
	 * or when the slot starts before the period and ends after it. Example: for a period of the
	 * 1st to the 7th, a slot from the 30th to the 9th matches by the third rule.
	 */
	private boolean matchPeriodeDates(Date startDay, Date endDay, List<Date> period) {
		
		if((startDay.compareTo(period.get(0)) >= 0 && startDay.compareTo(period.get(period.size()-1)) <= 0) ||
			(endDay.compareTo(period.get(0)) >= 0 && endDay.compareTo(period.get(period.size()-1)) <=0) ||
			(startDay.compareTo(period.get(0)) < 0 && endDay.compareTo(period.get(period.size()-1)) >0))
		{
			return true;
		}
		return false;
	}

	
	/**
	 * Builds the week calendar events: absence and holiday events from AbsenceDataHandler go in
	 * first, then the slots of the given dates from periodData, deduplicated, filtered, sorted,
	 * labelled, coloured and linked to their overlaps. Each given date must be one passed to
	 * initTaskSlotsForPeriod.
	 */
	public List<WeekViewEvent> getWeekCalendarEvents(List<Date> periodeDates) {
		
		
		List<TaskSlot> matchTaslots = new ArrayList<TaskSlot>();
		
		List<WeekViewEvent> result = new ArrayList<WeekViewEvent>();
		
		List<Absence> absl = AbsenceDataHandler.getInstance().getAbsenceList();
		if(absl != null)
		{
			AbsenceDataHandler.getInstance().createAbsenceWeekCalendarObjects(context, absl, result);
		}
		
		List<Holiday> hl = AbsenceDataHandler.getInstance().getHolidayList();
		
		if(hl != null)
		{
			AbsenceDataHandler.getInstance().createHolidayWeekCalendarOBjects(context, hl, result);
		}
		
		for(Date d : periodeDates)
		{
			
			String start = DateHelpers.getDateFromTime(d.getTime(), 9, context);
				
			List<TaskSlot> tasks = periodData.get(start);
					
			// periodData has a list only for dates of the last initTaskSlotsForPeriod call; any
			// other date gives no list here.
			for(TaskSlot t : tasks)
			{
				// A slot spanning several days sits in several day lists; contains, which uses
				// TaskSlot.equals, keeps one copy.
				if(!matchTaslots.contains(t))
				{
					matchTaslots.add(t);
				}
			}
		}
		
		
			
		List<TaskSlot> filteredTasks =filterTaskSlots(matchTaslots);
		
		// The customer and cost resource filters apply only when FilterHandler has a value set,
		// and each one narrows the result further.
		if(FilterHandler.getInstance().getFilterCustomer() != null)
		{
			filteredTasks = filterCustomerTaskSlots(filteredTasks);
		}
		
		if(FilterHandler.getInstance().getFilterCostResource() != null)
		{
			filteredTasks = filterCostResourceTaskSlots(filteredTasks);
		}
	
		
		
		// The absence and holiday events already in result are returned even when no slot passes
		// the filters.
		if(EntityHelper.listIsNullOrEmpty(filteredTasks))
		{
			return result;
		}

		
		
		// Collections.sort uses TaskSlot's natural ordering.
		Collections.sort(filteredTasks);
		
		for(TaskSlot t :filteredTasks)
		{
			// Each slot is decorated inside its own try; a slot that throws is logged and left out
			// of the result while the loop goes on.
			try
			{
				Calendar startTime = Calendar.getInstance();
				// Planned times win; the valid times are used only when a planned time is null.
				startTime.setTime(t.getPlannedFrom() != null  ? t.getPlannedFrom() :t.getValidFrom() );
				
				
				Calendar endTime = Calendar.getInstance();
				endTime.setTime(t.getPlannedTo() != null  ? t.getPlannedTo() :t.getValidTo() );
				
				t.setStartTime(startTime);
				t.setEndTime(endTime);
				
				Resource costRes =t.getCost_resource();
			
				// Label rule: with a cost resource, the customer name if found, then the client
				// info and the cost resource name, on separate lines; otherwise the task's default
				// label; otherwise a client-created text plus the description when creation type
				// is 1, or else the task's foreign key.
				if(costRes != null)
				{
					String text = "";
					Resource customer = ResourceDataHandler.getInstance().getResource(t.getResID());
					if(customer != null)
					{
						text +=customer.getName() + "\n";
					}
				
					text+=t.getClientInfo()+"\n"+costRes.getName();
					t.setName(text);
				}
				else if(t.getTask() != null && !TextUtils.isEmpty(t.getTask().getLabelTextByDefaultViewFlags()))
				{
					t.setName(t.getTask().getLabelTextByDefaultViewFlags());
					
				}
				
				else
				{
					if(t.getCreationType() == 1)
					{
						t.setName(ActMoment.getCustomString(context, R.string.TASK_CLIENT_CREATED)+"\n"+t.getTask().getTaskDescription().getDescription());
					}
					else
					{
						t.setName(t.getTask().getForeignKey());
					}
				}
				
				// Passing the slot itself as the skip list keeps it out of its own overlaps.
				List<TaskSlot> tl = new ArrayList<TaskSlot>();
				tl.add(t);
				
				List<TaskSlot> matched = getTaskSlotsMatchingDate(t.getPlannedFrom(), t.getPlannedTo(), tl, filteredTasks);
				// The matched events are reset to null before this run adds overlapping slots,
				// holidays and absences.
				t.setMatchedEvents(null);
				for(TaskSlot ts : matched)
				{
					t.addMatchedEvent(ts);
				}
				
				if(hl != null)
				{
					List<Holiday> holm = getHolidaysMatchingDate(t.getPlannedFrom(), t.getPlannedTo(), hl);
					if(holm.size() >0)
					{
						for(Holiday h : holm)
						{
							t.addMatchedEvent(h);
						}
					}
				}
				
				if(absl != null)
				{
					List<Absence> absm =getAbsenceMatchingDate(t.getPlannedFrom(), t.getPlannedTo(), absl);
					if(absm.size() >0)
					{
						for(Absence a : absm)
						{
							t.addMatchedEvent(a);
						}
					}
				}
				
				// overlapping slots get the transparent color variant
				if(t.getResID().equals(ResourceDataHandler.getInstance().getParkey()))
				{
					
					
					// Only slots of the own resource (parkey) are coloured by client status: 1
					// orange, 2 green, 5 dark grey and any other value blue. The transparent
					// variant depends on matched, which holds slots only, so holidays and absences
					// never change the colour.
					switch(t.getClientStatus())
					{
					case 1:
						t.setColor(context.getResources().getColor(EntityHelper.listIsNullOrEmpty(matched) ? R.color.Orange : R.color.OrangeTrans));
						break;
					case 2:
						t.setColor(context.getResources().getColor(EntityHelper.listIsNullOrEmpty(matched) ? R.color.Green : R.color.GreenTrans));
						break;
					case 5:
						t.setColor(context.getResources().getColor(EntityHelper.listIsNullOrEmpty(matched) ? R.color.DarkGrey : R.color.GreyTrans));
						break;
					default:
						t.setColor(context.getResources().getColor(EntityHelper.listIsNullOrEmpty(matched) ? R.color.Blue : R.color.BlueTrans));
						break;
					}
				}
				else
				{
					// Slots of other resources are grey and transparent whatever their status or
					// overlaps.
					t.setColor(context.getResources().getColor(R.color.GreyTrans));
				}
				
				if(t.getTaskComments() != null && t.getTaskComments().size() > 0)
				{
					// decodeResource runs once for each slot with comments, so each slot gets its
					// own bitmap.
					t.setDrawable(BitmapFactory.decodeResource(context.getResources(), R.drawable.comment));
					
				}
				
				result.add(t);
			}
			catch(Exception e)
			{
				Logger.warning("WEEK CALENDAR", e);
				continue;
			}
		}
		
		return result;
	}

	

	/**
	 * Returns the input unchanged when both hasFilter and TASK_FILTER_TASK_TYP are off. Otherwise,
	 * planned and tour modes apply the type filter and the active, finished and expired flags;
	 * pool, active and open modes keep slots by the flexible and no-time flags; every other mode
	 * returns an empty list.
	 */
	public List<TaskSlot> filterTaskSlots(List<TaskSlot> centralTasks) {
		
		
		
		try
		{
			boolean filterTypes = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASK_FILTER_TASK_TYP", false);
			
			if(!hasFilter && !filterTypes)
			{
				return centralTasks;
			}
		
			List<TaskSlot> res = new ArrayList<TaskSlot>();
			
			if(loadMode == MODE_LOAD_PLANNED || loadMode == MODE_LOAD_TOUR)
			{
				for(TaskSlot t : centralTasks)
				{
					// The type filter needs each slot's task to be set; with filterTypes on, a
					// slot without a task throws and leads to the catch below.
					if(filterTypes && !FilterHandler.getInstance().isFilterDescriptionSelected(t.getTask().getTaskDescriptionId()))
					{
						continue;
					}
					
					if(hasFilter)
					{
						// Unfinished slots are kept when show-active is on, unless they are
						// expired and expired slots are hidden. When show-active is off, an
						// unfinished slot falls to the next branch and is dropped because it is
						// not finished.
						if(FilterHandler.getInstance().isShowActive() && !t.isFinished())
						{
							if(t.isExpired() && !FilterHandler.getInstance().isShowExpired())
							{
								continue;
							}
							res.add(t);
						}
						else if(FilterHandler.getInstance().isShowFinished() && t.isFinished())
						{
							res.add(t);
						}
					}
					else
					{
						res.add(t);
					}
				}
			}
			else if(loadMode == MODE_LOAD_POOL || loadMode == MODE_LOAD_ACTIVE || loadMode == MODE_LOAD_OPEN)
			{
				for(TaskSlot t : centralTasks)
				{
					// && binds tighter than ||: a slot is kept if flexible slots are shown and it
					// has a valid-from date, or if no-time slots are shown and it has none.
					// hasFilter and the type filter are not consulted in these modes.
					if(FilterHandler.getInstance().isShowFlexible() && t.getValidFrom() != null || FilterHandler.getInstance().isShowNoTime() && t.getValidFrom() == null)
					{
						res.add(t);
					}	
				}
	
			}
			
			return res;
		}
		catch(Exception e)
		{
			// Any exception returns the whole input unfiltered.
			return centralTasks;
		}
	}
	
	/**
	 * Keeps the slots whose task's customer has the same id as FilterHandler's customer. Slots
	 * without a customer are dropped, and the caller must make sure a filter customer is set.
	 */
	public List<TaskSlot> filterCustomerTaskSlots(List<TaskSlot> centralTasks) {
		
		List<TaskSlot> res = new ArrayList<TaskSlot>();
		for(TaskSlot t :centralTasks)
		{
			
			Resource customer = t.getTask().getCustomer();
			if(customer == null)
			{
				continue;
			}
			if(customer.getId().equals( FilterHandler.getInstance().getFilterCustomer().getId()))
			{
				res.add(t);
			} 
			
		}
		return res;
	}
	
	/**
	 * Same rule as filterCustomerTaskSlots but for the cost resource of the slot itself; a filter
	 * cost resource must be set.
	 */
	public List<TaskSlot> filterCostResourceTaskSlots(List<TaskSlot> centralTasks) {
		
		List<TaskSlot> res = new ArrayList<TaskSlot>();
		for(TaskSlot t :centralTasks)
		{
			
			Resource costResource = t.getCost_resource();
			if(costResource == null)
			{
				continue;
			}
			if(costResource.getId().equals( FilterHandler.getInstance().getFilterCostResource().getId()))
			{
				res.add(t);
			} 
			
		}
		return res;
	}

	
	/**
	 * Returns the live list rather than a copy, so changes made through it affect this handler.
	 */
	public List<TaskSlot> getAllLoadedTaskSlots()
	{
		return actSlots;
	}
	
	public List<TaskSlot> getAllLoadedTaskSlotsForCurrentModeWithFilter()
	{
		return filterTaskSlots(actSlots);
	}
	
	public List<TaskSlot> getAllLoadedTaskSlotsForCurrentDayWithFilter()
	{
		return filterTaskSlots(getTaskSlotsForCurrentDate());
	}
	
	/**
	 * taskId is compared with slot ids. The lookup searches the filtered loaded slots first, then
	 * falls back to a database load, and returns true only when the found slot's client status is
	 * 1.
	 */
	public boolean checkCurrentTaskRunning(UUID taskId)
	{
		TaskSlot ts = null;
		List<TaskSlot> loadedSlots = getAllLoadedTaskSlotsForCurrentModeWithFilter();
		for(TaskSlot t : loadedSlots)
		{
			if(t.getId().equals(taskId))
			{
				ts = t;
				break;
			}
		}
		
		if(ts == null)
		{
			ts = DaoFactory.getInstance().createTaskSlotDao().getSingleWithAllInfo(taskId, context);
		}
		
		if(ts != null)
		{
			return (ts.getClientStatus() == 1);
		}
		return false;
	}
	
	/**
	 * Keeps the loaded slots whose valid range contains d, runs the same filter chain as
	 * getDayTaskFromPeriod and then adds absences and holidays on d as TaskSlots. The context must
	 * be an ActMoment for the conversion casts.
	 */
	public List<TaskSlot> getTaskSlotsForCurrentDate()
	{
				
		List<TaskSlot> tasks = new ArrayList<TaskSlot>();
		
		if(actSlots != null)
		{
			for(TaskSlot t : actSlots)
			{
				
				if(t.getValidFrom() == null)
				{
					continue;
				}
				
				// Slots without a valid-to date are left out. Example: valid from Monday to
				// Wednesday with d on Tuesday gives comparisons of at most 0 and at least 0, so
				// the slot is included.
				if(DateHelpers.compareDate(t.getValidFrom(),d) <= 0 &&  t.getValidTo() != null && DateHelpers.compareDate(t.getValidTo(),d) >= 0)
				{
					tasks.add(t);
				}
				
			}
		}
		
		
		List<TaskSlot> filteredTasks = filterTaskSlots(tasks);
		
		if(FilterHandler.getInstance().getFilterCustomer() != null)
		{
			filteredTasks = filterCustomerTaskSlots(filteredTasks);
		}
		
		if(FilterHandler.getInstance().getFilterCostResource() != null)
		{
			filteredTasks = filterCostResourceTaskSlots(filteredTasks);
		}
		
		List<Absence> absences = AbsenceDataHandler.getInstance().getAbsenceListOnDate(d);
		
		
		if(absences != null && absences.size() > 0)
		{
			for(Absence a : absences)
			{
				TaskSlot tNew = TaskSlot.fromAbsence(a, (ActMoment)context);
				
				// entries covering the whole day go to the top
				if(DateHelpers.compareDate(new Date(DateHelpers.getDayStartDate(d.getTime())), tNew.getPlannedFrom()) >=0 && 
						DateHelpers.compareDate(new Date(DateHelpers.getDayEndDate(d.getTime())), tNew.getPlannedTo()) <=0)
				{
					// Whole-day entries are inserted at index 0, so among them the last one added
					// comes first, and holidays, added after the absences, end up ahead of
					// whole-day absences.
					filteredTasks.add(0,tNew);
				}
				else
				{
					filteredTasks.add(tNew);
				}
			}
		}
		
		List<Holiday> holidays = AbsenceDataHandler.getInstance().getHolidayListOnDate(d);
		
		if(holidays != null && holidays.size() > 0)
		{
			for(Holiday h : holidays)
			{
				TaskSlot tNew = TaskSlot.fromHoliday(h, (ActMoment)context);
				if(DateHelpers.compareDate(new Date(DateHelpers.getDayStartDate(d.getTime())), tNew.getPlannedFrom()) >=0 && 
						DateHelpers.compareDate(new Date(DateHelpers.getDayEndDate(d.getTime())), tNew.getPlannedTo()) <=0)
				{
					filteredTasks.add(0,tNew);
				}
				else
				{
					filteredTasks.add( tNew);
				}
			}
		}
		
		
		
		
		return filteredTasks;
	}
	
	/**
	 * Returns the filtered slots of one day from periodData; the date must be one of the period.
	 * When no filter applies, the returned list can be periodData's own list.
	 */
	public List<TaskSlot> getDayTaskFromPeriod(Date d)
	{
		List<TaskSlot> tasks = periodData.get(DateHelpers.getDateFromTime(d.getTime(), 9, context));
		
		List<TaskSlot> filteredTasks = filterTaskSlots(tasks);
		
		if(FilterHandler.getInstance().getFilterCustomer() != null)
		{
			filteredTasks = filterCustomerTaskSlots(filteredTasks);
		}
		
		if(FilterHandler.getInstance().getFilterCostResource() != null)
		{
			filteredTasks = filterCostResourceTaskSlots(filteredTasks);
		}
		
		
		return filteredTasks;
		
	}
	
	/**
	 * Uses the same date test as getTaskSlotsForCurrentDate but no filters, absences or holidays,
	 * and additionally needs a geocoded task address; unlike getAllTaskWithAddress, it does not
	 * check whether the task is null.
	 */
	public List<TaskSlot> getAllTaskWithAddressForCurrentDate()
	{
		
		
		
		List<TaskSlot> tasks = new ArrayList<TaskSlot>();
		if(actSlots != null)
		{
			for(TaskSlot t : actSlots)
			{
				if(t.getValidFrom() == null)
				{
					continue;
				}
			
				if(DateHelpers.compareDate(t.getValidFrom(),d) <= 0 && t.getValidTo() != null && DateHelpers.compareDate(t.getValidTo(),d) >= 0
						&& t.getTask().getTaskAddress() != null && t.getTask().getTaskAddress().isGeocoded())
				{
					tasks.add(t);
				}
			}
		}
		return tasks;
	}
	
	public List<TaskSlot> getAllTaskWithAddress()
	{
		List<TaskSlot> tasks = new ArrayList<TaskSlot>();
		if(actSlots != null)
		{
			for(TaskSlot t : actSlots)
			{
			
				if(t.getTask() != null && t.getTask().getTaskAddress() != null && t.getTask().getTaskAddress().isGeocoded())
				{
					tasks.add(t);
				}
			}
		}
		return tasks;
	}
	
	/**
	 * With TASK_HASRUNNING, which defaults to true, the recording range must contain d. Without
	 * it, only slots with no recording start and a recording end on d count.
	 */
	public List<TaskSlot> getTaskSlotFinishedOnCurrentDate()
	{
		boolean multipleTaskActive =  PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASK_HASRUNNING", true);
		
		List<TaskSlot> tasks = new ArrayList<TaskSlot>();
		if(actSlots != null)
		{
			for(TaskSlot t : actSlots)
			{
				if(multipleTaskActive)
				{
					if(t.getRecordingStartDate() == null || t.getRecordingEndDate() == null)
					{
						continue;
					}
					
					if(DateHelpers.compareDate(t.getRecordingStartDate(),d) <= 0 && DateHelpers.compareDate(t.getRecordingEndDate(),d) >= 0)
					{
						tasks.add(t);
					}
				}
				else
				{
					if(t.getRecordingStartDate() == null && t.getRecordingEndDate() != null){
						if(DateHelpers.compareDate(t.getRecordingEndDate(),d) == 0)
					{
						tasks.add(t);
					}} 
				}
			}
		}
		return tasks;
	}
	

	/**
	 * Sums whole minutes per slot, and the integer division truncates each one: two slots of 90
	 * seconds give 1 + 1 = 2, not 3. TASK_HASRUNNING is not consulted here.
	 */
	public int getTaskSlotFinishedDurationForCurrentDate()
	{
		int result = 0;
		if(actSlots != null)
		{
			for(TaskSlot t : actSlots)
			{
				if(t.getRecordingStartDate() == null || t.getRecordingEndDate() == null)
				{
					continue;
				}
			
				if(DateHelpers.compareDate(t.getRecordingStartDate(),d) <= 0 && DateHelpers.compareDate(t.getRecordingEndDate(),d) >= 0)
				{
					// duration in minutes
					result += (t.getRecordingEndDate().getTime()-t.getRecordingStartDate().getTime())/60000;
				}
			}
		}
		return result;
	}
	
	
	
	


	
	/**
	 * Returns one Date for each day of d's month, from the 1st to the month's last day, for
	 * example 29 entries for February in a leap year. Only the date fields are set, so each Date
	 * keeps the device clock's current time of day.
	 */
	public List<Date> calculateMonthPeriod() {
	
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		
	    GregorianCalendar gc = new GregorianCalendar();
	    gc.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1);
	    
	    List<Date> result = new ArrayList<Date>();
	    for (int i = 1; i <= gc.getActualMaximum(GregorianCalendar.DAY_OF_MONTH); i++) {
	        gc.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), i);
	        result.add(gc.getTime());
	    }

		return result;
	}
	
	/**
	 * Sums the filtered slot counts of all period days, so a slot spanning Monday to Wednesday
	 * counts three times.
	 */
	public int getNumTasksForCurrentPeriod() 
	{
		int num = 0;
		
		for( List<TaskSlot> list : periodData.values())
		{
			
			int numT = 0;
			
			// All four branches apply the same chain; when both filters are set, the customer
			// filter runs before the cost resource filter.
			if(FilterHandler.getInstance().getFilterCustomer() != null && FilterHandler.getInstance().getFilterCostResource() != null)
			{
				numT = filterCostResourceTaskSlots( filterCustomerTaskSlots( filterTaskSlots(list))).size();
			}
			else if(FilterHandler.getInstance().getFilterCostResource() != null)
			 {
				numT = filterCostResourceTaskSlots( filterTaskSlots(list)).size();
			 }
			else if(FilterHandler.getInstance().getFilterCustomer() != null)
			{
				numT = filterCustomerTaskSlots( filterTaskSlots(list)).size();
			}
			else
			{
				
				numT = filterTaskSlots(list).size();
			}
			
			num +=numT;
		}
		
		
		
		return num;
	}
	
	
	public int getPeriodMode()
	{
		return periodMode;
	}
	
	/**
	 * Counts finished slots over all period days when show-finished is on, and returns 0
	 * otherwise. filterTaskSlots is not applied here, and multi-day slots count once per day.
	 */
	public int getPeriodFinished()
	{
		boolean showFinished = FilterHandler.getInstance().isShowFinished();
		int numTasks = 0;
		if(showFinished)
		{
			for(List<TaskSlot> t : periodData.values())
			{
				
				
				if(FilterHandler.getInstance().getFilterCustomer() != null)
				{
					t = filterCustomerTaskSlots(t);
				}
				
				if(FilterHandler.getInstance().getFilterCostResource() != null)
				{
					t = filterCostResourceTaskSlots(t);
				}
				
				for(TaskSlot ts : t)
				{
					if(ts.isFinished())
					{
						numTasks++;
					}
				}
			}
		}
		return numTasks;
	}
	
	public Date getDate()
	{
		return d;
	}
	
	public void setDate(Date d)
	{
		this.d = d;
	}
	
	public void setDateToLastDay()
	{
		// Moves by exactly 24 hours, so across a daylight saving change the time of day shifts by
		// an hour.
		d = new Date(d.getTime()- 86400000);
	}
	
	public void setDateToNextDay()
	{
		d = new Date(d.getTime()+ 86400000);
	}
	
	/**
	 * Jumps to the first of the previous month at the device's current time of day; for example, a
	 * d on March 31 becomes February 1.
	 */
	public void setDateToLastMonth()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		
		GregorianCalendar gc = new GregorianCalendar();
	    gc.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1);
	    gc.add(GregorianCalendar.MONTH, -1);
	    d = gc.getTime();
	}
	
	/**
	 * Jumps to the first of the next month; Calendar.add carries December over into January of the
	 * next year.
	 */
	public void setDateToNextMonth()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		
		GregorianCalendar gc = new GregorianCalendar();
	    gc.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), 1);
	    gc.add(GregorianCalendar.MONTH, 1);
	    d = gc.getTime();
	}
	
	/**
	 * Returns false only when the driving module and TASK_STARTWITH_DRIVERACTIVE are both on and
	 * the app has no current driver assignment.
	 */
	public boolean allowTaskActionForDriverAssignment()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		if(!prefs.getBoolean("MODULE_DRIVING_ACTIVE", false) || !prefs.getBoolean("TASK_STARTWITH_DRIVERACTIVE", false) || (((MomentApp)context.getApplicationContext()).getCurrentDriverAssignmentResourceId() != null))
		{
			return true;
		}
		return false;
	}

	
	/**
	 * Rebuilds actSlots in three bands. Slots with client status 1 and task state other than 5 and
	 * 6 come first, ordered by tour order. The remaining unfinished slots follow, and a slot that
	 * is task state 5 or 6 or client status 2 or 5 is appended last in input order.
	 */
	private void sortTaskDataPrio() {
		
		// The list is cloned before clearing, and this requires actSlots to be an ArrayList; every
		// slot must have its task set.
		List<TaskSlot> tempList = (ArrayList<TaskSlot>)((ArrayList<TaskSlot>) actSlots).clone();
		actSlots.clear();
		
		List<TaskSlot> finished= new ArrayList<TaskSlot>();
	
		// A slot is inserted before the first slot with a strictly higher tour order, so equal
		// tour orders keep their input order.
		int index = 0;
		
		if(tempList != null)
		{
			for(TaskSlot t : tempList)
			{
					
					if(t.getClientStatus() == 1 && (t.getTask().getTaskState() != 6 && t.getTask().getTaskState() != 5)) // RUNNING
					{
						if(actSlots.size() == 0)
						{
							actSlots.add(t);
						}
						else
						{
							index = -1;
							
							for(TaskSlot pl : actSlots)
							{
								// A running slot goes before the first slot that is not running or
								// has a higher tour order, so it stays within the running band.
								if( pl.getClientStatus() != 1 || pl.getTour_order() > t.getTour_order())
								{
									index = actSlots.indexOf(pl);
									break;
								}
							}
							if(index == -1)
							{
								actSlots.add(t);
							}
							else
							{
								actSlots.add(index, t);
							}
							
						}
					}
					else if(t.getTask().getTaskState() == 6 || t.getTask().getTaskState() == 5 || t.getClientStatus() == 2 || t.getClientStatus() == 5)
					{
						finished.add(t);
					}
					else // PLANNED
					{
						
						if(actSlots.size() == 0)
						{
							actSlots.add(t);
						}
						else
						{
							index = -1;
							
							for(TaskSlot pl : actSlots)
							{
								
								// A planned slot goes before the first slot of any kind with a
								// higher tour order, running slots included.
								if(pl.getTour_order() > t.getTour_order() )
								{
									index = actSlots.indexOf(pl);
									break;
								}
							}
							
							if(index == -1)
							{
								actSlots.add(t);
							}
							else
							{
								actSlots.add(index, t);
							}
						}
					}
					
					
					
			}
			
			
		}
		
		
		
		

		for(TaskSlot t : finished)
		{
			actSlots.add(t);
			
		}
		
	}
	
	/**
	 * In tour mode it delegates to sortTaskDataPrio. Otherwise it reorders actSlots into running
	 * slots, then planned slots, then finished slots. sortByPlannedDate true inserts before the
	 * first later date (ascending), false before the first earlier date (descending); an undated
	 * slot goes to the front when descending and to the end otherwise.
	 */
	public void sortTaskDataDefault(boolean sortByPlannedDate, boolean showFinished)
	{
		if(loadMode == MODE_LOAD_TOUR)
		{
			sortTaskDataPrio();
			return;
		}
		
		List<TaskSlot> tempList = (ArrayList<TaskSlot>)((ArrayList<TaskSlot>) actSlots).clone();
		actSlots.clear();
		
		List<TaskSlot> finished= new ArrayList<TaskSlot>();
	
		int index = 0;
		
		if(tempList != null)
		{
			for(TaskSlot t : tempList)
			{
				
				
				// The state key check comes first, so FINISHED and NOFIXED slots join the finished
				// band even when showFinished is false.
				if(t.getStateKey() != null && (t.getStateKey().equals("FINISHED") || t.getStateKey().equals("NOFIXED")))
				{
					finished.add(t);
				}
				else
				{
					
					if(t.getClientStatus() == 1 && (t.getTask().getTaskState() != 6 && t.getTask().getTaskState() != 5)) // RUNNING
					{
						if(actSlots.size() == 0)
						{
							actSlots.add(t);
						}
						else if(t.getPlannedFrom() != null)
						{
							index = -1;
							
							for(TaskSlot pl : actSlots)
							{
								// A running slot is inserted before the first slot that is not
								// running or undated. Example, ascending: with running slots at
								// 9:00 and 11:00, a new one at 10:00 goes between them and stays
								// ahead of every planned slot.
								if( pl.getClientStatus() != 1 || pl.getPlannedFrom() == null)
								{
									index = actSlots.indexOf(pl);
									break;
								}
								else if( pl.getPlannedFrom() != null)
								{
									
									
									if(sortByPlannedDate)
									{
										if(pl.getPlannedFrom().after(t.getPlannedFrom()))
										{
											index = actSlots.indexOf(pl);
											break;
										}
									}
									else
									{
										if(pl.getPlannedFrom().before(t.getPlannedFrom()))
										{
											index = actSlots.indexOf(pl);
											break;
										}
									}
									
									
								}
								
							}
							if(index == -1)
							{
								actSlots.add(t);
							}
							else
							{
								actSlots.add(index, t);
							}
							
						}
						else if(t.getPlannedFrom() == null && !sortByPlannedDate)
						{
							actSlots.add(0, t);
						}
						else
						{	
							actSlots.add(t);
						}
					}
					else if(showFinished && t.isFinished())
					{
						// With showFinished false, finished slots not caught by the state key fall
						// into the planned branch and are sorted among the planned slots.
						finished.add(t);
					}
					else // PLANNED
					{
						
						if(actSlots.size() == 0)
						{
							actSlots.add(t);
						}
						else if(t.getPlannedFrom() != null)
						{
							index = -1;
							
							for(TaskSlot pl : actSlots)
							{
								
								
								// Running slots are passed over, so a planned slot lands after
								// them, before the first planned slot with a later date (or
								// earlier date, when descending), or before the first undated
								// planned slot.
								if( pl.getClientStatus() != 1 && pl.getPlannedFrom() != null )
								{
									if(sortByPlannedDate)
									{
										if(pl.getPlannedFrom().after(t.getPlannedFrom()))
										{
											index = actSlots.indexOf(pl);
											break;
										}
									}
									else
									{
										if(pl.getPlannedFrom().before(t.getPlannedFrom()))
										{
											index = actSlots.indexOf(pl);
											break;
										}
									}	
									
								}
								else if(pl.getClientStatus() != 1 && pl.getPlannedFrom() == null)
								{
									
									index = actSlots.indexOf(pl);
									break;
								}
							}
							
							if(index == -1)
							{
								actSlots.add(t);
							}
							else
							{
								actSlots.add(index, t);
							}
						}
						else if(t.getPlannedFrom() == null && !sortByPlannedDate)
						{
							actSlots.add(0, t);
						}
						else
						{
							actSlots.add(t);
						}
					}
					
					
					
				}
			}
			for(TaskSlot t : finished)
			{
				if(loadMode == MODE_LOAD_FINISHED)
				{
					// In finished mode each finished slot goes to index 0, which reverses them: A,
					// B, C become C, B, A at the top.
					actSlots.add(0, t);
				}
				else
				{
					actSlots.add(t);
				}
			}
		}
		
		
		
	
	}
	
	/**
	 * Same ordering as the member version, applied to the given list, which must be an ArrayList,
	 * is cleared, refilled and returned. It does not delegate in tour mode, and its finished band
	 * uses task state 5 or 6 or client status 2 or 5 instead of isFinished; loadMode still sets
	 * the order of the finished band.
	 */
	public List<TaskSlot> sortTaskDataDefault(List<TaskSlot> actSlots, boolean sortByPlannedDate, boolean showFinished)
	{
	 
		List<TaskSlot> tempList = (ArrayList<TaskSlot>)((ArrayList<TaskSlot>) actSlots).clone();
		actSlots.clear();
		
		List<TaskSlot> finished= new ArrayList<TaskSlot>();

		int index = 0;
		
		if(tempList != null)
		{
			for(TaskSlot t : tempList)
			{
				
				if(t.getStateKey() != null && (t.getStateKey().equals("FINISHED") || t.getStateKey().equals("NOFIXED")))
				{
					finished.add(t);
				}
				else
				{
					
					if(t.getClientStatus() == 1 && (t.getTask().getTaskState() != 6 && t.getTask().getTaskState() != 5)) // RUNNING
					{
						if(actSlots.size() == 0)
						{
							actSlots.add(t);
						}
						else if(t.getPlannedFrom() != null)
						{
							index = -1;
							
							for(TaskSlot pl : actSlots)
							{
								if( pl.getClientStatus() != 1 || pl.getPlannedFrom() == null)
								{
									index = actSlots.indexOf(pl);
									break;
								}
								else if( pl.getPlannedFrom() != null)
								{
									
									
									if(sortByPlannedDate)
									{
										if(pl.getPlannedFrom().after(t.getPlannedFrom()))
										{
											index = actSlots.indexOf(pl);
											break;
										}
									}
									else
									{
										if(pl.getPlannedFrom().before(t.getPlannedFrom()))
										{
											index = actSlots.indexOf(pl);
											break;
										}
									}
								}
								
							}
							if(index == -1)
							{
								actSlots.add(t);
							}
							else
							{
								actSlots.add(index, t);
							}
							
						}
						else if(t.getPlannedFrom() == null && !sortByPlannedDate)
						{
							actSlots.add(0, t);
						}
						else
						{	
							actSlots.add(t);
						}
					}
					else if(showFinished && (t.getTask().getTaskState() == 6 || t.getTask().getTaskState() == 5 || t.getClientStatus() == 2 || t.getClientStatus() == 5))
					{
						finished.add(t);
					}
					else // PLANNED
					{
						
						if(actSlots.size() == 0)
						{
							actSlots.add(t);
						}
						else if(t.getPlannedFrom() != null)
						{
							index = -1;
							
							for(TaskSlot pl : actSlots)
							{
								
								if( pl.getClientStatus() != 1 && pl.getPlannedFrom() != null )
								{
									
									
									if(sortByPlannedDate)
									{
										if(pl.getPlannedFrom().after(t.getPlannedFrom()))
										{
											index = actSlots.indexOf(pl);
											break;
										}
									}
									else
									{
										if(pl.getPlannedFrom().before(t.getPlannedFrom()))
										{
											index = actSlots.indexOf(pl);
											break;
										}
									}
								}
								else if(pl.getClientStatus() != 1 && pl.getPlannedFrom() == null)
								{
									index = actSlots.indexOf(pl);
									break;
								}
							}
							
							if(index == -1)
							{
								actSlots.add(t);
							}
							else
							{
								actSlots.add(index, t);
							}
						}
						else if(t.getPlannedFrom() == null && !sortByPlannedDate)
						{
							actSlots.add(0, t);
						}
						else
						{
							actSlots.add(t);
						}
					}
					
					
					
				}
			}
			for(TaskSlot t : finished)
			{
				if(loadMode == MODE_LOAD_FINISHED)
				{
					actSlots.add(0, t);
				}
				else
				{
					actSlots.add(t);
				}
			}
		}
		
		return actSlots;
		
	}
	
	
	/**
	 * Orders slots by a history entry: the TASKSLOT_RECEIVED entry for mode 8, otherwise the
	 * newest entry. Slots without an entry are left out. Entries are kept in a parallel list at
	 * the same indices, and each slot costs one database query.
	 */
	public List<TaskSlot> sortTaskDataByHistoryEntry(List<TaskSlot> slots, boolean ascending, int mode)
	{
		List<TaskSlot> tmp = new ArrayList<TaskSlot>();
		List<EntityHistoryEntry> entries = new ArrayList<EntityHistoryEntry>();
		
		
		for(TaskSlot ts : slots)
		{
			EntityHistoryEntry entry = null;
			if(mode == 8)
			{
				entry = DaoFactory.getInstance().createEntityHistoryDao().getEntryForType(ts.getId(), EntityHistoryEntry.TASKSLOT_RECEIVED);
			}
			else
			{
				// newest history entry of the slot
				List<EntityHistoryEntry> slotEntries = DaoFactory.getInstance().createEntityHistoryDao().getByGuids("entityGuid", EntityHelper.entityToList(ts.getId()), "", "timeStamp desc");
				if(slotEntries != null && slotEntries.size() >0)
				{
					entry = slotEntries.get(0);
				}
			}
			if(entry != null)
			{
				if(tmp.size() == 0)
				{
					tmp.add(ts);
					entries.add(entry);
				}
				else
				{
					int index = -1;
					
					for(int i = 0; i< tmp.size(); i++)
					{
						
						// Example, ascending: with timestamps 5 and then 3, the 3 goes to index 0,
						// giving [3, 5]; a later 5 is not smaller than either, so it goes to the
						// end and equal timestamps keep input order.
						if((ascending && entry.getTimeStamp() < entries.get(i).getTimeStamp()) || (!ascending && entry.getTimeStamp() > entries.get(i).getTimeStamp()))
						{
							index = i;
							break;
						}
					}
					
					if(index == -1)
					{
						tmp.add(ts);
						entries.add(entry);
					}
					else
					{
						tmp.add(index, ts);
						entries.add(index, entry);
					}
				}
			}
		}
		
		return tmp;
	}
	
	/**
	 * Only a filter of type 2 sorts, and it uses its first sub-filter, so getFilters() must be
	 * non-empty; every other case returns the input.
	 */
	public List<TaskSlot> sortTaskData(List<TaskSlot> slots, TaskFilter filter)
	{
		if(filter != null && filter.getType() == 2)
		{
			return filter.sortElements(slots, filter.getFilters().get(0));
		}
		return slots;
	}
	
	public List<TaskGroup> sortTaskGroups(List<TaskGroup> groups, TaskFilter filter)
	{
		if(filter != null)
		{
			groups = filter.sortGroups(groups);
		}
		return groups;
	}
	
	/**
	 * Grouping happens only for a filter of type 1; any other case returns null rather than an
	 * empty list.
	 */
	public List<TaskGroup> groupTaskData(List<TaskSlot> slots, TaskFilter filter)
	{
		if(filter != null && filter.getType() == 1)
		{
			return filter.groupElements(slots);
		}
		return null;
	}

	public void setTour_oid(UUID tour_oid) {
		this.tour_oid = tour_oid;
	}

	/**
	 * Replaces the loaded list by reference, without sorting or attaching tasks.
	 */
	public void setTourTasks(List<TaskSlot> loadTour) {
		this.actSlots = loadTour;
	}

	/**
	 * Returns the matching slots themselves, and their count is the list's size; every loaded slot
	 * must have its task set.
	 */
	public List<TaskSlot> countActTaskForType(UUID selectedTaskType) {

		List<TaskSlot> result = new ArrayList<TaskSlot>();
		
		if(actSlots != null)
		{
			for(TaskSlot ts : actSlots)
			{
				if(ts.getTask().getTaskDescriptionId().equals(selectedTaskType))
				{
					result.add(ts);
				}
			}
		}
		return result;
	}

	
	
	/**
	 * Two ranges match when they share a start, share an end, or when one endpoint of the slot
	 * lies strictly inside the range, or the slot covers it. Example: 9:00–10:00 against
	 * 10:00–11:00 fails every test, so touching ranges do not match. Slots without planned dates
	 * and slots whose id is in skipTask are excluded.
	 */
	public List<TaskSlot> getTaskSlotsMatchingDate(Date startTime, Date endTime, List<TaskSlot> skipTask, List<TaskSlot> tasks)
	{
		List<TaskSlot> result = new ArrayList<TaskSlot>();
		for(TaskSlot t : tasks)
		{
			if(t.getPlannedFrom() == null || t.getPlannedTo() == null)
			{
				continue;
			}
			
			
			if(t.getPlannedFrom().compareTo(startTime) ==0 || t.getPlannedTo().compareTo(endTime) ==0 
					|| (t.getPlannedFrom().after(startTime) && t.getPlannedFrom().before(endTime))
					|| (t.getPlannedTo().after(startTime) && t.getPlannedTo().before(endTime))
					|| (t.getPlannedFrom().before(startTime) && t.getPlannedTo().after(endTime)))
			{
				
				
				
				boolean skip = false;
				if(skipTask != null && skipTask.size() >0)
				{
					for(TaskSlot te : skipTask)
					{
						if(te.getId().equals(t.getId()))
						{
							skip = true;
							break;
						}
					}
				}
				
				if(!skip)
				{
					result.add(t);
				}
			}
			
		}
		return result;
	}

	/**
	 * List.remove(Object) uses TaskSlot.equals; the result is false when the list is null, empty
	 * or lacks the slot.
	 */
	public boolean removeSlot(TaskSlot actTaskSlot) {
		if(actSlots != null && !actSlots.isEmpty())
		{
			return actSlots.remove(actTaskSlot);
		}
		return false;
	}


	/**
	 * Searches the loaded slots linearly by id and returns null when no list is loaded or no id
	 * matches.
	 */
	public TaskSlot getTaskFromAllLoadedTasks(UUID taskId) {
		
		if(actSlots != null)
		{
			for(TaskSlot ts : getAllLoadedTaskSlots())
			{
				if(ts.getId().equals(taskId))
				{
					return ts;
				}
			}
		}
		return null;
	}
	

	
	
	/**
	 * Collects the slots with the given client status and takes the title, icon and background
	 * from TaskGuiRenderer; the group's prio is the state value itself.
	 */
	public TaskSlotGroup getTaskslotGroupForState(int clientState, List<TaskSlot> tasksList)
	{
		List<TaskSlot> groupTasks = new ArrayList<TaskSlot>();
		for(TaskSlot ts : tasksList)
		{
			if(ts.getClientStatus() == clientState)
			{
				groupTasks.add(ts);
			}
		}
		
		TaskSlotGroup statusGroup = new TaskSlotGroup(groupTasks, context.getString(TaskGuiRenderer.getStatusTextForTaskState(clientState)), clientState);
		statusGroup.setGroupImage(TaskGuiRenderer.getStatusIconForTaskState(clientState));
		statusGroup.setBackground(TaskGuiRenderer.getBackGroundColorForTaskState(clientState, context));
		statusGroup.setSlots(groupTasks);
		statusGroup.setPrio(clientState);
		return statusGroup;
	}
	
	/**
	 * Collects distinct descriptions by task key, keeping the first description seen for each key
	 * in order of first appearance; each slot needs its task and description.
	 */
	public List<TaskDescription> getTaskTypes(List<TaskSlot> taskList)
	{
		List<TaskDescription> result = new ArrayList<TaskDescription>();
		for(TaskSlot t : taskList)
		{
			boolean isInList = false;
			for(TaskDescription td : result)
			{
				if(td.getTaskKey().equals(t.getTask().getTaskDescription().getTaskKey()))
				{
					isInList = true;
					break;
				}
			}
			
			if(!isInList)
			{
				result.add(t.getTask().getTaskDescription());
			}
		}
		return result;
	}
	
	/**
	 * Matches by task key. The background is set only for a non-empty signal colour, and
	 * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
	 */
	public TaskSlotGroup getTaskslotGroupForTaskType( TaskDescription td, List<TaskSlot> tasksList, int prio)
	{
		List<TaskSlot> groupTasks = new ArrayList<TaskSlot>();
		for(TaskSlot ts : tasksList)
		{
			if(ts.getTask().getTaskDescription().getTaskKey().equals(td.getTaskKey()))
			{
				groupTasks.add(ts);
			}
		}
		
		TaskSlotGroup taskTypeGroup = new TaskSlotGroup(groupTasks, td.getTaskKey(), prio);
		taskTypeGroup.setPrio(prio);
		
		if(!TextUtils.isEmpty(td.getSignal_color()))
		{
			taskTypeGroup.setBackground(Color.parseColor(td.getSignal_color()));
		}
		
		return taskTypeGroup;
	}
	
	/**
	 * Distinct project ids in order of first appearance; contains makes this quadratic in the
	 * number of slots.
	 */
	public List<UUID> getProjectsForTaskSlots(List<TaskSlot> slots)
	{
		List<UUID> result  = new ArrayList<UUID>();
		
		for(TaskSlot ts : slots)
		{
			if(ts.getTask().getProjectId() != null && !result.contains(ts.getTask().getProjectId()))
			{
				result.add(ts.getTask().getProjectId());
			}
		}
		
		return result;
	}
	
	/**
	 * Distinctness uses Resource.equals, while getTaskslotGroupForPlace matches places by id.
	 */
	public List<Resource> getPlacesForTaskSlots(List<TaskSlot> slots)
	{
		List<Resource> result  = new ArrayList<Resource>();
		
		for(TaskSlot ts : slots)
		{
			if(ts.getTask().getPlace() != null && !result.contains(ts.getTask().getPlace()))
			{
				result.add(ts.getTask().getPlace());
			}
		}
		
		return result;
	}
	
	/**
	 * A null project collects the slots without a project id under the NO_PROJECT text.
	 */
	public TaskSlotGroup getTaskslotGroupForProject(Project project, List<TaskSlot> tasksList, int prio)
	{
		List<TaskSlot> groupTasks = new ArrayList<TaskSlot>();
		for(TaskSlot ts : tasksList)
		{
			if((project == null && ts.getTask().getProjectId() == null) || (project != null   && ts.getTask().getProjectId() != null && ts.getTask().getProjectId().equals(project.getId())))
			{
				groupTasks.add(ts);
			}
		}
		
		String text =project == null ? ActMoment.getCustomString(context, R.string.NO_PROJECT) : project.getName();
		
		TaskSlotGroup projectGroup = new TaskSlotGroup(groupTasks, text, prio);
		
		projectGroup.setGroupImage(R.drawable.project);
		
		return projectGroup;
	}
	
	public TaskSlotGroup getTaskslotGroupForPlace(Resource place, List<TaskSlot> tasksList, int prio)
	{
		List<TaskSlot> groupTasks = new ArrayList<TaskSlot>();
		for(TaskSlot ts : tasksList)
		{
			if((place == null && ts.getTask().getPlace() == null) || (place != null   && ts.getTask().getPlace() != null && ts.getTask().getPlace().getId().equals(place.getId())))
			{
				groupTasks.add(ts);
			}
		}
		
		String text =place == null ? ActMoment.getCustomString(context, R.string.NO_PLACE) : place.getName();
		
		TaskSlotGroup placeGroup = new TaskSlotGroup(groupTasks, text, prio);
		
		placeGroup.setGroupImage(Resource.getImageResourceForType(11));
		
		return placeGroup;
	}
	
	/**
	 * Distinct, non-empty main-part address strings in order of first appearance.
	 */
	public List<String> getAddressStringsForTaskSlots(List<TaskSlot> slots)
	{
		List<String> result = new ArrayList<String>();
		
		for(TaskSlot ts : slots)
		{
			if(ts.getTask().getTaskAddress() != null)
			{
				String addressString = ts.getTask().getTaskAddress().getAddressMainPartString();
				if(!TextUtils.isEmpty(addressString) && !result.contains(addressString))
				{
					result.add(addressString);
				}
			}
		}
		
		return result;
	}
	
	
	public TaskSlotGroup getTaskslotGroupForTaskAdressString(String address, List<TaskSlot> tasksList, int prio)
	{
		List<TaskSlot> groupTasks = new ArrayList<TaskSlot>();
		for(TaskSlot ts : tasksList)
		{
			// An empty or null address collects the slots with no address or an empty main part;
			// otherwise the main part must equal the address exactly.
			if((TextUtils.isEmpty(address) && (ts.getTask().getTaskAddress() == null || TextUtils.isEmpty(ts.getTask().getTaskAddress().getAddressMainPartString())))|| (!TextUtils.isEmpty(address) && ts.getTask().getTaskAddress()!=null && ts.getTask().getTaskAddress().getAddressMainPartString().equals(address)))
			{
				groupTasks.add(ts);
			}
		}
		
		
		
		TaskSlotGroup placeGroup = new TaskSlotGroup(groupTasks, TextUtils.isEmpty(address) ? ActMoment.getCustomString(context, R.string.T_addressNotFound) : address, prio);
		
		placeGroup.setGroupImage(R.drawable.ic_map_marker_blue_24dp);
		
		return placeGroup;
	}

	public int getSortMode()
	{
		return sortMode;
	}

	/**
	 * The mode is also stored under KEY_SORTMODE, so the next handler, which reads it in the
	 * constructor, keeps it.
	 */
	public void setSortMode(int sortMode)
	{
		this.sortMode = sortMode;
		// commit() writes synchronously and blocks until the value is stored, unlike apply().
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_SORTMODE, sortMode).commit();
	}

	/**
	 * The mode is also stored under KEY_GROUPMODE, so the next handler, which reads it in the
	 * constructor, keeps it.
	 */
	public void setGroupMode(int groupMode)
	{
		this.groupMode = groupMode;
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_GROUPMODE, groupMode).commit();
	}

	public List<TaskSlotGroup> getGroups()
	{
		return groups;
	}

	/**
	 * Groups the slots by this handler's group mode; getGroups() returns the result.
	 */
	public void initTaskSlotGroups(List<TaskSlot> slots)
	{
		// Uses the stored groupMode and replaces any earlier groups.
		groups = getTaskslotGroups(groupMode, slots);
	}

	/**
	 * Groups the slots by the given mode: state (in progress, open, done), task type, project,
	 * place or address. Empty groups are left out, and slots without a project, place or address
	 * come last. Any other mode gives no groups.
	 */
	public List<TaskSlotGroup> getTaskslotGroups(int groupMode, List<TaskSlot> actSlots) {
        List<TaskSlotGroup> groups = new ArrayList<TaskSlotGroup>();

        // Counts the groups added so far and serves as the prio of the next one; the trailing
        // no-project, no-place or no-address group gets the count after the last added group.
        int groupCount = 0;

        // The state groups come in fixed order for statuses 1, 0 and 2; a slot with any other
        // status, such as 5, appears in no group.
        if (groupMode == 1) {
            TaskSlotGroup inpr = getTaskslotGroupForState(1, actSlots);

            if (inpr.countSlots() > 0) {
                groups.add(inpr);
            }

            TaskSlotGroup todo = getTaskslotGroupForState(0, actSlots);

            if (todo.countSlots() > 0) {
                groups.add(todo);
            }

            TaskSlotGroup done = getTaskslotGroupForState(2, actSlots);

            if (done.countSlots() > 0) {
                groups.add(done);
            }

            

        } else if (groupMode == 2) {

            List<TaskDescription> taskTypes = getTaskTypes(actSlots);
            for (TaskDescription typ : taskTypes) {
                TaskSlotGroup group = getTaskslotGroupForTaskType(typ, actSlots, groupCount);
                if (group.countSlots() > 0) {
                    groups.add(group);
                    groupCount++;
                }
            }
        }

        else if (groupMode == 3) {
            List<UUID> projectIds = getProjectsForTaskSlots(actSlots);

            for (UUID projId : projectIds) {
                // A project id not found in the database gets no group, and its slots appear
                // nowhere, because the null group takes only slots without a project id.
                Project proj = DaoFactory.getInstance().createProjectDao().getById(projId);

                if (proj != null) {
                    TaskSlotGroup group = getTaskslotGroupForProject(proj, actSlots, groupCount);
                    if (group.countSlots() > 0) {
                        groups.add(group);
                        groupCount++;
                    }
                }
            }

            TaskSlotGroup group = getTaskslotGroupForProject(null, actSlots, groupCount);
            if (group.countSlots() > 0) {
                groups.add(group);
            }
        } else if(groupMode == 6){
            List<Resource> places = getPlacesForTaskSlots(actSlots);

            for (Resource place : places) {
                TaskSlotGroup group = getTaskslotGroupForPlace(place, actSlots, groupCount);
                if (group.countSlots() > 0) {
                    groups.add(group);
                    groupCount++;
                }
            }

            TaskSlotGroup group = getTaskslotGroupForPlace(null, actSlots, groupCount);
            if (group.countSlots() > 0) {
                groups.add(group);
            }
        } else if (groupMode == 4) {
            List<String> addressList = getAddressStringsForTaskSlots(actSlots);

            for (String address : addressList) {
                TaskSlotGroup group = getTaskslotGroupForTaskAdressString(address, actSlots, groupCount);
                if (group.countSlots() > 0) {
                    groups.add(group);
                    groupCount++;
                }
            }

            TaskSlotGroup group = getTaskslotGroupForTaskAdressString(null, actSlots, groupCount);
            if (group.countSlots() > 0) {
                groups.add(group);
            }
        }
        return groups;
    }

	public TaskSlot getTaskSlotById(UUID id)
	{
	
		for(TaskSlot ts : getAllLoadedTaskSlots())
		{
			if(ts.getId().equals(id))
			{
				return ts;
			}
		}
		return null;
	}
	
	
	/**
	 * newState 1 starts the slot, 2 finishes it and 7 resets it to client status 0; any other
	 * value changes nothing and returns false. The context must be an Activity whose application
	 * is MomentApp.
	 */
	public boolean setTaskSlotState(TaskSlot slot, int newState, int resolution, String commentText)
	{
		if(newState == 1)
		{
			
			// pause the task that is currently running before starting the new one
			if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASK_PAUSE_OTHER_ON_START", false) && ((MomentApp)((Activity)context).getApplication()).getCurrentTaskId() != null)
			{
				TaskSlot running = null;
				List<TaskSlot> loadedSlots = getAllLoadedTaskSlotsForCurrentModeWithFilter();
				for(TaskSlot t : loadedSlots)
				{
					if(t.getId().equals(((MomentApp)((Activity)context).getApplication()).getCurrentTaskId()))
					{
						running = t;
						break;
					}
				}
				
				
				if(running == null)
				{
					running = DaoFactory.getInstance().createTaskSlotDao().getSingleWithAllInfo( ((MomentApp)((Activity)context).getApplication()).getCurrentTaskId(), context);
				}
				
				// The other running slot is set to client status 3, saved, given a state history
				// record and, if enabled, a TASKSLOT_STOPPED entry, before this slot starts.
				if(running != null && running.getClientStatus() == 1)
				{
					running.setClientStatus(3, 0);
					running.updateTaskSlotState(running.getClientStatus(), context);
					DaoFactory.getInstance().createTaskSlotDao().save(running);
					TaskDataHandler.handleTaskSlotStateHistoryAction(running, null);
					if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASK_ACTION_SAVE2HISTORY", true))
					{
						DaoFactory.getInstance().createEntityHistoryDao().save(running.createEntityHistoryEntry(cydania.g360.data.entityhistory.EntityHistoryEntry.TASKSLOT_STOPPED));
					}
				}
			}
			
			
			
			slot.setClientStatus(1, resolution);
			slot.updateTaskSlotState(slot.getClientStatus(), context);
			DaoFactory.getInstance().createTaskSlotDao().save(slot);
			
			// Without TASK_MULTIPLE_RUN the app tracks this slot as the current one; with it, the
			// current id is left untouched.
			if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASK_MULTIPLE_RUN", false))
			{
				((MomentApp)((Activity)context).getApplication()).setCurrentTaskId(slot.getId());
			}
			
			TaskDataHandler.handleTaskSlotStateHistoryAction(slot, commentText);
			if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASK_ACTION_SAVE2HISTORY", true))
			{
				DaoFactory.getInstance().createEntityHistoryDao().save(slot.createEntityHistoryEntry(cydania.g360.data.entityhistory.EntityHistoryEntry.TASKSLOT_STARTED));
			}
			return true;
		}
		else if(newState == 2)
		{
			// finishTask saves the new state and closes the form instances; this method then
			// clears the current slot, records history, stores any comment and triggers a sync.
			TaskDataHandler.finishTask(slot, resolution,context);
			if(!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASK_MULTIPLE_RUN", false))
			{
				((MomentApp)((Activity)context).getApplication()).setCurrentTaskId(null);
			}
			
			TaskDataHandler.handleTaskSlotStateHistoryAction(slot, commentText);
			
			// A comment is stored only for non-null, non-empty text; its author is the user's
			// surname and forename separated by a comma, and it is both saved and added to the
			// slot.
			if(commentText != null && !commentText.equals(""))
			{
				TaskComment comment = new TaskComment(UUID.randomUUID(), ResourceDataHandler.getInstance().getParkey(), Controller.get().userData_getUD().get_surename()+", "+Controller.get().userData_getUD().get_forename() , 
						commentText, Controller.get().clock_getCurrentTimeMillis(),0L);
				comment.setSlot_oid(slot.getId());
				comment.setConfirmation_date(Controller.get().clock_getCurrentTimeMillis());
				DaoFactory.getInstance().createTaskCommentDao().save(comment);
				slot.addTaskComment(comment);
			}
			((MomentApp)((Activity)context).getApplication()).doSync();
			return true;
		}
		else if(newState == 7)
		{
			// Resets to client status 0 with resolution 0; unlike a start or finish, no entity
			// history entry is written.
			slot.setClientStatus(0, 0);
			slot.updateTaskSlotState(slot.getClientStatus(), context);
			DaoFactory.getInstance().createTaskSlotDao().save(slot);
			TaskDataHandler.handleTaskSlotStateHistoryAction(slot, commentText);
			((MomentApp)((Activity)context).getApplication()).doSync();
			return true;
		}
		return false;
	}

	
	/**
	 * Uses the same overlap rule as getTaskSlotsMatchingDate. Holidays without a start time are
	 * skipped, and any holiday with a start must also have an end.
	 */
	public static List<Holiday> getHolidaysMatchingDate(Date startTime, Date endTime,List<Holiday> hl)
	{
		List<Holiday> result = new ArrayList<Holiday>();
		
		for(Holiday h :hl)
		{
			if(h.getStartTime() == null)
			{
				continue;
			}
			
			if(h.getStartTime().getTime().compareTo(startTime) == 0 || h.getEndTime().getTime().compareTo(endTime) == 0
					|| (h.getStartTime().getTime().after(startTime)&& h.getStartTime().getTime().before(endTime))
					|| (h.getEndTime().getTime().after(startTime) && h.getEndTime().getTime().before(endTime) )
					|| (h.getStartTime().getTime().before(startTime) && h.getEndTime().getTime().after(endTime)))
			{
				result.add(h);
			}
		}
		
		return result;
	}
	
	/**
	 * Same overlap rule as getHolidaysMatchingDate, applied to absences.
	 */
	public static List<Absence> getAbsenceMatchingDate(Date startTime, Date endTime,List<Absence> al)
	{
		List<Absence> result = new ArrayList<Absence>();
		
		for(Absence a :al)
		{		
			if(a.getStartTime() == null)
			{
				continue;
			}
			
			if(a.getStartTime().getTime().compareTo(startTime) == 0 || a.getEndTime().getTime().compareTo(endTime) == 0
					|| (a.getStartTime().getTime().after(startTime)&& a.getStartTime().getTime().before(endTime))
					|| (a.getEndTime().getTime().after(startTime) && a.getEndTime().getTime().before(endTime) )
					|| (a.getStartTime().getTime().before(startTime) && a.getEndTime().getTime().after(endTime)))
			{
				result.add(a);
			}
		}
		
		return result;
	}
	

	/**
	 * Every loaded slot must have its task set for this scan.
	 */
	public boolean hasTasksWithProjects()
	{
		for(TaskSlot ts : getAllLoadedTaskSlots())
		{
			if(ts.getTask().getProjectId() != null)
			{
				return true;
			}
		}
		
		return false;
	}
	
	

	/**
	 * Reads the place from the task description, while getPlacesForTaskSlots reads it from the
	 * task.
	 */
	public boolean hasTasksWithPlaces()
	{
		for(TaskSlot ts : getAllLoadedTaskSlots())
		{
			if(ts.getTask().getTaskDescription().getPlace() != null)
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * True when at least one project time entry exists for the slot's id.
	 */
	public static boolean hasRecordedActivitiesForTask(TaskSlot ts)
	{
		List<ProjectTimeEntry> entries = DaoFactory.getInstance().createProjectTimeEntryDao().getProjectTimeEntryForSlotId(ts.getId());
		if(entries != null && entries.size() >0)
		{
			return true;
		}
		return false;

	}
	
	/**
	 * True when some form instance of the slot has a form description that can be found and at
	 * least one stored value; instances whose description is not found are ignored.
	 */
	public static boolean hasRecordedValuesForTask(Context context, TaskSlot tS)
	{
		List<FormInstance> instances =  DaoFactory.getInstance().createFormInstanceDao().getFormInstancesForSlotId(tS.getId());
		if(instances != null && instances.size()> 0)
		{
			for(FormInstance fi : instances)
			{
				if(FormDataHandler.getInstance().getFormDescriptionAndInit(context, fi.getFd_oid()) != null)
				{
					List<Value> values = DaoFactory.getInstance().createValueDao().getValuesForFormId(fi.getId());
					if(values != null && values.size() > 0) 
					{
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * True when a history record has the same state as the slot's current client status and was
	 * recorded by the own resource (parkey).
	 */
	public static boolean checkTaskStateHistoryForSlot(TaskSlot ts)
	{
		boolean hasEntry = false;
		List<TaskSlotStateHistory> hl = DaoFactory.getInstance().createTaskSlotStateHistoryDao().getByGuids("slot_oid", EntityHelper.entityToList(ts.getId()));
		
		if(!hl.isEmpty())
		{
			for(TaskSlotStateHistory l : hl)
			{
				if(l.getState() == ts.getClientStatus() && l.getR_oid() != null && l.getR_oid().equals(ResourceDataHandler.getInstance().getParkey()))
				{
					hasEntry = true;
					break;
				}
			}

		}
		return hasEntry;
	}

	public static boolean allowTaskActionForTimeRecordingState(Context context)
	{
		// Both module preferences default to true. The action is refused only when one of them is
		// on, TASK_STARTWITHTIMERECORDING is on and no working time is active.
		if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("MODULE_TIMERECORDING_ACTIVE", true) || PreferenceManager.getDefaultSharedPreferences(context).getBoolean("MODULE_TIME4TEAMS_ACTIVE", true))
		{
			if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASK_STARTWITHTIMERECORDING" , false))
			{
				return ((MomentApp)context.getApplicationContext()).isWorkingTimeActive();
			}
		}
		return true;
	}
	
	public static void handleTaskSlotStateHistoryAction(TaskSlot ts, String commentText)
	{
		// Each call writes a new record with a random id, the controller time, and the slot's
		// current status, resolution and comment; the first flag is true once the slot has a
		// delivered date other than 0.
		TaskSlotStateHistory histEntry = new TaskSlotStateHistory(UUID.randomUUID(), ts.getId(), Controller.get().clock_getCurrentTimeMillis(), ts.getClientStatus(), ts.getResolution(), commentText, 0);
		histEntry.setTaskStateFlags(ts.getDeliveredDate() != 0, true, true);
		DaoFactory.getInstance().createTaskSlotStateHistoryDao().save(histEntry);
	}


	/**
	 * Sets client status 2. A top-level slot updates its state through updateTaskSlotState, while
	 * a child slot only gets its recording end set to now. The slot is saved, all its form
	 * instances are set to status 1 and saved, and a TASKSLOT_FINISHED entry is written when the
	 * preference allows it.
	 */
	public static void finishTask(TaskSlot ts, int resolution, Context context)
	{
		ts.setClientStatus(2, resolution);
		
		
		if(ts.getParent_slot_oid() == null)
		{
			ts.updateTaskSlotState(ts.getClientStatus(), context);
		}
		else
		{
			ts.setRecordingEndDate(new Date(Controller.get().clock_getCurrentTimeMillis()));
		}
		DaoFactory.getInstance().createTaskSlotDao().save(ts);
		
		List<FormInstance> instances =  DaoFactory.getInstance().createFormInstanceDao().getFormInstancesForSlotId(ts.getId());
		if(instances != null && instances.size() > 0)
		{
			for(FormInstance fi : instances)
			{
				fi.setStatus(1);
				DaoFactory.getInstance().createFormInstanceDao().save(fi);
			}
		}
		if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("TASK_ACTION_SAVE2HISTORY", true))
		{
			DaoFactory.getInstance().createEntityHistoryDao().save(ts.createEntityHistoryEntry(cydania.g360.data.entityhistory.EntityHistoryEntry.TASKSLOT_FINISHED));
		}
	}


	/**
	 * Gives each child slot compare mode 1 and the parent's task, sorts the same list in place and
	 * returns it; returns null when the slot has no child slots.
	 */
	public static List<TaskSlot> initSubTasks(TaskSlot ts)
	{
		List<TaskSlot> subTasks = ts.getSubTasks();
		
		if(subTasks != null )
		{
			for(TaskSlot t : subTasks)
			{
				t.setCompareMode(1);
				t.setTask(ts.getTask());
			}
			Collections.sort(subTasks);
			return subTasks;
		}
		return null;
	
	}


	/**
	 * Shows nothing when no form has values; one form opens its values dialog directly, while
	 * several open a picker whose click opens the values of the chosen form.
	 */
	public static void showRecordedDataDialog(final ActMoment context, TaskSlot ts)
	{
		
		
		List<FormInfo> infos = FormDataHandler.getFormInfoForDescriptionsWithValues(context, ts);
		if(infos != null && infos.size() != 0)
		{
			
			if(infos.size() == 1)
			{
				FormDialogHandler.FormRecordedValuesDialog rd = FormDialogHandler.FormRecordedValuesDialog.newInstance();
				rd.setData(infos.get(0));
				context.showDialogFragment(rd, "fragment_formvalues");
			}
			else
			{
				TaskDialogHandler.TaskRecordedFormsDialog rdTask = TaskDialogHandler.TaskRecordedFormsDialog.newInstance(new TaskDialogHandler.ITaskRecordedFormClickListener() {
					
					@Override
					public void onTaskRecordedFormClick(FormInfo info) {
						
						FormDialogHandler.FormRecordedValuesDialog rd = FormDialogHandler.FormRecordedValuesDialog.newInstance();
						rd.setData(info);
						context.showDialogFragment(rd, "fragment_formvalues");
					}
				});
				
				rdTask.setFormInfo(infos);
				context.showDialogFragment(rdTask, "fragment_recordedvals");
			}
		}
	}
	
	

	public static void showTaskGeoObjectList(ActMoment context, TaskSlot ts)
	{
		// getTaskGeoObjects must be non-null; each geo object is wrapped in a GeoObjectView for
		// the picker.
		List<GeoObjectView> gOList = new ArrayList<GeoObjectView>();
		List<GeoObject> slotGeos = ts.getTaskGeoObjects();
		for(GeoObject g : slotGeos)
		{
			gOList.add(new GeoObjectView(g));
		}
		
		// All listener callbacks have empty bodies, so the dialog only lists the objects.
		GeoObjectDialogs.GeoObjectPickerDialog d = GeoObjectDialogs.GeoObjectPickerDialog.newInstance(new GeoObjectDialogs.IOnGeoObjectPickedListener() {
			
			@Override
			public void onGeoObjectPicked(GeoObjectView view) {
				
			}
			
			@Override
			public void onGeoObjectShowImages() {
				
			}
			
			@Override
			public void onGeoObjectShowForms() {
				
			}
			
			@Override
			public void onGeoObjectEditData(GeoObjectView gObj) {
				
			}
			
			@Override
			public void onGeoObjectChangeCategory() {
				
			}

			@Override
			public void onGeoObjectTakePicture() {
				
			}
		});
		d.setItems(gOList);
		context.showDialogFragment(d, "objectlist", true);
	}
	
	
}
