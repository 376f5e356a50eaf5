package cydania.g360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import cydania.g360.activities.ActLogin;
import cydania.g360.activities.ActOverview;
import cydania.g360.activities.ActTaskList;
import cydania.g360.activities.ActTaskManager;
import cydania.g360.activities.ActTaskPool;
import cydania.g360.activities.MomentApp;
import cydania.g360.config.MomentConfig;
import cydania.g360.gui.module.ButtonModuleView;
import cydania.g360.logic.datahandler.ModuleViewHandler;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.dualClient.Controller;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start as Android runs it (ProgramStart): the launcher activity with MomentApp from the
 * manifest, the config picker, the Controller bound, the login through the login screen's views, then the
 * dashboard and one module's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Rule
	public final ProgramStart program = new ProgramStart();

	@Test
	public void startsPicksTheConfigLogsInAndOpensAModule() throws Exception {
		ActLogin screen = program.launch();
		// the Controller's config ran through: the device logged on at the back end
		ProgramStart.waitFor(() -> program.server.hasDevice(Controller.get().device_GetGuid()));
		// the login screen names the server it was configured for
		assertEquals("https://" + program.server.getDomain(), ((TextView) screen.findViewById(R.id.configPicker)).getText().toString());

		// a wrong password is refused and the login screen says so
		TextView info = screen.findViewById(R.id.tvWait);
		ProgramStart.enter(screen, "anna", "wrong");
		ProgramStart.waitFor(() -> info.getText().toString().equals(screen.getCustomString(R.string.T_LoginFailed)));
		assertFalse(screen.isFinishing());

		// the right one logs in, syncs and opens the dashboard
		ActOverview overview = program.logIn("anna", "anna-pw");
		assertTrue(Controller.get().login_IsAuthenticated());
		assertTrue(Controller.get().getMosysDB().HasData());
		assertFalse(overview.isFinishing());
		// the sync that sends the login info runs the login screen's settings, state models and forms
		// again when it ends; that opens no second dashboard
		ProgramStart.waitFor(() -> ((MomentApp) overview.getApplication()).isLoginInfoWritten() && !Controller.get().Mosys_SyncRunning());
		ProgramStart.settle();
		for (Intent next = shadowOf(screen).getNextStartedActivity(); next != null; next = shadowOf(screen).getNextStartedActivity())
			assertNotEquals(ActOverview.class.getName(), next.getComponent().getClassName());

		// at the default size the dashboard shows its modules from the first, Time recording, a tap opens one
		GridView grid = ProgramStart.find(overview.getWindow().getDecorView(), GridView.class);
		assertEquals(ModuleViewHandler.MODULE_TIME, ((ButtonModuleView) grid.getItemAtPosition(0)).getId());
		ProgramStart.rowInSight(grid, 0);
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TASKPOOL);
		Intent pool = shadowOf(overview).getNextStartedActivity();
		assertEquals(ActTaskPool.class.getName(), pool.getComponent().getClassName());
		assertEquals(ActTaskPool.MODE_POOL, pool.getIntExtra("MODE", -1));
		// the task module opens the task list only when the settings give tasks an overview
		PreferenceHelper.saveBoolean(overview, MomentConfig.KEY_TASK_HASOVERVIEW, false);
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TASKS);
		assertEquals(ActTaskManager.class.getName(), shadowOf(overview).getNextStartedActivity().getComponent().getClassName());
		PreferenceHelper.saveBoolean(overview, MomentConfig.KEY_TASK_HASOVERVIEW, true);
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TASKS);
		assertEquals(ActTaskList.class.getName(), shadowOf(overview).getNextStartedActivity().getComponent().getClassName());
	}
}
