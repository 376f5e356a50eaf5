/*
 * Base class for background synchronization objects; it holds connection credentials,
 * configuration, scheduling settings and status fields that callers and subclasses fill in.
 * OnLogin starts a timer that calls CheckForSync every 60 seconds, and CheckForSync calls
 * StartPeriodicSync and then the subclass's BeginSync when a retry or regular interval has passed.
 * DelayedSync separately calls BeginSync on its own repeating timer until it is cancelled. Both
 * timers run their tasks on a background thread, and each new schedule creates a fresh Timer
 * because a cancelled java.util.Timer cannot be scheduled again.
 */
package dravaria.android.aMobis.webServiceData.sync;

import dravaria.android.aMobis.dualClient.ApplicationLog;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.util.Timer;
import java.util.TimerTask;

public abstract class SyncObject {
    public static final String TAG = "mobis_SyncObject";
    protected String _syncObjectName;
    protected boolean _syncInProgress;
    protected String _connectionLogin;
    protected String _connectionPassword;
    protected String _encryptionPassword;
    protected boolean _syncAtLogin;
    protected boolean _syncAtLogout;
    protected kXMLElement _config;
    protected String _fileName;
    protected long _lastSuccessfullSync;
    protected long _lastSyncAttempt;
    protected long _lastSyncLength;
    protected int _syncInterval;
    protected int _syncNumberOfRetries;
    /**
     * A value from 1 up to _syncNumberOfRetries puts CheckForSync in retry mode; this class
     * changes it only through set_syncRetryCounter.
     */
    protected int _syncRetryCounter;
    protected int _syncRetryInterval;
    protected boolean _outOfSync;
    protected SOSyncStatus _syncStatus;
    protected boolean _syncError;
    protected String _syncErrorMessage;
    protected int _syncErrorCode;
    /**
     * Starting point for both interval checks in CheckForSync, compared in milliseconds with the
     * Controller clock; no setter exists here, so subclasses update it.
     */
    protected long _endOfLastSyncAttempt;
    protected Timer _syncTimer, _delayedSyncTimer;

    /**
     * Fields that are not set here keep their defaults of zero, false or null, so with
     * _syncInterval at 0 CheckForSync never starts a regular sync.
     */
    public SyncObject(String syncObjectName) {
        _syncObjectName = syncObjectName;
        _syncInProgress = false;
        _outOfSync = false;
        _syncError = false;
        // This Timer gets no task; StartCheckSyncTimer cancels it and replaces it.
        _syncTimer = new Timer();
    }

    public abstract void InitSyncObject() throws SyncException;

    public void OnConfigCompleted() {

    }

    public void OnLogin() {
        StartCheckSyncTimer();
    }

    public void OnLogout() {
        StopCheckSyncTimer();
    }

    /**
     * The period equals the delay, so BeginSync is attempted repeatedly until CancelDelayedSync
     * runs. For example, 5000 fires at 5 s, 10 s, 15 s and so on. delayInMillis must be positive
     * because Timer.schedule rejects a non-positive period.
     */
    public void DelayedSync(long delayInMillis) {
        // Cancelling first keeps at most one delayed timer alive, so a second call restarts the
        // countdown instead of adding a parallel schedule.
        CancelDelayedSync();
        DelayedSyncTask dt = new DelayedSyncTask();
        _delayedSyncTimer = new Timer();
        _delayedSyncTimer.schedule(dt, delayInMillis, delayInMillis);
    }

    public void CancelDelayedSync() {
        if (_delayedSyncTimer == null)
            return;
        _delayedSyncTimer.cancel();
        _delayedSyncTimer = null;
    }

    protected void StartCheckSyncTimer() {
        StopCheckSyncTimer();
        CheckSyncTask ct = new CheckSyncTask();
        _syncTimer = new Timer();
        // The first check runs 60 s after login and then once a minute, so a configured interval
        // is effectively rounded up to the next whole minute.
        _syncTimer.schedule(ct, 60000, 60000);
    }

    protected void StopCheckSyncTimer() {
        if (_syncTimer == null)
            return;
        _syncTimer.cancel();
        _syncTimer = null;
    }

    /**
     * Retry mode takes precedence. With counter 1, retries 3 and retry interval 30000, a sync
     * starts once more than 30 s have passed since _endOfLastSyncAttempt. If the retry interval is
     * 0, the method returns without syncing, and regular syncs stay blocked while the counter is
     * in range. Once the counter is 0 or exceeds the retry count, the regular rule applies. For
     * example, with an interval of 300000, a sync starts at the first check later than 300 s after
     * the last attempt.
     */
    public void CheckForSync() throws SyncException {
        if (is_syncInProgress())
            return;
        if (_syncRetryCounter != 0 && _syncRetryCounter <= _syncNumberOfRetries) {
            if (_syncRetryInterval > 0 && _endOfLastSyncAttempt + _syncRetryInterval < Controller.get().clock_getCurrentTimeMillis())
                StartPeriodicSync();
            return;
        }
        if (_syncInterval <= 0)
            return;
        if (_endOfLastSyncAttempt + _syncInterval < Controller.get().clock_getCurrentTimeMillis())
            StartPeriodicSync();
    }

    public abstract void BeginSync() throws SyncException;

    protected void StartPeriodicSync() throws SyncException {
        // when subclasses override this method, note that BeginSync() has already been called when returning from this method
        BeginSync();
    }

