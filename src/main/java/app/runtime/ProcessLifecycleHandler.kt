/*
 * Dispatches a one-argument call by its index. Index 0 hands a map to the session's handle. Index
 * 1 logs a skipped orphan pid. Index 2 terminates a process tree and returns a Boolean from the
 * final wait. Any other index logs that a heartbeat stopped, with the error's class name.
 */
package app.runtime

import android.system.OsConstants
import app.process.ProcessTerminator
import java.io.File
import kotlin.jvm.internal.Ref

class ProcessLifecycleHandler(val owner: AgentSession, val index: Int) : (Any?) -> Any? {
    override fun invoke(input: Any?): Any? {
        when (index) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                return owner.handle(input as Map<String, Any?>)
            }
            1 -> {
                val targetPid = input as Long
                val fields = mapOf("targetPid" to targetPid)
                owner.logEvent("warn", "orphan_same_group_unknown_skipped", payload = fields)
                return Unit
            }
            2 -> {
                // Terminates the process and its descendants: SIGTERM first, then SIGKILL if they are still alive.
                val pid = input as Long
                val terminator = owner.terminator
                // The stat text is read once, before any signal is sent, and then passed to both
                // signalAll calls. It is null when the /proc entry cannot be read.
                val stat = runCatching { File("/proc/$pid/stat").readText(Charsets.UTF_8) }.getOrNull()
                // pidsRef is a mutable holder passed to signalAll, and the second wait reads
                // pidsRef.element, so it waits on whatever set the holder contains after the
                // SIGTERM step.
                val pidsRef = Ref.ObjectRef<Set<Long>>()
                val pids = linkedSetOf(pid)
                val descendants = LinkedHashSet<Long>()
                ProcessTerminator.collectDescendants(descendants, pid)
                pids.addAll(descendants)
                pidsRef.element = pids
                // The escalation runs in order: up to 300 ms for a voluntary exit, then SIGTERM
                // and up to 1500 ms, then SIGKILL. Each signal is sent only if the wait before it
                // returned false.
                if (!terminator.waitForExit(pids, 300L)) {
                    ProcessTerminator.signalAll(pid, stat, terminator, pidsRef, OsConstants.SIGTERM)
                }
                if (!terminator.waitForExit(pidsRef.element, 1500L)) {
                    ProcessTerminator.signalAll(pid, stat, terminator, pidsRef, OsConstants.SIGKILL)
                }
                // The tree is collected again after signaling, so descendants that appeared in the
                // meantime are included. The returned Boolean is waitForExit's result for this new
                // set over 2000 ms.
                val remaining = linkedSetOf(pid)
                val remainingDescendants = LinkedHashSet<Long>()
                ProcessTerminator.collectDescendants(remainingDescendants, pid)
                remaining.addAll(remainingDescendants)
                return terminator.waitForExit(remaining, 2000L)
            }
            else -> {
                val error = input as Throwable
                // Only the error's class name goes into the log, not its message.
                val fields = mapOf(
                    "reason" to "heartbeat_error",
                    "errorClass" to error.javaClass.simpleName,
                )
                owner.logEvent("warn", "process_heartbeat_stopped", payload = fields)
                return Unit
            }
        }
    }
}
