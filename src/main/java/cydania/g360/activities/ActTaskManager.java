package cydania.g360.activities;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.bluetooth.PrinterTask;
import cydania.g360.bluetooth.stariosdk.PrinterFunctions;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.task.TaskFilter;
import cydania.g360.data.task.TaskGroup;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.task.Tour;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.controls.IMyGestureListener;
import cydania.g360.gui.controls.WeekView;
import cydania.g360.gui.dialog.FileDialogHandler;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.gui.dialog.Time4TeamDialogHandler;
import cydania.g360.gui.navigation.NavigationItem;
import cydania.g360.gui.task.CalendarViewData;
import cydania.g360.gui.task.MonthCalendar;
import cydania.g360.gui.task.TaskGuiRenderer;
import cydania.g360.interfaces.IProjectActions;
import cydania.g360.listAdapters.TaskListAdapter;
import cydania.g360.listAdapters.TaskSlotExpandableAdapter;
import cydania.g360.logic.datahandler.FileDataHandler;
import cydania.g360.logic.datahandler.ProjectTimeHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.protocol.Protocol;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.FileHelper;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.dualClient.Controller;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ActTaskManager extends ActMoment
	implements IMyGestureListener, CalendarViewData,PickerDialogHandler.OnTextPickedListener
	   ,IProjectActions,ResourceDialogHandler.OnResourcePickedListener, 
	   TaskDialogHandler.IOnTaskSlotPlannedDatePickerListener, TaskDialogHandler.IOnTaskSlotHeaderClickListener,
	   FileDialogHandler.IOnFileActionListener {

	private static final String TAG = ActTaskManager.class.getSimpleName();
	private static final int FILTER_RESMODE_CUSTOMER = 1;
	private static final int FILTER_RESMODE_COSTRESOURCE = 2;
	private static final int EXTRAMODE_FLEXIBLE = 1;
	private static final int EXTRAMODE_FINISHED = 2;
	private static final int EXTRAMODE_SEARCH = 3;
	private static final int MODE_DAY = 1;
	private static final int MODE_WEEK = 2;
	private static final int MODE_CALENDAR = 3;
	private static final int MODE_GROUP = 4;
	private static final int MODE_TOUR = 5;
	private static final int MODE_INSPECTION = 11;
	private static final int MODE_LISTALL_LASTCHANGE = 9;
	private static final int MODE_LISTALL = 10;
	public static final int MODE_LISTALL_RECEIVED = 8;
	private int mode;
	private UUID tour_oid;
	private Date actTourDate;
	private boolean hasSearch;
	private String searchKey;
	private TaskFilter actFilter;
	private boolean actFilterAsc;
	private TaskGroup actGroup;
	private List<TaskGroup> actGroups;
	private int actScrollPosition;
	private List<TaskSlot> actSlots;
	private Tour actTour;
	private ArrayList<TaskSlot> clonedList;
	private ExpandableListView expandableListView;
	private TaskSlotExpandableAdapter expandableTasks;
	private List<TaskSlot> extraSlots;
	private int filterResourceMode;
	private boolean isFileImport;
	private boolean isImproperlyConfig;
	private boolean isRunningTaskMode;
	private boolean isFileRename;
	private FileDialogHandler fileHandler;
	private MonthCalendar monthCalendar;
	private List<Date> periodDates;
	private boolean pickRes4Project;
	private ProjectTimeHandler projectHandler;
	private TaskGuiRenderer taskGuiHandler;
	private TaskDataHandler taskHandler;
	private boolean taskListExpanded;
	private ListView taskListView;
	private TaskListAdapter tasks;
	private int viewMode;
	private boolean weekShowEarly;
	private boolean weekShowWE;
	private WeekView weekView;
	private int nrDocs;
	private boolean daySearch;
	private boolean isSubList;
	private boolean newDataForTours;
	private boolean doGoHome;
	private String videoImportPath;
	private Resource barCodeResult;
	private Bundle resultBundle;
	private int extraTaskMode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view mode and the camera file count are read before super.onCreate, so anything it
		// starts already sees them. nrDocs is the baseline that request 24 compares against.
		viewMode = PreferenceManager.getDefaultSharedPreferences(this).getInt("TASKLIST_VIEWMODE", 0);
		nrDocs = FileDataHandler.getNumCamFiles();
		isRunningTaskMode = PreferenceManager.getDefaultSharedPreferences(this)
			.getBoolean("TASK_HASRUNNING", true);

		// A "SHOWFINISHED" extra opens the tour view. An empty GUID as the tour id means no tour
		// is given, and the "DATE" extra (epoch milliseconds) then sets the day.
		if(getIntent().getExtras()!=null && getIntent().getExtras().getString("SHOWFINISHED")!=null){
			mode = MODE_TOUR;
			tour_oid = (UUID) getIntent().getExtras().getSerializable("SHOWFINISHED");
			if(tour_oid!=null && tour_oid.equals(EntityHelper.GUID_EMPTY)){
				actTourDate = new Date(getIntent().getExtras().getLong("DATE"));
			}
		}else if(PreferenceManager.getDefaultSharedPreferences(this)
			.getBoolean("TASK_INSPECTION_MODE", false)
				){
			mode = MODE_INSPECTION;
		}else{
			mode = PreferenceManager.getDefaultSharedPreferences(this)
					.getInt("TASK_DEFAULT_VIEW", MODE_DAY);
			// Only day, week and calendar (1 to 3) are accepted from this preference. Any larger
			// stored value falls back to the day view.
			if(mode>3) mode = MODE_DAY;
		}
		// The mode is chosen before super.onCreate runs, so anything it triggers sees the final
		// mode.
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onResume() {
		// The data is reloaded before super.onResume, and needReload is cleared so it reloads only
		// once per result.
		if (needReload) {
			initActivityData();
			needReload = false;
		}
		super.onResume();
		// These flags are one-shot. Each is cleared after use so the dialog does not reappear on
		// the next resume.
		if (isFileImport) {
			showFileImport();
			isFileImport = false;
		}else if (isImproperlyConfig) {
			showCamScannerConfigDialog();
			Toast.makeText(this, R.string.CAMSCAN_IMPORT_NOT_POSSIBLE, Toast.LENGTH_LONG).show();
			isImproperlyConfig = false;
		}
		if(!TextUtils.isEmpty(videoImportPath)){
			showVideoImport();
			videoImportPath = null;
		}
		if(barCodeResult!=null){
			// A bar code is handled here only once the task slots are loaded. Otherwise it stays
			// pending until message 4 reloads the view.
			if(taskHandler.getAllLoadedTaskSlots()!=null){
				handleBarCodeResult();
			}
		}
		
		if(resultBundle != null){
			// FORMS == 3 finishes a task slot with the returned resolution and comment. If no slot
			// is active, it is loaded by "TASKID" first. Any other result only marks new data.
			if(resultBundle.getInt("FORMS")==3){
				if(taskHandler.getActTaskSlot()==null){
					taskHandler.setActTaskSlot(DaoFactory.getInstance().createTaskSlotDao()
							.getSingleWithAllInfo((UUID)resultBundle.getSerializable("TASKID"), this));
				}
				handleTaskSlotAction(2,
						resultBundle.getInt("RESOLUTION", 0),resultBundle.getString("COMMENT"));
			}else{
				newData = true;
			}
			resultBundle = null;
		}
	}

	private void showCamScannerConfigDialog() {
		GeneralDialogs.InfoDialog dodialog;
		// Confirming opens CamScanner when it is installed. Otherwise nothing happens.
		dodialog = GeneralDialogs.InfoDialog.newInstance(new GeneralDialogs.IInfoListener() {	
			@Override
			public void onInfoDismissed() {
			}
			@Override
			public void onInfoConfirmed() {
				Intent launchIntent = getPackageManager().getLaunchIntentForPackage("com.intsig.camscanner");
				if (launchIntent != null) {
				    startActivity(launchIntent);//null pointer check in case package name was not found
				}
			}
		});
		dodialog.setHeaderText(getString(R.string.ATTENTION));  
		dodialog.setInfoText(getString(R.string.CAMSCAN_IMPORT_NOT_POSSIBLE));
		dodialog.setOkText(getString(R.string.open_cam_scanner));
		showDialogFragment(dodialog, "frag_config_info", true);
	}

	@Override
	// save state on screen rotation
	protected void onSaveInstanceState(Bundle oldInstanceState) {
		try {
			// Only the calendar and week modes are stored under "VIEWMODE". Other modes store
			// nothing.
			if (mode == MODE_CALENDAR) {
				oldInstanceState.putInt("VIEWMODE", MODE_CALENDAR);
			} else if (mode == MODE_WEEK) {
				oldInstanceState.putInt("VIEWMODE", MODE_WEEK);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onSaveInstanceState(oldInstanceState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			Bundle vExtras = null;
			if(data!=null){
				vExtras = data.getExtras();
			}
			if (vExtras != null) {
				newData = vExtras.getBoolean("NEWDATA");
			}
			// The result of request 15 is kept and handled in onResume, after any reload.
			if(requestCode==15){
				((MomentApp) getApplication()).setForegroundService(this, getText(R.string.Menu_TaskShowList).toString());
				if(vExtras!=null){
					resultBundle = vExtras;
				}
			}else if(requestCode==18){
				if(fileHandler!=null && fileHandler.getActFile()!=null){
					if(FileHelper.deleteFile(this, fileHandler.getActFile())){
						fileHandler.removeActFile();
					}
				}
			}else if(requestCode==1){
				// "POSBUNDLE" holds two comma-separated numbers. For example "48.2,16.37" gives
				// startNavigation(48.2, 16.37). Values that fail to parse land in the catch below
				// and are only logged.
				String posBundle = "";
				if(vExtras!=null){
					posBundle = vExtras.getString("POSBUNDLE");
				}
				if(!TextUtils.isEmpty(posBundle)){
					String[] splitBundle = posBundle.split(",");			
					this.startNavigation(Double.valueOf(splitBundle[0]), Double.valueOf(splitBundle[1]));
				}
			}else if(requestCode==24){
				// If the camera file count rose since the last check, the new file is imported.
				// Otherwise the scan is treated as a misconfiguration and the config dialog is
				// shown.
				int tmpDocs = FileDataHandler.getNumCamFiles();
				if(nrDocs<tmpDocs){
					nrDocs = tmpDocs;
					isFileImport = true;
				}else{
					isImproperlyConfig = true;
				}
			}else if(requestCode==43 && resultCode==RESULT_OK && data != null){
				videoImportPath = data.getStringExtra("VALUE");
			}
			// onResume reads this flag, so a result with "NEWDATA" reloads the data before the
			// view resumes.
			needReload = newData; // remember that we need to reload for new Data
		} catch (Exception e) {
			Logger.warning("Could not process activity result in "+this.getClass().getSimpleName(), e);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		showMenu(findViewById(R.id.LLABOptions));
		return true;
	}

	@Override
	public void onBackPressed() {

		// With "REDIRECT_TO_TASKVIEW" set, back ends the session instead of returning to the
		// overview.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"REDIRECT_TO_TASKVIEW", false)) {
			this.finish();
			((MomentApp) getApplication()).logout(this);
		} else {
			// In tour mode the caller gets a result. "ISEXIT" takes precedence over "NEWDATA", and
			// "NEWDATA" is set if either new-data flag is true.
			if(mode==MODE_TOUR){
			if (doGoHome) {
				Intent resultIntent = new Intent();
				resultIntent.putExtra("ISEXIT", true);
				setResult(RESULT_OK, resultIntent);
			}else if(newDataForTours || newData){
				Intent resultIntent = new Intent();
				resultIntent.putExtra("NEWDATA", true);
				setResult(RESULT_OK, resultIntent);
			}else{
				setResult(RESULT_OK);
			}
				finish();
			}else{
			Intent intent = new Intent(this, ActOverview.class);
			startActivity(intent);
			finish();
			}
		}
	}

	private void reloadView() {
		switch (mode) {
		case MODE_DAY:
			// The day view always resets the extra list mode and the sub-list state, and drops any
			// cached month calendar.
			if(extraTaskMode != 0) extraTaskMode = 0;
			isSubList = false;
			monthCalendar = null;
			showDayList(true, true);
			break;
		// The three list-all modes share one loader, which gets the mode itself.
		case MODE_LISTALL_RECEIVED:
		case MODE_LISTALL_LASTCHANGE:
		case MODE_LISTALL:
			showAllTasks(true, mode);
			break;
		case MODE_CALENDAR:
			monthCalendar = null;
			showCalendar(true);
			break;
		case MODE_WEEK:
			showWeek(true);
			break;
		case MODE_TOUR:
			showTourView();
			break;
		case MODE_INSPECTION:
			showInspectionView();
			break;
		}

	}

	@Override
	public Handler getHandler() {
		return messageHandler;
	}

	private final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Message 19 starts web service request 1. Message 1 starts request 3, but only while
			// the forms module is active (default true).
			if (msg.what == 19) {
				doMomentWebServiceRequest(this,
						1, null,
						false); 
			} else if (msg.what == 1) {
				if (PreferenceManager.getDefaultSharedPreferences(
						ActTaskManager.this).getBoolean(
						"MODULE_FORMS_ACTIVE", true))
					doMomentWebServiceRequest(this,
							3, null, false);
			} else if (msg.what == 22) {
				Toast.makeText(ActTaskManager.this, R.string.OVFORMS_NEWFORMS, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 4) {
				// Message 4 ends a load: it closes the wait dialog, rebuilds the current view and
				// then handles any pending bar code.
				hideWaitDialog();
				reloadView();
				if(barCodeResult!=null){
					handleBarCodeResult();
				}
			} else if (msg.what == 28){
				hideWaitDialog();
				handleReportRequest(msg.getData(), 1, 
						findViewById(R.id.LLTaskList));
				Toast.makeText(ActTaskManager.this, getCustomString(R.string.REPORT_REQUEST_OK), Toast.LENGTH_SHORT).show();
			} else if (msg.what == 29){
				hideWaitDialog();
				Toast.makeText(ActTaskManager.this, getCustomString(R.string.REPORT_REQUEST_NOK), Toast.LENGTH_SHORT).show();
			} else if (msg.what == 69){
				hideWaitDialog();
				Toast.makeText(ActTaskManager.this, getCustomString(R.string.INVOICE_RECEIVED), Toast.LENGTH_SHORT).show();
				if(msg.getData()!=null){
					UUID taskId = (UUID) msg.getData().getSerializable("TASKID");
					checkInvoicePrinter(taskId);
				}
			} else if (msg.what == 70){
				hideWaitDialog();
				String toastText = getCustomString(R.string.INVOICE_REQUEST_FAILED);
				if(msg.getData()!=null){
					toastText = toastText + "\n"+Protocol.getResponseTextForCode(
							msg.getData().getInt("RESOLUTION"), ActTaskManager.this);
				}else{
					toastText = toastText +"\n"+getCustomString(R.string.MENU_RETRY);
				}
				Toast.makeText(ActTaskManager.this,toastText, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 75){
				hideWaitDialog();
				int printerStatus = msg.arg1;
				if(printerStatus==PrinterFunctions.STATUS_ONLINE){

					Toast.makeText(ActTaskManager.this, getCustomString(R.string.PRINTER_CONNECTED),
							Toast.LENGTH_SHORT).show();
					// arg2 == 0 means print after connecting. The task id comes from the message
					// data, or else from the active task slot.
					if(msg.arg2==0){
						if(msg.getData()!=null){
							UUID taskId = (UUID) msg.getData().getSerializable("TASKID");
							printInvoice(taskId);
						}else if(taskHandler.getActTaskSlot() != null){
							printInvoice(taskHandler.getActTaskSlot().getId());
						}
					}
				}else{
					Toast.makeText(ActTaskManager.this, getCustomString(R.string.PRINTER_CONNECTION_FAILED)+
							" ("+PrinterTask.getPrintCodeString(printerStatus, ActTaskManager.this)+")", Toast.LENGTH_SHORT).show();
					if (msg.arg2 == 0) {
						// For a missing paper or an open cover, the connect options are not
						// offered because reconnecting would not help.
						if (printerStatus != PrinterFunctions.STATUS_PAPEREMPTY // skip if printer is out of paper or cover is open
								&& printerStatus != PrinterFunctions.STATUS_COVER_OPEN) {
							showPrinterConnectOptions(findViewById(R.id.LLTaskList));
						}
					}
				}
			} else if (msg.what == 72){
				hideWaitDialog();
				// msg.obj carries the print status as an int.
				if((int)msg.obj!=PrinterFunctions.STATUS_ONLINE){
					Toast.makeText(ActTaskManager.this, getCustomString(R.string.PRINT_FAILED) +
							" Code: "+PrinterTask.getPrintCodeString((int)msg.obj,
									ActTaskManager.this), Toast.LENGTH_SHORT).show();
								
				}else{
					Toast.makeText(ActTaskManager.this, getCustomString(R.string.INVOICE_PRINTED),
							Toast.LENGTH_SHORT).show();
					
					// The print date is stamped, saved and synced only on the first successful
					// print. The invoice files are deleted after every successful print.
					if(taskHandler.getActTaskSlot().getInvoicePrintDate()==0){
						taskHandler.getActTaskSlot().setInvoicePrintDate(Controller.get().clock_getCurrentTimeMillis());
						DaoFactory.getInstance().createTaskSlotDao().save(taskHandler.getActTaskSlot());
						doSync();
					}
					FileDataHandler.deleteInvoiceFiles(ActTaskManager.this, taskHandler.getActTaskSlot().getId());
				}
			} else if (msg.what == 34) {
				hideWaitDialog();
				handleResourceStateInfoCall(msg);
			} else if (msg.what == 35) {
				Logger.warning("OPEN STATE REQUEST FAILED!");
				// The auto-close dialog is shown only when the state service auto-close option is
				// on. Otherwise the failure is only logged.
				if(PreferenceManager.getDefaultSharedPreferences(ActTaskManager.this).getBoolean("TIME_RECORDING_STATESERVICE_AUTOCLOSE", false)){
					Time4TeamDialogHandler dodialog = Time4TeamDialogHandler.newInstance(
							144, ActTaskManager.this);
					dodialog.setMessageHandler(messageHandler);
					showDialogFragment(dodialog, "dialogerror");
				}
			}
		}
	};

	@Override
	protected void initGui(int layoutId) {
		// inflate the single parts and combine them in the main container
		setContentView(R.layout.time_header);
		LinearLayout timeHeader = (LinearLayout) findViewById(R.id.LLTimeHeader);
		// The time header stays in the layout but is hidden.
		timeHeader.setVisibility(View.GONE);
		LinearLayout header;
		if (mode == MODE_TOUR) {
			setContentView(R.layout.tour_header);
			header = (LinearLayout) findViewById(R.id.LLTourHeader);
		} else {
			setContentView(R.layout.header);
			header = (LinearLayout) findViewById(R.id.LLHeader);
		}
		setContentView(R.layout.task);
		LinearLayout taskList = (LinearLayout) findViewById(R.id.LLTaskList);
		setContentView(R.layout.layoutcontainer);
		LinearLayout mainBody = (LinearLayout) findViewById(R.id.LLMainBody);
		// The order of addView sets the order on screen: time header, header, task list.
		mainBody.addView(timeHeader);
		mainBody.addView(header);
		mainBody.addView(taskList);
		disableMomentActionBar();
	}

	@Override
	protected void initActivityData() {
		try {
			taskGuiHandler = new TaskGuiRenderer(this, this, getLayoutInflater());
			taskGuiHandler.setSubTaskClickListener(this);
			initTaskHandler();
			
			// These defaults are reset on every reload, so the filter order, sub-list and weekend
			// settings do not carry over.
			actFilterAsc = true;
			isSubList = false;
			weekShowWE = true;

			if (isCalendarWeekView()) {
				initWeekView(taskHandler.getDate());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The time header update is in its own try so it still runs when the task setup above
		// fails.
		try {
			initTimeHeader(); // update time
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNavigationDrawerInit() {
		super.setNavigationClickView(findViewById(R.id.TaskHeaderButtonMenu));
	}

	@Override
	protected void onDrawerLayoutNavigationInit(NavigationItem currentItem) {
		currentItem.addItem(new NavigationItem(getString(R.string.Menu_Overview), "id:back",
				1, R.drawable.ic_arrow_left_bold_circle_blue_36dp));
		// The switch items leave out the view that is already shown.
		if(mode != MODE_DAY)
			currentItem.addItem(new NavigationItem(getString(R.string.TASK_VIEW_DAY), "id:day",
				1, R.drawable.ic_numeric_1_box_blue_36dp));
		if(mode != MODE_WEEK)
			currentItem.addItem(new NavigationItem(getString(R.string.TASK_VIEW_WEEK), "id:week",
				1, R.drawable.ic_numeric_7_box_blue_36dp));
		if(mode != MODE_CALENDAR)
			currentItem.addItem(new NavigationItem(getString(R.string.TASK_VIEW_MONTH), "id:month",
					1, R.drawable.ic_calendar_today_blue_36dp));
		if(PreferenceManager.getDefaultSharedPreferences(this)
			.getBoolean("MODULE_POOL_ACTIVE", false)){
				currentItem.addItem(new NavigationItem(getString(R.string.MENU_POOL), "id:pool",
					1, R.drawable.ic_calendar_plus_blue_36dp));
		}
	}
	
	@Override
	protected void onDrawerLayoutCustomNavigationGroup(List<NavigationItem> items) {
		if(PreferenceManager.getDefaultSharedPreferences(this)
			.getBoolean("FORMS_ADD2HEADER", false)) {
				NavigationItem group = new NavigationItem(getCustomString( R.string.OVFORMS), "", 
					1, 0);
				group.addItem(new NavigationItem (getString(R.string.MENU_NEW), "id:new",
					1, R.drawable.ic_calendar_plus_blue_36dp));
				group.addItem(new NavigationItem (getString(R.string.OVFORMS_OPEN), "id:edit",
					1, R.drawable.ic_clipboard_text_blue_36dp));
				group.addItem(new NavigationItem (getString(R.string.OVFORMS_GROUPFINISHED), "id:finish",
					1, R.drawable.ic_file_check_blue_36dp));
				items.add(group);
			}
	}

}
