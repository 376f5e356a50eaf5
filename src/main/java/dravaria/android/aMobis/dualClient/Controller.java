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

public class Controller extends Service implements ICallBackController
{
	private static final String TAG = "mobis_MobisController";
	public static final String APP_PROPERTY_KEY = "MandatoryName";
	
	//DefaultValues
	public static final String DEFAULT_MOBIS_DB_NAME = "Mobis.db";
	public static final String DEFAULT_MOBIS_GPS_DB_NAME = "MobisGps.db";
	
	//Database constants
	public static final String MOBIS_DATABASE_TAG = "mobisDB";
	public static final String MOSYS_DATABASE_TAG = "mosysDB";
	public static final String GPS_DATABASE_TAG = "gpsDB";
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
	 * Throws before the first startup and after onDestroy has cleared the singleton.
	 */
	public static Controller get()
	{
		if (_singleton == null){
			throw new RuntimeException(TAG + " not initialized!");
		}
		return _singleton;
	}
	
	public static boolean isInitialized(){
		return _singleton != null;
	}
	
	/**
	 * False before the first startup completes, from any Reset until config finishes again, and
	 * after onDestroy.
	 */
	public static boolean isConfigCompleted(){
		if (_singleton != null) {
			return _singleton._configurationCompleted;
		}else{
			return false;
		}
	}
	
	public static boolean isReady(){
		return isInitialized() && isConfigCompleted();
	}
	
	ApnInfo _apnRequiredSettings;
	private boolean _authenticated = false;
	private boolean _localAuthenticated = false;
	private boolean _isLoginAttempt = false;
	private boolean _gpsEnabled = false;
	private boolean _isMosysApp = false;
	private long _serverDelta = 0;
	private DeviceData _devData;
	private ApplicationUpdateHandler _appUpdateHandler;
	private ApplicationLog _appLog;
	private ProxySettings _proxySettings;
	private UserData _userData;
	private LinkedHashMap<String, SyncObject> _syncObjects;
	private LinkedHashMap<String, DBHandler> _dbHandlerList;
	private ApplicationData _appData;
	private DBHandler _dbHandler = null;
	private MobisDB _mobisDB = null;
	private MobisIntentSender _mis = null;
	private Clock _clock = null;
	private final IBinder _mBinder = new LocalBinder();
	public class LocalBinder extends Binder{
		public Controller getService(){
			return Controller.this;
		}
	}
	
	private PushClient _client;
	private UpdateChecker _updateChecker;
	private UpdateReminder _updateReminder;
	private Vector<FileDependency> _fileDependencies;
	int _batteryLevel = -1;
	int _startId = -1;
	
	String _login;
	String _password;
	String _cardId;
	private boolean _autoLogin;
	Map<String, String> _configProperties;
	private boolean _network_connected;
	private boolean _passiveMode;
	private int _passiveModePort;
	
	//TimeObjects
	private StatusInformationTimer _statusInfoTimer;
	private UTCRequestTimer _utcRequestTimer;
	private StatusTimer _pushStatusTimer;
	private FileStatsTimer _fileStatsTimer;
	private DeviceCommandsTimer _deviceCommandsTimer;
	private LoginTimer _loginTimer;
	private LogoutTimer _logoutTimer;
	
	private boolean _isFirstInit = true;
	private boolean _configurationCompleted = false;
	
	//prevent the controller to execute multiple configuration at once. 
	Object _startUpMonitor = new Object();
	private boolean _startUpController = false;
	
	private Vector<AppLogEntry> _pendingAppLogs = new Vector<AppLogEntry>();
	
	private aMobisService _service;
	
	//HardCoded Config String.
	private static final String MOBIS_SHARED_PREF = "com.dravaria.mobis.MOBIS_PREFERENCES";
	private static final String PREF_CONFIGURATION_PATH = "MOBIS_PREF_CONFIG_PATH";
	public static enum DatabaseMode
	{
		Default,
		SqlCipher,
		SqlCipherBlank,
		
	}
	public static DatabaseMode DATABASE_MODE = DatabaseMode.Default;
	public static String ConfigurationFilePath = null;
	private static final String FILENAME_EXT_MOBIS_CONFIG = "MobisConfigExt.xml";
	private String OAuthToken = null;
	private String OAuthRefreshToken = null;
	private Random _random = new Random();
	private boolean _deviceLogonSuccessful = false;
	
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Level is scaled to a percentage in floating point before truncation, e.g. level 45
			// with scale 50 gives 90; a missing scale extra counts as 100.
			int level = (int) ((double) intent.getIntExtra("level", 0) / intent.getIntExtra("scale", 100) * 100.0);
			String batteryState = level + "%";
			_batteryLevel = level;
			
