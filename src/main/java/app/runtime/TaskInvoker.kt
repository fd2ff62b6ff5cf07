/*
 * Runs one of several small jobs, chosen by kind and cast from target, as one no-argument
 * function. Most branches clean up or set up their target and return Unit. Others return a value:
 * a diagnostics manager, a readiness flag, a socket-closed flag or a display size. A target of the
 * wrong type fails with a ClassCastException at the cast.
 */
package app.runtime

import android.net.LocalSocket
import android.util.DisplayMetrics
import app.diagnostics.DiagnosticsManager
import app.diagnostics.DiagnosticsRecorder
import app.dispatch.TaskRunnable
import app.io.ConnectionStreams
import app.notice.DisplaySize
import app.phone.ipc.RetryScheduler
import app.phoneuse.KeepAliveStarter
import app.phoneuse.PhoneReturnCoordinator
import app.phoneuse.PhoneUseSetupStateHolder
import com.bririlor.bririlor.KevaApplication
import com.bririlor.bririlor.phoneuse.input.KevaImeService
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import kotlin.concurrent.withLock

class TaskInvoker(val target: Any?, val kind: Int) : () -> Any? {
    /**
     * Takes kind first, drops its middle argument and forwards to the primary constructor.
     */
    constructor(kind: Int, ignored: Any?, target: Any?) : this(target, kind)

    override fun invoke(): Any? = when (kind) {
        0 -> {
            val session = target as ProcessSession
            // Each close runs in its own runCatching, so one failing stream does not stop the
            // others closing or the process being destroyed.
            runCatching { session.process.outputStream.close() }
            runCatching { session.process.inputStream.close() }
            runCatching { session.process.errorStream.close() }
            runCatching { session.process.destroyForcibly() }
            Unit
        }
        1 -> {
            val source = target as CodexProcessManager
            // Yields null instead of throwing when creation fails.
            runCatching { DiagnosticsManager.getInstance(source.context) }.getOrNull()
        }
        2 -> {
            val application = target as KevaApplication
            val crashDir = File(application.filesDir, "crash")
            // Falls back to "unknown" both when the package lookup throws and when versionName is
            // null.
            val versionName = runCatching {
                application.packageManager.getPackageInfo(application.packageName, 0).versionName ?: "unknown"
            }.getOrDefault("unknown")
            // Both recorder fields are set under the recorder's lock. A failed mkdirs is ignored
            // and the directory is recorded anyway.
            DiagnosticsRecorder.lock.withLock {
                runCatching { crashDir.mkdirs() }
                DiagnosticsRecorder.logDir = crashDir
                if (versionName.isNotBlank()) {
                    DiagnosticsRecorder.appVersion = versionName
                }
            }
            Unit
        }
        3 -> {
            val input = target as InputStream
            runCatching { input.close() }
            Unit
        }
        4 -> {
            val context = (target as KeepAliveStarter).context
            RuntimeSupport.runGuarded(
                tag = "keepalive_launcher_start",
                onFailure = CallbackDispatcher2(6),
                action = ContextAction(context, 2),
            )
            Unit
        }
        5 -> (target as Runnable).run()
        6 -> {
            val holder = target as PhoneUseSetupStateHolder
            val pending: Boolean
            // The flags are read and cleared together under the lock, so a publish requested after
            // this sets flushRequested again and is not lost. publishReadings runs outside the lock.
            synchronized(holder.lock) {
                holder.flushScheduled = false
                pending = holder.flushRequested
                holder.flushRequested = false
            }
            holder.publishReadings(pending, null, false)
            Unit
        }
        7 -> {
            val coordinator = target as PhoneReturnCoordinator
            synchronized(coordinator.lock) {
                coordinator.isReady()
            }
        }
        8 -> {
            val scheduler = target as RetryScheduler
            if (scheduler.shouldRetry()) {
                scheduler.retry()
            }
            Unit
        }
        9 -> {
            val service = target as KevaImeService
            // The work is posted to the service's main handler, not run on the calling thread.
            service.mainHandler.post(TaskRunnable(service, 14))
            Unit
        }
        10 -> {
            val connection = target as ConnectionStreams
            var closed = false
            synchronized(connection.lock) {
                val socket = connection.socket as LocalSocket
                val input = connection.input as BufferedInputStream
                try {
                    // A 15 ms timeout turns the one-byte read into a quick liveness probe: -1
                    // means end of stream, so the peer has closed.
                    socket.soTimeout = 15
                    if (input.read() < 0) {
                        closed = true
                    }
                } catch (e: Exception) {
                    // A read timeout means the peer is still connected.
                } finally {
                    // Puts back the 10-second timeout whether the read returned, timed out or
                    // failed.
                    runCatching { socket.soTimeout = 10000 }
                }
            }
            closed
        }
        11 -> {
            val action = target as Function0<*>
            runCatching { action.invoke() }
            Unit
        }
        else -> {
            // Every kind above 11 lands here: 1080x2400 metrics give DisplaySize(1080, 2400).
            val metrics = target as DisplayMetrics
            DisplaySize(metrics.widthPixels, metrics.heightPixels)
        }
    }
}