    public String get_syncObjectName() {
        return _syncObjectName;
    }

    public void set_syncObjectName(String _syncObjectName) {
        this._syncObjectName = _syncObjectName;
    }

    public boolean is_syncInProgress() {
        return _syncInProgress;
    }

    public void set_syncInProgress(boolean _syncInProgress) {
        this._syncInProgress = _syncInProgress;
    }

    public String get_connectionLogin() {
        return _connectionLogin;
    }

    public void set_connectionLogin(String _connectionLogin) {
        this._connectionLogin = _connectionLogin;
    }

    public String get_connectionPassword() {
        return _connectionPassword;
    }

    public void set_connectionPassword(String _connectionPassword) {
        this._connectionPassword = _connectionPassword;
    }

    public String get_encryptionPassword() {
        return _encryptionPassword;
    }

    public void set_encryptionPassword(String _encryptionPassword) {
        if (this._encryptionPassword != null)
            this._encryptionPassword.equals(_encryptionPassword);
        this._encryptionPassword = _encryptionPassword;
    }

    public boolean is_syncAtLogin() {
        return _syncAtLogin;
    }

    public void set_syncAtLogin(boolean _syncAtLogin) {
        this._syncAtLogin = _syncAtLogin;
    }

    @Deprecated
    public boolean is_syncAtLogout() {
        return _syncAtLogout;
    }

    @Deprecated
    public void set_syncAtLogout(boolean _syncAtLogout) {
        this._syncAtLogout = _syncAtLogout;
    }

    public kXMLElement get_config() {
        return _config;
    }

    public void set_config(kXMLElement _config) {
        this._config = _config;
    }

    public String get_fileName() {
        return _fileName;
    }

    public void set_fileName(String _fileName) {
        this._fileName = _fileName;
    }

    public long get_lastSuccessfullSync() {
        return _lastSuccessfullSync;
    }

    public void set_lastSuccessfullSync(long _lastSuccessfullSync) {
        this._lastSuccessfullSync = _lastSuccessfullSync;
    }

    public long get_lastSyncAttempt() {
        return _lastSyncAttempt;
    }

    public void set_lastSyncAttempt(long _lastSyncAttempt) {
        this._lastSyncAttempt = _lastSyncAttempt;
    }

    public long get_lastSyncLength() {
        return _lastSyncLength;
    }

    public void set_lastSyncLength(long _lastSyncLength) {
        this._lastSyncLength = _lastSyncLength;
    }

    public int get_syncInterval() {
        return _syncInterval;
    }

    public void set_syncInterval(int _syncInterval) {
        this._syncInterval = _syncInterval;
    }

    public int get_syncNumberOfRetries() {
        return _syncNumberOfRetries;
    }

    public void set_syncNumberOfRetries(int _syncNumberOfRetries) {
        this._syncNumberOfRetries = _syncNumberOfRetries;
    }

    public int get_syncRetryCounter() {
        return _syncRetryCounter;
    }

    public void set_syncRetryCounter(int _syncRetryCounter) {
        this._syncRetryCounter = _syncRetryCounter;
    }

    public int get_syncRetryInterval() {
        return _syncRetryInterval;
    }

    public void set_syncRetryInterval(int _syncRetryInterval) {
        this._syncRetryInterval = _syncRetryInterval;
    }

    public SOSyncStatus get_syncStatus() {
        return _syncStatus;
    }

    public boolean is_outOfSync() {
        return _outOfSync;
    }

    public void set_outOfSync(boolean _outOfSync) {
        this._outOfSync = _outOfSync;
    }

    public boolean is_syncError() {
        return _syncError;
    }

    public void set_syncError(boolean _syncError) {
        this._syncError = _syncError;
    }

    public String get_syncErrorMessage() {
        return _syncErrorMessage;
    }

    public void set_syncErrorMessage(String _syncErrorMessage) {
        this._syncErrorMessage = _syncErrorMessage;
    }

    public int get_syncErrorCode() {
        return _syncErrorCode;
    }

    public void set_syncErrorCode(int _syncErrorCode) {
        this._syncErrorCode = _syncErrorCode;
    }

    /**
     * Only the periodic check timer is stopped; a scheduled DelayedSync keeps firing until
     * CancelDelayedSync is called.
     */
    public void OnReset() {
        if (_syncTimer != null) {
            _syncTimer.cancel();
            _syncTimer = null;
        }
    }

    /**
     * Runs on the Timer thread. Catching every Exception and logging it keeps an exception from
     * ending that thread, which would cancel all further checks.
     */
    private class CheckSyncTask extends TimerTask {
        public void run() {
            try {
                CheckForSync();
            } catch (Exception e) {
                Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
            }
        }
    }

    /**
     * Calls BeginSync directly, bypassing the interval and retry rules in CheckForSync, so it does
     * its own in-progress check to avoid overlapping syncs.
     */
    private class DelayedSyncTask extends TimerTask {
        public void run() {
            try {
                if (!is_syncInProgress())
                    BeginSync();
            } catch (Exception e) {
                Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
            }
        }
    }

    /**
     * Reported through get_syncStatus; this class has no setter, so subclasses assign _syncStatus
     * as a sync moves through its phases.
     */
    public enum SOSyncStatus {
        Unknown,
        Started,
        Working,
        UploadingTable,
        DownloadingTable,
        SyncComplete,
        SyncError

    }

}
