/*
 * Fills a list of geo-object categories, one row per category, and keeps an A–Z jump index for
 * fast scrolling. The constructor and search build that index whenever the items change, and
 * getView draws each row through getViewHolder and renderGeoObjectInfo. renderGeoObjectInfo shows
 * the name, highlighting any search match, plus a type and count line and an icon or colour
 * swatch, and may add the icon of a linked category. In multi-select mode, tapping a row flips the
 * category's client visibility, shows or hides its geo objects through GeoDataHandler, and tells
 * the listener whether any category is still visible.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.cydania.helper.MapHelper;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.interfaces.IListActionListener;
import cydania.g360.util.EntityHelper;

import java.util.List;

public class GeoObjectCategoryAdapter extends ArrayAdapter<GeoObjectCategory> implements SectionIndexer
{
	
	/**
	 * Section labels for the fast-scroll index; a section number from 0 to 25 indexes both this
	 * array and posForSections.
	 */
	private static String[] sections = new String[] { "A","B","C","D","E","F","G","H","I","J","K","L","M","N","O","P","Q","R","S","T","U","V","W","X","Y","Z" };    
	/**
	 * Must be rebuilt through initPosForSection whenever the items change, or jumps land on the
	 * wrong rows.
	 */
	private int[] posForSections;
	/**
	 * Last search text, kept so getView can highlight matches in later renders.
	 */
	private String currentSearchString;
	private boolean hideCategoryCount;
	private IListActionListener actionListener;
	private boolean isMulti;

	public GeoObjectCategoryAdapter(Context context, int textViewResourceId, List<GeoObjectCategory> objects, boolean ism, IListActionListener list) {
		super(context, textViewResourceId, objects);		
		this.actionListener = list;
		this.isMulti = ism;
		// Runs after super so getCount and getItem already see the supplied list.
		initPosForSection();
	}
	
	public void setHideCategoryCount(boolean b){
		hideCategoryCount = b;
	}
	
	// For each letter, the first item starting with it; letters without items reuse the previous position
	private void initPosForSection(){
		posForSections = new int[26];
		int pos = 0;
		for(int alpha=0;alpha<posForSections.length;alpha++){
			int index = -1;
			String a = sections[alpha];
			// Example: with items Bar, Cafe and Zoo, A gets 0 (nothing found yet), B 0, C 1, D to
			// Y stay at 1, and Z gets 2. Names that begin with a non-letter never match.
			for(int x=0; x<getCount();x++){
				if(getItem(x).getName().toUpperCase().startsWith(a)){
					index=x;
					break;
				}				
			}
			if(index!=-1){
				pos = index;
				posForSections[alpha]=index;
			}else{
				posForSections[alpha] = pos;
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.geoobject_info, parent,
					false);
			holder = getViewHolder(convertView);
			// The distance view is hidden once, when the row is inflated; nothing here shows it
			// again, so recycled rows keep it hidden.
			convertView.findViewById(R.id.GeoObjectDistance).setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		final GeoObjectCategory ent = getItem(position);
		renderGeoObjectInfo(holder, ent, getContext(), currentSearchString, hideCategoryCount);
		if(isMulti){
			holder.objectCheck.setVisibility(View.VISIBLE);
			// The checkbox tag holds the row position, and the click handler reads it back at
			// click time to find the category.
			holder.objectCheck.setTag(position);
			// The checkbox ignores taps, so the whole row handles the click and the tick only
			// follows isClientVisible on redraw.
			holder.objectCheck.setClickable(false);
			holder.objectCheck.setChecked(ent.isClientVisible());
			convertView.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					CheckBox check = (CheckBox)v.findViewById(R.id.GeoObjectCheckBox);
					GeoObjectCategory cat = getItem(Integer.parseInt(String.valueOf(check.getTag())));
					boolean show = !cat.isClientVisible();
					if(!isMulti){
						for(int i = 0; i<getCount();i++){
							getItem(i).setClientVisible(true);
						}						
					}
					cat.setClientVisible(show);
					// Each geo object of the category is hidden or shown to match the new state.
					for(GeoObjectView obj : GeoDataHandler.getInstance().getGeoObjectsByCategoryId(cat.getId()))
						obj.setHideObject(!show);
					notifyDataSetChanged();
					if(actionListener != null){
						// Reports whether at least one category in the current list is still
						// visible.
						actionListener.onListElementChosen(hasSelected());
					}
				}
			});
		}else{
			holder.objectCheck.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	/**
	 * True as soon as any shown category is client-visible; an empty list gives false.
	 */
	public boolean hasSelected(){
		for(int i = 0; i<getCount();i++){
			if(getItem(i).isClientVisible())
				return true;
		}
		return false;
	}
	
	/**
	 * Replaces the items with those whose name contains criteria, ignoring case; an empty criteria
	 * keeps every value. The section index is rebuilt for the filtered list.
	 */
	public void search(List<GeoObjectCategory> values, String criteria) {
		clear();
		currentSearchString = criteria;
		for (GeoObjectCategory dbEnt : values) {
			if (dbEnt.getName().toUpperCase().contains(criteria.toUpperCase())) {
				add(dbEnt);
			}
		}
		initPosForSection();
		notifyDataSetChanged();
	}

	/**
	 * Caches a row's child views so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
		TextView objectName;
		TextView objectDesc;
		TextView objectType;
		ImageView objectImage;
		CheckBox objectCheck;
		ImageView objectImage2;
		LinearLayout objectColor;
		LinearLayout objectPolyColor;
		LinearLayout rightLL;
		LinearLayout leftLL;
		
	}

	public static ViewHolder getViewHolder(View row) {
		ViewHolder viewHolder = new ViewHolder();

		viewHolder.objectName = (TextView) row.findViewById(R.id.GeoObjectName);
		viewHolder.objectDesc = (TextView) row.findViewById(R.id.GeoObjectDesc);
		viewHolder.objectImage = (ImageView) row.findViewById(R.id.GeoObjectImage);		
		viewHolder.objectImage2 = (ImageView) row.findViewById(R.id.GeoObjectImage2);	
		viewHolder.objectCheck = (CheckBox) row.findViewById(R.id.GeoObjectCheckBox);	
		viewHolder.objectColor = (LinearLayout) row.findViewById(R.id.GeoObjectLineColor);
		viewHolder.objectPolyColor = (LinearLayout) row.findViewById(R.id.GeoObjectPolygonColor);
		viewHolder.objectType = (TextView) row.findViewById(R.id.GeoObjectType);
		viewHolder.rightLL = (LinearLayout) row.findViewById(R.id.LLGeoObjectRight);
		viewHolder.leftLL = (LinearLayout) row.findViewById(R.id.LLGeoObjectLeftInfo);
		

		return viewHolder;
	}
	
	/**
	 * Static, so other lists that reuse the same row layout can render a category the same way.
	 * Every optional view is set to visible or gone on each call, because recycled rows still
	 * carry the previous category's state.
	 */
	public static void renderGeoObjectInfo(ViewHolder viewHolder,
			final GeoObjectCategory ent, Context ctx, String currentSearchString, boolean hideCategoryCount) {
		if (currentSearchString != null && !currentSearchString.equals("")) 
			ViewHelpers.setTextViewHighlight(viewHolder.objectName, ent.getName(), currentSearchString);
		else
			viewHolder.objectName.setText(ent.getName());
		
		String categoryDes = MapHelper.getCategoryTypeString(ctx, ent.getGeo_object_type());
		// Counts are added only when above 1. For example, an object count of 3 and a point count
		// of 1 give the type text plus " (", the objects label, ": 3" and ")".
		if(!hideCategoryCount && (ent.getObjectCount()>1 || ent.getPointCount()>1)){
			categoryDes+=" (";
			if(ent.getObjectCount()>1){
				categoryDes+=ActMoment.getCustomString(ctx, R.string.OBJECTS_LABEL) + ": " + ent.getObjectCount();
			}
			if(ent.getPointCount()>1){
				categoryDes+=" "+ActMoment.getCustomString(ctx, R.string.GEOPOINTS) + ": " + ent.getPointCount();
			}
			categoryDes+=")";
		}
		if (!TextUtils.isEmpty(categoryDes)) {
			viewHolder.objectDesc.setVisibility(View.VISIBLE);
			viewHolder.objectDesc.setText(categoryDes);
		} else {
			viewHolder.objectDesc.setVisibility(View.GONE);
		}
		// Both icons start hidden; only the point branch and drawLinkedCategory make them visible
		// again.
		viewHolder.objectImage.setVisibility(View.GONE);
		viewHolder.objectImage2.setVisibility(View.GONE);
		if (ent.isPointType()) {

			Bitmap img = ent.getImage(ctx);			

			// Without a stored image, a bitmap is generated for the point and given 8-pixel
			// padding; a stored image is drawn with no padding.
			if (img == null) {
				viewHolder.objectImage.setPadding(8, 8, 8, 8);
				img = ent.getBitmapForPoint(MapHelper.getDpiFromPixel(ctx, 16));
				viewHolder.objectImage.setImageBitmap(img);
			} else {
				viewHolder.objectImage.setPadding(0, 0, 0, 0);
				viewHolder.objectImage.setImageBitmap(img);
			}
			viewHolder.objectImage.setVisibility(View.VISIBLE);
			drawLinkedCategory(ent, ctx, viewHolder);

		}

		// Types 4 and 5 get a line swatch and type 1 a polygon swatch, each filled with the
		// category colour.
		if (ent.getGeo_object_type() == 5
				|| ent.getGeo_object_type() == 4) {

			viewHolder.objectColor.setVisibility(View.VISIBLE);
			viewHolder.objectColor.setBackgroundColor(ent.getColor());
			drawLinkedCategory(ent, ctx, viewHolder);

		} else {
			viewHolder.objectColor.setVisibility(View.GONE);
		}

		if (ent.getGeo_object_type() == 1) {

			viewHolder.objectPolyColor.setVisibility(View.VISIBLE);
			viewHolder.objectPolyColor.setBackgroundColor(ent.getColor());
			drawLinkedCategory(ent, ctx, viewHolder);

		} else {
			viewHolder.objectPolyColor.setVisibility(View.GONE);
		}

		viewHolder.objectType.setVisibility(View.GONE);
	}
	
	// Shows the icon of the first linked category if it is an active point category
	private static void drawLinkedCategory(final GeoObjectCategory ent,
			Context ctx, ViewHolder viewHolder) {
		Bitmap img;
		List<GeoObjectCategory> linkedCat = GeoDataHandler
				.getInstance()
				.getLinkedGeoObjectCategoriesForCategory(
						ent.getId());
		// A null or empty linked list leaves the second icon hidden, as renderGeoObjectInfo set
		// it.
		if (EntityHelper.listIsNullOrEmpty(linkedCat)) {
			return;
		}

		// Only the first linked category is checked; if it is not an active point category, no
		// second icon is drawn.
		if (linkedCat.get(0).isPointType()
				&& linkedCat.get(0).isActive()) {

			GeoObjectCategory c = linkedCat.get(0);

			img = c.getImage(ctx);

			if (img == null) {
				viewHolder.objectImage2.setPadding(8, 8, 8, 8);
				img = c.getBitmapForPoint(MapHelper
						.getDpiFromPixel(ctx, 16));
				viewHolder.objectImage2.setImageBitmap(img);
			} else {
				viewHolder.objectImage2.setPadding(0, 0, 0, 0);
				viewHolder.objectImage2.setImageBitmap(img);
			}
			viewHolder.objectImage2.setVisibility(View.VISIBLE);

		}
	}

	
	@Override
	public int getPositionForSection(int section) {
		// Expects a section from 0 to 25; any other value is outside the array and throws.
		return posForSections[section];
	}

	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}

	@Override
	public Object[] getSections() {
		return sections;
	}

}
