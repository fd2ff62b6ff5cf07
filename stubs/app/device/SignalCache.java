// Stand-in for a piece of the closed AMap location SDK (its cache of recently seen cells and access points), which no registry here serves.
package app.device;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The signal level last seen for each recent cell (primary entries, keyed by area code in the high
 * 32 bits and cell id in the low 32 bits) and each recent access point (secondary entries, keyed by
 * BSSID). Each map is written under its own lock.
 */
public final class SignalCache {
    private static final SignalCache INSTANCE = new SignalCache();

    public final Object primaryLock = new Object();
    public final Object secondaryLock = new Object();
    public final HashMap<Long, Short> primaryEntries = new HashMap<>();
    public final HashMap<String, Short> secondaryEntries = new HashMap<>();

    private SignalCache() {
    }

    public static SignalCache getInstance() {
        return INSTANCE;
    }

    /** The signal level stored under key, or 0 when there is none. */
    public static short lookup(Map<Long, Short> entries, long key) {
        Short level = entries.get(key);
        return level == null ? 0 : level;
    }

    public void putCells(List<CellEntry> cells) {
        synchronized (primaryLock) {
            for (CellEntry cell : cells) {
                long key = ((long) cell.areaCode << 32) | (cell.cellId & 0xFFFFFFFFL);
                primaryEntries.put(key, (short) cell.signalLevel);
            }
        }
    }

    public void putWifiEntries(List<WifiEntry> entries) {
        synchronized (secondaryLock) {
            for (WifiEntry entry : entries) {
                if (entry.bssid != null) {
                    secondaryEntries.put(entry.bssid, (short) entry.level);
                }
            }
        }
    }
}
