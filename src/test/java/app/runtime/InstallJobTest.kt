package app.runtime

import com.bririlor.bririlor.AppHarness
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.util.zip.GZIPOutputStream
import org.apache.commons.compress.archivers.tar.TarArchiveEntry
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream
import org.apache.commons.compress.archivers.tar.TarConstants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The runtime install through the bririlor/runtime channel, on the stand-in assets the build packs. */
@RunWith(RobolectricTestRunner::class)
class InstallJobTest {
    private val phone by lazy { AppHarness() }
    private val runtime by lazy { File(phone.app.filesDir, "bririlor-runtime") }

    private fun install(method: String, arguments: Any? = null) = phone.call("bririlor/runtime", method, arguments).value

    @Test
    fun installsTheRuntimeAndBundlesItsCertificates() {
        assertEquals(null, install("installRootfs"))
        assertEquals(null, install("startInstall", mapOf("assetNames" to listOf("runtime/packs/core.tgz"))))
        assertEquals(null, install("installNodejs"))
        assertEquals(null, install("installClaudeCode"))
        assertEquals(null, install("deployAssets"))

        assertTrue(File(runtime, "rootfs/root/.gitconfig").readText().contains("bririlor-managed gitconfig"))
        assertTrue(File(runtime, "bin/claude").isFile)
        assertTrue(File(runtime, "tmp/ptrace_seccomp_supervisor").canExecute())
        assertTrue(File(phone.app.filesDir, "runtime-state/pack-core.done").isFile)
        // The rootfs installed again joins its CA certificates into one bundle, in name order.
        val certs = File(runtime, "rootfs/usr/share/ca-certificates/mozilla").apply { deleteRecursively(); mkdirs() }
        listOf("b.crt" to "B", "a.crt" to "A", "README" to "not a certificate").forEach { (name, text) -> File(certs, name).writeText(text) }
        val bundle = File(runtime, "rootfs/etc/ssl/certs/ca-certificates.crt").apply { delete() }
        assertEquals(null, install("installRootfs"))
        assertEquals("A\nB\n", bundle.readText())
    }

    @Test
    fun failuresComeBackAsTheInstallMessages() {
        assertEquals(
            "Failed to install pack core.tgz: Rootfs not installed yet; install rootfs first",
            install("startInstall", mapOf("assetNames" to listOf("runtime/packs/core.tgz"))),
        )
        assertEquals(null, install("installRootfs"))
        assertEquals(
            "Failed to install pack nosuch.tgz: manifest has no sha256 for pack nosuch",
            install("startInstall", mapOf("assetNames" to listOf("runtime/packs/nosuch.tgz"))),
        )
        // The stand-in engine can't match the SHA-256 pinned in the code, and nothing is left installed.
        assertTrue((install("installCodexEngine") as String).startsWith(
            "Failed to install Codex engine: Codex engine integrity check failed: sha256 mismatch",
        ))
        assertFalse(File(phone.app.filesDir, "codex-engine/.keva-install-complete").exists())

        // A rootfs missing a required file is extracted again; the Claude credentials survive it.
        val credentials = File(runtime, "rootfs/root/.claude/.credentials.json").apply { parentFile!!.mkdirs(); writeText("{}") }
        File(runtime, "rootfs/usr/bin/sh").delete()
        assertEquals(null, install("installRootfs"))
        assertTrue(File(runtime, "rootfs/usr/bin/sh").isFile)
        assertEquals("{}", credentials.readText())
    }

    @Test
    fun aRerunReplacesALinkThatDoesNotResolve() {
        assertEquals(null, install("installRootfs"))
        // An absolute link such as Ubuntu's alternatives, which does not resolve outside the rootfs.
        val libdl = File(runtime, "rootfs/usr/lib/aarch64-linux-gnu/libdl.so").apply { delete() }
        Files.createSymbolicLink(libdl.toPath(), File("/etc/alternatives/libdl.so").toPath())
        assertEquals(null, install("installRootfs"))
        assertEquals("libdl.so.2", Files.readSymbolicLink(libdl.toPath()).toString())
        assertTrue(File(runtime, "rootfs/usr/bin/sh").isFile)
    }

    @Test
    fun aPackageWithAHardLinkUnpacksUnderItsPrefix() {
        val tgz = File(phone.app.cacheDir, "package.tgz")
        val script = "console.log(1)\n".toByteArray()
        TarArchiveOutputStream(GZIPOutputStream(FileOutputStream(tgz))).use { tar ->
            tar.putArchiveEntry(TarArchiveEntry("package/cli.js").apply { size = script.size.toLong() })
            tar.write(script)
            tar.closeArchiveEntry()
            tar.putArchiveEntry(TarArchiveEntry("package/bin/cli.js", TarConstants.LF_LINK).apply { linkName = "package/cli.js" })
            tar.closeArchiveEntry()
        }
        val dest = File(phone.app.cacheDir, "unpacked")
        InstallManager.extractMatchingEntries(tgz, dest, "package/")
        assertEquals("console.log(1)\n", File(dest, "bin/cli.js").readText())
    }
}
