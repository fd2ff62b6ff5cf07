// Stand-in for a piece of the closed AMap location SDK (its signal collection), which no registry here serves.
package app.satstate;

import java.util.List;

/** The satellites of the last GNSS status and when it came (elapsed and wall-clock ms). */
public final class SatelliteState {
    public volatile List satellites;
    public volatile long elapsedMs;
    public volatile long wallClockMs;
}
