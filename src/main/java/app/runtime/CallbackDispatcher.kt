/*
 * Runs one of several operations picked by opId, casting the three arguments and the bound
 * receiver to the types that operation expects. Op 0 opens a settings screen and settles a
 * MethodResult. Op 1 picks a hardware video decoder. Ops 2 to 6 drive a phone-use repository's
 * repair, retry, delayed-post, connection-loss and return-confirmation paths. Any other opId
 * parses and runs one IPC command and writes its reply. Every branch needs arguments of exactly
 * the cast types, or a ClassCastException escapes invoke.
 */
package app.runtime

import android.content.Intent
import android.media.MediaCodecList
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import app.diagnostics2.DeviceDiagnostics
import app.notice.HandoffNotice
import app.notice.OverlayTask
import app.notice.PhoneOverlayController
import app.notice.PhoneOverlayOwner
import app.phoneuse.FailureReason
import app.phoneuse.PhoneReturnCoordinator
import app.phoneuse.PhoneUseFailure
import app.phoneuse.PhoneUseRepository
import app.phoneuse.RepositoryState
import app.phoneuse.SetupRetryCoordinator
import app.phoneuse.TaskScopedRunnable
import app.phoneuse2.ActionKind
import app.phoneuse2.FinishAction
import app.phoneuse2.HandoffCommand
import app.phoneuse2.BaseFailure
import app.phoneuse2.HandoffPayload
import app.phoneuse2.HttpStatus
import app.phoneuse2.Labeled
import app.phoneuse2.PhoneAction
import app.phoneuse2.PhoneBlocker
import app.phoneuse2.PhoneCommandRouter
import app.phoneuse2.PhoneIpcHost
import app.phoneuse2.PhoneIpcResponseWriter
import app.phoneuse2.PhoneIpcServer
import app.phoneuse2.ProtocolException
import app.phoneuse2.RequestValidator
import app.phoneuse2.Session
import app.phoneuse2.SessionState
import app.phoneuse2.StatusAction
import app.phoneuse2.StatusJson
import app.phoneuse2.TaskBeginAction
import app.phoneuse2.JobRecord
import app.phoneuse2.toJsonString
import app.storage.StorageCleaner
import app.window.WindowProvider
import app.request.RequestContext
import app.tasks.SessionClaim
import app.transcode.DecoderChoice
import app.transcode.EncodeException
import app.transcode.ErrorCode
import app.transcode.Holder
import com.bririlor.bririlor.MainActivity
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * A function reference whose behaviour is chosen by opId. The other constructor arguments go to
 * FunctionReferenceImpl unchanged, and receiver is the object each branch casts and acts on.
 */
