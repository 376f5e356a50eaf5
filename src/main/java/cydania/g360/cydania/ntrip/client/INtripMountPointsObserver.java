package cydania.g360.cydania.ntrip.client;

import java.util.List;

/**
 * NtripService invokes this on the main thread, posted there once its fetch worker has the list.
 */
public interface INtripMountPointsObserver {
    void onMountPointsAvailable(List<String> mountPoints);
}
