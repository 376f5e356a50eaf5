package cydania.g360.cydania.ntrip.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NtripClientTest {

	// user:secret
	private static final String AUTHORIZATION = "Authorization: Basic dXNlcjpzZWNyZXQ=";
	private static final byte[] RTCM = { (byte) 0xD3, 0x00, 0x04, 0x3E, (byte) 0xD0, 0x00, 0x01, 0x11, 0x22, 0x33 };
	private static final String GGA = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";

	private ServerSocket caster;
	private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

	/** A small NTRIP 1.0 caster: source table on "/", stream on /MOUNT1, 404 otherwise. */
	@Before
	public void startCaster() throws IOException {
		caster = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (!caster.isClosed()) {
				try (Socket socket = caster.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
					String request = in.readLine();
					boolean authorized = false;
					for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
						authorized |= line.equals(AUTHORIZATION);
					}
					OutputStream out = socket.getOutputStream();
					if (!authorized) {
						out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					} else if (request.startsWith("GET / ")) {
						out.write(("SOURCETABLE 200 OK\r\nContent-Type: text/plain\r\n\r\n"
								+ "CAS;localhost;2101;Test;none;0;DEU;0;0;http://localhost\r\n"
								+ "STR;MOUNT1;Mount 1;RTCM 3.2;1005(10);2;GPS;NET;DEU;48.1;11.5;1;0;sNTRIP;none;B;N;9600;\r\n"
								+ "STR;MOUNT2;Mount 2;RTCM 3.2;1005(10);2;GPS;NET;DEU;48.1;11.5;1;0;sNTRIP;none;B;N;9600;\r\n"
								+ "ENDSOURCETABLE\r\n").getBytes(StandardCharsets.ISO_8859_1));
					} else if (request.startsWith("GET /MOUNT1 ")) {
						out.write("ICY 200 OK\r\n".getBytes(StandardCharsets.ISO_8859_1));
						out.write(RTCM);
						out.flush();
						received.add(in.readLine());
						// keep the stream open until the client goes away
						while (in.read() >= 0) {
						}
					} else {
						out.write("HTTP/1.1 404 Mountpoint of request not found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					}
				} catch (IOException e) {
					// caster closed
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	@After
	public void stopCaster() throws IOException {
		caster.close();
	}

	private NtripClient client(String password, String mountPoint) {
		NtripClient client = new NtripClient();
		client.applySetting("127.0.0.1", caster.getLocalPort(), "user", password);
		client.addObserver(0, mountPoint, new INtripStreamObserver() {
			public void onStateChanged(int state) {
				events.add(state);
			}

			public void onMessageAvailable(byte[] message) {
				events.add(message);
			}

			public void onError(Exception e) {
				events.add(e);
			}
		});
		return client;
	}

	private Object next() throws InterruptedException {
		Object event = events.poll(10, TimeUnit.SECONDS);
		if (event == null) fail("no event from the NTRIP client");
		return event;
	}

	private String nextText() throws InterruptedException {
		return new String((byte[]) next(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void readsTheSourceTableThenStreamsCorrections() throws Exception {
		NtripClient client = client("secret", "MOUNT1");
		assertEquals(Arrays.asList("MOUNT1", "MOUNT2"), client.fetchMountPoints());

		client.startStreaming("MOUNT1");
		assertEquals(StreamMonitor.CONNECTING_STATE, next());
		assertEquals(StreamMonitor.CONNECTED_STATE, next());
		assertEquals("ICY 200 OK\r\n", nextText());
		byte[] corrections = new byte[0];
		while (corrections.length < RTCM.length) {
			byte[] chunk = (byte[]) next();
			byte[] joined = Arrays.copyOf(corrections, corrections.length + chunk.length);
			System.arraycopy(chunk, 0, joined, corrections.length, chunk.length);
			corrections = joined;
		}
		assertArrayEquals(RTCM, corrections);

		client.setGGA(GGA);
		assertEquals(GGA, received.poll(10, TimeUnit.SECONDS));

		client.stop();
		assertEquals(StreamMonitor.STOPPED_STATE, next());
	}

	@Test
	public void reportsMissingMountPointsAndRefusedCredentials() throws Exception {
		NtripClient client = client("secret", "NOPE");
		client.startStreaming("NOPE");
		assertEquals(StreamMonitor.CONNECTING_STATE, next());
		assertTrue(nextText().contains("HTTP/1.1 404 Mountpoint of request not found"));
		assertEquals(StreamMonitor.STOPPED_STATE, next());

		NtripClient refused = client("wrong", "MOUNT1");
		try {
			refused.fetchMountPoints();
			fail("source table read with wrong credentials");
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("401"));
		}
		refused.startStreaming("MOUNT1");
		assertEquals(StreamMonitor.CONNECTING_STATE, next());
		assertTrue(nextText().contains("401 Unauthorized"));
		assertTrue(((Exception) next()).getMessage().contains("unauthorized"));
		assertEquals(StreamMonitor.STOPPED_STATE, next());
	}
}
