/*
 * Drives the GIS screen's device features end to end under Robolectric, with the receiver's side
 * of each link played by the test. connectReceiver grants Bluetooth permissions, pairs one fake
 * device, picks the NMEA type and that device in the set-up screen, and waits until the Receiver
 * shadow has captured the app's RFCOMM socket. receiverSends then feeds lines into that socket's
 * input, and the tests read what the app wrote from its output sink. The NTRIP test also runs a
 * loopback caster thread that serves a source table and a fixed byte stream. Further tests check
 * BLE notification set-up, permission rules on an older SDK, the RTK locator's decoder and Stonex
 * tilt status.
 */
package cydania.g360;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cydania.g360.activities.ActDeviceConnectivity;
import cydania.g360.activities.ActOverview;
import cydania.g360.bluetooth.AbstractBluetoothGeoDevice;
import cydania.g360.bluetooth.BLEMultipleManager;
import cydania.g360.bluetooth.BluetoothDataHandler;
import cydania.g360.cydania.ActCydania;
import cydania.g360.cydania.bluetooth.RD8000;
import cydania.g360.cydania.bluetooth.Stonex;
import cydania.g360.cydania.dialogs.NtripProfilesDialog;
import cydania.g360.cydania.dialogs.NtripSettingDialog;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.cydania.view.LocationStatusBarFragment;
import cydania.g360.interfaces.BluetoothDeviceStateListener;
import cydania.g360.logic.datahandler.ModuleViewHandler;
import cydania.g360.terminal.adapters.terminal.TerminalAdapter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The GIS screen's devices: a GNSS receiver set up over Bluetooth, NTRIP corrections forwarded to
 * it, and the terminal that talks to it. The receiver is a Bluetooth device of the host whose link
 * the test writes NMEA into and reads from, as MapJobsTest drives the page's bridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MapJobsTest.PlayServices.class, MapJobsTest.MapRenderer.class, GisDeviceJobsTest.Receiver.class})
public class GisDeviceJobsTest {

	// Supplies each test's dashboard through program.overview().
	@Rule
	public final ProgramStart program = new ProgramStart();

	/** The NTRIP service that the GIS screen binds. */
	private NtripService ntrip;

	@Test
	public void gnssSetUpShowsTheReceiversFixInTheStatusBar() throws Exception {
		// Leaves Receiver.link holding the socket that receiverSends writes into.
		ActCydania gis = connectReceiver();
		receiverSends("$GPGST,123519.00,0.5,0.02,0.01,10.0,0.02,0.01,0.03*6B");
		// The GGA latitude 4812.492 is degrees and minutes, so 48 + 12.492/60 = 48.2082; the
		// longitude 01622.428 gives 16 + 22.428/60 = 16.3738, as the two assertions below expect.
		receiverSends("$GPGGA,123519,4812.492,N,01622.428,E,4,12,0.8,180.0,M,43.0,M,1.0,0000*4A");

		TextView latitude = gis.findViewById(R.id.TVSBLatValue);
		// Parsing happens off the test thread, so the status bar is polled rather than read once.
		ProgramStart.waitFor(() -> latitude.getText().toString().startsWith("48.2082"));
		assertTrue(((TextView) gis.findViewById(R.id.TVSBLonValue)).getText().toString().startsWith("16.3738"));
	}

