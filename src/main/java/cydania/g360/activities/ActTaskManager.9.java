package cydania.g360.activities;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.task.TaskResolution;
import cydania.g360.data.task.TaskSlot;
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
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.util.EntityHelper;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity behind the task list, whose quick-action menus act on the slot returned by
 * taskHandler.getActTaskSlot(). Every menu here reads that slot without a null check, so a slot
 * must be selected before any of them opens.
 */
@SuppressWarnings({"deprecation", "Convert2Diamond"})
public class ActTaskManager extends ActMoment implements IMyGestureListener,
        CalendarViewData, PickerDialogHandler.OnTextPickedListener, IProjectActions,
        ResourceDialogHandler.OnResourcePickedListener,
        TaskDialogHandler.IOnTaskSlotPlannedDatePickerListener,
        TaskDialogHandler.IOnTaskSlotHeaderClickListener, FileDialogHandler.IOnFileActionListener {

    private TaskDataHandler taskHandler;

    private int mode;

    private TaskGuiRenderer taskGuiHandler;

    private FileDialogHandler fileHandler;

    // Builds the files menu. Entries for existing files appear only when the slot reports them,
    // and entries for adding files or videos appear only when the matching preference is set (both
    // default to false).
    private void showFilesMenu() {
        final QuickActionBar qa = new QuickActionBar(this);
        qa.setViewMode(3);

        QuickAction qi;
        boolean bHasServerFiles = taskHandler.getActTaskSlot().hasServerFiles();
        boolean bHasClientFiles = taskHandler.getActTaskSlot().hasClientFiles();

        if (bHasServerFiles) {
            qi = new QuickAction(this, "id:docs", R.drawable.ic_attachment_blue_48dp, getCustomString(R.string.attached_files));
            // The separator closes the group of existing-file entries, so it goes on this entry
            // only when no recorded-files entry follows.
            qi.setShowSeperator(!bHasClientFiles);
            qa.addQuickAction(qi);
        }
        if (bHasClientFiles) {
            qi = new QuickAction(this, "id:docsadd", R.drawable.ic_upload_blue_48dp, getCustomString(R.string.recorded_files));
            qi.setShowSeperator(true);
            qa.addQuickAction(qi);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean bVideoManagement = prefs.getBoolean("TASK_ALLOW_ADD_VIDEO", false);

        boolean bFileManagement = prefs.getBoolean("TASK_ALLOW_ADDFILES", false);
        if (bFileManagement) {
            qi = new QuickAction(this, "id:cam", R.drawable.ic_camera_blue_48dp, getString(R.string.FILES_SCAN));
            qi.setShowSeperator(false);
            qa.addQuickAction(qi);

            qi = new QuickAction(this, "id:new", R.drawable.ic_upload_blue_48dp, getString(R.string.FILES_IMPORT));
            // The separator after the import entry appears only when video entries follow it.
            qi.setShowSeperator(bVideoManagement);
            qa.addQuickAction(qi);
        }
        if (bVideoManagement) {
            qi = new QuickAction(this, "id:videorec", R.drawable.ic_camera_blue_48dp, getString(R.string.record_video));
            qa.addQuickAction(qi);

            qi = new QuickAction(this, "id:newvid", R.drawable.ic_upload_blue_48dp, getString(R.string.import_video));
            qi.setShowSeperator(false);
            qa.addQuickAction(qi);
        }

        qa.setOnQuickActionClickListener(
                new QuickActionWidget.OnQuickActionClickListener() {
                    @Override
                    public void onQuickActionClicked(QuickActionWidget widget,
                                                     int position) {
                        String wId = widget.getQuickAction(position).getId();
                        switch (wId) {
                            case "id:docsadd":
                                fileHandler = new FileDialogHandler();
                                // The list is built fresh, so the dialog gets an empty list rather
                                // than null when neither the task nor the slot has creation-type 1
                                // files. Task files come before slot files.
                                List<EntityBlob> files = new ArrayList<>();
                                if (taskHandler.getActTaskSlot().getTask().hasFilesForCreationType(1))
                                    files.addAll(taskHandler.getActTaskSlot().getTask().getTaskFilesForCreationType(1));
                                if (taskHandler.getActTaskSlot().hasFilesForCreationType(1))
                                    files.addAll(taskHandler.getActTaskSlot().getSlotFilesForCreationType(1));

                                fileHandler.setFiles(files);
                                fileHandler.setDialogTitle(getCustomString(R.string.recorded_files));
                                fileHandler.showFileDialog(ActTaskManager.this, 1, true);
                                break;
                            case "id:docs":
                                fileHandler = new FileDialogHandler();
                                // Unlike the recorded-files entry, this one shows every file of
                                // the slot, with no filter on creation type.
                                fileHandler.setFiles(taskHandler.getActTaskSlot()
                                        .getAllFiles());
                                fileHandler.setDialogTitle(getCustomString(R.string.attached_files));
                                fileHandler.showFileDialog(ActTaskManager.this, 1, true);
                                break;
                            case "id:taskdel":
                                showFileDelete();
                                break;
                            case "id:cam":
                                showFileScanner();
                                break;
                            case "id:new":
                                showFileImport();
                                break;
                            case "id:videorec":
                                showVideoRecord();
                                break;
                            case "id:newvid":
                                showVideoImport();
                                break;

                        }
                    }
                }
        );

        qa.show(findViewById(R.id.LLTaskList));
    }

    // Builds the state menu. It lists the slot's resolutions first, then the pause, storno and
    // reset entries, each controlled by its own preference.
    private void showStateMenu() {
        final QuickActionBar qa = new QuickActionBar(this);
        qa.setViewMode(3);

        QuickAction qi;

        ArrayList<TaskResolution> taskStateActions = taskHandler.getActTaskSlot().getSlotStateActionList();
        // Resolutions are listed only when there are at least two. A single resolution adds no
        // entries, and the click handler repeats the same size check.
        if (taskStateActions.size() > 1) {
            for (TaskResolution a : taskStateActions) {
                qi = new QuickAction(this, a.getName(), R.drawable.ic_play_circle_blue_48dp, a.getName(this));
                qi.setShowSeperator(false);
                qa.addQuickAction(qi);
            }
            // Only the last resolution carries a separator, which sets the resolution group apart
            // from the fixed entries below it.
            qa.getQuickAction(qa.size() - 1).setShowSeperator(true);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The pause entry needs both conditions: TASK_PAUSE_MODE is 0 (the default) and
        // TASK_PAUSE_IN_MAIN_MENU is false.
        boolean bActInPause = prefs.getInt("TASK_PAUSE_MODE", 0) == 0;
        bActInPause = (bActInPause && !prefs.getBoolean("TASK_PAUSE_IN_MAIN_MENU", false));

        if (bActInPause) {
            qi = new QuickAction(this, "id:stop", R.drawable.ic_pause_circle_blue_48dp, taskHandler.getActTaskSlot().getStringForState(this, 3));
            qi.setShowSeperator(false);
            qa.addQuickAction(qi);
        }

        if (prefs.getBoolean("TASK_ALLOW_STORNO", true)) {
            qi = new QuickAction(this, "id:taskcancel", R.drawable.ic_close_circle_blue_48dp, taskHandler.getActTaskSlot().getStringForState(this, 5));
            qi.setShowSeperator(false);
            qa.addQuickAction(qi);
        }
        // The reset entry brings its own separator. Without it, the last entry added gets the
        // separator instead, and the size check keeps an empty bar from being indexed at -1.
        if (prefs.getBoolean("TASK_ALLOW_RESET", true)) {
            qi = new QuickAction(this, "id:remove", R.drawable.ic_arrow_left_bold_circle_blue_48dp, taskHandler.getActTaskSlot().getStringForState(this, 0));
            qi.setShowSeperator(true);
            qa.addQuickAction(qi);
        } else if (qa.size() > 0) {
            qa.getQuickAction(qa.size() - 1).setShowSeperator(true);
        }

        qa.show(findViewById(R.id.LLTaskList));
        ((MomentApp) getApplication()).setCurrentQuickAction(qa);
        qa.setOnQuickActionClickListener
                (
                        new QuickActionWidget.OnQuickActionClickListener() {
                            @Override
                            public void onQuickActionClicked(QuickActionWidget widget,
                                                             int position) {

                                // Any exception from an action is printed and swallowed, so a
                                // failed action leaves the user with no message.
                                try {
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActTaskManager.this);

                                    String wId = widget.getQuickAction(position).getId();
                                    // Fixed ids are compared first. Any other id is treated as a
                                    // resolution name, and the first resolution with that exact
                                    // name is run with action 9 and its key.
                                    if (wId.equals("id:stop")) {
                                        if (checkTaskActionAllowed()) {
                                            // Stopping passes the slot's current resolution back
                                            // unchanged.
                                            handleTaskSlotAction(3, taskHandler.getActTaskSlot().getResolution(), null);
                                        }
                                    } else if (wId.equals("id:remove")) {
                                        if (checkTaskActionAllowed()) {
                                            // With TASK_ACTIONCHECK on (the default) a
                                            // confirmation dialog comes first. With it off, the
                                            // reset runs at once.
                                            if (prefs.getBoolean("TASK_ACTIONCHECK", true) && (taskHandler.getActTaskSlot() != null)) {
                                                TaskDialogHandler.TaskResetCheckDialog dlgReset = TaskDialogHandler.TaskResetCheckDialog.newInstance();
                                                dlgReset.setActSlot(taskHandler.getActTaskSlot());
                                                showDialogFragment(dlgReset, "fragment_taskreset");
                                            } else {
                                                resetTask();
                                            }
                                        }
                                    } else if (wId.equals("id:taskcancel")) {
                                        if (checkTaskActionAllowed()) {
                                            // Same rule as reset: confirm when TASK_ACTIONCHECK is
                                            // on, otherwise cancel directly with 0 and null.
                                            if (prefs.getBoolean("TASK_ACTIONCHECK", true) && (taskHandler.getActTaskSlot() != null)) {
                                                TaskDialogHandler.TaskStornoCheckDialog dlgStorno = TaskDialogHandler.TaskStornoCheckDialog.newInstance();
                                                dlgStorno.setActSlot(taskHandler.getActTaskSlot());
                                                showDialogFragment(dlgStorno, "fragment_stornocheck");
                                            } else {
                                                cancelTask(0, null);
                                            }
                                        }

                                    } else {
                                        if ((taskHandler.getActTaskSlot().getSlotStateActionList().size() > 1) && checkTaskActionAllowed()) {
                                            // Liste der Actions durchgehen und wenn die Action gefunden wurde damit den Actioncall machen!
                                            for (TaskResolution a : taskHandler.getActTaskSlot().getSlotStateActionList()) {
                                                if (wId.equals(a.getName())) {
                                                    handleTaskSlotAction(9, a.getKey(), null);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                );
    }

    // The entries are filled in by initTaskMoreDetails. Clicks go to handleTaskMoreDetailsActions,
    // where exceptions are printed and swallowed.
    private void showMoreTaskDetailsMenu() {
        final QuickActionBar qa = new QuickActionBar(this);
        qa.setViewMode(3);
        initTaskMoreDetails(taskHandler.getActTaskSlot(), qa);

        qa.show(findViewById(R.id.LLTaskList));
        ((MomentApp) getApplication()).setCurrentQuickAction(qa);
        qa.setOnQuickActionClickListener(
                new QuickActionWidget.OnQuickActionClickListener() {
                    @Override
                    public void onQuickActionClicked(QuickActionWidget widget,
                                                     int position) {
                        try {
                            String wId = widget.getQuickAction(position).getId();
                            handleTaskMoreDetailsActions(wId);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
        );
    }

    // Only adds entries and sets the view mode. Showing the bar and handling clicks are left to
    // the caller.
    private void initTaskEditMenu(QuickActionBar qa) {
        TaskSlot slot = taskHandler.getActTaskSlot();
        qa.setViewMode(3);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // For client status 2 or 5, the follow-up entry is the only one that can appear. Move,
        // fix, duration and copy are offered only for the other statuses.
        if ((slot.getClientStatus() == 2)
                || (slot.getClientStatus() == 5)) {
            if (prefs.getBoolean("SLOT_NEWTOFINISHED", false)) {
                qa.addQuickAction(new QuickAction(this, "id:taskfollow", R.drawable.ic_calendar_plus_blue_48dp, getCustomString(R.string.TERMIN_NEWTOFINISHEDTERMIN)));
            }
        } else {
            // Move and fix-time exclude each other. Move needs a planned start, and fix-time needs
            // none. With a planned start but SLOT_MOVE off, neither entry is added.
            if ((slot.getPlannedFrom() != null) && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SLOT_MOVE", false)) {
                qa.addQuickAction(new QuickAction(this, "id:taskmove", R.drawable.ic_arrow_right_bold_circle_blue_48dp, getCustomString(R.string.TERMIN_MOVETERMIN)));
            } else {
                if ((slot.getPlannedFrom() == null) && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SLOT_FIXTIME", false)) {
                    qa.addQuickAction(new QuickAction(this, "id:taskfix", R.drawable.ic_navigation_blue_48dp, getCustomString(R.string.TERMIN_FRIST_TOFIX)));
                }
            }
            // Changing the duration is offered only when a planned start exists.
            if ((slot.getPlannedFrom() != null) && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SLOT_CHANGEDURATION", false)) {
                qa.addQuickAction(new QuickAction(this, "id:taskdur", R.drawable.ic_timetable_blue_48dp, getCustomString(R.string.TERMIN_CHANGEDURATION)));
            }
            if (prefs.getBoolean("SLOT_NEWTOACTIVE", false)) {
                qa.addQuickAction(new QuickAction(this, "id:tasknew", R.drawable.ic_calendar_plus_blue_48dp, getCustomString(R.string.TERMIN_COPYTERMIN)));
            }
        }
    }

    private void handleTaskEditMenuActions(String wId) {
        switch (wId) {
            case "id:taskedit":
            // Editing and moving open the same dialog in mode 0, on the current slot.
            case "id:taskmove":
                TaskDialogHandler.TaskNewTaskSlotTimeDialog dlgTaskTime = TaskDialogHandler.TaskNewTaskSlotTimeDialog.newInstance(
                        this, getTaskHandler().getActTaskSlot(), 0);
                dlgTaskTime.setTaskDataHandler(taskHandler);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // The cost resource is prefilled only when CHOOSE_COSTRESOURCE is on and the slot
                // already has one.
                if (prefs.getBoolean("CHOOSE_COSTRESOURCE", false)) {
                    if (getTaskHandler().getActTaskSlot().getCost_resource() != null)
                        dlgTaskTime.setCostResource(getTaskHandler().getActTaskSlot().getCost_resource());
                }
                showDialogFragment(dlgTaskTime, "fragment_move");
                break;
            case "id:taskdur":
                // Without a slot start time the duration cannot be changed, and a toast explains
                // why.
                if (getTaskHandler().getActTaskSlot().getSlotFromTime() != null) {
                    PickerDialogHandler.TimePickerDialog timeDialog = PickerDialogHandler.TimePickerDialog.newInstance(new PickerDialogHandler.OnTimePickedListener() {
                        @Override
                        public void onTimePicked(int hour, int minute, int mode, boolean removePicker) {
                            // The picked time becomes minutes: 1 h 30 gives 90.
                            taskHandler.getActTaskSlot().updateDuration(hour * 60 + minute);
                            // The slot is saved first. The optional history entry
                            // (TASK_ACTION_SAVE2HISTORY, default true), the sync and the list
                            // refresh all run after the save.
                            DaoFactory.getInstance().createTaskSlotDao().save(taskHandler.getActTaskSlot());
                            if (PreferenceManager.getDefaultSharedPreferences(ActTaskManager.this).getBoolean("TASK_ACTION_SAVE2HISTORY", true)) {
                                DaoFactory.getInstance().createEntityHistoryDao().save(taskHandler.getActTaskSlot().createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_DATACHANGED));
                            }
                            ((MomentApp) getApplication()).doSync();
                            showDayList(true, true);

                            Toast.makeText(ActTaskManager.this, getCustomString(R.string.TERMIN_DURATIONCHANGED), Toast.LENGTH_SHORT).show();
                        }
                    });

                    timeDialog.setHeaderText(getCustomString(R.string.TERMIN_CHANGEDURATION));
                    // The stored minutes are split back into hours and minutes for the picker: 135
                    // gives 2 and 15.
                    timeDialog.setTime((int) getTaskHandler().getActTaskSlot().getDuration() / 60,
                            (int) getTaskHandler().getActTaskSlot().getDuration() % 60, 0);
                    timeDialog.setIntervalMin(5);
                    showDialogFragment(timeDialog, "fragment_taskduration");
                } else
                    Toast.makeText(this, getCustomString(R.string.TASK_DURATION_CHANGE_NOT), Toast.LENGTH_SHORT).show();
                break;
            case "id:tasknew":
                // Copy and follow-up open the same dialog in mode 1 under the same fragment tag.
                // Only the header text differs.
                dlgTaskTime = TaskDialogHandler.TaskNewTaskSlotTimeDialog.newInstance(
                        this, getTaskHandler().getActTaskSlot(), 1);
                dlgTaskTime.setTaskDataHandler(taskHandler);
                dlgTaskTime.setHeaderText(getCustomString(R.string.TERMIN_COPYTERMIN));

                showDialogFragment(dlgTaskTime, "fragment_copytask");
                break;
            case "id:taskfollow":
                dlgTaskTime = TaskDialogHandler.TaskNewTaskSlotTimeDialog.newInstance(
                        this, getTaskHandler().getActTaskSlot(), 1);
                dlgTaskTime.setTaskDataHandler(taskHandler);
                dlgTaskTime.setHeaderText(getCustomString(R.string.TERMIN_NEWTOFINISHEDTERMIN));

                showDialogFragment(dlgTaskTime, "fragment_copytask");
                break;
        }
    }

    private void handleTaskMoreDetailsActions(String wId) {
        switch (wId) {
            case "id:show":
                // In mode 5 the map opens with type 1 and the task's foreign key. In every other
                // mode it opens with type 4 and no key.
                if (mode == 5) {
                    showMap(1,
                            taskHandler.getActTaskSlot()
                                    .getTask().getForeignKey());
                } else {
                    showMap(4, null);
                }
                break;
            case "id:comment":
                // Kommentare direkt an den ausgewählten Task
                TaskDialogHandler.TaskCommentsDialog dlgComments = TaskDialogHandler.TaskCommentsDialog
                        .newInstance(new TaskDialogHandler.IOnTaskCommentsListener() {
                            @Override
                            public void onNewTaskComment() {
                                reloadView();
                            }
                        });
                dlgComments.setActSlot(taskHandler.getActTaskSlot());
                showDialogFragment(dlgComments, "fragment_comment");
                break;
            case "id:ehist":
                // Task History für StateActions
                TaskDialogHandler.TaskSlotStateHistoryDialog dlgHist = TaskDialogHandler.TaskSlotStateHistoryDialog
                        .newInstance();
                // Loads the state history rows whose slot_oid is this slot's id, ordered by
                // date_valid with the newest first.
                dlgHist.setStateHistory(DaoFactory.getInstance()
                        .createTaskSlotStateHistoryDao().getByGuids(
                                "slot_oid",
                                EntityHelper.entityToList(taskHandler.getActTaskSlot()
                                        .getId()), null,
                                "date_valid desc"));
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // The received date is added only when TASK_SAVE_RECEIVED_INFO is on and a
                // TASKSLOT_RECEIVED entry exists for the slot.
                if (prefs.getBoolean("TASK_SAVE_RECEIVED_INFO", false)) {
                    EntityHistoryEntry entry = DaoFactory.getInstance()
                            .createEntityHistoryDao().getEntryForType(taskHandler.getActTaskSlot().getId(), EntityHistoryEntry.TASKSLOT_RECEIVED);
                    if (entry != null)
                        dlgHist.setReceivedDate(entry.getTimeStamp());
                }
                // The dialog gets the state actions defined in the task description, not the
                // slot's current action list.
                dlgHist.setActions(taskHandler.getActTaskSlot().getTask()
                        .getTaskDescription().getSlotStateActions());
                showDialogFragment(dlgHist, "fragment_statehistory");
                break;
            case "id:details":
                TaskDialogHandler.TaskDetailsDialog dlgDetails = TaskDialogHandler.TaskDetailsDialog.newInstance();
                dlgDetails.setActSlot(taskHandler.getActTaskSlot());
                dlgDetails.setGuiHandler(taskGuiHandler);
                showDialogFragment(dlgDetails, "fragment_taskdetails");
                break;
            case "id:myres":
                // show ressources of the slot
                ResourceDialogHandler.ResourceListViewerDialog dlgRes = ResourceDialogHandler.ResourceListViewerDialog.newInstance();
                dlgRes.setResources(taskHandler.getActTaskSlot()
                        .getSlotResources());
                showDialogFragment(dlgRes, "fragment_taskres");
                break;
        }
    }

    // The time-recording check runs before the driver check. Only the first failing check shows
    // its dialog, and either failure returns false so the caller skips the action.
    private boolean checkTaskActionAllowed() {
        if (!TaskDataHandler.allowTaskActionForTimeRecordingState(this)) {
            TaskDialogHandler.TaskStartCheckTimeActiveDialog dlg = TaskDialogHandler.TaskStartCheckTimeActiveDialog
                    .newInstance();
            showDialogFragment(dlg, "fragment_tasktimecheck");
            return false;
        } else if (!taskHandler.allowTaskActionForDriverAssignment()) {
            TaskDialogHandler.TaskStartCheckDriverActiveDialog dlg = TaskDialogHandler.TaskStartCheckDriverActiveDialog
                    .newInstance();
            showDialogFragment(dlg, "fragment_taskdrivercheck");
            return false;
        }

        return true;
    }

}
