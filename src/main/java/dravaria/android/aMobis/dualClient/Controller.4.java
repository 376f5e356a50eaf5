package dravaria.android.aMobis.dualClient;
import android.app.Service;

import dravaria.android.aMobis.broadcast.MobisIntentSender;
import dravaria.android.aMobis.db.MobisDB;
import dravaria.android.aMobis.dualClient.ApplicationLog.LogLevelInternal;
import dravaria.android.aMobis.oAuth.OAuthController;
import dravaria.android.aMobis.oAuth.OAuthDataStoreItem;
import dravaria.android.aMobis.oAuth.OAuthDataStoreResult;
import dravaria.android.aMobis.oAuth.OAuthInfo;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.kXML.kXMLElement;
import dravaria.android.aMobis.webServiceClient.ICallBackController;
import dravaria.android.aMobis.webServiceClient.aMobisService;
import dravaria.android.aMobis.webServiceData.sync.SyncObject;
import dravaria.android.aMobis.webServiceData.sync.SyncObjectMosys;
import dravaria.android.pushClient.PushClient;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * 
 * This class is the Controller of the MobisClient Framework.
 */
public class Controller extends Service implements ICallBackController
{
	/**
	 * A String used for logging.
	 */
	private static final String TAG;
	/**
	 * LinkedHashMap keeps insertion order, so OnLogin and BeginSync run in the order the sync
	 * objects were added.
	 */
	private LinkedHashMap<String, SyncObject> _syncObjects;
	
