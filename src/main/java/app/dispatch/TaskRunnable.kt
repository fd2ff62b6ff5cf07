/*
 * Dispatches one Runnable over many unrelated jobs: the constructors pair an untyped payload with
 * an integer kind, and run() casts the payload to the type that kind expects and performs that job
 * once on whichever thread executes it. Many kinds wrap a single invoke() call in one shared error
 * policy, where fatal errors are recorded as crashes and rethrown and everything else is recorded
 * and swallowed under a per-kind tag. A few kinds loop instead: kind 6 streams queued lines to a
 * socket, kind 7 repeats a runnable every three seconds, and kind 11 drains a task queue. The rest
 * update state held by the payload, some under the payload's own lock.
 */
package app.dispatch

import app.events.EventBus
import app.events.EventFactory
import app.events.EventFactory2
import androidx.media3.exoplayer.PlayerMessage as MessageHandler
import app.player.Player
import app.player.PlayerCore
import androidx.media3.exoplayer.ExoPlaybackException as PlayerException
import app.receivers.ReceiverBinding
import refresh.Refresher as NotificationRegistry
import app.watchdog.WatchdogOwner
import app.watchdog.WatchdogTimer
import app.result.MethodResult
import app.media.AudioSessionUpdate
import app.audio.AudioThread
import app.media.ControllerThread
import androidx.media3.common.util.Log as PlayerLog
import app.media.SessionTracker
import app.tracking.TrackerRef
import app.config.TaskQueue
import app.diagnostics.DiagnosticsRecorder
import app.diagnostics.RenameOrCancelTask
import app.galretec.util.ApsLocator
import app.galretec.util.NoisyAudioReceiver
import app.location.LocationFixJob
import app.notice.CursorView
import app.notice.OverlayTask
import app.notice.PhoneOverlayWindow
import app.phoneuse.PhoneUseController
import app.runtime.DispatchTask2
import app.runtime.RuntimeSupport
import app.runtime.TaskInvoker
import app.task.StopTask
import app.transcode.SocketConnection
import com.google.common.base.Ascii
import com.bririlor.bririlor.phoneuse.input.KevaImeService
import android.content.Context
import androidx.lifecycle.Lifecycle
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.text.TextUtils
import android.util.Log
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.util.Locale

