/*
 * Robolectric tests that print a finished slot's invoice, first through the app's menus and then
 * by calling ESC_P_BluetoothService on its own. The program rule opens the overview, taskManager
 * turns on Bluetooth and invoice requests and opens the task manager on the slot's day, and menu
 * taps the slot's row and then one menu entry. The first test pairs a shadow printer, picks it in
 * the port dialog, prints, and then checks the bytes StarIOPort recorded for that address and the
 * slot's print date. The last two tests give writeTaskLayout a one-row layout and capture the
 * handler messages or the written bytes.
 */
package cydania.g360;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import com.starmicronics.stario.StarIOPort;

import cydania.g360.activities.ActOverview;
import cydania.g360.activities.ActTaskManager;
import cydania.g360.activities.MomentApp;
import cydania.g360.bluetooth.ESC_P_BluetoothService;
import cydania.g360.bluetooth.PrinterTask;
import cydania.g360.config.MomentConfig;
import cydania.g360.data.task.Task;
import cydania.g360.data.task.TaskDescription;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.util.kXML.kXMLElement;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The printing job from the dashboard: a finished slot's invoice, drawn by the back end, printed on a
 * paired Star printer.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintJobsTest {

	/**
	 * The fixture slot that every helper looks up in the day list and in the DAO.
	 */
	private static final UUID SLOT = UUID.fromString("9c4f5d70-4444-4d9e-af41-000000000003");
	/**
	 * The same address creates the paired device and is the key for reading back what was printed.
	 */
	private static final String PRINTER = "00:11:62:0A:1B:2C";

	@Rule
	public final ProgramStart program = new ProgramStart();

	@Test
	public void taskManagerPrintsASlotsInvoiceOnAPairedPrinter() throws Exception {
		ActOverview overview = program.overview();
		MomentApp app = (MomentApp) overview.getApplication();
		// a Star printer paired with the device
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice printer = adapter.getRemoteDevice(PRINTER);
		shadowOf(printer).setName("STAR SM-L200");
		// The paired printer is the only bonded device, so the first row of the port dialog's list
		// is this printer.
		shadowOf(adapter).setBondedDevices(Set.of(printer));
		ActTaskManager manager = taskManager(overview);
		ExpandableListView day = manager.findViewById(R.id.expandableTaskList);

		// the slot's menu requests the invoice; without a printer chosen, the printer menu offers the paired one
		menu(app, day, "id:invoicereq");
		// The printer menu appears only while no printer is chosen, so the test waits until the
		// popup offers id:btconnect.
		ProgramStart.waitFor(() -> shadowOf(app).getLatestPopupWindow() instanceof QuickActionBar
				&& ((QuickActionBar) shadowOf(app).getLatestPopupWindow()).getQuickActionById("id:btconnect") != null);
		ResourceJobsTest.tapMenu(app, "id:btconnect");
		DialogFragment ports = (DialogFragment) manager.getSupportFragmentManager().findFragmentByTag("bluetoothport");
		ListView list = ProgramStart.find(ports.getDialog().getWindow().getDecorView(), ListView.class);
		// A list row may not take clicks itself, so tap goes down to the first child that does.
		tap(list.getChildAt(0));
		ProgramStart.tap(ports.getDialog().getWindow().getDecorView().findViewById(R.id.LLDBRight));
		// Connecting runs asynchronously, so the toast is the sign that the choice took effect.
		ProgramStart.waitFor(() -> "Printer connected".equals(ShadowToast.getTextOfLatestToast()));

		// print: the printer receives the invoice as Star raster lines of 384 dots, and the slot is stamped printed
		menu(app, day, "id:invoiceprint");
		// Printing runs in the background, and a nonzero print date marks the slot as stamped.
		ProgramStart.waitFor(() -> DaoFactory.getInstance().createTaskSlotDao().getById(SLOT).getInvoicePrintDate() != 0);
		byte[] printed = StarIOPort.printed(PRINTER);
		// The stream opens with ESC * r A and a first line header of 'b' and 48, 0. The line holds
		// 48 bytes of 8 dots each, which gives 384 dots.
		assertArrayEquals(new byte[] { 0x1b, '*', 'r', 'A', 'b', 48, 0 }, Arrays.copyOf(printed, 7));
		// The stream ends with ESC * r B.
		assertArrayEquals(new byte[] { 0x1b, '*', 'r', 'B' }, Arrays.copyOfRange(printed, printed.length - 4, printed.length));
		int dots = 0;
		// From index 4, each 51-byte block is a 3-byte line header followed by 48 data bytes. For
		// example, i=7 gives 3 and is counted, while i=55 gives 0 and is skipped as the next 'b'.
		for (int i = 4; i < printed.length - 4; i++)
			dots += (i - 4) % 51 >= 3 ? Integer.bitCount(printed[i] & 0xff) : 0;
		// More than 100 set dots shows the invoice was drawn and is not blank raster.
		assertTrue(dots > 100);
		assertEquals("Invoice printed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPrinterNoLongerPairedIsReportedOnce() throws Exception {
		ActOverview overview = program.overview();
		// the printer chosen before is no longer paired
		PrinterTask.setPortInfo("BT:STAR SM-L200", overview);
		ActTaskManager manager = taskManager(overview);

		menu((MomentApp) overview.getApplication(), manager.findViewById(R.id.expandableTaskList), "id:invoicereq");
		// The test waits for any printer toast first, so a different text fails the assertion
		// below rather than timing out.
		ProgramStart.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Printer"));
		assertEquals("Printer connection failed (Printer not reachable)", ShadowToast.getTextOfLatestToast());
	}

	/** The task manager on the day of anna's finished slot, with invoices on and Bluetooth on. */
	private static ActTaskManager taskManager(ActOverview overview) throws Exception {
		// Bluetooth is enabled before the manager opens, so the printing paths see an enabled
		// adapter.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		PreferenceHelper.saveBoolean(overview, MomentConfig.KEY_TASK_INVOICE_REQUEST, true);
		return TaskJobsTest.taskManagerOnTheSlotsDay(overview, SLOT).get();
	}

	/** Taps the slot's row and the menu entry with that id. */
	private static void menu(MomentApp app, ExpandableListView day, String id) {
		int row = TaskJobsTest.position(day, SLOT);
		ProgramStart.tapRow(day, row);
		ResourceJobsTest.tapMenu(app, id);
	}

	/** Taps the first view in the tree that takes taps, as the finger on a list row. */
	private static boolean tap(View view) {
		// The search is depth-first and the first clickable view wins. It returns false when no
		// view in the tree takes taps.
		if (view.hasOnClickListeners()) {
			ProgramStart.tap(view);
			return true;
		}
		// A leaf that is not a ViewGroup ends the loop at once through the instanceof check.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (tap(((ViewGroup) view).getChildAt(i)))
				return true;
		return false;
	}

	/** A slot of a task whose description's print layout has one row of these elements. */
	private static TaskSlot slotWithLayout(String elements) {
		kXMLElement config = new kXMLElement();
		// The layout sits under config/taskLayout/row, the path the print service reads for the
		// slot's description.
		config.parseString("<config><taskLayout><row>" + elements + "</row></taskLayout></config>");
		Task task = new Task();
		task.setDescription(new TaskDescription(UUID.randomUUID(), "service", "Service", config));
		TaskSlot slot = new TaskSlot(SLOT, UUID.randomUUID(), 0, null, null, 0, null, 0);
		slot.setTask(task);
		return slot;
	}

	@Test
	public void anEmptyLayoutElementDoesNotStopAnEscPPrint() {
		TaskSlot slot = slotWithLayout("<element> </element><element>Hello</element>");
		List<Object> messages = new ArrayList<>();
		// Messages are collected on the main looper, so they stay queued until the looper is
		// idled.
		Handler printer = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(msg.obj);
			}
		};
		new ESC_P_BluetoothService(RuntimeEnvironment.getApplication(), printer, false).writeTaskLayout(slot);
		// Delivers the queued messages before the list is checked.
		shadowOf(Looper.getMainLooper()).idle();
		// The blank element must not end the print early. Exactly one FINISHED message is
		// expected.
		assertEquals(List.of("FINISHED"), messages);
	}

	@Test
	public void anUnpairedDollarSignIsPrintedAsText() {
		TaskSlot slot = slotWithLayout("<element>Fee 5$ cash</element>");
		StringBuilder printed = new StringBuilder();
		// Overriding write captures every byte in place of a Bluetooth send. ISO-8859-1 maps each
		// byte to one char, so '$' reads back unchanged.
		new ESC_P_BluetoothService(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()), false) {
			@Override
			public boolean write(byte[] data) {
				printed.append(new String(data, StandardCharsets.ISO_8859_1));
				return true;
			}
		}.writeTaskLayout(slot);
		// On failure, the message shows everything that was written.
		assertTrue(printed.toString(), printed.toString().contains("Fee 5$ cash"));
	}
}
