/*
 * Builds and holds the single home-screen list of module buttons and refreshes their running
 * timers. initAdapter creates the list adapter and attaches it to a list or grid, and initModules
 * then fills it from the module settings and a comma-separated order string before sorting it.
 * Buttons that show an elapsed time are registered in a shared list that is guarded by this
 * object's lock. While started, a java.util.Timer task rewrites each registered button's timer
 * text off the UI thread and then posts an adapter refresh to the activity's UI thread.
 * initAdapter must run before initModules or startTimer, because both use the adapter it creates.
 */
package cydania.g360.logic.datahandler;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import cydania.g360.R;
import cydania.g360.activities.ActMoment;
import cydania.g360.activities.MomentApp;
import cydania.g360.data.ModuleInitializer;
import cydania.g360.db.daos.AbstractDao;
import cydania.g360.gui.controls.QuickAction;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.module.ButtonModuleView;
import cydania.g360.listAdapters.ModuleListAdapter;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.ParserHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.ArrayList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Class responsible for displaying all {@link ButtonModuleView} and to handle their timer tasks
 * 
 */
public class ModuleViewHandler {

	/**
	 * Replaced by each initAdapter call. It stays null until the first such call, so getModuleById
	 * and updateAdapter check for null first.
	 */
	private ModuleListAdapter moduleListAdapter;

	/**
	 * Created lazily by getInstance. The check in getInstance has no lock.
	 */
	private static ModuleViewHandler instance;

	/**
	 * Module identifiers 1 to 16. They are matched against the numbers in the order string to find
	 * each button's position.
	 */
	public static final int IDENT_TIME = 1;

	public static final int IDENT_T4T = 2;

	public static final int IDENT_DRIVING = 3;

	public static final int IDENT_TASKS = 4;

	public static final int IDENT_TOURS = 5;

	public static final int IDENT_PJTIME = 6;

	public static final int IDENT_POOL = 7;

	public static final int IDENT_PLACE = 8;

	public static final int IDENT_LINK = 9;

	public static final int IDENT_FORM = 10;

	public static final int IDENT_CHAT = 11;

	public static final int IDENT_MAPS = 12;

	public static final int IDENT_INSPECTOR = 13;

	public static final int IDENT_DOCS = 14;

	public static final int IDENT_COLLECTOR = 15;

	public static final int IDENT_CLOUD = 16;

	/**
	 * Lists every identifier in ascending order, so under this order identifier n gets priority
	 * n-1.
	 */
	public static final String DEFAULT_SORTING = "1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16";

	private Timer moduleTimer;

	/**
	 * Buttons whose timer text is refreshed on each tick. It is null until the first registration.
	 * All access goes through methods synchronized on this object, and the timer task does the
	 * same.
	 */
	private ArrayList<ButtonModuleView> timer;

	/**
	 * Button ids given to ButtonModuleView. getModuleById compares against these strings.
	 */
	public static final String MODULE_TIME4TEAMS = "MOD:T4T";

	public static final String MODULE_DRIVING = "MOD:DRIVE";

	public static final String MODULE_TASKS = "MOD:TASKS";

	public static final String MODULE_TASKPOOL = "MOD:TPOOL";

	public static final String MODULE_PLACES = "MOD:PLACE";

	public static final String MODULE_FORMS = "MOD:FORMS";

	public static final String MODULE_PROJECTTIME = "MOD:PJTIME";

	public static final String MODULE_TOUR = "MOD:TOUR";

	public static final String MODULE_TIME = "MOD:TIME";

	public static final String MODULE_CHAT = "MOD:CHAT";

	public static final String MODULE_FORM4TEAMS = "MOD:F4T";

	public static final String MODULE_RESOURCETRACKING = "MOD:TRACK";

	public static final String MODULE_MAPS = "MOD:MAP";

	public static final String MODULE_DOCS = "MOD:DOCS";

	public static final String MODULE_CLOUDSTORAGE = "MOD:CLOUDSTORAGE";