	@Test
	public void ntripProfileIsSavedAndItsStreamForwardedToTheReceiver() throws Exception {
		byte[] rtcm = { (byte) 0xD3, 0x00, 0x04, 0x3E, (byte) 0xD0, 0x00, 0x01, 0x11, 0x22, 0x33 };
		// The caster accepts only these credentials, so the profile typed below must carry the
		// same user and password.
		ServerSocket caster = caster("anna", "secret", rtcm);
		ActCydania gis = connectReceiver();

		// with no profile yet the NTRIP button opens the profile editor; the mount point is fetched
		ProgramStart.tap(gis.findViewById(R.id.LLMapActionRightNTRIP));
		// With no profile saved, the first tap on the NTRIP button opens this editor, found under
		// its class name as tag.
		Fragment editor = gis.getSupportFragmentManager().findFragmentByTag(NtripSettingDialog.class.getName());
		type(editor.getView(), R.id.InputProfileName, "Caster");
		type(editor.getView(), R.id.InputAddress, "127.0.0.1");
		type(editor.getView(), R.id.InputPort, String.valueOf(caster.getLocalPort()));
		type(editor.getView(), R.id.InputUsername, "anna");
		type(editor.getView(), R.id.InputPassword, "secret");
		// The fetch sends GET / with the Basic header; the caster answers with a source table
		// whose only entry is MOUNT1.
		ProgramStart.tap(editor.getView().findViewById(R.id.FetchMountPointsBtn));
		TextView mountPoint = editor.getView().findViewById(R.id.SelectedMountPoint);
		ProgramStart.waitFor(() -> mountPoint.getText().toString().equals("MOUNT1"));
		assertEquals(gis.getString(R.string.NTRIP_MOUNTPOINTS_LOADED), ShadowToast.getTextOfLatestToast());
		// the mount point is picked from the fetched list
		ProgramStart.tap(mountPoint);
		// Row 0 is MOUNT1, the only name in the source table.
		ListView names = ProgramStart.find(gis.getSupportFragmentManager().findFragmentByTag("frag_string_picker").getView(), ListView.class);
		ProgramStart.tapRow(names, 0);
		// The dialog's left button saves the profile, which the service then lists for the current
		// user.
		ProgramStart.tap(editor.getView().findViewById(R.id.LLDBLeft));
		assertEquals("Caster", ntrip.getNtripSettingsForCurrentUser().get(0).getName());

		// the profile is made the active one, then the stream connected
		ProgramStart.tap(gis.findViewById(R.id.LLMapActionRightNTRIP));
		// A saved profile makes the NTRIP button open a menu instead of the editor.
		menuPick(gis.getCustomString(R.string.NTRIP_PROFILES));
		// Runs the pending fragment transaction so the profiles dialog exists before it is looked
		// up.
		shadowOf(Looper.getMainLooper()).idle();
		Fragment profiles = gis.getSupportFragmentManager().findFragmentByTag(NtripProfilesDialog.class.getName());
		ListView list = ProgramStart.find(profiles.getView(), ListView.class);
		ProgramStart.tap(list.getChildAt(0).findViewById(R.id.NtripProfileContainer));
		assertEquals("Caster", ntrip.getActiveNtripSetting().getName());
		ProgramStart.tap(gis.findViewById(R.id.LLMapActionRightNTRIP));
		// Connecting requests /MOUNT1, whose bytes the app has to write to the receiver's socket.
		menuPick(gis.getCustomString(R.string.BT_CONNECT));

		// the caster's corrections reach the receiver
		InputStream toReceiver = shadowOf(Receiver.link).getOutputStreamSink();
		// The caster sends its bytes 200 ms after the status line, so the sink is polled until all
		// of them have arrived.
		ProgramStart.waitFor(() -> {
			try {
				return toReceiver.available() >= rtcm.length;
			} catch (IOException e) {
				// The lambda may not throw a checked exception, so an IOException fails the test
				// as an AssertionError.
				throw new AssertionError(e);
			}
		});
		byte[] forwarded = new byte[rtcm.length];
		assertEquals(rtcm.length, toReceiver.read(forwarded));
		assertArrayEquals(rtcm, forwarded);
		// Ends the stream and the caster so no connection or accept loop runs into the next test.
		ntrip.stopStreaming();
		caster.close();
	}

	@Test
	public void terminalCommandIsAnsweredAndTheTerminalClosed() throws Exception {
		ActCydania gis = connectReceiver();
		// This button opens the menu that offers the terminal.
		ProgramStart.tap(gis.findViewById(R.id.LLMapActionRight2));
		menuPick(gis.getCustomString(R.string.BT_TERMINAL));
		View terminal = gis.getSupportFragmentManager().findFragmentByTag("terminal").getView();
		// The bar holds the input at index 0, the send button at 1 and the close button at 2, as
		// the taps below use them.
		ViewGroup bar = (ViewGroup) ProgramStart.find(terminal, EditText.class).getParent();

		// the typed command goes to the receiver, whose answer the terminal lists
		ProgramStart.find(terminal, EditText.class).setText("GET,DEVICE.INFO.MODEL");
		ProgramStart.tap(bar.getChildAt(1));
		InputStream toReceiver = shadowOf(Receiver.link).getOutputStreamSink();
		// Reads every byte the app has written so far; the command arrives with CRLF appended.
		assertEquals("GET,DEVICE.INFO.MODEL\r\n", new String(toReceiver.readNBytes(toReceiver.available()), StandardCharsets.US_ASCII));
		receiverSends("MODEL,G360 RTK");
		RecyclerView list = ProgramStart.find(terminal, RecyclerView.class);
		TerminalAdapter lines = (TerminalAdapter) list.getAdapter();
		// The export lists the newest line first, so the answer precedes the command.
		ProgramStart.waitFor(() -> lines.exportTerminal().equals("MODEL,G360 RTK\nGET,DEVICE.INFO.MODEL\n"));
		// scrolled to the top, the terminal shows the answer
		list.scrollToPosition(0);
		// Gives the list a second to lay out its rows after the scroll, so child 0 is the answer's
		// row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("MODEL,G360 RTK", ProgramStart.texts(list.getChildAt(0)).trim());

		ProgramStart.tap(bar.getChildAt(2));
		// Closing removes the terminal fragment and shows the screen body again.
		assertNull(gis.getSupportFragmentManager().findFragmentByTag("terminal"));
		assertEquals(View.VISIBLE, gis.findViewById(R.id.LLBodyContainer).getVisibility());
	}

