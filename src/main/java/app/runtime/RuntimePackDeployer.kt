/*
 * Deploys named runtime packs into an install folder and tracks each pack's state through marker
 * files in a runtime-state folder. installPack first asks checkPackState, which combines the done
 * marker's stored hash, the in-progress marker and a check of the pack's sentinel files. A
 * complete pack is kept. A pack with no marker may be adopted after a tar scan. Otherwise the done
 * marker is deleted, an in-progress marker is written and the caller's extractPack runs, after
 * which the sentinels are verified again. extractEntry writes one tar entry and refuses paths that
 * climb out of the destination, while other helpers parse pack hashes from JSON, count files once
 * behind a marker and check binaries by file name.
 */
package app.runtime

import android.system.Os
import android.util.Log
import app.tar.TarEntry
import app.tar.TarInputStream
import app.tar.typeflag
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.FileVisitResult
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.SimpleFileVisitor
import java.nio.file.attribute.BasicFileAttributes
import java.util.zip.GZIPInputStream
import kotlin.jvm.internal.Ref
import org.json.JSONObject

object RuntimePackDeployer {

    /**
     * Fixed order in which parsePackHashes looks up packs; a pack name missing from this list is
     * never read from the JSON.
     */
    val packNames = listOf("core", "buildtools", "office", "extras")
    /**
     * Only these packs may be adopted from files already on disk, so an incomplete extras pack
     * always goes through extraction.
     */
    val adoptablePacks = setOf("core", "buildtools", "office")

    val headerPrefix = byteArrayOf(0, 5, 22, 7)
    /**
     * ELF header start, expected at the front of every binary and shared-library sentinel.
     */
    val elfMagic = byteArrayOf(0x7F.toByte(), 'E'.code.toByte(), 'L'.code.toByte(), 'F'.code.toByte())
    /**
     * OpenType CFF signature, expected at the front of the font sentinel.
     */
    val otfMagic = byteArrayOf('O'.code.toByte(), 'T'.code.toByte(), 'T'.code.toByte(), 'O'.code.toByte())

    /**
     * Sentinel files per pack, relative to the install folder; a pack's files count as valid only
     * when each listed file passes isValidFile.
     */
    val packFiles = mapOf(
        "core" to listOf(
            "usr/local/python3.11/bin/python3.11",
            "usr/bin/git",
            "usr/share/zoneinfo/UTC",
        ),
        "buildtools" to listOf(
            "usr/bin/gcc",
            "usr/bin/make",
            "usr/bin/cmake",
        ),
        "office" to listOf(
            "usr/bin/pandoc",
            "usr/bin/pdftotext",
            "usr/bin/qpdf",
        ),
        "extras" to listOf(
            "usr/local/bin/kubectl",
            "usr/bin/nmap",
            "usr/bin/ffmpeg",
            "usr/bin/ffprobe",
            "usr/lib/aarch64-linux-gnu/libavcodec.so.58",
            "usr/lib/aarch64-linux-gnu/libavformat.so.58",
            "usr/lib/aarch64-linux-gnu/libavfilter.so.7",
            "usr/lib/aarch64-linux-gnu/libavutil.so.56",
            "usr/lib/aarch64-linux-gnu/libswscale.so.5",
            "usr/lib/aarch64-linux-gnu/libswresample.so.3",
            "usr/lib/aarch64-linux-gnu/libavdevice.so.58",
            "usr/bin/fc-match",
            "opt/keva/fonts/NotoSansSC-Regular.otf",
        ),
    )

    /**
     * Unknown pack names give an empty list, so allEntriesValid and the post-install check pass
     * for them with nothing checked.
     */
    fun getPackEntries(packName: String): List<String> = packFiles[packName] ?: emptyList()

    /**
     * Per-pack marker at stateDir/runtime-state/pack-<name>.done; readPackStatus expects it to
     * hold the pack's sha256 as text.
     */
    fun doneMarker(stateDir: File, packName: String): File =
        File(File(stateDir, "runtime-state"), "pack-$packName.done")

    /**
     * Sibling marker written before extraction; while it exists checkPackState never reports the
     * pack complete, and installPack itself does not remove it.
     */
    fun inProgressMarker(stateDir: File, pack: String): File =
        File(File(stateDir, "runtime-state"), "pack-$pack.inprogress")

