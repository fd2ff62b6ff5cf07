package adb.filesync

import app.phoneuse2.HttpStatus

/** Runs shell commands and requires an explicit exit status from every command. */
internal class ShellRunner(
    private val ensureConnected: () -> Unit,
    private val transport: (Any?) -> Any?,
) {
    /**
     * Returns stdout only for exit status 0; any other status throws FILE_OPERATION_FAILED.
     */
    @Throws(PhoneShellException::class)
    fun execute(command: String): String {
        val (stdout, rc) = executeWithStatus(command)
        if (rc != 0) {
            throw PhoneShellException(
                HttpStatus.DEVICE_FILES_FAILED, "phone shell command failed", null)
        }
        return stdout
    }

    @Throws(PhoneShellException::class)
    fun executeWithStatus(command: String): PublishReport {
        ensureConnected()
        // Append a marker line that carries the command's exit status.
        val wrapped = "$command; __keva_rc=$?; printf '\\n__KEVA_EXIT:%s\\n' \"\$__keva_rc\""
        val stdout = transport(wrapped) as String
        // Output without the marker is treated as a failure, because the exit status cannot be
        // known.
        val exit = EXIT_MARKER.find(stdout)
            ?: throw PhoneShellException(
                HttpStatus.DEVICE_FILES_FAILED, "phone shell did not return an exit status", null)
        // Stdout is cut at the marker's start, so the marker and status are not returned to
        // callers.
        return PublishReport(
            stdout.substring(0, exit.range.first),
            exit.groupValues[1].toInt(),
        )
    }

    companion object {
        /** The marker line the wrapped command prints last, with its exit status. */
        val EXIT_MARKER = Regex("\n__KEVA_EXIT:(\\d+)\n$")
    }
}
