/*
 * Lists the form descriptions from which new forms can be started. initData wraps formDescriptions
 * in a FormsNewListAdapter. A tap asks the listener to save a new instance of that description and
 * then opens its values using the returned id. The header has no sort toggle; it shows the count
 * of available descriptions in the first right-hand slot and hides the second.
 */
package cydania.g360.gui.fragments;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.forms.FormDescription;
import cydania.g360.listAdapters.FormsNewListAdapter;

import java.util.UUID;

public class FormsNewFragment extends FormsPagerFragment {

    public static FormsNewFragment newInstance(String title, FormsListener listener) {

        FormsNewFragment fragment = new FormsNewFragment();  
        fragment.title = title;
        fragment.listener = listener;
        return fragment;
    }

	@Override	
	protected void initHeader(View frameLayout)
	{
		View fh = frameLayout.findViewById(R.id.RLFHMain);
	
		fh.findViewById(R.id.FHRightImage1).setVisibility(View.VISIBLE);
		fh.findViewById(R.id.FHRightText1).setVisibility(View.VISIBLE);		

		//sorting is not supported
		frameLayout.findViewById(R.id.FHLeftImage1).setVisibility(View.GONE);		
		((TextView)fh.findViewById(R.id.FHLeftText)).
			setText(ActMoment.getCustomString(getActivity(), R.string.OVFORMS_AVAILABLE));			
		
		((ImageView)fh.findViewById(R.id.FHRightImage1)).setImageResource(R.drawable.ic_pencil_blue_24dp);
		
		// Only a null list is checked here; an empty list simply gives 0.
		int count = 0;
		if (formDescriptions != null)
		{
			count = formDescriptions.size();
		}			
		((TextView)fh.findViewById(R.id.FHRightText1)).setText(String.valueOf(count));		
		
		fh.findViewById(R.id.FHRightImage2).setVisibility(View.GONE);
		fh.findViewById(R.id.FHRightText2).setVisibility(View.GONE);	
		
	}
	
	@Override
	protected void initData(View frameLayout) {

				if(frameLayout == null)
					return;
		
		if(formDescriptions != null){
			ListView lv = (ListView)frameLayout.findViewById(R.id.LVForm);
			adapter = new FormsNewListAdapter(getActivity(), formDescriptions);
			lv.setAdapter(adapter);
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(
		                AdapterView<?> parent,View view,int pos,long id) {
					if(listener != null){
						// The UUID returned by doSaveNewForm is handed on unchanged, so showValues
						// receives whatever id the listener produced for the new instance.
						UUID formInstance = listener.doSaveNewForm((FormDescription)parent.getItemAtPosition(pos));
						listener.showValues(formInstance);
					}
				}
			});
			adapter.sortData(false); // initial sort
		}
		
		checkNoFormsAvailableHint(frameLayout);		
		initHeader(frameLayout);		
	}
	
	@Override
	public void update() {
		// Unlike the other form tabs, this only redraws the rows; it does not re-sort or refresh
		// the empty hint.
		if(adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	@Override
	public void reInit(){
		initData(getView());
	}
}
