/*
 * Broadcast receiver that asks the controller to refresh the session whenever it is triggered,
 * without reading the intent; any exception is logged so it never escapes onReceive.
 */
package dravaria.android.aMobis.dualClient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dravaria.android.aMobis.util.StringHelpers;

public class RefreshTokenAlarmReceiver extends BroadcastReceiver
{
	private final static String TAG = "mobis_" + RefreshTokenAlarmReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			Controller.get().refreshSession();
		}
		catch (Exception e)
		{
			Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, e.toString(), StringHelpers.StacktraceToString(e));
		}
	}
}
