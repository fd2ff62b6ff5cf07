/*
 * Periodic task for a ProviderLocationManager. On tick type 1, while CommandConfig.enabled is set,
 * it checks whether both the last fix and the last retry are at least retryIntervalMs in the past.
 * If so, it asks the manager to release the GPS, sends a stats event and logs the restart.
 */
package location;

import android.os.SystemClock;

import app.galretec.util.ApsLocator;

import logging.Logger;

import command.CommandConfig;
import monitor.TimedTask;

public final class GnssLoseRetryTask implements TimedTask {

    public final ProviderLocationManager manager;
    public final long retryIntervalMs;
    public long lastFixTime = 0L;
    public long lastRetryTime = 0L;

    public GnssLoseRetryTask(ProviderLocationManager manager, long retryIntervalMs) {
        this.manager = manager;
        this.retryIntervalMs = retryIntervalMs;
    }

    @Override
    public long getPriority() {
        return 1;
    }

    @Override
    public void onTick(int type) {
        if (type == 1) {
            if (CommandConfig.enabled) {
                long now = SystemClock.elapsedRealtime();
                // Restart the GNSS request once no fix has arrived for the configured interval
                if (now - lastFixTime >= retryIntervalMs && now - lastRetryTime >= retryIntervalMs) {
                    manager.releaseGpsIfIdle();
                    ApsLocator.sendStatsEvent(100769);
                    // Stamping the retry time makes the next retry wait a full interval: with
                    // 30000 ms, a retry at 100000 blocks further retries until 130000.
                    lastRetryTime = SystemClock.elapsedRealtime();
                    Logger.log(manager.logTag, "gnss lose retryStart");
                }
            }
        }
    }
}
