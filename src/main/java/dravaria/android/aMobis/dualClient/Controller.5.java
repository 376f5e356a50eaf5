package dravaria.android.aMobis.dualClient;
import android.app.Service;
import android.content.ContentValues;

import dravaria.android.aMobis.broadcast.MobisIntentSender;
import dravaria.android.aMobis.data.PasswordInfo;
import dravaria.android.aMobis.mosys.MosysException;
import dravaria.android.aMobis.util.Guid;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.kXML.kXMLElement;
import dravaria.android.aMobis.webServiceClient.ICallBackController;
import dravaria.android.aMobis.webServiceClient.aMobisService;
import dravaria.android.aMobis.webServiceData.sync.SyncBean;
import dravaria.android.aMobis.webServiceData.sync.SyncException;
import dravaria.android.aMobis.webServiceData.sync.SyncObject;
import dravaria.android.aMobis.webServiceData.sync.SyncObjectApplication;
import dravaria.android.aMobis.webServiceData.sync.SyncObjectContacts;
import dravaria.android.aMobis.webServiceData.sync.SyncObjectMosys;
import dravaria.android.aMobis.webServiceData.sync.SyncObjectService;
import dravaria.android.pushClient.PushClient;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

public class Controller extends Service implements ICallBackController
{
	private static final String TAG;

	private ApplicationData _appData;
	private ApplicationLog _appLog;
	private ApplicationUpdateHandler _appUpdateHandler;
	String _cardId;
	private PushClient _client;
	private DeviceData _devData;
	String _login;
	private LogoutTimer _logoutTimer;
	private boolean _network_connected;
	String _password;
	private aMobisService _service;
	private UpdateChecker _updateChecker;
	private UpdateReminder _updateReminder;
	private UserData _userData;

	private boolean _authenticated = false;
	private boolean _localAuthenticated = false;
	private boolean _isMosysApp = false;
	
	private MobisIntentSender _mis = null;
	
	private String OAuthToken = null;
	private String OAuthRefreshToken = null;
	
