/*
 * Holds one web-service reply as a mutable object whose fields are filled through setters after
 * construction: response type and detail, error type and message, device flags, release numbers
 * and release infos, sync-bean results, device commands, server times, raw XML data, tokens and
 * request duration. The constructor sets only the enum fields and the two flags, so every other
 * reference field stays null until its setter runs. PrintObject renders a subset of these fields
 * as text, one per line, and appends the nested release infos when they are present.
 */
package dravaria.android.aMobis.webServiceData;

import dravaria.android.aMobis.util.kXML.kXMLElement;
import dravaria.android.aMobis.webServiceData.sync.SyncBeanResult;

import java.util.Date;
import java.util.Vector;

public class ResponseData {
    private MobisEnumerations.ResponseType _responseType;
    private MobisEnumerations.ResponseDetail _responseDetail;
    /**
     * Starts false; the constructor sets it explicitly, and only set_resetDevice changes it.
     */
    private boolean _resetDevice;
    /**
     * Kept as a primitive even though its accessors use Boolean, so it can never hold null itself.
     */
    private boolean _forceUpdate;
    private MobisEnumerations.ErrorType _errorType;
    private String _errorMessage;
    /**
     * Not set in the constructor, so it reads 0 until set_mobisDeviceID is called; the release
     * numbers below behave the same way.
     */
    private long _mobisDeviceID;
    private long _currentRelease;
    private long _wantedRelease;
    /**
     * Null until set_syncBeans is called, because the constructor does not create a Vector here.
     */
    private Vector<SyncBeanResult> _syncBeanResults;
    private Vector<DeviceCommand> _deviceCommands;
    private Date _utcDateTime;
    private Date _localDateTime;
    private ReleaseInfo _currentReleaseInfo;
    private ReleaseInfo _wantedReleaseInfo;
    /**
     * Raw XML payload of the reply, kept unparsed; null until set_data is called.
     */
    private kXMLElement _data;


    private String _token;
    private String _refreshToken;
    /**
     * Not set in the constructor, so it reads 0 until a value arrives.
     */
    private int _tokenExpiresInSeconds;

    private String _friendlyDeviceName;

    /**
     * Set to 0 in the constructor, so a reply whose duration was never recorded reports zero
     * milliseconds.
     */
    private long _requestDurationMilliSec;

    /**
     * Sets the enum fields to their Unknown/None members and not to null, so callers can compare
     * them without a null check on a fresh object.
     */
    public ResponseData(){
        _responseType = MobisEnumerations.ResponseType.Unknown;
        _responseDetail = MobisEnumerations.ResponseDetail.None;
        _errorType = MobisEnumerations.ErrorType.Unknown;
        _resetDevice = false;
        _forceUpdate = false;
        _requestDurationMilliSec = 0;
    }


    /**
     * Returns the field's own Vector, so changes the caller makes to it are seen by this object;
     * returns null if nothing was set.
     */
    public Vector<DeviceCommand> get_deviceCommands() {
        return _deviceCommands;
    }

    public void set_deviceCommands(Vector<DeviceCommand> _deviceCommands) {
        this._deviceCommands = _deviceCommands;
    }


    /**
     * Returns the stored list of SyncBeanResult entries, the same reference set through
     * set_syncBeans.
     */
    public Vector<SyncBeanResult> get_syncBeans() {
        return _syncBeanResults;
    }

    public void set_syncBeans(Vector<SyncBeanResult> _syncBeans) {
        this._syncBeanResults = _syncBeans;
    }


    public MobisEnumerations.ResponseType get_responseType() {
        return _responseType;
    }

    public void set_responseType(MobisEnumerations.ResponseType responseType) {
        this._responseType = responseType;
    }


    public MobisEnumerations.ResponseDetail get_responseDetail() {
        return _responseDetail;
    }

    public void set_responseDetail(MobisEnumerations.ResponseDetail responseDetail) {
        this._responseDetail = responseDetail;
    }


    public boolean is_resetDevice() {
        return _resetDevice;
    }

    public void set_resetDevice(boolean resetDevice) {
        this._resetDevice = resetDevice;
    }


    public MobisEnumerations.ErrorType get_errorType() {
        return _errorType;
    }

