/*
 * Kotlin one-argument function that accepts a Long when max is null (no limit) or the value is at
 * most max. kind is stored but does not affect the result.
 */
package app.transcode;

import kotlin.jvm.functions.Function1;

public final class MaxPredicate implements Function1 {

    public final int kind;

    public final Long max;

    public MaxPredicate(Long max, int kind) {
        this.kind = kind;
        this.max = max;
    }

    public final Object invoke(Object p) {
        Long l = (Long) p;
        {
            long value = l.longValue();
            // filter by maximum value
            Long toLong = this.max;
            if (toLong == null) {
                return true;
            }
            return value <= toLong.longValue();
        }
    }
}
