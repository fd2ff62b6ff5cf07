// Stand-in for a piece of the closed AMap location SDK (its handler callbacks: one class whose
// kind says which), which no registry here serves. It lives beside the code because it names the
// engine's classes.
package registry;

import app.hardware.SystemLocationState;
import device.DeviceEventListener;
import state.StateCallback;

/**
 * Kind 22: the delayed system state changes of a SystemLocationState, each handed to its state
 * callback when the callback asked for that flag. The other kinds only hold their owner.
 */
public final class NotificationRegistry implements DeviceEventListener {
    public final Object owner;
    public final int kind;

    public NotificationRegistry(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onDeviceEvent(Object payload, int flag, int arg1, int arg2) {
        if (kind != 22) {
            return;
        }
        StateCallback callback = ((SystemLocationState) owner).stateCallback;
        if (callback != null && (callback.getFlags() & flag) != 0) {
            callback.onStateChanged(flag);
        }
    }
}
