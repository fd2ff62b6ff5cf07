// Stand-in for a piece of the closed AMap location SDK (the vendor RTK locator's settings and state),
// which no registry here serves.
package gnss.location;

/**
 * The vendor (hms) RTK locator of a GNSS provider: its locator plug-in, timeout and cities from
 * the cloud configuration, the command-state listener, and whether it is started and active.
 */
public final class CursorPhase {
    public Object provider;
    public Object locator;
    public Object stateListener;
    public long timeoutMs;
    public String[] cities = new String[0];
    public volatile boolean started;
    public volatile boolean active;
}
