package cydania.g360.cydania.ntrip.client;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plain NTRIP 1.0 client: reads the caster's source table and streams mount points, one
 * StreamMonitor thread per mount point. GGA sentences are handed on to the connected streams.
 */
public class NtripClient {

    private String host;
    private int port;
    private String username;
    private String password;
    private volatile String gga;

    private final Map<Integer, ObserverEntry> observers = new LinkedHashMap<>();
    private final Map<String, StreamMonitor> monitors = new LinkedHashMap<>();
    private final ExecutorService writer = Executors.newSingleThreadExecutor();

    private static class ObserverEntry {
        final String mountPoint;
        final INtripStreamObserver observer;

        ObserverEntry(String mountPoint, INtripStreamObserver observer) {
            this.mountPoint = mountPoint;
            this.observer = observer;
        }
    }

    public void applySetting(String host, int port, String username, String password) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
    }

    String getHost() {
        return host;
    }

    int getPort() {
        return port;
    }

    String getGGA() {
        return gga;
    }

    /**
     * Registers an observer of one mount point under the given id; an earlier observer with the
     * same id is replaced.
     */
    public synchronized void addObserver(int id, String mountPoint, INtripStreamObserver observer) {
        observers.put(id, new ObserverEntry(mountPoint, observer));
    }

    public synchronized void removeObservers() {
        observers.clear();
    }

    synchronized List<INtripStreamObserver> getObservers(String mountPoint) {
        List<INtripStreamObserver> result = new ArrayList<>();
        for (ObserverEntry entry : observers.values()) {
            if (entry.mountPoint.equals(mountPoint)) {
                result.add(entry.observer);
            }
        }
        return result;
    }

    /**
     * Reads the caster's source table and returns the names of its STR (stream) entries.
     */
    public List<String> fetchMountPoints() throws IOException {
        List<String> mountPoints = new ArrayList<>();
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), StreamMonitor.TIMEOUT_MS);
            socket.setSoTimeout(StreamMonitor.TIMEOUT_MS);
            OutputStream out = socket.getOutputStream();
            out.write(buildRequest("/"));
            out.flush();

            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
            String status = reader.readLine();
            if (status == null) {
                throw new IOException("NTRIP caster closed the connection");
            }
            if (!status.contains(" 200")) {
                throw new IOException("NTRIP caster: " + status);
            }
            String line;
            while ((line = reader.readLine()) != null && !line.startsWith("ENDSOURCETABLE")) {
                if (line.startsWith("STR;")) {
                    mountPoints.add(line.split(";", -1)[1]);
                }
            }
        }
        return mountPoints;
    }

    byte[] buildRequest(String path) throws IOException {
        StringBuilder request = new StringBuilder();
        request.append("GET ").append(path).append(" HTTP/1.0\r\n");
        request.append("User-Agent: NTRIP NtripClient/1.0\r\n");
        if (username != null && !username.isEmpty()) {
            String credentials = username + ":" + (password == null ? "" : password);
            request.append("Authorization: Basic ")
                    .append(Base64.encodeToString(credentials.getBytes("ISO-8859-1"), Base64.NO_WRAP))
                    .append("\r\n");
        }
        request.append("\r\n");
        return request.toString().getBytes("ISO-8859-1");
    }

    /**
     * Starts streaming the mount point; a stream of that mount point already running is kept.
     */
    public synchronized void startStreaming(String mountPoint) {
        if (monitors.containsKey(mountPoint)) {
            return;
        }
        StreamMonitor monitor = new StreamMonitor(this, mountPoint);
        monitors.put(mountPoint, monitor);
        monitor.start();
    }

    /**
     * Stops the stream of the mount point, or every stream when mountPoint is null.
     */
    public synchronized void stopStreaming(String mountPoint) {
        for (StreamMonitor monitor : new ArrayList<>(monitors.values())) {
            if (mountPoint == null || mountPoint.equals(monitor.getMountPoint())) {
                monitor.stopStream();
                monitors.remove(monitor.getMountPoint());
            }
        }
    }

    synchronized void monitorEnded(StreamMonitor monitor) {
        if (monitors.get(monitor.getMountPoint()) == monitor) {
            monitors.remove(monitor.getMountPoint());
        }
    }

    /**
     * Keeps the latest GGA sentence and sends it to the running streams (off the caller's thread).
     */
    public void setGGA(String gga) {
        this.gga = gga;
        final List<StreamMonitor> running;
        synchronized (this) {
            running = new ArrayList<>(monitors.values());
        }
        if (running.isEmpty() || writer.isShutdown()) {
            return;
        }
        writer.execute(new Runnable() {
            @Override
            public void run() {
                for (StreamMonitor monitor : running) {
                    monitor.sendGGA(gga);
                }
            }
        });
    }

    /**
     * Stops every stream and the GGA writer; the client is not used afterwards.
     */
    public void stop() {
        stopStreaming(null);
        writer.shutdownNow();
    }
}
