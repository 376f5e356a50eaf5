/*
 * Lists finished form instances. initData builds a FormsEditListAdapter in mode 3 over formInfos,
 * sorts it and, on a tap, asks the listener for the finish menu of that row. initHeader shows the
 * sort toggle and the form count. The header is drawn again at the end of initData so that the
 * sort icon and label reflect the adapter created there.
 */
package cydania.g360.gui.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.listAdapters.FormsEditListAdapter;
import cydania.g360.util.EntityHelper;

public class FormsFinishedFragment extends FormsPagerFragment {

    public static FormsFinishedFragment newInstance(String title, FormsListener listener) {

        FormsFinishedFragment fragment = new FormsFinishedFragment();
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
		// A null or empty formInfos shows 0.
		int count = 0;
		if (!EntityHelper.listIsNullOrEmpty(formInfos))
		{
			count = formInfos.size();
		}		
		
		((TextView)fh.findViewById(R.id.FHRightText2)).setText(String.valueOf(count));
	}
	
	@Override
	protected void initData(View frameLayout) {
		if(frameLayout == null)
			return;
		
		if(formInfos != null){
			final ListView lv = (ListView)frameLayout.findViewById(R.id.LVForm);
			adapter = new FormsEditListAdapter(getActivity(), formInfos, 3);
			adapter.sortData(false);
			
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(
						AdapterView<?> parent,View view,int pos,long id) {
					// Row data is looked up through the position kept in the row's ViewHolder tag,
					// not through pos.
					FormsEditListAdapter.ViewHolder holder = (FormsEditListAdapter.ViewHolder)view.getTag();
					FormInfo data = (FormInfo)adapter.getItem(holder.pos);		
					
					// only finished forms offer the finish menu
					if(data!=null && data.getFormInstance().getStatus() == 1) {
						listener.showFormFinishMenu(data, view);
					}
				}
			});
		}
		checkNoFormsAvailableHint(frameLayout);
		initHeader(frameLayout);		
	}
	
	@Override
	public void update() {
		// This re-sorts and refreshes the empty hint. Before initData has built an adapter it does
		// nothing.
		if(adapter != null) {
			adapter.sortData(false);
			checkNoFormsAvailableHint(getView());
		}
	}
	
	@Override
	public void reInit(){
		initData(getView());
	}	
}
