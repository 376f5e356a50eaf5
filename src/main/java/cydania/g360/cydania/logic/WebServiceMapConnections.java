/*
 * Runs one web request off the UI thread and reports the outcome to a Handler as integer message
 * codes. doInBackground first fetches and stores an OAuth access token when the connection needs
 * one and the service holds none. For connection type 4 it then builds a GetFeature query string
 * in createURL and fetches it through doRequest. A successful fetch posts the body as a String in
 * the message Bundle. The MapService is shared state: the token written in the first step is read
 * again by createURL, so a freshly fetched token goes into the same run's feature request.
 */
package cydania.g360.cydania.logic;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import cydania.g360.cydania.construction.BoundingBox;
import cydania.g360.cydania.featureservices.MapService;
import cydania.g360.util.Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Timer;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class WebServiceMapConnections extends AsyncTask<Void, Void, Void> {

    /**
     * Values of Message.what sent to the handler; the caller tells token and feature outcomes
     * apart by these codes alone.
     */
    public static final int OAUTH_REQUEST_OK = 100;
    public static final int OAUTH_REQUEST_FAILED = 101;
    public static final int WFS_REQUEST_OK = 200;
    public static final int WFS_REQUEEST_FAILED = 201;
    /**
     * Sent as the maxfeatures query parameter, capping how many features one request asks for.
     */
    public static final int MAX_FEATURE_WFS = 100;

    private static final String TAG = "WEBSERVICEMAP";

    private MapService service;
    private Handler handler;
    /**
     * Stays null with the two-argument constructor, in which case createURL adds no bbox
     * parameter.
     */
    private BoundingBox boundingBox;

    public WebServiceMapConnections(MapService service, Handler handler) {

        this.service = service;
        this.handler = handler;
    }

    public WebServiceMapConnections(MapService service, Handler handler, BoundingBox boundingBox) {

        this.service = service;
        this.handler = handler;
        this.boundingBox = boundingBox;
    }

    @Override
    protected Void doInBackground(Void... params) {


        // A token already stored on the service skips this block, so a task only fetches a token
        // once per service.
        if (service.getConnection().hasOAuth() && TextUtils.isEmpty(service.getAccessToken())) {

            byte[] response = doRequest(service.getConnection().getOauthTotalUrl());

            if (response != null) {

                try {

                    JSONObject object = new JSONObject(new String(response));

                    service.setAccessToken(object.getString("access_token"));

                    handler.sendEmptyMessage(OAUTH_REQUEST_OK);

                    // Non-type-4 connections need only the token, so the task ends here after
                    // reporting success.
                    if (service.getConnection().getConnectionType() != 4) {
                        return null;
                    }
                    //Continue below
                } catch (JSONException e) {

                    e.printStackTrace();

                    handler.sendEmptyMessage(OAUTH_REQUEST_FAILED);

                    return null;
                }
            } else {

                handler.sendEmptyMessage(OAUTH_REQUEST_FAILED);

                return null;
            }
        }


        // Also reached directly when no token fetch was needed, or after a successful fetch for a
        // type 4 connection.
        if (service.getConnection().getConnectionType() == 4) {


            byte[] webResponse = null;


            String requestURL = createURL();

            // Username and password go to doRequest, which adds Basic authorization only when the
            // username is non-empty.
            webResponse = doRequest(requestURL, service.getConnection().getUsername(), service.getConnection().getPassword());

            Log.d("WFS", (webResponse != null) + " URL: " + requestURL);

            if (webResponse != null) {

                /**
                 * Inform UI based on result of doInBackground()
                 * -- send response to Handler
                 */
                Bundle b = new Bundle();

                String response = new String(webResponse);
                // The handler reads the body from the "OBJECT" key; the bytes are decoded with the
                // platform default charset.
                b.putString("OBJECT", response);

                try {
                    // Parsing here only feeds the log line: length() counts top-level JSON keys,
                    // and a parse failure is printed but still lets the OK message go out.
                    JSONObject preView = new JSONObject(new String(webResponse));

                    Log.i("OJBECT", "COUNT: " + preView.length() + " SIZE: " + webResponse.length + " bytes");


                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Message msg = new Message();
                msg.what = WFS_REQUEST_OK;
                msg.setData(b);

                handler.sendMessage(msg);

            } else {
                handler.sendEmptyMessage(WFS_REQUEEST_FAILED);
            }
        }

        return null;
    }


    /**
     * Starts from the configured URL with any "request=GetCapabilities" text removed, then appends
     * the feature-query parameters. Example: a base with no "?" and layer L becomes
     * base?request=GetFeature&typename=L&version=1.1.0&outputFormat=json&service=WFS&maxfeatures=100.
     */
    private String createURL() {

        String couplerUrl = service.getConnection().getUrl();
        String baseUrl = "";

        if (couplerUrl.contains("request=GetCapabilities")) {
            baseUrl = couplerUrl.replace("request=GetCapabilities", "");
        } else {
            baseUrl = couplerUrl;
        }

        // The first appended parameter needs "?" when the base has no query string yet, otherwise
        // "&".
        if (baseUrl.indexOf("?") < 0) {

            baseUrl += "?request=GetFeature";
        } else {

            baseUrl += "&request=GetFeature";
        }

        baseUrl += "&typename=" + service.getLayerName();

        baseUrl += "&version=1.1.0";

        baseUrl += "&outputFormat=json";

        if (!baseUrl.toLowerCase().contains("&service=wfs")) {
            baseUrl += "&service=WFS";
        }

        baseUrl += "&maxfeatures=" + MAX_FEATURE_WFS;

        if (boundingBox != null) {

            // The four values go out in the order bottom-right Y, top-left X, top-left Y,
            // bottom-right X.
            baseUrl += "&bbox=" + boundingBox.getBottomRight().Y
                    + "," + boundingBox.getTopLeft().X
                    + "," + boundingBox.getTopLeft().Y
                    + "," + boundingBox.getBottomRight().X;
        }

        if (!TextUtils.isEmpty(service.getAccessToken())) {

            // The token is appended unencoded, after the OAuth block in doInBackground may have
            // just stored it.
            baseUrl += "&access_token=" + service.getAccessToken();
        }

        return baseUrl;
    }

    /**
     * Opens a GET asking for JSON, adds Basic authorization only when both credentials are
     * non-null, and reads the whole body as UTF-8. The body is re-serialized through JSONObject,
     * so a body that is not a JSON object yields null; IO errors, including the one getInputStream
     * throws for an error status, propagate to the caller.
     */
    private String getWFSRequest(String couplerUrl, String username, String password) throws IOException {

        URL url = new URL(couplerUrl);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("GET");
        conn.setRequestProperty("Accept", "application/json");

        if (username != null && password != null) {

            conn.setRequestProperty("Authorization", getB64Auth(username, password));
        }

        System.out.println("Response Code: " + conn.getResponseCode());

        String response = IOUtils.toString(new BufferedInputStream(conn.getInputStream()), "UTF-8");

        Log.i("WEBCON", "RESPONSE: " + response);

        try {

            JSONObject pre = new JSONObject(response);

            return pre.toString();

        } catch (JSONException e) {

            e.printStackTrace();
        }

        return null;
    }

    /**
     * NO_WRAP keeps the Base64 text free of line breaks, which a header value cannot contain.
     * Example: login "a", pass "b" gives "a:b" and the header "Basic YTpi".
     */
    public static String getB64Auth(String login, String pass) {

        String source = login + ":" + pass;
        String ret = "Basic " + Base64.encodeToString(source.getBytes(), Base64.NO_WRAP);
        return ret;
    }

    private byte[] doRequest(String url) {

        return doRequest(url, null, null);
    }

    /**
     * Returns the body bytes, or null when the URL is malformed, the status is an error, or an IO
     * error or timeout occurs.
     * The Authorization header is sent only for a non-empty username.
     */
    private byte[] doRequest(String url, String username, String password) {

        long timestamp = System.currentTimeMillis();

        Timer timer = new Timer();

        byte[] response = null;
        ByteArrayOutputStream outstream = new ByteArrayOutputStream();

        InputStream instream = null;
        HttpURLConnection con = null;
        try {


            con = (HttpURLConnection) new URL(url).openConnection();

            con.setRequestProperty("Accept", "application/json");

            // Headers must be set before connect(); HttpURLConnection rejects request properties
            // once connected.
            if (!TextUtils.isEmpty(username)) {

                con.setRequestProperty("Authorization", getB64Auth(username, password));
            }

            con.setRequestMethod("GET");

            con.connect();

            int responseCode = con.getResponseCode();

            Logger.info("RESPONSE CODE: " + responseCode);


            // Codes of 400 and above read the error stream, but that body is not returned. So a
            // non-null result means the status was a success.
            if (responseCode >= 200 && responseCode < 400) {
                instream = con.getInputStream();
            } else {
                // getErrorStream can return null, which the read loop's null check below covers.
                instream = con.getErrorStream();
            }


            try {
                int len        = 0;
                byte[] buffer  = new byte[1024];

                while (instream != null && (len = instream.read(buffer)) != -1) {

                    outstream.write(buffer, 0, len);
                }

                // Sizes above 1024 bytes are shown as whole kilobytes by integer division, e.g.
                // 3000 bytes logs "2 KB".
                Logger.info("WEB REQUEST DURATION: "
                        + (System.currentTimeMillis() - timestamp)
                        + " DATA SIZE: "
                        + ((outstream.size() > 1024) ? (outstream.size() / 1024) + " KB" : outstream.size() + " Byte"));

                if (responseCode >= 200 && responseCode < 400) {
                    response = outstream.toByteArray();
                }

            } catch (IndexOutOfBoundsException e) {

                Log.w(TAG, "Outstream - WRITE failed!", e);
            }

        } catch (MalformedURLException e) {

            Logger.warning("Request canceled because request was malformed!", url, e);

        } catch (SocketTimeoutException e) {

            Logger.warning("Request canceled by SocketTimeout -- STOP HERE!", url, e);

        } catch (IOException e) {

            e.printStackTrace();
            Logger.warning("Error during web request!", url, e);

        } finally {

            // Streams are closed whether or not the request succeeded; outstream is always
            // non-null, instream only when one was opened.
            timer.cancel();
            try {

                if (instream != null)
                    instream.close();

                outstream.close();
                
            } catch (IOException e) {

                Log.w(TAG, "Could not close streams!", e);
            }
        }

        return response;
    }
}
