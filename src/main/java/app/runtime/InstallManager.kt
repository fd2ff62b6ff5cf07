/*
 * Installs and maintains a Linux userland runtime under the app's files directory. It extracts tar
 * archives (gzip or xz), checks packs against a bundled hash manifest, copies bundled executables
 * out of assets, and writes /system/bin/sh wrapper scripts into bin/ that exec rootfs programs
 * through the rootfs loader with an explicit library path. startInstall hands work to an
 * InstallRunnable on a new thread, and installPacks runs a PackTask through
 * RuntimeSupport.runGuarded, so Flutter replies reach the main thread via postToMain. Most steps
 * skip work when the target exists, is newer, or already holds a marker string, so they can be
 * re-run. Private aliases at the end map the names the steps use onto RuntimePackDeployer,
 * RuntimeWrappers and RuntimeSupport.
 */
package app.runtime

import android.content.Context
import android.system.Os
import android.util.Log
import app.galretec.dispatch.InstallRunnable
import com.bririlor.bririlor.MainActivity
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.zip.GZIPInputStream
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream
import org.tukaani.xz.XZInputStream

/**
 * Prepares the runtime under filesDir/bririlor-runtime. Rootfs programs are started by wrapper
 * scripts in bin/ that run them through the rootfs ld-linux loader with an explicit
 * --library-path.
 */
class InstallManager(context: MainActivity) {
    /**
     * Held as a plain Context; the class only uses its filesDir, assets and packageName.
     */
    val context: Context = context

    // Files that must exist in the rootfs for the install to count as complete
    val requiredPaths: List<String> = listOf(
        "usr/bin/sh",
        "lib/ld-linux-aarch64.so.1",
        "usr/lib/aarch64-linux-gnu/libc.so.6",
        "usr/lib/aarch64-linux-gnu/libstdc++.so.6"
    )

    companion object {
        // gcc sub-tools that gcc executes by absolute path
        @JvmField
        val GCC_SUB_TOOLS: List<String> = listOf("cc1", "cc1plus", "collect2")

        // gcc driver wrappers in bin/ that need a --sysroot
        @JvmField
        val GCC_DRIVERS: List<String> = listOf("gcc", "gcc-11", "g++", "g++-11", "cpp", "cpp-11")

        // Posts result.success(message) under the "install_reply" label instead of replying on the
        // calling thread; a Flutter MethodResult may be answered only once, so each result should
        // reach one of these posting helpers a single time.
        @JvmStatic
        fun postInstallReply(message: String, result: MethodResult) {
            RuntimeSupport.postToMain("install_reply", Runnable {
                result.success(message)
            })
        }

        // Same path as postInstallReply, but the reply carries null instead of a message.
        @JvmStatic
        fun postInstallStatus(result: MethodResult) {
            RuntimeSupport.postToMain("install_reply", Runnable {
                result.success(null)
            })
        }

        // Replaces link with a symlink to source's absolute path, or with an executable copy when
        // the symlink cannot be made. The delete comes first because Os.symlink fails when the
        // name is already taken.
        @JvmStatic
        fun linkOrCopy(source: File, link: File) {
            try {
                link.delete()
            } catch (_: Exception) {
                if (link.exists()) {
                    link.delete()
                }
            }
            try {
                // Os.symlink throws ErrnoException on failure, and any exception here sends
                // control to the copy, which overwrites link and sets the execute bit for all
                // users.
                Os.symlink(source.absolutePath, link.absolutePath)
            } catch (_: Exception) {
                // Fall back to a copy where a symlink cannot be created
                source.copyTo(link, true)
                link.setExecutable(true, false)
            }
        }

        // Creates parent directories, appends one newline to content and sets the execute bit for
        // everyone (ownerOnly = false). Every exception is swallowed, so callers cannot tell a
        // failed write from a successful one.
        @JvmStatic
        fun writeExecutableScript(file: File, content: String) {
            try {
                file.parentFile?.mkdirs()
                file.writeText(content + "\n")
                file.setExecutable(true, false)
            } catch (_: Exception) {}
        }

        // Creates a relative symlink parent/linkName -> target only when the name does not resolve
        // and the target resolves from parent. Example: parent rootfs/bin, name "sh", target
        // "../usr/bin/sh" checks rootfs/usr/bin/sh before linking. Errors from Os.symlink
        // propagate to the caller.
        @JvmStatic
        fun createSymlinkIfMissing(parent: File, linkName: String, target: String) {
            val link = File(parent, linkName)
            // File.exists follows symlinks, so a dangling link reports false and reaches the
            // delete below.
            if (link.exists()) return
            val realPath = File(parent, target)
            if (!realPath.exists()) return
            parent.mkdirs()
            // A link left at this name that does not resolve is removed so it can be replaced.
            link.delete()
            // The target is stored as given, so it is resolved from the link's own directory
            // rather than from any absolute path.
            Os.symlink(target, link.absolutePath)
        }

        // Streams a gzip tar and passes every entry, with prefix, to extractEntry; the result
        // counts the entries for which extractEntry returned true. The install steps call it with
        // "package/".
        @JvmStatic
        fun extractMatchingEntries(tgzFile: File, destDir: File, prefix: String?): Int {
            var count = 0
            // The nested use blocks close the tar, gzip and file streams on exit, including when
            // an entry throws.
            GZIPInputStream(FileInputStream(tgzFile)).use { gz ->
                TarArchiveInputStream(gz).use { t ->
                    var e = t.nextEntry
                    while (e != null) {
                        if (ArchiveExtractor.extractEntry(e, destDir, t, prefix)) count++
                        e = t.nextEntry
                    }
                }
            }
            return count
        }

        // Reads the file as an xz-compressed tar and extracts every entry with no prefix;
        // extractEntry's return value is ignored here.
        @JvmStatic
        fun extractArchive(tgzFile: File, destDir: File) {
            XZInputStream(FileInputStream(tgzFile)).use { fis ->
                TarArchiveInputStream(fis).use { t ->
                    var e = t.nextEntry
                    while (e != null) {
                        ArchiveExtractor.extractEntry(e, destDir, t, null)
                        e = t.nextEntry
                    }
                }
            }
        }
    }

