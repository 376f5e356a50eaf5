/*
 * Entry points the page calls: a result, a callback, an answered callback.
 */
package cydania.g360.cydania.leafletbridge.abstractWebView.listeners;

public interface ReturnHandler {
    public void send(String result);
    public void sendCallback(String type, String data);
    public String sendReturnCallback(String type, String data);
}
