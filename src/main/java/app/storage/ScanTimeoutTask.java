/*
 * Timeout and retry jobs for a JobRecord, chosen by taskType. Type 0 starts a scan again on API 29
 * and above when AppUtils.useCache is on. Type 1 ends a pending cell scan. Any other type cancels
 * the wifi timeout post and, if a wifi scan is still pending, applies wifi history and calls
 * finishWifiScan(true).
 */
package app.storage;

import android.os.SystemClock;

import command.CommandConfig;
import app.device.AppUtils;
import app.engine.TaggedHolder;
import logging.Logger;
import app.config.BuildConfig;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ScanTimeoutTask implements Runnable {
    public final int taskType;
    public final JobRecord owner;

    public ScanTimeoutTask(JobRecord owner, int taskType) {
        this.taskType = taskType;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (this.taskType) {
            case 0:
                if (BuildConfig.sdkInt() >= 29) {
                    if (!AppUtils.useCache) {
                        CopyOnWriteArraySet listeners = CommandConfig.listeners;
                    } else {
                        this.owner.startScan();
                    }
                }
                return;
            case 1:
                this.owner.cellScanPending = false;
                this.owner.finishCellScan();
                Logger.info("nlcontext", "cell scan timeout");
                return;
            default:
                JobRecord ctx = this.owner;
                Logger.info("nlcontext", "nl wifi scan timeout:" + ctx.wifiScanPending);
                TaggedHolder timeout = (TaggedHolder) ctx.wifiTimeout.holder;
                ((TaggedHolder) timeout.extra).removeCallbacks((Runnable) timeout.value);
                if (ctx.wifiScanPending) {
                    ctx.wifiScanPending = false;
                    JobRecord owner = ctx;
                    long elapsed = SystemClock.elapsedRealtime() - owner.lastWifiScanTime;
                    if (elapsed > Long.MAX_VALUE && owner.lastWifiScanTime > 0L) {
                        Logger.info("nlcontext", "scan timeout and clear history");
                        owner.snapshot.wifiTime = -3600000L;
                        owner.snapshot.wifiList = new ArrayList<>();
                    } else {
                        owner.applyWifiHistory();
                    }
                    owner.finishWifiScan(true);
                }
                return;
        }
    }
}
