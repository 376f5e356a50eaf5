package cydania.g360.cydania.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ScrollView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.cydania.helper.Projection;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.MomentDialogFragment;
import cydania.g360.listAdapters.ExpandableGeoCategoryAdapter;
import cydania.g360.util.UnitHelper;
import java.util.ArrayList;
import java.util.List;
import org.proj4.PJException;

public abstract class GeoObjectDialogs {

    public interface OnGeoEditCoordinateListener {
        void onGeoEditCoordinateChanged(Coordinate coordinate);

        void onGeoEditCoordinateSave(Coordinate coordinate);
    }

    /**
     * Dialog for editing a coordinate in the current project's projection. The pickers hold
     * projected values, while the listener always receives values converted back with
     * latLongFromProj.
     */
    public static class GeoEditCoordinatesDialog extends MomentDialogFragment {

        private OnGeoEditCoordinateListener listener;
        private Coordinate coordinate;
        private ViewHolder holder;
        private boolean minusX;
        private boolean minusY;
        private Coordinate transformed;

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

            LinearLayout header = (LinearLayout) ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.GEO_EDIT_COORDINATES), R.drawable.ic_numeric_white_36dp);

            ScrollView sv = new ScrollView(getActivity());
            View geoxyView = inflater
                    .inflate(R.layout.geo_xy, container, false);
            holder = new ViewHolder(geoxyView);
            holder.label1.setVisibility(View.GONE);
            holder.label2.setVisibility(View.GONE);

            Log.i("XY EDIT", " X: " + coordinate.X + " Y: " + coordinate.Y);
            try {
                // The coordinate is passed in Y, X, Z order; swapping X and Y gives a different
                // projected point.
                transformed = Projection.Transformation(GeoDataHandler.getInstance().getCurrentProjectView().getEpsg_CodeString(), coordinate.Y, coordinate.X, coordinate.Z);
                Log.i("XY EDIT", "TRANSFORMED X: " + transformed.X + " Y: " + transformed.Y);
            } catch (PJException e) {
                e.printStackTrace();
                // If the projection fails, the raw coordinate is edited instead. transformed is
                // then the same object, so every picker change writes straight into the caller's
                // coordinate.
                transformed = coordinate;
            }

            // The pickers only hold magnitudes (their minimum is 0), so the sign is kept in these
            // flags and applied in getX and getY.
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
                    // Only the sign changes here; the picker values stay as they are and the
                    // magnitude is read back from them.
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

            LinearLayout footer = (LinearLayout) ViewHelpers.createDialogButtons(getActivity(),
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
                        // If the conversion fails on save, only the stack trace is printed and
                        // onGeoEditCoordinateSave is not called, but the dialog still closes.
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
                    // Back only dismisses. Every earlier change was already sent through
                    // onGeoEditCoordinateChanged, so leaving this way does not undo them.
                    dismiss();
                }
            });

            return ViewHelpers.generateDialogLayout(getActivity(), header, footer, sv, !this.getShowsDialog());
        }

        /**
         * Combines the whole and hundredths pickers with the sign flag, e.g. x1 1234, x2 5 and
         * minusX give -1234.05. Anything finer than hundredths is lost.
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
         * Runs after every picker or sign change. When the projection throws, no update is sent
         * for that change.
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
         * The left picker takes the whole part of |value| (0 to 10,000,000) and the right picker
         * takes the rounded hundredths. For example, -12.347 gives 12 and round(34.7) = 35, and
         * the sign is held elsewhere.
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

    public interface OnGeoConstructionXYListener {
        void onGeoConstructionXYChanged(double x, double y);
    }

    /**
     * Dialog for construction offsets in X and Y. The values are reported as plain numbers with no
     * projection.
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

            LinearLayout header = (LinearLayout) ViewHelpers.createAlternativeDialogHeader(getActivity(), getCustomString(R.string.GEO_CONSTRUCTION_EDIT), R.drawable.icon_distance_white);

            View geoxyView = inflater
                    .inflate(R.layout.geo_xy, container, false);
            // The unit only changes the labels; the values are never converted between metres and
            // feet.
            String unit = UnitHelper.getCurrentSetUnit(getActivity()) == UnitHelper.Unit.Imperial ? "ft" : "m";
            ((TextView)geoxyView.findViewById(R.id.geo_xy_rightlabel1)).setText(unit);
            ((TextView)geoxyView.findViewById(R.id.geo_xy_rightlabel2)).setText(unit);

            ScrollView sv = new ScrollView(getActivity());

            // The sign flags are set before the pickers get their listeners, so any callback reads
            // the right sign.
            initMainValue(geoxyView);
            initXValue(geoxyView);
            initYValue(geoxyView);

            geoxyView.findViewById(R.id.PlusMinusXButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    minusX = !minusX;
                    ((ImageView)getView().findViewById(R.id.PlusMinusXButton)).setImageResource(minusX ? R.drawable.ic_remove_circle_white_24dp : R.drawable.ic_plus_circle_white_24dp);
                    // getView() is the inflated picker layout here, and it is only non-null once
                    // onCreateView has returned.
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

            LinearLayout footer = (LinearLayout) ViewHelpers.createDialogButtons(getActivity(),
                    getCustomString(R.string.Menu_Fertig),
                    R.drawable.ic_check_circle_white_36dp,
                    getCustomString(R.string.Menu_Back),
                    R.drawable.ic_arrow_left_bold_circle_blue_36dp
            );
            footer.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
            footer.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Done sends the current values once more. Back only dismisses, because each
                    // change has already been reported and is not reverted.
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

        /**
         * Derives both sign flags from x and y and sets the matching plus/minus icons.
         */
        private void initMainValue(View geoxyView) {
            minusX = x < 0;
            minusY = y < 0;
            ((ImageView)geoxyView.findViewById(R.id.PlusMinusXButton)).setImageResource(minusX ? R.drawable.ic_remove_circle_white_24dp : R.drawable.ic_plus_circle_white_24dp);
            ((ImageView)geoxyView.findViewById(R.id.PlusMinusYButton)).setImageResource(minusY ? R.drawable.ic_remove_circle_white_24dp : R.drawable.ic_plus_circle_white_24dp);
        }

        /**
         * Whole part 0 to 500, hundredths 0 to 99. For example, y = -3.456 gives 3 and round(45.6)
         * = 46, with minusY set by initMainValue.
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

        /**
         * Same split as initYValue. For example, x = 7.2 gives 7 and 20.
         */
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
         * Reads the pickers through getView(), so it only works while the dialog's view exists.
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
         * Needs a created view. The pickers are reset and their listeners replaced, and setting
         * picker values this way does not call onGeoConstructionXYChanged, so the caller is not
         * notified of its own update.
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
     * Category picker with a search field, an expand/collapse-all toggle and optional buttons that
     * switch to other lists.
     */
    static public class GeoObjectCategoryPickerDialog extends MomentDialogFragment {

        private ExpandableListView expandableListView;
        private boolean isExpanded;
        private TextView searchInfo;

        private IOnGeoObjectCategoryVisiblityListener visiblityListener;

        private boolean hasFeatureClassesButton;
        private boolean hasBasemapButton;
        private boolean hasMapServiceButton;
        private ExpandableGeoCategoryAdapter expandableGeoCategoryAdapter;
        private List<GeoObjectCategory> geoObjectCategories;

        /**
         * Builds the search header and appends it to the given layout last, after all its buttons
         * are configured.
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
                    // Empty text restores the full category list. The count label is only
                    // refreshed for a non-empty search.
                    if (e.length() == 0) {
                        initListView(initCategoryGroups(getList(), 4, true));
                    } else {
                        List<GeoObjectCategory> searchResult = search(e.toString());
                        initListView(initCategoryGroups(searchResult, 4, true));

                        // ExpandableListView.getCount counts visible rows, so expanded groups add
                        // their children to this number.
                        searchInfo.setText(getCustomString(R.string.LIST_COUNT) + ": " + expandableListView.getCount());
                        Log.i("LISTSEARCH", "RESULT ITEMS: " + expandableListView.getCount());
                    }
                }
            });
            // Get and style label text view
            searchInfo = (TextView) searchView.findViewById(R.id.editTextLabel);
            // The count label stays hidden, although its text is still kept up to date.
            searchInfo.setVisibility(View.GONE);
            searchInfo.setText(getCustomString(R.string.LIST_COUNT) + ": " + geoObjectCategories.size());

            searchView.findViewById(R.id.EditTextFilterButton).setVisibility(View.GONE);
            // The collapse toggle is only shown when there are categories to expand.
            if (geoObjectCategories != null && geoObjectCategories.size() > 0) {
                searchView.findViewById(R.id.EditTextCollapseButton).setVisibility(View.VISIBLE);
                searchView.findViewById(R.id.EditTextCollapseButton).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // isExpanded starts false, so the first tap expands every group and
                        // switches the icon to up.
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
                        // This dialog is dismissed before the listener opens the next list, so the
                        // two are never shown together.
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
         * Case-insensitive substring match on the category name. Empty input matches every
         * category, results keep the original order, and entries equal to one already added are
         * skipped.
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
         * Applies to every group the adapter reports, so the adapter must already be set on the
         * list.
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

}
