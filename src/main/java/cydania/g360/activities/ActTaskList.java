/*
 * Loads the task slots for the application's current date in the background and shows them in an
 * expandable list, grouped and sorted, under a header with counts of finished, running and to-do
 * slots and controls to search, sort and group. messageHandler receives the loader's messages, and
 * message 4 ends loading by calling showAllTasks. showAllTasks rebuilds actSlots, the unfiltered
 * snapshot clonedList that searches filter from, and groups. Tapping a slot opens a details dialog
 * whose actions lead to map views, form recording or handleTaskSlotAction, which changes the
 * slot's state and redraws the list. A form started with request code 15 returns its extras
 * through onActivityResult, and onResume replays a finish action when FORMS equals 3.
 */
package cydania.g360.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.analytics.AnalyticsEvent;
import cydania.g360.data.forms.FormDescription;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.data.project.Project;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.resources.EntityBlobContent;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.task.TaskSlotGroup;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.ActCydania;
import cydania.g360.cydania.dialogs.GeoObjectDialogs;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.FileDialogHandler;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.gui.navigation.NavigationItem;
import cydania.g360.gui.task.TaskGuiRenderer;
import cydania.g360.listAdapters.TaskSlotExpandableAdapter;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.protocol.Constants;
import cydania.g360.util.FragmentAnimationHelper;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.dualClient.Controller;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * The inherited flags needReload and newData drive reloading: onActivityResult and
 * onNewSyncInfoReceived set them, and onResume acts on needReload before anything else.
 */
public class ActTaskList extends ActMoment {


    /**
     * A new adapter is built on each showAllTasks call, and the child click listener reads the
     * tapped slot from it.
     */
    private TaskSlotExpandableAdapter tasks;
    /**
     * Loads the slots and holds the currently selected slot (getActTaskSlot). A new instance is
     * created on every initActivityData call before it is run, so any slot selected earlier is
     * gone after a reload.
     */
    private TaskDataHandler taskHandler;
    private TaskGuiRenderer taskGuiHandler;
    /**
     * Approximate list position to scroll back to after a redraw. It is set on a child click, used
     * once by showAllTasks and then reset, and 0 means no scroll is pending.
     */
    private int actScrollPosition;
    /**
     * Both modes default to 1. They survive recreation through onSaveInstanceState and change
     * through the group and sort menus.
     */
    private int groupMode, sortMode;
    private List<TaskSlotGroup> groups;
    /**
     * The slots on screen, possibly narrowed by a search. The header counts and the groups are
     * computed from this list.
     */
    private List<TaskSlot> actSlots;
    /**
     * A copy of the sorted, unfiltered list taken on each full rebuild. Searches filter this copy
     * rather than actSlots, so two searches in a row don't narrow each other.
     */
    private ArrayList<TaskSlot> clonedList;
    /**
     * Becomes true after a search from the text picker. From then on the header search button
     * opens the search menu instead of the picker.
     */
    private boolean hasSearch;
    /**
     * Kept so that initListHeader, which runs on every redraw, can remove the previous watcher
     * before it adds a new one; otherwise watchers would pile up on the field.
     */
    private TextWatcher searchWatcher;

    /**
     * Extras returned by the form activity. onResume handles them once and then clears the field.
     */
    private Bundle resultBundle;
    /**
     * Holds the state restored in onCreate until initActivityData reads the group and sort modes
     * from it. It is cleared after use so that later reloads start from the defaults.
     */
    private Bundle savedState;
    private ExpandableListView taskListView;

