/*
 * Reads frequency, depth and current from fields 3 to 5 of a comma-separated line with whitespace
 * removed, and exposes the latest values as a sensor record. A line with fewer than six fields or
 * a depth of -1 returns false and skips collectData.
 */
package cydania.g360.cydania.bluetooth;

import cydania.g360.bluetooth.AbstractBluetoothGeoDevice;
import cydania.g360.cydania.bluetooth.sensors.ExtendedSensorRecord;
import cydania.g360.util.ParserHelper;

public class VLocPro2 extends AbstractBluetoothDataCollector {


    private int frequency;
    private int depth;
    private int current;

    public VLocPro2(){
        name = "VLocPro2";
    }

    @Override
    public boolean parse(String rawData) {

        rawData = rawData.replaceAll("[\\s\r\n]", "");
        String[] split = rawData.split("[,]");

        if (split.length < 6) return false;
        boolean parsed = parseProtocol(split);
        if(parsed){
            collectData();
        }
        return parsed;
    }

    private boolean parseProtocol(String[] values) {
        frequency = ParserHelper.parseInt(values[3]);
        // A depth of -1 rejects the line, but frequency and current have already been replaced by
        // then.
        depth = ParserHelper.parseInt(values[4]);
        current = ParserHelper.parseInt(values[5]);
        return !(depth == -1);
    }

    @Override
    public ExtendedSensorRecord getSensorRecord() {
        ExtendedSensorRecord sensorRecord = super.getSensorRecord();
        sensorRecord.deviceModel = getType().getReadableName();
        sensorRecord.frequency_Hz = frequency;
        // Depth is divided by 1000, so 2750 becomes 2.75.
        sensorRecord.depth_m = depth/1000.0f;
        sensorRecord.current_mA = current;
        return sensorRecord;
    }

    @Override
    public AbstractBluetoothGeoDevice.Type getType() {
        return AbstractBluetoothGeoDevice.Type.VLOCPRO2;
    }

}
