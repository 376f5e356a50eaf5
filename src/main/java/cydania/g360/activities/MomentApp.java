package cydania.g360.activities;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.Window;
import android.widget.Toast;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import cydania.g360.R;
import cydania.g360.config.MomentConfig;
import cydania.g360.data.driving.VehicleInfo;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.project.ProjectTimeEntry;
import cydania.g360.data.state.MState;
import cydania.g360.data.login.LoginInfo;
import cydania.g360.data.state.ResourceStateInfo;
import cydania.g360.data.state.StateRequestInfo;
import cydania.g360.data.task.TaskDescription;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.task.Tour;
import cydania.g360.data.task.TourInfo;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.driving.DriverAssignment;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.MomentDialogFragment;
import cydania.g360.gui.dialog.VehicleDialogHandler;
import cydania.g360.interfaces.IProjectActions;
import cydania.g360.interfaces.IVehicleDialogListener;
import cydania.g360.logic.MomentWebService;
import cydania.g360.logic.datahandler.GPSPositionHandler;
import cydania.g360.logic.datahandler.MyFavoritesDataHandler;
import cydania.g360.logic.datahandler.NotificationHandler;
import cydania.g360.logic.datahandler.ProjectTimeHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.StateMachineHandler;
import cydania.g360.logic.datahandler.TextLookUpHandler;
import cydania.g360.logic.datahandler.TourDataHandler;
import cydania.g360.util.FileHelper;
import cydania.g360.util.Logger;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.applicationUpdate.AplicationUpdateActivity;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.gps.GPSException;
import dravaria.android.aMobis.mosys.MosysException;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/**
 * The application: it binds the Controller service, runs the Moment service requests and the
 * Mosys sync through it, and holds the app state and the helper handlers that the screens share.
 */
@ReportsCrashes(formKey = "")
public class MomentApp extends Application
{
	private static final int FOREGROUND_NOTIFICATION_ID = 4711;

	/** Login start time, set by ActLogin to log the login duration. */
	public long start;
	public boolean showReportOnResume;
	public boolean showTaskListOnResume;

	private boolean serviceBound;
	private boolean bindRequested;
	private Handler bindHandler;

	private MomentWebService webService;
	private NotificationHandler notificationHandler;
	private ProjectTimeHandler projectHandler;
	private GPSPositionHandler gpsPositionHandler;
	private MyFavoritesDataHandler favoriteHandler;

	private UUID currentTaskId;
	private Date actDate;
	private UUID actTourId;
	private List<TaskSlot> slots = new ArrayList<TaskSlot>();
	private VehicleInfo vehicleInfo;
	private LoginInfo loginInfo;
	private ActMoment currentAct;
	private Activity foregroundAct;
	private QuickActionWidget currentQuickAction;
	private final List<MomentDialogFragment> currentDialogs = new ArrayList<MomentDialogFragment>();

	private boolean pause;
	private boolean adminMode;
	private boolean networkDown;
	private boolean gpsChecked;
	private boolean updateCalled;
	private boolean forcedUpdate;