    public void set_errorType(MobisEnumerations.ErrorType errorType) {
        this._errorType = errorType;
    }


    public String get_errorMessage() {
        return _errorMessage;
    }

    public void set_errorMessage(String errorMessage) {
        this._errorMessage = errorMessage;
    }


    public long get_currentRelease() {
        return _currentRelease;
    }

    public void set_currentRelease(long currentRelease) {
        this._currentRelease = currentRelease;
    }


    public long get_wantedRelease() {
        return _wantedRelease;
    }

    public void set_wantedRelease(long wantedRelease) {
        this._wantedRelease = wantedRelease;
    }


    public Date get_utcDateTime() {
        return _utcDateTime;
    }

    public void set_utcDateTime(Date utcDateTime) {
        this._utcDateTime = utcDateTime;
    }


    public Date get_localDateTime() {
        return _localDateTime;
    }

    public void set_localDateTime(Date localDateTime) {
        this._localDateTime = localDateTime;
    }


    public kXMLElement get_data() {
        return _data;
    }

    public void set_data(kXMLElement data) {
        this._data = data;
    }


    public long get_mobisDeviceID() {
        return _mobisDeviceID;
    }

    public void set_mobisDeviceID(long mobisDeviceID) {
        this._mobisDeviceID = mobisDeviceID;
    }


    public ReleaseInfo get_currentReleaseInfo() {
        return _currentReleaseInfo;
    }

    public void set_currentReleaseInfo(ReleaseInfo currentReleaseInfo) {
        this._currentReleaseInfo = currentReleaseInfo;
    }


    public ReleaseInfo get_wantedReleaseInfo() {
        return _wantedReleaseInfo;
    }

    public void set_wantedReleaseInfo(ReleaseInfo wantedReleaseInfo) {
        this._wantedReleaseInfo = wantedReleaseInfo;
    }

    public String get_token() {
        return _token;
    }

    public void set_token(String token) {
        this._token = token;
    }


    public String get_refreshToken() {
        return _refreshToken;
    }

    public void set_refreshToken(String token) {
        this._refreshToken = token;
    }

    public int get_tokenExpiresInSeconds() {
        return _tokenExpiresInSeconds;
    }

    public void set_tokenExpiresInSeconds(int value) {
        this._tokenExpiresInSeconds = value;
    }

    public String get_friendlyDeviceName(){
        return _friendlyDeviceName;
    }

    public void set_friendlyDeviceName(String name){
        _friendlyDeviceName = name;
    }

    /**
     * The primitive field is boxed on return, so this never returns null.
     */
    public Boolean get_forceUpdate(){
        return _forceUpdate;
    }

    /**
     * The Boolean argument is unboxed into the primitive field, so passing null throws a
     * NullPointerException.
     */
    public void set_forceUpdate(Boolean forceUpdate){
        _forceUpdate = forceUpdate;
    }

    public long get_requestDurationMilliSec(){
        return _requestDurationMilliSec;
    }

    public void set_requestDurationMilliSec(long value){
        _requestDurationMilliSec = value;
    }

    /**
     * Builds the text with string concatenation, so a null error message or date appears as the
     * word null. Detail, device flags, device ID, tokens and duration are not included. For
     * example, a fresh object prints "ResponseType: " followed by the text of
     * ResponseType.Unknown, then its error type, "ErrorMessage: null", "CurrentRelease: 0" and so
     * on.
     */
    public String PrintObject(){
        String result = "";
        result += "ResponseType: " + this._responseType + "\n";
        result += "ErrorType: " + this.get_errorType() + "\n";
        result += "ErrorMessage: " + this.get_errorMessage() + "\n";
        result += "CurrentRelease: " + this.get_currentRelease() + "\n";
        result += "WantedRelease: " + this.get_wantedRelease() + "\n";
        result += "UTCDateTime: " + this.get_utcDateTime() + "\n";
        // Each release info is appended only when it is non-null, directly after the UTCDateTime
        // line, with no separator added here.
        if(_currentReleaseInfo != null)
            result += _currentReleaseInfo.PrintObject();
        if(_wantedReleaseInfo != null)
            result += _wantedReleaseInfo.PrintObject();

        return result;
    }

}
