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

public abstract class GeoObjectDialogs
{

	public interface IOnGeoObjectVisiblityListener
	{
		void onGeoObjectVisibilityChanged();
	}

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

	public static class NewGeoObjectsConstructedDialog extends MomentDialogFragment
	{
		private OnNewGeoObjectsConstructedListener listener;
		private List<GeoObjectView> geoObjects;
		private GeoObjectViewAdapter adapter;
		private String headerText;
		private int headerIcon;

		/**
		 * The listener and list are stored as given, not copied. The listener must be non-null if
		 * the confirm button can be pressed, because its click handler calls it without a check.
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
			// A null header text or an icon id of 0 (the unset field default) falls back to the
			// construction title and location icon. The setters only take effect if called before
			// the view is created.
			LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(),
					headerText == null ? getCustomString(R.string.CYDANIA_CONSTRUCTION) : headerText,
					headerIcon == 0 ? R.drawable.ic_my_location_white : headerIcon);

			LinearLayout content = new LinearLayout(getActivity());
			content.setOrientation(LinearLayout.VERTICAL);
			content.setGravity(Gravity.LEFT);
			content.setBackgroundResource(R.color.mainColor);

			// A null or empty list shows the no-data info view instead of an empty ListView. The
			// confirm button still appears and still notifies the listener.
			if (geoObjects != null && geoObjects.size() > 0)
			{
				// A new adapter is built over the same list each time the view is created, so
				// changes made to the caller's list show on the next rebuild.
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

			buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
			buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					// Only the confirm button notifies the listener, and it does so before
					// dismissing. The back button dismisses without any callback.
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

			// The last argument is true when the fragment is embedded rather than shown as a
			// dialog.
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

	public interface IOnGeoObjectSearchListener
	{
		/**
		 * This overload takes an attribute descriptor, while the next one takes the key attribute
		 * as a plain string.
		 */
		void onGeoSearchClicked(GeoObjectCategory category, ObjectAttributeDesc attribute, String valString);

		void onGeoSearchClicked(GeoObjectCategory category, String keyAttribute, String valString);
	}

	public interface IOnGeoObjectNewSearchListener
	{
		void onNewSearchClicked();
	}

	public interface IOnGeoObjectDeletePointListener
	{
		/**
		 * The flag tells the implementer whether removing the point may delete the whole object
		 * when that object is a single point.
		 */
		void onDeletePointFromGeoObject(GeoObjectView object, Coordinate pointCoordinate, boolean deleteObjectIfPoint);
	}

	public interface IExpandableListActionListener
	{
		void onChildListAction(int groupPosition, int childPosition);

		void onChildListButtonClicked(int groupPosition, int childPosition);

		void onGroupListAction(int groupPosition);
	}

	public interface IOnGeoObjectDeleteListener
	{
		void onDeleteGeoObject(GeoObjectView object, boolean deleteNonLoadedData);
	}

	public interface IOnGeoObjectCategoryVisiblityListener
	{
		void onGeoObjectCategoryVisibilityChanged();
		void onGeoObjectCategoryImageVisibilityChanged(GeoObjectCategory category);
		void onDrawImagesForCategory(GeoObjectCategory category);
		void showMapServiceList();
		void showBasemapList();
		void showFeatureClassesList();
	}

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

		/**
		 * This has an empty default body, so implementers only override it when they need to react
		 * to cancellation.
		 */
		default void onGeoObjectCancel(){};
	}

	public interface OnGeoConstructionXYListener
	{
		void onGeoConstructionXYChanged(double x, double y);
	}

	public interface OnGeoEditCoordinateListener
	{
		void onGeoEditCoordinateSave(Coordinate coord);

		void onGeoEditCoordinateChanged(Coordinate point);
	}

	public interface OnGeoEditMandatoryFieldsListener
	{
		void onMandatoryFieldsEdit();
	}

	public interface OnNewGeoObjectsConstructedListener
	{
		void onNewGeoObjectsConstructed();
	}

	public interface OnCircleConstructionEditListener
	{
		void onCircleConstructionUpdateView();

		void onCircleConstructionSave();

		void onCircleCancleConstruction();
	}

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
		 * All four location-source flags default to false unless newInstance sets them.
		 */
		private boolean locationTrimbleReceiving = false;
		private boolean locationManagerReceiving = false;
		private boolean locationNMEAReceiving = false;
		private boolean locationPpmReceiving = false;

		private GeoSettingsListener listener;

		private int cydaniaMode;

		private SettingsObject trasnparencyObject;
		private SeekBar transparencyslider;

		private View mbTilesView;

		private TextView providerText;
		private TextView maxTiltAngleText;
		private TextView autoRecDistanceText;
		private TextView tiltRecordingModeText;

		SettingsObject objectItemTrimble = null;
		SettingsObject objectItemNMEA = null;
		SettingsObject objectItemPpm = null;
		SettingsObject objectItemLocationManager = null;
		TextView objectItemNoLocationSource = null;

		/**
		 * The parameter order is Trimble, NMEA, manager, then PPM. This differs from the field
		 * order, so callers passing the booleans by position must follow the signature.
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
	}

}
