/*
 * Turns comma-separated locator messages from a Bluetooth device into the inherited sensor record,
 * and passes each record to collectData. parse splits a message, reads the identifier in field 0
 * and the protocol number in field 1, then picks a protocol parser based on both. The parsers
 * write straight into getSensorRecord(). Some of them set the shared parseFailed flag, which parse
 * clears at the start of every call and checks after the parser returns. The nested enums turn the
 * identifier, the depth estimation letter and the antenna mode letter into types and descriptions.
 * getMode and getDepth turn mode codes into text and depths into metres.
 */
package cydania.g360.cydania.bluetooth;

import android.text.TextUtils;

import cydania.g360.bluetooth.AbstractBluetoothGeoDevice;
import cydania.g360.util.ParserHelper;

import dravaria.android.aMobis.dualClient.ApplicationLog;
import dravaria.android.aMobis.dualClient.Controller;

import java.util.UUID;

public class RD8000 extends AbstractBluetoothDataCollector {
    
    private static final String TAG = RD8000.class.getSimpleName().toUpperCase();
    
    public static final UUID RTK_GPS_SERVICE_UUID = UUID.fromString("569a7101-b87f-490c-92cb-11ba5ea5167c");
    public static final UUID RTK_GPS_CHARACTERISTIC_UUID = UUID.fromString("569a7000-b87f-490c-92cb-11ba5ea5167c");
    public static final UUID RTK_GPS_WRITE_CHARACTERISTIC_UUID = UUID.fromString("569a7001-b87f-490c-92cb-11ba5ea5167c");
    public static final UUID SMLOG_SERVICE_UUID = UUID.fromString("569a2101-b87f-490c-92cb-11ba5ea5167c");
    public static final UUID SMLOG_CHARACTERISTIC_UUID = UUID.fromString("569a3000-b87f-490c-92cb-11ba5ea5167c");
    public static final UUID SMLOG_WRITE_CHARACTERISTIC_UUID = UUID.fromString("569a3001-b87f-490c-92cb-11ba5ea5167c");
    
    /**
     * Values expected in field 1 of a message; parse accepts only 1 and 2, for every identifier.
     */
    private static final int PROTOCOL_1 = 1;
    private static final int PROTOCOL_2 = 2;
    private static final int PROTOCOL_3 = 3;
    
    private String address;

    /**
     * Set to true only by parseProtocol8100_2 and parseProtocol8200_2 when they catch an
     * exception; parse reads it to decide whether to call collectData.
     */
    private boolean parseFailed;
    
    public RD8000() {
        // The inherited name is read back through getName() into deviceName by parseProtocol1,
        // parseProtocol2 and parseProtocol8100_2.
        name = "Radiodetection";
    }

    public String getAddress() {
        return address;
    }
    
    public void setAddress(String address) {
        this.address = address;
    }
    
    // ----- PROTOCOL PARSERS -------------------------------------------------------------------

    /**
     * Parse RD8K Protocol 1
     */
    private void parseProtocol1(String[] split) {
        
        // Fields are read by fixed index; parse has already checked there are at least 15, so
        // indexes up to 13 exist. The depth in field 8 is stored as is, without unit conversion.
        this.getSensorRecord().depth_m = ParserHelper.parseFloat(split[8]);
        this.getSensorRecord().frequency_Hz = ParserHelper.parseDouble(split[5]);
        this.getSensorRecord().signalStrength_dB = ParserHelper.parseDouble(split[12]);        
        this.getSensorRecord().current_mA = ParserHelper.parseDouble(split[10]);
        this.getSensorRecord().gain_dB = ParserHelper.parseDouble(split[13]);
        // Field 4 is a numeric mode code that getMode turns into text, then upper-cased: 3 gives
        // "POWER", and a code outside 1 to 20 gives "NOT DEFINED".
        this.getSensorRecord().mode = getMode(ParserHelper.parseInt(split[4])).toUpperCase();
        this.getSensorRecord().format = split[1];
        this.getSensorRecord().deviceName = this.getName();
        this.getSensorRecord().deviceModel = "RD8XXX"; 
    }
    
    /**
     * Parse RD8K Protocol 2
     */
    private void parseProtocol2(String[] split) {
        
        // Field 12 is the depth and field 11 its unit, converted by getDepth: "12.5" with "cm"
        // gives 0.125. There is no catch here, so a non-numeric depth makes Float.valueOf throw
        // out of parse.
        this.getSensorRecord().depth_m = getDepth(Float.valueOf(split[12]), split[11]);
        String freq = split[6]; // eg. 3.59Hz
        // The unit suffix is cut off before parsing, so "3.59Hz" gives 3.59. Without "Hz", indexOf
        // returns -1 and substring throws StringIndexOutOfBoundsException.
        this.getSensorRecord().frequency_Hz = ParserHelper.parseDouble(freq.substring(0, freq.indexOf("Hz")));
        this.getSensorRecord().current_mA = ParserHelper.parseDouble(split[10]);
        this.getSensorRecord().gain_dB = ParserHelper.parseDouble(split[13]);
        this.getSensorRecord().mode = getMode(ParserHelper.parseInt(split[4])).toUpperCase();
        this.getSensorRecord().format = split[1];
        this.getSensorRecord().deviceName = this.getName();
        this.getSensorRecord().deviceModel = "RD8xxx"; 
    }

