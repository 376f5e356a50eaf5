package dravaria.android.aMobis.dualClient;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.provider.Settings;

import dravaria.android.aMobis.broadcast.MobisIntentSender;
import dravaria.android.aMobis.db.DBException;
import dravaria.android.aMobis.dualClient.ApplicationLog.LogLevelInternal;
import dravaria.android.aMobis.mosys.SyncAlarmReceiver;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.kXML.kXMLElement;
import dravaria.android.aMobis.webServiceClient.ICallBackController;
import dravaria.android.aMobis.webServiceClient.aMobisService;
import dravaria.android.aMobis.webServiceData.DeviceCommand;
import dravaria.android.aMobis.webServiceData.ReleaseInfo;
import dravaria.android.aMobis.webServiceData.sync.SyncObject;
import dravaria.android.aMobis.webServiceData.sync.SyncObjectMosys;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.SecureRandom;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import okhttp3.OkHttpClient;

public class Controller extends Service implements ICallBackController {
    private static final String TAG = Controller.class.getSimpleName();

    private boolean _authenticated = false;
    private boolean _localAuthenticated = false;
    private MobisIntentSender _mis = null;
    private String OAuthToken = null;
    private String OAuthRefreshToken = null;
    private Random _random = new Random();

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
                els.get_kXMLNode("ReleaseInfo").get_childContent("Version");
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
                Vector<DeviceCommand> delayed = ExecuteDeviceCommands(commands);
                if (_deviceCommandsTimer != null) {
                    _deviceCommandsTimer.addDelayedCommands(delayed);
                }
            }
        } catch (Exception exc) {
            appLog_LogMessageInternal(LogLevelInternal.Error, TAG, exc.toString(), StringHelpers.StacktraceToString(exc));
        }

    }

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
                scheduleRefreshToken(sec);
            }
        } catch (Exception exc) {
            appLog_LogMessageInternal(LogLevelInternal.Error, TAG, exc.toString(), StringHelpers.StacktraceToString(exc));
        }
    }


    public static enum DatabaseMode { Default, SqlCipher, SqlCipherBlank };

    private aMobisService _service;
    private ApplicationData _appData;
    private UserData _userData;
    private LinkedHashMap<String, SyncObject> _syncObjects;
    private DeviceData _devData;
    private ProxySettings _proxySettings;
    private boolean _deviceLogonSuccessful = false;
    private DeviceCommandsTimer _deviceCommandsTimer;

    public ProxySettings GetProxySettings()
    {
        return _proxySettings;
    }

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
        if (executeInSeconds <= 0) return;
        try {
            int alarmId = getSyncObjectAlarmId(syncObjectName);
            AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            Intent intent = new Intent(this, SyncAlarmReceiver.class);
            intent.putExtra("SyncObjectName", syncObjectName); // to identify the sync object...
            PendingIntent operation = PendingIntent.getBroadcast(this, alarmId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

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
            PendingIntent operation = PendingIntent.getBroadcast(this, alarmId, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            operation.cancel();
            alarmManager.cancel(operation);
            logMessageInternal(LogLevelInternal.Debug, TAG, "SYNC ALARM MANAGER CANCELED for [" + syncObjectName + "] (alarm id = " + alarmId + ")", TAG);
        } catch (Exception exc) {
            appLog_LogMessageInternal(LogLevelInternal.Error, TAG, exc.toString(), StringHelpers.StacktraceToString(exc));
        }

    }
    protected void cancelAllScheduledSyncs() {
        for (SyncObject so : _syncObjects.values()) {
            cancelScheduledSync(so.get_syncObjectName());
        }
    }
    protected int getSyncObjectAlarmId(final String syncObjectName) {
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

    public void refreshSession() {
        try {
            if (!StringHelpers.IsNullOrEmpty(OAuthRefreshToken)) {
                _service.UserRefreshTokenAsync(this, OAuthRefreshToken, _devData.get_deviceId(),  _userData.get_userID(), _appData.get_appID());
            }
        } catch (Exception ex) {
            appLog_LogMessageInternal(LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
        }
    }

    String _login;
    String _password;
    String _cardId;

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
                boolean execReleaseUpdate = _appData.is_confirmReleaseWithVersionCode()
                        && !_appData.is_checkForUpdates()
                        ? false
                        : true;
                _service.DeviceLogonAsync(this, _devData.get_deviceId()
                        , _appData.get_appID(), _devData.get_phoneImei(), _devData.get_simCardImsi(), _devData.getSimCardNumber()
                        , _devData.getOemInfo(), _devData.getPhoneNumber(), _devData.get_macAddress()
                        , _appData.getVersionCode(), _appData.getVersion(), !execReleaseUpdate);
            }
        } catch (Exception ex) {
            appLog_LogMessageInternal(LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
        }
    }

    public class LocalBinder extends Binder {
        public Controller getService() {
            return Controller.this;
        }
    }

    protected void sendInitializedBroadcast() {
        Intent broadIntent = new Intent();

        broadIntent.setAction("dravaria.android.aMobis.CONTROLLER_INITIALIZED");
        broadIntent.setPackage(getApplicationContext().getPackageName());
        sendBroadcast(broadIntent);
    }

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

    protected class AbortSyncHandler implements Runnable {
        @Override
        public void run() {
            doAbort();
        }

        protected void doAbort() {
            try {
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
    boolean _abortSyncRunning = false;
    Object _abortSyncMonitor = new Object();
}
