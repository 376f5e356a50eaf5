/*
 * Binds each ClientStatus to a device_status_list_item row and keeps the row's child views in a
 * ViewHolder stored as the view tag, so recycled rows skip the lookups. getView takes the header
 * icon from the status type through getHeaderIcon and the body icon from the client state through
 * getIconForClientState. A second line appears only when a last-check time exists, and rows of
 * type 6 get a different first-line label with no body icon.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.gui.TimesIntentAction;
import cydania.g360.logic.ClientStatus;

import java.util.List;

/**
 * Adapter for the device status list
 */
public class StatusListAdapter extends ArrayAdapter<ClientStatus> {

	public StatusListAdapter(Context context, List<ClientStatus> objects) {
		super(context, R.layout.device_status_list_item, objects);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        
        // Inflating with parent and false applies the parent's layout params without attaching the
        // row; the cast below works only because every row gets its tag in this branch.
        if (convertView == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.device_status_list_item, parent, false);
            ViewHolder vh = new ViewHolder(v);
            v.setTag(vh);
		}
		
		ViewHolder holder = (ViewHolder)v.getTag();

		ClientStatus cs = getItem(position);
        if (cs != null) {
			holder.headerIcon.setImageResource(getHeaderIcon(cs));
			holder.headerText.setText(cs.getName());
			
			holder.bodyValueTextL1.setText(cs.getText());
			if (cs.getLastCheck() != null){
				holder.statusLine2.setVisibility(View.VISIBLE);
				holder.bodyKeyTextL2.setText( cs.getLastCheckString());
				holder.bodyValueTextL2.setText(cs.getLastCheck().toLocaleString());
			}
			else {
				// The second line is hidden explicitly because a recycled row may still show it
				// from an earlier item.
				holder.statusLine2.setVisibility(View.GONE);
			}
			// The state icon is set even for type 6, and the branch below then hides it again.
			holder.bodyIcon.setImageResource(getIconForClientState(cs.getClientStatus()));

			// Type 6 shows the client database size instead of a state
			if (cs.getType() == 6) {
				holder.bodyIcon.setVisibility(View.GONE);
				holder.bodyKeyTextL1.setText(ActMoment.getCustomString(getContext(), R.string.CLIENT_DB_SIZE));
			}
			else {
				holder.bodyIcon.setVisibility(View.VISIBLE);
				holder.bodyKeyTextL1.setText(ActMoment.getCustomString(getContext(), R.string.DEVSTATSTATUS));
			}
		}
		return v;
	}
	
	/**
	 * Types 0 to 4 each go to a TimesIntentAction helper together with the detail status. For
	 * example, type 3 goes to getGpsIconForState. Any other type, including 6, gets the package-up
	 * icon.
	 */
	private int getHeaderIcon(ClientStatus status){
		switch (status.getType()){
			case 0:
				return TimesIntentAction.getNetworkIconForState(status.getDetailStatus());
			case 3:
				return TimesIntentAction.getGpsIconForState(status.getDetailStatus());
			case 4:
				return TimesIntentAction.getLoginIconForState(status.getDetailStatus());
			case 2:
				return TimesIntentAction.getPushIconForState(status.getDetailStatus());
			case 1:
				return TimesIntentAction.getSyncIconForState(status.getDetailStatus());
			default:
				return R.drawable.ic_package_up_blue_24dp;
		}
	}
	
	/**
	 * Maps 0 to a green check, 1 to a blue alert and 3 to a red close; every other value,
	 * including 2, gets a grey check.
	 */
	private int getIconForClientState(int clientStatus){
		switch (clientStatus){
			case 0:
				return R.drawable.ic_check_circle_green_24dp;
			case 1:
				return R.drawable.ic_alert_blue_24dp;
			case 3:
				return R.drawable.ic_close_circle_red_24dp;
			default:
				return R.drawable.ic_check_circle_grey_24dp;
		}
	}
	
	private class ViewHolder {
		ImageView headerIcon, bodyIcon;
		TextView headerText, bodyKeyTextL1, bodyValueTextL1, bodyKeyTextL2, bodyValueTextL2;
		LinearLayout statusLine2;
		
		public ViewHolder(View v){

			headerIcon = v.findViewById(R.id.IVDSHeaderIcon);
			headerText = v.findViewById(R.id.TVDSHeaderText);
			bodyIcon = v.findViewById(R.id.StatusBodyImage);
			bodyKeyTextL1 = v.findViewById(R.id.TVFLLabel);
			bodyValueTextL1 = v.findViewById(R.id.TVFLText01);
			bodyKeyTextL2 = v.findViewById(R.id.TVSLLabel);
			bodyValueTextL2 = v.findViewById(R.id.TVSLText01);
			statusLine2 = v.findViewById(R.id.LLDSBodySecondLine);
		}
	}

}
