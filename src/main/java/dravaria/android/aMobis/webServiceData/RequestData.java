/*
 * Collects the values that one request to the web service may carry, with a get and set pair for
 * each field and no logic of its own. Nothing here ties fields to the request type or checks them.
 * Fields never set keep their defaults: 0 for numbers, false for the flag, null for objects, apart
 * from _releaseID and _clientType. Collections and nested objects are stored and returned by
 * reference, so the caller and any reader share the same instances.
 */
package dravaria.android.aMobis.webServiceData;

import dravaria.android.aMobis.util.kXML.kXMLElement;
import dravaria.android.aMobis.webServiceData.sync.SyncBean;

import java.util.Vector;

public class RequestData {
	/**
	 * One of the RequestType values; null until set.
	 */
	private MobisEnumerations.RequestType _requestType;
	private String _deviceID;
	private long _appID;
	/**
	 * Starts at -1, unlike the other ids that start at 0, so a release id never set can be told
	 * from one set to 0.
	 */
	private long _releaseID = -1L;
	private String _culture;
	private String _login;
	/**
	 * _password and _newPassword are held as plain Strings, alongside _login.
	 */
	private String _password;
	private long _currentRelease;
	private long _wantedRelease;
	private String _cardId;
	private String _newPassword;
	private String _phoneIMEI;
	private String _macAddress;
	private String _simCardIMSI;
	private String _simCardNumber;
	private String _logData;
	private String _oemInfo;
	private String _additionalDeviceInfo;
	/**
	 * Results of executed device commands; null until setDeviceCommandResults is called.
	 */
	private Vector<DeviceCommandResult> _deviceCommandResults;
	/**
	 * Stored as given; no range is enforced here.
	 */
	private int _batteryLifePct;
	private int _memoryLoad;
	private long _fileID;
	/**
	 * A boxed Integer, so unlike the int fields it stays null until set.
	 */
	private Integer _versionCode;
	private String _packageName;
	/**
	 * The getter and setter use Boolean around this primitive: reading autoboxes it, and passing
	 * null to the setter throws NullPointerException on unboxing.
	 */
	private boolean _confirmInstallation = false;
	private kXMLElement _applicationData;
	private Vector<SyncBean> _syncBeans;
	/**
	 * GPS entries are Strings; their format is whatever the code filling the vector puts in.
	 */
	private Vector<String> _gpsCoordinates;
	private long _userId;
	/**
	 * Kept as a String, so its format is whatever the caller stores.
	 */
	private String _timeStamp;
	/**
	 * Defaults to "AD" rather than null; set_clientType replaces it.
	 */
	private String _clientType = "AD";
	private String _phoneNumber;
	/**
	 * The four cell values are ints defaulting to 0, so an unset value reads the same as one set
	 * to 0.
	 */
	private int _cellTowerId;
	private int _cellLAC;
	private int _cellMCC;
	private int _cellMNC;
	/**
	 * Null until setFileStats is called; RequestFileStats holds the storage figures and a file
	 * list.
	 */
	private RequestFileStats _fileStats;
	private String _refreshToken;

	
	public MobisEnumerations.RequestType get_requestType() {
		return _requestType;
	}
	public void set_requestType(MobisEnumerations.RequestType _requestType) {
		this._requestType = _requestType;
	}

	public String get_culture() {
		return _culture;
	}
	public void set_culture(String _culture) {
		this._culture = _culture;
	}

	public long get_appID() {
		return _appID;
	}
	public void set_appID(long _appID) {
		this._appID = _appID;
	}

	public long get_currentRelease() {
		return _currentRelease;
	}
	public void set_currentRelease(long _currentRelease) {
		this._currentRelease = _currentRelease;
	}

	public long get_wantedRelease() {
		return _wantedRelease;
	}
	public void set_wantedRelease(long _wantedRelease) {
		this._wantedRelease = _wantedRelease;
	}

	public String get_deviceID() {
		return _deviceID;
	}
	public void set_deviceID(String _deviceID) {
		this._deviceID = _deviceID;
	}

	public long get_releaseID() {
		return _releaseID;
	}
	public void set_releaseID(long _releaseID) {
		this._releaseID = _releaseID;
	}

	public long get_fileID() {
		return _fileID;
	}
	public void set_fileID(long _fileID) {
		this._fileID = _fileID;
	}

	public String get_login() {
		return _login;
	}
	public void set_login(String _login) {
		this._login = _login;
	}

	public String get_password() {
		return _password;
	}
	public void set_password(String _password) {
		this._password = _password;
	}

	public String get_cardId() {
		return _cardId;
	}	
	public void set_cardId(String cardId) {
		this._cardId = cardId;
	}

	public String get_newPassword() {
		return _newPassword;
	}
	public void set_newPassword(String _newPassword) {
		this._newPassword = _newPassword;
	}

