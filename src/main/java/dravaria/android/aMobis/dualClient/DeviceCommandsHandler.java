package dravaria.android.aMobis.dualClient;

import android.util.Log;

import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.aMobis.webServiceClient.ICallBackController;
import dravaria.android.aMobis.webServiceData.DeviceCommand;
import dravaria.android.aMobis.webServiceData.DeviceCommandResult;

import java.io.File;
import java.util.Vector;

public class DeviceCommandsHandler implements Runnable {

    public static final String TAG = "mobis_" + DeviceCommandsHandler.class.getSimpleName();

    private String deviceId;
    private Vector<DeviceCommand> deviceCommands;
    private ICallBackController caller;

    public DeviceCommandsHandler(ICallBackController caller, String deviceId, Vector<DeviceCommand> deviceCommands) {

        this.caller = caller;
        this.deviceId = deviceId;
        this.deviceCommands = deviceCommands;
    }

    public void run() {

        try {
            // dispatch commands
            Vector<DeviceCommandResult> results = DeviceCommandsHandler.HandleCommands(
                    this.deviceCommands);
            // send back confirmation
            Controller.get().http_getService().SendDeviceCommandsConfirmationAsync(this.caller,
                    this.deviceId, results);
        } catch (Exception ex) {

            try {
                Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG,
                        ex.toString(), StringHelpers.StacktraceToString(ex));
            } catch (Exception ex2) {

                Log.e(TAG, "Error in DeviceCommandsHandler.", ex);
            }
        }
    }

    public static Vector<DeviceCommandResult> HandleCommands(Vector<DeviceCommand> commands) {

        Vector<DeviceCommandResult> results = new Vector<>();
        if (commands != null) {

            Controller c = Controller.get();
            for (DeviceCommand cmd : commands) {

                DeviceCommandResult r = new DeviceCommandResult(cmd);
                r.setSuccess(false);
                try {

                    String type = cmd.getCmdType();
                    if (type.equals("DELETE_FILE")) {

                        String filename = cmd.getParams().elementAt(0);
                        File fF = new File(filename);
                        if (fF.exists() && fF.isFile()) {

                            if (fF.delete()) {

                                r.setSuccess(true);
                                r.setMessage("1 file deleted.");
                            } else
                                r.setMessage("Could not delete file.");
                        } else
                            r.setMessage("Target does not exist or is not a file.");
                    } else if (type.equals("CLEANUP_SYNC_DBS")) {

                        // retrieve parameter: TMB hours
                        long TMBhours = Long.valueOf(cmd.getParams().elementAt(0));
                        // call cleanup
                        int _deleted = c.Mosys_CleanUpDatabases(1000 * 60 * 60 * TMBhours);
                        r.setMessage(String.format("%d files deleted.", _deleted));
                        r.setSuccess(true);
                    } else if (type.equals("UPLOAD_FILE")) {

                        String fileName = cmd.getParams().elementAt(0);
                        int retCode = FileUploadHelper.uploadFile(fileName);
                        if (retCode == 200) {

                            r.setMessage(fileName + " uploaded.");
                            r.setSuccess(true);
                        }
                    }
                    else
                        r.setMessage(String.format("Unknown command [%s].", type));
                } catch (Exception ex) {

                    r.setMessage(ex.toString());
                    Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error,
                            TAG, ex.toString(), StringHelpers.StacktraceToString(ex));
                }

                results.add(r);
            }
        }

        return results;
    }
}
