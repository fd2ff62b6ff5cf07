// Stand-in for a piece of the closed AMap location SDK (its offline location settings), which no registry here serves.
package app.offline;

/** The cloud's offline location section ("l"): collection, upload and matching limits. */
public final class OfflineConfig {
    public boolean enabled;
    public long collectTime;
    public boolean collectAll;
    public int triggerTimes;
    public int maxWifiNum;
    public int maxRetryTimes;
    public int maxNoWifiRetryTimes;
    public int maxNoPointRetries;
    public boolean noFilterData;
    public int uploadQuota;
    public int scoreThreshold;
    public float scoreDecay;
    public float searchRadius;
    public int cellMaxAge;
    public int wifiMaxAge;
    public boolean gpsOfflineEnabled;
    public int randomDelay;
}
