/*
 * Shows a list of device information entries in a dialog, one row per DeviceInfo, with a back
 * button that closes it. newInstance stores the list. onCreateView builds a header, a ListView
 * without dividers that is fed by an adapter over that list, and a button bar, then joins them
 * with ViewHelpers. The adapter reuses recycled rows through a ViewHolder kept in each row's tag,
 * and it hides a row's second line when that line's value is empty.
 */
package cydania.g360.gui.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.logic.systeminfo.DeviceInfo;

import java.util.List;

public class DeviceInfoDialog extends MomentDialogFragment {

    /**
     * Set only by newInstance and passed to the adapter without a copy here; it must be non-null
     * when onCreateView runs.
     */
    private List<DeviceInfo> deviceInfos;

    public static DeviceInfoDialog newInstance(List<DeviceInfo> deviceInfos){
        DeviceInfoDialog dialog = new DeviceInfoDialog();
        dialog.deviceInfos = deviceInfos;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        LinearLayout llDialogHeader = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.DEVINFO), R.drawable.ic_phone_white_36dp);
        View rootView = inflater.inflate(R.layout.simple_listview,container,false);
        ListView lstInfo = (ListView) rootView.findViewById(R.id.ListView);

        // remove divider from LV
        lstInfo.setDivider(null);
        // The null divider and the zero height together remove the separator lines between
        // entries.
        lstInfo.setDividerHeight(0);

        // create and add adapter
        lstInfo.setAdapter(new DeviceInfoAdapter(getActivity(), deviceInfos));


        LinearLayout llDialogButtons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);

        llDialogButtons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return ViewHelpers.generateDialogLayout(getActivity(), llDialogHeader, llDialogButtons, rootView, !getShowsDialog());
    }

    private class DeviceInfoAdapter extends ArrayAdapter<DeviceInfo>{

        public DeviceInfoAdapter(Context context, List<DeviceInfo> infoList) {
            super(context, R.layout.device_status_list_item, infoList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflation and the id lookups happen only for a new row; after that, each bind of a
            // recycled row reads the cached views from its tag.
            if(convertView==null){
                convertView= LayoutInflater.from(getContext()).inflate(R.layout.device_status_list_item, parent, false);
                convertView.setTag(new ViewHolder(convertView));
            }

            // Every row this adapter inflates gets a ViewHolder tag at creation, so this cast
            // holds for recycled rows too.
            ViewHolder holder = (ViewHolder) convertView.getTag();

            DeviceInfo info = getItem(position);

            holder.ivHeader.setImageResource(info.getHeaderIcon());
            holder.tvHeader.setText(info.getHeaderText());

            holder.tvBodyKeyL1.setText(info.getBodyKeyL1());
            holder.tvBodyValueL1.setText(info.getBodyValueL1());

            if(TextUtils.isEmpty(info.getBodyValueL2())){
                holder.llLine2.setVisibility(View.GONE);
            }else{
                holder.llLine2.setVisibility(View.VISIBLE);

                holder.tvBodyKeyL2.setText(info.getBodyKeyL2());
                holder.tvBodyValueL2.setText(info.getBodyValueL2());
            }

            return convertView;
        }

        /**
         * Holds the row's child views, looked up once per inflated row, so getView does not search
         * the layout on every bind.
         */
        private class ViewHolder{
            ImageView ivHeader;
            TextView tvHeader;
            TextView tvBodyKeyL1;
            TextView tvBodyValueL1;
            TextView tvBodyKeyL2;
            TextView tvBodyValueL2;

            LinearLayout llLine2;

            ViewHolder(View rootView){
                ivHeader = (ImageView) rootView.findViewById(R.id.IVDSHeaderIcon);
                tvHeader = (TextView) rootView.findViewById(R.id.TVDSHeaderText);
                tvBodyKeyL1 = (TextView) rootView.findViewById(R.id.TVFLLabel);
                tvBodyKeyL2 = (TextView) rootView.findViewById(R.id.TVSLLabel);
                tvBodyValueL1 = (TextView) rootView.findViewById(R.id.TVFLText01);
                tvBodyValueL2 = (TextView) rootView.findViewById(R.id.TVSLText01);
                llLine2 = (LinearLayout) rootView.findViewById(R.id.LLDSBodySecondLine);
            }
        }
    }
}
