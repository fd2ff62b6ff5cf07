// Stand-in for a piece of the closed AMap location SDK (its per-provider listener registry), which
// no registry here serves.
package base;

import app.media.worker.LooperHolder;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

/**
 * Keeps the listeners of one provider, each with its own dispatcher, and lets the subclass merge
 * their requests into one whenever the set changes. started tells whether that request is active.
 */
public abstract class LocationManagerBase {
    public boolean started;
    private final LinkedHashMap<Object, DispatcherBase> dispatchers = new LinkedHashMap<>();

    public abstract DispatcherBase createDispatcher(Object listener, LooperHolder looperHolder);

    public abstract void updateLocationRequests();

    public final synchronized void addListener(Object listener, LooperHolder looperHolder) {
        if (listener != null && !dispatchers.containsKey(listener)) {
            dispatchers.put(listener, createDispatcher(listener, looperHolder));
            updateLocationRequests();
        }
    }

    public final synchronized void removeListener(Object listener) {
        if (dispatchers.remove(listener) != null) {
            updateLocationRequests();
        }
    }

    /** Hands one event to every listener's dispatcher. */
    public final synchronized void dispatch(Object event, int arg1, int arg2, int arg3) {
        for (DispatcherBase dispatcher : dispatchers.values()) {
            dispatcher.post(event, arg1, arg2, arg3);
        }
    }

    public final synchronized int getListenerCount() {
        return dispatchers.size();
    }

    @SuppressWarnings("rawtypes")
    public final synchronized LinkedHashSet getListeners() {
        return new LinkedHashSet<>(dispatchers.keySet());
    }
}
