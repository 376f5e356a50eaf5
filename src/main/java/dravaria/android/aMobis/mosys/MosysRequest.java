/*
 * Runs one synchronization session between a local database and a server that offers the start,
 * recover, getconfig, sync and synccompleted pages. The public DoRequest() runs the steps in
 * order: start with standby retries, optional recovery, a config fetch when needed, the sync
 * upload and download, a commit, then completion with statistics. Each step goes through the
 * private DoRequest overload. It writes an XML request to a cache file, posts it gzipped with
 * OkHttp, unzips the answer to another cache file and parses it. Along the way it updates shared
 * fields such as _status, _uid, _startdatetime, _set_cookie, _initialSync and _tableStatistics.
 * The cookie from each answer is sent with the next request, so the steps must run in order on one
 * instance, and all cache files are deleted when the session ends.
 */
package dravaria.android.aMobis.mosys;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Xml;

import dravaria.android.aMobis.db.DBException;
import dravaria.android.aMobis.db.MosysDB;
import dravaria.android.aMobis.db.mosys.SyncTable;
import dravaria.android.aMobis.dualClient.ApplicationLog;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.mosys.MosysCacheHelper.CacheFileType;
import dravaria.android.aMobis.util.FileHelper;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.UUIDHelper;
import dravaria.android.aMobis.util.VersionInfo;
import dravaria.android.aMobis.util.kXML.parser.KXmlParser;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;


public class MosysRequest {
	
	/**
	 * Request type codes passed to the private DoRequest; they choose which body the switch writes
	 * and whether the sync-only upload and apply handling runs.
	 */
	final private static int MOSYS_CONFIG=1;
	final private static int MOSYS_START=2;
	final private static int MOSYS_SYNC=3;
	final private static int MOSYS_COMPLET=4;
	private final static int MOSYS_ERROR=5;
	private final static int MOSYS_RECOVERY=6;
	
	private MosysReader _dr;
	private MosysCacheHelper _cacheHelper;

	/**
	 * Created lazily by the first initConnection call and reused for every later request of this
	 * instance.
	 */
	OkHttpClient _okHttpClient;
	
	private MosysDB _dba;
	private String _mosysServerUrl;
	/**
	 * Replaced only under _pubVarsSyncRoot, and read under the same lock when partition variables
	 * are written, so a swap cannot happen halfway through CheckPubVars.
	 */
	Hashtable<String, String> _pubVars; 
	/**
	 * Null until the client id is known: loaded in the constructor from the stored config, or
	 * taken from the first server status that carries an id other than -1 and then persisted.
	 */
	private Long _uid=null;
	private String _publication;
	/**
	 * Set once from the first sync-status that has both start times and sent in every later
	 * request; DoRequest() does not reset it between sessions.
	 */
	String _startdatetime;
	String _localstartdatetime;

	private String _friendlyName;
	/**
	 * Cleared at the start of each session and after each standby answer, replaced by the
	 * Set-Cookie header of any answer that has one, and sent back as Cookie by initConnection.
	 */
	private String _set_cookie;
	String _serverCulture;
	/**
	 * Rebuilt whenever an answer contains a tables element; the reader fills it, synccompleted
	 * uploads it, and it feeds the new-data broadcast.
	 */
	private Hashtable<String,MosysTableStatistic> _tableStatistics;
	
	/**
	 * Copied from a standby status by parseConfigResponse and used by the standby retry loop in
	 * DoRequest().
	 */
	private int _maxRetries;
	private int _minWaitTime;
	private int _maxWaitTime;
	
	private String _errorLogMessage;
	private String _errorLogAdditionalInfo;

	/**
	 * True while the next sync must be a full one; set by a config that needs re-init or by a
	 * dirty or initsync start answer, and cleared only when synccompleted returns OK.
	 */
	boolean _initialSync;
	boolean _lastSyncWasInital;
	boolean _appliyingDownload;
	boolean _newDataReceived;
	boolean hasValidConnection;
	int _moreDataRestartSyncSec;
	ArrayList<MosysMoreDataInfo> _moreDataTables;
	
	public String _status;

	private Map<String, ArrayList<String>> _reInitColumns;
	
	private ArrayList<String> _reInitTables;
	
	/**
	 * When non-empty, writeSync uploads only tables whose names match an entry, ignoring case; a
	 * config fetch clears it.
	 */
	public ArrayList<String> _partialSyncTables;
	
	public ICallBackMosys _caller;
	
	private boolean _isDbGuidAsString = false;
	
	Object _pubVarsSyncRoot = new Object();
	
	/**
	 * When false, rows of upload-only tables are deleted after a sync that returned OK and had
	 * rows or tombstones.
	 */
	private boolean _keepUploadOnlyData = false;

	private static String TAG = "mobis_MosysRequest";

	public static final MediaType MEDIA_TYPE_MOSYS = MediaType.parse("application/mobis-gzip");

	String _encoding;
	
	int _serverProtocolVersion;

	/**
	 * Holds the OkHttp call only while a request is being sent; it is set to null before building
	 * the call and again in the finally block.
	 */
	Call CurrentHttpConnection;

	public MosysReader getMosysReader()
	{
		return _dr;
	}
	
	/**
	 * Trims the URL and drops one trailing slash so the endpoint paths, which start with a slash,
	 * join cleanly: "srv/" becomes "srv", giving "srv/sync.aspx". The cache helper is named after
	 * the base name of the database file.
	 */
	public MosysRequest(MosysDB db, String MosysUrl, String dbName, String dbId, String publication, String friendlyName, Hashtable<String, String> pubVars, boolean dbIdAsGuid, boolean keepUploadOnlyData) {
		_dba=db;
		_mosysServerUrl=MosysUrl;
		_mosysServerUrl=_mosysServerUrl.trim();
		//Remove an additional slash
		if (_mosysServerUrl.endsWith("/"))
		    _mosysServerUrl=_mosysServerUrl.substring(0, _mosysServerUrl.length() - 1);
		_publication=publication;
		_friendlyName=friendlyName;
		
		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "MOSYS INIT WITH FRIENDLY NAME: " + _friendlyName, TAG);
		set_pubVars(pubVars);
		
