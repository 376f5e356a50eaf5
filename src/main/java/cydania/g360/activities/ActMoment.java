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

public abstract class ActMoment extends FragmentActivity implements IntentAction, INotificationListener,
		ISyncListener, IMADialogListener, IResourceClickListener, INFCActions, IResourcePositionLinkListener,
		IOnBarcodeReceivedListener, IMosysPubListener, IFormsActionListener,
		ViewHelpers.IOnWaitDialogAutoClosedListener, IChatDataProcessedListener,
		ResourceDialogHandler.OnResourcePickedListener, ReportFragment.IOnMenuClicked,
		GeneralDialogs.IInfoListener, IBarcodeReceiver
{

	
	/**
	 * Callbacks from printerMessageHandler for the activity's printer actions.
	 */
	public interface PrinterActionListener
	{
		void onShowPrinterConnectOptions();
		void onDocumentPrinted();
		void onPrinterStateRead(int staturCode);
	}

	protected IAnalyticsEventLogger eventLogger;

	protected TimesIntentAction intentAction = null;

	TimesGuiHandler timeGuiHandler;

	boolean isReStartActivity;

	boolean netWorkRequestActive;
	/**
	 * This requires intentAction to be set before it runs.
	 */
	final private Runnable updateStatusBar = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d(this.getClass().getSimpleName(), "STATUS BAR UPDATED!");
			intentAction.initStatus();
		}
	};

	String resourceVal;

	static final int BARCODE_MODE_VEHICLE = 0;
	public static final int BARCODE_MODE_USER = 1;
	static final int BARCODE_MODE_PLACE = 5;
	static final int BARCODE_MODE_TRACKING = 6;
	int currentScanMode;
	int currentPickMode = -1;
	boolean resourceScanned;

	private boolean newUser;
	protected boolean newData;

	boolean exitSync;
	int closeMode;

	protected double longitude;

	protected double latitude;
	private Uri imageUri;

	protected boolean isSyncProgressRunning;
	private List<String> syncProgressTables;

	DialogFragment noConnDialog;

	private int syncProgress = 0;

	private AppReceiver intentStatusBarReceiver = null;
	private AppReceiver intentStateReceiver = null;

	ViewHelpers.WaitDialog waitDialog;
	private GeneralDialogs.SyncProgressDialog progressDialog;
	private ChatController.PushMessageDialog pushMessageDialog;

	private boolean needMosysResync;


	private DrawerLayout drawerLayout;

	private NavigationItem currentItem;

	private Uri tmpFilePath;

	boolean isSingleProjectTimeCall;
	static final int PICK_FILTER = 10;
	static final int PICK_CUSTOMER = 11;

	protected boolean needReload;

	private NFCHandler nfcHandler;
	private boolean ipRequestRunning;
	private int adminMode;
	protected boolean isLandscape;

	protected PrinterActionListener listener;

    /**
     * The custom string is looked up by the resource entry name and the current language. For
     * example, R.string.PRINT_FAILED is looked up under "PRINT_FAILED". A null or empty result
     * falls back to the bundled resource string.
     */
    public static String getCustomString(Context ctx, int id) {
        String identifier = ctx.getResources().getResourceEntryName(id);
        String test = CustomStringHandler.getInstance().getStringByKeyAndLanguage(identifier, Locale.getDefault().getLanguage(), ctx);
        return !TextUtils.isEmpty(test) ? test : ctx.getString(id);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		eventLogger = new FirebaseAnalyticsEventLogger(this);

		// The scan mode is restored only on recreation and defaults to -1 if it was never saved.
		// On a fresh start the app's pause flag is cleared instead.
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
		if(!(this instanceof ActLogin))
		{
			((MomentApp) getApplication()).checkMomentService(savedInstanceState, this);
		}

		initGui(orientation);

		LinearLayout sidePanelLayout = findViewById(R.id.LLSidePanelContainer);

		// The static side panel is shown only in landscape, when the subclass asks for it and the
		// layout has the container. Otherwise the container is hidden.
		if(isLandscape && isStaticSidePanel() && sidePanelLayout != null)
		{
			sidePanelLayout.setVisibility(View.VISIBLE);
			showDialogFragment(R.id.FLSidePanel, getStaticFragment(), "frag_static", false, false);
		}
		else if(sidePanelLayout != null) {
			sidePanelLayout.setVisibility(View.GONE);
		}
		// This marks the intent so that onResume can tell when the activity was started for a
		// result but its caller no longer exists.
		if(getCallingActivity() != null)
		{
			getIntent().putExtra("called_4_result", true);
		}
		try
		{
			// This setup is skipped only for a fresh ActLogin whose service is not bound. A
			// RuntimeException is only printed, so initActivityData() and initMenu() still run.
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
		// Message 19 in messageHandler repeats this order after reloading the config.
		initActivityData();
		initMenu();
	}


	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// isLandscape is first set in onCreate. This keeps it current when a rotation is delivered
		// here instead of recreating the activity.
		isLandscape = getResources().getConfiguration().orientation
						== Configuration.ORIENTATION_LANDSCAPE;
	}


	@Override
	protected void onPause()
	{
		// All app dialogs are closed on pause, except while the resource position link handler is
		// scanning.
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

		if(((MomentApp) getApplication()).isNFCHandlerActive() && nfcHandler != null)
			nfcHandler.stopListening();
		if(getHeaderIntentListener() != null)
		{
			getHeaderIntentListener().writeStatesToPref();
		}
		clearReferences();
		((MomentApp) getApplication()).setPause(true);
		// A failure here is only logged, so super.onPause() is always reached.
		try
		{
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
		getDrawerLayout();
		((MomentApp) getApplication()).setPause(false);
		super.onResume();

		// The flag was set in onCreate when a caller was present. A missing caller on resume means
		// that caller was destroyed, so this activity finishes instead of returning a result to
		// nobody.
		if(getIntent().getBooleanExtra("called_4_result", false) && getCallingActivity() == null){
			Toast.makeText(this, "Calling Activity has been destroyed, reinit needed!", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}
		MomentApp app = ((MomentApp) getApplication());
		app.setCurrentAct(this);
		// The receiver and the clock handler are registered only once the Controller is
		// initialized. onPause unregisters both.
		if(Controller.isInitialized())
		{
			registerAppReceiver(false);

			Controller.get()
					  .clock_setGuiHandler(timeGuiHandler);
		}
		if(!(this instanceof ActLogin))
		{
			// The publication config is initialized and checked for all modules only until it
			// reports itself checked.
			if(!MosysPublicationConfig.getInstance()
									   .isConfigChecked())
			{
				MosysPublicationConfig.getInstance()
									   .initConfig(this);
				MosysPublicationConfig.getInstance()
									   .checkConfigurationForAllModules(this,
										(MomentApp) getApplication());
			}
			SyncDataHandler.getInstance()
						   .setSyncInfoListener(this);
			ChatController.getInstance()
						  .setMessageListener(this);
			SyncDataHandler.getInstance()
						   .setNewChatDataListener(ChatController.getInstance());

			app.initNotificationHandler(this);
			app.getNotificationHandler()
			   .checkNotificationResumeState();
			// newUser is consumed once, so the time recording view is shown on a single resume
			// only.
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
			// When NFC is supported but switched off, the NFC dialog is shown and nothing listens
			// until a later resume.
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

		// resourceScanned is consumed once, so the link dialog reopens on one resume only.
		if(resourceScanned)
		{
			showResPosLinkDialog(this, false);
			resourceScanned = false;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		outState.putBoolean(this.getClass().getName(), true);
		Log.d(this.getClass().getSimpleName(), "SAVING INSTANCE STATE");
		// This is read back in onCreate when the activity is recreated.
		outState.putInt("currentScanMode", currentScanMode);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{

		// barcode scanner result
		if(requestCode == 27)
		{
			// Any result other than RESULT_OK, including a cancel, is reported as a barcode
			// failure.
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
			// The temporary file is deleted whatever the result code, and the path is cleared so
			// it is not deleted twice.
			if(tmpFilePath != null)
			{
				FileHelper.deleteTempFile(tmpFilePath);
				tmpFilePath = null;
			}
		}

		// newData is not cleared here, so every later result refreshes the header again while it
		// stays set.
		if(newData)
			initTimeHeader();

		// All three request codes lead to the device status dialog once the SMS and phone
		// permissions are granted. Otherwise the permission info dialog is shown.
		if(requestCode == 1991 || requestCode == 1992 || requestCode == 1993)
		{
			Log.d("ACTRESULT", "SHOWING STATUS DIALOG");
			if(PermissionHelper.checkAndRequestPermissions(this, Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS))
			{
				showDialogFragment(DeviceStatusDialog.newInstance(), "fragment_status");
			}
			else
			{
				PermissionInfoRequestHelper.getInstance().showPermissionRequestDialog(this, Manifest.permission.READ_SMS, Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
			}

		}
		// super is called last, after this activity has handled the result.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onDestroy() {
		// A failure to stop the foreground service is only printed, so super.onDestroy() always
		// runs.
		try {
			((MomentApp) getApplication()).stopForegroundService(this);
		}catch(Exception e){
			e.printStackTrace();
		}
		Log.d(this.getClass().getSimpleName(), "ACTIVITY Destroyed");
		super.onDestroy();
	}

	public void back2Home()
	{
		// When started for a result, finishing returns to the caller. Otherwise the overview is
		// opened before this activity closes.
		if(getCallingActivity() != null){
			finish();
		}else{
			startActivity(new Intent(this, ActOverview.class));
			finish();
		}
	}

	/**
	 * If a sync is running, the first call does not close. It shows a wait dialog and schedules
	 * exitHandling, which calls exit() again after ten seconds. On that second call exitSync is
	 * set, so the close proceeds whether or not the sync has finished. closeMode 0 exits while
	 * staying logged in, 1 logs out, and any other value does nothing.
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
				super.onPause();
				((MomentApp) getApplication()).exitWhileLoggedIn();
			}
			else if(closeMode == 1)
			{
				((MomentApp) getApplication()).logout(this);
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		showMenu(findViewById(R.id.LLABOptions));
		return true;
	}

	/**
	 * Any pending exitHandling is removed first, so repeated calls keep only one timeout. The
	 * delay is 10000 ms, which is 10 s.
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

	private final Runnable exitHandling = new Runnable()
	{
		@Override
		public void run()
		{
			Log.d("EXITHANDLING", "EXITHANDLER FORCED CLOSE APPLICATION!!!");
			exit();
		}
	};

	private final Handler deviceInfoHandler = new Handler()
	{
		@Override
		public void handleMessage(android.os.Message msg)
		{
			// With a null payload, only the wait dialog is closed and no info dialog is shown.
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
				// A registered listener replaces the toasts. Without one, the state is reported by
				// toast.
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
				// msg.obj must be a non-null Integer here, because unboxing null throws.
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
					// The listener is told only about a successful print. Failures only produce a
					// toast.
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

	protected final Handler messageHandler = new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			// save login info
			if(msg.what == 8765)
			{
				// The login info may be null when the message carries no object.
				String userDat = msg.obj != null ? (String) msg.obj : null;
				saveLoginInfo(userDat);
			}
			else if(msg.what == 19)
			{
				new MomentConfig(ActMoment.this).initConfig();
				initActivityData();
				initMenu();
			}
			else if(msg.what == 73)
			{
				hideWaitDialog();
				int code = msg.getData()
							  .getInt("STATE");
				String msgText = msg.getData()
									.getString("CONTENT");
				// A STATE of 0 means the password change request succeeded. Any other value shows
				// the failure text followed by CONTENT on a new line.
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
				// The progress state and its table list are set before doSync(), so the sync
				// progress dialog tracks the geo object table.
				isSyncProgressRunning = true;
				syncProgressTables = new ArrayList<>();
				syncProgressTables.add(DaoFactory.getInstance()
						.createGeoObjectDao()
						.reportTableName());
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
		// Only intents with an action are forwarded. nfcHandler stays null until a resume has
		// created it.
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
		// Any interaction clears the pause flag. Outside the login screen it also restarts the
		// inactivity timer.
		if(((MomentApp) getApplication()).isPause())
			((MomentApp) getApplication()).setPause(false);
		if(!(this instanceof ActLogin))
		{
			if(((MomentApp) getApplication()).getNotificationHandler() != null)
				((MomentApp) getApplication()).getNotificationHandler()
											  .refreshInactivityTimer();
		}
	}
}
