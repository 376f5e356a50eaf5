package cydania.g360.cydania.dialogs;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import cydania.g360.R;
import cydania.g360.data.geoobjects.GeoObject;
import cydania.g360.data.geoobjects.GeoObjectCategory;
import cydania.g360.data.task.ObjectAttributeDesc;
import cydania.g360.data.value.Item;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.dialog.MomentDialogFragment;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.util.EntityHelper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Dialog fragments for choosing a geo object category and for building a search over one
 * category's objects.
 */
public abstract class GeoObjectDialogs {

    /**
     * Callback for the category picker; a pick and a cancel are reported separately.
     */
    public static interface IOnGeoObjectCategoryPickedListener {

        void onGeoObjectCategoryPicked(GeoObjectCategory mgoc);

        void onGeoObjectCategoryPickerCanceled();
    }

    /**
     * Receives a finished search. The first form is used for a search by object name, with the key
     * "KEYNAME"; the second carries the chosen attribute description.
     */
    public static interface IOnGeoObjectSearchListener {

        public void onGeoSearchClicked(GeoObjectCategory category, String key, String value);

        public void onGeoSearchClicked(GeoObjectCategory category, ObjectAttributeDesc attribute, String value);
    }

        /**
         * Lets the user pick a category, then "Object name" or one attribute, then one of the
         * values found in that category, and passes the three to the listener. Each step is locked
         * until the one before it is set and the values have finished loading.
         */
        public static class GeoObjectSearchDialog extends MomentDialogFragment {

            private int headerIcon;
            private String headerText;
            private GeoObjectCategory currentCategory;
            private List<String> currentAttributeValues;
            private ObjectAttributeDesc currentAttribute;
            private boolean isNameSearch;
            private String currentValue;
            private boolean isValuesLoading;

            private IOnGeoObjectSearchListener listener;


            public GeoObjectSearchDialog() {
            }

            /**
             * The listener is set only here, so instances made with the no-arg constructor have
             * none.
             */
            public static GeoObjectSearchDialog newInstance(IOnGeoObjectSearchListener listener) {
                GeoObjectSearchDialog f = new GeoObjectSearchDialog();
                f.listener = listener;
                return f;
            }

            /**
             * Read in onCreateView, so it has to be set before the dialog is shown; null falls
             * back to the object info title.
             */
            public void setHeaderText(String text) {
                this.headerText = text;
            }

            /**
             * Zero means unset and falls back to the location icon.
             */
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

                categoryPicker = ViewHelpers.createListLayout(getActivity(), getCustomString(R.string.CYDANIA_CATEGORY), null, R.drawable.ic_file_document_blue_48dp);
                categoryPicker.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        GeoObjectCategoryPickerDialog dialog = GeoObjectCategoryPickerDialog.newInstance(new IOnGeoObjectCategoryPickedListener() {

                            @Override
                            public void onGeoObjectCategoryPicked(GeoObjectCategory category) {

                                // A new category always restarts from name search with no value
                                // chosen. isValuesLoading is set before setValueInfo so the value
                                // row shows the loading text instead of going blank.
                                currentCategory = category;
                                setCategoryInfo();
                                isNameSearch = true;
                                currentAttribute = null;
                                setAttributeInfo();
                                currentValue = null;
                                isValuesLoading = true;
                                setValueInfo();
                                new GeoObjectLoaderTask(category).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            }

                            @Override
                            public void onGeoObjectCategoryPickerCanceled() {
                            }
                        });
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

                        // The attribute list is built from the current category, and the value
                        // list is still being rebuilt while loading.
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
                                // "KEYNAME" is the pseudo attribute for the object name, added as
                                // the first item below. It is also the key used in the result
                                // cache and in the search callback.
                                isNameSearch = selectedItem.getiKey().equals("KEYNAME");
                                // If no attribute matches the key, currentAttribute stays null
                                // outside name search. The attribute label is hidden and the value
                                // picker stays locked.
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

