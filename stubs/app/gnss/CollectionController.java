// Stand-in for a piece of the closed AMap location SDK (the raw GNSS collection controller), which no
// registry here serves.
package app.gnss;

import app.engine.TaggedHolder;

/**
 * Which raw GNSS collection runs: collectMode 0 basic (satellite status), 2 full (measurements
 * and navigation messages too); pause stops collecting until a start.
 */
public final class CollectionController {
    public volatile boolean started;
    public volatile boolean paused;
    public volatile boolean fullCollect;
    public int collectMode;
    public Object measurementListener;
    public Object navigationListener;
    public TaggedHolder handler;

    public synchronized void startBasicCollect() {
        started = true;
        paused = false;
        fullCollect = false;
    }

    public synchronized void startFullCollect() {
        started = true;
        paused = false;
        fullCollect = true;
    }

    public synchronized void pause() {
        paused = true;
    }
}
