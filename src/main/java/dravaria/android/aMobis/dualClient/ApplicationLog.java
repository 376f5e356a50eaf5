/*
 * Routes log messages to Android logcat and, for non-debug levels, into a LogDB table, then
 * uploads the stored lines to the aMobis web service. The public LogMessage overloads filter by a
 * minimum level and pass an integer level to logString. Internal levels are offset by 10 there, so
 * both enums share one channel. Each stored message checks the database size against a
 * configurable limit and may start an upload on an AlertLogAsyncHandler thread. Uploads are
 * serialized on _syncRoot, _uploadPending turns away requests while one is in flight, and InitDB
 * must run before anything is stored or uploaded.
 */
package dravaria.android.aMobis.dualClient;

import android.util.Log;

import dravaria.android.aMobis.db.DBException;
import dravaria.android.aMobis.db.DBHandler;
import dravaria.android.aMobis.db.LogDB;
import dravaria.android.aMobis.io.FileHandler;
import dravaria.android.aMobis.util.kXML.kXMLElement;
import dravaria.android.aMobis.webServiceClient.ICallBackController;
import dravaria.android.aMobis.webServiceClient.aMobisService;
import dravaria.android.aMobis.webServiceData.DeviceCommand;
import dravaria.android.aMobis.webServiceData.ReleaseInfo;

import java.util.Date;
import java.util.Vector;

public class ApplicationLog implements ICallBackController {
	private final static String TAG = "mobis_ApplicationLog";
	
    private final static String APPLOG_DB_TAG = "APPLOGDB";
    /**
     * Public levels travel as their ordinals 0 to 4, and LogLevelInternal values as ordinal plus
     * 10, so Error is 3 and internal Error is 13.
     */
    public enum LogLevel {
        Debug, Info, Warn, Error, Fatal
    }
    public enum LogLevelInternal {
        Debug, Info, Warn, Error, Fatal
    }
    
	private long _applicationID;
    private String _deviceGuid;
    private String _packageName;
    private int _versionCode;
    private String _versionName;
    private String _username;
    
    /**
     * Volatile because logging threads read it while the upload thread sets and clears it; while
     * it is true, submit requests return true at once without sending.
     */
    volatile boolean _uploadPending;
    aMobisService _service;
    LogDB _logDB;
    
    private String _logFilename;
    long _logFileSizeLimitKB;
    
    public FileHandler handler;
    /**
     * Percentage of _logFileSizeLimitKB above which a stored message requests an upload; 20
     * percent of 200 KB gives 40 KB.
     */
    byte _uploadTriggerPercent;
    long _minimalSyncInterval;
    /**
     * Clock value in milliseconds of the last upload attempt; 0 lets the first interval check pass
     * once the clock exceeds the interval itself.
     */
    long _dateOfLastSync;
    /**
     * Highest LogDB row id in the last batch sent; both the synchronous path and the service
     * callback pass it to deleteSynchronizedLogLines.
     */
    private long _latestLoglineSent;

    private LogLevel _minLogLevel;
    private LogLevelInternal _minInternalLogLevel;
    /**
     * Targets of resetMinLogLevel and resetMinInternalLogLevel; they start equal to the Warn
     * minimums set in the constructor.
     */
    private LogLevel _defaultMinLogLevel;
    private LogLevelInternal _defaultMinInternalLogLevel;

    /**
     * Held for a whole upload, so two batches never overlap; get_syncRoot exposes it.
     */
    Object _syncRoot;
    
    public ApplicationLog(long applicationID, String deviceGuid, aMobisService service)
    {
        _applicationID = applicationID;
        _deviceGuid = deviceGuid;
        _uploadPending = false;
        _service = service;
        _logFilename = "MobisLog.db";
        _logFileSizeLimitKB = 200;
        _uploadTriggerPercent = 20;
        // 15 * 60 = 900 seconds, the unit of MinimalSyncIntervalSeconds in the configuration.
        _minimalSyncInterval = 15*60;
        _dateOfLastSync = 0;
        
        _minLogLevel  = LogLevel.Warn;
        _minInternalLogLevel = LogLevelInternal.Warn;
        _defaultMinLogLevel  = _minLogLevel;
        _defaultMinInternalLogLevel = _minInternalLogLevel;
        
        _syncRoot = new Object();
    }
    
