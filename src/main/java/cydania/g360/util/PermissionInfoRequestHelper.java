/*
 * Tells the user which permissions the app still needs, either in a dialog that leads to the app's
 * system settings page or in a delayed toast. One shared instance keeps a list of every permission
 * passed to either method. getPermissionText maps each permission to a group name, removes
 * duplicates and appends the names to a confirmation string. showToast schedules a single toast
 * one second after the first call, so permissions passed in between join the same message. The
 * list is only ever added to, so later texts also name permissions from earlier calls.
 */
package cydania.g360.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Helper class for informing the user about required permissions.
 */
public class PermissionInfoRequestHelper {

    /**
     * Created lazily by the first getInstance call and kept in a static field from then on.
     */
    private static PermissionInfoRequestHelper instance;
    //time to wait until toast (while user might request other permissions) will be shown.
    public static final Long TIMER_DELAY = 1000L;

    private static final String PERMISSION_GROUP_LOCATION = "Location";
    private static final String PERMISSION_GROUP_STORAGE = "Storage";
    private static final String PERMISSION_GROUP_CAMERA = "Camera";
    private static final String PERMISSION_GROUP_MICROPHONE = "Microphone";
    private static final String PERMISSION_GROUP_CONTACT = "Contacts";
    private static final String PERMISSION_GROUP_CALENDAR = "Calendar";
    private static final String PERMISSION_GROUP_PHONE = "Phone";
    private static final String PERMISSION_GROUP_BLUETOOTH = "Bluetooth";

    /**
     * Holds every permission string received, duplicates included; duplicates are removed only
     * when the text is built.
     */
    private final ArrayList<String> permissionList = new ArrayList<>();
    private TimerTask timerTask;
    private Timer timer;

    public static PermissionInfoRequestHelper getInstance() {
        if (instance == null) {
            instance = new PermissionInfoRequestHelper();
        }

        return instance;
    }

    /**
     * Show dialog for user to explain which permission should be requested
     */
    public void showPermissionRequestDialog(Context context, String... permissions) {
        // Added before the text is built, so the dialog names these permissions together with all
        // earlier ones.
        permissionList.addAll(Arrays.asList(permissions));

        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.RoundAlertDialog);

        final View view = LayoutInflater.from(context).inflate(R.layout.dialog_permission_request, null, false);
        final TextView tvPermissionDescription = view.findViewById(R.id.tvPermissionDescription);
        final Button buttonOk = view.findViewById(R.id.buttonOk);

        tvPermissionDescription.setText(getPermissionText(context));
        builder.setView(view);
        builder.setCancelable(true);

        final AlertDialog alertDialog = builder.create();

        buttonOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alertDialog.dismiss();

                // Opens the system app-details screen for this package, identified by a "package"
                // URI, where the user can grant permissions by hand.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.getPackageName(), null));
                context.startActivity(intent);
            }
        });

        alertDialog.show();
    }

    /**
     * Shows a toast with to which permissions the user is asking
     */
    public void showToast(Context context, String... permissions) {
        permissionList.addAll(Arrays.asList(permissions));

        // Only the call that finds no pending timer schedules a toast. Calls at 0 ms and 400 ms
        // therefore give one toast at about 1000 ms that names both.
        if (timer == null) {
            final Handler toastHandler = createToastHandler(context);

            //fire timer
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    // The text is built when the message is dispatched, so it includes permissions
                    // added until then.
                    toastHandler.sendEmptyMessage(0);

                    //reset timer
                    timer = null;
                    timerTask = null;
                }
            };
            timer = new Timer();
            timer.schedule(timerTask, TIMER_DELAY);
        }

    }

    /**
     * Create toast message with to which permission user is requesting
     */
    private String getPermissionText(Context context) {
        // Starts with the PERMISSION_CONFIRM string and then adds ", name" for each group. Because
        // the groups come from a HashSet, CAMERA plus RECORD_AUDIO may read "camera, microphone"
        // or "microphone, camera".
        StringBuilder stringBuilder = new StringBuilder(context.getString(R.string.PERMISSION_CONFIRM));
        Set<String> simpleNames = new HashSet<>();

        //create list without double entries
        for (String permissionName : permissionList) {
            // Lowercased group names collapse duplicates, e.g. READ_SMS and READ_PHONE_STATE both
            // become a single "phone".
            simpleNames.add(getPermissionSimpleName(permissionName).toLowerCase());
        }

        //create message with all permissions
        for (String simpleName : simpleNames) {
            stringBuilder.append(", ").append(simpleName);
        }

        return stringBuilder.toString();
    }

    private String getPermissionSimpleName(String permission) {
        // Permissions without a case, such as ACCESS_FINE_LOCATION, get the generic phrase, and
        // several of them collapse into that one phrase.
        switch (permission) {
            case android.Manifest.permission.BLUETOOTH_SCAN:
            case android.Manifest.permission.BLUETOOTH_CONNECT:
                return PERMISSION_GROUP_BLUETOOTH;
            case android.Manifest.permission.READ_SMS:
            case android.Manifest.permission.READ_PHONE_STATE:
            case android.Manifest.permission.READ_PHONE_NUMBERS:
                return PERMISSION_GROUP_PHONE;
            case android.Manifest.permission.RECORD_AUDIO:
                return PERMISSION_GROUP_MICROPHONE;
            case android.Manifest.permission.CAMERA:
                return PERMISSION_GROUP_CAMERA;
            case android.Manifest.permission.WRITE_EXTERNAL_STORAGE:
            case android.Manifest.permission.READ_EXTERNAL_STORAGE:
                return PERMISSION_GROUP_STORAGE;
            default:
                return "all necessary permissions";
        }
    }

    /**
     * Create handler for toast message
     */
    private Handler createToastHandler(Context context) {

        // Bound to the main looper so the toast is created on the UI thread even though the Timer
        // fires on its own thread. Because dispatchMessage is overridden, every message shows the
        // toast after the default handling.
        return new Handler(Looper.getMainLooper()) {
            @Override
            public void dispatchMessage(Message msg) {
                super.dispatchMessage(msg);

                Toast.makeText(
                        context,
                        getPermissionText(context),
                        Toast.LENGTH_SHORT
                ).show();
            }
        };
    }
}
