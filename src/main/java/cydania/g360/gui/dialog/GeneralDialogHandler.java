/*
 * Builds AlertDialogs for an activity from an integer code. Code 81 produces a dialog offering to
 * open the system location settings, and any other code returns null. The context must be an
 * Activity, because both buttons cast it to remove dialog 81, and the positive button also starts
 * the settings screen.
 */
package cydania.g360.gui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;

public class GeneralDialogHandler {
	private Context context;

	public GeneralDialogHandler(Context ctx){
		this.context = ctx;
	}
	
	/**
	 * Callers must handle null for any code other than 81.
	 */
	public Dialog showDialog(int code){
		if(code == 81){
			return createNoGPSDialog();
		}
		
		return null;
	}
	
	
	private Dialog createNoGPSDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		
		builder.setTitle(ActMoment.getCustomString(context, R.string.T_addressNoOwn) + "!");
		builder.setMessage(R.string.T_addressActivateGPSQuestion);
		builder.setPositiveButton(ActMoment.getCustomString(context, R.string.Menu_AddActivateGPS),
				new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog is cancelled first, then the settings screen is started with
					// request code 0 and dialog 81 is removed, so the activity creates it anew on
					// the next show.
					dialog.cancel();
					Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					((Activity)context).startActivityForResult(gpsOptionsIntent, 0);
					((Activity)context).removeDialog(81);
				}
			}
						
		);
		
		builder.setNegativeButton(ActMoment.getCustomString(context, R.string.Menu_Back),
				new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					((Activity)context).removeDialog(81);
				}
			}		
		);		
		
		return builder.create();
	}
	
}
