package cydania.g360.activities;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cydania.g360.R;
import cydania.g360.barcode.IOnBarcodeReceivedListener;
import cydania.g360.chat.ChatController;
import cydania.g360.config.MosysPublicationConfig;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.task.TaskComment;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.task.TaskSlotStateHistory;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.gui.dialog.Time4TeamDialogHandler;
import cydania.g360.gui.fragments.ReportFragment;
import cydania.g360.interfaces.IBarcodeReceiver;
import cydania.g360.interfaces.IChatDataProcessedListener;
import cydania.g360.interfaces.IFormsActionListener;
import cydania.g360.interfaces.IMADialogListener;
import cydania.g360.interfaces.IMosysPubListener;
import cydania.g360.interfaces.INFCActions;
import cydania.g360.interfaces.INotificationListener;
import cydania.g360.interfaces.IResourceClickListener;
import cydania.g360.interfaces.IResourcePositionLinkListener;
import cydania.g360.interfaces.ISyncListener;
import cydania.g360.logic.datahandler.FileDataHandler;
import cydania.g360.logic.datahandler.ModuleViewHandler;
import cydania.g360.logic.datahandler.NotificationHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.systeminfo.FetchDeviceInfoTask;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.FragmentAnimationHelper;
import cydania.g360.util.Logger;
import cydania.g360.util.MomentDBDumper;
import dravaria.android.aMobis.broadcast.IntentAction;
import dravaria.android.aMobis.db.DBException;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.mosys.MosysTableChanges;
import dravaria.android.aMobis.mosys.MosysTableInfo;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public abstract class ActMoment extends FragmentActivity implements
		IntentAction, INotificationListener, ISyncListener,
		IMADialogListener, IResourceClickListener, INFCActions,
		IResourcePositionLinkListener, IOnBarcodeReceivedListener,
		IMosysPubListener, IFormsActionListener, ViewHelpers.IOnWaitDialogAutoClosedListener, IChatDataProcessedListener, ResourceDialogHandler.OnResourcePickedListener, ReportFragment.IOnMenuClicked, GeneralDialogs.IInfoListener, IBarcodeReceiver {


    private int adminMode;
    private ChatController.PushMessageDialog pushMessageDialog;
    
    /*****************************************/
    /**** NOTIFICATION LISTENER DELEGATES ****/
    /****************************************/
    
    @Override
    public void onNewTimeRecordingNotification(int eventID) {
        
        // The sound plays for every event ID, whether the app is paused or not.
        NotificationHandler.playNotificationSound(this);
        
        // While paused, the event becomes a status bar notification plus a repeating sound. In the
        // foreground, a dialog is shown instead.
        if(((MomentApp)getApplication()).isPause()){
            
            switch (eventID) {
                case 1001:
                    NotificationHandler.doNotifyActionBar(this,
                            1001,
                            R.drawable.logo_silhoutte,
                            R.drawable.ic_clock_white_18dp,
                            getCustomString(R.string.STATEMAXDURATION),
                            getCustomString(R.string.STATEMAXDURATIONINFO));
                    break;
                
                case 1005:
                    
                    NotificationHandler.doNotifyActionBar(this,
                            1005,
                            R.drawable.logo_silhoutte,
                            R.drawable.ic_clock_white_18dp,
                            getCustomString(R.string.MAXPAUSEEXPIRED), null);
                    
                    break;
                
                case 1007:
                    
                    NotificationHandler.doNotifyActionBar(this,
                            1007,
                            R.drawable.logo_silhoutte,
                            R.drawable.ic_clock_white_18dp,
                            getCustomString(R.string.DAYTOTALREACHED), null);
                    
                    break;
                default:
                    break;
            }
            
            ((MomentApp) getApplication()).getNotificationHandler()
                    .setRepeatedSoundNotifier();
        } else {
            // In the foreground, unknown event IDs show nothing.
            switch (eventID) {
                case 1001:
                    
                    Time4TeamDialogHandler dialogHandler = 
                            Time4TeamDialogHandler.newInstance(
                                    142,
                                    this);
                    // The dialog cannot be dismissed with back or an outside touch.
                    dialogHandler.setCancelable(false);
                    
                    showDialogFragment(dialogHandler, "longstatedialog");
                    
                    break;
                
                case 1005:
                    
                    showDialogFragment(((MomentApp) getApplication()).getNotificationHandler()
                            .newTimeMaxPauseExceededWarning(), "longpausedialog");
                    
                    break;
                
                case 1007:
                    
                    showDialogFragment(((MomentApp) getApplication()).getNotificationHandler()
                            .newTimeDayPauseExceededWarning(), "longdaydialog");
                    
                    break;
                default:
                    break;
            }
            
        }
    }
    
    @Override
    public void onNewTourNotification(int eventID, List<TaskSlot> slots) {
        
        // Acts only while paused. The event ID and the slot list are not used.
        if(((MomentApp)getApplication()).isPause()){
            
            NotificationHandler.playNotificationSound(this);
            
            NotificationHandler.doNotifyActionBar(this,
                    1000,
                    R.drawable.logo_statusbar_new,
                    R.drawable.ic_plus_circle_white_18dp,
                    getString(R.string.BC_NEWTERMINDATA),
                    getString(R.string.TCOMMENT_NEW));
        }
    }
    
    @Override
    public void onNewTaskNotification(int eventID , TaskSlot slot, boolean playSound) {
        
        // While paused, a status bar notification replaces the dialog. 1003 and 1006 read the
        // planned start of the slot, so they need a non-null slot.
        if(((MomentApp)getApplication()).isPause()){
            
            
            switch (eventID) {
                case 1002:
                    
                    NotificationHandler.playNotificationSound(this);
                    
                    NotificationHandler.doNotifyActionBar(this,
                            1002,
                            R.drawable.logo_silhoutte,
                            R.drawable.ic_clock_white_18dp,
                            getCustomString(R.string.TASK_PLANNED_EXCEEDED),
                            getCustomString(R.string.TASK_PLANNED_EXCEEDED_INFO));
                    
                    break;
                
                case 1003:
                    
                    NotificationHandler.playNotificationSound(this);
                    
                    NotificationHandler.doNotifyActionBar(this,
                            1003,
                            R.drawable.logo_silhoutte,
                            R.drawable.ic_clock_white_18dp,
                            getCustomString(R.string.TASK_PLANNED_NEXT),
                            getCustomString(R.string.TERMIN_START) + ": "
                                    + DateHelpers.getDaytimeFromTime(slot.getPlannedFrom().getTime(),5));
                    
                    break;
                
                case 1006:
                    
                    NotificationHandler.playNotificationSound(this);
                    
                    NotificationHandler.doNotifyActionBar(this,
                            1006,
                            R.drawable.logo_silhoutte,
                            R.drawable.ic_clock_white_18dp,
                            getCustomString(R.string.OVTIME_TIMERECORDING) + " "
                                    + getCustomString(R.string.OVTIME_NOTSTARTED),
                            getCustomString(R.string.TASK_PLANNED_NEXT) + ": "
                                    + DateHelpers.getDaytimeFromTime(slot.getPlannedFrom().getTime(),5));
                    
                    break;

                case 1009:
                    NotificationHandler.playNotificationSound(this);

                    NotificationHandler.doNotifyActionBar(this,
                            1009,
                            R.drawable.logo_silhoutte,
                            R.drawable.ic_clock_white_18dp,
                            getCustomString(R.string.TASK_NEWSLOT),
                            null);

                    break;

                case 1010:
                    NotificationHandler.playNotificationSound(this);

                    NotificationHandler.doNotifyActionBar(this,
                            1010,
                            R.drawable.logo_silhoutte,
                            R.drawable.icon_message_white,
                            getCustomString(R.string.BC_NEWCOMMENTDATA),
                            null);

                    break;

                default:
                    break;
            }
            
            ((MomentApp) getApplication()).getNotificationHandler()
                    .setRepeatedSoundNotifier();
            
            // The slot ID is remembered so the task UI can open it later. Without a slot, only the
            // UI request flag is set.
            if(slot != null)
                ((MomentApp) getApplication()).setCurrentTaskId(slot.getId());
            ((MomentApp) getApplication()).getNotificationHandler().setTaskUIRequest(true);


        }  else {
			// In the foreground, 1002 and 1003 reload the slot with all its data by ID. The slot
			// passed in must therefore be non-null.
			if (eventID == 1002) {
				TaskDialogHandler.TaskPlannedDurExceededDialog exceededDialog = TaskDialogHandler.TaskPlannedDurExceededDialog.newInstance();
				TaskSlot temp = DaoFactory.getInstance().createTaskSlotDao().getSingleWithAllInfo(slot.getId(), this);
				exceededDialog.setActSlot(temp);
                showDialogFragment(exceededDialog, "taskplanedexceed_dialog");
                if (playSound)
                    NotificationHandler.playNotificationSound(this);
				((MomentApp) getApplication()).getNotificationHandler().setTaskUIRequest(true);
			} else if (eventID == 1003) {
				TaskDialogHandler.TaskPlannedDateWarningDialog warningDialog = TaskDialogHandler.TaskPlannedDateWarningDialog.newInstance();
				TaskSlot temp = DaoFactory.getInstance().createTaskSlotDao().getSingleWithAllInfo(slot.getId(), this);
				warningDialog.setActSlot(temp);
                showDialogFragment(warningDialog, "tasknextplanned_dialog");
                if (playSound)
                    NotificationHandler.playNotificationSound(this);
				((MomentApp) getApplication()).getNotificationHandler().setTaskUIRequest(true);
			} else if (eventID == 1006) {
                // For 1006 a missing slot ends the method early, before the task UI request is
                // set.
                if (slot == null) {
                    Logger.warning("PreparationTimeExceededDialog: Slot is not set!");
                    return;
                }

				TaskDialogHandler.TaskPreparationTimeExceededDialog warningDialog = TaskDialogHandler.TaskPreparationTimeExceededDialog.newInstance();
                warningDialog.setNextTask(slot);
                showDialogFragment(warningDialog, "taskpreparation_dialog");
                if (playSound)
                    NotificationHandler.playNotificationSound(this);
				((MomentApp) getApplication()).getNotificationHandler().setTaskUIRequest(true);
			} else if (eventID == 1009) {
                // 1009 and 1010 ignore the slot argument and load their data from the DAOs. An
                // empty result shows nothing and leaves the task UI request unchanged.
                List<TaskSlot> taskSlots = DaoFactory.getInstance().createTaskSlotDao().getTaskSlotsWithMissingConfirmation(this, true);
                if (taskSlots.size() > 0) {
                    for (TaskSlot slotw : taskSlots)
                        slotw.setTask(DaoFactory.getInstance().createTaskDao().getTaskWithAllData(slotw.getTaskID(), this));
                    TaskDialogHandler.NewTaskDataDialog dataDialog = TaskDialogHandler.NewTaskDataDialog.newInstance(taskSlots);
                    if (playSound)
                        NotificationHandler.playNotificationSound(this);
                    showDialogFragment(dataDialog, "tasknewdata");
                    ((MomentApp) getApplication()).getNotificationHandler().setTaskUIRequest(true);
                }
            } else if (eventID == 1010) {
				List<TaskComment> taskComments = DaoFactory.getInstance().createTaskCommentDao().getTaskCommentToBeConfirmed();
				if (taskComments.size() > 0) {
					if (playSound)
						NotificationHandler.playNotificationSound(this);
					TaskDialogHandler.NewTaskCommentsDialog acceptDialog = TaskDialogHandler.NewTaskCommentsDialog.newInstance(taskComments);
                    showDialogFragment(acceptDialog, "tasknewdata");
					((MomentApp) getApplication()).getNotificationHandler().setTaskUIRequest(true);
				}
			} else
				((MomentApp)getApplication()).getNotificationHandler().setTaskUIRequest(false);
        }
    }
    
    @Override
    public void onPasswordChangeNotification() {
        
        showDialogFragment(
                GeneralDialogs.ChangePasswordDialog.newInstance(
                        new GeneralDialogs.OnChangePasswordListener(){
                            
                            @Override
                            public void changePassword(String strCurrentPassword,
                                    String strNewPassword) {
                                
                                // The wait dialog is shown before the request starts. The result
                                // arrives through messageHandler.
                                showWaitDialog(null,false);
                                
                                ((MomentApp)getApplication()).doMomentChangePWRequest(
                                        messageHandler, strCurrentPassword,
                                        strNewPassword);
                                
                            }
                        }), "changepw");
        
    }
    
    @Override
    public void onNeedSyncNotification() {
        doMomentWebServiceRequest(messageHandler,
                17,
                ResourceDataHandler.getInstance().getParkey(), false);
    }
    
    @Override
    public void onNewDbDump() {
        
        MomentDBDumper.dumpIt(this);
    }

	/**
	 * Stores the mode in a field because the password listener reads it only after the user
	 * submits. A later call before submission changes which action runs.
	 */
	public void showAdminPWView(final int mode) {

        adminMode = mode;

        PickerDialogHandler.TextPickerDialog dlg = PickerDialogHandler.TextPickerDialog.newInstance(new PickerDialogHandler.OnTextPickedListener() {
                @Override
                public void onTextPicked(String value) {
					// Requires a non-empty entry equal to the GENERAL_ADMIN_PW preference.
					// Otherwise a toast is shown. Modes other than 0 to 4 accept the password but
					// do nothing.
					if (value != null && !value.equals("") && value.equals(PreferenceManager.getDefaultSharedPreferences(ActMoment.this).getString("GENERAL_ADMIN_PW", "xxxx"))) {
						if (adminMode == 0) {
							Intent i = new Intent(ActMoment.this, ActNFC.class);
							startActivityForResult(i, 9);
                        } else if (adminMode == 1){
                            // Mode 1 only acts when this activity is an ActOverview.
                            if(ActMoment.this instanceof ActOverview) {
                                ((ActOverview) ActMoment.this).showDialogClose();
                            }
                        } else if (adminMode == 2) {
                            ((ActMoment) ActMoment.this).showAdminModeSettings(findViewById(R.id.LLABOptions));
                        } else if (adminMode == 3) {
                            // Chooses the dialog by whether any resource state is still open.
                            if(ResourceDataHandler.getInstance().getCountOpenResourceStates() > 0) {
                                Time4TeamDialogHandler dialogHandler =
                                        Time4TeamDialogHandler.newInstance(
                                                134,
                                                ActMoment.this);
                                dialogHandler.setAdminMode(true);
                                showDialogFragment(dialogHandler, "dialog_activeusers");
                            } else {
                                Time4TeamDialogHandler dialogHandler =
                                        Time4TeamDialogHandler.newInstance(
                                                113,
                                                ActMoment.this);
                                dialogHandler.setAdminMode(true);
                                showDialogFragment(dialogHandler, "dialog_teaminfo");
                            }
                        } else if (adminMode == 4) {
                            ((MomentApp) ActMoment.this.getApplication()).setAdminMode(true);
                            ActMoment.this.initActivityData();
                            ActMoment.this.initMenu();
                            GeneralDialogs.AutoCloseDialog dlg = GeneralDialogs.AutoCloseDialog.newInstance("Admin Modus aktiv", R.drawable.ic_wrench_white_48dp, "Hi Admin!", -1);
                            dlg.setBackGround(R.drawable.bg_orange_round);
                            dlg.setWhiteColor();
                            showDialogFragment(dlg, "dialog_autoclose");
                        }

					} else
						Toast.makeText(ActMoment.this, getCustomString(R.string.ADMINPW_WRONG), Toast.LENGTH_SHORT).show();

                }
            }
        );
        dlg.setHeaderText(getCustomString(R.string.T_Password));
        dlg.setHeaderIcon(R.drawable.ic_key_white_48dp);
        dlg.setPasswordField(true);
        dlg.show(getSupportFragmentManager(), "pwentry_dialog");
	}

    @Override
    public void onNewBarcodeReceived(String str) {
        onBarcodeReceived(str);
    }

    @Override
    public void onMessageDataProcessed(boolean hasRecentMessages) {
        // While paused, new messages are only flagged for later. In the foreground, a dialog shows
        // unless the chat screen is already open. Without recent messages, nothing happens.
        if(((MomentApp)getApplication()).isPause() && hasRecentMessages){
            ChatController.getInstance().setIsNewPush(true);

        } else if(hasRecentMessages && !(this instanceof ActChats)){
            showChatMessageDialog();
        }
    }

    @Override
    public void onMessageDataNeedSync() {
        doSync();
    }

    @Override
    public void showChatMessageDialog(){
        // Dismisses a visible earlier dialog so only one push dialog is shown at a time.
        if(pushMessageDialog != null && pushMessageDialog.isVisible())
            pushMessageDialog.dismiss();
        int unreadCount = ChatController.getInstance().getCountUnreadMessages();
        if(unreadCount > 0 && !(this instanceof ActChats)) {
            pushMessageDialog = ChatController.PushMessageDialog.newInstance(ChatController.getInstance().getLastUnreadMessage());
            // A count is shown only when more than one message is unread.
            if (unreadCount > 1)
                pushMessageDialog.setUnread(unreadCount);
            showDialogFragment(pushMessageDialog, "fragment_push", true);
        }
    }

    @Override
    public void showFormValues(String state) {
        Intent i = new Intent(this, ActFormInstance.class);
        Bundle b = new Bundle();
        b.putString("NEXTSTATE", state);
        i.putExtras(b);
        // The receiver is unregistered before the form activity starts. A failure is only logged,
        // so the activity still starts.
        try {
            unregisterAppReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }
        startActivityForResult(i, 15);

    }

    @Override
    public void requestFormReport(UUID instlist) {
        showWaitDialog(getCustomString(R.string.REPORT_REQUEST_ACTIVE), true);
        ((MomentApp) getApplication()).doMomentServiceRequest(11, getHandler(), instlist);
    }

    @Override
    public void handleFormReport(Bundle data, View activatingIcon) {
        handleReportRequest(data, 2, activatingIcon);
    }

    @Override
    public void showOverview(boolean initially) {
        ModuleViewHandler.getInstance().updateAdapter();

    }

    @Override
    public void showFormsMenu(View v) {
        showMenu(v);
    }

    public void checkSidePanel(int childcount){
        Logger.info("Sidepanel checked: Childcount = " +childcount);

        //ExpandSlider Side Panel
        LinearLayout ll = (LinearLayout) findViewById(R.id.LLSidePanelContainer);
        // Acts only when the panel has become empty. A visible sliding panel slides out, while a
        // static panel gets its static fragment shown again.
        if(childcount == 0 && ll != null && ll.getVisibility() == View.VISIBLE && !isStaticSidePanel())
            FragmentAnimationHelper.slideFromLeftToRight(ll,sidePanelAnimationHandler());
        //StaticSidePanel
        else if(childcount == 0 && ll !=null && isStaticSidePanel()) {
            showDialogFragment(R.id.FLSidePanel, getStaticFragment(), "frag_static", false, false);
        }
    }

    public void showDeviceInfoDialog(){

        FetchDeviceInfoTask fetchTask= new FetchDeviceInfoTask(this,deviceInfoHandler);
        // The wait dialog is shown before the task runs. Its result is delivered to
        // deviceInfoHandler.
        showWaitDialog(null, true);
        fetchTask.execute();
    }

	@Override
    public void onMosysPublicationErrors(ArrayList<MosysPublicationConfig.MosysPubError> errorsToDisplay) {
        showDialogFragment(GeneralDialogs.MosysPubErrorDialog.newInstance(errorsToDisplay), "mosyserror_dialog");
    }


    @Override
    public void needSyncLocalFiles() {
        FileDataHandler.syncLocalFileStorage(this);
    }

	@Override
	public void checkContactsPub(MosysTableChanges changes) {
		// Broadcasts only when the publication matches the configured contact publication and at
		// least one table was affected.
		if(changes.getPublicationName().equals(PreferenceManager.getDefaultSharedPreferences(this).getString("GENERAL_CONTACT_PUBNAME","MobisContacts")) && changes.AffectedTables.size() > 0){
			Log.w(getClass().getSimpleName(),"SEND CONTACT CHANGED INTENT!");

			Intent triggerGPS = new Intent();
			triggerGPS.setAction("dravaria.intent.action.contactchanges");
			triggerGPS.putExtras(new Bundle());
			sendBroadcast(triggerGPS);
		}
	}

    @Override
    public void checkTaskSlotChanges(MosysTableInfo changesInTable) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// The notification preference defaults to on and the save preference defaults to off. Both
		// must be true before history entries are written.
		if (prefs.getBoolean("TASK_SHOW_NEWTASK_NOTIFICATION", true)) {
            if (prefs.getBoolean("TASK_SAVE_RECEIVED_INFO", false)) {
				updateReceivedHistoryEntry(changesInTable);
            }

        Log.d(getClass().getSimpleName(),
				"Changes for TASKS: INSERTS: " + changesInTable.RowsInserted.size() + " + UPDATED + "
				+ changesInTable.RowsUpdated.size() + " DELETED: " + changesInTable.RowsDeleted.size());
		}

    }

	/**
	 * Marks every received or updated slot as delivered and records history for it. Deletions are
	 * ignored, and nothing happens when there are no inserts and no updates.
	 */
	private void updateReceivedHistoryEntry(MosysTableInfo changesInTable) {

		if (changesInTable.RowsInserted.isEmpty() && changesInTable.RowsUpdated.isEmpty())
			return;

		Log.d(getClass().getSimpleName(), "TASKSLOT RECEIVED INFO TO BE SAVED: " + changesInTable.RowsInserted.size());

		// Keys from both inserted and updated rows are merged into one list for a single DAO
		// lookup by Mosys GUID.
		List<String> timestamps = Collections.list(changesInTable.RowsInserted.keys());
		timestamps.addAll(changesInTable.RowsUpdated.keySet());

		List<TaskSlot> changedSlots = DaoFactory.getInstance().createTaskSlotDao().getByMosysGuids(timestamps);

		try {

			// All saves for the received slots share one transaction on the Mosys database.
			Controller.get().getMosysDB().startTransaction();
			for (TaskSlot receivedSlot : changedSlots) {

				// Each slot has its own catch, so one failing slot does not stop the others and
				// the loop always reaches endTransaction.
				try {
					// The clock is read separately here and for the state entry, so the two
					// timestamps can differ slightly.
					receivedSlot.setDeliveredDate(Controller.get().clock_getCurrentTimeMillis());
					DaoFactory.getInstance().createTaskSlotDao().save(receivedSlot);
					DaoFactory.getInstance().createEntityHistoryDao().save(receivedSlot.createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_RECEIVED));

					TaskSlotStateHistory stateEntry = new TaskSlotStateHistory(UUID.randomUUID(), receivedSlot.getId(),
							Controller.get().clock_getCurrentTimeMillis(), receivedSlot.getClientStatus(), receivedSlot.getResolution(), null, 0);
					// The third flag is true only when the slot has a non-zero confirmation date.
					stateEntry.setTaskStateFlags(true, true,receivedSlot.getConfirmation_date() != 0);
					DaoFactory.getInstance().createTaskSlotStateHistoryDao().save(stateEntry);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			Controller.get().getMosysDB().endTransaction();

		} catch (DBException e) {
			e.printStackTrace();
		}


        // Runs even when the transaction throws a DBException.
        needsResync();
    }


    /** Helper Methods**/
    private boolean isStaticSidePanel(){
        // True exactly when a static fragment exists.
        if(getStaticFragment() != null)
            return true;
        else
            return false;
    }

	/**
	 * Always targets the side panel container, with false as the fourth argument.
	 */
	public void showDialogFragment(Fragment frag, String tag, boolean addTransaction) {
		showDialogFragment(R.id.FLSidePanel, frag, tag,false, addTransaction);
	}
}