	/**
	 * If the client is already authenticated and {@link Controller#Login(boolean, String, String, String)} is called again, the credentials
	 * must be the same, or a SessionException is thrown (within {@link Controller#Login(boolean, String, String, String)}).
	 */
	private boolean _authenticated = false;
	/**
	 * This flag indicates if the user has been successfully logged in locally.
	 */
	private boolean _localAuthenticated = false;
	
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
		try
		{
			String _tmpUserLogin;
			if(isCardLogin)
				_tmpUserLogin = "[card:" + card + "]";
			else
				_tmpUserLogin = login;
			
			// Re-entry guard: a call made while another attempt runs returns at once and
			// broadcasts nothing. Starting an attempt also clears a logout that Logout(true)
			// marked as pending.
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
						// Same credentials as the running session: the intents are resent without
						// any server call. Sync objects and update checks are not run again.
						_mis.sendLoginIntent(18, null);
						_mis.sendLoginIntent(11, null);
						return;
					}
					else
					{
						String _currentName = "?";
						if(_userData != null)
							_currentName = _userData.get_login();
						
						// Login declares no SessionException, so if it is an Exception it lands in
						// the outer catch(Exception). That catch logs it again and sends intent 13
						// instead of passing it on.
						SessionException se = new SessionException(String.format(
								"Please make sure to Logout from your current session before calling Login again. [newLogin=%s; currentLogin=%s]", _tmpUserLogin, _currentName));
						appLog_LogMessageInternal(LogLevelInternal.Error, TAG, se.toString(), TAG + ".Login()");
						throw se;
					}
				}
				else
					_localAuthenticated = false;
				
				CheckFileDependencies();
				
				// Long.MIN_VALUE means no app id was stored yet. A stored id that differs from the
				// current app id skips the local check and forces the remote login. A non-numeric
				// stored value throws here; the outer catch sends intent 13 and does not rethrow
				// it.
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
					// For a card login, the stored user's login replaces the login argument, so
					// push and sync work with the user name.
					if(isCardLogin)
						login = _userData.get_login();
					
					// Storing the app id lets the next login detect a change of app id.
					_mobisDB.insertIntoConfig("login_appid", String.valueOf(_appData.get_appID()));
					
					_sendLoginSucceedIntent = true;
					
					this._login = login;
					this._password = password;
					this._cardId = card;
					
					try
					{				
						// A push client error is only logged and does not fail the local login.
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
					
					_remoteLogin = true;
				}
				else
				{
					appLog_LogMessageInternal(LogLevelInternal.Warn, TAG, "Local Login attempt for User: " + _tmpUserLogin + " FAILED!", "Controller.Login()");
				
					//THIRD: REMOTE LOGIN INTO WEBSERVICE
					try
					{
						appLog_LogMessageInternal(LogLevelInternal.Debug, TAG, "WebService Call UserLoginMobil.", TAG);
						
						// The remote login only runs after the UTC request succeeds.
						if(!UTCRequest(false, false))
						{
							this._isLoginAttempt = false;
							appLog_LogMessageInternal(LogLevelInternal.Warn, TAG, "LEAVING LOGIN -> LOGIN ERROR: UTC Timesync failed or required update not received!", TAG);
							_mis.sendLoginIntent(13, getIntentSender().generateSimpleBundle("error", "LOGIN ERROR: UTC Timesync failed or required update not received!"));
							return;
						}
							
						aMobisService.UserLoginMobileResult resul = _service.UserLoginMobile(login, password, card, this._devData.get_deviceId(),
																								this._appData.get_appID(), -1L, this._appData.getVersionCode(), _appData.get_name());
						
						kXMLElement xmlResult = null;
						boolean passwordExpired = false, forceUpdate = false;
						// A null result is handled like missing user data and ends with intent 15.
						if(resul != null)
						{
							xmlResult = resul.Userdata;
							passwordExpired = resul.PasswordExpired;
							forceUpdate = resul.ForceUpdate;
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
							_userData.SaveUserSettings((kXMLElement)xmlResult.getChildren().firstElement(), password);
							
							// The card user's login is only known after SaveUserSettings has
							// stored the received user data.
							if(isCardLogin)
							{
								login = this._userData.get_login();
								
								this._login = login;
							}
							
							appLog_LogMessageInternal(LogLevelInternal.Debug, TAG, "Parsing of XML finished and User Data init!", TAG);
							
							// Unlike the local path, a push login error here is not caught on its
							// own. It reaches the catch below, and the attempt ends with intent 13
							// after the user data is already saved.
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
							// Password expiry is checked before forced update. Each sends its own
							// intent, and then the outer catch also sends intent 13 before
							// rethrowing.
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
				
				// Runs after either successful path. Mosys sync objects need name ("surname,
				// forename"), keys and user id set before InitSubscription.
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
				
				// _authenticated is set before the intents are sent. When both apply, intent 11
				// goes out before intent 18.
				if(_sendIsAuthenticatedIntent)
					_authenticated = true;
				
				_localAuthenticated = true;
				
				if(_sendIsAuthenticatedIntent)
					_mis.sendLoginIntent(11, null);
				
				if(_sendLoginSucceedIntent)
					_mis.sendLoginIntent(18, null);
				
				// A failing sync is only logged. It stops neither the other syncs nor the rest of
				// the login.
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
				
				// Update checks start only after a login that got this far.
				if(_updateChecker != null)
					_updateChecker.Start();
				
				if(_updateReminder != null)
					_updateReminder.Start();
			}
			finally
			{
				// Every way out of the attempt clears the flag here. This includes the early
				// returns, such as the one after an already-authenticated user logs in again.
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
	
	

	private ApplicationData 		_appData;
	private DeviceData 				_devData;
	private UserData 				_userData;
	private boolean 				_autoLogin;
	private LogoutTimer				_logoutTimer;
	private aMobisService 			_service;
	private PushClient 				_client;
	private UpdateChecker			_updateChecker;
	private UpdateReminder			_updateReminder;
	private String					OAuthToken = null;
	/**
	 * Set while a login attempt is running.
	 */
	private boolean 				_isLoginAttempt = false;
	private MobisDB 				_mobisDB = null;
	private MobisIntentSender 		_mis = null;
	private boolean 				_pendingLogout = false;

	String _login;
	String _password;
	String _cardId;

	public String getOauthToken() {
		return OAuthToken;
	}

	public OAuthInfo oauthLogin (String Username, String Password) {
		// Each OAuth call builds a new OAuthController from the "OAuthUrl" and "OAuthClientId"
		// properties.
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
		// A pending logout is cleared again by the next Login call.
		if(waitForSynchronization && sync_IsInProgress())
		{
			this._pendingLogout = true;
			this._logoutTimer.Start();
		}
		else
			Logout();
	}
}
