/*
 * Shows one report at a time in a single list: recorded states, project time entries or finished
 * task slots by day or by week, or resource position links by day. The host calls setMode and the
 * other setters before the view is built. onCreateView then calls initData, which starts a
 * background loader for most modes. That loader posts message 4 to messageHandler, which hides the
 * wait dialog and calls the show method for the current mode. Each show method sets mode, fills
 * listView or shows the no-data panel, and then rebuilds the header arrows and the footer totals
 * from the shared currentDate and dates fields. Edits made through IProjectActions are saved
 * through the DAOs, logged as history entries, redrawn and followed by a sync start.
 */
package cydania.g360.gui.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.ActOverview;
import cydania.g360.activities.MomentApp;
import cydania.g360.config.MomentConfig;
import cydania.g360.data.assettracking.ResourcePositionLink;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.forms.FormDescription;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.data.project.ProjectTimeEntry;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.state.MState;
import cydania.g360.data.state.StateInfo;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.ViewHelpers;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.FormDialogHandler;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.gui.task.TaskGuiRenderer;
import cydania.g360.interfaces.IProjectActions;
import cydania.g360.interfaces.IResourceClickListener;
import cydania.g360.listAdapters.ProjectTimeEntryListAdapter;
import cydania.g360.listAdapters.ProjectWeekListAdapter;
import cydania.g360.listAdapters.ReportStateListAdapter;
import cydania.g360.listAdapters.ReportTaskListAdapter;
import cydania.g360.listAdapters.ReportTaskWeekListAdapter;
import cydania.g360.listAdapters.ReportWeekListAdapter;
import cydania.g360.listAdapters.ResourcePositionLinkListAdapter;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.logic.datahandler.ProjectTimeHandler;
import cydania.g360.logic.datahandler.ReportDataHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.Logger;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.mosys.MosysException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ReportFragment extends Fragment implements IProjectActions, TaskDialogHandler.ITaskRecordedFormClickListener {

	// Report modes
	private static final int REPORT_STATES_DAY = 1;
	/**
	 * The values 2 and 4 are not used as modes. Any mode number not listed here falls through
	 * every branch below and shows nothing.
	 */
	private static final int REPORT_STATES_WEEK = 3;
	private static final int REPORT_PROJECT_DAY = 5;
	private static final int REPORT_PROJECT_WEEK = 6;
	private static final int REPORT_TASK_DAY = 7;
	private static final int REPORT_TASK_WEEK = 8;
	private static final int REPORT_TASK_SIMPLE = 9;
	private static final int REPORT_OVERLINKS = 10;

	/**
	 * Built on a background thread by ProjectDataLoaderTask and null until that task has run.
	 * messageHandler treats null as "project data not loaded yet" in task day mode.
	 */
	private ProjectTimeHandler projectHandler;
	private ReportDataHandler reportHandler;
	private TaskDataHandler taskHandler;
	private TaskGuiRenderer taskGuiHandler;
	/**
	 * Backs the state day adapter. Its item click listener reads this list by position, so it must
	 * stay the same list the adapter was built with.
	 */
	private List<StateInfo> actStates;
	private List<TaskSlot> taskSlots;
	/**
	 * The task slot that saves are tied to. It is loaded from slot_id in initData, or set when a
	 * row in the task day list is tapped. Update and save copy its id into the entry's slot_oid.
	 */
	private TaskSlot actSlot;
	/**
	 * The day being shown. Day arrows move it by 24 hours. showProjectWeekView moves it to the
	 * first day of its week, so in project week mode it holds the week start.
	 */
	private Date currentDate;
	/**
	 * The active report mode. It is read during view creation, and each show method overwrites it,
	 * so header and footer code sees the mode of the view being drawn.
	 */
	private int mode;
	private ListView listView;
	private boolean allowEdit;
	private boolean showUserInfo;
	/**
	 * Set to true by any save, update or delete, and never reset here; hasDataChanged reports it
	 * to the host.
	 */
	private boolean dataChanged;
	private UUID userId;
	private Resource userResource;
	private UUID slot_id;
	/**
	 * The days of the week in the current week view. Header, footer and item clicks index into it
	 * with dates.get(0) for the first day and dates.get(dates.size() - 1) for the last.
	 */
	private List<Date> dates;
	private IOnMenuClicked listener;
	/**
	 * Duration format mode taken from MomentConfig in onCreateView; only the state week footer
	 * uses it.
	 */
	private int timeMode;
	private View bodyInfo;
	/**
	 * Unit labels read from STATE_TIMESTRINGS, defaulting to "d;h;m;s", and passed to every
	 * duration formatter in the footer.
	 */
	private String timeLabels;

	/**
	 * Created on the thread that builds the fragment, so messages from the loaders run on that
	 * thread's looper. Only what == 4 is handled. In task day mode with
	 * PROJECTTIME_TASKSLOTRECORDING on, the first 4 starts ProjectDataLoaderTask, which sets
	 * projectHandler and sends 4 again. On that second message projectHandler is non-null, so
	 * showTaskDayView runs.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Show view when data is loaded
			if (msg.what == 4) {
				((ActMoment)getActivity()).hideWaitDialog();
				
				// REPORT_OVERLINKS has no branch because initData draws that view at once, without
				// a loader.
				if (mode == REPORT_STATES_DAY) {
					showStateDayView();
				} else if (mode == REPORT_STATES_WEEK) {
					showStateWeekView();
				} else if (mode == REPORT_PROJECT_DAY) {
					showProjectDayView();
				} else if (mode == REPORT_PROJECT_WEEK) {
					showProjectWeekView();
				} else if (mode == REPORT_TASK_DAY) {
					if(PreferenceHelper.getBoolean(getActivity(), "PROJECTTIME_TASKSLOTRECORDING", false) && projectHandler == null){
						new ProjectDataLoaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						showTaskDayView();
					}
				} else if (mode == REPORT_TASK_WEEK) {
					showTaskWeekView();
				}
			}
		}

	};

	/**
	 * The listener is stored straight on the field rather than in the arguments bundle; only the
	 * options button in onCreateView uses it.
	 */
	public static ReportFragment newInstance(IOnMenuClicked listener){
		ReportFragment fragment = new ReportFragment();
		fragment.listener = listener;
		return fragment;
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}


	
	/**
	 * Builds the header widgets first and the list last. initData runs at the end because the
	 * overlinks path draws at once into listView and bodyInfo, which must already be assigned.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.report_fragment, container, false);
		
		root.findViewById(R.id.TaskHeaderButtonMenu).setVisibility(View.GONE);

		// Landscape counts as the dual-pane layout: the left image becomes a back arrow, and the
		// options button stays hidden.
		boolean isDual = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
		
		((ImageView)root.findViewById(R.id.IVImageLeft)).setImageResource(isDual ? R.drawable.ic_arrow_left_bold_circle_white_48dp : R.drawable.ic_home_white_48dp);

		// The click only does something in dual mode, where it asks ActOverview to switch side
		// panel 0. In portrait the home icon has no action.
		root.findViewById(R.id.LLReportImageLeft).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isDual) {
					((ActOverview) getActivity()).checkSidePanel(0);
				}
			}
		});
		
		// With GENERAL_SHOW_MENU set to false, the options button opens the admin password view
		// (argument 2) instead of calling the host's menu listener.
		if(!isDual) {
			root.findViewById(R.id.LLReportImageOptions).setVisibility(View.VISIBLE);
			root.findViewById(R.id.LLReportImageOptions).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if(!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("GENERAL_SHOW_MENU", true)){
						((ActMoment)getActivity()).showAdminPWView(2);
					} else {
						listener.onMenuClicked(v);
					}
				}
			});
		}
		
		((TextView)root.findViewById(R.id.TVReportMain)).setText(ActMoment.getCustomString(getActivity(), R.string.Menu_Report));
		((TextView)root.findViewById(R.id.TVReportSub)).setText(getReportTitle());
		
		// Read here once; later preference changes take effect only when the view is created
		// again.
		timeLabels = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("STATE_TIMESTRINGS", "d;h;m;s");
		timeMode = MomentConfig.getTimeModeForSetting(getActivity());
		bodyInfo = root.findViewById(R.id.LLReportTextInfo);

		
		// Init the listView
		listView = (ListView)root.findViewById(R.id.ReportList);
		
		// Wires the calendar icon to the day/week chooser and makes it visible.
		changeViewMenu((LinearLayout)root.findViewById(R.id.LLReportImageCalendar));

		// The project filter button appears only in project modes and only when choosing a project
		// is allowed. Its click reads projectHandler when it happens, not at setup time.
		if((mode == REPORT_PROJECT_DAY || mode == REPORT_PROJECT_WEEK)
				&& PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("PROJECTTIME_CHOOSEPROJECT", true))
		{
			LinearLayout llProjectButton = (LinearLayout)root.findViewById(R.id.LLReportFilter);
			llProjectButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getProjectHandler().showProjectFilterDialog(getActivity().getSupportFragmentManager());
				}
			});
			llProjectButton.setVisibility(View.VISIBLE);
		}

		// Must come after listView, bodyInfo, timeLabels and timeMode are set, since the code that
		// runs here reads all of them.
		initData(root);

		return root;
	}

	/**
	 * Change widget which is responsible for changing the view how the data is
	 * being displayed
	 */
	protected void changeViewMenu(View widget) {
		// A new bar is built on each tap. "Day" is always offered and "week" is offered in every
		// mode except overlinks, where "day" becomes the last item and so takes the separator.
		// Choosing the granularity already shown matches no branch and does nothing.
		widget.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				final QuickActionBar bar = new QuickActionBar(getActivity());
				
					QuickAction end = new QuickAction(getActivity(), "id:day", R.drawable.ic_numeric_1_box_blue_48dp, ActMoment.getCustomString(getActivity(), R.string.TASK_VIEW_DAY));
					end.setShowSeperator(false);
					bar.addQuickAction(end);
					
					if(mode != REPORT_OVERLINKS){
						QuickAction both = new QuickAction(getActivity(), "id:week", R.drawable.ic_numeric_7_box_blue_48dp, ActMoment.getCustomString(getActivity(), R.string.TASK_VIEW_WEEK));
						both.setShowSeperator(true);
						bar.addQuickAction(both);
					} else {
						// The separator flag is set only on the last entry of the bar.
						end.setShowSeperator(true);
					}
					
					bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
						@Override
						public void onQuickActionClicked(QuickActionWidget widget, int position) {
							// Day from a week view goes to today. State mode uses the start of
							// today, project mode the current time through setActDate, and task
							// mode moves taskHandler's date. Week from a day view: state mode uses
							// the week holding today, while project and task modes use the date
							// already shown.
							String id = widget.getQuickAction(position).getId();
							if (id.equals("id:day")) {
								if (mode == REPORT_STATES_WEEK) {
									currentDate = new Date(DateHelpers.getDayStartDate(Controller.get().clock_getCurrentTimeMillis()));
									showStateDayView();
								} else if (mode == REPORT_PROJECT_WEEK) {
									setActDate(new Date(Controller.get().clock_getCurrentTimeMillis()));
									showProjectDayView();
								} else if(mode == REPORT_TASK_WEEK){
									getTaskHandler().setDate(new Date(Controller.get().clock_getCurrentTimeMillis()));
									showTaskDayView();
								} 
							} else if (id.equals("id:week")) {
								if (mode == REPORT_STATES_DAY) {
									currentDate = DateHelpers.getFirstDayOfWeek(new Date(DateHelpers.getDayStartDate(Controller.get().clock_getCurrentTimeMillis())));
									showStateWeekView();
								} else if (mode == REPORT_PROJECT_DAY) {
									showProjectWeekView();
								} else if (mode == REPORT_TASK_DAY){
									showTaskWeekView();
								} 
							}
						}
					});
					bar.show(view);
				}
			});
		widget.setVisibility(View.VISIBLE);
	}

	/**
	 * Get title of report type
	 */
	private String getReportTitle() {
		// Mode 9 only chooses a subtitle here; any unlisted mode returns the empty string.
		String reportTitle = "";
		// Get subtitle according to the report mode
		if (mode == REPORT_PROJECT_DAY || mode == REPORT_PROJECT_WEEK) {
			if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("PROJECTTIME_CHOOSEPROJECT", true))
				reportTitle = ActMoment.getCustomString(getActivity(), R.string.OVPROJECT);
			else 
				reportTitle = ActMoment.getCustomString(getActivity(), R.string.Menu_Activities);
		} else if (mode == REPORT_STATES_DAY || mode == REPORT_STATES_WEEK) {
			reportTitle = ActMoment.getCustomString(getActivity(), R.string.OVTIME_TIMERECORDING);
		} else if (mode == REPORT_TASK_DAY || mode == REPORT_TASK_WEEK) {
			reportTitle = ActMoment.getCustomString(getActivity(), R.string.Menu_TaskSimple);
		} else if(mode == REPORT_TASK_SIMPLE){
			reportTitle = ActMoment.getCustomString(getActivity(), R.string.TASK_VIEW_DAY);
		} else if(mode == REPORT_OVERLINKS){
			reportTitle = ActMoment.getCustomString(getActivity(), R.string.OVLINK);
		}
		
		return reportTitle;
	}


	/**
	 * Init data
	 */
	private void initData(View root) {
		// Order matters. currentDate must be set before any view uses it, and actSlot must be
		// loaded before ProjectDataLoaderTask reads it. Any exception is printed and otherwise
		// ignored, so the view stays without list data.
		try {
			// First init date
			currentDate = new Date(Controller.get().clock_getCurrentTimeMillis());

			// Init slot if slot_id is not null
			if(slot_id != null) {
				actSlot = DaoFactory.getInstance().createTaskSlotDao().getSingleWithAllInfo(slot_id, getActivity());
			}
			
			// Load start data from database
			if((mode == REPORT_STATES_DAY || mode == REPORT_STATES_WEEK) 
					&& showUserInfo) {
				// The user resource is only needed when the header should show whose states these
				// are.
				userResource = DaoFactory.getInstance().createResourceDao().getById(userId);
			} else if(mode == REPORT_TASK_DAY){
				// The renderer is created only when the fragment starts in task day mode;
				// showTaskMenu hands it to the task details dialog.
				taskGuiHandler = new TaskGuiRenderer(getActivity(), (IResourceClickListener)getActivity(), getActivity().getLayoutInflater());
			}
			
			// Show the data depending on the mode (day, week, project)
			if(mode == REPORT_STATES_DAY || mode == REPORT_STATES_WEEK){
				initReportHandler();
			} else if(mode == REPORT_PROJECT_DAY || mode == REPORT_PROJECT_WEEK){
				// Project modes show no wait dialog here, but messageHandler still calls
				// hideWaitDialog when the task posts 4.
				new ProjectDataLoaderTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else if(mode == REPORT_TASK_DAY || mode == REPORT_TASK_WEEK){
				initTaskHandler();
			} else if(mode == REPORT_OVERLINKS){
				// The links are loaded and drawn on this thread. root is passed because getView()
				// still returns null while onCreateView is running.
				ResourceDataHandler.getInstance().loadCurrentPositionLinks(null);
				showResPosLinkDayView(root);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shows the wait dialog; messageHandler hides it when the report data posts 4. userId selects
	 * whose states are loaded.
	 */
	private void initReportHandler() {
		((ActMoment)getActivity()).showWaitDialog(null, true);
		// Load report data
		this.reportHandler = new ReportDataHandler(getActivity(), userId, 0, messageHandler);
		// THREAD_POOL_EXECUTOR lets this loader run in parallel with other AsyncTasks instead of
		// waiting in the default serial queue.
		this.reportHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Load mode 1 is passed to TaskDataHandler as given. Like the report loader, it ends by
	 * posting 4 to messageHandler.
	 */
	protected void initTaskHandler(){
		((ActMoment)getActivity()).showWaitDialog(null, true);
		taskHandler = new TaskDataHandler(getActivity(), messageHandler);
		taskHandler.setLoadMode(1);
		taskHandler.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}



	/********************************************************************************************************/
	/*************************************** RESOURCE LINK VIEWS ********************************************/
	/********************************************************************************************************/
	
	/**
	 * Show view showing the linked resource with location at actual date
	 */
	@SuppressWarnings("deprecation")
	public void showResPosLinkDayView(View root){
		// Mode is set first so that initHeader and initFooter below draw for links.
		mode = REPORT_OVERLINKS;

		// Build a list of all ResourcePositionLinks
		List<ResourcePositionLink> entries = ResourceDataHandler.getInstance().getResourcePositionLinksByDateValid(currentDate.getTime());

		// A null or empty list shows the info panel with the link icon instead of the list.
		if(entries == null || entries.isEmpty()){
			TextView tv = ((TextView)root.findViewById(R.id.ReportTextInfo));
			tv.setText(ActMoment.getCustomString(getActivity(), R.string.T_reportNoData));
			((ImageView)root.findViewById(R.id.ReportInfoImage)).setImageResource(R.drawable.ic_link_variant_blue_48dp);
			bodyInfo.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			bodyInfo.setVisibility(View.GONE);
			// The adapter receives the activity twice, once as a context and once as ActMoment.
			ResourcePositionLinkListAdapter adapter = new ResourcePositionLinkListAdapter(getActivity(), entries, 2, (ActMoment)getActivity());
			listView.setAdapter(adapter);
			listView.setVisibility(View.VISIBLE);
		}

		initHeader(root);
		initFooter();
	}




	/**
	 * Rebuilds the header for the current mode. The left arrow is visible only while the shown day
	 * or week start is after a cutoff, the current time minus a retention number of days. The
	 * right arrow is visible only while it is before now. A null root skips everything except the
	 * timing log.
	 */
	private void initHeader(View root){
		long start = System.currentTimeMillis();
		if(root != null){
			// Style is reapplied on every call, so any view may be drawn first.
			root.findViewById(R.id.LLHeaderMain).setBackgroundColor(getResources().getColor(R.color.White));
			((TextView)root.findViewById(R.id.HeaderInfoText1)).setTextAppearance(getActivity(), R.style.myTextViewStyleLargeDarkBold);
			((TextView)root.findViewById(R.id.HeaderInfoText2)).setTextAppearance(getActivity(), R.style.myTextViewStyleSmallDarkBold);
			((ImageButton)root.findViewById(R.id.HeaderButtonLast)).setImageResource(R.drawable.ic_arrow_left_bold_circle_blue_36dp);
			((ImageButton)root.findViewById(R.id.HeaderButtonNext)).setImageResource(R.drawable.ic_arrow_right_bold_circle_blue_36dp);
			root.findViewById(R.id.HeaderImage).setVisibility(View.GONE);
			root.findViewById(R.id.BodyHeaderLine2).setVisibility(View.VISIBLE);
			root.findViewById(R.id.BodyHeaderLine2).setBackgroundColor(getResources().getColor(R.color.mainColor));

			// Tapping the date area jumps back to today through resetView.
			root.findViewById(R.id.LLHeaderInfoContainer).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					resetView();
				}
			});


			// The project header is shown while a project filter is active; showProjectDayView
			// fills in its text.
			if((mode == REPORT_PROJECT_DAY || mode == REPORT_PROJECT_WEEK) && projectHandler.getProjectFilter() != null) {
				// Init view for the project header
				root.findViewById(R.id.RLTAEntryHeader).setVisibility(View.VISIBLE);
			} else if(showUserInfo && userResource != null){
				root.findViewById(R.id.RLTAEntryHeader).setVisibility(View.VISIBLE);
				// Show the user resource in the header
				((ImageView)root.findViewById(R.id.TAEHImageDate)).setImageResource(Resource.getImageResourceForType(userResource.getResType()));
				((TextView)root.findViewById(R.id.TAEHTextDate)).setText(userResource.getName());
			} else {
				root.findViewById(R.id.RLTAEntryHeader).setVisibility(View.GONE);
			}

			// Overlinks shares the project day cutoff key PROJECTTIME_REPORTDAYS, with a default
			// of 14.
			if(mode == REPORT_STATES_DAY || mode == REPORT_PROJECT_DAY || mode == REPORT_OVERLINKS) {
				Date firstDate = new Date(Controller.get().clock_getCurrentTimeMillis());
				// The 1000L makes the product a long. With 30 days, 30*1000*60*60*24 =
				// 2,592,000,000 would overflow an int, while 14 days gives 1,209,600,000 ms either
				// way.
				Date lastDate = mode == REPORT_STATES_DAY ? new Date(firstDate.getTime() - reportHandler.getReportRetention() * 1000L*60*60*24)
						: new Date(firstDate.getTime() - PreferenceHelper.getInt(getActivity(), "PROJECTTIME_REPORTDAYS", 14) * 1000L*60*60*24);

				if(DateHelpers.compareDate(currentDate, lastDate) > 0){
					root.findViewById(R.id.HeaderButtonLast).setVisibility(View.VISIBLE);
					root.findViewById(R.id.HeaderButtonLast).setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// One day is 1000*60*60*24 = 86,400,000 ms, which fits in an int.
							// showDateAccordingly then redraws the day view for the new date.
							currentDate = new Date(currentDate.getTime() - (1000*60*60*24));
							showDateAccordingly();
						}
					});
				} else {
					root.findViewById(R.id.HeaderButtonLast).setVisibility(View.INVISIBLE);
				}

				if(DateHelpers.compareDate(currentDate, firstDate) < 0){
					root.findViewById(R.id.HeaderButtonNext).setVisibility(View.VISIBLE);
					root.findViewById(R.id.HeaderButtonNext).setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							currentDate = new Date(currentDate.getTime() + (1000*60*60*24));
							showDateAccordingly();
						}
					});
				}else {
					root.findViewById(R.id.HeaderButtonNext).setVisibility(View.INVISIBLE);
				}
			} else if(mode == REPORT_STATES_WEEK || mode == REPORT_PROJECT_WEEK) {
				// State weeks take their bounds from dates. Project weeks start at currentDate,
				// which showProjectWeekView has already moved to the week start, and their end
				// comes from addUnitToDate with 6.
				Date weekStart = mode == REPORT_STATES_WEEK ? dates.get(0) : currentDate;
				Date weekEnd = mode == REPORT_STATES_WEEK ? dates.get(dates.size() -1) : DateHelpers.addUnitToDate(currentDate, 1, 6);

				// Despite its name, this holds the current time, used as the upper bound for the
				// next arrow.
				Date previous = new Date(Controller.get().clock_getCurrentTimeMillis());

				Date lastDate = mode == REPORT_STATES_WEEK ? new Date(previous.getTime() - reportHandler.getReportRetention() * 1000L*60*60*24)
						: new Date(previous.getTime() - PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("PROJECTTIME_REPORTDAYS", 14) * 1000L*60*60*24);

				if(DateHelpers.compareDate(weekStart, lastDate) > 0){
					root.findViewById(R.id.HeaderButtonLast).setVisibility(View.VISIBLE);
					root.findViewById(R.id.HeaderButtonLast).setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// Going back takes one unit before the first listed day, or before
							// currentDate in project mode. The week view then rebuilds the whole
							// week around that date.
							if(mode == REPORT_STATES_WEEK){
								Date date = dates.get(0);
								currentDate = DateHelpers.addUnitToDate(date, 1, -1);
								showStateWeekView();
							} else if(mode == REPORT_PROJECT_WEEK){
								currentDate = DateHelpers.addUnitToDate(currentDate, 1, -1);
								showProjectWeekView();
							}
						}
					});
				} else {
					root.findViewById(R.id.HeaderButtonLast).setVisibility(View.INVISIBLE);
				}

				if(DateHelpers.compareDate(weekEnd, previous) < 0){
					root.findViewById(R.id.HeaderButtonNext).setVisibility(View.VISIBLE);
					root.findViewById(R.id.HeaderButtonNext).setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if(mode == REPORT_STATES_WEEK){
								Date date = dates.get(dates.size() -1);
								currentDate = DateHelpers.addUnitToDate(date, 1, 1);
								showStateWeekView();
							} else if(mode == REPORT_PROJECT_WEEK){
								// Adding 7 units to the project week start moves it into the
								// following week; showProjectWeekView snaps it back to that week's
								// first day.
								currentDate = DateHelpers.addUnitToDate(currentDate, 1, 7);
								showProjectWeekView();
							}
						}
					});
				} else {
					root.findViewById(R.id.HeaderButtonNext).setVisibility(View.INVISIBLE);
				}

			} else if(mode == REPORT_TASK_DAY){
				// This local shadows the field and holds taskHandler's date. The listeners below
				// therefore write the field through ReportFragment.this.
				Date currentDate = taskHandler.getDate();
				Date previous = new Date(Controller.get().clock_getCurrentTimeMillis());
				
				
				// Task reports use their own cutoff key, REPORT_DAYS, which is separate from the
				// project key.
				Date lastDate = new Date(previous.getTime() - PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("REPORT_DAYS", 14) * 1000L*60*60*24);
				
				
				if(DateHelpers.compareDate(currentDate, lastDate) > 0){
					root.findViewById(R.id.HeaderButtonLast).setVisibility(View.VISIBLE);
					root.findViewById(R.id.HeaderButtonLast).setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							// taskHandler owns the task day. After moving it, the new day is
							// mirrored into currentDate so the header text matches.
							taskHandler.setDateToLastDay();
							ReportFragment.this.currentDate = taskHandler.getDate();
							showTaskDayView();
						}
					});
				} else {
					root.findViewById(R.id.HeaderButtonLast).setVisibility(View.INVISIBLE);
				}

				if(DateHelpers.compareDate(currentDate, previous) < 0){
					root.findViewById(R.id.HeaderButtonNext).setVisibility(View.VISIBLE);
					root.findViewById(R.id.HeaderButtonNext).setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							taskHandler.setDateToNextDay();
							ReportFragment.this.currentDate = taskHandler.getDate();
							showTaskDayView();
						}
					});
				} else {
					root.findViewById(R.id.HeaderButtonNext).setVisibility(View.INVISIBLE);
				}
			} else if(mode == REPORT_TASK_WEEK){
				// Task week bounds come from dates, which showTaskWeekView built from
				// taskHandler's date.
				Date weekStart = dates.get(0);
				Date weekEnd = dates.get(dates.size() - 1);
				Date previous = new Date(Controller.get().clock_getCurrentTimeMillis());

				Date lastDate = new Date(previous.getTime() - PreferenceManager.getDefaultSharedPreferences(getActivity()).getInt("REPORT_DAYS", 14) * 1000L*60*60*24);

				if(DateHelpers.compareDate(weekStart, lastDate) > 0){
					root.findViewById(R.id.HeaderButtonLast).setVisibility(View.VISIBLE);
					root.findViewById(R.id.HeaderButtonLast).setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Date weekStart = dates.get(0);
							weekStart = DateHelpers.addUnitToDate(weekStart, 1, -1);
							// The new date goes to taskHandler, not to currentDate, because
							// showTaskWeekView computes its week from taskHandler.getDate().
							taskHandler.setDate(weekStart);
							showTaskWeekView();
						}
					});
				} else {
					root.findViewById(R.id.HeaderButtonLast).setVisibility(View.INVISIBLE);
				}

				if(DateHelpers.compareDate(weekEnd, previous) < 0){
					root.findViewById(R.id.HeaderButtonNext).setVisibility(View.VISIBLE);
					root.findViewById(R.id.HeaderButtonNext).setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Date weekEnd = dates.get(dates.size() -1);
							weekEnd = DateHelpers.addUnitToDate(weekEnd, 1, 1);
							taskHandler.setDate(weekEnd);
							showTaskWeekView();
						}
					});
				} else {
					root.findViewById(R.id.HeaderButtonNext).setVisibility(View.INVISIBLE);
				}
			}

			// Week modes show the calendar week number of the first day and a "first - last"
			// range. Day modes show the date, with a "Today" line only when it is today.
			boolean showTime = mode == REPORT_STATES_WEEK || mode == REPORT_PROJECT_WEEK || mode == REPORT_TASK_WEEK;
			((TextView)root.findViewById(R.id.HeaderInfoText1)).setText(showTime ? (ActMoment.getCustomString(getActivity(), R.string.T_KW) + " " + DateHelpers.getKWfromTime(dates.get(0).getTime())) : DateHelpers.getDateFromTime(currentDate.getTime(), 2, getActivity()));
			if(!showTime && DateUtils.isToday(currentDate.getTime())){
				((TextView)root.findViewById(R.id.HeaderInfoText2)).setText(ActMoment.getCustomString(getActivity(), R.string.Menu_Today));
				root.findViewById(R.id.HeaderInfoText2).setVisibility(View.VISIBLE);
			} else if(showTime){
				((TextView)root.findViewById(R.id.HeaderInfoText2)).setText(DateHelpers.getDateFromTime(dates.get(0).getTime(), 1, getActivity()) + " - " + DateHelpers.getDateFromTime(dates.get(dates.size() -1).getTime(), 1, getActivity()));
				root.findViewById(R.id.HeaderInfoText2).setVisibility(View.VISIBLE);
			} else {
				root.findViewById(R.id.HeaderInfoText2).setVisibility(View.GONE);
			}
		}

		// Logs how long the header took to build, in ms.
		Log.i("REPORT", "INIT HEADER: " + (System.currentTimeMillis() - start));
	}

	/**
	 * Helper method which chooses the day view to show for the current date
	 */
	private void showDateAccordingly(){
		if(mode == REPORT_STATES_DAY){
			showStateDayView();
		} else if(mode == REPORT_PROJECT_DAY){
			showProjectDayView();
		} else if(mode == REPORT_OVERLINKS){
			showResPosLinkDayView(getView());
		}
	}
	
	/**
	 * Reset current view & sets counter back to current day
	 */
	private void resetView(){
		// In week or task modes currentDate changes here, but showDateAccordingly redraws nothing.
		currentDate = new Date(Controller.get().clock_getCurrentTimeMillis());
		showDateAccordingly();
	}

	/**
	 * Each branch clears LLReportFooter and adds fresh items, so repeated calls do not stack
	 * footers. The divider is built once up front and only added by the branches that use it.
	 */
	private void initFooter(){
		long start = System.currentTimeMillis();
		LinearLayout divider = ViewHelpers.createDividerLayout(getActivity(), R.color.Black, 2);
		if(mode == REPORT_PROJECT_DAY && getView() != null){
			// Clear footer from old footeritems
			((LinearLayout)getView().findViewById(R.id.LLReportFooter)).removeAllViews();

			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout rl = (RelativeLayout)inflater.inflate(R.layout.report_footeritem,null);

			((TextView)rl.findViewById(R.id.RFStateText)).setText(ActMoment.getCustomString(getActivity(), R.string.Menu_ActEntry) + ": " + projectHandler.getActiveProjectTimeEntriesForDate(currentDate.getTime()).size());
			((TextView)rl.findViewById(R.id.RFTotalText)).setText(DateHelpers.getDurationString(projectHandler.getProjectTimeForDate(currentDate.getTime()), projectHandler.isIndustrial(), timeLabels));
			((ImageView)rl.findViewById(R.id.RFImageTotal)).setImageResource(R.drawable.ic_play_circle_blue_24dp);

			// Add view to footer
			((LinearLayout)getView().findViewById(R.id.LLReportFooter)).addView(divider);
			((LinearLayout)getView().findViewById(R.id.LLReportFooter)).addView(rl);
		} else if(mode == REPORT_PROJECT_WEEK && getView() != null){
			// Clear footer from old footeritems
			((LinearLayout)getView().findViewById(R.id.LLReportFooter)).removeAllViews();
			
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout rl = (RelativeLayout)inflater.inflate(R.layout.report_footeritem,null);
			
			int sum = 0;
			int count = 0;
			// currentDate is already the week start here, so this adds up every day of that week.
			// For example, entries of 2, 0 and 3 on three days give count 5.
			List<Date> week = DateHelpers.calculateCalendarWeek(currentDate);
			for(Date day : week){
				sum += projectHandler.getProjectTimeForDate(day.getTime());
				count += projectHandler.getActiveProjectTimeEntriesForDate(day.getTime()).size();
			}
			((TextView)rl.findViewById(R.id.RFTotalText)).setText(DateHelpers.getDurationString(sum, projectHandler.isIndustrial(), timeLabels));
			((TextView)rl.findViewById(R.id.RFStateText)).setText(count + " " + ActMoment.getCustomString(getActivity(), R.string.Menu_ActEntry));
			
			rl.findViewById(R.id.RFImageTotal).setVisibility(View.VISIBLE);
			rl.findViewById(R.id.RFTotalText).setVisibility(View.VISIBLE);
			
			((ImageView)rl.findViewById(R.id.RFImageTotal)).setImageResource(R.drawable.ic_play_circle_blue_24dp);
			((ImageView)rl.findViewById(R.id.RFImageStates)).setImageResource(R.drawable.icon_right_grey);
			
			// Add view to footer
			((LinearLayout)getView().findViewById(R.id.LLReportFooter)).addView(divider);
			((LinearLayout)getView().findViewById(R.id.LLReportFooter)).addView(rl);
		} else if(mode == REPORT_TASK_DAY && getView() != null){
			// Clear footer from old footeritems
			((LinearLayout)getView().findViewById(R.id.LLReportFooter)).removeAllViews();
			
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout rl = (RelativeLayout)inflater.inflate(R.layout.report_footeritem,null);

			((ImageView)rl.findViewById(R.id.RFImageStates)).setImageResource(R.drawable.icon_sum_grey);
			((TextView)rl.findViewById(R.id.RFStateText)).setText(ActMoment.getCustomString(getActivity(), R.string.Menu_TaskSimple) + ": " + taskHandler.getTaskSlotFinishedOnCurrentDate().size());
			// When TASK_HASRUNNING is off, the duration and its icon are hidden and only the slot
			// count remains.
			if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("TASK_HASRUNNING", true)){
				((TextView)rl.findViewById(R.id.RFTotalText)).setText(DateHelpers.getDurationString(taskHandler.getTaskSlotFinishedDurationForCurrentDate(), false, timeLabels));
			} else {
				rl.findViewById(R.id.RFTotalText).setVisibility(View.GONE);
				rl.findViewById(R.id.RFImageTotal).setVisibility(View.GONE);
			}
			
			// Add view to footer
			((LinearLayout)getView().findViewById(R.id.LLReportFooter)).addView(divider);
			((LinearLayout)getView().findViewById(R.id.LLReportFooter)).addView(rl);
		} else if(mode == REPORT_TASK_WEEK && getView() != null){
			// Clear footer from old footeritems
			((LinearLayout)getView().findViewById(R.id.LLReportFooter)).removeAllViews();
			
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout rl = (RelativeLayout)inflater.inflate(R.layout.report_footeritem,null);
			
			int sum = 0;
			int count = 0;
			for(Date date : dates){
				// setDate moves taskHandler through each day to sum durations and counts. After
				// the loop it is left on the last day in dates, so later calls to
				// taskHandler.getDate() see that day.
				taskHandler.setDate(date);
				sum += taskHandler.getTaskSlotFinishedDurationForCurrentDate();
				count += taskHandler.getTaskSlotFinishedOnCurrentDate().size();
			}
			((TextView)rl.findViewById(R.id.RFTotalText)).setText(DateHelpers.getDurationString(sum, false, timeLabels));
			((TextView)rl.findViewById(R.id.RFStateText)).setText(ActMoment.getCustomString(getActivity(), R.string.Menu_TaskSimple) + ": " + count);
			
			rl.findViewById(R.id.RFImageTotal).setVisibility(View.VISIBLE);
			rl.findViewById(R.id.RFTotalText).setVisibility(View.VISIBLE);
			
			((ImageView)rl.findViewById(R.id.RFImageStates)).setImageResource(R.drawable.icon_sum_grey);
			
			// Add view to footer
			((LinearLayout)getView().findViewById(R.id.LLReportFooter)).addView(divider);
			((LinearLayout)getView().findViewById(R.id.LLReportFooter)).addView(rl);
		} else if(mode == REPORT_OVERLINKS && getView() != null){
			// Clear footer from old footeritems
			((LinearLayout)getView().findViewById(R.id.LLReportFooter)).removeAllViews();
			
			LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			RelativeLayout rl = (RelativeLayout)inflater.inflate(R.layout.report_footeritem,null);
			
			((ImageView)rl.findViewById(R.id.RFImageStates)).setImageResource(R.drawable.icon_sum_grey);
			((TextView)rl.findViewById(R.id.RFStateText)).setText(ActMoment.getCustomString(getActivity(), R.string.Menu_Links) + ": " + ResourceDataHandler.getInstance().getResourcePositionLinksByDateValid(currentDate.getTime()).size());
			
			rl.findViewById(R.id.RFImageTotal).setVisibility(View.GONE);
			rl.findViewById(R.id.RFTotalText).setVisibility(View.GONE);
			
			// Add view to footer
			((LinearLayout)getView().findViewById(R.id.LLReportFooter)).addView(rl);
		} else {
			// This branch covers the state modes. When REPORT_SHOWDURATION is off, or the view is
			// gone, the footer is left as it was.
			if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("REPORT_SHOWDURATION", true) && getView() != null){
				// Clear footer from old footeritems
				((LinearLayout)getView().findViewById(R.id.LLReportFooter)).removeAllViews();
				if(mode == REPORT_STATES_DAY){
					// Only show footer if state groups are defined
					if(reportHandler.getStateGroups() != null){
						reportHandler.paintStateGroupInfo(currentDate, (LinearLayout)getView().findViewById(R.id.LLReportFooter));
					}
				} else if(mode == REPORT_STATES_WEEK){
					LayoutInflater inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					RelativeLayout rl = (RelativeLayout)inflater.inflate(R.layout.report_footeritem,null);

					((TextView)rl.findViewById(R.id.RFTotalText)).setText(ActMoment.getCustomString(getActivity(), R.string.T_WorkingTime) + ": " + DateHelpers.getDurationStringFromMillis(reportHandler.calculateDurationInCalendarWeek(dates), timeMode, timeLabels));
					((TextView)rl.findViewById(R.id.RFStateText)).setText(ActMoment.getCustomString(getActivity(), R.string.T_States) + ": " + reportHandler.calculateStatesInCalendarWeek(dates));
					rl.findViewById(R.id.RFImageTotal).setVisibility(View.VISIBLE);
					rl.findViewById(R.id.RFTotalText).setVisibility(View.VISIBLE);
					((ImageView)rl.findViewById(R.id.RFImageStates)).setImageResource(R.drawable.ic_play_circle_blue_24dp);

					// Add view to footer
					((LinearLayout)getView().findViewById(R.id.LLReportFooter)).addView(divider);
					((LinearLayout)getView().findViewById(R.id.LLReportFooter)).addView(rl);
				}
			}
		}

		Log.i("REPORT", "INIT FOOTER: " + (System.currentTimeMillis() - start));
	}


	/********************************************************************************************************/
	/******************************************* STATE VIEWS ************************************************/
	/********************************************************************************************************/


	/**
	 * Show daily overview depending on report mode
	 */
	private void showStateDayView() {

		// Start time for the list-building log below.
		long start = System.currentTimeMillis();

		// Use the current time if no date is set
		Date date = currentDate;
		// With no date and no Controller to ask for the time, the view is not drawn at all.
		if (date == null) {
			if (!Controller.isInitialized()) {
				Logger.warning("Could not show day report view because of null date!");
				return;
			} else {
				date = new Date(Controller.get().clock_getCurrentTimeMillis());
			}
		}

		// Build listadapter depending on recording mode
		actStates = reportHandler.getReportDataOnDate(date);
		mode = REPORT_STATES_DAY;

		// Only show listview if bookings are attached to this day
		if (actStates != null && actStates.size() != 0 || getView() == null) {
			bodyInfo.setVisibility(View.GONE);
			// Init listadapter
			ReportStateListAdapter adapter = new ReportStateListAdapter(getActivity(), R.layout.report_dayitem, actStates, currentDate, 1, reportHandler);
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// Show project time dialog
					ProjectTimeEntry entry = actStates.get(position).getEntry();
					if(entry != null){
						TaskSlot slot = null;
						if(entry.getSlot_oid() != null){
							slot = DaoFactory.getInstance().createTaskSlotDao().getSingleWithAllInfo(entry.getSlot_oid(), getActivity());
						}
						((MomentApp)getActivity().getApplication()).getProjectHandler().initData(slot != null ? slot.getTask().getTaskDescriptionId() : null);
						if(entry.getA_oid() != null){
							entry.setAcitvity(DaoFactory.getInstance().createActivityDao().getById(entry.getA_oid()));
						}
						((MomentApp)getActivity().getApplication()).getProjectHandler().setActProjectTimeEntry(entry);
						((MomentApp)getActivity().getApplication()).getProjectHandler().setActSlot(slot);
						((MomentApp)getActivity().getApplication()).getProjectHandler().showProjectTimeDialog(getActivity(), false, entry.getR_oid());
					}
				}
			});

			listView.setVisibility(View.VISIBLE);
		} else {
			TextView tv = ((TextView)getView().findViewById(R.id.ReportTextInfo));
			tv.setText(ActMoment.getCustomString(getActivity(), R.string.T_reportNoData));
			bodyInfo.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}

		Log.i("REPORT", "INIT LIST: " + (System.currentTimeMillis() - start));

		// Init header and footer
		initHeader(getView());
		initFooter();
	}

	/**
	 * Show weekly overview depending on report mode
	 */
	private void showStateWeekView() {
		// The week view always shows a list, one row per day, so the no-data panel is hidden up
		// front.
		bodyInfo.setVisibility(View.GONE);
		// Use the current time if no date is set
		Date date = currentDate;
		if (date == null) {
			if (!Controller.isInitialized()) {
				Logger.warning("Could not show day report view because of null date!");
				return;
			} else {
				date = new Date(Controller.get().clock_getCurrentTimeMillis());
			}
		}
		
		dates = DateHelpers.calculateCalendarWeek(date);
		ReportWeekListAdapter adapter = new ReportWeekListAdapter(getActivity(), dates, reportHandler);
		// Build listview
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// A day opens only when it has report data, so tapping an empty day does nothing.
				if(reportHandler.getReportDataOnDate(dates.get(position)).size()> 0){
					currentDate = dates.get(position);
					showStateDayView();
				}
			}
		});
		listView.setVisibility(View.VISIBLE);

		// Mode is set before initHeader and initFooter, which read it along with dates.
		mode = REPORT_STATES_WEEK;

		// Init header and footer
		initHeader(getView());
		initFooter();
	}



	/********************************************************************************************************/
	/******************************************* PROJECT VIEWS **********************************************/
	/********************************************************************************************************/

	/**
	 * Show the daily overview according to the actual date
	 */
	public void showProjectDayView(){
		// Mode is set before anything else so that the header, the footer and
		// updateViewAccordingly treat this as the project day view.
		mode = REPORT_PROJECT_DAY;

		// Build a list of all project times for this date
		List<ProjectTimeEntry> entries = projectHandler.getActiveProjectTimeEntriesForDate(currentDate.getTime());

		// Show or hide the listview according to the data
		if((entries == null || entries.size() == 0) && getView() != null){
			TextView tv = ((TextView)getView().findViewById(R.id.ReportTextInfo));
			tv.setText(ActMoment.getCustomString(getActivity(), R.string.T_reportNoData));
			((ImageView)getView().findViewById(R.id.ReportInfoImage)).setImageResource(R.drawable.ic_timetable_blue_48dp);
			bodyInfo.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			bodyInfo.setVisibility(View.GONE);
			ProjectTimeEntryListAdapter adapter = new ProjectTimeEntryListAdapter(getActivity(), R.layout.task_entry_item, entries, 
					projectHandler.isIndustrial(), projectHandler.isChooseProject() && projectHandler.getProjectFilter() == null, projectHandler.isChooseActivity(), projectHandler.isChooseMa(), false);
			listView.setAdapter(adapter);

			// Without allowEdit the rows have no click listener of their own.
			if(allowEdit){
				listView.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// The entry is fetched again by position. This relies on
						// getActiveProjectTimeEntriesForDate returning the same order the adapter
						// shows.
						projectHandler.setActProjectTimeEntry(projectHandler.getActiveProjectTimeEntriesForDate(currentDate.getTime()).get(position));

						// Show menu to change/delete project time entries
						final QuickActionBar bar = new QuickActionBar(getActivity());
						bar.setViewMode(3);
						QuickAction change = new QuickAction(getActivity(), "id:edit", R.drawable.ic_clipboard_text_blue_48dp, ActMoment.getCustomString(getActivity(), R.string.Menu_Change));
						change.setShowSeperator(false);
						bar.addQuickAction(change);

						QuickAction delete = new QuickAction(getActivity(), "id:remove", R.drawable.ic_close_circle_blue_48dp,
								ActMoment.getCustomString(getActivity(), R.string.Menu_Clear));
						delete.setShowSeperator(true);
						bar.addQuickAction(delete);
						
						bar.show(arg1);
						bar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
							@Override
							public void onQuickActionClicked(QuickActionWidget widget, int position) {
								String id = widget.getQuickAction(position).getId();
								if(id.equals("id:edit")){
									// Show project time dialog
									projectHandler.showProjectTimeDialog(getActivity(), true, null);
								} else if(id.equals("id:remove")){
									// The entry is first marked inactive, on the object in mode 1
									// or through the handler by id otherwise.
									// deleteProjectTimeEntry then saves the entry, which stores
									// that state, and the selection is cleared afterwards.
									if(projectHandler.getMode() == 1){
										projectHandler.getActProjectTimeEntry().setInactive();
									} else {
										projectHandler.setProjectTimeEntryInActive(projectHandler.getActProjectTimeEntry().getId());
									}

									deleteProjectTimeEntry(projectHandler.getActProjectTimeEntry());

									projectHandler.setActProjectTimeEntry(null);
								}
							}
						});
					}	
				});
			}

			listView.setVisibility(View.VISIBLE);
		}

		// With a filter set, the header button gets a close icon and the header text names the
		// filtered project.
		if(projectHandler.getProjectFilter() != null && getView() != null){
			((Button)getView().findViewById(R.id.ReportButtonHeader)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_close_circle_grey_24dp, 0, 0, 0);
			((TextView)getView().findViewById(R.id.TAEHTextDate)).setText(ActMoment.getCustomString(getActivity(), R.string.OVPROJECT_CHOOSE) + ": " + projectHandler.getProjectFilter().getName());
		}

		// Init header and footer
		initHeader(getView());
		initFooter();
	}




	/**
	 * Show the weekly overview according to the actual date
	 */
	public void showProjectWeekView(){
		// Start the week at its first day
		currentDate = DateHelpers.getFirstDayOfWeek(currentDate);

		bodyInfo.setVisibility(View.GONE);

		dates = DateHelpers.calculateCalendarWeek(currentDate);

		// The adapter gets this fragment as IProjectActions, so its item actions come back through
		// showProjectWeekItemAction.
		ProjectWeekListAdapter adapter = new ProjectWeekListAdapter(getActivity(), R.layout.report_dayitem, dates, projectHandler, this);
		listView.setAdapter(adapter);
		listView.setVisibility(View.VISIBLE);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// Tapping a day makes it the current date and opens the project day view for it.
				currentDate = dates.get(position);
				showProjectDayView();
			}
		});

		mode = REPORT_PROJECT_WEEK;

		// Init header and footer
		initHeader(getView());
		initFooter();
	}



	/********************************************************************************************************/
	/******************************************   TASK VIEWS  ************************************************/
	/********************************************************************************************************/

	/**
	 * Show view displaying task slots finished in actual day
	 */
	protected void showTaskDayView(){
		taskSlots = taskHandler.getTaskSlotFinishedOnCurrentDate();

		if(taskSlots != null && taskSlots.size() > 0){
			ReportTaskListAdapter adapter = new ReportTaskListAdapter(getActivity(), R.layout.report_dayitem, taskSlots, projectHandler);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int position, long arg3) {
					// The tapped slot becomes actSlot, which the menu actions and later saves use.
					actSlot = taskSlots.get(position);
					showTaskMenu(arg1);
				}
			});
			listView.setVisibility(View.VISIBLE);
			bodyInfo.setVisibility(View.GONE);
		} else {
			// Without a view there is nowhere to show the no-data text, so nothing changes.
			if(getView() != null){
				TextView tv = ((TextView)getView().findViewById(R.id.ReportTextInfo));
				tv.setText(ActMoment.getCustomString(getActivity(), R.string.T_reportNoData));
				bodyInfo.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
			}
		}

		mode = REPORT_TASK_DAY;

		// Init header and footer
		initHeader(getView());
		initFooter();
	}

	/**
	 * Show view displaying task slots finished in actual week
	 */
	protected void showTaskWeekView(){
		// The week comes from taskHandler's date, so callers move taskHandler, not currentDate,
		// before calling this.
		dates = DateHelpers.calculateCalendarWeek(DateHelpers.getFirstDayOfWeek(taskHandler.getDate()));

		ReportTaskWeekListAdapter adapter = new ReportTaskWeekListAdapter(getActivity(), R.layout.report_dayitem, dates, taskHandler);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// The tapped day becomes taskHandler's date, and currentDate follows it.
				taskHandler.setDate(dates.get(position));
				currentDate = taskHandler.getDate();
				showTaskDayView();

			}
		});

		mode = REPORT_TASK_WEEK;
		listView.setVisibility(View.VISIBLE);
		bodyInfo.setVisibility(View.GONE);

		// Init header and footer
		initHeader(getView());
		initFooter();
	}

	/**
	 * Display menu for given actions
	 */
	private void showTaskMenu(View anchor){
		// Items are added in a fixed order: an optional "taskedit" entry (project bookings or
		// activities), details, recorded values when there are any, an optional comment entry, and
		// history. Only the last item shows the separator.
		final QuickActionBar inflBar = new QuickActionBar(getActivity());
		inflBar.setViewMode(3);

		// Project bookings win when slot recording is on and this slot has active entries.
		// Otherwise the activities entry appears if task activities are enabled and the task has
		// some.
		if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("PROJECTTIME_TASKSLOTRECORDING", false) && 
				projectHandler != null && projectHandler.getActiveProjectTimeEntriesForSlot(actSlot.getId()).size() > 0){
			QuickAction projectbook = new QuickAction(getActivity(), "id:taskedit", R.drawable.ic_timetable_blue_48dp, ActMoment.getCustomString(getActivity(), R.string.Menu_Activities));
			projectbook.setShowSeperator(false);
			inflBar.addQuickAction(projectbook);
		} else if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("TASKACTIVITY_ACTIVE", false) && actSlot.getTask().getActivities() != null && actSlot.getTask().getActivities().size() > 0){
			QuickAction activities = new QuickAction(getActivity(), "id:taskedit", R.drawable.ic_file_check_blue_48dp, ActMoment.getCustomString(getActivity(), R.string.Menu_Activities));
			activities.setShowSeperator(false);
			inflBar.addQuickAction(activities);
		}

		QuickAction details = new QuickAction(getActivity(), "id:details", R.drawable.ic_help_circle_blue_48dp, ActMoment.getCustomString(getActivity(), R.string.Menu_TaskDetails));
		details.setShowSeperator(false);
		inflBar.addQuickAction(details);

		if(TaskDataHandler.hasRecordedValuesForTask(getActivity(), actSlot)){
			QuickAction recorded = new QuickAction(getActivity(), "id:hasrec", R.drawable.ic_pencil_blue_48dp, ActMoment.getCustomString(getActivity(), R.string.T_RecordedValues));
			recorded.setShowSeperator(false);
			inflBar.addQuickAction(recorded);
		}
		
		if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("TASK_COMMENT_ENABLED", true)){
			QuickAction comment = new QuickAction(getActivity(), "id:comment", R.drawable.ic_message_text_blue_48dp, ActMoment.getCustomString(getActivity(), R.string.TCOMMENT));
			comment.setShowSeperator(false);
			inflBar.addQuickAction(comment);
		}

		QuickAction ehistory = new QuickAction(getActivity(), "id:ehist", R.drawable.ic_information_blue_48dp, ActMoment.getCustomString(getActivity(), R.string.HISTORY_ENTRIES));
		ehistory.setShowSeperator(true);
		inflBar.addQuickAction(ehistory);

		inflBar.show(anchor);
		inflBar.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
			@Override
			public void onQuickActionClicked(QuickActionWidget widget, int position) {
				String id = widget.getQuickAction(position).getId();
				if(id.equals("id:hasrec")){
					List<FormInstance> instances = DaoFactory.getInstance().createFormInstanceDao().getFormInstancesForSlotId(actSlot.getId());
					// One form instance opens its values directly. Zero or several instances open
					// a list that keeps only forms with top-level values, and this fragment
					// handles the picks through onTaskRecordedFormClick.
					if(instances.size() == 1){
						FormDescription description = FormDataHandler.getInstance().getFormDescriptionAndInit(getActivity(), instances.get(0).getFd_oid());
						FormInfo info = FormDataHandler.initFormInfo(instances.get(0), description, PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("VALUE_ALLOW_ADDFILES", false));

						FormDialogHandler.FormRecordedValuesDialog dialog = FormDialogHandler.FormRecordedValuesDialog.newInstance();
						dialog.setData(info);
						dialog.show(getActivity().getSupportFragmentManager(), "fragment_formvalues");
					} else {
						ArrayList<FormInfo> allInfos = new ArrayList<FormInfo>();

						for(FormInstance instance : instances){
							FormInfo info = new FormInfo();
							info.setFormInstance(instance);
							info.setValues(DaoFactory.getInstance().createValueDao().getValuesForFormId(instance.getId()));

							// Each form's history is loaded newest first by timeStamp.
							info.setHistory(DaoFactory.getInstance().createEntityHistoryDao().getByGuids("entityGuid", EntityHelper.entityToList(instance.getId()), "", "timeStamp desc"));

							FormDescription description = FormDataHandler.getInstance().getFormDescriptionAndInit(getActivity(), instance.getFd_oid());
							info.setFormDescription(description);

							if(info.countTopLevelValues() > 0){
								allInfos.add(info);
							}
						}

						TaskDialogHandler.TaskRecordedFormsDialog dialog = TaskDialogHandler.TaskRecordedFormsDialog.newInstance(ReportFragment.this);
						dialog.setFormInfo(allInfos);
						dialog.show(getActivity().getSupportFragmentManager(), "fragment_recordedvals");
					}

				} else if(id.equals("id:details")){
					TaskDialogHandler.TaskDetailsDialog dialog = TaskDialogHandler.TaskDetailsDialog.newInstance();
					dialog.setActSlot(actSlot);
					dialog.setGuiHandler(taskGuiHandler);
					dialog.show(getActivity().getSupportFragmentManager(), "fragment_taskdetails");
				} else if(id.equals("id:ehist")){
					TaskDialogHandler.TaskSlotStateHistoryDialog dialog = TaskDialogHandler.TaskSlotStateHistoryDialog.newInstance();
					// State history is sorted by date_valid, newest first. The received date is
					// added only when TASK_SAVE_RECEIVED_INFO is on and such an entry exists.
					dialog.setStateHistory(DaoFactory.getInstance().createTaskSlotStateHistoryDao().getByGuids("slot_oid", EntityHelper.entityToList(actSlot.getId()), null, "date_valid desc"));
					if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("TASK_SAVE_RECEIVED_INFO", false)){
						EntityHistoryEntry received = DaoFactory.getInstance().createEntityHistoryDao().getEntryForType(actSlot.getId(), EntityHistoryEntry.TASKSLOT_RECEIVED);
						if(received != null){
							dialog.setReceivedDate(received.getTimeStamp());
						}
					}
					dialog.setActions(actSlot.getTask().getTaskDescription().getSlotStateActions());
					dialog.show(getActivity().getSupportFragmentManager(), "fragment_statehistory");
				} else if(id.equals("id:comment")){
					TaskDialogHandler.TaskCommentsDialog dialog = TaskDialogHandler.TaskCommentsDialog.newInstance(null);
					dialog.setActSlot(actSlot);
					dialog.show(getActivity().getSupportFragmentManager(), "fragment_comment");
				} else if(id.equals("id:taskedit")){
					// Rechecks the same conditions used when building the menu, in the same
					// order.
					if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("PROJECTTIME_TASKSLOTRECORDING", false) &&
							projectHandler != null && projectHandler.getActiveProjectTimeEntriesForSlot(actSlot.getId()).size() > 0){
						projectHandler.setActSlot(actSlot.getId());
						projectHandler.showProjectSlotEntriesDialog(false);
					} else if(PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("TASKACTIVITY_ACTIVE", false)){
						getActivity().showDialog(77);
					}
				}
			}
		});
	}


	/********************************************************************************************************/
	/******************************************* GETTER/SETTER **********************************************/
	/********************************************************************************************************/

	public ReportDataHandler getDataHandler(){
		// Null unless a state mode started the report loader.
		return reportHandler;
	}

	public void setSlot_id(UUID slot_id){
		// Read only in initData, so it must be set before the view is created.
		this.slot_id = slot_id;
	}

	public void setActDate(Date actDate) {
		// In project week mode the value is moved to the start of its week on the next redraw.
		this.currentDate = actDate;
	}

	public int getActMode(){
		return mode;
	}

	/**
	 * Must be called before the view is created, since onCreateView and initData choose the loader
	 * and widgets from this value.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setAllowEdit(boolean allowEdit) {
		// Read each time the project day view is drawn; it controls whether rows open the
		// change/delete menu.
		this.allowEdit = allowEdit;
	}

	public void setUserId(UUID userId){
		// Used for the state report loader and the user header; it takes effect only if set before
		// the view is created.
		this.userId = userId;
	}

	public void setShowUserInfo(boolean showUserInfo){
		// Together with a state mode, this makes initData load userResource for the header.
		this.showUserInfo = showUserInfo;
	}

	public TaskGuiRenderer getTaskGuiRenderer(){
		// Null unless the fragment started in task day mode.
		return taskGuiHandler;
	}

	public TaskDataHandler getTaskHandler(){
		// Null unless a task mode started the loader.
		return taskHandler;
	}

	public ProjectTimeHandler getProjectHandler(){
		// Null until ProjectDataLoaderTask has run.
		return projectHandler;
	}

	/********************************************************************************************************/
	/******************************** IMPLEMENTATIONS FOR IPROJECTACTIONS ***********************************/
	/********************************************************************************************************/

	@Override
	public void updateProjectTimeEntry(ProjectTimeEntry entry) {
		// A detached fragment has no context for the DAOs or toasts, so the call is dropped. The
		// slot is copied in before the save so the stored entry keeps its task link.
		if(getActivity() == null) return;

		if(actSlot != null){
			entry.setSlot_oid(actSlot.getId());
		}
		
		DaoFactory.getInstance().createProjectTimeEntryDao().save(entry);
		DaoFactory.getInstance().createEntityHistoryDao().save(entry.createEntityHistoryEntry(EntityHistoryEntry.ENTITY_UPDATE));
		
		Toast.makeText(getActivity(), ActMoment.getCustomString(getActivity(), R.string.OVPROJECT_UPDATED), Toast.LENGTH_SHORT).show();
		// The view is redrawn before the sync starts; a failure to start the sync is only printed,
		// and dataChanged is still set.
		updateViewAccordingly();

		try {
			Controller.get().Mosys_StartSync();
		} catch (MosysException e) {
			e.printStackTrace();
		}

		dataChanged = true;
	}

	@Override
	public void saveProjectTimeEntry(ProjectTimeEntry entry) {
		if(getActivity() == null) return;

		if(actSlot != null){
			entry.setSlot_oid(actSlot.getId());
		}
		
		DaoFactory.getInstance().createProjectTimeEntryDao().save(entry);
		// Same flow as the update, but the history entry is written as a create.
		DaoFactory.getInstance().createEntityHistoryDao().save(entry.createEntityHistoryEntry(EntityHistoryEntry.ENTITY_CREATE));
		
		Toast.makeText(getActivity(), ActMoment.getCustomString(getActivity(), R.string.OVPROJECT_RECORDED), Toast.LENGTH_SHORT).show();
		updateViewAccordingly();

		try {
			Controller.get().Mosys_StartSync();
		} catch (MosysException e) {
			e.printStackTrace();
		}

		dataChanged = true;
	}

	@Override
	public void deleteProjectTimeEntry(ProjectTimeEntry entry) {
		if(getActivity() == null) return;
		
		// The entry is saved, not removed. Callers mark it inactive first, as the project day menu
		// does, and the history entry records the delete.
		DaoFactory.getInstance().createProjectTimeEntryDao().save(entry);
		DaoFactory.getInstance().createEntityHistoryDao().save(entry.createEntityHistoryEntry(EntityHistoryEntry.ENTITY_DELETE));
		
		Toast.makeText(getActivity(), ActMoment.getCustomString(getActivity(), R.string.OVPROJECT_DELETED), Toast.LENGTH_SHORT).show();
		updateViewAccordingly();

		try {
			Controller.get().Mosys_StartSync();
		} catch (MosysException e) {
			e.printStackTrace();
		}

		dataChanged = true;
	}

	@Override
	public void cancelStateForProjectTimeEntry(MState state, boolean cancel) {

	}
	
	/**
	 * Only the project day and task day views redraw after an edit; week views keep what they
	 * showed until navigation.
	 */
	private void updateViewAccordingly(){
		if(mode == REPORT_PROJECT_DAY){
			showProjectDayView();
		} else if(mode == REPORT_TASK_DAY){
			showTaskDayView();
		}
	}
	
	@Override
	public void showProjectWeekItemAction(Date date) {
		currentDate = date;
		showProjectDayView();
	}

	public boolean hasDataChanged() {
		// Lets the host check whether any project time entry was saved, updated or deleted here.
		return dataChanged;
	}

	@Override
	public void onTaskRecordedFormClick(FormInfo formInfo) {
		// Shows the chosen form's values through the activity's dialog helper.
		FormDialogHandler.FormRecordedValuesDialog dialog = FormDialogHandler.FormRecordedValuesDialog.newInstance();
		dialog.setData(formInfo);
		((ActMoment)getActivity()).showDialogFragment(dialog, "fragment_formvalues");
	}


	/*******************************************************************************************************/
	/*********************************************** INNER CLASSES *****************************************/
	/*******************************************************************************************************/

	public interface IOnMenuClicked {
		/**
		 * Implemented by the host and called by the options button when the menu is allowed.
		 */
		void onMenuClicked(View arg0);
	}
	
	/**
	 * Loads project configuration and bookings off the main thread, then posts 4 so messageHandler
	 * redraws on the main thread.
	 */
	class ProjectDataLoaderTask extends AsyncTask<Void, Void, Void> {


		@Override
		protected Void doInBackground(Void... arg0) {
			long start = System.currentTimeMillis();
			// Task day mode uses handler mode 2 and every other mode uses 0. Once this field is
			// non-null, messageHandler stops starting this task again in task day mode.
			projectHandler = new ProjectTimeHandler(ReportFragment.this, mode == REPORT_TASK_DAY ? 2 : 0, getActivity());
			
			UUID t_oid = null;
			// Activities are narrowed to the slot's task description only in mode 0, with activity
			// choice on, a slot present and PROJECTTIME_TASKSLOTACTIVITIES enabled. Otherwise
			// initData gets null.
			if(projectHandler.isChooseActivity() && projectHandler.getMode() == 0 && actSlot != null 
					&& PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("PROJECTTIME_TASKSLOTACTIVITIES", false)){
				t_oid = actSlot.getTask().getTaskDescriptionId();
			}

			projectHandler.initData(t_oid);
			
			// Mode 0 with a slot loads only that slot's bookings. Every other case loads all
			// bookings, passing whether the mode is 2.
			if(projectHandler.getMode() == 0 && actSlot != null){
				List<ProjectTimeEntry> bookings = DaoFactory.getInstance().createProjectTimeEntryDao().getProjectTimeEntryForSlotId(actSlot.getId());
				projectHandler.setProjectTimeEntries(bookings);
				Log.d("REPORTFRAGMENT", "LOADED BOOKINGS FOR DEFAULT MODE & SLOT: " + bookings.size());
			} else {
				List<ProjectTimeEntry> bookings = DaoFactory.getInstance().createProjectTimeEntryDao().getAllProjectTimeEntries(projectHandler.getMode() == 2);
				projectHandler.setProjectTimeEntries(bookings);
				Log.d("REPORTFRAGMENT", "LOADED BOOKINGS FOR MODE " + projectHandler.getMode() + ": " + bookings.size());
			}
			
			Log.d("REPORTFRAGMENT", "LOADED PROJECT DATA. DURATION: " + (System.currentTimeMillis() - start));
			
			// Posting 4 hands control back to messageHandler, which hides the wait dialog and
			// draws the view for the current mode.
			messageHandler.sendEmptyMessage(4);

			return null;
			
		}
	}


}
