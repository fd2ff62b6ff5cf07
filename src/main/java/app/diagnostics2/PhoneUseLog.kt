package app.diagnostics2

import java.io.File
import java.io.FileOutputStream

// Phone-use controller (CTL_*) rolling log: ctl.ndjson plus one rotation (ctl.1.ndjson),
// rolled over once the live file would pass 512KB. Each line is an NDJSON object holding a
// timestamp and the escaped log line.
class PhoneUseLog(private val dir: File) {

    private val logFile = File(dir, "ctl.ndjson")
    private val rotatedFile = File(dir, "ctl.1.ndjson")

    // Roll threshold (512KB).
    private val maxBytes = 512L * 1024L

    // Synchronized so rotation and writes of concurrent appends don't interleave.
    @Synchronized
    fun append(ns: Long, line: String) {
        dir.mkdirs()
        val bytes = (toJsonLine(ns, line) + "\n").toByteArray(Charsets.UTF_8)
        // Rotation is checked before writing, so the live file stays within maxBytes unless a
        // single line is larger than that. A missing file is never rotated.
        if (logFile.exists() && logFile.length() + bytes.size > maxBytes) {
            val from = logFile
            val to = rotatedFile
            if (to.exists()) to.delete()
            // If the rename fails, the live file is deleted and its lines are lost, so this append
            // still starts a fresh file.
            if (!from.renameTo(to)) from.delete()
        }
        FileOutputStream(logFile, true).use { it.write(bytes) }
    }

    companion object {
        // The rotation set: the live file and its single rotation.
        private val fileNames = listOf("ctl.ndjson", "ctl.1.ndjson")

        private fun toJsonLine(ns: Long, line: String): String {
            val sb = StringBuilder(line.length + 8)
            for (c in line) {
                when (c) {
                    '\\' -> sb.append("\\\\")
                    '"' -> sb.append("\\\"")
                    '\n' -> sb.append("\\n")
                    '\r' -> sb.append("\\r")
                    '\t' -> sb.append("\\t")
                    '\b' -> sb.append("\\b")
                    '\u000C' -> sb.append("\\f")
                    else -> if (c.code < 0x20) sb.append("\\u").append(c.code.toString(16).padStart(4, '0'))
                        else sb.append(c)
                }
            }
            // ts is written as a bare JSON number and line as an escaped string.
            return "{\"ts\":$ns,\"line\":\"$sb\"}"
        }
    }
}