    /**
     * Brings one pack to a checked state and reports how: KEPT when already complete, ADOPTED when
     * a scan matches the archive against disk, EXTRACTED after running extractPack. The boolean is
     * false only for KEPT. It throws IOException when a sentinel is still invalid after
     * extraction, and lets exceptions from extractPack or from writing the marker propagate.
     */
    fun installPack(
        installDir: File,
        stateDir: File,
        key: String,
        digest: String,
        currentVersion: String?,
        openPackStream: () -> InputStream,
        extractPack: () -> Unit,
    ): DeployResult {
        val healthy = checkPackState(installDir, stateDir, key, digest)
        if (healthy.present) {
            return DeployResult(key, DeployOutcome.KEPT, digest, false)
        }
        // Files present without a done marker: adopt them if every archive entry already matches on disk.
        if (healthy.marker == PackMarker.ABSENT && healthy.sentinelsPass &&
            key in adoptablePacks && currentVersion == "1.2.2") {
            // The adoption scan runs only for adoptable packs whose status shows an absent done
            // marker, and only when currentVersion is exactly "1.2.2".
            val adoptStart = System.nanoTime()
            var matched = false
            var checked = 0
            // Any exception while opening or reading the archive leaves matched false, so the pack
            // is extracted afresh.
            try {
                val stream = openPackStream()
                matched = stream.use { s ->
                    GZIPInputStream(s).use { gz ->
                        TarInputStream(gz).use { tis ->
                            var ok = true
                            // Every entry is read even after a mismatch, so checked counts the
                            // whole archive for the log. AppleDouble "._" entries are neither
                            // counted nor compared. An archive with no other entries leaves ok
                            // true and is adopted.
                            var entry = tis.nextEntry
                            while (entry != null) {
                                if (!entry.name.substringAfterLast('/').startsWith("._")) {
                                    checked++
                                    if (ok && !entryMatches(entry, installDir)) ok = false
                                }
                                entry = tis.nextEntry
                            }
                            ok
                        }
                    }
                }
            } catch (_: Exception) {
                // a failed scan falls through to a fresh extraction
            }
            Log.i("RuntimePackDeployer", "legacy adoption scan $key: entries=$checked ms=${(System.nanoTime() - adoptStart) / 1_000_000} matched=$matched")
            if (matched) {
                return DeployResult(key, DeployOutcome.ADOPTED, digest, true)
            }
        }
        // The done marker is removed before the in-progress one is written, so an interrupted
        // extraction is seen next time as an absent marker plus in-progress, never as complete.
        doneMarker(stateDir, key).delete()
        val inProgress = inProgressMarker(stateDir, key)
        inProgress.parentFile?.mkdirs()
        FileOutputStream(inProgress).use { out ->
            out.write("inprogress\n".toByteArray(Charsets.UTF_8))
            out.flush()
            // The in-progress marker is synced to storage before extraction starts changing files;
            // a failed sync is ignored.
            try { out.fd.sync() } catch (_: Exception) {}
        }
        extractPack()
        // Every sentinel is checked again after extraction; missing lists the relative paths that
        // failed, e.g. [usr/bin/gcc] if gcc came out empty.
        val missing = getPackEntries(key).filterNot { entry ->
            isValidFile(File(installDir, entry), entry)
        }
        if (missing.isNotEmpty()) {
            throw IOException("$key post-install verification failed: missing $missing")
        }
        return DeployResult(
            key,
            DeployOutcome.EXTRACTED,
            digest,
            true,
        )
    }

    /**
     * The done marker's trimmed text sets the state: a missing, unreadable or blank file gives
     * ABSENT, the exact expected hash gives MATCH and anything else gives MISMATCH. The comparison
     * is case-sensitive, so an upper-case copy of the same hash is MISMATCH.
     */
    fun readPackStatus(stateDir: File, packName: String, expectedSha256: String): PackMarker {
        val file = doneMarker(stateDir, packName)
        val stored = if (file.isFile) {
            try {
                file.readText(Charsets.UTF_8).trim().ifEmpty { null }
            } catch (_: IOException) {
                null
            }
        } else null

        return when {
            stored == null -> PackMarker.ABSENT
            stored == expectedSha256 -> PackMarker.MATCH
            else -> PackMarker.MISMATCH
        }
    }

