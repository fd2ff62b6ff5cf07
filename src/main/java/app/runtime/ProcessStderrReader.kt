/*
 * Drains a child process's stderr on a Runnable, appending all text to a shared StringBuilder and
 * storing the time of each non-empty read in outputLength. When emit is set, the text is split at
 * '\n' or '\r' into trimmed, non-empty lines, each posted through RuntimeSupport under the
 * shell-stderr phase. Most read failures end the loop without any report. Only VirtualMachineError
 * or ThreadDeath is recorded as a crash and rethrown.
 */
package app.runtime

import app.diagnostics.DiagnosticsRecorder
import app.storage.StorageCleaner
import java.io.InputStreamReader
import java.util.concurrent.atomic.AtomicLong

class ProcessStderrReader(
    private val process: Process,
    private val outputLength: AtomicLong,
    private val output: StringBuilder,
    private val emit: Boolean,
    private val scope: StorageCleaner
) : Runnable {
    override fun run() {
        // The runtime may be null. It is dereferenced only when a line is actually posted, and the
        // resulting exception ends reading through the catch below.
        val runtime = scope.measureCanceled as RuntimeTask?
        var failure: Throwable? = null
        try {
            val reader = InputStreamReader(process.errorStream)
            val buffer = CharArray(1024)
            val line = StringBuilder()
            while (true) {
                val count = reader.read(buffer)
                if (count < 0) break
                if (count == 0) continue
                // outputLength receives the wall-clock time of this read in milliseconds, not a
                // length.
                outputLength.set(System.currentTimeMillis())
                output.appendRange(buffer, 0, count)
                if (emit) {
                    for (i in 0 until count) {
                        val ch = buffer[i]
                        // For example, "a\r\nb\n" posts "a" and then "b". The empty piece between
                        // '\r' and '\n' is dropped by the emptiness check.
                        if (ch == '\n' || ch == '\r') {
                            val value = line.toString().trim()
                            line.setLength(0)
                            if (value.isNotEmpty()) {
                                RuntimeSupport.postIfNotNull(SHELL_STDERR_CALLBACK_PHASE, runtime!!.runtime.pendingBuffer, value)
                            }
                        } else {
                            line.append(ch)
                        }
                    }
                }
            }
            // Flush whatever is left after the stream ends without a trailing newline.
            if (emit) {
                val emitted = line.toString().trim()
                if (emitted.isNotEmpty()) {
                    RuntimeSupport.postIfNotNull(SHELL_STDERR_CALLBACK_PHASE, runtime!!.runtime.pendingBuffer, emitted)
                }
            }
        } catch (error: Throwable) {
            failure = error
        }
        if (failure is VirtualMachineError || failure is ThreadDeath) {
            DiagnosticsRecorder.recordCrash(failure, SHELL_STDERR_CALLBACK_PHASE, null)
            throw failure
        }
    }

    companion object {
        private const val SHELL_STDERR_CALLBACK_PHASE = "process_shell_stderr"
    }
}