	public static final String MODULE_GEO_INSPECTOR = "MOD:INSPECTOR";

	public static final String MODULE_GEO_COLLECTOR = "MOD:COLLECTOR";

	/**
	 * 3 * 1000 = 3000 ms. This is the default tick interval despite the name.
	 */
	public static final int MIN = 3 * 1000;
	public static final int SEC = 1000;
	private int timerInterval = MIN;

	/**
	 * The timer thread is created here, but nothing is scheduled until startTimer is called.
	 */
	private ModuleViewHandler() {
		moduleTimer = new Timer("ModuleTimer");
	};

	/**
	 * Returns the shared handler and creates it on first use. The field is read and written
	 * without a lock.
	 */
	public static ModuleViewHandler getInstance() {
		if (instance == null) {
			instance = new ModuleViewHandler();
		}
		return instance;
	}

	/**
	 * Becomes true once getInstance has been called at least once. It never creates the instance
	 * itself.
	 */
	public static boolean isInitialized() {
		if (instance != null) {
			return true;
		}
		return false;
	}

	/**
	 * Method to get the String Name of module with given key (non custommized)
	 * 
	 * @param key {@link String} key of the Module. E.g MODULE_POOL_ACTIVE
	 * @return {@link String} Name of module in current language
	 */
	public static String getModuleNameForKey(Context context, String key) {
		// Maps a settings key to its display name. Both time-recording keys share one label. A
		// null key throws NullPointerException from the String switch.
		switch (key) {
			case "MODULE_TIMERECORDING_ACTIVE":
			case "MODULE_TIME4TEAMS_ACTIVE":
				return ActMoment.getCustomString(context, R.string.OVTIME_TIMERECORDING);
			case "MODULE_RESOURCETRACKING":
				return ActMoment.getCustomString(context, R.string.OVLINK);
			case "MODULE_FORMS_ACTIVE":
				return ActMoment.getCustomString(context, R.string.OVFORMS);
			case "MODULE_TOUR_ACTIVE":
				return ActMoment.getCustomString(context, R.string.OV_TOUR);
			case "MODULE_POOL_ACTIVE":
				return ActMoment.getCustomString(context, R.string.MENU_POOL);
			case "MODULE_PROJECTTIME_ACTIVE":
				return ActMoment.getCustomString(context, R.string.OVPROJECT);
			case "MODULE_MAPS":
				return ActMoment.getCustomString(context, R.string.Menu_Map);
			case "MODULE_DRIVING_ACTIVE":
				return ActMoment.getCustomString(context, R.string.OVDRIVER_VEHICLE);
			case "MODULE_PLACES":
				return ActMoment.getCustomString(context, R.string.MAP_PLACES);
			case "MODULE_TASK_ACTIVE":
				return ActMoment.getCustomString(context, R.string.Menu_TaskSimple);
			case "MODULE_CHAT_ACTIVE":
				return ActMoment.getCustomString(context, R.string.CHAT);
			case "MODULE_CYDANIA":
				return ActMoment.getCustomString(context, R.string.CYDANIA);
			case "MODULE_EXTERNAL_STORAGE":
				return ActMoment.getCustomString(context, R.string.MODULE_EXTERNAL_STORAGE);
			case "MODULE_DOCUMENTS":
				return ActMoment.getCustomString(context, R.string.DOCUMENTS);
			default:
				break;
		}
		// Any key not listed above falls through to this fixed, untranslated label.
		return "Module";
	}

	/**
	 * Linear search over the adapter's items, comparing by id string. Returns null when no adapter
	 * exists yet or when no item matches.
	 */
	public ButtonModuleView getModuleById(String id) {
		if (moduleListAdapter != null) {
			for (ButtonModuleView buttonView : moduleListAdapter.getItems()) {
				if (buttonView.getId().equals(id)) {
					return buttonView;
				}
			}
		}
		return null;
	}

	public ModuleListAdapter getModuleListAdapter() {
		return moduleListAdapter;
	}