    fun checkPackState(
        installDir: File,
        stateDir: File,
        packName: String,
        expectedSha256: String,
    ): PackStatus {
        // Complete needs all three at once: valid sentinels, a matching done marker and no
        // in-progress marker. A matching marker left beside an in-progress marker from a crash
        // still yields incomplete.
        val inProgress = inProgressMarker(stateDir, packName).isFile
        val doneMarker = readPackStatus(stateDir, packName, expectedSha256)
        val filesValid = allEntriesValid(installDir, packName)
        val complete = filesValid && doneMarker == PackMarker.MATCH && !inProgress
        return PackStatus(doneMarker, filesValid, inProgress, complete)
    }

    /**
     * Reads packs.<name>.sha256 for each known pack. A missing packs object yields an empty map,
     * packs without a non-empty hash are left out, and malformed JSON throws from the JSONObject
     * constructor.
     */
    fun parsePackHashes(json: String): Map<String, String> {
        val obj = JSONObject(json)
        val packsObj = obj.optJSONObject("packs") ?: return emptyMap()
        val result = mutableMapOf<String, String>()
        for (packName in packNames) {
            val packObj = packsObj.optJSONObject(packName)
            val sha = packObj?.optString("sha256") ?: ""
            if (sha.isNotEmpty()) {
                result[packName] = sha
            }
        }
        return result
    }

    // Returns true only for skipped AppleDouble ("._") entries; false otherwise.
    fun extractEntry(
        entry: TarEntry,
        destDir: File,
        tarIn: TarInputStream,
        stripPrefix: String?,
    ): Boolean {
        if (entry.name.substringAfterLast('/').startsWith("._")) return true

        // With stripPrefix "rootfs/", "rootfs/usr/bin/git" becomes "usr/bin/git". Entries outside
        // the prefix are ignored without error, and "rootfs/" itself strips to an empty name and
        // is ignored.
        val relativeName = if (stripPrefix != null) {
            if (!entry.name.startsWith(stripPrefix)) return false
            entry.name.removePrefix(stripPrefix)
        } else entry.name

        if (relativeName.isEmpty()) return false
        // The path check runs before anything is written, so an escaping name aborts the
        // extraction with nothing written for that entry.
        if (!staysInsideBase(relativeName)) {
            throw IOException("Archive entry escapes destination: ${entry.name}")
        }

        val outputFile = File(destDir, relativeName)

        if (entry.isDirectory) {
            outputFile.mkdirs()
            return false
        }

        // Typeflag '2' is a symbolic link and '1' a hard link in tar headers; every other type is
        // written as a regular file from tarIn.
        when (entry.typeflag.toChar()) {
            '2' -> {
                outputFile.parentFile?.mkdirs()
                try {
                    // Any existing file at the path is removed first, because creating a symlink
                    // fails when the path already exists.
                    outputFile.delete()
                } catch (_: Exception) {
                    if (outputFile.exists()) outputFile.delete()
                }
                Os.symlink(entry.linkName, outputFile.absolutePath)
                return false
            }
            '1' -> {
                // Hard links are made as copies of a file extracted earlier, so the target must
                // already exist in destDir by the time this entry is reached.
                val linkName = if (stripPrefix != null) entry.linkName.removePrefix(stripPrefix) else entry.linkName
                if (!staysInsideBase(linkName)) {
                    throw IOException("Hard link target escapes destination: ${entry.linkName}")
                }
                val linkTarget = File(destDir, linkName.trimStart('/'))
                if (linkTarget.exists()) {
                    outputFile.parentFile?.mkdirs()
                    linkTarget.copyTo(outputFile, overwrite = true)
                    // 0x49 is octal 0111, the execute bits; if any of them is set the copy becomes
                    // executable for everyone, otherwise execute is cleared for everyone.
                    outputFile.setExecutable(entry.mode and 0x49 != 0, false)
                } else {
                    throw IOException("Hard link target not found: ${entry.linkName}")
                }
                return false
            }
            else -> {
                outputFile.parentFile?.mkdirs()
                // Copies the data of the current entry from tarIn, so tarIn must not be advanced
                // before this call.
                FileOutputStream(outputFile).use { fos -> tarIn.copyTo(fos) }
                outputFile.setExecutable(entry.mode and 0x49 != 0, false)
            }
        }
        return false
    }

    // An archive path resolved under a base folder must not climb above it through "..".
    private fun staysInsideBase(name: String): Boolean {
        // Leading slashes are dropped before normalizing: "/etc/x" stays inside, while
        // "a/../../etc" normalizes to "../etc" and is rejected.
        val normalized = File(name.trimStart('/')).toPath().normalize()
        return !normalized.startsWith("..")
    }

