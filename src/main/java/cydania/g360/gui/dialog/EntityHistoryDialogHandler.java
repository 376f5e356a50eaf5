/*
 * Shows a list of entity history entries with a header giving the entry count and a single Back
 * button that dismisses the fragment. A caller creates it with newInstance, passes the entries
 * through setEntityHistoryEntries before the view is built, and onCreateView hands those entries
 * and both flags to an EntityHistoryAdapter.
 */
package cydania.g360.gui.dialog;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import cydania.g360.R;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.listAdapters.EntityHistoryAdapter;

import java.util.List;

public class EntityHistoryDialogHandler extends MomentDialogFragment {

	private boolean showEntityInfo = false;
	private boolean isDayView;


	private List<EntityHistoryEntry> entries;

	/**
	 * Both flags are stored on the new instance and passed unchanged to the adapter when the view
	 * is built.
	 */
	public static EntityHistoryDialogHandler newInstance(boolean showEntityInfos, boolean isDayView) {
		EntityHistoryDialogHandler dialog = new EntityHistoryDialogHandler();
		dialog.showEntityInfo = showEntityInfos;
		dialog.isDayView = isDayView;
		return dialog;
	}

	public void setEntityHistoryEntries(List<EntityHistoryEntry> entries) {
		this.entries = entries;
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// CREATE HEADER
		int numEntries = entries != null ? entries.size() : 0;
		// A null entry list counts as zero, so the title ends in " (0)"; with three entries it
		// ends in " (3)".
		LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.HISTORY_ENTRIES) + " (" + numEntries + ")", R.drawable.ic_timetable_white_48dp);

		// BODY CONTAINER

		// load list with history entries
		ListView entitiesList = new ListView(getActivity());
		EntityHistoryAdapter adapter = new EntityHistoryAdapter(getActivity(), R.layout.entityhistory_item, entries, showEntityInfo, this.isDayView);
		entitiesList.setAdapter(adapter);

		// OPTIONS LAYOUT
		LinearLayout optionsLayout = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
		optionsLayout.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				EntityHistoryDialogHandler.this.dismiss();
			}
		});
		// The last argument is true when the fragment is embedded in a screen rather than shown as
		// a dialog.
		return ViewHelpers.generateDialogLayout(getActivity(), header, optionsLayout, entitiesList, !getShowsDialog());
	}

}
