package cydania.g360.activities;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cydania.g360.R;
import cydania.g360.bluetooth.BluetoothService;
import cydania.g360.bluetooth.PrinterTask;
import cydania.g360.data.state.ResourceStateInfo;
import cydania.g360.data.task.TaskResolution;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.task.TaskSlotStateHistory;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.controls.IMyGestureListener;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.dialog.FileDialogHandler;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.gui.task.CalendarViewData;
import cydania.g360.interfaces.IProjectActions;
import cydania.g360.logic.datahandler.FileDataHandler;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.dualClient.Controller;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ActTaskManager extends ActMoment implements IMyGestureListener,
        CalendarViewData,
        PickerDialogHandler.OnTextPickedListener,
        IProjectActions,
        ResourceDialogHandler.OnResourcePickedListener,
        TaskDialogHandler.IOnTaskSlotPlannedDatePickerListener,
        TaskDialogHandler.IOnTaskSlotHeaderClickListener,
        FileDialogHandler.IOnFileActionListener {

    private boolean pickRes4Project = false;

    private boolean isRunningTaskMode = false;

    private TaskDataHandler taskHandler;

    /**
     * Makes sure an active task slot exists, then checks the printer. With Bluetooth off it only
     * asks to enable it and checks no printer. With a stored printer port it runs a PrinterTask in
     * mode 1, tagged with the slot id. Without one it offers connect options anchored on the task
     * list.
     */
    private void checkInvoicePrinter(UUID taskId) {
        if (taskHandler.getActTaskSlot() == null) {
            taskHandler.setActTaskSlot(taskHandler.getTaskFromAllLoadedTasks(taskId));
        }

        if (!BluetoothService.isBluetoothEnabled()) {
            enableBluetooth();
        } else {
            // TextUtils.isEmpty treats both null and "" as empty, so either one counts as no
            // printer configured.
            boolean printAddressSet = !TextUtils.isEmpty(PrinterTask.getPortInfo(this));
            if (printAddressSet) {
                showWaitDialog(getCustomString(R.string.INVOICE_CHECK_PRINTER_STATE), false);
                PrinterTask t = new PrinterTask(messageHandler, this, 1);
                t.setRefGuid(taskHandler.getActTaskSlot().getId());
                // THREAD_POOL_EXECUTOR runs this alongside other AsyncTasks instead of queueing it
                // behind them on the serial default executor.
                t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
            } else if (!printAddressSet) {
                // present options to connect to a printer device
                showPrinterConnectOptions(findViewById(R.id.LLTaskList));
            } else {
                printInvoice(taskId);
            }
        }
    }

    /**
     * Loads the stored invoice image for the active slot, keyed by its print date and id, and
     * sends the decoded bitmap to the printer task.
     */
    private void printInvoice(UUID taskId) {
        showWaitDialog(getCustomString(R.string.PRINT_WAIT_INFO), false);
        // get the invoice bitmap using filedatahandler
        if (taskHandler.getActTaskSlot() == null) {
            taskHandler.setActTaskSlot(taskHandler.getTaskFromAllLoadedTasks(taskId));
        }

        // getInvoice must return a non-null array here, because its length is read directly on the
        // next line.
        byte[] invoice = FileDataHandler
                .getInvoice(this,
                        taskHandler.getActTaskSlot().getInvoicePrintDate(),
                        taskHandler.getActTaskSlot().getId());
        // decodeByteArray returns null for bytes it cannot decode; the result goes to PrinterTask
        // unchecked.
        Bitmap invoiceBitMap = BitmapFactory.decodeByteArray(invoice, 0, invoice.length);

        PrinterTask t = new PrinterTask(invoiceBitMap, messageHandler, this);
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    /**
     * starts the current task directly or asks for a co-driver first
     */
    public void checkCoDriver() {
        // Acts only while working time is active. The task starts directly when the slot has no
        // resources or more than one resource has an open state. Otherwise the co-driver dialog
        // (code 145) is shown. Any exception, including a missing active slot, is printed and
        // nothing happens.
        try {
            List<ResourceStateInfo> openStates = ResourceDataHandler.getInstance()
                    .getResourceStateInfoWithOpenStates();
            boolean hasSlotResources = false;
            // A null list counts as a single open state, so multipleOpenStates is false; exactly
            // one open state is also false.
            boolean multipleOpenStates = openStates != null
                    && ResourceDataHandler.getInstance().getResourceStateInfoWithOpenStates().size() > 1;
            if (!EntityHelper.listIsNullOrEmpty(taskHandler.getActTaskSlot().getSlotResources())) {
                hasSlotResources = true;
            }
            if (((MomentApp) getApplicationContext()).isWorkingTimeActive() && (!hasSlotResources || multipleOpenStates)) {
                handleTaskSlotAction(1, taskHandler.getActTaskSlot().getResolution(), null);
            } else if (((MomentApp) getApplicationContext()).isWorkingTimeActive() && hasSlotResources) {
                showTime4TeamsDialog(145, "time4teams_co_driver");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing without an active slot. The history entry is saved before the slot action runs,
     * so the skipped co-driver is on record even if starting fails afterwards.
     */
    private void continueWithoutCoDriver() {
        if (taskHandler.getActTaskSlot() == null) {
            return;
        }
        TaskSlot actTaskSlot = taskHandler.getActTaskSlot();
        TaskSlotStateHistory history = new TaskSlotStateHistory(UUID.randomUUID(), actTaskSlot.getId(),
                Controller.get().clock_getCurrentTimeMillis(), 1, 1, "continued without co-driver", 0);
        history.setTaskStateFlags(true, true, true);
        DaoFactory.getInstance().createTaskSlotStateHistoryDao().save(history);
        handleTaskSlotAction(1, taskHandler.getActTaskSlot().getResolution(), null);
    }

    /**
     * shows the resource picker for the task resources if enabled
     *
     * @return true if the picker dialog was shown
     */
    private boolean checkRes4Task() {
        // Both preferences default to false, so the picker appears only when both are set
        // explicitly and the slot has resources.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean dialogShown = false;
        if (sp.getBoolean("TRACK_ACTIVITY_FOR_RESOURCES", false)
                && sp.getBoolean("TASK_RESOURCE_ENABLED", false)
                && taskHandler.getActTaskSlot().hasSlotResources()) {
            ResourceDialogHandler.ResourceListPickerDialog dialog = ResourceDialogHandler.ResourceListPickerDialog.newInstance(this);
            // The copy keeps the slot's own resource list unchanged when the login resource is
            // appended as the last entry.
            ArrayList resources = new ArrayList<>(taskHandler.getActTaskSlot().getSlotResources());
            resources.add(ResourceDataHandler.getInstance().getMobileLoginResource());
            dialogShown = true;
            dialog.setResources(resources, 1);
            dialog.setMultiChoice(true);
            pickRes4Project = true;
            showDialogFragment(dialog, "frag_res4project");
        }
        return dialogShown;
    }

    /**
     * initialize quick action menu for task slot related actions
     *
     * @return the given count, increased for the added entries
     */
    private int initTaskStateMenu(TaskSlot ts, QuickActionBar qabTask, int pos) {
        // Client status values as used below: 0 unfinished, 3 stopped, 1 running, 2 finished, 5
        // also reopenable. The status 2 and 5 entries at the end are added whether or not running
        // task mode is on. Returns pos plus the number of counted entries, e.g. pos 2 with finish
        // and record-data added gives 4.
        int iCurPos = pos;
        if (isRunningTaskMode) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

            //region UNFINISHED and ACTIVE TASK
            if (ts.getClientStatus() == 0
                    && ts.isActive(this)) {
                // Start is offered when several tasks may run at once, when starting pauses the
                // others, or when no task is currently running.
                if (sp.getBoolean("TASK_MULTIPLE_RUN", true) || sp.getBoolean("TASK_PAUSE_OTHER_ON_START", false) || ((MomentApp) (getApplication())).getCurrentTaskId() == null) {
                    QuickAction qaStart = new QuickAction(this, "id:taskrun", R.drawable.ic_play_circle_white_48dp, ts.getStringForState(this, 1));
                    qaStart.setShowSeperator(true);
                    qaStart.setBackGround(R.drawable.selector_chosen);
                    qaStart.setTextStyle(R.style.myTextViewStyle);
                    qabTask.addQuickAction(qaStart);
                    iCurPos++;
                }
                if (sp.getBoolean("TASK_ALLOW_STORNO", true)) {
                    iCurPos++;
                }
                if (sp.getBoolean("ALLOW_NEW_TASK", true) && ts.getCreationType() == 1) {
                    QuickAction qa = new QuickAction(this, "id:taskdel", R.drawable.ic_close_circle_blue_48dp, ts.getStringForState(this, 10));
                    qa.setShowSeperator(true);
                    qabTask.addQuickAction(qa);
                    if (sp.getBoolean("TASK_ALLOW_STORNO", true)) {
                        qabTask.getQuickAction(1).setShowSeperator(false);
                    } else {
                        qabTask.getQuickAction(0).setShowSeperator(false);
                    }
                    iCurPos++;
                }
                if (sp.getBoolean("TASK_FORMEDITONACTIVE", true)) {
                    if (FormDataHandler
                            .getInstance()
                            .getActiveFormDescriptionsForTaskId(
                                    this,
                                    ts.getTask().getTaskDescriptionId()).size() > 0
                            || (ts.getForm_descriptions() != null)) {
                        QuickAction qaFormEdit = new QuickAction(this, "id:recdata", R.drawable.ic_clipboard_text_blue_48dp, getCustomString(R.string.T_RecordData));
                        qaFormEdit.setShowSeperator(false);
                        qabTask.addQuickAction(qaFormEdit);
                        iCurPos++;
                    }
                }
            }
            //endregion UNFINISHED and ACTIVE TASK
            else if (ts.getClientStatus() == 3) // STOPPED
            {
                // A stopped task can be restarted from here only when TASK_PAUSE_MODE is 0, under
                // the same run conditions as an unfinished task.
                if (sp.getInt("TASK_PAUSE_MODE", 0) == 0 && (sp.getBoolean("TASK_MULTIPLE_RUN", true) || sp.getBoolean("TASK_PAUSE_OTHER_ON_START", false) || ((MomentApp) (getApplication())).getCurrentTaskId() == null)) {
                    QuickAction qaStart = new QuickAction(this, "id:taskrun", R.drawable.ic_play_circle_white_48dp, ts.getStringForState(this, 1));
                    qaStart.setShowSeperator(true);

                    qaStart.setBackGround(R.drawable.selector_chosen);
                    qaStart.setTextStyle(R.style.myTextViewStyle);
                    qabTask.addQuickAction(qaStart);
                    iCurPos++;
                }

                if (PreferenceHelper.getBoolean(this,
                        "TASK_FORMEDITONACTIVE", true)) {
                    if (FormDataHandler
                            .getInstance()
                            .getActiveFormDescriptionsForTaskId(
                                    this,
                                    ts.getTask().getTaskDescriptionId()).size() > 0
                            || (ts.getForm_descriptions() != null)) {
                        QuickAction qaFormEdit = new QuickAction(this, "id:recdata", R.drawable.ic_clipboard_text_blue_48dp, getCustomString(R.string.T_RecordData));
                        qaFormEdit.setShowSeperator(false);
                        qabTask.addQuickAction(qaFormEdit);
                        iCurPos++;
                    }
                }
            }
            //region RUNNING TASK
            else if (ts.getClientStatus() == 1) {
                // With exactly one slot state action, that action is offered directly under its
                // resolution name; the element is cast to TaskResolution.
                if (ts.getSlotStateActionList().size() == 1) {
                    QuickAction qaStart = new QuickAction(this, "id:taskrun", R.drawable.ic_play_circle_blue_48dp, ((TaskResolution) ts.getSlotStateActionList().get(0)).getName(this));
                    qaStart.setShowSeperator(false);
                    qabTask.addQuickAction(qaStart);
                    iCurPos++;
                }

                QuickAction qa = new QuickAction(this, "id:finish", R.drawable.ic_check_circle_blue_48dp, ts.getStringForState(this, 2));
                qa.setShowSeperator(false);
                // Once all forms are finished, the finish entry gets the highlighted background
                // and white icon. The record-data entry below is highlighted in the opposite case,
                // so only one of the two stands out.
                if (FormDataHandler.hasAllFormsFinished(this, ts)) {
                    qa.setBackGround(R.drawable.selector_chosen);
                    qa.setTextStyle(R.style.myTextViewStyle);
                    qa.setmDrawable(this, R.drawable.ic_check_circle_white_48dp);
                }
                qabTask.addQuickAction(qa);
                iCurPos++;

                if (sp.getBoolean("TASK_PAUSE_IN_MAIN_MENU", false)) {
                    QuickAction qa2 = new QuickAction(this, "id:stop", R.drawable.ic_pause_circle_blue_48dp, taskHandler.getActTaskSlot().getStringForState(this, 3));
                    qa2.setShowSeperator(false);
                    qabTask.addQuickAction(qa2);
                    iCurPos++;
                }

                // When pause is in the main menu, neither storno nor reset is allowed and there is
                // at most one state action, the set-state submenu is left out. The last added
                // entry then takes the closing separator instead.
                if (sp.getBoolean("TASK_PAUSE_IN_MAIN_MENU", false) && !PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean("TASK_ALLOW_STORNO", true) && !PreferenceManager.getDefaultSharedPreferences(this)
                        .getBoolean("TASK_ALLOW_RESET", false) && ts.getSlotStateActionList().size() <= 1) {
                    qabTask.getQuickAction(qabTask.size() - 1).setShowSeperator(true);
                } else {
                    qa = new QuickAction(this, "id:set", R.drawable.ic_autorenew_blue_48dp, getCustomString(R.string.TASK_SETSTATE));
                    qa.setShowSeperator(true);
                    qa.setShowRightImage(true);
                    qa.setRightImage(getResources().getDrawable(
                            R.drawable.ic_chevron_right_blue_24dp));
                    qabTask.addQuickAction(qa);
                    iCurPos++;
                }

                if (FormDataHandler
                        .getInstance()
                        .getActiveFormDescriptionsForTaskId(
                                this,
                                ts.getTask().getTaskDescriptionId()).size() > 0
                        || (ts.getForm_descriptions() != null)) {
                    QuickAction qaFormEdit = new QuickAction(this, "id:recdata", R.drawable.ic_clipboard_text_blue_48dp, getCustomString(R.string.T_RecordData));
                    qaFormEdit.setShowSeperator(false);
                    if (!FormDataHandler.hasAllFormsFinished(this, ts)) {
                        qaFormEdit.setBackGround(R.drawable.selector_chosen);
                        qaFormEdit.setTextStyle(R.style.myTextViewStyle);
                        qaFormEdit.setmDrawable(this, R.drawable.ic_clipboard_text_white_48dp);
                    }
                    qabTask.addQuickAction(qaFormEdit);
                    iCurPos++;
                }
            }
        } else if (!ts.isFinished() && !ts.hasExtraStatus()) {
            QuickAction qa = new QuickAction(this, "id:finish", R.drawable.ic_check_circle_blue_48dp, ts.getStringForState(this, 2));
            qa.setShowSeperator(true);
            if (FormDataHandler.hasAllFormsFinished(this, ts)) {
                qa.setBackGround(R.drawable.selector_chosen);
                qa.setTextStyle(R.style.myTextViewStyle);
                qa.setmDrawable(this, R.drawable.ic_check_circle_white_48dp);
            }
            qabTask.addQuickAction(qa);
            iCurPos++;

            if (PreferenceHelper.getBoolean(this,
                    "TASK_ALLOW_STORNO", true)) {
                QuickAction qa2 = new QuickAction(this, "id:remove", R.drawable.ic_close_circle_blue_48dp, ts.getStringForState(this, 5));
                qa2.setShowSeperator(true);
                qabTask.addQuickAction(qa2);
                // Index 0 is the finish entry only when the bar was empty on entry. Its separator
                // moves to the storno entry, which now closes the group.
                qabTask.getQuickAction(0).setShowSeperator(false);
                iCurPos++;
            }

            // Unlike the running-mode branches, this ignores the slot's own form descriptions and
            // needs active form descriptions for the task.
            if (FormDataHandler
                    .getInstance()
                    .getActiveFormDescriptionsForTaskId(
                            this,
                            ts.getTask().getTaskDescriptionId()).size() > 0) {
                QuickAction qaFormEdit = new QuickAction(this, "id:recdata", R.drawable.ic_clipboard_text_blue_48dp, getCustomString(R.string.T_RecordData));
                qaFormEdit.setShowSeperator(false);
                if (!FormDataHandler.hasAllFormsFinished(this, ts)) {
                    qaFormEdit.setBackGround(R.drawable.selector_chosen);
                    qaFormEdit.setTextStyle(R.style.myTextViewStyle);
                    qaFormEdit.setmDrawable(this, R.drawable.ic_clipboard_text_white_48dp);
                }
                qabTask.addQuickAction(qaFormEdit);
                iCurPos++;
            }
        }
        // Form editing on finished tasks is off by default. When enabled it is always highlighted
        // and shows a chevron.
        if (ts.getClientStatus() == 2 && PreferenceManager
                .getDefaultSharedPreferences(this).getBoolean(
                        "TASK_FORMEDITONFINISHED", false)
                && FormDataHandler
                .getInstance()
                .getActiveFormDescriptionsForTaskId(
                        this,
                        ts.getTask().getTaskDescriptionId()).size() > 0) {
            QuickAction qaFormEdit = new QuickAction(this, "id:recdata", R.drawable.ic_clipboard_text_white_48dp, getCustomString(R.string.T_RecordData));
            qaFormEdit.setShowSeperator(false);
            qaFormEdit.setBackGround(R.drawable.selector_chosen);
            qaFormEdit.setTextStyle(R.style.myTextViewStyle);
            qaFormEdit.setShowRightImage(true);
            qaFormEdit.setRightImage(getResources().getDrawable(
                    R.drawable.ic_chevron_right_blue_24dp));
            qabTask.addQuickAction(qaFormEdit);
            iCurPos++;
        }
        // Reopening requires the TASK_ALLOW_REOPEN preference (default off) and a passing state
        // history check for the slot.
        if (
                (ts.getClientStatus() == 2 || ts.getClientStatus() == 5)
                        && PreferenceManager
                        .getDefaultSharedPreferences(this).getBoolean(
                                "TASK_ALLOW_REOPEN", false)
                        && TaskDataHandler.checkTaskStateHistoryForSlot(ts)) {
            QuickAction qa2 = new QuickAction(this, "id:taskaction", R.drawable.ic_arrow_left_bold_circle_blue_48dp, ts.getStringForState(this, 7));
            qa2.setShowSeperator(true);
            qabTask.addQuickAction(qa2);
            iCurPos++;
        }
        return iCurPos;
    }

    /**
     * init additional task quick action menu for details, history stuff
     */
    private void initTaskMoreDetails(TaskSlot ts, QuickActionBar qabTask) {
        // Details and history entries are always added; resources and comments depend on
        // preferences. The resource check reads the active task slot, not ts. History comes last
        // and carries the separator that closes the group.
        QuickAction qa;
        qa = new QuickAction(this, "id:details", R.drawable.ic_help_circle_blue_48dp, getCustomString(R.string.Menu_TaskDetails));
        qa.setShowSeperator(false);
        qabTask.addQuickAction(qa);

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        if (sp.getBoolean("TASK_RESOURCE_ENABLED", false)
                && getTaskHandler().getActTaskSlot().hasSlotResources()) {
            qa = new QuickAction(this, "id:myres", R.drawable.ic_account_plus_blue_48dp, getCustomString(R.string.MENU_TASK_RESOURCES));
            qa.setShowSeperator(false);
            qabTask.addQuickAction(qa);
        }
        if (sp.getBoolean("TASK_COMMENT_ENABLED", true)) {
            qa = new QuickAction(this, "id:comment", R.drawable.ic_message_text_blue_48dp, getCustomString(R.string.TCOMMENT));
            qa.setShowSeperator(false);
            qabTask.addQuickAction(qa);
        }
        qa = new QuickAction(this, "id:ehist", R.drawable.ic_autorenew_blue_48dp, getCustomString(R.string.HISTORY_ENTRIES));
        qa.setShowSeperator(true);
        qabTask.addQuickAction(qa);

    }

}
