// Stand-in for a piece of the closed AMap location SDK (its GNSS algorithm engine: track,
// drift, INS and fence algorithms behind one command interface), which no registry here serves.
package algo;

import com.amap.location.support.bean.location.AmapLocation;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * The algorithm engine as the GNSS provider drives it. The native algorithms are not here: a
 * command only records which algorithms run. Command 0 starts the engine and 1 stops it; 2 starts
 * algorithm arg with its request and 3 stops it.
 */
public final class AlgoEngine {
    public volatile boolean initialized;
    public volatile boolean started;
    public boolean enabled;
    public ReentrantReadWriteLock lock;
    @SuppressWarnings("rawtypes")
    public CopyOnWriteArrayList listeners;
    @SuppressWarnings("rawtypes")
    public HashMap cache;
    public Runnable initTask;
    public AlgoCallback callback;
    public Object statusCallback;
    public AlgoResultDispatcher dispatcher;
    public AmapLocation lastGpsLocation;
    public long lastGpsTime;
    public long lastGpsElapsed;

    @SuppressWarnings("unchecked")
    public void sendCommand(int command, int arg, Object request) {
        lock.writeLock().lock();
        try {
            switch (command) {
                case 0:
                    started = true;
                    break;
                case 1:
                    started = false;
                    break;
                case 2:
                    cache.put(arg, request);
                    break;
                case 3:
                    cache.remove(arg);
                    break;
                default:
            }
        } finally {
            lock.writeLock().unlock();
        }
    }
}
