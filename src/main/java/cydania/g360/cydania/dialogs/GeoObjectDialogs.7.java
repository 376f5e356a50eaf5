package cydania.g360.cydania.dialogs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.bluetooth.sensors.AbstractSensorRecord;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.helper.CoordinateText;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.gui.GenericViewHelper;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.MomentDialogFragment;
import cydania.g360.listAdapters.GeoObjectViewAdapter;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.util.UnitHelper;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public abstract class GeoObjectDialogs {

    /**
     * Callbacks from the geo object dialogs. onGeoObjectCancel defaults to a no-op, so
     * implementers may ignore it.
     */
    public interface IOnGeoObjectPickedListener {
        void onGeoObjectPicked(GeoObjectView objectView);
        void onGeoObjectShowImages();
        void onGeoObjectShowForms();
        void onGeoObjectEditData(GeoObjectView objectView);
        void onGeoObjectChangeCategory();
        void onGeoObjectTakePicture();
        default void onGeoObjectCancel() {}
    }

    public static class GeoObjectDetailsDialog extends MomentDialogFragment {

        private GeoObjectView geoObjectView;
        private GeoObjectCategory geoObjectCategory;
        private View aHLL;
        private View depthLL;
        private IOnGeoObjectPickedListener listener;
        private boolean viewMode;
        /**
         * Builds the whole details view on every call. The category is resolved first, because the
         * header buttons and most sections below depend on it.
         */
        @Override
        public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        // When no category was handed in, it is loaded from the database by the object's category
        // id.
        if(geoObjectCategory == null) {
            geoObjectCategory = DaoFactory.getInstance().createGeoObjectCategoryDao().getById(geoObjectView.getGeoObject().getCategory_id());
        }

        LinearLayout header = ViewHelpers.createAlternativeDialogHeader(getActivity(),getCustomString(R.string.CYDANIA_OBJECTINFO), R.drawable.ic_information_white_48dp);

        // The navigation button is shown only for objects that currently have a point.
        if (geoObjectView.getCurrentGeoPoint() != null) {
            header.findViewById(R.id.DHLeftButton).setVisibility(View.VISIBLE);
            ((ImageView)header.findViewById(R.id.DHLeftButton)).setImageResource(R.drawable.ic_navigation_white_36dp);
            header.findViewById(R.id.DHLeftButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Coordinate coordinate = geoObjectView.getCurrentGeoPoint();
                    // The coordinate is read again at click time, because the object may have lost
                    // its point after the header was built. A toast is shown then and no activity
                    // is started.
                    if (coordinate == null){
                        Toast.makeText(getContext(),"Point don`t have a coordinates", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // Locale.ENGLISH keeps the decimal separator a dot whatever the device locale;
                    // under a comma locale %f would yield "48,200000", which splits into the wrong
                    // parts at the comma. Y is written before X, and the same string is used both
                    // as the map center and as the query.
                    String center = String.format(Locale.ENGLISH, "<%f>,<%f>", coordinate.Y, coordinate.X);
                    String url = String.format(Locale.ENGLISH, "geo:%s?q=@%s", center, center);
                    Intent    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getContext().startActivity(intent);
                }
            });
        }
        // The camera button appears only when editing is possible here and the category is active.
        if(!viewMode && geoObjectCategory.isActive()){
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

        // attachToRoot is false; the container only supplies layout params, and the view is added
        // to content instead.
        View objectView = inflater.inflate(R.layout.geoobject_info, (ViewGroup) container, false);

        GeoObjectViewAdapter.ViewHolder objectViewHolder = GeoObjectViewAdapter.getViewHolder(objectView);
        GeoObjectViewAdapter.renderGeoObjectInfo(objectViewHolder, geoObjectView, geoObjectCategory, getActivity(), null);
        // Changing the category is off unless the GEO_CHANGE_CATEGORIES preference is set. When it
        // is on, the type label is styled as a pencil button.
        if(!viewMode && PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("GEO_CHANGE_CATEGORIES", false)) {

            objectViewHolder.objectType.setTextAppearance(getActivity(), R.style.myTextViewStyleBold);
            objectViewHolder.objectType.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_pencil_white_24dp, 0);
            objectViewHolder.objectType.setCompoundDrawablePadding(5);
            objectViewHolder.objectType.setBackgroundResource(R.drawable.buttons_main);
            objectViewHolder.objectType.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    List<GeoObjectCategory> cats = GeoDataHandler.getInstance().getEditableGeoObjectCategoriesByType(GeoDataHandler.getInstance().getCurrentObject().getGeoObject().getType(), getActivity());
                    // The category is only switched when more than one editable category of this
                    // type exists; with one or none the click does nothing. The dialog is
                    // dismissed before the listener is told.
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

            if (!geoObjectView.getGeoObject().getAttributes().isEmpty())
                content.addView(ViewHelpers.getSimpleTextView(getActivity(), getCustomString(R.string.CYDANIA_ATTRIBUTE), R.style.myTextViewStyleMain));

            LinearLayout tmp = new LinearLayout(getActivity());
            tmp.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            tmp.setOrientation(LinearLayout.VERTICAL);

            GenericViewHelper.renderAttributes(geoObjectCategory.getAttributeDescriptions(), geoObjectView.getGeoObject().getAttributes(), geoObjectCategory.getLayoutGroups(), tmp, getActivity(), inflater, R.layout.simpleobjectattribute_alt, null, 1);

            content.addView(tmp);
        }

        content.addView(ViewHelpers.getSimpleTextView(getActivity(), getCustomString(R.string.ADDRESS_POSITION), R.style.myTextViewStyleMain));

        // Position rows exist only for point-type objects, and only when position text could be
        // produced.
        if(geoObjectView.getGeoObject().isPointType()) {
            CoordinateText coordinateText = geoObjectView.getPositionText(getActivity());
            if(coordinateText != null) {
                // Longitude, latitude and altitude rows appear only when a current project exists
                // and has no EPSG code. Projected X and Y are shown whenever X text exists, and Y
                // is added together with X.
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
        // Accuracy is shown only when it is positive. Antenna height and depth below are shown
        // whenever they are non-zero, including negative values.
        if (geoObjectView.getGeoObject().getAccuracy() >0) {
            content.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, ActMoment.getCustomString(getActivity(), R.string.ACCURACY), geoObjectView.getAccuracyString(currentUnit, getActivity()), -1));
        }
        if(geoObjectView.getGeoObject().getAntenna_height() != 0) {
            // Editing defaults to allowed when GEO_ALLOW_EDIT_OBJECTS is unset. An editable row
            // opens the antenna height dialog on tap.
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
            // Same rule as antenna height: editable rows open the depth dialog, otherwise the
            // value is read-only.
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

        // Type 4 gets a length row and type 1 a size row; every other type gets neither.
        if(geoObjectView.getGeoObject().getType() == 4 ) {
            content.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, ActMoment.getCustomString(getActivity(), R.string.OBJECT_LENGTH), geoObjectView.getLength(getActivity()), -1));
        }
        else if(geoObjectView.getGeoObject().getType() == 1 ) {
            content.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, ActMoment.getCustomString(getActivity(), R.string.OBJECT_SIZE), geoObjectView.getSize(getActivity()), -1));
        }


        content.addView(ViewHelpers.getSimpleTextView(getActivity(), getCustomString(R.string.CYDANIA_CREATION_INFO), R.style.myTextViewStyleMain));

        // The default pattern and the device locale are used, so the date text varies by device.
        SimpleDateFormat formatter = new SimpleDateFormat();

        // A creation date of 0 means unset, and no row is added.
        if(geoObjectView.getGeoObject().getDate_created() != 0) {
            content.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, ActMoment.getCustomString(getActivity(), R.string.CYDANIA_CREATION_DATE), formatter.format(new Date(geoObjectView.getGeoObject().getDate_created())),-1));
        }
        // The modified date is shown only when a modifier is known, the date is set, and it
        // differs from the creation date or no creation date exists. Example: created 1000 and
        // modified 1000 shows only the creation row; created 1000 and modified 2000 shows both.
        if(geoObjectView.getGeoObject().getModifiedBy() != null && geoObjectView.getGeoObject().getDate_modified() != 0 &&
           (geoObjectView.getGeoObject().getDate_created() == 0 || geoObjectView.getGeoObject().getDate_created() != geoObjectView.getGeoObject().getDate_modified())){
            content.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, ActMoment.getCustomString(getActivity(), R.string.CYDANIA_MODIFIED_DATE), formatter.format(new Date(geoObjectView.getGeoObject().getDate_modified())),-1));
        }

        // The sensor sections are appended in this fixed order: smartphone, locator, rover, NMEA,
        // TPS.
        renderSensorInfo(AbstractSensorRecord.Type.Smartphone,inflater, content);
        renderSensorInfo(AbstractSensorRecord.Type.Locator,inflater, content);
        renderSensorInfo(AbstractSensorRecord.Type.Rover,inflater, content);
        renderSensorInfo(AbstractSensorRecord.Type.NMEA,inflater, content);
        renderSensorInfo(AbstractSensorRecord.Type.TPS,inflater, content);

        if(geoObjectView.getGeoObject().getMain_address_oid() != null) {
            // The address section is added only if a view could be built for it; a divider goes
            // before it.
            View addressView = initAddressView();
            if(addressView != null) {
                content.addView(ViewHelpers.createDividerLayout(getActivity(), 2));
                content.addView(addressView);
            }
        }


        // The parent block appears only when the parent id resolves to a loaded object; an
        // unresolved id adds nothing.
        if(geoObjectView.getGeoObject().getParent_oid() != null) {
            if(GeoDataHandler.getInstance().getGeoObjectById(geoObjectView.getGeoObject().getParent_oid()) != null) {
                content.addView(ViewHelpers.createDividerLayout(getActivity(), 2));

                GeoObjectView tempGeo = GeoDataHandler.getInstance().getGeoObjectById(geoObjectView.getGeoObject().getParent_oid());
                View convertView = inflater.inflate(R.layout.geoobject_info, (ViewGroup) container, false);

                GeoObjectViewAdapter.renderGeoObjectInfo(GeoObjectViewAdapter.getViewHolder(convertView), tempGeo, GeoDataHandler.getInstance().getGeoObjectCategoryById(tempGeo.getGeoObject().getCategory_id()), getActivity(), null);

                convertView.findViewById(R.id.GeoObjectHeaderText).setVisibility(View.VISIBLE);
                ((TextView)convertView.findViewById(R.id.GeoObjectHeaderText)).setText(getCustomString(R.string.BELONGS_TO) + ":");
                content.addView(convertView);
            }
        }

        List<GeoObjectView> children = GeoDataHandler.getInstance().getGeoObjectsForParentObject(geoObjectView.getObjectId());

        if(children != null && children.size() > 0){
            content.addView(ViewHelpers.createDividerLayout(getActivity(), 2));

            View children_view = ViewHelpers.createListLayout(getActivity(), getCustomString(R.string.GEOOBJECT_LINKED) + ": " + children.size(), null, R.drawable.ic_arrow_right_bold_circle_blue_36dp);
            children_view.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Picking a linked child forwards the pick to this dialog's own listener, if
                    // any, and then closes this dialog. The other callbacks are intentionally
                    // empty.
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


                    // The children are queried again at click time, so the picker shows the
                    // current links rather than the list counted when the dialog was built.
                    objectPickerDialog.setItems(GeoDataHandler.getInstance().getGeoObjectsForParentObject(geoObjectView.getObjectId()));
                    objectPickerDialog.setParentObject(geoObjectView);
                    objectPickerDialog.setDrawPosition(true);
                    objectPickerDialog.setHeaderText(getCustomString(R.string.GEOOBJECT_LINKED));

                    ((ActMoment) getActivity()).showDialogFragment(objectPickerDialog, "linkedobjects", true);

                }
            });



            content.addView(children_view);
        }

        // The documents section requires a category with at least one file.
        if(geoObjectCategory != null && geoObjectCategory.getFiles() != null && geoObjectCategory.getFiles().size()>0) {
            View documentView = inflater.inflate(R.layout.documents, (ViewGroup) container, false);
            documentView.setPadding(4, 4, 4, 4);

            initDocumentsView(documentView);

            content.addView(ViewHelpers.createDividerLayout(getActivity(), 2));

            content.addView(documentView);

        }

        // The image entry shows the picture count and appears only when pictures exist.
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

        // Only a Back button is offered in view mode, without a category, for non-editable
        // objects, when editing is switched off by preference, or without a listener. This
        // guarantees the Edit branch below always has a listener to call.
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
            // In edit mode, Edit sits on the left and hands the object to the listener; Back on
            // the right reports a cancel. Both close the dialog afterwards.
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

        // The last argument is true when the fragment is embedded rather than shown as a dialog.
        return ViewHelpers.generateDialogLayout(getActivity(), header, ll, sv, !getShowsDialog());
    }



}
}
