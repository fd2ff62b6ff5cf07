package app.phoneuse2

import app.tasks.SessionClaim as AgentSessionState
import app.diagnostics2.DeviceDiagnostics
import app.gate.ErrorCode
import app.runtime.CallbackDispatcher
import app.system.packages.PackageFilter
import queue.CommandQueue
import app.phoneuse2.GateStateSource
import app.storage.StorageCleaner
import app.window.WindowProvider
import tracking.TopActivityTracker
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Gates each phone command on the main user, turn, readiness, switch, lock, session, installer
 * screen and generation, in that order. It writes exactly one refusal or queues the command.
 */
class PhoneCommandRouter(
    /** The registered tasks, by id. */
    internal val taskRegistry: StorageCleaner,
    /** Answers refusals that depend on the live gate. */
    private val refusalSender: GateStateSource,
    /** The current gate snapshot. */
    internal val stateProvider: () -> PhoneUseAgentGateState,
    /** Whether this app runs as the phone's main user (files and apps listing are
     *  refused elsewhere). */
    private val isMainUser: () -> Boolean,
    /** The reason handed along with a deferred refusal. */
    private val blockedReasonProvider: () -> String,
    /** Why control may not connect on demand, or null when it may. */
    private val refusalProvider: () -> String?,
    internal val taskIdProvider: () -> Long,
    readinessPause: (Long) -> Unit,
    internal val readyWaiter: PhoneIpcController,
    /** Called before a screen, launch or file command is queued. */
    private val onProceed: () -> Unit,
    private val commandCallback: (TaskRecord, PhoneIpcResponseWriter) -> Unit,
    /** The prefix of task ids. */
    private val taskPrefix: String,
    /** Queues accepted commands. */
    private val commandQueue: CommandQueue,
) {
    var lastGeneration = 0L
    /** The number of the pending task; see [taskIdFor]. */
    var pendingTaskId: Long? = null

    /** Holds commands until the gate settles or the wait runs out. */
    internal val heads = TopActivityTracker(stateProvider, taskIdProvider, readinessPause, 20)
    /**
     * Guards reading pendingTaskId together with the registry lookup or the clear that depends on
     * it.
     */
    internal val stateLock = Object()
    private val sequence = AtomicLong()
    internal val taskNumbers = AtomicLong()

    /**
     * Reads one request line and answers it exactly once, through the admission (CallbackDispatcher's
     * IPC-command branch): status, task-begin and handoff there, every other command through
     * [dispatch] under the task it names.
     */
    fun admitCommand(request: String, writer: PhoneIpcResponseWriter, cancelled: () -> Boolean) {
        CallbackDispatcher(3, readyWaiter, PhoneIpcController::class.java, "dispatch", DISPATCH_SIGNATURE, 0, ADMIT_COMMAND)
            .invoke(request, writer, cancelled)
    }

    /**
     * The user resumed (the overlay's resume button) or the task ended: the handoff, the takeover
     * and the user's lock on the phone are lifted, and commands run again.
     */
    fun dismissHandoff() {
        (taskRegistry.activeClaim as AtomicReference<*>).set(null)
        (taskRegistry.appDataDir as AtomicBoolean).set(false)
    }

    /** The pending task, if it is still registered. */
    fun currentTask(): Session? =
        synchronized(stateLock) { pendingTaskId?.let { (taskRegistry.tasksById as Map<String?, Session>)[taskIdFor(it)] } }

    /** Forgets the pending task if it is the given one. */
    fun clearIfCurrent(taskId: String) {
        synchronized(stateLock) {
            // The match is on the full task id string. A different prefix or number leaves the
            // pending task in place.
            pendingTaskId?.let { if (taskId == taskIdFor(it)) pendingTaskId = null }
        }
    }

    /**
     * Checks the gate for one phone command, waits for readiness where that may
     * help, and then either refuses the command or queues it.
     */
    fun dispatch(
        action: PhoneAction, item: JobRecord, session: WindowProvider, dispatcherJob: Session,
        dispatchState: AgentSessionState?, writer: PhoneIpcResponseWriter,
    ) {
        val expectedGeneration = item.expectedGeneration
        val overlayHost = readyWaiter
        // Only screen commands, launch and files push get a sequence number. Every other command
        // is queued with a null sequence and leaves lastError alone.
        val commandSequence = if (isPhoneCommand(action) || action is LaunchAction ||
            (action is FilesRequest && action.action == FilesOperation.PUSH)
        ) {
            // Numbers start at 1 and are unique across concurrent dispatches. Until later stages
            // overwrite it, the job's last callback reads NOT_SENT under this number.
            sequence.incrementAndGet().also {
                // A job that is no longer the current task keeps whatever lastError it had.
                if (taskRegistry.isTaskCurrent(dispatcherJob)) {
                    dispatcherJob.lastError.set(
                        TimedCallback(it, action.type.wireName, Callback.NOT_SENT)
                    )
                }
            }
        } else null
        // Files and the apps listing work only in the phone's main Android user.
        if ((action is FilesRequest || action is AppsAction || action is AppsListAction) &&
            !isMainUser()
        ) {
            // The user check comes before the gate is read, so it refuses files and apps commands
            // even when the gate is off or stopped.
            DeviceDiagnostics.log(
                "CTL_USER_REFUSE", 0L,
                "op" to action.type.wireName,
                "code" to "E-PHONE-29",
            )
            PhoneIpcResponseWriter.writeError(writer,
                HttpStatus.UNSUPPORTED_USER, action.type,
                "files and app listing are only available in the phone's main user",
                recovery = PhoneIpcErrorDetail(
                    reason = "this app runs in an Android user other than the phone's main user",
                    retry = "none",
                    execution = "not_sent",
                ),
            )
            return
        }
        // Every check up to the wait reads this single snapshot. A wait can replace it further
        // down.
        val dispatchGate = stateProvider()
        val readiness = PhoneIpcHost.availabilityOf(dispatchGate)
        val gateGeneration = dispatchGate.generation
        val turnEnded = dispatchGate.turnStopped
        // Done always passes this check. When the user stopped the session, the command goes on to
        // the checks below.
        if (turnEnded && !dispatchGate.userStopped && action !is DoneRequest) {
            refuseInactiveSession(dispatchGate, action, writer)
            return
        }
        // While the handset is locked we tell the client rather than wait or retry.
        val gateSettled = when {
            // This wait does not depend on the blocker set, on done or on refusalProvider. Its
            // predicate is always true, so it runs the full 15 seconds even after the task stops
            // being current.
            readiness.blocker == PhoneBlocker.RECOVERING -> {
                // The connector is reopening: show the overlay, then hold this command
                // until the gate settles.
                overlayHost.readOverlay()?.let { overlay ->
                    overlay.post { overlay.runIfVisible { taskRegistry.isTaskCurrent(dispatcherJob) } }
                }
                heads.awaitReady(expectedGeneration, session, 15000L) { true }
            }
            // Done and the terminal blockers skip the on-demand wait, because waiting cannot clear
            // a switch that is off, missing consent, a user stop or a lock.
            !readiness.ready && action !is DoneRequest &&
                readiness.blocker !in TERMINAL_BLOCKERS -> {
                // A command that is already stale is refused before any overlay or wait, so no
                // connection is opened on its behalf.
                if (expectedGeneration != null && expectedGeneration != gateGeneration) {
                    refuseStaleSession(expectedGeneration, dispatchGate, action, writer)
                    return
                }
                val refusal = refusalProvider()
                if (refusal == null) {
                    // Connect on demand: show the overlay, then hold this command
                    // while its task is still current.
                    overlayHost.readOverlay()?.let { overlay ->
                        overlay.post { overlay.runIfVisible { taskRegistry.isTaskCurrent(dispatcherJob) } }
                    }
                    // This waits up to 20 seconds and ends early once the dispatcher job is no
                    // longer the current task.
                    heads.awaitReady(expectedGeneration, session, 20000L) {
                        taskRegistry.isTaskCurrent(dispatcherJob)
                    }.also {
                        DeviceDiagnostics.log(
                            "CTL_ON_DEMAND_CONNECT",
                            it.gate.generation,
                            "result" to if (PhoneIpcHost.availabilityOf(it.gate).ready) "ready" else "timeout",
                            "waitedMs" to it.generation,
                        )
                    }
                } else {
                    DeviceDiagnostics.log(
                        "CTL_ON_DEMAND_CONNECT", gateGeneration,
                        "result" to "refused:$refusal",
                    )
                    // Without a wait, the command goes on against the entry snapshot, and the gate
                    // checks below give the refusal.
                    null
                }
            }
            else -> null
        }
        // Only a wait whose result reports a nonzero generation value, logged as waitedMs, is
        // written to the log.
        if (gateSettled != null) {
            // A wait ran: log where the time went.
            if (gateSettled.generation > 0L) DeviceDiagnostics.log(
                "CTL_READY_WAIT", gateSettled.gate.generation,
                "op" to action.type.wireName,
                "waitedMs" to gateSettled.generation,
                "outcome" to when (gateSettled) {
                    is GateSettled -> "settled"
                    is GateStale -> "stale"
                    is GateDropped -> "dropped"
                },
            )
            // The three cases cover every wait result. Dropped and stale return here, and settled
            // goes on to the checks below.
            when (gateSettled) {
                // The wait gave up: report its failure.
                is GateDropped -> {
                    // The failure carries the generation of the gate the dropped wait ended on,
                    // not the entry generation.
                    sendFailure(
                        gateSettled.failure, gateSettled.gate.generation, action, writer
                    )
                    return
                }
                is GateStale -> {
                    // A done on a locked or inactive gate gets a deferred refusal;
                    // anything else is stale.
                    if (
                        action is DoneRequest && !gateSettled.gate.userStopped &&
                        (!gateSettled.gate.unlocked || !gateSettled.gate.sessionActive)
                    ) {
                        // The deferred refusal is taken from the live gate and not written here,
                        // so nothing else goes to the writer.
                        refusalSender.deferRefusal(
                            gateSettled.gate, writer, dispatchState,
                            blockedReasonProvider(), session,
                        )
                        return
                    }
                    refuseStaleSession(gateSettled.expected, gateSettled.gate, action, writer)
                    return
                }
                // A settled wait answers from its own gate, not the pre-wait one
                // the generation and stopped checks below would otherwise read.
                is GateSettled -> Unit
            }
        }
        // From here the gate is the settled state: the wait's own snapshot when it
        // ran, the entry read otherwise. The fields below must not mix the two.
        val gate = (gateSettled as? GateSettled)?.gate ?: dispatchGate
        val currentGeneration = gate.generation
        val enabled = gate.enabled
        val unlocked = gate.unlocked
        val sessionActive = gate.sessionActive
        val userStopped = gate.userStopped

        // This is checked again because the gate from a wait may have stopped the turn after the
        // entry check at the top passed.
        if (gate.turnStopped && !userStopped && action !is DoneRequest) {
            refuseInactiveSession(gate, action, writer)
            return
        }
        // The order sets precedence. For example, a gate that is both locked and inactive answers
        // LOCKED, and one that is off answers SWITCH_OFF whatever else holds.
        val gateRejection = when {
            !enabled -> HttpStatus.SWITCH_OFF
            !unlocked -> HttpStatus.LOCKED
            !sessionActive -> HttpStatus.SESSION_NOT_ACTIVE
            else -> null
        }
        // A done is deferred only when the gate is locked or inactive. A done refused only because
        // the switch is off falls through to the plain refusal.
        if (gateRejection != null) {
            // A done on a locked or inactive gate gets a deferred refusal.
            if (action is DoneRequest && !userStopped && (!unlocked || !sessionActive)) {
                refusalSender.deferRefusal(
                    gate, writer, dispatchState, blockedReasonProvider(), session,
                )
                return
            }
            // Agent sessions get the persisted refusal and skip the CTL_GATE_REFUSE log entry.
            if (dispatchState != null) {
                // An agent session answers with the standing refusal.
                GateStateSource.sendRefusal(gate, writer, persistRefusal = true)
                return
            }
            DeviceDiagnostics.log(
                "CTL_GATE_REFUSE",
                currentGeneration,
                "op" to action.type.wireName,
                "code" to gateRejection.code,
                "enabled" to enabled,
                "unlocked" to unlocked,
                "sessionActive" to sessionActive,
            )
            val availability = PhoneIpcHost.availabilityOf(gate)
            PhoneIpcResponseWriter.writeError(writer,
                gateRejection, action.type,
                gateMessage(gate, gateRejection, availability),
                recovery = PhoneIpcErrorDetail(
                    reason = availability.reason,
                    userAction = availability.userAction,
                    retry = availability.retry.wireName,
                    generation = availability.generation,
                    execution = "not_sent",
                ),
            )
            return
        }

        // An installer screen recorded at this generation refuses screen commands.
        val installerGuard = if (isPhoneCommand(action)) {
            // Only a record whose timestampMillis equals the current generation counts, so a
            // record from an earlier generation never blocks.
            dispatcherJob.cancelReason.get()?.takeIf { it.timestampMillis == currentGeneration }?.let {
                if (PackageFilter.isInstallerScreen(it.packageName, it.label))
                    HttpStatus.AWAITING_USER_CONFIRMATION
                else null
            }
        } else {
            null
        }
        if (installerGuard != null) {
            DeviceDiagnostics.log(
                "CTL_INSTALLER_UI_REFUSE", currentGeneration,
                "op" to action.type.wireName,
                "code" to installerGuard.code,
            )
            PhoneIpcResponseWriter.writeError(writer,
                installerGuard, action.type,
                statusText(installerGuard),
                recovery = PhoneIpcErrorDetail(
                    reason = "the system installer or an app-management screen is in the foreground; the user is acting on it",
                    retry = "after_user_action",
                    generation = currentGeneration,
                    execution = "not_sent",
                ),
            )
            return
        }

        // A command prepared against another generation is stale.
        expectedGeneration?.let { expected ->
            if (expected != currentGeneration) {
                // A stale done that the user did not stop gets a deferred refusal instead of
                // SESSION_STALE.
                if (action is DoneRequest && !userStopped) {
                    refusalSender.deferRefusal(
                        gate, writer, dispatchState,
                        blockedReasonProvider(), session,
                    )
                    return
                }
                refuseStaleSession(expected, gate, action, writer)
                return
            }
        }
        DeviceDiagnostics.log(
            "CTL_GATE_OK",
            currentGeneration,
            "op" to action.type.wireName,
            "intent" to if (item.intent != null) "present" else "absent",
        )

        // This covers screen commands, launch, wait-idle and every files request, not only push.
        // Apps commands and done do not trigger onProceed.
        val modeRequest = when (action) {
            is ScreenAction, is TapAction, is SwipeAction, is TypeAction,
            is KeyAction, is LaunchAction, is WaitIdleAction -> true
            is FilesRequest -> true
            else -> false
        }
        if (modeRequest) {
            onProceed()
        }
        // onProceed has already run here, so it runs even for a command that this session failure
        // then refuses.
        session.failureFor(taskIdProvider())?.let { error ->
            sendFailure(error, currentGeneration, action, writer)
            return
        }
        // The queued record carries the settled gate and the sequence number, which is null for
        // commands that were not numbered.
        commandQueue.enqueue(
            TaskRecord(item, session, dispatcherJob, dispatchState, gate, commandSequence),
            writer,
        )
    }

    /** Answers that the user took over before the command was sent. */
    fun refuseUserTookOverNotSent(
        request: PhoneAction, writer: PhoneIpcResponseWriter, commandGeneration: Long,
    ) {
        refuseUserTookOver(request, writer, commandGeneration, "not_sent")
    }

    /** The task id for a task number. */
    fun taskIdFor(id: Long) = "t$taskPrefix-$id"

    companion object {
        /** Blockers the on-demand wait does not wait out. */
        val TERMINAL_BLOCKERS = setOf(
            PhoneBlocker.SWITCH_OFF,
            PhoneBlocker.CONSENT_MISSING,
            PhoneBlocker.USER_STOPPED,
            PhoneBlocker.LOCKED,
        )

        /** Answers that the user took over the phone. */
        fun refuseUserTookOver(
            request: PhoneAction, writer: PhoneIpcResponseWriter,
            commandGeneration: Long, execution: String,
        ) {
            DeviceDiagnostics.log(
                "CTL_USER_TOOK_OVER", commandGeneration, "op" to request.type.wireName,
            )
            PhoneIpcResponseWriter.writeError(writer,
                HttpStatus.USER_TOOK_OVER, request.type,
                "the user took over the phone; stop operating, call done, and ask the user whether to continue",
                recovery = PhoneIpcErrorDetail(execution = execution),
            )
        }

        /** Answers that the phone task has ended. */
        fun cancelTask(action: PhoneAction, writer: PhoneIpcResponseWriter, execution: String) {
            // Unlike the other refusals, this one writes no diagnostics entry.
            PhoneIpcResponseWriter.writeError(writer,
                HttpStatus.CANCELLED, action.type,
                "This phone task has ended.",
                recovery = PhoneIpcErrorDetail(
                    reason = "This phone task has ended.",
                    retry = "none",
                    execution = execution,
                ),
            )
        }

        /** Answers that the phone is with the user for the given reason. */
        fun handOffToUser(
            action: PhoneAction, writer: PhoneIpcResponseWriter,
            commandGeneration: Long, reason: String, execution: String,
        ) {
            DeviceDiagnostics.log(
                "CTL_HANDOFF_REFUSE", commandGeneration,
                "op" to action.type.wireName, "reason" to reason,
            )
            PhoneIpcResponseWriter.writeError(writer,
                HttpStatus.HANDED_OFF, action.type,
                "waiting for the user to finish $reason; end your turn",
                recovery = PhoneIpcErrorDetail(
                    reason = "waiting for the user to finish $reason; end your turn",
                    retry = "none",
                    execution = execution,
                ),
            )
        }

        /** Answers that the assistant is paused. */
        fun pauseTask(
            action: PhoneAction, writer: PhoneIpcResponseWriter, commandGeneration: Long,
            execution: String,
        ) {
            DeviceDiagnostics.log(
                "CTL_PAUSED", commandGeneration, "op" to action.type.wireName,
            )
            PhoneIpcResponseWriter.writeError(writer,
                HttpStatus.PAUSED, action.type,
                "the assistant is paused after an interruption; ask the user whether to continue",
                recovery = PhoneIpcErrorDetail(execution = execution),
            )
        }

        /** Refuses a command prepared against another session generation. */
        fun refuseStaleSession(
            commandGeneration: Long, gate: PhoneUseAgentGateState,
            request: PhoneAction, writer: PhoneIpcResponseWriter,
        ) {
            // The gate's generation is logged as the current one, and the command's own generation
            // goes in expectedGeneration.
            DeviceDiagnostics.log(
                "CTL_GATE_REFUSE", gate.generation,
                "op" to request.type.wireName,
                "code" to "E-PHONE-05",
                "expectedGeneration" to commandGeneration,
                "enabled" to gate.enabled,
                "unlocked" to gate.unlocked,
                "sessionActive" to gate.sessionActive,
            )
            PhoneIpcResponseWriter.writeError(writer,
                HttpStatus.SESSION_STALE, request.type,
                "The phone-use session changed since this command was prepared; its screen is out of date.",
                recovery = PhoneIpcErrorDetail(
                    reason = "The phone-use session changed since this command was prepared; its screen is out of date.",
                    userAction = null,
                    retry = "after_screen",
                    generation = gate.generation,
                    execution = "not_sent",
                ),
            )
        }

        /** Refuses a command after the turn has stopped. */
        fun refuseInactiveSession(
            gate: PhoneUseAgentGateState, request: PhoneAction, writer: PhoneIpcResponseWriter,
        ) {
            // The status is always SESSION_NOT_ACTIVE. gateMessage falls back to the status text
            // when the availability speaks for another code.
            val availability = PhoneIpcHost.availabilityOf(gate)
            val status = HttpStatus.SESSION_NOT_ACTIVE
            DeviceDiagnostics.log(
                "CTL_TURN_STOPPED", gate.generation,
                "op" to request.type.wireName,
                "code" to "E-PHONE-04",
                "enabled" to gate.enabled,
                "unlocked" to gate.unlocked,
                "sessionActive" to gate.sessionActive,
            )
            PhoneIpcResponseWriter.writeError(writer,
                status, request.type, gateMessage(gate, status, availability),
                recovery = PhoneIpcErrorDetail(
                    reason = availability.reason,
                    userAction = availability.userAction,
                    retry = availability.retry.wireName,
                    generation = availability.generation,
                    execution = "not_sent",
                ),
            )
        }

        /**
         * The availability's own reason when it speaks for this status (or the gate
         * is fully enabled), otherwise the status's plain text.
         */
        fun gateMessage(
            gate: PhoneUseAgentGateState, status: HttpStatus, availability: PhoneUseAvailability,
        ): String =
            if (availability.code == status || gate.featureEnabled && gate.privacyAccepted) availability.reason
            else statusText(status)

        /** The plain text for a status. */
        fun statusText(status: HttpStatus): String = when (status) {
            // This when is exhaustive, so adding an HttpStatus needs a text here before the code
            // compiles.
            HttpStatus.INVALID_REQUEST ->
                "the request is not valid"
            HttpStatus.SWITCH_OFF ->
                "Orbin Phone Assistant is off; turn it on in Orbin › Settings › AI & tools › Orbin Phone Assistant"
            HttpStatus.LOCKED ->
                "the device is locked"
            HttpStatus.SESSION_NOT_ACTIVE ->
                "the phone-use session is not active (the helper has not started, or stopped answering)"
            HttpStatus.SESSION_STALE ->
                "the phone-use session changed while the command was queued; retry"
            HttpStatus.REJECTED_BY_TARGET ->
                "the operation was refused on the device"
            HttpStatus.DEADLINE_SKIPPED ->
                "the command was not sent in time: it waited behind other commands past its deadline"
            HttpStatus.CANCELLED ->
                "the phone-use session was stopped"
            HttpStatus.TRY_LATER ->
                "the phone-use service is busy; retry"
            HttpStatus.BROKER_GONE ->
                "the phone-use service is not available"
            HttpStatus.LOCAL_IO ->
                "the output path cannot be written"
            HttpStatus.SCREEN_MOVED ->
                "the screen changed since your last read; read it again before acting"
            HttpStatus.USER_TOOK_OVER ->
                "the user took over the phone; stop operating, call done, and ask the user whether to continue"
            HttpStatus.PAUSED ->
                "the assistant is paused after an interruption; ask the user whether to continue"
            HttpStatus.HANDED_OFF ->
                "the phone is with the user; end your turn and wait for them to continue"
            HttpStatus.PATH_DENIED ->
                "the phone path or local sandbox path is not allowed"
            HttpStatus.FILES_DISABLED ->
                "photo and file access is off in Orbin Phone Assistant settings"
            HttpStatus.DESTINATION_EXISTS ->
                "the orbin-out target already exists; files push never overwrites"
            HttpStatus.TRANSFER_VERIFY ->
                "the file transfer failed its size or SHA-256 check"
            HttpStatus.DEVICE_FILES_FAILED ->
                "the phone file operation failed"
            HttpStatus.AWAITING_USER_CONFIRMATION ->
                "the user is acting on an installer screen; do not touch the screen until they are done"
            HttpStatus.APPS_LIST_FAILED ->
                "the installed apps could not be read"
            // This text matches the message written by the main-user refusal in dispatch.
            HttpStatus.UNSUPPORTED_USER ->
                "files and app listing are only available in the phone's main user"
        }

        /** Answers a command that was not sent because of a failure code. */
        fun sendFailure(
            code: ErrorCode, commandGeneration: Long, action: PhoneAction,
            writer: PhoneIpcResponseWriter,
        ) {
            // The status comes from the failure code, and the code's name goes back as the helper
            // field so the client can tell the cause apart.
            val status = FailureMapping.statusFor(code)
            val message = taskMessage(code)
            PhoneIpcResponseWriter.writeError(writer,
                status, action.type, message,
                recovery = PhoneIpcErrorDetail(
                    reason = message, helper = code.name, generation = commandGeneration,
                    execution = "not_sent",
                ),
            )
        }

        /** The message for a failure code. */
        fun taskMessage(code: ErrorCode): String = when (code) {
            // These two codes explain why the command was not sent. Every other code reuses the
            // text of its mapped status.
            ErrorCode.E_PHONE_14 -> "the command was not sent: the phone was not ready within this request's deadline"
            ErrorCode.E_PHONE_28 -> "the command was not sent: the phone-use session or its client was gone before it was ready"
            else -> statusText(FailureMapping.statusFor(code))
        }

        /** True for the commands that act on the screen: tap, swipe, type and key. */
        fun isPhoneCommand(action: PhoneAction): Boolean =
            action is TapAction || action is SwipeAction ||
                action is TypeAction || action is KeyAction
    }
}
