/*
 * Receives page events; onReturnCallback's string goes back to the page.
 */
package cydania.g360.cydania.leafletbridge.abstractWebView.listeners;

public interface OnCallbackListener {
    public void onCallback(String type, String data);
    public String onReturnCallback(String type, String data);
}
