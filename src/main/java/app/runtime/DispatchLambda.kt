/*
 * A zero-argument function object that uses opId to choose one fixed action and runs it against
 * receiver, which is first cast to the type that action expects. Ids 0 to 26 each have their own
 * branch, and any other id runs the overlay-stop branch. Depending on the branch, the result is
 * Unit, a Boolean gate answer, or a looked-up value such as a status, prompt or overlay owner. The
 * private extensions at the end of the file map the names that the branches call onto members of
 * the repository, the preferences, the IPC controller and the overlay. A receiver of the wrong
 * type for its id throws ClassCastException when invoked.
 */
package app.runtime

/**
 * Bound function reference: [opId] selects which member of [receiver] is run by [invoke].
 */
class DispatchLambda(
    private val opId: Int,
    private val receiver: Any,
) : () -> Any? {

    /**
     * Function-reference form: arity, receiver, owner class, member name, JVM signature and flags
     * describe the referenced member; [opId] alone selects the branch.
     */
    constructor(
        arity: Int,
        receiver: Any,
        owner: Class<*>,
        name: String,
        signature: String,
        flags: Int,
        opId: Int,
    ) : this(opId, receiver)

    /**
     * Ids 7 and 25 never read receiver; every other branch casts it first.
     */
    override fun invoke(): Any? {
        return when (opId) {
            0 -> {
                val installManager = receiver as app.runtime.InstallManager
                installManager.deployAssets()
                Unit
            }
            1 -> {
                val receiver = receiver as app.galretec.egress.EgressProxy
                val socketsToClose = mutableListOf<java.net.Socket>()
                // Under sessionLock the epoch goes up by one, and the socket lists of all older
                // epochs are removed; for example, epoch 4 becomes 5 and the lists for epochs up
                // to 4 are taken out. The keys are first copied by filter, so removal does not
                // touch a live key view.
                synchronized(receiver.sessionLock) {
                    val nextEpoch = receiver.getEpoch() + 1L
                    receiver.epochState.set(app.galretec.egress.EpochState(nextEpoch, null))
                    receiver.socketsByEpoch.keys
                        .filter { epoch -> epoch < nextEpoch }
                        .forEach { epoch ->
                            receiver.socketsByEpoch.remove(epoch)?.let { sockets ->
                                socketsToClose.addAll(sockets)
                            }
                        }
                }
                // Sockets are closed only after the lock is released, so slow closes never hold
                // it.
                socketsToClose.forEach { socket ->
                    app.galretec.egress.EgressProxy.closeSocket(socket)
                }
                receiver.logger("EGRESS_NETWORK_CHANGE")
                Unit
            }
            2 -> {
                val receiver = receiver as app.phoneuse.PhoneUseController
                val preferences = receiver.preferences
                // Id 2 gates on the stored preferences: it returns false when the feature is
                // disabled, the notice is unaccepted, the user stopped, or the device is unpaired;
                // onRefresh runs only when those checks pass and the preferences require a fresh
                // self-test.
                when {
                    !preferences.enabled || !preferences.privacyNoticeAccepted || preferences.userStopped -> false
                    !preferences.isPaired() -> false
                    preferences.isRestricted() && !(receiver.onRefresh.invoke() as Boolean) -> false
                    else -> true
                }
            }
            3 -> {
                val receiver = receiver as app.phoneuse.PhoneUseSetupController
                // Id 3 applies only the first check of id 2, without the pairing or self-test
                // steps.
                when {
                    !receiver.preferences.enabled || !receiver.preferences.privacyNoticeAccepted || receiver.preferences.userStopped -> false
                    else -> true
                }
            }
            4 -> {
                val receiver = receiver as app.phoneuse.PhoneUseRepository
                receiver.refresh()
                Unit
            }
            5 -> {
                val coordinator = receiver as app.phoneuse.PhoneReturnCoordinator
                coordinator.startKevaActivityForReturn(
                    app.phoneuse.ReturnReason.AWAITING_USER,
                    coordinator.agentConversationId
                )
                Unit
            }
            6 -> {
                val receiver = receiver as app.phoneuse.PhoneReturnCoordinator
                // Id 6 yields the overlay owner: the session's app conversation id and turn uuid
                // when a session is found, otherwise the agent conversation id with no turn token,
                // and null when there is no agent conversation.
                val activeAccountId = receiver.agentConversationId
                if (activeAccountId != null) {
                    val session = receiver.findSession(activeAccountId)
                    if (session != null) {
                        app.notice.PhoneOverlayOwner(
                            conversationId = session.appConversationId,
                            turnToken = session.clientTurnUuid
                        )
                    } else {
                        app.notice.PhoneOverlayOwner(
                            conversationId = activeAccountId,
                            turnToken = null
                        )
                    }
                } else {
                    null
                }
            }
            7 -> {
                // Id 7 does nothing without a live runtime; the target is the current task, or
                // otherwise the default, and targets and selection both resolve to the controller
                // itself.
                val runtime = app.phoneuse2.PhoneIpcHost.runtime
                if (runtime != null) {
                    val targets = runtime.targets
                    val target = runtime.selection.current() ?: targets.defaultTarget
                    if (targets.canTakeOver(target)) {
                        // When readOverlay returns no overlay, the handoff is skipped, but the
                        // takeover is still logged because the log sits outside this let.
                        runtime.clearError()?.let { manager ->
                            manager.clearHandoffError()
                            manager.handoff(
                                app.notice.HandoffTask(
                                    app.phoneuse2.TakeoverAction(runtime, target, 0),
                                    manager,
                                    true,
                                    null,
                                    null
                                )
                            )
                        }
                        app.diagnostics2.DeviceDiagnostics.log(
                            "CTL_USER_TAKEOVER_CAPSULE",
                            runtime.snapshotProvider.invoke().generation
                        )
                    }
                }
                Unit
            }
            8 -> {
                val receiver = receiver as app.phoneuse.PhoneReturnCoordinator
                val runtime = app.phoneuse2.PhoneIpcHost.runtime
                // The account id comes from the current task's ownerToken and falls back to the
                // agent conversation id; it may be null and is still used as the map key.
                val accountId: String? = runtime?.targets?.activeTarget()?.accountId()
                    ?: receiver.agentConversationId
                val registry = receiver.sessionRegistry
                // An entry is inserted only when none exists, and the counter is incremented
                // before use, so a counter of 4 produces "continue-5"; an existing entry leaves
                // the counter unchanged.
                synchronized(registry.lock) {
                    if (registry.entries[accountId] == null) {
                        registry.entries[accountId] = app.phoneuse.ConversationEntry(
                            "continue-" + ++registry.counter,
                            accountId,
                            false
                        )
                    }
                }
                // Task questions are marked handled whether or not a new entry was added.
                receiver.markTaskQuestionsHandled()
                Unit
            }
            9 -> {
                val receiver = receiver as app.phoneuse.PhoneUseSetupController
                receiver.resetNotifications()
                Unit
            }
            10 -> {
                val receiver = receiver as app.phoneuse.PhoneUseSetupController
                // Id 10 returns true after onWaitCheck while setup is active; otherwise it clears
                // pendingSteps before calling begin and returns begin's result.
                if (receiver.hasActiveSetup()) {
                    receiver.onWaitCheck.invoke()
                    true
                } else {
                    receiver.pendingSteps = null
                    receiver.setupFlow.begin()
                }
            }
            11 -> {
                val receiver = receiver as app.phoneuse.PhoneUseRepository
                // All three fields change under stateLock in one step; for example, lastRevision
                // 12 becomes floor 12, lastRevision becomes 0, and pendingEndpoint becomes null.
                synchronized(receiver.stateLock) {
                    receiver.revisionState.floor = receiver.revisionState.lastRevision
                    receiver.revisionState.lastRevision = 0L
                    receiver.revisionState.pendingEndpoint = null
                }
                Unit
            }
            12 -> {
                val receiver = receiver as app.phoneuse.PhoneUseController
                // Every callback here runs on each call, before the combined test, because none of
                // them is short-circuited.
                val snapshot = receiver.stateProvider.invoke()
                val stableSessionIdentity = snapshot.generation
                val frameworkOn = receiver.isWifiDebugging.invoke(stableSessionIdentity)
                val enabled = snapshot.enabled
                val noticeAccepted = snapshot.privacyNoticeAccepted
                val guestOn = receiver.preferences.userStopped
                val lockedOn = receiver.isLocked.invoke()
                val prereqsOn = app.phoneuse.ForegroundHelperProvider.isReady(snapshot.prerequisites, true)
                val observerCountOn = receiver.preferences.isPaired()
                val notifyOn = receiver.onRecoveryRequest.invoke(snapshot) as Boolean
                val snapshotState = snapshot.connectionStatus
                val sdkGateOn = receiver.onStop.invoke() as Boolean?
                var acknowledged = false
                // The approval action needs every flag set, the state
                // NEEDS_WIRELESS_DEBUG_APPROVAL, sdkGateOn exactly true (null counts as no), and
                // frameworkOn false.
                if (enabled && noticeAccepted && !guestOn && !lockedOn && prereqsOn && observerCountOn && notifyOn && snapshotState == app.phoneuse.ServiceState.NEEDS_WIRELESS_DEBUG_APPROVAL && sdkGateOn == true && !frameworkOn) {
                    val epoch = synchronized(receiver.lock) { (receiver.onStart.invoke() as Number).toLong() }
                    val counter = receiver.acknowledgedCounter
                    synchronized(counter.lock) {
                        // The counter remembers the last generation and epoch pair: a new pair is
                        // stored and the action runs, while the same pair again is only
                        // acknowledged; for example, gen 7/epoch 3 runs once, a repeat is skipped,
                        // and epoch 4 runs again.
                        if (counter.startedAtMs != stableSessionIdentity || counter.lastSeenMs != epoch) {
                            counter.startedAtMs = stableSessionIdentity
                            counter.lastSeenMs = epoch
                        } else {
                            acknowledged = true
                        }
                    }
                    if (!acknowledged) {
                        app.diagnostics2.DeviceDiagnostics.log(
                            "CTL_APPROVAL_DISCOVERY",
                            stableSessionIdentity,
                            "epoch" to epoch
                        )
                        // The approval action runs outside both locks.
                        receiver.approvalAction.invoke(stableSessionIdentity, false, false)
                    }
                }
                Unit
            }
            13 -> {
                // Only exceptions from the action are swallowed; an exception from the condition
                // reaches the caller.
                val broadcastGate = (receiver as app.phoneuse.PhoneUseController).approvalGate
                if (broadcastGate.condition.invoke()) {
                    runCatching { broadcastGate.action.invoke() }
                }
                Unit
            }
            // Ids 14 to 17, 19 and 20 each call one repository method and return Unit.
            14 -> {
                val receiver = receiver as app.phoneuse.PhoneUseRepository
                receiver.retry()
                Unit
            }
            15 -> {
                val receiver = receiver as app.phoneuse.PhoneUseRepository
                receiver.dismiss()
                Unit
            }
            16 -> {
                val receiver = receiver as app.phoneuse.PhoneUseRepository
                receiver.reset()
                Unit
            }
            17 -> {
                val receiver = receiver as app.phoneuse.PhoneUseRepository
                receiver.confirm()
                Unit
            }
            // Ids 18 and 24 both return store.current() through currentStatus.
            18 -> {
                val receiver = receiver as app.phoneuse.PhoneUseRepository
                receiver.currentStatus()
            }
            19 -> {
                val receiver = receiver as app.phoneuse.PhoneUseRepository
                receiver.retry()
                Unit
            }
            20 -> {
                val receiver = receiver as app.phoneuse.PhoneUseRepository
                receiver.cancel()
                Unit
            }
            21 -> {
                val receiver = receiver as app.phoneuse.PhoneUseRepository
                // Id 21 shows the current overlay, stamped with the uptime clock, and does nothing
                // when there is no overlay.
                receiver.session.overlay.setActive(true)
                Unit
            }
            22 -> {
                val receiver = receiver as app.phoneuse.PhoneUseRepository
                // Ids 22 and 23 both return the return coordinator's pendingReturn.
                receiver.pendingPrompt()
            }
            23 -> {
                val receiver = receiver as app.phoneuse.PhoneUseRepository
                receiver.activePrompt()
            }
            24 -> {
                val receiver = receiver as app.phoneuse.PhoneUseRepository
                receiver.currentStatus()
            }
            25 -> app.phoneuse.EpochSync.latestRound.get()
            26 -> {
                val coordinator = receiver as app.phoneuse.PhoneReturnCoordinator
                // Id 26 queries only off the main thread and returns null on it; it also returns
                // null when open gives no connection or the query throws.
                if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) {
                    coordinator.taskSource.open()?.let { connection ->
                        runCatching {
                            app.tasks.TaskQueries.query(connection, app.common.Clock(27)).value
                        }.getOrNull() as String?
                    }
                } else {
                    null
                }
            }
            else -> {
                // The overlay is hidden using the last shown value from the lifecycle state, and
                // then platform runs; fatal failures are recorded as crashes and rethrown, while
                // all others are recorded as caught and swallowed.
                val receiver = receiver as app.notice.PhoneOverlayController
                val shown = receiver.state.get() as app.notice.Lifecycle
                receiver.hide(shown.lastShown)
                runCatching { receiver.platform.invoke() }
                    .onFailure { th ->
                        if (app.runtime.RuntimeSupport.isFatalError(th)) {
                            app.diagnostics.DiagnosticsRecorder.recordCrash(
                                th,
                                "phone_use#overlay_stop",
                                null
                            )
                            throw th
                        }
                        app.diagnostics.DiagnosticsRecorder.recordCaught(
                            "phone_use#overlay_stop",
                            th
                        )
                    }
                Unit
            }
        }
    }
}

