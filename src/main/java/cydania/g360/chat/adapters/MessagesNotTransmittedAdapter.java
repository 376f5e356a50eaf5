/*
 * Renders a list of ChatMessage items as rows of the row_chat_user layout, each showing the
 * message text and its creation time formatted by DateHelpers.getChatTimestamp. getView inflates a
 * row only when no recycled view is passed in. It caches the row's child views in a ViewHolder
 * stored as the view's tag, so recycled rows skip the findViewById lookups.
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
import cydania.g360.chat.data.ChatMessage;
import cydania.g360.util.DateHelpers;

import java.util.List;

public class MessagesNotTransmittedAdapter extends ArrayAdapter<ChatMessage> {

	public MessagesNotTransmittedAdapter(Context context, List<ChatMessage> messages) {
		// getView inflates row_chat_user itself rather than relying on ArrayAdapter's default
		// binding.
		super(context, R.layout.row_chat_user, messages);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.row_chat_user, parent, false);
			holder = new ViewHolder();
			holder.icon = (ImageView)convertView.findViewById(R.id.IVChatUserIcon);
			holder.main = (TextView)convertView.findViewById(R.id.TVChatUserMain);
			holder.sub = (TextView)convertView.findViewById(R.id.TVChatUserSub);
			// Set only when a row is first inflated, because every row shows the subline and
			// recycled views keep this visibility.
			holder.sub.setVisibility(View.VISIBLE);
			convertView.setTag(holder);
		}
		else {
			// Recycled views handed to this adapter were created by the branch above, so their tag
			// holds the ViewHolder.
			holder = (ViewHolder)convertView.getTag();
		}

		ChatMessage message = getItem(position);
		// Every row gets the same icon whatever the message type; only the text and the timestamp
		// vary between rows.
		holder.icon.setImageResource(R.drawable.ic_message_text_blue_48dp);
		holder.main.setText(message.getText_content());
		holder.sub.setText(DateHelpers.getChatTimestamp(message.getCreation_date(), getContext()));
		
		return convertView;
	}
	
	private class ViewHolder {
		public ImageView icon;
		public TextView main;
		public TextView sub;
	}
}
