package app.runtime

import android.system.Os
import java.io.File

/**
 * What /proc tells of a process: its start time in clock ticks since boot (field 22 of stat), its
 * command line and its owner uid. Each read gives null when the process is gone or unreadable.
 */
object DeviceHelper {
    fun processStartTime(pid: Long): Long? = runCatching {
        val stat = File("/proc/$pid/stat").readText(Charsets.UTF_8)
        // The command name may hold spaces and parentheses; the fields after the last ')' start
        // with the state (field 3), so the start time (field 22) is the 20th of them.
        stat.substring(stat.lastIndexOf(')') + 1).trim().split(Regex("\\s+"))[19].toLong()
    }.getOrNull()

    /** This process's start time, or 0 when it cannot be read. */
    fun selfStartTime(): Long = processStartTime(Os.getpid().toLong()) ?: 0L

    fun cmdline(pid: Long): List<String>? = runCatching {
        File("/proc/$pid/cmdline").readBytes().toString(Charsets.UTF_8).split('\u0000').dropLastWhile { it.isEmpty() }
    }.getOrNull()

    fun processUid(pid: Long): Int? = runCatching {
        File("/proc/$pid/status").readLines().first { it.startsWith("Uid:") }
            .substringAfter(':').trim().split(Regex("\\s+"))[0].toInt()
    }.getOrNull()
}
