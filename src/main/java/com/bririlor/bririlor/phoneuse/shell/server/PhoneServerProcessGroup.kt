package com.bririlor.bririlor.phoneuse.shell.server

import android.system.Os
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts commands behind a process-group leader ([DEFAULT_PROCESS_GROUP_LEADER] is setsid) and tears them down,
 * signalling the child's whole process group when the child leads its own group.
 *
 * [signal] sends a signal to a pid (a negative pid addresses a process group); it defaults to android.system.Os.kill.
 */
class PhoneServerProcessGroup(
        private val processGroupLeader: List<String> = DEFAULT_PROCESS_GROUP_LEADER,
        private val signal: (pid: Int, sig: Int) -> Unit = { pid, sig -> Os.kill(pid, sig) },
        private val termGraceMillis: Long = TERM_GRACE_MILLIS,
) {
    /**
     * Runs [command] behind [processGroupLeader]. stderr is merged into stdout.
     */
    fun start (command: List<String>): Process =
            ProcessBuilder(processGroupLeader + command).redirectErrorStream(true).start()

    /** Convenience: run [command] via `sh -c`. */
    fun startShell(command: String, shellPath: String = "/system/bin/sh"): Process =
        start(listOf(shellPath, "-c", command))

    /**
     * Best-effort teardown: SIGTERM to the child's own group (only if it leads one), destroy the child,
     * wait up to [termGraceMillis] and then destroy it forcibly, SIGKILL the group, and finally wait up to
     * [KILL_WAIT_MILLIS] for the child to exit.
     */
    fun terminate(process: Process) {
        // With no pid, or a pid ≤ 0, the group signals are skipped and only the Process destroy
        // calls run.
        val pid = processId(process)?.takeIf { it > 0 }
        // A negative pid addresses the group whose id is that pid. That group is the child's only
        // when the child leads it.
        val ownGroup = pid?.takeIf { leadsOwnGroup(it) }

        // 1. TERM the child's group.
        if (ownGroup != null) runCatching { signal(-ownGroup.toInt(), SIGNAL_SIGTERM) }
        // 2. Our direct child gets the same chance.
        runCatching { process.destroy() }
        // 3. Grace period, then force.
        if (!awaitExit(process, termGraceMillis)) runCatching { process.destroyForcibly() }
        // 4. KILL whatever is left in the child's group.
        if (ownGroup != null) runCatching { signal(-ownGroup.toInt(), SIGNAL_SIGKILL) }
        runCatching { process.waitFor(KILL_WAIT_MILLIS, TimeUnit.MILLISECONDS) }
    }

    private fun awaitExit(process: Process, millis: Long): Boolean =
        try {
            process.waitFor(millis, TimeUnit.MILLISECONDS)
        } catch (e: InterruptedException) {
            // Restores the interrupt flag so the caller still sees it. Returning false then leads
            // to destroyForcibly.
            Thread.currentThread().interrupt()
            false
        }

    companion object {
        /**
         * Whether the process group id in `/proc/<pid>/stat` equals [pid]. An unreadable stat file counts as true;
         * a stat line that cannot be parsed counts as false.
         */
        fun leadsOwnGroup(pid: Long): Boolean {
            val statLine = runCatching { File("/proc/$pid/stat").readText(Charsets.UTF_8) }
                .getOrNull() ?: return true
            // comm (field 2) can contain spaces/parens: scan from the LAST ')' so a spaceish name doesn't shift the fields.
            val closeParen = statLine.lastIndexOf(')')
            if (closeParen < 0) return false
            // Example: "123 (a) b) S 1 123 ...". After the last ')', the fields are state, ppid,
            // pgrp, so index 2 gives 123.
            val pgid = statLine.substring(closeParen + 1).trim().split(Regex("\\s+"))
                .getOrNull(2)?.toLongOrNull() ?: return false
            return pgid == pid
        }

        /**
         * The child's pid from `Process.pid()` where it exists, else from the first readable field in
         * [PROCESS_ID_FIELDS]; null if none works.
         */
        fun processId(process: Process): Long? {
            // Where Process has no pid() method, getMethod throws and the private fields are tried
            // instead.
            runCatching {
                (Process::class.java.getMethod("pid").invoke(process) as? Number)?.toLong()
            }.getOrNull()?.let { return it }

            for (field in PROCESS_ID_FIELDS) {
                runCatching {
                    val f = process.javaClass.getDeclaredField(field)
                    // Each absent or inaccessible field is skipped silently and the next name is
                    // tried.
                    f.isAccessible = true
                    (f.get(process) as? Number)?.toLong()
                }.getOrNull()?.let { return it }
            }
            return null
        }

        /**
         * These are the Linux numbers for SIGTERM and SIGKILL.
         */
        const val SIGNAL_SIGTERM = 15

        /** Sends [sig] to [pid] (a process group when negative); the default signal call. */
        @JvmStatic
        fun sendSignal(pid: Int, sig: Int) = Os.kill(pid, sig)
        const val SIGNAL_SIGKILL = 9

        val DEFAULT_PROCESS_GROUP_LEADER = listOf("/system/bin/setsid")

        const val TERM_GRACE_MILLIS = 500L
        const val KILL_WAIT_MILLIS = 1_000L

        val PROCESS_ID_FIELDS = listOf("pid", "id", "mPid")
    }
}
