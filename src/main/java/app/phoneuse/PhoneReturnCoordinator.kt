package app.phoneuse

import app.AppServices
import bus.BusTask
import candidate.CandidateFactory
import diagnostics.ConversationIds
import app.diagnostics2.DeviceDiagnostics
import filter.TaskQuestionFilter
import host.HostRegistry
import launch.BlockReason
import app.runtime.ServiceHolder
import app.runtime.TaskInvoker
import links.TargetRegistry
import model.ConversationTarget
import app.task.PostResult
import app.task.TaskTurnKey
import notification.CachedCandidate
import app.phoneuse3.PhoneUseNotificationController
import app.phoneuse3.PendingQuestion
import notification.PostedQuestion
import notification.ReturnCandidate
import poster.NotificationRegistry
import prompt.QuestionPrompter
import store.QuestionStore
import task.ActiveTask
import util.Clock

import android.content.Context
import android.content.Intent
import android.os.SystemClock

import com.bririlor.bririlor.MainActivity

import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicLong

/**
 * Coordinates returning to the app after phone use: caches a return candidate per question, posts
 * the return notification, and queues the start on the worker, throttled and gated by block
 * reasons.
 */
class PhoneReturnCoordinator internal constructor(
    internal val appContext: Context,
    internal val notifications: PhoneUseNotificationController,
    private val returnAdvisory: Clock,
    private val worker: ExecutorService,
    internal val taskSource: PhoneUseRepository,
    internal val settingsProvider: CursorView,
    private val taskProvider: CursorView,
    dispatchLambda: () -> Any?,
) {
    private val pendingCache = QuestionPrompter(NotificationRegistry(appContext))
    private val questionStore = QuestionStore(LocalCallback(7))
    private val pendingQuestions = PendingQuestionRegistry()

    /** The question or handoff notice shown for the agent's conversation now; guarded by its lock. */
    val returnState = ReturnState(pendingCache.registry)

    /**
     * The conversation the agent works in, and its turn, as the app last set them; they make the
     * active target, task and turn that returns are posted for.
     */
    @Volatile
    var agentConversationId: String? = null
        set(value) {
            field = value
            val target = ConversationIds.normalize(value)?.let { id ->
                TargetRegistry.get().find(id) ?: ConversationTarget(id).also { TargetRegistry.get().register(it) }
            }
            activeSince = if (target != null && target != activeTarget) SystemClock.elapsedRealtime() else if (target == null) -1L else activeSince
            activeTarget = target
        }

    @Volatile
    var agentTurnToken: String? = null
        set(value) {
            field = value
            activeTurnId = value
        }

    @Volatile
    var agentGeneration: Long = -1L

    @Volatile
    var agentSession: TaskTurnKey? = null
        set(value) {
            field = value
            activeTaskId = value?.nativeInstanceToken
        }

    /** The conversation the user sees in the app; null when none. */
    val visibleConversation = VisibleConversation()

    /** The return that waits for the user, if any. */
    val pendingReturn = PendingReturn()

    /** Counts the agent's phone activity, so a return can tell whether anything happened since. */
    val hostBridge = HostBridge()

    /** "Continue" prompts of conversations, one per conversation; guarded by its lock. */
    val sessionRegistry = ContinueRegistry()

    /** Hands a "continue" prompt to the app's Dart side (MainActivity's EventForwarder); null without one. */
    @Volatile
    var continueForwarder: ((Any?) -> Any?)? = null

    /** When the last return to the app was asked for (elapsed ms); -1 before any. */
    @Volatile
    var lastReturnAt: Long = -1L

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

    private val throttle = Clock({ SystemClock.elapsedRealtime() })
    internal val foregroundStarter = ForegroundStarter(
        appContext.packageName,
        dispatchLambda,
        TaskInvoker(this, 7),
        ::readForegroundThroughLiveHost,
        { app.phoneuse2.PhoneAccessibilityService.currentPackageName.ifEmpty { null } },
        { !notifications.canPostNotifications() },
        ::startKevaActivityForReturn,
        ::startKevaActivityForReturnViaHost,
        { host.HostRegistry.current == null },
        ::confirmReturnResume,
        ::postReturnStoppedIfLive,
        { hostBridge.answeredMark() },
    ) { reason, decision, direct ->

        DeviceDiagnostics.log(
            "CTL_RETURN_START", currentState().generation,
            "reason" to reason.name, "state" to ForegroundStarter.describeState(decision), "direct" to direct,
        )
    }

    /** Whether the app's main activity is in front (resumed); read under [lock]. */
    fun isReady(): Boolean = synchronized(lock) { mainResumed }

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
                    bus.post(BusTask({ updateReturnAdvisory(false, isReady()) }, bus, 1))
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
            (settingsProvider.invoke() as PhoneUseSnapshot).generation,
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
                val identity = agentIdentity()
                if (identity != null) {
                    synchronized(returnState.lock) { returnState.secondaryQuestion = PendingQuestion(identity, questionId, requestId) }
                }
                // The question waits for its answer (onQuestionAnswered) under the host session it was asked in.
                val sessionKey = HostRegistry.current?.state?.currentSession()?.id()
                synchronized(pendingQuestions.lock) {
                    pendingQuestions.entries[sessionKey] = PendingQuestionRegistry.Entry(questionId, sessionKey, activeTaskId, false)
                }
                pendingReturn.record(identity, ReturnReason.AWAITING_USER)
            }
        }
        val snapshot = taskSource.store.current()
        val cancelled = HostRegistry.current?.state?.isCancelled() ?: false
        val epoch = snapshot.generation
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
                    lastReturnAt = now
                }
                val startConversationId = ConversationIds.normalize(conversationId)
                val startEpoch = snapshot.generation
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

    /** The published phone-use state. */
    fun currentState(): PhoneUseSnapshot = settingsProvider.invoke() as PhoneUseSnapshot

    /** The turn that owns [conversationId] now; null when no turn runs in it. */
    fun findSession(conversationId: String?): TaskTurnKey? =
        ConversationIds.normalize(conversationId)?.let { ServiceHolder.transport.currentKey(it) }

    /** The alert identity of the agent's conversation and turn; null while they are not known. */
    fun agentIdentity(): app.phoneuse3.PhoneUseAlertIdentity? {
        val conversationId = ConversationIds.normalize(agentConversationId) ?: return null
        return app.pairing.PairingKeyFactory.createIdentity(
            conversationId, agentConversationId, agentTurnToken, null, agentSession,
            { id: Any? -> findSession(id as String?) }, agentGeneration,
        )
    }

    /** Hands each "continue" prompt not yet acknowledged to the app, on the main thread. */
    fun deliverContinuePrompts() {
        val forwarder = continueForwarder ?: return
        val pending = synchronized(sessionRegistry.lock) { sessionRegistry.entries.values.filter { !it.delivered } }
        pending.forEach { forwarder(it) }
    }

    /**
     * The app showed the "continue" prompt [continueId]; it leaves the registry, so the
     * conversation's next handoff makes a new one.
     */
    fun acknowledgeContinue(continueId: String?) {
        if (continueId.isNullOrBlank()) return
        val registry = sessionRegistry
        synchronized(registry.lock) {
            for ((key, entry) in registry.entries.entries.toList()) {
                if (entry.id == continueId) registry.entries.remove(key)
            }
        }
    }

    /**
     * Posts the finished (or, with [failed], failed) notice of [generation] for [conversationId],
     * while that generation is still the current one.
     */
    fun postTaskFinishedIfLive(generation: Long, conversationId: String?, failed: Boolean): Boolean {
        if (currentState().generation != generation) return false
        return PhoneUseFinishedNotifier(this, generation, conversationId, if (failed) 1 else 0).invoke()
    }

    // The app in front as the live helper host reads it (DispatchLambda's live-host query).
    @Suppress("UNUSED_PARAMETER")
    private fun readForegroundThroughLiveHost(): String? = app.runtime.DispatchLambda(26, this).invoke() as String?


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

    // The helper host starts the app (LambdaAdapter's host return): the request's conversation goes
    // with the start, and its foreground app as the summary.
    private fun startKevaActivityForReturnViaHost(
        request: HostStartRequest
    ): HostStart? = app.runtime.LambdaAdapter(
        1, this, PhoneReturnCoordinator::class.java, "startKevaActivityForReturnViaHost",
        "startKevaActivityForReturnViaHost(Lapp/phoneuse/HostStartRequest;)Lapp/phoneuse/HostStart;", 0, 15,
    ).invoke(PhoneUseCheckResult(request.reason, request.foregroundPackage, request.conversationId, request.stillValid)) as HostStart?

    // Waits for the app to come to the front after a start (CallbackDispatcher's return-confirmation
    // op); [isResumed] runs when the wait ends without it.
    @Suppress("UNUSED_PARAMETER")
    private fun confirmReturnResume(timeoutMs: Long, viaHost: Boolean, isResumed: () -> Any?): Boolean =
        app.runtime.CallbackDispatcher(
            3, this, PhoneReturnCoordinator::class.java, "confirmReturnResume",
            "confirmReturnResume(JZLkotlin/jvm/functions/Function0;)Z", 0, 6,
        ).invoke(timeoutMs, viaHost, isResumed) as Boolean

    // The notice that brings the person back when the app is not started (ContextFold's return
    // notification): the conversation's return notice, else the stopped notice, while the generation is live.
    @Suppress("UNUSED_PARAMETER")
    private fun postReturnStoppedIfLive(p: String?, t: TaskTurnKey?): Boolean = app.coroutine.ContextFold(4).invoke(currentState().generation, p) as Boolean


    /** The conversation the user sees in the app. */
    class VisibleConversation {
        @Volatile
        var id: String? = null
    }

    /** A return waiting for the user, to [target] for [reason]; guarded by [lock]. */
    inner class PendingReturn {
        val lock = Any()
        var entry: Entry? = null

        /** Drops the return notification of a pending return that no longer applies. */
        val listener = Listener()

        fun record(target: app.phoneuse3.PhoneUseAlertIdentity?, reason: ReturnReason) {
            if (target == null) return
            synchronized(lock) { entry = Entry(target, reason) }
        }

        inner class Listener {
            fun cancel(conversationId: String, reason: ReturnReason) {
                DeviceDiagnostics.log("CTL_RETURN_DROPPED", currentState().generation, "reason" to reason.name)
                pendingCache.registry.cancel(ConversationTarget(conversationId), "return")
            }
        }
    }

    data class Entry(val target: app.phoneuse3.PhoneUseAlertIdentity, val reason: ReturnReason)

    /** Marks the agent's phone activity; the app compares marks to see whether anything happened. */
    class HostBridge {
        private val mark = AtomicLong(0L)
        // The mark a handled return last answered; activity up to it needs no return.
        private val answered = AtomicLong(0L)

        fun activityMarkProvider(): Long = mark.get()

        fun markActivity(): Long = mark.incrementAndGet()

        fun answeredMark(): Long = answered.get()

        fun markAnswered() = answered.set(mark.get())
    }

    /** The "continue" prompts by conversation; [counter] numbers them. Guarded by [lock]. */
    class ContinueRegistry {
        val lock = Any()
        val entries = LinkedHashMap<String?, ConversationEntry>()
        var counter = 0
    }

    /**
     * The pending handoff or question and the agent's pending attention question shown for the
     * agent, and the registry they are posted with.
     */
    class ReturnState(val registry: NotificationRegistry) {
        val lock = Any()
        var pending: PendingQuestion? = null

        /** The primary pending question: the one the handoff notice sets in [pending]. */
        val primaryQuestion: PendingQuestion? get() = pending

        /** The secondary pending question: the agent's last posted attention question. */
        var secondaryQuestion: PendingQuestion? = null
    }
}
