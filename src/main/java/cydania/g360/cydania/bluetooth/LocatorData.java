/*
 * Immutable holder for the values LocatorDataParser decodes from one 32-bit locator word. The
 * numeric fields keep the raw bit values. Antenna mode, accessory, sonde/line and battery level
 * arrive already turned into text.
 */
package cydania.g360.cydania.bluetooth;

public class LocatorData {
    private final int protocolId;
    /**
     * This is a nine-bit value from 0 to 511; the parser prints 511 as invalid but still stores it
     * here.
     */
    private final int compassAngle;
    private final int leftRightNullArrows;
    private final String antennaMode;
    private final String accessoryType;
    private final String sondeLine;
    private final String batteryLevel;

    public LocatorData(int protocolId, int compassAngle, int leftRightNullArrows,
                       String antennaMode, String accessoryType, String sondeLine, String batteryLevel) {
        this.protocolId = protocolId;
        this.compassAngle = compassAngle;
        this.leftRightNullArrows = leftRightNullArrows;
        this.antennaMode = antennaMode;
        this.accessoryType = accessoryType;
        this.sondeLine = sondeLine;
        this.batteryLevel = batteryLevel;
    }

    // Getters for each field
    public int getProtocolId() {
        return protocolId;
    }

    public int getCompassAngle() {
        return compassAngle;
    }

    public int getLeftRightNullArrows() {
        return leftRightNullArrows;
    }

    public String getAntennaMode() {
        return antennaMode;
    }

    public String getAccessoryType() {
        return accessoryType;
    }

    public String getSondeLine() {
        return sondeLine;
    }

    public String getBatteryLevel() {
        return batteryLevel;
    }
}
