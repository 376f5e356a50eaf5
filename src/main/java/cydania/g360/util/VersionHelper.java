package cydania.g360.util;

import android.content.Context;

import cydania.g360.logic.systeminfo.PackageInfo;

public final class VersionHelper {

    /**
     * The version name of this app, or null when the package cannot be found.
     */
    public static String getVersion(Context context) {
        return PackageInfo.getPackageVersion(context, context.getPackageName());
    }
}
