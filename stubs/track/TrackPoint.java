// Stand-in for a piece of the closed AMap location SDK (its track recorder), which no registry here serves.
package track;

/** One recorded fix: time, position and accuracy, written as one comma-separated line. */
public class TrackPoint {
    public long time;
    public double latitude;
    public double longitude;
    public float accuracy;

    @Override
    public String toString() {
        return time + "," + latitude + "," + longitude + "," + accuracy;
    }
}
