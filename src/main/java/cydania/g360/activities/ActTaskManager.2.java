package cydania.g360.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.data.resources.ResourceGuiRenderer;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.task.Tour;
import cydania.g360.gui.controls.IMyGestureListener;
import cydania.g360.gui.dialog.FileDialogHandler;
import cydania.g360.gui.dialog.PickerDialogHandler;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.gui.navigation.NavigationItem;
import cydania.g360.gui.task.CalendarViewData;
import cydania.g360.interfaces.IProjectActions;
import cydania.g360.logic.datahandler.FilterHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.util.DateHelpers;

import dravaria.android.aMobis.dualClient.Controller;
import java.util.Date;
import java.util.List;

/**
 * Task planning screen that shows slots by day, week, calendar or tour. It is also the callback
 * target for its file, picker, task and resource dialogs.
 */
public class ActTaskManager extends ActMoment implements FileDialogHandler.IOnFileActionListener, CalendarViewData,
		IMyGestureListener, TaskDialogHandler.IOnTaskSlotPlannedDatePickerListener,
		TaskDialogHandler.IOnTaskSlotHeaderClickListener, PickerDialogHandler.OnTextPickedListener,
		IProjectActions, ResourceDialogHandler.OnResourcePickedListener {

	private TaskDataHandler taskHandler;
	private List<TaskSlot> actSlots;
	private Tour actTour;

	/**
	 * Selects the current view. Mode 5 switches initHeader to the tour header, and navigation
	 * compares mode before reloading.
	 */
	private int mode;
	// 1=day
	// 2=week
	// 3=calendar
	// 5=tour

	private int filterResourceMode;

	private boolean isSubList;

	/**
	 * Reset to 0 whenever the day view returns to today through the header.
	 */
	private int extraTaskMode = 0;

	private boolean doGoHome;

	@Override
	protected void onDrawerLayoutOptionsInit(NavigationItem resourceItem) {

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

		// Java binds && tighter than ||, so TASK_ALLOWFILTER alone adds the filter entry. The
		// more-than-one-description check applies only together with TASK_FILTER_TASK_TYP.
		if (sp.getBoolean("TASK_ALLOWFILTER", true)
				|| sp.getBoolean("TASK_FILTER_TASK_TYP", false)
				&& ((MomentApp) getApplication()).getTaskDescriptions().size() > 1) {
			NavigationItem item = new NavigationItem(getString(R.string.TFilter_Filter), "id:filter",
					1, R.drawable.ic_filter_blue_36dp);
			resourceItem.addItem(item);
		}

		super.onDrawerLayoutOptionsInit(resourceItem);
	}

	@Override
	protected void onNavigationItemClicked(NavigationItem item) {
		String id = item.getId();
		// Selecting the view that is already shown does nothing. Day and week views restart at
		// today's date, while the month view keeps the current date.
		if (id.equals("id:day") && mode != 1) {
			getTaskHandler().setDate(new Date(Controller.get().clock_getCurrentTimeMillis()));
			mode = 1;
			showDayList(true, true);
		} else if (id.equals("id:week") && mode != 2) {
			getTaskHandler().setDate(new Date(Controller.get().clock_getCurrentTimeMillis()));
			showWeek(true);
		} else if (id.equals("id:month") && mode != 3) {
			showCalendar(false);
		} else if (id.equals("id:pool")) {
			Intent intent = new Intent(this, ActTaskPool.class);
			intent.putExtra("TASKID", true);
			startActivityForResult(intent, 19);
		} else if (item.getId().equals("id:back")) {
			onBackPressed();
		} else if (item.getId().equals("id:new")) {
			showFormRecording(0);
		} else if (item.getId().equals("id:edit")) {
			showFormRecording(1);
		} else if (item.getId().equals("id:finish")) {
			showFormRecording(2);
		} else if (item.getId().equals("id:filter")) {
			showTaskFilterMenu(findViewById(R.id.LLHeader));
		} else {
			super.onNavigationItemClicked(item);
		}
	}

	@Override
	public void back2Home() {
		// The flag must be set before onBackPressed runs so the back handling sees it.
		doGoHome = true;
		onBackPressed();
	}

	/**
	 * Builds the tour header when mode is 5. Otherwise it builds the default header with
	 * previous/next buttons and up to two info texts, where a null text hides its line.
	 */
	@SuppressWarnings("deprecation")
	private void initHeader(boolean btnLeft, boolean btnRight, String header1, String header2) {
		if (mode == 5) {

			int allSlots = actSlots.size();
			int pendingSlots = 0;
			int finishedSlots = 0;
			// Status 1 or 3 counts as pending and 2 or 5 as finished; any other status counts only
			// in the total. For example, statuses 1, 2, 5, 4 give total 4, pending 1, finished 2.
			for (TaskSlot taskSlot : actSlots) {
				if (taskSlot.getClientStatus() == 1
						|| taskSlot.getClientStatus() == 3) {
					pendingSlots++;
				} else if (taskSlot.getClientStatus() == 2
						|| taskSlot.getClientStatus() == 5) {
					finishedSlots++;
				}
			}

			((TextView) findViewById(R.id.TourHeaderStateText1)).setText(String.valueOf(allSlots));

			((TextView) findViewById(R.id.TourHeaderStateText3)).setText(String.valueOf(finishedSlots));

			if (finishedSlots > 0) {
				((TextView) findViewById(R.id.TourHeaderStateText3)).setTextAppearance(this, R.style.myTextViewStyleDarkBold);
			} else {
				((TextView) findViewById(R.id.TourHeaderStateText3)).setTextAppearance(this, R.style.myTextViewStyleDark);
			}

			// Pending slots take precedence. While any are pending the all-finished state is never
			// shown, and with TASK_MULTIPLE_RUN off the info text is hidden.
			if (pendingSlots > 0) {
				if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_MULTIPLE_RUN", true)) {
					findViewById(R.id.TourHeaderStateInfoText).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.TourHeaderStateInfoText)).setText(String.valueOf(pendingSlots));
					((TextView) findViewById(R.id.TourHeaderStateInfoText)).setTextAppearance(this, R.style.myTextViewStyleDarkBold);
					((TextView) findViewById(R.id.TourHeaderStateInfoText))
							.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_play_circle_blue_24dp, 0, 0, 0);
				} else {
					findViewById(R.id.TourHeaderStateInfoText).setVisibility(View.GONE);
				}
			} else if (finishedSlots == allSlots) {
				// An empty slot list also lands here, since 0 finished equals 0 total, so an empty
				// tour shows the finished state.
				findViewById(R.id.TourHeaderStateInfoText).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.TourHeaderStateInfoText)).setText(getCustomString(R.string.HISTORY_SLOTFINISHED));
				((TextView) findViewById(R.id.TourHeaderStateInfoText)).setTextAppearance(this, R.style.myTextViewStyleBold);
				((TextView) findViewById(R.id.TourHeaderStateInfoText))
						.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check_circle_white_24dp, 0, 0, 0);
				findViewById(R.id.TourHeaderStateInfoText).setBackgroundResource(R.drawable.bg_greendark_round);
			} else {
				findViewById(R.id.TourHeaderStateInfoText).setVisibility(View.GONE);
			}

			// Without a tour the header shows the handler's current date instead, and the sub text
			// is hidden.
			if (actTour != null) {
				((TextView) findViewById(R.id.TourHeaderMainText)).setText(actTour.getForeign_key());
				if (actTour.getDescription() == null || actTour.getDescription().equals("")) {
					findViewById(R.id.TourHeaderSubText).setVisibility(View.GONE);
				} else {
					((TextView) findViewById(R.id.TourHeaderSubText)).setText("(" + actTour.getDescription() + ")");
					findViewById(R.id.TourHeaderSubText).setVisibility(View.VISIBLE);
				}
			} else {
				((TextView) findViewById(R.id.TourHeaderMainText)).setText(DateHelpers.getDateFromTime(taskHandler.getDate()
						.getTime(), 2, this));
				findViewById(R.id.TourHeaderSubText).setVisibility(View.GONE);
			}

			// Because of short-circuit evaluation, the address query runs only when there is no
			// tour; a tour always qualifies. The button then opens map mode 1 for a tour and mode
			// 3 for the date's tasks.
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("GENERAL_MAP_ENABLED", true)
					&& (actTour != null || (actTour == null && taskHandler.getAllTaskWithAddressForCurrentDate().size() > 0))
					&& MomentApp.checkMapsSupport(this)) {
				findViewById(R.id.LLTourHeaderRight).setVisibility(View.VISIBLE);

				findViewById(R.id.TourHeaderButton).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (actTour != null) {
							showMap(1, null);
						} else {
							showMap(3, null);
						}
					}
				});
			} else {
				findViewById(R.id.TourHeaderButton).setVisibility(View.GONE);
			}
		} else {
			// default Header

			findViewById(R.id.LLHeader).setVisibility(View.VISIBLE);

			// new tasks only from today on
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ALLOW_NEW_TASK", false)
					&& taskHandler.getDate().compareTo(
							new Date(DateHelpers.getDayStartDate(Controller.get().clock_getCurrentTimeMillis()))) >= 0) {
				// The date is compared with the start of today, so any time on today's date
				// qualifies, not only times from now on.
				findViewById(R.id.LLHeaderButtonHome).setVisibility(View.VISIBLE);

				((ImageView) findViewById(R.id.OVHeaderImageRight)).setImageResource(R.drawable.ic_calendar_plus_white_48dp);
				findViewById(R.id.LLHeaderButtonHome).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						handleNewTaskClick(0);
					}
				});
			} else {
				findViewById(R.id.LLHeaderButtonHome).setVisibility(View.GONE);
			}
			findViewById(R.id.LLHeaderButtonRight2).setVisibility(View.GONE);

			initFilterHeader(findViewById(R.id.LLHeaderFilter));

			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// layout-land
				findViewById(R.id.LLHeader).findViewById(R.id.BodyHeaderLine2).setVisibility(View.VISIBLE);
				findViewById(R.id.LLHeader).findViewById(R.id.BodyHeaderLine2).setBackgroundResource(R.color.accentColor);
			} else {
				findViewById(R.id.LLHeader).findViewById(R.id.BodyHeaderLine2).setVisibility(View.GONE);
			}
			findViewById(R.id.LLHeaderInfoContainer).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the header info jumps back to today. In day mode this happens only
					// if another day is shown, and it also leaves the sub list and resets
					// extraTaskMode. In week mode it always reloads. Other modes ignore the tap.
					if (mode == 1) {
						if (DateHelpers.compareDate(taskHandler.getDate(), new Date(Controller.get()
								.clock_getCurrentTimeMillis())) != 0) {
							isSubList = false;
							extraTaskMode = 0;
							taskHandler.setDate(new Date(Controller.get().clock_getCurrentTimeMillis()));
							showDayList(true, true);
						}

					} else if (mode == 2) {
						taskHandler.setDate(new Date(Controller.get().clock_getCurrentTimeMillis()));
						showWeek(true);
					}
				}
			});

			if (btnLeft) {
				findViewById(R.id.HeaderButtonLast).setVisibility(View.VISIBLE);
				findViewById(R.id.HeaderButtonLast).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						handleLeftAction();
					}
				});
			} else {
				// INVISIBLE rather than GONE keeps the button's space, so the header text does not
				// shift.
				findViewById(R.id.HeaderButtonLast).setVisibility(View.INVISIBLE);
			}
			if (btnRight) {
				findViewById(R.id.HeaderButtonNext).setVisibility(View.VISIBLE);
				findViewById(R.id.HeaderButtonNext).setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						handleRightAction();
					}
				});
			} else {
				findViewById(R.id.HeaderButtonNext).setVisibility(View.INVISIBLE);
			}
			if (header1 != null) {
				findViewById(R.id.HeaderInfoText1).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.HeaderInfoText1)).setText(header1);
			} else {
				findViewById(R.id.HeaderInfoText1).setVisibility(View.GONE);
			}
			if (header2 != null) {
				findViewById(R.id.HeaderInfoText2).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.HeaderInfoText2)).setText(header2);
			} else {
				findViewById(R.id.HeaderInfoText2).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Hidden unless a customer, cost resource, task state or description filter is active, or
	 * CHOOSE_COSTRESOURCE is set. Otherwise it shows one row for each active filter.
	 */
	public void initFilterHeader(View view) {

		if (FilterHandler.getInstance().getFilterCustomer() == null
				&& FilterHandler.getInstance().getFilterCostResource() == null
				&& !FilterHandler.getInstance().hasTaskStateFilterActive()
				&& !FilterHandler.getInstance().hasFilteredDescriptions()
				&& !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("CHOOSE_COSTRESOURCE", false)) {
			view.setVisibility(View.GONE);
		} else {

			view.setVisibility(View.VISIBLE);

			((ImageButton) view.findViewById(R.id.headerFilterButtonRemove)).setImageResource(R.drawable.ic_close_circle_white_48dp);
			// Clears every filter and turns all three task states back on, then reloads the view.
			// The toast is shown before the reset.
			view.findViewById(R.id.headerFilterButtonRemove).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Toast.makeText(ActTaskManager.this, getCustomString(R.string.MENU_FILTER_CHANGED), Toast.LENGTH_SHORT).show();
					FilterHandler.getInstance().setFilterCustomer(null);
					FilterHandler.getInstance().setFilterCostResource(null);
					FilterHandler.getInstance().setShowActive(true);
					FilterHandler.getInstance().setShowExpired(true);
					FilterHandler.getInstance().setShowFinished(true);
					FilterHandler.getInstance().resetTaskDescriptionFilter();
					reloadView();
				}
			});

			if (FilterHandler.getInstance().hasTaskStateFilterActive()) {

				view.findViewById(R.id.LLHeaderFilterTaskState).setVisibility(View.VISIBLE);

				if (!FilterHandler.getInstance().isShowActive()) {
					((TextView) view.findViewById(R.id.filterState1)).setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_close_circle_grey_24dp, 0, 0, 0);
				} else {
					((TextView) view.findViewById(R.id.filterState1)).setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_check_circle_green_18dp, 0, 0, 0);
				}
				if (!FilterHandler.getInstance().isShowFinished()) {
					((TextView) view.findViewById(R.id.filterState2)).setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_close_circle_grey_24dp, 0, 0, 0);
				} else {
					((TextView) view.findViewById(R.id.filterState2)).setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_check_circle_green_18dp, 0, 0, 0);
				}
				if (!FilterHandler.getInstance().isShowExpired()) {
					((TextView) view.findViewById(R.id.filterState3)).setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_close_circle_grey_24dp, 0, 0, 0);
				} else {
					((TextView) view.findViewById(R.id.filterState3)).setCompoundDrawablesWithIntrinsicBounds(
							R.drawable.ic_check_circle_green_18dp, 0, 0, 0);
				}

			} else {
				view.findViewById(R.id.LLHeaderFilterTaskState).setVisibility(View.GONE);
			}

			if (FilterHandler.getInstance().hasFilteredDescriptions()) {
				view.findViewById(R.id.filterTaskDesc).setVisibility(View.VISIBLE);
			} else {
				view.findViewById(R.id.filterTaskDesc).setVisibility(View.GONE);
			}

			if (FilterHandler.getInstance().getFilterCustomer() != null) {
				view.findViewById(R.id.LLHeaderFilterCustomer).setVisibility(View.VISIBLE);

				ResourceGuiRenderer.renderResourceMainView(FilterHandler.getInstance().getFilterCustomer(),
						ResourceDataHandler.getInstance().getResourceDescriptionForType(9),
						(LinearLayout) view.findViewById(R.id.LLHeaderFilterCustomer), this, 0, true);
			} else {
				view.findViewById(R.id.LLHeaderFilterCustomer).setVisibility(View.GONE);
			}

			if (FilterHandler.getInstance().getFilterCostResource() != null) {
				view.findViewById(R.id.LLHeaderFilterCostResource).setVisibility(View.VISIBLE);

				ResourceGuiRenderer.renderResourceMainView(FilterHandler.getInstance().getFilterCostResource(),
						ResourceDataHandler.getInstance().getResourceDescriptionForType(
								FilterHandler.getInstance().getFilterCostResource().getResType()),
						(LinearLayout) view.findViewById(R.id.LLHeaderFilterCostResource), this, 0, true);
				view.findViewById(R.id.LLHeaderFilterCostResource).findViewById(R.id.LLResourceState).setVisibility(View.GONE);

				// filterResourceMode is set to 2 before the chooser opens. With a cost resource
				// chosen, tapping anywhere on the filter header reopens the chooser.
				view.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						filterResourceMode = 2;

						showResourceFilterChooser();

					}
				});

			} else {

				// This branch is also reached when no filter is active at all, because
				// CHOOSE_COSTRESOURCE alone keeps the filter header visible.
				if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("CHOOSE_COSTRESOURCE", false)) {
					view.findViewById(R.id.LLHeaderFilterCostResource).setVisibility(View.VISIBLE);
					((ImageView) view.findViewById(R.id.LLHeaderFilterCostResource).findViewById(R.id.ResourceImage))
							.setImageResource(R.drawable.ic_car_blue_24dp);
					((TextView) view.findViewById(R.id.LLHeaderFilterCostResource).findViewById(R.id.ResourceMainText))
							.setText(getCustomString(R.string.OVDRIVER_CHOOSEVEHICLE));
					((TextView) view.findViewById(R.id.LLHeaderFilterCostResource).findViewById(R.id.ResourceMainText))
							.setTextAppearance(this, R.style.myTextViewStyleDarkBold);
					view.findViewById(R.id.LLHeaderFilterCostResource).findViewById(R.id.ResourceSubText).setVisibility(View.GONE);

					view.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							filterResourceMode = 2;

							showResourceFilterChooser();

						}
					});

					((ImageButton) view.findViewById(R.id.headerFilterButtonRemove))
							.setImageResource(R.drawable.ic_play_circle_white_48dp);
					// This replaces the reset listener set above. With no cost resource chosen but
					// CHOOSE_COSTRESOURCE on, the same button shows a play icon and opens the
					// resource chooser instead of clearing filters.
					view.findViewById(R.id.headerFilterButtonRemove).setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							filterResourceMode = 2;

							showResourceFilterChooser();

						}
					});

				} else {
					view.findViewById(R.id.LLHeaderFilterCostResource).setVisibility(View.GONE);
				}
			}

		}
	}

}
