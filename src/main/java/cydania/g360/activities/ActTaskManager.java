/*
 * Shows the user's task slots in several views and drives each slot through its lifecycle: start,
 * pause, finish, cancel, reset, reopen and delete. The views are a grouped day list, a week list
 * or grid, a month calendar, a tour list, an inspection tree and the all-task lists. onCreate
 * settles the `mode` field from intent extras and preferences before super.onCreate runs.
 * initActivityData then builds a TaskDataHandler that loads slots on a background executor, and
 * reloadView redraws whichever show* method matches `mode`. Row clicks make the tapped slot the
 * handler's current slot and open showTaskMenu, whose quick actions end in handleTaskSlotAction;
 * that method saves the new state, writes history, syncs and redraws. Results from forms, the
 * scanner, video capture and maps arrive in onActivityResult as flags and extras that onResume
 * then acts on.
 */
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
import cydania.g360.db.daos.TaskSlotDao;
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
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import cydania.g360.data.resources.ResourceGuiRenderer;
import cydania.g360.logic.datahandler.FilterHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.DateHelpers;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.Button;
import cydania.g360.data.resources.ResourceDescription;
import cydania.g360.data.resources.ResourceGroup;
import cydania.g360.data.task.TaskDescription;
import cydania.g360.util.CollectionHelper;
import cydania.g360.util.PreferenceHelper;
import android.content.res.Resources;
import android.graphics.RectF;
import cydania.g360.data.absence.Absence;
import cydania.g360.data.absence.Holiday;
import cydania.g360.data.task.FilterReference;
import cydania.g360.gui.controls.WeekViewEvent;
import cydania.g360.listAdapters.TaskGroupListAdapter;
import cydania.g360.listAdapters.TaskWeekAdapter;
import cydania.g360.logic.datahandler.AbsenceDataHandler;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import android.graphics.Typeface;
import cydania.g360.gui.task.CalendarAdapter;
import cydania.g360.listAdapters.TaskExpandableAdapter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.task.TaskResolution;
import cydania.g360.gui.dialog.FormDialogHandler;
import cydania.g360.logic.datahandler.FormDataHandler;
import java.io.File;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import cydania.g360.bluetooth.BluetoothService;
import cydania.g360.data.state.ResourceStateInfo;
import cydania.g360.data.task.TaskSlotStateHistory;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.analytics.AnalyticsEvent;
import cydania.g360.data.forms.FormDescription;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.data.resources.EntityBlobContent;
import cydania.g360.data.task.TaskComment;
import cydania.g360.protocol.Constants;
import java.io.ByteArrayOutputStream;
import android.Manifest;
import android.content.ActivityNotFoundException;
import android.os.Build;
import android.text.format.DateUtils;
import androidx.core.content.FileProvider;
import cydania.g360.config.MomentConfig;
import cydania.g360.data.project.ProjectTimeEntry;
import cydania.g360.gui.TimesGuiHandler;
import cydania.g360.util.PermissionHelper;
import cydania.g360.util.PermissionInfoRequestHelper;
import android.widget.ArrayAdapter;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.state.MState;
import cydania.g360.data.task.Task;
import cydania.g360.cydania.ActCydania;
import cydania.g360.cydania.logic.GeoDataHandler;

