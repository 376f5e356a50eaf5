/*
 * Three tilt recording modes; ordinal() follows the declared order.
 */
package cydania.g360.cydania.bluetooth.stonex;

public enum TiltRecordingMode {
    TILT_ONLY,
    ASK_USER,
    ALWAYS_RECORD;
}
