/*
 * Fills a list with one row per geo object and lets the list jump to a letter from A to Z through
 * SectionIndexer. getView reuses or inflates a row and caches its child views in a ViewHolder.
 * renderGeoObjectInfo then sets the name, description, type text, icon and colour swatches, and
 * getView adds the state badge, distance, position relative to a parent object, attribute rows
 * and, in multi mode, a checkbox. search replaces the items with those whose name contains the
 * query, keeps the query for highlighting and rebuilds the letter table. The setters for position,
 * distance, parent and the extra attribute take effect only at the next getView.
 */
package cydania.g360.listAdapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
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
import cydania.g360.data.task.ObjectAttribute;
import cydania.g360.data.task.ObjectAttributeDesc;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.helper.CoordinateText;
import cydania.g360.cydania.helper.MapHelper;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.interfaces.IListActionListener;
import cydania.g360.util.UnitHelper;

import dravaria.android.aMobis.util.StringHelpers;

import java.text.DecimalFormat;
import java.util.List;

public class GeoObjectViewAdapter extends ArrayAdapter<GeoObjectView> implements SectionIndexer {

    /**
     * Labels returned by getSections. The index of a letter here is the section index later passed
     * to getPositionForSection, so this array's order and its 26 entries must match
     * posForSections.
     */
    private static String[] sections = new String[]{"A", "B", "C", "D", "E", "F", "G", "H",
            "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W",
            "X", "Y", "Z"};


    /**
     * At most two decimals with no trailing zeros, so 3.5 prints as "3.5" and 10.0 as "10". The
     * instance is static and shared by every adapter.
     */
    private static DecimalFormat meterFormat = new DecimalFormat("#.##");

    /**
     * Used for values already divided by 1000, with up to three decimals, so 1.2 prints as "1.2".
     */
    private static DecimalFormat kmFormat = new DecimalFormat("#.###");

    private boolean drawPosition;

    private boolean drawDistance;

    /**
     * Last query given to search, passed to renderGeoObjectInfo for highlighting. It stays null
     * until search runs, so rows are then drawn without highlighting.
     */
    private String currentSearchString;

    /**
     * When set, every row shows its position relative to this object; when null, the position text
     * is hidden.
     */
    private GeoObjectView parentObjectView;

    /**
     * May be null; the click handler checks it before reporting.
     */
    private IListActionListener actionListener;

    /**
     * Enables the row checkboxes and the click handler that toggles each item's hidden flag.
     */
    private boolean isMulti = false;

    /**
     * Incremented and logged on every getView call.
     */
    private int countDraws = 0;

    /**
     * An extra attribute descriptor shown in each row beside the category's default attributes,
     * drawn at most once per row.
     */
    private ObjectAttributeDesc tmpDesc;

    /**
     * Holds the child views of one geoobject_info row and is stored as the row's tag, so recycled
     * rows skip the id lookups.
     */
    public static class ViewHolder {
        public TextView objectType;
        TextView objectName;
        TextView objectDesc;
        TextView objectDistance;
        ImageView objectImage;
        CheckBox objectCheck;
        LinearLayout objectLineColor;
        LinearLayout objectPolygonColor;
        LinearLayout objectLeftInfo;
        LinearLayout geoObjectContainer;
        TextView geoObjectPositionText;

    }

    /**
     * Looks up each child by id once. The casts assume the layout's widget types, and an id absent
     * from the given view leaves its field null.
     */
    public static ViewHolder getViewHolder(View v2) {
        ViewHolder resultHolder = new ViewHolder();
        resultHolder.objectName = (TextView) v2.findViewById(R.id.GeoObjectName);
        resultHolder.objectDesc = (TextView) v2.findViewById(R.id.GeoObjectDesc);
        resultHolder.objectType = (TextView) v2.findViewById(R.id.GeoObjectType);
        resultHolder.objectImage = (ImageView) v2.findViewById(R.id.GeoObjectImage);
        resultHolder.objectCheck = (CheckBox) v2.findViewById(R.id.GeoObjectCheckBox);

        resultHolder.objectLineColor = (LinearLayout) v2.findViewById(R.id.GeoObjectLineColor);
        resultHolder.objectPolygonColor = (LinearLayout) v2.findViewById(R.id.GeoObjectPolygonColor);

        resultHolder.objectDistance = (TextView) v2.findViewById(R.id.GeoObjectDistance);
        resultHolder.objectLeftInfo = (LinearLayout) v2.findViewById(R.id.LLGeoObjectLeftInfo);
        resultHolder.geoObjectContainer = (LinearLayout) v2.findViewById(R.id.LLGeoObjectContainer);
        resultHolder.geoObjectPositionText = (TextView) v2.findViewById(R.id.GeoObjectPositionText);
        return resultHolder;
    }