    fun startInstall(result: MethodResult, assetNames: List<String>) {
        // Joins the file names, e.g. ["runtime/packs/core.tgz", "runtime/packs/dev.tgz"] gives
        // "core.tgz+dev.tgz".
        val assetKey = assetNames.joinToString("+") { it.substringAfterLast("/") }
        // Runs on a new thread so the caller returns at once; the reply arrives later on result.
        Thread(InstallRunnable(this, result, assetKey, assetNames)).start()
    }

    /**
     * Deploys the tool packs named by [assetNames] (asset paths; a pack's name is its file name up to
     * the first dot, e.g. runtime/packs/core.tgz is "core") and replies on [result]. A failure
     * replies "Failed to install pack <assetKey>: ...".
     */
    fun installPacks(result: MethodResult, assetKey: String, assetNames: List<*>) {
        // A non-String element throws ClassCastException here, before runGuarded is reached, so
        // that failure goes to the caller rather than to the callback.
        val specs = assetNames.map { name ->
            val path = name as String
            // Example: "runtime/packs/core.tar.xz" becomes the name "core" and keeps the full
            // path.
            PackSpec(path.substringAfterLast('/').substringBefore('.'), path)
        }
        // The PackTask starts at index 0 of specs.
        RuntimeSupport.runGuarded("install_packs", ResultCallback(1, result, assetKey), PackTask(this, specs, result, assetKey, 0))
    }

    /**
     * Wrappers hard-code /data/data/<package>/files/bririlor-runtime/rootfs, so renaming any
     * directory here also means changing every one of those strings.
     */
    fun getRuntimeDir(): File = File(context.filesDir, "bririlor-runtime")
    /**
     * Each call builds a new File from context.filesDir; nothing is cached and no directory is
     * created here.
     */
    fun getBinDir(): File = File(getRuntimeDir(), "bin")
    fun getTmpDir(): File = File(getRuntimeDir(), "tmp")
    fun getRootfsDir(): File = File(getRuntimeDir(), "rootfs")

    // The same directories as properties, as the install steps read them.
    val runtimeDir: File @JvmName("runtimeDirectory") get() = getRuntimeDir()
    val tmpDir: File @JvmName("tmpDirectory") get() = getTmpDir()
    val rootfsDir: File @JvmName("rootfsDirectory") get() = getRootfsDir()

    // The install steps' names for the gcc driver wrappers and for every other wrapper.
    fun writeCompilerDriverWrappers() = ensureGccDriverWrappers()
    fun writeAllWrappers() = writeWrappers()

    /**
     * Returns null when the asset is missing, cannot be read or parsed, or parses to an empty map,
     * so callers treat a missing manifest and an empty one alike.
     */
    fun readManifest(): Map<String, String>? {
        return try {
            val json = context.assets.open("runtime/manifest.json").use {
                it.bufferedReader().use { r -> r.readText() }
            }
            val parsed = ArchiveExtractor.parseManifest(json)
            if (parsed.isNotEmpty()) parsed else null
        } catch (e: Exception) {
            Log.w("InstallManager", "manifest.json unavailable: ${e.message}")
            null
        }
    }

    /**
     * With a manifest hash for assetName, the pack state is checked against that hash, with
     * filesDir as the state directory, and its present flag is returned. With no manifest, or no
     * entry for the name, it falls back to checking the extracted entries under the rootfs.
     */
    fun isAssetInstalled(assetName: String, manifest: Map<String, String>?): Boolean {
        if (manifest != null) {
            val sha256 = manifest[assetName]
            if (sha256 != null) {
                return ArchiveExtractor.checkAsset(getRootfsDir(), context.filesDir, assetName, sha256).complete
            }
        }
        return ArchiveExtractor.hasExtractedAsset(getRootfsDir(), assetName)
    }

    fun hasAllRequiredPaths(): Boolean {
        // True only when every listed path exists; since exists follows symlinks, a dangling
        // library link counts as missing.
        return requiredPaths.all { File(getRootfsDir(), it).exists() }
    }