                        // Values exist only after a category and an attribute (or name search) are
                        // chosen and the loader task has finished.
                        if (currentCategory == null || (currentAttribute == null && !isNameSearch) || currentAttributeValues == null || isValuesLoading) {
                            return;
                        }
                        PickerDialogHandler.ItemListPickerDialog itemListDialog = PickerDialogHandler.ItemListPickerDialog.newInstance(new PickerDialogHandler.OnListElementsPickedListener() {

                            @Override
                            public void OnListElementsPicked(List<Item> list) {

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
                        // The search field is shown only for more than five values; with exactly
                        // five there is none.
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

                        // Name search wins when set. With no value chosen, neither branch runs and
                        // the click does nothing.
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

                // As a real dialog no shadow is drawn; embedded in a layout it gets one.
                boolean withoutShadow = getShowsDialog();

                // Dialog holen
                return ViewHelpers.generateDialogLayout(this.getActivity(), header, buttons, itemsLayout, !withoutShadow);
            }

            /**
             * Assigned in onCreateView; the set*Info methods must not run before that.
             */
            View categoryPicker;
            View attributePicker;
            View valuePicker;

            /**
             * Shows the category name under the picker, or hides the line when no category is
             * chosen.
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
             * Priority: the attribute label, then "Object name" for name search, otherwise the
             * line is hidden.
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
             * Priority: the chosen value, then the loading text while values are loaded, otherwise
             * the line is hidden.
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
             * Synchronized so that two loader tasks started by quick re-picks fill the list one
             * after the other. It reads currentCategory, currentAttribute and isNameSearch as they
             * are when it runs, not as they were when the task started.
             */
            synchronized private void initAttributeValues() {
                try {
                    // A cached, already sorted list for this category and key is used as is.
                    currentAttributeValues = GeoDataHandler.getInstance().getSearchResultsById(currentCategory.getId(), isNameSearch ? "KEYNAME" : currentAttribute.getName());
                    if (currentAttributeValues == null) {
                        long start = System.currentTimeMillis();
                        currentAttributeValues = new ArrayList<String>();
                        // Collects the distinct non-null values of the chosen field. For example,
                        // names "B", null, "A", "B" give "A", "B" after sorting. contains() makes
                        // this quadratic in the number of objects.
                        for (GeoObject go : GeoDataHandler.getInstance().getSearchObjectById(currentCategory.getId())) {
                            String value = isNameSearch ? go.getName() : go.getObjectAttributeValue(currentAttribute);
                            if (value != null && !currentAttributeValues.contains(value)) {
                                currentAttributeValues.add(value);
                            }
                        }
                        Log.i("SEARCHDIALOG", "SEARCHRESULT: CALC RESULTS FOR CATEGORY: " + currentCategory.getName() + " RESULTS: " + currentAttributeValues.size() + " DURATION: " + (System.currentTimeMillis() - start));
                        // Empty results are not cached, so they are computed again on the next
                        // pick.
                        if (currentAttributeValues.size() > 0) {
                            Collections.sort(currentAttributeValues);
                            HashMap<String, List<String>> index = GeoDataHandler.getInstance().getSearchResultIndex(currentCategory.getId());
                            if (index == null) {
                                index = new HashMap<String, List<String>>();
                            }
                            index.put(isNameSearch ? "KEYNAME" : currentAttribute.getName(), currentAttributeValues);
                            // The cache is two levels: category id to a map of key ("KEYNAME" or
                            // attribute name) to its sorted values.
                            GeoDataHandler.getInstance().getSearchResultIndex().put(currentCategory.getId(), index);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Set after the try block, so a failed load still unlocks the pickers, leaving the
                // value list null or partly filled.
                isValuesLoading = false;
            }

            /**
             * Loads all objects of one category off the UI thread, stores them in the search
             * index, then builds the value list for the current selection.
             */
            class GeoObjectLoaderTask extends AsyncTask {

                private GeoObjectCategory category;
                List<GeoObject> matchingObjects;

                public GeoObjectLoaderTask(GeoObjectCategory category) {
                    this.category = category;
                }

                @Override
                protected Object doInBackground(Object[] arg0) {
                    try {
                        long start = System.currentTimeMillis();
                        // Objects already in the index are reused; otherwise they are read from
                        // the database for the current project and stored there. This happens
                        // before initAttributeValues, which reads them through
                        // getSearchObjectById.
                        List myObjects = GeoDataHandler.getInstance().getSearchObjectById(category.getId());
                        if (myObjects == null) {
                            myObjects = DaoFactory.getInstance().createGeoObjectDao().getFiltered(null, GeoDataHandler.getInstance().getCurrentProjectId(), EntityHelper.entityToList((UUID)category.getId()), 0);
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
                        setValueInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