    public void SetPackageInfo(String packageName, String versionName, int versionCode)
    {
    	_packageName = packageName;
    	_versionName = versionName;
    	_versionCode = versionCode;
    }
    
    public void SetUsername(String username)
    {
    	_username = username;
    }

    
    /**
     * Until this runs, _logDB is null: messages reach logcat only, size checks report within the
     * limit, and submit requests return true without sending.
     */
    public void InitDB(DBHandler dbHandler) throws DBException
    {
        _logDB = new LogDB(APPLOG_DB_TAG, dbHandler);
    }
    
    public LogLevel get_minLogLevel() {return _minLogLevel;}
    public void set_minLogLevel(LogLevel _minLogLevel) {this._minLogLevel = _minLogLevel;}
    public LogLevelInternal get_minInternalLogLevel() {return _minInternalLogLevel;}
    public void set_minInternalLogLevel(LogLevelInternal minInternalLogLevel) {_minInternalLogLevel = minInternalLogLevel;}
    
    public void setDefaultMinLogLevel(LogLevel minLogLevel) {this._defaultMinLogLevel = minLogLevel;}
    public void setDefaultMinInternalLogLevel(LogLevelInternal minInternalLogLevel) {_defaultMinInternalLogLevel = minInternalLogLevel;}
    
    public void resetMinLogLevel() { _minLogLevel = _defaultMinLogLevel; }
    public void resetMinInternalLogLevel() { _minInternalLogLevel = _defaultMinInternalLogLevel; }

    /**
     * Levels 0 to 4 and 10 to 14 map to logcat debug, info, warn and error, with Fatal also logged
     * as error; any other level skips logcat but is still stored. A message at any level except
     * the two Debug values goes to the database unless it is already above its full limit.
     * Exceptions are caught and reported to logcat only.
     */
    public void logString(int loglevel, String tag, String logMessage, String stackTrace, String aplicationName)
    {
        if(logMessage == null)
            logMessage = "";
        try {
        	// The tag prefix also goes into the stored text; a null tag becomes empty only for the
        	// logcat calls.
        	if(tag != null) {
        		logMessage = tag + ": " + logMessage;
        	}
        	if(tag == null) {
        		tag = "";
        	}
        	
        	if(loglevel == LogLevel.Debug.ordinal() || loglevel == (LogLevelInternal.Debug.ordinal() + 10)) {
        		Log.d(tag, logMessage);
        	}
        	else if(loglevel == LogLevel.Info.ordinal() || loglevel == (LogLevelInternal.Info.ordinal() + 10)) {
        		Log.i(tag, logMessage);
        	}
        	else if(loglevel == LogLevel.Warn.ordinal() || loglevel == (LogLevelInternal.Warn.ordinal() + 10)) {
        		Log.w(tag, logMessage);
        	}
        	else if(loglevel == LogLevel.Error.ordinal() || loglevel == (LogLevelInternal.Error.ordinal() + 10)
        			|| loglevel == LogLevel.Fatal.ordinal() || loglevel == (LogLevelInternal.Fatal.ordinal() + 10)) {
        		// the stack trace is only appended for logcat, not for the DB entry
        		Log.e(tag, stackTrace != null && !stackTrace.equals("") ? logMessage + "\r\n" + stackTrace : logMessage);
        	}
            
            if(loglevel!= LogLevel.Debug.ordinal() && loglevel!= (LogLevelInternal.Debug.ordinal() + 10))
            {
                // Don't save Debug messages to DB
                if(!this.CheckLogfileSizelimit(100))
                {
                    //Anyway, it's too large. Upload data now.
                    this.SubmitApplicationLogAsync(false);
                    
                    // The message is not stored; the forced upload skips the interval check, and
                    // if it succeeds it deletes the sent rows and frees room.
                    return;
                }
                if(_logDB != null)
                {
                    // logMessage includes TAG
                    _logDB.LogMessage(loglevel, logMessage, stackTrace, _packageName, _versionName, _username, aplicationName);
                }            
                // With the defaults, limit 200 KB and trigger 20 give 40 KB, so above 40 KB every
                // stored message requests an upload, throttled by the minimal sync interval.
                if(!this.CheckLogfileSizelimit(this.get_uploadTriggerPercent()))
                {
                    this.SubmitApplicationLogAsync(true);
                }
            }

        } catch(Exception ex)
        {
        	Log.e(TAG, ex.getMessage(), ex);
        }
    }
    
