/*
 * Drives PickerDialogHandler's text and date-time picker dialogs inside a FragmentActivity built
 * by Robolectric. Each dialog is shown through the support fragment manager, and the main looper
 * is idled so the dialog's view exists. The LLDBRight and LLDBLeft buttons are then clicked, and
 * one shared listener records the picked texts and any dismissal. The text test covers bounds from
 * setMinMax, the warning-only variant and backing out. The date-time test scrolls the TimePicker
 * into sight and reads the chosen time back from the collected Date.
 */
package cydania.g360.gui.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

import cydania.g360.ProgramStart;
import cydania.g360.R;
import cydania.g360.activities.MomentApp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = MomentApp.class)
public class PickerDialogHandlerTest {

	/**
	 * Collects every confirmed text in order; it is cleared between dialogs because one listener
	 * serves them all.
	 */
	private final List<String> picked = new ArrayList<String>();
	/**
	 * Set by any dismissal and never reset within a test.
	 */
	private boolean dismissed;

	private final PickerDialogHandler.OnTextPickedListener listener = new PickerDialogHandler.OnTextPickedListener() {
		@Override
		public void onTextPicked(String text) {
			picked.add(text);
		}

		@Override
		public void onTextDismissed() {
			dismissed = true;
		}
	};

	private static PickerDialogHandler.TextPickerDialog show(PickerDialogHandler.TextPickerDialog dialog) {
		// Each call builds a new activity, so dialogs from earlier steps do not share a fragment
		// manager.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		dialog.show(activity.getSupportFragmentManager(), "picker");
		// Idling runs the pending fragment transaction; without it getView() would not yet return
		// the dialog's view.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private static void click(PickerDialogHandler.TextPickerDialog dialog, int id) {
		dialog.getView().findViewById(id).performClick();
		// Idling after the click lets any posted listener call or dismissal run before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void numberOutsideItsBoundsIsRefusedUnlessOnlyWarnedAndBackingOutReportsNothingPicked() {
		PickerDialogHandler.TextPickerDialog dialog = PickerDialogHandler.TextPickerDialog.newInstance(listener);
		dialog.setInputMode(1);
		// With bounds 1 to 10 and empty results refused, neither the empty field nor 11 reaches
		// the listener below.
		dialog.setMinMax(1, 10);
		dialog.setAllowEmptyResult(false);
		show(dialog);
		EditText text = ProgramStart.find(dialog.getView(), EditText.class);

		text.setText("");
		click(dialog, R.id.LLDBRight);
		text.setText("11");
		click(dialog, R.id.LLDBRight);
		assertTrue(picked.isEmpty());

		// 10 equals the upper bound and is accepted, so the bound is inclusive.
		text.setText("10");
		click(dialog, R.id.LLDBRight);
		assertEquals(List.of("10"), picked);

		picked.clear();
		dialog = PickerDialogHandler.TextPickerDialog.newInstance(listener);
		dialog.setInputMode(1);
		dialog.setMinMax(1, 10);
		// With the constraint warning on, 11 still goes through to the listener: the bound only
		// warns.
		dialog.setConstraintWarning(true);
		show(dialog);
		ProgramStart.find(dialog.getView(), EditText.class).setText("11");
		click(dialog, R.id.LLDBRight);
		assertEquals(List.of("11"), picked);

		// back: nothing is picked, the listener hears of the dismissal
		picked.clear();
		// A dialog with default settings: the typed text is dropped when the left button backs
		// out.
		dialog = show(PickerDialogHandler.TextPickerDialog.newInstance(listener));
		ProgramStart.find(dialog.getView(), EditText.class).setText("typed");
		click(dialog, R.id.LLDBLeft);
		assertTrue(picked.isEmpty());
		assertTrue(dismissed);
	}

	@Test
	public void theClockUnderTheCalendarIsScrolledToAndItsTimePicked() {
		List<Date> dates = new ArrayList<Date>();
		// dates::add collects every Date the dialog confirms.
		PickerDialogHandler.DateTimePickerDialog dialog = PickerDialogHandler.DateTimePickerDialog.newInstance(dates::add);
		dialog.setDate(new Date());
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		dialog.show(activity.getSupportFragmentManager(), "picker");
		shadowOf(Looper.getMainLooper()).idle();

		// at the default size the clock is below the calendar: scrolled to, it is in sight with its size
		TimePicker clock = ProgramStart.find(dialog.getView(), TimePicker.class);
		// Asks the enclosing scrolling parent to bring the whole clock into view at once, as a
		// user scrolling below the calendar would.
		clock.requestRectangleOnScreen(new Rect(0, 0, clock.getWidth(), clock.getHeight()), true);
		shadowOf(Looper.getMainLooper()).idle();
		// A non-zero height and a visible rectangle show that the clock is laid out and can be
		// reached at the default dialog size.
		assertTrue(clock.getHeight() > 0 && clock.getGlobalVisibleRect(new Rect()));
		clock.setHour(14);
		clock.setMinute(30);
		// The right button confirms; the first collected Date must carry the clock's 14:30.
		ProgramStart.tap(dialog.getView().findViewById(R.id.LLDBRight));
		Calendar picked = Calendar.getInstance();
		picked.setTime(dates.get(0));
		assertEquals(14, picked.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, picked.get(Calendar.MINUTE));
	}
}
