/*
 * Displays projects as list rows in the value_list_item layout and lets callers refilter or
 * reorder them. getView inflates a row or reuses a recycled one, keeping a ProjectViewHolder as
 * the row's tag. It calls renderProjectInfo for the name, description, distance, validity date and
 * assignment icon, then adds the object count and one inflated view per main visible attribute.
 * search and sortByFavorites clear the adapter and refill it from a list the caller passes in.
 * search also stores the search string that later getView calls use for highlighting. The flags
 * set through the setters are read on each getView call, so a change shows only when rows are
 * bound again.
 */
package cydania.g360.listAdapters;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.favorites.MyFavorite;
import cydania.g360.data.project.Project;
import cydania.g360.data.project.ProjectType;
import cydania.g360.data.project.ProjectView;
import cydania.g360.data.task.ObjectAttribute;
import cydania.g360.data.task.ObjectAttributeDesc;
import cydania.g360.cydania.dialogs.GeoObjectDialogs;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.gui.GenericViewHelper;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.UnitHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.text.DecimalFormat;
import java.util.List;

public class ProjectListAdapter extends ArrayAdapter<Project> {

    private GeoObjectDialogs.IProjectActionListener listener;
    /**
     * Set only by search and null until then; passed to both the project and attribute renderers
     * so matches are highlighted, and null or empty means plain text.
     */
    private String currentSearchString;
    private boolean showDateValidInfo;
    private boolean showLoadInfo;
    /**
     * "#.##" prints at most two decimals and drops trailing zeros, e.g. 2.5 gives "2.5", 3.0 gives
     * "3" and 1.236 gives "1.24"; shared by every instance through the static renderer.
     */
    private static DecimalFormat twoDecimalFormat = new DecimalFormat("#.##");


    // constructor
    public ProjectListAdapter(Context context, int resource,
                              List<Project> projectList) {
        super(context, resource, projectList);
    }

    /**
     * Caches the views found once per inflated row so rebinding a recycled row needs no further
     * findViewById calls.
     */
    public static class ProjectViewHolder {
        TextView main;
        TextView sub;
        TextView distance;
        TextView validThru;
        ImageView leftImage;
        ImageView rightImage;
        LinearLayout descContainer;
        LinearLayout docsLL;
        TextView objectCount;
    }

