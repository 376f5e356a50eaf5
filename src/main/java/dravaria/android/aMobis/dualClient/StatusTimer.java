/*
 * Periodically asks the push client to reconnect after a random pause. From 10 s after Start, a
 * timer ticks every 5 s and each tick starts a new thread. Under _syncRoot, _statusTaskRunning
 * lets only one such thread work at a time, and the rest return at once. That thread checks the
 * push client's connection state, waits 2 to 120 s on _syncRoot, then calls connectAsync unless
 * Stop set _aborted meanwhile. Stop cancels the timer and notifies _syncRoot so a waiting thread
 * wakes early.
 */
package dravaria.android.aMobis.dualClient;

import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.pushClient.PushClient;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class StatusTimer
{
	public final static String TAG = "mobis_" + StatusTimer.class.getSimpleName();
	
	Timer _timer;
	Object _syncRoot = new Object();
	boolean _statusTaskRunning = false;
	Random _random = new Random();
	boolean _aborted = false;
	
	public void Start()
	{
		try
		{
			if (_timer == null)
			{
				_timer = new Timer();
				// Reset on each new start so that a runner started after a previous Stop can
				// connect again.
				_aborted = false;
				_timer.schedule(new StatusTimerTask(), 10000, 5000);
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
				_aborted = true;
				_timer.cancel();
				_timer.purge();
				
				try
				{
					// wake up a runner that is still waiting
					synchronized (_syncRoot)
					{
						_syncRoot.notifyAll();
					}
				}
				catch (Exception e)
				{
					Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, e.toString(), StringHelpers.StacktraceToString(e));
				}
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

	public class StatusTimerTask extends TimerTask
	{
		@Override
		public void run()
		{		
			// A fresh thread per tick keeps the long wait off the Timer's single thread, so ticks
			// keep coming while a runner waits.
			new Thread(new StatusTimerRunner()).start();
		}
	}

	protected class StatusTimerRunner implements Runnable
	{
		@Override
		public void run()
		{
			try
			{
				synchronized (_syncRoot)
				{
					if (_statusTaskRunning) return;
					
					_statusTaskRunning = true;
				}
				
				try
				{
					PushClient pc = Controller.get().Push_getPushClient(); 
					if (pc != null)
					{
						int connState = pc.get_ConnectionState();
						if (connState == 1)
						{
							int time = _random.nextInt(120000);
							// A draw of 500 becomes 2000 ms; the upper bound is 119999 ms.
							time = Math.max(2000, time);
							
							synchronized (_syncRoot)
							{
								// wait releases the monitor while waiting, so Stop can take the
								// lock to call notifyAll, and other runners can test the flag and
								// return.
								_syncRoot.wait(time);
							}
							if (!_aborted)
							{
								pc.connectAsync();
							}
						}
					}
				}
				catch (Exception e)
				{
					Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
				}
				finally
				{
					synchronized (_syncRoot)
					{
						// Cleared in finally so an exception from the push client does not block
						// all later runners.
						_statusTaskRunning = false;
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
