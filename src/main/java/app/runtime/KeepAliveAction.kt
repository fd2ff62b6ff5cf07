/*
 * A single function object whose behavior is chosen by the integer kind given at construction; arg
 * is cast to whatever type that branch needs, and a wrong type throws ClassCastException. The
 * branches record a keep-alive skip reason, collect process exit info, snapshot network state with
 * a time-bounded proxy probe, read power flags, acquire a keep-alive lease, reset the tracked task
 * status to idle, and cancel stale attention notifications. Several branches guard shared state
 * with the owning object's lock and do follow-up work only after releasing it.
 */
package app.runtime

import android.content.Context
import android.net.ConnectivityManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.Log
import app.diagnostics.ConnectivityProbe
import app.diagnostics.DiagnosticsRecorder
import app.diagnostics.ValidationException
import app.task.ServiceLocator
import app.task.TaskStatus
import app.task.TaskStatusTracker
import app.task.TaskTurnKey
import androidx.core.app.NotificationManagerCompat
import connectivity.PairingKeyFactory
import exitreason.ExitReasonHelper
import app.support.HashUtils
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class KeepAliveAction(
    private val context: Context,
    private val kind: Int,
) : (Any?) -> Any? {
    /**
     * kind 0 to 5 select the branches below; every other value, including negatives, runs the
     * notification cleanup in else.
     */
    override fun invoke(arg: Any?): Any? = when (kind) {
        0 -> run {
            val reason = arg as String
            // Fatal errors are recorded as crashes and rethrown; any other failure is recorded and
            // swallowed, so the caller still gets Unit.
            try {
                KeepAliveState.recordSkipReason(context, reason)
                Log.w("KeepAliveLauncher", "keep-alive start not completed: $reason")
            } catch (e: Throwable) {
                if (RuntimeSupport.isFatalError(e)) {
                    DiagnosticsRecorder.recordCrash(e, "keepalive_record_skip", null)
                    throw e
                }
                DiagnosticsRecorder.recordCaught("keepalive_record_skip", e)
            }
            Unit
        }
        1 -> run {
            val pid = arg as Int
            // Exit info is gathered only on API 30 and above; on older releases, or when
            // collection throws, the result is an empty list.
            if (Build.VERSION.SDK_INT >= 30) {
                runCatching { ExitReasonHelper.collectExitInfos(context, pid) }.getOrDefault(emptyList<Any>())
            } else {
                emptyList<Any>()
            }
        }
        2 -> {
            val watchdogMs = arg as Long
            // A missing ConnectivityManager or any thrown error becomes a map with errorClass, and
            // that key makes the branch throw ValidationException instead of returning partial
            // data.
            val network = runCatching<Map<String, Any?>> {
                val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                if (cm == null) {
                    mapOf("errorClass" to "no_connectivity_manager")
                } else {
                    val capabilities = cm.activeNetwork?.let { cm.getNetworkCapabilities(it) }
                    PairingKeyFactory.networkTuple(cm, capabilities).toMap() + ("proxy" to PairingKeyFactory.proxySettings(context))
                }
            }.getOrElse { e ->
                mapOf("errorClass" to e.javaClass.simpleName)
            }.toMutableMap()
            if (network.containsKey("errorClass")) {
                throw ValidationException()
            }
            // watchdogMs is clamped to 1..300 and used as milliseconds for both the probe and the
            // wait, so 5000 becomes 300 and 0 becomes 1.
            val timeoutMs = watchdogMs.coerceIn(1L, 300L)
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            val proxy = cm?.let { runCatching { it.defaultProxy }.getOrNull() }
            val host = proxy?.host
            val port = proxy?.port
            // A missing host, a null port or a port outside 1..65535 skips the probe and reports
            // not_configured with zero latency.
            val probe = if (host.isNullOrBlank() || port == null || port !in 1..65535) {
                mapOf("endpointReachable" to false, "latencyMs" to 0, "errorClass" to "not_configured")
            } else {
                val started = SystemClock.elapsedRealtime()
                // A daemon thread keeps a hung probe from holding the process alive.
                val executor = Executors.newSingleThreadExecutor(
                    ThreadFactory { r: Runnable -> Thread(r, "probe-conn").apply { isDaemon = true } }
                )
                val future = executor.submit(ConnectivityProbe(host, port, timeoutMs))
                val result = try {
                    // A timeout cancels the probe with interruption; any other exception,
                    // including a failed cast of the result, is reported as a connect error.
                    runCatching { future.get(timeoutMs, TimeUnit.MILLISECONDS) as Map<String, Any?> }
                        .getOrElse { e ->
                            when (e) {
                                is TimeoutException -> {
                                    future.cancel(true)
                                    mapOf("endpointReachable" to false, "errorClass" to "timeout")
                                }
                                else -> mapOf("endpointReachable" to false, "errorClass" to "connect")
                            }
                        }
                } finally {
                    // shutdownNow in finally stops the worker whether the probe finished, failed
                    // or timed out.
                    executor.shutdownNow()
                }
                // Latency is capped at timeoutMs, so a wait that overruns reports at most the
                // limit; this value replaces any latencyMs in the probe result.
                val elapsedMs = (SystemClock.elapsedRealtime() - started).coerceAtMost(timeoutMs)
                result + ("latencyMs" to elapsedMs)
            }
            // The probe result is nested under proxyProbe in the returned network map.
            network["proxyProbe"] = probe
            network
        }
        3 -> run {
            @Suppress("UNUSED_VARIABLE") val _watchdogMs = arg as Long
            // A missing PowerManager throws ValidationException; otherwise the three power flags
            // are returned.
            val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
                ?: throw ValidationException()
            mapOf(
                "interactive" to powerManager.isInteractive,
                "deviceIdle" to powerManager.isDeviceIdleMode,
                "powerSave" to powerManager.isPowerSaveMode,
            )
        }
        4 -> run {
            val jobId = arg as String
            val applicationContext = context.applicationContext
            val name = "media:$jobId"
            // The lease counter is raised under the shared lock before the launcher start is
            // tried; a failed start is only logged, so the lease is still counted and returned.
            synchronized(KeepAliveLease.LOCK) {
                KeepAliveLease.ACTIVE_LEASES.incrementAndGet()
            }
            try {
                RuntimeSupport.runGuarded("keepalive_launcher_start", CallbackDispatcher2(6), ContextAction(applicationContext, 2))
            } catch (error: Throwable) {
                HashUtils.logWarning(error, "keep-alive start for lease failed: ", "KeepAliveLease")
            }
            Log.i("KeepAliveLease", "lease acquired ($name), active=${KeepAliveLease.ACTIVE_LEASES.get()}")
            KeepAliveLease(name)
        }
        5 -> run {
            val key = arg as TaskTurnKey
            var statusChanged = false
            // Only a non-idle status whose key matches arg is reset; revision and epoch are
            // carried over, while the current key and the pending alert are cleared.
            synchronized(TaskStatusTracker.lock) {
                val current = TaskStatusTracker.currentStatus
                if (current != null && current.phase != "idle" &&
                    TaskStatusTracker.currentKey == key
                ) {
                    TaskStatusTracker.currentStatus = TaskStatus(
                        revision = current.revision,
                        epoch = current.epoch,
                        phase = "idle",
                        status = null,
                        subagents = null,
                    )
                    TaskStatusTracker.currentKey = null
                    TaskStatusTracker.alertPending = false
                    statusChanged = true
                }
            }
            // The refresh is scheduled outside the lock, and only when the status actually
            // changed.
            if (statusChanged) {
                RuntimeSupport.scheduleKeepAliveRefresh(context)
            }
            Unit
        }
        else -> run {
            val key = arg as TaskTurnKey
            // Under the registry lock, removes every pending notification id in this conversation
            // whose key differs from arg and drops the conversation once empty; entries {1→arg,
            // 2→other} leave only 1 and return [2].
            val (pendingRegistry, platform) = ServiceLocator.getAttentionPipeline(context)
            val conversationId = key.appConversationId
            val ids = synchronized(pendingRegistry.lock) {
                val byConv = pendingRegistry.byConversation[conversationId] ?: return@synchronized emptyList<Int>()
                val stale = ArrayList<Int>()
                val iter = byConv.entries.iterator()
                while (iter.hasNext()) {
                    val entry = iter.next()
                    if (entry.value != key) {
                        stale.add(entry.key)
                        iter.remove()
                    }
                }
                if (byConv.isEmpty()) {
                    pendingRegistry.byConversation.remove(conversationId)
                }
                stale
            }
            // Cancels run after the lock is released, each inside runCatching so one failed cancel
            // does not stop the rest.
            for (id in ids) {
                val notifier = platform.notifier
                runCatching {
                    NotificationManagerCompat.from(notifier.context).cancel(id)
                }
            }
            Unit
        }
    }
}
