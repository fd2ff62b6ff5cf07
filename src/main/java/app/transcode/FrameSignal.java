/*
 * Lock object paired with a volatile flag that marks a decoder frame as ready.
 */
package app.transcode;

public final class FrameSignal {
    public final Object lock = new Object();
    public volatile boolean signaled;
}
