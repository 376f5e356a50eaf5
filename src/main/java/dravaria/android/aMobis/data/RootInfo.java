package dravaria.android.aMobis.data;

import android.os.Build;

import java.io.File;

/**
 * Whether the device is rooted: a build signed with test keys or an su binary on one of the usual
 * paths. CheckRootAsync looks in the background; isRooted answers from the last look.
 */
public class RootInfo {

	private static final String[] SU_PATHS = { "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/app/Superuser.apk",
			"/data/local/bin/su", "/data/local/xbin/su", "/system/sd/xbin/su", "/su/bin/su" };

	private static volatile boolean _rooted = false;

	public void CheckRootAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				_rooted = checkRoot();
			}
		}).start();
	}

	public static boolean isRooted() {
		return _rooted;
	}

	private static boolean checkRoot() {
		if (Build.TAGS != null && Build.TAGS.contains("test-keys"))
			return true;
		for (String path : SU_PATHS) {
			if (new File(path).exists())
				return true;
		}
		return false;
	}
}
