/*
 * Shows a tabbed pager with recent conversations and available chat users, plus an optional button
 * for starting a new message. Each time the view is created, initLatestChats builds a
 * ChatPagerAdapter, reads both lists from the ChatController singleton, adds one tab for each
 * non-empty list and binds the SlidingTabLayout header to the pager. Clicks on conversations go to
 * the ConversationClickListener, which can be set at creation or later. The hosting activity must
 * implement IFragmentSwitcher and is also cast to GenericListDialogListener for the user tab and
 * the picker. updateAdapter lets callers refresh whichever list the pager adapter currently
 * returns.
 */
package cydania.g360.chat.fragments;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.chat.ChatController;
import cydania.g360.chat.adapters.ChatPagerAdapter;
import cydania.g360.chat.adapters.LatestChatsAdapter;
import cydania.g360.chat.data.ChatUser;
import cydania.g360.chat.viewobjects.ViewConversation;
import cydania.g360.gui.controls.SlidingTabLayout;
import cydania.g360.gui.dialog.ChatUserListFragment;
import cydania.g360.gui.dialog.GenericListDialogFragment;
import cydania.g360.interfaces.ConversationClickListener;
import cydania.g360.interfaces.IFragmentSwitcher;
import cydania.g360.util.CollectionHelper;

import java.util.List;

public class LatestChatsFragment extends Fragment {
    /**
     * May be null: clicks are then ignored and long clicks are reported as unhandled.
     */
    private ConversationClickListener listener;
    /**
     * Set in onAttach and used only in landscape, to place the user picker into the right-hand
     * container.
     */
    private IFragmentSwitcher fragmentSwitcher;
    private AdapterView.OnItemClickListener itemClickListener;
    private AdapterView.OnItemLongClickListener itemLongClickListener;
    private ViewPager pager;
    private SlidingTabLayout pagerHeader;
    private ChatPagerAdapter chatPagerAdapter;
    private ChatController chatController;

    /**
     * The listener is kept in a field, not in the arguments Bundle. A fragment made through the
     * no-arg constructor has a null listener until setListener is called.
     */
    public static LatestChatsFragment newInstance(ConversationClickListener l) {
        LatestChatsFragment f = new LatestChatsFragment();
        f.listener = l;
        return f;
    }

