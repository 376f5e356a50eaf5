/*
 * Base class for the form list tabs. onCreateView inflates the shared list layout and calls
 * initHeader and then initData, which subclasses implement to fill the header and bind an adapter
 * to formInfos or formDescriptions. The lists must be set through the setters before the view is
 * created, and subclasses set title and listener in their factories. The adapter field is shared
 * state: enableSorting and checkNoFormsAvailableHint both read it, so their result depends on
 * whether initData has already built it.
 */
package cydania.g360.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.forms.FormDescription;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.listAdapters.FormsListAdapter;

import java.util.List;
import java.util.UUID;

public abstract class FormsPagerFragment extends Fragment {

    /**
     * This is null until a subclass's initData builds it. Header and empty-hint code treat null as
     * an empty list with the descending icon.
     */
    protected FormsListAdapter adapter;
    protected FormsListener listener;
    protected String title;
	
	List<FormInfo> formInfos;
	List<FormDescription> formDescriptions;
    
    public abstract void update();
    public abstract void reInit();
	protected abstract void initHeader(View frameLayout);
	protected abstract void initData(View frameLayout);	
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.forms_list_fragment, container, false);

        initHeader(fragment);
        initData(fragment);

    	return fragment;
    }

    /**
     * Callbacks through which the tabs hand user actions to their host: showing values, creating
     * an instance from a description and returning its id, removing an instance, and opening the
     * finish menu.
     */
    public interface FormsListener{
    	public void showValues(UUID formId);
    	public UUID doSaveNewForm(FormDescription description);
    	public boolean doRemoveFormInfo(UUID formId, boolean fullRemove);
    	public void showFormFinishMenu(FormInfo data, View v);
    }
    
    public String getTitle() {
        return this.title;
    }
    
	public void setFormDescriptions(List<FormDescription> formDescriptions) {
		this.formDescriptions= formDescriptions;
	}

	public void setFormInfos(List<FormInfo> formInfos) {
		this.formInfos = formInfos;
	}

	/**
	 * Add sorting options to a header view: Change orientation on click and register listener for current (edit)timestamp
	 */
	void enableSorting(View parentView)
	{
		parentView.findViewById(R.id.FHLeftImage1).setVisibility(View.VISIBLE);
		if (adapter != null && adapter.isSortAsc()){
			((ImageView)parentView.findViewById(R.id.FHLeftImage1)).
				setImageResource(R.drawable.ic_sort_ascending_blue_24dp);			
		}
		else
		{
			((ImageView)parentView.findViewById(R.id.FHLeftImage1)).setImageResource(R.drawable.ic_sort_descending_blue_24dp);	
		}
		
		((TextView)parentView.findViewById(R.id.FHLeftText)).
				setText(
						(adapter != null && adapter.getFilterMode() == 1)? 
								ActMoment.getCustomString(getActivity(), R.string.OVFORMS_SORTCREATION):
									ActMoment.getCustomString(getActivity(), R.string.OVFORMS_SORTEDITDATE));
					
		//Listener for specified sort field and sort toggle (depends on current state)
		parentView.findViewById(R.id.LLFHLeft).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				if (adapter != null)
				{
					// The header click passes true to sortData, and the icon is then read again
					// from isSortAsc. The label text set above is not changed here.
					adapter.sortData(true);
					// view is the clicked LLFHLeft, so FHLeftImage1 must sit inside it for this
					// lookup to find the icon.
					if (adapter.isSortAsc()){
						((ImageView)view.findViewById(R.id.FHLeftImage1)).
						setImageResource(R.drawable.ic_sort_ascending_blue_24dp);			
					}
					else
					{
						((ImageView)view.findViewById(R.id.FHLeftImage1)).setImageResource(R.drawable.ic_sort_descending_blue_24dp);	
					}
				}
			}
		});		
	}

	/**
	 * Set empty icon and text on view,when no items available
	 */
	void checkNoFormsAvailableHint(View frameLayout) {
		
		if(frameLayout == null)
			return;
		
		// A null adapter counts as empty, so the empty view stays visible until initData has built
		// an adapter that has rows.
		if (adapter != null && adapter.getCount() > 0)
		{
			frameLayout.findViewById(R.id.LLFormEmptyView).setVisibility(View.GONE);	
		} else {
			frameLayout.findViewById(R.id.LLFormEmptyView).setVisibility(View.VISIBLE);
			
			((ImageView)frameLayout.findViewById(R.id.EmptyListImage)).
				setImageResource(R.drawable.ic_file_document_blue_48dp);
			((TextView)frameLayout.findViewById(R.id.EmptyListText)).
					setText(ActMoment.getCustomString(getActivity(), R.string.OVFORMS_NOFORMS));
		}
	}
}