class CallbackDispatcher(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    @JvmField val opId: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), Function3<Any?, Any?, Any?, Any?> {
    /**
     * Forwards to dispatch. invoke is the Function3 entry point that callers use.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        return dispatch(p1, p2, p3)
    }

    /**
     * Chooses the branch from opId. Any value outside 0 through 6 falls into the IPC command
     * branch, so an unknown id is never rejected.
     */
    private fun dispatch(p1: Any?, p2: Any?, p3: Any?): Any? {
        return when (opId) {
            0 -> {
                // action is the intent action to launch. page is an optional package name, used
                // only for actions that have no case of their own.
                val action = p1 as String
                val page = p2 as String?
                val result = p3 as MethodResult
                val activity = receiver as MainActivity
                // If the ROM refuses an intent, settle the pending result with an
                // "INTENT_ERROR" error instead of letting the exception propagate.
                try {
                    val intent = Intent(action).apply {
                        // NEW_TASK lets the screen start as its own task rather than inside the
                        // calling activity's task.
                        flags =
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        addCategory(Intent.CATEGORY_DEFAULT)
                        // Each recognised action gets the extras or data it needs. The three
                        // Settings actions below all point at this app's own package.
                        if (action == "miui.intent.action.APP_PERM_EDITOR") {
                            putExtra(
                                "extra_pkgname",
                                activity.applicationContext.packageName,
                            )
                        } else if (action == "miui.intent.action.OP_AUTO_START") {
                            // The auto-start screen gets no data.
                        } else if (action ==
                            Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                        ) {
                            data =
                                Uri.parse(
                                    "package:" + activity.applicationContext.packageName,
                                )
                        } else if (action ==
                            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS
                        ) {
                            data =
                                Uri.parse(
                                    "package:" + activity.applicationContext.packageName,
                                )
                        } else if (action ==
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        ) {
                            data =
                                Uri.parse(
                                    "package:" + activity.applicationContext.packageName,
                                )
                        } else if (!page.isNullOrEmpty()) {
                            // For any other action, a non-empty page becomes a package: URI. A
                            // null or empty page leaves data unset.
                            data =
                                Uri.parse("package:$page")
                        }
                    }
                    // startActivity throws if the intent can't be launched, which sends control to
                    // the fallback. success(true) runs only after a launch returns.
                    activity.startActivity(intent)
                    result.success(true)
                } catch (e: Throwable) {
                    // Fall back to the stock app-details settings screen.
                    if (action != Settings.ACTION_APPLICATION_DETAILS_SETTINGS) {
                        // Skipped when the failed action was already the details screen, since the
                        // same intent would be tried again. In that case the original exception's
                        // message is reported instead.
                        try {
                            val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                data = Uri.parse("package:" + activity.applicationContext.packageName)
                            }
                            activity.startActivity(fallback)
                            result.success(true)
                        } catch (e2: Throwable) {
                            // Only the fallback's error message reaches the caller. The first
                            // exception e is dropped.
                            result.error("INTENT_ERROR", e2.message, null)
                        }
                    } else {
                        result.error("INTENT_ERROR", e.message, null)
                    }
                }
                // The outcome is reported through MethodResult, so the branch itself returns Unit.
                Unit
            }

            1 -> {
                val mime = p1 as String
                val width = p2 as Int
                val height = p3 as Int
                receiver as Holder
                // ALL_CODECS lists every codec on the device. The chain then keeps only decoders
                // whose supported types contain mime, ignoring case.
                val mediaCodecList = MediaCodecList(MediaCodecList.ALL_CODECS)
                val hardwareDecoders =
                    mediaCodecList.codecInfos.filterNot { codec -> codec.isEncoder }
                        .filter { codec ->
                            codec.supportedTypes.any { t -> t.contains(mime, ignoreCase = true) }
                        }
                        .filter { codec ->
                            if (Build.VERSION.SDK_INT >= 29) codec.isHardwareAccelerated
                            else {
                                // Before API 29 there is no isHardwareAccelerated flag. Names with
                                // the omx.google. or c2.android. prefixes are taken as software
                                // and left out.
                                val n = codec.name.lowercase()
                                !(n.contains(
                                    "omx.google.",
                                ) || n.contains("c2.android."))
                            }
                        }
                // Prefer a decoder that supports the size; else take the first hardware one.
                val selectFirstSupportedHardwareDecoder =
                    hardwareDecoders.firstOrNull { codec ->
                        runCatching {
                            // A codec whose capabilities can't be read, or that reports no video
                            // capabilities, counts as supporting the size. For a 3840x2160
                            // request, the first decoder that accepts 3840x2160 or gives no answer
                            // wins.
                            codec.getCapabilitiesForType(mime)
                                .videoCapabilities
                                ?.isSizeSupported(
                                    width,
                                    height,
                                ) ?: true
                        }.getOrElse { true }
                    }
                        ?: hardwareDecoders.firstOrNull() ?: throw EncodeException(
                            ErrorCode.NO_HARDWARE_DECODER,
                            "no hardware decoder for $mime at ${width}x$height on this device; fall back to software: ffmpeg -skip_frame nokey -i in.mp4 -vsync 0 out_%04d.jpg",
                            emptyMap(),
                        )
                // Recomputed with the same API-level test used in the filter above, so the chosen
                // codec always reports true here.
                val isHardwareAccelerated =
                    if (Build.VERSION.SDK_INT >= 29) selectFirstSupportedHardwareDecoder.isHardwareAccelerated
                    else {
                        val n = selectFirstSupportedHardwareDecoder.name.lowercase()
                        !(
                            n.contains("omx.google.") ||
                                n.contains("c2.android.")
                        )
                    }
                // The choice is the branch's return value. An empty decoder list never gets this
                // far, because EncodeException with NO_HARDWARE_DECODER is thrown first.
                DecoderChoice(
                    name = selectFirstSupportedHardwareDecoder.name,
                    mimeType = mime,
                    isHardware = isHardwareAccelerated,
                    width = width,
                    height = height,
                )
            }

            2 -> {
                // The arguments are the generation being repaired, the elapsed-realtime time of
                // the repair, and the failure that caused it.
                val repairGeneration = p1 as Long
                val repairedAtElapsedMillis = p2 as Long
                val failure = p3 as PhoneUseFailure
                val repo = receiver as PhoneUseRepository
                // The ledger update and lastUnpairFailure are written together under repo.lock, so
                // readers holding that lock see both or neither.
                synchronized(repo.lock) {
                    repo.ledger.recordRepair(
                        repairGeneration,
                        repairedAtElapsedMillis,
                    )
                    repo.lastUnpairFailure =
                        when (failure) {
                            // The when is exhaustive over PhoneUseFailure and maps each value to
                            // the FailureReason of the same name.
                            PhoneUseFailure.WRONG_CODE -> FailureReason.WRONG_CODE
                            PhoneUseFailure.PAIRING_NOT_COMPLETED -> FailureReason.PAIRING_NOT_COMPLETED
                        }
                }
                // The state change runs outside the lock, after the failure is stored, and is
                // keyed to repairGeneration.
                repo.transitionToState(repairGeneration) { RepositoryState.NEEDS_REPAIR }
                val setupRetry = repo.setupRetry
                val scheduled =
                    if (setupRetry.isBlocked()) {
                        // A blocked retry coordinator counts as scheduled. onBlocked runs and the
                        // failure is still recorded below.
                        setupRetry.onBlocked()
                        true
                    } else {
                        // Clears any earlier pending retry before asking the scheduler. The
                        // scheduler's Boolean decides whether the setup failure gets recorded.
                        setupRetry.pendingRetry = null
                        setupRetry.scheduler.scheduleRetry(
                            repairGeneration,
                            repairedAtElapsedMillis,
                            failure,
                        )
                    }
                // Returns false without recording when the scheduler declines, and true otherwise.
                if (!scheduled) {
                    false
                } else {
                    repo.recordSetupFailure(
                        repairGeneration,
                        repairedAtElapsedMillis,
                        failure,
                    )
                    true
                }
            }

            3 -> {
                // The first argument is cast only to check its type. The generation comes from
                // generationSource instead.
                p1 as Long
                val repairedAtElapsedMillis = p2 as Long
                val failure = p3 as PhoneUseFailure
                val setupRetry = receiver as SetupRetryCoordinator
                // Read under setupRetry.lock. A value of zero or less means there is nothing to
                // retry, so the branch returns false without touching pendingRetry.
                val generation = synchronized(setupRetry.lock) { setupRetry.generationSource() }
                if (generation <= 0L) {
                    false
                } else if (setupRetry.isBlocked()) {
                    // As in op 2, a blocked coordinator reports true after onBlocked.
                    setupRetry.onBlocked()
                    true
                } else {
                    setupRetry.pendingRetry = null
                    setupRetry.scheduler.scheduleRetry(generation, repairedAtElapsedMillis, failure)
                }
            }

            4 -> {
                // The String argument is cast and otherwise ignored.
                p1 as String
                val delayMs = p2 as Long
                val task = p3 as Function0<*>
                val repo = receiver as PhoneUseRepository
                // The wrapper is returned, so the caller gets the exact object posted to
                // repo.handler. The task's own return value is discarded.
                val runnable = Runnable { task.invoke() }
                repo.handler.postDelayed(runnable, delayMs)
                runnable
            }

            5 -> {
                val generation = p1 as Long
                val repo = receiver as PhoneUseRepository
                // Both Boolean flags pass straight through to handleConnectionLost unchanged.
                repo.handleConnectionLost(generation, p2 as Boolean, p3 as Boolean)
                Unit
            }

            6 -> {
                // debounceMs limits how long to wait for a return to be observed. onTimeout runs
                // only when that wait ends without one.
                val debounceMs = p1 as Long
                val confirmedViaObservation = p2 as Boolean
                val onTimeout = p3 as Function0<*>
                val repo = receiver as PhoneReturnCoordinator
                // observationStamp is a snapshot of settingsProvider, and any later change to it
                // counts as an observation. The snapshot and getReturnToAppB are read in separate
                // lock sections.
                val observationStamp = synchronized(repo.sessionLock) { repo.settingsProvider() }
                val alreadyReturned = synchronized(repo.sessionLock) { repo.getReturnToAppB() }
                if (alreadyReturned) {
                    // Already returned means true at once, without waiting and without calling
                    // applyReturnAdvisory.
                    true
                } else if (Looper.myLooper() == Looper.getMainLooper()) {
                    // Don't block the main thread; the posted task checks later.
                    repo.mainHandler.postDelayed(
                        TaskScopedRunnable(repo, observationStamp, confirmedViaObservation, debounceMs, onTimeout),
                        debounceMs,
                    )
                    // On the main thread the result is always false. The posted TaskScopedRunnable
                    // gets the stamp and onTimeout and makes the decision later.
                    false
                } else {
                    // The deadline uses elapsedRealtime, so wall-clock changes don't stretch or
                    // cut the wait. With now at 10000 and debounceMs at 1500, the deadline is
                    // 11500.
                    val deadlineElapsed = SystemClock.elapsedRealtime() + debounceMs
                    val appBObserved = synchronized(repo.sessionLock) {
                        // Loops because wait can wake early or on unrelated notifies, and each
                        // pass recomputes remaining. With a deadline of 11500, a wake at 11200
                        // waits 300 more. wait releases sessionLock, so another thread can change
                        // the stamp meanwhile.
                        while (repo.settingsProvider() == observationStamp &&
                            !repo.getReturnToAppB()
                        ) {
                            val remaining = deadlineElapsed - SystemClock.elapsedRealtime()
                            if (remaining <= 0L) break
                            try {
                                (repo.sessionLock as Object).wait(remaining)
                            } catch (ignored: InterruptedException) {
                                // Restores the interrupt flag so callers still see it, then stops
                                // waiting and falls through to the final check.
                                Thread.currentThread().interrupt()
                                break
                            }
                        }
                        // Rechecked after the loop, so a change that lands right at the deadline
                        // still counts.
                        val observed = repo.settingsProvider() != observationStamp ||
                            repo.getReturnToAppB()
                        if (observed) {
                            // Called while sessionLock is still held, with true meaning the return
                            // was seen.
                            repo.applyReturnAdvisory(confirmedViaObservation, true)
                        }
                        observed
                    }
                    if (appBObserved) {
                        true
                    } else {
                        // Timed out without seeing App B.
                        repo.applyReturnAdvisory(confirmedViaObservation, false)
                        // The advisory, the report and then onTimeout run in that order, outside
                        // the lock, so onTimeout sees the unconfirmed advisory already applied.
                        repo.reportReturnUnconfirmed(debounceMs, confirmedViaObservation)
                        onTimeout.invoke()
                        false
                    }
                }
            }

            else -> {
                // Handles one IPC command. The inputs are the raw JSON text, the writer for its
                // reply, and a callback passed into the request context.
                val commandString = p1 as String
                val responseWriter = p2 as PhoneIpcResponseWriter
                val peerGone = p3 as Function0<*>
                val router = (receiver as PhoneIpcServer).commandRunner
                // Arrival time, taken before parsing.
                val arrivalMillis = router.clock()
                // Labelled so each early exit can return@handle after writing exactly one
                // response.
                run<Unit> handle@{
                    val parsed =
                        try {
                            // A ProtocolException turns into a failure response carrying its code
                            // and detail.
                            RequestValidator.parse(
                                commandString,
                            )
                        } catch (e: ProtocolException) {
                            // Echo the op back when the raw JSON still names one.
                            var op: ActionKind? = null
                            try {
                                // Any exception here leaves op null, and the failure is then
                                // written without an op.
                                op = ActionKind.fromWire(JSONObject(commandString).optString("op"))
                            } catch (ignored: Exception) {
                            }
                            responseWriter.writeFailure(e.code, op, e.detail)
                            return@handle
                        }
                    val action = parsed.action
                    // Carries the arrival time and the request's timeout, so later waits are
                    // measured from when the command arrived.
                    val requestContext = RequestContext(arrivalMillis, parsed.timeoutMillis, peerGone, router.clock)
                    if (action is StatusAction) {
                        var availability = StatusJson.availabilityOf(router.gateState())
                        // While recovering, status waits up to 15000 ms for recovery. It then
                        // reports the snapshot it ends with rather than the RECOVERING blocker.
                        if (availability.blocker == PhoneBlocker.RECOVERING) {
                            availability = StatusJson.availabilityOf(
                                router.recovery.awaitRecovered(null, requestContext, 15000L) { }.snapshot(),
                            )
                        }
                        // A HandoffPayload overrides the availability's handoff fields. A non-null
                        // handoff state of any other type leaves them unchanged.
                        val handoff = router.sessions.currentHandoff() as? HandoffPayload
                        if (handoff != null) {
                            availability = availability.copy(handoff = true, handoffReason = handoff.reason)
                        }
                        val code = availability.code
                        val userAction = availability.userAction
                        val handoffReason = availability.handoffReason
                        // Values are JSON fragments rendered in advance. Strings go through
                        // StatusJson.quote, and nulls are written as the bare literal null.
                        responseWriter.writeSuccess(
                            ActionKind.STATUS,
                            mapOf(
                                "ready" to availability.ready.toString(),
                                "code" to (if (code != null) StatusJson.quote(code.wireName) else "null"),
                                "reason" to StatusJson.quote(availability.reason),
                                "userAction" to (if (userAction != null) StatusJson.quote(userAction) else "null"),
                                "retry" to StatusJson.quote(availability.retry.wireName),
                                "generation" to availability.generation.toString(),
                                "handoff" to availability.handoff.toString(),
                                "handoffReason" to (if (handoffReason != null) StatusJson.quote(handoffReason) else "null"),
                            ),
                        )
                    } else if (action is TaskBeginAction) {
                        // The generation is read before taskLock is taken, so it reflects the gate
                        // at that moment.
                        val generation = router.gateState().generation
                        val newTaskId =
                            synchronized(router.taskLock) {
                                // The counter step, current-task update and beginTask all run
                                // under taskLock, so two begins never share a sequence. A
                                // taskSequence of 4 yields sequence 5 and the id taskIdOf(5),
                                // which becomes the only current task.
                                val sequence = router.taskSequence + 1L
                                router.taskSequence = sequence
                                router.currentTaskSequence = sequence
                                val id = router.taskIdOf(sequence)
                                router.sessions.beginTask(id, router.callerProvider())
                                id
                            }
                        DeviceDiagnostics.log("CTL_TASK_BEGIN", generation)
                        responseWriter.writeSuccess(
                            ActionKind.TASK_BEGIN,
                            mapOf(
                                "taskId" to StatusJson.quote(newTaskId),
                                "generation" to generation.toString(),
                            ),
                        )
                    } else {
                        val taskId = parsed.taskId
                        if (taskId != null) {
                            // Only the most recently begun task may be addressed.
                            val isCurrentTask =
                                synchronized(router.taskLock) {
                                    // A null currentTaskSequence means no task has begun, so every
                                    // taskId is treated as stale.
                                    val sequence = router.currentTaskSequence
                                    if (sequence != null) taskId == router.taskIdOf(sequence) else false
                                }
                            if (!isCurrentTask) {
                                // A stale finish writes the outcome none rather than an error.
                                // Other stale actions are rejected as not_sent.
                                if (action is FinishAction) {
                                    responseWriter.writeOutcome("none")
                                    return@handle
                                }
                                PhoneCommandRouter.rejectStale(action, responseWriter, "not_sent")
                                return@handle
                            }
                        }
                        val session: Session
                        if (taskId == null) {
                            // Requests without a taskId use the default session and skip the
                            // current-task check.
                            session = router.sessions.defaultSession
                        } else {
                            // A current taskId with no entry in sessionsByTask is handled the same
                            // way as a stale one.
                            val found = router.sessions.sessionsByTask[taskId]
                            if (found == null) {
                                if (action is FinishAction) {
                                    responseWriter.writeOutcome("none")
                                    return@handle
                                }
                                PhoneCommandRouter.rejectStale(action, responseWriter, "not_sent")
                                return@handle
                            }
                            session = found
                        }
                        if (action is HandoffCommand) {
                            // Checked in order: a completed handoff, then any other handoff state,
                            // then the handoff lock. Only when all are clear is the handoff
                            // performed.
                            val handoffState = router.sessions.currentHandoff()
                            if (handoffState is HandoffPayload) {
                                PhoneCommandRouter.rejectHandedOff(
                                    action,
                                    responseWriter,
                                    router.gateState().generation,
                                    handoffState.reason,
                                    "not_sent",
                                )
                            } else if (handoffState != null) {
                                PhoneCommandRouter.rejectHandoffInProgress(
                                    action,
                                    responseWriter,
                                    router.gateState().generation,
                                    "not_sent",
                                )
                            } else if (router.sessions.handoffLocked.get()) {
                                PhoneCommandRouter.rejectHandoffLocked(
                                    action,
                                    responseWriter,
                                    router.gateState().generation,
                                    "not_sent",
                                )
                            } else {
                                // Falls back to the current caller when the session has none. The
                                // payload below still stores session.caller, which may be null.
                                val caller = session.caller ?: router.callerProvider()
                                val registry = router.sessions
                                val reason = action.reason
                                val intent = action.intent
                                val reasonName = reason.wireName
                                // If activate fails, the request is rejected the same way as a
                                // stale task.
                                if (!registry.activate(session)) {
                                    PhoneCommandRouter.rejectStale(action, responseWriter, "not_sent")
                                } else {
                                    val pendingHandoff = registry.pendingHandoff
                                    val payload = HandoffPayload(reasonName, intent, session.caller)
                                    // Set the payload only while no handoff is pending.
                                    while (!pendingHandoff.compareAndSet(null, payload) && pendingHandoff.get() == null) {
                                    }
                                    // When an overlay is shown, it gets a HandoffNotice whose
                                    // dismiss action calls router.dismissHandoff for this session,
                                    // followed by a refresh.
                                    val overlay = router.overlayBinding.registry.activeOverlay()
                                    if (overlay != null) {
                                        overlay.post(
                                            HandoffNotice(
                                                { router.dismissHandoff(session) },
                                                overlay,
                                                false,
                                                reason.wireName,
                                                intent,
                                            ),
                                        )
                                        overlay.refresh()
                                    }
                                    // Any failure to launch is swallowed. The trace and the
                                    // handedOff success are written whether or not the launch
                                    // worked.
                                    runCatching { router.launchHandoff(reason.wireName, intent, caller) }
                                    DeviceDiagnostics.log(
                                        "CTL_HANDOFF",
                                        router.gateState().generation,
                                        "reason" to reason.wireName,
                                        "intent" to (if (intent != null) "present" else "absent"),
                                    )
                                    responseWriter.writeSuccess(
                                        ActionKind.HANDOFF,
                                        mapOf("action" to StatusJson.quote("handedOff")),
                                    )
                                }
                            }
                        } else {
                            // Finish is let through the handed-off and locked checks, so a task
                            // can still be closed during a handoff.
                            val isFinish = action is FinishAction
                            if (!isFinish && router.sessions.isHandedOff()) {
                                // isHandedOff without a HandoffPayload is reported as a handoff in
                                // progress.
                                val handoff = router.sessions.currentHandoff() as? HandoffPayload
                                if (handoff != null) {
                                    PhoneCommandRouter.rejectHandedOff(
                                        action,
                                        responseWriter,
                                        router.gateState().generation,
                                        handoff.reason,
                                        "not_sent",
                                    )
                                } else {
                                    PhoneCommandRouter.rejectHandoffInProgress(
                                        action,
                                        responseWriter,
                                        router.gateState().generation,
                                        "not_sent",
                                    )
                                }
                            } else if (!isFinish && router.sessions.handoffLocked.get()) {
                                PhoneCommandRouter.rejectHandoffLocked(
                                    action,
                                    responseWriter,
                                    router.gateState().generation,
                                    "not_sent",
                                )
                            } else {
                                // A claim is made only for a finish that names a task. All other
                                // actions run with a null claim.
                                val claim: SessionClaim? =
                                    if (isFinish && taskId != null) {
                                        val registry = router.sessions
                                        val finishing =
                                            synchronized(registry.lock!!) {
                                                val candidate = registry.sessionsByTask[taskId]
                                                var claimed: Session? = null
                                                // The candidate must be both the task's session and
                                                // the active session. The compareAndSet loop retries
                                                // only while the state still reads ACTIVE, so
                                                // exactly one concurrent finish wins and the others
                                                // get null.
                                                if (candidate != null && registry.activeSession.get() === candidate) {
                                                    val state = candidate.state
                                                    // Move the active session to FINISHING exactly once.
                                                    do {
                                                        if (state.compareAndSet(SessionState.ACTIVE, SessionState.FINISHING)) {
                                                            claimed = candidate
                                                            break
                                                        }
                                                    } while (state.get() == SessionState.ACTIVE)
                                                }
                                                claimed
                                            }
                                        if (finishing != null) {
                                            // The claim records the reply and epoch as they stood
                                            // at claim time, before they are cleared below.
                                            SessionClaim(finishing, finishing.reply.get(), finishing.epoch.get())
                                        } else {
                                            null
                                        }
                                    } else {
                                        null
                                    }
                                // A finish that lost the claim, or whose session wasn't active,
                                // writes the outcome none and never reaches execute.
                                if (isFinish && taskId != null && claim == null) {
                                    responseWriter.writeOutcome("none")
                                } else {
                                    try {
                                        if (claim != null) {
                                            val claimedSession = claim.session
                                            // The claimed session's reply, last step and last
                                            // error are cleared before execute runs.
                                            claimedSession.reply.set(null)
                                            claimedSession.lastStep.set(null)
                                            claimedSession.lastError.set(null)
                                            // getAndSet takes the overlay token exactly once.
                                            // During a handoff the overlay is only refreshed;
                                            // otherwise the token is completed.
                                            val overlayToken = claimedSession.overlayToken.getAndSet(null)
                                            if (overlayToken != null) {
                                                if (router.sessions.isHandedOff()) {
                                                    router.overlayBinding.registry.activeOverlay()?.refresh()
                                                } else {
                                                    router.overlayBinding.registry.activeOverlay()?.complete(overlayToken)
                                                }
                                            }
                                        } else if (taskId != null && !router.sessions.activate(session)) {
                                            // A non-finish action with a taskId must still
                                            // activate its session. The default session used for
                                            // requests without a taskId is never activated here.
                                            PhoneCommandRouter.rejectStale(action, responseWriter, "not_sent")
                                            return@handle
                                        }
                                        // execute receives the writer and is the step that answers
                                        // the command; nothing is written here after it returns.
                                        router.execute(action, parsed, requestContext, session, claim, responseWriter)
                                    } catch (e: Throwable) {
                                        // On failure the claim is released and the task reported
                                        // released before the exception is rethrown, so a throwing
                                        // execute never leaves the claim held.
                                        if (claim != null) {
                                            router.sessions.release(claim)
                                            router.onTaskReleased(claim.taskId)
                                        }
                                        throw e
                                    }
                                    // The same release runs after a normal return, so each claim
                                    // is released exactly once on either path.
                                    if (claim != null) {
                                        router.sessions.release(claim)
                                        router.onTaskReleased(claim.taskId)
                                    }
                                }
                            }
                        }
                    }
                }
                // The reply goes out through responseWriter, so the branch returns Unit.
                Unit
            }
        }
    }
}

