/*
 * Ties location, satellite, Wi-Fi and cell collection to one looper. startCollecting and
 * stopCollecting form a pair. Start sends message 0 to the Wi-Fi scanner's handler and registers
 * the cell cache's listeners and periodic task. Stop unregisters them and sends message 1. Each is
 * guarded by the collecting flag, so repeated calls do nothing. registerListeners and
 * unregisterListeners separately add and remove the location and satellite listeners under lock.
 * refresh asks the scanner to request a new Wi-Fi scan.
 */
package app.signal;

import app.cellconfig.CellTypeCodes;
import app.gnss.CollectConfig;
import app.gnss.TaskHandler;
import app.sensor.LocationDimHolder;
import app.engine.TaggedHolder;
import app.listeners.FilteredLocationListener;
import app.storage.MaintenanceTask;
import app.storage.NlListenerAdapter;
import logging.Logger;
import app.config.BuildConfig;
import app.plugin.PluginHolder;
import app.tasks.BackgroundTask;
import app.media.worker.LooperHolder;

import com.google.crypto.tink.shaded.protobuf.r0_2;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class SignalWrapper {

    /**
     * Set by the mode-0 satellite callback: true after an update with fewer than four satellites.
     */
    public boolean hasFewSatellites;

    public boolean listening;

    /**
     * Guards listening and the listener registration calls.
     */
    public final Object lock = new Object();

    public boolean collecting = false;

    public final FilteredLocationListener locationListener = new FilteredLocationListener(this);

    public final SatelliteCallback satelliteCallback = new SatelliteCallback(this, 0);

    public final BackgroundTask backgroundTask = new BackgroundTask(this, 13);

    public final LooperHolder looper;

    public final TaggedHolder handlerHolder;

    public final PluginHolder sink;

    public final WifiScanner wifiScanner;

    public final CellListCache cellListCache;

    /**
     * The wrapper and the cell cache each get their own holder from the same looper. The cell
     * cache's listeners and periodic task are built here, so start and stop register and remove
     * the same instances.
     */
    public SignalWrapper(CollectConfig motionConfig, PluginHolder sinkHolder, LooperHolder looper) {
        this.looper = looper;
        this.handlerHolder = r0_2.c.a(looper, null);
        this.sink = sinkHolder;
        this.wifiScanner = new WifiScanner(motionConfig, looper);
        CellListCache cellListCache = new CellListCache();
        cellListCache.typeCodes = new CellTypeCodes(2);
        cellListCache.cellListener = new TaskHandler(cellListCache, 3);
        cellListCache.phoneListener = new NlListenerAdapter(cellListCache, 1);
        cellListCache.periodicTask = new MaintenanceTask(1);
        cellListCache.handlerHolder = r0_2.c.a(looper, null);
        this.cellListCache = cellListCache;
    }

    public static void startCollecting(SignalWrapper wrapper) {
        // Repeated calls while collecting skip all registration, so the listeners are not added
        // twice.
        if (!wrapper.collecting) {
            WifiScanner scanner = wrapper.wifiScanner;
            ReentrantReadWriteLock rwLock = scanner.rwLock;
            // This send takes the write lock, while the satellite callback and stopCollecting take
            // the read lock for their sends.
            rwLock.writeLock().lock();
            try {
                scanner.scanHelper.sendMessage(0);
            } finally {
                rwLock.writeLock().unlock();
            }
            CellListCache cellListCache = wrapper.cellListCache;
            r0_2.d.c().getClass();
            // Records whether phone-state permission is held at start; later changes are not
            // picked up here.
            cellListCache.available = LocationDimHolder.INSTANCE.hasPhoneStatePermission();
            r0_2.d.c().registerStateCallback((TaskHandler) cellListCache.cellListener,
                    (LooperHolder) ((TaggedHolder) cellListCache.handlerHolder).extra);
            r0_2.d.e().onCellUpdate((NlListenerAdapter) cellListCache.phoneListener,
                    (LooperHolder) ((TaggedHolder) cellListCache.handlerHolder).extra);
            // from API 29 on, the maintenance task is rescheduled every 15 seconds
            if ((TaggedHolder) cellListCache.handlerHolder != null && BuildConfig.sdkInt() >= 29) {
                ((TaggedHolder) cellListCache.handlerHolder).removeCallbacks((MaintenanceTask) cellListCache.periodicTask);
                ((TaggedHolder) cellListCache.handlerHolder).postDelayed((MaintenanceTask) cellListCache.periodicTask, 15000L);
            }
        }
        wrapper.collecting = true;
    }

    /** A GPS fix came: the Wi-Fi scan is refreshed with it. */
    public final void refresh() {
        WifiScanner.scan(this.wifiScanner);
    }

    public final void registerListeners() {
        synchronized (this.lock) {
            // Set before registering, and it stays true even if registration throws and is only
            // logged.
            this.listening = true;
            try {
                // The listener's filter flag is set before it is added, so the setting applies
                // from its first update.
                this.locationListener.setFilterMock(true);
                r0_2.d.getLocationService().addLocationListener(this.locationListener, this.looper);
                r0_2.d.getLocationService().addSatelliteListener(this.satelliteCallback, this.looper);
            } catch (Throwable th) {
                Logger.error("SignalWrapper", th);
            }
        }
    }

    public final void unregisterListeners() {
        synchronized (this.lock) {
            this.listening = false;
            try {
                // Removal runs in the reverse order of registration, and any backgroundTask posts
                // pending on this wrapper's handler are dropped too.
                r0_2.d.getLocationService().removeSatelliteListener(this.satelliteCallback);
                r0_2.d.getLocationService().removeLocationListener(this.locationListener);
                TaggedHolder holder = this.handlerHolder;
                if (holder != null) {
                    holder.removeCallbacks(this.backgroundTask);
                }
            } catch (SecurityException unused) {
            } catch (Throwable th) {
                // A SecurityException is ignored; any other failure is logged, and listening stays
                // false either way.
                Logger.error("SignalWrapper", th);
            }
        }
    }

    public final void stopCollecting() {
        if (this.collecting) {
            CellListCache cellListCache = this.cellListCache;
            r0_2.d.e().isCellValid((NlListenerAdapter) cellListCache.phoneListener);
            // The cell cache's unregister calls come first; then removeAllCallbacks is called on
            // the cell cache's handler holder.
            r0_2.d.c().unregisterStateCallback((TaskHandler) cellListCache.cellListener);
            ((TaggedHolder) cellListCache.handlerHolder).removeAllCallbacks();
            WifiScanner scanner = this.wifiScanner;
            ReentrantReadWriteLock rwLock = scanner.rwLock;
            rwLock.readLock().lock();
            try {
                // Message 1 is sent under the read lock, the same lock the satellite callback uses
                // for message 2.
                scanner.scanHelper.sendMessage(1);
            } finally {
                rwLock.readLock().unlock();
            }
        }
        // Reset even when not collecting, so the flag is false after any call.
        this.collecting = false;
    }
}
