/*
 * Callback that receives each scanned barcode string passed on by BarcodeBroadcastReceiver.
 */
package cydania.g360.barcode;

public interface IOnBarcodeReceivedListener {

    public void onNewBarcodeReceived(String barcode);
}