// The IPC admission's names for the controller's router (PhoneCommandRouter), its task-session
// registry (StorageCleaner: the pending handoff is its active claim, the user's lock its flag),
// the overlay and the response writer.
private val PhoneCommandRouter.clock: () -> Long get() = taskIdProvider
private fun PhoneCommandRouter.gateState() = stateProvider()
private val PhoneCommandRouter.recovery: PhoneCommandRouter get() = this
private fun PhoneCommandRouter.awaitRecovered(expected: Long?, window: WindowProvider, maxWaitMillis: Long, onWait: () -> Unit) =
    heads.awaitReady(expected, window, maxWaitMillis) { onWait(); true }
private fun BaseFailure.snapshot() = gate
private val PhoneCommandRouter.sessions: StorageCleaner get() = taskRegistry
private val PhoneCommandRouter.taskLock: Any get() = stateLock
private var PhoneCommandRouter.taskSequence: Long
    get() = taskNumbers.get()
    set(value) = taskNumbers.set(value)
private var PhoneCommandRouter.currentTaskSequence: Long?
    get() = pendingTaskId
    set(value) { pendingTaskId = value }
private fun PhoneCommandRouter.taskIdOf(sequence: Long) = taskIdFor(sequence)
/** A new task is owned by the conversation the agent works in. */
private val PhoneCommandRouter.callerProvider: () -> String?
    get() = { PhoneIpcHost.transport?.returnCoordinator?.agentConversationId }