    /**
     * Writes a loader wrapper in bin/git-core for each executable in rootfs usr/lib/git-core.
     * Returns quietly when that directory is absent, and skips a file whose wrapper is at least as
     * new as it, so a re-run rewrites only updated programs.
     */
    fun writeGitCoreWrappers() {
        val gitCoreSrc = File(getRootfsDir(), "usr/lib/git-core")
        if (!gitCoreSrc.isDirectory) return
        val gitCoreDst = File(getBinDir(), "git-core")
        gitCoreDst.mkdirs()
        val pkg = context.packageName
        // Scripts embed this fixed path; it names the same tree as getRootfsDir() only while
        // filesDir resolves to /data/data/<package>/files.
        val rootfsHost = "/data/data/$pkg/files/bririlor-runtime/rootfs"
        val ldLinux = "$rootfsHost/lib/ld-linux-aarch64.so.1"
        val libPath = "$rootfsHost/lib/aarch64-linux-gnu:$rootfsHost/usr/lib/aarch64-linux-gnu:$rootfsHost/usr/lib"
        // One buffer is reused for every file.
        val buf = ByteArray(4)
        for (src in gitCoreSrc.listFiles() ?: emptyArray<File>()) {
            if (!src.isFile || !src.canRead() || src.length() < 4) continue
            // Reads four bytes and tests the first two; a file that cannot be opened or read
            // counts as a non-match and is skipped.
            val isElf = try {
                java.io.RandomAccessFile(src, "r").use { raf ->
                    raf.read(buf, 0, 4) == 4 &&
                        buf[0] == 0x7F.toByte() &&
                        buf[1] == 0x45.toByte()
                }
            } catch (_: Exception) { false }
            if (!isElf) continue
            val dst = File(gitCoreDst, src.name)
            if (dst.exists() && dst.lastModified() >= src.lastModified()) continue
            // Swaps the local rootfs prefix for the fixed host path. For example,
            // <rootfs>/usr/lib/git-core/git-http-fetch becomes
            // /data/data/<pkg>/files/bririlor-runtime/rootfs/usr/lib/git-core/git-http-fetch.
            val hostPath = "$rootfsHost${src.absolutePath.removePrefix(getRootfsDir().absolutePath)}"
            // trimMargin strips each line up to its '|', and ${'$'}@ yields a literal $@ so the
            // shell forwards all arguments.
            val script = """
                |#!/system/bin/sh
                |exec "$ldLinux" --library-path "$libPath" "$hostPath" "${'$'}@"
                |""".trimMargin()
            writeExecutableScript(dst, script)
        }
    }

    fun setUpRootfsLinks() {
        // Each link is added only when missing and its target resolves, so repeated calls change
        // nothing once the rootfs is complete.
        createSymlinkIfMissing(
            File(getRootfsDir(), "usr/lib/aarch64-linux-gnu"),
            "libdl.so", "libdl.so.2"
        )
        createSymlinkIfMissing(
            File(getRootfsDir(), "usr/lib/aarch64-linux-gnu"),
            "libpthread.so", "libpthread.so.0"
        )

        // The directory is created first because the target check resolves "../../" through it,
        // and that fails when the directory does not exist.
        val libLink = File(getRootfsDir(), "lib/aarch64-linux-gnu").apply { mkdirs() }
        createSymlinkIfMissing(libLink, "libc.so.6", "../../usr/lib/aarch64-linux-gnu/libc.so.6")

        // Runs before the wget wrapper is written, since that wrapper passes this bundle path to
        // wget.
        ensureCaCertificates()
        val pkg = context.packageName
        val rootfs = "/data/data/$pkg/files/bririlor-runtime/rootfs"
        val ldLinux = "$rootfs/lib/ld-linux-aarch64.so.1"
        val libPath = "$rootfs/lib/aarch64-linux-gnu:$rootfs/usr/lib/aarch64-linux-gnu:$rootfs/usr/lib"
        // Point wget at the rootfs CA bundle.
        writeWgetWrapper(rootfs, ldLinux, libPath)

        // The rootfs's own bin/, not the runtime bin/ directory holding the wrappers.
        val binDir2 = File(getRootfsDir(), "bin")
        createSymlinkIfMissing(binDir2, "sh", "../usr/bin/sh")
        createSymlinkIfMissing(binDir2, "bash", "../usr/bin/bash")
        createSymlinkIfMissing(binDir2, "dash", "../usr/bin/dash")

        createSymlinkIfMissing(File(getRootfsDir(), "usr/bin"), "nc", "nc.openbsd")
        // bin/nc is written only when bin/nc.openbsd already exists and bin/nc does not; it execs
        // nc.openbsd by absolute path without the loader.
        val ncSrc = File(getBinDir(), "nc.openbsd")
        val ncPath = File(getBinDir(), "nc")
        if (ncSrc.exists() && !ncPath.exists()) {
            writeExecutableScript(ncPath, "#!/system/bin/sh\nexec \"${ncSrc.absolutePath}\" \"\$@\"\n")
        }

        val gitconfigPath = File(getRootfsDir(), "root/.gitconfig")
        val gitconfigMarker = "# bririlor-managed gitconfig v1"
        // The file is rewritten unless it contains the marker line, so user edits survive as long
        // as the marker stays, and changing the marker text forces a rewrite. A read failure in
        // this check is outside the try and propagates.
        if (!gitconfigPath.exists() ||
            !gitconfigPath.readText().contains(gitconfigMarker)) {
            gitconfigPath.parentFile?.mkdirs()
            try {
                // Forces HTTP/1.1, rewrites https URLs for one host to SSH form, and sets a
                // default identity and branch name; write errors are swallowed.
                gitconfigPath.writeText(
                    gitconfigMarker + "\n" +
                    "[http]\n" +
                    "\tversion = HTTP/1.1\n" +
                    "[url \"git@github.com:\"]\n" +
                    "\tinsteadOf = https://github.com/\n" +
                    "[user]\n" +
                    "\tname = runtime-agent\n" +
                    "\temail = runtime-agent@users.noreply.example\n" +
                    "[init]\n" +
                    "\tdefaultBranch = main\n"
                )
            } catch (_: Exception) {}
        }
    }

