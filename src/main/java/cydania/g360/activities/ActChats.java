/*
 * Runs the chat screen, with the list of latest conversations in the left container and, when the
 * layout has one, a conversation or an empty placeholder in the right container. initActivityData
 * puts the list on the left, and a click on a conversation puts a ChatFragment on the right; in
 * portrait the left pane is hidden so only one pane shows, and onBackPressed undoes that. The
 * ChatController singleton holds the shared state: the activity registers as its message listener
 * in onResume, and sets or clears the current conversation as chats open and close. Controller
 * callbacks and updateHandler messages all end in updateFragments, which refreshes whichever
 * fragments are showing.
 */
package cydania.g360.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.model.LatLng;

import cydania.g360.R;
import cydania.g360.chat.ChatController;
import cydania.g360.chat.data.ChatUser;
import cydania.g360.chat.fragments.ChatFragment;
import cydania.g360.chat.fragments.ChatInfoDialog;
import cydania.g360.chat.fragments.LatestChatsFragment;
import cydania.g360.chat.fragments.PlainFragment;
import cydania.g360.chat.viewobjects.ViewConversation;
import cydania.g360.data.resources.Resource;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.ChatDeleteDialog;
import cydania.g360.gui.dialog.ChatUserListFragment;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.GenericListDialogFragment;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.interfaces.ConversationClickListener;
import cydania.g360.interfaces.IFragmentSwitcher;
import cydania.g360.interfaces.IHasName;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.Logger;

import dravaria.android.aMobis.broadcast.BroadcastException;
import dravaria.android.aMobis.dualClient.Controller;

import java.util.List;
import java.util.UUID;

