package cydania.g360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import cydania.g360.activities.ActConfigPicker;
import cydania.g360.activities.ActLogin;
import cydania.g360.activities.ActOverview;
import cydania.g360.activities.ActTaskList;
import cydania.g360.activities.ActTaskManager;
import cydania.g360.activities.ActTaskPool;
import cydania.g360.activities.MomentApp;
import cydania.g360.config.MomentConfig;
import cydania.g360.logic.datahandler.ModuleViewHandler;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Comparator;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import stubs.server.BackendServer;

/**
 * The program's start as Android runs it: the launcher activity with MomentApp from the manifest,
 * the config picker on the back end stand-in's domain, the Controller bound, the login through the
 * login screen's views, then the dashboard and one module's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	private File data;
	private BackendServer server;
	private ServiceController<Controller> service;

	@Before
	public void startServer() throws Exception {
		data = Files.createTempDirectory("backend").toFile();
		server = new BackendServer(data, new File("stubs/server/resources"));
		server.start(0);
		BackendServer.trustServerKey(data);
	}

	@After
	public void stop() throws Exception {
		// its clock and sync must not outlive the test; screen work still queued is dropped with it
		if (service != null)
			service.get().onDestroy();
		server.stop();
		try (Stream<Path> files = Files.walk(data.toPath())) {
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	@Test
	public void startsPicksTheConfigLogsInAndOpensAModule() throws Exception {
		MomentApp app = (MomentApp) RuntimeEnvironment.getApplication();
		ActivityController<ActLogin> login = Robolectric.buildActivity(ActLogin.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ActLogin.class)).setup();

		// no config yet: the config picker, where the user enters the back end's domain
		Intent pick = shadowOf(login.get()).getNextStartedActivityForResult().intent;
		assertEquals(ActConfigPicker.class.getName(), pick.getComponent().getClassName());
		ActConfigPicker picker = Robolectric.buildActivity(ActConfigPicker.class, pick).setup().get();
		((EditText) picker.findViewById(R.id.etConfigDomain)).setText(server.getDomain());
		picker.findViewById(R.id.btnConfirm).performClick();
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
		ActLogin screen = login.get();

		// a wrong password is refused and the login screen says so
		TextView info = screen.findViewById(R.id.tvWait);
		enter(screen, "anna", "wrong");
		waitFor(() -> info.getText().toString().equals(screen.getCustomString(R.string.T_LoginFailed)));
		assertFalse(screen.isFinishing());

		// the right one logs in, syncs and opens the dashboard
		enter(screen, "anna", "anna-pw");
		waitFor(screen::isFinishing);
		Intent next = shadowOf(screen).getNextStartedActivity();
		while (next != null && !next.getComponent().getClassName().equals(ActOverview.class.getName()))
			next = shadowOf(screen).getNextStartedActivity();
		assertNotNull(next);
		assertTrue(Controller.get().login_IsAuthenticated());
		assertTrue(Controller.get().getMosysDB().HasData());

		// a module button opens its screen
		ActOverview overview = Robolectric.buildActivity(ActOverview.class, next).setup().get();
		assertFalse(overview.isFinishing());
		GridView grid = findGrid(overview.getWindow().getDecorView());
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (ModuleViewHandler.getInstance().getModuleListAdapter().getItem(i).getId().equals(ModuleViewHandler.MODULE_TASKPOOL))
				grid.performItemClick(null, i, i);
		}
		Intent pool = shadowOf(overview).getNextStartedActivity();
		assertEquals(ActTaskPool.class.getName(), pool.getComponent().getClassName());
		assertEquals(ActTaskPool.MODE_POOL, pool.getIntExtra("MODE", -1));
		// the task module opens the task list only when the settings give tasks an overview
		PreferenceHelper.saveBoolean(overview, MomentConfig.KEY_TASK_HASOVERVIEW, false);
		overview.openModule(ModuleViewHandler.MODULE_TASKS);
		assertEquals(ActTaskManager.class.getName(), shadowOf(overview).getNextStartedActivity().getComponent().getClassName());
		PreferenceHelper.saveBoolean(overview, MomentConfig.KEY_TASK_HASOVERVIEW, true);
		overview.openModule(ModuleViewHandler.MODULE_TASKS);
		assertEquals(ActTaskList.class.getName(), shadowOf(overview).getNextStartedActivity().getComponent().getClassName());
	}

	/** Types as a user does, once the screen's own start requests (culture strings, settings) are answered. */
	private static void enter(ActLogin screen, String user, String password) throws Exception {
		ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(() -> requests.getActiveCount() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
		((EditText) screen.findViewById(R.id.etUser)).setText(user);
		((EditText) screen.findViewById(R.id.etPassword)).setText(password);
		screen.findViewById(R.id.loginButton).performClick();
	}

	/** Runs the main looper while background threads (AsyncTask, the Controller's) work, up to 60 s. */
	private static void waitFor(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 1200 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	private static GridView findGrid(View view) {
		if (view instanceof GridView)
			return (GridView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				GridView found = findGrid(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}
}
