package cydania.g360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.CloudBlobContainer;

import cydania.g360.activities.ActChats;
import cydania.g360.activities.ActOverview;
import cydania.g360.chat.ChatController;
import cydania.g360.chat.data.ChatMessage;
import cydania.g360.chat.data.ChatMessageReceiver;
import cydania.g360.chat.data.ChatUser;
import cydania.g360.data.assettracking.ResourcePositionLink;
import cydania.g360.data.resources.EntityBlob;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.logic.datahandler.ExternalFileStorageHandler;
import cydania.g360.logic.datahandler.ModuleViewHandler;
import cydania.g360.util.FileHelper;
import cydania.g360.util.PreferenceHelper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The resource jobs from the dashboard, each through the dialogs and screens a user works with: places,
 * resource tracking, chat, documents and cloud storage.
 */
@RunWith(RobolectricTestRunner.class)
public class ResourceJobsTest {

	private static final UUID PLACE = UUID.fromString("6f1c2a40-1111-4a6b-9c1e-000000000011");
	private static final UUID BEN = UUID.fromString("6f1c2a40-1111-4a6b-9c1e-000000000002");
	private static final UUID DRILL = UUID.fromString("6f1c2a40-1111-4a6b-9c1e-000000000012");

	@Rule
	public final ProgramStart program = new ProgramStart();

	@Test
	public void placesPicksAPlaceAndShowsItsOptions() throws Exception {
		ActOverview overview = program.overview();
		overview.openModule(ModuleViewHandler.MODULE_PLACES);
		View picker = shown(overview, "dialog_places");
		ListView list = ProgramStart.find(picker, ListView.class);
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(null, 0, 0);

		View options = shown(overview, "dialog_resource_options");
		assertTrue(texts(options).contains("Depot North"));
	}

	@Test
	public void trackingLinksAnAssetToAPlace() throws Exception {
		ActOverview overview = program.overview();
		PreferenceHelper.saveBoolean(overview, "TRACKING_ALLOW_SOURCEALLRESOURCES", true);
		PreferenceHelper.saveBoolean(overview, "TRACKING_ALLOW_TARGETPICKER", true);
		PreferenceHelper.saveBoolean(overview, "TRACKING_ALLOW_LINKTOPLACE", true);
		overview.openModule(ModuleViewHandler.MODULE_RESOURCETRACKING);
		View link = shown(overview, "fragment_rpl");

		// the asset as source, the place as target, each from its picker
		link.findViewById(R.id.RPLIBSubjectManually).performClick();
		pickFirst(overview);
		link.findViewById(R.id.RPLIBObjectManually).performClick();
		pickFirst(overview);
		link.findViewById(R.id.LLDBLeft).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		ResourcePositionLink stored = DaoFactory.getInstance().createResourcePositionLinkDao().getLastByResourceId(DRILL);
		assertNotNull(stored);
		assertEquals(PLACE, stored.getTarget_oid());
		ProgramStart.waitFor(() -> program.server.row("ResourcePositionLink", stored.getId().toString()) != null);
	}

	@Test
	public void chatSendsAMessageToAnotherUser() throws Exception {
		ActOverview overview = program.overview();
		PreferenceHelper.saveBoolean(overview, "CHAT_ALL_USERS", true);
		overview.openModule(ModuleViewHandler.MODULE_CHAT);
		Intent open = shadowOf(overview).getNextStartedActivity();
		assertEquals(ActChats.class.getName(), open.getComponent().getClassName());
		ActChats chats = Robolectric.buildActivity(ActChats.class, open).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		// a new message to ben, picked from the user list
		chats.findViewById(R.id.new_message).performClick();
		ListView users = ProgramStart.find(shown(chats, "frag_pickChatUser"), ListView.class);
		for (int i = 0; i < users.getAdapter().getCount(); i++)
			if (((ChatUser) users.getAdapter().getItem(i)).getName().contains("Ben"))
				users.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) chats.findViewById(R.id.ETMsgBody)).setText("The drill is at the depot");
		chats.findViewById(R.id.IBSendMessage).performClick();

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
		overview.openModule(ModuleViewHandler.MODULE_DOCS);
		ListView list = ProgramStart.find(shown(overview, "filelist_fragment"), ListView.class);
		assertEquals(1, list.getAdapter().getCount());
		EntityBlob doc = (EntityBlob) list.getAdapter().getItem(0);
		assertEquals("Safety rules", doc.getFileName());

		// the first tap downloads it from the back end, the second opens it
		list.performItemClick(null, 0, 0);
		ProgramStart.waitFor(() -> doc.getStatus() == 2);
		list.performItemClick(null, 0, 0);
		Intent view = shadowOf(overview).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		File stored = new File(FileHelper.getExternalFilesDir(overview), doc.getId() + ".txt");
		assertTrue(new String(Files.readAllBytes(stored.toPath())).startsWith("Safety first"));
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

			ActOverview overview = program.overview();
			PreferenceHelper.saveString(overview, "TYPE_EXTERNAL_STORAGE_CONFIG", "blob");
			PreferenceHelper.saveString(overview, "BLOB_EXTERNAL_STORAGE_CONFIG", account);
			UUID photo = UUID.randomUUID();
			File dir = ExternalFileStorageHandler.getBaseExternalFileDir(overview);
			dir.mkdirs();
			File local = new File(dir, "EntityBlob_" + photo + ".jpg");
			Files.write(local.toPath(), new byte[] { 1, 2, 3 });
			ExternalFileStorageHandler.getInstance().resetFiles();

			overview.openModule(ModuleViewHandler.MODULE_CLOUDSTORAGE);
			ListView list = ProgramStart.find(shown(overview, "dialog_cloudstorage"), ListView.class);
			assertEquals(1, list.getAdapter().getCount());
			EntityBlob file = (EntityBlob) list.getAdapter().getItem(0);
			assertEquals(photo, file.getId());
			assertEquals(10, file.getStatus());

			// a tap uploads it; the back end's confirmation ends with the local file removed
			list.performItemClick(null, 0, 0);
			ProgramStart.waitFor(() -> file.getStatus() == 13);
			assertTrue(rawdata.getBlockBlobReference(file.getName()).exists());
			assertEquals(3, rawdata.getBlockBlobReference(file.getName()).downloadToByteArray(new byte[3], 0));
			assertTrue(!local.exists());
		} finally {
			azurite.destroy();
			azurite.waitFor();
			FileUtils.deleteDirectory(store);
		}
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

	/** Taps the first row of the newest resource picker. */
	private static void pickFirst(FragmentActivity screen) {
		shadowOf(Looper.getMainLooper()).idle();
		List<Fragment> all = screen.getSupportFragmentManager().getFragments();
		View picker = ((DialogFragment) all.get(all.size() - 1)).getDialog().getWindow().getDecorView();
		ListView list = ProgramStart.find(picker, ListView.class);
		list.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** All texts in the view's tree, joined. */
	private static String texts(View view) {
		StringBuilder all = new StringBuilder();
		if (view instanceof TextView)
			all.append(((TextView) view).getText()).append('\n');
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
				all.append(texts(((android.view.ViewGroup) view).getChildAt(i)));
		return all.toString();
	}
}
