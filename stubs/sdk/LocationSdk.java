// Stand-in for a piece of the closed AMap location SDK (its status reporting), which no registry here serves.
package sdk;

import org.json.JSONObject;

/** The engine's work mode and the host's status listener. */
public final class LocationSdk {
    /** Told of each status the engine reports: its name, type, code and details. */
    public interface StatusListener {
        void onStatusChanged(String name, int type, int code, JSONObject detail);
    }

    public static volatile int workMode;
    public static volatile StatusListener statusListener;

    private LocationSdk() {
    }

    public static int getWorkMode() {
        return workMode;
    }
}
