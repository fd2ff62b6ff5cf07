// Stand-in for a piece of the closed AMap location SDK (its settings observers), which no
// registry here serves.
package app.sensor;

import android.database.ContentObserver;
import android.os.Handler;

import app.hardware.SystemLocationState;

/** Watches one system setting for a SystemLocationState and passes each change on as flag. */
public final class EventCallback extends ContentObserver {
    public final SystemLocationState state;
    public final int kind;

    public EventCallback(SystemLocationState state, Handler handler, int kind) {
        super(handler);
        this.state = state;
        this.kind = kind;
    }

    @Override
    public void onChange(boolean selfChange) {
        // 128: the Wi-Fi scan-always setting (see SystemLocationState.registerStateCallback).
        SystemLocationState.scheduleUpdate(state, 128);
    }
}
