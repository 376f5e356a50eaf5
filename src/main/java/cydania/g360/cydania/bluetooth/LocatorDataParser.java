package cydania.g360.cydania.bluetooth;

public class LocatorDataParser {

    // Function to parse the locator data and return a LocatorData object
    public static LocatorData parseLocatorData(String hexData) {
        // Convert hex string to 32-bit integer (big-endian)
        long dataWord = Long.parseLong(hexData, 16);
        // Long.parseLong throws on empty or non-hex input. With more than eight hex digits, only
        // the low 32 bits remain after this mask.
        dataWord = dataWord & 0xFFFFFFFFL; // Ensure it's treated as unsigned 32-bit integer

        // Extract fields using bit shifting and masking
        int protocolId = (int)((dataWord >>> 29) & 0x7);              // Bits 31..29
        int compassAngle = (int)((dataWord >>> 20) & 0x1FF);          // Bits 28..20
        int leftRightNullArrows = (int)((dataWord >>> 16) & 0xF);     // Bits 19..16
        int antennaMode = (int)((dataWord >>> 12) & 0xF);             // Bits 15..12
        int accessoryType = (int)((dataWord >>> 8) & 0xF);            // Bits 11..8
        int sondeLine = (int)((dataWord >>> 7) & 0x1);                // Bit 7
        int batteryLevel = (int)((dataWord >>> 4) & 0x7);             // Bits 6..4
        // Bits 3..0 are not evaluated

        // Print the parsed values
        System.out.println("Protocol ID: " + protocolId);
        // All nine angle bits set, as in "1FF00000", mark an invalid angle. Only this printout
        // shows that; LocatorData gets 511. Every call prints these lines.
        System.out.println("Compass Angle: " + (compassAngle == 0x1FF ? "Invalid" : compassAngle));
        System.out.println("Left/Right Null Arrows: " + leftRightNullArrows);
        System.out.println("Antenna Mode: " + getAntennaModeDescription(antennaMode));
        System.out.println("Accessory Type: " + getAccessoryTypeDescription(accessoryType));
        // Bit 7 clear means Line, set means Sonde.
        System.out.println("Sonde/Line: " + (sondeLine == 0 ? "Line" : "Sonde"));
        System.out.println("Battery Level: " + getBatteryLevelDescription(batteryLevel));

        // Return a new LocatorData object with parsed values
        return new LocatorData(protocolId, compassAngle, leftRightNullArrows,
                getAntennaModeDescription(antennaMode),
                getAccessoryTypeDescription(accessoryType),
                sondeLine == 0 ? "Line" : "Sonde",
                getBatteryLevelDescription(batteryLevel));
    }

    /**
     * Parses a fixed sample and prints its fields. The returned object is discarded.
     */
    public static void main(String[] args) {
        // Example usage
        String hexData = "B17B7010";
        // Parse the data
        parseLocatorData(hexData);
    }

    // Helper function to get the description of the antenna mode
    private static String getAntennaModeDescription(int mode) {
        // Four bits allow 0 to 15; values 9 to 15 give Unknown.
        switch (mode) {
            case 0x0:
                return "Peak";
            case 0x1:
                return "Vertical Null";
            case 0x2:
                return "Broad";
            case 0x3:
                return "All";
            case 0x4:
                return "None";
            case 0x5:
                return "Accessory";
            case 0x6:
                return "A-Frame";
            case 0x7:
                return "Peak+";
            case 0x8:
                return "Guidance";
            default:
                return "Unknown";
        }
    }

    // Helper function to get the description of the accessory type
    private static String getAccessoryTypeDescription(int accessory) {
        // Code 9 is named Unknown Accessory, separate from the plain Unknown returned for 10 to
        // 15.
        switch (accessory) {
            case 0x0:
                return "None";
            case 0x1:
                return "A-Frame";
            case 0x2:
                return "Marker Probe";
            case 0x3:
                return "Single Probe";
            case 0x4:
                return "Single Antenna";
            case 0x5:
                return "CD Clamp";
            case 0x6:
                return "CD Stethoscope";
            case 0x7:
                return "Double Antenna";
            case 0x8:
                return "Standard Stethoscope";
            case 0x9:
                return "Unknown Accessory";
            default:
                return "Unknown";
        }
    }

    // Helper function to get the description of the battery level
    private static String getBatteryLevelDescription(int level) {
        // Three bits allow 0 to 7; values 6 and 7 give Unknown.
        switch (level) {
            case 0x0:
                return "FULL";
            case 0x1:
                return "HIGH";
            case 0x2:
                return "MED";
            case 0x3:
                return "LOW";
            case 0x4:
                return "VLOW";
            case 0x5:
                return "DEAD";
            default:
                return "Unknown";
        }
    }
}
