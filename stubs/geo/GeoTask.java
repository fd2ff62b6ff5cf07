// Stand-in for a piece of the closed AMap location SDK (the INS detector's task), which no registry
// here serves.
package geo;

import ins.InsDetector;

/** Kind 27: trims the INS detector's records to the newest MAX_RECORDS. */
public final class GeoTask implements Runnable {
    public final Object target;
    public final int kind;

    public GeoTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        InsDetector detector = (InsDetector) target;
        detector.lock.writeLock().lock();
        try {
            while (detector.records.size() > InsDetector.MAX_RECORDS) {
                detector.records.remove(0);
            }
        } finally {
            detector.lock.writeLock().unlock();
        }
    }
}