// The phone-use repository's and preferences' members under the names the kinds above call.
private fun app.phoneuse.PhoneUsePreferences.isRestricted() = isRequireFreshSelfTest()
/**
 * dismiss resets the setup controller and leaves the repository itself alone.
 */
private fun app.phoneuse.PhoneUseRepository.dismiss() = setupController.reset()
private fun app.phoneuse.PhoneUseRepository.currentStatus() = store.current()
private fun app.phoneuse.PhoneUseRepository.cancel() = stopAll()
private fun app.phoneuse.PhoneUseRepository.pendingPrompt() = returnCoordinator.pendingReturn
private fun app.phoneuse.PhoneUseRepository.activePrompt() = returnCoordinator.pendingReturn

// Kinds 7, 8 and 26: the IPC controller's tasks as takeover targets, its overlay, and the
// repository's live helper host.
private val app.phoneuse2.PhoneIpcController.targets get() = this
/**
 * current and activeTarget both return currentTask, so selection and targets agree on the running
 * task.
 */
private val app.phoneuse2.PhoneIpcController.selection get() = this
private fun app.phoneuse2.PhoneIpcController.current(): app.phoneuse2.Session? = currentTask()
private fun app.phoneuse2.PhoneIpcController.activeTarget(): app.phoneuse2.Session? = currentTask()
/**
 * The default target is read from sessionState.cancelledFlag by a cast to Session.
 */
