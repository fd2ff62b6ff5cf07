package app.storage

import java.io.File
import java.io.FileOutputStream

/**
 * File helper of the diagnostics directory; [kind] tells which user made it: 14 the startup
 * rotation, 15 the incident recorder, 16 the native event writer, which appends through
 * [appendLines].
 */
class FileSizeTracker(val kind: Int) {

    /**
     * Appends each line and a newline to [file] in UTF-8, creating it if needed, and syncs it to
     * disk before returning. Throws on any I/O failure, so the caller can count the lines as lost.
     */
    fun appendLines(file: File, lines: List<String>) {
        val text = StringBuilder()
        for (line in lines) text.append(line).append('\n')
        FileOutputStream(file, true).use { out ->
            out.write(text.toString().toByteArray(Charsets.UTF_8))
            out.flush()
            out.fd.sync()
        }
    }
}
