/*
 * Lists form instances that are being edited. initData wraps the shared formInfos list in a
 * FormsEditListAdapter in mode 2, sorts it and sends taps to the listener's showValues. A long
 * press opens a quick-action menu to view recorded values or to delete the form. initHeader turns
 * on the base class sort toggle and shows the form count in the second right-hand slot. The base
 * onCreateView calls initHeader before initData, and initData calls initHeader again at its end,
 * so the header is drawn a second time once the adapter exists and the sort icon and label match
 * its state.
 */
package cydania.g360.gui.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.FormDialogHandler;
import cydania.g360.listAdapters.FormsEditListAdapter;
import cydania.g360.util.EntityHelper;

import java.util.UUID;

public class FormsEditFragment extends FormsPagerFragment {

    public static FormsEditFragment newInstance(String title, FormsListener listener) {

        FormsEditFragment fragment = new FormsEditFragment();
        fragment.title = title;

        fragment.listener = listener;

        return fragment;
    }

	@Override
	protected void initHeader(View frameLayout)
	{
		
		View fh = frameLayout.findViewById(R.id.RLFHMain);
		enableSorting(fh);
			
		fh.findViewById(R.id.FHRightImage1).setVisibility(View.GONE);
		fh.findViewById(R.id.FHRightText1).setVisibility(View.GONE);		
	
		fh.findViewById(R.id.FHRightImage2).setVisibility(View.VISIBLE);
		fh.findViewById(R.id.FHRightText2).setVisibility(View.VISIBLE);				
						
		((ImageView)fh.findViewById(R.id.FHRightImage2)).setImageResource(R.drawable.ic_pencil_blue_24dp);

		// The count stays 0 when formInfos is null or empty; for example, three entries show "3".
		int count = 0;
		if (!EntityHelper.listIsNullOrEmpty(formInfos))
		{
			count = formInfos.size();
		}		
		
		((TextView)fh.findViewById(R.id.FHRightText2)).setText(String.valueOf(count));
	}
	
	@Override
	protected void initData(View frameLayout) {
		// getView() returns null before the view is created or after it is destroyed, so reInit
		// may pass null here.
		if(frameLayout == null)
			return;
		
		if(formInfos != null){
			final ListView lv = (ListView)frameLayout.findViewById(R.id.LVForm);
			adapter = new FormsEditListAdapter(getActivity(), formInfos, 2);
			adapter.sortData(false);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(
						AdapterView<?> parent,View view,int pos,long id) {
					if(listener != null){
						// The position comes from the ViewHolder that the adapter stores as the
						// row's tag, not from the pos argument.
						FormsEditListAdapter.ViewHolder holder = (FormsEditListAdapter.ViewHolder)view.getTag();
						FormInfo data = (FormInfo)adapter.getItem(holder.pos);
						UUID formInst = data.getFormInstance().getId();
						
						listener.showValues(formInst);						
					}
				}
			});
			// Handle long click on edit item, startup menu
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(
						AdapterView<?> parent,View view,int pos,long id) {
					showEditItemLongClickMenu((FormInfo)parent.getAdapter().getItem(pos), view);					
					// Returning true marks the long press as consumed, so the plain tap handler
					// does not also run.
					return true;
				}
			});
			
		}
		
		checkNoFormsAvailableHint(frameLayout);
		initHeader(frameLayout);		
	}
	
	@Override
	public void update() {
		// This only re-sorts and refreshes the empty hint. The header count is redrawn only
		// through initData, for example via reInit.
		if(adapter != null) {
			adapter.sortData(false);
			checkNoFormsAvailableHint(getView());
		}
	}
	
	@Override
	public void reInit(){
		initData(getView());
	}
	

	/**
	 * Create a single edit-item long-click menu
	 * @param clicked The item that was long-clicked
	 */
	private void showEditItemLongClickMenu(final FormInfo clicked, View v){
		QuickActionBar             qab;
		
		qab = new QuickActionBar(getActivity());
		qab.addQuickAction(new QuickAction("id:show", ActMoment.getCustomString(getActivity(), R.string.T_RecordedValues)));
		qab.addQuickAction(new QuickAction("id:remove", ActMoment.getCustomString(getActivity(), R.string.OVFORMS_DELETE)));
		
		qab.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
			@Override
			public void onQuickActionClicked(QuickActionWidget widget, int position) {
				String id = widget.getQuickAction(position).getId();
				
				switch(id){
					// The listener is told first, with fullRemove set to true. The row is then
					// taken out of the adapter even when no listener is set.
					case "id:remove":
						if(listener != null){
							listener.doRemoveFormInfo(clicked.getFormInstance().getId(), true);
						}
						adapter.remove(clicked);
						adapter.notifyDataSetChanged();
						break;
					
					case "id:show":
			    		FormDialogHandler.FormRecordedValuesDialog dlg = FormDialogHandler.FormRecordedValuesDialog.newInstance();
			    		dlg.setData(clicked);
						((ActMoment)getActivity()).showDialogFragment(dlg, "form_rec_vals", true);			    		
						break;
				}
			}
		});
		
		qab.show(v);
	}
}
