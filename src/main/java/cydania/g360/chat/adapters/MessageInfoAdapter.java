/*
 * Shows one row per receiver of a sent message, with the user's name and the times the message was
 * received and read. Each ChatMessageReceiver is looked up in ChatController by its receiver id. A
 * missing date is shown as "--", and a receiver the controller does not know gets an empty row.
 * Rows reuse a ViewHolder kept in the view's tag.
 */
package cydania.g360.chat.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.chat.ChatController;
import cydania.g360.chat.data.ChatMessageReceiver;
import cydania.g360.chat.data.ChatUser;
import cydania.g360.util.DateHelpers;

import java.util.List;

public class MessageInfoAdapter extends ArrayAdapter<ChatMessageReceiver>
{
    public MessageInfoAdapter(Context context, List<ChatMessageReceiver> receiver)
    {
        super(context, R.layout.row_chat_info, receiver);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A new row's child views are looked up once and kept in the tag for recycled rows.
        if(convertView == null)
        {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.row_chat_info, parent, false);
            final ViewHolder holder = new ViewHolder();
            holder.icon = (ImageView)convertView.findViewById(R.id.IVChatInfoIcon);
            holder.user = (TextView)convertView.findViewById(R.id.TVChatInfoUser);
            holder.received = (TextView)convertView.findViewById(R.id.TVChatInfoReceived);
            holder.read = (TextView)convertView.findViewById(R.id.TVChatInfoRead);

            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder)convertView.getTag();
        ChatMessageReceiver receiver = getItem(position);

        // Only receivers known to ChatController get their row texts filled; other rows are cleared.
        ChatUser user = ChatController.getInstance().getChatUserById(receiver.getR_oid());
        if(user != null)
        {
            holder.user.setText(user.getName());
            // Example: a message that was received but not yet read shows a timestamp under
            // received and "--" under read.
            holder.received.setText(receiver.getDate_received() != null? DateHelpers.getChatTimestamp(receiver.getDate_received(), getContext()) : "--");
            holder.read.setText(receiver.getDate_read() != null? DateHelpers.getChatTimestamp(receiver.getDate_read(), getContext()) : "--");
        }
        else
        {
            // All three texts are cleared so that a recycled row does not keep another receiver's
            // data.
            holder.user.setText("");
            holder.received.setText("");
            holder.read.setText("");
        }


        return convertView;
    }

    private class ViewHolder
    {
        ImageView icon;
        TextView user;
        TextView received;
        TextView read;
    }
}
