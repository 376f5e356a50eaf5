/*
 * Lets a map bridge start and stop a debugger.
 */
package cydania.g360.cydania.leafletbridge.map;

public interface BridgeDebugable {
    void startDebugger();
    void stopDebugger();
}
