/*
 * Receives push messages from the Controller's push client and turns the connection-related ones
 * into calls on a single IConnectionUpdate listener. registerPushMessageInfo and
 * deregisterPushMessageInfo add this object to, and remove it from, the Controller, but only while
 * push is enabled. Between those two calls, NewMessage gets each incoming PushMessage. A
 * connection-list confirmation replaces the cached list of online users and passes it to
 * onUsersOnline. A single connection update goes to onUserConnected or onUserDisconnected. The
 * listener may be null; the cached list is still updated, but nobody is notified.
 */
package cydania.g360.chat;

import android.util.Log;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.StringHelpers;
import dravaria.android.pushClient.IPushMessageInfo;
import dravaria.android.pushClient.protokol.ConnectionInfo;
import dravaria.android.pushClient.protokol.ConnectionUpdate;
import dravaria.android.pushClient.protokol.GetConnectionListConfirmation;
import dravaria.android.pushClient.protokol.PushMessage;

import java.util.ArrayList;

public class PushCallback implements IPushMessageInfo
{
    public static abstract interface IConnectionUpdate
    {
        void onUserConnected(ConnectionUpdate con);
        void onUserDisconnected(ConnectionUpdate con);
        void onUsersOnline(ArrayList<ConnectionInfo> onlineUsers);
    }

    public static abstract interface IStatusBarUpdater
    {
        void onMessageIconChanged();
    }

    /**
     * Numeric codes 101 to 106 for message kinds, public for other classes; NewMessage dispatches
     * on the message's class instead.
     */
    public static final int UPDATENEWCHATS = 106;
    public static final int USERLIST = 101;
    public static final int CONNECTIONLIST = 102;
    public static final int CONNECTIONLISTUPDATE = 103;
    public static final int TEXTMESSAGE = 104;
    public static final int CONFIRMATION = 105;

    private final String TAG = PushCallback.class.getSimpleName().toUpperCase();
    private IConnectionUpdate connectionListener;
    /**
     * Snapshot of the users currently online. Each confirmation replaces its contents in place,
     * and this same list instance is handed to the listener, so the listener sees later
     * replacements too.
     */
    private ArrayList<ConnectionInfo> connectedUsers = new ArrayList();

    public PushCallback(IConnectionUpdate connectionListener)
    {
        this.connectionListener = connectionListener;
    }

    public void registerPushMessageInfo()
    {
        // When push is disabled the object is never registered, so NewMessage is never called.
        if(Controller.get().Push_Enabled() )
        {
            Controller.get().Push_RegisterPushMessageInfo(this);
        }
    }

    public void deregisterPushMessageInfo()
    {
        // isInitialized is checked first so that deregistering during teardown does not touch a
        // Controller that has not been set up. A failure, such as deregistering an object that was
        // never registered, is logged and swallowed.
        if(Controller.isInitialized() && Controller.get().Push_Enabled())
        {
            try
            {
                Controller.get().Push_DeregisterPushMessageInfo(this);
            }catch (Exception ex)
            {
                Log.w(TAG, "PUSH MESSAGE INFO NOT REGISTERED, SKIPPING DEREGISTER");
                ex.printStackTrace();
            }
        }
    }

    public boolean isPFRequestRunning()
    {
        return false;
    }

    @Override
    public void NewMessage(PushMessage pushMessage)
    {
        if(pushMessage instanceof GetConnectionListConfirmation)
        {
            GetConnectionListConfirmation confirmation = (GetConnectionListConfirmation)pushMessage;
            // Clearing before adding makes the list match exactly what the confirmation reports;
            // entries are kept in the order and number given.
            this.connectedUsers.clear();
            this.connectedUsers.addAll(confirmation.getConnections());

            if(this.connectionListener != null)
                this.connectionListener.onUsersOnline(this.connectedUsers);
        }

        if(pushMessage instanceof ConnectionUpdate)
        {
            ConnectionUpdate conUpd = (ConnectionUpdate)pushMessage;

            // Order of checks: the explicit disconnect flag wins; otherwise a non-empty login
            // counts as connected. For example, an update that is not a disconnect but has an
            // empty or null login still reaches onUserDisconnected.
            if(conUpd.isDisconnect())
            {
                if(this.connectionListener != null)
                    this.connectionListener.onUserDisconnected(conUpd);
            }
            else if(!StringHelpers.IsNullOrEmpty(conUpd.getConnection().getLogin()))
            {
                if(this.connectionListener != null)
                    this.connectionListener.onUserConnected(conUpd);
            }
            else
            {
                // connection info without login is treated as a disconnect
                if(this.connectionListener != null)
                    this.connectionListener.onUserDisconnected(conUpd);
            }
        }
    }

    public boolean isFinishedLoading()
    {
        return false;
    }
}
