/*
 * Parses comma-separated lines from an RTK locator in two layouts and exposes the latest values as
 * a sensor record. parse picks the layout by field 1: "LFFF1" marks a defect-mapper line handled
 * by parseProtocolDM, anything else goes to parseProtocol, and collectData runs only after a
 * successful parse. Both parsers write into the same fields and each fills only some of them, so a
 * record can mix the newest line of one layout with older values left by the other.
 * getSensorRecord substitutes defaults for enum fields still null and rounds depth to two
 * decimals.
 */
package cydania.g360.cydania.bluetooth;

import cydania.g360.bluetooth.AbstractBluetoothGeoDevice;
import cydania.g360.cydania.bluetooth.sensors.ExtendedSensorRecord;
import cydania.g360.util.Logger;
import cydania.g360.util.ParserHelper;

public class vLoc3RTKPro extends AbstractBluetoothDataCollector {

    private int frequency;
    private float depth;
    private float current;
    /**
     * Set only by defect-mapper lines, like dfDirection.
     */
    private float defectMapperCurrent;
    /**
     * Set only by standard lines, like vectorSeparation and compassAngle.
     */
    private float measuredVectorOffset;
    private float vectorSeparation;
    private float compassAngle;
    private String serialNumber;
    private int locatorGain;
    private DIRECTION sdDirection;
    private DIRECTION dfDirection;
    /**
     * Set only by standard lines, so it stays null until one is parsed.
     */
    private LOCATEVIEW locateView;
    private MODE mode;
    private String logNumber;
    private float distanceFromLastLog;


    public enum DIRECTION {
        FORWARDS,
        REVERSE,
        UNKNOWN
    }
    public enum MODE {
        PEAK,
        NULL,
        SONDE,
        BROAD_PEAK,
        PEAK_WITH_ERRORS
    }

    public enum LOCATEVIEW {
        VECTORS,
        TRANS_GRAPH,
        PLAN_VIEW,
        CLASSIC,
        SONDE,
        V9800LEFTRIGHT,
        V9800PASSIVE,
        A_FRAME,
        STETHOSCOPE,
        MARKER_LOCATE_DUAL_MODE,
        RESERVED,
        v5000CLASSIC, UNKNOWN
    }

    public vLoc3RTKPro(){
        name = "vLoc3RTKPro";
    }

    @Override
    public boolean parse(String rawData) {

        rawData = rawData.replaceAll("[\\s\r\n]", "");
        String[] split = rawData.split("[,]");

        // Six fields pass here, but parseProtocolDM reads through field 12 and parseProtocol
        // through field 14; shorter lines fail inside their try blocks and return false.
        if (split.length < 6) return false;
        boolean parsed = false;
        //test if DM data=true


        if(split[1].trim().equals("LFFF1"))
        {
            parsed= parseProtocolDM(split);
        }
        else
        {
            parsed= parseProtocol(split);
        }

        if(parsed){
            collectData();
        }
        return parsed;
    }


    /**
     * Checks only the field count; the result comes from the depth stored by an earlier parse, and
     * collectData is not called.
     */
    public boolean parseGPS(String rawData) {

        rawData = rawData.replaceAll("[\\s\r\n]", "");
        String[] split = rawData.split("[,]");

        if (split.length < 6) return false;
        return parseProtocolGPS(split);
    }

