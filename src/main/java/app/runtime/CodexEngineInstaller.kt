/*
 * Installs an unpacked engine tree into a directory and decides whether an existing tree counts as
 * installed. install returns early when isInstalled holds. Otherwise it hashes the archive with
 * SHA-256 and rejects any digest other than ROOTFS_SHA256. It then clears and recreates the
 * directory, lets the ArchiveCopier unpack into it, marks the listed files executable, and writes
 * a completion marker only after isVendorTreeValid passes. isInstalled needs both a valid tree and
 * a marker whose trimmed text equals ROOTFS_SHA256, so an interrupted install makes the next call
 * start over.
 */
package app.runtime

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest

object CodexEngineInstaller {
    /**
     * Expected lowercase hex digest of the archive; the same text is written into the marker file,
     * which ties isInstalled to this exact digest.
     */
    const val ROOTFS_SHA256 = "0c951eb34eef15745fb2d754336040e74daea3e7a067c796dd753d2baea8d7ae"

    fun install(
        installDir: File,
        archive: File,
        copier: ArchiveCopier,
    ) {
        // An already complete install is left untouched, and the archive is not opened or hashed.
        if (isInstalled(installDir)) {
            return
        }

        // Streams the archive in 64 KiB chunks so it is never held whole in memory, then renders
        // each digest byte as two lowercase hex digits; 32 bytes give a 64-character string
        // comparable to ROOTFS_SHA256.
        val actual =
            MessageDigest.getInstance("SHA-256").let { digest ->
                FileInputStream(archive).use { input ->
                    val buffer = ByteArray(65536)
                    while (true) {
                        val read = input.read(buffer)
                        // read returns -1 at end of stream, which ends the loop.
                        if (read <= 0) break
                        digest.update(buffer, 0, read)
                    }
                }
                digest.digest().joinToString("") { byte -> "%02x".format(byte) }
            }
        // The hash check runs before anything in installDir is touched, so a rejected archive
        // leaves any existing tree in place.
        if (actual != ROOTFS_SHA256) {
            throw IOException("Codex engine integrity check failed: sha256 mismatch (expected $ROOTFS_SHA256, got $actual)")
        }

        // Any tree still present here has failed isInstalled, so it is removed entirely rather
        // than unpacked over.
        if (installDir.exists() && !installDir.deleteRecursively()) {
            throw IOException("Failed to clear incomplete Codex engine at ${installDir.absolutePath}")
        }

        // mkdirs returns false when the directory already exists, so the isDirectory check keeps
        // that case from failing.
        if (!installDir.mkdirs() && !installDir.isDirectory) {
            throw IOException("Failed to create Codex engine directory")
        }
        copier.copy(archive, installDir)
        // Listed files the copier did not produce are skipped here and caught by the validation
        // below; setExecutable(true, false) grants execute to all users, not only the owner.
        executablePaths.forEach { relativePath ->
            val file = File(installDir, relativePath)
            if (file.isFile && !file.setExecutable(true, false)) {
                throw IOException("Failed to mark Codex file executable: $relativePath")
            }
        }
        // The install marker is only written once the unpacked tree passes
        // the same checks that `isInstalled` runs.
        if (!isVendorTreeValid(installDir)) {
            throw Exception(
                "Codex engine post-install verification failed: vendor tree missing, stale, or not executable",
            )
        }
        // Writing the marker is the last step; if anything before it fails, isInstalled stays
        // false and the next call redoes the whole install.
        try {
            File(installDir, ".keva-install-complete").writeText(ROOTFS_SHA256)
        } catch (error: IOException) {
            throw IOException("Failed to write Codex install marker: ${error.message}")
        }
    }

    /**
     * Checks that every expected executable exists and is executable and
     * that codex-package.json declares layout version 1 with the expected
     * version, target, variant, entrypoint and directories.
     */
    fun isVendorTreeValid(installDir: File): Boolean {
        // all stops at the first listed file that is missing or not executable.
        val executablesExist =
            executablePaths.all { relativePath ->
                val file = File(installDir, relativePath)
                file.isFile && file.canExecute()
            }
        if (!executablesExist) return false
        val metadataFile = File(installDir, "codex-package.json")
        if (!metadataFile.isFile) return false
        // An unreadable metadata file counts as an invalid tree rather than propagating the error.
        val text =
            try {
                metadataFile.readText(Charsets.UTF_8)
            } catch (_: IOException) {
                return false
            }

        // Read with a regex rather than a JSON parser; a missing or non-numeric layoutVersion
        // yields null and fails, as does any number other than 1.
        val layoutVersion = layoutVersionPattern.find(text)?.groups?.get(1)?.value?.toIntOrNull()
        if (layoutVersion != 1) return false
        // extractField takes the first occurrence of each key, so a later duplicate such as a
        // second "version" entry is ignored; every value must match exactly, including case.
        return extractField(text, "version") == "0.170.0" &&
            extractField(text, "target") == "aarch64-unknown-linux-musl" &&
            extractField(text, "variant") == "codex" &&
            extractField(text, "entrypoint") == "bin/codex" &&
            extractField(text, "resourcesDir") == "codex-resources" &&
            extractField(text, "pathDir") == "codex-path"
    }

    /**
     * Tree validation runs first, so a correct marker over a damaged tree still reports not
     * installed.
     */
    fun isInstalled(installDir: File): Boolean {
        if (!isVendorTreeValid(installDir)) return false
        val marker = File(installDir, ".keva-install-complete")
        if (!marker.isFile) return false
        val expectedMarker =
            try {
                marker.readText(Charsets.UTF_8)
            } catch (_: IOException) {
                return false
            }
        // trim lets a marker with surrounding whitespace still match; install writes the digest
        // without any.
        return expectedMarker.trim() == ROOTFS_SHA256
    }

    /**
     * Paths relative to installDir; install marks each executable, and isVendorTreeValid requires
     * each to be an executable regular file.
     */
    private val executablePaths =
        listOf(
            "bin/codex",
            "bin/codex-code-mode-host",
            "codex-path/rg",
            "codex-resources/bwrap",
            "codex-resources/voice/bin/codex-voice-host",
        )

    /**
     * Captures an optionally negative integer after "layoutVersion", with any whitespace around
     * the colon.
     */
    private val layoutVersionPattern = Regex("\"layoutVersion\"\\s*:\\s*(-?\\d+)")
    /**
     * Matches only string-valued keys from this fixed set; the captured value runs up to the next
     * double quote.
     */
    private val metadataPattern =
        Regex("\"(version|target|variant|entrypoint|resourcesDir|pathDir)\"\\s*:\\s*\"([^\"]*)\"")

    /**
     * Returns the value of the first match whose key equals field, or null when that key never
     * appears with a string value.
     */
    private fun extractField(
        text: String,
        field: String,
    ): String? = metadataPattern.findAll(text).firstOrNull { it.groupValues[1] == field }?.groupValues?.get(2)
}
