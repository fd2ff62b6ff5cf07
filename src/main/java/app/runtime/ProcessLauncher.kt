package app.runtime

import java.io.File

// Delegates process runs to the host's launcher with the streaming flag off.
internal class ProcessLauncher(val host: AgentSession) {
    /**
     * Null args, env and timeout are passed on unchanged. Only the streaming flag is fixed, always
     * false here.
     */
    fun runProcess(
        binary: File,
        commandArgs: List<String>?,
        processEnv: Map<String, String>?,
        supervisorPid: Long,
        timeoutMs: Long?,
    ): Map<String, Any?> = host.launcher.runProcess(
        binary = binary,
        commandArgs = commandArgs,
        processEnv = processEnv,
        supervisorPid = supervisorPid,
        streamFlightRecorderEnabled = false,
        timeoutMs = timeoutMs,
    )
}
