package app.runtime

import com.bririlor.bririlor.AppHarness
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.random.Random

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
        listening.await()
        check(lines.any { it.startsWith("listening on") }) { "${command.joinToString(" ")} failed: $lines" }
    }

    override fun close() {
        process.destroy()
    }
}

/**
 * Starts the Codex app-server as Dart does, with a program that writes the environment it was given
 * into <codexHome>/env and then waits on its stdin; returns the generation and that file.
 */
internal fun startCodex(phone: AppHarness): Pair<Long, File> {
    val home = File(phone.app.filesDir, "codex-home/.codex").apply { mkdirs() }
    val program = File(phone.app.filesDir, "codex-stand-in").apply {
        writeText("#!/bin/sh\n/usr/bin/env > \"\$CODEX_HOME/env.tmp\" && /bin/mv \"\$CODEX_HOME/env.tmp\" \"\$CODEX_HOME/env\"\nexec /bin/cat > /dev/null\n")
        setExecutable(true)
    }
    val started = phone.call("bririlor/codex/process", "start", mapOf("binaryPath" to program.path, "codexHome" to home.path)).value as Map<*, *>
    check(started["ok"] == true) { "codex start: $started" }
    val env = File(home, "env")
    while (!env.exists()) phone.run(AppHarness.STEP_MS)
    return (started["processGeneration"] as Number).toLong() to env
}
