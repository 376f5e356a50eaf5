/*
 * Shares one static CountDownLatch of count one, created at class load, with every caller.
 */
package cydania.g360.cydania.leafletbridge.abstractWebView;

import java.util.concurrent.CountDownLatch;

public class CrossWalkStatus {
    private static CountDownLatch latch = new CountDownLatch(1);

    public static CountDownLatch getLatch() {
        return latch;
    }
}
