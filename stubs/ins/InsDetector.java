// Stand-in for a piece of the closed AMap location SDK (its INS drift detector), which no registry
// here serves.
package ins;

import algo.AlgoEngine;
import algoparam.ApsHolder;
import app.engine.TaggedHolder;

import com.amap.location.support.bean.location.AmapLocation;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** Keeps the recent GPS fixes (at most MAX_RECORDS) for the INS algorithm run by algoEngine. */
public final class InsDetector {
    public static volatile boolean keepAlgoDrift;
    public static final int MAX_RECORDS = 10;
    public volatile boolean algoRunning;
    public ApsHolder algoRequest;
    @SuppressWarnings("rawtypes")
    public ArrayList records;
    public ReentrantReadWriteLock lock;
    public Runnable task;
    public Object listener;
    public AlgoEngine algoEngine;
    public TaggedHolder handler;

    @SuppressWarnings("unchecked")
    public void onLocation(AmapLocation location) {
        if (location == null) {
            return;
        }
        lock.writeLock().lock();
        try {
            records.add(location);
            while (records.size() > MAX_RECORDS) {
                records.remove(0);
            }
        } finally {
            lock.writeLock().unlock();
        }
    }
}
