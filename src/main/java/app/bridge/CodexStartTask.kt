package app.bridge

import app.core.SessionState
import app.diagnostics.DiagnosticsRecorder
import app.gate.ErrorCode
import app.notice.CursorModel
import app.notice.DotState
import app.notice.GestureMode
import app.notice.InputEvent
import app.notice.Label
import app.notice.LabelEvent
import app.notice.Lifecycle
import app.notice.MoveEvent
import app.notice.PhoneOverlayController
import app.notice.PhoneOverlayWindow
import app.notice.Position
import app.notice.SwipeEvent
import app.notice.StartSlot
import app.notice.SwipeGesture
import app.notice.TapEvent
import app.notice.TapGesture
import app.notice.TapInput
import app.notice.AlertDisposition as TimedEvent
import app.notice.CursorView
import app.phoneuse2.GateCheckTask
import app.phoneuse2.PhoneIpcController
import app.phoneuse2.PhoneUseAgentGateState
import app.runtime.CodexProcessManager
import app.runtime.EngineMutex
import app.runtime.LeaseOwner
import app.runtime.ProcessState
import app.runtime.RuntimeSupport
import app.window.WindowProvider
import android.os.SystemClock
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.hypot

/**
 * The fields are untyped, and kind decides their casts: 0 starts Codex and posts the result, 1
 * runs the gate checks, 2 applies an overlay gesture.
 */
