/*
 * Holds the app's in-memory chat state as a lazily created singleton reached through getInstance.
 * initConversationList rebuilds it from the database: chat users from stored login infos that have
 * a loaded resource, group conversations from stored groups and their resolutions, then one
 * conversation per message reference oid from stored messages joined with their receiver rows.
 * onNewChatDataReceived and onNewChatGroupInfoReceived merge table changes from push syncs, and
 * the connection callbacks set users online or offline through their connection ids. Received,
 * read and deleted dates for the local parkey's receiver rows are written back through the DAOs.
 * After each change the registered listener is told, and PushMessageDialog shows one incoming
 * message with open and acknowledge buttons.
 */
package cydania.g360.chat;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActChats;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.ActOverview;
import cydania.g360.activities.MomentApp;
import cydania.g360.chat.data.ChatGroup;
import cydania.g360.chat.data.ChatGroupResolution;
import cydania.g360.chat.data.ChatMessage;
import cydania.g360.chat.data.ChatMessageReceiver;
import cydania.g360.chat.data.ChatUser;
import cydania.g360.chat.viewobjects.ViewChatMessage;
import cydania.g360.chat.viewobjects.ViewConversation;
import cydania.g360.data.login.LoginUserInfo;
import cydania.g360.data.resources.Resource;
import cydania.g360.db.daos.AbstractDao;
import cydania.g360.db.daos.ChatMessageReceiverDao;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.MomentDialogFragment;
import cydania.g360.interfaces.IChatDataProcessedListener;
import cydania.g360.interfaces.IOnNewChatDataListener;
import cydania.g360.logic.datahandler.NotificationHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.mosys.MosysTableInfo;
import dravaria.android.pushClient.protokol.ConnectionInfo;
import dravaria.android.pushClient.protokol.ConnectionUpdate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

/**
 * Acts both as the chat-data listener and as the connection-update target of its own PushCallback,
 * so push table changes and online-status events land in the same shared lists.
 */
public class ChatController implements IOnNewChatDataListener, PushCallback.IConnectionUpdate
{
	private static final String TAG = "CHATCONTROLLER";

	/**
	 * Created on first getInstance and cleared by reset, so the next getInstance builds a fresh
	 * controller with empty lists and a new PushCallback.
	 */
	private static ChatController instance;
	private PushCallback.IStatusBarUpdater statusBarUpdater;
	/**
	 * Set by createConversation when an incoming message joins the conversation currently open;
	 * onNewChatDataReceived then marks that conversation read and clears the flag.
	 */
	private boolean hasToUpdateConversation;
	/**
	 * Set to true by PushMessageDialog.onCreateView; this class only stores it and hands it back
	 * through hasToNotifyMessageIconOnResume.
	 */
	private boolean notifyMessageIconOnResume;
	private boolean isNewPush;
	private ViewConversation currentConversation;
	private PushCallback pushCallback;
	private IChatDataProcessedListener messageListener;
	private boolean chatInitialized = false;
    /**
     * Keys are message reference oids for message conversations and the conversation oid for group
     * conversations; conversations holds the same objects in insertion order, and every add or
     * remove here touches both.
     */
    private volatile HashMap<UUID, ViewConversation> conversationMap = new HashMap<>();
    private volatile List<ViewConversation> conversations = new ArrayList<>();
    /**
     * Filled by checkForNewGroups with the ids of the stored groups; createConversation drops
     * group messages whose reference oid is not listed.
     */
    private volatile List<UUID> activeGroupOids = new ArrayList<>();
    private volatile List<ChatUser> chatUsers = new ArrayList<>();

    public static final int MODE_SINGLE_CHAT = 247;
    public static final int MODE_GROUP_CHAT = 248;

	private ChatController()
	{
		// Passing this makes the controller receive the connection callbacks onUsersOnline,
		// onUserConnected and onUserDisconnected.
		pushCallback = new PushCallback(this);
	}

    /**
     * Not synchronized: the null check and the assignment are separate steps.
     */
    public static ChatController getInstance()
    {
        if (instance == null)
        {
        	instance = new ChatController();
        }
        return instance;
    }

	/**
	 * Resource type 2 picks the vehicle icon, 11 the place icon, anything else the user icon;
	 * status 1 gives the green variant and every other status the grey one, e.g. type 11 with
	 * status 0 gives ic_place_grey.
	 */
	public static int getIconForState(ChatUser u)
	{
		int resId;
		switch (u.getResType())
		{
			case 2: resId = u.getStatus() == 1 ? R.drawable.ic_vehicle_green : R.drawable.ic_vehicle_grey; break;
			case 11: resId = u.getStatus() == 1 ? R.drawable.ic_place_green : R.drawable.ic_place_grey; break;
			default: resId = u.getStatus() == 1 ? R.drawable.ic_user_green : R.drawable.ic_user_grey; break;
		}
		return resId;
	}
	
	public boolean isNewPush()
	{
		return isNewPush;
	}
	
	public void setIsNewPush(boolean newPush)
	{
		this.isNewPush = newPush;
	}
	
	public boolean isChatInitialized()
	{
		return chatInitialized;
	}
	
	/**
	 * Clears the new-push flag and cancels the status-bar notification with id 1004.
	 */
	public void resetNewPushMessages(Context context)
	{
		isNewPush = false;
		Logger.info("Show New Push called! Removing Notification...");
		NotificationHandler.doCancelActionBarNotification(context, 1004);
	}

