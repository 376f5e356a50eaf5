/*
 * Parses comma-separated locator lines carrying serial number, frequency, depth, current, sonde
 * direction, mode, gain and distance since the last log, and exposes the latest values as a sensor
 * record. parse strips whitespace and splits on commas, parseProtocol stores fields 3 to 10, and
 * collectData runs only when that returns true.
 */
package cydania.g360.cydania.bluetooth;

import cydania.g360.bluetooth.AbstractBluetoothGeoDevice;
import cydania.g360.cydania.bluetooth.sensors.ExtendedSensorRecord;
import cydania.g360.util.Logger;
import cydania.g360.util.ParserHelper;

public class VLocPro3 extends AbstractBluetoothDataCollector {

    private int frequency;
    private int depth;
    private int current;
    private int mode;
    private float distanceFromLastLog;
    private String serialNumber;
    private int locatorGain;
    private DIRECTION sdDirection;

    public enum DIRECTION {
        FORWARDS,
        REVERSE,
        UNKNOWN
    }

    public VLocPro3(){
        name = "VLocPro3";
    }

    @Override
    public boolean parse(String rawData) {

        rawData = rawData.replaceAll("[\\s\r\n]", "");
        String[] split = rawData.split("[,]");

        // Six fields pass this check, but parseProtocol reads up to field 10, so a line with 6 to
        // 10 fields throws ArrayIndexOutOfBoundsException inside its try, is logged and yields
        // false.
        if (split.length < 6) return false;
        boolean parsed = parseProtocol(split);
        if(parsed){
            collectData();
        }
        return parsed;
    }

    private boolean parseProtocol(String[] values) {
        try {
            serialNumber = values[3];
            frequency = ParserHelper.parseInt(values[4]);
            depth = ParserHelper.parseInt(values[5]);
            current = ParserHelper.parseInt(values[6]);
            // Field 7 maps 0, 1 and 2 to a direction; any other value leaves sdDirection as it was
            // after the previous line.
            if (ParserHelper.parseInt(values[7]) == 0) {
                sdDirection = DIRECTION.FORWARDS;
            }
            if (ParserHelper.parseInt(values[7]) == 1) {
                sdDirection = DIRECTION.REVERSE;
            }
            if (ParserHelper.parseInt(values[7]) == 2) {
                sdDirection = DIRECTION.UNKNOWN;
            }
            mode = ParserHelper.parseInt(values[8]);
            locatorGain = ParserHelper.parseInt(values[9]);
            distanceFromLastLog = ParserHelper.parseFloat(values[10]);
            // A depth of -1 rejects the line, although every field above has already been
            // overwritten.
            return !(depth == -1);

        } catch (Exception e) {
            Logger.warning("VlocPro3", "Error parsing vLocPro3 string: " + e.getLocalizedMessage());
            return false;
        }
    }

    @Override
    public ExtendedSensorRecord getSensorRecord() {
        ExtendedSensorRecord sensorRecord = super.getSensorRecord();
        sensorRecord.deviceModel = getType().getReadableName();
        // Mode is kept as its raw number and reported as decimal text, so 3 becomes "3".
        sensorRecord.mode = String.valueOf(mode);
        sensorRecord.frequency_Hz = frequency;
        sensorRecord.depth_m = depth/1000.0f;
        sensorRecord.current_mA = current;
        sensorRecord.distanceToLastLog = distanceFromLastLog;
        sensorRecord.gain_dB = locatorGain;
        sensorRecord.direction = sdDirection.name();
        sensorRecord.deviceSerial = serialNumber;


        return sensorRecord;
    }

    @Override
    public AbstractBluetoothGeoDevice.Type getType() {
        return AbstractBluetoothGeoDevice.Type.VLOCPRO3;
    }

}
