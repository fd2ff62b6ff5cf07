// Stand-in for a piece of the closed AMap location SDK (the raw GNSS record format version), which no
// registry here serves.
package versions;

/** The version of the raw GNSS records the collectors write. */
public final class GnssVersion {
    public static final int version = 1;

    private GnssVersion() {
    }
}
