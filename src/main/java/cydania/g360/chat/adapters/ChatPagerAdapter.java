/*
 * Keeps the chat screen's pages in an in-memory list and serves them to a ViewPager. The
 * constructor attaches itself to the pager as both adapter and page-change listener. The
 * addFragment overloads append either a conversation list page or a user list page and then notify
 * the pager. When a conversation list page is selected, its empty-list icon is refreshed and its
 * entries are re-sorted. Page titles depend only on position, not on the page's own title.
 */
package cydania.g360.chat.adapters;

import android.util.Log;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.chat.data.ChatUser;
import cydania.g360.chat.fragments.ChatListFragment;
import cydania.g360.chat.viewobjects.ViewConversation;
import cydania.g360.gui.dialog.ChatUserListFragment;
import cydania.g360.gui.dialog.GenericListDialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener
{
    private final ArrayList<Fragment> pages = new ArrayList<>();
    private final ViewPager pager;

    /**
     * The constructor wires up the pager. With an offscreen limit of 2, up to two pages on each
     * side of the current one stay alive.
     */
    public ChatPagerAdapter(FragmentManager fm, ViewPager pager)
    {
        super(fm);
        this.pager = pager;
        this.pager.setAdapter(this);
        this.pager.setOnPageChangeListener(this);
        this.pager.setCurrentItem(0);
        this.pager.setOffscreenPageLimit(2);
    }

    public void addFragment(List<ViewConversation> items, AdapterView.OnItemClickListener clickListener, AdapterView.OnItemLongClickListener longClickListener, String title)
    {
        ChatListFragment frag = new ChatListFragment();
        frag.setItems(items);
        frag.setClickListener(clickListener);
        frag.setLongClickListener(longClickListener);
        frag.setTitle(title);

        pages.add(frag);
        this.notifyDataSetChanged();
    }

    public void addFragment(List<ChatUser> items, GenericListDialogFragment.GenericListDialogListener listener)
    {
        ChatUserListFragment frag = ChatUserListFragment.newInstance(listener);

        // Sorts the caller's list in place by its natural order before passing it on; the raw List
        // cast matches setData's parameter type.
        Collections.sort(items);
        frag.setData((List) items);
        frag.setShowsDialog(false);
        frag.setHasSearch(false);

        pages.add(frag);
        this.notifyDataSetChanged();
    }

    /**
     * Returns the page the pager is currently showing, or null before any page has been added.
     */
    public Fragment getFragment()
    {
        if(!pages.isEmpty())
            return pages.get(pager.getCurrentItem());

        return null;
    }

    @Override
    public int getCount()
    {
        return pages.size();
    }

    @Override
    public Fragment getItem(int position)
    {
        return pages.get(position);
    }

    @Override
    public CharSequence getPageTitle(int position)
    {
        String res = "";
        // Titles follow call order: the first added page gets the "latest" label, the second the
        // "dispo" label, and any later page an empty string.
        switch (position)
        {
            case 0:
                res = ActMoment.getCustomString(this.pager.getContext(), R.string.CHAT_LATEST_LABEL);
                break;
            case 1:
                res = ActMoment.getCustomString(this.pager.getContext(), R.string.CHAT_DISPO_LABEL);
                break;
            case 2:
                break;
        }
        return res;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {

    }

    @Override
    public void onPageSelected(int position)
    {
        Log.i("PAGER", "Page " + position + " selected");
        // position comes from the pager, which shows only getCount() pages, so it indexes into
        // pages.
        Fragment frag = pages.get(position);
        if(frag instanceof ChatListFragment)
        {
            ChatListFragment fragment = (ChatListFragment)frag;
            fragment.showEmptyListIcon();
            fragment.getListAdapter().sortData();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {

    }
}