    public void LogMessage(LogLevel level, String tag, String logMessage, String stackTrace, String aplicationName)
    {
        // Compares ordinals, so with the default Warn minimum Debug (0) and Info (1) are dropped,
        // while Warn, Error and Fatal pass.
        if(level.ordinal() >= _minLogLevel.ordinal())
            logString(level.ordinal(), tag, logMessage, stackTrace, aplicationName);
    }
    
    public void LogMessage(LogLevelInternal level, String tag, String logMessage, String stackTrace, String aplicationName)
    {
        // Internal levels use their own minimum and are offset by 10 before reaching logString.
        if(level.ordinal() >= _minInternalLogLevel.ordinal())
            logString(level.ordinal() + 10, tag, logMessage, stackTrace, aplicationName);
    }
    
    /**
     * Returns true when there is nothing to do (no database, or an upload is pending) or when an
     * async thread was started. It returns false when the interval has not elapsed or the start
     * throws; the synchronous path returns the actual upload result.
     */
    private boolean SubmitApplicationLog(boolean checkMinimalSyncInterval, boolean async)
    {
        try {
            if(_logDB == null || _uploadPending)
                return true;
            if(checkMinimalSyncInterval && !this.CheckMinimalSyncInterval())
                return false;
            
            if(async) {
                // The thread's result is not reported back; callers only learn that the upload was
                // started.
                Thread t = new Thread(new AlertLogAsyncHandler());
                t.start();
                return true;
            } else {
               return this.SubmitApplicationLog();
            }
        } catch(Exception ex){
            Log.e(TAG, ex.toString());
        }
        return false;
    }
    
    /**
     * Sends all lines returned by GetLogLines in one request, each followed by CRLF. It asks the
     * database to delete the synchronized lines only after the service call returns without
     * throwing; any exception clears the pending flag and yields false.
     */
    protected boolean SubmitApplicationLog()
    {    
        synchronized(_syncRoot) {
            try {
                LogDB.LogLineValues ll = _logDB.GetLogLines();
                if(ll.LogLines.size() == 0)
                    return true;
                // Set before sending, so a failed attempt also restarts the minimal sync interval.
                _dateOfLastSync = Controller.get().clock_getCurrentTimeMillis();
                StringBuilder sb = new StringBuilder();
                for(String ls : ll.LogLines)
                {
                    sb.append(ls);
                    sb.append("\r\n");
                }

                String s = sb.toString();
                // Set before the network call so that logString calls requesting an upload
                // meanwhile return at once instead of waiting on the lock.
                _uploadPending = true;
                _latestLoglineSent = ll.MaxRowId;
                _service.DeviceSubmitApplicationLog(_deviceGuid, _applicationID, s);
                _logDB.deleteSynchronizedLogLines(_latestLoglineSent);
                _uploadPending = false;
                return true;
            } catch(Exception ex){
                _uploadPending = false;
                return false;
            }
        }
    }
    
    public boolean SubmitApplicationLog(boolean checkMinimalSyncInterval)
    {
        return this.SubmitApplicationLog(checkMinimalSyncInterval, false);
    }
    
    public boolean SubmitApplicationLogAsync(boolean checkMinimalSyncInterval)
    {
        return this.SubmitApplicationLog(checkMinimalSyncInterval, true);
    }