			// battery state code sent with the battery intent
			int state;
			// Being plugged in wins over any level. The bands use exclusive lower bounds, so
			// exactly 80 falls in the 61–80 band and 5 or below gets the last code.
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
			device_getDD().set_batteryState(batteryState);
			_mis.sendBatteryIntent(state, null);
		}
	};
	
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
			
			NetworkInfo[] allNetworkInfo = ((ConnectivityManager) getSystemService("connectivity")).getAllNetworkInfo();
			boolean wifiAvailable = false;
			boolean mobileAvailable = false;
			for (NetworkInfo info : allNetworkInfo)
			{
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
			
			// A failover broadcast never counts as a loss. Otherwise the connection is lost when
			// the intent says so, or when neither a WIFI nor a mobile network is connected or
			// connecting.
			if (!isFailover && (noConnectivity || (!wifiAvailable && !mobileAvailable)))
			{
				// Airplane mode is reported with its own service intent code instead of the plain
				// disconnect code.
				if (Settings.System.getInt(context.getContentResolver(), "airplane_mode_on", 0) != 0)
					_mis.sendMobisServiceIntent(38, null);
				else
					_mis.sendMobisServiceIntent(36, null);
				
				_network_connected = false;
				// Push is disconnected only from state 2. Below, it is reconnected only from state
				// 1, so other states are left alone.
				if (Push_Enabled() && Push_GetClient().get_ConnectionState() == 2)
					Push_Disconnect();
				
				try
				{
					// Aborting syncs runs on its own thread so the receiver returns without
					// waiting for it.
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
	
	boolean _abortSyncRunning = false;
	Object _abortSyncMonitor = new Object();
	private boolean _pendingLogout = false;
	
	final TrustManager[] trustAllCerts = defaultTrustManagers();
	
	/**
	 * Uses the platform's default key store. If no factory is available, construction fails with
	 * IllegalStateException.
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

	@Override
	public void onCreate()
	{
		Log.d(TAG, "SERVICE ON CREATE");
		super.onCreate();
		// Startup is deferred to the first onStartCommand, where the configuration path can be
		// restored first.
		_startUpController = true;
		
	}
	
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
			// A null intent is what a START_STICKY service gets when the system recreates it, so
			// the configuration path is restored from shared preferences.
			if(intentNull)
			{
				SharedPreferences prefs = getSharedPreferences(MOBIS_SHARED_PREF, 0);
				ConfigurationFilePath = prefs.getString(PREF_CONFIGURATION_PATH, null);
			}
		}catch(Exception e)
		{
			Log.e(TAG, "Error loading shared Preferences in onStartCommand.", e);
		}
		
		// The flag is set in onCreate and cleared here under the monitor, so StartUpController
		// runs once per service instance even when start commands repeat.
		synchronized(_startUpMonitor)
		{
			if(_startUpController)
			{
				_startUpController = false;
				StartUpController();
			}
		}
		_startId = startId;

		return Service.START_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent){
		Log.w(TAG, "SERVICE ON BIND");

		return _mBinder;
	}
	
	@Override
	public void onDestroy()
	{
        // important: in here, the broadcastreceivers should be unregistered (done in Reset()).
		
		try
		{
			// Once Reset has run, logging here goes only to the system log, not the application
			// log.
			if (_resetted)
				Log.i(TAG, "MOBIS ONDESTROY CALLED!");
			else
				appLog_LogMessageInternal(LogLevelInternal.Info, TAG, "MOBIS ONDESTROY CALLED!", "Controller.onDestroy()");
		}
		catch(Exception e)
		{
			// we ensure that this does not break the destroying of the service
		}
		
		// Reset is a no-op if it already ran. The clock is finished and the singleton cleared only
		// after it.
		Reset();
		
		_clock.finish();
		_singleton = null;
		
		super.onDestroy();
	}
	
	/**
	 * The singleton is published before Init and config so get() works while they run. isReady
	 * stays false until config has returned.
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
	
	protected void Init()
	{
		try
		{
			if (_clock == null || !_clock.isRunning())
				_clock = new Clock();
		}
		catch(Exception e)
		{
			appLog_LogMessageInternal(LogLevelInternal.Error, TAG, "Clock: " + e.toString(), StringHelpers.StacktraceToString(e));
		}
		
		_dbHandlerList = new LinkedHashMap<String, DBHandler>();
		// The default database is always opened in Default mode, whatever DATABASE_MODE says, and
		// is registered under DEFAULT_SO_NAME.
		_dbHandler = new DBHandler(DEFAULT_MOBIS_DB_NAME, 169);
		_dbHandler.open(this, Controller.DatabaseMode.Default, null);
		_dbHandlerList.put(DEFAULT_SO_NAME, _dbHandler);
		
		try 
		{
			// If this fails, _mobisDB stays null and the delta block below ends in its own catch.
			_mobisDB = new MobisDB(MOBIS_DATABASE_TAG, _dbHandler);
		} 
		catch (DBException e) 
		{
			appLog_LogMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		}
		
		//Change Timedelta to 0 if the service was not started within 30 days
		try
		{
			// Runs only for the first Init of this instance, so RestartController keeps the delta
			// already in the clock.
			if (_isFirstInit)
			{
				long now = System.currentTimeMillis();
				String sLastStartup = _mobisDB.loadFromConfig("servicestartuptime");
				boolean keepDelta = true;
				if(sLastStartup != null)
				{
					// A malformed stored value throws here, so the new startup time is not saved
					// and no delta is loaded.
					long lastStartup = Long.parseLong(sLastStartup);
					// 30 days is 2,592,000,000 ms. The absolute value also resets the delta when
					// the system clock has moved backwards.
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
				// The startup time is saved on every first Init, whether or not the delta was
				// reset.
				_mobisDB.insertIntoConfig("servicestartuptime", String.valueOf(now));
				
				if(keepDelta)
				{
					long delta = 0;
					String sDelta = _mobisDB.loadFromConfig("delta");
					if (sDelta != null)
					{
						delta = Long.parseLong(sDelta);
						// A stored -1 means no delta: the clock gets 0 and _serverDelta keeps its
						// previous value.
						if (delta != -1)
							_serverDelta = delta;
						else
							delta = 0;
					}
					// When the delta was reset above, the clock is not touched here; the stored
					// delta is already 0.
					_clock.setDelta(delta);
				}
			}
		}
		catch(Exception e)
		{
			appLog_LogMessageInternal(LogLevelInternal.Error, TAG, "Error while loading delta: " + e.toString(), StringHelpers.StacktraceToString(e));
		}
		
		_mis = new MobisIntentSender(this);
		_service = new aMobisService();
		_isFirstInit = false;
		// Re-arms Reset so the next Reset or onDestroy tears this setup down again.
		_resetted = false;
	}
	
	boolean _resetted = false;
	/**
	 * Runs only once per Init. The finally block always marks the controller unconfigured and
	 * reset, even if teardown throws.
	 */
	public void Reset()
	{
		try
		{
			if (!_resetted)
			{
				try
				{
					// Unregistering a receiver that was never registered throws, so each receiver
					// is handled on its own and the rest of the teardown still runs.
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
					cancelAllScheduledSyncs();
				} catch (Exception e) {
				}
				
				try
				{
					cancelScheduledRefreshToken();
				} catch (Exception e) {
				}
				
				if (_syncObjects != null)
				{
					for(SyncObject currentSyncObject : _syncObjects.values())
					{
						// Each sync object is reset on its own, so one failure does not skip the
						// others. Mosys objects are also aborted.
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
				
				// The login intent is sent only when a session existed. The credentials are
				// cleared together with it.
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
					// Push is disconnected only from states 2 or 3.
					if (_client != null && (_client.get_ConnectionState() == 2 || _client.get_ConnectionState() == 3))
						_client.disconnectAsync();
				} catch (Exception e) {
					appLog_LogMessageInternal(LogLevelInternal.Warn, TAG, "Push: " + e.toString(), StringHelpers.StacktraceToString(e));
				}
				
				try
				{
					// A running clock is kept or recreated so that onDestroy can finish it and the
					// next Init can reuse it.
					if (_clock == null || !_clock.isRunning())
						_clock = new Clock();
				}
				catch(Exception e)
				{
					appLog_LogMessageInternal(LogLevelInternal.Warn, TAG, "Clock: " + e.toString(), StringHelpers.StacktraceToString(e));
				}
				
				appLog_LogMessageInternal(LogLevelInternal.Info, TAG, "MOBIS SERVICE RESET!", TAG);
				
				
				// Database handlers are closed last, after the reset has been logged.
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
			_configurationCompleted = false;
			_resetted = true;
		}
		
	}
	
	/**
	 * Closes and unregisters only the handlers of Mosys sync objects that are not contacts
	 * objects, so Reset will not close them again. resetDatabase runs even when no handler was
	 * registered.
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
	 * Unlike StartUpController, this sends no initialized broadcast, and Init skips the
	 * startup-time and delta handling.
	 */
	public void RestartController() 
	{
		Reset();
		Init();
		config();
		_configurationCompleted = true;
		appLog_LogMessageInternal(LogLevelInternal.Info, TAG, "MOBIS CONTROLLER RESTARTED!", TAG);
	}
}
