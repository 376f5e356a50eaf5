package dravaria.android.aMobis.dualClient;

import android.os.SystemClock;

import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.webServiceData.DeviceCommand;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class DeviceCommandsTimer {

    public static final String TAG = "mobis_" + DeviceCommandsTimer.class.getSimpleName();

    Timer _timer;
    long _periodMinutes = 180;
    long _lastExecuteTime = 0L;
    long _startTime = 0L;
    Vector<DeviceCommand> _delayedCommands;

    public DeviceCommandsTimer(int periodMinutes) {

        if (periodMinutes > 0) {

            this._periodMinutes = periodMinutes;
        }

        this._delayedCommands = new Vector<>();
    }

    public void Start() {

        try {

            if (this._timer == null) {

                this._timer = new Timer();
                this._startTime = SystemClock.elapsedRealtime();
                this._timer.schedule(new DeviceCommandsTimerTask(), 1000*60, 1000*60);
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

    public class DeviceCommandsTimerTask extends TimerTask {

        public void run() {

            try {

                long currentTime = SystemClock.elapsedRealtime();
                long diffTime = currentTime - _lastExecuteTime;

                try {

                    Vector<DeviceCommand> delayedCommands = null;
                    synchronized (_delayedCommands) {

                        if (!_delayedCommands.isEmpty()) {
                            // execute delayed commands
                            delayedCommands = Controller.get().ExecuteDeviceCommands(_delayedCommands);
                            _delayedCommands.clear();
                        }
                    }

                    if (null != delayedCommands) {
                        // add new delayed retry commands
                        addDelayedCommands(delayedCommands);
                    }
                } catch (Exception ex) {

                    Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error,
                            TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
                }

                if (_lastExecuteTime == 0) {

                    // after 2 minutes start timer
                    if ((currentTime - _startTime) > 2*60*1000) {

                        _lastExecuteTime = currentTime;
                        Controller.get().device_RequestCommands();
                    }
                } else {

                    if (diffTime > (_periodMinutes * 60 * 1000)) {

                        _lastExecuteTime = currentTime;
                        Controller.get().device_RequestCommands();
                    }
                }
            } catch (Exception ex) {

                Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG,
                        ex.toString(), StringHelpers.StacktraceToString(ex));
            }
        }
    }

    public void addDelayedCommands(Vector<DeviceCommand> commands){

        synchronized (_delayedCommands){
            // add new delayed retry commands
            if(commands != null && !commands.isEmpty()){

                boolean contains;
                for(DeviceCommand delayedCommand: commands){

                    contains = false;
                    for(DeviceCommand existCommand : this._delayedCommands) {

                        if (existCommand.getId() == delayedCommand.getId()) {
                            contains = true;
                            break;
                        }
                    }

                    if(!contains)
                        this._delayedCommands.add(delayedCommand);
                }
            }
        }
    }
}
