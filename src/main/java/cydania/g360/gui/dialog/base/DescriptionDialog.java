/*
 * Shows a read-only message dialog. newInstance stores a description, a title and an icon resource
 * in fields. onCreateView then builds a header from the title and icon, puts the description into
 * the inflated body layout and adds a bottom bar whose left button dismisses the dialog.
 */
package cydania.g360.gui.dialog.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.MomentDialogFragment;

public class DescriptionDialog extends MomentDialogFragment{
	
	private String dialogDescription;
	private String dialogTitle;
	private int dialogIcon;

	/**
	 * The three values go straight into fields, which onCreateView reads later. Nothing is checked
	 * here, so a null title or description is passed on as it is.
	 */
	public static DescriptionDialog newInstance(String description, String title, int image) {
		DescriptionDialog dlg = new DescriptionDialog();
		dlg.dialogDescription = description;
		dlg.dialogTitle = title;
		dlg.dialogIcon = image;
		return dlg;
	}

		@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstance) {
		LinearLayout lBar = 
				ViewHelpers.createAlternativeDialogHeader(getActivity(),
						dialogTitle, dialogIcon);
		//set main content
		View layout = (inflater).inflate(R.layout.dialog_simple_description, container, false);			 
		((TextView)layout.findViewById(R.id.tvDescription)).setText(dialogDescription);
				
		//bottom bar with a single OK button
		LinearLayout lBottom = ViewHelpers.createDialogButtons(getActivity(),
					 getCustomString(R.string.T_OK), R.drawable.ic_check_circle_blue_48dp, null, -1);
		
		//OK closes the dialog
		lBottom.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
				
				// Only the LLDBLeft element gets a listener, so it is the only part of the bottom
				// bar that closes the dialog.
				public void onClick(View v) {
					dismiss();
				}
		});				
		
		return ViewHelpers.generateDialogLayout(getActivity(), lBar, lBottom, layout, !getShowsDialog());
	
	}
	
}
