// Stand-in for a piece of the closed AMap location SDK (its signal collection), which no registry here serves.
package app.queue;

import java.util.concurrent.ConcurrentLinkedQueue;

/** Work held back while a collection was paused, run when it resumes. */
public final class WorkQueue {
    private static final ConcurrentLinkedQueue<Runnable> PENDING = new ConcurrentLinkedQueue<>();

    private WorkQueue() {
    }

    public static void add(Runnable work) {
        PENDING.add(work);
    }

    /** Runs and removes every held piece of work. */
    public static void drain() {
        Runnable work;
        while ((work = PENDING.poll()) != null) {
            work.run();
        }
    }
}
