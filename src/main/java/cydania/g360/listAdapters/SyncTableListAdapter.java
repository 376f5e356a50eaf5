/*
 * Shows each SyncTableInfo as a value_list_item row with its type image, description and its
 * insert, update and delete counts. A marker image appears only for tables with changed data. The
 * static parts of the row (bold main text, hidden sub text, visible bottom bar, the three count
 * icons) are set up once at inflation and kept in a ViewHolder tag. Each bind then fills in only
 * the per-item values.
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
import cydania.g360.logic.datahandler.SyncDataHandler.SyncTableInfo;

import java.util.List;

public class SyncTableListAdapter extends ArrayAdapter<SyncTableInfo> {

	/**
	 * textViewResourceId goes only to the superclass; getView always inflates
	 * R.layout.value_list_item.
	 */
	public SyncTableListAdapter(Context context, int textViewResourceId,
			List<SyncTableInfo> objects) {
		super(context, textViewResourceId, objects);
	}
	
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View v = view;
        ViewHolder holder = null;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent, this call does not apply the layout parameters of the row's XML
            // root.
            v = vi.inflate(R.layout.value_list_item, null);
            holder = new ViewHolder();

			holder.imageLeft = v.findViewById(R.id.valueImageType);

			holder.main = v.findViewById(R.id.valueListElementTextMain);
			// The bold style is set only at inflation, so recycled rows keep it without a reset on
			// each bind.
			holder.main.setTextAppearance(getContext(), R.style.myTextViewStyleDarkBold);
			
			v.findViewById(R.id.valueListElementTextSub).setVisibility(View.GONE);

			holder.infoLL = v.findViewById(R.id.LLValueListBottom);
			holder.infoLL.setVisibility(View.VISIBLE);
			holder.inserts = (TextView)v.findViewById(R.id.ValueListBottomText1);
			holder.updates = (TextView)v.findViewById(R.id.ValueListBottomText2);
			holder.deletes = (TextView)v.findViewById(R.id.ValueListBottomText3);
			
			holder.imageInserts = v.findViewById(R.id.ValueListBottomImage1);
			holder.imageInserts.setImageResource(R.drawable.ic_plus_circle_green_24dp);

			holder.imageUpdates = v.findViewById(R.id.ValueListBottomImage2);
			holder.imageUpdates.setImageResource(R.drawable.ic_pencil_blue_24dp);

			holder.imageDeletes = v.findViewById(R.id.ValueListBottomImage3);
			holder.imageDeletes.setImageResource(R.drawable.ic_close_circle_grey_24dp);

			holder.imageRight = v.findViewById(R.id.listImageValue);


			v.setTag(holder);
        } else{
            holder = (ViewHolder)v.getTag();
        }
        
        SyncTableInfo sti = getItem(position);
        if (sti != null) {
        				
        	holder.imageLeft.setImageResource(sti.getImageResourceForType());
            holder.main.setText(sti.getDescription(getContext()));
            
            // Counts go through String.valueOf because an int passed to setText is read as a
            // string resource id.
            holder.inserts.setText(String.valueOf(sti.getInserts()));
            holder.updates.setText(String.valueOf(sti.getUpdates()));
            holder.deletes.setText(String.valueOf(sti.getDeletes()));
            
            // If there are any changed rows, show a marker icon
            if (sti.hasChangedData()){
            	// Visibility is set in both branches because a recycled row may carry the marker
            	// from a previous item.
            	holder.imageRight.setVisibility(View.VISIBLE);
			}
			else{
            	holder.imageRight.setVisibility(View.GONE);
			}
        } 
        return v;
    }
    
    /**
     * Holds the views found when the row was inflated, for reuse on each later bind.
     */
    static class ViewHolder {
        ImageView imageLeft, imageRight, imageInserts, imageUpdates, imageDeletes;
        LinearLayout infoLL;
        TextView main, inserts, updates, deletes;
    }
}