    /**
     * Converts to metres by unit: "cm" divides by 100, "mm" by 1000, and "inches" multiplies by
     * 0.0254, so 40 inches gives 1.016. "m", an empty or null unit, or any other unit returns the
     * value unchanged.
     */
    private float getDepth(float depth, String format) {

        if (TextUtils.isEmpty(format) == false && format.equals("m") == false) {
        
            if (format.equals("cm")) {
                depth = depth / 100.0F;
            }
            else if (format.equals("mm")) {
                depth = depth / 1000.0F;
            }
            else if (format.equals("inches")) {
                depth = (float) (depth * 0.0254);
            }
        }
        
        return depth;
    }
    
    // ----- ABSTRACT METHODS ----------
    
    @Override
    public AbstractBluetoothGeoDevice.Type getType() {        
        return AbstractBluetoothGeoDevice.Type.RD8000;
    }

    
    @Override
    public boolean parse(String data) {
        
        // Logs the raw message before any parsing, so messages that are later rejected are logged
        // too.
        if (this.getDoDeviceLog()) {
            Controller.get().appLog_LogMessage(ApplicationLog.LogLevel.Info, TAG, "INFO - LOCATOR MESSAGE - " + data, "");
        }
        
        boolean result = false;
        // Cleared here so that a failure on the previous message cannot stop this one from being
        // collected.
        parseFailed = false;
        
        // A single comma as the regex. String.split drops trailing empty fields, so a message that
        // ends in commas has fewer entries than it has separators.
        String[] split = data.split("[,]"); // regex for comma
        
        // identifier and protocol field are needed
        if(split.length < 2) {
            return false;
        }
        
        int protocol = ParserHelper.parseInt(split[1]);
        
        // Any other protocol, or fewer than 15 fields, leaves result false, so no parser below
        // runs and parse returns false.
        if (protocol == PROTOCOL_1 || protocol == PROTOCOL_2) {
            if(split.length >= 15) {
                result = true;
            }
        }
        
        // This is null for an unrecognised identifier. Then no branch below runs and nothing is
        // collected, so result reports false.
        LocatorType locatorType = LocatorType.fromIdentifier(split[0]);
        if (locatorType == null) {
            result = false;
        }
        
        // parseProtocol1 and parseProtocol2 never set parseFailed, so this branch collects without
        // checking it. An exception they throw leaves parse before collectData runs.
        if (result && locatorType == LocatorType.RD8K) {
            switch (protocol) {
            case PROTOCOL_1:
                parseProtocol1(split);
                break;
                
            case PROTOCOL_2:
                parseProtocol2(split);
                break;
            }
            collectData();
        }

        // These identifiers use the same parser for protocol 1 and protocol 2.
        if (result && (locatorType == LocatorType.RD8100 ||
                       locatorType == LocatorType.RDMRX)) {
            switch (protocol) {
                case PROTOCOL_1:
                    parseProtocol8100_2(split);
                    break;

                case PROTOCOL_2:
                    parseProtocol8100_2(split);
                    break;
            }
            // result stays true even when the parser failed, so parse can return true without
            // collecting.
            if (parseFailed == false) {
                collectData();
            }
        }

        if (result && locatorType == LocatorType.RD8200) {
            switch (protocol) {
                case PROTOCOL_1:
                    parseProtocol8100_2(split);
                    break;

                case PROTOCOL_2:
                    parseProtocol8100_2(split);
                    break;
            }
            if (parseFailed == false) {
                collectData();
            }
        }

        // The two protocol numbers have different field layouts here, so each goes to its own
        // parser.
        if (result && locatorType == LocatorType.RD8200SG) {
            switch (protocol) {
                case PROTOCOL_1:
                    parseProtocol8200_1(split);
                    break;

                case PROTOCOL_2:
                    parseProtocol8200_2(split);
                    break;
            }
            if (parseFailed == false) {
                collectData();
            }
        }


        
        // true means the identifier was known, the protocol was 1 or 2 and there were at least 15
        // fields. It does not mean every value parsed.
        return result;        
    }

