/*
 * Runs as a separate app_process entry point that renames a partial file to its final name inside
 * a Keva folder in shared storage, and builds the shell command that launches it. command finds
 * the native library and single-quotes every argument. main checks the uid and arguments, loads
 * that library by path, then passes itself as DirectoryOperations to
 * RenameHelper.renameAtomically. The result is printed as one line, and any nonzero code becomes
 * the process exit status.
 */
package com.bririlor.bririlor.phoneuse.files

import android.content.Context
import android.os.Build
import android.os.Process
import filesync.DirectoryOperations
import adb.filesync.RenameHelper
import adb.filesync.PublishReport
import filesync.PublishReports
import java.io.File
import java.util.zip.ZipFile
import kotlin.system.exitProcess

/**
 * Entry point run through app_process under the shell uid (2000). Publishes
 * a `.keva-<uuid>.partial` file under its target name in the given directory
 * through native directory and rename calls, loaded via absolute library path.
 */
object PhoneFilesPublisherMain : DirectoryOperations {
    /**
     * The whole name must match: a dot, "keva-", then 36 characters drawn from hex digits and
     * hyphens, then ".partial".
     */
    private val PARTIAL_NAME = Regex(
        "\\.keva-[0-9a-f-]{36}\\.partial"
    )

    private val LIBRARY = "libkeva_phone_files.so"

    private val MAIN_CLASS = "com.bririlor.bririlor.phoneuse.files.PhoneFilesPublisherMain"

    @JvmStatic
    fun main(args: Array<String>) {
        val line = try {
            // A failed require throws IllegalArgumentException, which the catch below turns into
            // the FAILURE report before any library is loaded.
            require(Process.myUid() == 2000 && args.size == 4)
            val (libraryPath, dirPath, partialName, targetName) = args
            // Only the string prefix of the directory below shared storage is checked.
            val shared = dirPath.removePrefix("/storage/emulated/0")
            // Example: /storage/emulated/0/Download/Keva/album strips to /Download/Keva/album and
            // passes, while /storage/emulated/0/Music does not.
            require(shared.startsWith("/DCIM/Keva") || shared.startsWith("/Download/Keva"))
            require(PARTIAL_NAME.matches(partialName))
            // The target must be one non-hidden name: no leading dot, and no slash or NUL anywhere
            // in it.
            require(targetName.isNotEmpty() && !targetName.startsWith('.') && '/' !in targetName && '\u0000' !in targetName)
            // This load must come before renameAtomically, because the external functions below
            // are bound only once this library is loaded.
            System.load(libraryPath)
            val reason = RenameHelper.renameAtomically(this, dirPath, partialName, targetName)
            // Example: a native result of 17 gives EXISTS with exit code 1, and -5 gives ERROR:-5.
            when (reason) {
                0 -> PublishReport("OK", 0)
                // EEXIST (17) / ENOTEMPTY (39): the target name is already taken.
                17,
                39 -> PublishReport("EXISTS", 1)
                else -> PublishReport("ERROR:$reason", 1)
            }
        } catch (error: Throwable) {
            // Fatal VM errors propagate. Every other Throwable, including failed checks and load
            // errors, becomes PublishReports.FAILURE.
            if (error is VirtualMachineError || error is ThreadDeath) throw error
            PublishReports.FAILURE
        }
        println(line.line)
        // The output is flushed explicitly, so the report line is written before exitProcess halts
        // the VM.
        System.out.flush()
        if (line.exitCode != 0) exitProcess(line.exitCode)
    }

    private external fun nativeCloseDirectory(handle: Long)

    private external fun nativeOpenDirectory(path: ByteArray): Long

    private external fun nativeRemoveEmptyTarget(handle: Long, target: ByteArray): Int

    private external fun nativeRenameNoReplace(handle: Long, partial: ByteArray, target: ByteArray): Int

    private external fun nativeRenameOver(handle: Long, partial: ByteArray, target: ByteArray): Int

    private external fun nativeReserveTarget(handle: Long, target: ByteArray): Int

    /**
     * Each override forwards to its native counterpart with names as UTF-8 bytes and returns the
     * native result unchanged.
     */
    override fun openDirectory(path: String): Long =
        nativeOpenDirectory(path.toByteArray(Charsets.UTF_8))

    override fun closeDirectory(handle: Long) =
        nativeCloseDirectory(handle)

    override fun reserveTarget(handle: Long, target: String): Int =
        nativeReserveTarget(handle, target.toByteArray(Charsets.UTF_8))

    override fun removeEmptyTarget(handle: Long, target: String): Int =
        nativeRemoveEmptyTarget(handle, target.toByteArray(Charsets.UTF_8))

    override fun renameNoReplace(
        handle: Long,
        partial: String,
        target: String,
    ): Int = nativeRenameNoReplace(handle, partial.toByteArray(Charsets.UTF_8), target.toByteArray(Charsets.UTF_8))

    override fun renameOver(
        handle: Long,
        partial: String,
        target: String,
    ): Int = nativeRenameOver(handle, partial.toByteArray(Charsets.UTF_8), target.toByteArray(Charsets.UTF_8))

    /** Single-quotes [text] for the shell. */
    private fun quote(text: String): String = "'${text.replace("'", "'\\''")}'"

    /** Builds the shell command that runs [main] through app_process with this APK on the classpath. */
    fun command(context: Context, directory: String, partial: String, target: String): String {
        val libraryPath = resolveLibraryPath(context)
        // The app_process bitness follows this process, matching the ABI list chosen in
        // resolveLibraryPath.
        val runtime = if (Process.is64Bit()) {
            "/system/bin/app_process64"
        } else {
            "/system/bin/app_process32"
        }
        val classpath = quote(context.applicationInfo.sourceDir)
        // The APK goes on CLASSPATH so app_process can find MAIN_CLASS, and /system/bin fills the
        // command-directory argument that comes before the class name.
        return "CLASSPATH=$classpath $runtime /system/bin $MAIN_CLASS " +
            "${quote(libraryPath)} ${quote(directory)} ${quote(partial)} ${quote(target)}"
    }

    /** Finds the native library in nativeLibraryDir, else inside the base or a split APK for a supported ABI. */
    private fun resolveLibraryPath(context: Context): String {
        val applicationInfo = context.applicationInfo
        val loadedCandidate = File(applicationInfo.nativeLibraryDir, LIBRARY)
        // An extracted copy in nativeLibraryDir is used first. Otherwise the library is located
        // inside an APK.
        if (loadedCandidate.isFile) {
            return loadedCandidate.path
        }
        val abis = if (Process.is64Bit()) Build.SUPPORTED_64_BIT_ABIS else Build.SUPPORTED_32_BIT_ABIS
        val containers = listOf(applicationInfo.sourceDir) + (applicationInfo.splitSourceDirs ?: emptyArray())
        for (container in containers) {
            ZipFile(container).use { zip ->
                val abi = abis.firstOrNull { zip.getEntry("lib/$it/$LIBRARY") != null } ?: return@use
                // Example: a base APK holding lib/arm64-v8a/libkeva_phone_files.so yields
                // "<apk>!/lib/arm64-v8a/libkeva_phone_files.so", which main receives as its
                // library path.
                return "$container!/lib/$abi/$LIBRARY"
            }
        }
        // This is reached only when no APK contains the library, and the IllegalStateException
        // propagates out of command.
        error("phone file publisher library is unavailable")
    }
}
