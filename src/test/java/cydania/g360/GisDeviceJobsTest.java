package cydania.g360;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cydania.g360.activities.ActDeviceConnectivity;
import cydania.g360.activities.ActOverview;
import cydania.g360.bluetooth.AbstractBluetoothGeoDevice;
import cydania.g360.bluetooth.BluetoothDataHandler;
import cydania.g360.cydania.ActCydania;
import cydania.g360.cydania.logic.GeoDataHandler;
import cydania.g360.cydania.ntrip.NtripService;
import cydania.g360.gui.dialog.DeviceStatusDialog;
import cydania.g360.logic.datahandler.ModuleViewHandler;

import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * The GIS screen's devices: a GNSS receiver set up over Bluetooth, NTRIP corrections forwarded to
 * it, and the terminal that talks to it. The receiver is a Bluetooth device of the host whose link
 * the test writes NMEA into and reads from, as MapJobsTest drives the page's bridge.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MapJobsTest.PlayServices.class, MapJobsTest.MapRenderer.class, GisDeviceJobsTest.Receiver.class})
public class GisDeviceJobsTest {

	@Rule
	public final ProgramStart program = new ProgramStart();

	@Test
	public void gnssSetUpShowsTheReceiversFixInTheDeviceStatus() throws Exception {
		ActCydania gis = connectReceiver();
		receiverSends("$GPGST,123519.00,0.5,0.02,0.01,10.0,0.02,0.01,0.03*6B");
		receiverSends("$GPGGA,123519,4812.492,N,01622.428,E,4,12,0.8,180.0,M,43.0,M,1.0,0000*4A");
		ProgramStart.waitFor(() -> GeoDataHandler.getInstance().getGpsLocation() != null);

		gis.showDialogFragment(DeviceStatusDialog.newInstance(), "fragment_status");
		ProgramStart.waitFor(() -> shadowOf(Looper.getMainLooper()).isIdle());
		Fragment status = gis.getSupportFragmentManager().findFragmentByTag("fragment_status");
		ListView rows = ProgramStart.find(status.getView(), ListView.class);
		String gps = null;
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			String row = text(rows.getAdapter().getView(i, null, rows));
			if (row.contains(gis.getCustomString(R.string.GPS)))
				gps = row;
		}
		assertTrue(gps, gps.contains("48.2082") && gps.contains("16.3738") && gps.contains("NMEA"));
	}

	/**
	 * The GIS collector with a GNSS receiver connected: the set-up screen that the GIS screen
	 * opens, the NMEA type chosen, the receiver picked from the paired devices.
	 */
	private ActCydania connectReceiver() throws Exception {
		ActOverview overview = program.overview();
		// the NTRIP service that the GIS screen starts and binds, as Android creates it
		Intent ntrip = new Intent(overview, NtripService.class);
		IBinder binder = Robolectric.buildService(NtripService.class, ntrip).create().get().onBind(ntrip);
		shadowOf(overview.getApplication()).setComponentNameAndServiceForBindServiceForIntent(ntrip, ntrip.getComponent(), binder);
		Receiver.link = null;
		shadowOf(overview.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT,
				Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION);
		BluetoothDevice receiver = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(receiver).setName("GNSS rover");
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(receiver));

		ActCydania gis = openGis(overview);
		gis.startDeviceConnectivityActivity();
		Intent intent = shadowOf(gis).getNextStartedActivity();
		ActDeviceConnectivity setUp = Robolectric.buildActivity(ActDeviceConnectivity.class, intent).setup().get();
		Spinner types = setUp.findViewById(R.id.spinnerGPS);
		for (int i = 0; i < types.getCount(); i++)
			if (types.getItemAtPosition(i) == AbstractBluetoothGeoDevice.Type.NMEA)
				types.setSelection(i);
		shadowOf(Looper.getMainLooper()).idle();
		setUp.findViewById(R.id.buttonBluetoothGPS).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Fragment devices = setUp.getSupportFragmentManager().findFragmentByTag("BluetoothDevicesDialogTag");
		ListView list = ProgramStart.find(devices.getView(), ListView.class);
		shadowOf(list).performItemClick(0);
		ProgramStart.waitFor(() -> Receiver.link != null && BluetoothDataHandler.getInstance().isDeviceConnected()
				&& shadowOf(Looper.getMainLooper()).isIdle());
		return gis;
	}

	/** One line from the receiver, as it sends NMEA. */
	private static void receiverSends(String line) throws IOException {
		shadowOf(Receiver.link).getInputStreamFeeder().write((line + "\r\n").getBytes(StandardCharsets.US_ASCII));
		shadowOf(Receiver.link).getInputStreamFeeder().flush();
	}

	/** The GIS collector, once its page has reported that it is up and its points are loaded. */
	private static ActCydania openGis(ActOverview overview) throws Exception {
		overview.openModule(ModuleViewHandler.MODULE_GEO_COLLECTOR);
		Intent intent = shadowOf(overview).getNextStartedActivity();
		ActCydania gis = Robolectric.buildActivity(ActCydania.class, intent).setup().get();
		WebView page = ProgramStart.find(gis.getWindow().getDecorView(), WebView.class);
		Object bridge = shadowOf(page).getJavascriptInterface("nativeReha");
		Method send = bridge.getClass().getMethod("sendCallback", String.class, String.class);
		send.setAccessible(true);
		send.invoke(bridge, "initiated", "");
		TextView engine = gis.findViewById(R.id.MapFrameworkText);
		ProgramStart.waitFor(() -> engine.getText().toString().equals("Chromium"));
		return gis;
	}

	private static String text(View view) {
		if (view instanceof TextView)
			return ((TextView) view).getText() + " ";
		StringBuilder all = new StringBuilder();
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				all.append(text(((ViewGroup) view).getChildAt(i)));
		return all.toString();
	}

	/**
	 * The host's Bluetooth device, whose serial link (secure or not) the test keeps to play the
	 * receiver's side.
	 */
	@Implements(BluetoothDevice.class)
	public static class Receiver extends ShadowBluetoothDevice {
		static BluetoothSocket link;

		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			return link = createRfcommSocketToServiceRecord(uuid);
		}
	}
}
