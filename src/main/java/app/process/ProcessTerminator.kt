package app.process

import android.system.ErrnoException
import android.system.Os
import android.os.SystemClock
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * Signals a process tree and waits for it to go: liveness by /proc and signal 0, descendants by
 * the /proc children lists.
 */
class ProcessTerminator {
    /** A missing /proc entry means gone; signal 0 probes the rest. */
    fun isAlive(pid: Long): Boolean {
        if (!File("/proc/$pid").exists()) return false
        return try {
            Os.kill(pid.toInt(), 0)
            true
        } catch (e: ErrnoException) {
            File("/proc/$pid").exists()
        }
    }

    /** Polls every 50 ms until no pid of [pids] is alive; false when [timeoutMs] passes first. */
    fun waitForExit(pids: Set<Long>, timeoutMs: Long): Boolean {
        val deadline = SystemClock.elapsedRealtime() + timeoutMs
        while (pids.any { isAlive(it) }) {
            if (SystemClock.elapsedRealtime() >= deadline) return false
            try {
                Thread.sleep(50)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                return pids.none { isAlive(it) }
            }
        }
        return true
    }

    companion object {
        /** Adds every descendant of [pid] to [out], depth first; a gone pid adds nothing. */
        @JvmStatic
        fun collectDescendants(out: MutableSet<Long>, pid: Long) {
            val text = runCatching { File("/proc/$pid/task/$pid/children").readText() }.getOrDefault("")
            for (raw in text.trim().split(Regex("\\s+"))) {
                val child = raw.toLongOrNull() ?: continue
                if (out.add(child)) collectDescendants(out, child)
            }
        }

        /**
         * Sends [signal] to the tree of [rootPid]: the tree is collected again and stored in
         * [pids], and the root itself is signalled only while its stat still has the start time
         * read in [rootStat], so a reused pid is left alone.
         */
        @JvmStatic
        fun signalAll(rootPid: Long, rootStat: String?, terminator: ProcessTerminator, pids: Ref.ObjectRef<Set<Long>>, signal: Int) {
            val targets = LinkedHashSet(pids.element ?: emptySet())
            collectDescendants(targets, rootPid)
            pids.element = targets
            val currentStat = runCatching { File("/proc/$rootPid/stat").readText() }.getOrNull()
            val sameRoot = rootStat != null && currentStat != null && startTime(currentStat) == startTime(rootStat)
            for (pid in targets) {
                if (pid == rootPid && !sameRoot) continue
                if (terminator.isAlive(pid)) runCatching { Os.kill(pid.toInt(), signal) }
            }
        }

        // Field 22 of /proc/<pid>/stat, counted after the command name's closing parenthesis.
        private fun startTime(stat: String): String? =
            stat.substring(stat.lastIndexOf(')') + 1).trim().split(Regex("\\s+")).getOrNull(19)
    }
}
