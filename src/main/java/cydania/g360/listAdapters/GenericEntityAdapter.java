package cydania.g360.listAdapters;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;

import cydania.g360.interfaces.IHasName;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter which is the base for the implementation of adapters for lists.
 *
 *
 * @param <TData>       data object type of the adapter, important for generic work on the data
 * @param <TViewHolder> used viewholder type for easy access on the UI elements
 * @see GenericEntityFilterAdapter
 */
public abstract class GenericEntityAdapter<TData extends IHasName, TViewHolder> extends ArrayAdapter<TData> implements SectionIndexer {

    /**
     * Base list of data displayed in th adapter, which can be modified through synchronization
     * with the {@link GenericEntityFilterAdapter#dataValues } list
     */
    protected List<TData> data = Collections.emptyList();
    /**
     * Layout resource inflated for each newly created row.
     */
    private int layout;
    /**
     * Maps each list position to the upper-cased first letter of its name, or "" for an empty
     * name.
     */
    private SparseArray<String> mapIndex;
    /**
     * Distinct section letters, sorted.
     */
    private List<String> sections;

    /**
     * creates an instance of the list adapter showing data in a simple list without any
     * filter and section setup option
     *
     * @param context used application context
     * @param layout  used layout id to show data
     * @param data    list of <TData> to display
     * @see GenericEntityAdapter#GenericEntityAdapter(Context, int, List, boolean)
     */
    public GenericEntityAdapter(Context context, int layout, List<TData> data) {
        // Without indexes, sections and mapIndex stay null, so the SectionIndexer methods need the
        // four-argument constructor with createIndexs true.
        this(context, layout, data, false);
    }

    /**
     * creates an instance of the list adapter showing data in a simple list without any
     * filter option
     *
     * @param context      used application context
     * @param layout       used layout id to show data
     * @param data         list of <TData> to display
     * @param createIndexs indicates if the interface {@link android.widget.SectionIndexer} should
     *                     be used to navigate on the list
     */
    GenericEntityAdapter(Context context, int layout, List<TData> data, boolean createIndexs) {
        // The same list is passed to ArrayAdapter, but getItem and getCount read this.data, which
        // setData can later replace.
        super(context, layout, data);
        this.data = data;
        this.layout = layout;
        // Indexes are built once from this initial list; setData does not rebuild them.
        if (createIndexs)
            initPosForSection(data);
    }


    /**
     * sets the internal property for data on the adapter regardless if it's unmodified (synchronized)
     * or not - ATTENTION - not safe when dealing with filter and sections on the list
     *
     * @param values list of new data to use
     */
    public void setData(List<TData> values) {
        // Keeps the reference it is given rather than a copy, and leaves the section index
        // unchanged.
        this.data = values;
        this.notifyDataSetChanged();
    }

    /**
     * The upper-cased simple class name; for FormsNewListAdapter this is "FORMSNEWLISTADAPTER".
     */
    protected String getTag() {
        return this.getClass().getSimpleName().toUpperCase();
    }


    @Override
    public TData getItem(int position) {
        return data.get(position);
    }

    @Override
    public int getCount() {
        // A null data list is treated as empty.
        return data != null ? data.size() : 0;
    }


    /**
     * creates a view for data on position with the used viewholder and
     * calls {@link GenericEntityAdapter#setLayoutForItem} method
     * for initialize the view with values
     *
     * @param position position of the item for which the view should be built
     * @param convertView view to modify in case of reusable views
     * @param parent the parent view that this view will be attached to
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;
        TViewHolder viewHolder = null;

        // The view holder is created once per inflated view and kept in its tag. Recycled views
        // reuse it, so setLayoutForItem must reset every attribute it changes.
        if (convertView == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(layout, parent, false);
            viewHolder = getViewHolder(v);
            v.setTag(viewHolder);
        } else {
            viewHolder = (TViewHolder) v.getTag();
        }

        TData item = getItem(position);

        // specific filling of the view object
        setLayoutForItem(position, item, viewHolder);

        return v;
    }

    /**
     * creates the viewholder for the used view
     *
     * @param v used view to create the viewholder for
     * @return fully initialized viewholder to use
     */
    protected abstract TViewHolder getViewHolder(View v);

    /**
     * method which can contain specific modifications on the view based on element state and/or data content
     *
     * @param position position of the element
     * @param item <TData> object to display
     * @param viewHolder current viewholder object
     */
    protected abstract void setLayoutForItem(int position, TData item, TViewHolder viewHolder);


    /**
     * Example: names "beta", "Alpha", "" give sections ["", "A", "B"] and mapIndex {0:"B", 1:"A",
     * 2:""}. Empty names fall into the "" section, which sorts first.
     */
    private void initPosForSection(List<TData> dataList) {
        sections = new ArrayList<String>();
        mapIndex = new SparseArray<>();
        for (int i = 0; i < dataList.size(); i++) {
            String sLastName;
            if (!TextUtils.isEmpty(dataList.get(i).getName())) {
                sLastName = dataList.get(i).getName().substring(0, 1).toUpperCase();
                if (!sections.contains(sLastName)) {
                    sections.add(sLastName);
                }
                mapIndex.put(i, sLastName);
            } else {
                if (!sections.contains("")) {
                    sections.add("");
                }
                mapIndex.put(i, "");
            }

        }
        // Sorted only after collecting, so section order is alphabetical and not order of first
        // appearance.
        Collections.sort(sections);
    }

    @Override
    public int getPositionForSection(int section) {
        // A section index past the end maps to the top of the list.
        if (section >= sections.size()) {
            return 0;
        }
        // SparseArray.indexOfValue compares by reference. The string in sections is the very
        // instance stored for the first item with that letter, so this finds that item's position.
        int position = mapIndex.keyAt(mapIndex.indexOfValue(sections.get(section)));
        return position;
    }

    @Override
    public int getSectionForPosition(int position) {
        return sections.indexOf(mapIndex.get(position).toUpperCase());
    }

    @Override
    public Object[] getSections() {
        return sections.toArray();
    }
}
