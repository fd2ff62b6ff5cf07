package app.runtime

import com.bririlor.bririlor.AppHarness
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Claude CLI through bririlor/process, on the installed runtime: the stand-in CLI (claude.exe of the
 * stand-in Claude archive) under the deployed supervisor stand-in, speaking stream-json.
 */
@RunWith(RobolectricTestRunner::class)
class ClaudeProcessJobTest {
    private val phone by lazy { AppHarness().also { AgentJobs.install(it, claude = true) } }
    private val project by lazy { File(phone.app.filesDir, "projects/demo").apply { mkdirs() } }

    private fun call(method: String, arguments: Any? = null) = phone.call("bririlor/process", method, arguments)

    // The CLI takes an API key in its environment as an account (the sign-in is ClaudeAuthJobTest's).
    private fun start(path: String) = call(
        "start",
        mapOf(
            "projectPath" to path,
            "extraArgs" to listOf("-p", "--input-format", "stream-json", "--output-format", "stream-json", "--verbose"),
            "environment" to mapOf("ANTHROPIC_API_KEY" to "stand-in-account"),
        ),
    )

    private fun say(text: String, conversation: String) = call(
        "writeStdin",
        mapOf(
            "data" to JSONObject().put("type", "user").put("message", JSONObject().put("role", "user").put("content", text)).toString(),
            "appConversationId" to conversation,
            "clientTurnUuid" to "$conversation-uuid",
        ),
    ).value as Map<*, *>

    private fun results(stdout: List<Any?>) = AgentJobs.lines(stdout).map(::JSONObject).filter { it.optString("type") == "result" }

    @Test
    fun runsTurnsInTheProjectInterruptsOneAndStops() {
        val stdout = AgentJobs.events(phone, "bririlor/process/stdout")
        val stops = AgentJobs.events(phone, "bririlor/process/stop")
        assertEquals(false, call("isRunning").value)

        assertEquals(true, start(project.path).value)
        val state = call("getState").value as Map<*, *>
        assertEquals("running", state["state"])
        val generation = (state["processGeneration"] as Number).toLong()
        assertTrue(File("/proc/${state["claudePid"]}").exists())

        assertEquals(true, say("$ echo hello > hello.txt", "conv-1")["ok"])
        AgentJobs.await(phone, "the first result") { results(stdout).size == 1 }
        assertEquals("success", results(stdout)[0].getString("subtype"))
        assertEquals("hello", File(project, "hello.txt").readText().trim())
        assertEquals("SUCCEEDED", AgentJobs.outcome(phone, "conv-1"))
        assertFalse(AgentJobs.lines(stdout).any { it.startsWith("supervisor:") })

        // SIGINT ends the running turn; the CLI stays up for the next one.
        say("$ read -t 30 x; echo late", "conv-2")
        AgentJobs.await(phone, "the tool call") { AgentJobs.lines(stdout).count { "\"name\":\"Bash\"" in it } == 2 }
        assertEquals(true, (call("interrupt", mapOf("expectedGeneration" to generation)).value as Map<*, *>)["ok"])
        AgentJobs.await(phone, "the interrupted result") { results(stdout).size == 2 }
        assertTrue(results(stdout)[1].getBoolean("is_error"))
        assertEquals("INCOMPLETE", AgentJobs.outcome(phone, "conv-2"))
        assertEquals(true, call("isRunning").value)

        val stopped = call("stop", mapOf("expectedGeneration" to generation)).value as Map<*, *>
        assertEquals(listOf(true, true), listOf(stopped["ok"], stopped["fullyReaped"]))
        assertEquals(false, call("isRunning").value)
        AgentJobs.await(phone, "the stop event") { stops.isNotEmpty() }
        assertEquals(generation, ((stops[0] as Map<*, *>)["generation"] as Number).toLong())
    }

    @Test
    fun anEmptyProjectPathAndStaleGenerationsAreRefused() {
        val empty = start("")
        assertEquals("PROJECT_DIR_INVALID", empty.code)
        assertEquals(false, call("isRunning").value)
        assertEquals("Claude process is not running", say("$ pwd", "conv-3")["error"])

        val states = AgentJobs.events(phone, "bririlor/process/state")
        assertEquals(true, start(project.path).value)
        val generation = ((call("getState").value as Map<*, *>)["processGeneration"] as Number).toLong()
        for (method in listOf("interrupt", "stop")) {
            val stale = call(method, mapOf("expectedGeneration" to generation + 1)).value as Map<*, *>
            assertEquals(listOf(false, "STALE_GENERATION"), listOf(stale["ok"], stale["errorCode"]))
        }
        assertEquals(true, call("isRunning").value)
        // One engine at a time: the Codex app-server is refused while the CLI holds the slot.
        val codex = phone.call("bririlor/codex/process", "start", mapOf("binaryPath" to File("stubs/agents/codex").absolutePath))
        assertEquals(listOf("ENGINE_MUTEX_BUSY", "CLAUDE"), listOf(codex.code, (codex.value as Map<*, *>)["owner"]))

        // A CLI that ends by itself (here its own tool kills it) is reported on the state stream.
        say("$ kill -TERM \$PPID", "conv-4")
        AgentJobs.await(phone, "the exit event") { states.isNotEmpty() }
        val exited = states[0] as Map<*, *>
        assertEquals(listOf("exited", generation, 143), listOf(exited["event"], (exited["processGeneration"] as Number).toLong(), exited["exitCode"]))
        assertEquals(false, call("isRunning").value)
    }
}
