package cydania.g360.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public final class PermissionHelper {

    /**
     * The activity matches this code in onRequestPermissionsResult.
     */
    public static final int PERMISSION_REQUEST_CODE = 5869;

    /**
     * Returns whether given permissions are already granted.
     */
    public static boolean permissionsGranted(Context context, String... permissions) {
        // Stops at the first denied permission. With no permissions passed, result stays false, so
        // an empty list counts as not granted.
        boolean result = false;
        for (String permission : permissions) {
            result = ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
            if (!result) {
                //early return if any of given permissions is not granted
                break;
            }
        }

        return result;
    }

    /**
     * Checks whether given permissions are already granted, if not a permission request is opened.
     * Result is returned via onRequestPermissionsResult(int, String[], int[]) given activity.
     */
    public static boolean checkAndRequestPermissions(Activity activity, String... permissions) {
        if (PermissionHelper.permissionsGranted(activity, permissions)) {
            return true;
        }

        // Every given permission is requested again, including granted ones. Returning false means
        // the answer is still pending.
        ActivityCompat.requestPermissions(activity, permissions, PermissionHelper.PERMISSION_REQUEST_CODE);
        return false;
    }
}
