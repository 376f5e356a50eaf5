/*
 * Callbacks that AppReceiver dispatches to, one per action string in BroadcastActions. Each gets
 * the intent's state extra and its full extras bundle; AppReceiver catches and logs anything a
 * method throws.
 */
package dravaria.android.aMobis.broadcast;

import android.os.Bundle;

public interface IntentAction
{
	/**
	 * sState comes from the "sState" extra and state from the "state" extra; AppReceiver never
	 * calls this with either one at -1.
	 */
	void actionSync(int sState, int state, Bundle data) throws BroadcastException;
	void actionGps(int state, Bundle data) throws BroadcastException;
	void actionMobisService(int state, Bundle data) throws BroadcastException;
	void actionLogin(int state, Bundle data) throws BroadcastException;
	void actionLogout(int state, Bundle data) throws BroadcastException;
	void actionLogoutLocal(int state, Bundle data) throws BroadcastException;
	void actionTimeEvent(int state, Bundle data) throws BroadcastException;
	void actionBattery(int state, Bundle data) throws BroadcastException;
	void actionPush(int state, Bundle data) throws BroadcastException;
    void actionPWChange(int state, Bundle data) throws BroadcastException;

}
