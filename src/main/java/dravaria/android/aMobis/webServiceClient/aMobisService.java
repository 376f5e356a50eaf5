/*
 * Client for a web service that exchanges gzip-compressed XML. Each public operation fills a
 * RequestData with the shared culture, a request type and its own fields, sends it through the
 * synchronized DoRequest, and turns the parsed ResponseData into a small result object or a
 * boolean. Every operation comes in three layers: a blocking method that may throw, a WithCallback
 * method that catches exceptions and hands result and exception to a callback interface, and an
 * Async method that wraps the callback layer in a Runnable delegate and runs it on a cached thread
 * pool. DoRequest holds a partial wake lock for the whole exchange, lazily builds one
 * OkHttpClient, posts the gzip body, gunzips and parses the UTF-16 reply, and records the
 * connection timestamps that the getters expose. DoRequest is synchronized on the instance, so
 * concurrent Async calls on one service send their requests one at a time.
 */
package dravaria.android.aMobis.webServiceClient;

import android.os.SystemClock;

import dravaria.android.aMobis.dualClient.ApplicationLog;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.dualClient.PowerManagement;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.kXML.kXMLElement;
import dravaria.android.aMobis.webServiceData.DeviceCommand;
import dravaria.android.aMobis.webServiceData.DeviceCommandResult;
import dravaria.android.aMobis.webServiceData.MobisEnumerations.RequestType;
import dravaria.android.aMobis.webServiceData.MobisEnumerations.ResponseDetail;
import dravaria.android.aMobis.webServiceData.MobisEnumerations.ResponseType;
import dravaria.android.aMobis.webServiceData.ReleaseInfo;
import dravaria.android.aMobis.webServiceData.RequestData;
import dravaria.android.aMobis.webServiceData.RequestFileStats;
import dravaria.android.aMobis.webServiceData.ResponseData;
import dravaria.android.aMobis.webServiceData.sync.SyncBean;
import dravaria.android.aMobis.webServiceData.sync.SyncBeanResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.cert.CertificateException;
import java.util.Date;
import java.util.Vector;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

public class aMobisService 
{	
	private static final String TAG = "mobis_aMobisService";
	/**
	 * Content type declared by the request body of every POST; the body bytes themselves are
	 * gzip-compressed by the body writer inside DoRequest.
	 */
	public static final MediaType MEDIA_TYPE_MOBIS = MediaType.parse("application/mobis-gzip");
	
	ResponseData _response;
	OkHttpClient _okHttpClient;
	/**
	 * Gzip stream of the request body currently being written; it is assigned anew each time the
	 * body writer runs and is closed by that same writer.
	 */
	GZIPOutputStream gzipout;
	long _curReleaseTmp;
	long _wantedReleaseTmp;
	
	
	/**
	 * Always true here; it gates the console print in GetReleaseFile.
	 */
	boolean comment = true;
	/**
	 * When true, the next DoRequest appends ";deviceside=true" to the URL; _isextendedset records
	 * that the suffix was added, so later requests do not append it a second time.
	 */
	boolean _extendedRequest = false;
	boolean _isextendedset = false;
	private String _url;
	/**
	 * Reported only by logService and its accessors; DoRequest always decodes replies as UTF-16,
	 * whatever this holds.
	 */
	private String _encoding = "";
	private Vector<String> _serverErrorMessages;
	private String _cookie;
	boolean connClosed = false;
	/**
	 * Culture tag copied into every request; nothing in this class changes it after construction.
	 */
	private String _culture = "de-DE";
	/**
	 * Set to true after the first request that gets a successful HTTP reply; nothing in this class
	 * sets it back to false.
	 */
	boolean hasWebConnection = false;
	
	/**
	 * Time of the last exchange that was delivered, parsed and not answered with an Error response
	 * type; null after a transport failure or an Error reply.
	 */
	private Date lastSuccessfulConnection;
	/**
	 * Taken from the controller clock before each send, so it moves forward even when the request
	 * then fails.
	 */
	private Date lastConnectionAttempt;

	// runs the Async variants of the requests
	private ThreadPoolExecutor _threadPool = (ThreadPoolExecutor) Executors.newCachedThreadPool();
	
	/**
	 * Leaves the URL unset, so set_url must be called before the first request.
	 */
	public aMobisService()
	{
	}
	
	public aMobisService(String url, String encoding)
	{
		this();
		_url = url;
		_encoding = encoding;
	}
	
	/**
	 * Server time plus the total round-trip time that DoRequest measured for that request.
	 */
	public class TimeResult
	{
		public Date Date = null;
		public long RequestDurationMilliSec = 0;
	}
	
	/**
	 * Three outcomes: an OK reply yields the server's local time and duration; an Error reply is
	 * logged and rethrown as an Exception; any other response type, including null, returns null
	 * silently. Transport failures already throw from DoRequest.
	 */
	public TimeResult GetLocalTime(long applicationID, long userID)
	throws SecurityException, CertificateException, IOException, Exception
	{
		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "PERFORMING LOCALTIME REQUEST", TAG);
		RequestData requestData = new RequestData();
		requestData.set_culture(_culture);
		requestData.set_requestType(RequestType.GetLocalTime);
		requestData.set_appID(applicationID);
		requestData.set_userId(userID);
		
		ResponseData response = this.DoRequest(true, requestData);
		if (response.get_responseType() != null && response.get_responseType() == ResponseType.OK) {
			TimeResult result = new TimeResult();
			result.Date = response.get_localDateTime();
			result.RequestDurationMilliSec = response.get_requestDurationMilliSec();
			return result;
		} else if (response.get_responseType() != null && response.get_responseType() == ResponseType.Error) {
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "WEBERROR: " + response.get_errorMessage(), TAG);

