/*
 * Three tilt states; TiltData keeps one in tiltStatus and one in Status.
 */
package cydania.g360.cydania.bluetooth.stonex;

public enum TiltStatus {
    NOT_INITIALIZED,
    STATUS_OK,
    STATUS_NOT_OK
}
