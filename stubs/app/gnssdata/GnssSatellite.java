// Stand-in for a piece of the closed AMap location SDK (its satellite status bean), which no registry
// here serves.
package app.gnssdata;

/** One satellite of a GNSS status: constellation, svid, signal (cn0, dB-Hz) and use in the fix. */
public class GnssSatellite {
    public int constellation;
    public int svid;
    public float cn0;
    public boolean usedInFix;
    public float azimuth;
    public float elevation;
    /** A measurement's pseudorange (m) and carrier frequency (Hz), where the bean carries one. */
    public double pseudorange;
    public double carrierFrequency;
}
