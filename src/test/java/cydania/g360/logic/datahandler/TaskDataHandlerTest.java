/*
 * Tests TaskDataHandler's grouping of slots by state and its holiday and absence overlap filters.
 * The grouping test builds a Controller service without starting it. It injects a Clock and the
 * static singleton through reflection, because the handler reads the date from the service's
 * clock. tearDown clears the singleton again so later tests do not see this controller. The
 * overlap test needs no service and calls only the static matching helpers.
 */
package cydania.g360.logic.datahandler;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import cydania.g360.data.absence.Absence;
import cydania.g360.data.absence.Holiday;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.task.TaskSlotGroup;
import cydania.g360.gui.controls.WeekViewEvent;
import cydania.g360.util.DateHelpers;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.time.Clock;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TaskDataHandlerTest {

	/**
	 * Runs even after a failed test, so the injected controller never carries over.
	 */
	@After
	public void tearDown() throws Exception {
		set(null, "_singleton", null);
	}

	@Test
	public void groupsByStateInTheModeTheNextHandlerKeeps() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// the handler reads the date from the service's clock
		Controller controller = Robolectric.buildService(Controller.class).get();
		set(controller, "_clock", new Clock());
		set(null, "_singleton", controller);

		TaskDataHandler handler = new TaskDataHandler(context, null);
		// Sort mode 5 is set here so the last assertion can check that a newly built handler keeps
		// it.
		handler.setSortMode(5);
		handler.setGroupMode(TaskDataHandler.GROUP_MODE_STATE);
		// Two active slots show that slots keep their input order within a group.
		TaskSlot done = slot(TaskSlot.STATE_FINISHED), open = slot(TaskSlot.STATE_ACTIVE), running = slot(TaskSlot.STATE_RUNNING), open2 = slot(TaskSlot.STATE_ACTIVE);
		handler.initTaskSlotGroups(List.of(done, open, running, open2));

		// running first, then open, then done; empty states (stopped, canceled) get no group
		List<TaskSlotGroup> groups = handler.getGroups();
		// Four slots in three distinct states give three groups, ordered running, active,
		// finished.
		assertEquals(3, groups.size());
		assertEquals(List.of(running), groups.get(0).getSlots());
		assertEquals(List.of(open, open2), groups.get(1).getSlots());
		assertEquals(List.of(done), groups.get(2).getSlots());

		// ActTaskManager builds a new handler for every load: the chosen modes stay
		assertEquals(5, new TaskDataHandler(context, null).getSortMode());
	}

	@Test
	public void aHolidayOrAbsenceBeginningInASlotAndEndingAfterItOverlapsIt() {
		// a slot from 08:00 to 12:00; the holiday and the absence from 10:00 to 14:00
		Date from = new Date(8 * DateHelpers.MILLIS_HOUR), to = new Date(12 * DateHelpers.MILLIS_HOUR);
		Holiday holiday = new Holiday(UUID.randomUUID(), 0, "holiday", null, false, true);
		Absence absence = new Absence(UUID.randomUUID(), UUID.randomUUID(), 0, 0, 0, null, true);
		for (WeekViewEvent event : List.of(holiday, absence)) {
			// Times count hours from the epoch, the same base as from and to, so 10:00 to 14:00
			// starts inside 08:00 to 12:00 and ends two hours after it.
			event.setStartTime(time(10));
			event.setEndTime(time(14));
		}
		// Both helpers keep the item: an interval that begins inside the slot counts as
		// overlapping even though it ends past the slot.
		assertEquals(List.of(holiday), TaskDataHandler.getHolidaysMatchingDate(from, to, List.of(holiday)));
		assertEquals(List.of(absence), TaskDataHandler.getAbsenceMatchingDate(from, to, List.of(absence)));
	}

	private static Calendar time(int hour) {
		Calendar c = Calendar.getInstance();
		// Counts hour * MILLIS_HOUR from the epoch, matching the Date bounds built in the test.
		c.setTimeInMillis(hour * DateHelpers.MILLIS_HOUR);
		return c;
	}

	private static TaskSlot slot(int state) {
		return new TaskSlot(UUID.randomUUID(), UUID.randomUUID(), state, null, null, 0, null, 0);
	}

	private static void set(Object target, String name, Object value) throws Exception {
		// The clock and the singleton are both Controller fields; a null target sets the static
		// one.
		Field field = Controller.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}
}
