/*
 * Keeps a single RFCOMM link on the Serial Port Profile UUID, made either by an outgoing connect
 * or by an AcceptThread that keeps listening. Three kinds of worker thread share state,
 * connectedDevice and the thread fields, all guarded by this object's monitor. AcceptThread and
 * ConnectThread hand a socket to connected(). connected() starts a ConnectedThread, which splits
 * incoming bytes into lines for the handler and calls connectionEnded() when the stream stops. A
 * receiver registered in the constructor reports discovered and newly paired devices until stop();
 * rebind() registers it again.
 */
package cydania.g360.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * Serial (SPP/RFCOMM) link to one Bluetooth device, either by connecting to it or by listening
 * for it (start). Events go to the handler by msg.what, as BluetoothMessageHandler reads them:
 * 10 a received line (String), 12 connected, 112 connected by listening, 13 connection failed,
 * 14 disconnected (each with the BluetoothDevice), 71 a device was paired.
 */
public class BluetoothService {

    /**
     * Whenever an accept thread exists, disconnect, connectionEnded and a failed connect fall back
     * to STATE_LISTEN instead of STATE_NONE.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_LISTEN = 1;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    public static final int MESSAGE_LINE = 10;
    public static final int MESSAGE_CONNECTED = 12;
    public static final int MESSAGE_CONNECTION_FAILED = 13;
    public static final int MESSAGE_DISCONNECTED = 14;
    public static final int MESSAGE_PAIRED = 71;
    public static final int MESSAGE_ACCEPTED = 112;

    private static final String TAG = BluetoothService.class.getSimpleName();
    /**
     * This is the standard Serial Port Profile UUID, so the peer must offer SPP for both listening
     * and connecting to work.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    protected final Context context;
    protected Handler mHandler;
    private final boolean secure;
    private final BluetoothAdapter adapter;

    /**
     * These fields change only under this monitor. cancelConnection is not synchronized itself,
     * but every caller is.
     */
    private int state = STATE_NONE;
    private BluetoothDevice connectedDevice;
    private AcceptThread acceptThread;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * The flag lets rebind and stop skip a second registration or an unregistration when the
     * receiver is not registered.
     */
    private boolean registered;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            // Both handled actions carry EXTRA_DEVICE, so the device is read before the action is
            // checked.
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                // The boolean result is ignored here; what to do with the device is left entirely
                // to the subclass.
                onBluetoothDeviceFound(device);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(intent.getAction())
                    && intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, -1) == BluetoothDevice.BOND_BONDED) {
                mHandler.obtainMessage(MESSAGE_PAIRED, device).sendToTarget();
            }
        }
    };

    public BluetoothService(Context context, Handler handler, boolean secure) {
        this.context = context;
        this.mHandler = handler;
        this.secure = secure;
        this.adapter = BluetoothAdapter.getDefaultAdapter();
        // The receiver is registered as soon as the service is built, so the owner must call
        // stop() to unregister it.
        rebind();
    }

    public static boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // getDefaultAdapter returns null on hardware without Bluetooth, which counts as disabled.
        return adapter != null && adapter.isEnabled();
    }

    public void setmHandler(Handler handler) {
        this.mHandler = handler;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized BluetoothDevice getConnectedDevice() {
        return state == STATE_CONNECTED ? connectedDevice : null;
    }

    public boolean isRegistered() {
        return registered;
    }

    /**
     * Registers the receiver for found and paired devices again (after stop).
     */
    public void rebind() {
        if (!registered) {
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            context.registerReceiver(receiver, filter);
            registered = true;
        }
    }

    /**
     * Called for each device that discovery finds; subclasses connect to the ones they want and
     * return true.
     */
    protected boolean onBluetoothDeviceFound(BluetoothDevice device) {
        return false;
    }

    /**
     * Waits for a device to connect to us.
     */
    public synchronized void start() {
        // Any outgoing or current link is dropped first. A second start() reuses the running
        // acceptor and reports LISTEN at once. A fresh acceptor leaves the state at NONE until its
        // server socket opens.
        cancelConnection();
        state = acceptThread != null ? STATE_LISTEN : STATE_NONE;
        if (acceptThread == null) {
            acceptThread = new AcceptThread();
            acceptThread.start();
        }
    }

    public synchronized void connect(BluetoothDevice device) {
        // Any earlier attempt or link is cancelled, but the accept thread keeps listening.
        cancelConnection();
        state = STATE_CONNECTING;
        connectThread = new ConnectThread(device);
        connectThread.start();
    }

    /**
     * Connects to the bonded device with the given address; does nothing when it is not bonded.
     */
    public void connectLastBondDevice(String address) {
        if (adapter == null || address == null) {
            return;
        }
        // Only bonded devices are searched, so an address that is not paired yields no connection
        // and no failure message.
        for (BluetoothDevice device : adapter.getBondedDevices()) {
            if (address.equals(device.getAddress())) {
                connect(device);
                return;
            }
        }
    }

    public synchronized void disconnect() {
        cancelConnection();
        // Only the current link is dropped; listening continues.
        state = acceptThread != null ? STATE_LISTEN : STATE_NONE;
    }

    public synchronized void stop() {
        cancelConnection();
        // The acceptor is cancelled as well, unlike disconnect, and the receiver is unregistered,
        // so rebind() is needed before pairing events arrive again.
        if (acceptThread != null) {
            acceptThread.cancel();
            acceptThread = null;
        }
        state = STATE_NONE;
        if (registered) {
            context.unregisterReceiver(receiver);
            registered = false;
        }
    }

    public boolean write(byte[] data) {
        ConnectedThread t;
        // The thread is taken under the lock and written to outside it, so a blocking write does
        // not hold the monitor. State CONNECTED is only set together with a non-null
        // connectedThread. If the link ends after the lock is released, write reports false on the
        // IOException.
        synchronized (this) {
            if (state != STATE_CONNECTED) {
                return false;
            }
            t = connectedThread;
        }
        return t.write(data);
    }

    /**
     * Sends one command line, terminated with CR LF.
     */
    public boolean write(String command) {
        // The bytes use the platform default charset; "GET" becomes the five bytes G, E, T, CR,
        // LF.
        return write((command + "\r\n").getBytes());
    }

    public void writeSequence(List<String> commands) {
        // The return values are ignored, so the remaining commands are still sent after a failed
        // write.
        for (String command : commands) {
            write(command);
        }
    }

    /**
     * Closing the sockets is what ends the worker threads; their run methods then see the closed
     * socket and finish.
     */
    private void cancelConnection() {
        if (connectThread != null) {
            connectThread.cancel();
            connectThread = null;
        }
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }
    }

    /**
     * Both AcceptThread and ConnectThread call this, the latter while already holding the monitor.
     * An accepted connection therefore replaces any existing link. The message is posted after
     * state becomes CONNECTED, so a handler reading getState() sees the new link.
     */
    private synchronized void connected(BluetoothSocket socket, BluetoothDevice device, int message) {
        cancelConnection();
        connectedDevice = device;
        connectedThread = new ConnectedThread(socket, device);
        connectedThread.start();
        state = STATE_CONNECTED;
        mHandler.obtainMessage(message, device).sendToTarget();
    }

    /**
     * The identity check keeps a replaced thread from clearing its successor. If link A is
     * replaced by B, A's thread still posts DISCONNECTED for A's device but leaves B's fields
     * alone.
     */
    private synchronized void connectionEnded(ConnectedThread thread, BluetoothDevice device) {
        if (connectedThread == thread) {
            connectedThread = null;
            connectedDevice = null;
            state = acceptThread != null ? STATE_LISTEN : STATE_NONE;
        }
        mHandler.obtainMessage(MESSAGE_DISCONNECTED, device).sendToTarget();
    }

    private class AcceptThread extends Thread {
        /**
         * Both fields are volatile because cancel() runs on the caller's thread while run() reads
         * them.
         */
        private volatile BluetoothServerSocket serverSocket;
        private volatile boolean cancelled;

        @Override
        public void run() {
            try {
                serverSocket = secure
                        ? adapter.listenUsingRfcommWithServiceRecord(TAG, SPP_UUID)
                        : adapter.listenUsingInsecureRfcommWithServiceRecord(TAG, SPP_UUID);
                // stop() may have run before the server socket existed, when cancel() had nothing
                // to close, so the flag is checked again under the lock.
                synchronized (BluetoothService.this) {
                    if (cancelled) {
                        serverSocket.close();
                        return;
                    }
                    // Only NONE is raised to LISTEN, so a CONNECTING or CONNECTED state set
                    // meanwhile is kept.
                    if (state == STATE_NONE) {
                        state = STATE_LISTEN;
                    }
                }
                while (!cancelled) {
                    // accept() blocks; after each accepted link the loop keeps listening for the
                    // next one.
                    BluetoothSocket socket = serverSocket.accept();
                    if (socket != null) {
                        connected(socket, socket.getRemoteDevice(), MESSAGE_ACCEPTED);
                    }
                }
            } catch (IOException e) {
                // Closing the server socket in cancel() makes accept() throw, and that expected
                // case is not logged.
                if (!cancelled) {
                    Log.e(TAG, "listening failed", e);
                }
            }
        }

        void cancel() {
            cancelled = true;
            try {
                if (serverSocket != null) {
                    serverSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close of server socket failed", e);
            }
        }
    }

    private class ConnectThread extends Thread {
        private final BluetoothDevice device;
        private volatile BluetoothSocket socket;

        ConnectThread(BluetoothDevice device) {
            this.device = device;
        }

        @Override
        public void run() {
            try {
                socket = secure
                        ? device.createRfcommSocketToServiceRecord(SPP_UUID)
                        : device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
                // Discovery is stopped before the blocking connect() because a running discovery
                // slows connection attempts.
                adapter.cancelDiscovery();
                socket.connect();
            } catch (IOException e) {
                // A superseded thread returns without a failure message, because a later connect,
                // disconnect or stop has already set the state.
                cancel();
                synchronized (BluetoothService.this) {
                    if (connectThread != this) {
                        return;
                    }
                    connectThread = null;
                    state = acceptThread != null ? STATE_LISTEN : STATE_NONE;
                }
                mHandler.obtainMessage(MESSAGE_CONNECTION_FAILED, device).sendToTarget();
                return;
            }
            synchronized (BluetoothService.this) {
                // The link succeeded but this attempt was replaced meanwhile, so the fresh socket
                // is closed instead of used.
                if (connectThread != this) {
                    cancel();
                    return;
                }
                connectThread = null;
                connected(socket, device, MESSAGE_CONNECTED);
            }
        }

        void cancel() {
            try {
                if (socket != null) {
                    socket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close of connecting socket failed", e);
            }
        }
    }

    private class ConnectedThread extends Thread {
        private final BluetoothSocket socket;
        private final BluetoothDevice device;

        ConnectedThread(BluetoothSocket socket, BluetoothDevice device) {
            this.socket = socket;
            this.device = device;
        }

        @Override
        public void run() {
            // Bytes collect across reads, so a line split over two packets is joined. A CR before
            // the LF stays in the string, and the text uses the default charset.
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            try {
                InputStream in = socket.getInputStream();
                int n;
                // The loop ends at end of stream (-1) or by an IOException when the socket closes;
                // any trailing bytes without a newline are dropped.
                while ((n = in.read(buffer)) >= 0) {
                    for (int i = 0; i < n; i++) {
                        if (buffer[i] == '\n') {
                            mHandler.obtainMessage(MESSAGE_LINE, line.toString()).sendToTarget();
                            line.reset();
                        } else {
                            line.write(buffer[i]);
                        }
                    }
                }
            } catch (IOException e) {
                // the device went away or the link was closed
            }
            // The socket is closed on every exit path before the end of the link is reported.
            cancel();
            connectionEnded(this, device);
        }

        boolean write(byte[] data) {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(data);
                out.flush();
                return true;
            } catch (IOException e) {
                Log.e(TAG, "write failed", e);
                return false;
            }
        }

        void cancel() {
            try {
                socket.close();
            } catch (IOException e) {
                Log.e(TAG, "close of connected socket failed", e);
            }
        }
    }
}
