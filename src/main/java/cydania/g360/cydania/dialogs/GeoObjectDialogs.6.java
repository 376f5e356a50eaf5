package cydania.g360.cydania.dialogs;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cydania.g360.R;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.geoobjects.GeoObjectView;
import cydania.g360.data.task.ObjectAttributeDesc;
import cydania.g360.cydania.construction.Coordinate;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.MomentDialogFragment;
import cydania.g360.listAdapters.GeoObjectViewAdapter;
import cydania.g360.listAdapters.unit.PaginationListViewLoader;
import cydania.g360.listAdapters.unit.PaginationScrollListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Groups the geo object dialog fragments and the callback interfaces they report through.
 */
public abstract class GeoObjectDialogs {

    public static class GeoObjectEditMandatoryWarningDialog extends MomentDialogFragment {


        private OnGeoEditMandatoryFieldsListener listener;


        public static GeoObjectEditMandatoryWarningDialog newInstance(OnGeoEditMandatoryFieldsListener listener){

            GeoObjectEditMandatoryWarningDialog dialog = new GeoObjectEditMandatoryWarningDialog();
            // The listener is kept in a field, not in the fragment arguments, so an instance the
            // system recreates from its empty constructor has no listener.
            dialog.listener = listener;
            return dialog;

        }



        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            LinearLayout header, buttons, content;
            header = ViewHelpers.createAlternativeDialogHeader(getActivity(),getCustomString(R.string.STRUCT_MANDATORY_HEADER),R.drawable.ic_information_white_48dp);

            buttons = ViewHelpers.createDialogButtons(getActivity(),getCustomString(R.string.Menu_Werte), R.drawable.ic_play_circle_blue_48dp,getCustomString(R.string.Menu_Back),R.drawable.ic_arrow_left_bold_circle_blue_48dp);
            // The left button is highlighted as the main action: editing the mandatory values.
            buttons.findViewById(R.id.LLDBLeft).setBackgroundResource(R.drawable.selector_chosen);
            ((TextView) buttons.findViewById(R.id.DBTextLeft)).setTextColor(getResources().getColor(R.color.White));
            buttons.findViewById(R.id.LLDBLeft).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener runs before dismiss(). A null listener passed to newInstance
                    // throws here.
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

            content = ViewHelpers.createInfoView(getActivity(),getCustomString(R.string.GEOOBJECT_MANDATORY_WARNING),R.drawable.bg_white,R.drawable.ic_alert_blue_48dp,false);

