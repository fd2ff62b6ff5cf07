/*
 * Lazily created singleton that owns one listener for sensor types 5 and 6 and takes it down on
 * request. getInstance builds the manager and its FpsSensorListener together. stopFpsSensing acts
 * only when both running and pendingStop are set. It then unregisters the listener for each
 * available type while AppUtils.initialized is on, and drops queued callbacks on fpsHandler.
 */
package app.storage;

import android.os.SystemClock;

import com.google.crypto.tink.shaded.protobuf.r0_2;

import app.core.FpsSensorListener;
import app.device.AppUtils;
import app.engine.TaggedHolder;
import logging.Logger;
import app.media.worker.LooperThread;
import app.sensor.MapHolder;

public final class FpsSensorFeatureManager {
    public volatile boolean running;
    public boolean pendingStop;
    public TaggedHolder fpsHandler;
    public LooperThread sensorListener;
    public long lastTimestamp;
    public float thresholdLow;
    public float thresholdHigh;
    public FpsSensorListener sensorTask;
    public long lastEventTime;
    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built manager.
     */
    public static volatile FpsSensorFeatureManager instance;

    public static boolean isSensorTypeAvailable(int sensorType) {
        r0_2.d.d();
        return MapHolder.INSTANCE.getSensorInfo(sensorType) != null;
    }

    public static FpsSensorFeatureManager getInstance() {
        if (instance == null) {
            synchronized (FpsSensorFeatureManager.class) {
                if (instance == null) {
                    // The listener is attached before instance is assigned, so getInstance never
                    // returns a manager whose sensorTask is null.
                    FpsSensorFeatureManager manager = new FpsSensorFeatureManager();
                    manager.sensorTask = new FpsSensorListener(manager, 1);
                    instance = manager;
                }
            }
        }
        return instance;
    }

    // True when the timestamp lies within 1.5 s of the current elapsed time.
    public static boolean isRecent(long timestamp) {
        // Zero or negative means no timestamp and is rejected; abs lets a value up to 1500 ms in
        // the future count as recent too.
        if (timestamp <= 0) return false;
        return Math.abs(SystemClock.elapsedRealtime() - timestamp) <= 1500;
    }

    public final void stopFpsSensing() {
        // pendingStop is cleared first, so a repeated call does nothing until the flag is set
        // again; running itself is left unchanged.
        if (!this.running || !pendingStop) return;
        this.pendingStop = false;
        try {
            if (AppUtils.initialized) {
                if (isSensorTypeAvailable(5)) {
                    r0_2.d.d().stopSensorListener(this.sensorTask, 5);
                }
                if (isSensorTypeAvailable(6)) {
                    r0_2.d.d().stopSensorListener(this.sensorTask, 6);
                }
            }
            if (this.fpsHandler != null) {
                this.fpsHandler.removeAllCallbacks();
            }
        } catch (Exception e) {
            Logger.error("FpsSensorFeatureManager", e);
        }
    }
}
