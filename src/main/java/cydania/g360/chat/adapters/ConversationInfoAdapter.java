/*
 * Lists a conversation's users, each with a name and a state icon, in the row_chat_info layout.
 * getViewHolder hides the received and read columns that this layout also contains.
 * setLayoutForItem fills in the name and an icon that ChatController picks from the user's state.
 */
package cydania.g360.chat.adapters;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.chat.ChatController;
import cydania.g360.chat.data.ChatUser;
import cydania.g360.listAdapters.GenericEntityAdapter;

import java.util.List;

public class ConversationInfoAdapter extends GenericEntityAdapter<ChatUser, ConversationInfoAdapter.ViewHolder>
{

    public ConversationInfoAdapter(Context context, List<ChatUser> items)
    {
        super(context, R.layout.row_chat_info, items);
    }

    @Override
    protected void setLayoutForItem(int position, ChatUser item, ViewHolder holder)
    {
        // A null item leaves the row's previous content unchanged.
        if(item != null)
        {
            holder.name.setText(item.getName());
            holder.icon.setImageResource(ChatController.getIconForState(item));
        }
    }

    @Override
    protected ViewHolder getViewHolder(View convertView)
    {
        // The receipt columns are hidden once, when the holder is created, because this list has
        // no per-message dates.
        convertView.findViewById(R.id.TVChatInfoReceived).setVisibility(View.GONE);
        convertView.findViewById(R.id.TVChatInfoRead).setVisibility(View.GONE);
        return new ViewHolder(convertView);
    }

    static class ViewHolder
    {
        TextView name;
        ImageView icon;

        public ViewHolder(View convertView)
        {
            this.name = (TextView)convertView.findViewById(R.id.TVChatInfoUser);
            this.icon = (ImageView)convertView.findViewById(R.id.IVChatInfoIcon);

        }
    }
}
