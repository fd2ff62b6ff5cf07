/*
 * Runs one-argument callbacks chosen by kind, with owner and argument fixed at construction and
 * the value passed on each call. The branches collect files with their total size, report install
 * and process-wait failures, and create notification channels. Others accept or drop location
 * fixes, forward encoding progress, queue replies and build failure snapshots. The last reports a
 * failure and then finishes a broadcast. Only the snapshot branch returns a value other than Unit.
 */
package app.runtime

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.util.Log
import io.flutter.plugin.common.MethodChannel.Result as PendingReply
import app.core.SessionState
import app.dispatch.TaskRunnable
import app.location.LocationFix
import app.location.LocationFixJob
import app.location.LocationRequest
import app.location.LocationRequester
import app.phone.ipc.RetryScheduler
import app.phoneuse.FailureReason2
import app.phoneuse.PhoneUseRepository
import app.phoneuse.PhoneUseSetupObservations
import app.phoneuse.PhoneUseSnapshot
import app.phoneuse.SelfTestState
import app.phoneuse.ServiceState
import app.task.TaskAlertResources
import app.transcode.EncodeSession
import app.transcode.JobManager
import app.transcode.JobProgress
import app.transcode.Progress
import java.io.File
import kotlin.jvm.internal.Ref

class ResultCallback(val kind: Int, val owner: Any?, val argument: Any?) : (Any?) -> Any? {
    /**
     * Puts kind last and ignores the first parameter.
     */
    constructor(ignored: Any?, owner: Any?, argument: Any?, kind: Int) : this(kind, owner, argument)

