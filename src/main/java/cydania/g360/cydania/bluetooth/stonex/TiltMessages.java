/*
 * Ten tilt status flags, one for each int flag field in TiltData, held in its TiltStatusInfo set.
 */
package cydania.g360.cydania.bluetooth.stonex;

/**
 * Tilt error messages enumeration
 */
public enum TiltMessages {
    SHAKE,
    READY,
    INACCURATE,
    TILT_REJECT,
    GNSS_REJECT,
    GYR_OVER_RANGE,
    NEED_MOVING,
    GNSS_LOST,
    ACC_OVER_RANGE,
    MAG_ENV_CHANGE
}
