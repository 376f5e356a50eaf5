package cydania.g360;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import cydania.g360.activities.ActChats;
import cydania.g360.activities.ActOverview;
import cydania.g360.activities.ActTaskManager;
import cydania.g360.activities.MomentApp;
import cydania.g360.chat.ChatController;
import cydania.g360.chat.data.ChatMessage;
import cydania.g360.chat.data.ChatMessageReceiver;
import cydania.g360.chat.data.ChatUser;
import cydania.g360.chat.helpers.MessageHelper;
import cydania.g360.chat.helpers.XMLHelper;
import cydania.g360.data.assettracking.ResourcePositionLink;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.gui.controls.QuickActionBar;
import cydania.g360.logic.datahandler.ExternalFileStorageHandler;
import cydania.g360.logic.datahandler.FileDataHandler;
import cydania.g360.logic.datahandler.ModuleViewHandler;
import cydania.g360.logic.datahandler.NotificationHandler;
import cydania.g360.util.DateHelpers;
import cydania.g360.util.FileHelper;
import cydania.g360.util.PreferenceHelper;

import dravaria.android.aMobis.dualClient.Controller;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The resource jobs from the dashboard, each through the dialogs and screens a user works with: places,
 * resource tracking, chat, documents and cloud storage.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceJobsTest {

	private static final UUID ANNA = UUID.fromString("6f1c2a40-1111-4a6b-9c1e-000000000001");
	private static final UUID PLACE = UUID.fromString("6f1c2a40-1111-4a6b-9c1e-000000000011");
	private static final UUID BEN = UUID.fromString("6f1c2a40-1111-4a6b-9c1e-000000000002");
	private static final UUID DRILL = UUID.fromString("6f1c2a40-1111-4a6b-9c1e-000000000012");
	private static final UUID SLOT = UUID.fromString("9c4f5d70-4444-4d9e-af41-000000000001");

	@Rule
	public final ProgramStart program = new ProgramStart();

	@Test
	public void placesLinksTheUserToAPlaceAndUnlinksHer() throws Exception {
		ActOverview overview = program.overview();
		PreferenceHelper.saveBoolean(overview, "PLACE_ALLOW_LINK_EMPLOYEE", true);
		// from the place's options anna links herself to it, and a minute later unlinks herself
		for (int entry : new int[] { R.string.LINK_PLACE_MA, R.string.UNLINK_PLACE_MA }) {
			ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_PLACES);
			ListView list = ProgramStart.find(shown(overview, "dialog_places"), ListView.class);
			assertEquals(1, list.getAdapter().getCount());
			ProgramStart.tapRow(list, 0);
			View options = shown(overview, "dialog_resource_options");
			assertTrue(ProgramStart.texts(options).contains("Depot North"));
			ProgramStart.clickWithText(options, overview.getCustomString(entry));
			ProgramStart.tap(shown(overview, "frag_rpl_dialog").findViewById(R.id.LLDBLeft));
			// the next link a minute later, once this one's sync has ended
			program.synced("ResourcePositionLink", DaoFactory.getInstance().createResourcePositionLinkDao().getLastByResourceId(ANNA).getId());
			Controller.get().clock_setCurrentTimeMillis(Controller.get().clock_getCurrentTimeMillis() + DateHelpers.MILLIS_MINUTE);
		}
		ResourcePositionLink last = DaoFactory.getInstance().createResourcePositionLinkDao().getLastByResourceId(ANNA);
		assertNull(last.getTarget_oid());
		ProgramStart.waitFor(() -> program.server.row("ResourcePositionLink", last.getId().toString()) != null);
	}

	@Test
	public void trackingLinksAScannedAssetToAPlaceAndReleasesIt() throws Exception {
		ActOverview overview = program.overview();
		// a barcode scanner app, and the device's position
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		IntentFilter scan = new IntentFilter("com.google.zxing.client.android.SCAN");
		scan.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(overview.getPackageManager()).addActivityIfNotPresent(scanner);
		shadowOf(overview.getPackageManager()).addIntentFilterForActivity(scanner, scan);
		Location here = new Location("gps");
		here.setLatitude(48.2101);
		here.setLongitude(16.3702);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) overview.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", here);

		// the asset's code as source, the place's as target
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_RESOURCETRACKING);
		View link = scan(overview, shown(overview, "fragment_rpl").findViewById(R.id.RPLLLSubjectSubContainer), "D1");
		link = scan(overview, link.findViewById(R.id.RPLLLObjectSubContainer), "DN");
		ProgramStart.tap(link.findViewById(R.id.LLDBLeft));
		ResourcePositionLink linked = DaoFactory.getInstance().createResourcePositionLinkDao().getLastByResourceId(DRILL);
		assertEquals(PLACE, linked.getTarget_oid());
		program.synced("ResourcePositionLink", linked.getId());

		// the linked asset scanned again a minute later is released at the device's position
		Controller.get().clock_setCurrentTimeMillis(Controller.get().clock_getCurrentTimeMillis() + DateHelpers.MILLIS_MINUTE);
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_RESOURCETRACKING);
		ProgramStart.tap(scan(overview, shown(overview, "fragment_rpl").findViewById(R.id.RPLLLSubjectSubContainer), "D1").findViewById(R.id.LLDBLeft));
		ProgramStart.waitFor(() -> overview.getSupportFragmentManager().findFragmentByTag("gpsdialog") != null);
		ProgramStart.tap(shown(overview, "gpsdialog").findViewById(R.id.LLDBLeft));
		ResourcePositionLink released = DaoFactory.getInstance().createResourcePositionLinkDao().getLastByResourceId(DRILL);
		assertNull(released.getTarget_oid());
		assertEquals(48.2101, released.getLatitude(), 1e-4);
		ProgramStart.waitFor(() -> program.server.row("ResourcePositionLink", released.getId().toString()) != null);
	}

	@Test
	public void chatSendsAMessageToAnotherUser() throws Exception {
		ActOverview overview = program.overview();
		PreferenceHelper.saveBoolean(overview, "CHAT_ALL_USERS", true);
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_CHAT);
		Intent open = shadowOf(overview).getNextStartedActivity();
		assertEquals(ActChats.class.getName(), open.getComponent().getClassName());
		ActChats chats = Robolectric.buildActivity(ActChats.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// a new message to ben, picked from the user list; the conversation opened syncs, which has ended by the
		// time she has typed (the sync asked for while one runs is dropped)
		ProgramStart.tap(chats.findViewById(R.id.new_message));
		ListView users = ProgramStart.find(shown(chats, "frag_pickChatUser"), ListView.class);
		long lastSync = Controller.get().Mosys_getLastSuccessfulSync();
		for (int i = 0; i < users.getAdapter().getCount(); i++)
			if (((ChatUser) users.getAdapter().getItem(i)).getName().contains("Ben"))
				ProgramStart.tapRow(users, i);
		ProgramStart.waitFor(() -> Controller.get().Mosys_getLastSuccessfulSync() != lastSync && !Controller.get().Mosys_SyncRunning());
		((EditText) chats.findViewById(R.id.ETMsgBody)).setText("The drill is at the depot");
		ProgramStart.tap(chats.findViewById(R.id.IBSendMessage));
		// the conversation shows it on the sent side, which takes the long press, within its list; Back below the list
		ListView messages = chats.findViewById(R.id.LVsentMessages);
		View sentSide = messages.getChildAt(0).findViewById(R.id.LLSentMsg);
		assertTrue(sentSide.isShown() && sentSide.getHeight() > 0);
		assertTrue(ProgramStart.texts(sentSide).contains("The drill is at the depot"));
		assertTrue(messages.getChildAt(0).getBottom() <= messages.getHeight());
		View back = chats.findViewById(R.id.IBBackFromChat);
		assertTrue(back.isShown() && back.getHeight() > 0);
		ProgramStart.tap(back);
		assertTrue(chats.findViewById(R.id.FLFragmentContainerLeft).isShown());

		ChatMessage sent = null;
		for (ChatMessage m : ChatController.getInstance().getAllMessages())
			if ("The drill is at the depot".equals(m.getText_content()))
				sent = m;
		assertNotNull(sent);
		UUID id = sent.getId();
		int toBen = 0;
		for (ChatMessageReceiver r : ChatController.getInstance().getAllChatReceiver())
			if (r.getCm_oid().equals(id) && r.getR_oid().equals(BEN))
				toBen++;
		assertEquals(1, toBen);
		ProgramStart.waitFor(() -> program.server.row("ChatMsg", id.toString()) != null);
	}

	@Test
	public void docsDownloadsADocumentAndOpensIt() throws Exception {
		ActOverview overview = program.overview();
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_DOCS);
		ListView list = ProgramStart.find(shown(overview, "filelist_fragment"), ListView.class);
		assertEquals(1, list.getAdapter().getCount());
		EntityBlob doc = (EntityBlob) list.getAdapter().getItem(0);
		assertEquals("Safety rules", doc.getFileName());

		// the first tap downloads it from the back end, the second opens it
		ProgramStart.tapRow(list, 0);
		ProgramStart.waitFor(() -> doc.getStatus() == EntityBlob.STATUS_LOADED);
		ProgramStart.tapRow(list, 0);
		Intent view = shadowOf(overview).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		File stored = new File(FileHelper.getExternalFilesDir(overview), doc.getId() + ".txt");
		assertTrue(new String(Files.readAllBytes(stored.toPath())).startsWith("Safety first"));
	}

	@Test
	public void localFileSyncKeepsTheSavedFileOfADocument() throws Exception {
		ActOverview overview = program.overview();
		// the seeded document saved as the app names it (id and extension), beside a file of no document
		File dir = new File(FileHelper.getExternalFilesDir(overview));
		dir.mkdirs();
		File saved = new File(dir, "d8192a30-8888-4d2e-9f30-000000000001.txt");
		File stray = new File(dir, UUID.randomUUID() + ".txt");
		Files.write(saved.toPath(), new byte[] { 1 });
		Files.write(stray.toPath(), new byte[] { 1 });
		FileDataHandler.syncLocalFileStorage(overview);
		assertTrue(saved.exists());
		assertFalse(stray.exists());
	}

	@Test
	public void docsAddsAScannedPageToATaskAndSyncsIt() throws Exception {
		ActOverview overview = program.overview();
		MomentApp app = (MomentApp) overview.getApplication();
		// a page in the scanner app's folder, and the task manager on the day of anna's seeded slot
		File scans = new File(Environment.getExternalStorageDirectory(), FileHelper.CAM_SCANNER_FILE_DIR);
		scans.mkdirs();
		Files.write(new File(scans, "Meter reading.jpg").toPath(), new byte[] { 4, 7, 1, 1 });
		PreferenceHelper.saveBoolean(overview, "TASK_ALLOW_ADDFILES", true);
		ActTaskManager manager = TaskJobsTest.taskManagerOnTheSlotsDay(overview, SLOT).get();
		ExpandableListView day = manager.findViewById(R.id.expandableTaskList);
		int row = TaskJobsTest.position(day, SLOT);

		// the slot's menu, its documents, the import of the scanner's pages, save
		ProgramStart.tapRow(day, row);
		tapMenu(app, "id:docsadd");
		tapMenu(app, "id:new");
		ProgramStart.tap(shown(manager, "filelist_fragment").findViewById(R.id.LLDBLeft));
		EntityBlob added = null;
		for (EntityBlob b : DaoFactory.getInstance().createEntityBlobDao().getAll())
			if ("Meter reading".equals(b.getFileName()))
				added = b;
		assertNotNull(added);
		assertFalse(new File(scans, "Meter reading.jpg").exists());

		// the next sync takes it to the back end, which then serves its content
		app.doSync();
		UUID id = added.getId();
		ProgramStart.waitFor(() -> served(id) != null);
		assertArrayEquals(new byte[] { 4, 7, 1, 1 }, served(id));
	}

	@Test
	public void cloudStorageUploadsAPhotoAndTheBackEndConfirmsIt() throws Exception {
		// the Azure storage emulator (npm azurite, installed by the build) on loopback, with the rawdata container
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		File store = Files.createTempDirectory("azurite").toFile();
		Process azurite = new ProcessBuilder("target/engine/node_modules/.bin/azurite-blob", "--blobHost", "127.0.0.1", "--blobPort", String.valueOf(port),
				"--location", store.getPath(), "--silent", "--skipApiVersionCheck", "--loose").inheritIO().start();
		try {
			String account = "DefaultEndpointsProtocol=http;AccountName=devstoreaccount1;AccountKey="
					+ "Eby8vdM02xNOcqFlqUwJPLlmEtlCDXJ1OUzFT50uSRZ6IFsuFq2UVErCz4I6tq/K1SZFPTOtr/KBHBeksoGMGw==;"
					+ "BlobEndpoint=http://127.0.0.1:" + port + "/devstoreaccount1;";
			CloudBlobContainer rawdata = CloudStorageAccount.parse(account).createCloudBlobClient().getContainerReference("rawdata");
			for (int i = 0; i < 100 && !reachable(port); i++)
				Thread.sleep(100);
			rawdata.createIfNotExists();

			// the seeded photo of a form value, kept on the device for the cloud
			ActOverview overview = program.overview();
			UUID photo = UUID.fromString("d8192a30-8888-4d2e-9f30-000000000004");
			File dir = ExternalFileStorageHandler.getBaseExternalFileDir(overview);
			dir.mkdirs();
			File local = new File(dir, "EntityBlob_" + photo + ".jpg");
			Files.write(local.toPath(), new byte[] { 1, 2, 3 });
			ExternalFileStorageHandler.getInstance().resetFiles();

			ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_CLOUDSTORAGE);
			ListView list = ProgramStart.find(shown(overview, "dialog_cloudstorage"), ListView.class);
			assertEquals(1, list.getAdapter().getCount());
			EntityBlob file = (EntityBlob) list.getAdapter().getItem(0);
			assertEquals(photo, file.getId());
			assertEquals(EntityBlob.STATUS_UPLOAD_READY, file.getStatus());

			// with no storage configured the upload fails: the photo stays, to be tapped again
			ProgramStart.tapRow(list, 0);
			ProgramStart.waitFor(() -> file.getStatus() == EntityBlob.STATUS_UPLOAD_READY);
			assertTrue(local.exists());

			PreferenceHelper.saveString(overview, "TYPE_EXTERNAL_STORAGE_CONFIG", "blob");
			PreferenceHelper.saveString(overview, "BLOB_EXTERNAL_STORAGE_CONFIG", account);
			// a tap uploads it; the back end's confirmation ends with the local file removed
			ProgramStart.tapRow(list, 0);
			ProgramStart.waitFor(() -> file.getStatus() == EntityBlob.STATUS_UPLOAD_AND_DELETE_DONE);
			assertTrue(rawdata.getBlockBlobReference(file.getName()).exists());
			assertEquals(3, rawdata.getBlockBlobReference(file.getName()).downloadToByteArray(new byte[3], 0));
			assertTrue(!local.exists());
		} finally {
			azurite.destroy();
			azurite.waitFor();
			FileUtils.deleteDirectory(store);
		}
	}

	@Test
	public void cloudStorageListsAPngPhoto() throws Exception {
		// a photo kept as png, an extension the storage saves as it is
		ActOverview overview = program.overview();
		UUID photo = UUID.fromString("d8192a30-8888-4d2e-9f30-000000000004");
		File dir = ExternalFileStorageHandler.getBaseExternalFileDir(overview);
		dir.mkdirs();
		Files.write(new File(dir, "EntityBlob_" + photo + ".png").toPath(), new byte[] { 1, 2, 3 });
		ExternalFileStorageHandler.getInstance().resetFiles();

		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_CLOUDSTORAGE);
		ListView list = ProgramStart.find(shown(overview, "dialog_cloudstorage"), ListView.class);
		assertEquals(1, list.getAdapter().getCount());
		EntityBlob file = (EntityBlob) list.getAdapter().getItem(0);
		assertEquals(photo, file.getId());
		// named as a jpg photo is, "<type>_<id>", from which the upload's confirmation takes its folder
		assertEquals("EntityBlob_" + photo, file.getFileName());
	}

	/** The document's content as the back end serves it, or null while it has none. */
	private byte[] served(UUID blob) {
		try (InputStream in = new URL(program.server.getServiceUrl() + "/moment?action=downloadblob&oid=" + blob).openStream()) {
			return in.readAllBytes();
		} catch (IOException e) {
			return null;
		}
	}

	/** Taps the entry of the latest popup menu. */
	static void tapMenu(MomentApp app, String id) {
		QuickActionBar menu = (QuickActionBar) shadowOf(app).getLatestPopupWindow();
		ProgramStart.clickAction(menu, id);
	}

	private static boolean reachable(int port) {
		try (Socket s = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** The dialog fragment shown under the tag, its view. */
	private static View shown(FragmentActivity screen, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		Fragment dialog = screen.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull(tag, dialog);
		return dialog instanceof DialogFragment && ((DialogFragment) dialog).getDialog() != null
				? ((DialogFragment) dialog).getDialog().getWindow().getDecorView() : dialog.getView();
	}

	/** A tap on a scan area of the tracking dialog, the scanner app's answer, and the dialog the dashboard shows again. */
	private static View scan(ActOverview overview, View area, String code) {
		ProgramStart.tap(area);
		Intent scanner = shadowOf(overview).getNextStartedActivityForResult().intent;
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(overview);
		shadowOf(overview).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(overview);
		return shown(overview, "fragment_rpl");
	}

	@Test
	public void aChatMessageWhilePausedIsNotifiedOnce() throws Exception {
		ActOverview overview = program.overview();
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(overview);
		// a message from ben, unread, reaches the paused app
		ChatMessage message = new ChatMessage(BEN);
		message.setId(UUID.randomUUID());
		message.setText_content("Drill is back");
		message.setCreation_date(new Date());
		ChatController.getInstance().saveMessage(message);
		ChatController.getInstance().saveReceiver(new ChatMessageReceiver(UUID.randomUUID(), ANNA, message.getId()));
		ChatController.getInstance().initConversationList(false);
		try {
			overview.onMessageDataProcessed(true);

			// the handler's periodic check tells of it in the status bar; swiped away, the next check does not post it again
			NotificationManager notifications = (NotificationManager) overview.getSystemService(Context.NOTIFICATION_SERVICE);
			Object check = ReflectionHelpers.callConstructor(Class.forName(NotificationHandler.class.getName() + "$ScheduledTimerCheck"),
					ClassParameter.from(NotificationHandler.class, ((MomentApp) overview.getApplication()).getNotificationHandler()));
			ProgramStart.waitFor(() -> !Controller.get().Mosys_SyncRunning());
			((Runnable) check).run();
			assertNotNull(shadowOf(notifications).getNotification(NotificationHandler.MESSAGE_ID_NEWTEXTMESSAGE));
			notifications.cancel(NotificationHandler.MESSAGE_ID_NEWTEXTMESSAGE);
			((Runnable) check).run();
			assertNull(shadowOf(notifications).getNotification(NotificationHandler.MESSAGE_ID_NEWTEXTMESSAGE));
		} finally {
			// the chat is built afresh for a later test, as in a new process
			ChatController.getInstance().reset();
		}
	}

	@Test
	public void aTrafficMessageKeepsMarkupInItsText() {
		String xml = String.format(XMLHelper.buildXmlPattern(MessageHelper.TRAFFIC, null), 1, MessageHelper.TRAFFIC, "f", "t", "Jam", "A1 & B2", "x < y > z", "c");
		assertEquals("A1 & B2", XMLHelper.getString(xml, "Location"));
		assertEquals("x < y > z", XMLHelper.getString(xml, "Description"));
	}
}