		// May return null when no client id has been stored for this publication;
		// parseConfigResponse then adopts the server's id.
		_uid = _dba.readConfigFile(_publication);

		_initialSync=false; 
		_lastSyncWasInital=false;
		_appliyingDownload=false;
		_isDbGuidAsString = dbIdAsGuid;
		_keepUploadOnlyData = keepUploadOnlyData;

		_dr = new MosysReader(publication, _dba, _isDbGuidAsString);
		
		_cacheHelper = new MosysCacheHelper(FileHelper.getBaseName(db.getDbHandler().getDatabaseName()));
	}

	public void set_pubVars(Hashtable<String, String> _pubVars) 
	{
		synchronized (_pubVarsSyncRoot) 
		{
			this._pubVars = _pubVars;
		}
	}

	/**
	 * Maps a missing id to -1, the same value the server status uses for "no id".
	 */
	public long getUid() 
	{ 
		if(_uid == null)
			return -1;
		else
			return _uid;
	}

	public void setFriendlyName(String friendlyName)
	{
		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "MOSYS FRIENDLY NAME SET TO: " + friendlyName, TAG);
		this._friendlyName = friendlyName;
	}
	
	public void DoRequest() throws IOException, MosysException, DBException, Exception {

		try
		{
    		// Reset to 1 each session; the start answer's sync-status replaces it with the
    		// server's protocol version before getconfig runs.
    		_serverProtocolVersion = 1;
    		
    		int retries=0;
    		_lastSyncWasInital=false;
    		String getConfigUrl=_mosysServerUrl + "/getconfig.aspx";
    		String syncUrl=_mosysServerUrl + "/sync.aspx";
    		String syncCompletedUrl=_mosysServerUrl + "/synccompleted.aspx";
    		String startUrl=_mosysServerUrl + "/start.aspx";
    		String errorReportUrl=_mosysServerUrl + "/recover.aspx";
    
    		_errorLogMessage = null;
    		_errorLogAdditionalInfo = null;
    		_set_cookie=null;
    		_reInitTables = null;
    		_reInitColumns = null;
    		_appliyingDownload = false;
    		// Stays at the error status until a request returns a real one.
    		_status = MosysController.SYNCSTATUS_ERROR;
    		_newDataReceived = false;
    		hasValidConnection = false;
    		
    		_dba.ResetAlterCmds();
    		
    		boolean keepOn=true;
    
    		Random rand=new Random();
    		int waitTime;
    		
    		// MosysWriter._caller is static, so the callback set here is shared through the class,
    		// while the reader gets it per instance.
    		MosysWriter._caller = _caller;
    		_dr._caller = _caller;
    
    		if (_caller!=null)
    			_caller.MosysSyncMessage("start.aspx");
    		
    		// Repeats start.aspx while the server answers standby. Once the number of standby
    		// answers exceeds _maxRetries, it throws MOSYS_SERVER_BUSY; with _maxRetries 3, the
    		// fourth standby throws.
    		while (keepOn)
    		{
    			_status=DoRequest(startUrl, _set_cookie, MOSYS_START);
    			
    			if (!_status.equals(MosysController.SYNCSTATUS_STANDBY))
    				keepOn=false;
    			else if (_status.equals(MosysController.SYNCSTATUS_STANDBY))
    			{
    				retries++;
    				if (retries>_maxRetries)
    				{
    					throw new MosysException("MOSYS_SERVER_BUSY, retries: " + _maxRetries + "; wait time: " + _minWaitTime + "-" + _maxWaitTime + " sec", MosysException.MosysErrorType.MOSYS_SERVER_BUSY);
    				}
    				// The next start is sent without a cookie.
    				_set_cookie=null;
    				
    				// Waits only with valid bounds, otherwise it retries at once. Draws from 0 to
    				// _maxWaitTime-1 until the value reaches _minWaitTime: with min 5 and max 20
    				// the wait is 5 to 19 seconds; with min 0 it is 0.
    				if ((_maxWaitTime>0) && (_maxWaitTime > _minWaitTime))
    				{
    					waitTime=0;
    					while(waitTime<_minWaitTime)
    					{
    						waitTime=rand.nextInt(_maxWaitTime);
    					}
    					
    					if (_caller!=null)
    					{
    						_caller.MosysStandby();
    						_caller.MosysSyncMessage("Too many connections - standby for " + waitTime + " seconds..." );
       					}
    					Thread.sleep(waitTime*1000);
    				}
    	
    			}
    			
    		}
    
    		Controller.get().getIntentSender().sendMobisServiceIntent(10, null);
    		if (_caller!=null)
    			_caller.MosysServerConnectionAccepted();
    			
    		if (_caller!=null)
    			_caller.MosysSyncMessage("start.aspx completed");
    		
    		
    		// A recovery answer leads to a post to recover.aspx, and that answer's status replaces
    		// _status.
    		if (_status.equals(MosysController.SYNCSTATUS_RECOVERY))
    		{
    			_status=DoRequest(errorReportUrl, _set_cookie, MOSYS_RECOVERY);
    		}
    
    		// The condition reduces to: the status is INITSYNC or DIRTY and no full sync is
    		// already pending.
    		boolean doRecovery = false;
    		if (((_status.equals(MosysController.SYNCSTATUS_INITSYNC)) || (_status.equals(MosysController.SYNCSTATUS_DIRTY)))
    				&& (((_status.equals(MosysController.SYNCSTATUS_DIRTY)&&(!_initialSync))
    						||(_status.equals(MosysController.SYNCSTATUS_INITSYNC))&&(!_initialSync))))
    			doRecovery = true;
    
    		if ((_status.equals(MosysController.SYNCSTATUS_GETCONFIG)) || (_initialSync) || (doRecovery))
    		{
    			 if(_partialSyncTables != null)
    				 _partialSyncTables = null;
    			boolean reinitFired = false;
    			
    			if ((_initialSync ) || (doRecovery))
    			{
    				if (_caller!=null)
    					_caller.MosysReInit();
    				reinitFired=true;
    			}
    			
    			// Unless a full sync is already pending, first posts a sync-type request to
    			// recover.aspx, which uploads pending local changes but skips the apply callbacks.
    			// Server errors there are only logged; any other failure becomes
    			// MOSYS_RECOVERY_ERROR.
    			if ((_initialSync)==false)
    			{
    				try{
    					synchronized(this){
    						DoRequest(errorReportUrl, _set_cookie, MosysRequest.MOSYS_SYNC, true);
    					}
    				} catch (Exception ex) {
    					if(ex instanceof MosysException && MosysException.MosysErrorType.MOSYS_SERVER_ERROR == ((MosysException)ex).getMosysId()){
    						Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, "Error while Recovery before reinit - ignore error and keep on going: " + ex.toString(), StringHelpers.StacktraceToString(ex));
    					}else{
    						throw new MosysException(ex.toString(),
    								MosysException.MosysErrorType.MOSYS_RECOVERY_ERROR);
    					}
    				}
    
    				_initialSync=doRecovery;
    			}
    							
    			// getconfig can set _initialSync through ReInitNeeded; when it does and
    			// MosysReInit was not fired above, the check below fires it.
    			_status=DoRequest(getConfigUrl, _set_cookie, MosysRequest.MOSYS_CONFIG);
    		
    			//Re-Init if no config was delivered earlier!
    			if(_initialSync && !reinitFired){
    				if (_caller!=null)
    					_caller.MosysReInit();
    			}
    		}
    
    	
    
    		if (_caller!=null)
    			_caller.MosysSyncMessage("sync.aspx");
    		
    		_status=DoRequest(syncUrl, _set_cookie, MOSYS_SYNC);
    		
    		if (_caller!=null)
    			_caller.MosysSyncMessage("sync.aspx completed");
    		
    		//End transaction here, before synccompleted.aspx is called
    		_dba.endTransaction(true);
    
    		if (_caller!=null)
    			_caller.MosysSyncMessage("Commit transaction...");
    	
    		_dba.cleanUpBackup();
    
    		_dba.startTransaction();
    		
    		if (_caller!=null)
    			_caller.MosysSyncMessage("synccompleted.aspx");
    		
    		_status=DoRequest(syncCompletedUrl, _set_cookie, MOSYS_COMPLET);
    		
    		if (_caller!=null)
    			_caller.MosysSyncMessage("synccompleted.aspx completed");
    		
    		// Because _initialSync is cleared only on an OK completion, a failed completion makes
    		// the next session repeat the full sync.
    		_lastSyncWasInital=_initialSync;
    		if (_status.equals(MosysController.SYNCSTATUS_OK))
    		{
    			_initialSync=false;
    		}
    		
    		// _newDataReceived is set only where _tableStatistics was just rebuilt, so the
    		// broadcast always has statistics to read.
    		if (_newDataReceived)
    			generateBroadcastNotification();
		}
		finally
		{
	        //delete all cached request/response files
	        _cacheHelper.deleteAllFiles();
		}
	
	}
	
	/**Returns the publication variables used by the publication's conditions;
	* throws a MosysException if any of them is missing.
	*/
	protected Hashtable<String, String> CheckPubVars() throws MosysException {
		// Only variables named in conditions are returned. With conditions [A] and _pubVars {A:1,
		// B:2} the result is {A:1}; with null _pubVars and no conditions it is an empty map.
		Hashtable<String, String> publicationVariables = new Hashtable<String, String>();
		ArrayList<String> conditionVars = _dba.getConditionVars();
		
		if(_pubVars != null)
		{
			// contains all keys from the where clause?
			for (String string : conditionVars)
			{
				if(!_pubVars.containsKey(string))
				{
					//a key of pub vars is missing
					throw new MosysException("Publication Variable missing.", MosysException.MosysErrorType.MOSYS_PUBLICATION_VARIABLE_MISSING);
				}
			}
			
			// now add only the vars used from the where clause of the publication
			for (String variable : _pubVars.keySet())
			{
				if(conditionVars.contains(variable))
					publicationVariables.put(variable, _pubVars.get(variable));
			}
			
		}
		else
		{
			if(conditionVars.size() > 0)
				throw new MosysException("Publication Variable missing.", MosysException.MosysErrorType.MOSYS_PUBLICATION_VARIABLE_MISSING);
		}
		
		return publicationVariables;
	}

	/**
	 * Runs a normal step, not the recovery before re-init.
	 */
	private String DoRequest(String URL, String cookie, int reqType) throws IOException, MosysException, DBException, Exception  {
		return DoRequest(URL, cookie, reqType, false);		
	}

	/**
	 * Serializes the request for reqType to the request cache file, posts it, caches and parses
	 * the answer, and applies acknowledged rows after a successful sync. Returns the status of the
	 * last sync-status element in the answer; a config answer yields no status.
	 */
	private String DoRequest(String URL, String cookie, int reqType, boolean isRecoveryBeforeReinit) 
			throws IOException, MosysException, DBException, Exception 
	{


		HashMap<String, Vector<MosysSyncItem>>  tableData = null;
	
		MosysDeleteList deleteList;
		MosysStatus mStatus;
		
		String returnVal=null;
		
		XmlSerializer serializer;
		serializer=Xml.newSerializer();
		
		// new Okhttp client
		Request request = initConnection(URL);
		CurrentHttpConnection = null;	//remove reference on HTTP Connection
		try
		{
			tableData = new HashMap<String, Vector<MosysSyncItem>>();
			
			if (reqType == MOSYS_SYNC)
			{
				if (_caller!=null)
					_caller.MosysPrepareUploadDataStarted();
			}
			

			// Removes the previous request so the new body is written to an empty file.
			_cacheHelper.deleteFile(CacheFileType.Request);
			boolean isConfigRequest = false;
			FileOutputStream fileOutputStream = null;
			try
			{
				fileOutputStream = _cacheHelper.getFileOutput(CacheFileType.Request);
				serializer.setOutput(fileOutputStream, "utf-8");
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "HTTP OK - REQUEST: " + reqType, TAG);
		          	        		
				MosysWriter.WriteStart(serializer);
		         		
				switch (reqType)
				{
				case MOSYS_START:
					MosysWriter.WriteSyncStatus(serializer, _initialSync?MosysController.SYNCSTATUS_INITSYNC:MosysController.SYNCSTATUS_OK,"","",_publication, _uid, _startdatetime, _friendlyName);
		        	   break;
		
				case MOSYS_CONFIG:
					MosysWriter.WriteSyncStatus(serializer, MosysController.SYNCSTATUS_OK,"","",_publication, _uid, _startdatetime, _friendlyName);
					isConfigRequest = true;
				    break;
		        		
				case MOSYS_SYNC:
					MosysWriter.WriteSyncStatus(serializer, _initialSync?MosysController.SYNCSTATUS_INITSYNC:MosysController.SYNCSTATUS_OK,"","", _publication, _uid, _startdatetime, _friendlyName);
					// Partition variables are written only when variables are set and the database
					// uses a partition key; CheckPubVars throws if a condition variable is
					// missing.
					synchronized(_pubVarsSyncRoot){
						if(_pubVars!=null &&_dba.isParkeyUsed())
						    MosysWriter.WritePartitionVars(serializer, CheckPubVars());//also throws an exception if variables are missing
					}
				    // Sends the re-init lists from the last config result and the partial table
				    // list, then the table data; writeSync returns the written rows, which are
				    // later marked as synced.
				    MosysWriter.WriteReInitColumnDataStructure(serializer, _reInitColumns);
				    MosysWriter.WriteReInitTableStructure(serializer, _reInitTables);
				    MosysWriter.WritePartialSyncStructure(serializer,_partialSyncTables);
					tableData = writeSync(serializer);
		        	    break;
		        		
				case MOSYS_COMPLET:
					MosysWriter.WriteSyncStatus(serializer, MosysController.SYNCSTATUS_OK,"","", _publication, _uid, _startdatetime, _friendlyName);
					MosysWriter.WriteStatistics(serializer, _tableStatistics);
					break;
		        		
				case MOSYS_ERROR:
					MosysWriter.WriteSyncStatus(serializer, MosysController.SYNCSTATUS_ERROR, _errorLogMessage, _errorLogAdditionalInfo, _publication, _uid, _startdatetime, _friendlyName);
					break;
				case MOSYS_RECOVERY:
					MosysWriter.WriteSyncStatus(serializer, MosysController.SYNCSTATUS_OK,"","", _publication, _uid, _startdatetime, _friendlyName);
					synchronized(_pubVarsSyncRoot){
						if(_pubVars!=null &&_dba.isParkeyUsed())
						    MosysWriter.WritePartitionVars(serializer, CheckPubVars());//also throws an exception if variables are missing
					}
					break;
				}
		        	
				MosysWriter.WriteEnd(serializer);
		        		
				serializer.flush();
				
			}
			finally{
				if(fileOutputStream != null)
					fileOutputStream.close();
			}

			// When a transaction is open, no full sync is pending and this is not a config
			// request, it is committed before the network round trip and a new one is opened
			// before parsing. Otherwise the transaction stays open across the request.
			boolean rtaModified=false;
			if((_dba.isInTransaction()) && (!_initialSync) && (reqType!=MOSYS_CONFIG)){
				_dba.endTransaction(true);
				rtaModified=true;
			}
			
			
			if (reqType==MOSYS_SYNC)
			{
				if (_caller!=null)
					_caller.MosysPrepareUploadDataFinished();
			}
				

			if (_caller!=null)
				_caller.MosysUploadStarted();
			
			// okhttp request execute
			CurrentHttpConnection = _okHttpClient.newCall(request); 
			Response response = CurrentHttpConnection.execute();
			// Any non-success HTTP code closes the response and throws an IOException, which the
			// public DoRequest passes to its caller.
			if(!response.isSuccessful()) { response.close(); throw new IOException("Unexpected code " + response); }

	        if (_caller!=null){
	        	_caller.MosysUploadFinished();
	        	_caller.MosysDownloadStarted();
	        }

    		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "CLIENT READY!", TAG);
			
    		KXmlParser parser = new KXmlParser();
    		deleteList = new MosysDeleteList();
    		
    		String status=null;
    		InputStream responseStream = null;
    		GZIPInputStream gzipInputStream = null;
			FileInputStream fileStream = null;
			// Config answers and other answers use separate cache files, so a config answer is
			// kept apart from sync answers.
			CacheFileType dataType = isConfigRequest ? CacheFileType.Config : CacheFileType.Response;
    		
			try
			{
			responseStream = response.body().byteStream();
			gzipInputStream = new GZIPInputStream(responseStream);
    		
			// store the unzipped answer in the cache file before parsing it
			_cacheHelper.deleteFile(dataType);
			FileOutputStream cacheOutputStream = null;
			try
			{
			cacheOutputStream = _cacheHelper.getFileOutput(dataType);
			byte [] buffer = new byte[1024];
			int len;
			// read returns -1 only at the end of the stream, so a read of 0 bytes just loops
			// again.
			while ((len = gzipInputStream.read(buffer,0, buffer.length))>=0) {
				cacheOutputStream.write(buffer,0, len);
			}
			cacheOutputStream.flush();
			}
			finally{
				if(cacheOutputStream != null)
					cacheOutputStream.close();
				gzipInputStream.close();
				gzipInputStream = null;
			}

			if (_caller!=null)
				_caller.MosysDownloadFinished();

			if (reqType==MOSYS_SYNC && !isRecoveryBeforeReinit)
			{
				_appliyingDownload = true;
				if (_caller!=null)
					_caller.MosysApplyDownloadDataStarted();
			}

			if(rtaModified)
				_dba.startTransaction();

			fileStream = _cacheHelper.getFileInput(dataType);
			
    			parser.setInput(fileStream, null); 
				parser.toNextTag();
				
				// A root element of mobis-sync-config means a config answer: the reader applies
				// it, its re-init lists are kept for the next sync request, re-init switches to a
				// full sync, and the rest of the document is drained.
				if((parser.getEventType()==XmlPullParser.START_TAG) && (parser.getName().equals("mobis-sync-config"))){
					if(_caller!=null) _caller.MosysNewConfig();
					if (_caller!=null)
						_caller.MosysSyncMessage("Start configuration...");
					MosysReader.ReadConfigResult result = _dr.ReadConfig(parser,_uid, _initialSync, _serverProtocolVersion);
					_reInitTables = result.ReInitTables;
					_reInitColumns=result.ReInitColumns;
    				if(result.ReInitNeeded)
    					_initialSync=true;
					
	    			while(parser.next() != XmlPullParser.END_DOCUMENT);
				}
				else
				{
				boolean closedDownloadStream = false;
				int eventType;
    			// Walks the top-level elements of a sync answer. A tables element hands the cache
    			// file by name to ReadSyncDataSAX, which reads it again. That closes this stream
    			// and ends the loop, so elements after tables are not seen here.
    			do{
	   				eventType = parser.toNextTag();
    					
					if ((parser.getEventType()==XmlPullParser.START_TAG) && (parser.getName().equals("server-version")))
					{
						VersionInfo serverVersion = _dr.ReadServerVersion(parser);
						Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, String.format("Mosys Server Version: %s",serverVersion), TAG);
					}

					if ((parser.getEventType()==XmlPullParser.START_TAG) && (parser.getName().equals("sync-status")))
	    			{
						mStatus=_dr.ReadSyncStatus(parser);
	    				
						// Only the start answer logs the history id and sets the protocol version;
						// errors while doing so are logged and not thrown.
						if(reqType==MosysRequest.MOSYS_START){
		    				try {
								long hId = mStatus.getStat_hid();
		    					String url = String.format("[MosysSync] Pub=%s; HistoryId=%d; (%s/historyinfo.aspx?pub=%s&hid=%d)",
		    							_publication, hId, this._mosysServerUrl, _publication, hId);
		    					Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Info, TAG, url, "MosysRequest.DoRequest(...)");
								_serverProtocolVersion = mStatus.getProtocol();
								Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, String.format("Mosys Server Protocol Version: %s",_serverProtocolVersion), TAG);
							} catch (Exception e1) {
								Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e1.toString(), StringHelpers.StacktraceToString(e1));
							}
						}
		    			
		    			// Validates the status and may throw; see parseConfigResponse.
		    			status=parseConfigResponse(mStatus);
					}
					else if(parser.getEventType()==XmlPullParser.START_TAG && parser.getName().equals("tables")){
						// A new statistics map for each tables element, filled by the reader
						// together with deleteList and tableData.
						_tableStatistics = new Hashtable<String,MosysTableStatistic>();
						if(fileStream != null){
  							fileStream.close();
							fileStream = null;
							closedDownloadStream=true;
						}
							
						MosysReader.ReadSyncDataResult result = _dr.ReadSyncDataSAX(_cacheHelper.getFileName(dataType), _tableStatistics, _initialSync, deleteList, tableData);
						_newDataReceived = result.HasMosysDataUpdates;
						_moreDataTables = result.MoreDataTables;
						_moreDataRestartSyncSec = result.RestartSyncSec;
					}
					else if(eventType == XmlPullParser.END_TAG && parser.getName().equals("mobis-sync"))
					{
						while((eventType = parser.next()) != XmlPullParser.END_DOCUMENT);
					}
					else
					{
						// skip to the end of the current element
						while((eventType = parser.next()) != XmlPullParser.END_TAG);
					}
    			}while(eventType != XmlPullParser.END_DOCUMENT && !closedDownloadStream);
				}
			}
			catch (XmlPullParserException e){
				// Parse errors from either parser type become MOSYS_DATA_SYNC_ERROR; I/O errors
				// are logged and become MOSYS_UNDEFINED_ERROR.
				throw new MosysException("Error Parsing Server Answer: " + e.getMessage(), MosysException.MosysErrorType.MOSYS_DATA_SYNC_ERROR);
			}
			catch (dravaria.android.aMobis.util.kXML.parser.XmlPullParserException e){
				throw new MosysException("Error Parsing Server Answer (kXMLParser): " + e.getMessage(), MosysException.MosysErrorType.MOSYS_DATA_SYNC_ERROR);
			}
			catch (IOException e){
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, e.toString(), StringHelpers.StacktraceToString(e));
				throw new MosysException("Error Parsing Server Answer: " + e.toString(), e, MosysException.MosysErrorType.MOSYS_UNDEFINED_ERROR);
			}
			finally{
				if(fileStream != null)
					fileStream.close();
	
				if(gzipInputStream != null)
					gzipInputStream.close();
			}
    		// Set only after an answer was fully downloaded and parsed.
    		hasValidConnection=true;
    		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "CLIENT FINISHED PROCESSING SERVER ANSWER!", TAG);
    		
    		// After an OK sync, tombstones are applied first under the pseudo-table
    		// "__mosysTombstone". Then the rows in tableData are handled, upload-only tables are
    		// emptied, and every table touched is flagged clean.
    		if (reqType==MOSYS_SYNC  && status.equals(MosysController.SYNCSTATUS_OK))
    		{    				
    			if ((tableData.size()>0)||(deleteList.size()>0))
       			{
    				if (deleteList.size()>0)
    				{       				
    					if (_caller!=null)
    						_caller.MosysSyncMessage("Empty tombstone...");
   					
       					HashMap<String, Vector<MosysSyncItem>>  tombstoneList = new HashMap<String, Vector<MosysSyncItem>> ();
       					tombstoneList.put("__mosysTombstone", deleteList.getDeletesGuidList());
       					_dba.sync_DeleteUpdateSyncedRows(tombstoneList, deleteList);
       					
    				}
    				
    				if (tableData.size()>0)
       				{
       					_dba.sync_DeleteUpdateSyncedRows(tableData, deleteList);
       					
       					Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "CLIENT updated/deleted SYNC ROWS!", TAG);
       				}
    				
    				//clean up UPLOAD ONLY DATA
					if(!_keepUploadOnlyData){
    					List<String> tables = _dba.getUploadOnlyTables();
    					if(tables!=null && tables.size()>0){
    						for(String table: tables){
    							_dba.deleteSynced(table);
    						}
    					}
    				}
    				
    				
    				// Keys are upper-cased so that two names differing only in case, such as
    				// "Orders" and "ORDERS", are unflagged once, using the first spelling seen.
    				HashMap<String, String> tablesToBeUnflagged = new HashMap<String,String>();
    				if (tableData != null) {	    		   
	    			    for (String tableName : tableData.keySet()) {
	    				tablesToBeUnflagged.put(tableName.toUpperCase(), tableName);
	    			    }
    				}
    				//also add deletes
    				if(deleteList.size()>0){
    					for (String tableName : deleteList.getTables()) {
    						if(!tablesToBeUnflagged.containsKey(tableName.toUpperCase()))
    							tablesToBeUnflagged.put(tableName.toUpperCase(), tableName);
    					}
    				}
    				
    				if(tablesToBeUnflagged.size()>0){
    					Collection<String> tableNames = tablesToBeUnflagged.values();
	
    					for (String tbl : tableNames) {
    						if (tbl.equals("__mosysTombstone"))	// skip the tombstone table
    							continue;
	    	
    						// A failed reset of the dirty flag is only logged as a warning and
    						// does not stop the sync.
    						if (!_dba.updateTableDirty(tbl, false)) {
    							Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG,"Could not update flag dirty: "+tbl+" (One or more rows have been inserted/deleted)", TAG);
    						} else{ 
    							Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "Updated dirty: "+tbl, TAG);
    						}
       					}
   				}
   				
       			
       		}
   		
    	}//if reqtype == 3
		
    	// Ends the apply phase only for a normal sync, matching the start callback, which the
    	// recovery request before re-init also skips.
    	if (reqType==MOSYS_SYNC  && !isRecoveryBeforeReinit)
    	{    				

   			_appliyingDownload = false;
          	if (_caller!=null)
        		_caller.MosysApplyDownloadDataFinished();
        	
    	}//if reqtype == 3

		// Without a Set-Cookie header the previous cookie stays and is sent again with the next
		// step.
		if(response.header("Set-Cookie") != null)
			_set_cookie = response.header("Set-Cookie");
    	
    	returnVal=status;
		}
		finally{
			// Runs on success and on any exception, so the apply flag and the call reference never
			// outlive the request.
			_appliyingDownload = false;
			CurrentHttpConnection=null;
		}
    	return returnVal;
	}
	
	/**
	 * Builds a POST to URL with a body that streams the cached request file through gzip into the
	 * connection, so the body is produced when the call runs. It adds a Connection: Close header,
	 * a bearer token when the controller has one, the agent and device headers, and the session
	 * cookie if one is held.
	 */
	private Request initConnection(String URL) throws IOException {
		
		// okhttp new request create
		URL url = new URL(URL);

		if(_okHttpClient == null)
			_okHttpClient = Controller.get().CreateOkHttpClient(
					30, 300, 300); 


		//Create a request body that reads directly from the cached request file to avoid memory issues
		RequestBody requestBody = new RequestBody(){

			@Override
			public MediaType contentType() {
				return MEDIA_TYPE_MOSYS;
			}

			@Override
			public void writeTo(final BufferedSink sink) throws IOException {
				FileInputStream inputStream = null;
				GZIPOutputStream gzipStream = null;
				try
				{
					// Closing the gzip stream writes the gzip trailer and closes the sink's
					// stream; without it the server would get a truncated body.
					gzipStream = new GZIPOutputStream(sink.outputStream());
					inputStream = _cacheHelper.getFileInput(CacheFileType.Request);
					byte [] buffer = new byte[1024];
					int len;
					while ((len = inputStream.read(buffer,0, buffer.length))>=0) {
						gzipStream.write(buffer,0, len);
					}
					gzipStream.flush();
			   }
			   finally{
				   if(inputStream != null)
					   inputStream.close();
				   if(gzipStream != null)
					   gzipStream.close();
			   }
			}
		};

	    Request.Builder builder = new Request.Builder()
          .url(url)
          .header("Connection", "Close");

		String oAuthToken = Controller.get().getOauthToken();
		if(oAuthToken != null)
		{
			builder.header("Authorization", "Bearer " + oAuthToken);
		}

	    builder.addHeader("User-Agent", "Dravaria-MobIS")
	    .addHeader("Dravaria-MobIS", "device=" + Controller.get().device_GetGuid())
	    .post(requestBody);
	    
	    if(_set_cookie != null)
	    {
	    	builder.header("Cookie", _set_cookie);
	    }
          
		Request request = builder.build();
		
		return request;
	}

	
	/**
	 * Under the lock on this, which the recovery call also takes, collects the tables that have
	 * tombstones or are dirty, limited by _partialSyncTables. It then sorts them by
	 * getTablesInRightOrder ignoring case: with order [A, B, C] and tables [c, x], the result is
	 * [c, x], with x appended and a warning logged.
	 */
	private HashMap<String, Vector<MosysSyncItem>> writeSync(XmlSerializer serializer ) throws IOException, MosysException{

		boolean shouldBeSynced=false;
		
		ArrayList<String> guidDataAsByteArray;
		Cursor deleteItems;
		ArrayList<SyncTable> tables=new ArrayList<SyncTable>();
		SyncTable table;		
		Cursor toBeSynced;
		long start = Controller.get().clock_getCurrentTimeMillis();

		synchronized(this){
			toBeSynced = _dba.getTablesWhichShouldBeSynced();
			try
			{
				while(toBeSynced.moveToNext())
				{
					shouldBeSynced=false;

					// Each row of the cursor describes one table by name, column list and column
					// types.
					table = new SyncTable(toBeSynced.getString(toBeSynced.getColumnIndex("__mosysTableName"))
							, toBeSynced.getString(toBeSynced.getColumnIndex("__mosysColumns"))
							, toBeSynced.getString(toBeSynced.getColumnIndex("__mosysColumnTypes")));

					// should table be synced?
					if(_partialSyncTables != null && _partialSyncTables.size() > 0)
					{
						shouldBeSynced = true;
						
						for(String tblName : _partialSyncTables)
						{
							if(table.getTableName().equalsIgnoreCase(tblName)){
								shouldBeSynced = false;
								break;
							}
						}
					}
					if(shouldBeSynced)
						continue;
					
					deleteItems=_dba.getTombstoneDataForTable(table.getTableName());

					try
					{
						if(deleteItems.getCount()>0)
						{
							guidDataAsByteArray=new ArrayList<String>();
	
							while(deleteItems.moveToNext())
							{
								// Each tombstone GUID blob is converted to a string for the delete
								// list.
								guidDataAsByteArray.add(UUIDHelper.ByteArrayToString(deleteItems.getBlob(deleteItems.getColumnIndex("__mosysGUID"))));
							}
	
							table.setDeleteData(guidDataAsByteArray);
							shouldBeSynced=true;							
						}
					}
					finally{
						if(deleteItems != null)
							deleteItems.close();
					}
	
					if(_dba.isDirty(table.getTableName()))
						shouldBeSynced=true;
					
					if(shouldBeSynced)
						tables.add(table);
	
				}
			}
			finally{
				if(toBeSynced != null)
					toBeSynced.close();
			}
			long end = Controller.get().clock_getCurrentTimeMillis();
			long time = end - start;
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "TIME TO LOAD SYNC DATA: " + time + " ms", TAG);
		}

		ArrayList<String> tableNames=_dba.getTablesInRightOrder(_publication);
		ArrayList<SyncTable> tablesNew=new ArrayList<SyncTable>();
		
		for(String s : tableNames)
		{
			for(SyncTable t:tables)
			{
				if(s.toUpperCase().equals(t.getTableName().toUpperCase()))
				{
					tablesNew.add(t);
					break;
				}
			}
		}
		boolean tableFound;

		// Counts differ only when some collected table is absent from the ordered list; each such
		// table is appended in its collected order.
		if(tables.size()!=tablesNew.size())
		{
			for(SyncTable t1 : tables)
			{
				tableFound=false;
				
				for(SyncTable t2 : tablesNew)
				{
					if(t1.getTableName().toUpperCase().equals(t2.getTableName().toUpperCase()))
					{
						tableFound=true;
						break;
					}
				}
				
				if(tableFound==false)
				{
					Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, "table [" + t1.getTableName() +"] not found in ordered table list. Add it at the end.", "MosysRequest.writeSync()");					
					tablesNew.add(t1);
				}
			}
		}

		tables=tablesNew;
		
		return MosysWriter.WriteTables(_dba, serializer, tables, _serverCulture, _isDbGuidAsString);
	}
	
	/**
	 * Checks the server status in a fixed order and throws a typed MosysException at the first
	 * failure. The order is: no status, server error, client id mismatch, publication mismatch,
	 * missing start times, missing culture. On success it adopts the id, start times, culture and
	 * standby limits and returns the status string.
	 */
	private String parseConfigResponse(MosysStatus status) 
			 throws MosysException
	{	  
		if (status==null)
		{
			throw new MosysException("NO DATA READ FROM SERVER!", MosysException.MosysErrorType.MOSYS_DATA_SYNC_ERROR );
		}
		
		if (status.getStat_status().equals(MosysController.SYNCSTATUS_ERROR))
		{
		    // An error message containing "mosys authentication failed", in any case, becomes
		    // MOSYS_AUTH_ERROR; any other server error becomes MOSYS_SERVER_ERROR.
		    if(status.getStat_errorMsg() != null && status.getStat_errorMsg().toLowerCase().contains("mosys authentication failed"))
		    {
		        throw new MosysException("MOSYS_SERVER_ERROR: " + status.getStat_errorMsg(), MosysException.MosysErrorType.MOSYS_AUTH_ERROR);
		    }	 
		    else
		    {
		        throw new MosysException("MOSYS_SERVER_ERROR: " + status.getStat_errorMsg(), MosysException.MosysErrorType.MOSYS_SERVER_ERROR);
		    }
		}

		// With no id yet and a server id of 42, 42 is stored and persisted, and the check below
		// passes. With a server id of -1 the id stays null and the check is skipped.
		if ((_uid==null)&&(status.getStat_uid()!=-1))
		{
			_uid=status.getStat_uid();
			_dba.writeConfigFile(_publication, _uid);	
		}
		
		if ((_uid!=null)&&(_uid!=status.getStat_uid()))
		{
			throw new MosysException("MOSYS_CLIENT_ID_MISMATCH: (server UID = " + status.getStat_uid() + "; client UID=" + _uid, MosysException.MosysErrorType.MOSYS_CLIENT_ID_MISMATCH );
		}
		
		if (!_publication.equals(status.getStat_publicationName()))
		{
			throw new MosysException("MOSYS_PUBLICATION_NAME_MISMATCH: " + status.getStat_publicationName(), MosysException.MosysErrorType.MOSYS_PUBLICATION_NAME_MISMATCH );
		}
		
		// Start times are taken only once, and both must be present; later statuses do not replace
		// them.
		if (_startdatetime==null) 
		{
			if ((status.getStat_localstartdatetime()==null)||(status.getStat_localstartdatetime().equals(""))
					||(status.getStat_startdatetime()==null)||(status.getStat_startdatetime().equals("")))
			{
				throw new MosysException("MOSYS_NO_START_DATETIME", MosysException.MosysErrorType.MOSYS_NO_START_DATETIME);
			}
			_startdatetime=status.getStat_startdatetime();
			_localstartdatetime=status.getStat_localstartdatetime();
		}
		
		if ((status.getStat_culture()==null)||(status.getStat_culture().equals("")))
		{
			throw new MosysException("MOSYS_NO_CULTURE_INFO", MosysException.MosysErrorType.MOSYS_NO_CULTURE_INFO);
		}
		_serverCulture=status.getStat_culture();

		
	    if (status.getStat_status().equals(MosysController.SYNCSTATUS_STANDBY))
		{
			_maxRetries=status.maxRetries;
			_minWaitTime=status.minWaitTime;
			_maxWaitTime=status.maxWaitTime;
		}
	    
	    return status.getStat_status();
	}

	/**
	 * Returns one string per table from the last tables element, in the Hashtable's enumeration
	 * order, or null if no tables element has been read.
	 */
	public String[] getStatistics()
	{
		if (_tableStatistics!=null)
		{
			String[] stats=new String[_tableStatistics.size()];
			Enumeration<MosysTableStatistic> st=_tableStatistics.elements();
			int i=0;
			
			while (st.hasMoreElements())
			{
				MosysTableStatistic sta = st.nextElement();
				stats[i]=sta.toString();
				i++;
			}
			
			return stats;
		}
		
		return null;
	}
	
	
	
	/**
	 * Stores the message for the MOSYS_ERROR body and posts it to ReportError.aspx. Every
	 * exception is only logged, so reporting never throws; on success the returned status replaces
	 * _status.
	 */
	public void reportError(String message, String additionalInfo)
	{
		_errorLogMessage=message;
		_errorLogAdditionalInfo=additionalInfo;
		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "REPORTING MESSAGE: " + message, TAG);
		
		String errorReportUrl=_mosysServerUrl + "/ReportError.aspx";
		
		if (_caller!=null)
			_caller.MosysSyncMessage("Report error..." );
		
	    try {
	    			   			
				_status=DoRequest(errorReportUrl, _set_cookie, MOSYS_ERROR);
			
	    } catch (IOException ex) {
	    	//ignore any errors here!
	    	Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
	    }catch (Exception e){
	    	Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, e.toString(), StringHelpers.StacktraceToString(e));
	    }
	    
	}	
	
	/**
	 * Synchronized read of a flag that the request thread writes without the lock.
	 */
	public synchronized boolean hasMosysConnection()
	{
		return hasValidConnection;
	}
	
	/**
	 * Builds a Bundle keyed by table name, each holding [inserts, updates, deletes], and leaves
	 * out tables with no changes. When no table changed, the callback gets a null bundle.
	 */
	private void generateBroadcastNotification() 
	{
		Bundle bundle = null;
		
        for (Enumeration<MosysTableStatistic>  e = _tableStatistics.elements(); e.hasMoreElements();)
        {
        	MosysTableStatistic s = e.nextElement();
        	
        	if ((s.get_inserts() != 0) || (s.get_updates() != 0) || (s.get_deletes() != 0))
        	{
        		if(bundle == null)
        		{
        			bundle = new Bundle();
        		}
        		
        		long insUpDel[] = {s.get_inserts(), s.get_updates(), s.get_deletes()};
        		bundle.putLongArray(s.getTableName(), insUpDel);
        	}
        }
        if(_caller != null)
        	_caller.MosysNewData(bundle);
	}
	
}
