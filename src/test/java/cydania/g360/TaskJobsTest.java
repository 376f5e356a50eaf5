package cydania.g360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import cydania.g360.activities.ActFormInstance;
import cydania.g360.activities.ActForms;
import cydania.g360.activities.ActOverview;
import cydania.g360.activities.ActTaskManager;
import cydania.g360.activities.ActTaskPool;
import cydania.g360.activities.ActTourManager;
import cydania.g360.activities.MomentApp;
import cydania.g360.config.MomentConfig;
import cydania.g360.data.forms.FormInstance;
import cydania.g360.data.task.TaskComment;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.task.TourInfo;
import cydania.g360.data.value.Item;
import cydania.g360.data.value.Value;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.listAdapters.FormsNewListAdapter;
import cydania.g360.listAdapters.TourListAdapter;
import cydania.g360.logic.datahandler.ModuleViewHandler;
import cydania.g360.logic.datahandler.TaskDataHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The task jobs from the dashboard, each through the screens a user works with: the task manager,
 * the tour manager and the forms.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskJobsTest {

	private static final UUID TOUR = UUID.fromString("d8192a30-8888-4d2e-9f30-000000000001");
	private static final UUID SLOT = UUID.fromString("9c4f5d70-4444-4d9e-af41-000000000001");
	private static final UUID POOL = UUID.fromString("9c4f5d70-4444-4d9e-af41-000000000005");
	private static final UUID CODRIVEN = UUID.fromString("9c4f5d70-4444-4d9e-af41-000000000006");

	@Rule
	public final ProgramStart program = new ProgramStart();

	@Test
	public void taskManagerShowsTheSeededSlotAndStartsIt() throws Exception {
		ActOverview overview = program.overview();
		MomentApp app = (MomentApp) overview.getApplication();
		// the device's clock within the seeded slot of anna (8:00 to 10:00), when she may start it
		ActTaskManager manager = taskManagerOnTheSlotsDay(overview, SLOT).get();
		ExpandableListView day = manager.findViewById(R.id.expandableTaskList);
		int row = position(day, SLOT);
		TaskSlot slot = (TaskSlot) day.getItemAtPosition(row);
		assertEquals(TaskSlot.STATE_ACTIVE, slot.getClientStatus());

		// a tap opens the slot's menu; start, then confirm in the start check
		ProgramStart.tapRow(day, row);
		QuickActionBar menu = (QuickActionBar) shadowOf(app).getLatestPopupWindow();
		ProgramStart.clickAction(menu, "id:taskrun");
		DialogFragment check = (DialogFragment) manager.getSupportFragmentManager().findFragmentByTag("fragment_taskstart");
		ProgramStart.tap(check.getView().findViewById(R.id.LLDBLeft));

		// the slot runs, in the Mosys DB and then at the back end
		assertEquals(TaskSlot.STATE_RUNNING, DaoFactory.getInstance().createTaskSlotDao().getById(SLOT).getClientStatus());
		assertEquals(SLOT, app.getCurrentTaskId());
		ProgramStart.waitFor(() -> "1".equals(program.server.row("Resource2TaskSlot", SLOT.toString()).get("status")));

		// the drawer's month entry shows the month of the slot
		ProgramStart.pickFromDrawer(manager, "id:month");
		assertTrue(((TextView) manager.findViewById(R.id.CalendarHeaderInfo1)).getText().toString().endsWith(" 2026"));
	}

	@Test
	public void slotPlannedWithACoDriverAsksForTheCoDriver() throws Exception {
		ActOverview overview = program.overview();
		PreferenceHelper.saveBoolean(overview, "TASK_RESOURCE_ENABLED", true);
		PreferenceHelper.saveBoolean(overview, "TASK_CHECK_CO_DRIVER", true);
		// anna's afternoon slot, planned with ben as her co-driver, while her working time runs
		ActTaskManager manager = taskManagerOnTheSlotsDay(overview, CODRIVEN).get();
		ExpandableListView day = manager.findViewById(R.id.expandableTaskList);

		// a tap opens the slot's menu; start, then confirm in the start check
		ProgramStart.tapRow(day, position(day, CODRIVEN));
		ProgramStart.clickAction((QuickActionBar) shadowOf(manager.getApplication()).getLatestPopupWindow(), "id:taskrun");
		DialogFragment check = (DialogFragment) manager.getSupportFragmentManager().findFragmentByTag("fragment_taskstart");
		ProgramStart.tap(check.getView().findViewById(R.id.LLDBLeft));

		// the co-driver question offers ben's recording; going on without him starts the slot
		DialogFragment question = (DialogFragment) manager.getSupportFragmentManager().findFragmentByTag("time4teams_co_driver");
		assertNotNull(ProgramStart.findText(question.getView(), String.format(manager.getCustomString(R.string.START_TIMEREC_4_CO_DRIVER), "Moser, Ben")));
		ProgramStart.clickWithText(question.getView(), manager.getCustomString(R.string.TASK_CONTINUE_WITHOUT_CO_DRIVER));
		assertEquals(TaskSlot.STATE_RUNNING, DaoFactory.getInstance().createTaskSlotDao().getById(CODRIVEN).getClientStatus());
	}

	@Test
	public void slotCommentIsListedWhenTheCommentsAreReopened() throws Exception {
		ActOverview overview = program.overview();
		ActivityController<ActTaskManager> tasks = taskManagerOnTheSlotsDay(overview, SLOT);
		ActTaskManager manager = tasks.get();

		// the slot's comments: a new one is written and sent, then the comments are closed
		DialogFragment comments = comments(manager);
		ProgramStart.tap(comments.getView().findViewById(R.id.LLDBLeft));
		DialogFragment text = (DialogFragment) manager.getSupportFragmentManager().findFragmentByTag("defaultitem_text");
		ProgramStart.find(text.getView(), EditText.class).setText("Meter sealed");
		ProgramStart.tap(text.getView().findViewById(R.id.LLDBRight));
		ProgramStart.tap(comments.getView().findViewById(R.id.LLDBRight));

		// reopened, they list it and the office's comment synced from the back end
		assertListed(comments(manager));

		// back on the dashboard and into the tasks again, the reloaded list's slot lists them too
		manager.onBackPressed();
		assertEquals(ActOverview.class.getName(), shadowOf(manager).getNextStartedActivity().getComponent().getClassName());
		tasks.pause().stop().destroy();
		assertListed(comments(taskManagerOnTheSlotsDay(overview, SLOT).get()));
	}

	/** The comments list the seeded one and the new one, each in a shown row with its date. */
	private static void assertListed(DialogFragment comments) {
		ListView list = ProgramStart.find(comments.getView(), ListView.class);
		assertEquals(2, list.getChildCount());
		for (int i = 0; i < 2; i++) {
			View row = list.getChildAt(i);
			assertTrue(row.isShown());
			assertTrue(((TextView) row.findViewById(R.id.TCLabelDate)).getText().toString().startsWith("("));
		}
		assertEquals("Key at the neighbour", ((TextView) list.getChildAt(0).findViewById(R.id.TCText)).getText().toString());
		assertEquals("Meter sealed", ((TextView) list.getChildAt(1).findViewById(R.id.TCText)).getText().toString());
	}

	/** Opens the comments of the seeded slot from its menu. */
	private static DialogFragment comments(ActTaskManager manager) {
		ExpandableListView day = manager.findViewById(R.id.expandableTaskList);
		int row = position(day, SLOT);
		ProgramStart.tapRow(day, row);
		ProgramStart.clickAction((QuickActionBar) shadowOf(manager.getApplication()).getLatestPopupWindow(), "id:comment");
		return (DialogFragment) manager.getSupportFragmentManager().findFragmentByTag("fragment_comment");
	}

	@Test
	public void tourManagerShowsTheSeededTourWithItsSlot() throws Exception {
		ActOverview overview = program.overview();
		// the device's clock on the seeded tour's day
		TaskSlot seeded = DaoFactory.getInstance().createTaskSlotDao().getById(SLOT);
		Controller.get().clock_setCurrentTimeMillis(seeded.getValidFrom().getTime());
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TOUR);
		Intent open = shadowOf(overview).getNextStartedActivity();
		assertEquals(ActTourManager.class.getName(), open.getComponent().getClassName());
		ActTourManager tours = Robolectric.buildActivity(ActTourManager.class, open).setup().get();
		ListView list = tours.findViewById(R.id.taskList);
		ProgramStart.waitFor(() -> list.getAdapter() instanceof TourListAdapter);
		assertEquals(1, list.getAdapter().getCount());
		TourInfo tour = (TourInfo) list.getAdapter().getItem(0);
		assertEquals(TOUR, tour.getTour().getId());
		assertEquals("Heating round", tour.getTour().getDescription());
		assertEquals(1, tour.getTourSlots().size());
		assertEquals(SLOT, tour.getTourSlots().get(0).getId());
		// the tour list's day header is filled and shown
		assertTrue(tours.findViewById(R.id.LLHeaderMain).isShown());

		// a tap on its row, shown at the default screen size, opens the task screen on the tour
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getChildCount());
		ProgramStart.tapRow(list, 0);
		Intent tasks = shadowOf(tours).getNextStartedActivityForResult().intent;
		assertEquals(ActTaskManager.class.getName(), tasks.getComponent().getClassName());
		assertEquals(TOUR, tasks.getSerializableExtra("SHOWFINISHED"));
		ActTaskManager manager = Robolectric.buildActivity(ActTaskManager.class, tasks).setup().get();
		ListView slots = manager.findViewById(R.id.taskList);
		// the slot's row is shown below the tour header
		ProgramStart.waitFor(() -> slots.getAdapter() != null && slots.getChildCount() == 1);
		assertEquals(SLOT, ((TaskSlot) slots.getAdapter().getItem(0)).getId());
		// the tour header stands in for the day header, which the tour's task screen leaves out
		assertFalse(manager.findViewById(R.id.LLHeaderMain).isShown());
	}

	@Test
	public void taskPoolSlotIsTakenWithItsPlanningName() throws Exception {
		ActOverview overview = program.overview();
		MomentApp app = (MomentApp) overview.getApplication();
		PreferenceHelper.saveBoolean(overview, "REQUIRE_PLANNING_COMMENT", true);
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TASKPOOL);
		Intent open = shadowOf(overview).getNextStartedActivity();
		assertEquals(ActTaskPool.class.getName(), open.getComponent().getClassName());
		ActTaskPool pool = Robolectric.buildActivity(ActTaskPool.class, open).setup().get();
		ListView slots = pool.findViewById(R.id.taskList);
		ProgramStart.waitFor(() -> slots.getAdapter() != null && slots.getAdapter().getCount() == 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(POOL, ((TaskSlot) slots.getAdapter().getItem(0)).getId());

		// the device's clock at 7:10:30, so the dialog starts the slot at the next full hour, 8:00
		Calendar now = Calendar.getInstance();
		now.set(2026, Calendar.DECEMBER, 15, 7, 10, 30);
		Controller.get().clock_setCurrentTimeMillis(now.getTimeInMillis());

		// a tap opens the slot's menu; take it, pick its end, give the planning name the dialog asks for and accept
		ProgramStart.tapRow(slots, 0);
		QuickActionBar menu = (QuickActionBar) shadowOf(app).getLatestPopupWindow();
		ProgramStart.clickAction(menu, "id:finish");
		DialogFragment take = (DialogFragment) pool.getSupportFragmentManager().findFragmentByTag("moveDialog");
		assertEquals("08:00", ((TextView) take.getView().findViewById(R.id.PJFromText)).getText().toString());
		ProgramStart.tap(take.getView().findViewById(R.id.PJTimeTo));
		DialogFragment end = (DialogFragment) pool.getSupportFragmentManager().findFragmentByTag("fragement_datepicker");
		List<EditText> hourAndMinute = ProgramStart.findAll(end.getView(), EditText.class);
		hourAndMinute.get(0).setText("9");
		hourAndMinute.get(1).setText("30");
		ProgramStart.tap(end.getView().findViewById(R.id.LLDBRight));
		assertEquals("09:30", ((TextView) take.getView().findViewById(R.id.PJTimeToText)).getText().toString());
		ProgramStart.tap(take.getView().findViewById(R.id.RLPJComment));
		DialogFragment name = (DialogFragment) pool.getSupportFragmentManager().findFragmentByTag("fragement_textedit");
		ProgramStart.find(name.getView(), EditText.class).setText("Berger visit");
		ProgramStart.tap(name.getView().findViewById(R.id.LLDBRight));
		ProgramStart.tap(take.getView().findViewById(R.id.LLDBLeft));

		// the slot is planned and keeps the name, in the Mosys DB and then at the back end
		TaskSlot taken = DaoFactory.getInstance().createTaskSlotDao().getById(POOL);
		assertEquals("Berger visit", taken.getClientInfo());
		assertNotNull(taken.getPlannedFrom());
		ProgramStart.waitFor(() -> "Berger visit".equals(program.server.row("Resource2TaskSlot", POOL.toString()).get("clientInfo")));
		// the back end stores the picked span, 8:00 to 9:30
		assertEquals("90", program.server.row("Resource2TaskSlot", POOL.toString()).get("durationMinutes"));
	}

	@Test
	public void formsCreatesAFormStoresAValueAndSyncsIt() throws Exception {
		ActOverview overview = program.overview();
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_FORMS);
		Intent open = shadowOf(overview).getNextStartedActivityForResult().intent;
		assertEquals(ActForms.class.getName(), open.getComponent().getClassName());
		ActForms forms = Robolectric.buildActivity(ActForms.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// the new page lists the seeded form; a tap creates an instance and opens it
		ListView available = findList(forms.getWindow().getDecorView(), FormsNewListAdapter.class);
		assertEquals(1, available.getAdapter().getCount());
		ProgramStart.tapRow(available, 0);
		Intent fill = shadowOf(forms).getNextStartedActivityForResult().intent;
		assertEquals(ActFormInstance.class.getName(), fill.getComponent().getClassName());
		UUID formId = (UUID) fill.getSerializableExtra("NEXTSTATE");
		FormInstance stored = DaoFactory.getInstance().createFormInstanceDao().getById(formId);
		assertNotNull(stored);
		assertEquals(FormInstance.STATUS_EDIT, stored.getStatus());

		// the remark is typed into its text dialog and confirmed
		ActFormInstance instance = Robolectric.buildActivity(ActFormInstance.class, fill).setup().get();
		ExpandableListView values = ProgramStart.find(instance.getWindow().getDecorView(), ExpandableListView.class);
		ProgramStart.tapRow(values, 0);
		DialogFragment dialog = (DialogFragment) instance.getSupportFragmentManager().findFragmentByTag("input_string");
		ProgramStart.find(dialog.getView(), EditText.class).setText("Boiler checked");
		ProgramStart.tap(dialog.getView().findViewById(R.id.LLDBRight));
		List<Value> saved = DaoFactory.getInstance().createValueDao().getValuesForFormId(formId);
		assertEquals(1, saved.size());
		assertEquals("Boiler checked", saved.get(0).getValue());

		// the next sync takes the form and its value to the back end
		((MomentApp) overview.getApplication()).doSync();
		String valueId = saved.get(0).getId().toString();
		ProgramStart.waitFor(() -> program.server.row("Value", valueId) != null);
		assertEquals("Boiler checked", program.server.row("Value", valueId).get("value"));
		assertNotNull(program.server.row("FormInstance", formId.toString()));
	}

	/** The flat list position of the slot's row, or -1. */
	static int position(ExpandableListView list, UUID slot) {
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		for (int g = 0; adapter != null && g < adapter.getGroupCount(); g++)
			for (int c = 0; c < adapter.getChildrenCount(g); c++)
				if (slot.equals(((TaskSlot) adapter.getChild(g, c)).getId()))
					return list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
		return -1;
	}

	/**
	 * The task manager that the tasks module opens on the slot's day, the device's clock an hour into
	 * the slot, once the slot is listed.
	 */
	static ActivityController<ActTaskManager> taskManagerOnTheSlotsDay(ActOverview overview, UUID slot) throws Exception {
		PreferenceHelper.saveBoolean(overview, MomentConfig.KEY_TASK_HASOVERVIEW, false);
		Controller.get().clock_setCurrentTimeMillis(DaoFactory.getInstance().createTaskSlotDao().getById(slot).getValidFrom().getTime() + DateHelpers.MILLIS_HOUR);
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_TASKS);
		Intent open = shadowOf(overview).getNextStartedActivity();
		assertEquals(ActTaskManager.class.getName(), open.getComponent().getClassName());
		ActivityController<ActTaskManager> manager = Robolectric.buildActivity(ActTaskManager.class, open).setup();
		ExpandableListView day = manager.get().findViewById(R.id.expandableTaskList);
		ProgramStart.waitFor(() -> position(day, slot) >= 0);
		shadowOf(Looper.getMainLooper()).idle();
		return manager;
	}

	/** The first list in the view's tree whose adapter is of the type. */
	static ListView findList(View view, Class<? extends ListAdapter> adapter) {
		if (view instanceof ListView && adapter.isInstance(((ListView) view).getAdapter()))
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findList(((ViewGroup) view).getChildAt(i), adapter);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void aClearedNumberInTheModuleSettingsKeepsTheSetting() throws Exception {
		ActOverview overview = program.overview();
		PreferenceHelper.saveInt(overview, "TASK_MINDURATINCHECK", 5);
		ActTaskManager manager = taskManagerOnTheSlotsDay(overview, SLOT).get();

		// in admin mode the task manager's module settings list the whole-number setting; its row opens the number dialog
		((MomentApp) manager.getApplication()).setAdminMode(true);
		manager.handleMenuAction("id:adminmodul");
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment settings = (DialogFragment) manager.getSupportFragmentManager().findFragmentByTag("modulsettings");
		ListView list = ProgramStart.find(settings.getView(), ListView.class);
		int row = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if ("TASK_MINDURATINCHECK".equals(((Item) list.getAdapter().getItem(i)).getiKey()))
				row = i;
		ProgramStart.tap(ProgramStart.rowInSight(list, row));
		shadowOf(Looper.getMainLooper()).idle();

		// the field emptied and confirmed: the setting keeps its number
		DialogFragment number = (DialogFragment) manager.getSupportFragmentManager().findFragmentByTag("textpicker");
		ProgramStart.find(number.getView(), EditText.class).setText("");
		ProgramStart.tap(number.getView().findViewById(R.id.LLDBRight));
		ProgramStart.tap(settings.getView().findViewById(R.id.LLDBRight));
		assertEquals(5, PreferenceHelper.getInt(manager, "TASK_MINDURATINCHECK", 0));
	}

	@Test
	public void finishingASlotWithACommentStoresTheComment() throws Exception {
		ActOverview overview = program.overview();
		ActTaskManager manager = taskManagerOnTheSlotsDay(overview, SLOT).get();
		TaskSlot slot = DaoFactory.getInstance().createTaskSlotDao().getSingleWithAllInfo(SLOT, manager);

		// the slot is finished with a comment, as the task list does
		assertTrue(new TaskDataHandler(manager, null).setTaskSlotState(slot, 2, 0, "Meter replaced"));
		boolean stored = false;
		for (TaskComment comment : DaoFactory.getInstance().createTaskCommentDao().getAll())
			stored |= SLOT.equals(comment.getSlot_oid()) && "Meter replaced".equals(comment.getMessage());
		assertTrue(stored);
	}
}
