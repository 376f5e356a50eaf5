package cydania.g360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.drawerlayout.widget.DrawerLayout;

import cydania.g360.activities.ActConfigPicker;
import cydania.g360.activities.ActLogin;
import cydania.g360.activities.ActOverview;
import cydania.g360.activities.MomentApp;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.module.ButtonModuleView;
import cydania.g360.gui.navigation.NavigationItem;
import cydania.g360.logic.datahandler.ResourceDataHandler;

import dravaria.android.aMobis.dualClient.Controller;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.BackendServer;

/**
 * The program's start as Android runs it, for the tests: the back end stand-in on loopback, the launcher
 * activity with MomentApp from the manifest, the config picker on the stand-in's domain, the Controller
 * bound, then the login through the login screen's views and the dashboard it opens. A rule of the test:
 * the back end starts before each test and stops after it.
 */
public class ProgramStart extends ExternalResource {

	public BackendServer server;
	private File data;
	private ServiceController<Controller> service;
	private ActivityController<ActLogin> login;

	@Override
	protected void before() throws Exception {
		data = Files.createTempDirectory("backend").toFile();
		server = new BackendServer(data, new File("stubs/server/resources"));
		server.start(0);
		BackendServer.trustServerKey(data);
		// Android starts each run as a new process; FileProvider keeps the roots it found (the last
		// test's directories) in a static cache
		Field roots = FileProvider.class.getDeclaredField("sCache");
		roots.setAccessible(true);
		((Map<?, ?>) roots.get(null)).clear();
		// ResourceDataHandler, likewise, the users' states it last built
		ResourceDataHandler.getInstance().resetHandler();
	}

