/*
 * Packs fifteen unrelated one-argument behaviours into one Function1, choosing the branch by the
 * integer kind and casting the captured target, and usually the argument, to whatever that branch
 * needs. Each branch either returns a computed value or returns Unit after a side effect such as
 * writing to a file descriptor, detaching a sink or completing a future. A caller must pair each
 * kind with a target of the matching type, because a mismatch only fails with ClassCastException
 * when invoke runs. Any kind outside 0 to 13 falls into the final branch.
 */
package app.collections

import app.engine.TaggedHolder
import app.notice.PhoneOverlayWindow
import app.phoneuse.FailureReason2
import app.phoneuse.PhoneUseController
import app.phoneuse.PhoneUseSnapshot
import app.phoneuse.ServiceState
import app.phoneuse2.HttpStatus
import app.plugin.PluginHolder
import app.runtime.AgentSession
import app.runtime.FileExporter
import app.runtime.PidLockFile
import app.diagnostics.DiagnosticsManager
import app.transcode.FileOps
import app.transcode.JobStore
import app.transcode.MediaIpcServer
import app.transcode.SocketConnection
import adb.filesync.PhoneFileTransfer
import adb.filesync.PhoneShellException
import adb.filesync.ShellRunner
import io.flutter.plugin.common.EventChannel.EventSink
import com.bririlor.bririlor.phoneuse.adb.AdbConnection
import com.bririlor.bririlor.phoneuse.adb.AdbError
import android.os.SystemClock
import android.system.Os
import java.io.File
import java.io.FileDescriptor
import java.nio.charset.StandardCharsets
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CompletableDeferred

internal class ActionFunction(val target: Any?, val kind: Int) : Function1<Any?, Any?> {

    /**
     * The options argument is ignored. Kind 14 routes invoke to the branch that completes the
     * deferred with null, whatever value is passed.
     */
    constructor(task: CompletableDeferred<Any?>, options: Any?) : this(task as Any?, 14)