	public void setNotifyMessageIconOnResume(boolean notify)
	{
		notifyMessageIconOnResume = notify;
	}

	public boolean hasToNotifyMessageIconOnResume()
	{
		return notifyMessageIconOnResume;
	}
	
	public List<ViewConversation> getConversations()
    {
        return conversations;
    }

	/**
	 * Builds a new list each call holding only the users flagged as chat central, in the order of
	 * chatUsers.
	 */
	public List<ChatUser> getDispoUsers()
	{
		List<ChatUser> l = new ArrayList<ChatUser>();
		for(ChatUser u : chatUsers)
		{
			if (u.isChatCentral())
				l.add(u);
		}
		return l;
	}

	private ChatUser currentUser;

	public ChatUser getCurrentUser()
	{
		return currentUser;
	}
	public void setCurrentUser(ChatUser u)
	{
		currentUser = u;
	}

	/**
	 * Sorts the shared list in place by ChatUser's natural order and returns that live list, so
	 * callers see later changes and their own changes affect the controller.
	 */
	public List<ChatUser> getChatUsers(){
		Collections.sort(chatUsers);
		return chatUsers;
	}

	public PushCallback getPushCallback() {
		return pushCallback;
	}

	public void setPushCallback(PushCallback pushCallback) {
		this.pushCallback = pushCallback;
	}

	public void setMessageListener(IChatDataProcessedListener messageListener)
	{
		this.messageListener = messageListener;
	}

	public ViewConversation getCurrentConversation()
	{
		return currentConversation;
	}

	public void setCurrentConversation(ViewConversation currentConversation)
	{
		this.currentConversation = currentConversation;
	}
	
	/**
	 * Drops only the static reference; anyone still holding this object keeps its lists and
	 * callbacks.
	 */
	public void reset()
	{
		instance = null;
	}
	
	public PushCallback.IStatusBarUpdater getStatusBarUpdater()
	{
		return statusBarUpdater;
	}
	
	public void setStatusBarUpdater(PushCallback.IStatusBarUpdater s)
	{
		if (s != null)
			Logger.info("SETTING STATUS BAR UPDATER TO " + s);
		else
			Logger.info("SETTING STATUS BAR UPDATER TO NULL");
		statusBarUpdater = s;
	}

	/**
	 * A message counts once when it was written by someone else and the local parkey's receiver
	 * row has neither a read nor a deleted date. For example, a conversation with three foreign
	 * messages, one of them read, gives 2.
	 */
	public int getCountUnreadMessages()
	{
		int i = 0;
		for (ViewConversation c : conversations)
		{
			for (ViewChatMessage m : c.getMessages())
			{
				// Don't count my own messages
				if (m.getMessage().getCreator_oid().equals(ResourceDataHandler.getInstance().getParkey()))
					continue;

				for (ChatMessageReceiver r : m.getReceivers())
				{
					if (r.getR_oid().equals(ResourceDataHandler.getInstance().getParkey()))
					{
						if (r.getDate_read() == null && r.getDate_deleted() == null)
						{
							i++;
							break;
						}
					}
				}
			}
		}
		Logger.info(String.format("COUNT UNREAD MESSAGES: %d", i));
		return i;
	}

	/**
	 * An own message counts as unsent when any of its receivers still lacks a received date; one
	 * missing date is enough, so a message delivered to two of three receivers counts.
	 */
	public int getCountUnsentMessages()
	{
		int i = 0;
		for (ViewConversation c : conversations)
		{
			for(ViewChatMessage m : c.getMessages())
			{
				// Only my own messages can be unsent
				if (!m.getMessage().getCreator_oid().equals(ResourceDataHandler.getInstance().getParkey()))
					continue;

				// Starts true, so an own message whose receiver list is empty counts as received.
				boolean msgReceiived = true;
				for (ChatMessageReceiver r : m.getReceivers())
				{
					if (r.getDate_received() == null)
					{
						msgReceiived = false;
						break;
					}
				}
				if (!msgReceiived)
					i++;
			}
		}
		Logger.info("COUNT UNSENT MESSAGES: " + i);
		return i;
	}

	/**
	 * Counts users with status 1, the value the connection callbacks set for online users.
	 */
	public int getCountOnlineUsers()
	{
		int i = 0;
		for (ChatUser u : chatUsers)
		{
			if (u.getStatus() == 1)
				i++;
		}
		return i;

	}

	/**
	 * While lastMessage is still null, each conversation's result replaces it, even if that result
	 * is null. Once it is set, a later candidate wins only when both messages have a last-received
	 * date and the candidate's is later. For example, conversations giving null, m1 (10:00) and m2
	 * (10:05) end with m2.
	 */
	public ViewChatMessage getLastUnreadMessage()
	{
		ViewChatMessage lastMessage = null;
		for (ViewConversation c : conversations)
		{
			ViewChatMessage msg = c.getLastUnreadMessage();

			if (lastMessage != null)
			{
				if (msg == null)
					continue;

				// Only messages with a receive date on both sides are compared
				if (msg.getDateLastReceived() != null)
				{
					if (lastMessage.getDateLastReceived() != null)
					{
						if (msg.getDateLastReceived().compareTo(lastMessage.getDateLastReceived()) > 0)
							lastMessage = msg;
					}
				}
			}
			else
			{
				lastMessage = msg;
			}
		}
		return lastMessage;
	}

