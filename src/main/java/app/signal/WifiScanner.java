/*
 * Holds Wi-Fi scan state and the handler through which SignalWrapper and the satellite callback
 * send it messages 0, 1 and 2. scan calls startWifiScan only when scanEnabled holds and
 * isWifiEnabled2 returns true, and logs any failure. reset clears the stored results and
 * unregisters the scanner's two listeners. snapshot copies the results and their time for readers.
 * The results and their timestamp are guarded by lock, while callers take rwLock around messages
 * sent to scanHelper.
 */
package app.signal;

import app.gnss.CollectConfig;
import app.gnss.TaskHandler;
import app.sensor.ListHolder;
import app.dispatch.TaggedDispatcher;
import app.engine.TaggedHolder;
import app.holder.LazyHolder;
import app.storage.WifiScanListener;
import logging.Logger;
import app.media.worker.LooperHolder;

import com.google.crypto.tink.shaded.protobuf.r0_2;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class WifiScanner {

    public final Object lock = new Object();

    public final ArrayList scanResults = new ArrayList<>();

    /**
     * Time of the stored results, returned by snapshot; 0 after reset.
     */
    public long lastScanMs = 0L;

    public long scanRequestedAt = -1L;

    public final TaskHandler cellListener = new TaskHandler(this, 4);

    public final WifiScanListener wifiListener = new WifiScanListener(this, 1);

    public final boolean scanEnabled;

    public final int scanIntervalMs;

    public final TaggedHolder scanHelper;

    public final ReentrantReadWriteLock rwLock;

    public WifiScanner(CollectConfig motionConfig, LooperHolder looper) {
        // The constructor always enables scanning and fixes the interval at 20000 ms.
        this.scanEnabled = true;
        this.scanIntervalMs = 20000;
        this.scanHelper = r0_2.c.a(looper, new TaggedDispatcher(this, 19));
        this.rwLock = new ReentrantReadWriteLock();
    }

    public static void scan(WifiScanner wifiScanner) {
        if (wifiScanner.scanEnabled) {
            r0_2.d.f().getClass();
            if (ListHolder.INSTANCE.isWifiEnabled2()) {
                try {
                    r0_2.d.f().startWifiScan();
                } catch (Exception e) {
                    Logger.error("WifiScanner", e);
                }
            }
        }
    }

    public static void reset(WifiScanner wifiScanner) {
        synchronized (wifiScanner.lock) {
            wifiScanner.lastScanMs = 0L;
            ArrayList list = wifiScanner.scanResults;
            if (list != null) {
                list.clear();
            }
        }
        // Unregistering happens after the lock is released.
        r0_2.d.c().unregisterStateCallback(wifiScanner.cellListener);
        r0_2.d.f().unregisterScanReceiver(wifiScanner.wifiListener);
    }

    public final LazyHolder snapshot() {
        LazyHolder holder = new LazyHolder(2, false);
        ArrayList list = new ArrayList<>();
        holder.items = list;
        // Copying under the lock gives a list and timestamp from the same moment while the results
        // may change; the caller gets its own list.
        synchronized (this.lock) {
            ArrayList results = this.scanResults;
            if (results != null) {
                list.addAll(results);
                holder.timestamp = this.lastScanMs;
            }
        }
        return holder;
    }
}
