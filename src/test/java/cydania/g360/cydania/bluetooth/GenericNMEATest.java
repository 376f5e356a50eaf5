/*
 * Checks how GenericNMEA turns batches of NMEA sentences into reported locations, and checks some
 * TiltData and PLEI behaviour. Each location test wires a java.lang.reflect.Proxy in as the
 * listener. The proxy's handler matches calls by method name and appends the argument to a list.
 * The test then asserts on what arrived after each parse call.
 */
package cydania.g360.cydania.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.Location;

import cydania.g360.cydania.bluetooth.plei.PLEI;
import cydania.g360.cydania.bluetooth.stonex.TiltData;
import cydania.g360.interfaces.BluetoothDeviceStateListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GenericNMEATest {

	/**
	 * A GGA sentence with fix quality 1. The tests append it to GST and GSA sentences, and one
	 * test swaps its fix field to make an invalid fix.
	 */
	private static final String GGA = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47";

	@Test
	public void noPositionWithoutAccuracyOrWithAnInvalidFix() {
		final List<Location> locations = new ArrayList<>();
		final List<String> ggas = new ArrayList<>();
		// Calls to any other listener method fall through and get null from the handler.
		BluetoothDeviceStateListener.OnBTLocationChangedListener listener = (BluetoothDeviceStateListener.OnBTLocationChangedListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { BluetoothDeviceStateListener.OnBTLocationChangedListener.class },
				(proxy, method, args) -> {
					if (method.getName().equals("onBTLocationChanged")) locations.add((Location) args[0]);
					if (method.getName().equals("onSentenceGPGGAReceived")) ggas.add((String) args[0]);
					return null;
				});
		GenericNMEA nmea = new GenericNMEA(false);
		nmea.setListener(listener);

		// no accuracy yet (GST without rms values): nothing is reported
		nmea.parse("$GPGST,123519,0.006,0.023,0.020,273.6,,,*6A\r\n" + GGA);
		assertEquals(0, locations.size());
		// The GGA sentence is still passed on unchanged even though no location is reported. It
		// has no trailing line break because it ends the input.
		assertEquals(GGA, ggas.get(0));

		// fix quality 0 (invalid): nothing is reported
		nmea.parse("$GPGST,123519,0.006,0.023,0.020,273.6,0.030,0.040,0.031*6A\r\n" + GGA.replace(",E,1,08,", ",E,0,08,"));
		assertEquals(0, locations.size());
	}

	@Test
	public void gsaDilutionsAreReadFromTheirFields() {
		final List<Location> locations = new ArrayList<>();
		BluetoothDeviceStateListener.OnBTLocationChangedListener listener = (BluetoothDeviceStateListener.OnBTLocationChangedListener) Proxy.newProxyInstance(
				getClass().getClassLoader(), new Class<?>[] { BluetoothDeviceStateListener.OnBTLocationChangedListener.class },
				(proxy, method, args) -> {
					if (method.getName().equals("onBTLocationChanged")) locations.add((Location) args[0]);
					return null;
				});
		GenericNMEA nmea = new GenericNMEA(false);
		nmea.setListener(listener);

		// twelve satellite slots, then PDOP 2.5, HDOP 1.3, VDOP 2.1
		nmea.parse("$GPGST,123519,0.006,0.023,0.020,273.6,0.030,0.040,0.031*6A\r\n" + GGA
				+ "\r\n$GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1*39");
		// Exactly one location comes from this batch. Its extras hold the three GSA values, which
		// shows they are read by field position: the empty satellite slots still count toward the
		// twelve.
		assertEquals(1, locations.size());
		assertEquals(2.5, locations.get(0).getExtras().getDouble("pdop"), 1e-6);
		assertEquals(1.3, locations.get(0).getExtras().getDouble("hdop"), 1e-6);
		assertEquals(2.1, locations.get(0).getExtras().getDouble("vdop"), 1e-6);
	}

	@Test
	public void tiltAngleStaysTheTiltFromVerticalAfterTheOffsetsAreCalculated() {
		// firmware 1 counts from horizontal: a raw 80 is a tilt of 10 degrees
		TiltData tilt = new TiltData();
		tilt.setFirmwareVersion(1);
		tilt.setTiltAngle(80);
		tilt.setTiltOrientation(90);
		// The test only checks that the calculation leaves the stored angle converted to 10 and
		// the orientation at 90.
		tilt.calculateDxDyDz(200);
		assertEquals(10.0, tilt.getTiltAngle(), 1e-9);
		assertEquals(90.0, tilt.getTiltOrientation(), 1e-9);
	}

	@Test
	public void pleiProviderIsCreatedAndReadsAPositionSentence() {
		PLEI plei = new PLEI();
		assertTrue(plei.parse("$PLEIR,POS,122305.00,070218,02,01,B12345,0,0,0,7"));
	}

	@Test
	public void sensorFusionOffsetsFollowTheTiltOrientation() {
		// leaning 45 degrees towards 90 degrees: the offset lies along y, none along x
		TiltData tilt = new TiltData();
		tilt.setTiltAngle(45);
		tilt.setTiltOrientation(90);
		// The test checks only that x gets no offset at an orientation of 90 and that y gets 1.0
		// for this input of 2.
		tilt.calculateDxDyDzSensorFusion(2);
		assertEquals(0.0, tilt.getDx(), 1e-9);
		assertEquals(1.0, tilt.getDy(), 1e-9);
	}
}
