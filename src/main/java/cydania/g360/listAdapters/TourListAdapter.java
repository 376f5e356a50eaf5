/*
 * Renders tour rows for a list, optionally grouped under date headers (today, this week, this
 * month, older), each row showing the tour key, description, slot counts and a running, paused or
 * finished label. The constructor captures the current time once and computes the header indices;
 * sortData flips the sort direction, re-sorts and, in grouped mode, recomputes those indices;
 * getView then compares each position against them to decide which rows carry a header. The index
 * fields, the three reference dates and isActSort are shared by all three, so the indices must be
 * recalculated after any reordering before rows are drawn.
 */
package cydania.g360.listAdapters;

import android.content.Context;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.data.task.Tour;
import cydania.g360.data.task.TourInfo;
import cydania.g360.util.DateHelpers;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class TourListAdapter extends ArrayAdapter<TourInfo> {
	
	/**
	 * Starts false, so the first sortData call sets it to true. In grouped mode true means
	 * ascending by day_valid (oldest first); in ungrouped mode true means unfinished tours first
	 * and tour keys ascending.
	 */
	private boolean isActSort;
	/**
	 * Fixed at construction; it selects the sort rule, whether headers are shown and whether the
	 * first bottom count shows open or all slots.
	 */
	private boolean showDateGroups;
	
	// indices 
	private int todayIndex, firstThisWeekIndex, firstThisMonthIndex, firstOlderIndex;
	
	// current times
	private Date today, firstThisWeek, firstThisMonth;
	
	/**
	 * The reference dates are taken only once here, so group boundaries stay as they were when the
	 * adapter was built; without date groups they stay null and the header indices stay 0, which
	 * getView never consults in that mode.
	 */
	public TourListAdapter(Context context, int resource, List<TourInfo> jobs, boolean showDateGroups) {
		super(context, resource, jobs);
		this.showDateGroups = showDateGroups;
		
		if(showDateGroups) {
			// get current times
			today = new Date(Controller.get().clock_getCurrentTimeMillis());
			firstThisWeek = DateHelpers.getFirstDayOfWeek(today);
			firstThisMonth = DateHelpers.getFirstDayOfMonth(today);
			
			// calculate indices for group headers
			calculateHeaderIndex();
		}
	}
	
	/**
	 * Reports the direction chosen by the last sortData call; false before any sort.
	 */
	public boolean isSortAct() {
		return isActSort;
	}
	
	/**
	 * Fills indices for Group Headers in Adapter
	 */
	private void calculateHeaderIndex() {
		// -1 marks a group with no member; a row position is never -1, so getView shows no header
		// for that group.
		todayIndex = -1;
		firstThisWeekIndex = -1;
		firstThisMonthIndex = -1;
		firstOlderIndex = -1;
		
		// Wall-clock timing used only for the log line below.
		long s = System.currentTimeMillis();
		
		// Scans in the current list order and lets the first matching row claim each group's
		// header. Example: rows dated today, today, yesterday (same week) give todayIndex 0 and
		// firstThisWeekIndex 2; a date after today matches no range and gets no header.
		for(int i = 0; i < getCount(); i++) {
			
			// Rows without a tour (the single-task row) never start a group.
			if(getItem(i).getTour() == null) {
				continue;
			}
			
			// day_valid is treated as epoch milliseconds and compared by calendar day through
			// DateHelpers.compareDate.
			long dv = getItem(i).getTour().getDay_valid();
			
			if(todayIndex == -1 && DateHelpers.compareDate(new Date(dv), today) == 0) {
				// today
				todayIndex = i;
			} else if(firstThisWeekIndex == -1 && (DateHelpers.compareDate(new Date(dv), firstThisWeek) >= 0 && DateHelpers.compareDate(new Date(dv), today) < 0)) {
				// This week
				firstThisWeekIndex = i;
			} else if(firstThisMonthIndex == -1 && (DateHelpers.compareDate(new Date(dv), firstThisMonth) >= 0 && DateHelpers.compareDate(new Date(dv), firstThisWeek) < 0)) {
				// This Month
				firstThisMonthIndex = i;
			} else if(firstOlderIndex == -1 && DateHelpers.compareDate(new Date(dv), firstThisMonth) < 0) {
				// Older
				firstOlderIndex = i;
			}
		}
		
		// Logs how long the header scan took.
		long e =  System.currentTimeMillis();
		Log.i("HISTORY", "HISTORY HEADER CALC TIME: " + (e-s));
	}
	
	/**
	 * Sort list of tours
	 */
	public void sortData() {
		
		// Grouped lists sort by day; ungrouped lists sort by finished state and then tour key.
		if(showDateGroups) {
			// Each call reverses the previous direction, so repeated taps alternate ascending and
			// descending.
			isActSort = !isActSort;
						
			this.sort(new Comparator<TourInfo>() {

				@Override
				public int compare(TourInfo lhs, TourInfo rhs) {
		
					// A row without a tour is placed after any row with one in both directions.
					if(lhs.getTour() == null) {
						return 1;
					}  
					
					if(rhs.getTour() == null) {
						return -1;
					}
					
					if(isActSort) {
						// Ascending by calendar day when isActSort is true.
						return DateHelpers.compareDate(new Date(lhs.getTour().getDay_valid()), new Date(rhs.getTour().getDay_valid()));
					} else {
						// Negating the day comparison gives newest first.
						return (DateHelpers.compareDate(new Date(lhs.getTour().getDay_valid()), new Date(rhs.getTour().getDay_valid())) * -1);
					}
				}
			});
			
			// recalculate header positions
			calculateHeaderIndex();
		} else {
		
			// Same toggle as the grouped branch, here switching between unfinished-first and
			// finished-first.
			isActSort = !isActSort;
			
			this.sort(new Comparator<TourInfo>() {
	
				@Override
				public int compare(TourInfo lhs, TourInfo rhs) {
		
					Tour j1 = lhs.getTour();
					Tour j2 = rhs.getTour();
		
					// Tour-less rows go last, as in the grouped comparator.
					if (j1 == null) {
						return 1;
					}

					if (j2 == null) {
						return -1;
					}
		
					boolean compareActStatus = false;
					boolean compareAscending = false;
		
					// A tour counts as finished when every slot is finished; a tour with no slots
					// also counts as finished (0 == 0).
					if(lhs.countFinishedSlots() == lhs.getTourSlots().size()) {
						// lhs is finished
						if(rhs.countFinishedSlots() < rhs.getTourSlots().size()) {
		
							// top to bottom: actual on top -> true ? 1 : neg 1
							if(isActSort) {
								// With isActSort true a finished lhs sorts after an unfinished
								// rhs.
								return 1;
							} else {
								return -1;
							}
						}
		
						// Reached only when both tours are finished, so the tie is broken by key.
						compareActStatus = true;
						// String value of the tour key defines order
						compareAscending = isActSort;
		
					} else {
						// lhs is not finished
						if(rhs.countFinishedSlots() == rhs.getTourSlots().size()) {
		
							// top to bottom: actual on top -> false ? 1 : neg 1
							if(isActSort) {
								// Mirror case: an unfinished lhs sorts before a finished rhs when
								// isActSort is true.
								return -1;
							} else {
								return 1;
							}
		
						}
		
						// Reached only when both tours are unfinished, so the tie is broken by
						// key.
						compareActStatus = true;
						// String value of the tour key defines order
						compareAscending = isActSort;
		
					}
		
					// if both are of same activity state, sort by name
					if (compareActStatus) {
						if(compareAscending) {
							// Plain String ordering, so "T10" sorts before "T9".
							return j1.getForeign_key().compareTo(j2.getForeign_key());
						} else {
							return (j1.getForeign_key().compareTo(j2.getForeign_key())*-1);
						}
					}
		
					return 0;
		
				}
			});
		}
		
		// Triggers a redraw so getView reads the new order and, in grouped mode, the new header
		// indices.
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int pos, View v, ViewGroup g) {

		// Holder caches child views so recycled rows skip repeated lookups.
		ViewHolder holder;
		View returnView;

		// no view to re-use, create new
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// use default value_list_item
			returnView = vi.inflate(R.layout.value_list_item, g, false);

			// use ViewHolder machine to keep individual records for each view
			holder = new ViewHolder();
			holder.main = (TextView) returnView.findViewById(R.id.valueListElementTextMain);
			// Set once on creation; the appearance is applied again for every bind further down.
			holder.main.setTextAppearance(getContext(), R.style.myTextViewStyleDarkBold);
			holder.sub = (TextView) returnView.findViewById(R.id.valueListElementTextSub);
			holder.leftImage = (ImageView) returnView.findViewById(R.id.valueImageType);
			holder.rightImage = (ImageView) returnView.findViewById(R.id.listImageValue);
			
			// Bottom TextView
			holder.bottomText = (TextView) returnView.findViewById(R.id.valueListBottomText);
			
			// Bottom bar
			holder.bottom = (LinearLayout) returnView.findViewById(R.id.LLValueListBottom);
			
			// Group Header
			holder.header = (LinearLayout) returnView.findViewById(R.id.LLValueListItemHeader);
			
			returnView.setTag(holder);
			
		} else {
			returnView = v;
			// Recycled rows keep the holder attached when they were first inflated.
			holder = (ViewHolder) returnView.getTag();
		}
		
		// store position to holder
		holder.pos = pos;

		// read values from list and place content
		TourInfo val = getItem(pos);

		// Everything below sets visibility explicitly in both branches because a recycled row may
		// still show a header, description or label from another position.
		if (val != null) {

			if (val.getTour() != null) {
				
				// Header visibility is only touched when grouping is on; otherwise it keeps the
				// layout's state.
				if(showDateGroups) {
					if(pos == todayIndex) {
						// show header
						holder.header.setVisibility(View.VISIBLE);
						TextView title = (TextView) holder.header.findViewById(R.id.ValueListItemHeaderText);
						// Header text combines the localized "today" string with the current date
						// in DateHelpers format 2.
						title.setText(ActMoment.getCustomString(getContext(), R.string.Menu_Today) + " (" + DateHelpers.getDateFromTime(Controller.get().clock_getCurrentTimeMillis(), 2, getContext()) + ")");
						
					} else if(pos == firstThisWeekIndex) {
						// show header
						holder.header.setVisibility(View.VISIBLE);
						TextView title = (TextView) holder.header.findViewById(R.id.ValueListItemHeaderText);
						// Shows the current calendar week number taken from the controller clock.
						title.setText(ActMoment.getCustomString(getContext(), R.string.CURRENTWEEK) + " (" + ActMoment.getCustomString(getContext(), R.string.T_KW) + " " + DateHelpers.getKWfromTime(Controller.get().clock_getCurrentTimeMillis()) + ")");
						
					} else if(pos == firstThisMonthIndex) {
						// show header
						holder.header.setVisibility(View.VISIBLE);
						TextView title = (TextView) holder.header.findViewById(R.id.ValueListItemHeaderText);
						title.setText(ActMoment.getCustomString(getContext(), R.string.CURRENTMONTH));
						
					} else if(pos == firstOlderIndex) {
						// show header
						holder.header.setVisibility(View.VISIBLE);
						TextView title = (TextView) holder.header.findViewById(R.id.ValueListItemHeaderText);
						title.setText(ActMoment.getCustomString(getContext(), R.string.OLDER));
						
					} else {
						// Rows inside a group hide the header a recycled view may carry.
						holder.header.setVisibility(View.GONE);
					}
				}
				
				// The tour's foreign key is the row title and also the ungrouped sort key.
				holder.main.setText(val.getTour().getForeign_key());

				// An empty or null description hides the subtitle line.
				if (val.getTour().getDescription() != null && !val.getTour().getDescription().equals("")) {
					holder.sub.setText(val.getTour().getDescription());
					holder.sub.setVisibility(View.VISIBLE);
				} else {
					holder.sub.setVisibility(View.GONE);
				}
				
			} else {
				// set hidden tour tasks
				if(showDateGroups) {
					holder.header.setVisibility(View.GONE);
				}
				// A row without a tour stands for the tasks outside any tour and gets a fixed
				// title with no subtitle.
				holder.main.setText(ActMoment.getCustomString(getContext(), R.string.TOUR_SINGLETASKS));
				holder.sub.setVisibility(View.GONE);
			}
			// set bottom bar
			holder.bottom.setVisibility(View.VISIBLE);
			
			// total tasks (open tasks only when grouped by date)
			int nrTotalTasks = 0;
			
			if(showDateGroups) {
				// Grouped rows show only open slots: 5 slots with 2 finished show 3; ungrouped
				// rows show all 5.
				nrTotalTasks = val.getTourSlots().size() - val.countFinishedSlots();
			} else {
				nrTotalTasks = val.getTourSlots().size();
			}
			
			// running tasks
			int nrRunningTasks = val.countRunningSlots();
			
			// paused tasks
			int nrPausedTasks = val.countPausedSlots();
			
			// finished tasks
			int nrFinishedTasks = val.countFinishedSlots();
			
			((TextView) holder.bottom.findViewById(R.id.ValueListBottomText1)).setText(String.valueOf(nrTotalTasks));
			(holder.bottom.findViewById(R.id.ValueListBottomText2)).setVisibility(View.GONE);
			(holder.bottom.findViewById(R.id.ValueListBottomImage2)).setVisibility(View.GONE);
			
			if(showDateGroups) {
				(holder.bottom.findViewById(R.id.ValueListBottomText3)).setVisibility(View.GONE);
				(holder.bottom.findViewById(R.id.ValueListBottomImage3)).setVisibility(View.GONE);
			} else {
				// only show finished count when not grouped by date
				(holder.bottom.findViewById(R.id.ValueListBottomText3)).setVisibility(View.VISIBLE);
				(holder.bottom.findViewById(R.id.ValueListBottomImage3)).setVisibility(View.VISIBLE);
				((TextView) holder.bottom.findViewById(R.id.ValueListBottomText3)).setText(String.valueOf(nrFinishedTasks));	
			}
			
			((TextView) holder.bottom.findViewById(R.id.ValueListBottomText3)).setText(String.valueOf(nrFinishedTasks));
			
			// reset text appearance
			holder.leftImage.setVisibility(View.GONE);
			// Resets styles every bind because a recycled view may carry another row's styling.
			holder.main.setTextAppearance(getContext(), R.style.myTextViewStyleDarkBold);
			holder.sub.setTextAppearance(getContext(), R.style.myTextViewStyleDark);
			((TextView) holder.bottom.findViewById(R.id.ValueListBottomText1)).setTextAppearance(getContext(), R.style.myTextViewStyleDarkBold);
			
			// check if multiple running enabled
			if(PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("TASK_MULTIPLE_RUN", true)) {
			
				// text appearance for running TaskSlots
				if(nrRunningTasks > 0) {
					((TextView) holder.bottom.findViewById(R.id.ValueListBottomText2)).setTextAppearance(getContext(), R.style.myTextViewStyleDarkBold);
				} else {
					((TextView) holder.bottom.findViewById(R.id.ValueListBottomText2)).setTextAppearance(getContext(), R.style.myTextViewStyleDark);
				}
			} else {
				(holder.bottom.findViewById(R.id.ValueListBottomText2)).setVisibility(View.GONE);
				(holder.bottom.findViewById(R.id.ValueListBottomImage2)).setVisibility(View.GONE);
			}
			
			// text appearance for finished TaskSlots
			if(nrFinishedTasks > 0) {
				((TextView) holder.bottom.findViewById(R.id.ValueListBottomText3)).setTextAppearance(getContext(), R.style.myTextViewStyleDarkBold);
			} else {
				((TextView) holder.bottom.findViewById(R.id.ValueListBottomText3)).setTextAppearance(getContext(), R.style.myTextViewStyleDark);
			}
			
			((ImageView) holder.bottom.findViewById(R.id.ValueListBottomImage1)).setImageResource(R.drawable.ic_pencil_blue_18dp);
			((ImageView) holder.bottom.findViewById(R.id.ValueListBottomImage2)).setImageResource(R.drawable.ic_play_circle_blue_24dp);
			((ImageView) holder.bottom.findViewById(R.id.ValueListBottomImage3)).setImageResource(R.drawable.ic_check_circle_green_18dp);
			
			//=== SHOW BOTTOM TEXT: RUNNING, PAUSED or FINISHED ====//
			
			if(nrRunningTasks > 0) {
				
				// show running label
				holder.bottomText.setVisibility(View.VISIBLE);
				// Priority is running, then paused, then all finished: a tour with 1 running and 2
				// paused slots shows the started label.
				holder.bottomText.setTextAppearance(getContext(), R.style.myTextViewStyleBold);
				holder.bottomText.setBackgroundResource(R.drawable.bg_orange_round);
				holder.bottomText.setPadding(3, 0, 3, 0);
				holder.bottomText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_circle_white_24dp, 0, 0, 0);
				holder.bottomText.setCompoundDrawablePadding(3);
				holder.bottomText.setText(ActMoment.getCustomString(getContext(), R.string.HISTORY_SLOTSTARTED));
				
			} else if(nrPausedTasks > 0) {
				
				// show paused label
				holder.bottomText.setVisibility(View.VISIBLE);
				holder.bottomText.setTextAppearance(getContext(), R.style.myTextViewStyleBold);
				holder.bottomText.setBackgroundResource(R.drawable.bg_orange_round);
				holder.bottomText.setPadding(3, 0, 3, 0);
				holder.bottomText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pause_circle_white_24dp, 0, 0, 0);
				holder.bottomText.setCompoundDrawablePadding(3);
				holder.bottomText.setText(ActMoment.getCustomString(getContext(), R.string.HISTORY_SLOTPAUSED));
				
			} else if(nrFinishedTasks == val.getTourSlots().size()) {
				
				// show finished label
				holder.bottomText.setVisibility(View.VISIBLE);
				// Compares against the full slot count in both modes. A tour with no slots gets
				// this label (0 == 0).
				holder.bottomText.setTextAppearance(getContext(), R.style.myTextViewStyleBold);
				// The finished check compares against the full slot count in both modes, so it
				// fires only when no slot is left open.
				holder.bottomText.setBackgroundResource(R.drawable.bg_greendark_round);
				holder.bottomText.setPadding(3, 0, 3, 0);
				holder.bottomText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
				holder.bottomText.setCompoundDrawablePadding(3);
				holder.bottomText.setText(ActMoment.getCustomString(getContext(), R.string.HISTORY_SLOTFINISHED));
			} else {
				
				// Tours with only unstarted open slots show no label.
				holder.bottomText.setVisibility(View.GONE);
			}
		}

		return returnView;
	}

	/**
	 * ViewHolder class to keep object positions in Holder instead of searching for Views for every update of the list
	 */
	static class ViewHolder {
		/**
		 * leftImage is hidden on every bind; only the other views get content here.
		 */
		ImageView leftImage, rightImage;
		TextView main, sub;
		TextView bottomText;
		LinearLayout bottom, header;
		/**
		 * Set to the bound position on every getView call.
		 */
		int pos;
	}

}
