/*
 * Dialog that asks the user to confirm splitting a line object. It renders the object's info and,
 * if a linked object is supplied, a second info block with a checkbox. That checkbox writes the
 * user's choice straight into the LinkedGeoObjectToDuplicate. The confirm button calls the
 * listener and then dismisses; the back button only dismisses.
 */
package cydania.g360.cydania.dialogs;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.cydania.featureActions.IConfirmEventListener;
import cydania.g360.cydania.featureActions.LinkedGeoObjectToDuplicate;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.MomentDialogFragment;
import cydania.g360.listAdapters.GeoObjectViewAdapter;
import cydania.g360.listAdapters.GeoObjectViewAdapter.ViewHolder;

public class GeoObjectSplitLineDialog extends MomentDialogFragment
{
	private GeoObjectView geoObjectView;
	private LinkedGeoObjectToDuplicate objectToDuplicate;
	private IConfirmEventListener listener;
	private CheckBox duplicateObjectCheckbox;
	
	/**
	 * Fields are assigned directly rather than through fragment arguments. The listener must not
	 * be null, because confirm calls it. objectToDuplicate may be null, in which case no linked
	 * block is shown.
	 */
	public static GeoObjectSplitLineDialog newInstance(GeoObjectView geoObjectView, LinkedGeoObjectToDuplicate objectToDuplicate, IConfirmEventListener listener)
	{
		GeoObjectSplitLineDialog dialog = new GeoObjectSplitLineDialog();
		dialog.geoObjectView = geoObjectView;
		dialog.objectToDuplicate = objectToDuplicate;
		dialog.listener = listener;
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		LinearLayout headerLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(),
				getCustomString(R.string.SPLIT_LINE) + "?", R.drawable.ic_close_circle_white_48dp);
		LinearLayout dialogInnerContainer = new LinearLayout(getActivity());
		dialogInnerContainer.setOrientation(LinearLayout.VERTICAL);
		dialogInnerContainer.setGravity(Gravity.LEFT);
		// Inflated without attaching to the container, because it is added to the inner layout by
		// hand next.
		View geoObjectInfoView = inflater.inflate(R.layout.geoobject_info, container,false);
		ViewHolder viewHolder = GeoObjectViewAdapter.getViewHolder(geoObjectInfoView);
		// The category is looked up by the object's category id so the info row can be rendered
		// with it.
		GeoObjectViewAdapter.renderGeoObjectInfo(viewHolder, geoObjectView, GeoDataHandler.getInstance()
				.getGeoObjectCategoryById(geoObjectView.getGeoObject().getCategory_id()), getActivity(), null);
		dialogInnerContainer.addView(geoObjectInfoView);
		// Runs after the main info is added, so the linked object appears below it.
		addDuplicateLinkedObject(dialogInnerContainer, inflater, container);
		LinearLayout buttonsLayout = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.SPLIT_LINE), 
				R.drawable.ic_cut_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
		buttonsLayout.findViewById(R.id.LLDBLeft).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The listener is called before dismissing. By then any checkbox change has
				// already been stored in objectToDuplicate.
				listener.onConfirm();
				dismiss();
			}
		});
		buttonsLayout.findViewById(R.id.LLDBRight).setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		return ViewHelpers.generateDialogLayout(getActivity(), headerLayout, buttonsLayout,
				dialogInnerContainer, false);
	}
	
	/**
	 * Does nothing when there is no linked object.
	 */
	private void addDuplicateLinkedObject(LinearLayout parentLayout, LayoutInflater inflater, ViewGroup container)
	{
		if(objectToDuplicate != null)
		{
			View linkedObjectView = inflater.inflate(R.layout.geoobject_info, container, false);
			ViewHolder viewHolder = GeoObjectViewAdapter.getViewHolder(linkedObjectView);
			// The header label is made visible to show the duplicate message above the linked
			// object's info.
			TextView labelTxt = (TextView) linkedObjectView.findViewById(R.id.GeoObjectHeaderText);
			labelTxt.setVisibility(View.VISIBLE);
			labelTxt.setText(getCustomString(R.string.SPLIT_LINE_DUPLICATE_MSG));
			GeoObjectViewAdapter.renderGeoObjectInfo(viewHolder, objectToDuplicate.getLinkedObject(), 
					GeoDataHandler.getInstance().getGeoObjectCategoryById(objectToDuplicate.getLinkedObject().getGeoObject().getCategory_id()),
					getActivity(), null);
			duplicateObjectCheckbox = (CheckBox) linkedObjectView.findViewById(R.id.GeoObjectCheckBox);
			// The checkbox starts from the model's current flag. The listener is attached
			// afterwards, so this initial setChecked does not trigger it.
			duplicateObjectCheckbox.setChecked(objectToDuplicate.isToDuplicate());
			duplicateObjectCheckbox.setVisibility(View.VISIBLE);
			duplicateObjectCheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					// Each toggle updates the model immediately, so confirm needs no extra read of
					// the checkbox.
					objectToDuplicate.setToDuplicate(isChecked);
				}
			});
			parentLayout.addView(linkedObjectView);
		}
	}
}
