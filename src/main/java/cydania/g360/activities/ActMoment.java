/*
 * Base activity for the app's screens: it binds each activity's lifecycle to the application
 * object (pause flag, current activity, foreground service, NFC) and turns broadcasts, web-service
 * replies and dialog callbacks into dialogs, toasts and time-recording actions. onCreate runs the
 * subclass hooks initGui, initActivityData and initMenu in that order, and onResume registers
 * broadcast receivers that onPause unregisters. Replies arrive as Messages on messageHandler,
 * printerMessageHandler, deviceInfoHandler or the subclass's getHandler(), told apart by their
 * what codes. The drawer and the quick-action menu are both built from the menuShow hooks and by
 * default end in handleMenuAction by string id.
 */
package cydania.g360.activities;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import cydania.g360.R;
import cydania.g360.analytics.FirebaseAnalyticsEventLogger;
import cydania.g360.analytics.IAnalyticsEventLogger;
import cydania.g360.barcode.BarcodeBroadcastReceiver;
import cydania.g360.barcode.IOnBarcodeReceivedListener;
import cydania.g360.bluetooth.PrinterTask;
import cydania.g360.bluetooth.stariosdk.PrinterFunctions;
import cydania.g360.chat.ChatController;
import cydania.g360.config.MomentConfig;
import cydania.g360.config.MosysPublicationConfig;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.gui.TimesGuiHandler;
import cydania.g360.gui.TimesIntentAction;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.DeviceInfoDialog;
import cydania.g360.gui.dialog.DeviceStatusDialog;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.dialog.ResourcePositionLinkHandler;
import cydania.g360.gui.fragments.ReportFragment;
import cydania.g360.gui.navigation.NavigationItem;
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
import cydania.g360.logic.datahandler.CustomStringHandler;
import cydania.g360.logic.datahandler.NFCHandler;
import cydania.g360.logic.datahandler.NotificationHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.SyncDataHandler;
import cydania.g360.util.FileHelper;
import cydania.g360.util.Logger;
import cydania.g360.util.PermissionHelper;
import cydania.g360.util.PermissionInfoRequestHelper;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.broadcast.AppReceiver;
import dravaria.android.aMobis.broadcast.IntentAction;
import dravaria.android.aMobis.dualClient.Controller;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import android.content.IntentFilter;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import cydania.g360.data.resources.Resource;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.listAdapters.NavigationAdapter;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.TextView;
import cydania.g360.data.state.StateDescription;
import cydania.g360.data.value.Item;
import cydania.g360.data.walkthrough.WalkthroughCategory;
import cydania.g360.data.walkthrough.WalkthroughListener;
import cydania.g360.data.walkthrough.WalkthroughModel;
import cydania.g360.db.StatisticLogHandler;
import cydania.g360.db.daos.AbstractDao;
import cydania.g360.gui.dialog.EntityHistoryDialogHandler;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.logic.MomentWebService;
import cydania.g360.logic.datahandler.StateMachineHandler;
import cydania.g360.test.TestingActivity;
import cydania.g360.util.MomentDBDumper;
import java.io.IOException;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import android.content.DialogInterface;
import android.os.Message;
import androidx.fragment.app.Fragment;
import cydania.g360.data.login.LoginInfo;
import cydania.g360.data.state.ResourceStateInfo;
import cydania.g360.gui.dialog.Time4TeamDialogHandler;
import cydania.g360.logic.systeminfo.PackageInfo;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.IpAddressHelper;
import dravaria.android.aMobis.broadcast.BroadcastException;
import dravaria.android.aMobis.util.UUIDHelper;
import java.util.UUID;
import org.acra.ACRA;
import android.os.Environment;
import android.provider.MediaStore;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.project.Project;
import cydania.g360.data.state.StateModel;
import cydania.g360.data.state.StateRequestInfo;
import cydania.g360.data.task.TActivity;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.task.TaskSlotStateHistory;
import cydania.g360.nfc.TextRecord;
import java.io.File;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import cydania.g360.data.assettracking.ResourcePositionLink;
import cydania.g360.data.project.ProjectView;
import cydania.g360.data.state.MState;
import cydania.g360.logic.datahandler.FormDataHandler;
import dravaria.android.aMobis.util.StringHelpers;
import java.io.FileNotFoundException;
import android.provider.ContactsContract;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.cydania.dialogs.GeoObjectDialogs;
import cydania.g360.logic.datahandler.FileDataHandler;
import java.io.Serializable;
import cydania.g360.data.task.TaskComment;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.logic.datahandler.ModuleViewHandler;
import cydania.g360.logic.systeminfo.FetchDeviceInfoTask;
import cydania.g360.util.FragmentAnimationHelper;
import dravaria.android.aMobis.db.DBException;
import dravaria.android.aMobis.mosys.MosysTableChanges;
import dravaria.android.aMobis.mosys.MosysTableInfo;
import java.util.Collections;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import androidx.fragment.app.FragmentTransaction;
import cydania.g360.bluetooth.BluetoothDataHandler;
import cydania.g360.bluetooth.BluetoothService;
import cydania.g360.chat.viewobjects.ViewConversation;
import cydania.g360.cydania.ActCydania;
import cydania.g360.gui.dialog.BluetoothDevicesDialog;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.logic.datahandler.ExternalFileStorageHandler;
import java.util.TimerTask;

/**
 * Implements the callback interfaces of many handlers, so whichever screen is current can receive
 * their events. Subclasses supply the abstract hooks (initGui, initActivityData, getActivityName,
 * getHandler) and switch menu entries on by overriding the menuShow and menu...Visible methods,
 * which all return false here.
 */
