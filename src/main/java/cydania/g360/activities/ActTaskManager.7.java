package cydania.g360.activities;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.task.TaskResolution;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.controls.IMyGestureListener;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.FileDialogHandler;
import cydania.g360.gui.dialog.FormDialogHandler;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.gui.task.CalendarViewData;
import cydania.g360.gui.task.TaskGuiRenderer;
import cydania.g360.interfaces.IProjectActions;
import cydania.g360.logic.datahandler.FileDataHandler;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.logic.datahandler.ProjectTimeHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;

import dravaria.android.aMobis.dualClient.Controller;
import java.io.File;
import java.util.List;
import java.util.UUID;

public class ActTaskManager extends ActMoment implements IMyGestureListener,CalendarViewData,
		PickerDialogHandler.OnTextPickedListener,IProjectActions,ResourceDialogHandler.OnResourcePickedListener,TaskDialogHandler.IOnTaskSlotPlannedDatePickerListener,TaskDialogHandler.IOnTaskSlotHeaderClickListener,FileDialogHandler.IOnFileActionListener
{
	private TaskDataHandler taskHandler;
    private TaskGuiRenderer taskGuiHandler;
	private FileDialogHandler fileHandler;
	private int mode;


	private ProjectTimeHandler projectHandler;


	/**
	 * Builds the quick-action menu for the current task slot. When not embedded it is shown
	 * anchored to the view. When embedded the caller places it. In both cases it becomes the app's
	 * current quick action, and the slot from getActTaskSlot() must be non-null.
	 */
	private QuickActionBar showTaskMenu(View view, boolean embedded)
	{
		QuickAction action = null;
		TaskSlot actSlot = taskHandler.getActTaskSlot();
		
		QuickActionBar bar = new QuickActionBar(this);
		if (!embedded)
			bar.setViewMode(3);
		else
		{
			// Embedded menus depend on orientation: portrait uses view mode 1, and landscape
			// switches to the alternate layout and mode 4. Non-embedded menus always use mode 3.
			if (this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
				bar.setViewMode(1);
			else
			{
				bar.setAlternateContentView(R.layout.quick_action_bar2);
				bar.setViewMode(4);
			}
		}


		// The full menu appears only in mode 11 or when the slot has a validity bound. Any other
		// slot gets just the "id:finish" entry plus the more-details entries.
		if (mode==11 || actSlot.getValidFrom()!=null || actSlot.getValidTo()!=null)
		{
			// The working entries appear only for an unassigned slot or a slot assigned to the
			// resource returned by getParkey(). Slots of other resources get only the more-details
			// entries.
			if (actSlot.getResID()==null|| actSlot.getResID().compareTo(ResourceDataHandler.getInstance().getParkey())==0 || mode!=11 && actSlot.getValidFrom()==null && actSlot.getValidTo()==null)
			{
				// In mode 11, child slots (those with a parent slot oid) get no state entries.
				if ((mode!=11 || actSlot.getParent_slot_oid()==null))
					initTaskStateMenu(actSlot,bar,0);
				SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(this);
				// Project-time recording and the activities entry exclude each other. When
				// recording is enabled, the activities entry is never added.
				if (sharedPreferences.getBoolean("PROJECTTIME_TASKSLOTRECORDING",false))
				{
					action = new QuickAction(this, "id:record", R.drawable.ic_timetable_blue_48dp,
							getCustomString(R.string.T_ActEdit));
					// This field is read later by the "id:record" click branch. That item is only
					// added inside this block, so the handler is always set when that item is
					// clicked.
					projectHandler=new ProjectTimeHandler(this,2,this);
					UUID actTaskId=null;
					// Without TASKSLOTACTIVITIES, initData gets null instead of the task
					// description id.
					if (sharedPreferences.getBoolean("PROJECTTIME_TASKSLOTACTIVITIES",false))
					{
						actTaskId=taskHandler.getActTaskSlot().getTask().getTaskDescriptionId();
					}
					projectHandler.initData(actTaskId);
					if (taskHandler.getActTaskSlot().getTask().getProjectId()!=null)
						projectHandler.setDefaultProject(taskHandler.getActTaskSlot().getTask().getProjectId());
					projectHandler.setProjectTimeEntries(DaoFactory.getInstance().createProjectTimeEntryDao().getProjectTimeEntryForSlotId(taskHandler.getActTaskSlot().getId()));
					if (actSlot.allowTaskAction(this))
					{
						// The chevron marks that clicking opens a submenu. This matches the click
						// branch, which shows "id:new"/"id:edit" only when active entries exist.
						if (projectHandler.getActiveProjectTimeEntriesForSlot(taskHandler.getActTaskSlot().getId()).size()>0)
						{
							action.setShowRightImage(true);
							action.setRightImage(getResources().getDrawable(R.drawable.ic_chevron_right_blue_24dp));
						}				
						action.setShowSeperator(false);
						bar.addQuickAction(action);
					}
					else 
					{
						// When task actions are not allowed, the record item is replaced by a view
						// of existing entries, and only if there are any.
						if (projectHandler.getActiveProjectTimeEntriesForSlot(taskHandler.getActTaskSlot().getId()).size()>0)
						{
							action = new QuickAction(this, "id:editbok", R.drawable.ic_clipboard_text_blue_48dp,
									getCustomString(R.string.T_ActEditEntry));
							action.setShowSeperator(true);
							bar.addQuickAction(action);
						}

					}
				}
				else
				{
					if (sharedPreferences.getBoolean("TASKACTIVITY_ACTIVE",false))
					{
						if (actSlot.getClientStatus()!=1)
						{
							if (actSlot.getTask().getActivities()!=null && actSlot.getTask().getActivities().size()>0)
							{
								action = new QuickAction(this, "id:options", R.drawable.ic_file_check_blue_48dp,
										getCustomString(R.string.Menu_Activities));
								action.setShowSeperator(false);
								bar.addQuickAction(action);
							}					
						}					
					}
				}

				// check invoice handling
				if (actSlot.getClientStatus()!=0 && sharedPreferences.getBoolean("TASK_INVOICE_REQUEST",false) && actSlot.getTaskSlotArticles().size()>0)
				{
					// An invoice print date of 0 means no invoice has been printed yet, so the
					// original invoice file is checked. Otherwise the duplicate is checked. Both
					// cases produce either a print item or a request item with the same ids.
					if (actSlot.getInvoicePrintDate()==0L)
					{
						boolean invoiceExists=FileDataHandler.checkInvoiceExists(this, actSlot.getId());
						action = new QuickAction(this, invoiceExists ? "id:invoiceprint" : "id:invoicereq", invoiceExists ? R.drawable.ic_printer_blue_48dp : R.drawable.ic_upload_blue_48dp,
								invoiceExists ? getCustomString(R.string.MENU_PRINT_INVOICE) : getCustomString(R.string.MENU_INVOICE_REQUEST));
						action.setShowSeperator(false);
						bar.addQuickAction(action);
					}
					else
					{
						boolean duplicateExists=FileDataHandler.checkDuplicateInvoiceExists(this, actSlot.getId());
						action = new QuickAction(this, duplicateExists ? "id:invoiceprint" : "id:invoicereq", duplicateExists ? R.drawable.ic_printer_blue_48dp : R.drawable.ic_upload_blue_48dp,
								duplicateExists ? getCustomString(R.string.MENU_PRINT_INVOICE) : getCustomString(R.string.MENU_INVOICE_REQUEST));
						action.setShowSeperator(false);
						bar.addQuickAction(action);
					}
					if (actSlot.getClientStatus()==2 && actSlot.needInvoicePrint(this))
					{
						action = new QuickAction(this, "id:invoicefinish", R.drawable.ic_file_check_blue_48dp,
								getCustomString(R.string.MENU_INVOICE_FINISH));
						action.setShowSeperator(false);
						bar.addQuickAction(action);
					}
				}

				// check recorded values
				if ((actSlot.getClientStatus()==2 && !sharedPreferences.getBoolean("TASK_FORMEDITONFINISHED",false)
						|| actSlot.getClientStatus()==3 && !sharedPreferences.getBoolean("TASK_FORMEDITONACTIVE",false))
						&& TaskDataHandler.hasRecordedValuesForTask(this, actSlot))
				{
					action = new QuickAction(this, "id:hasrec", R.drawable.ic_pencil_blue_48dp,
							getCustomString(R.string.T_RecordedValues));
					action.setShowSeperator(false);
					bar.addQuickAction(action);
				}

				if (actSlot.getClientStatus()==2 && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_REPORT_REQUEST",false))
				{
					// An existing local PDF turns the item into a report viewer; otherwise it
					// becomes a request. Example: slot id X gives <external
					// storage>/MOMENT/reports/TaskReport_X.pdf.
					String fileName=Environment.getExternalStorageDirectory()+"/MOMENT/reports/TaskReport_"+String.valueOf(taskHandler.getActTaskSlot().getId())+".pdf";
					File file=new File(fileName);
					action = new QuickAction(this,file.exists() ? "id:report" : "id:reqreport", file.exists() ? R.drawable.ic_clipboard_text_blue_48dp: R.drawable.ic_upload_blue_48dp,
							file.exists() ? getCustomString(R.string.REPORT_OPTIONS)  : getCustomString(R.string.MENU_REPORT_REQUEST));
					action.setShowSeperator(false);
					bar.addQuickAction(action);
				}
				// check file handling
				boolean allowFiles= PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_ALLOW_ADDFILES",false);
				boolean allowVideo= PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_ALLOW_ADD_VIDEO",false);
				boolean hasFiles=taskHandler.getActTaskSlot().getFileCount()>0;
				// This reads as ((allowed || edit-on-finished) && (files || video)) || hasFiles.
				// Attached files alone are always enough to show the entry. Here the
				// edit-on-finished preference defaults to true.
				if ( ((actSlot.allowTaskAction(this)) || PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_FORMEDITONFINISHED",true))  && (allowFiles || allowVideo) || hasFiles)
				{
					
					String menuLabel=null;
					// When files exist but adding is not allowed, the entry is read-only
					// "id:docs". In every other case it is "id:docsadd", which opens the add menu.
					if (hasFiles && !allowFiles && !allowVideo)
					{
				    	menuLabel=getCustomString(R.string.attached_docs);
						action = new QuickAction(this, "id:docs", R.drawable.ic_clipboard_text_blue_48dp,
								menuLabel);				
					}
					else
					{
						if (allowFiles && allowVideo)
					    	menuLabel=getCustomString(R.string.files);		
						else
							if (allowFiles)
								menuLabel = getCustomString(R.string.DOCUMENTS);
							else
								menuLabel=getCustomString(R.string.videos);
					    		
					    action = new QuickAction(this, "id:docsadd", R.drawable.ic_clipboard_text_blue_48dp,
					    		menuLabel);
					}
				    if (allowFiles || allowVideo)
				    {
				    	action.setShowRightImage(true);
				    	action.setRightImage(getResources().getDrawable(R.drawable.ic_chevron_right_blue_24dp));		    	
				    }
				    action.setShowSeperator(false);
				    bar.addQuickAction(action);				
				}
				
				// check edit handling
				int actionCount=0;
				// This counts the enabled edit options. Exactly one option is inlined into this
				// bar; two or more are collapsed into a single "id:taskedit" submenu.
				if (actSlot.allowTaskAction(this) && actSlot.getClientStatus()!=1 && actSlot.getClientStatus()!=3)
				{
					if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SLOT_MOVE", false))
						actionCount++;
					if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SLOT_CHANGEDURATION", false))
						actionCount++;
					if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SLOT_NEWTOACTIVE", false))
						actionCount++;

				}
				if (actSlot.getClientStatus()==2 && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SLOT_NEWTOFINISHED", false))
					actionCount++;
				if (actionCount>0) 
				{
					if (actionCount==1)
					{
						initTaskEditMenu(bar);
						// This relies on initTaskEditMenu appending its entry last. A move entry
						// is matched by its displayed title and relabelled as a generic edit with
						// the pencil icon.
						if (bar.getQuickAction(bar.size()-1)!=null 
								&& bar.getQuickAction(bar.size()-1).getmTitle().equals(getCustomString(R.string.TERMIN_MOVETERMIN)))
						{
							bar.getQuickAction(bar.size()-1).setmTitle(getCustomString(R.string.TERMIN_EDIT));
							bar.getQuickAction(bar.size()-1).setmDrawable(getResources().getDrawable(R.drawable.ic_pencil_blue_48dp));
						}
					}	
					else
					{
						action = new QuickAction(this, "id:taskedit", R.drawable.ic_pencil_blue_48dp,
								getCustomString(R.string.TERMIN_EDIT));
						action.setShowSeperator(false);
						action.setShowRightImage(true);
						action.setRightImage(getResources().getDrawable(R.drawable.ic_chevron_right_blue_24dp));
						bar.addQuickAction(action);
					}
				}
				

				sharedPreferences.getBoolean("TASK_COMMENT_ENABLED", true);
				
				if (sharedPreferences.getBoolean("TASK_RESOURCE_ENABLED", false))
				{
					getTaskHandler().getActTaskSlot().hasSlotResources();
				}
				
				actSlot.isGeocoded();
				
				initTaskMoreDetails(actSlot, bar);
				// add cancelation
				if (mode!=11 && actSlot.getClientStatus()==0 
					&& actSlot.isActive(this)
					&& sharedPreferences.getBoolean("TASK_ALLOW_STORNO", true))
				{
					action = new QuickAction(this, "id:taskcancel", R.drawable.ic_close_circle_blue_48dp,
							actSlot.getStringForState(this, 5));
					action.setShowSeperator(true);
					bar.addQuickAction(action);
					// Once the cancel entry is added, the first entry also gets a separator. The
					// bar cannot be empty here because an entry was just added.
					bar.getQuickAction(0).setShowSeperator(true);
				}			
				// Invoice storno is offered only after an invoice has been printed, meaning the
				// print date is not 0.
				if (actSlot.getClientStatus()!=0 && sharedPreferences.getBoolean("TASK_INVOICE_REQUEST",false) && actSlot.getTaskSlotArticles().size()>0 && actSlot.getInvoicePrintDate()!=0L)
				{
					action = new QuickAction(this, "id:invoicereqstorno", R.drawable.ic_close_circle_blue_48dp,
							getCustomString(R.string.INVOICE_STORNO_REQUEST));
					action.setShowSeperator(true);	
					bar.addQuickAction(action);
				}
			}
			else 
				initTaskMoreDetails(actSlot, bar);
			
		}	
		else
		{
			// Slots outside the full-menu case can only be taken, which finishes them via
			// "id:finish".
			action = new QuickAction(this, "id:finish", R.drawable.ic_file_check_blue_48dp,
					getCustomString(R.string.MENU_POOL_TAKE));
			action.setShowSeperator(true);
			bar.addQuickAction(action);		
			initTaskMoreDetails(actSlot, bar);
		}
		bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
			
			@Override
			public void onQuickActionClicked(QuickActionWidget widget, int which) {
				try			
				{				
					SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(ActTaskManager.this);
					// Dispatch is by item id. Branches that do not return also fall through to the
					// shared handlers at the end, so every id reaches handleTaskMoreDetailsActions
					// and handleTaskEditMenuActions.
					String id=widget.getQuickAction(which).getId();
					if (id.equals("id:taskrun"))
					{
						if (checkTaskActionAllowed())
						{
							// The pause-other dialog takes precedence over the normal start check.
							// It needs a recorded current task id that is still running.
							if (((MomentApp)getApplication()).getCurrentTaskId()!=null 
									&& taskHandler.checkCurrentTaskRunning(((MomentApp)getApplication()).getCurrentTaskId())
									&& sharedPreferences.getBoolean("TASK_PAUSE_OTHER_ON_START",false))									
							{
								TaskDialogHandler.TaskStartPauseOtherCheckDialog fragment=TaskDialogHandler.TaskStartPauseOtherCheckDialog.newInstance();
								fragment.setActSlot(taskHandler.getActTaskSlot());
								showDialogFragment(fragment, "fragment_taskstartpause");
							}
							else
							{
								if (sharedPreferences.getBoolean("TASK_ACTIONCHECK", true))
								{
									TaskDialogHandler.TaskStartCheckDialog fragment=TaskDialogHandler.TaskStartCheckDialog.newInstance();
									fragment.setGuiRenderer(taskGuiHandler);
									if (taskHandler.getActTaskSlot()!=null )
									{
										fragment.setActSlot(taskHandler.getActTaskSlot());
										showDialogFragment(fragment, "fragment_taskstart");
									}
									else 
									{
										Toast.makeText(ActTaskManager.this, "Kein Termin verfügbar!", Toast.LENGTH_SHORT).show();
									}
								}
								else
								{
									if (sharedPreferences.getBoolean("TASK_CHECK_CO_DRIVER",false))
										checkCoDriver();
									else
										handleTaskSlotAction(1, taskHandler.getActTaskSlot().getResolution(),  null);
								}
							}
						}							
					}
					else if (id.equals("id:finish"))
					{
						if (checkTaskActionAllowed())
						{
							if (mode==11 || FormDataHandler.hasAllFormsFinished(ActTaskManager.this, getTaskHandler().getActTaskSlot()))
							{
								boolean doWarnMin=false;
								if (taskHandler.getActTaskSlot().getClientStatus()==1 
										&& sharedPreferences.getInt("TASK_MINDURATINCHECK", 0)!=0)
								{
									TaskSlot slot=taskHandler.getActTaskSlot();
									// Planned and worked times are compared in whole minutes, and
									// a warning is raised when the worked time plus the threshold
									// falls short of the plan. Example: planned 120 min, worked
									// 40, threshold 30 gives 70 < 120, so the user is warned.
									int minutes=(int)((slot.getPlannedTo().getTime()-slot.getPlannedFrom().getTime())/(60*1000));
									int worked=(int)((Controller.get().clock_getCurrentTimeMillis()-slot.getRecordingStartDate().getTime())/(60*1000));
									if (worked+sharedPreferences.getInt("TASK_MINDURATINCHECK", 0)<minutes)
										doWarnMin=true;
								}
								// The min-duration warning forces the check dialog even when
								// TASK_ACTIONCHECK is off.
								if (doWarnMin ||  PreferenceManager.getDefaultSharedPreferences(ActTaskManager.this).getBoolean("TASK_ACTIONCHECK", true))									
								{
									TaskDialogHandler.TaskFinishCheckDialog fragment=TaskDialogHandler.TaskFinishCheckDialog.newInstance( new TaskDialogHandler.IOnTaskFinishListener() {
										@Override
										public void onTaskFinish(TaskSlot act, int resolution, String comment) 
										{
											// With invoice requests enabled, resolution 0 is
											// replaced by 10 when the slot has no articles or its
											// invoice is already printed. This is the same value
											// that "id:invoicefinish" passes.
											if (resolution==0 && PreferenceManager.getDefaultSharedPreferences(ActTaskManager.this).getBoolean("TASK_INVOICE_REQUEST",false) 
													&& (act.getTaskSlotArticles().size()==0  || act.getInvoicePrintDate()!=0L))
												resolution=10;
											
										        handleTaskSlotAction(2,resolution,comment);							
										}
									});
									fragment.setActSlot(taskHandler.getActTaskSlot());
									if (doWarnMin) fragment.setDoWarnMin();
									showDialogFragment(fragment, "fragment_finishcheck");
									// Returning here skips the shared handlers below while the
									// dialog decides the action.
									return;
								}
								else
								{
									handleTaskSlotAction(2,0,null);															
								}								
							}							
							else
							{
								// If some forms are unfinished, the user is warned, and confirming
								// triggers action 8 instead of finishing.
								TaskDialogHandler.TaskFinishMandatoryWarningDialog fragment=TaskDialogHandler.TaskFinishMandatoryWarningDialog.newInstance(new TaskDialogHandler.OnTaskFinishMandatoryListener(){
									@Override
									public void onTaskFinishMandatory() 
									{
										handleTaskSlotAction(8,0,null);	
									}								
								});
								showDialogFragment(fragment, "fragment_finishmadatorycheck");
								// Returning here also skips the shared handlers.
								return;
							}
						}						
					}
					else if (id.equals("id:taskcancel"))
					{
						if (checkTaskActionAllowed())
						{
							if (sharedPreferences.getBoolean("TASK_ACTIONCHECK", true) && taskHandler.getActTaskSlot()!=null	)							
							{
								TaskDialogHandler.TaskStornoCheckDialog fragment=TaskDialogHandler.TaskStornoCheckDialog.newInstance();
								fragment.setActSlot(taskHandler.getActTaskSlot());
								showDialogFragment(fragment, "fragment_stornocheck");
							}
							else
							{
								cancelTask(0, null);
							}
						}					
					}
					else if (id.equals("id:taskdel"))
					{
						if (checkTaskActionAllowed())
						{
							TaskDialogHandler.TaskDeleteCheckDialog fragment=TaskDialogHandler.TaskDeleteCheckDialog.newInstance();
							fragment.setActSlot(taskHandler.getActTaskSlot());
							showDialogFragment(fragment, "fragment_stornocheck");
						}					
					}
					else if (taskHandler.getActTaskSlot().getSlotStateActionList().size()==1 && id.equals(((TaskResolution)taskHandler.getActTaskSlot().getSlotStateActionList().get(0)).getName()))
					{
						if (checkTaskActionAllowed())
						{
							handleTaskSlotAction(9, ((TaskResolution)taskHandler.getActTaskSlot().getSlotStateActionList().get(0)).getKey(), null);
						}
					}					
					else if (id.equals("id:taskaction"))			
					{
						if (checkTaskActionAllowed())
						{
							if (sharedPreferences.getBoolean("TASK_ACTIONCHECK", true) )							
							{
								TaskDialogHandler.TaskReactivateCheckDialog fragment=TaskDialogHandler.TaskReactivateCheckDialog.newInstance();
								fragment.setActSlot(taskHandler.getActTaskSlot());
								showDialogFragment(fragment, "fragment_taskrestart");
							}
							else
							{
								 handleTaskSlotAction(7,0,null);	
							}
						}
					}
					else if (id.equals("id:stop"))
					{
						if (checkTaskActionAllowed())
						{
						        handleTaskSlotAction(3,taskHandler.getActTaskSlot().getResolution(), null);
						}
					}
					else if (id.equals("id:set"))
					{
						showStateMenu();
					}
					else if (id.equals("id:recdata"))
					{
						handleTaskSlotAction(8,0,null);
					}
					else if (id.equals("id:hasrec"))
					{
						List<FormInfo> forms=FormDataHandler.getFormInfoForDescriptionsWithValues(ActTaskManager.this, taskHandler.getActTaskSlot());
						// With no forms, nothing is shown, and the early return skips the shared
						// handlers too.
						if (forms==null || forms.size()==0)
							return;
						// A single form opens its values directly. Several forms first open a list
						// to pick from.
						if (forms.size()==1)
						{
							FormDialogHandler.FormRecordedValuesDialog fragment=FormDialogHandler.FormRecordedValuesDialog.newInstance();
							fragment.setData(forms.get(0));
							showDialogFragment(fragment, "fragment_formvalues");
						}
						else 
						{
							TaskDialogHandler.TaskRecordedFormsDialog fragment=TaskDialogHandler.TaskRecordedFormsDialog.newInstance(new TaskDialogHandler.ITaskRecordedFormClickListener() {
								
								@Override
								public void onTaskRecordedFormClick(FormInfo form) 
								{
									FormDialogHandler.FormRecordedValuesDialog fragment=FormDialogHandler.FormRecordedValuesDialog.newInstance();
									fragment.setData(form);
									showDialogFragment(fragment, "fragment_formvalues");									
								}
							});		
							fragment.setFormInfo(forms);
							showDialogFragment(fragment, "fragment_recordedvals");							
						}
					}					
					else if (id.equals("id:docs"))
					{
						fileHandler=new FileDialogHandler();
						fileHandler.setDisableEditFile();
						fileHandler.setFiles(taskHandler.getActTaskSlot().getAllFiles());
						fileHandler.setDialogTitle(getCustomString(R.string.attached_docs));
						fileHandler.showFileDialog(ActTaskManager.this, 1, true);						
					}
					else if (id.equals("id:docsadd"))
					{
						showFilesMenu();
					}					
					else if (widget.getQuickAction(which).getmTitle().equals(getCustomString(R.string.Menu_Activities)))
						showDialog(44);
					else if (id.equals("id:record"))
					{							
						if (projectHandler.getActiveProjectTimeEntriesForSlot(taskHandler.getActTaskSlot().getId()).size()>0)
						{														
							final QuickActionBar bar = new QuickActionBar(ActTaskManager.this);						
							bar.setViewMode(3);						
							QuickAction action = new QuickAction(ActTaskManager.this, "id:new", R.drawable.ic_calendar_plus_blue_48dp,
									getCustomString(R.string.T_ActNewEntry));							
							action.setShowSeperator(false);
							bar.addQuickAction(action);
							action = new QuickAction(ActTaskManager.this, "id:edit", R.drawable.ic_clipboard_text_blue_48dp,
									getCustomString(R.string.T_ActEditEntry));							
							action.setShowSeperator(true);
							bar.addQuickAction(action);
							bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener()
							{
								@Override
								public void onQuickActionClicked(QuickActionWidget widget, int which) 
								{
									String id = widget.getQuickAction(which).getId();
									if (id.equals("id:new"))
									{
										// The project-time dialog opens only when checkRes4Task()
										// returns false.
										if (!checkRes4Task())
											projectHandler.showProjectTimeDialog(ActTaskManager.this,true,ResourceDataHandler.getInstance().getParkey());
									}
									if (id.equals("id:edit"))
									{
										projectHandler.setProjectTimeEntries(projectHandler.getActiveProjectTimeEntriesForSlot(taskHandler.getActTaskSlot().getId()));
										projectHandler.setActSlot(taskHandler.getActTaskSlot());
										projectHandler.showProjectSlotEntriesDialog(true);
									}
								}
							});
							bar.show(findViewById(R.id.LLTaskList));
							((MomentApp)getApplication()).setCurrentQuickAction(bar);							
						}
						else
						{
							if (!checkRes4Task())
								projectHandler.showProjectTimeDialog(ActTaskManager.this,true,ResourceDataHandler.getInstance().getParkey());
						}
					}
					else if (id.equals("id:editbok"))
					{
						showTaskActivityReport(false);
					}
					else if (id.equals("id:edit"))
					{
						final QuickActionBar bar = new QuickActionBar(ActTaskManager.this);
					        initTaskEditMenu(bar);					        
					        bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener()
							{
								@Override
								public void onQuickActionClicked(QuickActionWidget widget, int which) 
								{	
									handleTaskEditMenuActions(widget.getQuickAction(which).getId());
								}
							});
					        bar.show(findViewById(R.id.LLTaskList));
					}
					else if (id.equals("id:reqreport")) // request cloud report
					{
				  		if (sharedPreferences.getBoolean("REPORT_NEED_PRINTERSHARE", true))
				  		{
				  			boolean needInstall=true;
					    	final PackageManager pm = getPackageManager();
					    	Intent intent=new Intent();
					    	intent.setPackage("com.dynamixsoftware.printershare");
					        // Requesting a report first requires that package to be installed.
					        // Otherwise a dialog offers the store page.
					        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
					        for (ApplicationInfo packageInfo : packages) 
					        {
					            if(packageInfo.packageName.equals("com.dynamixsoftware.printershare")) 					            
					            {
					            	// A request is sent only when the client has no unsynced
					            	// changes; otherwise the user is asked to sync.
					            	if (Controller.get().Mosys_isDirty())
					    				Toast.makeText(ActTaskManager.this, R.string.CLIENT_SYNC_NEEDED, Toast.LENGTH_SHORT).show();
					    	    	else
					    	    	{
					    			   doMomentWebServiceRequest(messageHandler,4, getTaskHandler().getActTaskSlot().getId(), true);	
					    	    	}
					    	    	needInstall=false;
					    	    	break;
					            }
					        }
					        if (needInstall)
					        {
								GeneralDialogs.AppNotInstalledDialog fragment=GeneralDialogs.AppNotInstalledDialog.newInstance();
								fragment.setStoreAppUri("http://play.google.com/store/apps/details?id=com.dynamixsoftware.printershare");
								fragment.show(getSupportFragmentManager(), "fragment_noapp");	
					        }				  			
				  		}
				  		else
				  		{
							if (Controller.get().Mosys_isDirty())
			    				Toast.makeText(ActTaskManager.this, R.string.CLIENT_SYNC_NEEDED, Toast.LENGTH_SHORT).show();
			    	    	else
			    	    	{
			    			   doMomentWebServiceRequest(messageHandler,4, getTaskHandler().getActTaskSlot().getId(), true);	
			    	    	}			    	
				  		}  		
					}
					else if (id.equals("id:invoicereq")) // request cloud invoice
					{
						// "TRUE" is sent when the invoice was already printed, meaning the print
						// date is not 0. Otherwise null is sent.
						doMomentWebServiceRequest(messageHandler,14, getTaskHandler().getActTaskSlot().getId(),getTaskHandler().getActTaskSlot().getInvoicePrintDate()!=0L ? "TRUE" : null, true);	
					}
					else if (id.equals("id:invoicereqstorno")) // request cloud invoice storno
					{
						doMomentWebServiceRequest(messageHandler,16, getTaskHandler().getActTaskSlot().getId(), getTaskHandler().getActTaskSlot().getInvoicePrintDate()!=0L ? "TRUE" : null,  true);	
					}					
					else if (id.equals("id:invoiceprint")) // print invoice
					{
						// File existence is checked again at click time with the same
						// original/duplicate rule used when building the menu.
						if ((actSlot.getInvoicePrintDate()==0L	&& FileDataHandler.checkInvoiceExists(ActTaskManager.this, actSlot.getId()))
								|| FileDataHandler.checkDuplicateInvoiceExists(ActTaskManager.this, actSlot.getId()))
							checkInvoicePrinter(actSlot.getId());
					}					
					else if (id.equals("id:invoicefinish")) // finish printed invoice
					{
						handleTaskSlotAction(2,10,null);					
					}										
					else if (id.equals("id:report")) // show report pdfs
					{
						Bundle extras=new Bundle();
						extras.putSerializable("SINGLEGUID", taskHandler.getActTaskSlot().getId());
						handleReportRequest( extras,1,findViewById(R.id.LLTaskList));	
					}					
					else if (id.equals("id:reqreport")) // request cloud report
					{
						if (sharedPreferences.getBoolean("REPORT_NEED_PRINTERSHARE", true))
				  		{
				  			boolean needInstall=true;
					    	final PackageManager pm = getPackageManager();
					    	Intent intent=new Intent();
					    	intent.setPackage("com.dynamixsoftware.printershare");
					        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
					        for (ApplicationInfo packageInfo : packages) 
					        {
					            if(packageInfo.packageName.equals("com.dynamixsoftware.printershare")) 					            
					            {
					            	
					            	if (Controller.get().Mosys_isDirty())
					    				Toast.makeText(ActTaskManager.this, R.string.CLIENT_SYNC_NEEDED, Toast.LENGTH_SHORT).show();
					    	    	else
					    	    	{
					    			   doMomentWebServiceRequest(messageHandler,4, getTaskHandler().getActTaskSlot().getId(), true);	
					    	    	}
					    	    	needInstall=false;
					    	    	break;
					            }
					        }
					        if (needInstall)
					        {
								GeneralDialogs.AppNotInstalledDialog fragment=GeneralDialogs.AppNotInstalledDialog.newInstance();
								fragment.setStoreAppUri("http://play.google.com/store/apps/details?id=com.dynamixsoftware.printershare");
								fragment.show(getSupportFragmentManager(), "fragment_noapp");	
					        }				  			
				  		}
				  		else
				  		{
							if (Controller.get().Mosys_isDirty())
			    				Toast.makeText(ActTaskManager.this, R.string.CLIENT_SYNC_NEEDED, Toast.LENGTH_SHORT).show();
			    	    	else
			    	    	{
			    			   doMomentWebServiceRequest(messageHandler,4, getTaskHandler().getActTaskSlot().getId(), true);	
			    	    	}			    	
				  		}  							
					}
					else if (id.equals("id:moredet"))
					{
						showMoreTaskDetailsMenu();
					}

					// check shared menus
					handleTaskMoreDetailsActions(id);
					handleTaskEditMenuActions(id);				
				}
				catch (Exception exc)
				{
					exc.printStackTrace();
				}
			}
			});
		// Embedded bars are not shown here. The caller displays the returned bar.
		if (!embedded)
		        bar.show(view);
		((MomentApp)getApplication()).setCurrentQuickAction(bar);	
		return bar;
	}

}
