/*
 * Packs twelve unrelated background jobs into one Runnable: the constructor captures three untyped
 * values and an integer kind, and run casts those values to the types that kind expects and
 * performs its job. Kinds 0 to 10 each have a body, and any other kind falls through to a raw
 * socket write. A captured value of the wrong type makes run throw ClassCastException. Several
 * kinds record non-fatal errors in DiagnosticsRecorder and rethrow fatal ones after recording a
 * crash. The private extensions at the end give kind 5 its names for MediaIpcServer members.
 */
package app.runtime

import android.media.AudioTrack
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.os.Handler
import android.util.Log
import app.adb.transport.HostConnection
import app.adb.transport.PhoneHost
import app.audio.AudioTrackReleases
import app.core.SessionState
import app.diagnostics.DiagnosticsRecorder
import app.dispatch.TaggedDispatcher
import app.dispatch.TaskRunnable
import app.galretec.dispatch.TaskDispatcher
import app.galretec.util.ApsLocator
import app.phoneuse.PhoneUseRepository
import app.task.ServiceLocator
import app.scene.SceneBinding
import app.scene.SceneEntry
import app.scene.SceneNode
import app.task.TaskTurnKey
import app.transcode.ContentType
import app.transcode.ErrorCode
import app.transcode.EncodeException
import app.transcode.EventWriter
import app.transcode.MediaIpcServer
import app.transcode.SocketConnection
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.Reader
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Runnable shared by several call sites: [kind] selects which body runs
 * on the captured [first], [second] and [third] values.
 */
class DispatchTask(val first: Any?, val second: Any?, val third: Any?, val kind: Int) : Runnable {

    /**
     * Parameters two and three are swapped back into place. A call whose second argument is typed
     * String? resolves here, so DispatchTask(server, "host", callback, 0) stores callback as
     * second and "host" as third, the order kind 0 reads.
     */
    constructor(first: Any?, third: String?, second: Any?, kind: Int) : this(first, second, third, kind)

