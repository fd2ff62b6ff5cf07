/*
 * Immutable record of four progress counters: framesRead, framesSubmitted, framesEncoded and
 * wallMs. It has value equality, a hash over all four fields and a readable string.
 */
package app.transcode;

import app.support.HashUtils;

public final class JobProgress {
    public final long framesRead;
    public final long framesSubmitted;
    public final long framesEncoded;
    public final long wallMs;

    public JobProgress(long framesRead, long framesSubmitted, long framesEncoded, long wallMs) {
        this.framesRead = framesRead;
        this.framesSubmitted = framesSubmitted;
        this.framesEncoded = framesEncoded;
        this.wallMs = wallMs;
    }

    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        } else if (!(other instanceof JobProgress)) {
            return false;
        } else {
            JobProgress that = (JobProgress) other;
            // Equal only when all four longs match; the comparison stops at the first field that
            // differs, in declaration order.
            return this.framesRead != that.framesRead ? false : (this.framesSubmitted != that.framesSubmitted ? false : (this.framesEncoded != that.framesEncoded ? false : this.wallMs == that.wallMs));
        }
    }

    public final int hashCode() {
        // framesRead's hash times 31 starts the chain, HashUtils.combine then folds in
        // framesSubmitted and framesEncoded with 31 on each call, and wallMs's Long.hashCode is
        // added last.
        int hash = HashUtils.combine(HashUtils.combine(Long.hashCode(this.framesRead) * 31, 31, this.framesSubmitted), 31, this.framesEncoded);
        return Long.hashCode(this.wallMs) + hash;
    }

    public final String toString() {
        // The printed label is MediaJobProgress, not the class name, so text searches over logs
        // must use that label.
        return "MediaJobProgress(framesRead=" + this.framesRead + ", framesSubmitted=" + this.framesSubmitted + ", framesEncoded=" + this.framesEncoded + ", wallMs=" + this.wallMs + ")";
    }
}
