// Stand-in for a piece of the closed AMap location SDK (its signal collection), which no registry here serves.
package app.collect;

import app.stats.SatelliteStats;

/** A signal collection's sink: the satellite statistics it uploads. */
public final class SignalCollector {
    public SatelliteStats satelliteStats;
}
