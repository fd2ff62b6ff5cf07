// Stand-in for a piece of the closed AMap location SDK (its estimator store), which no registry here serves.
package estimator;

import cache.CacheEntry;

import java.util.Comparator;

/** Orders a store's keys newest first: mode 0 by their Estimator time, other modes by their CacheEntry time. */
public class EstimatorComparator implements Comparator<Object> {
    public final EstimatorStore store;
    public final int mode;

    public EstimatorComparator(EstimatorStore store, int mode) {
        this.store = store;
        this.mode = mode;
    }

    private long time(Object key) {
        Object value = store.entries.get(key);
        if (value instanceof Estimator) {
            return ((Estimator) value).time;
        }
        return value instanceof CacheEntry ? ((CacheEntry) value).time : 0L;
    }

    @Override
    public int compare(Object a, Object b) {
        return Long.compare(time(b), time(a));
    }
}
