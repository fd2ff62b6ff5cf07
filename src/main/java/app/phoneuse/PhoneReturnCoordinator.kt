package app.phoneuse

import app.AppServices
import bus.BusTask
import callback.SharedCallback
import candidate.CandidateFactory
import diagnostics.ConversationIds
import app.diagnostics2.DeviceDiagnostics
import filter.TaskQuestionFilter
import host.HostRegistry
import launch.BlockReason
import app.runtime.TaskInvoker
import app.runtime.DispatchLambda
import app.runtime.LambdaAdapter
import links.TargetRegistry
import model.ConversationTarget
import app.task.PostResult
import app.task.TaskTurnKey
import notification.CachedCandidate
import app.phoneuse3.PhoneUseNotificationController
import notification.PostedQuestion
import notification.ReturnCandidate
import poster.NotificationRegistry
import probe.CoordinatorProbe
import prompt.QuestionPrompter
import state.ReturnSignals
import store.QuestionStore
import task.ActiveTask
import util.Clock

import android.content.Context
import android.content.Intent
import android.os.Handler

import com.bririlor.bririlor.MainActivity

import java.util.concurrent.ExecutorService

/**
 * Coordinates returning to the app after phone use: caches a return candidate per question, posts
 * the return notification, and queues the start on the worker, throttled and gated by block
 * reasons.
 */
