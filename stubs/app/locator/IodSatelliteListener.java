// Stand-in for a piece of the closed AMap location SDK (the listener of its start), which no registry
// here serves.
package app.locator;

/** Told once the engine's main thread has set everything up. */
public interface IodSatelliteListener {
    void onConnected();
}
