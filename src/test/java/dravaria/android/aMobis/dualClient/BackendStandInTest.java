package dravaria.android.aMobis.dualClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.Settings;

import cydania.g360.util.ConfigDownloader;
import cydania.g360.util.ConfigHelper;

import dravaria.android.aMobis.util.UUIDHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import stubs.server.BackendServer;

/**
 * The Controller's aMobis login and its Mosys sync against the back end stand-in (stubs/server), with
 * the MobisConfig.xml that the stand-in serves to the config download.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BackendStandInTest {

	private File data;
	private BackendServer server;
	private ServiceController<Controller> service;

	@Before
	public void startServer() throws Exception {
		data = Files.createTempDirectory("backend").toFile();
		server = new BackendServer(data, new File("stubs/server/resources"));
		server.start(0);
		BackendServer.trustServerKey(data);
	}

	@After
	public void stop() throws Exception {
		if (service != null)
			service.destroy();
		server.stop();
		try (Stream<Path> files = Files.walk(data.toPath())) {
			files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	/**
	 * Starts the Controller service as a device whose ANDROID_ID is androidId, with the config the
	 * client's ConfigDownloader fetches from the stand-in's domain over HTTPS.
	 */
	private void startDevice(String androidId) throws Exception {
		if (service != null)
			service.destroy();
		Context context = RuntimeEnvironment.getApplication();
		Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
		ConfigDownloader downloader = new ConfigDownloader(context);
		downloader.setListener(new ConfigDownloader.ConfigDownloaderListener() {
			public void configDownloaded() {
			}

			public void configDownloadingError(String message) {
			}
		});
		assertTrue(downloader.execute(ConfigHelper.getConfigUrlFromDomain(server.getDomain(), false)).get());
		Controller.ConfigurationFilePath = new File(context.getDir("config", Context.MODE_PRIVATE), "MobisConfig.xml").getAbsolutePath();
		service = Robolectric.buildService(Controller.class).create().startCommand(0, 1);
	}

	private void syncAndWait() throws Exception {
		for (int i = 0; i < 400 && Controller.get().Mosys_SyncRunning(); i++)
			Thread.sleep(50);
		Controller.get().Mosys_StartSync();
		Thread.sleep(100);
		for (int i = 0; i < 400 && Controller.get().Mosys_SyncRunning(); i++)
			Thread.sleep(50);
		assertFalse(Controller.get().Mosys_GetSyncError(), Controller.get().Mosys_HasSyncError());
	}

	@Test
	public void loginIsRefusedWithAWrongPasswordAndAcceptedWithTheRightOne() throws Exception {
		startDevice("a1b2c3d4e5f60001");

		Controller.get().Login("anna", "wrong");
		assertFalse(Controller.get().login_IsAuthenticated());
		assertFalse(Controller.get().login_hasUserData());

		Controller.get().Login("anna", "anna-pw");
		assertTrue(Controller.get().login_IsAuthenticated());
		assertEquals("6f1c2a40-1111-4a6b-9c1e-000000000001", Controller.get().Mosys_GetParkey());
		// the served config has the push client log in as well
		for (int i = 0; i < 50 && !Controller.get().Push_GetClient().isAuthenticated(); i++)
			Thread.sleep(100);
		assertTrue(Controller.get().Push_GetClient().isAuthenticated());
	}

	@Test
	public void aRowUploadedByOneDeviceReachesAnother() throws Exception {
		startDevice("a1b2c3d4e5f60001");
		Controller.get().Login("anna", "anna-pw");
		syncAndWait();
		// the seed's one task description came down with the first sync
		assertEquals(1, Controller.get().getMosysDB().getTableCount("TaskDescription"));

		ContentValues row = new ContentValues();
		row.put("oid", UUIDHelper.UUIDToByteArray(UUID.randomUUID()));
		row.put("task_key", "REPAIR");
		row.put("description", "Repair on site");
		Controller.get().Mosys_ClientInsertOrUpdateRow("TaskDescription", row, null, null, UUID.randomUUID().toString());
		syncAndWait();

		startDevice("a1b2c3d4e5f60002");
		Controller.get().Login("ben", "ben-pw");
		syncAndWait();
		assertEquals(2, Controller.get().getMosysDB().getTableCount("TaskDescription"));
		Cursor c = Controller.get().getMosysDB().rawQuery("SELECT description FROM TaskDescription WHERE task_key = ?", new String[] { "REPAIR" });
		assertTrue(c.moveToFirst());
		assertEquals("Repair on site", c.getString(0));
		c.close();
	}
}
