/*
 * Binds ChatUser entries to row_chat_user rows for the filterable adapter base class. Each row
 * shows a status icon chosen by ChatController.getIconForState and the user's name with the
 * current search terms highlighted.
 */
package cydania.g360.chat.adapters;

import android.content.Context;
import android.view.View;

import cydania.g360.R;
import cydania.g360.chat.ChatController;
import cydania.g360.chat.data.ChatUser;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.listAdapters.GenericEntityFilterAdapter;
import cydania.g360.listAdapters.viewholders.ChatUserViewHolder;

import java.util.List;

public class UserListAdapter extends GenericEntityFilterAdapter<ChatUser, ChatUserViewHolder> {

    public UserListAdapter(Context context, List<ChatUser> list) {
        super(context, R.layout.row_chat_user,list);
    }

    @Override
    protected void setLayoutForItem(int position, ChatUser item, ChatUserViewHolder viewHolder) {

        viewHolder.getStatusIcon().setImageResource(ChatController.getIconForState(item));
        String username = item.getName();
        ViewHelpers.setTextViewHighlight(viewHolder.getTheUser(),username,getCurrentSearchTerms());
        // Hidden explicitly on every bind, so a recycled row never keeps a visibility set for
        // another item.
        viewHolder.getAdditional().setVisibility(View.GONE);
    }

    @Override
    protected ChatUserViewHolder getViewHolder(View convertView) {
        return new ChatUserViewHolder(convertView);
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the item's hashCode, so two items with equal hash codes report the
        // same id.
        return getItem(position).hashCode();
    }
}
