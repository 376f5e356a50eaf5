/*
 * Routes each incoming push message by its runtime type on a background thread. handleMessageAsync
 * queues the message on a cached thread pool whose worker runs handleMessage. Automatic messages
 * are activated and their reply is sent through the PushClient, logout and project-sync simple
 * messages act locally, and confirmations, text and other messages go to the registered
 * IPushMessageInfo observers. setPushClient must be called before messages that use pc arrive. The
 * observer list is guarded by this object's monitor, while handling itself holds no lock.
 */
package dravaria.android.pushClient;

import dravaria.android.aMobis.dualClient.ApplicationLog.LogLevelInternal;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.pushClient.protokol.AutomaticMessage;
import dravaria.android.pushClient.protokol.Confirmation;
import dravaria.android.pushClient.protokol.GetConnectionListConfirmation;
import dravaria.android.pushClient.protokol.GetPortfolioConfirmation;
import dravaria.android.pushClient.protokol.GetUserListConfirmation;
import dravaria.android.pushClient.protokol.PushMessage;
import dravaria.android.pushClient.protokol.PushMessageTypes;
import dravaria.android.pushClient.protokol.SimpleMessage;
import dravaria.android.pushClient.protokol.TextMessage;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Handler, ob Message automatisch behandeln, oder ob Message zur Anwendung
 * geleitet werden kann
 */
public class MessageHandler {
	private static final String TAG = "mobis_" + MessageHandler.class.getSimpleName();
	private PushClient pc;
	/**
	 * A cached pool starts a new thread whenever none is idle, so several messages can be handled
	 * at the same time and in no fixed order.
	 */
	private ThreadPoolExecutor _threadPool = (ThreadPoolExecutor)Executors.newCachedThreadPool();
    /**
     * Created on first registration, and null while nothing has registered; read and written only
     * under this object's monitor.
     */
    private ArrayList<IPushMessageInfo> _pushMessageObservers;

	public void setPushClient(PushClient pc) {
		this.pc = pc;
	}

	/**
	 * Returns at once; nothing from the handling reaches the caller.
	 */
	public void handleMessageAsync(PushMessage m)
	{
		HandleMessageDelegate delegate = new HandleMessageDelegate(m);
		_threadPool.execute(delegate);
	}

	public class HandleMessageDelegate implements Runnable{
	    PushMessage _message;
	    public HandleMessageDelegate(PushMessage m){
	        _message = m;
	    }
	    public void run(){
			handleMessage(_message);
	    }
	}
	