	public List<ChatMessage> getGroupChatMessages(ArrayList<ChatUser> users)
	{
		// Joins the user ids as "id1, id2, ..." for the log line only; the returned list is a new,
		// empty one.
		String output = "";
		for(ChatUser u : users)
		{
			if(!output.equals(""))
				output += ", ";
			
			output += String.valueOf(u.getId());
		}
		
		Log.i("GROUPCHAT", "USERS COMMA SEPARATED = " + output);
		
		return new ArrayList<ChatMessage>();
	}

	public List<ChatMessage> getAllMessages()
	{
		return DaoFactory.getInstance().createChatMessageDao().getAll();
	}

	public List<ChatMessageReceiver> getAllChatReceiver()
	{
		ChatMessageReceiverDao receiverDao = DaoFactory.getInstance().createChatMessageReceiverDao();
		return receiverDao.getAll();
	}

	/**
	 * The local parkey maps to the localized "me" label. Any other oid gives the first matching
	 * user's name, both followed by ": ". An unknown oid gives null.
	 */
	public String getSender(Context context, UUID oid)
	{
		if (oid.equals(ResourceDataHandler.getInstance().getParkey()))
			return ActMoment.getCustomString(context, R.string.CHAT_ME) + ": ";

		for (ChatUser c : chatUsers)
		{
			if (c != null)
			{
				if (c.getId().equals(oid))
					return c.getName() + ": ";
			}
		}
		return null;
	}

    /**
     * Order matters: users come first because groups and conversations look participants up by id,
     * and groups come before messages so that activeGroupOids is filled before group messages are
     * filtered. With no chat users, no message conversations are built at all.
     */
    public void initConversationList(boolean doUpdateConnections)
    {
        // Everything is rebuilt, so earlier ChatUser objects, their status and connection ids are
        // dropped and new ones start with status 0.
        conversationMap.clear();
        conversations.clear();
        chatUsers.clear();
        Logger.info("START CREATING VIEWOBJECTS!");
        createChatUsers();
        createChatGroups();

        if (chatUsers != null && !chatUsers.isEmpty())
        {
            List<ViewChatMessage> viewChatmessages = createViewChatMessages();
            for (ViewChatMessage viewChatMessage : viewChatmessages)
            {
                createConversation(viewChatMessage);
            }
        }
        if (doUpdateConnections)
            Controller.get().Push_getConnectionListWithUpdatesAsync();
        chatInitialized = true;
    }

	/**
	 * Registers a non-group conversation under its last message's reference oid. It returns true
	 * only when that oid was not yet in the map and the conversation was added to both
	 * collections.
	 */
	public boolean checkConversation(ViewConversation c)
    {
        if (c.isGroupConversation())
            return false;

	    if (c.getMessages().isEmpty())
		    return false;

        if (!conversationMap.containsKey(c.getLastMessage().getRef_Oid()))
        {
            conversationMap.put(c.getLastMessage().getRef_Oid(), c);
            conversations.add(c);
            return true;
        }
        return false;
    }

	/**
	 * A message whose reference oid is already mapped is appended to that conversation. Otherwise,
	 * if it is not a dropped group message, it opens a new conversation dated at its creation
	 * time, with participants taken from its receivers.
	 */
	private void createConversation(ViewChatMessage message)
    {
        if (conversationMap.containsKey(message.getRef_Oid()))
        {
            ViewConversation conversation = conversationMap.get(message.getRef_Oid());
            conversation.getMessages().add(message);
            if (currentConversation != null && currentConversation.getOid().equals(conversation.getOid()))
                this.hasToUpdateConversation = true;
        }
        else
        {
            if (message.isGroupMsg() && !activeGroupOids.contains(message.getRef_Oid()))
                return;

            List<ViewChatMessage> l = new ArrayList<>();
            l.add(message);
            ViewConversation conversation = new ViewConversation(message.getMessage().getCreation_date(), null, l, getChatUsersForMessage(message));
            // A message from the empty GUID with no resolvable participants marks the new
            // conversation as a system conversation.
            if (EntityHelper.GUID_EMPTY.equals(message.getMessage().getCreator_oid()) && conversation.getParticipants().isEmpty())
                conversation.setIsSystemConversation(true);
            conversationMap.put(message.getRef_Oid(), conversation);
            conversations.add(conversation);
        }
    }

	/**
	 * Maps each receiver other than the local parkey to a known chat user; receivers without a
	 * matching user are skipped. The local list shadows the field, so the field is reached through
	 * this.chatUsers.
	 */
	private List<ChatUser> getChatUsersForMessage(ViewChatMessage message)
    {
        ArrayList<ChatMessageReceiver> receivers = message.getReceivers();
        List<ChatUser> chatUsers = new ArrayList<>(receivers.size());

        for (ChatMessageReceiver r : receivers)
        {
	        // Groupmessages might have our parkey as receiver. We don't have to do anything here.
	        if (r.getR_oid().equals(ResourceDataHandler.getInstance().getParkey()))
		        continue;

            for (ChatUser u : this.chatUsers)
            {
                if (u.getId().equals(r.getR_oid()))
                {
                    chatUsers.add(u);
                    break;
                }
            }
        }
	    // Without other receivers the creator is the participant
	    if (chatUsers.isEmpty())
	    {
		    ChatUser cu = getChatUserById(message.getMessage().getCreator_oid());
		    if (cu != null)
			    chatUsers.add(cu);
	    }
        return chatUsers;
    }

