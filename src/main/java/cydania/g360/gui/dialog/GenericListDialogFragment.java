/*
 * Shows a filterable list of named items either as a dialog or embedded in a screen, choosing its
 * header, back control and closing behaviour by getShowsDialog. Subclasses supply the adapter
 * through getAdapter, which onCreateView calls once with the data set by setData. The search bar
 * then filters that adapter as the text changes. Item taps reach the GenericListDialogListener as
 * a one-element list, and in dialog mode the fragment closes after a pick. Setters take effect
 * only if called before the view is created.
 */
package cydania.g360.gui.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import cydania.g360.R;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.controls.ClearEditText;
import cydania.g360.interfaces.IHasName;
import cydania.g360.listAdapters.GenericEntityFilterAdapter;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.PreferenceHelper;

import java.util.List;

public abstract class GenericListDialogFragment<TAdapter extends GenericEntityFilterAdapter>
		extends MomentDialogFragment {

	// CLASS MEMBERS
	private String title;
	private int titleIcon;
	/**
	 * While false, each pick in dialog mode dismisses the fragment.
	 */
	private boolean multi = false;

	private boolean hasSearch = true;
	private List<? extends IHasName> data;

	private TAdapter adapter;
	private ClearEditText searchBar;

	private GenericListDialogListener listener;

	// setter/getter
	public void setListener(GenericListDialogListener l) {this.listener = l;}
	/**
	 * Returns null until onCreateView has built the adapter.
	 */
	public TAdapter getAdapter() {return this.adapter;}
	public void setTitle(String title) {this.title = title;}
	public void setTitleIcon(int icon) {this.titleIcon = icon;}
	public void setHasSearch(boolean hasSearch) {
		this.hasSearch = hasSearch;
	}
	public void setData(List<? extends IHasName> data) {
		this.data = data;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

		// CREATE HEADER
		LinearLayout header = null;
		if (getShowsDialog()) {
			// Without a title the header falls back to the TIME4TEAMS_CHOOSEMA string; embedded
			// fragments get no header at all.
			header = ViewHelpers.createAlternativeDialogHeader(getActivity(),	title != null ? title
					: getCustomString(R.string.TIME4TEAMS_CHOOSEMA), titleIcon);
		}

		// The pick_chat_users layout is reused; its group chat button stays visible only when the
		// CHAT_GROUPCHAT_ACTIVE preference is true.
		View dialogLayout = inflater.inflate(R.layout.pick_chat_users, container, false);

		// HIDES "SEARCH BAR" IF NO SEARCH IS WANTED
		if (!hasSearch) {
			dialogLayout.findViewById(R.id.LLSearchContainer).
					setVisibility(View.GONE);
		}

		// CHECK, IF THE "GROUP CHAT"-FEATURE IS TURNED ON
		if(!PreferenceHelper.getBoolean(getActivity(), "CHAT_GROUPCHAT_ACTIVE", false)){
			dialogLayout.findViewById(R.id.IBGroupChat).
					setVisibility(View.GONE);
		}

		// FRAGMENT-VERSION
		View iBBack = dialogLayout.findViewById(R.id.IBBackFromUserlist);
		// The back view starts gone: in dialog mode the dialog's own Back button is used instead, so
		// only the embedded version shows it.
		if (!getShowsDialog() && iBBack != null) {
			iBBack.setVisibility(View.VISIBLE);
			iBBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Without a listener the embedded back view does nothing.
					if (listener != null) {
						listener.close();
					}
				}
			});
		}

		ListView lvAvailUsers = (ListView) dialogLayout.findViewById(R.id.LVAvailableUsers);
		// The adapter is built from the data present now; later setData calls reach it only when
		// the view is rebuilt.
		adapter = getAdapter(getActivity(), data);
		lvAvailUsers.setAdapter(adapter);
		lvAvailUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (listener != null) {
					GenericListDialogListener tmpListener =
							GenericListDialogFragment.this.listener;
					// entityToList wraps the tapped item into a list, because the callback takes a
					// list.
					List selected = EntityHelper.entityToList
							(parent.getItemAtPosition(position));
					tmpListener.onListItemsPicked(view, selected);
				}
				// Embedded fragments stay open after a pick.
				if (!multi && getShowsDialog()) {
					GenericListDialogFragment.this.dismiss();
				}
			}
		});

		// SEARCH BAR
		searchBar = (ClearEditText) dialogLayout.findViewById(R.id.ETSearchBar);

		// Must run after searchBar and adapter are assigned, since both listeners use them.
		initSearch();

		// CREATE BUTTONS ONLY IF WE HAVE A DIALOG
		LinearLayout buttonsLayout = null;
		if (getShowsDialog()) {
			// OPTIONS LAYOUT
			buttonsLayout = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R
					.string.Menu_Back), R
					.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);


			buttonsLayout.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Clearing the text fires the text watcher, which resets the adapter filter
					// before the dialog closes.
					searchBar.setText("");
					if (GenericListDialogFragment.this.getShowsDialog()) {
						GenericListDialogFragment.this.dismiss();
					}
				}
			});
		}
		// Header and buttons are null when the fragment is embedded.
		return ViewHelpers.generateDialogLayout(getActivity(), header, buttonsLayout, dialogLayout,
				!getShowsDialog());
	}

	private void initSearch() {

		// SETS THE SEARCH-BARS BEHAVIOR: CURSOR ON FOCUS, FILTER ON TEXT CHANGE
		searchBar.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasF){
				if(hasF){
					searchBar.setCursorVisible(true);
				}else{
					searchBar.setCursorVisible(false);
				}
			}
		});

		searchBar.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable editable){
				// Each change filters by the full current text; clearing the bar filters by an
				// empty string.
				adapter.getFilter().filter(editable.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence c, int i, int j, int k){}
			@Override
			public void onTextChanged (CharSequence c, int i, int j, int k){}
		});

	}

	protected abstract TAdapter getAdapter(Context context, List<? extends IHasName> data);


	public interface GenericListDialogListener {
		void onListItemsPicked(View view, List<IHasName> items);
		void onListItemLongClicked(IHasName item);

		void close();
	}
}