    private boolean parseProtocolGPS(String[] values) {

        try {
            // Both parsers replace a depth of -1 with 0, so this is true after any successful
            // parse, and also before any parse while depth is still 0.
            return !(depth == -1.0);

        } catch (Exception e) {
            Logger.warning("Vloc3RTKPro", "Error parsing vLoc3 RTK-Pro string: " + e.getLocalizedMessage());
            return (depth == -1.0);
        }

    }
    private boolean parseProtocolDM(String[] values) {

        try {

            // Defect-mapper layout: 2 log number, 3 serial, 4 frequency, 5 depth, 6 current, 7
            // sonde direction, 8 defect-mapper current, 9 its direction, 10 mode, 11 gain, 12
            // distance from last log.
            logNumber = values[2];
            serialNumber = values[3];
            frequency     = ParserHelper.parseInt(values[4]);
            depth = ParserHelper.parseFloat(values[5]);
            current = ParserHelper.parseFloat(values[6]);

            int parseInt = ParserHelper.parseInt(values[7]); //sonde direction
            switch (parseInt) {
                case 0:
                    sdDirection = DIRECTION.FORWARDS;
                    break;
                case 1:
                    sdDirection = DIRECTION.REVERSE;
                    break;
                // Code 2 and any unlisted code both become UNKNOWN, so 7 gives UNKNOWN.
                case 2: //fall through case
                default:
                    sdDirection = DIRECTION.UNKNOWN;
                    break;
            }

            defectMapperCurrent = ParserHelper.parseFloat(values[8]); //defect mapper current

            parseInt = ParserHelper.parseInt(values[9]); //defect mapper direction
            switch (parseInt) {
                case 0:
                    dfDirection = DIRECTION.FORWARDS;
                    break;
                case 1:
                    dfDirection = DIRECTION.REVERSE;
                    break;
                case 2: //fall through case
                default:
                    dfDirection = DIRECTION.UNKNOWN;
                    break;
            }

            parseInt = ParserHelper.parseInt(values[10]); //locate mode
            switch (parseInt) {
                case 0:
                    mode = MODE.PEAK;
                    break;
                case 1:
                    mode = MODE.NULL;
                    break;
                case 2:
                    mode = MODE.SONDE;
                    break;
                case 3:
                    mode = MODE.BROAD_PEAK;
                    break;
                case 4:
                    mode = MODE.PEAK_WITH_ERRORS;
                    break;
                // Unlisted mode codes fall back to NULL, the same value as code 1, so the two
                // cannot be told apart later.
                default:
                    mode = MODE.NULL;
                    break;
            }

            locatorGain =  ParserHelper.parseInt(values[11]); //gain
            // Distance is read with parseInt here, unlike the float read in parseProtocol, so it
            // is stored as a whole number.
            distanceFromLastLog = ParserHelper.parseInt(values[12]); //distance from last log

            // A depth of -1 is rewritten as 0, so the check below always passes once this point is
            // reached.
            if (depth==-1.0){
                depth = 0;
            }
            return !(depth == -1.0);

        } catch (Exception e) {
            // Fields assigned before the failing one keep their new values; only the return value
            // signals the failure.
            Logger.warning("Vloc3 DM", "Error parsing vLoc3 DM string: " + e.getLocalizedMessage());
            return false;
        }

    }

