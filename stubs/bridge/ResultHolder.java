// Stand-in for a piece of the closed AMap location SDK (a holder of a result its waiters read), which no registry here serves.
package bridge;

import device.DeviceEventListener;

/**
 * A result slot: publish wakes the threads waiting on the holder. As a handler callback, each
 * message's payload becomes the result.
 */
public final class ResultHolder implements DeviceEventListener {
    public final int kind;
    public final Object owner;
    public final Object extra;
    public volatile Object result;

    public ResultHolder(int kind, Object owner, Object extra, boolean unused) {
        this.kind = kind;
        this.owner = owner;
        this.extra = extra;
    }

    public synchronized void publish() {
        notifyAll();
    }

    @Override
    public void onDeviceEvent(Object payload, int event, int arg1, int arg2) {
        result = payload;
        publish();
    }
}
