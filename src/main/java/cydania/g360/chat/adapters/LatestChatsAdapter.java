/*
 * Renders the list of recent conversations. Each ViewConversation gets a row with an icon, a name,
 * the time of latest activity, the last message's text and an unread badge. getView reuses rows
 * through a ChatHolder tag and sets the visibility of each optional view on every bind, because a
 * row can be recycled for a different conversation. sortData reorders the backing list by the
 * conversations' natural order and refreshes the list; ChatPagerAdapter calls it when its page is
 * selected.
 */
package cydania.g360.chat.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.chat.ChatController;
import cydania.g360.chat.viewobjects.ViewChatMessage;
import cydania.g360.chat.viewobjects.ViewConversation;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.ParserHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class LatestChatsAdapter extends ArrayAdapter<ViewConversation>
{
    private Context context;
    /**
     * The same list object is passed to the superclass, so sorting this list reorders what the
     * adapter shows.
     */
    private List<ViewConversation> viewConversations;

    public LatestChatsAdapter(Context context, List<ViewConversation> viewConversations)
    {
        super(context,R.layout.row_latest_chats, viewConversations);
        this.context     = context;
        this.viewConversations = viewConversations;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        if (view == null)
        {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.row_latest_chats, parent, false);
            ChatHolder viewHolder = new ChatHolder();
            viewHolder.userIcon = (ImageView)view.findViewById(R.id.user_icon);
            viewHolder.username = (TextView) view.findViewById(R.id.user_name);
            viewHolder.timestamp = (TextView) view.findViewById(R.id.timestamp);
            viewHolder.msgFirstLine = (TextView) view.findViewById(R.id.msg_first_line);
            viewHolder.unreadMsgs = (TextView)view.findViewById(R.id.unread_msgs);

            view.setTag(viewHolder);
        }

        // Every row this adapter inflates gets its tag set above, so this cast holds for both new
        // and recycled rows.
        ChatHolder holder = (ChatHolder) view.getTag();

        final ViewConversation conversation = viewConversations.get(position);
        holder.username.setText(conversation.getName());
        holder.userIcon.setImageResource(conversation.getIcon());
        // Without a latest timestamp the time view is hidden entirely rather than left empty.
        final Date latestTimestamp = conversation.getLatestTimestamp();
        if(latestTimestamp != null)
        {
            holder.timestamp.setVisibility(View.VISIBLE);
            holder.timestamp.setText(DateHelpers.getChatTimestamp(latestTimestamp, getContext()));
        }
        else
            holder.timestamp.setVisibility(View.GONE);

        final ViewChatMessage lastMessage = conversation.getLastMessage();
        if(lastMessage != null)
        {
            holder.msgFirstLine.setVisibility(View.VISIBLE);
            String msg = "";
            // In group chats the sender's name is put directly in front of the message text.
            if(lastMessage.isGroupMsg())
                msg += ChatController.getInstance().getSender(getContext(), lastMessage.getMessage().getCreator_oid());
            msg += lastMessage.getMessage().getText_content();

            holder.msgFirstLine.setText(msg);

            // The current user's id is compared with the last message's creator; the result
            // matters only when nothing is unread.
            boolean wasMsgSent_byMe = lastMessage.getMessage().getCreator_oid().equals(ParserHelper.parseGuid(Controller.get().Mosys_GetParkey()));
            // Example: 3 unread messages give the badge text " 3 " in white on green, with no
            // drawable, and a bold first line.
            if(conversation.getNumUnread() > 0)
            {
                holder.unreadMsgs.setText(" " +conversation.getNumUnread() + " ");
                holder.unreadMsgs.setTextColor(Color.parseColor("#ffffff"));
                holder.unreadMsgs.setBackgroundColor(Color.parseColor("#00aa00"));
                holder.unreadMsgs.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);

                holder.msgFirstLine.setTypeface(null, Typeface.BOLD);
                holder.unreadMsgs.setVisibility(View.VISIBLE);
            }
            else
            {
                // With nothing unread the badge loses its text and background. If the current user
                // sent the last message, it shows that message's state icon instead; otherwise it
                // is hidden.
                holder.unreadMsgs.setText("");
                holder.unreadMsgs.setBackgroundColor(Color.TRANSPARENT);
                holder.msgFirstLine.setTypeface(null, Typeface.NORMAL);
                if(wasMsgSent_byMe) {
                    holder.unreadMsgs.setCompoundDrawablesWithIntrinsicBounds(
                            conversation.getLastMessage().getIconForMessageState(false),
                            0, 0, 0);
                    holder.unreadMsgs.setVisibility(View.VISIBLE);
                }
                else
                    holder.unreadMsgs.setVisibility(View.GONE);
            }
        }
        else
        {
            // A conversation without messages clears and hides both the text line and the badge,
            // so a recycled row shows nothing stale.
            holder.msgFirstLine.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
            holder.msgFirstLine.setText("");
            holder.msgFirstLine.setVisibility(View.GONE);
            holder.unreadMsgs.setVisibility(View.GONE);

        }

        return view;
    }

    public void sortData()
    {
        // Sorts in place using ViewConversation's natural ordering, then redraws.
        Collections.sort(this.viewConversations);
        this.notifyDataSetChanged();
    }

    private static class ChatHolder
    {
        ImageView userIcon;
        TextView username;
        TextView timestamp;
        TextView msgFirstLine;
        TextView unreadMsgs;
    }
}
