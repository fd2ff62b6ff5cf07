/*
 * Decides whether to start offline downloads and when, and what kind they are. rescheduleChecks
 * re-posts messages 1 and 5 on the store under the read lock. onNetworkChanged and
 * onHighSpeedTimer first defer work that falls inside a peak window, then ask the scheduler for
 * type 0 (first download) or type 1 (regular). isDownloadAllowed reads, and resets each day, the
 * counters shared through the static DownloadStats, and isNetworkReady gates both entry points.
 */
package app.offline;

import app.download.DownloadStats;
import app.engine.TaggedHolder;
import app.executor.SessionTask;
import app.gnss.TaskHandler;
import logging.Logger;
import app.sensor.LocationBridge;
import app.stats.StatsReporter;

import com.google.crypto.tink.shaded.protobuf.r0_2;

import java.util.Calendar;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import location.service.ConnectivityMonitor;
import location.service.OfflineConfig;

/**
 * 离线数据下载调度器
 */
public final class OfflineDownloader {
    public ConnectivityMonitor connectivity;
    public OfflineConfig deviceInfo;
    public TaggedHolder store;
    public ReentrantReadWriteLock lock;
    public DownloadScheduler scheduler;
    public long lastDownloadDay;
    public Object pending;
    public boolean initialized;

    /**
     * Peak windows are checked through SessionTask.inPeakWindow, and peakWindowOffset feeds
     * SessionTask.peakWindowStart to compute how long to defer.
     */
    public int[][] peakWindows;
    public int peakWindowOffset;

    public TaskHandler listener;

    // ========== 下载调度 ==========