    /**
     * Counts the non-symlink files under scanDir once, then writes the marker so later calls
     * return 0 without walking. Files that fail to visit are skipped. If the walk itself throws,
     * the partial count is returned and no marker is written, so the next call walks again. A
     * failure to write the marker is ignored.
     */
    fun walkAndMarkDone(scanDir: File, marker: File): Int {
        if (marker.exists() || !scanDir.isDirectory) return 0
        val count = Ref.IntRef()
        try {
            Files.walkFileTree(
                scanDir.toPath(),
                object : SimpleFileVisitor<Path>() {
                    override fun visitFile(file: Path, attrs: BasicFileAttributes): FileVisitResult {
                        if (!attrs.isSymbolicLink) {
                            count.element++
                        }
                        return FileVisitResult.CONTINUE
                    }

                    override fun visitFileFailed(file: Path, exc: IOException): FileVisitResult =
                        FileVisitResult.CONTINUE
                },
            )
        } catch (_: Exception) {
            return count.element
        }
        try {
            marker.parentFile?.mkdirs()
            marker.writeText("done\n")
        } catch (_: IOException) {}

        return count.element
    }

    // Every "/bin/" entry of the pack must exist by its file name directly in binDir.
    fun allBinariesPresent(binDir: File, packName: String): Boolean {
        for (entry in getPackEntries(packName)) {
            // Example: usr/local/python3.11/bin/python3.11 is looked up as binDir/python3.11;
            // entries without "/bin/", such as the font or the libraries, are not checked.
            if (entry.contains("/bin/") && !File(binDir, entry.substringAfterLast('/')).isFile) {
                return false
            }
        }
        return true
    }

    /**
     * Stops at the first invalid sentinel; checkPackState uses this as the file part of its
     * status.
     */
    fun allEntriesValid(installDir: File, packName: String): Boolean {
        for (entry in getPackEntries(packName)) {
            if (!isValidFile(File(installDir, entry), entry)) {
                return false
            }
        }
        return true
    }

    // Binaries and shared libraries must start with the ELF magic, fonts with "OTTO";
    // other files only need to be non-empty regular files.
    fun isValidFile(file: File, sentinel: String): Boolean {
        // Examples: usr/bin/git needs ELF, libavutil.so.56 has ".so" in its file name and needs
        // ELF, and usr/share/zoneinfo/UTC passes once it is non-empty.
        if (!Files.isRegularFile(file.toPath())) return false
        // A size that cannot be read counts as zero and fails.
        if (try { Files.size(file.toPath()) } catch (_: IOException) { 0L } <= 0) return false
        val expectedMagic = if (sentinel.endsWith(".otf")) otfMagic
        else if (sentinel.substringAfterLast('/').contains(".so") || sentinel.contains("/bin/")) elfMagic
        else return true
        val len = expectedMagic.size
        val buf = try {
            file.inputStream().use { s ->
                val b = ByteArray(len)
                var off = 0
                // Loops because one read may return fewer bytes than asked; a file shorter than
                // the magic yields null and fails.
                while (off < len) {
                    val n = s.read(b, off, len - off)
                    if (n < 0) break
                    off += n
                }
                if (off == len) b else null
            }
        } catch (_: IOException) { null } ?: return false
        return buf.contentEquals(expectedMagic)
    }

    // Checks whether the archive entry already exists on disk with the same kind, link target or size.
    fun entryMatches(entry: TarEntry, installDir: File): Boolean {
        // Compares only kind, link target or byte size and never reads contents, so a same-size
        // file with different bytes still matches. Hard links need only a regular file.
        val path = File(installDir, entry.name).toPath()
        if (entry.isDirectory) return Files.isDirectory(path)
        when (entry.typeflag.toChar()) {
            '2' -> {
                if (!Files.isSymbolicLink(path)) return false
                val target = try { Files.readSymbolicLink(path).toString() } catch (_: Exception) { null }
                if (target != entry.linkName) return false
            }
            '1' -> return Files.isRegularFile(path)
            else -> {
                if (!Files.isRegularFile(path)) return false
                val size = try { Files.size(path) } catch (_: Exception) { null }
                if (size == null || size != entry.size) return false
            }
        }
        return true
    }

}
