package cydania.g360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothProfile;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Environment;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import cydania.g360.activities.ActFormInstance;
import cydania.g360.activities.ActForms;
import cydania.g360.activities.ActMeasurement;
import cydania.g360.activities.ActNFC;
import cydania.g360.activities.ActOverview;
import cydania.g360.activities.ActTaskManager;
import cydania.g360.activities.ActVideoCapture;
import cydania.g360.activities.MomentApp;
import cydania.g360.barcode.BarcodeBroadcastReceiver;
import cydania.g360.config.MomentConfig;
import cydania.g360.data.checklist.CheckListItem;
import cydania.g360.data.checklist.ValueCheckItem;
import cydania.g360.data.forms.FormDescription;
import cydania.g360.data.forms.FormInfo;
import cydania.g360.data.identifiers.IdentifierAssignment;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.data.resources.Resource;
import cydania.g360.data.task.TaskSlot;
import cydania.g360.data.value.Value;
import cydania.g360.data.value.ValueDescription;
import cydania.g360.db.daos.AbstractDao;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.listAdapters.FormsNewListAdapter;
import cydania.g360.logic.datahandler.FormDataHandler;
import cydania.g360.logic.datahandler.FormWorkFlowHandler;
import cydania.g360.logic.datahandler.ModuleViewHandler;
import cydania.g360.util.FileHelper;
import cydania.g360.util.ParserHelper;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.dualClient.Controller;
import dravaria.android.aMobis.util.UUIDHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The form and device jobs from the dashboard: a DataWedge scan, a gas measurement, a photo and a slider item
 * into the seeded form, an NFC card assigned to a resource, a recorded video saved on a task.
 */
@RunWith(RobolectricTestRunner.class)
public class FormJobsTest {

	private static final UUID REMARK = UUID.fromString("b6f70890-6666-4fb0-c163-000000000011");
	private static final UUID METER = UUID.fromString("b6f70890-6666-4fb0-c163-000000000012");
	private static final UUID PHOTO = UUID.fromString("b6f70890-6666-4fb0-c163-000000000014");
	private static final UUID SLOT = UUID.fromString("9c4f5d70-4444-4d9e-af41-000000000001");
	private static final UUID PRESSURE = UUID.fromString("b6f70890-6666-4fb0-c163-000000000013");
	private static final UUID CONDITION = UUID.fromString("b6f70890-6666-4fb0-c163-000000000015");
	private static final UUID FAIR = UUID.fromString("b6f70890-6666-4fb0-c163-000000000032");

	@Rule
	public final ProgramStart program = new ProgramStart();

	@Test
	public void dataWedgeScanFillsTheFormField() throws Exception {
		// a TC55, whose DataWedge sends its scans to the app as broadcasts
		ShadowBuild.setDevice("TC55");
		ActFormInstance form = openForm(program.overview());
		ProgramStart.tapRow(ProgramStart.find(form.getWindow().getDecorView(), ExpandableListView.class), 1);
		DialogFragment input = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("fragment_barcode");
		ProgramStart.tap(ProgramStart.find(input.getView(), Button.class));
		// the choice of scanners next to the form: the device's scanner
		QuickActionBar choice = (QuickActionBar) shadowOf(form.getApplication()).getLatestPopupWindow();
		assertTrue(choice.isShowing());
		ProgramStart.clickAction(choice, "id:moto");

		form.sendBroadcast(new Intent(BarcodeBroadcastReceiver.ACTION_RECEIVE).putExtra(BarcodeBroadcastReceiver.SCAN_RESULT, "GM-4711"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("GM-4711", valueOf(form, METER));
	}

	@Test
	public void gasMeasurementStoresTheMeasuredValueInTheForm() throws Exception {
		ActOverview overview = program.overview();
		BluetoothDevice gauge = pairedGauge(overview);

		ActFormInstance form = openForm(overview);
		ProgramStart.tapRow(ProgramStart.find(form.getWindow().getDecorView(), ExpandableListView.class), 2);
		Intent measure = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(ActMeasurement.class.getName(), measure.getComponent().getClassName());
		ActMeasurement measurement = Robolectric.buildActivity(ActMeasurement.class, measure).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// the gauge is picked from the paired devices; it connects
		DialogFragment picker = (DialogFragment) measurement.getSupportFragmentManager().findFragmentByTag("bluetoothpicker");
		ProgramStart.tapRow(ProgramStart.find(picker.getView(), ListView.class), 0);
		shadowOf(gauge).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
		shadowOf(Looper.getMainLooper()).idle();

		// a strength measurement of one minute: the gauge answers with its DATA1 string, keeps the
		// pressure, and the minute runs out
		ProgramStart.tap(measurement.findViewById(R.id.btn_request_data));
		BluetoothGatt link = shadowOf(gauge).getBluetoothGatts().get(0);
		byte[] data1 = "241;S4600ST;\r\n248;4711;\r\n12;1000.0;\r\n93;999.9;\r\n103;1000.1;\r\n10010;1013;\r\n\0".getBytes(StandardCharsets.US_ASCII);
		shadowOf(link).getGattCallback().onCharacteristicChanged(link,
				new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0), data1);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(62));
		assertNotNull(measurement.getSupportFragmentManager().findFragmentByTag("frag_measurement_finished"));

		// back on the form, the measured value is stored
		measurement.onBackPressed();
		shadowOf(form).receiveResult(measure, shadowOf(measurement).getResultCode(), shadowOf(measurement).getResultIntent());
		String stored = valueOf(form, PRESSURE);
		assertTrue(stored, stored.contains("STRENGTH") && stored.contains("1000"));
	}