/** Runs one of several small tasks, selected by [kind], against [payload]. */
class TaskRunnable(
    @JvmField val payload: Any?,
    @JvmField val kind: Int
) : Runnable {

    /**
     * Takes the kind first and the payload last, and drops the middle argument, so TaskRunnable(3,
     * x, stream) runs the stream-closing branch.
     */
    constructor(kind: Int, ignored: Any?, payload: Any?) : this(payload, kind)

    /**
     * Always builds a kind-21 runnable for the core; the Int argument is ignored, so any value
     * gives the same event dispatch.
     */
    constructor(core: PlayerCore, ignored: Int) : this(core as Any?, 21)

    override fun run() {
        // The payload's runtime type must match the kind, or the cast at the start of the branch
        // throws ClassCastException. Any kind outside 0 to 28, negative ones included, falls
        // through to the final branch, which treats the payload as the registry to refresh.
        when (kind) {
            0 -> {
                val listener = payload as IodSatelliteListener
                // Runs only when a request is pending and nothing has finished yet. Both flags are
                // flipped before notifyReady, so a second run of the same listener returns here
                // without notifying again.
                if (listener.finished || !listener.requested) {
                    return
                }
                listener.requested = false
                listener.finished = true
                listener.notifyReady()
            }

            1 -> {
                (payload as MethodResult).complete()
            }

            2 -> {
                (payload as DispatchTask2).invoke()
            }

            3 -> {
                val stream = payload as OutputStream
                try {
                    stream.close()
                } catch (e: Throwable) {
                    // A failure from close() is passed to wrapException rather than to the
                    // diagnostics recorder used by the other kinds.
                    ApsLocator.wrapException(e)
                }
            }

            4 -> {
                val job = payload as LocationFixJob
                try {
                    job.invoke()
                } catch (e: Throwable) {
                    // The error policy shared by the wrapped kinds: anything isFatalError accepts
                    // is recorded as a crash under the tag and rethrown to the executing thread,
                    // while any other Throwable is recorded as caught and run() returns normally.
                    if (RuntimeSupport.isFatalError(e)) {
                        DiagnosticsRecorder.recordCrash(e, "location#deadline", null)
                        throw e
                    }
                    DiagnosticsRecorder.recordCaught("location#deadline", e)
                }
            }

            5 -> {
                val job = payload as LocationFixJob
                try {
                    job.invoke()
                } catch (e: Throwable) {
                    // Same job type and policy as kind 4; the recorded tag is the only difference
                    // between the two kinds.
                    if (RuntimeSupport.isFatalError(e)) {
                        DiagnosticsRecorder.recordCrash(e, "location#post", null)
                        throw e
                    }
                    DiagnosticsRecorder.recordCaught("location#post", e)
                }
            }

            6 -> {
                val connection = payload as SocketConnection
                // Write queued lines until the stop marker or a result/error event
                try {
                    do {
                        // The cast assumes only strings are queued; the stop marker ends the loop
                        // and is never written.
                        val line = connection.sendQueue.take() as String
                        if (line == "\u0000") {
                            break
                        }
                        // A terminal line is still written and flushed before the loop ends. For
                        // example {"event":"result","ok":true} goes out with its newline and then
                        // the loop breaks, while {"event":"progress"} is written and the next line
                        // is taken.
                        val isTerminal = "\"event\":\"result\"" in line ||
                            "\"event\":\"error\"" in line
                        val out = connection.output
                        out.write(line.toByteArray(StandardCharsets.UTF_8))
                        // Each record is the line's UTF-8 bytes followed by a single newline byte,
                        // flushed before the next take.
                        out.write('\n'.code.toInt())
                        connection.output.flush()
                        // continue in a do-while jumps to the while(true) test, so a non-terminal
                        // line keeps the loop going.
                        if (!isTerminal) continue
                        break
                    } while (true)
                } catch (_: Throwable) {
                    // Any failure, from the take, the cast or a write, marks the connection as
                    // closing; the finally block marks it closed on every exit path, normal or
                    // not.
                    connection.closing = true
                } finally {
                    connection.closed = true
                }
            }

            7 -> {
                val runnable = payload as Runnable
                try {
                    // An interrupt during sleep throws InterruptedException, which ends the loop
                    // through the catch; one that arrives while runnable.run() executes leaves the
                    // flag set, so this check exits next time. Other exceptions from run()
                    // propagate out.
                    while (!Thread.currentThread().isInterrupted) {
                        // Sleeps before each call, so the first run happens three seconds after
                        // start, not immediately.
                        Thread.sleep(3000)
                        runnable.run()
                    }
                } catch (_: InterruptedException) {
                    // Interrupted: stop looping
                }
            }

            8 -> {
                val controller = payload as PhoneUseController
                try {
                    controller.recover()
                } catch (e: Throwable) {
                    if (RuntimeSupport.isFatalError(e)) {
                        DiagnosticsRecorder.recordCrash(e, "phone_use#recovery", null)
                        throw e
                    }
                    DiagnosticsRecorder.recordCaught("phone_use#recovery", e)
                }
            }

            9 -> {
                val invoker = payload as TaskInvoker
                try {
                    invoker.invoke()
                } catch (e: Throwable) {
                    if (RuntimeSupport.isFatalError(e)) {
                        DiagnosticsRecorder.recordCrash(e, "phone_use#setup", null)
                        throw e
                    }
                    DiagnosticsRecorder.recordCaught("phone_use#setup", e)
                }
            }

            10 -> {
                val task = payload as RenameOrCancelTask
                try {
                    task.invoke()
                } catch (e: Throwable) {
                    if (RuntimeSupport.isFatalError(e)) {
                        DiagnosticsRecorder.recordCrash(e, "phone_use#setup", null)
                        throw e
                    }
                    DiagnosticsRecorder.recordCaught("phone_use#setup", e)
                }
            }

            11 -> {
                val queue = payload as TaskQueue
                while (true) {
                    // The empty check and the running=false reset happen under one lock on
                    // queue.lock, so no other holder of that lock sees an empty list while running
                    // is still true from this drain.
                    val snapshot = synchronized(queue.lock) {
                        if (queue.items.isEmpty()) {
                            queue.running = false
                            null
                        } else {
                            queue.items.removeFirst()
                        }
                    } ?: break
                    try {
                        // The callback runs outside the lock, so items can be added meanwhile. An
                        // Exception from one item is swallowed and draining continues, but an
                        // Error ends the loop and leaves running true.
                        queue.callback.invoke(snapshot)
                    } catch (_: Exception) {
                        // Ignore and keep draining
                    }
                }
            }

            12 -> {
                // Unregisters the receiver from the context it was bound to; both fields are
                // stored untyped and cast here.
                val binding = payload as ReceiverBinding
                (binding.context as Context).unregisterReceiver(binding.receiver as NoisyAudioReceiver)
            }

            13 -> {
                val receiver = payload as NoisyAudioReceiver
                // Acts only while the notifier is active; the play-state value 3 is passed through
                // unchanged.
                if (receiver.notifier.active) {
                    receiver.settings.controller.updatePlayState(3, false)
                }
            }

            14 -> {
                val service = payload as KevaImeService
                try {
                    // Compares by identity, so a service that is not the current active one does
                    // nothing; errors follow the shared policy under the ime_visibility tag.
                    if (KevaImeService.activeService.get() === service) {
                        service.updateInputViewShown()
                    }
                } catch (e: Throwable) {
                    if (RuntimeSupport.isFatalError(e)) {
                        DiagnosticsRecorder.recordCrash(e, "phone_use#ime_visibility", null)
                        throw e
                    }
                    DiagnosticsRecorder.recordCaught("phone_use#ime_visibility", e)
                }
            }

            15 -> {
                val tracker = payload as SessionTracker
                // A null target ends the run before any state lock is taken.
                val ref = tracker.targetRef.get() as TrackerRef? ?: return
                val newState = tracker.source.currentState()
                val state = ref.state
                synchronized(state) {
                    // Once lastState holds a nonzero value, later runs return here unless forced
                    // is set; this return exits run() and releases the lock.
                    if (state.lastState != 0 && !state.forced) {
                        return
                    }
                    // A repeat of the same state is skipped only after a country has been
                    // resolved.
                    if (state.lastState == newState && state.country != null) {
                        return
                    }
                    // The new state is stored before the filter below, so states 1, 0 and 8 are
                    // recorded but produce no report.
                    state.lastState = newState
                    if (newState == 1 || newState == 0 || newState == 8) {
                        return
                    }
                    if (state.country == null) {
                        val ctx = state.context
                        // The network country from TelephonyManager is preferred; with no context,
                        // no telephony service or an empty code, the default locale's country is
                        // used. Either way it is upper-cased with ASCII rules, e.g. "gb" becomes
                        // "GB", and it is resolved only while country is null.
                        val operatorCountry = (ctx?.getSystemService("phone") as TelephonyManager?)
                            ?.networkCountryIso
                        state.country = if (ctx != null && operatorCountry != null &&
                            !TextUtils.isEmpty(operatorCountry)
                        ) {
                            Ascii.toUpperCase(operatorCountry)
                        } else {
                            Ascii.toUpperCase(Locale.getDefault().country)
                        }
                    }
                    state.mode = state.modeFor(newState)
                    val elapsed = SystemClock.elapsedRealtime()
                    // The first sample reports no duration: with sampleCount 0 it is 0, otherwise
                    // the elapsed gap truncated to Int, e.g. lastElapsed 10000 and now 12500 give
                    // 2500.
                    val durationMs =
                        if (state.sampleCount > 0) (elapsed - state.lastElapsed).toInt() else 0
                    // The report uses the totals gathered since the previous report, so it must
                    // run before the counters and buffer are reset below.
                    state.report(durationMs, state.accumulated, state.mode)
                    state.lastElapsed = elapsed
                    state.accumulated = 0L
                    state.pendingSamples = 0L
                    state.pendingBytes = 0L
                    val reorder = state.buffer
                    reorder.entries.clear()
                    // The buffer is emptied, its index set to -1 and its counts zeroed, so later
                    // samples start from a clean buffer.
                    reorder.index = -1
                    reorder.count = 0
                    reorder.total = 0
                }
            }

            16 -> {
                val invoker = payload as TaskInvoker
                try {
                    invoker.invoke()
                } catch (e: Throwable) {
                    if (RuntimeSupport.isFatalError(e)) {
                        // Kinds 16 and 17 share the phone_overlay#main tag, as kinds 9 and 10
                        // share phone_use#setup, so a crash record alone does not tell either pair
                        // apart.
                        DiagnosticsRecorder.recordCrash(e, "phone_overlay#main", null)
                        throw e
                    }
                    DiagnosticsRecorder.recordCaught("phone_overlay#main", e)
                }
            }

            17 -> {
                val task = payload as OverlayTask
                try {
                    task.invoke()
                } catch (e: Throwable) {
                    if (RuntimeSupport.isFatalError(e)) {
                        DiagnosticsRecorder.recordCrash(e, "phone_overlay#main", null)
                        throw e
                    }
                    DiagnosticsRecorder.recordCaught("phone_overlay#main", e)
                }
            }

            18 -> {
                val cursor = payload as CursorView
                // Clears attached and invalidates first; then, using one uptime reading, it either
                // schedules another frame while the model is busy at that instant or hands the
                // same time to onFrame.
                cursor.attached = false
                cursor.invalidate()
                val now = SystemClock.uptimeMillis()
                if (cursor.model.isBusyAt(now)) {
                    cursor.scheduleFrame()
                } else {
                    cursor.onFrame.invoke(now)
                }
            }

            19 -> {
                val window = payload as PhoneOverlayWindow
                try {
                    val tracker = window.sessionStartStore
                    val view = window.cursorView ?: return
                    val now = SystemClock.uptimeMillis()
                    // Retires the cursor only when a start time exists and at least 1500 ms have
                    // passed: started at 10000, now 11200 returns and now 11600 proceeds. Each
                    // early return exits run().
                    val started = tracker.lastStartedAt as Long?
                    if (started == null || now - started < 1500L) {
                        return
                    }
                    // The start time is cleared before removal, so a later run returns at the null
                    // check even if removal fails.
                    tracker.lastStartedAt = null
                    try {
                        window.windowManager.removeViewImmediate(view)
                    } catch (e: Throwable) {
                        // A failed removal goes to wrapException and does not stop the retirement;
                        // the view still moves to pendingCursorView below.
                        ApsLocator.wrapException(e)
                    }
                    window.cursorView = null
                    window.pendingCursorView = view
                    Log.i("keva-phone-overlay", "PU5A_OVERLAY_CURSOR_RETIRED")
                } catch (e: Throwable) {
                    if (RuntimeSupport.isFatalError(e)) {
                        DiagnosticsRecorder.recordCrash(e, "PU5B_CURSOR_RETIRE", null)
                        throw e
                    }
                    DiagnosticsRecorder.recordCaught("PU5B_CURSOR_RETIRE", e)
                }
            }

            20 -> {
                val player = payload as Player
                val audioState = player.audioState
                val result =
                    ApsLocator.getAudioManager(player.context)
                        .generateAudioSessionId()
                // A result of -1 is stored as 0 and any other id as is, e.g. 42 stays 42; the
                // stored value is then read back for the update.
                audioState.backgroundState = if (result == -1) 0 else result
                val sessionId = audioState.backgroundState
                val update = AudioSessionUpdate(audioState, sessionId, 0)
                val thread = audioState.thread as AudioThread
                // Posts only while the audio thread's looper thread is alive. Otherwise the update
                // is dropped, but backgroundState is already stored.
                if (thread.handler.looper.thread.isAlive) {
                    thread.post(update)
                }
            }

            21 -> {
                val bus = (payload as PlayerCore).eventBus
                // Dispatches with a fresh id from the same bus; the numeric codes are passed
                // through as given.
                bus.dispatch(bus.obtainId(), 1034, EventFactory(15))
            }

            22 -> {
                val job = payload as MessageHandler
                try {
                    // The empty synchronized block waits for any thread holding the job's monitor
                    // and gives this thread a happens-before view of that thread's writes before
                    // isCanceled is read.
                    synchronized(job) {}
                    // A message canceled after posting is not delivered.
                    if (job.isCanceled) {
                        return
                    }
                    try {
                        job.target.handleMessage(job.type, job.payload)
                    } finally {
                        // markAsProcessed(true) runs even when handleMessage throws.
                        job.markAsProcessed(true)
                    }
                } catch (e: PlayerException) {
                    PlayerLog.e("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e)
                    // A player exception from handleMessage is logged and rethrown unchecked;
                    // markAsProcessed has already run by then.
                    throw RuntimeException(e)
                }
            }

            23 -> {
                val bus = payload as EventBus
                bus.dispatch(bus.obtainId(), 1028, EventFactory(23))
                // The flush comes after the dispatch, in that order, on every run.
                bus.flusher.flush()
            }

            24 -> {
                val thread = payload as ControllerThread
                // Enqueues with -1 as the first argument; the event object is built fresh on every
                // run.
                thread.enqueue(-1, EventFactory2(17))
            }

            25 -> {
                val timer = payload as WatchdogTimer
                // The limit is 5 × 60 × 1000 = 300000 ms: 299999 does nothing, while 300000 flags
                // the owner and restarts the count at 0.
                if (timer.elapsedMs >= 5 * 60 * 1000L) {
                    (timer.ownerRef.owner as WatchdogOwner).timedOut = true
                    timer.elapsedMs = 0L
                }
            }

            26 -> {
                val counter = payload as androidx.lifecycle.y
                val registry = counter.f
                // Field names as given: when b is 0, c is set and ON_PAUSE is sent, so if a is
                // also 0 the next check sees c set and one run sends ON_PAUSE followed by ON_STOP.
                if (counter.b == 0) {
                    counter.c = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                // c may already be true from an earlier run, in which case ON_STOP is sent without
                // a new ON_PAUSE, and d is set after it.
                if (counter.a == 0 && counter.c) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    counter.d = true
                }
            }

            27 -> {
                val task = payload as StopTask
                try {
                    task.invoke()
                } catch (e: Throwable) {
                    if (RuntimeSupport.isFatalError(e)) {
                        // Kinds 27 and 28 run the same task type under the shared policy and
                        // differ only by their tag.
                        DiagnosticsRecorder.recordCrash(e, "turn_stop_timer_thread", null)
                        throw e
                    }
                    DiagnosticsRecorder.recordCaught("turn_stop_timer_thread", e)
                }
            }

            28 -> {
                val task = payload as StopTask
                try {
                    task.invoke()
                } catch (e: Throwable) {
                    if (RuntimeSupport.isFatalError(e)) {
                        DiagnosticsRecorder.recordCrash(e, "turn_stop_write_thread", null)
                        throw e
                    }
                    DiagnosticsRecorder.recordCaught("turn_stop_write_thread", e)
                }
            }

            else -> {
                (payload as NotificationRegistry).refresh()
            }
        }
    }
}
