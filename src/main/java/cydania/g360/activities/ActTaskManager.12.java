package cydania.g360.activities;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.project.ProjectTimeEntry;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.resources.EntityBlobContent;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.state.MState;
import cydania.g360.data.state.ResourceStateInfo;
import cydania.g360.data.task.Task;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.ActCydania;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.gui.controls.IMyGestureListener;
import cydania.g360.gui.dialog.FileDialogHandler;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.gui.dialog.Time4TeamDialogHandler;
import cydania.g360.gui.task.CalendarViewData;
import cydania.g360.interfaces.IProjectActions;
import cydania.g360.logic.datahandler.FileDataHandler;
import cydania.g360.logic.datahandler.FilterHandler;
import cydania.g360.logic.datahandler.ProjectTimeHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.FileHelper;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ActTaskManager extends ActMoment implements 
IMyGestureListener, CalendarViewData, PickerDialogHandler.OnTextPickedListener, IProjectActions, ResourceDialogHandler.OnResourcePickedListener,
        TaskDialogHandler.IOnTaskSlotPlannedDatePickerListener,  TaskDialogHandler.IOnTaskSlotHeaderClickListener, FileDialogHandler.IOnFileActionListener
        {

    private TaskDataHandler taskHandler;

    private ExpandableListView expandableListView;
    private ListView taskListView;

    private Resource barCodeResult;
    private boolean pickRes4Project;
    private List<TaskSlot> actSlots;
    private int filterResourceMode;
    private ProjectTimeHandler projectHandler;
    private FileDialogHandler fileHandler;
    private int mode;

    @Override
    protected String getSettingsGroupName() {
        return "TASKHANDLING";
    }

    @Override
    public void doRunningTaskPause() {
        // The task handler is rebuilt after the running task pauses.
        super.doRunningTaskPause();
        initTaskHandler();
    }


    @Override
    public void doPausedTaskStart() {
        // The task handler is rebuilt after a paused task starts again.
        super.doPausedTaskStart();
        initTaskHandler();
    }



    @Override
    protected String getActivityName() {
        return getCustomString(R.string.Menu_TaskShowList);
    }

    @Override
    public void onTaskSlotMove(TaskSlot slot, long newStartDate, int newDurationInMin, String notes) {
        Date newStart = new Date(DateHelpers.getDayStartDate(newStartDate));
        // Minutes are multiplied as int before being added to the long start, so durations must
        // stay below 35792 minutes to fit. Example: 90 min adds 5,400,000 ms.
        Date newEnd = new Date(DateHelpers.getDayEndDate(newStartDate + newDurationInMin * 60 * 1000));
        // Null or empty notes keep the slot's existing client info.
        if (notes != null && !notes.equals("")) {
            slot.setClientInfo(notes);
        }
        // The slot gets the day-bound dates from DateHelpers as its range, plus the exact start
        // and the exact end (start plus duration).
        slot.updateTaskSlotTime(newStart, newEnd, new Date(newStartDate), new Date(newStartDate + newDurationInMin * 60 * 1000), newDurationInMin);
        DaoFactory.getInstance().createTaskSlotDao().save(slot);
        // History is written unless TASK_ACTION_SAVE2HISTORY is switched off; it defaults to true.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_ACTION_SAVE2HISTORY", true)) {
            DaoFactory.getInstance().createEntityHistoryDao().save(slot.createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_DATACHANGED));
        }
        ((MomentApp) getApplication()).doSync();
        Toast.makeText(this, getCustomString(R.string.TERMIN_CHANGEDURATION_DONE), Toast.LENGTH_SHORT).show();
        reloadView();
    }

    @Override
    public void onTaskSlotCopy(final TaskSlot source, final long newStartDate, int newDurationInMin, String notes) {
        TaskSlot taskCopy = source.copyTask(new Date(DateHelpers.getDayStartDate(newStartDate)), new Date(DateHelpers.getDayEndDate(newStartDate + newDurationInMin * 60 * 1000)));
        // A save result of 0 or less counts as failure: no history entry, no sync and no reload.
        if (DaoFactory.getInstance().createTaskSlotDao().save(taskCopy) > 0) {
            Toast.makeText(this, getCustomString(R.string.TERMIN_COPYDONE), Toast.LENGTH_SHORT).show();
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_ACTION_SAVE2HISTORY", true)) {
                DaoFactory.getInstance().createEntityHistoryDao().save(taskCopy.createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_DATACHANGED));
            }
            ((MomentApp) getApplication()).doSync();
            initActivityData();
        } else {
            Toast.makeText(this, getCustomString(R.string.TERMIN_COPYERROR), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onTaskSlotNew(final Task task, long newStartDate , int newDurationInMin , String notes) {
        Date newStart = new Date(DateHelpers.getDayStartDate(newStartDate));
        Date newEnd = new Date(DateHelpers.getDayEndDate(newStartDate + newDurationInMin * 60 * 1000));

        // The task is saved first and a slot is created only if that save reports more than 0
        // rows. If the slot save then fails, the task stays saved.
        if (DaoFactory.getInstance().createTaskDao().save(task) > 0) {

            // The new slot is tied to the parkey of ResourceDataHandler and gets the same
            // day-bound and exact times as a moved slot.
            TaskSlot taskCopy = TaskSlot.newSlotFromTask(task,
                    ResourceDataHandler.getInstance().getParkey(),
                    newStart,
                    newEnd,new Date(newStartDate),
                    newDurationInMin );
            // A cost resource is copied only when the task has one, so the slot's own value is
            // never cleared.
            if (task.getCost_resource_oid() != null) {
                taskCopy.setCost_resource_oid(task.getCost_resource_oid());
            }
            if (notes != null && !notes.equals("")) {
                taskCopy.setClientInfo(notes);
            }
            if (DaoFactory.getInstance().createTaskSlotDao().save(taskCopy) > 0) {
                Toast.makeText(this, getCustomString(R.string.TERMIN_COPYDONE), Toast.LENGTH_SHORT).show();

                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_ACTION_SAVE2HISTORY", true)) {
                    DaoFactory.getInstance().createEntityHistoryDao().save(taskCopy.createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_CREATE));
                }
                ((MomentApp) getApplication()).doSync();
                initActivityData();
            } else {
                Toast.makeText(this, getCustomString(R.string.TERMIN_COPYERROR), Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(this, getCustomString(R.string.TERMIN_COPYERROR), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    public void showTime4TeamsDialog(int action, String tag) {
        Time4TeamDialogHandler dlgT4T = Time4TeamDialogHandler.newInstance(action,this);
        // 145: co-driver selection
        if(action == 145) {
            // The co-driver is the first slot resource, or null when the list is null or empty.
            // This needs taskHandler and an active slot.
            Resource codriver  = EntityHelper.listIsNullOrEmpty(taskHandler.getActTaskSlot().getSlotResources()) ? null : (Resource) taskHandler.getActTaskSlot().getSlotResources().get(0);
            dlgT4T.setCoDriver(codriver);
        }
        showDialogFragment(dlgT4T, tag);
    }

    /**
     * Reopens the Time4Teams dialog when the back click comes from property 1 or 2.
     *
     * @param property   where the back click came from
     * @param fromAction action the dialog is reopened with
     */
    @Override
    public void handleBackClick(int property, int fromAction) {
        // The dialog reopens only while MODULE_TIME4TEAMS_ACTIVE is on (default true). Action 145
        // uses the co-driver tag, every other action the team info tag.
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("MODULE_TIME4TEAMS_ACTIVE", true)) {
            if ((property == 2) || (property == 1)) {
                if( fromAction == 145)
                    showTime4TeamsDialog(fromAction, "time4teams_co_driver");
                else
                    showTime4TeamsDialog(fromAction, "dialog_teaminfo");
            }
        }

    }

	@Override
	public void checkSidePanel(int type) {
		super.checkSidePanel(type);
	}

    @Override
    public void handleSingleMA(int fromAction, ResourceStateInfo selectedInfo, UUID action_id) {
        super.handleSingleMA(fromAction,selectedInfo,action_id);
        if(fromAction == 145) {
            // For action 145, a null action id means no co-driver was chosen. This runs after the
            // super handling.
            if(action_id == null) {
                continueWithoutCoDriver();
            }
        }
    }

    @Override
    public void onSubTaskClick(final UUID parentTaskId) {
        // Only a parent among the loaded tasks opens the list. Otherwise nothing is shown.
        TaskSlot ts = taskHandler.getTaskFromAllLoadedTasks(parentTaskId);
        if (ts != null) {
            List<TaskSlot> subTasks = TaskDataHandler.initSubTasks(ts);
            if (subTasks != null) {
                TaskDialogHandler.TaskListInfoDialog dlg =
                        TaskDialogHandler.TaskListInfoDialog.newInstance(subTasks);
                dlg.setHeaderInfo(getCustomString(R.string.SUBTASK) + ": " + subTasks.size(), 0);
                dlg.setListener(new TaskDialogHandler.IOnTaskListInfoClickedListener() {
                    @Override
                    public void onTaskListInfoClicked(TaskSlot taskSlot, View triggerview) {

                        // The picked subtask must become the active slot before form recording
                        // starts.
                        taskHandler.setActTaskSlot(taskSlot);
                        handleDataRecordingWithForms();
                    }
                });
                showDialogFragment(dlg, "subtasks");
            }

        }
    }

    @Override
    public void onTaskShowMapClick(TaskSlot ts) {
        TaskSlot parentSlot = null;
        // A subtask is shown on the map through its parent. If the parent is not loaded, the
        // current inspection is neither cleared nor replaced.
        if (ts.getParent_slot_oid() != null) {
            for (TaskSlot s : taskHandler.getAllLoadedTaskSlots()) {
                if (s.getId().equals(ts.getParent_slot_oid())) {
                    parentSlot = s;
                    break;
                }
            }
            if (parentSlot != null) {
                TaskDataHandler.initSubTasks(parentSlot);
                GeoDataHandler.getInstance().clearInspectionData();
                GeoDataHandler.getInstance().setCurrentInspection(parentSlot);
            }
        } else {
            TaskDataHandler.initSubTasks(ts);
            GeoDataHandler.getInstance().clearInspectionData();
            GeoDataHandler.getInstance().setCurrentInspection(ts);
        }

        // The task's project id wins. Otherwise the first subtask with an existing geo object
        // supplies the project, and if none does the current project is left as it was.
        if (ts.getTask().getProjectId() != null)  {
            GeoDataHandler.getInstance().setCurrentProject(
                    DaoFactory.getInstance().createProjectDao().getById(ts.getTask().getProjectId()));
        } else {
            if (ts.getSubTasks() != null && ts.getSubTasks().size() > 0) {
                for (TaskSlot slot : ts.getSubTasks()) {
                    if (slot.getGeoObjectId() != null) {
                        GeoObject go = DaoFactory.getInstance().createGeoObjectDao().getById(slot.getGeoObjectId());
                        if (go != null) {
                            GeoDataHandler.getInstance().setCurrentProject(
                                    DaoFactory.getInstance().createProjectDao().getById(go.getProjectOid()));
                            break;
                        }
                    }
                }

            }
        }
        Intent i = new Intent(this, ActCydania.class);
        i.putExtra("MAPMODE", 1);
        // The map is started in mode 1 with request code 19.
        startActivityForResult(i, 19);
    }

    @Override
    public void handleUpAction() {

    }

    @Override
    public void handleDownAction() {

    }



    @Override
    public void paintOnFile(EntityBlob originalFile) {

    }

    @Override
    public void deleteProjectTimeEntry(ProjectTimeEntry entry) {
        // The entry is saved, not removed, and an ENTITY_DELETE history entry is always written.
        // It does not check the preference the task slot actions use.
        entry.setTeamleader(this);
        DaoFactory.getInstance().createProjectTimeEntryDao().save(entry);

        DaoFactory.getInstance().createEntityHistoryDao().save(entry.createEntityHistoryEntry(EntityHistoryEntry.ENTITY_DELETE));

        Toast.makeText(this,
                getCustomString(R.string.OVPROJECT_DELETED),
                Toast.LENGTH_SHORT).show();
        ((MomentApp)getApplication()).doSync();
        reloadView();
    }

    @Override
    public void showProjectWeekItemAction(Date actDate) {

    }

    @Override
    public void cancelStateForProjectTimeEntry(MState state, boolean toModify) {

    }

    @Override
    public void onResourcePicked(List<Resource> res) {
        // A null or empty pick is ignored.
        if (res != null && res.size() > 0) {
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TRACK_ACTIVITY_FOR_RESOURCES", true)
                    && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_RESOURCE_ENABLED", false)
                    && pickRes4Project) {
                // The flag is reset so the next pick goes to the filter branch.
                pickRes4Project = false;
                // The cast needs the picker to deliver an ArrayList.
                projectHandler.setResources((ArrayList<Resource>) res);
                projectHandler.showProjectTimeDialog(this, true, null);
            } else {
                Toast.makeText(this, getCustomString(R.string.MENU_FILTER_CHANGED), Toast.LENGTH_SHORT).show();
                // Only the first resource filters. For modes other than 1 and 2 the view just
                // reloads with the toast.
                if (filterResourceMode == 1) {
                    FilterHandler.getInstance().setFilterCustomer(res.get(0));
                } else if (filterResourceMode == 2) {
                    FilterHandler.getInstance().setFilterCostResource(res.get(0));
                }
                reloadView();
            }
        }
    }

    @Override
    public void deleteFile(EntityBlob file) {
        try{
            // This acts on every checked file of the loader, not only on the passed file.
            if(fileHandler.isFileLoader()) {
                int count = 0;
                for (EntityBlob f : fileHandler.getFiles()) {
                    if(f.isChecked()) {
                        FileHelper.deleteFile(f.getLocalURI());
                        count++;
                    }
                }
                if( count>0) Toast.makeText(this, getCustomString(R.string.FILES_DELETION_OK), Toast.LENGTH_SHORT).show();
            }
        }catch(Exception ex){
            // Any exception ends the loop. Files already deleted stay deleted and no toast is
            // shown.
            Log.w("TaskManager", "Could not delete CamFiles" + ex.getMessage());
        }
    }


    @Override
    public void editFile(EntityBlob file) {
        fileHandler.setActFile(file);
        fileHandler.showFileDialog(this, 2, false, this);

    }


    @Override
    public void saveFile(EntityBlob file, boolean importAll) {
        if (fileHandler != null && fileHandler.isFileLoader() && fileHandler.getFiles() != null) {
            if(importAll) {
                int count = 0;
                for (EntityBlob f : fileHandler.getFiles()) {
                    if(f.isChecked()) {
                        f.setCreationType(1);
                        f.setStatus(2);
                        f.setActive(true);

                        DaoFactory.getInstance().createEntityBlobDao().save(f);
                        // The content is read into a blob before the local file is deleted below,
                        // so the order matters.
                        EntityBlobContent blob = new EntityBlobContent(FileHelper.readFile(f.getContentFile()), f.getId());
                        DaoFactory.getInstance().createEntityBlobContentDao().save(blob);
                        if (taskHandler != null) {
                            // When taskHandler is set, an active slot is required.
                            taskHandler.getActTaskSlot().getTask().addTaskFile(f);
                        }
                        FileHelper.deleteFile(f.getLocalURI());
                        // The stored copy is named from the blob id and extension, for example id
                        // ".jpg" under the external files dir.
                        String saveFile = FileHelper.combine(FileHelper.getExternalFilesDir(this), f.getId().toString() + "." + f.getFileExtension());
                        f.setContent(new File(saveFile));
                        FileDataHandler.saveFile(this, f);
                        count++;
                    }
                }
                if(count>0){
                    Toast.makeText(this, getCustomString(R.string.FILES_IMPORT_TASK_OK), Toast.LENGTH_SHORT).show();
                }
            } else {
                // A single save keeps the file's creation type, status and active flag unchanged.
                if (file != null) {
                    DaoFactory.getInstance().createEntityBlobDao().save(file);
                    EntityBlobContent blob = new EntityBlobContent(FileHelper.readFile(file.getContentFile()), file.getId());
                    DaoFactory.getInstance().createEntityBlobContentDao().save(blob);
                    FileHelper.deleteFile(file.getLocalURI());
                }
            }
            if (taskListView != null) {
                // The list adapter must be an ArrayAdapter.
                ArrayAdapter ad = (ArrayAdapter) taskListView.getAdapter();
                if (ad != null) {
                    ad.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * barCodeResult must be set before this runs. Only subtasks whose cost resource matches it are
     * offered.
     */
    private void handleBarCodeResult() {
        // we have a result
        List<TaskSlot> resourceSlots = new ArrayList<TaskSlot>();
        for (TaskSlot slot : taskHandler.getAllLoadedTaskSlots()) {
            if (slot.countSubTasks() > 0) {
                List<TaskSlot> subList = TaskDataHandler.initSubTasks(slot);
                for (TaskSlot s : subList) {

                    if (s.getCost_resource()!=null && s.getCost_resource().getId().equals(barCodeResult.getId())) {
                        resourceSlots.add(s);
                    }
                }
            }
        }
        ResourceDialogHandler.ResourceDetailsDialog dlg = ResourceDialogHandler.ResourceDetailsDialog.newInstance(barCodeResult, ResourceDataHandler.getInstance().getResourceDescriptionForType(11));

        if (resourceSlots.size() > 0) {
            dlg.setResourceSlots(resourceSlots, new TaskDialogHandler.OnTaskPickedListener() {
                @Override
                public void onTaskPicked(TaskSlot taskSlot) {
                    // The list only jumps in mode 11. The child is found with indexOf, so it
                    // matches by equals among actSlots' subtasks.
                    if (mode == 11) {
                        // search the expandable list for the tasknumber
                        for (int i = 0; i < actSlots.size(); i++) {
                            if (actSlots.get(i).countSubTasks() > 0) {
                                int subpos = actSlots.get(i).getSubTasks().indexOf(taskSlot);
                                if (subpos >= 0) {
                                    // jump to position of task to edit
                                    expandableListView.setSelectedChild(i, subpos , true);
                                    taskHandler.setActTaskSlot(taskSlot);
                                    showTaskMenu(expandableListView, false);
                                    return;
                                }
                            }
                        }
                    }
                }

                @Override
                public void onAlternativeTextPicked(String s) {

                }
            });

        }
        showDialogFragment(dlg, "placeRes");
        // The result is cleared so one scan shows one dialog.
        barCodeResult = null;
    }

	@Override
	public void onNewSyncInfoReceived(int Entity_type) {
		if (Entity_type == 4) {
			// The sync notice may arrive off the UI thread, so the reload is posted to it. Only
			// entity type 4 triggers it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					initActivityData();
					newData = true;
				}
			});
		}
	}

	@Override
	public void newDataForTypeClick(int type) {
		if(type == 4) {
          if(fileHandler!=null)   fileHandler.showFileDialog(this,1);
		}
	}

    @Override
    public void onBarcodeReceived(String barcode) {
        Log.i("BARCODE", "BARCODE READ: " + barcode);
        if (currentScanMode == 5) {
            // Barcodes count only in scan mode 5 and are looked up as type 11 short names. A
            // failed lookup leaves the result null.
            barCodeResult = ResourceDataHandler.getInstance().getResourceForShortName(barcode, 11);
        }
    }





    @Override
    public void onFileSelected(EntityBlob file) {
        showFile(file);
    }
}
