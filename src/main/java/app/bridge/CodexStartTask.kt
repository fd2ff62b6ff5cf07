/*
 * Runs one of three jobs chosen by kind, with each kind casting the seven untyped fields to its
 * own types. Kind 0 starts the Codex process through the session's CodexProcessManager, turns any
 * non-fatal failure into an ok=false map after either undoing or keeping the engine slot, and
 * posts the map to the main thread through ResultCallbackTask kind 5. Kind 1 runs a chain of gate
 * checks, returns the first ErrorCode found and also stores it in the AtomicReference. Every other
 * kind draws a tap, swipe or label on the overlay cursor, updates the status capsule, publishes a
 * wait time and counts down a latch.
 */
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
     * Builds kind 2; gate is stored in context and anchored in arg, which is where the kind 2
     * branch casts them back from.
     */
    constructor(
        owner: PhoneOverlayController,
        gate: GateCheckTask,
        anchored: Position,
        name: String?,
        waitMillis: AtomicLong,
        input: InputEvent,
        latch: CountDownLatch
    ) : this(owner, name, gate,   anchored, waitMillis, input, latch, 2)

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                val session = owner as SessionState
                val binaryPath = name as String
                val codexHome = context as String
                val workingDir = arg as String?
                val args = extraArgs as List<*>
                val env = environment as Map<*, *>?
                val result = callback as MethodChannel.Result
                val manager = session.lock as CodexProcessManager
                // -1 marks that manager.start never stored a generation; the failure path releases
                // the lease and state record only when the value changed.
                val generationRef = AtomicLong(-1L)
                // spawn is passed to manager.start; the failure path reads its process, pid and
                // cancelled fields.
                val spawn = ProcessState()
                val map: Map<*, *> = try {
                    @Suppress("UNCHECKED_CAST")
                    manager.start(binaryPath, codexHome, workingDir, args as List<String>, env as Map<String, String>?, generationRef, spawn)
                } catch (e2: Throwable) {
                    run failure@{
                        // Virtual machine errors and ThreadDeath are recorded as crashes and
                        // rethrown, so neither cleanup nor the post to the main thread runs for
                        // them.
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
                                // Under processLock the active process and spawned flag are
                                // cleared and the leftover process and pid are handed to
                                // setProcess; the pid label falls back to "?" when no pid was
                                // read.
                                val pidLabel = synchronized(manager.processLock) {
                                    manager.activeProcess = null
                                    manager.spawned.set(false)
                                    manager.setProcess(process, pid)
                                    if (pid != null) {
                                        // Each store write is wrapped in runCatching so one
                                        // failure cannot abort the orphan report.
                                        runCatching { manager.identityStore.writeRecord(pid, "CODEX") }
                                    }
                                    runCatching { manager.stateStore.markStopping(generation) }
                                    pid ?: "?"
                                }
                                val orphanMessage = "A spawned Codex process " + pidLabel +
                                        " could not be reaped after the start failed; refusing to release the slot"
                                runCatching { manager.emitLog("error", orphanMessage, generation = generation) }
                                manager.recordEvent(
                                    "process_spawn_not_reaped",
                                    generation,
                                    pid = pid,
                                    errorCode = "ENGINE_ORPHAN_NOT_REAPED"
                                )
                                // Returning from run here skips the EngineMutex release and
                                // markStopped below, so the lease for this generation stays held.
                                return@failure mapOf(
                                    "ok" to false,
                                    "errorCode" to "ENGINE_ORPHAN_NOT_REAPED",
                                    "message" to orphanMessage
                                )
                            }
                            // A failure with no live process releases the lease and marks the
                            // generation stopped; each call is wrapped separately so the second
                            // still runs if the first throws.
                            runCatching { EngineMutex.release(LeaseOwner.CODEX, generation) }
                            runCatching { manager.stateStore.markStopped(generation) }
                        }
                        // homeName is the last path segment of codexHome, "default" when it is
                        // blank and "unknown" if building the File throws; for example
                        // "/tmp/home/.codex" gives ".codex".
                        val homeName = runCatching {
                            if (!codexHome.isBlank()) File(codexHome).name else "default"
                        }.getOrDefault("unknown")
                        val message = e2.message ?: "Codex start failed"
                        manager.emitLog("error", message)
                        manager.recordEvent("start_error", homeName = homeName, errorCode = "START_FAILED")
                        mapOf(
                            "ok" to false,
                            "errorCode" to "START_FAILED",
                            "message" to message
                        )
                    }
                }
                // Success maps and both failure maps take the same route; ResultCallbackTask kind
                // 5 turns ok=false into a channel error on the main thread.
                RuntimeSupport.postToMain("bririlor/codex/process#start", ResultCallbackTask(map, result, 5))
            }
            // Checks run in order: the gate for balance.generation, refund.failureFor at the
            // current clock, then receiverRef, clientId and preSpendCancelDomain. The first
            // non-null result is returned and later checks are never invoked; a null function is
            // skipped.
            1 -> {
            @Suppress("UNCHECKED_CAST")
            val sink = callback as AtomicReference<ErrorCode?>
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
            // The result is stored even when null, so a pass with no error also clears whatever
            // the reference held before.
            sink.set(result as ErrorCode?)
            return result
            }
            else -> { val controller = owner as PhoneOverlayController;val gate = context as GateCheckTask ;val gesture = arg as Position ;val statusText = name as String?;val waitMillis = extraArgs as AtomicLong  ;val input = environment as InputEvent;val latch = callback as CountDownLatch
                val contentPending = controller.contentPending
                // gate() runs only when the overlay is visible and wanted, since &&
                // short-circuits; if any test fails nothing is drawn, waitMillis keeps its value
                // and only the latch is counted down.
                if (controller.visibleFlag.get() && controller.state.get().wanted && gate()) {
                    val window = controller.window
                    // show sets contentPending each time the overlay goes from hidden to shown, and
                    // hide and retire clear it. compareAndSet takes the flag only while it is
                    // pending. A tap or swipe keeps it cleared, so only the first one after a show
                    // resets the trail; a Label unplaces the cursor and puts the flag back.
                    if (contentPending.compareAndSet(true, false)) {
                        when (gesture) {
                            is TapGesture, is SwipeGesture -> {
                                val cursorModel = window.lazyInputSource.get() as CursorModel
                                val trail = cursorModel.trail
                                // Keep only the label events in the trail.
                                var kept = 0
                                // Worked example: trail [Move, Label A, Tap, Label B] copies Label
                                // A to index 0 and Label B to index 1, so kept is 2; indices 3 and
                                // 2 are then removed from the end, leaving [Label A, Label B].
                                val last = trail.lastIndex
                                if (last >= 0) {
                                    var index = 0
                                    while (true) {
                                        val event = trail[index]
                                        if (event is LabelEvent) {
                                            if (kept != index) {
                                                trail[kept] = event
                                            }
                                            kept++
                                        }
                                        if (index == last) {
                                            break
                                        }
                                        index++
                                    }
                                }
                                if (kept < trail.size) {
                                    for (index in trail.lastIndex downTo kept) {
                                        trail.removeAt(index)
                                    }
                                }
                                // The cursor then rests at the gesture's x and y and is marked
                                // placed.
                                cursorModel.defaultX = gesture.x
                                cursorModel.defaultY = gesture.y
                                cursorModel.placed = true
                            }
                            is Label -> {
                                (window.lazyInputSource.get() as CursorModel).placed = false
                                contentPending.set(true)
                            }
                            else -> {
                                // Any other Position subtype throws NoWhenBranchMatchedException
                                // out of invoke.
                                throw (NoWhenBranchMatchedException())
                            }
                        }
                    }
                    when(gesture){
                        is TapGesture-> {
                            val x = gesture.xCoord
                            val y = gesture.yCoord
                            val startSlot = window.sessionStartStore
                            val handler = window.mainHandler
                            // The start slot is cleared and the pending hide task cancelled both
                            // before the cursor view is ensured and again after the frame is
                            // scheduled; when no cursor view exists only the first pair runs.
                            startSlot.current = null
                            handler.removeCallbacks(window.pendingHideTask)
                            val cursorView = window.readdCursor()
                            if (cursorView != null) {
                                val model = cursorView.model
                                val uptimeMillis = SystemClock.uptimeMillis()
                                val trail = model.trail
                                val frame = model.frameAt(uptimeMillis)
                                // Worked example: with rippleTo 40 the threshold is 20. Cursor at
                                // (100, 100) and a tap at (112, 116) give distance 20, not
                                // greater, so no MoveEvent and moveMillis 0; a tap at (130, 140)
                                // gives 50, so a MoveEvent from the frame position is added and
                                // moveMillis is 250.
                                val distance = hypot((x - frame.cursorX).toDouble(), (y - frame.cursorY).toDouble())
                                val moved = distance.toFloat() > model.style.rippleTo / 2.0f
                                if (moved) {
                                    trail.add(MoveEvent(frame.cursorX, frame.cursorY, x, y, uptimeMillis))
                                }
                                trail.add(TapEvent(uptimeMillis, x, y, if (moved) 250L else 0L))
                                model.defaultX = x
                                model.defaultY = y
                                model.placed = true
                                cursorView.scheduleFrame()
                                startSlot.current = null
                                handler.removeCallbacks(window.pendingHideTask)
                            }
                        }
                        is SwipeGesture-> {
                            val toX = gesture.toX
                            val toY = gesture.toY
                            val duration = gesture.durationMillis
                            val startSlot = window.sessionStartStore
                            val handler = window.mainHandler
                            startSlot.current = null
                            handler.removeCallbacks(window.pendingHideTask)
                            val cursorView = window.readdCursor()
                            if (cursorView != null) {
                                val model = cursorView.model
                                val uptimeMillis = SystemClock.uptimeMillis()
                                // Durations below 1 ms, including zero and negatives, are raised
                                // to 1.
                                model.trail.add(SwipeEvent(uptimeMillis, gesture.fromX, gesture.fromY, toX, toY, if (duration < 1L) 1L else duration))
                                model.defaultX = toX
                                model.defaultY = toY
                                model.placed = true
                                cursorView.scheduleFrame()
                                startSlot.current = null
                                handler.removeCallbacks(window.pendingHideTask)
                            }
                        }
                        is Label->{
                            val text = gesture.text
                            val handler = window.mainHandler
                            val startSlot = window.sessionStartStore
                            startSlot.current = null
                            handler.removeCallbacks(window.pendingHideTask)
                            val cursorView = window.readdCursor()
                            if (cursorView != null) {
                                val model = cursorView.model
                                val uptimeMillis = SystemClock.uptimeMillis()
                                // Empty text adds no event, but a frame is still scheduled.
                                if (text.length != 0) {
                                    model.trail.add(LabelEvent(uptimeMillis, text, gesture.anchorX, gesture.anchorY))
                                }
                                cursorView.scheduleFrame()
                                startSlot.current = null
                                handler.removeCallbacks(window.pendingHideTask)
                            }
                        }

                        else ->  throw (NoWhenBranchMatchedException())
                    }
                    // With HANDOFF the capsule keeps its text, mode and dot and is only redrawn;
                    // otherwise the text is set, the mode becomes NONE, and the dot turns WORKING
                    // unless it shows NEEDS_YOU.
                    if (statusText != null) {
                        val capsule = window.cursorState
                        val dotState = capsule.keyHandle
                        if (dotState != DotState.HANDOFF) {
                            capsule.primitiveSet = statusText
                            capsule.lock = GestureMode.NONE
                            if (dotState != DotState.NEEDS_YOU) {
                                capsule.keyHandle = DotState.WORKING
                            }
                        }
                        window.capsuleView?.updateFromModel()
                    }
                    val cursorView = window.cursorView
                    val model = cursorView?.model
                    // Only a TapInput with a live cursor view waits: the moveMillis of the newest
                    // TapEvent, or 250 if the trail has none; any other input publishes 0. A tap
                    // drawn after a MoveEvent thus yields 250, one without yields 0.
                    val moveMillis = if (cursorView != null && model != null && input is TapInput) {
                        model.trail.filterIsInstance<TapEvent>().lastOrNull()?.moveMillis ?: 250L
                    } else 0L
                    waitMillis.set(moveMillis)
                }
                // Counted down whether or not the drawing block ran, so the thread awaiting the
                // latch is released in both cases.
                latch.countDown()
            }
        }
        return Unit
    }
}

/** Kind 0's names for the Codex manager's start lock, state events and start-phase records. */
private val CodexProcessManager.processLock get() = startLock

/**
 * Forwards to emitState, passing generation as processGeneration.
 */
private fun CodexProcessManager.emitLog(state: String, message: String, generation: Long? = null) =
    emitState(state, message, processGeneration = generation)

/**
 * Forwards to recordStartPhase, recording homeName as profileId.
 */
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

/**
 * Delegates to ensureCursorView; each caller skips drawing when it returns null.
 */
private fun PhoneOverlayWindow.readdCursor(): CursorView? = ensureCursorView()

/**
 * Forces the lazy value, initialising it on first use.
 */
private fun <T> Lazy<T>.get(): T = value
