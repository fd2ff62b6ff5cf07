// Stand-in for a piece of the closed AMap location SDK (its collection worker), which no registry here serves.
package collect;

import android.os.HandlerThread;

/** A collection that runs on its own worker thread. */
public class CollectionManager {
    /** The worker: its thread. */
    public static class Worker {
        public HandlerThread thread;
    }

    public final Worker worker = new Worker();
}
