package cydania.g360.cydania.bluetooth;

import static org.junit.Assert.assertEquals;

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
}
