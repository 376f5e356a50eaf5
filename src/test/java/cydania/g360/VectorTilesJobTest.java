package cydania.g360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import cydania.g360.activities.ActOverview;
import cydania.g360.cydania.ActCydania;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.db.daos.DaoFactory;
import cydania.g360.db.mbtiles.VectorTile;
import cydania.g360.logic.datahandler.ModuleViewHandler;
import cydania.g360.util.FileHelper;
import cydania.g360.vectorTiles.VectorTileDownloadManager;
import cydania.g360.vectorTiles.VectorTileDownloadingService;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The vector tiles of a project, downloaded from the GIS collector's drawer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MapJobsTest.PlayServices.class, MapJobsTest.MapRenderer.class})
public class VectorTilesJobTest {

	@Rule
	public final ProgramStart program = new ProgramStart();

	@Test
	public void collectorLoadsTheProjectsVectorTiles() throws Exception {
		ActOverview overview = program.overview();
		ProgramStart.bindNtripService(overview);

		// the collector opens the seeded project from the map (assigned and synced with its tile set)
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_GEO_COLLECTOR);
		ActCydania gis = Robolectric.buildActivity(ActCydania.class, shadowOf(overview).getNextStartedActivity()).setup().get();
		MapJobsTest.pageCalls(gis, "initiated", "");
		ProgramStart.waitFor(() -> !GeoDataHandler.getInstance().getGeoObjects().isEmpty());
		MapJobsTest.pageCalls(gis, "click", "{\"lat\":48.2082,\"lng\":16.3738,\"x\":100,\"y\":100}");
		ProgramStart.waitFor(() -> shadowOf(Looper.getMainLooper()).isIdle());
		ProgramStart.tap(gis.getSupportFragmentManager().findFragmentByTag("projectInfo").getView().findViewById(R.id.LLDBLeft));
		ProgramStart.waitFor(() -> ProgramStart.drawerEntry(gis, "id:mbtiles") >= 0);

		// the drawer's "Load vector tiles" lists the tile set; a click on it starts the download
		ProgramStart.pickFromDrawer(gis, "id:mbtiles");
		ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.dialogMbtilesList);
		shadowOf(list).populateItems();
		assertEquals("Ring base map", ((TextView) list.getChildAt(0).findViewById(R.id.tvVectorTileTitle)).getText().toString());
		ProgramStart.tap(list.getChildAt(0).findViewById(R.id.containerVectorTile));

		// the service Android starts for it fetches the zip and unpacks it into the tile set's folder
		Intent started;
		do
			started = shadowOf(gis.getApplication()).getNextStartedService();
		while (!started.getComponent().getClassName().equals(VectorTileDownloadingService.class.getName()));
		ServiceController<VectorTileDownloadingService> service = Robolectric.buildService(VectorTileDownloadingService.class, started).create().startCommand(0, 1);
		ProgramStart.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();

		// the tile set of MbtilesDao is on the device, its style pointing at its own folder
		VectorTile tiles = DaoFactory.getInstance().createMbtilesDao().getById(UUID.fromString("e1f2a3b4-9999-4c1d-8e2f-000000000001"));
		assertEquals(tiles.getOid(), GeoDataHandler.getInstance().getCurrentProjectView().getExistVectorTiles(gis).get(0).getOid());
		assertTrue(new File(tiles.getPath(gis), "tiles/0/0/0.pbf").isFile());
		assertTrue(new String(Files.readAllBytes(new File(tiles.getPath(gis), "style.json").toPath()))
				.contains("\"https://appassets.androidplatform.net" + tiles.getPath(gis) + "/tile.json\""));

		// the downloaded set's row offers the delete button, which takes the set off the device
		shadowOf(list).populateItems();
		ProgramStart.tap(list.getChildAt(0).findViewById(R.id.btnVectorTileDelete));
		ProgramStart.waitFor(() -> !new File(tiles.getPath(gis)).exists());
	}

	@Test
	public void aDownloadQueuedBehindAFailedOneStillLoadsItsSet() throws Exception {
		ActOverview overview = program.overview();
		// the first download asks for a set the back end doesn't hold and fails; the Ring set is queued behind it
		Intent missing = new Intent(overview, VectorTileDownloadingService.class)
				.putExtra(VectorTileDownloadManager.EXTRA_VECTOR_TILE_ID, UUID.randomUUID().toString())
				.putExtra(VectorTileDownloadManager.EXTRA_VECTOR_TILE_NAME, "Missing");
		Intent ring = new Intent(overview, VectorTileDownloadingService.class)
				.putExtra(VectorTileDownloadManager.EXTRA_VECTOR_TILE_ID, "e1f2a3b4-9999-4c1d-8e2f-000000000001")
				.putExtra(VectorTileDownloadManager.EXTRA_VECTOR_TILE_NAME, "Ring base map");
		ServiceController<VectorTileDownloadingService> service = Robolectric.buildService(VectorTileDownloadingService.class, missing).create().startCommand(0, 1);
		service.get().onStartCommand(ring, 0, 2);
		NotificationManager notifications = (NotificationManager) overview.getSystemService(Context.NOTIFICATION_SERVICE);
		ProgramStart.waitFor(() -> {
			Notification shown = shadowOf(notifications).getNotification(3041);
			return shown != null && "Done".equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
		});
		service.destroy();
		assertTrue(new File(FileHelper.getVectorTilesPath(overview), "e1f2a3b4-9999-4c1d-8e2f-000000000001/tiles/0/0/0.pbf").isFile());
	}
}
