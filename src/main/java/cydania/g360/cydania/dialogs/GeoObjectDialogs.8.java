package cydania.g360.cydania.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.data.resources.ResourceAddress;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.bluetooth.sensors.AbstractSensorRecord;
import cydania.g360.cydania.bluetooth.sensors.ExtendedSensorRecord;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.FileDialogHandler;
import cydania.g360.gui.dialog.MomentDialogFragment;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.listAdapters.GeoObjectViewAdapter;
import cydania.g360.logic.datahandler.FileDataHandler;
import cydania.g360.util.ParserHelper;
import cydania.g360.util.UnitHelper;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder for the geo object dialog classes; it is abstract and only its nested types are used.
 */
public abstract class GeoObjectDialogs {

    /**
     * Called when deleting a point is confirmed. deleteLinkedObjects is true only when a linked
     * child's checkbox was shown and left checked.
     */
    public static interface IOnGeoObjectDeletePointListener {
        public void onDeletePointFromGeoObject(GeoObjectView geoObjectView, Coordinate coordinate, boolean deleteLinkedObjects);
    }


    public static class GeoObjectDetailsDialog extends MomentDialogFragment {
        private GeoObjectView geoObjectView;
        private GeoObjectCategory geoObjectCategory;
        private View aHLL;
        private View depthLL;
        private boolean viewMode;

