package cydania.g360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import cydania.g360.activities.ActOverview;
import cydania.g360.activities.ActTaskManager;
import cydania.g360.activities.MomentApp;
import cydania.g360.config.MomentConfig;
import cydania.g360.cydania.ActCydania;
import cydania.g360.data.driving.DriverAssignment;
import cydania.g360.data.project.Project;
import cydania.g360.data.project.ProjectTimeEntry;
import cydania.g360.data.state.MState;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.db.daos.DriverAssignmentDao;
import cydania.g360.db.daos.StateDao;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.logic.datahandler.ModuleViewHandler;
import cydania.g360.logic.datahandler.ProjectTimeHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The time jobs from the dashboard, each through the dialogs a user works with: time recording,
 * driver and vehicle, project time.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeJobsTest {

	private static final UUID VAN = UUID.fromString("6f1c2a40-1111-4a6b-9c1e-000000000003");
	private static final UUID RING = UUID.fromString("d4a1b2c3-8888-4b1c-9d2e-000000000001");
	private static final UUID PLANT = UUID.fromString("f0a1c2d3-aaaa-4f1c-8d2e-000000000001");
	private static final UUID INSTALLATION = UUID.fromString("e92a3b40-9999-4e3f-a041-000000000001");
	private static final UUID BREAK = UUID.fromString("a5e6f780-5555-4eaf-b052-000000000012");
	private static final UUID WORK = UUID.fromString("a5e6f780-5555-4eaf-b052-000000000011");
	private static final UUID DRIVE = UUID.fromString("a5e6f780-5555-4eaf-b052-000000000013");
	private static final String MODEL = "a5e6f780-5555-4eaf-b052-000000000001";

	@Rule
	public final ProgramStart program = new ProgramStart();

	@Test
	public void timeRecordingStopsAndStartsAState() throws Exception {
		ActOverview overview = program.overview();
		// the single user's time recording, not the team's
		PreferenceHelper.saveBoolean(overview, MomentConfig.KEY_MODULE_TIME4TEAMS_ACTIVE, false);
		UUID anna = UUID.fromString(Controller.get().Mosys_GetParkey());
		StateDao states = DaoFactory.getInstance().createStateDao();
		MState work = states.getOpen(Collections.singletonList(anna)).get(0);

		// the seeded work state is running: the dialog offers the break, which stops work and starts it
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TIME);
		DialogFragment dialog = (DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("dialog_timerecording");
		ProgramStart.tap(dialog.getView().findViewWithTag(BREAK));
		List<MState> open = states.getOpen(Collections.singletonList(anna));
		assertEquals(1, open.size());
		assertEquals(BREAK, open.get(0).getStateDescriptionId());
		assertTrue(states.getById(work.getId()).getEndTime() > 0);

		// the sync takes the new state to the back end
		String breakId = open.get(0).getId().toString();
		ProgramStart.waitFor(() -> program.server.row("State", breakId) != null);

		// the dialog again: end the recording and confirm
		ProgramStart.settle();
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TIME);
		dialog = (DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("dialog_timerecording");
		ProgramStart.clickWithText(dialog.getView(), overview.getCustomString(R.string.TIME4TEAMS_END));
		dialog = (DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("fragment_finisht4t");
		ProgramStart.tap(dialog.getView().findViewById(R.id.LLDBLeft));
		assertTrue(states.getOpen(Collections.singletonList(anna)).isEmpty());
		assertTrue(states.getById(open.get(0).getId()).getEndTime() > 0);
	}

	@Test
	public void anOpenBookingOfTheBackEndEndsAtAPickedTime() throws Exception {
		ActOverview overview = program.overview();
		// the single user's recording asks the back end for open bookings, whose end the user picks
		PreferenceHelper.saveBoolean(overview, MomentConfig.KEY_MODULE_TIME4TEAMS_ACTIVE, false);
		PreferenceHelper.saveBoolean(overview, "TIME_RECORDING_STATESERVICE_AUTOCLOSE", true);
		PreferenceHelper.saveBoolean(overview, MomentConfig.KEY_TIME_RECORDING_EDIT_ENDTIME_ON_LONGSTATE, true);
		MState work = DaoFactory.getInstance().createStateDao().getOpen(Collections.singletonList(UUID.fromString(Controller.get().Mosys_GetParkey()))).get(0);

		// the back end holds anna's seeded work state open: the dialog names her and the state
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TIME);
		ProgramStart.waitFor(() -> overview.getSupportFragmentManager().findFragmentByTag("openStateInfo") != null);
		View dialog = ((DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("openStateInfo")).getView();
		assertEquals("Berger, Anna:", ((TextView) dialog.findViewById(R.id.actStateName)).getText().toString());

		// its end picked 90 minutes after its begin
		ProgramStart.tap(dialog.findViewWithTag("ENDTIME"));
		View picker = ((DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("datetimepicker")).getView();
		Calendar picked = Calendar.getInstance();
		picked.setTimeInMillis(work.getBeginTime() + 90 * DateHelpers.MILLIS_MINUTE);
		ProgramStart.find(picker, DatePicker.class).updateDate(picked.get(Calendar.YEAR), picked.get(Calendar.MONTH), picked.get(Calendar.DAY_OF_MONTH));
		ProgramStart.find(picker, TimePicker.class).setHour(picked.get(Calendar.HOUR_OF_DAY));
		ProgramStart.find(picker, TimePicker.class).setMinute(picked.get(Calendar.MINUTE));
		ProgramStart.tap(picker.findViewById(R.id.LLDBRight));

		// the dialog scrolled to its end, "End time recording" is in sight with its text's height; tapped, it ends the booking
		View end = ProgramStart.findText(dialog, overview.getCustomString(R.string.TIME4TEAMS_END));
		end.requestRectangleOnScreen(new Rect(0, 0, end.getWidth(), end.getHeight()), true);
		shadowOf(Looper.getMainLooper()).idle();
		Rect seen = new Rect();
		assertTrue(end.getGlobalVisibleRect(seen) && seen.height() == end.getHeight() && end.getHeight() >= ((TextView) end).getLineHeight());
		ProgramStart.clickWithText(dialog, overview.getCustomString(R.string.TIME4TEAMS_END));

		// the back end has it closed at that time (en-US in CET, as it keeps the app's dates)
		ProgramStart.waitFor(() -> program.server.row("State", work.getId().toString()).get("endTime") != null);
		SimpleDateFormat client = new SimpleDateFormat("M/d/yyyy h:mm:ss aa", Locale.US);
		client.setTimeZone(TimeZone.getTimeZone("CET"));
		assertEquals(work.getBeginTime() + 90 * DateHelpers.MILLIS_MINUTE, client.parse(program.server.row("State", work.getId().toString()).get("endTimeUser")).getTime());

		// the time module opened again offers no open booking: the user's recording opens, the end stays the picked one
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TIME);
		ProgramStart.waitFor(() -> overview.getSupportFragmentManager().findFragmentByTag("dialog_teaminfo") != null
				|| overview.getSupportFragmentManager().findFragmentByTag("openStateInfo") != null);
		assertNull(overview.getSupportFragmentManager().findFragmentByTag("openStateInfo"));
		assertEquals(work.getBeginTime() + 90 * DateHelpers.MILLIS_MINUTE, client.parse(program.server.row("State", work.getId().toString()).get("endTimeUser")).getTime());
	}

	@Test
	public void anOpenBookingOfTheBackEndSwitchedToABreakLeavesTheBreakRunning() throws Exception {
		ActOverview overview = program.overview();
		// the single user's recording asks the back end for open bookings; the settings' answer leaves their end-time form off
		PreferenceHelper.saveBoolean(overview, MomentConfig.KEY_MODULE_TIME4TEAMS_ACTIVE, false);
		PreferenceHelper.saveBoolean(overview, "TIME_RECORDING_STATESERVICE_AUTOCLOSE", true);
		assertFalse(PreferenceHelper.getBoolean(overview, MomentConfig.KEY_TIME_RECORDING_EDIT_ENDTIME_ON_LONGSTATE, true));
		MState work = DaoFactory.getInstance().createStateDao().getOpen(Collections.singletonList(UUID.fromString(Controller.get().Mosys_GetParkey()))).get(0);

		// the back end holds anna's seeded work state open: its dialog's "Take a break" ends it and starts a break there
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TIME);
		ProgramStart.waitFor(() -> overview.getSupportFragmentManager().findFragmentByTag("openStateInfo") != null);
		ProgramStart.clickWithText(((DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("openStateInfo")).getView(), "Take a break");
		ProgramStart.waitFor(() -> program.server.row("State", work.getId().toString()).get("endTime") != null
				&& program.server.rows("State").stream().anyMatch(s -> BREAK.toString().equalsIgnoreCase(s.get("sd_oid"))));
		ProgramStart.settle();

		// the time module opened again offers no open booking but her own recording, the break running
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TIME);
		ProgramStart.waitFor(() -> overview.getSupportFragmentManager().findFragmentByTag("dialog_teaminfo") != null
				|| overview.getSupportFragmentManager().findFragmentByTag("openStateInfo") != null);
		assertNull(overview.getSupportFragmentManager().findFragmentByTag("openStateInfo"));
		assertNotNull(ProgramStart.findText(((DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("dialog_teaminfo")).getView(), "Back to work"));
		assertNotNull(program.server.row("State", work.getId().toString()).get("endTime"));
		assertEquals(1, program.server.rows("State").stream().filter(s -> BREAK.toString().equalsIgnoreCase(s.get("sd_oid")) && s.get("endTime") == null).count());
	}

	@Test
	public void quickBookingSwitchesFinishesAndStartsTheDevicesStates() throws Exception {
		// the administrator's model: Work -> Break or Drive to site; Break -> Work only; Drive to site ends
		administratorsModel();
		ActOverview overview = program.overview();
		// the single user's recording books without a dialog where the model leaves one step
		PreferenceHelper.saveBoolean(overview, MomentConfig.KEY_MODULE_TIME4TEAMS_ACTIVE, false);
		PreferenceHelper.saveBoolean(overview, "TIME_RECORDING_ALLOW_QUICKBOOKING", true);
		UUID anna = UUID.fromString(Controller.get().Mosys_GetParkey());
		StateDao states = DaoFactory.getInstance().createStateDao();

		// the seeded work state runs, with two successors: the dialog offers them, the user takes the break
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TIME);
		ProgramStart.tap(((DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("dialog_timerecording")).getView().findViewWithTag(BREAK));
		MState pause = states.getOpen(Collections.singletonList(anna)).get(0);
		assertEquals(BREAK, pause.getStateDescriptionId());
		program.synced("State", pause.getId());
		ProgramStart.settle();

		// the break's one successor, with project time in the recording: the next visit switches to work at once and
		// asks for its project time
		PreferenceHelper.saveBoolean(overview, "PROJECTTIME_INTIMERECORDING", true);
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TIME);
		View project = ((DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("fragment_project")).getView();
		assertNotNull(ProgramStart.findText(project, overview.getCustomString(R.string.T_ActEdit)));
		MState work = states.getOpen(Collections.singletonList(anna)).get(0);
		assertEquals(WORK, work.getStateDescriptionId());
		// its Back asks to discard the project time; not saved, work runs on
		ProgramStart.tap(project.findViewById(R.id.LLDBRight));
		View discard = ((DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("dialog_statedismiss")).getView();
		assertNotNull(ProgramStart.findText(discard, overview.getCustomString(R.string.PROJECT_DISMISS)));
		ProgramStart.tap(discard.findViewById(R.id.LLDBLeft));
		assertNull(overview.getSupportFragmentManager().findFragmentByTag("fragment_project"));
		assertEquals(work.getId(), states.getOpen(Collections.singletonList(anna)).get(0).getId());
		PreferenceHelper.saveBoolean(overview, "PROJECTTIME_INTIMERECORDING", false);
		// the back end holds the break ended and one open work, begun at the break's end
		program.synced("State", work.getId());
		ProgramStart.waitFor(() -> program.server.row("State", pause.getId().toString()).get("endTime") != null);
		assertEquals(program.server.row("State", pause.getId().toString()).get("endTime"), program.server.row("State", work.getId().toString()).get("beginTime"));
		assertEquals(1, program.server.rows("State").stream().filter(s -> WORK.toString().equalsIgnoreCase(s.get("sd_oid")) && s.get("endTime") == null).count());
		ProgramStart.settle();

		// from work the dialog again: the user drives to the site
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TIME);
		ProgramStart.tap(((DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("dialog_timerecording")).getView().findViewWithTag(DRIVE));
		MState drive = states.getOpen(Collections.singletonList(anna)).get(0);
		assertEquals(DRIVE, drive.getStateDescriptionId());
		program.synced("State", drive.getId());
		ProgramStart.settle();

		// the drive ends the recording: the next visit finishes it at once, and the back end has it ended
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TIME);
		assertTrue(notice(overview, overview.getCustomString(R.string.HISTORY_TIMESTOPPED)));
		assertTrue(states.getOpen(Collections.singletonList(anna)).isEmpty());
		ProgramStart.waitFor(() -> program.server.row("State", drive.getId().toString()).get("endTime") != null);
		ProgramStart.settle();

		// nothing runs: the next visit starts work at once
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TIME);
		assertTrue(notice(overview, overview.getCustomString(R.string.TIME4TEAMS_STARTED)));
		assertEquals(WORK, states.getOpen(Collections.singletonList(anna)).get(0).getStateDescriptionId());
	}

	@Test
	public void quickBookingSwitchesAndFinishesTheBackEndsOpenStates() throws Exception {
		administratorsModel();
		ActOverview overview = program.overview();
		// the single user's recording with quick booking asks the back end for open bookings
		PreferenceHelper.saveBoolean(overview, MomentConfig.KEY_MODULE_TIME4TEAMS_ACTIVE, false);
		PreferenceHelper.saveBoolean(overview, "TIME_RECORDING_STATESERVICE_AUTOCLOSE", true);
		PreferenceHelper.saveBoolean(overview, "TIME_RECORDING_ALLOW_QUICKBOOKING", true);
		String anna = Controller.get().Mosys_GetParkey();
		StateDao states = DaoFactory.getInstance().createStateDao();

		// the administrator switches anna's seeded work to a break while her device still runs the work: the time
		// module switches the open break at once, the back end holds it ended and one open work after it
		String pause = program.server.bookState(anna, BREAK.toString());
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TIME);
		ProgramStart.waitFor(() -> notice(overview, "New state started"));
		ProgramStart.waitFor(() -> program.server.row("State", pause).get("endTime") != null && open(WORK) != null);
		assertEquals(pause, open(WORK).get("previousState"));
		assertEquals(1, program.server.rows("State").stream().filter(s -> s.get("endTime") == null).count());
		ProgramStart.settle();

		// the administrator switches that work to a drive to site, which the dashboard's sync brings (and ends: a sync
		// asked for while one runs is dropped): the time module finishes the open drive at once, the back end has its end
		String drive = program.server.bookState(anna, DRIVE.toString());
		sync(overview);
		ProgramStart.waitFor(() -> states.getById(UUID.fromString(drive)) != null && !Controller.get().Mosys_SyncRunning());
		ProgramStart.settle();
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TIME);
		ProgramStart.waitFor(() -> notice(overview, "Time recording stopped"));
		ProgramStart.waitFor(() -> program.server.row("State", drive).get("endTime") != null);
		String end = program.server.row("State", drive).get("endTime");
		String endByUser = program.server.row("State", drive).get("endTimeUser");

		// the back end's answer to that finish starts the sync that brings its end, with no tap: the next visit
		// starts work; the drive's end at the back end stays
		ProgramStart.waitFor(() -> states.getById(UUID.fromString(drive)).getEndTime() > 0 && !Controller.get().Mosys_SyncRunning());
		ProgramStart.settle();
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TIME);
		ProgramStart.waitFor(() -> notice(overview, "Started"));
		ProgramStart.waitFor(() -> open(WORK) != null);
		assertEquals(end, program.server.row("State", drive).get("endTime"));
		assertEquals(endByUser, program.server.row("State", drive).get("endTimeUser"));
	}

	@Test
	public void teamTimeListsTheActiveEmployees() throws Exception {
		ActOverview overview = program.overview();
		PreferenceHelper.saveBoolean(overview, MomentConfig.KEY_MODULE_TIME4TEAMS_ACTIVE, true);
		PreferenceHelper.saveBoolean(overview, "TIME_RECORDING_COUNT_ALL_IN_MODUL", true);

		// anna's seeded work state runs: the team's recording opens on its active employees; closed and reopened,
		// it lists her row in sight under "Active employees"
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TIME);
		DialogFragment dialog = (DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("dialog_activeusers");
		ProgramStart.tap(dialog.getView().findViewById(R.id.LLDBLeft));
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TIME);
		dialog = (DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("dialog_activeusers");
		TextView label = dialog.getView().findViewById(R.id.t4tTopLabelText);
		assertEquals(overview.getCustomString(R.string.TIME4TEAMS_ACTIVEUSERS), label.getText().toString());
		assertTrue(label.isShown());
		ListView active = ProgramStart.find(dialog.getView(), ListView.class);
		assertEquals(1, active.getChildCount());
		assertTrue(active.getChildAt(0).isShown() && active.getChildAt(0).getHeight() > 0);
		assertTrue(ProgramStart.texts(active).contains("Berger, Anna"));

		// with manual recording the dialog starts another employee's: the team's choice offers the recent
		// employees and all employees, each one line
		PreferenceHelper.saveBoolean(overview, "TIME_RECORDING_ALLOW_MANUAL", true);
		ProgramStart.tap(dialog.getView().findViewById(R.id.LLDBLeft));
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TIME);
		dialog = (DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("dialog_activeusers");
		ProgramStart.clickWithText(dialog.getView(), overview.getCustomString(R.string.TIME4TEAMS_START));
		View team = ((DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("dialog_teaminfo")).getView();
		View recent = ProgramStart.findText(team, overview.getCustomString(R.string.TIME4TEAMS_LASTMAS));
		assertTrue(recent.isShown() && recent.getHeight() > 0);
		ProgramStart.clickWithText(team, overview.getCustomString(R.string.TIME4TEAMS_ALLUSERS));
		assertTrue(overview.getSupportFragmentManager().findFragmentByTag("choose_user_all") != null);
	}

	@Test
	public void drivingSavesAndEndsTheDriverAssignment() throws Exception {
		ActOverview overview = program.overview();
		UUID anna = UUID.fromString(Controller.get().Mosys_GetParkey());
		DriverAssignmentDao assignments = DaoFactory.getInstance().createDriverAssignmentDao();
		assertNull(assignments.getCurrentDriverAssignmentForResourceId(anna, 1));

		// the dialog lists the seeded van; the user ticks it and chooses
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_DRIVING);
		DialogFragment dialog = (DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("dialog_vehicle");
		ListView vehicles = ProgramStart.find(dialog.getView(), ListView.class);
		assertEquals(1, vehicles.getAdapter().getCount());
		ProgramStart.tap(ProgramStart.find(vehicles.getChildAt(0), CheckBox.class));
		ProgramStart.tap(dialog.getView().findViewById(R.id.LLDBLeft));

		// the back end's vehicle info is asked, then the assignment is saved and synced
		ProgramStart.waitFor(() -> assignments.getCurrentDriverAssignmentForResourceId(anna, 1) != null);
		DriverAssignment driving = assignments.getCurrentDriverAssignmentForResourceId(anna, 1);
		assertEquals(VAN, driving.getV_oid());
		program.synced("DriverAssignment", driving.getId());
		assertEquals(VAN.toString(), program.server.row("DriverAssignment", driving.getId().toString()).get("v_oid"));

		// with the assignment open and that sync done, the module offers its end; the user ends it
		ProgramStart.settle();
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_DRIVING);
		dialog = (DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("dialog_vehicle");
		ProgramStart.tap(dialog.getView().findViewById(R.id.LLDBLeft));
		assertNull(assignments.getCurrentDriverAssignmentForResourceId(anna, 1));
		ProgramStart.waitFor(() -> program.server.row("DriverAssignment", driving.getId().toString()).get("date_to") != null);
	}

	@Test
	public void projectTimeBooksADurationOnTwoProjects() throws Exception {
		ActOverview overview = program.overview();
		// two active projects: each entry is booked on the one picked, with the activity and a duration set
		ProjectTimeEntry plant = book(overview, "Plant upgrade", "1", "15");
		// the second once the back end has the first and its sync is done
		program.synced("ProjectTimeEntry", plant.getId());
		ProjectTimeEntry ring = book(overview, "Ring survey", "0", "45");

		// the entries are stored for anna and go to the back end with the next sync
		assertEquals(2, DaoFactory.getInstance().createProjectTimeEntryDao().getAllProjectTimeEntries(false).size());
		assertEquals(PLANT, plant.getP_oid());
		assertEquals(INSTALLATION, plant.getA_oid());
		assertEquals(75, plant.getDuration());
		assertEquals(RING, ring.getP_oid());
		assertEquals(45, ring.getDuration());
		assertEquals(Controller.get().Mosys_GetParkey(), ring.getR_oid().toString());
		ProgramStart.waitFor(() -> program.server.row("ProjectTimeEntry", ring.getId().toString()) != null);
		assertEquals("45", program.server.row("ProjectTimeEntry", ring.getId().toString()).get("duration_minutes"));
		assertEquals("75", program.server.row("ProjectTimeEntry", plant.getId().toString()).get("duration_minutes"));
	}

	@Test
	public void anEntryBookedWithoutAProjectIsChangedAndSavedWithoutOne() throws Exception {
		ActOverview overview = program.overview();
		// booked while no project was active: no project, the activity, 30 minutes
		long day = DateHelpers.getDayStartDate(Controller.get().clock_getCurrentTimeMillis());
		UUID id = UUID.randomUUID();
		DaoFactory.getInstance().createProjectTimeEntryDao().save(new ProjectTimeEntry(id, UUID.fromString(Controller.get().Mosys_GetParkey()), null, INSTALLATION, null, day, 30, true, null, day, null));
		// changed as the report's project day view does it: the entry picked from the loaded ones, its dialog accepted as it stands
		ProjectTimeHandler handler = ((MomentApp) overview.getApplication()).getProjectHandler();
		handler.initData(null);
		List<ProjectTimeEntry> entries = DaoFactory.getInstance().createProjectTimeEntryDao().getAllProjectTimeEntries(false);
		handler.setProjectTimeEntries(entries);
		handler.setActProjectTimeEntry(entries.stream().filter(e -> e.getId().equals(id)).findFirst().get());
		handler.showProjectTimeDialog(overview, true, null);
		shadowOf(Looper.getMainLooper()).idle();
		ProgramStart.tap(((DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("fragment_project")).getView().findViewById(R.id.LLDBLeft));

		// saved: the dialog is closed, the entry keeps no project and its activity and time
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(overview.getSupportFragmentManager().findFragmentByTag("fragment_project"));
		ProjectTimeEntry saved = DaoFactory.getInstance().createProjectTimeEntryDao().getById(id);
		assertNull(saved.getP_oid());
		assertEquals(INSTALLATION, saved.getA_oid());
		assertEquals(30, saved.getDuration());
	}

	@Test
	@Config(shadows = { MapJobsTest.PlayServices.class, MapJobsTest.MapRenderer.class })
	public void collectorCreatesAProjectAndRefusesADuplicateName() throws Exception {
		ActOverview overview = program.overview();
		PreferenceHelper.saveBoolean(overview, "GEO_ALLOW_NEW_PROJECTS", true);
		ProgramStart.bindNtripService(overview);
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_GEO_COLLECTOR);
		ActCydania collector = Robolectric.buildActivity(ActCydania.class, shadowOf(overview).getNextStartedActivity()).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// the project list offers a new project; named and created, the back end has it and the sync brings it
		create(collector, "Canal survey 2026");
		ProgramStart.waitFor(() -> projects("Canal survey 2026") == 1);
		assertNull(collector.getSupportFragmentManager().findFragmentByTag("fragment_create_project"));

		// a name that the back end holds is refused and the dialog stays
		create(collector, "Ring survey");
		ProgramStart.waitFor(() -> collector.getCustomString(R.string.PROJECT_NAME_ALREADY_EXISTS).equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(collector.getSupportFragmentManager().findFragmentByTag("fragment_create_project"));
		assertEquals(1, projects("Ring survey"));
	}

	/**
	 * The administrator's model in the back end's store, before the login: Work -> Break and Work -> Drive to site; Break,
	 * no end state, -> Work; Drive to site an end state with no successor.
	 */
	private void administratorsModel() {
		String sd = "<StateDescription ObjectId=\"%s\" Id=\"%d\" Name=\"%s\"><stateKey>%s</stateKey><name en=\"%3$s\">%3$s</name><description/><isBeginState>%b</isBeginState><isEndState>%b</isEndState>"
				+ "<shouldBeReported>true</shouldBeReported><timeModifiable>false</timeModifiable><gpsDisabled>false</gpsDisabled><inputMode>0</inputMode><recordingType>%d</recordingType></StateDescription>";
		String dep = "<StateDependency><stateFrom>%s</stateFrom><stateTo>%s</stateTo><name en=\"%3$s\">%3$s</name><priority>1</priority><isChild>false</isChild></StateDependency>";
		program.server.setStateModel(MODEL, "<StateModel ObjectId=\"" + MODEL + "\" StructureVersion=\"1.2\" Active=\"true\"><modelId>1</modelId><modelVersion>1</modelVersion>"
				+ "<modelName>Working time</modelName><modelType>1</modelType><resourceType>1</resourceType><StateDescriptions>" + String.format(sd, WORK, 1, "Work", "WORK", true, true, 1)
				+ String.format(sd, BREAK, 2, "Break", "BREAK", false, false, 2) + String.format(sd, DRIVE, 3, "Drive to site", "DRIVE", false, true, 1) + "</StateDescriptions><StateDependencies>"
				+ String.format(dep, WORK, BREAK, "Take a break") + String.format(dep, WORK, DRIVE, "Drive to site") + String.format(dep, BREAK, WORK, "Back to work") + "</StateDependencies></StateModel>");
	}

	/** The user's state of the description that is open at the back end. */
	private Map<String, String> open(UUID description) {
		return program.server.rows("State").stream().filter(s -> description.toString().equalsIgnoreCase(s.get("sd_oid")) && s.get("endTime") == null).findFirst().orElse(null);
	}

	/** The dashboard's sync, tapped once the running one has ended. */
	private static void sync(ActOverview overview) throws Exception {
		ProgramStart.waitFor(() -> !Controller.get().Mosys_SyncRunning());
		ProgramStart.tap(overview.findViewById(R.id.BTNOverviewSync));
	}

	/** The notice (showTimeRecordingAutoClose) shows the text. */
	private static boolean notice(ActOverview overview, String text) {
		DialogFragment notice = (DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("dialog_autoclose");
		return notice != null && notice.getView() != null && ProgramStart.findText(notice.getView(), text) != null;
	}

	private static long projects(String name) {
		return DaoFactory.getInstance().createProjectDao().getAll().stream().filter(p -> name.equals(p.getName())).count();
	}

	/** From the collector's project list: new, the name typed into its text dialog, create. */
	private static void create(ActCydania collector, String name) {
		ProgramStart.tap(collector.findViewById(R.id.LLMapAction3));
		ProgramStart.tap(((DialogFragment) collector.getSupportFragmentManager().findFragmentByTag("projectPicker")).getView().findViewById(R.id.LLDBLeft));
		DialogFragment dialog = (DialogFragment) collector.getSupportFragmentManager().findFragmentByTag("fragment_create_project");
		ProgramStart.tap(dialog.getView().findViewById(R.id.RLPJProjectName));
		DialogFragment text = (DialogFragment) collector.getSupportFragmentManager().findFragmentByTag("fragement_textedit");
		ProgramStart.find(text.getView(), EditText.class).setText(name);
		ProgramStart.tap(text.getView().findViewById(R.id.LLDBRight));
		ProgramStart.tap(dialog.getView().findViewById(R.id.LLDBLeft));
	}

	/** Books an entry in the project time dialog: the project, the activity, the duration in hours and minutes. */
	static ProjectTimeEntry book(ActOverview overview, String project, String hours, String minutes) throws Exception {
		List<ProjectTimeEntry> before = DaoFactory.getInstance().createProjectTimeEntryDao().getAllProjectTimeEntries(false);
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_PROJECTTIME);
		DialogFragment dialog = (DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("fragment_project");
		ProgramStart.tap(dialog.getView().findViewById(R.id.RLPJProject));
		ListView projects = ProgramStart.find(((DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("fragement_project")).getView(), ListView.class);
		for (int i = 0; i < projects.getAdapter().getCount(); i++)
			if (((Project) projects.getAdapter().getItem(i)).getName().equals(project))
				ProgramStart.tapRow(projects, i);
		ProgramStart.tap(dialog.getView().findViewById(R.id.RLPJActivity));
		ListView activities = ProgramStart.find(((DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("fragement_project")).getView(), ListView.class);
		ProgramStart.tapRow(activities, 0);
		ProgramStart.tap(dialog.getView().findViewById(R.id.RLPJDuration));
		View picker = ((DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("fragement_datepicker")).getView();
		List<EditText> fields = ProgramStart.findAll(picker, EditText.class);
		fields.get(0).setText(hours);
		fields.get(1).setText(minutes);
		ProgramStart.tap(picker.findViewById(R.id.LLDBRight));
		ProgramStart.tap(dialog.getView().findViewById(R.id.LLDBLeft));
		List<ProjectTimeEntry> after = DaoFactory.getInstance().createProjectTimeEntryDao().getAllProjectTimeEntries(false);
		after.removeIf(e -> before.stream().anyMatch(b -> b.getId().equals(e.getId())));
		assertEquals(1, after.size());
		return after.get(0);
	}

	@Test
	public void endingTheRecordingWhileASlotRunsEndsItOnceConfirmed() throws Exception {
		ActOverview overview = program.overview();
		// the single user's recording, which asks before it ends while a slot runs
		PreferenceHelper.saveBoolean(overview, MomentConfig.KEY_MODULE_TIME4TEAMS_ACTIVE, false);
		PreferenceHelper.saveBoolean(overview, "MODULE_TASK_ACTIVE", true);
		PreferenceHelper.saveInt(overview, "STATE_ONFINISH_TASKCHECK", 1);
		UUID anna = UUID.fromString(Controller.get().Mosys_GetParkey());
		StateDao states = DaoFactory.getInstance().createStateDao();
		MState work = states.getOpen(Collections.singletonList(anna)).get(0);

		// anna's seeded slot started in the task manager
		UUID slot = UUID.fromString("9c4f5d70-4444-4d9e-af41-000000000001");
		ActTaskManager manager = TaskJobsTest.taskManagerOnTheSlotsDay(overview, slot).get();
		ExpandableListView day = manager.findViewById(R.id.expandableTaskList);
		ProgramStart.tapRow(day, TaskJobsTest.position(day, slot));
		ProgramStart.clickAction((QuickActionBar) shadowOf(manager.getApplication()).getLatestPopupWindow(), "id:taskrun");
		ProgramStart.tap(((DialogFragment) manager.getSupportFragmentManager().findFragmentByTag("fragment_taskstart")).getView().findViewById(R.id.LLDBLeft));
		assertEquals(slot, ((MomentApp) overview.getApplication()).getCurrentTaskId());

		// the recording ended from the dashboard: the running slot is named, the user ends it all the same
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TIME);
		DialogFragment dialog = (DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("dialog_timerecording");
		ProgramStart.clickWithText(dialog.getView(), overview.getCustomString(R.string.TIME4TEAMS_END));
		dialog = (DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("time4team_taskfinish");
		ProgramStart.tap(dialog.getView().findViewById(R.id.LLDBLeft));
		assertTrue(states.getOpen(Collections.singletonList(anna)).isEmpty());
		assertTrue(states.getById(work.getId()).getEndTime() > 0);
	}

	@Test
	public void backFromABreakWhoseTaskIsGoneStartsWork() throws Exception {
		ActOverview overview = program.overview();
		// the single user's recording pauses and restarts the current task with each break; that task is no longer
		// on the device
		PreferenceHelper.saveBoolean(overview, MomentConfig.KEY_MODULE_TIME4TEAMS_ACTIVE, false);
		PreferenceHelper.saveInt(overview, "TASK_PAUSE_MODE", 2);
		((MomentApp) overview.getApplication()).setCurrentTaskId(UUID.randomUUID());
		UUID anna = UUID.fromString(Controller.get().Mosys_GetParkey());
		StateDao states = DaoFactory.getInstance().createStateDao();

		// a break, then back to work
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TIME);
		ProgramStart.tap(((DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("dialog_timerecording")).getView().findViewWithTag(BREAK));
		ProgramStart.settle();
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TIME);
		ProgramStart.tap(((DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("dialog_timerecording")).getView().findViewWithTag(WORK));
		assertEquals(WORK, states.getOpen(Collections.singletonList(anna)).get(0).getStateDescriptionId());
	}
}
