/*
 * Declares a callback for a read barcode string and a separate one, with no arguments, for a
 * failed read.
 */
package cydania.g360.interfaces;

public interface IBarcodeReceiver {

    public void onBarcodeReceived(String barcode);

    public void onBarcodeFailure();

}