    @Override
    protected String getActivityName() {
        return "TaskList";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored before super.onCreate so that it is already set if initActivityData runs from any
        // point after this.
        this.savedState = savedInstanceState;
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void onResume() {        
        // The reload happens before super.onResume and before the form result is handled. Clearing
        // needReload keeps the next resume from reloading again.
        if (needReload) {
            initActivityData();
            savedState = null;
            needReload = false;
        }
        super.onResume();
        if (resultBundle != null) {
            // A FORMS value of 3 replays the finish action (2) with the returned RESOLUTION
            // (default 0) and COMMENT. The selected slot can be null here, because a reload
            // creates a new TaskDataHandler, so it is fetched again by TASKID first. Any other
            // result only marks newData.
            if (resultBundle.getInt("FORMS") == 3) {
                /** reinit null case **/
                if (taskHandler.getActTaskSlot() == null) {
                    taskHandler.setActTaskSlot(DaoFactory.getInstance().createTaskSlotDao()
                            .getSingleWithAllInfo((UUID) resultBundle.getSerializable("TASKID"), this));
                }
                
                handleTaskSlotAction(2, resultBundle.getInt("RESOLUTION", 0), resultBundle.getString("COMMENT"));
            } else {
                newData = true;
            }
            // Cleared so the same result is never handled twice.
            resultBundle = null;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the two modes are saved; the slots themselves are loaded again.
        outState.putInt("GROUPMODE", groupMode);
        outState.putInt("SORTMODE", sortMode);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void initActivityData() {
        // The activity itself is passed to TaskDataHandler as context, and messageHandler receives
        // its progress messages.
        taskGuiHandler = new TaskGuiRenderer(this, this, getLayoutInflater());
        taskHandler = new TaskDataHandler(this, messageHandler);
        

        // A stored groupMode of 0 counts as absent, so the default of 1 applies. sortMode is
        // checked with containsKey instead, because 0 is a real sort mode (the date entry, id "4",
        // in showSortMenu).
        if (savedState != null && savedState.getInt("GROUPMODE") != 0) {
            groupMode = savedState.getInt("GROUPMODE");
        } else {
            groupMode = 1;
        }

        if (savedState != null && savedState.containsKey("SORTMODE")) {
            sortMode = savedState.getInt("SORTMODE");
        } else {
            sortMode = 1;
        }

        savedState = null;

        // The load date comes from the application, so this list follows the date chosen elsewhere
        // in the app.
        taskHandler.setDate(((MomentApp) getApplication()).getActDate());
        taskHandler.setLoadMode(3);
        
        // The wait dialog stays up until message 4 from the loader hides it.
        showWaitDialog(null, true);
        
        // Runs on the thread pool executor instead of the serial default, so this load doesn't
        // queue behind other background tasks.
        taskHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    @Override
    protected void initGui(int mode) {
        // Each setContentView call here only inflates a layout so its view can be taken with
        // findViewById, which searches just the current content; the order matters. The container
        // layout is installed last, and the header and list views are then added into its header
        // and body.
        setContentView(R.layout.geotasklistheader);
        View headerView = findViewById(R.id.taskListHeader);
        setContentView(R.layout.taskgeo);
        View taskListView = findViewById(R.id.LLTaskList);
        setContentView(R.layout.layoutcontainer);
        disableMomentActionBar();        

        findViewById(R.id.LLContainerHeader).setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.LLContainerHeader)).addView(headerView);
               
        ((LinearLayout) findViewById(R.id.LLMainBody)).addView(taskListView);
        // The search field is deselected so it doesn't start out in the selected state.
        if (findViewById(R.id.editTextSearch) != null) {
            findViewById(R.id.editTextSearch).setSelected(false);
        }
    }

    /**
     * The no-argument Handler binds to the thread that builds the activity. Messages 19 and 1
     * start web service requests with modes 1 and 3, message 22 shows the new-forms toast, and
     * message 4 hides the wait dialog and redraws with a fresh sort.
     */
    private final Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 19) {
                doMomentWebServiceRequest(this, 1, null, false);
            } else if (msg.what == 1) {
                doMomentWebServiceRequest(this, 3, null, false);
            } else if (msg.what == 22) {
                Toast.makeText(ActTaskList.this, R.string.OVFORMS_NEWFORMS, Toast.LENGTH_SHORT).show();
            } else if (msg.what == 4) {
                hideWaitDialog();
                showAllTasks(true);
            }
        }
    };

    /**
     * Disables the header controls once the side panel has slid in and enables them again after it
     * slides out, so header buttons can't be used beneath the panel.
     */
    private final Handler slideHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == FragmentAnimationHelper.SLIDE_IN_FINISHED) {
                disableEnableControls(false, (ViewGroup) findViewById(R.id.taskListHeader));
            } else if (msg.what == FragmentAnimationHelper.SLIDE_OUT_FINISHED) {
                disableEnableControls(true, (ViewGroup) findViewById(R.id.taskListHeader));
            }
        }
    };
        

    @Override
    protected Handler sidePanelAnimationHandler() {
        return slideHandler;        
    }

    @Override
    protected void onNavigationDrawerInit() {
        // The drawer opens from the left image in the list header.
        super.setNavigationClickView(findViewById(R.id.TaskListHeaderLeftImage));
    }

    @Override
    protected void onDrawerLayoutNavigationInit(NavigationItem featuresItem) {
    	    	
        // The ids "id:back", "id:cal" and "id:loc" are matched in onNavigationItemClicked. Other
        // items fall through to the superclass.
        featuresItem.addItem(new NavigationItem(getString(R.string.Menu_Overview), "id:back", 1,
                R.drawable.ic_arrow_left_bold_circle_blue_36dp));

        featuresItem.addItem(new NavigationItem(getString(R.string.TASK_VIEW_DAY), "id:cal", 1,R.drawable.ic_calendar_today_blue_36dp));
        featuresItem.addItem(new NavigationItem(getString(R.string.Menu_AddShowOnMap), "id:loc", 1,
                R.drawable.ic_map_blue_36dp));
    }

    @Override
    protected void onNavigationItemClicked(NavigationItem item) {
        if (item.getId().equals("id:loc")) {
            showAllTasksOnMap();
        } else if (item.getId().equals("id:back")) {
            onBackPressed();
        } else if(item.getId().equals("id:cal")){
        	showTaskCalendar();
        } else {
            super.onNavigationItemClicked(item);
        }
    }

    private void showTaskCalendar() {
    	// Finishes after starting the calendar manager, so back from there doesn't return to this
    	// list.
    	startActivity(new Intent(ActTaskList.this,ActTaskManager.class));
    	ActTaskList.this.finish();
    }
    
    @Override
    protected void onActivityResult(int reqCode, int resultCode, Intent data) {
        // A NEWDATA extra sets newData; when the extra is missing, getBoolean gives false. Request
        // 15 (forms from showForm) sets the foreground service again and keeps the extras for
        // onResume. Request 1 (the map from showAllTasksOnMap) always marks new data. needReload
        // then copies newData, so onResume reloads whenever data changed. Failures are only
        // logged.
        super.onActivityResult(reqCode, resultCode, data);
        try {
            Bundle bundle = null;
            if (data != null) {
                bundle = data.getExtras();
            }
            
            if (bundle != null) {
                newData = bundle.getBoolean("NEWDATA");
            }

            if (reqCode == 15) {
                ((MomentApp) getApplication()).setForegroundService(this, getText(R.string.Menu_TaskShowList).toString());

                if (bundle != null) {
                    resultBundle = bundle;
                }
            } else if (reqCode == 1) {
                newData = true;
            }

            needReload = newData;
        } catch (Exception e) {
            Logger.warning("Could not process activity result in " + getClass().getSimpleName(), e);
        }
    }

    @Override
    public void onBackPressed() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // When the REDIRECT_TO_TASKVIEW preference is true, back finishes this screen and logs
        // out. Otherwise it opens the overview and finishes this screen.
        if(prefs.getBoolean("REDIRECT_TO_TASKVIEW", false)){
            finish();
            ((MomentApp) getApplication()).logout(this);
        } else {
            startActivity(new Intent(this, ActOverview.class));
            finish();
        }        
    }
    

    /**
     * With newSortOrder true, fetches the filtered slots from the handler again, sorts them,
     * copies them to clonedList and rebuilds groups. With false, reuses actSlots and groups as a
     * search caller just set them. Either way it rebuilds the adapter, expands all groups,
     * attaches the click listener, applies a pending scroll and refreshes the header.
     */
    private void showAllTasks(boolean newSortOrder) {

        findViewById(R.id.LLTaskList).setVisibility(View.VISIBLE);
        if (newSortOrder) {
            actSlots = taskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter();
            for (TaskSlot slot : actSlots) {
                // The compare mode has to be set on every slot before Collections.sort, which
                // orders them through TaskSlot's own comparison.
                slot.setCompareMode(sortMode);
            }
            Collections.sort(actSlots);
            // A separate list, so that filtering, which replaces actSlots, leaves the full set
            // available to later searches.
            clonedList = new ArrayList<TaskSlot>();
            for (TaskSlot slot : actSlots) {
                clonedList.add(slot);
            }
            initTaskSlotGroups();
        }

        if (actSlots.size() > 0) {
            findViewById(R.id.LLTaskBodyInfo).setVisibility(View.GONE);

            taskGuiHandler.setActionClickListener(null);
            // A new adapter is built for the current groups and the handler's date each time.
            tasks = new TaskSlotExpandableAdapter(this, groups, taskGuiHandler, taskHandler.getDate());
            taskListView = (ExpandableListView) findViewById(R.id.taskList);
            taskListView.setAdapter(tasks);
            
            
            // expand all groups.

            for (int i = 0; i < groups.size(); i++) {
                // Every group is expanded on each redraw, because the new adapter starts with them
                // collapsed.
                taskListView.expandGroup(i);

            }
            
            taskListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    // Stores the tapped slot as the handler's current slot for every later action.
                    // The scroll target adds the row's index among visible children, its group
                    // position and 1; for example, the third visible row (index 2) in group 1
                    // gives 4. Returning false leaves the click unconsumed.
                    taskHandler.setActTaskSlot(tasks.getChild(groupPosition, childPosition));
                    actScrollPosition = taskListView.indexOfChild(v) + groupPosition +1;
                    showTaskDetails(taskHandler.getActTaskSlot());
                    return false;
                }
            });
            taskListView.setVisibility(View.VISIBLE);

            // The scroll is done once and then cleared, so later redraws stay where they are.
            if (actScrollPosition != 0) {
                taskListView.smoothScrollToPosition(actScrollPosition);
                actScrollPosition = 0;
            }

        } else {
            ((TextView) findViewById(R.id.TaskBodyText)).setText(getCustomString(R.string.T_noTask));
            // With no slots, shows the no-task text and hides the list.
            findViewById(R.id.LLTaskBodyInfo).setVisibility(View.VISIBLE);
            findViewById(R.id.taskList).setVisibility(View.GONE);
        }
        
        // The header is refreshed on both paths, so its counts match actSlots.
        initListHeader();
    }

    private void showTaskDetails(TaskSlot taskSlot) {
        // Action 11 shows the map, warning first during a sync. 13 shows the project details, 14
        // the geo object list, 12 the recorded data and 15 the attached files. Every other action
        // goes to handleTaskSlotAction with resolution 0 and no comment. This dialog's renderer is
        // built with null as its second argument, unlike the list renderer.
        TaskDialogHandler.TaskDetailsDialog dialog = TaskDialogHandler.TaskDetailsDialog.newInstance();
        dialog.setGuiHandler(new TaskGuiRenderer(this, null, getLayoutInflater()));
        dialog.setActSlot(taskSlot);
        dialog.setNoHeader(true);
        dialog.setShowActions(true);

        dialog.setListener(new TaskDialogHandler.TaskActionClickListener() {

            @Override
            public void onTaskActionClicked(int action) {
                if (action == 11) {
                    showAlertMessageForTaskOnMap();
                } else if(action == 13){
                  // The project details dialog is created without arguments, so the slot's project
                  // is set as current on the GeoDataHandler singleton just before it.
                  GeoDataHandler.getInstance().setCurrentProject(taskHandler.getActTaskSlot().getTask().getProject());
                  GeoObjectDialogs.GeoProjectDetailsDialog dialog = GeoObjectDialogs.GeoProjectDetailsDialog.newInstance();
                  showDialogFragment(dialog, "projectInfo",true);
                }
                else if (action == 14) {
                    TaskDataHandler.showTaskGeoObjectList(ActTaskList.this, taskHandler.getActTaskSlot());
                } else if (action == 12) {
                    TaskDataHandler.showRecordedDataDialog(ActTaskList.this, taskHandler.getActTaskSlot());
                } else if(action == 15){
                    FileDialogHandler fileDialog = new FileDialogHandler();
                    fileDialog.setFiles(taskHandler.getActTaskSlot().getAllFiles());
                    fileDialog.setDialogTitle(getCustomString(R.string.attached_files));
                    fileDialog.showFileDialog(ActTaskList.this, 1,true);
                }
                else {
                    handleTaskSlotAction(action, 0, null);
                }
            }
        });

        showDialogFragment(dialog, "taskdetails");

    }

    private void showAlertMessageForTaskOnMap() {
        // While a sync is running, a non-cancelable dialog has to be confirmed before the map
        // opens; the negative button only closes it. With no sync running, the map opens directly.
        if (Controller.get().sync_IsInProgress()) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(View.inflate(this, R.layout.dialog_show_task_on_map, null));

            builder.setPositiveButton(getString(R.string.DIALOG_TASK_ON_MAP_ATTENTION_POSITIVE_BTN),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            showTaskOnMap();
                        }
                    });

            builder.setNegativeButton(getString(R.string.DIALOG_TASK_ON_MAP_ATTENTION_NEGATIVE_BTN),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            builder.setCancelable(false);

            AlertDialog alertDialog = builder.create();

            alertDialog.show();
        } else {
            showTaskOnMap();
        }
    }

    private void showTaskOnMap() {
        // Only a top-level slot (no parent slot id) resets the shared GeoDataHandler state and
        // becomes the current inspection, after its subtasks are set up. A subtask keeps the state
        // that is already there.
        if (taskHandler.getActTaskSlot().getParent_slot_oid() == null) {           
            TaskDataHandler.initSubTasks(taskHandler.getActTaskSlot());
            GeoDataHandler.getInstance().clearInspectionData();
            GeoDataHandler.getInstance().clearProjectData();            
            
            GeoDataHandler.getInstance().setCurrentInspection(taskHandler.getActTaskSlot());
            GeoDataHandler.getInstance().setTaskDataHandler(taskHandler);            
        }      
        
        
        /**In case of null project show correct error**/
        if (taskHandler.getActTaskSlot().getTask().getProjectId() != null) {
            // A project id with no stored project shows a no-data info dialog and stops. Otherwise
            // that project becomes current, and if it has no objects and the slot is geocoded, the
            // map bounds come from the task address.
            Project actualProject =  DaoFactory.getInstance().createProjectDao()
                    .getById(taskHandler.getActTaskSlot().getTask().getProjectId());
            if (actualProject == null) {
                showDialogFragment(GeneralDialogs.InfoDialog.newInstance(getCustomString(R.string.OV_NODATA), getCustomString(R.string.TERMIN_NOACTION)), "nodata");
                return;
            } else {
                GeoDataHandler.getInstance().setCurrentProject(DaoFactory.getInstance().createProjectDao()
                        .getById(taskHandler.getActTaskSlot().getTask().getProjectId()));
                if (GeoDataHandler.getInstance().getCurrentProjectView().getProjectObjectCount() == 0 
                        && taskHandler.getActTaskSlot().isGeocoded()) {
                    GeoDataHandler.getInstance().getCurrentProjectView().setProjectBounds(taskHandler.getActTaskSlot().getTask().getTaskAddress().toBoundingBox());
                }
            }


            // When the project isn't assigned yet, its data is loaded and this method returns
            // without showing the map. Slots without a project id go straight to showGeoProject.
            if (!GeoDataHandler.getInstance().isProjectAssigned(taskHandler.getActTaskSlot().getTask().getProjectId())) {
                loadGeoProjectData(taskHandler.getActTaskSlot().getTask().getProjectId());
                return;
            }
        }
        showGeoProject(GeoDataHandler.getInstance().getCurrentProjectView());
    }

    private void showAllTasksOnMap() {
        // Project data is cleared so the map opens in mode 5 without a previous project. Request
        // code 1 makes onActivityResult mark new data when the map returns.
        GeoDataHandler.getInstance().clearProjectData();
        Intent showInspectionMap = new Intent(getApplicationContext(), ActCydania.class);
        showInspectionMap.putExtra("MAPMODE", 5);
        startActivityForResult(showInspectionMap, 1);
    }

    /**
     * Handles actions 7, 1, 8 and 2; any other value does nothing. Without a selected slot it only
     * redraws with a fresh sort. Exceptions are printed, not rethrown.
     */
    public void handleTaskSlotAction(int action, int resolution, String comment) {
        TaskSlot slot = taskHandler.getActTaskSlot();
        if (slot == null) {
            Log.d("TASKACTION", "TASK ACTION CONTEXT LOST! TRY TO RELOAD VIEW...");
            showAllTasks(true);
            return;
        }
        try {
            // Action 7 sets the state, sorts the handler's data again, redraws and shows the
            // reopened toast.
            if (action == 7) {
                taskHandler.setTaskSlotState(slot, action, resolution, comment);
                // Update UI - Trigger to check sort state
                // in case of sortmode is state
                taskHandler.sortTaskDataDefault(true, true);
                showAllTasks(true);
                Toast.makeText(ActTaskList.this, getCustomString(R.string.TState_Reopened), Toast.LENGTH_SHORT).show();

            } else if (action == 1) {
                // Action 1 sets the state. With TASK_EDITONRUNNING on (the default), a task
                // description with no active forms gets a toast, a redraw without re-sorting and a
                // sync, and then returns early, so it syncs once. A description with forms saves
                // the date to the application, redraws and opens form recording. With the
                // preference off, it sorts again, redraws, reopens the details and shows a toast.
                // The sync below runs for both of the paths that don't return early.
                taskHandler.setTaskSlotState(slot, action, resolution, comment);
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_EDITONRUNNING", true)) {
                    int countOfFormDesc = FormDataHandler.getInstance().getActiveFormDescriptionsForTaskId(this,
                            taskHandler.getActTaskSlot().getTask().getTaskDescriptionId()).size();

                    if (countOfFormDesc == 0) {
                        Toast.makeText(this, getCustomString(R.string.TERMIN_NOACTION), Toast.LENGTH_SHORT).show();
                        showAllTasks(false);
                        ((MomentApp) getApplication()).doSync();
                        return;
                    } else {
                        ((MomentApp) getApplication()).setActDate(taskHandler.getDate());
                        showAllTasks(true);
                        Log.d("TASKRUNFORM", " RELOAD VIEW CALLED");
                        handleDataRecordingWithForms();
                    }
                } else {
                    // Update UI - Trigger to check sort state
                    // in case of sortmode is state
                    taskHandler.sortTaskDataDefault(true, true);
                    showAllTasks(true);
                    showTaskDetails(slot);
                    Toast.makeText(ActTaskList.this, getCustomString(R.string.TState_ActionDone), Toast.LENGTH_SHORT).show();
                }

                ((MomentApp) getApplication()).doSync();
            } else if (action == 8) {
                ((MomentApp) getApplication()).setActDate(taskHandler.getDate());
            
                handleDataRecordingWithForms();
            } else if (action == 2) {
                
                // Action 2 checks the forms first. While any form is unfinished, it shows a
                // warning whose confirmation runs action 8 to open the forms, and stops.
                if(!FormDataHandler.hasAllFormsFinished(ActTaskList.this, taskHandler.getActTaskSlot())){
                    TaskDialogHandler.TaskFinishMandatoryWarningDialog handler = TaskDialogHandler.TaskFinishMandatoryWarningDialog.newInstance(new TaskDialogHandler.OnTaskFinishMandatoryListener() {
                        
                        @Override
                        public void onTaskFinishMandatory() {
                            handleTaskSlotAction(8, 0, null);
                            
                        }
                    });
                    showDialogFragment(handler, "fragment_finishmadatorycheck");
                    return;                    
                }
                
                // An unsigned slot whose description has a task report first stores the resolution
                // and comment on the slot and opens the report dialog. When that dialog finishes,
                // it calls action 2 again with the stored values.
                if (slot.isSigned() == false && slot.getTask().getTaskDescription().hasTaskReport()) {
                    slot.setTmpClientStatus(resolution, comment);
                    TaskDialogHandler.TaskSlotReportDialog handler = TaskDialogHandler.TaskSlotReportDialog.newInstance(slot, new TaskDialogHandler.OnTaskSlotReportFinishedListener() {

                        @Override
                        public void onTaskSlotReportFinished(Bitmap signatureBitmap, TaskSlot slot) {
                            try {
                                taskHandler.setActTaskSlot(slot);

                                if (signatureBitmap != null) {
                                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                    // The signature is encoded as PNG. The quality value of 100
                                    // has no effect for this lossless format.
                                    signatureBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

                                    byte[] pngBytes = stream.toByteArray();

                                    // The blob gets a new random id, is owned by the slot's id
                                    // under the "TaskSlot" type and records the PNG byte count as
                                    // its size. Its metadata is saved before the content row,
                                    // which refers to the blob's id.
                                    UUID blobId = UUID.randomUUID();
                                    EntityBlob entityBlob = new EntityBlob(blobId, slot.getId(), "TaskSlot",
                                            getCustomString(R.string.SIGNATURE_FILENAME), "png", Controller.get()
                                                    .clock_getCurrentTimeMillis(), pngBytes.length);
                                    entityBlob.setCreationType(1);
                                    entityBlob.setActive(true);

                                    DaoFactory.getInstance().createEntityBlobDao().save(entityBlob);

                                    EntityBlobContent entityBlobContent = new EntityBlobContent(pngBytes, entityBlob.getId());

                                    DaoFactory.getInstance().createEntityBlobContentDao().save(entityBlobContent);

                                    slot.setSignature(entityBlob);
                                } else {
                                    slot.setSignature(null);
                                }

                                // A stored status of 0 is passed on as -1.
                                handleTaskSlotAction(2,
                                        slot.getTmpClientStatus() != 0 ? slot.getTmpClientStatus() : -1,
                                        slot.getTmpComment());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    handler.initReportData(this);

                    showDialogFragment(handler, "fragment_taskreport");
                    return;
                }

                // After passing both gates, the slot's state is set, the finished toast and the
                // analytics event follow, and the list is sorted again and redrawn.
                taskHandler.setTaskSlotState(slot, action, resolution, comment);
                Toast.makeText(ActTaskList.this, getCustomString(R.string.TState_Finished), Toast.LENGTH_SHORT).show();
                eventLogger.logEvent(new AnalyticsEvent(Constants.COMPLETE_TASK_EVENT));
                // Update UI - Trigger to check sort state
                // in case of sortmode is state
                taskHandler.sortTaskDataDefault(true, true);
                showAllTasks(true);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private void handleDataRecordingWithForms() {
         // With more than one form, a picker dialog lets the user choose; with exactly one, it is
         // used directly; with none, only a toast appears.
         final List<FormInfo> formInfos = 
                FormDataHandler.getFormInfoForDescriptions(
                this, taskHandler.getActTaskSlot());
        if(formInfos.size() > 1){
            TaskDialogHandler.TaskAvailableFormsDialog dialog = TaskDialogHandler.TaskAvailableFormsDialog.newInstance(new TaskDialogHandler.IOnTaskFormDescPickedListener() {
                
                @Override
                public void onTaskShowFormForDesc(FormDescription pickedDescription) {                    
                    FormInfo info = null;
                    // Matches the picked description by id to its FormInfo, skipping entries
                    // without a description. The first match wins.
                    for(FormInfo actInfo : formInfos){
                       if(actInfo.getFormDescription() != null 
                               && actInfo.getFormDescription().getId().equals(pickedDescription.getId())){
                           info = actInfo;
                           break;
                       }
                    }                    
                    FormInstance instance = 
                            FormDataHandler.getFormForTaskAndDescription(
                            info, 
                            taskHandler.getActTaskSlot(),
                            ((MomentApp) getApplication()).getCurrentDriverAssignmentResourceId(), ActTaskList.this);                   
                    
                    showForm(instance.getId());
                }
            });
            
            dialog.setActSlot(taskHandler.getActTaskSlot());
            dialog.setForms(formInfos);
            dialog.show(getSupportFragmentManager(), "fragment_taskforms");
        } else if(formInfos.size() == 1){
            // Reuses the form instance that already exists. Only when there is none does it create
            // one for the current slot and the driver assignment resource.
            FormInstance instance = formInfos.get(0).getFormInstance();
            if(instance == null){
                instance = FormDataHandler.getFormForTaskAndDescription(
                        formInfos.get(0), 
                        taskHandler.getActTaskSlot(),
                        ((MomentApp) getApplication()).getCurrentDriverAssignmentResourceId(), this);    
                Log.d("TASKRUNFORM", "FORM SAVED");
            }
            
            showForm(instance.getId());
        } else{
            Toast.makeText(this, getCustomString(R.string.TERMIN_NOACTION), Toast.LENGTH_SHORT).show();
        }
        
    }
    
    private void showForm(UUID formInstanceId){
        Log.d("TASKRUNFORM", "SHOWFORM ENTRY CALLED");
        // The app receiver is unregistered before the form activity starts. onActivityResult for
        // request 15 sets the foreground service again.
        unregisterAppReceiver();
        Bundle bundle = new Bundle();
	    bundle.putBoolean("FORMS", true);
	    bundle.putSerializable("NEXTSTATE", formInstanceId);	    
	    // TASKID is the key onResume reads from the returned extras when it has to fetch the slot
	    // again.
	    bundle.putSerializable("TASKID", taskHandler.getActTaskSlot().getId());
	    
	    Intent formIntent = new Intent(ActTaskList.this, ActFormInstance.class);
	    formIntent.putExtras(bundle);
	    // Request code 15 sends the result to the form branch in onActivityResult.
	    startActivityForResult(formIntent, 15);
	    Log.d("TASKRUNFORM", "SHOWFORM EXIT REACHED");
    }
    
    private void initTaskSlotGroups() {
        // Has to run after actSlots is assigned, because the groups are built from it using the
        // current groupMode.
        groups = taskHandler.getTaskslotGroups(groupMode, actSlots);
    }

    private void initListHeader() {
        // define state view
        findViewById(R.id.LLTaskListHeaderState).setVisibility(View.VISIBLE);
        // Finished slots count as finished. Unfinished slots with client status 1 count as
        // running, and the rest are to do. For example, 10 slots with 3 finished and 2 running
        // show 5 to do.
        int finCount = 0;
        int progCount = 0;
        for (TaskSlot slot : actSlots) {

            if (slot.isFinished()) {
                finCount++;
            } else {
                progCount = slot.getClientStatus() == 1 ? ++progCount : progCount;
            }
        }
        
        ((TextView) findViewById(R.id.TaskListHeaderFinished)).setText(String.valueOf(finCount));
        ((TextView) findViewById(R.id.TaskListHeaderRunningText)).setText(String.valueOf(progCount));
        ((TextView) findViewById(R.id.TaskListHeaderToDo)).setText(String.valueOf(actSlots.size() - finCount
                - progCount ));

        if (findViewById(R.id.TaskHeaderSearch) != null) {
            findViewById(R.id.TaskHeaderSearch).setVisibility(View.VISIBLE);
            EditText search = (EditText) findViewById(R.id.editTextSearch);
            search.setHint(getString(R.string.TFilter_Search) + "...");
            search.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_blue_36dp, 0, 0, 0);
            // Removes the watcher from the previous render so that only one watcher reacts to each
            // edit.
            search.removeTextChangedListener(searchWatcher);
            searchWatcher = new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {}

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

                @Override
                public void afterTextChanged(Editable s) {
                    // Clearing the text restores the full list by loading again from the handler.
                    // Any other text filters clonedList with slot.search, rebuilds the groups and
                    // redraws without sorting again.
                    if (s.length() == 0) {
                        showAllTasks(true);
                    } else {
                        List<TaskSlot> slots = new ArrayList<TaskSlot>();
                        for (TaskSlot slot : clonedList) {
                            if (slot.search(s.toString())) {
                                slots.add(slot);
                            }
                        }
                        actSlots = slots;
                        initTaskSlotGroups();
                        showAllTasks(false);

                    }
                }
            };
            search.addTextChangedListener(searchWatcher);
        }

        // Before the first picker search, the button opens the text picker; afterwards it opens
        // the search menu.
        if (findViewById(R.id.TaskListHeaderSearchButton) != null) {
            findViewById(R.id.TaskListHeaderSearchButton).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (hasSearch) {
                        showSearchMenu(v);
                    } else {
                        showSearchTextPicker();
                    }
                }
            });
        }

        findViewById(R.id.TaskListHeaderSortButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showSortMenu(v);
            }
        });

        findViewById(R.id.TaskListHeaderGroupButton).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showGroupMenu(v);

            }
        });
    }

    private void showSearchMenu(View anchor) {
        // Entry "0" opens the text picker again. Entry "1" removes the filter through a full
        // rebuild.
        QuickActionBar menu = new QuickActionBar(this);
        menu.setViewMode(1);

        menu.addQuickAction(new QuickAction("0", getCustomString(R.string.Menu_SEARCH)));
        menu.addQuickAction(new QuickAction("1", getCustomString(R.string.FILTER_REMOVE)));

        menu.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            public void onQuickActionClicked(QuickActionWidget widget, int position) {
                if (widget.getQuickAction(position).getId().equals("0")) {
                    showSearchTextPicker();
                } else if (widget.getQuickAction(position).getId().equals("1")) {
                    showAllTasks(true);
                }
            }
        });

        menu.show(anchor);
    }

    private void showSearchTextPicker() {
        // Filters clonedList the same way the search field does, redraws without sorting again and
        // sets hasSearch so the search button switches to its menu.
        PickerDialogHandler.TextPickerDialog dialog = PickerDialogHandler.TextPickerDialog.newInstance(
                new PickerDialogHandler.OnAdvancedTextPickedListener() {

                    @Override
                    public void onTextPicked(String name) {
                        List<TaskSlot> slots = new ArrayList<TaskSlot>();
                        for (TaskSlot slot : clonedList) {
                            if (slot.search(name)) {
                                slots.add(slot);
                            }
                        }
                        actSlots = slots;
                        initTaskSlotGroups();
                        showAllTasks(false);
                        hasSearch = true;
                    }

                    @Override
                    public void onTextDismissed() {
                    }

					@Override
					public void afterTextChanged(String text) {
					}
                });

        dialog.setHeaderText(getCustomString(R.string.Menu_SEARCH));
        showDialogFragment(dialog, "search");
    }

    private void showGroupMenu(View anchor) {
        QuickActionBar menu = new QuickActionBar(this);
        menu.setViewMode(1);

        // A non-clickable title item with a separator heads the menu.
        QuickAction info = new QuickAction("INFO", getCustomString(R.string.MENU_GROUP));
        info.setClickable(false);
        info.setShowSeperator(true);
        menu.addQuickAction(info);

        menu.addQuickAction(new QuickAction("0", getCustomString(R.string.CLIENTSTATE)));
        menu.addQuickAction(new QuickAction("1", getCustomString(R.string.TASKTYP)));
        // The project entry appears only if some task has a project, and the place entry only if
        // some task has a place.
        if (taskHandler.hasTasksWithProjects()) {
            menu.addQuickAction(new QuickAction("2", getCustomString(R.string.OVPROJECT_CHOOSE)));
        }
        
        if (taskHandler.hasTasksWithPlaces()) {
            menu.addQuickAction(new QuickAction("4", getCustomString(R.string.RESOURCETYPE_PLACE)));
        }
        
        menu.addQuickAction(new QuickAction("3", getCustomString(R.string.T_address)));

        menu.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            public void onQuickActionClicked(QuickActionWidget widget, int position) {
                // Menu ids map to group modes: "0" gives 1, "1" gives 2, "2" gives 3, "3" gives 4
                // and "4" gives 6. Any other id leaves the mode as it is, but the list is still
                // rebuilt.
                String id = widget.getQuickAction(position).getId();
                if (id.equals("0")) {
                    groupMode = 1;
                } else if (id.equals("1")) {
                    groupMode = 2;
                } else if (id.equals("2")) {
                    groupMode = 3;
                } else if (id.equals("3")) {
                    groupMode = 4;
                } else if(id.equals("4")){
                    groupMode = 6;
                }

                showAllTasks(true);
            }
            
        });

        menu.show(anchor);
    }

    private void showSortMenu(View anchor) {
        QuickActionBar menu = new QuickActionBar(this);
        menu.setViewMode(1);

        QuickAction info = new QuickAction("INFO", getCustomString(R.string.Menu_Sort));
        info.setClickable(false);
        info.setShowSeperator(true);
        menu.addQuickAction(info);

        menu.addQuickAction(new QuickAction("0", getCustomString(R.string.CLIENTSTATE)));
        menu.addQuickAction(new QuickAction("4", getCustomString(R.string.DATUM)));
        menu.addQuickAction(new QuickAction("1", getCustomString(R.string.TASKTYP)));

        if (taskHandler.hasTasksWithProjects()) {
            menu.addQuickAction(new QuickAction("2", getCustomString(R.string.OVPROJECT_CHOOSE)));
        }
        menu.addQuickAction(new QuickAction("3", getCustomString(R.string.T_address)));

        menu.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            public void onQuickActionClicked(QuickActionWidget widget, int position) {
                // Menu ids map to sort modes: "0" gives 1, "4" gives 0, "1" gives 4, "2" gives 5
                // and "3" gives 3. The redraw re-sorts every slot with the new mode.
                String id = widget.getQuickAction(position).getId();
                if (id.equals("0")) {
                    sortMode = 1;
                } else if (id.equals("1")) {
                    sortMode = 4;
                } else if (id.equals("2")) {
                    sortMode = 5;
                } else if (id.equals("3")) {
                    sortMode = 3;
                } else if (id.equals("4")) {
                    sortMode = 0;
                }
                showAllTasks(true);
            }
        });
        menu.show(anchor);
    }
    
    @Override
    public void onNewSyncInfoReceived(int receivedMode) {
        // Only sync mode 4 reloads all data and marks it as new.
        if (receivedMode == 4) {
            initActivityData();
            newData = true;            
        }
        
    }
    
    @Override
    public Handler getHandler() {
        // Returns no handler; the loader's messages go through messageHandler, which
        // initActivityData passes to TaskDataHandler.
        return null;
    }
}
