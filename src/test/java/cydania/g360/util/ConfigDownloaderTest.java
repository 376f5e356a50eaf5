package cydania.g360.util;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.net.ServerSocket;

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
		failing.execute(ConfigHelper.getConfigUrlFromDomain(domain, false).replace("https://", "http://")).get();
		ShadowLooper.idleMainLooper();
		assertTrue(result[0], result[0].startsWith("Can`t get config from http://" + domain));
	}
}
