// Stand-in for a piece of the closed AMap location SDK (its sensor defaults), which no registry here
// serves.
package sensor;

public final class SensorDefaults {
    /** The sensor sampling scale (ms), 900 in navigation and 4500 otherwise. */
    public static volatile float scaleFactor = 4500f;

    private SensorDefaults() {
    }
}
