/*
 * Builds one list row per date, showing the date, the project time recorded on it and how many
 * active project time entries it has. For each row, getView asks the ProjectTimeHandler for that
 * date's minutes and entry list. It fills a report_dayitem layout, reused where possible, through
 * a ProjectHolder kept in the view tag, and hides the task-related views. Rows with entries pass
 * their date to IProjectActions when tapped, and the row for the controller clock's current day
 * gets the chosen background.
 */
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
import cydania.g360.interfaces.IProjectActions;
import cydania.g360.logic.datahandler.ProjectTimeHandler;
import cydania.g360.util.DateHelpers;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProjectWeekListAdapter extends ArrayAdapter<Date> {

	/**
	 * Caches the row's views. actDate is rewritten on every bind so a recycled row always carries
	 * the date it currently shows.
	 */
	private static class ProjectHolder {
		TextView state;
		TextView time;
		TextView valueText;
		ImageView valueImage;
		Date actDate;
	}

	private ProjectTimeHandler handler;
	private IProjectActions actions;

	public ProjectWeekListAdapter(Context context, int textViewResourceId, List<Date> objects, ProjectTimeHandler dataHandler, IProjectActions actions) {
		super(context, textViewResourceId, objects);
		handler = dataHandler;
		this.actions = actions;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.report_dayitem, parent, false);
			final ProjectHolder holder = new ProjectHolder();
			holder.state = (TextView) convertView.findViewById(R.id.RLState);
			holder.time = (TextView) convertView.findViewById(R.id.RLTime);
			holder.valueText = (TextView) convertView.findViewById(R.id.RLValueText);
			holder.valueImage = (ImageView) convertView.findViewById(R.id.RLValueImage);
			convertView.setTag(holder);
		}
		// Recycled views arrive here with the holder that was tagged onto them when they were
		// first inflated.
		ProjectHolder holder = (ProjectHolder) convertView.getTag();
		Date d = getItem(position);
		holder.actDate = d;

		if (d != null) {
			// Datum
			holder.state.setText(DateHelpers.getDateFromTime(d.getTime(), 3, getContext()));
			// Minutes of project time for the date. They are formatted with the handler's
			// industrial flag and the STATE_TIMESTRINGS unit labels, which default to "d;h;m;s".
			int projectMinutes = handler.getProjectTimeForDate(d.getTime());
			holder.time.setText(DateHelpers.getDurationString(projectMinutes, handler.isIndustrial(),
					PreferenceManager.getDefaultSharedPreferences(this.getContext()).getString("STATE_TIMESTRINGS", "d;h;m;s")));
			// Aktivitäten
			ArrayList entries = handler.getActiveProjectTimeEntriesForDate(d.getTime());
			// The entry count and the button layout are shown only when the date has at least one
			// active entry.
			if (entries.size() > 0) {
				holder.valueText.setText(String.valueOf(entries.size()) + " " + ActMoment.getCustomString(getContext(), R.string.Menu_ActEntry));
				convertView.findViewById(R.id.RLButtonLayout).setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.RLButtonLayout).setVisibility(View.GONE);
			}
			holder.valueImage.setImageResource(R.drawable.icon_right_grey);
			// keine Aufgabe
			convertView.findViewById(R.id.RLDuration).setVisibility(View.GONE);
			convertView.findViewById(R.id.RLImageTask).setVisibility(View.GONE);
			convertView.findViewById(R.id.RLTaskText).setVisibility(View.GONE);

			if (entries.size() > 0) {
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The date is read from the tag at click time rather than captured from d,
						// so it stays correct however often the view is recycled.
						ProjectHolder holder = (ProjectHolder) v.getTag();
						actions.showProjectWeekItemAction(holder.actDate);
					}
				});
			} else {
				// Setting a listener earlier makes a view clickable, so a recycled row needs
				// setClickable(false) as well as the null listener to stop reacting to taps.
				convertView.setOnClickListener(null);
				convertView.setClickable(false);
			}

			// A compareDate result of 0 against the controller clock marks today. Every other row
			// gets the white background explicitly, so a recycled highlighted row is reset.
			if (DateHelpers.compareDate(d, new Date(Controller.get().clock_getCurrentTimeMillis())) == 0) {
				convertView.setBackgroundResource(R.drawable.selector_chosen);
			} else {
				convertView.setBackgroundResource(R.drawable.bg_white);
			}
		}
		return convertView;
	}

}