    /**
     * Static, so it fills a row from the object and its category without an adapter instance.
     * geoCat may be null: the type text then comes from MapHelper, the colour swatches stay hidden
     * and the point icon is the default one. It always hides objectLeftInfo, so getView must call
     * it before deciding on the state badge.
     */
    public static void renderGeoObjectInfo(ViewHolder holder, GeoObjectView currObject
            , GeoObjectCategory geoCat, Context context, String search) {
        // The empty string serves as the "no suffix" value in the type text and marks an empty
        // search as no search.
        String custom = "";
        if (search != null && !search.equals(custom)) {
            ViewHelpers.setTextViewHighlight(holder.objectName, currObject.getName(geoCat), search);
        } else {
            holder.objectName.setText(currObject.getName(geoCat));
        }
        //If description set -> show text and enable icon
        if (!StringHelpers.IsNullOrEmpty(currObject.getGeoObject().getDescription())) {
            holder.objectDesc.setVisibility(View.VISIBLE);
            holder.objectDesc.setText(currObject.getGeoObject().getDescription());
        } else {
            holder.objectDesc.setVisibility(View.GONE);
        }

        String categoryTypeString = "";
        if (geoCat != null) {
            categoryTypeString = geoCat.getName();
        } else {
            categoryTypeString = MapHelper.getCategoryTypeString(context, currObject.getGeoObject().getType());
        }
        // An inactive category gets a marker around the localized text, giving for example "Trees
        // - <NOT_ACTIVE> - ".
        if (geoCat != null && !geoCat.isActive()) {

            categoryTypeString = categoryTypeString + " - " + ActMoment.getCustomString(context, R.string.NOT_ACTIVE) + " - ";
        }
        holder.objectType.setVisibility(View.VISIBLE);
        // Type 5 counts multiline entries and other non-point types count points. The suffix
        // appears only for a count above 0, so three points give "Trees (<GEOPOINTS>: 3)".
        if (currObject.getGeoObject().getType() == 5) {
            holder.objectType.setText(categoryTypeString + ((currObject.getMultiline().size() > 0) ? " (" + ActMoment.getCustomString(context, R.string.GEOLINES) + ": " + currObject.getMultiline().size() + ")" : custom));
        } else if (!currObject.getGeoObject().isPointType()) {
            holder.objectType.setText(categoryTypeString + ((currObject.getPoints().size() > 0) ? " (" + ActMoment.getCustomString(context, R.string.GEOPOINTS) + ": " + currObject.getPoints().size() + ")" : custom));
        } else {
            holder.objectType.setText(categoryTypeString);
        }
        //Image for pointobject
        if (currObject.getGeoObject().isPointType()) {
            // Reset first because a recycled row may still carry the 8 px padding from the
            // state-colour branch below.
            holder.objectImage.setPadding(0, 0, 0, 0);
            // Icon priority: the category's marker symbol image, then a bitmap coloured by the
            // object state, then the plain category bitmap at size 16, then the default point icon
            // when there is no category.
            if (geoCat != null && !TextUtils.isEmpty(geoCat.getMarker_symbol())) {
                holder.objectImage.setImageBitmap(geoCat.getImage(context));
            } else if (geoCat != null) {
                holder.objectImage.setPadding(8, 8, 8, 8);
                if (!TextUtils.isEmpty(currObject.getGeoObject().getStateColorAttribute())) {
                    holder.objectImage.setImageBitmap(geoCat.getBitmapForPointUsingObjectState(currObject.getGeoObject().getStateColorAttribute(), context));
                } else {
                    holder.objectImage.setImageBitmap(geoCat.getBitmapForPoint(16));
                }

            } else {
                //No geocategory -> default point icon
                holder.objectImage.setImageDrawable(GeoObjectView.getDefaultPointIcon(context));
            }
            holder.objectImage.setVisibility(View.VISIBLE);
        } else {
            holder.objectImage.setVisibility(View.GONE);

        }
        //Image for line
        if ((geoCat != null && (currObject.getGeoObject().getType() == 5
                || currObject.getGeoObject().getType() == 4))) {

            // Types 4 and 5 with a category show the line swatch. A non-empty state colour
            // attribute picks the colour code through the category and parses it; otherwise the
            // category colour is used.
            holder.objectLineColor.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(currObject.getGeoObject().getStateColorAttribute())) {
                holder.objectLineColor.setBackgroundColor(Color.parseColor(geoCat.getColorCodeForObjectState(currObject.getGeoObject().getStateColorAttribute())));
            } else {
                holder.objectLineColor.setBackgroundColor(geoCat.getColor());
            }
        } else {
            holder.objectLineColor.setVisibility(View.GONE);
        }