	/**
	 * The GIS collector with a GNSS receiver connected: the set-up screen that the GIS screen
	 * opens, the NMEA type chosen, the receiver picked from the paired devices.
	 */
	private ActCydania connectReceiver() throws Exception {
		ActOverview overview = program.overview();
		// Keeps the bound service in the field so the tests can read the saved and active
		// profiles.
		ntrip = ProgramStart.bindNtripService(overview);
		// the program starts afresh, as in a new process: no receiver of an earlier test in this JVM
		ReflectionHelpers.setStaticField(BluetoothDataHandler.class, "instance", null);
		// Cleared so the wait below holds until this run's socket is created.
		Receiver.link = null;
		shadowOf(overview.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
		BluetoothDevice receiver = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(receiver).setName("GNSS rover");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// The paired-device list then offers exactly this one device, at row 0.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(receiver));

		ActCydania gis = openGis(overview);
		gis.startDeviceConnectivityActivity();
		// The GIS screen only starts the set-up activity; the test builds it from the recorded
		// intent.
		ActDeviceConnectivity setUp = Robolectric.buildActivity(ActDeviceConnectivity.class, shadowOf(gis).getNextStartedActivity()).setup().get();
		Spinner types = setUp.findViewById(R.id.spinnerGPS);
		// Enums are singletons, so == finds the NMEA entry; if none matches, the spinner keeps its
		// current selection.
		for (int i = 0; i < types.getCount(); i++)
			if (types.getItemAtPosition(i) == AbstractBluetoothGeoDevice.Type.NMEA)
				types.setSelection(i);
		// Lets the spinner's selection reach the screen before the Bluetooth button is tapped.
		shadowOf(Looper.getMainLooper()).idle();
		ProgramStart.tap(setUp.findViewById(R.id.buttonBluetoothGPS));
		Fragment devices = setUp.getSupportFragmentManager().findFragmentByTag("BluetoothDevicesDialogTag");
		ListView list = ProgramStart.find(devices.getView(), ListView.class);
		ProgramStart.tapRow(list, 0);
		// Waiting for an idle main looper as well lets the connection's callbacks finish on the UI
		// before the test goes on.
		ProgramStart.waitFor(() -> Receiver.link != null && BluetoothDataHandler.getInstance().isDeviceConnected()
				&& shadowOf(Looper.getMainLooper()).isIdle());
		return gis;
	}

	/** One line from the receiver, as it sends NMEA. */
	private static void receiverSends(String line) throws IOException {
		// Each line gets CRLF, as NMEA sentences end; the flush makes the bytes readable by the
		// app's reader at once.
		shadowOf(Receiver.link).getInputStreamFeeder().write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
		shadowOf(Receiver.link).getInputStreamFeeder().flush();
	}

	/** The GIS collector, once its page has reported that it is up and its points are loaded. */
	private static ActCydania openGis(ActOverview overview) throws Exception {
		ProgramStart.tapModule(overview, ModuleViewHandler.MODULE_GEO_COLLECTOR);
		Intent intent = shadowOf(overview).getNextStartedActivity();
		ActCydania gis = Robolectric.buildActivity(ActCydania.class, intent).setup().get();
		// Stands in for the page's startup callback, which the screen needs before it sets up the
		// map.
		MapJobsTest.pageCalls(gis, "initiated", "");
		TextView engine = gis.findViewById(R.id.MapFrameworkText);
		ProgramStart.waitFor(() -> engine.getText().toString().equals("Chromium"));
		return gis;
	}

	/**
	 * A small NTRIP caster on loopback for the user's password: its source table on "/", the
	 * corrections on /MOUNT1, 401 to other credentials, 404 to other mount points.
	 */
	public static ServerSocket caster(String user, String password, byte[] rtcm) throws IOException {
		// Builds the exact header line a client sends for HTTP Basic authentication, e.g.
		// anna:secret is Base64-encoded after the scheme name.
		String authorization = "Authorization: Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.ISO_8859_1));
		// Port 0 lets the system choose a free port, which the test reads back with getLocalPort;
		// 5 is the backlog.
		ServerSocket caster = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			while (!caster.isClosed()) {
				// One request per connection: the socket closes when its branch ends.
				try (Socket socket = caster.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
					String request = in.readLine();
					boolean authorized = false;
					// Reads headers up to the blank line; any one equal to the expected line
					// authorizes the request.
					for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
						authorized |= line.equals(authorization);
					OutputStream out = socket.getOutputStream();
					// Credentials are checked before the path, so even the source table needs
					// them.
					if (!authorized) {
						out.write("HTTP/1.0 401 Unauthorized\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					} else if (request.startsWith("GET / ")) {
						out.write(("SOURCETABLE 200 OK\r\n\r\n"
								+ "STR;MOUNT1;Mount 1;RTCM 3.2;1005(10);2;GPS;NET;AUT;48.2;16.4;1;0;sNTRIP;none;B;N;9600;\r\n"
								+ "ENDSOURCETABLE\r\n").getBytes(StandardCharsets.ISO_8859_1));
					} else if (request.startsWith("GET /MOUNT1 ")) {
						out.write("ICY 200 OK\r\n".getBytes(StandardCharsets.ISO_8859_1));
						out.flush();
						Thread.sleep(200);
						out.write(rtcm);
						out.flush();
						// Drains the client's input until it disconnects, which holds the socket,
						// and so the stream, open while the app reads.
						while (in.read() >= 0) {
						}
					} else {
						out.write("HTTP/1.1 404 Mountpoint of request not found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
					}
				} catch (IOException | InterruptedException e) {
					// caster closed
				}
			}
		});
		// A daemon thread does not keep the JVM alive if a test never closes the caster.
		thread.setDaemon(true);
		thread.start();
		return caster;
	}

	/** Types into the field of one of the editor's inputs. */
	private static void type(View editor, int input, String text) {
		((EditText) editor.findViewById(input).findViewById(R.id.ETTextField)).setText(text);
	}

	/** Picks the entry of the menu that shows last. */
	private static void menuPick(String entry) {
		// Takes the most recent popup window, so it has to be called right after the tap that
		// opened the menu.
		View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		ProgramStart.clickWithText(menu, entry);
	}

	/**
	 * The host's Bluetooth device, whose serial link (secure or not) the test keeps to play the
	 * receiver's side.
	 */
	@Implements(BluetoothDevice.class)
	public static class Receiver extends ShadowBluetoothDevice {
		/**
		 * Static because the app creates the socket on a device object the test never sees;
		 * connectReceiver resets it before each connection.
		 */
		static BluetoothSocket link;

		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			// Routes the insecure request to the shadow's secure socket and records it, so the
			// test can reach its streams.
			return link = createRfcommSocketToServiceRecord(uuid);
		}
	}

