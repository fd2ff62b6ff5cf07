// Stand-in for a piece of the closed AMap location SDK (its upload records), which no registry here serves.
package app.report;

import java.util.List;

/** When buffered records are uploaded (size and delay limits) and how. */
public interface UploadPolicy {
    long maxCacheSize();

    long maxCacheDelay();

    /** Whether a batch of this many bytes may go now. */
    boolean isReady(long pendingBytes);

    void upload(List records);
}
