/*
 * Kotlin one-argument function that returns Boolean true when its Long argument is greater than or
 * equal to threshold.
 */
package app.transcode;

import kotlin.jvm.functions.Function1;

public final class AtLeastPredicate implements Function1 {
    public final long threshold;

    public AtLeastPredicate(long threshold) {
        this.threshold = threshold;
    }

    public final Object invoke(Object p) {
        return ((Long) p).longValue() >= this.threshold;
    }

}
