/*
 * Holds a fixed interval in milliseconds, a handler built for the given looper holder, and a
 * volatile running flag that other threads can read.
 */
package app.gnss3;

import app.engine.TaggedHolder;

import app.media.worker.LooperHolder;

import com.google.crypto.tink.shaded.protobuf.r0_2;

public final class LocationTimer {
    public final int intervalMs;
    public final TaggedHolder timer;
    public volatile boolean running;

    public LocationTimer(LooperHolder looperHolder, int intervalMs) {
        this.intervalMs = intervalMs;
        this.timer = r0_2.c.a(looperHolder, null);
    }
}
