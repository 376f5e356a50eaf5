/*
 * Shows a list of conversations through a LatestChatsAdapter, plus a notice for an empty list. The
 * caller sets the items, listeners and title on the instance before its view is created.
 * onCreateView wraps the items in a new adapter, and onViewCreated sorts that adapter and attaches
 * it and both listeners to the list.
 */
package cydania.g360.chat.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cydania.g360.R;
import cydania.g360.chat.adapters.LatestChatsAdapter;
import cydania.g360.chat.viewobjects.ViewConversation;

import java.util.List;

public class ChatListFragment extends Fragment {

    private LatestChatsAdapter adapter;
    private ListView listView;
    private List<ViewConversation> items;
    private AdapterView.OnItemClickListener clickListener;
    private AdapterView.OnItemLongClickListener longClickListener;
    private TextView icon;

    private String title;

    public ChatListFragment() {

    }

    public List<ViewConversation> getItems() {
        return items;
    }

    /**
     * Only items set before onCreateView reach the adapter, which is built there from the list
     * held at that moment.
     */
    public void setItems(List<ViewConversation> items) {
        this.items = items;
    }

    /**
     * Applied only in onViewCreated, so a listener set afterwards never reaches the list.
     */
    public void setClickListener(AdapterView.OnItemClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Null until onCreateView has run.
     */
    public LatestChatsAdapter getListAdapter() {
        return adapter;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Stored for callers; this class never displays it.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup) inflater.inflate(R.layout.chat_list_fragment, container, false);
        adapter = new LatestChatsAdapter(getActivity(), items);
        listView = (ListView) v.findViewById(R.id.LVLatestChats);
        icon = (TextView) v.findViewById(R.id.TVNoChats);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(adapter != null && listView != null) {
            adapter.sortData();
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(clickListener);
            listView.setOnItemLongClickListener(longClickListener);
        }
    }

    public void showEmptyListIcon() {
        if(icon != null) {
            // Visible only when items is non-null and empty; null items hide the notice just as a
            // filled list does.
            icon.setVisibility((items != null && items.isEmpty() ? View.VISIBLE : View.GONE));
        }
    }

    public void setLongClickListener(AdapterView.OnItemLongClickListener itemLongClickListener) {
        this.longClickListener = itemLongClickListener;
    }
}
