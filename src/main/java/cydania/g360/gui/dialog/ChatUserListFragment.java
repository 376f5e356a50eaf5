/*
 * Supplies GenericListDialogFragment with a UserListAdapter for the data it lists; the listener
 * set in newInstance receives what is picked.
 */
package cydania.g360.gui.dialog;

import android.content.Context;

import cydania.g360.chat.adapters.UserListAdapter;
import cydania.g360.chat.data.ChatUser;
import cydania.g360.interfaces.IHasName;

import java.util.List;

/**
 * Picks chat users from a searchable list, as a dialog or as a page/pane.
 */
public class ChatUserListFragment extends GenericListDialogFragment<UserListAdapter> {

	public static ChatUserListFragment newInstance(GenericListDialogListener listener) {
		ChatUserListFragment fragment = new ChatUserListFragment();
		fragment.setListener(listener);
		return fragment;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected UserListAdapter getAdapter(Context context, List<? extends IHasName> data) {
		// The cast is unchecked, so the data handed in must consist of ChatUser elements, not
		// other IHasName types.
		return new UserListAdapter(context, (List<ChatUser>) data);
	}
}
