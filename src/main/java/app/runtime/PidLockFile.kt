/*
 * Keeps a two-line lock file that names the process holding it, and decides whether that holder
 * may be reclaimed. writeRecord saves a snapshot of a process: owner, pid, start ticks, uid and
 * escaped command line. readStatus parses the file back and rules out this process and its parent.
 * It then checks through /proc and signal 0 that the pid still runs the same program. It hands the
 * pid to claim when the check matches, or when forceClaim is set and the check was inconclusive.
 */
package app.runtime

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import java.io.ByteArrayOutputStream
import java.io.File

class PidLockFile(
    val file: File,
    val onOwnPid: (Long, String) -> Unit,
    val onStartMatch: (Long) -> Unit,
    val claim: (Long) -> Boolean,
) {
    fun deleteFile() {
        // Any exception from delete is swallowed, and the boolean result is discarded.
        runCatching { file.delete() }
    }

    fun readStatus(forceClaim: Boolean): ReclaimResult {
        val raw = runCatching { file.readLines() }.getOrNull()
        // An unreadable file or malformed record yields a result whose fourth argument is false;
        // every later return passes true there.
        val record = parseRecord(raw) ?: return ReclaimResult(null, null, true, false, OverlayWindow.GONE)
        val pid = record.pid
        val selfP = android.os.Process.myPid().toLong()
        // A record pointing at this process or at its parent is never claimed: onOwnPid gets the
        // reason and the state is forced to GONE.
        val ownPidReason = when {
            pid == selfP -> "self_pid"
            else -> {
                val ppid = runCatching { Os.getppid().toLong() }.getOrNull()?.takeIf { it > 0L }
                if (ppid != null && pid == ppid) "parent_pid" else null
            }
        }
        val state = if (ownPidReason != null) {
            onOwnPid(pid, ownPidReason)
            OverlayWindow.GONE
        } else {
            verify(pid, record)
        }
        when (state) {
            OverlayWindow.GONE -> return ReclaimResult(null, null, true, true, OverlayWindow.GONE)
            OverlayWindow.OURS -> {}
            // When identity could not be read, a pid whose /proc start time equals this process's
            // own start time is reported to onStartMatch and left alone.
            OverlayWindow.UNKNOWN -> {
                val self = DeviceHelper.selfStartTime()
                if (self > 0L && processStartMatches(pid, self)) {
                    onStartMatch(pid)
                    return ReclaimResult(null, null, true, true, state)
                }
            }
        }
        // GONE has already returned here, so only OURS reclaims unconditionally and UNKNOWN
        // reclaims only when forceClaim is true.
        val reclaim = when (state) {
            OverlayWindow.OURS -> true
            OverlayWindow.UNKNOWN -> forceClaim
            OverlayWindow.GONE -> forceClaim
        }
        if (!reclaim) return ReclaimResult(null, null, true, true, state)
        // A throwing claim counts as not killed; owner and pid are returned only on this path.
        val killed = runCatching { claim(pid) }.getOrDefault(false)
        return ReclaimResult(record.owner, pid, killed, true, state)
    }

    fun writeRecord(pid: Long, owner: String) {
        // If any piece is missing (start ticks, a non-empty command line, uid), the write is
        // skipped and the previous file stays as it was; write errors are swallowed by
        // runCatching.
        val startTicks = DeviceHelper.processStartTime(pid) ?: return
        val cmd = DeviceHelper.cmdline(pid)?.takeIf { it.isNotEmpty() } ?: return
        val uid = DeviceHelper.processUid(pid) ?: return
        runCatching {
            file.parentFile?.mkdirs()
            val sb = StringBuilder()
                .append("").append(' ').append(owner).append(' ').append(pid).append(' ').append(startTicks).append(' ').append(uid)
                .append('\n')
                .append(cmd.joinToString(" ") { encodeEscaped(it) })
                .append('\n')
            file.writeText(sb.toString())
        }
    }

    private fun parseRecord(lines: List<String>?): ProcessRecord? {
        // Needs at least two lines; the first must split on single spaces into exactly five
        // tokens, with a positive pid and numeric start ticks and uid.
        if (lines.isNullOrEmpty() || lines.size < 2) return null
        val top = lines[0].split(' ')
        if (top.size != 5 || top[0] != "") return null
        val owner = top[1]
        val pid = top[2].toLongOrNull() ?: return null
        val startTicks = top[3].toLongOrNull() ?: return null
        val uid = top[4].toIntOrNull() ?: return null
        if (pid <= 0L) return null
        // Tokens that fail to decode are dropped; the record is rejected only if no token remains.
        val cmdline = lines[1].split(' ').mapNotNull { decodeEscaped(it) }
        if (cmdline.isEmpty()) return null
        return Record(owner, pid, startTicks, ArrayList(cmdline), uid)
    }

    // Writes every UTF-8 byte as %XX so a token never holds a separator.
    private fun encodeEscaped(s: String): String {
        // For example "a b" becomes "%61%20%62", so the later split on spaces cannot cut an
        // argument.
        val sb = StringBuilder()
        for (byte in s.toByteArray(Charsets.UTF_8)) {
            val value = byte.toInt() and 0xFF
            sb.append('%').append(HEX_DIGITS[value shr 4]).append(HEX_DIGITS[value and 0x0F])
        }
        return sb.toString()
    }

    /**
     * Reverses encodeEscaped: each %XX becomes one byte, either case, and any other char is
     * written as its low byte. A '%' with fewer than two following chars or a non-hex digit gives
     * null; "%41%62" decodes to "Ab" but "%4" is rejected.
     */
    private fun decodeEscaped(s: String): String? {
        val out = ByteArrayOutputStream()
        var i = 0
        while (i < s.length) {
            val c0 = s[i]
            if (c0 != '%') { out.write(c0.code); i++; continue }
            if (i + 2 >= s.length) return null
            val hi = Character.digit(s[i + 1].code, 16)
            val lo = Character.digit(s[i + 2].code, 16)
            if (hi < 0 || lo < 0) return null
            out.write((hi shl 4) or lo)
            i += 3
        }
        return String(out.toByteArray(), Charsets.UTF_8)
    }

    private fun verify(pid: Long, rec: ProcessRecord): OverlayWindow {
        // A missing /proc entry means dead; if signal 0 throws, the /proc entry is checked again
        // instead.
        val alive = if (!File("/proc/$pid").exists()) {
            false
        } else {
            try { Os.kill(pid.toInt(), 0); true } catch (_: ErrnoException) { File("/proc/$pid").exists() }
        }
        if (!alive) return OverlayWindow.GONE
        // Only ESRCH says the process is gone; EPERM is a live process of another user.
        val deadForSure = (runCatching { Os.kill(pid.toInt(), 0) }.exceptionOrNull() as? ErrnoException)?.errno == OsConstants.ESRCH
        if (deadForSure) return OverlayWindow.GONE

        // A live pid may be a reused number, so start ticks, command line and uid must all equal
        // the record; an unreadable value gives UNKNOWN, a mismatch gives GONE.
        val start = DeviceHelper.processStartTime(pid) ?: return OverlayWindow.UNKNOWN
        if (start != rec.startTicks) return OverlayWindow.GONE

        val cmd = DeviceHelper.cmdline(pid) ?: return OverlayWindow.UNKNOWN
        if (cmd != rec.cmdline) return OverlayWindow.GONE

        val uid = DeviceHelper.processUid(pid) ?: return OverlayWindow.UNKNOWN
        if (uid != rec.uid) return OverlayWindow.GONE

        return OverlayWindow.OURS
    }

    /**
     * Returns false when the stat file cannot be read, has no ')' or has fewer than 20 fields
     * after it, since null never equals selfStart.
     */
    private fun processStartMatches(pid: Long, selfStart: Long): Boolean = runCatching {
        val stat = File("/proc/$pid/stat").readText(Charsets.UTF_8)
        val close = stat.indexOf(')')
        if (close < 0) return@runCatching null
        val tokens = stat.substring(close + 1).trim().split(Regex("\\s+"))
        // The tokens start with the state (field 3), so the start time (field 22) is the 20th.
        tokens.getOrNull(19)?.toLongOrNull()
    }.getOrNull() == selfStart

    companion object {
        /**
         * Uppercase digits indexed by nibble value; decodeEscaped accepts either case.
         */
        @JvmField
        val HEX_DIGITS = "0123456789ABCDEF".toCharArray()
    }
}

private typealias ProcessRecord = Record
