/*
 * Wraps an android.webkit.WebView behind AbstractWebView and bridges it to page script. The
 * constructor configures the view, exposes a ChromiumReturnHandler to JavaScript as nativeReha and
 * installs ChromiumClient, which serves app assets and external files and fires load listeners.
 * execJavascript runs script without waiting, while evalJavascript waits on a latch that the page
 * releases through nativeReha.send, with the result passed between threads in returnHandlerResult.
 */
package cydania.g360.cydania.leafletbridge.abstractWebView.android;

import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import cydania.g360.cydania.leafletbridge.abstractWebView.AbstractWebView;
import cydania.g360.cydania.leafletbridge.abstractWebView.listeners.OnCallbackListener;
import cydania.g360.cydania.leafletbridge.abstractWebView.listeners.OnLoadListener;
import cydania.g360.cydania.leafletbridge.abstractWebView.listeners.ReturnHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AbstractChromiumWebView implements AbstractWebView {


    private final String nativeRehaName = "nativeReha";
    /**
     * Together with rehaMode, names the page object and argument that the first load listener
     * uses: reha.setInterface('android');.
     */
    private final String clientRehaName = "reha";
    private final String rehaMode = "android";
    class ChromiumReturnHandler implements ReturnHandler {

        @JavascriptInterface
        @Override
        public void send(String result) {
            // The result is stored before the count-down, so the evalJavascript call that the
            // latch releases reads this value and not an old one.
            AbstractChromiumWebView.this.returnHandlerResult = result;
            returnHandlerLatch.countDown();
        }

        @JavascriptInterface
        @Override
        public void sendCallback(String type, String data) {
            callOnCallbackListener(type, data);
        }

        @JavascriptInterface
        @Override
        public String sendReturnCallback(String type, String data) {
            return callOnCallbackReturnListener(type, data);
        }

        @JavascriptInterface
        public void initiated() {
            // The page calls this on the bridge thread; the listeners call the web view, which
            // takes calls only on its own thread.
            webV.post(new Runnable() {
                @Override
                public void run() {
                    callOnLoadListener();
                }
            });
        }
    }

    private WebView webV;

    /**
     * Replaced on each evalJavascript call; volatile because it is written on the caller's thread
     * and counted down on the bridge thread.
     */
    private volatile CountDownLatch returnHandlerLatch = new CountDownLatch(1);
    /**
     * Never reset between calls: it starts as "1" and afterwards holds the last value sent, which
     * is what a timed-out evalJavascript returns.
     */
    private volatile String returnHandlerResult = "1";

    private List<OnCallbackListener> callbackListeners = new ArrayList<>();
    private List<OnLoadListener> loadListeners = new ArrayList<>();
    private Boolean finishedLoading = false;

    public AbstractChromiumWebView(WebView webV) {
        this.webV = webV;
        initWebView();
    }

    /**
     * File URLs may not read other files or cross origins; local content comes through
     * ChromiumClient's asset loader instead.
     */
    private void initWebView() {

        WebSettings webSettings = this.webV.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setDomStorageEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);


        webV.addJavascriptInterface(new ChromiumReturnHandler(), nativeRehaName);
        webV.setWebViewClient(new ChromiumClient());

        // Registered first, so on each load the page is switched to android mode before any
        // caller's load listeners run.
        addOnLoadListener(new OnLoadListener() {
            @Override
            public void onLoad() {
                String setInterfaceCall = String.format("%s.setInterface('%s');", clientRehaName, rehaMode);
                execJavascript(setInterfaceCall);
            }
        });

        WebView.setWebContentsDebuggingEnabled(true);

    }

    @Override
    public void loadUrl(String url) {
        webV.loadUrl(url);
    }

    @Override
    public void execJavascript(String sjs) {
        // The null callback discards the script's value; results come back only if the script
        // itself calls nativeReha.send.
        webV.evaluateJavascript(sjs, null);
    }

    @Override
    public String evalJavascript(String sjs) {
        returnHandlerLatch = new CountDownLatch(1);
        execJavascript(sjs);

        try {
            // Waits for the page's send, at most 150 ms, then returns returnHandlerResult as it
            // stands, so a send arriving later is missed. Null comes back only on interrupt.
            returnHandlerLatch.await(150, TimeUnit.MILLISECONDS);

            return returnHandlerResult;

        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public void addOnCallbackListener(OnCallbackListener listener) {
        callbackListeners.add(listener);
    }

    private void callOnCallbackListener(String type, String data) {
        // Runs on the caller's thread, which for sendCallback is the bridge thread, so listeners
        // that touch views need to post to the UI thread.
        for (OnCallbackListener listener : callbackListeners) {
            listener.onCallback(type, data);
        }
    }

    private String callOnCallbackReturnListener(String type, String data) {
        // only the first registered listener answers
        for (OnCallbackListener listener : callbackListeners) {
            return listener.onReturnCallback(type, data);
        }
        return null;
    }

    @Override
    public void addOnLoadListener(OnLoadListener listener) {
        this.loadListeners.add(listener);
    }

    private void callOnLoadListener() {
        // Both onPageFinished and the page's initiated call pass through here, so listeners, and
        // the setInterface script, can run twice per load.
        if (!finishedLoading) {
            for (OnLoadListener listener : loadListeners) {
                listener.onLoad();
            }
        }
    }

    @Override
    public View getView() {
        return webV;
    }

    @Override
    public String reportPlattform() {
        return "Chromium";
    }


    /**
     * Set as the view's client; sends every request through the asset loader and starts the load
     * listeners when a page finishes.
     */
    class ChromiumClient extends WebViewClient {

        /**
         * Maps a request path onto the app's external files directory and refuses paths whose
         * canonical form leaves it: with base /x/files, maps/a.png is streamed, while ../b
         * resolves to /x/b and gets an empty response.
         */
        private final WebViewAssetLoader.PathHandler filePathHandler = new WebViewAssetLoader.PathHandler() {
            @Override
            public WebResourceResponse handle(String path) {
                InputStream stream = null;
                try {
                    final File baseDir = getView().getContext().getExternalFilesDir(null);
                    final String externalPath = baseDir + "/" + path;
                    final File cover = new File(externalPath);
                    final String basePath = baseDir.getCanonicalPath() + File.separator;
                    if (!cover.getCanonicalPath().startsWith(basePath)) {
                        return new WebResourceResponse(null, null, null);
                    }
                    stream = new FileInputStream(cover);
                    return new WebResourceResponse(null, null, stream);
                } catch (IOException e) {
                    Log.e("TestTag", "Error opening asset path: " + path, e);
                    return new WebResourceResponse(null, null, null);
                }
            }
        };

        /**
         * Built when ChromiumClient is constructed, reading webV through getView; this works
         * because the constructor assigns webV before initWebView creates the client.
         */
        private final WebViewAssetLoader assetLoader = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(getView().getContext()))
                .addPathHandler(getView().getContext().getExternalFilesDir(null).getPath() + "/", filePathHandler)
                .build();

        @Override
        public void onPageFinished(WebView view, String url) {
            callOnLoadListener();
            super.onPageFinished(view, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            // Unmatched URLs yield null, so the web view fetches them normally.
            return assetLoader.shouldInterceptRequest(request.getUrl());
        }

    }

}
