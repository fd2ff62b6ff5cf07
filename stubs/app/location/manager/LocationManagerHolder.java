// Stand-in for a piece of the closed AMap location SDK (the manager of its ephemeris listeners), which
// no registry here serves.
package app.location.manager;

import android.os.Handler;

import app.media.worker.LooperHolder;

import ephemeris.EphemerisListener;

import java.util.LinkedHashMap;
import java.util.Map;

/** Keeps the ephemeris listeners, each with its looper, and hands each new ephemeris file to all of them. */
public final class LocationManagerHolder {
    private static final LocationManagerHolder MANAGER = new LocationManagerHolder();
    private final Map<EphemerisListener, LooperHolder> listeners = new LinkedHashMap<>();

    public static LocationManagerHolder getManager() {
        return MANAGER;
    }

    public synchronized void addListener(EphemerisListener listener, LooperHolder looperHolder) {
        listeners.put(listener, looperHolder);
    }

    public synchronized void removeListener(EphemerisListener listener) {
        listeners.remove(listener);
    }

    public void dispatch(final String filePath, final String scene) {
        Map<EphemerisListener, LooperHolder> copy;
        synchronized (this) {
            copy = new LinkedHashMap<>(listeners);
        }
        for (Map.Entry<EphemerisListener, LooperHolder> entry : copy.entrySet()) {
            final EphemerisListener listener = entry.getKey();
            LooperHolder holder = entry.getValue();
            if (holder == null || holder.looper == null) {
                listener.loadEphemeris(filePath, scene);
            } else {
                new Handler(holder.looper).post(() -> listener.loadEphemeris(filePath, scene));
            }
        }
    }
}
