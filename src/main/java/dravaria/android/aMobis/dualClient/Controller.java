package dravaria.android.aMobis.dualClient;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import dravaria.android.aMobis.broadcast.MobisIntentSender;
import dravaria.android.aMobis.data.ApnInfo;
import dravaria.android.aMobis.data.AppLogEntry;
import dravaria.android.aMobis.db.DBException;
import dravaria.android.aMobis.db.DBHandler;
import dravaria.android.aMobis.db.MobisDB;
import dravaria.android.aMobis.dualClient.ApplicationLog.LogLevelInternal;
import dravaria.android.aMobis.gps.GPSException;
import dravaria.android.aMobis.time.Clock;
import dravaria.android.aMobis.util.DateHelpers;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.webServiceClient.ICallBackController;
import dravaria.android.aMobis.webServiceClient.aMobisService;
import dravaria.android.aMobis.webServiceData.sync.SyncObject;
import dravaria.android.aMobis.webServiceData.sync.SyncObjectContacts;
import dravaria.android.aMobis.webServiceData.sync.SyncObjectMosys;
import dravaria.android.pushClient.PushClient;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import android.content.ContentResolver;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import dravaria.android.aMobis.data.RootInfo;
import dravaria.android.aMobis.db.GpsDB;
import dravaria.android.aMobis.io.FileHandler;
import dravaria.android.aMobis.util.FileHelpers;
import dravaria.android.aMobis.util.XmlHelper;
import dravaria.android.aMobis.webServiceData.sync.SyncObjectApplication;
import dravaria.android.aMobis.webServiceData.sync.SyncObjectGps;
import dravaria.android.aMobis.webServiceData.sync.SyncObjectService;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.TimeZone;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import dravaria.android.aMobis.db.MosysDB;
import dravaria.android.aMobis.time.GuiHandler;
import dravaria.android.aMobis.oAuth.OAuthController;
import dravaria.android.aMobis.oAuth.OAuthDataStoreItem;
import dravaria.android.aMobis.oAuth.OAuthDataStoreResult;
import dravaria.android.aMobis.oAuth.OAuthInfo;
import dravaria.android.aMobis.util.kXML.kXMLElement;
import java.util.List;
import android.content.ContentValues;
import dravaria.android.aMobis.data.PasswordInfo;
import dravaria.android.aMobis.mosys.MosysException;
import dravaria.android.aMobis.util.Guid;
import dravaria.android.aMobis.webServiceData.sync.SyncBean;
import dravaria.android.aMobis.webServiceData.sync.SyncException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.UUID;
import android.app.ActivityManager;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.CellLocation;
import android.telephony.gsm.GsmCellLocation;
import dravaria.android.aMobis.data.AdditionalDeviceInfos;
import dravaria.android.aMobis.data.ApnInfoCheckResult;
import dravaria.android.aMobis.data.CellInfo;
import dravaria.android.aMobis.data.MemoryInformation;
import dravaria.android.aMobis.data.MemoryInformation.MemoryType;
import dravaria.android.aMobis.dualClient.ApplicationLog.LogLevel;
import dravaria.android.aMobis.util.DirectoryHelper;
import dravaria.android.aMobis.webServiceData.RequestFileInfo;
import dravaria.android.aMobis.webServiceData.RequestFileStats;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import android.location.Location;
import dravaria.android.aMobis.util.PathHelper;
import dravaria.android.pushClient.IPushMessageInfo;
import dravaria.android.pushClient.PushException;
import dravaria.android.pushClient.protokol.PushMessage;
import android.app.AlarmManager;
import android.app.PendingIntent;
import dravaria.android.aMobis.mosys.SyncAlarmReceiver;
import dravaria.android.aMobis.webServiceData.DeviceCommand;
import dravaria.android.aMobis.webServiceData.ReleaseInfo;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.SSLContext;
import okhttp3.OkHttpClient;

/**
 * Runs as a sticky started service, and the live instance is published through _singleton from
 * StartUpController until onDestroy clears it. Implementing the callback interface lets every
 * async web-service request started here pass `this` and get its result back in the same object.
 */
public class Controller extends Service implements ICallBackController
{
	/**
	 * Serves both as the logcat tag and as the usual tag and context string for messages sent to
	 * the internal application log.
	 */
	private static final String TAG = "mobis_MobisController";
	public static final String APP_PROPERTY_KEY = "MandatoryName";
	
	//DefaultValues
	public static final String DEFAULT_MOBIS_DB_NAME = "Mobis.db";
	public static final String DEFAULT_MOBIS_GPS_DB_NAME = "MobisGps.db";
	
	//Database constants
	public static final String MOBIS_DATABASE_TAG = "mobisDB";
	public static final String MOSYS_DATABASE_TAG = "mosysDB";
	public static final String GPS_DATABASE_TAG = "gpsDB";
	/**
	 * Key under which Init registers the main configuration database handler in _dbHandlerList, so
	 * Reset closes it together with every other registered handler.
	 */
	public static final String DEFAULT_SO_NAME = "MobIS2DefaultDB";
	
	// MOBIS Tag for the ApplicationLog
	public static final String MOBIS_APPLOG_TAG = "MobISAppLog1";
	
	// Alarm id for refreshing the token
	static final int ALARM_ID_REFRESH_TOKEN = 500;
	
	//Version Prefix
	public static final String MOBIS_VERSION = "2.7.1";
	
	//Service ID
	private static final int SERVICE_ID = 1234;
	
	//BroadCastActions
	public static final String BROADCAST_ACTION_INITIALIZED = "dravaria.android.aMobis.CONTROLLER_INITIALIZED";
	
	//Controller
	private static Controller _singleton = null;
	/**
	 * Throws a RuntimeException before StartUpController has run and after onDestroy has cleared
	 * the instance. The static logMessageInternal helpers depend on this and catch that exception,
	 * writing to logcat instead.
	 */
	public static Controller get()
	{
		if (_singleton == null){
			throw new RuntimeException(TAG + " not initialized!");
		}
		return _singleton;
	}
	
	/**
	 * True from the start of StartUpController until onDestroy. It does not mean configuration has
	 * finished, and isConfigCompleted answers that.
	 */
	public static boolean isInitialized(){
		return _singleton != null;
	}
	
	/**
	 * Returns false when no instance exists. The flag is set only after config returns, and
	 * Reset's finally block clears it again, so it reads false while a restart is in progress.
	 */
	public static boolean isConfigCompleted(){
		if (_singleton != null) {
			return _singleton._configurationCompleted;
		}else{
			return false;
		}
	}
	
	/**
	 * Lets callers check both conditions without catching the exception that get() throws when no
	 * instance exists.
	 */
	public static boolean isReady(){
		return isInitialized() && isConfigCompleted();
	}
	
	/**
	 * Filled from the Device/Apn node in config. It stays null when that node is absent, and
	 * device_CheckApn then reports the current APN as acceptable without comparing anything.
	 */
	ApnInfo _apnRequiredSettings;
	/**
	 * If the client is already authenticated and {@link Controller#Login(boolean, String, String, String)} is called again, the credentials
	 * must be the same, or a SessionException is thrown (within {@link Controller#Login(boolean, String, String, String)}).
	 */
	private boolean _authenticated = false;
	/** The _local authenticated. is true, if user is logged in, but not authenticated by server - offline mode **/
	private boolean _localAuthenticated = false;
	/** Indicates, if the user is connected to server, but not yet authenticated **/
	private boolean _isLoginAttempt = false;
	/** The _gps enabled. **/
	private boolean _gpsEnabled = false;
	/**
	 * Set in config as soon as any MOSYS or CONTACTS sync object is created, and cleared by Reset.
	 * Every Mosys_ query checks it before searching the sync objects.
	 */
	private boolean _isMosysApp = false;
	/**
	 * Clock offset last returned by _clock.setCurrentTime. Init loads it from the stored "delta"
	 * value on first start, and device_SetDelta updates and persists it after each server time
	 * reply.
	 */
	private long _serverDelta = 0;
	/** Device Data */
	private DeviceData _devData;
	/**
	 * Created by PersonalUpdateCallBack when the server offers a release, and aborted by Logout
	 * through AbortApplicationUpdateHandler.
	 */
	private ApplicationUpdateHandler _appUpdateHandler;
	/**
	 * Null until config has read the application ID. Until then the logging methods buffer their
	 * messages in _pendingAppLogs.
	 */
	private ApplicationLog _appLog;
	/**
	 * Set only when the Device/Proxy node exists. When it is null, GetProxy returns null and
	 * CreateOkHttpClient leaves OkHttp's default proxy handling in place.
	 */
	private ProxySettings _proxySettings;
	/** User Data */
	private UserData _userData;
	/**
	 * Keyed by sync object name and kept in configuration order. That order sets the alarm ids in
	 * getSyncObjectAlarmId and decides which object the first-match lookups such as
	 * Mosys_getSyncObject and sync_getSyncObject return.
	 */
	private LinkedHashMap<String, SyncObject> _syncObjects;
	/** saves all dbHandlers */
	private LinkedHashMap<String, DBHandler> _dbHandlerList;
	/** Application Data */
	private ApplicationData _appData;
	/**
	 * Handler for the main configuration database opened in Init, registered in _dbHandlerList
	 * under DEFAULT_SO_NAME.
	 */
	private DBHandler _dbHandler = null;
	/**
	 * Wraps _dbHandler and stores key/value settings such as "deviceid", "delta",
	 * "servicestartuptime", "login_appid" and the persisted log levels.
	 */
	private MobisDB _mobisDB = null;
	/** MobisIntentSender */
	private MobisIntentSender _mis = null;
	/** Clock */
	private Clock _clock = null;
	/**
	 * Handed out by onBind so that clients bound in the same process can reach this instance
	 * directly through LocalBinder.getService.
	 */
	private final IBinder _mBinder = new LocalBinder();
	public class LocalBinder extends Binder{
		public Controller getService(){
			return Controller.this;
		}
	}
	
	/**
	 * Created in config only when a PushService/Server node carries a Port. Push_Enabled and most
	 * Push_ helpers test this field for null.
	 */
	private PushClient _client;
	private UpdateChecker _updateChecker;
	private UpdateReminder _updateReminder;
	/**
	 * Files that must exist before a login may proceed, read from Device/FileDependencies. Null
	 * when the node is missing, and CheckFileDependencies then passes.
	 */
	private Vector<FileDependency> _fileDependencies;
	/**
	 * Stays -1 until the first battery broadcast arrives. device_SendStatusInformation then sends
	 * that -1 unchanged.
	 */
	int _batteryLevel = -1;
	/**
	 * The _start id. stores the ID Value of start intent -> Value when Service
	 * was started
	 */
	int _startId = -1;
	
	/**
	 * The credentials of the current session, kept so that reLogin and the push login in
	 * LoginCallBack can reuse them. Logout and Reset set all three back to null.
	 */
	String _login;
	String _password;
	String _cardId;
	/**
	 * Read from PushService/AutoLogin. When it is true, both Login paths also log the push client
	 * in if the client reports state 2.
	 */
	private boolean _autoLogin;
	Map<String, String> _configProperties;
	/**
	 * Set by the initial network scan in config and afterwards by mConnReceiver. Both
	 * ChangePassword overloads do nothing, not even send an intent, while it is false.
	 */
	private boolean _network_connected;
	private boolean _passiveMode;
	private int _passiveModePort;
	
	//TimeObjects
	private StatusInformationTimer _statusInfoTimer;
	/**
	 * A new instance is created on each config run. PingCallBack notifies it only for server time
	 * replies that took at most 10000 ms.
	 */
	private UTCRequestTimer _utcRequestTimer;
	private StatusTimer _pushStatusTimer;
	private FileStatsTimer _fileStatsTimer;
	private DeviceCommandsTimer _deviceCommandsTimer;
	private LoginTimer _loginTimer;
	private LogoutTimer _logoutTimer;
	
	/**
	 * Makes the 30-day check and the delta load in Init run only on the first Init of this
	 * instance, so RestartController keeps the clock delta it already has.
	 */
	private boolean _isFirstInit = true;
	/**
	 * Set to true after config returns, and it is set even when config caught and logged a fatal
	 * error. Reset's finally block clears it.
	 */
	private boolean _configurationCompleted = false;
	
	//prevent the controller to execute multiple configuration at once. 
	Object _startUpMonitor = new Object();
	/**
	 * Set in onCreate and cleared under _startUpMonitor the first time onStartCommand runs, so
	 * further start commands to the same instance never repeat the startup.
	 */
	private boolean _startUpController = false;
	
	/**
	 * Holds log entries written before _appLog exists. appLog_StorePendingLogs replays them in
	 * their original order once the application log database has been opened.
	 */
	private Vector<AppLogEntry> _pendingAppLogs = new Vector<AppLogEntry>();
	
	/** Webservice Client */
	private aMobisService _service;
	
	//HardCoded Config String.
	private static final String MOBIS_SHARED_PREF = "com.dravaria.mobis.MOBIS_PREFERENCES";
	/**
	 * Shared-preferences key under which config saves ConfigurationFilePath. onStartCommand reads
	 * it back when the system restarts the sticky service with a null intent.
	 */
	private static final String PREF_CONFIGURATION_PATH = "MOBIS_PREF_CONFIG_PATH";
	/**
	 * Database open modes. In the shown code Init and config open every handler with Default, and
	 * DATABASE_MODE is only reported back by getDatabaseMode.
	 */
	public static enum DatabaseMode
	{
		Default,
		SqlCipher,
		SqlCipherBlank,
		
	}
	public static DatabaseMode DATABASE_MODE = DatabaseMode.Default;
	/**
	 * Set by host code before the service starts, to point at a configuration file outside the
	 * app. When it is null or the file does not exist, config falls back to the private extension
	 * file and then to the packaged asset.
	 */
	public static String ConfigurationFilePath = null;
	private static final String FILENAME_EXT_MOBIS_CONFIG = "MobisConfigExt.xml";
	/** The _auth token */
	private String OAuthToken = null;
	/**
	 * Used by refreshSession. While it is null or empty, no token refresh request is sent.
	 */
	private String OAuthRefreshToken = null;
	/**
	 * Source of the random retry delay used by UserRefreshTokenCallBack after a failed token
	 * refresh.
	 */
	private Random _random = new Random();
	/**
	 * The _deviceLogon successful. should be true, after first time connect to
	 * backend server
	 */
	private boolean _deviceLogonSuccessful = false;
	
	/**
	 * Receives ACTION_BATTERY_CHANGED broadcasts after config registers it. It turns the raw
	 * extras into a percentage and a state code, stores both, and forwards the code through the
	 * intent sender.
	 */
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// The division is done in double so the ratio is not truncated to zero, and the cast
			// truncates only the final percentage. For example, level 45 with scale 50 gives 0.9 ×
			// 100 = 90. A missing scale extra counts as 100.
			int level = (int) ((double) intent.getIntExtra("level", 0) / intent.getIntExtra("scale", 100) * 100.0);
			String batteryState = level + "%";
			_batteryLevel = level;
			
			// battery state code sent with the battery intent
			int state;
			// Any non-zero plugged extra selects 39 whatever the level. Otherwise the thresholds
			// are strict: 81 gives 29, 80 gives 30, 21 gives 32, 6 gives 28, and 5 or below gives
			// 40.
			if (intent.getIntExtra("plugged", 0) > 0)
				state = 39;
			else if (level > 80)
				state = 29;
			else if (level > 60)
				state = 30;
			else if (level > 40)
				state = 31;
			else if (level > 20)
				state = 32;
			else if (level > 5)
				state = 28;
			else
				state = 40;
			
