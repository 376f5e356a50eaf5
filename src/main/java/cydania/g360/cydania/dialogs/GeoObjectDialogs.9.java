package cydania.g360.cydania.dialogs;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.daos.GeoObjectCategoryGroup;
import cydania.g360.cydania.helper.MapHelper;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.MomentDialogFragment;
import cydania.g360.listAdapters.ExpandableGeoCategoryAdapter;
import cydania.g360.listAdapters.GeoObjectViewAdapter;
import cydania.g360.logic.datahandler.ResourceDataHandler;

import dravaria.android.aMobis.util.StringHelpers;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class GeoObjectDialogs {
	/* **************************************
	 * DELETE
	 * **************************************/

	public interface IOnGeoObjectDeleteListener {
		void onDeleteGeoObject(GeoObjectView geoObjectView, boolean deleteRelated);
	}

	public static class GeoObjectDeleteDialog extends MomentDialogFragment {

		// Listener
		private IOnGeoObjectDeleteListener listener;

		// Data
		private GeoObjectView geoObjectView;

		// UI
		private CheckBox deleteCheck;
		private String title;

		/**
		 * The delete listener is required: the delete button calls it without a null check.
		 */
		public static GeoObjectDeleteDialog newInstance(GeoObjectView geoObjectView, IOnGeoObjectDeleteListener listener) {
			GeoObjectDeleteDialog dialog = new GeoObjectDeleteDialog();
			dialog.geoObjectView = geoObjectView;
			dialog.listener = listener;
			return dialog;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			LinearLayout llHead = ViewHelpers.createAlternativeDialogHeader(getActivity(), title, R.drawable.ic_close_circle_white_48dp);
			LinearLayout llBody = new LinearLayout(getActivity());
			llBody.setOrientation(LinearLayout.VERTICAL);
			llBody.setGravity(Gravity.LEFT);
			View geoObjectView = inflater.inflate(R.layout.geoobject_info, container, false);
			GeoObjectViewAdapter.ViewHolder holder = GeoObjectViewAdapter.getViewHolder(geoObjectView);
			GeoObjectViewAdapter.renderGeoObjectInfo(holder, this.geoObjectView, GeoDataHandler.getInstance().getGeoObjectCategoryById(this.geoObjectView.getGeoObject().getCategory_id()), getActivity(), null);
			llBody.addView(geoObjectView);
			// RemoveFromParent
			if(this.geoObjectView.getGeoObject().getParent_oid() != null) {
				GeoObjectView parent = GeoDataHandler.getInstance().getGeoObjectById(this.geoObjectView.getGeoObject().getParent_oid());
				// Only parents that are editable non-point geometries can have a point removed.
				if(parent != null && parent.isEditableNonPoint()) {
					// Parent points are loaded from JSON only once, before hitsPoint is called.
					if(!parent.isInit())
						parent.initPointsFromJson();

					// The "remove from parent" section appears only when this object's center lies
					// on the parent's geometry.
					if(parent.hitsPoint(this.geoObjectView.getCenterPoint())){
						geoObjectView = inflater.inflate(R.layout.geoobject_info, container, false);
						holder = GeoObjectViewAdapter.getViewHolder(geoObjectView);
						geoObjectView.findViewById(R.id.GeoObjectHeaderText).setVisibility(View.VISIBLE);
						((TextView) geoObjectView.findViewById(R.id.GeoObjectHeaderText)).setText(getCustomString(R.string.GEO_REMOVE_POINT_FROM_PARENT));
						GeoObjectViewAdapter.renderGeoObjectInfo(holder, parent, GeoDataHandler.getInstance().getGeoObjectCategoryById(parent.getGeoObject().getCategory_id()), getActivity(), null);
						deleteCheck = ((CheckBox) geoObjectView.findViewById(R.id.GeoObjectCheckBox));
						deleteCheck.setChecked(true);
						deleteCheck.setVisibility(View.VISIBLE);
						llBody.addView(geoObjectView);
					}
				}

			}

			// Add all GeoObjects related to Parent
			List<GeoObjectView> goViewsRelated = GeoDataHandler.getInstance().getGeoObjectsForParentObject(this.geoObjectView.getObjectId());

			if(goViewsRelated != null && goViewsRelated.size() > 0) {
				geoObjectView = inflater.inflate(R.layout.geoobject_info, container, false);
				holder = GeoObjectViewAdapter.getViewHolder(geoObjectView);
				geoObjectView.findViewById(R.id.GeoObjectHeaderText).setVisibility(View.VISIBLE);
				((TextView) geoObjectView.findViewById(R.id.GeoObjectHeaderText)).setText(getCustomString(R.string.GEOOBJECT_DELETE_LINKED) + ": " + goViewsRelated.size());
				// Only the first linked object is rendered. The header shows how many there are in
				// total.
				GeoObjectViewAdapter.renderGeoObjectInfo(holder, goViewsRelated.get(0), GeoDataHandler.getInstance().getGeoObjectCategoryById(goViewsRelated.get(0).getGeoObject().getCategory_id()), getActivity(), null);
				deleteCheck = ((CheckBox) geoObjectView.findViewById(R.id.GeoObjectCheckBox));
				deleteCheck.setChecked(true);
				deleteCheck.setVisibility(View.VISIBLE);
				llBody.addView(geoObjectView);
			}

			LinearLayout llFoot = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Clear), R.drawable.ic_close_circle_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
			llFoot.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// deleteRelated is true only if a checkbox was shown and is still ticked. With
					// neither section shown, deleteCheck stays null and false is passed. When both
					// sections are shown, the field holds the checkbox added last, so only that
					// one is read.
					listener.onDeleteGeoObject(GeoObjectDeleteDialog.this.geoObjectView, (deleteCheck != null && deleteCheck.isChecked()));
					dismiss();
				}
			});
			llFoot.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					dismiss();
				}
			});
			return ViewHelpers.generateDialogLayout(getActivity(), llHead, llFoot, llBody, false);
		}

	}

	/* **************************************
     * SELECT CATEGORY
     * **************************************/



	public interface IExpandableListActionListener {
		void onGroupListAction(int group);
		void onChildListAction(int groupPosition, final int childPosition);
		void onChildListButtonClicked(int groupPosition, final int childPosition);
	}

	public interface IOnGeoObjectCategoryVisiblityListener {
		void onGeoObjectCategoryVisibilityChanged();
		void onDrawImagesForCategory(GeoObjectCategory category);
		void onGeoObjectCategoryImageVisibilityChanged(GeoObjectCategory category);
		void showMapServiceList();
		void showBasemapList();
		void showFeatureClassesList();
	}

	public interface IOnGeoObjectCategoryPickedListener {
		void onGeoObjectCategoryPicked(GeoObjectCategory geoObjectCategory);
		void onGeoObjectCategoryPickerCanceled();
	}

	/**
	 * In visibility mode show default types adds a group with Point, Line and Polygon.
	 */
	public static class GeoObjectCategoryPickerDialog extends MomentDialogFragment {

		private static final int MIN_SEARCH_COUNT = 10;

		// Listener
		private IOnGeoObjectCategoryPickedListener listener;
		private IOnGeoObjectCategoryVisiblityListener visiblityListener;

		// Data
		private List<GeoObjectCategory> geoObjectCategories;
		private List<GeoObjectCategoryGroup> geoObjectCategoryGroups;
		private List<GeoObjectCategory> vectorTilesCategories;
		private boolean isVisibilityMode;
		private boolean showDefaultTypes;

		// UI
		private String headerText;
		private int headerIcon;
		private ExpandableListView expandableListView;
		private ExpandableGeoCategoryAdapter expandableGeoCategoryAdapter;
		private boolean isExpanded;
		private TextView searchInfo;
		private boolean hasMapServiceButton;
		private boolean hasFeatureClassesButton;
		private boolean hasBasemapButton;
		private int mapServiceButtonImage;

		public static GeoObjectCategoryPickerDialog newInstance(IOnGeoObjectCategoryPickedListener listener) {
			GeoObjectCategoryPickerDialog dialog = new GeoObjectCategoryPickerDialog();
			dialog.listener = listener;
			// Picking mode: no default Point/Line/Polygon group.
			dialog.showDefaultTypes = false;
			return dialog;
		}

		public static GeoObjectCategoryPickerDialog newInstance(boolean hasFeatureClassesButton, boolean hasBasemapButton, boolean hasMapServiceButton, IOnGeoObjectCategoryVisiblityListener listener) {
			GeoObjectCategoryPickerDialog dialog = new GeoObjectCategoryPickerDialog();
			dialog.visiblityListener = listener;
			dialog.isVisibilityMode = true;
			dialog.hasFeatureClassesButton = hasFeatureClassesButton;
			dialog.hasBasemapButton = hasBasemapButton;
			dialog.hasMapServiceButton = hasMapServiceButton;
			// Visibility mode always prepends the default Point/Line/Polygon group.
			dialog.showDefaultTypes = true;
			return dialog;
		}

		public void setItems(List<GeoObjectCategory> items) {
			this.geoObjectCategories = items;
		}

		public void setVectorTilesCategories(List<GeoObjectCategory> vectorTilesCategories) {
			this.vectorTilesCategories = vectorTilesCategories;
		}

		public void setHeaderText(String text) {
			this.headerText = text;
		}

		public void setHeaderIcon(int icon) {
			this.headerIcon = icon;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// A null header text falls back to the category title.
			String headText = (headerText == null) ?
					getCustomString(R.string.CYDANIA_CATEGORY) :
					headerText;
			// An icon of 0 means none was set, and the location icon is used.
			int headIcon = (headerIcon == 0) ?
					R.drawable.ic_my_location_white :
					headerIcon;
			LinearLayout llHead = ViewHelpers.createAlternativeDialogHeader(getActivity(), headText, headIcon);
			LinearLayout llBody = new LinearLayout(getActivity());
			llBody.setOrientation(LinearLayout.VERTICAL);
			llBody.setGravity(Gravity.LEFT);
			llBody.setBackgroundResource(R.color.White);
			// When both lists are empty, only the info view is shown. expandableListView and the
			// adapter are then never created.
			if((geoObjectCategories == null || geoObjectCategories.size() <= 0)
					&& (vectorTilesCategories == null || vectorTilesCategories.size() <= 0)) {
				// No entries
				llBody.addView(ViewHelpers.createInfoView(getActivity(), getCustomString(R.string.OV_NODATA), R.color.White, R.drawable.ic_alert_blue_48dp, false));
			} else {
				// ---------------
				// Option to also show the other project categories
				// Only in SYNF/DSP project with a current inspection
				if(isVisibilityMode && GeoDataHandler.getInstance().isSynfraorDSPProject() && GeoDataHandler.getInstance().getCurrentInspection() != null) {

					// Inflated without a parent; the view is added to llBody below.
					View viewSettings =  inflater.inflate(R.layout.value_list_item, null,false);
					GeoSettingsDialog.SettingsObject showOthers = new GeoSettingsDialog.SettingsObject(viewSettings,getActivity());
					showOthers.leftImage.setImageResource(R.drawable.ic_map_blue_36dp);
					showOthers.mainText.setText(getCustomString(R.string.CYDANIA_SHOW_OTHERS));

					// The checkbox starts from the stored setting, so reopening the dialog
					// reflects the last choice.
					final boolean checkShowOthers = GeoDataHandler.getInstance().isIncludeProjectCategories();
					showOthers.subText.setVisibility(View.GONE);
					showOthers.checkBox.setVisibility(View.VISIBLE);
					showOthers.checkBox.setChecked(checkShowOthers);
					showOthers.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

							// The setting is stored first, so the category reload below already
							// includes or excludes the project categories.
							GeoDataHandler.getInstance().setIncludeProjectCategories(isChecked);

							// Reload categories
							geoObjectCategories = GeoDataHandler.getInstance().getGeoObjectCategories();
							// The rebuild always groups by module (modus 4), whatever mode
							// setCompareMode last used.
							geoObjectCategoryGroups = initCategoryGroups(getList(), 4, true);
							expandableGeoCategoryAdapter.setGroups(geoObjectCategoryGroups);
							for (int i = 0; i < geoObjectCategoryGroups.size(); i++) {
								expandableListView.expandGroup(i);
							}
							expandableGeoCategoryAdapter.notifyDataSetChanged();
							// The visibility listener is notified only after the adapter holds the
							// new groups.
							visiblityListener.onGeoObjectCategoryVisibilityChanged();
						}
					});
					llBody.addView(viewSettings);
				}

				// The search view is added above the list, so it comes before it in the vertical
				// body.
				drawSearchView(llBody);
				geoObjectCategoryGroups = initCategoryGroups(getList(), 4, true);
				expandableListView = new ExpandableListView(getActivity());
				initListView(geoObjectCategoryGroups);

				llBody.addView(expandableListView);

				expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id) {
						// Picking a category closes the dialog straight away.
						listener.onGeoObjectCategoryPicked(expandableGeoCategoryAdapter.getChild(groupPosition, childPosition));
						dismiss();
						return false;
					}
				});
			}

			LinearLayout llFoot = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			llFoot.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The listener is null in visibility mode, hence the check before cancelling.
					if(listener != null) {
						listener.onGeoObjectCategoryPickerCanceled();
					}
					dismiss();
				}
			});
			// The last flag is true when the fragment is embedded rather than shown as a dialog.
			return ViewHelpers.generateDialogLayout(getActivity(), llHead, llFoot, llBody,
					! getShowsDialog());
		}

		protected void initListView(List<GeoObjectCategoryGroup> modulerCategories) {
			expandableGeoCategoryAdapter = new ExpandableGeoCategoryAdapter(modulerCategories, getActivity());
			// Category counts are shown only in visibility mode.
			expandableGeoCategoryAdapter.setHideCategoryCount(!isVisibilityMode);
			if(isVisibilityMode) {
				expandableGeoCategoryAdapter.setMulti(new IExpandableListActionListener() {
					@Override
					public void onGroupListAction(int group) {
						visiblityListener.onGeoObjectCategoryVisibilityChanged();
					}

					@Override
					public void onChildListAction(int groupPosition, int childPosition) {

						// Redraw if image category (type 6)
						if(expandableGeoCategoryAdapter.getChild(groupPosition, childPosition).getGeo_object_type() == 6) {
							visiblityListener.onGeoObjectCategoryImageVisibilityChanged(expandableGeoCategoryAdapter.getChild(groupPosition, childPosition));
						}

						visiblityListener.onGeoObjectCategoryVisibilityChanged();
						// Recomputes the group's own visibility after one child changed, before
						// the list is redrawn.
						expandableGeoCategoryAdapter.getGroup(groupPosition).updateGroupVisibility();
						expandableGeoCategoryAdapter.notifyDataSetChanged();
					}

					@Override
					public void onChildListButtonClicked(int groupPosition, int childPosition) {
						visiblityListener.onDrawImagesForCategory(expandableGeoCategoryAdapter.getChild(groupPosition, childPosition));
						expandableGeoCategoryAdapter.notifyDataSetChanged();
					}

				});
			}
			expandableListView.setAdapter(expandableGeoCategoryAdapter);
			expandableListView.setFastScrollEnabled(true);
			expandableListView.setGroupIndicator(null);

			isExpanded = true;
			setGroupExpande(isExpanded);
			// Every group starts expanded.
			for(int i = 0; i < modulerCategories.size(); i++) {
				expandableListView.expandGroup(i);
			}
		}


		// modus 4 groups by module name, modus 2 by geo object type
		private List<GeoObjectCategoryGroup> initCategoryGroups(List<GeoObjectCategory> items, int modus, boolean showGlobalTypes) {
			boolean isSubgroupGroup;
			boolean lookupGroup;
			List<GeoObjectCategoryGroup> groups = new ArrayList<>();
			for(GeoObjectCategory category : items) {
				isSubgroupGroup = false;
				for(GeoObjectCategoryGroup group : groups) {
					lookupGroup = false;
					if(modus == 4) {
						lookupGroup = group.getModulName().equals((StringHelpers.IsNullOrEmpty(category.getModule_name()) ? getCustomString(R.string.RESOURCEGROUPOTHERS) : category.getModule_name()));
					} else
					if(modus == 2) {
						lookupGroup = group.getModulName().equals(MapHelper.getCategoryTypeString(getActivity(), category.getGeo_object_type()));
					}
					if(lookupGroup) {
						isSubgroupGroup = true;
						group.addCategory(category);
						break;
					}
				}

				// Start new group
				if(!isSubgroupGroup) {
					if(modus == 4) {
						GeoObjectCategoryGroup newGroup = new GeoObjectCategoryGroup(StringHelpers.IsNullOrEmpty(category.getModule_name()) ? getCustomString(R.string.RESOURCEGROUPOTHERS) : category.getModule_name());
						newGroup.addCategory(category);
						groups.add(newGroup);
					} else
					if(modus == 2) {
						GeoObjectCategoryGroup newGroup = new GeoObjectCategoryGroup(MapHelper.getCategoryTypeString(getActivity(), category.getGeo_object_type()));
						newGroup.addCategory(category);
						groups.add(newGroup);
					}
				}
			}
			// Sort
			Collections.sort(groups);

			if (vectorTilesCategories != null && ! vectorTilesCategories.isEmpty()) {
				// The vector tiles group ignores modus and is not sorted with the other groups.
				GeoObjectCategoryGroup tilesGroup = new GeoObjectCategoryGroup("Vector tiles");
				for (GeoObjectCategory category : vectorTilesCategories) {
					tilesGroup.addCategory(category);
				}
				groups.add(0, tilesGroup);
			}

			// The recent group exists only in picking mode, and only when some other group exists.
			// It scans up to 50 recently created objects and keeps at most 3 distinct categories,
			// in creation order.
			if(!isVisibilityMode && groups.size() > 0) {
				List<GeoObject> geoObjects = DaoFactory.getInstance().createGeoObjectDao().getLatestCreatedObject(GeoDataHandler.getInstance().getCurrentProjectId(), ResourceDataHandler.getInstance().getParkey(),50);
				if(geoObjects != null) {
					// Add to group
					GeoObjectCategoryGroup lastGroup = new GeoObjectCategoryGroup(getString(R.string.OVFORMS_SORTCREATION));
					for(GeoObject object : geoObjects) {
						GeoObjectCategory category = GeoDataHandler.getInstance().getGeoObjectCategoryFromAllById(object.getCategory_id());
						if(category != null) {
							// Recent categories are limited to those in the current item list, so
							// a category that was filtered out cannot be picked through this
							// group.
							if(isCategoryAvailable(category)) {
								// Duplicates are skipped as judged by contains on the category
								// list.
								if(lastGroup.getCategoryList() != null && lastGroup.getCategoryList().contains(category)) continue;
								lastGroup.addCategory(category);
								if(lastGroup.getCategoryList().size() == 3) break;
							}
						}
					}
					if(lastGroup.getCategoryList() != null && lastGroup.getCategoryList().size() > 0) {
						groups.add(0, lastGroup);
					}
				}
			}

			if(showDefaultTypes) {
				groups.add(0, getDefaultGroup());
			}

			setGroupVisibility(groups);


			return groups;
		}

		/**
		 * These three pseudo-categories carry only a name and the current draw setting for points,
		 * lines and polygons. They have no id.
		 */
		private GeoObjectCategoryGroup getDefaultGroup() {
			List<GeoObjectCategory> categories = new ArrayList<>();

			GeoObjectCategory item0 = new GeoObjectCategory();
			item0.setName("Point");
			item0.setClientVisible(GeoDataHandler.getInstance().getMapDrawSettings().getDrawPoint());
			categories.add(item0);

			GeoObjectCategory item1 = new GeoObjectCategory();
			item1.setName("Line");
			item1.setClientVisible(GeoDataHandler.getInstance().getMapDrawSettings().getDrawLine());
			categories.add(item1);

			GeoObjectCategory item2 = new GeoObjectCategory();
			item2.setName("Polygon");
			item2.setClientVisible(GeoDataHandler.getInstance().getMapDrawSettings().getDrawPolygon());
			categories.add(item2);

			GeoObjectCategoryGroup group = new GeoObjectCategoryGroup("default", categories);
			group.setDefaultGroup(true);
			return group;
		}

		/**
		 * Compares by id, so this needs geoObjectCategories to be set and every id to be non-null.
		 */
		private boolean isCategoryAvailable(GeoObjectCategory category) {
			for (GeoObjectCategory lookup : this.geoObjectCategories) {
				if (lookup.getId().equals(category.getId())) {
					return true;
				}
			}
			return false;
		}

		/**
		 * A group is visible only if every category in it is client visible. A group with no
		 * categories stays visible.
		 */
		private void setGroupVisibility(List<GeoObjectCategoryGroup> groups){
			for (GeoObjectCategoryGroup g : groups){
				g.setVisible(true);

				for (GeoObjectCategory c : g.getCategoryList()){
					if (!c.isClientVisible()) {
						g.setVisible(false);
						break;
					}
				}
			}
		}

		private List<GeoObjectCategory> getList() {
			return geoObjectCategories;
		}

		/**
		 * Sorts the list given to setItems in place, so the caller's list order changes too.
		 */
		private void setCompareMode(int modus, boolean reload) {
			for(GeoObjectCategory gc : getList()) {
				gc.setCompareMode(modus);
			}
			Collections.sort(getList());
			// Reload
			if(reload) {
				// Unlike the checkbox reload, this regroups using the requested modus.
				geoObjectCategoryGroups = initCategoryGroups(getList(), modus, false);
				expandableGeoCategoryAdapter.setGroups(geoObjectCategoryGroups);
				for (int i = 0; i < geoObjectCategoryGroups.size(); i++) {
					expandableListView.expandGroup(i);
				}
				expandableGeoCategoryAdapter.notifyDataSetChanged();
			}
		}
	}
}
