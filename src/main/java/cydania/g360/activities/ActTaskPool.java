/*
 * Shows a list of task slots taken either from the task pool or, in subtask mode, from the current
 * inspection, and lets the user act on a chosen slot. A TaskDataHandler loads the slots in the
 * background and reports back through messageHandler. Code 4 closes the wait dialog and calls
 * showPoolView, which builds the list, the filter header and the action bar. Tapping a row stores
 * that slot as the handler's active slot, and every later menu action reads it from there. The
 * dialog callbacks (move, new, finish, project time, customer pick) save through the DAOs, write
 * history entries, start a sync and then re-render or reload. The newData and needReload flags
 * carry changes back to the parent activity and trigger a reload on resume.
 */
package cydania.g360.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cydania.g360.R;
import cydania.g360.data.entityhistory.EntityHistoryEntry;
import cydania.g360.data.forms.FormDescription;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.data.project.ProjectTimeEntry;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.resources.ResourceDescription;
import cydania.g360.data.resources.ResourceGuiRenderer;
import cydania.g360.data.state.MState;
import cydania.g360.data.task.Task;
import cydania.g360.data.task.TaskComment;
import cydania.g360.data.task.TaskDescription;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.task.TaskSlotStateHistory;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.db.daos.TaskSlotDao;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.controls.QuickActionWidget;
import cydania.g360.gui.dialog.EntityHistoryDialogHandler;
import cydania.g360.gui.dialog.FileDialogHandler;
import cydania.g360.gui.dialog.ResourceDialogHandler;
import cydania.g360.gui.dialog.TaskDialogHandler;
import cydania.g360.gui.task.TaskGuiRenderer;
import cydania.g360.interfaces.IProjectActions;
import cydania.g360.listAdapters.TaskListAdapter;
import cydania.g360.logic.datahandler.FilterHandler;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.logic.datahandler.ProjectTimeHandler;
import cydania.g360.logic.datahandler.ResourceDataHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.EntityHelper;
import cydania.g360.util.FileHelper;

