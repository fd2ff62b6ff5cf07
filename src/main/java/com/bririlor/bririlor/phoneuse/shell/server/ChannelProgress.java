package com.bririlor.bririlor.phoneuse.shell.server;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Liveness clock for one channel: {@link #touch()} stamps the current
 * {@link System#nanoTime()} and {@link #lastNanos()} reads the last stamp.
 */
public final class ChannelProgress {

    /**
     * Stamped at construction, so a new channel reads as just touched; nanoTime values are
     * meaningful only as differences.
     */
    private final AtomicLong last = new AtomicLong(System.nanoTime());

    public long lastNanos() {
        return last.get();
    }

    public void touch() {
        last.set(System.nanoTime());
    }
}