    fun ensureCaCertificates() {
        // Concatenates every .crt file under usr/share/ca-certificates/mozilla into one bundle, in
        // the order FileOrder() gives. An existing bundle over 10000 bytes is kept; one of 10000
        // bytes or less is rebuilt.
        val crtFile = File(getRootfsDir(), "etc/ssl/certs/ca-certificates.crt")
        if (crtFile.exists() && crtFile.length() > 10000) return
        val certsDir = File(getRootfsDir(), "usr/share/ca-certificates/mozilla")
        if (!certsDir.isDirectory) return
        crtFile.parentFile?.mkdirs()
        // Any failure is swallowed, and a write cut short leaves a partial bundle that the size
        // check rebuilds on a later call only while it stays at 10000 bytes or less.
        try {
            java.io.BufferedWriter(
                java.io.OutputStreamWriter(
                    java.io.FileOutputStream(crtFile),
                    Charsets.UTF_8
                ),
                8192
            ).use { writer ->
                (certsDir.listFiles() ?: arrayOf<File>()).sortedWith(FileOrder()).forEach { crt ->
                    if (crt.name.endsWith(".crt")) {
                        writer.write(crt.readText(Charsets.UTF_8))
                        // The newline keeps certificates apart when a file lacks a trailing
                        // newline.
                        writer.newLine()
                    }
                }
            }
        } catch (_: Exception) {}
    }

    /**
     * Writes bin/wget to run rootfs wget through the loader with --ca-certificate pointing at the
     * bundle. Nothing happens when rootfs wget is missing or the existing wrapper already mentions
     * --ca-certificate; an unreadable wrapper falls through and is rewritten.
     */
    fun writeWgetWrapper(rootfs: String, ldLinux: String, libPath: String) {
        val wget = File(getRootfsDir(), "usr/bin/wget")
        if (!wget.exists()) return
        val wrapperPath = File(getBinDir(), "wget")
        try {
            if (wrapperPath.exists() && wrapperPath.readText().contains("--ca-certificate")) return
        } catch (_: Exception) {}
        val caCerts = "$rootfs/etc/ssl/certs/ca-certificates.crt"
        val script = """
            |#!/system/bin/sh
            |exec "$ldLinux" --library-path "$libPath" "$rootfs/usr/bin/wget" --ca-certificate="$caCerts" "${'$'}@"
            |""".trimMargin()
        writeExecutableScript(wrapperPath, script)
    }

    /**
     * Copies the backup directory from filesDir into the rootfs home directory, overwriting, then
     * deletes the backup. If the copy throws, the delete is not reached and the backup stays for a
     * later attempt.
     */
    fun restoreClaudeCredentials() {
        val backup = File(context.filesDir, "bririlor_claude_credentials_backup")
        if (!backup.isDirectory) return
        val targetClaude = File(getRootfsDir(), "root/.claude")
        try {
            targetClaude.mkdirs()
            backup.copyRecursively(targetClaude, overwrite = true)
            backup.deleteRecursively()
        } catch (e: Exception) {
            Log.w("InstallManager", "restoreClaudeCredentials failed: ${e.message}")
        }
    }

    /**
     * Mirrors the rootfs directory into the backup. When the source is absent any old backup is
     * removed, so a later restore cannot bring back stale files.
     */
    fun backupClaudeCredentials() {
        val rootfsClaude = File(getRootfsDir(), "root/.claude")
        val backup = File(context.filesDir, "bririlor_claude_credentials_backup")
        if (!rootfsClaude.isDirectory) {
            backup.deleteRecursively()
            return
        }
        try {
            // Deleting first keeps files removed from the source out of the new backup.
            backup.deleteRecursively()
            rootfsClaude.copyRecursively(backup, overwrite = true)
        } catch (e: Exception) {
            Log.w("InstallManager", "backupClaudeCredentials failed: ${e.message}")
        }
    }

    fun readRuntimeVersion(): String? {
        val file = File(getRuntimeDir(), "RUNTIME_VERSION")
        if (!file.exists()) return null
        return try {
            // Null when the file is missing, unreadable, or only whitespace.
            file.readText().trim().ifEmpty { null }
        } catch (_: Exception) {
            null
        }
    }

    // ─── Claude Code Install ─────────────────────────────────────────────────────
    fun installClaudeCode() {
        // The whole target tree is deleted before rebuilding, so a failure midway leaves no
        // completion marker and isClaudeCodeInstalled reports false.
        val target = File(getRuntimeDir(), "node/lib/node_modules/@anthropic-ai/claude-code")
        val nativePkg = File(target, "node_modules/@anthropic-ai/claude-code-linux-arm64")
        // Clear old version
        target.deleteRecursively()
        nativePkg.mkdirs()
        getTmpDir().mkdirs()

        // Main package
        val main = File(getTmpDir(), "claude-code.tgz")
        // Staged in tmp and deleted afterwards; if extraction throws, the delete is skipped and
        // the staged file remains.
        copyAsset(main, "runtime/claude-code-2.1.321.tgz")
        extractMatchingEntries(main, target, "package/")
        main.delete()

        // linux-arm64 native package
        val nat = File(getTmpDir(), "claude-code-linux-arm64.tgz")
        copyAsset(nat, "runtime/claude-code-linux-arm64-2.1.321.tgz")
        extractMatchingEntries(nat, nativePkg, "package/")
        nat.delete()

        // The native binary is copied, not linked, into bin/claude.exe; a missing binary or size
        // mismatch throws so the caller sees the install as failed.
        val src = File(nativePkg, "claude")
        val exe = File(target, "bin/claude.exe")
        if (src.exists()) {
            exe.parentFile?.mkdirs()
            src.copyTo(exe, true)
            exe.setExecutable(true, false)
        } else {
            throw Exception("Native Claude binary missing after extraction")
        }
        // Compares byte lengths only.
        if (exe.length() != src.length()) {
            throw Exception("Claude Code binary size verification failed")
        }
        // Completion marker includes tarball identities to detect stale installs.
        File(target, ".keva-install-complete").writeText(
            "2.1.321|runtime/claude-code-2.1.321.tgz|runtime/claude-code-linux-arm64-2.1.321.tgz"
        )
    }

