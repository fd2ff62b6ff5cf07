/*
 * Mutable retry state for one service: the number of re-resolve attempts so far and the pending
 * scheduled timer. They start as 0 and null.
 */
package com.bririlor.bririlor.phoneuse.adb;

import java.util.concurrent.ScheduledFuture;

final class ReResolve {
    private int attempts;
    private ScheduledFuture<?> timer;

    public ReResolve() {
    }

    public final int getAttempts() {
        return this.attempts;
    }

    public final ScheduledFuture<?> getTimer() {
        return this.timer;
    }

    public final void setAttempts(int attempts) {
        this.attempts = attempts;
    }

    public final void setTimer(ScheduledFuture<?> scheduledFuture) {
        this.timer = scheduledFuture;
    }
}
