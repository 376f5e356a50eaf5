/*
 * Parses comma- and asterisk-separated text lines from an Ultra locator and turns them into sensor
 * records. parse routes each line by its prefix: a line starting with "$UGLCM" fills the device
 * identity fields, and any other line is read as a measurement into the reading fields and then
 * passed to collectData. getSensorRecord later copies the most recently stored identity and
 * reading into a record, scaling depth and frequency on the way.
 */
package cydania.g360.cydania.bluetooth;

import cydania.g360.bluetooth.AbstractBluetoothGeoDevice;
import cydania.g360.cydania.bluetooth.sensors.ExtendedSensorRecord;
import cydania.g360.util.ParserHelper;

public class Ultra extends AbstractBluetoothDataCollector {

    public static final String INITIAL_MSG = "$UGAGP,1";

    private volatile String name="Leica Ultra";

    private String modelNumber;
    private String softwareVersion;
    private double onTimeHours;
    private float depth;
    private double current;
    private double frequency;
    private double gain;
    private double signalStrength;
    private MODE mode;
    private ANTENNA antenna;
    private DIRECTION direction;


    @Override
    public String getName() {
        return name;
    }

    @Override
    public AbstractBluetoothGeoDevice.Type getType() {
        return AbstractBluetoothGeoDevice.Type.ULTRA;
    }

    public String getModelNumber() {
        return modelNumber;
    }

    public String getSoftwareVersion() {
        return softwareVersion;
    }

    public double getOnTimeHours() {
        return onTimeHours;
    }



    @Override
    public boolean parse(String rawData) {
        boolean isInitString = rawData.startsWith("$UGLCM");
        // Splitting on both ',' and '*' puts the text after '*' in its own last field, so
        // "$UGLCM,a,b,c,d*e" gives six fields.
        String[] split = rawData.split("[,*]");

        if(split.length < 1) {
            return false;
        }

        boolean parsed = isInitString ? parseInitString(split) : parsePoint(split);
        // Identity lines only update stored fields; only a measurement line that parsed fully is
        // collected.
        if(parsed && !isInitString){
            collectData();
        }


        return parsed;
    }

    private boolean parsePoint(String[] split) {
        if(split.length < 10) {
            return false;
        }

        depth = ParserHelper.parseFloat(split[1]);
        current = ParserHelper.parseDouble(split[2]);
        frequency = ParserHelper.parseDouble(split[3]);
        gain = ParserHelper.parseDouble(split[4]);
        signalStrength = ParserHelper.parseDouble(split[5]);
        // valueOf needs the exact constant name, such as "LINE"; any other text throws
        // IllegalArgumentException out of parse after the numeric fields above were already
        // overwritten.
        mode = MODE.valueOf(split[6]);
        antenna = ANTENNA.valueOf(split[7]);
        direction = DIRECTION.valueOf(split[8]);

        return true;
    }

    private boolean parseInitString(String[] split) {
        if(split.length < 6) {
            return false;
        }
        // Field 2 is skipped; the version comes from field 3 and the on-time from field 4.
        modelNumber = split[1];
        softwareVersion = split[3];
        onTimeHours = ParserHelper.parseDouble(split[4]);
        return true;
    }

    @Override
    public ExtendedSensorRecord getSensorRecord() {
        ExtendedSensorRecord esr = super.getSensorRecord();
        esr.deviceModel = name;
        esr.deviceSerial = modelNumber;
        esr.deviceVersion = softwareVersion;
        // Stored depth is divided by 100, so 250 becomes 2.5; frequency is divided by 1000, so
        // 33000 becomes 33.0.
        esr.depth_m = depth / 100.0f;
        esr.current_mA = current;
        esr.frequency_Hz = frequency / 1000.0;
        esr.gain_dB = gain;
        esr.signalStrength_dB = signalStrength;
        esr.mode = mode.name();
        esr.antennaType = antenna.name();
        esr.direction = direction.name();
        return esr;
    }

    public enum MODE {
        LINE,
        BEACON,
        POWER,
        EML,
        RADIO
    }

    public enum ANTENNA {
        TWIN,
        SINGLE,
        NULL,
        OMNI
    }

    public enum DIRECTION {
        FWD,
        BKW,
        NONE
    }
}