			appLog_LogMessageInternal(LogLevelInternal.Debug, TAG, "Battery State Changed: (Level: " + level + ", state: " + state + ")", TAG);
			// The receiver is registered only near the end of config, after _devData and _mis
			// exist, so both are set when this runs.
			device_getDD().set_batteryState(batteryState);
			_mis.sendBatteryIntent(state, null);
		}
	};
	
	/**
	 * Reacts to CONNECTIVITY_ACTION broadcasts. It updates _network_connected, sends the matching
	 * service intent, disconnects or reconnects the push client, and on loss starts aborting
	 * running MOSYS syncs.
	 */
	private BroadcastReceiver mConnReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			appLog_LogMessageInternal(LogLevelInternal.Debug, TAG, "NETWORK STATE CHANGED INTENT RECEIVED!", TAG);
			boolean noConnectivity = intent.getBooleanExtra("noConnectivity", false);
			String reason = intent.getStringExtra("reason");
			appLog_LogMessageInternal(LogLevelInternal.Debug, TAG, "CONNECTED: " + !noConnectivity + " REASON: " + reason, TAG);
			boolean isFailover = intent.getBooleanExtra("isFailover", false);
			
			// Checks every network itself instead of trusting the intent extras. A network counts
			// as soon as it is connecting, which is looser than the isConnected test used by the
			// initial scan in config.
			NetworkInfo[] allNetworkInfo = ((ConnectivityManager) getSystemService("connectivity")).getAllNetworkInfo();
			boolean wifiAvailable = false;
			boolean mobileAvailable = false;
			for (NetworkInfo info : allNetworkInfo)
			{
				// WIFI must match the type name exactly, while any type name containing MOBILE
				// counts as mobile, so mobile variants are included as well.
				if (info.getTypeName().equalsIgnoreCase("WIFI") && info.isConnectedOrConnecting())
				{
					appLog_LogMessageInternal(LogLevelInternal.Debug, TAG, "WIFI connection available!", TAG);
					wifiAvailable = true;
				}
				if (info.getTypeName().toUpperCase().contains("MOBILE") && info.isConnectedOrConnecting())
				{
					appLog_LogMessageInternal(LogLevelInternal.Debug, TAG, "Mobile network connection available!", TAG);
					mobileAvailable = true;
				}
			}
			
			// A failover broadcast is always handled as still connected. Otherwise the device
			// counts as offline when the intent reports no connectivity or when the scan found
			// neither Wi-Fi nor mobile.
			if (!isFailover && (noConnectivity || (!wifiAvailable && !mobileAvailable)))
			{
				// Offline is reported as code 38 when the airplane-mode system setting is
				// non-zero, and as 36 otherwise.
				if (Settings.System.getInt(context.getContentResolver(), "airplane_mode_on", 0) != 0)
					_mis.sendMobisServiceIntent(38, null);
				else
					_mis.sendMobisServiceIntent(36, null);
				
				_network_connected = false;
				// Disconnects the push client only when it reports connection state 2. The online
				// branch below reconnects only from state 1.
				if (Push_Enabled() && Push_GetClient().get_ConnectionState() == 2)
					Push_Disconnect();
				
				try
				{
					// The abort runs on its own thread so this receiver returns quickly.
					// AbortSyncHandler checks _abortSyncRunning, so quick repeated losses start at
					// most one abort at a time.
					new Thread(new AbortSyncHandler()).start();
				}
				catch (Exception e)
				{
					appLog_LogMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
				}
			}
			else
			{
				_network_connected = true;
				_mis.sendMobisServiceIntent(37, null);
				if (Push_Enabled() && Push_GetClient().get_ConnectionState() == 1)
					Push_GetClient().connectAsync();
			}
		}
	};
	
	/**
	 * Guarded by _abortSyncMonitor. It is true while an AbortSyncHandler is aborting, and any
	 * further handler returns at once.
	 */
	boolean _abortSyncRunning = false;
	Object _abortSyncMonitor = new Object();
	// logout vars
	private boolean _pendingLogout = false;
	
	/**
	 * Holds the platform default trust managers returned by defaultTrustManagers. It is built when
	 * the service object is constructed.
	 */
	final TrustManager[] trustAllCerts = defaultTrustManagers();
	
	/**
	 * Passing a null KeyStore to init makes the factory use the system's default trust store. A
	 * GeneralSecurityException is rethrown unchecked, so a failure here aborts construction of the
	 * service.
	 */
	private static TrustManager[] defaultTrustManagers()
	{
		try
		{
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			return tmf.getTrustManagers();
		}
		catch (GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Only arms the one-time startup. The real setup waits for onStartCommand, because that method
	 * must first restore the saved configuration path when the restart intent is null.
	 */
	@Override
	public void onCreate()
	{
		Log.d(TAG, "SERVICE ON CREATE");
		super.onCreate();
		_startUpController = true;
		
	}
	
	/**
	 * Restores the configuration path if needed, runs startup once per instance, and records the
	 * latest start id for the stopSelfResult call made after a server-ordered device reset.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String stringIntent = "null";
		Boolean intentNull = false;
		if (intent != null)
		{
			stringIntent = intent.toString();
		}
		else
		{
			intentNull = true;
		}
		Log.d(TAG, "SERVICE ON START (flags = " + flags +"; startId = " + startId + "; intent = " + stringIntent + ")");
		
		try 
		{
			// A null intent is what a START_STICKY service receives when the system recreates it
			// after a kill. The path saved by config is reloaded so the same configuration file is
			// parsed again.
			if(intentNull)
			{
				SharedPreferences prefs = getSharedPreferences(MOBIS_SHARED_PREF, 0);
				ConfigurationFilePath = prefs.getString(PREF_CONFIGURATION_PATH, null);
			}
		}catch(Exception e)
		{
			Log.e(TAG, "Error loading shared Preferences in onStartCommand.", e);
		}
		
		// The check and the reset of _startUpController happen under _startUpMonitor, so two start
		// commands arriving together run StartUpController exactly once.
		synchronized(_startUpMonitor)
		{
			if(_startUpController)
			{
				_startUpController = false;
				StartUpController();
			}
		}
		_startId = startId;

		// START_STICKY asks the system to recreate the service after it is killed, which produces
		// the null-intent case handled above.
		return Service.START_STICKY;
	}
	
	/**
	 * Every bind gets the same LocalBinder, and binding does not trigger startup. Bound clients
	 * should check isReady before using the controller.
	 */
	@Override
	public IBinder onBind(Intent intent){
		Log.w(TAG, "SERVICE ON BIND");

		return _mBinder;
	}
	
	/**
	 * Tears down in order: log, then Reset, then stop the clock, then clear the singleton. From
	 * then on get() throws and the static helpers fall back to logcat.
	 */
	@Override
	public void onDestroy()
	{
        // important: in here, the broadcastreceivers should be unregistered (done in Reset()).
		
		try
		{
			// Once Reset has run, all registered database handlers, the application log one
			// included, are closed, so the message goes to logcat only.
			if (_resetted)
				Log.i(TAG, "MOBIS ONDESTROY CALLED!");
			else
				appLog_LogMessageInternal(LogLevelInternal.Info, TAG, "MOBIS ONDESTROY CALLED!", "Controller.onDestroy()");
		}
		catch(Exception e)
		{
			// we ensure that this does not break the destroying of the service
		}
		
		// Reset runs before the clock is finished, because Reset creates a new Clock when the
		// current one is not running and finish then stops whichever clock is current.
		Reset();
		
		_clock.finish();
		_singleton = null;
		
		super.onDestroy();
	}
	
	/**
	 * The singleton is published before Init and config, so code called during configuration can
	 * already use Controller.get(). The completed flag and the initialized broadcast follow even
	 * when config caught an error internally.
	 */
	private void StartUpController()
	{		
		_singleton = this;
		Init();
		config();
		_configurationCompleted = true;
		appLog_LogMessageInternal(LogLevelInternal.Debug, TAG, "CONTROLLER SUCCESSFULLY INIT!", TAG);
		sendInitializedBroadcast();
	}
	
	/**
	 * Prepares the shared infrastructure config needs: a running clock, a fresh handler map with
	 * the main database, the config-store wrapper, the stored clock delta on first start, the
	 * intent sender and the web-service client.
	 */
	protected void Init()
	{
		try
		{
			// Reuses a clock that is still running, so a RestartController does not lose the
			// current time correction.
			if (_clock == null || !_clock.isRunning())
				_clock = new Clock();
		}
		catch(Exception e)
		{
			appLog_LogMessageInternal(LogLevelInternal.Error, TAG, "Clock: " + e.toString(), StringHelpers.StacktraceToString(e));
		}
		
		// A new map replaces the old one on every Init. Reset has already closed and cleared the
		// previous handlers, so none are left behind.
		_dbHandlerList = new LinkedHashMap<String, DBHandler>();
		_dbHandler = new DBHandler(DEFAULT_MOBIS_DB_NAME, 169);
		_dbHandler.open(this, Controller.DatabaseMode.Default, null);
		_dbHandlerList.put(DEFAULT_SO_NAME, _dbHandler);
		
		try 
		{
			// When this fails, _mobisDB keeps its previous value, which is null on the very first
			// start, and the delta block below fails and is logged by its own catch.
			_mobisDB = new MobisDB(MOBIS_DATABASE_TAG, _dbHandler);
		} 
		catch (DBException e) 
		{
			appLog_LogMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		}
		
		//Change Timedelta to 0 if the service was not started within 30 days
		try
		{
			// Compares the current wall-clock time with the time of the last service start, so a
			// stale server delta is not applied after a long pause or a large clock change.
			if (_isFirstInit)
			{
				long now = System.currentTimeMillis();
				String sLastStartup = _mobisDB.loadFromConfig("servicestartuptime");
				boolean keepDelta = true;
				if(sLastStartup != null)
				{
					long lastStartup = Long.parseLong(sLastStartup);
					// 30 days is 2,592,000,000 ms, and Math.abs makes a clock moved backwards
					// count as well. For example, a last start 40 days ago stores "0" as the
					// delta, and keepDelta=false skips the load, so the clock's delta is left
					// untouched.
					if(Math.abs(now - lastStartup) > 30L * 24 * 60 * 60 * 1000)
					{
						String sDefaultDelta = String.valueOf(0);
						_mobisDB.insertIntoConfig("delta", sDefaultDelta);
						
						String sLocalTime = DateHelpers.generate_StringfromDate(new Date(now), 9);
						String sLastStartup_Date = DateHelpers.generate_StringfromDate(new Date(lastStartup), 9);
						keepDelta = false;
						String sWarn = String.format("Difference between current system time [%s] and last service start time [%s] is too large. Reset time delta.", 
								sLocalTime, sLastStartup_Date);
						appLog_LogMessageInternal(LogLevelInternal.Warn, TAG, sWarn, "Controller.Init()");
					}
				}
				// The new start time is written whether or not the delta was reset, so the next
				// comparison measures from this start.
				_mobisDB.insertIntoConfig("servicestartuptime", String.valueOf(now));
				
				if(keepDelta)
				{
					long delta = 0;
					String sDelta = _mobisDB.loadFromConfig("delta");
					// A stored -1 is treated as "no delta": the clock gets 0 and _serverDelta
					// keeps its default 0. Any other stored value goes to both the clock and
					// _serverDelta.
					if (sDelta != null)
					{
						delta = Long.parseLong(sDelta);
						if (delta != -1)
							_serverDelta = delta;
						else
							delta = 0;
					}
					_clock.setDelta(delta);
				}
			}
		}
		catch(Exception e)
		{
			appLog_LogMessageInternal(LogLevelInternal.Error, TAG, "Error while loading delta: " + e.toString(), StringHelpers.StacktraceToString(e));
		}
		
		// A fresh intent sender and web-service client are created on every Init. The client has
		// no URL until config sets one from the WebService node.
		_mis = new MobisIntentSender(this);
		_service = new aMobisService();
		_isFirstInit = false;
		// Re-arms Reset, which does nothing while _resetted is true.
		_resetted = false;
	}
	
	/**
	 * Makes Reset run its teardown only once per Init. Init sets it back to false, and onDestroy
	 * reads it to choose between logcat and the application log.
	 */
	boolean _resetted = false;
	/**
	 * Undoes what config set up. Each step catches its own errors so one failure does not skip the
	 * rest, and the finally block always clears _configurationCompleted and marks the instance as
	 * reset.
	 */
	public void Reset()
	{
		try
		{
			if (!_resetted)
			{
				try
				{
					// unregisterReceiver throws IllegalArgumentException for a receiver that was
					// never registered, which happens when config stopped before reaching the
					// registration. That case is only logged.
					unregisterReceiver(mBatInfoReceiver);
				}
				catch(Exception e)
				{
					appLog_LogMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
				}
				
				try
				{
					unregisterReceiver(mConnReceiver);
				}
				catch(Exception e)
				{
					appLog_LogMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
				}
				
				// Checking GPS_isListening first also ensures the GPS sync object and its handler
				// exist, which GPS_stopListening relies on.
				if(GPS_isEnabled() && GPS_isListening())
				{
		        	try
		        	{
		        		GPS_stopListening();
		        	}
		        	catch(GPSException e)
		        	{
		        		appLog_LogMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		        	}
				}
				
				try
				{
					// Must come before _syncObjects.clear() below, because cancelAllScheduledSyncs
					// walks the map and getSyncObjectAlarmId derives each alarm id from a position
					// in it.
					cancelAllScheduledSyncs();
				} catch (Exception e) {
				}
				
				try
				{
					cancelScheduledRefreshToken();
				} catch (Exception e) {
				}
				
				// Each sync object gets OnReset, and MOSYS objects, contacts included, also get
				// AbortSync, before the map is emptied. A failure in one object is logged and the
				// loop moves on.
				if (_syncObjects != null)
				{
					for(SyncObject currentSyncObject : _syncObjects.values())
					{
						try
						{
							currentSyncObject.OnReset();
							if (currentSyncObject instanceof SyncObjectMosys)
								((SyncObjectMosys)currentSyncObject).AbortSync();
						}
						catch(Exception e)
						{
							Log.e(TAG, "", e);
						}
					} 
					_syncObjects.clear();
				}
				
				// The login intent is sent only when a user was logged in, so a reset with no
				// session broadcasts nothing for the login state.
				if (_authenticated || _localAuthenticated)
				{
					_authenticated = false;
					_localAuthenticated = false;
					_login = null;
					_password = null;
					_cardId = null;
					_mis.sendLoginIntent(20, null);
				}
				_isLoginAttempt = false;
				_gpsEnabled = false;
				_isMosysApp = false;
				
				if (_updateChecker != null)
					_updateChecker.Stop();
				
				if (_updateReminder != null)
					_updateReminder.Stop();
				
				if (_statusInfoTimer != null)
					_statusInfoTimer.Stop();
				
				if (_utcRequestTimer != null)
					_utcRequestTimer.Stop();
				
				if (_pushStatusTimer != null)
					_pushStatusTimer.Stop();
				
				if (_fileStatsTimer != null)
					_fileStatsTimer.Stop();
				
				if (_deviceCommandsTimer != null)
					_deviceCommandsTimer.Stop();
				
				if (_loginTimer != null)
					_loginTimer.Stop();
				
				if (_logoutTimer != null)
					_logoutTimer.Stop();
				
				try
				{
					// The push client is disconnected only from connection states 2 or 3, and the
					// disconnect is asynchronous and not awaited.
					if (_client != null && (_client.get_ConnectionState() == 2 || _client.get_ConnectionState() == 3))
						_client.disconnectAsync();
				} catch (Exception e) {
					appLog_LogMessageInternal(LogLevelInternal.Warn, TAG, "Push: " + e.toString(), StringHelpers.StacktraceToString(e));
				}
				
				try
				{
					// Makes sure a running clock exists after the teardown, so a following Init or
					// onDestroy finds one.
					if (_clock == null || !_clock.isRunning())
						_clock = new Clock();
				}
				catch(Exception e)
				{
					appLog_LogMessageInternal(LogLevelInternal.Warn, TAG, "Clock: " + e.toString(), StringHelpers.StacktraceToString(e));
				}
				
				appLog_LogMessageInternal(LogLevelInternal.Info, TAG, "MOBIS SERVICE RESET!", TAG);
				
				
				// Closes every registered handler, including the main configuration database and
				// the application log database. Until the next Init, _mobisDB sits on a closed
				// handler.
				if(_dbHandlerList!= null && _dbHandlerList .size() > 0)
				{
					for (DBHandler cur : _dbHandlerList.values())
					{
						try
						{
							cur.close();
						}
						catch (Exception e)
						{
							Log.e(TAG, "Error while closing dbHandler.", e);
						}
					}
					_dbHandlerList.clear();
				}
				Log.d(TAG, "MOBIS SERVICE RESET: DBHandler(s) closed.");
			}

		}catch(Exception e)
		{
			appLog_LogMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
			
		}finally
		{
			// Runs even when the teardown throws part way, so isConfigCompleted turns false and
			// another Reset call does nothing until Init runs again.
			_configurationCompleted = false;
			_resetted = true;
		}
		
	}
	
	/**
	 * Called from Logout. For each MOSYS object that is not a contacts object, it closes the
	 * database handler registered under the object's name, unregisters it, and lets the object
	 * reset its database reference. Contacts objects keep their handlers.
	 */
	protected void Mosys_CloseDBs()
	{
		try
		{
			if (_syncObjects != null)
			{
				for(SyncObject currentSyncObject : _syncObjects.values())
				{
					if (currentSyncObject instanceof SyncObjectMosys && !(currentSyncObject instanceof SyncObjectContacts))
					{
						if(_dbHandlerList.containsKey(currentSyncObject.get_syncObjectName()))
						{
							DBHandler dbh = _dbHandlerList.get(currentSyncObject.get_syncObjectName());
							dbh.close();
							_dbHandlerList.remove(currentSyncObject.get_syncObjectName());
						}
						((SyncObjectMosys)currentSyncObject).resetDatabase();
					}
				}
			}
		}
		catch(Exception e)
		{
			appLog_LogMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		}
			
	}
	
	/**
	 * Rebuilds the controller in place: Reset, then Init, then config, then the completed flag.
	 * Unlike StartUpController it sends no initialized broadcast, and because _isFirstInit is
	 * already false, Init does not reload the stored delta.
	 */
	public void RestartController() 
	{
		Reset();
		Init();
		config();
		_configurationCompleted = true;
		appLog_LogMessageInternal(LogLevelInternal.Info, TAG, "MOBIS CONTROLLER RESTARTED!", TAG);
	}	

	/**
	 * Reads the XML configuration and builds everything that depends on it, in this order:
	 * identifiers and logging, application data, sync objects, device options, push client,
	 * properties, the GPS database, the network state, then device logon, receivers, timers and
	 * the sync objects' configuration-complete hooks. Any exception stops the remaining steps and
	 * is logged as fatal.
	 */
	private void config() {

		try {

			// Timer Objects:
			_utcRequestTimer = new UTCRequestTimer();
			// The timers are created before parsing, so Logout and LoginCallBack can use
			// _logoutTimer and _loginTimer even when a later step of config fails.
			_loginTimer = new LoginTimer();
			_logoutTimer = new LogoutTimer();

			DocumentBuilder db = null;
			DocumentBuilderFactory dbf;
			InputStreamReader isr = null;

			// Parse MobisConfig.xml:
			dbf = DocumentBuilderFactory.newInstance();
			// The resolver installed next answers every external entity with an empty InputSource,
			// so a DOCTYPE or entity reference in the configuration file reads nothing and does
			// not fail the parse.
			db = dbf.newDocumentBuilder();

			// external entities are not resolved
			db.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			
			Document doc;
			String configFileInfo;
			try {
				// Source priority: the external ConfigurationFilePath if it is set and the file
				// exists, otherwise the private extension file written into app storage, otherwise
				// the packaged asset. configFileInfo records which one was used for the log.
				if (ConfigurationFilePath != null
						&& FileHelpers.fileExists(ConfigurationFilePath)) {
					isr = new InputStreamReader(FileHelpers
							.openFile(ConfigurationFilePath));
					configFileInfo = "Configuration file: " + ConfigurationFilePath;
				} else {

					if (FileHandler.fileExists("MobisConfigExt.xml"))
					{
						isr = new InputStreamReader(this.openFileInput("MobisConfigExt.xml"));
						configFileInfo = "Configuration file: MobisConfigExt.xml";
					}
					else
					{
						isr = new InputStreamReader(this.getAssets().open("MobisConfig.xml"));
						configFileInfo = "Configuration file: MobisConfig.xml";
					}
				}

				// Backup to shared preferences
				try {
					// Saves the path, which may be null, so a sticky restart with a null intent
					// can restore it in onStartCommand. Putting null under a key removes it, so a
					// null path is restored as null.
					SharedPreferences prefs = getSharedPreferences("com.dravaria.mobis.MOBIS_PREFERENCES", 0);
					SharedPreferences.Editor editor = prefs.edit();
				    editor.putString("MOBIS_PREF_CONFIG_PATH", ConfigurationFilePath);
				    editor.commit();
				} catch (Exception e) {
					Log.e(TAG,"Error storing shared preferences in config().", e);
				}

				InputSource xmlEnc = new InputSource(isr);
				doc = db.parse(xmlEnc);
				doc.getDocumentElement().normalize();
			} finally {
				try {
					// When opening the file threw, isr is still null, and the resulting exception
					// is caught and logged here while the original error moves on to the outer
					// catch.
					isr.close();
				} catch (Exception e) {
					Log.e(TAG,"Error closing config file input stream.",e);
				}
			}

			Element deviceNode = null;

			// *************************************** //
			// ***** Search nodes and Properties ***** //
			// *************************************** //

			// 1) Application:

			Element appNode = XmlHelper.GetNode(doc, "Application");

			// The Application and WebService nodes are required. Throwing here skips the rest of
			// config, leaving _appLog, _devData and the sync objects unset.
			if (appNode == null) {
				throw new Exception("Node Application is missing in MobisConfig.");
			}

			// 2) WebService:

			Element wsNode = XmlHelper.GetNode(doc, "WebService");

			if (wsNode == null) {
				throw new Exception("Node WebService is missing in MobisConfig.");
			}

			// 3) SyncObjects:

			Element syncNode = XmlHelper.GetNode(doc, "SyncObjects");

			// 4) Device:
			
			deviceNode = XmlHelper.GetNode(doc, "Device");

			// 5) Properties:

			Element propertiesNode = XmlHelper.GetNode(doc, "Properties");

			// --------------- Identifiers ---------------

			TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			// Each identifier is read in its own try, so a missing permission or an unsupported
			// call leaves that value empty or null without stopping the others.
			String android_id = "";
			String simCardNr = "";

			// **************
			try {
				ContentResolver cr = getApplicationContext()
						.getContentResolver();
				android_id = Settings.Secure.getString(cr,
						Settings.Secure.ANDROID_ID);
			} catch (Exception e) {
				System.out.println(e.getMessage());
				android_id = "";
			}
			// **************

			try {
				simCardNr = tel.getSubscriberId();
			} catch (Exception e) {
				System.out.println(e.getMessage());
				simCardNr = "";
			}

			String numberStr = null;
			try {
				numberStr = tel.getLine1Number();
			} catch (Exception e) {
				numberStr = null;
			}

			String macStr = null;
			try {
				WifiManager manager = (WifiManager) getApplicationContext().getSystemService(
						Context.WIFI_SERVICE);
				WifiInfo info = manager.getConnectionInfo();
				macStr = info.getMacAddress();

				// The fixed address 02:00:00:00:00:00 that newer Android versions return in place
				// of the real MAC is treated as unknown.
				if (null != macStr
						&& macStr.equals("02:00:00:00:00:00")) {
					macStr = null;
				}
			} catch (Exception e) {
				Log.e(TAG,"Error while determining mac address.: "+ e.getMessage(), e);
			}

			String serialStr = null;
			try {
				serialStr = Build.SERIAL;
			} catch (Exception e) {
				Log.e(TAG,"Error while determining build hardware serial.: "+ e.getMessage(), e);
			}

			String simCardNumber = null;
			String oemInfo = null;
			String osVersion = null;

			try {
				simCardNumber = tel.getSimSerialNumber();
				oemInfo = String.format("%s-%s", Build.MANUFACTURER, Build.MODEL);
				osVersion = "Android " + Build.VERSION.RELEASE + "(SDK " + Build.VERSION.SDK_INT + ")";
			} catch (Exception e) {
				//ignore
			}

			// A stored device id is preferred, but when ANDROID_ID is usable and the id derived
			// from it differs, the new id replaces it and a warning is logged. Without a stored
			// id, the id comes from ANDROID_ID, then Build.SERIAL, then a random UUID.
			String deviceId = _mobisDB.loadFromConfig("deviceid");
				
			if (deviceId == null) { 
				if (android_id != null && !"000000000000000".equals(android_id))  {
					deviceId = DeviceData.GenerateDeviceId(android_id);
				} else if (serialStr != null) {
					deviceId = DeviceData.GenerateDeviceId(serialStr);
				} else {
					deviceId = appData_GenerateGuid();
				}
			} else {
				if (android_id != null && !"000000000000000".equals(android_id)) {
					String currentDeviceId = DeviceData.GenerateDeviceId(android_id);
					if (!currentDeviceId.equals(deviceId)) {
						appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, String.format("Device GUID changed (old = %s, new = %s)", deviceId, currentDeviceId), TAG);
						deviceId = currentDeviceId;
					}
				}
			}

			// The Url element is required. A missing element makes trim throw and config stop.
			String url = XmlHelper.GetValue(wsNode, "Url");
			url = url.trim();
			_service.set_url(url);

			// The application ID must parse as an int. A missing or non-numeric ID stops config
			// before any logging exists.
			int appId = Integer.parseInt(XmlHelper.GetValue(appNode, "ID"));
			// From here on, the logging methods write to this log instead of buffering, but
			// entries reach its database only after InitDB below.
			_appLog = new ApplicationLog(appId, deviceId, _service);

			_devData = new DeviceData(deviceId, _appLog, android_id,
					simCardNr, "unknown", macStr);
			_service.set_encoding(_devData.get_file_encoding());
				
			_devData.setSimCardNumber(simCardNumber);
			_devData.setOemInfo(oemInfo);
			_devData.setPhoneNumber(numberStr);
				
			Element appLogNode = XmlHelper.GetNode(appNode, "Log");
			if (appLogNode != null) {
				String filename = XmlHelper.GetValue(appLogNode, "Filename");
				if (filename != null) {
					_appLog.set_logFilename(filename);
				}

				String size = XmlHelper.GetValue(appLogNode, "SizeLimitKilobyte");
				if (size != null) {
					_appLog.set_logFileSizeLimitKB(Long.valueOf(size));
				}

				String percent = XmlHelper.GetValue(appLogNode, "UploadTriggerPercent");
				if (percent != null) {
					_appLog.set_uploadTriggerPercent(Byte.valueOf(percent));
				}

				String mininum = XmlHelper.GetValue(appLogNode, "MinimalSyncIntervalSeconds");
				if (mininum != null) {
					_appLog.set_minimalSyncInterval(Long.valueOf(mininum));
				}

				String logLevel = XmlHelper.GetValue(appLogNode, "LogLevel");
				if (logLevel != null) {
					_appLog.set_minLogLevel(ApplicationLog.LogLevel.valueOf(logLevel));
					_appLog.setDefaultMinLogLevel(ApplicationLog.LogLevel.valueOf(logLevel));
				}

				String logLevelInternal = XmlHelper.GetValue(appLogNode, "LogLevelInternal");
				if (logLevelInternal != null) {
					_appLog.set_minInternalLogLevel(ApplicationLog.LogLevelInternal.valueOf(logLevelInternal));
					_appLog.setDefaultMinInternalLogLevel(ApplicationLog.LogLevelInternal.valueOf(logLevelInternal));
				}

				// try to read log level from local storage
				try {
					// The stored values are enum ordinals written by
					// appLog_SetMinLogLevelApplication and appLog_SetMinLogLevelMobis. They
					// override the current minimum but not the default set above, so resetting
					// goes back to the configured level. For example, stored "2" selects
					// values()[2].
					String logLevelStorage = _mobisDB.loadFromConfig("loglevel");
					String logLevelInternalStorage = _mobisDB.loadFromConfig("loglevelinternal");						
					if (logLevelStorage != null) {
						_appLog.set_minLogLevel(ApplicationLog.LogLevel.values()[Integer.valueOf(logLevelStorage)]);
					}
					if (logLevelInternalStorage != null) {
						_appLog.set_minInternalLogLevel(ApplicationLog.LogLevelInternal.values()[Integer.valueOf(logLevelInternalStorage)]);
					}
				} catch (Exception e) {
					Log.e(TAG,"Error while restoring custom log level setting: "+ e.toString(), e);
				}

				try {
					String applogDbName = _appLog.get_logFilename();
					// The application log gets its own database file, named by the configured
					// Filename, and is registered under the log tag, so Reset closes it with the
					// others.
					DBHandler dbHandlerApplog = new DBHandler(applogDbName, 170);
					dbHandlerApplog.open(this, DatabaseMode.Default, null);

					_dbHandlerList.put("MobISAppLog1", dbHandlerApplog);

					// Init ApplicationLog database ...
					_appLog.InitDB(dbHandlerApplog);
				} catch (DBException e) {
					Log.e(TAG,"Error while creating APPLog DBHandler: "+ e.toString(), e);
				}
			}

			// Writes the id chosen above, so the next start sees it as the stored id.
			_mobisDB.insertIntoConfig("deviceid", deviceId);

			// Replays what was logged before _appLog existed, now that the log database has been
			// opened.
			appLog_StorePendingLogs();

			appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "URL: "+ url, TAG);

			appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Info, TAG, configFileInfo, TAG);

			PackageInfo pi = null;
			// Get Application version:
			try {
				
				pi = this.getPackageManager().getPackageInfo(
						this.getPackageName(), PackageManager.GET_META_DATA);

				appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Info, TAG, 
						String.format("Mobis: %s App Version: %s Device: %s OS: %s Sim: %s SERIAL: %s", 
								"2.7.1", pi.versionName, oemInfo, osVersion, simCardNumber, serialStr), TAG);
			} catch (PackageManager.NameNotFoundException e) {
				appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
			}
			
			// Looks for an install file recorded under FILE_PENDING_DELETE. The file itself is
			// deleted only when its archive has the same version code and package name as the
			// installed app, but the record is removed in every case.
			try {
				byte[] fileNameToDeleteBytes = FileHandler.openPrivateFile("FILE_PENDING_DELETE");
				if (fileNameToDeleteBytes != null) {
					String fileNameToDelete = new String(fileNameToDeleteBytes);
					File oldFile = new File(fileNameToDelete);
					if (oldFile.exists()) {
				        
				        PackageInfo pinfo = this.getPackageManager().getPackageArchiveInfo(fileNameToDelete, 0);
				        if (pi.versionCode == pinfo.versionCode &&
				        	pi.packageName.equals(pinfo.packageName) ) {
				        	//ok the file seems to be the main app install file
				        	oldFile.delete();
				        }	
					}					
					//delete private storage entry
					FileHandler.deletePrivateFile("FILE_PENDING_DELETE");
				}
			} catch (Exception e) {
				appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "Error while deleting main install apk: "+ e.toString(), StringHelpers.StacktraceToString(e));
			}
			
			String cpu = "";
			try {
				cpu = Build.CPU_ABI;
			} catch (Exception e) {
				//ignore				
			}

			appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Info, TAG, "DeviceId: " + deviceId + " AppID: " + appId + " Version: "+ pi.versionCode+ " CPU: " + cpu, TAG); 

			try
			{
				TimeZone tz = TimeZone.getDefault();
				
				long zeitMillis = System.currentTimeMillis();
				boolean timeZoneVermerk = DateHelpers.is_InDayLightSaving(zeitMillis);
				String akt_zeit =DateHelpers.generate_StringfromDate(new Date(zeitMillis),9);				
				appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Info, TAG, "Timezone " + tz.getDisplayName()+" (System Time: "+akt_zeit+"; daylight time: " + timeZoneVermerk+")",TAG+".config()");
			} catch (Exception e)
			{
				
			}
			
			// Values from the Application and WebService nodes fill this object below. A value is
			// set only when its element is present, so absent elements keep the object's defaults.
			_appData = new ApplicationData(appId);

			// **************************************** //
			// ******** Step 1: Node values ********** //
			// **************************************** //
			// ---------- Application:

			String loginNumeric = XmlHelper.GetValue(appNode, "LoginNumeric");
			if (loginNumeric != null) {
				_appData.setLoginNumeric(Boolean.valueOf(loginNumeric));
			}
			
			// Get Application version:
			_appData.setVersion(pi.versionName);
			_appData.setVersionCode(pi.versionCode);
			_appData.set_name(pi.packageName);

			_appLog.SetPackageInfo(pi.packageName, pi.versionName,
					pi.versionCode);
			
			
			String value = XmlHelper.GetValue(appNode, "SyncAtLogin");
			if (value != null) {
				_appData.set_syncAtLogin(Boolean.valueOf(value));
			}

			value = XmlHelper.GetValue(appNode, "SyncAtLogout");
			if (value != null) {
				_appData.set_syncAtLogout(Boolean.valueOf(value));
			}

			// ---------- WebService:

			value = XmlHelper.GetValue(wsNode, "WebStart");
			if (value != null) {
				_appData.set_charger(value.trim());
			}
			
			value = XmlHelper.GetValue(wsNode, "Components");
			if (value != null) {
				_appData.set_componentsUrl(value.trim());
			}

			value = XmlHelper.GetValue(wsNode, "AcraReport");
			if (value != null) {
				_appData.set_acraReportUrl(value.trim());
			}

			// UpdateCheck: Period is in hours and ReminderPeriodMinutes in minutes. The reminder
			// is created only when update checking is on and the period is above 0, and both are
			// started at Login, not here.
			Element updateCheckNode = XmlHelper.GetNode(appNode, "UpdateCheck");
			if (updateCheckNode != null) {
				value = XmlHelper.GetValue(updateCheckNode, "Activated");
				if (value != null) {
					_appData.set_checkForUpdates(Boolean.valueOf(value));
				}

				value = XmlHelper.GetValue(updateCheckNode, "Period");
				if (value != null) {
					_appData.set_checkForUpdatesPeriodHours(Integer.valueOf(value));
				}

				value = XmlHelper.GetValue(updateCheckNode, "ReminderPeriodMinutes");
				if (value != null) {
					_appData.setUpdateReminderPeriodMinutes(Integer.valueOf(value));
				}
			}
			if (_appData.is_checkForUpdates()) {
				_updateChecker = new UpdateChecker(_service, _appData.get_checkForUpdatesPeriodHours());
				if (_appData.getUpdateReminderPeriodMinutes() > 0) {
					_updateReminder = new UpdateReminder(_appData.getUpdateReminderPeriodMinutes());
				}
			}

			value = XmlHelper.GetValue(appNode, "ConfirmReleaseWithVersionCode");
			if (value != null) {
				_appData.set_confirmReleaseWithVersionCode(Boolean.valueOf(value));
			}

			// *********** Create SyncObjects: *********** //

			_syncObjects = new LinkedHashMap<String, SyncObject>();

			// ******** Step 2: SyncObjects *************** //

			// name and database file of the GPS sync object
			String gpsSyncObjectName = null;
			String gpsFileName = null;

			// Builds one sync object for each SyncObject element, keyed by SyncObjectName, or by
			// "SyncObject" plus its index when no name is given, so the first unnamed entry
			// becomes "SyncObject0". A later entry with the same name replaces the earlier one in
			// the map.
			if (syncNode != null) {
				String syncObjectName;
				
				NodeList nodeLst = syncNode.getElementsByTagName("SyncObject");
				String fileName=null;

				if (nodeLst != null && nodeLst.getLength() > 0) {
					for (int s = 0; s < nodeLst.getLength(); s++) {
						syncObjectName = "SyncObject" + s;
						fileName = null;

						Element syncObj = (Element) nodeLst.item(s);

						// Get SyncObjectName:
						value = XmlHelper.GetValue(syncObj, "SyncObjectName");
						if (value != null) {
							syncObjectName = value;
						}

						// Locate File:
						value = XmlHelper.GetValue(syncObj, "Filename");
						if (value != null) {
							fileName = value;
						}

						// Get SyncObjectType:
						SyncObject syncObjectInstance = null;
						value = XmlHelper.GetValue(syncObj, "SyncObjectType");
						// The type is matched without regard to case. CONTACTS creates a
						// SyncObjectContacts, which the casts below treat as a SyncObjectMosys.
						// DbGuidAsString and KeepUploadOnlyData are read only for MOSYS entries.
						if (value != null) {

							// Mosys:
							if (value.toUpperCase().equals("MOSYS")
									|| value.toUpperCase().equals("CONTACTS")) {
								if (value.toUpperCase().equals("CONTACTS"))
								{
									syncObjectInstance = new SyncObjectContacts(syncObjectName);
								}
								else
								{
									syncObjectInstance = new SyncObjectMosys(syncObjectName);							
									value = XmlHelper.GetValue(syncObj, "DbGuidAsString");
									if (value != null)
									{
										((SyncObjectMosys)syncObjectInstance).setDbGuidAsString(Boolean.parseBoolean(value));
									}
									
									value = XmlHelper.GetValue(syncObj, "KeepUploadOnlyData");
									if (value != null)
									{
										((SyncObjectMosys)syncObjectInstance).setKeepUploadOnlyData(Boolean.parseBoolean(value));
									}
								}

								_syncObjects.put(syncObjectName, syncObjectInstance);
								
								// Any MOSYS or CONTACTS entry marks the app as a MOSYS app. The
								// object then reads its own settings from the same element and
								// gets the device's friendly name.
								this._isMosysApp=true;								
								((SyncObjectMosys) syncObjectInstance).configMosys2(syncObj);
							// set friendly device name
								
							((SyncObjectMosys) syncObjectInstance).setFriendlyDeviceName(_devData.get_friendlyNameForSync());
										
							} else if (value.toUpperCase().equals("GPS")) {
								// GPS entries turn on _gpsEnabled. SyncInterval is in minutes (15
								// becomes 900000 ms), while TrackingInterval and SwitchInterval
								// are in seconds (30 becomes 30000 ms).
								syncObjectInstance = new SyncObjectGps(syncObjectName, _service, this);
								
								_syncObjects.put(syncObjectName, syncObjectInstance);

								// Default Location:
								value = XmlHelper.GetValue(syncObj, "DefaultLocation");
								if (value != null) {
									_appData.set_defaultLocation(value);
								}

								_gpsEnabled = true;

								value = XmlHelper.GetValue(syncObj, "SyncInterval");
								if (value != null) {
									
									((SyncObjectGps)syncObjectInstance).set_syncInterval(Integer.valueOf(value) * 60 * 1000);
								}

								value = XmlHelper.GetValue(syncObj, "TrackingInterval");
								if (value != null) {
									((SyncObjectGps)syncObjectInstance).set_TrackingInterval(Integer.valueOf(value) * 1000);
								}

								value = XmlHelper.GetValue(syncObj, "OffLineTrack");
								if (value != null) {
									((SyncObjectGps)syncObjectInstance).set_OfflineTracking(Boolean.valueOf(value));
								}

								value = XmlHelper.GetValue(syncObj, "Distance");
								if (value != null) {
									((SyncObjectGps)syncObjectInstance).set_Distance(Float.valueOf(value));
								}

								value = XmlHelper.GetValue(syncObj, "GpsSync");
								

								value = XmlHelper.GetValue(syncObj, "SwitchMode");
								if (value != null) {
									((SyncObjectGps)syncObjectInstance).setSwitchMode(Boolean.valueOf(value));
								}

								value = XmlHelper.GetValue(syncObj, "SwitchInterval");
								if (value != null) {
									((SyncObjectGps)syncObjectInstance).set_SwitchInterval(Long.valueOf(value) * 1000);
								}

								((SyncObjectService)syncObjectInstance).set_deviceId(deviceId);

								// The file name is kept so the GPS database can be opened after
								// the loop. Without one, MobisGps.db is used.
								if (fileName == null) {
									fileName = "MobisGps.db";
								}
								gpsFileName = fileName;
								gpsSyncObjectName = syncObjectName;
							} else if (value.toUpperCase().equals("APPLICATION")) {
								// APPLICATION entries become the application sync object that
								// sync_getSyncObject and sync_RegisterBean use, and they get the
								// device id like the GPS object.
								syncObjectInstance = new SyncObjectApplication(syncObjectName, _service, this);
								_syncObjects.put(syncObjectName, syncObjectInstance);
								((SyncObjectService) syncObjectInstance).set_deviceId(deviceId);
							}
						}

						// Get teh Sync attributes:
						value = XmlHelper.GetValue(syncObj, "SyncAtLogin");
						if (value != null) {
							syncObjectInstance.set_syncAtLogin(Boolean.valueOf(value));
						}
						value = XmlHelper.GetValue(syncObj, "SyncAtLogout");
						if (value != null) {
							syncObjectInstance.set_syncAtLogout(Boolean.valueOf(value));
						}

						value = XmlHelper.GetValue(syncObj, "SyncInterval");
						if (value != null) {
							// SyncInterval and RetryInterval are in minutes: "5" becomes 300000
							// ms. For GPS objects this sets the same interval a second time, with
							// the same conversion.
							syncObjectInstance.set_syncInterval (Integer.valueOf(value) * 60 * 1000);
						}
						
						value = XmlHelper.GetValue(syncObj, "NumberOfRetries");
						if (value != null) {
							syncObjectInstance.set_syncNumberOfRetries(Integer.valueOf(value));							
						}

						value = XmlHelper.GetValue(syncObj, "RetryInterval");
						if (value != null) {
							syncObjectInstance.set_syncRetryInterval(Integer.valueOf(value) * 60 * 1000);							
						}
						
						
						if (fileName!=null)
						{
							syncObjectInstance.set_fileName(fileName);
						}

						
					}
				}
			}

			// ******* User Dynamic data: ******** //

			_userData = new UserData(_appLog);
			
			// Needs _userData, created just above, because it copies the stored "System"
			// properties (connection login, connection password, encryption password) into every
			// sync object.
			sync_GetSyncObjectSystemProperties();

			// ******* SyncObject Init: *********** //
			if (this._syncObjects != null) {
				// Initializes each object in configuration order. SyncObjectService instances also
				// get the application ID, and MOSYS objects get the user's "surname, forename"
				// once stored user data has a user id.
				for (SyncObject s : this._syncObjects.values()) {
					s.InitSyncObject();

					appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "SyncObject " + s.get_syncObjectName() + " initialized", TAG);

					if (s instanceof SyncObjectService) {
						((SyncObjectService) s).set_applicationId(_appData.get_appID());
						appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "Application Id set for SyncObjectService " + s.get_syncObjectName(), TAG);
					}

					if (s instanceof SyncObjectMosys)
					{
						XmlHelper.GetValue(wsNode, "NextAttemptWait");
						appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "MOSYS INIT WITH CONFIGURATION FILE! URL: "+((SyncObjectMosys)s).getMosysURL(), TAG);

						// set compositeName
						if (_userData.get_userID() != -1) {
							Mosys_SetFriendlyName(_userData.get_surename()	+ ", " + _userData.get_forename());
						}
					}
				}
			}

			// Status Information
			if (deviceNode != null) {
				// A status timer exists only when Activated is "true". A missing Period counts as
				// 0 and missing SendCellInfo as false.
				Element statusNode = XmlHelper.GetNode(deviceNode, "StatusInformation");
				if (statusNode != null) {
					value = XmlHelper.GetValue(statusNode, "Activated");
					boolean activated = (value != null) ? Boolean.parseBoolean(value) : false;
					
					value = XmlHelper.GetValue(statusNode, "SendCellInfo");
					boolean cellInfo = (value != null) ? Boolean.parseBoolean(value)
							: false;
	
					value = XmlHelper.GetValue(statusNode, "Period");
					int period = (value != null) ? Integer.parseInt(value) : 0;
	
					if (activated) {
						_statusInfoTimer = new StatusInformationTimer(period, cellInfo);
					}
				}

				// Without a FileStatistics node, a file statistics timer with period 360 is used.
				// With the node, the timer gets its Period or is removed unless Activated is
				// "true".
				_fileStatsTimer = new FileStatsTimer(60 * 6);
				
				Element fileStatsNode = XmlHelper.GetNode(deviceNode, "FileStatistics");
				if (fileStatsNode != null) {
					boolean fileStatsTiming = false;
					int period = 0;

					value = XmlHelper.GetValue(fileStatsNode, "Activated");
					fileStatsTiming = (value != null) ? Boolean.parseBoolean(value) : false;

					value = XmlHelper.GetValue(fileStatsNode, "Period");
					period = (value != null) ? Integer.parseInt(value) : 0;

					if (fileStatsTiming) {
						_fileStatsTimer = new FileStatsTimer(period);
					} else {
						_fileStatsTimer = null;
					}
				}

				
				// The device command timer is created whenever a Device node exists.
				// GetDeviceCommandsCallBack hands commands that must wait for a session over to
				// it.
				_deviceCommandsTimer = new DeviceCommandsTimer(0);

				Element apnNode = XmlHelper.GetNode(deviceNode, "Apn");
				if (apnNode != null) {
					_apnRequiredSettings = new ApnInfo();

					value = XmlHelper.GetValue(apnNode, "ApnName");
					if (value != null) {
						_apnRequiredSettings.set_apnName(value);
					}

					value = XmlHelper.GetValue(apnNode, "ApnUser");
					if (value != null) {
						_apnRequiredSettings.set_apnUser(value);
					}

					value = XmlHelper.GetValue(apnNode, "ApnPassword");
					if (value != null) {
						_apnRequiredSettings.set_apnPassword(value);
					}
				}

				Element proxyNode = XmlHelper.GetNode(deviceNode, "Proxy");
				if (proxyNode != null) {
					_proxySettings = new ProxySettings();

					value = XmlHelper.GetValue(proxyNode, "ForceNoProxy");
					if (value != null) {
						_proxySettings.setForceNoProxy(Boolean.parseBoolean(value));
					}

					value = XmlHelper.GetValue(proxyNode, "Hostname");
					if (value != null) {
						_proxySettings.setHostname(value);
					}

					value = XmlHelper.GetValue(proxyNode, "Port");
					if (value != null) {
						_proxySettings.setPort(Integer.parseInt(value));
					}
				}

				Element timeNode = XmlHelper.GetNode(deviceNode, "Time");
				if (timeNode != null)
				{
					// The clock's delta event is turned on only when Activated is true and the
					// Threshold is above 0. Otherwise the clock keeps its own setting.
					Element deltaEvent = XmlHelper.GetNode(timeNode, "DeltaEvent");
					if (deltaEvent != null)
					{
						boolean deltaEventActivated=false;
						int delta_timeThreshold=0;
						value = XmlHelper.GetValue(deltaEvent, "Activated");
						if (value != null)
						{
							deltaEventActivated=Boolean.valueOf(value);
						}
						
						value = XmlHelper.GetValue(deltaEvent, "Threshold");
						if (value != null)
						{
							delta_timeThreshold=Integer.valueOf(value);
						}

						if (deltaEventActivated &&  delta_timeThreshold>0)
						{
							if (_clock!=null)
							{
								_clock.setDeltaEvent(deltaEventActivated,delta_timeThreshold);
							}
						}
					}
				}	
				
				
				
				// An unknown type attribute falls back to FileDependencyType.None and is logged,
				// but the file is still added when the element has text. Elements without text are
				// skipped.
				Element fileDependenciesNode = XmlHelper.GetNode(deviceNode, "FileDependencies");
				if (fileDependenciesNode != null) {
					_fileDependencies = new Vector<FileDependency>();
					NodeList nodes = fileDependenciesNode.getElementsByTagName("File");
					if (nodes != null &&  nodes.getLength() > 0) {
						for (int s = 0; s < nodes.getLength(); s++) {
							Element fileNode = (Element) nodes.item(s);

							String type = fileNode.getAttribute("type");
							
							FileDependency fileDep = new FileDependency();
							
							try {
								fileDep.set_fileType(FileDependency.FileDependencyType.valueOf(type));
							} catch (Exception ex) {
								fileDep.set_fileType(FileDependency.FileDependencyType.None);
								
								appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
							}

							if (fileNode.getFirstChild() != null) 
							{
								fileDep.set_path(fileNode.getFirstChild().getNodeValue());
								_fileDependencies.add(fileDep);
								
							}
						}
					}
				}
			}

			//------------ PushService:
			Element pushNode = XmlHelper.GetNode(doc, "PushService");
			// A push client is created only when both the Server node and its Port exist. The
			// defaults are a listening interval of 50, compression on and encryption off, and the
			// connection starts right away.
			if (pushNode != null) {

				Element pushServerNode = XmlHelper.GetNode(pushNode, "Server");
				if (pushServerNode != null) {

					String hostname = XmlHelper.GetValue(pushServerNode, "HostName");
					String port = XmlHelper.GetValue(pushServerNode, "Port");
					String listeningInterval = "50";
					String useCompression = "True";
					String useEncryption = "False";

					if (port != null) {
						String z = XmlHelper.GetValue(pushNode, "ListeningInterval");
						listeningInterval = (z != null) ? z : listeningInterval;

						z = XmlHelper.GetValue(pushNode, "UseCompression");
						useCompression = (z != null) ? z : useCompression;

						z = XmlHelper.GetValue(pushNode, "UseEncryption");
						useEncryption = (z != null) ? z : useEncryption;

						_client = new PushClient(
									deviceId, 
									_appData.get_appID(), 
									hostname, 
									Integer.valueOf(port), 
							Integer.valueOf(listeningInterval),
							Boolean.parseBoolean(useCompression), 
							Boolean.parseBoolean(useEncryption));

						value = XmlHelper.GetValue(pushNode, "PassiveMode");
						if (value != null) {
							_passiveMode = Boolean.valueOf(value);
						}

						Element passiveModeNode = XmlHelper.GetNode(pushNode, "PassiveMode");
						if (passiveModeNode != null) {
							// getAttribute returns an empty string for a missing attribute, which
							// the isEmpty check covers. Without a usable Port, _passiveModePort
							// keeps its value.
							String port1 = passiveModeNode.getAttribute("Port");
							
							if (port1 != null && !port1.isEmpty()) {
								_passiveModePort = Integer.valueOf(port1);								
							}
						}

						value = XmlHelper.GetValue(pushNode, "AutoLogin");
						if (value != null) {
							_autoLogin = Boolean.valueOf(value);
						}
							
						_client.connectAsync();
						
						
						_pushStatusTimer = new StatusTimer();
					}
				}
			}
			
			// For a duplicate key, the first value wins. Properties with no text are skipped, and
			// _configProperties stays null when no Property element exists, so GetProperty returns
			// null.
			if (propertiesNode != null)
			{
				try
				{
					NodeList nodes = propertiesNode.getElementsByTagName("Property");
					String k = null;
					String l = null;

					if (nodes != null && nodes.getLength() > 0) {
						this._configProperties = new HashMap<String, String>();
						
						for (int s = 0; s < nodes.getLength(); s++) {
							Element propNode = (Element) nodes.item(s);
							k = propNode.getAttribute("key");
							l = null;
							if (propNode.getFirstChild() != null) {
								l = propNode.getFirstChild().getNodeValue();
							}
							
							if ( (k != null) && (l != null)) {
								if (!this._configProperties.containsKey(k)) {
									this._configProperties.put(k, l);									
								}
							}
						}
					}
				}
				catch (Exception ex)
				{
					appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
				}
			}
			
			DBHandler dbHandlerGps ;
				
			// The GPS database is registered under the GPS sync object's name, which is the key
			// getGpsDB uses to find it.
			if (_gpsEnabled) {
				try {
					dbHandlerGps = new DBHandler(gpsFileName, 168);
					dbHandlerGps.open(this,DatabaseMode.Default, null);
					new GpsDB("gpsDB", dbHandlerGps);

					_dbHandlerList.put(gpsSyncObjectName, dbHandlerGps);

					appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "GPS DB INIT", TAG);
				} catch (DBException e) {
					appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
				}
			}

			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
			boolean conn_wifi = false;
			boolean conn_mobile = false;

			// This first scan requires isConnected and an exact MOBILE type name, which is
			// stricter than the connected-or-connecting test in mConnReceiver.
			for (NetworkInfo network : info) { 
				// WIFI
				if ((network.getTypeName().equalsIgnoreCase("WIFI"))
						&& (network.isConnected())) {
					appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "WIFI connection available!", TAG);
					conn_wifi = true;
				}
				// MOBILE NETWORK
				if ((network.getTypeName().equalsIgnoreCase("MOBILE"))	&& (network.isConnected())) {
					appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "Mobile network connection available!", TAG);
					conn_mobile = true;
				}
			}

			if (!conn_wifi && !conn_mobile) {
				// Reports 38 under airplane mode and 36 otherwise, the same codes mConnReceiver
				// sends later.
				boolean isFlightMode = Settings.System.getInt(getContentResolver(),	Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

				if (isFlightMode) {
					// flight mode on
					_mis.sendMobisServiceIntent(38, null);
				} else {
					// no network available
					_mis.sendMobisServiceIntent(36, null);
				}

				appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "No network available!", TAG);
				_network_connected = false;
			} else {
				_network_connected = true;
				// network available
				_mis.sendMobisServiceIntent(37, null);
			}

			appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "Controller.config finished!", TAG);
					
						//MAIN LOGON METHOD			
							try {
								// The last flag is true only when release confirmation by version
								// code is configured and update checking is off, the same rule
								// checkDeviceLogonAndImei applies. The result arrives in
								// DeviceLogonCallBack.
								Integer versionCode = null;
								String  packageName= null;
								Boolean confirmRelease=false;
								
								
								if (pi != null) {
									versionCode = pi.versionCode;
									packageName = pi.packageName;
									if (this._appData.is_confirmReleaseWithVersionCode()) {
										if (!_appData.is_checkForUpdates()) {
											confirmRelease = true;
										}
									}
								}
								
								_service.DeviceLogonAsync(this, deviceId, appId, android_id,  simCardNr,simCardNumber,oemInfo,numberStr,macStr,versionCode,packageName,confirmRelease);
							} catch (Exception ex) {
								Log.e(TAG,"",ex);
							}

							// From API level 34, receivers registered at runtime must declare
							// whether they are exported. Older versions use the overload without
							// flags.
							if (android.os.Build.VERSION.SDK_INT>33)
							{
								this.registerReceiver(this.mConnReceiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),Context.RECEIVER_EXPORTED  );	
					            this.registerReceiver(this.mBatInfoReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED),Context.RECEIVER_EXPORTED );	
							}
							else
							{
								this.registerReceiver(this.mConnReceiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION) );
								this.registerReceiver(this.mBatInfoReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
							}
						
						    appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "BROADCAST RECEIVER FOR CONNECTION AND BATTERY STATE INIT!", TAG);

							
							// The timers start only after the receivers are registered, and only
							// those whose configuration created them.
							if (_statusInfoTimer != null) {
								_statusInfoTimer.Start();
							}
							if (_utcRequestTimer != null) {
								_utcRequestTimer.Start();
							}
							if (_pushStatusTimer != null) {
								_pushStatusTimer.Start();
							}

							if (_fileStatsTimer != null) {

								_fileStatsTimer.Start();
							}

							if (_deviceCommandsTimer != null) {
								_deviceCommandsTimer.Start();
							}

							if (this._syncObjects != null) {
								for (SyncObject so : this._syncObjects.values()) {
									// Each sync object learns that the whole configuration,
									// including the push client and properties, is in place.
									so.OnConfigCompleted();
								}
							}

							try
							{
								// The root check runs asynchronously, and any failure is ignored.
								// device_isRooted reads the result.
								RootInfo ri= new RootInfo();
								ri.CheckRootAsync();
							}
							catch (Exception ex)
							{
							
							}
							
							appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Info, TAG, "MobIS Controller Configuration completed.", TAG);

		} catch (Exception e) {
			// Any exception not caught earlier ends here. StartUpController or RestartController
			// still mark the configuration as complete afterwards.
			appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Fatal, TAG, "Error in MobIS Controller Configuration: " + e.toString(), StringHelpers.StacktraceToString(e));
		}
	}
	
	// =============================================================================================
	// -----------------------------------------
	// ---------- SyncObject
	// -----------------------------------------
	public SyncObject getSyncObject(String syncObjectName) {
		// Searches by each object's reported name instead of the map key. Returns null for a null
		// name, before config built the map, or when no object matches.
		SyncObject ret = null;
		if (_syncObjects != null) {
			if (syncObjectName!=null) { 
				for (SyncObject so : _syncObjects.values()) {
					if (syncObjectName.equals(so.get_syncObjectName())) {
						ret = so;
						break;
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Adds a MOSYS object at runtime in the same order config uses: init, friendly names, insert,
	 * configuration-complete hook, then the login hooks when a local session exists. A null, empty
	 * or already used name is rejected before anything changes.
	 */
	public void addSyncObjectMosys(SyncObjectMosys soMosys) throws Exception {
		
		String syncObjectName = soMosys.get_syncObjectName();
		if (StringHelpers.IsNullOrEmpty(syncObjectName)) {
			throw new IllegalArgumentException("SyncObjectName must not be null or empty.");
		}
		
		if (_syncObjects.containsKey(syncObjectName)) {
			throw new IllegalArgumentException(String.format("SyncObject with name [%s] already exists. Remove old SyncObject first.", syncObjectName));
		}
		
		// initialize the syncObject
		soMosys.InitSyncObject();
		
		// ---------- build friendly names --------------------------------------------------
		if (_userData.get_userID()!=-1L) {
			soMosys.setFriendlyName(_userData.get_surename() + ", " + _userData.get_forename());
		}
		// ----------------------------------------------------------------------------------
		soMosys.setFriendlyDeviceName(_devData.get_friendlyNameForSync());
		
		// put the syncObject to the internal list of syncObjects
		_syncObjects.put(syncObjectName, soMosys);
		
		soMosys.OnConfigCompleted();
		
		if (login_IsLocalAuthenticated()) {
			soMosys.OnLogin();
			soMosys.setMosysParkeys(_userData.get_foreignKeys());
			soMosys.setUserId(_userData.get_userID());
			soMosys.InitSubscription();
		}
	}
	
	/**
	 * The order matters: logout hook, close and unregister its database, reset and abort, and
	 * cancel the scheduled alarm while the object is still in the map, because the alarm id comes
	 * from its position there. Removing it afterwards shifts the alarm ids of later objects.
	 */
	public void removeSyncObject(String syncObjectName) {
		SyncObject so = this.getSyncObject(syncObjectName);
		
		if (so != null) {
			try {
				if (login_IsLocalAuthenticated()) {
					so.OnLogout();
				}
			} catch (Exception generalException) {
				Log.e(TAG, "", generalException);
			}
			
			if (so instanceof SyncObjectMosys) {
				if (!(so instanceof SyncObjectContacts)) {
					if (_dbHandlerList.containsKey(so.get_syncObjectName())) {			
						_dbHandlerList.get(so.get_syncObjectName()).close();
						_dbHandlerList.remove(so.get_syncObjectName());
					}
					SyncObjectMosys som = (SyncObjectMosys)so;
					som.resetDatabase();
				}
			}
			
			try {
				so.OnReset();
				
				if (so instanceof SyncObjectMosys) {
					((SyncObjectMosys)so).AbortSync();
					this.cancelScheduledSync(syncObjectName);
				}
			} catch (Exception generalException) {
				Log.e(TAG, "", generalException);
			}
			
			_syncObjects.remove(syncObjectName);
			
		}
	}

	// =============================================================================================
	// -----------------------------------------
	// ---------- Clock
	// -----------------------------------------
	public void clock_setGuiHandler(GuiHandler handler) {
		// Forwards to the clock, so this must not be called before Init has created one.
		_clock.setGuiHandler(handler);
	}
	
	public void clock_unregisterGuiHandler() {
		_clock.stopHandlingGui();
	}
	
	@Deprecated
	public long clock_getCurrentTimeMillisWithDelta() {
		return _clock.getCurrentTime();
	}
	
	public long clock_getCurrentTimeMillis() {
		return _clock.getCurrentTime();
	}
	
	/**
	 * Returns the delta the clock computed for the new time. device_SetDelta stores that value as
	 * _serverDelta.
	 */
	public long clock_setCurrentTimeMillis(long millis) {
		return _clock.setCurrentTime(millis);
	}

	public long clock_getDeltaMillis() {
		return _clock.getDelta();
	}
	
	// =============================================================================================
	// -----------------------------------------
	// ---------- Databases
	// -----------------------------------------	
	public void addDBHandler(String syncObjectName, DBHandler dbh) {
		// put replaces any handler already registered under the name without closing it, so
		// callers must close the old one first.
		_dbHandlerList.put(syncObjectName, dbh);
	}
	
	public DBHandler getDBHandler(String syncObjectName) {
		if (_dbHandlerList.containsKey(syncObjectName)) {
			return _dbHandlerList.get(syncObjectName);
		}
		
		return null;
	}
	
	public MobisDB getMobisDB() throws DBException {
		return this._mobisDB;
	}
	
	/**
	 * Returns null when GPS is not configured or its database failed to open in config.
	 */
	public GpsDB getGpsDB() throws DBException {
		GpsDB ret = null;
		SyncObjectGps gpsObject = GPS_getSyncObject();
		if (gpsObject!=null) {
			String syncObjectName = gpsObject.get_syncObjectName();
			if (_dbHandlerList.containsKey(syncObjectName)) {
				ret = (GpsDB)_dbHandlerList.get(syncObjectName).getDatabase();
			}
		}
		return ret;
	}
	
	/**
	 * Finds the first non-contacts MOSYS object and the handler registered under its name. Returns
	 * null when either is missing.
	 */
	public MosysDB getMosysDB() throws DBException {
		MosysDB ret = null;
		SyncObjectMosys mosysObject = Mosys_getSyncObject();
		if (mosysObject!=null) {
			String syncObjectName = mosysObject.get_syncObjectName();
			if (_dbHandlerList.containsKey(syncObjectName)) {
				ret = (MosysDB)_dbHandlerList.get(syncObjectName).getDatabase();
			}
		}
		return ret;
	}
	
	/**
	 * Does nothing for a name with no registered handler.
	 */
	public void shrinkDatabase(String syncObjectName) throws DBException {
		if (_dbHandlerList.containsKey(syncObjectName)) {
			DBHandler dbHandler = _dbHandlerList.get(syncObjectName);
			dbHandler.getDatabase().shrinkDatabase();
		}
	}
	
	// =============================================================================================
	// -----------------------------------------
	// ---------- Intent sender
	// -----------------------------------------

	/**
	 * Liefert die Intent Sender Klasse zum Versenden von Intents
	 * 
	 * @return MobisIntentSender
	 */
	public MobisIntentSender getIntentSender() {
		return this._mis;
	}
	
	// =============================================================================================
	// -----------------------------------------
	// ---------- Time
	// -----------------------------------------
	public boolean UTCRequest(boolean useFallBackServer, boolean blockThread) {
		// Blocks on the server time request and passes the result to PingCallBack with a null
		// error, so the clock delta is applied the same way as for async replies. Returns true
		// only when a result object came back.
		boolean success = false;
    	try {
    		aMobisService.TimeResult timeResult = _service.GetUtcTime(_appData.get_appID(), _userData.get_userID());

    		PingCallBack(timeResult,null);
    		success = (timeResult!=null?true:false);
    	} catch (Exception ex) {
    		appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, "Error while UTCRequest: " + ex.toString(), StringHelpers.StacktraceToString(ex));
    	}
    	
    	return success;
	}
	
	/**
	 * The reply is delivered to PingCallBack. Errors raised while starting the request are only
	 * logged.
	 */
	public void UTCRequestAsync() {
		try {
			_service.GetUtcTimeAsync(this, _appData.get_appID(), _userData.get_userID());
		} catch (Exception ex) {
			appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, "Error while UTCRequest Async: " + ex.toString(), StringHelpers.StacktraceToString(ex));
		}
	}
	
	/**
	 * Returns null both when the server sends no result and when the call fails.
	 */
	public Date GetLocalServerTime() {
		try {
    		aMobisService.TimeResult timeResult = _service.GetLocalTime(_appData.get_appID(), _userData.get_userID());
    		if (timeResult != null) {
    			return timeResult.Date;
    		}
    	} catch (Exception ex) {
    		appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, "Error while LocalTime Request: " + ex.toString(), StringHelpers.StacktraceToString(ex));
    	}
		return null;
	}
	
	// =============================================================================================
	// -----------------------------------------
	// ---------- Login
	// -----------------------------------------
	public void Login(String username, String password) throws FileDependencyException, PasswordExpiredException, ForcedUpdateException {
		// Password login. Card logins go through the protected overload with isCardLogin set.
		Login(false, username, password, null);
	}

	public void Login(String token) throws FileDependencyException, PasswordExpiredException, ForcedUpdateException {
		Login(true, null, null, token);
	}
	
	/**
	 * Requests the Login with the server.
	 * <p>
	 * If the Login with the given credentials describes already a logged in user, the <tt>CheckCredentials(isCardLogin, login, password, cardID)</tt> is simply
	 * called and returns <code>true</code>. Since no further server communication is required, this behavior ensures that the required Intents are broadcasted
	 * immediately.
	 * @param isCardLogin If <code>true</code>, the parameter <tt>card</tt> is intepreted as cardID
	 * @param login Username
	 * @param password Password
	 * @param card CardID
	 * @post A login failed Intent (with String extra "error" on login errors) has been sent, if an error occured<p>
	 * <code>"login_appid" = _appData._appID</code> stored into the local config<p>
	 * <code>[Boolean]_authenticated = true</code> after a login at the web service<p>
	 * <code>PushClient loginAsync(login, password, isCardLogin ? card : null);</code> if the push client is idle and auto login is enabled<p>
	 * <code>sync_updateSyncUser(login);</code>
	 * @throws FileDependencyException Exception, if {@link Controller#CheckFileDependencies()} failed
	 * @throws PasswordExpiredException Exception, if the password is expired and the user has to choose a new password
	 * @throws ForcedUpdateException Exception, if a forced update occured
	 */
	protected void Login(boolean isCardLogin, String login, String password, String card) throws FileDependencyException, PasswordExpiredException, ForcedUpdateException
	{
		// Only the first call runs while _isLoginAttempt is true, so a second concurrent call
		// returns without sending any intent.
		try
		{
			String _tmpUserLogin;
			if(isCardLogin)
				_tmpUserLogin = "[card:" + card + "]";
			else
				_tmpUserLogin = login;
			
			if(_isLoginAttempt)
				return;
			_pendingLogout = false;
			_isLoginAttempt = true;
			
			// the running login attempt ends on every way out, also on errors
			try
			{
				boolean _remoteLogin = false, _sendLoginSucceedIntent = false, _sendIsAuthenticatedIntent = false;
				
				appLog_LogMessageInternal(LogLevelInternal.Info, TAG, "Login attempt for User: " + _tmpUserLogin, TAG);
				
				//FIRST CHECK: IS ALREADY AUTHENTICATED???
				if(_authenticated)
				{
					appLog_LogMessageInternal(LogLevelInternal.Debug, TAG, "Is Authenticated in another session! Check credentials...", TAG);
					
					//SECOND CHECK: SAME CREDENTIALS AS THE CURRENT SESSION
					if(_userData.CheckCredentials(isCardLogin, login, password, card))
					{
						_mis.sendLoginIntent(18, null);
						_mis.sendLoginIntent(11, null);
						return;
					}
					else
					{
						String _currentName = "?";
						if(_userData != null)
							_currentName = _userData.get_login();
						
						SessionException se = new SessionException(String.format(
								"Please make sure to Logout from your current session before calling Login again. [newLogin=%s; currentLogin=%s]", _tmpUserLogin, _currentName));
						appLog_LogMessageInternal(LogLevelInternal.Error, TAG, se.toString(), TAG + ".Login()");
						throw se;
					}
				}
				else
					_localAuthenticated = false;
				
				// Runs before any credential check, so a missing required file blocks both local
				// and remote login.
				CheckFileDependencies();
				
				// Long.MIN_VALUE marks that no app id was stored. When the stored id differs from
				// the configured one (stored 12, configured 15), the local credentials are not
				// used and the remote login is forced.
				long appID = Long.MIN_VALUE;
				String tapID_str = _mobisDB.loadFromConfig("login_appid");
				if(tapID_str != null)
					appID = Long.valueOf(tapID_str);
				
				boolean appID_Changed = false;
				
				if(appID > Long.MIN_VALUE && appID != _appData.get_appID())
					appID_Changed = true;
				
				//SECOND: LOCAL CHECKS
				
				if(!appID_Changed && _userData.CheckCredentials(isCardLogin, login, password, card))
				{
					// A card login has no user name of its own, so the name stored in the user
					// data is used for the session and the sync objects.
					if(isCardLogin)
						login = _userData.get_login();
					
					_mobisDB.insertIntoConfig("login_appid", String.valueOf(_appData.get_appID()));
					
					_sendLoginSucceedIntent = true;
					
					this._login = login;
					this._password = password;
					this._cardId = card;
					
					try
					{				
						// The push client is logged in only when auto login is on and it reports
						// state 2. Push errors are logged and do not fail the local login.
						if(_client != null && _autoLogin && _client.get_State() == 2)
							_client.loginAsync(login, password, isCardLogin ? card : null);
					}
					catch(Exception pex)
					{
						appLog_LogMessageInternal(LogLevelInternal.Warn, TAG, pex.toString(), StringHelpers.StacktraceToString(pex));
					}
					
					_userData.set_password(password);
					
					appLog_LogMessageInternal(LogLevelInternal.Info, TAG, "Local Login attempt for User: " + _tmpUserLogin + " SUCCESSFUL!", TAG);
					
					sync_updateSyncUser(login);
					_service.GetUtcTimeAsync(this, 0L, 0L);
					_userData.setLastLocalLoginSuccess(new java.util.Date(clock_getCurrentTimeMillis()));
					_isLoginAttempt = false;
					
					appLog_LogMessageInternal(LogLevelInternal.Debug, TAG, "LEAVING LOGIN!!", TAG);
					
					// A local success leaves _authenticated false. The flag set here triggers the
					// asynchronous server login further down, and LoginCallBack marks the session
					// as server-authenticated when it succeeds.
					_remoteLogin = true;
				}
				else
				{
					appLog_LogMessageInternal(LogLevelInternal.Warn, TAG, "Local Login attempt for User: " + _tmpUserLogin + " FAILED!", "Controller.Login()");
				
					//THIRD: REMOTE LOGIN INTO WEBSERVICE
					try
					{
						appLog_LogMessageInternal(LogLevelInternal.Debug, TAG, "WebService Call UserLoginMobil.", TAG);
						
						// The remote path first needs a successful blocking time request, which
						// also updates the clock delta. If it fails, intent 13 is sent with an
						// error text and no server login is tried.
						if(!UTCRequest(false, false))
						{
							this._isLoginAttempt = false;
							appLog_LogMessageInternal(LogLevelInternal.Warn, TAG, "LEAVING LOGIN -> LOGIN ERROR: UTC Timesync failed or required update not received!", TAG);
							_mis.sendLoginIntent(13, getIntentSender().generateSimpleBundle("error", "LOGIN ERROR: UTC Timesync failed or required update not received!"));
							return;
						}
							
						// Blocking server login. A null result is handled like a reply without
						// user data, and a positive token lifetime schedules the refresh alarm.
						aMobisService.UserLoginMobileResult resul = _service.UserLoginMobile(login, password, card, this._devData.get_deviceId(),
																								this._appData.get_appID(), -1L, this._appData.getVersionCode(), _appData.get_name());
						
						kXMLElement xmlResult = null;
						boolean passwordExpired = false, forceUpdate = false;
						if(resul != null)
						{
							xmlResult = resul.Userdata;
							passwordExpired = resul.PasswordExpired;
							forceUpdate = resul.ForceUpdate;
							OAuthToken = resul.Token;
							OAuthRefreshToken = resul.RefreshToken;
							if (resul.TokenExpiresInSeconds > 0)
								scheduleRefreshToken(resul.TokenExpiresInSeconds);
						}
						
						if(xmlResult != null)
						{
							
							_mobisDB.insertIntoConfig("login_appid", String.valueOf(_appData.get_appID()));
							
							appLog_LogMessageInternal(LogLevelInternal.Debug, TAG, "UserData for User " + _tmpUserLogin + " received! Try to config UserData: ", TAG);
							
							this._login = login;
							this._password = password;
							this._cardId = card;
							
							this._userData.setLastGlobalLoginSuccess(new java.util.Date(clock_getCurrentTimeMillis()));
							this._userData.setLastLocalLoginSuccess(new java.util.Date(clock_getCurrentTimeMillis()));
							
							_userData.set_password(password);
							// Saves the first child of the returned user data together with the
							// password, so a later local login can check the credentials offline.
							_userData.SaveUserSettings(xmlResult.getChildren().firstElement(), password);
							
							if(isCardLogin)
							{
								login = this._userData.get_login();
								
								this._login = login;
							}
							
							appLog_LogMessageInternal(LogLevelInternal.Debug, TAG, "Parsing of XML finished and User Data init!", TAG);
							
							if(_client != null && _autoLogin && _client.get_State() == 2)
								Push_GetClient().loginAsync(login, password, isCardLogin ? card : null);
							
							sync_updateSyncUser(login);
							sync_GetSyncObjectSystemProperties();
							_isLoginAttempt = false;
							
							appLog_LogMessageInternal(LogLevelInternal.Debug, TAG, "LEAVING LOGIN - > LOGIN SUCCESS!!", TAG);
							_sendIsAuthenticatedIntent = true;
						}
						else
						{
							// An expired password sends 49 and a forced update sends 54. The
							// exception is then rethrown, and the outer catch adds intent 13
							// before rethrowing, so the caller receives both intents and the
							// exception.
							if(passwordExpired)
							{
								getIntentSender().sendLoginIntent(49, null);
								this._isLoginAttempt = false;
								throw new PasswordExpiredException();
							}
							else if(forceUpdate)
							{
								getIntentSender().sendLoginIntent(54, null);
								this._isLoginAttempt = false;
								
								appLog_LogMessageInternal(LogLevelInternal.Info, TAG, "Forced Update!", TAG);
								throw new ForcedUpdateException();
							}
							
							// A reply without user data that is neither an expired password nor a
							// forced update counts as wrong credentials, and intent 15 is sent.
							appLog_LogMessageInternal(LogLevelInternal.Warn, TAG, "UserLoginMobil failed: No Userdata for specific user " + _tmpUserLogin + " available on Server or Password wrong!", TAG);
								this._isLoginAttempt = false;
								_mis.sendLoginIntent(15, null);
								return;
						}
					}
					catch(PasswordExpiredException pex)
					{
						_isLoginAttempt = false;
						throw pex;
					}
					catch(ForcedUpdateException fuex)
					{
						_isLoginAttempt = false;
						throw fuex;
					}
					catch (Exception e) 
					{
						appLog_LogMessageInternal(LogLevelInternal.Error, TAG, "LEAVING LOGIN -> LOGIN ERROR: " + e.toString(), StringHelpers.StacktraceToString(e));
						_isLoginAttempt = false;
						_mis.sendLoginIntent(13, getIntentSender().generateSimpleBundle("error", "ERROR ON LOGIN ATTEMPT: " + e.toString()));
						return;
					}
				}
				
				// Reached after either successful path. Every sync object gets OnLogin, and MOSYS
				// objects also get the user's names, foreign keys and user id before their
				// subscription is set up.
				if(_syncObjects != null && _syncObjects.size() > 0)
				{
					for(SyncObject _curSyncObject : _syncObjects.values())
					{
						_curSyncObject.OnLogin();
						if(_curSyncObject instanceof SyncObjectMosys)
						{
							((SyncObjectMosys)_curSyncObject).setFriendlyName(_userData.get_surename() + ", " + _userData.get_forename());
							((SyncObjectMosys)_curSyncObject).setMosysParkeys(_userData.get_foreignKeys());
							((SyncObjectMosys)_curSyncObject).setUserId(_userData.get_userID());
							((SyncObjectMosys)_curSyncObject).InitSubscription();
						}
					}
				}
				
				if(_remoteLogin)
					_service.UserLoginMobileAsync(this, login, password, card, this._devData.get_deviceId(), this._appData.get_appID(), -1L, this._appData.getVersionCode(), _appData.get_name());
				
				// Only the remote path makes the session server-authenticated here, while both
				// paths make it locally authenticated. Intent 11 is sent before 18 when both
				// apply.
				if(_sendIsAuthenticatedIntent)
					_authenticated = true;
				
				_localAuthenticated = true;
				
				if(_sendIsAuthenticatedIntent)
					_mis.sendLoginIntent(11, null);
				
				if(_sendLoginSucceedIntent)
					_mis.sendLoginIntent(18, null);
				
				// Objects configured with SyncAtLogin start a sync now. A failure in one object is
				// logged and does not affect the others or the login result.
				if(_syncObjects != null && _syncObjects.size() > 0)
					for(SyncObject _curSyncObject : _syncObjects.values())
					{
						if(_curSyncObject.is_syncAtLogin())
							try
							{
								_curSyncObject.BeginSync();
							}
							catch(Exception ex)
							{
								appLog_LogMessageInternal(LogLevelInternal.Warn, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
							}
					}
				
				if(_updateChecker != null)
					_updateChecker.Start();
				
				if(_updateReminder != null)
					_updateReminder.Start();
			}
			finally
			{
				// Clears the attempt flag on every way out, including the early returns and the
				// rethrown exceptions.
				_isLoginAttempt = false;
			}
		}
		catch(PasswordExpiredException pex)
		{
			_isLoginAttempt = false;
			appLog_LogMessageInternal(LogLevelInternal.Error, TAG, "Password Expired!", StringHelpers.StacktraceToString(pex));
			_mis.sendLoginIntent(13, null);
			throw pex;
		}
		catch(FileDependencyException fdex)
		{
			_isLoginAttempt = false;	
			_mis.sendLoginIntent(13, null);
			throw new FileDependencyException(fdex.getMessage());
		}
		catch(ForcedUpdateException fuex)
		{
			_isLoginAttempt = false;
			_mis.sendLoginIntent(13, null);
			throw fuex;
		}
		catch(Exception ex)
		{
			_isLoginAttempt = false;
			appLog_LogMessageInternal(LogLevelInternal.Error, TAG, "ERROR ON LOGIN REQUEST: " + ex.toString(), StringHelpers.StacktraceToString(ex));
			_mis.sendLoginIntent(13, null);
		}
	}

	public String getOauthToken() {
		return OAuthToken;
	}

	/**
	 * Each OAuth helper builds a new OAuthController from the OAuthUrl and OAuthClientId
	 * properties, which are null when the configuration does not define them.
	 */
	public OAuthInfo oauthLogin (String Username, String Password) {
		OAuthController oAuthController = new OAuthController(GetProperty("OAuthUrl"), GetProperty("OAuthClientId"));
		return  oAuthController.oAuthLogin(Username, Password);

	}

	public OAuthInfo oauthRefreshToken (String refreshToken) {
		OAuthController oAuthController = new OAuthController(GetProperty("OAuthUrl"), GetProperty("OAuthClientId"));
		return oAuthController.refreshToken(refreshToken);
	}

	public OAuthDataStoreResult getOAuthDataStore(String Token) throws Exception {
		OAuthController oAuthController = new OAuthController(GetProperty("OAuthUrl"), GetProperty("OAuthClientId"));
		return oAuthController.getDataStore(Token);
	}

	public void setOAuthDataStore(String Token, List<OAuthDataStoreItem> dataStoreItems) throws Exception {
		OAuthController oAuthController = new OAuthController(GetProperty("OAuthUrl"), GetProperty("OAuthClientId"));
		oAuthController.setDataStore(Token, dataStoreItems);
	}

	public boolean validateOAuthToken(String Token) {
		OAuthController oAuthController = new OAuthController(GetProperty("OAuthUrl"), GetProperty("OAuthClientId"));
		return oAuthController.validate(Token);
	}

	public void oauthLogout(String authToken) throws Exception {
		OAuthController oAuthController = new OAuthController(GetProperty("OAuthUrl"), GetProperty("OAuthClientId"));
		oAuthController.logout(authToken);
	}

	/**
	 * Logout from server.
	 * @param waitForSynchronization If <code>true</code> and one or more synchronization processes are running the logout is marked as pending and
	 * the logout timer is started. Otherwise the logout is performed immediately.
	 */
	public void Logout(boolean waitForSynchronization)
	{
		// While a sync is running, the logout is only marked as pending: syncCompleted finishes it
		// when no sync is left, or the logout timer does.
		if(waitForSynchronization && sync_IsInProgress())
		{
			this._pendingLogout = true;
			this._logoutTimer.Start();
		}
		else
			Logout();
	}
	
	
	// sync controller code
	public void syncCompleted(String synObjectIdentifier)
	{
		// Called as each sync finishes. A pending logout runs only once no sync object reports a
		// sync in progress.
		if(_pendingLogout)
		{
			if(!sync_IsInProgress()) Logout();
		}
	}

	
	// logout code
	public void Logout()
	{
		try
		{
			_pendingLogout = false;
			
			// Without any session, login_CheckSession throws. The catch below then sends logout
			// intent 21 and returns before the update checker, the sync objects or the alarms are
			// touched.
			this._logoutTimer.Stop();
			
			// check session
			this.login_CheckSession();
			
			// stop gps service
			if(GPS_isEnabled() && GPS_isListening())
			{
				GPS_stopListening();
			}
			
			// The server logoff is asynchronous, and UserLogoffMobileCallBack later sends 20 or 21
			// through the logout intent. The local logout intent 20 goes out right away.
			if(login_IsAuthenticated() || login_IsLocalAuthenticated() )
			{
				// end session at server
				this._service.UserLogoffMobileAsync(this, device_GetGuid(), _appData.get_appID());
				this._authenticated=false;
				this._localAuthenticated=false;
				
				this._login = null;
				this._password = null;
				this._cardId = null;
				this.OAuthToken = null;
				this.OAuthRefreshToken = null;
				
				// send logout intent
				_mis.sendLogoutLocalIntent(20,null);
			}
			
			try
			{
				// Stop Push if authenticated
				if(this._client!=null && this._client.isAuthenticated())
				{
					_client.logoutAsync();
				}
			}
			catch(Exception ex)
			{
				this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "Error on logout push client: "+ex.toString(), StringHelpers.StacktraceToString(ex));
			}
			
			// close databases!
			Mosys_CloseDBs();
		}
		catch(Exception ex)
		{
			this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "ERROR ON LOGOUT FROM MOBIS: "+ex.toString(), StringHelpers.StacktraceToString(ex));
			// send logout intent
			_mis.sendLogoutLocalIntent(21,null);
			return;
		}
		
		// stop update checker
		if(this._updateChecker != null) this._updateChecker.Stop();
		// Runs only after a successful first phase, and stops the update helpers that Login
		// started.
		if(this._updateReminder != null) this._updateReminder.Stop();
		
		// stop application update handler
		this.AbortApplicationUpdateHandler();
		
		// call onlogout for all syncobjects
		if(_syncObjects != null)
		{
			for(SyncObject so: _syncObjects.values())
			{
				try
				{
					so.OnLogout();
				}
				catch(Exception ex)
				{
					this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, ex.toString(), StringHelpers.StacktraceToString(ex) );
				}
			}
		}
		
		// Cancels every sync alarm and the token refresh alarm, so no scheduled work runs against
		// a closed session.
		try{this.cancelAllScheduledSyncs();}catch(Exception ex){}
		try{this.cancelScheduledRefreshToken();}catch(Exception ex){}
		
		// Submit app log
		try
		{
			if(this._appLog!=null)this._appLog.SubmitApplicationLogAsync(false);
		}
		catch(Exception ex)
		{
		}
		
		// reset authentication flag
		this._authenticated = false;
	}
	
	/**
	 * Errors while aborting are logged as warnings and never passed to Logout.
	 */
	protected void AbortApplicationUpdateHandler()
	{
		try
		{
			if(this._appUpdateHandler!=null)this._appUpdateHandler.Abort();
		}
		catch(Exception ex)
		{
			this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, ex.toString(), StringHelpers.StacktraceToString(ex) );
		}
	}
	
	
	/**
	 * Needs an active session, and uses the stored login and password as the old credentials.
	 * Sends 56 on success, 57 for an empty new password or a server refusal, and 58 for session or
	 * request errors. Offline it sends nothing.
	 */
	public void ChangePassword(String newPassword)
    {
		try
    	{
    		this.login_CheckSession();
		}
    	catch (SessionException e)
    	{
    		this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
			_mis.sendPWChangeIntent(58, getIntentSender().generateSimpleBundle("error", "Session Error"));
			return;
		}
    	
		if(newPassword==null || newPassword.length() == 0)
		{
			_mis.sendPWChangeIntent(57, null);
			return;
		}
		
		if(this._network_connected)	
		{
			try 
			{
				boolean stat = this._service.UserChangePassword(this._userData.get_login(), this._userData.get_password(), newPassword);
				if(stat)
				{
					this._userData.ChangePassword(newPassword);
					_mis.sendPWChangeIntent(56, null);
				}
				else
				{
					_mis.sendPWChangeIntent(57, null);
				}
			}
			catch (Exception e) 
			{
				this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
				_mis.sendPWChangeIntent(58, getIntentSender().generateSimpleBundle("error", "HTTP Error!"));
			}
		}
    }
	
	/**
	 * Same intents as the one-argument version but without the session check, so the caller
	 * supplies the old credentials. The cached user data is still updated with the new password on
	 * success.
	 */
	public void ChangePassword(String login, String oldPassword, String newPassword)
    {
		if(newPassword==null || newPassword.length() == 0)
		{
			_mis.sendPWChangeIntent(57, null);
			return;
		}
		
		if(this._network_connected)	
		{
			try 
			{
				boolean stat = this._service.UserChangePassword(login, oldPassword, newPassword);
				if(stat)
				{
					this._userData.ChangePassword(newPassword);
					_mis.sendPWChangeIntent(56, null);
				}
				else
				{
					_mis.sendPWChangeIntent(57, null);
				}
			}
			catch (Exception e) 
			{
				this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
				_mis.sendPWChangeIntent(58, getIntentSender().generateSimpleBundle("error", "HTTP Error!"));
			}
		}
    }
	
	/**
	 * Prefers the locally saved policy and asks the server only when none is saved. May return
	 * null when both fail.
	 */
	public PasswordInfo GetPasswordInfo()
	{
		PasswordInfo pi = PasswordInfo.LoadPasswordInfo();
		if(pi==null)
		{
			pi = this.GetPasswordInfoFromServer();
		}
		
		return pi;
	}
	
	/**
	 * A policy received from the server is marked enabled and saved, so later GetPasswordInfo
	 * calls do not contact the server.
	 */
	public PasswordInfo GetPasswordInfoFromServer()
	{
		PasswordInfo pi = null;
		try
		{
			kXMLElement xmlPwInfo = this._service.GetPasswordPolicy(_devData.get_deviceId(), 
					this._appData.get_appID());
			
			if(xmlPwInfo!=null)
			{
				pi = PasswordInfo.SetPasswordInfo(xmlPwInfo.getChildren().firstElement());
				pi.setPolicyEnabled(true);
				pi.SavePasswordInfo();
			}
		}
		catch(Exception ex)
		{
			this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
		}
		return pi;
	}
	
	/**
	 * Starts a triggered sync on every application sync object, but only while a session exists.
	 * Failures are logged for each object.
	 */
	public void http_doAppSync(String triggerID)
	{
		if(login_IsAuthenticated() || login_IsLocalAuthenticated())
		{
			for(SyncObject so: _syncObjects.values())
			{
				if(so instanceof SyncObjectApplication)
				{
					try
					{
						((SyncObjectApplication) so).BeginSync(triggerID);
					}
					catch(Exception ex)
					{
						this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG,"Error at doAppSync: "+ex.toString(), StringHelpers.StacktraceToString(ex) );
					}
				}
			}
		}
	}
	
	public synchronized boolean http_HasNetwork()
	{
		return this._network_connected;
	}
	
	public aMobisService http_getService()
	{
		return this._service;
	}
	
	public Date http_getLastSuccessfulConnection()
	{
		return this._service.getLastSuccessfulConnection();
	}
	
	public Date http_getLastConnectionAttempt()
	{
		return this._service.getLastConnectionAttempt();
	}
	
	/**
	 * Copies the stored "System" property group into every sync object. Keys missing from the
	 * group are written as null, so only ConnectionLogin present leaves the password and the
	 * encryption password null.
	 */
	private void sync_GetSyncObjectSystemProperties()
	{
		try
		{
			if(this._userData.get_systemProperties()!=null && this._userData.get_systemProperties().containsKey("System"))
			{
			
				String connectionLogin = null;
				String connectionPassword = null;
				String encryptionPassword = null;
				
				
				Hashtable<String, String> systemProps = this._userData.get_systemProperties().get("System");
				
				if(systemProps.containsKey("ConnectionLogin"))
				{
					connectionLogin = systemProps.get("ConnectionLogin");
				}
				
				if(systemProps.containsKey("ConnectionPassword"))
				{
					connectionPassword = systemProps.get("ConnectionPassword");
				}
				
				if(systemProps.containsKey("EncryptionPassword"))
				{
					encryptionPassword = systemProps.get("EncryptionPassword");
				}
				
				if(_syncObjects != null && _syncObjects.size() > 0)
				{
					for(SyncObject so: _syncObjects.values())
					{
						so.set_connectionLogin(connectionLogin);
						so.set_connectionPassword(connectionPassword);
						so.set_encryptionPassword(encryptionPassword);
					}
				}
				this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG,
						"System Properties set!", TAG);
			}
			else
			{
				this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG,
						"No System Properties available!", TAG);
			}
	        
		}
		catch(Exception ex)
		{
			 this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Fatal, TAG,
				ex.toString(),
				StringHelpers.StacktraceToString(ex));
		}
	}
	
	/**
	 * The result is the MD5 of seed plus device GUID in UTF-8, as hex, so it stays the same for
	 * the same seed on the same device. If hashing throws, the concatenated text is returned
	 * unhashed.
	 */
	public String GenerateEncryptionPassword(final String seed)
	{
		String pw = seed+device_GetGuid();
		try
        {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(pw.getBytes("UTF-8"));
            pw = StringHelpers.ByteArrayToHexString(digest.digest());
        }
        catch(Exception ex)
        {
        	this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Fatal, TAG,
					"Error generating encryption key: "+ex.toString(),
					StringHelpers.StacktraceToString(ex));
        }
        return pw;
	}
	
	/**
	 * Sets the login and user id on every service sync object. A sync in progress is only logged
	 * and still gets the new values.
	 */
	private void sync_updateSyncUser(final String newLogin)
	{
		if(_syncObjects == null || _syncObjects.size()<=0)
		{
			return;// do not modify login.
		}
		
		for(SyncObject so: _syncObjects.values())
		{
			if(so instanceof SyncObjectService)
			{
				SyncObjectService s = (SyncObjectService)so;
				if(s.is_syncInProgress())
				{
					this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "Exception: sync in Progress!", TAG+".sync_updateSyncUser()");
				}
				s.set_login(newLogin);
				s.set_userId(_userData.get_userID());
				
				this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG,
						"Login set for SyncObjectService "+so.get_syncObjectName(), TAG);
			}
		}
	}
	
	/**
	 * Returns the first application sync object in configuration order, or null before config or
	 * when none is configured.
	 */
	public SyncObjectApplication sync_getSyncObject()
	{
		if(_syncObjects!=null)
		{
			for(SyncObject so: this._syncObjects.values())
			{
				if(so instanceof SyncObjectApplication)
				{
					return (SyncObjectApplication)so;
				}
			}
		}
		return null;
	}
	
	/**
	 * Code 4 in the SyncException marks that no application sync object exists to register the
	 * bean with.
	 */
	public void sync_RegisterBean(SyncBean bean) throws SyncException
	{
		SyncObjectApplication soa = sync_getSyncObject();
		if(soa==null)
		{
			throw new SyncException("SyncException: No Synchronizatin Objects initialized!", 4);
		}
		soa.RegisterBean(bean);
	}
	
	@Deprecated
	public SyncObjectApplication sync_getAppSyncBean()
	{
		return sync_getSyncObject();
	}
	
	/**
	 * Returns -1 both when no application sync object exists and when it has never synced.
	 */
	public long sync_GetLastSuccessfullSync()
	{
		SyncObjectApplication appBean = sync_getSyncObject();
		if(appBean!=null && appBean.get_lastSuccessfullSync()!=-1)
		{
			return appBean.get_lastSuccessfullSync();
		}
		return -1;
	}
	
	public long sync_GetLastSyncAttempt()
	{
		SyncObjectApplication appBean = sync_getSyncObject();
		if(appBean!=null && appBean.get_lastSyncAttempt()!=-1)
		{
			return appBean.get_lastSyncAttempt();
		}
		return -1;
	}
	
	public boolean sync_atLogin()
	{
		SyncObjectApplication appBean = sync_getSyncObject();
		if(appBean!=null)
		{
			return appBean.is_syncAtLogin();
		}
		return false;
	}
	
	@Deprecated
	public boolean sync_atLogout()
	{
		SyncObjectApplication appBean = sync_getSyncObject();
		if(appBean!=null)
		{
			return appBean.is_syncAtLogout();
		}
		return false;
	}
	
	/**
	 * This and the two checks below walk _syncObjects directly, so config must have created the
	 * map first.
	 */
	public boolean sync_IsInProgress()
	{
		for(SyncObject so: this._syncObjects.values())
		{
			if(so.is_syncInProgress()) return true;
		}
		return false;
	}
	
	public boolean sync_IsOutOfSync()
	{
		for(SyncObject so: this._syncObjects.values())
		{
			if(so.is_outOfSync()) return true;
		}
		return false;
	}
	
	
	public boolean sync_hasError()
	{
		for(SyncObject so: this._syncObjects.values())
		{
			if(so.is_syncError()) return true;
		}
		return false;
	}
	
	
	public boolean Mosys_IsMosysApp()
	{
		return _isMosysApp;
	}
	
	/**
	 * True only for a MOSYS app whose first non-contacts MOSYS object has left its init state.
	 * Almost every Mosys_ method below depends on this check.
	 */
	public boolean Mosys_Enabled()
	{
		if(_isMosysApp)
		{		
			SyncObjectMosys so = Mosys_getSyncObject();
			if(so!=null && !so.Is_InitState()) 
				return true;
		}
		return false;
	}
	
	public synchronized boolean Mosys_IsControllerRunning()
	{
		if(_isMosysApp)
		{		
			SyncObjectMosys so = Mosys_getSyncObject();
			if(so!=null && so.isMosysControllerRunning()) return true;
		}
		return false;
	}
	
	public void Mosys_SetFriendlyName(String friendlyName)
	{
		for(SyncObject so: _syncObjects.values())
		{
			if(so instanceof SyncObjectMosys)
			{
				((SyncObjectMosys) so).setFriendlyName(friendlyName);
			}
		}
	}
	
	public void Mosys_StartSync() throws MosysException
	{
		Mosys_StartSync(null);
	}
	
	/**
	 * Starts every MOSYS object, contacts included. The MosysException thrown here for "already
	 * running" or "not configured" is caught by the catch below and only logged, so callers never
	 * receive it.
	 */
	public void Mosys_StartSync(ArrayList<String> tables) throws MosysException
	{
		try
		{
			if(Mosys_Enabled())
			{
				if(!Mosys_SyncRunning())
				{
					for(SyncObject so: this._syncObjects.values())
					{
						if(so instanceof SyncObjectMosys)
						{
							try
							{
								((SyncObjectMosys) so).BeginSync(tables);
							}
							catch(Exception ex)
							{
								this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, "Error while starting mosys sync: "+ex.toString(), StringHelpers.StacktraceToString(ex));
							}
						}
					}
				}
				else
				{
					throw new MosysException("MOSYS SYNC ALREADY RUNNING!", MosysException.MosysErrorType.MOSYS_NO_ERROR);
				}
			}
			else
			{
				throw new MosysException("NO MOSYS CONFIG INITIALIZED!!", MosysException.MosysErrorType.MOSYS_CONFIG_ERROR);
			}
		}
		catch(Exception ex)
		{
			this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
		}
	}
	
	public boolean Mosys_SyncRunning()
	{
		if(Mosys_Enabled())
		{
			return Mosys_getSyncObject().is_syncInProgress();
		}
		return false;
	}
	
	public void Mosys_SetPendingSync()
	{
		try
		{
			if(Mosys_Enabled())
			{
				Mosys_getSyncObject().setPendingSync(true);
			}
		}
		catch(Exception ex)
		{
			this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, ex.getMessage(), StringHelpers.StacktraceToString(ex) );
		}
	}
	
	public boolean Mosys_CurrentSyncReInit()
	{
		if(Mosys_Enabled())
		{
			return Mosys_getSyncObject().isCurrentSyncReInit();
		}
		return false;
	}
	
	public boolean Mosys_CurrentSyncApplyingData()
	{
		if(Mosys_Enabled())
		{
			return Mosys_getSyncObject().isCurrentSyncApplyingData();
		}
		return false;
	}
	
	public boolean Mosys_SyncSuccessfull()
	{
		if(Mosys_Enabled())
		{
			return Mosys_getSyncObject().is_syncSuccessful();
		}
		return false;
	}
	
	public boolean Mosys_HasSyncError()
	{
		if(Mosys_Enabled())
		{
			return Mosys_getSyncObject().has_Sync_Error();
		}
		return false;
	}
	
	public String Mosys_GetSyncError()
	{
		if(Mosys_Enabled())
		{
			return Mosys_getSyncObject().get_syncErrorMessage();
		}
		return null;
	}
	
	public int Mosys_GetSyncErrorCode()
	{
		if(Mosys_Enabled())
		{
			return Mosys_getSyncObject().get_syncErrorCode();
		}
		return 0;
	}
	
	public String Mosys_GetSyncErrorCodeMessage()
	{
		if(Mosys_Enabled())
		{
			return Mosys_getSyncObject().GetSyncErrorCodeMessage();
		}
		return null;
	}
	
	public long Mosys_GetSyncLength()
	{
		if(Mosys_Enabled())
		{
			return Mosys_getSyncObject().get_lastSyncLength();
		}
		return -1;
	}
	
	/**
	 * Reads the "parkey" entry from the user's foreign keys, and returns null when the entry is
	 * absent.
	 */
	public String Mosys_GetParkey()
	{
		return this._userData.get_foreignKeys().get("parkey");
	}
	
	public long Mosys_getLastSyncAttempt()
	{
		if(Mosys_Enabled())
			return Mosys_getSyncObject().get_lastSyncAttempt();
		else
			return -1;
	}
	
	public long Mosys_getLastSuccessfulSync()
	{
		if(Mosys_Enabled())
			return Mosys_getSyncObject().get_lastSuccessfullSync();
		else
			return -1;
	}
	
	
	// Client database! 
	@Deprecated
	public int Mosys_ClientInserOrUpdateRow(String table, ContentValues data, String where, String[] objname, String guidColumn ) throws MosysException, Exception
	{
		return Mosys_ClientInsertOrUpdateRow( table, data, where, objname, guidColumn);
	}
	
	public int Mosys_ClientInsertOrUpdateRow(String table, ContentValues data, String where, String[] objname, String guidColumn ) throws MosysException, Exception
	{
		if(Mosys_Enabled())
			return Mosys_getSyncObject().getController().client_InsertOrUpdateRow(table, data, where, objname, guidColumn);
		else
			throw new MosysException("NO MOSYS CONFIG INITIALIZED!!", MosysException.MosysErrorType.MOSYS_CONFIG_ERROR);
	}
	
	public boolean Mosys_ClientDeleteRow(String table, String where) throws MosysException, Exception
	{
		if(Mosys_Enabled())
			return Mosys_getSyncObject().getController().client_DeleteRow(table, where);
		else
			throw new MosysException("NO MOSYS CONFIG INITIALIZED!!", MosysException.MosysErrorType.MOSYS_CONFIG_ERROR);
	}
	
	public int Mosys_CleanUpDatabases(long historyTimeinMs) throws MosysException
	{
		if(Mosys_Enabled())
			return Mosys_getSyncObject().cleanUpDatabases(historyTimeinMs);
		else
			throw new MosysException("NO MOSYS CONFIG INITIALIZED!!", MosysException.MosysErrorType.MOSYS_CONFIG_ERROR);
	}
	
	/**
	 * Contacts objects are skipped, so the Mosys_ facade always works on the first plain MOSYS
	 * object in configuration order.
	 */
	public SyncObjectMosys Mosys_getSyncObject()
	{
		if(_syncObjects!=null)
		{
			for(SyncObject so: this._syncObjects.values())
			{
				if(so instanceof SyncObjectMosys && !(so instanceof SyncObjectContacts))
				{
					return (SyncObjectMosys)so;
				}
			}
		}
		return null;
	}
	
	
	public boolean Mosys_isDirty()
	{
		if(Mosys_Enabled())
		{
			SyncObjectMosys so = this.Mosys_getSyncObject();
			if(so!=null) 
			{
				return so.isDirty();
			}
		}
		return false;
	}
	
	public boolean Mosys_isDirty(final String tableName)
	{
		if(Mosys_Enabled())
		{
			SyncObjectMosys so = this.Mosys_getSyncObject();
			if(so!=null) 
			{
				return so.isDirty(tableName);
			}
		}
		return false;
	}
	
	public List<String> Mosys_getDirtyTables()
	{
		if(Mosys_Enabled())
		{
			SyncObjectMosys so = this.Mosys_getSyncObject();
			if(so!=null) 
			{
				return so.getDirtyTables();
			}
		}
		return null;
	}
	
	
	public ApplicationData appData_getAD()
	{
		return this._appData;
	}
	
	public String appData_GetVersion()
	{
		return this._appData.getVersion();
	}
	
	public String appData_GetNewVersion()
	{
		return this._appData.getNewVersion();
	}
	
	public long appData_GetApplicationID()
	{
		return this._appData.get_appID();
	}
	
	public String appData_GetApplicationName()
	{
		return this._appData.get_name();
	}
	
	@Deprecated
	public String appData_GenerateGuid(String seed)
	{
		return new Guid(seed).ToString("D");
	}
	
	/**
	 * UUID.randomUUID returns a random type 4 UUID, so each call gives a new value.
	 */
	public String appData_GenerateGuid()
	{
		return UUID.randomUUID().toString();
	}
	
	public boolean appData_hasUpdate()
	{
		return this._appData.isHasUpdate();
	}
	
	public boolean appData_IsLoginNumeric()
	{
		return this._appData.isLoginNumeric();
	}
	
	public String appData_GetDefaultLocation()
	{
		return this._appData.get_defaultLocation();
	}
	
	public String appData_GetChargerURL()
	{
		return this._appData.get_charger();
	}
	
	public String appData_GetComponentsURL()
	{
		return this._appData.get_componentsUrl();
	}
	
	public String appData_GetAcraReportUrl()
	{
		return this._appData.get_acraReportUrl();
	} 
	
	/**
	 * Before _appLog exists, the message goes to logcat with a "CNI: " prefix and is buffered for
	 * later replay. The context is appended only when it is non-empty and differs from the tag.
	 */
	public void appLog_LogMessage(LogLevel logLevel, String tag, String message, String context) {
		appLog_LogMessage(logLevel, tag, message, context, null);
	}

	public void appLog_LogMessage(LogLevel logLevel, String tag, String message, String context, String details) {
		try {
			if (_appLog != null) {
				_appLog.LogMessage(logLevel, tag, message, context, details);
			} else {
				String msg = "CNI: " + message;
				if (context != null && !context.equals("") && !context.equals(tag)) 
					msg += "\r\n" + context; 
				Log.e(tag, msg); 
				_pendingAppLogs.add(new AppLogEntry(logLevel, tag, message, context, details)); 
			}
		} catch (Exception ex) {
 			Log.e(TAG, ex.toString(), ex); 
		}
	}
	
	/**
	 * Does nothing when ex is null.
	 */
	public void appLog_LogMessage(LogLevel logLevel, String tag, Exception ex, String context) {
		try {
			if (ex != null) 
				appLog_LogMessage(logLevel, tag, ex.toString(), StringHelpers.StacktraceToString(ex), context);
		} catch (Exception exp) {
 			Log.e(TAG, exp.toString(), exp); 
		}
	}
	
	public void appLog_LogMessage(LogLevel logLevel, String tag, String message, Exception ex, String context) {
		try {
			appLog_LogMessage(logLevel, tag, message, StringHelpers.StacktraceToString(ex), context);
		} catch (Exception exp) {
 			Log.e(TAG, exp.toString(), exp); 
		}
	}
	
	/**
	 * Logs the given message with the internal logging. 
	 */
	static public void logMessageInternal(LogLevelInternal logLevel, String tag, String message, String context) {
		// Lets code without a reference to the controller log through the singleton. When no
		// instance exists, get() throws and only logcat receives the error.
		try {
			Controller.get().appLog_LogMessageInternal(logLevel, tag, message, context, null);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}
	
	/**
	 * Logs the given message with the internal logging. 
	 */
	static public void logMessageInternal(LogLevelInternal logLevel, String tag, String message, String context, String details) {
		try {
			Controller.get().appLog_LogMessageInternal(logLevel, tag, message, context, details);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	/**
	 * Logs the given message with the internal logging. 
	 */
	public void appLog_LogMessageInternal(LogLevelInternal logLevel, String tag, String message, String context) {
		appLog_LogMessageInternal(logLevel, tag, message, context, null); 
	}

	/**
	 * Logs the given message with the internal logging. 
	 */
	public void appLog_LogMessageInternal(LogLevelInternal logLevel, String tag, String message, String context, String details) {
		// Mirrors appLog_LogMessage for internal levels, and buffered entries keep their internal
		// flag so the replay picks the right LogMessage overload.
		try {
			if (_appLog != null) {
				_appLog.LogMessage(logLevel, tag, message, context, details);
			} else {
				String msg = "CNI: " + message;
				if (context != null && !context.equals("") && !context.equals(tag)) 
					msg += "\r\n" + context; 
				Log.e(tag, msg);
				_pendingAppLogs.add(new AppLogEntry(logLevel, tag, message, context, details)); 
			}
		} catch (Exception ex) {
 			Log.e(TAG, ex.toString(), ex); 
		}
	}

	/**
	 * Replays buffered entries in their original order with their original level kind, then
	 * empties the buffer. Does nothing while _appLog is null, so the entries wait for a later
	 * call.
	 */
	protected void appLog_StorePendingLogs() {
		try {
			if (_appLog != null) {
				// Store persisted application log messages
				for (AppLogEntry entry : _pendingAppLogs) {
					if (entry.isInternal()) {
						_appLog.LogMessage(entry.getLogLevelInternal(), entry.getTag(), entry.getMessage(), entry.getContext(), entry.getDetails()); 
					} else {
						_appLog.LogMessage(entry.getLogLevel(), entry.getTag(), entry.getMessage(), entry.getContext(), entry.getDetails()); 
					}
				}
				_pendingAppLogs.clear(); 
			}
		} catch (Exception ex) {
 			Log.e(TAG, ex.toString(), ex); 
		}
	}

	
	/**
	 * Submit application log to the aMobis Server.
	 */
	public void appLog_SubmitApplicationLog() {
		if (_appLog != null) {
			_appLog.SubmitApplicationLogAsync(false);
		}
	}

	/**
	 * Set the associated username once available.
	 */
	public void appLog_SetUsername(String username) {
		try {
			if (_appLog != null) {
				_appLog.SetUsername(username); 
			}
		} catch (Exception ex) {
 			Log.e(TAG, ex.toString(), ex); 
		}
	}

	/**
	 * Sets the min log level for the application after initial startup.
	 */
	public void appLog_SetMinLogLevelApplication(LogLevel minLogLevel) {
		// A non-null level is applied and stored as its ordinal under "loglevel", which config
		// restores on the next start. Null goes back to the configured default and deletes the
		// stored value.
		try {
			// Application logging
			if (_appLog != null) {
				if (minLogLevel != null) {
					_appLog.set_minLogLevel(minLogLevel);
				} else {
					_appLog.resetMinLogLevel();
				}
			}

			// Persist setting
			if (minLogLevel != null) {
				_mobisDB.insertIntoConfig("loglevel", String.valueOf(minLogLevel.ordinal())); 
			} else {
				_mobisDB.deleteFromConfig("loglevel");
			}
		} catch (Exception ex) {
 			Log.e(TAG, ex.toString(), ex); 
		}
	}

	/**
	 * Sets the min log level for Mobis, that's used for desired circumstances after initial Mobis
	 * startup.
	 */
	public void appLog_SetMinLogLevelMobis(LogLevelInternal logLevelMobis) {
		// Same as the application level but stored under "loglevelinternal" and applied to
		// internal logging.
		try {
			
			// Application logging
			if (_appLog != null) {
				if (logLevelMobis != null) {
					_appLog.set_minInternalLogLevel(logLevelMobis); 
				} else {
					_appLog.resetMinInternalLogLevel();
				}
			}
			
			// Persist setting
			if (logLevelMobis != null) {
				_mobisDB.insertIntoConfig("loglevelinternal", String.valueOf(logLevelMobis.ordinal())); 
			} else {
				_mobisDB.deleteFromConfig("loglevelinternal");
			}
		} catch (Exception ex) {
 			Log.e(TAG, ex.toString(), ex); 
		}
	}


	
	
	public DeviceData device_getDD() {
		return _devData;
	}

	public String device_GetGuid() {
		return _devData.get_deviceId();
	}

	public String device_GetEncoding() {
		return _service.get_encoding();
	}

	/**
	 * Synchronized so readers see the value device_SetDelta last wrote under the same lock.
	 */
	public synchronized long device_GetDelta() {
		return _serverDelta;
	}

	/**
	 * Shifts the server time by the timezone difference DateHelpers reports for that instant, sets
	 * the clock to it, and keeps and persists the delta the clock returns. A failed write is
	 * logged, and the in-memory delta still applies.
	 */
	public void device_SetDelta(Date serverTime) {
		synchronized (this) {
			long servertimeMillis = serverTime.getTime();
			long clientTimezoneDiff = DateHelpers.get_TimeZoneDiffOfDate(servertimeMillis);

			serverTime = new Date(servertimeMillis + clientTimezoneDiff);
			synchronized (this) {
				_serverDelta = _clock.setCurrentTime(serverTime.getTime());
				try {
					_mobisDB.insertIntoConfig("delta", "" + _serverDelta);
				} catch (DBException e) {
					appLog_LogMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
				}
			}
		}
	}

	public void device_MovePrivateDataToSd() throws FileNotFoundException, IOException {
		// application data directory
		File sdDataOld = this.getFilesDir().getParentFile();

		// private data files
		File[] dataFiles = getFilesDir().listFiles();

		// database files
		File[] databaseFiles = new File(sdDataOld, "databases").listFiles();

		// backup directory on external storage
		File sdDataNew = Environment.getExternalStorageDirectory();

		// Copies files and databases; nothing is moved or deleted from private storage. For
		// example, app 15 with version code 42 writes to data_backup_15_42 on external storage.
		String bkPath = "data_backup_" + _appData.get_appID() + "_" + _appData.getVersionCode();
		File sdBackup = new File(sdDataNew, bkPath);
		if (!sdBackup.exists()) {
			sdBackup.mkdir();
		}

		File dataPath = new File(sdBackup, "files");
		if (!dataPath.exists()) {
			dataPath.mkdir();
		}

		File databasePath = new File(sdBackup, "databases");
		if (!databasePath.exists()) {
			databasePath.mkdir();
		}

		// Only plain files are copied; subdirectories are skipped. An existing copy is deleted
		// first, and a failure is logged for that file only.
		for (File dataFile : dataFiles) {
			if (dataFile.isFile()) {
				try {
					File toFile = new File(dataPath, dataFile.getName());
					if (toFile.exists())
						toFile.delete();
					FileHelpers.copy(dataFile, toFile);
				} catch (Exception ex) {
					Log.w(TAG, "Problem moving file to sd.", ex);
				}
			}
		}

		for (File dataFile : databaseFiles) {
			if (dataFile.isFile()) {
				try {
					File toFile = new File(databasePath, dataFile.getName());
					if (toFile.exists())
						toFile.delete();
					FileHelpers.copy(dataFile, toFile);
				} catch (Exception ex) {
					Log.w(TAG, "Problem moving database to sd.", ex);
				}
			}
		}

	}

	/**
	 * Deletes the private data files and the databases in the app's data directory, used when the
	 * server orders a device reset.
	 */
	public void device_DeletePrivateData() {
		// application data directory
		File sdDataOld = this.getFilesDir().getParentFile();

		// private data files
		File[] dataFiles = getFilesDir().listFiles();

		// database files
		File[] databaseFiles = new File(sdDataOld, "databases").listFiles();

		// delete all private data files
		for (File dataFile : dataFiles) {
			try {
				if (dataFile.exists()) {
					appLog_LogMessageInternal(LogLevelInternal.Warn, TAG, "Delete file " + dataFile.getName(), "Controller.device_DeletePrivateData");
					dataFile.delete();
				}
			} catch (Exception ex) {
				appLog_LogMessageInternal(LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
			}
		}
		// delete all database files
		for (File databaseFile : databaseFiles) {
			try {
				// Keep the current log database.
				if (databaseFile.exists() && ! databaseFile.getName().contains(_appLog.get_logFilename())) { 
					appLog_LogMessageInternal(LogLevelInternal.Warn, TAG, "Delete database " + databaseFile.getName(), "Controller.device_DeletePrivateData");
					databaseFile.delete();
				}
			} catch (Exception ex) {
				appLog_LogMessageInternal(LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
			}
		}
	}

	public String device_GetTimeZone() {
		return _devData.get_timeZone();
	}

	/**
	 * Determines the device info regarding the currently used network.
	 */
	public CellInfo device_GetCurrentCell() {
		// Returns null when no cell location is available. Cell id and LAC are filled only for GSM
		// cells, and MCC and MNC come from the operator string.
		CellInfo result = null;
		try {

			TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			CellLocation cellLocation = telephonyManager.getCellLocation();
			if (cellLocation == null) {
				return null;
			}

			result = new CellInfo();

			if (cellLocation instanceof GsmCellLocation) {
				GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
				result.set_cellId(gsmCellLocation.getCid());
				result.set_lac(gsmCellLocation.getLac());
			}

			String networkOperator = telephonyManager.getNetworkOperator();

			String mccStr = "0"; 
			String mncStr = "0"; 
			if (networkOperator != null) {
				try {
					// The first three characters are the MCC and the rest the MNC: "12345" gives
					// 123 and 45. A shorter string makes substring throw, and both stay "0".
					mccStr = networkOperator.substring(0, 3);
					mncStr = networkOperator.substring(3); 
				} catch (Exception e) { }
			}
			result.set_mcc(Integer.parseInt(mccStr));
			result.set_mnc(Integer.parseInt(mncStr));

		} catch (Exception e) {
			// error getting MCC, MNC
			// keep mcc, mnc to 0
			appLog_LogMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		}
		return result;
	}
	
	public ApnInfoCheckResult device_CheckApn() {
		
		ApnInfo currApnSettings = ApnInfo.getCurrentApn();
		boolean currApnSettingsOk = true; 
		// Compare current APN settings to the required ones, if any.
		
		if (_apnRequiredSettings != null) {
			// Name, user and password must all match without regard to case, and each result is
			// combined with the previous one, so one mismatch makes the whole check fail.
			boolean apnOk = StringHelpers.EqualsIgnoreCase(currApnSettings.get_apnName(), _apnRequiredSettings.get_apnName());
			boolean userOk = StringHelpers.EqualsIgnoreCase(currApnSettings.get_apnUser(), _apnRequiredSettings.get_apnUser());
			userOk = userOk && apnOk; 
			boolean pwOk = StringHelpers.EqualsIgnoreCase(currApnSettings.get_apnPassword(), _apnRequiredSettings.get_apnPassword());
			pwOk = pwOk && userOk; 
	
			currApnSettingsOk = pwOk; 
		}
		
		ApnInfoCheckResult result = new ApnInfoCheckResult(currApnSettingsOk, _apnRequiredSettings, currApnSettings); 
		return result; 
	}
	
	/**
	 * Builds up to three entries: RAM, internal storage and mounted external storage. Each is read
	 * in its own try, so a failure drops only that entry.
	 */
	public ArrayList<MemoryInformation> device_GetMemoryInfo() {
		ArrayList<MemoryInformation> result = new ArrayList<MemoryInformation>();
		try {
			// Determine physical RAM size 
			long availableRamSize = 0L; 
			BufferedReader reader = null;
			Process process = null;
			try {
				// Reads MemTotal from /proc/meminfo. A value in kB is divided by 1024: "3882560
				// kB" gives 3791 MB. Without a kB unit the raw number is used.
				process = Runtime.getRuntime().exec("cat /proc/meminfo");
				reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line = reader.readLine();
				while (line != null) {
					String[] res = line.split(":"); 
					if (res != null && res.length >= 2) {
						if (res[0].toUpperCase().equals("MEMTOTAL")) {
							String memtotalValue = res[1]; 
							long factor = 1; 
							if (memtotalValue.toUpperCase().contains("KB")) {
								factor = 1024L; 
							}
							String sizeStr = memtotalValue.replaceAll("[a-zA-Z]", "");
							sizeStr = sizeStr.trim(); 
							availableRamSize = Long.parseLong(sizeStr) / factor;
							break; 
						}
					}
					line = reader.readLine();
				} 
			} finally {
				if (process != null) {
					process.destroy();
				}
				if (reader != null) {
					reader.close();
				}
			}
	
			// Determine memory load and available memory size 
			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			// availMem is in bytes, and integer division by 1048576 gives whole megabytes:
			// 536870912 becomes 512.
			long availableMegs = memoryInfo.availMem / 1048576L;
			
			MemoryInformation mi = new MemoryInformation(MemoryType.MainMemory); 
			mi.set_freeMemory(availableMegs); 
			mi.set_totalMemory(availableRamSize); 
			result.add(mi);
			appLog_LogMessageInternal(LogLevelInternal.Info, TAG, "RAM available: "+ availableMegs +" MB  of  "+ availableRamSize +" MB", "device_GetMemoryInfo()");

		} catch (Exception ex) {
			appLog_LogMessageInternal(LogLevelInternal.Error, TAG, "Error determining RAM info: " + ex.toString(), StringHelpers.StacktraceToString(ex));
		}
		try {
			// Internal file/storage memory size
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize2 = stat.getBlockSize();
			long availableBlocks2 = stat.getAvailableBlocks();
			long totalBlocks2 = stat.getBlockCount();

			// Block count times block size gives bytes, then whole megabytes: 1000 blocks of 4096
			// bytes are 4096000 bytes, which is 3 MB after truncation.
			long availableBytes2 = availableBlocks2*blockSize2;
			long totalBytes2 = totalBlocks2*blockSize2;
			long availableMb = availableBytes2 / 1048576L;
			long totalMb = totalBytes2 / 1048576L;

			MemoryInformation mi = new MemoryInformation(MemoryType.InternalStorage); 
			mi.set_freeMemory(availableMb); 
			mi.set_totalMemory(totalMb); 
			result.add(mi);
			appLog_LogMessageInternal(LogLevelInternal.Info, TAG, "Internal storage memory available: "+ availableMb +" MB  of  "+ totalMb +" MB", "device_GetMemoryInfo()");

		} catch (Exception ex) {
			appLog_LogMessageInternal(LogLevelInternal.Error, TAG, "Error determining internal storage memory info: " + ex.toString(), StringHelpers.StacktraceToString(ex));
		}
		try {
			// External storage memory size
			String state = Environment.getExternalStorageState();
			
			// External storage is measured only when it is mounted, read-only or not. Otherwise
			// the result has no external entry.
			if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				File path = Environment.getExternalStorageDirectory();
				StatFs stat = new StatFs(path.getAbsolutePath());
				
				long blockSize2 = stat.getBlockSize();
				long availableBlocks2 = stat.getAvailableBlocks();
				long totalBlocks2 = stat.getBlockCount();
	
				long availableBytes2 = availableBlocks2*blockSize2;
				long totalBytes2 = totalBlocks2*blockSize2;
				long availableMb = availableBytes2 / 1048576L;
				long totalMb = totalBytes2 / 1048576L;
				
				MemoryInformation mi = new MemoryInformation(MemoryType.ExternalStorage); 
				mi.set_freeMemory(availableMb); 
				mi.set_totalMemory(totalMb); 
				result.add(mi);
				appLog_LogMessageInternal(LogLevelInternal.Info, TAG, "External storage memory available: "+ availableMb +" MB  of  "+ totalMb +" MB", "device_GetMemoryInfo()");
			}
		} catch (Exception ex) {
			appLog_LogMessageInternal(LogLevelInternal.Error, TAG, "Error determining external storage memory info: " + ex.toString(), StringHelpers.StacktraceToString(ex));
		}

		return result;
	}

	public int device_getBatteryLevel() {
		return _batteryLevel;
	}

	/**
	 * Sends the battery level, memory load and memory summary, plus cell data when requested. Cell
	 * fields stay 0 when not requested or unavailable, and the reply goes to
	 * StatusInformationCallBack.
	 */
	public void device_SendStatusInformation(boolean determineCellinfo) {
		try {
			// Get battery level  
			int batteryLevel = 0;
			batteryLevel = _batteryLevel;
						
			// Get memory info
			ArrayList<MemoryInformation> memInfoArr = device_GetMemoryInfo();
			
			int ramMemoryLoad = 0; 
			AdditionalDeviceInfos additionalDeviceInfos = new AdditionalDeviceInfos();
			for (MemoryInformation mi : memInfoArr) {
				if (mi.get_memoryType() == MemoryType.MainMemory) {
					ramMemoryLoad = mi.get_memoryLoad(); 
					additionalDeviceInfos.AddInfo(mi.get_memoryType().toString(), "RAM", mi.get_freeMemory() + " MB free of total " + mi.get_totalMemory());	
				} else if (mi.get_memoryType() == MemoryType.InternalStorage) {
					additionalDeviceInfos.AddInfo(mi.get_memoryType().toString(), "Internal Storage", mi.get_freeMemory() + " MB free of total " + mi.get_totalMemory());
				} else if (mi.get_memoryType() == MemoryType.ExternalStorage) {
					additionalDeviceInfos.AddInfo(mi.get_memoryType().toString(), "External Storage", mi.get_freeMemory() + " MB free of total " + mi.get_totalMemory());
				}
			}
			
			CellInfo cellInfo = null; 
			int lac = 0;
			int cellId = 0;
			int mobileCountryCode = 0;
			int mobileNetworkCode = 0;

			if (determineCellinfo) {
				cellInfo = device_GetCurrentCell();
				if (cellInfo != null) {
					cellId = cellInfo.get_cellId();
					lac = cellInfo.get_lac();
					mobileCountryCode = cellInfo.get_mcc();
					mobileNetworkCode = cellInfo.get_mnc();
				}
			}
			
			_service.StatusInformationAsync(this, device_GetGuid(), cellId, lac, mobileCountryCode, mobileNetworkCode, batteryLevel,
					ramMemoryLoad, additionalDeviceInfos.CreateXml());

			
		} catch (Exception ex) {
			appLog_LogMessageInternal(LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
		}
	}

	
	public void device_SendFileStats() {
		try {
			// Determine main store file infos
			DirectoryHelper directoryHelper = new DirectoryHelper();
			ArrayList<File> files = directoryHelper.ScanApplicationDirectory();
			
			// Get memory info
			ArrayList<MemoryInformation> memInfoArr = device_GetMemoryInfo();
			
			RequestFileStats req = new RequestFileStats();
			for (MemoryInformation mi : memInfoArr) {
				if (mi.get_memoryType() == MemoryType.InternalStorage) {
					// Megabytes go back to bytes by multiplying by 1048576, so the reported sizes
					// are whole-megabyte values: 3 MB is sent as 3145728.
					req.setInternalStorageTotalBytes(mi.get_totalMemory() * 1024L * 1024L);
					req.setInternalStorageFreeBytes(mi.get_freeMemory() * 1024L * 1024L);
					req.setInternalPath(Environment.getDataDirectory().getAbsolutePath().toString());					
				} else if (mi.get_memoryType() == MemoryType.ExternalStorage) {
					req.setExternalStorageTotalBytes(mi.get_totalMemory() * 1024L * 1024L);
					req.setExternalStorageFreeBytes(mi.get_freeMemory() * 1024L * 1024L);
					req.setExternalPath(Environment.getExternalStorageDirectory().getAbsolutePath().toString());					
				}
			}
			
			ArrayList<RequestFileInfo> reqFiles = new ArrayList<RequestFileInfo>(); 
			// Each scanned file reports its absolute path, length and last-modified time. An empty
			// or null scan sends an empty list.
			if (files != null && !files.isEmpty()) {
				for (File file : files) {
					RequestFileInfo reqFile = new RequestFileInfo();
					reqFile.setPath(file.getAbsolutePath().toString());
					reqFile.setSizeBytes(file.length());
					Date lastModifed = new Date(file.lastModified());
					reqFile.setLastModified(lastModifed);
			        reqFiles.add(reqFile);
				}
			}
			req.setFiles(reqFiles);
			
			_service.FileStatsAsync(this, device_GetGuid(), appData_GetApplicationID(), req);
		} catch (Exception ex) {
			appLog_LogMessageInternal(LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
		}
	}

	
	
	public void device_RequestCommands() {
		try {
			// The commands come back in GetDeviceCommandsCallBack, which runs or delays them.
			_service.GetDeviceCommandsAsync(this, device_GetGuid(), appData_GetApplicationID());
		} catch (Exception ex) {
			appLog_LogMessageInternal(LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
		}
	}


	public boolean device_isRooted()
	{
		return RootInfo.isRooted();
	}
	
	
	public void login_CheckSession() throws SessionException {
		// Either server or local authentication counts as a session.
		if ((!_authenticated && !_localAuthenticated))
			throw new SessionException(
					"User is not authenticated! Use login function to authenticate user!");

	}

	
	
	/**
	 * Returns true, if userData was initialized from server at least once. This means, that projectPropertyList ist already loaded. 
	 * @return
	 */
	public boolean login_hasUserData() {
		return this._userData._isInitialized;
		
	}
	
	
	/**
	 * Gets a value indicating whether user is authenticated on server.
	 * 
	 * @return true, if is logged in
	 */
	public boolean login_IsAuthenticated() {
		return _authenticated;
	}


	 /**
	 * Gets a value indicating whether offline user data are valid and offline login is possible
	 * 
	 * @return true, if is logged in
	 */
	public boolean login_IsLocalAuthenticated() {
		return _localAuthenticated;
	}
	
	 /**
	 * Sets the user authenticated.
	 * 
	 * @param value
	 *            the new authenticated
	 */
	protected void login_SetAuthenticated(boolean value) {
		// Records the global login time only when the flag is set to true.
		_authenticated = value;
		if (value)
			this._userData
					.setLastGlobalLoginSuccess(new Date(clock_getCurrentTimeMillis()));

	}

	public boolean login_IsLoginAttempt()
	{
		return _isLoginAttempt;
	}


	public Date login_GetLastLocalLoginSuccess()
	{
		return _userData.getLastLocalLoginSuccess();
	}



	public Date login_GetLastGlobalLoginSuccess()
	{
		return _userData.getLastGlobalLoginSuccess();
	}


    public UserData userData_getUD()
	{
		return this._userData;
	}



	/**
	 * Get Hashtable of Foreign Keys ("Parkey")
	 * @return
	 */
	public Hashtable<String, String> userData_GetForeignKeys() {
		return this._userData.get_foreignKeys();
	}


	/**
	 * Gets the last login
	 * @return
	 */
	public String userDat_GetLastLogin()
	{
		// Returns an empty string instead of null when no login is stored.
		if ((_userData == null) || (_userData.get_login() == null ))
		{
			return "";
		}
		else
		{
			return _userData.get_login();
		}
	}



	/**
	 * Returns true, if userData have complete public userData Project Properties. 
	 * @return
	 */

	public boolean userData_ProjectPropertiesAvailable() {
		return this._userData.publicPropertiesAvailable();
	}


	/**
	 * Checks if GPS function is enabled.
	 * 
	 * @return true, if GPS is enabled
	 */
	public boolean GPS_isEnabled() {
		return _gpsEnabled;
	}

	/**
	 * Checks if GPS - Device is listening.
	 * 
	 * @return true, if is listening
	 */
	public boolean GPS_isListening() {

		// Returns false instead of throwing when GPS is off, the GPS object is missing, or its
		// handler has not been created yet.
		if (!GPS_isEnabled() || GPS_getSyncObject() == null)
			return false;

		else if (GPS_getSyncObject().get_GPSHandler() == null) return false;
		
		else
			return GPS_getSyncObject().get_GPSHandler().isListening();
		

	}

	/**
	 * Checks if a valid GPS - Position is available.
	 * 
	 * @return true, if is valid
	 */
	public boolean GPS_isValid() {

		if (!GPS_isEnabled() || GPS_getSyncObject() == null)
			return false;

		else if (GPS_getSyncObject().get_GPSHandler() == null) return false;
		

		else

			return GPS_getSyncObject().get_GPSHandler().isValid();

	}

	
	/**
	 * Checks if GPS - activity is currently sent through the sync-method.
	 * 
	 * @return true, if is active
	 */
	public boolean GPS_isActive() {

		if (!GPS_isEnabled() || GPS_getSyncObject() == null)
			return false;

		else if (GPS_getSyncObject().get_GPSHandler() == null) return false;
		
		else

			return GPS_getSyncObject().get_GPSHandler().isActive();

	}

	
	
	/**
	 * Start listening the GPS service.
	 * 
	 * @throws GPSException
	 *             the gps exception
	 */
	public void GPS_startListening() throws GPSException {

		if (!GPS_isEnabled()) {
			throw new GPSException("No GPS Tracking for this App!");
		}
		SyncObjectGps gpsSync = this.GPS_getSyncObject();
		// Starts only when the user is server-authenticated or offline tracking is configured, and
		// only when no handler exists yet or it is not listening, so repeated calls do not restart
		// tracking.
		if (gpsSync !=null && (this._authenticated || gpsSync.is_OfflineTracking())) {
			//Start GPS, if never is was started and User is logged in or offline tracking is enabled
			if (gpsSync != null && (gpsSync.get_GPSHandler()==null || (!gpsSync.get_GPSHandler().isListening())))
			{
				gpsSync.start_GPSListening();					
			}
		} else {
			throw new GPSException("No Offline Tracking supported!");
		}

	}

	/**
	 * Stop listening the GPS service.
	 * 
	 * @throws GPSException
	 *             the gps exception
	 */
	public void GPS_stopListening() throws GPSException {

		SyncObjectGps gpsSync = this.GPS_getSyncObject();
		if (!GPS_isEnabled() || gpsSync == null) {
			throw new GPSException("No GPS Tracking for this App!");
		}

		// Expects the GPS handler to exist. Reset and Logout first check GPS_isListening, which
		// also checks the handler.
		if (gpsSync.get_GPSHandler().isListening()) {
			gpsSync.stop_GPSListening();
		}
	}

	
	/**
	 * Perform a Synchronisation of collected GPS - data.
	 * 
	 * @throws GPSException
	 * @throws SyncException
	 *             the sync object exception
	 */
	public void GPS_Sync() throws GPSException, SyncException {

		if (!GPS_isEnabled() || GPS_getSyncObject() == null) {
			throw new GPSException("No GPS Tracking for this App!");
		} else {
			GPS_getSyncObject().BeginSync();
		}
	}

	
	/**
	 * Is non continous GPS Tracking active.
	 * 
	 * @throws GPSException
	 * @return boolean
	 */	
	public boolean GPS_isSwitchMode() throws GPSException
	{
		if (!GPS_isEnabled() || GPS_getSyncObject() == null) {
			throw new GPSException("No GPS Tracking for this App!");
		} else {
			return GPS_getSyncObject().isSwitchMode();}
	}
	
	
	/**
	 * Is User disallowed to switch off / on GPS by triggers of the device.
	 * If true, switching GPS-deviceservice on and off is not allowed.
	 * 
	 * @throws GPSException
	 * @return boolean
	 */	
	public boolean GPS_is_User_Denied_Gps() throws GPSException
	{
		if (!GPS_isEnabled() || GPS_getSyncObject() == null) {
			throw new GPSException("No GPS Tracking for this App!");
		} else {
			return GPS_getSyncObject().get_User_Denied_GPS();
		}
	}
	

	/**
	 * Gets the current location determined from GPS - receiver.
	 * 
	 * @return the current location if able to, else null
	 */
	public Location GPS_getCurrentLocation() {

		// Null unless GPS is enabled and the handler reports a valid fix, so a stale location is
		// never returned here.
		if (!GPS_isEnabled() || GPS_getSyncObject() == null
				|| GPS_getSyncObject().get_GPSHandler() == null
				|| !GPS_getSyncObject().get_GPSHandler().isValid())
			return null;

		else
			return GPS_getSyncObject().get_GPSHandler().getCurrentLocation();
	}

	/**
	 * Gets the last valid location determined from GPS - receiver.
	 * 
	 * @return the last valid location if any, else null
	 */
	public Location GPS_getLastValidLocation() {

		if (!GPS_isEnabled() || GPS_getSyncObject() == null
				|| GPS_getSyncObject().get_GPSHandler() == null
				|| !GPS_getSyncObject().get_GPSHandler().isValid())
			return null;

		else
			return GPS_getSyncObject().get_GPSHandler().getLastValidLocation();
	}
	
	
	
	/**
	 * Retrieves the number of non - synced local records of GPS - Location.
	 * 
	 * @return the number of local records
	 * @throws GPSException
	 *             the gps exception
	 */
	public int GPS_getNumberOfLocalRecords() throws GPSException {

		try {
			// getGpsDB looks up the handler under the GPS object's name, and database errors are
			// rethrown as GPSException.
			return getGpsDB().getRowCount();

		} catch (DBException dbe) {
			throw new GPSException("Error on getting rowcount of Gpstable: "
					+ dbe.getMessage());
		}
	}

	/**
	 * Returns true, if last sync of GPS - Points has error.
	 * 
	 * @return
	 * @throws GPSException
	 */

	public boolean GPS_hasSyncError() throws GPSException {
		if (!GPS_isEnabled() || GPS_getSyncObject() == null) {
			return false;

		} else {
			return GPS_getSyncObject().isGPS_sync_Exception();
		}

	}

	
	
	/**
	 * Returns the text of last sync error of GPS - Points.
	 * Only usable, if GPS_hasSyncError() returned true;
	 * @return
	 * @throws GPSException
	 */

	public String GPS_getSyncError() throws GPSException {
		if (!GPS_isEnabled() || GPS_getSyncObject() == null) {
			return null;

		} else {
			return GPS_getSyncObject().getGPS_sync_Exception();
		}

	}

	
	/**
	 * Gets the sync object reference for GPS.
	 * 
	 * @return the sync object
	 */
	private SyncObjectGps GPS_getSyncObject() {

		// Returns the first GPS object in configuration order. Skipped entirely while _gpsEnabled
		// is false.
		if (_gpsEnabled) {
			for (SyncObject syncObj : _syncObjects.values()) {

				if (syncObj instanceof SyncObjectGps) {
					return (SyncObjectGps) syncObj;
				}
			}
		}
		return null;
	}



	/**
	 * Gets a values, if autoLogin is requested in device settings. If true, application should make an automatic login
	 */
	public boolean Push_IsAutoLogin()
	{
		return _autoLogin;
	}
	
	
	public PushClient Push_GetClient()
	{
		return _client;
	}
	
	public void Push_Disconnect()
	{
		//Disconnect Push Client - Does not wait for disconnect done!
		if (_client != null)
		{
			// Starts the disconnect and returns without waiting for it to finish.
			_client.disconnectAsync();
		}
	}
	
	
	/**
	 * Is Push enabled
	 * @return
	 */
	public boolean Push_Enabled()
	{
		return _client != null;
	}


	  /**
	   * Get connect Error of Push Client
	   * 
	   * @return
	   */
	public boolean Push_ConnectError()
	{
		if (Push_Enabled())
			return _client.hasConnectError();
		else
			return false;
		
	}

	
	public Date Push_GetConnectionTime()
	{
		// This and Push_GetLastMessageTime read the client directly, so callers must check
		// Push_Enabled first.
		return _client.get_connectedAt();
		
	}
	
	
	public Date Push_GetLastMessageTime()
	{
		return _client.get_lastMessageTime();
		
	}
	

	
	/**
	 * Get Push Client. 
	 */
	public PushClient Push_getPushClient()
	{
		return _client;
	}

	
	/**
	 * Sends a TypeMessage to get Active Connections
	 */
	public void Push_getConnectionListAsync()
	{
		try
		{
			if (_client != null)
				_client.sendGetConnectionListAsync();
			
		}
		 catch (Exception e) {
			this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		}
		 
	}
	
	
	  /** Sends a TypeMessage to get a list of all users
	   */
	public void Push_getUserListAsync()
	{
		try
		{
			if (_client != null)
				_client.sendGetUserListAsync();
		}
		 catch (Exception e) {
			 this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		  }
	}
	
	
	  /** Sends a TypeMessage to get active user connections and updates if user connects
	   */
	public void Push_getConnectionListWithUpdatesAsync()
	{
		try
		{
			if (_client != null)
				_client.sendGetConnectionListWithUpdatesAsync();
		}
		 catch (Exception e) {
			 this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		  }
	}
	
	 /**
	   * Sends a TypeMessage to get the portfolio
	   */
	public void Push_getPortfolioAsync()
	{
		try
		{
			if (_client != null)
				_client.sendGetPortfolioAsync();
			
		}
		 catch (Exception e) {
			 this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));  
		  }
	}
	
	
	
	/**
	   * Registers a PushMessage Handler
	   * 
	   * @param pushMessageInfo
	   *            the handler to register
	   */
	public void Push_RegisterPushMessageInfo(IPushMessageInfo pushMessageInfo)
	{
		if (_client != null)
			_client.RegisterPushMessageInfo(pushMessageInfo);  	
		
	}
	
	
	/**
	 * DeRegisters a PushMessage Handler
	 * 
	 * @param pushMessageInfo
	 */
	public void Push_DeregisterPushMessageInfo(IPushMessageInfo pushMessageInfo)
	{
		if (_client != null)
			_client.DeregisterPushMessageInfo(pushMessageInfo); 		
	}
	
	
	 /**
	 * Sends a PushMessage
	 * 
	 * @param pushMessage
	 *            the push message
	 * @throws PushException
	 *             the push exception
	 */

	public void Push_SendMessage (String login, PushMessage pushMessage) throws PushException 
	{
		SendMessage(login, pushMessage);
	}
	
	

	public void SendMessage (String login, PushMessage pushMsg) throws PushException
	{
		// Adds a receiver with this app's id and the given login. The receiver is appended to the
		// message's list, so a message object reused for a second call keeps both receivers.
		PushMessage.Address address = pushMsg.new Address();
		
		address.set_appID(_appData.get_appID());
		address.set_login(login);
		
		pushMsg.get_receivers().add(address);
		
		// Generates ID if not already set
		if (StringHelpers.IsNullOrEmpty(pushMsg.get_id()))
		{
			pushMsg.set_id(UUID.randomUUID().toString());
		}
		_client.sendMessageAsync(pushMsg);
	}
	
	
	public void Push_SendMessage (String login, PushMessage pushMessage, Integer appID)	throws PushException 
	{
		
		PushMessage.Address address = pushMessage.new Address();
		// A null or negative appID leaves the address without an app id. Zero is accepted.
		if ((appID != null) && (appID.intValue() >= 0))
		{
			address.set_appID(appID);
		}			
		address.set_login(login);
		pushMessage.get_receivers().add(address);
		
		// Generates ID if not already set
		if (StringHelpers.IsNullOrEmpty(pushMessage.get_id())) {
			pushMessage.set_id(UUID.randomUUID().toString());
		}

		_client.sendMessageAsync(pushMessage);
	}

	
	/**
	 * Gets a global configuration property.
	 * 
	 * @param key
	 * @return Value of Property
	 */
	public String GetProperty(String key) {

		// Returns null before config, when no properties were configured, or for an unknown key.
		if (_configProperties == null)
			return null;
		
		if (_configProperties.containsKey(key)) {
			return _configProperties.get(key);
		}

		else return null;
	}
	

	  /**
	 * Returns the current Databasemode
	 * 
	 * @return DatabseMode
	 */
	public DatabaseMode getDatabaseMode() {
		return DATABASE_MODE;
	}
	
	
	
	/**
	 * Checks all File Dependencies.
	 * 
	 * @throws FileDependencyException A file dependency Exception naming the first missing file
	 */
	public void CheckFileDependencies() throws FileDependencyException
	{
		File file = null;
		String errText = "";
		
		// Expands folder macros in each path and throws for the first file that does not exist.
		// Login relies on this to block both local and remote logins.
		if (_fileDependencies!= null && _fileDependencies.size() > 0)
		{	
			PathHelper helper = new PathHelper();
			String fileCompletePath  = null;
			
			for (FileDependency fd: _fileDependencies)
			{
				fileCompletePath = helper.ExpandSpecialFolderMacros(fd.get_path());
				file = new File(fileCompletePath);
				if (!file.exists()) 
				{
					errText = "File '"+ file.getAbsolutePath() + "' not found!";
					ApplicationLog.LogLevelInternal level = ApplicationLog.LogLevelInternal.Error;
					this.appLog_LogMessageInternal(level, TAG, errText, TAG + ".CheckFileDependencies()");
					throw new FileDependencyException(errText);
				}
			}
		}
		
	}


	/**
	 * Gets file dependency by {@link FileDependency.FileDependencyType}
	 * @param type
	 * @return
	 */
	public String GetFileDependency(FileDependency.FileDependencyType type)
	{
		// Returns the expanded path of the first dependency of the given type, or null when none
		// has that type.
		if (_fileDependencies!= null && _fileDependencies.size() > 0)
		{
			for (FileDependency fd: _fileDependencies)
			{
				if (fd.get_fileType() == type)
				{
					PathHelper helper = new PathHelper();
					return helper.ExpandSpecialFolderMacros(fd.get_path());
				}
			}
		}
		
		return null;
	}
	
	
	/**
	 * Handles a forced update: sends the forced update login intent and
	 * clears the cached user password.
	 */
	protected void HandleForcedUpdate() {
		// Sends the forced-update login intent and clears the cached password, so the next login
		// cannot pass the local credential check.
		try {
			// forced update login intent
			getIntentSender().sendLoginIntent(54, null);

			if (_userData != null) _userData.ClearPassword();
			this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Info, TAG,
					"Forced Update! (User password cleared in device cache.)",
					TAG);

		} catch (Exception e) {

			this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG,
					"Excpetion in HandleForcedUpdate: " + e.toString(),
					StringHelpers.StacktraceToString(e));

		}
	}
	
	
	/**
	 * 
	 * Server Ping Callback from Ping Client
	 * 
	 */
	@Override
	public void PingCallBack(aMobisService.TimeResult result, Exception e) {

		this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG,
				"SERVICE CALL UTCTIME FINISHED", TAG);

		// Errors are only logged. A success sends code 10 and applies the server time through
		// device_SetDelta.
		if (e != null) {

			this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG,
					"Excpetion occured on requesting UTC Time from server: "
							+ e.toString(), StringHelpers.StacktraceToString(e));

		} else {
			// ReportState: ping successful
			getIntentSender().sendMobisServiceIntent(10, null);

			try {
				if (result != null && result.Date != null) {
					// Reads the clock before and after the delta change so the log shows how far
					// the time jumped.
					long timeBefore = clock_getCurrentTimeMillis();
					device_SetDelta(result.Date);

					this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG,
							"Delta: " + this.device_GetDelta(), TAG);

					long timeAfter = clock_getCurrentTimeMillis();// get the
																	// system
																	// time
					Date dBefore = new Date(timeBefore);
					Date dAfter = new Date(timeAfter);
					String sBeforeCET = DateHelpers.generate_StringfromDate(
							dBefore, 9,
							DateHelpers.getTimeZoneCET());
					String sBeforeUTC = DateHelpers.generate_StringfromDate(
							dBefore, 9,
							DateHelpers.getTimeZoneUTC());
					String sAfterCET = DateHelpers.generate_StringfromDate(
							dAfter, 9,
							DateHelpers.getTimeZoneCET());
					String sAfterUTC = DateHelpers.generate_StringfromDate(
							dAfter, 9,
							DateHelpers.getTimeZoneUTC());
					
					this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Info, TAG,
							"Time Update: Before: " + sBeforeUTC + " UTC ("
									+ sBeforeCET + " CET, " + timeBefore
									+ "ms)  After:" + sAfterUTC + " UTC ("
									+ sAfterCET + " CET, " + timeAfter + "ms)",
							TAG);
					// Check Request Duration; slow requests are logged as warning
					if (result.RequestDurationMilliSec <= 10000) {
						this.appLog_LogMessageInternal(
								ApplicationLog.LogLevelInternal.Debug,
								TAG,
								"Server Time Request Duration "
										+ result.RequestDurationMilliSec
										+ " ms", "Controller.PingCallBack()");
						if (_utcRequestTimer != null)
							_utcRequestTimer.utcRequestSuccessful();
					} else {
						this.appLog_LogMessageInternal(
								ApplicationLog.LogLevelInternal.Warn,
								TAG,
								"Server Time Request Duration "
										+ result.RequestDurationMilliSec
										+ " ms", "Controller.PingCallBack()");
					}
				}
			} catch (Exception ex) {
				this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG,
						"Excpetion occured on setting system time: "
								+ ex.toString(),
						StringHelpers.StacktraceToString(ex));
			}
		}

	}

	/**
	 * Device Logon Callback
	 */
	@Override
	public void DeviceLogonCallBack(long oid, boolean reset,
			String friendlyName, boolean forceUpdate, Exception e) {

		// Handles the device logon reply. On success it stores the server object id and friendly
		// name when oid is at least 0, may trigger a forced update, may run a device reset, and
		// otherwise submits the app log. Apart from the reset path, a server time request always
		// follows.
		if (e != null) {

			this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG,
					e.toString(), StringHelpers.StacktraceToString(e));

		} else {

			try {

				this._deviceLogonSuccessful = true;

				if (oid >= 0) {
					this._devData.set_oid(oid);
					this._devData.set_friendlyName(friendlyName);
					this._devData.SaveDeviceData();
					for (SyncObject o : this._syncObjects.values()) {
						if (o instanceof SyncObjectMosys) {
							((SyncObjectMosys) o)
									.setFriendlyDeviceName(this._devData
											.get_friendlyNameForSync());
						}
					}


					if (forceUpdate) {
						// Handle Force Update
						HandleForcedUpdate();
					}
				}

				// A reset order clears the password, deletes private data, sends code 55, resets
				// the controller and stops the service. Failures while clearing or deleting are
				// ignored so the reset continues.
				if (reset) {
					// Execute device reset
					this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Fatal, TAG,
							"DEVICE RESET ACTIVATED!", "Controller.DeviceLogonCallBack");
					try {
						this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Warn,
								TAG, "Clear user password.", "Controller.DeviceLogonCallBack");
						_userData.ClearPassword();
					} catch (Exception e1) // Ignore any problems on deleting
											// userData
					{
					}

					try {
						this.device_DeletePrivateData();
					} catch (Exception e1) // Ignore any problems on deleting
											// private device data
					{
					}

					// system reset state
					getIntentSender().sendMobisServiceIntent(55, null);
					this.Reset();

					// Kill Service
					if (!stopSelfResult(_startId))
						this.stopSelf();

					return; // No session possible after reset
				}

				// Submit local appLog
				this._appLog.SubmitApplicationLogAsync(false);

			} catch (Exception exc) {

				this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG,
						exc.toString(), StringHelpers.StacktraceToString(exc));
			}
		}

		try {
			_service.GetUtcTimeAsync(this, 0, 0);
		} catch (Exception ex1) {
		}

	}

	

	/**
	 * 
	 * Login Callback
	 * 
	 */
	@Override
	public void LoginCallBack(boolean success, Exception e,
			kXMLElement userData, aMobisService.UserLoginMobileResult lMobileResult) {

		// A successful reply stores the tokens, marks the session server-authenticated, saves the
		// user data, sends 11 and logs in the push client. A failed one clears the authentication
		// flag and decides between retry, a password-expired intent and an invalid-credentials
		// logout.
		try {

			if (success) {
				this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG,
						"SERVICE CALL LOGIN FINISHED!", TAG);

				// -- Now we have a userSession
				try {

					if (lMobileResult != null) {
                        OAuthToken = lMobileResult.Token;
                        OAuthRefreshToken = lMobileResult.RefreshToken;
                        if (lMobileResult.TokenExpiresInSeconds > 0){
                            scheduleRefreshToken(lMobileResult.TokenExpiresInSeconds);
						}
					}

                    login_SetAuthenticated(true);

					// Save User data including projectproperties
					UserData ud = userData_getUD();
					ud.SaveUserSettings(
							userData.getChildren().firstElement(),
							_userData.get_password());

					// Refresh friendly name in sync object
					for (SyncObject o : this._syncObjects.values()) {
						if (o instanceof SyncObjectMosys) {
							((SyncObjectMosys) o).setFriendlyName(_userData.get_surename() + ", " + _userData.get_forename());
							((SyncObjectMosys) o).setMosysParkeys(_userData.get_foreignKeys());
						}
					}

					// Send Logon Successful
					getIntentSender().sendLoginIntent(11, null);

					// Logon Push Client
					if (Push_Enabled()) {
						try {
							// If near disconnected, try to reconnect
							if (Push_ConnectError()) {

								Push_GetClient().connectAsync();
								// After a push connect error, a reconnect is started and the
								// thread waits 100 ms before the push login.
								Thread.sleep(100);
							}

							// The push login needs a stored login and either a password or a card
							// id, and is skipped when the client is already authenticated.
							if ((_client != null)
									&& (!_client.isAuthenticated())
									&& !(_login == null)
									&& (!((_password == null) && (_cardId == null))))
								Push_GetClient().loginAsync(_login, _password, _cardId);
							
						} catch (Exception ex) {
							this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Warn,TAG,"Error while connect Push client." + ex.toString(), StringHelpers.StacktraceToString(ex));
						}
					}
				} catch (Exception ex) {
					this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error,	TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
				}

			} else {
				// Logon failed

				this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Info, TAG,
						"User login mobil failed!", TAG);

				if (lMobileResult != null && lMobileResult.PasswordExpired) // Indicates Expired Password
				{
					this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG,
							"Password Expired!", TAG);

					// password expired login intent
					getIntentSender().sendLoginIntent(49, null);
				}

				login_SetAuthenticated(false);

				// A call error (e set) retries through the login timer. A clean refusal that is
				// not a forced update sends 47 and deletes the stored user settings, so offline
				// login stops working as well.
				if (e != null) // Indicates an error with Webservice Call
				{
					this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG,
							e.toString(), StringHelpers.StacktraceToString(e));
					try {
						_loginTimer.Start();
					} catch (Exception ex) {
						this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error,
								TAG,
								"Error starting login timer."
										+ ex.toString(), StringHelpers
										.StacktraceToString(ex));

					}
				} else if (lMobileResult == null || !lMobileResult.ForceUpdate)// Uups, user authentication is not possible
				{
					// invalid user / password login intent
					getIntentSender().sendLoginIntent(47, null);

					this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Fatal, TAG,
							"Force Logout for user " + _login, "Controller.LoginCallBack()");

					if (_userData != null) _userData.DeleteUserSettings();
				}
			}

			// Check if force update was told by mobil login service. If yes, force device update
			if (lMobileResult != null && lMobileResult.ForceUpdate)
				HandleForcedUpdate();

		} catch (Exception ex) 
		{
			this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG,
					"LoginCallBack: " + ex.toString(),
					StringHelpers.StacktraceToString(ex));
		}

	}

    @Override
    public void PersonalUpdateCallBack(boolean success
            , Exception ex
            , long updateFileSize
            , long newAppId
            , ReleaseInfo oldRelease
            , ReleaseInfo newRelease
            , final kXMLElement els) {
        appLog_LogMessageInternal(LogLevelInternal.Debug, TAG, "UPDATE: " + newAppId + " CURRENT: " + oldRelease, TAG);
        try {
            if (ex != null) {
                appLog_LogMessageInternal(LogLevelInternal.Warn, TAG, "Error while processing PersonalUpdate. " + ex.toString(), StringHelpers.StacktraceToString(ex));
            } else if (els != null && els.get_kXMLNode("ReleaseInfo") != null) {
                // the wanted release is downloaded ahead and marks the update as available
                _appUpdateHandler = new ApplicationUpdateHandler(_service, newRelease, oldRelease, els, els.get_kXMLNode("ReleaseInfo").get_childContent("Version"));
                _appUpdateHandler.Start();
            } else {
                appLog_LogMessageInternal(LogLevelInternal.Warn, TAG, "PersonalUpdateCallBack: NO RELEASE available!", TAG + ".PersonalUpdateCallBack()");
            }
        } catch (Exception exc) {
            appLog_LogMessageInternal(LogLevelInternal.Error, TAG, "PersonalUpdateCallBack: " + exc.toString(), StringHelpers.StacktraceToString(exc));
        }
    }

    @Override
    public void FileStatsCallBack(boolean success, Exception ex) {

    }

    @Override
    public void ConfirmInstallationCallBack(boolean success
            , Exception ex) {
        appLog_LogMessageInternal(LogLevelInternal.Debug, TAG, "SERVICE CALL CONFIRMINSTALLATION FINISHED", TAG);
        if (ex != null) {
            appLog_LogMessageInternal(LogLevelInternal.Warn, TAG, "Error while ConfirmInstallation: " + ex.toString(), StringHelpers.StacktraceToString(ex));
        } else if (success) {
            appLog_LogMessageInternal(LogLevelInternal.Debug, TAG, "CONFIRM INSTALLATION SUCCESSFULL!", TAG);
            try {
                // Saves the application data only after the server confirmed the installation.
                appData_getAD().saveAppData();
            } catch (DBException ex1) {
                appLog_LogMessageInternal(LogLevelInternal.Warn, TAG, "Error while saving app data: " + ex1.toString(), StringHelpers.StacktraceToString(ex1));
            }
        } else {
            appLog_LogMessageInternal(LogLevelInternal.Debug, TAG, "CONFIRM INSTALLATION NOT SUCCESSFULL!", TAG);
        }
    }

    @Override
    public void UserLogoffMobileCallBack(boolean success
            , Exception ex) {
        try {
            if (success) {
                appLog_LogMessageInternal(LogLevelInternal.Info, TAG, "USER LOGOUT SUCCESSFULL!", TAG);
                // Completes the logout that Logout started. The result goes out as logout intent
                // 20 or 21.
                _mis.sendLogoutIntent(20, null);
            } else {
                String errorMessage = "";
                String errorDetails = TAG;
                if (ex != null) {
                    errorMessage = ex.toString();
                    errorDetails = StringHelpers.StacktraceToString(ex);
                }
                appLog_LogMessageInternal(LogLevelInternal.Error, TAG, "Error on LOGOUT: " + errorMessage, errorDetails);
                _mis.sendLogoutIntent(21, null);
            }
        } catch (Exception exc) {
            appLog_LogMessageInternal(LogLevelInternal.Error, TAG, exc.toString(), StringHelpers.StacktraceToString(exc));
        }
    }

    @Override
    public void GetReleaseFileCallBack(boolean success, Exception ex)
    {

    }

    @Override
    public void UserChangePasswordCallBack(boolean success
            , Exception ex)
    {

    }

    @Override
    public void StatusInformationCallBack(boolean success
            , Date Timestamp
            , Exception ex)
    {
        if (ex != null) {
            appLog_LogMessageInternal(LogLevelInternal.Warn, TAG, "StatusInformation Error: " + ex.toString(), StringHelpers.StacktraceToString(ex));
        } else if (!success) {
            appLog_LogMessageInternal(LogLevelInternal.Error, TAG, "StatusInformation Error: No Exception Message.", "Controller.StatusInformationCallBack()");
        }
    }

    @Override
    public void GetDeviceCommandsCallBack(boolean success
            , Vector<DeviceCommand> commands
            , Exception ex)
    {
        try {
            if (ex != null) {
                appLog_LogMessageInternal(LogLevelInternal.Warn, TAG, "GetDeviceCommands Error: " + ex.toString(), StringHelpers.StacktraceToString(ex));
            } else if (success) {
                // Commands that must wait for a session come back from ExecuteDeviceCommands and
                // are handed to the timer for later.
                Vector<DeviceCommand> delayed = ExecuteDeviceCommands(commands);
                if (_deviceCommandsTimer != null) {
                    _deviceCommandsTimer.addDelayedCommands(delayed);
                }
            }
        } catch (Exception exc) {
            appLog_LogMessageInternal(LogLevelInternal.Error, TAG, exc.toString(), StringHelpers.StacktraceToString(exc));
        }

    }

    /**
     * Returns null for a null or empty list. Without a session, commands that need one are
     * returned as delayed and the rest run on a new thread. For example, three commands with one
     * requiring a session, while logged out, run two and return one.
     */
    public Vector<DeviceCommand> ExecuteDeviceCommands(Vector<DeviceCommand> commands) {
        if (commands != null && !commands.isEmpty()) {
            Vector<DeviceCommand> delayed = new Vector<DeviceCommand>();
            Vector<DeviceCommand> toExecute = new Vector<DeviceCommand>();

            if (!login_IsAuthenticated() && !login_IsLocalAuthenticated()) {
                for (DeviceCommand cmd : commands) {
                    if (cmd.userSessionRequired()) {
                        delayed.add(cmd);
                    } else {
                        toExecute.add(cmd);
                    }
                }
            } else {
                toExecute = commands;
            }

            if (!toExecute.isEmpty()) {
                DeviceCommandsHandler handler = new DeviceCommandsHandler(this, device_GetGuid(), toExecute);
                new Thread(handler).start();
            }
            return delayed;
        } else {
            return null;
        }
    }
    @Override
    public void SendGpsDataCallback(boolean success, Exception exc)
    {

    }

    @Override
    public void DeviceCommandsConfirmationCallBack(boolean success, Exception ex)
    {
        try {
            if (ex != null) {
                appLog_LogMessageInternal(LogLevelInternal.Warn, TAG
                        , "SendDeviceCommandsConfirmation Error: " + ex.toString(), StringHelpers.StacktraceToString(ex));
            }
        } catch (Exception exc) {
            appLog_LogMessageInternal(LogLevelInternal.Error, TAG, exc.toString(), StringHelpers.StacktraceToString(exc));
        }
    }

    @Override
    public void DeviceSubmitApplicationLogCallBack(boolean success, Exception ex) {

    }

    @Override
    public void UserRefreshTokenCallBack(aMobisService.UserRefreshTokenResult result, Exception ex)
    {
        try {
            if (result != null && result.Success) {
                OAuthToken = result.Token;
                // An empty refresh token in the reply keeps the previous refresh token.
                if (!StringHelpers.IsNullOrEmpty(result.RefreshToken)) {
                    OAuthRefreshToken = result.RefreshToken;
                }
                if (result.TokenExpiresInSeconds > 0) {
                    scheduleRefreshToken(result.TokenExpiresInSeconds);
                }
            }
            else if (ex != null) {
                appLog_LogMessageInternal(LogLevelInternal.Warn, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
                //erneuter Versuch in 10s .. 180s
                int sec = _random.nextInt(180);
                if (sec < 10) sec = 10;
                scheduleRefreshToken(sec + 60);
            }
        } catch (Exception exc) {
            appLog_LogMessageInternal(LogLevelInternal.Error, TAG, exc.toString(), StringHelpers.StacktraceToString(exc));
        }
    }

    public ProxySettings GetProxySettings()
    {
        return _proxySettings;
    }

    /**
     * Null when no proxy is configured. ForceNoProxy gives Proxy.NO_PROXY, and otherwise an HTTP
     * proxy at the configured host and port.
     */
    public Proxy GetProxy()
    {
        Proxy ret = null;
        if (_proxySettings != null) {
            if (_proxySettings.isForceNoProxy()) {
                ret = Proxy.NO_PROXY;
            } else {
                ret = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(_proxySettings.getHostname(), _proxySettings.getPort()));
            }
        }

        return ret;

    }

    public OkHttpClient CreateOkHttpClient(int connectTimeoutSeconds, int writeTimeoutSeconds, int readTimeoutSeconds) {
        try {
            SSLContext sslContext = SSLContext.getInstance("SSL");
            sslContext.init(null, trustAllCerts, new SecureRandom());
            sslContext.getSocketFactory();

            // Applies the three timeouts in seconds, follows normal and SSL redirects, and sets
            // the proxy only when GetProxy returns one. Any exception is rethrown as a
            // RuntimeException.
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            builder.connectTimeout(connectTimeoutSeconds, TimeUnit.SECONDS);
            builder.writeTimeout(writeTimeoutSeconds, TimeUnit.SECONDS);
            builder.readTimeout(readTimeoutSeconds, TimeUnit.SECONDS);
            builder.followRedirects(true);
            builder.followSslRedirects(true);

            // set proxy if needed
            Proxy proxy = GetProxy();
            if (proxy != null) {
                builder.proxy(proxy);
            }

            return builder.build();
        } catch (Exception anyEx) {
            throw new RuntimeException(anyEx);
        }
    }


    // SYNC
    public void scheduleSync(final String syncObjectName, final int executeInSeconds) {
        // Ignores delays of 0 or less. The product with 1000 is computed in int, so
        // executeInSeconds should stay at or below 2147483.
        if (executeInSeconds <= 0) return;
        try {
            int alarmId = getSyncObjectAlarmId(syncObjectName);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(this, SyncAlarmReceiver.class);
            intent.putExtra("SyncObjectName", syncObjectName); // to identify the sync object...
            // The request code is the object's alarm id and FLAG_UPDATE_CURRENT is set, so
            // scheduling again for the same object replaces the earlier alarm instead of adding a
            // second one.
            PendingIntent operation = PendingIntent.getBroadcast(this, alarmId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // RTC_WAKEUP uses wall-clock time and wakes the device: a 90 s delay fires at now +
            // 90000 ms.
            long triggerAt = System.currentTimeMillis() + (executeInSeconds * 1000);
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, operation);
            logMessageInternal(LogLevelInternal.Debug, TAG, "SYNC ALARM MANAGER SCHEDULED for [" + syncObjectName + "] (alarm id = " + alarmId + ") in " + (executeInSeconds * 1000) + " ms", TAG);
        } catch (Exception exc) {
            appLog_LogMessageInternal(LogLevelInternal.Error, TAG, exc.toString(), StringHelpers.StacktraceToString(exc));
        }
    }
    public void cancelScheduledSync(final String syncObjectName) {
        try {
            int alarmId = getSyncObjectAlarmId(syncObjectName);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(this, SyncAlarmReceiver.class);
            // Extras take no part in PendingIntent matching, so this intent without the name extra
            // still matches the scheduled one through the same receiver class and alarm id. Both
            // the PendingIntent and the alarm are cancelled.
            PendingIntent operation = PendingIntent.getBroadcast(this, alarmId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            operation.cancel();
            alarmManager.cancel(operation);
            logMessageInternal(LogLevelInternal.Debug, TAG, "SYNC ALARM MANAGER CANCELED for [" + syncObjectName + "] (alarm id = " + alarmId + ")", TAG);
        } catch (Exception exc) {
            appLog_LogMessageInternal(LogLevelInternal.Error, TAG, exc.toString(), StringHelpers.StacktraceToString(exc));
        }

    }
    /**
     * Walks the current map, so it must run while the sync objects are still registered.
     */
    protected void cancelAllScheduledSyncs() {
        for (SyncObject so : _syncObjects.values()) {
            cancelScheduledSync(so.get_syncObjectName());
        }
    }
    protected int getSyncObjectAlarmId(final String syncObjectName) {
        // Ids are 100 plus the object's position in the map: the third object gets 102. Unknown
        // names get 0. Because ids follow the map order, an alarm must be cancelled before the map
        // changes.
        int alarmId = 100; //starts at 100
        for (SyncObject so : _syncObjects.values()) {
            if (so.get_syncObjectName().equals(syncObjectName)) {
                return alarmId;
            }
            alarmId++;
        }
        return 0;
    }

    //refresh Token
    protected void scheduleRefreshToken(int executeInSeconds) {
        // Fires 60 s before the token expires: 3600 s gives an alarm in 3540 s. A lifetime of 60 s
        // or less cancels any earlier alarm and schedules none.
        try {
            cancelScheduledRefreshToken(); // avoid dublicates...

            int alarmId = 500;
            int delayInSeconds = executeInSeconds-60;
            if (delayInSeconds > 0) {
                AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                Intent intent = new Intent(this, RefreshTokenAlarmReceiver.class);
                PendingIntent operation = PendingIntent.getBroadcast(this, alarmId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                long triggerAt = System.currentTimeMillis() + (delayInSeconds * 1000);
                alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, operation);
                logMessageInternal(LogLevelInternal.Debug, TAG, "REFRESH TOKEN ALARM MANAGER SCHEDULED (alarm id = " + alarmId + ") in " + (delayInSeconds * 1000) + " ms", TAG);
            }
        } catch (Exception exc) {
            appLog_LogMessageInternal(LogLevelInternal.Error, TAG, exc.toString(), StringHelpers.StacktraceToString(exc));
        }
    }
    /**
     * Matches the alarm set by scheduleRefreshToken through the same receiver class and request
     * code 500, and cancels it.
     */
    protected void cancelScheduledRefreshToken() {
        try {
            int alarmId = 500;
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(this, RefreshTokenAlarmReceiver.class);
            PendingIntent operation = PendingIntent.getBroadcast(this, alarmId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            operation.cancel();
            alarmManager.cancel(operation);
            logMessageInternal(LogLevelInternal.Debug, TAG, "REFRESH TOKEN ALARM MANAGER CANCELED (alarm id = " + alarmId + ")", TAG);
        } catch (Exception exc) {
            appLog_LogMessageInternal(LogLevelInternal.Error, TAG, exc.toString(), StringHelpers.StacktraceToString(exc));
        }
    }

    /**
     * Tries the server login again only for sessions that are local but not yet
     * server-authenticated, using the stored credentials. The reply goes to LoginCallBack.
     */
    protected void reLogin() {
        try {
            if (_localAuthenticated && !_authenticated) {
                appLog_LogMessageInternal(LogLevelInternal.Info, TAG, "Try online login again.", "Controller.reLogin()");
                _service.UserLoginMobileAsync(this, _login, _password, _cardId, _devData.get_deviceId(), _appData.get_appID(), -1L, _appData.getVersionCode(), _appData.get_name());
            }
        } catch (Exception ex) {
            appLog_LogMessageInternal(LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
        }
    }

    /**
     * Sends a refresh only while a refresh token is stored, and the reply arrives in
     * UserRefreshTokenCallBack.
     */
    public void refreshSession() {
        try {
            if (!StringHelpers.IsNullOrEmpty(OAuthRefreshToken)) {
                _service.UserRefreshTokenAsync(this, OAuthRefreshToken, _devData.get_deviceId(),  _userData.get_userID(), _appData.get_appID());
            }
        } catch (Exception ex) {
            appLog_LogMessageInternal(LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
        }
    }

    /**
     * Repeats the device logon when the first one never succeeded or when ANDROID_ID no longer
     * matches the value stored in the device data, and stores the new value before the request is
     * sent.
     */
    protected void checkDeviceLogonAndImei() {
        try {
            boolean refresh = !_deviceLogonSuccessful;
            try {
                String androidID = null;
                androidID = Settings.Secure.getString(getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

                String currentImei = _devData.get_phoneImei();
                if (androidID != null && (currentImei == null || !androidID.equals(currentImei))) {
                    _devData.set_phoneImei(androidID);
                    refresh = true;
                }
            } catch (Exception exc) {
                appLog_LogMessageInternal(LogLevelInternal.Error, TAG, exc.toString(), StringHelpers.StacktraceToString(exc));
            }

            if (refresh) {
                // execReleaseUpdate is false exactly when confirm-by-version-code is on and update
                // checking is off, so the last argument matches the confirmRelease rule used in
                // config.
                boolean execReleaseUpdate = _appData.is_confirmReleaseWithVersionCode()
                        && !_appData.is_checkForUpdates()
                        ? false
                        : true;
                _service.DeviceLogonAsync(this, _devData.get_deviceId()
                        , _appData.get_appID(), _devData.get_phoneImei(), _devData.get_simCardImsi(), _devData.getSimCardNumber()
                        , _devData.getOemInfo(), _devData.getPhoneNumber(), _devData.get_macAddress()
                        , _appData.getVersionCode(), _appData.get_name(), !execReleaseUpdate);
            }
        } catch (Exception ex) {
            appLog_LogMessageInternal(LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
        }
    }

    /**
     * setPackage limits delivery to this app's own receivers.
     */
    protected void sendInitializedBroadcast() {
        Intent broadIntent = new Intent();

        broadIntent.setAction("dravaria.android.aMobis.CONTROLLER_INITIALIZED");
        broadIntent.setPackage(getApplicationContext().getPackageName());
        sendBroadcast(broadIntent);
    }

    /**
     * Kept for older callers. This and the next two always return fixed values and look at no
     * connection state.
     */
    @Deprecated
    public boolean http_connectionTimeout() {
        return false;
    }

    @Deprecated
    public long http_getNextReconnectAttempt() {
        return -1L;
    }

    @Deprecated
    public boolean http_hasError() {
        return false;
    }

    /**
     * Aborts every MOSYS sync, contacts included, and then sends a sync intent. mConnReceiver
     * starts it on a new thread when the network is lost.
     */
    protected class AbortSyncHandler implements Runnable {
        @Override
        public void run() {
            doAbort();
        }

        protected void doAbort() {
            try {
                // Check and set happen under the same monitor, so when several handlers overlap
                // only one performs the abort. The finally block clears the flag even when an
                // abort throws.
                synchronized (_abortSyncMonitor) {
                    if (_abortSyncRunning) {
                        return;
                    }
                    _abortSyncRunning = true;
                }

                try {
                    for (SyncObject so : _syncObjects.values()) {
                        if (so instanceof SyncObjectMosys) {
                            ((SyncObjectMosys) so).AbortSync();
                        }
                    }
                    // Sent once after all MOSYS objects were told to abort, with codes 101 and 41.
                    _mis.sendSyncIntent(101, 41, null);
                } catch (Exception exc) {
                    logMessageInternal(LogLevelInternal.Error, TAG, exc.toString(), StringHelpers.StacktraceToString(exc));
                }
                finally {
                    synchronized (_abortSyncMonitor) {
                        _abortSyncRunning = false;
                    }
                }
            } catch (Exception e) {
                logMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
            }
        }
    }
}
