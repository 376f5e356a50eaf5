package dravaria.android.aMobis.dualClient;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import dravaria.android.aMobis.broadcast.MobisIntentSender;
import dravaria.android.aMobis.data.ApnInfo;
import dravaria.android.aMobis.data.RootInfo;
import dravaria.android.aMobis.db.DBException;
import dravaria.android.aMobis.db.DBHandler;
import dravaria.android.aMobis.db.GpsDB;
import dravaria.android.aMobis.db.MobisDB;
import dravaria.android.aMobis.io.FileHandler;
import dravaria.android.aMobis.time.Clock;
import dravaria.android.aMobis.util.DateHelpers;
import dravaria.android.aMobis.util.FileHelpers;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.XmlHelper;
import dravaria.android.aMobis.webServiceClient.ICallBackController;
import dravaria.android.aMobis.webServiceClient.aMobisService;
import dravaria.android.aMobis.webServiceData.sync.SyncObject;
import dravaria.android.aMobis.webServiceData.sync.SyncObjectApplication;
import dravaria.android.aMobis.webServiceData.sync.SyncObjectContacts;
import dravaria.android.aMobis.webServiceData.sync.SyncObjectGps;
import dravaria.android.aMobis.webServiceData.sync.SyncObjectMosys;
import dravaria.android.aMobis.webServiceData.sync.SyncObjectService;
import dravaria.android.pushClient.PushClient;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Android service that reads the MobIS configuration, builds device, user and application data,
 * creates the sync objects and timers, and starts the device logon. It also receives the web
 * service callbacks as ICallBackController.
 */
public class Controller extends Service implements  ICallBackController {

    /**
     * Passed to DBHandler.open; config() opens both of its databases with Default.
     */
    public enum DatabaseMode {
		Default, SqlCipher, SqlCipherBlank
	};

	private static final String TAG;

	/**
	 * Optional explicit configuration path. When it is null or the file does not exist, config()
	 * uses MobisConfigExt.xml from private storage if present, otherwise the bundled
	 * MobisConfig.xml asset.
	 */
	public static String ConfigurationFilePath;
	
	private DeviceData _devData;
	private UserData _userData;
	private ApplicationData _appData;
	private ApplicationLog _appLog;
	
	private aMobisService _service;
	
	private ProxySettings _proxySettings;
	ApnInfo _apnRequiredSettings;
	
	private StatusInformationTimer _statusInfoTimer;
	private StatusTimer _pushStatusTimer;
	private DeviceCommandsTimer _deviceCommandsTimer;
	private FileStatsTimer _fileStatsTimer;
	private UTCRequestTimer _utcRequestTimer;
	private LoginTimer _loginTimer;
	private LogoutTimer _logoutTimer;
	private UpdateChecker _updateChecker;
	private UpdateReminder _updateReminder;

	private LinkedHashMap<String, SyncObject> _syncObjects;
	private LinkedHashMap<String, DBHandler> _dbHandlerList;

	private boolean _gpsEnabled = false;
	private boolean _network_connected;
	private boolean _autoLogin;
	private boolean _isMosysApp=false;	
	
	private PushClient _client;
	private boolean _passiveMode;
	private int _passiveModePort;
	Map<String, String> _configProperties;
	private Vector<FileDependency> _fileDependencies;
	private MobisDB _mobisDB = null;
	private MobisIntentSender _mis = null;
	private Clock _clock = null;	

