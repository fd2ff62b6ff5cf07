// Stand-in for a piece of the closed AMap location SDK (its GNSS status hub: satellites in use, the
// status listener and the engine's start listener), which no registry here serves.
package pairing;

/**
 * The GNSS status the engine shares: satellites used in the last fix (-1 when unknown), the
 * listener told of GNSS events such as a reset, and the listener of the engine's start.
 */
public final class PairingKeyFactory {
    /** Told of one GNSS event: its name, two values and an optional payload. */
    public interface StatusListener {
        void onStatusChanged(String event, long first, long second, Object payload);
    }

    public static volatile int satelliteCount = -1;
    public static volatile StatusListener statusListener;
    public static volatile Object listener;

    private PairingKeyFactory() {
    }

    public static int getSatelliteCount() {
        return satelliteCount;
    }
}