	public String get_phoneIMEI() {
		return _phoneIMEI;
	}
	public void set_phoneIMEI(String _phoneIMEI) {
		this._phoneIMEI = _phoneIMEI;
	}

	public String get_macAddress() {
		return _macAddress;
	}
	public void set_macAddress(String _macAddress) {
		this._macAddress = _macAddress;
	}

	public Integer get_versionCode() {
		return _versionCode;
	}
	public void set_versionCode(Integer _versionCode) {
		this._versionCode = _versionCode;
	}

	public String get_packageName() {
		return _packageName;
	}
	public void set_packageName(String _packageName) {
		this._packageName = _packageName;
	}

	public Boolean get_confirmInstallation() {
		return _confirmInstallation;
	}
	public void set_confirmInstallation(Boolean _confirmInstallation) {
		this._confirmInstallation = _confirmInstallation;
	}

	public String get_simCardIMSI() {
		return _simCardIMSI;
	}
	public void set_simCardIMSI(String _simCardIMSI) {
		this._simCardIMSI = _simCardIMSI;
	}

	public String get_logData() {
		return _logData;
	}
	public void set_logData(String _logData) {
		this._logData = _logData;
	}

	public kXMLElement get_applicationData() {
		return _applicationData;
	}
	public void set_applicationData(kXMLElement _applicationData) {
		this._applicationData = _applicationData;
	}

	/**
	 * Returns the stored vector itself, not a copy, so adding beans through it changes this
	 * request.
	 */
	public Vector<SyncBean> get_syncBeans() {
		return _syncBeans;
	}
	public void set_syncBeans(Vector<SyncBean> _syncBeans) {
		this._syncBeans = _syncBeans;
	}

	public Vector<String> get_gpsCoordinates() {
		return _gpsCoordinates;
	}
	public void set_gpsCoordinates(Vector<String> _gpsCoordinates) {
		this._gpsCoordinates = _gpsCoordinates;
	}

	public long get_userId() {
		return _userId;
	}
	public void set_userId(long user) {
		_userId = user;
	}

	public String get_timeStamp() {
		return _timeStamp;
	}
	public void set_timeStamp(String time) {
		_timeStamp = time;
	}

	public String get_simCardNumber() {
		return _simCardNumber;
	}
	public void set_simCardNumber(String _simCardNumber) {
		this._simCardNumber = _simCardNumber;
	}

	public String get_oemInfo() {
		return _oemInfo;
	}
	public void set_oemInfo(String _oemInfo) {
		this._oemInfo = _oemInfo;
	}	
	
	public String get_clientType() {
		return _clientType;
	}
	/**
	 * Replaces the "AD" default; null is accepted.
	 */
	public void set_clientType(String _clientType) {
		this._clientType = _clientType;
	}
	
	public String get_phoneNumber() {
		return _phoneNumber;
	}	
	public void set_phoneNumber(String n) {
		_phoneNumber=n;
	}
	
	public int get_cellTowerId() {
		return _cellTowerId;
	}	
	public void set_cellTowerId(int id) {
		_cellTowerId = id;
	}
	
	public int get_cellLAC() {
		return _cellLAC;
	}	
	public void set_cellLAC(int lac) {
		_cellLAC=lac;
	}
	
	public int get_cellMCC() {
		return _cellMCC;
	}	
	public void set_cellMCC(int mcc) {
		_cellMCC=mcc;
	}
	
	public int get_cellMNC() {
		return _cellMNC;
	}	
	public void set_cellMNC(int mnc) {
		_cellMNC=mnc;
	}
	
	public int get_batteryLifePct() {
		return _batteryLifePct;
	}
	public void set_batteryLifePct(int _batteryLifePct) {
		this._batteryLifePct = _batteryLifePct;
	}
	
	public int get_memoryLoad() {
		return _memoryLoad;
	}
	public void set_memoryLoad(int _memoryLoad) {
		this._memoryLoad = _memoryLoad;
	}
	 
	public String get_additionalDeviceInfo() {
		return _additionalDeviceInfo;
	}
	public void set_additionalDeviceInfo(String _additionalDeviceInfo) {
		this._additionalDeviceInfo = _additionalDeviceInfo;
	}
	
	public RequestFileStats getFileStats() {
		return _fileStats;
	}
	
	public void setFileStats(RequestFileStats data) {
		_fileStats = data;
	}
	
	// For command execution
	public Vector<DeviceCommandResult> getDeviceCommandResults() {
		return _deviceCommandResults;
	}
	/**
	 * Stores the caller's vector as is, so later changes to that vector are seen here.
	 */
	public void setDeviceCommandResults(
			Vector<DeviceCommandResult> cmdResults) {
		this._deviceCommandResults = cmdResults;
	}
	
	public String getRefreshToken() {
		return _refreshToken;
	}
	public void setRefreshToken(String _refreshToken) {
		this._refreshToken = _refreshToken;
	}

}
