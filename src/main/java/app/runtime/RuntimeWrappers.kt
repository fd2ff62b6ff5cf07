/*
 * Generates shell wrapper scripts that start a Python script through a given dynamic loader and
 * library folder. writeWrapper builds the script text with two marker comment lines and hands it
 * to writeIfChanged. writeIfChanged leaves an existing file alone unless it contains the first
 * marker or is a byte prefix of the new text. A file is returned, or true reported, only when
 * something on disk changed.
 */
package app.runtime

import android.util.Log
import java.io.File

object RuntimeWrappers {

    fun writeWrapper(
        wrappers: File,
        target: File,
        rootfsDir: String,
        ldSo: String,
        aarch64Dir: String,
        wrapperName: String,
        expectedMarkerA: String,
        expectedMarkerB: String,
    ): File? {
        // The wrapper runs the rootfs python3 through ldSo with -I -S -u (isolated, no site
        // import, unbuffered) and passes the script's arguments on.
        val pythonBin = rootfsDir + "/usr/local/python3.11/bin/python3"
        val content = """#!/system/bin/sh
# $expectedMarkerA
# $expectedMarkerB
exec "$ldSo" --library-path "$aarch64Dir" "$pythonBin" -I -S -u "${target.absolutePath}" "$@"
"""
        val wrapper = File(wrappers, wrapperName)
        wrappers.mkdirs()
        // Null means either that nothing changed or that the existing file was left alone.
        return if (writeIfChanged(wrapper, content, expectedMarkerA)) wrapper else null
    }

    val packWrapperNames = listOf("pip", "pip3", "pip3.11")

    // Existing files are only replaced when they carry requiredMarker or are a prefix of the new content.
    fun writeIfChanged(target: File, content: String, requiredMarker: String): Boolean {
        val newBytes = content.toByteArray(Charsets.UTF_8)
        if (target.exists()) {
            val existing = try {
                target.readBytes()
            } catch (e: Exception) {
                Log.w(
                    "RuntimeWrappers",
                    "cannot read existing wrapper ${target.absolutePath}; leaving it untouched",
                    e,
                )
                return false
            }
            val existingText = String(existing, Charsets.UTF_8)
            val ownedByApp = existingText.contains(requiredMarker)
            // Example: an existing 40-byte file equal to the first 40 bytes of the new content may
            // be replaced, and an empty file always qualifies.
            val ownedByDownloadedAsset = newBytes.size >= existing.size &&
                newBytes.copyOfRange(0, existing.size).contentEquals(existing)
            if (!ownedByApp && !ownedByDownloadedAsset) {
                return false
            }
            // Identical text needs at most the execute bit; true is reported only when that bit
            // had to be set.
            if (existingText == content) {
                if (target.canExecute()) return false
                return try {
                    target.setExecutable(true, false)
                    true
                } catch (_: Exception) {
                    false
                }
            }
        }
        // New files, and owned files whose text differs, are rewritten in full and made executable
        // for everyone; any failure reports false.
        target.parentFile?.mkdirs()
        return try {
            target.writeText(content)
            target.setExecutable(true, false)
            true
        } catch (_: Exception) {
            false
        }
    }
}
