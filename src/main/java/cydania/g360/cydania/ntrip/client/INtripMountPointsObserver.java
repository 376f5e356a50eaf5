package cydania.g360.cydania.ntrip.client;

import java.util.List;

/**
 * NtripService invokes this from its fetch worker thread, not the main thread.
 */
public interface INtripMountPointsObserver {
    void onMountPointsAvailable(List<String> mountPoints);
}