    override fun run() {
        when (kind) {
            0 -> {
                val arg1 = first as LocalDnsServer
                val arg2 = second as ResolveCallback
                val arg3 = third as String
                // The public-resolve leg runs inside runGuarded under its own tag, and the first
                // lambda hands whatever runGuarded passes it to onPublicLegFailure.
                RuntimeSupport.runGuarded("localdns_public_leg", {
                    arg1.onPublicLegFailure(it)
                }) { arg1.resolvePublic(arg2, arg3) }
            }
            1 -> {
                val arg1 = first as LocalDnsServer
                val arg2 = second as ResolveCallback
                val arg3 = third as String
                // Same shape as kind 0, but the work is the static dispatchLegacy, and failures go
                // to onLegacyLegFailure.
                RuntimeSupport.runGuarded("localdns_legacy_leg", {
                    arg1.onLegacyLegFailure(it)
                }) { LocalDnsServer.dispatchLegacy(arg2, arg3) }
            }
            2 -> {
                // Drains the process's stdout, stamping the time of each non-empty read.
                val arg1 = first as Process
                // The AtomicLong holds the wall-clock time of the latest read that returned
                // characters, and the StringBuilder collects all the output.
                val arg2 = second as AtomicLong
                val arg3 = third as StringBuilder
                try {
                    val reader: Reader = InputStreamReader(arg1.inputStream)
                    val buf = CharArray(1024)
                    while (true) {
                        val n = reader.read(buf)
                        if (n < 0) break
                        // A zero-length read carries no output, so the timestamp is left
                        // unchanged.
                        if (n == 0) continue
                        arg2.set(System.currentTimeMillis())
                        arg3.appendRange(buf, 0, n)
                    }
                } catch (error: Throwable) {
                    // Only VirtualMachineError and ThreadDeath are recorded and rethrown; any
                    // other error ends the drain silently.
                    if (error is VirtualMachineError || error is ThreadDeath) {
                        DiagnosticsRecorder.recordCrash(error, "process_shell_stdout", null)
                        throw error
                    }
                }
            }
            3 -> {
                val arg1 = first as MethodResult
                val arg2 = second as SessionState
                // May be null; it is passed unchanged to stopProcess.
                val arg3 = third as Long?
                val stop = { arg2.stopProcess(arg1, arg3) }
                try {
                    stop()
                } catch (error: Throwable) {
                    if (RuntimeSupport.isFatalError(error)) {
                        DiagnosticsRecorder.recordCrash(error, "bririlor/codex/process#stop", null)
                        throw error
                    }
                    // A non-fatal failure is recorded, then reported to the Flutter result with
                    // the code CODEX_PROCESS_STOP_FAILED.
                    DiagnosticsRecorder.recordCaught("bririlor/codex/process#stop", error)
                    try {
                        ApsLocator.reportFailure(arg1, "CODEX_PROCESS_STOP_FAILED", error)
                    } catch (reportError: Throwable) {
                        // An error thrown while reporting gets the same fatal/non-fatal split, so
                        // run does not rethrow a non-fatal one.
                        if (RuntimeSupport.isFatalError(reportError)) {
                            DiagnosticsRecorder.recordCrash(reportError, "bririlor/codex/process#stop", null)
                            throw reportError
                        }
                        DiagnosticsRecorder.recordCaught("bririlor/codex/process#stop", reportError)
                    }
                }
            }
            4 -> {
                val arg1 = first as MethodResult
                val arg2 = second as TaggedDispatcher
                val arg3 = third as List<*>
                // Same error handling as kind 3, under the storage_clean tag and the code
                // STORAGE_CLEAN_DELETE_CATEGORIES_FAILED.
                val delete = { arg2.deleteCategories(arg1, arg3) }
                try {
                    delete()
                } catch (error: Throwable) {
                    if (RuntimeSupport.isFatalError(error)) {
                        DiagnosticsRecorder.recordCrash(error, "bririlor/storage_clean#deleteCategories", null)
                        throw error
                    }
                    DiagnosticsRecorder.recordCaught("bririlor/storage_clean#deleteCategories", error)
                    try {
                        ApsLocator.reportFailure(arg1, "STORAGE_CLEAN_DELETE_CATEGORIES_FAILED", error)
                    } catch (reportError: Throwable) {
                        if (RuntimeSupport.isFatalError(reportError)) {
                            DiagnosticsRecorder.recordCrash(reportError, "bririlor/storage_clean#deleteCategories", null)
                            throw reportError
                        }
                        DiagnosticsRecorder.recordCaught("bririlor/storage_clean#deleteCategories", reportError)
                    }
                }
            }
            5 -> {
                val arg1 = first as MediaIpcServer
                val arg2 = second as LocalServerSocket
                val arg3 = third as LocalSocket
                // Accept loop for the media IPC server: it runs until the server's running flag
                // clears or accept throws.
                val activeClients = arg1.activeClients
                try {
                    while (arg1.running.get()) {
                        val socket: LocalSocket = try {
                            arg2.accept()
                        } catch (error: Throwable) {
                            // An accept failure is handed to the server together with both
                            // sockets, and the loop ends, so no further clients are accepted.
                            arg1.handleAcceptFailure(arg2, arg3, error)
                            break
                        }
                        // Only peers running under this app's uid are served.
                        val trusted = try {
                            socket.peerCredentials.uid == android.os.Process.myUid()
                        } catch (error: Throwable) {
                            // If the peer's credentials cannot be read, the connection is
                            // rejected.
                            Log.w("KevaMediaIpc", "peer credential read failed: " + error.javaClass.simpleName)
                            false
                        }
                        if (!trusted) {
                            runCatching { socket.close() }
                            continue
                        }
                        // At most 8 connections are served at once: with 7 active, a new peer is
                        // admitted and the count becomes 8; the next peer gets BUSY.
                        if (activeClients.get() < 8) {
                            val id = arg1.nextClientId.incrementAndGet()
                            val input = BufferedInputStream(socket.inputStream)
                            val output = BufferedOutputStream(socket.outputStream)
                            val connection = SocketConnection(id, socket, input, output)
                            // The counter is raised and the connection registered before either
                            // thread starts, so both threads see it in clients.
                            activeClients.incrementAndGet()
                            arg1.clients.put(id, connection)
                            // Each admitted connection gets two daemon threads, a writer and a
                            // client handler, so neither keeps the process alive.
                            val writer = Thread(TaskRunnable(connection, 6), "keva-media-writer-$id")
                            writer.isDaemon = true
                            writer.start()
                            val client = Thread(TaskDispatcher(8, connection, arg1), "keva-media-client-$id")
                            client.isDaemon = true
                            client.start()
                            continue
                        }
                        // At the connection limit: report BUSY to the peer, then drop it.
                        runCatching {
                            // Closing the output stream via use flushes the BUSY event before the
                            // socket itself is closed.
                            socket.outputStream.use { output ->
                                EventWriter(output, ContentType.ENCODE).fail(
                                    "",
                                    EncodeException(ErrorCode.BUSY, "too many concurrent connections (max 8)", emptyMap())
                                )
                            }
                        }
                        runCatching { socket.close() }
                    }
                } finally {
                    // The third socket is closed on every exit from the loop, including a break
                    // after an accept failure.
                    runCatching { arg3.close() }
                }
            }
            6 -> {
                val arg1 = first as PhoneUseRepository
                val arg2 = second as TaskTurnKey
                val arg3 = third as String
                try {
                    // Asks the router found for the repository's application context to stop the
                    // given turn with the string reason.
                    ServiceLocator.getRouter(arg1.appContext).requestStop(arg2, arg3)
                } catch (error: Throwable) {
                    if (RuntimeSupport.isFatalError(error)) {
                        DiagnosticsRecorder.recordCrash(error, "phone_use#stop_return", null)
                        throw error
                    }
                    DiagnosticsRecorder.recordCaught("phone_use#stop_return", error)
                }
            }
            7 -> {
                // media3's period-queue update for the analytics collector: the queue built so far
                // and the reading period go to the collector, which tracks the playing, reading and
                // current periods of its player from them.
                val arg1 = first as androidx.media3.exoplayer.analytics.AnalyticsCollector
                // build() turns the periods collected so far into the immutable list that the
                // collector takes.
                val arg2 = second as com.google.common.collect.ImmutableList.Builder<androidx.media3.exoplayer.source.MediaSource.MediaPeriodId>
                val arg3 = third as androidx.media3.exoplayer.source.MediaSource.MediaPeriodId?
                arg1.updateMediaPeriodQueueInfo(arg2.build(), arg3)
            }
            8 -> {
                fun fail(error: Throwable) {
                    if (RuntimeSupport.isFatalError(error)) {
                        DiagnosticsRecorder.recordCrash(error, "phone_use#send_deadline", null)
                        throw error
                    }
                    DiagnosticsRecorder.recordCaught("phone_use#send_deadline", error)
                }
                // When the flag is already set, run returns without logging or failing the
                // connection.
                val arg1 = first as AtomicBoolean
                val arg2 = second as PhoneHost
                val arg3 = third as HostConnection
                try {
                    if (arg1.get()) return
                    arg2.logger.log("PU2_HOST_SEND_TIMEOUT")
                    // The connection is failed with HELPER_UNAVAILABLE before its handle and
                    // transport are closed.
                    arg2.failAndRecord(arg3, app.adb.transport.ErrorCode.HELPER_UNAVAILABLE, null)
                    // Each close is wrapped on its own, so a failing handle close still lets the
                    // transport close, and a null transport is skipped.
                    runCatching { arg3.config.handle.close() }
                    runCatching { arg3.transport?.close() }
                } catch (error: Throwable) {
                    fail(error)
                }
            }
            9 -> {
                val arg1 = first as AudioTrack
                val arg2 = second as Handler
                val arg3 = third as app.media.ControllerThread
                try {
                    // The finally block runs even if flush or release throws, so the post and the
                    // decrement of the pending count are never skipped.
                    arg1.flush()
                    arg1.release()
                } finally {
                    // The completion task is posted only while the handler's looper thread is
                    // still alive.
                    if (arg2.looper.thread.isAlive) arg2.post(TaskRunnable(arg3, 24))
                    // The decrement and the zero check share one lock, so exactly one caller sees
                    // the count reach 0. That caller shuts down the executor and clears it.
                    synchronized(AudioTrackReleases.lock) {
                        AudioTrackReleases.pendingCount--
                        if (AudioTrackReleases.pendingCount == 0) {
                            // The !! assumes that the executor stays set while releases are
                            // pending.
                            AudioTrackReleases.executor!!.shutdown()
                            AudioTrackReleases.executor = null
                        }
                    }
                }
            }
            10 -> {
                val arg1 = first as SceneBinding
                val arg2 = second as SceneEntry
                val arg3 = third as String
                // The holder's target must be a SceneNode; the new title is stored on it before
                // the content is checked.
                val cache = arg1.holder.target as SceneNode
                val view = cache.view
                cache.title = arg3
                val content = arg2.content()
                // With no content, the registry and the invalidated flag are left alone, but the
                // view is still told to update.
                if (content != null) {
                    val scene = view.scene
                    val key = arg2.key()
                    scene.registry.contents.put(key, content)
                    view.invalidated = true
                }
                view.update()
            }
            else -> {
                // Any kind outside 0 to 10 writes the byte array to the connection's output,
                // ignoring write failures; the third value is not used.
                val arg1 = first as SocketConnection
                val arg2 = second as ByteArray
                try {
                    (arg1.output as OutputStream).write(arg2)
                } catch (ignored: Exception) {
                }
            }
        }
    }

}

// The media IPC server's members under the names kind 5 uses.
private val MediaIpcServer.activeClients get() = activeConnections
private val MediaIpcServer.running get() = started
/**
 * Forwards unchanged to onAcceptFailure.
 */
private fun MediaIpcServer.handleAcceptFailure(server: LocalServerSocket, reserved: LocalSocket, error: Throwable) =
    onAcceptFailure(server, reserved, error)
private val MediaIpcServer.nextClientId get() = connectionIds
private val MediaIpcServer.clients get() = connections
