/*
 * Handler on a given Looper that registers or unregisters a state callback for a LocationHub, so
 * both steps run on that looper's thread. Message what 1 registers the hub's third field, cast to
 * TaskHandler, with callback on the SystemStateProvider, then calls LocationHub.logPhoneStatus
 * with -1. Message what 2 unregisters that TaskHandler and drops pending work. Other what values
 * are ignored, and any Exception in either step is swallowed.
 */
package media.encoder;

import app.gnss.TaskHandler;

import app.media.worker.LooperHolder;

import location.service.LocationHub;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.crypto.tink.shaded.protobuf.r0_2;

import state.SystemStateProvider;

public final class EncoderHandler extends Handler {

    public final LocationHub encoder;
    public final LooperHolder callback;

    public EncoderHandler(LocationHub encoder, Looper looper, LooperHolder callback) {
        super(looper);
        this.encoder = encoder;
        this.callback = callback;
    }

    @Override
    public final void handleMessage(Message message) {
        switch (message.what) {

            case 1: {
                try {
                    SystemStateProvider provider = r0_2.d.c();
                    TaskHandler handler = (TaskHandler) encoder.third;
                    LooperHolder callback = this.callback;
                    provider.registerStateCallback(handler, callback);
                    LocationHub.logPhoneStatus(encoder, -1L);
                } catch (Exception e) {
                }
                return;
            }

            case 2: {
                try {
                    SystemStateProvider provider = r0_2.d.c();
                    TaskHandler handler = (TaskHandler) encoder.third;
                    provider.unregisterStateCallback(handler);
                    // Passing null removes every pending message and Runnable on this Handler, so
                    // a register message still queued behind this unregister is dropped.
                    this.removeCallbacksAndMessages(null);
                } catch (Exception e) {
                }
                return;
            }

        }
    }
}
