package dravaria.android.aMobis.dualClient;
import android.app.Service;
import android.location.Location;
import dravaria.android.aMobis.data.RootInfo;
import dravaria.android.aMobis.db.DBException;
import dravaria.android.aMobis.gps.GPSException;
import dravaria.android.aMobis.util.DateHelpers;
import dravaria.android.aMobis.util.PathHelper;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.kXML.kXMLElement;
import dravaria.android.aMobis.webServiceClient.ICallBackController;
import dravaria.android.aMobis.webServiceClient.aMobisService;
import dravaria.android.aMobis.webServiceData.sync.SyncException;
import dravaria.android.aMobis.webServiceData.sync.SyncObject;
import dravaria.android.aMobis.webServiceData.sync.SyncObjectGps;
import dravaria.android.aMobis.webServiceData.sync.SyncObjectMosys;
import dravaria.android.pushClient.IPushMessageInfo;
import dravaria.android.pushClient.PushClient;
import dravaria.android.pushClient.PushException;
import dravaria.android.pushClient.protokol.PushMessage;
import java.io.File;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.Vector;

/**
 * The Class Controller. Applications implementation of this Android Service is the central instance to interact with device an server.
 */
public class Controller extends Service implements
		ICallBackController {

	private static final String TAG;

	/**
	 * Static, so every Controller instance shares one database mode.
	 */
	public static DatabaseMode DATABASE_MODE;

	private ApplicationData _appData;

	private ApplicationLog _appLog;

	private boolean _autoLogin;

	String _cardId;

	private PushClient _client;

	Map<String, String> _configProperties;

	private DeviceData _devData;

	private Vector<FileDependency> _fileDependencies;

	/**
	 * The push login below needs _login together with at least one of _password or _cardId.
	 */
	String _login;

	private LoginTimer _loginTimer;

	String _password;

	private aMobisService _service;

	/**
	 * A LinkedHashMap keeps insertion order, which decides which GPS object GPS_getSyncObject
	 * finds first.
	 */
	private LinkedHashMap<String, SyncObject> _syncObjects;

	private UserData _userData;

	private UTCRequestTimer _utcRequestTimer;

	/** The _authenticated. */
	private boolean _authenticated = false;

	/** The _local authenticated. is true, if user is logged in, but not authenticated by server - offline mode **/
	private boolean _localAuthenticated = false;


	/** Indicates, if the user is connected to server, but not yet authenticated **/
	private boolean _isLoginAttempt = false;

	/** The _gps enabled. **/
	private boolean _gpsEnabled = false;

	/**
	 * The _start id. stores the ID Value of start intent -> Value when Service
	 * was started
	 */
	int _startId = -1;

	/** The _auth token */
	private String OAuthToken = null;

    /** The _refresh auth token */
    private String OAuthRefreshToken = null;

    /**
	 * The _deviceLogon successful. should be true, after first time connect to
	 * backend server
	 */
	private boolean _deviceLogonSuccessful = false;


	/** Database modes */
	public enum DatabaseMode {
		Default,
		SqlCipher,
		SqlCipherBlank
	}


	public boolean device_isRooted()
	{
		return RootInfo.isRooted();
	}
	
	
	public void login_CheckSession() throws SessionException {
		// Either a server login or an offline login is enough to pass the session check.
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
		_authenticated = value;
		// Only a successful authentication updates the last global login time. Setting false
		// leaves the stored time unchanged.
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
		// Callers get an empty string, never null, when no user data or login is stored.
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
		// Tracking may start only for a server-authenticated user or when offline tracking is
		// allowed. A missing GPS sync object also ends up in this exception.
		if (gpsSync !=null && (this._authenticated || gpsSync.is_OfflineTracking())) {
			//Start GPS, if never is was started and User is logged in or offline tracking is enabled
			if (gpsSync != null && (gpsSync.get_GPSHandler()==null || (!gpsSync.get_GPSHandler().isListening())))
			{
				// Listening starts only when no handler exists yet or the handler is idle, so
				// repeated calls do not restart a running listener.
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

		// Listening is stopped only while the handler reports it is listening.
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
			return getGpsDB().getRowCount();

		} catch (DBException dbe) {
			// The DBException is not kept as a cause; only its message text reaches the
			// GPSException.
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
		// Unlike GPS_Sync, a disabled or missing GPS sync object yields false here instead of an
		// exception.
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

		// With GPS disabled this returns null even if a GPS sync object is registered. Otherwise
		// it returns the first SyncObjectGps in insertion order.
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
			// The call returns before the disconnect has finished.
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
			// Failures are logged, not rethrown. When push is disabled the call does nothing.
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
		// Each call appends another receiver to the message. Reusing one PushMessage for several
		// calls therefore accumulates receivers, and it keeps the ID generated on the first call.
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
		// A null or negative appID leaves the receiver address without an app ID set.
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

		// A null is returned both when no properties are loaded and when the key is absent. A key
		// mapped to null also gives null.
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
		
		// A null or empty dependency list passes without any check.
		if (_fileDependencies!= null && _fileDependencies.size() > 0)
		{	
			PathHelper helper = new PathHelper();
			String fileCompletePath  = null;
			
			for (FileDependency fd: _fileDependencies)
			{
				// Special folder macros are expanded before the existence check, so the message
				// shows the expanded absolute path.
				fileCompletePath = helper.ExpandSpecialFolderMacros(fd.get_path());
				file = new File(fileCompletePath);
				if (!file.exists()) 
				{
					errText = "File '"+ file.getAbsolutePath() + "' not found!";
					ApplicationLog.LogLevelInternal level = ApplicationLog.LogLevelInternal.Error;
					this.appLog_LogMessageInternal(level, TAG, errText, TAG + ".CheckFileDependencies()");
					// The check stops at the first missing file. Later entries are not examined.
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
		if (_fileDependencies!= null && _fileDependencies.size() > 0)
		{
			for (FileDependency fd: _fileDependencies)
			{
				// The first dependency of the requested type wins. Null is returned when none
				// matches.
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

		if (e != null) {

			this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG,
					"Excpetion occured on requesting UTC Time from server: "
							+ e.toString(), StringHelpers.StacktraceToString(e));

		} else {
			// ReportState: ping successful
			getIntentSender().sendMobisServiceIntent(10, null);

			try {
				if (result != null && result.Date != null) {
					// The clock is read just before and just after device_SetDelta, so the logged
					// pair brackets the delta update.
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
						// Only requests of at most 10000 ms (10 s) are reported to the UTC timer
						// as successful. Slower answers still update the delta but leave the timer
						// unnotified.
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

		if (e != null) {

			this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG,
					e.toString(), StringHelpers.StacktraceToString(e));

		} else {

			try {

				// The flag is set for any callback without an exception, even when oid is negative
				// and no device data is stored.
				this._deviceLogonSuccessful = true;

				// A negative oid skips saving the device data, refreshing the sync names and
				// handling forceUpdate. Only the reset branch below still applies.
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

				if (reset) {
					// Execute device reset
					this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Fatal, TAG,
							"DEVICE RESET ACTIVATED!", "Controller.DeviceLogonCallBack");
					// The password clear and the private data deletion each have their own try, so
					// a failure in one does not stop the other or the reset.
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
					// Reset runs before the service stops. stopSelfResult only stops the service
					// when _startId matches the most recent start request. When it returns false,
					// stopSelf stops the service regardless.
					this.Reset();

					// Kill Service
					if (!stopSelfResult(_startId))
						this.stopSelf();

					// This return leaves the whole method, so after a reset neither the log
					// submission nor the UTC time request at the end is run.
					return; // No session possible after reset
				}

				// Submit local appLog
				this._appLog.SubmitApplicationLogAsync(false);

			} catch (Exception exc) {

				this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG,
						exc.toString(), StringHelpers.StacktraceToString(exc));
			}
		}

		// The UTC time request is issued after every device logon callback, including failed ones,
		// but never after a reset. Failures to issue it are ignored.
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

		try {

			if (success) {
				this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG,
						"SERVICE CALL LOGIN FINISHED!", TAG);

				// -- Now we have a userSession
				try {

					if (lMobileResult != null) {
                        OAuthToken = lMobileResult.Token;
                        OAuthRefreshToken = lMobileResult.RefreshToken;
                        // A refresh is scheduled only for a positive expiry. With zero or a
                        // negative value the tokens are stored but never refreshed from here.
                        if (lMobileResult.TokenExpiresInSeconds > 0){
                            scheduleRefreshToken(lMobileResult.TokenExpiresInSeconds);
						}
					}

                    // Authentication is set before the user settings are saved. If saving fails,
                    // the user stays authenticated, but the success intent and the push login
                    // below are skipped.
                    login_SetAuthenticated(true);

					// Save User data including projectproperties
					UserData ud = userData_getUD();
					// Only the first child of the returned element is stored, and it is stored
					// with the password already cached in _userData.
					ud.SaveUserSettings(
							(kXMLElement) userData.getChildren().firstElement(),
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

								// connectAsync does not wait for the connection. The 100 ms pause
								// only gives it a short head start before the authentication check
								// below.
								Push_GetClient().connectAsync();
								Thread.sleep(100);
							}

							// A push login is attempted only when the client is not yet
							// authenticated, a login is known, and either a password or a card ID
							// is present.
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

				// The password expired intent is sent in addition to, and before, the error or
				// invalid credentials handling below.
				if (lMobileResult != null && lMobileResult.PasswordExpired) // Indicates Expired Password
				{
					this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG,
							"Password Expired!", TAG);

					// password expired login intent
					getIntentSender().sendLoginIntent(49, null);
				}

				login_SetAuthenticated(false);

				// A web service error keeps the user settings and retries later through the login
				// timer. A rejection without ForceUpdate counts as invalid credentials and deletes
				// the stored user settings. With ForceUpdate set, the settings are kept and the
				// forced update below runs; that check applies on both the success and the failure
				// path.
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

}
