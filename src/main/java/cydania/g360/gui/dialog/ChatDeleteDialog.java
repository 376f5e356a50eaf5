/*
 * Shows a No/Yes confirmation for deleting one conversation. No only closes the dialog. Yes asks
 * ChatController to delete the conversation and informs the listener only when deleteChat returns
 * true; the dialog closes in both cases. The listener and the conversation are held only in the
 * fields that newInstance sets.
 */
package cydania.g360.gui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.chat.ChatController;
import cydania.g360.chat.viewobjects.ViewConversation;
import cydania.g360.gui.ViewHelpers;

/**
 * Asks before a conversation is deleted for the current user; on yes the conversation is deleted
 * and the listener told.
 */
public class ChatDeleteDialog extends MomentDialogFragment {

	public interface IChatDeleteListener {
		void onConversationDeleted();
	}

	private IChatDeleteListener listener;
	private ViewConversation conversation;

	public static ChatDeleteDialog newInstance(IChatDeleteListener listener, ViewConversation conversation) {
		ChatDeleteDialog dialog = new ChatDeleteDialog();
		dialog.listener = listener;
		dialog.conversation = conversation;
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A fragment without the listener and conversation from newInstance, such as one the
		// system recreated, is dismissed.
		if (listener == null || conversation == null)
			dismiss();
		LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(),
				getCustomString(R.string.CONFIRM_DELETE), R.drawable.ic_alert_box_white_48dp);
		TextView text = new TextView(getActivity());
		text.setText(getCustomString(R.string.CONFIRM_DELETE_MSG));
		LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.T_No),
				R.drawable.ic_close_circle_blue_48dp, getCustomString(R.string.T_Yes), R.drawable.ic_check_circle_blue_48dp);
		buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		buttons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the deletion returns false the listener hears nothing, but the dialog still
				// closes.
				if (ChatController.getInstance().deleteChat(conversation))
					listener.onConversationDeleted();
				dismiss();
			}
		});
		return ViewHelpers.generateDialogLayout(getActivity(), header, buttons, text, !getShowsDialog());
	}
}
