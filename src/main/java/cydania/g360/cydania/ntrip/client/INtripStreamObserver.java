/*
 * Callbacks for stream state codes, raw data blocks and errors.
 */
package cydania.g360.cydania.ntrip.client;

public interface INtripStreamObserver {
    void onStateChanged(int state);
    void onMessageAvailable(byte[] message);
    void onError(Exception e);
}