    // Links the Claude binary into node/bin and bin/.
    fun linkClaudeBinary(binary: File) {
        // Returns quietly when binary is missing; each link falls back to a copy through
        // linkOrCopy.
        if (!binary.exists()) return
        val nodeBinClaude = File(getRuntimeDir(), "node/bin/claude")
        nodeBinClaude.parentFile?.mkdirs()
        linkOrCopy(binary, nodeBinClaude)
        getBinDir().mkdirs()
        linkOrCopy(binary, File(getBinDir(), "claude"))
    }

    fun isClaudeCodeInstalled(): Boolean {
        val target = File(getRuntimeDir(), "node/lib/node_modules/@anthropic-ai/claude-code")
        return try {
            val exe = File(target, "bin/claude.exe")
            val marker = File(target, ".keva-install-complete")
            // Installed only when the executable exists, exceeds 1,000,000 bytes, and the marker
            // text equals exactly what installClaudeCode writes; a marker naming other tarballs
            // counts as stale, and any exception counts as not installed.
            exe.exists() && exe.length() > 1000000 && marker.exists() &&
                marker.readText(Charsets.UTF_8).trim() ==
                "2.1.321|runtime/claude-code-2.1.321.tgz|runtime/claude-code-linux-arm64-2.1.321.tgz"
        } catch (_: Exception) {
            false
        }
    }

    fun copyAsset(dst: File, src: String) {
        // Overwrites dst with a 64 KiB buffer; dst's parent must exist, which is why
        // installClaudeCode creates tmp first, and exceptions propagate.
        context.assets.open(src).use { i -> FileOutputStream(dst).use { o -> i.copyTo(o, 65536) } }
    }

    // Deploy bundled scripts and binaries from assets
    fun deployAssets() {
        // Remove stale bin/claude_usage.cjs
        try {
            File(getBinDir(), "claude_usage.cjs").delete()
        } catch (_: Exception) {}
        // Each copy has its own try, so a missing asset skips only that file; FileOutputStream
        // truncates the destination first, so a failure mid-copy can leave a partial file.
        try {
            val libDir = File(getRuntimeDir(), "lib").apply { mkdirs() }
            val dst = File(libDir, "libdnsfix.so")
            context.assets.open("libdnsfix.so").use { i ->
                FileOutputStream(dst).use { o -> i.copyTo(o, 8192) }
            }
            dst.setExecutable(true, false)
        } catch (_: Exception) {}
        // Deploy seccomp supervisor binary to tmp/
        try {
            // Every block creates its directory itself, since any earlier block may have failed
            // before doing so.
            getTmpDir().mkdirs()
            val dst = File(getTmpDir(), "ptrace_seccomp_supervisor")
            context.assets.open("ptrace_seccomp_supervisor").use { i ->
                FileOutputStream(dst).use { o -> i.copyTo(o, 8192) }
            }
            dst.setExecutable(true, false)
        } catch (_: Exception) {}
        // Deploy danger gate to tmp/
        try {
            getTmpDir().mkdirs()
            val dst = File(getTmpDir(), "danger-gate.sh")
            context.assets.open("danger-gate.sh").use { i ->
                FileOutputStream(dst).use { o -> i.copyTo(o, 8192) }
            }
            dst.setExecutable(true, false)
        } catch (_: Exception) {}
        // Deploy web_search binary
        try {
            getBinDir().mkdirs()
            val dst = File(getBinDir(), "web_search")
            context.assets.open("web_search").use { i ->
                FileOutputStream(dst).use { o -> i.copyTo(o, 8192) }
            }
            dst.setExecutable(true, false)
        } catch (_: Exception) {}
        // Deploy maps binary
        try {
            getBinDir().mkdirs()
            val dst = File(getBinDir(), "maps")
            context.assets.open("maps").use { i ->
                FileOutputStream(dst).use { o -> i.copyTo(o, 8192) }
            }
            dst.setExecutable(true, false)
        } catch (_: Exception) {}
        // Deploy ssh-addkey binary
        try {
            getBinDir().mkdirs()
            val dst = File(getBinDir(), "ssh-addkey")
            context.assets.open("ssh-addkey").use { i ->
                FileOutputStream(dst).use { o -> i.copyTo(o, 8192) }
            }
            dst.setExecutable(true, false)
        } catch (_: Exception) {}
        try {
            // Unlike the copies above, failures of the two client deploys are logged at error
            // level with the exception.
            deployKevaMedia()
        } catch (e: Exception) {
            Log.e(
                "InstallManager",
                "deployKevaMedia failed: the keva-media client may be missing or stale",
                e
            )
        }
        try {
            deployKevaPhone()
        } catch (e: Exception) {
            Log.e(
                "InstallManager",
                "deployKevaPhone failed: the keva-phone client may be missing or stale",
                e
            )
        }
    }

    /**
     * Reads the whole asset into memory and hands it to deployExecutable, which decides whether to
     * write; a log line is emitted only when the result's flag, read through changed, is set.
     */
    private fun deployKevaMedia() {
        val dst = File(getRuntimeDir(), "libexec/keva-media").apply {
            parentFile?.mkdirs()
        }
        val payload = context.assets.open("keva-media").use { it.readBytes() }
        val deploy = RuntimeSupport.deployIfChanged(payload, dst, "keva-media")
        if (deploy.changed) {
            Log.i("InstallManager", "keva-media client deployed sha256=${deploy.sha256}")
        }
    }

