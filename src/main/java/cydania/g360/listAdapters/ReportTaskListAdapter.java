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
import cydania.g360.config.MomentConfig;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.data.project.ProjectTimeEntry;
import cydania.g360.data.task.TaskActivity;
import cydania.g360.data.task.TaskActivityEntry;
import cydania.g360.data.task.TaskComment;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.value.Value;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.logic.datahandler.ProjectTimeHandler;
import cydania.g360.util.DateHelpers;

import java.util.ArrayList;
import java.util.List;

public class ReportTaskListAdapter extends ArrayAdapter<TaskSlot> {

	/**
	 * Caches every view of the row, including the form value counter and its icon.
	 */
	private static class ReportDataHolder {
		TextView state;
		TextView time;
		TextView duration;
		TextView valueText;
		ImageView valueImage;
		TextView taskText;
		ImageView taskImage;
		TextView taskValuesText;
		ImageView taskValuesImage;
	}

	private ProjectTimeHandler projectHandler;
	/**
	 * Both flags are read only in the constructor, so preference changes affect only adapters
	 * created afterwards.
	 */
	private boolean hasTaskActivity;
	private boolean hasProjectRecording;
	/**
	 * This per-bind flag is reset at the start of each getView. It is set when the slot has no
	 * start date, so only the finish time is shown and the duration is hidden.
	 */
	private boolean finishOnly;

	public ReportTaskListAdapter(Context context, int textViewResourceId, List<TaskSlot> objects, ProjectTimeHandler projectHandler) {
		super(context, textViewResourceId, objects);
		this.projectHandler = projectHandler;
		hasTaskActivity = PreferenceManager.getDefaultSharedPreferences(this.getContext()).getBoolean("TASKACTIVITY_ACTIVE", false);
		hasProjectRecording = PreferenceManager.getDefaultSharedPreferences(this.getContext()).getBoolean("PROJECTTIME_TASKSLOTRECORDING",
				false);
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
			holder.taskValuesText = (TextView) convertView.findViewById(R.id.RLTaskValuesText);
			holder.taskValuesImage = (ImageView) convertView.findViewById(R.id.RLTaskValuesImage);
			holder.taskText = (TextView) convertView.findViewById(R.id.RLTaskText);
			holder.taskImage = (ImageView) convertView.findViewById(R.id.RLImageTask);
			convertView.setTag(holder);
		} else {
			holder = (ReportDataHolder) convertView.getTag();
		}

		TaskSlot slot = getItem(position);
		// A null slot or a slot without a task is returned without binding.
		if (slot == null || slot.getTask() == null)
			return convertView;

		holder.state.setText(slot.getTask().getForeignKey());

		// Time stuff
		finishOnly = false;
		String timeString = "";
		// With TASK_HASRUNNING, the start and end daytimes are joined by "-", and both dates are
		// dereferenced. Without it, only a slot lacking a start date gets text: the finish label,
		// ": " and the end time. A slot with a start date is left with an empty time string.
		if (PreferenceManager.getDefaultSharedPreferences(this.getContext()).getBoolean("TASK_HASRUNNING", false)) {
			// Task mit Running
			String startString = DateHelpers.getDaytimeFromTime(slot.getRecordingStartDate().getTime(), MomentConfig.getTimeModeForSetting(getContext()));
			timeString = startString + "-" + DateHelpers.getDaytimeFromTime(slot.getRecordingEndDate().getTime(), MomentConfig.getTimeModeForSetting(getContext()));
		} else {
			if (slot.getRecordingStartDate() == null) {
				finishOnly = true;
				timeString = ActMoment.getCustomString(getContext(), R.string.OVFORMS_FINISH)
						+ ": "
						+ DateHelpers.getDaytimeFromTime(slot.getRecordingEndDate().getTime(), MomentConfig.getTimeModeForSetting(getContext()));
			}
		}
		holder.time.setText(timeString);