    public void setListener(ConversationClickListener l) {
        listener = l;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        chatController = ChatController.getInstance();
        // A retained instance keeps fields such as listener and fragmentSwitcher across
        // configuration changes. The views are still rebuilt, so onViewCreated runs
        // initLatestChats again with the new pager.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails fast with ClassCastException so that a host without IFragmentSwitcher is caught at
        // attach time rather than on the first landscape click.
        if (activity instanceof IFragmentSwitcher) {
            fragmentSwitcher = (IFragmentSwitcher) activity;
        } else {
            throw new ClassCastException(activity.toString() + " must implement IFragmentSwitcher interface!");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = inflater.inflate(R.layout.act_latest_chats, container, false);
        pager = (ViewPager) mainView.findViewById(R.id.ChatPager);
        pagerHeader = (SlidingTabLayout) mainView.findViewById(R.id.pager_title_strip);
        return mainView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initLatestChats();
    }

    private void initLatestChats() {
        // A new adapter is made on every view creation. It uses the child fragment manager, so the
        // tab fragments are nested inside this fragment.
        chatPagerAdapter = new ChatPagerAdapter(getChildFragmentManager(), pager);

        List<ChatUser> dispoUsers = ChatController.getInstance().getDispoUsers();
        List<ViewConversation> conversations = ChatController.getInstance().getConversations();


        // The button is shown when the CHAT_ALL_USERS preference is true (false if unset) or the
        // current user is chat central. The getView() check stops a NullPointerException if there
        // is no view.
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // show new message button?
        if ((pref.getBoolean("CHAT_ALL_USERS", false)
                || chatController.getCurrentUser().isChatCentral()) && getView() != null) {
            getView().findViewById(R.id.RLNewMessageContainer).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.new_message).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Casts the activity as the picker's selection listener. The cast throws
                    // ClassCastException if the activity does not implement
                    // GenericListDialogListener.
                    ChatUserListFragment chatUserListFragment = ChatUserListFragment.newInstance((GenericListDialogFragment
                            .GenericListDialogListener) getActivity());
                    List<ChatUser> users = ChatController.getInstance().getChatUsers();
                    chatUserListFragment.setData(users);

                    // Portrait shows the picker as a dialog. Any other orientation puts it into
                    // the right-hand container.
                    if (getResources().getConfiguration().orientation
                            == Configuration.ORIENTATION_PORTRAIT) {
                        // if we are in portrait mode, show as dialog

                        chatUserListFragment.setShowsDialog(true);
                        // show as dialog
                        chatUserListFragment.show(getActivity().getSupportFragmentManager(),
                                "frag_pickChatUser");

                    } else {
                        Fragment detailsFrag = getActivity().getSupportFragmentManager().
                                findFragmentById(R.id.FLFragmentContainerRight);
                        // In landscape the picker opens only when the right container already
                        // holds a fragment that is not a picker. If the container is empty, or a
                        // picker is already there, the click does nothing.
                        if (detailsFrag != null
                                && !(detailsFrag instanceof ChatUserListFragment)) {

                            // replace fragment
                            chatUserListFragment.setShowsDialog(false);

                            fragmentSwitcher.switchFragment(R.id.FLFragmentContainerRight,
                                    chatUserListFragment, "frag_pickChatUser",
                                    true, false);
                        }
                    }
                }
            });
        } else {
            if (getView() != null)
                getView().findViewById(R.id.RLNewMessageContainer).setVisibility(View.GONE);
        }

        // Must run before the addFragment calls, because they receive the listener fields and
        // would get null otherwise.
        initItemClickListener();

        // The conversations tab comes before the users tab. An empty or null list gets no tab, so
        // the pager can end up with zero, one or two tabs.
        if (!CollectionHelper.isEmpty(conversations)) {
            chatPagerAdapter.addFragment(conversations, itemClickListener, itemLongClickListener, ActMoment.getCustomString(getActivity(),
                    R.string.CHAT_LATEST_LABEL));

        }
        if (!CollectionHelper.isEmpty(dispoUsers)) {

            chatPagerAdapter.addFragment(dispoUsers, (GenericListDialogFragment.GenericListDialogListener) getActivity());

        }
        pagerHeader.setSelectedIndicatorColors(getResources().getColor(R.color.White));

        pagerHeader.setDistributeEvenly(true);
        pagerHeader.setViewPager(pager);
    }

    private void initItemClickListener() {
        itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> l, View v, int position,
                                    long id) {
                // Assumes the list holds ViewConversation items. A different item type throws
                // ClassCastException.
                ViewConversation item = (ViewConversation) l
                        .getItemAtPosition(position);
                if (listener != null) {
                    listener.onConversationClicked(item);
                }
            }

        };

        itemLongClickListener = new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> l, View v, int position,
                                           long id) {
                ViewConversation item = (ViewConversation) l
                        .getItemAtPosition(position);

                // The long press is consumed only for a non-null, non-system conversation when a
                // listener is set. Returning false reports it as unhandled.
                if (item != null && !item.isSystemConversation() && listener != null) {
                    listener.onConversationLongClicked(v,
                            (ViewConversation) l.getItemAtPosition(position));
                    return true;
                } else return false;
            }
        };
    }

    /**
     * Does nothing before initLatestChats has run, because the adapter is still null. A
     * conversation list is re-sorted, and a user list is only notified of a change. Which fragment
     * counts as current is decided by ChatPagerAdapter.getFragment.
     */
    public void updateAdapter(){
        if(chatPagerAdapter != null){
            Fragment frag = chatPagerAdapter.getFragment();
            if(frag instanceof ChatListFragment){
                LatestChatsAdapter adapter = ((ChatListFragment)frag).getListAdapter();
                if(adapter != null){
                    adapter.sortData();
                }
            }else if(frag instanceof ChatUserListFragment){
                ArrayAdapter adapter =  ((ChatUserListFragment) frag).getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