    /**
     * 重新安排消息 1 和 5 的延时检查。
     */
    public static void rescheduleChecks(OfflineDownloader downloader, long delay) {
        // The null check on store and the remove and resend pairs all run under the read lock, so
        // they never overlap a holder of the write lock.
        ReentrantReadWriteLock lock = downloader.lock;
        lock.readLock().lock();
        try {
            TaggedHolder store = downloader.store;
            if (store != null) {
                // Each code is removed before it is sent again, so a repeated call restarts that
                // check with the new delay instead of adding another.
                store.removeMessages(1);
                downloader.store.sendDelayedMessage(1, delay);
                downloader.store.removeMessages(5);
                downloader.store.sendDelayedMessage(5, delay);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * 检查并触发下载，满足条件时优先进行首次下载。
     */
    public static void onNetworkChanged(OfflineDownloader downloader) {
        // When the scheduler is busy or the network is not ready, the call does nothing at all,
        // and it does not defer anything either.
        if (!downloader.scheduler.busy && downloader.isNetworkReady()) {
            r0_2.d.e();
            int netType = LocationBridge.INSTANCE.getCellCount();
            long currentTime = System.currentTimeMillis();
            // The peak check comes before the first-download check, so even a first download is
            // pushed back. Message 1 is re-posted after whatever peakWindowStart returns plus
            // 10000 ms, for example 60000 plus 10000 gives 70000 ms.
            if (SessionTask.inPeakWindow(currentTime, downloader.peakWindows)) {
                downloader.store.removeMessages(1);
                downloader.store.sendDelayedMessage(1, SessionTask.peakWindowStart(downloader.peakWindowOffset) + 10000L);
                Logger.log("OfflineDownloader", "Offline 首次下载命中高峰时刻..");
                return;
            }
            boolean firstDownload = false;
            // A first download is considered only when the config is enabled and the type is 2.
            // The value -1 means firstDownloaded has not been loaded yet, so it is read lazily
            // from prefs with a default of 0. Any value other than 1 counts as due, and an
            // exception counts as not due.
            if (downloader.deviceInfo.isEnabled() && netType == 2) {
                try {
                    DownloadStats.ensureInit();
                    if (DownloadStats.firstDownloaded == -1) {
                        DownloadStats.firstDownloaded = DownloadStats.prefs.getInt("first_downloaded", 0);
                    }
                    firstDownload = DownloadStats.firstDownloaded != 1;
                } catch (Throwable e) {
                    firstDownload = false;
                }
            }
            // A first download skips isDownloadAllowed, so neither its daily limit nor its report
            // applies.
            if (firstDownload) {
                downloader.scheduler.schedule((byte) 0, netType);
                return;
            }
            if (!downloader.isDownloadAllowed(netType)) {
                return;
            }
            downloader.scheduler.schedule((byte) 1, netType);
        }
    }

    /**
     * 触发常规下载，命中高峰时刻时延后。
     */
    public static void onHighSpeedTimer(OfflineDownloader downloader) {
        // Unlike onNetworkChanged, the peak check runs before the busy and readiness checks, and
        // it defers message 2 rather than message 1.
        long currentTime = System.currentTimeMillis();

        if (SessionTask.inPeakWindow(currentTime, downloader.peakWindows)) {
            downloader.store.removeMessages(2);
            downloader.store.sendDelayedMessage(2, SessionTask.peakWindowStart(downloader.peakWindowOffset) + 10000L);
            Logger.log("OfflineDownloader", "Offline 命中高峰时刻..");
            return;
        }
        r0_2.d.e();
        int netType = LocationBridge.INSTANCE.getCellCount();

        if (!downloader.scheduler.busy && downloader.isNetworkReady() && downloader.isDownloadAllowed(netType)) {
            downloader.scheduler.schedule((byte) 1, netType);
        }
    }

    /**
     * 按网络类型和当日非 Wi-Fi 下载次数判断是否允许下载。
     */
    public final boolean isDownloadAllowed(int netType) {
        // Type 2 only needs the allowed-networks setting. Type 1 also has to pass the daily limit,
        // and every other type is refused.
        OfflineConfig config = deviceInfo;
        if (netType == 2) {
            return DownloadStats.isAllowed(config.getAllowedNetworks());
        }
        boolean allowed = true;
        if (netType == 1) {
            if (DownloadStats.isAllowed(config.getAllowedNetworks())) {
                int limit = config.getNonWifiLimit();
                try {
                    DownloadStats.ensureInit();
                    long lastDay = DownloadStats.lastDownloadDay;
                    // The value -1 marks a day not loaded yet, so the stored day is read once from
                    // prefs, with 0 as the default.
                    if (lastDay == -1L) {
                        DownloadStats.lastDownloadDay = DownloadStats.prefs.getInt("last_download_time", 0);
                    }
                    int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                    // Days are compared by day of year. On a new day the counters are zeroed and
                    // saved, and the call is allowed without checking the limit. With a limit of
                    // 3, a count of 3 on day 100 is refused, but on day 101 the count is reset and
                    // the call is allowed.
                    if (today != DownloadStats.lastDownloadDay) {
                        // 新的一天：重置计数
                        DownloadStats.lastDownloadDay = today;
                        DownloadStats.downloadedCount = 0;
                        DownloadStats.nonWifiDownloadedCount = 0;
                        DownloadStats.prefs.putInt(today, "last_download_time");
                        DownloadStats.prefs.putInt(DownloadStats.downloadedCount, "downloaded_count");
                        DownloadStats.prefs.putInt(DownloadStats.nonWifiDownloadedCount, "nonwifi_downloaded_count");
                        DownloadStats.prefs.apply();
                    } else {
                        if (DownloadStats.nonWifiDownloadedCount == -1) {
                            DownloadStats.nonWifiDownloadedCount = DownloadStats.prefs.getInt("nonwifi_downloaded_count", 0);
                        }
                        // A limit of 0 refuses every type 1 call made later on the same day.
                        if (DownloadStats.nonWifiDownloadedCount >= limit) {
                            allowed = false;
                        }
                    }
                } catch (Throwable e) {
                    // Any failure while reading or writing the stats refuses the download.
                    allowed = false;
                }
            } else {
                allowed = false;
            }
            // Only allowed type 1 checks are reported, and type 2 reports nothing here.
            if (allowed) {
                StatsReporter.report(100052);
            }
            return allowed;
        }
        return false;
    }

    /**
     * Only the presence of connectivity is checked, while readiness itself comes from
     * config.isAvailable().
     */
    public final boolean isNetworkReady() {
        if (connectivity != null) {
            OfflineConfig config = deviceInfo;
            if (config != null && config.isAvailable()) {
                return true;
            }
        }
        return false;
    }
}
