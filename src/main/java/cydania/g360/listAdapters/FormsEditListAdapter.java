/*
 * Binds FormInfo entries to list rows in two modes. MODE_EDIT groups forms under date headers
 * (today, this week, this month, older) by last-change or creation date. MODE_FINISH groups open
 * and finished forms and gives open ones a finish button. sortData reorders the list, then
 * calculateHeaderIndex records the first position of each group, and setLayoutForItem shows a
 * header only on a row whose position matches one of those indices, so headers fit only the
 * current order. Rows are reused through ViewHolder, so binding sets header visibility on every
 * path and clears or hides the main-values container before filling it.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActForms;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.value.MainViewValue;
import cydania.g360.data.value.Value;
import cydania.g360.logic.datahandler.FileDataHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Adapter for forms being edited or finished; the mode fixed in the constructor chooses both the
 * grouping in calculateHeaderIndex and the row layout in setLayoutForItem.
 */
public class FormsEditListAdapter extends FormsListAdapter<FormInfo, FormsEditListAdapter.ViewHolder> {

    /**
     * Caches the row's child views, looked up once per inflated row, so binding a reused row
     * avoids repeated findViewById calls.
     */
    public static class ViewHolder {
        TextView main;
        TextView sub;
        ImageView icon;
        LinearLayout header;
        LinearLayout bottom;
        LinearLayout docs;
        LinearLayout actionContainer;
        ImageButton button;
        ImageView rightImage;
        LinearLayout mainValuesContainer;

        /**
         * Position last bound to this holder; set on every bind, including when the item is null.
         */
        public int pos;

        public ViewHolder(View row) {

            main = (TextView) row.findViewById(R.id.valueListElementTextMain);
            sub = (TextView) row.findViewById(R.id.valueListElementTextSub);
            icon = (ImageView) row.findViewById(R.id.valueImageType);
            header = (LinearLayout) row.findViewById(R.id.LLValueListItemHeader);
            bottom = (LinearLayout) row.findViewById(R.id.LLValueListBottom);
            docs = (LinearLayout) row.findViewById(R.id.LLValueListDocs);
            actionContainer = (LinearLayout) row.findViewById(R.id.LLValueListItemRight);
            button = (ImageButton) row.findViewById(R.id.valueImageButton);
            rightImage = (ImageView) row.findViewById(R.id.listImageValue);
            mainValuesContainer = (LinearLayout) row.findViewById(R.id.LLMainValuesContainer);
        }
    }

    /**
     * Values for filterMode: which date field sortData orders by and calculateHeaderIndex buckets
     * on.
     */
    public static final int FILTER_LASTEDIT = 0;
    public static final int FILTER_CREATION = 1;

    public int getFilterMode() {
        return filterMode;
    }

    /**
     * Values for mode; any other value leaves the comparator returning 0 and no group headers
     * shown.
     */
    public static final int MODE_EDIT = 2;
    public static final int MODE_FINISH = 3;

    /**
     * Kept apart from the parent's field; getFilterMode above returns this one, and only
     * filterData changes it.
     */
    private int filterMode;
    private int mode;
    /**
     * Bucket boundaries, set only in MODE_EDIT and only at construction, so they stay those of the
     * moment the adapter was created; in other modes they stay null and are never read.
     */
    private Date today;
    private Date firstThisWeek;
    private Date firstThisMonth;

    /**
     * First list position of each group, or -1 when the group has no item; rebuilt after every
     * sort.
     */
    private int todayIndex;
    private int firstThisWeekIndex;
    private int firstThisMonthIndex;
    private int firstOlderIndex;
    private int firstCheckedIndex;
    private int firstUncheckedIndex;

