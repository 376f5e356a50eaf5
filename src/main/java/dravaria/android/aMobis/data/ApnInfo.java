package dravaria.android.aMobis.data;

import android.database.Cursor;
import android.net.Uri;

import dravaria.android.aMobis.dualClient.ApplicationLog;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.StringHelpers;

/**
 * Name, user and password of an access point for mobile data.
 */
public class ApnInfo {

	private static final String TAG = "mobis_ApnInfo";
	private static final Uri PREFERRED_APN = Uri.parse("content://telephony/carriers/preferapn");

	private String _apnName;
	private String _apnUser;
	private String _apnPassword;

	/**
	 * The access point the device uses now, read from the telephony provider. Its fields stay null
	 * when the provider can't be read (apps without carrier rights are refused).
	 */
	public static ApnInfo getCurrentApn() {
		ApnInfo info = new ApnInfo();
		Cursor c = null;
		try {
			c = Controller.get().getContentResolver().query(PREFERRED_APN, new String[] { "apn", "user", "password" }, null, null, null);
			if (c != null && c.moveToFirst()) {
				info._apnName = c.getString(0);
				info._apnUser = c.getString(1);
				info._apnPassword = c.getString(2);
			}
		} catch (Exception e) {
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Warn, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		} finally {
			if (c != null)
				c.close();
		}
		return info;
	}

	public String get_apnName() {
		return _apnName;
	}

	public void set_apnName(String apnName) {
		_apnName = apnName;
	}

	public String get_apnUser() {
		return _apnUser;
	}

	public void set_apnUser(String apnUser) {
		_apnUser = apnUser;
	}

	public String get_apnPassword() {
		return _apnPassword;
	}

	public void set_apnPassword(String apnPassword) {
		_apnPassword = apnPassword;
	}
}
