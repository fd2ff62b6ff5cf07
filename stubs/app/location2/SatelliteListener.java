// Stand-in for a piece of the closed AMap location SDK (its GNSS status listener), which no registry here serves.
package app.location2;

import java.util.List;

/** Receives the GNSS engine's start, stop, first fix and each satellite status. */
public interface SatelliteListener {
    void onStarted();

    void onStopped();

    void onFirstFix(int timeToFirstFixMs);

    void onSatelliteChanged(int satelliteCount, float averageCn0, List satellites);
}
