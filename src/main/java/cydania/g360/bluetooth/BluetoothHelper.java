/*
 * Maps a Bluetooth major device class code to a label. Unknown codes get "NO CATEGORY!" with an
 * exclamation mark, which sets them apart from code 7936's "NO CATEGORY".
 */
package cydania.g360.bluetooth;

public abstract class BluetoothHelper {

    public static String getBluetoothClassFromID(int deviceClass) {

        switch (deviceClass) {
            case 256:
                return "COMPUTER";
            case 512:
                return "PHONE";
            case 768:
                return "NETWORKING";
            case 1024:
                return "AUDIO_VIDEO";
            case 1536:
                return "PRINTER";
            case 2304:
                return "HEALTH";
            case 7936:
                return "NO CATEGORY";
            default:
                return "NO CATEGORY!";
        }
    }
}