	private final ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			serviceBound = true;
			// 24 tells the binding screen that the Controller is ready
			if(bindHandler != null)
				bindHandler.sendEmptyMessage(24);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	@Override
	public void onCreate()
	{
		super.onCreate();
		// crash reports stay on the device (no form key, no mail); ErrorReporter must exist for
		// the login's custom data. ACRA keeps one application per process.
		try
		{
			ACRA.getErrorReporter();
		}
		catch(IllegalStateException notInitialized)
		{
			ACRA.init(this);
		}
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel channel = new NotificationChannel(getString(R.string.notification_channel_id),
					getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	/**
	 * Reads a boolean setting from the default shared preferences that MomentConfig writes. A
	 * setting that was never written is false.
	 */
	public static boolean getBooleanSetting(String key, Context context)
	{
		return PreferenceHelper.getBoolean(context, key, false);
	}

	/**
	 * Google Play services (and with it the map) are usable on this device.
	 */
	public static boolean checkMapsSupport(Context context)
	{
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	/**
	 * Like checkMapsSupport, but tells the user when Google Play services are missing.
	 */
	public static boolean checkGooglePlayService(Context context)
	{
		if(checkMapsSupport(context))
			return true;
		Toast.makeText(context, context.getString(R.string.common_google_play_services_unsupported_text, context.getString(R.string.app_name)), Toast.LENGTH_SHORT).show();
		return false;
	}

	/**
	 * Deletes the stored state models, so that the next model request loads all of them again.
	 */
	public static void clearModels(Context context)
	{
		File dir = new File(context.getFilesDir() + "/models/");
		String[] files = dir.list();
		if(files != null)
		{
			for(String file : files)
				new File(dir, file).delete();
		}
		StateMachineHandler.getInstance().resetHandler();
	}

	/**
	 * True when Mosys holds tables with local changes that still have to be synchronized.
	 */
	public static boolean requireDirtyMosysTables()
	{
		List<String> tables = Controller.get().Mosys_getDirtyTables();
		return tables != null && !tables.isEmpty();
	}

	/************ SERVICE ************/

	/**
	 * Starts and binds the Controller with the downloaded configuration. The handler gets message
	 * 24 once the service is bound.
	 */
	public void bindService(Handler handler)
	{
		bindHandler = handler;
		Controller.ConfigurationFilePath = getDir("config", Context.MODE_PRIVATE).getPath() + "/MobisConfig.xml";
		Intent intent = new Intent(this, Controller.class);
		startService(intent);
		bindRequested = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE) || bindRequested;
	}

	public void unbindService()
	{
		if(bindRequested)
		{
			unbindService(serviceConnection);
			bindRequested = false;
			serviceBound = false;
		}
	}

	public boolean isServiceBound()
	{
		return serviceBound;
	}

	/**
	 * A recreated screen without a running Controller goes back to the login.
	 */
	public void checkMomentService(Bundle savedInstanceState, ActMoment act)
	{
		if(!Controller.isInitialized())
		{
			Logger.warning("Controller not running on " + act.getClass().getSimpleName() + " - back to login");
			Intent intent = new Intent(act, ActLogin.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			act.startActivity(intent);
			act.finish();
		}
	}

	/**
	 * The web service is built again from the new configuration on the next use.
	 */
	public void clearMomentService()
	{
		webService = null;
	}

	/**
	 * Stops the Controller and deletes the databases and files of the app; the downloaded
	 * configuration stays.
	 */
	public void deleteApplicationData(Activity act)
	{
		if(notificationHandler != null)
			notificationHandler.stopTimer();
		unbindService();
		stopService(new Intent(this, Controller.class));
		for(String db : databaseList())
			deleteDatabase(db);
		FileHelper.deleteDirectory(getFilesDir());
		PreferenceHelper.openEditor(this).clear().commit();
		clearModels(this);
		if(!(act instanceof ActLogin))
		{
			Intent intent = new Intent(act, ActLogin.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			act.startActivity(intent);
			act.finish();
		}
	}

	/**
	 * Closes the app from the login screen: the Controller is stopped.
	 */
	public void exit()
	{
		if(notificationHandler != null)
			notificationHandler.stopTimer();
		PreferenceHelper.saveBoolean(this, "clean_logout", true);
		unbindService();
		stopService(new Intent(this, Controller.class));
		if(currentAct != null)
			currentAct.finishAffinity();
	}

	/**
	 * Closes the screens; the user stays logged in and the Controller keeps running.
	 */
	public void exitWhileLoggedIn()
	{
		if(currentAct != null)
			currentAct.finishAffinity();
	}

	/**
	 * Logs the user out of the Controller and returns to the login screen.
	 */
	public void logout(FragmentActivity act)
	{
		if(notificationHandler != null)
			notificationHandler.stopTimer();
		PreferenceHelper.saveBoolean(this, "clean_logout", true);
		if(Controller.isInitialized())
			Controller.get().Logout(true);
		loginInfo = null;
		favoriteHandler = null;
		currentTaskId = null;
		adminMode = false;
		gpsChecked = false;
		Intent intent = new Intent(act, ActLogin.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		act.startActivity(intent);
		act.finish();
	}

	/**
	 * Shows the running app with the name of its current screen in the status bar.
	 */
	public void setForegroundService(Activity act, String name)
	{
		foregroundAct = act;
		Intent intent = new Intent(act, act.getClass());
		PendingIntent pIntent = PendingIntent.getActivity(act, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(FOREGROUND_NOTIFICATION_ID,
				NotificationHandler.buildNotification(act, getString(R.string.app_name), name, getResources().getColor(R.color.White),
						NotificationHandler.getNotificationIcon(), pIntent));
	}

	public void stopForegroundService(Activity act)
	{
		if(act == foregroundAct)
		{
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(FOREGROUND_NOTIFICATION_ID);
			foregroundAct = null;
		}
	}

	public boolean isUpdateCalled()
	{
		return updateCalled;
	}

	public void setUpdateCalled(boolean updateCalled)
	{
		this.updateCalled = updateCalled;
	}

	public void setForcedUpdate(boolean forcedUpdate)
	{
		this.forcedUpdate = forcedUpdate;
	}

	/**
	 * Opens the application update; a forced update closes the app when it ends.
	 */
	public void performUpdate(Activity act)
	{
		Intent intent = new Intent(act, AplicationUpdateActivity.class);
		intent.putExtra(AplicationUpdateActivity.CLOSE_APP_ON_EXIT, forcedUpdate);
		act.startActivity(intent);
	}

	/************ MOMENT SERVICE ************/

	/**
	 * One web service for the Moment client service URL of the configuration, or null while the
	 * Controller is not running.
	 */
	public MomentWebService getWebService()
	{
		if(webService == null && Controller.isInitialized())
			webService = new MomentWebService(this, Controller.get().GetProperty("MomentClientService"));
		return webService;
	}

	private void requestMomentService(int type, Handler h, UUID guid, UUID secondaryGuid, String param1, String param2)
	{
		MomentWebService service = getWebService();
		service.setObjectGuid(guid);
		service.setSecondaryObjectGuid(secondaryGuid);
		service.setParam1(param1);
		service.setParam2(param2);
		service.requestMomentService(h, type);
	}

	public void doMomentServiceRequest(int type, Handler h, UUID guid)
	{
		requestMomentService(type, h, guid, null, null, null);
	}

	public void doMomentServiceRequest(int type, Handler h, UUID guid, String param1)
	{
		requestMomentService(type, h, guid, null, param1, null);
	}

	public void doMomentServiceRequest(int type, Handler h, UUID guid, UUID secondaryGuid)
	{
		requestMomentService(type, h, guid, secondaryGuid, null, null);
	}

	public void doMomentServiceRequest(int type, Handler h, UUID guid, String param1, String param2)
	{
		requestMomentService(type, h, guid, null, param1, param2);
	}

	public void doMomentServiceReportRequest(Handler h, UUID guid, long startDate, long endDate, String fileName)
	{
		getWebService().setReportDates(startDate, endDate);
		getWebService().setReportFileName(fileName);
		requestMomentService(MomentWebService.TYPE_PROJECTTIMEREPORTREQUEST, h, guid, null, null, null);
	}

	public void doMomentServiceIdentifierRequest(Handler h, UUID resourceId, String cardId, int identifierType)
	{
		getWebService().setIdentifierType(identifierType);
		requestMomentService(MomentWebService.TYPE_IDENTIFIERREQUEST, h, resourceId, null, cardId, null);
	}

	public void doMomentServiceFileRequest(Handler h, UUID blobId, long fileSize, String extension)
	{
		getWebService().setExpectedFileSize(fileSize);
		requestMomentService(MomentWebService.TYPE_FILEREQUEST, h, blobId, null, extension, null);
	}

	public void doMomentServiceCloseStateRequest(Handler h, StateRequestInfo info)
	{
		getWebService().setOpenStateInfo(info);
		requestMomentService(MomentWebService.TYPE_STATECLOSEREQUEST, h, null, null, null, null);
	}

	/**
	 * The service sends the new password as param1 and the old one as param2.
	 */
	public void doMomentChangePWRequest(Handler h, String newPassword, String oldPassword)
	{
		requestMomentService(MomentWebService.TYPE_UPDATEPW, h, null, null, newPassword, oldPassword);
	}

	/**
	 * Starts a Mosys synchronization through the Controller.
	 */
	public void doSync()
	{
		if(!Controller.isInitialized())
			return;
		try
		{
			Controller.get().Mosys_StartSync();
		}
		catch(MosysException e)
		{
			Logger.warning("Mosys sync could not be started", e);
		}
	}

	public List<TaskDescription> getTaskDescriptions()
	{
		return DaoFactory.getInstance().createTaskDescriptionDao().getAll();
	}

	public List<TourInfo> getTourInfos()
	{
		return TourDataHandler.loadAllDayTours(actDate != null ? actDate : new Date(Controller.get().clock_getCurrentTimeMillis()), this);
	}

	/************ STATE ************/

	public UUID getCurrentTaskId()
	{
		return currentTaskId;
	}

	public void setCurrentTaskId(UUID currentTaskId)
	{
		this.currentTaskId = currentTaskId;
	}

	/**
	 * The vehicle of the logged-in user's open driver assignment, or null.
	 */
	public UUID getCurrentDriverAssignmentResourceId()
	{
		Resource user = ResourceDataHandler.getInstance().getMobileLoginResource();
		if(user == null)
			return null;
		DriverAssignment assignment = DaoFactory.getInstance().createDriverAssignmentDao()
				.getCurrentDriverAssignmentForResourceId(user.getId(), user.getResType());
		return assignment != null ? assignment.getV_oid() : null;
	}

	public Date getActDate()
	{
		return actDate;
	}

	public void setActDate(Date actDate)
	{
		this.actDate = actDate;
	}

	public UUID getActTourId()
	{
		return actTourId;
	}

	public void setActTourId(UUID actTourId)
	{
		this.actTourId = actTourId;
	}

	public List<TaskSlot> getSlots()
	{
		return slots;
	}

	public void setSlots(List<TaskSlot> slots)
	{
		this.slots = slots;
	}

	public void setCurrentQuickAction(QuickActionWidget quickAction)
	{
		this.currentQuickAction = quickAction;
	}

	public boolean isTaskActive()
	{
		return getBooleanSetting(MomentConfig.KEY_MODULE_TASK_ACTIVE, this);
	}

	public boolean isTimeRecordingActive()
	{
		return getBooleanSetting(MomentConfig.KEY_MODULE_TIMERECORDING_ACTIVE, this)
				|| getBooleanSetting(MomentConfig.KEY_MODULE_TIME4TEAMS_ACTIVE, this);
	}

	/**
	 * The logged-in user has a running time recording state.
	 */
	public boolean isWorkingTimeActive()
	{
		ResourceStateInfo rsi = ResourceDataHandler.getInstance().getResourceStateInfoForResource(Controller.get().Mosys_GetParkey());
		return rsi != null && rsi.hasRunningState();
	}

	public boolean isAdminMode()
	{
		return adminMode;
	}

	public void setAdminMode(boolean adminMode)
	{
		this.adminMode = adminMode;
	}

	public boolean isPause()
	{
		return pause;
	}

	public void setPause(boolean pause)
	{
		this.pause = pause;
	}

	/**
	 * Runs the screen without a title bar in the orientation that the settings ask for.
	 */
	public void setFullScreen(Activity act)
	{
		act.requestWindowFeature(Window.FEATURE_NO_TITLE);
		int mode = PreferenceHelper.getInt(act, MomentConfig.KEY_GENERAL_ORIENTATION_MODE, MomentConfig.ORIENTATION_PORTRAIT);
		if(mode == MomentConfig.ORIENTATION_PORTRAIT)
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		else if(mode == MomentConfig.ORIENTATION_LANDSCAPE)
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	public boolean isLargeScreen()
	{
		return (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public boolean isNetworkDown()
	{
		return networkDown;
	}

	public void setNetworkDown(boolean networkDown)
	{
		this.networkDown = networkDown;
	}

	public void setGpsChecked(boolean gpsChecked)
	{
		this.gpsChecked = gpsChecked;
	}

	public void setLoginInfo(LoginInfo loginInfo)
	{
		this.loginInfo = loginInfo;
	}

	public boolean isLoginInfoWritten()
	{
		return loginInfo != null;
	}

	public LoginInfo getCurrentLoginInfo()
	{
		return loginInfo;
	}

	public VehicleInfo getVehicleInfo()
	{
		return vehicleInfo;
	}

	public void setVehicleInfo(VehicleInfo vehicleInfo)
	{
		this.vehicleInfo = vehicleInfo;
	}

	/**
	 * With DRIVING_CHECKTOUR4VEHICLE set, a vehicle without a tour today gets a warning first; the
	 * warning hands the vehicle on to the listener. Returns true when the warning is shown.
	 */
	public boolean needDayTourWarningForVehicle(UUID vehicleId, IVehicleDialogListener listener, FragmentActivity act)
	{
		if(!getBooleanSetting(MomentConfig.KEY_DRIVING_CHECKTOUR4VEHICLE, this))
			return false;
		Calendar day = Calendar.getInstance();
		day.setTimeInMillis(Controller.get().clock_getCurrentTimeMillis());
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		for(Tour tour : DaoFactory.getInstance().createTourDao().getDayTours(day.getTimeInMillis()))
		{
			if(vehicleId.equals(tour.getV_oid()))
				return false;
		}
		VehicleDialogHandler dialog = VehicleDialogHandler.newInstance(VehicleDialogHandler.DIALOG_VEHICLE_NOTOUR_WARN, listener);
		dialog.setV_oid(vehicleId);
		dialog.show(act.getSupportFragmentManager(), "dialog_vehicle_notour");
		return true;
	}

	public ActMoment getCurrentAct()
	{
		return currentAct;
	}

	public void setCurrentAct(ActMoment currentAct)
	{
		this.currentAct = currentAct;
	}

	public void addCurrentDialog(MomentDialogFragment dialog)
	{
		currentDialogs.add(dialog);
	}

	public void removeDialog(MomentDialogFragment dialog)
	{
		currentDialogs.remove(dialog);
	}

	/**
	 * Closes the open quick action menu and every open app dialog.
	 */
	public void dismissAllDialogs()
	{
		if(currentQuickAction != null)
		{
			currentQuickAction.dismiss();
			currentQuickAction = null;
		}
		for(MomentDialogFragment dialog : new ArrayList<MomentDialogFragment>(currentDialogs))
			dialog.dismissAllowingStateLoss();
		currentDialogs.clear();
	}

	/**
	 * Opens the task manager for the current act date.
	 */
	public void showTaskList(Activity act)
	{
		act.startActivity(new Intent(act, ActTaskManager.class));
	}

	/************ HELPERS ************/

	public NotificationHandler getNotificationHandler()
	{
		return notificationHandler;
	}

	/**
	 * The notification checks report to the resumed screen; their timer starts once.
	 */
	public void initNotificationHandler(ActMoment act)
	{
		notificationHandler = NotificationHandler.getInstance(this);
		notificationHandler.setNotificationListener(act);
		notificationHandler.startTimer(act);
	}

	public MyFavoritesDataHandler getFavoriteHandler()
	{
		if(favoriteHandler == null)
		{
			favoriteHandler = MyFavoritesDataHandler.getInstance(this, ResourceDataHandler.getInstance().getParkey());
			favoriteHandler.loadFavoriteData();
		}
		return favoriteHandler;
	}

	public ProjectTimeHandler getProjectHandler()
	{
		if(projectHandler == null)
			projectHandler = new ProjectTimeHandler(projectActions, 0, this);
		return projectHandler;
	}

	/**
	 * What the app's project time handler does with a booking: it is stored in Mosys with its history entry and
	 * synced; a removal stores the entry the handler has set inactive.
	 */
	private final IProjectActions projectActions = new IProjectActions()
	{
		@Override
		public void cancelStateForProjectTimeEntry(MState mState, boolean stillRunning)
		{
		}

		@Override
		public void updateProjectTimeEntry(ProjectTimeEntry projectTimeEntry)
		{
			storeProjectTimeEntry(projectTimeEntry, EntityHistoryEntry.ENTITY_UPDATE);
		}

		@Override
		public void saveProjectTimeEntry(ProjectTimeEntry projectTimeEntry)
		{
			storeProjectTimeEntry(projectTimeEntry, EntityHistoryEntry.ENTITY_CREATE);
		}

		@Override
		public void showProjectWeekItemAction(Date date)
		{
		}

		@Override
		public void deleteProjectTimeEntry(ProjectTimeEntry selectedTimeEntry)
		{
			storeProjectTimeEntry(selectedTimeEntry, EntityHistoryEntry.ENTITY_DELETE);
		}
	};

	private void storeProjectTimeEntry(ProjectTimeEntry entry, int mutationType)
	{
		DaoFactory.getInstance().createProjectTimeEntryDao().save(entry);
		DaoFactory.getInstance().createEntityHistoryDao().save(entry.createEntityHistoryEntry(mutationType));
		doSync();
	}

	public TextLookUpHandler getTranslatedTextHandler()
	{
		TextLookUpHandler handler = TextLookUpHandler.getInstance();
		if(handler.countTranslations() == 0)
			handler.loadTextLookups();
		return handler;
	}

	public GPSPositionHandler getGPSPositionHandler()
	{
		return gpsPositionHandler;
	}

	/**
	 * Starts the position handler; false when no location provider is enabled.
	 */
	public boolean startGPSPositionHandler()
	{
		gpsPositionHandler = GPSPositionHandler.getInstance(this);
		return gpsPositionHandler.isEnabled();
	}

	/**
	 * Mobis GPS tracking runs while the user's working time runs (always, without time
	 * recording). With GENERAL_GPSALWAYSON the position handler is started once.
	 */
	public void checkMobisGPSTracking()
	{
		if(!Controller.isInitialized())
			return;
		if(!gpsChecked && getBooleanSetting(MomentConfig.KEY_GPS_ALWAYS_ON, this))
			gpsChecked = startGPSPositionHandler();
		if(!Controller.get().GPS_isEnabled())
			return;
		try
		{
			boolean track = !isTimeRecordingActive() || isWorkingTimeActive();
			if(track && !Controller.get().GPS_isListening())
				Controller.get().GPS_startListening();
			else if(!track && Controller.get().GPS_isListening())
				Controller.get().GPS_stopListening();
		}
		catch(GPSException e)
		{
			Logger.warning("GPS tracking could not be changed", e);
		}
	}

	/**
	 * NFC is listened for when a setting uses it: NFC login, writing NFC cards, or NFC as the
	 * external input of places or resource tracking.
	 */
	public boolean isNFCHandlerActive()
	{
		return PreferenceHelper.getInt(this, MomentConfig.KEY_GENERAL_LOGIN_MODE, 0) > 0
				|| getBooleanSetting(MomentConfig.KEY_GENERAL_ALLOWWRITENFC, this)
				|| (PreferenceHelper.getInt(this, MomentConfig.KEY_PLACE_EXTERNAL_INPUT, 0) & MomentConfig.PLACE_EXTERNAL_NFC) != 0
				|| (PreferenceHelper.getInt(this, MomentConfig.KEY_TRACKING_EXTERNAL_INPUT, 0) & MomentConfig.PLACE_EXTERNAL_NFC) != 0;
	}
}
