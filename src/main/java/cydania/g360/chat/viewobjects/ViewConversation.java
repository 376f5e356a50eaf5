package cydania.g360.chat.viewobjects;

import cydania.g360.R;
import cydania.g360.chat.ChatController;
import cydania.g360.chat.data.ChatGroup;
import cydania.g360.chat.data.ChatMessageReceiver;
import cydania.g360.chat.data.ChatUser;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.EntityHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * messages are in chronological order, since the last element counts as the newest. Natural
 * ordering puts the newest first, with ties broken by name.
 */
public class ViewConversation implements Comparable<ViewConversation> {
    private List<ViewChatMessage> messages = new ArrayList<>();
    private List<ChatUser> participants = new ArrayList<>();
    private ChatGroup group;
    private Date latestTimestamp;
    private boolean isSystemConversation;


    public ViewConversation() {

    }

    /**
     * The lists are stored as passed in, so later changes to them show up here.
     */
    public ViewConversation(Date latestTimestamp, ChatGroup group, List<ViewChatMessage> messages, List<ChatUser> participants) {
        this();
        this.latestTimestamp = latestTimestamp;
        this.group = group;
        this.messages = messages;
        this.participants = participants;
    }


    public List<ViewChatMessage> getMessages() {
        return messages;
    }

    public void setMessages(List<ViewChatMessage> messages) {
        this.messages = messages;
    }

    public boolean isGroupConversation() {
        return group != null;
    }

    public ChatGroup getGroup() {
        return group;
    }

    public void setGroup(ChatGroup group) {
        this.group = group;
    }

    public List<ChatUser> getParticipants() {
        return participants;
    }

    public Date getLatestTimestamp() {
        // The stored timestamp is used only while there are no messages.
        return getLastMessage() != null ? getLastMessage().getMessage().getCreation_date() : latestTimestamp;
    }

    public void setLatestTimestamp(Date latestTimestamp) {
        this.latestTimestamp = latestTimestamp;
    }

    /**
     * "System" is returned whenever there are no participants, even when a group is set.
     */
    public String getName() {
        if (participants != null && !participants.isEmpty()) {
            if (group != null) {
                return group.getName();
            } else {
                return participants.get(0).getName();
            }
        }
        return "System";
    }

    /**
     * returns the number unread
     */
    public int getNumUnread() {
        // Counts messages, not rows: the break stops after the first unread row for the current
        // user in each message.
        int result = 0;
        if (messages != null) {
            for (ViewChatMessage msg : messages) {
                for (ChatMessageReceiver r : msg.getReceivers()) {
                    if (r.getR_oid().equals(ResourceDataHandler.getInstance().getParkey())) {
                        //check if already read
                        if (r.getDate_read() == null) {
                            result++;
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    public ViewChatMessage getLastMessage() {
        if (messages != null && !messages.isEmpty()) {
            return messages.get(messages.size() - 1);
        }

        return null;
    }

    /**
     * gives back last unread msg
     */
    public ViewChatMessage getLastUnreadMessage() {

        // The first message from someone else that is addressed to the current user is taken
        // without checks. It is replaced only by an unread message received later, so the result
        // can be a read message.
        ViewChatMessage result = null;

        if (!EntityHelper.listIsNullOrEmpty(messages)) {
            Iterator<ViewChatMessage> iter = messages.iterator();
            while (iter.hasNext()) {
                ViewChatMessage msg = iter.next();
                if (!msg.getMessage().getCreator_oid().equals(ResourceDataHandler.getInstance().getParkey())) {
                    for (ChatMessageReceiver receiver : msg.getReceivers()) {
                        if (receiver != null && receiver.getR_oid().equals(ResourceDataHandler.getInstance().getParkey())) {
                            // check if last unread was received before this one
                            Date latestUnreadReceived = result == null ? null : result.getDateLastReceived();
                            if (result == null || (isMsgUnread(receiver)
                                    && latestUnreadReceived != null
                                    && receiver.getDate_received().compareTo(latestUnreadReceived) > 0)) {
                                result = msg;
                            }
                            // Only the first row for the current user in each message is
                            // considered.
                            break;
                        }
                    }
                }
            }

        }

        return result;
    }


    private boolean isMsgUnread(ChatMessageReceiver receiver) {
        return receiver.getDate_read() == null && receiver.getDate_deleted() == null && receiver.getDate_received() != null;
    }

    public int getStatus() {
        // Returns 0 for groups and for conversations without participants.
        if (group == null && !participants.isEmpty()) {
            return participants.get(0).getStatus();
        }

        return 0;
    }

    public UUID getOid() {
        // Throws for a conversation that has neither a group nor participants.
        return group == null ? participants.get(0).getId() : group.getId();
    }

    public boolean isDispoConversation() {
        boolean result = false;

        for (ChatUser u : participants) {
            if (u.isChatCentral()) {
                result = true;
                break;
            }
        }

        return result;
    }

    /**
     * Newest first: a conversation at 10:00 sorts before one at 09:00. A null timestamp on the
     * other side counts as the epoch, and equal times fall back to the name, ignoring case.
     */
    @Override
    public int compareTo(ViewConversation another) {
        int result = 0;
        if (another.getLatestTimestamp() == null) {
            result = new Date(0).compareTo(getLatestTimestamp());
        } else {
            result = another.getLatestTimestamp().compareTo(getLatestTimestamp());
        }
        return result == 0 ? getName().compareToIgnoreCase(another.getName()) : result;
    }


    public int getIcon() {
        int icon;
        // Single chats use the partner's state icon and groups with members use the group icon.
        // With no participants, the icon depends on the system flag.
        if (group == null && !participants.isEmpty()) {
            icon = ChatController.getIconForState(participants.get(0));
        } else if (group != null && !participants.isEmpty()) {
            icon = R.drawable.ic_group_grey;
        } else {
            icon = isSystemConversation() ?
                    R.drawable.ic_computer_grey : R.drawable.ic_user_grey;
        }

        return icon;
    }

    public boolean isSystemConversation() {
        return isSystemConversation;
    }

    public void setIsSystemConversation(boolean isSystemConversation) {
        this.isSystemConversation = isSystemConversation;
    }


    /**
     * Negative when latestTimestamp is later than currentTimestamp, the same order compareTo uses.
     * A null currentTimestamp counts as the epoch.
     */
    public int compareDatesLatestFirst(Date latestTimestamp, Date currentTimestamp) {
        int result;
        if (currentTimestamp == null) {
            result = new Date(0).compareTo(latestTimestamp);
        } else {
            result = currentTimestamp.compareTo(latestTimestamp);
        }

        return result;
    }
}