		if (!finishOnly) {
			holder.duration.setVisibility(View.VISIBLE);
			// Minutes are converted to milliseconds with long literals, so the product is computed
			// as a long; for example 45 minutes becomes 2700000 ms.
			holder.duration.setText(DateHelpers.getDurationStringFromMillis(1000l * 60l * slot.getRecordingDurationMinutes(),
					MomentConfig.getTimeModeForSetting(getContext()),
					PreferenceManager.getDefaultSharedPreferences(this.getContext()).getString("STATE_TIMESTRINGS", "d;h;m;s")));
			holder.duration.setTextAppearance(getContext(), R.style.myTextViewStyleDarkBold);
			holder.duration.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_circle_blue_24dp, 0, 0, 0);
			holder.duration.setCompoundDrawablePadding(3);
		} else {
			holder.duration.setVisibility(View.GONE);
		}

		// Value stuff
		List<FormInstance> formInstances = DaoFactory.getInstance().createFormInstanceDao().getFormInstancesForSlotId(slot.getId());
		int numValues = 0;
		if (formInstances != null && formInstances.size() > 0) {
			for (FormInstance formInstance : formInstances) {
				List<Value> values = DaoFactory.getInstance().createValueDao().getValuesForFormId(formInstance.getId());
				if (values != null) {
					numValues += values.size();
				}
			}
		}
		if (numValues > 0) {
			holder.taskValuesText.setText(String.valueOf(numValues));
			holder.taskValuesText.setVisibility(View.VISIBLE);
			holder.taskValuesImage.setVisibility(View.VISIBLE);

		} else {
			holder.taskValuesText.setVisibility(View.GONE);
			holder.taskValuesImage.setVisibility(View.GONE);
		}

		// Task stuff
		if (hasTaskActivity) {
			int numActivities = getNumTaskActivities(slot);
			if (numActivities > 0) {
				holder.taskText.setText(String.valueOf(numActivities));
				holder.taskImage.setImageResource(R.drawable.icon_edit_color);
				holder.taskText.setVisibility(View.VISIBLE);
				holder.taskImage.setVisibility(View.VISIBLE);
			} else {
				holder.taskText.setVisibility(View.GONE);
				holder.taskImage.setVisibility(View.GONE);
			}
		} else if (hasProjectRecording && projectHandler != null) {
			ArrayList<ProjectTimeEntry> ptes = projectHandler.getActiveProjectTimeEntriesForSlot(slot.getId());
			if (ptes != null && ptes.size() > 0) {
				holder.taskText.setText(String.valueOf(ptes.size()));
				holder.taskImage.setImageResource(R.drawable.icon_edit_color);
				holder.taskText.setVisibility(View.VISIBLE);
				holder.taskImage.setVisibility(View.VISIBLE);
			} else {
				holder.taskText.setVisibility(View.GONE);
				holder.taskImage.setVisibility(View.GONE);
			}
		} else {
			holder.taskText.setVisibility(View.GONE);
			holder.taskImage.setVisibility(View.GONE);
		}

		// Slot comments stuff
		List<TaskComment> comments = slot.getTaskComments();
		if (comments != null && comments.size() > 0) {
			holder.valueText.setText(String.valueOf(comments.size()));
			holder.valueImage.setImageResource(R.drawable.comment_blue);
			holder.valueText.setVisibility(View.VISIBLE);
			holder.valueImage.setVisibility(View.VISIBLE);
		} else {
			holder.valueText.setVisibility(View.GONE);
			holder.valueImage.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Counts the entries recorded for this slot across all of the task's activities, adding
	 * nothing for null lists; for example, activities with 2 and 3 entries give 5. getView checks
	 * that the slot has a task before calling this.
	 */
	private int getNumTaskActivities(TaskSlot slot) {
		List<TaskActivity> tas = slot.getTask().getActivities();
		int num = 0;
		if (tas != null && tas.size() > 0) {
			for (TaskActivity actualActivity : tas) {
				List<TaskActivityEntry> tae = actualActivity.getEntriesForSlot(slot.getId());
				if (tae != null) {
					num += tae.size();
				}
			}
		}
		return num;
	}

}
