/*
 * Wraps a MosysController in the SyncObject lifecycle. Configuration such as URL, publication,
 * database filename, friendly names and publication variables is collected through configMosys2
 * and the setters, and InitSubscription builds the controller from it lazily; BeginSync triggers
 * that build. The object passes itself to the controller as the callback, so controller events
 * return through the Mosys* methods, which update the inherited sync status fields and forward
 * most events as sync intents. Sync-info observers registered while no controller exists are
 * queued and handed over when one is built, and resetDatabase drops the controller but keeps its
 * observers for the next build. The {user} placeholder in the database filename is resolved from
 * the user id, so setUserId has to run before a filename is resolved.
 */
package dravaria.android.aMobis.webServiceData.sync;

import android.content.res.Resources;
import android.os.Bundle;

import dravaria.android.R;
import dravaria.android.aMobis.dualClient.ApplicationLog;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.mosys.ICallBackMosys;
import dravaria.android.aMobis.mosys.IMosysSyncInfo;
import dravaria.android.aMobis.mosys.MosysController;
import dravaria.android.aMobis.mosys.MosysException;
import dravaria.android.aMobis.mosys.MosysMoreDataInfo;
import dravaria.android.aMobis.util.DirectoryHelper;
import dravaria.android.aMobis.util.PathHelper;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.XmlHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;

public class SyncObjectMosys extends SyncObject implements ICallBackMosys
{
	public static String TAG="mobis_SyncObjectMosys";
	
	/**
	 * Placeholder inside the database filename: getDatabaseFilename replaces it with the user id,
	 * and cleanUpDatabases replaces it with a digits pattern to find the databases of other users.
	 */
	public static String FILENAME_PATTERN_USER = "{user}";
	// ###########################################################
	// ### Member Variables
	// ###########################################################
    
    boolean _useDeviceFriendlyName = false;
	/**
	 * Stays null until InitSubscription runs. The status queries report false or not-running while
	 * it is null, cleanUpDatabases throws, and isInitialSyncNeeded and isDirty fail inside their
	 * try blocks and report true.
	 */
	MosysController _mosys;
	String _userIdString;
	String _url;
	String _publication;
	String _databaseFilename;
	String _friendlyName;
	String _friendlyDeviceName;
    /**
     * Passed to the controller when it is built; setMosysParkeys replaces it and also pushes it to
     * a controller that already exists.
     */
    Hashtable<String, String> _pubVars;
	/**
	 * When true, MosysProcessCompleted starts another sync. BeginSync clears it first, so each
	 * pending request starts at most one follow-up sync.
	 */
	boolean _pendingSync = false;
	/**
	 * Starts true and is cleared by either InitSyncObject or configMosys2; Is_InitState reports
	 * it.
	 */
	private boolean _initState = true; 
	private boolean isControllerRunning = false;
	private boolean _isDbGuidAsString = false;
	private boolean _keepUploadOnlyData = false; 
	private boolean _moreDataAvailable = false; 
	/**
	 * Holds observers only while there is no controller. InitSubscription registers them on the
	 * new controller and empties the list, and resetDatabase refills it from the controller it
	 * drops.
	 */
	private ArrayList<IMosysSyncInfo> _syncInfoObservers; 
	
	// ###########################################################
	// ### Constructor
	// ###########################################################
	public SyncObjectMosys(String name)
    {
		super(name);
    }
	
	@Override
	public void InitSyncObject() throws SyncException 
	{
		_initState=false;
	}

	/**
	 * Reads the settings from the given XML element; the database filename is expanded for
	 * platform folders and may still contain the {user} placeholder.
	 */
	public void configMosys2(Element setting)
	{
		_publication = XmlHelper.GetValue(setting, "Publication");
	    _url = XmlHelper.GetValue(setting, "InternetUrl").trim();

	    // PathHelper mapps xml location to android platform
	    PathHelper pathHelper = new PathHelper();
	    _databaseFilename = pathHelper.ExpandSpecialFolderMacros(XmlHelper.GetValue(setting, "DatabaseFilename"));

	    String tmpUseDeviceFriendlyName = XmlHelper.GetValue(setting, "UseFriendlyDeviceName");
		// The flag is changed only when the element is present. Boolean.parseBoolean yields true
		// only for "true" in any case, so a value such as "yes" turns the flag off.
		if (tmpUseDeviceFriendlyName != null)
			_useDeviceFriendlyName = Boolean.parseBoolean(tmpUseDeviceFriendlyName);
		
		_initState=false;
	}
	
