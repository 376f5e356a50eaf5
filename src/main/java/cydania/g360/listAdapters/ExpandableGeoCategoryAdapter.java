/*
 * Feeds an expandable list with category groups as parent rows and their categories as child rows.
 * Both row kinds are inflated from the same geoobject_info layout and use
 * GeoObjectCategoryAdapter's view holder. A view is inflated and tagged with its holder only when
 * convertView is null; otherwise the stored holder is reused. After setMulti, each row shows a
 * checkbox whose click flips visibility on the group or category. The click pushes the change into
 * the GeoDataHandler singleton's draw settings, categories and geo objects, calls
 * notifyDataSetChanged, and then informs the action listener.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import cydania.g360.R;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.cydania.daos.GeoObjectCategoryGroup;
import cydania.g360.cydania.dialogs.GeoObjectDialogs;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.gui.ViewHelpers;

import java.util.List;

public class ExpandableGeoCategoryAdapter extends BaseExpandableListAdapter {

	/**
	 * Only setMulti assigns this, and only to true, so multi mode cannot be switched off once
	 * enabled.
	 */
	private boolean isMulti = false;
	private Context context;
	private List<GeoObjectCategoryGroup> groups;
	private GeoObjectDialogs.IExpandableListActionListener actionListener;
	/**
	 * Passed only to the child-row renderer; group rows always show their count.
	 */
	private boolean hideCategoryCount = false;

	private String currentSearchString;

	public ExpandableGeoCategoryAdapter(List<GeoObjectCategoryGroup> groups,
			Context context) {
		this.context = context;
		this.groups = groups;
	}

	public void setGroups(List<GeoObjectCategoryGroup> groups) {
		this.groups = groups;
	}

	public void setMulti(GeoObjectDialogs.IExpandableListActionListener actionListener) {
		this.actionListener = actionListener;
		this.isMulti = true;
	}

	public void setHideCategoryCount(boolean hideCategoryCount) {
		this.hideCategoryCount = hideCategoryCount;
	}

	@Override
	public int getGroupCount() {
		return this.groups.size();
	}

	/**
	 * Sums getChildrenCount over every group, so groups holding 3 and 2 categories give 5, and an
	 * empty group list gives 0.
	 */
	public int getTotalChildCount() {
		int totalChildCount = 0;
		for (int i = 0; i < getGroupCount(); i++)
			totalChildCount += getChildrenCount(i);
		return totalChildCount;
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		return this.groups.get(groupPosition).getCategoryList().size();
	}

	@Override
	public GeoObjectCategoryGroup getGroup(int groupPosition) {
		return this.groups.get(groupPosition);
	}

	@Override
	public GeoObjectCategory getChild(int groupPosition, int childPosition) {
		return this.groups.get(groupPosition).getCategoryList()
				.get(childPosition);
	}

	/**
	 * Every group and child reports id 0; because hasStableIds returns false, the list tracks rows
	 * by position rather than by id.
	 */
	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		GeoObjectCategoryAdapter.ViewHolder holder = null;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The parent is passed with attachToRoot false so the layout params are resolved while
			// the list still attaches the row itself.
			convertView = inflater.inflate(R.layout.geoobject_info, parent,
					false);

			holder = GeoObjectCategoryAdapter.getViewHolder(convertView);
			// The distance field, description, image and type are hidden only here at inflation,
			// because recycled group views come back already stripped down.
			convertView.findViewById(R.id.GeoObjectDistance).setVisibility(
					View.GONE);
			convertView.setBackgroundResource(R.drawable.selector_main);
			// Left padding is always pxToDp(5); in multi mode the other three sides drop to 0.
			convertView.setPadding(ViewHelpers.pxToDp(5),
					(this.isMulti) ? 0 : ViewHelpers.pxToDp(5),
					(this.isMulti) ? 0 : ViewHelpers.pxToDp(5),
					(this.isMulti) ? 0 : ViewHelpers.pxToDp(5));
			holder.objectDesc.setVisibility(View.GONE);
			holder.objectImage.setVisibility(View.GONE);
			holder.objectType.setVisibility(View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (GeoObjectCategoryAdapter.ViewHolder) convertView.getTag();
		}

		GeoObjectCategoryGroup group = getGroup(groupPosition);
		// The left arrow follows the expansion state: up_white while expanded, down_white while
		// collapsed.
		holder.leftLL.setVisibility(View.VISIBLE);
		((ImageView) holder.leftLL.findViewById(R.id.GeoObjectInfoLeftImage))
				.setImageResource((isExpanded) ? R.drawable.up_white
						: R.drawable.down_white);

		if (group != null) {
				//change text of group
				holder.objectName.setText(group.getModulName() + " ("
						+ String.valueOf(group.getCategoryList().size()) + ")");
			holder.objectName.setTextAppearance(context,
					R.style.myTextViewStyleBold);
			if (this.isMulti) {
				holder.objectCheck.setVisibility(View.VISIBLE);
				// The group position is stored on the checkbox so that the listener acts on the
				// row this recycled view currently shows, not the one it was created for.
				holder.objectCheck.setTag(groupPosition);
				holder.objectCheck
						.setChecked(group.isVisible());
				
				// Keeping the checkbox unfocusable lets a tap on the rest of the row still reach
				// the list and expand or collapse the group.
				holder.objectCheck.setFocusable(false);
				holder.objectCheck.setSelected(false);
				holder.objectCheck
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Reads back the group position that getGroupView stored as an
								// Integer tag, going through its string form.
								int groupPos = Integer
										.valueOf(String.valueOf(((CheckBox) v
												.findViewById(R.id.GeoObjectCheckBox))
												.getTag()));
								GeoObjectCategoryGroup group = getGroup(groupPos);

								boolean isVisible = !group.isVisible();
								group.setVisible(isVisible);
								// The default group switches everything through the map draw
								// settings and only marks its own children, without looking up
								// handler categories or geo objects.
								if (group.isDefaultGroup()) {
									GeoDataHandler
											.getInstance()
											.getMapDrawSettings()
											.changeAllVisibility(isVisible);
									for (int i = 0; i < getChildrenCount(groupPos); i++)
										getChild(groupPos, i).setClientVisible(
												isVisible);
								} else {
									// For every child, the change goes to three places: the
									// handler's category with the same id (when found), the
									// adapter's own category object, and each geo object of that
									// category, which is hidden when visibility turns off.
									for (int i = 0; i < getChildrenCount(groupPos); i++) {
										GeoObjectCategory category = getChild(
												groupPos, i);
										GeoObjectCategory cat = GeoDataHandler
												.getInstance()
												.getGeoObjectCategoryById(
														category.getId());
										if (cat != null)
											cat.setClientVisible(isVisible);
										category.setClientVisible(isVisible);
										List<GeoObjectView> goList = GeoDataHandler
												.getInstance()
												.getGeoObjectsByCategoryId(
														category.getId());
										for (GeoObjectView gov : goList)
											gov.setHideObject(!isVisible);
									}
								}
								// The list is refreshed before the listener runs, so the
								// checkboxes already show the new state when the listener reacts.
								notifyDataSetChanged();
								if (actionListener != null)
									actionListener.onGroupListAction(groupPos);

							}
						});

			} else {
				holder.objectCheck.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		GeoObjectCategoryAdapter.ViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.geoobject_info, parent,
					false);

			holder = GeoObjectCategoryAdapter.getViewHolder(convertView);
			convertView.findViewById(R.id.GeoObjectDistance).setVisibility(
					View.GONE);
			convertView.setTag(holder);
		} else {
			holder = (GeoObjectCategoryAdapter.ViewHolder) convertView.getTag();
		}

		// Render Geoobject information
		GeoObjectCategory child = getChild(groupPosition,
				childPosition);
		GeoObjectCategoryAdapter.renderGeoObjectInfo(holder, child,
				this.context, this.currentSearchString, this.hideCategoryCount);

		if (this.isMulti) {
			holder.objectCheck.setVisibility(View.VISIBLE);
			// The position is encoded as "group_child", e.g. group 1, child 3 becomes "1_3", which
			// onClick splits on "_" to recover both indexes.
			holder.objectCheck.setTag(groupPosition + "_" + childPosition);
			holder.objectCheck.setClickable(false);
			holder.objectCheck.setChecked(child
					.isClientVisible());
			holder.objectCheck
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							String tag = String.valueOf(v.getTag());
							String[] sArr = tag.split("_");
							int groupPos = Integer.valueOf(sArr[0]);
							int childPos = Integer.valueOf(sArr[1]);
							GeoObjectCategory category = getChild(groupPos, childPos);
							GeoObjectCategoryGroup defaultGroup = getGroup(groupPos);

							boolean isVisible = !category.isClientVisible();

							// In the default group, the category names "Point", "Line" and
							// "Polygon" each set one draw flag; any other name only changes the
							// category's own flag below.
							if (defaultGroup.isDefaultGroup()) {
								if (category.getName().equals("Point"))
									GeoDataHandler.getInstance()
											.getMapDrawSettings()
											.setDrawPoint(isVisible);
									if (category.getName().equals("Line"))
									GeoDataHandler.getInstance()
											.getMapDrawSettings()
											.setDrawLine(isVisible);
									if (category.getName().equals("Polygon"))
									GeoDataHandler.getInstance()
											.getMapDrawSettings()
											.setDrawPolygon(isVisible);
							} else {
								// For other groups, the handler's matching category and all geo
								// objects of that category follow the new visibility.
								GeoObjectCategory cat = GeoDataHandler
										.getInstance()
										.getGeoObjectCategoryById(
												category.getId());
								if (cat != null)
									cat.setClientVisible(isVisible);
								List<GeoObjectView> goList = GeoDataHandler
										.getInstance()
										.getGeoObjectsByCategoryId(
												category.getId());
								for (GeoObjectView gov : goList)
									gov.setHideObject(!isVisible);
							}
							// Runs in both branches, so the adapter's category always ends up with
							// the toggled value.
							category.setClientVisible(isVisible);
							notifyDataSetChanged();
							if (actionListener != null)
								actionListener.onChildListAction(groupPos,
										childPos);
						}
					});

			// The right-hand box appears only when there is a current project view, it is a Klic
			// view, and the category has at least one image object.
			if (GeoDataHandler.getInstance().getCurrentProjectView() != null
					&& GeoDataHandler.getInstance().getCurrentProjectView()
							.isKlic()
					&& child.getImageObjectCount() > 0) {
				holder.rightLL.setVisibility(View.VISIBLE);
				holder.rightLL.setTag(groupPosition + "_" + childPosition);
				((CheckBox) holder.rightLL
						.findViewById(R.id.GeoObjectRightCheckbox))
						.setClickable(false);
				((CheckBox) holder.rightLL
						.findViewById(R.id.GeoObjectRightCheckbox))
						.setChecked(child.isDrawImageObjectsForCategory());
				holder.rightLL.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						String tag = String.valueOf(v.getTag());
						String[] sArr = tag.split("_");
						int groupPos = Integer.valueOf(sArr[0]);
						int childPos = Integer.valueOf(sArr[1]);
						// The click is forwarded only while the category is visible; a click on a
						// hidden category does nothing.
						if (getChild(groupPos, childPos).isClientVisible())
							actionListener.onChildListButtonClicked(groupPos,
									childPos);
					}
				});
			} else
				holder.rightLL.setVisibility(View.GONE);
		} else
			holder.objectCheck.setVisibility(View.GONE);

		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
