/*
 * Renders the messages of one conversation as chat rows. Each row has a received layout and a sent
 * layout, and only one of them is shown. getView chooses the side by comparing the message
 * creator's id with the current user's id from the Controller. It then fills in the text,
 * timestamp and position marker, plus a state icon for sent rows, and attaches a long-click
 * listener. onMessageClicked builds a QuickActionBar with a location action and/or an info action.
 * Its click handler opens a GPS position dialog or a ChatInfoDialog, so the adapter's context must
 * be an ActMoment.
 */
package cydania.g360.chat.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.chat.ChatController;
import cydania.g360.chat.fragments.ChatInfoDialog;
import cydania.g360.chat.viewobjects.ViewChatMessage;
import cydania.g360.chat.viewobjects.ViewConversation;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.logic.datahandler.GPSPositionHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.ParserHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.List;

public class ChatMsgListAdapter extends ArrayAdapter<ViewChatMessage>
{
    private final Context context;
    /**
     * List that getView reads from. It comes from a second getMessages() call, separate from the
     * list given to the superclass, which remove() works on.
     */
    private final List<ViewChatMessage> messages;

    public ChatMsgListAdapter(Context context, ViewConversation conversation)
    {
        super(context,R.layout.row_message, conversation.getMessages());
        this.context     = context;
        this.messages = conversation.getMessages();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        ViewHolder viewHolder = null;

        // A new row is inflated once and its ViewHolder is stored in the tag; recycled rows reuse
        // the tag, so the link setting below is applied only when a row is first inflated.
        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row_message, parent, false);
            viewHolder = new ViewHolder(view);

