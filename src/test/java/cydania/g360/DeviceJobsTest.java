/*
 * Each test runs against a fresh program start from the ProgramStart rule and its test back end,
 * program.server, which records the requests it receives under their method names; the checks wait
 * on those records with ProgramStart.waitFor. Controller's timers, random source and callbacks are
 * private or run on their own schedule, so the tests reach them by reflection and run or replace
 * them directly. Screens are built with Robolectric from the intents the program started, and the
 * main looper is idled by hand wherever a step depends on posted work.
 */
package cydania.g360;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import cydania.g360.activities.ActForms;
import cydania.g360.activities.ActOverview;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.gui.dialog.MomentStatusDialog;
import cydania.g360.logic.datahandler.ModuleViewHandler;
import cydania.g360.terminal.TerminalFragment;
import cydania.g360.terminal.adapters.terminal.TerminalAdapter;

import dravaria.android.aMobis.broadcast.BroadcastActions;
import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.dualClient.DeviceCommandsTimer;
import dravaria.android.aMobis.dualClient.FileStatsTimer;
import dravaria.android.aMobis.dualClient.RefreshTokenAlarmReceiver;
import dravaria.android.aMobis.dualClient.StatusInformationTimer;
import dravaria.android.aMobis.util.kXML.kXMLElement;
import dravaria.android.pushClient.protokol.LoginConfirmation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * Device management: from the program's start the background service (Controller) logs the
 * device on, reports its status and files on its timers, runs a device command that the back end queued
 * and confirms it, uploads its application log, refreshes the session token when its alarm fires and
 * answers the push server's automatic messages; the screens receive its LOGOUT_LOCAL and TIME broadcasts.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

	/**
	 * A new rule instance per test, so no Controller state, server record or file carries over
	 * between tests.
	 */
	@Rule
	public final ProgramStart program = new ProgramStart();

	@Test
	public void managesTheDeviceInTheBackground() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ActOverview overview = program.overview();
		Controller controller = Controller.get();
		// The device GUID has to be known to the server first, because the command file below is
		// addressed to it and the reports are only sent after the device is logged on.
		ProgramStart.waitFor(() -> program.server.hasDevice(controller.device_GetGuid()));
		// The Controller has to have registered at least one receiver for connectivity changes by
		// the time the dashboard is up.
		assertFalse(shadowOf((Application) app).getReceiversForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)).isEmpty());
		// the log of the login's start, uploaded as the config's Log section sets it
		ProgramStart.waitFor(() -> !program.server.reports("DeviceSubmitApplicationLogXML").isEmpty());
		// Index 0 is the earliest upload the server recorded, so this passes only if that very
		// first upload already holds the failed local login line.
		assertTrue(program.server.reports("DeviceSubmitApplicationLogXML").get(0).contains("Local Login attempt for User: anna FAILED!"));

		// an administrator queues a command that deletes a file on this device
		File old = new File(app.getFilesDir(), "old.txt");
		Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		// The file is written after the device is known so the device attribute can carry its
		// GUID; the Id 7 is what the confirmation is expected to echo back.
		Files.write(new File(program.server.getDataDir(), "DeviceCommands.xml").toPath(), ("<DeviceCommands><DeviceCommand device=\""
				+ controller.device_GetGuid() + "\"><Id>7</Id><Type>DELETE_FILE</Type><Params><Param>" + old.getAbsolutePath()
				+ "</Param></Params></DeviceCommand></DeviceCommands>").getBytes(StandardCharsets.UTF_8));

		// the timers that the config's Device section sets up, each at its first turn
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
		// Idling six minutes of looper time lets the Controller create its timers; each task is
		// then constructed and run at once on the test thread, instead of waiting for the timer's
		// own period, so all three reports go out in this test.
		StatusInformationTimer status = ReflectionHelpers.getField(controller, "_statusInfoTimer");
		status.new StatusInformationTimerTask().run();
		FileStatsTimer files = ReflectionHelpers.getField(controller, "_fileStatsTimer");
		files.new FileStatsTimerTask().run();
		DeviceCommandsTimer commands = ReflectionHelpers.getField(controller, "_deviceCommandsTimer");
		commands.new DeviceCommandsTimerTask().run();
		// The three reports can arrive in any order, so a single wait covers all of them.
		ProgramStart.waitFor(() -> !program.server.reports("StatusInformation").isEmpty() && !program.server.reports("FileStats").isEmpty()
				&& !program.server.reports("DeviceCommandsConfirmation").isEmpty());
		// The confirmation must pair the queued Id with a successful result, and the file must
		// really be gone from the device.
		assertTrue(program.server.reports("DeviceCommandsConfirmation").get(0).contains("<Id>7</Id><Result><Success>true</Success>"));
		assertFalse(old.exists());

		// the token's refresh alarm
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Only alarms whose saved intent targets RefreshTokenAlarmReceiver are fired; every other
		// scheduled alarm is left untouched.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
			if (RefreshTokenAlarmReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
				alarms.fireAlarm(alarm);
		ProgramStart.waitFor(() -> !program.server.reports("RefreshToken").isEmpty());

		// the push server asks for the device's status: the total memory is the host's, in bytes
		program.server.askDevices("GetClientStatus");
		ProgramStart.waitFor(() -> !program.server.reports("GetClientStatusConfirmation").isEmpty());
		// Pulls the number out of the serialized _totalPhysicalMemory field of the status answer.
		Matcher total = Pattern.compile("\"_totalPhysicalMemory\"[^>]*><v>(-?\\d+)</v>").matcher(program.server.reports("GetClientStatusConfirmation").get(0));
		assertTrue(total.find());
		Matcher memTotal = Pattern.compile("MemTotal:\\s*(\\d+) kB").matcher(new String(Files.readAllBytes(new File("/proc/meminfo").toPath()), StandardCharsets.UTF_8));
		assertTrue(memTotal.find());
		// The kB figure is integer-divided to whole MB before it is scaled to bytes, so the client
		// is expected to truncate the same way; e.g. 16384100 kB gives 16000 MB, which is
		// 16777216000 bytes.
		assertEquals(Long.parseLong(memTotal.group(1)) / 1024 * 1024 * 1024, Long.parseLong(total.group(1)));

		// the forms screen, back from a form it opened, receives the Controller's broadcasts once
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_FORMS);
		// The ActivityController is kept so the screen's lifecycle can be driven by hand around
		// the form's result.
		ActivityController<ActForms> forms = Robolectric.buildActivity(ActForms.class, shadowOf(overview).getNextStartedActivityForResult().intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		ListView available = ProgramStart.find(forms.get().getWindow().getDecorView(), ListView.class);
		ProgramStart.tapRow(available, 0);
		Intent fill = shadowOf(forms.get()).getNextStartedActivityForResult().intent;
		// Stopping the screen before it gets the result and restarting it afterwards follows the
		// return from a form; registering its receivers again on resume must not add a second
		// copy.
		forms.pause().stop();
		shadowOf(forms.get()).receiveResult(fill, Activity.RESULT_OK, new Intent());
		forms.restart().resume();
		for (String action : new String[] { BroadcastActions.INTENT_LOGOUT_LOCAL, BroadcastActions.INTENT_TIME }) {
			List<?> receivers = shadowOf((Application) app).getReceiversForIntent(new Intent(action));
			assertFalse(receivers.isEmpty());
			// If the list is the same size as the set built from it, no receiver object appears
			// twice for the action.
			assertEquals(new HashSet<>(receivers).size(), receivers.size());
		}
	}

	@Test
	public void aFailedTokenRefreshIsTriedAgain() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		program.overview();
		Controller controller = Controller.get();

		// the refresh fails and the retry's random delay comes out at its shortest, 10 s
		ReflectionHelpers.setField(controller, "_random", new Random() {
			@Override
			public int nextInt(int bound) {
				return 0;
			}
		});
		// A null result together with an exception is how the failed refresh reaches the callback.
		controller.UserRefreshTokenCallBack(null, new IOException("no answer"));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// After the failure a refresh alarm has to be scheduled again; without one the token would
		// never be retried.
		assertTrue(alarms.getScheduledAlarms().stream().anyMatch(alarm -> RefreshTokenAlarmReceiver.class.getName()
				.equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())));
	}

	@Test
	public void clientStateDialogRecreatedByTheSystemListsTheStates() throws Exception {
		ActOverview overview = program.overview();
		// the client state, from the status bar's menu
		ProgramStart.tap(overview.findViewById(R.id.layoutStatusbar));
		ProgramStart.clickAction((QuickActionBar) shadowOf(overview.getApplication()).getLatestPopupWindow(), "id:options");
		FragmentManager fragments = overview.getSupportFragmentManager();
		DialogFragment shown = (DialogFragment) fragments.findFragmentByTag("dialog_status");
		// The row count from the dialog opened through the menu is the reference the restored one
		// must match.
		int rows = ProgramStart.find(shown.getView(), ListView.class).getAdapter().getCount();
		shown.dismiss();
		shadowOf(Looper.getMainLooper()).idle();

		// as the system restores a screen, through the dialog's default constructor
		DialogFragment restored = (DialogFragment) fragments.getFragmentFactory().instantiate(overview.getClassLoader(), MomentStatusDialog.class.getName());
		restored.show(fragments, "dialog_status");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(rows, ProgramStart.find(restored.getView(), ListView.class).getAdapter().getCount());
	}

	@Test
	public void terminalShowsALineChangedInPlace() throws Exception {
		ActOverview overview = program.overview();
		// The terminal is added straight into the content view, without going through a menu, so
		// only its own view and adapter are under test.
		overview.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new TerminalFragment(), "terminal").commitNow();
		View terminal = overview.getSupportFragmentManager().findFragmentByTag("terminal").getView();
		ProgramStart.find(terminal, EditText.class).setText("GET,DEVICE.INFO.MODEL");
		// The send control is taken to be the second child of the input field's parent.
		ProgramStart.tap(((ViewGroup) ProgramStart.find(terminal, EditText.class).getParent()).getChildAt(1));
		RecyclerView list = ProgramStart.find(terminal, RecyclerView.class);
		shadowOf(Looper.getMainLooper()).idle();

		// the shown line is changed in place
		((TerminalAdapter) list.getAdapter()).updateCommand(0, "GET,DEVICE.INFO.MODEL sent");
		// The second of idling gives the adapter's change time to rebind the row already on
		// screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("GET,DEVICE.INFO.MODEL sent", ProgramStart.texts(list.getChildAt(0)).trim());
	}

	@Test
	public void aLoginConfirmationKeepsEachOfItsForeignKeys() throws Exception {
		program.launch();
		// the push server's answer to a login, with two foreign keys
		kXMLElement message = new kXMLElement();
		// The message uses the push protocol's typed-field XML; _foreignKey holds a single value,
		// while _foreignKeys is an array with length 2.
		message.parseString("<MessageType typename=\"LoginConfirmation\"><Type t=\"Guid\" field=\"_id\"><v>1</v></Type>"
				+ "<Type t=\"Guid\" field=\"_inReplyTo\"><v>2</v></Type><Type t=\"Boolean\" field=\"_broadcast\"><v>false</v></Type>"
				+ "<Type t=\"List\" field=\"_receivers\"><empty></empty></Type><Type t=\"Address\" field=\"_sender\"><null></null></Type>"
				+ "<Type t=\"Enum\" field=\"_result\"><v>Ok</v></Type><Type t=\"String\" field=\"_additionalInfo\"><null></null></Type>"
				+ "<Type t=\"String\" field=\"_extendedInfo\"><null></null></Type><Type t=\"String\" field=\"_foreignKey\"><v>R1</v></Type>"
				+ "<Type t=\"ArrayOfString\" field=\"_foreignKeys\" length=\"2\"><v>R1</v><v>R2</v></Type></MessageType>");
		LoginConfirmation confirmation = new LoginConfirmation();
		confirmation.deserialize(message);
		// Both keys must survive deserialization, in their order, not just the first one or only
		// the single _foreignKey.
		assertArrayEquals(new String[] { "R1", "R2" }, confirmation._foreignKeys);
	}
}
