// Stand-in for a piece of the closed AMap location SDK (its network locator service), which no
// registry here serves.
package app.storage;

import app.engine.TaggedHolder;
import app.location.cached.CachedAmapLocation;
import app.media.worker.LooperHolder;
import com.google.crypto.tink.shaded.protobuf.r0_2;
import device.DeviceEventListener;
import media.settings.PeriodicTask;

import android.os.HandlerThread;

import java.util.LinkedHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Keeps the network requests and runs on its own worker thread, which the client's messages reach
 * (2: a request was added, 4: one was removed; arg1 the shortest interval now wanted). The network
 * location servers are not part of the stand-in: no fix arrives, so lastLocation stays null;
 * interval is the schedule the worker keeps.
 */
public final class NetworkLocator implements DeviceEventListener {
    public final request.StorageCleaner options;
    public final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    public final LinkedHashMap<PeriodicTask, LooperHolder> requests = new LinkedHashMap<>();
    public volatile TaggedHolder handler;
    public volatile HandlerThread worker;
    public volatile CachedAmapLocation lastLocation;
    public volatile int interval = -1;

    public NetworkLocator(request.StorageCleaner options) {
        this.options = options;
    }

    public void start() {
        lock.writeLock().lock();
        try {
            if (worker == null) {
                HandlerThread thread = new HandlerThread("nlworker");
                thread.start();
                worker = thread;
                handler = r0_2.c.a(new LooperHolder(thread.getLooper()), this);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }

    public synchronized void addRequest(PeriodicTask request, LooperHolder looperHolder) {
        requests.put(request, looperHolder);
    }

    public synchronized void removeRequest(PeriodicTask request) {
        requests.remove(request);
    }

    /** The shortest interval of the enabled requests, or -1 with none. */
    public synchronized int getMinInterval() {
        int min = -1;
        for (PeriodicTask request : requests.keySet()) {
            if (request.enabled && (min == -1 || request.intervalMs < min)) {
                min = request.intervalMs;
            }
        }
        return min;
    }

    @Override
    public void onDeviceEvent(Object payload, int event, int arg1, int arg2) {
        if (event == 2 || event == 4) {
            interval = arg1;
        }
    }
}
