package dravaria.android.aMobis.broadcast;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;

/**
 * <pre>
 * Util class for sending broadcast to aMobis.
 * The Service of the handle send all broadcast must hold this sender
 * because the sender needs a Service instance for get the PackageName.
 * </pre>
 * 
 */
public class MobisIntentSender
{
	/**
	 * AppReceiver reads these key names back, so both sides must use the same strings.
	 */
	public static final String State = "state";
	public static final String SuperState = "sState";

	private Service service;
	private String packageName = null;

	/**
	 * The package name is read once here, so service must not be null.
	 */
	public MobisIntentSender(Service service)
	{
		this.service = service;
		this.packageName = service.getApplicationContext().getPackageName();
	}

	public void sendGpsIntent(int state, Bundle data)
	{
		sendBroadcastIntent(BroadcastActions.INTENT_GPS, -1, state, data);
	}

	public void sendBatteryIntent(int state, Bundle data)
	{
		sendBroadcastIntent(BroadcastActions.INTENT_BATTERY, -1, state, data);
	}

	/**
	 * sState must not be -1. It would be left out, and AppReceiver would drop the sync broadcast.
	 */
	public void sendSyncIntent(int sState, int state, Bundle data)
	{
		sendBroadcastIntent(BroadcastActions.INTENT_SYNC, sState, state, data);
	}
	
	public void sendMobisServiceIntent(int state, Bundle data)
	{
		sendBroadcastIntent(BroadcastActions.INTENT_MOBIS_SERVICE, -1, state, data);
	}

	public void sendLoginIntent(int state, Bundle data)
	{
		sendBroadcastIntent(BroadcastActions.INTENT_LOGIN, -1, state, data);
	}
	
	public void sendLogoutIntent(int state, Bundle data)
	{
		sendBroadcastIntent(BroadcastActions.INTENT_LOGOUT, -1, state, data);
	}

	public void sendLogoutLocalIntent(int state, Bundle data)
	{
		sendBroadcastIntent(BroadcastActions.INTENT_LOGOUT_LOCAL, -1, state, data);
	}
	
	public void sendTimeIntent(int state, Bundle data)
	{
		sendBroadcastIntent(BroadcastActions.INTENT_TIME, -1, state, data);
	}	
	
	public void sendPushIntent(int state, Bundle data)
	{
		sendBroadcastIntent(BroadcastActions.INTENT_PUSH, -1, state, data);
	}

    public void sendPWChangeIntent(int state, Bundle data)
    {
        sendBroadcastIntent(BroadcastActions.INTENT_PWCHANGE, -1, state, data);
    }


	private void sendBroadcastIntent(String action, int sState, int state, Bundle data)
	{
		Intent i = new Intent();
		// Limits delivery to receivers in this application's package.
		i.setPackage(packageName);
		i.setAction(action);
		// A pending broadcast with an equal intent is replaced, so rapid states of one action can
		// collapse to the latest. Extras are not part of that comparison.
		i.addFlags(Intent.FLAG_RECEIVER_REPLACE_PENDING);

		// For the sync we need different state's
		if(sState != -1)	
			i.putExtra(SuperState, sState);

		i.putExtra(State, state);

		// data is merged after the state keys, so a "state" or "sState" entry in it overwrites
		// them.
		if (data != null)
		{
			i.putExtras(data);
		}

		service.sendBroadcast(i);
	}

	public Bundle generateSimpleBundle(String key, String message)
	{
		Bundle b = new Bundle();
		b.putString(key, message);
		return b;
	}

	public Bundle generateSimpleBundle(String key, boolean value)
	{
		Bundle b = new Bundle();
		b.putBoolean(key, value);
		return b;
	}

	/**
	 * Method for generating the data of a intent
	 *
	 * @param keys
	 *            the key's of the message's.
	 * @param messages
	 *            the message's for a specific key. The key's must have row index. This mean keys[i] with messages[i]
	 * @return the new generated data(Bundle) for the intent.
	 */
	public Bundle generateBundle(String[] keys, String[] messages) throws BroadcastException
	{
		Bundle b = new Bundle();

		// This check runs before any put. Null arrays throw NullPointerException, empty ones give
		// an empty Bundle, and a repeated key keeps its last message.
		if (keys.length != messages.length)
		{
			throw new BroadcastException("keys.length != messages.length that isn't allowed they MUST have the same length");
		}

		for (int i = 0; i < keys.length; i++)
		{
			String key = keys[i];
			String message = messages[i];

			b.putString(key, message);
		}

		return b;
	}

}
