package cydania.g360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import cydania.g360.activities.ActForms;
import cydania.g360.activities.ActLogin;
import cydania.g360.activities.ActOverview;
import cydania.g360.activities.ActReport;
import cydania.g360.activities.ActTaskManager;
import cydania.g360.activities.MomentApp;
import cydania.g360.config.MomentConfig;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.data.state.MState;
import cydania.g360.data.state.StateInfo;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.listAdapters.FormsEditListAdapter;
import cydania.g360.logic.datahandler.ModuleViewHandler;
import cydania.g360.logic.datahandler.ReportDataHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The reports from the screens a user asks for them on: the back end makes the PDF, the app saves it in
 * the reports folder and opens it with a PDF viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportJobsTest {

	private static final UUID FORM = UUID.fromString("b6f70890-6666-4fb0-c163-000000000021");
	private static final UUID DONE = UUID.fromString("9c4f5d70-4444-4d9e-af41-000000000004");
	private static final UUID BREAK = UUID.fromString("a5e6f780-5555-4eaf-b052-000000000012");

	@Rule
	public final ProgramStart program = new ProgramStart();

	@Test
	public void slotReportIsSavedAsPdfAndOpened() throws Exception {
		ActOverview overview = program.overview();
		MomentApp app = (MomentApp) overview.getApplication();
		PreferenceHelper.saveBoolean(overview, "TASK_REPORT_REQUEST", true);
		PreferenceHelper.saveBoolean(overview, "REPORT_NEED_PRINTERSHARE", false);
		// the task manager on the day of anna's finished slot
		ActTaskManager manager = TaskJobsTest.taskManagerOnTheSlotsDay(overview, DONE).get();
		ExpandableListView day = manager.findViewById(R.id.expandableTaskList);
		int row = TaskJobsTest.position(day, DONE);

		// once the device's changes are synced, the slot's menu asks the back end for the report
		synced(app);
		ProgramStart.tapRow(day, row);
		reportSaved(app, "TaskReport_" + DONE + ".pdf");
		opened(manager, app);
	}

	@Test
	public void formReportIsSavedAsPdfAndOpened() throws Exception {
		ActOverview overview = program.overview();
		MomentApp app = (MomentApp) overview.getApplication();
		PreferenceHelper.saveBoolean(overview, "FORM_ALLOW_REPORT", true);
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_FORMS);
		ActForms forms = Robolectric.buildActivity(ActForms.class, shadowOf(overview).getNextStartedActivityForResult().intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// the finished page lists anna's finished form; its menu asks the back end for the report
		ProgramStart.find(forms.getWindow().getDecorView(), ViewPager.class).setCurrentItem(2, false);
		shadowOf(Looper.getMainLooper()).idle();
		synced(app);
		ListView finished = finishedList(forms.getWindow().getDecorView());
		ProgramStart.tapRow(finished, 0);
		reportSaved(app, "FormReport_" + FORM + ".pdf");
		opened(forms, app);
	}

	@Test
	public void projectTimeReportIsSavedAsPdfAndOpened() throws Exception {
		ActOverview overview = program.overview();
		MomentApp app = (MomentApp) overview.getApplication();
		// booked and reported in the day's first hour
		Calendar night = Calendar.getInstance();
		night.setTimeInMillis(Controller.get().clock_getCurrentTimeMillis());
		night.set(Calendar.HOUR_OF_DAY, 0);
		night.set(Calendar.MINUTE, 30);
		Controller.get().clock_setCurrentTimeMillis(night.getTimeInMillis());
		TimeJobsTest.book(overview, "Plant upgrade", "1", "30");
		synced(app);
		PreferenceHelper.saveBoolean(overview, MomentConfig.KEY_MODULE_TIME4TEAMS_ACTIVE, true);
		PreferenceHelper.saveBoolean(overview, "TIME_RECORDING_ALLOW_MANUAL", true);
		PreferenceHelper.saveBoolean(overview, "TIME_RECORDING_COUNT_ALL_IN_MODUL", true);
		PreferenceHelper.saveBoolean(overview, "PROJECTTIME_ALLOW_REPORT", true);

		// the team's time recording lists anna; her info offers the report of this month's project time
		ProgramStart.clickWithText(annasRecording(overview).getView(), overview.getCustomString(R.string.REPORT_OPTIONS));
		QuickActionBar range = (QuickActionBar) shadowOf(app).getLatestPopupWindow();
		ProgramStart.clickAction(range, "id:month");
		File reports = new File(Environment.getExternalStorageDirectory(), "MOMENT/reports");
		ProgramStart.waitFor(() -> reports.list() != null && reports.list().length == 1 && shadowOf(app).getLatestPopupWindow() != range);
		File pdf = reports.listFiles()[0];
		assertTrue(pdf.getName(), pdf.getName().startsWith("ProjectReport_") && pdf.getName().endsWith("_Berger,_Anna.pdf"));
		String text = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(text.startsWith("%PDF") && text.contains("Plant upgrade, 90 min"));
		opened(overview, app);
	}

	@Test
	public void dayReportShowsTheDaysStatesInSight() throws Exception {
		ActOverview overview = program.overview();
		PreferenceHelper.saveBoolean(overview, MomentConfig.KEY_MODULE_TIME4TEAMS_ACTIVE, true);
		PreferenceHelper.saveBoolean(overview, "TIME_RECORDING_COUNT_ALL_IN_MODUL", true);
		PreferenceHelper.saveBoolean(overview, "TIME_RECORDING_ALLOW_MANUAL", true);

		// anna's work, then her break: the team's recording lists her, her dialog starts the break
		ProgramStart.tap(annasRecording(overview).getView().findViewWithTag(BREAK));
		ProgramStart.settle();

		// her dialog again: the report opens on today's states, each row shown within the list, the footer's sums below it
		ProgramStart.clickWithText(annasRecording(overview).getView(), overview.getCustomString(R.string.Menu_Report));
		ActReport report = Robolectric.buildActivity(ActReport.class, shadowOf(overview).getNextStartedActivity()).setup().get();
		// the report loads the day's states in the background: the user waits for the list
		ProgramStart.settle();
		ListView day = report.findViewById(R.id.ReportList);
		assertEquals(2, day.getAdapter().getCount());
		assertEquals(2, day.getChildCount());
		for (int i = 0; i < day.getChildCount(); i++) {
			View row = day.getChildAt(i);
			assertTrue(row.isShown() && row.getHeight() > 0);
			assertTrue(row.getTop() >= 0 && row.getBottom() <= day.getHeight());
		}
		String rows = ProgramStart.texts(day);
		assertTrue(rows, rows.contains("Work") && rows.contains("Break"));
		View footer = report.findViewById(R.id.LLReportFooter);
		assertTrue(footer.isShown() && footer.getHeight() > 0);
	}

	@Test
	public void aStateStillOpenFromYesterdayCountsUpToMidnightInYesterdaysSum() throws Exception {
		ActLogin screen = program.launch();
		// the week's sum adds each day's part: begun yesterday at 08:00 and still running, it has 16 hours on yesterday
		long yesterday = DateHelpers.getDayStartDate(Controller.get().clock_getCurrentTimeMillis()) - DateHelpers.MILLIS_DAY;
		MState open = new MState(null, UUID.randomUUID(), 1, null, 1, UUID.randomUUID());
		open.setBeginTime(yesterday + 8 * DateHelpers.MILLIS_HOUR);
		ReportDataHandler handler = new ReportDataHandler(screen, null, 0, null);
		assertEquals(16 * DateHelpers.MILLIS_HOUR, handler.calculateDurationOnDate(List.of(new StateInfo(open)), DateHelpers.TIMEMODE_HH_MM, new Date(yesterday)));
	}

	/** From the dashboard, the team's time recording: anna, its first active employee, tapped opens her dialog. */
	private static DialogFragment annasRecording(ActOverview overview) {
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TIME);
		ProgramStart.tapRow(ProgramStart.find(((DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("dialog_activeusers")).getView(), ListView.class), 0);
		return (DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("dialog_timerecording");
	}

	/** The forms list whose first form is finished. */
	private static ListView finishedList(View view) {
		if (view instanceof ListView && ((ListView) view).getAdapter() instanceof FormsEditListAdapter && ((ListView) view).getCount() > 0
				&& ((FormInfo) ((ListView) view).getAdapter().getItem(0)).getFormInstance().getStatus() == FormInstance.STATUS_FINISHED)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = finishedList(((ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	/** Reports are asked for only when the back end has all of the device's changes: the user syncs. */
	private static void synced(MomentApp app) throws Exception {
		app.doSync();
		ProgramStart.waitFor(() -> !Controller.get().Mosys_isDirty());
	}

	/** Picks the report entry of the menu shown: the back end's report is saved as a PDF in the reports folder. */
	private static void reportSaved(MomentApp app, String name) throws Exception {
		QuickActionBar menu = (QuickActionBar) shadowOf(app).getLatestPopupWindow();
		ProgramStart.clickAction(menu, "id:reqreport");
		File pdf = new File(Environment.getExternalStorageDirectory(), "MOMENT/reports/" + name);
		ProgramStart.waitFor(() -> pdf.exists() && shadowOf(app).getLatestPopupWindow() != menu);
		assertTrue(new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1).startsWith("%PDF"));
	}

	/** Opens the report from the report options that the saved report brings up: a PDF viewer is asked to show it. */
	private static void opened(Activity screen, MomentApp app) throws Exception {
		QuickActionBar options = (QuickActionBar) shadowOf(app).getLatestPopupWindow();
		ProgramStart.clickAction(options, "id:search");
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
	}
}