    /**
     * Same pattern as deployKevaMedia for the phone client.
     */
    private fun deployKevaPhone() {
        val dst = File(getRuntimeDir(), "libexec/keva-phone").apply {
            parentFile?.mkdirs()
        }
        val payload = context.assets.open("keva-phone").use { it.readBytes() }
        val deploy = RuntimeSupport.deployIfChanged(payload, dst, "keva-phone")
        if (deploy.changed) {
            Log.i("InstallManager", "keva-phone client deployed sha256=${deploy.sha256}")
        }
    }

    /**
     * Regenerates the bin/ wrappers in order: node and npm, bash, vim, 7z, ssh-copy-id, the CA
     * bundle and wget, the pip scripts, then the two libexec clients. Most are rewritten on every
     * call; wget and the pip scripts are written only when their checks call for it.
     */
    fun writeWrappers() {
        getBinDir().mkdirs()
        ensureNodeWrappers()

        val pkg = context.packageName
        val rootfs = "/data/data/$pkg/files/bririlor-runtime/rootfs"
        val ldLinux = "$rootfs/lib/ld-linux-aarch64.so.1"
        val libPath =
            "$rootfs/lib/aarch64-linux-gnu:$rootfs/usr/lib/aarch64-linux-gnu:$rootfs/usr/lib"

        // bash — preload libdnsfix.so if present
        val bashSrc = File(getRootfsDir(), "bin/bash")
        // Unlike the other wrappers here, bash is run by its local absolute path from
        // getRootfsDir(), not the fixed host string.
        if (bashSrc.isFile) {
            val bash = File(getBinDir(), "bash")
            val libDnsfix = File(getRuntimeDir(), "lib/libdnsfix.so")
            // The file test runs each time the wrapper starts, so removing libdnsfix.so later
            // drops the preload without rewriting the script.
            val preloadLine =
                "[ -f \"${libDnsfix.absolutePath}\" ] && export LD_PRELOAD=\"${libDnsfix.absolutePath}\""
            writeExecutableScript(
                bash,
                """
                    #!/system/bin/sh
                    # Auto-generated rootfs bash wrapper for Android.
                    $preloadLine
                    exec "$ldLinux" --library-path "$libPath" "${bashSrc.absolutePath}" "${'$'}@"
                """.trimIndent() + "\n"
            )
        }

        val vimSrc = File(getRootfsDir(), "usr/bin/vim")
        val vimTarget = File(getBinDir(), "vim.basic")
        // bin/vim is written only when rootfs has no usr/bin/vim but bin/vim.basic exists, and it
        // execs vim.basic directly.
        if (!vimSrc.exists() && vimTarget.exists()) {
            writeExecutableScript(
                File(getBinDir(), "vim"),
                """
                    |#!/system/bin/sh
                    |exec "${vimTarget.absolutePath}" "${'$'}@"
                    |""".trimMargin()
            )
        }

        val p7zip7zSrc = File(getRootfsDir(), "usr/lib/p7zip/7z")
        if (p7zip7zSrc.exists()) {
            writeExecutableScript(
                File(getBinDir(), "7z"),
                """
                    |#!/system/bin/sh
                    |exec "$ldLinux" --library-path "$libPath" "$rootfs/usr/lib/p7zip/7z" "${'$'}@"
                    |""".trimMargin()
            )
        }

        val sshCopyScript = File(getRootfsDir(), "usr/bin/ssh-copy-id")
        // A shell script, so it runs under /system/bin/sh rather than the loader.
        if (sshCopyScript.isFile) {
            writeExecutableScript(
                File(getBinDir(), "ssh-copy-id"),
                """
                    |#!/system/bin/sh
                    |exec /system/bin/sh "$rootfs/usr/bin/ssh-copy-id" "${'$'}@"
                    |""".trimMargin()
            )
        }

        ensureCaCertificates()
        writeWgetWrapper(rootfs, ldLinux, libPath)

        // pip wrappers run the bundled CPython with -m pip through the rootfs loader
        val pythonBin = File(getRootfsDir(), "usr/local/python3.11/bin")
        val python3 = "$rootfs/usr/local/python3.11/bin/python3"
        val binDir = getBinDir()
        binDir.mkdirs()
        val written = ArrayList<String>()
        // A pip wrapper is written only when the matching console script exists in the Python bin
        // directory; writeIfChanged receives the same marker line the content carries.
        for (name in ScriptDeployer.pipNames) {
            if (File(pythonBin, name).isFile && ScriptDeployer.writeScriptIfChanged(
                    File(binDir, name),
                    "#!/system/bin/sh\n# Auto-generated by InstallManager.ensurePipWrappers()\n# Runs the standalone CPython console script through the rootfs ld-linux loader.\n" +
                        "exec \"$ldLinux\" --library-path \"$libPath\" \"$python3\" -m pip \"\$@\"" + "\n",
                    "Auto-generated by InstallManager.ensurePipWrappers()"
                )
            ) {
                written.add(name)
            }
        }

        // These wrappers appear only once deployAssets has placed the client under libexec, so it
        // has to run before this method for them to be written.
        if (File(getRuntimeDir(), "libexec/keva-media").isFile) {
            ScriptDeployer.writeWrapper(
                getBinDir(),
                File(getRuntimeDir(), "libexec/keva-media"),
                rootfs,
                ldLinux,
                libPath,
                "keva-media",
                "Auto-generated by InstallManager.deployKevaMedia()",
                "Media client: bundled CPython through the rootfs loader."
            )
        }

        if (File(getRuntimeDir(), "libexec/keva-phone").isFile) {
            ScriptDeployer.writeWrapper(
                getBinDir(),
                File(getRuntimeDir(), "libexec/keva-phone"),
                rootfs,
                ldLinux,
                libPath,
                "keva-phone",
                "Auto-generated by InstallManager.deployKevaPhone()",
                "Phone-use client: bundled CPython through the rootfs loader."
            )
        }
    }