/** Tells the user what to do, by the handoff notification of the conversation. */
private fun PhoneCommandRouter.launchHandoff(reason: String, intent: String?, caller: String?) =
    PhoneIpcHost.helperChannel?.postHandoffNotice(reason, intent, caller)
/** The handoff notice's condition when it runs on the main thread: this session's handoff still stands. */
private fun PhoneCommandRouter.dismissHandoff(session: Session): Boolean =
    taskRegistry.getActiveClaim() is HandoffPayload && taskRegistry.isTaskCurrent(session)
/** A claimed finish released its task: it stops being the pending one, and its handoff ends. */
private fun PhoneCommandRouter.onTaskReleased(taskId: String?) {
    taskId?.let(::clearIfCurrent)
    dismissHandoff()
}
private val PhoneCommandRouter.overlayBinding: PhoneCommandRouter get() = this
private val PhoneCommandRouter.registry: PhoneCommandRouter get() = this
private fun PhoneCommandRouter.activeOverlay(): PhoneOverlayController? = readyWaiter.readOverlay()
private fun PhoneCommandRouter.execute(
    action: PhoneAction, job: JobRecord, window: WindowProvider, session: Session, claim: SessionClaim?,
    writer: PhoneIpcResponseWriter,
) = dispatch(action, job, window, session, claim, writer)
private fun PhoneCommandRouter.Companion.rejectStale(action: PhoneAction, writer: PhoneIpcResponseWriter, execution: String) =
    cancelTask(action, writer, execution)
