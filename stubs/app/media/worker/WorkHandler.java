// Stand-in for a piece of the closed AMap location SDK (its worker threads), which no registry here serves.
package app.media.worker;

import android.os.Handler;
import android.os.Message;

import device.DeviceEventListener;

/** A handler on an engine looper that hands each message to its listener. */
public final class WorkHandler extends Handler {
    public final DeviceEventListener listener;

    public WorkHandler(LooperHolder holder, DeviceEventListener listener) {
        super(holder.looper);
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message message) {
        if (listener != null) {
            listener.onDeviceEvent(message.obj, message.what, message.arg1, message.arg2);
        }
    }
}