public class ActTaskManager extends ActMoment
	implements IMyGestureListener, CalendarViewData,PickerDialogHandler.OnTextPickedListener
	   ,IProjectActions,ResourceDialogHandler.OnResourcePickedListener, 
	   TaskDialogHandler.IOnTaskSlotPlannedDatePickerListener, TaskDialogHandler.IOnTaskSlotHeaderClickListener,
	   FileDialogHandler.IOnFileActionListener {

	/**
	 * Tag for android.util.Log output, taken from the simple class name so it matches the
	 * activity.
	 */
	private static final String TAG = ActTaskManager.class.getSimpleName();
	/**
	 * Values meant for filterResourceMode; the methods that use that field compare it against the
	 * plain literals 1 (customer filter) and 2 (cost resource filter).
	 */
	private static final int FILTER_RESMODE_CUSTOMER = 1;
	private static final int FILTER_RESMODE_COSTRESOURCE = 2;
	/**
	 * Names for the values of extraTaskMode: 1 lists unscheduled slots, 2 finished slots, 3 search
	 * results, and 0 (no constant) is the normal list.
	 */
	private static final int EXTRAMODE_FLEXIBLE = 1;
	private static final int EXTRAMODE_FINISHED = 2;
	private static final int EXTRAMODE_SEARCH = 3;
	/**
	 * View modes stored in `mode`; reloadView switches on them, while most other methods compare
	 * `mode` against the bare numbers (1 day, 2 week, 3 month, 4 groups, 5 tour, 8/9/10 all-task
	 * lists, 11 inspection).
	 */
	private static final int MODE_DAY = 1;
	private static final int MODE_WEEK = 2;
	private static final int MODE_CALENDAR = 3;
	private static final int MODE_GROUP = 4;
	private static final int MODE_TOUR = 5;
	private static final int MODE_INSPECTION = 11;
	private static final int MODE_LISTALL_LASTCHANGE = 9;
	private static final int MODE_LISTALL = 10;
	/**
	 * The only public mode constant; showAllTasks with 8 sorts the list by a history entry of the
	 * slots.
	 */
	public static final int MODE_LISTALL_RECEIVED = 8;
	/**
	 * Current view; every show* method overwrites it, so a later reloadView redraws the view that
	 * was shown last.
	 */
	private int mode;
	/**
	 * Tour whose slots are listed in tour mode; EntityHelper.GUID_EMPTY means no stored tour, and
	 * the day in actTourDate is used instead.
	 */
	private UUID tour_oid;
	/**
	 * Day used for a tour without id, read from the DATE extra in onCreate and passed to the data
	 * handler and list adapter.
	 */
	private Date actTourDate;
	/**
	 * Set once a text search has been applied, so the search button then offers a menu (search
	 * again or remove) instead of the picker straight away.
	 */
	private boolean hasSearch;
	private String searchKey;
	/**
	 * Sort or group filter last applied by sortAllListElements or groupAllTasks; null means the
	 * handler's default order.
	 */
	private TaskFilter actFilter;
	/**
	 * Sort direction shown by the list header arrows; toggled by sortAllListElements and reset to
	 * true on day changes.
	 */
	private boolean actFilterAsc;
	private TaskGroup actGroup;
	/**
	 * Groups shown in group mode; a row position indexes this list when a group is opened.
	 */
	private List<TaskGroup> actGroups;
	private int actScrollPosition;
	/**
	 * Slots backing the visible list; click listeners index it by row position, and a search
	 * replaces it with the matching subset.
	 */
	private List<TaskSlot> actSlots;
	private Tour actTour;
	/**
	 * Unfiltered copy of the list taken at load time; text searches always scan this copy, so a
	 * second search does not narrow the result of the first.
	 */
	private ArrayList<TaskSlot> clonedList;
	private ExpandableListView expandableListView;
	private TaskSlotExpandableAdapter expandableTasks;
	/**
	 * Slots hidden behind the FINISHED and NOFIXED summary rows of showDayListOld, swapped into
	 * actSlots when such a row is tapped.
	 */
	private List<TaskSlot> extraSlots;
	/**
	 * Which resource filter the picker is choosing for: 1 sets the customer filter, 2 the cost
	 * resource filter; onResourcePicked reads it.
	 */
	private int filterResourceMode;
	/**
	 * Set by onActivityResult when the scanner produced new files; onResume opens the import
	 * dialog and clears it.
	 */
	private boolean isFileImport;
	/**
	 * Set when the scanner returned without a new file; onResume then shows the configuration
	 * dialog and clears it.
	 */
	private boolean isImproperlyConfig;
	/**
	 * Read from TASK_HASRUNNING; when false, tasks are never started and the state menu offers
	 * only finish, remove and forms.
	 */
	private boolean isRunningTaskMode;
	/**
	 * Gates onTextPicked: only while true does a picked text rename the newest scanner file.
	 */
	private boolean isFileRename;
	private FileDialogHandler fileHandler;
	private MonthCalendar monthCalendar;
	private List<Date> periodDates;
	/**
	 * Set by checkRes4Task so that onResourcePicked hands the picked resources to the project time
	 * dialog instead of treating them as a filter.
	 */
	private boolean pickRes4Project;
	/**
	 * Created anew for each task menu when project time booking is on, then reused by the booking
	 * actions of that menu.
	 */
	private ProjectTimeHandler projectHandler;
	private TaskGuiRenderer taskGuiHandler;
	private TaskDataHandler taskHandler;
	/**
	 * Whether day-list groups are drawn expanded; toggled by the chevron in the white list header
	 * and forced to true by initTaskHandler.
	 */
	private boolean taskListExpanded;
	private ListView taskListView;
	private TaskListAdapter tasks;
	/**
	 * Layout variant from the TASKLIST_VIEWMODE preference, passed to the list adapters;
	 * showDayListOld also uses it to choose which slots to fold away.
	 */
	private int viewMode;
	/**
	 * When true the week grid starts at hour 0 instead of 7.
	 */
	private boolean weekShowEarly;
	/**
	 * When true the week grid shows 7 days instead of 5.
	 */
	private boolean weekShowWE;
	private WeekView weekView;
	/**
	 * Number of scanner files counted before the scanner app was launched; onActivityResult
	 * compares it with the count afterwards to detect a new scan.
	 */
	private int nrDocs;
	private boolean daySearch;
	private boolean isSubList;
	/**
	 * Set after any state change in this screen; when leaving tour mode it makes onBackPressed
	 * report NEWDATA to the caller.
	 */
	private boolean newDataForTours;
	/**
	 * Set by back2Home so that onBackPressed returns ISEXIT from tour mode.
	 */
	private boolean doGoHome;
	/**
	 * Path of a recorded video returned by the capture activity; onResume opens the video import
	 * and clears it.
	 */
	private String videoImportPath;
	/**
	 * Resource matched by a scanned barcode, waiting until slots are loaded; handleBarCodeResult
	 * consumes and clears it.
	 */
	private Resource barCodeResult;
	/**
	 * Extras from the forms activity, kept until onResume because the slot action they trigger
	 * must run on a resumed activity.
	 */
	private Bundle resultBundle;
	/**
	 * Sub-list state of the day list (see the EXTRAMODE constants); most view changes reset it to
	 * 0.
	 */
	private int extraTaskMode = 0;
	/**
	 * Kept so initListHeader can detach the previous watcher before attaching a new one; otherwise
	 * each redraw would add another watcher and each keystroke would run the search several times.
	 */
	private TextWatcher dayListSearchWatcher;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// List layout variant; 0 when the preference was never set.
		viewMode = PreferenceManager.getDefaultSharedPreferences(this).getInt("TASKLIST_VIEWMODE", 0);
		// Baseline scanner file count, so a scan started later can be detected by comparing
		// counts.
		nrDocs = FileDataHandler.getNumCamFiles();
		// Default true, so tasks can be started unless the preference turns this off.
		isRunningTaskMode = PreferenceManager.getDefaultSharedPreferences(this)
			.getBoolean("TASK_HASRUNNING", true);

		// A SHOWFINISHED extra carries a tour id and always forces tour mode, whatever the
		// preferences say.
		if(getIntent().getExtras()!=null && getIntent().getExtras().get("SHOWFINISHED")!=null){
			mode = MODE_TOUR;
			tour_oid = (UUID) getIntent().getExtras().getSerializable("SHOWFINISHED");
			// The empty GUID stands for a tour built from one day, so that day comes from the DATE
			// extra as milliseconds.
			if(tour_oid!=null && tour_oid.equals(EntityHelper.GUID_EMPTY)){
				actTourDate = new Date(getIntent().getExtras().getLong("DATE"));
			}
		}else if(PreferenceManager.getDefaultSharedPreferences(this)
			.getBoolean("TASK_INSPECTION_MODE", false)
				){
			mode = MODE_INSPECTION;
		}else{
			// Stored default view; any value above 3 falls back to the day list, e.g. a stored 5
			// becomes 1, so only day, week and month can be start views.
			mode = PreferenceManager.getDefaultSharedPreferences(this)
					.getInt("TASK_DEFAULT_VIEW", MODE_DAY);
			if(mode>3) mode = MODE_DAY;
		}
		// Runs after mode is settled, since the layout and drawer setup read it.
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void onResume() {
		// onActivityResult only records that a reload is needed; the data is rebuilt here, before
		// super.onResume, so the resumed screen shows the new data.
		if (needReload) {
			initActivityData();
			needReload = false;
		}
		super.onResume();
		// A new scanner file was found: open the import dialog for it.
		if (isFileImport) {
			showFileImport();
			isFileImport = false;
		}else if (isImproperlyConfig) {
			showCamScannerConfigDialog();
			Toast.makeText(this, R.string.CAMSCAN_IMPORT_NOT_POSSIBLE, Toast.LENGTH_LONG).show();
			isImproperlyConfig = false;
		}
		// A recorded video path arrived from the capture activity; offer it for import once, then
		// clear it.
		if(!TextUtils.isEmpty(videoImportPath)){
			showVideoImport();
			videoImportPath = null;
		}
		// A scanned barcode is handled only when slots are already loaded; otherwise the
		// load-complete branch of messageHandler picks it up.
		if(barCodeResult!=null){
			if(taskHandler.getAllLoadedTaskSlots()!=null){
				handleBarCodeResult();
			}
		}
		
		// Extras kept from request 15 (the forms activity) are acted on once and then dropped.
		if(resultBundle != null){
			// FORMS == 3 means the form activity asks to finish the task; if the current slot was
			// lost while away, it is reloaded from the database by the TASKID extra.
			if(resultBundle.getInt("FORMS")==3){
				if(taskHandler.getActTaskSlot()==null){
					taskHandler.setActTaskSlot(DaoFactory.getInstance().createTaskSlotDao()
							.getSingleWithAllInfo((UUID)resultBundle.getSerializable("TASKID"), this));
				}
				// Finishes the slot (action 2) with the resolution and comment chosen in the form
				// activity; the resolution defaults to 0.
				handleTaskSlotAction(2,
						resultBundle.getInt("RESOLUTION", 0),resultBundle.getString("COMMENT"));
			}else{
				// Any other form result only marks the data as changed.
				newData = true;
			}
			resultBundle = null;
		}
	}

	/**
	 * Tells the user the scan could not be imported and offers to open the scanner app; confirming
	 * launches it through its launcher intent, and nothing happens if the package is not
	 * installed.
	 */
	private void showCamScannerConfigDialog() {
		GeneralDialogs.InfoDialog dodialog;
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
		// Only the month and week views are stored under VIEWMODE; other modes save nothing extra.
		try {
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
		// The base class handles the result first; the cases below add to its handling.
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Data and extras may both be null when the started activity was cancelled.
			Bundle vExtras = null;
			if(data!=null){
				vExtras = data.getExtras();
			}
			if (vExtras != null) {
				// NEWDATA is OR-ed in, so a result without the flag never clears an earlier
				// change.
				newData = newData || vExtras.getBoolean("NEWDATA");
			}
			// Request 15 comes from showForm and showFormRecording; the foreground service is
			// restored and the extras are kept for onResume.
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
				String posBundle = "";
				if(vExtras!=null){
					posBundle = vExtras.getString("POSBUNDLE");
				}
				if(!TextUtils.isEmpty(posBundle)){
					String[] splitBundle = posBundle.split(",");			
					this.startNavigation(Double.valueOf(splitBundle[0]), Double.valueOf(splitBundle[1]));
				}
			}else if(requestCode==24){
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
			// Moves the change flag into needReload so onResume rebuilds the data.
			needReload = newData; // remember that we need to reload for new Data
		} catch (Exception e) {
			Logger.warning("Could not process activity result in "+this.getClass().getSimpleName(), e);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shows the custom options menu anchored to the action bar's options area, and still
		// reports true so the system menu also opens.
		showMenu(findViewById(R.id.LLABOptions));
		return true;
	}

	@Override
	public void onBackPressed() {

		// With REDIRECT_TO_TASKVIEW this screen acts as the app's home, so back closes it and logs
		// out.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"REDIRECT_TO_TASKVIEW", false)) {
			this.finish();
			((MomentApp) getApplication()).logout(this);
		} else {
			// In tour mode the caller gets a result: ISEXIT after back2Home, NEWDATA after a
			// change, otherwise a plain RESULT_OK.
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
			// Outside tour mode back always goes to the overview screen and closes this one.
			Intent intent = new Intent(this, ActOverview.class);
			startActivity(intent);
			finish();
			}
		}
	}

	private void reloadView() {
		// Redraws the view for the current mode from already loaded data, without starting a new
		// load.
		switch (mode) {
		case MODE_DAY:
			// Returning to the day list always leaves any sub-list and drops the month calendar,
			// so it is rebuilt when next shown.
			if(extraTaskMode != 0) extraTaskMode = 0;
			isSubList = false;
			monthCalendar = null;
			showDayList(true, true);
			break;
		case MODE_LISTALL_RECEIVED:
		case MODE_LISTALL_LASTCHANGE:
		case MODE_LISTALL:
			showAllTasks(true, mode);
			break;
		case MODE_CALENDAR:
			// The calendar is dropped and rebuilt from scratch.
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
		// Exposes the handler so code outside this class can post messages that update this
		// screen.
		return messageHandler;
	}

	/**
	 * Receives results on the UI thread and dispatches on msg.what; most branches first hide the
	 * wait dialog that the request showed.
	 */
	private final Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Code 19 starts web service request 1 with this handler as callback.
			if (msg.what == 19) {
				doMomentWebServiceRequest(this,
						1, null,
						false); 
			} else if (msg.what == 1) {
				// Code 1 starts web service request 3, but only while the forms module is active
				// (default true).
				if (PreferenceManager.getDefaultSharedPreferences(
						ActTaskManager.this).getBoolean(
						"MODULE_FORMS_ACTIVE", true))
					doMomentWebServiceRequest(this,
							3, null, false);
			} else if (msg.what == 22) {
				Toast.makeText(ActTaskManager.this, R.string.OVFORMS_NEWFORMS, Toast.LENGTH_SHORT).show();
			} else if (msg.what == 4) {
				hideWaitDialog();
				reloadView();
				if(barCodeResult!=null){
					handleBarCodeResult();
				}
			} else if (msg.what == 28){
				// Code 28 opens the report handling with the data carried by the message and
				// confirms the request.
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
				// Code 70 reports a failed invoice request, adding the protocol text for
				// RESOLUTION when data came with it or a retry hint when not.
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
				// Code 75 carries a printer status in arg1; arg2 == 0 asks to continue printing
				// once the printer is online.
				hideWaitDialog();
				int printerStatus = msg.arg1;
				if(printerStatus==PrinterFunctions.STATUS_ONLINE){

					Toast.makeText(ActTaskManager.this, getCustomString(R.string.PRINTER_CONNECTED),
							Toast.LENGTH_SHORT).show();
					// The slot id comes from the message when present, otherwise from the current
					// slot.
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
						// For paper-out or cover-open the user must fix the printer, so connection
						// options are only offered for other errors.
						if (printerStatus != PrinterFunctions.STATUS_PAPEREMPTY // skip if printer is out of paper or cover is open
								&& printerStatus != PrinterFunctions.STATUS_COVER_OPEN) {
							showPrinterConnectOptions(findViewById(R.id.LLTaskList));
						}
					}
				}
			} else if (msg.what == 72){
				// Code 72 carries the print result as an Integer in obj.
				hideWaitDialog();
				if((int)msg.obj!=PrinterFunctions.STATUS_ONLINE){
					Toast.makeText(ActTaskManager.this, getCustomString(R.string.PRINT_FAILED) +
							" Code: "+PrinterTask.getPrintCodeString((int)msg.obj,
									ActTaskManager.this), Toast.LENGTH_SHORT).show();
								
				}else{
					Toast.makeText(ActTaskManager.this, getCustomString(R.string.INVOICE_PRINTED),
							Toast.LENGTH_SHORT).show();
					
					// Only the first successful print stamps the print date, saves the slot and
					// syncs; reprints leave the date unchanged.
					if(taskHandler.getActTaskSlot().getInvoicePrintDate()==0){
						taskHandler.getActTaskSlot().setInvoicePrintDate(Controller.get().clock_getCurrentTimeMillis());
						DaoFactory.getInstance().createTaskSlotDao().save(taskHandler.getActTaskSlot());
						doSync();
					}
					// The local invoice files of the slot are deleted after every successful
					// print.
					FileDataHandler.deleteInvoiceFiles(ActTaskManager.this, taskHandler.getActTaskSlot().getId());
				}
			} else if (msg.what == 34) {
				// Code 34 passes the resource state reply to the base class handling.
				hideWaitDialog();
				handleResourceStateInfoCall(msg);
			} else if (msg.what == 35) {
				// Code 35 is a failed state request; with the auto-close preference it opens
				// dialog 144 wired to this handler.
				Logger.warning("OPEN STATE REQUEST FAILED!");
				if(PreferenceManager.getDefaultSharedPreferences(ActTaskManager.this).getBoolean("TIME_RECORDING_STATESERVICE_AUTOCLOSE", false)){
					Time4TeamDialogHandler dodialog = Time4TeamDialogHandler.newInstance(
							144, ActTaskManager.this);
					dodialog.setMessageHandler(messageHandler);
					showDialogFragment(dodialog, "dialogerror");
				}
			}
		}
	};

	/**
	 * Builds the screen from several layouts: each setContentView replaces the window content,
	 * which detaches the views of the previous layout, so the roots kept from each step can be
	 * added to LLMainBody at the end.
	 */
	@Override
	protected void initGui(int layoutId) {
		// inflate the single parts and combine them in the main container
		setContentView(R.layout.time_header);
		LinearLayout timeHeader = (LinearLayout) findViewById(R.id.LLTimeHeader);
		// The time header is part of the container but starts hidden.
		timeHeader.setVisibility(View.GONE);
		LinearLayout header;
		// Tour mode uses its own header layout; all other modes use the default header.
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
		mainBody.addView(timeHeader);
		mainBody.addView(header);
		mainBody.addView(taskList);
		disableMomentActionBar();
	}

	@Override
	protected void initActivityData() {
		// Rebuilds the renderer and data handler, resets the sort direction, sub-list and weekend
		// flags, and prepares the week grid when the screen uses it.
		try {
			// The renderer draws slot rows and reports sub-task clicks back to this activity.
			taskGuiHandler = new TaskGuiRenderer(this, this, getLayoutInflater());
			taskGuiHandler.setSubTaskClickListener(this);
			// Starts a new slot load unless one is still running.
			initTaskHandler();
			
			actFilterAsc = true;
			isSubList = false;
			weekShowWE = true;

			// The week grid exists only on large screens or in landscape; isCalendarWeekView
			// decides.
			if (isCalendarWeekView()) {
				initWeekView(taskHandler.getDate());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The time header has its own try block so it is updated even when the task setup above
		// failed.
		try {
			initTimeHeader(); // update time
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onNavigationDrawerInit() {
		// The header menu button opens the navigation drawer.
		super.setNavigationClickView(findViewById(R.id.TaskHeaderButtonMenu));
	}

	@Override
	protected void onDrawerLayoutNavigationInit(NavigationItem currentItem) {
		// Back to overview is always offered; the view switches below leave out the view already
		// shown.
		currentItem.addItem(new NavigationItem(getString(R.string.Menu_Overview), "id:back",
				1, R.drawable.ic_arrow_left_bold_circle_blue_36dp));
		if(mode != MODE_DAY)
			currentItem.addItem(new NavigationItem(getString(R.string.TASK_VIEW_DAY), "id:day",
				1, R.drawable.ic_numeric_1_box_blue_36dp));
		if(mode != MODE_WEEK)
			currentItem.addItem(new NavigationItem(getString(R.string.TASK_VIEW_WEEK), "id:week",
				1, R.drawable.ic_numeric_7_box_blue_36dp));
		if(mode != MODE_CALENDAR)
			currentItem.addItem(new NavigationItem(getString(R.string.TASK_VIEW_MONTH), "id:month",
					1, R.drawable.ic_calendar_today_blue_36dp));
		// The pool entry appears only when the pool module is enabled.
		if(PreferenceManager.getDefaultSharedPreferences(this)
			.getBoolean("MODULE_POOL_ACTIVE", false)){
				currentItem.addItem(new NavigationItem(getString(R.string.MENU_POOL), "id:pool",
					1, R.drawable.ic_calendar_plus_blue_36dp));
		}
	}
	
	@Override
	protected void onDrawerLayoutCustomNavigationGroup(List<NavigationItem> items) {
		// With FORMS_ADD2HEADER a forms group is added whose three entries open the forms screen
		// in modes 0, 1 and 2 (new, open, finished).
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


	@Override
	protected void onDrawerLayoutOptionsInit(NavigationItem resourceItem) {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		// && binds tighter than ||, so this reads TASK_ALLOWFILTER || (TASK_FILTER_TASK_TYP &&
		// more than one task description); with the default true for the first preference the
		// filter entry usually appears.
		if (sp.getBoolean("TASK_ALLOWFILTER", true)
				|| sp.getBoolean("TASK_FILTER_TASK_TYP", false)
				&& ((MomentApp) getApplication()).getTaskDescriptions().size() > 1) {
			NavigationItem item = new NavigationItem(getString(R.string.TFilter_Filter), "id:filter",
					1, R.drawable.ic_filter_blue_36dp);
			resourceItem.addItem(item);
		}

		super.onDrawerLayoutOptionsInit(resourceItem);
	}

	@Override
	protected void onNavigationItemClicked(NavigationItem item) {
		String id = item.getId();
		// Day and week switch back to today's date; month keeps the current date and reuses a
		// loaded month period.
		if (id.equals("id:day") && mode != 1) {
			getTaskHandler().setDate(new Date(Controller.get().clock_getCurrentTimeMillis()));
			mode = 1;
			showDayList(true, true);
		} else if (id.equals("id:week") && mode != 2) {
			getTaskHandler().setDate(new Date(Controller.get().clock_getCurrentTimeMillis()));
			showWeek(true);
		} else if (id.equals("id:month") && mode != 3) {
			showCalendar(false);
		} else if (id.equals("id:pool")) {
			// The pool activity is started for result with request 19.
			Intent intent = new Intent(this, ActTaskPool.class);
			intent.putExtra("TASKID", true);
			startActivityForResult(intent, 19);
		} else if (item.getId().equals("id:back")) {
			onBackPressed();
		} else if (item.getId().equals("id:new")) {
			showFormRecording(0);
		} else if (item.getId().equals("id:edit")) {
			showFormRecording(1);
		} else if (item.getId().equals("id:finish")) {
			showFormRecording(2);
		} else if (item.getId().equals("id:filter")) {
			showTaskFilterMenu(findViewById(R.id.LLHeader));
		} else {
			super.onNavigationItemClicked(item);
		}
	}

	@Override
	public void back2Home() {
		// Flags the exit so onBackPressed returns ISEXIT to the caller in tour mode.
		doGoHome = true;
		onBackPressed();
	}

	@SuppressWarnings("deprecation")
	private void initHeader(boolean btnLeft, boolean btnRight, String header1, String header2) {
		if (mode == 5) {

			// Tour counts: status 1 or 3 is pending, 2 or 5 is finished; e.g. 6 slots with 2
			// pending and 1 finished show 6 total and 1 finished.
			int allSlots = actSlots.size();
			int pendingSlots = 0;
			int finishedSlots = 0;
			for (TaskSlot taskSlot : actSlots) {
				if (taskSlot.getClientStatus() == 1
						|| taskSlot.getClientStatus() == 3) {
					pendingSlots++;
				} else if (taskSlot.getClientStatus() == 2
						|| taskSlot.getClientStatus() == 5) {
					finishedSlots++;
				}
			}

			((TextView) findViewById(R.id.TourHeaderStateText1)).setText(String.valueOf(allSlots));

			((TextView) findViewById(R.id.TourHeaderStateText3)).setText(String.valueOf(finishedSlots));

			if (finishedSlots > 0) {
				((TextView) findViewById(R.id.TourHeaderStateText3)).setTextAppearance(this, R.style.myTextViewStyleDarkBold);
			} else {
				((TextView) findViewById(R.id.TourHeaderStateText3)).setTextAppearance(this, R.style.myTextViewStyleDark);
			}

			// Pending slots are shown with a play icon only when several tasks may run at once.
			if (pendingSlots > 0) {
				if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_MULTIPLE_RUN", true)) {
					findViewById(R.id.TourHeaderStateInfoText).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.TourHeaderStateInfoText)).setText(String.valueOf(pendingSlots));
					((TextView) findViewById(R.id.TourHeaderStateInfoText)).setTextAppearance(this, R.style.myTextViewStyleDarkBold);
					((TextView) findViewById(R.id.TourHeaderStateInfoText))
							.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_circle_blue_24dp, 0, 0, 0);
				} else {
					findViewById(R.id.TourHeaderStateInfoText).setVisibility(View.GONE);
				}
			} else if (finishedSlots == allSlots) {
				findViewById(R.id.TourHeaderStateInfoText).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.TourHeaderStateInfoText)).setText(getCustomString(R.string.HISTORY_SLOTFINISHED));
				((TextView) findViewById(R.id.TourHeaderStateInfoText)).setTextAppearance(this, R.style.myTextViewStyleBold);
				((TextView) findViewById(R.id.TourHeaderStateInfoText))
						.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
				findViewById(R.id.TourHeaderStateInfoText).setBackgroundResource(R.drawable.bg_greendark_round);
			} else {
				findViewById(R.id.TourHeaderStateInfoText).setVisibility(View.GONE);
			}

			// A stored tour shows its key and optional description; a day tour shows the date
			// instead.
			if (actTour != null) {
				((TextView) findViewById(R.id.TourHeaderMainText)).setText(actTour.getForeign_key());
				if (actTour.getDescription() == null || actTour.getDescription().equals("")) {
					findViewById(R.id.TourHeaderSubText).setVisibility(View.GONE);
				} else {
					((TextView) findViewById(R.id.TourHeaderSubText)).setText("(" + actTour.getDescription() + ")");
					findViewById(R.id.TourHeaderSubText).setVisibility(View.VISIBLE);
				}
			} else {
				((TextView) findViewById(R.id.TourHeaderMainText)).setText(DateHelpers.getDateFromTime(taskHandler.getDate()
						.getTime(), 2, this));
				findViewById(R.id.TourHeaderSubText).setVisibility(View.GONE);
			}

			// The map button needs maps enabled, maps support, and either a stored tour or at
			// least one slot with an address on the day; a stored tour opens map mode 1, a day
			// tour mode 3.
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("GENERAL_MAP_ENABLED", true)
					&& (actTour != null || (actTour == null && taskHandler.getAllTaskWithAddressForCurrentDate().size() > 0))
					&& MomentApp.checkMapsSupport(this)) {
				findViewById(R.id.LLTourHeaderRight).setVisibility(View.VISIBLE);

				findViewById(R.id.TourHeaderButton).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (actTour != null) {
							showMap(1, null);
						} else {
							showMap(3, null);
						}
					}
				});
			} else {
				findViewById(R.id.TourHeaderButton).setVisibility(View.GONE);
			}
		} else {
			// default Header

			findViewById(R.id.LLHeader).setVisibility(View.VISIBLE);
			// The day header starts gone: only this default header fills it, the tour header
			// leaves it out.
			findViewById(R.id.LLHeaderMain).setVisibility(View.VISIBLE);

			// new tasks only from today on
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ALLOW_NEW_TASK", false)
					&& taskHandler.getDate().compareTo(
							new Date(DateHelpers.getDayStartDate(Controller.get().clock_getCurrentTimeMillis()))) >= 0) {
				findViewById(R.id.LLHeaderButtonHome).setVisibility(View.VISIBLE);

				((ImageView) findViewById(R.id.OVHeaderImageRight)).setImageResource(R.drawable.ic_calendar_plus_white_48dp);
				findViewById(R.id.LLHeaderButtonHome).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						handleNewTaskClick(0);
					}
				});
			} else {
				findViewById(R.id.LLHeaderButtonHome).setVisibility(View.GONE);
			}
			findViewById(R.id.LLHeaderButtonRight2).setVisibility(View.GONE);

			initFilterHeader(findViewById(R.id.LLHeaderFilter));

			// The separator line under the header is shown only in landscape.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// layout-land
				findViewById(R.id.LLHeader).findViewById(R.id.BodyHeaderLine2).setVisibility(View.VISIBLE);
				findViewById(R.id.LLHeader).findViewById(R.id.BodyHeaderLine2).setBackgroundResource(R.color.accentColor);
			} else {
				findViewById(R.id.LLHeader).findViewById(R.id.BodyHeaderLine2).setVisibility(View.GONE);
			}
			// Tapping the header info returns to today: in day mode only when another day is
			// shown, leaving any sub-list; in week mode always.
			findViewById(R.id.LLHeaderInfoContainer).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mode == 1) {
						if (DateHelpers.compareDate(taskHandler.getDate(), new Date(Controller.get()
								.clock_getCurrentTimeMillis())) != 0) {
							isSubList = false;
							extraTaskMode = 0;
							taskHandler.setDate(new Date(Controller.get().clock_getCurrentTimeMillis()));
							showDayList(true, true);
						}

					} else if (mode == 2) {
						taskHandler.setDate(new Date(Controller.get().clock_getCurrentTimeMillis()));
						showWeek(true);
					}
				}
			});

			// Hidden arrows stay INVISIBLE rather than GONE, so the header keeps its layout.
			if (btnLeft) {
				findViewById(R.id.HeaderButtonLast).setVisibility(View.VISIBLE);
				findViewById(R.id.HeaderButtonLast).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						handleLeftAction();
					}
				});
			} else {
				findViewById(R.id.HeaderButtonLast).setVisibility(View.INVISIBLE);
			}
			if (btnRight) {
				findViewById(R.id.HeaderButtonNext).setVisibility(View.VISIBLE);
				findViewById(R.id.HeaderButtonNext).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						handleRightAction();
					}
				});
			} else {
				findViewById(R.id.HeaderButtonNext).setVisibility(View.INVISIBLE);
			}
			if (header1 != null) {
				findViewById(R.id.HeaderInfoText1).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.HeaderInfoText1)).setText(header1);
			} else {
				findViewById(R.id.HeaderInfoText1).setVisibility(View.GONE);
			}
			if (header2 != null) {
				findViewById(R.id.HeaderInfoText2).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.HeaderInfoText2)).setText(header2);
			} else {
				findViewById(R.id.HeaderInfoText2).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Shows the active customer, cost resource, state and type filters in the given bar, or hides
	 * the bar when nothing is filtered and no vehicle choice is required.
	 */
	public void initFilterHeader(View view) {

		if (FilterHandler.getInstance().getFilterCustomer() == null
				&& FilterHandler.getInstance().getFilterCostResource() == null
				&& !FilterHandler.getInstance().hasTaskStateFilterActive()
				&& !FilterHandler.getInstance().hasFilteredDescriptions()
				&& !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("CHOOSE_COSTRESOURCE", false)) {
			view.setVisibility(View.GONE);
		} else {

			view.setVisibility(View.VISIBLE);

			((ImageButton) view.findViewById(R.id.headerFilterButtonRemove)).setImageResource(R.drawable.ic_close_circle_white_48dp);
			// The remove button clears every filter at once and shows all three task states again,
			// then redraws.
			view.findViewById(R.id.headerFilterButtonRemove).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(ActTaskManager.this, getCustomString(R.string.MENU_FILTER_CHANGED), Toast.LENGTH_SHORT).show();
					FilterHandler.getInstance().setFilterCustomer(null);
					FilterHandler.getInstance().setFilterCostResource(null);
					FilterHandler.getInstance().setShowActive(true);
					FilterHandler.getInstance().setShowExpired(true);
					FilterHandler.getInstance().setShowFinished(true);
					FilterHandler.getInstance().resetTaskDescriptionFilter();
					reloadView();
				}
			});

			// Each of the three state icons shows a check when that state is visible and a grey
			// cross when it is filtered out.
			if (FilterHandler.getInstance().hasTaskStateFilterActive()) {

				view.findViewById(R.id.LLHeaderFilterTaskState).setVisibility(View.VISIBLE);

				if (!FilterHandler.getInstance().isShowActive()) {
					((TextView) view.findViewById(R.id.filterState1)).setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_close_circle_grey_24dp, 0, 0, 0);
				} else {
					((TextView) view.findViewById(R.id.filterState1)).setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_check_circle_green_18dp, 0, 0, 0);
				}
				if (!FilterHandler.getInstance().isShowFinished()) {
					((TextView) view.findViewById(R.id.filterState2)).setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_close_circle_grey_24dp, 0, 0, 0);
				} else {
					((TextView) view.findViewById(R.id.filterState2)).setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_check_circle_green_18dp, 0, 0, 0);
				}
				if (!FilterHandler.getInstance().isShowExpired()) {
					((TextView) view.findViewById(R.id.filterState3)).setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_close_circle_grey_24dp, 0, 0, 0);
				} else {
					((TextView) view.findViewById(R.id.filterState3)).setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_check_circle_green_18dp, 0, 0, 0);
				}

			} else {
				view.findViewById(R.id.LLHeaderFilterTaskState).setVisibility(View.GONE);
			}

			if (FilterHandler.getInstance().hasFilteredDescriptions()) {
				view.findViewById(R.id.filterTaskDesc).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.filterTaskDesc).setVisibility(View.GONE);
			}

			if (FilterHandler.getInstance().getFilterCustomer() != null) {
				view.findViewById(R.id.LLHeaderFilterCustomer).setVisibility(View.VISIBLE);

				// Customers are always rendered with the resource description of type 9.
				ResourceGuiRenderer.renderResourceMainView(FilterHandler.getInstance().getFilterCustomer(),
						ResourceDataHandler.getInstance().getResourceDescriptionForType(9),
						(LinearLayout) view.findViewById(R.id.LLHeaderFilterCustomer), this, 0, true);
			} else {
				view.findViewById(R.id.LLHeaderFilterCustomer).setVisibility(View.GONE);
			}

			if (FilterHandler.getInstance().getFilterCostResource() != null) {
				view.findViewById(R.id.LLHeaderFilterCostResource).setVisibility(View.VISIBLE);

				// The cost resource is rendered with the description of its own type, and its
				// state area is hidden.
				ResourceGuiRenderer.renderResourceMainView(FilterHandler.getInstance().getFilterCostResource(),
						ResourceDataHandler.getInstance().getResourceDescriptionForType(
								FilterHandler.getInstance().getFilterCostResource().getResType()),
						(LinearLayout) view.findViewById(R.id.LLHeaderFilterCostResource), this, 0, true);
				view.findViewById(R.id.LLHeaderFilterCostResource).findViewById(R.id.LLResourceState).setVisibility(View.GONE);

				// Tapping the bar reopens the cost resource chooser, so the filter can be changed
				// in place.
				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						filterResourceMode = 2;

						showResourceFilterChooser();

					}
				});

			} else {

				// With CHOOSE_COSTRESOURCE and no vehicle chosen yet, the bar prompts for a
				// vehicle, and both the bar and its button (now a play icon) open the cost
				// resource chooser.
				if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("CHOOSE_COSTRESOURCE", false)) {
					view.findViewById(R.id.LLHeaderFilterCostResource).setVisibility(View.VISIBLE);
					((ImageView) view.findViewById(R.id.LLHeaderFilterCostResource).findViewById(R.id.ResourceImage))
							.setImageResource(R.drawable.ic_car_blue_24dp);
					((TextView) view.findViewById(R.id.LLHeaderFilterCostResource).findViewById(R.id.ResourceMainText))
							.setText(getCustomString(R.string.OVDRIVER_CHOOSEVEHICLE));
					((TextView) view.findViewById(R.id.LLHeaderFilterCostResource).findViewById(R.id.ResourceMainText))
							.setTextAppearance(this, R.style.myTextViewStyleDarkBold);
					view.findViewById(R.id.LLHeaderFilterCostResource).findViewById(R.id.ResourceSubText).setVisibility(View.GONE);

					view.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							filterResourceMode = 2;

							showResourceFilterChooser();

						}
					});

					((ImageButton) view.findViewById(R.id.headerFilterButtonRemove))
							.setImageResource(R.drawable.ic_play_circle_white_48dp);
					view.findViewById(R.id.headerFilterButtonRemove).setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							filterResourceMode = 2;

							showResourceFilterChooser();

						}
					});

				} else {
					view.findViewById(R.id.LLHeaderFilterCostResource).setVisibility(View.GONE);
				}
			}

		}
	}

    /**
     * Sets up the list header for the current mode: counts, search, sort and group buttons in day
     * mode, and counts, sort direction or week options elsewhere.
     */
    private void initListHeader() {
        // Day mode uses the white header and returns at the end of this branch, so the code after
        // it serves the other modes only.
        if (mode == 1) {
            findViewById(R.id.taskListHeader).setVisibility(View.GONE);
            findViewById(R.id.LLTaskLIstHeaderWhite).setVisibility(View.VISIBLE);
            findViewById(R.id.TaskListHeaderLeftImageWhite).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.TaskListHeaderLeftImageWhite))
                    .setImageResource(taskListExpanded ? R.drawable.ic_chevron_double_up_blue_18dp
                            : R.drawable.ic_chevron_double_down_blue_18dp);

            // The chevron toggles expansion and redraws without reloading, keeping any search
            // result.
            findViewById(R.id.TaskListHeaderLeftImageWhite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    taskListExpanded = !taskListExpanded;

                    showDayList(false, true);
                }
            });

            // Finished slots count as done, unfinished slots with status 1 as running, and the
            // rest as to do; e.g. 10 slots with 3 finished and 2 running show 3, 2 and 5.
            int numFinished = 0;
            int numRunning = 0;

            for (int i = 0; i < actSlots.size(); i++) {
                TaskSlot slot = actSlots.get(i);
                if (slot.isFinished()) {
                    numFinished++;
                } else {
                    if (slot.getClientStatus() == 1) {
                        numRunning++;
                    }
                }
            }

            ((TextView) findViewById(R.id.TaskListHeaderFinishedWhite))
                    .setText(String.valueOf(numFinished));
            ((TextView) findViewById(R.id.TaskListHeaderRunningTextWhite))
                    .setText(String.valueOf(numRunning));
            ((TextView) findViewById(R.id.TaskListHeaderToDoWhite)).setText(String
                    .valueOf(actSlots.size() - numFinished - numRunning));

            // The search field exists only in some layouts, hence the null check.
            if (findViewById(R.id.TaskHeaderSearch) != null) {
                findViewById(R.id.TaskHeaderSearch).setVisibility(View.VISIBLE);
                EditText editText = (EditText) findViewById(R.id.editTextSearch);
                editText.setHint(getString(R.string.TFilter_Search) + "...");
                editText
                        .setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_blue_36dp, 0, 0, 0);

                if (dayListSearchWatcher != null) {
                    editText.removeTextChangedListener(dayListSearchWatcher);
                }
                dayListSearchWatcher = new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before,
                                              int count) {

                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count,
                                                  int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Clearing the text reloads the full day list; any other text filters the
                        // unfiltered copy and regroups it without reloading.
                        if (s.length() == 0) {
                            showDayList(true, true);
                        } else {
                            List<TaskSlot> result = new ArrayList<TaskSlot>();
                            for (TaskSlot slot : clonedList) {
                                if (slot.search(s.toString())) {
                                    result.add(slot);
                                }
                            }

                            actSlots = result;
                            taskHandler.initTaskSlotGroups(actSlots);
                            showDayList(false, true);
                        }
                    }

                };
                editText.addTextChangedListener(dayListSearchWatcher);
            }

            // The first search opens the text picker; after a search the menu offers a new search
            // or removing it.
            if (findViewById(R.id.TaskListHeaderSearchButton) != null) {
                findViewById(R.id.TaskListHeaderSearchButton).setOnClickListener(
                        new View.OnClickListener() {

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

            findViewById(R.id.TaskListHeaderSortButton).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showSortMenu(v);
                        }
                    });

            findViewById(R.id.TaskListHeaderGroupButton).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showGroupMenu(v);
                        }
                    });
            return;
        }

        // Non-day modes use the standard header; the week option row starts hidden.
        findViewById(R.id.taskListHeader).setVisibility(View.VISIBLE);
        findViewById(R.id.LLTaskLIstHeaderWhite).setVisibility(View.GONE);
        findViewById(R.id.LLHeaderWeekShowEarly).setVisibility(View.GONE);

        // With day mode gone, this branch is taken for modes 2, 3 and 10, and only week mode fills
        // it; modes 4, 5, 8, 9 and 11 take the else branch.
        if (mode != 1 && mode != 4 && mode != 8 && mode != 9 && mode != 5 && mode != 11) {
            if (mode == 2) {
                findViewById(R.id.taskListHeader).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.TaskListHeaderToDo))
                        .setText(String.valueOf(taskHandler.getNumTasksForCurrentPeriod()));
                ((TextView) findViewById(R.id.TaskListHeaderFinished))
                        .setText(String.valueOf(taskHandler.getPeriodFinished()));
                ((TextView) findViewById(R.id.TaskListHeaderText))
                        .setText(getCustomString(R.string.Menu_TaskSimple) + ": "
                                + taskHandler.getNumTasksForCurrentPeriod());
                findViewById(R.id.taskListHeaderASC).setVisibility(View.GONE);
                findViewById(R.id.taskListHeaderDESC).setVisibility(View.GONE);

                // The early-hours and weekend checkboxes are for the week grid only; each change
                // redraws the week, which rebuilds the grid with the new settings.
                if (isCalendarWeekView()) {
                    findViewById(R.id.LLHeaderWeekShowEarly).setVisibility(View.VISIBLE);

                    ((CheckBox) findViewById(R.id.HeaderWeekShowEarlyCheckbox))
                            .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(CompoundButton buttonView,
                                                             boolean isChecked) {
                                    weekShowEarly = isChecked;
                                    showWeek(true);
                                }
                            });

                    ((CheckBox) findViewById(R.id.HeaderWeekShowWeekEndCheckbox))
                            .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(CompoundButton buttonView,
                                                             boolean isChecked) {
                                    weekShowWE = isChecked;
                                    showWeek(true);
                                }
                            });
                } else {
                    findViewById(R.id.LLHeaderWeekShowEarly).setVisibility(View.GONE);
                }
            }
        } else {
            findViewById(R.id.taskListHeader).setVisibility(View.VISIBLE);
            String label = "";
            // The header shows the short label of the applied filter, or a generic label when
            // there is none or its type is 3; modes 8 and 9 override it with their sort name.
            if (actFilter != null && actFilter.getType() != 3) {
                label += actFilter.getShortLabel();
            } else {
                label += getCustomString(R.string.T_Filter);
            }
            if (mode == 8) {
                label = getCustomString(R.string.T_SortReceived);
            } else if (mode == 9) {
                label = getCustomString(R.string.T_SortLastChange);
            }

            // With TASK_SAVE_RECEIVED_INFO, tapping the header text offers priority, received and
            // last-change order; each choice changes mode and re-creates the data handler, which
            // starts a new load.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                    "TASK_SAVE_RECEIVED_INFO", false)) {
                TextView receivedView = (TextView) findViewById(R.id.TaskListHeaderText);
                receivedView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The sort choice is offered only outside sub-lists and outside week mode.
                        if ((!isSubList && mode != 2)) {

                            QuickActionBar bar = new QuickActionBar(ActTaskManager.this);
                            QuickAction sortPrio = new QuickAction("id:prio",
                                    getCustomString(R.string.T_SortPriority));
                            sortPrio.setShowSeperator(false);
                            bar.addQuickAction(sortPrio);

                            QuickAction sortReceived = new QuickAction("id:time",
                                    getCustomString(R.string.T_SortReceived));
                            sortReceived.setShowSeperator(false);
                            bar.addQuickAction(sortReceived);

                            QuickAction sortChanged = new QuickAction("id:change",
                                    getCustomString(R.string.T_SortLastChange));
                            sortChanged.setShowSeperator(true);

                            bar.addQuickAction(sortChanged);
                            bar
                                    .setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

                                        @Override
                                        public void onQuickActionClicked(QuickActionWidget widget,
                                                                         int position) {
                                            String itemId = widget.getQuickAction(position).getId();
                                            if (itemId.equals("id:prio")) {
                                                if (mode != 1) {
                                                    actFilterAsc = false;
                                                    mode = 1;
                                                    initTaskHandler();
                                                }
                                            } else if (itemId.equals("id:time")) {
                                                if (mode != 8) {
                                                    actFilterAsc = false;
                                                    mode = 8;
                                                    initTaskHandler();
                                                }
                                            } else if (itemId.equals("id:change")) {
                                                if (mode != 9) {
                                                    actFilterAsc = false;
                                                    mode = 9;
                                                    initTaskHandler();
                                                }
                                            }
                                        }
                                    });

                            bar.show(v);
                            ((MomentApp) getApplication()).setCurrentQuickAction(bar);
                        }
                    }
                });
            }

            ((TextView) findViewById(R.id.TaskListHeaderText)).setText(label);

            findViewById(R.id.llTaskHeaderImages).setVisibility(View.VISIBLE);
            findViewById(R.id.TaskListHeaderText).setVisibility(View.VISIBLE);

            // The arrow shows the current direction; tapping it re-sorts with the same filter,
            // which flips the direction.
            if (actFilterAsc) {
                findViewById(R.id.taskListHeaderDESC).setVisibility(View.GONE);
                findViewById(R.id.taskListHeaderASC).setVisibility(View.VISIBLE);
                findViewById(R.id.taskListHeaderASC).setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (!isSubList) {
                                    sortAllListElements(actFilter, false);
                                }
                            }
                        });
            } else {
                findViewById(R.id.taskListHeaderASC).setVisibility(View.GONE);
                findViewById(R.id.taskListHeaderDESC).setVisibility(View.VISIBLE);
                findViewById(R.id.taskListHeaderDESC).setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (!isSubList) {
                                    sortAllListElements(actFilter, false);
                                }
                            }
                        });
            }

            // The done and to-do counts follow the sub-list: the unscheduled list counts all as to
            // do, the finished list all as done, and the normal and search lists count isFinished;
            // e.g. 7 search hits with 2 finished give 5 to do, 2 done.
            int todo = 0;
            int done = 0;

            // the counts depend on the active task state filter
            if (extraTaskMode == 0) {
                int c = 0;
                for (TaskSlot slot : actSlots) {
                    if (slot.isFinished()) {
                        c++;
                    }
                }

                done = c;
                todo = actSlots.size() - c;
            } else if (extraTaskMode == 1) {
                done = 0;
                todo = actSlots.size();
            } else if (extraTaskMode == 2) {
                done = actSlots.size();
                todo = 0;
            } else if (extraTaskMode == 3) {
                int c = 0;
                for (TaskSlot slot : actSlots) {
                    if (!slot.isFinished()) {
                        c++;
                    }
                }

                todo = c;
                done = actSlots.size() - c;
            }

            ((TextView) findViewById(R.id.TaskListHeaderFinished)).setText(String
                    .valueOf(done));
            ((TextView) findViewById(R.id.TaskListHeaderToDo)).setText(String
                    .valueOf(todo));
        }

        // The unfiltered all-tasks list (mode 10) gets state counts and a live search that filters
        // the unfiltered copy through the adapter; empty text reloads the list.
        if (mode == 10) {
            findViewById(R.id.llTaskHeaderImages).setVisibility(View.GONE);

            findViewById(R.id.LLTaskListHeaderState).setVisibility(View.VISIBLE);
            int done = 0;
            for (TaskSlot slot : actSlots) {
                if (slot.isFinished()) {
                    done++;
                }
            }

            ((TextView) findViewById(R.id.TaskListHeaderFinished)).setText(String
                    .valueOf(done));
            ((TextView) findViewById(R.id.TaskListHeaderToDo)).setText(String
                    .valueOf(actSlots.size() - done));

            findViewById(R.id.TaskHeaderSearch).setVisibility(View.VISIBLE);
            findViewById(R.id.LLEditTextBlockButton).setVisibility(View.GONE);
            final EditText editText = (EditText) findViewById(R.id.editTextSearch);
            editText.setHint(getString(R.string.TFilter_Search) + "...");
            editText.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_magnify_blue_36dp, 0, 0, 0);

            editText.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    if (s.length() == 0) {
                        showAllTasks(true, 10);
                    } else {
                        tasks.search(clonedList, s.toString());
                    }
                }

            });
        }

        if (mode == 1 && !isSubList && extraTaskMode == 0) {
            findViewById(R.id.taskListHeaderSearch).setVisibility(View.VISIBLE);

            findViewById(R.id.taskListHeaderSearch).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDialog(8);
                        }
                    });
        } else {
            findViewById(R.id.taskListHeaderSearch).setVisibility(View.GONE);
        }
    }


    /**
     * Small menu shown after a search: search again, or remove the search by reloading the day
     * list from the data handler.
     */
    private void showSearchMenu(View view) {
        QuickActionBar bar = new QuickActionBar(this);
        bar.setViewMode(1);

        bar.addQuickAction(new QuickAction("0",
                getCustomString(R.string.Menu_SEARCH)));

        bar.addQuickAction(new QuickAction("1",
                getCustomString(R.string.FILTER_REMOVE)));

        bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {

                if (widget.getQuickAction(position).getId().equals("0")) {
                    showSearchTextPicker();
                } else if (widget.getQuickAction(position).getId().equals("1")) {
                    showDayList(true, false);
                }
            }
        });

        bar.show(view);
    }

    /**
     * Asks for a search text and narrows the day list to slots whose search() matches it, scanning
     * the unfiltered copy.
     */
    private void showSearchTextPicker() {
        PickerDialogHandler.TextPickerDialog searchPickerDialog = PickerDialogHandler.TextPickerDialog.newInstance(new PickerDialogHandler.OnAdvancedTextPickedListener() {

            @Override
            public void onTextPicked(String text) {
                List<TaskSlot> result = new ArrayList<TaskSlot>();
                for (TaskSlot slot : clonedList) {
                    if (slot.search(text)) {
                        result.add(slot);
                    }
                }

                actSlots = result;
                // Regrouping is needed because the day list draws the handler's groups, not
                // actSlots directly.
                taskHandler.initTaskSlotGroups(actSlots);
                // Redraws without preloading; preloading would replace the result with the full
                // list again.
                showDayList(false, true);
                hasSearch = true;

            }

            @Override
            public void onTextDismissed() {
            }

            @Override
            public void afterTextChanged(String text) {
            }
        });

        searchPickerDialog.setHeaderText(getCustomString(R.string.Menu_SEARCH));
        showDialogFragment(searchPickerDialog, "search");
    }

    /**
     * Offers the grouping options; the chosen id maps to a handler group mode (state 1, type 2,
     * project 3, address 4, place 6), then the day list is reloaded and regrouped.
     */
    private void showGroupMenu(View view) {
        QuickActionBar bar = new QuickActionBar(this);
        bar.setViewMode(1);

        // The header entry only labels the menu and cannot be clicked.
        QuickAction group = new QuickAction("INFO",
                getCustomString(R.string.MENU_GROUP));
        group.setClickable(false);
        group.setShowSeperator(true);
        bar.addQuickAction(group);

        bar.addQuickAction(new QuickAction("0", getCustomString(R.string.CLIENTSTATE)));

        bar.addQuickAction(new QuickAction("1", getCustomString(R.string.TASKTYP)));

        // Project and place grouping are offered only when loaded tasks have projects or places.
        if (taskHandler.hasTasksWithProjects()) {
            bar.addQuickAction(new QuickAction("2", getCustomString(R.string.OVPROJECT_CHOOSE)));
        }

        if (taskHandler.hasTasksWithPlaces()) {
            bar.addQuickAction(new QuickAction("4", getCustomString(R.string.RESOURCETYPE_PLACE)));
        }

        bar.addQuickAction(new QuickAction("3", getCustomString(R.string.T_address)));

        bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {
                String id = widget.getQuickAction(position).getId();
                if (id.equals("0")) {// state
                    taskHandler.setGroupMode(1);
                } else if (id.equals("1")) {// type
                    taskHandler.setGroupMode(2);
                } else if (id.equals("2")) {// project
                    taskHandler.setGroupMode(3);
                } else if (id.equals("3")) {// address
                    taskHandler.setGroupMode(4);
                } else if (id.equals("4")) {// place
                    taskHandler.setGroupMode(6);
                }

                showDayList(true, true);
            }
        });

        bar.show(view);
    }

    /**
     * Offers the sort options; the chosen id maps to a handler sort mode (date 0, state 1, address
     * 3, type 4, project 5), applied when the day list reloads.
     */
    private void showSortMenu(View view) {
        QuickActionBar bar = new QuickActionBar(this);
        bar.setViewMode(1);

        QuickAction sort = new QuickAction("INFO",
                getCustomString(R.string.Menu_Sort));
        sort.setClickable(false);
        sort.setShowSeperator(true);
        bar.addQuickAction(sort);

        bar.addQuickAction(new QuickAction("0", getCustomString(R.string.CLIENTSTATE)));

        bar.addQuickAction(new QuickAction("4", getCustomString(R.string.DATUM)));

        bar.addQuickAction(new QuickAction("1", getCustomString(R.string.TASKTYP)));

        if (taskHandler.hasTasksWithProjects()) {
            bar.addQuickAction(new QuickAction("2", getCustomString(R.string.OVPROJECT_CHOOSE)));
        }

        bar.addQuickAction(new QuickAction("3", getCustomString(R.string.T_address)));

        bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {
                String id = widget.getQuickAction(position).getId();
                if (id.equals("0")) {// state
                    taskHandler.setSortMode(1);
                } else if (id.equals("1")) {// type
                    taskHandler.setSortMode(4);
                } else if (id.equals("2")) {// project
                    taskHandler.setSortMode(5);
                } else if (id.equals("3")) {// address
                    taskHandler.setSortMode(3);
                } else if (id.equals("4")) {// date
                    taskHandler.setSortMode(0);
                }

                showDayList(true, true);
            }
        });

        bar.show(view);
    }

    /**
     * Synchronized and skipped while the current handler isRunning, so two loads never run at
     * once; otherwise it creates a fresh handler and starts a load.
     */
    private synchronized void initTaskHandler() {
        if (taskHandler != null && taskHandler.isRunning()) {
            return;
        }
        else {
            taskHandler = new TaskDataHandler(this, messageHandler);
            // Outside tour mode the app's remembered date is kept, groups start expanded, and load
            // mode 3 is used.
            if (mode != 5) {
                if (((MomentApp) getApplication()).getActDate() != null) {
                    taskHandler.setDate(((MomentApp) getApplication())
                            .getActDate());
                }
                taskListExpanded = true;
                taskHandler.setLoadMode(3);
            } else {

                // Tour mode uses load mode 5; a stored tour is read from the database, while a day
                // tour takes actTourDate.
                taskHandler.setTour_oid(this.tour_oid);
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
                    // Slots of the tour last shown are kept in the application by showTourView, so
                    // they are reused and drawn without a new load.
                    taskHandler.setTourTasks(((MomentApp) getApplication())
                            .getSlots());
                    reloadView();
                    return;
                }

            }
            // The wait dialog stays until the load reports back through messageHandler.
            showWaitDialog(null, true);

            // Runs on the shared thread pool so other AsyncTasks, such as printer tasks, are not
            // queued behind it.
            taskHandler.executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, (Void[]) null);
        }
    }

    /*TASKFILTER*/
    private void showTaskFilterMenu(final View anchor) {
        final QuickActionBar quickActionBar = new QuickActionBar(this);
        QuickAction qa;

        // Distinct customers of the loaded, filtered slots; contains() relies on Resource
        // equality, so each customer is listed once.
        List<Resource> customers = new ArrayList<Resource>();
        for (TaskSlot taskSlot : taskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter()) {
            if(taskSlot.getTask() == null){
                continue;
            }
            Resource customer = taskSlot.getTask().getCustomer();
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
                    // Only task types with at least one loaded slot get an entry, labelled with
                    // their slot count, e.g. "Service (4)".
                    if (taskHandler.countActTaskForType(td.getId()).size() > 0) {
                        qa = new QuickAction(this, null,R.drawable.ic_magnify_blue_36dp,td.getTaskKey(this) + " (" + taskHandler.countActTaskForType(td.getId()).size() + ")");
                        qa.setShowSeperator(false);
                        qa.setHasCheckBoxes(true);
                        qa.setId(td.getId().toString());
                        qa.setSelected(FilterHandler.getInstance().isFilterDescriptionSelected(td.getId()));
                        quickActionBar.addQuickAction(qa);
                    }
                }
                // The last type entry gets a separator to set the type block apart from the accept
                // entry.
                quickActionBar.getQuickAction(quickActionBar.size() - 1).setShowSeperator(true);
            }
        }
        qa = new QuickAction(this, "id:close",R.drawable.ic_check_circle_blue_48dp, getCustomString(R.string.Menu_Accept));
        qa.setShowSeperator(false);
        quickActionBar.addQuickAction(qa);
        // Orientation 2 is landscape, which uses the alternate popup layout.
        if (getResources().getConfiguration().orientation == 2) {
            quickActionBar.setAlternateContentView(R.layout.quick_action_bar2);
            quickActionBar.setViewMode(4);
        } else {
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
                if (clickedActionId.equals("id:close")) {
                    widget.dismiss();
                    boolean changed = false;
                    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ActTaskManager.this);
                    if (settings.getBoolean("TASK_ALLOWFILTER", false)) {
                        // Each state flag is written only when its checkbox differs, and `changed`
                        // decides whether the list is reloaded.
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
                            for (TaskDescription taskDescription : FilterHandler.getInstance().getFilteredTaskDescriptions()) {
                                // Only types that had an entry are compared; looking up a type
                                // without an entry would find no action.
                                if (taskHandler.countActTaskForType(taskDescription.getId()).size()>0 &&
                                        taskDescription.isFilter_selected() != widget.getQuickActionById(taskDescription.getId().toString()).isSelected()) {
                                    FilterHandler.getInstance().setFilterDescription(taskDescription.getId(), widget.getQuickActionById(taskDescription.getId().toString()).isSelected());
                                    changed = true;
                                }
                            }
                        }
                    }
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
     * Opens a picker for the filter chosen in filterResourceMode: 1 lists customers of the loaded
     * slots, 2 lists cost resources from the database with their type-5 groups; an empty list only
     * shows a toast.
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
            // Logs how long the customer scan took and how many were found.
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

    /**
     * Flat-list variant of the day list that folds finished and unscheduled slots into summary
     * rows, drawn with TaskListAdapter instead of the grouped adapter; dayLoaded reloads slots for
     * the date, dayListLoaded rebuilds the adapter.
     */
    private void showDayListOld(boolean dayLoaded, boolean dayListLoaded) {
        super.setNavigationClickView(findViewById(R.id.TaskHeaderButtonMenu));
        mode = 1;
        findViewById(R.id.LLTaskList).setVisibility(View.VISIBLE);
        findViewById(R.id.taskListHeader).setVisibility(View.VISIBLE);
        List<TaskSlot> visibleSlots = new ArrayList<TaskSlot>();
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
                    // Finished means client status 2 or 5, task state 5 or 6, or an extra status.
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
                // Each summary row is a placeholder slot whose state key names the group and whose
                // third constructor argument carries the count; e.g. viewMode 3 with 8 slots, 2
                // finished and 1 unscheduled gives 5 rows plus NOFIXED(1) and FINISHED(2).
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
                this.actSlots = visibleSlots;
                actSlots = visibleSlots;
            }
        } else {
            actSlots = visibleSlots;
        }
        if (actSlots.size() > 0) {

            findViewById(R.id.LLTaskBodyInfo).setVisibility(View.GONE);

            if (dayListLoaded && actSlots.size() > 0) {
                TaskListAdapter lA = new TaskListAdapter(this, actSlots,
                        taskGuiHandler, this.isSubList,this.viewMode,taskHandler.getDate());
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
                                if (ActTaskManager.this.actSlots != null && ActTaskManager.this.actSlots.size() > 0) {
                                    final TaskSlot slot = ActTaskManager.this.actSlots.get(position);
                                    // Tapping a summary row opens its sub-list: FINISHED sets
                                    // extraTaskMode 2, NOFIXED sets 1.
                                    if (extraTaskMode == 0
                                            && extraSlots != null
                                            && extraSlots.size() > 0
                                            && !TextUtils.isEmpty(slot.getStateKey())
                                            && (slot.getStateKey().equals(
                                            "NOFIXED") || slot
                                            .getStateKey().equals(
                                                    "FINISHED"))) {
                                        extraTaskMode = (slot
                                                .getStateKey()
                                                .equals("FINISHED")) ? 2
                                                : 1;
                                        if(viewMode != 3){
                                            ActTaskManager.this.actSlots = extraSlots;
                                            taskHandler.sortTaskDataDefault(ActTaskManager.this.actSlots,true,false);
                                        }else{
                                            List<TaskSlot> filterSlots = new ArrayList<TaskSlot>();
                                            for(TaskSlot filterSlot:extraSlots){
                                                if((extraTaskMode == 1 && filterSlot.getClientStatus() != 2 && filterSlot.getClientStatus()!=5 && filterSlot.getTask().getTaskState() != 6 &&filterSlot.getTask().getTaskState()!=5 && filterSlot.getPlannedFrom() == null && !filterSlot.hasExtraStatus())||(extraTaskMode == 2 && (filterSlot.getClientStatus() == 2 ||filterSlot.getClientStatus()==5 || filterSlot.getTask().getTaskState() == 6 ||filterSlot.getTask().getTaskState()==5 || filterSlot.hasExtraStatus()))){
                                                    filterSlots.add(filterSlot);
                                                }
                                                taskHandler.sortTaskDataDefault(filterSlots,true,false);
                                            }
                                            ActTaskManager.this.actSlots = filterSlots;
                                        }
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
        // The header follows the sub-list: the normal list shows date and count, sub-lists hide
        // the right arrow and name their kind, and a group sub-list shows the group id.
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
            initHeader(true, false,
                    getCustomString(R.string.T_group),actGroup.getId());
        }

        findViewById(R.id.LLHeader).setVisibility(View.VISIBLE);
        ((MomentApp) getApplication()).setActDate(taskHandler
                .getDate());
        initListHeader();

    }

    /**
     * Draws the day as grouped, expandable lists; preLoadTasks reloads and re-sorts the day's
     * filtered slots, while false keeps actSlots (e.g. a search result) and only redraws;
     * expandIfSublist is not read here.
     */
    private void showDayList(boolean preLoadTasks, boolean expandIfSublist) {

        mode = 1;
        super.setNavigationClickView(findViewById(R.id.TaskHeaderButtonMenu));

        findViewById(R.id.LLTaskList).setVisibility(View.VISIBLE);
        findViewById(R.id.taskList).setVisibility(View.GONE);

        if (preLoadTasks) {
            // Each slot takes the handler's sort mode as its compare mode, so Collections.sort
            // follows the mode picked in the sort menu.
            actSlots = taskHandler.getAllLoadedTaskSlotsForCurrentDayWithFilter();
            for (TaskSlot slot : actSlots) {
                 slot.setCompareMode(taskHandler.getSortMode());
            }
            Collections.sort(actSlots);
            // Copy of the complete day taken before any search, used as the search source.
            clonedList = new ArrayList<TaskSlot>();
            for (TaskSlot slot : actSlots) {
                clonedList.add(slot);
            }
            // Groups are built from actSlots according to the handler's group mode; the adapter
            // draws these groups.
            taskHandler.initTaskSlotGroups(actSlots);
        }

        if (actSlots.size() > 0) {

            findViewById(R.id.LLTaskBodyInfo).setVisibility(View.GONE);
            // Clears the renderer's action listener before the new adapter draws rows.
            taskGuiHandler.setActionClickListener(null);

            expandableTasks = new TaskSlotExpandableAdapter(
                    this,
                    taskHandler.getGroups(),
                    taskGuiHandler, taskHandler.getDate());

            expandableListView = (ExpandableListView) findViewById(R.id.expandableTaskList);
            expandableListView.setAdapter(expandableTasks);

            // All groups are expanded first; the loop after the click listener then applies
            // taskListExpanded.
            for (int i = 0; i < taskHandler.getGroups().size(); i++) {
                expandableListView.expandGroup(i);
            }

            expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition, int childPosition, long id) {

                    // The child at the clicked group and position becomes the current slot;
                    // absence rows open no menu.
                    taskHandler.setActTaskSlot(expandableTasks.getChild(groupPosition, childPosition));
                    if (!taskHandler.getActTaskSlot().isAbsence())
                        showTaskMenu(view, false);

                    return false;
                }
            });

            for (int i = 0; i < expandableTasks.getGroupCount(); i++) {
                if (taskListExpanded)
                    expandableListView.expandGroup(i);
                else
                    expandableListView.collapseGroup(i);
            }

            expandableListView.setVisibility(View.VISIBLE);

            // A remembered scroll position is used once and reset to 0.
            if (actScrollPosition != 0) {
                taskListView.smoothScrollToPosition(actScrollPosition);
                actScrollPosition = 0;
            }
        } else {
            ((TextView) findViewById(R.id.TaskBodyText)).setText(getCustomString(R.string.T_noTask));
            findViewById(R.id.LLTaskBodyInfo).setVisibility(View.VISIBLE);
            findViewById(R.id.expandableTaskList).setVisibility(View.GONE);
        }

        // The count covers the shown slots, so after a search it is the number of hits.
        String taskCount = getCustomString(R.string.Menu_TaskSimple) + ": " + (CollectionHelper.isEmpty(actSlots) ? 0 : actSlots.size());

        initHeader(true, true, DateHelpers.getDateFromTime(taskHandler.getDate().getTime(), 2, this), taskCount);
        findViewById(R.id.LLHeader).setVisibility(View.VISIBLE);

        ((MomentApp) getApplication()).setActDate(taskHandler.getDate());

        initListHeader();
        initDrawerLayout();
    }


    /**
     * Shows the read-only details dialog for the given slot with its own renderer.
     */
    private void showTaskDetails(TaskSlot task) {
        TaskDialogHandler.TaskDetailsDialog taskDetails = TaskDialogHandler.TaskDetailsDialog.newInstance();
        taskDetails.setGuiHandler(new TaskGuiRenderer(this, null, getLayoutInflater()));
        taskDetails.setActSlot(task);
        showDialogFragment(taskDetails, "taskdetails");
    }

    /**
     * Shows task groups as a list (mode 4); tapping a group makes its elements the current
     * sub-list and redraws the day list without reloading.
     */
    private void showTaskGroups(List<TaskGroup> groups) {

        mode = 4;
        findViewById(R.id.LLTaskList).setVisibility(View.VISIBLE);
        actGroups = groups;
        extraTaskMode = 0;

        // Without groups the no-data text is shown instead of the list.
        if (groups == null || groups.size() == 0) {
            ((TextView) findViewById(R.id.TaskBodyText)).setText(getCustomString(R.string.T_TaskNoData));
            findViewById(R.id.LLTaskBodyInfo).setVisibility(View.VISIBLE);
            findViewById(R.id.taskList).setVisibility(View.GONE);
            findViewById(R.id.taskList).setVisibility(View.GONE);
        } else {
            TaskGroupListAdapter adapter = new TaskGroupListAdapter(this, R.layout.task_element, groups, taskGuiHandler);
            findViewById(R.id.LLTaskBodyInfo).setVisibility(View.GONE);

            taskListView = (ListView) findViewById(R.id.taskList);
            taskListView.setAdapter(adapter);

            taskListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    isSubList = true;
                    actGroup = actGroups.get(position);
                    actSlots = actGroup.getGroupElements();
                    showDayList(false, true);
                }
            });
            taskListView.setVisibility(View.VISIBLE);
        }

        findViewById(R.id.MonthCalendar).setVisibility(View.GONE);

        // With a current slot, the header shows the value that slot's task has for the first
        // filter attribute; otherwise the date and the number of groups.
        if (actGroups != null && actGroups.size() > 0) {
            if (taskHandler.getActTaskSlot() != null) {
                initHeader(true, false, actGroups.get(0).getFilter().getShortLabel() + ": ",
                        taskHandler.getActTaskSlot().getTask().getTaskAttribute(actFilter.getFilters().get(0).getRefernce()).getValue());
            } else {
                initHeader(true, true, DateHelpers.getDateFromTime(taskHandler.getDate().getTime(),
                        2, this), "Gruppen fuer " + actGroups.get(0).getFilter().getShortLabel() + ": " + groups.size());
            }
        } else
            initHeader(true, true, DateHelpers.getDateFromTime(taskHandler.getDate().getTime(),
                    2, this), "keine Auftrage");

        initListHeader();
    }

    private boolean isCalendarWeekView() {
        // Week grid on large screens or in landscape; otherwise the week is a list of days.
        return (((MomentApp) getApplication()).isLargeScreen() || getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }


    /**
     * Prepares the week grid starting at startDate, with the hour range, visible days and hour
     * height taken from the current settings.
     */
    private void initWeekView(Date startDate) {
        weekView = (WeekView) findViewById(R.id.taskWeekView);

        // Supply the events of the displayed month.
        weekView.setMonthChangeListener(new WeekView.MonthChangeListener() {
            @Override
            public List<WeekViewEvent> onMonthChange(int newYear, int newMonth) {
                List<WeekViewEvent> events = new ArrayList<WeekViewEvent>();

                List<TaskSlot> slots = taskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter();

                if (slots != null) {

                    // A copy, so the customer and cost resource filters below do not change the
                    // handler's list.
                    List<TaskSlot> filtered = new ArrayList<TaskSlot>();
                    for (TaskSlot slot : slots) {
                        filtered.add(slot);
                    }

                    if (FilterHandler.getInstance().getFilterCustomer() != null) {
                        filtered = taskHandler.filterCustomerTaskSlots(filtered);
                    }

                    if (FilterHandler.getInstance().getFilterCostResource() != null) {
                        filtered = taskHandler.filterCostResourceTaskSlots(filtered);
                    }

                    if (filtered != null && filtered.size() > 0) {

                        for (TaskSlot slot : filtered) {
                            Calendar calFrom = Calendar.getInstance();
                            // A slot becomes an event by taking its planned start and end as
                            // calendars.
                            calFrom.setTime(slot.getPlannedFrom());

                            Calendar calTo = Calendar.getInstance();
                            calTo.setTime(slot.getPlannedTo());

                            slot.setStartTime(calFrom);
                            slot.setEndTime(calTo);

                            // Events are titled with the cost resource name when there is one,
                            // otherwise the task's foreign key.
                            Resource costResource = slot.getCost_resource();

                            if (costResource != null) {

                                slot.setName(costResource.getName());
                            } else
                                slot.setName(slot.getTask().getForeignKey());

                            // Colour by client status: 0 main colour, 1 orange, 2 green, anything
                            // else blue.
                            switch (slot.getClientStatus()) {
                                case 0:
                                    slot.setColor(getResources().getColor(R.color.mainColor));
                                    break;
                                case 1:
                                    slot.setColor(getResources().getColor(R.color.Orange));
                                    break;
                                case 2:
                                    slot.setColor(getResources().getColor(R.color.Green));
                                    break;
                                default:
                                    slot.setColor(getResources().getColor(R.color.Blue));
                                    break;
                            }

                            events.add(slot);
                        }
                    }
                }

                // Absences and holidays are added as further events by the absence handler.
                List<Absence> absenceList = AbsenceDataHandler.getInstance().getAbsenceList();
                if (absenceList != null) {
                    AbsenceDataHandler.getInstance().createAbsenceWeekCalendarObjects(ActTaskManager.this, absenceList, events);
                }

                List<Holiday> holidayList = AbsenceDataHandler.getInstance().getHolidayList();
                if (holidayList != null) {
                    AbsenceDataHandler.getInstance().createHolidayWeekCalendarOBjects(ActTaskManager.this, holidayList, events);
                }

                return events;
            }
        });

        // Hours before 7 are hidden unless early hours are switched on.
        weekView.setDayStartingHour(weekShowEarly ? 0 : 7);

        Calendar cal = GregorianCalendar.getInstance();
        cal.setTime(startDate);

        weekView.setToday(cal);

        weekView.setFirstDayOfWeek(Calendar.MONDAY);
        weekView.setNumberOfVisibleDays(weekShowWE ? 7 : 5);
        // Hour height is 60 dp in portrait and 50 dp in landscape, scaled by the display density;
        // e.g. 60 × 2.0 = 120 px.
        int hourHeight = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? 60 : 50;
        weekView.setHourHeight((int) (hourHeight * Resources.getSystem().getDisplayMetrics().density));
    }

    /**
     * Shows the week (mode 2) around the handler's date, as a list of days or as a grid;
     * isFirstTime forces the list to rebuild and the grid to be set up again.
     */
    private void showWeek(boolean isFirstTime) {

        super.setNavigationClickView(findViewById(R.id.TaskHeaderButtonMenu));
        mode = 2;
        extraTaskMode = 0;
        if (isSubList)
            isSubList = false;

        // Dates of the calendar week that contains the current date, used for loading, the header
        // and row positions.
        periodDates = DateHelpers.calculateCalendarWeek(taskHandler.getDate());

        if (!isCalendarWeekView()) {

            findViewById(R.id.LLTaskList).setVisibility(View.VISIBLE);
            findViewById(R.id.LLWeekCalendar).setVisibility(View.GONE);
            findViewById(R.id.LLTaskBodyInfo).setVisibility(View.GONE);
            findViewById(R.id.taskListHeader).setVisibility(View.GONE);
            findViewById(R.id.MonthCalendar).setVisibility(View.GONE);

            // The day list reloads only when forced or when the loaded period is not a week
            // (period mode 1).
            if (isFirstTime || taskHandler.getPeriodMode() != 1) {

                // load the task slots of the displayed week
                taskHandler.initTaskSlotsForPeriod(periodDates, 1);

                TaskWeekAdapter adapter = new TaskWeekAdapter(this, R.layout.task_weekelement, periodDates);

                taskListView = (ListView) findViewById(R.id.taskList);
                taskListView.setAdapter(adapter);

                taskListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // Only days whose status area is visible can be opened, which skips empty
                        // days.
                        if (view.findViewById(R.id.LLTWStatus).getVisibility() == View.VISIBLE) {
                            taskHandler.setDate(periodDates.get(position));
                            showDayList(true, true);
                        }
                    }
                });
            }

            taskListView.setVisibility(View.VISIBLE);
        } else {

            findViewById(R.id.LLWeekCalendar).setVisibility(View.VISIBLE);
            findViewById(R.id.taskList).setVisibility(View.GONE);
            findViewById(R.id.LLTaskBodyInfo).setVisibility(View.GONE);
            findViewById(R.id.taskListHeader).setVisibility(View.GONE);
            findViewById(R.id.MonthCalendar).setVisibility(View.GONE);

            // The grid reloads the week every time.
            taskHandler.initTaskSlotsForPeriod(periodDates, 1);

            Calendar weekStart = GregorianCalendar.getInstance();
            weekStart.setTime(periodDates.get(0));

            if (isFirstTime) initWeekView(weekStart.getTime());

            weekView.setWeekEvents(taskHandler.getWeekCalendarEvents(periodDates));
            weekView.invalidate();

            weekView.setOnEventClickListener(new WeekView.EventClickListener() {
                @Override
                public void onEventClick(WeekViewEvent clickedEvent, RectF eventRect) {
                    if (clickedEvent instanceof TaskSlot) {
                        taskHandler.setActTaskSlot((TaskSlot) clickedEvent);
                        // An event opens the task menu in embedded form and shows it at the
                        // event's rectangle on the grid.
                        showTaskMenu(findViewById(R.id.taskList), true).show(eventRect, weekView);
                    }
                }

                @Override
                public void onEmptyCellClick(WeekView.EmptyRect emptyRect) {

                    // An empty cell gives a day and an hour; e.g. a tap on Tuesday at 14 becomes
                    // Tuesday 14:00 in milliseconds.
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(emptyRect.day.getTime());
                    cal.set(Calendar.HOUR_OF_DAY, emptyRect.hourOfday);

                    final long resValue = cal.getTime().getTime();

                    // Defaults to true here, while the day header uses false for the same
                    // preference.
                    final boolean allowed = PreferenceHelper.getBoolean(ActTaskManager.this, "ALLOW_NEW_TASK", true);

                    if (allowed) {
                        Date date = cal.getTime();
                        long now = Controller.get().clock_getCurrentTimeMillis();
                        long todayStart = DateHelpers.getDayStartDate(now);

                        // Only cells from today's start on offer a new task.
                        if (!date.before(new Date(todayStart))) {
                            final QuickActionBar bar = new QuickActionBar(ActTaskManager.this);

                            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                                bar.setViewMode(1);
                            else {
                                bar.setAlternateContentView(R.layout.quick_action_bar2);
                                bar.setViewMode(4);
                            }

                            String label = DateHelpers.getDateTimeSimpleFromTime(cal.getTime().getTime(), ActTaskManager.this);

                            QuickAction mQuickAction = new QuickAction(ActTaskManager.this, "id:label", R.drawable.ic_calendar_today_blue_48dp, label);
                            mQuickAction.setShowSeperator(true);
                            mQuickAction.setClickable(false);
                            bar.addQuickAction(mQuickAction);

                            label = getCustomString(R.string.TASKCREATENEW);
                            mQuickAction = new QuickAction(ActTaskManager.this, "id:edit", R.drawable.ic_calendar_plus_blue_48dp, label);
                            mQuickAction.setShowSeperator(true);
                            bar.addQuickAction(mQuickAction);

                            label = getCustomString(R.string.Menu_Back);
                            mQuickAction = new QuickAction(ActTaskManager.this, "id:back", R.drawable.ic_arrow_left_bold_circle_blue_48dp, label);
                            mQuickAction.setShowSeperator(false);
                            bar.addQuickAction(mQuickAction);

                            bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
                                @Override
                                public void onQuickActionClicked(QuickActionWidget widget, int position) {
                                    if (widget.getQuickAction(position).getId().equals("id:edit")) {
                                        handleNewTaskClick(resValue);
                                    }
                                }});

                            bar.show(emptyRect.rectF, weekView);
                        }
                    }
                }
            });
        }

        // Title like "KW 12" from the week number of the first date, with the week's date range as
        // second line.
        String menuTitle = getCustomString(R.string.T_KW) + " "
                + String.valueOf(DateHelpers.getKWfromTime(periodDates.get(0).getTime()));

        initHeader(true, true, menuTitle, DateHelpers.getKWString(periodDates.get(0), periodDates.get(periodDates.size() - 1)));

        initListHeader();

        ((MomentApp) getApplication()).setActDate(taskHandler.getDate());

        // Shows the name of the logged-in mobile resource.
        TextView customerView = (TextView) findViewById(R.id.tvUserState);
        customerView.setText(ResourceDataHandler.getInstance().getMobileLoginResource().getName());

        initDrawerLayout();
    }

	/**
	 * Shows the month calendar (mode 3); the grid and its data are rebuilt only when missing,
	 * forced, or when the loaded period is not a month.
	 */
	private void showCalendar(boolean forceReload)
	{
		// calendar mode
		mode = 3;

		findViewById(R.id.LLTaskList).setVisibility(View.VISIBLE);

		if (taskListView != null)
			taskListView.setVisibility(View.GONE);
		
		if (expandableListView != null)
			expandableListView.setVisibility(View.GONE);

		findViewById(R.id.LLTaskBodyInfo).setVisibility(View.GONE);
		extraTaskMode = 0;

		if (isSubList)

			isSubList = false;

		findViewById(R.id.taskListHeader).setVisibility(View.GONE);
		findViewById(R.id.LLTaskLIstHeaderWhite).setVisibility(View.GONE);
		// The month view has its own header, so the default header and list headers are hidden.
		findViewById(R.id.LLHeader).setVisibility(View.GONE);
		findViewById(R.id.LLHeaderMain).setVisibility(View.GONE);

		LinearLayout llCalendar = (LinearLayout) findViewById(R.id.MonthCalendar);

		// rebuild the calendar unless a month period is already loaded
		if (monthCalendar == null || forceReload || taskHandler.getPeriodMode() != 2)
		{
			// Dates of the month around the current date, loaded as period mode 2.
			periodDates = taskHandler.calculateMonthPeriod();

			taskHandler.initTaskSlotsForPeriod(periodDates, 2);
			
			Calendar cal = Calendar.getInstance();
			cal.setTime(periodDates.get(0));

			monthCalendar = new MonthCalendar(this, llCalendar);

			// Month and year come from the first period date; cells are filled by
			// fillViewWithData.
			CalendarAdapter calendarAdapter = new CalendarAdapter(this, this,
					R.layout.calendar_element, cal.get(Calendar.MONTH),
					cal.get(Calendar.YEAR));


			monthCalendar.setCalendarAdapter(calendarAdapter);
			
			monthCalendar.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
										int position, long id)
				{
					if (view.findViewById(R.id.day) != null)
					{
						TextView dayView = (TextView) view.findViewById(R.id.day);
						Calendar c = Calendar.getInstance();
						Object obj = view.getTag();
						String s = "";
						// Cells of the neighbouring months are tagged "next" or "last", so their
						// day numbers belong to that month.
						if (obj != null && obj instanceof String)
							s = (String) obj;
						int year = monthCalendar.getYear();
						int month = monthCalendar.getMonth();

						if (s.equals("next"))
						{
							// Month wraps across years: December (11) plus one gives January (0)
							// of the next year, and January minus one gives December of the
							// previous year.
							month++;
							if (month > 11)
							{
								year += 1;
								month = 0;
							}
						}
						else if (s.equals("last"))
						{
							month--;
							if (month < 0)
							{
								year -= 1;
								month = 11;
							}
						}

						// The day number is read from the cell text, and the chosen date opens in
						// the day list.
						c.set(year, month,
								Integer.parseInt(dayView.getText().toString()));

						taskHandler.setDate(c.getTime());
						showDayList(true, true);
					}
				}
			});
		}

		// The calendar fills the whole body.
		llCalendar.setVisibility(View.VISIBLE);
		llCalendar.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		((TextView) findViewById(R.id.CalendarHeaderInfo2)).setText(getCustomString(R.string.Menu_TaskSimple)
                + ": " + taskHandler.getNumTasksForCurrentPeriod());

		initFilterHeader(findViewById(R.id.LLHeaderFilterCalendar));
		
		super.setNavigationClickView(findViewById(R.id.CalendarButtonMenu));

		((MomentApp) getApplication()).setActDate(taskHandler.getDate());

		initDrawerLayout();
	}

	/**
	 * Fills one calendar cell: the badge counts slots, absences and holidays of the day, the to-do
	 * field shows the ones not closed, and the background marks today, running work, or absences.
	 */
	@Override
	public void fillViewWithData(View v, int day, int month, int year)
	{
		GregorianCalendar cal = new GregorianCalendar();
		cal.set(year, month, day);
		List<TaskSlot> slotsOnDate = taskHandler.getDayTaskFromPeriod(cal.getTime());
		int tasksOnDate = 0;
		// Absences and holidays count towards the total but never as closed.
		List<Absence> absenceId = AbsenceDataHandler.getInstance().getAbsenceListOnDate(cal.getTime());

		if(absenceId != null && absenceId.size() > 0)
			tasksOnDate += absenceId.size();

		List<Holiday> holidayId = AbsenceDataHandler.getInstance().getHolidayListOnDate(cal.getTime());
		if(holidayId != null && holidayId.size() > 0)
			tasksOnDate += holidayId.size();

		int closedTask = 0;
		boolean hasTasksForChange = false;
		Date date = cal.getTime();

		if (slotsOnDate != null && slotsOnDate.size() > 0)
		{
			for (TaskSlot slot : slotsOnDate)
			{
				// Slots without a task count in the total but are neither open nor closed in the
				// loop below.
				tasksOnDate++;
				
				if(slot.getTask() == null)
					continue;

				// Closed means task state 5 or 6, client status 2 or 5, or an extra status; open
				// slots with status 1 or 3 mark the day orange.
				if (slot.getTask().getTaskState() != 6 && slot.getTask().getTaskState() != 5 
						&& slot.getClientStatus() != 2 && slot.getClientStatus() != 5 
						&& !slot.hasExtraStatus())
				{
					if (slot.getClientStatus() == 1 || slot.getClientStatus() == 3)
						hasTasksForChange = true;
				}
				else
					closedTask++;
			}
		}

		if (tasksOnDate > 0)
		{
			TextView tasks = (TextView) v.findViewById(R.id.terminAnzahl);

			tasks.setText(String.valueOf(tasksOnDate));
			tasks.setVisibility(View.VISIBLE);

			tasks.setTextAppearance(this, R.style.myTextViewStyleCalendarHasDay);

			((TextView) v.findViewById(R.id.day)).setTextColor(getResources().getColor(R.color.Black));
			((TextView) v.findViewById(R.id.day)).setTypeface(Typeface.DEFAULT_BOLD);
			v.findViewById(R.id.llCalendar_Element).setBackgroundResource(R.drawable.selector_white);

			// e.g. 3 slots with 1 closed plus 1 absence gives a badge of 4 and 3 to do; with 0 to
			// do a check icon replaces the number.
			int openTasks = tasksOnDate - closedTask;

			if (openTasks > 0)
			{
				v.findViewById(R.id.LLCalendarBody).setVisibility(View.VISIBLE);
				((TextView) v.findViewById(R.id.CalendarTextToDo)).setText(String.valueOf(openTasks));
			}
			else
			{
				v.findViewById(R.id.LLCalendarBody).setVisibility(View.VISIBLE);
				((ImageView) v.findViewById(R.id.CalendarImageToDo)).setImageResource(R.drawable.ic_check_circle_blue_24dp);
				((TextView) v.findViewById(R.id.CalendarTextToDo)).setText("");
			}
		}

		// Today and days with running or stopped slots take precedence over the absence colour.
		if (DateHelpers.compareDate(date, new Date(Controller.get().clock_getCurrentTimeMillis())) == 0 || hasTasksForChange)
		{
			v.findViewById(R.id.llCalendar_Element).setBackgroundResource(R.drawable.selector_orange);
			((TextView) v.findViewById(R.id.day)).setTextColor(getResources().getColor(R.color.White));
			((TextView) v.findViewById(R.id.day)).setTypeface(Typeface.DEFAULT_BOLD);

		}
		else if(holidayId != null && holidayId.size() > 0 || absenceId != null && absenceId.size() > 0)
		{
			v.findViewById(R.id.llCalendar_Element).setBackgroundResource(R.drawable.bg_white_blue);
			((TextView) v.findViewById(R.id.day)).setTextColor(getResources().getColor(R.color.White));
			((TextView) v.findViewById(R.id.day)).setTypeface(Typeface.DEFAULT_BOLD);
		}
	}

	/**
	 * Lists the tour's slots (mode 5) in a flat list and stores the list and tour id in the
	 * application, so initTaskHandler can reuse them next time.
	 */
	private void showTourView()
	{
		long tempTime = System.currentTimeMillis();
		findViewById(R.id.LLTaskList).setVisibility(View.VISIBLE);
		actSlots = taskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter();
		((MomentApp) getApplication()).setSlots(actSlots);
		((MomentApp) getApplication()).setActTourId(tour_oid);

		if (actSlots.size() > 0)
		{
			findViewById(R.id.LLTaskBodyInfo).setVisibility(View.GONE);
			// The adapter's date is the stored tour's day, or the day of a day tour.
			TaskListAdapter adapter = new TaskListAdapter(ActTaskManager.this, actSlots, taskGuiHandler, isSubList, viewMode, actTour != null ? new Date(actTour.getDay_valid()) : actTourDate);
			findViewById(R.id.taskList).setVisibility(View.VISIBLE);

			taskListView = (ListView) findViewById(R.id.taskList);
			taskListView.setAdapter(adapter);

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			boolean setting = sharedPreferences.getBoolean("PROJECTTIME_TASKSLOTRECORDING", false);

			// Booking mode lets the rows offer project time booking.
			if (setting)
				taskGuiHandler.setIsBookingMode();

			taskListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id)
				{
					// The bounds check keeps a stale row position from reaching a shrunk list.
					if (actSlots != null && actSlots.size() > position)
					{
						taskHandler.setActTaskSlot(actSlots.get(position));
						showTaskMenu(view, false);
					}
				}
			});

		}
		else
		{
			((TextView) findViewById(R.id.TaskBodyText)).setText(getCustomString(R.string.T_TaskNoData));
			findViewById(R.id.taskList).setVisibility(View.GONE);
			findViewById(R.id.LLTaskBodyInfo).setVisibility(View.VISIBLE);

		}

		findViewById(R.id.taskListHeader).setVisibility(View.GONE);
		initHeader(false, false, null, null);
		// Logs how long building the view took.
		tempTime = System.currentTimeMillis() - tempTime;
		Log.i("TASK", "SHOW TOUR TASK VIEW TIME: " + tempTime);
	}

	/**
	 * Shows the day's slots as an expandable tree with sub-tasks as children (inspection mode),
	 * all groups collapsed.
	 */
	private void showInspectionView()
	{
		long tempTime = System.currentTimeMillis();
		findViewById(R.id.taskList).setVisibility(View.GONE);
		findViewById(R.id.expandableTaskList).setVisibility(View.VISIBLE);

		actSlots = taskHandler.getTaskSlotsForCurrentDate();

		if (actSlots.size() > 0)
		{
			for (TaskSlot slot : actSlots)
			{
				// Sub-tasks are loaded only for slots that report having some, so the adapter can
				// show them as children.
				if (slot.countSubTasks() > 0)
				{
					TaskDataHandler.initSubTasks(slot);
				}
			}

			taskGuiHandler.setUseInspectionView(true);

			// Picking a slot from inside the adapter opens its task menu as well.
			TaskExpandableAdapter taskExpandableAdapter = new TaskExpandableAdapter(ActTaskManager.this, actSlots, taskGuiHandler, taskHandler.getDate(), new TaskDialogHandler.OnTaskPickedListener()
			{
				@Override
				public void onTaskPicked(TaskSlot slot)
				{
					taskHandler.setActTaskSlot(slot);
					showTaskMenu(expandableListView, false);
				}

				@Override
				public void onAlternativeTextPicked(String fom)
				{

				}
			});

			expandableListView = (ExpandableListView) findViewById(R.id.expandableTaskList);
			expandableListView.setAdapter(taskExpandableAdapter);


			expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {

					// Expansion is toggled by hand and the click is consumed (true), so the
					// default handling does not toggle it a second time.
					if (ActTaskManager.this.expandableListView.isGroupExpanded(i))
					{
						ActTaskManager.this.expandableListView.collapseGroup(i);
					}
					else
					{
						ActTaskManager.this.expandableListView.expandGroup(i);
					}

					return true;
				}
			});

			// setListener
			expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
			{
				@Override
				public boolean onChildClick(ExpandableListView expandableListView, View v, int groupPosition, int childPosition, long id)
				{
					// Children are the sub-tasks of the slot at the same group position.
					TaskSlot slot = actSlots.get(groupPosition).getSubTasks().get(childPosition);

					taskHandler.setActTaskSlot(slot);
					showTaskMenu(v, false);

					return true;
				}
			});

			expandableListView.setGroupIndicator(null);
			expandableListView.setDividerHeight(0);

			for (int i = 0; i < actSlots.size(); i++)
			{
				expandableListView.collapseGroup(i);
			}
		}
		else
		{
			((TextView) findViewById(R.id.TaskBodyText)).setText(getCustomString(R.string.T_TaskNoData));
			findViewById(R.id.expandableTaskList).setVisibility(View.GONE);
			findViewById(R.id.LLTaskBodyInfo).setVisibility(View.VISIBLE);
		}

		findViewById(R.id.taskListHeader).setVisibility(View.GONE);

		((MomentApp) getApplication()).setActDate(taskHandler.getDate());

		initHeader(true, true, DateHelpers.getDateFromTime(taskHandler.getDate().getTime(), 2, ActTaskManager.this), getCustomString(R.string.Menu_TaskSimple)
                + ": "
                + taskHandler.getTaskSlotsForCurrentDate().size());
		tempTime = System.currentTimeMillis() - tempTime;
		Log.i("TASK", "SHOW INSPECTION TASK VIEW TIME: " + tempTime);
	}

	/**
	 * Shows all loaded slots as one list in the given mode: 8 and 9 sort by a history entry in the
	 * actFilterAsc direction, other modes sort by compare mode 3; filtered false reuses actSlots
	 * as they are.
	 */
	private void showAllTasks(boolean filtered, int mode)
	{
		this.mode = mode;
		findViewById(R.id.LLTaskList).setVisibility(View.VISIBLE);

		if (filtered)
		{
			if (this.mode == 8)
				actSlots = taskHandler.sortTaskDataByHistoryEntry(taskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter(), actFilterAsc, 8);
			else if (this.mode == 9)
				actSlots = taskHandler.sortTaskDataByHistoryEntry(taskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter(), actFilterAsc, 9);
			else
			{
				// Default ascending sort of the handler's data before the list is taken.
				taskHandler.sortTaskDataDefault(true, true);
				
				actSlots = taskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter();
				
				for (TaskSlot slot : actSlots)
				{
					slot.setCompareMode(3);
				}
				
				Collections.sort(actSlots);
				
				// Copy taken before any search, the source for the live search of mode 10.
				clonedList = new ArrayList<TaskSlot>();
				
				for (TaskSlot slot : actSlots)
				{
					clonedList.add(slot);
				}
				
			}

		}

		if (actSlots.size() > 0)
		{
			findViewById(R.id.LLTaskBodyInfo).setVisibility(View.GONE);

			tasks = new TaskListAdapter(ActTaskManager.this, actSlots, taskGuiHandler, isSubList, viewMode , taskHandler.getDate());
			taskListView = (ListView) findViewById(R.id.taskList);
			taskListView.setAdapter(tasks);

			// setListener
			taskListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id)
				{
					taskHandler.setActTaskSlot(actSlots.get(position));
					showTaskMenu(view, false);
				}
			});

			findViewById(R.id.taskListHeader).setVisibility(View.VISIBLE);
			taskListView.setVisibility(View.VISIBLE);
		}
		else
		{
			((TextView) findViewById(R.id.TaskBodyText)).setText(getCustomString(R.string.T_TaskNoData));
			findViewById(R.id.LLTaskBodyInfo).setVisibility(View.VISIBLE);
			findViewById(R.id.taskList).setVisibility(View.GONE);
			findViewById(R.id.taskListHeader).setVisibility(View.GONE);
		}

		findViewById(R.id.MonthCalendar).setVisibility(View.GONE);
		
		// Only modes 8 and 9 show the default header, with the slot count.
		if(this.mode == 8 || this.mode == 9)
		{
			initHeader(true, true, getCustomString(R.string.Menu_TaskSimple)
                    + ": " + actSlots.size(), null);
			findViewById(R.id.LLHeader).setVisibility(View.VISIBLE);
		}
		else 
		{
			findViewById(R.id.LLHeader).setVisibility(View.GONE);
		}

		initListHeader();
	}


	/**
	 * Builds the quick action menu for the current slot from its state and the preferences, then
	 * wires every entry to its action; embedded returns the bar unshown so the caller places it,
	 * e.g. at a week grid event.
	 */
	private QuickActionBar showTaskMenu(View view, boolean embedded)
	{
		QuickAction action = null;
		TaskSlot actSlot = taskHandler.getActTaskSlot();
		// The list's slots come without their comments, resources and files: they are loaded from
		// the Mosys DB for the menu's entries, the co-driver check and the comments.
		TaskSlotDao.getInfoForSlot(this, actSlot);
		
		QuickActionBar bar = new QuickActionBar(this);
		// Non-embedded menus use view mode 3 and are shown at the given view; embedded ones use
		// portrait or landscape layouts.
		if (!embedded)
			bar.setViewMode(3);
		else
		{
			if (this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)
				bar.setViewMode(1);
			else
			{
				bar.setAlternateContentView(R.layout.quick_action_bar2);
				bar.setViewMode(4);
			}
		}


		// Full menus are for inspection mode or slots with a validity range; other slots only get
		// the pool entry ("id:finish" labelled as taking from the pool) plus the details entries.
		if (mode==11 || actSlot.getValidFrom()!=null || actSlot.getValidTo()!=null)
		{
			// Slots with another owner get only the details entries; the rest go on to the full
			// menu.
			if (actSlot.getResID()==null|| actSlot.getResID().compareTo(ResourceDataHandler.getInstance().getParkey())==0 || mode!=11 && actSlot.getValidFrom()==null && actSlot.getValidTo()==null)
			{
				// Sub-slots in inspection mode get no state entries.
				if ((mode!=11 || actSlot.getParent_slot_oid()==null))
					initTaskStateMenu(actSlot,bar,0);
				SharedPreferences sharedPreferences= PreferenceManager.getDefaultSharedPreferences(this);
				// With project time booking, a booking entry is added (chevron when the slot
				// already has active bookings); when task actions are not allowed, only an entry
				// to edit existing bookings is offered.
				if (sharedPreferences.getBoolean("PROJECTTIME_TASKSLOTRECORDING",false))
				{
					action = new QuickAction(this, "id:record", R.drawable.ic_timetable_blue_48dp,
							getCustomString(R.string.T_ActEdit));
					projectHandler=new ProjectTimeHandler(this,2,this);
					UUID actTaskId=null;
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
							// Activities are offered only while the slot is not running and its
							// task has activities.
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
					// A finished slot that still needs an invoice print also gets the entry to
					// finish the invoice.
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
					// A report PDF named after the slot id under the external storage's
					// MOMENT/reports folder; if it exists the report options are offered,
					// otherwise a request.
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
				// Read as ((actions allowed || TASK_FORMEDITONFINISHED) && (files || videos
				// allowed)) || the slot has files.
				if ( ((actSlot.allowTaskAction(this)) || PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_FORMEDITONFINISHED",true))  && (allowFiles || allowVideo) || hasFiles)
				{
					
					String menuLabel=null;
					// With files but no adding allowed, the entry only lists attached documents;
					// otherwise it is labelled for files, documents or videos and opens the files
					// menu.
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
				// bar; two or more are collapsed into a single "id:edit" submenu.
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
						// A single inlined move entry is relabelled as a general edit entry with a
						// pencil icon.
						if (bar.getQuickAction(bar.size()-1)!=null 
								&& bar.getQuickAction(bar.size()-1).getmTitle().equals(getCustomString(R.string.TERMIN_MOVETERMIN)))
						{
							bar.getQuickAction(bar.size()-1).setmTitle(getCustomString(R.string.TERMIN_EDIT));
							bar.getQuickAction(bar.size()-1).setmDrawable(getResources().getDrawable(R.drawable.ic_pencil_blue_48dp));
						}
					}	
					else
					{
						action = new QuickAction(this, "id:edit", R.drawable.ic_pencil_blue_48dp,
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
					bar.getQuickAction(0).setShowSeperator(true);
				}			
				// After an invoice was printed, a cancellation of that invoice can be requested.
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
					String id=widget.getQuickAction(which).getId();
					// Starting checks time recording and driver assignment first, then asks to
					// pause the other running task (when that preference is on), asks for
					// confirmation (TASK_ACTIONCHECK), checks a co-driver, or starts directly.
					if (id.equals("id:taskrun"))
					{
						if (checkTaskActionAllowed())
						{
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
						// Finishing needs all forms finished (or inspection mode); otherwise a
						// warning offers to open the forms.
						if (checkTaskActionAllowed())
						{
							if (mode==11 || FormDataHandler.hasAllFormsFinished(ActTaskManager.this, getTaskHandler().getActTaskSlot()))
							{
								boolean doWarnMin=false;
								// Minimum-duration check for a running slot: e.g. 60 planned
								// minutes, 30 worked and a setting of 20 give 30 + 20 < 60, so the
								// finish dialog warns.
								if (taskHandler.getActTaskSlot().getClientStatus()==1 
										&& sharedPreferences.getInt("TASK_MINDURATINCHECK", 0)!=0)
								{
									TaskSlot slot=taskHandler.getActTaskSlot();
									int minutes=(int)((slot.getPlannedTo().getTime()-slot.getPlannedFrom().getTime())/(60*1000));
									int worked=(int)((Controller.get().clock_getCurrentTimeMillis()-slot.getRecordingStartDate().getTime())/(60*1000));
									if (worked+sharedPreferences.getInt("TASK_MINDURATINCHECK", 0)<minutes)
										doWarnMin=true;
								}
								if (doWarnMin ||  PreferenceManager.getDefaultSharedPreferences(ActTaskManager.this).getBoolean("TASK_ACTIONCHECK", true))									
								{
									TaskDialogHandler.TaskFinishCheckDialog fragment=TaskDialogHandler.TaskFinishCheckDialog.newInstance( new TaskDialogHandler.IOnTaskFinishListener() {
										@Override
										public void onTaskFinish(TaskSlot act, int resolution, String comment) 
										{
											// With invoice requests on, a plain finish (resolution
											// 0) becomes resolution 10 when the slot has no
											// articles or its invoice was already printed, the
											// same value the invoice-finish entry sends.
											if (resolution==0 && PreferenceManager.getDefaultSharedPreferences(ActTaskManager.this).getBoolean("TASK_INVOICE_REQUEST",false) 
													&& (act.getTaskSlotArticles().size()==0  || act.getInvoicePrintDate()!=0L))
												resolution=10;
											
										        handleTaskSlotAction(2,resolution,comment);							
										}
									});
									fragment.setActSlot(taskHandler.getActTaskSlot());
									if (doWarnMin) fragment.setDoWarnMin();
									showDialogFragment(fragment, "fragment_finishcheck");
									// The dialog continues through its listener, so nothing after
									// the return may run now.
									return;
								}
								else
								{
									handleTaskSlotAction(2,0,null);															
								}								
							}							
							else
							{
								// Confirming the warning opens the forms (action 8) instead of
								// finishing.
								TaskDialogHandler.TaskFinishMandatoryWarningDialog fragment=TaskDialogHandler.TaskFinishMandatoryWarningDialog.newInstance(new TaskDialogHandler.OnTaskFinishMandatoryListener(){
									@Override
									public void onTaskFinishMandatory() 
									{
										handleTaskSlotAction(8,0,null);	
									}								
								});
								showDialogFragment(fragment, "fragment_finishmadatorycheck");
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
								// Without confirmation, the cancel goes straight through
								// cancelTask with state 0 and no comment.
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
					else if (taskHandler.getActTaskSlot().getSlotStateActionList().size()==1 && id.equals(taskHandler.getActTaskSlot().getSlotStateActionList().get(0).getName()))
					{
						if (checkTaskActionAllowed())
						{
							handleTaskSlotAction(9, taskHandler.getActTaskSlot().getSlotStateActionList().get(0).getKey(), null);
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
								 // Reopening without confirmation runs action 7.
								 handleTaskSlotAction(7,0,null);	
							}
						}
					}
					else if (id.equals("id:stop"))
					{
						if (checkTaskActionAllowed())
						{
						        // Pausing keeps the slot's current resolution.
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
						// One form with values opens its values directly; several open a list to
						// choose from.
						List<FormInfo> forms=FormDataHandler.getFormInfoForDescriptionsWithValues(ActTaskManager.this, taskHandler.getActTaskSlot());
						if (forms==null || forms.size()==0)
							return;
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
						// Read-only file dialog with all files of the slot.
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
						// With active bookings, a small menu offers a new booking or editing them;
						// checkRes4Task returns true when it showed a resource picker, which then
						// opens the booking dialog itself.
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
				  		// With REPORT_NEED_PRINTERSHARE, a report is requested only if a
				  		// particular printing app is installed, found by scanning installed
				  		// packages; otherwise a dialog offers to install it.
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
					            	// Requests are refused while local changes are not yet synced,
					            	// so the server builds the report from current data.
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
						// Request 14 asks for the invoice; "TRUE" marks that the slot was printed
						// before, so a duplicate is meant.
						doMomentWebServiceRequest(messageHandler,14, getTaskHandler().getActTaskSlot().getId(),getTaskHandler().getActTaskSlot().getInvoicePrintDate()!=0L ? "TRUE" : null, true);	
					}
					else if (id.equals("id:invoicereqstorno")) // request cloud invoice storno
					{
						// Request 16 asks to cancel the invoice, with the same duplicate marker.
						doMomentWebServiceRequest(messageHandler,16, getTaskHandler().getActTaskSlot().getId(), getTaskHandler().getActTaskSlot().getInvoicePrintDate()!=0L ? "TRUE" : null,  true);	
					}					
					else if (id.equals("id:invoiceprint")) // print invoice
					{
						// Prints only when the matching file exists: the original before the first
						// print, or a duplicate.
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
					// Exceptions are printed and swallowed, so a failing action leaves the menu
					// closed and the screen unchanged.
					exc.printStackTrace();
				}
			}
			});
		// Embedded bars are shown by the caller; every bar is registered with the application as
		// the current quick action.
		if (!embedded)
		        bar.show(view);
		((MomentApp)getApplication()).setCurrentQuickAction(bar);	
		return bar;
	}

    /**
     * Makes sure the slot is current, then switches Bluetooth on if needed, checks the printer's
     * state when a printer port is stored, or offers ways to connect a printer when none is.
     */
    private void checkInvoicePrinter(UUID taskId) {
        if (taskHandler.getActTaskSlot() == null) {
            // The slot may have been lost while the invoice request ran; it is looked up among the
            // loaded slots by id.
            taskHandler.setActTaskSlot(taskHandler.getTaskFromAllLoadedTasks(taskId));
        }

        if (!BluetoothService.isBluetoothEnabled()) {
            enableBluetooth();
        } else {
            boolean printAddressSet = !TextUtils.isEmpty(PrinterTask.getPortInfo(this));
            if (printAddressSet) {
                showWaitDialog(getCustomString(R.string.INVOICE_CHECK_PRINTER_STATE), false);
                // Status-check task with mode 1 and the slot id as reference, reporting to
                // messageHandler on the thread pool.
                PrinterTask t = new PrinterTask(messageHandler, this, 1);
                t.setRefGuid(taskHandler.getActTaskSlot().getId());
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
     * Loads the invoice file stored for the slot's print date and id, decodes it to a bitmap and
     * prints it in the background; the result comes back on messageHandler.
     */
    private void printInvoice(UUID taskId) {
        showWaitDialog(getCustomString(R.string.PRINT_WAIT_INFO), false);
        // get the invoice bitmap using filedatahandler
        if (taskHandler.getActTaskSlot() == null) {
            taskHandler.setActTaskSlot(taskHandler.getTaskFromAllLoadedTasks(taskId));
        }

        byte[] invoice = FileDataHandler
                .getInvoice(this,
                        taskHandler.getActTaskSlot().getInvoicePrintDate(),
                        taskHandler.getActTaskSlot().getId());
        Bitmap invoiceBitMap = BitmapFactory.decodeByteArray(invoice, 0, invoice.length);

        PrinterTask t = new PrinterTask(invoiceBitMap, messageHandler, this);
        t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
    }

    /**
     * starts the current task directly or asks for a co-driver first
     */
    public void checkCoDriver() {
        // Starts directly while working time is active and the slot has no resources or more than
        // one open state exists; with exactly one open state and slot resources it asks for a
        // co-driver (dialog 145); without active working time it does nothing.
        try {
            List<ResourceStateInfo> openStates = ResourceDataHandler.getInstance()
                    .getResourceStateInfoWithOpenStates();
            boolean hasSlotResources = false;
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
     * Records in the state history that the slot was started without a co-driver, then starts it
     * with its current resolution.
     */
    private void continueWithoutCoDriver() {
        if (taskHandler.getActTaskSlot() == null) {
            return;
        }
        TaskSlot actTaskSlot = taskHandler.getActTaskSlot();
        // History entry for status 1 with a fixed note, stamped with the current clock.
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
        // Shows a multi-choice picker of the slot's resources plus the logged-in resource when
        // booking per resource is on and the slot has resources; returns true when it did.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        boolean dialogShown = false;
        if (sp.getBoolean("TRACK_ACTIVITY_FOR_RESOURCES", false)
                && sp.getBoolean("TASK_RESOURCE_ENABLED", false)
                && taskHandler.getActTaskSlot().hasSlotResources()) {
            ResourceDialogHandler.ResourceListPickerDialog dialog = ResourceDialogHandler.ResourceListPickerDialog.newInstance(this);
            ArrayList resources = new ArrayList<>(taskHandler.getActTaskSlot().getSlotResources());
            resources.add(ResourceDataHandler.getInstance().getMobileLoginResource());
            dialogShown = true;
            dialog.setResources(resources, 1);
            dialog.setMultiChoice(true);
            // Routes the picked resources to the booking dialog in onResourcePicked instead of the
            // filter.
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
        int iCurPos = pos;
        // In running-task mode the entries depend on status: 0 (new) gives start, delete and
        // forms; 3 (stopped) gives start and forms; 1 (running) gives state actions, finish,
        // pause, set state and forms.
        if (isRunningTaskMode) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

            //region UNFINISHED and ACTIVE TASK
            if (ts.getClientStatus() == 0
                    && ts.isActive(this)) {
                // Start is offered when several tasks may run, when the other task is paused on
                // start, or when no task is current.
                if (sp.getBoolean("TASK_MULTIPLE_RUN", true) || sp.getBoolean("TASK_PAUSE_OTHER_ON_START", false) || ((MomentApp) (getApplication())).getCurrentTaskId() == null) {
                    QuickAction qaStart = new QuickAction(this, "id:taskrun", R.drawable.ic_play_circle_white_48dp, ts.getStringForState(this, 1));
                    qaStart.setShowSeperator(true);
                    qaStart.setBackGround(R.drawable.selector_chosen);
                    qaStart.setTextStyle(R.style.myTextViewStyle);
                    qabTask.addQuickAction(qaStart);
                    iCurPos++;
                }
                // The cancel entry itself is added later in showTaskMenu; here only the count is
                // raised.
                if (sp.getBoolean("TASK_ALLOW_STORNO", true)) {
                    iCurPos++;
                }
                // Only slots created on the device (creation type 1) can be deleted; the separator
                // goes away from the entry before the delete entry, at index 1 with the cancel
                // preference on, else at index 0.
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
                // Forms are offered when the task type has active form descriptions or the slot
                // has its own.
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
                // A stopped slot can be started again only in pause mode 0, with the same start
                // conditions as a new slot.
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
                if (ts.getSlotStateActionList().size() == 1) {
                    // A single state action is shown inline, using its name as id so the menu
                    // listener can match it.
                    QuickAction qaStart = new QuickAction(this, ((TaskResolution) ts.getSlotStateActionList().get(0)).getName(), R.drawable.ic_play_circle_blue_48dp, ((TaskResolution) ts.getSlotStateActionList().get(0)).getName(this));
                    qaStart.setShowSeperator(false);
                    qabTask.addQuickAction(qaStart);
                    iCurPos++;
                }

                QuickAction qa = new QuickAction(this, "id:finish", R.drawable.ic_check_circle_blue_48dp, ts.getStringForState(this, 2));
                qa.setShowSeperator(false);
                // Finish is highlighted once all forms are finished; the forms entry below is
                // highlighted while they are not.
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

                // The set-state submenu is left out when pause is in the main menu, cancel and
                // reset are off and there is at most one state action, since it would have nothing
                // new to show.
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
                qabTask.getQuickAction(0).setShowSeperator(false);
                iCurPos++;
            }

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
        // Finished slots get a highlighted forms entry when editing on finished is enabled.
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
        // Finished or cancelled slots can be reopened when allowed and the state history check
        // passes.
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

    /**
     * Submenu for the slot's files: existing server files, recorded files, scanning and importing
     * documents, and recording and importing videos, as allowed by the preferences.
     */
    private void showFilesMenu() {
        final QuickActionBar qa = new QuickActionBar(this);
        qa.setViewMode(3);

        QuickAction qi;
        boolean bHasServerFiles = taskHandler.getActTaskSlot().hasServerFiles();
        boolean bHasClientFiles = taskHandler.getActTaskSlot().hasClientFiles();

        if (bHasServerFiles) {
            qi = new QuickAction(this, "id:docs", R.drawable.ic_attachment_blue_48dp, getCustomString(R.string.attached_files));
            // The separator goes after whichever file list entry comes last.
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
                                List<EntityBlob> files = new ArrayList<>();
                                // Recorded files (creation type 1) are collected from both the
                                // task and the slot.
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

    /**
     * Set-state submenu for a running slot: its state actions when there are several, then pause,
     * cancel and reset as enabled.
     */
    private void showStateMenu() {
        final QuickActionBar qa = new QuickActionBar(this);
        qa.setViewMode(3);

        QuickAction qi;

        ArrayList<TaskResolution> taskStateActions = taskHandler.getActTaskSlot().getSlotStateActionList();
        if (taskStateActions.size() > 1) {
            for (TaskResolution a : taskStateActions) {
                qi = new QuickAction(this, a.getName(), R.drawable.ic_play_circle_blue_48dp, a.getName(this));
                qi.setShowSeperator(false);
                qa.addQuickAction(qi);
            }
            qa.getQuickAction(qa.size() - 1).setShowSeperator(true);
        }

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Pause appears here only in pause mode 0 and when it is not already in the main menu.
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

                                try {
                                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ActTaskManager.this);

                                    String wId = widget.getQuickAction(position).getId();
                                    if (wId.equals("id:stop")) {
                                        if (checkTaskActionAllowed()) {
                                            handleTaskSlotAction(3, taskHandler.getActTaskSlot().getResolution(), null);
                                        }
                                    } else if (wId.equals("id:remove")) {
                                        if (checkTaskActionAllowed()) {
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

    /**
     * Opens the shared details entries as a menu of their own.
     */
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

    /**
     * Fills the edit entries: finished or cancelled slots only get a follow-up slot, others get
     * move (planned) or fix time (unplanned), change duration (planned) and copy.
     */
    private void initTaskEditMenu(QuickActionBar qa) {
        TaskSlot slot = taskHandler.getActTaskSlot();
        qa.setViewMode(3);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if ((slot.getClientStatus() == 2)
                || (slot.getClientStatus() == 5)) {
            if (prefs.getBoolean("SLOT_NEWTOFINISHED", false)) {
                qa.addQuickAction(new QuickAction(this, "id:taskfollow", R.drawable.ic_calendar_plus_blue_48dp, getCustomString(R.string.TERMIN_NEWTOFINISHEDTERMIN)));
            }
        } else {
            if ((slot.getPlannedFrom() != null) && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SLOT_MOVE", false)) {
                qa.addQuickAction(new QuickAction(this, "id:taskmove", R.drawable.ic_arrow_right_bold_circle_blue_48dp, getCustomString(R.string.TERMIN_MOVETERMIN)));
            } else {
                if ((slot.getPlannedFrom() == null) && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SLOT_FIXTIME", false)) {
                    qa.addQuickAction(new QuickAction(this, "id:taskfix", R.drawable.ic_navigation_blue_48dp, getCustomString(R.string.TERMIN_FRIST_TOFIX)));
                }
            }
            if ((slot.getPlannedFrom() != null) && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SLOT_CHANGEDURATION", false)) {
                qa.addQuickAction(new QuickAction(this, "id:taskdur", R.drawable.ic_timetable_blue_48dp, getCustomString(R.string.TERMIN_CHANGEDURATION)));
            }
            if (prefs.getBoolean("SLOT_NEWTOACTIVE", false)) {
                qa.addQuickAction(new QuickAction(this, "id:tasknew", R.drawable.ic_calendar_plus_blue_48dp, getCustomString(R.string.TERMIN_COPYTERMIN)));
            }
        }
    }

    /**
     * Runs the edit entries; it also receives every id of the task menu and ignores those it does
     * not know.
     */
    private void handleTaskEditMenuActions(String wId) {
        switch (wId) {
            case "id:taskedit":
            case "id:taskmove":
                // Move opens the slot time dialog in mode 0, preset with the slot's vehicle when
                // vehicle choice is on.
                TaskDialogHandler.TaskNewTaskSlotTimeDialog dlgTaskTime = TaskDialogHandler.TaskNewTaskSlotTimeDialog.newInstance(
                        this, getTaskHandler().getActTaskSlot(), 0);
                dlgTaskTime.setTaskDataHandler(taskHandler);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                if (prefs.getBoolean("CHOOSE_COSTRESOURCE", false)) {
                    if (getTaskHandler().getActTaskSlot().getCost_resource() != null)
                        dlgTaskTime.setCostResource(getTaskHandler().getActTaskSlot().getCost_resource());
                }
                showDialogFragment(dlgTaskTime, "fragment_move");
                break;
            case "id:taskdur":
                // Only slots with a start time can change duration; the picker starts at the
                // current duration, e.g. 95 minutes gives 1:35, in 5-minute steps.
                if (getTaskHandler().getActTaskSlot().getSlotFromTime() != null) {
                    PickerDialogHandler.TimePickerDialog timeDialog = PickerDialogHandler.TimePickerDialog.newInstance(new PickerDialogHandler.OnTimePickedListener() {
                        @Override
                        public void onTimePicked(int hour, int minute, int mode, boolean removePicker) {
                            // The picked hours and minutes become minutes, e.g. 1:35 gives 95.
                            taskHandler.getActTaskSlot().updateDuration(hour * 60 + minute);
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
                    timeDialog.setTime((int) getTaskHandler().getActTaskSlot().getDuration() / 60,
                            (int) getTaskHandler().getActTaskSlot().getDuration() % 60, 0);
                    timeDialog.setIntervalMin(5);
                    showDialogFragment(timeDialog, "fragment_taskduration");
                } else
                    Toast.makeText(this, getCustomString(R.string.TASK_DURATION_CHANGE_NOT), Toast.LENGTH_SHORT).show();
                break;
            // Copy and follow-up both open the slot time dialog in mode 1 and differ only in the
            // header.
            case "id:tasknew":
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

    /**
     * Runs the shared details entries; unknown ids are ignored.
     */
    private void handleTaskMoreDetailsActions(String wId) {
        switch (wId) {
            case "id:show":
                // In tour mode the map shows the tour, focused on the task's foreign key;
                // elsewhere it shows the single slot.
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
                // State history of the slot, newest first.
                dlgHist.setStateHistory(DaoFactory.getInstance()
                        .createTaskSlotStateHistoryDao().getByGuids(
                                "slot_oid",
                                EntityHelper.entityToList(taskHandler.getActTaskSlot()
                                        .getId()), null,
                                "date_valid desc"));
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                // With received info saved, the dialog also shows when the slot was received.
                if (prefs.getBoolean("TASK_SAVE_RECEIVED_INFO", false)) {
                    EntityHistoryEntry entry = DaoFactory.getInstance()
                            .createEntityHistoryDao().getEntryForType(taskHandler.getActTaskSlot().getId(), EntityHistoryEntry.TASKSLOT_RECEIVED);
                    if (entry != null)
                        dlgHist.setReceivedDate(entry.getTimeStamp());
                }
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

    /**
     * Blocks task actions while time recording or driver assignment does not allow them, showing
     * the matching dialog and returning false.
     */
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
	
	/**
	 * Applies a state action to the current slot, saves it and its history, syncs and redraws;
	 * oldstate carries the resolution or state key for the action and taskComment the user's
	 * comment.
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
		
		// Without a current slot the action cannot be applied, so the view is redrawn instead.
		if(actTaskSlot == null){
			Log.i("TASKACTION", "TASK ACTION CONTEXT LOST! TRY TO RELOAD VIEW...");
			reloadView();
			return;
		}
		
		try{
			
			// Reopen sets the slot back to status 0, logs it, resets sub-lists and marks data
			// changed for the tour caller.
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
					
					// The running task is looked up among the loaded slots first and read from the
					// database only if not found.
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
					
					// Only a task that is still running is paused, with its own history entry.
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
				
				// The current task id is tracked only when just one task may run.
				if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_MULTIPLE_RUN", false)){
					((MomentApp)getApplication()).setCurrentTaskId(actTaskSlot.getId());
				}
				
				TaskDataHandler.handleTaskSlotStateHistoryAction(actTaskSlot, taskComment);
				
				if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_ACTION_SAVE2HISTORY", true)){
				
					//save history?
					DaoFactory.getInstance().createEntityHistoryDao().save(
							actTaskSlot.createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_STARTED));
				}
				
				// With editing on run, starting without form descriptions ends here with a note, a
				// redraw and a sync; with descriptions the forms open after the redraw.
				if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_EDITONRUNNING", true)){
					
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
				
				// Slots whose task type needs a report and that are not signed first show the
				// report dialog; the wanted resolution and comment are parked on the slot until it
				// returns.
				if(!actTaskSlot.isSigned() && actTaskSlot.getTask().getTaskDescription().hasTaskReport()) {
					
					actTaskSlot.setTmpClientStatus(oldstate, taskComment);
					
					TaskDialogHandler.TaskSlotReportDialog dlg = TaskDialogHandler.TaskSlotReportDialog.newInstance(actTaskSlot,
							new TaskDialogHandler.OnTaskSlotReportFinishedListener() {
						
						
						@Override
						public void onTaskSlotReportFinished(Bitmap bmpSignature, TaskSlot slot) {
							
							try {
								
								//update taskslots
								taskHandler.setActTaskSlot(slot);
								
								// The signature is saved as a PNG blob of creation type 1 owned by
								// the slot, with its bytes stored as separate content.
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
														
								// Runs the finish again with the slot returned by the dialog; a
								// parked resolution of 0 is passed as -1.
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
				
				// Finishing proper: the handler finishes the slot, the current task id is cleared
				// in single-run mode, and history and an optional comment are saved.
				TaskDataHandler.finishTask(actTaskSlot, oldstate, this);
				
				if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_MULTIPLE_RUN", false)){
					((MomentApp)getApplication()).setCurrentTaskId(null);
				}
				
				TaskDataHandler.handleTaskSlotStateHistoryAction(actTaskSlot, taskComment);
				
				//save comment, if there is one
				if(taskComment != null && !taskComment.equals("")){
					
					// Comments are stored with the user's "surname, forename" and the current
					// time, already confirmed.
					TaskComment comment = new TaskComment(UUID.randomUUID(),ResourceDataHandler.getInstance().getParkey()
							, 
							Controller.get().userData_getUD().get_surename() + ", " + Controller.get().userData_getUD().get_forename(),
							
							taskComment, Controller.get().clock_getCurrentTimeMillis(), 0L);
					comment.setConfirmation_date(Controller.get().clock_getCurrentTimeMillis());
					
					saveNewComment(comment, false);
				}
				
				((MomentApp)getApplication()).doSync();
				
				Toast.makeText(this, getCustomString(R.string.TState_Finished), Toast.LENGTH_SHORT).show();
				
				// Logs a task-completed analytics event.
				eventLogger.logEvent(new AnalyticsEvent(Constants.COMPLETE_TASK_EVENT));
				
				//sort again
				taskHandler.sortTaskDataDefault(true, true);
				
				reloadView();
				
				newDataForTours = true;
				
				// May warn about a gap before the next task or ask for more tasks.
				handleNextTaskAction();
			}
			else if(action == 5){
				
				// Cancel sets status 5, clears the current task id when it is this slot, and
				// deactivates the slot's form instances.
				actTaskSlot.setClientStatus(5, oldstate);
				actTaskSlot.updateTaskSlotState(actTaskSlot.getClientStatus(), this);
				
				DaoFactory.getInstance().createTaskSlotDao().save(actTaskSlot);
				
				TaskDataHandler.handleTaskSlotStateHistoryAction(actTaskSlot, taskComment);
				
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
				
				// Reset sets status 0 and deactivates form instances like cancel, and logs a data
				// change instead of a cancel.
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
				
				// Delete deactivates the forms and the task itself and removes the slot from the
				// handler's lists, so it disappears on redraw.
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
				
				// Pause sets status 3; its history entry is saved whatever
				// TASK_ACTION_SAVE2HISTORY says.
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
			
				// A state action keeps the status, stores the action key as resolution and stamps
				// the update time; history is written before the slot is saved.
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
	 * Opens the forms of the current slot: a chooser for several form descriptions, the single
	 * form directly (created when none exists), or a note and the day list when there are none.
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
						// The chosen description is matched to its form info by id.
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
	 * After a finish or cancel, during time recording, warns when the next new task starts later
	 * than the allowed gap, or asks for more tasks when none is left.
	 */
	public void handleNextTaskAction(){
		
		if((PreferenceManager.getDefaultSharedPreferences(this).getInt("TASK_GAP_LEAVE_LZ", 0) != 0 || 
				PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_MORETASKCHECK", false)) &&
				((MomentApp)getApplication()).isTimeRecordingActive()){
			
			boolean runningfound = false;
			
			// With several runs allowed, nothing is checked while any loaded slot is running or
			// stopped.
			if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_MULTIPLE_RUN", true)){
				
				//in multitask mode: check if we are running or pausing some task
				for(TaskSlot sl : taskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter()){
				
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

							nextPlannedTask = actSlot;
						}
					}
				}
				
				int gaptime = PreferenceManager.getDefaultSharedPreferences(this).getInt("TASK_GAP_LEAVE_LZ", 0);
				
				// Gap check: e.g. a 30-minute gap at 10:00 with the next task at 11:00 gives 10:30
				// < 11:00, so the warning shows.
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
					
					showDialogFragment(warn, "fragment_nomoretasks");
					
				}
				
			}			
		}
	}
	
	/**
	 * Opens the new-task dialog for the given time, or for the handler's date when date is 0.
	 */
	public void handleNewTaskClick(long date) {
		
		// With quick tasks on and exactly one task type, task and slot are created in one dialog,
		// preset with the filtered vehicle when vehicle choice is on.
		if (PreferenceManager.getDefaultSharedPreferences(ActTaskManager.this).getBoolean("ALLOW_NEWQUICKTASK", false) &&
			((MomentApp) getApplication()).getTaskDescriptions() != null &&
			((MomentApp) getApplication()).getTaskDescriptions().size() == 1) {
			TaskDialogHandler.TaskNewTaskSlotTimeDialog d = TaskDialogHandler.TaskNewTaskSlotTimeDialog.newInstance(ActTaskManager.this, null, 2);
			d.setTaskDataHandler(taskHandler);
			if (PreferenceManager.getDefaultSharedPreferences(ActTaskManager.this).getBoolean("CHOOSE_COSTRESOURCE", false) && FilterHandler.getInstance().getFilterCostResource() != null) {
				d.setCostResource(FilterHandler.getInstance().getFilterCostResource());
			}
			d.setHeaderText(getCustomString(R.string.TASK_NEWSLOT));
			d.setNewTaskDescription(((MomentApp) getApplication()).getTaskDescriptions().get(0), null, null, null, date == 0 ? taskHandler.getDate().getTime() : date, null);
			showDialogFragment(d, "fragment_newtaskandslot");
		} else {
			TaskDialogHandler.TaskNewTaskDialog d = TaskDialogHandler.TaskNewTaskDialog.newInstance(ActTaskManager.this, ((MomentApp) getApplication()).getTaskDescriptions());
			d.setTaskDataHandler(taskHandler);
			d.setActDate(date == 0 ? taskHandler.getDate().getTime() : date);
			showDialogFragment(d, "fragment_newtask");
		}
	}

	/**
	 * Starts the form activity for the given form instance id, passed as NEXTSTATE together with
	 * the current slot's id; the result comes back as request 15.
	 */
	private void showForm(UUID nextState){
		Log.i("TASKRUNFORM","SHOWFORM ENTRY CALLED");
		Intent actForms = null;

		// The app receiver is unregistered before leaving for the other activity.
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

	/**
	 * Starts the map for a callMode: 3 shows the day, 4 the current slot, 1 the tour; each needs
	 * Google Play services, and otherwise only a warning is logged.
	 */
	private void showMap(int callMode, String formStateID)
	{
		Intent actMap = null;
		
		this.unregisterAppReceiver();
									
		Bundle b = new Bundle();
		b.putInt("MAPMODE", callMode);
		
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
	
	/**
	 * Opens the forms screen in the given mode (0 new, 1 open, 2 finished, as the drawer uses
	 * them); the result comes back as request 15.
	 */
	private void showFormRecording(int mode)
	{
		Intent actForms = null;
		
		this.unregisterAppReceiver();
									
		actForms = new Intent(ActTaskManager.this, ActForms.class);
		actForms.putExtra("FORMS", mode);
		startActivityForResult(actForms, 15);
	}
	
	/**
	 * Counts scanner files first so onActivityResult can detect a new scan, then starts the
	 * scanner's new-document intent; when no app handles it, a dialog offers to install one.
	 */
	private void showFileScanner(){
		try{
			nrDocs = FileDataHandler.getNumCamFiles();
			Intent intent = new Intent("com.intsig.camscanner.NEW_DOC"); 
			startActivityForResult(intent, 24);
		} catch (ActivityNotFoundException e){
			e.printStackTrace();
			GeneralDialogs.AppNotInstalledDialog appDialog = GeneralDialogs.AppNotInstalledDialog.newInstance();
			appDialog.setStoreAppUri("http://play.google.com/store/apps/details?id=com.intsig.camscanner");
			appDialog.show(getSupportFragmentManager(), "fragment_noapp");
		}
	}
	
	/**
	 * Opens the scanner files in delete mode 3.
	 */
	private void showFileDelete(){
		File[] camFiles = FileDataHandler.loadCamScannerFileList(this);
		showFileImport(camFiles, 3);
	}
	
	/**
	 * Opens the scanner files in import mode 1.
	 */
	private void showFileImport(){
		File[] camFiles = FileDataHandler.loadCamScannerFileList(this);
		showFileImport(camFiles, 1);
	}
	/**
	 * Turns the files into blobs and opens the file dialog in the given mode; in import mode the
	 * first file is pre-checked, and with no files only a toast is shown.
	 */
	private void showFileImport(File[] cameraFiles, int mode){
		try{
			if(!CollectionHelper.isEmpty(cameraFiles)){
		
				List<EntityBlob> files = initFiles(cameraFiles);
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
	 * Wraps each regular file with a supported extension as a blob of the current slot's task,
	 * creation type 1, with a content provider URI; other files are skipped.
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
		// Reading videos needs READ_MEDIA_VIDEO from Android 13 on and READ_EXTERNAL_STORAGE
		// before.
		String readPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? Manifest.permission.READ_MEDIA_VIDEO : Manifest.permission.READ_EXTERNAL_STORAGE;
		// With all permissions granted the capture activity starts as request 43; otherwise the
		// permission request dialog is shown.
		if (PermissionHelper.checkAndRequestPermissions(this, Manifest.permission.RECORD_AUDIO, readPermission, Manifest.permission.CAMERA)) {
			Intent intent = new Intent(this, ActVideoCapture.class);
			startActivityForResult(intent, 43);
		} else {
			PermissionInfoRequestHelper.getInstance().showPermissionRequestDialog(this, Manifest.permission.RECORD_AUDIO, readPermission, Manifest.permission.CAMERA);
		}
	}

	/**
	 * Opens the app's video files for import.
	 */
	private void showVideoImport(){
		File[] videoFiles = FileDataHandler.loadVideoFileList(this);
		try{
			if(!CollectionHelper.isEmpty(videoFiles)){

				List<EntityBlob> files = initFiles(videoFiles);
				// Video import always opens the dialog in import mode 1 with the first file
				// pre-checked.
				files.get(0).setChecked(true);
				this.fileHandler = new FileDialogHandler();
				fileHandler.setFiles(files);
				fileHandler.setDialogTitle(getCustomString(R.string.import_video));
				fileHandler.setIsFileLoader();
				fileHandler.showFileDialog(this, 1, false, this);
			}
			else{
				Toast.makeText(this, getCustomString(R.string.no_videos_available), Toast.LENGTH_SHORT).show();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Renames the newest scanner file to the picked text when a rename is pending; spaces become
	 * underscores, e.g. "site photo" becomes "site_photo".
	 */
	@Override
	public void onTextPicked(String key) {
		if(isFileRename){
			if(key != null && !key.isEmpty()){
				key = key.replaceAll(" ", "_");

				isFileRename = false;
				this.renameFile(key);
			}
		}
	}
	
	/**
	 * Renames the first listed scanner file to key plus its old extension, e.g. "site_photo" and
	 * ".pdf" give "site_photo.pdf", then reopens the import.
	 */
	private void renameFile(String key){
		File[] files = FileDataHandler.loadCamScannerFileList(this);
		if(files != null && files.length > 0){
			File file = files[0];
			// The extension is taken from the last dot of the path.
			String extension = file.getPath().substring(file.getPath().lastIndexOf('.'));
			
			files[0] = FileHelper.renameFile(file, 
					String.format("%s%s", key != null ? key : "CAM_SCANNER_"+DateHelpers.getDateTimeFileName(file.lastModified()), extension));
		}

		showFileImport(files, 1);
	}
	
	
	/**
	 * Opens the activity report (mode 5) for the current slot and the logged-in user; the result
	 * comes back as request 2.
	 */
	private void showTaskActivityReport(boolean editMode)
	{
		Bundle b = new Bundle();
		Intent report = new Intent(this, ActReport.class);
		b.putSerializable("USER", UUID.fromString(Controller.get().Mosys_GetParkey()));
		b.putBoolean("EDITMODE", editMode);
		b.putInt("MODE", 5);
		b.putSerializable("TASKID", taskHandler.getActTaskSlot().getId());
		
		report.putExtras(b);
		this.unregisterAppReceiver();
		startActivityForResult(report, 2);
	}
	
	/**
	 * Removes the running timers before cancelling through action 5; an IllegalStateException
	 * becomes a toast.
	 */
	public void cancelTask(int state, String statetext)
	{
		try{
			timeGuiHandler.removeTimer();
			handleTaskSlotAction(5, state, statetext);
		}catch(IllegalStateException e){
			e.printStackTrace();
			Toast.makeText(this, getCustomString(R.string.TERMIN_STARTNOTPOSSIBLE), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Removes the running timers before resetting through action 0.
	 */
	public void resetTask(){
		try{
			timeGuiHandler.removeTimer();
			handleTaskSlotAction(0, 0, null);
		}catch(IllegalStateException e){
			Toast.makeText(this, getCustomString(R.string.TERMIN_STARTNOTPOSSIBLE), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Applies a sort: modes 8 and 9 flip their direction; a null sorter toggles the default sort
	 * (overrideSortDirection forces ascending); the same filter again flips its direction when it
	 * allows both.
	 */
	private void sortAllListElements(TaskFilter sorter, boolean overrideSortDirection){
		if(mode == 9 || mode == 8){
			//sort toggle
			actFilterAsc = !actFilterAsc;
			showAllTasks(true, mode);
		}
		else if(sorter == null){
			actFilterAsc = overrideSortDirection || !actFilterAsc;
			taskHandler.sortTaskDataDefault(actFilterAsc, true);
			actFilter = null;
			showDayList(true, true);
		}
		else{
			if(actFilter != null && actFilter.getName().equals(sorter.getName())){
				FilterReference ref = sorter.getFilters().get(0);
				// A filter with one direction only cannot be flipped, so nothing changes.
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
			
			// Day mode sorts the loaded slots and redraws only when the filter has a layout; group
			// mode re-sorts the groups.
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
	
	/**
	 * Groups the loaded slots by the given filter; its first reference decides the direction, and
	 * the current slot is cleared so the header shows the group count.
	 */
	private void groupAllTasks(TaskFilter grouper){
		actFilter = grouper;
		actFilterAsc = (actFilter.getFilters().get(0).getSortDirection() == 0);
		
		taskHandler.setActTaskSlot(null);
		showTaskGroups(taskHandler.groupTaskData(taskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter(), actFilter));
	}
	
	/**
	 * Adds a ticking time to the given field, formatted with the mode and unit strings from the
	 * settings (default "d;h;m;s").
	 */
	public void addTimer(TextView field, long time) {
		Log.i("TASK", "TIME FOR RUNNING TASK SET FOR VIEW: " + field.getId());
		timeGuiHandler.addTimer(new TimesGuiHandler.TimeObject(field, time, MomentConfig.getTimeModeForSetting(this), PreferenceManager.getDefaultSharedPreferences(ActTaskManager.this).getString("STATE_TIMESTRINGS", "d;h;m;s")));
	}

	public TaskDataHandler getTaskHandler(){
		return taskHandler;
	}
	
	/**
	 * Left arrow: ignored while a load runs; otherwise steps back by the view's unit or leaves the
	 * current sub-list.
	 */
	@Override
	public void handleLeftAction() {
		if(taskHandler != null && !taskHandler.isRunning()){
			switch(mode){
				case 1:
					// A sub-list or extra list is left instead of going back a day.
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
					// One week back, measured as 7 × 24 hours.
					taskHandler.setDate(new Date(taskHandler.getDate().getTime() - DateUtils.WEEK_IN_MILLIS));
					showWeek(true);
					break;
				case 3:
					// The month period is reloaded and the calendar turned back, without
					// rebuilding the grid.
					taskHandler.setDateToLastMonth();
					periodDates = taskHandler.calculateMonthPeriod();
					taskHandler.initTaskSlotsForPeriod(periodDates, 2);
					monthCalendar.setToPreviousMonth();
					
					((TextView) findViewById(R.id.CalendarHeaderInfo2)).setText(getCustomString(R.string.Menu_TaskSimple)+": "+taskHandler.getNumTasksForCurrentPeriod());
					break;
				case 4:
					// With a slot shown, group mode goes back to the day list; otherwise it
					// regroups the previous day.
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
	
	/**
	 * Right arrow: ignored while a load runs; otherwise steps forward by the view's unit.
	 */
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
					// Group mode steps forward only when no group slot is shown.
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
	
	/**
	 * Adds the comment to the current slot, links and stamps it, and saves it; sendNow also syncs
	 * and redraws.
	 */
	public void saveNewComment(TaskComment tc, boolean sendNow){
		taskHandler.getActTaskSlot().addTaskComment(tc);
		tc.setSlot_oid(taskHandler.getActTaskSlot().getId());
		
		long currentTimestamp = Controller.get().clock_getCurrentTimeMillis();
		
		tc.setConfirmation_date(currentTimestamp);
		DaoFactory.getInstance().createTaskCommentDao().save(tc);
		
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
		
		reloadView();
	}

    @Override
    protected String getSettingsGroupName() {
        return "TASKHANDLING";
    }

    @Override
    public void doRunningTaskPause() {
        // After pausing the running task the data is reloaded.
        super.doRunningTaskPause();
        initTaskHandler();
    }


    @Override
    public void doPausedTaskStart() {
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
        Date newEnd = new Date(DateHelpers.getDayEndDate(newStartDate + newDurationInMin * 60 * 1000));
        if (notes != null && !notes.equals("")) {
            slot.setClientInfo(notes);
        }
        slot.updateTaskSlotTime(newStart, newEnd, new Date(newStartDate), new Date(newStartDate + newDurationInMin * 60 * 1000), newDurationInMin);
        DaoFactory.getInstance().createTaskSlotDao().save(slot);
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_ACTION_SAVE2HISTORY", true)) {
            DaoFactory.getInstance().createEntityHistoryDao().save(slot.createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_DATACHANGED));
        }
        ((MomentApp) getApplication()).doSync();
        Toast.makeText(this, getCustomString(R.string.TERMIN_CHANGEDURATION_DONE), Toast.LENGTH_SHORT).show();
        reloadView();
    }

    @Override
    public void onTaskSlotCopy(final TaskSlot source, final long newStartDate, int newDurationInMin, String notes) {
        // The copy gets the day bounds of the new time; a save result above 0 counts as success.
        TaskSlot taskCopy = source.copyTask(new Date(DateHelpers.getDayStartDate(newStartDate)), new Date(DateHelpers.getDayEndDate(newStartDate + newDurationInMin * 60 * 1000)));
        if (DaoFactory.getInstance().createTaskSlotDao().save(taskCopy) > 0) {
            Toast.makeText(this, getCustomString(R.string.TERMIN_COPYDONE), Toast.LENGTH_SHORT).show();
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_ACTION_SAVE2HISTORY", true)) {
                DaoFactory.getInstance().createEntityHistoryDao().save(taskCopy.createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_DATACHANGED));
            }
            ((MomentApp) getApplication()).doSync();
            // Reloads everything so the new slot is shown.
            initActivityData();
        } else {
            Toast.makeText(this, getCustomString(R.string.TERMIN_COPYERROR), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onTaskSlotNew(final Task task, long newStartDate , int newDurationInMin , String notes) {
        Date newStart = new Date(DateHelpers.getDayStartDate(newStartDate));
        Date newEnd = new Date(DateHelpers.getDayEndDate(newStartDate + newDurationInMin * 60 * 1000));

        if (DaoFactory.getInstance().createTaskDao().save(task) > 0) {

            TaskSlot taskCopy = TaskSlot.newSlotFromTask(task,
                    ResourceDataHandler.getInstance().getParkey(),
                    newStart,
                    newEnd,new Date(newStartDate),
                    newDurationInMin );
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
            Resource codriver  = EntityHelper.listIsNullOrEmpty(taskHandler.getActTaskSlot().getSlotResources()) ? null : taskHandler.getActTaskSlot().getSlotResources().get(0);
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

    /**
     * Dialog 145 answered without an action id means the user goes on without a co-driver.
     */
    @Override
    public void handleSingleMA(int fromAction, ResourceStateInfo selectedInfo, UUID action_id) {
        super.handleSingleMA(fromAction,selectedInfo,action_id);
        if(fromAction == 145) {
            if(action_id == null) {
                continueWithoutCoDriver();
            }
        }
    }

    @Override
    public void onSubTaskClick(final UUID parentTaskId) {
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
        if (res != null && res.size() > 0) {
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TRACK_ACTIVITY_FOR_RESOURCES", true)
                    && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_RESOURCE_ENABLED", false)
                    && pickRes4Project) {
                pickRes4Project = false;
                projectHandler.setResources((ArrayList<Resource>) res);
                projectHandler.showProjectTimeDialog(this, true, null);
            } else {
                Toast.makeText(this, getCustomString(R.string.MENU_FILTER_CHANGED), Toast.LENGTH_SHORT).show();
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
                        EntityBlobContent blob = new EntityBlobContent(FileHelper.readFile(f.getContentFile()), f.getId());
                        DaoFactory.getInstance().createEntityBlobContentDao().save(blob);
                        if (taskHandler != null) {
                            taskHandler.getActTaskSlot().getTask().addTaskFile(f);
                        }
                        FileHelper.deleteFile(f.getLocalURI());
                        // The imported file's content now points at a file named after the blob id
                        // in the app's external files folder.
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
                if (file != null) {
                    DaoFactory.getInstance().createEntityBlobDao().save(file);
                    EntityBlobContent blob = new EntityBlobContent(FileHelper.readFile(file.getContentFile()), file.getId());
                    DaoFactory.getInstance().createEntityBlobContentDao().save(blob);
                    FileHelper.deleteFile(file.getLocalURI());
                }
            }
            // Refreshes the list so new file counts show.
            if (taskListView != null) {
                ArrayAdapter ad = (ArrayAdapter) taskListView.getAdapter();
                if (ad != null) {
                    ad.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows the scanned resource with the sub-tasks that use it as vehicle; in inspection mode
     * picking one jumps to its row and opens its menu.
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
        // Cleared so the result is shown once.
        barCodeResult = null;
    }

	@Override
	public void onNewSyncInfoReceived(int Entity_type) {
		if (Entity_type == 4) {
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
        // In scan mode 5 the barcode is resolved to a type-11 resource by short name; it is shown
        // once slots are loaded.
        if (currentScanMode == 5) {
            barCodeResult = ResourceDataHandler.getInstance().getResourceForShortName(barcode, 11);
        }
    }





    @Override
    public void onFileSelected(EntityBlob file) {
        showFile(file);
    }
}
