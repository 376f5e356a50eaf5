/*
 * Finds the device's public IPv4 address by downloading a JSON document on a background thread and
 * reading its "ip" field. If the download or parsing throws an IO or JSON error, it falls back to
 * the first non-loopback IPv4 address of a local network interface. requestIpAddress starts a
 * JSONReaderTask. Its doInBackground reads the response through readAll and parses it.
 * onPostExecute then sends the caller's Handler a MESSAGE_IP_FETCHED message whose obj is the
 * address string, or null.
 */
package cydania.g360.util;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Enumeration;

import org.json.JSONException;
import org.json.JSONObject;

public final class IpAddressHelper {

    /**
     * Fetch ip address with help of jsonip.com
     */
    public static void requestIpAddress(Handler handler) {

        // Without a handler there is nowhere to deliver the result, so no request is started.
        if (handler == null) {
            return;
        }

        //fetch json string and send it back to given handler
        JSONReaderTask task = new JSONReaderTask(handler, "https://jsonip.com/");
        // THREAD_POOL_EXECUTOR lets this request run in parallel with other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Returns ip address of network interface as string.
     */
    static String getLocalIpAddress() {
        try {
            // Interfaces are walked in enumeration order and the first IPv4, non-loopback address
            // wins; a device with only IPv6 or loopback addresses gets null.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        return inetAddress.getHostAddress();
                    }
                }
            }
        } catch (Exception ex) {
            // Exceptions such as a SocketException from enumerating interfaces are logged and end
            // in the null return below.
            Log.e("IP Address", ex.toString());
        }
        return null;
    }

    /**
     * Reads everything from given reader and returns it as string
     */
    private static String readAll(Reader rd) throws IOException {
        StringBuilder sb = new StringBuilder();
        int cp;
        // read() yields one char at a time and -1 at end of stream; the reader is consumed but not
        // closed here.
        while ((cp = rd.read()) != -1) {
            sb.append((char) cp);
        }
        return sb.toString();
    }

    public static class JSONReaderTask extends AsyncTask<Void, Void, JSONObject> {

        /**
         * Used as the message's what; obj carries the address string or null.
         */
        public static final int MESSAGE_IP_FETCHED = 8765;
        private String url;
        private Handler handler;

        public JSONReaderTask(Handler handler, String url) {
            this.handler = handler;
            this.url = url;
        }

        @Override
        protected JSONObject doInBackground(Void... params) {
            InputStream is = null;
            try {
                is = new URL(url).openStream();
                BufferedReader rd = new BufferedReader(new InputStreamReader(is, Charset.forName("UTF-8")));
                String jsonText = readAll(rd);
                JSONObject json = new JSONObject(jsonText);

                return json;
            } catch (JSONException | IOException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Closing the underlying stream in finally runs on success and on the caught
                // errors alike.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            super.onPostExecute(jsonObject);

            try {
                // A null result means the background read failed; the local address used instead
                // may itself be null.
                if (jsonObject == null) {
                    Message message = handler.obtainMessage(MESSAGE_IP_FETCHED, getLocalIpAddress());
                    message.sendToTarget();
                } else {
                    // getString throws JSONException when "ip" is missing, which leads to the
                    // empty message below.
                    String ip = jsonObject.getString("ip");
                    Message message = handler.obtainMessage(MESSAGE_IP_FETCHED, ip);
                    message.sendToTarget();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // The empty message has the same what but a null obj, so receivers must handle a
                // missing address.
                handler.sendEmptyMessage(MESSAGE_IP_FETCHED);
            }
        }
    }
}
