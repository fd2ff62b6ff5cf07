// Stand-in for a piece of the closed AMap location SDK (the writer of its cached records), which no
// registry here serves.
package cache;

import java.util.concurrent.CopyOnWriteArrayList;

/** Runs every registered writer of cached records once; callers hold JumpAlert.lock. */
public final class Flusher {
    public static final CopyOnWriteArrayList<Runnable> writers = new CopyOnWriteArrayList<>();

    private Flusher() {
    }

    public static void flush() {
        for (Runnable writer : writers) {
            writer.run();
        }
    }
}