            // The layout is told whether the fragment is embedded rather than shown as a dialog.
            return ViewHelpers.generateDialogLayout(getActivity(), header,buttons,content,!getShowsDialog());


        }



    }

    /**
     * Shows a list of geo objects to pick from, with optional search, sorting and paging. Every
     * setter is read only in onCreateView, so call them before the dialog is shown.
     */
    public static class GeoObjectPickerDialog extends MomentDialogFragment {
        private List<GeoObjectView> geoObjects;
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
            // The time taken from here until onViewCreated is logged as the draw time.
            startDraw = System.currentTimeMillis();
            LinearLayout header, buttons, content;
            // A null header text and a header icon of 0 both fall back to the defaults.
            header = ViewHelpers.createAlternativeDialogHeader(getActivity(), headerText == null ? getCustomString(R.string.CYDANIA_OBJECTINFO) : headerText, headerIcon == 0 ? R.drawable.ic_my_location_white : headerIcon);

            content = new LinearLayout(getActivity());
            content.setOrientation(android.widget.LinearLayout.VERTICAL);
            content.setGravity(Gravity.LEFT);
            content.setBackgroundResource(R.color.White);

            // On a null or empty list, no search box, sort button or adapter is created, only the
            // no-data view. So the sort menu and setCompareMode cannot be reached with a null
            // adapter.
            if (geoObjects != null && geoObjects.size() > 0) {
                LinearLayout searchLayout;

                if (hasSearch) {
                    // Shallow copy: it holds the same GeoObjectView instances, but in its own
                    // order, so sorting it leaves the caller's list order untouched.
                    clonedList = new ArrayList<>();
                    for (GeoObjectView cloned : geoObjects) {
                        clonedList.add(cloned);
                    }
                    LayoutInflater inflater2 = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    searchLayout = (LinearLayout) inflater2.inflate(R.layout.edittextbox, container, false);
                    searchLayout.findViewById(R.id.LLEditTextBlockButton).setVisibility(View.GONE);
                    EditText searchEdit = (EditText) searchLayout.findViewById(R.id.editTextSearch);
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

                            // Filtering always starts from the full geoObjects list, not from the
                            // first page shown, so items not yet paged in can still match.
                            adapter.search(geoObjects, s.toString());
                            searchInfo.setText(getCustomString(R.string.LIST_COUNT) + ": " + adapter.getCount());
                            Log.i("LISTSEARCH", "RESULT ITEMS: " + adapter.getCount());
                        }
                    });
                    searchInfo = (TextView) searchLayout.findViewById(R.id.editTextLabel);
                    // The count label starts hidden, but afterTextChanged still keeps its text
                    // current.
                    searchInfo.setVisibility(View.GONE);
                    searchInfo.setText(getCustomString(R.string.LIST_COUNT) + ": " + geoObjects.size());
                    searchLayout.findViewById(R.id.EditTextFilterButton).setVisibility(View.VISIBLE);
                    searchLayout.findViewById(R.id.EditTextFilterButton).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showSortMenu(v);
                        }
                    });
                    content.addView(searchLayout);
                }

                List<GeoObjectView> fullList = hasSearch ? clonedList : geoObjects;
                // The pagination listener and the first page share this copy, so sorting or
                // filtering the source lists later does not change what gets paged in. For
                // example, 25 items give a first page of 10, and the remaining 15 come from this
                // list while scrolling.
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
                lv.setOnScrollListener(new PaginationScrollListener(paginationList, new PaginationListViewLoader() {
                    @Override
                    public void newLoadedItems(List<GeoObjectView> objectViews) {
                        adapter.addAll(objectViews);
                    }
                }));
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The item is taken from the adapter, because the row position refers to
                        // the filtered and paged rows, not to geoObjects.
                        listener.onGeoObjectPicked(adapter.getItem(position));
                        // closeOnClick defaults to true. setCloseOnPick(false) keeps the dialog
                        // open so several objects can be picked in a row.
                        if(closeOnClick) {
                            dismiss();
                        }
                    }
                });

                if (hasSearch) {
                    // Focus goes to the list, not the search field, when the dialog opens.
                    lv.requestFocus();
                }

                content.addView(lv);
            } else {
                content.addView(ViewHelpers.createInfoView(getActivity(), getCustomString(R.string.OV_NODATA), R.color.White, R.drawable.ic_alert_blue_48dp, false));

            }
            // Without a new-search listener only a Back button is shown. With one, the left button
            // triggers a new search and the right one goes back.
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
                        // The listener is notified before the dialog is dismissed.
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

        private void showSortMenu(View v) {
            QuickActionBar bar = new QuickActionBar(getActivity());
            bar.setViewMode(1);
            final QuickAction name = new QuickAction(getActivity(), "0", R.drawable.ic_edit_object, getCustomString(R.string.MAP_OBJECT_NAME));
            name.setShowSeperator(false);
            bar.addQuickAction(name);
            // The distance sort is only offered with a known position, because mode 3 measures
            // from it.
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

        private void setCompareMode(int compareMode) {
            for (GeoObjectView oview : getList()) {
                oview.setCompareMode(compareMode);
                if (compareMode == 3) {
                    try {
                        // Only mode 3 computes distances, and the distance action is only offered
                        // when myPositionForDistance is non-null. A failed distance is printed and
                        // that item keeps whatever distance it had before, so the sort still runs.
                        oview.setDistance(oview.getDistanceFromPoint(myPositionForDistance));


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // This is set inside the loop, so it is only called when the list has items.
                    // The last call decides whether distances are drawn.
                    adapter.setDrawDistance(true);
                } else {
                    adapter.setDrawDistance(false);
                }
            }
            // This sorts the dialog's own list: clonedList when search is on, otherwise the
            // caller's geoObjects list itself. The adapter got a separate copy in onCreateView, so
            // sorting alone does not reorder its rows.
            Collections.sort(getList());
            adapter.notifyDataSetChanged();
        }

        private List<GeoObjectView> getList() {
            return hasSearch ? clonedList : geoObjects;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            Log.i("DRAW", "GEOOBJECTPICKER DRAW: " + (System.currentTimeMillis() - startDraw) + " ms");
        }

        public void setCloseOnPick(boolean value) {
            this.closeOnClick = value;
        }

        public void setParentObject(GeoObjectView mother) {
            this.parentObject = mother;
        }
    }

    /**
     * Holds the object, its category, an optional pick listener and the current position, all set
     * through newInstance and the setters.
     */
    public static class GeoObjectDetailsDialog extends MomentDialogFragment {


        private GeoObjectView geoObjectView;
        private GeoObjectCategory geoObjectCategory;
        private IOnGeoObjectPickedListener listener;
        private Coordinate myPosition;
        private View aHLL, depthLL;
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


    }

    public interface IOnGeoObjectPickedListener {
        public void onGeoObjectPicked(GeoObjectView view);

        public void onGeoObjectChangeCategory();

        /**
         * Default no-op, so implementers only override it when they need to react to cancel.
         */
        public default void onGeoObjectCancel() {}

        public void onGeoObjectShowForms();

        public void onGeoObjectShowImages();

        public void onGeoObjectTakePicture();

        void onGeoObjectEditData(GeoObjectView geoObjectView);
    }

    public interface IOnGeoObjectNewSearchListener {
        public void onNewSearchClicked();
    }

    public interface OnGeoEditMandatoryFieldsListener{
        public void onMandatoryFieldsEdit();

    }

}
