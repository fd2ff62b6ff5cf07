// Stand-in for a piece of the closed AMap location SDK (its system state listeners: one class
// whose kind says which), which no registry here serves. It lives beside the code because it
// names the engine's classes.
package app.gnss;

import app.signal.CellListCache;
import app.signal.WifiScanner;
import location.service.LocationHub;
import state.StateCallback;

/**
 * Kind 3: a cell cache drops its cells when airplane mode or connectivity changes, so the next
 * read fetches them anew; kind 4: a Wi-Fi scanner scans again when Wi-Fi is switched; kind 5: a
 * hub logs the phone's status on every change.
 */
public final class TaskHandler implements StateCallback {
    public final Object owner;
    public final int kind;

    public TaskHandler(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public long getFlags() {
        switch (kind) {
            case 3:
                return 2 | 4;
            case 4:
                return 8;
            default:
                return 1 | 2 | 4 | 8 | 16 | 32 | 64 | 256;
        }
    }

    @Override
    public void onStateChanged(int flag) {
        switch (kind) {
            case 3:
                ((CellListCache) owner).cellList = null;
                return;
            case 4:
                WifiScanner.scan((WifiScanner) owner);
                return;
            default:
                LocationHub.logPhoneStatus((LocationHub) owner, flag);
        }
    }
}
