/*
 * Lists EntityHistoryEntry rows and, in the total view, puts a section header above the first row
 * of each time bucket: today, this week before today, this month before this week, and older. The
 * constructor works out the bucket boundaries from the controller clock and scans the list once to
 * record each bucket's first position and entry count; getView then shows a header only at those
 * positions. Since only the first index of each bucket is kept, headers group correctly only when
 * a bucket's entries are contiguous, as in a list sorted by time.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.util.DateHelpers;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.Date;
import java.util.List;

/**
 * Adapter used for showing entries in the history module
 * main extra is, that this adapter can show header information for "today" "current week" "current month" and "older"
 */
public class EntityHistoryAdapter extends ArrayAdapter<EntityHistoryEntry> {

    /**
     * Reference dates, set only in the total view: today from the controller clock, the other two
     * from DateHelpers relative to today.
     */
    private Date today;
    private Date firstThisWeek;
    private Date firstThisMonth;
    /**
     * First list position of each bucket, or -1 when the bucket is empty; -1 never equals a
     * position, so an empty bucket gets no header.
     */
    private int todayIndex;
    private int firstThisWeekIndex;
    private int firstThisMonthIndex;
    private int firstOlderIndex;
    private boolean showEntityInfo = false;
    private boolean isTotalView;
    /**
     * Entry counts shown in parentheses in the headers; they start at zero and are filled only by
     * the constructor's single scan, so they and the indexes describe the list as it was at
     * construction.
     */
    private int countToday;
    private int countThisWeek;
    private int countThisMonth;
    private int countOlder;


