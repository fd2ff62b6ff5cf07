// Stand-in for a piece of the closed AMap location SDK (its signal collection), which no registry here serves.
package app.stats;

import java.util.ArrayList;

/** The satellites of the last GNSS status with svid 2..32, their average C/N0 in hundredths and their count. */
public final class SatelliteStats {
    public final ArrayList satellites = new ArrayList();
    public short avgCn0;
    public byte svCount;
}
