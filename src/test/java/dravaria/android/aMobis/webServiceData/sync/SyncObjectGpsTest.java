/*
 * Runs a local HTTP server that plays the aMobis web service and starts Controller with a
 * configuration naming that server and a GPS sync object. The test then stores one position and
 * calls GPS_Sync. The server answers NOK to every GpsData request and OK to anything else. The
 * test waits for the sync to finish and expects one GpsData request, the position still stored
 * locally and the GPS sync error flag set.
 */
package dravaria.android.aMobis.webServiceData.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import com.sun.net.httpserver.HttpServer;

import dravaria.android.aMobis.dualClient.Controller;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SyncObjectGpsTest {

	private HttpServer server;
	private ServiceController<Controller> service;
	/**
	 * Filled on the server's handler thread and read by the test thread, so adds are made under
	 * its lock.
	 */
	private final List<String> gpsRequests = new ArrayList<String>();

	@After
	public void stop() {
		// Both may still be null if the test failed before creating them.
		if (service != null)
			service.destroy();
		if (server != null)
			server.stop(0);
	}

	@Test
	public void keepsThePositionsTheServerRefuses() throws Exception {
		// The aMobis service: gzip XML requests in, gzip UTF-16 replies out.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ws", exchange -> {
			try {
				Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(new ByteArrayInputStream(new GZIPInputStream(exchange.getRequestBody()).readAllBytes())).getDocumentElement();
				String type = request.getElementsByTagName("RequestType").item(0).getTextContent();
				String responseType = "OK";
				if (type.equals("GpsData")) {
					synchronized (gpsRequests) {
						gpsRequests.add(type);
					}
					// Only GpsData requests are refused, so other requests the controller sends
					// still succeed.
					responseType = "NOK";
				}
				// Java's UTF_16 charset writes a byte order mark first, followed by big-endian
				// text.
				byte[] reply = ("<response><header><ResponseType>" + responseType + "</ResponseType></header></response>").getBytes(StandardCharsets.UTF_16);
				// A length of 0 sends the body chunked, since the compressed size is not known in
				// advance.
				exchange.sendResponseHeaders(200, 0);
				try (OutputStream out = new GZIPOutputStream(exchange.getResponseBody())) {
					out.write(reply);
				}
			} catch (Exception e) {
				// A length of -1 sends the 500 status with no body.
				exchange.sendResponseHeaders(500, -1);
			}
			exchange.close();
		});
		server.start();

		File config = File.createTempFile("MobisConfig", ".xml");
		// The single sync object has type GPS with OffLineTrack true, and the URL uses the
		// server's chosen port.
		Files.write(config.toPath(), ("<MobisConfig><Application><ID>7</ID></Application>"
				+ "<WebService><Url>http://127.0.0.1:" + server.getAddress().getPort() + "/ws</Url></WebService>"
				+ "<SyncObjects><SyncObject><SyncObjectName>Tracking</SyncObjectName><SyncObjectType>GPS</SyncObjectType>"
				+ "<OffLineTrack>true</OffLineTrack></SyncObject></SyncObjects></MobisConfig>").getBytes(StandardCharsets.UTF_8));
		Controller.ConfigurationFilePath = config.getPath();
		service = Robolectric.buildService(Controller.class).create().startCommand(0, 1);

		Location location = new Location("gps");
		location.setTime(System.currentTimeMillis());
		// The position carries the current time and is stored for the login "anna" before any sync
		// runs.
		Controller.get().getGpsDB().insertGPSPosition("anna", location);

		// the server refuses the positions: they stay, and the sync error is flagged
		Controller.get().GPS_Sync();
		// Polls for up to 200 × 50 ms = 10 seconds, stopping once a GpsData request has arrived
		// and the controller reports no sync in progress.
		for (int i = 0; i < 200 && (gpsRequests.isEmpty() || Controller.get().sync_IsInProgress()); i++)
			Thread.sleep(50);
		assertEquals(1, gpsRequests.size());
		assertEquals(1, Controller.get().GPS_getNumberOfLocalRecords());
		assertTrue(Controller.get().GPS_hasSyncError());
	}
}
