// Stand-in for a piece of the closed AMap location SDK (its signal collection), which no registry here serves.
package app.collection;

import state.StateCallback;

/** Hears the system state changes a collection depends on (connectivity, Wi-Fi, screen) and keeps the last. */
public final class CollectionListener implements StateCallback {
    public volatile int lastFlag;

    @Override
    public long getFlags() {
        return 4 | 8 | 16 | 32;
    }

    @Override
    public void onStateChanged(int flag) {
        lastFlag = flag;
    }
}
