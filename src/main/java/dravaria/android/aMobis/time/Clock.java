/*
 * Keeps an app-wide time that runs on the device's elapsed-realtime counter plus a correction
 * toward server time, and passes an "H:MM" string to a GUI handler on every tick. The constructor
 * anchors the counter to wall time and starts a Timer. setCurrentTime stores the server offset and
 * may send an intent when it is large. finish stops the timer and lets a new Clock be built.
 */
package dravaria.android.aMobis.time;

import android.os.Bundle;
import android.os.SystemClock;

import dravaria.android.aMobis.dualClient.ApplicationLog;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.StringHelpers;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Clock {

	@SuppressWarnings("unused")
	private final static String TAG = "mobis_" + Clock.class.getSimpleName();
	
	public final static String EXTRA_DELTA = "TimeDelta";

    // set while a clock is running; creating a second instance then throws
	private static boolean single = false;
	
	private GuiHandler handler = null;
	
	private long _delta = 0;
	private long _start = 0;
	private Timer _timer = null;
	public boolean _deltaEvent = false; // if true, an intent will be send whenever the time delta is critical.
	public int _deltaEventThresholdSeconds = 0;
	
	private class GuiTimerTask extends TimerTask {
		public GuiTimerTask() {
		}	
		@Override
		public void run() {
			try {
				   Date dat = new Date();//initializes to now
				   
				   dat.setTime(getCurrentTime());
				   
				   String clock = "";
				   // Hours are padded with a space and minutes with a zero, so 9:05 shows as "
				   // 9:05" and 14:30 as "14:30".
				   if (dat.getHours() < 10)
					   clock += " ";
				   clock += "" + dat.getHours() + ":";
				   if (dat.getMinutes() < 10)
					   clock += "0";
				   clock += dat.getMinutes();
				   final GuiHandler handler;
				   // Copying the field under the lock lets stopHandlingGui clear it at any moment
				   // without making the null check below stale.
				   synchronized (Clock.this) {
					   handler = Clock.this.handler;
				   }
				   if(handler != null)
				   {
					   handler.setClock(clock);
					   // The empty message makes the handler run handleGui on its own looper
					   // thread rather than on this timer thread.
					   handler.sendEmptyMessage(0);					   					   
				   }
			} catch (Exception exc) 
			{
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, exc.toString(),
						StringHelpers.StacktraceToString(exc));
			}
		}				    
	};
	
	public Clock() throws Exception {
		if(single)
			throw new Exception(TAG + " is allready Running!");
		else
		{
			single = true;
			// _start becomes the wall time at boot: wall time 1,000,000 ms with 200,000 ms uptime
			// gives 800,000. Later reads add the current uptime, so changes to the device clock
			// after this point do not move the result.
			_start = System.currentTimeMillis();
			long uptime = SystemClock.elapsedRealtime();
			_start -= uptime;
			GuiTimerTask task = new GuiTimerTask();
			_timer = new Timer();
			// The first tick comes after 2 s and then every 950 ms, so a minute change shows
			// within a second.
			_timer.schedule(task, 2000, 950);		
		}
	}
	
	public Clock(long delta) throws Exception {
		this();
		_delta = delta;
	}

	
	public synchronized void setDeltaEvent(boolean enabled, int thresholdSeconds) {
		_deltaEvent = enabled;
		_deltaEventThresholdSeconds = thresholdSeconds;
	}
	
	/**
	 * Returns the static flag, so it is true while any Clock is running.
	 */
	public synchronized boolean isRunning() {
		return single;
	}
	
	public synchronized void setGuiHandler(GuiHandler handler) {
		// The log call dereferences handler, so null throws here; stopHandlingGui clears it
		// instead.
		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "GUIHANDLING INIT WITH: " +  handler.getClass().toString(), TAG);
		this.handler = handler;
	}
	
	public synchronized void stopHandlingGui() {
		Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "GUIHANDLING STOPPED!", TAG);

		handler = null;
	}
	
	public synchronized long getCurrentTime() {
		return _start + SystemClock.elapsedRealtime() + _delta;
	}
	
	public synchronized long getCurrentTimeWithoutDelta() {
		return _start + SystemClock.elapsedRealtime();
	}
	
	/**
	 * The delta is server time minus local time without the old delta: server 1,003,000 at local
	 * 1,000,000 gives 3,000. With the event on and a 2-second threshold, 3,000 > 2,000 sends an
	 * intent carrying "3000".
	 */
	public long setCurrentTime(long theServerTime) {
		long delta;
		synchronized (this) {
			delta = theServerTime - (_start + SystemClock.elapsedRealtime());
			_delta = delta;
		}
		try {
			if (_deltaEvent && _deltaEventThresholdSeconds > 0 && Math.abs(delta) > (_deltaEventThresholdSeconds * 1000)) {
				Bundle b = new Bundle();
				b.putString(Clock.EXTRA_DELTA, String.valueOf(_delta));
				Controller.get().getIntentSender().sendTimeIntent(48, b);
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, "Server Time Delta exceeded (" + _delta + " ms)", TAG + ".setCurrentTime()");
			}
		} catch (Exception exc) {
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, exc.toString(), StringHelpers.StacktraceToString(exc));			
		}
		return delta;
	}
	
	public synchronized void setDelta(long delta) {
		_delta = delta;
	}
	
	public synchronized long getDelta() {
		return _delta;
	}
	
	public synchronized void finish() {
		single = false;
		if (_timer != null) {
			_timer.cancel();
			_timer = null;	
		}
	}
	
}