	/**
	 * initialisiert den Controller mit den vorhandenen Werten, falls noch keiner existiert
	 */
	public void InitSubscription() throws SyncException
	{
		try
		{
			// The controller is built only once. Later changes to URL, publication or filename do
			// not reach it; resetDatabase is needed so the next call builds a fresh one.
			// setMosysParkeys and the friendly-name setters are the only ones that also update a
			// live controller.
			if(_mosys == null)
			{
				String friendlyName = "";
				// Chooses which name identifies this client; for example, with the flag true the
				// value from setFriendlyDeviceName is used and the one from setFriendlyName is
				// ignored.
				if (_useDeviceFriendlyName)
				{
					friendlyName = _friendlyDeviceName;
				}
				else
				{
					friendlyName = _friendlyName;
				}
				
			    // The filename passed here is already resolved, so a database named with {user} is
			    // bound to the user id current at build time.
			    _mosys = new MosysController(
			    		_url, 
			    		"", 
			    		"", 
			    		_publication, 
			    		friendlyName, 
			    		_pubVars, 
			    		this.getDatabaseFilename(),
			    		_encryptionPassword,
			    		_syncObjectName,
			    		_isDbGuidAsString,
			    		_keepUploadOnlyData);
			    
			    // Queued observers are moved to the controller and the queue is cleared, so a
			    // later resetDatabase and rebuild does not register them twice.
			    if(_syncInfoObservers != null)
			    {
					for (IMosysSyncInfo observer : _syncInfoObservers) 
					{
						_mosys.RegisterSyncInfo(observer);
					}
					_syncInfoObservers.clear();
			    }
			    
			    Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "MOSYS CONTROLLER initialized!", TAG);
			    
			}
		}
        catch (MosysException ex)
        {
        	throw new SyncException("MOSYS EXCEPTION ON INIT MOSYS CONTROLLER:" + ex.toString(), 2);
        }
	}

	/**
	 * Takes the controller's registered observers back into the queue before dropping it, so
	 * observers survive a rebuild, for example after the user id changes.
	 */
	public void resetDatabase()
	{
		if (_mosys != null) 
		{
			_syncInfoObservers = _mosys.GetRegisteredSyncInfos();
			_mosys = null;
		}
	}

	/**
	 * Deletes database files of other users that match the filename pattern and returns how many
	 * deletions were attempted. For example, with "db_{user}.sdb" and user 42, "db_17.sdb" is a
	 * candidate and "db_42.sdb" is kept.
	 */
	public int cleanUpDatabases(long minAge)
	{
		// Requires a built controller, which ties cleanup to a sync setup having already happened.
		if (_mosys == null) 
		{
			throw new RuntimeException("Cannot cleanup databases until MoSyS controller has been initialized (Login first).");
		}
		int deleteCount = 0;
		String searchPattern = _databaseFilename.replace(FILENAME_PATTERN_USER, "[0-9]+");
		DirectoryHelper dirHelper = new DirectoryHelper();
		List<File> files = dirHelper.ScanApplicationDirectory(searchPattern);
		for (File file : files) 
		{
			// A file is skipped when its name equals the resolved filename of the current user.
			boolean delete = !file.getName().equals(getDatabaseFilename());
			// a non-positive minAge deletes regardless of age
            if (delete) delete = minAge <= 0 || (System.currentTimeMillis() - file.lastModified()) > minAge;
			if (delete) 
			{
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Info, TAG, "Delete Mosys DB: " + file.getName(), TAG);
	            file.delete();
	            deleteCount++;
			}
		}
		return deleteCount;
	}
	
	public void setDatabaseFilename(String name)
	{
	    // PathHelper mapps xml location to android platform
	    PathHelper pathHelper = new PathHelper();
		_databaseFilename = pathHelper.ExpandSpecialFolderMacros(name);
	}
	
	/**
	 * Resolves the placeholder with the current user id; for example, "db_{user}.sdb" with user id
	 * 42 gives "db_42.sdb". A name without the placeholder is returned unchanged.
	 */
	protected String getDatabaseFilename()
	{
		if(_databaseFilename.contains(FILENAME_PATTERN_USER))
		{
			return _databaseFilename.replace(FILENAME_PATTERN_USER, _userIdString);
		}
		else
		{
			return _databaseFilename;
		}
	}
	
	public void setUrl(String url)
	{
		_url = url;
	}
	
	public String getUrl()
	{
		return _url;
	}

	public void setPublication(String publication)
	{
		_publication = publication;
	}
	
	public String getPublication()
	{
		return _publication;
	}
	
	public boolean isUseDeviceFriendlyName()
	{
		return _useDeviceFriendlyName;

	}
	
	public void setUseDeviceFriendlyName(boolean b)
	{
		_useDeviceFriendlyName = b;
	}
	
	public void setMosysParkeys(Hashtable<String, String> vars)
	{
		// A null argument is ignored, and the previous variables stay in effect.
		if(vars != null)
		{
			_pubVars = vars;
			if (_mosys != null) {
				_mosys.setSyncVars(vars);
			}
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "MOSYS PARKEY SET!", TAG);
		}
	}
	
	public void setUserId(long userId) {
		_userIdString = Long.toString(userId);
	}
	
	public void setDbGuidAsString(boolean isDbGuidAsString) {
		this._isDbGuidAsString = isDbGuidAsString;
	}

	public boolean getDbGuidAsString() {
		return _isDbGuidAsString;
	}

	public void setKeepUploadOnlyData(boolean keepUploadOnlyData) {
		this._keepUploadOnlyData = keepUploadOnlyData;
	}

	public boolean getKeepUploadOnlyData() {
		return _keepUploadOnlyData;
	}
	
	@Override
	public void BeginSync() throws SyncException
	{
		// A null table list is passed through unchanged to StartSync.
		BeginSync(null);
	}

	/**
	 * The steps run in a fixed order: clear the pending flag, check the session, build the
	 * controller, stamp the attempt time, mark the sync in progress, then start it. Any exception,
	 * including a SyncException from InitSubscription, is wrapped again with code 2.
	 */
	public void BeginSync(ArrayList<String> tableNames) throws SyncException
	{
		try
		{
			_pendingSync = false;
			
			Controller.get().login_CheckSession();
			
			this.InitSubscription();
			
			// MosysSyncFinished subtracts this stamp to compute the sync duration.
			set_lastSyncAttempt(Controller.get().clock_getCurrentTimeMillis());

			set_syncInProgress(true);
			
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug,  TAG, "Start mosys sync", TAG);
			_mosys.StartSync(this, tableNames);
		}
		catch (Exception e)
		{
			throw new SyncException("MOSYS EXCEPTION OCCURED ON SYNC ATTEMPT: " + e.toString(), 2);
		}
	}
	
	public void AbortSync()
	{
		// Aborts only a sync that is actually running; failures are logged and not rethrown.
		if(_mosys != null && _mosys.is_SyncRunning())
		{
			try
			{
				_mosys.abortSync();
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Info, TAG, "SYNC ABORTED!", TAG);
			}
			catch (Exception ex)
			{
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
			}
		}
	}
	
	@Override
	public boolean is_syncInProgress()
	{
		// The answer comes from the controller's own state and not from the flag kept by
		// set_syncInProgress.
		if (_mosys != null)
		{
			return _mosys.is_SyncRunning();
		}
		else
		{
			return false;
		}
	}
	
	public boolean isCurrentSyncReInit()
	{
		if (_mosys != null)
		{
			return _mosys.isCurrentSyncReInit();
		}
		else
		{
			return false;
		}
	}
	
	public boolean isCurrentSyncApplyingData()
	{
		if (_mosys != null)
		{
			return _mosys.isCurrentSyncApplyingData();
		}
		else
		{
			return false;
		}
	}
	
	public boolean is_syncSuccessful()
	{
		// True only after the controller reports that it has finished without error; false before
		// any controller exists.
		return ((_mosys != null) && _mosys.is_syncFinished() && !_mosys.is_syncError());
	}

	public boolean isPendingSync()
	{
		return _pendingSync;
	}
	public void setPendingSync(boolean b)
	{
		_pendingSync = b;
	}

	// ###########################################################
    // ### callbacks
    // ###########################################################
	@Override
	public void MosysSyncFinished(boolean isInitialSync, boolean moreData) {
		try
		{
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "SYNC FINISHED!", TAG);
			
			set_syncInProgress(false);
			// The duration is set before branching so that the error path records it as well; the
			// success path recomputes it.
			set_lastSyncLength(Controller.get().clock_getCurrentTimeMillis() - _lastSyncAttempt);
			
	    	if (_mosys != null) 
	    	{
	    		if (_mosys.is_syncError()) 
	    		{
	    			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Info, TAG, "SYNC Error occured: " + _mosys.getErrorMessage(), TAG);
	    			set_outOfSync(true);
					set_syncError(true);
					set_syncErrorMessage(_mosys.getErrorMessage());
					MosysException syncException = _mosys.getMosysException();
					if (syncException != null) {
						// The error code stored is the enum ordinal, and GetSyncErrorCodeMessage
						// maps those numbers to strings, so reordering the enum changes which
						// messages are shown.
						set_syncErrorCode(syncException.getMosysId().ordinal());
					}
					else{
						set_syncErrorCode(MosysException.MosysErrorType.MOSYS_UNDEFINED_ERROR.ordinal());
					}
					
	    			_syncRetryCounter ++;
					
				    // Send sync notification
			        Bundle b = Controller.get().getIntentSender().generateSimpleBundle("error", _mosys.getErrorMessage());
			        b.putBoolean("WasInitialSync", isInitialSync);
	    			SendSyncIntent(101, 4, b);
	    		}
	    		else 
	    		{
	    			setMoreDataAvailable(moreData);
	    			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Info, TAG, "SYNC successfull!", TAG);
	    			set_outOfSync(false);
					set_syncError(false);
					set_syncErrorMessage(null);
					set_syncErrorCode(MosysException.MosysErrorType.MOSYS_NO_ERROR.ordinal());
					set_lastSuccessfullSync(Controller.get().clock_getCurrentTimeMillis());
					set_lastSyncLength(Controller.get().clock_getCurrentTimeMillis() - _lastSyncAttempt);
					_syncRetryCounter=0;
					
				    // Send sync notification
			        Bundle b = Controller.get().getIntentSender().generateSimpleBundle("WasInitialSync", isInitialSync);     
			        // Converts milliseconds to seconds, for example 2500 ms becomes 2.5.
			        b.putDouble("SyncDurationInSeconds", ((double)get_lastSyncLength() / 1000.0));
	    			SendSyncIntent(101, 3, b);
	    		}
	    	}
			else
			{
				set_outOfSync(false);
				set_syncError(true);
				_syncRetryCounter=0;
				
				// Send sync notification
		        Bundle b = Controller.get().getIntentSender().generateSimpleBundle("error", "_mosys object null");     
		        b.putBoolean("WasInitialSync", isInitialSync);
				SendSyncIntent(101, 4, b);
				
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, "_mosys object null", "SyncObjectMosys.MosysSyncFinished()");
				
			}
			_endOfLastSyncAttempt = Controller.get().clock_getCurrentTimeMillis();
		}
		catch (Exception e) {
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));		
		}
	}
	
	@Override
	public void MosysProcessCompleted() {
		try
		{
			// Starts a sync that was requested while one was running. BeginSync clears the flag,
			// and a failure is logged as a warning.
			if(this._pendingSync)
			{
				this.BeginSync();
			}
		} catch (Exception e) {
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, "Error while starting pending sync." + e.toString(), StringHelpers.StacktraceToString(e));		
		}
	}
	
	/**
	 * The controller delivers errors, messages and table changes here, but these handlers ignore
	 * them.
	 */
	@Override
	public void MosysError(Vector<Exception> errors) {
	}

	@Override
	public void MosysSyncMessage(String message) {
	}

	@Override
	public void MosysTableDataModified(String table,
			MosysTypeOfChange typeOfChange) {
	}
	
	/**
	 * Each event is sent with type 101 and a distinct code. A null extras bundle is replaced by an
	 * empty one so the sender name, publication and URL are always attached.
	 */
	protected void SendSyncIntent(int eventType, int eventCode, Bundle extras) {
    	// Add sender name, sync publication and url to extras
		if (extras == null)
			extras = new Bundle();

		extras.putString("SenderName", _syncObjectName);
		extras.putString("SyncPublication", _publication);
		extras.putString("SyncUrl", _url);
		
		Controller.get().getIntentSender().sendSyncIntent(eventType, eventCode, extras);
    }

	public String getConfigFileName()
	{
		return super.get_fileName();
	}
	
	
	
	public void setFriendlyName(String friendlyName)
	{
		_friendlyName = friendlyName;
		// The live controller is updated only when this name is the active one under the
		// device-name flag.
		if(!_useDeviceFriendlyName && _mosys != null) _mosys.setFriendlyName(friendlyName);
	}
	public void setFriendlyDeviceName(String friendlyName)
	{
		_friendlyDeviceName = friendlyName;
		if(_useDeviceFriendlyName && _mosys != null) _mosys.setFriendlyName(friendlyName);
	}
	
	public boolean Is_InitState() 
	{
		return _initState;
	}
	
	public boolean has_Sync_Error()
	{
		if (_mosys != null)
		{
			return _mosys.is_syncError();
		}
		else
		{
			return false;
		}
	}

	public boolean isMosysControllerRunning() 
	{
		return this.isControllerRunning;
	}
	
	public void setExtendedUrl(String url)
	{
		// Appends to the current URL, so calling it twice appends twice. A controller that is
		// already built keeps the old URL.
		_url += url;
	}
	
	public MosysController getController()
	{
		return _mosys;
	}
	
	public String getMosysURL()
	{
		return _url;
	}
	
	public boolean isInitialSyncNeeded()
	{
		boolean result = false;
		try
		{
			// With no controller this call fails inside the try block, so the method reports true.
			result = _mosys.isInitialSyncNeeded();
		}
		catch (Exception ex)
		{
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
			result = true;
		}
		return result;
	}
	
	/**
	 * Checks whether the database may have uncommitted contents.
	 */
	public boolean isDirty() 
	{
		boolean result = false;
		try
		{
			result = _mosys.isDirty();
		}
		catch (Exception ex)
		{
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
			result = true;
		}
		return result;
	}
	
	/**
	 * Checks whether the given table may have uncommitted contents.
	 */
	public boolean isDirty(String tableName)
	{
		boolean result = false;
		try
		{
			result = _mosys.isDirty(tableName);
		}
		catch (Exception ex)
		{
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
			result = true;
		}
		return result;
	}	

	/**
	 * Returns the names of all tables that may contain uncommitted changes.
	 */
	 public List<String> getDirtyTables() 
	 {
		 List<String> result = new ArrayList<String>();
		 try
		 {
			result = _mosys.getDirtyTables();
    	 }
		 catch (Exception ex)
		 {
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
			result = null;
		 }		 
		 
		 return result;
	 }
	 
	public boolean isMoreDataAvailable()
	{
		return _moreDataAvailable;
	}
	
	public void setMoreDataAvailable(boolean dataAvailable)
	{
		_moreDataAvailable = dataAvailable;
	}

	public void RegisterSyncInfo(IMosysSyncInfo iface)
	{
		// Registers directly on the controller when one exists; otherwise the observer is queued
		// until InitSubscription runs.
		if(_mosys != null)
		{
			_mosys.RegisterSyncInfo(iface);
		}
		else
		{
			if(_syncInfoObservers == null)
			{
				_syncInfoObservers = new ArrayList<IMosysSyncInfo>();
			}
			_syncInfoObservers.add(iface);
		}
	}
	
	public void DeregisterSyncInfo(IMosysSyncInfo iface)
	{
		if(_mosys != null)
		{
			_mosys.DeregisterSyncInfo(iface);
		}
		else
		{
			if(_syncInfoObservers != null)
			{
				if(_syncInfoObservers.contains(iface))
				{
					_syncInfoObservers.remove(iface);
				}
			}
		}
	}
	 
	public String GetSyncErrorCodeMessage()
	{
		String result = null;
		Resources res = Controller.get().getResources();
		// Maps the stored error code to a string resource. Codes 0 to 29 each have their own
		// string, codes 30 to 32 reuse the string for 29, and any other code gets the
		// unknown-error string.
		switch (get_syncErrorCode()) 
		{
			case 0: result =  res.getString(R.string.mosys_error_0);
			break;
			case 1: result =  res.getString(R.string.mosys_error_1);
			break;
			case 2: result =  res.getString(R.string.mosys_error_2);
			break;
			case 3: result =  res.getString(R.string.mosys_error_3);
			break;
			case 4: result =  res.getString(R.string.mosys_error_4);
			break;
			case 5: result =  res.getString(R.string.mosys_error_5);
			break;
			case 6: result =  res.getString(R.string.mosys_error_6);
			break;
			case 7: result =  res.getString(R.string.mosys_error_7);
			break;
			case 8: result =  res.getString(R.string.mosys_error_8);
			break;
			case 9: result =  res.getString(R.string.mosys_error_9);
			break;
			case 10: result =  res.getString(R.string.mosys_error_10);
			break;
			case 11: result =  res.getString(R.string.mosys_error_11);
			break;
			case 12: result =  res.getString(R.string.mosys_error_12);
			break;
			case 13: result =  res.getString(R.string.mosys_error_13);
			break;
			case 14: result =  res.getString(R.string.mosys_error_14);
			break;
			case 15: result =  res.getString(R.string.mosys_error_15);
			break;
			case 16: result =  res.getString(R.string.mosys_error_16);
			break;
			case 17: result =  res.getString(R.string.mosys_error_17);
			break;
			case 18: result =  res.getString(R.string.mosys_error_18);
			break;
			case 19: result =  res.getString(R.string.mosys_error_19);
			break;
			case 20: result =  res.getString(R.string.mosys_error_20);
			break;
			case 21: result =  res.getString(R.string.mosys_error_21);
			break;
			case 22: result =  res.getString(R.string.mosys_error_22);
			break;
			case 23: result =  res.getString(R.string.mosys_error_23);
			break;
			case 24: result =  res.getString(R.string.mosys_error_24);;
			break;
			case 25: result =  res.getString(R.string.mosys_error_25);
			break;
			case 26: result =  res.getString(R.string.mosys_error_26);
			break;
			case 27: result =  res.getString(R.string.mosys_error_27);
			break;
			case 28: result =  res.getString(R.string.mosys_error_28);
			break;
			case 29: result =  res.getString(R.string.mosys_error_29);
			break;
			case 30: result =  res.getString(R.string.mosys_error_29);
			break;
			case 31: result =  res.getString(R.string.mosys_error_29);
			break;
			case 32: result =  res.getString(R.string.mosys_error_29);
			break;
			default: result = res.getString(R.string.mosys_error_unknown);
				
		}
		return result;
	}

	@Override
	public void MosysSyncStarted()
	{
		SendSyncIntent(101, 19, null);
	}

	@Override
	public void MosysSyncAborted() {
		SendSyncIntent(101, 46, null);
	}

	@Override
	public void MosysNewData(Bundle extras)
	{
		SendSyncIntent(101, 6, extras);
	}

	@Override
	public void MosysNewConfig()
	{
		SendSyncIntent(101, 60, null);
	}
	
	@Override
	public void MosysProcessTableChanged(String table, MosysTypeOfChange typeOfChange, MosysProcessPhase processPhase, int countServer, int countClient)
	{
		if(table != null)
		{
			Bundle b = new Bundle();
			// The bundle is keyed by table name and holds the phase ordinal, the change-type
			// ordinal, the server count and the client count, in that order.
			b.putIntArray(table, new int[] { processPhase.ordinal(), typeOfChange.ordinal(), countServer, countClient });
			SendSyncIntent(101, 62, b);
		}
	}

	@Override
	public void MosysPrepareUploadDataStarted()
	{
		SendSyncIntent(101, 42, null);
	}

	@Override
	public void MosysPrepareUploadDataFinished()
	{
		SendSyncIntent(101, 43, null);
	}

	@Override
	public void MosysApplyDownloadDataStarted()
	{
		SendSyncIntent(101, 44, null);
		
	}

	@Override
	public void MosysApplyDownloadDataFinished()
	{
		SendSyncIntent(101, 45, null);
	}

	@Override
	public void MosysReInit()
	{
		SendSyncIntent(101, 50, null);
	}

	@Override
	public void MosysMoreData(ArrayList<MosysMoreDataInfo> moreDataInfos)
	{
		if(moreDataInfos != null) 
		{
			Bundle b = new Bundle();
			for(MosysMoreDataInfo mmdi : moreDataInfos)
			{
				// Per table the order is client count then server count, the reverse of the order
				// used in MosysProcessTableChanged. A null list sends no event.
				long[] val = new long[] {mmdi.getTableCountClient(), mmdi.getTableCountServer()};
				b.putLongArray(mmdi.getTableName(), val);
			}
			SendSyncIntent(101, 61, b);
		}
	}
	
    public void run() {

    	
    }

	/**
	 * These controller notifications are accepted but trigger no action.
	 */
	@Override
	public void MosysDownloadFinished() {
		
	}

	@Override
	public void MosysDownloadStarted() {
		
	}

	@Override
	public void MosysServerConnectionAccepted() {
		
	}

	@Override
	public void MosysStandby() {
		
	}

	@Override
	public void MosysUploadFinished() {
		
	}

	@Override
	public void MosysUploadStarted() {
		
	}
}