import dravaria.android.aMobis.broadcast.BroadcastException;
import dravaria.android.aMobis.dualClient.Controller;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ActTaskPool extends ActMoment implements IProjectActions, ResourceDialogHandler.OnResourcePickedListener,
		TaskDialogHandler.IOnTaskSlotPlannedDatePickerListener, TaskDialogHandler.IOnTaskCommentsListener,
		TaskDialogHandler.IOnTaskFinishListener {

	/**
	 * Tag string for log output from this activity.
	 */
	protected static final String ACTTAG = "ACTIVITY";
	/**
	 * Value of the "MODE" intent extra that loads the task pool. It is the default when the extra
	 * is missing.
	 */
	public static final int MODE_POOL = 0;
	/**
	 * Value of the "MODE" intent extra that loads the subtasks of GeoDataHandler's current
	 * inspection instead of the pool.
	 */
	public static final int MODE_SUBTASK = 1;
	/**
	 * Renderer shared by the list adapter and the details dialog. It is switched to booking mode
	 * in showPoolView when poolMode is 1.
	 */
	private TaskGuiRenderer taskGuiHandler;
	/**
	 * Replaced by a new instance on every load. Everything that reads the loaded slots or the
	 * active slot uses whichever instance was created last.
	 */
	private TaskDataHandler taskHandler;
	/**
	 * Chooses which loader runs in initActivityData and onResume. It is set from the intent extras
	 * in onCreate.
	 */
	private int mode = MODE_POOL;
	/**
	 * Read from the TASKPOOL_MODE preference in initActivityData. A value of 1 gives booking
	 * labels and project-time menu items. Values 0 and 2 offer the take-over action instead.
	 */
	private int poolMode;
	/**
	 * Read from the boolean "TASKID" extra. When it is true, fixing a slot reports newData to the
	 * caller. When it is false, the app is asked to show the task list on resume instead.
	 */
	private boolean calledByTask;
	/**
	 * Slots currently shown, in adapter order. A row position maps directly to an index here. The
	 * list stays null until the first render.
	 */
	private List<TaskSlot> actSlots;
	/**
	 * Created each time the booking-mode task menu opens, so "id:record" works on the entries of
	 * the slot the menu was opened for.
	 */
	private ProjectTimeHandler projectHandler;
	/**
	 * Set only by the attached-documents action. onActivityResult request 18 and
	 * newDataForTypeClick rely on it, and both use the last file dialog opened.
	 */
	private FileDialogHandler fileHandler;
	
	/**
	 * Created with the no-argument constructor during field initialisation, so it posts to the
	 * main thread. It is passed to every TaskDataHandler this activity creates.
	 */
	private final Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Message codes 19 and 1 each start a base-class web-service request with a different
			// request type and no extra data.
			if (msg.what == 19) {
				doMomentWebServiceRequest(this, 1, null, false);
			} else if (msg.what == 1) {
				doMomentWebServiceRequest(this, 3, null,
						false);
			} else if (msg.what == 22) {
				// Code 22 only shows a toast announcing new forms.
				Toast.makeText(ActTaskPool.this, R.string.OVFORMS_NEWFORMS,
						Toast.LENGTH_SHORT).show();
			} else if (msg.what == 4){
				// Code 4 ends the wait dialog opened by loadPoolTasks or loadSubTaskList and
				// renders whatever the current taskHandler has loaded.
				hideWaitDialog();
				showPoolView();
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The extras are read before super.onCreate, so mode and calledByTask are already set when
		// the base class's setup runs.
		if (getIntent().getExtras() != null) {
			Bundle bundle = getIntent().getExtras();
			calledByTask = bundle.getBoolean("TASKID");
			// A missing "MODE" extra falls back to the pool. Any value other than 0 or 1 loads
			// nothing in initActivityData or onResume.
			mode = bundle.getInt("MODE", MODE_POOL);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	/**
	 * method called when a child activity returns values to this activity.
	 */
	protected void onActivityResult(int request, int result, Intent data) {

		// A result with extras sets newData when its NEWDATA flag is true and never clears it.
		// A result without extras leaves newData as it was.
		Bundle extras = null;
		if (data != null) {
			extras = data.getExtras();
		}
		if (extras != null) {
			newData = newData || extras.getBoolean("NEWDATA");
		}
		// Request codes match the starts in this class: 15 is the form instance from showForm, and
		// 1 is the map view from the action bar.
		switch (request) {
		// A returned form re-sets the foreground-service notification text. Any result carrying
		// extras counts as new data, whatever its NEWDATA flag says.
		case 15:
			((MomentApp) getApplication()).setForegroundService(ActTaskPool.this,
					getText(R.string.Menu_TaskShowList).toString());
			if (extras != null) {
				newData = true;
			}
			break;
		case 18:
			// The file handed to the file dialog is deleted after the child returns. The reference
			// is dropped only if the deletion succeeded, so a failed delete keeps it for a later
			// attempt.
			if (fileHandler != null && fileHandler.getActFile() != null) {
				boolean hasDeleted = FileHelper.deleteFile(this,
						fileHandler.getActFile());
				if (hasDeleted) {
					fileHandler.removeActFile();
				}
			}
			break;
		case 1:
			String posBundle = null;
			if(extras != null){
				// The map returns a position as "first,second", for example "48.1,11.5", which is
				// split on the comma and parsed into two doubles for startNavigation. An empty or
				// missing string skips navigation.
				posBundle = extras.getString("POSBUNDLE");
			}
			
			if(!TextUtils.isEmpty(posBundle)) {
				String[] cords = posBundle.split(",");
				startNavigation(Double.valueOf(cords[0]), Double.valueOf(cords[1]));
			}
			break;
		case 24:
			Log.i("CAMSCANNER",
					"RESULT: " + (extras == null ? false : true));
			break;
		default:
			break;
		}
		// Copies the accumulated flag so the following onResume reloads the list.
		needReload = newData;
		super.onActivityResult(request, result, data);
	}

	/**
	 * method called to reload child data if this activity gains focus.
	 */
	@Override
	protected void onResume() {
		// The flag is cleared before reloading, so a later resume without new results does not
		// load again.
		if (needReload) {
			needReload = false;
			if(mode == MODE_POOL){
				loadPoolTasks();
			} else if(mode == MODE_SUBTASK){
				loadSubTaskList();
			}
		}
		super.onResume();
	}

	/**
	 * method called on back press. this method writes back a
	 * newData flag to the parent activity
	 */
	@Override
	public void onBackPressed() {
		// RESULT_OK with NEWDATA is set only when something changed. Otherwise the result is left
		// as it was, which by default is RESULT_CANCELED.
		if (newData) {
			Intent it = new Intent();
			Bundle b = new Bundle();
			b.putBoolean("NEWDATA", true);
			it.putExtras(b);
			this.setResult(Activity.RESULT_OK, it);
		}
		super.onBackPressed();
	}

	@Override
	public Handler getHandler() {
		return messageHandler;
	}

	@Override
	public String getActivityName() {
		return getCustomString(R.string.MENU_POOL);
	}

	@Override
	public void initGui(int mode) {
			// Each layout is set as content in turn just to take its root view. The last
			// setContentView installs the container, and the views taken from the replaced layouts
			// are then stacked into LLMainBody.
			setContentView(R.layout.time_header);
			LinearLayout vHeader = (LinearLayout) this
					.findViewById(R.id.LLTimeHeader);
			// The time header is hidden but still added, so initTimeHeader can find and fill its
			// views.
			vHeader.setVisibility(View.GONE);

			setContentView(R.layout.header);
			LinearLayout vBHeader = (LinearLayout) this
					.findViewById(R.id.LLHeader);
			setContentView(R.layout.task);
			LinearLayout vBody = (LinearLayout) this
					.findViewById(R.id.LLTaskList);
			setContentView(R.layout.layoutcontainer);
			LinearLayout llMain = (LinearLayout) this
					.findViewById(R.id.LLMainBody);

			// Adding in this order puts the time header first, then the header, then the task
			// list.
			llMain.addView(vHeader);

			llMain.addView(vBHeader);
			llMain.addView(vBody);
	}

	@Override
	protected void initActivityData() {
		try { 
			// TASKPOOL_MODE defaults to 0, the take-over pool.
			poolMode = PreferenceManager.getDefaultSharedPreferences(this).getInt("TASKPOOL_MODE", 0);
			// The renderer must exist before a load finishes, because the message for code 4 leads
			// to showPoolView, which passes it to the adapter.
			taskGuiHandler = new TaskGuiRenderer(this, this,
					getLayoutInflater());
			if (mode == MODE_POOL) {
				loadPoolTasks();
			} else if(mode == MODE_SUBTASK){
				loadSubTaskList();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void initMenu() {
		// getCallingActivity is non-null only for starts that expect a result. The back arrow
		// replaces the home icon only when ActTaskManager started this screen that way.
		if (getCallingActivity() != null
				&& getCallingActivity().getClassName().equals(
						ActTaskManager.class.getName())) {
			((ImageView) findViewById(R.id.ABImageHome))
					.setImageResource(R.drawable.ic_arrow_left_bold_circle_white_48dp);
		} else {
			((ImageView) findViewById(R.id.ABImageHome))
					.setImageResource(R.drawable.ic_home_white_48dp);
		}
		findViewById(R.id.LLABHome).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// The title area is shown only in portrait. Booking mode shows the projects title, and
		// every other mode shows the pool title.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			findViewById(R.id.LLABInfo).setVisibility(View.VISIBLE);
			if(poolMode == 1){
				((TextView) this.findViewById(R.id.ABInfoText))
				.setText(getCustomString(R.string.PROJECTS_AVAILABLE));
			} else {
				((TextView) this.findViewById(R.id.ABInfoText))
				.setText(getCustomString(R.string.MENU_POOL));
			}
			
			findViewById(R.id.ABInfoSubText).setVisibility(View.GONE);
		} else {
			findViewById(R.id.LLABInfo).setVisibility(View.GONE);
		}

		// Action button 1 is hidden here and shown again by initViewMenu at the end of this
		// method.
		findViewById(R.id.LLABAction1).setVisibility(View.GONE);
		// TASK_ALLOWFILTER decides whether the filter button appears at all. Its menu is rebuilt
		// from the current filter state on every tap.
		boolean filterActive = PreferenceManager.getDefaultSharedPreferences(
				ActTaskPool.this).getBoolean("TASK_ALLOWFILTER", true);
		if (filterActive) {
			findViewById(R.id.LLABAction2).setVisibility(View.VISIBLE);
			findViewById(R.id.LLABAction2).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							final QuickActionBar actionMenu = new QuickActionBar(
									ActTaskPool.this);

							// The two slot-state checkboxes are added only when the preference is
							// true, read here with a default of false. The close handler therefore
							// checks that they exist before reading them.
							if (PreferenceManager
									.getDefaultSharedPreferences(ActTaskPool.this)
									.getBoolean("TASK_ALLOWFILTER", false)) {
								QuickAction quickAction;
								// initialize menu

								String action = getCustomString(R.string.TASKSLOT_FLEXIBLE_SHORT);
								quickAction = new QuickAction(
										ActTaskPool.this,
										"id:tasknew",
										R.drawable.ic_clock_blue_18dp, action);
								quickAction.setShowSeperator(false);
								quickAction.setHasCheckBoxes(true);
								quickAction.setSelected(FilterHandler
										.getInstance().isShowFlexible());
								actionMenu.addQuickAction(quickAction);

								action = getCustomString(R.string.TASKSLOT_NOTIME);
								quickAction = new QuickAction(
										ActTaskPool.this,
										"id:edit",
										R.drawable.ic_pencil_blue_18dp, action);
								quickAction.setShowSeperator(true);
								quickAction.setHasCheckBoxes(true);
								quickAction.setSelected(FilterHandler
										.getInstance().isShowNoTime());
								actionMenu.addQuickAction(quickAction);
							}

							// task descriptions for filter
							if (PreferenceManager
									.getDefaultSharedPreferences(ActTaskPool.this)
									.getBoolean("TASK_FILTER_TASK_TYP", false)
									&& ((MomentApp) getApplication())
											.getTaskDescriptions().size() > 1) {
								String action;
								QuickAction quickAction;
								for (TaskDescription taskDesc : ((MomentApp) getApplication())
										.getTaskDescriptions()) {
									// Builds a label such as "Service (3)", where 3 is the size of
									// the list countActTaskForType returns for that description.
									action = taskDesc
											.getTaskKey(ActTaskPool.this)
											+ " ("
											+ taskHandler
													.countActTaskForType(
															taskDesc.getId())
													.size() + ")";

									// The item id is the description's UUID string, so the close
									// handler can find each checkbox through getQuickActionById.
									quickAction = new QuickAction(
											ActTaskPool.this, taskDesc.getId()
													.toString(),
											R.drawable.ic_magnify_blue_36dp,
											action);
									quickAction.setShowSeperator(false);
									quickAction.setHasCheckBoxes(true);
									quickAction.setSelected(FilterHandler
											.getInstance()
											.isFilterDescriptionSelected(
													taskDesc.getId()));
									actionMenu.addQuickAction(quickAction);
								}
								// Only the last description item draws a separator, closing off
								// the description group.
								actionMenu.getQuickAction(
										actionMenu.size() - 1).setShowSeperator(
										true);
							}

							// customers for filter
							String action = ResourceDescription.getNameByType(
									ActTaskPool.this, 9,
									null);
							QuickAction quickAction = new QuickAction(
									ActTaskPool.this, "id:myres",
									R.drawable.ic_account_box_blue_24dp, action);
							quickAction.setShowSeperator(true);
							quickAction
									.setRightImage(getResources()
											.getDrawable(
													R.drawable.ic_chevron_right_blue_24dp));
							quickAction.setShowRightImage(true);
							actionMenu.addQuickAction(quickAction);

							// accept button
							action = getCustomString(R.string.Menu_Accept);
							quickAction = new QuickAction(ActTaskPool.this,
									"id:close", R.drawable.ic_check_circle_blue_48dp,
									action);
							quickAction.setShowSeperator(false);
							quickAction
									.setRightImage(getResources()
											.getDrawable(
													R.drawable.ic_chevron_right_blue_24dp));
							quickAction.setShowRightImage(true);
							actionMenu.addQuickAction(quickAction);

							// In landscape the menu uses the two-column layout. In portrait it
							// uses view mode 2 only when GENERAL_MENU_ALIGN_TOP is false.
							if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
								// set defaults for 2 column
								actionMenu
										.setAlternateContentView(R.layout.quick_action_bar2);
								actionMenu
										.setViewMode(4);
							} else {
								if (!PreferenceManager
										.getDefaultSharedPreferences(
												ActTaskPool.this).getBoolean(
												"GENERAL_MENU_ALIGN_TOP", true)) {
									actionMenu
											.setViewMode(2);
								}
							}

							actionMenu.show(v);

							// The listener is attached after show. It acts only on the accept item
							// and the customer item; other taps only toggle checkboxes inside the
							// widget.
							actionMenu
									.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {

										@Override
										public void onQuickActionClicked(
												QuickActionWidget widget,
												int position) {
											String id = widget
													.getQuickAction(position)
													.getId();
											boolean somethingChanged = false;
											// On accept, each checkbox is compared with
											// FilterHandler, and only the values that differ are
											// written back. The list is re-rendered only when at
											// least one changed.
											if (id.equals("id:close")) {
												widget.dismiss();
												// update task state filter
												if (widget.getQuickActionById("id:tasknew") != null
														&& FilterHandler.getInstance()
														.isShowFlexible() != widget
														.getQuickActionById(
																"id:tasknew")
														.isSelected()) {
													FilterHandler
															.getInstance()
															.setShowFlexible(
																	widget.getQuickActionById(
																			"id:tasknew")
																			.isSelected());
													somethingChanged = true;
												}

												if (widget.getQuickActionById("id:edit") != null
														&& FilterHandler.getInstance()
														.isShowNoTime() != widget
														.getQuickActionById(
																"id:edit")
														.isSelected()) {
													FilterHandler
															.getInstance()
															.setShowNoTime(
																	widget.getQuickActionById(
																			"id:edit")
																			.isSelected());
													somethingChanged = true;
												}

												// update task description
												// filter
												if (PreferenceManager
														.getDefaultSharedPreferences(
																ActTaskPool.this)
														.getBoolean(
																"TASK_FILTER_TASK_TYP",
																false)
														&& ((MomentApp) getApplication())
																.getTaskDescriptions()
																.size() > 1) {
													// Walks the descriptions known to FilterHandler and
													// looks up the checkbox with the matching UUID id
													// for each one.
													for (TaskDescription taskDescription : FilterHandler
															.getInstance()
															.getFilteredTaskDescriptions()) {
														if (taskDescription
																.isFilter_selected() != widget
																.getQuickActionById(
																		taskDescription
																				.getId()
																				.toString())
																.isSelected()) {
															FilterHandler
																	.getInstance()
																	.setFilterDescription(
																			taskDescription
																					.getId(),
																			widget.getQuickActionById(
																					taskDescription
																							.getId()
																							.toString())
																					.isSelected());
															somethingChanged = true;
														}
													}
												}

												if (somethingChanged) {
													Toast.makeText(
															ActTaskPool.this,
															getCustomString(R.string.MENU_FILTER_CHANGED),
															Toast.LENGTH_SHORT)
															.show();
													// Filters apply to the already loaded slots, so a
													// re-render is enough and no reload runs.
													showPoolView();
												}
											} else if(id.equals("id:myres")){
												// Collects each distinct customer of the currently
												// filtered slots, with duplicates removed by
												// contains. The time taken and the count are logged.
												long time = System.currentTimeMillis();
												List<Resource> customers = new ArrayList<Resource>();
												for(TaskSlot slot : taskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter()){
													if(slot.getTask().getCustomer() != null){
														if(!customers.contains(slot.getTask().getCustomer())){
															customers.add(slot.getTask().getCustomer());
														}
													}
												}
												Log.i("TASKCUSTOMER", "DURATION: "+(System.currentTimeMillis() - time) + " FOUND CUSTOMERS: "+customers.size());
												// The picker returns through onResourcePicked. With
												// no customers, only a "no data" toast is shown.
												if(!customers.isEmpty()){
													ResourceDialogHandler.ResourceListPickerDialog resourceDialog = ResourceDialogHandler.ResourceListPickerDialog.newInstance(ActTaskPool.this);
													resourceDialog.setResources(customers, 9);
													resourceDialog.setHasSearch(true);
													resourceDialog.setHeaderText(ResourceDescription.getNameByType(ActTaskPool.this, 9, null));
													resourceDialog.show(getSupportFragmentManager(), "customer_picker");
												} else {
													Toast.makeText(ActTaskPool.this, getCustomString(R.string.RESOURCES_NODATA),Toast.LENGTH_SHORT).show();
												}
											}

										}
									});
						}
					});
		} else {
			findViewById(R.id.LLABAction2).setVisibility(View.GONE);
		}

		findViewById(R.id.LLABOptions).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// When GENERAL_SHOW_MENU is false, the options button asks for the admin password
				// (view 2) instead of opening the menu.
				if (!PreferenceManager.getDefaultSharedPreferences(
						ActTaskPool.this).getBoolean("GENERAL_SHOW_MENU", true)) {
					showAdminPWView(2);
				} else {
					showMenu(v);
				}
			}
		});
		// A failing time header is only printed, so the view menu below is still set up.
		try {
			initTimeHeader();
		} catch (Exception e) {
			e.printStackTrace();
		}
		initViewMenu();
	}

	private void initViewMenu() {
		findViewById(R.id.LLABAction1).setVisibility(View.VISIBLE);

		// When TASKPOOL_ALLOW_NEW is set, the button opens a dialog for a new flexible task that
		// works with the current taskHandler. A created slot comes back through onTaskSlotNew.
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"TASKPOOL_ALLOW_NEW", false)) {
			((ImageView) findViewById(R.id.ABAction1Image))
					.setImageResource(R.drawable.ic_plus_circle_white_48dp);
			findViewById(R.id.LLABAction1).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							TaskDialogHandler.TaskNewTaskDialog newTaskSlotDialog = TaskDialogHandler.TaskNewTaskDialog
									.newInstance(
											ActTaskPool.this,
											((MomentApp) ActTaskPool.this
													.getApplication())
													.getTaskDescriptions());
							newTaskSlotDialog.setFlexibleTask(true);
							newTaskSlotDialog.setTaskDataHandler(taskHandler);
							newTaskSlotDialog.show(getSupportFragmentManager(),
									"newTaskDialog");
						}
					});
		} else {
			// Otherwise the button opens the quick menu from setUpActionBar. The button is hidden
			// when that returns null.
			final QuickActionBar actionMenu = setUpActionBar();

			if (actionMenu != null) {
				findViewById(R.id.LLABAction1).setOnClickListener(
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								actionMenu.show(v);
							}
						});
			} else {
				findViewById(R.id.LLABAction1).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the menu for action button 1 from the task-module and map preferences. It returns
	 * null when neither adds an item, so no back-only menu is ever created.
	 */
	private QuickActionBar setUpActionBar() {
		final QuickActionBar actionMenu = new QuickActionBar(this);
		QuickAction quickAction;
		boolean withMenu = false;

		String action = null;
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"MODULE_TASK_ACTIVE", true)) {
			// add task
			action = getCustomString(R.string.Menu_TaskSimple);

			quickAction = new QuickAction(this, "id:tasknew",
					R.drawable.ic_calendar_plus_blue_48dp, action);
			quickAction.setShowSeperator(true);
			actionMenu.addQuickAction(quickAction);
			withMenu = true;
		}

		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
				"GENERAL_MAP_ENABLED", true)
				&& MomentApp.checkMapsSupport(this)) {
			// show map
			if (actionMenu.size() > 0) {
				actionMenu.getQuickAction(0).setShowSeperator(false);
			}

			action = getCustomString(R.string.T_Mapview);
			quickAction = new QuickAction(this, "id:show",
					R.drawable.ic_map_blue_48dp, action);
			quickAction.setShowSeperator(true);
			actionMenu.addQuickAction(quickAction);
			withMenu = true;
		}

		// back button
		if (withMenu) {
			action = getCustomString(R.string.Menu_Back);
			quickAction = new QuickAction(this, "id:back",
					R.drawable.ic_arrow_left_bold_circle_blue_48dp, action);
			quickAction.setShowSeperator(false);
			actionMenu.addQuickAction(quickAction);

			// ActionBar Item click listener
			actionMenu
					.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
						@Override
						public void onQuickActionClicked(
								QuickActionWidget widget, int position) {
							String id = widget.getQuickAction(position).getId();
							// A new task is opened in ActTaskManager without expecting a result.
							// The map is started with request 1, and its position result is
							// handled in onActivityResult.
							if (id.equals("id:tasknew")) {
								Intent intent = new Intent(ActTaskPool.this,
										ActTaskManager.class);
								startActivity(intent);
							} else if (id.equals("id:show")) {
								Intent intent = new Intent(ActTaskPool.this,
										ActMapFeature.class);
								intent.putExtra("MAPMODE",
										1991);
								startActivityForResult(intent, 1);
							}
						}
					});

			return actionMenu;
		} else {
			return null;
		}
	}

	/**
	 * Hides the whole header when no customer, slot-state or description filter is active.
	 * Otherwise it shows one section per active filter.
	 */
	public void initFilterHeader() {
		if (FilterHandler.getInstance().getFilterCustomer() == null
				&& !FilterHandler.getInstance().hasTaskPoolStateFilterActive()
				&& !FilterHandler.getInstance().hasFilteredDescriptions()) {
			findViewById(R.id.LLHeader).setVisibility(View.GONE);
			findViewById(R.id.LLHeaderFilter).setVisibility(View.GONE);
		} else {
			findViewById(R.id.LLHeader).setVisibility(View.VISIBLE);

			// show filter
			findViewById(R.id.LLHeaderFilter).setVisibility(View.VISIBLE);

			findViewById(R.id.LLHeaderMain).setVisibility(View.GONE);
			findViewById(R.id.ActionBarBorder).setVisibility(View.VISIBLE);
			findViewById(R.id.ActionBarBorder).setBackgroundColor(
					getResources().getColor(R.color.mainColor));
			// task state
			if (FilterHandler.getInstance().hasTaskPoolStateFilterActive()) {
				findViewById(R.id.LLHeaderFilterTaskState).setVisibility(
						View.VISIBLE);
				
				((TextView) findViewById(R.id.filterState1)).setText(getCustomString(R.string.TASKSLOT_FLEXIBLE_SHORT));
				// A grey cross marks a state that is hidden, and a green check marks a state that
				// is shown.
				if (!FilterHandler.getInstance().isShowFlexible()) {
					((TextView) findViewById(R.id.filterState1))
							.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ic_close_circle_grey_24dp, 0, 0, 0);
				} else {
					((TextView) findViewById(R.id.filterState1))
							.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ic_check_circle_green_18dp, 0, 0,	0);
				}
				
				((TextView) findViewById(R.id.filterState2)).setText(getCustomString(R.string.TASKSLOT_NOTIME));
				if (!FilterHandler.getInstance().isShowNoTime()) {
					((TextView) findViewById(R.id.filterState2))
							.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ic_close_circle_grey_24dp, 0, 0, 0);
				} else {
					((TextView) findViewById(R.id.filterState2))
							.setCompoundDrawablesWithIntrinsicBounds( R.drawable.ic_check_circle_green_18dp, 0, 0,	0);
				}
				findViewById(R.id.filterState3).setVisibility(View.GONE);
			} else {
				findViewById(R.id.LLHeaderFilterTaskState)
						.setVisibility(View.GONE);
			}
			if (FilterHandler.getInstance().hasFilteredDescriptions()) {
				findViewById(R.id.filterTaskDesc).setVisibility(View.VISIBLE);

			} else {
				findViewById(R.id.filterTaskDesc).setVisibility(View.GONE);
			}
			
			if(FilterHandler.getInstance().getFilterCustomer() != null){
				findViewById(R.id.LLHeaderFilterCustomer).setVisibility(View.VISIBLE);
				ResourceGuiRenderer.renderResourceMainView(
					FilterHandler.getInstance().getFilterCustomer(), ResourceDataHandler
							.getInstance().getResourceDescriptionForType(
									9),
					(LinearLayout) findViewById(R.id.LLHeaderFilterCustomer),
					this, 0, true);
			} else {
				findViewById(R.id.LLHeaderFilterCustomer).setVisibility(View.GONE);
			}
			
			// resources
			findViewById(R.id.LLHeaderFilterCostResource)
					.setVisibility(View.GONE);

			// The remove button clears the customer, shows both slot states again and resets the
			// description filter. It then re-renders from the loaded slots.
			findViewById(R.id.headerFilterButtonRemove).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							Toast.makeText(ActTaskPool.this,
									getCustomString(R.string.MENU_FILTER_CHANGED),
									Toast.LENGTH_SHORT).show();
							FilterHandler.getInstance().setFilterCustomer(null);
							FilterHandler.getInstance().setShowFlexible(true);
							FilterHandler.getInstance().setShowNoTime(true);
							FilterHandler.getInstance()
									.resetTaskDescriptionFilter();
							showPoolView();
						}
					});

		}
	}

	/**
	 * Configures the list header for the pool. The to-do counter shows the number of slots
	 * currently listed, or "0" before the first render.
	 */
	public void initListHeader() {
		String headerText = getCustomString(R.string.T_Filter);
		((TextView) findViewById(R.id.TaskListHeaderText)).setText(headerText);
		findViewById(R.id.llTaskHeaderImages).setVisibility(View.VISIBLE);
		findViewById(R.id.taskListHeaderSearch).setVisibility(View.GONE);
		findViewById(R.id.TaskListHeaderText).setVisibility(View.VISIBLE);
		findViewById(R.id.taskListHeaderDESC).setVisibility(View.VISIBLE);
		findViewById(R.id.taskListHeaderASC).setVisibility(View.GONE);
		findViewById(R.id.TaskListHeaderFinished).setVisibility(View.GONE);
		findViewById(R.id.TaskListHeaderFinishedImage).setVisibility(View.GONE);
		((TextView) findViewById(R.id.TaskListHeaderToDo)).setText(actSlots != null ? String.valueOf(actSlots.size()) : "0");
	}

	/**
	 * Shows a modal wait dialog and starts a fresh background load in mode 4, using the Controller
	 * clock's current time. The result arrives later through messageHandler.
	 */
	public void loadPoolTasks(){
		showWaitDialog(null, true);
		taskHandler = new TaskDataHandler(this, messageHandler);
		taskHandler.setLoadMode(4);
		taskHandler.setDate(new Date(Controller.get()
				.clock_getCurrentTimeMillis()));
		taskHandler.execute(new Void[]{null, null, null});
	}
	
	/**
	 * Same flow as loadPoolTasks but in mode 11, with the current inspection from GeoDataHandler
	 * set as the active slot that the subtasks belong to.
	 */
	public void loadSubTaskList() {
		showWaitDialog(null, true);
		taskHandler = new TaskDataHandler(this, messageHandler);
		taskHandler.setLoadMode(11);
		taskHandler.setActTaskSlot(GeoDataHandler.getInstance().getCurrentInspection());
		taskHandler.setDate(new Date(Controller.get()
				.clock_getCurrentTimeMillis()));
		taskHandler.execute(new Void[]{null, null, null});
	}
	
	/**
	 * Must run after a load has created taskHandler, because the slots are read from it.
	 */
	public void showPoolView() {
		findViewById(R.id.LLTaskList).setVisibility(View.VISIBLE);
		// TASKPOOL_FILTER 0 lists all loaded slots that pass the filters, and 1 lists only the
		// slots for the current date. Any other value keeps the previous actSlots.
		int filterValue = PreferenceManager.getDefaultSharedPreferences(this).getInt("TASKPOOL_FILTER", 0);
		if(filterValue == 0){
			actSlots = taskHandler.getAllLoadedTaskSlotsForCurrentModeWithFilter();
		} else if(filterValue == 1){
			actSlots = taskHandler.getTaskSlotsForCurrentDate();
		}
		
		if (actSlots != null && actSlots.size() > 0) {
			findViewById(R.id.LLTaskBodyInfo).setVisibility(View.GONE);
			TaskListAdapter listAdapter = new TaskListAdapter(this, actSlots,
					taskGuiHandler, false, -1, null);
			if (poolMode == 1) {
				// Booking mode is set on the renderer before the adapter is attached to the list.
				taskGuiHandler.setIsBookingMode();
			}
			ListView listView = (ListView) this.findViewById(R.id.taskList);
			listView.setAdapter(listAdapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The tapped slot becomes the handler's active slot. showTaskMenu and all of
					// its actions read it from there.
					taskHandler.setActTaskSlot(actSlots.get(position));
					showTaskMenu(view);
				}

			});
			findViewById(R.id.taskListHeader).setVisibility(View.VISIBLE);
			listView.setVisibility(View.VISIBLE);
		} else {
			((TextView) findViewById(R.id.TaskBodyText)).setText(getCustomString(R.string.POOL_NODATA));
			findViewById(R.id.LLTaskBodyInfo).setVisibility(View.VISIBLE);
			findViewById(R.id.taskList).setVisibility(View.GONE);
		}
		// The headers and action bar are rebuilt after every render, so they reflect the new list
		// count and filter state.
		initListHeader();
		initFilterHeader();
		initMenu();
	}

	/**
	 * method to show dialog with buttons to work with a task menu.
	 * 
	 * @param actView button to show the dialog.
	 */
	public void showTaskMenu(final View actView) {
		// The slot is captured at open time for the finish and state checks. The other actions
		// re-read taskHandler's active slot when they are clicked.
		final TaskSlot slot = taskHandler.getActTaskSlot();
		QuickActionBar actionMenu = new QuickActionBar(ActTaskPool.this);
		QuickAction quickAction;

		actionMenu.setViewMode(3);
		//dynamic quick action menu
		if (poolMode == 1) {
			quickAction = new QuickAction(this, "id:record",
					R.drawable.ic_timetable_blue_48dp, getCustomString(R.string.T_ActEdit));
			quickAction.setShowSeperator(true);
			actionMenu.addQuickAction(quickAction);

			// In booking mode a new project-time handler is loaded with the entries saved for this
			// slot. It is limited to the slot's task description only when
			// PROJECTTIME_TASKSLOTACTIVITIES is set.
			projectHandler = new ProjectTimeHandler(this, 2, this);
			UUID taskDescriptionId = null;
			if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
							"PROJECTTIME_TASKSLOTACTIVITIES", false)) {
				taskDescriptionId = taskHandler.getActTaskSlot().getTask()
						.getTaskDescriptionId();
			}
			projectHandler.initData(taskDescriptionId);
			projectHandler
					.setProjectTimeEntries(DaoFactory.getInstance()
							.createProjectTimeEntryDao()
							.getProjectTimeEntryForSlotId(
									taskHandler.getActTaskSlot().getId()));
			
			// With at least one active entry, an edit item is added. The record item, now second
			// from last, loses its separator so the two items are grouped.
			if(projectHandler.getActiveProjectTimeEntriesForSlot(taskHandler.getActTaskSlot().getId()).size() > 0){
				quickAction = new QuickAction(this, "id:editbok",
						R.drawable.ic_clipboard_text_blue_48dp, getCustomString(R.string.T_ActEditEntry));

				quickAction.setShowSeperator(true);
				actionMenu.addQuickAction(quickAction);
				
				actionMenu.getQuickAction(actionMenu.size() - 2).setShowSeperator(false);
			}
			List<FormDescription> descriptions = null;
			descriptions = FormDataHandler.getInstance()
					.getActiveFormDescriptionsForTaskId(
							ActTaskPool.this,
							slot.getTask().getTaskDescriptionId());
			// The record-data item appears only when the slot's task description has at least one
			// active form.
			if (descriptions.size() > 0) {
				quickAction = new QuickAction(this, "id:recdata",
						R.drawable.ic_clipboard_text_blue_48dp, getCustomString(R.string.T_RecordData));
				quickAction.setShowSeperator(true);
				actionMenu.addQuickAction(quickAction);
			}
		} else if (poolMode == 0 || poolMode == 2) {
			quickAction = new QuickAction(this, "id:finish",
					R.drawable.ic_file_check_blue_48dp,
					getCustomString(R.string.MENU_POOL_TAKE));
			quickAction.setShowSeperator(true);
			actionMenu.addQuickAction(quickAction);
		}

		if (slot.getTask().hasTaskBody()) {
			quickAction = new QuickAction(this, "id:details",
					R.drawable.ic_help_circle_blue_48dp, getCustomString(R.string.Menu_TaskDetails));
			quickAction.setShowSeperator(false);
			actionMenu.addQuickAction(quickAction);
		}

		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_HASFILES", true)
				&& slot.hasServerFiles()) {
			// documents
			quickAction = new QuickAction(this, "id:docsadd",
					R.drawable.ic_attachment_blue_48dp, getCustomString(R.string.attached_docs));
			quickAction.setShowSeperator(false);
			actionMenu.addQuickAction(quickAction);
		}

		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_RESOURCE_ENABLED", false)
				&& slot.hasSlotResources()) {
			// additional resources to task
			quickAction = new QuickAction(this, "id:myres",
					R.drawable.ic_account_plus_blue_48dp,
					getCustomString(R.string.MENU_TASK_RESOURCES));
			quickAction.setShowSeperator(false);
			actionMenu.addQuickAction(quickAction);
		}

		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_COMMENT_ENABLED",	true)) {
			quickAction = new QuickAction(this, "id:comment",
					R.drawable.ic_message_text_blue_48dp, getCustomString(R.string.TCOMMENT));
			quickAction.setShowSeperator(false);
			actionMenu.addQuickAction(quickAction);
		}

		quickAction = new QuickAction(this, "id:ehist",
				R.drawable.ic_information_blue_48dp,
				getCustomString(R.string.HISTORY_ENTRIES));
		quickAction.setShowSeperator(true);
		actionMenu.addQuickAction(quickAction);

		// back button
		quickAction = new QuickAction(this, "id:back",
				R.drawable.ic_arrow_left_bold_circle_blue_48dp, getCustomString(R.string.Menu_Back));
		quickAction.setShowSeperator(false);
		actionMenu.addQuickAction(quickAction);

		actionMenu.setOnQuickActionClickListener(new QuickActionWidget.OnQuickActionClickListener() {
			@Override
			public void onQuickActionClicked(QuickActionWidget widget, int position) {
				try {
					String id = widget.getQuickAction(position).getId();
					if (id.equals("id:details")) { // task details
						TaskDialogHandler.TaskDetailsDialog taskDetails = TaskDialogHandler.TaskDetailsDialog
								.newInstance();
						taskDetails.setActSlot(taskHandler.getActTaskSlot());
						taskDetails.setGuiHandler(taskGuiHandler);
						taskDetails.show(getSupportFragmentManager(), "fragment_taskdetails");
					} else if (widget
							.getQuickAction(position).getmTitle()
							.equals(slot.getStringForState(ActTaskPool.this,
									2))) {
						TaskDialogHandler.TaskFinishCheckDialog finishDialog = TaskDialogHandler.TaskFinishCheckDialog.newInstance(ActTaskPool.this);
						finishDialog.setActSlot(slot);
						finishDialog.show(getSupportFragmentManager(),
								"finishcheck");
					}  else if (id.equals("id:myres")) {
						final ResourceDialogHandler.ResourceListViewerDialog resListDialog = ResourceDialogHandler.ResourceListViewerDialog
								.newInstance();
						resListDialog.setResources(taskHandler
								.getActTaskSlot().getSlotResources());
						resListDialog.show(getSupportFragmentManager(), "fragment_taskres");
					} else if (id.equals("id:comment")) {
						final TaskDialogHandler.TaskCommentsDialog taskDialog = TaskDialogHandler.TaskCommentsDialog.newInstance(ActTaskPool.this);
						// The list's slot comes without its comments: they are loaded from the Mosys DB.
						TaskSlotDao.getInfoForSlot(ActTaskPool.this, taskHandler.getActTaskSlot());
						taskDialog.setActSlot(taskHandler
								.getActTaskSlot());
						taskDialog.show(getSupportFragmentManager(), "fragment_comment");
					}  else if (id.equals("id:docsadd")) {
						// A new file handler is created each time, and it becomes the one used by
						// onActivityResult request 18 and newDataForTypeClick.
						fileHandler = new FileDialogHandler();
						ArrayList<EntityBlob> files = new ArrayList<EntityBlob>();
						// The list combines task files of creation type 0, the task description's
						// files and slot files of creation type 0, in that order.
						if (taskHandler.getActTaskSlot().getTask()
								.hasFilesForCreationType(0)) {
							files.addAll(taskHandler.getActTaskSlot()
									.getTask()
									.getTaskFilesForCreationType(
											0));
						}
						if (taskHandler.getActTaskSlot().getTask()
								.getTaskDescription().getTdFiles() != null) {
							files.addAll(taskHandler.getActTaskSlot()
									.getTask().getTaskDescription()
									.getTdFiles());

						}
						if (!EntityHelper.listIsNullOrEmpty(taskHandler
								.getActTaskSlot().getSlotFiles())
								&& taskHandler
										.getActTaskSlot()
										.hasFilesForCreationType(
												0)) {
							files.addAll(taskHandler.getActTaskSlot()
									.getSlotFilesForCreationType(
											0));
						}
						fileHandler.setFiles(files);
						fileHandler.setDialogTitle(getCustomString(R.string.attached_docs));
						fileHandler.showFileDialog(ActTaskPool.this,
								1, true);
					} else if (id.equals("id:ehist")) {
						// entity history
						final EntityHistoryDialogHandler eHistoryDialog = EntityHistoryDialogHandler.newInstance(false, false);
						// Loads history entries whose entityGuid is this slot's id, newest first.
						eHistoryDialog.setEntityHistoryEntries(DaoFactory.getInstance().createEntityHistoryDao().getByGuids("entityGuid",
										EntityHelper.entityToList(taskHandler.getActTaskSlot().getId()), "", "timeStamp desc"));
						eHistoryDialog.show(getSupportFragmentManager(), "fragment_history");
					} else if (id.equals("id:finish")) { 
						// TASKPOOL_MODE is read again here. Mode 0 lets the user pick a new time
						// through a dialog backed by a separately loaded slot handler, and the
						// choice returns through onTaskSlotMove. Mode 2 fixes the slot at once.
						if(PreferenceManager.getDefaultSharedPreferences(ActTaskPool.this).getInt("TASKPOOL_MODE", 0) == 0){
							TaskDialogHandler.TaskNewTaskSlotTimeDialog taskSlotDialog = TaskDialogHandler.TaskNewTaskSlotTimeDialog.newInstance(ActTaskPool.this, taskHandler.getActTaskSlot(), 0);	
							final TaskDataHandler taskSlotHandler = new TaskDataHandler(ActTaskPool.this, messageHandler);
							taskSlotHandler.setLoadMode(3);
							taskSlotHandler.loadAllTaskSlots(3);
							taskSlotDialog.setTaskDataHandler(taskSlotHandler);
							taskSlotDialog.setHeaderText(getCustomString(R.string.MENU_POOL_TAKE));
							taskSlotDialog.show(getSupportFragmentManager(), "moveDialog");
						} else if(PreferenceManager.getDefaultSharedPreferences(ActTaskPool.this).getInt("TASKPOOL_MODE", 0) == 2){
							doTaskSlotFixNow();
						}
					} else if (id.equals("id:recdata")) {
						doFormDataRecording();
					} else if(id.equals("id:record")){
						projectHandler.showProjectTimeDialog(ActTaskPool.this, true,
								ResourceDataHandler.getInstance().getParkey());
					} else if(id.equals("id:editbok")){
						showTaskActivityReport();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		actionMenu.show(actView);
	}
	
	/**
	 * Opens the report screen in mode 5 for the active slot and the current user. The app receiver
	 * is unregistered before leaving, and request 2 falls to the default case in onActivityResult.
	 */
	public void showTaskActivityReport(){
		Intent report = new Intent(this, ActReport.class);
		Bundle b = new Bundle();
		b.putString("USER", Controller.get().Mosys_GetParkey());
		b.putInt("MODE", 5);
		b.putSerializable("TASKID", taskHandler.getActTaskSlot().getId());
		report.putExtras(b);
		unregisterAppReceiver();
		startActivityForResult(report, 2);
	}
	
	/**
	 * Opens the form instance editor for the given instance id and the active slot. Request 15
	 * marks new data on return when extras come back.
	 */
	public void showForm(UUID formId) {
		Bundle b = new Bundle();
		b.putBoolean("FORMS", true);
		b.putSerializable("NEXTSTATE", formId);
		b.putSerializable("TASKID", taskHandler.getActTaskSlot().getId());
		Intent formInstance = new Intent(this, ActFormInstance.class);
		formInstance.putExtras(b);
		startActivityForResult(formInstance, 15);
	}

	/**
	 * finish removes this screen from the back stack, so back from the overview does not return
	 * here.
	 */
	public void showOverview() {
		Intent overview = new Intent(this, ActOverview.class);
		startActivity(overview);
		finish();
	}
	
	/**
	 * Keeps the slot's validity window and sets its planned time to start now, ending at the time
	 * DateHelpers.addUnitToDate gives for unit 5 and amount 15, with an interval of 15.
	 */
	public void doTaskSlotFixNow(){
		TaskSlot slot = taskHandler.getActTaskSlot();
		Date start = slot.getValidFrom();
		Date end = slot.getValidTo();
		Date now = new Date(Controller.get().clock_getCurrentTimeMillis());
		slot.updateTaskSlotTime(start, end, now, DateHelpers.addUnitToDate(new Date(Controller.get().clock_getCurrentTimeMillis()), 5, 15), 15);
		// The slot is marked fixed with creation type 1 before it is saved. A history entry is
		// written only when TASK_ACTION_SAVE2HISTORY is enabled, which is its default.
		slot.setFix(true);
		slot.setCreationType(1);
		DaoFactory.getInstance().createTaskSlotDao().save(slot);
		if (PreferenceManager.getDefaultSharedPreferences(ActTaskPool.this).getBoolean(
				"TASK_ACTION_SAVE2HISTORY", true)) {
			DaoFactory.getInstance().createEntityHistoryDao().save(
					slot.createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_DATACHANGED));
		}

		((MomentApp) getApplication()).doSync();
		Toast.makeText(this,
				getCustomString(R.string.TERMIN_CHANGEDURATION_DONE),
				Toast.LENGTH_SHORT).show();
		// The change reaches the caller either as the newData result or through the app's
		// showTaskListOnResume flag. onBackPressed then leaves this screen.
		if (calledByTask) {
			newData = true;
		} else {
			((MomentApp) getApplication()).showTaskListOnResume = true;
		}
		onBackPressed();
	}
	
	/**
	 * With no active form for the slot's task description, only a toast is shown. With exactly one
	 * form, the slot's first saved instance is reopened, or a new one is created and saved first.
	 */
	private void doFormDataRecording() {
		List<FormDescription> forms = FormDataHandler.getInstance().getActiveFormDescriptionsForTaskId(this,
						taskHandler.getActTaskSlot().getTask().getTaskDescriptionId());
		if (forms == null || forms.size() == 0) {
			Toast.makeText(this, getCustomString(R.string.TERMIN_NOACTION), Toast.LENGTH_SHORT).show();
			return;
		} else if (forms.size() == 1) {
			// check one form to edit
			FormInstance instance = null;
			final List<FormInstance> instances = DaoFactory.getInstance().createFormInstanceDao()
					.getFormInstancesForSlotId(taskHandler.getActTaskSlot().getId());
			if (instances == null || instances.size() == 0) {
				// The new instance gets a random id, the form's id and the current Controller
				// time. The driver-assignment resource is added when there is one, and the current
				// user's parkey is always set.
				instance = new FormInstance(UUID.randomUUID(), forms.get(0).getId(), 0, true, 
						taskHandler.getActTaskSlot().getId(),
						Controller.get().clock_getCurrentTimeMillis());
				if(((MomentApp) this.getApplication()).getCurrentDriverAssignmentResourceId() != null){
					instance.setV_oid(((MomentApp) this.getApplication()).getCurrentDriverAssignmentResourceId());
				}
				instance.setR_oid(ResourceDataHandler.getInstance().getParkey());
				DaoFactory.getInstance().createFormInstanceDao().save(instance);
			} else {
				instance = instances.get(0);
				// An existing instance that belongs to a different form description is not opened,
				// and a "no edit" toast is shown instead.
				if (!instance.getFd_oid().equals(forms.get(0).getId())) {
					Toast.makeText(this, getCustomString(R.string.OVFORMS_NOEDIT), Toast.LENGTH_SHORT)
							.show();
					return;
				}
			}
			showForm(instance.getId());
			return;
		}
	}

	@Override
	public void actionSync(int dataToSync, int syncMode, Bundle data)
			throws BroadcastException {
		// Only sync type 101 with sync mode 4 is handled. A socket timeout or an EOF in the error
		// text starts a new sync, unless the app reports the network as down.
		if(dataToSync == 101){
			if (syncMode == 4) {
				String error = null;
				if (data != null) {
					error = data.getString("error");
				}
				if (!TextUtils.isEmpty(error)
						&& (error.contains("java.net.SocketTimeoutException") || error
								.contains("java.io.EOFException"))
						&& !((MomentApp) getApplication()).isNetworkDown()) {
					((MomentApp) getApplication()).doSync();
					Log.i("MOSYS",
							"MOSYS SOCKET EXCEPTION FOUND - NEED RESYNC!");
				}
			}
		}
	}

	@Override
	public void newDataForTypeClick(int creationType) {
		// Creation type 4 reopens the file dialog of the last documents action.
		if (creationType == 4) {
			fileHandler.showFileDialog(ActTaskPool.this, 1);
		}
	}

	@Override
	public void back2Home() {
		// Going home goes through onBackPressed, so the newData result is still passed back.
		onBackPressed();
	}
	
	@Override
	public void updateProjectTimeEntry(ProjectTimeEntry projectTimeEntry) {
		// The entry is stamped with this user as team leader and the active slot's id before
		// saving. An "activity updated" history entry is then written without checking the history
		// preference.
		projectTimeEntry.setTeamleader(this);
		projectTimeEntry.setSlot_oid(taskHandler.getActTaskSlot().getId());
		DaoFactory.getInstance().createProjectTimeEntryDao().save(projectTimeEntry);
		DaoFactory.getInstance().createEntityHistoryDao()
			.save(taskHandler.getActTaskSlot().createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_ACTIVITYUPDATED));

		Toast.makeText(this, getCustomString(R.string.OVPROJECT_UPDATED), Toast.LENGTH_SHORT).show();
		((MomentApp) getApplication()).doSync();
	}

	@Override
	public void saveProjectTimeEntry(ProjectTimeEntry projectTimeEntry) {
		// Like updateProjectTimeEntry, but it writes a "recorded" history entry. In booking mode
		// it also re-renders so the menu sees the new entry.
		projectTimeEntry.setTeamleader(this);
		projectTimeEntry.setSlot_oid(taskHandler.getActTaskSlot().getId());
		DaoFactory.getInstance().createProjectTimeEntryDao().save(projectTimeEntry);
		DaoFactory.getInstance().createEntityHistoryDao()
			.save(taskHandler.getActTaskSlot().createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_ACTIVITYRECORDED));
		Toast.makeText(this, getCustomString(R.string.OVPROJECT_RECORDED), Toast.LENGTH_SHORT).show();
		((MomentApp) getApplication()).doSync();
		
		if(poolMode == 1){
			showPoolView();
		}
	}
	
	@Override
	public void deleteProjectTimeEntry(ProjectTimeEntry projectTimeEntry) {
		// The entry is saved rather than removed, and the slot id is not set again. A "deleted"
		// history entry is written, and booking mode re-renders.
		projectTimeEntry.setTeamleader(this);
		DaoFactory.getInstance().createProjectTimeEntryDao().save(projectTimeEntry);
		DaoFactory.getInstance().createEntityHistoryDao()
			.save(taskHandler.getActTaskSlot().createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_ACTIVITYDELETED));
		
		Toast.makeText(this, getCustomString(R.string.OVPROJECT_DELETED), Toast.LENGTH_SHORT).show();
		((MomentApp) getApplication()).doSync();
		
		if(poolMode == 1){
			showPoolView();
		}
	}

	/**
	 * Cancelling a state has no effect on this screen.
	 */
	@Override
	public void cancelStateForProjectTimeEntry(MState state, boolean cancel) {
	}
	
	@Override
	public void onResourcePicked(List<Resource> pickedResources) {
		// Only the first picked resource becomes the customer filter. An empty or null pick
		// changes nothing.
		if(pickedResources != null && pickedResources.size() > 0){
			Toast.makeText(this, getCustomString(R.string.MENU_FILTER_CHANGED), Toast.LENGTH_SHORT).show();
			FilterHandler.getInstance().setFilterCustomer(pickedResources.get(0));
			showPoolView();
		}
	}

	@Override
	public void onTaskSlotMove(TaskSlot slot, long newTime, int intervalTime, String comment) {
		// A non-empty comment replaces the slot's client info, and an empty one leaves it
		// untouched.
		if (comment != null && !comment.equals("")) {
			slot.setClientInfo(comment);
		}
		// For example, a newTime of 09:00 with intervalTime 30 plans 09:00 to 09:30 and makes the
		// slot valid from the start of that day to the end of the day in which 09:30 falls.
		slot.updateTaskSlotTime(new Date(DateHelpers.getDayStartDate(newTime)), 
				new Date(DateHelpers.getDayEndDate(newTime + (intervalTime * 60000))),
				new Date(newTime),
				new Date(newTime + (intervalTime * 60000)), intervalTime);
		DaoFactory.getInstance().createTaskSlotDao().save(slot);
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("TASK_ACTION_SAVE2HISTORY", true)){
			DaoFactory.getInstance().createEntityHistoryDao().save(
					slot.createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_DATACHANGED));
		}
		((MomentApp) getApplication()).doSync();
		Toast.makeText(this, getCustomString(R.string.TERMIN_CHANGEDURATION_DONE),Toast.LENGTH_SHORT).show();
		// The pool is reloaded to show the moved slot, and newData makes back report the change to
		// the caller.
		loadPoolTasks();
		newData = true;
	}
	
	@Override
	public void onTaskSlotNew(Task newTask, long newStart, int newDuration, String newClientInfo) {
		// The validity runs from the start of the start day to the end of the day the planned
		// duration ends in.
		Date validFrom = new Date(DateHelpers.getDayStartDate(newStart));
		Date validTo = new Date(DateHelpers.getDayEndDate(newStart + (newDuration * 60000)));
		// The slot is created only if saving the task returned a positive result. The
		// confirmation, history and reload follow only if the slot save also did.
		if (DaoFactory.getInstance().createTaskDao().save(newTask) > 0) {
			// The new slot is assigned to the current user's parkey and copies the task's cost
			// resource when it has one.
			TaskSlot newSlot = TaskSlot.newSlotFromTask(newTask, ResourceDataHandler.getInstance().getParkey(), validFrom, validTo, null, newDuration);
			if(newTask.getCost_resource_oid() != null){ 
				newSlot.setCost_resource_oid(newTask.getCost_resource_oid());
			}
			if(newClientInfo != null && !newClientInfo.equals("")){
				newSlot.setClientInfo(newClientInfo);
			}
			if (DaoFactory.getInstance().createTaskSlotDao().save(newSlot) > 0) {
				Toast.makeText(this, getCustomString(R.string.TERMIN_COPYDONE),
						Toast.LENGTH_SHORT).show();

				if (PreferenceManager.getDefaultSharedPreferences(this)
						.getBoolean("TASK_ACTION_SAVE2HISTORY", true)) {
					DaoFactory.getInstance().createEntityHistoryDao()
							.save(newSlot.createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_CREATE));
				}

				((MomentApp) getApplication()).doSync();
				// initActivityData reloads according to mode and also re-reads TASKPOOL_MODE.
				initActivityData();
			}
		}
	}
	
	@Override
	public void onNewTaskComment() {
		showPoolView();
	}
	
	@Override
	public void onTaskFinish(TaskSlot slot, int state, String comment) {
		// Client status 2 is set with the chosen state, then applied to the slot's state before it
		// is saved.
		slot.setClientStatus(2, state);
		slot.updateTaskSlotState(slot.getClientStatus(), this);
		DaoFactory.getInstance().createTaskSlotDao().save(slot);
		// Each finish also stores a state-history record with a random id, the Controller time,
		// the new status and the resolution, with all three state flags set.
		TaskSlotStateHistory history = new TaskSlotStateHistory(UUID.randomUUID(),
			slot.getId(), Controller.get().clock_getCurrentTimeMillis(), 
				slot.getClientStatus(), slot.getResolution(), null, 0);
		history.setTaskStateFlags(true, true, true);
		DaoFactory.getInstance().createTaskSlotStateHistoryDao().save(history);
		// A non-empty comment is saved as a confirmed comment on the slot. The author is written
		// as "surname, forename" from the Controller's user data.
		if (comment != null && !comment.equals("")) {
			TaskComment newComment = new TaskComment(UUID.randomUUID(), ResourceDataHandler.getInstance()
							.getParkey(), Controller.get().userData_getUD().get_surename() + ", "
							+ Controller.get().userData_getUD().get_forename(), comment,
							Controller.get().clock_getCurrentTimeMillis(), 0L);
			newComment.setSlot_oid(slot.getId());
			newComment.setConfirmation_date(Controller.get().clock_getCurrentTimeMillis());
			DaoFactory.getInstance().createTaskCommentDao().save(newComment);
		}
		if (PreferenceManager.getDefaultSharedPreferences(ActTaskPool.this).getBoolean(
				"TASK_ACTION_SAVE2HISTORY", true)) {
			DaoFactory.getInstance().createEntityHistoryDao().save(
					slot.createEntityHistoryEntry(EntityHistoryEntry.TASKSLOT_FINISHED));
		}
		((MomentApp) getApplication()).doSync();
		Toast.makeText(this, getCustomString(R.string.TState_Finished), Toast.LENGTH_SHORT).show();
		// Reloads the list so the finished slot's new state is shown.
		initActivityData();
	}

	@Override
	protected String getSettingsGroupName() {
		// Settings group name this screen reports to the base activity.
		return "TASKPOOL";
	}

	/**
	 * Copying a slot has no effect on this screen.
	 */
	@Override
	public void onTaskSlotCopy(TaskSlot copySlot, long newStart,
			int newDuration, String newClientInfo) {
	}

	/**
	 * The project week action has no effect on this screen.
	 */
	@Override
	public void showProjectWeekItemAction(Date dateToCheck) {
	}
}
