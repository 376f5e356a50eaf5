/*
 * Builds AbstractWebView instances by engine name, wrapping a new android.webkit.WebView made from
 * the given context.
 */
package cydania.g360.cydania.leafletbridge.abstractWebView;

import android.content.Context;
import android.webkit.WebView;

import cydania.g360.cydania.leafletbridge.abstractWebView.android.AbstractChromiumWebView;

public class AbstractWebViewFactory {


    public static AbstractWebView getAbstractWebView(String name, Context context) {

        // Any name, known or not, reaches the Chromium branch because default shares it; a null
        // name throws on toLowerCase.
        switch (name.toLowerCase()) {
            default:
            case "chromium":
                return new AbstractChromiumWebView(new WebView(context));
        }


    }

    public static AbstractWebView getAbstractWebView(Context context) {

        return getAbstractWebView("chromium", context);

    }


}
