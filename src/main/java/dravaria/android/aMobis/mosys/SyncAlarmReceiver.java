/*
 * Starts a sync when an alarm broadcast arrives: the receiver reads the sync object's name from
 * the intent extras, logs the call, and asks the shared Controller to begin syncing that object.
 */
package dravaria.android.aMobis.mosys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import dravaria.android.aMobis.dualClient.ApplicationLog;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.StringHelpers;

public class SyncAlarmReceiver extends BroadcastReceiver {
	@SuppressWarnings("unused")
	private final static String TAG = "mobis_" + SyncAlarmReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// getExtras() is null when the intent carries no extras; that exception lands in the
			// catch below, as does any failure of the lookup or of BeginSync.
			String objectName = intent.getExtras().getString("SyncObjectName");
            Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Debug, TAG, "ALARM MANAGER called for [" + objectName + "]", TAG);
			Controller ci = Controller.get();
			ci.getSyncObject(objectName).BeginSync();
		}
		catch (Exception exc) {		
			try 
			{
				Controller.logMessageInternal(ApplicationLog.LogLevelInternal.Error, TAG, exc.toString(),
						StringHelpers.StacktraceToString(exc));
			} 
			catch (Exception exc2) {
				// Reached only when the application log itself throws, so the original error still
				// reaches the platform log.
				Log.e(TAG, "Error in SyncAlarmReceiver.", exc);
			}
		}
	}
}
