/*
 * Issues time requests on a schedule checked by a one-minute timer. The first request goes out
 * more than five minutes after Start. After that a request goes out every five minutes until
 * utcRequestSuccessful is called, then every three hours. Stop resets the timestamps but not the
 * success flag, so after a restart the three-hour spacing applies.
 */
package dravaria.android.aMobis.dualClient;

import android.os.SystemClock;

import dravaria.android.aMobis.util.StringHelpers;

import java.util.Timer;
import java.util.TimerTask;

public class UTCRequestTimer
{
	public final static String TAG = "mobis_" + UTCRequestTimer.class.getSimpleName();
	
	Timer _timer;
	long _defaultPeriodMinutes = (60 * 3); // default: check all 3 hours that time is plausible
	long _startUpPeriodMinutes = 5; // for the first utc request, check every 5 minutes
	long _lastExecuteTime = 0;
	long _startTime = 0;
	boolean _oneUTCRequestSuccessful = false;

	public UTCRequestTimer()
	{			
	}
	
	public void utcRequestSuccessful()
	{
		if (!_oneUTCRequestSuccessful)
		{
			_oneUTCRequestSuccessful = true;
			// Only the first success is stamped, and later calls leave the schedule alone. If this
			// runs before Start, the five-minute start-up wait is skipped and counting begins
			// here.
			_lastExecuteTime = SystemClock.elapsedRealtime(); // next utc request x minutes after first successful utc request
		}
	}
	
	public void Start()
	{
		try
		{
			if (_timer == null)
			{
				_timer = new Timer();
				_startTime = SystemClock.elapsedRealtime();
				
				_timer.schedule(new UTCRequestTimerTask(), 1 * 60 * 1000, 1 * 60 * 1000);
			}
		}
		catch (Exception e)
		{
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		}
	}

	public void Stop()
	{
		try
		{
			if (_timer != null)
			{
				_timer.cancel();
				_timer.purge();
			}
		}
		catch (Exception e)
		{
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		}
		finally
		{
			_timer = null;
			_startTime = 0;
			_lastExecuteTime = 0;
		}
	}

	public class UTCRequestTimerTask extends TimerTask
	{
		@Override
		public void run()
		{		
			try
			{	
				long currentElapsedTime = SystemClock.elapsedRealtime();
				long elapsedTime = currentElapsedTime - _lastExecuteTime;
				long periodMinues = (_oneUTCRequestSuccessful ? _defaultPeriodMinutes : _startUpPeriodMinutes);
				
				// Example: with Start at 0, the 6-minute tick sends. With no success, the
				// 12-minute tick sends again (6 > 5). A success at 12.5 minutes means the next
				// send comes once more than 180 minutes have passed.
				if ((_lastExecuteTime == 0 && (currentElapsedTime - _startTime) > (60 * 5 * 1000)) //check utc for the first time only after 5 minutes
					|| (_lastExecuteTime != 0 && elapsedTime > (periodMinues * 60 * 1000))) //check utc every so many minutes
				{
					_lastExecuteTime = currentElapsedTime;
					
					Controller.get().UTCRequestAsync();
				}				
			}
			catch (Exception e)
			{
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
			}
		}
	}
}