private fun PhoneCommandRouter.Companion.rejectHandedOff(
    action: PhoneAction, writer: PhoneIpcResponseWriter, generation: Long, reason: String, execution: String,
) = handOffToUser(action, writer, generation, reason, execution)
private fun PhoneCommandRouter.Companion.rejectHandoffInProgress(
    action: PhoneAction, writer: PhoneIpcResponseWriter, generation: Long, execution: String,
) = pauseTask(action, writer, generation, execution)
private fun PhoneCommandRouter.Companion.rejectHandoffLocked(
    action: PhoneAction, writer: PhoneIpcResponseWriter, generation: Long, execution: String,
) = refuseUserTookOver(action, writer, generation, execution)
private fun StorageCleaner.currentHandoff(): Labeled? = getActiveClaim()
private fun StorageCleaner.isHandedOff() = hasActiveClaim()
private val StorageCleaner.handoffLocked get() = appDataDir as AtomicBoolean
@Suppress("UNCHECKED_CAST")
private val StorageCleaner.pendingHandoff get() = activeClaim as AtomicReference<Labeled?>
private fun StorageCleaner.activate(session: Session) = isTaskCurrent(session)
private fun StorageCleaner.release(claim: SessionClaim) = finishTask(claim)
private val StorageCleaner.defaultSession get() = cancelledFlag as Session
@Suppress("UNCHECKED_CAST")
private val StorageCleaner.sessionsByTask get() = tasksById as Map<String?, Session>
@Suppress("UNCHECKED_CAST")
private val StorageCleaner.activeSession get() = currentTask as AtomicReference<Session?>
private fun StorageCleaner.beginTask(id: String, caller: String?) = startTask(id, caller)
/** Redraws the overlay so its views follow the wanted state. */
private fun PhoneOverlayController.refresh() = runOnMain(OverlayTask(this, 6))
/** The task of [token] finished: the overlay retires for it. */
private fun PhoneOverlayController.complete(token: PhoneOverlayOwner) = retire(token)
private fun PhoneIpcResponseWriter.writeFailure(code: HttpStatus, op: ActionKind?, detail: String) =
    PhoneIpcResponseWriter.writeError(this, code, op, detail)
