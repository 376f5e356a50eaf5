/*
 * Fires a single logout two minutes after the latest Start. Each Start replaces any running timer,
 * and the task cancels its own timer before calling the controller's Logout. Failures are logged,
 * not thrown.
 */
package dravaria.android.aMobis.dualClient;

import dravaria.android.aMobis.util.StringHelpers;

import java.util.Timer;
import java.util.TimerTask;

public class LogoutTimer
{
	public static final String TAG = "mobis_" + LogoutTimer.class.getSimpleName();
	/**
	 * 2 * 60 * 1000 = 120000 ms, used as both first delay and period; only the first run happens
	 * because the task stops the timer.
	 */
	private static final int PERIOD_TIME_MILLISEC = 2 * 60 * 1000;
	
	private Timer _timer;
	
	public void Start()
	{
		try
		{
			// Replacing the timer resets the countdown, so each Start pushes the logout to a full
			// two minutes after that call.
			Stop();
			
			if (_timer == null)
			{
				_timer = new Timer();
				_timer.schedule(new LogoutTimerTask(), PERIOD_TIME_MILLISEC, PERIOD_TIME_MILLISEC);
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
		}
	}

	private class LogoutTimerTask extends TimerTask
	{
		@Override
		public void run()
		{		
			try
			{
				Stop();
				Controller.get().Logout();
			}
			catch (Exception e)
			{
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
			}
		}
	}
}