        //Image for Polygon
        if ((geoCat != null && currObject.getGeoObject().getType() == 1)) {

            // Same colour choice as the line swatch, applied to type 1 with a category.
            holder.objectPolygonColor.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(currObject.getGeoObject().getStateColorAttribute())) {
                holder.objectPolygonColor.setBackgroundColor(Color.parseColor(geoCat.getColorCodeForObjectState(currObject.getGeoObject().getStateColorAttribute())));
            } else {
                holder.objectPolygonColor.setBackgroundColor(geoCat.getColor());
            }
        } else {
            holder.objectPolygonColor.setVisibility(View.GONE);
        }

        // Hidden here for every row; getView shows it again only for a non-zero object state.
        holder.objectLeftInfo.setVisibility(View.GONE);
    }


    public void setDrawPosition(boolean draw) {
        this.drawPosition = draw;
    }


    /**
     * One first-item position per letter, rebuilt by initPosForSection and read by
     * getPositionForSection.
     */
    private int[] posForSections;

    /**
     * Runs from the constructor and after each search. For each letter A to Z it stores the first item whose geo
     * object name, upper-cased, starts with that letter. Letters with no match reuse the last
     * position found, and letters before any match get 0. For example, items "Anna", "Carl" give
     * A=0, B=0, C=1 and D to Z=1. An empty list gives 0 for every letter.
     */
    private void initPosForSection() {
        posForSections = new int[26];
        int prevPos = 0;

        for (int i = 0; i < posForSections.length; i++) {
            String currSUCH = sections[i];
            int pos = -1;
            // Linear scan per letter, so one rebuild costs up to 26 passes over the items.
            for (int j = 0; j < getCount(); j++) {
                // Upper-casing with the default locale makes the letter match case-insensitive, so
                // "anna" falls under A.
                String name = getItem(j).getGeoObject().getName().toUpperCase();
                if (name.startsWith(currSUCH)) {
                    pos = j;
                    break;
                }
            }
            if (pos != -1) {
                //SAVE GEO CURRENT POSITION
                posForSections[i] = pos;
                prevPos = pos;
            } else {
                // no entry for this letter -> use the last found position
                posForSections[i] = prevPos;
            }
        }
    }

    /**
     * The section table is built at once so letter jumps work before any search. ArrayAdapter
     * keeps the given list as its items, so search's clear and add act on it.
     */
    public GeoObjectViewAdapter(Context context, int resource,
                                List<GeoObjectView> objects, boolean isMulti, IListActionListener actionListener) {
        super(context, resource, objects);
        this.actionListener = actionListener;
        this.isMulti = isMulti;
        initPosForSection();
    }

    public void setDrawDistance(boolean draw) {
        this.drawDistance = draw;
    }

    public void setTmpDesc(ObjectAttributeDesc tmpDesc) { this.tmpDesc = tmpDesc; }

    /**
     * Binds in a fixed order: shared info, state badge, distance, parent-relative position,
     * attribute container, checkbox. Each optional part sets its own visibility in every branch
     * because the row may be recycled from another item.
     */
    @Override
    public View getView(final int position, View v, ViewGroup parent) {
        View v2 = v;
        ViewHolder holder = null;
        if (v2 == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated against the parent for layout parameters but not attached, since the list
            // attaches it.
            v2 = vi.inflate(R.layout.geoobject_info, parent, false);
            holder = getViewHolder(v2);
            v2.setTag(holder);
        } else {
            holder = (ViewHolder) v2.getTag();
        }
        final GeoObjectView currObject = getItem(position);


        // The category is fetched per row from the singleton handler and may be null; every later
        // use checks it.
        final GeoObjectCategory geoCat = GeoDataHandler.getInstance().getGeoObjectCategoryById(currObject.getGeoObject().getCategory_id());
        renderGeoObjectInfo(holder, currObject, geoCat, getContext(), currentSearchString);

        // A state of 0 shows no badge. Any other state picks its background colour and icon
        // through GeoObjectView's lookup methods.
        if (currObject.getGeoObjectState() != 0) {
            holder.objectLeftInfo.setVisibility(View.VISIBLE);
            holder.objectLeftInfo.setBackgroundColor(this.getContext().getResources().getColor(GeoObjectView.getListBGForGeoObjectState(currObject.getGeoObjectState())));
            ImageView img = (ImageView) holder.objectLeftInfo.findViewById(R.id.GeoObjectInfoLeftImage);
            img.setImageResource(GeoObjectView.getListIconForGeoObjectState(currObject.getGeoObjectState()));
        } else {
            holder.objectLeftInfo.setVisibility(View.GONE);
        }
        UnitHelper.Unit curSysUnit = UnitHelper.getCurrentSetUnit(this.getContext());
        // A distance of exactly 0 hides the text. Unlike getDistanceStringToPoint, this always
        // uses meterFormat and the small unit, so 12.5 prints as "12.5" followed by that unit.
        if (this.drawDistance && currObject.getDistance() != 0) {
            holder.objectDistance.setVisibility(View.VISIBLE);
            String distanceText = meterFormat.format(UnitHelper.ensureUnits(currObject.getDistance(), curSysUnit)) + " " + UnitHelper.lengthUnit(curSysUnit);
            holder.objectDistance.setText(distanceText);
        } else {
            holder.objectDistance.setVisibility(View.GONE);
        }
        // Position text relative to the parent: to its centre for an editable point, otherwise to
        // the parent point at this object's point index. A point index of -1 hides the text. Any
        // exception from the lookup hides the text.
        if (parentObjectView != null){
            holder.geoObjectPositionText.setVisibility(View.VISIBLE);

            try {
                if (parentObjectView.isEditablePoint()) {
                    holder.geoObjectPositionText.setText(getDistanceStringToPoint(currObject.getCenterPoint(), parentObjectView.getCenterPoint(), curSysUnit));
                } else {
                    if (currObject.getGeoObject().getPoint_index_ref() != -1) {
                        if (currObject.getGeoObject().getPoint_index_ref() <= parentObjectView.getGeoObject().getPoint_count()) {
                            Coordinate parentCoord = parentObjectView.getPoints().get(currObject.getGeoObject().getPoint_index_ref());
                            holder.geoObjectPositionText.setText(getDistanceStringToPoint(currObject.getCenterPoint(), parentCoord, curSysUnit));

                        } else {
                            holder.geoObjectPositionText.setVisibility(View.GONE);
                        }
                    } else {
                        holder.geoObjectPositionText.setVisibility(View.GONE);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                holder.geoObjectPositionText.setVisibility(View.GONE);
            }
        }  else {
            holder.geoObjectPositionText.setVisibility(View.GONE);
        }
        // The container shows either for a type 3 object while drawPosition is on, or for a
        // category with a generic description that has default attributes or an extra tmpDesc.
        // removeAllViews clears rows left by a recycled view.
        if ((drawPosition  && currObject.getGeoObject().getType() == 3) || (geoCat != null && geoCat.hasGenericDescription() && (geoCat.getDefaultVisibleAttributes().size() > 0 || tmpDesc != null))) {
            holder.geoObjectContainer.setVisibility(View.VISIBLE);
            holder.geoObjectContainer.removeAllViews();
            // The projected X and Y are shown when the x text is non-empty; otherwise longitude
            // and latitude are shown.
            if (currObject.getGeoObject().getType() == 3 && drawPosition) {
                CoordinateText txtCoord = currObject.getPositionText(getContext());
                if (txtCoord != null) {
                    LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    if (!TextUtils.isEmpty(txtCoord.x)) {
                        holder.geoObjectContainer.addView(ViewHelpers.createSimpleKeyValueImageView(vi, ActMoment.getCustomString(getContext(), R.string.GEO_X), txtCoord.x, 0));
                        holder.geoObjectContainer.addView(ViewHelpers.createSimpleKeyValueImageView(vi, ActMoment.getCustomString(getContext(), R.string.GEO_Y), txtCoord.y, 0));
                    } else {
                        holder.geoObjectContainer.addView(ViewHelpers.createSimpleKeyValueImageView(vi, ActMoment.getCustomString(getContext(), R.string.LONGITUDE), txtCoord.longitude, 0));
                        holder.geoObjectContainer.addView(ViewHelpers.createSimpleKeyValueImageView(vi, ActMoment.getCustomString(getContext(), R.string.LATITUDE), txtCoord.lat, 0));
                    }
                }
            }
            if (geoCat != null) {
                boolean tmpDescFound =false;
                // Only attributes with a non-empty value get a row. A default attribute matching
                // tmpDesc by name marks it as already drawn.
                for (ObjectAttributeDesc desc : geoCat.getDefaultVisibleAttributes()) {
                    ObjectAttribute objAtt = currObject.getGeoObject().getAttributeByDesc(desc);
                    if (objAtt != null && !TextUtils.isEmpty(objAtt.getValue())) {
                        if(tmpDesc != null && desc.getName().equals(tmpDesc.getName())){
                            tmpDescFound=true;
                        }
                        // Casting the context to Activity means the adapter must be built with an
                        // Activity context.
                        View attRootLayout = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.simpleobjectattribute, null, false);
                        ObjectAttributeListAdapter.ViewHolderObjectAttribute attHolder = new ObjectAttributeListAdapter.ViewHolderObjectAttribute(attRootLayout);
                        ObjectAttributeListAdapter.renderObjectAttribute(attHolder, objAtt, desc, getContext(), null);
                        holder.geoObjectContainer.addView(attRootLayout);
                    }
                }
                // tmpDesc is drawn only when no default attribute of the same name produced a row,
                // so it never appears twice.
                if(tmpDesc != null && !tmpDescFound){
                    ObjectAttribute objAtt = currObject.getGeoObject().getAttributeByDesc(tmpDesc);
                    if (objAtt != null && !TextUtils.isEmpty(objAtt.getValue())) {

                        View attRootLayout = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.simpleobjectattribute, null, false);
                        ObjectAttributeListAdapter.ViewHolderObjectAttribute attHolder = new ObjectAttributeListAdapter.ViewHolderObjectAttribute(attRootLayout);
                        ObjectAttributeListAdapter.renderObjectAttribute(attHolder, objAtt, tmpDesc, getContext(), null);
                        holder.geoObjectContainer.addView(attRootLayout);
                    }
                }
            }
        } else {
            holder.geoObjectContainer.setVisibility(View.GONE);
        }
        if (isMulti) {
            holder.objectCheck.setVisibility(View.VISIBLE);
            holder.objectCheck.setTag(position);
            // The checkbox does not take clicks; the row's click listener toggles the item, and a
            // checked box means the item is not hidden.
            holder.objectCheck.setClickable(false);
            holder.objectCheck.setChecked(!currObject.isHideObject());
            // The listener looks up the item through the checkbox tag, which is rewritten on each
            // bind. A click on a recycled row therefore reaches the item it currently shows, not
            // the one it was first bound to.
            final View v3 = v2;
            v2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    CheckBox v4 = (CheckBox) v3.findViewById(R.id.GeoObjectCheckBox);
                    GeoObjectView tmpObject = getItem(Integer.parseInt(String.valueOf(v4.getTag())));
                    boolean hide = !tmpObject.isHideObject();
                    if (!isMulti) {
                        //UNHIDE ALL OTHER GEOMETRIES
                        for (int i = 0; i < getCount(); i++) {
                            GeoObjectView tmp = getItem(i);
                            tmp.setHideObject(false);
                        }
                    }
                    // After the flag flips, notifyDataSetChanged redraws the checkboxes, and the
                    // listener learns whether any item is still visible.
                    tmpObject.setHideObject(hide);
                    notifyDataSetChanged();
                    if (actionListener != null) {
                        actionListener.onListElementChosen(hasSelected());
                    }

                }
            });


        } else {

            holder.objectCheck.setVisibility(View.GONE);
        }
        countDraws++;
        Log.i("DRAWS", "GEOOBJECT ADAPTER COUNT DRAWS: " + countDraws);
        return v2;
    }

    /**
     * Builds "<DISTANCE>: total X: dx Y: dy" and appends the altitude difference when both points
     * have a non-zero Z. Values under 1000 m use meterFormat and the small unit; larger ones are
     * divided by 1000 and use kmFormat and the large unit, so 1500 m becomes 1.5 before
     * ensureUnitsLarge.
     */
    private String getDistanceStringToPoint(Coordinate from, Coordinate to, UnitHelper.Unit curSysUnit) {
        float distMeter = from.getDistanceBetween(to);
        String distAll = distMeter < 1000
                ? meterFormat.format(UnitHelper.ensureUnits(distMeter, curSysUnit)) + " " + UnitHelper.lengthUnit(curSysUnit)
                : kmFormat.format(UnitHelper.ensureUnitsLarge((distMeter / 1000f), curSysUnit)) + " " + UnitHelper.lengthUnitLarge(curSysUnit);
        String posString = ActMoment.getCustomString(getContext(), R.string.CYDANIA_DISTANCE) + ": " + distAll;
        //Long Distance
        float distMeterX = from.getLongDistanceBetween(to);
        // The check is an absolute value below 1000, so signed offsets keep their sign: -250 stays
        // in the small unit as "-250" and -2500 becomes "-2.5" in the large unit.
        String distX = ((distMeterX >= 0 && distMeterX < 1000) || (distMeterX <= 0 && distMeterX > -1000))
                ? meterFormat.format(UnitHelper.ensureUnits(distMeterX, curSysUnit)) + " " + UnitHelper.lengthUnit(curSysUnit)
                : kmFormat.format(UnitHelper.ensureUnitsLarge((distMeterX / 1000f), curSysUnit)) + " " + UnitHelper.lengthUnitLarge(curSysUnit);
        posString += " X: " + distX;
        //Lat Distance
        float distMeterY = from.getLatDistanceInMeters(to);
        String distY = ((distMeterY >= 0 && distMeterY < 1000) || (distMeterY <= 0 && distMeterY > -1000))
                ? meterFormat.format(UnitHelper.ensureUnits(distMeterY, curSysUnit)) + " " + UnitHelper.lengthUnit(curSysUnit)
                : kmFormat.format(UnitHelper.ensureUnitsLarge((distMeterY / 1000f), curSysUnit)) + " " + UnitHelper.lengthUnitLarge(curSysUnit);
        posString += " Y: " + distY;
        //Alt , only if two points belong to altitude
        if (from.Z != 0 && to.Z != 0) {
            double alt = from.Z - to.Z;
            posString += " " + ActMoment.getCustomString(getContext(), R.string.ALT_SHORT) + ": " + meterFormat.format(UnitHelper.ensureUnits(alt, curSysUnit)) + " " + UnitHelper.lengthUnit(curSysUnit);
        }
        return posString;
    }

    /**
     * Keeps the items whose name contains the query, ignoring case, so an empty query keeps all of
     * them. search must be non-null. The list must be a separate full list, because the adapter's
     * own items are cleared before the loop.
     */
    public void search(List<GeoObjectView> list, String search) {
        clear();
        currentSearchString = search;
        for (GeoObjectView g : list) {
            if (g.getGeoObject().getName().toUpperCase().contains(search.toUpperCase())) {
                add(g);
            }
        }
        // The letter table is rebuilt before the redraw so letter jumps match the filtered items.
        initPosForSection();
        notifyDataSetChanged();
    }

    /**
     * Returns true on the first item that is not hidden, and false for an empty list.
     */
    private boolean hasSelected() {
        for (int i = 0; i < getCount(); i++) {
            if (!getItem(i).isHideObject()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getPositionForSection(int section) {
        return posForSections[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        //Not Needed
        return 0;
    }

    @Override
    public Object[] getSections() {

        return sections;
    }


    /**
     * A null parent hides the position text in each row. Rows change only when they are next
     * bound.
     */
    public void setParentObjectView(GeoObjectView parentObjectView) {
        this.parentObjectView = parentObjectView;
    }


}