	/**
	 * Always builds a fresh adapter, dropping any earlier one and its items. Only a ListView or
	 * GridView gets the adapter attached. For null or any other view type, the adapter is stored
	 * but shown nowhere.
	 */
	public void initAdapter(ActMoment activity, View view) {
		moduleListAdapter = new ModuleListAdapter(activity);
		if (view != null) {
			if (view instanceof ListView) {
				((ListView) view).setAdapter(moduleListAdapter);
			}
			if (view instanceof GridView) {
				((GridView) view).setAdapter(moduleListAdapter);

			}
		}
	}

	/**
	 * Add all active Modules in activated Order to adapter
	 * 
	 * @param modules
	 * @param order
	 */
	public void initModules(Map<String, ModuleInitializer> modules, String order, boolean hideModulesIcons,
			Context context) {
		// Existing buttons are cleared first, so repeated calls rebuild the list instead of
		// appending to it.
		moduleListAdapter.clear();
		moduleListAdapter.setHideIcons(hideModulesIcons);
		// parse the comma separated module order
		String[] orderArray = order.split(",");
		// Each order entry is parsed with 0 passed as the fallback value. Because 0 matches no
		// identifier, such entries place nothing.
		int[] orderInt = new int[orderArray.length];
		for (int i = 0; i < orderArray.length; i++) {
			orderInt[i] = ParserHelper.parseInt(orderArray[i], 0);
		}

		ModuleInitializer initzer;

		// Each block below calls isActive on the map value directly, so every key read here must
		// be present in the map.
		initzer = modules.get("MODULE_TIMERECORDING_ACTIVE");
		// Both time modules are also skipped when shouldHide is true. No other module checks this
		// flag.
		if (initzer.isActive() && !initzer.shouldHide()) {
			ButtonModuleView bmv = new ButtonModuleView(MODULE_TIME, R.drawable.ic_timetable_blue_48dp,
					initzer.getName(), IDENT_TIME);
			bmv.setPriority(getIndexForModule(orderInt, bmv));
			moduleListAdapter.addButtonModule(bmv);
		}

		initzer = modules.get("MODULE_TIME4TEAMS_ACTIVE");
		if (initzer.isActive() && !initzer.shouldHide()) {
			ButtonModuleView bmv = new ButtonModuleView(MODULE_TIME4TEAMS, R.drawable.ic_timetable_blue_48dp,
					initzer.getName(), IDENT_T4T);
			bmv.setPriority(getIndexForModule(orderInt, bmv));
			moduleListAdapter.addButtonModule(bmv);
		}

		initzer = modules.get("MODULE_DRIVING_ACTIVE");
		// The driving button appears only if the DriverAssignment table exists in the database as
		// well as the module being active.
		if (initzer.isActive() && AbstractDao.checkTableExists("DriverAssignment")) {
			ButtonModuleView bmv = new ButtonModuleView(MODULE_DRIVING, R.drawable.ic_truck_blue_48dp,
					initzer.getName(), IDENT_DRIVING);
			bmv.setPriority(getIndexForModule(orderInt, bmv));
			moduleListAdapter.addButtonModule(bmv);
		}

		initzer = modules.get("MODULE_TASK_ACTIVE");
		if (initzer.isActive()) {
			ButtonModuleView bmv = new ButtonModuleView(MODULE_TASKS, R.drawable.ic_clipboard_text_blue_48dp,
					initzer.getName(), IDENT_TASKS);
			bmv.setPriority(getIndexForModule(orderInt, bmv));
			moduleListAdapter.addButtonModule(bmv);
		}

		initzer = modules.get("MODULE_TOUR_ACTIVE");
		if (initzer.isActive()) {
			ButtonModuleView bmv = new ButtonModuleView(MODULE_TOUR, R.drawable.ic_clipboard_text_blue_48dp,
					initzer.getName(), IDENT_TOURS);
			bmv.setPriority(getIndexForModule(orderInt, bmv));
			moduleListAdapter.addButtonModule(bmv);
		}

		initzer = modules.get("MODULE_PROJECTTIME_ACTIVE");
		// The project time button likewise requires the Project table to exist.
		if (initzer.isActive() && AbstractDao.checkTableExists("Project")) {
			ButtonModuleView bmv = new ButtonModuleView(MODULE_PROJECTTIME, R.drawable.ic_timetable_blue_48dp,
					initzer.getName(), IDENT_PJTIME);
			bmv.setPriority(getIndexForModule(orderInt, bmv));
			moduleListAdapter.addButtonModule(bmv);
		}

		initzer = modules.get("MODULE_POOL_ACTIVE");
		if (initzer.isActive()) {
			ButtonModuleView bmv = new ButtonModuleView(MODULE_TASKPOOL, R.drawable.ic_calendar_plus_blue_48dp,
					initzer.getName(), IDENT_POOL);
			bmv.setPriority(getIndexForModule(orderInt, bmv));
			moduleListAdapter.addButtonModule(bmv);
		}

		initzer = modules.get("MODULE_PLACES");
		if (initzer.isActive()) {
			ButtonModuleView bmv = new ButtonModuleView(MODULE_PLACES, R.drawable.ic_home_blue_48dp, initzer.getName(),
					IDENT_PLACE);
			bmv.setPriority(getIndexForModule(orderInt, bmv));
			moduleListAdapter.addButtonModule(bmv);
		}

		initzer = modules.get("MODULE_RESOURCETRACKING");
		if (initzer.isActive()) {
			ButtonModuleView bmv = new ButtonModuleView(MODULE_RESOURCETRACKING, R.drawable.ic_link_variant_blue_48dp,
					initzer.getName(), IDENT_LINK);
			bmv.setPriority(getIndexForModule(orderInt, bmv));
			moduleListAdapter.addButtonModule(bmv);
		}

		initzer = modules.get("MODULE_FORMS_ACTIVE");
		if (initzer.isActive()) {
			ButtonModuleView bmv = new ButtonModuleView(MODULE_FORMS, R.drawable.ic_file_document_blue_48dp,
					initzer.getName(), IDENT_FORM);
			bmv.setPriority(getIndexForModule(orderInt, bmv));
			moduleListAdapter.addButtonModule(bmv);
		}

		initzer = modules.get("MODULE_CHAT_ACTIVE");
		if (initzer.isActive()) {
			ButtonModuleView bmv = new ButtonModuleView(MODULE_CHAT, R.drawable.ic_forum_blue_48dp, initzer.getName(),
					IDENT_CHAT);
			bmv.setPriority(getIndexForModule(orderInt, bmv));
			moduleListAdapter.addButtonModule(bmv);
		}

		initzer = modules.get("MODULE_MAPS");
		if (initzer.isActive()) {
			ButtonModuleView bmv = new ButtonModuleView(MODULE_MAPS, R.drawable.ic_map_blue_48dp, initzer.getName(),
					IDENT_MAPS);
			bmv.setPriority(getIndexForModule(orderInt, bmv));
			moduleListAdapter.addButtonModule(bmv);
		}

		initzer = modules.get("MODULE_DOCUMENTS");
		if (initzer.isActive()) {
			ButtonModuleView bmv = new ButtonModuleView(MODULE_DOCS, R.drawable.ic_folder_multiple_blue_48dp,
					initzer.getName(), IDENT_DOCS);
			bmv.setPriority(getIndexForModule(orderInt, bmv));
			moduleListAdapter.addButtonModule(bmv);
		}

		initzer = modules.get("MODULE_EXTERNAL_STORAGE");
		if (initzer.isActive()) {
			ButtonModuleView bmv = new ButtonModuleView(MODULE_CLOUDSTORAGE, R.drawable.ic_folder_multiple_blue_48dp,
					initzer.getName(), IDENT_CLOUD);
			bmv.setPriority(getIndexForModule(orderInt, bmv));
			moduleListAdapter.addButtonModule(bmv);
		}

		// This one setting can yield two buttons: an optional inspector and an always-present
		// collector. Both use localized fixed labels instead of initzer.getName().
		initzer = modules.get("MODULE_CYDANIA");
		if (initzer.isActive()) {

			// The inspector button is added only when the GEO_INSPECTION_TASK_ENABLED setting is
			// on.
			if (MomentApp.getBooleanSetting("GEO_INSPECTION_TASK_ENABLED", context)) {
				ButtonModuleView bmv = new ButtonModuleView(MODULE_GEO_INSPECTOR,
						R.drawable.ic_map_marker_radius_blue_48dp,
						ActMoment.getCustomString(context, R.string.CYDANIA_INSPECTOR),
						IDENT_INSPECTOR);
				bmv.setPriority(getIndexForModule(orderInt, bmv));
				moduleListAdapter.addButtonModule(bmv);
			}

			// Read-only only when creating and editing objects are both disallowed. For example,
			// with new objects off and edit on, readonly is false, so the plus-marker icon and the
			// collector label are used.
			boolean readonly = !MomentApp.getBooleanSetting("GEO_ALLOW_NEW_OBJECTS", context) && !MomentApp
					.getBooleanSetting("GEO_ALLOW_EDIT_OBJECTS", context);

			ButtonModuleView bmv = new ButtonModuleView(MODULE_GEO_COLLECTOR,
					readonly ? R.drawable.ic_map_blue_48dp : R.drawable.ic_map_marker_blue_plus_48dp,
					ActMoment.getCustomString(context, readonly ? R.string.CYDANIA_VIEWER :
							R.string.CYDANIA_COLLECTOR), IDENT_COLLECTOR);
			bmv.setPriority(getIndexForModule(orderInt, bmv));
			moduleListAdapter.addButtonModule(bmv);
		}

		//sort adapter
		moduleListAdapter.sortList();

	}