    override operator fun invoke(value: Any?): Any? {
        when (kind) {
            // Prints a placeholder instead of calling toString on the target itself, so a
            // collection that contains itself does not recurse.
            0 -> return if (value === target) "(this Collection)" else value.toString()
            1 -> {
                val client = target as PidLockFile
                val name = value as String
                val out = StringBuilder()
                // Percent-encode every byte outside the unreserved set and '/'
                for (b in name.toByteArray(StandardCharsets.UTF_8)) {
                    // Bytes are signed, so masking with 0xFF turns a byte such as 0xC3 (-61) into
                    // 195. The shift below then yields 12 rather than a negative index.
                    val c = b.toInt() and 0xFF
                    if (c in 'a'.code..'z'.code || c in 'A'.code..'Z'.code || c in '0'.code..'9'.code ||
                        c == '-'.code || c == '.'.code || c == '_'.code || c == '~'.code || c == '/'.code) {
                        out.append(c.toChar())
                    } else {
                        // Each byte outside the allowed set becomes three characters: a space
                        // (0x20) becomes '%' followed by HEX_DIGITS[2] and HEX_DIGITS[0], and a
                        // two-byte UTF-8 character yields six.
                        out.append('%')
                        out.append(PidLockFile.HEX_DIGITS[(c shr 4) and 0xF])
                        out.append(PidLockFile.HEX_DIGITS[b.toInt() and 0xF])
                    }
                }
                return out.toString()
            }
            2 -> {
                val p  = target as TaggedHolder
                val session = p.first as AgentSession
                val tail = p.second as EventSink
                // The session's buffer is cleared only while it still holds this sink, so a sink
                // attached later is left in place. The holder's own reference is dropped either
                // way.
                if (session.outputBuffer === tail) {
                    session.outputBuffer = null
                }
                p.second = null
                return Unit
            }
            3 -> {
                val q = (target as PluginHolder).exporter as FileExporter
                q.sink = null
                return Unit
            }
            4 -> {
                val timer = target as DiagnosticsManager
                // Either process id may be null, and every entry derived from it is then null
                // instead of probing a process.
                val sid = timer.lastCode
                val cid = timer.lastSubCode
                return mapOf(
                    "supervisorPid" to sid,
                    "claudePid" to cid,
                    "processGeneration" to timer.lastPid,
                    "processStartElapsedMs" to timer.lastProcessStartMs,
                    "supervisorAlive" to sid?.let { DiagnosticsManager.pidExists(it.toInt()) },
                    "claudeAlive" to cid?.let { DiagnosticsManager.pidExists(it.toInt()) },
                    "supervisorStat" to sid?.let { DiagnosticsManager.readProcStat(it.toInt()) },
                    "claudeStat" to cid?.let { DiagnosticsManager.readProcStat(it.toInt()) },
                    "uptimeMs" to SystemClock.elapsedRealtime())
            }
            5 -> {
                // Writes the whole array in one call starting at offset 0, then returns Unit.
                Os.write(target as FileDescriptor, value as ByteArray, 0, value.size)
                return Unit
            }
            6 -> {
                val chan = target as SocketConnection
                val json = value as String
                val backlog = chan.sendQueue
                // On a full queue, result and error events replace the oldest line; other lines are only counted
                if (!backlog.offer(json)) {
                    // This is a plain substring test on the serialized text, so the key and value
                    // must appear exactly as written, with no spaces around the colon.
                    val isResponse = json.contains(
                        "\"event\":\"result\"", ignoreCase = false) ||
                            json.contains(
                                "\"event\":\"error\"", ignoreCase = false)
                    if (isResponse) {
                        // Removing the head frees one slot for the response, and the oldest queued
                        // line is lost.
                        backlog.poll()
                        backlog.offer(json)
                    } else {
                        MediaIpcServer.idCounter.incrementAndGet()
                    }
                }
                return Unit
            }
            7 -> {
                val store = target as FileOps
                val file = value as File
                // Builds a new JobStore on the given file, backed by this FileOps.
                return JobStore(file, store)
            }
            8 -> {
                val h = target as PhoneUseController
                val s = value as PhoneUseSnapshot
                // With a BSSID present the status becomes NEEDS_NETWORK_APPROVAL; otherwise it
                // becomes WAITING_FOR_WIFI.
                val g = h.environment.getNetworkState().hasBssid
                return s.copyWith(
                    connectionStatus = if (g) ServiceState.NEEDS_NETWORK_APPROVAL else ServiceState.WAITING_FOR_WIFI)
            }
            9 -> {
                val fu = target as CompletableFuture<Any?>
                // The future is completed with null only when an AdbError is passed; a null
                // argument leaves it pending.
                if (value as AdbError? != null) fu.complete(null)
                return Unit
            }
            10 -> {
                val s = target as ServiceState
                // Applies the captured status to the given snapshot and resets its failureCode to
                // NONE.
                return (value as PhoneUseSnapshot).copyWith(
                    connectionStatus = s, failureCode = FailureReason2.NONE)
            }
            11 -> {
                val n = (target as PhoneFileTransfer).storageRoot
                // The output is trimmed and its trailing slashes stripped, so
                // "/storage/emulated/0/\n" becomes "/storage/emulated/0" before the checks, while
                // a lone "/" ends up empty.
                val r = (value as ShellRunner)
                    .execute("readlink -f /sdcard").trim().trimEnd('/')
                // The resolved root must be an absolute path without control characters
                if (!r.startsWith('/') || r.isEmpty() || r == "/" || r.any { it < ' ' || it == '\u007f' }) {
                    PhoneFileTransfer.fail(
                        "the phone's shared-storage root could not be resolved")
                }
                // A resolved root that differs from the stored storageRoot is rejected with
                // UNSUPPORTED_USER instead of being returned.
                if (r != n) {
                    throw PhoneShellException(HttpStatus.UNSUPPORTED_USER,
                        "the phone's shared-storage root is not the main user's", null)
                }
                return r
            }
            12 -> {
                val conn = target as AdbConnection
                val command = value as String
                // Runs the command over the ADB connection with 64 * 1024 as the second argument
                // and decodes the returned bytes as UTF-8.
                return String(conn.shell(command, 64 * 1024), StandardCharsets.UTF_8)
            }
            13 -> {
                val owner = target as PhoneOverlayWindow
                // A null argument sets the offset to 0.
                owner.extraOffset = value as Int? ?: 0
                return Unit
            }
            else -> {
                val task = target as CompletableDeferred<Any?>
                // Completes the deferred with null and ignores the invoke argument.
                task.complete(null)
                return Unit
            }
        }
    }
}
