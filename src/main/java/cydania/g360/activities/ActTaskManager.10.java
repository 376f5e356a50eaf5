package cydania.g360.activities;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.analytics.AnalyticsEvent;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.forms.FormDescription;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.resources.EntityBlobContent;
import cydania.g360.data.task.TaskComment;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.controls.IMyGestureListener;
import cydania.g360.gui.dialog.FileDialogHandler;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.gui.task.CalendarViewData;
import cydania.g360.interfaces.IProjectActions;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.protocol.Constants;

import dravaria.android.aMobis.dualClient.Controller;

import java.io.ByteArrayOutputStream;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ActTaskManager extends ActMoment implements IMyGestureListener, CalendarViewData, PickerDialogHandler.OnTextPickedListener,
		IProjectActions, ResourceDialogHandler.OnResourcePickedListener, TaskDialogHandler.IOnTaskSlotPlannedDatePickerListener,
		TaskDialogHandler.IOnTaskSlotHeaderClickListener, FileDialogHandler.IOnFileActionListener {
	
	private TaskDataHandler taskHandler;
	/**
	 * List mode of this activity; 0 is the default that reopen returns to.
	 */
	private int extraTaskMode = 0;
	/**
	 * Set after every change that alters stored slot data.
	 */
	private boolean newDataForTours;
	
	private boolean isRunningTaskMode;
	private boolean isSubList;
	
	/**
	 * Dispatches a state change for the current task slot by the action codes listed below. Codes
	 * not handled here, and action 1 outside running-task mode, do nothing. Any exception is only
	 * printed, so steps already saved before it stay saved.
	 */
	public void handleTaskSlotAction(int action, int oldstate, final String taskComment) {
		//action = 0 -> reset
		//action = 1 -> run
		//action = 2 -> finish
		//action = 3 -> pause running task
		//action = 5 -> cancel running task
		//action = 7 -> reopen
		//action = 8 -> show forms
		//action = 9 -> status update with comment
		//action = 10 -> delete task
		
		TaskSlot actTaskSlot = taskHandler.getActTaskSlot();
		
		if(actTaskSlot == null){
			Log.i("TASKACTION", "TASK ACTION CONTEXT LOST! TRY TO RELOAD VIEW...");
			reloadView();
			return;
		}
		
		try{
			
			// Reopen ignores oldstate and passes 0. It runs whether or not running-task mode is
			// on. The list mode and sub-list flag are reset before reloadView so the default list
			// is shown.
			if(action == 7){
				
				//set status back to new
				actTaskSlot.setClientStatus(0, 0);
				actTaskSlot.updateTaskSlotState(actTaskSlot.getClientStatus(), this);
				DaoFactory.getInstance().createTaskSlotDao().save(actTaskSlot);
				
				TaskDataHandler.handleTaskSlotStateHistoryAction(actTaskSlot, taskComment);
				
				taskHandler.sortTaskDataDefault(true, true);
				
				extraTaskMode = 0;
				isSubList = false;
				
				reloadView();
				
				Toast.makeText(this, getCustomString(R.string.TState_Reopened), Toast.LENGTH_SHORT).show();
				
				((MomentApp)getApplication()).doSync();
				
				newDataForTours = true;
				
				return;
			}
			
			//only in "run mode" this should be done
			if(isRunningTaskMode && action == 1){
				
				//stop old task first
				if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_PAUSE_OTHER_ON_START", false) &&
						((MomentApp)getApplication()).getCurrentTaskId() != null){
					
					TaskSlot oldSlot = null;
					
					for(TaskSlot ts : taskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter()){
						
						if(ts.getId().equals(((MomentApp)getApplication()).getCurrentTaskId())){
							oldSlot = ts;
							break;
						}
						
					}
					
					if(oldSlot == null){
						
						oldSlot = DaoFactory.getInstance().createTaskSlotDao().getSingleWithAllInfo(
								((MomentApp)getApplication()).getCurrentTaskId(), this);				
					}
					
					// Only a running (1) slot is moved to paused (3); its state history gets no
					// comment.
					if(oldSlot.getClientStatus() == 1){
						oldSlot.setClientStatus(3, 0);
						
						oldSlot.updateTaskSlotState(oldSlot.getClientStatus(), this);
						DaoFactory.getInstance().createTaskSlotDao().save(oldSlot);
						
						TaskDataHandler.handleTaskSlotStateHistoryAction(oldSlot, null);
						
						if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_ACTION_SAVE2HISTORY", true)){
						
							//save history!
							DaoFactory.getInstance().createEntityHistoryDao().save(
									oldSlot.createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_STOPPED));
						}
					}
				}
				
				actTaskSlot.setClientStatus(1, oldstate);
				actTaskSlot.updateTaskSlotState(actTaskSlot.getClientStatus(), this);
				
				DaoFactory.getInstance().createTaskSlotDao().save(actTaskSlot);
				
				// The current task id is tracked only in single-run mode. With TASK_MULTIPLE_RUN
				// on, it is left as it was.
				if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_MULTIPLE_RUN", false)){
					((MomentApp)getApplication()).setCurrentTaskId(actTaskSlot.getId());
				}
				
				TaskDataHandler.handleTaskSlotStateHistoryAction(actTaskSlot, taskComment);
				
				if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_ACTION_SAVE2HISTORY", true)){
				
					//save history?
					DaoFactory.getInstance().createEntityHistoryDao().save(
							actTaskSlot.createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_STARTED));
				}
				
				if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_EDITONRUNNING", true)){
					
					// Without any active form description, this branch syncs and returns early.
					// The return skips the sync below, so sync runs once.
					if(FormDataHandler.getInstance().getActiveFormDescriptionsForTaskId(this, 
							taskHandler.getActTaskSlot().getTask().getTaskDescriptionId()).size() == 0){
						
						//no formdesc. attached
						Toast.makeText(this, getCustomString(R.string.TERMIN_NOACTION), Toast.LENGTH_SHORT).show();
						
						reloadView();
						
						newDataForTours = true;
						((MomentApp)getApplication()).doSync();
						
						return;
						
					}
					
					((MomentApp)getApplication()).setActDate(taskHandler.getDate());
					
					// The view is reloaded before the form is opened so the list already shows the
					// running state.
					reloadView();
					Log.i("TASKRUNFORM", " RELOAD VIEW CALLED");
					handleDataRecordingWithForms();
				}
				else {
					//sort
					taskHandler.sortTaskDataDefault(true, true);
					
					reloadView();
					Toast.makeText(this, getCustomString(R.string.TState_ActionDone), Toast.LENGTH_SHORT).show();
				}
				
				((MomentApp)getApplication()).doSync();
				
				newDataForTours = true;
				
			}
			else if(action == 8){
				
				((MomentApp)getApplication()).setActDate(taskHandler.getDate());
				handleDataRecordingWithForms();
			}
			else if(action == 2){
				
				// A task with a report that is not yet signed does not finish here. It keeps
				// oldstate and the comment on the slot and opens the report dialog. The dialog
				// callback then calls this method again with action 2, and that call passes this
				// check only if the slot then counts as signed.
				if(!actTaskSlot.isSigned() && actTaskSlot.getTask().getTaskDescription().hasTaskReport()) {
					
					actTaskSlot.setTmpClientStatus(oldstate, taskComment);
					
					TaskDialogHandler.TaskSlotReportDialog dlg = TaskDialogHandler.TaskSlotReportDialog.newInstance(actTaskSlot,
							new TaskDialogHandler.OnTaskSlotReportFinishedListener() {
						
						
						@Override
						public void onTaskSlotReportFinished(Bitmap bmpSignature, TaskSlot slot) {
							
							try {
								
								//update taskslots
								taskHandler.setActTaskSlot(slot);
								
								// The signature is stored as a PNG blob record plus a separate
								// content record keyed by the blob id. The recorded size is the
								// byte length of the compressed image.
								if(bmpSignature != null) {
									ByteArrayOutputStream s = new ByteArrayOutputStream();
									
									bmpSignature.compress(Bitmap.CompressFormat.PNG, 100, s);
									
									byte[] bytesSignature = s.toByteArray();
									
									EntityBlob blob = new EntityBlob(
										UUID.randomUUID(), 
										slot.getId(), 
										"TaskSlot", 
										getCustomString(R.string.SIGNATURE_FILENAME), 
										"png", 
										Controller.get().clock_getCurrentTimeMillis(), 
										bytesSignature.length);
									
									blob.setCreationType(1);
									blob.setActive(true);
									
									DaoFactory.getInstance().createEntityBlobDao().save(blob);
									
									EntityBlobContent content = new EntityBlobContent(bytesSignature, blob.getId());
									DaoFactory.getInstance().createEntityBlobContentDao().save(content);
									
									slot.setSignature(blob);
								}
								else {
									
									slot.setSignature(null);
								}
														
								// Re-entry uses the stashed values; a stashed status of 0 is
								// passed on as -1.
								handleTaskSlotAction(
										2, 
										slot.getTmpClientStatus() != 0 ? slot.getTmpClientStatus() : -1, 
										slot.getTmpComment());
								
							}
							catch(Exception e) {
								e.printStackTrace();
							}
							
						}
					});
					
					dlg.initReportData(this);
					
					showDialogFragment(dlg, "fragment_taskreport");
					
					return;
				}
				
				// Finishing clears the current task id unconditionally in single-run mode, even if
				// it points to another slot.
				TaskDataHandler.finishTask(actTaskSlot, oldstate, this);
				
				if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_MULTIPLE_RUN", false)){
					((MomentApp)getApplication()).setCurrentTaskId(null);
				}
				
				TaskDataHandler.handleTaskSlotStateHistoryAction(actTaskSlot, taskComment);
				
				//save comment, if there is one
				if(taskComment != null && !taskComment.equals("")){
					
					TaskComment comment = new TaskComment(UUID.randomUUID(),ResourceDataHandler.getInstance().getParkey()
							, 
							Controller.get().userData_getUD().get_surename() + ", " + Controller.get().userData_getUD().get_forename(),
							
							taskComment, Controller.get().clock_getCurrentTimeMillis(), 0L);
					comment.setConfirmation_date(Controller.get().clock_getCurrentTimeMillis());
					
					saveNewComment(comment, false);
				}
				
				((MomentApp)getApplication()).doSync();
				
				Toast.makeText(this, getCustomString(R.string.TState_Finished), Toast.LENGTH_SHORT).show();
				
				eventLogger.logEvent(new AnalyticsEvent(Constants.COMPLETE_TASK_EVENT));
				
				//sort again
				taskHandler.sortTaskDataDefault(true, true);
				
				reloadView();
				
				newDataForTours = true;
				
				// Only finish and cancel look for the next planned task; reset, pause and delete
				// do not.
				handleNextTaskAction();
			}
			else if(action == 5){
				
				actTaskSlot.setClientStatus(5, oldstate);
				actTaskSlot.updateTaskSlotState(actTaskSlot.getClientStatus(), this);
				
				DaoFactory.getInstance().createTaskSlotDao().save(actTaskSlot);
				
				TaskDataHandler.handleTaskSlotStateHistoryAction(actTaskSlot, taskComment);
				
				// Cancel, reset and delete clear the current task id only when it is this slot.
				if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_MULTIPLE_RUN", false) 
						&& ((MomentApp)getApplication()).getCurrentTaskId() != null && 
						((MomentApp)getApplication()).getCurrentTaskId().equals(actTaskSlot.getId())){
					((MomentApp)getApplication()).setCurrentTaskId(null);
				}
				
				// Form instances of the slot are deactivated and saved, not deleted.
				List<FormInstance> forms = DaoFactory.getInstance().createFormInstanceDao().getFormInstancesForSlotId(actTaskSlot.getId());
				
				if(forms != null && forms.size() > 0){
					
					for(FormInstance frm : forms){
						
						frm.setActive(false);
						DaoFactory.getInstance().createFormInstanceDao().save(frm);
					}
				}
				
				if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_ACTION_SAVE2HISTORY", true)){
					
					//save history?
					DaoFactory.getInstance().createEntityHistoryDao().save(
							actTaskSlot.createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_CANCELED));
				}			
				
				//save comment, if there is one
				if(taskComment != null && !taskComment.equals("")){
					
					TaskComment comment = new TaskComment(
							UUID.randomUUID(),ResourceDataHandler.getInstance().getParkey(), 
							Controller.get().userData_getUD().get_surename() + ", " + Controller.get().userData_getUD().get_forename(),
							
							taskComment, Controller.get().clock_getCurrentTimeMillis(), 0L);
					comment.setConfirmation_date(Controller.get().clock_getCurrentTimeMillis());
					
					saveNewComment(comment, false);
				}
				
				((MomentApp)getApplication()).doSync();
				
				Toast.makeText(this, getCustomString(R.string.TState_Canceled), Toast.LENGTH_SHORT).show();
				
				//sort again
				taskHandler.sortTaskDataDefault(true, true);
				reloadView();
				
				newDataForTours = true;
				
				handleNextTaskAction();
			}
			else if(action == 0){
				
				// Reset records TASKSLOT_DATACHANGED in the entity history rather than a stop or
				// cancel entry.
				actTaskSlot.setClientStatus(0, oldstate);
				actTaskSlot.updateTaskSlotState(actTaskSlot.getClientStatus(), this);
				
				DaoFactory.getInstance().createTaskSlotDao().save(actTaskSlot);
				
				if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_MULTIPLE_RUN", false) &&  
						((MomentApp)getApplication()).getCurrentTaskId() != null && 
						((MomentApp)getApplication()).getCurrentTaskId().equals(actTaskSlot.getId())){
					
					((MomentApp)getApplication()).setCurrentTaskId(null);
				}
				
				TaskDataHandler.handleTaskSlotStateHistoryAction(actTaskSlot, taskComment);
				
				List<FormInstance> forms = DaoFactory.getInstance().createFormInstanceDao().getFormInstancesForSlotId(actTaskSlot.getId());
				
				
				if(forms != null && forms.size() > 0){
					
					for(FormInstance frm : forms){
						
						frm.setActive(false);
						DaoFactory.getInstance().createFormInstanceDao().save(frm);
					}
				}
				
				if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_ACTION_SAVE2HISTORY", true)){
					//save history?
					DaoFactory.getInstance().createEntityHistoryDao().save(
							actTaskSlot.createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_DATACHANGED));
				}
				
				((MomentApp)getApplication()).doSync();
				
				Toast.makeText(this, getCustomString(R.string.TState_Reset), Toast.LENGTH_SHORT).show();
				
				//sort again
				taskHandler.sortTaskDataDefault(true, true);
				reloadView();
				
				newDataForTours = true;
			}
			else if(action == 10){
				
				// Delete changes no slot status and writes no state history. It deactivates the
				// task itself and drops the slot from the handler's list.
				if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_MULTIPLE_RUN", false) 
						&& ((MomentApp)getApplication()).getCurrentTaskId() != null && 
						((MomentApp)getApplication()).getCurrentTaskId().equals(actTaskSlot.getId())){
					((MomentApp)getApplication()).setCurrentTaskId(null);
				}
				
				List<FormInstance> forms = DaoFactory.getInstance().createFormInstanceDao().getFormInstancesForSlotId(actTaskSlot.getId());
				
				if(forms != null && forms.size() > 0){
					
					for(FormInstance frm : forms){
						
						frm.setActive(false);
						DaoFactory.getInstance().createFormInstanceDao().save(frm);
					}
				}
				
				actTaskSlot.getTask().setActive(false);
				DaoFactory.getInstance().createTaskDao().save(actTaskSlot.getTask());
				
				getTaskHandler().removeSlot(actTaskSlot);
				
				((MomentApp)getApplication()).doSync();
				
				Toast.makeText(this, getCustomString(R.string.TState_Deleted), Toast.LENGTH_SHORT).show();
				
				//sort again
				taskHandler.sortTaskDataDefault(true, true);
				reloadView();
				
				newDataForTours = true;
			}
			else if(action == 3){
				
				// Pause leaves the current task id set. Its history entry is saved regardless of
				// TASK_ACTION_SAVE2HISTORY.
				actTaskSlot.setClientStatus(3, oldstate);
				actTaskSlot.updateTaskSlotState(actTaskSlot.getClientStatus(), this);
				
				DaoFactory.getInstance().createTaskSlotDao().save(actTaskSlot);
				
				TaskDataHandler.handleTaskSlotStateHistoryAction(actTaskSlot, taskComment);
				
				//save always
				DaoFactory.getInstance().createEntityHistoryDao().save(
						actTaskSlot.createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_STOPPED));
				
				((MomentApp)getApplication()).doSync();
				
				Toast.makeText(this, getCustomString(R.string.TASK_RECORDING_STOPPED), Toast.LENGTH_SHORT).show();
				
				taskHandler.sortTaskDataDefault(true, true);
				reloadView();
				
				newDataForTours = true;
			}
			else if(action == 9) {
			
				// A status update keeps the current status and only passes oldstate and a new
				// update date. The history is written before the slot is saved.
				actTaskSlot.setClientStatus(actTaskSlot.getClientStatus(), oldstate);
				actTaskSlot.setStatusUpdateDate(new Date(Controller.get().clock_getCurrentTimeMillis()));
				
				TaskDataHandler.handleTaskSlotStateHistoryAction(actTaskSlot, taskComment);
				
				DaoFactory.getInstance().createTaskSlotDao().save(actTaskSlot);
				
				((MomentApp)getApplication()).doSync();
				
				Toast.makeText(this, getCustomString(R.string.TState_ActionDone), Toast.LENGTH_SHORT).show();
				
				reloadView();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens data recording for the current slot. With several forms a picker is shown. With one,
	 * its instance is reused or created. With none, the day list is shown instead.
	 */
	private void handleDataRecordingWithForms(){
		
		final List<FormInfo> formInfos = FormDataHandler.getFormInfoForDescriptions(this, taskHandler.getActTaskSlot());
		
		if(formInfos.size() > 1){
			
			//show dialog!!
			TaskDialogHandler.TaskAvailableFormsDialog newFragment = TaskDialogHandler.TaskAvailableFormsDialog.newInstance(
					new TaskDialogHandler.IOnTaskFormDescPickedListener() {
			
				@Override
				public void onTaskShowFormForDesc(FormDescription desc) {

					FormInfo info = null; 
					
					//get form info!
					for(FormInfo fi : formInfos){
						// Entries without a form description are skipped; if none matches, a null
						// info is passed on.
						if(fi.getFormDescription() != null && fi.getFormDescription().getId().equals(desc.getId())){
							info = fi;
							break;
						}
					}
					
					//check or create form
					FormInstance form = FormDataHandler.getFormForTaskAndDescription(info, 
							taskHandler.getActTaskSlot(), 
							((((MomentApp)getApplication()).getCurrentDriverAssignmentResourceId())), 
							ActTaskManager.this);
					
					showForm(form.getId());
				}
			});
			
			newFragment.setActSlot(taskHandler.getActTaskSlot());
			newFragment.setForms(formInfos);
			
			newFragment.show(getSupportFragmentManager(), "fragment_taskforms");
			
		}
		else if(formInfos.size() == 1){
			
			FormInstance form = formInfos.get(0).getFormInstance();
			
			if(form == null){
				form = FormDataHandler.getFormForTaskAndDescription(formInfos.get(0), 
																					taskHandler.getActTaskSlot(), 
																					((((MomentApp)getApplication()).
																							getCurrentDriverAssignmentResourceId())), 
																							this);
				Log.i("TASKRUNFORM", "FORM SAVED");
			}		
			
			showForm(form.getId());
			
		}		
		else {
			//show info...but normally this shouldnt happen!!
			Toast.makeText(this, getCustomString(R.string.TERMIN_NOACTION), Toast.LENGTH_SHORT).show();
			
			//hide because there is nothing to happen
			showDayList(true, true);
			
		}
	}
	
	/**
	 * Runs only when a gap limit or the more-task check is configured and time recording is
	 * active.
	 */
	public void handleNextTaskAction(){
		
		if((PreferenceManager.getDefaultSharedPreferences(this).getInt("TASK_GAP_LEAVE_LZ", 0) != 0 || 
				PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_MORETASKCHECK", false)) &&
				((MomentApp)getApplication()).isTimeRecordingActive()){
			
			boolean runningfound = false;
			
			// Here the TASK_MULTIPLE_RUN default is true, unlike elsewhere in this class, so an
			// unset preference enables the running check.
			if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_MULTIPLE_RUN", true)){
				
				//in multitask mode: check if we are running or pausing some task
				for(TaskSlot sl : taskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter()){
				
					// A running (1) or paused (3) slot suppresses both dialogs.
					if(sl.getClientStatus() == 1 || 
							sl.getClientStatus() == 3){
						
						runningfound = true;
						break;
					}
				}
			}
			
			if(!runningfound && taskHandler != null && taskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter() != null){
				
				TaskSlot nextPlannedTask = null;
				
				//find the next planned task
				for(TaskSlot actSlot : taskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter()){
					
					//consider only new tasks
					if(actSlot.getClientStatus() == 0 && 
							//first condition: has to be in future
						actSlot.getPlannedFrom() != null && actSlot.getPlannedFrom().getTime() > Controller.get().clock_getCurrentTimeMillis()){
													
						//check if no upcoming task has been set yet or if the actual task has an earlier start
						if(nextPlannedTask == null || (actSlot.getPlannedFrom() != null && 
								actSlot.getPlannedFrom().getTime() < nextPlannedTask.getPlannedFrom().getTime())){

							// Keeps the new slot with the earliest planned start that is still in
							// the future.
							nextPlannedTask = actSlot;
						}
					}
				}
				
				// The gap is in minutes; 60L keeps the product in long arithmetic.
				int gaptime = PreferenceManager.getDefaultSharedPreferences(this).getInt("TASK_GAP_LEAVE_LZ", 0);
				
				// Example: a gap of 30 adds 1,800,000 ms, so the warning shows only if the next
				// start is more than 30 minutes ahead. A gap of 0 warns for any future slot.
				if(nextPlannedTask != null &&
						
						//check other time, +gaptime 
						Controller.get().clock_getCurrentTimeMillis() + gaptime * 60L * 1000 
							< nextPlannedTask.getPlannedFrom().getTime()){
					
					//warn about the gap until the next planned task
					TaskDialogHandler.TaskNextPlannedGapExceededWarning warn = TaskDialogHandler.TaskNextPlannedGapExceededWarning.newInstance();
					
					warn.setActSlot(nextPlannedTask);
					
					showDialogFragment(warn, "fragment_taskgap");
					
				}
				else if(nextPlannedTask == null && 
						PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_MORETASKCHECK", false)){
					
					//there are no more new tasks, ask if there are some
					
					TaskDialogHandler.TaskNoNextDayTaskDialog warn = TaskDialogHandler.TaskNoNextDayTaskDialog.newInstance();
					
					// Shown only when no future new slot exists. If a next slot starts within the
					// gap, no dialog is shown.
					showDialogFragment(warn, "fragment_nomoretasks");
					
				}
				
			}			
		}
	}

}