	/**
	 * Notify the adapter that the module views have changed
	 */
	public synchronized void updateAdapter() {
		// Safe to call before initAdapter. Without an adapter it does nothing.
		if (moduleListAdapter != null) {
			moduleListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Returns the position of the button's identifier in the parsed order, or the identifier
	 * itself if it is absent. Example: order "3,1,2" and ident 1 gives 1. With ident 9 and that
	 * same order, the result is 9, which places it after the listed modules.
	 */
	private int getIndexForModule(int[] order, ButtonModuleView bmv) {
		int index = bmv.getIdent();
		for (int i = 0; i < order.length; i++) {
			if (order[i] == bmv.getIdent()) {
				index = i;
				break;
			} else {
				index = bmv.getIdent();
			}
		}
		return index;
	}

	/**
	 * Set a time at which the timer tasks are executed
	 * 
	 * @param millis value in millis
	 */
	public void setTimerInterval(int millis) {
		// Read only when startTimer schedules the task. A change takes effect at the next
		// startTimer, not on a task that is already running.
		this.timerInterval = millis;
	}
	
	/**
	 * Method to register a {@link ButtonModuleView} with a {@link Timer}. <br>
	 * This method must be called if the modules view should be updated periodically 
	 * 
	 * @param bmv
	 */
	public synchronized void registerTimerForModule(ButtonModuleView bmv) {
		// The list is created lazily on first registration.
		if (timer == null) {
			timer = new ArrayList<ButtonModuleView>();
		}
		// Duplicates are not prevented. A button added twice is updated twice per tick, and one
		// removeTimerForModule call removes only one copy.
		timer.add(bmv);
	}
	
	/**
	 * Remove the {@link ButtonModuleView} from the Timer
	 * @param bmv
	 */
	public synchronized void removeTimerForModule(ButtonModuleView bmv) {
		if (timer != null) {
			timer.remove(bmv);
		}
	}
	
	public synchronized boolean isModulRegistered(ButtonModuleView bmv) {
		if (timer != null) {
			return timer.contains(bmv);
		}
		return false;
	}

	/**
	 * Method to start all registered Timers <br>
	 * This call will update all registered {@link ButtonModuleView} periodically (every 3 seconds by default)
	 * with the elapsed time of their timer
	 * 
	 * Tasks are updated in {@link ModuleTimerTask}
	 */
	public void startTimer() {
		// Runs the first tick immediately and then repeats with a fixed delay of timerInterval.
		// Each call schedules another task on the same Timer, so calling this twice without
		// stopTimer doubles the updates.
		moduleTimer.schedule(new ModuleTimerTask(), 0, timerInterval);

	}

	/**
	 * Method to stop the Timer.
	 */
	public void stopTimer() {
		try {
			if (moduleTimer != null) {
				// A cancelled java.util.Timer cannot schedule again. A fresh one is created so
				// that a later startTimer works.
				moduleTimer.cancel();
				moduleTimer = new Timer("ModuleTimer");
			}
		} catch (Exception x) {
			x.printStackTrace();
		}
	}

	/**
	 * Method to initialize the TextInfo Icon for the {@link ButtonModuleView}.<br>
	 * If a String exists it shhould be the case the module has a {@link QuickAction} to display.
	 * 
	 * @param bmv
	 * @param context
	 */
	public void initTextInfoForModule(final ButtonModuleView bmv, final Context context) {
		//Information text on the module name
		if (!TextUtils.isEmpty(bmv.getModulInfoText())) {
			// The listener is set only when info text exists. onClick reads the text again, so
			// later changes to it appear in the popup.
			bmv.setTextInfoClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View clickedView) {
					QuickActionBar qab = new QuickActionBar(context);
					qab.setViewMode(1);
					// The popup holds a single non-clickable info entry containing the module's
					// info text.
					QuickAction qa = new QuickAction("1", bmv.getModulInfoText());
					qa.setInfoStyle(true);
					qa.setClickable(false);
					qab.addQuickAction(qa);
					qab.show(clickedView);
				}
			});
		}
	}
	
	/**
	 * Local Class to run timer tasks
	 * 
	 */
	private class ModuleTimerTask extends TimerTask {

		@Override
		public void run() {
			// Runs on the Timer's own thread, not the UI thread.
			Log.i("MODULEVIEWHANDLER", "Updating registered Timers");
			ArrayList<ButtonModuleView> registered;
			synchronized (ModuleViewHandler.this) {
				// Works on a copy taken under the lock, so registrations or removals during the
				// loop cannot disturb the iteration.
				registered = timer != null ? new ArrayList<ButtonModuleView>(timer) : null;
			}
			if (registered != null && !registered.isEmpty()) {

				// update each timer
				for (ButtonModuleView bmv : registered) {
					// Elapsed time is the controller clock's current millis minus the timer start,
					// formatted with that timer's mode and labels.
					long timerValue = Controller.get().clock_getCurrentTimeMillis() - bmv.getTimer().getStart();
					// Values 1 to 3 pick the header line to write. Any other value leaves the
					// button's text unchanged.
					if (bmv.getLineForTimer() == 1) {
						bmv.getHeaderFirstLine()
								.setText02(DateHelpers.getDurationStringFromMillis(timerValue, bmv.getTimer().getMode(),
										bmv.getTimer().getTimeLabels()));
					}
					else if (bmv.getLineForTimer() == 2) {
						bmv.getHeaderSecondLine()
								.setText02(DateHelpers.getDurationStringFromMillis(timerValue, bmv.getTimer().getMode(),
										bmv.getTimer().getTimeLabels()));
					}
					else if (bmv.getLineForTimer() == 3) {
						bmv.getHeaderThirdLine()
								.setText02(DateHelpers.getDurationStringFromMillis(timerValue, bmv.getTimer().getMode(),
										bmv.getTimer().getTimeLabels()));
					}
				}

				((ActMoment) getModuleListAdapter().getContext()).runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// invoke the adapters update
						updateAdapter();

					}
				});

			}

		}

	}

}
