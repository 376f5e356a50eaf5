/*
 * Wraps a ChatMessage together with its per-recipient delivery records for display. It works out
 * which conversation the message belongs to, whether it is a group message, the current user's own
 * receiver record and latest receive date. It also chooses a delivery-state icon by counting how
 * many receivers have received or read the message. The current user is found by comparing ids
 * with ResourceDataHandler's parkey. getIconForMessageState also writes the status field.
 */
package cydania.g360.chat.viewobjects;

import cydania.g360.R;
import cydania.g360.chat.data.ChatMessage;
import cydania.g360.chat.data.ChatMessageReceiver;
import cydania.g360.logic.datahandler.ResourceDataHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class ViewChatMessage {
    /**
     * status starts at 0, which is CONFIRMED, until getIconForMessageState or setStatus changes
     * it.
     */
    public static final int CONFIRMED = 0;
    public static final int RECEIVED = 1;
    public static final int READ = 2;
    private ChatMessage message;
    private ArrayList<ChatMessageReceiver> receivers = new ArrayList<ChatMessageReceiver>();
    private boolean wasMsgReceived;
    private int status;

    public ViewChatMessage(){

    }

    public ViewChatMessage(ChatMessage message) {
        this();
        this.message = message;
    }

    /**
     * Returns null when there are no receivers, otherwise the group id if set. Without a group id,
     * a message the current user created maps to its first receiver, and any other message maps to
     * its creator. message must be non-null once receivers exist.
     */
    public UUID getRef_Oid() {
        if (!receivers.isEmpty()) {
            if (message.getCg_oid() != null) {
                return message.getCg_oid();
            } else {
                return message.getCreator_oid().equals(ResourceDataHandler.getInstance().getParkey())
                        ? receivers.get(0).getR_oid() : message.getCreator_oid();
            }

        } else {
            return null;
        }

    }

    public boolean isGroupMsg() {
        // Needs both more than one receiver and a group id. One receiver with a group id is not a
        // group message.
        return receivers.size() > 1 && message.getCg_oid() != null;
    }

    public ChatMessage getMessage() {
        return message;
    }

    public void setMessage(ChatMessage message) {
        this.message = message;
    }

    public ArrayList<ChatMessageReceiver> getReceivers() {
        return receivers;
    }

    public void setReceivers(ArrayList<ChatMessageReceiver> receivers) {
        this.receivers = receivers;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean wasMsgReceived() {
        return wasMsgReceived;
    }

    public void setMsgReceived(boolean wasMsgReceived) {
        this.wasMsgReceived = wasMsgReceived;
    }

    public int getIconForMessageState(boolean isWhiteTheme) {
        // default icon
        int icon = isWhiteTheme ? R.drawable.icon_done_only : R.drawable.icon_done_only_grey;
        // Both counters start at the receiver count and go down for each set date. For 3
        // receivers, all received and one read, numUnreceived is 0 and numUnread is 2, giving
        // RECEIVED. With no receivers at all, numUnread is 0, giving READ.
        int numUnreceived = receivers.size();
        int numUnread = numUnreceived;
        for (ChatMessageReceiver receiver : receivers) {
            if (receiver.getDate_received() != null) {
                numUnreceived--;
            }
            if (receiver.getDate_read() != null) {
                numUnread--;
            }
        }

        // READ takes priority. In any other mixed state status is left unchanged and the default
        // icon is returned.
        if (numUnread == 0) {
            status = READ;
            icon = R.drawable.ic_check_circle_green_18dp;
        } else if (numUnread > numUnreceived && numUnreceived == 0) {
            // more unread than unreceived
            // all msgs received
            status = RECEIVED;
            icon = isWhiteTheme ? R.drawable.ic_check_circle_white_18dp : R.drawable.ic_check_circle_grey_18dp;
        } // else stay with default

        return icon;
    }

    /**
     * Returns the first record for the current user, or null if there is none.
     */
    public ChatMessageReceiver getCurrentReceiver() {
        for (ChatMessageReceiver receiver : receivers) {
            if (receiver.getR_oid().equals(ResourceDataHandler.getInstance().getParkey())) {
                return receiver;
            }
        }

        return null;
    }

    /**
     * Only the current user's records count. While latest is null, a matching record's receive
     * date is taken as it is; after that, a record replaces it only if it was received, not
     * deleted and is later.
     */
    public Date getDateLastReceived() {
        Date latest = null;
        for (ChatMessageReceiver receiver : receivers) {
            if (receiver != null && receiver.getR_oid().equals(ResourceDataHandler.getInstance().getParkey())) {
                if (latest == null)
                    latest = receiver.getDate_received();
                else if (receiver.getDate_received() != null && receiver.getDate_deleted() == null && receiver.getDate_received().compareTo(latest) > 0) {
                    latest = receiver.getDate_received();
                }
            }
        }

        return latest;
    }
}
