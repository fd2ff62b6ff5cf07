/*
 * Tracks one received frame from arrival to answer, holding its op name, arrival time and
 * deadline. Atomic once-only flags decide a single winner: claim for who answers, and claimSlowLog
 * for who logs slowness. The progress fields are volatile so that other threads see updates.
 * beginExecution resets progressSeen to the starting baseline.
 */
package com.bririlor.bririlor.phoneuse.shell.server

import keva.protocol.Frame
import java.util.concurrent.atomic.AtomicBoolean

internal class PhoneServerPendingRequest(
    val frame: Frame,
    val op: String,
    val arrivedAtMillis: Long,
    val deadlineAtMillis: Long,
    val waitsForWorker: Boolean,
) {
    private val answered = AtomicBoolean(false)
    private val slowLogged = AtomicBoolean(false)
    private val finished = AtomicBoolean(false)

    @Volatile
    var lastProgressAtMillis: Long = arrivedAtMillis

    @Volatile
    var progressSeen: Long = 0

    @Volatile
    var progressAtStart: Long = 0

    val requestId: Long
        get() = frame.requestId

    val isAnswered: Boolean
        get() = answered.get()

    val isFinished: Boolean
        get() = finished.get()

    fun beginExecution(
        lastProgressAtMillis: Long,
        progressAtStart: Long,
    ) {
        this.progressAtStart = progressAtStart
        progressSeen = progressAtStart
        this.lastProgressAtMillis = lastProgressAtMillis
    }

    /**
     * compareAndSet lets only the first caller get true; every later call gets false.
     */
    fun claim(): Boolean =
        answered.compareAndSet(false, true)

    fun claimSlowLog(): Boolean =
        slowLogged.compareAndSet(false, true)

    fun markFinished() {
        finished.set(true)
    }
}
