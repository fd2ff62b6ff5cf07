// Stand-in for a piece of the closed AMap location SDK (its estimator store), which no registry here serves.
package estimator;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Entries by key, flushed to cacheFile every minute while enabled: at most maxCount (capacity)
 * entries no older than maxAge (expireMillis) are kept.
 */
public class EstimatorStore {
    public final ConcurrentHashMap entries = new ConcurrentHashMap();
    public volatile boolean enabled;
    public volatile boolean dirty;
    public String tag;
    public File cacheFile;
    public Object handler;
    public Object flushTask;
    public int maxCount;
    public long maxAge;
    public long capacity;
    public long expireMillis;

    public int getMaxCount() {
        return maxCount;
    }

    public long getMaxAge() {
        return maxAge;
    }

    public long getCapacity() {
        return capacity;
    }

    public long getExpireMillis() {
        return expireMillis;
    }
}
