/*
 * Lazily builds and caches process-wide task services: the turn-stop router, the task ledger, the
 * attention pipeline and the context holder. The getters use double-checked locking on this object
 * over a volatile field, so concurrent first calls build one instance. Building the ledger also
 * wires the shared transport's terminal and stop listeners. Building the router attaches one
 * interrupter per engine name and forwards committed stops to the Dart side. requestTurnInterrupt
 * resolves a conversation's turn to a key and hands it to the router.
 */
package app.task

import android.content.Context
import android.os.SystemClock
import app.alerts.TaskAlertBuilder
import app.diagnostics.ActionDispatcher
import app.ledger.LedgerState
import app.phoneuse.PhoneUseCallbacks
import app.runtime.KeepAliveAction
import app.runtime.LambdaAdapter
import app.runtime.RuntimeSupport
import app.runtime.ServiceHolder
import app.runtime.TaskAlertPlatform
import java.io.File
import location.service.LocationHub

object ServiceLocator {
    @Volatile private var router: TurnStopper? = null
    @Volatile private var taskNotifier: TaskLedger? = null
    @Volatile private var attentionPipeline: LocationHub? = null
    /**
     * Falls back to the given context when applicationContext is null; the other getters do not.
     */
    fun getTaskNotifier(context: Context): TaskLedger = taskNotifier ?: synchronized(this) {
        taskNotifier ?: buildTaskNotifier(context.applicationContext ?: context).also { taskNotifier = it }
    }
    fun getAttentionPipeline(context: Context): LocationHub {
        attentionPipeline?.let { return it }
        return synchronized(this) {
            attentionPipeline ?: buildAttentionPipeline(context.applicationContext).also {
                attentionPipeline = it
            }
        }
    }
    private fun buildAttentionPipeline(context: Context): LocationHub {
        val resources = TaskAlertResources { context }
        val alertBuilder = TaskAlertBuilder(context, resources)
        return LocationHub(
            clock = { SystemClock.elapsedRealtime() },
            wakeLockHolder = WakeLockHolder(
                alertBuilder,
                resources,
                TaskHub::isConversationVisible,
            ),
            notificationPlatform = TaskAlertPlatform(context),
        )
    }
    fun getRouter(context: Context): TurnStopper = router ?: synchronized(this) {
        router ?: buildRouter(context.applicationContext).also { router = it }
    }
    /**
     * The cached instance lives in TaskContextHolder.instance, so one set elsewhere is reused
     * here.
     */
    fun getContextHolder(context: Context): TaskContextHolder = TaskContextHolder.instance ?: synchronized(this) {
        TaskContextHolder.instance ?: TaskContextHolder(context.applicationContext).also {
            TaskContextHolder.instance = it
        }
    }
    /**
     * Interrupters are keyed by engine name: claude maps to kind 0, and codex to kind 1, which
     * takes the Codex path.
     */
    private fun buildRouter(context: Context): TurnStopper = TurnStopper(
        registry = ServiceHolder.transport,
        interrupters = mapOf(
            "claude" to NativeTurnInterrupter(context, 0),
            "codex" to NativeTurnInterrupter(context, 1),
        ),
        revocation = PhoneUseCallbacks(22),
        onTurnStopCommitted = { target, operationId ->
            deliverNativeTurnStoppedEvent(target.key, operationId)
        },
    )

    /** Tells the Dart side, on the task-status channel, that the turn [key] is stopped by [operationId]. */
    private fun deliverNativeTurnStoppedEvent(key: TaskTurnKey, operationId: String) {
        // If no status sender is set, the safe call sends nothing and the event is dropped.
        RuntimeSupport.postToMain("bririlor/task_status#turnStopped") {
            TaskStatusTracker.statusSender?.invokeMethod("turnStopped", key.toMap() + ("operationId" to operationId))
        }
    }
    /**
     * Runs once per process under the lock; besides building the ledger, it replaces the terminal
     * and stop listeners on the shared transport.
     */
    private fun buildTaskNotifier(context: Context): TaskLedger {
        val taskNotifier = TaskLedger(
            ledger = LedgerState(File(context.filesDir, "task_ledger.json")),
            logSink = ActionDispatcher(context),
            priorities = KeepAliveAction(context, 5),
        )
        val transportRegistry = ServiceHolder.transport
        // The adapter is given the ledger together with its onTerminal method name and signature,
        // which takes a TerminalRecord.
        transportRegistry.terminalListener = LambdaAdapter(
            1, taskNotifier, TaskLedger::class.java, "onTerminal", "onTerminal(Lapp/task/TerminalRecord;)V", 0, 25,
        )
        ServiceHolder.transport.stopListener = KeepAliveAction(context, 6)
        return taskNotifier
    }

    fun requestTurnInterrupt(
        context: Context,
        appConversationId: String,
        clientTurnUuid: String,
        operationId: String,
    ): Map<String, Any?> {
        val registry = ServiceHolder.transport
        val router = getRouter(context)
        // An unknown conversation or turn is reported as NOT_ACTIVE without touching the router.
        val key = registry.keyForTurn(appConversationId, clientTurnUuid) ?: return mapOf(
            "accepted" to false,
            "duplicate" to false,
            "errorCode" to "NOT_ACTIVE",
        )
        // The router's status is flattened into a map; errorCode and engine pass through as the
        // router sets them.
        val status = router.requestStop(key, operationId)
        return mapOf(
            "accepted" to status.accepted,
            "duplicate" to status.duplicate,
            "operationId" to status.operationId,
            "errorCode" to status.errorCode,
            "engine" to status.engine,
        )
    }
}
