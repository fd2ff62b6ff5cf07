package com.bririlor.bririlor.phoneuse.shell.server

import android.os.SystemClock

/**
 * A time budget measured from construction. [spent] reports whether it has run out.
 */
internal class PhoneTreeBudget(
    private val budgetMillis: Long,
    private val clock: () -> Long,
) {
    /**
     * The start is read once here, so elapsed time counts from construction, not from the first
     * call to spent.
     */
    private val startedAt = clock()

    /**
     * A zero or negative budget reports spent on the first check.
     */
    fun spent(): Boolean = clock() - startedAt >= budgetMillis

    companion object {
        /** A budget measured against the running process's uptime clock. */
        fun monotonic(budgetMillis: Long): PhoneTreeBudget =
            PhoneTreeBudget(budgetMillis) { SystemClock.uptimeMillis() }

        fun currentUptimeMillis(): Long = SystemClock.uptimeMillis()
    }
}
