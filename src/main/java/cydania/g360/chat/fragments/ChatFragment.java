/*
 * Displays one conversation: its messages in a list, a header with the conversation name and an
 * icon, a text field with a send button, and an optional position attachment. newInstance supplies
 * the conversation and the info listener. onCreateView builds the views and picks mode from
 * whether the conversation has a group, and onViewCreated sets button states and the header and
 * marks the messages read. A position message takes two steps that share attachmentType and
 * chatPos: the attachment menu sets the type to 4, and chatPositionReceived stores the position
 * and shows the attachment strip. sendNewClientMessage then builds, stores and appends the message
 * and resets both fields.
 */
package cydania.g360.chat.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;

import cydania.g360.R;
import cydania.g360.activities.ActChats;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.chat.ChatController;
import cydania.g360.chat.adapters.ChatMsgListAdapter;
import cydania.g360.chat.data.ChatMessage;
import cydania.g360.chat.data.ChatMessageReceiver;
import cydania.g360.chat.data.ChatPosition;
import cydania.g360.chat.data.ChatUser;
import cydania.g360.chat.viewobjects.ViewChatMessage;
import cydania.g360.chat.viewobjects.ViewConversation;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.interfaces.IFragmentSwitcher;
import cydania.g360.logic.datahandler.GPSPositionHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

public class ChatFragment extends Fragment {

	private static final String TAG = ChatFragment.class.getSimpleName().toUpperCase();

	private EditText msgBody;
	private ListView sentMessages;

	/**
	 * Set only by newInstance and dereferenced in onCreateView without a check, so the fragment
	 * must be created through newInstance.
	 */
	private ViewConversation curConversation;

	private ImageButton btnSend;
	private ImageButton attachmentBtn;
	private TextView showReceiver;
	private ImageView userIcon;

	private ChatMsgListAdapter msgAdapter;

	// 1 = text message, 4 = position message
	private int attachmentType = 1;
	/**
	 * Non-null only between chatPositionReceived and hideAttachment; sendNewClientMessage treats
	 * null as a plain text message.
	 */
	private ChatPosition chatPos;
	
	// 247 = single conversation, 248 = group conversation
	private int mode;

	/**
	 * Receives the first participant's id when the header of a non-group conversation is tapped;
	 * if null, that tap does nothing.
	 */
	private ChatInfoDialog.IInfoListener listener;

	/**
	 * The host activity, used by the landscape back button to replace the chat with an empty
	 * fragment.
	 */
	private IFragmentSwitcher fragmentSwitcher;
	
