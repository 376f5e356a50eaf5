/*
 * Schedules one re-login after a random delay. Start discards any earlier timer and arms a new
 * one. When it fires, the task stops the timer before asking the controller to log in again, so
 * each Start leads to at most one reLogin call. Errors are logged and never thrown to callers.
 */
package dravaria.android.aMobis.dualClient;

import dravaria.android.aMobis.util.StringHelpers;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class LoginTimer
{
	public static final String TAG = "mobis_" + LoginTimer.class.getSimpleName();
	private Timer _timer;
	private Random _random = new Random();
	
	public void Start()
	{
		try
		{
			// Stop always leaves _timer null, so the check below always passes and a repeated
			// Start restarts the countdown instead of keeping the old one.
			Stop();
			
			if (_timer == null)
			{
				// random delay, at least 10 seconds
				int time = _random.nextInt(120000);
				// nextInt yields 0 to 119999 ms; a draw of 4000 becomes 10000, while a draw of
				// 50000 stays 50000.
				time = Math.max(10000, time);
				
				_timer = new Timer();
				_timer.schedule(new LoginTimerTask(), time, time);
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

	private class LoginTimerTask extends TimerTask
	{
		@Override
		public void run()
		{		
			try
			{
				// Cancelling from inside the task lets this run finish but ends the periodic
				// repeats, so the delay that is also passed as the period never produces a second
				// reLogin.
				Stop();
				Controller.get().reLogin();
			}
			catch (Exception e)
			{
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
			}
		}
	}
}
