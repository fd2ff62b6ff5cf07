/*
 * Keeps two process-wide round counters, latestRound and syncedRound, both starting at zero.
 * syncedRound only catches up to latestRound through a compare-and-set loop, so concurrent callers
 * never move it backwards.
 */
package app.phoneuse;

import java.util.concurrent.atomic.AtomicLong;

public final class EpochSync {
    public static final EpochSync INSTANCE = new EpochSync();
    public static final AtomicLong latestRound = new AtomicLong(0);
    public static final AtomicLong syncedRound = new AtomicLong(0);

    // Moves syncedRound forward to latestRound; never moves it backwards.
    public static void syncToLatest() {
        AtomicLong atomicLong;
        long synced;
        long latest;
        // Retries when another thread changes syncedRound between the read and the CAS. With
        // synced at 5 and latest at 7 it sets 7; if another thread sets 8 first, the retry finds 7
        // at most 8 and returns.
        do {
            atomicLong = syncedRound;
            synced = atomicLong.get();
            latest = latestRound.get();
            if (latest <= synced) {
                return;
            }
        } while (!atomicLong.compareAndSet(synced, latest));
    }
}