	/**
	 * Wraps every stored message, attaches all stored receivers, and keeps only messages that
	 * ended up with at least one receiver.
	 */
	private List<ViewChatMessage> createViewChatMessages()
	{
		List<ChatMessage> msgs = getAllMessages();
		List<ViewChatMessage> vmsgs = new ArrayList<>();

		for (ChatMessage m : msgs)
		{
            vmsgs.add(new ViewChatMessage(m));
		}
		buildMessages(vmsgs, getAllChatReceiver());
		return vmsgs;
	}

	/**
	 * Compares every message with every receiver, so the cost grows with messages times receivers.
	 * Messages written by others are flagged as received, and messages with no receiver are
	 * removed through the iterator to keep the list consistent while it is walked.
	 */
	private void buildMessages(List<ViewChatMessage> vmsgs, List<ChatMessageReceiver> receivers)
	{
		Iterator<ViewChatMessage> iter = vmsgs.iterator();
		while (iter.hasNext())
		{
			ViewChatMessage vcm = iter.next();
            if (!vcm.getMessage().getCreator_oid().equals(ResourceDataHandler.getInstance().getParkey()))
                vcm.setMsgReceived(true);
			for (ChatMessageReceiver r : receivers)
			{
				if (r.getCm_oid().equals(vcm.getMessage().getId()))
					vcm.getReceivers().add(r);
			}

			if (vcm.getReceivers().isEmpty())
				iter.remove();
		}
	}

	/**
	 * Login infos whose resource is not among the loaded resources are skipped. Each user starts
	 * with status 0, and the one whose id equals the parkey becomes currentUser; with no match,
	 * currentUser keeps its earlier value.
	 */
	private void createChatUsers()
	{
		List<LoginUserInfo> users = DaoFactory.getInstance().createLoginUserInfoDao().getAll();
		for (LoginUserInfo user : users)
		{
			Resource res = ResourceDataHandler.getInstance().getResourceInAllLoadedResources(user.getR_oid());
			if (res == null)
			{
				continue;
			}
            ChatUser chatUser = new ChatUser(user.getR_oid(), user.getLogin(), res.getName(), 0);
			chatUser.setIsChatCentral(user.isChat_center());
			chatUsers.add(chatUser);
			if (chatUser.getId().equals(ResourceDataHandler.getInstance().getParkey()))
				setCurrentUser(chatUser);
		}
	}

	/**
	 * Loads all groups and all resolutions; checkForNewGroups removes each resolution from that
	 * list once it is assigned to a group.
	 */
	private void createChatGroups()
	{
		DaoFactory df = DaoFactory.getInstance();
		List<ChatGroup> groups = df.createChatGroupDao().getAll();
		List<ChatGroupResolution> groupResolutions = df.createChatGroupResolutionDao().getAll();
		checkForNewGroups(groupResolutions, groups);
	}

	/**
	 * Sets every user's status to 0 but leaves their connection id lists untouched.
	 */
	public void offline()
	{
		for (ChatUser u : chatUsers)
		{
			u.setStatus(0);
		}
	}

	/**
	 * Returns the first user whose connection id list contains cid, or null.
	 */
	public ChatUser getChatUserByCid(int cid)
	{
		for (ChatUser u : chatUsers)
		{
			if (u.getCids().contains(cid))
				return u;
		}
		return null;
	}

	/**
	 * A "WEB_" prefix is stripped so that a login such as "WEB_abc" matches the user with client
	 * login "abc"; a null login gives null.
	 */
	public ChatUser getChatUserByLogin(String login)
    {
	    if (login == null)
		    return null;

	    if (login.startsWith("WEB_"))
        {
        	login = login.substring(4);
        }
		for (ChatUser u : chatUsers)
		{
			if (u.getClientLogin().equals(login))
				return u;
		}
		return null;
	}

    /**
     * The DAO's save result counts as success when it is zero or greater.
     */
    public boolean saveMessage(ChatMessage chatMessage)
    {
        return DaoFactory.getInstance().createChatMessageDao().save(chatMessage) >= 0;
    }