            // The URL preference is read only at inflation time, so rows that already exist keep
            // their old link mask after the setting changes.
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(inflater.getContext());
            if(pref.getBoolean("GENERAL_ALLOW_URLCLICK",false))
            {
                viewHolder.received.setAutoLinkMask(Linkify.ALL);
                viewHolder.sent.setAutoLinkMask(Linkify.ALL);
            }
            view.setTag(viewHolder);
        }
        else
            viewHolder = (ViewHolder)view.getTag();

        // Final so that the listeners below capture this position's message. The listeners are
        // replaced on every bind, so a recycled row always acts on the message it currently shows.
        final ViewChatMessage message = messages.get(position);

        // messages created by other users are shown on the received side
        if(!message.getMessage().getCreator_oid().equals(ParserHelper.parseGuid(Controller.get().Mosys_GetParkey())))
        {
            view.findViewById(R.id.LLReceivedMsg).setVisibility(View.VISIBLE);
            // The sender's name is shown only in group conversations; in one-to-one chats the
            // sender is implied.
            if(message.isGroupMsg())
            {
                viewHolder.receivedSender.setVisibility(View.VISIBLE);
                viewHolder.receivedSender.setText(ChatController.getInstance().getSender(getContext(), message.getMessage().getCreator_oid()));
            }
            else
                viewHolder.receivedSender.setVisibility(View.GONE);

            viewHolder.received.setText(message.getMessage().getText_content());
            viewHolder.receivedTime.setText(DateHelpers.getChatTimestamp(message.getMessage().getCreation_date(), getContext()));

            // Only a marker icon is shown here; the coordinates themselves are read later by the
            // location action.
            if(message.getMessage().getPosition() != null)
                viewHolder.receivedSubInfo.findViewById(R.id.IVRecievedPos).setVisibility(View.VISIBLE);
            else
                viewHolder.receivedSubInfo.findViewById(R.id.IVRecievedPos).setVisibility(View.GONE);


            // Both sides are set on every bind because a recycled row may last have shown the
            // other side.
            view.findViewById(R.id.LLSentMsg).setVisibility(View.GONE);
            view.findViewById(R.id.LLReceivedMsg).setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    ChatMsgListAdapter.this.onMessageClicked(message, v);
                    return true;
                }
            });
        }
        else
        {
            view.findViewById(R.id.LLSentMsg).setVisibility(View.VISIBLE);
            viewHolder.sent.setText(message.getMessage().getText_content());
            viewHolder.sentTime.setText(DateHelpers.getChatTimestamp(message.getMessage().getCreation_date(), getContext()));

            if(message.getMessage().getPosition() != null)
                viewHolder.sentSubInfo.findViewById(R.id.IVOwnPos).setVisibility(View.VISIBLE);
            else
                viewHolder.sentSubInfo.findViewById(R.id.IVOwnPos).setVisibility(View.GONE);

            // Only sent rows get a state icon; received rows hide the whole sent layout, so a
            // stale icon left in a recycled row is not visible.
            viewHolder
                    .msgStatus
                    .setImageResource
                            (
                                    message.getIconForMessageState(true)
                            );
            view.findViewById(R.id.LLReceivedMsg).setVisibility(View.GONE);
            view.findViewById(R.id.LLSentMsg).setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    ChatMsgListAdapter.this.onMessageClicked(message, v);
                    return true;
                }
            });
        }

        return view;
    }

    private void onMessageClicked(final ViewChatMessage message, View anchor)
    {
        // The side is decided here by wasMsgReceived(), not by the creator-id comparison that
        // getView uses.
        final boolean isSentMessage = !message.wasMsgReceived();
        boolean hasLocation = message.getMessage().getPosition() != null;

        QuickActionBar bar = new QuickActionBar(getContext());
        // Example: a sent message with a position gets location (with separator) and then info; a
        // received message without a position gets no actions, and the bar is not shown.
        if(hasLocation)
        {
            QuickAction action = new QuickAction("id:loc", ActMoment.getCustomString(getContext(), R.string.ADDRESS_POSITION));
            action.setClickable(true);
            // The separator is shown only when an info action follows.
            action.setShowSeperator(isSentMessage);
            bar.addQuickAction(action);
        }

        if(isSentMessage)
        {
            QuickAction action = new QuickAction("id:info", ActMoment.getCustomString(getContext(), R.string.MENU_INFO));
            action.setClickable(true);
            action.setShowSeperator(false);
            bar.addQuickAction(action);
        }

        bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener()
        {
            @Override
            public void onQuickActionClicked(QuickActionWidget widget, int position)
            {
                // Actions are dispatched by the string id given when each QuickAction was created.
                String id = widget.getQuickAction(position).getId();
                switch(id)
                {
                    case "id:loc":
                        // Builds a Location from the stored position, with accuracy 0 and the
                        // message's creation time in milliseconds as its time.
                        Location tmp = new Location(LocationManager.GPS_PROVIDER);
                        tmp.setLatitude(message.getMessage().getPosition().getLatitude());
                        tmp.setLongitude(message.getMessage().getPosition().getLongitude());
                        tmp.setAccuracy(0);
                        tmp.setTime(message.getMessage().getCreation_date().getTime());

                        GPSPositionHandler
                                .getInstance(ChatMsgListAdapter.this.getContext())
                                .requestGPSPositionDialog
                                        (
                                                (ActMoment) ChatMsgListAdapter.this.getContext(),
                                                tmp,
                                                null,
                                                ActMoment.getCustomString(ChatMsgListAdapter.this.getContext(), R.string.ADDRESS_POSITION),
                                                null
                                        );
                        break;
                    case "id:remove":
                        // Removes the message from the adapter first, then deletes it through the
                        // controller, then refreshes the list.
                        ChatMsgListAdapter.this.remove(message);
                        ChatController.getInstance().deleteMessage(message.getMessage());
                        ChatMsgListAdapter.this.notifyDataSetChanged();
                        break;
                    case "id:info":
                        // The context is cast both to the listener interface and to ActMoment, so
                        // it must be both.
                        ChatInfoDialog dlg = ChatInfoDialog.newInstance((ChatInfoDialog.IInfoListener)getContext());
                        dlg.setReceiverList(message.getReceivers());
                        dlg.setMessage(message.getMessage().getText_content());
                        dlg.show(((ActMoment) getContext()).getSupportFragmentManager(), "frag_message_infos");
                        break;
                }
            }
        });

        // With no actions the popup is skipped, but the long click has already returned true, so
        // the event is still consumed.
        if(bar.size() > 0)
            bar.show(anchor);
    }

    /**
     * Holds the child views of an inflated row, found once; the position markers are still looked
     * up on each bind through the sub-info layouts.
     */
    private static class ViewHolder
    {
        final TextView received;
        final TextView receivedSender;
        final TextView receivedTime;
        final TextView sent;
        final TextView sentTime;
        final LinearLayout sentSubInfo;
        final LinearLayout receivedSubInfo;
        final ImageView msgStatus;

        public ViewHolder(View view)
        {
            this.received       = (TextView) view.findViewById(R.id.received_msg);
            this.receivedSender = (TextView) view.findViewById(R.id.received_sender);
            this.receivedTime   = (TextView) view.findViewById(R.id.received_time);
            this.sent           = (TextView) view.findViewById(R.id.ownmsg);
            this.sentTime       = (TextView) view.findViewById(R.id.own_time);
            this.sentSubInfo    = (LinearLayout) view.findViewById(R.id.LLSubLine);
            this.receivedSubInfo    = (LinearLayout) view.findViewById(R.id.LLRecievedSubLine);
            this.msgStatus      = (ImageView)view.findViewById(R.id.IVOwnStatus);
        }
    }
}
