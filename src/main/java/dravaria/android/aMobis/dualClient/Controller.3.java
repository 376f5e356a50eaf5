package dravaria.android.aMobis.dualClient;
import android.app.Service;
import android.util.Log;

import dravaria.android.aMobis.broadcast.MobisIntentSender;
import dravaria.android.aMobis.db.DBException;
import dravaria.android.aMobis.db.DBHandler;
import dravaria.android.aMobis.db.GpsDB;
import dravaria.android.aMobis.db.MobisDB;
import dravaria.android.aMobis.db.MosysDB;
import dravaria.android.aMobis.time.Clock;
import dravaria.android.aMobis.time.GuiHandler;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.webServiceClient.ICallBackController;
import dravaria.android.aMobis.webServiceClient.aMobisService;
import dravaria.android.aMobis.webServiceData.sync.SyncObject;
import dravaria.android.aMobis.webServiceData.sync.SyncObjectContacts;
import dravaria.android.aMobis.webServiceData.sync.SyncObjectGps;
import dravaria.android.aMobis.webServiceData.sync.SyncObjectMosys;
import java.util.Date;
import java.util.LinkedHashMap;

public class Controller extends Service implements ICallBackController {

	private static final String TAG = Controller.class.getSimpleName();
	
	private MobisDB _mobisDB = null;	

	/** saves all sync objects */
	private LinkedHashMap<String, SyncObject> _syncObjects;
	
	/** saves all dbHandlers */
	private LinkedHashMap<String, DBHandler> _dbHandlerList;
	
	/** Webservice Client */
	private aMobisService _service;
	
	/** Application Data */
	private ApplicationData _appData;
	
	/** User Data */
	private UserData _userData;
	
	/** Device Data */
	private DeviceData _devData;

	/** MobisIntentSender */
	private MobisIntentSender _mis = null;
	
	/** Clock */
	private Clock _clock = null;
	
