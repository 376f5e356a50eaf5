package cydania.g360.listAdapters;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.util.DateHelpers;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.Date;
import java.util.List;

public class ReportTaskWeekListAdapter extends ArrayAdapter<Date> {

	private static class ReportDataHolder {
		TextView state;
		TextView time;
		TextView duration;
		TextView valueText;
		ImageView valueImage;
		TextView taskText;
	}

	private TaskDataHandler handler;

	public ReportTaskWeekListAdapter(Context context, int textViewResourceId, List<Date> objects, TaskDataHandler datahandler) {
		super(context, textViewResourceId, objects);
		handler = datahandler;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ReportDataHolder holder;
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.report_dayitem, parent, false);
			holder = new ReportDataHolder();
			holder.state = (TextView) convertView.findViewById(R.id.RLState);
			holder.time = (TextView) convertView.findViewById(R.id.RLTime);
			holder.duration = (TextView) convertView.findViewById(R.id.RLDuration);
			holder.valueText = (TextView) convertView.findViewById(R.id.RLValueText);
			holder.valueImage = (ImageView) convertView.findViewById(R.id.RLValueImage);
			holder.taskText = (TextView) convertView.findViewById(R.id.RLTaskText);
			convertView.setTag(holder);
		} else {
			holder = (ReportDataHolder) convertView.getTag();
		}

		Date d = getItem(position);

		if (d != null) {

			// The second argument to getDateFromTime is passed as 3, the same value
			// ProjectWeekListAdapter uses.
			holder.state.setText(DateHelpers.getDateFromTime(d.getTime(), 3, getContext()));
			// This changes the shared handler's state and must come before both queries below.
			// After each bind the handler stays on the date of the row bound last.
			handler.setDate(d);
			List tsList = handler.getTaskSlotFinishedOnCurrentDate();
			if (tsList != null && tsList.size() > 0) {
				// Task stuff im gewählten Zeitraum
				holder.time.setText(ActMoment.getCustomString(getContext(), R.string.Menu_TaskSimple) + ": " + tsList.size());
				((ImageView) convertView.findViewById(R.id.RLTimeImage)).setImageResource(R.drawable.ic_check_circle_blue_48dp);
				convertView.findViewById(R.id.RLTimeImage).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.RLButtonLayout).setVisibility(View.VISIBLE);
				// The finished duration is formatted with false as the second argument and the
				// STATE_TIMESTRINGS unit labels.
				holder.duration.setText(DateHelpers.getDurationString(handler.getTaskSlotFinishedDurationForCurrentDate(), false,
						PreferenceManager.getDefaultSharedPreferences(this.getContext()).getString("STATE_TIMESTRINGS", "d;h;m;s")));
				holder.duration.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_clock_blue_18dp, 0, 0, 0);
				holder.duration.setCompoundDrawablePadding(3);
				holder.valueText.setVisibility(View.GONE);
				holder.valueImage.setVisibility(View.GONE);
				convertView.findViewById(R.id.RLImageTask).setVisibility(View.GONE);
				holder.taskText.setVisibility(View.GONE);
			} else {
				// keine Daten im gewählten Zeitraum
				holder.time.setText(ActMoment.getCustomString(getContext(), R.string.T_reportNoDataShort));
				convertView.findViewById(R.id.RLTimeImage).setVisibility(View.GONE);
				if (PreferenceManager.getDefaultSharedPreferences(this.getContext()).getBoolean("REPORT_SHOWDURATION", true)) {
					// A fixed zero-duration string is set here rather than one formatted through
					// DateHelpers; the view is hidden instead when REPORT_SHOWDURATION is false.
					holder.duration.setText("00h00m");
				} else {
					holder.duration.setVisibility(View.GONE);
				}
				convertView.findViewById(R.id.RLButtonLayout).setVisibility(View.GONE);
			}

			// Hintergrund für den heutigen Tag hervorheben
			if (DateHelpers.compareDate(d, new Date(Controller.get().clock_getCurrentTimeMillis())) == 0) {
				convertView.setBackgroundResource(R.drawable.selector_chosen);
			} else {
				convertView.setBackgroundResource(R.drawable.bg_white);
			}
		}
		return convertView;
	}

}