class PhoneReturnCoordinator(
    private val appContext: Context,
    private val notifications: PhoneUseNotificationController,
    private val returnAdvisory: Clock,
    private val mainHandler: Handler,
    private val worker: ExecutorService,
    private val sessionMonitor: Any,
    private val sessionCommit: ErrorCode,
    private val taskSource: SetupStateBuilder,
    private val settingsProvider: CursorView,
    private val hostLauncher: LambdaAdapter,
    private val taskProvider: CursorView,
    private val liveHostProvider: CursorView,
    private val foregroundProvider: CursorView,
    dispatchLambda: DispatchLambda,
    hostBridge: LambdaAdapter
) {
    private val pendingCache = QuestionPrompter(NotificationRegistry(appContext))
    private val questionStore = QuestionStore(LocalCallback(7))
    private val signals = ReturnSignals()
    private val pendingQuestions = PendingQuestionRegistry()

    @Volatile
    var activeTaskId: String? = null

    @Volatile
    var activeTurnId: String? = null

    @Volatile
    var activeTarget: ConversationTarget? = null

    @Volatile
    var activeSince: Long = -1L

    /** Guards [mainResumed]; a return waiting on it is woken when the app comes to the front. */
    val lock = Any()

    private var mainResumed = false

    private val throttle = Clock(SharedCallback(23))
    private val foregroundStarter = ForegroundStarter(
        appContext.packageName,
        dispatchLambda,
        TaskInvoker(this, 7),
        ::readForegroundThroughLiveHost,
        SharedCallback(24),
        SharedCallback(25),
        ::startKevaActivityForReturn,
        ::startKevaActivityForReturnViaHost,
        SharedCallback(26),
        ::confirmReturnResume,
        ::postReturnStoppedIfLive,
        ReturnClock::current,
        CoordinatorProbe(this, 2)
    )

    /** Whether the app's main activity is in front (resumed); read under [lock]. */
    fun isReady(): Boolean = mainResumed

    /** The main activity calls this as it resumes (true) and pauses (false). */
    fun onMainResumed(resumed: Boolean) {
        synchronized(lock) {
            mainResumed = resumed
            (lock as Object).notifyAll()
        }
    }

    fun onQuestionAnswered(questionId: String?) {
        if (questionId != null && !questionId.isBlank()) {
            val registry = pendingQuestions
            // The match is removed inside the lock, so only one caller for a given question gets
            // it back and clears host state.
            val answered = synchronized(registry.lock) {
                val match = registry.entries.values.firstOrNull { it.questionId == questionId }
                if (match != null) {
                    registry.entries.remove(match.sessionKey)
                }
                match
            }
            if (answered != null) {
                val currentSessionId = HostRegistry.current?.state?.currentSession()?.id()
                if (currentSessionId != null) {
                    val sessionKey = answered.sessionKey
                    // The entry is already removed here, so an answer from another session drops
                    // it without resetting host action state or dismissing the prompt.
                    if (sessionKey != null && currentSessionId != sessionKey) {
                        return
                    }
                }
                val connection = HostRegistry.current
                if (connection != null) {
                    val state = connection.state
                    state.pendingAction.set(null)
                    state.actionActive.set(false)
                    state.actionTarget.set(null)
                    state.actionResult.set(null)
                }
                pendingCache.dismiss()
                val bus = AppServices.bus
                if (bus != null) {
                    bus.post(BusTask(SharedCallback(18), bus, 1))
                }
            }
        }
    }

    fun markTaskQuestionsHandled() {
        val task = taskProvider.invoke() as ActiveTask? ?: return
        val registry = pendingQuestions
        val filter = TaskQuestionFilter(this, task)
        synchronized(registry.lock) {
            // Iterates over a copy of the keys because entries are replaced inside the loop.
            for (key in registry.entries.keys.toList()) {
                val entry = registry.entries[key]
                if (entry == null || entry.handled || !filter.invoke(entry)) {
                    continue
                }
                registry.entries[key] = entry.copy(handled = true)
            }
        }
    }

    fun logReturnUnconfirmed(timeoutMs: Long, viaHost: Boolean) {
        DeviceDiagnostics.log(
            "CTL_RETURN_UNCONFIRMED",
            (settingsProvider.invoke() as PhoneUseSnapshot).sessionId,
            "timeoutMs" to timeoutMs,
            "viaHost" to viaHost
        )
    }

    /**
     * Suppressed calls change nothing; otherwise the advisory shows while not resumed, and mark
     * runs only when that value changes.
     */
    fun updateReturnAdvisory(suppressed: Boolean, resumed: Boolean) {
        val advisory = returnAdvisory
        if (suppressed) {
            return
        }
        val show = !resumed
        if ((advisory.source as () -> Boolean).invoke() == show) {
            return
        }
        (advisory.mark as (Boolean) -> Unit).invoke(show)
    }

    /**
     * Returns true only when a start task was queued. Caching and notification posting happen
     * first, so they still take effect when this returns false.
     */
    fun requestReturn(conversationId: String?, questionId: String?, turnKey: String?): Boolean {
        val store = questionStore
        val normalizedId = ConversationIds.normalize(conversationId)
        val created: ReturnCandidate? = if (normalizedId == null) {
            null
        } else {
            CandidateFactory.create(
                normalizedId,
                activeTaskId,
                activeTurnId,
                turnKey,
                activeTarget,
                LocalCallback(8),
                activeSince
            )
        }
        // Only a valid candidate with a non-blank question id is cached; otherwise nothing is
        // cached or posted.
        val candidate: ReturnCandidate? =
            if (created != null && questionId != null && !questionId.isBlank() && store.isValid(created)) {
                synchronized(store.lock) {
                    store.entries[questionId] = CachedCandidate(created, turnKey)
                    // Keeps at most 16 cached questions, dropping the oldest first.
                    while (store.entries.size > 16) {
                        val entries = store.entries
                        entries.remove(entries.keys.first())
                    }
                }
                created
            } else {
                null
            }
        val prompter = pendingCache
        if (candidate != null && questionId != null && !questionId.isBlank()) {
            val target = candidate.target
            // Uses the shared "return" request when the registry supports it, otherwise one
            // request per question.
            val requestId = if (prompter.registry.supportsRequest(target, "return")) {
                "return"
            } else {
                "question:$questionId"
            }
            val registry = prompter.registry
            // The posted record is kept only when the notification went out, so resolveQuestion
            // can cancel exactly that request.
            if (registry.store.post(target, requestId, false, null) != PostResult.NOT_POSTED) {
                synchronized(prompter.lock) {
                    prompter.posted = PostedQuestion(candidate, questionId, requestId)
                }
            }
        }
        val snapshot = taskSource.snapshot()
        val cancelled = HostRegistry.current?.state?.isCancelled() ?: false
        val epoch = snapshot.epoch
        // Cancellation wins over any other block reason.
        val blockReason = if (cancelled) BlockReason.CANCELLED else HostRegistry.blockReason(snapshot, epoch)
        if (blockReason == null) {
            val launcher = taskSource.launcher()
            if (launcher != null) {
                val throttle = this.throttle
                // Ignores repeated return requests within 3 seconds.
                synchronized(throttle) {
                    val now = (throttle.source as () -> Number).invoke().toLong()
                    // The mark moves only on an accepted start. Starts at 10000 ms, then 12500 is
                    // rejected and 13000 accepted.
                    val lastStart = throttle.mark as Long?
                    if (lastStart != null && now - lastStart < 3000L) {
                        return false
                    }
                    throttle.mark = now
                }
                val startConversationId = ConversationIds.normalize(conversationId)
                val startEpoch = snapshot.epoch
                val bus = AppServices.bus
                if (bus != null) {
                    // The bus callback and the worker task share the same snapshot epoch.
                    bus.post(BusTask(EpochCallback(this, startEpoch, 0), bus, 3))
                }
                worker.execute(ReturnStartTask(launcher, startConversationId, startEpoch, this))
                return true
            }
        }
        return false
    }

    fun clearHandledQuestions() {
        val registry = pendingQuestions
        synchronized(registry.lock) {
            for (entry in registry.entries.entries.toList()) {
                registry.entries[entry.key] = entry.value.copy(handled = false)
            }
        }
    }

    /**
     * Returns true only if the cached candidate was still valid, matched the posted notification,
     * and that notification was cancelled. Turn keys conflict only when both are non-null and
     * differ.
     */
    fun resolveQuestion(questionId: String?, turnKey: String?): Boolean {
        val store = questionStore
        val candidate: ReturnCandidate? = if (questionId != null && !questionId.isBlank()) {
            val cached = synchronized(store.lock) {
                store.entries[questionId]
            }
            if (cached != null) {
                val cachedTurnKey = cached.turnKey
                if (turnKey != null && cachedTurnKey != null && turnKey != cachedTurnKey) {
                    null
                } else {
                    val found = cached.candidate
                    if (!store.isValid(found)) null else found
                }
            } else {
                null
            }
        } else {
            null
        }
        if (candidate != null) {
            val cache = questionStore
            if (questionId != null && !questionId.isBlank()) {
                // The cache entry is removed before the posted check, so a mismatch below still
                // consumes it.
                synchronized(cache.lock) {
                    cache.entries.remove(questionId)
                }
            }
            val prompter = pendingCache
            if (questionId != null && !questionId.isBlank()) {
                val posted = synchronized(prompter.lock) {
                    // These returns leave the whole function, not just the synchronized block.
                    val current = prompter.posted ?: return false
                    if (current.candidate != candidate || current.questionId != questionId) {
                        return false
                    }
                    prompter.posted = null
                    current
                }
                return prompter.registry.cancel(posted.candidate.target, posted.requestId)
            }
        }
        return false
    }

    /**
     * The registry takes precedence; the active target is used only when its id equals the
     * normalized id.
     */
    fun findTarget(conversationId: String?): ConversationTarget? {
        val normalizedId = ConversationIds.normalize(conversationId)
        if (normalizedId != null) {
            val registered = TargetRegistry.get().find(normalizedId)
            if (registered != null) {
                return registered
            }
            val target = activeTarget
            if (target != null && target.id == normalizedId) {
                return target
            }
        }
        return null
    }

    @Suppress("UNUSED_PARAMETER")
    private fun readForegroundThroughLiveHost(): String? = null

    fun startKevaActivityForReturn(
        reason: ReturnReason,
        conversationId: String?
    ): Boolean {
        val normalizedId = ConversationIds.normalize(conversationId)
        val context = appContext
        val intent = Intent(context, MainActivity::class.java)
        // NEW_TASK is required when starting an activity from a non-activity context such as the
        // application context; REORDER_TO_FRONT brings an existing instance forward instead of
        // stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        // Any reason other than AWAITING_USER is reported as a finished task.
        if (reason == ReturnReason.AWAITING_USER) {
            intent.putExtra("phone_use_attention", "1")
        } else {
            intent.putExtra("phone_use_task_finished", "1")
        }
        if (normalizedId != null) {
            intent.putExtra("phone_use_conversation", normalizedId)
        }
        // Returns false instead of throwing if the activity cannot be started.
        return runCatching {
            context.startActivity(intent)
        }.isSuccess
    }

    @Suppress("UNUSED_PARAMETER")
    private fun startKevaActivityForReturnViaHost(
        request: HostStartRequest
    ): HostStart? = null

    @Suppress("UNUSED_PARAMETER")
    private fun confirmReturnResume(timeoutMs: Long, viaHost: Boolean, isResumed: () -> Boolean): Boolean = false

    @Suppress("UNUSED_PARAMETER")
    private fun postReturnStoppedIfLive(p: String, t: TaskTurnKey): Boolean = false

}