    public EntityHistoryAdapter(Context context, int resource, List<EntityHistoryEntry> entries, boolean showEntityINfo, boolean isTotalView) {
        super(context, resource, entries);
        this.showEntityInfo = showEntityINfo;
        this.isTotalView = isTotalView;
        // Outside the total view none of the boundary, index or count fields are computed.
        if (isTotalView) {
            today = new Date(Controller.get().clock_getCurrentTimeMillis());
            firstThisWeek = DateHelpers.getFirstDayOfWeek(today);
            firstThisMonth = DateHelpers.getFirstDayOfMonth(today);
            calculateHeaderIndex();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating against parent without attaching keeps the row's layout params from the
            // list.
            convertView = inflater.inflate(R.layout.entityhistory_item, parent, false);
            holder = new ViewHolder();
            holder.main = (TextView) convertView.findViewById(R.id.historyTextMain);
            holder.sub = (TextView) convertView.findViewById(R.id.historyTextSub);
            holder.sub1 = (TextView) convertView.findViewById(R.id.historyTextSub1);
            holder.left = (TextView) convertView.findViewById(R.id.historyTextLeft);
            holder.header = (LinearLayout) convertView.findViewById(R.id.LLHistoryHeader);
            ((TextView) holder.header.findViewById(R.id.HistoryHeaderText)).setTextAppearance(getContext(), R.style.myTextViewStyleBold);
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        EntityHistoryEntry currentHistory = getItem(position);
        if (currentHistory != null) {
            String date;
            // In the total view, an entry from today shows only a time of day; every other entry
            // shows a full date and time.
            if (isTotalView && DateHelpers.compareDate(new Date(currentHistory.getTimeStamp()), today) == 0) {
                date = DateHelpers.getDaytimeFromTime(currentHistory.getTimeStamp(), 5);
            } else
                date = DateHelpers.getDateTimeSimpleFromTime(currentHistory.getTimeStamp(), getContext());

            if (isTotalView) {
                // Every branch sets the header's visibility so a recycled row never keeps a header
                // from another position. Example: entries [today, today, week, older] give headers
                // at 0 "Today (2)", 2 "(1)" and 3 "(1)", and none at 1.
                if (position == todayIndex) {
                    holder.header.setVisibility(View.VISIBLE);
                    ((TextView) holder.header.findViewById(R.id.HistoryHeaderText)).setText(ActMoment.getCustomString(getContext(), R.string.Menu_Today) + " (" + countToday + ")");
                } else if (position == firstThisWeekIndex) {
                    holder.header.setVisibility(View.VISIBLE);
                    ((TextView) holder.header.findViewById(R.id.HistoryHeaderText)).setText(ActMoment.getCustomString(getContext(), R.string.CURRENTWEEK) + " (" + countThisWeek + ")");
                } else if (position == firstThisMonthIndex) {
                    holder.header.setVisibility(View.VISIBLE);
                    ((TextView) holder.header.findViewById(R.id.HistoryHeaderText)).setText(ActMoment.getCustomString(getContext(), R.string.CURRENTMONTH) + " (" + countThisMonth + ")");
                } else if (position == firstOlderIndex) {
                    holder.header.setVisibility(View.VISIBLE);
                    ((TextView) holder.header.findViewById(R.id.HistoryHeaderText)).setText(ActMoment.getCustomString(getContext(), R.string.OLDER) + " (" + countOlder + ")");
                } else {
                    holder.header.setVisibility(View.GONE);
                }
            }

            // With entity info, the left column shows the date, main text the entity type and sub1
            // the extended info when there is any; otherwise the date moves to main text and the
            // left column and sub1 are hidden.
            if (showEntityInfo) {
                holder.left.setText(date);
                holder.main.setText(currentHistory.getEntityTypeString(getContext()));
                String extendedString = currentHistory.getExtendedTypeInfo(getContext());
                if (extendedString != null) {
                    holder.sub1.setText(extendedString);
                    holder.sub1.setVisibility(View.VISIBLE);
                } else holder.sub1.setVisibility(View.GONE);
                holder.sub.setText(currentHistory.getTypeString(getContext()));
            } else {
                holder.left.setVisibility(View.GONE);
                holder.main.setText(date);
                holder.sub.setText(currentHistory.getTypeString(getContext()));
                holder.sub1.setVisibility(View.GONE);
            }

            // Puts the type's icon left of the sub text; the zeros leave the other three sides
            // without a drawable.
            holder.sub.setCompoundDrawablesWithIntrinsicBounds(currentHistory.getImageResourceForType(getContext()), 0, 0, 0);
        }
        return convertView;
    }

    /**
     * Puts each entry into the first matching bucket by its compareDate results against today, the
     * week start and the month start, keeping the first index and counting matches.
     */
    private void calculateHeaderIndex() {
        // Reset so a bucket that no entry falls into stays at -1 and shows no header.
        todayIndex = -1;
        firstThisWeekIndex = -1;
        firstThisMonthIndex = -1;
        firstOlderIndex = -1;
        long startTime = System.currentTimeMillis();
        for (int i = 0; i < (getCount()); i++) {
            //check if we are in today
            if (DateHelpers.compareDate(new Date(getItem(i).getTimeStamp()), today) == 0) {
                if (todayIndex == -1)
                    todayIndex = i;
                countToday++;
            } else if (DateHelpers.compareDate(new Date(getItem(i).getTimeStamp()), firstThisWeek) >= 0
                    && DateHelpers.compareDate(new Date(getItem(i).getTimeStamp()), today) < 0) {
                if (firstThisWeekIndex == -1)
                    firstThisWeekIndex = i;
                countThisWeek++;
            } else if (DateHelpers.compareDate(new Date(getItem(i).getTimeStamp()), firstThisMonth) >= 0
                    && DateHelpers.compareDate(new Date(getItem(i).getTimeStamp()), firstThisWeek) < 0) {
                if (firstThisMonthIndex == -1)
                    firstThisMonthIndex = i;
                countThisMonth++;
            } else if (DateHelpers.compareDate(new Date(getItem(i).getTimeStamp()), firstThisMonth) < 0) {
                if (firstOlderIndex == -1)
                    firstOlderIndex = i;
                countOlder++;
            }

        }
        // Logs how many milliseconds the scan took, measured with the system clock rather than the
        // controller clock used for the bucket dates.
        Log.i("HISTORY", "HISTORY HEADER CALC TIME: " + (System.currentTimeMillis() - startTime));
    }

    /**
     * Holds the row's views, so getView looks them up once per inflated row instead of on every
     * bind.
     */
    static class ViewHolder {
        TextView main;
        TextView sub;
        TextView sub1;
        TextView left;
        LinearLayout header;

    }

}
