/*
 * Holds a partial CPU wake lock on the caller's behalf. Acquire asks the system PowerManager for a
 * new lock tagged with the caller tag and takes it without a timeout; release lets go of it and
 * forgets it. Failures on either side are logged and leave no lock referenced.
 */
package dravaria.android.aMobis.dualClient;

import android.content.Context;
import android.os.PowerManager;

import dravaria.android.aMobis.util.StringHelpers;

public class PowerManagement
{
	public static final String TAG = "mobis_" + PowerManagement.class.getSimpleName();
	
	PowerManager.WakeLock _wakeLock;
	private String _callerTag;

	public PowerManagement(String callTag)
	{
		_callerTag = callTag;
		
		_wakeLock = null;
	}
	
	public void acquirePartialWakeLock()
	{
		try
		{
			PowerManager pm = (PowerManager) Controller.get().getSystemService(Context.POWER_SERVICE);
			// Each call creates a fresh lock and overwrites _wakeLock, so only the most recently
			// acquired lock can be released here; pair each acquire with one release.
			_wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, _callerTag);
			_wakeLock.acquire();
		}
		catch (Exception e)
		{
			_wakeLock = null;
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		}
	}
	
	public void releasePartialWakeLock()
	{
		try
		{
			if (_wakeLock != null)
			{
				_wakeLock.release();
			}
		}
		catch (Exception e)
		{
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		}
		finally
		{
			// Clearing in finally makes a second release, or one after a failed acquire, do
			// nothing.
			_wakeLock = null;
		}
	}
}