    @Override
    public void DeviceSubmitApplicationLogCallBack(boolean isSuccess, Exception ex) {
        try
        {
            if(ex == null)
            {
                _logDB.deleteSynchronizedLogLines(_latestLoglineSent);
            }
            else
            {
                Log.e(TAG, "Error sending AppLog." , ex);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Error handling Submit AppLog Callback.", e);
        }
        _uploadPending = false;
    }
    
    boolean CheckMinimalSyncInterval()
    {
        // The interval is in seconds and the clock in milliseconds: with 900 s and a last sync at
        // 1,000,000 ms, this turns true once the clock passes 1,900,000 ms.
        return Controller.get().clock_getCurrentTimeMillis() - (_minimalSyncInterval *1000) > _dateOfLastSync;
    }

    /**
     * True means within the bound. With 200 KB and 100 percent the bound is 200 KB; long division
     * truncates, so 150 KB at 33 percent gives 49 KB.
     */
    boolean CheckLogfileSizelimit(int percentSizelimit)
    {
        if(_logDB == null) {
            return true;
        }
        
        long size = _logDB.getDatabaseSizeKB();
        return (_logDB.getDatabaseSizeKB() <= (_logFileSizeLimitKB*percentSizelimit/100));
    }
    
    /**
     * Other code can lock this object to stay clear of an upload in progress.
     */
    public Object get_syncRoot() { return _syncRoot; }
    
    
    public String get_deviceGuid() {return _deviceGuid;}
    public void set_deviceGuid(String _deviceGuid) {this._deviceGuid = _deviceGuid;}
    public String get_logFilename() {return _logFilename;}
    public void set_logFilename(String _logFilename) {this._logFilename = _logFilename;}
    public long get_logFileSizeLimitKB() {return _logFileSizeLimitKB;}
    public void set_logFileSizeLimitKB(long _logFileSizeLimitKB) {this._logFileSizeLimitKB = _logFileSizeLimitKB;}
    public byte get_uploadTriggerPercent() {return _uploadTriggerPercent;}
    public void set_uploadTriggerPercent(byte _uploadTriggerPercent) {this._uploadTriggerPercent = _uploadTriggerPercent;}
    public long get_minimalSyncInterval() {return _minimalSyncInterval;}
    public void set_minimalSyncInterval(long _minimalSyncInterval) {this._minimalSyncInterval = _minimalSyncInterval;}
    public long get_applicationID() { return _applicationID; }
    public void set_service(aMobisService _service) {this._service = _service;}
    public void set_applicationID(long _applicationID) { this._applicationID = _applicationID; }

        //******************************************************************************************
        // Needed default controller methods.
        @Override
        public void DeviceLogonCallBack(long userID, boolean isSuccess, String message,
                boolean Force, Exception ex) {
        }

        /**
         * This and the remaining interface callbacks have empty bodies; only
         * DeviceSubmitApplicationLogCallBack acts in this class.
         */
        @Override
        public void GetReleaseFileCallBack(boolean isSuccess, Exception ex) {
        }

        @Override
        public void LoginCallBack(boolean isSuccess, Exception ex,
                kXMLElement releaseInfo,
                aMobisService.UserLoginMobileResult loginMobileResult) {
        }

        @Override
        public void ConfirmInstallationCallBack(boolean isSuccess, Exception ex) {
        }
    
        @Override
        public void PersonalUpdateCallBack(boolean isSuccess, Exception ex,
                                           long releaseID, long deviceUserID, ReleaseInfo releaseInfo,
                                           ReleaseInfo additionalReleaseInfo, kXMLElement keysValueXML) {
        }


        @Override
        public void SendGpsDataCallback(boolean isSuccess, Exception ex) {
    }

    @Override
    public void UserChangePasswordCallBack(boolean isSuccess, Exception ex) {
    }

    @Override
    public void UserRefreshTokenCallBack(aMobisService.UserRefreshTokenResult result,
            Exception err) {
    }

    @Override
    public void UserLogoffMobileCallBack(boolean result, Exception ex) {
    }
    //******************************************************************************************
    @Override
    public void FileStatsCallBack(boolean isSuccess, Exception ex) {
    }

    @Override
    public void StatusInformationCallBack (boolean result, Date serverTime, Exception ex) {
    }
    
    @Override
    public void PingCallBack(aMobisService.TimeResult result, Exception ex) {
    }

    @Override
    public void GetDeviceCommandsCallBack(boolean isSuccess, Vector<DeviceCommand> commands, Exception ex) {
    }

    @Override
    public void DeviceCommandsConfirmationCallBack(boolean isSuccess, Exception ex) {
    }

    
    
    /**
     * Runs the locked SubmitApplicationLog on its own thread for SubmitApplicationLogAsync, using
     * the enclosing log's fields.
     */
    public class AlertLogAsyncHandler implements Runnable {
        public AlertLogAsyncHandler() {
        }
        
        @Override
        public void run() {
            // Failures are reported to logcat directly rather than through logString.
            try {
                SubmitApplicationLog();
            } catch(Exception ex){
                Log.e(TAG, ex.toString());
            }
            
        }
    }   


}
