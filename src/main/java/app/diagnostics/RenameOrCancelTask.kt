package app.diagnostics

import android.os.SystemClock
import android.system.Os
import app.phoneuse.PhoneUseSetupStateHolder
import java.util.concurrent.ScheduledFuture

/**
 * Two deferred actions in one task type: kind 0 commits a prepared incident write by
 * renaming its temp file onto the target; kind 1 either publishes the pending phase of a
 * [PhoneUseSetupStateHolder] or clears it, provided the holder is still at the
 * generation the task was created for.
 */
internal class RenameOrCancelTask private constructor(
    val kind: Int,
    val payload: Any?,
    val deadlineMs: Long,
) : () -> Any {

    /** Commit a prepared incident write. @param deadlineMs elapsed-realtime deadline for the rename */
    constructor(writer: IncidentSnapshotWriter, prepared: PreparedIncidentJson, deadlineMs: Long) : this(0, prepared, deadlineMs)

    /** Publish or clear the holder's pending phase. @param deadlineMs the holder generation this task belongs to */
    constructor(holder: PhoneUseSetupStateHolder, deadlineMs: Long) : this(1, holder, deadlineMs)

    override fun invoke(): Any {
        if (kind == 0) {
            val prepared = payload as PreparedIncidentJson
            val handle = prepared.paths
            val temp = handle.tempFile
            var committed = false
            try {
                // The rename runs only while the thread is not interrupted and elapsed realtime is
                // before the deadline; otherwise the write stays uncommitted.
                if (!Thread.currentThread().isInterrupted &&
                    SystemClock.elapsedRealtime() < deadlineMs
                ) {
                    // rename(2) replaces an existing target in one step.
                    Os.rename(
                        temp.absolutePath,
                        handle.targetFile.absolutePath,
                    )
                    committed = true
                }
            } catch (e: Throwable) {
                // a failed rename leaves the write uncommitted
            } finally {
                // the temp file never outlives the attempt
                if (temp.exists()) {
                    // After a successful rename the temp path no longer exists, so this only
                    // removes skipped or failed writes.
                    temp.delete()
                }
            }
            return committed
        } else {
            val holder = payload as PhoneUseSetupStateHolder
            val commitDeadlineMs = deadlineMs
            val lock = holder.lock
            val phase = synchronized(lock) {
                // deadlineMs carries the generation here; a task from an older generation finds a
                // different lastFlushTime and does nothing.
                if (commitDeadlineMs != holder.lastFlushTime) {
                    return@synchronized null
                }
                holder.pendingPhase ?: return@synchronized null
            } ?: return Unit
            if (holder.clock() != true) {
                synchronized(holder.lock) {
                    if (commitDeadlineMs != holder.lastFlushTime || holder.pendingPhase != phase) {
                        return Unit
                    }
                    holder.pendingJob?.let { (it.target as ScheduledFuture<*>).cancel(false) }
                    holder.pendingJob = null
                    // Bumping the generation turns every other task created for the old one into a
                    // no-op.
                    holder.lastFlushTime++
                    holder.pendingPhase = null
                }
                return Unit
            }
            holder.publishReadings(false, phase, false)
            return Unit
        }
    }
}
