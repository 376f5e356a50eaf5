/*
 * Requests personal update information from the web service. A timer ticks every minute; the first
 * tick sends at once, and later ticks send only when more than the configured number of hours has
 * passed since the last request. Nothing is sent while no service was given. Stop resets the last
 * time, so a restart requests again on its first tick.
 */
package dravaria.android.aMobis.dualClient;

import android.os.SystemClock;

import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.webServiceClient.aMobisService;

import java.util.Timer;
import java.util.TimerTask;

public class UpdateChecker
{
	public final static String TAG = "mobis_" + UpdateChecker.class.getSimpleName();
	
	Timer _timer;
	/**
	 * Five hours, kept when the constructor gets zero or a negative value.
	 */
	long _periodHours = 5; //default: check every 5 hours
	long _lastExecuteTime = 0;
	aMobisService _service;
	
	public UpdateChecker(aMobisService service, int periodHours)
	{
		_service = service;
		
		if (periodHours > 0)
		{
			_periodHours = periodHours;
		}
	}
	
	public void Start()
	{
		try
		{
			if (_timer == null)
			{
				_timer = new Timer();
				_timer.schedule(new UpdateCheckerTask(), 1 * 60 * 1000, 1 * 60 * 1000);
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
			_lastExecuteTime = 0;
		}
	}

	public class UpdateCheckerTask extends TimerTask
	{
		@Override
		public void run()
		{		
			try
			{				
				if (_service != null)
				{
					long currentElapsedTime = SystemClock.elapsedRealtime();
					long elapsedTime = currentElapsedTime - _lastExecuteTime;
					
					// _periodHours is a long, so the millisecond product is computed in long; with
					// 5 hours the limit is 18000000 ms.
					if (_lastExecuteTime == 0 || elapsedTime > (_periodHours * 60 * 60 * 1000)) //check for update information every so many hours
					{
						_lastExecuteTime = currentElapsedTime;
						
						// Passes the controller, its application ID and the device GUID, plus two
						// zero long values.
						_service.GetPersonalUpdateInfoAsync(Controller.get(),Controller.get().appData_GetApplicationID(),
								Controller.get().device_GetGuid(), 0L, 0L);
					}
				}
			}
			catch (Exception e)
			{
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
			}
		}
	}
}