	// =============================================================================================
	// -----------------------------------------
	// ---------- SyncObject
	// -----------------------------------------
	public SyncObject getSyncObject(String syncObjectName) {
		// Matches on each object's own get_syncObjectName() rather than the map key, taking the
		// first hit in insertion order; a null name or null map yields null.
		SyncObject ret = null;
		if (_syncObjects != null) {
			if (syncObjectName!=null) { 
				for (SyncObject so : _syncObjects.values()) {
					if (syncObjectName.equals(so.get_syncObjectName())) {
						ret = so;
						break;
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Names must be non-empty and unique. The object is registered before OnConfigCompleted, and
	 * the login steps run only if the user is already authenticated locally.
	 */
	public void addSyncObjectMosys(SyncObjectMosys soMosys) throws Exception {
		
		String syncObjectName = soMosys.get_syncObjectName();
		if (StringHelpers.IsNullOrEmpty(syncObjectName)) {
			throw new IllegalArgumentException("SyncObjectName must not be null or empty.");
		}
		
		// A duplicate name throws instead of replacing, so the old object's handler and
		// subscription are never silently orphaned.
		if (_syncObjects.containsKey(syncObjectName)) {
			throw new IllegalArgumentException(String.format("SyncObject with name [%s] already exists. Remove old SyncObject first.", syncObjectName));
		}
		
		// initialize the syncObject
		soMosys.InitSyncObject();
		
		// ---------- build friendly names --------------------------------------------------
		if (_userData.get_userID()!=-1L) {
			soMosys.setFriendlyName(_userData.get_surename() + ", " + _userData.get_forename());
		}
		// ----------------------------------------------------------------------------------
		soMosys.setFriendlyDeviceName(_devData.get_friendlyNameForSync());
		
		// put the syncObject to the internal list of syncObjects
		_syncObjects.put(syncObjectName, soMosys);
		
		soMosys.OnConfigCompleted();
		
		// The login state has to be applied here because an object added after login would
		// otherwise never receive OnLogin.
		if (login_IsLocalAuthenticated()) {
			soMosys.OnLogin();
			soMosys.setMosysParkeys(_userData.get_foreignKeys());
			soMosys.setUserId(_userData.get_userID());
			soMosys.InitSubscription();
		}
	}
	
	/**
	 * Teardown order is logout, close and drop the DB handler, reset the database, then OnReset,
	 * abort and unschedule. Errors from logout and reset are logged so the object is still
	 * removed.
	 */
	public void removeSyncObject(String syncObjectName) {
		SyncObject so = this.getSyncObject(syncObjectName);
		
		if (so != null) {
			try {
				if (login_IsLocalAuthenticated()) {
					so.OnLogout();
				}
			} catch (Exception generalException) {
				Log.e(TAG, "", generalException);
			}
			
			if (so instanceof SyncObjectMosys) {
				// Contacts objects keep their DB handler and database.
				if (!(so instanceof SyncObjectContacts)) {
					if (_dbHandlerList.containsKey(so.get_syncObjectName())) {			
						// The handler is closed before it is removed from the list, so the open
						// database is not leaked.
						_dbHandlerList.get(so.get_syncObjectName()).close();
						_dbHandlerList.remove(so.get_syncObjectName());
					}
					SyncObjectMosys som = (SyncObjectMosys)so;
					som.resetDatabase();
				}
			}
			
			try {
				so.OnReset();
				
				if (so instanceof SyncObjectMosys) {
					((SyncObjectMosys)so).AbortSync();
					this.cancelScheduledSync(syncObjectName);
				}
			} catch (Exception generalException) {
				Log.e(TAG, "", generalException);
			}
			
			// Removal uses the given name as the key, so it assumes key and object name match.
			_syncObjects.remove(syncObjectName);
			
		}
	}

	// =============================================================================================
	// -----------------------------------------
	// ---------- Clock
	// -----------------------------------------
	public void clock_setGuiHandler(GuiHandler handler) {
		_clock.setGuiHandler(handler);
	}
	
	public void clock_unregisterGuiHandler() {
		_clock.stopHandlingGui();
	}
	
	/**
	 * This returns the same value as clock_getCurrentTimeMillis.
	 */
	@Deprecated
	public long clock_getCurrentTimeMillisWithDelta() {
		return _clock.getCurrentTime();
	}
	
	public long clock_getCurrentTimeMillis() {
		return _clock.getCurrentTime();
	}
	
	public long clock_setCurrentTimeMillis(long millis) {
		return _clock.setCurrentTime(millis);
	}

	public long clock_getDeltaMillis() {
		return _clock.getDelta();
	}
	
	// =============================================================================================
	// -----------------------------------------
	// ---------- Databases
	// -----------------------------------------	
	public void addDBHandler(String syncObjectName, DBHandler dbh) {
		_dbHandlerList.put(syncObjectName, dbh);
	}
	
	public DBHandler getDBHandler(String syncObjectName) {
		// Returns null when no handler is registered for the name.
		if (_dbHandlerList.containsKey(syncObjectName)) {
			return _dbHandlerList.get(syncObjectName);
		}
		
		return null;
	}
	
	public MobisDB getMobisDB() throws DBException {
		return this._mobisDB;
	}
	
	/**
	 * Returns null if there is no GPS sync object or it has no handler. The cast assumes that
	 * handler wraps a GpsDB.
	 */
	public GpsDB getGpsDB() throws DBException {
		GpsDB ret = null;
		SyncObjectGps gpsObject = GPS_getSyncObject();
		if (gpsObject!=null) {
			String syncObjectName = gpsObject.get_syncObjectName();
			if (_dbHandlerList.containsKey(syncObjectName)) {
				ret = (GpsDB)_dbHandlerList.get(syncObjectName).getDatabase();
			}
		}
		return ret;
	}
	
	public MosysDB getMosysDB() throws DBException {
		MosysDB ret = null;
		SyncObjectMosys mosysObject = Mosys_getSyncObject();
		if (mosysObject!=null) {
			String syncObjectName = mosysObject.get_syncObjectName();
			if (_dbHandlerList.containsKey(syncObjectName)) {
				ret = (MosysDB)_dbHandlerList.get(syncObjectName).getDatabase();
			}
		}
		return ret;
	}
	
	public void shrinkDatabase(String syncObjectName) throws DBException {
		// Unknown names are a silent no-op.
		if (_dbHandlerList.containsKey(syncObjectName)) {
			DBHandler dbHandler = _dbHandlerList.get(syncObjectName);
			dbHandler.getDatabase().shrinkDatabase();
		}
	}
	
	// =============================================================================================
	// -----------------------------------------
	// ---------- Intent sender
	// -----------------------------------------

	/**
	 * Liefert die Intent Sender Klasse zum Versenden von Intents
	 * 
	 * @return MobisIntentSender
	 */
	public MobisIntentSender getIntentSender() {
		return this._mis;
	}
	
	// =============================================================================================
	// -----------------------------------------
	// ---------- Time
	// -----------------------------------------
	public boolean UTCRequest(boolean useFallBackServer, boolean blockThread) {
		boolean success = false;
    	try {
    		aMobisService.TimeResult timeResult = _service.GetUtcTime(_appData.get_appID(), _userData.get_userID());

    		// The callback runs even for a null result.
    		PingCallBack(timeResult,null);
    		// Success means only that a result came back. Exceptions are logged as Warn and give
    		// false.
    		success = (timeResult!=null?true:false);
    	} catch (Exception ex) {
    		appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, "Error while UTCRequest: " + ex.toString(), StringHelpers.StacktraceToString(ex));
    	}
    	
    	return success;
	}
	
	public void UTCRequestAsync() {
		try {
			// The result arrives later through this controller's ICallBackController callbacks.
			_service.GetUtcTimeAsync(this, _appData.get_appID(), _userData.get_userID());
		} catch (Exception ex) {
			appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, "Error while UTCRequest Async: " + ex.toString(), StringHelpers.StacktraceToString(ex));
		}
	}
	
	/**
	 * Returns null if the call fails or returns no result.
	 */
	public Date GetLocalServerTime() {
		try {
    		aMobisService.TimeResult timeResult = _service.GetLocalTime(_appData.get_appID(), _userData.get_userID());
    		if (timeResult != null) {
    			return timeResult.Date;
    		}
    	} catch (Exception ex) {
    		appLog_LogMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, "Error while LocalTime Request: " + ex.toString(), StringHelpers.StacktraceToString(ex));
    	}
		return null;
	}
	
	// =============================================================================================
	// -----------------------------------------
	// ---------- Login
	// -----------------------------------------
	public void Login(String username, String password) throws FileDependencyException, PasswordExpiredException, ForcedUpdateException {
		// The false flag selects credential login with no token.
		Login(false, username, password, null);
	}

	public void Login(String token) throws FileDependencyException, PasswordExpiredException, ForcedUpdateException {
		// The true flag selects token login with no credentials.
		Login(true, null, null, token);
	}
}
