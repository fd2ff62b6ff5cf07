package app.runtime

import com.bririlor.bririlor.AppHarness
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The Codex app-server through bririlor/codex/process, on the installed runtime: the stand-in engine
 * (stubs/agents/codex, given as binaryPath) under the deployed supervisor stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class CodexProcessJobTest {
    private val phone by lazy { AppHarness().also { AgentJobs.install(it, claude = false) } }
    private val work by lazy { File(phone.app.filesDir, "work").apply { mkdirs() } }

    private fun call(method: String, arguments: Any? = null) = phone.call("bririlor/codex/process", method, arguments)

    private fun start(binary: String = File("stubs/agents/codex").absolutePath) = call(
        "start",
        mapOf("binaryPath" to binary, "codexHome" to File(phone.app.filesDir, "codex-home/.codex").path, "workingDir" to work.path),
    )

    private fun rpc(id: Int, method: String, params: JSONObject) =
        JSONObject().put("id", id).put("method", method).put("params", params).toString()

    private fun turn(id: Int, text: String) = rpc(
        id, "turn/start",
        JSONObject().put("threadId", "thr-1").put("input", JSONArray().put(JSONObject().put("type", "text").put("text", text))),
    )

    private fun write(line: String, generation: Long, conversation: String? = null) = call(
        "writeStdin",
        mapOf("line" to line, "expectedGeneration" to generation, "appConversationId" to conversation, "clientTurnUuid" to conversation?.let { "$it-uuid" }),
    ).value as Map<*, *>

    @Test
    fun runsTurnsOnTheAppServerAndStopReapsIt() {
        val stdout = AgentJobs.events(phone, "bririlor/codex/process/telemetry")
        val states = AgentJobs.events(phone, "bririlor/codex/process/state")
        val stderr = AgentJobs.events(phone, "bririlor/codex/process/stdout")
        assertEquals(false, call("isRunning").value)

        val started = start().value as Map<*, *>
        assertEquals(true, started["ok"])
        val generation = (started["processGeneration"] as Number).toLong()
        val pid = (started["pid"] as Number).toLong()
        assertEquals(true, call("isRunning").value)
        assertEquals("running", (call("getState").value as Map<*, *>)["state"])

        assertEquals(true, write(rpc(1, "thread/start", JSONObject()), generation)["ok"])
        assertEquals(true, write(turn(2, "$ echo made > made.txt"), generation, "conv-1")["ok"])
        AgentJobs.await(phone, "the turn's end") { AgentJobs.lines(stdout).any { "turn/completed" in it } }
        assertEquals("made", File(work, "made.txt").readText().trim())
        assertEquals("SUCCEEDED", AgentJobs.outcome(phone, "conv-1"))
        assertTrue(stdout.all { ((it as Map<*, *>)["processGeneration"] as Number).toLong() == generation })
        // The engine's stderr comes on its own stream (MainActivity's `.../stdout`), the protocol never mixed in.
        assertTrue(AgentJobs.lines(stderr).any { "listening on stdio" in it })
        assertTrue(AgentJobs.lines(stderr).none { it.startsWith("{") })

        val stopped = call("stop", mapOf("expectedGeneration" to generation)).value as Map<*, *>
        assertEquals(true, stopped["ok"])
        assertEquals(true, stopped["fullyReaped"])
        assertFalse(File("/proc/$pid").exists())
        assertEquals(false, call("isRunning").value)
        AgentJobs.await(phone, "the exit event") { states.any { (it as Map<*, *>)["state"] == "exited" } }
        assertEquals(listOf("starting", "ready", "exited"), states.map { (it as Map<*, *>)["state"] })
        assertEquals(true, (states.last() as Map<*, *>)["expected"])
    }

    @Test
    fun staleGenerationsMissingBinaryAndFailedTurnsAreRefusedOrCounted() {
        val missing = start(File(phone.app.filesDir, "codex-engine/bin/codex").path)
        assertEquals("CODEX_START_FAILED", missing.code)
        assertEquals("BINARY_NOT_FOUND", (missing.value as Map<*, *>)["errorCode"])

        val stdout = AgentJobs.events(phone, "bririlor/codex/process/telemetry")
        val generation = ((start().value as Map<*, *>)["processGeneration"] as Number).toLong()
        assertEquals("STALE_GENERATION", write(rpc(1, "thread/start", JSONObject()), generation + 1)["errorCode"])
        val stale = call("stop", mapOf("expectedGeneration" to generation + 1)).value as Map<*, *>
        assertEquals(listOf(false, "STALE_GENERATION"), listOf(stale["ok"], stale["errorCode"]))
        assertEquals(true, call("isRunning").value)

        // A turn the engine fails ends with an error notification: the turn counts as incomplete.
        write(rpc(1, "thread/start", JSONObject()), generation)
        write(turn(2, "$ exit 3"), generation, "conv-2")
        AgentJobs.await(phone, "the failed turn") { AgentJobs.lines(stdout).any { "turn/completed" in it } }
        assertEquals("INCOMPLETE", AgentJobs.outcome(phone, "conv-2"))
        assertEquals(true, (call("stop").value as Map<*, *>)["fullyReaped"])
        assertEquals("Codex app-server is not running", (call("writeStdin", mapOf("line" to "{}")).value as Map<*, *>)["error"])
    }
}