    /**
     * Static so a Project can be drawn into any holder built by getViewHolder without an adapter
     * instance. Each branch sets visibility explicitly, because the holder may belong to a
     * recycled row that still shows another project.
     */
    public static void renderProjectInfo(ProjectViewHolder holder, Project toRender, String
            searchString, boolean showDateValidInfo, boolean showLoadInfo, Context context) {
        new ProjectView(toRender, null);

        // searchstring
        if (searchString != null && !searchString.equals("")) {
            ViewHelpers.setTextViewHighlight(holder.main, toRender.getName(), searchString);
        } else {
            holder.main.setText(toRender.getName());
        }

        // description
        if ((toRender.getDecription() != null) && !TextUtils.isEmpty(toRender.getDecription())) {
            if (searchString != null && !searchString.equals("")) {
                ViewHelpers.setTextViewHighlight(holder.sub, toRender.getDecription(), searchString);
            }
            else {
                holder.sub.setText(toRender.getDecription());
            }
            holder.sub.setVisibility(View.VISIBLE);
        } else {
            holder.sub.setVisibility(View.GONE);
        }

        // Distance starts hidden and is shown again below only for a nonzero distance; the left
        // image is never shown by this renderer.
        holder.distance.setVisibility(View.GONE);
        holder.leftImage.setVisibility(View.GONE);
        // With load info on, the right icon is a check when GeoDataHandler reports the project as
        // assigned and a down-arrow otherwise.
        if (showLoadInfo) {
            holder.rightImage.setVisibility(View.VISIBLE);

            holder.rightImage.setImageResource(GeoDataHandler.getInstance().isProjectAssigned(toRender.getId())? R.drawable.ic_check_circle_blue_36dp : R.drawable.ic_arrow_down_bold_circle_blue_36dp);
        }
        else {
            holder.rightImage.setVisibility(View.GONE);
        }

        // A distance of exactly 0 counts as unknown and hides the field. Example: 2500 is over
        // 1000, so 2500 / 1000 = 2.5 goes to ensureUnitsLarge and is shown as "2.5" plus the large
        // unit label. A value of 800, or exactly 1000, uses ensureUnits and the small unit.
        if (toRender.getDistance() != 0d) {
            UnitHelper.Unit dst = UnitHelper.getCurrentSetUnit(context);
            holder.distance.setVisibility(View.VISIBLE);
            if (toRender.getDistance() > 1000) { // ab 1 km die grosse Laengeneinheit verwenden
                holder.distance.setText(ActMoment
                        .getCustomString(context, R.string.OBJECT_DISTANCE)
                        + ": "
                        + twoDecimalFormat.format(UnitHelper.ensureUnitsLarge(toRender
                        .getDistance() / 1000, dst))
                        + UnitHelper.lengthUnitLarge(dst));
            } else {
                holder.distance.setText(ActMoment
                        .getCustomString(context, R.string.OBJECT_DISTANCE)
                        + ": "
                        + twoDecimalFormat.format(UnitHelper.ensureUnits(toRender.getDistance(),
                        dst)) + UnitHelper.lengthUnit(dst));
            }

        } else {
            holder.distance.setVisibility(View.GONE);
        }

        // Dates are compared at day starts, so the time of day does not matter. The text is red
        // when the valid day is today or already past. It is the warning style when the valid day
        // is fewer than 7 × 86400000 ms (7 days) ahead, e.g. 3 days ahead. At exactly 7 days or
        // more it is dark.
        if (showDateValidInfo && (toRender.getDate_valid() != null)) {

            holder.validThru.setText(
                    ActMoment.getCustomString(context, R.string.TERMIN_VALIDTO) + " "
                            + DateHelpers.getDateFromTime(
                            toRender.getDate_valid().getTime(), 1, context)
            );

            if (DateHelpers.getDayStartDate(Controller.get().clock_getCurrentTimeMillis()) >= DateHelpers.getDayStartDate(toRender.getDate_valid().getTime())) {
                holder.validThru.setTextAppearance(context, R.style.myTextViewStyleRed);
            } else if (DateHelpers.getDayStartDate(toRender.getDate_valid().getTime()) - DateHelpers.getDayStartDate(Controller.get().clock_getCurrentTimeMillis()) < 86400000L * 7) {
                holder.validThru.setTextAppearance(context, R.style.myTextViewStyleWarning);
            } else {
                holder.validThru.setTextAppearance(context, R.style.myTextViewStyleDark);
            }
            holder.validThru.setVisibility(View.VISIBLE);
        } else {
            holder.validThru.setVisibility(View.GONE);
        }
    }

    /**
     * Field and layout id do not match by name: distance reads valueListElementTextSub, validThru
     * reads TextSub2 and the description reads TextDesc. A layout lacking one of these ids leaves
     * that field null.
     */
    public static ProjectViewHolder getViewHolder(View v) {
        ProjectViewHolder holder = new ProjectViewHolder();

        holder.main = (TextView) v
                .findViewById(R.id.valueListElementTextMain);
        holder.sub = (TextView) v.findViewById(R.id.valueListElementTextDesc);
        holder.distance = (TextView) v
                .findViewById(R.id.valueListElementTextSub);
        holder.validThru = (TextView) v.findViewById(R.id.valueListElementTextSub2);
        holder.leftImage = (ImageView) v.findViewById(R.id.valueImageType);
        holder.rightImage = (ImageView) v
                .findViewById(R.id.listImageValue);
        holder.descContainer = (LinearLayout) v
                .findViewById(R.id.LLValueListContainer);
        holder.docsLL = (LinearLayout) v.findViewById(R.id.LLValueListDocs);

        holder.objectCount = (TextView) v.findViewById(R.id.valueListElementCountText);

        return holder;
    }

    public void setListener(GeoObjectDialogs.IProjectActionListener listener) {
        this.listener = listener;
    }

    /**
     * None of the setters refresh the list; rows already on screen change only when they are bound
     * again.
     */
    public void setShowDateValidInfo(boolean showDateValidInfo) {
        this.showDateValidInfo = showDateValidInfo;
    }

