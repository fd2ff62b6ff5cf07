// Stand-in for a piece of the closed AMap location SDK (its last-location snapshot), which no registry here serves.
package snapshot;

/** A fix as last known: where and when (wall-clock ms). */
public class LocationSnapshot {
    public double latitude;
    public double longitude;
    public float accuracy;
    public long time;
}