    /**
     * Own messages get a deleted date on the message itself, while others' messages get it on the
     * local parkey's receiver row. Each row is saved on its own, outside any transaction, so rows
     * saved before an exception stay saved, and the method then returns false.
     */
    public boolean deleteChat(ViewConversation conv)
    {
        try
        {
            Iterator<ViewChatMessage> iter = conv.getMessages().iterator();
            while (iter.hasNext())
            {
                ViewChatMessage msg = iter.next();
                if (msg.getMessage().getCreator_oid().equals(ResourceDataHandler.getInstance().getParkey()))
                {
                    msg.getMessage().setDate_deleted(new Date(Controller.get().clock_getCurrentTimeMillis()));
                    saveMessage(msg.getMessage());
                }
                else
                {
                    for(ChatMessageReceiver r : msg.getReceivers())
                    {
                        if(r.getR_oid().equals(ResourceDataHandler.getInstance().getParkey()))
                        {
                            r.setDate_deleted(new Date(Controller.get().clock_getCurrentTimeMillis()));
                            saveReceiver(r);
                            break;
                        }
                    }
                }
            }
            conv.getMessages().clear();
            conv.getParticipants().clear();
            conversations.remove(conv);
            conversationMap.remove(conv.getLastMessage().getRef_Oid());
            return true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Collects at most one receiver per message, the local parkey's row, and stamps them all in a
     * single transaction through setReceiverStateReceived; messages without such a row are
     * ignored.
     */
    public void setDateReceived(List<ViewChatMessage> messageList)
    {
		List<ChatMessageReceiver> listReceiver = new ArrayList<>();
        Iterator<ViewChatMessage> msgs = messageList.iterator();
        while (msgs.hasNext())
        {
            ViewChatMessage msg = msgs.next();

            Iterator<ChatMessageReceiver> rcvs = msg.getReceivers().iterator();
            while (rcvs.hasNext())
            {
               ChatMessageReceiver r = rcvs.next();
               if(r.getR_oid().equals(ResourceDataHandler.getInstance().getParkey()))
               {
	               listReceiver.add(r);
                   break;
               }
            }
        }
	    setReceiverStateReceived(listReceiver);
    }

    /**
     * Works like setDateReceived but sets the read date, which also overwrites the read date of
     * messages that were already read.
     */
    public void setDateRead(List<ViewChatMessage> messageList)
    {
		ArrayList<ChatMessageReceiver> listReceiver = new ArrayList<ChatMessageReceiver>();
        Iterator<ViewChatMessage> msgs = messageList.iterator();
        while (msgs.hasNext())
        {
            ViewChatMessage msg = msgs.next();
            Iterator<ChatMessageReceiver> rcvs = msg.getReceivers().iterator();
            while (rcvs.hasNext())
            {
                ChatMessageReceiver r = rcvs.next();
                if(r.getR_oid().equals(ResourceDataHandler.getInstance().getParkey()))
                {
                    listReceiver.add(r);
                    break;
                }
            }
        }
        setReceiverStateRead(listReceiver);
    }
    
    private void setDateDeleted(ArrayList<ViewChatMessage> messageList)
    {
        ArrayList<ChatMessageReceiver> listReceiver = new ArrayList<ChatMessageReceiver>();
        Iterator<ViewChatMessage> msgs = messageList.iterator();
        while (msgs.hasNext())
        {
            ViewChatMessage msg = msgs.next();
            Iterator<ChatMessageReceiver> rcvs = msg.getReceivers().iterator();
            while (rcvs.hasNext())
            {
                ChatMessageReceiver r = rcvs.next();
                if(r.getR_oid().equals(ResourceDataHandler.getInstance().getParkey()))
                {
                    listReceiver.add(r);
                    break;
                }
            }
        }
        setReceiverStateDeleted(listReceiver);
    }
    
    /**
     * Scans every conversation's messages in turn and returns the first message with the given id,
     * or null.
     */
    public ViewChatMessage getMessageById(UUID oid)
    {
         for (ViewConversation vc : conversationMap.values())
         {
             if (vc.getMessages() != null)
	         {
	             for (ViewChatMessage msg : vc.getMessages())
	             {
	                 if (msg.getMessage().getId().equals(oid))
		                 return msg;
	             }
	         }
         }
         return null;
    }
    
    /**
     * Deregisters the push message info before dropping the singleton, so the PushCallback held by
     * this instance stops receiving.
     */
    public void unregister()
    {
    	if (pushCallback != null)
    		pushCallback.deregisterPushMessageInfo();
    	reset();
    }
	/**
	 * Finds only conversations keyed by the user's id; returns null otherwise.
	 */
	public ViewConversation getConversation(ChatUser user)
	{
		return conversationMap.get(user.getId());
	}
    public ViewConversation getConversation(ViewChatMessage msg)
	{
		return msg != null && conversationMap.containsKey(msg.getRef_Oid()) ? conversationMap.get(msg.getRef_Oid()) : null;
	}
	public ChatUser getChatUserById(UUID oid)
    {
        for (ChatUser u : chatUsers)
        {
            if (u.getId().equals(oid))
                return u;
        }
        return null;
    }

    /**
     * Creates a new receiver DAO on each call and treats a save result of zero or more as success.
     */
    public boolean saveReceiver(ChatMessageReceiver receiver)
    {
        ChatMessageReceiverDao chatDao = DaoFactory.getInstance().createChatMessageReceiverDao();
        return chatDao.save(receiver) >= 0;
    }

    /**
     * Each row is stamped with the clock at its own save, so times within one batch can differ
     * slightly. An exception is printed and endTransaction is then not reached.
     */
    public void setReceiverStateRead(ArrayList<ChatMessageReceiver> receiver)
    {
        try
        {
            AbstractDao.getDb().startTransaction();

            Iterator<ChatMessageReceiver> rcvs = receiver.iterator();
            while (rcvs.hasNext())
            {
                ChatMessageReceiver r = rcvs.next();
                r.setDate_read(new Date(Controller.get().clock_getCurrentTimeMillis()));
                saveReceiver(r);
            }
            AbstractDao.getDb().endTransaction(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Same pattern as setReceiverStateRead, setting the received date.
     */
    public void setReceiverStateReceived(List<ChatMessageReceiver> receiver)
    {
        try
        {
            AbstractDao.getDb().startTransaction();

            for (ChatMessageReceiver r : receiver)
            {
                r.setDate_received(new Date(Controller.get().clock_getCurrentTimeMillis()));
                saveReceiver(r);
            }
            AbstractDao.getDb().endTransaction(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    /**
     * Same pattern, setting the deleted date.
     */
    private void setReceiverStateDeleted(ArrayList<ChatMessageReceiver> receiver)
    {
        try
        {
            AbstractDao.getDb().startTransaction();

            Iterator<ChatMessageReceiver> rcvs = receiver.iterator();
            while (rcvs.hasNext())
            {
                ChatMessageReceiver r = rcvs.next();
                r.setDate_deleted(new Date(Controller.get().clock_getCurrentTimeMillis()));
                saveReceiver(r);
            }
            AbstractDao.getDb().endTransaction(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * New messages are handled only when both infos are present and the receiver table reported
     * inserts. Those rows are loaded by row guid, joined, filtered, added to conversations and
     * marked received. Updated receiver rows are then copied onto the matching in-memory
     * receivers.
     */
    @Override
    public void onNewChatDataReceived(MosysTableInfo info, MosysTableInfo receiverInfo)
    {
	    boolean hasChatData = false;
	    List<ViewChatMessage> viewMessages = null;
	    if (receiverInfo != null)
	    {
		    if (info != null)
		    {
			    if (receiverInfo.RowsInserted.size() > 0)
			    {

				    // Only the newly inserted receiver rows are joined, so a new message whose
				    // receivers arrive in another sync is dropped by buildMessages here.
				    List<ChatMessageReceiver> receivers = DaoFactory.getInstance().createChatMessageReceiverDao().getByGuids("__mosys_row_guid", EntityHelper.collectionToList(receiverInfo.RowsInserted.keySet()));
				    viewMessages = new ArrayList<>();
				    List<ChatMessage> messages = DaoFactory.getInstance().createChatMessageDao().getByGuids("__mosys_row_guid", EntityHelper.collectionToList(info.RowsInserted.keySet()));

				    for (ChatMessage m : messages)
				    {
					    viewMessages.add(new ViewChatMessage(m));
				    }

				    buildMessages(viewMessages, receivers);

				    for (ViewChatMessage m : viewMessages)
				    {
					    createConversation(m);
				    }

				    setDateReceived(viewMessages);

				    if (hasToUpdateConversation)
				    {
					    // Marks every message of the open conversation read, because one of the
					    // new messages joined it.
					    setDateRead(currentConversation.getMessages());
					    hasToUpdateConversation = false;
				    }
				    hasChatData = true;
			    }
		    }

		    // Runs whenever receiverInfo is present, even without message info. Rows whose message
		    // is not in any in-memory conversation are skipped.
		    if (receiverInfo.RowsUpdated.size() > 0)
		    {
			    List<ChatMessageReceiver> receivers = DaoFactory.getInstance().createChatMessageReceiverDao().getByGuids("__mosys_row_guid", EntityHelper.collectionToList(receiverInfo.RowsUpdated.keySet()));
			    for (ChatMessageReceiver cmr : receivers)
			    {
				    ViewChatMessage msg = getMessageById(cmr.getCm_oid());
				    if (msg == null)
					    continue;

				    for (ChatMessageReceiver msg_cmr : msg.getReceivers())
				    {
					    // Matches by receiver id and copies all three dates, so a date cleared in
					    // the database is cleared in memory too.
					    if (msg_cmr.getId().equals(cmr.getId()))
					    {
						    msg_cmr.setDate_deleted(cmr.getDate_deleted());
						    msg_cmr.setDate_received(cmr.getDate_received());
						    msg_cmr.setDate_read(cmr.getDate_read());
						    break;
					    }
				    }
			    }
		    }
	    }
	    // The sync request fires only after inserted messages were processed. The processed
	    // callback always fires, with true only when at least one message survived receiver
	    // filtering.
	    if (messageListener != null)
	    {
		    if (hasChatData)
		    {
			    messageListener.onMessageDataNeedSync();
		    }
		    messageListener.onMessageDataProcessed(!EntityHelper.listIsNullOrEmpty(viewMessages));
	    }
    }


    /**
     * Any inserted or deleted group or resolution rebuilds the whole state through
     * initConversationList.
     */
    @Override
    public void onNewChatGroupInfoReceived(MosysTableInfo groupInfo, MosysTableInfo resolutionInfo)
    {
        ArrayList<ViewConversation> newConversations = new ArrayList<ViewConversation>();
	    boolean refreshGroupList = false;
        Logger.info(String.format("ChatGroupResolution - Updates [%d] | Inserts [%d] | Deletes [%d]", resolutionInfo.RowsUpdated.size(), resolutionInfo.RowsInserted.size(), resolutionInfo.RowsDeleted.size()));
	    // Only inserted or deleted groups or resolutions trigger a rebuild; updates alone are just
	    // logged. The rebuild recreates every ChatUser with status 0 and no connection ids, and
	    // true requests the connection list again to restore online status.
	    if (resolutionInfo.RowsInserted.size() > 0 || resolutionInfo.RowsDeleted.size() > 0 || groupInfo.RowsInserted.size() > 0 || groupInfo.RowsDeleted.size() > 0)
	    {
		    refreshGroupList = true;
	        initConversationList(true);
        }

        if (messageListener != null && refreshGroupList)
        {
            // newConversations is never filled, so the listener always receives an empty list.
            messageListener.onGroupDataProcessed(newConversations);
        }
    }

	/**
	 * Diese Funktion leert die Teilnehmer der Gruppenkonversationen, zu denen die übergebenen Zuordnungen gehören
	 */
	private void checkForDeletedParticipants(ArrayList<ChatGroupResolution> vcgs)
	{
		// Each group's participants are cleared at most once, even when several resolutions point
		// to the same group.
		if (!vcgs.isEmpty())
		{
			List<UUID> removedUsersGroups = new ArrayList<>();
            for (ChatGroupResolution cgr : vcgs)
            {
                // Find the conversation that is associated with the received ChatGroupResolutions
                for (ViewConversation con : conversations)
                {
                    if (!con.isGroupConversation() || !cgr.getCg_oid().equals(con.getOid()) || removedUsersGroups.contains(cgr.getCg_oid()))
                        continue;

                    con.getParticipants().clear();
                    removedUsersGroups.add(cgr.getCg_oid());
                    break;
                }
            }
		}
	}

	/**
	 * Diese Funktion guckt ob irgendwelche aktuellen Konversationen neue Leute zugewiesen bekommen haben und
	 * trägt diese dann entsprechend hinzu
	 */
	private void checkForNewParticipants(ArrayList<ChatGroupResolution> vcgs)
	{
		// Each matched resolution is removed from the passed list through the iterator, leaving
		// only the resolutions with no matching group conversation.
		if (!vcgs.isEmpty())
		{
			Iterator<ChatGroupResolution> itr = vcgs.iterator();
			while (itr.hasNext())
			{
                ChatGroupResolution cgr = itr.next();
                for (ViewConversation con : conversations)
                {
                    if (con.isGroupConversation() && cgr.getCg_oid().equals(con.getGroup().getId()))
                    {
                        con.getParticipants().add(getChatUserById(cgr.getR_oid()));
                        itr.remove();
                    }
                }
            }
		}
	}

	/**
	 * Hier nehmen wir uns alle bekannten Gruppen (also die, die aus der Datenbank kommen!) und pushen diese in die
	 * viewserver-endliste
	 */
	private void checkForNewGroups(List<ChatGroupResolution> vcgs, List<ChatGroup> chatGroups)
	{
		// Builds one group conversation per stored group, dated at the group's creation. Matching
		// resolutions become participants and are removed from the list; a resolution whose user
		// is not known adds null as a participant.
		activeGroupOids.clear();
		for (ChatGroup group : chatGroups)
		{
			activeGroupOids.add(group.getId());

			ViewConversation con = new ViewConversation();
			con.setGroup(group);
			con.setLatestTimestamp(group.getDate_created());

			Iterator<ChatGroupResolution> itr = vcgs.iterator();
			while (itr.hasNext())
			{
                ChatGroupResolution cgr = itr.next();
                if (cgr.getCg_oid().equals(group.getId()))
                {
                    con.getParticipants().add(getChatUserById(cgr.getR_oid()));
                    itr.remove();
                }
            }

			// A group is added only when its oid is not yet mapped; after the clear in
			// initConversationList, every group is added.
			if (!conversationMap.containsKey(con.getOid()))
			{
				conversationMap.put(con.getOid(), con);
				conversations.add(con);
			}
		}
	}

	/**
	 * Every connection whose login maps to a known user adds its id to that user and sets status
	 * 1. The listener is notified even when the list is empty or nothing matched.
	 */
	@Override
	public void onUsersOnline(ArrayList<ConnectionInfo> infos)
	{
		for (ConnectionInfo info : infos)
		{
			ChatUser user = getChatUserByLogin(info.getLogin());
			if (user != null)
			{
				user.getCids().add(info.getConnId());
				user.setStatus(1);
			}
		}

		if (messageListener != null)
		{
			messageListener.onConnectionChanged();
		}
	}

	@Override
	public void onUserDisconnected(ConnectionUpdate info)
	{
		// Integer.valueOf makes remove take the id as an object rather than as a list index; the
		// user goes offline only when an id was actually removed and none remain.
		ChatUser user = getChatUserByCid(info.getConnectionId());
		if (user != null)
		{
			// If there was a cid set, we remove it. If it's the last cid of a user, we set him offline.
            if (user.getCids().remove(Integer.valueOf(info.getConnectionId())) && user.getCids().isEmpty())
            	user.setStatus(0);
        }

		if (messageListener != null)
			messageListener.onConnectionChanged();
	}

	@Override
	public void onUserConnected(ConnectionUpdate info)
	{
        // Looks the user up by login rather than by connection id, since the new id is not yet on
        // any user; a user can hold several ids at once.
        ChatUser user = getChatUserByLogin(info.getConnection().getLogin());

		if (user != null)
        {
			user.getCids().add(info.getConnectionId());
            user.setStatus(1);
        }

		if (messageListener != null)
			messageListener.onConnectionChanged();
	}

	/**
	 * Checks every key, so a message reference oid also counts as an existing group.
	 */
	public boolean groupExists(UUID oid)
    {
        return conversationMap.containsKey(oid);
    }

    /**
     * Selects stored messages whose cg_oid equals oid and whose __mosys_clientupdatedate is
     * positive.
     */
    public List<ChatMessage> getNotSendMessagesForGroup(UUID oid)
    {
        return DaoFactory.getInstance().createChatMessageDao().getByGuids("cg_oid", EntityHelper.entityToList(oid), " AND __mosys_clientupdatedate > 0", null);
    }

    /**
     * Saves all rows inside the DAO's own transaction. Save results are ignored, and an exception
     * is printed instead of being thrown.
     */
    public void saveReceivers(List<ChatMessageReceiver> chatMessageReceivers)
    {
        try
        {
            ChatMessageReceiverDao receiverDao = DaoFactory.getInstance().createChatMessageReceiverDao();
            receiverDao.openTransaction();

            for (ChatMessageReceiver r : chatMessageReceivers)
            {
                receiverDao.save(r);
            }

            receiverDao.endTransaction(true);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    
    public boolean deleteMessage(ChatMessage message)
    {
    	return false;
    }
	
    public ArrayList<ChatMessage> getMessagesForUser(ChatUser user)
    {
    	return null;
    }

	/**
	 * Dialog for one incoming message; numUnread switches the unread-count header on, and userCon
	 * supplies the sender name.
	 */
	public static class PushMessageDialog extends MomentDialogFragment
	{
		private ViewChatMessage chatMessage;
		private ViewConversation userCon;
		private int numUnread;
		/**
		 * Set by either button before dismiss; when still false at dismiss, the message icon is
		 * refreshed on the UI thread.
		 */
		private boolean messageProcessed;

		/**
		 * numUnread starts at 0, which hides the unread header until setUnread is called.
		 */
		public static PushMessageDialog newInstance(final ViewChatMessage chatMessage)
		{
		    PushMessageDialog dialog = new PushMessageDialog();
            dialog.chatMessage = chatMessage;
			dialog.numUnread = 0;
            return dialog;
		}
		
		public void setUnread(int numUnread)
		{
			this.numUnread = numUnread;
		}
		
		/**
		 * The overview activity also refreshes its related views on every dismissal. Errors from
		 * the getActivity branch are logged, and super.onDismiss always runs.
		 */
		@Override
		public void onDismiss(DialogInterface dialog)
		{
			try
			{
				Activity act = getActivity();
				if (act != null)
				{
					if (!messageProcessed)
					{
						act.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								ChatController.getInstance().getStatusBarUpdater().onMessageIconChanged();
							}
						});
					}
					if (act instanceof ActOverview)
					{
						ActOverview mOverview = (ActOverview) act;
						mOverview.refreshRelatedViews();
					}
				}
			}
			catch (Exception e)
			{
				Logger.error("Context not available! Refresh not possible!", e);
			}
			super.onDismiss(dialog);
		}

		@Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// The conversation is found through the message's reference oid; without one, the
			// sender line is hidden.
			userCon = getInstance().getConversation(chatMessage);
			messageProcessed = false;

			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.T_NewMessage),
																			   R.drawable.ic_message_text_white_48dp);
			LinearLayout content = (LinearLayout) inflater.inflate(R.layout.chat_message, container, false);
			if (numUnread != 0)
            {
            	content.findViewById(R.id.LLChatMessageHeader).setVisibility(View.VISIBLE);
                ((TextView)content.findViewById(R.id.receivedTotal)).setText(getCustomString(R.string.CHAT_NUMUNREAD) + ": " + numUnread);
                ((TextView)content.findViewById(R.id.receivedLast)).setText(getCustomString(R.string.CLIENT_PUSH_LASTMES) + ":");
			}
            else
			{
                content.findViewById(R.id.LLChatMessageHeader).setVisibility(View.GONE);
			}
			if (userCon != null)
            {
				((TextView) content.findViewById(R.id.TVPMDReceivedSender)).setText(userCon.getName());
			}
			else
			{
				content.findViewById(R.id.TVPMDReceivedSender).setVisibility(View.GONE);
			}
			if (chatMessage != null)
			{
				((TextView) content.findViewById(R.id.TVPMDReceivedMsg)).setText(chatMessage.getMessage().getText_content());
				// Today shows only the time, the calendar day 86400000 ms (24 hours) earlier shows
				// the yesterday label plus the time, and anything older shows the full date and
				// time.
				long timestamp = chatMessage.getMessage().getCreation_date().getTime();
				if (DateHelpers.compareDate(new Date(timestamp), new Date(Controller.get().clock_getCurrentTimeMillis())) == 0)
				{
					((TextView) content.findViewById(R.id.TVPMDReceivedTime)).setText(DateHelpers.getDaytimeFromTime(timestamp, 5));
				}
				else if (DateHelpers.compareDate(new Date(timestamp), new Date(Controller.get().clock_getCurrentTimeMillis() - 86400000L)) == 0)
				{
					((TextView)content.findViewById(R.id.TVPMDReceivedTime)).setText(getCustomString(R.string.yesterdayText)
																					 + " " + DateHelpers.getDaytimeFromTime(timestamp, 5));
				}
				else
				{
					((TextView)content.findViewById(R.id.TVPMDReceivedTime)).setText(DateHelpers.getDateTimeSimpleFromTime(timestamp, getActivity()));
				}
			}

			LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(),
                                                                   getCustomString(R.string.Menu_ActView),
															   R.drawable.ic_arrow_right_bold_circle_blue_48dp,
															   getCustomString(R.string.ACKNOLEDGE),
															   R.drawable.ic_check_circle_blue_48dp);
			// Opens the chat list with request code 34 and marks the message processed, so dismiss
			// skips the icon refresh.
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Intent novoIntent = new Intent(getActivity(), ActChats.class);
					getActivity().startActivityForResult(novoIntent, 34);

					messageProcessed = true;
					dismiss();
				}
			});
			buttons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Acknowledge marks only the conversation's last unread message read (or the
					// shown message without a conversation), then updates the icon and starts a sync.
					ChatController
							.getInstance()
							.setDateRead(new ArrayList<ViewChatMessage>()
										       {{ add(userCon != null ? userCon.getLastUnreadMessage() : chatMessage); }});

					getInstance().getStatusBarUpdater().onMessageIconChanged();
					((MomentApp) getActivity().getApplication()).doSync();

					messageProcessed = true;
					dismiss();
				}
			});
			// Raises the flag read back through hasToNotifyMessageIconOnResume each time the view
			// is created.
			ChatController.getInstance().setNotifyMessageIconOnResume(true);
			return ViewHelpers.generateDialogLayout(getActivity(), header, buttons, content, !getShowsDialog());
	    }
	}
}
