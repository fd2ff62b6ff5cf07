/*
 * Receives SurfaceTexture frame-available callbacks for a VideoDecoder and wakes any thread
 * waiting on the decoder's FrameSignal.
 */
package app.transcode;

import android.graphics.SurfaceTexture;

import app.galretec.util.ApsLocator;

public final class FrameListener implements SurfaceTexture.OnFrameAvailableListener {
    public final VideoDecoder owner;

    public FrameListener(VideoDecoder owner) {
        this.owner = owner;
    }

    public final void onFrameAvailable(SurfaceTexture st) {
        VideoDecoder owner = this.owner;

        try {
            FrameSignal signal = (FrameSignal) owner.frameLatch;
            Object lock = signal.lock;
            // signaled is set under the lock before notifyAll, so a waiter that tests the flag
            // under the same lock sees the frame even if it starts waiting after this callback. A
            // frameLatch that is not a FrameSignal throws ClassCastException, which is caught and
            // passed to ApsLocator.wrapException.
            synchronized (lock) {
                signal.signaled = true;
                signal.lock.notifyAll();
            }
        } catch (Throwable error) {
            ApsLocator.wrapException(error);
        }

    }
}