    /**
     * The list is not sorted here, so the first header indices reflect the order the caller passed
     * in until sortData runs.
     */
    public FormsEditListAdapter(Context context, List<FormInfo> forms, int mode) {
        super(context, forms);

        this.mode = mode;
        filterMode = FILTER_LASTEDIT;

        // Reads the current time from the Controller clock, the same clock renderFinishTimer uses
        // for remaining time.
        if (mode == MODE_EDIT) {
            today = new Date(Controller.get().clock_getCurrentTimeMillis());
            firstThisWeek = DateHelpers.getFirstDayOfWeek(today);
            firstThisMonth = DateHelpers.getFirstDayOfMonth(today);
        }

        calculateHeaderIndex();
    }

    /**
     * Scans the list once and stores the first position of each group, assuming the list is
     * already ordered so that each group's items are adjacent.
     */
    private void calculateHeaderIndex() {
        todayIndex = -1;
        firstThisWeekIndex = -1;
        firstThisMonthIndex = -1;
        firstOlderIndex = -1;
        firstCheckedIndex = -1;
        firstUncheckedIndex = -1;

        long start = System.currentTimeMillis();

        long date;
        // For example, descending items dated today, yesterday in the same week, earlier this
        // month and last year give todayIndex 0, firstThisWeekIndex 1, firstThisMonthIndex 2 and
        // firstOlderIndex 3.
        for (int i = 0; i < getCount(); i++) {
            if (filterMode == FILTER_LASTEDIT) {
                date = getItem(i).getLastChangeDate();
            } else {
                date = getItem(i).getCreationDate();
            }

            // The else-if chain lets one item set at most one index; a later item in an
            // already-found bucket fails the remaining checks and changes nothing.
            if (mode == MODE_EDIT) {
                if (todayIndex == -1 && DateHelpers.compareDate(new Date(date), today) == 0) {
                    todayIndex = i;
                } else if (firstThisWeekIndex == -1 && DateHelpers.compareDate(new Date(date), firstThisWeek) >= 0 && DateHelpers.compareDate(new Date(date), today) < 0) {
                    // This week means from the week's first day up to, but not including, today;
                    // when today is the first day of the week this bucket is always empty.
                    firstThisWeekIndex = i;
                } else if (firstThisMonthIndex == -1 && DateHelpers.compareDate(new Date(date), firstThisMonth) >= 0 && DateHelpers.compareDate(new Date(date), firstThisWeek) < 0) {
                    firstThisMonthIndex = i;
                } else if (firstOlderIndex == -1 && DateHelpers.compareDate(new Date(date), firstThisMonth) < 0) {
                    // Older means before the first day of the current month.
                    firstOlderIndex = i;
                }
            } else {
                // status 0 = open, 1 = finished
                if (firstUncheckedIndex == -1 && getItem(i).getFormInstance().getStatus() == 0) {
                    // Only statuses 0 and 1 are grouped; an item with any other status starts no
                    // group.
                    firstUncheckedIndex = i;
                } else if (firstCheckedIndex == -1 && getItem(i).getFormInstance().getStatus() == 1) {
                    firstCheckedIndex = i;
                }

                // Both finish-mode groups are found, so the rest of the list cannot change any
                // index.
                if (firstUncheckedIndex != -1 && firstCheckedIndex != -1) {
                    break;
                }
            }
        }
        // Elapsed milliseconds of the scan, written to the log under the HISTORY tag.
        long endTime = System.currentTimeMillis()-start;
        Log.i("HISTORY", "HISTORY HEADER CALC TIME: " + endTime);
    }


