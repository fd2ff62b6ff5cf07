package app.phoneuse

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.bririlor.bririlor.phoneuse.adb.AdbError
import com.bririlor.bririlor.phoneuse.adb.AdbOperation
import io.flutter.plugin.common.EventChannel.EventSink
import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService

/**
 * The central phone-use object: it holds the published snapshot, the lock that guards the pairing
 * and connect bookkeeping, the serial executor that applies state updates, and the parts (pairing
 * session, preferences, setup and return coordinators, recovery controller) that its callers reach
 * through it. Every state update is applied on the executor, one at a time, and then published.
 */
class PhoneUseRepository internal constructor(
    val appContext: Context,
    internal val preferences: PhoneUsePreferences,
    val session: PairingSession,
    internal val setupController: PhoneUseSetupController,
    val returnCoordinator: PhoneReturnCoordinator,
    internal val useController: PhoneUseController,
    initialState: PhoneUseSnapshot,
) {
    val context: Context get() = appContext

    @JvmField
    val lock = Any()

    // Guards the pairing session's revision fields.
    val stateLock = Any()

    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    @JvmField
    val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor()

    val handler = Handler(Looper.getMainLooper())

    val store = StateStore(initialState)

    // The same store, under the name the runtime callers use.
    val state: StateStore get() = store

    // The pairing session under the names its other callers use.
    val pairingSession: PairingSession get() = session
    val revisionState: PairingSession get() = session

    internal var activeOperation: AdbOperation? = null
    internal var connectOperation: AdbOperation? = null

    @JvmField
    internal var pendingOperation: AdbOperation? = null

    @JvmField
    var pendingToken: Any? = null

    @JvmField
    var pendingSinceMs: Long = -1L

    // The session whose late cancellation may still close the connection; -1 when none.
    var cancellationSession: Long = -1L
    var connection: Closeable? = null

    @Volatile
    var takeoverRequested: Boolean = false

    // Navigation requests consumed once by consumeNavigationRequest, all guarded by lock.
    var pendingNavigation: Map<String, String>? = null
    var pendingGeneration: Long? = null
    var pendingRevision: Long? = null

    // Safe test page visibility, guarded by lock. No revision has been seen at first, so even -1 is
    // accepted once.
    var lastVisibilityRevision: Long = Long.MIN_VALUE
    var safeTestGeneration: Long = -1L
    var safeTestActive: Boolean = false
    var safeTestToken: Long? = null

    private var eventSink: EventSink? = null

    init {
        instance = this
    }

    /** True while [generation] is the generation of the published snapshot. */
    fun isActive(generation: Long): Boolean = store.current().generation == generation

    /** True while both the pairing session and the published snapshot are still the given ones. */
    fun isCurrent(sessionId: Long, generation: Long): Boolean =
        synchronized(lock) { session.generation == sessionId } && isActive(generation)

    /** Runs [task] on the serial executor. */
    fun enqueue(task: () -> Any?) {
        executor.execute { task() }
    }

    /** Applies [update] on the serial executor, unless [generation] has been replaced meanwhile. */
    fun enqueue(generation: Long, update: (PhoneUseSnapshot) -> Any?) {
        executor.execute {
            if (isActive(generation)) applyUpdate(update)
        }
    }

    /** Follow-up state action for [generation]; it is dropped once that generation is gone. */
    fun scheduleAfter(generation: Long, update: (PhoneUseSnapshot) -> Any?) = enqueue(generation, update)

    fun submit(task: () -> Any?) = enqueue(task)

    fun runSerialized(block: () -> Unit) = executor.submit(block)

    /** Replaces the snapshot with the result of [update] and publishes it. */
    fun applyUpdate(update: (PhoneUseSnapshot) -> Any?) {
        store.update { update(it) as PhoneUseSnapshot }
        publishState()
    }

    /** Sends the current snapshot to the listening state stream, on the main thread. */
    fun publishState() {
        val sink = synchronized(lock) { eventSink } ?: return
        val value = store.current().toMap()
        handler.post { sink.success(value) }
    }

    /** Event channel listen: the new sink replaces the previous one and gets the current state. */
    fun dispatchEvent(arguments: Any?, sink: EventSink) {
        synchronized(lock) { eventSink = sink }
        publishState()
    }

    /** Fails [generation] with [reason]: the connection stops with FAILED and that reason. */
    fun failSession(generation: Long, reason: FailureReason2) {
        enqueue(generation, StoppedStateUpdater(DiscoveryOutcome(ServiceState.FAILED, reason), 1))
    }

    /** Cancels the pending pairing poll of [generation] and forgets its token. */
    fun clearPending(generation: Long) {
        val operation = synchronized(lock) {
            if (!isActive(generation)) return
            val pending = pendingOperation
            pendingOperation = null
            pendingToken = null
            pendingSinceMs = -1L
            pending
        }
        operation?.cancel(AdbError.CANCELLED)
    }

    fun finishWith(generation: Long, reason: FailureReason2) = failSession(generation, reason)

    /** Holds the published snapshot; updates replace it whole. */
    class StateStore(initial: PhoneUseSnapshot) {
        @Volatile
        private var value: PhoneUseSnapshot = initial

        fun current(): PhoneUseSnapshot = value

        @Synchronized
        fun update(transform: (PhoneUseSnapshot) -> PhoneUseSnapshot): PhoneUseSnapshot {
            value = transform(value)
            return value
        }
    }

    companion object {
        @Volatile
        @JvmStatic
        var instance: PhoneUseRepository? = null
    }
}
