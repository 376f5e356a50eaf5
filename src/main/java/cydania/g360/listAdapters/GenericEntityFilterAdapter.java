package cydania.g360.listAdapters;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Filter;

import cydania.g360.data.value.Item;
import cydania.g360.interfaces.IHasName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *  base filterable list adapter which synchronizes the shown list with a internal copy
 *  based on the filter terms input by the user
 *
 * @param <T> type of the data held in the list adapter
 * @param <TV> used viewholder type
 * @see GenericEntityAdapter
 */
public abstract class GenericEntityFilterAdapter<T extends IHasName, TV> extends GenericEntityAdapter<T, TV> {

    /**
     * When true, an item's description is searched as well as its name.
     */
    private boolean searchInDesc;

    /**
     * base list with unchanged data displayed in the adapter to synchrnize the {@link GenericEntityAdapter#data }
     * list used for filtering which gets changed by the filtering and can not be trusted
     */
    private List<T> dataValues;
    /**
     * Created lazily on the first getFilter call and reused afterwards.
     */
    private NameDataFilter filter;
    /**
     * Terms of the last non-empty search, or null after an empty one.
     */
    private String[] currentSearchTerms;

    /**
     * creates an instance of the generic adapter with the filter functionality for the list
     *
     * @param context application context
     * @param layout  used layout id
     * @param data    list of data to display
     * @see GenericEntityFilterAdapter#GenericEntityFilterAdapter(Context, int, List, boolean) 
     */
    public GenericEntityFilterAdapter(Context context, int layout, List<T> data) {
        super(context, layout, data);
    }

    /**
     * creates an instance of the generic adapter with the filter functionality for the list
     *
     * @param context      application context
     * @param layout       used layout id
     * @param data         list of data to display
     * @param createIndexs indicates if the interface {@link android.widget.SectionIndexer} should
     *                     be used to navigate on the list
     */
    public GenericEntityFilterAdapter(Context context, int layout, List<T> data, boolean createIndexs) {
        super(context, layout, data, createIndexs);
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new NameDataFilter();
        }
        return filter;
    }

    public String[] getCurrentSearchTerms() {
        return currentSearchTerms;
    }

    public void setSearchInDesc(boolean searchInDesc) {
        this.searchInDesc = searchInDesc;
    }

    private class NameDataFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence searchTerm) {
            FilterResults results = new FilterResults();

            // The snapshot is taken once, on the first filter run, before any result has replaced
            // data. Every later search starts from it, so lists set afterwards through setData are
            // not searched.
            if (dataValues == null) {
                synchronized (data) {
                    dataValues = new ArrayList<>(data);
                }
            }

            // if the search string is empty, return the list of all values
            if (searchTerm.length() == 0) {
                currentSearchTerms = null;
                synchronized (data) {
                    ArrayList<T> list = new ArrayList<T>(dataValues);
                    results.values = list;
                    results.count = list.size();
                }
            } else { // else create a list from all matching search terms

                // create empty result list and split search string in single terms
                ArrayList<T> newValues = new ArrayList<T>();
                // Example: "Red  Pump" gives ["red", "pump"]. Leading whitespace yields an empty
                // first term, which every name contains.
                String[] terms = searchTerm.toString().toLowerCase().split("\\s+");

                currentSearchTerms = terms;

                // iterate over elements to check for search term match
                for (T masterElem : dataValues) {
                    String searchString = masterElem.getName().toLowerCase();

                    // The description is joined with a space. Terms never contain whitespace, so
                    // none can match across the join.
                    if (searchInDesc && !TextUtils.isEmpty(masterElem.getDescription()))
                        searchString = searchString + " " + masterElem.getDescription().toLowerCase();

                    int matches = 0;

                    // iterate over search terms and look if the data element name contains the term
                    for (String term : terms) {
                        // Substring match that ignores term order; an item is kept only if it
                        // contains every term.
                        if (searchString.contains(term))
                            matches++;
                    }

                    // add data element to the result list if the name contains all terms
                    if (matches == terms.length) {
                        newValues.add(masterElem);
                    }
                }

                results.values = newValues;
                results.count = newValues.size();
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Each Item gets the raw constraint and compare mode 4 before the list is sorted by
            // Item's natural order. This assumes an ItemAdapter holds only Items.
            if (GenericEntityFilterAdapter.this instanceof ItemAdapter) {
                List list = (List) results.values;

                for (Item m : (List<Item>) list) {
                    m.setSearchString(constraint.toString());
                    m.setCompareMode(4);
                }

                Collections.sort(list);

                // replace list
                GenericEntityFilterAdapter.this.setData(list);
            } else {
                // Filter results replace the shown list; dataValues keeps the full list.
                GenericEntityFilterAdapter.this.setData((List<T>) results.values);
            }
        }

    }
}
