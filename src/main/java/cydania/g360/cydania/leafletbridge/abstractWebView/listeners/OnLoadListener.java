/*
 * Runs on the web view's thread after a page finishes loading.
 */
package cydania.g360.cydania.leafletbridge.abstractWebView.listeners;

public interface OnLoadListener {
    public void onLoad();
}
