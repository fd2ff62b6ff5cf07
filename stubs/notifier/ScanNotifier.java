// Stand-in for a piece of the closed AMap location SDK (the notifier of scan results), which no
// registry here serves.
package notifier;

import java.util.concurrent.CopyOnWriteArrayList;

/** Tells its listeners that forwarded scan results are complete. */
public final class ScanNotifier {
    public static final CopyOnWriteArrayList<Runnable> listeners = new CopyOnWriteArrayList<>();

    private ScanNotifier() {
    }

    public static void flush() {
        for (Runnable listener : listeners) {
            listener.run();
        }
    }
}
