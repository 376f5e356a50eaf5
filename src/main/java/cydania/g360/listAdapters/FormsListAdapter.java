package cydania.g360.listAdapters;

import android.content.Context;

import cydania.g360.R;
import cydania.g360.interfaces.IHasName;

import java.util.List;

/**
 * Parent class for custom adapters that display lists of forms
 */
public abstract class FormsListAdapter<T extends IHasName, TViewHolder> extends GenericEntityAdapter<T, TViewHolder> {
    /**
     * Starts false, so the built-in order is descending until set or toggled.
     */
    protected boolean isSortAsc;
    private int filterMode;

    /**
     * @param context from Activity
     * @param forms list of entries to display
     */
    FormsListAdapter(Context context, List<T> forms) {
        // Every subclass inflates rows from value_list_item, so their view holders look up ids in
        // that layout.
        super(context, R.layout.value_list_item, forms);
    }

    /**
     *
     * @return current built-in direction order for sorting
     */
    public boolean isSortAsc() {
        return isSortAsc;
    }

    /**
     *
     * @param isSortAsc true for Asc, false for desc
     *                  change direction of built in sort order
     */
    public void setSortAsc(boolean isSortAsc) {
        // Sets the direction only; it does not re-sort. Call sortData(false) to apply it.
        this.isSortAsc = isSortAsc;
    }

    /**
     * @return current filter mode
     */
    public int getFilterMode() {
        return filterMode;
    }

    /**
     * set current filter mode
     *
     * @param filterMode filter mode to use
     */
    public void setFilterMode(int filterMode) {
        // Only stores the value in this class's field.
        this.filterMode = filterMode;
    }

    /**
     * @param reverse if true, the built-in sort order direction is toggled
     */
    public abstract void sortData(boolean reverse);

}
