// Stand-in for a piece of the closed AMap location SDK (its upload log), which no registry here serves: the
// records stay on the phone, in a bounded list.
package sink;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/** The upload log the engine's stats and records go to; lock guards replacing or closing the writer. */
public final class LogSinks {
    public static final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    public static volatile Writer writer = new Writer();

    private LogSinks() {
    }

    /** Writes one upload record of the given level, under the read lock. */
    public static void write(int level, byte[] payload) {
        lock.readLock().lock();
        try {
            Writer current = writer;
            if (current != null && !current.closed) {
                current.write(payload, 10, 5, level);
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /** Keeps the newest 500 records: their type, subtype, code and bytes. */
    public static final class Writer {
        public volatile boolean closed;
        public final List<Object[]> records = new ArrayList<>();

        public synchronized void write(byte[] payload, int type, int subtype, int code) {
            records.add(new Object[]{type, subtype, code, payload});
            if (records.size() > 500) {
                records.remove(0);
            }
        }
    }
}
