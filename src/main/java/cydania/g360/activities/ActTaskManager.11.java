package cydania.g360.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import cydania.g360.R;
import cydania.g360.config.MomentConfig;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.project.ProjectTimeEntry;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.task.FilterReference;
import cydania.g360.data.task.TaskComment;
import cydania.g360.data.task.TaskDescription;
import cydania.g360.data.task.TaskFilter;
import cydania.g360.data.task.TaskGroup;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.task.Tour;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.TimesGuiHandler;
import cydania.g360.gui.controls.IMyGestureListener;
import cydania.g360.gui.dialog.FileDialogHandler;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.gui.task.CalendarViewData;
import cydania.g360.gui.task.MonthCalendar;
import cydania.g360.interfaces.IProjectActions;
import cydania.g360.logic.datahandler.FileDataHandler;
import cydania.g360.logic.datahandler.FilterHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.util.CollectionHelper;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.FileHelper;
import cydania.g360.util.PermissionHelper;
import cydania.g360.util.PermissionInfoRequestHelper;

import dravaria.android.aMobis.dualClient.Controller;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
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

	private static final String TAG;
	private int mode;
	
	private TaskDataHandler taskHandler;
	private MonthCalendar monthCalendar;		
	
	private Tour actTour;
	
	private List<TaskSlot> actSlots;
	private List<TaskGroup> actGroups;
	private TaskFilter actFilter;
	
	private List<Date> periodDates;
	
	private boolean actFilterAsc;
	private int extraTaskMode = 0;
	private boolean isSubList;
	private String searchKey;
	
	private boolean isFileRename;

	private FileDialogHandler fileHandler;

	private int nrDocs;
	
	public void handleNewTaskClick(long date) {
		
		// The quick single-slot dialog is used only when the preference is on and exactly one task
		// description exists; otherwise the full description list goes to the general dialog.
		if (PreferenceManager.getDefaultSharedPreferences(ActTaskManager.this).getBoolean("ALLOW_NEWQUICKTASK", false) &&
			((MomentApp) getApplication()).getTaskDescriptions() != null &&
			((MomentApp) getApplication()).getTaskDescriptions().size() == 1) {
			TaskDialogHandler.TaskNewTaskSlotTimeDialog d = TaskDialogHandler.TaskNewTaskSlotTimeDialog.newInstance(ActTaskManager.this, null, 2);
			d.setTaskDataHandler(taskHandler);
			if (PreferenceManager.getDefaultSharedPreferences(ActTaskManager.this).getBoolean("CHOOSE_COSTRESOURCE", false) && FilterHandler.getInstance().getFilterCostResource() != null) {
				d.setCostResource(FilterHandler.getInstance().getFilterCostResource());
			}
			d.setHeaderText(getCustomString(R.string.TASK_NEWSLOT));
			// A date of 0 means the handler's current date is used.
			d.setNewTaskDescription((TaskDescription) ((MomentApp) getApplication()).getTaskDescriptions().get(0), null, null, null, date == 0 ? taskHandler.getDate().getTime() : date, null);
			showDialogFragment(d, "fragment_newtaskandslot");
		} else {
			TaskDialogHandler.TaskNewTaskDialog d = TaskDialogHandler.TaskNewTaskDialog.newInstance(ActTaskManager.this, ((MomentApp) getApplication()).getTaskDescriptions());
			d.setTaskDataHandler(taskHandler);
			d.setActDate(date == 0 ? taskHandler.getDate().getTime() : date);
			showDialogFragment(d, "fragment_newtask");
		}
	}

	private void showForm(UUID nextState){
		Log.i("TASKRUNFORM","SHOWFORM ENTRY CALLED");
		Intent actForms = null;

		this.unregisterAppReceiver();

		Bundle b = new Bundle();
		b.putBoolean("FORMS", true);
		b.putSerializable("NEXTSTATE", nextState);
		b.putSerializable("TASKID", taskHandler.getActTaskSlot().getId());
		actForms = new Intent(ActTaskManager.this, ActFormInstance.class);
		actForms.putExtras(b);
		startActivityForResult(actForms, 15);
		Log.i("TASKRUNFORM","SHOWFORM EXIT REACHED");
	}

	private void showMap(int callMode, String formStateID)
	{
		Intent actMap = null;
		
		this.unregisterAppReceiver();
									
		Bundle b = new Bundle();
		b.putInt("MAPMODE", callMode);
		
		// Each map mode needs Google Play services. An unknown mode or missing services leaves the
		// intent null, and only a warning is logged.
		if(callMode == 3 && MomentApp.checkGooglePlayService(this))
		{
			actMap = new Intent(ActTaskManager.this, ActMapFeature.class);
			b.putLong("DATE", taskHandler.getDate().getTime());
		}
		else if(callMode == 4 && MomentApp.checkGooglePlayService(this))
		{
			actMap = new Intent(ActTaskManager.this, ActMapFeature.class);
			b.putSerializable("TASKID", taskHandler.getActTaskSlot().getId());
		}
		else if(callMode == 1 && MomentApp.checkGooglePlayService(this))
		{
			actMap = new Intent(ActTaskManager.this, ActMapFeature.class);
			// Mode 1 needs a current tour.
			b.putSerializable("SHOWFINISHED", actTour.getId());
			if (formStateID != null)
				b.putString("TASKID", formStateID);
		}
		
		if(actMap != null)
		{
			actMap.putExtras(b);	
			startActivityForResult(actMap, 1);
		}
		else
		{
			Log.w(TAG, "Could not start Map: Intent was null");
		}
	}
	
	private void showFormRecording(int mode)
	{
		Intent actForms = null;
		
		this.unregisterAppReceiver();
									
		actForms = new Intent(ActTaskManager.this, ActForms.class);
		actForms.putExtra("FORMS", mode);
		startActivityForResult(actForms, 15);
	}
	
	private void showFileScanner(){
		try{
			// The document count is taken before the external scanner starts, so it reflects the
			// files present before scanning.
			nrDocs = FileDataHandler.getNumCamFiles();
			Intent intent = new Intent("com.intsig.camscanner.NEW_DOC"); 
			startActivityForResult(intent, 24);
		} catch (ActivityNotFoundException e){
			e.printStackTrace();
			// No activity handles the scan action, so the user is offered the store page instead.
			GeneralDialogs.AppNotInstalledDialog appDialog = GeneralDialogs.AppNotInstalledDialog.newInstance();
			appDialog.setStoreAppUri("http://play.google.com/store/apps/details?id=com.intsig.camscanner");
			appDialog.show(getSupportFragmentManager(), "fragment_noapp");
		}
	}
	
	private void showFileDelete(){
		File[] camFiles = FileDataHandler.loadCamScannerFileList(this);
		showFileImport(camFiles, 3);
	}
	
	private void showFileImport(){
		File[] camFiles = FileDataHandler.loadCamScannerFileList(this);
		showFileImport(camFiles, 1);
	}
	private void showFileImport(File[] cameraFiles, int mode){
		try{
			if(!CollectionHelper.isEmpty(cameraFiles)){
		
				List<EntityBlob> files = initFiles(cameraFiles);
				// Only import mode 1 pre-checks the first file; delete mode 3 starts with nothing
				// selected.
				files.get(0).setChecked(mode == 1);
				this.fileHandler = new FileDialogHandler();
				fileHandler.setFiles(files);
				fileHandler.setDialogTitle(mode == 3 ? getCustomString(R.string.FILES_DELETE) : getCustomString(R.string.FILES_IMPORT));
				fileHandler.setIsFileLoader();
				fileHandler.showFileDialog(this, mode, false, this);
			}
			else{
				Toast.makeText(this, getCustomString(R.string.FILES_NOSCAN), Toast.LENGTH_SHORT).show();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds one blob per regular file with a supported extension and skips directories and other
	 * types. Each blob gets a fresh random id and is tied to the current slot's task id, so a
	 * current task slot must be set. The FileProvider authority is the package name plus
	 * ".provider" and must match the provider declared in the manifest, or getUriForFile throws.
	 */
	private List<EntityBlob> initFiles(File[] cameraFiles){

        List<EntityBlob> blobList = new ArrayList<EntityBlob>();
        for(File file : cameraFiles){
			if(file.isFile()){
				String extension = FileHelper.getExtension(file);
				if(EntityBlob.isSupportedFileType(extension)){
					EntityBlob aBlob = new EntityBlob(UUID.randomUUID(), 
		            		 taskHandler.getActTaskSlot().getTaskID(), "Task",
                             FileHelper.getFileNameWithoutExtension(file), extension, file.lastModified(), file.length());
					aBlob.setChecked(false);
					aBlob.setContent(file);
					aBlob.setCreationType(1);
					aBlob.setLocalURI(FileProvider.getUriForFile(
							this, getApplicationContext().getPackageName()+".provider", file));
					blobList.add(aBlob);
				}
			}
		}
		return blobList;
	}

	private void showVideoRecord() {
		// On API 33 and above READ_MEDIA_VIDEO is requested in place of READ_EXTERNAL_STORAGE;
		// recording starts only once all three permissions are granted.
		if (PermissionHelper.checkAndRequestPermissions(this, Manifest.permission.RECORD_AUDIO, (Build.VERSION.SDK_INT >= 33 ? Manifest.permission.READ_MEDIA_VIDEO : Manifest.permission.READ_EXTERNAL_STORAGE), Manifest.permission.CAMERA)) {
			Intent intent = new Intent(this, ActVideoCapture.class);
			startActivityForResult(intent, 43);
		} else {
			PermissionInfoRequestHelper.getInstance().showPermissionRequestDialog(this, Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		}
	}

	private void showVideoImport(){
		File[] videoFiles = FileDataHandler.loadVideoFileList(this);
		try{
			if(!CollectionHelper.isEmpty(videoFiles)){

				List<EntityBlob> files = initFiles(videoFiles);
				// This reads the activity's view mode field, not a parameter, so the import/delete
				// choice follows whatever mode the screen is in.
				files.get(0).setChecked(mode == 1);
				this.fileHandler = new FileDialogHandler();
				fileHandler.setFiles(files);
				fileHandler.setDialogTitle(mode == 3 ? getCustomString(R.string.delete_video) : getCustomString(R.string.import_video));
				fileHandler.setIsFileLoader();
				fileHandler.showFileDialog(this, mode, false, this);
			}
			else{
				Toast.makeText(this, getCustomString(R.string.no_videos_available), Toast.LENGTH_SHORT).show();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onTextPicked(String key) {
		if(isFileRename){
			// A null or empty name is ignored and the rename flag stays set. Spaces become
			// underscores before renaming.
			if(key != null && !key.isEmpty()){
				key = key.replaceAll(" ", "_");

				isFileRename = false;
				this.renameFile(key);
			}
		}
	}
	
	/**
	 * Only the first file of the list is renamed. The dialog is then reopened in import mode with
	 * the updated list.
	 */
	private void renameFile(String key){
		File[] files = FileDataHandler.loadCamScannerFileList(this);
		if(files != null && files.length > 0){
			File file = files[0];
			// The extension keeps its dot. For example, "scan.pdf" renamed with key "My_doc"
			// becomes "My_doc.pdf".
			String extension = file.getPath().substring(file.getPath().lastIndexOf('.'));
			
			files[0] = FileHelper.renameFile(file, 
					String.format("%s%s", key != null ? key : "CAM_SCANNER_"+DateHelpers.getDateTimeFileName(file.lastModified()), extension));
		}

		showFileImport(files, 1);
	}
	
	
	private void showTaskActivityReport(boolean editMode)
	{
		Bundle b = new Bundle();
		Intent report = new Intent(this, ActReport.class);
		// The parkey must be in UUID format, or UUID.fromString throws.
		b.putSerializable("USER", UUID.fromString(Controller.get().Mosys_GetParkey()));
		b.putBoolean("EDITMODE", editMode);
		b.putInt("MODE", 5);
		b.putSerializable("TASKID", taskHandler.getActTaskSlot().getId());
		
		report.putExtras(b);
		this.unregisterAppReceiver();
		startActivityForResult(report, 2);
	}
	
	public void cancelTask(int state, String statetext)
	{
		try{
			// The timer is removed before the slot action. If the action throws
			// IllegalStateException, only a toast is shown and the timer stays removed.
			timeGuiHandler.removeTimer();
			handleTaskSlotAction(5, state, statetext);
		}catch(IllegalStateException e){
			e.printStackTrace();
			Toast.makeText(this, getCustomString(R.string.TERMIN_STARTNOTPOSSIBLE), Toast.LENGTH_SHORT).show();
		}
	}
	
	public void resetTask(){
		try{
			timeGuiHandler.removeTimer();
			handleTaskSlotAction(0, 0, null);
		}catch(IllegalStateException e){
			Toast.makeText(this, getCustomString(R.string.TERMIN_STARTNOTPOSSIBLE), Toast.LENGTH_SHORT).show();
		}
	}
	
	private void sortAllListElements(TaskFilter sorter, boolean overrideSortDirection){
		// Modes 8 and 9 ignore the sorter and only toggle direction before reloading all tasks.
		if(mode == 9 || mode == 8){
			//sort toggle
			actFilterAsc = !actFilterAsc;
			showAllTasks(true, mode);
		}
		else if(sorter == null){
			// Passing overrideSortDirection forces ascending; otherwise the default sort toggles
			// direction.
			actFilterAsc = overrideSortDirection || !actFilterAsc;
			taskHandler.sortTaskDataDefault(actFilterAsc, true);
			actFilter = null;
			showDayList(true, true);
		}
		else{
			// Picking the active sorter again only flips its direction, and only if it allows both
			// directions; otherwise nothing is re-sorted. Only the first filter reference is
			// consulted, and direction 0 means ascending.
			if(actFilter != null && actFilter.getName().equals(sorter.getName())){
				FilterReference ref = (FilterReference) sorter.getFilters().get(0);
				if(!ref.isBothDirections()){
					return;
				}
				else{
					if(ref.getSortDirection() == 0){
						ref.setSortDirection(1);
					}
					else{
						ref.setSortDirection(0);
					}
					
					actFilterAsc = ref.getSortDirection() == 0;
				}
			}
			else{
				actFilter = sorter;
			}
			
			// Only modes 1 and 4 redraw here; other modes just keep the new filter.
			if(mode == 1){
				actSlots = taskHandler.sortTaskData(taskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter(), sorter);
				if(sorter.getFilterLayout() != null){
					showDayList(false,true);
				}
			}
			else if(mode == 4){
				if(actGroups != null && actGroups.size() > 0){
					showTaskGroups(taskHandler.sortTaskGroups(actGroups, sorter));
				}
			}
		}
	}
	
	private void groupAllTasks(TaskFilter grouper){
		actFilter = grouper;
		// The ascending flag follows the grouper's first filter reference, so the grouper needs at
		// least one filter.
		actFilterAsc = (((FilterReference) actFilter.getFilters().get(0)).getSortDirection() == 0);
		
		taskHandler.setActTaskSlot(null);
		showTaskGroups(taskHandler.groupTaskData(taskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter(), actFilter));
	}
	
	public void addTimer(TextView field, long time) {
		Log.i("TASK", "TIME FOR RUNNING TASK SET FOR VIEW: " + field.getId());
		timeGuiHandler.addTimer(new TimesGuiHandler.TimeObject(field, time, MomentConfig.getTimeModeForSetting(this), PreferenceManager.getDefaultSharedPreferences(ActTaskManager.this).getString("STATE_TIMESTRINGS", "d;h;m;s")));
	}

	public TaskDataHandler getTaskHandler(){
		return taskHandler;
	}
	
	@Override
	public void handleLeftAction() {
		// Navigation is ignored while the handler is running or not yet set.
		if(taskHandler != null && !taskHandler.isRunning()){
			switch(mode){
				case 1:
					// In day mode a left swipe first leaves a sub-list, extra mode or search
					// without changing the date. Only when none of these is active does it step
					// back one day.
					if(isSubList || extraTaskMode != 0){
						extraTaskMode = 0;
						isSubList = false;
						searchKey = null;
					}
					else{
						taskHandler.setDateToLastDay();
						taskHandler.setActTaskSlot(null);
					}
					actFilter = null;
					actFilterAsc = true;
					showDayList(true, true);
					break;
				case 2:
					// Week view moves by exactly seven days in milliseconds.
					taskHandler.setDate(new Date(taskHandler.getDate().getTime() - DateUtils.WEEK_IN_MILLIS));
					showWeek(true);
					break;
				case 3:
					taskHandler.setDateToLastMonth();
					// The month period and its slots are reloaded before the calendar moves, so
					// the header count matches the new month.
					periodDates = taskHandler.calculateMonthPeriod();
					taskHandler.initTaskSlotsForPeriod(periodDates, 2);
					monthCalendar.setToPreviousMonth();
					
					((TextView) findViewById(R.id.CalendarHeaderInfo2)).setText(getCustomString(R.string.Menu_TaskSimple)+": "+taskHandler.getNumTasksForCurrentPeriod());
					break;
				case 4:
					// With a slot selected, left returns to the day list of the same date.
					if(taskHandler.getActTaskSlot() != null){
						isSubList = false;
						actFilter = null;
						actFilterAsc = true;
						showDayList(false, true);
					}
					else{
						taskHandler.setDateToLastDay();
						taskHandler.setActTaskSlot(null);
						actSlots = taskHandler.getTaskSlotsForCurrentDate();
						groupAllTasks(actFilter);
					}
					break;
				case 8:
					taskHandler.setDateToLastDay();
					taskHandler.setActTaskSlot(null);
					actFilter = null;
					actFilterAsc = true;
					showDayList(true, true);
					break;
				case 9:
					taskHandler.setDateToLastDay();
					taskHandler.setActTaskSlot(null);
					actFilter = null;
					actFilterAsc = true;
					showDayList(true, true);
					break;
				case 11:
					taskHandler.setDateToLastDay();
					taskHandler.setActTaskSlot(null);
					showInspectionView();
					break;
			}
		}
	}
	
	@Override
	public void handleRightAction() {
		if(taskHandler != null && !taskHandler.isRunning()){
			switch(mode){
				case 1:
					taskHandler.setDateToNextDay();
					taskHandler.setActTaskSlot(null);
					showDayList(true, true);						
					break;
				case 2:
					taskHandler.setDate(new Date(taskHandler.getDate().getTime() + DateUtils.WEEK_IN_MILLIS));
					showWeek(true);
					break;
				case 3:
					taskHandler.setDateToNextMonth();
					periodDates = taskHandler.calculateMonthPeriod();
					taskHandler.initTaskSlotsForPeriod(periodDates, 2);
					monthCalendar.setToNextMonth();
					
					((TextView) findViewById(R.id.CalendarHeaderInfo2)).setText(getCustomString(R.string.Menu_TaskSimple)+": "+taskHandler.getNumTasksForCurrentPeriod());
					break;
				case 4:
					// With a slot selected, a right swipe in group mode does nothing.
					if(taskHandler.getActTaskSlot() == null){
						taskHandler.setDateToNextDay();
						taskHandler.setActTaskSlot(null);
						actSlots = taskHandler.getTaskSlotsForCurrentDate();
						groupAllTasks(actFilter);
					}
					break;
				case 8:
					taskHandler.setDateToNextDay();
					taskHandler.setActTaskSlot(null);
					actFilter = null;
					actFilterAsc = true;
					showDayList(true, true);
					break;
				case 9:
					taskHandler.setDateToNextDay();
					taskHandler.setActTaskSlot(null);
					actFilter = null;
					actFilterAsc = true;
					showDayList(true, true);
					break;
				case 11:
					taskHandler.setDateToNextDay();
					taskHandler.setActTaskSlot(null);
					showInspectionView();
					break;
			}
		}
	}
	
	public void saveNewComment(TaskComment tc, boolean sendNow){
		// The comment is attached to the slot in memory and given the slot id before it is saved.
		// Its confirmation time comes from the Controller clock.
		taskHandler.getActTaskSlot().addTaskComment(tc);
		tc.setSlot_oid(taskHandler.getActTaskSlot().getId());
		
		long currentTimestamp = Controller.get().clock_getCurrentTimeMillis();
		
		tc.setConfirmation_date(currentTimestamp);
		DaoFactory.getInstance().createTaskCommentDao().save(tc);
		
		// Without sendNow the comment is only stored locally and the list is not refreshed.
		if(sendNow){
			((MomentApp) getApplication()).doSync();
			showDayList(true, true);
			Toast.makeText(this, getCustomString(R.string.TCOMMENT_SENDOK), Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void updateProjectTimeEntry(ProjectTimeEntry pte) {
		pte.setTeamleader(this);
		pte.setSlot_oid(taskHandler.getActTaskSlot().getId());
		DaoFactory.getInstance().createProjectTimeEntryDao().save(pte);
		// The history entry is saved after the entry itself and is marked as an update. Saving a
		// new entry records a create entry instead.
		DaoFactory.getInstance().createEntityHistoryDao().save(pte.createEntityHistoryEntry(EntityHistoryEntry.ENTITY_UPDATE));
		Toast.makeText(this, getCustomString(R.string.OVPROJECT_UPDATED), Toast.LENGTH_SHORT).show();
		((MomentApp) getApplication()).doSync();
	}
	
	@Override
	public void saveProjectTimeEntry(ProjectTimeEntry pte) {
		pte.setTeamleader(this);
		pte.setSlot_oid(taskHandler.getActTaskSlot().getId());
		DaoFactory.getInstance().createProjectTimeEntryDao().save(pte);
		DaoFactory.getInstance().createEntityHistoryDao().save(pte.createEntityHistoryEntry(EntityHistoryEntry.ENTITY_CREATE));
		Toast.makeText(this, getCustomString(R.string.OVPROJECT_RECORDED), Toast.LENGTH_SHORT).show();
		((MomentApp) getApplication()).doSync();
		
		// Only a newly created entry reloads the view.
		reloadView();
	}

}
