package app.notice

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager
import android.view.KeyEvent
import app.bridge.CodexStartTask
import app.coroutine.ContextFold
import app.location.MainHandler
import app.phone.ipc.PhoneProbeTask
import app.phoneuse.PhoneUseCallbacks
import app.phoneuse2.GateCheckTask
import com.bririlor.bririlor.R
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.max

/**
 * Keeps overlay state in one immutable Lifecycle snapshot swapped by compare-and-set, so show,
 * hide and retire can race from any thread; view work is handed to the main thread.
 */
class PhoneOverlayController(
    @JvmField val window: PhoneOverlayWindow,
    val platform: () -> Any?,
    val labelFactory: LabelFactory,
    val ownerProvider: () -> PhoneOverlayOwner?,
) {
    val mainThread = MainHandler(Handler(Looper.getMainLooper()))
    val awaitTimeoutMillis: Long = 1000L
    val idleTimeoutMillis: Long = 30_000L
    val clock: () -> Long = { SystemClock.elapsedRealtimeNanos() }
    val debounceMillis: Long = 100L
    val sleepAction: (Long) -> Unit = PhoneUseCallbacks(15).let { sleep -> { millis: Long -> sleep(millis); Unit } }
    val eventLog: (String, Long) -> Unit = ContextFold(6).let { log -> { event: String, ts: Long -> log(event, ts); Unit } }
    /**
     * Starts with nothing wanted, not idle, and with no owner or retired owner.
     */
    @JvmField
    val state = AtomicReference(Lifecycle(0L, 0L, false, 0L, false, null, null))
    @JvmField
    val visibleFlag = AtomicBoolean(false)
    val softFailLogged = AtomicBoolean(false)
    val wakeScheduled = AtomicBoolean(false)
    val idleTimeoutLogged = AtomicBoolean(false)
    val contentPending = AtomicBoolean(false)
    val shownSinceIdle = AtomicBoolean(false)
    val pendingRetire = AtomicBoolean(false)

    /** Shows the overlay for [owner]. */
    fun show(owner: PhoneOverlayOwner) = show(SystemClock.uptimeMillis(), owner)

    fun hide() = hide(SystemClock.uptimeMillis())

    /** Runs [task] on the main thread, after what is already queued there. */
    fun post(task: () -> Any?) {
        mainThread.handler.post { task() }
    }

    fun show(ts: Long) = show(ts, null)

    private fun show(ts: Long, named: PhoneOverlayOwner?) {
        // Retries until the compare-and-set wins; the side effects below run once, only for the
        // winning snapshot.
        while (true) {
            val current = state.get()
            // A show older than the latest hide is dropped: after hide(200), show(150) is ignored,
            // but show(200) passes.
            if (ts < current.hiddenFloor) {
                Log.i("keva-phone-overlay", "PU5A_OVERLAY_STALE_SHOW")
                return
            }
            // Read again on every retry, so a changed owner is seen; an owner the caller named wins.
            val callerOwner = named ?: ownerProvider()

            // A retired owner blocks shows from an unknown or matching owner.
            val retired = current.retiredOwner
            if (retired != null && (callerOwner == null || retired.matches(callerOwner))) {
                Log.i("keva-phone-overlay", "CAP2_OVERLAY_RETIRED_SHOW")
                return
            }
            eventLog("show", ts)
            // lastShown only grows, so a later hide with a smaller timestamp is rejected.
            // Resetting lastCommandNanos restarts the idle window. A null caller keeps the
            // previous owner.
            val next = current.copy(
                lastShown = max(current.lastShown, ts),
                wanted = true,
                lastCommandNanos = clock(),
                idle = false,  // any show lifts idle
                owner = callerOwner ?: current.owner,
                retiredOwner = null,
            )
            if (state.compareAndSet(current, next)) {
                // Only the hidden-to-shown transition resets these flags; repeated shows leave
                // them alone.
                if (!current.wanted) {
                    // First show since hidden: re-arm the idle log and mark content pending.
                    idleTimeoutLogged.set(false)
                    contentPending.set(true)
                    shownSinceIdle.set(true)
                }
                // No-op while an idle check is already pending.
                scheduleIdleCheck(idleTimeoutMillis)
                runOnMain(OverlayTask(this, 2))
                return
            }
        }
    }

    fun hide(ts: Long) {
        while (true) {
            val current = state.get()
            // A hide older than the latest show is dropped; an equal timestamp still hides.
            if (ts < current.lastShown) {
                Log.i("keva-phone-overlay", "PU5A_OVERLAY_STALE_HIDE")
                return
            }
            eventLog("hide", ts)
            // hiddenFloor only grows, so shows older than any accepted hide stay rejected.
            val next = current.copy(
                hiddenFloor = max(current.hiddenFloor, ts),
                wanted = false,
                owner = null,
            )
            if (state.compareAndSet(current, next)) {
                contentPending.set(false)
                runOnMain(OverlayTask(this, 6))
                return
            }
        }
    }

    // Hides the overlay and remembers the retired owner; ignored when the
    // current owner belongs to a different invocation.
    fun retire(invocationId: PhoneOverlayOwner) {
        while (true) {
            val current = state.get()
            // Nothing shown means nothing to retire, and retiredOwner stays unchanged.
            if (!current.wanted) return
            val currentOwner = current.owner
            // A null current owner is retired by any caller.
            if (currentOwner != null && !currentOwner.matches(invocationId)) {
                Log.i("keva-phone-overlay", "CAP2_OVERLAY_RETIRE_STALE")
                return
            }
            // The current owner is kept when it has a turn token, because it is more specific. A
            // retired owner with a null token blocks every show in that conversation.
            val retiredOwner = when {
                currentOwner != null && currentOwner.turnToken != null -> currentOwner
                else -> invocationId
            }
            val next = current.copy(
                hiddenFloor = max(current.hiddenFloor, current.lastShown),
                wanted = false,
                owner = null,
                retiredOwner = retiredOwner,
            )
            if (state.compareAndSet(current, next)) {
                contentPending.set(false)
                runOnMain(OverlayTask(this, 4))
                return
            }
        }
    }

    fun showCursorStatus(event: InputEvent, gate: GateCheckTask) {   // per-gesture label
        // Blocks the caller for up to awaitTimeoutMillis (1000 ms) below, then, for an acknowledged
        // gesture, sleeps for its recorded wait, so it returns early when nothing is shown.
        if (!state.get().wanted) return
        val strings = labelFactory
        val primitive = when (event) {
            is TapInput -> TapGesture(event.xCoord, event.yCoord)
            is SwipeInput -> SwipeGesture(event.fromX, event.fromY, event.toX, event.toY, event.durationMillis)
            is TypeTextEvent -> {
                val bounds = event.focusBounds
                val label = strings.getString(R.string.phone_status_type_text)
                // A field with zero or negative width falls back to a scaled label.
                if (bounds != null && bounds.right > bounds.left) {
                    // Centred over the field's top edge, e.g. left 100 and right 300 give x 200.
                    Label(label, (bounds.left + bounds.right) / 2f, bounds.top)
                } else {
                    labelFactory.createScaledItem(label, 0.5f)
                }
            }
            is KeyPress -> {
                val resourceId = when (event.keyCode) {
                    KeyEvent.KEYCODE_HOME -> R.string.phone_status_key_home
                    KeyEvent.KEYCODE_BACK -> R.string.phone_status_key_back
                    KeyEvent.KEYCODE_ENTER -> R.string.phone_status_key_enter
                    KeyEvent.KEYCODE_APP_SWITCH -> R.string.phone_status_key_recents
                    else -> null
                }
                if (resourceId != null) {
                    labelFactory.createScaledItem(strings.getString(resourceId), 0.9f)
                } else {
                    // Key codes not listed above get a generic key label.
                    labelFactory.createScaledItem(strings.getString(R.string.phone_status_key_value), 0.9f)
                }
            }
            is LaunchEvent -> labelFactory.createScaledItem(
                strings.formatString(R.string.phone_status_launching, strings.getAppLabel(event.packageName)),
                0.35f,
            )
            // Other inputs have no label of their own.
            else -> return
        }
        // Remembers the last launched app so later gestures can name it.
        val appStrings = labelFactory
        // Until the first launch event, this reads null, and taps get no app label.
        val appName = when (event) {
            is LaunchEvent -> appStrings.getAppLabel(event.packageName).also { labelFactory.third = it }
            else -> labelFactory.third as String?
        }
        val label = when (event) {
            is TapInput -> appName?.let { appStrings.formatString(R.string.phone_status_in_app, it) }
            is SwipeInput -> appStrings.getString(R.string.phone_status_swipe)
            is TypeTextEvent -> appStrings.getString(R.string.phone_status_type)
            is KeyPress -> when (event.keyCode) {
                KeyEvent.KEYCODE_HOME -> appStrings.getString(R.string.phone_status_went_home)
                KeyEvent.KEYCODE_BACK -> appStrings.getString(R.string.phone_status_back)
                else -> null
            }
            is LaunchEvent -> appName?.let { appStrings.formatString(R.string.phone_status_launching, it) }
            else -> null
        }
        // The main-thread task receives the latch and the wait holder, and this thread reads
        // them after the wait.
        val latch = CountDownLatch(1)
        val waitMillis = AtomicLong(0L)
        runOnMain(
            CodexStartTask(
                this,
                gate,
                primitive,
                label,
                waitMillis,
                event,
                latch,
            )
        )
        // A timeout leaves this false, so nothing is passed on.
        var acknowledged = false
        try {
            acknowledged = latch.await(awaitTimeoutMillis, TimeUnit.MILLISECONDS)
        } catch (ignored: InterruptedException) {
            // Restores the interrupt flag so callers still see the interruption.
            Thread.currentThread().interrupt()
        }
        // Only an acknowledged gesture with a recorded wait makes this thread sleep for it.
        if (acknowledged && waitMillis.get() > 0L) {
            val moveMillis = waitMillis.get()
            try {
                sleepAction(moveMillis)
            } catch (ignored: InterruptedException) {
                Thread.currentThread().interrupt()
            }
        }
    }

    fun reset() {
        runOnMain(OverlayTask(this, 7))
    }

    fun checkIdle() {
        // Cleared first so the reschedule below can post again.
        wakeScheduled.set(false)
        while (true) {
            val current = state.get()
            if (!current.wanted) return
            // If the last command was 12 s ago, remaining is 30 000 − 12 000 = 18 000 ms.
            val idleNanos = clock() - current.lastCommandNanos
            if (idleNanos < TimeUnit.MILLISECONDS.toNanos(idleTimeoutMillis)) {
                val remaining = idleTimeoutMillis - TimeUnit.NANOSECONDS.toMillis(idleNanos)
                // Never schedules a delay below 1 ms.
                scheduleIdleCheck(if (remaining < 1L) 1L else remaining)
                return
            }
            // Already idle; the transition and its task run once per idle period.
            if (current.idle) return
            if (state.compareAndSet(current, current.copy(idle = true))) {
                // Logged once per shown period; show re-arms it.
                if (idleTimeoutLogged.compareAndSet(false, true)) {
                    Log.i("keva-phone-overlay", "PU5B_OVERLAY_IDLE_TIMEOUT")
                }
                // runIfVisible checks wanted again before posting.
                runIfVisible(OverlayTask(this, 5))
                return
            }
        }
    }

    // Attaches or detaches the overlay views so they follow the wanted state.
    fun syncVisibility() {
        val wanted = state.get().wanted
        val visible = visibleFlag.get()
        // When both agree and the overlay is wanted, a capsule parked in the slot is re-added
        // unless blocked.
        if (wanted == visible) {
            if (wanted && !window.capsuleState.blocked) {
                window.reattachCapsule()
                return
            }
        } else if (wanted) {
            // On failure visibleFlag stays false, so the next sync tries to attach again. The
            // soft-fail line is logged once per controller.
            val attached = if (window.hasOverlayPermission()) window.attach() else false
            if (!attached && softFailLogged.compareAndSet(false, true)) {
                Log.i("keva-phone-overlay", "PU5A_OVERLAY_SOFT_FAIL: no cursor this session (commands still run)")
            }
            visibleFlag.set(attached)
        } else {
            window.detach()
            visibleFlag.set(false)
        }
    }

    // Only one idle check is pending at a time.
    fun scheduleIdleCheck(delayMillis: Long) {
        // Only one idle check is pending at a time. Later calls are dropped until checkIdle clears
        // the flag.
        if (!wakeScheduled.compareAndSet(false, true)) {
            return
        }
        val task = OverlayTask(this, 3)
        mainThread.handler.postDelayed({ task() }, delayMillis)
    }

    fun runIfVisible(action: () -> Any?) {
        if (!state.get().wanted) {
            return
        }
        runOnMain(GuardedTask(this, action))
    }

    fun runOnMain(action: () -> Any?) {
        // On the main thread the action runs synchronously, so the caller sees its effects at
        // once. Elsewhere it is posted.
        if (Looper.myLooper() == mainThread.handler.looper) {
            action()
            return
        }
        mainThread.handler.post { action() }
    }

    companion object {
        private const val OVERLAY_STOP = 27
        private const val USER_TAKEOVER = 7

        /** The overlay of the running phone use; null until one was made. */
        @Volatile
        @JvmStatic
        var current: PhoneOverlayController? = null

        /** The overlay, made on first use; it shows for the agent's conversation and turn. */
        @JvmStatic
        fun obtain(context: Context): PhoneOverlayController = current ?: synchronized(this) {
            current ?: run {
                val appContext = context.applicationContext
                val window = PhoneOverlayWindow(appContext, appContext.getSystemService(WindowManager::class.java))
                // The platform stop ends the agent's phone task of its conversation.
                val stop = {
                    app.phoneuse.PhoneUseRepository.instance?.returnCoordinator?.agentConversationId
                        ?.let { PhoneUseCallbacks(22).invoke(it) }
                }
                PhoneOverlayController(window, stop, LabelFactory(appContext)) {
                    app.phoneuse.PhoneUseRepository.instance?.returnCoordinator?.let {
                        app.runtime.DispatchLambda(6, it).invoke() as PhoneOverlayOwner?
                    }
                }.also { controller ->
                    // Close hides the overlay and stops (DispatchLambda's overlay stop, the opId
                    // without a branch of its own); next, shown while the agent waits for the
                    // user, brings the app back for the answer.
                    window.onFirstFrame = { app.runtime.DispatchLambda(OVERLAY_STOP, controller).invoke() }
                    window.onCapsuleHidden = {
                        app.phoneuse.PhoneUseRepository.instance?.returnCoordinator
                            ?.let { app.runtime.DispatchLambda(5, it).invoke() }
                    }
                    // Open app hands the phone to the user (DispatchLambda's capsule takeover): the
                    // agent's commands are refused until Resume.
                    window.onCursorHidden = { app.runtime.DispatchLambda(USER_TAKEOVER, controller).invoke() }
                    // Resume, shown during a handoff, lifts it: the agent's commands run again, the
                    // capsule goes back to working, and the agent's conversation gets a "continue"
                    // prompt (DispatchLambda's continue request) that the app hands to Dart.
                    window.onIdle = {
                        app.phoneuse2.PhoneIpcHost.runtime?.commandRunner?.dismissHandoff()
                        controller.post(StateUpdateTask({ true }, controller, 1))
                        app.phoneuse.PhoneUseRepository.instance?.returnCoordinator?.let {
                            app.runtime.DispatchLambda(8, it).invoke()
                            it.deliverContinuePrompts()
                        }
                    }
                    current = controller
                }
            }
        }
    }
}