	/**
	 * Both values go straight into fields rather than an arguments bundle, so they exist only on
	 * this instance.
	 */
	public static ChatFragment newInstance(ChatInfoDialog.IInfoListener listener, ViewConversation curConversation) {
		ChatFragment cf = new ChatFragment();
		cf.listener = listener;
        cf.curConversation = curConversation;
		return cf;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and with it the conversation and listener set by newInstance, when
		// the activity is recreated on a configuration change.
		setRetainInstance(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host must implement IFragmentSwitcher; a failed cast is rethrown with a message
			// naming the activity.
			fragmentSwitcher = (IFragmentSwitcher) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement IFragmentSwitcher interface!");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.act_chat, container,false);

		// In portrait the activity's home icon is swapped for a left arrow.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			((ImageView) getActivity().findViewById(R.id.ABImageHome)).setImageResource(R.drawable.ic_arrow_left_bold_circle_white_36dp);
		}

		showReceiver = (TextView) v.findViewById(R.id.actualReceiver);
		// System conversations get no listener, so their header name cannot be tapped.
		if(!curConversation.isSystemConversation()) {
            showReceiver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(curConversation.isGroupConversation()) {
                        // The host activity must also implement IInfoListener to receive taps from
                        // the participant dialog.
                        ChatInfoDialog d = ChatInfoDialog.newInstance((ChatInfoDialog.IInfoListener) getActivity());
                        d.setUserList(curConversation.getParticipants());
                        d.show(getActivity().getSupportFragmentManager(), "frag_con_info");
                    } else {
                        if(listener != null) {
                            // For a single conversation the first participant is taken as the
                            // other person.
                            listener.onInfoRowClicked(curConversation.getParticipants().get(0).getId());
                        }
                    }
                }
            });
        }

		attachmentBtn = (ImageButton) v.findViewById(R.id.IBAttachment);
		
		btnSend = (ImageButton) v.findViewById(R.id.IBSendMessage);
		btnSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendNewClientMessage();
			}
		});

		// The same button as attachmentBtn, looked up again.
		v.findViewById(R.id.IBAttachment).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showAttachmentMenu(v);				
			}
		});
		
		msgBody = (EditText) v.findViewById(R.id.ETMsgBody);
		sentMessages = (ListView) v.findViewById(R.id.LVsentMessages);
		userIcon = (ImageView) v.findViewById(R.id.ac_user_icon);

		msgAdapter = new ChatMsgListAdapter(getActivity(), curConversation);
		sentMessages.setAdapter(msgAdapter);
		// A conversation without a group is treated as single, otherwise as a group.
		if (curConversation.getGroup() == null) {
			mode = 247;
		} else {
			mode = 248;
		}
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Not every layout has this back button, hence the null check.
		if (view.findViewById(R.id.IBBackFromChat) != null) {
			view.findViewById(R.id.IBBackFromChat).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				    // In portrait the chat stands in place of the list: back to it as the phone's back.
				    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				        getActivity().onBackPressed();
				        return;
				    }
				    // In landscape the chat sits in the right container; the conversation is
				    // checked with the controller before that container gets an empty
				    // PlainFragment.
				    ChatController.getInstance().checkConversation(curConversation);
				    fragmentSwitcher.switchFragment(R.id.FLFragmentContainerRight, new PlainFragment(), true, false);
				}
			});
		}
		// The attachment button is hidden unless the CHAT_POSITION_ACTIVE preference is true,
		// which defaults to false.
		if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("CHAT_POSITION_ACTIVE", false)){
			attachmentBtn.setVisibility(View.VISIBLE);
		} else {
			attachmentBtn.setVisibility(View.GONE);
		}
		// Send starts disabled for an empty field; the watcher below keeps it in step with later
		// typing.
		if(msgBody.length() == 0){
			btnSend.setEnabled(false);
		}
		
		if(curConversation.isSystemConversation()) {
            msgBody.setEnabled(false);
            attachmentBtn.setEnabled(false);
        }
		
		msgBody.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String text = s.toString().trim();
				// The text is trimmed first, so a field holding only spaces such as "   " leaves
				// send disabled.
				if(text.equals("") || !(text.length() > 0)){
					btnSend.setEnabled(false);
				} else {
					btnSend.setEnabled(true);
				}
			}
		});
		
		// mode was set in onCreateView, which the framework runs before this method.
		if(mode == 248) {
		    showReceiver.setText(curConversation.getName());;
		    userIcon.setImageResource(R.drawable.ic_group_grey);
		} else if(mode == 247) {
		    showReceiver.setText(curConversation.getName());
			// A system conversation, or one with no participants, shows the computer icon instead
			// of a participant state icon.
			if(!curConversation.isSystemConversation() && !curConversation.getParticipants().isEmpty()) {
			    userIcon.setImageResource(ChatController.getIconForState(curConversation.getParticipants().get(0)));
			} else {
				userIcon.setImageResource(R.drawable.ic_computer_grey);
			}
		}

		setMessageStateRead();
		// TRANSCRIPT_MODE_NORMAL scrolls to new items only when the list is already showing its
		// last item.
		sentMessages.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
	}
	
	/**
	 * Sets the read date on all conversation messages, refreshes the status-bar message icon, asks
	 * the host to refresh its fragments and starts a sync; the host must be an ActChats whose
	 * application is a MomentApp.
	 */
	public void setMessageStateRead(){
		ChatController.getInstance().setDateRead(curConversation.getMessages());
		ChatController.getInstance().getStatusBarUpdater().onMessageIconChanged();
		((ActChats)getActivity()).updateFragments();
		((MomentApp)getActivity().getApplication()).doSync();
	}
	
	public void updateViews() {
		// Only single conversations show a participant state icon, so only they are refreshed; a
		// group keeps its group icon.
		if ((curConversation != null) && (mode==247) && !curConversation.getParticipants().isEmpty()) {
			userIcon.setImageResource(ChatController.getIconForState(curConversation.getParticipants().get(0)));
		}
	}
	
	public void updateAdapter(){
		msgAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Enables send even with empty text, because a position alone can make a message; the type 4
	 * that sendNewClientMessage needs is set by the attachment menu, not here.
	 */
	public void chatPositionReceived(LatLng position) {
		chatPos = new ChatPosition(position.latitude, position.longitude);
		btnSend.setEnabled(true);
		showAttachment(ActMoment.getCustomString(getActivity(), R.string.ADDRESS_POSITION));
	}
	
	private void showAttachment(String text) {
		// Get overall view as basis
		if (getView() == null) {
			return;
		}
		LinearLayout layoutAttach = (LinearLayout) getView().findViewById(R.id.LLAttachContainer);
		layoutAttach.setVisibility(View.VISIBLE);
		TextView tvText = (TextView) layoutAttach.findViewById(R.id.TVAttachmentText);
		tvText.setText(ActMoment.getCustomString(getActivity(), R.string.ATTACHMENT) + ": " + text);
		// Tapping the label shows the stored position in the GPS position dialog, as a Location
		// with accuracy 0; the host must be an ActMoment.
		layoutAttach.findViewById(R.id.TVAttachmentText).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Location loc = new Location(LocationManager.GPS_PROVIDER);
				loc.setLatitude(chatPos.getLatitude());
				loc.setLongitude(chatPos.getLongitude());
				loc.setAccuracy(0);
				GPSPositionHandler.getInstance(getActivity()).requestGPSPositionDialog((ActMoment) getActivity(), loc, null, ActMoment.getCustomString(getActivity(), R.string.ADDRESS_POSITION), null);
			}
		});
		layoutAttach.findViewById(R.id.IVAttachDelete).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideAttachment();
			}
		});
	}
	
	private void hideAttachment() {
		// State is reset before the view check, so a later send falls back to a text message even
		// when no view exists.
		chatPos = null;
		attachmentType = 1;
		// Not trimmed here: any remaining text, spaces included, keeps send enabled.
		if(msgBody.getText().toString().isEmpty()) {
			btnSend.setEnabled(false);
		}
		// Get overall view as basis
		if (getView() == null) {
			return;
		}
		LinearLayout layoutAttach = (LinearLayout) getView().findViewById(R.id.LLAttachContainer);
		TextView tvText = (TextView) layoutAttach.findViewById(R.id.TVAttachmentText);
		tvText.setText(ActMoment.getCustomString(getActivity(), R.string.ATTACHMENT));
		layoutAttach.setVisibility(View.GONE);
	}
	
	/**
	 * Send outgoing chatmessage from {@link #msgBody}
	 */
	public void sendNewClientMessage() {
		String msg = msgBody.getText().toString().trim();
		// Without a stored position the type falls back to 1, so a position message needs both
		// type 4 from the attachment menu and a position from chatPositionReceived.
		if (chatPos == null) {
			attachmentType = 1;
		}
		// Sends when the trimmed text is non-empty or a position is attached; empty text with no
		// position does nothing.
		if (!msg.equals("") || (attachmentType == 4)) {
			ViewChatMessage vcMessage = new ViewChatMessage();
			ChatMessage chatMessage = new ChatMessage(ChatController.getInstance().getCurrentUser().getId());
			chatMessage.setId(UUID.randomUUID());
			chatMessage.setMessage_type(attachmentType);
			// A position sent without text carries the position label as its text.
			chatMessage.setText_content(msg.isEmpty() ? ActMoment.getCustomString(getActivity(), R.string.ADDRESS_POSITION) : msg);
			// The creation time comes from Controller's clock rather than from new Date() on the
			// device.
			chatMessage.setCreation_date(new Date(Controller.get().clock_getCurrentTimeMillis()));

			if (attachmentType == 4) {
				chatMessage.setPosition(chatPos);
			}
			if (curConversation.getGroup() != null){
				chatMessage.setCg_oid(curConversation.getGroup().getId());
			}
			
			ArrayList<ChatMessageReceiver> receivers = new ArrayList<ChatMessageReceiver>();
			// Example: three participants including the current user give two receivers, each with
			// a new id and this message's id.
			for (ChatUser u : curConversation.getParticipants()) {
				// Do not add self (again)
				if ((u != null) && !u.getId().equals(ResourceDataHandler.getInstance().getParkey())) {
					receivers.add(new ChatMessageReceiver(UUID.randomUUID(), u.getId(), chatMessage.getId()));
				}
			}
			// Receivers are saved and attached to the view message before the message itself is
			// saved.
			ChatController.getInstance().saveReceivers(receivers);
			vcMessage.setReceivers(receivers);
			
			vcMessage.setMessage(chatMessage);

			curConversation.setLatestTimestamp(chatMessage.getCreation_date());
			// Appending must come before checkNewConversation, which looks for a conversation
			// holding exactly one message.
			curConversation.getMessages().add(vcMessage);

			ChatController.getInstance().saveMessage(chatMessage);
			msgAdapter.notifyDataSetChanged();
			checkNewConversation();
			
			// Clearing the field fires the text watcher, which disables send; hideAttachment then
			// clears the position and the type.
			msgBody.setText("");
			hideAttachment();

			((MomentApp)getActivity().getApplication()).doSync();
		}
	}
	private void checkNewConversation() {
        // A count of 1 means the message just sent started the conversation; only then is the
        // controller asked to check it, and the host refreshes its fragments when that check
        // returns true.
        if(curConversation.getMessages().size() == 1 && ChatController.getInstance().checkConversation(curConversation)) {
            ((ActChats)getActivity()).updateFragments();
		}
	}
	public void showAttachmentMenu(View button) {
		// One quick action, with id "id:loc", offers to attach the current position.
		final QuickActionBar quickBar = new QuickActionBar(getActivity());
		QuickAction action = new QuickAction(getActivity(), "id:loc", R.drawable.ic_my_location_blue, ActMoment.getCustomString(getActivity(), R.string.ADDRESS_POSITION));
		action.setClickable(true);
		action.setShowSeperator(false);
		quickBar.addQuickAction(action);
		quickBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
			
			@SuppressWarnings("deprecation")
            @Override
			public void onQuickActionClicked(QuickActionWidget widget, int position) {
				if (widget.getQuickAction(position).getId().equals("id:loc")) {
					// Check if GPS is working
					if (!((MomentApp)getActivity().getApplication()).startGPSPositionHandler()) {
						Toast.makeText(getActivity(), R.string.CLIENT_GPS_NOK, Toast.LENGTH_SHORT).show();
						return;
					}
					// The return code picks the outcome: 0 opens the no-GPS dialog, 1 and 3 show
					// toasts, and any other value marks the next message as a position message.
					// chatPos is filled separately by chatPositionReceived.
					int returnCode = ((MomentApp)getActivity().getApplication()).getGPSPositionHandler().requestGPSPositionDialog((ActMoment) getActivity(), ((ActMoment) getActivity()).getHandler(), true);
					if (returnCode == 0) {
						GeneralDialogs.NoGPSDialog gps = GeneralDialogs.NoGPSDialog.newInstance();
						gps.show(getActivity().getSupportFragmentManager(), "fragment_nogps");
					} else if (returnCode == 1) {
						Toast.makeText(getActivity(), ActMoment.getCustomString(getActivity(), R.string.T_addressNoOwn), Toast.LENGTH_SHORT).show();
					} else if (returnCode == 3) { // Not precise enough (in this case)
						Toast.makeText(getActivity(), ActMoment.getCustomString(getActivity(), R.string.GPS_ACCURACY_INFO), Toast.LENGTH_SHORT).show();
					} else {
						attachmentType = 4;
					}
				}
			}
		});
		quickBar.show(button);
	}
	
	/**
	 * Check if current group exists and if not dialog gets shown
	 */
	public void checkGroup(){
		// The tag check stops a second group-deleted dialog from opening while one is already
		// shown.
		if(getActivity().getSupportFragmentManager().findFragmentByTag("frag_groupdeleted")==null){
			// Applies only to group conversations whose id the controller no longer knows; the
			// non-cancelable dialog is given the group's unsent messages.
			if(curConversation.isGroupConversation() && !ChatController.getInstance().groupExists(curConversation.getOid())) {
					GeneralDialogs.InfoDialog d = GeneralDialogs.InfoDialog.newInstance((ActChats) getActivity());
					d.setCancelable(false);
					d.setHeaderText(ActMoment.getCustomString(getActivity(), R.string.CHAT_GROUP_DELETED));
					d.setInfoText(ActMoment.getCustomString(getActivity(), R.string.CHAT_GROUP_HAS_BEEN_DELETED));
					d.useSingleButton();
					d.setMessages(ChatController.getInstance().getNotSendMessagesForGroup(curConversation.getOid()));
					d.show(getActivity().getSupportFragmentManager(), "frag_groupdeleted");
			}
		}
	}
}
