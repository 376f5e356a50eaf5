package cydania.g360.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConfigDownloaderTest {

	@Test
	public void downloadsTheConfigIntoTheConfigDirAndReportsErrors() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/config/MobisConfig.xml", exchange -> {
			byte[] body = "<config>\r\n<a/>\r\n</config>".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			final String[] result = new String[1];
			ConfigDownloader.ConfigDownloaderListener listener = new ConfigDownloader.ConfigDownloaderListener() {
				public void configDownloaded() { result[0] = "ok"; }
				public void configDownloadingError(String message) { result[0] = message; }
			};
			String domain = "127.0.0.1:" + server.getAddress().getPort();
			String url = ConfigHelper.getConfigUrlFromDomain(domain, false).replace("https://", "http://");

			ConfigDownloader downloader = new ConfigDownloader(context);
			downloader.setListener(listener);
			downloader.execute(url).get();
			ShadowLooper.idleMainLooper();
			assertEquals("ok", result[0]);
			File file = new File(context.getDir("config", Context.MODE_PRIVATE), "MobisConfig.xml");
			assertEquals("<config>\n<a/>\n</config>\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));

			server.stop(0);
			ConfigDownloader failing = new ConfigDownloader(context);
			failing.setListener(listener);
			failing.execute(url).get();
			ShadowLooper.idleMainLooper();
			assertTrue(result[0], result[0].startsWith("Can`t get config from http://" + domain));
		} finally {
			server.stop(0);
		}
	}
}
