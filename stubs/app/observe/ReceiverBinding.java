// Stand-in for a piece of the closed AMap location SDK (its scan receiver binding), which no registry here serves.
package app.observe;

import android.os.SystemClock;

import java.util.List;

/**
 * The latest cell and Wi-Fi scans with the time each arrived, for the engine's age monitors
 * (handle, cellAge and wifiAge, set up once by the engine's start).
 */
public final class ReceiverBinding {
    private static final ReceiverBinding INSTANCE = new ReceiverBinding();

    public volatile boolean initialized;
    public Object handle;
    public Object cellAge;
    public Object wifiAge;
    public volatile List lastCells;
    public volatile long lastCellsAt;
    public volatile List lastWifis;
    public volatile long lastWifisAt;

    private ReceiverBinding() {
    }

    public static ReceiverBinding getInstance() {
        return INSTANCE;
    }

    public void onCells(List cells) {
        lastCells = cells;
        lastCellsAt = SystemClock.elapsedRealtime();
    }

    public void onWifis(List wifis) {
        lastWifis = wifis;
        lastWifisAt = SystemClock.elapsedRealtime();
    }
}