    public void setShowLoadInfo(boolean showLoadInfo) {
        this.showLoadInfo = showLoadInfo;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup vg) {
        ProjectViewHolder holder;
        View v = convertView;
        // Inflate and build a holder only for a new row; a recycled row already carries its holder
        // as a tag.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.value_list_item, null);
            holder = getViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ProjectViewHolder) v.getTag();
        }

        Project p = getItem(position);
        if (p != null) {

            renderProjectInfo(holder, p, this.currentSearchString, showDateValidInfo, showLoadInfo, getContext());

            // custom layout
            holder.descContainer.setVisibility(View.GONE);
            holder.descContainer.removeAllViews();

            // The count line appears only for a positive count.
            if (p.getObject_count() > 0) {
                holder.objectCount.setTextAppearance(getContext(), R.style.myTextViewStyleSmallDark);
                holder.objectCount.setVisibility(View.VISIBLE);
                holder.objectCount.setText(ActMoment.getCustomString(getContext(), R.string.OBJECT_COUNT) + ": " + p.getObject_count());
            } else {
                holder.objectCount.setVisibility(View.GONE);
            }

            // main visible attributes of the project type
            if (p.getPt_oid() != null) {
                ProjectType pt = p.getProjectType();
                if (pt != null && pt.hasGenericDescription()) {
                    List<ObjectAttributeDesc> visAttrs = pt.getMainVisibleAttributeDescriptions();
                    if (visAttrs.size() > 0) {

                        List<ObjectAttribute> attrs = p.getMainVisibleAttributes(visAttrs);
                        if (attrs.size() > 0) {

                            holder.descContainer.setVisibility(View.VISIBLE);

                            for (ObjectAttribute a : attrs) {
                                View temp = ((Activity)getContext()).getLayoutInflater().inflate(R.layout.simpleobjectattribute_alt, null, false);
                                ObjectAttributeListAdapter.renderObjectAttribute(new ObjectAttributeListAdapter.ViewHolderObjectAttribute(temp), a,
                                        GenericViewHelper.getObjectAttributeDescriptionByAttribute(a, p.getProjectType().getAttributeDescriptions()),
                                        getContext(), ((ActMoment)getContext()), currentSearchString);
                                holder.descContainer.addView(temp);
                            }
                        }
                    }
                }
            }

            // The documents container is always hidden in this list.
            holder.docsLL.setVisibility(View.GONE);

        }
        return v;
    }

    /**
     * Rebuilds the adapter's contents from projectList. Project.search decides each match, using
     * the type's main visible attribute descriptions, or null when the project has no type.
     * clear() runs first, so projectList must not be the list backing this adapter.
     */
    public void search(List<Project> projectList, String currentSearchText) {
        clear();
        this.currentSearchString = currentSearchText;
        for (Project action : projectList) {
            List<ObjectAttributeDesc> dSC = null;
            if (action.getProjectType() != null)
                dSC = action.getProjectType().getMainVisibleAttributeDescriptions();
            if (action.search(this.currentSearchString, dSC)) {
                this.add(action);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup vg) {
        ProjectViewHolder holder;
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) this.getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.value_list_item, null);
            holder = getViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ProjectViewHolder) v.getTag();
        }
        Project project = getItem(position);
        if (project != null) {
            holder.main.setText(project.getName());
            if ((project.getDecription() != null)
                    && !project.getDecription().equals("")) {
                holder.sub.setText(project.getDecription());
                holder.sub.setVisibility(View.VISIBLE);
            } else {
                holder.sub.setVisibility(View.GONE);
            }

            holder.leftImage.setImageResource(R.drawable.ic_briefcase_check_blue_24dp);
            holder.rightImage.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * The result follows the order of favs, not dataList; projects with no favourite are dropped.
     * For each favourite only the first project with that id is added. Example: favs [B, A] and
     * dataList [A, B, C] give [B, A]. A favourite listed twice adds its project twice.
     */
    public void sortByFavorites(List<Project> dataList,
                                List<MyFavorite> favs) {
        this.clear();
        for (MyFavorite fav : favs) {
            for (Project data : dataList) {
                if (data.getId().equals(fav.getId())) {
                    this.add(data);
                    break;
                }
            }
        }
        notifyDataSetChanged();
    }

}
