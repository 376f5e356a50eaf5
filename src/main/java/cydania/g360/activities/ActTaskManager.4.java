package cydania.g360.activities;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.resources.ResourceDescription;
import cydania.g360.data.resources.ResourceGroup;
import cydania.g360.data.task.TaskDescription;
import cydania.g360.data.task.TaskFilter;
import cydania.g360.data.task.TaskGroup;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.task.Tour;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.controls.IMyGestureListener;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.FileDialogHandler;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.gui.task.CalendarViewData;
import cydania.g360.gui.task.TaskGuiRenderer;
import cydania.g360.interfaces.IProjectActions;
import cydania.g360.listAdapters.TaskListAdapter;
import cydania.g360.logic.datahandler.FilterHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.util.CollectionHelper;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.dualClient.Controller;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ActTaskManager extends ActMoment implements IMyGestureListener,
        CalendarViewData, PickerDialogHandler.OnTextPickedListener, IProjectActions, ResourceDialogHandler.OnResourcePickedListener,
        TaskDialogHandler.IOnTaskSlotPlannedDatePickerListener, TaskDialogHandler.IOnTaskSlotHeaderClickListener, FileDialogHandler.IOnFileActionListener {

	private TaskGroup actGroup;
	private boolean taskListExpanded;
	private List<TaskSlot> actSlots;
	private TaskFilter actFilter;
	private TaskGuiRenderer taskGuiHandler;
	private boolean isSubList;
	private String searchKey;
	private Tour actTour;
	private TaskDataHandler taskHandler;
	private UUID tour_oid;
	private Date actTourDate;
	private List<TaskSlot> extraSlots;
	private int extraTaskMode=0;
	private int filterResourceMode;
	private int mode;
	private int viewMode;
	private ListView taskListView;

    /**
     * Synchronized so that two callers cannot each create a handler. While a load is still
     * running, the call is ignored rather than starting a second one.
     */
    private synchronized void initTaskHandler() {
        if (taskHandler != null && taskHandler.isRunning()) {
            return;
        }
        else {
            // An AsyncTask instance can run only once, so every load needs a new handler.
            taskHandler = new TaskDataHandler(this, messageHandler);
            if (mode != 5) {
                if (((MomentApp) getApplication()).getActDate() != null) {
                    taskHandler.setDate(((MomentApp) getApplication())
                            .getActDate());
                }
                taskListExpanded = true;
                taskHandler.setLoadMode(3);
            } else {

                taskHandler.setTour_oid(this.tour_oid);
                // Mode 5 needs tour_oid set. The empty GUID means no tour is chosen, and then the
                // tour date drives the load instead.
                if (!tour_oid.equals(EntityHelper.GUID_EMPTY)) {
                    actTour = DaoFactory.getInstance().createTourDao().getById(this.tour_oid);
                }
                else {
                    taskHandler.setDate(actTourDate);
                }
                taskHandler.setLoadMode(5);
                // tasks of the current tour are already held by the application
                if (((MomentApp) getApplication()).getActTourId() != null
                        && ((MomentApp) getApplication()).getActTourId().equals(
                        this.tour_oid)) {
                    // Reuses the slots the application already holds for this tour. Returning here
                    // skips the wait dialog and the background load.
                    taskHandler.setTourTasks(((MomentApp) getApplication())
                            .getSlots());
                    reloadView();
                    return;
                }

            }
            showWaitDialog(null, true);

            // The thread pool lets this load run alongside other AsyncTasks instead of queuing
            // behind them on the serial default executor.
            taskHandler.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    /*TASKFILTER*/
    private void showTaskFilterMenu(final View anchor) {
        final QuickActionBar quickActionBar = new QuickActionBar(this);
        QuickAction qa;

        List<Resource> customers = new ArrayList<Resource>();
        for (TaskSlot taskSlot : taskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter()) {
            if(taskSlot.getTask() == null){
                continue;
            }
            Resource customer = taskSlot.getTask().getCustomer();
            // Duplicates are found with contains, so two slots with the same customer yield one
            // entry. With no customer at all, the entry is not offered.
            if(customer!=null && !customers.contains(customer))
                customers.add(taskSlot.getTask().getCustomer());
        }
        if(!customers.isEmpty()) {
            qa = new QuickAction(this,"id:choosema",R.drawable.ic_account_box_blue_24dp, ResourceDescription.getNameByType(this, 9,null));
            qa.setShowSeperator(true);
            qa.setRightImage(getResources().getDrawable(R.drawable.ic_chevron_right_blue_24dp));
            qa.setShowRightImage(true);
            quickActionBar.addQuickAction(qa);
        }

        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_ALLOWFILTER", false)) {
            qa = new QuickAction(this, "id:record",R.drawable.ic_play_circle_blue_36dp, getCustomString(R.string.TASKSLOT_ACTIVE_SHORT));
            qa.setShowSeperator(false);
            qa.setHasCheckBoxes(true);
            qa.setClickable(false);
            qa.setSelected(FilterHandler.getInstance().isShowActive());
            quickActionBar.addQuickAction(qa);

            qa = new QuickAction(this, "id:finish",R.drawable.ic_check_circle_blue_36dp, getCustomString(R.string.TASKSLOT_FINISHED_SHORT));
            qa.setShowSeperator(false);
            qa.setHasCheckBoxes(true);
            qa.setClickable(false);
            qa.setSelected(FilterHandler.getInstance().isShowFinished());
            quickActionBar.addQuickAction(qa);

            qa = new QuickAction(this, "id:stop",R.drawable.ic_close_circle_blue_36dp,getCustomString(R.string.TASKSLOT_EXPIRED_SHORT));
            qa.setShowSeperator(true);
            qa.setHasCheckBoxes(true);
            qa.setClickable(false);
            qa.setSelected(FilterHandler.getInstance().isShowExpired());
            quickActionBar.addQuickAction(qa);
        }
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_FILTER_TASK_TYP", false)) {
            if(((MomentApp) getApplication()).getTaskDescriptions().size() > 1){
                for (TaskDescription td : ((MomentApp) getApplication()).getTaskDescriptions()) {
                    if (taskHandler.countActTaskForType(td.getId()).size() > 0) {
                        qa = new QuickAction(this, null,R.drawable.ic_magnify_blue_36dp,td.getTaskKey(this) + " (" + taskHandler.countActTaskForType(td.getId()).size() + ")");
                        qa.setShowSeperator(false);
                        qa.setHasCheckBoxes(true);
                        qa.setId(td.getId().toString());
                        qa.setSelected(FilterHandler.getInstance().isFilterDescriptionSelected(td.getId()));
                        quickActionBar.addQuickAction(qa);
                    }
                }
                // Puts the separator under whatever action was added last, which is the last type
                // entry when at least one type has tasks.
                quickActionBar.getQuickAction(quickActionBar.size() - 1).setShowSeperator(true);
            }
        }
        qa = new QuickAction(this, "id:close",R.drawable.ic_check_circle_blue_48dp, getCustomString(R.string.Menu_Accept));
        qa.setShowSeperator(false);
        quickActionBar.addQuickAction(qa);
        // 2 is the landscape orientation constant of Android's Configuration.
        if (getResources().getConfiguration().orientation == 2) {
            quickActionBar.setAlternateContentView(R.layout.quick_action_bar2);
            quickActionBar.setViewMode(4);
        } else {
            // Top alignment is the default. View mode 2 applies only when the preference is
            // switched off.
            if (!PreferenceHelper.getBoolean(this,"GENERAL_MENU_ALIGN_TOP",
                    true)) {
                quickActionBar.setViewMode(2);
            }
        }
        quickActionBar.show(anchor);

        quickActionBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget,final int clickedQuickActionPosition) {
                String clickedActionId = widget.getQuickAction(clickedQuickActionPosition).getId();
                // Checkbox changes stay in the widget until this accept action copies them into
                // the FilterHandler.
                if (clickedActionId.equals("id:close")) {
                    widget.dismiss();
                    boolean changed = false;
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ActTaskManager.this);
                    // These lookups find entries only because the same preference added them when
                    // the menu was built.
                    if (settings.getBoolean("TASK_ALLOWFILTER", false)) {
                        if (FilterHandler.getInstance().isShowActive() != widget.getQuickActionById("id:record").isSelected()) {
                            FilterHandler.getInstance().setShowActive(widget.getQuickActionById("id:record").isSelected());
                            changed = true;
                        }
                        if (FilterHandler.getInstance().isShowFinished() != widget.getQuickActionById("id:finish").isSelected()) {
                            FilterHandler.getInstance().setShowFinished(widget.getQuickActionById("id:finish").isSelected());
                            changed = true;
                        }
                        if (FilterHandler.getInstance().isShowExpired() != widget.getQuickActionById("id:stop").isSelected()) {
                            FilterHandler.getInstance().setShowExpired(widget.getQuickActionById("id:stop").isSelected());
                            changed = true;
                        }
                    }
                    if (settings.getBoolean("TASK_FILTER_TASK_TYP", false)) {
                        if(((MomentApp) getApplication()).getTaskDescriptions().size() > 1) {
                            // Iterates the handler's descriptions with the same count > 0 test
                            // used when building the menu, so every description checked here has a
                            // checkbox to look up by its id string.
                            for (TaskDescription taskDescription : FilterHandler.getInstance().getFilteredTaskDescriptions()) {
                                if (taskHandler.countActTaskForType(taskDescription.getId()).size()>0 &&
                                        taskDescription.isFilter_selected() != widget.getQuickActionById(taskDescription.getId().toString()).isSelected()) {
                                    FilterHandler.getInstance().setFilterDescription(taskDescription.getId(), widget.getQuickActionById(taskDescription.getId().toString()).isSelected());
                                    changed = true;
                                }
                            }
                        }
                    }
                    // Reloads and shows the toast only when at least one filter value actually
                    // changed.
                    if (changed) {
                        Toast.makeText(ActTaskManager.this, getCustomString(R.string.MENU_FILTER_CHANGED), Toast.LENGTH_SHORT).show();
                        reloadView();
                    }
                } else if(clickedActionId.equals("id:choosema")) {
                    filterResourceMode = 1;
                    showResourceFilterChooser();
                } else if(widget.getQuickAction(clickedQuickActionPosition).getmTitle().equals(ResourceDescription.getNameByType(ActTaskManager.this, 2,null))) {
                    filterResourceMode = 2;
                    showResourceFilterChooser();
                }
            }
        });

    }

    /**
     * filterResourceMode picks the source. Mode 1 collects customers from the loaded slots, and
     * mode 2 collects type-2 resources from the database. Both dialogs use the same fragment tag.
     */
    private void showResourceFilterChooser() {
        if(filterResourceMode == 1) {
            long s = System.currentTimeMillis();
            List<Resource> customers = new ArrayList<Resource>();
            for (TaskSlot taskSlot : taskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter()) {
                if(taskSlot.getTask() == null){
                    continue;
                }
                Resource customer = taskSlot.getTask().getCustomer();
                if(customer!=null && !customers.contains(customer))
                    customers.add(taskSlot.getTask().getCustomer());
            }
            Log.i("TASKCUSTOMER","DURATION: "+(System.currentTimeMillis()-s)+" FOUND CUSTOMERS: "+customers.size());

            if(!customers.isEmpty()) {
                ResourceDialogHandler.ResourceListPickerDialog dialog = ResourceDialogHandler.ResourceListPickerDialog.newInstance(this);
                dialog.setResources(customers, 9);
                dialog.setHasSearch(true);
                dialog.setHeaderText(ResourceDescription.getNameByType(this, 9, null));
                showDialogFragment(dialog, "customer_picker");
                filterResourceMode = 1;
            }
            else
                Toast.makeText(this, getCustomString(R.string.RESOURCES_NODATA), Toast.LENGTH_SHORT).show();
        }
        else if(filterResourceMode == 2) {
            long s = System.currentTimeMillis();
            List<Resource> costcenters = DaoFactory.getInstance().createResourceDao().getFiltered(2, true);
            Log.i("TASKCUSTOMER","DURATION: "+(System.currentTimeMillis()-s)+" FOUND CUSTOMERS: "+costcenters.size());

            if(!costcenters.isEmpty()) {
                ResourceDialogHandler.ResourceListPickerDialog dialog = ResourceDialogHandler.ResourceListPickerDialog.newInstance(this);
                dialog.setResources(costcenters, 2);
                // Resource groups of type 5 are attached only when any exist.
                List<ResourceGroup> groups = DaoFactory.getInstance().createResourceGroupDao().getResourceGroupsForType(5);
                if(groups.size() > 0)
                    dialog.setResourceGroups(groups);
                dialog.setHasSearch(true);
                dialog.setHeaderText(ResourceDescription.getNameByType(this, 2, null));
                showDialogFragment(dialog, "customer_picker");
            }
            else
                Toast.makeText(this, getCustomString(R.string.RESOURCES_NODATA), Toast.LENGTH_SHORT).show();
        }
    }

    private void showDayListOld(boolean dayLoaded, boolean dayListLoaded) {
        super.setNavigationClickView(findViewById(R.id.TaskHeaderButtonMenu));
        // Mode 1 is the day list. In mode 5, initTaskHandler loads a tour instead.
        mode = 1;
        findViewById(R.id.LLTaskList).setVisibility(View.VISIBLE);
        findViewById(R.id.taskListHeader).setVisibility(View.VISIBLE);
        List<TaskSlot> visibleSlots = new ArrayList<TaskSlot>();
        // Without dayLoaded, the list already in actSlots is rendered again, for example after a
        // drill-down.
        if (dayLoaded) {
            /* load tasks for actual date */
            this.actSlots = taskHandler.getTaskSlotsForCurrentDate();
        }
        List<TaskSlot> actSlots = this.actSlots;
        if(actSlots != null ){
            // finished and unscheduled slots are grouped behind summary entries
            if((this.viewMode == 2 || this.viewMode == 1 || this.viewMode == 3 ) && this.extraTaskMode == 0 && this.actFilter == null){
                this.extraSlots = new ArrayList<TaskSlot>();
                int countFin = 0;
                int countNoFix = 0;
                for(TaskSlot slot:this.actSlots){
                    // The finished test runs first, so a finished slot without a planned start
                    // counts as finished, not unscheduled. Finished means client status 2 or 5,
                    // task state 5 or 6, or an extra status.
                    if((this.viewMode == 1 || this.viewMode == 3 )&&(slot.getClientStatus() == 2||slot.getClientStatus() == 5|| (slot.getTask() != null && (slot.getTask().getTaskState() == 5 || slot.getTask().getTaskState() == 6))||slot.hasExtraStatus())){
                        extraSlots.add(slot);
                        countFin++;
                    }
                    else if((this.viewMode == 2 || this.viewMode == 3)&&slot.getClientStatus() != 2 && slot.getTask() != null && slot.getTask().getTaskState() != 5 && slot.getTask().getTaskState() != 6 && slot.getPlannedFrom() == null){
                        extraSlots.add(slot);
                        countNoFix++;
                    }
                    else if(slot.getTask() != null || slot.isAbsence()){
                        visibleSlots.add(slot);
                    }

                }
                // Worked example: 10 slots, 3 finished and 2 unscheduled, in view mode 3. That
                // gives 5 visible slots, then a NOFIXED row and a FINISHED row, so 7 list rows.
                // Each summary row carries its count in the constructor.
                if(extraSlots.size()>0){
                    if(countNoFix>0){
                        TaskSlot fakeSlot = new TaskSlot(UUID.randomUUID(), null, countNoFix, null, null, -1L, null,0);
                        fakeSlot.setStateKey("NOFIXED");
                        visibleSlots.add(fakeSlot);
                    }
                    if(countFin>0){
                        TaskSlot fakeSlot = new TaskSlot(UUID.randomUUID(), null, countFin, null, null, -1L, null,0);
                        fakeSlot.setStateKey("FINISHED");
                        visibleSlots.add(fakeSlot);

                    }
                }
                // The field now holds exactly the adapter rows, summary rows included, so click
                // positions index it directly. The grouped slots stay in extraSlots for
                // drill-down.
                this.actSlots = visibleSlots;
                actSlots = visibleSlots;
            }
        } else {
            // A null slot list is treated as empty, so the no-data view is shown.
            actSlots = visibleSlots;
        }
        if (actSlots.size() > 0) {

            findViewById(R.id.LLTaskBodyInfo).setVisibility(View.GONE);

            // The adapter and click listener are replaced only when dayListLoaded is true.
            if (dayListLoaded && actSlots.size() > 0) {
                TaskListAdapter lA = new TaskListAdapter(this, actSlots,
                        taskGuiHandler, this.isSubList,this.viewMode,taskHandler.getDate());
                // The flag is set on the renderer that was just passed to the adapter.
                if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("PROJECTTIME_TASKSLOTRECORDING",false)){
                    taskGuiHandler.setIsBookingMode();
                }
                taskListView = (ListView) findViewById(R.id.taskList);
                taskListView.setAdapter(lA);
                taskListView.setDividerHeight(0);
                taskListView
                        .setOnItemClickListener(new AdapterView.OnItemClickListener() {

                            @Override
                            public void onItemClick(
                                    AdapterView<?> parent,
                                    final View view, int position,
                                    long id) {
                                // The position is valid only while actSlots holds the same list
                                // the adapter was built with.
                                if (ActTaskManager.this.actSlots != null && ActTaskManager.this.actSlots.size() > 0) {
                                    final TaskSlot slot = ActTaskManager.this.actSlots.get(position);
                                    if (extraTaskMode == 0
                                            && extraSlots != null
                                            && extraSlots.size() > 0
                                            && !TextUtils.isEmpty(slot.getStateKey())
                                            && (slot.getStateKey().equals(
                                            "NOFIXED") || slot
                                            .getStateKey().equals(
                                                    "FINISHED"))) {
                                        // A FINISHED row sets mode 2 and a NOFIXED row sets mode
                                        // 1. A nonzero mode stops regrouping on the next render
                                        // and selects the matching header below.
                                        extraTaskMode = (slot
                                                .getStateKey()
                                                .equals("FINISHED")) ? 2
                                                : 1;
                                        if(viewMode != 3){
                                            ActTaskManager.this.actSlots = extraSlots;
                                            taskHandler.sortTaskDataDefault(ActTaskManager.this.actSlots,true,false);
                                        }else{
                                            // In view mode 3, extraSlots mixes both kinds, so only
                                            // the kind whose summary row was tapped is kept.
                                            List<TaskSlot> filterSlots = new ArrayList<TaskSlot>();
                                            for(TaskSlot filterSlot:extraSlots){
                                                if((extraTaskMode == 1 && filterSlot.getClientStatus() != 2 && filterSlot.getClientStatus()!=5 && filterSlot.getTask().getTaskState() != 6 &&filterSlot.getTask().getTaskState()!=5 && filterSlot.getPlannedFrom() == null && !filterSlot.hasExtraStatus())||(extraTaskMode == 2 && (filterSlot.getClientStatus() == 2 ||filterSlot.getClientStatus()==5 || filterSlot.getTask().getTaskState() == 6 ||filterSlot.getTask().getTaskState()==5 || filterSlot.hasExtraStatus()))){
                                                    filterSlots.add(filterSlot);
                                                }
                                                taskHandler.sortTaskDataDefault(filterSlots,true,false);
                                            }
                                            ActTaskManager.this.actSlots = filterSlots;
                                        }
                                        // dayLoaded is false so the drilled-down list in actSlots
                                        // is rendered instead of being reloaded.
                                        showDayList(false,true);
                                    } else {
                                        // Absence rows open no menu.
                                        if(!ActTaskManager.this.actSlots.get(position).isAbsence()){
                                            taskHandler.setActTaskSlot(ActTaskManager.this.actSlots.get(position));
                                            showTaskMenu(view, false);
                                        }
                                    }

                                }
                            }
                        });
            }
            findViewById(R.id.taskListHeader).setVisibility(View.VISIBLE);
            taskListView.setVisibility(View.VISIBLE);

        } else {
            ((TextView)findViewById(R.id.TaskBodyText)).setText(getCustomString(R.string.T_TaskNoData));
            findViewById(R.id.LLTaskBodyInfo).setVisibility(View.VISIBLE);
            findViewById(R.id.taskList).setVisibility(View.GONE);
            // The create button needs ALLOW_NEW_TASK and either past dates allowed or a list date
            // strictly after the start of the current day.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                    "ALLOW_NEW_TASK", false)
                    && (PreferenceManager.getDefaultSharedPreferences(this)
                    .getBoolean(
                            "ALLOW_NEW_TASK_PAST_DATE",
                            false) || taskHandler.getDate().after(
                            new Date(DateHelpers.getDayStartDate(Controller.get().clock_getCurrentTimeMillis()))))) {
                findViewById(R.id.TaskBodyButton).setVisibility(View.VISIBLE);
                ((Button) findViewById(R.id.TaskBodyButton)).setText(getCustomString(R.string.TASKCREATENEW));
                findViewById(R.id.TaskBodyButton).setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View paramView) {
                                handleNewTaskClick(0L);
                            }
                        });
            } else {
                findViewById(R.id.TaskBodyButton).setVisibility(View.GONE);
            }
        }
        findViewById(R.id.MonthCalendar).setVisibility(View.GONE);
        // The header shows the date and the task count in the plain day list, and the date and
        // group size after a drill-down. Mode 3 shows the search key instead of the date.
        if(!this.isSubList && extraTaskMode == 0)
        {
            initHeader(true, true,
                    DateHelpers.getDateFromTime(
                            taskHandler.getDate().getTime(), 2, this),
                    getCustomString(R.string.Menu_TaskSimple) +": " + (CollectionHelper.isEmpty(actSlots) ? 0 : actSlots.size()));
        }else if(this.extraTaskMode == 1){
            initHeader(true, false,
                    DateHelpers.getDateFromTime(
                            taskHandler.getDate().getTime(), 2, this)
                    ,getCustomString(R.string.T_taskNoTimeSet)+": "+this.actSlots.size());
        }
        else if(this.extraTaskMode == 2){
            initHeader(true, false,
                    DateHelpers.getDateFromTime(
                            taskHandler.getDate().getTime(), 2, this)
                    , getCustomString(R.string.T_finished) + ": " + this.actSlots.size());
        }
        else if(this.extraTaskMode == 3){
            initHeader(true, false, getCustomString(R.string.TFilter_Search) + " \"" + searchKey + "\"",
                    getCustomString(R.string.Menu_TaskSimple)+": "+this.actSlots.size());

        }
        else{
            // This branch is reached for a sub-list with no drill-down, and it reads the id of
            // actGroup.
            initHeader(true, false,
                    getCustomString(R.string.T_group),actGroup.getId());
        }

        findViewById(R.id.LLHeader).setVisibility(View.VISIBLE);
        ((MomentApp) getApplication()).setActDate(taskHandler
                .getDate());
        initListHeader();

    }

}
