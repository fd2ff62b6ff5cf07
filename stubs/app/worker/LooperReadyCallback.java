// Stand-in for a piece of the closed AMap location SDK (its worker threads), which no registry here serves.
package app.worker;

import app.media.worker.LooperHolder;

/** Told once a worker thread's looper runs. */
public interface LooperReadyCallback {
    void onLooperReady(LooperHolder holder);
}