        private void showAntennaHeightDialog () {
            PickerDialogHandler.PlusMinusPickerDialog antennaDialog = PickerDialogHandler.PlusMinusPickerDialog.newInstance(new PickerDialogHandler.OnTextPickedListener() {
                @Override
                public void onTextPicked(String text) {
                    // Unparseable text becomes 0. Input is in the unit currently set and is turned
                    // into meters before it is stored.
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

            double currentAntenna = geoObjectView.getGeoObject().getAntenna_height();
            // The stored height is converted into the unit currently set, so the picker starts
            // from the value its header unit describes.
            currentAntenna = UnitHelper.ensureUnits(currentAntenna, UnitHelper.getCurrentSetUnit(getContext()));

            // Locale.US forces a '.' separator whatever the device locale, e.g. 1.5 becomes
            // "1.50", not "1,50"; the two decimals match setNumComma(2).
            DecimalFormat format = new DecimalFormat("#0.00", new DecimalFormatSymbols(Locale.US));
            antennaDialog.setNumComma(2);
            antennaDialog.setNumPickers(3);
            antennaDialog.setType(2);
            antennaDialog.setText(format.format(currentAntenna));

            antennaDialog.setHeaderText(getCustomString(R.string.CYDANIA_ANTENNA_HEIGHT) + " (" + UnitHelper.lengthUnit(UnitHelper.getCurrentSetUnit(getContext())) + ")");
            antennaDialog.setHeaderIcon(R.drawable.ic_myplace_enabled);
            antennaDialog.show(getFragmentManager(), "antennaDialog");
        }


        private void showDepthDialog () {
            PickerDialogHandler.PlusMinusPickerDialog depthDialog = PickerDialogHandler.PlusMinusPickerDialog.newInstance(new PickerDialogHandler.OnTextPickedListener() {
                @Override
                public void onTextPicked(String text) {
                    // Unparseable text becomes -1. In imperial mode this fallback also goes
                    // through the foot-to-meter conversion before it is stored.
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
            // String.valueOf(float) always uses '.', whatever the device locale.
            depthDialog.setText(String.valueOf(geoObjectView.getGeoObject().getDepth()));
            depthDialog.setHeaderText(getCustomString(R.string.CYDANIA_DEPTH) + " (" + UnitHelper.lengthUnit(UnitHelper.getCurrentSetUnit(getContext())) + ")");
            depthDialog.setHeaderIcon(R.drawable.ic_myplace_enabled);

            depthDialog.show(getFragmentManager(), "depthdialog");
        }



        private void renderSensorInfo (AbstractSensorRecord.Type deviceType, LayoutInflater inflater, LinearLayout target) {
            JSONObject record = geoObjectView.getDeviceRecordForType(deviceType);
            if (record != null) {
                try {
                    // Nothing is shown unless deviceName is present and non-empty; a missing
                    // deviceName throws JSONException and the whole block is skipped.
                    if (!TextUtils.isEmpty(record.getString("deviceName"))) {
                        target.addView(ViewHelpers.getSimpleTextView(getActivity(),
                                ExtendedSensorRecord.getInfoStringForType(deviceType, getActivity()),
                                R.style.myTextViewStyleMain));

                        // Rows are added in the order the record's keys are iterated.
                        Iterator<String> it = record.keys();
                        while (it.hasNext()) {
                            String key = it.next();
                            String value = String.valueOf(record.get(key));
                            // deviceType is never listed, and neither is any key whose value is
                            // empty. A JSON null becomes the text "null" and is still shown.
                            if (!(key.equals("deviceType")) && !TextUtils.isEmpty(value)) {
                                switch (key) {
                                    case "rawAltitude":
                                        // Each rounded key must hold numeric text, since
                                        // Double.parseDouble throws NumberFormatException on
                                        // anything else and only JSONException is caught here.
                                        String displayValue = roundDoubleToDisplay(Double.parseDouble(value), 3);
                                        target.addView(ViewHelpers.createSimpleKeyValueImageView(inflater, ExtendedSensorRecord.getStringForKey(key, getActivity()), displayValue, 0));
                                        break;
                                    // These keys leave the switch via break; rawAltitude does too,
                                    // after adding its own row.
                                    case "deviceHeightOffset":
                                    case "geoid":
                                    case "dx":
                                    case "dy":
                                    case "vrms":
                                    case "hrms":
                                    case "dz":
                                        break;
                                    // The continue in the cases below skips the shared row added
                                    // after the switch, so each of these keys gets exactly one
                                    // row.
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
                                    // The depth is converted to the unit currently set before
                                    // rounding, so the row matches the unit the rest of the dialog
                                    // uses.
                                    case "depth_m":
                                        double depthMeter = Double.parseDouble(value);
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
         * The result always has exactly maxDecimals digits after the point, padded with zeros,
         * e.g. (1.5, 3) gives "1.500" and (440.4, 0) gives "440". BigDecimal.valueOf goes through
         * the decimal text of the double, so 2.675 at 2 decimals rounds HALF_UP to "2.68".
         */
        private String roundDoubleToDisplay(double value, int maxDecimals) {
            BigDecimal decimal = BigDecimal.valueOf(value);
            decimal = decimal.setScale(maxDecimals, RoundingMode.HALF_UP);
            return decimal.toString();
        }


        public void initDocumentsView (View documentView) {
            documentView.setVisibility(View.VISIBLE);
            (documentView.findViewById(R.id.DocumentsLabelText)).setVisibility(View.VISIBLE);

            ((TextView) documentView.findViewById(R.id.ValueListDocsText1)).setText(String.valueOf(geoObjectCategory.getFiles().size()));

            ((TextView) documentView.findViewById(R.id.ValueListDocsText2)).setText(String.valueOf(FileDataHandler.getFileSizeBytes(geoObjectCategory.getFiles())/1024) + " kb");

            // The download button appears only outside view mode and while files remain to be
            // fetched. The count is fetched again on each click, so the title reflects the moment
            // of the click.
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
                                // After loading, the same section is rebuilt from the current
                                // view. Once nothing is left to download, the second branch swaps
                                // the button to the arrow that opens the plain file list.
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
                // In view mode the documents button is hidden and gets no listener.
                documentView.findViewById(R.id.ValueDocsImageButton).setVisibility(View.GONE);
            }
        }


        public View initAddressView () {
            // The address is loaded from the database only once and then cached on the view
            // object; later calls reuse it.
            if (geoObjectView.getGeoObject().getMain_address_oid() != null && geoObjectView.getAddress() == null) {
                geoObjectView.setAddress(DaoFactory.getInstance().createResourceAddressDao().getById(geoObjectView.getGeoObject().getMain_address_oid()));
            }
            ResourceAddress address = geoObjectView.getAddress();
            LinearLayout layoutAddress = null;
            // Without an address this returns null, so callers must cope with a missing view.
            if (address != null) { // Es ist eine Adresse ausgewählt
                layoutAddress = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.resourceaddress, null);
                ((TextView) layoutAddress.findViewById(R.id.addressText)).setText(address.getMainAdressString());

                // The position row is always hidden here, whether or not details exist.
                layoutAddress.findViewById(R.id.LLAddressPosition).setVisibility(View.GONE);
                if (address.hasAddressDetails()) { // Es sind Details vorhanden
                    // A missing door, floor or stair value hides both its label and its text, so
                    // no empty label remains.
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


    public static class GeoObjectDeletePointDialog extends MomentDialogFragment {
        private GeoObjectView geoObjectView;
        private Coordinate currentPoint;
        private IOnGeoObjectDeletePointListener listener;
        private CheckBox deleteCheck;

        /**
         * Values are set directly on the fields instead of through a Bundle; listener must not be
         * null, because the delete button calls it unconditionally.
         */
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
            // The left button deletes and then closes the dialog; the right button only closes it.
            actionLayout.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // deleteCheck is null when no child touches the point, so linked objects are
                    // then never deleted. With several matching children only the last one's box
                    // is held, and its state decides for all of them.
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

            // Only children whose geometry hits the point being deleted are listed, each with its
            // delete checkbox checked by default.
            List<GeoObjectView> children = GeoDataHandler.getInstance().getGeoObjectsForParentObject(geoObjectView.getObjectId());
            if (children != null && children.size() > 0) {
                for (GeoObjectView child : children) {
                    if (child.hitsPoint(currentPoint)) {
                        View childView = inflater.inflate(R.layout.geoobject_info, container, false);
                        GeoObjectViewAdapter.ViewHolder holder = GeoObjectViewAdapter.getViewHolder(childView);
                        childView.findViewById(R.id.GeoObjectHeaderText).setVisibility(View.VISIBLE);
                        ((TextView) childView.findViewById(R.id.GeoObjectHeaderText)).setText(getCustomString(R.string.GEOOBJECT_DELETE_LINKED) + ": 1");
                        GeoObjectViewAdapter.renderGeoObjectInfo(holder, child, GeoDataHandler.getInstance().getGeoObjectCategoryById(child.getGeoObject().getCategory_id()), getActivity(), null);

                        // The field is overwritten for every matching child, so only the last
                        // child's checkbox stays reachable.
                        deleteCheck = (CheckBox) childView.findViewById(R.id.GeoObjectCheckBox);
                        // Linked children are marked for deletion by default; the user has to
                        // untick the box to keep them.
                        deleteCheck.setChecked(true);
                        deleteCheck.setVisibility(View.VISIBLE);

                        containerLayout.addView(childView);
                    }
                }
            }

            return ViewHelpers.generateDialogLayout(getActivity(), header, actionLayout, containerLayout, false);
        }
    }

}