	public void handleMessage(PushMessage m) {
		if (m instanceof AutomaticMessage) {
            Controller.logMessageInternal(LogLevelInternal.Debug, TAG, "Handle Automatic Message: " + m.getType(), TAG);
			try {
				// Any exception from activate or from sending the reply is answered with an Error
				// confirmation built from m and the exception text. If that send also fails, the
				// failure is only logged.
				PushMessage respMsg = ((AutomaticMessage) m).activate();
				pc.sendMessageAsync(respMsg);
			} catch (Exception e) {
				Confirmation conf = new Confirmation(m, "Error");
				conf.set_additionalInfo(e.getMessage());
				conf.set_extendedInfo(e.toString());
				try {
					pc.sendMessageAsync(conf);
				} catch (Exception e1) {
					Controller.logMessageInternal(LogLevelInternal.Error, TAG, e1.toString(), StringHelpers.StacktraceToString(e1));
				}
			}
		} else if (m instanceof SimpleMessage) {
			// Simple messages of any other type are dropped with no log entry or reply.
			if (m.getType() == PushMessageTypes.Logout) {
				Controller.logMessageInternal(LogLevelInternal.Debug, TAG, "Handle LOGOUT Message!", TAG);
				pc.set_Logout();
			} else if (m.getType() == PushMessageTypes.SyncProjectDB) {
				Controller.logMessageInternal(LogLevelInternal.Debug, TAG, "Handle SYNCDB Message!", TAG);
				try {
					// With Mosys disabled, the sync request is ignored and no confirmation is
					// sent.
					if (Controller.get().Mosys_Enabled()) {
						if (Controller.get().Mosys_SyncRunning() == false) {
							// start additional background-sync
							Controller.get().Mosys_StartSync();
						} else {
							// sync is already running, set flag for pending sync
							Controller.get().Mosys_SetPendingSync();
						}
					}
				} catch (Exception e) {
					Controller.logMessageInternal(LogLevelInternal.Error, TAG, "ERROR ON SYNC PROJECT: " + e.toString(), StringHelpers.StacktraceToString(e));
					Confirmation conf = new Confirmation(m, "Error");
					conf.set_additionalInfo(e.getMessage());
					conf.set_extendedInfo(e.toString());
					try {
						pc.sendMessageAsync(conf);
					} catch (Exception e1) {
						Controller.logMessageInternal(LogLevelInternal.Error, TAG, e1.toString(), StringHelpers.StacktraceToString(e1));
					}
					return;
				}

			}
		} else if (m instanceof Confirmation) {
			// Notify Trigger of ConnectionList, UserList & Portfolio
			if (m.getClass().equals(Confirmation.class))
				NotifyPushMessageInfoObservers(m);
			else if(m instanceof GetConnectionListConfirmation)
				NotifyPushMessageInfoObservers(m);
			else if (m instanceof GetUserListConfirmation)
				NotifyPushMessageInfoObservers(m);
			else if(m instanceof GetPortfolioConfirmation)
				NotifyPushMessageInfoObservers(m);

		} else if (m instanceof TextMessage) {
			TextMessage textMsg = (TextMessage)m;
			String logMessage = "TEXTMESSAGE RECEIVED:\r\n";
			logMessage += "Subject: " + textMsg.get_subject() + "\r\n";
			logMessage += "Body: " + textMsg.get_body() + "\r\n";
			logMessage += "MimeType: " + textMsg.get_mimeType();
			Controller.logMessageInternal(LogLevelInternal.Debug, TAG, logMessage, TAG);
			NotifyPushMessageInfoObservers(m);
		}else {
			String logMessage = "PushMessage Type: " + m.getType() + "\r\n";
			logMessage += "PushMessage ID: " + m.get_id();
			Controller.logMessageInternal(LogLevelInternal.Debug, TAG, logMessage, TAG);
			// Notify all Observers for Push Message
			NotifyPushMessageInfoObservers(m);
		}
	}

	/**
	 * Duplicates are not checked, so a callback registered twice is notified twice per message.
	 */
	public synchronized void RegisterPushMessageInfo(IPushMessageInfo callback) {
		if (_pushMessageObservers == null)
			_pushMessageObservers = new ArrayList<IPushMessageInfo>();
		_pushMessageObservers.add(callback);
	}

	/**
	 * Removes a registered observer
	 */
	public synchronized void DeregisterPushMessageInfo(IPushMessageInfo callback) {
		// remove drops only the first occurrence, so a callback registered twice needs two calls.
		if (_pushMessageObservers != null
				&& _pushMessageObservers.contains(callback))
			_pushMessageObservers.remove(callback);
	}

	/**
	 * Notifies every observer about a received push message
	 */
	protected void NotifyPushMessageInfoObservers(PushMessage m) {
		ArrayList<IPushMessageInfo> observers = null;
		// The list is copied under the lock and the callbacks run outside it, so a callback may
		// register or deregister without ConcurrentModificationException, and slow callbacks do
		// not block other threads.
		synchronized (this) {
			if (_pushMessageObservers != null)
				observers = new ArrayList<IPushMessageInfo>(_pushMessageObservers);
		}
		if (observers != null) {
			for (IPushMessageInfo observer : observers)
				try {
					// An observer that throws is logged, and the remaining observers still get the
					// message.
					observer.NewMessage(m);
				} catch (Exception e) {
					Controller.logMessageInternal(LogLevelInternal.Error, TAG, "Error in Notify Observer Callback: "
							+ e.toString(), StringHelpers.StacktraceToString(e));
				}
		}
	}
}