	// sync vars
	private LinkedHashMap<String, SyncObject> _syncObjects;
	
	
	// logout vars
	private boolean _pendingLogout = false;
	
	
	// sync controller code
	@Override
	public void syncCompleted(String synObjectIdentifier)
	{
		// Logout is deferred while any sync object is still busy. Each completed sync re-checks,
		// and the last one to finish performs the logout.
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
			// Cleared first so that a later syncCompleted does not trigger a second logout.
			_pendingLogout = false;
			
			this._logoutTimer.Stop();
			
			// check session
			this.login_CheckSession();
			
			// stop gps service
			if(GPS_isEnabled() && GPS_isListening())
			{
				GPS_stopListening();
			}
			
			// Credentials and tokens are cleared only for an authenticated session. Intent 20 is
			// sent only in that case.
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
			
			// Push logout has its own try block, so a push failure is logged and the databases are
			// still closed.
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
		if(this._updateReminder != null) this._updateReminder.Stop();
		
		// stop application update handler
		this.AbortApplicationUpdateHandler();
		
		// call onlogout for all syncobjects
		if(_syncObjects != null)
		{
			// Each OnLogout runs in its own try block, so one failing sync object does not stop
			// the rest from being notified.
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
		
		// Failures here are ignored on purpose so the app log is still submitted.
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
	 * Changes the password of the logged-in user, using the stored login and password as the old
	 * credentials. Intent codes: 56 means changed, 57 means empty or rejected by the server, 58
	 * means a session or HTTP error.
	 */
	public void ChangePassword(String newPassword)
    {
		try
    	{
    		// The session is checked before input validation. An invalid session reports 58 even
    		// when the new password is empty.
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
		
		// When there is no network, the method returns without calling the server and without
		// sending any intent.
		if(this._network_connected)	
		{
			try 
			{
				boolean stat = this._service.UserChangePassword(this._userData.get_login(), this._userData.get_password(), newPassword);
				if(stat)
				{
					// Local credentials are updated only after the server accepts the change. This
					// keeps the stored password in step with the server.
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
	 * Same flow and intent codes as the session variant, but without a session check. The caller
	 * supplies the old credentials.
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
	
	public PasswordInfo GetPasswordInfo()
	{
		// The locally saved policy is preferred. The server is asked only when nothing is saved.
		// The result is null if both sources fail.
		PasswordInfo pi = PasswordInfo.LoadPasswordInfo();
		if(pi==null)
		{
			pi = this.GetPasswordInfoFromServer();
		}
		
		return pi;
	}
	
	public PasswordInfo GetPasswordInfoFromServer()
	{
		PasswordInfo pi = null;
		try
		{
			kXMLElement xmlPwInfo = this._service.GetPasswordPolicy(_devData.get_deviceId(), 
					this._appData.get_appID());
			
			if(xmlPwInfo!=null)
			{
				// Only the first child element of the response is read as the policy.
				pi = PasswordInfo.SetPasswordInfo((kXMLElement) xmlPwInfo.getChildren().firstElement());
				pi.setPolicyEnabled(true);
				// Saved so that the next GetPasswordInfo call is served locally without a server
				// round trip.
				pi.SavePasswordInfo();
			}
		}
		catch(Exception ex)
		{
			this.appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
		}
		return pi;
	}
	
	public void http_doAppSync(String triggerID)
	{
		// Only runs for an authenticated session, either online or local. Every
		// SyncObjectApplication is started, and a failure in one is logged without stopping the
		// others.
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
	
	private void sync_GetSyncObjectSystemProperties()
	{
		try
		{
			if(this._userData.get_systemProperties()!=null && this._userData.get_systemProperties().containsKey("System"))
			{
			
				String connectionLogin = null;
				String connectionPassword = null;
				String encryptionPassword = null;
				
				
				// Keys missing from the "System" group stay null. The null values are still pushed
				// to every sync object and overwrite any earlier values.
				Hashtable<String, String> systemProps = (Hashtable<String, String>) this._userData.get_systemProperties().get("System");
				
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
	 * Produces a device-bound key: the same seed on the same device always gives the same value.
	 * MD5 yields a 16-byte digest, which is returned as hex. If hashing fails, the unhashed seed
	 * plus device GUID is returned instead.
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
	
	private void sync_updateSyncUser(final String newLogin)
	{
		if(_syncObjects == null || _syncObjects.size()<=0)
		{
			return;// do not modify login.
		}
		
		for(SyncObject so: _syncObjects.values())
		{
			// Only SyncObjectService instances receive the new login. Other sync object types keep
			// their credentials.
			if(so instanceof SyncObjectService)
			{
				SyncObjectService s = (SyncObjectService)so;
				// A running sync only causes a log entry. The login and user id are still replaced
				// while the sync runs.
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
	
	public SyncObjectApplication sync_getSyncObject()
	{
		// Returns the first SyncObjectApplication in insertion order. Returns null when no sync
		// objects exist yet.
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
	
	public void sync_RegisterBean(SyncBean bean) throws SyncException
	{
		SyncObjectApplication soa = sync_getSyncObject();
		if(soa==null)
		{
			// Error code 4 signals that no application sync object is available for the bean.
			throw new SyncException("SyncException: No Synchronizatin Objects initialized!", 4);
		}
		soa.RegisterBean(bean);
	}
	
	@Deprecated
	public SyncObjectApplication sync_getAppSyncBean()
	{
		return sync_getSyncObject();
	}
	
	public long sync_GetLastSuccessfullSync()
	{
		SyncObjectApplication appBean = sync_getSyncObject();
		// -1 means no sync has been recorded, or no application sync object exists.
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
	
	public boolean sync_IsInProgress()
	{
		// Unlike the lookup methods, this expects _syncObjects to be set. A null map throws here.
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
	
	public boolean Mosys_Enabled()
	{
		if(_isMosysApp)
		{		
			SyncObjectMosys so = Mosys_getSyncObject();
			// Enabled only for Mosys apps whose sync object has left its init state. The Mosys
			// getters below rely on this check to dereference Mosys_getSyncObject() without a null
			// test.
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
		// Applies to every SyncObjectMosys, including contact sync objects. Mosys_getSyncObject
		// excludes those.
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
	
	public void Mosys_StartSync(ArrayList<String> tables) throws MosysException
	{
		// Every exception, including the two MosysExceptions thrown below, is caught and logged
		// here. Callers therefore never receive them despite the throws clause.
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
					// A sync that is already running is reported with MOSYS_NO_ERROR, not as a
					// configuration error.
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
		// 0 is returned when Mosys is not enabled, so it cannot be told apart from "no error
		// code".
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
		// -1 means Mosys is not enabled.
		return -1;
	}
	
	public String Mosys_GetParkey()
	{
		// Throws if no foreign keys are loaded. Returns null when there is no "parkey" entry.
		return (String) this._userData.get_foreignKeys().get("parkey");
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
		// Unlike the status getters, data access throws a configuration error when Mosys is not
		// enabled, rather than returning a default.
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
	
	public SyncObjectMosys Mosys_getSyncObject()
	{
		if(_syncObjects!=null)
		{
			for(SyncObject so: this._syncObjects.values())
			{
				// SyncObjectContacts is skipped even when it is also a SyncObjectMosys. The first
				// remaining match in insertion order is returned.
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
		// null, not an empty list, when Mosys is not enabled.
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
	
	public String appData_GenerateGuid()
	{
		// Random on every call. The deprecated seeded overload is the one to use when the same
		// input must give the same id.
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
}
