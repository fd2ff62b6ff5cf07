// Stand-in for a piece of the closed AMap location SDK (its offline downloads), which no registry here serves.
package app.offline;

import app.download.DownloadStats;

/** Runs one offline download at a time (type 0 the first, 1 a regular one) and counts it. */
public final class DownloadScheduler {
    public volatile boolean busy;
    public byte lastType = -1;
    public int lastNetType;

    public synchronized void schedule(byte type, int netType) {
        busy = true;
        lastType = type;
        lastNetType = netType;
        DownloadStats.ensureInit();
        if (type == 0) {
            DownloadStats.firstDownloaded = 1;
            DownloadStats.prefs.putInt(1, "first_downloaded");
        } else if (netType == 1) {
            DownloadStats.nonWifiDownloadedCount = Math.max(0, DownloadStats.nonWifiDownloadedCount) + 1;
            DownloadStats.prefs.putInt(DownloadStats.nonWifiDownloadedCount, "nonwifi_downloaded_count");
        }
        DownloadStats.downloadedCount = Math.max(0, DownloadStats.downloadedCount) + 1;
        DownloadStats.prefs.putInt(DownloadStats.downloadedCount, "downloaded_count");
        DownloadStats.prefs.apply();
        busy = false;
    }
}