    /**
     * Any exception is printed and swallowed. Fields set before the failing one stay in the
     * record, and the failure is flagged so that parse does not pass the record to collectData.
     */
    private void parseProtocol8100_2(String[] split) {
        try {

            // Field 11 is the unit. "cm" divides by 100, and any other unit is multiplied by
            // 0.0254, so "40" with "in" gives 1.016.
            if (split[11].equals("cm"))
                this.getSensorRecord().depth_m = ParserHelper.parseFloat(split[12]) / 100.0F;
            else this.getSensorRecord().depth_m = (float) (ParserHelper.parseFloat(split[12]) * 0.0254); //inches


            // replace removes every "Hz", so "8.000" and "8.000Hz" both parse as 8.0.
            this.getSensorRecord().frequency_Hz = ParserHelper.parseDouble(split[6].replace("Hz", ""));

            // Field 16 needs at least 17 fields, but parse checks only for 15. A shorter message
            // throws ArrayIndexOutOfBoundsException here, which the catch turns into parseFailed.
            this.getSensorRecord().signalStrength_dB = ParserHelper.parseDouble(split[16]);
            this.getSensorRecord().current_mA = ParserHelper.parseDouble(split[14]);
            this.getSensorRecord().gain_dB = ParserHelper.parseDouble(split[7]);
            // Mode is the raw text of field 5, with no getMode lookup.
            this.getSensorRecord().mode = split[5];
            this.getSensorRecord().format = split[1];
            this.getSensorRecord().deviceName = this.getName();
            this.getSensorRecord().deviceModel = "RD8100";
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            parseFailed = true;
        }
    }

    /**
     * Reads the protocol 1 layout: numeric mode code in field 4 and depth in field 8, stored
     * without unit conversion. Exceptions are printed and swallowed. The mode text from getMode
     * keeps its case here, unlike in parseProtocol1.
     */
    private void parseProtocol8200_1(String[] split) {

        try {
            // Joins the protocol and version fields: "1" and "V1.00" give "1 (V1.00)".
            this.getSensorRecord().format = split[1] + " (V" + split[2] + ")";
            this.getSensorRecord().mode = getMode(ParserHelper.parseInt(split[4]));
            this.getSensorRecord().frequency_Hz = ParserHelper.parseDouble(split[5]);
            this.getSensorRecord().gain_dB = ParserHelper.parseDouble(split[13]);
            this.getSensorRecord().depth_m = ParserHelper.parseFloat(split[8]);
            this.getSensorRecord().current_mA = ParserHelper.parseDouble(split[10]);
            this.getSensorRecord().signalStrength_dB = ParserHelper.parseDouble(split[12]);

            LocatorDataParser.parseLocatorData(split[7]).getBatteryLevel();

            this.getSensorRecord().deviceName =  "Radiodetection";
            this.getSensorRecord().deviceModel = "RD8200SG";
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
        }
    }

/*
    $RD8200,2,V1.00,GX,A,8.000,P,40.0,LS,M,17.98,m,200,17.98,3.59,3.00,n / a,0,-32.3,-46.3 *62
    $RD8200,   2,    3, 4,5,6 ,7,   8, 9,10, 11,12,13,  14, 15,  16,17,18,19, 20, 21,  22

    1:$RD8200
    2:       Type: Positional
    3:          Software version
    4:              Battery Type: Primary s.a.
    5:                 Battery capacity
    6:                   Mode
    7:                        Frequency
    8:                           Connection mode
    9:                               Gain
    10:                                    Depth estimation type
    11:                                       Antenna mode
    12:                                            Unit of measure
    13:                                                Depth
    14:                                                    Radio Current
    15:                                                         Utility Current
    16:                                                            Process Gain
    17:                                                                Signal strength
    18:                                                                    Radio signal strength
    19:                                                                        Utility signal strength
    20:                                                                           * Checksum
*/
    private void parseProtocol8200_2(String[] split) {
        // Split indexes are one less than the item numbers in the layout above, because the array
        // starts at 0: split[5] is item 6, Mode, and split[12] is item 13, Depth.
        try {
            this.getSensorRecord().format = split[1] + " (V" + split[2] + ")";
            this.getSensorRecord().mode = split[5];
            this.getSensorRecord().frequency_Hz = ParserHelper.parseDouble(split[6].replace("Hz", ""));
            this.getSensorRecord().gain_dB = ParserHelper.parseDouble(split[8]);
            // Only the first character counts: 'L' gives "Line" and 'S' gives "Sonde". Any other
            // letter throws IllegalArgumentException, and an empty field makes charAt throw; the
            // catch turns both into parseFailed.
            this.getSensorRecord().depthEstimationType =  DepthEstimationType.fromChar(split[9].charAt(0)).getDescription();
            // The whole field must match a mode letter exactly, so "P" gives "Peak" but "p" or "P
            // " throws and sets parseFailed.
            this.getSensorRecord().antennaMode = String.valueOf(AntennaMode.fromChar(split[10]).getDescription());

            // Same cm-or-otherwise rule as parseProtocol8100_2.
            if (split[11].equals("cm"))
                this.getSensorRecord().depth_m = ParserHelper.parseFloat(split[12]) / 100.0F;
            else this.getSensorRecord().depth_m = (float) (ParserHelper.parseFloat(split[12]) * 0.0254); //inches

            this.getSensorRecord().current_mA = ParserHelper.parseDouble(split[14]);
            this.getSensorRecord().signalStrength_dB = ParserHelper.parseDouble(split[16]);
            this.getSensorRecord().deviceName =  "Radiodetection";
            this.getSensorRecord().deviceModel = "RD8200SG";
        } catch (Exception ex) {
            System.out.println(ex.getMessage());
            parseFailed = true;
        }
    }

