package cydania.g360.listAdapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActTaskManager;
import cydania.g360.data.absence.Absence;
import cydania.g360.data.absence.Holiday;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.logic.datahandler.AbsenceDataHandler;
import cydania.g360.util.DateHelpers;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.Date;
import java.util.List;

/**
 * Class extends ArrayAdapter to show list of date objects from a week for the task manager
 * 
 */
public class TaskWeekAdapter extends ArrayAdapter<Date> {
	
	/**
	 * Constructor of TaskWeekAdapter class
	 * 
	 * @param context
	 *            the context to work with to access statics and create object.
	 * @param resource
	 *            layout resource to use for representing a job.
	 * @param objects
	 *            list of date objects to show.
	 */
	public TaskWeekAdapter(Context context, int resource, List<Date> objects) {
		super(context, resource, objects);
	}

	/**
	 * Both style branches set every icon and text style, and the absence views are shown or hidden
	 * every time, so a recycled row never keeps the look of the day it showed before.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;

		// no view to re-use, create new
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.task_weekelement, parent, false);

			// use ViewHolder machine to keep individual records for each view
			TaskViewHolder holder = new TaskViewHolder();
			holder.dayImage = (ImageView) v.findViewById(R.id.TWDayImage);
			holder.runningImage = (ImageView) v.findViewById(R.id.TWTaskRunningImage);
			holder.doneImage = (ImageView) v.findViewById(R.id.TWImageDone);
			holder.totalImage = (ImageView) v.findViewById(R.id.TWImageTotal);
			holder.totalText = (TextView) v.findViewById(R.id.TWTotalText);
			holder.doneText = (TextView) v.findViewById(R.id.TWDoneText);
			holder.rightText = (TextView) v.findViewById(R.id.TWRightText);
			holder.dayText = (TextView) v.findViewById(R.id.TWDayText);
			holder.absenceImage = (ImageView) v.findViewById(R.id.TWImageAbsence);
			holder.absenceText = (TextView) v.findViewById(R.id.TWTextAbsence);
			
			// The holder is stored as the tag so both new and recycled rows read it back the same
			// way below.
			v.setTag(holder);
		} else {

			v = convertView;
		}

		// get the ViewHolder
		TaskViewHolder holder = (TaskViewHolder) v.getTag();

		// read values from list and place content
		Date d = getItem(position);

		if (d != null) {

			TextView day = (TextView) v.findViewById(R.id.TWDayText);
			String dateString = DateHelpers.getDateFromTime(d.getTime(), 3, getContext()); 
			day.setText(dateString);
			
			// The context must be an ActTaskManager, because the slots for the day come from its
			// task handler.
			List<TaskSlot> slots = ((ActTaskManager)getContext()).getTaskHandler().getDayTaskFromPeriod(d);
			// get number of slots for that day
			int slotsRightCount = 0;
			int slotsDoneCount = 0;
			
			// A finished slot counts as done whatever its client status. Only unfinished slots
			// with client status 1 or 3 count as open.
			for(TaskSlot slot : slots) {
				if(slot.isFinished()) {
					slotsDoneCount++;	
				} else if(slot.getClientStatus() == 1 || slot.getClientStatus() == 3) {
					slotsRightCount++;
				}
			}
			
			// Open slots take precedence over the today highlight, so a day with open slots is
			// orange even when it is today.
			if(slotsRightCount > 0) {
				
				// open slots exist
				v.setBackgroundResource(R.drawable.selector_orange);
				holder.dayImage.setImageResource(R.drawable.ic_calendar_today_white_48dp);
				holder.runningImage.setImageResource(R.drawable.ic_play_circle_white_24dp);
				holder.doneImage.setImageResource(R.drawable.ic_check_circle_white_24dp);
				holder.totalImage.setImageResource(R.drawable.ic_pencil_white_24dp);
				holder.totalText.setTextAppearance(getContext(), R.style.myTextViewStyleSmallBold);
				holder.doneText.setTextAppearance(getContext(), R.style.myTextViewStyleSmallBold);
				holder.rightText.setTextAppearance(getContext(), R.style.myTextViewStyleSmallBold);
				holder.dayText.setTextAppearance(getContext(), R.style.myTextViewStyleBold);
				
				holder.absenceImage.setImageResource(R.drawable.ic_pause_circle_white_24dp);
				holder.absenceText.setTextAppearance(getContext(), R.style.myTextViewStyleSmallBold);
			} else {
				// no open slots; highlight today
				
				if(DateHelpers.compareDate(d, new Date(Controller.get().clock_getCurrentTimeMillis())) == 0) {
					// Today is taken from the controller clock, not the device clock.
					v.setBackgroundResource(R.color.BlueTrans);
				} else  {
				
					v.setBackgroundResource(R.drawable.selector_white);
				}
				holder.dayImage.setImageResource(R.drawable.ic_calendar_today_blue_48dp);
				holder.runningImage.setImageResource(R.drawable.ic_play_circle_blue_24dp);
				holder.doneImage.setImageResource(R.drawable.ic_check_circle_blue_24dp);
				holder.totalImage.setImageResource(R.drawable.ic_pencil_blue_24dp);
				holder.totalText.setTextAppearance(getContext(), R.style.myTextViewStyleSmallDark);
				holder.doneText.setTextAppearance(getContext(), R.style.myTextViewStyleSmallDark);
				holder.rightText.setTextAppearance(getContext(), R.style.myTextViewStyleSmallDark);
				holder.dayText.setTextAppearance(getContext(), R.style.myTextViewStyleDarkBold);
				
				holder.absenceImage.setImageResource(R.drawable.ic_pause_circle_blue_24dp);
				holder.absenceText.setTextAppearance(getContext(), R.style.myTextViewStyleDarkBold);
			}
			
			// set total, done and open
			int slotsTotal = slots.size();
			// The total counts every slot, so it can exceed done plus open. For example, 5 slots
			// with 2 finished and 1 unfinished at status 1 show total 5, done 2, open 1.
			holder.totalText.setText(String.valueOf(slotsTotal));
			holder.doneText.setText(String.valueOf(slotsDoneCount));
			holder.rightText.setText(String.valueOf(slotsRightCount));
			
			// check for absences and holidays
			int absences = 0;
			// A null or empty list adds nothing. Absences and holidays are summed into one figure,
			// so 1 absence and 1 holiday show 2.
			List<Absence> tr = AbsenceDataHandler.getInstance().getAbsenceListOnDate(d);
			if(tr != null) {
				if(tr.size() > 0) {
					absences += tr.size(); 	
				}
			}
			List<Holiday> hl = AbsenceDataHandler.getInstance().getHolidayListOnDate(d);
			if(hl != null) {
				if(hl.size() > 0) {
					absences += hl.size();
				}
			}
			// GONE when there are none, so a recycled row does not keep an older count.
			if(absences > 0) {
				holder.absenceImage.setVisibility(View.VISIBLE);
				holder.absenceText.setVisibility(View.VISIBLE);
				holder.absenceText.setText(String.valueOf(absences));
			} else {
				holder.absenceImage.setVisibility(View.GONE);
				holder.absenceText.setVisibility(View.GONE);
			}
		}
		return v;
	}

	/**
	 * ViewHolder class to keep elements of task_weekelement Layout in holded records, so we don't have to search for records every time a new row is filled
	 */
	private class TaskViewHolder {
		ImageView dayImage, runningImage, doneImage, totalImage, absenceImage;
		TextView totalText, doneText, rightText, dayText, absenceText;
	}

}
