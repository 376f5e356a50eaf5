package cydania.g360.listAdapters;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.config.MomentConfig;
import cydania.g360.data.state.MState;
import cydania.g360.data.state.StateDescription;
import cydania.g360.data.state.StateInfo;
import cydania.g360.logic.datahandler.ReportDataHandler;
import cydania.g360.util.DateHelpers;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.Date;
import java.util.List;

public class ReportStateListAdapter extends ArrayAdapter<StateInfo> {

	// CONSTANTS
	public static final int MODE_REPORT = 1;
	public static final int MODE_SESSIONCHECK = 2;

	// VARIABLES
	private Date d;
	private int mode;

	public ReportStateListAdapter(Context context, int textViewResourceId, List<StateInfo> objects, Date d, int mode,
			@SuppressWarnings("unused") ReportDataHandler datahandler) {
		super(context, textViewResourceId, objects);
		this.d = d;
		this.mode = mode;
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.report_dayitem, parent, false);
			holder = new ViewHolder();
			holder.state = (TextView) convertView.findViewById(R.id.RLState);
			holder.time = (TextView) convertView.findViewById(R.id.RLTime);
			holder.valueText = (TextView) convertView.findViewById(R.id.RLValueText);
			holder.taskText = (TextView) convertView.findViewById(R.id.RLTaskText);
			holder.valueImage = (ImageView) convertView.findViewById(R.id.RLValueImage);
			holder.taskImage = (ImageView) convertView.findViewById(R.id.RLImageTask);
			holder.duration = (TextView) convertView.findViewById(R.id.RLDuration);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		StateInfo stateInfo = getItem(position);

