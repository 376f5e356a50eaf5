package cydania.g360.cydania.bluetooth;

import static org.junit.Assert.assertEquals;

import cydania.g360.cydania.bluetooth.sensors.AbstractSensorRecord;
import cydania.g360.cydania.bluetooth.sensors.ExtendedSensorRecord;

import org.json.JSONObject;
import org.junit.Test;

public class LocatorDataParserTest {

	@Test
	public void parsesTheLocatorDataWordBitFields() {
		// B17B7010: protocol 5, angle 279, arrows 11, antenna 7, accessory 0, line, battery 1
		LocatorData data = LocatorDataParser.parseLocatorData("B17B7010");
		assertEquals(5, data.getProtocolId());
		assertEquals(279, data.getCompassAngle());
		assertEquals(11, data.getLeftRightNullArrows());
		assertEquals("Peak+", data.getAntennaMode());
		assertEquals("None", data.getAccessoryType());
		assertEquals("Line", data.getSondeLine());
		assertEquals("HIGH", data.getBatteryLevel());

		// all angle bits set is the invalid angle, kept as 511; bit 7 set is a sonde
		LocatorData invalid = LocatorDataParser.parseLocatorData("1FF000D0");
		assertEquals(511, invalid.getCompassAngle());
		assertEquals("Sonde", invalid.getSondeLine());
		assertEquals("DEAD", invalid.getBatteryLevel());
		assertEquals("Peak", invalid.getAntennaMode());
	}

	@Test
	public void rd8100CurrentIsNotTheDepthField() {
		// unit cm, depth 150, radio current 25.0, utility current 30.0, signal strength -32.3
		RD8000 rd8100 = new RD8000();
		rd8100.parse("$RD8100,2,V1.00,L,80,ACTIVE,8192Hz,0,40.0,L,P,cm,150,25.0,30.0,12.0,-32.3,-46.3,0*62");
		assertEquals(1.5, rd8100.getSensorRecord().depth_m, 1e-6);
		assertEquals(30.0, rd8100.getSensorRecord().current_mA, 1e-6);
	}

	@Test
	public void sensorRecordsAreReadBackFromTheirJson() throws Exception {
		// a locator record has no NMEA keys
		RD8000 rd8100 = new RD8000();
		rd8100.parse("$RD8100,2,V1.00,L,80,ACTIVE,8192Hz,0,40.0,L,P,cm,150,25.0,30.0,12.0,-32.3,-46.3,0*62");
		ExtendedSensorRecord locator = new ExtendedSensorRecord(new JSONObject(rd8100.getSensorRecord().toJson().toString()));
		assertEquals(AbstractSensorRecord.Type.Locator, locator.getType());
		assertEquals(1.5, locator.depth_m, 1e-6);
		// a position whose RTK age, dilutions and RMS are unset leaves them out
		ExtendedSensorRecord position = new ExtendedSensorRecord(AbstractSensorRecord.Type.NMEA);
		position.rawLat = 48.1;
		ExtendedSensorRecord read = new ExtendedSensorRecord(new JSONObject(position.toJson().toString()));
		assertEquals(48.1, read.rawLat, 1e-9);
		assertEquals(ExtendedSensorRecord.DEFAULT_VALUE, read.rtkAge, 0);
	}
}