    /**
     * Maps codes 1 to 20 to mode names. Zero, negative codes and codes above 20 give "Not
     * defined".
     */
    private String getMode(int mode) {

        switch (mode) {
            case 1:
                return "Active";
            case 2:
                return "Radio";
            case 3:
                return "Power";
            case 4:
                return "8K Fault Find";
            case 5:
                return "CD Fault Find";
            case 6:
                return "CD";
            case 7:
                return "ACD";
            case 8:
                return "Passive Avoidance";
            case 9:
                return "CPS";
            case 10:
                return "CATV";
            case 11:
                return "ELF";
            case 12:
                return "Sonde";
            case 13:
                return "CD Inverted";
            case 14:
                return "Marker";
            case 15:
                return "Active Custom";
            case 16:
                return "Active Power";
            case 17:
                return "Active Custom CD";
            case 18:
                return "ELCD";
            case 19:
                return "LFCD";
            case 20:
                return "ACVG";
            default:
                return "Not defined";
        }
    }

	/**
	 * The identifier includes the leading "$" and must match field 0 exactly and case-sensitively.
	 * RD8200SG is matched by "$RD82SG", not by its constant name.
	 */
	public enum LocatorType {
        RD8K("$RD8K", 1),
        RD8100("$RD8100", 2),
        RD8200("$RD8200", 3),
        RD8200SG("$RD82SG", 4),
        RDMRX("$RDMRX", 5);

        private final String identifier;
        private final int version;

        LocatorType(String identifier, int version) {
            this.identifier = identifier;
            this.version = version;
        }

        /**
         * Returns the first type whose identifier equals id. A null id matches nothing and gives
         * null, because equals(null) is false.
         */
        public static LocatorType fromIdentifier(String id) {
            for (LocatorType type : values()) {
                if (type.identifier.equals(id)) {
                    return type;
                }
            }
            return null;
        }

        public int getVersion() {
            return version;
        }
    }

    public enum DepthEstimationType {
        LINE('L', "Line"),
        SONDE('S', "Sonde");

        private final char typeChar;
        private final String description;

        DepthEstimationType(char typeChar, String description) {
            this.typeChar = typeChar;
            this.description = description;
        }


        public static DepthEstimationType fromChar(char typeChar) {
            for (DepthEstimationType type : DepthEstimationType.values()) {
                if (type.getTypeChar() == typeChar) {
                    return type;
                }
            }
            // Unlike LocatorType, an unknown letter throws instead of returning null, so callers
            // need a catch, as parseProtocol8200_2 has.
            throw new IllegalArgumentException("Unknown Depth Estimation Type: " + typeChar);
        }

        public char getTypeChar() {
            return typeChar;
        }

        public String getDescription() {
            return description;
        }
    }

    public enum AntennaMode {
        PEAK("P", "Peak"),
        VERTICAL_NULL("N", "Vertical null"),
        SINGLE("S", "Single"),
        ACCESSORY("A", "Accessory"),
        A_FRAME("F", "A-Frame"),
        PEAK_NULL("L", "Peak null"),
        FIVE_K("5", "5K");

        private final String modeChar;
        private final String description;

        AntennaMode(String modeChar, String description) {
            this.modeChar = modeChar;
            this.description = description;
        }


        public static AntennaMode fromChar(String modeChar) {
            for (AntennaMode mode : AntennaMode.values()) {
                if (mode.getModeChar().equals(modeChar)) {
                    return mode;
                }
            }
            // Matches the whole string case-sensitively; an unknown or longer string throws
            // instead of returning null.
            throw new IllegalArgumentException("Unknown Antenna Mode: " + modeChar);
        }

        public String getModeChar() {
            return modeChar;
        }

        public String getDescription() {
            return description;
        }
    }
}