	@Test
	public void photoIsStoredInTheFormAndTheCameraFileRemoved() throws Exception {
		ActOverview overview = program.overview();
		shadowOf(overview.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActFormInstance form = openForm(overview);
		ProgramStart.tapRow(ProgramStart.find(form.getWindow().getDecorView(), ExpandableListView.class), 3);
		Intent capture = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

		// the camera app writes the picture where it is told
		Uri target = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File picture = new File(FileHelper.getExternalFilesDir(form), target.getLastPathSegment());
		try (OutputStream out = new FileOutputStream(picture)) {
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		assertTrue(picture.exists());
		shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);

		assertTrue(valueOf(form, PHOTO).length() > 0);
		assertFalse(picture.exists());
	}

	@Test
	public void pickedSliderItemReachesTheBackEnd() throws Exception {
		ActOverview overview = program.overview();
		ActFormInstance form = openForm(overview);
		// the condition's items stand side by side in its row; a tap on one stores it
		View row = ProgramStart.rowInSight(ProgramStart.find(form.getWindow().getDecorView(), ExpandableListView.class), 4);
		View fair = row.findViewById(R.id.LLSlider2);
		assertEquals("Fair", ((TextView) fair.findViewById(R.id.SliderText)).getText().toString());
		ProgramStart.tap(fair);
		assertEquals("Fair", valueOf(form, CONDITION));

		// the next sync, once a running one has ended, takes the picked item to the back end
		ProgramStart.waitFor(() -> !Controller.get().Mosys_SyncRunning());
		UUID formId = (UUID) form.getIntent().getSerializableExtra("NEXTSTATE");
		UUID picked = null;
		for (Value v : DaoFactory.getInstance().createValueDao().getValuesForFormId(formId))
			if (CONDITION.equals(v.get_vdOid()))
				picked = v.getId();
		((MomentApp) overview.getApplication()).doSync();
		program.synced("Value", picked);
		assertEquals("Fair", program.server.row("Value", picked.toString()).get("value"));
		assertTrue(FAIR.toString().equalsIgnoreCase(program.server.row("Value", picked.toString()).get("key")));
	}

	@Test
	public void nfcCardIsAssignedToAResource() throws Exception {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		ActOverview overview = program.overview();
		shadowOf(overview.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);

		// the NFC screen lies behind the admin password
		overview.handleMenuAction("id:nfc");
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment password = (DialogFragment) overview.getSupportFragmentManager().findFragmentByTag("pwentry_dialog");
		ProgramStart.find(password.getView(), EditText.class).setText(
				android.preference.PreferenceManager.getDefaultSharedPreferences(overview).getString("GENERAL_ADMIN_PW", "xxxx"));
		ProgramStart.tap(password.getView().findViewById(R.id.LLDBRight));
		Intent open = shadowOf(overview).getNextStartedActivityForResult().intent;
		assertEquals(ActNFC.class.getName(), open.getComponent().getClassName());
		ActivityController<ActNFC> screen = Robolectric.buildActivity(ActNFC.class, open).setup();
		ActNFC nfc = screen.get();

		// a user is chosen
		ProgramStart.tap(nfc.findViewById(R.id.IBSRChoose));
		pickFirst(nfc, "frag_type_chooser");
		Resource user = (Resource) pickFirst(nfc, "fragment_reschooser");
		assertEquals(user.getName(), ((TextView) nfc.findViewById(R.id.NFCLLResInfo).findViewById(R.id.ResourceMainText)).getText().toString());

		// the card is read, then assigned
		ProgramStart.tap(nfc.findViewById(R.id.NFCLLTagInfo));
		Tag card = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", ClassParameter.from(byte[].class, new byte[] {4, 0x5a, 0x3c, 0x71}),
				ClassParameter.from(int[].class, new int[0]), ClassParameter.from(Bundle[].class, new Bundle[0]), ClassParameter.from(long.class, 0L));
		screen.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card));
		shadowOf(Looper.getMainLooper()).idle();
		String cardId = ((TextView) nfc.findViewById(R.id.NFCTagText)).getText().toString();
		assertEquals("045a3c71", cardId.toLowerCase());
		ProgramStart.tap(nfc.findViewById(R.id.NFCLLTagInfo));
		ProgramStart.waitFor(() -> assignment(cardId, user.getId()));
		ProgramStart.settle();

		// read again for a user, the card is named as assigned already
		ProgramStart.tap(nfc.findViewById(R.id.IBSRChoose));
		pickFirst(nfc, "frag_type_chooser");
		pickFirst(nfc, "fragment_reschooser");
		ProgramStart.tap(nfc.findViewById(R.id.NFCLLTagInfo));
		screen.newIntent(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, card));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(nfc.getSupportFragmentManager().findFragmentByTag("frag_alreadyUsed"));
	}

	@Test
	public void recordedVideoIsSavedOnTheTask() throws Exception {
		ActOverview overview = program.overview();
		MomentApp app = (MomentApp) overview.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA);
		PreferenceHelper.saveBoolean(overview, MomentConfig.KEY_TASK_ALLOW_ADD_VIDEO, true);
		TaskSlot slot = DaoFactory.getInstance().createTaskSlotDao().getById(SLOT);
		ActivityController<ActTaskManager> tasks = TaskJobsTest.taskManagerOnTheSlotsDay(overview, SLOT);
		ActTaskManager manager = tasks.get();
		ExpandableListView day = manager.findViewById(R.id.expandableTaskList);
		int row = TaskJobsTest.position(day, SLOT);

		// the slot's menu: files, record a video
		ProgramStart.tapRow(day, row);
		QuickActionBar menu = (QuickActionBar) shadowOf(app).getLatestPopupWindow();
		ProgramStart.clickAction(menu, "id:docsadd");
		menu = (QuickActionBar) shadowOf(app).getLatestPopupWindow();
		ProgramStart.clickAction(menu, "id:videorec");
		Intent record = shadowOf(manager).getNextStartedActivityForResult().intent;
		tasks.pause();

		// the camera: a back camera with a high quality profile, whose preview comes up; recording
		// starts and stops, and the recorder's file holds what the camera wrote
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH,
				ShadowCamcorderProfile.createProfile(30, CamcorderProfile.QUALITY_HIGH, 2, 2, 8000000, 30, 1280, 720, 3, 96000, 44100, 1));
		ActVideoCapture camera = Robolectric.buildActivity(ActVideoCapture.class, record).setup().get();
		SurfaceView preview = ProgramStart.find(camera.getWindow().getDecorView(), SurfaceView.class);
		for (SurfaceHolder.Callback c : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			c.surfaceCreated(preview.getHolder());
		Button button = ProgramStart.find(camera.getWindow().getDecorView(), Button.class);
		ProgramStart.tap(button);
		ProgramStart.tap(button);
		camera.onBackPressed();
		File video = new File(shadowOf(camera).getResultIntent().getStringExtra("VALUE"));
		Files.write(video.toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});

		// back on the task screen the video is offered for import and saved
		shadowOf(manager).receiveResult(record, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		tasks.resume();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment files = (DialogFragment) manager.getSupportFragmentManager().findFragmentByTag("filelist_fragment");
		ProgramStart.tap(files.getView().findViewById(R.id.LLDBLeft));
		boolean saved = false;
		for (EntityBlob blob : DaoFactory.getInstance().createEntityBlobDao().getAll(null))
			saved |= slot.getTaskID().equals(blob.getEntityGuid()) && "mp4".equals(blob.getFileExtension());
		assertTrue(saved);
		// the recording itself is taken into the app's store
		assertFalse(video.exists());
	}

	/** A new instance of the seeded form, opened from the forms module. */
	private static ActFormInstance openForm(ActOverview overview) throws Exception {
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_FORMS);
		Intent open = shadowOf(overview).getNextStartedActivityForResult().intent;
		ActForms forms = Robolectric.buildActivity(ActForms.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView available = ProgramStart.find(forms.getWindow().getDecorView(), ListView.class);
		ProgramStart.tapRow(available, 0);
		Intent fill = shadowOf(forms).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(ActFormInstance.class, fill).setup().get();
	}

	/** Bluetooth LE on and allowed, with the gas gauge paired. */
	private static BluetoothDevice pairedGauge(ActOverview overview) {
		MomentApp app = (MomentApp) overview.getApplication();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
		BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bluetooth).setEnabled(true);
		BluetoothDevice gauge = bluetooth.getRemoteDevice("00:1E:C0:11:22:33");
		shadowOf(bluetooth).setBondedDevices(Collections.singleton(gauge));
		return gauge;
	}

	/** The stored value of the form for the description, or null. */
	private static String valueOf(ActFormInstance form, UUID description) {
		UUID formId = (UUID) form.getIntent().getSerializableExtra("NEXTSTATE");
		for (Value v : DaoFactory.getInstance().createValueDao().getValuesForFormId(formId))
			if (description.equals(v.get_vdOid()))
				return v.getValue();
		return null;
	}

	/** Picks the first entry of the list in the dialog; the entry. */
	private static Object pickFirst(FragmentActivity screen, String dialogTag) {
		DialogFragment dialog = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag(dialogTag);
		ListView list = ProgramStart.find(dialog.getView(), ListView.class);
		Object item = list.getAdapter().getItem(0);
		ProgramStart.tapRow(list, 0);
		return item;
	}

	/** Whether the device's database holds an assignment of the card to the resource. */
	private static boolean assignment(String cardId, UUID resource) {
		for (IdentifierAssignment a : DaoFactory.getInstance().createIdentifierAssignmentDao().getAll(null))
			if (resource.equals(a.getR_oid()) && DaoFactory.getInstance().createIdentifierDao().getById(a.getI_oid()) != null
					&& cardId.equalsIgnoreCase(DaoFactory.getInstance().createIdentifierDao().getById(a.getI_oid()).getIdentifier_key()))
				return true;
		return false;
	}

	@Test
	public void recordingTheLastMandatoryFieldFinishesTheWorkflow() throws Exception {
		ActFormInstance form = openForm(program.overview());
		// the remark as the form's one mandatory field; the recording workflow asks for it first
		FormInfo info = FormDataHandler.getInstance().getCurrentFormInfo();
		ValueDescription remark = info.getFormDescription().getValueDescriptionById(REMARK);
		remark.setMandatory(true);
		try {
			FormWorkFlowHandler workflow = ReflectionHelpers.getField(form, "workFlowHandler");
			workflow.startWorkFlow(info, form);
			shadowOf(Looper.getMainLooper()).idle();
			DialogFragment input = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("input_string");
			ProgramStart.find(input.getView(), EditText.class).setText("Boiler checked");
			ProgramStart.tap(input.getView().findViewById(R.id.LLDBRight));
			// with it recorded, no field is left: the workflow ends with its finish dialog
			assertNotNull(form.getSupportFragmentManager().findFragmentByTag("fragment_workflowfinished"));
		} finally {
			remark.setMandatory(false);
		}
	}

	@Test
	public void availableFormsAreSortedInTheDirectionSet() throws Exception {
		ActOverview overview = program.overview();
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_FORMS);
		ActForms forms = Robolectric.buildActivity(ActForms.class, shadowOf(overview).getNextStartedActivityForResult().intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		FormsNewListAdapter available = (FormsNewListAdapter) ProgramStart.find(forms.getWindow().getDecorView(), ListView.class).getAdapter();
		FormDescription attic = new FormDescription(UUID.randomUUID());
		attic.setName("Attic survey");
		available.add(attic);

		// by name, ascending as the screen lists them; toggled, descending
		available.sortData(false);
		assertEquals("Attic survey", available.getItem(0).getName());
		available.sortData(true);
		assertEquals("Site report", available.getItem(0).getName());
		available.setSortAsc(true);
		available.sortData(false);
		assertEquals("Attic survey", available.getItem(0).getName());
	}

	@Test
	public void textTypedIntoAnEmptyFieldWithoutOverrideIsStored() throws Exception {
		// the back end's form records the remark on leaving the form (input mode 8): once stored, it is not overwritten
		changeForm("(000000000011\">.*?<inputMode>)0<", "$18<");
		try {
			ActOverview overview = program.overview();
			PreferenceHelper.saveBoolean(overview, MomentConfig.KEY_FORM_TEXTINPUTDIRECT, true);
			ActFormInstance form = openForm(overview);

			// the remark's box is open while empty; what is typed into it is stored
			View row = ProgramStart.rowInSight(ProgramStart.find(form.getWindow().getDecorView(), ExpandableListView.class), 0);
			EditText box = row.findViewById(R.id.ValueListEditText);
			assertTrue(box.isEnabled());
			box.append("Meter ");
			box.append("behind the door");
			assertEquals("Meter behind the door", valueOf(form, REMARK));
		} finally {
			FormDataHandler.getInstance().resetFormData();
		}
	}

	@Test
	public void aListWithAnyNonNumericEntryIsNotNumeric() {
		assertTrue(ParserHelper.isNANList(Arrays.asList("x", "12")));
		assertFalse(ParserHelper.isNANList(Arrays.asList("7", "12")));
	}

	@Test
	public void gaugePickedAgainDisconnectsTheLinkPickedBefore() throws Exception {
		ActOverview overview = program.overview();
		BluetoothDevice gauge = pairedGauge(overview);
		ActFormInstance form = openForm(overview);
		ProgramStart.tapRow(ProgramStart.find(form.getWindow().getDecorView(), ExpandableListView.class), 2);
		ActMeasurement measurement = Robolectric.buildActivity(ActMeasurement.class, shadowOf(form).getNextStartedActivityForResult().intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// the gauge is picked and connects
		DialogFragment picker = (DialogFragment) measurement.getSupportFragmentManager().findFragmentByTag("bluetoothpicker");
		ProgramStart.tapRow(ProgramStart.find(picker.getView(), ListView.class), 0);
		BluetoothGatt first = shadowOf(gauge).getBluetoothGatts().get(0);
		shadowOf(first).notifyConnection(gauge.getAddress());
		shadowOf(Looper.getMainLooper()).idle();

		// picked again from the Bluetooth button, the gauge gets a new link and the first one is disconnected
		ProgramStart.tap(measurement.findViewById(R.id.LLABAction0));
		shadowOf(Looper.getMainLooper()).idle();
		picker = (DialogFragment) measurement.getSupportFragmentManager().findFragmentByTag("bluetoothpicker");
		ProgramStart.tapRow(ProgramStart.find(picker.getView(), ListView.class), 0);
		assertEquals(2, shadowOf(gauge).getBluetoothGatts().size());
		assertFalse(shadowOf(first).isConnected());
	}

	@Test
	public void anEditRowReboundToAnotherFieldStoresNothingForIt() throws Exception {
		// the back end's form asks the meter number as text with a default, so both first rows are text boxes
		changeForm("(000000000012\">.*?<type>)BARCODE<(.*?)<default/>", "$1STRING<$2<default>A-100</default>");
		try {
			ActOverview overview = program.overview();
			PreferenceHelper.saveBoolean(overview, MomentConfig.KEY_FORM_TEXTINPUTDIRECT, true);
			ActFormInstance form = openForm(overview);

			// the remark's row, recycled by the list for the meter number: its default is shown, not recorded
			ExpandableListView list = ProgramStart.find(form.getWindow().getDecorView(), ExpandableListView.class);
			View row = ProgramStart.rowInSight(list, 0);
			list.getExpandableListAdapter().getGroupView(1, false, row, list);
			assertEquals("A-100", ((EditText) row.findViewById(R.id.ValueListEditText)).getText().toString());
			assertNull(valueOf(form, METER));
		} finally {
			FormDataHandler.getInstance().resetFormData();
		}
	}

	@Test
	public void aChecklistValueWhoseChecklistIsGoneStillShowsItsRow() throws Exception {
		// the back end's form takes a checklist as its remark
		changeForm("(000000000011\">.*?<type>)STRING<(.*?</externalData>)", "$1CHECKLIST<$2<externalMode>1</externalMode>");
		try {
			ActFormInstance form = openForm(program.overview());

			// its value names a checklist no longer on the device: the row is drawn all the same
			FormInfo info = FormDataHandler.getInstance().getCurrentFormInfo();
			Value value = FormDataHandler.getInstance().initNewValue(info.getFormDescription().getValueDescriptionById(REMARK));
			value.setCl_oid(UUID.randomUUID());
			value.setTimeStamp(new Date());
			FormDataHandler.getInstance().saveValue(value);
			form.refreshView(true);
			View row = ProgramStart.rowInSight(ProgramStart.find(form.getWindow().getDecorView(), ExpandableListView.class), 0);
			assertEquals("Remark", ((TextView) row.findViewById(R.id.valueListElementTextMain)).getText().toString());
		} finally {
			FormDataHandler.getInstance().resetFormData();
		}
	}

	/**
	 * Changes the back end's form descriptions; the program starts afresh, as in a new process: no form descriptions
	 * of an earlier test in this JVM. The test resets them again when it ends, for a later one.
	 */
	private void changeForm(String regex, String replacement) {
		Map<String, String> descriptions = ReflectionHelpers.getField(ReflectionHelpers.getField(program.server, "store"), "formDescriptions");
		descriptions.replaceAll((oid, xml) -> xml.replaceFirst(regex, replacement));
		FormDataHandler.getInstance().resetFormData();
	}

	@Test
	public void aSecondValueOfTheSameChecklistShowsItsOwnCheckStates() throws Exception {
		// the back end's form takes a checklist as its remark and as its meter number
		changeForm("(000000000011\">.*?<type>)STRING<(.*?</externalData>)", "$1CHECKLIST<$2<externalMode>1</externalMode>");
		changeForm("(000000000012\">.*?<type>)BARCODE<(.*?</externalData>)", "$1CHECKLIST<$2<externalMode>1</externalMode>");
		try {
			ActFormInstance form = openForm(program.overview());

			// one checklist of two points on the device; both fields record it, with opposite checks
			UUID checklist = UUID.randomUUID();
			ContentValues row = new ContentValues();
			row.put("oid", UUIDHelper.UUIDToByteArray(checklist));
			row.put("name", "Boiler");
			AbstractDao.getDb().client_InserOrUpdateRow("CheckList", row, null, null);
			CheckListItem valve = new CheckListItem(UUID.randomUUID(), checklist, "Valve", "VALVE", null, 1, false, false, true);
			CheckListItem flue = new CheckListItem(UUID.randomUUID(), checklist, "Flue", "FLUE", null, 2, false, false, true);
			DaoFactory.getInstance().createCheckListItemDao().save(valve);
			DaoFactory.getInstance().createCheckListItemDao().save(flue);
			FormInfo info = FormDataHandler.getInstance().getCurrentFormInfo();
			UUID[] fields = {REMARK, METER};
			int[][] states = {{ValueCheckItem.ITEM_CHECKED_OK, ValueCheckItem.ITEM_CHECKED_NOK}, {ValueCheckItem.ITEM_CHECKED_NOK, ValueCheckItem.ITEM_CHECKED_OK}};
			for (int i = 0; i < 2; i++) {
				Value value = FormDataHandler.getInstance().initNewValue(info.getFormDescription().getValueDescriptionById(fields[i]));
				value.setCl_oid(checklist);
				value.setTimeStamp(new Date());
				FormDataHandler.getInstance().saveValue(value);
				DaoFactory.getInstance().createValueCheckItemDao().save(new ValueCheckItem(UUID.randomUUID(), value.getId(), valve.getId(), states[i][0], System.currentTimeMillis()));
				DaoFactory.getInstance().createValueCheckItemDao().save(new ValueCheckItem(UUID.randomUUID(), value.getId(), flue.getId(), states[i][1], System.currentTimeMillis()));
			}
			form.refreshView(true);
			ExpandableListView list = ProgramStart.find(form.getWindow().getDecorView(), ExpandableListView.class);

			// the remark's checklist opened and closed, the meter number's shows the meter number's checks
			for (int i = 0; i < 2; i++) {
				ProgramStart.tapRow(list, i);
				DialogFragment shown = (DialogFragment) form.getSupportFragmentManager().findFragmentByTag("fragment_checklist");
				ExpandableListView points = ProgramStart.find(shown.getView(), ExpandableListView.class);
				assertEquals(states[i][0], ((CheckListItem) points.getExpandableListAdapter().getGroup(0)).getValueCheckItem().getStatus());
				assertEquals(states[i][1], ((CheckListItem) points.getExpandableListAdapter().getGroup(1)).getValueCheckItem().getStatus());
				shown.dismiss();
				shadowOf(Looper.getMainLooper()).idle();
			}
		} finally {
			FormDataHandler.getInstance().resetFormData();
		}
	}

	@Test
	public void aGasRowWhoseStoredValueIsNotJsonKeepsTheValue() throws Exception {
		ActFormInstance form = openForm(program.overview());

		// the gas pressure holds a value from the back end that is not JSON: the row is drawn, the value kept as it is
		FormInfo info = FormDataHandler.getInstance().getCurrentFormInfo();
		Value value = FormDataHandler.getInstance().initNewValue(info.getFormDescription().getValueDescriptionById(PRESSURE));
		value.setValue("1013 mbar");
		value.setTimeStamp(new Date());
		FormDataHandler.getInstance().saveValue(value);
		form.refreshView(true);
		View row = ProgramStart.rowInSight(ProgramStart.find(form.getWindow().getDecorView(), ExpandableListView.class), 2);
		assertEquals("Gas pressure", ((TextView) row.findViewById(R.id.valueListElementTextMain)).getText().toString());
		assertEquals("1013 mbar", value.getValue());
	}

	@Test
	public void plusOnAnEmptyPlusMinusRowCountsFromTheDefault() throws Exception {
		// the back end's form asks the remark as a counter with the default 3
		changeForm("(000000000011\">.*?<type>)STRING<(.*?)<default/>", "$1PLUSMINUSPICKER<$2<default>3</default>");
		try {
			ActFormInstance form = openForm(program.overview());

			// its stored value is emptied, so the row shows the default; plus counts on from it
			FormInfo info = FormDataHandler.getInstance().getCurrentFormInfo();
			Value value = FormDataHandler.getInstance().getValueForDescription(info.getFormDescription().getValueDescriptionById(REMARK));
			value.setValue("");
			FormDataHandler.getInstance().saveValue(value);
			form.refreshView(true);
			View row = ProgramStart.rowInSight(ProgramStart.find(form.getWindow().getDecorView(), ExpandableListView.class), 0);
			assertEquals("3", ((TextView) row.findViewById(R.id.PMText)).getText().toString());
			ProgramStart.tap(row.findViewById(R.id.PMPlusButton));
			assertEquals("4", valueOf(form, REMARK));
		} finally {
			FormDataHandler.getInstance().resetFormData();
		}
	}
}