		// Nothing is bound for a missing StateInfo or a StateInfo without a state.
		if (stateInfo != null && stateInfo.getState() != null) {
			MState s = stateInfo.getState();
			// Statename
			holder.state.setText(stateInfo.getName());
			holder.state.setBackgroundResource(StateDescription.getBackGroundResourceStateForRecordingType(stateInfo.getStateGroupType()));

			// Times
			long startMillis = s.getBeginTimeUser() != 0 ? s.getBeginTimeUser() : s.getBeginTime();
			long endMillis = s.getEndTimeUser() != 0 ? s.getEndTimeUser() : s.getEndTime();
			// An end of 0 marks a state that is still running, so it is shown as lasting until the
			// current clock time.
			if (endMillis == 0) // unabgeschlossene Tätigkeiten
				endMillis = Controller.get().clock_getCurrentTimeMillis();

			// 0 = Beginn und Ende, 1 = nur Beginn, 2 = nur Ende, 3 = keine Zeiten
			int timeMode = PreferenceManager.getDefaultSharedPreferences(this.getContext()).getInt("REPORT_TIMEMODE", 0);

			if (timeMode != 3) {
				String timeString = "";
				if (timeMode == 0 || timeMode == 1) {
					// Example: timeMode 0, a state from the previous evening until 06:30 on d. In
					// MODE_REPORT this shows the midnight string ("00:00" or "00:00:00" depending
					// on the configured time mode), then " - ", then 06:30. In MODE_SESSIONCHECK
					// the real begin time replaces midnight.
					if (DateHelpers.compareDate(new Date(startMillis), d) < 0) {
						// Beginn liegt am Tag vor dem angefragten Datum
						if (mode == MODE_REPORT) {
							// Report -> Eintrag kann nicht weiter hochgezählt
							// werden, Anzeige wird auf Tagwechsel gesetzt
							timeString += (MomentConfig.getTimeModeForSetting(getContext()) == 5) ? "00:00" : "00:00:00";
						} else {
							// Tätigkeit geht bis zum Tag, der angefragt wurde
							timeString += DateHelpers.getDaytimeFromTime(startMillis, MomentConfig.getTimeModeForSetting(getContext()));
						}
					} else {
						timeString += DateHelpers.getDaytimeFromTime(startMillis, MomentConfig.getTimeModeForSetting(getContext()));
					}
					if (timeMode == 0) {
						timeString += " - ";
					}
				}
				if (timeMode == 0 || timeMode == 2) {
					// This mirrors the begin case: an end on a later day shows the midnight string
					// in report mode and the real end time otherwise.
					if (DateHelpers.compareDate(new Date(endMillis), d) > 0) {
						// End endet am Folgetag über den Tag hinaus
						if (mode == MODE_REPORT) {
							// Report -> Eintrag wird nicht weiter gezählt
							timeString += (MomentConfig.getTimeModeForSetting(getContext()) == 5) ? "00:00" : "00:00:00";
						} else {
							timeString += DateHelpers.getDaytimeFromTime(endMillis, MomentConfig.getTimeModeForSetting(getContext()));
						}
					} else {
						timeString += DateHelpers.getDaytimeFromTime(endMillis, MomentConfig.getTimeModeForSetting(getContext()));
					}
				}
				holder.time.setText(timeString);
				// Orange bold marks a state whose end time was entered by the user (getEndTimeUser
				// non-zero); otherwise the dark style is used.
				holder.time.setTextAppearance(getContext(),
						s.getEndTimeUser() != 0 ? R.style.myTextViewStyleOrangeBold : R.style.myTextViewStyleDark);
			} else {
				holder.time.setVisibility(View.GONE);
				convertView.findViewById(R.id.RLTimeImage).setVisibility(View.GONE);
			}

			// Dauer, falls nötig
			if (PreferenceManager.getDefaultSharedPreferences(this.getContext()).getBoolean("REPORT_SHOWDURATION", true)) {
				if (mode == MODE_REPORT) {
					// The duration comes from ReportDataHandler for this state, date and time
					// mode. 86400000 ms is 24 hours, so for example 90000000 ms (25 h) is
					// displayed as 24 h.
					long dur = ReportDataHandler.calculateStateDurationMillisOnDate(s, d, MomentConfig.getTimeModeForSetting(getContext()));
					// Set durations, limiting them to one day
					dur = (dur >= 86400000L) ? 86400000L : dur;
					holder.duration.setText(DateHelpers.getDurationStringFromMillis(dur, MomentConfig.getTimeModeForSetting(getContext()),
							PreferenceManager.getDefaultSharedPreferences(this.getContext()).getString("STATE_TIMESTRINGS", "d;h;m;s")));
				} else if (mode == MODE_SESSIONCHECK) {
					// The state's minutes are converted to milliseconds without a cap; for example
					// 90 minutes becomes 5400000 ms.
					holder.duration.setText(DateHelpers.getDurationStringFromMillis(s.getDurationMinutesFromState(MomentConfig.getTimeModeForSetting(getContext())) * 60000L,
							MomentConfig.getTimeModeForSetting(getContext()),
							PreferenceManager.getDefaultSharedPreferences(this.getContext()).getString("STATE_TIMESTRINGS", "d;h;m;s")));
				}
			} else {
				holder.duration.setVisibility(View.GONE);
			}

			// A green check or an orange conflict icon reflects isSessionCheckOK. The check text
			// is shown only when it is non-empty.
			if (s.hasSessionCheck()) {
				holder.valueImage.setVisibility(View.VISIBLE);
				if (s.isSessionCheckOK()) {
					holder.valueImage.setImageResource(R.drawable.ic_check_circle_green_18dp);
				} else {
					holder.valueImage.setImageResource(R.drawable.icon_conflict_orange);
				}

				String text = s.getSessionCheckText();
				if (!TextUtils.isEmpty(text)) {
					holder.valueText.setText(text);
					holder.valueText.setVisibility(View.VISIBLE);
				} else {
					holder.valueText.setVisibility(View.GONE);
				}

			} else {
				holder.valueImage.setVisibility(View.GONE);
				holder.valueText.setVisibility(View.GONE);
			}

			// An activity name is preferred over the project name. An entry with neither hides
			// both task views.
			if (stateInfo.getEntry() != null) {
				holder.taskImage.setVisibility(View.VISIBLE);
				holder.taskText.setVisibility(View.VISIBLE);
				holder.taskImage.setImageResource(R.drawable.project);
				if (stateInfo.getEntry().getActivity() != null) {
					holder.taskText.setText(stateInfo.getEntry().getActivity().getName());
				} else if (stateInfo.getEntry().getProject() != null) {
					holder.taskText.setText(stateInfo.getEntry().getProject().getName());
				} else {
					holder.taskImage.setVisibility(View.GONE);
					holder.taskText.setVisibility(View.GONE);
				}
			} else {
				holder.taskImage.setVisibility(View.GONE);
				holder.taskText.setVisibility(View.GONE);
			}
		}
		return convertView;
	}

	/**
	 * Caches the row's views so a recycled row needs no findViewById lookups.
	 */
	private static class ViewHolder {
		TextView state;
		TextView time;
		TextView duration;
		TextView valueText;
		ImageView valueImage;
		TextView taskText;
		ImageView taskImage;
	}
}
