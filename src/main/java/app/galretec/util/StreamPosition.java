package app.galretec.util;

import com.google.crypto.tink.shaded.protobuf.f0_2;

public final class StreamPosition {
    /**
     * ZERO is the shared start position used by AudioProcessorChain.configure.
     */
    public static final StreamPosition ZERO = new StreamPosition(0);
    public final long timeUs;

    public StreamPosition(long timeUs) {
        f0_2.p(timeUs >= 0L);
        this.timeUs = timeUs;
    }
}