public class ActChats extends ActMoment implements IFragmentSwitcher, ChatDeleteDialog.IChatDeleteListener,
        ChatInfoDialog.IInfoListener, GeneralDialogs.IInfoListener, GenericListDialogFragment.GenericListDialogListener,
        ConversationClickListener {

    /**
     * Assigned in onCreate and used again in onResume, so the two must run in that order.
     */
    private ChatController chatController;
    private static final String TAG = "ActChats".toUpperCase();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fetched before super.onCreate, so the field is already set for the rest of creation.
        chatController = ChatController.getInstance();
        // onCreate runs on the main thread, so runOnUiThread runs this at once rather than later.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                chatController.getStatusBarUpdater().onMessageIconChanged();
            }
        });
        super.onCreate(savedInstanceState);

    }

    /**
     * Sets up the action bar: the title, today's date from the Controller clock as the subtitle, a
     * home button and an options button, and it hides both extra action slots.
     */
    @Override
    protected void initMenu() {
        ((TextView) findViewById(R.id.ABInfoText)).setText("Chat");
        ((TextView) findViewById(R.id.ABInfoSubText)).setText(DateHelpers.getDateFromTime(Controller.get()
                .clock_getCurrentTimeMillis(), 2, this));
        ((ImageView) findViewById(R.id.ABImageHome)).setImageResource(R.drawable.ic_home_white_48dp);

        // Home behaves exactly like Back, so in portrait with a chat open it returns to the list
        // instead of leaving the screen.
        findViewById(R.id.LLABHome).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });

        findViewById(R.id.LLABOptions).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When the GENERAL_SHOW_MENU preference is false (it defaults to true), the
                // options button asks for the admin password instead of opening the menu.
                if (!PreferenceManager.getDefaultSharedPreferences(ActChats.this).getBoolean(
                        "GENERAL_SHOW_MENU", true)) {
                    showAdminPWView(2);
                } else {
                    showMenu(v);
                }
            }
        });

        findViewById(R.id.LLABAction1).setVisibility(View.GONE);
        findViewById(R.id.LLABAction2).setVisibility(View.GONE);

    }

    @Override
    public void actionPush(int PushEventType, Bundle blob) throws BroadcastException {
        super.actionPush(PushEventType, blob);
        // The superclass handles every push; type 26 only gets an extra log line here.
        if (PushEventType == 26)
            Logger.info("PUSH LOGGED OUT!");
    }

    /**
     * Builds the screen by nesting the chat layout inside the shared container layout.
     */
    @Override
    protected void initGui(int RotateCount_) {
        setContentView(R.layout.act_chats);
        // The chat body is looked up before the second setContentView replaces the window content,
        // and it is then attached under LLMainBody.
        LinearLayout body = (LinearLayout) findViewById(R.id.LLActChats);

        setContentView(R.layout.layoutcontainer);
        LinearLayout mainBody = (LinearLayout) findViewById(R.id.LLMainBody);
        mainBody.addView(body);

    }

    /**
     * Fills the panes: the conversation list always, and the right pane according to the layout
     * and the orientation.
     */
    @Override
    protected void initActivityData() {
        LatestChatsFragment conversationFragment = LatestChatsFragment.newInstance(this);

        // replace=true and no back stack entry, so the list replaces whatever the left container
        // held and Back cannot remove it.
        switchFragment(R.id.FLFragmentContainerLeft, conversationFragment, true, false);

        // The right container exists only in layouts that define it; without it the list is the
        // only pane.
        if (findViewById(R.id.FLFragmentContainerRight) != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment currentlyShownSide = fragmentManager.findFragmentById(R.id.FLFragmentContainerRight);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    && findViewById(R.id.FLFragmentContainerRight) != null) {
                // In landscape the activity subscribes to the list's conversation clicks so it can
                // open chats beside the list.
                conversationFragment.setListener(this);

                if (currentlyShownSide == null) {
                    // Added only when the right pane is empty, so a chat that survived a rotation
                    // is not covered by the placeholder.
                    switchFragment(R.id.FLFragmentContainerRight, new PlainFragment(), false, false);
                }
            }
            else {
                // Outside landscape, any fragment left in the right container, for example after
                // rotating from landscape, is removed.
                if (currentlyShownSide != null) {
                    fragmentManager.beginTransaction().remove(currentlyShownSide).commit();
                }

            }

        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Ends the chat screen with RESULT_OK, handing control back to the activity that started it.
     */
    private void showOverview() {
        this.setResult(RESULT_OK);
        this.finish();

    }

    @Override
    protected String getActivityName() {
        return getCustomString(R.string.CHAT);
    }

    /**
     * Dispatches update messages by code. Codes 102 and 103 refresh the open chat's views, 1001
     * refreshes its adapter, and 42 passes on a received position. Each of these acts only when
     * the right container holds a ChatFragment; otherwise the message is dropped.
     */
    private final Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 103 || msg.what == 102) {

                Fragment currentFragment = getCurrentlySideFragment();
                if (getCurrentlySideFragment() != null && getCurrentlySideFragment() instanceof ChatFragment) {
                    ((ChatFragment) currentFragment).updateViews();
                }
            }

            if (msg.what == 1001) {

                Fragment currentFragment = getCurrentlySideFragment();
                if (getCurrentlySideFragment() != null && getCurrentlySideFragment() instanceof ChatFragment) {
                    ((ChatFragment) currentFragment).updateAdapter();
                }
            }

            // a chat position was received
            if (msg.what == 42) {
                Fragment currentFragment = getCurrentlySideFragment();
                if (getCurrentlySideFragment() != null && getCurrentlySideFragment() instanceof ChatFragment) {
                    Bundle data = msg.getData();
                    // Bundle.getDouble returns 0.0 for a missing key, so a message without MAPLAT
                    // or MAPLONG yields a coordinate of 0.0.
                    LatLng pos = new LatLng(data.getDouble("MAPLAT"),
                            data.getDouble("MAPLONG"));
                    ((ChatFragment) currentFragment).chatPositionReceived(pos);
                }
            }

        }
    };

    @Override
    public Handler getHandler() {
        // Hands out the one handler instance, so messages other code posts to it reach the
        // fragments shown here.
        return updateHandler;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from started activities are only logged; the request and result codes are not
        // inspected.
        Logger.info("ONACTIVITYRESULT CALLED!");
    }

    @Override
    protected void onResume() {

        super.onResume();
        Logger.info("ON RESUME CALLED; NOTIFYING ADAPTER...");
        // Registered on every resume, so the controller's message callbacks reach the instance
        // that is currently visible.
        chatController.setMessageListener(this);
    }

    @Override
    public void onBackPressed() {
        // checkChat is called in every case, so the current conversation is checked and cleared
        // even when the activity then finishes.
        boolean openChat = checkChat();

        // Only in portrait is a chat closed back to the list. In landscape, with a chat open,
        // checkChat returns true but the orientation test fails, so the whole activity finishes.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && openChat) {

            // The fragment is removed in a new transaction rather than by popping the back stack,
            // and the visibility of both containers is then swapped back.
            getSupportFragmentManager().beginTransaction().remove(getCurrentlySideFragment()).commit();
            findViewById(R.id.FLFragmentContainerRight).setVisibility(View.GONE);
            findViewById(R.id.FLFragmentContainerLeft).setVisibility(View.VISIBLE);
            ((ImageView) findViewById(R.id.ABImageHome)).setImageResource(R.drawable.ic_home_white_48dp);
        }
        else {
            showOverview();
        }
    }

    /**
     * Reports whether a chat is open: the right container must exist, be visible and hold a
     * ChatFragment. As a side effect, it hands the open conversation to checkConversation and then
     * clears the controller's current conversation.
     */
    private boolean checkChat() {
        boolean isInChat = false;
        View rightContainer = findViewById(R.id.FLFragmentContainerRight);
        if (rightContainer != null && rightContainer.getVisibility() == View.VISIBLE
                && getCurrentlySideFragment() instanceof ChatFragment) {
            isInChat = true;
        }

        if (isInChat) {
            ChatController chatController = ChatController.getInstance();
            chatController.checkConversation(chatController.getCurrentConversation());
            chatController.setCurrentConversation(null);
        }

        return isInChat;
    }

    @Override
    public void onMessageDataProcessed(boolean clearBroadcast) {
        // All three controller callbacks below hop to the main thread before touching fragments,
        // because fragment views and adapters may only be changed there.
        super.onMessageDataProcessed(clearBroadcast);

        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateFragments();
            }
        });

    }

    @Override
    public void onConnectionChanged() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateFragments();
            }
        });

    }

    @Override
    public void onGroupDataProcessed(List<ViewConversation> viewConversations) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateFragments();
            }
        });

    }

    /**
     * Does nothing unless the conversation list is on the left. The list is always refreshed; a
     * ChatFragment on the right also refreshes its adapter and rechecks its group, and a
     * ChatUserListFragment has its adapter notified. A PlainFragment or an empty pane gets
     * nothing.
     */
    public void updateFragments() {
        LatestChatsFragment mainFragment = getMainFragment();
        Fragment currentSideFragment = getCurrentlySideFragment();
        if (mainFragment != null) {
            mainFragment.updateAdapter();
            if (currentSideFragment != null && currentSideFragment instanceof ChatFragment) {
                ChatFragment chatFragment = (ChatFragment) currentSideFragment;
                chatFragment.updateAdapter();
                chatFragment.checkGroup();
            }
            else if (currentSideFragment != null && currentSideFragment instanceof ChatUserListFragment) {
                ((ChatUserListFragment) currentSideFragment).getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns null when the left container is empty or holds another fragment type, because
     * instanceof is false for null.
     */
    private LatestChatsFragment getMainFragment() {
        Fragment leftSide = getSupportFragmentManager().findFragmentById(R.id.FLFragmentContainerLeft);

        if (leftSide instanceof LatestChatsFragment) {
            return (LatestChatsFragment) leftSide;
        }

        return null;
    }

    /**
     * Returns null when there is no right container or it is empty; callers check for that before
     * casting.
     */
    private Fragment getCurrentlySideFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.FLFragmentContainerRight);
    }

    /**
     * Either replaces or adds the fragment, with an optional tag and an optional back stack entry,
     * and then commits with the open transition. commit is asynchronous, so the fragment is not
     * yet attached when this returns. Any exception, such as committing after the state was saved,
     * is logged and reported as false instead of being thrown.
     */
    @Override
    public boolean switchFragment(int viewId, Fragment fragment, String tag, boolean replace, boolean addToBackStack) {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        boolean error = false;
        try {
            if (replace) {
                if (tag != null)
                    fragmentTransaction.replace(viewId, fragment, tag);
                else
                    fragmentTransaction.replace(viewId, fragment);
            }
            else {
                if (tag != null)
                    fragmentTransaction.add(viewId, fragment, tag);
                else
                    fragmentTransaction.add(viewId, fragment);
            }

            if (addToBackStack)
                fragmentTransaction.addToBackStack(null);

            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.commit();
        }
        catch (Exception e) {
            Logger.error("Could not switch Fragment", e);
            error = true;
        }

        return !error;
    }

    @Override
    public boolean switchFragment(int viewId, Fragment fragment, boolean replace, boolean addToBackStack) {
        // Same as the full version, with no tag.
        return switchFragment(viewId, fragment, null, replace, addToBackStack);
    }

    /**
     * Fragment tag of the deletion dialog.
     */
    private static final String RC_CHAT_DELETE_DIALOG = "frag_deleteCon";

    @Override
    public void onConversationClicked(ViewConversation clickedConversation) {

        // Checks and clears the previous conversation before the clicked one becomes current.
        checkChat();

        // The chat gets a back stack entry only in portrait, where it takes over the whole screen.
        switchFragment(R.id.FLFragmentContainerRight, ChatFragment.newInstance(this, clickedConversation), true,
                getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.FLFragmentContainerLeft).setVisibility(View.GONE);
            findViewById(R.id.FLFragmentContainerRight).setVisibility(View.VISIBLE);
        }

        // Set last, so the clear done by checkChat above does not wipe out the new conversation.
        ChatController.getInstance().setCurrentConversation(clickedConversation);
    }

    public void startGroupChat(View v) {

    }

    /**
     * Shows a quick action bar for the conversation, with Delete and Info actions, and routes each
     * tap by the action's id string.
     */
    @Override
    public void onConversationLongClicked(View v, final ViewConversation conversation) {
        QuickActionBar qBar = new QuickActionBar(this);

        // Delete is offered only when ENABLE_CHAT_DELETION is true (the default) and the
        // conversation has a single partner.
        if (PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("ENABLE_CHAT_DELETION", true)
                && !conversation.isGroupConversation()) {
            // only single-user chats can be deleted

            QuickAction delete = new QuickAction(this, "id:remove", R.drawable.ic_close_circle_blue_48dp,
                    R.string.Menu_Clear);
            delete.setShowSeperator(false);
            delete.setClickable(true);
            qBar.addQuickAction(delete);
        }

        QuickAction info = new QuickAction(this, "id:info", R.drawable.ic_information_blue_48dp, R.string.MENU_INFO);
        info.setShowSeperator(false);
        info.setClickable(true);
        qBar.addQuickAction(info);

        qBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

            @Override
            public void onQuickActionClicked(QuickActionWidget widget_, int position_) {
                QuickAction qAction = widget_.getQuickAction(position_);
                String id = qAction.getId();

                if (id.equals("id:remove")) {
                    // The dialog gets this activity as its listener, so a confirmed deletion leads
                    // to onConversationDeleted.
                    ChatDeleteDialog deleteDialog = ChatDeleteDialog.newInstance(ActChats.this, conversation);
                    deleteDialog.show(getSupportFragmentManager(), RC_CHAT_DELETE_DIALOG);
                }

                if (id.equals("id:info")) {
                    // A group shows its participant list. A single chat goes straight to the
                    // details of its first participant, which requires the participant list not to
                    // be empty.
                    if (conversation.isGroupConversation()) {
                        ChatInfoDialog d = ChatInfoDialog.newInstance(ActChats.this);
                        d.setUserList(conversation.getParticipants());
                        d.show(getSupportFragmentManager(), "frag_con_info");
                    }
                    else {

                        ChatUser user = conversation.getParticipants().get(0);
                        onInfoRowClicked(user.getId());
                    }

                }

            }
        });

        qBar.show(v);
    }

    /**
     * Starts the application's sync and then refreshes the panes so the deleted chat disappears
     * from the list.
     */
    @Override
    public void onConversationDeleted() {
        ((MomentApp) getApplication()).doSync();
        updateFragments();

    }

    @Override
    public void onInfoRowClicked(UUID resourceID) {
        // An id with no matching resource shows nothing.
        Resource res = ResourceDataHandler.getInstance().getResource(resourceID);
        if (res != null) {
            ResourceDialogHandler.ResourceDetailsDialog details =
                    ResourceDialogHandler.ResourceDetailsDialog.newInstance(res, null);
            details.show(getSupportFragmentManager(), "frag_res_details");
        }
    }

    @Override
    public void close() {
        // Closing a chat leaves the placeholder in the right pane rather than an empty container.
        switchFragment(R.id.FLFragmentContainerRight, new PlainFragment(), true, false);
    }

    @Override
    public void onInfoDismissed() {

    }

    /**
     * In portrait, confirming acts like Back: it closes the open chat, or otherwise finishes the
     * activity. In landscape, the right pane is reset to the placeholder.
     */
    @Override
    public void onInfoConfirmed() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            onBackPressed();
        }
        else {
            switchFragment(R.id.FLFragmentContainerRight, new PlainFragment(), true, false);
        }
    }

    @Override
    protected String getSettingsGroupName() {
        return "CHAT";
    }

    @Override
    public void onListItemsPicked(View v, List<IHasName> selectedItems) {
        // Acts only when exactly one item is picked, and that item is cast to ChatUser, so the
        // picker must list chat users.
        if (selectedItems != null && !selectedItems.isEmpty() && selectedItems.size() == 1) {
            ChatUser user = (ChatUser) selectedItems.get(0);
            ViewConversation conversation = ChatController.getInstance().getConversation(user);

            // With no existing conversation for this user, a new one is built with the user as its
            // only participant and opened like a click on the list.
            if (conversation == null) {
                conversation = new ViewConversation();
                conversation.getParticipants().add(user);
            }

            onConversationClicked(conversation);
        }

    }

    @Override
    public void onListItemLongClicked(IHasName item) {

    }

    @Override
    public void back2Home() {

    }

}
