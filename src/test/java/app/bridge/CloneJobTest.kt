package app.bridge

import com.bririlor.bririlor.AppHarness
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The ssh key and the clone through the bririlor/process channel: the runtime's ssh-keygen makes the key,
 * and git clones over the ssh stand-in from a git host on this machine that lets in only that key.
 */
@RunWith(RobolectricTestRunner::class)
class CloneJobTest {
    private val phone by lazy { AppHarness() }
    private val host = "git-test-${System.nanoTime()}"

    /** A git host with owner/demo.git (stubs/runtime-assets/git-host), letting in [key], by default the app's key. */
    private fun gitHost(name: String, key: String = File(phone.app.filesDir, "bririlor-runtime/rootfs/root/.ssh/id_bririlor.pub").path) {
        val command = listOf("sh", "stubs/runtime-assets/git-host", name, "owner/demo", key)
        assertEquals(0, ProcessBuilder(command).inheritIO().start().waitFor())
    }

    private fun process(method: String, arguments: Any? = null) = phone.call("bririlor/process", method, arguments).value

    private fun clone(url: String, name: String) =
        process("cloneRepo", mapOf("repoUrl" to url, "projectName" to name)) as Map<*, *>

    private fun installRuntime() {
        phone.call("bririlor/runtime", "installRootfs")
        phone.call("bririlor/runtime", "startInstall", mapOf("assetNames" to listOf("runtime/packs/core.tgz")))
        phone.call("bririlor/runtime", "deployAssets")
    }

    @After
    fun removeHosts() {
        File("/tmp/keva-git-host").listFiles { f -> f.name.startsWith(host) }?.forEach { it.deleteRecursively() }
    }

    @Test
    fun clonesOverSshWithTheGeneratedKey() {
        gitHost(host)
        installRuntime()
        assertEquals(false, process("checkSshPublicKey"))
        assertEquals(true, process("generateSshKey"))
        assertEquals(true, process("checkSshPublicKey"))

        val reply = clone("ssh://$host/owner/demo.git", "demo")
        assertEquals(reply.toString(), 0, reply["exitCode"])
        val workspace = File(phone.app.filesDir, "bririlor-runtime/workspace")
        assertTrue(File(workspace, "demo/README.md").readText().contains("owner/demo"))
        assertTrue(File(phone.app.filesDir, "bririlor-runtime/rootfs/root/.ssh/known_hosts").readText().startsWith(host))
    }

    @Test
    fun refusesBadInputAndReportsGitsErrors() {
        assertEquals("Runtime is missing git", clone("ssh://$host/owner/demo.git", "demo")["stderr"])
        installRuntime()
        assertEquals(true, process("generateSshKey"))
        assertEquals("Invalid repository URL", clone("ssh://$host/demo.git", "demo")["stderr"])
        assertEquals("Invalid repository URL", clone("-uhttps://example.com/a/b", "demo")["stderr"])
        assertEquals("Invalid project name", clone("ssh://$host/owner/demo.git", "../up")["stderr"])
        assertEquals("Invalid project name", clone("ssh://$host/owner/demo.git", ".hidden")["stderr"])

        // A host that lets in another key, and a repository the host does not have.
        val other = File.createTempFile("other", "")
        other.delete()
        assertEquals(0, ProcessBuilder("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", other.path).start().waitFor())
        gitHost("$host-other", "${other.path}.pub")
        val refused = clone("ssh://$host-other/owner/demo.git", "demo")
        listOf(other, File("${other.path}.pub")).forEach { it.delete() }
        assertEquals(128, refused["exitCode"])
        assertTrue(refused.toString(), refused["stderr"].toString().contains("Permission denied (publickey)"))
        gitHost(host)
        val missing = clone("ssh://$host/owner/missing.git", "missing")
        assertEquals(128, missing["exitCode"])
        assertTrue(missing.toString(), missing["stderr"].toString().contains("does not appear to be a git repository"))
    }
}