private val app.phoneuse2.PhoneIpcController.defaultTarget get() = sessionState.cancelledFlag as app.phoneuse2.Session
/** The user may take over while the target is the task that runs (the default task always is). */
private fun app.phoneuse2.PhoneIpcController.canTakeOver(target: app.phoneuse2.Session) = sessionState.isTaskCurrent(target)
/**
 * clearError returns the controller's overlay from readOverlay, or null when there is none.
 */
private fun app.phoneuse2.PhoneIpcController.clearError(): app.notice.PhoneOverlayController? = readOverlay()
private val app.phoneuse2.PhoneIpcController.snapshotProvider get() = stateProvider
private fun app.phoneuse2.Session.accountId() = ownerToken
/** The agent's cursor goes while the user has the phone; resuming brings it back. */
private fun app.notice.PhoneOverlayController.clearHandoffError() = reset()
/**
 * The handoff task is passed to runOnMain.
 */
private fun app.notice.PhoneOverlayController.handoff(task: () -> Any?) = runOnMain(task)
/** Kind 21: the phone-use overlay shows (true) or hides (false). */
private val app.phoneuse.PairingSession.overlay get() = app.notice.PhoneOverlayController.current
/**
 * A null controller returns at once; true shows the overlay at the current uptime, and false hides
 * it.
 */
private fun app.notice.PhoneOverlayController?.setActive(active: Boolean) {
    val overlay = this ?: return
    if (active) overlay.show(android.os.SystemClock.uptimeMillis()) else overlay.hide()
}
/** The repository's helper host, while one runs. */
private fun app.phoneuse.PhoneUseRepository.open() = host