	/**
	 * Reads the configuration and brings the service into its running state. _mobisDB, _service,
	 * _mis and _dbHandlerList are used here but never assigned, so they must be set before this
	 * runs. Any exception that reaches the outer catch is logged as Fatal and skips every later
	 * step, including the logon, the receivers and the timers.
	 */
	private void config() {

		try {

			// Timer Objects:
			_utcRequestTimer = new UTCRequestTimer();
			_loginTimer = new LoginTimer();
			_logoutTimer = new LogoutTimer();

			DocumentBuilder db = null;
			DocumentBuilderFactory dbf;
			InputStreamReader isr = null;

			// Parse MobisConfig.xml:
			dbf = DocumentBuilderFactory.newInstance();
			db = dbf.newDocumentBuilder();

			// external entities are not resolved
			db.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			
			Document doc;
			String configFileInfo;
			try {
				if (ConfigurationFilePath != null
						&& FileHelpers.fileExists(ConfigurationFilePath)) {
					isr = new InputStreamReader(FileHelpers
							.openFile(ConfigurationFilePath));
					configFileInfo = "Configuration file: " + ConfigurationFilePath;
				} else {

					if (FileHandler.fileExists("MobisConfigExt.xml"))
					{
						isr = new InputStreamReader(this.openFileInput("MobisConfigExt.xml"));
						configFileInfo = "Configuration file: MobisConfigExt.xml";
					}
					else
					{
						isr = new InputStreamReader(this.getAssets().open("MobisConfig.xml"));
						configFileInfo = "Configuration file: MobisConfig.xml";
					}
				}

				// Backup to shared preferences
				try {
					// Written whichever source was chosen, so the stored path reflects this run
					// even when no explicit path was set.
					SharedPreferences prefs = getSharedPreferences("com.dravaria.mobis.MOBIS_PREFERENCES", 0);
					SharedPreferences.Editor editor = prefs.edit();
				    editor.putString("MOBIS_PREF_CONFIG_PATH", ConfigurationFilePath);
				    editor.commit();
				} catch (Exception e) {
					Log.e(TAG,"Error storing shared preferences in config().", e);
				}

				InputSource xmlEnc = new InputSource(isr);
				doc = db.parse(xmlEnc);
				doc.getDocumentElement().normalize();
			} finally {
				try {
					isr.close();
				} catch (Exception e) {
					Log.e(TAG,"Error closing config file input stream.",e);
				}
			}

			Element deviceNode = null;

			// *************************************** //
			// ***** Search nodes and Properties ***** //
			// *************************************** //

			// 1) Application:

			Element appNode = XmlHelper.GetNode(doc, "Application");

			// Application and WebService are the only mandatory sections; every other section may
			// be absent and is null-checked before use.
			if (appNode == null) {
				throw new Exception("Node Application is missing in MobisConfig.");
			}

			// 2) WebService:

			Element wsNode = XmlHelper.GetNode(doc, "WebService");

			if (wsNode == null) {
				throw new Exception("Node WebService is missing in MobisConfig.");
			}

			// 3) SyncObjects:

			Element syncNode = XmlHelper.GetNode(doc, "SyncObjects");

			// 4) Device:
			
			deviceNode = XmlHelper.GetNode(doc, "Device");

			// 5) Properties:

			Element propertiesNode = XmlHelper.GetNode(doc, "Properties");

			// --------------- Identifiers ---------------

			TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

			String android_id = "";
			String simCardNr = "";

			// **************
			try {
				ContentResolver cr = getApplicationContext()
						.getContentResolver();
				android_id = Settings.Secure.getString(cr,
						Settings.Secure.ANDROID_ID);
			} catch (Exception e) {
				System.out.println(e.getMessage());
				android_id = "";
			}
			// **************

			try {
				simCardNr = tel.getSubscriberId();
			} catch (Exception e) {
				System.out.println(e.getMessage());
				simCardNr = "";
			}

			String numberStr = null;
			try {
				numberStr = tel.getLine1Number();
			} catch (Exception e) {
				numberStr = null;
			}

			String macStr = null;
			try {
				WifiManager manager = (WifiManager) getApplicationContext().getSystemService(
						Context.WIFI_SERVICE);
				WifiInfo info = manager.getConnectionInfo();
				macStr = info.getMacAddress();

				// This fixed address is what the platform reports when the real MAC is not
				// available to apps, so it is treated as no address.
				if (null != macStr
						&& macStr.equals("02:00:00:00:00:00")) {
					macStr = null;
				}
			} catch (Exception e) {
				Log.e(TAG,"Error while determining mac address.: "+ e.getMessage(), e);
			}

			String serialStr = null;
			try {
				serialStr = Build.SERIAL;
			} catch (Exception e) {
				Log.e(TAG,"Error while determining build hardware serial.: "+ e.getMessage(), e);
			}

			String simCardNumber = null;
			String oemInfo = null;
			String osVersion = null;

			try {
				simCardNumber = tel.getSimSerialNumber();
				oemInfo = String.format("%s-%s", Build.MANUFACTURER, Build.MODEL);
				osVersion = "Android " + Build.VERSION.RELEASE + "(SDK " + Build.VERSION.SDK_INT + ")";
			} catch (Exception e) {
				//ignore
			}

			// A device id stored by an earlier run wins, except when it no longer matches the id
			// derived from the current ANDROID_ID.
			String deviceId = _mobisDB.loadFromConfig("deviceid");
				
			if (deviceId == null) { 
				// A missing or all-zero ANDROID_ID is treated as unusable. The fallbacks are the
				// hardware serial, then a random GUID.
				if (android_id != null && !"000000000000000".equals(android_id))  {
					deviceId = DeviceData.GenerateDeviceId(android_id);
				} else if (serialStr != null) {
					deviceId = DeviceData.GenerateDeviceId(serialStr);
				} else {
					deviceId = appData_GenerateGuid();
				}
			} else {
				if (android_id != null && !"000000000000000".equals(android_id)) {
					String currentDeviceId = DeviceData.GenerateDeviceId(android_id);
					// The id follows ANDROID_ID when that changes, for example after a factory
					// reset. The change is logged as a warning and the new value is persisted
					// below.
					if (!currentDeviceId.equals(deviceId)) {
						appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, String.format("Device GUID changed (old = %s, new = %s)", deviceId, currentDeviceId), TAG);
						deviceId = currentDeviceId;
					}
				}
			}

			String url = XmlHelper.GetValue(wsNode, "Url");
			// Url is mandatory. A missing value makes trim() throw, and that aborts the whole
			// configuration.
			url = url.trim();
			_service.set_url(url);

			// ID must be a valid integer, otherwise parseInt throws and the configuration is
			// aborted.
			int appId = Integer.parseInt(XmlHelper.GetValue(appNode, "ID"));
			_appLog = new ApplicationLog(appId, deviceId, _service);

			_devData = new DeviceData(deviceId, _appLog, android_id,
					simCardNr, "unknown", macStr);
			_service.set_encoding(_devData.get_file_encoding());
				
			_devData.setSimCardNumber(simCardNumber);
			_devData.setOemInfo(oemInfo);
			_devData.setPhoneNumber(numberStr);
				
			Element appLogNode = XmlHelper.GetNode(appNode, "Log");
			if (appLogNode != null) {
				String filename = XmlHelper.GetValue(appLogNode, "Filename");
				if (filename != null) {
					_appLog.set_logFilename(filename);
				}

				String size = XmlHelper.GetValue(appLogNode, "SizeLimitKilobyte");
				if (size != null) {
					_appLog.set_logFileSizeLimitKB(Long.valueOf(size));
				}

				String percent = XmlHelper.GetValue(appLogNode, "UploadTriggerPercent");
				if (percent != null) {
					// Parsed as a byte, so values outside -128..127 throw and abort the
					// configuration.
					_appLog.set_uploadTriggerPercent(Byte.valueOf(percent));
				}

				String mininum = XmlHelper.GetValue(appLogNode, "MinimalSyncIntervalSeconds");
				if (mininum != null) {
					_appLog.set_minimalSyncInterval(Long.valueOf(mininum));
				}

				String logLevel = XmlHelper.GetValue(appLogNode, "LogLevel");
				if (logLevel != null) {
					// The XML holds enum constant names and is case-sensitive. An unknown name
					// throws here and reaches the outer catch.
					_appLog.set_minLogLevel(ApplicationLog.LogLevel.valueOf(logLevel));
					_appLog.setDefaultMinLogLevel(ApplicationLog.LogLevel.valueOf(logLevel));
				}

				String logLevelInternal = XmlHelper.GetValue(appLogNode, "LogLevelInternal");
				if (logLevelInternal != null) {
					_appLog.set_minInternalLogLevel(ApplicationLog.LogLevelInternal.valueOf(logLevelInternal));
					_appLog.setDefaultMinInternalLogLevel(ApplicationLog.LogLevelInternal.valueOf(logLevelInternal));
				}

				// try to read log level from local storage
				try {
					// Stored levels are enum ordinals used as indexes into values(), so reordering
					// LogLevel or LogLevelInternal changes what stored settings mean. They
					// override the current level but not the XML default. A bad or out-of-range
					// value is only logged.
					String logLevelStorage = _mobisDB.loadFromConfig("loglevel");
					String logLevelInternalStorage = _mobisDB.loadFromConfig("loglevelinternal");						
					if (logLevelStorage != null) {
						_appLog.set_minLogLevel(ApplicationLog.LogLevel.values()[Integer.valueOf(logLevelStorage)]);
					}
					if (logLevelInternalStorage != null) {
						_appLog.set_minInternalLogLevel(ApplicationLog.LogLevelInternal.values()[Integer.valueOf(logLevelInternalStorage)]);
					}
				} catch (Exception e) {
					Log.e(TAG,"Error while restoring custom log level setting: "+ e.toString(), e);
				}

				try {
					String applogDbName = _appLog.get_logFilename();
					// The log database is registered under the fixed key MobISAppLog1 and only
					// exists when the Log node is present.
					DBHandler dbHandlerApplog = new DBHandler(applogDbName, 170);
					dbHandlerApplog.open(this, DatabaseMode.Default, null);

					_dbHandlerList.put("MobISAppLog1", dbHandlerApplog);

					// Init ApplicationLog database ...
					_appLog.InitDB(dbHandlerApplog);
				} catch (DBException e) {
					Log.e(TAG,"Error while creating APPLog DBHandler: "+ e.toString(), e);
				}
			}

			// Written on every start, so a changed device id replaces the stored one.
			_mobisDB.insertIntoConfig("deviceid", deviceId);

			appLog_StorePendingLogs();

			appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "URL: "+ url, TAG);

			appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Info, TAG, configFileInfo, TAG);

			PackageInfo pi = null;
			// Get Application version:
			try {
				
				pi = this.getPackageManager().getPackageInfo(
						this.getPackageName(), PackageManager.GET_META_DATA);

				appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Info, TAG, 
						String.format("Mobis: %s App Version: %s Device: %s OS: %s Sim: %s SERIAL: %s", 
								"2.7.1", pi.versionName, oemInfo, osVersion, simCardNumber, serialStr), TAG);
			} catch (PackageManager.NameNotFoundException e) {
				appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
			}
			
			try {
				// A previous update leaves the path of its installer file here. The file is
				// deleted only if its package name and versionCode match the running app, which
				// means the update was installed. The marker is removed in every case, so this is
				// tried once.
				byte[] fileNameToDeleteBytes = FileHandler.openPrivateFile("FILE_PENDING_DELETE");
				if (fileNameToDeleteBytes != null) {
					String fileNameToDelete = new String(fileNameToDeleteBytes);
					File oldFile = new File(fileNameToDelete);
					if (oldFile.exists()) {
				        
				        PackageInfo pinfo = this.getPackageManager().getPackageArchiveInfo(fileNameToDelete, 0);
				        if (pi.versionCode == pinfo.versionCode &&
				        	pi.packageName.equals(pinfo.packageName) ) {
				        	//ok the file seems to be the main app install file
				        	oldFile.delete();
				        }	
					}					
					//delete private storage entry
					FileHandler.deletePrivateFile("FILE_PENDING_DELETE");
				}
			} catch (Exception e) {
				appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "Error while deleting main install apk: "+ e.toString(), StringHelpers.StacktraceToString(e));
			}
			
			String cpu = "";
			try {
				cpu = Build.CPU_ABI;
			} catch (Exception e) {
				//ignore				
			}

			appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Info, TAG, "DeviceId: " + deviceId + " AppID: " + appId + " Version: "+ pi.versionCode+ " CPU: " + cpu, TAG); 

			try
			{
				TimeZone tz = TimeZone.getDefault();
				
				long zeitMillis = System.currentTimeMillis();
				boolean timeZoneVermerk = DateHelpers.is_InDayLightSaving(zeitMillis);
				String akt_zeit =DateHelpers.generate_StringfromDate(new Date(zeitMillis),9);				
				appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Info, TAG, "Timezone " + tz.getDisplayName()+" (System Time: "+akt_zeit+"; daylight time: " + timeZoneVermerk+")",TAG+".config()");
			} catch (Exception e)
			{
				
			}
			
			_appData = new ApplicationData(appId);

			// **************************************** //
			// ******** Step 1: Node values ********** //
			// **************************************** //
			// ---------- Application:

			String loginNumeric = XmlHelper.GetValue(appNode, "LoginNumeric");
			if (loginNumeric != null) {
				_appData.setLoginNumeric(Boolean.valueOf(loginNumeric));
			}
			
			// Get Application version:
			_appData.setVersion(pi.versionName);
			_appData.setVersionCode(pi.versionCode);
			_appData.set_name(pi.packageName);

			_appLog.SetPackageInfo(pi.packageName, pi.versionName,
					pi.versionCode);
			
			
			String value = XmlHelper.GetValue(appNode, "SyncAtLogin");
			if (value != null) {
				_appData.set_syncAtLogin(Boolean.valueOf(value));
			}

			value = XmlHelper.GetValue(appNode, "SyncAtLogout");
			if (value != null) {
				_appData.set_syncAtLogout(Boolean.valueOf(value));
			}

			// ---------- WebService:

			value = XmlHelper.GetValue(wsNode, "WebStart");
			if (value != null) {
				_appData.set_charger(value.trim());
			}
			
			value = XmlHelper.GetValue(wsNode, "Components");
			if (value != null) {
				_appData.set_componentsUrl(value.trim());
			}

			value = XmlHelper.GetValue(wsNode, "AcraReport");
			if (value != null) {
				_appData.set_acraReportUrl(value.trim());
			}

			Element updateCheckNode = XmlHelper.GetNode(appNode, "UpdateCheck");
			if (updateCheckNode != null) {
				value = XmlHelper.GetValue(updateCheckNode, "Activated");
				if (value != null) {
					_appData.set_checkForUpdates(Boolean.valueOf(value));
				}

				value = XmlHelper.GetValue(updateCheckNode, "Period");
				if (value != null) {
					_appData.set_checkForUpdatesPeriodHours(Integer.valueOf(value));
				}

				value = XmlHelper.GetValue(updateCheckNode, "ReminderPeriodMinutes");
				if (value != null) {
					_appData.setUpdateReminderPeriodMinutes(Integer.valueOf(value));
				}
			}
			// The reminder is created only together with the update checker and only for a
			// positive period.
			if (_appData.is_checkForUpdates()) {
				_updateChecker = new UpdateChecker(_service, _appData.get_checkForUpdatesPeriodHours());
				if (_appData.getUpdateReminderPeriodMinutes() > 0) {
					_updateReminder = new UpdateReminder(_appData.getUpdateReminderPeriodMinutes());
				}
			}

			value = XmlHelper.GetValue(appNode, "ConfirmReleaseWithVersionCode");
			if (value != null) {
				_appData.set_confirmReleaseWithVersionCode(Boolean.valueOf(value));
			}

			// *********** Create SyncObjects: *********** //

			_syncObjects = new LinkedHashMap<String, SyncObject>();

			// ******** Step 2: SyncObjects *************** //

			// name and database file of the GPS sync object
			String gpsSyncObjectName = null;
			String gpsFileName = null;

			if (syncNode != null) {
				String syncObjectName;
				
				// Insertion order into _syncObjects decides the order of InitSyncObject and
				// OnConfigCompleted below. A repeated SyncObjectName replaces the earlier object
				// but keeps its original position.
				NodeList nodeLst = syncNode.getElementsByTagName("SyncObject");
				String fileName=null;

				if (nodeLst != null && nodeLst.getLength() > 0) {
					for (int s = 0; s < nodeLst.getLength(); s++) {
						// Default name is based on the position, e.g. the third entry without
						// SyncObjectName becomes "SyncObject2".
						syncObjectName = "SyncObject" + s;
						fileName = null;

						Element syncObj = (Element) nodeLst.item(s);

						// Get SyncObjectName:
						value = XmlHelper.GetValue(syncObj, "SyncObjectName");
						if (value != null) {
							syncObjectName = value;
						}

						// Locate File:
						value = XmlHelper.GetValue(syncObj, "Filename");
						if (value != null) {
							fileName = value;
						}

						// Get SyncObjectType:
						SyncObject syncObjectInstance = null;
						value = XmlHelper.GetValue(syncObj, "SyncObjectType");
						if (value != null) {

							// Mosys:
							if (value.toUpperCase().equals("MOSYS")
									|| value.toUpperCase().equals("CONTACTS")) {
								if (value.toUpperCase().equals("CONTACTS"))
								{
									syncObjectInstance = new SyncObjectContacts(syncObjectName);
								}
								else
								{
									syncObjectInstance = new SyncObjectMosys(syncObjectName);							
									value = XmlHelper.GetValue(syncObj, "DbGuidAsString");
									if (value != null)
									{
										((SyncObjectMosys)syncObjectInstance).setDbGuidAsString(Boolean.parseBoolean(value));
									}
									
									value = XmlHelper.GetValue(syncObj, "KeepUploadOnlyData");
									if (value != null)
									{
										((SyncObjectMosys)syncObjectInstance).setKeepUploadOnlyData(Boolean.parseBoolean(value));
									}
								}

								_syncObjects.put(syncObjectName, syncObjectInstance);
								
								this._isMosysApp=true;								
								((SyncObjectMosys) syncObjectInstance).configMosys2(syncObj);
							// set friendly device name
								
							((SyncObjectMosys) syncObjectInstance).setFriendlyDeviceName(_devData.get_friendlyNameForSync());
										
							} else if (value.toUpperCase().equals("GPS")) {
								syncObjectInstance = new SyncObjectGps(syncObjectName, _service, this);
								
								_syncObjects.put(syncObjectName, syncObjectInstance);

								// Default Location:
								value = XmlHelper.GetValue(syncObj, "DefaultLocation");
								if (value != null) {
									_appData.set_defaultLocation(value);
								}

								_gpsEnabled = true;

								value = XmlHelper.GetValue(syncObj, "SyncInterval");
								if (value != null) {
									
									((SyncObjectGps)syncObjectInstance).set_syncInterval(Integer.valueOf(value) * 60 * 1000);
								}

								value = XmlHelper.GetValue(syncObj, "TrackingInterval");
								if (value != null) {
									((SyncObjectGps)syncObjectInstance).set_TrackingInterval(Integer.valueOf(value) * 1000);
								}

								value = XmlHelper.GetValue(syncObj, "OffLineTrack");
								if (value != null) {
									((SyncObjectGps)syncObjectInstance).set_OfflineTracking(Boolean.valueOf(value));
								}

								value = XmlHelper.GetValue(syncObj, "Distance");
								if (value != null) {
									((SyncObjectGps)syncObjectInstance).set_Distance(Float.valueOf(value));
								}

								value = XmlHelper.GetValue(syncObj, "GpsSync");
								

								value = XmlHelper.GetValue(syncObj, "SwitchMode");
								if (value != null) {
									((SyncObjectGps)syncObjectInstance).setSwitchMode(Boolean.valueOf(value));
								}

								value = XmlHelper.GetValue(syncObj, "SwitchInterval");
								if (value != null) {
									((SyncObjectGps)syncObjectInstance).set_SwitchInterval(Long.valueOf(value) * 1000);
								}

								((SyncObjectService)syncObjectInstance).set_deviceId(deviceId);

								// Only one GPS database is opened. If several GPS entries exist,
								// the last one sets its file name and key.
								if (fileName == null) {
									fileName = "MobisGps.db";
								}
								gpsFileName = fileName;
								gpsSyncObjectName = syncObjectName;
							} else if (value.toUpperCase().equals("APPLICATION")) {
								syncObjectInstance = new SyncObjectApplication(syncObjectName, _service, this);
								_syncObjects.put(syncObjectName, syncObjectInstance);
								((SyncObjectService) syncObjectInstance).set_deviceId(deviceId);
							}
						}

						// Get teh Sync attributes:
						value = XmlHelper.GetValue(syncObj, "SyncAtLogin");
						if (value != null) {
							syncObjectInstance.set_syncAtLogin(Boolean.valueOf(value));
						}
						value = XmlHelper.GetValue(syncObj, "SyncAtLogout");
						if (value != null) {
							syncObjectInstance.set_syncAtLogout(Boolean.valueOf(value));
						}

						value = XmlHelper.GetValue(syncObj, "SyncInterval");
						if (value != null) {
							// Applies to every type, including GPS, where it repeats the
							// minutes-to-milliseconds conversion above.
							syncObjectInstance.set_syncInterval (Integer.valueOf(value) * 60 * 1000);
						}
						
						value = XmlHelper.GetValue(syncObj, "NumberOfRetries");
						if (value != null) {
							syncObjectInstance.set_syncNumberOfRetries(Integer.valueOf(value));							
						}

						value = XmlHelper.GetValue(syncObj, "RetryInterval");
						if (value != null) {
							// Minutes to milliseconds, as for SyncInterval: 2 becomes 120000.
							syncObjectInstance.set_syncRetryInterval(Integer.valueOf(value) * 60 * 1000);							
						}
						
						
						if (fileName!=null)
						{
							syncObjectInstance.set_fileName(fileName);
						}

						
					}
				}
			}

			// ******* User Dynamic data: ******** //

			_userData = new UserData(_appLog);
			
			sync_GetSyncObjectSystemProperties();

			// ******* SyncObject Init: *********** //
			if (this._syncObjects != null) {
				for (SyncObject s : this._syncObjects.values()) {
					s.InitSyncObject();

					appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "SyncObject " + s.get_syncObjectName() + " initialized", TAG);

					if (s instanceof SyncObjectService) {
						((SyncObjectService) s).set_applicationId(_appData.get_appID());
						appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "Application Id set for SyncObjectService " + s.get_syncObjectName(), TAG);
					}

					if (s instanceof SyncObjectMosys)
					{
						XmlHelper.GetValue(wsNode, "NextAttemptWait");
						appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "MOSYS INIT WITH CONFIGURATION FILE! URL: "+((SyncObjectMosys)s).getMosysURL(), TAG);

						// set compositeName
						if (_userData.get_userID() != -1) {
							// Only when a user is known, i.e. the user id is not -1. The name is
							// built as "surname, forename".
							Mosys_SetFriendlyName(_userData.get_surename()	+ ", " + _userData.get_forename());
						}
					}
				}
			}

			// Status Information
			if (deviceNode != null) {
				Element statusNode = XmlHelper.GetNode(deviceNode, "StatusInformation");
				if (statusNode != null) {
					value = XmlHelper.GetValue(statusNode, "Activated");
					// A missing Activated means off. The status timer is created only when it is
					// explicitly true, and a missing Period is passed as 0.
					boolean activated = (value != null) ? Boolean.parseBoolean(value) : false;
					
					value = XmlHelper.GetValue(statusNode, "SendCellInfo");
					boolean cellInfo = (value != null) ? Boolean.parseBoolean(value)
							: false;
	
					value = XmlHelper.GetValue(statusNode, "Period");
					int period = (value != null) ? Integer.parseInt(value) : 0;
	
					if (activated) {
						_statusInfoTimer = new StatusInformationTimer(period, cellInfo);
					}
				}

				// Default file statistics timer, created with 60 * 6 = 360 whenever a Device node
				// exists. A FileStatistics node overrides it and disables it unless Activated is
				// true.
				_fileStatsTimer = new FileStatsTimer(60 * 6);
				
				Element fileStatsNode = XmlHelper.GetNode(deviceNode, "FileStatistics");
				if (fileStatsNode != null) {
					boolean fileStatsTiming = false;
					int period = 0;

					value = XmlHelper.GetValue(fileStatsNode, "Activated");
					fileStatsTiming = (value != null) ? Boolean.parseBoolean(value) : false;

					value = XmlHelper.GetValue(fileStatsNode, "Period");
					period = (value != null) ? Integer.parseInt(value) : 0;

					if (fileStatsTiming) {
						_fileStatsTimer = new FileStatsTimer(period);
					} else {
						_fileStatsTimer = null;
					}
				}

				
				// Created only when a Device node exists. Without one, no device command timer
				// runs.
				_deviceCommandsTimer = new DeviceCommandsTimer(0);

				Element apnNode = XmlHelper.GetNode(deviceNode, "Apn");
				if (apnNode != null) {
					_apnRequiredSettings = new ApnInfo();

					value = XmlHelper.GetValue(apnNode, "ApnName");
					if (value != null) {
						_apnRequiredSettings.set_apnName(value);
					}

					value = XmlHelper.GetValue(apnNode, "ApnUser");
					if (value != null) {
						_apnRequiredSettings.set_apnUser(value);
					}

					value = XmlHelper.GetValue(apnNode, "ApnPassword");
					if (value != null) {
						_apnRequiredSettings.set_apnPassword(value);
					}
				}

				Element proxyNode = XmlHelper.GetNode(deviceNode, "Proxy");
				if (proxyNode != null) {
					_proxySettings = new ProxySettings();

					value = XmlHelper.GetValue(proxyNode, "ForceNoProxy");
					if (value != null) {
						_proxySettings.setForceNoProxy(Boolean.parseBoolean(value));
					}

					value = XmlHelper.GetValue(proxyNode, "Hostname");
					if (value != null) {
						_proxySettings.setHostname(value);
					}

					value = XmlHelper.GetValue(proxyNode, "Port");
					if (value != null) {
						_proxySettings.setPort(Integer.parseInt(value));
					}
				}

				Element timeNode = XmlHelper.GetNode(deviceNode, "Time");
				if (timeNode != null)
				{
					Element deltaEvent = XmlHelper.GetNode(timeNode, "DeltaEvent");
					if (deltaEvent != null)
					{
						boolean deltaEventActivated=false;
						int delta_timeThreshold=0;
						value = XmlHelper.GetValue(deltaEvent, "Activated");
						if (value != null)
						{
							deltaEventActivated=Boolean.valueOf(value);
						}
						
						value = XmlHelper.GetValue(deltaEvent, "Threshold");
						if (value != null)
						{
							delta_timeThreshold=Integer.valueOf(value);
						}

						// The delta event is applied only when it is activated with a positive
						// threshold and a clock was assigned before config() ran.
						if (deltaEventActivated &&  delta_timeThreshold>0)
						{
							if (_clock!=null)
							{
								_clock.setDeltaEvent(deltaEventActivated,delta_timeThreshold);
							}
						}
					}
				}	
				
				
				
				Element fileDependenciesNode = XmlHelper.GetNode(deviceNode, "FileDependencies");
				if (fileDependenciesNode != null) {
					_fileDependencies = new Vector<FileDependency>();
					NodeList nodes = fileDependenciesNode.getElementsByTagName("File");
					if (nodes != null &&  nodes.getLength() > 0) {
						for (int s = 0; s < nodes.getLength(); s++) {
							Element fileNode = (Element) nodes.item(s);

							String type = fileNode.getAttribute("type");
							
							FileDependency fileDep = new FileDependency();
							
							try {
								// An unknown or missing type falls back to None and is logged, but
								// the entry is still kept if it has a path.
								fileDep.set_fileType(FileDependency.FileDependencyType.valueOf(type));
							} catch (Exception ex) {
								fileDep.set_fileType(FileDependency.FileDependencyType.None);
								
								appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
							}

							// Entries without text content have no path and are dropped.
							if (fileNode.getFirstChild() != null) 
							{
								fileDep.set_path(fileNode.getFirstChild().getNodeValue());
								_fileDependencies.add(fileDep);
								
							}
						}
					}
				}
			}

			//------------ PushService:
			Element pushNode = XmlHelper.GetNode(doc, "PushService");
			if (pushNode != null) {

				Element pushServerNode = XmlHelper.GetNode(pushNode, "Server");
				if (pushServerNode != null) {

					String hostname = XmlHelper.GetValue(pushServerNode, "HostName");
					String port = XmlHelper.GetValue(pushServerNode, "Port");
					// Defaults used when the push section omits these values. parseBoolean ignores
					// case, so "True" enables compression.
					String listeningInterval = "50";
					String useCompression = "True";
					String useEncryption = "False";

					// The push client, its passive mode settings and its status timer exist only
					// when the Server node gives a Port.
					if (port != null) {
						String z = XmlHelper.GetValue(pushNode, "ListeningInterval");
						listeningInterval = (z != null) ? z : listeningInterval;

						z = XmlHelper.GetValue(pushNode, "UseCompression");
						useCompression = (z != null) ? z : useCompression;

						z = XmlHelper.GetValue(pushNode, "UseEncryption");
						useEncryption = (z != null) ? z : useEncryption;

						_client = new PushClient(
									deviceId, 
									_appData.get_appID(), 
									hostname, 
									Integer.valueOf(port), 
							Integer.valueOf(listeningInterval),
							Boolean.parseBoolean(useCompression), 
							Boolean.parseBoolean(useEncryption));

						value = XmlHelper.GetValue(pushNode, "PassiveMode");
						if (value != null) {
							_passiveMode = Boolean.valueOf(value);
						}

						Element passiveModeNode = XmlHelper.GetNode(pushNode, "PassiveMode");
						if (passiveModeNode != null) {
							String port1 = passiveModeNode.getAttribute("Port");
							
							// DOM returns an empty string for a missing attribute, so an absent
							// Port leaves the previous passive port unchanged.
							if (port1 != null && !port1.isEmpty()) {
								_passiveModePort = Integer.valueOf(port1);								
							}
						}

						value = XmlHelper.GetValue(pushNode, "AutoLogin");
						if (value != null) {
							_autoLogin = Boolean.valueOf(value);
						}
							
						_client.connectAsync();
						
						
						_pushStatusTimer = new StatusTimer();
					}
				}
			}
			
			if (propertiesNode != null)
			{
				try
				{
					NodeList nodes = propertiesNode.getElementsByTagName("Property");
					String k = null;
					String l = null;

					if (nodes != null && nodes.getLength() > 0) {
						// Stays null when there are no Property nodes.
						this._configProperties = new HashMap<String, String>();
						
						for (int s = 0; s < nodes.getLength(); s++) {
							Element propNode = (Element) nodes.item(s);
							k = propNode.getAttribute("key");
							l = null;
							if (propNode.getFirstChild() != null) {
								l = propNode.getFirstChild().getNodeValue();
							}
							
							if ( (k != null) && (l != null)) {
								// The first occurrence of a key wins, and later duplicates are
								// ignored. Properties without a key or text are skipped.
								if (!this._configProperties.containsKey(k)) {
									this._configProperties.put(k, l);									
								}
							}
						}
					}
				}
				catch (Exception ex)
				{
					appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
				}
			}
			
			DBHandler dbHandlerGps ;
				
			if (_gpsEnabled) {
				try {
					dbHandlerGps = new DBHandler(gpsFileName, 168);
					dbHandlerGps.open(this,DatabaseMode.Default, null);
					new GpsDB("gpsDB", dbHandlerGps);

					// Keyed by the GPS sync object name, so that object's database can be looked
					// up by its own name.
					_dbHandlerList.put(gpsSyncObjectName, dbHandlerGps);

					appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "GPS DB INIT", TAG);
				} catch (DBException e) {
					appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
				}
			}

			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
			boolean conn_wifi = false;
			boolean conn_mobile = false;

			// Only WIFI and MOBILE networks that are currently connected count as available.
			for (NetworkInfo network : info) { 
				// WIFI
				if ((network.getTypeName().equalsIgnoreCase("WIFI"))
						&& (network.isConnected())) {
					appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "WIFI connection available!", TAG);
					conn_wifi = true;
				}
				// MOBILE NETWORK
				if ((network.getTypeName().equalsIgnoreCase("MOBILE"))	&& (network.isConnected())) {
					appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "Mobile network connection available!", TAG);
					conn_mobile = true;
				}
			}

			// Exactly one of the three status intents is sent, which gives listeners the initial
			// network state before any connectivity broadcast arrives.
			if (!conn_wifi && !conn_mobile) {
				boolean isFlightMode = Settings.System.getInt(getContentResolver(),	Settings.Global.AIRPLANE_MODE_ON, 0) != 0;

				if (isFlightMode) {
					// flight mode on
					_mis.sendMobisServiceIntent(38, null);
				} else {
					// no network available
					_mis.sendMobisServiceIntent(36, null);
				}

				appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "No network available!", TAG);
				_network_connected = false;
			} else {
				_network_connected = true;
				// network available
				_mis.sendMobisServiceIntent(37, null);
			}

			appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "Controller.config finished!", TAG);
					
						//MAIN LOGON METHOD			
							try {
								Integer versionCode = null;
								String  packageName= null;
								Boolean confirmRelease=false;
								
								
								if (pi != null) {
									versionCode = pi.versionCode;
									packageName = pi.packageName;
									// Release confirmation by version code is requested only when
									// update checking is switched off.
									if (this._appData.is_confirmReleaseWithVersionCode()) {
										if (!_appData.is_checkForUpdates()) {
											confirmRelease = true;
										}
									}
								}
								
								// The logon is only started here. Its result comes back through
								// the ICallBackController callbacks, while the steps below
								// continue right away.
								_service.DeviceLogonAsync(this, deviceId, appId, android_id,  simCardNr,simCardNumber,oemInfo,numberStr,macStr,versionCode,packageName,confirmRelease);
							} catch (Exception ex) {
								Log.e(TAG,"",ex);
							}

							// From API 34, a receiver registered at runtime must declare whether
							// it is exported, so the flag is passed only there.
							if (android.os.Build.VERSION.SDK_INT>33)
							{
								this.registerReceiver(this.mConnReceiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION),Context.RECEIVER_EXPORTED  );	
					            this.registerReceiver(this.mBatInfoReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED),Context.RECEIVER_EXPORTED );	
							}
							else
							{
								this.registerReceiver(this.mConnReceiver,new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION) );
								this.registerReceiver(this.mBatInfoReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
							}
						
						    appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "BROADCAST RECEIVER FOR CONNECTION AND BATTERY STATE INIT!", TAG);

							
							// Every timer is optional because its creation depends on the
							// configuration, so each one is null-checked before it is started.
							if (_statusInfoTimer != null) {
								_statusInfoTimer.Start();
							}
							if (_utcRequestTimer != null) {
								_utcRequestTimer.Start();
							}
							if (_pushStatusTimer != null) {
								_pushStatusTimer.Start();
							}

							if (_fileStatsTimer != null) {

								_fileStatsTimer.Start();
							}

							if (_deviceCommandsTimer != null) {
								_deviceCommandsTimer.Start();
							}

							// Runs after the logon was issued and the timers were started, so sync
							// objects see a complete configuration.
							if (this._syncObjects != null) {
								for (SyncObject so : this._syncObjects.values()) {
									so.OnConfigCompleted();
								}
							}

							try
							{
								// The root check is started without waiting for it. A failure here
								// must not stop the configuration from completing.
								RootInfo ri= new RootInfo();
								ri.CheckRootAsync();
							}
							catch (Exception ex)
							{
							
							}
							
							appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Info, TAG, "MobIS Controller Configuration completed.", TAG);

		} catch (Exception e) {
			appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Fatal, TAG, "Error in MobIS Controller Configuration: " + e.toString(), StringHelpers.StacktraceToString(e));
		}
	}
}