class CodexStartTask(
    @JvmField val owner: Any?,
    @JvmField val name: Any?,
    @JvmField val context: Any?,
    @JvmField val arg: Any?,
    @JvmField val extraArgs: Any?,
    @JvmField val environment: Any?,
    @JvmField val callback: Any?,
    @JvmField val kind: Int,
) : () -> Any? {

    /**
     * The fields are not filled in parameter order. The gate goes into context and anchored into
     * arg; kind 2 reads them back from there.
     */
    constructor(
        owner: PhoneOverlayController,
        gate: GateCheckTask,
        anchored: Position,
        name: String?,
        timer: AtomicLong,
        input: InputEvent,
        latch: CountDownLatch
    ) : this(owner, name, gate,   anchored, timer, input, latch, 2)

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val b1 = owner as SessionState
                val h = name as String
                val codexHome = context as String
                val workingDir = arg as String?
                val args = extraArgs as List<*>
                val env = environment as Map<*, *>?
                val s = callback as MethodChannel.Result
                val b2 = b1.lock as CodexProcessManager
                // -1 means no generation was allocated. The catch block uses it to decide whether
                // a mutex lease and a slot must be given back.
                val generationRef = AtomicLong(-1L)
                val spawn = ProcessState()
                val map: Map<*, *> = try {
                    @Suppress("UNCHECKED_CAST")
                    b2.start(h, codexHome, workingDir, args as List<String>, env as Map<String, String>?, generationRef, spawn)
                } catch (e2: Throwable) {
                    run failure@{
                        // VM errors and ThreadDeath are recorded and rethrown, so no result is
                        // posted for them.
                        if (e2 is VirtualMachineError || e2 is ThreadDeath) {
                            DiagnosticsRecorder.recordCrash(e2, "codex_start", null)
                            throw e2
                        }
                        DiagnosticsRecorder.recordCaught("codex_start", e2)
                        val generation = generationRef.get()
                        if (generation != -1L) {
                            val process = spawn.process
                            // A spawned process that could not be reaped keeps its slot and is reported as an orphan.
                            if (process != null && !spawn.cancelled) {
                                val pid = spawn.pid
                                // The orphan is recorded and the active state cleared under
                                // processLock. Neither the mutex lease nor the slot is released on
                                // this path; the slot is only marked orphaned.
                                val pidLabel = synchronized(b2.processLock) {
                                    b2.activeProcess = null
                                    b2.spawned.set(false)
                                    b2.setProcess(process, pid)
                                    if (pid != null) {
                                        runCatching { b2.identityStore.writeRecord(pid, "CODEX") }
                                    }
                                    runCatching { b2.stateStore.markStopping(generation) }
                                    pid ?: "?"
                                }
                                val orphanMessage = "A spawned Codex process " + pidLabel +
                                        " could not be reaped after the start failed; refusing to release the slot"
                                runCatching { b2.emitLog("error", orphanMessage, generation = generation) }
                                b2.recordEvent(
                                    "process_spawn_not_reaped",
                                    generation,
                                    pid = pid,
                                    errorCode = "ENGINE_ORPHAN_NOT_REAPED"
                                )
                                return@failure mapOf(
                                    "ok" to false,
                                    "errorCode" to "ENGINE_ORPHAN_NOT_REAPED",
                                    "message" to orphanMessage
                                )
                            }
                            // Release failures are swallowed, so the error response is still
                            // posted.
                            runCatching { EngineMutex.release(LeaseOwner.CODEX, generation) }
                            runCatching { b2.stateStore.markStopped(generation) }
                        }
                        val homeName = runCatching {
                            // For example, "/x/homes/work" gives "work", and a blank home gives
                            // "default". If reading the name throws, the result is "unknown".
                            if (!codexHome.isBlank()) File(codexHome).name else "default"
                        }.getOrDefault("unknown")
                        val message = e2.message ?: "Codex start failed"
                        b2.emitLog("error", message)
                        b2.recordEvent("start_error", homeName = homeName, errorCode = "START_FAILED")
                        mapOf(
                            "ok" to false,
                            "errorCode" to "START_FAILED",
                            "message" to message
                        )
                    }
                }
                // Both success and failure maps reach the channel through the kind 5 mapping.
                RuntimeSupport.postToMain("bririlor/codex/process#start", ResultCallbackTask(map, s, 5))
            }
            1 -> {
            @Suppress("UNCHECKED_CAST")
            val sink = callback as AtomicReference<ErrorCode?>
            // The first non-null value wins, in this fixed order: the gate for the current
            // generation, the window lookup at the clock time, receiverRef, clientId, then
            // preSpendCancelDomain. Null means every check passed.
            val result = run {
                val master =  owner as PhoneIpcController
                val balance = name as PhoneUseAgentGateState
                val refund = context as WindowProvider
                val clientId = extraArgs as (() -> Any?)?
                val preSpendCancelDomain = environment as (() -> Any?)?
                val receiverRef = arg as (() -> Any?)?
                master.checkGate(balance.generation)?.also {
                    return@run it
                }
                
                master.clockMillis().let { it ->
                    refund.failureFor(it)
                }?.also {
                    return@run it
                }
                receiverRef?.invoke()?.also {
                    return@run it
                }
                clientId?.invoke()?.also {
                    return@run it
                }
                preSpendCancelDomain?.invoke()
            }
            // The same value is stored in sink and returned. A non-ErrorCode result fails the cast
            // before anything is stored.
            sink.set(result as ErrorCode?)
            return result
            }
            else -> { val b1 = owner as PhoneOverlayController;val d1 = context as GateCheckTask ;val e1 = arg as Position ;val c = name as String?;val f1 = extraArgs as AtomicLong  ;val g1 = environment as InputEvent;val h = callback as CountDownLatch
                val m = b1.visibleFlag
                val q = b1.contentPending
                // The gesture is applied only when the overlay is visible, the lifecycle wants it
                // and the gate returns true. Otherwise only the latch is released.
                if (m.get() && (b1.state.get() as Lifecycle).wanted && d1() as Boolean) {
                    val a2 = b1.window
                    // compareAndSet consumes the pending flag, so only one gesture resets the
                    // trail until a Label sets it again.
                    val n = q.compareAndSet(true, false)
                    if (n) {
                        when (e1) {
                            is TapGesture, is SwipeGesture -> {
                                val b2 = e1.x
                                val a3 = e1.y
                                val g_ = a2.lazyInputSource.get() as CursorModel
                                val c1 = g_.trail
                                // Keep only the label events in the trail.
                                var i1 = 0
                                val i2 = c1.lastIndex
                                // This compacts in place and keeps order, then trims the tail. For
                                // example, [Tap, L1, Move, L2] becomes [L1, L2].
                                if (i2 >= 0) {
                                    var i3 = 0
                                    while (true) {
                                        val o1 = c1[i3]
                                        val w_ = o1 as TimedEvent
                                        if (w_ is LabelEvent) {
                                            if (i1 != i3) {
                                                c1[i1] = o1
                                            }
                                            i1++
                                        }
                                        if (i3 == i2) {
                                            break
                                        }
                                        i3++
                                    }
                                }
                                if (i1 < c1.size) {
                                    for (i3 in c1.lastIndex downTo i1) {
                                        c1.removeAt(i3)
                                    }
                                }
                                g_.defaultX = b2
                                g_.defaultY = a3
                                g_.placed = true
                            }
                            is Label -> {
                                (a2.lazyInputSource.get() as CursorModel).placed = false
                                q.set(true)
                            }
                            else -> {
                                throw (NoWhenBranchMatchedException())
                            }
                        }
                    }
                    when(e1){
                        is TapGesture-> {
                            val a3 = e1.xCoord
                            val b2 = e1.yCoord
                            val j = a2.sessionStartStore
                            val k = a2.mainHandler
                            j.current = null
                            k.removeCallbacks(a2.pendingHideTask)
                            val h_ = a2.readdCursor()
                            if (h_ != null) {
                                val a4 = h_.model
                                val uptimeMillis = SystemClock.uptimeMillis()
                                val c1 = a4.trail
                                val c_ = a4.frameAt(uptimeMillis)
                                val f1 = hypot((a3 - c_.cursorX).toDouble(), (b2 - c_.cursorY).toDouble())
                                // A tap counts as moved when it lands more than half the hit
                                // radius from the cursor. With a radius of 40, that means more
                                // than 20. It then gets a MoveEvent and a 250 ms move time.
                                val moved = f1.toFloat() > a4.style.rippleTo / 2.0f
                                if (moved) {
                                    c1.add(MoveEvent(c_.cursorX, c_.cursorY, a3, b2, uptimeMillis))
                                }
                                c1.add(TapEvent(uptimeMillis, a3, b2, if (moved) 250L else 0L))
                                a4.defaultX = a3
                                a4.defaultY = b2
                                a4.placed = true
                                h_.scheduleFrame()
                                j.current = null
                                k.removeCallbacks(a2.pendingHideTask)
                            }
                        }
                        is SwipeGesture-> {
                            val a3 = e1.fromX
                            val b2 = e1.fromY
                            val c1 = e1.toX
                            val d2 = e1.toY
                            val e2 = e1.durationMillis
                            val j = a2.sessionStartStore
                            val k = a2.mainHandler
                            j.current = null
                            k.removeCallbacks(a2.pendingHideTask)
                            val h_ = a2.readdCursor()
                            if (h_ != null) {
                                val a4 = h_.model
                                val uptimeMillis = SystemClock.uptimeMillis()
                                // The swipe duration is clamped to at least 1 ms.
                                a4.trail.add(SwipeEvent(uptimeMillis, a3, b2, c1, d2, if (e2 < 1L) 1L else e2))
                                a4.defaultX = c1
                                a4.defaultY = d2
                                a4.placed = true
                                h_.scheduleFrame()
                                j.current = null
                                k.removeCallbacks(a2.pendingHideTask)
                            }
                        }
                        is Label->{ val i_ = e1
                            val a3 = i_.text
                            val b2 = i_.anchorX
                            val c1 = i_.anchorY
                            val k = a2.mainHandler
                            val j = a2.sessionStartStore
                            j.current = null
                            k.removeCallbacks(a2.pendingHideTask)
                            val h_ = a2.readdCursor()
                            if (h_ != null) {
                                val a4 = h_.model
                                val uptimeMillis = SystemClock.uptimeMillis()
                                // Empty label text adds no event, but a frame is still scheduled.
                                if (a3.length != 0) {
                                    a4.trail.add(LabelEvent(uptimeMillis, a3, b2, c1))
                                }
                                h_.scheduleFrame()
                                j.current = null
                                k.removeCallbacks(a2.pendingHideTask)
                            }
                        }

                        else ->  throw (NoWhenBranchMatchedException())
                    }
                    if (c != null) {
                        val g2 = a2.cursorState
                        val a3 = g2.keyHandle as DotState
                        // HANDOFF is left entirely untouched. NEEDS_YOU takes the new name and
                        // mode but keeps its dot state.
                        if (a3 != DotState.HANDOFF) {
                            g2.primitiveSet = c
                            g2.lock = GestureMode.NONE
                            if (a3 != DotState.NEEDS_YOU) {
                                g2.keyHandle = DotState.WORKING
                            }
                        }
                        a2.capsuleView?.updateFromModel()
                    }
                    val h1 = a2.cursorView
                    val model = h1?.model
                    // For tap input this is the last TapEvent's move time, or 250 when there is
                    // none. It is 0 for other input or when no view or model exists.
                    val h_ = if (h1 != null && model != null && g1 is TapInput) {
                        val c2 = model.trail
                        (c2.filterIsInstance<TapEvent>()).lastOrNull()?.moveMillis ?: 250L
                    } else 0L
                    f1.set(h_)
                }
                // The latch is released whether or not the gesture was applied.
                h.countDown()
            }
        }
        return Unit
    }
}

/** Kind 0's names for the Codex manager's start lock, state events and start-phase records. */
private val CodexProcessManager.processLock get() = startLock

private fun CodexProcessManager.emitLog(state: String, message: String, generation: Long? = null) =
    emitState(state, message, processGeneration = generation)

private fun CodexProcessManager.recordEvent(
    phase: String,
    generation: Long? = null,
    homeName: String? = null,
    pid: Long? = null,
    errorCode: String? = null,
) = recordStartPhase(phase, generation, profileId = homeName, pid = pid, errorCode = errorCode)

/** Kind 2's names for the overlay window's start slot, its cursor view and its input source. */
private var StartSlot.current: Any?
    get() = lastStartedAt
    set(value) { lastStartedAt = value }

private fun PhoneOverlayWindow.readdCursor(): CursorView? = ensureCursorView()

private fun <T> Lazy<T>.get(): T = value