    // Writes node and npm wrappers that run through the rootfs loader.
    fun ensureNodeWrappers() {
        val nodeWrapper = File(getRuntimeDir(), "node/bin/node")
        // Returns before writing anything when node/bin/node is absent, so npm also gets no
        // wrapper then.
        if (!nodeWrapper.exists()) return

        val pkg = context.packageName
        val rootfs = "/data/data/$pkg/files/bririlor-runtime/rootfs"
        val ldLinux = "$rootfs/lib/ld-linux-aarch64.so.1"
        val libPath =
            "$rootfs/lib/aarch64-linux-gnu:$rootfs/usr/lib/aarch64-linux-gnu:$rootfs/usr/lib"
        writeExecutableScript(
            File(getBinDir(), "node"),
            """
                |#!/system/bin/sh
                |exec "$ldLinux" --library-path "$libPath" "${nodeWrapper.absolutePath}" "${'$'}@"
                |""".trimMargin()
        )

        val npmRealJs = File(getRuntimeDir(), "node/lib/node_modules/npm/bin/npm-cli.js")
        // npm runs through bin/node, so it inherits the loader and library path from that wrapper.
        if (npmRealJs.exists()) {
            val npmWrapper = File(getBinDir(), "npm")
            writeExecutableScript(
                npmWrapper,
                """
                    |#!/system/bin/sh
                    |exec "${File(getBinDir(), "node").absolutePath}" "${npmRealJs.absolutePath}" "${'$'}@"
                    |""".trimMargin()
            )
        }
    }

    // Adds --sysroot to existing gcc driver wrappers in bin/.
    fun ensureGccDriverWrappers() {
        val pkg = context.packageName
        val rootfs = "/data/data/$pkg/files/bririlor-runtime/rootfs"
        val ldLinux = "$rootfs/lib/ld-linux-aarch64.so.1"
        val libPath =
            "$rootfs/lib/aarch64-linux-gnu:$rootfs/usr/lib/aarch64-linux-gnu:$rootfs/usr/lib"
        // Only wrappers that already exist and lack "--sysroot" are rewritten; an unreadable one
        // is rewritten too. Example: bin/g++ becomes an exec of rootfs/usr/bin/g++ with --sysroot
        // set to the rootfs path.
        for (driver in GCC_DRIVERS) {
            val wrapper = File(getBinDir(), driver)
            if (!wrapper.exists()) continue
            try {
                if (wrapper.readText(Charsets.UTF_8).contains("--sysroot")) continue
            } catch (_: Exception) {}
            val driverHost = "$rootfs/usr/bin/$driver"
            writeExecutableScript(
                wrapper,
                """
                    |#!/system/bin/sh
                    |exec "$ldLinux" --library-path "$libPath" "$driverHost" --sysroot "$rootfs" "${'$'}@"
                    |""".trimMargin()
            )
        }
    }

    /**
     * For each version directory under usr/lib/gcc/aarch64-linux-gnu, every sub-tool still in ELF
     * form is renamed to <tool>.real and replaced by a loader wrapper at the original name. Once
     * wrapped, the file no longer passes the header test, so later calls skip it.
     */
    fun ensureGccSubToolWrappers() {
        val gccBase = File(getRootfsDir(), "usr/lib/gcc/aarch64-linux-gnu")
        if (!gccBase.isDirectory) return
        val pkg = context.packageName
        val rootfs = "/data/data/$pkg/files/bririlor-runtime/rootfs"
        val ldLinux = "$rootfs/lib/ld-linux-aarch64.so.1"
        val libPath =
            "$rootfs/lib/aarch64-linux-gnu:$rootfs/usr/lib/aarch64-linux-gnu:$rootfs/usr/lib"
        val magic = ByteArray(4)
        for (ver in gccBase.listFiles() ?: arrayOf<File>()) {
            if (!ver.isDirectory) continue
            for (tool in GCC_SUB_TOOLS) {
                val wrapper = File(ver, tool)
                if (!wrapper.isFile) continue
                val real = File(ver, "$tool.real")
                val isElf = try {
                    java.io.RandomAccessFile(wrapper, "r").use { raf ->
                        raf.read(magic, 0, 4) == 4 &&
                            magic[0] == 0x7F.toByte() &&
                            magic[1] == 0x45.toByte() &&
                            magic[2] == 0x4C.toByte() &&
                            magic[3] == 0x46.toByte()
                    }
                } catch (_: Exception) { false }
                if (!isElf) continue
                try {
                    // When <tool>.real already exists, the existing .real is kept and the ELF at
                    // the tool name is overwritten by the wrapper.
                    if (!real.exists()) {
                        // A failed rename is logged and the tool is left as it is.
                        if (!wrapper.renameTo(real)) {
                            android.util.Log.w("InstallManager", "gcc wrap: renameTo failed for " + tool); continue
                        }
                    } else {
                        android.util.Log.i("InstallManager", "gcc wrap: " + tool + ".real exists but " + tool + " is still ELF — rewriting wrapper")
                    }
                    // Example: <rootfs>/usr/lib/gcc/aarch64-linux-gnu/<ver>/cc1.real becomes
                    // /data/data/<pkg>/files/bririlor-runtime/rootfs/usr/lib/gcc/aarch64-linux-gnu/<ver>/cc1.real.
                    val realHost = "$rootfs${real.absolutePath.removePrefix(getRootfsDir().absolutePath)}"
                    val script = """
                        |#!/system/bin/sh
                        |# Auto-generated by InstallManager.ensureGccSubToolWrappers()
                        |# gcc execs this sub-tool by absolute path; route it through ld-linux.
                        |exec "$ldLinux" --library-path "$libPath" "$realHost" "${'$'}@"
                        |""".trimMargin()
                    writeExecutableScript(wrapper, script)
                    android.util.Log.i("InstallManager", "gcc wrap: " + tool + " wrapped OK")
                } catch (e: Exception) { android.util.Log.w("InstallManager", "gcc wrap: " + tool + " failed: " + e.message) }
            }
        }
    }

