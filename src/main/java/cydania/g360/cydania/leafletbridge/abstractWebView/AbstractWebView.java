/*
 * Declares the web-view contract the map bridge is written against: load a page, run or evaluate
 * script, register callback and load listeners, hand out the Android view and name the engine.
 */
package cydania.g360.cydania.leafletbridge.abstractWebView;

import android.view.View;

import cydania.g360.cydania.leafletbridge.abstractWebView.listeners.OnCallbackListener;
import cydania.g360.cydania.leafletbridge.abstractWebView.listeners.OnLoadListener;

public interface AbstractWebView {
    void loadUrl(String url);

    void execJavascript(String sjs);

    String evalJavascript(String sjs);

    void addOnCallbackListener(OnCallbackListener listener);

    void addOnLoadListener(OnLoadListener listener);

    //the View associated with the implementation
    View getView();

    String reportPlattform();

}
