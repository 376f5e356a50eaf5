/*
 * Builds a dialog listing sync table entries, where tapping an entry with changed data closes the
 * dialog and passes that entry's type to the sync listener. newInstance stores the listener and
 * list straight on fields, and onCreateView reads them from there. On dismissal, onDismiss resets
 * the sync info on the SyncDataHandler singleton before the base class handles the dismissal.
 */
package cydania.g360.logic.datahandler;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;

import cydania.g360.R;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.MomentDialogFragment;
import cydania.g360.interfaces.ISyncListener;
import cydania.g360.listAdapters.SyncTableListAdapter;

import java.util.List;

public class GeneralTableSyncInfoDialog extends MomentDialogFragment {

	private List<SyncDataHandler.SyncTableInfo> syncTables;
	private ISyncListener syncListener;

    /**
     * Erzeugt einen GeneralTableSyncInfoDialog
     * @param syncListener ISyncListener
     * @param gdts List<SyncDataHandler.SyncTableInfo>
     *
     * @return GeneralTableSyncInfoDialog
     */
    public static GeneralTableSyncInfoDialog newInstance(ISyncListener syncListener, List<SyncDataHandler.SyncTableInfo> gdts) {
		GeneralTableSyncInfoDialog g = new GeneralTableSyncInfoDialog();
		g.syncListener = syncListener;
		g.syncTables = gdts;

		return g;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout title = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.SYNC_NEWDATA),
                R.drawable.ic_autorenew_white_48dp);
		
		
		LinearLayout content = new LinearLayout(getActivity());
		content.setOrientation(LinearLayout.VERTICAL);		
		content.setGravity(Gravity.LEFT);
		
		// With a null or empty list no ListView is added, so only the header and the back button
		// are shown.
		if(syncTables != null && syncTables.size() > 0) {
			ListView lv = new ListView(getActivity());
			lv.setAdapter(new SyncTableListAdapter(getActivity(), R.layout.value_list_item, syncTables));
			
			// Without a listener the rows are still listed, but tapping them does nothing.
			if(syncListener != null) {
				lv.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The adapter is built on the same list, so position indexes syncTables
						// directly. Rows without changed data ignore the tap and leave the dialog
						// open.
						if(syncTables.get(position).hasChangedData()) {
							// Dialog Beenden
							dismiss();
							// The dialog is dismissed before the callback runs. Any exception from
							// the listener is caught and printed here, so it does not leave the
							// click handler.
							try {
								syncListener.newDataForTypeClick(syncTables.get(position).getType());
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						
					}
					
				});
			}
			
			content.addView(lv);
			
		}

        LinearLayout button = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);

        // Dialog Beenden
        View buttonLayout = button.findViewById(R.id.LLDBLeft);
        // LLDBLeft is looked up inside the layout returned by createDialogButtons and only closes
        // the dialog.
        buttonLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

		// The last argument is true when the fragment is embedded rather than shown as a dialog.
		return ViewHelpers.generateDialogLayout(getActivity(), title, button, content, !getShowsDialog());
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		// The reset runs before super.onDismiss, so the sync state is cleared before the base
		// class handles the dismissal.
		SyncDataHandler.getInstance().resetSyncInfo();
		super.onDismiss(dialog);
	}
}
