package cydania.g360.cydania.dialogs;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.cydania.construction.CircleConstruction;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.MomentDialogFragment;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.listAdapters.GeoObjectCategoryAdapter;
import cydania.g360.util.ParserHelper;
import cydania.g360.util.UnitHelper;

public abstract class GeoObjectDialogs {

    /**
     * Callbacks through which the circle construction dialog hands save, cancel and redraw
     * requests to its host.
     */
    public interface OnCircleConstructionEditListener {
        /**
         * Called if the circle construction should be persisted
         */
        void onCircleConstructionSave();

        /**
         * Called if the circle construction should be cancelled
         */
        void onCircleCancleConstruction();

        /**
         * Called if the views should be updated
         */
        void onCircleConstructionUpdateView();
    }

    /**
     * Dialog for editing the object count, degree and distance of a circle construction. Every
     * accepted change recalculates the construction and asks the listener to update its views.
     */
    public static class CircleConstructionDialog extends MomentDialogFragment {


        private OnCircleConstructionEditListener listener;
        private CircleConstruction construction;

        /**
         * Listener and construction are held only in these fields, so a dialog must be created
         * through newInstance and both must be non-null before onCreateView runs.
         */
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
            View v = inflater.inflate(R.layout.circle_construction, container, false);

            //render reference objects information.
            GeoObjectCategoryAdapter.renderGeoObjectInfo(GeoObjectCategoryAdapter.getViewHolder(v.findViewById(R.id.LLGeoObjectInfo)), construction.getReferenceCategory(), getActivity(), null, true);

            TextView countText = (TextView) v.findViewById(R.id.CircleConstructionCountText);
            countText.setText(String.valueOf(construction.getObjectCount()));

            v.findViewById(R.id.CircleConstructionMinusCount).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The count never drops below 1 here; a press at 1 changes nothing and does
                    // not notify the listener.
                    if (construction.getObjectCount() > 1) {
                        construction.setObjectCount(construction.getObjectCount() - 1);
                        // The geometry is recalculated before the listener is told to redraw, so
                        // the redraw sees the new count.
                        construction.calculateCircleConstruction();

                        // getView() is needed because the click parameter v shadows the inflated
                        // layout.
                        TextView countText = (TextView) getView().findViewById(R.id.CircleConstructionCountText);
                        countText.setText(String.valueOf(construction.getObjectCount()));

                        listener.onCircleConstructionUpdateView();
                    }
                }
            });

            v.findViewById(R.id.CircleConstructionPlusCount).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // There is no upper bound on the count; every press adds one object and
                    // recalculates.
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

                                // Zero is accepted as a degree, while negative values are ignored
                                // and leave the construction unchanged.
                                int degree = Integer.valueOf(pickedText);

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

                                // Only distances greater than zero are stored; zero or negative
                                // input is ignored.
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
                    dialog.setText(String.valueOf(construction.getDistanceMeters()));
                    dialog.setHeaderText(getCustomString(R.string.CYDANIA_DISTANCE) + " (" + UnitHelper.lengthUnit(UnitHelper.getCurrentSetUnit(getContext())) + ")");
                    dialog.setHeaderIcon(R.drawable.icon_distance_white);

                    ((ActMoment) getActivity()).showDialogFragment(dialog, "distance_picker", true);
                }
            });

            // create buttons
            LinearLayout buttonLayout = ViewHelpers.createDialogButtons(getActivity(), getCustomString(R.string.Menu_Fertig), R.drawable.icon_done_only, getCustomString(R.string.Menu_Back), R.drawable.ic_arrow_left_bold_circle_blue_36dp);

            // The left button is the confirm action, so it gets the chosen background.
            buttonLayout.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
            buttonLayout.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is told to save before the dialog is dismissed, so it still
                    // acts on the open construction.
                    listener.onCircleConstructionSave();
                    dismiss();
                }
            });

            buttonLayout.findViewById(R.id.LLDBRight).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancelling only notifies the listener. Changes already made to the
                    // construction's count, degree or distance are not reverted here.
                    listener.onCircleCancleConstruction();
                    dismiss();
                }
            });

            // The header and buttons are wrapped around the content view, and the last argument
            // tells the layout whether the fragment is shown inline rather than as a dialog.
            return ViewHelpers.generateDialogLayout(getActivity(), headerLayout, buttonLayout, v, !getShowsDialog());
        }

    }
}
