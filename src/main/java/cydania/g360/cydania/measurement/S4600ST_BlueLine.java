/*
 * Gathers the constants for reading an S4600ST-style instrument: the request command, the
 * measurement kinds and indoor-installation subtypes that MeasurementHelper switches on, the value
 * keys, the status codes and the pressure keys for each unit.
 */
package cydania.g360.cydania.measurement;

public class S4600ST_BlueLine {

    /**
     * The trailing carriage return ends the command.
     */
    public static final String CMD = "DATA1\r";

    /**
     * Measurement Type
     */
    public enum TYPE {
        STRENGTH, DENSITY, DENSITY_EXISTING, INDOOR_INSTALLATION
        //Indoor Installation Offset +
        // 1. Measurement + 2. Measurement
    }

    /**
     * NONE has no start range, so MeasurementHelper's start-value checks return false for it.
     */
    public enum IndoorInstallationType {
        GAS, AIR, NONE
    }

    /**
     * Keys of the values read from the instrument
     */
    public enum Key {
        /**
         * Each code equals one of the int keys below, for example CURRENT_HPA matches
         * KEY_PRESSURE_CURRENT_HPA and BAROMETER matches KEY_PRESSURE_BAROMETER; only the hPa
         * variants are covered.
         */
        DEVICE(0x000000F1),
        SERIAL(0x000000F8),
        CURRENT_HPA(0x0000000C),
        MIN_HPA(0x0000005D),
        MAX_HPA(0x00000067),
        BAROMETER(0x0000271A);

        int key;

        Key(int key) {
            this.key = key;
        }

        @Override
        public String toString() {
            // Prints the code in decimal with a trailing semicolon: CURRENT_HPA gives "12;",
            // DEVICE gives "241;" and BAROMETER gives "10010;".
            return key + ";";
        }
    }

    /**
     * Five distinct status codes covering 0x70 to 0x74.
     */
    public static final int DEVICE_READY = 0x71;
    public static final int DEVICE_NOT_READY = 0x72;
    public static final int BRSP_RECEIVED = 0x74;
    public static final int DATA_RECEIVED = 0x73;
    public static final int MEASUREMENT_FINISHED = 0x70;

    /*
    Device keys
     */
    public static final int KEY_DEVICE = 0xF1;
    public static final int SERIAL_NUMBER = 0xF8;

    /* Measurement date and time */
    public static final int KEY_DATE = 0x01;
    public static final int KEY_TIME = 0x02;

    /* Current measurement (type air pressure) */
    public static final int KEY_PRESSURE_CURRENT_PA = 0x000B;
    /**
     * Each minimum key is the matching current key plus 0x51 and each maximum key is the current
     * key plus 0x5B, for example hPa uses 0x0C, 0x5D and 0x67.
     */
    public static final int KEY_PRESSURE_CURRENT_HPA = 0x000C;
    public static final int KEY_PRESSURE_CURRENT_KPA = 0x000D;
    public static final int KEY_PRESSURE_CURRENT_MM_HG = 0x0011;
    public static final int KEY_PRESSURE_CURRENT_IN_HG = 0x0013;
    public static final int KEY_PRESSURE_CURRENT_IN_H2O = 0x0012;
    public static final int KEY_PRESSURE_CURRENT_PSI = 0x0014;
    public static final int KEY_PRESSURE_CURRENT_MM_H2O = 0x000F;
    public static final int KEY_PRESSURE_CURRENT_M_H2O = 0x0010;
    public static final int KEY_PRESSURE_CURRENT_BAR = 0x000E;


    /* Minimum measurement (type air pressure) */
    public static final int KEY_PRESSURE_MIN_PA = 0x005C;
    public static final int KEY_PRESSURE_MIN_HPA = 0x005D;
    public static final int KEY_PRESSURE_MIN_KPA = 0x005E;
    public static final int KEY_PRESSURE_MIN_MM_HG = 0x0062;
    public static final int KEY_PRESSURE_MIN_IN_HG = 0x0064;
    public static final int KEY_PRESSURE_MIN_IN_H2O = 0x0063;
    public static final int KEY_PRESSURE_MIN_PSI = 0x0065;
    public static final int KEY_PRESSURE_MIN_MM_H2O = 0x0060;
    public static final int KEY_PRESSURE_MIN_M_H2O = 0x0061;
    public static final int KEY_PRESSURE_MIN_BAR = 0x005F;

    /* Maximum measurement (type air pressure) */
    public static final int KEY_PRESSURE_MAX_PA = 0x0066;
    public static final int KEY_PRESSURE_MAX_HPA = 0x0067;
    public static final int KEY_PRESSURE_MAX_KPA = 0x0068;
    public static final int KEY_PRESSURE_MAX_MM_HG = 0x006C;
    public static final int KEY_PRESSURE_MAX_IN_HG = 0x006E;
    public static final int KEY_PRESSURE_MAX_IN_H2O = 0x006D;
    public static final int KEY_PRESSURE_MAX_PSI = 0x006F;
    public static final int KEY_PRESSURE_MAX_MM_H2O = 0x006A;
    public static final int KEY_PRESSURE_MAX_M_H2O = 0x006B;
    public static final int KEY_PRESSURE_MAX_BAR = 0x0069;

    /* Barometer */
    public static final int KEY_PRESSURE_BAROMETER = 0x271A;
}