			throw new Exception(("WebError on LocalTime Request: " + response.get_errorMessage()));
		}
		return null;
	}
	
	/**
	 * Same flow as GetLocalTime but with the UTC field, except that a reply that is neither OK nor
	 * Error also broadcasts a service intent with code 10 before returning null.
	 */
	public TimeResult GetUtcTime(long applicationID, long userID)
	throws SecurityException, CertificateException, IOException, Exception
	{
		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "PERFORMING UTCREQUEST", TAG);
		RequestData requestData = new RequestData();
		requestData.set_culture(_culture);
		requestData.set_requestType(RequestType.GetUtcTime);
		requestData.set_appID(applicationID);
		requestData.set_userId(userID);
		
		ResponseData response = this.DoRequest(true, requestData);
		if (response.get_responseType() != null && response.get_responseType() == ResponseType.OK) {
			TimeResult result = new TimeResult();
			result.Date = response.get_utcDateTime();
			result.RequestDurationMilliSec = response.get_requestDurationMilliSec();
			return result;
		} else if (response.get_responseType() != null && response.get_responseType() == ResponseType.Error) {
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "WEBERROR: " + response.get_errorMessage(), TAG);

			throw new Exception(("WebError on UTC Request: " + response.get_errorMessage()));
		} else {
			Controller.get().getIntentSender().sendMobisServiceIntent(10, null);
		}
		return null;
	}
	
	/**
	 * Always calls PingCallBack exactly once: with the result and a null exception, or with a null
	 * result and the caught exception. When GetUtcTime returns null without throwing, both
	 * arguments are null.
	 */
	public void GetUtcTimeWithCallback(ICallBackController caller, long applicationId, long userId)
	{
		TimeResult result = null;
		Exception exception = null;
		try {
			result = this.GetUtcTime(applicationId, userId);
		} catch (Exception e) {
		    try {
                Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, "ERROR ON UTCREQUEST: " + e.toString(), TAG);
            } catch (Exception e1) {
                // a failure while logging is ignored
            }
			exception = e;
		}
		caller.PingCallBack(result, exception);
	}
	
	/**
	 * Captures the arguments so the callback form can run later on a pool thread; run only
	 * forwards them.
	 */
	public class GetUtcTimeDelegate implements Runnable
	{
		ICallBackController _caller;
		long _applicationID;
		long _userID;
		
		public GetUtcTimeDelegate(ICallBackController caller, long applicationId, long userID)
		{
			_caller = caller;
			_applicationID = applicationId;
			_userID = userID;
		}
		@Override
		public void run()
		{
			aMobisService.this.GetUtcTimeWithCallback(_caller, _applicationID, _userID);
		}	
	}
	
	/**
	 * Returns at once; PingCallBack is later invoked on a pool thread, not on the thread that
	 * called this method.
	 */
	public void GetUtcTimeAsync(ICallBackController caller, long applicationId, long userID)
	{
		GetUtcTimeDelegate del = new GetUtcTimeDelegate(caller, applicationId, userID);
		_threadPool.execute(del);
	}
	
	/**
	 * The defaults describe a failed logon, with -1 as the "no device id" marker that
	 * DeviceLogonWithCallback checks.
	 */
	public class DeviceLogonResult {
		public boolean Result = false;
		public long DeviceId = -1;
		public boolean ResetDevice = false;
		public String FriendlyDeviceName = null;
        public boolean ForceUpdate = false;
	}
	
	/**
	 * Sends device and SIM details in one DeviceLogon request; simCountry travels in the oemInfo
	 * field. Any response type other than OK does not throw here and returns the defaults, Result
	 * false and DeviceId -1.
	 */
	public DeviceLogonResult DeviceLogon(String deviceID, long applicationID, String phoneImei, String simCardImsi, String simCardNumber, String simCountry, String phoneNumber,
										String macAddress, Integer versionCode, String packageName, Boolean confirmInstallation)
			throws SecurityException, CertificateException, IOException, Exception {

		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "PERFORMING DEVICELOGON...", TAG);
		DeviceLogonResult result = new DeviceLogonResult();

		RequestData requestData = new RequestData();
		requestData.set_culture(_culture);
		requestData.set_requestType(RequestType.DeviceLogon);
		requestData.set_deviceID(deviceID);
		requestData.set_appID(applicationID);
		requestData.set_phoneIMEI(phoneImei);
		requestData.set_simCardIMSI(simCardImsi);
		requestData.set_simCardNumber(simCardNumber);
		requestData.set_oemInfo(simCountry);
		requestData.set_phoneNumber(phoneNumber);
		requestData.set_macAddress(macAddress);
		requestData.set_versionCode(versionCode);
		requestData.set_packageName(packageName);
		requestData.set_confirmInstallation(confirmInstallation);


		ResponseData response = this.DoRequest(false, requestData);
		if (response.get_responseType() == ResponseType.OK) {
			result.Result = true;
			result.DeviceId = response.get_mobisDeviceID();
			result.ResetDevice = response.is_resetDevice();
			result.FriendlyDeviceName = response.get_friendlyDeviceName();
            result.ForceUpdate = response.get_forceUpdate();
		}
		return result;
	}

	/**
	 * Turns a DeviceId of -1 into an exception even when nothing was thrown, so the callback gets
	 * a non-null exception whenever no device id came back. For example, a non-OK reply leaves
	 * DeviceId at -1 and produces "Device Logon Failed.".
	 */
	public void DeviceLogonWithCallback(ICallBackController caller, String deviceID, long applicationID, String phoneImei,
								 String simCardImsi, String simCardNumber, String simCountry, String phoneNumber,
								 String macAddress, Integer versionCode, String packageName, Boolean confirmInstallation) {
		DeviceLogonResult result = null;
		Exception exception = null;
		try {
			result = this.DeviceLogon(deviceID, applicationID, phoneImei, simCardImsi, simCardNumber, simCountry,
										phoneNumber, macAddress, versionCode, packageName, confirmInstallation);
			if (result.DeviceId == -1)
				exception = new Exception("Device Logon Failed.");
		} catch (Exception e) {
			exception = e;
		}
		// result stays null only when DeviceLogon threw, in which case the callback receives the
		// same defaults a failed logon would carry.
		if (result != null)
			caller.DeviceLogonCallBack(result.DeviceId, result.ResetDevice, result.FriendlyDeviceName, result.ForceUpdate, exception);
		else
			caller.DeviceLogonCallBack(-1, false, null, false, exception);
	}

	/**
	 * Holds the logon arguments for later execution; the value stored as _oemId is passed in the
	 * position DeviceLogon names simCountry.
	 */
	public class DeviceLogonDelegate implements Runnable
	{
		ICallBackController _caller;
		long _applicationId;
		String _deviceId;
		String _phoneImei;
		String _simCardImsi;
		String _simCardNumber;
		String _oemId;
		String _phoneNumber;
		String _macAddress;
		Integer _versionCode;
		String _packageName;
		Boolean _confirmInstallation;

		public DeviceLogonDelegate(ICallBackController caller, String deviceID, long applicationID, String phoneImei,
								   String simCardImsi, String simCardNumber, String oemId, String phoneNumber,
								   String macAddress, Integer versionCode, String packageName, Boolean confirmInstallation) {
			_caller = caller;
			_applicationId = applicationID;
			_deviceId = deviceID;
			_phoneImei = phoneImei;
			_simCardImsi = simCardImsi;
			_simCardNumber = simCardNumber;
			_oemId = oemId;
			_phoneNumber = phoneNumber;
			_macAddress = macAddress;
			_versionCode = versionCode;
			_packageName = packageName;
			_confirmInstallation = confirmInstallation;
		}
		@Override
		public void run() {
			aMobisService.this.DeviceLogonWithCallback(_caller, _deviceId, _applicationId, _phoneImei, _simCardImsi, _simCardNumber, _oemId, _phoneNumber,
					_macAddress, _versionCode, _packageName, _confirmInstallation);
		}
	}

	/**
	 * Schedules the logon on the pool and returns immediately; DeviceLogonCallBack fires on a pool
	 * thread.
	 */
	public void DeviceLogonAsync(ICallBackController caller, String deviceID, long applicationID, String phoneImei,
								 String simCardImsi, String simCardNumber, String oemId, String phoneNumber,
								 String macAddress, Integer versionCode, String packageName, Boolean confirmInstallation) {
		DeviceLogonDelegate del = new DeviceLogonDelegate(caller, deviceID, applicationID, phoneImei, simCardImsi, simCardNumber, oemId, phoneNumber, macAddress, versionCode, packageName, confirmInstallation);
		_threadPool.execute(del);
	}

	/**
	 * Fields are package-private; the release numbers stay -1 and the infos null when nothing is
	 * filled in.
	 */
	public class GetPersonalUpdateInfoResult {
		boolean Result = false;
		long RelCurrent = -1;
		long RelWanted = -1;
		ReleaseInfo RelInfoCurrent;
		ReleaseInfo RelInfoWanted;
		kXMLElement Data;
	}
	
	/**
	 * Copies release numbers, release infos and the data element from the reply whatever its
	 * response type; only Result tells whether the reply was OK, so callers must check it before
	 * trusting the other fields.
	 */
	public GetPersonalUpdateInfoResult GetPersonalUpdateInfo(long applicationID, String deviceID, long curReleaseTmp, long wantedReleaseTmp)
	throws SecurityException, CertificateException, IOException, Exception
	{
		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "PERFORMING PERSONALUPDATEINFO", TAG);
		RequestData requestData = new RequestData();
		requestData.set_culture(_culture);
		requestData.set_requestType(RequestType.GetPersonalUpdateInfo);
		requestData.set_deviceID(deviceID);
		requestData.set_appID(applicationID);
		requestData.set_currentRelease(curReleaseTmp);
		requestData.set_wantedRelease(wantedReleaseTmp);
				
		
		ResponseData response = this.DoRequest(false, requestData);
		ReleaseInfo currentReleaseInfo = response.get_currentReleaseInfo();
		ReleaseInfo wantedReleaseIfo = response.get_wantedReleaseInfo();
		GetPersonalUpdateInfoResult result = new GetPersonalUpdateInfoResult();
		result.Result = response.get_responseType() == ResponseType.OK;
		result.RelInfoCurrent = currentReleaseInfo;
		result.RelInfoWanted = wantedReleaseIfo;
		result.RelCurrent = response.get_currentRelease();
		result.RelWanted = response.get_wantedRelease();
		result.Data = response.get_data();
		return result;
	}
	
	/**
	 * On an exception a fresh result is built, so the callback still receives Result false,
	 * release numbers of -1 and null infos and data instead of failing on a null result.
	 */
	public void GetPersonalUpdateInfoWithCallback(ICallBackController caller, long applicationID, String deviceID, long currentRelease, long wantedRelease)
	{
		GetPersonalUpdateInfoResult result = null;
		Exception exception = null;
		try
		{
			result = this.GetPersonalUpdateInfo(applicationID, deviceID, currentRelease, wantedRelease);
		}
		catch (Exception ex) {
		    result = new GetPersonalUpdateInfoResult();
		    result.Result = false;
			exception = ex;
		}
		caller.PersonalUpdateCallBack(result.Result, exception, result.RelCurrent, result.RelWanted, result.RelInfoCurrent, result.RelInfoWanted, result.Data);
	}
	
	
	/**
	 * Delegate holding the update-info arguments; run forwards them to the callback form.
	 */
	public class GetPersonalUpdateInfoDelegate implements Runnable
	{
		ICallBackController _caller;
		long _applicationId;
		String _deviceId;
		long _relCurrent;
		long _relWanted;
		
	public GetPersonalUpdateInfoDelegate(ICallBackController caller, long applicationId,
				String deviceId, long currentRelease, long wantedRelease)
		{
			_caller = caller;
			_applicationId = applicationId;
			_deviceId = deviceId;
			_relCurrent = currentRelease;
			_relWanted = wantedRelease;
		}
		@Override
		public void run()
		{
			aMobisService.this.GetPersonalUpdateInfoWithCallback(_caller, _applicationId, _deviceId, _relCurrent, _relWanted);
		}	
	
	}
	
	/**
	 * Queues the update-info request on the pool; PersonalUpdateCallBack runs on a pool thread.
	 */
	public void GetPersonalUpdateInfoAsync(ICallBackController caller, long applicationId, String deviceId, long currentRelease, long wantedRelease)
	{
		GetPersonalUpdateInfoDelegate del = new GetPersonalUpdateInfoDelegate(caller, applicationId, deviceId, currentRelease, wantedRelease);
		_threadPool.execute(del);

	}
	
	/**
	 * Returns true only for an OK reply; any other response type gives false without throwing
	 * here.
	 */
	public boolean ConfirmInstallation(long releaseID, long applicationID, String deviceID)
	throws SecurityException, CertificateException, IOException, Exception
	{
		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "PERFORMING CONF INSTALLATION...", TAG);
		
		RequestData requestData = new RequestData();
		
		requestData.set_culture(_culture);
		requestData.set_requestType(RequestType.ConfirmInstallation);
		requestData.set_deviceID(deviceID);
		requestData.set_appID(applicationID);
		requestData.set_releaseID(releaseID);
		boolean returnvalue = false;
		ResponseData response = this.DoRequest(false, requestData);
		returnvalue = response.get_responseType() == ResponseType.OK;
		
		return returnvalue;
	}
	
	/**
	 * result stays false when an exception was caught, so the callback gets false plus the
	 * exception.
	 */
	public void ConfirmInstallationWithCallback(ICallBackController caller, long releaseID, long applicationID, String deviceID)
	{
		boolean result = false;
		Exception exception = null;
		try
		{
			result = this.ConfirmInstallation(releaseID, applicationID, deviceID);
		}
		catch (Exception ex) { exception = ex; }
		caller.ConfirmInstallationCallBack(result, exception);
	}
	
	/**
	 * Delegate for confirming an installation; run forwards the stored ids in the order
	 * ConfirmInstallationWithCallback expects.
	 */
	public class ConfirmInstallationDelegate implements Runnable
	{
		ICallBackController _caller;
		long _applicationId;
		String _deviceId;
		long _releaseId;
		
		public ConfirmInstallationDelegate(ICallBackController caller, long releaseId, long applicationId, String deviceId)
		{
			_caller = caller;
			_applicationId = applicationId;
			_deviceId = deviceId;
			_releaseId = releaseId;
		}
		@Override
		public void run()
		{
			aMobisService.this.ConfirmInstallationWithCallback(_caller, _releaseId, _applicationId, _deviceId);
		}	
	
	}
	
	/**
	 * Queues the confirmation on the pool; ConfirmInstallationCallBack runs on a pool thread.
	 */
	public void ConfirmInstallationAsync(ICallBackController caller, long releaseId, long applicationId, String deviceId)
	{
		ConfirmInstallationDelegate del = new ConfirmInstallationDelegate(caller, releaseId, applicationId, deviceId);
		_threadPool.execute(del);
	}
	/**
	 * Userdata is filled only for an OK reply; the token fields stay null or 0 otherwise.
	 */
	public class UserLoginMobileResult
	{

		public kXMLElement Userdata;
		public boolean PasswordExpired;
        public boolean ForceUpdate = false;
        public String Token;
        public String RefreshToken;
        public int TokenExpiresInSeconds;
	}
	
	/**
	 * On an OK reply copies user data, password-expired flag, force-update flag and token fields.
	 * Error or Unknown replies are logged and thrown as an Exception; any other non-OK type
	 * returns a result with null Userdata but with PasswordExpired and ForceUpdate set, so a
	 * caller can tell a refused login from a failed request.
	 */
	public UserLoginMobileResult UserLoginMobile(String login, String password, String cardId, String deviceId, long applicationId, long releaseId, Integer versionCode, String packageName)
	throws SecurityException, CertificateException, IOException, Exception
	{
		UserLoginMobileResult result = new UserLoginMobileResult();
		
		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "SERVICE: LOGIN REQUEST...", TAG);
		RequestData requestData = new RequestData();
		requestData.set_culture(_culture);
		// A non-null cardId switches the request to card login; with a null cardId the login and
		// password are the credentials of a UserLoginMobile request.
		requestData.set_requestType(cardId != null ? RequestType.UserLoginCard : RequestType.UserLoginMobile);
		requestData.set_deviceID(deviceId);
		requestData.set_appID(applicationId);;
		requestData.set_login(login);
		requestData.set_password(password);
		requestData.set_cardId(cardId);
		requestData.set_versionCode(versionCode);
		requestData.set_packageName(packageName);

		ResponseData response = this.DoRequest(true, requestData);
		if (response.get_responseType() == ResponseType.OK)
		{
			result.Userdata = response.get_data();
			result.PasswordExpired = response.get_responseDetail() == ResponseDetail.PasswordExpired;
            result.ForceUpdate = response.get_forceUpdate();
            result.Token = response.get_token();
            result.RefreshToken = response.get_refreshToken();
            result.TokenExpiresInSeconds = response.get_tokenExpiresInSeconds();
		}
		else
		{
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "Login ResponseTye: " + response.get_responseType(), null);
			if (response.get_responseType() == ResponseType.Error)
			{
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "Login Error - ErrorMessage: " + response.get_errorMessage() + " (ErrorType: " 
						+ response.get_errorType() + ")", null);
			}
			if ((response.get_responseType() == ResponseType.Error) || (response.get_responseType() == ResponseType.Unknown))
			{
				throw new Exception("User Login failed due to a web request problem. (ResponseType = " + response.get_responseType() + ")");
			}
			result.PasswordExpired = response.get_responseDetail() == ResponseDetail.PasswordExpired;
            result.ForceUpdate = response.get_forceUpdate();
		}
		return result;
	}
	
	/**
	 * result becomes true only when user data came back. userData starts as an empty element, so
	 * LoginCallBack always receives a non-null element, even after an exception.
	 */
	public void UserLoginMobileWithCallback(ICallBackController caller, String login, String password, String cardId, String deviceId, long applicationId, long releaseId, Integer versionCode, String packageName)
	{
		boolean result = false;
		Exception exception = null;
		UserLoginMobileResult userLoginResult = null;
		kXMLElement userData = new kXMLElement();
		try
		{
			userLoginResult = this.UserLoginMobile(login, password, cardId, deviceId, applicationId, releaseId, versionCode, packageName);
			if (userLoginResult != null && userLoginResult.Userdata != null)
			{
				userData = userLoginResult.Userdata;
				result = true;
			}
		}
		catch (Exception ex) {
			exception = ex;
		}
		caller.LoginCallBack(result, exception, userData, userLoginResult);
	}
	/**
	 * Delegate carrying the login arguments, including the card id, to the callback form on a pool
	 * thread.
	 */
	public class UserLoginMobileDelegate implements Runnable
	{
		ICallBackController _caller;
		long _applicationId;
		String _deviceId;
		String _login;
		String _password;
		long _releaseId;
        String _cardId;
        Integer _versionCode;
        String _packageName;
		
		public UserLoginMobileDelegate(ICallBackController caller, String login, String password, String cardId, String deviceId, long applicationId, long releaseId, Integer versionCode, String packageName)
		{
			_caller = caller;
			_applicationId = applicationId;
			_deviceId = deviceId;
			_login = login;
			_password = password;
			_releaseId = releaseId;
            _cardId = cardId;
            _versionCode = versionCode;
            _packageName = packageName;
		}
		@Override
		public void run()
		{
			aMobisService.this.UserLoginMobileWithCallback(_caller, _login, _password, _cardId, _deviceId, _applicationId, _releaseId, _versionCode, _packageName);
		}		
	}
	/**
	 * Queues the login on the pool; LoginCallBack runs on a pool thread.
	 */
	public void UserLoginMobileAsync(ICallBackController caller, String login, String password, String cardId, String deviceId, long applicationId, long releaseId, Integer versionCode, String packageName)
	{
		UserLoginMobileDelegate del = new UserLoginMobileDelegate(caller, login, password, cardId, deviceId, applicationId, releaseId, versionCode, packageName);
		_threadPool.execute(del);
	}

	/**
	 * Success is true only for an OK reply; the token fields are filled only then.
	 */
	public class UserRefreshTokenResult
	{
		public boolean Success;
		public String Token;
		public int TokenExpiresInSeconds;
		public String RefreshToken;
	}

	/**
	 * Exchanges a refresh token for a new token pair. A non-OK reply returns Success false without
	 * throwing here.
	 */
	public UserRefreshTokenResult UserRefreshToken(String refreshToken, String deviceId, long userId, long applicationId)
			throws Exception
	{
		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "PERFORMING REFRESH TOKEN...", TAG);
		UserRefreshTokenResult result = new UserRefreshTokenResult();
		result.Success = false;
		RequestData requestData = new RequestData();
		requestData.set_culture(_culture);
		requestData.set_deviceID(deviceId);
		requestData.set_userId(userId);
		requestData.set_appID(applicationId);
		requestData.setRefreshToken(refreshToken);
		requestData.set_requestType(RequestType.RefreshToken);
		ResponseData response = this.DoRequest(true, requestData);
		if (response.get_responseType() == ResponseType.OK)
		{
			result.Success = true;
			result.Token = response.get_token();
			result.TokenExpiresInSeconds = response.get_tokenExpiresInSeconds();
			result.RefreshToken = response.get_refreshToken();
		}
		return result;
	}

	/**
	 * The callback receives a null result when an exception was caught, so it must check the
	 * exception before reading the result.
	 */
	public void UserRefreshTokenWithCallback(ICallBackController caller, String refreshToken, String deviceId, long userId, long applicationId)
	{
		UserRefreshTokenResult result = null;
		Exception exception = null;
		try
		{
			result = this.UserRefreshToken(refreshToken, deviceId, userId, applicationId);
		}
		catch (Exception ex) {
			exception = ex;
		}
		caller.UserRefreshTokenCallBack(result, exception);
	}

	/**
	 * Delegate carrying the refresh-token arguments to the callback form.
	 */
	public class UserRefreshTokenDelegate implements Runnable
	{
		ICallBackController _caller;
		String _refreshToken;
		long _applicationId;
		String _deviceId;
		long _userId;

		public UserRefreshTokenDelegate(ICallBackController caller, String refreshToken, String deviceId, long userId, long applicationId)
		{
			_caller = caller;
			_refreshToken = refreshToken;
			_applicationId = applicationId;
			_deviceId = deviceId;
			_userId = userId;
		}
		@Override
		public void run()
		{
			aMobisService.this.UserRefreshTokenWithCallback(_caller, _refreshToken, _deviceId, _userId, _applicationId);
		}
	}

	/**
	 * Queues the refresh on the pool; UserRefreshTokenCallBack runs on a pool thread.
	 */
	public void UserRefreshTokenAsync(ICallBackController caller, String refreshToken, String deviceId, long userId, long applicationId)
	{
		UserRefreshTokenDelegate del = new UserRefreshTokenDelegate(caller, refreshToken, deviceId, userId, applicationId);
		_threadPool.execute(del);
	}

	/**
	 * Sends login, old and new password only, with no device or application id; returns true only
	 * for an OK reply.
	 */
	public boolean UserChangePassword(String login, String oldPassword, String newPassword)
	throws SecurityException, CertificateException, IOException, Exception
	{
		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "PERFORMING CHANGE PASSWORD...", TAG);
		RequestData requestData = new RequestData();
		requestData.set_culture(_culture);
		requestData.set_requestType(RequestType.UserChangePassword);
		requestData.set_login(login);
		requestData.set_password(oldPassword);
		requestData.set_newPassword(newPassword);
		boolean returnvalue = false;
		
		ResponseData response = this.DoRequest(true, requestData);
		returnvalue = response.get_responseType() == ResponseType.OK;
		
		return returnvalue;
	}
	
	/**
	 * The callback gets false plus the exception when the request threw.
	 */
	public void UserChangePasswordWithCallback(ICallBackController caller, String login, String oldPassword, String newPassword)
	{
		boolean result = false;
		Exception exception = null;
		try
		{
			result = this.UserChangePassword(login, oldPassword, newPassword);
		}
		catch (Exception ex) {
			exception = ex;
		}
		caller.UserChangePasswordCallBack(result, exception);
	}
	/**
	 * Delegate holding login and both passwords until the pool thread runs it.
	 */
	public class UserChangePasswordDelegate implements Runnable
	{
		ICallBackController _caller;
		String _login;
		String _password;
		String _newPassword;
		
		public UserChangePasswordDelegate(ICallBackController caller, String login, String password, String newPassword )
		{
			_caller = caller;
			_login = login;
			_password = password;
			_newPassword = newPassword;
		}
		@Override
		public void run() 
		{
			aMobisService.this.UserChangePasswordWithCallback(_caller, _login, _password, _newPassword);
		}		
	}
	/**
	 * Queues the password change; UserChangePasswordCallBack runs on a pool thread.
	 */
	public void UserChangePasswordAsync(ICallBackController caller, String login, String oldPassword, String newPassword)
	{
		UserChangePasswordDelegate del = new UserChangePasswordDelegate(caller, login, oldPassword, newPassword);
		_threadPool.execute(del);
	}
	
	/**
	 * Logs the device's user off; returns true only for an OK reply.
	 */
	public boolean UserLogoffMobile(String deviceId, long applicationId)
	throws SecurityException, CertificateException, IOException, Exception
	{
		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "PERFORMING LOGOFF MOBILE...", TAG);
		RequestData requestData = new RequestData();
		requestData.set_culture(_culture);
		requestData.set_requestType(RequestType.UserLogoffMobile);
		requestData.set_deviceID(deviceId);
		requestData.set_appID(applicationId);
		boolean returnvalue = false;
		
		ResponseData response = this.DoRequest(true, requestData);
		returnvalue = response.get_responseType() == ResponseType.OK;
		return returnvalue;
	}
	
	/**
	 * The callback gets false plus the exception when the request threw.
	 */
	public void UserLogoffMobileWithCallback(ICallBackController caller, String deviceId, long applicationId)
	{
		boolean result = false;
		Exception exception = null;
		try
		{
			result = this.UserLogoffMobile(deviceId, applicationId);
		}
		catch (Exception ex) {
			exception = ex;
		}
		
		caller.UserLogoffMobileCallBack(result, exception);
	}
	/**
	 * Delegate carrying the logoff arguments to the callback form.
	 */
	public class UserLogoffMobileDelegate implements Runnable
	{
		ICallBackController _caller;
		long _applicationId;
		String _deviceId;
		
		public UserLogoffMobileDelegate(ICallBackController caller, String deviceId, long applicationId)
		{
			_caller = caller;
			_applicationId = applicationId;
			_deviceId = deviceId;
		}
		@Override
		public void run()
		{
			aMobisService.this.UserLogoffMobileWithCallback(_caller, _deviceId, _applicationId);
		}
			
	}
	/**
	 * Queues the logoff; UserLogoffMobileCallBack runs on a pool thread.
	 */
	public void UserLogoffMobileAsync(ICallBackController caller, String deviceId, long applicationId)
	{
		UserLogoffMobileDelegate del = new UserLogoffMobileDelegate(caller, deviceId, applicationId);
		_threadPool.execute(del);
		
	}
	
	/**
	 * Uploads the given log text as a DeviceSubmitApplicationLogXML request; returns true only for
	 * an OK reply.
	 */
	public boolean DeviceSubmitApplicationLog(String deviceId, long applicationId, String logData)
	throws SecurityException, CertificateException, IOException, Exception
	{
		boolean returnvalue = false;
		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "PERFORMING SUBMIT APP LOG...", TAG);
		RequestData requestData = new RequestData();
		requestData.set_culture(_culture);
		requestData.set_requestType(RequestType.DeviceSubmitApplicationLogXML);
		requestData.set_deviceID(deviceId);
		requestData.set_appID(applicationId);
		requestData.set_logData(logData);
		
		ResponseData response = this.DoRequest(false, requestData);
		returnvalue = response.get_responseType() == ResponseType.OK;
		return returnvalue;
	}
	
	/**
	 * The callback gets false plus the exception when the upload threw.
	 */
	public void DeviceSubmitApplicationLogWithCallback(ICallBackController caller, String deviceId, long applicationId, String logData)
	{
		boolean result = false;
		Exception exception = null;
		
		try
		{
			result = this.DeviceSubmitApplicationLog(deviceId, applicationId, logData);
		}
		catch (Exception ex) {
			exception = ex;
		}
		
		caller.DeviceSubmitApplicationLogCallBack(result, exception);
	}
	/**
	 * Delegate holding the log text until the pool thread runs it.
	 */
	public class DeviceSubmitApplicationLogDelegate implements Runnable
	{
		ICallBackController _caller;
		long _applicationId;
		String _deviceId;
		String _logDataXML;
		
		public DeviceSubmitApplicationLogDelegate(ICallBackController caller, String deviceId, long applicationId, String logData)
		{
			_caller = caller;
			_applicationId = applicationId;
			_deviceId = deviceId;
			_logDataXML = logData;
		}
		@Override
		public void run()
		{
			aMobisService.this.DeviceSubmitApplicationLogWithCallback(_caller, _deviceId, _applicationId, _logDataXML);
		}
	}
	/**
	 * Queues the log upload; DeviceSubmitApplicationLogCallBack runs on a pool thread.
	 */
	public void DeviceSubmitApplicationLogAsync(ICallBackController caller, String deviceId, long applicationId, String logData)
	{
		DeviceSubmitApplicationLogDelegate del = new DeviceSubmitApplicationLogDelegate(caller, deviceId, applicationId, logData);
		_threadPool.execute(del);
	}
	
	/**
	 * Sends GPS lines with a timestamp; returns true only for an OK reply.
	 */
	public boolean SendGpsData(String login, String deviceId, long applicationId, long userId, String timeStamp, Vector<String> gpsData)
	throws SecurityException, CertificateException, IOException, Exception
	{
		boolean returnvalue = false;
		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "PERFORMING GPS SYNC...", TAG);
		
		RequestData requestData = new RequestData();
		requestData.set_culture(_culture);
		requestData.set_requestType(RequestType.GpsData);
		requestData.set_deviceID(deviceId);
		requestData.set_appID(applicationId);
		requestData.set_login(login);
		requestData.set_userId(userId);
		requestData.set_timeStamp(timeStamp);
		requestData.set_gpsCoordinates(gpsData);
		ResponseData response;
		// The first DoRequest argument follows whether a login was given: true with a login, false
		// without one.
		if (login != null)
			response = this.DoRequest(true, requestData);
		else
			response = this.DoRequest(false, requestData);
		
		returnvalue = response.get_responseType() == ResponseType.OK;
		
		return returnvalue;
	}
	
	/**
	 * The callback gets false plus the exception when sending threw.
	 */
	public void SendGpsDataWithCallback(ICallBackController caller, String login, String deviceId, long applicationId, long userId, String timeStamp, Vector<String> gpsData)
	{
		boolean result = false;
		Exception exception = null;
		
		try
		{
			result = this.SendGpsData(login, deviceId, applicationId, userId, timeStamp, gpsData);
		}
		catch (Exception ex) {
			exception = ex;
		}
		caller.SendGpsDataCallback(result, exception);
		
	}
	/**
	 * Delegate holding the GPS batch; the vector is kept by reference, so changing it before the
	 * pool thread runs changes what is sent.
	 */
	public class SendGpsDataDelegate implements Runnable
	{
		ICallBackController _caller;
		long _applicationId;
		String _deviceId;
		String _login;
		long _userId;
		String _timeStamp;
		Vector<String> _gpsData;
		public SendGpsDataDelegate(ICallBackController caller, String login, String deviceId, long applicationId, long userId, String timeStamp, Vector<String> gpsData)
		{
			_caller = caller;
			_applicationId = applicationId;
			_deviceId = deviceId;
			_login = login;
			_userId = userId;
			_timeStamp = timeStamp;
			_gpsData = gpsData;
		}
		@Override
		public void run()
		{
			aMobisService.this.SendGpsDataWithCallback(_caller, _login, _deviceId, _applicationId, _userId, _timeStamp, _gpsData);
		}
		
	}
	
	/**
	 * Queues the GPS upload; SendGpsDataCallback runs on a pool thread.
	 */
	public void SendGpsDataAsync(ICallBackController caller, String login, String deviceId, long applicationId, long userId, String timeStamp, Vector<String> gpsData)
	{
		SendGpsDataDelegate del = new SendGpsDataDelegate(caller, login, deviceId, applicationId, userId, timeStamp, gpsData);
		_threadPool.execute(del);
	}


	/**
	 * Result tells whether the reply was OK; Data holds the sync-bean results the reply carried.
	 */
	public class ApplicationRequestResult
	{
		boolean Result = false;
		Vector<SyncBeanResult> Data;
	}
	
	/**
	 * Sends sync beans to the server. Data is copied from the reply before Result is set, so Data
	 * can be non-null even when Result is false; the caller must check Result first.
	 */
	public ApplicationRequestResult ApplicationRequest(String login, String deviceId, long applicationId, long userId, String timeStamp, Vector<SyncBean> requestData)
	throws SecurityException, CertificateException, IOException, Exception
	{
		ApplicationRequestResult result = new ApplicationRequestResult();
		result.Result = false;
		RequestData requestBody = new RequestData();
		requestBody.set_culture(_culture);
		requestBody.set_requestType(RequestType.ApplicationRequest);
		requestBody.set_deviceID(deviceId);
		requestBody.set_appID(applicationId);
		requestBody.set_login(login);
		requestBody.set_userId(userId);
		requestBody.set_timeStamp(timeStamp);
		requestBody.set_syncBeans(requestData);
		
		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "PERFORMING APP SYNC...", TAG);
		ResponseData returnbody = this.DoRequest(true, requestBody);
			
		result.Data = returnbody.get_syncBeans();
	
		if (comment && returnbody.get_syncBeans() != null && returnbody.get_syncBeans().size() > 0)
		{
			SyncBeanResult s = result.Data.firstElement();
			
			if (s.get_syncBeans() != null)
				s.get_syncBeans().size();

		}
			
		result.Result = returnbody.get_responseType() == ResponseType.OK ? true : false;
		return result;	
		
	}
	
	/**
	 * Reports to an ICallBackApplication rather than the controller callback; after an exception
	 * Data is null and Result is false.
	 */
	public void ApplicationRequestWithCallback(ICallBackApplication caller, String login, String deviceId, long applicationId, long userId, String timeStamp, Vector<SyncBean> requestData)
	{
		ApplicationRequestResult result = null;
		Exception exception = null;
		try
		{
			result = this.ApplicationRequest(login, deviceId, applicationId, userId, timeStamp, requestData);
		}
		catch (Exception ex)
		{
			result = new ApplicationRequestResult();
			result.Result = false;
			exception = ex;
		}
		caller.ApplicationRequestCallback(result.Result, exception, result.Data);
	}
	/**
	 * Delegate carrying the sync request to the callback form; the bean vector is kept by
	 * reference.
	 */
	public class ApplicationRequestDelegate implements Runnable
	{
		ICallBackApplication _caller;
		long _applicationId;
		String _deviceId;
		long _userId;
		String _login;
		String _time;
		Vector<SyncBean> _requestData;
		
		public ApplicationRequestDelegate(ICallBackApplication caller, String login, String deviceId, long applicationId, long userId, String timeStamp, Vector<SyncBean> requestData)
		{
			_caller = caller;
			_applicationId = applicationId;
			_deviceId = deviceId;
			_userId = userId;
			_login = login;
			_time = timeStamp;
			_requestData = requestData;
		}
		@Override
		public void run()
		{
			aMobisService.this.ApplicationRequestWithCallback(_caller, _login, _deviceId, _applicationId, _userId, _time, _requestData);
		}
		
	}
	
	/**
	 * Queues the sync request; ApplicationRequestCallback runs on a pool thread.
	 */
	public void ApplicationRequestAsync(ICallBackApplication caller, String login, String deviceId, long applicationId, long userId, String timeStamp, Vector<SyncBean> requestData)
	{
		ApplicationRequestDelegate del = new ApplicationRequestDelegate(caller, login, deviceId, applicationId, userId, timeStamp, requestData);
		_threadPool.execute(del);
	}
	
	
	/**
	 * DateTimeUTC is the server time returned with an OK reply; it stays null otherwise.
	 */
	public class StatusInformationResult {
		boolean Result = false;
		Date DateTimeUTC;
	}
	/**
	 * Reports cell, battery and memory readings. OK sets Result and the server UTC time; Error is
	 * logged and thrown; any other response type returns Result false without throwing.
	 */
	public StatusInformationResult StatusInformation(String deviceId,
                                                     int cellTowerId, int cellLAC, int cellMCC, int cellMNC,
                                                     int batteryLifePct, int memoryLoad, String additionalDeviceInfo) throws Exception
	{
		StatusInformationResult result = new StatusInformationResult();
		RequestData requestData = new RequestData();
		
		requestData.set_culture(_culture);
		requestData.set_requestType(RequestType.StatusInformation);
		requestData.set_deviceID(deviceId);
		requestData.set_cellTowerId(cellTowerId);
		requestData.set_cellLAC(cellLAC);
		requestData.set_cellMCC(cellMCC);
		requestData.set_cellMNC(cellMNC);
		requestData.set_batteryLifePct(batteryLifePct);
		requestData.set_memoryLoad(memoryLoad);
		requestData.set_additionalDeviceInfo(additionalDeviceInfo);


		ResponseData response = this.DoRequest(true, requestData);
		if (response.get_responseType() != null && response.get_responseType() == ResponseType.OK) {
			result.Result = true;
			result.DateTimeUTC = response.get_utcDateTime();
		} else if (response.get_responseType() != null
				&& response.get_responseType() == ResponseType.Error) {
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "WEBERROR: " + response.get_errorMessage(), TAG);

			throw new Exception(
					("WebError on StatusInformation Request: " + response.get_errorMessage()));
		}

		return result;
		
	}
	
	/**
	 * After an exception a fresh result is built, so the callback gets false and a null time
	 * instead of failing on a null result.
	 */
	public void StatusInformationWithCallback(ICallBackController caller, String deviceId,
											  int cellTowerId, int cellLAC, int cellMCC, int cellMNC,
                                              int batteryLifePct, int memoryLoad, String additionalDeviceInfo)
	{
		StatusInformationResult result = null;
		Exception exception = null;
		try
		{
			result = this.StatusInformation(deviceId, cellTowerId, cellLAC, cellMCC, cellMNC, batteryLifePct, memoryLoad, additionalDeviceInfo);
		}
		catch (Exception ex) {
			result = new StatusInformationResult();
			result.Result = false;
			exception = ex;
		}
        caller.StatusInformationCallBack(result.Result, result.DateTimeUTC, exception);
	}
	
	/**
	 * Delegate holding the status readings until the pool thread runs it.
	 */
	public class StatusInformationDelegate implements Runnable
	{
		ICallBackController _caller;
		String _deviceId;
        int _cellTowerId;
        int _cellLAC;
        int _cellMCC;
        int _cellMNC;
        int _batteryLifePct;
        int _memoryLoad;
        String _additionalInfo;
		
		public StatusInformationDelegate(ICallBackController caller, String deviceId,
                                         int cellTowerId, int cellLAC, int cellMCC, int cellMNC,
                                         int batteryLifePct, int memoryLoad, String additionalDeviceInfo)
		{
			_caller = caller;
			_deviceId = deviceId;
            _cellTowerId = cellTowerId;
            _cellLAC = cellLAC;
            _cellMCC = cellMCC;
            _cellMNC = cellMNC;
            _batteryLifePct = batteryLifePct;
            _memoryLoad = memoryLoad;
            _additionalInfo = additionalDeviceInfo;
		}
		@Override
		public void run()
		{
			aMobisService.this.StatusInformationWithCallback(_caller, _deviceId, _cellTowerId, _cellLAC, _cellMCC, _cellMNC, _batteryLifePct, _memoryLoad, _additionalInfo);
		}		
	}
	
	/**
	 * Queues the status report; StatusInformationCallBack runs on a pool thread.
	 */
	public void StatusInformationAsync(ICallBackController caller, String deviceId,
                                       int cellTowerId, int cellLAC, int cellMCC, int cellMNC, int batteryLifePct, int memoryLoad, String additionalDeviceInfo)
	{
		StatusInformationDelegate del = new StatusInformationDelegate(caller, deviceId, cellTowerId, cellLAC, cellMCC, cellMNC, batteryLifePct, memoryLoad, additionalDeviceInfo);
		_threadPool.execute(del);
	}
	public class FileStatsResult {
		boolean Result = false;

	}
	/**
	 * Sends file statistics. OK sets Result; Error is logged and thrown; other response types
	 * return Result false.
	 */
	public FileStatsResult FileStats(String deviceId, long applicationId,
			RequestFileStats reqFileStats) throws Exception {
		FileStatsResult result = new FileStatsResult();
		RequestData requestData = new RequestData();

		requestData.set_culture(_culture);
		requestData.set_requestType(RequestType.FileStats);
		requestData.set_deviceID(deviceId);
		requestData.set_appID(applicationId);
		requestData.setFileStats(reqFileStats);
		ResponseData response = this.DoRequest(true, requestData);
		if (response.get_responseType() != null && response.get_responseType() == ResponseType.OK) {
			result.Result = true;
		} else if (response.get_responseType() != null
				&& response.get_responseType() == ResponseType.Error) {
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "WEBERROR: " + response.get_errorMessage(), TAG);

			throw new Exception(
					("WebError on FileStatsResult Request: " + response.get_errorMessage()));
		}

		return result;
		
	}
	
	/**
	 * After an exception a fresh result with Result false is built, so the callback always
	 * receives a boolean.
	 */
	public void FileStatsWithCallback(ICallBackController caller, String deviceId, long applicationId, RequestFileStats reqFileStats)
	{
		FileStatsResult result = null;
		Exception exception = null;
		try
		{
			result = this.FileStats(deviceId, applicationId, reqFileStats);
		}
		catch (Exception ex) {
			exception = ex;
			result = new FileStatsResult();
			result.Result = false;
		}
		caller.FileStatsCallBack(result.Result, exception);
	}
	
	/**
	 * Delegate holding the file statistics until the pool thread runs it.
	 */
	public class FileStatsDelegate implements Runnable
	{
		ICallBackController _caller;
		String _deviceId;
		long _appId;
		RequestFileStats _fileStats;
		
		public FileStatsDelegate(ICallBackController caller, String deviceId, long appId, RequestFileStats reqFileStats)
		{
			_caller = caller;
			_deviceId = deviceId;
			_appId = appId;
			_fileStats = reqFileStats;
			
		}
		@Override
		public void run()
		{
			aMobisService.this.FileStatsWithCallback(_caller, _deviceId, _appId, _fileStats);
		}		
	}
	
	/**
	 * Queues the statistics upload; FileStatsCallBack runs on a pool thread.
	 */
	public void FileStatsAsync(ICallBackController caller, String deviceId, long appId, RequestFileStats reqFileStats)
	{
		FileStatsDelegate del = new FileStatsDelegate(caller, deviceId, appId, reqFileStats);
		_threadPool.execute(del);
	}

    public class GetDeviceCommandsResult {
        boolean Result = false;
        Vector<DeviceCommand> DeviceCommands;
    }
    /**
     * Fetches pending device commands. DeviceCommands is filled only for an OK reply; Error is
     * logged and thrown; other types return Result false and null commands.
     */
    public GetDeviceCommandsResult GetDeviceCommands(String deviceId, long applicationId) throws Exception
    {
        GetDeviceCommandsResult result = new GetDeviceCommandsResult();
        RequestData requestData = new RequestData();

        requestData.set_culture(_culture);
        requestData.set_requestType(RequestType.GetDeviceCommands);
        requestData.set_deviceID(deviceId);
        requestData.set_appID(applicationId);
        ResponseData response = this.DoRequest(true, requestData);
        if (response.get_responseType() != null && response.get_responseType() == ResponseType.OK)
        {
            result.Result = true;
            result.DeviceCommands = response.get_deviceCommands();
        }
        else if (response.get_responseType() != null && response.get_responseType() == ResponseType.Error)
        {
            Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "WEBERROR: " + response.get_errorMessage(), TAG);

            throw new Exception(("WebError on GetDeviceCommands Request: " + response.get_errorMessage()));
        }
        return result;
    }

    /**
     * After an exception the callback gets false and null commands along with the exception.
     */
    public void GetDeviceCommandsWithCallback(ICallBackController caller, String deviceId, long applicationId)
    {
        GetDeviceCommandsResult result = null;
        Exception exception = null;
        try
        {
            result = this.GetDeviceCommands(deviceId, applicationId);
        }
        catch (Exception ex) {
            exception = ex;
            result = new GetDeviceCommandsResult();
            result.Result = false;
        }
        caller.GetDeviceCommandsCallBack(result.Result, result.DeviceCommands, exception);
    }

    /**
     * Delegate holding device and application id for the command fetch.
     */
    public class GetDeviceCommandsDelegate implements Runnable
    {
        ICallBackController _caller;
        String _deviceId;
        long _appId;

        public GetDeviceCommandsDelegate(ICallBackController caller, String deviceId, long appId)
        {
            _caller = caller;
            _deviceId = deviceId;
            _appId = appId;

        }
        @Override
        public void run()
        {
            aMobisService.this.GetDeviceCommandsWithCallback(_caller, _deviceId, _appId);
        }
    }

    /**
     * Queues the command fetch; GetDeviceCommandsCallBack runs on a pool thread.
     */
    public void GetDeviceCommandsAsync(ICallBackController caller, String deviceId, long appId)
    {
        GetDeviceCommandsDelegate del = new GetDeviceCommandsDelegate(caller, deviceId, appId);
        _threadPool.execute(del);
    }

    public class DeviceCommandsConfirmationResult {
        boolean Result = false;
    }
    /**
     * Reports the results of executed device commands; only the device id and the results are
     * sent. OK sets Result; Error is logged and thrown.
     */
    public DeviceCommandsConfirmationResult SendDeviceCommandsConfirmation(String deviceId, Vector<DeviceCommandResult> commandResults) throws Exception
    {
        DeviceCommandsConfirmationResult result = new DeviceCommandsConfirmationResult();
        RequestData requestData = new RequestData();

        requestData.set_culture(_culture);
        requestData.set_requestType(RequestType.DeviceCommandsConfirmation);
        requestData.set_deviceID(deviceId);
        requestData.setDeviceCommandResults(commandResults);
        ResponseData response = this.DoRequest(true, requestData);
        if (response.get_responseType() != null && response.get_responseType() == ResponseType.OK)
        {
            result.Result = true;
        }
        else if (response.get_responseType() != null && response.get_responseType() == ResponseType.Error)
        {
            Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "WEBERROR: " + response.get_errorMessage(), TAG);

            throw new Exception(("WebError on FileStatsResult Request: " + response.get_errorMessage()));
        }
        return result;
    }

    /**
     * After an exception a fresh result with Result false is built for the callback.
     */
    public void SendDeviceCommandsConfirmationWithCallback(ICallBackController caller, String deviceId, Vector<DeviceCommandResult> commandResults)
    {
        DeviceCommandsConfirmationResult result = null;
        Exception exception = null;
        try
        {
            result = this.SendDeviceCommandsConfirmation(deviceId, commandResults);
        }
        catch (Exception ex) {
            exception = ex;
            result = new DeviceCommandsConfirmationResult();
            result.Result = false;
        }
        caller.DeviceCommandsConfirmationCallBack(result.Result, exception);
    }

    /**
     * Delegate holding the command results; the vector is kept by reference.
     */
    public class DeviceCommandsConfirmationResultDelegate implements Runnable
    {
        ICallBackController _caller;
        String _deviceId;
        Vector<DeviceCommandResult> _commandResults;

        public DeviceCommandsConfirmationResultDelegate(ICallBackController caller, String deviceId, Vector<DeviceCommandResult> commandResults)
        {
            _caller = caller;
            _deviceId = deviceId;
            _commandResults = commandResults;

        }
        @Override
        public void run()
        {
            aMobisService.this.SendDeviceCommandsConfirmationWithCallback(_caller, _deviceId, _commandResults);
        }
    }

    /**
     * Queues the confirmation; DeviceCommandsConfirmationCallBack runs on a pool thread.
     */
    public void SendDeviceCommandsConfirmationAsync(ICallBackController caller, String deviceId, Vector<DeviceCommandResult> commandResults)
    {
        DeviceCommandsConfirmationResultDelegate del = new DeviceCommandsConfirmationResultDelegate(caller, deviceId, commandResults);
        _threadPool.execute(del);
    }

	/**
	 * Performs one complete exchange for every operation above. Being synchronized on the
	 * instance, it serialises all requests of this service and guards the shared URL, client and
	 * stream fields. Transport problems and non-2xx replies are thrown; an Error response type is
	 * logged, broadcast and returned, leaving the decision to the caller.
	 */
	private synchronized ResponseData DoRequest(boolean throwExceptionOnErrorResponse, final RequestData requestData4Body)
	throws SecurityException, CertificateException, IOException, Exception
	{
		// The wake lock keeps the CPU running while the request is in flight; its tag combines TAG
		// with the request type so each kind of request can be told apart.
		PowerManagement pm = new PowerManagement(TAG + "_" +  requestData4Body.get_requestType());
		pm.acquirePartialWakeLock();
		// The outer finally releases the wake lock on every exit path, including exceptions thrown
		// while sending or parsing.
		try
		{
			ResponseData returnData = new ResponseData();

			// The suffix is appended at most once per instance; a URL given later through set_url
			// will not get it, because _isextendedset stays true.
			if (this.is_extendedRequest() && !_isextendedset)
			{
				_isextendedset = true;
				_url = _url + ";deviceside=true";
			}

			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG,"try to establish Connection to Host " + _url, TAG);
			// Recorded before any network work, so a failed attempt still updates it.
			lastConnectionAttempt = new Date(Controller.get().clock_getCurrentTimeMillis());

			// Built on the first request and reused for all later ones.
			if(_okHttpClient == null)
				_okHttpClient = Controller.get().CreateOkHttpClient(30, 60, 60);

			// elapsedRealtime is monotonic, so the total duration stays correct if the wall clock
			// changes during the request; the phase timings logged below use the controller clock
			// instead.
			long start = SystemClock.elapsedRealtime();

			// The body is streamed: writeTo wraps the sink in a gzip stream and writes the request
			// XML through RequestWriter.
			RequestBody requestBody = new RequestBody() {
				@Override public MediaType contentType() {
					return MEDIA_TYPE_MOBIS;
				}

				@Override public void writeTo(BufferedSink sink) throws IOException {
					try
					{
						gzipout = new GZIPOutputStream(sink.outputStream());
						Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG,"HttpConnection with GZIPStream established!", TAG);
						Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG,"Sending Request to Host!", TAG);
						RequestWriter.WriteRequest(gzipout, requestData4Body);
					}
					finally
					{
						// Closing the gzip stream writes the gzip trailer; without it the server
						// would receive a truncated stream.
						if (gzipout != null)
							gzipout.close();
					}
				}
			};

			// "Connection: Close" asks the server to drop the connection after each reply. The
			// Dravaria-MobIS header carries the device GUID on every request.
			Request request = new Request.Builder()
					.url(_url)
					.header("Connection", "Close")
					.addHeader("User-Agent", "Dravaria-MobIS")
					.addHeader("Dravaria-MobIS", "device=" + Controller.get().device_GetGuid())
					.post(requestBody).build();

			long sendStart = Controller.get().clock_getCurrentTimeMillis();
			Response response;

			try
			{
				// Blocks this thread until the response headers arrive or the client gives up.
				response = _okHttpClient.newCall(request).execute();
				// A non-2xx status closes the body first so the connection is released, then goes
				// through the same catch as a transport failure.
				if (!response.isSuccessful()) {
					response.body().close();
					throw new IOException("Unexpected code " + response);
				}
			}
			catch(Exception e)
			{
				// Every send failure is logged with its stack trace, broadcast as an intent with
				// code 8 carrying the message, clears the success time and is rethrown as a plain
				// Exception prefixed "ERROR: ", so callers do not see the original exception type.
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, "Exception occured on streaming to host: " + e.toString(), StringHelpers.StacktraceToString(e));
				Controller.get().getIntentSender().sendMobisServiceIntent(8, Controller.get().getIntentSender().generateSimpleBundle("error", e.getMessage()));
				lastSuccessfulConnection = null;
				throw new Exception("ERROR: " + e.getMessage());
			}

			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG,"XML DATA SUCCESSFULLY SENT! DURATION: " + (Controller.get().clock_getCurrentTimeMillis()-sendStart) , TAG);
			hasWebConnection = true;

			long readStart = Controller.get().clock_getCurrentTimeMillis();
			kXMLElement xmlElement  = new kXMLElement();
			StringBuilder builder = new StringBuilder();
			InputStreamReader inputStreamReader = null;
			BufferedReader bufferedReader = null;

			try
			{
				// The reply is gunzipped and decoded as UTF-16. readLine drops line terminators,
				// so lines are joined without separators: a reply of "<r>" and "<t/>" on two lines
				// is parsed as "<r><t/>".
				inputStreamReader = new InputStreamReader(new GZIPInputStream(response.body().byteStream()), "utf-16");
				bufferedReader = new BufferedReader(inputStreamReader);
				String line = null;

				while ((line = bufferedReader.readLine()) != null)
				{
					builder.append(line);
				}

				xmlElement.parseString(builder.toString());
			}
			finally
			{
				// Closing the BufferedReader also closes the reader, gzip stream and body it
				// wraps; the second close has no further effect.
				if (bufferedReader != null)
					bufferedReader.close();

				if (inputStreamReader != null)
					inputStreamReader.close();
            }

            // Fills returnData from the parsed XML; a parse failure propagates as an exception
            // after the wake lock is released by the outer finally.
            kXMLResponseReader.parseResponse(xmlElement, returnData);
            Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG,"READING RESPONSE SUCCESSFULLY FINISHED! DURATION: " +( Controller.get().clock_getCurrentTimeMillis()-readStart), TAG);
            // Set only after a full read and parse; cleared again just below when the server
            // answered with an Error type.
            lastSuccessfulConnection = new Date(Controller.get().clock_getCurrentTimeMillis());

            // An Error reply does not throw here; it is broadcast as an intent with code 59
            // carrying the server message, and the caller decides whether to throw.
            if (returnData.get_responseType() == ResponseType.Error) {
                Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "ResonseData Error: " + returnData.get_errorMessage(), TAG + "DoRequest()");

                lastSuccessfulConnection = null;
                Controller.get().getIntentSender().sendMobisServiceIntent(59, Controller.get().getIntentSender().generateSimpleBundle("error", returnData.get_errorMessage()));
            }
            long stop = SystemClock.elapsedRealtime();
            // For example, start 5000 and stop 5320 give 320 ms, which is stored in the response
            // and surfaced through TimeResult.
            long durationInMilli = (stop - start);
            Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "Mobis Service Request duration (ms): " + durationInMilli, TAG + "DoRequest()");
            returnData.set_requestDurationMilliSec(durationInMilli);

            return returnData;
        } finally {
            pm.releasePartialWakeLock();
        }
	}
	
	/**
	 * Stays true once any request has been sent successfully.
	 */
	public boolean hasWebConnection() {
		return hasWebConnection;
	}


	public Date getLastConnectionAttempt() {
		return lastConnectionAttempt;
	}

	/**
	 * Null until the first fully successful exchange, and again after any failed or Error
	 * exchange.
	 */
	public Date getLastSuccessfulConnection() { return lastSuccessfulConnection; }

	/**
	 * Text for logs showing the configured URL, including the extended suffix once appended.
	 */
	public String logService()
	{
		return "URL: " + _url + " Encoding: " + _encoding;
	}
	
	
	public String get_url() {
		return _url;
	}
	/**
	 * Replaces the URL for later requests; it does not reset the extended-suffix flag.
	 */
	public void set_url(String _url) {
		this._url = _url;
	}

	
	public Vector<String> get_serverErrorMessages() {
		return _serverErrorMessages;
	}
	
	public String get_encoding() {
		return _encoding;
	}
	public void set_encoding(String _encoding) {
		this._encoding = _encoding;
	}
	
	public boolean is_extendedRequest() {
		return _extendedRequest;
	}
	/**
	 * Takes effect on the next request only if the suffix was not yet added; switching it off
	 * later does not remove a suffix already appended.
	 */
	public void set_extendedRequest(boolean _extendedRequest) {
		this._extendedRequest = _extendedRequest;
	}

	/**
	 * Returns true only for an OK reply; only the response type is checked, and no file content is
	 * read from the reply here.
	 */
	public boolean GetReleaseFile(long releaseId, long fileId)
	throws SecurityException, CertificateException, IOException, Exception
	{
		boolean returnvalue = false;
		RequestData requestData = new RequestData();
		
		requestData.set_culture(_culture);
		requestData.set_requestType(RequestType.GetReleaseFile);
		requestData.set_releaseID(releaseId);
		requestData.set_fileID(fileId);
		if (comment) System.out.println("Request Object initialized!");
		ResponseData returnbody = this.DoRequest(false, requestData);
		if (returnbody.get_responseType() == ResponseType.OK)
			returnvalue = true;

		return returnvalue;
	}
	
	
	/**
	 * The callback gets false plus the exception when the request threw.
	 */
	public void GetReleaseFileWithCallback(ICallBackController caller, long releaseID, long fileID)
	{
		boolean result = false;
		Exception exception = null;
		try
		{
			result = this.GetReleaseFile(releaseID, fileID);
		}
		catch (Exception ex) {
			exception = ex;
		} 
		caller.GetReleaseFileCallBack(result, exception);
	}
	
	/**
	 * Delegate holding release and file id for the file request.
	 */
	public class GetReleaseFileDelegate implements Runnable
	{
		ICallBackController _caller;
		long _releaseId;
		long _fileId;
		
		public GetReleaseFileDelegate(ICallBackController caller, long releaseId, long fileId)
		{
			_caller = caller;
			_releaseId = releaseId;
			_fileId = fileId;
		}
		@Override
		public void run()
		{
			aMobisService.this.GetReleaseFileWithCallback(_caller, _releaseId, _fileId);
		}		
	}
	
	/**
	 * Queues the file request; GetReleaseFileCallBack runs on a pool thread.
	 */
	public void GetReleaseFileAsync(ICallBackController caller, long releaseId, long fileId)
	{
		GetReleaseFileDelegate del = new GetReleaseFileDelegate(caller, releaseId, fileId);
		_threadPool.execute(del);
	}
	
	/**
	 * Returns the policy element from an OK reply and null for any other response type; transport
	 * failures throw from DoRequest.
	 */
	public kXMLElement GetPasswordPolicy(String deviceId, long applicationId)
	throws SecurityException, CertificateException, IOException, Exception
	{
		kXMLElement result = null;
		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "PERFORMING GETPASSWORDPOLICY...", TAG);
		RequestData requestData = new RequestData();
		requestData.set_culture(_culture);
		requestData.set_requestType(RequestType.GetPasswordPolicy);
		requestData.set_deviceID(deviceId);
		requestData.set_appID(applicationId);
		
		
		ResponseData response = this.DoRequest(false, requestData);
		if (response.get_responseType() == ResponseType.OK)
		{
			result = response.get_data();
		}

		return result;
	}
	
	
	

}