    /**
     * Scans four rootfs program directories and writes a loader wrapper in bin/ for each readable
     * ELF file. A name written from an earlier directory in this pass gets a fresh timestamp, so
     * the same name in a later directory is normally skipped.
     */
    fun generateWrappersForAllElfs() {
        getBinDir().mkdirs()
        val pkg = context.packageName
        val ldLinux = "/data/data/$pkg/files/bririlor-runtime/rootfs/lib/ld-linux-aarch64.so.1"
        val libPath = "/data/data/$pkg/files/bririlor-runtime/rootfs/lib/aarch64-linux-gnu" +
            ":/data/data/$pkg/files/bririlor-runtime/rootfs/usr/lib/aarch64-linux-gnu" +
            ":/data/data/$pkg/files/bririlor-runtime/rootfs/usr/lib"
        val rootfsHost = "/data/data/$pkg/files/bririlor-runtime/rootfs"
        val binDirs = listOf(
            File(getRootfsDir(), "usr/bin"),
            File(getRootfsDir(), "usr/local/bin"),
            File(getRootfsDir(), "usr/sbin"),
            File(getRootfsDir(), "usr/local/python3.11/bin")
        )
        // Names with dedicated wrappers or links elsewhere in this class, kept so this pass does
        // not overwrite them.
        val skip = setOf("bash", "node", "npm", "claude", "keva-media", "keva-phone")
        val magic = ByteArray(4)
        for (dir in binDirs) {
            if (!dir.isDirectory) continue
            // A directory that cannot be listed is skipped.
            for (f in dir.listFiles() ?: continue) {
                if (!f.isFile || !f.canRead() || f.length() < 4) continue
                if (f.name in skip) continue
                val dst = File(getBinDir(), f.name)
                // The timestamp check comes before reading the header, so unchanged files cost no
                // read.
                if (dst.exists() && dst.lastModified() >= f.lastModified()) continue
                val isElf = try {
                    java.io.RandomAccessFile(f, "r").use { raf ->
                        raf.read(magic, 0, 4) == 4 &&
                            magic[0] == 0x7F.toByte() && magic[1] == 0x45.toByte() &&
                            magic[2] == 0x4C.toByte() && magic[3] == 0x46.toByte()
                    }
                } catch (_: Exception) { false }
                if (!isElf) continue
                val hostPath = "$rootfsHost${f.absolutePath.removePrefix(getRootfsDir().absolutePath)}"
                val script = """
                    |#!/system/bin/sh
                    |# Auto-generated by InstallManager.generateWrappersForAllElfs()
                    |# Bridges Android exec(...) to the rootfs ld-linux loader.
                    |exec "$ldLinux" --library-path "$libPath" "$hostPath" "${'$'}@"
                    |""".trimMargin()
                // Written directly rather than through writeExecutableScript, so no newline is
                // appended; errors are swallowed per file.
                try { dst.writeText(script); dst.setExecutable(true, false) }
                catch (_: Exception) { }
            }
        }
    }

}

// The install steps' names for the pack deployer, the wrapper writer, the executable deploy and the
// certificate order.
private typealias ArchiveExtractor = RuntimePackDeployer
private typealias ScriptDeployer = RuntimeWrappers
/**
 * parseManifest is parsePackHashes under the name the install steps use.
 */
private fun RuntimePackDeployer.parseManifest(json: String) = parsePackHashes(json)
private fun RuntimePackDeployer.checkAsset(rootfs: File, stateDir: File, assetName: String, sha256: String) =
    checkPackState(rootfs, stateDir, assetName, sha256)
/**
 * complete reads the status's present flag.
 */
private val PackStatus.complete: Boolean get() = present
/**
 * hasExtractedAsset forwards to allEntriesValid.
 */
private fun RuntimePackDeployer.hasExtractedAsset(rootfs: File, assetName: String) = allEntriesValid(rootfs, assetName)
private val RuntimeWrappers.pipNames get() = packWrapperNames
private fun RuntimeWrappers.writeScriptIfChanged(target: File, content: String, requiredMarker: String) =
    writeIfChanged(target, content, requiredMarker)
/**
 * deployIfChanged forwards to deployExecutable with the same arguments.
 */
private fun RuntimeSupport.deployIfChanged(content: ByteArray, destination: File, label: String) =
    deployExecutable(content, destination, label)
/**
 * changed reads the result's isMandatory flag.
 */
private val DigestSpec.changed: Boolean get() = isMandatory
private fun RuntimeSupport.postToMain(label: String, action: Runnable) = postToMain(label) { action.run() }
/**
 * The unchecked cast is not verified at run time, so a comparator for a different type would fail
 * only when compare is called.
 */
@Suppress("UNCHECKED_CAST")
private fun FileOrder() = FileNameComparator(0) as Comparator<File>
