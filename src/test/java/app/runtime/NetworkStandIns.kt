package app.runtime

import com.bririlor.bririlor.AppHarness
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/** A loopback address of its own for each run, so the stand-ins' port 53 and 443 are free. */
internal fun freeLoopbackAddress(): String = "127.53.${Random.nextInt(1, 255)}.${Random.nextInt(1, 255)}"

/** A stand-in program of stubs/ running beside the app; [lines] collects what it prints. */
internal class StandInProgram(vararg command: String) : AutoCloseable {
    private val process = ProcessBuilder(*command).redirectErrorStream(true).start()
    val lines = CopyOnWriteArrayList<String>()

    init {
        val listening = java.util.concurrent.CountDownLatch(1)
        Thread {
            process.inputStream.bufferedReader().forEachLine { line ->
                lines += line
                if (line.startsWith("listening on")) listening.countDown()
            }
            listening.countDown()
        }.apply { isDaemon = true }.start()
        listening.await(30, java.util.concurrent.TimeUnit.SECONDS)
        check(lines.any { it.startsWith("listening on") }) { "${command.joinToString(" ")} failed: $lines" }
    }

    override fun close() {
        process.destroy()
    }
}

/**
 * Starts the Codex app-server as Dart does, on the stand-in engine (stubs/agents/codex), and has it run a
 * `$ echo $HTTPS_PROXY` turn; returns the generation and what the turn's command printed.
 */
internal fun startCodex(phone: AppHarness): Pair<Long, String> {
    val home = File(phone.app.filesDir, "codex-home/.codex").apply { mkdirs() }
    val stdout = AgentJobs.events(phone, "bririlor/codex/process/telemetry")
    val started = phone.call("bririlor/codex/process", "start", mapOf("binaryPath" to File("stubs/agents/codex").absolutePath, "codexHome" to home.path)).value as Map<*, *>
    check(started["ok"] == true) { "codex start: $started" }
    val generation = (started["processGeneration"] as Number).toLong()
    fun write(id: Int, method: String, params: JSONObject) = phone.call(
        "bririlor/codex/process", "writeStdin",
        mapOf("line" to JSONObject().put("id", id).put("method", method).put("params", params).toString(), "expectedGeneration" to generation),
    )
    write(1, "thread/start", JSONObject())
    write(2, "turn/start", JSONObject().put("threadId", "thr-1").put("input", JSONArray().put(JSONObject().put("type", "text").put("text", "\$ echo \$HTTPS_PROXY"))))
    AgentJobs.await(phone, "the turn's end") { AgentJobs.lines(stdout).any { "turn/completed" in it } }
    val output = AgentJobs.lines(stdout).filter { "outputDelta" in it }.map { JSONObject(it).getJSONObject("params").getString("delta") }
    return generation to output.joinToString("").trim()
}
