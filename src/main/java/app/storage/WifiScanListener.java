/*
 * Wifi scan callback whose behaviour depends on kind: 0 feeds a JobRecord, any other value a
 * WifiScanner. For a JobRecord it records the result time and replaces or empties the snapshot's
 * wifi list. It forwards that list to ReceiverBinding with the connected network first, closes a
 * pending scan and sends stats events. For a WifiScanner it stores cache-only results under its
 * lock and, while scanning is enabled, schedules message 2 again after scanIntervalMs.
 */
package app.storage;

import android.os.SystemClock;

import app.device.AppUtils;
import app.engine.TaggedHolder;
import app.galretec.util.ApsLocator;
import logging.Logger;
import app.logging.StartTimes;
import app.observe.ReceiverBinding;
import app.signal.WifiScanner;
import wifidata.WifiInfoData;
import wifisource.ScanCallback;

import java.util.ArrayList;
import java.util.List;

public final class WifiScanListener implements ScanCallback {
    public final int kind;
    public final Object owner;

    public WifiScanListener(Object owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onWifiScanResults(List wifis, boolean cacheOnly) {
        switch (this.kind) {
            case 0:
                if (wifis == null || wifis.size() == 0)
                    Logger.warn("nlcontext", "nl wifi scan size = 0");

                JobRecord ctx = (JobRecord) this.owner;
                StartTimes.instance.markStart("npuw");
                long now = SystemClock.elapsedRealtime();
                ctx.lastWifiScanTime = now;
                boolean hasValid = false;
                if (wifis == null || wifis.size() == 0) {
                    // An empty result sets wifiTime to -3600000 and empties the list. A retry is
                    // requested only when more than 60 s of elapsed time has passed since
                    // lastWifiRetry, which is then set to now.
                    ctx.snapshot.wifiTime = -3600000L;
                    ctx.snapshot.wifiList = new ArrayList<>();
                    if ((now - ctx.lastWifiRetry) > 60000L) {
                        ctx.retryWifiScan();
                        ctx.lastWifiRetry = now;
                    }
                } else {
                    hasValid = true;
                    ctx.snapshot.wifiList.clear();
                    ctx.snapshot.wifiList.addAll(wifis);
                    ctx.snapshot.wifiTime = now;
                    // Bit 4 of readyFlags is set only for a non-empty result, as bit 2 is set for
                    // cells by NlListenerAdapter.
                    ctx.readyFlags |= 4;
                }
                List<WifiInfoData> wifiData = new ArrayList<>();
                if (ctx.snapshot.connectedWifi != null) wifiData.add(ctx.snapshot.connectedWifi);
                wifiData.addAll(ctx.snapshot.wifiList);
                ReceiverBinding.getInstance().onWifis(wifiData);
                // The timeout post is cancelled and wifiScanPending cleared before finishing, so
                // ScanTimeoutTask does not also finish this scan; finishWifiScan receives true
                // when the result was empty.
                if (ctx.wifiScanPending) {
                    TaggedHolder timeout = (TaggedHolder) ctx.wifiTimeout.holder;
                    ((TaggedHolder) timeout.extra).removeCallbacks((Runnable) timeout.value);
                    ctx.wifiScanPending = false;
                    ctx.finishWifiScan(!hasValid);
                }
                ApsLocator.sendStatsEvent(100753);
                if (cacheOnly) ApsLocator.sendStatsEvent(100754);
                return;

            default:
                try {
                    // Only cache-only results replace scanResults, yet the next scan message is
                    // scheduled again in both cases; the catch logs any failure instead of passing
                    // it to the caller.
                    if (cacheOnly) {
                        synchronized (((WifiScanner) this.owner).lock) {
                            ReceiverBinding.getInstance().onWifis(wifis);
                            WifiScanner wifiScanner = (WifiScanner) this.owner;
                            wifiScanner.lastScanMs = System.currentTimeMillis();
                            wifiScanner.scanResults.clear();
                            wifiScanner.scanResults.addAll(wifis);
                            AppUtils.storeRecords(wifiScanner.scanResults);
                        }
                    }
                    WifiScanner wifiScanner = (WifiScanner) this.owner;
                    if (wifiScanner.scanEnabled) {
                        wifiScanner.rwLock.readLock().lock();
                        try {
                            // Removing message 2 before sending it again keeps a single pending
                            // scan request.
                            wifiScanner.scanHelper.removeMessages(2);
                            wifiScanner.scanHelper.sendDelayedMessage(2, wifiScanner.scanIntervalMs);
                        } finally {
                            wifiScanner.rwLock.readLock().unlock();
                        }
                    }
                } catch (Throwable throwable) {
                    Logger.error("WifiScanner", throwable);
                }
                return;
        }
    }
}
