package dravaria.android.aMobis.dualClient;

import android.os.SystemClock;

import dravaria.android.aMobis.util.StringHelpers;

import java.util.Timer;
import java.util.TimerTask;

public class FileStatsTimer {

    public static final String TAG = "mobis_" + FileStatsTimer.class.getSimpleName();

    Timer _timer;
    long _periodMinutes = 360;
    long _lastExecuteTime = 0L;
    long _startTime = 0L;

    public FileStatsTimer(int periodMinutes) {

        if (periodMinutes > 0) {

            this._periodMinutes = periodMinutes;
        }
    }

    public void Start() {

        try {

            if (this._timer == null) {

                this._timer = new Timer();
                this._startTime = SystemClock.elapsedRealtime();
                this._timer.schedule(new FileStatsTimerTask(), 1000*60, 1000*60);
            }
        } catch (Exception ex) {

            Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG,
                    ex.toString(), StringHelpers.StacktraceToString(ex));
        }
    }

    public void Stop() {

        try {

            if (null != this._timer) {

                this._timer.cancel();
                this._timer.purge();
            }
        } catch (Exception ex) {

            Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG,
                    ex.toString(), StringHelpers.StacktraceToString(ex));
        } finally {

            this._timer = null;
            this._startTime = 0L;
            this._lastExecuteTime = 0L;
        }
    }

    public class FileStatsTimerTask extends TimerTask {

        public void run() {

            try {

                long currentTime = SystemClock.elapsedRealtime();
                long diffTime = currentTime - _lastExecuteTime;

                if (_lastExecuteTime == 0) {

                    // after 3 minutes start timer
                    if ((currentTime - _startTime) > 3*60*1000) {

                        _lastExecuteTime = currentTime;
                        Controller.get().device_SendFileStats();
                    }
                } else {

                    if (diffTime > (_periodMinutes * 60 * 1000)) {

                        _lastExecuteTime = currentTime;
                        Controller.get().device_SendFileStats();
                    }
                }
            } catch (Exception ex) {

                Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG,
                        ex.toString(), StringHelpers.StacktraceToString(ex));
            }
        }
    }
}