public abstract class ActMoment extends FragmentActivity implements IntentAction, INotificationListener,
		ISyncListener, IMADialogListener, IResourceClickListener, INFCActions, IResourcePositionLinkListener,
		IOnBarcodeReceivedListener, IMosysPubListener, IFormsActionListener,
		ViewHelpers.IOnWaitDialogAutoClosedListener, IChatDataProcessedListener,
		ResourceDialogHandler.OnResourcePickedListener, ReportFragment.IOnMenuClicked,
		GeneralDialogs.IInfoListener, IBarcodeReceiver
{

	
	/**
	 * Optional callbacks for a screen that prints. Once set through setListener,
	 * printerMessageHandler passes state reads and finished prints to it, and startPrinterTask
	 * calls onShowPrinterConnectOptions when no printer port has been stored yet.
	 */
	public interface PrinterActionListener
	{
		void onShowPrinterConnectOptions();
		void onDocumentPrinted();
		/**
		 * Receives msg.arg1 of a what-75 message from printerMessageHandler; when a listener is
		 * set, it replaces the default connected or failed toast.
		 */
		void onPrinterStateRead(int staturCode);
	}

	/**
	 * Created at the start of onCreate, so it is null only before super.onCreate returns;
	 * getEventLogger exposes it to fragments and helpers.
	 */
	protected IAnalyticsEventLogger eventLogger;

	/**
	 * Created by registerAppReceiver, so it stays null until the first resume with an initialized
	 * Controller; updateStatusBar and getHeaderIntentListener read it.
	 */
	protected TimesIntentAction intentAction = null;

	/**
	 * Only assigned inside the guarded block of onCreate; initTimeHeader adds running-state timers
	 * to it, and onResume hands it to the Controller clock.
	 */
	TimesGuiHandler timeGuiHandler;

	/**
	 * True when the activity is rebuilt from saved state, for example after a rotation that
	 * recreates it.
	 */
	boolean isReStartActivity;

	/**
	 * Set when showTimeRecordingForUser starts a state-info request, and cleared again in
	 * onWaitDialogAutoClosed when the 30-second wait dialog closes by itself.
	 */
	boolean netWorkRequestActive;
	/**
	 * Posted 100 ms after registerAppReceiver registers its receivers, so the status bar shows the
	 * current GPS, push and sync state before any broadcast has arrived. It depends on
	 * intentAction, which registerAppReceiver has set by then.
	 */
	final private Runnable updateStatusBar = new Runnable()
	{
		@Override
		public void run()
		{
			// Inside the Runnable, this is the anonymous class, so the log tag is that class's
			// name and not the activity's.
			Log.d(this.getClass().getSimpleName(), "STATUS BAR UPDATED!");
			intentAction.initStatus();
		}
	};

	/**
	 * Shared by onPhoneNumberClick, onMailClick and onAddressClick and read later by their
	 * quick-action listeners; each click overwrites it, so a listener always sees the value of the
	 * most recent click.
	 */
	String resourceVal;

	/**
	 * Values for currentScanMode; handleResourcePositionLink acts only on modes 2 and 3.
	 */
	static final int BARCODE_MODE_VEHICLE = 0;
	public static final int BARCODE_MODE_USER = 1;
	static final int BARCODE_MODE_PLACE = 5;
	static final int BARCODE_MODE_TRACKING = 6;
	/**
	 * Saved in onSaveInstanceState and restored in onCreate with a default of -1, so a scan
	 * started before a recreation is still routed to the right handler when its result arrives.
	 */
	int currentScanMode;
	/**
	 * Set to 11 by the search menu action so later resource-pick callbacks can tell what the pick
	 * was for; -1 means no pick is pending.
	 */
	int currentPickMode = -1;
	/**
	 * Set by handleResourcePositionLink after a scan; onResume reads it to reopen the position
	 * link dialog and then resets it.
	 */
	boolean resourceScanned;

	/**
	 * Marks a time-recording dialog that has to wait for the next onResume, either because the app
	 * was paused when showTimeRecordingForUser ran or because handleNewBarcodeUser picked a new
	 * user.
	 */
	private boolean newUser;
	/**
	 * Set by refreshRelatedViews; onActivityResult rebuilds the time header while it is true.
	 */
	protected boolean newData;

	/**
	 * True while exit waits for a running sync. In that state, sync results 3, 4 and 6 and the
	 * 10-second exitHandling timer all call exit again, which then finishes the close.
	 */
	boolean exitSync;
	/**
	 * Chooses what exit does: 0 closes while staying logged in, 1 logs out. onClose, onLogout,
	 * checkMultipleActiveLogins, onInfoConfirmed and openPolicy set it before the call.
	 */
	int closeMode;

	/**
	 * Stored with latitude by onAddressClick, so its map and navigation quick actions use the
	 * clicked address's coordinates.
	 */
	protected double longitude;

	protected double latitude;
	/**
	 * Target of the last takePicture call. importPicture clears it, so getPictureResult then reads
	 * the Uri passed in by the caller.
	 */
	private Uri imageUri;

	/**
	 * While true, sync broadcasts with code 101 go to handleSyncProgress instead of the normal
	 * result handling in actionSync.
	 */
	protected boolean isSyncProgressRunning;
	/**
	 * Table names whose progress events advance the geo project progress dialog; filled when a geo
	 * project has been assigned.
	 */
	private List<String> syncProgressTables;

	/**
	 * Holds the no-connection or airplane dialog, so that result 37 (network back) can dismiss it.
	 */
	DialogFragment noConnDialog;

	/**
	 * Number of counted progress events; handleSyncProgress passes it to the progress dialog as
	 * its current value.
	 */
	private int syncProgress = 0;

	/**
	 * Dispatches the app broadcasts to intentAction, which updates the status bar;
	 * intentStateReceiver below sends the same broadcasts to this activity's action methods.
	 */
	private AppReceiver intentStatusBarReceiver = null;
	private AppReceiver intentStateReceiver = null;
	/**
	 * Built once per activity; registerAppReceiver registers it and unregisterAppReceiver
	 * unregisters it, and it reports scans through onNewBarcodeReceived.
	 */
	private final BarcodeBroadcastReceiver barcodeReceiver = new BarcodeBroadcastReceiver(this);

	/**
	 * The current wait dialog. showWaitDialog replaces the reference, and hideWaitDialog dismisses
	 * it and clears it.
	 */
	ViewHelpers.WaitDialog waitDialog;
	private GeneralDialogs.SyncProgressDialog progressDialog;
	private ChatController.PushMessageDialog pushMessageDialog;

	/**
	 * Set when a failed sync's error text shows a socket timeout or end of stream; the next
	 * successful MosysController sync then starts one more sync and clears the flag.
	 */
	private boolean needMosysResync;


	/**
	 * Built lazily by getDrawerLayout and rebuilt by updateDrawerLayout.
	 */
	private DrawerLayout drawerLayout;

	/**
	 * The drawer entry the user tapped. It is acted on only when the drawer has finished closing,
	 * in handleOnNavigationDrawerClosed.
	 */
	private NavigationItem currentItem;

	/**
	 * Uri of the picture opened by showPicture; when request 32 returns, onActivityResult deletes
	 * that file and clears this field.
	 */
	private Uri tmpFilePath;

	/**
	 * True after handleStateProjectTimeCall opened the project time dialog.
	 * onMaxInactivityTimeExceeded then resets the project time state, and
	 * resetSingleProjectTimeCall clears the flag.
	 */
	boolean isSingleProjectTimeCall;
	static final int PICK_FILTER = 10;
	static final int PICK_CUSTOMER = 11;

	protected boolean needReload;

	/**
	 * Created in onResume when NFC is active and supported, or by setNFCListener; it can stay
	 * null, so every use checks it first.
	 */
	private NFCHandler nfcHandler;
	/**
	 * Set while an IP address request for the login info is running, so checkLoginInfo does not
	 * start a second one; saveLoginInfo clears it when the address arrives.
	 */
	private boolean ipRequestRunning;
	/**
	 * Remembers which action showAdminPWView should run once the password matches (0 to 4, see
	 * onTextPicked).
	 */
	private int adminMode;
	/**
	 * Updated in onCreate and onConfigurationChanged; showDialogFragment embeds fragments in the
	 * side panel only when it is true.
	 */
	protected boolean isLandscape;

	protected PrinterActionListener listener;

    /**
     * Looks up a server-supplied text under the resource's entry name and the device language, and
     * falls back to the bundled string. For example, R.string.Menu_Sync becomes the key
     * "Menu_Sync"; if the handler returns null or an empty string for the current language,
     * ctx.getString(id) is returned.
     */
    public static String getCustomString(Context ctx, int id) {
        String identifier = ctx.getResources().getResourceEntryName(id);
        String test = CustomStringHandler.getInstance().getStringByKeyAndLanguage(identifier, Locale.getDefault().getLanguage(), ctx);
        return !TextUtils.isEmpty(test) ? test : ctx.getString(id);
    }

	/**
	 * Setup runs in a fixed order: analytics, restore of scan mode, full screen, service check,
	 * initGui (which sets the layout), side panel, foreground service and status icons, and
	 * finally the data and menu hooks.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		eventLogger = new FirebaseAnalyticsEventLogger(this);

		// A fresh start, with no saved state, also clears the application's pause flag, so dialogs
		// may be shown immediately.
		isReStartActivity = savedInstanceState != null;
		if(isReStartActivity)
		{
			currentScanMode = savedInstanceState.getInt("currentScanMode", -1);
		}
		else
		{
			((MomentApp) getApplication()).setPause(false);
		}

		int orientation = getResources().getConfiguration().orientation;
		isLandscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

		Log.d(this.getClass()
					  .getSimpleName()
				, this.getClass()
					  .getName() + " ONCREATE CALLED WITH ORIENTATION "+orientation);
		if(savedInstanceState != null)
		{
			Log.d(this.getClass()
						  .getSimpleName(), "RECREATE WITH SAVEDINSTANCESTATE DATA!");
		}

		Log.d(this.getClass()
					  .getSimpleName()
				, "TIMEZONE: " + TimeZone.getDefault()
						   .getDisplayName() + " DAYLIGHT: " + TimeZone.getDefault()
						   .getDSTSavings() + " OFFSET FOR CURRENT TIME: " + TimeZone.getDefault()
						   .getOffset(System.currentTimeMillis()) + " RAW OFFSET: " + TimeZone.getDefault()
						   .getRawOffset());

		((MomentApp) getApplication()).setFullScreen(this);
		// The login screen skips the service check, because the service may not be bound before
		// login.
		if(!(this instanceof ActLogin))
		{
			((MomentApp) getApplication()).checkMomentService(savedInstanceState, this);
		}

		// Must run before any findViewById below, because initGui is where the subclass sets its
		// layout; without it the side panel lookup returns null.
		initGui(orientation);

		LinearLayout sidePanelLayout = findViewById(R.id.LLSidePanelContainer);

		// The static side panel appears only in landscape, when the subclass provides a static
		// fragment and the layout has the container; otherwise the container is hidden.
		if(isLandscape && isStaticSidePanel() && sidePanelLayout != null)
		{
			sidePanelLayout.setVisibility(View.VISIBLE);
			showDialogFragment(R.id.FLSidePanel, getStaticFragment(), "frag_static", false, false);
		}
		else if(sidePanelLayout != null) {
			sidePanelLayout.setVisibility(View.GONE);
		}
		// Marks an activity that was started for a result. onResume checks this mark and finishes
		// the screen if the calling activity has gone in the meantime.
		if(getCallingActivity() != null)
		{
			getIntent().putExtra("called_4_result", true);
		}
		try
		{
			// The foreground service, time GUI handler and status icons are set up for every
			// screen except the login screen, unless the service is already bound or the activity
			// is being recreated. A RuntimeException here is only printed, so the screen still
			// opens.
			if(!(this instanceof ActLogin) || (((MomentApp) getApplication()).isServiceBound()) || savedInstanceState != null)
			{
				((MomentApp) getApplication()).setForegroundService(this, getActivityName());
				timeGuiHandler = new TimesGuiHandler(this, true);
				checkStatusIcons();
				((MomentApp) getApplication()).checkMobisGPSTracking();
			}
		}
		catch(RuntimeException rex)
		{
			rex.printStackTrace();
		}
		// The data hook runs before initMenu, so menu hooks can rely on the data it loaded.
		initActivityData();
		initMenu();
	}


	/**
	 * Only the orientation flag is refreshed here; the layout and side panel keep the state they
	 * had at creation.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		isLandscape = getResources().getConfiguration().orientation
						== Configuration.ORIENTATION_LANDSCAPE;
	}


	@Override
	protected void onPause()
	{
		// While a position-link scan is running, the open dialogs are kept, so the scan dialog
		// survives the scanner taking focus; otherwise every dialog is dismissed on pause.
		if(!ResourcePositionLinkHandler.getInstance()
									  .isScanning())
		{
			try
			{
				((MomentApp) getApplication()).dismissAllDialogs();
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}

		// NFC listening stops in every pause and restarts in onResume, so only the visible screen
		// receives tags.
		if(((MomentApp) getApplication()).isNFCHandlerActive() && nfcHandler != null)
			nfcHandler.stopListening();
		if(getHeaderIntentListener() != null)
		{
			// Saves the status bar state to preferences so the next screen's TimesIntentAction can
			// show it at once.
			getHeaderIntentListener().writeStatesToPref();
		}
		// Clears the application's current activity only if it still points to this one, so a
		// screen that has already resumed is not cleared.
		clearReferences();
		((MomentApp) getApplication()).setPause(true);
		try
		{
			// Also detaches the time GUI handler from the Controller clock; any failure, for
			// example receivers that were never registered because the Controller was not
			// initialized, is only logged.
			unregisterAppReceiver();
			Controller.get()
					  .clock_unregisterGuiHandler();
		}
		catch(Exception e)
		{
			Logger.warning("GuiHandler could not be unregistered!", e);
		}
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		// Builds the drawer on the first resume; later resumes reuse it.
		getDrawerLayout();
		((MomentApp) getApplication()).setPause(false);
		super.onResume();

		// A screen started for a result whose caller has been destroyed cannot return a result, so
		// it shows a toast and finishes before any further setup.
		if(getIntent().getBooleanExtra("called_4_result", false) && getCallingActivity() == null){
			Toast.makeText(this, "Calling Activity has been destroyed, reinit needed!", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		MomentApp app = ((MomentApp) getApplication());
		app.setCurrentAct(this);
		// Receivers and the clock handler are attached only when the Controller exists; otherwise
		// onPause's unregister fails and is logged.
		if(Controller.isInitialized())
		{
			registerAppReceiver(false);

			Controller.get()
					  .clock_setGuiHandler(timeGuiHandler);
		}
		if(!(this instanceof ActLogin))
		{
			// The publication configuration is checked once per process; later screens find
			// isConfigChecked true and skip the check.
			if(!MosysPublicationConfig.getInstance()
									   .isConfigChecked())
			{
				MosysPublicationConfig.getInstance()
									   .initConfig(this);
				MosysPublicationConfig.getInstance()
									   .checkConfigurationForAllModules(this,
										(MomentApp) getApplication());
			}
			// The sync and chat controllers hold one listener each, so the most recently resumed
			// screen receives their callbacks.
			SyncDataHandler.getInstance()
						   .setSyncInfoListener(this);
			ChatController.getInstance()
						  .setMessageListener(this);
			SyncDataHandler.getInstance()
						   .setNewChatDataListener(ChatController.getInstance());

			app.initNotificationHandler(this);
			app.getNotificationHandler()
			   .checkNotificationResumeState();
			// Shows the time-recording dialog that was deferred while the app was paused, for the
			// user stored as the current resource state info.
			if(newUser)
			{
				showTimeRecordingForUser(
						ResourceDataHandler.getInstance()
										   .getCurrentResourceStateInfo(), false);
				newUser = false;
			}
			if(Controller.get()
						 .login_IsAuthenticated() && getHeaderIntentListener() != null)
			{
				getHeaderIntentListener().setUserDataFromResource();
			}
		}

		if(app.isNFCHandlerActive() && NFCHandler.checkNFCSupport((this)))
		{
			// only the overview and a login screen with a login mode set receive NFC actions
			nfcHandler =
					new NFCHandler(this, (this instanceof ActOverview) || (this instanceof ActLogin && PreferenceHelper.getInt(this, "GENERAL_LOGIN_MODE") > 0) ? this : null);
			// Only the overview, or a login screen whose GENERAL_LOGIN_MODE is above 0, passes
			// itself as the NFC action listener; other screens get a handler with a null listener.
			// When NFC is switched off on the device, a dialog asks to turn it on instead of
			// listening.
			if(!nfcHandler.isNFCActive())
			{
				FragmentManager fm = getSupportFragmentManager();
				DialogFragment dialogNFC = GeneralDialogs.DialogNFC.newInstance();
				dialogNFC.show(fm, "dialog_nfc");
				Log.d(this.getClass().getSimpleName(), "NFC IS NOT ACTIVE!");
			}
			else
			{
				nfcHandler.startListening();
			}
		}

		// resourceScanned is consumed once, so the link dialog reopens on one resume only, for
		// release when the handler's release flag is set.
		if(resourceScanned)
		{
			showResPosLinkDialog(this, ResourcePositionLinkHandler.getInstance().isRelease());
			resourceScanned = false;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// The extra boolean under the class name marks the bundle as this activity's own; the scan
		// mode is restored from it in onCreate.
		outState.putBoolean(this.getClass().getName(), true);
		Log.d(this.getClass().getSimpleName(), "SAVING INSTANCE STATE");
		outState.putInt("currentScanMode", currentScanMode);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Request codes used here: 27 is a barcode scan, 32 a picture opened by showPicture, and 1991
	 * to 1993 lead to the device status dialog. Other codes only refresh the time header when
	 * newData is set.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{

		// barcode scanner result
		if(requestCode == 27)
		{
			// A successful scan plays the notification sound and hands the SCAN_RESULT extra to
			// onBarcodeReceived; a cancelled or failed scan calls onBarcodeFailure.
			if(resultCode == RESULT_OK)
			{
				NotificationHandler.playNotificationSound(this);

				String code = intent.getStringExtra("SCAN_RESULT");
				Log.d("BARCODE", "BARCODE SCAN FORMAT: " + intent.getStringExtra(
						"SCAN_RESULT_FORMAT") + " CODE: " + code);
				onBarcodeReceived(code);
			}
			else
				onBarcodeFailure();
		}

		// image capture result: the temporary file is no longer needed
		if(requestCode == 32)
		{
			if(tmpFilePath != null)
			{
				FileHelper.deleteTempFile(tmpFilePath);
				tmpFilePath = null;
			}
		}

		// Refreshes the header after any returning activity once refreshRelatedViews has reported
		// new data.
		if(newData)
			initTimeHeader();

		if(requestCode == 1991 || requestCode == 1992 || requestCode == 1993)
		{
			Log.d("ACTRESULT", "SHOWING STATUS DIALOG");
			// The device status dialog needs the SMS and phone-state permissions; if any is
			// missing, the permission request dialog is shown instead.
			if(PermissionHelper.checkAndRequestPermissions(this, Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS))
			{
				showDialogFragment(DeviceStatusDialog.newInstance(), "fragment_status");
			}
			else
			{
				PermissionInfoRequestHelper.getInstance().showPermissionRequestDialog(this, Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
			}

		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onDestroy() {
		// Stopping the foreground service may throw, for example if it never started; the error is
		// printed so that super.onDestroy still runs.
		try {
			((MomentApp) getApplication()).stopForegroundService(this);
		}catch(Exception e){
			e.printStackTrace();
		}
		Log.d(this.getClass().getSimpleName(), "ACTIVITY Destroyed");
		super.onDestroy();
	}

	/**
	 * A screen started for a result only finishes, which returns to its caller; otherwise the
	 * overview is started first so that closing this screen does not leave the task empty.
	 */
	public void back2Home()
	{
		if(getCallingActivity() != null){
			finish();
		}else{
			startActivity(new Intent(this, ActOverview.class));
			finish();
		}
	}

	/**
	 * Called through onClose, onLogout and the other closing paths. If a sync is running and no
	 * wait is pending yet, it only starts initExitSyncWait. The next call, from a sync result or
	 * from exitHandling 10 s later, finds exitSync true, removes the timer and the wait dialog,
	 * and then performs the close chosen by closeMode.
	 */
	protected void exit()
	{
		if(!exitSync && Controller.isInitialized() && Controller.get()
															   .Mosys_SyncRunning())
			initExitSyncWait();
		else
		{
			if(exitSync)
			{
				try
				{
					hideWaitDialog();
					messageHandler.removeCallbacks(exitHandling);
					exitSync = false;
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			if(closeMode == 0)
			{
				// Calls the platform pause directly, without this class's onPause cleanup, before
				// the application closes while staying logged in.
				super.onPause();
				((MomentApp) getApplication()).exitWhileLoggedIn();
			}
			else if(closeMode == 1)
			{
				((MomentApp) getApplication()).logout(this);
			}
		}
	}

	/**
	 * Whenever the system prepares its options menu, this shows the app's quick-action menu
	 * anchored at the action bar options view instead, and returns true.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		showMenu(findViewById(R.id.LLABOptions));
		return true;
	}

	/**
	 * Removes any earlier exitHandling callback, so only one forced exit is ever pending, then
	 * shows an auto-closing wait dialog with the default text and schedules the forced exit after
	 * 10000 ms.
	 */
	void initExitSyncWait()
	{
		try
		{
			messageHandler.removeCallbacks(exitHandling);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		String tableNames = null;
		showWaitDialog(tableNames, true);
		exitSync = true;
		messageHandler.postDelayed(exitHandling, 10000);
	}

	/**
	 * Runs exit after the 10-second wait; by then exitSync is true, so the close goes ahead even
	 * if the sync is still running.
	 */
	private final Runnable exitHandling = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d("EXITHANDLING", "EXITHANDLER FORCED CLOSE APPLICATION!!!");
			exit();
		}
	};

	/**
	 * Receives the result of FetchDeviceInfoTask started by showDeviceInfoDialog; what 4 closes
	 * the wait dialog and, when obj holds a list, shows it in the device info dialog.
	 */
	private final Handler deviceInfoHandler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			if(msg.what == 4)
			{
				hideWaitDialog();
				if(msg.obj != null)
				{
					DeviceInfoDialog dialog = DeviceInfoDialog.newInstance((List) msg.obj);
					showDialogFragment(dialog, "dialog_device_info", true);
				}

			}
		}
	};

	/**
	 * Receives the results of PrinterTask. For what 75 the status is in arg1, and for what 72 it
	 * is an Integer in obj; both are compared with PrinterFunctions.STATUS_ONLINE.
	 */
	private final Handler printerMessageHandler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			// printer state read
			if(msg.what == 75)
			{
				hideWaitDialog();
				int status = msg.arg1;
				// A registered PrinterActionListener takes the state over completely; only without
				// one does the handler show the connected or failed toast itself.
				if(listener != null)
				{
					listener.onPrinterStateRead(status);
				}
				else if(status == PrinterFunctions.STATUS_ONLINE)
				{
					Toast.makeText(ActMoment.this, getCustomString(ActMoment.this, R.string.PRINTER_CONNECTED), Toast.LENGTH_SHORT)
						 .show();
				}
				else
				{
					String error = getCustomString(ActMoment.this, R.string.PRINTER_CONNECTION_FAILED) + " (" + PrinterTask.getPrintCodeString(
							status, ActMoment.this) + ")";
					Toast.makeText(ActMoment.this, error, Toast.LENGTH_SHORT)
						 .show();
				}
			}
			// print job finished
			else if(msg.what == 72)
			{
				hideWaitDialog();
				int ret = (Integer) msg.obj;
				if(ret != PrinterFunctions.STATUS_ONLINE)
				{
					String errorMsg = getCustomString(R.string.PRINT_FAILED) + " (" + PrinterTask.getPrintCodeString(
							ret, ActMoment.this) + ")";
					Toast.makeText(ActMoment.this, errorMsg, Toast.LENGTH_SHORT)
							.show();
				}
				else
				{
					Toast.makeText(ActMoment.this, getCustomString(R.string.INVOICE_PRINTED), Toast.LENGTH_SHORT)
							.show();
					// The listener hears about a print only after a successful one; a failed print
					// only shows the toast with the printer code text.
					if(listener != null)
					{
						listener.onDocumentPrinted();
					}

				}
			}
			// unknown printer model
			else if(msg.what == 76)
			{
				Toast.makeText(ActMoment.this, getCustomString(R.string.UNKNOWN_PRINTER), Toast.LENGTH_SHORT)
					 .show();
			}
		}
	};

	/**
	 * Shared reply handler for the service requests started from this class, dispatched on
	 * msg.what. Codes it does not handle go to the default Handler behavior.
	 */
	protected final Handler messageHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			// save login info
			if(msg.what == 8765)
			{
				// obj carries the IP address from IpAddressHelper.requestIpAddress, started in
				// checkLoginInfo; a null obj is saved as a null address.
				String userDat = msg.obj != null ? (String) msg.obj : null;
				saveLoginInfo(userDat);
			}
			else if(msg.what == 19)
			{
				// Reloads the configuration and then re-runs the data and menu hooks, so that
				// screens and menus reflect the new settings.
				new MomentConfig(ActMoment.this).initConfig();
				initActivityData();
				initMenu();
			}
			else if(msg.what == 73)
			{
				hideWaitDialog();
				// The password change reply carries STATE and CONTENT; STATE 0 is success, and any
				// other value shows the failure text followed by the server's CONTENT.
				int code = msg.getData()
							  .getInt("STATE");
				String msgText = msg.getData()
									.getString("CONTENT");
				if(code == 0)
				{
					Toast.makeText(ActMoment.this, getCustomString(R.string.PW_CHANGE_REQUEST_OK), Toast.LENGTH_SHORT)
						 .show();
				}
				else
				{
					String resText = getCustomString(R.string.PW_CHANGE_REQUEST_FAILED) + "\n" + msgText;
					Toast.makeText(ActMoment.this, resText, Toast.LENGTH_SHORT)
						 .show();
				}
			}
			else if(msg.what == 74)
			{
				hideWaitDialog();
				Toast.makeText(ActMoment.this, getCustomString(R.string.PW_CHANGE_REQUEST_FAILED), Toast.LENGTH_SHORT)
					 .show();
			}
			// synchronization requested
			else if(msg.what == 80)
			{
				doSync();
			}
			// geo project assigned
			else if (msg.what == 84)
			{
				Toast.makeText(ActMoment.this, getCustomString(R.string.GEOPROJECT_ASSIGNED), Toast.LENGTH_SHORT).show();
				hideWaitDialog();
				// The flag and the table list must be set before doSync, so the sync's progress
				// broadcasts are counted in handleSyncProgress; only the geo object table counts.
				isSyncProgressRunning = true;
				syncProgressTables = new ArrayList<>();
				syncProgressTables.add(DaoFactory.getInstance()
						.createGeoObjectDao()
						.reportTableName());
				// The dialog's maximum is the project's object count, read again in
				// showSyncProgressDialog; the project name is the message.
				showSyncProgressDialog(GeoDataHandler.getInstance()
						.getCurrentProjectView()
						.getProject()
						.getName());

				doSync();

			}
			// geo project assignment failed
			else if(msg.what == 85)
			{
				hideWaitDialog();
				Toast.makeText(ActMoment.this, getCustomString(R.string.GEOPROJECT_ASSIGNMENT_FAILED), Toast.LENGTH_SHORT).show();
			}
			else
			{
				super.handleMessage(msg);
			}
		}
	};

	@Override
	public void onNewIntent(Intent newIntent)
	{
		// Tags delivered while the activity is on top arrive as new intents; only intents with an
		// action are passed to the NFC handler, and only when one exists.
		if(newIntent.getAction() != null)
		{
			if(NFCHandler.checkNFCSupport(this) && nfcHandler != null)
			{
				try
				{
					nfcHandler.handleNFCIntent(newIntent);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onUserInteraction()
	{
		// Any touch clears the application's pause flag; on screens other than login it also
		// restarts the inactivity timer that leads to onMaxInactivityTimeExceeded.
		if(((MomentApp) getApplication()).isPause())
			((MomentApp) getApplication()).setPause(false);
		if(!(this instanceof ActLogin))
		{
			if(((MomentApp) getApplication()).getNotificationHandler() != null)
				((MomentApp) getApplication()).getNotificationHandler()
											  .refreshInactivityTimer();
		}
	}

    /**
     * Initiates receiving of the intents in this activity
     */
    void registerAppReceiver(boolean init) {
        // Receivers and intentAction are built on the first call, or whenever init is true; later
        // resumes register the same objects again, so the status bar keeps its user name and
        // state.
        if (intentStatusBarReceiver == null || init) {
            intentAction = new TimesIntentAction(this);
            intentAction.setUserName(Controller.get().userDat_GetLastLogin());
            intentStatusBarReceiver = new AppReceiver(intentAction);
            intentStateReceiver = new AppReceiver(this);
        }

        // The chat controller and, with GENERAL_GPSALWAYSON set, the GPS position handler also
        // report to intentAction, so their state shows in the status bar.
        ChatController.getInstance().setStatusBarUpdater(intentAction);
        if (MomentApp.getBooleanSetting("GENERAL_GPSALWAYSON", this) && ((MomentApp) getApplication()).getGPSPositionHandler() != null) {
            ((MomentApp) getApplication()).getGPSPositionHandler().setGPSStateListener(intentAction);
        }
        // Init AppReceiver:
        IntentFilter ifilter = new IntentFilter();
        // Both app receivers share this filter: intentStatusBarReceiver passes the actions to
        // intentAction, and intentStateReceiver passes them to this activity's action methods such
        // as actionSync and actionLogin.
        ifilter.addAction("dravaria.intent.action.LOGIN");
        ifilter.addAction("dravaria.intent.action.LOGOUT");
        ifilter.addAction("dravaria.intent.action.LOGOUT_LOCAL");
        ifilter.addAction("dravaria.intent.action.GPS");
        ifilter.addAction("dravaria.intent.action.MOBISS");
        ifilter.addAction("dravaria.intent.action.SYNC");
        ifilter.addAction("dravaria.intent.action.BATTERY");
        ifilter.addAction("dravaria.intent.action.PUSH");
        ifilter.addAction("dravaria.intent.action.PWCHANGE");
        ifilter.addAction("dravaria.intent.action.TIME");
        // From API 34 the platform requires an explicit exported flag when registering for
        // non-system broadcasts, so those versions pass RECEIVER_EXPORTED.
        if (Build.VERSION.SDK_INT > 33) {
            registerReceiver(intentStatusBarReceiver, ifilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(intentStatusBarReceiver, ifilter);
        }
        new Handler().postDelayed(updateStatusBar, 100);

        if (Build.VERSION.SDK_INT > 33) {
            registerReceiver(intentStateReceiver, ifilter,RECEIVER_EXPORTED);
        } else {
            registerReceiver(intentStateReceiver, ifilter);
        }
        // The barcode receiver listens for BarcodeBroadcastReceiver.ACTION_RECEIVE and reports
        // scans through onNewBarcodeReceived.
        ContextCompat.registerReceiver(this, barcodeReceiver, new IntentFilter(BarcodeBroadcastReceiver.ACTION_RECEIVE), ContextCompat.RECEIVER_EXPORTED);
        Log.d(getClass().getSimpleName(), "INTENTACTION RECEIVERS REGISTERED!");
    }

    TimesIntentAction getHeaderIntentListener() {
        return intentAction;
    }

    /**
     * Called from onPause and before the form instance screen starts; any exception, such as an
     * unregistered receiver, is only logged.
     */
    public void unregisterAppReceiver() {
        try {

            unregisterReceiver(intentStatusBarReceiver);

            unregisterReceiver(intentStateReceiver);
            unregisterReceiver(barcodeReceiver);
        } catch (Exception ex) {

            Logger.warning("AppReceiver could not be unregistered!", ex);
        }

        Log.d(getClass().getSimpleName(), "INTENTACTION RECEIVERS UNREGISTERED!");
    }

    /**
     * Sets logout as the close mode before exit, so a close that waited for a sync ends in a
     * logout.
     */
    protected void onLogout() {
        closeMode = 1;
        exit();
    }

    protected void onClose() {
        closeMode = 0;
        exit();
    }

    @Override
    public void onMenuClicked(View view) {
        showMenu(view);
    }

    /**
     * Hides the action bar row if the layout has one; layouts without it are left unchanged.
     */
    protected void disableMomentActionBar() {
        if (findViewById(R.id.LLActionBar) != null)
            findViewById(R.id.LLActionBar).setVisibility(View.GONE);
    }

    /**
     * Builds the drawer the first time it is asked for; it can return null if the layout has no
     * drawer_layout view.
     */
    protected DrawerLayout getDrawerLayout() {

        if (drawerLayout == null)
            initDrawerLayout();
        return drawerLayout;
    }

    public void updateDrawerLayout() {
        initDrawerLayout();
    }

    /**
     * Builds the drawer list in this order: a logo entry with the version, the navigation group,
     * any custom groups from the subclass, the options group and the help group. Groups without
     * entries are left out.
     */
    protected void initDrawerLayout() {
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        ExpandableListView listView = findViewById(R.id.drawerListView);

        List<NavigationItem> navigationItems = new ArrayList<>();
        // The logo entry shows the Controller's app version, or an empty text when the Controller
        // is not initialized.
        NavigationItem logo = new NavigationItem(Controller.isInitialized()?Controller.get().appData_GetVersion():"","ID_LOGO", 1, R.drawable.momentlogo1);
        logo.setImageItem(true);
        navigationItems.add(logo);


        NavigationItem group = new NavigationItem(getCustomString(R.string.NAVIGATION),"",1,0);
        onDrawerLayoutNavigationInit(group);
        if (group.hasSubItems())
            navigationItems.add(group);

        onDrawerLayoutCustomNavigationGroup(navigationItems);


        NavigationItem optionGroup = new NavigationItem(getCustomString(R.string.Menu_ChooseAction),"",1,0);
        onDrawerLayoutOptionsInit(optionGroup);
        if (optionGroup.hasSubItems())
            navigationItems.add(optionGroup);

        NavigationItem helpGroup = new NavigationItem(getCustomString(R.string.HELP_AND_FEEDBACK),"",1,0);
        onDrawerLayoutHelpNavigationInit(helpGroup);

        if (group.hasSubItems())
            navigationItems.add(helpGroup);



        // The loop that follows expands every group except the last one; with logo, navigation,
        // options and help groups it expands positions 0 to 2 and leaves help collapsed.
        NavigationAdapter adapter = new NavigationAdapter(navigationItems,this);
        listView.setAdapter(adapter);
        listView.setGroupIndicator(null);
        listView.setIndicatorBounds(15, 15);
        /* Expand all sections but the last */
        for (int i = 0; i < navigationItems.size()-1; i++)
            listView.expandGroup(i);
        // A tap only stores the entry and closes the drawer; the action runs in onDrawerClosed,
        // after the drawer animation. Entries with an empty id, such as group headers, keep the
        // drawer open.
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                ExpandableListAdapter adapter = parent.getExpandableListAdapter();
                currentItem = (NavigationItem) adapter.getChild(groupPosition,childPosition);
                if (!TextUtils.isEmpty(currentItem.getId()))
                    drawerLayout.closeDrawers();
                return false;
            }
        });

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                ExpandableListAdapter adapter = parent.getExpandableListAdapter();
                currentItem = (NavigationItem) adapter.getGroup(groupPosition);
                if (!TextUtils.isEmpty(currentItem.getId()))
                    drawerLayout.closeDrawers();
                return false;
            }
        });

        DrawerLayout.DrawerListener mDrawerToggle = new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {

                handleOnDrawerOpened(drawerView);

            }

            @Override
            public void onDrawerClosed(View drawerView) {
                handleOnNavigationDrawerClosed(drawerView);
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        };

        // The listener forwards the drawer open and drawer closed events to the overridable hooks;
        // after that, onNavigationDrawerInit lets subclasses add more setup.
        drawerLayout.setDrawerListener(mDrawerToggle);
        onNavigationDrawerInit();



    }

    /**
     * Runs the stored entry's action once and then clears it, so a later close without a new tap
     * does nothing.
     */
    protected void handleOnNavigationDrawerClosed(View drawerView) {
        if (currentItem != null) {
            onNavigationItemClicked(currentItem);
            currentItem = null;
        }

    }

    /**
     * Makes the given view toggle the drawer: it closes the drawer if it is open and opens it
     * otherwise.
     */
    protected void setNavigationClickView(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(findViewById(R.id.drawerListView))) {
                    drawerLayout.closeDrawers();
                } else {
                    drawerLayout.openDrawer(findViewById(R.id.drawerListView));
                }
            }
        });
    }

    /**
     * By default, drawer entries run the same ids as the quick-action menu through
     * handleMenuAction; subclasses can override this to handle their own ids.
     */
    protected void onNavigationItemClicked(NavigationItem currentItem) {
        handleMenuAction(currentItem.getId());
    }

    /**
     * Screens that show system actions offer clearing app data (with login data and
     * GENERAL_ALLOW_DELETE_APPDATA); all other screens get sync and, if any entries exist, the
     * entity history. The info, location and camera usage entries are always added.
     */
    protected void onDrawerLayoutOptionsInit(NavigationItem group) {
        if (menuStructDeleteVisible()) {
            group.addItem(new NavigationItem(getCustomString(R.string.MENU_STRUCT_DELETE), "id:sdelete", 1, R.drawable.ic_close_circle_blue_36dp));
        }
        if (menuSystemActionsVisible()) {
            if (Controller.isInitialized() && Controller.get().login_hasUserData()) {
                if (MomentApp.getBooleanSetting("GENERAL_ALLOW_DELETE_APPDATA", this)) {
                    group.addItem(new NavigationItem(getCustomString(R.string.Menu_ClearAppData), "id:cappdata", 1, R.drawable.ic_close_circle_blue_36dp));
                }
            }
        } else {
            group.addItem(new NavigationItem(getCustomString(R.string.Menu_Sync), "id:sync", 1, R.drawable.ic_autorenew_blue_36dp));
            try {
                // The full history list is loaded only to decide whether to show its entry; any
                // database error is printed and leaves the entry out.
                int count = DaoFactory.getInstance().createEntityHistoryDao().getAll("timeStamp desc").size();
                if (count > 0)
                    group.addItem(new NavigationItem(getCustomString(R.string.HISTORY_ENTRIES), "id:ehist", 1, R.drawable.ic_timetable_blue_36dp));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (menuShowResourceSearch()) {
            group.addItem(new NavigationItem(getCustomString(R.string.Menu_SEARCH), "id:search", 1, R.drawable.ic_magnify_blue_36dp));
        }
        if (menuOverviewActionsVisible()) {
            if (MomentApp.getBooleanSetting("GENERAL_ALLOWWRITENFC", this) && NFCHandler.checkNFCSupport(this)) {
                group.addItem(new NavigationItem(getCustomString(R.string.NFC_WRITE), "id:nfc", 1, R.drawable.ic_nfc_blue_36dp));
            }
        }
        // Changing the password needs both the subclass flag and the ALLOW_CHANGE_PASSWORD
        // preference, which defaults to false.
        if (menuShowChangePW()&& PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ALLOW_CHANGE_PASSWORD", false)) {
            group.addItem(new NavigationItem(getCustomString(R.string.T_ChangePassword), "id:changepw", 1, R.drawable.ic_key_blue_36dp));
        }

        group.addItem(new NavigationItem(getCustomString(R.string.GENERAL_INFO), "id:about", 2, R.drawable.ic_information_blue_36dp));

        group.addItem(new NavigationItem(getCustomString(R.string.LOCATION_USAGE_TITLE), "id:aboutlocation", 3, R.drawable.ic_location_info_36));

        group.addItem(new NavigationItem(getCustomString(R.string.CAMERA_MEDIA_USAGE_TITLE), "id:aboutcameramedia", 3, R.drawable.ic_location_info_36));

        if (menuShowGetNews())
            group.addItem(new NavigationItem(getCustomString(R.string.GET_NEWS), "id:getnews", 3, R.drawable.ic_format_list_bulleted_blue_48dp));

    }

    /**
     * Logout and close appear only on screens whose hooks allow them; a group left empty is
     * dropped by initDrawerLayout.
     */
    protected void onDrawerLayoutNavigationInit(NavigationItem group) {
        if (menuShowLogout())
            group.addItem(new NavigationItem(getCustomString(R.string.Menu_Logout), "id:logout", 1, R.drawable.ic_account_remove_blue_36dp));
        if (menuShowClose())
            group.addItem(new NavigationItem(getCustomString(R.string.Menu_Close), "id:close", 1, R.drawable.ic_logout_blue_36dp));


    }

    /**
     * Always fills the help group with the help, suggestion and issue report entries.
     */
    private void onDrawerLayoutHelpNavigationInit(NavigationItem group) {
        group.addItem(new NavigationItem(getCustomString(R.string.HELP), "id:helpurl", 1, R.drawable.ic_help_outline_36));
        group.addItem(new NavigationItem(getCustomString(R.string.SUGGEST_FEATURE), "id:suggestfeatureurl", 1, R.drawable.ic_suggest_feature_36));
        group.addItem(new NavigationItem(getCustomString(R.string.REPORT_ISSUE), "id:reportandissue", 1, R.drawable.ic_report_36));

    }

    /**
     * Shows the Moment action menu
     */
    protected void showMenu(View v) {

        // QUICK ACTION MENU
        final QuickActionBar mMenuQA = new QuickActionBar(ActMoment.this);

        // The menu holds the same conditional entries as the drawer options, followed by logout
        // and close and, for a matching login resource on the overview, the admin entries.
        QuickAction quickAction;

        if (menuStructDeleteVisible()) {
            quickAction = new QuickAction(this, "id:sdelete", R.drawable.ic_close_circle_blue_48dp, getCustomString(R.string.MENU_STRUCT_DELETE));
            quickAction.setShowSeperator(false);
            mMenuQA.addQuickAction(quickAction);
        }
        if (menuSystemActionsVisible()) {
            if (Controller.get().login_hasUserData() && (MomentApp.getBooleanSetting("GENERAL_ALLOW_DELETE_APPDATA", this))) {
                quickAction = new QuickAction(this, "id:cappdata", R.drawable.ic_close_circle_blue_48dp, getCustomString(R.string.Menu_ClearAppData));
                quickAction.setShowSeperator(false);
                mMenuQA.addQuickAction(quickAction);
            }
        } else {
            // The overview gets no sync entry here; other screens that do not show system actions
            // do.
            if (!(this instanceof ActOverview)) {
                mMenuQA.addQuickAction(new QuickAction(this, "id:sync", R.drawable.ic_autorenew_blue_48dp, getCustomString(R.string.Menu_Sync)));
            }
            try {
                int count = DaoFactory.getInstance().createEntityHistoryDao().getAll("timeStamp desc").size();
                if (count > 0)
                    mMenuQA.addQuickAction(new QuickAction(this, "id:ehist", R.drawable.ic_timetable_blue_48dp, getCustomString(R.string.HISTORY_ENTRIES)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (menuShowResourceSearch()) {
            quickAction = new QuickAction(this, "id:search", R.drawable.ic_magnify_blue_48dp, getCustomString(R.string.Menu_SEARCH));
            quickAction.setShowSeperator(false);
            mMenuQA.addQuickAction(quickAction);
        }
        if (menuOverviewActionsVisible() && MomentApp.getBooleanSetting("GENERAL_ALLOWWRITENFC", this) && NFCHandler.checkNFCSupport(this)) {
            mMenuQA.addQuickAction(new QuickAction(this, "id:nfc", R.drawable.ic_nfc_blue_48dp, getCustomString(R.string.NFC_WRITE)));
        }
        if (menuShowChangePW()&& PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ALLOW_CHANGE_PASSWORD", false)) {
            mMenuQA.addQuickAction(new QuickAction(this, "id:changepw", R.drawable.ic_key_blue_48dp, getCustomString(R.string.T_ChangePassword)));
        }

        // allow to set seperator only if its not the last QuickAction menu item
        quickAction = new QuickAction(this, "id:about", R.drawable.ic_information_blue_48dp, getCustomString(R.string.ABOUTMOMENT) + " " + getCustomString(R.string.APP_NAME));
        // A separator is drawn only under the last entry of this block. With logout and close both
        // shown: about false, logout false, close true. With neither shown, about itself gets the
        // separator.
        quickAction.setShowSeperator(!(menuShowLogout() || menuShowClose()));
        mMenuQA.addQuickAction(quickAction);


        if (menuShowLogout()) {
            quickAction = new QuickAction(this, "id:logout", R.drawable.ic_account_remove_blue_48dp, getCustomString(R.string.Menu_Logout));
            quickAction.setShowSeperator(!menuShowClose());
            mMenuQA.addQuickAction(quickAction);

        }
        if (menuShowClose()) {
            quickAction = new QuickAction(this, "id:close", R.drawable.ic_logout_blue_48dp, getCustomString(R.string.Menu_Close));
            quickAction.setShowSeperator(true);
            mMenuQA.addQuickAction(quickAction);
        }
        try {
            Resource mobileloginResource = ResourceDataHandler.getInstance().getMobileLoginResource();

            // Admin entries are offered on the overview only when the mobile login resource
            // reports isDravaria; in admin mode on other screens only the module settings entry
            // appears. Errors while reading the resource are printed and leave the admin entries
            // out.
            boolean isDravaRia = mobileloginResource != null && mobileloginResource.isDravaria();
            if (isDravaRia && this instanceof ActOverview) {

                if (!((MomentApp) getApplication()).isAdminMode()) {
                    quickAction = new QuickAction(this, "id:admin", R.drawable.ic_account_plus_blue_48dp, "Admin Mode");
                    quickAction.setShowSeperator(false);
                    mMenuQA.addQuickAction(quickAction);
                } else {
                    if (!TextUtils.isEmpty(getSettingsGroupName())) {
                        quickAction = new QuickAction(this, "id:adminmodul", R.drawable.ic_account_plus_blue_48dp, "Admin Modul Settings");
                        quickAction.setShowSeperator(false);
                        mMenuQA.addQuickAction(quickAction);
                    }
                    quickAction = new QuickAction(this, "id:dbdump", R.drawable.ic_upload_blue_48dp, "Dump DB");
                    quickAction.setShowSeperator(false);
                    mMenuQA.addQuickAction(quickAction);

                    quickAction = new QuickAction(this, "id:MOSYSINFO", R.drawable.ic_upload_blue_48dp, "Create Mosys Table Info");
                    quickAction.setShowSeperator(false);
                    mMenuQA.addQuickAction(quickAction);
                    quickAction = new QuickAction(this, "id:tests", R.drawable.ic_settings_blue_48dp, "MOMENT Test Suite");
                    quickAction.setShowSeperator(false);
                    mMenuQA.addQuickAction(quickAction);
                    quickAction = new QuickAction(this, "id:admin", R.drawable.ic_account_remove_blue_48dp, "End Admin Mode");
                    quickAction.setShowSeperator(true);
                    mMenuQA.addQuickAction(quickAction);

                }

            } else if (((MomentApp) getApplication()).isAdminMode()&& !TextUtils.isEmpty(getSettingsGroupName())) {
                quickAction = new QuickAction(this, "id:adminmodul", R.drawable.ic_account_plus_blue_48dp, "Admin Modul Settings");
                quickAction.setShowSeperator(false);
                mMenuQA.addQuickAction(quickAction);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        // Landscape uses the alternate layout with view mode 4; portrait uses view mode 2 unless
        // GENERAL_MENU_ALIGN_TOP is set, in which case the bar's default mode is kept.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

            mMenuQA.setAlternateContentView(R.layout.quick_action_bar2);
            mMenuQA.setViewMode(4);

        } else {
            if (!MomentApp.getBooleanSetting("GENERAL_MENU_ALIGN_TOP", this)) {
                mMenuQA.setViewMode(2);
            }
        }

        mMenuQA.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position) {

                String id = widget.getQuickAction(position).getId();
                handleMenuAction(id);

            }
        });

        mMenuQA.show(v);
    }
    /**
     * Runs a menu or drawer entry by its string id. Nothing happens while the Controller is not
     * initialized, and unknown ids fall through the switch without effect.
     */
    public void handleMenuAction(String id) {

        if (!Controller.isInitialized()) return;

        switch (id) {
            case "id:getnews":
                // The news request runs on a background thread, so the listener posts back to the
                // UI thread before it hides the wait dialog and starts the walkthrough screen.
                showWaitDialog("Loading news...", false, true, null);
                getNews(false, new WalkthroughListener() {
                    @Override
                        public void listLoaded(final ArrayList<WalkthroughModel> models) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                hideWaitDialog();
                                // The last-news date is updated only when at least one entry
                                // arrived; the walkthrough screen is opened even for an empty
                                // list.
                                if(!models.isEmpty()){
                                    // update date
                                    PreferenceHelper.updateLastNewsDate(ActMoment.this);
                                }
                                startActivity(ActWalkthrough.createIntent(ActMoment.this,models, WalkthroughCategory.WhatsNew));
                            }
                        });
                    }
                });
                break;
            case "id:about":
                showDialogFragment(GeneralDialogs.AboutCydaniaDialog.getInstance(), "aboutmoment", true);
                // start the scanner app if it is installed
                PackageManager pm = getPackageManager();
                // After the about dialog, the package named in this intent is checked and, if it
                // is installed, started with request code 27, the code onActivityResult treats as
                // a barcode result.
                Intent intent = new Intent();
                intent.setClassName("net.doo.snap", ".ui.main.SplashActivity");
                intent.setPackage("net.doo.snap");
                List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (list != null && list.size() > 0) {
                    Log.i("NETDOOSNAP", "Result: " + list.size());
                   startActivityForResult(intent, 27);
                }


                break;
            case "id:admin":
                // Leaving admin mode also sends request mode 2 on messageHandler and re-runs the
                // data and menu hooks before the goodbye dialog; entering it goes through the
                // password dialog in mode 4.
                if (((MomentApp) getApplication()).isAdminMode()) {
                    ((MomentApp) getApplication()).setAdminMode(false);
                    doMomentWebServiceRequest(messageHandler, 2, null, false);
                    initActivityData();
                    initMenu();
                    GeneralDialogs.AutoCloseDialog bye = GeneralDialogs.AutoCloseDialog.newInstance("Admin Modus beendet!", R.drawable.ic_wrench_white_48dp, "Bye Admin!", 0);
                    bye.setBackGround(R.drawable.bg_green_round);
                    bye.setWhiteColor();
                    showDialogFragment(bye, "dialog_autoclose");
                } else {
                    showAdminPWView(4);
                }
                break;
            case "id:close":
                onClose();
                break;
            case "id:nfc":
                if (!MomentApp.getBooleanSetting("GENERAL_SHOW_MENU", this)) {
                    showAdminPWView(0);
                } else if (MomentApp.getBooleanSetting("GENERAL_SHOW_MENU", this)) {
                    showAdminPWView(0);
                } else {
                    startActivityForResult(new Intent(this, ActNFC.class),
                            9);
                }
                break;
            case "id:adminmodul":
                showSettingsGroup(null);
                break;
            case "id:helpurl":
                openWebPage(PreferenceHelper.getString(this, "GENERAL_HELP_FAQ_URL"));
                StatisticLogHandler.getInstance().saveHelpFeedbackStatisticLog("Help");
                break;
            case "id:reportandissue":
                StatisticLogHandler.getInstance().saveHelpFeedbackStatisticLog("Report");
                openEmail();
                break;
            case "id:aboutlocation":
                showLocationUsageDialog(true, null);
                break;
            case "id:dbdump":
                MomentDBDumper.dumpIt(this);
                break;
            case "id:cappdata":
                GeneralDialogs.DeleteApplicationDataDialog.newInstance().show(getSupportFragmentManager(), "deletedata_dialog");
                break;
            case "id:MOSYSINFO":
                AbstractDao.getTableConfig();
                break;
            case "id:logout":
                onLogout();
                break;
            case "id:search":
                // Pick mode 11 tells later pick callbacks that the pick came from the search; the
                // searchable list shows resources of type 9.
                currentPickMode = 11;
                ResourceDialogHandler.ResourceListPickerDialog dialog = ResourceDialogHandler.ResourceListPickerDialog
                        .newInstance(this);
                dialog.setResources(ResourceDataHandler.getInstance().getResourcesForType(9), 9);
                dialog.setHasSearch(true);
                dialog.show(getSupportFragmentManager(), "customerDialog");
                break;
            case "id:aboutcameramedia":
                showCameraUsageDialog(true, null);
                break;
            case "id:suggestfeatureurl":
                StatisticLogHandler.getInstance().saveHelpFeedbackStatisticLog("Suggest");
                openWebPage(PreferenceHelper.getString(this, "GENERAL_HELP_SUGGEST_URL"));
                break;
            case "id:back":
                onBackPressed();
                break;
            case "id:sync":
                doSync();
                break;
            case "id:updt":
                ((MomentApp) getApplication()).performUpdate(this);
                break;
            case "id:ehist":
                EntityHistoryDialogHandler dialogHandler = EntityHistoryDialogHandler.newInstance(true, true);
                dialogHandler.setEntityHistoryEntries(DaoFactory.getInstance().createEntityHistoryDao().getAll("timeStamp desc"));
                dialogHandler.show(getSupportFragmentManager(), "fragment_history");
                break;
            case "id:changepw":
                // The listener shows a wait dialog and sends the change through the application;
                // the reply comes back to messageHandler as what 73 or 74.
                GeneralDialogs.OnChangePasswordListener onChangePasswordListener = new GeneralDialogs.OnChangePasswordListener() {
                    @Override
                    public void changePassword(String oldPassword, String newPassword) {
                        // switch on waitview
                        showWaitDialog(null, false);
                        ((MomentApp) getApplication()).doMomentChangePWRequest(messageHandler, oldPassword, newPassword);
                    }
                };
                showDialogFragment(GeneralDialogs.ChangePasswordDialog.newInstance(onChangePasswordListener), "changepw");
                break;
            // open tests activity
            case "id:tests":
                startActivityForResult(new Intent(this, TestingActivity.class),
                        41);
                break;
        }
    }

     /**
      * Runs the request on a new thread. With checkDate true it sends the stored last-news date,
      * and with false it sends null. Both the failure and the response callback call the listener,
      * failure with an empty list, and they run on the HTTP client's thread, so callers must
      * switch to the UI thread themselves.
      */
     protected void getNews(boolean checkDate, final WalkthroughListener listener) {
         // do this on thread
         new Thread(new Runnable() {
             @Override
             public void run() {
                 String lastNewsDate = null;
                     if(checkDate){
                         lastNewsDate =  PreferenceHelper.getString(getApplicationContext(), "news.last.get.date");
                     }
                 ((MomentApp) getApplication()).getWebService().getNewsList(lastNewsDate, new Callback() {
                     @Override
                     public void onFailure(Call m, IOException e) {
                         listener.listLoaded(new ArrayList<WalkthroughModel>());
                     }

                     @Override
                     public void onResponse(Call call, final Response response) throws IOException {
                         listener.listLoaded(MomentWebService.retrieveWalkthroughModels(response));

                     }
                 });
             }
         }).start();
    }

    /**
     * Same pattern as getNews for the onboarding list: a network failure becomes an empty list,
     * and the listener is called off the UI thread.
     */
    protected void getOnboard(final WalkthroughListener listener){
        // do this on thread
        new Thread(new Runnable() {
            @Override
            public void run() {
       ((MomentApp) getApplication()).getWebService().getOnboardList(new Callback() {
            @Override
            public void onFailure(Call m, IOException e) {
                listener.listLoaded(new ArrayList<WalkthroughModel>());
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                listener.listLoaded(MomentWebService.retrieveWalkthroughModels(response));

            }
        });
        }
        }).start();
    }

    /**
     * ACTION_SENDTO with a mailto: Uri matches only mail apps. The intent is resolved first, so a
     * device without one shows a toast instead of throwing.
     */
    private void openEmail() {

        Intent sendIntentEmail;

        sendIntentEmail = new Intent(Intent.ACTION_SENDTO);
        sendIntentEmail.setData(Uri.parse("mailto:"));
        sendIntentEmail.putExtra(Intent.EXTRA_EMAIL, getReportEmail());
        sendIntentEmail.putExtra(Intent.EXTRA_SUBJECT, getReportTitle());
        sendIntentEmail.putExtra(Intent.EXTRA_TEXT, getReportBody());
        if (sendIntentEmail.resolveActivity(getPackageManager()) != null) {
            startActivity(sendIntentEmail);
        } else {
            Toast.makeText(this, "There is no app for sending emails", Toast.LENGTH_SHORT).show();
        }


    }

    private String getReportTitle() {
        // The subject template is filled with the platform name and a fixed app version string.
        return getString(R.string.REPORT_SUBJECT,
                "Android", "18.4.0");
    }

    private String[] getReportEmail() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // The support address comes from the GENERAL_SUPPORTMAIL preference, with the custom
        // SUPPORTMAIL string as the default.
        String preferencesWebURL = sharedPref.getString("GENERAL_SUPPORTMAIL", getCustomString(this, R.string.SUPPORTMAIL));

        return new String[]{preferencesWebURL};
    }

    private String getReportBody() {
        // get the data we want in the report
        String device = Build.MODEL + " api:" + Build.VERSION.SDK_INT;
        String swversion = "18.4.0";

        // Web service, module and user stay "empty" while the Controller is not initialized;
        // otherwise they come from the web service's base domain, the MandatoryName property and
        // the logged-in user's login.
        String webservice = "empty";
        String module = "empty";
        String user = "empty";
        if (Controller.isInitialized()) {
            webservice = ((MomentApp) getApplication()).getWebService()
                    .getBaseDomain();
            module = Controller.get().GetProperty("MandatoryName");
            user = Controller.get().userData_getUD().get_login();
        }

        return (getString(R.string.REPORT_BODY, swversion, webservice,
                module, user, device));
    }

    public void openWebPage(String url) {
        // The URL is parsed as given, so callers must pass a full address.
        Intent browserintent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserintent);
    }

    /**
     * The dialog closes only through its OK button when cancel is false; the optional block runs
     * after the dialog is dismissed, letting callers continue, for example with a permission
     * request.
     */
    public void showLocationUsageDialog(boolean cancel, final Runnable block){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.RoundAlertDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_location_description, null,false);
        final Button okbtn = (Button)view. findViewById(R.id.buttonOk);


        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(cancel);
        final AlertDialog alertDialog = dialogBuilder.create();
        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if(block != null){
                    block.run();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Same structure as showLocationUsageDialog, with the camera and media description layout.
     */
    public void showCameraUsageDialog(boolean cancel, final Runnable block){
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this, R.style.RoundAlertDialog);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_camera_description, null,false);
        final Button okbtn = (Button)view. findViewById(R.id.buttonOk);


        dialogBuilder.setView(view);
        dialogBuilder.setCancelable(cancel);
        final AlertDialog alertDialog = dialogBuilder.create();
        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if(block != null){
                    block.run();
                }
            }
        });

        alertDialog.show();
    }

    void showSettingsGroup(String groupName){
        // With no group name given, the subclass's settings group is used; if both are empty there
        // is nothing to show and the method returns.
        if(TextUtils.isEmpty(groupName) && TextUtils.isEmpty(getSettingsGroupName())){
            return;
        }
        MomentConfig momentconfig = new MomentConfig(this);
        List<Item> listSettings = momentconfig.getSettingsForGroup(TextUtils.isEmpty(groupName)?getSettingsGroupName():groupName);
        if(listSettings.size() > 0){
// and show list
            PickerDialogHandler.ItemListPickerDialog pickDialog = PickerDialogHandler.ItemListPickerDialog.newInstance(new PickerDialogHandler.OnListElementsPickedListener() {
                @Override
                public void OnListElementsPicked(List<Item> items) {


                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(ActMoment.this);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // Each picked item is saved by its kind: a hidden int of 0 or more as an int,
                    // else a non-null hidden string as a string, else the selection state as a
                    // boolean. After commit, the data and menu hooks run again so the new values
                    // take effect at once.
                    for(Item item : items){
                        if(item.getHiddenInt() >= 0){
                            editor.putInt(item.getiKey(), item.getHiddenInt());
                        }
                        else if(item.getHiddenString() != null){
                            editor.putString(item.getiKey(), item.getHiddenString());
                        }
                        else{
                            editor.putBoolean(item.getiKey(), item.isSelected());
                        }
                    }
                    editor.commit();
                    initActivityData();
                    initMenu();
                    Toast.makeText(ActMoment.this, getCustomString(R.string.CONFIG_UPDATE), Toast.LENGTH_SHORT).show();
                }

                @Override
                public void OnListDismissed() {

                }

                @Override
                public void OnComboBoxFilled(String element) {

                }
            });

            pickDialog.setItems(listSettings);

            pickDialog.setDisableFavorites(true);
            pickDialog.setItemImage(R.drawable.ic_wrench_blue_48dp);
            // Items marked as hidden booleans are counted as permissions. For example, 10 settings
            // with 3 such items give the header "Modul Config- Settings: 7 Rechte: 3"; with none
            // hidden it reads "Modul Settings (10)".
            int hidden = 0;
            for(Item m : listSettings){
                if(m.isHiddenBool()){hidden ++;}
            }
            String headertext;
            if(hidden > 0){
                headertext =   "Modul Config- Settings: " +  (listSettings.size() -  hidden) + " Rechte: " + hidden ;
            }
            else {
                headertext = "Modul Settings (" + listSettings.size() + ")";
            }
            pickDialog.setHeaderText(headertext);
            pickDialog.setHeaderIcon(R.drawable.ic_wrench_white_48dp);
            pickDialog.setCompareMode(3);
            pickDialog.setMulti(true);
            pickDialog.setGetAllItems(true);
            showDialogFragment(pickDialog, "modulsettings");
        }
    }

    /**
     * Shown only when STATE_TIMEHEADER is set and the layout has the header. It fills a time part
     * from the state machine and a driving part from the current driver assignment, then sets the
     * arrow icons by which parts are visible, and hides the whole header when neither is.
     */
    protected void initTimeHeader() {
        if (MomentApp.getBooleanSetting("STATE_TIMEHEADER", this) && findViewById(R.id.LLTimeHeader)  != null) {
            findViewById(R.id.LLTimeHeader).setVisibility(View.VISIBLE);
            //text aendern je nach timerecording
            boolean timeradded = false;
            boolean carimageadded = true;
            // With a running state the header shows the state name and a live timer from the
            // state's begin time, in the time mode and STATE_TIMESTRINGS units (default "d;h;m;s")
            // from the settings; without one it shows the not-started text on a red background.
            if (((MomentApp) getApplication()).isTimeRecordingActive()) {
                if (ResourceDataHandler.getInstance().getResourceStateInfoForMobileLogin().hasRunningState()) {
                    findViewById(R.id.TimeHeaderTimeText).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.TimeHeaderStateText)).setText(StateMachineHandler.getInstance().getStateDescriptionForCurrentState().getName(this) + ":");
                    timeGuiHandler.addTimer(new TimesGuiHandler.TimeObject((TextView) findViewById(R.id.TimeHeaderTimeText), StateMachineHandler.getInstance().getCurrentState().getBeginTime(), MomentConfig.getTimeModeForSetting(this), PreferenceManager.getDefaultSharedPreferences(this).getString("STATE_TIMESTRINGS", "d;h;m;s")));
                    int recordingTypeCurrent = StateMachineHandler.getInstance().getStateDescriptionForCurrentState().getRecordingType();
                    findViewById(R.id.LLTimeHeaderTime).setBackgroundResource(StateDescription.getBackGroundColorForRecordingType(recordingTypeCurrent,true));
                } else {
                    // change text to start state macht
                    ((TextView) findViewById(R.id.TimeHeaderStateText)).setText( getCustomString(R.string.OVTIME_NOTSTARTED));
                    ((TextView) findViewById(R.id.TimeHeaderStateText)).setCompoundDrawablePadding(3);
                    ((TextView) findViewById(R.id.TimeHeaderStateText)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_clock_white_18dp, 0, 0, 0);
                    findViewById(R.id.TimeHeaderTimeText).setVisibility(View.GONE);
                    findViewById(R.id.LLTimeHeaderTime).setBackgroundResource(R.drawable.selector_red);
                }
                // add onclick if allowed
                if (MomentApp.getBooleanSetting("TIME_RECORDING_ALLOW_MANUAL", this)) {
                    findViewById(R.id.LLTimeHeaderTime).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showTimeRecordingDialog();
                        }
                    });
                }
                timeradded = true;
            } else {
                findViewById(R.id.LLTimeHeaderTime).setVisibility(View.GONE);
                findViewById(R.id.DBDividerVertical).setVisibility(View.GONE);
            }
            if (MomentApp.getBooleanSetting("MODULE_DRIVING_ACTIVE", this) && MomentApp.getBooleanSetting("DRIVING_SHOWINFO_MODULES", this)) {
                // ok plugin and driving active
                if (((MomentApp) getApplication()).getCurrentDriverAssignmentResourceId() != null) {
                    // The car text shows the assigned resource's name, with the icon of resource
                    // type 1 when the login resource is of type 2 and the type-2 icon otherwise; a
                    // tap returns to the overview.
                    int loginResources = ResourceDataHandler.getInstance().getMobileLoginResource().getResType();
                    Resource currentCarLogin = ResourceDataHandler.getInstance().getResource(((MomentApp) getApplication()).getCurrentDriverAssignmentResourceId());
                    ((TextView) findViewById(R.id.TimeHeaderCarText)).setText(currentCarLogin.getName());
                    ((TextView) findViewById(R.id.TimeHeaderCarText)).setCompoundDrawablesWithIntrinsicBounds(loginResources == 2 ? Resource.getImageResourceForType(1) : Resource.getImageResourceForType(2), 0, 0, 0);
                } else {
                    ((TextView) findViewById(R.id.TimeHeaderCarText)).setText(getCustomString(R.string.OVTIME_NOTSTARTED));
                    findViewById(R.id.LLTimeHeaderDriving).setBackgroundResource(R.drawable.selector_red);

                }
                findViewById(R.id.LLTimeHeaderDriving).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        back2Home();
                    }
                });
            } else {
                findViewById(R.id.LLTimeHeaderDriving).setVisibility(View.GONE);
                findViewById(R.id.DBDividerVertical).setVisibility(View.GONE);
                carimageadded = false;
            }
            // With only the time part, the chevron goes on the timer text while a state exists, or
            // on the state text when there is none; with only the driving part it goes on the car
            // text.
            if (timeradded && !carimageadded) {
                if (StateMachineHandler.getInstance().getCurrentState() != null) {
                    ((TextView) findViewById(R.id.TimeHeaderTimeText)).setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_chevron_right_white_24dp, 0);
                    ((TextView) findViewById(R.id.TimeHeaderStateText)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_clock_white_18dp, 0, 0, 0);
                } else {
                    ((TextView) findViewById(R.id.TimeHeaderStateText)).setCompoundDrawablePadding(5);
                    ((TextView) findViewById(R.id.TimeHeaderStateText)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_clock_white_18dp, 0, R.drawable.ic_chevron_right_white_24dp, 0);
                }
            } else if (!timeradded && carimageadded) {
                ((TextView) findViewById(R.id.TimeHeaderCarText)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_car_blue_24dp, 0, R.drawable.ic_chevron_right_white_24dp, 0);
            }
            // if none hide layout
            if (!timeradded && !carimageadded) {
                findViewById(R.id.LLTimeHeader).setVisibility(View.GONE);
            }
            // only in landscape
            if ( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // The first header line is shown only in landscape.
                findViewById(R.id.LLHeaderLine1).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.LLHeaderLine1).setVisibility(View.GONE);
            }
        } else {
            if(findViewById(R.id.LLTimeHeader)  != null)findViewById(R.id.LLTimeHeader).setVisibility(View.GONE);
        }
    }


    public void setNetWorkRequestActive(boolean active) {
        netWorkRequestActive = active;
    }


    /**
     * Sends an empty string as the first value; the overloads below differ only in how the extra
     * values are typed. Each shows an auto-closing wait dialog first when asked.
     */
    public void doMomentWebServiceRequest(Handler ah, int mode, UUID moaUUID,
                                          boolean showWaitDialog) {
        doMomentWebServiceRequest(ah, mode, moaUUID, "", showWaitDialog);
    }

    public void doMomentWebServiceRequest(Handler ah, int mode, UUID parKey,
                                          UUID value2, boolean showWaitDialog) {
        if (showWaitDialog) showWaitDialog(null, true);

        ((MomentApp) getApplication()).doMomentServiceRequest(mode, ah, parKey, value2);
    }

    public void doMomentWebServiceRequest(Handler ah, int mode, UUID parKey,
                                          String value1, boolean showWaitDialog) {
        if (showWaitDialog) showWaitDialog(null, true);

        ((MomentApp) getApplication()).doMomentServiceRequest(mode, ah, parKey,
                value1);
    }

    public void doMomentWebServiceRequest(Handler ah, int mode, UUID parKey,
                                          String value1, String value2, boolean showWaitDialog) {
        if (showWaitDialog) showWaitDialog(null, true);
        ((MomentApp) getApplication()).doMomentServiceRequest(mode, ah, parKey, value1, value2);

    }


    //TIME RECORDING STUFF
    public void showTime4TeamsDialog(int mode, String tag) {
        // Mode 134 lists users with open states and mode 113 shows the team overview; the tag
        // keeps the dialogs apart in the fragment manager.
        showDialogFragment(Time4TeamDialogHandler.newInstance(mode, this), tag);

    }

    /**
     * Team mode, or admin editing of time recording, opens the team dialogs: the active users list
     * when any resource has an open state, else the team overview. Otherwise the single-user
     * dialog is shown for the current state info, or for the logged-in user's resource when none
     * has been loaded.
     */
    public void showTimeRecordingDialog() {

        if (MomentApp.getBooleanSetting("TIME_RECORDING_ADMIN_EDIT", this) || MomentApp.getBooleanSetting("MODULE_TIME4TEAMS_ACTIVE", this)) {
            if (!EntityHelper.listIsNullOrEmpty(ResourceDataHandler.getInstance().getResourceStateInfoWithOpenStates())) {
                showTime4TeamsDialog(134, "dialog_activeusers");
            } else {
                showTime4TeamsDialog(113, "dialog_teaminfo");
            }
        } else {


            //open hour recording dialog
            //check if user already has been loaded
            ResourceStateInfo currentResourceStateInfo2 = ResourceDataHandler.getInstance().getCurrentResourceStateInfo();
            if (currentResourceStateInfo2 != null) {
                showTimeRecordingForUser(currentResourceStateInfo2);
            } else {
                ResourceStateInfo currentResourceStateInfo = ResourceDataHandler.getInstance().getResourceStateInfoForResource(UUIDHelper.StringToUUID(Controller.get().Mosys_GetParkey()));

                showTimeRecordingForUser(currentResourceStateInfo);

            }

        }
    }

    public void showTimeRecordingForUser(ResourceStateInfo currentResourceStateInfo) {
        showTimeRecordingForUser(currentResourceStateInfo, true);
    }

    /**
     * Setting closeMode to 2 leaves exit without a matching close branch, so a later exit call
     * does not close the app.
     */
    public void openPolicy() {
        openWebPage("https://vendor.example/privacy-policy");
        closeMode = 2;
    }

    /**
     * Stores the info as current first, because later steps and dialogs read it from
     * ResourceDataHandler. With TIME_RECORDING_STATESERVICE_AUTOCLOSE set, the server is asked for
     * the user's state and the reply goes to getHandler(); otherwise a quick booking may run
     * instead of a dialog.
     */
    public void showTimeRecordingForUser(ResourceStateInfo currentResourceStateInfo, boolean manualInfoCall) {


        ResourceDataHandler.getInstance().setCurrentResourceStateInfo(currentResourceStateInfo);

        if (MomentApp.getBooleanSetting("TIME_RECORDING_STATESERVICE_AUTOCLOSE", this)) {

            try {
                // netWorkRequestActive is set only if the request call did not throw; an
                // exception, for example a missing resource, is ignored and no dialog appears.
                doStateInfoServiceRequest(currentResourceStateInfo.getResource().getId());
                netWorkRequestActive = true;

            } catch (Exception e) {

            }


        } else {

            //check on quickAction here
            if (checkTimeRecordingQuickAction(currentResourceStateInfo)) {

                return;

            }


            // While the app is paused, the dialog cannot be shown, so newUser defers it to the
            // next onResume; the stored current info supplies its user.
            if (((MomentApp)getApplication()).isPause()) {
                newUser = true;
            } else {
                Time4TeamDialogHandler dialog = Time4TeamDialogHandler.newInstance(112, this);
                dialog.setInfo(currentResourceStateInfo);
                dialog.setManualInfoCall(manualInfoCall);
                showDialogFragment(dialog, "dialog_timerecording");
            }
        }

    }

    /**
     * Handles the server reply to a state-info request: USER names the resource, OPENINFOS holds
     * open states from the server, DAYINFO holds day summaries, and NOCHECKNEEDED skips both
     * storing the open states and the later open-state check.
     */
    void handleResourceStateInfoCall(Message msg) {

        String userID = msg.getData().getString("USER");
        ResourceStateInfo currentResourceStateInfo = ResourceDataHandler.getInstance().getResourceStateInfoForResource(userID);
        // sicherheitshalber prüfen, ob unter der ID ein ResourceStateInfo-Objekt gefunden werden kann
        if (currentResourceStateInfo == null) {
            // An unknown user id ends with a no-data toast, because the dialogs below need a state
            // info.
            Toast.makeText(this, getCustomString(R.string.T_noData), Toast.LENGTH_SHORT).show();
            return;
        }

        //prüfen, ob daten vorhanden sind mit statusinfos oder nicht

        ArrayList openStateInfos = null;
        ArrayList openDayInfos = null;
        boolean noCheckNeeded = false;

        if (msg.getData() != null) {
            openStateInfos = msg.getData().getParcelableArrayList("OPENINFOS");



            openDayInfos = msg.getData().getParcelableArrayList("DAYINFO");


            noCheckNeeded = msg.getData().getBoolean("NOCHECKNEEDED");


            if (!noCheckNeeded && openStateInfos != null) {

                currentResourceStateInfo.setOpenStateInfo(openStateInfos);
            }

        }


        ((MomentApp) getApplication()).dismissAllDialogs();

        //check on quickAction here
        if (checkTimeRecordingQuickAction(currentResourceStateInfo)) {

            return;

        }


        // An open state from the server opens the non-cancelable dialog 143 with those states, so
        // the user must resolve them; otherwise dialog 112 opens and, unless the check was
        // skipped, checks for open states itself.
        if (currentResourceStateInfo.hasOpenStateInfoFromServer()) {
            // Create and show the dialog.

            Time4TeamDialogHandler dialog = Time4TeamDialogHandler.newInstance(143, this);
            dialog.setOpenStateInfo(currentResourceStateInfo.getOpenStateInfo());
            dialog.setInfo(currentResourceStateInfo);

            if (openDayInfos != null) {
                dialog.setDayInfos(openDayInfos);
            }
            dialog.setCancelable(false);
            showDialogFragment(dialog, "openStateInfo");


        } else {


            Time4TeamDialogHandler dialog = Time4TeamDialogHandler.newInstance(112, this);

            if (!noCheckNeeded) dialog.setCheckOpenState(true);

            if (openDayInfos != null) dialog.setDayInfos(openDayInfos);


            dialog.setInfo(currentResourceStateInfo);
            showDialogFragment(dialog, "dialog_teaminfo");
        }
    }

    /**
     * Returns true when a quick booking handled the request and no dialog is needed. It needs
     * TIME_RECORDING_ALLOW_QUICKBOOKING, and it asks the state info which quick action is allowed:
     * 1 starts a recording, 2 finishes the running one, 3 switches to the next state. Result 0 or
     * any other value returns false.
     */
    private boolean checkTimeRecordingQuickAction(ResourceStateInfo currentResourceStateInfo) {
        boolean quickActionInfoCheck = false;
        if (MomentApp.getBooleanSetting("TIME_RECORDING_ALLOW_QUICKBOOKING", this)) {

            //get allowed action from StateMachineHandler according to currentResourceStateInfo
            // 0 if none of quickactions is available

            int actionInfo = currentResourceStateInfo.allowQuickStateAction(StateMachineHandler.getInstance());

            if (actionInfo != 0) {
                quickActionInfoCheck = true;
            } else {
                return false;
            }


            switch (actionInfo) {
                case 1:

                    handleSingleMA(112, currentResourceStateInfo, null);
                    break;
                case 2:
                    // hier muss mit ServiceCall eingecheckt werden

                    if (currentResourceStateInfo.hasOpenStateInfoFromServer()) {


                        // The end time comes from the Mobis clock, not the device clock. The open
                        // state is sent to be finished and then dropped locally, with the user's
                        // cached state info, which the next visit rebuilds from the database.
                        currentResourceStateInfo.getOpenStateInfo().setEndTimeUser(Controller.get().clock_getCurrentTimeMillis());

                        // Closes the open state on the server first; then the open state and the
                        // current state info are cleared, and a finished confirmation is shown.
                        doOpenStateFinish(currentResourceStateInfo.getOpenStateInfo());
                        currentResourceStateInfo.setOpenStateInfo(null);
                        ResourceDataHandler.getInstance().setCurrentResourceStateInfo(null);

                        //show info dialog
                        showTimeRecordingAutoClose(currentResourceStateInfo.getResource().getName(), R.drawable.ic_timetable_white_48dp, getCustomString(R.string.HISTORY_TIMESTOPPED), R.drawable.ic_check_circle_white_48dp, R.drawable.bg_chosen, true);

                    } else {

                        Time4TeamDialogHandler dialogHandler = Time4TeamDialogHandler.newInstance(112, this);
                        // Without a server-side open state, the finish runs locally through the
                        // dialog handler's single-recording finish.
                        dialogHandler.finishSingleTimeRecording(null, this, currentResourceStateInfo);
                    }

                    break;

                case 3:

                    // hier muss mit ServiceCall eingecheckt werden

                    if (currentResourceStateInfo.hasOpenStateInfoFromServer()) {


                        // The end time again comes from the Controller clock; the open state is
                        // sent for closing before the switch to the next state.
                        currentResourceStateInfo.getOpenStateInfo().setEndTimeUser(Controller.get().clock_getCurrentTimeMillis());

                        doOpenStateFinish(currentResourceStateInfo.getOpenStateInfo());


                        // The next state is the target of the first dependency of the open state's
                        // description in the first model of type 1; its recording type is passed
                        // on with it.
                        UUID recordingStateID = StateMachineHandler.getInstance().getFirstModel(1).getStateDependenciesFromId(currentResourceStateInfo.getOpenStateInfo().getSdOid()).get(0).getToState();
                        StateDescription nextStateDescription = StateMachineHandler.getInstance().getFirstModel(1).getStateDescriptionById(recordingStateID);
                        int recordingType = StateMachineHandler.getInstance().getFirstModel(1).getStateDescriptionById(recordingStateID).getRecordingType();
                        Time4TeamDialogHandler dialogHandler = Time4TeamDialogHandler.newInstance(112, this);
                        dialogHandler.setOpenStateInfo(currentResourceStateInfo.getOpenStateInfo());
                        dialogHandler.changeSingleTimeRecordingStateWithServiceCall(nextStateDescription, currentResourceStateInfo, recordingType, this);
                        currentResourceStateInfo.setOpenStateInfo(null);

                    } else {

                        Time4TeamDialogHandler dialogHandler = Time4TeamDialogHandler.newInstance(112, this);
                        // Without a server-side open state, the quick action's next state
                        // description is taken directly from the state info.
                        dialogHandler.changeSingleTimeRecordingState(currentResourceStateInfo.getNextQuickActionStateDescriptionID(StateMachineHandler.getInstance()), currentResourceStateInfo, this);

                    }

                    break;

                default:
                    quickActionInfoCheck = false;
                    break;
            }

            return quickActionInfoCheck;
        }

        return quickActionInfoCheck;
    }

    protected void doSync() {
        ((MomentApp) getApplication()).doSync();
    }

    /**
     * Shows the started confirmation for the given resource, or only logs a warning when the info
     * is null.
     */
    void showTimeRecordingAutoClose(ResourceStateInfo currentResourceStateInfo) {

        if (currentResourceStateInfo == null) {
            Logger.warning("ResourceStateInfo was null on attempt to show AutoCloseDialog!");
            return;
        }
        showTimeRecordingAutoClose(currentResourceStateInfo.getResource().getName(), R.drawable.ic_timetable_white_48dp, getCustomString(R.string.TIME4TEAMS_STARTED), R.drawable.ic_check_circle_white_48dp, R.drawable.bg_orange, true);

    }

    void showTimeRecordingAutoClose(String resName) {

        showTimeRecordingAutoClose(resName, R.drawable.ic_timetable_white_48dp, getCustomString(R.string.TIME4TEAMS_STARTED), R.drawable.ic_check_circle_white_48dp, R.drawable.bg_orange, true);
    }

    /**
     * With TIME_RECORDING_HIDE_INFO_COUNTDOWN set, only the message is shown as a toast; otherwise
     * an auto-close dialog with the resource name, icons and background is used.
     */
    public void showTimeRecordingAutoClose(String resourceName, int resID, String infoMessage, int checkRes, int backgroundRes, boolean whiteColor) {


        if (!MomentApp.getBooleanSetting("TIME_RECORDING_HIDE_INFO_COUNTDOWN", this)) {

            GeneralDialogs.AutoCloseDialog autoClose = GeneralDialogs.AutoCloseDialog.newInstance(resourceName, resID, infoMessage, checkRes);

            // set the background of this dialog
            autoClose.setBackGround(backgroundRes);

            if (whiteColor) {
                autoClose.setWhiteColor();
            }

            showDialogFragment(autoClose, "dialog_autoclose");
        } else {
            //just show as toast
            Toast.makeText(this, infoMessage, Toast.LENGTH_SHORT).show();
        }
    }


    public String getCustomString(int id) {

        return getCustomString(this, id);
    }

    /**
     * Marks the forced update on the application and shows an info dialog with this activity as
     * its listener, so confirming it reaches onInfoConfirmed and dismissing it reaches
     * onInfoDismissed.
     */
    void showForcedUpdateDialog() {
        ((MomentApp) getApplication()).setForcedUpdate(true);

        GeneralDialogs.InfoDialog iDialog = GeneralDialogs.InfoDialog.newInstance(this);
        iDialog.setHeaderText(getCustomString(R.string.MENU_UPDATE));
        iDialog.setInfoText(getCustomString(R.string.FORCED_UPDATE_INFO));
        iDialog.setOkText(getCustomString(R.string.UPDATE_NOW));
        iDialog.setSubInfoText(getCustomString(R.string.RE_LOGIN_NOT_POSSIBLE));

        iDialog.show(getSupportFragmentManager(), "frag_forced_update");

    }

    /**
     * A null text becomes the default loading text.
     */
    private ViewHelpers.WaitDialog getWaitDialog(String infoText) {
        if (infoText == null) {
            infoText = getCustomString(R.string.Login_LoadData);
        }
        return ViewHelpers.WaitDialog.newInstance(infoText);
    }

    public void showWaitDialog(String message, DialogInterface.OnCancelListener listener) {
        showWaitDialog(message, false, false, listener);
    }

    public void showWaitDialog(String message, boolean isAutoClose) {
        showWaitDialog(message, isAutoClose, false, null);
    }

    public void showWaitDialog(String message, boolean isAutoClose, boolean isCancelable) {
        showWaitDialog(message, isAutoClose, isCancelable, null);
    }

    /**
     * An auto-closing dialog closes itself after 30000 ms and reports to onWaitDialogAutoClosed;
     * in that case a cancel listener is ignored. Without auto close, a given cancel listener makes
     * the dialog cancelable even when isCancelable is false. Errors while showing are printed.
     */
    public void showWaitDialog(String message, boolean isAutoClose, boolean isCancelable, DialogInterface.OnCancelListener listener) {

        try {
            waitDialog = getWaitDialog(message);
            waitDialog.setCancelable(isCancelable);

            if (isAutoClose) {
                waitDialog.setAutoCloseTimer(30000L);
                waitDialog.setListener(this);
            } else if (listener != null) {
                waitDialog.setCancelable(true);
                waitDialog.setOnCancelListener(listener);
            }

            // The fixed tag lets hideWaitDialog find the dialog even when the field has lost its
            // reference, for example after a recreation.
            waitDialog.show(getSupportFragmentManager(), "fragment_wait");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the dialog held in the field and clears it, or otherwise any dialog fragment
     * tagged "fragment_wait"; errors are only logged.
     */
    public void hideWaitDialog() {
        try {

            if (waitDialog != null) {
                waitDialog.dismiss();
                waitDialog = null;

            } else {
                Fragment frag = getSupportFragmentManager().findFragmentByTag("fragment_wait");

                if (frag != null && frag instanceof DialogFragment) {
                    ((DialogFragment) frag).dismiss();
                }
            }
        } catch (Exception e) {
            Logger.warning("Could not hide wait dialog!", e);
        }
    }

    @Override
    public void actionGps(int intentAction, Bundle extras) throws BroadcastException {

        // Codes 7 and 16 re-check GPS tracking on the application; code 17 only marks GPS as
        // unchecked, so the next check runs again.
        switch (intentAction) {
            case 7:
                ((MomentApp) getApplication()).checkMobisGPSTracking();
                break;

            case 17:
                ((MomentApp) getApplication()).setGpsChecked(false);

                break;

            case 16:
                ((MomentApp) getApplication()).checkMobisGPSTracking();

                break;
        }
        Log.d("GPS", "INTENT RECEIVED: " + intentAction);
    }

    @Override
    public void actionLogin(int intentAction, Bundle extras) throws BroadcastException {

        // Code 11 is a successful login, which continues in handleLoginOK with the subclass's
        // handler; code 47 shows the wrong-user dialog.
        switch (intentAction) {
            case 11:
                handleLoginOK(getHandler());
                break;
            case 47:
                showDialogFragment(GeneralDialogs.WrongUserDialog.newInstance(), "fragment_wronguser");
                break;
        }

    }

    /**
     * Tags crash reports with the last login, which fails with IllegalStateException when the
     * reporter is not initialized and is then only logged. It sends request mode 2 with replies
     * going to the given handler, and logs the versions of the app and of the companion packages.
     */
    private void handleLoginOK(final Handler h) {


        try {
            // send username for ACRA error tracking
            ACRA.getErrorReporter().putCustomData("user", Controller.get().userDat_GetLastLogin());
        } catch (IllegalStateException e) {
            Logger.warning("Could not set acra custom data", e);
        }


        doMomentWebServiceRequest(h, 2, null, false);

        boolean hasDesktop = PackageInfo.isPackageInstalled(this, "com.dravaria.products.desktop");
        boolean hasLauncher = PackageInfo.isPackageInstalled(this, "com.dravaria.products.launcher");
        String desktopVersion = "";

        if (hasDesktop)
            desktopVersion = PackageInfo.getPackageVersion(this, "com.dravaria.products.desktop");

        Log.d("LOGININFO", "MOMENT VERSION: " + PackageInfo.getPackageVersion(this, getApplicationContext().getPackageName())
                + " KIOSK INSTALLED: " + hasDesktop + " " + desktopVersion + " LAUNCHER INSTALLED: " + hasLauncher
                + ((hasLauncher) ? " LAUNCHER DEFAULT: " + PackageInfo.isiLogsLauncherDefault(this) : ""));

    }

    /**
     * Writes the login info once per session. It first compares the device clock with the
     * Controller clock, then waits for a running sync, and then requests the IP address when the
     * LoginInfo table exists; saveLoginInfo finishes the job when the address arrives on
     * messageHandler. Once the info is written, later calls check for too many parallel logins
     * instead.
     */
    protected void checkLoginInfo() {

        if (ipRequestRunning) {
            return;
        }

        if (!((MomentApp) getApplication()).isLoginInfoWritten()) {

            //WRITE LOGIN INFO WITH IP ADDRESS
            try {
                long mobisTime = Controller.get().clock_getCurrentTimeMillis();
                long deviceTime = System.currentTimeMillis();

                // warn if the clocks differ by more than one day
                if ((mobisTime > deviceTime && (mobisTime - deviceTime > 86400000L)) || (mobisTime < deviceTime && (deviceTime - mobisTime > 86400000L))) {

                    // The warning fires when the clocks differ by more than 86,400,000 ms, one
                    // day, in either direction. For example, a Controller time of 1,000,000,000
                    // and a device time of 900,000,000 differ by 100,000,000, so the warning is
                    // logged.
                    Logger.warning("Mobis systemtime and local device time difference exceeds maximum setting", "MOBIS TIME: " + DateHelpers.getUTCString(mobisTime, true) + "LOCAL TIME: " + DateHelpers.getUTCString(deviceTime, true));

                }


            } catch (Exception e) {
                e.printStackTrace();
            }

            // While a sync runs, nothing is written; actionSync calls checkLoginInfo again when a
            // MosysController sync reports result 3.
            if (Controller.get().Mosys_SyncRunning()) {

                return;
            }
            //need to wait for LoginInfoDao-Table to exist
            if (AbstractDao.checkTableExists("LoginInfo")) {
                ipRequestRunning = true;

                IpAddressHelper.requestIpAddress(messageHandler);
            } else {
                ((MomentApp) getApplication()).setLoginInfo(null);
                Log.d("LOGIN", "NO LOGIN INFO AVAILABLE!");
            }
        } else {

            // MAX_USER_LOGINS of 0, the default, turns the parallel login check off.
            int logins = PreferenceHelper.getInt(this, "MAX_USER_LOGINS", 0);
            if (logins > 0) {
                checkMultipleActiveLogins(logins);
            }

        }
    }

    /**
     * Counts other active logins of the same user from the stored login infos. When the count
     * reaches the maximum, for example two others with a maximum of 2, it logs out through exit
     * and marks the intent with multi_logins.
     */
    private void checkMultipleActiveLogins(int maxLogins) {
        LoginInfo loginInfo = ((MomentApp) getApplication()).getCurrentLoginInfo();


        int activeCount = DaoFactory.getInstance().createLoginInfoDao().getOtherActiveLoginCountForUser(loginInfo);

        Logger.info("Other active logins found: " + activeCount);
        if (activeCount >= maxLogins) {
            closeMode = 1;
            if (getIntent() == null) setIntent(new Intent());

            getIntent().putExtra("multi_logins", true);
            exit();
        }
    }

    /**
     * Receives the IP address from messageHandler (what 8765) and clears the running flag.
     * Launcher state is 0 when the launcher package is missing, 1 when installed, and 2 when it is
     * also the default. The new login info gets a random id and the Controller time as session
     * start, is saved, and is sent with a sync.
     */
    private void saveLoginInfo(String iPAddress) {
        ipRequestRunning = false;

        String moment = PackageInfo.getPackageVersion(this, getApplicationContext().getPackageName());
        String desktop = null;
        int launcherState = 0;

        if (PackageInfo.isPackageInstalled(this, "com.dravaria.products.desktop"))
            desktop = PackageInfo.getPackageVersion(this, "com.dravaria.products.desktop");

        if (PackageInfo.isPackageInstalled(this, "com.dravaria.products.launcher")) {
            launcherState = 1;
            if (PackageInfo.isiLogsLauncherDefault(this)) launcherState = 2;
        }

        LoginInfo loginInfo = new LoginInfo(UUIDHelper.StringToUUID(Controller.get().Mosys_GetParkey()));
        loginInfo.setId(UUID.randomUUID());

        loginInfo.setDesktop_version(desktop);
        loginInfo.setMoment_version(moment);
        loginInfo.setLauncher_state(launcherState);
        loginInfo.setMobis_device_id(Controller.get().device_getDD().get_oid());
        loginInfo.setSession_start(Controller.get().clock_getCurrentTimeMillis());
        loginInfo.setIpAddress(iPAddress);

        ((MomentApp) getApplication()).setLoginInfo(loginInfo);

        DaoFactory.getInstance().createLoginInfoDao().save(loginInfo);

        doSync();

        Log.d("LOGIN", "LOGIN INFO: USER: " + Controller.get().Mosys_GetParkey() + " MOMENT VERSION: " + moment
                + " DESKTOP VERSION: " + desktop + " LAUNCHER STATE: " + launcherState);

    }

    @Override
    public void actionMobisService(int intentAction, Bundle extras) throws BroadcastException {

        // Code 9 is an HTTP timeout and 59 a connection error, both shown as toasts. 36 and 38
        // mark the network as down and show the no-connection or airplane dialog. 37 marks it up
        // again and dismisses that dialog if it still exists.
        switch (intentAction) {
            case 9:
                Toast.makeText(this, getCustomString(R.string.CLIENT_HTTP_TIMEOUT) + " " + getCustomString(R.string.CLIENT_HTTP_ERRORINFO), Toast.LENGTH_SHORT).show();
                break;
            case 36:
                ((MomentApp) getApplication()).setNetworkDown(true);

                noConnDialog = GeneralDialogs.NoConnectionDialog.newInstance();
                showDialogFragment(noConnDialog, "fragment_noconn");

                break;
            case 37:
                ((MomentApp) getApplication()).setNetworkDown(false);
                if (noConnDialog != null) {
                    try {
                        noConnDialog.dismiss();
                    } catch (Exception e) {
                        Logger.info("Dialog cannot be dismissed", e.getMessage());
                    }
                }

                break;
            case 38: {
                ((MomentApp) getApplication()).setNetworkDown(true);

                noConnDialog = GeneralDialogs.AirplaneDialog.newInstance();
                showDialogFragment(noConnDialog, "fragment_airplane");
            }
            break;

            case 59:
                Toast.makeText(this, getCustomString(R.string.CLIENT_HTTP_PERROR) + " " + getCustomString(R.string.CLIENT_HTTP_PERRORINFO), Toast.LENGTH_SHORT).show();
                break;
        }

    }

	@Override
	public void actionPush(int arg0, Bundle arg1) throws BroadcastException
	{
		// Only the push disconnect (27) takes the chat offline when the chat module is active; the
		// push logout (26) is only logged.
		switch (arg0)
		{
			case 26:
				Log.d("ACTMOMENT", "PUSH LOGGED OUT!");
				break;
			case 27:
				Log.d("ACTMOMENT", "PUSH DISCONNECTED IN!");
				if (MomentApp.getBooleanSetting("MODULE_CHAT_ACTIVE", this))
				{
					ChatController.getInstance().offline();
				}
				break;
		}
	}

	@Override
	public void actionSync(int arg0, int arg1, Bundle arg2) throws BroadcastException
	{
		// Only code 101 is handled. While a geo project sync is tracked, every 101 event goes to
		// handleSyncProgress, and the normal result handling below is skipped.
		if (arg0 == 101)
		{
			if (isSyncProgressRunning)
			{
				handleSyncProgress(arg1, arg2);
				return;
			}

			switch (arg1)
			{
				// Result 4 is a failed sync: during an exit wait it finishes the exit; otherwise
				// an error text with "java.net.SocketTimeoutException" or "java.io.EOFException"
				// marks that one more sync is needed.
				case 4:
				{
					if (exitSync)
					{
						exit();
					} else
					{
						String error = null;
						if (arg2 != null)
						{
							error = arg2.getString("error");
						}
						if (!TextUtils.isEmpty(error) && (error.contains("java.net.SocketTimeoutException") || error.contains("java.io.EOFException")))
						{
							needMosysResync = true;
							Log.d("MOSYS", "MOSYS SOCKET EXCEPTION FOUND - NEED RESYNC!");
						}
					}
					break;
				}

				case 3:
				{
					String sender = "";
					if (arg2 != null)
					{
						sender = arg2.getString("SenderName");
					}
					// Result 3 is a finished sync: one sent by MosysController retries the login
					// info. Then either the waiting exit completes, or a resync marked by an
					// earlier failure starts.
					if (sender != null && sender.equals("MosysController"))
					{
						checkLoginInfo();
					}
					if (exitSync)
					{
						exit();
					} else
					{
						if (needMosysResync)
						{
							Log.d("MOSYS", "MOSYS RESYNC CALL!");
							((MomentApp) getApplication()).doSync();
							needMosysResync = false;
						}
					}
					break;
				}
				case 6:
					if (exitSync)
					{
						exit();
					}
					break;
				// Result 61 hands the bundle's external sync parameters to the geo data handler.
				case 61:
					GeoDataHandler.getInstance().setExternalDataSyncParameters(arg2);
					break;
			}
		}
	}

	/**
	 * Handles only events sent by MosysController. Code 1000 counts a finished table, 4 ends
	 * tracking with a failure toast, and 3 closes the dialog and reloads the project. Exceptions,
	 * for example a dialog that was never shown, are printed.
	 */
	private void handleSyncProgress(int resultCode, Bundle data)
	{
		String sender = "";
		if (data != null)
		{
			sender = data.getString("SenderName");
		}
		if (!"MosysController".equals(sender))
		{
			return;
		}

		if (resultCode == 1000)
		{
			if (data != null && isProgressDialogTable(data))
			{
				// The count rises for every matching table event, while the dialog is updated only
				// when it is visible, so a dialog shown later starts from the current count.
				syncProgress++;
				// increment only for currently active sync tables
				if (progressDialog != null && progressDialog.isVisible())
				{
					Log.d("PROGRESS", "SNYC PROGRESS INTENT RECEIVED: " + syncProgress);
					progressDialog.updateProgress(syncProgress);
				}
			}
		} else if (resultCode == 4)
		{
			try
			{
				isSyncProgressRunning = false;
				Toast.makeText(ActMoment.this, getCustomString(R.string.GEOPROJECT_DATALOAD_FAILED), Toast.LENGTH_SHORT).show();
				progressDialog.dismiss();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		} else if (resultCode == 3)
		{
			try
			{
				progressDialog.dismiss();
				isSyncProgressRunning = false;

				// The project is kept and its data cleared and reloaded, so the view is rebuilt
				// from the freshly synced objects.
				Project project = GeoDataHandler.getInstance().getCurrentProjectView().getProject();
				GeoDataHandler.getInstance().clearProjectData();
				GeoDataHandler.getInstance().setCurrentProject(project);

				// If we are in inspection mode and the current project will be
				// empty, check if we can use inspection address to set inspection bounds
				if (GeoDataHandler.getInstance().getCurrentInspection() != null && GeoDataHandler.getInstance().getCurrentProjectView().getProjectObjectCount() == 0
						&& GeoDataHandler.getInstance().getCurrentInspection().isGeocoded())
				{
					// An inspection whose project has no objects but a geocoded task address uses
					// that address's bounding box as the project bounds, so the map still has an
					// area to show.
					GeoDataHandler.getInstance()
							.getCurrentProjectView()
							.setProjectBounds(GeoDataHandler.getInstance().getCurrentInspection().getTask().getTaskAddress().toBoundingBox());
				}
				showGeoProject(GeoDataHandler.getInstance().getCurrentProjectView());
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * True when the event's TABLE equals one of the tracked table names; with no list, or an empty
	 * TABLE, the event is not counted.
	 */
	private boolean isProgressDialogTable(Bundle data)
	{
		if (syncProgressTables != null)
		{
			for (String table : syncProgressTables)
			{
				if (!TextUtils.isEmpty(data.getString("TABLE")) && data.getString("TABLE").equals(table))
				{
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void actionPWChange(int arg0, Bundle extras) throws BroadcastException
	{
		// Codes 56 to 58 show fixed German texts for success, refusal, and connection or session
		// failure; other codes do nothing.
		switch (arg0)
		{
			case 56:
				Toast.makeText(this, "Passwortänderung erfolgreich!", Toast.LENGTH_SHORT).show();
				break;

			case 57:
				Toast.makeText(this, "Passwort konnte nicht geändert werden!", Toast.LENGTH_SHORT).show();
				break;
			case 58:
				Toast.makeText(this, "Verbindungs- oder Sessionfehler bei der Passwortänderung!", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
		}
	}

	/**
	 * Creates and starts a handler for the listener if none exists yet; otherwise only its
	 * listener is replaced, and listening keeps its current state.
	 */
	public void setNFCListener(INFCActions listener)
	{
		if (this.nfcHandler == null)
		{
			this.nfcHandler = new NFCHandler(this, listener);
			nfcHandler.startListening();
		} else
		{
			nfcHandler.setActionListener(listener);
		}
	}

	public void setNFCMode(int mode)
	{
		if (nfcHandler != null)
		{
			nfcHandler.setMode(mode);
		}
	}

	public void setNFCTextToWrite(String text)
	{
		if (nfcHandler != null)
		{
			nfcHandler.setTextToWrite(text);
		}
	}

	public void setNFCRequiredCardID(String requiredId)
	{
		if (nfcHandler != null)
		{
			nfcHandler.setRequiredCardID(requiredId);
		}
	}

	/**
	 * Reads a user id from the tag's text record. No record or no id gives a wrong-data toast and
	 * a log entry, a known user opens the time-recording dialog for that user, and an unknown one
	 * gives a not-found toast.
	 */
	@Override
	public void handleNFCData(String input, TextRecord record)
	{
		UUID id = null;
		if (record != null)
		{
			id = NFCHandler.getUserIdFromText(record);
		}
		if (id == null)
		{
			Toast.makeText(this, getCustomString(R.string.NFC_WRONGDATA), Toast.LENGTH_SHORT).show();
			Logger.warning("Wrong data read from nfc tag!", input);
		} else
		{
			ResourceStateInfo rsi = ResourceDataHandler.getInstance().getResourceStateInfoForResource(id);
			if (rsi != null)
			{
				showTimeRecordingForUser(rsi, false);
			} else
			{
				Toast.makeText(this, getCustomString(R.string.PLACE_NOTFOUND), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Any new sync info refreshes the time header.
	 */
	@Override
	public void onNewSyncInfoReceived(int iSyncInfo)
	{
		refreshRelatedViews();
	}

	@Override
	public void needsResync()
	{
		((MomentApp) getApplication()).doSync();
	}

	/**
	 * Requires an initialized Controller; it shows the GPS, push and sync icons only for the
	 * services that are enabled.
	 */
	void checkStatusIcons()
	{
		findViewById(R.id.layoutStatusbar).setVisibility(View.VISIBLE);
		if (Controller.get().GPS_isEnabled())
		{
			findViewById(R.id.ivGps).setVisibility(View.VISIBLE);
		} else
		{
			findViewById(R.id.ivGps).setVisibility(View.GONE);
		}

		if (Controller.get().Push_Enabled())
		{
			findViewById(R.id.ivPush).setVisibility(View.VISIBLE);
		} else
		{
			findViewById(R.id.ivPush).setVisibility(View.GONE);
		}

		if (Controller.get().Mosys_Enabled())
		{
			findViewById(R.id.ivSync).setVisibility(View.VISIBLE);
		} else
		{
			findViewById(R.id.ivSync).setVisibility(View.GONE);
		}
	}

	public TimesGuiHandler getTimeGuiHandler()
	{
		return timeGuiHandler;
	}

	/**
	 * Caller 112 starts a recording in the first state model of type 1 for the given info, or the
	 * current one when null, then syncs, confirms and refreshes the header. Caller 4 asks the
	 * application to show the report on resume and goes home.
	 */
	@Override
	public void handleSingleMA(int callerId, ResourceStateInfo rsi, UUID taskSlotId)
	{
		if (callerId == 112)
		{
			StateModel model = StateMachineHandler.getInstance().getFirstModel(1);
			if (model != null)
			{
				startTimeRecordingForResource(rsi != null ? rsi : ResourceDataHandler.getInstance().getCurrentResourceStateInfo(), model.getId(), model.getModelVersion(),
						taskSlotId);
				((MomentApp) getApplication()).doSync();
				showTimeRecordingAutoClose(rsi != null ? rsi.getResource().getName() : ResourceDataHandler.getInstance().getCurrentResourceStateInfo().getResource().getName(),
						R.drawable.ic_timetable_white_48dp, getCustomString(R.string.TIME4TEAMS_STARTED), R.drawable.ic_check_circle_white_48dp, R.drawable.bg_orange, true);
				refreshRelatedViews();
			} else
			{
				Toast.makeText(this, getCustomString(R.string.OV_NODATA), Toast.LENGTH_SHORT).show();
			}
		} else if (callerId == 4)
		{
			((MomentApp) getApplication()).showReportOnResume = true;
			back2Home();
		}
	}

	/**
	 * Modes 1 and 2 start a recording for each chosen resource; if no model of type 1 exists, a
	 * toast appears and no sync follows. The confirmation names the number of resources, for
	 * example "3 " plus the user text. Mode 4 goes home to show the report.
	 */
	@Override
	public void handleMAChosen(int rMode, List<Resource> resources)
	{
		if (rMode == 2 || rMode == 1)
		{
			for (Resource res : resources)
			{
				ResourceStateInfo rsi = ResourceDataHandler.getInstance().getResourceStateInfoForResource(res.getId());
				StateModel model = StateMachineHandler.getInstance().getFirstModel(1);
				if (model != null)
				{
					startTimeRecordingForResource(rsi, model.getId(), model.getModelVersion(), null);
				} else
				{
					Toast.makeText(this, getCustomString(R.string.OV_NODATA), Toast.LENGTH_SHORT).show();
					return;
				}
			}

			((MomentApp) getApplication()).doSync();
			showTimeRecordingAutoClose(getCustomString(R.string.HISTORY_TIMESTARTED), R.drawable.ic_timetable_white_48dp,
					String.valueOf(resources.size()) + " " + getCustomString(R.string.TIME4TEAMS_USER) + ": " + getCustomString(R.string.TIME4TEAMS_STARTED),
					R.drawable.ic_check_circle_white_48dp, R.drawable.bg_orange, true);
			refreshRelatedViews();
		} else if (rMode == 4)
		{
			((MomentApp) getApplication()).showReportOnResume = true;
			back2Home();
		}
	}

	/**
	 * Prepares the project handler with the state and the activities that exist in the database;
	 * ids without an activity are skipped. When quick booking is allowed, the booking happens at
	 * once; otherwise the project time dialog opens and isSingleProjectTimeCall is set for the
	 * inactivity handling.
	 */
	@Override
	public void handleStateProjectTimeCall(UUID stateId, UUID projectId, List<UUID> activityIds)
	{
		((MomentApp) getApplication()).getProjectHandler().initData(null);
		((MomentApp) getApplication()).getProjectHandler().setActState(DaoFactory.getInstance().createStateDao().getById(stateId));
		if (activityIds != null)
		{
			List<TActivity> selectedEntries = new ArrayList<>();
			for (UUID activityId : activityIds)
			{
				TActivity act = DaoFactory.getInstance().createActivityDao().getById(activityId);
				if (act != null)
				{
					selectedEntries.add(act);
				}
			}
			((MomentApp) getApplication()).getProjectHandler().setStateEntries(selectedEntries);
		}
		if (((MomentApp) getApplication()).getProjectHandler().checkAllowQuickBooking())
		{
			((MomentApp) getApplication()).getProjectHandler().doQuickBooking(this, projectId);
		} else
		{
			((MomentApp) getApplication()).getProjectHandler().showProjectTimeDialog(this, true, projectId);
			isSingleProjectTimeCall = true;
			refreshRelatedViews();
		}
	}

	/**
	 * Going back from a team selection (modes 1 and 2) with the team module active returns to the
	 * team overview dialog; other cases do nothing.
	 */
	@Override
	public void handleBackClick(int rMode, int callerId)
	{
		if (MomentApp.getBooleanSetting("MODULE_TIME4TEAMS_ACTIVE", this) && (rMode == 2 || rMode == 1))
		{
			showDialogFragment(Time4TeamDialogHandler.newInstance(113, this), "dialog_teaminfo");
		}
	}

	/**
	 * Header errors are only printed, so callers always reach the newData flag that
	 * onActivityResult reads.
	 */
	@Override
	public void refreshRelatedViews()
	{
		try
		{
			initTimeHeader();
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		newData = true;
	}

	/**
	 * Finishes the logged-in user's running state with the time the user entered, syncs, and
	 * clears the state info cache so it is rebuilt. GPS tracking is re-checked, a confirmation
	 * appears, and the pending notification request is marked done.
	 */
	@Override
	public void doLongRunningStateFinish(long finishTime)
	{
		ResourceStateInfo rsi = ResourceDataHandler.getInstance().getResourceStateInfoForResource(UUIDHelper.StringToUUID(Controller.get().Mosys_GetParkey()));
		StateMachineHandler.getInstance().handleStateFinishedWithUserTime(rsi.getCurrentState(), finishTime, this);
		((MomentApp) getApplication()).doSync();

		ResourceDataHandler.getInstance().clearResourceStateInfoCache();
		((MomentApp) getApplication()).checkMobisGPSTracking();
		showTimeRecordingAutoClose(rsi.getResource().getName(), R.drawable.ic_timetable_white_48dp,
				getCustomString(R.string.OVTIME_TIMERECORDING) + " " + getCustomString(R.string.T_ActIsFinished) + "!", R.drawable.ic_check_circle_white_48dp, R.drawable.bg_chosen, true);
		NotificationHandler.getInstance((MomentApp) getApplication()).setTimeRecordingUIRequestDone();

		refreshRelatedViews();
	}

	/**
	 * Request mode 6 with the resource id; the reply goes to the subclass's getHandler() and ends
	 * in handleResourceStateInfoCall.
	 */
	@Override
	public void doStateInfoServiceRequest(UUID stateId)
	{
		((MomentApp) getApplication()).doMomentServiceRequest(6, getHandler(), stateId);
	}

	@Override
	public void doOpenStateFinish(StateRequestInfo requestInfo)
	{
		((MomentApp) getApplication()).doMomentServiceCloseStateRequest(getHandler(), requestInfo);
	}

	/**
	 * Nothing happens when no task slot matches the current task id. Otherwise the slot gets
	 * client status 3 and a state history entry with the current Controller time; the entity
	 * history is written only with TASK_ACTION_SAVE2HISTORY set.
	 */
	@Override
	public void doRunningTaskPause()
	{
		TaskSlot tlot = DaoFactory.getInstance().createTaskSlotDao().getSingleWithAllInfo(((MomentApp) getApplication()).getCurrentTaskId(), this);

		if (tlot != null)
		{
			tlot.setClientStatus(3, 0);
			tlot.updateTaskSlotState(tlot.getClientStatus(), this);
			DaoFactory.getInstance().createTaskSlotDao().save(tlot);

			TaskSlotStateHistory hist = new TaskSlotStateHistory(UUID.randomUUID(), tlot.getId(), Controller.get().clock_getCurrentTimeMillis(), tlot.getClientStatus(), tlot.getResolution(),
					null, 0);
			hist.setTaskStateFlags(true, true, true);
			DaoFactory.getInstance().createTaskSlotStateHistoryDao().save(hist);

			if (MomentApp.getBooleanSetting("TASK_ACTION_SAVE2HISTORY", this))
			{
				DaoFactory.getInstance().createEntityHistoryDao().save(tlot.createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_STOPPED));
			}

			Toast.makeText(this, getCustomString(R.string.TASK_RECORDING_STOPPED), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void doPausedTaskStart()
	{
		// As in the pause, nothing is changed or shown when no task slot matches the current task id.
		TaskSlot tlot = DaoFactory.getInstance().createTaskSlotDao().getSingleWithAllInfo(((MomentApp) getApplication()).getCurrentTaskId(), this);
		if (tlot == null)
			return;
		// Client status 1 is stored and the slot becomes the application's current task before the
		// history entries are written.
		tlot.setClientStatus(1, 0);
		tlot.updateTaskSlotState(tlot.getClientStatus(), this);
		DaoFactory.getInstance().createTaskSlotDao().save(tlot);

		((MomentApp) getApplication()).setCurrentTaskId(tlot.getId());
		TaskSlotStateHistory hist = new TaskSlotStateHistory(UUID.randomUUID(), tlot.getId(), Controller.get().clock_getCurrentTimeMillis(), tlot.getClientStatus(), tlot.getResolution(),
				null, 0);
		hist.setTaskStateFlags(true, true, true);
		DaoFactory.getInstance().createTaskSlotStateHistoryDao().save(hist);

		if (MomentApp.getBooleanSetting("TASK_ACTION_SAVE2HISTORY", this))
		{
			DaoFactory.getInstance().createEntityHistoryDao().save(tlot.createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_STARTED));
		}

		Toast.makeText(this, getCustomString(R.string.TState_ActionDone), Toast.LENGTH_SHORT).show();
	}

	/* starts the camera to take a picture and returns the uri of the target image file */
	public Uri takePicture()
	{
		// From API 33 reading images needs READ_MEDIA_IMAGES, older versions need
		// READ_EXTERNAL_STORAGE; both are requested with the camera permission.
		String readPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
				? Manifest.permission.READ_MEDIA_IMAGES
				: Manifest.permission.READ_EXTERNAL_STORAGE;
		// Without the permissions, the request dialog appears and the method returns imageUri
		// unchanged from its previous value.
		if (PermissionHelper.checkAndRequestPermissions(this, Manifest.permission.CAMERA, readPermission))
		{

			Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED))
			{
				File fDir = new File(FileHelper.getExternalFilesDir(this));
				if (!fDir.exists())
				{
					if (!fDir.mkdir())
					{
						return null;
					}
				}
				// The file name uses the current time in milliseconds, for example
				// MOMENT_1700000000000.jpg, so two captures do not share a file.
				File f = new File(fDir, String.valueOf("MOMENT_" + System.currentTimeMillis()) + ".jpg");

				// The camera app receives a content Uri from the file provider, while the field
				// then keeps the plain file Uri, whose path getPictureResult passes to
				// ExifInterface.
				imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", f);
				Log.d("PHOTO", "File.getPath(): " + f.getPath() + " URI: " + imageUri);
				i.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
				imageUri = Uri.fromFile(f);
				// Request code 5 is what the screen's result handling matches for the captured
				// picture.
				startActivityForResult(i, 5);

			} else
			{
				Toast.makeText(this, getCustomString(R.string.SDCARD_NOTAVAILABLE), Toast.LENGTH_SHORT).show();
				return null;
			}
		} else
		{
			PermissionInfoRequestHelper.getInstance().showPermissionRequestDialog(this, Manifest.permission.CAMERA, readPermission);
		}
		return imageUri;
	}

	public void importPicture()
	{
		// Clearing the capture target makes getPictureResult read the Uri returned by the picker
		// instead; the result comes back with request code 44.
		imageUri = null;
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		startActivityForResult(Intent.createChooser(intent, getCustomString(R.string.FILES_IMPORT)), 44);
	}
	
	/**
	 * Loads the bitmap from the last capture target when one is set, otherwise from sourceUri.
	 * Load errors show a toast and return null. On success, the image's EXIF data is attached to
	 * the current form, and the source is optionally deleted.
	 */
	protected Bitmap getPictureResult(Uri sourceUri, boolean deleteSourceUri) {
		Bitmap bitmapResult = null;
		
		try {
			ContentResolver mResolver = this.getContentResolver();
			bitmapResult = MediaStore.Images.Media.getBitmap(mResolver, imageUri == null ? sourceUri : imageUri);
			
			Log.d("PHOTO", "IMAGE LOADED FROM MEDIASTORE");
		} catch (FileNotFoundException e) {
			Toast.makeText(ActMoment.this, R.string.PIC_NOT_FOUND, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch (IOException e) {
			Toast.makeText(ActMoment.this, R.string.PIC_LOAD_ERROR, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			Toast.makeText(ActMoment.this, R.string.PIC_TOO_BIG, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (bitmapResult != null) {
			try {
				if (FormDataHandler.getInstance().getCurrentFormInfo() != null) {
					FormDataHandler.getInstance().getCurrentFormInfo().setCurrentImageMetaData(new ExifInterface(imageUri != null ? imageUri.getPath() : sourceUri.getPath()));	
				}

				
				if (deleteSourceUri) {
					boolean deleteResult = FileHelper.deleteFile(imageUri == null ? sourceUri : imageUri);
					Log.d("IMAGE DELETE", "Delete Image on Path " + (imageUri != null ? imageUri.getPath() : sourceUri.getPath()) + " RESULT: " + deleteResult);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return bitmapResult;
	}
	
	
	/**
	 * Devices whose build name is TC55 get a choice between the built-in scanner and the camera;
	 * all others go straight to the scanner app.
	 */
	public void doBarcodeRecording(int type, String key, View sourceView) {
		final boolean IS_MOTOROLA = Build.DEVICE.equalsIgnoreCase("TC55");
		
		doBarcodeRecording(type, key, sourceView, IS_MOTOROLA);
		
	}
	
	
	/**
	 * Stores the scan mode first, because the result arrives later and handleResourcePositionLink
	 * decides by currentScanMode.
	 */
	void doBarcodeRecording(int type, String key, View sourceView, final boolean IS_MOTOROLA) {
		this.currentScanMode = type;
		// Motorola devices offer a choice between the built-in scanner and the camera
		if (IS_MOTOROLA) {
			QuickActionBar quickActionBar = new QuickActionBar(this);
			quickActionBar.setViewMode(2);
			quickActionBar.addQuickAction(this.generateMotorolaMenuItem());

			final QuickAction qa = new QuickAction(this, "id:barcode", R.drawable.ic_barcode_scan_blue_48dp, getCustomString(R.string.DEVINFOCAMERA));
			qa.setClickable(true);
			qa.setShowSeperator(true);

			quickActionBar.addQuickAction(qa);
			quickActionBar.setOnQuickActionClickListener(this.getMotorolaListener());
			quickActionBar.show(sourceView);
		} else {
			this.requestBarcodeApp(key);
		}
		
	}
	
	

	protected QuickAction generateMotorolaMenuItem() {
		QuickAction qa = new QuickAction(this, "id:moto", R.drawable.ic_barcode_scan_blue_48dp, getCustomString(R.string.BARCODE_SCANNER));
		qa.setClickable(true);
		qa.setShowSeperator(false);
		return qa;
	}

	/**
	 * The camera entry starts the scanner app with its default formats. The built-in scanner entry
	 * marks a scan as running, so onPause keeps the dialogs open, and then triggers a soft scan.
	 */
	protected QuickActionWidget.OnQuickActionClickListener getMotorolaListener() {
		return new QuickActionWidget.OnQuickActionClickListener() {

			@Override
			public void onQuickActionClicked(QuickActionWidget widget, int position) {
				String id = widget.getQuickAction(position).getId();
				if (id.equals("id:barcode")) {
					requestBarcodeApp(null);
				} else if (id.equals("id:moto")) {
					ResourcePositionLinkHandler.getInstance().setScanning(true);
					requestMotorolaScan();
				}
			}



		};
	}
	
	/**
	 * Broadcasts a start command to the device scanner service and shows a scan dialog; the code
	 * arrives later through barcodeReceiver and onNewBarcodeReceived.
	 */
	public void requestMotorolaScan() {
		Intent i = new Intent();
		i.setAction("com.motorolasolutions.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER");
		i.putExtra("com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER", "START_SCANNING");
		this.sendBroadcast(i);
		GeneralDialogs.BarcodeScanDialog bsd = GeneralDialogs.BarcodeScanDialog.newInstance();
		this.showDialogFragment(bsd, "frag_barcode");
	}
	
	
	/**
	 * Sends the matching stop command; a failure is only printed.
	 */
	public void stopMotorolaBarcodeRecording() {
		try {
			Intent i = new Intent();
			i.setAction("com.motorolasolutions.emdk.datawedge.api.ACTION_SOFTSCANTRIGGER");
			i.putExtra("com.motorolasolutions.emdk.datawedge.api.EXTRA_PARAMETER", "STOP_SCANNING");
			this.sendBroadcast(i);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * With resource tracking active, the scanning mark is cleared so onPause may dismiss dialogs
	 * again. Without a format key, CODE_128 and QR_CODE are requested. The scanner app runs with
	 * request code 27 if it is installed; otherwise a dialog asks to install it.
	 */
	private void requestBarcodeApp(String key) {
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("MODULE_RESOURCETRACKING", false)) {
			ResourcePositionLinkHandler.getInstance().setScanning(false);
		}
		
		PackageManager pm = this.getPackageManager();
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");
		intent.setPackage("com.google.zxing.client.android");
		intent.putExtra("SCAN_FORMATS", StringHelpers.IsNullOrEmpty(key) ? "CODE_128, QR_CODE" : key);
		List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (list != null && list.size() > 0) {
			startActivityForResult(intent, 27);
		} else {
			GeneralDialogs.WaitForMobisInstallDialog mobisDialog = GeneralDialogs.WaitForMobisInstallDialog.newInstance();
			showDialogFragment(mobisDialog, "fragment_waitForMobis");

		}
	}

	
	
	/**
	 * A known short name becomes the current user and sets newUser, so the time-recording dialog
	 * opens in the onResume that follows the scanner; an unknown one gives a toast.
	 */
	void handleNewBarcodeUser(String key) {
		ResourceStateInfo info = ResourceDataHandler.getInstance().getResourceStateInfoForShortName(key);

		if (info != null) {
			ResourceDataHandler.getInstance().setCurrentResourceStateInfo(info);
			this.newUser = true;
		} else {
			Toast.makeText(this, getCustomString(R.string.PLACE_NOTFOUND), Toast.LENGTH_SHORT).show();
		}

	}
	
	
	
	/**
	 * Opens the link dialog on the shared working link and tracking mode; releaseLink switches it
	 * to release mode.
	 */
	void showResPosLinkDialog(IResourcePositionLinkListener listener, boolean releaseLink) {

		ResourcePositionLinkHandler.ResourcePositionLinkDialog dialog2 = ResourcePositionLinkHandler.ResourcePositionLinkDialog.newInstance(listener);
		dialog2.setLink(ResourcePositionLinkHandler.getInstance().getWorkingLink());
		dialog2.setTrackingMode(ResourcePositionLinkHandler.getInstance().getMode());
		if (releaseLink) {
			dialog2.setReleaseLinkMode();
		}
		this.showDialogFragment(dialog2, "fragment_rpl");
	}
	

	/**
	 * Saves the link's main address first, with the login resource's mandator, when the link
	 * refers to an address. Mode 6 also makes the link the active place link and reports the
	 * assignment, or a checkout when no target is set; other modes report the tracked resource. A
	 * sync and a header refresh follow.
	 */
	@Override
	public void saveNewResourcePositionLink(ResourcePositionLink link, int mode, boolean checkOut) {
		// New Link has been added
		// we have to check on what modus we are
		
		if (link.getAddress_oid() != null) {
			if (link.getMainAddress() != null) {
				link.getMainAddress().setMandator(ResourceDataHandler.getInstance().getMobileLoginResource().getMandator_id());
				DaoFactory.getInstance().createResourceAddressDao().save(link.getMainAddress());
			}
		}
		DaoFactory.getInstance().createResourcePositionLinkDao().save(link);

		String message = null;

		if (mode == 6) {
			message = link.getTargetResource() != null ?  String.format(getCustomString(R.string.ASSIGNMENT_SUCCESSFUL), link.getTargetResource().getName()) : getCustomString(R.string.CHECKOUT_SUCCESSFUL);
			ResourcePositionLinkHandler.getInstance().setActivePlaceLink(link);
		} else {
			message = String.format(getCustomString(R.string.RESOURCE_TRACKING_DONE), link.getSourceResource().getName());
		}
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
		((MomentApp) getApplication()).doSync();

		this.refreshRelatedViews();
	}
	
	@Override
	public void deleteCurrentLink(ResourcePositionLink link, int mode) {

		// Only mode 6 links are deactivated and saved; in other modes the call does nothing.
		if (mode == 6) {
			link.setActive(false);
			DaoFactory.getInstance().createResourcePositionLinkDao().save(link);
		}
	}

	/**
	 * With current links, a working link and details, a bar offers details and link history; with
	 * only details the details dialog opens directly; with only links the history list opens.
	 */
	@Override
	public void onResourceOptionClick(final Resource res, View v) {
		final List<ResourcePositionLink> currLinks;
		
		ResourceDataHandler.getInstance().loadCurrentPositionLinks(res);
		currLinks = ResourceDataHandler.getInstance().getCurrentLinks();
		
		final ResourcePositionLink workingLink = ResourcePositionLinkHandler.getInstance().getWorkingLink();

		if (currLinks != null && currLinks.size() > 0 && workingLink != null && res.hasDetails()) {
			workingLink.setSourceResource(res);
			QuickActionBar quickActionBar = new QuickActionBar(this);
		
			final QuickAction details =  new QuickAction(this, "id:details", R.drawable.ic_clipboard_text_blue_48dp, getCustomString(R.string.Menu_Details));
			details.setShowSeperator(false);
			
			quickActionBar.addQuickAction(details);
			
			final QuickAction ehist = new QuickAction(this, "id:ehist", R.drawable.ic_timetable_blue_48dp, getCustomString(R.string.HISTORY_ENTRIES));
			ehist.setShowSeperator(true);
			quickActionBar.addQuickAction(ehist);
			
			
			quickActionBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
				
				@Override
				public void onQuickActionClicked(QuickActionWidget widget, int position) {

					// Entries are matched by their title text, so the same custom strings must be
					// used for creating and comparing them.
					if (widget.getQuickAction(position).getmTitle().equals(getCustomString(R.string.Menu_Details))) {
						final Resource sourceResource = ResourceDataHandler.getInstance().getCurrentLinks().get(0).getSourceResource();
						ResourceDialogHandler.ResourceDetailsDialog dialog = ResourceDialogHandler.ResourceDetailsDialog.newInstance(sourceResource, ResourceDataHandler.getInstance().getResourceDescriptionForType(sourceResource.getResType()));
						dialog.show(getSupportFragmentManager(), "resDetails");
					} else if (widget.getQuickAction(position).getmTitle().equals(getCustomString(R.string.HISTORY_ENTRIES))) {
					
						final List<ResourcePositionLink> currLinks = ResourceDataHandler.getInstance().getCurrentLinks();
						final ResourceDialogHandler.ResourcePositionLinkHistoryDialog dialog = ResourceDialogHandler.ResourcePositionLinkHistoryDialog.newInstance(ActMoment.this, 1);
						dialog.setResourcePositionLinks(currLinks);
						dialog.show(getSupportFragmentManager(), "linkList");
					} else if (widget.getQuickAction(position).getmTitle().equals(getCustomString(R.string.ABOUTMOMENT))) {
						GeneralDialogs.AboutCydaniaDialog dialog = GeneralDialogs.AboutCydaniaDialog.getInstance();
						showDialogFragment(dialog, "aboutmoment");
					}
				}
			});

			
			
			quickActionBar.show(v);
		} else if (res.hasDetails()) {
			ResourceDialogHandler.ResourceDetailsDialog dialog = ResourceDialogHandler.ResourceDetailsDialog.newInstance(res, ResourceDataHandler.getInstance().getResourceDescriptionForType(res.getResType()));
			dialog.show(getSupportFragmentManager(), "resDetails");
		} else if (currLinks != null && currLinks.size() > 0 && workingLink != null) {
			final ResourceDialogHandler.ResourcePositionLinkHistoryDialog dialog = ResourceDialogHandler.ResourcePositionLinkHistoryDialog.newInstance(ActMoment.this, 1);
			dialog.setResourcePositionLinks(currLinks);
			dialog.show(getSupportFragmentManager(), "linkList");
		} 
	}

	/**
	 * Warns before opening an expired project (unless force) and before a project needing a
	 * precaution notice (unless klic). Confirming calls this again with that check switched off.
	 * For example, an expired project with the notice shows the expiry dialog, then the notice,
	 * and only then calls openProject.
	 */
	protected void showGeoProjectOnMap(boolean force, boolean klic, final ProjectView pv, final IOpenProjectHandler callback) {
		if (!force && pv.getProject().getDate_valid() != null && pv.getProject().getDate_valid().getTime() < Controller.get().clock_getCurrentTimeMillis()) {
			final GeneralDialogs.InfoDialog idv = GeneralDialogs.InfoDialog.newInstance(new GeneralDialogs.IInfoListener() {
				@Override
				public void onInfoConfirmed() {
					showGeoProjectOnMap(true, false, pv, callback);
				}

				@Override
				public void onInfoDismissed() {
				}
			});
			idv.setIsSingleButton(false);


			idv.setHeaderIcon(R.drawable.ic_alert_box_white_48dp);
			idv.setHeaderText(getCustomString(R.string.PROJECT_EXPIRED));
			idv.setInfoText(getCustomString(R.string.PROJECT_EXPIRED_MSG));
			idv.setInfoIcon(-1);
			idv.setOkText(getCustomString(R.string.T_ConfirmConfig));

			this.showDialogFragment(idv, "info", true);
		} else if (!klic && (pv.isKlic() && pv.isEisVoorzorgmaatregel())) {
			final GeneralDialogs.InfoDialog idv = GeneralDialogs.InfoDialog.newInstance(new GeneralDialogs.IInfoListener() {

				@Override
				public void onInfoDismissed() {
				}

				@Override
				public void onInfoConfirmed() {
					showGeoProjectOnMap(true, true, pv, callback);
				}

			});
			idv.useSingleButton();
			idv.setHeaderIcon(R.drawable.ic_alert_box_white_48dp);
			idv.setHeaderText(getCustomString(R.string.KLIC_EISVOORZORMAATRGEL_HEADER));
			idv.setInfoText(getCustomString(R.string.KLIC_EISVOORZORMAATRGEL));
			idv.setInfoIcon(-1);
			idv.setOkText(getCustomString(R.string.Menu_Start));

			this.showDialogFragment(idv, "info", true);

		} else {
			callback.openProject();
		}

	}
	
	/**
	 * Called by showGeoProjectOnMap once every warning has been confirmed.
	 */
	public interface IOpenProjectHandler {

		public void openProject();
	}

	/**
	 * The base class has no option dialog for places and only logs the resource name and id.
	 */
	@Override
	public void showResourceOptionDialog(Resource valueOf) {
		Logger.warning("PlaceOptionDialog not found!", valueOf.getName() + " - " + String.valueOf(valueOf.getId()));
	}

	/**
	 * Mode 2 fills the working link's source, mode 3 its target. In both cases resourceScanned is
	 * set, so onResume reopens the link dialog.
	 */
	void handleResourcePositionLink(String value) {
		if (this.currentScanMode == 2) {
			this.handleNewResourceScan(value);
		} else if (this.currentScanMode == 3) {
			this.handleNewResourceLinkScan(value);
		}
		this.resourceScanned = true;
	}

	/**
	 * Looks the code up as a short name among resources of type 12 and sets it as the working
	 * link's source.
	 */
	private void handleNewResourceScan(String key) {
		Log.d(getClass().getSimpleName(), "RESOURCE SCANNED");
		Resource res = ResourceDataHandler.getInstance().getResourceByShortName(key, 12);
		if (res != null) {
			ResourcePositionLink link = ResourcePositionLinkHandler.getInstance().getWorkingLink();
			link.setSource_oid(res.getId());
			link.setSourceResource(res);

		} else {
			Toast.makeText(this, getCustomString(R.string.PLACE_NOTFOUND), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Looks the code up among resources of type 11 and sets it as the working link's target.
	 */
	private void handleNewResourceLinkScan(String key) {
		Log.d(getClass().getSimpleName(), "RESOURCELINK SCANNED");
		Resource res = ResourceDataHandler.getInstance().getResourceByShortName(key, 11);
		if (res != null) {
			ResourcePositionLink link = ResourcePositionLinkHandler.getInstance().getWorkingLink();
			link.setTarget_oid(res.getId());
			link.setTargetResource(res);

		} else {
			Toast.makeText(this, getCustomString(R.string.PLACE_NOTFOUND), Toast.LENGTH_SHORT).show();
		}
	}

	

	/**
	 * Starts a state for the resource and adds it to its state info and the entity history. The
	 * logged-in user's state also becomes the current state and triggers a GPS check. Returns
	 * false only when a running user of type 1 with PROJECTTIME_INTIMERECORDING set is passed on
	 * to the project time booking.
	 */
	boolean startTimeRecordingForResource(ResourceStateInfo rsi, int modelType, int modelId, UUID stateDescId) {
		MState state = StateMachineHandler.getInstance().handleStateStart(modelType, modelId, rsi.getResource().getId(), ((MomentApp) this.getApplication()).getCurrentDriverAssignmentResourceId(), stateDescId);

		// parkey
		if (rsi.getResource().getId().equals(ResourceDataHandler.getInstance().getParkey())) {
			// Only the resource matching the login's parkey updates the global current state; team
			// members keep their own state info only.
			StateMachineHandler.getInstance().setCurrentState(state);

			((MomentApp) this.getApplication()).checkMobisGPSTracking();
		}

		// define fav
		((MomentApp) this.getApplication()).getFavoriteHandler().addFavorite(rsi.getResource());
		

		// add State to RSI
		rsi.addState(state);

		EntityHistoryEntry eh = state.createEntityHistoryEntry(EntityHistoryEntry.TIME_RECORDING_STARTED);
		DaoFactory.getInstance().createEntityHistoryDao().save(eh);
		
		if (rsi.getResource().getResType() == 1 && rsi.hasRunningState()) {
			if (MomentApp.getBooleanSetting("PROJECTTIME_INTIMERECORDING", this)) {
				ResourceDataHandler.getInstance().setCurrentResourceStateInfo(rsi);
				handleStateProjectTimeCall(rsi.getCurrentState().getId(), rsi.getResource().getId(), StateMachineHandler.getInstance().getStateModelById(modelType, modelId).getStateDescriptionById(state.getStateDescriptionId()).getProjectActivityIds());				
				return false;
			} else {
				return true;
			}
		} else {
			return true;
		}
	}
	
	@Override
	public void onCustomerResourceClick(Resource res) {
		ResourceDialogHandler.ResourceDetailsDialog dialog = ResourceDialogHandler.ResourceDetailsDialog.newInstance(res, ResourceDataHandler.getInstance().getResourceDescriptionForType(res.getResType()));
		showDialogFragment(dialog, "resDetails");
	}
	
	/**
	 * Stores the number for the listener and offers adding it to the contacts. A leading "tel:" is
	 * removed first, so "tel:0123" is passed as "0123"; the contacts app opens with request code
	 * 13.
	 */
	@Override
	public void onPhoneNumberClick(String resVal, View v) {
		this.resourceVal = resVal;
		final QuickActionBar quickActionBarTel = new QuickActionBar(this);
		quickActionBarTel.setViewMode(3);

		final QuickAction qa =  new QuickAction(this, "id:telladd", R.drawable.ic_account_plus_blue_48dp, getCustomString(R.string.Menu_TelAddContact));
		qa.setShowSeperator(false);
		quickActionBarTel.addQuickAction(qa);

		quickActionBarTel.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

			@Override
			public void onQuickActionClicked(QuickActionWidget widget, int position) {
				if (widget.getQuickAction(position).getmTitle().equals(getCustomString(R.string.Menu_TelAddContact))) {
					// Start the activity
					try {
						Intent intent = new Intent(Intent.ACTION_INSERT);
						intent.setType(android.provider.ContactsContract.Contacts.CONTENT_TYPE);
						if (resourceVal.startsWith("tel:")) {
							resourceVal = resourceVal.substring(4);
						}
						intent.putExtra("phone", resourceVal);
						startActivityForResult(intent, 13);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}

				}
			}

		});

		quickActionBarTel.show(v);
	}

	/**
	 * Offers sending a mail and adding the address to the contacts. Sending first checks that some
	 * app handles ACTION_SEND and shows a toast otherwise.
	 */
	@Override
	public void onMailClick(String mailAddress, View texview) {

		resourceVal = mailAddress;

		QuickActionBar mBOBar = new QuickActionBar(this);
		mBOBar.setViewMode(3);

		QuickAction mMail = new QuickAction(this, "id:email", R.drawable.ic_email_blue_48dp,
				getCustomString(R.string.Menu_EMailSend));
		mMail.setShowSeperator(false);
		mBOBar.addQuickAction(mMail);

		QuickAction mTelAdd = new QuickAction(this, "id:telladd", R.drawable.ic_account_plus_blue_48dp,
				getCustomString(R.string.Menu_TelAddContact));
		mTelAdd.setShowSeperator(true);
		mBOBar.addQuickAction(mTelAdd);

		// add listener for interaction
		mBOBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

			@Override
			public void onQuickActionClicked(QuickActionWidget widget, int position) {

				if (widget.getQuickAction(position).getmTitle().equals(getCustomString(R.string.Menu_EMailSend))) {

					final PackageManager pm = getPackageManager();
					final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{resourceVal});

					List<ResolveInfo> list = pm.queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
					if (list.size() > 0) {
						startActivityForResult(emailIntent, 12);
					} else {
						Toast.makeText(ActMoment.this, getCustomString(R.string.REPORT_NOEMAIL), Toast.LENGTH_SHORT).show();
					}

				} else if (widget.getQuickAction(position).getmTitle()
						.equals(getCustomString(R.string.Menu_TelAddContact))) {
					try {
						Intent addContactIntent = new Intent(Intent.ACTION_INSERT);
						addContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);

						addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, resourceVal);

						startActivityForResult(addContactIntent, 13);

					} catch (ActivityNotFoundException ex) {
						ex.printStackTrace();
					}
				}
			}
		});

		mBOBar.show(texview);
	}

	/**
	 * Works only with GENERAL_MAP_ENABLED. The map screen itself gets no show-on-map entry.
	 * Showing needs the platform's Play services and opens the map screen in mode 6 at the stored
	 * coordinates; the navigation entry calls startNavigation.
	 */
	@Override
	public void onAddressClick(String addressName, double longitude, double latitude, View textView) {

		if (MomentApp.getBooleanSetting("GENERAL_MAP_ENABLED", this)) {
			resourceVal = addressName;
			this.longitude = longitude;
			this.latitude = latitude;

			QuickActionBar mBOBar = new QuickActionBar(this);
			mBOBar.setViewMode(3);

			if (!(this instanceof ActMapFeature)) {
				QuickAction mShow = new QuickAction(this, "id:show", R.drawable.ic_map_blue_48dp,
						getCustomString(R.string.Menu_AddShowOnMap));
				mShow.setShowSeperator(false);
				mBOBar.addQuickAction(mShow);
			}

			QuickAction mNavi = new QuickAction(this, "id:navi", R.drawable.ic_navigation_blue_48dp,
					getCustomString(R.string.Menu_Add2Navi));
			mNavi.setShowSeperator(false);
			mBOBar.addQuickAction(mNavi);

			mBOBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

				@Override
				public void onQuickActionClicked(QuickActionWidget widget, int position) {

					if (widget.getQuickAction(position).getmTitle().equals(getCustomString(R.string.Menu_AddShowOnMap))) {

						if (MomentApp.checkGooglePlayService(ActMoment.this)) {

							Intent mIntent = new Intent(ActMoment.this, ActMapFeature.class);
							Bundle bundleNewGeoObj = new Bundle();
							bundleNewGeoObj.putInt("MAPMODE", 6);
							bundleNewGeoObj.putDouble("MAPLAT", ActMoment.this.latitude);
							bundleNewGeoObj.putDouble("MAPLONG", ActMoment.this.longitude);
							bundleNewGeoObj.putString("ADDRESS", resourceVal);
							mIntent.putExtras(bundleNewGeoObj);
							startActivityForResult(mIntent, 1);

						} else {
							GeneralDialogs.AutoCloseDialog dialog = GeneralDialogs.AutoCloseDialog
									.newInstance(getCustomString(R.string.T_Mapview),
											R.drawable.ic_map_white_48dp,
											getCustomString(R.string.MAPSNOTAVAILABLE),
											0);
							showDialogFragment(dialog, "dialog_autoclose");
						}

					} else if (widget.getQuickAction(position).getmTitle()
							.equals(getCustomString(R.string.Menu_Add2Navi))) {

						startNavigation(ActMoment.this.latitude, ActMoment.this.longitude);

					}
				}
			});

			mBOBar.show(textView);
		}

	}

	@Override
	public void onURLClick(String mUrl) {
		if (mUrl.startsWith("app:")) {
			if (mUrl.contains("cydania")) {
				try {
					// The task ID is the text after the last ';', so "app:cydania;1234" yields
					// "1234". If there is no ';', lastIndexOf returns -1 and the whole URL is
					// used. "app:" links without "cydania" are ignored, and the string is passed
					// as the intent action, not as a package.
					String sDesiredtaskID = mUrl.substring(mUrl.lastIndexOf(';') + 1);
					// The string is used as the intent action, so the task app must declare an
					// activity for that action; without one, ActivityNotFoundException shows a
					// not-installed toast.
					String pkgName = "at.cydania.atlantis.MainActivity";
					Intent i = new Intent(pkgName);
					Bundle bundleTaskID = new Bundle();
					bundleTaskID.putString("TASK_ID", sDesiredtaskID);
					i.putExtras(bundleTaskID);
					startActivityForResult(i, 1);

				} catch (ActivityNotFoundException ex) {
					ex.printStackTrace();
					Toast.makeText(this, getCustomString(R.string.APP_NOTINSTALLED), Toast.LENGTH_SHORT).show();
				}
			}

		} else {
			// open the link in a browser
			if (MomentApp.getBooleanSetting("GENERAL_ALLOW_URLCLICK", this) ||
					getIsProjectInfoDialogOpened()) {
				String url = mUrl;
				if (!url.startsWith("http://") && !url.startsWith("https://")) {
					url = "http://" + url;
				}
				Intent openURL = new Intent(android.content.Intent.ACTION_VIEW);
				openURL.setData(Uri.parse(url));
				startActivity(openURL);
			}
		}
	}

	/**
	 * Looks only at the last fragment the manager lists, as the topmost one, and checks whether it
	 * is a geo project details dialog.
	 */
	private boolean getIsProjectInfoDialogOpened() {
		boolean isProjectInfoDialog = false;
		List<Fragment> fragmentList = getSupportFragmentManager().getFragments();
		if(!fragmentList.isEmpty()){
			Fragment currentFragment = fragmentList.get(fragmentList.size() - 1);
			if(currentFragment instanceof GeoObjectDialogs.GeoProjectDetailsDialog){
				isProjectInfoDialog = true;
			}
		}
		return isProjectInfoDialog;
	}

	/**
	 * Asks the platform which apps handle a geo: Uri for the coordinates. When an entry matches
	 * either of the two navigation app names, an in-app chooser lists the matching entries and
	 * those containing "maps"; otherwise the geo Uri with a query is started. No handler at all
	 * means nothing happens.
	 */
	public void startNavigation(double latitude, double longitude) {

		try {
			String addrLatLon = latitude + "," + longitude;
			Log.d("NAVITEST", addrLatLon);
			Intent naviIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + addrLatLon));
			List<ResolveInfo> list = getPackageManager().queryIntentActivities(naviIntent,
					PackageManager.MATCH_DEFAULT_ONLY);

			if (!EntityHelper.listIsNullOrEmpty(list)) {
				boolean hasNavigon = false;
				boolean hasSygic = false;

				List<ResolveInfo> navilist = new ArrayList<ResolveInfo>();
				Log.d("PACKAGEINFO", "FOUND INTENTS: " + list.size());
				for (ResolveInfo info : list) {
					Log.d("PACKAGEINFO", "PNAME: " + info.activityInfo.name);
					if (info.activityInfo.name.contains("navigon")) {
						navilist.add(info);
						hasNavigon = true;
					}
					if (info.activityInfo.name.contains("sygic")) {
						navilist.add(info);
						hasSygic = true;
					}
					if (info.activityInfo.name.contains("maps"))
						navilist.add(info);
				}

				if (hasSygic || hasNavigon) {
					// for navigon/sygic use first our own chooser
					GeneralDialogs.NavigationChooserDialog diag = GeneralDialogs.NavigationChooserDialog.newInstance(navilist);
					diag.setLatitude(latitude);
					diag.setLongitude(longitude);
					showDialogFragment(diag, "frag_navi_chooser");
				} else {

					/**intent for google navi using lat,lng*/
					String stringLL = String.format(Locale.ENGLISH, "%f,%f", latitude, longitude);
					// Locale.ENGLISH keeps a decimal point in any device locale, and %f gives six
					// decimals. For example, 48.2 and 16.37 give "geo:48.200000,16.370000?q=@48.200000,16.370000".
					String uri = String.format(Locale.ENGLISH, "geo:%s?q=@%s", stringLL, stringLL);
					Intent mapsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
					startActivityForResult(mapsIntent, 3);
				}

			}

		} catch (ActivityNotFoundException e) {
			e.printStackTrace();

			GeneralDialogs.AutoCloseDialog dialog = GeneralDialogs.AutoCloseDialog.newInstance(getCustomString(R.string.NAVIGATION),
                    R.drawable.ic_navigation_blue_48dp, getCustomString(R.string.MAPSNOTAVAILABLE), 0);
			showDialogFragment(dialog, "dialog_autoclose");

		}
	}
	/**
	 * Shows the File associated to the passed {@link EntityBlob} by creating
	 * an intent and passing it to {@link #startActivityForResult(Intent, int)}.
	 *
	 * @param eBlob the File to show/open.
	 */
	public void showFile(EntityBlob eBlob) {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(eBlob.getLocalURI(), eBlob.getMimeType());
		// The read grant lets the viewer app open the blob's local Uri; without a matching viewer
		// a toast appears instead.
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		try {
			startActivityForResult(intent, 18);
		} catch (ActivityNotFoundException ex) {
			Log.e(this.getClass().getSimpleName(), "Could not open file!", ex);
			Toast.makeText(this, getCustomString(R.string.FILE_NOTSUPPORTED_WARNING), Toast.LENGTH_SHORT).show();
		}
	}


	/**
	 * shows a picture handed over by marked uri
	 *
	 * @param uriPicture Uri of picture which has to be shown
	 */
	public void showPicture(Uri uriPicture) {
		if (MomentApp.getBooleanSetting("FORM_ALLOW_SHOWPICTURE", this)) {
			try {
				Intent viewPic = new Intent(Intent.ACTION_VIEW);
				viewPic.setDataAndType(uriPicture, "image/jpeg");
				viewPic.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

				// The Uri is kept so that onActivityResult with request code 32 deletes the file
				// after viewing; nothing happens unless FORM_ALLOW_SHOWPICTURE is set.
				tmpFilePath = uriPicture;

				startActivityForResult(viewPic, 32);

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	public void showPhotoEditView(byte[] photoBytes) {

		Intent refine = new Intent(this, ActPhotoEdit.class);

		// The photo bytes travel in the intent extras to the edit screen; its result comes back
		// with request code 23.
		refine.putExtra("PHOTOBYTES", photoBytes);

		startActivityForResult(refine, 23);
	}

	protected void choseFileFromSD() {
		Intent i = new Intent();
		i.setType("image/*");
		i.setAction(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		// Uses the same request code 44 as importPicture, but only offers openable content.
		startActivityForResult(i, 44);
	}


	/**
	 * Only the first id of GUIDLIST, or the single SINGLEGUID, is used. The file is VALUE when
	 * given, else the report type's prefix plus the id plus ".pdf", under MOMENT/reports on
	 * external storage. The bar offers open, optional print and mail, and a delete that asks once
	 * more.
	 */
	public void handleReportRequest(Bundle bundle, int reportType, View textView) {

		// Only the first report of the list is handled.

		List<String> lstGUIDList;
		if (bundle.containsKey("GUIDLIST")) {
			lstGUIDList = bundle.getStringArrayList("GUIDLIST");
		} else {
			lstGUIDList = EntityHelper.entitiesToStringList(new Serializable[]{bundle
					.getSerializable("SINGLEGUID")});
		}

		final String sGUID = (EntityHelper.listIsNullOrEmpty(lstGUIDList)) ? null : lstGUIDList.get(0);

		if (sGUID != null) {
			String sFileName;
			if (bundle.getString("VALUE") != null) {
				sFileName = bundle.getString("VALUE");
			} else {
				sFileName = FileDataHandler.getPrefixForReportType(reportType) + sGUID + ".pdf";
			}

			final String fileName = Environment.getExternalStorageDirectory() + "/MOMENT/reports/" + sFileName;

			QuickActionBar mBOBar = new QuickActionBar(this);
			mBOBar.setViewMode(3);

			QuickAction mHeader = new QuickAction(this, "id:options", R.drawable.ic_clipboard_text_blue_48dp,
					getCustomString(R.string.REPORT_OPTIONS));
			mHeader.setInfoStyle(true);
			mHeader.setShowSeperator(true);
			mHeader.setClickable(false);
			mBOBar.addQuickAction(mHeader);

			QuickAction mOpen = new QuickAction(this, "id:search", R.drawable.ic_magnify_blue_48dp,
					getCustomString(R.string.MENU_OPEN));
			mBOBar.addQuickAction(mOpen);

			if (MomentApp.getBooleanSetting("REPORT_ALLOW_PRINT", this)) {
				QuickAction mPrint = new QuickAction(this, "id:print", R.drawable.ic_printer_blue_48dp,
						getCustomString(R.string.MENU_PRINT));
				mPrint.setShowSeperator(false);
				mBOBar.addQuickAction(mPrint);
			}

			if (MomentApp.getBooleanSetting("REPORT_ALLOW_MAIL", this)) {
				QuickAction mMail = new QuickAction(this, "id:email", R.drawable.ic_email_blue_48dp,
						getCustomString(R.string.REPORT_SENDMAIL));
				mMail.setShowSeperator(false);
				mBOBar.addQuickAction(mMail);
			}

			QuickAction mRemove = new QuickAction(this, "id:remove", R.drawable.ic_close_circle_blue_48dp,
					getCustomString(R.string.Menu_Clear));
			mRemove.setShowSeperator(true);
			mBOBar.addQuickAction(mRemove);

			mBOBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

				@Override
				public void onQuickActionClicked(QuickActionWidget widget, int position) {

					((MomentApp) getApplication()).getNotificationHandler().refreshInactivityTimer();

					// Opening goes through the file provider with a read grant; printing and
					// mailing pass the raw file path as a Uri, the print intent bound to one
					// package. Any failure shows a not-installed toast.
					if (widget.getQuickAction(position).getmTitle().equals(getCustomString(R.string.MENU_OPEN))) {

						try {
							File rep = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
									+ "/MOMENT/reports/" + sFileName);
							Intent target = new Intent(Intent.ACTION_VIEW);
							Uri fileUri = FileProvider.getUriForFile(getApplicationContext(),
									getApplicationContext().getPackageName() + ".provider", rep);
							target.setDataAndType(fileUri, "application/pdf");
							target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							startActivity(target);

						} catch (Exception ex) {
							Toast.makeText(ActMoment.this, getCustomString(R.string.APP_NOTINSTALLED),
									Toast.LENGTH_SHORT).show();
						}

					} else if (widget.getQuickAction(position).getmTitle().equals(getCustomString(R.string.MENU_PRINT))) {

						try {
							Uri uri = Uri.parse(fileName);

							Intent target = new Intent(Intent.ACTION_VIEW);

							target.setPackage("com.dynamixsoftware.printershare");

							target.setDataAndType(uri, "application/pdf");
							target.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

							startActivity(target);

						} catch (Exception ex) {
							Toast.makeText(ActMoment.this, getCustomString(R.string.APP_NOTINSTALLED),
									Toast.LENGTH_SHORT).show();
						}

					} else if (widget.getQuickAction(position).getmTitle()
							.equals(getCustomString(R.string.REPORT_SENDMAIL))) {

						try {
							Uri uri = Uri.parse(fileName);

							Intent mail = new Intent();
							mail.setAction(Intent.ACTION_SEND);
							mail.setType("vnd.android.cursor.dir/email");

							StringBuilder sb = new StringBuilder();

							sb.append(FileDataHandler.getDefaultSubjectByReportType(reportType)).append(" ");
							sb.append(DateHelpers.getDateTimeFromTime(Controller.get().clock_getCurrentTimeMillis(),
									ActMoment.this));

							mail.putExtra(Intent.EXTRA_SUBJECT, sb.toString());
							mail.putExtra(Intent.EXTRA_STREAM, uri);
							startActivity(mail);

						} catch (Exception ex) {
							Toast.makeText(ActMoment.this, getCustomString(R.string.APP_NOTINSTALLED),
									Toast.LENGTH_SHORT).show();
						}

					} else if (widget.getQuickAction(position).getmTitle()
							.equals(getCustomString(R.string.Menu_Clear))) {

						// Delete asks again in a second bar; only a tap there deletes the file,
						// and failure gives a toast and a logged warning with the id.
						QuickActionBar mBOBar = new QuickActionBar(ActMoment.this);
						mBOBar.setViewMode(3);

						QuickAction mRemove = new QuickAction(ActMoment.this, "id:remove",
								R.drawable.ic_close_circle_blue_48dp, getCustomString(R.string.Menu_Clear));
						mRemove.setShowSeperator(true);
						mBOBar.addQuickAction(mRemove);

						mBOBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

							@Override
							public void onQuickActionClicked(QuickActionWidget widget, int position) {

								if (widget.getQuickAction(position).getmTitle()
										.equals(getCustomString(R.string.Menu_Clear))) {

									String pdName = Environment.getExternalStorageDirectory() + "/MOMENT/reports/"
											+ sFileName;
									File pdFile = new File(pdName);

									if (pdFile.delete()) {
										Toast.makeText(ActMoment.this, getCustomString(R.string.REPORT_DELETED),
												Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(ActMoment.this, getCustomString(R.string.NFC_CLEAR_NOK),
												Toast.LENGTH_SHORT).show();
										Logger.warning("Fehler beim Loeschen der Daten!", sGUID);
									}
								}
							}
						});

						mBOBar.show(textView);
					}

				}
			});

			mBOBar.show(textView);

			((MomentApp) getApplication()).setCurrentQuickAction(mBOBar);

		}
	}

	/**
	 * Ignored while paused. With the team-context timer flag set, dialogs close and report, forms
	 * or single project time screens are left or reset, and the flag is cleared. Otherwise the
	 * inactivity dialog appears.
	 */
	@Override
	public void onMaxInactivityTimeExceeded() {
		if (!((MomentApp) getApplication()).isPause()) {
			if (((MomentApp) getApplication()).getNotificationHandler().isCheckTeamContextTimer()) {

				((MomentApp) getApplication()).dismissAllDialogs();

				Log.d(this.getClass().getSimpleName(), "CLOSE TEAM CONTEXT REQUIRED!");
				((MomentApp) getApplication()).getNotificationHandler().setCheckTeamContextTimer(false);

				if (this instanceof ActReport || this instanceof ActForms) {
					// close ActReport / ActForms
					onBackPressed();
				} else if (this instanceof ActFormInstance) {
					back2Home();
				} else if (isSingleProjectTimeCall) {
					((MomentApp) getApplication()).getProjectHandler().resetProjectTimeState();
					isSingleProjectTimeCall = false;
				}

			} else {
				showDialogFragment(GeneralDialogs.MaxInactivityTimeDialog.newInstance(), "maxinactivetime_dialog", true);
			}
		}
	}

	public void resetSingleProjectTimeCall() {
		isSingleProjectTimeCall = false;
	}
    
    /*****************************************/
    /**** NOTIFICATION LISTENER DELEGATES ****/
    /****************************************/
    
    @Override
    public void onNewTimeRecordingNotification(int eventID) {
        
        // The sound plays first in both cases. While paused, events 1001, 1005 and 1007 become
        // status bar notifications with a repeating sound; in the foreground they open the
        // long-state dialog (not cancelable) or the pause or day limit warnings.
        NotificationHandler.playNotificationSound(this);
        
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
            switch (eventID) {
                case 1001:
                    
                    Time4TeamDialogHandler dialogHandler = 
                            Time4TeamDialogHandler.newInstance(
                                    142,
                                    this);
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
        
        // Only a paused app gets a status bar notification for new tour data; in the foreground
        // nothing is shown.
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
        
        // While paused, each event becomes a status bar notification with a repeating sound, the
        // slot becomes the current task, and a task UI request is recorded. In the foreground, the
        // matching dialog opens with the slot reloaded with all its data, and the sound plays only
        // if playSound is true.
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
            
            if(slot != null)
                ((MomentApp) getApplication()).setCurrentTaskId(slot.getId());
            ((MomentApp) getApplication()).getNotificationHandler().setTaskUIRequest(true);


        }  else {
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
                // The preparation warning needs the next slot; without it, the warning is logged
                // and nothing is shown.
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
                // New slot data shows only slots still waiting for confirmation, each filled with
                // its task; with none, no dialog appears and no request is recorded.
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
				// Comments waiting for confirmation open the accept dialog; any other event id
				// clears the task UI request.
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
    
    /**
     * Shows the change dialog asked for by a notification; the reply reaches messageHandler as
     * what 73 or 74.
     */
    @Override
    public void onPasswordChangeNotification() {
        
        showDialogFragment(
                GeneralDialogs.ChangePasswordDialog.newInstance(
                        new GeneralDialogs.OnChangePasswordListener(){
                            
                            @Override
                            public void changePassword(String strCurrentPassword,
                                    String strNewPassword) {
                                
                                showWaitDialog(null,false);
                                
                                ((MomentApp)getApplication()).doMomentChangePWRequest(
                                        messageHandler, strCurrentPassword,
                                        strNewPassword);
                                
                            }
                        }), "changepw");
        
    }
    
    /**
     * Request mode 17 for the login's parkey, with replies going to messageHandler and without a
     * wait dialog.
     */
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
	 * Asks for the admin password and compares it with GENERAL_ADMIN_PW; empty or wrong input
	 * shows a toast. Mode 0 opens NFC writing, 1 the overview's close dialog, 2 the admin bar, 3
	 * the team dialogs in admin mode, and 4 turns admin mode on and reloads data and menu.
	 */
	public void showAdminPWView(final int mode) {

        adminMode = mode;

        PickerDialogHandler.TextPickerDialog dlg = PickerDialogHandler.TextPickerDialog.newInstance(new PickerDialogHandler.OnTextPickedListener() {
                @Override
                public void onTextPicked(String value) {
					if (value != null && !value.equals("") && value.equals(PreferenceManager.getDefaultSharedPreferences(ActMoment.this).getString("GENERAL_ADMIN_PW", "xxxx"))) {
						if (adminMode == 0) {
							Intent i = new Intent(ActMoment.this, ActNFC.class);
							startActivityForResult(i, 9);
                        } else if (adminMode == 1){
                            if(ActMoment.this instanceof ActOverview) {
                                ((ActOverview) ActMoment.this).showDialogClose();
                            }
                        } else if (adminMode == 2) {
                            ActMoment.this.showAdminModeSettings(findViewById(R.id.LLABOptions));
                        } else if (adminMode == 3) {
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
        // Scans from the broadcast receiver take the same path as scanner app results in
        // onActivityResult.
        onBarcodeReceived(str);
    }

    @Override
    public void onMessageDataProcessed(boolean hasRecentMessages) {
        // New messages while paused only mark a pending push for later; in the foreground they
        // show the message dialog, except on the chat screen.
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

    /**
     * Replaces any visible message dialog with one for the latest unread message, and adds the
     * unread count when more than one is waiting.
     */
    @Override
    public void showChatMessageDialog(){
        if(pushMessageDialog != null && pushMessageDialog.isVisible())
            pushMessageDialog.dismiss();
        int unreadCount = ChatController.getInstance().getCountUnreadMessages();
        if(unreadCount > 0 && !(this instanceof ActChats)) {
            pushMessageDialog = ChatController.PushMessageDialog.newInstance(ChatController.getInstance().getLastUnreadMessage());
            if (unreadCount > 1)
                pushMessageDialog.setUnread(unreadCount);
            showDialogFragment(pushMessageDialog, "fragment_push", true);
        }
    }

    /**
     * Receivers are unregistered before the form instance screen starts; the next onResume
     * registers them again. The form result returns with request code 15.
     */
    @Override
    public void showFormValues(String state) {
        Intent i = new Intent(this, ActFormInstance.class);
        Bundle b = new Bundle();
        b.putString("NEXTSTATE", state);
        i.putExtras(b);
        try {
            unregisterAppReceiver();
        } catch (Exception e) {
            e.printStackTrace();
        }
        startActivityForResult(i, 15);

    }

    /**
     * Request mode 11 for the instance list; the reply goes to getHandler() and can be passed to
     * handleFormReport.
     */
    @Override
    public void requestFormReport(UUID instlist) {
        showWaitDialog(getCustomString(R.string.REPORT_REQUEST_ACTIVE), true);
        ((MomentApp) getApplication()).doMomentServiceRequest(11, getHandler(), instlist);
    }

    @Override
    public void handleFormReport(Bundle data, View activatingIcon) {
        // Form reports use report type 2 for the file name prefix and mail subject.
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

    /**
     * With no children left, a sliding side panel slides out, while a static panel gets its static
     * fragment back so it is never left empty.
     */
    public void checkSidePanel(int childcount){
        Logger.info("Sidepanel checked: Childcount = " +childcount);

        //ExpandSlider Side Panel
        LinearLayout ll = (LinearLayout) findViewById(R.id.LLSidePanelContainer);
        if(childcount == 0 && ll != null && ll.getVisibility() == View.VISIBLE && !isStaticSidePanel())
            FragmentAnimationHelper.slideFromLeftToRight(ll,sidePanelAnimationHandler());
        //StaticSidePanel
        else if(childcount == 0 && ll !=null && isStaticSidePanel()) {
            showDialogFragment(R.id.FLSidePanel, getStaticFragment(), "frag_static", false, false);
        }
    }

    /**
     * The task reports to deviceInfoHandler with what 4, which closes the wait dialog and shows
     * the list.
     */
    public void showDeviceInfoDialog(){

        FetchDeviceInfoTask fetchTask= new FetchDeviceInfoTask(this,deviceInfoHandler);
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
		// Only changes to the configured contact publication (default MobisContacts) with at least
		// one affected table send the contact-changes broadcast.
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

		// With TASK_SHOW_NEWTASK_NOTIFICATION on (the default), received slots are stamped as
		// delivered when TASK_SAVE_RECEIVED_INFO is set, and the change counts are logged.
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
	 * Collects the ids of inserted and updated rows and loads their slots. Inside one database
	 * transaction each slot gets the delivered date, a received history entry and a state entry;
	 * an error on one slot is printed and the rest continue. A resync follows so the stamps reach
	 * the server.
	 */
	private void updateReceivedHistoryEntry(MosysTableInfo changesInTable) {

		if (changesInTable.RowsInserted.isEmpty() && changesInTable.RowsUpdated.isEmpty())
			return;

		Log.d(getClass().getSimpleName(), "TASKSLOT RECEIVED INFO TO BE SAVED: " + changesInTable.RowsInserted.size());

		List<UUID> timestamps = Collections.list(changesInTable.RowsInserted.keys());
		timestamps.addAll(changesInTable.RowsUpdated.keySet());

		List<TaskSlot> changedSlots = DaoFactory.getInstance().createTaskSlotDao().getByMosysGuids(timestamps);

		try {

			Controller.get().getMosysDB().startTransaction();
			for (TaskSlot receivedSlot : changedSlots) {

				try {
					receivedSlot.setDeliveredDate(Controller.get().clock_getCurrentTimeMillis());
					DaoFactory.getInstance().createTaskSlotDao().save(receivedSlot);
					DaoFactory.getInstance().createEntityHistoryDao().save(receivedSlot.createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_RECEIVED));

					TaskSlotStateHistory stateEntry = new TaskSlotStateHistory(UUID.randomUUID(), receivedSlot.getId(),
							Controller.get().clock_getCurrentTimeMillis(), receivedSlot.getClientStatus(), receivedSlot.getResolution(), null, 0);
					// The third flag is set only for slots that already have a confirmation date.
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


        needsResync();
    }


    /** Helper Methods**/
    private boolean isStaticSidePanel(){
        // A panel counts as static when the subclass provides a static fragment.
        if(getStaticFragment() != null)
            return true;
        else
            return false;
    }

	public void showDialogFragment(Fragment frag, String tag, boolean addTransaction) {
		// The third argument is passed on as forceDialog, with the side panel frame as target and
		// no rebuild.
		showDialogFragment(R.id.FLSidePanel, frag, tag,false, addTransaction);
	}

    public void showDialogFragment(Fragment dialogFragment, String name) {
        showDialogFragment(dialogFragment, name, false);
    }

    /**
     * Does nothing while paused or finishing. A DialogFragment shows as a popup when forced, in
     * portrait, or when the layout lacks the target frame; otherwise the fragment goes into the
     * frame, and a side panel that is hidden in landscape slides in. For example, a dialog in
     * landscape with FLSidePanel present appears embedded.
     */
    private void showDialogFragment(int id, Fragment dialogFragment, String name,
            boolean rebuildUI, boolean forceDialog) {


        if (((MomentApp) getApplication()).isPause() || isFinishing()) {
            Logger.debug(
                    "ShowFragment was called while App was in Pause or Activity was finishing! " +
                            "Call aborted...");
            return;
        }

        try {

            // determine possible target id to use from input
            int targetId = id;
            boolean isDialogFragment = (dialogFragment instanceof DialogFragment);

            // determine possible show mode from current state
            boolean isTabletWithFragmentTarget = (findViewById(targetId) != null);

            if ((forceDialog && isDialogFragment) ||         // force dialog was used
                    (isDialogFragment && !isLandscape) ||        // show dialog for portrait mode
                    (isDialogFragment && !isTabletWithFragmentTarget))  // no fragment target available
            {
                DialogFragment dialog = (DialogFragment) dialogFragment;

                if (name == null) {
                    name = dialog.toString();
                }
                dialog.show(this.getSupportFragmentManager(), name);
            } else { // show fragment

                FrameLayout flTarget = (FrameLayout) findViewById(targetId);
                if (flTarget != null && !forceDialog) {

                    // An embedded DialogFragment must not open its own window, so its dialog mode
                    // is switched off before the transaction.
                    if (isDialogFragment) {
                        // embedded in the layout, so the fragment must not show itself as a dialog
                        ((DialogFragment) dialogFragment).setShowsDialog(false);
                    }

                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    final LinearLayout sidePanel = (LinearLayout) findViewById(
                            R.id.LLSidePanelContainer);

                    // A visible frame has its fragment replaced; a hidden one, or a rebuild, adds
                    // it instead.
                    if (flTarget.getVisibility() == View.VISIBLE && !rebuildUI) {
                        transaction.replace(targetId, dialogFragment, name);
                    } else {
                        transaction.add(targetId, dialogFragment, name);
                    }

                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).commit();

                    if (isLandscape && sidePanel != null &&
                            sidePanel.getVisibility() != View.VISIBLE) {

                        this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                FragmentAnimationHelper.slideFromRightToLeft(flTarget,
                                        sidePanelAnimationHandler());
                                sidePanel.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        } catch (Exception ex) {
            Logger.warning("Fragment call error", ex);
        }
    }

    @Override
    public void onWaitDialogAutoClosed() {
        // Clears the network request flag once the wait dialog closes itself after 30 seconds.
        netWorkRequestActive = false;
    }

    @Override
    public void onInfoConfirmed() {
        // Confirming the forced update marks the update as called and logs out through exit.
        closeMode = 1;
        ((MomentApp) getApplication()).setUpdateCalled(true);
        exit();
    }

    @Override
    public void onInfoDismissed() {
        Logger.warning("User " + (Controller.isInitialized() ? Controller.get().userDat_GetLastLogin() : "") +
                " ignored forced Update-Info!");
    }

    void enableBluetooth() {

        // Asks the user first; confirming starts the platform's enable request with request code
        // 22.
        GeneralDialogs.InfoDialog dialog = GeneralDialogs.InfoDialog.newInstance(new GeneralDialogs.IInfoListener() {
            @Override
            public void onInfoConfirmed() {
                Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                startActivityForResult(enableBTIntent, 22);
            }

            @Override
            public void onInfoDismissed() {
                // not implement so far
            }
        });
        dialog.setHeaderText(getCustomString(R.string.MENU_INFO));
        dialog.setInfoText(getCustomString(R.string.BT_NOTENABLED));
        dialog.setOkText(getCustomString(R.string.NFC_ACTIVATE));

        showDialogFragment(dialog,
                "enableBluetooth");
    }

    ///<editor-fold desc="Bluetooth Device Picker">
    private void showBluetoothPicker(BluetoothService service, BluetoothDeviceStateListener deviceStateListener, boolean disableConnect) {
        // Scans classic devices only and shows the picker without a pick listener, unless a dialog
        // is forced.
        showBluetoothPicker(service,
                deviceStateListener,
                disableConnect,
                false,
                null,
                false);
    }

    protected void showBluetoothPicker(BluetoothService service, BluetoothDeviceStateListener deviceStateListener) {
        showBluetoothPicker(service,
                deviceStateListener,
                false);
    }

    void showBluetoothPicker(BluetoothService service,
                             BluetoothDeviceStateListener deviceStateListener,
                             boolean disableConnect,
                             boolean triggerLeBluetoothScan,
                             BluetoothDevicesDialog.OnBluetoothDevicePickedListener listener,
                             boolean forceDialog) {
        // The dialog gets the service, connect and scan options and both listeners before it is
        // shown; forceDialog keeps it from being embedded in the side panel.
        BluetoothDevicesDialog dialog = BluetoothDevicesDialog.newInstance(service);
        dialog.setDisableConnect(disableConnect);
        dialog.setBle(triggerLeBluetoothScan);
        dialog.setBlueToothDeviceStateListener(deviceStateListener);
        dialog.setBluetoothDevicePickedListener(listener);
        showDialogFragment(dialog,
                "bluetoothpicker",
                forceDialog);

    }

    ///</editor-fold>

    void initTime4TeamData() {
        // Loads type-1 resources only when the team or forms module is active, and logs their
        // count and load time. With the team module it also loads the state models once and
        // initializes each one when type-1 models are active; otherwise null is stored as the
        // model list.
        final boolean isT4TActive = MomentApp.getBooleanSetting("MODULE_TIME4TEAMS_ACTIVE", this);
        if (isT4TActive || MomentApp.getBooleanSetting("MODULE_FORM4TEAMS_ACTIVE", this)) {
            long start = System.currentTimeMillis();
            List<Resource> data = ResourceDataHandler.getInstance().getResourcesForType(1);
            Log.d(getClass().getSimpleName(), "LOADED " + data.size() + " Resources " + (System.currentTimeMillis() - start));
            if (isT4TActive) {
                if (!StateMachineHandler.getInstance().isInitialized()) {
                    StateMachineHandler.getInstance().initStateModels(this);
                }

                ArrayList<StateModel> models = null;
                if (StateMachineHandler.getInstance().hasActiveModels(1)) {
                    models = StateMachineHandler.getInstance().getAllStateModels();
                    for (StateModel model : models) {
                        model.initModel();
                        Log.d(getClass().getSimpleName(), "MODEL WITH ID " + model.getId() + " INIT!");
                    }
                }

                StateMachineHandler.getInstance().setStateModels(models);
            }
        }
    }

    ///<editor-fold desc="Printer related">

    public void startPrinterTask(UUID refGuid) {
        // Results go to printerMessageHandler.
        startPrinterTask(refGuid, printerMessageHandler);
    }

    private void startPrinterTask(UUID refGuid, Handler handler) {
        // Without Bluetooth, the enable dialog appears and the task does not start. With a stored
        // port, a state check runs on the thread pool; without one, the PrinterActionListener must
        // offer the connect options, so it has to be set before this call.
        if (!BluetoothService.isBluetoothEnabled()) {
            enableBluetooth();
            return;
        }
        if (!TextUtils.isEmpty(PrinterTask.getPortInfo(ActMoment.this))) {
            showWaitDialog(getCustomString(R.string.INVOICE_CHECK_PRINTER_STATE), false);
            PrinterTask task = new PrinterTask(handler,
                    ActMoment.this,
                    1);
            task.setRefGuid(refGuid);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        } else {
            listener.onShowPrinterConnectOptions();
        }
    }

    /**
     * The bar offers pairing a device, port discovery and a state check. Pairing stores "BT:" plus
     * the device name as the port and checks the printer at once.
     */
    public void showPrinterConnectOptions(View v) {
        final QuickActionBar qab = new QuickActionBar(ActMoment.this);
        qab.setViewMode(3);

        QuickAction qac = new QuickAction("id:info",
                getCustomString(R.string.BLUETOOTH_SELECTION_INFO));
        qac.setShowSeperator(true);
        qab.addQuickAction(qac);
        qac = new QuickAction(this,
                "id:btsettings",
                R.drawable.ic_bluetooth_connected_black,
                getCustomString(R.string.BT_CONNECT_DEVICE));
        qac.setShowSeperator(false);
        qab.addQuickAction(qac);

        qac = new QuickAction(this,
                "id:btconnect",
                R.drawable.ic_print_black,
                getCustomString(R.string.CHOOSE_PRINTER));
        qac.setShowSeperator(false);
        qab.addQuickAction(qac);


        qac = new QuickAction(this,
                "id:btcheck",
                R.drawable.ic_print_black,
                getCustomString(R.string.INVOICE_CHECK_PRINTER_STATE));
        qac.setShowSeperator(true);
        qab.addQuickAction(qac);

        qab.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            public void onQuickActionClicked(QuickActionWidget widget, int position) {
                QuickAction qa = widget.getQuickAction(position);
                String tag = qa.getId();
                switch (tag) {
                    case "id:btsettings":
                        BluetoothDeviceStateListener deviceStateListener =
                                new BluetoothDeviceStateListener() {
                                    @Override
                                    public void onDeviceConnected(BluetoothDevice device) {
                                        // nothing to do here
                                    }

                                    @Override
                                    public void onDevicePaired(BluetoothDevice device) {
                                        PrinterTask.setPortInfo("BT:" + device.getName(), ActMoment.this);
                                        Toast.makeText(ActMoment.this, getCustomString(R.string.BLUETOOTH_DEVICE_PAIRED_INFO), Toast.LENGTH_SHORT).show();
                                        startPrinterTask(null);
                                    }

                                    @Override
                                    public void onLocatorDeviceConnected(BluetoothDevice device) {
                                        // nothing to do here
                                    }

                                    @Override
                                    public void onDataReceived(String data) {
                                        // nothing to do here
                                    }

                                    @Override
                                    public void onDeviceDisconnected(BluetoothDevice device) {
                                        // nothing to do here
                                    }

                                    @Override
                                    public void onDeviceConnectionFailed(BluetoothDevice device) {
                                        // nothing to do here
                                    }
                                };
                        BluetoothDataHandler.getInstance()
                                .startUpBluetooth(ActMoment.this,
                                        deviceStateListener);
                        showBluetoothPicker(BluetoothDataHandler.getInstance()
                                        .getBluetoothService(),
                                deviceStateListener,
                                true);
                        break;
                    case "id:btconnect":
                        PrinterTask.doBTPrinterPortDiscovery(ActMoment.this);
                        break;

                    case "id:btcheck":
                        startPrinterTask(null);
                        break;
                }
            }
        });
        qab.show(v);
    }

    /**
     * Decodes the bytes and prints the bitmap on the thread pool, and printerMessageHandler
     * reports the result. Null data shows a toast and closes the wait dialog at once.
     */
    public void printInvoice(byte[] data) {
        Bitmap bitmap;
        PrinterTask printTask;
        showWaitDialog(getCustomString(R.string.PRINT_WAIT_INFO), false);
        if (data != null) {
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            printTask = new PrinterTask(bitmap, printerMessageHandler, ActMoment.this);
            printTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
        } else {

            Toast.makeText(ActMoment.this,
                    getString(R.string.no_invoice_available),
                    Toast.LENGTH_SHORT)
                    .show();
            hideWaitDialog();
        }
    }
    ///</editor-fold>

    public PrinterActionListener getListener() {
        return listener;
    }

    public void setListener(PrinterActionListener listener) {
        this.listener = listener;
    }

    ///<editor-fold desc="Geo Lantis related">
    public void loadGeoProjectData(UUID pid) {
        // Request mode 19 with a wait dialog; messageHandler gets what 84 when the project is
        // assigned, which starts the tracked sync, or 85 when it fails.
        doMomentWebServiceRequest(messageHandler,
                19,
                pid,
                true);
    }

    private void showSyncProgressDialog(String message) {
        // The progress maximum is the project's object count, and cancelling stops the tracking so
        // later sync events take the normal path again.
        progressDialog = GeneralDialogs.SyncProgressDialog.newInstance(GeoDataHandler.getInstance()
                .getCurrentProjectView()
                .getProject()
                .getObject_count(),
                message,
                new GeneralDialogs.SyncProgressCancelListener() {
                    @Override
                    public void onSyncProgressCanceled() {
                        isSyncProgressRunning = false;
                        Toast.makeText(ActMoment.this,
                                getCustomString(R.string.GEOPROJECT_DATALOAD_FAILED),
                                Toast.LENGTH_SHORT)
                                .show();
                    }
                });
        progressDialog.setHeaderText(getCustomString(R.string.GEODATA_LOADING));
        progressDialog.show(getSupportFragmentManager(), "progress");
    }

    ///</editor-fold>

    class ReLoadTimer extends TimerTask {

        /**
         * Sends MESSAGE_RELOAD to the given handler each time the timer fires; errors from sending
         * are printed.
         */
        public static final int MESSAGE_RELOAD = 1;
        private final Handler handler;

        public ReLoadTimer(Handler handler) {

            this.handler = handler;
        }

        @Override
        public void run() {
            try {
                this.handler.sendEmptyMessage(ReLoadTimer.MESSAGE_RELOAD);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    ///<editor-fold desc="Quick Actionbar Menue Builder">
    protected void showAdminModeSettings(View v) {
        // The admin bar shares its ids with the quick-action menu, so every entry runs through
        // handleMenuAction; the module settings entry appears only when a settings group exists.
        final QuickActionBar qab = new QuickActionBar(ActMoment.this);

        if (!TextUtils.isEmpty(getSettingsGroupName())) {
            QuickAction qac = new QuickAction(this,
                    "id:adminmodul",
                    R.drawable.ic_account_plus_blue_48dp,
                    "Admin Modul Settings");
            qac.setShowSeperator(false);
            qab.addQuickAction(qac);
        }
        QuickAction qac = new QuickAction(this,
                "id:dbdump",
                R.drawable.ic_upload_blue_48dp,
                "Dump DB");
        qac.setShowSeperator(false);
        qab.addQuickAction(qac);

        qac = new QuickAction(this,
                "id:MOSYSINFO",
                R.drawable.ic_upload_blue_48dp,
                "Create Mosys Table Info");
        qac.setShowSeperator(false);
        qab.addQuickAction(qac);

        qac = new QuickAction(this,
                "id:tests",
                R.drawable.ic_settings_blue_48dp,
                "MOMENT Test Suite");
        qac.setShowSeperator(false);
        qab.addQuickAction(qac);

        qac = new QuickAction(this,
                "id:admin",
                R.drawable.ic_account_remove_blue_48dp,
                "End Admin Mode");
        qac.setShowSeperator(true);
        qab.addQuickAction(qac);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            qab.setAlternateContentView(R.layout.quick_action_bar2);
            qab.setViewMode(4);
        } else {
            if (!MomentApp.getBooleanSetting("GENERAL_MENU_ALIGN_TOP", this)) {
                qab.setViewMode(2);
            }
        }

        qab.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            public void onQuickActionClicked(QuickActionWidget widget, int position) {
                QuickAction qa = widget.getQuickAction(position);
                String tag = qa.getId();
                handleMenuAction(tag);
            }
        });
        qab.show(v);
    }

    /**
     * These menu hooks all return false here, so by default neither the drawer nor the menu offers
     * those entries until a subclass overrides them.
     */
    protected boolean menuSystemActionsVisible() {
        return false;
    }

    protected boolean menuOverviewActionsVisible() {
        return false;
    }

    protected boolean menuShowUpdate() {
        return false;
    }

    protected boolean menuShowLogout() {
        return false;
    }

    protected boolean menuShowGetNews() {
        return false;
    }

    protected boolean menuShowChangePW() {
        return false;
    }

    protected boolean menuShowResourceSearch() {
        return false;
    }

    protected boolean menuStructDeleteVisible() {
        return false;
    }

    protected boolean menuShowClose() {
        return false;
    }

    protected void initMenu() {
        // interface to overwrite
    }

    /**
     * An empty group name hides the module settings entries and makes showSettingsGroup return
     * without a dialog.
     */
    protected String getSettingsGroupName() {
        return "";
    }
    ///</editor-fold>

    protected void showGeoProject(ProjectView presetView) {
        // Only the overview and the task list open the map screen, in mode 3 with freshly loaded
        // external geo data; other screens ignore the call.
        if (this instanceof ActOverview || this instanceof ActTaskList) {

            Intent geoAct = new Intent(getApplicationContext(), ActCydania.class);

            GeoDataHandler.getInstance().initExternalGeoData(false);
            geoAct.putExtra("MAPMODE", 3);
            startActivityForResult(geoAct,
                    1);
            return;
        }

    }

    /**
     * Enables or disables the group and every descendant view, going down recursively into nested
     * groups.
     */
    protected void disableEnableControls(boolean enable, ViewGroup vg) {
        vg.setEnabled(enable);
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup) {
                disableEnableControls(enable, (ViewGroup) child);
            }
        }
    }

    /**
     * Loads the screen's data; onCreate calls it after initGui, and it runs again whenever
     * settings or admin mode change.
     */
    protected abstract void initActivityData();

    /**
     * Receives the orientation at creation and must set the layout, because onCreate looks up
     * views right after it.
     */
    protected abstract void initGui(int action);

    protected abstract String getActivityName();

    /**
     * The handler that receives replies to requests started with getHandler(), such as state info,
     * form reports and login requests.
     */
    public abstract Handler getHandler();

    @Override
    public void handleNFCClear(String message, boolean force_in_mode) {
    }

    @Override
    public void handleNFCWrite(String message, boolean force_in_mode) {
    }

    @Override
    public void onConnectionChanged() {
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // A long press on back closes a hanging wait dialog before the normal key handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            hideWaitDialog();
        }

        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Clears the application's current activity only when it is this one, so a screen that has
     * already resumed keeps its entry.
     */
    private void clearReferences() {
        MomentApp currApp = (MomentApp) getApplication();
        Activity currActivity = currApp.getCurrentAct();
        if (this.equals(currActivity)) {
            currApp.setCurrentAct(null);
        }
    }

    @Override
    public void onExternalCloudStorage(final EntityBlob defaultBlob) {
        // Request mode 20 for the blob's id and entity type. A reply with what 86 deletes the
        // local copy named INPUTMODE_SINGLEGUID.jpg, for example "X_123.jpg" for mode X and id
        // 123, and refreshes the views after a successful delete.
        doMomentWebServiceRequest(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 87) {

                } else if (msg.what == 86) {
                    String mode = msg.getData().getString("INPUTMODE");
                    String guid = msg.getData().getString("SINGLEGUID");
                    String filename = mode + "_" + guid + ".jpg";

                    boolean deleteSuccessful = ExternalFileStorageHandler.getInstance()
                            .removeFile(ActMoment.this, filename);
                    if (deleteSuccessful) {
                        ExternalFileStorageHandler.getInstance().resetFiles();
                        refreshRelatedViews();
                    }
                }
                return false;
            }
        }),
                20,
                defaultBlob.getId(),
                defaultBlob.getEntityType(),
                false);
    }

    @Override
    public void actionBattery(int param1, Bundle param2) throws BroadcastException {
        // do nothing
    }

    @Override
    public void actionLogout(int param1, Bundle param2) throws BroadcastException {
        // do nothing
    }

    @Override
    public void actionLogoutLocal(int param1, Bundle param2) throws BroadcastException {
        // do nothing
    }

    @Override
    public void actionTimeEvent(int param1, Bundle param2) throws BroadcastException {
        // do nothing
    }

    /**
     * No animation handler by default; subclasses can return one to hear when side panel slides
     * end.
     */
    protected Handler sidePanelAnimationHandler() {
        return null;
    }

    protected void onDrawerLayoutCustomNavigationGroup(List<NavigationItem> primaryGroup) {
        // no default action for now
    }

    protected void onNavigationDrawerInit() {
        // no default action for now
    }

    protected void handleOnDrawerOpened(View drawerView) {
        // no default action for now
    }

    /**
     * Null means the screen has no static side panel, so isStaticSidePanel is false.
     */
    protected Fragment getStaticFragment() {
        // default is null
        return null;
    }

    @Override
    public void onResourcePicked(List<Resource> resources) {
        // no default action
    }

    @Override
    public void newDataForTypeClick(int clickedType) throws Exception {
        // no default action
    }


    protected boolean isSidePanelVisible() {
        // True only when the layout has the side panel container and it is currently visible.
        LinearLayout sidePanel = (LinearLayout) findViewById(R.id.LLSidePanelContainer);
        return (sidePanel != null && sidePanel.getVisibility() == View.VISIBLE);
    }

    @Override
    public void onGroupDataProcessed(List<ViewConversation> dataList) {
        // nothing to do
    }

    @Override
    public void onBarcodeReceived(String barcodeData) {
        // nothing to do
    }

    @Override
    public void onBarcodeFailure() {
        // nothing to do
    }

    /**
     * Returns the logger created in onCreate, or null before onCreate has run.
     */
    public IAnalyticsEventLogger getEventLogger() {
        return eventLogger;
    }
}
