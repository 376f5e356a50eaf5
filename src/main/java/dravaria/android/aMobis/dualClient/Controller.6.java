package dravaria.android.aMobis.dualClient;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Log;
import dravaria.android.aMobis.data.AdditionalDeviceInfos;
import dravaria.android.aMobis.data.ApnInfo;
import dravaria.android.aMobis.data.ApnInfoCheckResult;
import dravaria.android.aMobis.data.AppLogEntry;
import dravaria.android.aMobis.data.CellInfo;
import dravaria.android.aMobis.data.MemoryInformation;
import dravaria.android.aMobis.data.MemoryInformation.MemoryType;
import dravaria.android.aMobis.db.DBException;
import dravaria.android.aMobis.db.MobisDB;
import dravaria.android.aMobis.dualClient.ApplicationLog.LogLevel;
import dravaria.android.aMobis.dualClient.ApplicationLog.LogLevelInternal;
import dravaria.android.aMobis.time.Clock;
import dravaria.android.aMobis.util.DateHelpers;
import dravaria.android.aMobis.util.DirectoryHelper;
import dravaria.android.aMobis.util.FileHelpers;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.webServiceClient.ICallBackController;
import dravaria.android.aMobis.webServiceClient.aMobisService;
import dravaria.android.aMobis.webServiceData.RequestFileInfo;
import dravaria.android.aMobis.webServiceData.RequestFileStats;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

/**
 * Controller for all services needed
 * 
 */
public class Controller extends Service implements ICallBackController {

	private static final String TAG;

	private DeviceData _devData;
	private aMobisService _service;
	private long _serverDelta = 0L;

	private MobisDB _mobisDB = null;

	private Clock _clock = null;

	
	int _batteryLevel = -1;

	private ApplicationData _appData;
	private ApplicationLog _appLog; 
	private Vector<AppLogEntry> _pendingAppLogs = new Vector<AppLogEntry>(); 
	
	public void appLog_LogMessage(LogLevel logLevel, String tag, String message, String context) {
		appLog_LogMessage(logLevel, tag, message, context, null);
	}

	public void appLog_LogMessage(LogLevel logLevel, String tag, String message, String context, String details) {
		try {
			if (_appLog != null) {
				_appLog.LogMessage(logLevel, tag, message, context, details);
			} else {
				String msg = "CNI: " + message;
				// The fallback text adds context on a new line only when it is non-empty and
				// differs from the tag.
				if (context != null && !context.equals("") && !context.equals(tag)) 
					msg += "\r\n" + context; 
				Log.e(tag, msg); 
				// With no _appLog yet, the entry goes to logcat and is kept in _pendingAppLogs;
				// appLog_StorePendingLogs replays it later with its original level, tag and
				// details.
				_pendingAppLogs.add(new AppLogEntry(logLevel, tag, message, context, details)); 
			}
		} catch (Exception ex) {
 			Log.e(TAG, ex.toString(), ex); 
		}
	}
	
	public void appLog_LogMessage(LogLevel logLevel, String tag, Exception ex, String context) {
		try {
			// A null exception logs nothing. The stack trace is passed in the context slot and the
			// caller's context in the details slot.
			if (ex != null) 
				appLog_LogMessage(logLevel, tag, ex.toString(), StringHelpers.StacktraceToString(ex), context);
		} catch (Exception exp) {
 			Log.e(TAG, exp.toString(), exp); 
		}
	}
	
	public void appLog_LogMessage(LogLevel logLevel, String tag, String message, Exception ex, String context) {
		try {
			// As above, the stack trace fills the context argument and the caller's context
			// becomes details.
			appLog_LogMessage(logLevel, tag, message, StringHelpers.StacktraceToString(ex), context);
		} catch (Exception exp) {
 			Log.e(TAG, exp.toString(), exp); 
		}
	}
	
