/*
 * Downloads a wanted release on a background thread and records the outcome in the Controller's
 * ApplicationData. Start spawns a thread that executes run. run marks the handler running,
 * downloads through AplicationUpdate, sets or clears the update flag and pending version name,
 * sends a login intent, and asks the service to confirm an installation. set_wantedRelease swaps
 * the inputs for a later Start, and Abort interrupts the worker only while the running flag is
 * set.
 */
package dravaria.android.aMobis.dualClient;

import dravaria.android.aMobis.applicationUpdate.AplicationUpdate;
import dravaria.android.aMobis.applicationUpdate.ApplicationUpdateFileInfo;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.util.kXML.kXMLElement;
import dravaria.android.aMobis.webServiceClient.aMobisService;
import dravaria.android.aMobis.webServiceData.ReleaseInfo;

public class ApplicationUpdateHandler   implements Runnable{
	
	public final static String TAG = "mobis_" + ApplicationUpdateHandler.class.getSimpleName();
	/**
	 * Written and read under this object's monitor, so isRunning sees the worker thread's latest
	 * value.
	 */
	boolean _isRunning;
	Thread _worker;
	aMobisService _service;
	ReleaseInfo _wantedRelease;
	ReleaseInfo _currentRelease;
	String _wantedVersionString;
	kXMLElement _data;
	
	public ApplicationUpdateHandler(aMobisService service, ReleaseInfo wantedRelease, ReleaseInfo currentRelease, kXMLElement data, String wantedVersionString)
	{
		_service = service;
		_wantedRelease = wantedRelease;
		_currentRelease = currentRelease;
		_wantedVersionString = wantedVersionString;
		_data = data;
	}
	
	public synchronized boolean isRunning() {
		return _isRunning;
	}
	
	
	public void set_wantedRelease(ReleaseInfo wantedRelease, ReleaseInfo currentRelease, kXMLElement data, String wantedVersionString) {
		_wantedRelease = wantedRelease;
		_currentRelease = currentRelease;
		_wantedVersionString = wantedVersionString;
		_data = data;
	}

	/**
	 * Creates a new thread on every call; a second call while one runs starts a parallel run and
	 * leaves _worker pointing at the newer thread.
	 */
	public void Start()
	{
		_worker = new Thread(this);
		_worker.start();
	}
	
	public void Abort()
	{
		// Only the most recently started thread is interrupted, and any exception from interrupt
		// is ignored.
		if(this.isRunning())
		{
			try
			{
				_worker.interrupt();
			}
			catch(Exception ex)
			{
			}
		}
	}

	@Override
	public void run() {
		try
		{
			synchronized(this) {
				_isRunning = true;
			}
			// A null wanted release ends the run without downloading or touching the stored update
			// state.
			if(_wantedRelease != null)
			{
				boolean updateAvailable = true;
				
				AplicationUpdate upd = new AplicationUpdate(Controller.get(), null);
				upd.set_service(_service);
				
					ApplicationUpdateFileInfo fi = upd.DownloadRelease(_wantedRelease, true);
				// The download counts as a new version only if it returned file info that has
				// files; null or empty info is treated as no update.
				if (fi != null && fi.hasFiles()) {
						String versionName = "unknown";
						
						Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Info,
								TAG, "NEW VERSION AVAILABLE!", TAG);
						// set the update available flag to the controller
						Controller.get().appData_getAD().setHasUpdate(true);
						// get the downloaded version from the download info
						try {
							// Reads the Version child of the ReleaseInfo node; a missing node or a
							// null _data is caught, and the name stays "unknown".
							versionName = _data.get_kXMLNode("ReleaseInfo").get_childContent("Version");
						} catch (Exception e) {
							Controller.logMessageInternal(
									ApplicationLog.LogLevelInternal.Error, TAG,
									e.toString(),
									StringHelpers.StacktraceToString(e));
						}
						Controller.get().appData_getAD().setNewVersion(versionName);
						// send loginInformation
						Controller.get().getIntentSender().sendLoginIntent(12, null);
				} else {
						// no new version was downloaded
						updateAvailable = false;
						Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug,
								TAG, "NO NEW VERSION AVAILABLE!", TAG);
						// reset the update available flag to the controller
						Controller.get().appData_getAD().setHasUpdate(false);
						Controller.get().appData_getAD().setNewVersion(null);
						// send loginInformation
						Controller.get().getIntentSender().sendLoginIntent(53, null);
				}
				// confirm installation; the wanted release is confirmed when nothing new was downloaded
				try {
					long appID = Controller.get().appData_getAD().get_appID();
					long releaseID = Controller.get().appData_getAD().getReleaseId();
					// After a download, the release id already stored is confirmed again and left
					// unchanged; an id of 0 or less skips both the store and the confirmation.
					if(!updateAvailable) {
						releaseID = _wantedRelease.get_releaseId();
					}
					if(releaseID > 0)
					{
						Controller.get().appData_getAD().setReleaseId(releaseID);
						// The Controller is passed as the callback target for the asynchronous
						// confirmation.
						_service.ConfirmInstallationAsync(Controller.get(), releaseID, appID, Controller.get().device_GetGuid());
					}
				} catch (Exception e) {
					Controller.logMessageInternal(
							ApplicationLog.LogLevelInternal.Error, TAG, e.toString(),
							StringHelpers.StacktraceToString(e));
				}
			}
		}
		catch(Exception ex)
		{
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
		}
		finally
		{
			// Cleared in finally so isRunning turns false after any exception, and Abort no longer
			// interrupts a finished worker.
			synchronized(this) {
				_isRunning = false;
			}
		}
		
	}
	
}
