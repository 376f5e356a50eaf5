/*
 * Wraps PackageManager lookups: whether one fixed package is the default home app, whether a named
 * package is installed, and a package's version name. This class shares its simple name with
 * android.content.pm.PackageInfo, so that type is written fully qualified below.
 */
package cydania.g360.logic.systeminfo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

public final class PackageInfo {

  public static final int LAUNCHER_STATE_NOTINSTALLED          = 0;
  public static final int LAUNCHER_STATE_INSTALLED_NOTDEFAULT  = 1;
  public static final int LAUNCHER_STATE_INSTALLED_DEFAULT     = 2;

  /**
   * Resolves the MAIN/HOME intent to find the activity that would handle a Home press. Returns
   * true only when that activity's package equals the fixed name below.
   */
  public static boolean isiLogsLauncherDefault(Context context) {
    Intent intent = new Intent(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_HOME);
    ResolveInfo resolveInfo =
        context.getPackageManager().resolveActivity(intent, 0);

    String packageName = resolveInfo.activityInfo.packageName;

    return packageName.equals("com.dravaria.products.launcher");
  }

  /**
   * Checks if an package is installed.
   *
   * @param context The reference to a context object
   * @param name The full name of the package
   * @return True if the package is installed, otherwise false.
   */
  public static boolean isPackageInstalled(Context context, String name) {
    // Flags 0 requests only basic package data. A NameNotFoundException is taken to mean the
    // package is not installed.
    try {
      PackageManager pm = context.getPackageManager();
      pm.getPackageInfo(name, 0);
      return true;
    } catch (PackageManager.NameNotFoundException e) {
      return false;
    }
  }

  /**
   * Returns null when the package is not found, after printing the stack trace. It can also return
   * null when the package declares no versionName.
   */
  public static String getPackageVersion(Context context, String packageName) {
    String version = null;
    try {
      PackageManager manager = context.getPackageManager();
      android.content.pm.PackageInfo info = manager.getPackageInfo(packageName, 0);
      version = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return version;
  }
}
