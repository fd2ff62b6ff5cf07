/*
 * A time in microseconds that is checked at construction to be zero or greater; ZERO is a shared
 * instance for the start.
 */
package app.galretec.util;

import androidx.media3.common.util.Assertions;

public final class StreamPosition {
    public static final StreamPosition ZERO = new StreamPosition(0);
    public final long timeUs;

    public StreamPosition(long timeUs) {
        Assertions.checkArgument(timeUs >= 0L);
        this.timeUs = timeUs;
    }
}
