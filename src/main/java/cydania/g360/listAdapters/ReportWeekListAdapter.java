/*
 * Renders one row per day of a report: for each Date item it asks the ReportDataHandler for that
 * day's StateInfo entries, then shows a day label, a "from - to" span clipped to that day, an
 * optional duration total and the entry count. Rows are recycled through a DataHolder kept in the
 * view tag. The start comes from the last entry's state and the end is the latest end over all
 * entries, falling back to the current clock. Days without entries show a no-data text instead,
 * and the day matching the controller clock gets a highlight background.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.config.MomentConfig;
import cydania.g360.data.state.MState;
import cydania.g360.data.state.StateInfo;
import cydania.g360.logic.datahandler.ReportDataHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ReportWeekListAdapter extends ArrayAdapter<Date> {

    /**
     * Source of each day's entries and of the duration sum; set once in the constructor.
     */
    private ReportDataHandler handler;

    public ReportWeekListAdapter(Context context, List<Date> objects, ReportDataHandler handler) {
        super(context, R.layout.report_dayitem, objects);
        this.handler = handler;
    }

    /**
     * Caches the row's four text views so a recycled row skips the findViewById lookups.
     */
    private static class DataHolder {
        TextView state;
        TextView duration;
        TextView time;
        TextView valueText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        DataHolder holder;

        // A new row is inflated against the parent but not attached, since the ListView attaches
        // it; its holder is stored in the tag so later recycles can read it back.
        if (convertView == null) {
            LayoutInflater mInflater = LayoutInflater.from(getContext());
            view = mInflater.inflate(R.layout.report_dayitem, parent, false);

            holder = new DataHolder();

            holder.state = (TextView) view.findViewById(R.id.RLState);
            holder.time = (TextView) view.findViewById(R.id.RLTime);
            holder.duration = (TextView) view.findViewById(R.id.RLDuration);
            holder.valueText = (TextView) view.findViewById(R.id.RLValueText);
            view.setTag(holder);
        } else {
            holder = (DataHolder) view.getTag();
        }

        Date date = getItem(position);

        if (date != null) {
            // Day label formatted by DateHelpers with format code 3.
            holder.state.setText(DateHelpers.getDateFromTime(date.getTime(), 3, getContext()));

            List<StateInfo> datedStates = handler.getReportDataOnDate(date);

            if (datedStates != null && datedStates.size() > 0) {
                // These are the first and last entries of the list, which comes newest first. The
                // last one supplies the start time.
                MState maxStartState = datedStates.get(0).getState();
                MState maxEndState = datedStates.get(datedStates.size() - 1).getState();

                Date startTime = null, endTime = null;

                if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("REPORT_SORTASC", true)) {
                    // A user-set begin time of 0 means none was set, so the recorded begin time is
                    // used instead.
                    if (maxEndState.getBeginTimeUser() != 0)
                        startTime = new Date(maxEndState.getBeginTimeUser());
                    else
                        startTime = new Date(maxEndState.getBeginTime());

                    // The end is the latest end over all entries, not the end of the entry that
                    // supplied the start.
                    endTime = new Date(calculateMaxEndTimeFromStates(datedStates));

                } else {
                    if (maxEndState.getBeginTimeUser() != 0)
                        startTime = new Date(maxEndState.getBeginTimeUser());
                    else
                        startTime = new Date(maxEndState.getBeginTime());
                    endTime = new Date(calculateMaxEndTimeFromStates(datedStates));
                }

                if (DateHelpers.compareDate(startTime, date) < 0) {
                    // in case states starts on a different date, we want 00:00
                    // in the 'from-time' field

                    if (MomentConfig.getTimeModeForSetting(getContext()) == 5)
                        holder.time.setText("00:00");
                    else holder.time.setText("00:00:00");
                } else {
                    // Time mode 5 pairs with the hh:mm placeholders above, other modes with
                    // hh:mm:ss, so the real time is formatted in the same mode.
                    holder.time.setText(DateHelpers.getDaytimeFromTime(startTime.getTime(), MomentConfig.getTimeModeForSetting(getContext())));
                }

                if (DateHelpers.compareDate(endTime, date) > 0) {
                    // in case states goes over the end of this day, we want
                    // 00:00 in the 'to-time' field

                    if (MomentConfig.getTimeModeForSetting(getContext()) == 5) {
                        holder.time.append(" - 00:00");

                    } else {
                        holder.time.append(" - 00:00:00");

                    }
                } else {
                    holder.time.append(" - "
                            + DateHelpers.getDaytimeFromTime(endTime.getTime(), MomentConfig.getTimeModeForSetting(getContext())));
                }
                // Entries with state group type 2 are removed before summing. Because removeAll
                // changes datedStates itself, the count written below also leaves them out, but
                // only while duration display is on.
                if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("REPORT_SHOWDURATION", true)) {
                    List<StateInfo> removeList = new ArrayList<StateInfo>();

                    for (StateInfo info : datedStates)
                        if (info.getStateGroupType() == 2)
                            removeList.add(info);

                    datedStates.removeAll(removeList);

                    // The handler sums the remaining entries for this date in the current time
                    // mode; the result is formatted with the unit labels from STATE_TIMESTRINGS,
                    // "d;h;m;s" by default.
                    Long duration = handler.calculateDurationOnDate(datedStates, MomentConfig.getTimeModeForSetting(getContext()), date);
                    String durationS = DateHelpers.getDurationStringFromMillis(duration, MomentConfig.getTimeModeForSetting(getContext()),
                            PreferenceManager.getDefaultSharedPreferences(getContext()).getString("STATE_TIMESTRINGS", "d;h;m;s"));

                    holder.duration.setText(durationS);
                } else {
                    holder.duration.setVisibility(View.GONE);
                }

                // Number of entries shown for the day, after any removal above.
                holder.valueText.setText(String.valueOf(datedStates.size()));
                view.findViewById(R.id.RLButtonLayout).setVisibility(View.VISIBLE);
                view.findViewById(R.id.RLTimeImage).setVisibility(View.VISIBLE);
                view.findViewById(R.id.RLImageTask).setVisibility(View.GONE);
                view.findViewById(R.id.RLTaskText).setVisibility(View.GONE);
            } else {
                // No entries for this day: the time field shows a short no-data text and the time
                // icon and button area are hidden.
                holder.time.setText(ActMoment.getCustomString(getContext(), R.string.T_reportNoDataShort));
                view.findViewById(R.id.RLTimeImage).setVisibility(View.GONE);

                if (PreferenceHelper.getBoolean(getContext(), "REPORT_SHOWDURATION", true)) {
                    holder.duration.setText("00h00m");
                } else {
                    holder.duration.setVisibility(View.GONE);
                }

                view.findViewById(R.id.RLButtonLayout).setVisibility(View.GONE);
                view.setBackgroundResource(R.drawable.selector_grey);
            }

            // highlight today
            if (DateHelpers.compareDate(date, new Date(Controller.get().clock_getCurrentTimeMillis())) == 0)
                view.setBackgroundResource(R.drawable.selector_chosen);
            else
                view.setBackgroundResource(R.drawable.bg_white);
        }
        return view;
    }

    /**
     * Returns the latest end time over all entries, taking the user-set end where it is non-zero.
     * For ends 0, 36000000 and 0 it returns 36000000. If every end is 0, it returns the current
     * clock, so an open day runs up to now.
     */
    private long calculateMaxEndTimeFromStates(List<StateInfo> datedStates) {
        long ret = 0;

        for (StateInfo info : datedStates) {
            long endTime;

            if (info.getState().getEndTimeUser() != 0)
                endTime = info.getState().getEndTimeUser();
            else
                endTime = info.getState().getEndTime();

            if (endTime > ret)
                ret = endTime;
        }

        if (ret == 0)
            return Controller.get().clock_getCurrentTimeMillis();

        return ret;
    }

}
