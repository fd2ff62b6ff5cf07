// Stand-in for a piece of the closed AMap location SDK (a location client's handler callback), which no
// registry here serves.
package handler;

import android.os.SystemClock;

import component.LocationComponent;
import device.DeviceEventListener;

/**
 * Kind 2 runs on a combined client's dispatcher: messages 1 (a fix) and 2 (a sub-fix) mark the
 * time of the last fix; message 3 checks it and reports a timeout to the client when none came
 * within the client's timeoutMs.
 */
public final class Callback implements DeviceEventListener {
    public final Object target;
    public final int kind;
    public volatile long lastFixTime = SystemClock.elapsedRealtime();

    public Callback(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onDeviceEvent(Object payload, int event, int arg1, int arg2) {
        LocationComponent client = (LocationComponent) target;
        if (event == 1 || event == 2) {
            lastFixTime = SystemClock.elapsedRealtime();
        } else if (event == 3 && SystemClock.elapsedRealtime() - lastFixTime >= client.timeoutMs) {
            client.onTimeout();
        }
    }
}