    private boolean parseProtocol(String[] values) {
        try {

            // Standard layout: 7 sonde direction, 8 locate view, 9 mode, 10 gain, 11 measured
            // vector offset, 12 vector separation, 13 compass angle, 14 distance from last log;
            // field 9 is read before field 8.
            logNumber = values[2];
            serialNumber = values[3];
            frequency = ParserHelper.parseInt(values[4]);
            depth = ParserHelper.parseFloat(values[5]);
            current = ParserHelper.parseFloat(values[6]);

            int parseInt = ParserHelper.parseInt(values[7]); //sonde direction
            switch (parseInt) {
                case 0:
                    sdDirection = DIRECTION.FORWARDS;
                    break;
                case 1:
                    sdDirection = DIRECTION.REVERSE;
                    break;
                case 2: //fall through case
                default:
                    sdDirection = DIRECTION.UNKNOWN;
                    break;
            }

            parseInt = ParserHelper.parseInt(values[9]); //locate mode
            switch (parseInt) {
                case 0:
                    mode = MODE.PEAK;
                    break;
                case 1:
                    mode = MODE.NULL;
                    break;
                case 2:
                    mode = MODE.SONDE;
                    break;
                case 3:
                    mode = MODE.BROAD_PEAK;
                    break;
                case 4:
                    mode = MODE.PEAK_WITH_ERRORS;
                    break;
                default:
                    mode = MODE.NULL;
                    break;
            }

            parseInt = ParserHelper.parseInt(values[8]); //locate view
            switch (parseInt) {
                case 0:
                    locateView = LOCATEVIEW.VECTORS;
                    break;
                case 1:
                    locateView = LOCATEVIEW.TRANS_GRAPH;
                    break;
                case 2:
                    locateView = LOCATEVIEW.PLAN_VIEW;
                    break;
                case 3:
                    locateView = LOCATEVIEW.CLASSIC;
                    break;
                case 4:
                    locateView = LOCATEVIEW.SONDE;
                    break;
                case 5:
                    locateView = LOCATEVIEW.V9800LEFTRIGHT;
                    break;
                case 6:
                    locateView = LOCATEVIEW.V9800PASSIVE;
                    break;
                case 7:
                    locateView = LOCATEVIEW.A_FRAME;
                    break;
                case 8:
                    locateView = LOCATEVIEW.STETHOSCOPE;
                    break;
                case 9:
                    locateView = LOCATEVIEW.MARKER_LOCATE_DUAL_MODE;
                    break;
                case 10:
                    locateView = LOCATEVIEW.RESERVED;
                    break;
                case 11:
                    locateView = LOCATEVIEW.v5000CLASSIC;
                    break;
                // Codes below 0 or above 11 map to UNKNOWN.
                default:
                    locateView = LOCATEVIEW.UNKNOWN;
                    break;
            }

            //10,  //gain
            locatorGain =  ParserHelper.parseInt(values[10]);
            //11, // measured vector offset
            measuredVectorOffset = ParserHelper.parseFloat(values[11]);
            //12,  // vector separation
            vectorSeparation = ParserHelper.parseFloat(values[12]);
            //13,   //Compass angle
            compassAngle = ParserHelper.parseFloat(values[13]);
            //14,  //Distance from last LOG
            distanceFromLastLog = ParserHelper.parseFloat(values[14]);
            if (depth==-1.0){
                depth = 0;
            }
            return !(depth == -1.0);

        } catch (Exception e) {
            Logger.warning("Vloc3RTKPro", "Error parsing vLoc3 RTK-Pro string: " + e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public ExtendedSensorRecord getSensorRecord() {
        ExtendedSensorRecord sensorRecord = super.getSensorRecord();
        sensorRecord.deviceModel = getType().getReadableName();
        // Defaults cover enum fields still null when no line of the right layout has been parsed,
        // such as locateView after only defect-mapper lines.
        sensorRecord.mode = (mode==null?MODE.NULL:mode).name();
        sensorRecord.frequency_Hz = frequency;
        // Rounding to two places turns 1.2345 into 1.23.
        sensorRecord.depth_m = round(depth,2);
        sensorRecord.current_mA = current;
        sensorRecord.dmdfCurrent_ma = defectMapperCurrent;
        sensorRecord.distanceToLastLog = distanceFromLastLog;
        sensorRecord.gain_dB = locatorGain;
        sensorRecord.direction = (sdDirection==null?DIRECTION.UNKNOWN:sdDirection).name();
        sensorRecord.dmdfdirection = (dfDirection==null?DIRECTION.UNKNOWN:dfDirection).name();
        sensorRecord.deviceSerial = serialNumber;
        sensorRecord.locateView = locateView!=null ? locateView.name() : "UNKNOWN";
        sensorRecord.measuredVectorOffset = measuredVectorOffset;
        sensorRecord.vectorSeparation = vectorSeparation;
        sensorRecord.compassAngle = compassAngle;
        sensorRecord.logNumber = logNumber;
        return sensorRecord;
    }

    public static float round(float value, int places) {
        // The power of ten goes through int before float, so places 2 gives a scale of 100.0.
        float scale = (int) Math.pow(10, places);
        // Math.round returns an int here, so 1.2345f * 100 = 123.45 rounds to 123 and 123 / 100.0
        // gives 1.23; products beyond the int range clamp to Integer.MAX_VALUE or
        // Integer.MIN_VALUE.
        return Math.round(value * scale) / scale;
    }

    @Override
    public AbstractBluetoothGeoDevice.Type getType() {
        return AbstractBluetoothGeoDevice.Type.VLOCPRO3RTK;
    }

}