    override fun invoke(value: Any?): Any? = when (kind) {
        0 -> {
            @Suppress("UNCHECKED_CAST")
            val files = owner as ArrayList<File>
            val size = argument as Ref.LongRef
            val file = value as File
            // Adds each file and its length to the shared lists, so files of 100 and 250 bytes
            // leave the counter at 350.
            files += file
            size.element += file.length()
            Unit
        }
        1 -> {
            val reply = owner as PendingReply
            val packName = argument as String
            val error = value as Throwable
            InstallManager.postInstallReply("Failed to install pack $packName: ${error.message}", reply)
            Unit
        }
        2 -> {
            val prober = owner as DnsProber
            val callbackName = argument as String
            val error = value as Throwable
            // Logs only when verbose logging is on, and then only the exception's class name, not
            // its message.
            if (prober.verboseLogging) {
                Log.w("LocalDnsServer", "network callback '$callbackName' failed: ${error.javaClass.simpleName}")
            }
            Unit
        }
        3 -> {
            val session = owner as AgentSession
            val processSession = argument as ManagedProcessSession
            val error = value as Throwable
            // Records an "error" phase event with the generation and pids converted to Int, plus
            // the exception class name.
            session.recordPhaseEvent(
                phase = "error",
                reasonCode = "process_wait_thread_failed",
                generation = processSession.generations.toInt(),
                owner = processSession.supervisorPid.toInt(),
                childPid = processSession.claudePid?.toInt(),
                extraData = mapOf("errorClass" to error.javaClass.simpleName),
            )
            Unit
        }
        4 -> {
            val manager = owner as NotificationManager?
            val session = argument as SessionState
            val id = value as String
            // With no manager nothing is created. Otherwise the channel name is localized through
            // a wrapped application context, and unknown ids use the id itself as the name.
            if (manager != null) {
                val applicationContext = (session.context as Context).applicationContext
                val context = LocaleContext.wrap(applicationContext)
                val name = when (id) {
                    "task_result" -> TaskAlertResources(context).string("task_alert_channel_result")
                    "bririlor_keep_alive" -> context.getString(2131558469)
                    "task_attention" -> TaskAlertResources(context).string("task_alert_channel_attention")
                    else -> id
                }
                // The keep-alive channel is low importance and the attention channel high. Every
                // other id, the result channel included, gets the default.
                val importance = when (id) {
                    "bririlor_keep_alive" -> NotificationManager.IMPORTANCE_LOW
                    "task_attention" -> NotificationManager.IMPORTANCE_HIGH
                    else -> NotificationManager.IMPORTANCE_DEFAULT
                }
                manager.createNotificationChannel(NotificationChannel(id, name, importance))
            }
            Unit
        }
        5 -> {
            val requester = owner as LocationRequester
            val request = argument as LocationRequest
            val fix = value as LocationFix
            val latitude = fix.latitude
            // Only the first usable fix is kept: once the request is finished or already holds a
            // fix, later fixes are ignored.
            if (!request.finished && request.fix == null) {
                val accuracy = fix.accuracy
                val longitude = fix.longitude
                // Drops NaN or infinite values, latitudes outside -90..90, longitudes outside
                // -180..180 and accuracy that is not positive; an accuracy of 0.0 drops the fix.
                if (latitude.isFinite() && longitude.isFinite() &&
                    latitude >= -90.0 && latitude <= 90.0 &&
                    longitude >= -180.0 && longitude <= 180.0 &&
                    accuracy.isFinite() && accuracy > 0.0
                ) {
                    val status = fix.status
                    // A null or zero status counts as usable; any other status drops the fix.
                    if (status == null || status == 0) {
                        val timestampNanos = fix.elapsedRealtimeNanos
                        // Drop fixes older than the request or more than one second in the future.
                        if (timestampNanos == null ||
                            (timestampNanos >= request.startedAtNanos &&
                                timestampNanos <= (requester.clock.invoke() as Number).toLong() + 1_000_000_000L)
                        ) {
                            // The fix and its source are stored before the job runs, so the check
                            // above turns away any later fix for this request.
                            request.fix = fix
                            request.generation = requester.generation
                            val job = LocationFixJob(requester, request, 1)
                            val handler = requester.handler.handler
                            // Without a main handler the job runs on the calling thread; otherwise
                            // it is posted to that handler.
                            if (handler == null) {
                                job.invoke()
                            } else {
                                handler.post(TaskRunnable(job, 5))
                            }
                        }
                    }
                }
            }
            Unit
        }
        6 -> {
            val manager = owner as JobManager
            val session = argument as EncodeSession
            val progress = value as JobProgress
            // The job key, counts and times are passed on unchanged, and publishProgress always
            // gets false here.
            val event = Progress(
                session.codecOwner.getName(),
                progress.framesRead,
                progress.framesSubmitted,
                progress.framesEncoded,
                progress.wallMs,
            )
            JobManager.notifyListeners(session, event, false)
            Unit
        }
        7 -> {
            val repository = owner as PhoneUseRepository
            val reply = argument as PendingReply
            repository.enqueue(ReplyAction(reply, 4))
            Unit
        }
        8 -> {
            val reason = owner as FailureReason2
            val availabilityObservations = argument as PhoneUseSetupObservations?
            val snapshot = value as PhoneUseSnapshot
            // An untrusted network maps to NEEDS_NETWORK_APPROVAL and every other reason to
            // FAILED. Only an unhealthy helper marks the self-test FAILED; otherwise it is
            // STOPPED.
            val snapshotForFailure = snapshot.copyWith(
                connectionStatus = if (reason == FailureReason2.NETWORK_UNTRUSTED) ServiceState.NEEDS_NETWORK_APPROVAL else ServiceState.FAILED,
                helperStatus = if (reason == FailureReason2.HELPER_UNHEALTHY) SelfTestState.FAILED else SelfTestState.STOPPED,
                failureCode = reason,
            )
            // The snapshot's setup observations are replaced only when new ones are given.
            if (availabilityObservations == null) {
                snapshotForFailure
            } else {
                snapshotForFailure.copyWith(setupObservations = availabilityObservations)
            }
        }
        else -> {
            val scheduler = owner as RetryScheduler
            val pending = argument as BroadcastReceiver.PendingResult
            // Each step is guarded on its own, so the broadcast is finished even if emitting the
            // failure throws.
            runCatching { scheduler.emitFailure() }
            runCatching { pending.finish() }
            Unit
        }
    }
}

// The process session, session state, locale wrapper, alert strings, location fix and reply task
// under the names the kinds above read.
private val ManagedProcessSession.generations: Long get() = generation
private val SessionState.context: Any? get() = keyHandle
private typealias LocaleContext = LocaleContextWrapper
private fun LocaleContextWrapper.wrap(base: Context): Context = wrapContext(base)
private fun TaskAlertResources.string(name: String) = lookupString(name)
private val LocationFix.accuracy: Double get() = accuracyMeters
private val LocationFix.status: Int? get() = errorCode
private typealias ReplyAction = StatusCallbackTask
