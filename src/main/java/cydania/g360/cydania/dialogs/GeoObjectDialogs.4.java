package cydania.g360.cydania.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.value.Item;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.daos.GeoExternalData;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.gui.GenericViewHelper;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.FileDialogHandler;
import cydania.g360.gui.dialog.MomentDialogFragment;
import cydania.g360.listAdapters.ProjectListAdapter;
import cydania.g360.logic.datahandler.FileDataHandler;
import cydania.g360.util.UnitHelper;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class GeoObjectDialogs {

	/**
	 * Called when the user presses the show-project button in the project details dialog.
	 */
	public interface IOnGeoProjectChosen {
		void onGeoProjectChosen();
	}

	public static class GeoSettingsDialog extends MomentDialogFragment {

		/**
		 * Holds the views of one value list item row; the main and sub text styles are applied
		 * once here.
		 */
		public static class SettingsObject {
			TextView mainText;
			ImageView ivInfo;
			TextView descText; 
			TextView subText;
			ImageView leftImage;
			CheckBox checkBox;
			SeekBar seekBar;
			ImageButton rightButton;
			ImageButton rightButton2;

			public SettingsObject(View v, Context context)
			{
				mainText = (TextView)v.findViewById(R.id.valueListElementTextMain);
				mainText.setTextAppearance(context, R.style.myTextViewStyleDarkBold);

				ivInfo = (ImageView)v.findViewById(R.id.ivInfo);
				descText = (TextView)v.findViewById(R.id.valueListElementTextDesc);

				subText = (TextView)v.findViewById(R.id.valueListElementTextSub);
				subText.setTextAppearance(context, R.style.myTextViewStyleDark);
				leftImage = (ImageView)v.findViewById(R.id.valueImageType);
				checkBox = (CheckBox)v.findViewById(R.id.valueListCheckBox);
				seekBar = (SeekBar)v.findViewById(R.id.listItemSeekBar);
				rightButton = (ImageButton)v.findViewById(R.id.valueImageButton);
				rightButton2 = (ImageButton)v.findViewById(R.id.valueItemDeleteButton); 	 	
			}
		}

		// Selectable basemap types, keyed by their map type id
		private class MapTypes
		{
			private List<Item> mapTypes;

			private MapTypes()
			{
				mapTypes = new ArrayList<Item>();
				mapTypes.add(new Item(getCustomString(R.string.GEOMAP_STANDARD_TYPE), "0", getCustomString(R.string.GEOMAP_STANDARD)));
				mapTypes.add(new Item(getCustomString(R.string.GEOMAP_COLOR_TYPE), "1", getCustomString(R.string.GEOMAP_COLOR)));
				mapTypes.add(new Item(getCustomString(R.string.GEOMAP_BLACKWHITE_TYPE), "2", getCustomString(R.string.GEOMAP_BLACKWHITE)));
				mapTypes.add(new Item(getCustomString(R.string.GEOMAP_COLOR_ALT_TYPE), "3", getCustomString(R.string.GEOMAP_COLOR_ALT)));
				mapTypes.add(new Item(getCustomString(R.string.GEOMAP_SATELLITE_TYPE), "4", getCustomString(R.string.GEOMAP_SATELLITE)));
				mapTypes.add(new Item(getCustomString(R.string.GEOMAP_TOPOGRAPHIC_TYPE), "5", getCustomString(R.string.GEOMAP_TOPOGRAPHIC)));

				mapTypes.add(new Item(getCustomString(R.string.BASEMAP_AUTSTRIA_HIGHDPI_TYPE), "7", getCustomString(R.string.BASEMAP_AUTSTRIA_HIGHDPI)));
				mapTypes.add(new Item(getCustomString(R.string.BASEMAP_AUTSTRIA_Gray_TYPE), "8", getCustomString(R.string.BASEMAP_AUTSTRIA_Gray)));
				mapTypes.add(new Item(getCustomString(R.string.BASEMAP_AUTSTRIA_ORTHOPHOTO_TYPE), "9", getCustomString(R.string.BASEMAP_AUTSTRIA_ORTHOPHOTO)));

				mapTypes.add(new Item(getCustomString(R.string.BASEMAP_DUTCH_Standaard_TYPE), "10", getCustomString(R.string.BASEMAP_DUTCH_Standaard)));
				mapTypes.add(new Item(getCustomString(R.string.BASEMAP_DUTCH_Grijs_TYPE), "11", getCustomString(R.string.BASEMAP_DUTCH_Grijs)));
				mapTypes.add(new Item(getCustomString(R.string.BASEMAP_DUTCH_Luchtfoto_TYPE), "12", getCustomString(R.string.BASEMAP_DUTCH_Luchtfoto)));

				mapTypes.add(new Item(getCustomString(R.string.BASEMAP_UK_TYPE), "13", getCustomString(R.string.BASEMAP_UK)));

				mapTypes.add(new Item(getCustomString(R.string.WMS_AU_NSW_TYPE), "14", getCustomString(R.string.WMS_AU_NSW_TYPE)));
				mapTypes.add(new Item(getCustomString(R.string.WMS_AU_QLD_TYPE), "15", getCustomString(R.string.WMS_AU_QLD_TYPE)));
				mapTypes.add(new Item(getCustomString(R.string.WMS_AU_WA_TYPE), "16", getCustomString(R.string.WMS_AU_WA_TYPE)));
				mapTypes.add(new Item(getCustomString(R.string.WMS_AU_VIC_TYPE), "17", getCustomString(R.string.WMS_AU_VIC_TYPE)));
				mapTypes.add(new Item(getCustomString(R.string.WMS_AU_TAS_TYPE), "18", getCustomString(R.string.WMS_AU_TAS_TYPE)));

				mapTypes.add(new Item(getCustomString(R.string.GOOGLE_ROADMAP), "19", getCustomString(R.string.GOOGLE_ROADMAP)));
				mapTypes.add(new Item(getCustomString(R.string.GOOGLE_SATELLITE), "20", getCustomString(R.string.GOOGLE_SATELLITE)));
				mapTypes.add(new Item(getCustomString(R.string.GOOGLE_HYBRID), "21", getCustomString(R.string.GOOGLE_HYBRID)));

				mapTypes.add(new Item(getCustomString(R.string.BING_AERIAL), "22", getCustomString(R.string.BING_AERIAL)));
				mapTypes.add(new Item(getCustomString(R.string.BING_ROAD), "23", getCustomString(R.string.BING_ROAD)));
				mapTypes.add(new Item(getCustomString(R.string.BING_DARK_ROAD), "24", getCustomString(R.string.BING_DARK_ROAD)));
				mapTypes.add(new Item(getCustomString(R.string.BING_HYBRID), "25", getCustomString(R.string.BING_HYBRID)));

				mapTypes.add(new Item(getCustomString(R.string.LINZ_AERIAL), "26", getCustomString(R.string.LINZ_AERIAL)));
				mapTypes.add(new Item(getCustomString(R.string.LINZ_TOPOGRAPHIC), "27", getCustomString(R.string.LINZ_TOPOGRAPHIC)));

			}
			
			/**
			 * Returns a fresh Item holding only description and key, so callers never get the
			 * list's own instance. The key must not be null because equals is called on it. An
			 * unknown key returns null, and no entry uses key "6".
			 */
			Item getMapTypeByKey(String key)
			{
				for (Item item : mapTypes) 
				{
					if (key.equals(item.getiKey()))
					{
						return new Item(item.getDescription(), item.getiKey());
					}
				}								

				return null;
			}
		}
	}



	/**
	 * Shows the current project from GeoDataHandler: attributes, counts, accuracy limits,
	 * coordinate system, documents and external basemap state.
	 */
	public static class GeoProjectDetailsDialog extends MomentDialogFragment {

		public static GeoProjectDetailsDialog newInstance()
		{
			GeoProjectDetailsDialog pdm = new GeoProjectDetailsDialog();
			return pdm;    
		}

		/**
		 * When null the dialog is informational only; when set, a show-project button is offered.
		 */
		private IOnGeoProjectChosen listener;
		private String browserInfo;

		public void setListener(IOnGeoProjectChosen listener)
		{
			this.listener = listener;        
		}

		public void setBrowserInfo(String browserInfo)
		{
			this.browserInfo = browserInfo;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			LinearLayout title = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.PROJECT_INFO), R.drawable.ic_information_white_48dp);
			ScrollView sv = new ScrollView(this.getActivity());

			LinearLayout ll = new LinearLayout(this.getActivity());
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setGravity(Gravity.TOP | Gravity.LEFT);
			ll.setBackgroundResource(R.color.White);

			View v = inflater.inflate(R.layout.value_list_item, container, false);   

			ProjectListAdapter.renderProjectInfo(ProjectListAdapter.getViewHolder(v), GeoDataHandler.getInstance().getCurrentProjectView().getProject(), null, true, true, getActivity());              
			ll.addView(v);

			ll.addView(ViewHelpers.createDividerLayout(this.getActivity(), 2));

			ll.addView(ViewHelpers.createDividerLayout(this.getActivity(), R.color.White, 5));

			if (GeoDataHandler.getInstance().getCurrentProjectView().getProjectType() != null &&
					GeoDataHandler.getInstance().getCurrentProjectView().getProjectType().hasGenericDescription())
			{
				LinearLayout llAttribs = new LinearLayout(getActivity());        	
				llAttribs.setOrientation(LinearLayout.VERTICAL);
				llAttribs.setPadding(8, 8, 8, 8);

				GenericViewHelper.renderAttributes(
						GeoDataHandler.getInstance().getCurrentProjectView().getProjectType().getAttributeDescriptions(),
						GeoDataHandler.getInstance().getCurrentProjectView().getProject().getAttributes(),
						GeoDataHandler.getInstance().getCurrentProjectView().getProjectType().getLayoutGroups(),       
						llAttribs,
						getActivity(),
						inflater,
						R.layout.simpleobjectattribute_alt,
						(ActMoment)getActivity(),
						1);

				// The attribute block and its divider are added only when rendering produced at
				// least one child, avoiding an empty box.
				if (llAttribs.getChildCount() > 0)
				{
					ll.addView(llAttribs);
					ll.addView(ViewHelpers.createDividerLayout(this.getActivity(), 2));
				}
			}

			v = inflater.inflate(R.layout.geoproject_info, container, false);             

			// The project type is optional; its row is hidden when the current project has none.
			if (GeoDataHandler.getInstance().getCurrentProjectView().getProjectType() != null)
			{
				v.findViewById(R.id.LLProjectType).setVisibility(View.VISIBLE);
				((TextView)v.findViewById(R.id.ProjectTypeText)).setText(GeoDataHandler.getInstance().getCurrentProjectView().getProjectType().getName());
			}
			else
			{
				v.findViewById(R.id.LLProjectType).setVisibility(View.GONE);                
			}

			// Counts the distinct category ids stored for the current project.
			int catCount = DaoFactory.getInstance().createGeoObjectDao().getCategor_ids(GeoDataHandler.getInstance().getCurrentProjectId()).size();

			((TextView)v.findViewById(R.id.GeoProjectCategoryText)).setText(String.valueOf(catCount));
			((TextView)v.findViewById(R.id.GeoProjectObjectsText)).setText(String.valueOf(GeoDataHandler.getInstance().getCurrentProjectView().getProjectObjectCount()));
			((TextView)v.findViewById(R.id.GeoProjectPointsText)).setText(String.valueOf(GeoDataHandler.getInstance().getCurrentProjectView().getProjectPointCount()));

			// Locale.US keeps a dot as decimal separator whatever the device locale. The pattern
			// always prints two decimals and at least one integer digit, so 0.5 becomes "0.50".
			DecimalFormat formatter = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
			UnitHelper.Unit unit = UnitHelper.getCurrentSetUnit(getContext());

			v.findViewById(R.id.AccuracySettings).setVisibility(View.VISIBLE);            
			// The project type's warning threshold wins only when it is above zero; otherwise the
			// handler's ACCURACY_WARNING_MAX applies. The value is cut to int before unit
			// conversion, so any fraction is lost.
			String accWarnStr = formatter.format(UnitHelper.ensureUnitsSmall((int) (GeoDataHandler.getInstance().getCurrentProjectView().getProjectType() != null
					&& GeoDataHandler.getInstance().getCurrentProjectView().getProjectType().accWarning() > 0 ? GeoDataHandler.getInstance().getCurrentProjectView().getProjectType().accWarning() : GeoDataHandler.getInstance().ACCURACY_WARNING_MAX), unit))
					+ UnitHelper.lengthUnitShort(unit);
			((TextView)v.findViewById(R.id.AccWarningText)).setText(accWarnStr);

			// Unlike the warning, the lock threshold also needs hasCustomConfig(); without it
			// ACCURACY_BLOCKER_MAX is shown even if accLock() is positive.
			String accStopStr = formatter.format(UnitHelper.ensureUnitsSmall((int) (GeoDataHandler.getInstance().getCurrentProjectView().getProjectType() != null &&
					GeoDataHandler.getInstance().getCurrentProjectView().getProjectType().hasCustomConfig() &&
					GeoDataHandler.getInstance().getCurrentProjectView().getProjectType().accLock() > 0 ? GeoDataHandler.getInstance().getCurrentProjectView().getProjectType().accLock() : GeoDataHandler.getInstance().ACCURACY_BLOCKER_MAX), unit))
					+ UnitHelper.lengthUnitShort(unit);

			((TextView)v.findViewById(R.id.AccBlockerText)).setText(accStopStr);

			if (GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_CodeString() != null)
			{
				v.findViewById(R.id.LLGeoProjectEPSG).setVisibility(View.VISIBLE);
				((TextView)v.findViewById(R.id.GeoProjectEpsg)).setText(GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_CodeKey());                

				((TextView)v.findViewById(R.id.GeoProjectGrid)).setText(GeoDataHandler.getInstance().getCurrentProjectView().getGridFileName());                

				if (GeoDataHandler.getInstance().getCurrentProjectView().getGridFileName() != null)
				{
					((TextView)v.findViewById(R.id.GeoProjectGrid)).setText(GeoDataHandler.getInstance().getCurrentProjectView().getGridFileName());        
				}
			}
			else
			{
				v.findViewById(R.id.LLGeoProjectEPSG).setVisibility(View.GONE);    
			}

			// isEmpty also covers null, so the row is hidden when no browser info was set.
			if (!TextUtils.isEmpty(this.browserInfo))
			{
				v.findViewById(R.id.LLBrowserInfo).setVisibility(View.VISIBLE);
				((TextView)v.findViewById(R.id.BrowserInfoLabel)).setText(getCustomString(R.string.GIS_BROWSERINFO));

				((TextView)v.findViewById(R.id.BrowserInfoText)).setText(browserInfo);

			}
			else
			{
				v.findViewById(R.id.LLBrowserInfo).setVisibility(View.GONE);                
			}

			if (GeoDataHandler.getInstance().getCurrentProjectView().getFiles().size() > 0)
			{
				v.findViewById(R.id.LLDocuments).setVisibility(View.VISIBLE);
				initDocumentsView(v.findViewById(R.id.LLDocuments));
			}
			else
			{
				v.findViewById(R.id.LLDocuments).setVisibility(View.GONE);                
			}

			// This view is added before the external data panel below is filled in; later changes
			// to its children still show, since the same view instance is used.
			ll.addView(v);

			if (GeoDataHandler.getInstance().hasExternalGeoData())
			{
				for (GeoExternalData geoExternalData : GeoDataHandler.getInstance().getGeoExternalDataInfo())
				{
					View externalData = v.findViewById(R.id.LLGeoProjectExternal);
					externalData.setVisibility(View.VISIBLE);
					((TextView)externalData.findViewById(R.id.GeoExternalDataHeaderText)).setText(getCustomString(R.string.CYDANIA_BASEMAP));

					if (!geoExternalData.hasExternalGeoDataLoaded())
					{
						externalData.findViewById(R.id.LLGeoProjectExternalProgress).setVisibility(View.VISIBLE);
						externalData.findViewById(R.id.LLGeoProjectExternalCategoryCount).setVisibility(View.GONE);
						externalData.findViewById(R.id.LLGeoProjectExternalObjectCount).setVisibility(View.GONE);
						externalData.findViewById(R.id.LLGeoProjectExternalPointCount).setVisibility(View.GONE);
						externalData.findViewById(R.id.GeoProjectExternalProgressRefresh).setVisibility(View.GONE);

						setProgressInfo(externalData, geoExternalData);
					}
					else
					{
						((TextView)externalData.findViewById(R.id.GeoProjectExternalObjects)).setText(getCustomString(R.string.OBJECTS_LABEL) + ": " + String.valueOf(geoExternalData.getExternalObjectsCount()));
						externalData.findViewById(R.id.LLGeoProjectExternalPointCount).setVisibility(View.GONE); 
						((TextView)externalData.findViewById(R.id.GeoProjectExternalCategories)).setText(getCustomString(R.string.CATEGORY_COUNT) + ": " + String.valueOf(geoExternalData.getExternalCategoryCount()));
						externalData.findViewById(R.id.LLGeoProjectExternalProgress).setVisibility(View.GONE);  
					}            
				}

			}
			else
			{
				v.findViewById(R.id.LLGeoProjectExternal).setVisibility(View.GONE);
			}

			LinearLayout ibs = null;

			// Without a listener there is nothing to open, so only a back button is offered.
			if (this.listener == null)
			{
				ibs = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
				ibs.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {             
					@Override
					public void onClick(View v) {
						dismiss();
					}
				});
			}
			else
			{
				ibs = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.CYDANIA_SHOWPROJECT), R.drawable.ic_play_circle_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
				// The listener is notified before the dialog is dismissed.
				ibs.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {              
					@Override
					public void onClick(View v) {                 
						listener.onGeoProjectChosen();
						dismiss(); 
					}
				});

				ibs.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {              
					@Override
					public void onClick(View v) {                 
						dismiss();
					}
				});
			}

			sv.addView(ll);

			return ViewHelpers.generateDialogLayout(getActivity(), title, ibs, sv, !this.getShowsDialog());
		}

		/**
		 * new BigDecimal(double) keeps the exact binary value, so HALF_UP can round down what
		 * looks like a half: round(2.675, 2) gives 2.67, because 2.675 is stored as 2.67499999…
		 */
		private double round(double value, int places) {                  
			BigDecimal bd = new BigDecimal(value);
			bd = bd.setScale(places, RoundingMode.HALF_UP);
			return bd.doubleValue();
		}   

		/**
		 * Shows sync progress of external data that is still loading, as a bar and as "percent
		 * (current/total)".
		 */
		private void setProgressInfo(View splitIntervalPanel, GeoExternalData data) {        

			ProgressBar progress = (ProgressBar)splitIntervalPanel.findViewById(R.id.GeoProjectExternalProgress);
			// The bar's maximum and position are cast to int, so both totals must stay within int
			// range for the bar to match the text.
			progress.setMax((int)data.getExternalDataSyncTotal());
			progress.setProgress((int)data.getExternalDataSyncCurrent());

			// The percentage is truncated, not rounded: 999 of 1000 gives 99.9, shown as "99%
			// (999/1000)". With a zero total and zero current the float division gives NaN, which
			// the int cast turns into 0%.
			float progressVal = ((float)data.getExternalDataSyncCurrent() / data.getExternalDataSyncTotal()) * 100f;

			((TextView)splitIntervalPanel.findViewById(R.id.GeoProjectExternalProgressText)).setText((int)progressVal + "% (" + data.getExternalDataSyncCurrent() + "/" + data.getExternalDataSyncTotal() + ")");
		}

		/**
		 * Fills the documents panel with count and size, and offers a download button only when
		 * files are still to be downloaded.
		 */
		public void initDocumentsView(View vDialogFiles)
		{
			((TextView)vDialogFiles.findViewById(R.id.ValueListDocsText1)).setText(getCustomString(R.string.DOCUMENTS) + ": " + String.valueOf(GeoDataHandler.getInstance().getCurrentProjectView().getFiles().size()));                
			((TextView)vDialogFiles.findViewById(R.id.ValueListDocsText2)).setText(String.valueOf(FileDataHandler.getFileSizeBytes(GeoDataHandler.getInstance().getCurrentProjectView().getFiles()) / 1024) + " kb");

			if (GeoDataHandler.getInstance().getCurrentProjectView().getFilesToDownload(getActivity()).size() > 0)
			{
				vDialogFiles.findViewById(R.id.ValueDocsImageButton).setVisibility(View.VISIBLE);
				vDialogFiles.findViewById(R.id.ValueDocsImageButton).setOnClickListener(new View.OnClickListener() {                
					@Override
					public void onClick(View v) {
						// The download list is computed again on each click, so the dialog and its
						// title count match the current state rather than the state at creation.
						FileDialogHandler.FileListDialog fileListDialog = FileDialogHandler.FileListDialog.newInstance(getActivity(), GeoDataHandler.getInstance().getCurrentProjectView().getFilesToDownload(getActivity()), null);
						fileListDialog.setDialogImage(R.drawable.ic_folder_multiple_white_48dp);
						fileListDialog.setDialogTitle(getCustomString(R.string.DOCUMENTS) + " (" + GeoDataHandler.getInstance().getCurrentProjectView().getFilesToDownload(getActivity()).size() + ")");
						fileListDialog.setDisableEditFile(true);
						fileListDialog.setDMSMode();
						fileListDialog.setAutoLoad();
						fileListDialog.setDownloadListener(new FileDialogHandler.IFileDownloadListener() {							
							@Override
							public void onFilesLoaded() {
								// Rebuilds the documents panel after the download so the count and
								// size reflect the newly loaded files.
								initDocumentsView(getView().findViewById(R.id.LLDocuments));								
							}
						});   

						((ActMoment)getActivity()).showDialogFragment(fileListDialog, "projectfiles");
					}
				});                
			}
			else
			{
				vDialogFiles.findViewById(R.id.ValueDocsImageButton).setVisibility(View.GONE);
			}           


		}
	}
}
