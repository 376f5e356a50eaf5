/*
 * Runs a Mosys synchronization for one publication on a background thread, driving a MosysRequest
 * against a MosysDB opened from the given file. StartSync stores the caller and an optional list
 * of partial tables, then starts a thread whose run calls doSync. doSync lets one sync in at a
 * time through _syncRunning under the object lock, decides whether an initial sync is needed and
 * runs the request inside a transaction, rolling back and restoring the database on failure. Its
 * finally block records sync info, marks rows edited during the sync as dirty, reports the result
 * and any pending data to the caller and observers, and may schedule a follow-up sync. The client
 * write methods share the object lock, so edits made while a sync runs are queued in dirtyTables.
 */
package dravaria.android.aMobis.mosys;

import android.content.ContentValues;
import android.util.Log;

import dravaria.android.aMobis.db.DBException;
import dravaria.android.aMobis.db.DBHandler;
import dravaria.android.aMobis.db.MosysDB;
import dravaria.android.aMobis.dualClient.ApplicationLog.LogLevelInternal;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.dualClient.PowerManagement;
import dravaria.android.aMobis.mosys.MosysException.MosysErrorType;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.UUIDHelper;

import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class MosysController implements Runnable{
	
	private static final String TAG="mobis_MosysController";
	
	/**
	 * Set and cleared only under the object lock in doSync, so concurrent StartSync threads cannot
	 * both pass the running check.
	 */
	private boolean					_syncRunning;
	private boolean					_syncError;
	private boolean					_syncFinished;
	/**
	 * Handoff from StartSync to the worker; doSync copies it into caller once it has claimed the
	 * sync, so a later StartSync call cannot replace the caller of a sync that is already running.
	 */
	private ICallBackMosys			_paramCaller;
	private MosysRequest			_request;
	private MosysDB					mosysDB						= null;
	public boolean					isWaiting					= false;
	
	private String 					_publication;
	/**
	 * Set when the request or the metadata check demands a full initial sync; written to sync info
	 * and reset once the sync finishes.
	 */
	private boolean 				_initialSync;
	
	private ArrayList<String>		_paramPartialSyncTables;
	private ICallBackMosys			caller;
	private MosysException			mosex;
	private IOException				ioex;
	private Exception				unknown;
	/**
	 * Worker thread of the current sync, used by abortSync to interrupt and join it.
	 */
	private Thread					_worker;
	
	private String 					_fileName;
	private String 					_syncObjectName;
	private String 					_databasePassword;
	
	/**
	 * Entries have the form "table;rowGuid", added by client writes made while a sync runs and
	 * applied after the sync completes.
	 */
	private ArrayList<String>		dirtyTables;
	private long					startTime					= 0;
	/**
	 * Remembers whether the last successful sync left data pending and its restart delay, so a
	 * failed sync can still schedule the follow-up.
	 */
	private boolean                 _lastSuccessfulSyncMoreDataPending=false;
	private int                     _lastSuccessfulSyncMoreDataRestartSec=-1;
	private ArrayList<IMosysSyncInfo> _syncInfoOberservers;
	
	static String					SYNCSTATUS_ALLDATA			= "AllData";
	static String					SYNCSTATUS_INITSYNC			= "InitialSync";
	static String					SYNCSTATUS_RECOVERY			= "Recovery";
	static String					SYNCSTATUS_DIRTY			= "Dirty";
	static String					SYNCSTATUS_OK				= "OK";
	static String					SYNCSTATUS_ERROR			= "Error";
	static String					SYNCSTATUS_STANDBY			= "Standby";
	static String					SYNCSTATUS_GETCONFIG		= "GetConfigBeforeUpdate";
	
	public MosysController(){
	}
	
	/**
	 * Opens the database only once; on DBException mosysDB stays null, which the constructor turns
	 * into MOSYS_UNDEFINED_ERROR.
	 */
	public void setMosysDB(){
		if(mosysDB == null){
			try {
				DBHandler db = new DBHandler(_fileName, 168);
				// The handler is registered under the sync object name before it is opened, using
				// the controller's database mode and the stored password.
				Controller.get().addDBHandler(_syncObjectName, db);
				db.open(Controller.get(), Controller.get().getDatabaseMode(), _databasePassword);
				mosysDB = new MosysDB("mosysDB", db);
				Controller.logMessageInternal(LogLevelInternal.Debug, TAG, "MOSYS DB INIT", TAG);
			} catch (DBException ex) {
				Controller.logMessageInternal(LogLevelInternal.Error, TAG,
						"Error on init mosysDB: " + ex.toString(), StringHelpers.StacktraceToString(ex));
			}
		}
	}
	
	/**
	 * Rejects a null or empty publication name, substitutes a default client name and needs
	 * _fileName, _syncObjectName and _databasePassword set before setMosysDB runs.
	 */
	public MosysController(String httpBase, String syncuser, String sessionToken, String publicationName, String clientName,
			Hashtable<String, String> pubVars, String fileName, String databasePassword, String syncObjectName, boolean recoveryMode, boolean SSLEnabled) throws MosysException {
		_databasePassword = databasePassword;
		
		if (publicationName == null || publicationName.equals("")){
			throw new MosysException("MOSYS_PUBLICATION_NAME_INVALID", MosysErrorType.MOSYS_PUBLICATION_NAME_INVALID);
		}
		
		if (clientName == null || clientName.equals("")){
			clientName = "MosysDefaultClient";
		}
		this._publication = publicationName;
		
		this._fileName = fileName;
		this._syncObjectName = syncObjectName;
		setMosysDB();
		if (mosysDB == null){
			throw new MosysException("MOSYS_UNDEFINED_ERROR", MosysErrorType.MOSYS_UNDEFINED_ERROR);
		}
		this._request = new MosysRequest(mosysDB, httpBase, syncuser, sessionToken, publicationName, clientName, pubVars, recoveryMode, SSLEnabled);
		// The initial-sync flag comes from the request, which decides it from its recovery mode
		// and database state.
		_initialSync = _request._initialSync;
		this.dirtyTables = new ArrayList<String>();
	}

	@Override
	public void run() {
		doSync();
	}
	
	public void StartSync(ICallBackMosys caller){
		StartSync(caller, null);
	}
	
	/**
	 * Each call starts a new thread; if a sync is already running that thread returns at once
	 * without invoking any callback on the new caller.
	 */
	public synchronized void StartSync(ICallBackMosys caller, ArrayList<String> partialSyncTables){
		this._paramCaller = caller;
		this._paramPartialSyncTables = partialSyncTables;
		Thread worker = new Thread(this);
		worker.start();
	}

	private void doSync() {
		ArrayList<String> partialSyncTables;
		// Check-and-set plus resetting the error fields under one lock, so the error getters never
		// mix results from two syncs.
		synchronized (this) {
			if (_syncRunning ){
				Controller.logMessageInternal(LogLevelInternal.Debug, TAG, " SYNC ALREADY RUNNING!", TAG);
				return;
			}
			_syncRunning=true;
			this._worker = Thread.currentThread();
			this.mosex = null;
			this.ioex = null;
			this.unknown = null;
			this.caller = this._paramCaller;
			partialSyncTables = this._paramPartialSyncTables;
			if (this.caller != null){
				this.caller.MosysSyncStarted();
			}
			_syncError = false;
			_syncFinished = false;
		}
		
		// Keeps the CPU awake for the whole sync; released in the outer finally on every path.
		PowerManagement lock = new PowerManagement(TAG);
		lock.acquirePartialWakeLock();
		
		try {
		    long uid=-1; 
		    try {
		      	// The request needs the caller and partial tables before getUid and DoRequest run.
		      	_request._caller = this.caller;
		       	_request._partialSyncTables = partialSyncTables;
		    	//check if uid exists
		    	uid=_request.getUid();
		    	boolean initSync = false;
		    	mosysDB.checkForDatabaseBackup();
		    	mosysDB.startTransaction();
		    	// A uid of -1 means no sync identity exists yet, so a full initial sync is forced.
		    	if (uid == -1 || this._initialSync){
			    	//init
			    	initSync = true;
			    	_initialSync = true;
		    	}
		    	else if (!mosysDB.has_MetaInfos(_publication)){//something not good happened:
		    		//call reInitialSync
		    		initSync = true;
		    		_initialSync = true;
		    	}
		    	
		    	if (initSync){
					Controller.logMessageInternal(LogLevelInternal.Debug, TAG, "INITIAL SYNC ATTEMTP", TAG);
					_request._initialSync = true;
		    	}
		    	// The initial-sync decision is committed in its own transaction, separate from the
		    	// download.
		    	mosysDB.endTransaction(true);
		    	
		    	// begin main action
				Controller.logMessageInternal(LogLevelInternal.Info, TAG, "SYNC STARTED WITH ID: " + uid, TAG);
				this.startTime = Controller.get().clock_getCurrentTimeMillis();
				// The whole request runs in one transaction, so any failure inside DoRequest can
				// be rolled back as a unit.
				mosysDB.startTransaction();
				_request.DoRequest();
				mosysDB.endTransaction(true);
				// end main action
		    }
			catch (InterruptedException ex){
				// Rollback failures are ignored here; the restore below still runs.
				try{
					mosysDB.endTransaction(false);
				}
				catch (Exception ex2){
					
				}

				// Restore the database
				try {
					mosysDB.restoreDatabase();
				}
				catch (Exception ex2){
					Controller.logMessageInternal(LogLevelInternal.Error, TAG, ex2.toString(), StringHelpers.StacktraceToString(ex2));
				}
				
				// The interruption is stored as unknown, so getErrorMessage reports it; unlike
				// other errors it is not reported through reportError.
				this.unknown = ex;
				_syncError = true;
				Controller.logMessageInternal(LogLevelInternal.Warn, TAG,
						"InterruptedException on Mosys Thread: "
								+ ex.toString(), StringHelpers.StacktraceToString(ex));

				Vector<Exception> lst = new Vector<Exception>();
				lst.add(ex);
				if (this.caller != null){
					this.caller.MosysError(lst);
				}
			}
		    catch (Exception ex){
				// lst holds the original exception first, followed by any failures from rollback,
				// restore and reportError, and is passed to MosysError.
				Vector<Exception> lst = new Vector<Exception>();
				lst.add(ex);

				try{
					mosysDB.endTransaction(false);
				}
				catch (Exception ex2){
					lst.add(ex2);
				}
				
				// Restore the database
				try{
					mosysDB.restoreDatabase();
		    	}
				catch (Exception ex2){
					lst.add(ex2);
					Controller.logMessageInternal(LogLevelInternal.Error, TAG, ex2.toString(), StringHelpers.StacktraceToString(ex2));
		    	}
				
				
				String errorcode = MosysErrorType.MOSYS_UNDEFINED_ERROR.toString();
				String localizedMsg = ex.toString() + "\r\n" + StringHelpers.StacktraceToString(ex);
				
				// MosysException wins over the generic error code; an auth error also triggers a
				// session refresh before the intent with code 4 is sent.
				if (ex instanceof MosysException){
					this.mosex = (MosysException)ex;
					errorcode = ((MosysException)ex).getMosysId().toString();
					Controller.logMessageInternal(LogLevelInternal.Warn, TAG, "Mosys Exception occured: " + ex.toString(), StringHelpers.StacktraceToString(ex));
					
					String [] keys= new String[]{"error", "ErrorCode"};
					String [] values= new String[]{" MosysError on Mosys Communication: "+ex.getMessage(), String.valueOf(errorcode)};

					try{
						if(errorcode.equals(MosysException.MosysErrorType.MOSYS_AUTH_ERROR.toString()))
							Controller.get().refreshSession();
		        	}
					catch(Exception e){
						Log.e(TAG, "", e);
		        	}
					
					// send intent to application:
					try{
						Controller.get().getIntentSender().sendMobisServiceIntent(4, Controller.get().getIntentSender().generateBundle(keys, values));
					}
					catch (Exception e2) {
						Controller.logMessageInternal(LogLevelInternal.Error, TAG, e2.toString(), StringHelpers.StacktraceToString(e2));
					}
				}
				else if (ex instanceof IOException){
					this.ioex = (IOException)ex;
					Controller.logMessageInternal(LogLevelInternal.Warn, TAG, "IOException on Mosys Communication: " + ex.toString(), StringHelpers.StacktraceToString(ex));
					// Only socket-level IO failures send the code 8 intent; other IOExceptions are
					// only logged and stored.
					if (ex instanceof SocketException){
						Controller.get().getIntentSender().sendMobisServiceIntent(8, Controller.get().getIntentSender().generateSimpleBundle("error", " IOException on Mosys Communication: "+ex.getMessage()));
		    		}
				}
				else {
					this.unknown = ex;
					Controller.logMessageInternal(LogLevelInternal.Error, TAG, "Unknown Exception on Mosys Sync: " + ex.toString(), StringHelpers.StacktraceToString(ex));
				}
				
				this._syncError = true;
				try{
					// The error is reported through the request after local cleanup; a failure
					// here is added to lst instead of being thrown.
					_request.reportError(localizedMsg, String.valueOf(errorcode));
		    	}
				catch (Exception e2) {
					lst.add(e2);
		    	}
				
				if (this.caller != null){
					this.caller.MosysError(lst);
				}
			}
			finally {
				Controller.logMessageInternal(LogLevelInternal.Debug, TAG, "SYNC FINISHED...", TAG);
				long endTime = 0;
				// endTime stays 0 unless the request status is "OK", so sync info for a failed
				// sync carries endTime 0.
				if (_request._status != null && _request._status.equals(SYNCSTATUS_OK)){
					endTime = Controller.get().clock_getCurrentTimeMillis();
				}
				// save sync info (status)
				try{
					mosysDB.startTransaction();
					mosysDB.sync_InsertSyncInfo(this.startTime, endTime, _request._status, this._initialSync, _request.getUid());
					mosysDB.endTransaction(true);
		    	}
				catch (Exception ex2){
					try{
						mosysDB.endTransaction(false);
					}
					catch (Exception ex){}
					Controller.logMessageInternal(LogLevelInternal.Error, TAG,
							"Error on inserting syncinfo: " + ex2.toString(), StringHelpers.StacktraceToString(ex2));
		    	}
		
				// sync done, update dirty handling
				try{
					// Held while applying the queue so client writes cannot add entries
					// mid-iteration; for "Orders;abc" the table Orders is marked dirty and row abc
					// has its client update date reset. If this fails, the queue is not cleared
					// and carries over.
					synchronized (this) {
						if (this.dirtyTables.size() > 0){
							mosysDB.startTransaction();
							for(String dirtyTableInfo : this.dirtyTables) {
								String[] infoArray = dirtyTableInfo.split(";");
								Controller.logMessageInternal(LogLevelInternal.Debug, TAG, "RESYNC NEEEDED FOR GUID: " + infoArray[1] + " IN TABLE " + infoArray[0], TAG);
								mosysDB.updateTableDirty(infoArray[0], true);
								mosysDB.resetClientUpdateDate(infoArray[0], infoArray[1]);
							}
							
							mosysDB.endTransaction(true);
							this.dirtyTables.clear();
						}
					}
		    	}
				catch (Exception e2) {
					Controller.logMessageInternal(LogLevelInternal.Error, TAG,
							e2.toString(), StringHelpers.StacktraceToString(e2));
				}
				
				boolean withInit = _request != null && (_request._lastSyncWasInital || _request._initialSync); 
				boolean success = !_syncError; 
				int moreDataRestartSec = _request._moreDataRestartSyncSec;
				boolean moreData = false;
				ArrayList<MosysMoreDataInfo> moreDataTables = null;
				// Captured before the fields are updated below, so a failed sync can reuse the
				// previous successful sync's pending state.
				boolean lastSuccessfulRequestRowsPending = this._lastSuccessfulSyncMoreDataPending;
				int lastSuccessfulRequestRestartSyncSec = this._lastSuccessfulSyncMoreDataRestartSec;
				try{
					if (_request._moreDataTables != null && _request._moreDataTables.size()>0){
						moreData = true;
						moreDataTables = _request._moreDataTables;
						// Only a successful sync updates the remembered state. Example: a success
						// with more data and 30 s sets pending true and 30; a later failure then
						// still schedules a sync in 30 s.
						if (success){
							this._lastSuccessfulSyncMoreDataPending = true;
							this._lastSuccessfulSyncMoreDataRestartSec = moreDataRestartSec;
						}
					}
					else{
						if (success){
							this._lastSuccessfulSyncMoreDataPending = false;
						}
					}
				}
				catch (Exception ex2){
					Controller.logMessageInternal(LogLevelInternal.Error, TAG, ex2.toString(), StringHelpers.StacktraceToString(ex2));
				}
				
				// Cleared before the callbacks, so a caller may start a new sync from
				// MosysSyncFinished without it being rejected.
				synchronized (this) {
					_syncRunning = false;
					_syncFinished = true;
				}
				_initialSync = false; 
				Controller.logMessageInternal(LogLevelInternal.Debug, TAG, "MOSYS SYNC COMPLETED!", TAG);
				if (this.caller != null){
					caller.MosysSyncFinished(withInit, moreData);
				}
				
				try{
					NotifySyncInfoObservers(_request.getMosysReader().getRowChanges());
		    	}
				catch (Exception ex2){
					Controller.logMessageInternal(LogLevelInternal.Error, TAG, ex2.toString(), StringHelpers.StacktraceToString(ex2));
		    	}
				
				//handle moreData
					
				if (moreData || (!success && lastSuccessfulRequestRowsPending)){
					try{
						int restartSec = success?moreDataRestartSec:lastSuccessfulRequestRestartSyncSec;
						if (this.caller != null){
							this.caller.MosysMoreData(moreDataTables);
						}
						Controller.get().scheduleSync(_syncObjectName, restartSec);
		    		}
					catch (Exception ex2){
						Controller.logMessageInternal(LogLevelInternal.Error, TAG, ex2.toString(), StringHelpers.StacktraceToString(ex2));
		    		}
				}
	
				try{
					Controller.get().syncCompleted(_syncObjectName);
			    }
				catch (Exception ex2){
					Controller.logMessageInternal(LogLevelInternal.Error, TAG, ex2.toString(), StringHelpers.StacktraceToString(ex2));
				}
				
		    }
		}
		finally{
			// Always runs last, so MosysProcessCompleted is the final callback even after errors.
			lock.releasePartialWakeLock();
			if (this.caller != null){
				this.caller.MosysProcessCompleted();
			}
		}
	}

	public synchronized boolean is_SyncRunning(){
		return _syncRunning;
	}

	/**
	 * Reports false whenever no sync is running, whatever the request's flag.
	 */
	public synchronized boolean isCurrentSyncReInit(){
		if (_syncRunning && _request != null){
			return _request._initialSync;
		}
		return false;
	}
	
	public synchronized boolean isCurrentSyncApplyingData(){
		if (_syncRunning && _request != null){
			return _request._appliyingDownload;
		}
		return false;
	}
	
	public void setSyncVars(Hashtable<String, String> pubVars){
		_request.set_pubVars(pubVars);
	}
	
	
	/**
	 * The order of precedence is MosysException, then IOException, then any other error. These
	 * fields are reset when a sync starts, so an error is reported until the next sync starts.
	 */
	public String getErrorMessage(){
		if (this.mosex != null){
			return this.mosex.toString();
		}
		
		if (this.ioex != null){
			return this.ioex.toString();
		}
		
		if (this.unknown != null){
			return this.unknown.toString();
		}
		
		return null;
	}
	
	/**
	 * Unsynchronized reads; values reflect the last finished or running sync.
	 */
	public boolean is_syncError(){
		return _syncError;
	}
	
	public boolean is_syncFinished(){
		return _syncFinished;
	}
	
	public MosysException getMosysException(){
		return this.mosex;
	}
	
	/**
	 * Notifies the caller, interrupts the worker, cancels any open HTTP connection so a blocked
	 * read ends, then waits for the worker to finish.
	 */
	public void abortSync(){
		if (this.is_SyncRunning()){
			try{
				if (this.caller != null){
					this.caller.MosysSyncAborted();
				}
				
				_worker.interrupt();
				if (_request.CurrentHttpConnection != null) {  
				    _request.CurrentHttpConnection.cancel();  
				} 
				_worker.join();
			}
			catch (Exception ex){
				Log.e(TAG, ex.toString(), ex);
			}
			finally{
				// Cleared even if the join fails; doSync's finally clears it too on normal exit.
				_syncRunning = false;
			}
		}
	}
	
	public synchronized void finish() {
	}
	
	public void setFriendlyName(String name) {
		if(_request != null) 
			_request.setFriendlyName(name);
	}
	
	public boolean isInitialSyncNeeded() {
		return mosysDB.isInitialSyncNeeded();
	}
	
	public boolean isDirty() {
		return mosysDB.isDirty();
	}
	
	public boolean isDirty(String tableName) {
		return mosysDB.isDirty(tableName);
	}
	
	public List<String> getDirtyTables() {
		return mosysDB.getDirtyTables();
	}
	
	public synchronized boolean hasValidMosysConnection(){
		return this._request.hasValidConnection;
	}
	
	/**
	 * Synchronized with the dirty-table replay in doSync; while a sync runs the row is queued so
	 * its change is marked for later. The trimmed guid is stored as bytes in __mosys_row_guid.
	 */
	public synchronized int client_InsertOrUpdateRow(String tableName, ContentValues values, String selection, String[] selectionArgs, String rowGuid) throws MosysException, Exception{
		if (is_SyncRunning()){
			Controller.logMessageInternal(LogLevelInternal.Debug, TAG, "SYNC RUNNING: ADDING GUID " + rowGuid + " TO DIRTY TABLE " + tableName, TAG);
			this.dirtyTables.add(tableName + ";" + rowGuid);
		}
		
		values.put("__mosys_row_guid", UUIDHelper.StringToByteArray(rowGuid.trim()));
		
		return mosysDB.client_InserOrUpdateRow(tableName, values, selection, selectionArgs);
	}
	
	
	
	/**
	 * Same queuing rule as inserts, so deletes made during a sync are also marked dirty
	 * afterwards.
	 */
	public synchronized boolean client_DeleteRow(String tableName, String rowGuid) throws MosysException, Exception{
		if (is_SyncRunning()){
			this.dirtyTables.add(tableName + ";" + rowGuid);
		}
		
		return mosysDB.client_DeleteRow(tableName, rowGuid);
	}
	
	/**
	 * The observer list is created lazily on first registration; duplicates are added again.
	 */
	public synchronized void RegisterSyncInfo(IMosysSyncInfo observer){
		if(_syncInfoOberservers==null)_syncInfoOberservers=new ArrayList<IMosysSyncInfo>();
		_syncInfoOberservers.add(observer);
	}
	
	public synchronized void DeregisterSyncInfo(IMosysSyncInfo observer){
		if(_syncInfoOberservers != null && _syncInfoOberservers.contains(observer)){
			_syncInfoOberservers.remove(observer);
		}
	}
	
	/**
	 * Returns the live list, which is null until the first registration.
	 */
	public ArrayList<IMosysSyncInfo> GetRegisteredSyncInfos(){
		return _syncInfoOberservers;
	}
	
	/**
	 * Copies the list under the lock and calls observers outside it, so an observer may register
	 * or deregister during its callback.
	 */
	protected void NotifySyncInfoObservers(MosysTableChanges tableChanges){
		ArrayList<IMosysSyncInfo> observers = null;
		synchronized (this) {
			if(_syncInfoOberservers != null){
				observers = new ArrayList<IMosysSyncInfo>(_syncInfoOberservers);
			}
		}
		if(observers != null){
			for(IMosysSyncInfo info : observers){
				info.MosysTableChanges(tableChanges);
			}
		}
	}
}
