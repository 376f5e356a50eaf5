/*
 * run() loops over stream(), which connects, sends the request NtripClient builds, checks the
 * status line and forwards data until the socket ends or fails. A refusal or a failed first
 * connection ends the loop, and later failures retry after a pause. stopStream and sendGGA run on
 * other threads and share the volatile socket and flags with the reading thread. Both ways out of
 * run() report to the client through monitorEnded.
 */
package cydania.g360.cydania.ntrip.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Streams one mount point of an NTRIP caster on its own thread and hands every received chunk,
 * the caster's status line included, to the observers of that mount point. A stream that drops
 * after it was connected is reconnected up to MAX_RECONNECT_ATTEMPTS times.
 */
public class StreamMonitor extends Thread {

    public static final int STOPPED_STATE = 0;
    public static final int CONNECTING_STATE = 1;
    public static final int CONNECTED_STATE = 2;
    public static final int RECONNECTING_ATTEMPT_OVER_STATE = 3;

    static final int MAX_RECONNECT_ATTEMPTS = 3;
    static final int RECONNECT_DELAY_MS = 2000;
    /**
     * Connect and read timeout, also used by NtripClient; ten seconds without data fail a read,
     * which is then handled like a dropped stream.
     */
    static final int TIMEOUT_MS = 10000;

    private final NtripClient client;
    private final String mountPoint;
    private volatile boolean stopped;
    private volatile Socket socket;
    private volatile boolean connected;

    StreamMonitor(NtripClient client, String mountPoint) {
        super("NtripStream-" + mountPoint);
        this.client = client;
        this.mountPoint = mountPoint;
    }

    String getMountPoint() {
        return mountPoint;
    }

    @Override
    public void run() {
        // After a clean end attempts restarts at 0 and each failure counts, so a dropped stream
        // gets three retries and the fourth failure in a row gives up.
        boolean wasConnected = false;
        int attempts = 0;
        while (!stopped) {
            notifyState(CONNECTING_STATE);
            try {
                if (stream()) {
                    // The caster answered with an error, which the observers got as a message.
                    break;
                }
                wasConnected = true;
                attempts = 0;
            } catch (IOException e) {
                if (stopped) {
                    break;
                }
                // connected is checked as well because a failure in the data loop of the first
                // connection arrives before wasConnected is set; only a stream that never
                // connected ends with an error.
                if (!wasConnected && !connected) {
                    notifyError(e);
                    break;
                }
            } finally {
                // Cleared before closing so sendGGA stops writing to this socket.
                connected = false;
                closeSocket();
            }
            if (stopped) {
                break;
            }
            if (++attempts > MAX_RECONNECT_ATTEMPTS) {
                notifyState(RECONNECTING_ATTEMPT_OVER_STATE);
                client.monitorEnded(this);
                return;
            }
            try {
                Thread.sleep(RECONNECT_DELAY_MS);
            } catch (InterruptedException e) {
                break;
            }
        }
        notifyState(STOPPED_STATE);
        client.monitorEnded(this);
    }

    /**
     * Requests the mount point and forwards the stream until the caster closes it. Returns true
     * when the caster refused the request (any status other than ICY 200 OK / HTTP 200).
     */
    private boolean stream() throws IOException {
        Socket s = new Socket();
        // Published before the stopped check, so a racing stopStream has either set stopped
        // already or finds this socket and closes it.
        socket = s;
        if (stopped) {
            throw new IOException("stopped");
        }
        s.connect(new InetSocketAddress(client.getHost(), client.getPort()), TIMEOUT_MS);
        s.setSoTimeout(TIMEOUT_MS);
        OutputStream out = s.getOutputStream();
        out.write(client.buildRequest("/" + mountPoint));
        out.flush();

        InputStream in = s.getInputStream();
        byte[] statusLine = readLine(in);
        String status = new String(statusLine, "ISO-8859-1");
        if (!status.startsWith("ICY 200 OK") && !status.startsWith("HTTP/1.1 200") && !status.startsWith("HTTP/1.0 200")) {
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            response.write(statusLine);
            byte[] buffer = new byte[1024];
            int n;
            try {
                // Collects until end of stream or 1024 bytes; a read timeout ends it through the
                // catch.
                while (response.size() < 1024 && (n = in.read(buffer)) > 0) {
                    response.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // whatever arrived is handed on
            }
            notifyMessage(response.toByteArray());
            if (status.contains(" 401")) {
                notifyError(new IOException("NTRIP caster: unauthorized"));
            }
            return true;
        }

        // Set before the replay because sendGGA skips while connected is false.
        connected = true;
        notifyState(CONNECTED_STATE);
        notifyMessage(statusLine);
        // setGGA reaches only streams already running, so a new or reconnected stream gets the
        // last sentence at once.
        String gga = client.getGGA();
        if (gga != null) {
            sendGGA(gga);
        }
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            if (n > 0) {
                byte[] message = new byte[n];
                System.arraycopy(buffer, 0, message, 0, n);
                notifyMessage(message);
            }
        }
        return false;
    }

    /**
     * Reads byte by byte so nothing past the status line is consumed; returns the line with its
     * line end, or a cut line at end of stream, and an empty line fails.
     */
    private static byte[] readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) >= 0) {
            line.write(b);
            if (b == '\n') {
                return line.toByteArray();
            }
        }
        if (line.size() == 0) {
            throw new IOException("NTRIP caster closed the connection");
        }
        return line.toByteArray();
    }

    /**
     * Sends a GGA sentence to the caster when the stream is connected.
     */
    void sendGGA(String gga) {
        // The volatile field is read once, so the check and the write use the same socket.
        Socket s = socket;
        if (!connected || s == null) {
            return;
        }
        try {
            String line = gga.endsWith("\n") ? gga : gga + "\r\n";
            OutputStream out = s.getOutputStream();
            out.write(line.getBytes("ISO-8859-1"));
            out.flush();
        } catch (IOException e) {
            // a broken stream is noticed by the reading thread
        }
    }

    void stopStream() {
        // stopped is set first so the read failure that closing causes is taken as a stop, not an
        // error; the interrupt ends a reconnect sleep.
        stopped = true;
        closeSocket();
        interrupt();
    }

    private void closeSocket() {
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    private void notifyState(int state) {
        // getObservers copies the list under the client's lock, so callbacks run on this thread
        // without holding it.
        for (INtripStreamObserver observer : client.getObservers(mountPoint)) {
            observer.onStateChanged(state);
        }
    }

    private void notifyMessage(byte[] message) {
        for (INtripStreamObserver observer : client.getObservers(mountPoint)) {
            observer.onMessageAvailable(message);
        }
    }

    private void notifyError(Exception e) {
        for (INtripStreamObserver observer : client.getObservers(mountPoint)) {
            observer.onError(e);
        }
    }
}
