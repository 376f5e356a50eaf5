/*
 * Every 62 s a timer tick checks whether the reminder period has passed since the last check. If
 * it has and the controller reports an update, the tick sends a login intent with code 12. A
 * period of zero or less leaves the reminder off, because Start then schedules nothing. Stop
 * resets the last check time.
 */
package dravaria.android.aMobis.dualClient;

import android.os.SystemClock;

import dravaria.android.aMobis.util.StringHelpers;

import java.util.Timer;
import java.util.TimerTask;

public class UpdateReminder
{
	public final static String TAG = "mobis_" + UpdateReminder.class.getSimpleName();
	private Timer mTimer;
	/**
	 * Stays 0 unless the constructor gets a positive value, and 0 makes Start do nothing.
	 */
	private long mPeriodMinutes = 0;
	private long mLastExecuteTime = 0;
	
	public UpdateReminder(int periodMinutes)
	{
		if (periodMinutes > 0)
		{
			mPeriodMinutes = periodMinutes;
		}
	}
	
	public void Start()
	{
		try
		{
			if (mTimer == null && mPeriodMinutes > 0)
			{
				mTimer = new Timer();
				// The 62 s tick limits how precisely the period is kept: a check can come up to
				// one tick after the period has passed.
				mTimer.schedule(new UpdateReminderTask(), 62 * 1000, 62 * 1000);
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
			if (mTimer != null)
			{
				mTimer.cancel();
				mTimer.purge();
			}
		}
		catch (Exception e)
		{
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		}
		finally
		{
			mTimer = null;
			mLastExecuteTime = 0;
		}
	}

	public class UpdateReminderTask extends TimerTask
	{
		@Override
		public void run()
		{		
			try
			{				
				long currentElapsedTime = SystemClock.elapsedRealtime();
				long elapsedTime = currentElapsedTime - mLastExecuteTime;
				
				// The first tick checks at once. With a 60-minute period, ticks fall at multiples
				// of 62 s; after the check at 62 s the next is at 3720 s, the first tick more than
				// 3600 s later.
				if (mLastExecuteTime == 0 || elapsedTime > (mPeriodMinutes * 60 * 1000)) //check for update information every so many minutes
				{
					mLastExecuteTime = currentElapsedTime;

					if (Controller.get().appData_hasUpdate())
					{
						Controller.get().getIntentSender().sendLoginIntent(12, null);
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
