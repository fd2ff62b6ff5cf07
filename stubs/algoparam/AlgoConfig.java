// Stand-in for a piece of the closed AMap location SDK (the GNSS algorithms' switches), which no
// registry here serves.
package algoparam;

/**
 * Which GNSS algorithms run and how the algorithm fences behave. All start switched off until the
 * engine's configuration turns them on; fenceUrlPrefix is where fence files are fetched from.
 */
public final class AlgoConfig {
    public static volatile boolean fenceEnabled;
    public static volatile int fenceMode;
    public static volatile String fenceUrlPrefix = "";
    public static volatile long fenceConfirmTimeoutMs;
    public static volatile boolean driftAlgoEnabled;
    public static volatile boolean insAlgoEnabled;
    public static volatile boolean trackAlgoEnabled;

    private AlgoConfig() {
    }
}
