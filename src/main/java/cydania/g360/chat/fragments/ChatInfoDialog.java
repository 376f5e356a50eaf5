/*
 * Lists either the receivers of one message or the participants of a conversation, with an
 * optional message text above the list and a back button below it. Whichever setter runs last
 * picks the mode and the list. If neither runs, the mode stays MODE_MESSAGE, the int default of 0.
 * Tapping a row passes that person's id to the listener supplied to newInstance.
 */
package cydania.g360.chat.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.chat.adapters.ConversationInfoAdapter;
import cydania.g360.chat.adapters.MessageInfoAdapter;
import cydania.g360.chat.data.ChatMessageReceiver;
import cydania.g360.chat.data.ChatUser;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.MomentDialogFragment;

import java.util.List;
import java.util.UUID;

public class ChatInfoDialog extends MomentDialogFragment {

	public static final int MODE_MESSAGE = 0;
	public static final int MODE_CONVERSATION = 1;
	
	private List<ChatMessageReceiver> receiverList;
	private List<ChatUser> userList;
	private String message;
	private int mode;
	
	private IInfoListener listener;
	
	public static ChatInfoDialog newInstance(IInfoListener listener) {
		ChatInfoDialog d = new ChatInfoDialog();
		d.listener = listener;
		return d;
	}

	/**
	 * Null hides the message area in onCreateView.
	 */
	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * Must be called before the view is created, since the mode is read only in onCreateView and
	 * in the row click listener.
	 */
	public void setReceiverList(List<ChatMessageReceiver> receiverList) {
		this.mode = MODE_MESSAGE;
		this.receiverList = receiverList;
	}

	public void setUserList(List<ChatUser> userList) {
		this.mode = MODE_CONVERSATION;
		this.userList = userList;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout ll = new LinearLayout(getActivity());
		ll.setOrientation(LinearLayout.VERTICAL);
		// The header title follows the mode: the info title for a message, the participants title
		// for a conversation.
		ll.addView(ViewHelpers.createAlternativeDialogHeader(getActivity(), mode == MODE_MESSAGE ? getCustomString(R.string.MENU_INFO) : getCustomString(R.string.CHAT_PARTICIPANTS), R.drawable.ic_information_white_48dp));

		View v = inflater.inflate(R.layout.dialog_chat_info, container, false);

		if (message != null) {
			v.findViewById(R.id.LLMessageInfoContainer).setVisibility(View.VISIBLE);
			((TextView) v.findViewById(R.id.TVChatInfoMessage)).setText(message);
		} else {
			v.findViewById(R.id.LLMessageInfoContainer).setVisibility(View.GONE);
		}
		
		ListView infoList = (ListView) v.findViewById(R.id.LVChatInfos);
		if (mode == MODE_MESSAGE) {
			MessageInfoAdapter mia = new MessageInfoAdapter(getActivity(), receiverList);
			infoList.setAdapter(mia);
		} else if (mode == MODE_CONVERSATION) {
			ConversationInfoAdapter cia = new ConversationInfoAdapter(getActivity(), userList);
			infoList.setAdapter(cia);
		}
		
		infoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mode == MODE_MESSAGE) {
					// The listener is used without a null check, so newInstance must be given a
					// non-null one.
					listener.onInfoRowClicked(((ChatMessageReceiver) parent.getItemAtPosition(position)).getR_oid());
				} else if (mode == MODE_CONVERSATION) {
					listener.onInfoRowClicked(((ChatUser) parent.getItemAtPosition(position)).getId());
				}
			}});
		
		// Height 0 with weight 1 lets the list take all the space left above the button row.
		ll.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		// Only a back button is created; the second button slot is passed null and -1.
		LinearLayout llButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
		llButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		ll.addView(llButtons);
		return ll;
	}
	
	public interface IInfoListener {
		
		/**
		 * Receives a receiver's r_oid in message mode or a user's id in conversation mode.
		 */
		public void onInfoRowClicked(UUID personID);
		
	}

}
