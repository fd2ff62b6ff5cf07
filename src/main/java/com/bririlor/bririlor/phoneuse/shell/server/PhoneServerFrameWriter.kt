package com.bririlor.bririlor.phoneuse.shell.server

import keva.protocol.Frame
import keva.protocol.FrameCodec
import java.io.OutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The server's dedicated, bounded frame writer.
 *
 * Callers only hand frames to this writer's queue and wait for the outcome, bounded by a timeout; only the dedicated
 * thread writes to [output], so a stuck peer blocks that thread and not the caller.
 */
internal class PhoneServerFrameWriter(
        private val output: OutputStream,
        private val writeTimeoutMillis: Long,
        private val now: () -> Long,
        private val onWriteTimeout: (PhoneServerWriteCut) -> Unit,
) {
    /**
     * @param frames null = the writer thread should end
     */
    class Task(val frames: List<Frame>?) {
        val done = CountDownLatch(1)

        // Written before `done.countDown()`, read after `done.await()` - happens-before by the latch.
        @Volatile
        var failure: Throwable? = null
    }

    private val tasks = LinkedBlockingQueue<Task>()
    private val stopped = AtomicBoolean(false)
    private val writer =
            Thread { pump() }.apply {
                name = WRITE_THREAD_NAME
                // A daemon thread does not keep the JVM alive, so a write stuck on the peer cannot
                // hold up process exit.
                isDaemon = true
                start()
            }

    fun pump() {
        while (true) {
            val task =
                    try {
                        tasks.take()
                    } catch (_: InterruptedException) {
                        return
                    }
            // A null-frames task is the marker queued by stop(); tasks queued behind it are never
            // taken.
            val frames = task.frames ?: return
            try {
                // Batch-atomic by construction: the whole list before the next task is touched.
                frames.forEach { FrameCodec.writeFrame(output, it) }
            } catch (thrown: Throwable) {
                // Fatal VM errors end the thread instead of being reported as a write failure.
                if (thrown is VirtualMachineError || thrown is ThreadDeath) throw thrown
                // The waiting caller learns of the failure through the task.
                task.failure = thrown
            } finally {
                // Counted down on every outcome, so the waiting caller returns as soon as the
                // write ends.
                task.done.countDown()
            }
        }
    }

    /**
     * Hand one frame to the writer thread and wait at most [timeoutMillis] for it. `false` = not written.
     */
    private fun writeFrame(frame: Frame, timeoutMillis: Long, cut: PhoneServerWriteCut): Boolean {
        // Checked only before enqueueing; a frame queued behind the stop marker is never written
        // and its caller waits out the timeout.
        if (stopped.get()) return false
        val task = Task(listOf(frame))
        tasks.put(task)
        // On timeout the task is not removed from the queue, so the frame may still be written
        // later.
        if (!task.done.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
            onWriteTimeout(cut)
            return false
        }
        if (task.failure != null) {
            // A failed write refuses every later frame and ends the writer thread.
            if (stopped.compareAndSet(false, true)) tasks.put(Task(null))
            return false
        }
        return true
    }

    /**
     * Ends the writer thread once; repeated calls do nothing.
     */
    @Throws(InterruptedException::class)
    fun stop() {
        if (!stopped.compareAndSet(false, true)) return
        tasks.put(Task(null))
    }

    /** Writes one frame, bounded by the write timeout. */
    fun write(frame: Frame): Boolean = writeFrame(frame, writeTimeoutMillis, PhoneServerWriteCut.STUCK_PEER)

    /**
     * Writes the answer frames of [pending] once it is claimed, each frame bounded by the write timeout and by the
     * time left until [deliverByMillis]. When the remaining time is the binding limit, a timeout is reported as
     * [PhoneServerWriteCut.DELIVER_BY].
     */
    fun writeAnswer(
            pending: PhoneServerPendingRequest,
            deliverByMillis: Long,
            frames: List<Frame>
    ): Boolean {
        // A request that cannot be claimed gets nothing written and reports false.
        if (!pending.claim()) return false
        for (frame in frames) {
            // Recomputed per frame, so time spent on earlier frames shortens the wait for later
            // ones.
            val remaining = deliverByMillis - now()
            if (remaining <= 0L) {
                onWriteTimeout(PhoneServerWriteCut.DELIVER_BY)
                return false
            }
            val grace = writeTimeoutMillis
            // With a 5000 ms write timeout and 1200 ms left, the wait is 1200 ms and a timeout
            // counts as DELIVER_BY; with 8000 ms left, 5000 ms and STUCK_PEER.
            val waitCap = minOf(grace, remaining)
            val cut =
                    if (waitCap == remaining) PhoneServerWriteCut.DELIVER_BY
                    else PhoneServerWriteCut.STUCK_PEER
            // A failed frame stops the rest; frames already written stay written.
            if (!writeFrame(frame, waitCap, cut)) return false
        }
        return true
    }

    /**
     * Writes a refusal frame for [pending] once it is claimed, bounded by the write timeout.
     */
    fun writeRefusal(pending: PhoneServerPendingRequest, frame: Frame): Boolean {
        if (!pending.claim()) return false
        return writeFrame(frame, writeTimeoutMillis, PhoneServerWriteCut.STUCK_PEER)
    }

    private companion object {
        const val WRITE_THREAD_NAME = "keva-phone-server-write"
    }
}