	@Test
	public void ntripPortTooLongForANumberIsRefused() throws Exception {
		ActCydania gis = connectReceiver();
		ProgramStart.tap(gis.findViewById(R.id.LLMapActionRightNTRIP));
		Fragment editor = gis.getSupportFragmentManager().findFragmentByTag(NtripSettingDialog.class.getName());
		type(editor.getView(), R.id.InputProfileName, "Caster");
		type(editor.getView(), R.id.InputAddress, "127.0.0.1");
		// 21010101010 exceeds Integer.MAX_VALUE (2147483647), so the fetch stops with the port
		// toast and nothing is saved.
		type(editor.getView(), R.id.InputPort, "21010101010");
		ProgramStart.tap(editor.getView().findViewById(R.id.FetchMountPointsBtn));
		assertEquals(gis.getString(R.string.PORT_INVALID), ShadowToast.getTextOfLatestToast());
		assertTrue(ntrip.getNtripSettingsForCurrentUser().isEmpty());
	}

	@Test
	public void bleNeedsNoBluetoothScanPermissionBeforeAndroid12() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		int sdk = Build.VERSION.SDK_INT;
		// Android 11 has no BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions to grant
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
		try {
			assertTrue(new BLEMultipleManager(app, new BLEMultipleManager.DataReadCallback() {
				public void onDataRead(byte[] data) {
				}

				public void onConnected() {
				}

				public void onDisconnected() {
				}
			}).hasPermissions());
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
		}
	}

	@Test
	public void rtkLocatorRegistersItsPositionDecoder() {
		// Resets the singleton so this test's device type is the only one it holds.
		ReflectionHelpers.setStaticField(BluetoothDataHandler.class, "instance", null);
		// One proxy implements both listener interfaces that the handler's argument may be cast
		// to, and answers null to every call.
		Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {
				BluetoothDeviceStateListener.OnBTLocationChangedListener.class, BluetoothDeviceStateListener.OnDataCollectedListener.class },
				(proxy, method, args) -> null);
		BluetoothDataHandler.getInstance().initBluetoothForCurrentDevice(RuntimeEnvironment.getApplication(),
				AbstractBluetoothGeoDevice.Type.VLOCPRO3RTK, (BluetoothDeviceStateListener) listener);
		assertTrue(BluetoothDataHandler.getInstance().isPositionProvider());
	}

	@Test
	public void bleRoverNotifiesOnItsOwnLinkAndALostLinkIsClosed() throws Exception {
		ActOverview overview = program.overview();
		ntrip = ProgramStart.bindNtripService(overview);
		shadowOf(overview.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BLEMultipleManager ble = ReflectionHelpers.getField(openGis(overview), "bleManager");
		BluetoothDevice locator = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
		shadowOf(locator).setName("Locator");
		BluetoothDevice rover = ShadowBluetoothDevice.newInstance("00:11:22:33:44:77");
		shadowOf(rover).setName("Rover");
		// the rover offers its GNSS data for notification
		BluetoothGattService service = new BluetoothGattService(RD8000.RTK_GPS_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(RD8000.RTK_GPS_CHARACTERISTIC_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
		data.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(data);

		// the locator connects first, then the rover, whose services are found
		ble.connect(locator, "LOCATOR");
		// Index 0 is the GATT that connect just opened for this device.
		BluetoothGatt locatorLink = shadowOf(locator).getBluetoothGatts().get(0);
		shadowOf(locatorLink).notifyConnection(locator.getAddress());
		ble.connect(rover, "GPS");
		BluetoothGatt roverLink = shadowOf(rover).getBluetoothGatts().get(0);
		// Added before the connection is reported, so the discovery that follows finds the
		// service.
		shadowOf(roverLink).addDiscoverableService(service);
		shadowOf(roverLink).notifyConnection(rover.getAddress());
		// The write is to the notification descriptor of Bluetooth's client characteristic
		// configuration standard.
		assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(roverLink).getLatestWrittenBytes());
		// The locator, connected first, must have had nothing written to its link.
		assertNull(shadowOf(locatorLink).getLatestWrittenBytes());

		// the rover's link is lost: its handle is released
		shadowOf(roverLink).notifyDisconnection(rover.getAddress());
		// A lost link has its GATT closed, and the GPS category no longer counts as connected.
		assertTrue(shadowOf(roverLink).isClosed());
		assertFalse(ble.isConnectedCategory("GPS"));
	}

	@Test
	public void stonexTiltStatusShowsTheMessageOfItsFlag() throws Exception {
		ActOverview overview = program.overview();
		ntrip = ProgramStart.bindNtripService(overview);
		ActCydania gis = openGis(overview);
		// a Stonex receiver's tilt sensor is not ready and reports GNSS lost (status bit 7)
		List<Location> fixes = new ArrayList<>();
		// Parsed directly with no Bluetooth link, so its fixes come only through the proxy
		// listener below.
		Stonex stonex = new Stonex(false);
		stonex.setCalculateTiltDataPosition(true);
		stonex.setListener((BluetoothDeviceStateListener.OnBTLocationChangedListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { BluetoothDeviceStateListener.OnBTLocationChangedListener.class },
				(proxy, method, args) -> {
					if (method.getName().equals("onBTLocationChanged"))
						fixes.add((Location) args[0]);
					return null;
				}));
		stonex.parse("$GPGST,123519.00,0.5,0.02,0.01,10.0,0.02,0.01,0.03*6B\r\n"
				+ "$GPGGA,123519,4812.492,N,01622.428,E,4,12,0.8,180.0,M,43.0,M,1.0,0000*4A\r\n"
				+ "$GEINS,1,48.2082,16.3738,180.0,0,0,0,1.0,2.0,30.0,0.01,0.01,0.02,0,0,0,0.1,0.1,0.1,128*00");
		// The status bar is a platform fragment, so the activity's platform fragment manager finds
		// it, not the support one.
		LocationStatusBarFragment bar = (LocationStatusBarFragment) gis.getFragmentManager().findFragmentById(R.id.LocationStatusBar);
		// Only the last fix, which carries the tilt status from the final line, is shown.
		bar.updateView(fixes.get(fixes.size() - 1));
		assertEquals(gis.getCustomString(R.string.TILT_GNSS_LOST), ((TextView) gis.findViewById(R.id.TVSTILTSTATUSValue)).getText().toString());
	}
}
