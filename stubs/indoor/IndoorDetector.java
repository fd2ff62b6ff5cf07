// Stand-in for a piece of the closed AMap location SDK (its indoor state), which no registry here
// serves.
package indoor;

/** Whether the newest network fix says the device is indoors. */
public final class IndoorDetector {
    public volatile boolean indoor;
}
