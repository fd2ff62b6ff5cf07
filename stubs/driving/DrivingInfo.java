// Stand-in for a piece of the closed AMap location SDK (one driving detection), which no registry
// here serves.
package driving;

/** One driving detection: its state and confidence, speed, heading and time. */
public final class DrivingInfo {
    public int state;
    public int confidence;
    public float speed;
    public float heading;
    public long timestamp;
}
