/*
 * Checked exception GPSController throws when reading or deleting stored positions fails.
 */
package dravaria.android.aMobis.gps;

public class GPSException extends Exception {

    private static final long serialVersionUID = -3873426956864598167L;

    public GPSException(String message) {
        super(message);
    }

}
