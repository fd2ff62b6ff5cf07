// Stand-in for a piece of the closed AMap location SDK (its environment settings), which no registry here serves.
package app.config;

/** The SDK's run mode and the device's advertising id (OAID), empty where the device has none. */
public final class AppEnvironment {
    public static int mode;
    public static String oaid = "";

    private AppEnvironment() {
    }

    public static String getOaid() {
        return oaid;
    }
}
