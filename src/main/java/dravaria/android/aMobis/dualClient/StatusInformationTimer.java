/*
 * Sends device status information on a schedule. A timer ticks once a minute, and each tick uses
 * elapsed real time to decide whether a send is due. The first send waits until more than five
 * minutes after Start; later ones wait until more than the configured period has passed since the
 * previous send. Stop resets both timestamps, so a restart waits five minutes again.
 */
package dravaria.android.aMobis.dualClient;

import android.os.SystemClock;

import dravaria.android.aMobis.util.StringHelpers;

import java.util.Timer;
import java.util.TimerTask;

public class StatusInformationTimer
{
	public final static String TAG = "mobis_" + StatusInformationTimer.class.getSimpleName();
	
	Timer _timer;
	boolean _sendCellInfo = false;
	/**
	 * 300 minutes, kept when the constructor gets zero or a negative period.
	 */
	long _periodMinutes = (60 * 5); //default
	long _lastExecuteTime = 0;
	long _startTime = 0;

	public StatusInformationTimer(int periodMinutes, boolean sendCellInfo)
	{
		if (periodMinutes > 0)
		{
			_periodMinutes = periodMinutes;
		}
		
		_sendCellInfo = sendCellInfo;
	}
	
	public void Start()
	{
		try
		{
			// A second Start while running is ignored and does not reset _startTime.
			if (_timer == null)
			{
				_timer = new Timer();
				_startTime = SystemClock.elapsedRealtime();
				
				_timer.schedule(new StatusInformationTimerTask(), 1 * 60 * 1000, 1 * 60 * 1000);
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

	public class StatusInformationTimerTask extends TimerTask
	{
		@Override
		public void run()
		{		
			try
			{
				long currentElapsedTime = SystemClock.elapsedRealtime();
				long elapsedTime = currentElapsedTime - _lastExecuteTime;
				
				// _lastExecuteTime 0 means nothing has been sent yet. With a 30-minute period and
				// Start at 0, the 6-minute tick sends (6 > 5); the 36-minute tick does not (30 is
				// not > 30), so the next send falls at 37 minutes.
				if ((_lastExecuteTime == 0 && (currentElapsedTime - _startTime) > (60 * 5 * 1000)) //check for the first time only after 5 minutes
					|| (_lastExecuteTime != 0 && elapsedTime > (_periodMinutes * 60 * 1000))) //check every so many minutes
				{
					_lastExecuteTime = currentElapsedTime;
					
					Controller.get().device_SendStatusInformation(_sendCellInfo);
					//also gather Sim Information when transmitting status information
					Controller.get().checkDeviceLogonAndImei();
				}
			}
			catch (Exception e)
			{
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
			}
		}
	}
}