	/** The launcher screen after the config is picked and the Controller is bound. */
	public ActLogin launch() throws Exception {
		MomentApp app = (MomentApp) RuntimeEnvironment.getApplication();
		// a phone's networks have type names, which the Controller reads: a connected Wi-Fi, the mobile
		// network beside it idle
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED);
		ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
		network.clearAllNetworks();
		network.addNetwork(ShadowNetwork.newInstance(1), wifi);
		network.setActiveNetworkInfo(wifi);
		login = Robolectric.buildActivity(ActLogin.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ActLogin.class)).setup();

		// no config yet: the config picker, where the user enters the back end's domain
		Intent pick = shadowOf(login.get()).getNextStartedActivityForResult().intent;
		assertEquals(ActConfigPicker.class.getName(), pick.getComponent().getClassName());
		ActConfigPicker picker = Robolectric.buildActivity(ActConfigPicker.class, pick).setup().get();
		((EditText) picker.findViewById(R.id.etConfigDomain)).setText(server.getDomain());
		tap(picker.findViewById(R.id.btnConfirm));
		waitFor(picker::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		shadowOf(login.get()).receiveResult(pick, Activity.RESULT_OK, null);

		// the recreated login screen binds the Controller, which Android creates on its start
		while (shadowOf(app).peekNextStartedService() == null)
			shadowOf(Looper.getMainLooper()).runOneTask();
		Intent start = shadowOf(app).getNextStartedService();
		service = Robolectric.buildService(Controller.class, start);
		// before the connection that Robolectric has already queued, as Android orders it
		service.get().onCreate();
		service.get().onStartCommand(start, 0, 1);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, Controller.class), service.get().onBind(start));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(app.isServiceBound());
		return login.get();
	}

	/** Types as a user does, once the screen's own start requests (culture strings, settings) are answered. */
	public static void enter(ActLogin screen, String user, String password) throws Exception {
		settle();
		((EditText) screen.findViewById(R.id.etUser)).setText(user);
		((EditText) screen.findViewById(R.id.etPassword)).setText(password);
		tap(screen.findViewById(R.id.loginButton));
	}

	/**
	 * Waits until the requests in flight (AsyncTask's pool) are answered and the main looper is idle, over one poll:
	 * a request handed to a worker that has not started yet counts neither as active nor as a task.
	 */
	public static void settle() throws Exception {
		ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long[] tasks = { -1 };
		waitFor(() -> {
			long seen = tasks[0];
			tasks[0] = requests.getTaskCount();
			return requests.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle() && tasks[0] == seen;
		});
	}

	/**
	 * Waits until the row is on the back end and the sync that took it there has ended: a sync asked for while one
	 * runs is dropped, and a change made then waits for the next one.
	 */
	public void synced(String table, Object oid) throws Exception {
		waitFor(() -> server.row(table, oid.toString()) != null && !Controller.get().Mosys_SyncRunning());
	}

	/** Logs in on the launcher screen; the dashboard that the login opens, created, the launcher screen gone. */
	public ActOverview logIn(String user, String password) throws Exception {
		ActLogin screen = login.get();
		enter(screen, user, password);
		waitFor(screen::isFinishing);
		login.pause().stop().destroy();
		// the login may end on its form data before its first sync has brought the user's data: the user waits for it,
		// and for the requests the login screen still has running
		waitFor(() -> Controller.get().Mosys_getLastSuccessfulSync() > 0 && !Controller.get().Mosys_SyncRunning());
		settle();
		Intent next = shadowOf(screen).getNextStartedActivity();
		while (next != null && !next.getComponent().getClassName().equals(ActOverview.class.getName()))
			next = shadowOf(screen).getNextStartedActivity();
		assertNotNull(next);
		return Robolectric.buildActivity(ActOverview.class, next).setup().get();
	}

	/** The program up to the dashboard, logged in as anna. */
	public ActOverview overview() throws Exception {
		launch();
		return logIn("anna", "anna-pw");
	}

	@Override
	protected void after() {
		// its clock and sync must not outlive the test; screen work still queued is dropped with it
		if (service != null)
			service.get().onDestroy();
		try {
			server.stop();
			FileUtils.deleteDirectory(data);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Runs the main looper while background threads (AsyncTask, the Controller's) work, up to 60 s. The condition is
	 * asked once a poll and judged on that answer: asked again, a condition over two polls (settle) would be judged
	 * on a poll with no looper run between.
	 */
	public static void waitFor(BooleanSupplier done) throws Exception {
		boolean met = done.getAsBoolean();
		for (int i = 0; i < 1200 && !met; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
			met = done.getAsBoolean();
		}
		assertTrue(met);
	}

	/** Every view of the type in the view's tree. */
	public static <T extends View> List<T> findAll(View view, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(view))
			found.add(type.cast(view));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
		return found;
	}

	/** The text view in the view's tree that shows the text. */
	public static View findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** All texts in the view's tree, joined. */
	public static String texts(View view) {
		StringBuilder all = new StringBuilder();
		if (view instanceof TextView)
			all.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all.append(texts(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}

	/** Clicks the menu's entry with that id. */
	public static void clickAction(QuickActionBar menu, String id) {
		clickWithText(menu.getContentView(), menu.getQuickActionById(id).getmTitle());
	}

	/** Clicks the first view showing the text, or its nearest parent that takes clicks, as a finger on it does. */
	public static void clickWithText(View view, CharSequence text) {
		ArrayList<View> found = new ArrayList<>();
		view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		View v = found.get(0);
		while (!v.hasOnClickListeners())
			v = (View) v.getParent();
		tap(v);
	}

	/** Taps the view as a finger does: it fails when the view isn't shown or has no size. */
	public static void tap(View view) {
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(view + " is not shown", view.isShown());
		assertTrue(view + " has no size", view.getWidth() > 0 && view.getHeight() > 0);
		touched(view);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Taps the list's row at the (flat) position as a finger does, once {@link #rowInSight} has found it. */
	public static void tapRow(AdapterView<?> list, int position) {
		View row = rowInSight(list, position);
		touched(list);
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A finger's touch reaches the screen's activity first (Activity.dispatchTouchEvent calls onUserInteraction): the
	 * app's inactivity check counts from it, and in team context closes the dialogs after 15 s without one.
	 */
	private static void touched(View view) {
		Context context = view.getContext();
		while (context instanceof ContextWrapper && !(context instanceof Activity))
			context = ((ContextWrapper) context).getBaseContext();
		if (context instanceof Activity)
			((Activity) context).onUserInteraction();
	}

	/**
	 * The list's row at the (flat) position, the list scrolled to it as it lays it out; it fails when the row isn't
	 * shown with a size inside the list's visible area.
	 */
	public static View rowInSight(AdapterView<?> list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		if (row == null || row.getTop() < 0 || row.getBottom() > list.getHeight()) {
			list.setSelection(position);
			shadowOf(Looper.getMainLooper()).idle();
			row = list.getChildAt(position - list.getFirstVisiblePosition());
		}
		assertNotNull("row " + position + " of " + list + " is not laid out", row);
		assertTrue(row + " is not shown", row.isShown());
		assertTrue(row + " has no size", row.getWidth() > 0 && row.getHeight() > 0);
		assertTrue(row + " is outside " + list, row.getTop() >= 0 && row.getBottom() <= list.getHeight());
		return row;
	}

	/** Taps the dashboard's module button as a finger does. */
	public static void tapModule(ActOverview overview, String id) {
		GridView grid = find(overview.getWindow().getDecorView(), GridView.class);
		for (int i = 0; i < grid.getCount(); i++)
			if (((ButtonModuleView) grid.getItemAtPosition(i)).getId().equals(id)) {
				tapRow(grid, i);
				return;
			}
		throw new AssertionError("no module " + id + " on the dashboard");
	}

	/** Picks the entry with the id in the screen's drawer, which then closes (without the slide, which only drawing runs). */
	public static void pickFromDrawer(Activity screen, String id) {
		DrawerLayout layout = screen.findViewById(R.id.drawer_layout);
		ExpandableListView drawer = screen.findViewById(R.id.drawerListView);
		layout.openDrawer(drawer, false);
		int entry = drawerEntry(screen, id);
		if (entry >= 0)
			tapRow(drawer, entry);
		layout.closeDrawer(drawer, false);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The flat list position of the entry with the id in the screen's drawer; -1 while the drawer offers none. */
	public static int drawerEntry(Activity screen, String id) {
		ExpandableListView drawer = screen.findViewById(R.id.drawerListView);
		ExpandableListAdapter items = drawer.getExpandableListAdapter();
		for (int g = 0; g < items.getGroupCount(); g++)
			for (int c = 0; c < items.getChildrenCount(g); c++)
				if (id.equals(((NavigationItem) items.getChild(g, c)).getId()))
					return drawer.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
		return -1;
	}

	/** The NTRIP service that the GIS screen starts and binds, as Android creates it. */
	public static NtripService bindNtripService(Activity screen) {
		Intent intent = new Intent(screen, NtripService.class);
		NtripService ntrip = Robolectric.buildService(NtripService.class, intent).create().get();
		shadowOf(screen.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), ntrip.onBind(intent));
		return ntrip;
	}

	/** The first view of the type in the view's tree. */
	public static <T extends View> T find(View view, Class<T> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
