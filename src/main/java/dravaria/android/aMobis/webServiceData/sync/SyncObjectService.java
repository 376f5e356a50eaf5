/*
 * Base class for sync objects backed by the web service client. It holds the service, the
 * controller and the controller's intent sender, along with login, device and user identifiers. A
 * sync is bracketed by BeginSync, which marks it in progress, clears the error flag and stamps the
 * start time, and Finish_Sync, which records the duration and the end time.
 */
package dravaria.android.aMobis.webServiceData.sync;

import dravaria.android.aMobis.broadcast.MobisIntentSender;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.webServiceClient.aMobisService;

public abstract class SyncObjectService extends SyncObject{

	public static final String TAG = "mobis_SyncObjectService";
	protected MobisIntentSender mis = null;
	protected Controller ctr;
	private aMobisService _service;
	private String _login;
	private String _deviceId;
	protected long _applicationId;
	private long _userId;

	/**
	 * The intent sender is fetched from the controller once here, so the controller must not be
	 * null.
	 */
	public SyncObjectService(String name, aMobisService service, Controller controller)
	{
		super(name);
		ctr=controller;
		mis = ctr.getIntentSender();
		_service = service;
	}
	public String get_login() {
		return _login;
	}
	public void set_login(String login) {
		this._login = login;
	}
	public String get_deviceId() {
		return _deviceId;
	}
	public void set_deviceId(String deviceId) {
		this._deviceId = deviceId;
	}
	/**
	 * Returns the controller's application id; the value stored by set_applicationId is not read
	 * here.
	 */
	public long get_applicationId() {
		return ctr.appData_GetApplicationID();
	}
	public void set_applicationId(long applicationId) 
	{
		this._applicationId = applicationId;
	}
	public aMobisService get_service() {
		return _service;
	}
	public void set_service(aMobisService service) {
		this._service = service;
	}
	@Override
	public void BeginSync() throws SyncException 
	{
			// start the sync in progress
		set_syncInProgress(true);
		// set error status to false, set if happens
		set_syncError(false);
		// set time of current sync 
		_lastSyncAttempt = Controller.get().clock_getCurrentTimeMillis();
	}
	
	public void Finish_Sync(){
		
		// The duration comes from the start time stamped by BeginSync; calling this without a
		// preceding BeginSync measures from whatever value _lastSyncAttempt already holds.
		_lastSyncLength = Controller.get().clock_getCurrentTimeMillis() - _lastSyncAttempt;
		
		// sync no longer in progress
		set_syncInProgress(false);
		
		// set time of last sync finish
		_endOfLastSyncAttempt = Controller.get().clock_getCurrentTimeMillis();
		}
	
	public long get_userId() {
		return _userId;
	}
	public void set_userId(long userId) {
		this._userId = userId;
	}
}
