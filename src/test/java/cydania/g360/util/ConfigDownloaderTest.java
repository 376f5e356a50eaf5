/*
 * Runs ConfigDownloader over plain http against local sockets. One test points it at a port where
 * nothing listens; the other uses a server that sends the start of a chunked response and then
 * closes. The listener stores whichever callback arrives. The task's get() waits for the
 * background work, and idling the main looper then delivers the callback. The second test also
 * checks that the saved MobisConfig.xml keeps its content after the broken download.
 */
package cydania.g360.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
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
	public void reportsAConfigItCannotGet() throws Exception {
		// a domain where nothing answers
		String domain;
		// Closing the socket at once leaves the port unbound, so the later connection is refused.
		try (ServerSocket free = new ServerSocket(0)) {
			domain = "127.0.0.1:" + free.getLocalPort();
		}
		Context context = RuntimeEnvironment.getApplication();
		final String[] result = new String[1];
		ConfigDownloader failing = new ConfigDownloader(context);
		failing.setListener(new ConfigDownloader.ConfigDownloaderListener() {
			public void configDownloaded() { result[0] = "ok"; }
			public void configDownloadingError(String message) { result[0] = message; }
		});
		// The URL is switched to http because the local socket speaks no TLS; get() blocks until
		// the download has ended.
		failing.execute(ConfigHelper.getConfigUrlFromDomain(domain, false).replace("https://", "http://")).get();
		// The listener is called through the main looper, so it runs only once the looper is
		// idled.
		ShadowLooper.idleMainLooper();
		assertTrue(result[0], result[0].startsWith("Can`t get config from http://" + domain));
	}

	@Test
	public void keepsTheSavedConfigWhenTheDownloadBreaksOff() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		File saved = new File(context.getDir("config", Context.MODE_PRIVATE), "MobisConfig.xml");
		Files.write(saved.toPath(), "<saved/>\n".getBytes(StandardCharsets.UTF_8));
		final String[] result = new String[1];
		try (ServerSocket server = new ServerSocket(0)) {
			// the server answers with the start of the config, then the connection drops
			Thread serving = new Thread(() -> {
				try (Socket s = server.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
					// Consumes the request headers up to the blank line before answering.
					while (!request.readLine().isEmpty()) {
					}
					// Declares a chunk of hex 100, which is 256 bytes, but sends only the 9 bytes
					// of "<config>\n", so the client sees the stream end mid-chunk.
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n100\r\n<config>\n".getBytes(StandardCharsets.UTF_8));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			});
			serving.start();
			ConfigDownloader broken = new ConfigDownloader(context);
			broken.setListener(new ConfigDownloader.ConfigDownloaderListener() {
				public void configDownloaded() { result[0] = "ok"; }
				public void configDownloadingError(String message) { result[0] = message; }
			});
			broken.execute(ConfigHelper.getConfigUrlFromDomain("127.0.0.1:" + server.getLocalPort(), false).replace("https://", "http://")).get();
			// Joining makes sure the server has written and closed its side before
			// try-with-resources closes the listening socket.
			serving.join();
		}
		ShadowLooper.idleMainLooper();
		assertTrue(result[0], result[0].startsWith("Can`t get config from"));
		// The saved file still holds its old content, so the partial download did not replace it.
		assertEquals("<saved/>\n", new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
	}
}
