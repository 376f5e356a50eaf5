/*
 * Turns broadcast intents into calls on an IntentAction. onReceive reads the action and the int
 * extra under MobisIntentSender.State, then calls the one IntentAction method that matches the
 * action, passing the state and the intent's whole extras bundle. An intent with an unknown action
 * is ignored. A missing state, a null action or an exception from a handler is logged as an error
 * instead of crashing the receiver.
 */
package dravaria.android.aMobis.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class AppReceiver extends BroadcastReceiver
{
	private static final String TAG = "mobis_" + AppReceiver.class.getSimpleName();
	private IntentAction intentAction;

	public AppReceiver(IntentAction intentAction)
	{
		this.intentAction= intentAction;
	}
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		Bundle extras = intent.getExtras();
		// -1 marks a missing state, so a state of -1 can never reach a handler: the check below
		// throws, and the catch only logs it.
		int state = intent.getIntExtra(MobisIntentSender.State, -1);
		try
		{
			if(state == -1)
				throw new BroadcastException("State isn't defined. It equals -1");
			
			if(action.equals(BroadcastActions.INTENT_GPS))
			{
				intentAction.actionGps(state, extras);
			} 
			else if(action.equals(BroadcastActions.INTENT_LOGIN))
			{
				intentAction.actionLogin(state, extras);
			}
			else if(action.equals(BroadcastActions.INTENT_LOGOUT))
			{
				intentAction.actionLogout(state, extras);
			}
			else if(action.equals(BroadcastActions.INTENT_LOGOUT_LOCAL))
			{
				intentAction.actionLogoutLocal(state, extras);
			}
			else if(action.equals(BroadcastActions.INTENT_MOBIS_SERVICE))
			{
				intentAction.actionMobisService(state, extras);
			}
			else if(action.equals(BroadcastActions.INTENT_PUSH))
			{
				intentAction.actionPush(state, extras);
			}
			else if(action.equals(BroadcastActions.INTENT_SYNC))
			{
				// Only sync intents carry sState; MobisIntentSender adds it only when it isn't -1,
				// so -1 here means it was never set.
				int sState = intent.getIntExtra(MobisIntentSender.SuperState, -1);
				if(sState == -1)
					throw new BroadcastException("superState of Sync isn't defined. It equals -1");
				intentAction.actionSync(sState, state, extras);
			}
			else if(action.equals(BroadcastActions.INTENT_BATTERY))
			{
				intentAction.actionBattery(state, extras);
			}
			else if(action.equals(BroadcastActions.INTENT_PWCHANGE))
			{
				intentAction.actionPWChange(state, extras);
			}
			else if(action.equals(BroadcastActions.INTENT_TIME))
			{
				intentAction.actionTimeEvent(state, extras);
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, e.toString(), e);
		}
	}
}