    /**
     * Fills one row: shared info (name, status line, counts, docs), then mode-specific header,
     * main values and right-hand action.
     */
    @Override
    protected void setLayoutForItem(final int pos, final FormInfo item, ViewHolder holder) {
        holder.pos = pos;

        // A null item keeps whatever the reused row showed before.
        if (item == null) return;

        holder.icon.setImageResource(R.drawable.ic_clipboard_text_blue_48dp);
        holder.main.setText(item.getFormDescription().getName((ActMoment) getContext()));
        holder.main.setTextAppearance(getContext(), R.style.myTextViewStyleDarkBold);

        // Finished forms (status 1) show the finish time in the sub line and hide the third bottom
        // cell; open forms hide the sub line and show the last-change time in that cell.
        if (item.getFormInstance().getStatus() == 1) {
            holder.sub.setText(ActMoment.getCustomString(getContext(), R.string.OVFORMS_FINISH) + ": " + DateHelpers.getDateTimeSimpleFromTime(item.getLastChangeDate(), getContext()));
            holder.sub.setVisibility(View.VISIBLE);
            holder.bottom.findViewById(R.id.ValueListBottomImage3).setVisibility(View.GONE);
            holder.bottom.findViewById(R.id.ValueListBottomText3).setVisibility(View.GONE);
            holder.sub.setTextAppearance(getContext(), R.style.myTextViewStyleSmallDark);
        } else {
            holder.sub.setVisibility(View.GONE);
            holder.bottom.findViewById(R.id.ValueListBottomImage3).setVisibility(View.VISIBLE);
            holder.bottom.findViewById(R.id.ValueListBottomText3).setVisibility(View.VISIBLE);
        }
        holder.bottom.setVisibility(View.VISIBLE);
        ((ImageView) holder.bottom.findViewById(R.id.ValueListBottomImage1)).setImageResource(R.drawable.ic_pencil_blue_18dp);
        ((TextView) holder.bottom.findViewById(R.id.ValueListBottomText1)).setText(String.valueOf(item.countVisibleVDs()));

        // Top-level value count; shows 0 when the form has no value list.
        int c = 0;
        if (item.getValues() != null)
            c = item.countTopLevelValues();
        ((TextView) holder.bottom.findViewById(R.id.ValueListBottomText2)).setText(String.valueOf(c));

        ((ImageView) holder.bottom.findViewById(R.id.ValueListBottomImage3)).setImageResource(R.drawable.ic_clock_blue_18dp);
        ((TextView) holder.bottom.findViewById(R.id.ValueListBottomText3)).setText(DateHelpers.getDateTimeSimpleFromTime(item.getLastChangeDate(), getContext()));

        // The docs row is changed only when this setting is on; when it is off, its visibility is
        // not touched here.
        if (MomentApp.getBooleanSetting("VALUE_ALLOW_ADDFILES", (ActMoment) getContext())) {
            if (item.getDocs() != null && item.getDocs().size() > 0) {
                holder.docs.setVisibility(View.VISIBLE);
                ((TextView) holder.docs.findViewById(R.id.ValueListDocsText1)).setText(String.valueOf(item.getDocs().size()));
                ((TextView) holder.docs.findViewById(R.id.ValueListDocsText2)).setText(String.valueOf(FileDataHandler.getFileSizeBytes(item.getDocs()) / 1024) + " kb");
            } else {
                holder.docs.setVisibility(View.GONE);
            }
        }

        switch (mode) {
            case MODE_EDIT:

                // A header appears only on the first row of its date bucket, so a bucket with
                // several forms shows one header.
                if (pos == todayIndex) {
                    holder.header.setVisibility(View.VISIBLE);
                    ((TextView) holder.header.findViewById(R.id.ValueListItemHeaderText)).setText(ActMoment.getCustomString(getContext(), R.string.Menu_Today));
                } else if (pos == firstThisWeekIndex) {
                    holder.header.setVisibility(View.VISIBLE);
                    ((TextView) holder.header.findViewById(R.id.ValueListItemHeaderText)).setText(ActMoment.getCustomString(getContext(), R.string.CURRENTWEEK));
                } else if (pos == firstThisMonthIndex) {
                    holder.header.setVisibility(View.VISIBLE);
                    ((TextView) holder.header.findViewById(R.id.ValueListItemHeaderText)).setText(ActMoment.getCustomString(getContext(), R.string.CURRENTMONTH));
                } else if (pos == firstOlderIndex) {
                    holder.header.setVisibility(View.VISIBLE);
                    ((TextView) holder.header.findViewById(R.id.ValueListItemHeaderText)).setText(ActMoment.getCustomString(getContext(), R.string.OLDER));
                } else {
                    holder.header.setVisibility(View.GONE);
                }

                holder.button.setVisibility(View.GONE);

                // Cleared first because a reused row still holds the attribute views added during
                // its previous bind.
                holder.mainValuesContainer.removeAllViews();
                // Tracks whether anything was added to the container, so it is hidden when both
                // the timer and the main values are absent.
                boolean first = false;

                // Rendered before the main values, so the timer appears on top; a value of 0 or
                // less means no timer.
                if (item.getFinishTimer() > 0) {
                    first = true;
                    holder.mainValuesContainer.setVisibility(View.VISIBLE);
                    renderFinishTimer(holder.mainValuesContainer, item);
                }

                List<MainViewValue> mainViewValues = item.getDefaultViewValues();
                if (!EntityHelper.listIsNullOrEmpty(mainViewValues)) {
                    holder.mainValuesContainer.setVisibility(View.VISIBLE);
                    renderMainViewValues(mainViewValues, holder.mainValuesContainer);
                    first = true;
                }

                if (!first) holder.mainValuesContainer.setVisibility(View.GONE);

                holder.actionContainer.setVisibility(View.GONE);

                break;
            case MODE_FINISH:

                // Finished forms: grouped under the finished header, shown with a static check
                // image instead of a finish button.
                if (item.getFormInstance().getStatus() == 1) {
                    if (pos == firstCheckedIndex) {
                        holder.header.setVisibility(View.VISIBLE);
                        ((TextView) holder.header.findViewById(R.id.ValueListItemHeaderText)).setText(ActMoment.getCustomString(getContext(), R.string.OVFORMS_GROUPFINISHED));
                    } else {
                        holder.header.setVisibility(View.GONE);
                    }
                    holder.mainValuesContainer.removeAllViews();
                    // A nonzero print date adds a printed badge above the main values.
                    if (item.getFormInstance().getInvoicePrintDate() != 0) {
                        holder.mainValuesContainer.setVisibility(View.VISIBLE);
                        renderPrintInfo(holder.mainValuesContainer);
                    }

                    // The container is hidden only when there is neither a print badge nor any
                    // main value.
                    mainViewValues = item.getDefaultViewValues();
                    if (!EntityHelper.listIsNullOrEmpty(mainViewValues)) {
                        holder.mainValuesContainer.setVisibility(View.VISIBLE);
                        renderMainViewValues(mainViewValues, holder.mainValuesContainer);
                    } else if (item.getFormInstance().getInvoicePrintDate() == 0) {
                        holder.mainValuesContainer.setVisibility(View.GONE);
                    }
                    holder.actionContainer.setVisibility(View.GONE);
                    holder.button.setVisibility(View.GONE);

                    holder.rightImage.setImageResource(R.drawable.ic_check_circle_blue_24dp);
                    holder.rightImage.setVisibility(View.VISIBLE);
                    holder.rightImage.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
                    // Removes a click listener a reused row may still carry from an open form.
                    holder.rightImage.setOnClickListener(null);

                } else {
                    // Open forms: grouped under the open header, with an orange finish button on
                    // the right.
                    if (pos == firstUncheckedIndex) {
                        holder.header.setVisibility(View.VISIBLE);
                        ((TextView) holder.header.findViewById(R.id.ValueListItemHeaderText)).setText(ActMoment.getCustomString(getContext(), R.string.OVFORMS_GROUPOPEN));
                    } else {
                        holder.header.setVisibility(View.GONE);
                    }

                    mainViewValues = item.getDefaultViewValues();
                    if (!EntityHelper.listIsNullOrEmpty(mainViewValues)) {
                        // Here the container is cleared only when it will be filled; otherwise it
                        // is just hidden.
                        holder.mainValuesContainer.setVisibility(View.VISIBLE);
                        holder.mainValuesContainer.removeAllViews();
                        renderMainViewValues(mainViewValues, holder.mainValuesContainer);
                    } else {
                        holder.mainValuesContainer.setVisibility(View.GONE);
                    }

                    holder.rightImage.setVisibility(View.VISIBLE);
                    holder.actionContainer.setVisibility(View.GONE);
                    holder.rightImage.setPadding(5, 5, 5, 5);
                    holder.rightImage.setImageResource(R.drawable.ic_file_check_white_36dp);
                    holder.rightImage.setBackgroundResource(R.drawable.buttons_orange);
                    // The position is stored on the view so the click looks up the item bound at
                    // that time, not one captured in the closure.
                    holder.rightImage.setTag(pos);

                    // Needs the context to be an ActForms; passes the form instance id to the
                    // fragment's finish dialog.
                    holder.rightImage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((ActForms)getContext()).getFragment().showFormFinishDialog(getItem((Integer) v.getTag()).getFormInstance().getId());
                        }
                    });
                }

                break;

        }

    }

    @Override
    protected ViewHolder getViewHolder(View row) {
        return new ViewHolder(row);
    }

    /**
     * Adds one label/value row per entry, skipping entries with no values.
     */
    private void renderMainViewValues(List<MainViewValue> mainViewValues, LinearLayout container) {
        for (MainViewValue mainViewValue : mainViewValues) {

            if (!mainViewValue.getValues().isEmpty()) {

                View attachedView = LayoutInflater.from(getContext()).inflate(R.layout.simpleobjectattribute, container, false);

                ((TextView) attachedView.findViewById(R.id.SimpleOALabel)).setText(mainViewValue.getValueDescription().getLabel((ActMoment) getContext()) + ":");

                TextView textView = (TextView) attachedView.findViewById(R.id.SimpleOAText);
                // Several values show a count instead of content, e.g. 3 values give "3 " followed
                // by the T_Value string.
                if (mainViewValue.getValues().size() > 1) {
                    textView.setText(mainViewValue.getValues().size() + " " + ActMoment.getCustomString(getContext(), R.string.T_Value));
                } else {
                    String val;
                    // Exactly one value here, since empty lists were skipped and larger ones
                    // handled above.
                    Value firstVal = mainViewValue.getValues().get(0);
                    val = firstVal.getDisplayValueForDescription(mainViewValue.getValueDescription(), getContext(), false);
                    textView.setText(val);
                }

                container.addView(attachedView);
            }
        }
    }

    /**
     * Adds a timer row: until checkFinishTimer passes it shows the remaining time on orange,
     * afterwards the "finish possible" text on green.
     */
    private void renderFinishTimer(LinearLayout container, FormInfo item) {

        View attachedView = LayoutInflater.from(getContext()).inflate(R.layout.simpleobjectattribute, container, false);

        ((TextView) attachedView.findViewById(R.id.SimpleOAText)).setTextAppearance(getContext(), R.style.myTextViewStyleBold);
        attachedView.findViewById(R.id.SimpleOAText).setPadding(5, 3, 5, 3);

        if (!item.checkFinishTimer()) {
            ((TextView) attachedView.findViewById(R.id.SimpleOALabel)).setText(getContext().getString(R.string.form_completion_possible_in));
            attachedView.findViewById(R.id.SimpleOAText).setBackgroundResource(R.drawable.bg_orange_round);
            ((TextView) attachedView.findViewById(R.id.SimpleOAText)).setText(DateHelpers.getDurationStringFromMillis(item.getFinishTimer() - Controller.get().clock_getCurrentTimeMillis(), 6, null));
        } else {
            ((TextView) attachedView.findViewById(R.id.SimpleOALabel)).setText(getContext().getString(R.string.form_completion));
            attachedView.findViewById(R.id.SimpleOAText).setBackgroundResource(R.drawable.bg_green_round);
            ((TextView) attachedView.findViewById(R.id.SimpleOAText)).setText( ActMoment.getCustomString(getContext(), R.string.FINISHPOSSIBLE));
        }
        container.addView(attachedView);
    }


    /**
     * Adds a printed badge: icon and text on green, with the label hidden.
     */
    private void renderPrintInfo(LinearLayout container) {

        View attachedView = LayoutInflater.from(getContext()).inflate(R.layout.simpleobjectattribute, container, false);

        ((TextView) attachedView.findViewById(R.id.SimpleOAText)).setTextAppearance(getContext(), R.style.myTextViewStyleBold);
        attachedView.findViewById(R.id.SimpleOAText).setPadding(5, 3, 5, 3);

        attachedView.findViewById(R.id.SimpleOALabel).setVisibility(View.GONE);

        attachedView.findViewById(R.id.SimpleOAText).setBackgroundResource(R.drawable.bg_green_round);
        ((TextView) attachedView.findViewById(R.id.SimpleOAText)).setText(ActMoment.getCustomString(getContext(), R.string.INVOICE_PRINTED));

        ((ImageView) attachedView.findViewById(R.id.SimpleOAIcon)).setImageResource(R.drawable.ic_printer_blue_36dp);
        attachedView.findViewById(R.id.SimpleOAIcon).setVisibility(View.VISIBLE);
        container.addView(attachedView);
    }

    /**
     * Switches the date property and re-sorts, which also recomputes headers and refreshes the
     * list.
     */
    public void filterData(int filter) {
        filterMode = filter;
        sortData(false);
    }


    /**
     * Sorts in place by the current date property, then rebuilds header indices and notifies the
     * list; isSortAsc starts false, so unless setSortAsc was called the default is newest first.
     */
    @Override
    public void sortData(boolean reverse) {
        // Passing true flips the direction; false keeps it.
        if (reverse) this.isSortAsc = !isSortAsc;

        // Read once so the comparator uses one date field for the whole sort.
        final int dateProperty = getFilterMode();

        this.sort(new Comparator<FormInfo>() {
            @Override
            public int compare(FormInfo o1, FormInfo o2) {
                long date1;
                long date2;

                if (dateProperty == FILTER_LASTEDIT) {
                    date1 = o1.getLastChangeDate();
                } else {
                    date1 = o1.getCreationDate();
                }

                if (dateProperty == FILTER_LASTEDIT) {
                    date2 = o2.getLastChangeDate();
                } else {
                    date2 = o2.getCreationDate();
                }

                // Edit mode orders by date only, negated for descending.
                if (mode == MODE_EDIT) {
                    return isSortAsc ? new Date(date1).compareTo(new Date(date2)) : new Date(date1).compareTo(new Date(date2)) * -1;

                } else if (mode == MODE_FINISH) {

                    // In finish mode status decides first: with statuses 0 and 1, descending puts
                    // open forms before finished ones and ascending puts finished ones first.
                    if (o1.getFormInstance().getStatus() != o2.getFormInstance().getStatus()) {
                        if (o1.getFormInstance().getStatus() == 1) {
                            return !isSortAsc ? 1 : -1;
                        } else {
                            return isSortAsc ? 1 : -1;
                        }

                    } else {
                        // Same status: ordered by date in the current direction.
                        return isSortAsc ? new Date(date1).compareTo(new Date(date2)) : new Date(date1).compareTo(new Date(date2)) * -1;
                    }
                }

                // Reached for any other mode, so all items compare equal.
                return 0;

            }
        });

        // Header indices depend on list order, so they must be rebuilt after every sort and before
        // the list redraws.
        calculateHeaderIndex();
        notifyDataSetChanged();
    }
}