	/**
	 * Logs the given message with the internal logging. 
	 */
	static public void logMessageInternal(LogLevelInternal logLevel, String tag, String message, String context) {
		try {
			// Any failure here, including one from Controller.get(), is written only to logcat
			// under TAG.
			Controller.get().appLog_LogMessageInternal(logLevel, tag, message, context, null);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}
	
	/**
	 * Logs the given message with the internal logging. 
	 */
	static public void logMessageInternal(LogLevelInternal logLevel, String tag, String message, String context, String details) {
		try {
			Controller.get().appLog_LogMessageInternal(logLevel, tag, message, context, details);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	/**
	 * Logs the given message with the internal logging. 
	 */
	public void appLog_LogMessageInternal(LogLevelInternal logLevel, String tag, String message, String context) {
		appLog_LogMessageInternal(logLevel, tag, message, context, null); 
	}

	/**
	 * Logs the given message with the internal logging. 
	 */
	public void appLog_LogMessageInternal(LogLevelInternal logLevel, String tag, String message, String context, String details) {
		try {
			if (_appLog != null) {
				_appLog.LogMessage(logLevel, tag, message, context, details);
			} else {
				String msg = "CNI: " + message;
				if (context != null && !context.equals("") && !context.equals(tag)) 
					msg += "\r\n" + context; 
				Log.e(tag, msg);
				// Internal entries are buffered too; isInternal() later picks the matching
				// LogMessage overload on replay.
				_pendingAppLogs.add(new AppLogEntry(logLevel, tag, message, context, details)); 
			}
		} catch (Exception ex) {
 			Log.e(TAG, ex.toString(), ex); 
		}
	}

	protected void appLog_StorePendingLogs() {
		try {
			if (_appLog != null) {
				// Store persisted application log messages
				for (AppLogEntry entry : _pendingAppLogs) {
					if (entry.isInternal()) {
						_appLog.LogMessage(entry.getLogLevelInternal(), entry.getTag(), entry.getMessage(), entry.getContext(), entry.getDetails()); 
					} else {
						_appLog.LogMessage(entry.getLogLevel(), entry.getTag(), entry.getMessage(), entry.getContext(), entry.getDetails()); 
					}
				}
				// The buffer is cleared only after every entry was handed to _appLog. If one
				// replay throws, nothing is cleared and a later call replays all entries again.
				_pendingAppLogs.clear(); 
			}
		} catch (Exception ex) {
 			Log.e(TAG, ex.toString(), ex); 
		}
	}

	
	/**
	 * Submit application log to the aMobis Server.
	 */
	public void appLog_SubmitApplicationLog() {
		if (_appLog != null) {
			_appLog.SubmitApplicationLogAsync(false);
		}
	}

	/**
	 * Set the associated username once available.
	 */
	public void appLog_SetUsername(String username) {
		try {
			if (_appLog != null) {
				_appLog.SetUsername(username); 
			}
		} catch (Exception ex) {
 			Log.e(TAG, ex.toString(), ex); 
		}
	}

	/**
	 * Sets the min log level for the application after initial startup.
	 */
	public void appLog_SetMinLogLevelApplication(LogLevel minLogLevel) {
		try {
			// Application logging
			if (_appLog != null) {
				if (minLogLevel != null) {
					_appLog.set_minLogLevel(minLogLevel);
				} else {
					_appLog.resetMinLogLevel();
				}
			}

			// Persist setting
			if (minLogLevel != null) {
				// The level is stored as its enum ordinal, so reordering LogLevel changes the
				// meaning of stored values. It is persisted even when _appLog is still null. A
				// null level removes the stored key.
				_mobisDB.insertIntoConfig("loglevel", String.valueOf(minLogLevel.ordinal())); 
			} else {
				_mobisDB.deleteFromConfig("loglevel");
			}
		} catch (Exception ex) {
 			Log.e(TAG, ex.toString(), ex); 
		}
	}

	/**
	 * Sets the min log level for Mobis, that's used for desired circumstances after initial Mobis
	 * startup.
	 */
	public void appLog_SetMinLogLevelMobis(LogLevelInternal logLevelMobis) {
		try {
			
			// Application logging
			if (_appLog != null) {
				if (logLevelMobis != null) {
					_appLog.set_minInternalLogLevel(logLevelMobis); 
				} else {
					_appLog.resetMinInternalLogLevel();
				}
			}
			
			// Persist setting
			if (logLevelMobis != null) {
				// Same ordinal rule as the application level: reordering LogLevelInternal changes
				// how stored values are read.
				_mobisDB.insertIntoConfig("loglevelinternal", String.valueOf(logLevelMobis.ordinal())); 
			} else {
				_mobisDB.deleteFromConfig("loglevelinternal");
			}
		} catch (Exception ex) {
 			Log.e(TAG, ex.toString(), ex); 
		}
	}


	
	
	public DeviceData device_getDD() {
		return _devData;
	}

	public String device_GetGuid() {
		return _devData.get_deviceId();
	}

	public String device_GetEncoding() {
		return _service.get_encoding();
	}

	public synchronized long device_GetDelta() {
		return _serverDelta;
	}

	public void device_SetDelta(Date serverTime) {
		synchronized (this) {
			long servertimeMillis = serverTime.getTime();
			long clientTimezoneDiff = DateHelpers.get_TimeZoneDiffOfDate(servertimeMillis);

			// The server time is shifted by the client time zone offset for that instant before it
			// reaches the clock.
			serverTime = new Date(servertimeMillis + clientTimezoneDiff);
			// This locks the same monitor again. Java monitors are reentrant, so it cannot
			// deadlock. It keeps the update ordered with device_GetDelta.
			synchronized (this) {
				_serverDelta = _clock.setCurrentTime(serverTime.getTime());
				try {
					// If the DB write fails, the error is logged and the in-memory delta stays
					// updated.
					_mobisDB.insertIntoConfig("delta", "" + _serverDelta);
				} catch (DBException e) {
					appLog_LogMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
				}
			}
		}
	}

	/**
	 * Files are copied, not moved; the originals stay in place. Only plain files at the top level
	 * are copied. The backup folder name includes app ID and version code, so each version gets
	 * its own folder.
	 */
	public void device_MovePrivateDataToSd() throws FileNotFoundException, IOException {
		// application data directory
		File sdDataOld = this.getFilesDir().getParentFile();

		// private data files
		File[] dataFiles = getFilesDir().listFiles();

		// database files
		File[] databaseFiles = new File(sdDataOld, "databases").listFiles();

		// backup directory on external storage
		File sdDataNew = Environment.getExternalStorageDirectory();

		String bkPath = "data_backup_" + _appData.get_appID() + "_" + _appData.getVersionCode();
		File sdBackup = new File(sdDataNew, bkPath);
		if (!sdBackup.exists()) {
			sdBackup.mkdir();
		}

		File dataPath = new File(sdBackup, "files");
		if (!dataPath.exists()) {
			dataPath.mkdir();
		}

		File databasePath = new File(sdBackup, "databases");
		if (!databasePath.exists()) {
			databasePath.mkdir();
		}

		// listFiles returns null for a missing or unreadable directory; the loop then throws
		// NullPointerException to the caller. A single failed copy is only logged as a warning,
		// and the loop goes on.
		for (File dataFile : dataFiles) {
			if (dataFile.isFile()) {
				try {
					File toFile = new File(dataPath, dataFile.getName());
					// An older copy is removed first so the copy starts from an empty target.
					if (toFile.exists())
						toFile.delete();
					FileHelpers.copy(dataFile, toFile);
				} catch (Exception ex) {
					Log.w(TAG, "Problem moving file to sd.", ex);
				}
			}
		}

		for (File dataFile : databaseFiles) {
			if (dataFile.isFile()) {
				try {
					File toFile = new File(databasePath, dataFile.getName());
					if (toFile.exists())
						toFile.delete();
					FileHelpers.copy(dataFile, toFile);
				} catch (Exception ex) {
					Log.w(TAG, "Problem moving database to sd.", ex);
				}
			}
		}

	}

	public void device_DeletePrivateData() {
		// application data directory
		File sdDataOld = this.getFilesDir().getParentFile();

		// private data files
		File[] dataFiles = getFilesDir().listFiles();

		// database files
		File[] databaseFiles = new File(sdDataOld, "databases").listFiles();

		// delete all private data files
		for (File dataFile : dataFiles) {
			try {
				if (dataFile.exists()) {
					appLog_LogMessageInternal(LogLevelInternal.Warn, TAG, "Delete file " + dataFile.getName(), "Controller.device_DeletePrivateData");
					// File.delete does not recurse, so subdirectories that still hold files
					// remain.
					dataFile.delete();
				}
			} catch (Exception ex) {
				appLog_LogMessageInternal(LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
			}
		}
		// delete all database files
		for (File databaseFile : databaseFiles) {
			try {
				// Keep the current log database.
				if (databaseFile.exists() && ! databaseFile.getName().contains(_appLog.get_logFilename())) { 
					appLog_LogMessageInternal(LogLevelInternal.Warn, TAG, "Delete database " + databaseFile.getName(), "Controller.device_DeletePrivateData");
					databaseFile.delete();
				}
			} catch (Exception ex) {
				appLog_LogMessageInternal(LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
			}
		}
	}

	public String device_GetTimeZone() {
		return _devData.get_timeZone();
	}

	/**
	 * Determines the device info regarding the currently used network.
	 */
	public CellInfo device_GetCurrentCell() {
		CellInfo result = null;
		try {

			TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
			CellLocation cellLocation = telephonyManager.getCellLocation();
			// No known location returns null rather than a CellInfo with zeros.
			if (cellLocation == null) {
				return null;
			}

			result = new CellInfo();

			// For non-GSM locations, cell id and LAC are left unset.
			if (cellLocation instanceof GsmCellLocation) {
				GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
				result.set_cellId(gsmCellLocation.getCid());
				result.set_lac(gsmCellLocation.getLac());
			}

			String networkOperator = telephonyManager.getNetworkOperator();

			String mccStr = "0"; 
			String mncStr = "0"; 
			if (networkOperator != null) {
				try {
					// The operator string holds MCC in the first 3 digits and MNC in the rest. For
					// example, "12345" gives MCC 123 and MNC 45; "01" would parse as 1. Strings
					// shorter than 3 characters leave both at "0".
					mccStr = networkOperator.substring(0, 3);
					mncStr = networkOperator.substring(3); 
				} catch (Exception e) { }
			}
			// A non-numeric part throws here. The outer catch logs it and returns the CellInfo as
			// filled so far.
			result.set_mcc(Integer.parseInt(mccStr));
			result.set_mnc(Integer.parseInt(mncStr));

		} catch (Exception e) {
			// error getting MCC, MNC
			// keep mcc, mnc to 0
			appLog_LogMessageInternal(LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		}
		return result;
	}

	
	/**
	 * Null means no APN is required, and any current APN passes the check.
	 */
	ApnInfo _apnRequiredSettings;
	
	public ApnInfoCheckResult device_CheckApn() {
		
		ApnInfo currApnSettings = ApnInfo.getCurrentApn();
		boolean currApnSettingsOk = true; 
		// Compare current APN settings to the required ones, if any.
		
		if (_apnRequiredSettings != null) {
			boolean apnOk = StringHelpers.EqualsIgnoreCase(currApnSettings.get_apnName(), _apnRequiredSettings.get_apnName());
			boolean userOk = StringHelpers.EqualsIgnoreCase(currApnSettings.get_apnUser(), _apnRequiredSettings.get_apnUser());
			userOk = userOk && apnOk; 
			boolean pwOk = StringHelpers.EqualsIgnoreCase(currApnSettings.get_apnPassword(), _apnRequiredSettings.get_apnPassword());
			// The check passes only if name, user and password all match, ignoring case.
			pwOk = pwOk && userOk; 
	
			currApnSettingsOk = pwOk; 
		}
		
		ApnInfoCheckResult result = new ApnInfoCheckResult(currApnSettingsOk, _apnRequiredSettings, currApnSettings); 
		return result; 
	}
	
	public ArrayList<MemoryInformation> device_GetMemoryInfo() {
		ArrayList<MemoryInformation> result = new ArrayList<MemoryInformation>();
		try {
			// Determine physical RAM size 
			long availableRamSize = 0L; 
			BufferedReader reader = null;
			try {
				Process process = Runtime.getRuntime().exec("cat /proc/meminfo");
				reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line = reader.readLine();
				while (line != null) {
					String[] res = line.split(":"); 
					if (res != null && res.length >= 2) {
						// A /proc/meminfo line looks like "MemTotal:  2048000 kB". The kB unit
						// makes the factor 1024, so this gives 2048000 / 1024 = 2000 MB. Without a
						// unit the number is used as is. If no MemTotal line exists, the total
						// stays 0.
						if (res[0].toUpperCase().equals("MEMTOTAL")) {
							String memtotalValue = res[1]; 
							long factor = 1; 
							if (memtotalValue.toUpperCase().contains("KB")) {
								factor = 1024L; 
							}
							String sizeStr = memtotalValue.replaceAll("[a-zA-Z]", "");
							sizeStr = sizeStr.trim(); 
							availableRamSize = Long.parseLong(sizeStr) / factor;
							break; 
						}
					}
					line = reader.readLine();
				} 
			} finally {
				if (reader != null) {
					reader.close();
				}
			}
	
			// Determine memory load and available memory size 
			ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			activityManager.getMemoryInfo(memoryInfo);
			// availMem is in bytes; 1048576 bytes make one MB, truncated.
			long availableMegs = memoryInfo.availMem / 1048576L;
			
			MemoryInformation mi = new MemoryInformation(MemoryType.MainMemory); 
			mi.set_freeMemory(availableMegs); 
			mi.set_totalMemory(availableRamSize); 
			result.add(mi);
			appLog_LogMessageInternal(LogLevelInternal.Info, TAG, "RAM available: "+ availableMegs +" MB  of  "+ availableRamSize +" MB", "device_GetMemoryInfo()");

		} catch (Exception ex) {
			appLog_LogMessageInternal(LogLevelInternal.Error, TAG, "Error determining RAM info: " + ex.toString(), StringHelpers.StacktraceToString(ex));
		}
		try {
			// Internal file/storage memory size
			File path = Environment.getDataDirectory();
			StatFs stat = new StatFs(path.getPath());
			long blockSize2 = stat.getBlockSize();
			long availableBlocks2 = stat.getAvailableBlocks();
			long totalBlocks2 = stat.getBlockCount();

			// The counts are widened to long before multiplying, so sizes above 2 GB do not
			// overflow. For example, 1,000,000 blocks × 4096 bytes = 4,096,000,000 bytes, which is
			// 3906 MB.
			long availableBytes2 = availableBlocks2*blockSize2;
			long totalBytes2 = totalBlocks2*blockSize2;
			long availableMb = availableBytes2 / 1048576L;
			long totalMb = totalBytes2 / 1048576L;

			MemoryInformation mi = new MemoryInformation(MemoryType.InternalStorage); 
			mi.set_freeMemory(availableMb); 
			mi.set_totalMemory(totalMb); 
			result.add(mi);
			appLog_LogMessageInternal(LogLevelInternal.Info, TAG, "Internal storage memory available: "+ availableMb +" MB  of  "+ totalMb +" MB", "device_GetMemoryInfo()");

		} catch (Exception ex) {
			appLog_LogMessageInternal(LogLevelInternal.Error, TAG, "Error determining internal storage memory info: " + ex.toString(), StringHelpers.StacktraceToString(ex));
		}
		try {
			// External storage memory size
			String state = Environment.getExternalStorageState();
			
			// External storage is reported only when it is mounted, read-write or read-only.
			// Otherwise it has no entry in the list.
			if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
				File path = Environment.getExternalStorageDirectory();
				StatFs stat = new StatFs(path.getAbsolutePath());
				
				long blockSize2 = stat.getBlockSize();
				long availableBlocks2 = stat.getAvailableBlocks();
				long totalBlocks2 = stat.getBlockCount();
	
				long availableBytes2 = availableBlocks2*blockSize2;
				long totalBytes2 = totalBlocks2*blockSize2;
				long availableMb = availableBytes2 / 1048576L;
				long totalMb = totalBytes2 / 1048576L;
				
				MemoryInformation mi = new MemoryInformation(MemoryType.ExternalStorage); 
				mi.set_freeMemory(availableMb); 
				mi.set_totalMemory(totalMb); 
				result.add(mi);
				appLog_LogMessageInternal(LogLevelInternal.Info, TAG, "External storage memory available: "+ availableMb +" MB  of  "+ totalMb +" MB", "device_GetMemoryInfo()");
			}
		} catch (Exception ex) {
			appLog_LogMessageInternal(LogLevelInternal.Error, TAG, "Error determining external storage memory info: " + ex.toString(), StringHelpers.StacktraceToString(ex));
		}

		// Each section fails on its own, so the list may lack any of the three entries.
		return result;
	}

	public int device_getBatteryLevel() {
		return _batteryLevel;
	}

	public void device_SendStatusInformation(boolean determineCellinfo) {
		try {
			// Get battery level  
			int batteryLevel = 0;
			// This is -1 until something assigns _batteryLevel, and it is sent unchanged.
			batteryLevel = _batteryLevel;
						
			// Get memory info
			ArrayList<MemoryInformation> memInfoArr = device_GetMemoryInfo();
			
			int ramMemoryLoad = 0; 
			AdditionalDeviceInfos additionalDeviceInfos = new AdditionalDeviceInfos();
			for (MemoryInformation mi : memInfoArr) {
				if (mi.get_memoryType() == MemoryType.MainMemory) {
					// Without a MainMemory entry, for example when the RAM section failed, the
					// load is sent as 0.
					ramMemoryLoad = mi.get_memoryLoad(); 
					additionalDeviceInfos.AddInfo(mi.get_memoryType().toString(), "RAM", mi.get_freeMemory() + " MB free of total " + mi.get_totalMemory());	
				} else if (mi.get_memoryType() == MemoryType.InternalStorage) {
					additionalDeviceInfos.AddInfo(mi.get_memoryType().toString(), "Internal Storage", mi.get_freeMemory() + " MB free of total " + mi.get_totalMemory());
				} else if (mi.get_memoryType() == MemoryType.ExternalStorage) {
					additionalDeviceInfos.AddInfo(mi.get_memoryType().toString(), "External Storage", mi.get_freeMemory() + " MB free of total " + mi.get_totalMemory());
				}
			}
			
			CellInfo cellInfo = null; 
			int lac = 0;
			int cellId = 0;
			int mobileCountryCode = 0;
			int mobileNetworkCode = 0;

			// When cell info is not requested or unavailable, all four values go out as 0.
			if (determineCellinfo) {
				cellInfo = device_GetCurrentCell();
				if (cellInfo != null) {
					cellId = cellInfo.get_cellId();
					lac = cellInfo.get_lac();
					mobileCountryCode = cellInfo.get_mcc();
					mobileNetworkCode = cellInfo.get_mnc();
				}
			}
			
			_service.StatusInformationAsync(this, device_GetGuid(), cellId, lac, mobileCountryCode, mobileNetworkCode, batteryLevel,
					ramMemoryLoad, additionalDeviceInfos.CreateXml());

			
		} catch (Exception ex) {
			appLog_LogMessageInternal(LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
		}
	}

	
	public void device_SendFileStats() {
		try {
			// Determine main store file infos
			DirectoryHelper directoryHelper = new DirectoryHelper();
			ArrayList<File> files = directoryHelper.ScanApplicationDirectory();
			
			// Get memory info
			ArrayList<MemoryInformation> memInfoArr = device_GetMemoryInfo();
			
			RequestFileStats req = new RequestFileStats();
			for (MemoryInformation mi : memInfoArr) {
				if (mi.get_memoryType() == MemoryType.InternalStorage) {
					// This converts MB back to bytes, so anything under 1 MB is lost. For example,
					// 3906 MB becomes 4,095,737,856 bytes. A path is set only when its storage
					// entry exists.
					req.setInternalStorageTotalBytes(mi.get_totalMemory() * 1024L * 1024L);
					req.setInternalStorageFreeBytes(mi.get_freeMemory() * 1024L * 1024L);
					req.setInternalPath(Environment.getDataDirectory().getAbsolutePath().toString());					
				} else if (mi.get_memoryType() == MemoryType.ExternalStorage) {
					req.setExternalStorageTotalBytes(mi.get_totalMemory() * 1024L * 1024L);
					req.setExternalStorageFreeBytes(mi.get_freeMemory() * 1024L * 1024L);
					req.setExternalPath(Environment.getExternalStorageDirectory().getAbsolutePath().toString());					
				}
			}
			
			ArrayList<RequestFileInfo> reqFiles = new ArrayList<RequestFileInfo>(); 
			// A null or empty scan still sends an empty file list.
			if (files != null && !files.isEmpty()) {
				for (File file : files) {
					RequestFileInfo reqFile = new RequestFileInfo();
					reqFile.setPath(file.getAbsolutePath().toString());
					reqFile.setSizeBytes(file.length());
					Date lastModifed = new Date(file.lastModified());
					reqFile.setLastModified(lastModifed);
			        reqFiles.add(reqFile);
				}
			}
			req.setFiles(reqFiles);
			
			_service.FileStatsAsync(this, device_GetGuid(), appData_GetApplicationID(), req);
		} catch (Exception ex) {
			appLog_LogMessageInternal(LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
		}
	}

	
	
	public void device_RequestCommands() {
		try {
			_service.GetDeviceCommandsAsync(this, device_GetGuid(), appData_GetApplicationID());
		} catch (Exception ex) {
			appLog_LogMessageInternal(LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
		}
	}
	
}
