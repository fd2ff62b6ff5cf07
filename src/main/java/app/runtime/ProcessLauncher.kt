package app.runtime

import java.io.File

// Delegates process runs to the host's launcher with the streaming flag off.
internal class ProcessLauncher(val host: AgentSession) {
    /**
     * Null args and env run as empty ones and a null timeout as no deadline. Only the streaming
     * flag is fixed, always false here.
     */
    fun runProcess(
        binary: File,
        commandArgs: List<String>?,
        processEnv: Map<String, String>?,
        supervisorPid: Long,
        timeoutMs: Long?,
    ): Map<String, Any?> = host.launcher.runProcess(
        binary = binary,
        args = commandArgs.orEmpty(),
        extraEnv = processEnv.orEmpty(),
        timeoutMs = timeoutMs ?: Long.MAX_VALUE,
        streamOutput = false,
        idleTimeoutMs = null,
    )
}