private fun PhoneIpcResponseWriter.writeSuccess(op: ActionKind, fields: Map<String, String>) = writeEvent(op, fields.toList())
private fun PhoneIpcResponseWriter.writeOutcome(action: String) = writeDone(action)
private fun PhoneIpcHost.quote(value: String) = toJsonString(value)
private val HttpStatus.wireName: String get() = code

// The repository's and the return coordinator's names in the repair, connection-loss and
// return-confirmation paths (ops 2 to 6).
/** The pairing state that a repair resets. */
private val PhoneUseRepository.ledger get() = session
/** The failed pairing of [generation] is dropped: its endpoint and attempt go, so the retry looks for the pairing service anew. */
private fun app.phoneuse.PairingSession.recordRepair(generation: Long, repairedAtElapsedMillis: Long) {
    if (this.generation != generation) return
    pendingEndpoint = null
    pairingAction = null
}
private var PhoneUseRepository.lastUnpairFailure: FailureReason?
    get() = status
    set(value) { status = value }
private fun PhoneUseRepository.transitionToState(generation: Long, next: () -> app.phoneuse.ServiceState) =
    enqueue(generation) { it.copyWith(connectionStatus = next()) }
private val PhoneReturnCoordinator.sessionLock: Any get() = lock
private fun PhoneReturnCoordinator.getReturnToAppB() = isReady()
private val PhoneReturnCoordinator.mainHandler get() = android.os.Handler(Looper.getMainLooper())
private fun PhoneReturnCoordinator.applyReturnAdvisory(confirmedViaObservation: Boolean, observed: Boolean) =
    updateReturnAdvisory(confirmedViaObservation, observed)
private fun PhoneReturnCoordinator.reportReturnUnconfirmed(debounceMs: Long, confirmedViaObservation: Boolean) =
    logReturnUnconfirmed(debounceMs, confirmedViaObservation)
