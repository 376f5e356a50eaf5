/*
 * Runs NtripClient against local casters: the shared test caster from GisDeviceJobsTest, which
 * accepts user:secret, and in one test a socket server that answers once and then falls silent.
 * Every observer the client helper registers pushes state changes, raw messages and errors onto
 * one blocking queue. The tests read that queue back in order with next(), so each assertion
 * checks the exact sequence the client reports. A fresh caster is opened before each test and
 * closed after it.
 */
package cydania.g360.cydania.ntrip.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cydania.g360.GisDeviceJobsTest;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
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

	/**
	 * Replaced for every test by startCaster and closed by stopCaster, so each test gets its own
	 * port.
	 */
	private ServerSocket caster;
	/**
	 * States arrive as boxed Integers, messages as byte arrays and errors as Exceptions, so
	 * readers cast each entry by its position in the sequence.
	 */
	private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

	/** The GNSS job test's caster, for user:secret. */
	@Before
	public void startCaster() throws IOException {
		caster = GisDeviceJobsTest.caster("user", "secret", new byte[0]);
	}

	@After
	public void stopCaster() throws IOException {
		caster.close();
	}

	private NtripClient client(String password, String mountPoint) {
		NtripClient client = new NtripClient();
		// Points the client at the caster's loopback port; only the password varies, so a wrong
		// one leads to the 401 path.
		client.applySetting("127.0.0.1", caster.getLocalPort(), "user", password);
		// Each callback only records into the queue, so all assertions run on the test thread.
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
		// Waiting at most ten seconds makes a client that never reports fail the test instead of
		// hanging it.
		Object event = events.poll(10, TimeUnit.SECONDS);
		if (event == null) fail("no event from the NTRIP client");
		return event;
	}

	private String nextText() throws InterruptedException {
		// ISO-8859-1 maps each byte to one char, so the caster's status line is read byte for
		// byte.
		return new String((byte[]) next(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void reportsMissingMountPointsAndRefusedCredentials() throws Exception {
		NtripClient client = client("secret", "NOPE");
		client.startStreaming("NOPE");
		// A missing mount point yields connecting, then the caster's 404 line as a message, then
		// stopped, with no connected state between them.
		assertEquals(StreamMonitor.CONNECTING_STATE, next());
		assertTrue(nextText().contains("HTTP/1.1 404 Mountpoint of request not found"));
		assertEquals(StreamMonitor.STOPPED_STATE, next());

		NtripClient refused = client("wrong", "MOUNT1");
		try {
			// With the wrong password the source table read throws an IOException whose message
			// carries the 401 status.
			refused.fetchMountPoints();
			fail("source table read with wrong credentials");
		} catch (IOException e) {
			assertTrue(e.getMessage().contains("401"));
		}
		refused.startStreaming("MOUNT1");
		assertEquals(StreamMonitor.CONNECTING_STATE, next());
		assertTrue(nextText().contains("401 Unauthorized"));
		// Refused credentials also raise an error before the stop, which the 404 case above does
		// not.
		assertTrue(((Exception) next()).getMessage().contains("unauthorized"));
		assertEquals(StreamMonitor.STOPPED_STATE, next());
	}

	@Test
	public void aCasterThatFallsSilentWhileStreamingIsConnectedAgain() throws Exception {
		// a caster that accepts the stream, then sends nothing more
		try (ServerSocket silent = new ServerSocket(0)) {
			// Answers every connection with a bare ICY 200 OK and no data, looping so that a
			// reconnect is accepted as well; closing the socket ends the loop through the
			// IOException.
			Thread answering = new Thread(() -> {
				try {
					while (true) {
						Socket s = silent.accept();
						s.getOutputStream().write("ICY 200 OK\r\n".getBytes(StandardCharsets.ISO_8859_1));
						s.getOutputStream().flush();
					}
				} catch (IOException e) {
					// closed at the end of the test
				}
			});
			// As a daemon, the thread cannot keep the JVM alive after the test.
			answering.setDaemon(true);
			answering.start();
			NtripClient client = client("secret", "MOUNT1");
			// Moves the client from the shared caster to the silent one before streaming starts.
			client.applySetting("127.0.0.1", silent.getLocalPort(), "user", "secret");
			client.startStreaming("MOUNT1");
			assertEquals(StreamMonitor.CONNECTING_STATE, next());
			assertEquals(StreamMonitor.CONNECTED_STATE, next());
			assertTrue(nextText().startsWith("ICY 200 OK"));

			// the read times out and the stream is requested again
			Object event = events.poll(StreamMonitor.TIMEOUT_MS + 5000, TimeUnit.MILLISECONDS);
			// Stopping before the assertion ends the reconnect loop even when the assertion fails.
			client.stop();
			// A new connecting state within TIMEOUT_MS plus five seconds shows that the client
			// gave up on the silent read and requested the stream again.
			assertEquals(StreamMonitor.CONNECTING_STATE, event);
		}
	}
}
