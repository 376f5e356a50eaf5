/*
 * Callback that MessageHandler invokes with each push message it forwards.
 */
package dravaria.android.pushClient;

import dravaria.android.pushClient.protokol.PushMessage;

public interface IPushMessageInfo {
	void NewMessage(PushMessage m);
}
