/*
 * Builds the geo module's dialogs as static nested MomentDialogFragment subclasses, together with
 * the callback interfaces through which they report user actions to their host. Each dialog is
 * created with a static newInstance factory that stores its data and listener in plain fields.
 * Optional setters adjust header text, icons and modes, and onCreateView then assembles the whole
 * view in code with ViewHelpers, ending in generateDialogLayout with a header, a button bar and a
 * content view. Button handlers typically call a listener method and then dismiss(). Much of the
 * state the dialogs read and change lives outside them, in the GeoDataHandler,
 * BluetoothDataHandler and MBTileHandler singletons and in shared preferences, so several dialogs
 * only write a preference and leave the reaction to the host.
 */
package cydania.g360.cydania.dialogs;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.data.project.Project;
import cydania.g360.data.task.ObjectAttributeDesc;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.MomentDialogFragment;
import cydania.g360.gui.dialog.base.DescriptionDialog;
import cydania.g360.listAdapters.GeoObjectViewAdapter;
import java.util.List;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ScrollView;
import cydania.g360.activities.MomentApp;
import cydania.g360.bluetooth.AbstractBluetoothGeoDevice;
import cydania.g360.bluetooth.BluetoothDataHandler;
import cydania.g360.cydania.ActCydania;
import cydania.g360.cydania.bluetooth.stonex.TiltRecordingMode;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.util.PreferenceHelper;
import cydania.g360.util.UnitHelper;
import android.util.Log;
import android.widget.Toast;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.value.Item;
import cydania.g360.cydania.bluetooth.Stonex;
import cydania.g360.cydania.logic.MBTileHandler;
import cydania.g360.gui.dialog.GeneralDialogs;
import cydania.g360.gui.dialog.MbtileFileDialog;
import cydania.g360.gui.dialog.PickerDialogHandler.ItemListPickerDialog;
import cydania.g360.gui.dialog.PickerDialogHandler.OnListElementsPickedListener;
import cydania.g360.gui.dialog.PickerDialogHandler.OnTextPickedListener;
import cydania.g360.gui.dialog.PickerDialogHandler.PlusMinusPickerDialog;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.FileHelper;
import cydania.g360.util.ParserHelper;
import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;
import android.content.Context;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.daos.GeoExternalData;
import cydania.g360.gui.GenericViewHelper;
import cydania.g360.gui.dialog.FileDialogHandler;
import cydania.g360.listAdapters.ProjectListAdapter;
import cydania.g360.logic.datahandler.FileDataHandler;
import java.math.BigDecimal;
import java.math.RoundingMode;
import android.os.AsyncTask;
import androidx.fragment.app.FragmentActivity;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.gui.dialog.PickerDialogHandler;
import java.util.Collections;
import java.util.HashMap;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.AdapterView;
import android.widget.EditText;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.listAdapters.unit.PaginationListViewLoader;
import cydania.g360.listAdapters.unit.PaginationScrollListener;
import android.content.Intent;
import android.net.Uri;
import cydania.g360.cydania.bluetooth.sensors.AbstractSensorRecord;
import cydania.g360.cydania.helper.CoordinateText;
import cydania.g360.logic.datahandler.FormDataHandler;
import java.text.SimpleDateFormat;
import java.util.Date;
import cydania.g360.data.resources.ResourceAddress;
import cydania.g360.cydania.bluetooth.sensors.ExtendedSensorRecord;
import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;
import android.widget.ExpandableListView;
import cydania.g360.cydania.daos.GeoObjectCategoryGroup;
import cydania.g360.cydania.helper.MapHelper;
import cydania.g360.listAdapters.ExpandableGeoCategoryAdapter;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import dravaria.android.aMobis.util.StringHelpers;
import android.widget.NumberPicker;
import cydania.g360.cydania.helper.Projection;
import org.proj4.PJException;
import cydania.g360.cydania.construction.CircleConstruction;
import cydania.g360.listAdapters.GeoObjectCategoryAdapter;

/**
 * Serves only as a namespace: it has no members besides nested interfaces and static dialog
 * classes, which callers reach as GeoObjectDialogs.Name.
 */
public abstract class GeoObjectDialogs
{

	public interface IOnGeoObjectVisiblityListener
	{
		void onGeoObjectVisibilityChanged();
	}

	/**
	 * GeoProjectDetailsDialog calls onGeoProjectChosen from its show-project button; whether a
	 * listener was set also decides if that button is built at all.
	 */
	public interface IOnGeoProjectChosen
	{
		void onGeoProjectChosen();
	}

	/**
	 * Interface to be implemented by <b>Activity</b> to get an user interface
	 * action for one selected project in a list.
	 */
	public interface IProjectActionListener
	{
		/**
		 * Called if user has clicked action button (e.g. load or switch project)
		 * 
		 * @param projectID
		 *            the selected project
		 */
		void onProjectActionClicked(Project projectID);
	}

	/**
	 * Confirms a batch of constructed geo objects. The objects are listed with
	 * GeoObjectViewAdapter, the highlighted left button calls onNewGeoObjectsConstructed and
	 * closes, and the right button only closes. Header text and icon can be overridden through the
	 * setters before the dialog is shown.
	 */
	public static class NewGeoObjectsConstructedDialog extends MomentDialogFragment
	{
		private OnNewGeoObjectsConstructedListener listener;
		private List<GeoObjectView> geoObjects;
		private GeoObjectViewAdapter adapter;
		private String headerText;
		private int headerIcon;

		/**
		 * The list reference is handed to the adapter as it is. The listener is called without a
		 * null check when the left button is pressed, so it has to be non-null.
		 */
		public static NewGeoObjectsConstructedDialog newInstance(List<GeoObjectView> objects, OnNewGeoObjectsConstructedListener l)
		{
			NewGeoObjectsConstructedDialog dialog = new NewGeoObjectsConstructedDialog();
			dialog.listener = l;
			dialog.geoObjects = objects;
			return dialog;
		}

		public void setHeaderText(String headerText)
		{
			this.headerText = headerText;
		}

		public void setHeaderIcon(int headerIcon)
		{
			this.headerIcon = headerIcon;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			// An unset header falls back to the CYDANIA_CONSTRUCTION string. An icon of 0, the
			// default of an unassigned int field, falls back to the location icon.
			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(),
					headerText == null ? getCustomString(R.string.CYDANIA_CONSTRUCTION) : headerText,
					headerIcon == 0 ? R.drawable.ic_my_location_white : headerIcon);

			LinearLayout content = new LinearLayout(getActivity());
			content.setOrientation(LinearLayout.VERTICAL);
			content.setGravity(Gravity.LEFT);
			content.setBackgroundResource(R.color.mainColor);

			// A null or empty list shows the OV_NODATA info view in place of the list; the buttons
			// are still built, so the user can leave either way.
			if (geoObjects != null && geoObjects.size() > 0)
			{
				adapter = new GeoObjectViewAdapter(getActivity(), R.layout.geoobject_info, geoObjects, false, null);
				ListView lvObjects = new ListView(getActivity());
				lvObjects.setAdapter(adapter);
				lvObjects.setFastScrollEnabled(true);
				content.addView(lvObjects);
			}
			else
			{
				content.addView(ViewHelpers.createInfoView(getActivity(), getCustomString(R.string.OV_NODATA), R.color.White,
						R.drawable.ic_alert_blue_48dp, false));
			}

			LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Fertig),
					R.drawable.ic_magnify_blue_48dp, getCustomString(R.string.Menu_Back),
					R.drawable.ic_arrow_left_bold_circle_blue_48dp);

			// selector_chosen marks the left button as the primary choice of the bar.
			buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					listener.onNewGeoObjectsConstructed();
					dismiss();
				}
			});

			buttons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					dismiss();
				}
			});

			// The final flag is true when the fragment is embedded rather than shown as a floating
			// dialog, the convention most dialogs in this file follow.
			return ViewHelpers.generateDialogLayout(getActivity(), header, buttons, content, !getShowsDialog());
		}
	}

	/**
	 * Interface to be implemented by <b>Activity</b> to get an user interface
	 * action for feature class selection.
	 */
	public interface IOnGeoObjectCategoryPickedListener
	{
		/**
		 * Called if a feature class was selected from a feature class list
		 * 
		 * @param pickedSchema
		 *            the selected feature class
		 */
		void onGeoObjectCategoryPicked(GeoObjectCategory pickedSchema);

		/**
		 * called if user canceled selection of a feature class in a feature
		 * class list
		 */
		void onGeoObjectCategoryPickerCanceled();
	}

	/**
	 * GeoObjectSearchDialog uses both overloads: name searches go through the String form with the
	 * literal "KEYNAME" as key, and attribute searches go through the ObjectAttributeDesc form.
	 */
	public interface IOnGeoObjectSearchListener
	{
		void onGeoSearchClicked(GeoObjectCategory category, ObjectAttributeDesc attribute, String valString);

		void onGeoSearchClicked(GeoObjectCategory category, String keyAttribute, String valString);
	}

	/**
	 * Set on GeoObjectPickerDialog through setNewSearchListener; when it is present the picker
	 * shows a search button that calls onNewSearchClicked and closes.
	 */
	public interface IOnGeoObjectNewSearchListener
	{
		void onNewSearchClicked();
	}

	/**
	 * Called by GeoObjectDeletePointDialog. deleteObjectIfPoint is the state of the checkbox shown
	 * for a linked child hit by the point, and false when no such child was listed.
	 */
	public interface IOnGeoObjectDeletePointListener
	{
		void onDeletePointFromGeoObject(GeoObjectView object, Coordinate pointCoordinate, boolean deleteObjectIfPoint);
	}

	/**
	 * Carries actions from ExpandableGeoCategoryAdapter in the category picker's visibility mode;
	 * the positions index the groups and children of the adapter's current group list.
	 */
	public interface IExpandableListActionListener
	{
		void onChildListAction(int groupPosition, int childPosition);

		void onChildListButtonClicked(int groupPosition, int childPosition);

		void onGroupListAction(int groupPosition);
	}

	/**
	 * Called by GeoObjectDeleteDialog; the flag is the state of the last checkbox the dialog
	 * created, and false when it created none.
	 */
	public interface IOnGeoObjectDeleteListener
	{
		void onDeleteGeoObject(GeoObjectView object, boolean deleteNonLoadedData);
	}

	/**
	 * Receives visibility changes from GeoObjectCategoryPickerDialog in visibility mode. The three
	 * show* calls come from the optional header buttons, after the picker has already dismissed
	 * itself.
	 */
	public interface IOnGeoObjectCategoryVisiblityListener
	{
		void onGeoObjectCategoryVisibilityChanged();
		void onGeoObjectCategoryImageVisibilityChanged(GeoObjectCategory category);
		void onDrawImagesForCategory(GeoObjectCategory category);
		void showMapServiceList();
		void showBasemapList();
		void showFeatureClassesList();
	}

	/**
	 * Host callbacks for object pickers and the details dialog. onGeoObjectCancel has an empty
	 * default body, so the anonymous implementations in this file can leave it out.
	 */
	public interface IOnGeoObjectPickedListener
	{
		/**
		 * Called if user has chosen a geo object
		 *
		 * @param picked
		 *            the picked object
		 */
		void onGeoObjectPicked(GeoObjectView picked);

		void onGeoObjectEditData(GeoObjectView geoObject);

		void onGeoObjectShowImages();

		void onGeoObjectTakePicture();

		void onGeoObjectShowForms();

		void onGeoObjectChangeCategory();

		default void onGeoObjectCancel(){};
	}

	/**
	 * GeoConstructionXYDialog calls this on every picker change, every sign toggle and on confirm,
	 * always with signed values rebuilt from the pickers.
	 */
	public interface OnGeoConstructionXYListener
	{
		void onGeoConstructionXYChanged(double x, double y);
	}

	/**
	 * GeoEditCoordinatesDialog sends onGeoEditCoordinateChanged after each edit and
	 * onGeoEditCoordinateSave on confirm. Both carry the edited value converted back by
	 * Projection.latLongFromProj.
	 */
	public interface OnGeoEditCoordinateListener
	{
		void onGeoEditCoordinateSave(Coordinate coord);

		void onGeoEditCoordinateChanged(Coordinate point);
	}

	/**
	 * Called from the highlighted left button of GeoObjectEditMandatoryWarningDialog, just before
	 * it closes.
	 */
	public interface OnGeoEditMandatoryFieldsListener
	{
		void onMandatoryFieldsEdit();
	}

	/**
	 * Called by NewGeoObjectsConstructedDialog when its left button confirms the listed objects.
	 */
	public interface OnNewGeoObjectsConstructedListener
	{
		void onNewGeoObjectsConstructed();
	}

	/**
	 * CircleConstructionDialog calls the update method after each accepted change of count, degree
	 * or distance. It calls the save method from its done button and the cancel method from its
	 * back button.
	 */
	public interface OnCircleConstructionEditListener
	{
		void onCircleConstructionUpdateView();

		void onCircleConstructionSave();

		void onCircleCancleConstruction();
	}

	/**
	 * Host side of GeoSettingsDialog. For location sources, transparency and distance labels, the
	 * dialog has already saved the preference when the callback fires; onMapProviderChanged only
	 * passes the picked key and value.
	 */
	public interface GeoSettingsListener
	{
		void onLocationSourceChanged();

		void onTransparencyChanged();

		void onMapProviderChanged(String providerName, String providerUrl);

		void onWakeLockStatusChanged(boolean isChanged);

		void onMBTilesDownload(String fileName);

		void onMBTilesImport();

		void onMBTilesAction(boolean detach);

		void onDistanceLabelChanged(boolean systemDistance);

		void onRefreshGPSLocation(Location location);

		void showDescriptionDialog(DescriptionDialog descriptionDialog);
	}

	/**
	 * Geopoint settings, allowing to change the location source
	 */
	public static class GeoSettingsDialog extends MomentDialogFragment
	{
		public static final int PICK_PDF_FILE = 2;
		private final static int READ_REQUEST_CODE = 42;

		/**
		 * Whether each location source is currently delivering data, as reported by the host
		 * through newInstance or updateLocationSourceStatus. Each flag is combined with the
		 * source's enabled preference to choose its row icon.
		 */
		private boolean locationTrimbleReceiving = false;
		private boolean locationManagerReceiving = false;
		private boolean locationNMEAReceiving = false;
		private boolean locationPpmReceiving = false;

		private GeoSettingsListener listener;

		/**
		 * Only the value 1 is tested. It lets the distance-circle row appear, provided
		 * GEO_INSPECTION_DISTANCE_ACCURACY is also above 0.
		 */
		private int cydaniaMode;

		private SettingsObject trasnparencyObject;
		private SeekBar transparencyslider;

		/**
		 * Kept so initMBTilesSettings can rebuild the same row after a database is released or
		 * imported; it stays null when MB_TILES_ACTIVATED is off.
		 */
		private View mbTilesView;

		/**
		 * These labels are fields so picker callbacks, which run after the picker closes, can
		 * update a row's summary without rebuilding the dialog. The labels of conditional rows
		 * stay null when those rows are not created.
		 */
		private TextView providerText;
		private TextView maxTiltAngleText;
		private TextView autoRecDistanceText;
		private TextView tiltRecordingModeText;

		/**
		 * Location-source rows kept for updateLocationIconStatus. The NMEA and location-manager
		 * rows are created on every build; the other two are created only when
		 * BluetoothDataHandler reports their source active, and otherwise stay null.
		 */
		SettingsObject objectItemTrimble = null;
		SettingsObject objectItemNMEA = null;
		SettingsObject objectItemPpm = null;
		SettingsObject objectItemLocationManager = null;
		TextView objectItemNoLocationSource = null;

		/**
		 * The four receiving flags seed the row icons on the first build; the host can replace
		 * them later through updateLocationSourceStatus.
		 */
		public static GeoSettingsDialog newInstance(int cydaniaMode, boolean receivingTrimble, boolean receivingNmea,
				boolean receivingManager, boolean receivingPPM, GeoSettingsListener listener)
		{
			GeoSettingsDialog dialog = new GeoSettingsDialog();
			dialog.cydaniaMode = cydaniaMode;
			dialog.listener = listener;
			dialog.locationTrimbleReceiving = receivingTrimble;
			dialog.locationNMEAReceiving = receivingNmea;
			dialog.locationPpmReceiving = receivingPPM;
			dialog.locationManagerReceiving = receivingManager;
			return dialog;
		}


        /**
         * Builds one scrollable column in fixed sections: map, devices, recording settings for
         * collectors, location sources and GPS display options. Every row is an inflated
         * value_list_item wrapped in a SettingsObject. Checkbox rows write their preference inside
         * the change listener and then notify the host. Row clicks open picker dialogs whose
         * callbacks write the value back and refresh the summary text.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            LinearLayout titleLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.Menu_Settings), R.drawable.ic_tune_white_36dp);

            ScrollView sv = new ScrollView(getActivity());

            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.LEFT);
            layout.setBackgroundResource(R.color.White);
            layout.setPadding(5, 0, 5, 0);

            // MAP SETTINGS
            layout.addView(ViewHelpers.getSimpleTextView(getActivity(), getCustomString(R.string.Menu_Map), R.style.myTextViewStyleMainBold));

            // MAP PROVIDER
            View object = inflater.inflate(R.layout.value_list_item, null, false);
            // Inflating with a null parent drops the layout attributes of the row's root element,
            // so the row is sized by the LinearLayout it is added to.
            SettingsObject objectItemProvider = new SettingsObject(object, getActivity());
            objectItemProvider.leftImage.setImageResource(R.drawable.ic_map_blue_36dp);
            objectItemProvider.mainText.setText(getCustomString(R.string.MAP_PROVIDERS));
            // label of the currently set provider
            String mapProvider = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString(
                    "MAP_TILEPROVIDER_STRING", getCustomString(R.string.GEOMAP_STANDARD));

            // providerText keeps a handle on this label so a pick in showBaseMapDialog can replace
            // it in place.
            objectItemProvider.subText.setText(mapProvider);

            providerText = objectItemProvider.subText;

            object.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showBaseMapDialog();
                }
            });

            layout.addView(object);

            // DISABLE BACKGROUND
            object = inflater.inflate(R.layout.value_list_item, null, false);
            SettingsObject objectItemTransparent = new SettingsObject(object, getActivity());
            objectItemTransparent.leftImage.setImageResource(R.drawable.ic_map_blue_36dp);
            objectItemTransparent.mainText.setText(getCustomString(R.string.CYDANIA_NO_BACKGROUND));
            // The value is negated twice, so the box starts checked exactly when GEO_BACK_TRANSP
            // is true.
            boolean initialState = !MomentApp.getBooleanSetting("GEO_BACK_TRANSP", getActivity());
            objectItemTransparent.subText.setVisibility(View.GONE);
            objectItemTransparent.checkBox.setVisibility(View.VISIBLE);
            objectItemTransparent.checkBox.setChecked(!initialState);
            objectItemTransparent.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // toggle the stored value
                    boolean enabled = MomentApp.getBooleanSetting("GEO_BACK_TRANSP", getActivity());
                    // The handler flips the stored flag rather than writing isChecked. Box and
                    // preference stay equal as long as they started equal, because each change
                    // flips both once.
                    PreferenceHelper.saveBoolean(getActivity(), "GEO_BACK_TRANSP", !enabled);

                    // refresh module map
                    listener.onTransparencyChanged();
                }
            });

            layout.addView(object);

            //===MBTiles-Settings - will only be displayed if activated
            if (PreferenceHelper.getBoolean(getActivity(), "MB_TILES_ACTIVATED")) {
                mbTilesView = inflater.inflate(R.layout.value_list_item, null, false);

                initMBTilesSettings(mbTilesView);
                layout.addView(mbTilesView);
            }


            // Connections
            layout.addView(ViewHelpers.createDividerLayout(getActivity(), 2));
            // The section header and the two device rows use literal English text rather than
            // string resources.
            layout.addView(ViewHelpers.getSimpleTextView(getActivity(), "Devices", R.style.myTextViewStyleMainBold));

            // device connections
            final View object3 = inflater.inflate(R.layout.value_list_item, null, false);
            SettingsObject objectDeviceConnectivity = new SettingsObject(object3, getActivity());
            objectDeviceConnectivity.leftImage.setImageResource(R.drawable.ic_device_connectivity_blue);
            objectDeviceConnectivity.mainText.setText("Device connections");
            objectDeviceConnectivity.subText.setText("Set up device connections");

            object3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This acts only when the dialog is hosted by ActCydania. In any other
                    // activity the click does nothing.
                    if (getActivity() instanceof ActCydania) ((ActCydania) getActivity()).startDeviceConnectivityActivity();
                }
            });

            layout.addView(object3);

            View objectTerminal = inflater.inflate(R.layout.value_list_item, null, false);
            SettingsObject objectItemTerminal = new SettingsObject(objectTerminal, getActivity());
            objectItemTerminal.leftImage.setImageResource(R.drawable.ic_clipboard_text_blue_36dp);
            objectItemTerminal.mainText.setText("Terminal");
            objectItemTerminal.subText.setText("Shows all incoming data");
            objectTerminal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The terminal can only be opened from ActCydania. In any other host the
                    // click is ignored.
                    if (getActivity() instanceof ActCydania)
                        ((ActCydania) getActivity()).deviceConnectivityShowTerminal();
                }
            });

            layout.addView(objectTerminal);


            // RECORDING SETTINGS (only for collector)
            if (GeoDataHandler.isCollector(getActivity())) {
                // The collector section opens with its own divider and bold header.
                layout.addView(ViewHelpers.createDividerLayout(getActivity(), 2));
                layout.addView(ViewHelpers.getSimpleTextView(getActivity(), getCustomString(R.string.CYDANIA_RECORDING_MODE),
                        R.style.myTextViewStyleMainBold));

                // Antenna HEIGHT OBJECTS
                object = inflater.inflate(R.layout.value_list_item, null, false);
                final SettingsObject finalObjectItemAntennaHeight = new SettingsObject(object, getActivity());
                finalObjectItemAntennaHeight.leftImage.setImageResource(R.drawable.ic_upload_blue_36dp);
                finalObjectItemAntennaHeight.mainText.setText(getCustomString(R.string.CYDANIA_ANTENNA_HEIGHT));
                // The summary text comes from GeoDataHandler for the current height and unit; the
                // unit row further down rewrites it when the unit changes.
                finalObjectItemAntennaHeight.subText.setText(GeoDataHandler.getCurrentAntennaHeightString(getActivity()));

                // right button only when a local value is set
                if (PreferenceHelper.getFloat(getActivity(), "GEO_ANTENNA_HEIGHT_LOCAL", -1) >= 0) {
                    // Reading with a default of -1 makes a missing key negative, so the row gets
                    // no clear button. A stored 0 passes 0 >= 0, counts as a local value and gets
                    // the button.
                    initAntennaHeightButton(finalObjectItemAntennaHeight);
                }
                else {
                    finalObjectItemAntennaHeight.rightButton.setVisibility(View.GONE);
                }

                object.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The clicked row view is passed on so the picker's callback can wrap it
                        // in a new SettingsObject and refresh both the summary and the clear
                        // button.
                        showAntennaHeightDialog(v);
                    }
                });

                layout.addView(object);

                // Stays null when GNSS_SPEED_CHECK is off; the unit row below tests for null
                // before refreshing it.
                SettingsObject finalObjectItemSpeedLimit = null;
                // Speed limit object
                if (PreferenceHelper.getBoolean(getActivity(), "GNSS_SPEED_CHECK")) {
                    object = inflater.inflate(R.layout.value_list_item, null, false);
                    finalObjectItemSpeedLimit = new SettingsObject(object, getActivity());
                    finalObjectItemSpeedLimit.leftImage.setImageResource(R.drawable.ic_truck_blue_36dp);
                    finalObjectItemSpeedLimit.mainText.setText(getCustomString(R.string.CYDANIA_SPEED_LIMIT));
                    finalObjectItemSpeedLimit.subText.setText(GeoDataHandler.getCurrentSpeedLimitString(getActivity()));

                    // right button only when a local value is set
                    if (PreferenceHelper.getFloat(getActivity(), "GEO_SPEED_LIMIT_LOCAL", -1) >= 0) {
                        initSpeedLimitButton(finalObjectItemSpeedLimit);
                    }
                    else {
                        finalObjectItemSpeedLimit.rightButton.setVisibility(View.GONE);
                    }

                    object.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showSpeedLimitDialog(v);
                        }
                    });

                    layout.addView(object);
                }

                // AutoRecording distance , ONLY IF SETTINGS COLLECTOR AUTO RECORDING
                SettingsObject finalObjectItemAutoRecording = null;
                // The row needs both a positive current distance and COLLECTOR_AUTORECORDING; for
                // example, a distance of 0 hides it even with auto recording on.
                // autoRecDistanceText is assigned only here, and showAutoRecDistanceDialog is
                // reachable only from this row.
                if (GeoDataHandler.getCurrentAutoRecDistance(getActivity()) > 0 &&
                        PreferenceHelper.getBoolean(getActivity(), "COLLECTOR_AUTORECORDING")) {

                    object = inflater.inflate(R.layout.value_list_item, null, false);
                    finalObjectItemAutoRecording = new SettingsObject(object, getActivity());
                    finalObjectItemAutoRecording.leftImage.setImageResource(R.drawable.ic_distance_point_blue_36dp);
                    finalObjectItemAutoRecording.mainText.setText(getCustomString(R.string.CYDANIA_AUTOREC_DISTANCE));
                    finalObjectItemAutoRecording.subText.setText(GeoDataHandler.getCurrentAutoRecDistanceString(getActivity()));

                    autoRecDistanceText = finalObjectItemAutoRecording.subText;

                    object.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showAutoRecDistanceDialog();
                        }
                    });

                    layout.addView(object);
                }

                // only RTK Measures object
                object = inflater.inflate(R.layout.value_list_item, null, false);
                SettingsObject objectItemRTKOnly = new SettingsObject(object, getActivity());
                objectItemRTKOnly.leftImage.setImageResource(R.drawable.ic_my_location_blue);
                objectItemRTKOnly.mainText.setText(getCustomString(R.string.GEO_RTK_ONLY));
                objectItemRTKOnly.subText.setVisibility(View.GONE);
                objectItemRTKOnly.checkBox.setVisibility(View.VISIBLE);
                // The checked state reads ONLY_RTK_MEASUREMENT_LOCAL and falls back to the module
                // setting ONLY_RTK_MEASUREMENT when the local key is absent. The handler below
                // uses the same lookup.
                objectItemRTKOnly.checkBox.setChecked(PreferenceHelper.getBoolean(getActivity(),
                        "ONLY_RTK_MEASUREMENT_LOCAL", MomentApp.getBooleanSetting(
                                "ONLY_RTK_MEASUREMENT", getActivity())));
                objectItemRTKOnly.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // toggle the locally stored value, falling back to the module setting
                        boolean preValue = PreferenceHelper.getBoolean(getActivity(),
                                "ONLY_RTK_MEASUREMENT_LOCAL", MomentApp.getBooleanSetting(
                                        "ONLY_RTK_MEASUREMENT", getActivity()));


                        // Saving the negated read value turns the local key into an explicit
                        // override on the first change. For example, with the module value true
                        // and no local key the box reads true, and the first uncheck stores false
                        // locally; from then on the module value no longer affects this box.
                        PreferenceHelper.saveBoolean(getActivity(), "ONLY_RTK_MEASUREMENT_LOCAL", !preValue);

                    }
                });

                layout.addView(object);

                //stonex settings - will only be displayed for stonex-devices with tilt data
                layout.addView(ViewHelpers.createDividerLayout(getActivity(), 2));
                // The tilt section appears only when BluetoothDataHandler holds a device object
                // that reports tilt data. Its handlers fetch that object again on each tap instead
                // of keeping a reference.
                if (!(BluetoothDataHandler.getInstance().getStonex() == null) && BluetoothDataHandler.getInstance().getStonex().hasTiltData()) {
                    layout.addView(ViewHelpers.getSimpleTextView(getActivity(), AbstractBluetoothGeoDevice.Type.STONEX.getReadableName(), R.style.myTextViewStyleMainBold));
                    //tilt-data
                    object = inflater.inflate(R.layout.value_list_item, null, false);
                    SettingsObject settingsObjectTiltData = new SettingsObject(object, getActivity());
                    settingsObjectTiltData.leftImage.setImageResource(R.drawable.ic_pencil_blue_36dp);
                    settingsObjectTiltData.mainText.setText(getCustomString(R.string.STONEX_TILT_DATA));
                    settingsObjectTiltData.subText.setVisibility(View.GONE);
                    settingsObjectTiltData.checkBox.setVisibility(View.VISIBLE);
                    settingsObjectTiltData.checkBox.setChecked(PreferenceHelper.getBoolean(getActivity(),
                            "TILT_DATA_ENABLED", false));
                    settingsObjectTiltData.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            // toggle the stored value
                            boolean preValue = PreferenceHelper.getBoolean(getActivity(),
                                    "TILT_DATA_ENABLED", false);


                            // The preference and the device receive the same negated value, so the
                            // stored flag and the device's setting stay in step.
                            PreferenceHelper.saveBoolean(getActivity(), "TILT_DATA_ENABLED", !preValue);
                            BluetoothDataHandler.getInstance().getStonex().setCalculateTiltDataPosition(!preValue);

                        }
                    });

                    layout.addView(object);

                    //tilt-bubble
                    object = inflater.inflate(R.layout.value_list_item, null, false);
                    SettingsObject settingsObjectTiltBubble = new SettingsObject(object, getActivity());
                    settingsObjectTiltBubble.leftImage.setImageResource(R.drawable.ic_crosshairs_gps_blue_36dp);
                    settingsObjectTiltBubble.mainText.setText(getCustomString(R.string.STONEX_TILT_BUBBLE));
                    settingsObjectTiltBubble.subText.setVisibility(View.GONE);
                    settingsObjectTiltBubble.checkBox.setVisibility(View.VISIBLE);
                    settingsObjectTiltBubble.checkBox.setChecked(PreferenceHelper.getBoolean(getActivity(),
                            "TILT_SHOW_BUBBLE", false));
                    settingsObjectTiltBubble.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            // toggle the stored value
                            boolean preValue = PreferenceHelper.getBoolean(getActivity(),
                                    "TILT_SHOW_BUBBLE", false);


                            // Same pattern as the tilt-data row: flip the stored TILT_SHOW_BUBBLE
                            // value and push the new value to the device.
                            PreferenceHelper.saveBoolean(getActivity(), "TILT_SHOW_BUBBLE", !preValue);
                            BluetoothDataHandler.getInstance().getStonex().setTiltBubbleDisplay(!preValue);
                        }

                    });
                    layout.addView(object);

                    // tilt-angle
                    object = inflater.inflate(R.layout.value_list_item, null, false);
                    SettingsObject settingsObjectAngle = new SettingsObject(object, getActivity());
                    settingsObjectAngle.leftImage.setImageResource(R.drawable.momentspinnerstyle_btn_radio_on_focused_holo_light);
                    settingsObjectAngle.mainText.setText(getCustomString(R.string.STONEX_MAX_TILT_ANGLE));
                    settingsObjectAngle.subText.setText(GeoDataHandler.getCurrentTiltAngleString(getActivity()));

                    // Kept so the callback of showMaxTiltAngleDialog can refresh this summary.
                    maxTiltAngleText = settingsObjectAngle.subText;

                    object.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showMaxTiltAngleDialog();
                        }
                    });

                    layout.addView(object);

                    //recording-mode
                    object = inflater.inflate(R.layout.value_list_item, null, false);
                    final SettingsObject objectRecordingMode = new SettingsObject(object, getActivity());
                    objectRecordingMode.leftImage.setImageResource(R.drawable.ic_star_blue_36dp);
                    objectRecordingMode.mainText.setText(getCustomString(R.string.STONEX_TILT_MODE));
                    // The summary is taken from the device's current mode, not from the stored
                    // STONEX_TILT_RECORDING_MODE value.
                    objectRecordingMode.subText.setText(getRecordingModeText(BluetoothDataHandler.getInstance().getStonex().getTiltRecordingMode()));

                    tiltRecordingModeText = objectRecordingMode.subText;

                    object.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View unitItemView) {

                            // cycle to the next recording mode
                            TiltRecordingMode recordingMode = BluetoothDataHandler.getInstance().getStonex().getTiltRecordingMode();
                            // The cycle runs TILT_ONLY, then ASK_USER, then ALWAYS_RECORD, and
                            // back to TILT_ONLY. Any other mode falls through the default branch
                            // unchanged and is written back as it is.
                            switch (recordingMode) {
                                case TILT_ONLY:
                                    recordingMode = TiltRecordingMode.ASK_USER;
                                    break;
                                case ASK_USER:
                                    recordingMode = TiltRecordingMode.ALWAYS_RECORD;
                                    break;
                                case ALWAYS_RECORD:
                                    recordingMode = TiltRecordingMode.TILT_ONLY;
                                    break;
                                default:
                                    break;
                            }

                            String modeName = getRecordingModeText(recordingMode);

                            // The device is updated first, then the label, then the preference.
                            // The preference stores ordinal(), so the saved int depends on the
                            // declaration order of TiltRecordingMode and changes meaning if its
                            // constants are reordered.
                            BluetoothDataHandler.getInstance().getStonex().setTiltRecordingMode(recordingMode);

                            tiltRecordingModeText.setText(modeName);

                            PreferenceHelper.saveInt(getActivity(), "STONEX_TILT_RECORDING_MODE", recordingMode.ordinal());
                        }
                    });

                    layout.addView(object);
                    //stonex-settings end
                    layout.addView(ViewHelpers.createDividerLayout(getActivity(), 2));
                }

                // general settings including unit and module commons settings
                layout.addView(ViewHelpers.getSimpleTextView(getActivity(), getCustomString(R.string.MODULE_GENERAL), R.style.myTextViewStyleMainBold));


                // UNITS object
                object = inflater.inflate(R.layout.value_list_item, null, false);
                SettingsObject objectItemUnit = new SettingsObject(object, getActivity());
                objectItemUnit.leftImage.setImageResource(R.drawable.ic_distance);
                objectItemUnit.mainText.setText(getCustomString(R.string.CYDANIA_UNIT_LENGTH));
                // The first summary uses Unit.toString(); after a click the handler shows the
                // UNIT_METRIC or UNIT_IMPERIAL string instead.
                objectItemUnit.subText.setText(UnitHelper.getCurrentSetUnit(getActivity()).toString());
                // Anonymous classes may only capture effectively final locals. The speed and
                // auto-recording variables are assigned twice, so all three rows are copied into
                // final variables here for the unit handler.
                final SettingsObject finalObjectItemAntennaHeight2 = finalObjectItemAntennaHeight;
                final SettingsObject finalObjectItemSpeedLimit2 = finalObjectItemSpeedLimit;
                final SettingsObject finalObjectItemAutoRecording2 = finalObjectItemAutoRecording;
                object.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View unitItemView) {
                        // get next unit and store it

                        int unit = UnitHelper.getNextUnitId(getActivity());
                        // The next unit is saved as the local override. The summary below reads
                        // the unit back through getCurrentSetUnit, so it shows whatever that call
                        // resolves after the save.
                        PreferenceHelper.saveInt(getActivity(), "UNITS_LOCAL", unit);

                        // update summary
                        SettingsObject objectItemUnit = new SettingsObject(unitItemView, getActivity());
                        // The clicked view is wrapped in a fresh SettingsObject only to reach its
                        // subText; the constructor also reapplies the dark text styles.
                        String unitText = UnitHelper.getCurrentSetUnit(getActivity()) == UnitHelper.Unit.Metric ?
                                getCustomString(R.string.UNIT_METRIC) : getCustomString(R.string.UNIT_IMPERIAL);
                        objectItemUnit.subText.setText(unitText);

                        // update entries where units are used
                        if (finalObjectItemAntennaHeight2 != null)
                            finalObjectItemAntennaHeight2.subText.setText(GeoDataHandler.getCurrentAntennaHeightString(getActivity()));

                        // Rows that hold lengths or speeds are re-rendered in the new unit; rows
                        // not created in this build are null and skipped.
                        if (finalObjectItemSpeedLimit2 != null)
                            finalObjectItemSpeedLimit2.subText.setText(GeoDataHandler.getCurrentSpeedLimitString(getActivity()));

                        if (finalObjectItemAutoRecording2 != null)
                            finalObjectItemAutoRecording2.subText.setText(GeoDataHandler.getCurrentAutoRecDistanceString(getActivity()));

                        // The map scale is refreshed only when hosted by ActCydania. The stored
                        // unit has already changed either way.
                        if (getActivity() instanceof ActCydania)
                            ((ActCydania) getActivity()).updateMapUnitScale();

                    }
                });

                layout.addView(object);

                // Big Button view for cydania option
                View objectOptionButton = inflater.inflate(R.layout.value_list_item, null, false);
                SettingsObject objectItemOptionButton = new SettingsObject(objectOptionButton, getActivity());
                objectItemOptionButton.leftImage.setImageResource(R.drawable.ic_arrow_up_bold_circle_blue_36dp);
                objectItemOptionButton.mainText.setText(getCustomString(R.string.CYDANIA_LARGE_OPTION_BUTTON));
                objectItemOptionButton.subText.setText(getCustomString(R.string.CYDANIA_LARGE_OPTION_BUTTON_DESCRIPTION));
                objectItemOptionButton.checkBox.setVisibility(View.VISIBLE);
                // Unlike the toggling rows, this handler saves isChecked directly, so after any
                // change the preference equals the box state.
                objectItemOptionButton.checkBox.setChecked(PreferenceHelper.getBoolean(getActivity(),
                        "LARGE_OPTION_BUTTON", false));

                objectItemOptionButton.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        // save option
                        PreferenceHelper.saveBoolean(getActivity(), "LARGE_OPTION_BUTTON", isChecked);
                    }
                });

                layout.addView(objectOptionButton);

                layout.addView(ViewHelpers.createDividerLayout(getActivity(), 2));
            }

            // Location sources: ppm, trimble tmm, nmea, location manager
            layout.addView(ViewHelpers.getSimpleTextView(getActivity(), getCustomString(R.string.GPS_GNSS_SOURCE), R.style.myTextViewStyleMainBold));

            // ppm Commander
            if (BluetoothDataHandler.getInstance().isPpmActive()) {

                // Every location-source row follows the same sequence on change: save the flag,
                // tell the host the source set changed, ask it to redraw with the current GPS
                // location, then recompute the row icons.
                object = inflater.inflate(R.layout.value_list_item, null, false);
                objectItemPpm = new SettingsObject(object, getActivity());
                objectItemPpm.mainText.setText("ppm Commander");
                objectItemPpm.subText.setVisibility(View.GONE);
                objectItemPpm.checkBox.setVisibility(View.VISIBLE);
                // A default of true shows a source as enabled when its key has never been written.
                objectItemPpm.checkBox.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                        "LOCATION_PPM_COMMANDER", true));

                objectItemPpm.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        PreferenceHelper.saveBoolean(getActivity(), "LOCATION_PPM_COMMANDER", isChecked);

                        listener.onLocationSourceChanged();
                        listener.onRefreshGPSLocation(GeoDataHandler.getInstance().getGpsLocation());

                        updateLocationIconStatus();
                    }
                });

                layout.addView(object);
            }

            // Trimble Mobile Manager TMM
            if (BluetoothDataHandler.getInstance().isTrimbleActive()) {
                // Created only when BluetoothDataHandler reports this source active; otherwise
                // this row's field stays null.
                object = inflater.inflate(R.layout.value_list_item, null, false);
                objectItemTrimble = new SettingsObject(object, getActivity());
                objectItemTrimble.mainText.setText("Trimble Mobile Manager");
                objectItemTrimble.subText.setVisibility(View.GONE);
                objectItemTrimble.checkBox.setVisibility(View.VISIBLE);
                objectItemTrimble.checkBox.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                        "LOCATION_TRIMBLE_TMM", true));

                objectItemTrimble.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        PreferenceHelper.saveBoolean(getActivity(), "LOCATION_TRIMBLE_TMM", isChecked);

                        listener.onLocationSourceChanged();
                        listener.onRefreshGPSLocation(GeoDataHandler.getInstance().getGpsLocation());

                        updateLocationIconStatus();
                    }
                });

                layout.addView(object);
            }

            // NMEA Streaming source
            object = inflater.inflate(R.layout.value_list_item, null, false);
            // Unlike the first two sources, the NMEA and location-manager rows are built on every
            // call, whatever the device state.
            objectItemNMEA = new SettingsObject(object, getActivity());
            objectItemNMEA.mainText.setText("NMEA Bluetooth device");
            objectItemNMEA.subText.setVisibility(View.GONE);
            objectItemNMEA.checkBox.setVisibility(View.VISIBLE);
            // first initalization
            objectItemNMEA.checkBox.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                    "LOCATION_NMEA", true));

            objectItemNMEA.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    PreferenceHelper.saveBoolean(getActivity(), "LOCATION_NMEA", isChecked);

                    listener.onLocationSourceChanged();
                    listener.onRefreshGPSLocation(GeoDataHandler.getInstance().getGpsLocation());

                    updateLocationIconStatus();
                }
            });

            layout.addView(object);

            // mock location, gps, network, location manager
            object = inflater.inflate(R.layout.value_list_item, null, false);
            objectItemLocationManager = new SettingsObject(object, getActivity());
            objectItemLocationManager.mainText.setText("Network, GPS, Mock location");
            objectItemLocationManager.subText.setVisibility(View.GONE);
            objectItemLocationManager.checkBox.setVisibility(View.VISIBLE);
            // first initalization
            objectItemLocationManager.checkBox.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                    "LOCATION_LOCATIONMANAGER", true));

            objectItemLocationManager.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    PreferenceHelper.saveBoolean(getActivity(), "LOCATION_LOCATIONMANAGER", isChecked);

                    // notify listener
                    listener.onLocationSourceChanged();
                    listener.onRefreshGPSLocation(GeoDataHandler.getInstance().getGpsLocation());

                    updateLocationIconStatus();
                }
            });

            layout.addView(object);

            // updateLocationIconStatus shows this label only when all four source preferences are
            // off.
            objectItemNoLocationSource = ViewHelpers.getSimpleTextView(getActivity(), getCustomString(R.string.NO_ACTIVE_LOCATION_SOURCE),
                    R.style.myTextViewStyleInfoBold);
            layout.addView(objectItemNoLocationSource);

            // Runs once here, after every source row and the warning label exist, to set the
            // initial icons and the label's visibility.
            updateLocationIconStatus();

            layout.addView(ViewHelpers.getSimpleTextView(getActivity(), getCustomString(R.string.DEVSTATGPS), R.style.myTextViewStyleMainBold));

            // The row appears only when cydaniaMode is 1 and the accuracy distance is greater
            // than 0. A missing preference reads as 0 and hides the row.
            if (cydaniaMode == 1 &&
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt(
                            "GEO_INSPECTION_DISTANCE_ACCURACY", 0) > 0) {

                object = inflater.inflate(R.layout.value_list_item, null, false);
                SettingsObject objectItemDistanceCircle = new SettingsObject(object, getActivity());
                objectItemDistanceCircle.leftImage.setVisibility(View.GONE);
                objectItemDistanceCircle.mainText.setText(getCustomString(R.string.GEO_DISTANCE_CIRCLE));
                objectItemDistanceCircle.subText.setVisibility(View.GONE);
                objectItemDistanceCircle.checkBox.setVisibility(View.VISIBLE);
                objectItemDistanceCircle.checkBox.setChecked(MomentApp.getBooleanSetting("GEO_DISTANCE_CIRCLE", getActivity()));
                objectItemDistanceCircle.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        boolean enabled = MomentApp.getBooleanSetting("GEO_DISTANCE_CIRCLE", getActivity());
                        // Flips GEO_DISTANCE_CIRCLE, the same key the accuracy-circle row below
                        // writes, so both rows control one stored flag.
                        PreferenceHelper.saveBoolean(getActivity(), "GEO_DISTANCE_CIRCLE", !enabled);

                        listener.onRefreshGPSLocation(GeoDataHandler.getInstance().getGpsLocation());
                    }
                });

                layout.addView(object);
            }

            // show own position
            object = inflater.inflate(R.layout.value_list_item, null, false);
            SettingsObject omShowOwnPositionTrans = new SettingsObject(object, getActivity());
            omShowOwnPositionTrans.leftImage.setVisibility(View.GONE);
            omShowOwnPositionTrans.mainText.setText(getCustomString(R.string.GEO_SHOW_MYPOS));
            omShowOwnPositionTrans.subText.setVisibility(View.GONE);
            omShowOwnPositionTrans.checkBox.setVisibility(View.VISIBLE);
            omShowOwnPositionTrans.checkBox.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                    "GEO_GPS_SHOW_OWN", true));
            omShowOwnPositionTrans.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    boolean enabled = MomentApp.getBooleanSetting("GEO_GPS_SHOW_OWN", getActivity());
                    PreferenceHelper.saveBoolean(getActivity(), "GEO_GPS_SHOW_OWN", !enabled);

                    listener.onRefreshGPSLocation(GeoDataHandler.getInstance().getGpsLocation());
                }
            });
            // the own position item is not added to the layout

            // GPS LOCATION ACCURACY CIRCLE
            // accuracy circle
            object = inflater.inflate(R.layout.value_list_item, null, false);
            SettingsObject objectItemGPSAccuracyCircle = new SettingsObject(object, getActivity());
            objectItemGPSAccuracyCircle.leftImage.setVisibility(View.GONE);
            objectItemGPSAccuracyCircle.mainText.setText(getCustomString(R.string.GEO_GPS_ACCURACY_CIRLCE));
            objectItemGPSAccuracyCircle.subText.setVisibility(View.GONE);
            objectItemGPSAccuracyCircle.checkBox.setVisibility(View.VISIBLE);
            // Here the shared key is read with a default of true; the distance-circle row above
            // reads it through MomentApp.getBooleanSetting instead.
            objectItemGPSAccuracyCircle.checkBox.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                    "GEO_DISTANCE_CIRCLE", true));

            objectItemGPSAccuracyCircle.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    // Writes isChecked directly and asks the host to redraw the position with the
                    // new setting.
                    PreferenceHelper.saveBoolean(getActivity(), "GEO_DISTANCE_CIRCLE", isChecked);
                    listener.onRefreshGPSLocation(GeoDataHandler.getInstance().getGpsLocation());
                }
            });

            layout.addView(object);

            // GPS LOCATION ACCURACY DISTANCE LABELS
            object = inflater.inflate(R.layout.value_list_item, null, false);
            SettingsObject objectItemGPSAccuracyDistanceLabel = new SettingsObject(object, getActivity());
            objectItemGPSAccuracyDistanceLabel.leftImage.setVisibility(View.GONE);
            objectItemGPSAccuracyDistanceLabel.mainText.setText(getCustomString(R.string.GEO_GPS_DISTANCE_LABEL));
            objectItemGPSAccuracyDistanceLabel.subText.setVisibility(View.GONE);
            objectItemGPSAccuracyDistanceLabel.checkBox.setVisibility(View.VISIBLE);
            objectItemGPSAccuracyDistanceLabel.checkBox.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                    "GEO_DISTANCE_LABEL", false));
            objectItemGPSAccuracyDistanceLabel.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    PreferenceHelper.saveBoolean(getActivity(), "GEO_DISTANCE_LABEL", isChecked);
                    // The new state is passed to the host along with the save, so the host does
                    // not need to read the preference back.
                    listener.onDistanceLabelChanged(isChecked);
                }
            });

            layout.addView(object);

            // GPS Z Coordinate
            if (PreferenceHelper.getBoolean(getActivity(), "COLLECTOR_ZCOORDINATE_DISPLAY")) {

                // Created only when COLLECTOR_ZCOORDINATE_DISPLAY is set; a missing
                // GEO_Z_COORDINATE reads as true.
                object = inflater.inflate(R.layout.value_list_item, null, false);
                SettingsObject objectItemZCoordinate = new SettingsObject(object, getActivity());
                objectItemZCoordinate.leftImage.setVisibility(View.GONE);
                objectItemZCoordinate.mainText.setText(getCustomString(R.string.GEO_Z_COORDINATE));
                objectItemZCoordinate.subText.setVisibility(View.GONE);
                objectItemZCoordinate.checkBox.setVisibility(View.VISIBLE);
                objectItemZCoordinate.checkBox.setChecked(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean(
                        "GEO_Z_COORDINATE", true));
                objectItemZCoordinate.checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        PreferenceHelper.saveBoolean(getActivity(), "GEO_Z_COORDINATE",
                                isChecked);
                        listener.onRefreshGPSLocation(GeoDataHandler.getInstance().getGpsLocation());
                    }
                });

                layout.addView(object);
            }
            // All rows go into one vertical layout, because a ScrollView holds a single child.
            sv.addView(layout);

            // Only a back button: every row saves its value as it changes, so there is nothing to
            // confirm.
            LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), R.string.Menu_Back, R.drawable.ic_arrow_left_bold_circle_blue_48dp);

            buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // Passes false as the final flag whatever getShowsDialog() returns, unlike the dialogs
            // in this file that pass !getShowsDialog().
            return ViewHelpers.generateDialogLayout(getActivity(), titleLayout, buttons, sv, false);
        }

		/**
		 * Lets the host push new receiving states while the dialog is open; the icons are redrawn
		 * at once.
		 */
		public void updateLocationSourceStatus(boolean trimble, boolean nmea, boolean lm, boolean ppm){
			locationTrimbleReceiving = trimble;
			locationNMEAReceiving = nmea;
			locationManagerReceiving = lm;
			locationPpmReceiving = ppm;
			updateLocationIconStatus();
		}

		/**
		 * Icons depend on both the enabled preference and the receiving flag, and follow a
		 * priority order. The top source outranks NMEA, which outranks the location manager, so a
		 * lower source that is enabled and receiving still gets the no-data icon while a higher
		 * one is enabled and receiving.
		 */
		private void updateLocationIconStatus() {
			// Icons are redrawn only once these rows exist, that is after onCreateView has built
			// them.
			if(objectItemLocationManager!=null && objectItemNMEA!=null && objectItemTrimble!=null) {
				boolean locmManagerActive = MomentApp.getBooleanSetting(
						"LOCATION_LOCATIONMANAGER", getActivity());
				boolean nmeaActive = MomentApp.getBooleanSetting("LOCATION_NMEA", getActivity());
				boolean trimbleActive = MomentApp.getBooleanSetting("LOCATION_TRIMBLE_TMM", getActivity());
				boolean ppmActive = MomentApp.getBooleanSetting("LOCATION_PPM_COMMANDER", getActivity());

				// Example: with the top source enabled and receiving, trimbleReceiving is true, so
				// the NMEA row shows ic_location_no_data_36 even if it is enabled and receiving.
				// trimbleOrNmeaReceiving is then true as well, which gives the location-manager
				// row the same icon.
				boolean trimbleReceiving = trimbleActive && locationTrimbleReceiving;
				boolean trimbleOrNmeaReceiving = (trimbleActive && locationTrimbleReceiving) || (nmeaActive && locationNMEAReceiving);


				objectItemTrimble.leftImage.setImageResource(getLocationImage(trimbleActive, locationTrimbleReceiving, false));
				objectItemPpm.leftImage.setImageResource(getLocationImage(ppmActive, locationPpmReceiving, false));
				objectItemNMEA.leftImage.setImageResource(getLocationImage(nmeaActive, locationNMEAReceiving, trimbleReceiving));
				objectItemLocationManager.leftImage.setImageResource(getLocationImage(locmManagerActive, locationManagerReceiving, trimbleOrNmeaReceiving));
			}
			// The warning is shown only when all four source preferences are off; enabling any one
			// of them hides it.
			if(!MomentApp.getBooleanSetting("LOCATION_TRIMBLE_TMM", getActivity())
					&& !MomentApp.getBooleanSetting("LOCATION_PPM_COMMANDER", getActivity())
					&& !MomentApp.getBooleanSetting("LOCATION_NMEA", getActivity())
					&& !MomentApp.getBooleanSetting("LOCATION_LOCATIONMANAGER", getActivity())){
				objectItemNoLocationSource.setVisibility(View.VISIBLE);
			}
			else {
				objectItemNoLocationSource.setVisibility(View.GONE);
			}
		}

		/**
		 * Maps a recording mode to its localized label; a mode not listed in the switch yields an
		 * empty string.
		 */
		private String getRecordingModeText(TiltRecordingMode recordingMode){
			String text = "";
			switch (recordingMode){
				case TILT_ONLY:
					text = getCustomString(R.string.STONEX_TILT_MODE_TILT_ONLY);
					break;
				case ASK_USER:
					text = getCustomString(R.string.STONEX_TILT_MODE_ASK_USER);
					break;
				case ALWAYS_RECORD:
					text = getCustomString(R.string.STONEX_TILT_MODE_ALWAYS_RECORD);
					break;
			}
			return text;
		}

		/**
		 * Fills the MBTiles row from MBTileHandler's current state and rewires all its buttons. It
		 * is called again on the same view after a release or an import, so the row follows
		 * whether a database is open.
		 */
		private void initMBTilesSettings(View view){
			final SettingsObject obj = new SettingsObject(view, getActivity());
			obj.leftImage.setImageResource(R.drawable.ic_map_blue_36dp);
			obj.mainText.setText(getCustomString(R.string.MBTILE_DB));
			obj.rightButton.setVisibility(View.VISIBLE);
			obj.rightButton.setImageResource(R.drawable.ic_download_white_36dp);
			// The download button opens MbtileFileDialog; both of its callbacks are forwarded
			// unchanged to the host.
			obj.rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MbtileFileDialog frg = MbtileFileDialog.newInstance(new MbtileFileDialog.DownloadFile() {
						@Override
						public void onFileDownload(String s) {
							listener.onMBTilesDownload(s);
						}

						@Override
						public void onFileImport() {
							listener.onMBTilesImport();
						}
					});
					((ActMoment)getActivity()).showDialogFragment(frg, "showFileDownloadDialog");
				}
			});
			// Shows the open file's name, or NOT_ACTIVE when no database is initialised.
			obj.subText.setText(MBTileHandler.getInstance().isInit() ? MBTileHandler.getInstance().getFileName() : getCustomString(R.string.NOT_ACTIVE));

			// The close button exists only while a database is open. It releases the database,
			// reports false through onMBTilesAction and rebuilds the row, which then hides the
			// button again; performFileSearch reports true after a successful import.
			if(MBTileHandler.getInstance().isInit()){
				obj.rightButton2.setVisibility(View.VISIBLE);
				obj.rightButton2.setImageResource(R.drawable.ic_close_circle_white_24dp);
				obj.rightButton2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final MBTileHandler mbHandler = MBTileHandler.getInstance();
						mbHandler.releaseDB(getActivity());
						listener.onMBTilesAction(false);
						initMBTilesSettings(mbTilesView);
					}
				});
			}
			else {
				obj.rightButton2.setVisibility(View.GONE);
			}
			// Tapping the row shows the database info when one is open, and otherwise searches
			// storage for files to open.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(MBTileHandler.getInstance().isInit()){
						showMBTilesInfoDialog();
					}
					else {
						performFileSearch();
					}
				}
			});
		}

		private void showMBTilesInfoDialog(){
			// Shows the open database's JSON configuration in a generic JSON dialog.
			GeneralDialogs.JsonDialog dlg = GeneralDialogs.JsonDialog.getInstance(MBTileHandler.getInstance().getJsonConfig());
			dlg.setHeaderText(R.string.MBTILE_DB);
			((ActMoment)getActivity()).showDialogFragment(dlg, "mbtilesinfo", true);
		}

		/**
		 * Adds a clear button to the antenna-height row. The SettingsObject travels in the
		 * button's tag, so the handler reaches the row's views from the clicked button alone.
		 * Saving -1 removes the local value, the button hides, and the summary falls back to
		 * whatever GeoDataHandler now reports.
		 */
		private void initAntennaHeightButton(SettingsObject settingsObject){
			settingsObject.rightButton.setImageResource(R.drawable.ic_close_circle_white_36dp);
			settingsObject.rightButton.setVisibility(View.VISIBLE);
			settingsObject.rightButton.setTag(settingsObject);
			settingsObject.rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GeoDataHandler.saveCurrentAntennaHeight(-1, getActivity());
					SettingsObject obj = (SettingsObject)v.getTag();
					obj.rightButton.setVisibility(View.GONE);
					obj.subText.setText(GeoDataHandler.getCurrentAntennaHeightString(getActivity()));
				}
			});
		}

		/**
		 * Same as initAntennaHeightButton, for the speed limit: -1 clears the local value and the
		 * summary shows the fallback.
		 */
		private void initSpeedLimitButton(SettingsObject settingsObject){
			settingsObject.rightButton.setImageResource(R.drawable.ic_close_circle_white_36dp);
			settingsObject.rightButton.setVisibility(View.VISIBLE);
			settingsObject.rightButton.setTag(settingsObject);
			settingsObject.rightButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GeoDataHandler.saveCurrentSpeedLimit(-1, getActivity());
					SettingsObject obj = (SettingsObject)v.getTag();
					obj.rightButton.setVisibility(View.GONE);
					obj.subText.setText(GeoDataHandler.getCurrentSpeedLimitString(getActivity()));
				}
			});
		}

		/**
		 * Offers the basemaps listed in the MAP_TYPES preference, a comma-separated list of
		 * MapTypes keys; for example, "0,4,19" yields three entries in that order. Keys that
		 * MapTypes does not know are skipped. An unset preference splits into a single empty key
		 * that matches nothing, so the list falls back to key "0" alone.
		 */
		private void showBaseMapDialog() {
			ItemListPickerDialog dlg = ItemListPickerDialog.newInstance(new OnListElementsPickedListener() {
				@Override
				public void OnListElementsPicked(List<Item> pickedItems) {
					// Only the first picked item is used, since setMulti(false) below allows one
					// choice. Its key and value go to the host, and the value becomes the row's
					// label.
					if (pickedItems != null) {
						Item item = pickedItems.get(0);
						listener.onMapProviderChanged(item.getiKey(), item.getiValue());
						providerText.setText(item.getiValue());
					}
				}

				@Override
				public void OnListDismissed() {
				}

				@Override
				public void OnComboBoxFilled(String filledItems) {
				}
			});
			// MapTypes is rebuilt on every call, so its labels come from the current string
			// resources.
			MapTypes mapTypes = new MapTypes();
			List<Item> mapProvider = new ArrayList<Item>();

			String[] mapTypeVec = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("MAP_TYPES", "").split(",");
			if (mapTypeVec.length != 0) {
				for (String mapType : mapTypeVec) {
					Item item = mapTypes.getMapTypeByKey(mapType);
					if (item != null)
						mapProvider.add(item);
				}
			}

			if(mapProvider.isEmpty()){
				mapProvider.add(mapTypes.getMapTypeByKey("0"));
			}
			dlg.setItems(mapProvider);
			dlg.setHeaderText(getCustomString(R.string.MAP_PROVIDERS));
			dlg.setHeaderIcon(R.drawable.ic_map_white_36dp);
			dlg.setMulti(false);
			dlg.setPreventSort(true);
			dlg.setQuickSelect(true);
			dlg.show(getActivity().getSupportFragmentManager(), "basemap");
		}

		/**
		 * The picker works in the displayed unit, and the value is converted to meters before
		 * saving. Unparsable text becomes 0, which passes the check and is saved; a negative value
		 * is dropped silently. After saving, the height read back from GeoDataHandler is also sent
		 * to the tilt device when one exists, and the row gets its clear button.
		 */
		private void showAntennaHeightDialog(final View settingsItem){
			PlusMinusPickerDialog dlg = PlusMinusPickerDialog.newInstance(new OnTextPickedListener() {
				@Override
				public void onTextPicked(String text) {
					double value = ParserHelper.parseDouble(text, 0);
					if(UnitHelper.getCurrentSetUnit(getContext()) == UnitHelper.Unit.Imperial) {
						value = UnitHelper.footToMeter(value);
					}
					if(value >= 0) {
						GeoDataHandler.saveCurrentAntennaHeight((float) value, getActivity());
						Stonex stonex = BluetoothDataHandler.getInstance().getStonex();
						if(stonex != null) stonex.setAntennaHeight(GeoDataHandler.getCurrentAntennaHeight(getActivity()));
						final SettingsObject settingsObject = new SettingsObject(settingsItem, getActivity());
						initAntennaHeightButton(settingsObject);
						settingsObject.subText.setText(GeoDataHandler.getCurrentAntennaHeightString(getActivity()));
					}
				}
			});
			// The stored value is converted into the displayed unit and formatted with US symbols,
			// so the text uses '.' as the decimal separator whatever the device locale; for
			// example, 2.5 becomes "2.50".
			double currentHeight = UnitHelper.ensureUnits(GeoDataHandler.getCurrentAntennaHeight(getActivity()), UnitHelper.getCurrentSetUnit(getContext()));
			DecimalFormat decimalFormat = new DecimalFormat("#0.00",new DecimalFormatSymbols(Locale.US));
			dlg.setNumComma(2);
			dlg.setNumPickers(3);
			dlg.setType(2);
			dlg.setText(decimalFormat.format(currentHeight));
			dlg.setHeaderText(getCustomString(R.string.CYDANIA_ANTENNA_HEIGHT) + " (" + UnitHelper.lengthUnit(UnitHelper.getCurrentSetUnit(getContext())) +")");
			dlg.setHeaderIcon(R.drawable.ic_myplace_enabled);
			dlg.show(getActivity().getSupportFragmentManager(), "antenna_height");
		}

		/**
		 * Same flow as the antenna height, for speed. Imperial input is converted with milesToKm
		 * before saving, negative values are dropped, and the row gains its clear button.
		 */
		private void showSpeedLimitDialog(final View settingsItem){
			PlusMinusPickerDialog dlg = PlusMinusPickerDialog.newInstance(new OnTextPickedListener() {
				@Override
				public void onTextPicked(String text) {
					double value = ParserHelper.parseDouble(text, 0);
					if(UnitHelper.getCurrentSetUnit(getContext()) == UnitHelper.Unit.Imperial) {
						value = UnitHelper.milesToKm(value);
					}
					if(value >= 0) {
						GeoDataHandler.saveCurrentSpeedLimit((float) value, getActivity());
						final SettingsObject settingsObject = new SettingsObject(settingsItem, getActivity());
						initSpeedLimitButton(settingsObject);
						settingsObject.subText.setText(GeoDataHandler.getCurrentSpeedLimitString(getActivity()));
					}
				}
			});
			double currentSpeed = UnitHelper.ensureSpeedUnits(GeoDataHandler.getCurrentSpeedLimit(getActivity()), UnitHelper.getCurrentSetUnit(getContext()));
			DecimalFormat decimalFormat = new DecimalFormat("#0.00",new DecimalFormatSymbols(Locale.US));
			dlg.setNumComma(2);
			dlg.setNumPickers(4);
			dlg.setType(2);
			dlg.setText(decimalFormat.format(currentSpeed));
			dlg.setHeaderText(getCustomString(R.string.CYDANIA_SPEED_LIMIT) + " (" + UnitHelper.speedUnit(UnitHelper.getCurrentSetUnit(getContext())) +")");
			dlg.setHeaderIcon(R.drawable.ic_truck_white_36dp);
			dlg.show(getActivity().getSupportFragmentManager(), "speed_limit");
		}

		/**
		 * Unlike the other two pickers, any parsed value is saved, including 0 from unparsable
		 * text, and no clear button is involved. The result is shown in autoRecDistanceText.
		 */
		private void showAutoRecDistanceDialog(){
			PlusMinusPickerDialog dlg = PlusMinusPickerDialog.newInstance(new OnTextPickedListener() {
				@Override
				public void onTextPicked(String text) {
					double value = ParserHelper.parseDouble(text, 0);
					if(UnitHelper.getCurrentSetUnit(getContext()) == UnitHelper.Unit.Imperial) {
						value = UnitHelper.footToMeter(value);
					}
					GeoDataHandler.saveCurrentAutRecDistance((float) value, getActivity());
					autoRecDistanceText.setText(GeoDataHandler.getCurrentAutoRecDistanceString(getActivity()));
				}
			});
			double currentDistance = UnitHelper.ensureUnits(GeoDataHandler.getCurrentAutoRecDistance(getActivity()), UnitHelper.getCurrentSetUnit(getContext()));
			DecimalFormat decimalFormat = new DecimalFormat("#0.00",new DecimalFormatSymbols(Locale.US));
			dlg.setNumComma(2);
			// Imperial gets five pickers. In metric, an initial value of 100 or more is shown as
			// 99.99; for example, a stored 150 m opens as "99.99".
			int pickers = 4;
			if(UnitHelper.getCurrentSetUnit(getContext()) == UnitHelper.Unit.Imperial){
				pickers = 5;
			}
			else {
				if(currentDistance >= 100){
					currentDistance = 99.99;
				}
			}
			dlg.setNumPickers(pickers);
			dlg.setType(2);
			dlg.setText(decimalFormat.format(currentDistance));
			dlg.setHeaderText(getCustomString(R.string.CYDANIA_AUTOREC_DISTANCE) + " (" + UnitHelper.lengthUnit(UnitHelper.getCurrentSetUnit(getContext())) +")");
			dlg.setHeaderIcon(R.drawable.ic_myplace_enabled);
			dlg.show(getActivity().getSupportFragmentManager(), "autorecdistance");
		}

		/**
		 * The picker is limited to 5 to 60 through setMinMax. Any exception while preparing or
		 * showing it is printed, and the picker then does not appear.
		 */
		private void showMaxTiltAngleDialog(){
			PlusMinusPickerDialog dlg = PlusMinusPickerDialog.newInstance(new OnTextPickedListener() {
				@Override
				public void onTextPicked(String text) {
					double value = ParserHelper.parseDouble(text, 0);
					GeoDataHandler.SetMaxTiltAngle((float) value, getActivity());
					maxTiltAngleText.setText(GeoDataHandler.getCurrentTiltAngleString(getActivity()));
				}
			});
			try {
				double currentAngle = UnitHelper.ensureUnits(GeoDataHandler.getCurrentMaxTiltAngle(getActivity()), UnitHelper.getCurrentSetUnit(getContext()));
				DecimalFormat decimalFormat = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
				dlg.setNumComma(2);
				dlg.setNumPickers(4);
				dlg.setMinMax("5", "60");
				dlg.setType(2);
				dlg.setText(decimalFormat.format(currentAngle));
				dlg.setHeaderText(getCustomString(R.string.GEO_MAX_TILT_ANGLE) + " (°)");
				dlg.setHeaderIcon(R.drawable.momentspinnerstyle_btn_radio_on_focused_holo_light);
				dlg.show(getActivity().getSupportFragmentManager(), "maxtilANGLE");
			}
			catch (Exception e){
				e.printStackTrace();
			}
		}

		/** The folder's files, or none when it cannot be listed. */
		private static File[] listedFiles(File folder) {
			File[] files = folder.listFiles();
			return files != null ? files : new File[0];
		}

		/**
		 * Collects .mbtiles candidates one directory level deep. On every external storage root it
		 * takes matching files at the root and inside folders named mbtiles or download, compared
		 * case-insensitively, and finally in the app's own external files folder mbtiles. The
		 * suffix test itself is case-sensitive, so a name ending in .MBTILES is not listed.
		 */
		private void performFileSearch(){
			List<String> paths = FileHelper.listExternalStorages(getActivity());
			List<String> allPaths = new ArrayList<String>();
			for(String path : paths) {
				Log.i("FILE", " STORAGE: " + path);
				File file = new File(path);
				File[] storageFiles = file.listFiles();
				// unreadable storages are skipped
				if (storageFiles == null) {
					continue;
				}
				for (File f : storageFiles) {
					Log.i("FILE", f.getName());

					if(f.getName().toLowerCase().equals("mbtiles")) {
						for (File mbFile : listedFiles(f)) {
							Log.i("FILE", "MBFOLDER: " + mbFile.getName());
							if (mbFile.getName().endsWith("mbtiles")) {
								allPaths.add(mbFile.getPath());
							}
						}
					}
					if(f.getName().toLowerCase().equals("download")) {
						for (File dfile : listedFiles(f)) {
							Log.i("FILE", "DOWNLOADS FOLDER: " + dfile.getName());
							if (dfile.getName().endsWith("mbtiles")) {
								allPaths.add(dfile.getPath());
							}
						}
					}
					if (f.getName().endsWith("mbtiles")) {
						allPaths.add(f.getPath());
					}
				}
			}

			File file = new File(getActivity().getExternalFilesDir(null) + "/mbtiles");
			if(file.exists()) {
				for (File f : listedFiles(file)) {
					if (f.getName().endsWith("mbtiles")) {
						allPaths.add(f.getPath());
					}
				}
			}

			Log.i("FILE", "MBTILES FOUND: " + allPaths.size());
			if(allPaths.size() > 0) {
				ItemListPickerDialog itD = ItemListPickerDialog.newInstance(new OnListElementsPickedListener() {
					@Override
					public void OnListElementsPicked(List<Item> pickedItems) {
						if(EntityHelper.listIsNullOrEmpty(pickedItems)) {
							Toast.makeText(getActivity(), getCustomString(R.string.GEO_MBTILES_NO_PATH_SELECTED), Toast.LENGTH_SHORT).show();
						}
						else {
							// With setItemStrings the file path is carried in the item's name.
							// After a successful initDB the path is stored under MBTILES_FILEPATH
							// with commit(), which writes synchronously; then the host is told and
							// the row is rebuilt.
							if(MBTileHandler.getInstance().initDB(pickedItems.get(0).getName(), getActivity())) {
								PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("MBTILES_FILEPATH", pickedItems.get(0).getName()).commit();
								listener.onMBTilesAction(true);
								Toast.makeText(getActivity(), getCustomString(R.string.GEO_MBTILES_DB_IMPORTED), Toast.LENGTH_SHORT).show();
								initMBTilesSettings(mbTilesView);
							}
							else {
								Toast.makeText(getActivity(), getCustomString(R.string.GEO_MBTILES_DB_IMPORT_FAILED), Toast.LENGTH_SHORT).show();
							}
						}
					}

					@Override
					public void OnListDismissed() {

					}

					@Override
					public void OnComboBoxFilled(String filledItems) {

					}
				});
				itD.setItemStrings(allPaths);
				itD.setHeaderText(getCustomString(R.string.MBTILE_DB));
				((ActMoment)getActivity()).showDialogFragment(itD, "mbtilelist", true);
			}
			else {
				// This toast text is a literal, not a string resource.
				Toast.makeText(getActivity(), "Cannot find any mbtile file", Toast.LENGTH_SHORT).show();
			}
		}

		/**
		 * Chooses a source icon. A source that is not receiving gets ic_location_off_36 whatever
		 * else is true. A receiving but disabled source gets the no-data icon. A receiving and
		 * enabled source gets ic_location_on_36, unless the third flag reports a higher-priority
		 * source receiving, which again gives the no-data icon.
		 */
		private int getLocationImage(boolean active, boolean receiving, boolean nmeaForTrimbleReceiving){
			if(receiving){
				if(active){
					if(!nmeaForTrimbleReceiving) {
						return R.drawable.ic_location_on_36;
					}
					return R.drawable.ic_location_no_data_36;
				}
				else {
					return R.drawable.ic_location_no_data_36;
				}
			}
			else {
				return R.drawable.ic_location_off_36;
			}
		}

		/**
		 * View holder over a value_list_item row, used by this dialog and by the category picker.
		 * Creating one also applies the dark text styles to the main and sub texts, so wrapping an
		 * existing row again resets those styles. The two texts must exist in the row; other ids
		 * may be missing and leave their field null.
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
			 * Linear search by key. It returns a new two-field Item built from the entry's
			 * description and key, so callers never hold the table's own objects. key must be
			 * non-null, because equals is called on it.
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
	 * Shows information on the current project: header row, generic attributes, type, counts,
	 * accuracy limits, coordinate system, browser info, documents and external basemap sync state.
	 * Everything is read from GeoDataHandler's current project view when the view is created, so a
	 * current project view must exist. A listener set through setListener adds a button that opens
	 * the project.
	 */
	public static class GeoProjectDetailsDialog extends MomentDialogFragment {

		public static GeoProjectDetailsDialog newInstance()
		{
			GeoProjectDetailsDialog pdm = new GeoProjectDetailsDialog();
			return pdm;    
		}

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

			// The row is inflated against the container without being attached, so its own layout
			// attributes are kept.
			View v = inflater.inflate(R.layout.value_list_item, container, false);   

			// The value_list_item row is filled by ProjectListAdapter's own renderer, so it looks
			// like a row in the project list.
			ProjectListAdapter.renderProjectInfo(ProjectListAdapter.getViewHolder(v), GeoDataHandler.getInstance().getCurrentProjectView().getProject(), null, true, true, getActivity());              
			ll.addView(v);

			ll.addView(ViewHelpers.createDividerLayout(this.getActivity(), 2));

			ll.addView(ViewHelpers.createDividerLayout(this.getActivity(), R.color.White, 5));

			// Generic attributes are rendered only for project types with a generic description.
			// The block is added only if rendering produced at least one child.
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

				if (llAttribs.getChildCount() > 0)
				{
					ll.addView(llAttribs);
					ll.addView(ViewHelpers.createDividerLayout(this.getActivity(), 2));
				}
			}

			v = inflater.inflate(R.layout.geoproject_info, container, false);             

			if (GeoDataHandler.getInstance().getCurrentProjectView().getProjectType() != null)
			{
				v.findViewById(R.id.LLProjectType).setVisibility(View.VISIBLE);
				((TextView)v.findViewById(R.id.ProjectTypeText)).setText(GeoDataHandler.getInstance().getCurrentProjectView().getProjectType().getName());
			}
			else
			{
				v.findViewById(R.id.LLProjectType).setVisibility(View.GONE);                
			}

			// The category count is the size of the category id list the DAO returns for the
			// current project.
			int catCount = DaoFactory.getInstance().createGeoObjectDao().getCategor_ids(GeoDataHandler.getInstance().getCurrentProjectId()).size();

			((TextView)v.findViewById(R.id.GeoProjectCategoryText)).setText(String.valueOf(catCount));
			((TextView)v.findViewById(R.id.GeoProjectObjectsText)).setText(String.valueOf(GeoDataHandler.getInstance().getCurrentProjectView().getProjectObjectCount()));
			((TextView)v.findViewById(R.id.GeoProjectPointsText)).setText(String.valueOf(GeoDataHandler.getInstance().getCurrentProjectView().getProjectPointCount()));

			DecimalFormat formatter = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
			UnitHelper.Unit unit = UnitHelper.getCurrentSetUnit(getContext());

			// The warning limit is the project type's accWarning when a type exists and the value
			// is above 0, otherwise ACCURACY_WARNING_MAX. The (int) cast drops any fraction before
			// unit conversion; for example, 2.7 becomes 2.
			v.findViewById(R.id.AccuracySettings).setVisibility(View.VISIBLE);            
			String accWarnStr = formatter.format(UnitHelper.ensureUnitsSmall((int) (GeoDataHandler.getInstance().getCurrentProjectView().getProjectType() != null
					&& GeoDataHandler.getInstance().getCurrentProjectView().getProjectType().accWarning() > 0 ? GeoDataHandler.getInstance().getCurrentProjectView().getProjectType().accWarning() : GeoDataHandler.getInstance().ACCURACY_WARNING_MAX), unit))
					+ UnitHelper.lengthUnitShort(unit);
			((TextView)v.findViewById(R.id.AccWarningText)).setText(accWarnStr);

			// The blocking limit also needs hasCustomConfig(); without it, ACCURACY_BLOCKER_MAX is
			// shown even when accLock is set.
			String accStopStr = formatter.format(UnitHelper.ensureUnitsSmall((int) (GeoDataHandler.getInstance().getCurrentProjectView().getProjectType() != null &&
					GeoDataHandler.getInstance().getCurrentProjectView().getProjectType().hasCustomConfig() &&
					GeoDataHandler.getInstance().getCurrentProjectView().getProjectType().accLock() > 0 ? GeoDataHandler.getInstance().getCurrentProjectView().getProjectType().accLock() : GeoDataHandler.getInstance().ACCURACY_BLOCKER_MAX), unit))
					+ UnitHelper.lengthUnitShort(unit);

			((TextView)v.findViewById(R.id.AccBlockerText)).setText(accStopStr);

			// The coordinate block appears only when an EPSG code string exists. The label shows
			// the code key, and the grid file name goes into its own field.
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

			// Browser info appears only when setBrowserInfo was given non-empty text.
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

			// The documents block appears only when the project view has files; initDocumentsView
			// fills it.
			if (GeoDataHandler.getInstance().getCurrentProjectView().getFiles().size() > 0)
			{
				v.findViewById(R.id.LLDocuments).setVisibility(View.VISIBLE);
				initDocumentsView(v.findViewById(R.id.LLDocuments));
			}
			else
			{
				v.findViewById(R.id.LLDocuments).setVisibility(View.GONE);                
			}

			ll.addView(v);

			// Every external data entry writes into the same LLGeoProjectExternal view, so with
			// several entries the values of the last one remain visible. An entry that is still
			// loading shows its progress instead of counts.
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

			// Without a listener only a back button is shown. With one, the left button calls
			// onGeoProjectChosen and closes.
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

		private double round(double value, int places) {                  
			BigDecimal bd = new BigDecimal(value);
			bd = bd.setScale(places, RoundingMode.HALF_UP);
			return bd.doubleValue();
		}   

		/**
		 * Sets the bar's range to the total and its position to the current count, both cast to
		 * int, and writes the percentage with the raw numbers; for example, 30 of 120 gives "25%
		 * (30/120)". With a total of 0 the float division yields NaN or infinity instead of
		 * throwing, and the (int) cast turns those into 0 or Integer.MAX_VALUE.
		 */
		private void setProgressInfo(View splitIntervalPanel, GeoExternalData data) {        

			ProgressBar progress = (ProgressBar)splitIntervalPanel.findViewById(R.id.GeoProjectExternalProgress);
			progress.setMax((int)data.getExternalDataSyncTotal());
			progress.setProgress((int)data.getExternalDataSyncCurrent());

			float progressVal = ((float)data.getExternalDataSyncCurrent() / data.getExternalDataSyncTotal()) * 100f;

			((TextView)splitIntervalPanel.findViewById(R.id.GeoProjectExternalProgressText)).setText((int)progressVal + "% (" + data.getExternalDataSyncCurrent() + "/" + data.getExternalDataSyncTotal() + ")");
		}

		/**
		 * Shows the project's document count and total size in kb by integer division; for
		 * example, 3000 bytes shows "2 kb". The download button appears only while files are still
		 * to be downloaded. After a download, the same method runs again on the dialog's
		 * LLDocuments view to refresh the numbers.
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
						FileDialogHandler.FileListDialog fileListDialog = FileDialogHandler.FileListDialog.newInstance(getActivity(), GeoDataHandler.getInstance().getCurrentProjectView().getFilesToDownload(getActivity()), null);
						fileListDialog.setDialogImage(R.drawable.ic_folder_multiple_white_48dp);
						fileListDialog.setDialogTitle(getCustomString(R.string.DOCUMENTS) + " (" + GeoDataHandler.getInstance().getCurrentProjectView().getFilesToDownload(getActivity()).size() + ")");
						fileListDialog.setDisableEditFile(true);
						fileListDialog.setDMSMode();
						fileListDialog.setAutoLoad();
						fileListDialog.setDownloadListener(new FileDialogHandler.IFileDownloadListener() {							
							@Override
							public void onFilesLoaded() {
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


        /**
         * Lets the user build a search in three steps: a category, then an attribute or the object
         * name, then one of the values found for it. Values are computed on a background task and
         * cached per category in GeoDataHandler's search index. The search button reports the
         * choice through the listener without closing the dialog.
         */
        public static class GeoObjectSearchDialog extends MomentDialogFragment {

            private int headerIcon;
            private String headerText;
            private GeoObjectCategory currentCategory;
            private List<String> currentAttributeValues;
            private ObjectAttributeDesc currentAttribute;
            private boolean isNameSearch;
            private String currentValue;
            /**
             * True while a GeoObjectLoaderTask is preparing values; the attribute and value
             * pickers ignore taps until initAttributeValues clears it.
             */
            private boolean isValuesLoading;

            private IOnGeoObjectSearchListener listener;


            public GeoObjectSearchDialog() {
            }

            public static GeoObjectSearchDialog newInstance(IOnGeoObjectSearchListener listener) {
                GeoObjectSearchDialog f = new GeoObjectSearchDialog();
                f.listener = listener;
                return f;
            }

            public void setHeaderText(String text) {
                this.headerText = text;
            }

            public void setHeaderIcon(int id) {
                this.headerIcon = id;
            }

            @Override
            public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
                LinearLayout itemsLayout;
                LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), headerText == null ? getCustomString(R.string.CYDANIA_OBJECTINFO) : headerText, headerIcon == 0 ? R.drawable.ic_my_location_white : headerIcon);

                itemsLayout = new LinearLayout(getActivity());
                itemsLayout.setOrientation(LinearLayout.VERTICAL);
                itemsLayout.setGravity(Gravity.LEFT);
                itemsLayout.setBackgroundResource(R.color.mainColor);

                // The three picker rows are stored in fields so the set*Info methods can update
                // their subtitles later.
                categoryPicker = ViewHelpers.createListLayout(getActivity(), getCustomString(R.string.CYDANIA_CATEGORY), null, R.drawable.ic_file_document_blue_48dp);
                categoryPicker.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // Picking a category resets the search to the object name, clears any
                        // value and starts loading values, so the value row shows the loading text
                        // until the task ends.
                        GeoObjectCategoryPickerDialog dialog = GeoObjectCategoryPickerDialog.newInstance(new IOnGeoObjectCategoryPickedListener() {

                            @Override
                            public void onGeoObjectCategoryPicked(GeoObjectCategory category) {

                                currentCategory = category;
                                setCategoryInfo();
                                isNameSearch = true;
                                currentAttribute = null;
                                setAttributeInfo();
                                currentValue = null;
                                isValuesLoading = true;
                                setValueInfo();
                                // THREAD_POOL_EXECUTOR lets tasks run in parallel.
                                // initAttributeValues is synchronized, so two quick picks still
                                // compute their values one after the other.
                                new GeoObjectLoaderTask(category).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                            @Override
                            public void onGeoObjectCategoryPickerCanceled() {
                            }
                        });
                        // Only the categories GeoDataHandler returns as searchable are offered.
                        dialog.setItems(GeoDataHandler.getInstance().getSearchableGeoObjectCategories(getActivity()));
                        dialog.show(getActivity().getSupportFragmentManager(), "category");
                    }
                });
                itemsLayout.addView(categoryPicker);

                View seperator = ViewHelpers.createDividerLayout(getActivity(), 2);
                itemsLayout.addView(seperator);

                attributePicker = ViewHelpers.createListLayout(getActivity(), getCustomString(R.string.CYDANIA_ATTRIBUTE), null, R.drawable.ic_file_document_blue_48dp);
                attributePicker.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // Taps are ignored until a category is chosen and its values have finished
                        // loading.
                        if (currentCategory == null || isValuesLoading) {
                            return;
                        }
                        PickerDialogHandler.ItemListPickerDialog itemListDialog = PickerDialogHandler.ItemListPickerDialog.newInstance(new PickerDialogHandler.OnListElementsPickedListener() {

                            @Override
                            public void OnListElementsPicked(List<Item> list) {

                                if (EntityHelper.listIsNullOrEmpty(list)) {
                                    return;
                                }
                                Item selectedItem = list.get(0);
                                // The first entry is a pseudo attribute with key "KEYNAME" for the
                                // object name; any other key is resolved to the category's
                                // attribute description.
                                isNameSearch = selectedItem.getiKey().equals("KEYNAME");
                                currentAttribute = isNameSearch ? null : currentCategory.getAttributeDescriptionByNameKey(selectedItem.getiKey());
                                setAttributeInfo();
                                currentValue = null;
                                isValuesLoading = true;
                                setValueInfo();
                                new GeoObjectLoaderTask(currentCategory).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                            @Override
                            public void OnListDismissed() {
                            }

                            @Override
                            public void OnComboBoxFilled(String filter) {
                            }
                        });
                        ArrayList<Item> items = new ArrayList<Item>();
                        items.add(new Item(getCustomString(R.string.MAP_OBJECT_NAME), "KEYNAME"));
                        items.addAll(ObjectAttributeDesc.toItemList(currentCategory.getAttributeDescriptions()));
                        itemListDialog.setItems(items);
                        itemListDialog.show(getActivity().getSupportFragmentManager(), "items");
                    }
                });
                itemsLayout.addView(attributePicker);

                seperator = ViewHelpers.createDividerLayout(getActivity(), 2);
                itemsLayout.addView(seperator);

                valuePicker = ViewHelpers.createListLayout(getActivity(), getCustomString(R.string.T_Value), null, R.drawable.ic_file_document_blue_48dp);
                valuePicker.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // The value list opens only when a category is chosen, a name search or an
                        // attribute is set, values have been computed and no load is running.
                        if (currentCategory == null || (currentAttribute == null && !isNameSearch) || currentAttributeValues == null || isValuesLoading) {
                            return;
                        }
                        PickerDialogHandler.ItemListPickerDialog itemListDialog = PickerDialogHandler.ItemListPickerDialog.newInstance(new PickerDialogHandler.OnListElementsPickedListener() {

                            @Override
                            public void OnListElementsPicked(List<Item> list) {

                                // Only the first picked value is kept.
                                if (list.size() > 0) {
                                    currentValue = list.get(0).getiValue();
                                    setValueInfo();
                                }
                            }

                            @Override
                            public void OnListDismissed() {
                            }

                            @Override
                            public void OnComboBoxFilled(String filter) {
                            }
                        });
                        itemListDialog.setItemStrings(currentAttributeValues);
                        // A search box is offered only for more than five values.
                        itemListDialog.setHasSearch(currentAttributeValues.size() > 5);
                        itemListDialog.show(getActivity().getSupportFragmentManager(), "items");

                    }
                });
                itemsLayout.addView(valuePicker);


                LinearLayout buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.CYDANIA_SEARCH), R.drawable.ic_magnify_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);

                //Search Button
                View dialogLL = buttons.findViewById(R.id.LLDBLeft);
                dialogLL.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        // A name search takes precedence. When neither branch applies, for example
                        // with no value picked, the tap does nothing.
                        if (currentCategory != null && isNameSearch && currentValue != null) {
                            listener.onGeoSearchClicked(currentCategory, "KEYNAME", currentValue);
                        } else
                        if (currentCategory != null && currentAttribute != null && currentValue != null) {
                            listener.onGeoSearchClicked(currentCategory, currentAttribute, currentValue);
                        }
                    }

                });

                //Back Button
                dialogLL = buttons.findViewById(R.id.LLDBRight);
                dialogLL.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        dismiss();
                    }
                });

                // The final flag is the inverse of getShowsDialog(), the same value the other
                // dialogs pass as !getShowsDialog().
                boolean withoutShadow = getShowsDialog();

                // Dialog holen
                return ViewHelpers.generateDialogLayout(this.getActivity(), header, buttons, itemsLayout, !withoutShadow);
            }

            View categoryPicker;
            View attributePicker;
            View valuePicker;

            /**
             * Shows the chosen category's name as the row subtitle, or hides the subtitle when
             * none is chosen.
             */
            private void setCategoryInfo() {
                if (currentCategory != null) {
                    categoryPicker.findViewById(R.id.valueListElementTextSub).setVisibility(View.VISIBLE);
                    ((TextView) categoryPicker.findViewById(R.id.valueListElementTextSub)).setText(currentCategory.getName());
                    ((TextView) categoryPicker.findViewById(R.id.valueListElementTextSub)).setTextAppearance(getActivity(), R.style.myTextViewStyleSmallDark);
                } else {
                    categoryPicker.findViewById(R.id.valueListElementTextSub).setVisibility(View.GONE);
                }
            }

            /**
             * The subtitle shows the attribute label, the object-name label during a name search,
             * or nothing.
             */
            private void setAttributeInfo() {
                if (currentAttribute != null) {
                    attributePicker.findViewById(R.id.valueListElementTextSub).setVisibility(View.VISIBLE);
                    ((TextView) attributePicker.findViewById(R.id.valueListElementTextSub)).setText(currentAttribute.getLabel());
                    ((TextView) attributePicker.findViewById(R.id.valueListElementTextSub)).setTextAppearance(getActivity(), R.style.myTextViewStyleSmallDark);
                } else
                if (isNameSearch) {
                    attributePicker.findViewById(R.id.valueListElementTextSub).setVisibility(View.VISIBLE);
                    ((TextView) attributePicker.findViewById(R.id.valueListElementTextSub)).setText(getCustomString(R.string.MAP_OBJECT_NAME));
                    ((TextView) attributePicker.findViewById(R.id.valueListElementTextSub)).setTextAppearance(getActivity(), R.style.myTextViewStyleSmallDark);
                } else {
                    attributePicker.findViewById(R.id.valueListElementTextSub).setVisibility(View.GONE);
                }
            }

            /**
             * A picked value wins over the loading text, which wins over an empty subtitle. Right
             * after a new pick, with currentValue null and loading true, the row therefore reads
             * MAP_LOAD_GEOOBJECTS.
             */
            private void setValueInfo() {
                if (currentValue != null) {
                    valuePicker.findViewById(R.id.valueListElementTextSub).setVisibility(View.VISIBLE);
                    ((TextView) valuePicker.findViewById(R.id.valueListElementTextSub)).setText(currentValue);
                    ((TextView) valuePicker.findViewById(R.id.valueListElementTextSub)).setTextAppearance(getActivity(), R.style.myTextViewStyleSmallDark);
                } else
                if (isValuesLoading) {
                    valuePicker.findViewById(R.id.valueListElementTextSub).setVisibility(View.VISIBLE);
                    ((TextView) valuePicker.findViewById(R.id.valueListElementTextSub)).setText(getCustomString(R.string.MAP_LOAD_GEOOBJECTS));
                    ((TextView) valuePicker.findViewById(R.id.valueListElementTextSub)).setTextAppearance(getActivity(), R.style.myTextViewStyleSmallDark);
                } else {
                    valuePicker.findViewById(R.id.valueListElementTextSub).setVisibility(View.GONE);
                }
            }

            /**
             * Looks for cached values under the category id and the attribute name, or "KEYNAME"
             * for names. On a miss it walks the cached objects of the category, collects distinct
             * non-null values in first-seen order, sorts them and stores a non-empty result in the
             * category's index. An empty result is not cached and is computed again next time.
             * isValuesLoading is cleared even after an exception, which is printed.
             */
            synchronized private void initAttributeValues() {
                try {
                    currentAttributeValues = GeoDataHandler.getInstance().getSearchResultsById(currentCategory.getId(), isNameSearch ? "KEYNAME" : currentAttribute.getName());
                    if (currentAttributeValues == null) {
                        long start = System.currentTimeMillis();
                        currentAttributeValues = new ArrayList<String>();
                        for (GeoObject go : GeoDataHandler.getInstance().getSearchObjectById(currentCategory.getId())) {
                            String value = isNameSearch ? go.getName() : go.getObjectAttributeValue(currentAttribute);
                            if (value != null && !currentAttributeValues.contains(value)) {
                                currentAttributeValues.add(value);
                            }
                        }
                        Log.i("SEARCHDIALOG", "SEARCHRESULT: CALC RESULTS FOR CATEGORY: " + currentCategory.getName() + " RESULTS: " + currentAttributeValues.size() + " DURATION: " + (System.currentTimeMillis() - start));
                        if (currentAttributeValues.size() > 0) {
                            Collections.sort(currentAttributeValues);
                            HashMap<String, List<String>> index = GeoDataHandler.getInstance().getSearchResultIndex(currentCategory.getId());
                            // A category without an index gets a new map, which is then registered
                            // in the map returned by the no-argument getSearchResultIndex(), keyed
                            // by category id.
                            if (index == null) {
                                index = new HashMap<String, List<String>>();
                            }
                            index.put(isNameSearch ? "KEYNAME" : currentAttribute.getName(), currentAttributeValues);
                            GeoDataHandler.getInstance().getSearchResultIndex().put(currentCategory.getId(), index);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                isValuesLoading = false;
            }

            /**
             * Raw AsyncTask that loads the category's objects off the main thread. It uses the
             * search index entry when present, otherwise fetches the objects with getFiltered for
             * the current project and stores them, then computes the value list. onPostExecute
             * refreshes the value row on the main thread.
             */
            class GeoObjectLoaderTask extends AsyncTask {

                /**
                 * Captured at creation, so each pick starts a task for the category chosen at that
                 * moment.
                 */
                private GeoObjectCategory category;
                List<GeoObject> matchingObjects;

                public GeoObjectLoaderTask(GeoObjectCategory category) {
                    this.category = category;
                }

                @Override
                protected Object doInBackground(Object[] arg0) {
                    try {
                        long start = System.currentTimeMillis();
                        List myObjects = GeoDataHandler.getInstance().getSearchObjectById(category.getId());
                        if (myObjects == null) {
                            // The fetched list is stored in the search index under the category
                            // id, so later picks of this category skip the database query.
                            myObjects = DaoFactory.getInstance().createGeoObjectDao().getFiltered(null, GeoDataHandler.getInstance().getCurrentProjectId(), EntityHelper.entityToList(category.getId()), 0);
                            GeoDataHandler.getInstance().getSearchIndex().put(category.getId(), myObjects);
                        }
                        Log.i("SEARCHDIALOG", "SEARCHRESULT: CATEGORY FULL OBJECTS: " + myObjects.size() + " DURATION: " + (System.currentTimeMillis() - start));
                        initAttributeValues();
                    } catch (Exception e) {
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Object result) {
                    super.onPostExecute(result);

                    try {
                        // Errors while updating the row, for example after its views are gone, are
                        // printed instead of propagating.
                        setValueInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }


    /**
     * Warns that mandatory fields are missing. The highlighted left button calls
     * onMandatoryFieldsEdit and closes; the right button only closes.
     */
    public static class GeoObjectEditMandatoryWarningDialog extends MomentDialogFragment {


        private OnGeoEditMandatoryFieldsListener listener;


        public static GeoObjectEditMandatoryWarningDialog newInstance(OnGeoEditMandatoryFieldsListener listener){

            GeoObjectEditMandatoryWarningDialog dialog = new GeoObjectEditMandatoryWarningDialog();
            dialog.listener = listener;
            return dialog;

        }



        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            LinearLayout header, buttons, content;
            header = ViewHelpers.createAlternativeDialogHeader(getActivity(),getCustomString(R.string.STRUCT_MANDATORY_HEADER),R.drawable.ic_information_white_48dp);

            buttons = ViewHelpers.createDialogButtons(getActivity(),getCustomString(R.string.Menu_Werte), R.drawable.ic_play_circle_blue_48dp,getCustomString(R.string.Menu_Back),R.drawable.ic_arrow_left_bold_circle_blue_48dp);
            // selector_chosen and white text mark the left button as the main action.
            buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
            ((TextView) buttons.findViewById(R.id.DBTextLeft)).setTextColor(getResources().getColor(R.color.White));
            buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMandatoryFieldsEdit();
                    dismiss();
                }
            });
            buttons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            // The warning text is the whole content, shown as an info view with an alert icon.
            content = ViewHelpers.createInfoView(getActivity(),getCustomString(R.string.GEOOBJECT_MANDATORY_WARNING),R.drawable.bg_white,R.drawable.ic_alert_blue_48dp,false);

            return ViewHelpers.generateDialogLayout(getActivity(), header,buttons,content,!getShowsDialog());


        }



    }

    /**
     * Lists geo objects for picking, starting with ten rows and adding more as the scroll listener
     * delivers them. When hasSearch is set, it adds a filter field and a sort menu that work on a
     * private copy of the list. A tap reports the object and closes the dialog unless
     * setCloseOnPick(false) was called.
     */
    public static class GeoObjectPickerDialog extends MomentDialogFragment {
        private List<GeoObjectView> geoObjects;
        /**
         * Shallow copy of geoObjects made when search is on, so sorting and filtering never
         * reorder the caller's list.
         */
        private List<GeoObjectView> clonedList;
        private String headerText;
        private int headerIcon;
        private IOnGeoObjectPickedListener listener;
        private GeoObjectViewAdapter adapter;
        private boolean hasSearch;
        private IOnGeoObjectNewSearchListener newSearchListener;
        private boolean drawPosition;
        private Coordinate myPositionForDistance;
        private ObjectAttributeDesc searchAttribute;
        private TextView searchInfo;
        private EditText searchEdit;
        private long startDraw;
        private GeoObjectView parentObject;

        private boolean closeOnClick = true;

        public static GeoObjectPickerDialog newInstance(IOnGeoObjectPickedListener listener) {
            GeoObjectPickerDialog dialog = new GeoObjectPickerDialog();
            dialog.listener = listener;
            return dialog;
        }

        public void setItems(List<GeoObjectView> geoObjects) {
            this.geoObjects = geoObjects;
        }

        public void setHeaderText(String headerText) {
            this.headerText = headerText;
        }

        public void setHeaderIcon(int headerIcon) {
            this.headerIcon = headerIcon;
        }

        public void setHasSearch(boolean hasSearch) {
            this.hasSearch = hasSearch;
        }

        public void setDrawPosition(boolean drawPosition) {
            this.drawPosition = drawPosition;
        }

        public void setNewSearchListener(IOnGeoObjectNewSearchListener newSearchListener) {
            this.newSearchListener = newSearchListener;
        }

        public void setMyPositionForDistance(Coordinate myPositionForDistance) {
            this.myPositionForDistance = myPositionForDistance;
        }

        public void setSearchAttribute(ObjectAttributeDesc searchAttribute) {
            this.searchAttribute = searchAttribute;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Start time for the draw duration logged in onViewCreated.
            startDraw = System.currentTimeMillis();
            LinearLayout header, buttons, content;
            // The header falls back to CYDANIA_OBJECTINFO and the location icon, as in the search
            // dialog.
            header = ViewHelpers.createAlternativeDialogHeader(getActivity(), headerText == null ? getCustomString(R.string.CYDANIA_OBJECTINFO) : headerText, headerIcon == 0 ? R.drawable.ic_my_location_white : headerIcon);

            content = new LinearLayout(getActivity());
            content.setOrientation(android.widget.LinearLayout.VERTICAL);
            content.setGravity(Gravity.LEFT);
            content.setBackgroundResource(R.color.White);

            if (geoObjects != null && geoObjects.size() > 0) {
                LinearLayout searchLayout;

                if (hasSearch) {
                    // A shallow copy: the same GeoObjectView objects in a new list.
                    clonedList = new ArrayList<>();
                    for (GeoObjectView cloned : geoObjects) {
                        clonedList.add(cloned);
                    }
                    LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    searchLayout = (LinearLayout) inflater2.inflate(R.layout.edittextbox, container, false);
                    searchLayout.findViewById(R.id.LLEditTextBlockButton).setVisibility(View.GONE);
                    searchEdit = (EditText) searchLayout.findViewById(R.id.editTextSearch);
                    searchEdit.setHint(getCustomString(R.string.TFilter_Search) + "...");
                    searchEdit.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_blue_36dp, 0, 0, 0);
                    searchEdit.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {

                        }

                        @Override
                        public void afterTextChanged(Editable s) {

                            // Filtering always starts from the full list in its sorted order, not
                            // from the first page shown, so items not yet paged in can still match.
                            adapter.search(getList(), s.toString());
                            // The count label is updated on every change, although it stays
                            // hidden.
                            searchInfo.setText(getCustomString(R.string.LIST_COUNT) + ": " + adapter.getCount());
                            Log.i("LISTSEARCH", "RESULT ITEMS: " + adapter.getCount());
                        }
                    });
                    searchInfo = (TextView) searchLayout.findViewById(R.id.editTextLabel);
                    searchInfo.setVisibility(View.GONE);
                    // Starts with the full count; its visibility stays GONE.
                    searchInfo.setText(getCustomString(R.string.LIST_COUNT) + ": " + geoObjects.size());
                    searchLayout.findViewById(R.id.EditTextFilterButton).setVisibility(View.VISIBLE);
                    // The filter button opens the sort menu, the only way to reach setCompareMode.
                    searchLayout.findViewById(R.id.EditTextFilterButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSortMenu(v);
                        }
                    });
                    content.addView(searchLayout);
                }

                List<GeoObjectView> fullList = hasSearch ? clonedList : geoObjects;
                // paginationList is a separate copy of the full list, and firstPart is a view of
                // its first ten entries. For example, 25 objects start with 10 rows, and the
                // scroll listener supplies the other 15 from paginationList.
                List<GeoObjectView> paginationList = new ArrayList<>(fullList);
                // first page of 10 items, the rest is loaded while scrolling
                final List<GeoObjectView> firstPart = paginationList.subList(0, Math.min(paginationList.size(), 10));


                adapter = new GeoObjectViewAdapter(getActivity(), R.layout.geoobject_info, firstPart, false, null);
                adapter.setDrawPosition(drawPosition);
                adapter.setParentObjectView(parentObject);
                adapter.setTmpDesc(searchAttribute);
                ListView lv = new ListView(getActivity());
                lv.setBackgroundResource(R.drawable.selector_white);
                lv.setAdapter(adapter);
                // New pages are appended to the adapter as the scroll listener reports them.
                lv.setOnScrollListener(new PaginationScrollListener(paginationList, new PaginationListViewLoader() {
                    @Override
                    public void newLoadedItems(List<GeoObjectView> objectViews) {
                        adapter.addAll(objectViews);
                    }
                }));
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // adapter.getItem uses the adapter's current rows, so the picked object
                        // matches the tapped row even after filtering or sorting.
                        listener.onGeoObjectPicked(adapter.getItem(position));
                        if(closeOnClick) {
                            dismiss();
                        }
                    }
                });

                if (hasSearch) {
                    // Focus goes to the list, so the search field is not focused when the dialog
                    // opens.
                    lv.requestFocus();
                }

                content.addView(lv);
            } else {
                content.addView(ViewHelpers.createInfoView(getActivity(), getCustomString(R.string.OV_NODATA), R.color.White, R.drawable.ic_alert_blue_48dp, false));

            }
            // Without a new-search listener only a back button is shown. With one, the left button
            // calls onNewSearchClicked and closes.
            if (newSearchListener == null) {
                buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
                buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            } else {
                buttons = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.CYDANIA_SEARCH), R.drawable.ic_magnify_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
                buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        newSearchListener.onNewSearchClicked();
                        dismiss();
                    }
                });
                buttons.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                    }
                });
            }

            return ViewHelpers.generateDialogLayout(getActivity(), header, buttons, content, !getShowsDialog());
        }

        /**
         * Offers sorting by name, distance and resource type; the distance entry is added only
         * when a reference position was set. Action ids are the strings "0", "1" and "2".
         */
        private void showSortMenu(View v) {
            QuickActionBar bar = new QuickActionBar(getActivity());
            bar.setViewMode(1);
            final QuickAction name = new QuickAction(getActivity(), "0", R.drawable.ic_edit_object, getCustomString(R.string.MAP_OBJECT_NAME));
            name.setShowSeperator(false);
            bar.addQuickAction(name);
            if (myPositionForDistance != null) {
                final QuickAction distance = new QuickAction(getActivity(), "1", R.drawable.ic_view, getCustomString(R.string.OBJECT_DISTANCE));
                distance.setShowSeperator(false);
                bar.addQuickAction(distance);
            }
            final QuickAction resType = new QuickAction(getActivity(), "2", R.drawable.ic_node_point, getCustomString(R.string.RES_TYPE));
            resType.setShowSeperator(true);
            bar.addQuickAction(resType);

            bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
                @Override
                public void onQuickActionClicked(QuickActionWidget widget, int position) {
                    // action ids map to compare modes: name 0, distance 3, resource type 2
                    switch (widget.getQuickAction(position).getId()) {
                        case "0":
                            setCompareMode(0);
                            break;
                        case "1":
                            setCompareMode(3);
                            break;
                        case "2":
                            setCompareMode(2);
                            break;

                    }
                }
            });
            bar.show(v);
        }

        /**
         * Sets the compare mode on every object. For distance, each object's distance to
         * myPositionForDistance is computed first; an object whose computation fails has the error
         * printed and keeps its previous distance. searchEdit exists here, because the sort menu
         * can only be opened from the search field's filter button.
         */
        private void setCompareMode(int compareMode) {
            for (GeoObjectView oview : getList()) {
                oview.setCompareMode(compareMode);
                if (compareMode == 3) {
                    try {
                        oview.setDistance(oview.getDistanceFromPoint(myPositionForDistance));


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    adapter.setDrawDistance(true);
                } else {
                    adapter.setDrawDistance(false);
                }
            }
            // This sorts the dialog's own list: clonedList when search is on, otherwise the
            // caller's geoObjects list itself. The adapter got a separate copy in onCreateView, so
            // its rows are filled again from the sorted list with the current search.
            Collections.sort(getList());
            adapter.search(getList(), searchEdit.getText().toString());
        }

        /**
         * The list that sorting and searching work on: the private copy with search, the caller's
         * list without.
         */
        private List<GeoObjectView> getList() {
            return hasSearch ? clonedList : geoObjects;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // Logs the time from the start of onCreateView until the view exists.
            Log.i("DRAW", "GEOOBJECTPICKER DRAW: " + (System.currentTimeMillis() - startDraw) + " ms");
        }

        /**
         * With false, picking an object reports it but leaves the dialog open.
         */
        public void setCloseOnPick(boolean value) {
            this.closeOnClick = value;
        }

        /**
         * Passed to the adapter in onCreateView, so it must be set before the dialog's view is
         * created.
         */
        public void setParentObject(GeoObjectView mother) {
            this.parentObject = mother;
        }
    }

    /**
     * Shows one geo object with its attributes, position, measurements, creation data, device
     * records, address, parent, linked objects, documents, images and forms. Edit functions appear
     * only outside viewMode and, depending on the control, when the object is editable,
     * GEO_ALLOW_EDIT_OBJECTS allows it and a listener is set.
     */
    public static class GeoObjectDetailsDialog extends MomentDialogFragment {


        private GeoObjectView geoObjectView;
        private GeoObjectCategory geoObjectCategory;
        private IOnGeoObjectPickedListener listener;
        private Coordinate myPosition;
        /**
         * Editable antenna-height and depth rows, kept so the picker callbacks can replace their
         * value text.
         */
        private View aHLL, depthLL;
        /**
         * Set through setViewMode; true hides the camera button, the category change, the document
         * actions and the edit button.
         */
        private boolean viewMode;

        public static GeoObjectDetailsDialog newInstance(GeoObjectView geoObjectView, GeoObjectCategory geoObjectCategory) {
            GeoObjectDetailsDialog dialog = new GeoObjectDetailsDialog();
            dialog.geoObjectView = geoObjectView;
            dialog.geoObjectCategory = geoObjectCategory;
            return dialog;
        }

        public void setListener(IOnGeoObjectPickedListener listener) {
            this.listener = listener;
        }



        public void setMyPosition(Coordinate myPosition) {
            this.myPosition = myPosition;
        }



        /**
         * Builds the sheet from top to bottom, adding each section only when it has data. The
         * category is loaded from the DAO when none was passed to newInstance.
         */
        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        if(geoObjectCategory == null) {
            geoObjectCategory = DaoFactory.getInstance().createGeoObjectCategoryDao().getById(geoObjectView.getGeoObject().getCategory_id());
        }

        LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(),getCustomString(R.string.CYDANIA_OBJECTINFO), R.drawable.ic_information_white_48dp);

        // The navigation button exists only when the object has a current point. Its handler reads
        // the point again, builds a geo: URI with Y written before X, each with six decimals from
        // %f in Locale.ENGLISH, and hands it to whatever app handles ACTION_VIEW.
        if (geoObjectView.getCurrentGeoPoint() != null) {
            header.findViewById(R.id.DHLeftButton).setVisibility(View.VISIBLE);
            ((ImageView)header.findViewById(R.id.DHLeftButton)).setImageResource(R.drawable.ic_navigation_white_36dp);
            header.findViewById(R.id.DHLeftButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Coordinate coordinate = geoObjectView.getCurrentGeoPoint();
                    if (coordinate == null){
                        Toast.makeText(getContext(),"Point don`t have a coordinates", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String center = String.format(Locale.ENGLISH, "%f,%f", coordinate.Y, coordinate.X);
                    String url = String.format(Locale.ENGLISH, "geo:%s?q=@%s", center, center);
                    Intent    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getContext().startActivity(intent);
                }
            });
        }
        // The camera button needs an active category and is hidden in viewMode.
        if(!viewMode && geoObjectCategory != null && geoObjectCategory.isActive()){
            header.findViewById(R.id.DHRightButton).setVisibility(View.VISIBLE);
            ((ImageView)header.findViewById(R.id.DHRightButton)).setImageResource(R.drawable.ic_camera_white_36dp);
            header.findViewById(R.id.DHRightButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onGeoObjectShowImages();
                }
            });

        }

        ScrollView sv = new ScrollView(getActivity());

        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.TOP | Gravity.LEFT);
        content.setBackgroundResource(R.color.White);

        View objectView = inflater.inflate(R.layout.geoobject_info, container, false);

        GeoObjectViewAdapter.ViewHolder objectViewHolder = GeoObjectViewAdapter.getViewHolder(objectView);
        GeoObjectViewAdapter.renderGeoObjectInfo(objectViewHolder, geoObjectView, geoObjectCategory, getActivity(), null);
        // With GEO_CHANGE_CATEGORIES set, the type label becomes a button. The tap checks the
        // editable categories for the type of GeoDataHandler's current object, not of
        // geoObjectView, and offers the change only when more than one exists. The dialog is
        // dismissed before the host is told.
        if(!viewMode && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("GEO_CHANGE_CATEGORIES", false)) {

            objectViewHolder.objectType.setTextAppearance(getActivity(), R.style.myTextViewStyleBold);
            objectViewHolder.objectType.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_pencil_white_24dp, 0);
            objectViewHolder.objectType.setCompoundDrawablePadding(5);
            objectViewHolder.objectType.setBackgroundResource(R.drawable.buttons_main);
            objectViewHolder.objectType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<GeoObjectCategory> cats = GeoDataHandler.getInstance().getEditableGeoObjectCategoriesByType(GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getType(), getActivity());
                    if (cats.size() > 1) {
                        dismiss();
                        listener.onGeoObjectChangeCategory();
                    }
                }
            });

        }
        content.addView(objectView);

        //For GenericView
        if(geoObjectCategory != null && geoObjectCategory.hasGenericDescription()) {

            // The header is added only when the object has attributes, while the attribute block
            // is rendered in either case.
            if (!geoObjectView.getGeoObject().getAttributes().isEmpty())
                content.addView(ViewHelpers.getSimpleTextView(getActivity(), getCustomString(R.string.CYDANIA_ATTRIBUTE), R.style.myTextViewStyleMain));

            LinearLayout tmp = new LinearLayout(getActivity());
            tmp.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tmp.setOrientation(LinearLayout.VERTICAL);

            GenericViewHelper.renderAttributes(geoObjectCategory.getAttributeDescriptions(), geoObjectView.getGeoObject().getAttributes(), geoObjectCategory.getLayoutGroups(), tmp, getActivity(), inflater, R.layout.simpleobjectattribute_alt, null, 1);

            content.addView(tmp);
        }

        content.addView(ViewHelpers.getSimpleTextView(getActivity(), getCustomString(R.string.ADDRESS_POSITION), R.style.myTextViewStyleMain));

        // Only point objects show coordinates. Longitude and latitude rows appear when the current
        // project has no EPSG code; the GEO_X and GEO_Y rows appear when their text is non-empty,
        // and the Z row separately under the same rule.
        if(geoObjectView.getGeoObject().isPointType()) {
            CoordinateText coordinateText = geoObjectView.getPositionText(getActivity());
            if(coordinateText != null) {
                if (GeoDataHandler.getInstance().getCurrentProjectView() != null && GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_code() == null) {
                    content.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, getCustomString(R.string.LONGITUDE), coordinateText.longitude, 0));
                    content.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, getCustomString(R.string.LATITUDE), coordinateText.lat, 0));
                    if (!TextUtils.isEmpty(coordinateText.alt))
                        content.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, getCustomString(R.string.ALTITUDE), coordinateText.alt, 0));
                }
                if (!TextUtils.isEmpty(coordinateText.x)) {
                    content.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, getCustomString(R.string.GEO_X), coordinateText.x, 0));
                    content.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, getCustomString(R.string.GEO_Y), coordinateText.y, 0));
                }
                if (!TextUtils.isEmpty(coordinateText.z)) {
                    content.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, getCustomString(R.string.GEO_Z), coordinateText.z, 0));
                }
            }
        }

        if(!TextUtils.isEmpty(geoObjectView.getGeoObject().getRecordingMode())){
            content.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, ActMoment.getCustomString(getActivity(), R.string.CYDANIA_RECORDING_MODE), geoObjectView.getGeoObject().getRecordingMode(),-1));
        }

        UnitHelper.Unit currentUnit = UnitHelper.getCurrentSetUnit(getActivity());
        // Accuracy needs a value above 0, and antenna height and depth need a non-zero value.
        // Those two become tappable editors when the object is editable and
        // GEO_ALLOW_EDIT_OBJECTS, which defaults to true, allows it.
        if (geoObjectView.getGeoObject().getAccuracy() >0) {
            content.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, ActMoment.getCustomString(getActivity(), R.string.ACCURACY), geoObjectView.getAccuracyString(currentUnit, getActivity()), -1));
        }
        if(geoObjectView.getGeoObject().getAntenna_height() != 0) {
            if(geoObjectView.isEditable() && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("GEO_ALLOW_EDIT_OBJECTS", true)) {
                aHLL = ViewHelpers.createSimpleKeyValueEditableView(inflater, ActMoment.getCustomString(getActivity(), R.string.CYDANIA_ANTENNA_HEIGHT),
                        geoObjectView.getAntennaHeightString(currentUnit), getActivity());
                aHLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showAntennaHeightDialog();
                    }
                });
                content.addView(aHLL);
            } else {
                content.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, ActMoment.getCustomString(getActivity(), R.string.CYDANIA_ANTENNA_HEIGHT), geoObjectView.getAntennaHeightString(currentUnit), -1));
            }
        }

        if(geoObjectView.getGeoObject().getDepth() != 0) {
            if (geoObjectView.isEditable() && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("GEO_ALLOW_EDIT_OBJECTS", true)) {
                depthLL = ViewHelpers.createSimpleKeyValueEditableView(inflater, ActMoment.getCustomString(getActivity(), R.string.CYDANIA_DEPTH),
                        geoObjectView.getDepthString(currentUnit), getActivity());
                depthLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showDepthDialog();
                    }
                });
                content.addView(depthLL);
            } else {
                content.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, ActMoment.getCustomString(getActivity(), R.string.CYDANIA_DEPTH), geoObjectView.getDepthString(currentUnit), -1));
            }
        }

        // Object type 4 gets a length row and type 1 a size row; other types get neither.
        if(geoObjectView.getGeoObject().getType() == 4 ) {
            content.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, ActMoment.getCustomString(getActivity(), R.string.OBJECT_LENGTH), geoObjectView.getLength(getActivity()), -1));
        }
        else if(geoObjectView.getGeoObject().getType() == 1 ) {
            content.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, ActMoment.getCustomString(getActivity(), R.string.OBJECT_SIZE), geoObjectView.getSize(getActivity()), -1));
        }


        content.addView(ViewHelpers.getSimpleTextView(getActivity(), getCustomString(R.string.CYDANIA_CREATION_INFO), R.style.myTextViewStyleMain));

        // The no-argument SimpleDateFormat uses the default locale's short date-time pattern.
        SimpleDateFormat formatter = new SimpleDateFormat();

        if(geoObjectView.getGeoObject().getDate_created() != 0) {
            content.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, ActMoment.getCustomString(getActivity(), R.string.CYDANIA_CREATION_DATE), formatter.format(new Date(geoObjectView.getGeoObject().getDate_created())),-1));
        }
        // The modified row needs a modifier and a non-zero modified date, and is skipped when the
        // modified date equals a non-zero creation date. For example, created and modified both
        // 1000 shows only the creation row.
        if(geoObjectView.getGeoObject().getModifiedBy() != null && geoObjectView.getGeoObject().getDate_modified() != 0 &&
           (geoObjectView.getGeoObject().getDate_created() == 0 || geoObjectView.getGeoObject().getDate_created() != geoObjectView.getGeoObject().getDate_modified())){
            content.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, ActMoment.getCustomString(getActivity(), R.string.CYDANIA_MODIFIED_DATE), formatter.format(new Date(geoObjectView.getGeoObject().getDate_modified())),-1));
        }

        // Device records are rendered in this fixed order, one section for each type that has a
        // record with a device name.
        renderSensorInfo(AbstractSensorRecord.Type.Smartphone,inflater, content);
        renderSensorInfo(AbstractSensorRecord.Type.Locator,inflater, content);
        renderSensorInfo(AbstractSensorRecord.Type.Rover,inflater, content);
        renderSensorInfo(AbstractSensorRecord.Type.NMEA,inflater, content);
        renderSensorInfo(AbstractSensorRecord.Type.TPS,inflater, content);

        // initAddressView returns null when no address is found; neither the divider nor a view is
        // then added.
        if(geoObjectView.getGeoObject().getMain_address_oid() != null) {
            View addressView = initAddressView();
            if(addressView != null) {
                content.addView(ViewHelpers.createDividerLayout(getActivity(), 2));
                content.addView(addressView);
            }
        }


        if(geoObjectView.getGeoObject().getParent_oid() != null) {
            // The parent is rendered as a regular object row with a BELONGS_TO header, and only
            // when GeoDataHandler can resolve its id.
            if(GeoDataHandler.getInstance().getGeoObjectById(geoObjectView.getGeoObject().getParent_oid()) != null) {
                content.addView(ViewHelpers.createDividerLayout(getActivity(), 2));

                GeoObjectView tempGeo = GeoDataHandler.getInstance().getGeoObjectById(geoObjectView.getGeoObject().getParent_oid());
                View convertView = inflater.inflate(R.layout.geoobject_info, container, false);

                GeoObjectViewAdapter.renderGeoObjectInfo(GeoObjectViewAdapter.getViewHolder(convertView), tempGeo, GeoDataHandler.getInstance().getGeoObjectCategoryById(tempGeo.getGeoObject().getCategory_id()), getActivity(), null);

                convertView.findViewById(R.id.GeoObjectHeaderText).setVisibility(View.VISIBLE);
                ((TextView)convertView.findViewById(R.id.GeoObjectHeaderText)).setText(getCustomString(R.string.BELONGS_TO) + ":");
                content.addView(convertView);
            }
        }

        // Linked objects appear as one row with their count. Tapping it opens a
        // GeoObjectPickerDialog with the same children; picking one forwards it to this dialog's
        // listener and closes this dialog as well.
        List<GeoObjectView> children = GeoDataHandler.getInstance().getGeoObjectsForParentObject(geoObjectView.getObjectId());

        if(children != null && children.size() > 0){
            content.addView(ViewHelpers.createDividerLayout(getActivity(), 2));

            View children_view = ViewHelpers.createListLayout(getActivity(), getCustomString(R.string.GEOOBJECT_LINKED) + ": " + children.size(), null, R.drawable.ic_arrow_right_bold_circle_blue_36dp);
            children_view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    GeoObjectPickerDialog objectPickerDialog = GeoObjectPickerDialog.newInstance(new IOnGeoObjectPickedListener() {
                        @Override
                        public void onGeoObjectPicked(GeoObjectView objectView) {
                            if(listener != null)
                             listener.onGeoObjectPicked(objectView);

                            dismiss();
                        }

                        @Override
                        public void onGeoObjectShowImages() {
                        }

                        @Override
                        public void onGeoObjectShowForms() {

                        }

                        @Override
                        public void onGeoObjectEditData(GeoObjectView objectView) {

                        }

                        @Override
                        public void onGeoObjectChangeCategory() {

                        }

                        @Override
                        public void onGeoObjectTakePicture() {

                        }
                    });


                    // The child list is fetched again at tap time rather than reusing children.
                    objectPickerDialog.setItems(GeoDataHandler.getInstance().getGeoObjectsForParentObject(geoObjectView.getObjectId()));
                    objectPickerDialog.setParentObject(geoObjectView);
                    objectPickerDialog.setDrawPosition(true);
                    objectPickerDialog.setHeaderText(getCustomString(R.string.GEOOBJECT_LINKED));

                    ((ActMoment) getActivity()).showDialogFragment(objectPickerDialog, "linkedobjects", true);

                }
            });



            content.addView(children_view);
        }

        // Category documents appear only when the category has files; initDocumentsView relies on
        // this check.
        if(geoObjectCategory != null && geoObjectCategory.getFiles() != null && geoObjectCategory.getFiles().size()>0) {
            View documentView = inflater.inflate(R.layout.documents, container, false);
            documentView.setPadding(4, 4, 4, 4);

            initDocumentsView(documentView);

            content.addView(ViewHelpers.createDividerLayout(getActivity(), 2));

            content.addView(documentView);

        }

        // The images row calls onGeoObjectShowImages, the same callback as the camera button in
        // the header.
        if (geoObjectView.getPictures().size() > 0) {
            LinearLayout ll = ViewHelpers.createListLayout(getActivity(), getCustomString(R.string.CYDANIA_RECORDED_IMAGES) + " (" + String.valueOf(geoObjectView.getPictures().size()) + ")", null,  R.drawable.ic_camera_blue_36dp);
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onGeoObjectShowImages();
                }
            });

            content.addView(ViewHelpers.createDividerLayout(getActivity(), 2));

            content.addView(ll);
        }

        // Recorded forms are looked up for GeoDataHandler's current object rather than for
        // geoObjectView.
        List<?> formFeatureInfos = FormDataHandler.getInstance().getRecordedFormFeatureInfo(getContext(), GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getId());
        if(!formFeatureInfos.isEmpty())

        {
            LinearLayout ll = ViewHelpers.createListLayout(getActivity(), getCustomString(R.string.CYDANIA_RECORDED_FORMS) + " (" + formFeatureInfos.size() + ")", null, R.drawable.ic_clipboard_text_blue_36dp);
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onGeoObjectShowForms();

                }
            });
            content.addView(ViewHelpers.createDividerLayout(getActivity(), 2));
            content.addView(ll);
        }

        LinearLayout ll;

        // Only a back button appears in view mode, without a category, for a non-editable object,
        // when editing is switched off, or without a listener. Otherwise Edit calls
        // onGeoObjectEditData, and Back calls onGeoObjectCancel, before closing.
        if(viewMode || geoObjectCategory == null || !geoObjectView.isEditable() || !PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("GEO_ALLOW_EDIT_OBJECTS", true) || listener == null){
            ll = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
            ll.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });
        }
        else {
            ll = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Edit), R.drawable.ic_pencil_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
            ll.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onGeoObjectEditData(geoObjectView);
                    dismiss();
                }
            });

            ll.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onGeoObjectCancel();
                    dismiss();
                }
            });

        }

        sv.addView(content);

        return ViewHelpers.generateDialogLayout(getActivity(), header, ll, sv, !getShowsDialog());
    }

        /**
         * Edits the antenna height of the object shown. Input in the displayed unit is converted
         * to meters and set on the GeoObject held by geoObjectView; no other storage is touched
         * here. Unparsable text becomes 0, and there is no lower bound.
         */
        private void showAntennaHeightDialog () {
            PickerDialogHandler.PlusMinusPickerDialog antennaDialog = PickerDialogHandler.PlusMinusPickerDialog.newInstance(new PickerDialogHandler.OnTextPickedListener() {
                @Override
                public void onTextPicked(String text) {
                    float antennaHeight = ParserHelper.parseFloat(text, 0.0f);

                    // Check unit
                    if (UnitHelper.getCurrentSetUnit(getContext()) == UnitHelper.Unit.Imperial) {

                        antennaHeight = (float)UnitHelper.footToMeter(antennaHeight);
                    }

                    geoObjectView.getGeoObject().setAntenna_height(antennaHeight);

                    // Change text
                    UnitHelper.Unit currentUnit = UnitHelper.getCurrentSetUnit(getActivity());
                    TextView tvAntenna = (TextView) aHLL.findViewById(R.id.SimpleOAText);
                    tvAntenna.setText(geoObjectView.getAntennaHeightString(currentUnit));
                }
            });

            // The stored meters are converted for display and formatted with '.' as the decimal
            // separator.
            double currentAntenna = geoObjectView.getGeoObject().getAntenna_height();
            currentAntenna = UnitHelper.ensureUnits(currentAntenna, UnitHelper.getCurrentSetUnit(getContext()));

            DecimalFormat format = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
            antennaDialog.setNumComma(2);
            antennaDialog.setNumPickers(3);
            antennaDialog.setType(2);
            antennaDialog.setText(format.format(currentAntenna));

            antennaDialog.setHeaderText(getCustomString(R.string.CYDANIA_ANTENNA_HEIGHT) + " (" + UnitHelper.lengthUnit(UnitHelper.getCurrentSetUnit(getContext())) + ")");
            antennaDialog.setHeaderIcon(R.drawable.ic_myplace_enabled);
            antennaDialog.show(getFragmentManager(), "antennaDialog");
        }


        /**
         * Works like the antenna editor but for depth: unparsable text becomes -1, which is also
         * converted from feet when the unit is imperial.
         */
        private void showDepthDialog () {
            PickerDialogHandler.PlusMinusPickerDialog depthDialog = PickerDialogHandler.PlusMinusPickerDialog.newInstance(new PickerDialogHandler.OnTextPickedListener() {
                @Override
                public void onTextPicked(String text) {
                    float depth = ParserHelper.parseFloat(text, -1.0f);

                    // Check unit
                    if (UnitHelper.getCurrentSetUnit(getContext()) == UnitHelper.Unit.Imperial) {

                        depth = (float)UnitHelper.footToMeter(depth);
                    }

                    geoObjectView.getGeoObject().setDepth(depth);

                    // Change text
                    UnitHelper.Unit currentUnit = UnitHelper.getCurrentSetUnit(getActivity());
                    TextView tvDepth = (TextView) depthLL.findViewById(R.id.SimpleOAText);
                    tvDepth.setText(geoObjectView.getDepthString(currentUnit));
                }
            });

            depthDialog.setNumComma(2);
            depthDialog.setNumPickers(4);
            depthDialog.setType(2);
            // The start value is formatted with String.valueOf rather than a DecimalFormat, so 1.5
            // shows as "1.5".
            depthDialog.setText(String.valueOf((float) UnitHelper.ensureUnits(geoObjectView.getGeoObject().getDepth(), UnitHelper.getCurrentSetUnit(getContext()))));
            depthDialog.setHeaderText(getCustomString(R.string.CYDANIA_DEPTH) + " (" + UnitHelper.lengthUnit(UnitHelper.getCurrentSetUnit(getContext())) + ")");
            depthDialog.setHeaderIcon(R.drawable.ic_myplace_enabled);

            depthDialog.show(getFragmentManager(), "depthdialog");
        }



        /**
         * Renders one device record as a header followed by key-value rows. Nothing is shown
         * without a record or with an empty deviceName; deviceType and empty values are skipped.
         * Numeric keys are rounded by group: seven decimals for raw coordinates, one for rtkAge,
         * two for angles, signal, current and depth, none for frequency. A missing deviceName
         * makes getString throw a JSONException, which is printed, and the section is skipped.
         */
        private void renderSensorInfo (AbstractSensorRecord.Type deviceType, LayoutInflater inflater, LinearLayout target) {
            JSONObject record = geoObjectView.getDeviceRecordForType(deviceType);
            if (record != null) {
                try {
                    if (!TextUtils.isEmpty(record.getString("deviceName"))) {
                        target.addView(ViewHelpers.getSimpleTextView(getActivity(),
                                ExtendedSensorRecord.getInfoStringForType(deviceType, getActivity()),
                                R.style.myTextViewStyleMain));

                        Iterator<String> it = record.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            // String.valueOf turns any JSON value, including numbers and booleans,
                            // into text before the empty test.
                            String value = String.valueOf(record.get(key));
                            if (!(key.equals("deviceType")) && !TextUtils.isEmpty(value)) {
                                switch (key) {
                                    case "rawAltitude":
                                        String displayValue = roundDoubleToDisplay(Double.parseDouble(value), 3);
                                        target.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, ExtendedSensorRecord.getStringForKey(key, getActivity()), displayValue, 0));
                                        break;
                                    case "deviceHeightOffset":
                                    case "geoid":
                                    case "dx":
                                    case "dy":
                                    case "vrms":
                                    case "hrms":
                                    case "dz":
                                        break;
                                    case "rawLatitude":
                                    case "rawLongitude":
                                        displayValue = roundDoubleToDisplay(Double.parseDouble(value), 7);
                                        target.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, ExtendedSensorRecord.getStringForKey(key, getActivity()), displayValue, 0));
                                        continue;
                                    case "rtkAge":
                                        displayValue = roundDoubleToDisplay(Double.parseDouble(value), 1);
                                        target.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, ExtendedSensorRecord.getStringForKey(key, getActivity()), displayValue, 0));
                                        continue;
                                    case "angle":
                                    case "orientation":
                                    case "signalStrength_dB":
                                    case "current_mA":
                                        displayValue = roundDoubleToDisplay(Double.parseDouble(value), 2);
                                        target.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, ExtendedSensorRecord.getStringForKey(key, getActivity()), displayValue, 0));
                                        continue;
                                    case "depth_m":
                                        double depthMeter = Double.parseDouble(value);
                                        // Depth is converted into the displayed unit before
                                        // rounding.
                                        depthMeter = UnitHelper.ensureUnits(depthMeter, UnitHelper.getCurrentSetUnit(getActivity()));
                                        displayValue = roundDoubleToDisplay(depthMeter, 2);
                                        target.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, ExtendedSensorRecord.getStringForKey(key, getActivity()), displayValue, 0));
                                        continue;
                                    case "frequency_Hz":
                                        displayValue = roundDoubleToDisplay(Double.parseDouble(value), 0);
                                        target.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, ExtendedSensorRecord.getStringForKey(key, getActivity()), displayValue, 0));
                                        continue;
                                    default:
                                        target.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, ExtendedSensorRecord.getStringForKey(key, getActivity()), value, 0));
                                        continue;
                                }
                                // Keys that leave the switch via break are shown rounded to three decimals
                                target.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, ExtendedSensorRecord.getStringForKey(key, getActivity()), roundDoubleToDisplay(Double.parseDouble(value), 3), 0));
                            }
                        }
                    }
                } catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        }

        /**
         * BigDecimal.valueOf goes through Double.toString, so 2.675 is taken as written and rounds
         * HALF_UP to "2.68". toString keeps all scale digits: 3.1 with three decimals gives
         * "3.100", and 49.5 with none gives "50".
         */
        private String roundDoubleToDisplay(double value, int maxDecimals) {
            BigDecimal decimal = BigDecimal.valueOf(value);
            decimal = decimal.setScale(maxDecimals, RoundingMode.HALF_UP);
            return decimal.toString();
        }


        /**
         * Fills the category's document row with the count and the size in kb by integer division.
         * With files still to download, the button opens a download list that loads automatically
         * and refreshes this row when done. Without pending files the button, now an arrow, opens
         * all files with editing disabled. In viewMode the button is hidden.
         */
        public void initDocumentsView (View documentView) {
            documentView.setVisibility(View.VISIBLE);
            (documentView.findViewById(R.id.DocumentsLabelText)).setVisibility(View.VISIBLE);

            ((TextView) documentView.findViewById(R.id.ValueListDocsText1)).setText(String.valueOf(geoObjectCategory.getFiles().size()));

            ((TextView) documentView.findViewById(R.id.ValueListDocsText2)).setText(String.valueOf(FileDataHandler.getFileSizeBytes(geoObjectCategory.getFiles())/1024) + " kb");

            if (!viewMode && geoObjectCategory.getFilesToDownload(getActivity()).size() > 0) {
                documentView.findViewById(R.id.ValueDocsImageButton).setVisibility(View.VISIBLE);
                documentView.findViewById(R.id.ValueDocsImageButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FileDialogHandler.FileListDialog dialog = FileDialogHandler.FileListDialog.newInstance(getActivity(), geoObjectCategory.getFilesToDownload(getActivity()), null);
                        dialog.setDialogImage(R.drawable.ic_folder_multiple_white_48dp);
                        dialog.setDialogTitle(getCustomString(R.string.DOCUMENTS) + " (" + geoObjectCategory.getFilesToDownload(getActivity()).size() + ")");
                        dialog.setDisableEditFile(true);
                        dialog.setDMSMode();
                        dialog.setAutoLoad();
                        dialog.setDownloadListener(new FileDialogHandler.IFileDownloadListener() {
                            @Override
                            public void onFilesLoaded() {
                                View secondDocs = getView().findViewById(R.id.LLDocuments);
                                initDocumentsView(secondDocs);
                            }
                        });
                        ((ActMoment) getActivity()).showDialogFragment(dialog, "geoobjectfiles");
                    }
                });
            } else if (!viewMode) {
                ((ImageView) documentView.findViewById(R.id.ValueDocsImageButton)).setImageResource(R.drawable.ic_arrow_right_bold_circle_white_48dp);
                documentView.findViewById(R.id.ValueDocsImageButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FileDialogHandler.FileListDialog dialog = FileDialogHandler.FileListDialog.newInstance(getActivity(), geoObjectCategory.getFiles(), null);
                        dialog.setDialogImage(R.drawable.ic_folder_multiple_white_48dp);
                        dialog.setDialogTitle(getCustomString(R.string.DOCUMENTS) + " (" + geoObjectCategory.getFiles().size() + ")");
                        dialog.setDisableEditFile(true);
                        dialog.setDMSMode();
                        ((ActMoment) getActivity()).showDialogFragment(dialog, "geoobjectfiles");
                    }
                });
            } else {
                documentView.findViewById(R.id.ValueDocsImageButton).setVisibility(View.GONE);
            }
        }


        /**
         * Loads the object's main address from the DAO the first time and caches it on
         * geoObjectView, so repeated calls skip the query. Returns null when there is no address.
         */
        public View initAddressView () {
            if (geoObjectView.getGeoObject().getMain_address_oid() != null && geoObjectView.getAddress() == null) {
                geoObjectView.setAddress(DaoFactory.getInstance().createResourceAddressDao().getById(geoObjectView.getGeoObject().getMain_address_oid()));
            }
            ResourceAddress address = geoObjectView.getAddress();
            LinearLayout layoutAddress = null;
            if (address != null) { // Es ist eine Adresse ausgewählt
                layoutAddress = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.resourceaddress, null);
                ((TextView) layoutAddress.findViewById(R.id.addressText)).setText(address.getMainAdressString());

                // The position part of the address layout is hidden in this dialog.
                layoutAddress.findViewById(R.id.LLAddressPosition).setVisibility(View.GONE);
                if (address.hasAddressDetails()) { // Es sind Details vorhanden
                    // Door, floor and stair lines are each hidden together with their label when
                    // the value is null.
                    if (address.getDoor_number() != null) {
                        ((TextView) layoutAddress.findViewById(R.id.addressDoorText)).setText(address.getDoor_number());
                    } else {
                        layoutAddress.findViewById(R.id.addressDoorText).setVisibility(View.GONE);
                        layoutAddress.findViewById(R.id.addressDoorLabel).setVisibility(View.GONE);
                    }
                    if (address.getFloor() != null) {
                        ((TextView) layoutAddress.findViewById(R.id.addressFloorText)).setText(address.getFloor());
                    } else {
                        layoutAddress.findViewById(R.id.addressFloorText).setVisibility(View.GONE);
                        layoutAddress.findViewById(R.id.addressFloorLabel).setVisibility(View.GONE);
                    }
                    if (address.getStair_case() != null) {
                        ((TextView) layoutAddress.findViewById(R.id.addressStairText)).setText(address.getStair_case());
                    } else {
                        layoutAddress.findViewById(R.id.addressStairText).setVisibility(View.GONE);
                        layoutAddress.findViewById(R.id.addressStairLabel).setVisibility(View.GONE);
                    }
                } else {
                    layoutAddress.findViewById(R.id.LLAddressDetails).setVisibility(View.GONE);
                }
            }
            return layoutAddress;
        }

        public boolean isViewMode() {
            return viewMode;
        }

        public void setViewMode(boolean viewMode) {
            this.viewMode = viewMode;
        }
    }



    /**
     * Confirms removing one point from an object. Linked children that contain the same point are
     * listed with a pre-checked box, and its state is sent along as deleteObjectIfPoint.
     */
    public static class GeoObjectDeletePointDialog extends MomentDialogFragment {
        private GeoObjectView geoObjectView;
        private Coordinate currentPoint;
        private IOnGeoObjectDeletePointListener listener;
        private CheckBox deleteCheck;

        public static GeoObjectDeletePointDialog newInstance (GeoObjectView geoObjectView, Coordinate currentPoint, IOnGeoObjectDeletePointListener listener) {
            GeoObjectDeletePointDialog dialog = new GeoObjectDeletePointDialog();
            dialog.geoObjectView = geoObjectView;
            dialog.currentPoint = currentPoint;
            dialog.listener = listener;
            return dialog;
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.CYDANIA_DELETEPOINT) + "?", R.drawable.ic_close_circle_white_48dp);
            LinearLayout actionLayout = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Clear), R.drawable.ic_close_circle_blue_48dp, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp);
            actionLayout.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // deleteCheck is null when no child was listed, which sends false.
                    listener.onDeletePointFromGeoObject(geoObjectView, currentPoint, deleteCheck != null && deleteCheck.isChecked());
                    dismiss();
                }
            });
            actionLayout.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            LinearLayout containerLayout = new LinearLayout(getActivity());
            containerLayout.setOrientation(LinearLayout.VERTICAL);
            containerLayout.setGravity(Gravity.LEFT);

            View mainView = inflater.inflate(R.layout.geoobject_info, container, false);
            GeoObjectViewAdapter.renderGeoObjectInfo(GeoObjectViewAdapter.getViewHolder(mainView), geoObjectView, GeoDataHandler.getInstance().getGeoObjectCategoryById(geoObjectView.getGeoObject().getCategory_id()), getActivity(), null);
            containerLayout.addView(mainView);

            List<GeoObjectView> children = GeoDataHandler.getInstance().getGeoObjectsForParentObject(geoObjectView.getObjectId());
            if (children != null && children.size() > 0) {
                // deleteCheck is reassigned for each matching child, so the value reported is the
                // state of the last box added.
                for (GeoObjectView child : children) {
                    if (child.hitsPoint(currentPoint)) {
                        View childView = inflater.inflate(R.layout.geoobject_info, container, false);
                        GeoObjectViewAdapter.ViewHolder holder = GeoObjectViewAdapter.getViewHolder(childView);
                        childView.findViewById(R.id.GeoObjectHeaderText).setVisibility(View.VISIBLE);
                        ((TextView) childView.findViewById(R.id.GeoObjectHeaderText)).setText(getCustomString(R.string.GEOOBJECT_DELETE_LINKED) + ": 1");
                        GeoObjectViewAdapter.renderGeoObjectInfo(holder, child, GeoDataHandler.getInstance().getGeoObjectCategoryById(child.getGeoObject().getCategory_id()), getActivity(), null);

                        deleteCheck = (CheckBox) childView.findViewById(R.id.GeoObjectCheckBox);
                        deleteCheck.setChecked(true);
                        deleteCheck.setVisibility(View.VISIBLE);

                        containerLayout.addView(childView);
                    }
                }
            }

            return ViewHelpers.generateDialogLayout(getActivity(), header, actionLayout, containerLayout, false);
        }
    }


	/**
	 * Confirms deleting an object. It may list the parent the object's point belongs to, and the
	 * first of the objects linked to it together with their count, each with a pre-checked box.
	 * The flag sent on confirm comes from the last box created.
	 */
	public static class GeoObjectDeleteDialog extends MomentDialogFragment {

		// Listener
		private IOnGeoObjectDeleteListener listener;

		// Data
		private GeoObjectView geoObjectView;

		// UI
		private CheckBox deleteCheck;
		/**
		 * Used as the header text; only setTitle assigns it.
		 */
		private String title;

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
				// Only an editable non-point parent is offered. Its points are read from JSON
				// first when not yet initialised, because the hit test needs them.
				if(parent != null && parent.isEditableNonPoint()) {
					if(!parent.isInit())
						parent.initPointsFromJson();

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
				// Only the first related object is rendered; the header shows how many there are.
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
					// The field is named through GeoObjectDeleteDialog.this, because a local View
					// variable in onCreateView is also called geoObjectView.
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

	/**
	 * In visibility mode show default types adds a group with Point, Line and Polygon.
	 */
	public static class GeoObjectCategoryPickerDialog extends MomentDialogFragment {

		private static final int MIN_SEARCH_COUNT = 10;

		// Listener
		private IOnGeoObjectCategoryPickedListener listener;
		/**
		 * Set only by the visibility-mode factory; the pick-mode factory sets listener instead.
		 */
		private IOnGeoObjectCategoryVisiblityListener visiblityListener;

		// Data
		private List<GeoObjectCategory> geoObjectCategories;
		/**
		 * The groups currently shown, rebuilt by the show-others toggle.
		 */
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

		/**
		 * Pick mode: a tap on a category reports it through listener and closes the dialog, and a
		 * group of recently used categories is added to the list.
		 */
		public static GeoObjectCategoryPickerDialog newInstance(IOnGeoObjectCategoryPickedListener listener) {
			GeoObjectCategoryPickerDialog dialog = new GeoObjectCategoryPickerDialog();
			dialog.listener = listener;
			dialog.showDefaultTypes = false;
			return dialog;
		}

		/**
		 * Visibility mode: group and child actions arrive through the adapter's action listener
		 * and are forwarded to visiblityListener. A synthetic Point, Line and Polygon group is put
		 * first, and the optional header buttons switch to other lists.
		 */
		public static GeoObjectCategoryPickerDialog newInstance(boolean hasFeatureClassesButton, boolean hasBasemapButton, boolean hasMapServiceButton, IOnGeoObjectCategoryVisiblityListener listener) {
			GeoObjectCategoryPickerDialog dialog = new GeoObjectCategoryPickerDialog();
			dialog.visiblityListener = listener;
			dialog.isVisibilityMode = true;
			dialog.hasFeatureClassesButton = hasFeatureClassesButton;
			dialog.hasBasemapButton = hasBasemapButton;
			dialog.hasMapServiceButton = hasMapServiceButton;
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
			String headText = (headerText == null) ?
					getCustomString(R.string.CYDANIA_CATEGORY) :
					headerText;
			int headIcon = (headerIcon == 0) ?
					R.drawable.ic_my_location_white :
					headerIcon;
			LinearLayout llHead = ViewHelpers.createAlternativeDialogHeader(getActivity(), headText, headIcon);
			LinearLayout llBody = new LinearLayout(getActivity());
			llBody.setOrientation(LinearLayout.VERTICAL);
			llBody.setGravity(Gravity.LEFT);
			llBody.setBackgroundResource(R.color.White);
			// The empty view appears only when both lists are empty; vector-tile categories alone
			// still build the list, with an empty main list.
			if((geoObjectCategories == null || geoObjectCategories.size() <= 0)
					&& (vectorTilesCategories == null || vectorTilesCategories.size() <= 0)) {
				// No entries
				llBody.addView(ViewHelpers.createInfoView(getActivity(), getCustomString(R.string.OV_NODATA), R.color.White, R.drawable.ic_alert_blue_48dp, false));
			} else {
				// From here on geoObjectCategories is non-null, which the search view and
				// isCategoryAvailable rely on.
				if (geoObjectCategories == null) geoObjectCategories = new ArrayList<>();
				// ---------------
				// Option to also show the other project categories
				// Only in SYNF/DSP project with a current inspection
				if(isVisibilityMode && GeoDataHandler.getInstance().isSynfraorDSPProject() && GeoDataHandler.getInstance().getCurrentInspection() != null) {

					// The show-others switch changes GeoDataHandler's flag, reloads all categories
					// from it, rebuilds and expands the groups, and tells the host to redraw.
					View viewSettings =  inflater.inflate(R.layout.value_list_item, null,false);
					GeoSettingsDialog.SettingsObject showOthers = new GeoSettingsDialog.SettingsObject(viewSettings,getActivity());
					showOthers.leftImage.setImageResource(R.drawable.ic_map_blue_36dp);
					showOthers.mainText.setText(getCustomString(R.string.CYDANIA_SHOW_OTHERS));

					final boolean checkShowOthers = GeoDataHandler.getInstance().isIncludeProjectCategories();
					showOthers.subText.setVisibility(View.GONE);
					showOthers.checkBox.setVisibility(View.VISIBLE);
					showOthers.checkBox.setChecked(checkShowOthers);
					showOthers.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

							GeoDataHandler.getInstance().setIncludeProjectCategories(isChecked);

							// Reload categories
							geoObjectCategories = GeoDataHandler.getInstance().getGeoObjectCategories();
							// The new groups are handed to the existing adapter rather than to a
							// new one.
							geoObjectCategoryGroups = initCategoryGroups(getList(), 4, true);
							expandableGeoCategoryAdapter.setGroups(geoObjectCategoryGroups);
							for (int i = 0; i < geoObjectCategoryGroups.size(); i++) {
								expandableListView.expandGroup(i);
							}
							expandableGeoCategoryAdapter.notifyDataSetChanged();
							visiblityListener.onGeoObjectCategoryVisibilityChanged();
						}
					});
					llBody.addView(viewSettings);
				}

				// Order matters here: the search view reads the category count, and the
				// ExpandableListView must exist before initListView sets its adapter.
				drawSearchView(llBody);
				geoObjectCategoryGroups = initCategoryGroups(getList(), 4, true);
				expandableListView = new ExpandableListView(getActivity());
				initListView(geoObjectCategoryGroups);

				llBody.addView(expandableListView);

				expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent, View v, final int groupPosition, final int childPosition, long id) {
						// The picked category comes from the adapter, so it reflects the grouping
						// of the current search result.
						listener.onGeoObjectCategoryPicked(expandableGeoCategoryAdapter.getChild(groupPosition, childPosition));
						dismiss();
						return false;
					}
				});
			}

			// The back button reports a cancel only in pick mode, where listener is set.
			LinearLayout llFoot = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_48dp, null, -1);
			llFoot.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(listener != null) {
						listener.onGeoObjectCategoryPickerCanceled();
					}
					dismiss();
				}
			});
			return ViewHelpers.generateDialogLayout(getActivity(), llHead, llFoot, llBody,
					! getShowsDialog());
		}

		/**
		 * Creates a fresh adapter for the given groups and attaches it. The search field calls
		 * this on every change, so each keystroke replaces the adapter. In visibility mode the
		 * adapter gets the action listener, and all groups start expanded.
		 */
		protected void initListView(List<GeoObjectCategoryGroup> modulerCategories) {
			expandableGeoCategoryAdapter = new ExpandableGeoCategoryAdapter(modulerCategories, getActivity());
			// setHideCategoryCount receives true in pick mode and false in visibility mode.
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
						// After a child toggle, the group's own visibility is recomputed from its
						// children before the list redraws.
						expandableGeoCategoryAdapter.getGroup(groupPosition).updateGroupVisibility();
						expandableGeoCategoryAdapter.notifyDataSetChanged();
					}

					@Override
					public void onChildListButtonClicked(int groupPosition, int childPosition) {
						// The child's button asks the host to draw the images of that category.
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
			for(int i = 0; i < modulerCategories.size(); i++) {
				expandableListView.expandGroup(i);
			}
		}


		// modus 4 groups by module name, modus 2 by geo object type
		private List<GeoObjectCategoryGroup> initCategoryGroups(List<GeoObjectCategory> items, int modus, boolean showGlobalTypes) {
			// Groups the categories in one pass: each category goes into the first existing group
			// with a matching name, or else opens a new one, and an empty module name counts as
			// RESOURCEGROUPOTHERS. For example, modules A, empty and A give group A with two
			// entries and the others group with one. Later groups are prepended with add(0), so
			// the final order is default, recent, vector tiles, then the sorted groups.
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
				GeoObjectCategoryGroup tilesGroup = new GeoObjectCategoryGroup("Vector tiles");
				for (GeoObjectCategory category : vectorTilesCategories) {
					tilesGroup.addCategory(category);
				}
				groups.add(0, tilesGroup);
			}

			if(!isVisibilityMode && groups.size() > 0) {
				// In pick mode, up to 3 distinct categories are taken from the objects returned by
				// getLatestCreatedObject, limited to 50. Only categories also present in
				// geoObjectCategories are kept.
				List<GeoObject> geoObjects = DaoFactory.getInstance().createGeoObjectDao().getLatestCreatedObject(GeoDataHandler.getInstance().getCurrentProjectId(), ResourceDataHandler.getInstance().getParkey(),50);
				if(geoObjects != null) {
					// Add to group
					GeoObjectCategoryGroup lastGroup = new GeoObjectCategoryGroup(getString(R.string.OVFORMS_SORTCREATION));
					for(GeoObject object : geoObjects) {
						GeoObjectCategory category = GeoDataHandler.getInstance().getGeoObjectCategoryFromAllById(object.getCategory_id());
						if(category != null) {
							if(isCategoryAvailable(category)) {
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

			// Group visibility is derived after all groups, including the synthetic ones, are in
			// place.
			setGroupVisibility(groups);


			return groups;
		}

		/**
		 * Builds the synthetic group of three categories named Point, Line and Polygon, which have
		 * no ids. Each one is visible as the map draw settings say.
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
		 * Compares by id, so a category counts as available when any entry in geoObjectCategories
		 * has an equal id.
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
		 * A group is visible only if every category in it is client-visible. One hidden category
		 * makes the whole group hidden, and an empty group stays visible.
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

		private void setCompareMode(int modus, boolean reload) {
			for(GeoObjectCategory gc : getList()) {
				gc.setCompareMode(modus);
			}
			Collections.sort(getList());
			// Reload
			if(reload) {
				geoObjectCategoryGroups = initCategoryGroups(getList(), modus, false);
				expandableGeoCategoryAdapter.setGroups(geoObjectCategoryGroups);
				for (int i = 0; i < geoObjectCategoryGroups.size(); i++) {
					expandableListView.expandGroup(i);
				}
				expandableGeoCategoryAdapter.notifyDataSetChanged();
			}
		}

        /**
         * Adds the filter field, its collapse toggle and the optional list-switch buttons above
         * the category list. Typing rebuilds the groups from a name search, and clearing the field
         * rebuilds them from the full list.
         */
        private void drawSearchView(LinearLayout list) {
            LayoutInflater linflater;
            linflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout searchView = (LinearLayout) linflater.inflate(
                    R.layout.edittextbox, list, false);

            // Hide button block
            searchView.findViewById(R.id.LLEditTextBlockButton).setVisibility(View.GONE);
            // Get and show text input
            EditText textInput = (EditText) searchView.findViewById(R.id.editTextSearch);
            textInput.setHint(getCustomString(R.string.TFilter_Search) + "...");
            textInput.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_magnify_blue_36dp, 0, 0, 0);
            textInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start,
                                              int count, int after) {
                    // Nothing to do here
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before,
                                          int count) {
                    // Nothing to do here
                }

                @Override
                public void afterTextChanged(Editable e) {
                    if (e.length() == 0) {
                        initListView(initCategoryGroups(getList(), 4, true));
                    } else {
                        List<GeoObjectCategory> searchResult = search(e.toString());
                        initListView(initCategoryGroups(searchResult, 4, true));

                        // The count label is updated but remains hidden.
                        searchInfo.setText(getCustomString(R.string.LIST_COUNT) + ": " + expandableListView.getCount());
                        Log.i("LISTSEARCH", "RESULT ITEMS: " + expandableListView.getCount());
                    }
                }
            });
            // Get and style label text view
            searchInfo = (TextView) searchView.findViewById(R.id.editTextLabel);
            searchInfo.setVisibility(View.GONE);
            searchInfo.setText(getCustomString(R.string.LIST_COUNT) + ": " + geoObjectCategories.size());

            searchView.findViewById(R.id.EditTextFilterButton).setVisibility(View.GONE);
            if (geoObjectCategories != null && geoObjectCategories.size() > 0) {
                searchView.findViewById(R.id.EditTextCollapseButton).setVisibility(View.VISIBLE);
                // The collapse toggle flips isExpanded, swaps its arrow icon and applies the new
                // state to every group.
                searchView.findViewById(R.id.EditTextCollapseButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        isExpanded = !isExpanded;
                        ((ImageView)view).setImageResource(isExpanded ? R.drawable.up_white : R.drawable.down_white);
                        setGroupExpande(isExpanded);
                    }
                });
            } else {
                searchView.findViewById(R.id.EditTextCollapseButton).setVisibility(View.GONE);
            }

            if (hasMapServiceButton) {
                searchView.findViewById(R.id.btnShowMapServicesCategories).setVisibility(View.VISIBLE);
                searchView.findViewById(R.id.btnShowMapServicesCategories).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each list-switch button closes this dialog before the host opens the
                        // other list.
                        GeoObjectCategoryPickerDialog.this.dismiss();
                        visiblityListener.showMapServiceList();
                    }
                });
            }

            if (hasFeatureClassesButton) {
                searchView.findViewById(R.id.btnFeatureClassesCategories).setVisibility(View.VISIBLE);
                searchView.findViewById(R.id.btnFeatureClassesCategories).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GeoObjectCategoryPickerDialog.this.dismiss();
                        visiblityListener.showFeatureClassesList();
                    }
                });
            }

            if (hasBasemapButton) {
                searchView.findViewById(R.id.btnBasemapCategories).setVisibility(View.VISIBLE);
                searchView.findViewById(R.id.btnBasemapCategories).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        GeoObjectCategoryPickerDialog.this.dismiss();
                        visiblityListener.showBasemapList();
                    }
                });
            }

            list.addView(searchView);
        }

        /**
         * Case-insensitive substring match on the category name, using toUpperCase in the default
         * locale; for example, "pipe" matches "Water Pipe". Entries that are equal are added only
         * once.
         */
        public List<GeoObjectCategory> search(String input) {
            List<GeoObjectCategory> result = new ArrayList<>();

            for(GeoObjectCategory category : geoObjectCategories) {
                if(category.getName().toUpperCase().contains(input.toUpperCase())) {
                    if(!result.contains(category)) {
                        result.add(category);
                    }
                }

            }
            return result;
        }

        /**
         * Expands or collapses every group of the current adapter.
         */
        private void setGroupExpande(boolean isExpanded) {
            for (int i = 0; i < expandableGeoCategoryAdapter.getGroupCount(); i++) {
                if (isExpanded) {
                    expandableListView.expandGroup(i);
                } else {
                    expandableListView.collapseGroup(i);
                }
            }
        }
	}


    /**
     * Edits a coordinate in the current project's coordinate system. The incoming coordinate is
     * transformed with the project's EPSG code string. Each axis is shown as an integer picker, a
     * two-digit fraction picker and a sign toggle. Every change is transformed back and sent to
     * the host, and confirm sends the result once more as a save.
     */
    public static class GeoEditCoordinatesDialog extends MomentDialogFragment {

        private OnGeoEditCoordinateListener listener;
        private Coordinate coordinate;
        private ViewHolder holder;
        /**
         * The pickers hold absolute values, so the signs live in these flags.
         */
        private boolean minusX;
        private boolean minusY;
        /**
         * The coordinate being edited in the project's system; the picker handlers write getX and
         * getY back into it.
         */
        private Coordinate transformed;

        /**
         * Holds the two pickers of each axis, the two sign buttons and the two unit labels from
         * geo_xy.
         */
        private class ViewHolder {
            android.widget.NumberPicker x1;
            android.widget.NumberPicker x2;
            android.widget.NumberPicker y1;
            android.widget.NumberPicker y2;
            ImageView plusMinusXButton;
            ImageView plusMinusYButton;
            View label1;
            View label2;

            ViewHolder(View v) {
                x1 = (android.widget.NumberPicker) v
                        .findViewById(R.id.NumPickerX1);
                x2 = (android.widget.NumberPicker) v
                        .findViewById(R.id.NumPickerX2);
                y1 = (android.widget.NumberPicker) v
                        .findViewById(R.id.NumPickerY1);
                y2 = (android.widget.NumberPicker) v
                        .findViewById(R.id.NumPickerY2);
                plusMinusXButton = (ImageView) v
                        .findViewById(R.id.PlusMinusXButton);
                plusMinusYButton = (ImageView) v
                        .findViewById(R.id.PlusMinusYButton);
                label1 = v.findViewById(R.id.geo_xy_rightlabel1);
                label2 = v.findViewById(R.id.geo_xy_rightlabel2);
            }
        }

        public static GeoEditCoordinatesDialog newInstance(Coordinate coordinate, OnGeoEditCoordinateListener listener) {
            GeoEditCoordinatesDialog dialog = new GeoEditCoordinatesDialog();
            dialog.coordinate = coordinate;
            dialog.listener = listener;
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.GEO_EDIT_COORDINATES), R.drawable.ic_numeric_white_36dp);

            ScrollView sv = new ScrollView(getActivity());
            View geoxyView = inflater
                    .inflate(R.layout.geo_xy, container, false);
            holder = new ViewHolder(geoxyView);
            // The unit labels are hidden here, unlike in GeoConstructionXYDialog, which fills
            // them.
            holder.label1.setVisibility(View.GONE);
            holder.label2.setVisibility(View.GONE);

            Log.i("XY EDIT", " X: " + coordinate.X + " Y: " + coordinate.Y);
            try {
                // The arguments are passed in the order Y, X, Z. When the transformation fails,
                // transformed refers to the caller's own Coordinate, so later edits change that
                // object in place.
                transformed = Projection.Transformation(GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_CodeString(), coordinate.Y, coordinate.X, coordinate.Z);
                Log.i("XY EDIT", "TRANSFORMED X: " + transformed.X + " Y: " + transformed.Y);
            } catch (PJException e) {
                e.printStackTrace();
                transformed = coordinate;
            }

            // The signs are taken from the transformed values before the pickers receive the
            // absolute parts.
            minusX = transformed.X < 0;
            minusY = transformed.Y < 0;
            holder.plusMinusXButton
                    .setImageResource(minusX ? R.drawable.ic_remove_circle_white_24dp : R.drawable.ic_plus_circle_white_24dp);
            holder.plusMinusYButton
                    .setImageResource(minusY ? R.drawable.ic_remove_circle_white_24dp : R.drawable.ic_plus_circle_white_24dp);
            holder.plusMinusXButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    minusX = !minusX;
                    holder.plusMinusXButton
                            .setImageResource(minusX ? R.drawable.ic_remove_circle_white_24dp : R.drawable.ic_plus_circle_white_24dp);
                    // The sign change takes effect by reading the pickers again with the new flag.
                    transformed.X = (getX());
                    sendPositionUpdate();
                }
            });
            holder.plusMinusYButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    minusY = !minusY;
                    holder.plusMinusYButton
                            .setImageResource(minusY ? R.drawable.ic_remove_circle_white_24dp : R.drawable.ic_plus_circle_white_24dp);
                    transformed.Y = (getY());
                    sendPositionUpdate();
                }
            });

            // Each picker change rebuilds its axis from the two pickers and sends an update.
            initNumberPicker(holder.x1, holder.x2, transformed.X,
                    new android.widget.NumberPicker.OnValueChangeListener() {
                        public void onValueChange(android.widget.NumberPicker picker,
                                                  int oldVal, int newVal) {
                            transformed.X = (getX());
                            sendPositionUpdate();
                        }
                    });

            initNumberPicker(holder.y1, holder.y2, transformed.Y,
                    new android.widget.NumberPicker.OnValueChangeListener() {
                        public void onValueChange(android.widget.NumberPicker picker,
                                                  int oldVal, int newVal) {
                            transformed.Y = (getY());
                            sendPositionUpdate();
                        }
                    });

            sv.addView(geoxyView);

            LinearLayout footer = ViewHelpers.createDialogButtons(getActivity(),
                    getCustomString(R.string.Menu_Fertig),
                    R.drawable.ic_check_circle_white_36dp,
                    getCustomString(R.string.Menu_Back),
                    R.drawable.ic_arrow_left_bold_circle_blue_36dp
            );
            footer.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
            footer.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        // The save converts back once more. If that fails nothing is sent, but the
                        // dialog still closes.
                        Coordinate transform = Projection.latLongFromProj(GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_CodeString(), transformed);
                        Log.i("XY EDIT", "SEND UPDATE X: " + transform.X + " Y: " + transform.Y);
                        listener.onGeoEditCoordinateSave(transform);
                    } catch (PJException e) {
                        e.printStackTrace();
                    }
                    dismiss();
                }
            });
            footer.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            return ViewHelpers.generateDialogLayout(getActivity(), header, footer, sv, !this.getShowsDialog());
        }

        /**
         * Recombines integer part, hundredths and sign; for example, 523417 and 39 give 523417.39
         * with minusX false and -523417.39 with minusX true.
         */
        private double getX() {
            int xLeft = holder.x1.getValue();
            int xRight = holder.x2.getValue();
            return (xLeft + ((double) xRight / 100)) * (minusX ? -1 : 1);
        }

        private double getY() {
            int yLeft = holder.y1.getValue();
            int yRight = holder.y2.getValue();
            return (yLeft + ((double) yRight / 100)) * (minusY ? -1 : 1);
        }

        /**
         * Transforms the edited value back with the project's EPSG code and reports it as a
         * change; a failing transformation is printed and nothing is sent.
         */
        private void sendPositionUpdate() {
            try {
                Coordinate transform = Projection.latLongFromProj(GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_CodeString(), transformed);
                Log.i("XY EDIT", "SEND UPDATE X: " + transform.X + " Y: " + transform.Y);
                listener.onGeoEditCoordinateChanged(transform);
            } catch (PJException e) {
                e.printStackTrace();
            }
        }

        /**
         * Splits a value into an integer part, 0 to 10,000,000, and hundredths, 0 to 99, both
         * without sign; for example, -12.34 gives 12 and 34. Digits beyond the second decimal are
         * rounded away, so the value sent back can differ from the original from the third decimal
         * on.
         */
        private void initNumberPicker(
                android.widget.NumberPicker numberPickerLeft,
                android.widget.NumberPicker numberPickerRight, Double value,
                android.widget.NumberPicker.OnValueChangeListener listener) {
            numberPickerLeft.setMinValue(0);
            numberPickerLeft.setMaxValue(10000000);
            numberPickerLeft.setValue((int) Math.abs(value));
            numberPickerLeft.setOnValueChangedListener(listener);
            numberPickerRight.setMinValue(0);
            numberPickerRight.setMaxValue(99);
            numberPickerRight
                    .setValue((int) Math
                            .round(Math
                                    .abs((value - ((int) value.doubleValue())) * 100)));
            numberPickerRight.setOnValueChangedListener(listener);
        }
    }

    /**
     * Edits an x/y pair in the displayed length unit, each axis up to 500.99 in magnitude, with a
     * sign toggle. Every picker change, sign toggle and the confirm button report the current
     * values; the back button only closes, without a further report.
     */
    public static class GeoConstructionXYDialog extends MomentDialogFragment {

        private OnGeoConstructionXYListener listener;
        private double x;
        private double y;
        private boolean minusX;
        private boolean minusY;

        public static GeoConstructionXYDialog newInstance(double x, double y, OnGeoConstructionXYListener listener) {
            GeoConstructionXYDialog dialog = new GeoConstructionXYDialog();
            dialog.x = x;
            dialog.y = y;
            dialog.listener = listener;
            return dialog;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.GEO_CONSTRUCTION_EDIT), R.drawable.icon_distance_white);

            View geoxyView = inflater
                    .inflate(R.layout.geo_xy, container, false);
            // The unit label follows the setting, but x and y are used as given, with no
            // conversion here.
            String unit = UnitHelper.getCurrentSetUnit(getActivity()) == UnitHelper.Unit.Imperial ? "ft" : "m";
            ((TextView)geoxyView.findViewById(R.id.geo_xy_rightlabel1)).setText(unit);
            ((TextView)geoxyView.findViewById(R.id.geo_xy_rightlabel2)).setText(unit);

            ScrollView sv = new ScrollView(getActivity());

            // The signs are set first, because the pickers below show absolute values.
            initMainValue(geoxyView);
            initXValue(geoxyView);
            initYValue(geoxyView);

            geoxyView.findViewById(R.id.PlusMinusXButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    minusX = !minusX;
                    ((ImageView)getView().findViewById(R.id.PlusMinusXButton)).setImageResource(minusX ? R.drawable.ic_remove_circle_white_24dp : R.drawable.ic_plus_circle_white_24dp);
                    listener.onGeoConstructionXYChanged(getX(), getY());
                }
            });
            geoxyView.findViewById(R.id.PlusMinusYButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    minusY = !minusY;
                    ((ImageView)getView().findViewById(R.id.PlusMinusYButton)).setImageResource(minusY ? R.drawable.ic_remove_circle_white_24dp : R.drawable.ic_plus_circle_white_24dp);
                    listener.onGeoConstructionXYChanged(getX(), getY());
                }
            });

            sv.addView(geoxyView);

            LinearLayout footer = ViewHelpers.createDialogButtons(getActivity(),
                    getCustomString(R.string.Menu_Fertig),
                    R.drawable.ic_check_circle_white_36dp,
                    getCustomString(R.string.Menu_Back),
                    R.drawable.ic_arrow_left_bold_circle_blue_36dp
            );
            footer.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
            footer.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onGeoConstructionXYChanged(getX(), getY());
                    dismiss();
                }
            });
            footer.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            return ViewHelpers.generateDialogLayout(getActivity(), header, footer, sv, !this.getShowsDialog());
        }

        private void initMainValue(View geoxyView) {
            minusX = x < 0;
            minusY = y < 0;
            ((ImageView)geoxyView.findViewById(R.id.PlusMinusXButton)).setImageResource(minusX ? R.drawable.ic_remove_circle_white_24dp : R.drawable.ic_plus_circle_white_24dp);
            ((ImageView)geoxyView.findViewById(R.id.PlusMinusYButton)).setImageResource(minusY ? R.drawable.ic_remove_circle_white_24dp : R.drawable.ic_plus_circle_white_24dp);
        }

        /**
         * The integer picker covers 0 to 500 and the hundredths picker 0 to 99; for example, y =
         * -3.25 sets 3 and 25, with minusY already true.
         */
        private void initYValue(View geoxyView) {
            NumberPicker valY1 = (android.widget.NumberPicker) geoxyView.findViewById(R.id.NumPickerY1);
            valY1.setMinValue(0);
            valY1.setMaxValue(500);
            valY1.setValue((int) Math.abs(y));
            valY1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    listener.onGeoConstructionXYChanged(getX(), getY());
                }
            });
            NumberPicker valY2 = (android.widget.NumberPicker) geoxyView.findViewById(R.id.NumPickerY2);
            valY2.setMinValue(0);
            valY2.setMaxValue(99);
            valY2.setValue((int) Math.round(Math.abs((y - ((int) y)) * 100)));
            valY2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    listener.onGeoConstructionXYChanged(getX(), getY());
                }
            });
        }

        private void initXValue(View geoxyView) {
            NumberPicker valX1 = (android.widget.NumberPicker) geoxyView.findViewById(R.id.NumPickerX1);
            valX1.setMinValue(0);
            valX1.setMaxValue(500);
            valX1.setValue((int) Math.abs(x));
            valX1.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    listener.onGeoConstructionXYChanged(getX(), getY());
                }
            });

            NumberPicker valX2 = (android.widget.NumberPicker) geoxyView.findViewById(R.id.NumPickerX2);
            valX2.setMinValue(0);
            valX2.setMaxValue(99);
            valX2.setValue((int) Math.round(Math.abs((x - ((int) x)) * 100)));
            valX2.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    listener.onGeoConstructionXYChanged(getX(), getY());
                }
            });
        }

        /**
         * Reads the pickers through getView(), so it works only while the dialog's view exists.
         */
        private double getX() {
            int xLeft = ((NumberPicker) getView().findViewById(R.id.NumPickerX1)).getValue();
            int xRight = ((NumberPicker) getView().findViewById(R.id.NumPickerX2)).getValue();
            return (xLeft + ((double) xRight / 100)) * (minusX ? -1 : 1);
        }

        private double getY() {
            int yLeft = ((NumberPicker) getView().findViewById(R.id.NumPickerY1)).getValue();
            int yRight = ((NumberPicker) getView().findViewById(R.id.NumPickerY2)).getValue();
            return (yLeft + ((double) yRight / 100)) * (minusY ? -1 : 1);
        }

        /**
         * Lets the host move the values while the dialog is shown: the signs and all four pickers
         * are set again and their listeners reattached. getView() must be non-null, so this must
         * not be called before the view is created.
         */
        public void updatePosition(double x, double y) {
            this.x = x;
            this.y = y;
            initMainValue(getView());
            initXValue(getView());
            initYValue(getView());
        }

    }


    /**
     * Edits a circle construction: object count, degree and distance. Every accepted change
     * updates the CircleConstruction, recalculates it, refreshes the label and asks the host to
     * redraw. Done saves and Back cancels, each through the listener.
     */
    public static class CircleConstructionDialog extends MomentDialogFragment {


        private OnCircleConstructionEditListener listener;
        private CircleConstruction construction;

        public static CircleConstructionDialog newInstance(CircleConstruction construction, final OnCircleConstructionEditListener listener) {

            CircleConstructionDialog fragment = new CircleConstructionDialog();

            fragment.listener = listener;
            fragment.construction = construction;

            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

            // create appbar
            LinearLayout headerLayout = ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.GEO_CIRCLE_CONSTRUCTION), R.drawable.ic_menu_manage);
            // The reference category is rendered with GeoObjectCategoryAdapter's renderer inside
            // LLGeoObjectInfo.
            View v = inflater.inflate(R.layout.circle_construction, container, false);

            //render reference objects information.
            GeoObjectCategoryAdapter.renderGeoObjectInfo(GeoObjectCategoryAdapter.getViewHolder(v.findViewById(R.id.LLGeoObjectInfo)), construction.getReferenceCategory(), getActivity(), null, true);

            TextView countText = (TextView) v.findViewById(R.id.CircleConstructionCountText);
            countText.setText(String.valueOf(construction.getObjectCount()));

            v.findViewById(R.id.CircleConstructionMinusCount).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The count cannot go below 1 through this button, while the plus button has
                    // no upper limit.
                    if (construction.getObjectCount() > 1) {
                        construction.setObjectCount(construction.getObjectCount() - 1);
                        construction.calculateCircleConstruction();

                        TextView countText = (TextView) getView().findViewById(R.id.CircleConstructionCountText);
                        countText.setText(String.valueOf(construction.getObjectCount()));

                        listener.onCircleConstructionUpdateView();
                    }
                }
            });

            v.findViewById(R.id.CircleConstructionPlusCount).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    construction.setObjectCount(construction.getObjectCount() + 1);
                    construction.calculateCircleConstruction();

                    TextView countText = (TextView) getView().findViewById(R.id.CircleConstructionCountText);
                    countText.setText(String.valueOf(construction.getObjectCount()));

                    listener.onCircleConstructionUpdateView();
                }
            });


            TextView degreeText = (TextView) v.findViewById(R.id.CircleConstructionDegreeText);
            degreeText.setText(String.valueOf(construction.getDegree()));
            v.findViewById(R.id.LLCircleConstructionDegree).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final PickerDialogHandler.PlusMinusPickerDialog dialog = PickerDialogHandler.PlusMinusPickerDialog.newInstance(new PickerDialogHandler.OnTextPickedListener() {
                        @Override
                        public void onTextPicked(String pickedText) {
                            if (!TextUtils.isEmpty(pickedText)) {

                                int degree = Integer.valueOf(pickedText);

                                // Only values of 0 or more are applied; this handler sets no upper
                                // bound.
                                if (degree >= 0) {
                                    construction.setDegree(Integer.valueOf(pickedText));
                                    construction.calculateCircleConstruction();

                                    TextView degreeTextX = (TextView) getView().findViewById(R.id.CircleConstructionDegreeText);

                                    degreeTextX.setText(String.valueOf(construction.getDegree()));

                                    listener.onCircleConstructionUpdateView();
                                }

                            }
                        }
                    });
                    // Three pickers with type 0x01 for the degree, started from the current value.
                    dialog.setType(0x01);
                    dialog.setNumPickers(3);
                    dialog.setText(String.valueOf(construction.getDegree()));
                    dialog.setHeaderText(getCustomString(R.string.DEGREE));
                    dialog.setHeaderIcon(R.drawable.icon_distance_white);
                    ((ActMoment) getActivity()).showDialogFragment(dialog, "distance_picker", true);

                }
            });

            TextView distanceText = (TextView) v.findViewById(R.id.CircleConstructionDistanceText);
            distanceText.setText(String.valueOf(construction.getDistanceMeters()));
            v.findViewById(R.id.LLCircleConstructionDistance).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final PickerDialogHandler.PlusMinusPickerDialog dialog = PickerDialogHandler.PlusMinusPickerDialog.newInstance(new PickerDialogHandler.OnTextPickedListener() {
                        @Override
                        public void onTextPicked(String pickedText) {
                            if (!TextUtils.isEmpty(pickedText)) {

                                // The distance must be above 0, and input in feet is converted so
                                // the construction stores meters.
                                if (Double.valueOf(pickedText) > 0) {
                                    float distance = ParserHelper.parseFloat(pickedText, 0.0F);

                                    //save meters, not displayed unit
                                    if (UnitHelper.getCurrentSetUnit(getContext()) == UnitHelper.Unit.Imperial)
                                        distance = (float) UnitHelper.footToMeter(distance);

                                    construction.setDistanceMeters(distance);
                                    construction.calculateCircleConstruction();

                                    TextView degreeTextX = (TextView) getView().findViewById(R.id.CircleConstructionDistanceText);

                                    //show the stored meter value
                                    degreeTextX.setText(String.valueOf(construction.getDistanceMeters()));

                                    listener.onCircleConstructionUpdateView();
                                }

                            }

                        }
                    });
                    dialog.setType(0x02);
                    dialog.setNumPickers(4);
                    dialog.setNumComma(2);
                    // The picker starts from the stored meters converted to the displayed unit,
                    // without formatting.
                    dialog.setText(String.valueOf(UnitHelper.ensureUnits(construction.getDistanceMeters(), UnitHelper.getCurrentSetUnit(getContext()))));
                    dialog.setHeaderText(getCustomString(R.string.CYDANIA_DISTANCE) + " (" + UnitHelper.lengthUnit(UnitHelper.getCurrentSetUnit(getContext())) + ")");
                    dialog.setHeaderIcon(R.drawable.icon_distance_white);

                    ((ActMoment) getActivity()).showDialogFragment(dialog, "distance_picker", true);
                }
            });

            // create buttons
            LinearLayout buttonLayout = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Fertig), R.drawable.icon_done_only, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_36dp);

            buttonLayout.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
            buttonLayout.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Done and Back both notify the host before closing.
                    listener.onCircleConstructionSave();
                    dismiss();
                }
            });

            buttonLayout.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onCircleCancleConstruction();
                    dismiss();
                }
            });

            return ViewHelpers.generateDialogLayout(getActivity(), headerLayout, buttonLayout, v, !getShowsDialog());
        }

    }
}
