// Stand-in for a piece of the closed AMap location SDK (its sensor description), which no registry here serves.
package sensordata;

/** What the system says about one sensor. */
public final class SensorData {
    public String name;
    public String vendor;
    public int type;
    public String stringType;
    public int fifoMaxEventCount;
    public int fifoReservedEventCount;
    public int id;
    public int maxDelay;
    public int minDelay;
    public float power;
    public int version;
    public float maximumRange;
    public float resolution;
}
