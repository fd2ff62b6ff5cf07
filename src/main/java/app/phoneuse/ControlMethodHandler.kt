/*
 * Routes callbacks from the phone-use controller and calls from the Flutter method channel into
 * PhoneUseRepository, choosing the behaviour from the opcode fixed when the handler is built.
 * Opcodes 0 to 2 relay failure and state callbacks that carry a generation. Opcode 3 dispatches a
 * MethodCall by its name and answers through its Result. Any other opcode forwards an event sink.
 * Many method branches read or change shared controller state under controller.lock, and several
 * compare a supplied generation with store.current().generation so that reports from an older
 * session are ignored.
 */
package app.phoneuse

import android.app.LocaleManager
import android.content.Context
import android.os.Build
import android.os.LocaleList
import app.adb.transport.StopReason
import app.automation.InjectResult
import app.collections.ActionFunction
import app.diagnostics2.DeviceDiagnostics
import app.notice.OverlayTask
import app.notice.PhoneOverlayController
import app.pairing.PairingKeyFactory
import diagnostics.ConversationIds
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import com.bririlor.bririlor.BririlorKeepAliveService

/**
 * One class serves several callback roles, and the opcode picks which one. p1 and p2 are cast to
 * the types that role expects, so pairing an opcode with the wrong arguments throws
 * ClassCastException.
 */
internal class ControlMethodHandler(private val controller: PhoneUseRepository, private val opcode: Int) : Function2<Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (opcode) {
            0 -> {
                val generation = p1 as Long
                val failure = p2 as FailureReason2
                // Opcode 0 passes an access failure on to the controller together with the
                // generation it was raised in.
                controller.handleAccessFailure(generation, failure)
            }
            1 -> {
                val token = p1 as Long
                val action = p2 as ServiceState
                // Opcode 1 wraps the new service state in an ActionFunction and schedules it
                // against the token passed as p1.
                controller.scheduleAfter(token, ActionFunction(action, 10))
            }
            2 -> {
                val generation = p1 as Long
                (p2 as Long)
                // Opcode 2 acts only when its generation still matches the current snapshot, so a
                // late report from an older session cannot mark the current one as failed. For
                // example, with current generation 7, a callback carrying 6 is dropped.
                if (generation == controller.store.current().generation) {
                    // The status is written while holding controller.lock, and publishState runs
                    // only after the lock is released.
                    synchronized(controller.lock) {
                        controller.status = FailureReason.SERVICE_NOT_FOUND
                    }
                    controller.publishState()
                }
            }
            3 -> {
                handleMethodCall(p1, p2)
            }
            else -> {
                // For any other opcode, p2 is read as a nullable EventSink, and a null sink means
                // nothing is dispatched.
                val eventSink = p2 as EventSink?
                if (eventSink != null) {
                    controller.dispatchEvent(p1, eventSink)
                }
            }
        }
        // invoke returns Unit on every path. Replies to Flutter go through MethodResult, not
        // through this return value.
        return Unit
    }

    /**
     * Casts p1 and p2 to the channel call and its reply, and runs two pre-steps before dispatching
     * by name. For getState, the return coordinator's questions are cleared first. Methods listed
     * in loggedMethods are logged with the current generation.
     */
    private fun handleMethodCall(p1: Any?, p2: Any?) { val call = p1 as MethodCall; val result = p2 as MethodResult; if (call.method == "getState") {
                // This clearing happens before the log line and before the getState branch below
                // reads the snapshot.
                controller.returnCoordinator.clearHandledQuestions()
                controller.returnCoordinator.markTaskQuestionsHandled()
            }
            if (call.method in PhoneUseRepository.loggedMethods) {
                // The logged enabled value is the call's own argument when present and the stored
                // preference otherwise, so methods other than setEnabled log the saved flag.
                DeviceDiagnostics.log(
                    "CTL_FLUTTER", controller.store.current().generation,
                    "method" to call.method,
                    "enabled" to (call.argument<Boolean>("enabled") ?: controller.preferences.enabled),
                )
            }
            when (call.method) {
                "getState" -> {
                    // Prerequisites are refreshed first, and the returned map is built from the
                    // snapshot read after that refresh.
                    controller.refreshPrerequisites()
                    result.success(snapshotToMap(controller.store.current()))
                }
                "setEnabled" -> {
                    // Only an explicit true enables the feature, while a missing or null argument
                    // is treated as a request to disable.
                    val enabled = call.argument<Boolean>("enabled") == true
                    // Kept nullable on purpose. When enabling, null falls back to the stored
                    // preference. When disabling, it is passed to disableWith unchanged.
                    val disableWirelessDebugOnStop = call.argument<Boolean>("disableWirelessDebugOnStop")
                    // Enabling is refused with privacy_required until the privacy notice has been
                    // accepted, but disabling is allowed in any state.
                    if (enabled && !controller.preferences.privacyNoticeAccepted) {
                        result.error("privacy_required", "Privacy notice must be accepted.", null)
                        return
                    }
                    if (enabled) {
                        // Saves the enabled and privacy-accepted flags and clears sticky teardown,
                        // all before the session starts.
                        controller.preferences.copyWithState(
                            nextEnabled = true,
                            nextPrivacyAccepted = true,
                            nextStickyTeardownRequired = false,
                            nextDisableWirelessDebuggingOnStop = disableWirelessDebugOnStop
                                ?: controller.preferences.isDisableWirelessDebuggingOnStop()
                        )
                        // Every enable demands a fresh self-test and bumps the use counter before
                        // startSession is called.
                        controller.preferences.requireFreshSelfTest()
                        controller.useController.incrementCounter()
                        // The starting state depends on connectivity: IDLE when the network is
                        // connected and WAITING_FOR_WIFI otherwise. A null generation means no
                        // session was started, and then the follow-up steps are skipped.
                        val generation = controller.startSession(
                            "FEATURE_ENABLED",
                            if (controller.connectionMonitor.getNetworkState().connected) ServiceState.IDLE else ServiceState.WAITING_FOR_WIFI,
                            keepUseGeneration = true,
                            developerOptionsConfirmed = true,
                            failure = FailureReason2.NONE,
                            forceRestart = false
                        )
                        if (generation != null) {
                            controller.refreshPrerequisites()
                            // When the helper is not ready for the refreshed prerequisites, a
                            // callback is scheduled against the new session's generation.
                            if (!ForegroundHelperProvider.isReady(controller.store.current().prerequisites, hasTaskContract = true)) {
                                controller.scheduleAfter(generation, PhoneUseCallbacks(5))
                            }
                            // An unpaired device is put into setup. The flag is saved and
                            // published before reconcileSetup runs.
                            if (!controller.preferences.isPaired()) {
                                controller.preferences.copyWithState(nextSetupInProgress = true)
                                controller.publishState()
                                controller.setupController.reconcileSetup()
                            }
                        }
                    } else {
                        // Disabling clears the setup flag first and then tears down with sticky
                        // teardown required. The previous generation is cleared only when the
                        // privacy notice had been accepted.
                        controller.preferences.copyWithState(
                            nextSetupInProgress = false
                        )
                        controller.disableWith(
                            teardownCurrent = false,
                            clearPreviousGeneration = controller.preferences.privacyNoticeAccepted,
                            stickyTeardownRequired = true,
                            disableWirelessDebugOnStop = disableWirelessDebugOnStop,
                            hostCommand = StopReason.DISABLED
                        )
                    }
                    // Both branches reach this line, so success(true) does not prove that a
                    // session was started.
                    result.success(true)
                }
                "setAppLocale" -> {
                    // Arguments that are not a map are treated as an empty map.
                    val arguments = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                    // A blank or missing tag falls back to "system". For example, " fr-CA "
                    // becomes "fr-CA", and "  " trims to empty and becomes "system".
                    val tag = (arguments["tag"] as? String)?.trim().takeUnless { it.isNullOrEmpty() } ?: "system"
                    val context = controller.appContext.applicationContext
                    // The tag is stored in private preferences first, so it persists even when the
                    // platform call below is skipped or fails.
                    context.getSharedPreferences("keva_locale", Context.MODE_PRIVATE)
                        .edit().putString("app_language_tag", tag).apply()
                    // LocaleManager exists only from API 33 (TIRAMISU) on, so older releases
                    // return early, and runCatching swallows any exception from the service call.
                    // "system" maps to an empty LocaleList, which makes the app follow the system
                    // locale.
                    context.runCatching {
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return@runCatching
                        getSystemService(LocaleManager::class.java)?.applicationLocales = when (tag) {
                            "system" -> LocaleList.getEmptyLocaleList()
                            else -> LocaleList.forLanguageTags(tag)
                        }
                    }
                    // After the change, the notification is refreshed and a task is posted to any
                    // overlay currently shown, and then the optional afterLocaleSet hook runs.
                    BririlorKeepAliveService.refreshNotification(controller.appContext)
                    val overlay = PhoneOverlayController.current
                    if (overlay != null) {
                        overlay.post(OverlayTask(overlay, 0))
                    }
                    controller.localeHooks.afterLocaleSet?.invoke()
                    result.success(true)
                }
                "setFileAccessEnabled" -> {
                    // Only a Boolean true enables file access. Any other value, including the
                    // string "true", disables it.
                    val enabled = call.argument<Any>("enabled") == true
                    // If the save fails, the call answers storage_failed and no state update is
                    // applied.
                    if (!controller.preferences.setFileAccessEnabled(enabled)) {
                        result.error("storage_failed", "Could not save the photo and file access setting.", null)
                        return
                    }
                    controller.applyUpdate(PhoneUseStateUpdate(1, enabled))
                    result.success(true)
                }
                "setDisableWirelessDebugOnStop" -> {
                    // A missing argument defaults to true. The preference is saved first, and then
                    // the same value goes into the state update.
                    val disabled = call.argument<Boolean>("disabled") ?: true
                    controller.preferences.copyWithState(nextDisableWirelessDebuggingOnStop = disabled)
                    controller.applyUpdate(PhoneUseStateUpdate(0, disabled))
                    result.success(true)
                }
                "setPrivacyNoticeAccepted" -> {
                    val accepted = call.argument<Any>("accepted") == true
                    // Declining the notice runs the disable path with clearPreviousGeneration set
                    // to false and no wireless-debug override.
                    if (!accepted) {
                        controller.disableWith(
                            teardownCurrent = false,
                            clearPreviousGeneration = false,
                            stickyTeardownRequired = true,
                            disableWirelessDebugOnStop = null,
                            hostCommand = StopReason.DISABLED
                        )
                    } else if (controller.preferences.copyWithState(nextPrivacyAccepted = true)) {
                        // The state update is applied only when copyWithState returns true.
                        controller.applyUpdate(PhoneUseCallbacks(4))
                    }
                    result.success(true)
                }
                "beginOnboarding" -> {
                    controller.preferences.copyWithState(
                        nextSetupInProgress = true
                    )
                    // Setup is marked in progress before onboarding starts.
                    controller.startOnboarding(failureHome = true, null)
                    result.success(true)
                }
                "retry" -> {
                    controller.retry()
                    result.success(true)
                }
                "confirmDeveloperOptions" -> {
                    // Confirmation requires all of the following. The feature must be enabled and
                    // privacy accepted in both the snapshot and the preferences. No setup may be
                    // flagged in the preferences, and no takeover may be active or requested. The
                    // setup phase must be ENABLE_DEVELOPER_OPTIONS, with developer options
                    // redacted.
                    val value = controller.store.current()
                    val confirmed = value.enabled && value.privacyNoticeAccepted &&
                        controller.preferences.enabled && controller.preferences.privacyNoticeAccepted &&
                        !controller.preferences.isSetupInProgress() &&
                        !controller.isTakeoverActive() &&
                        !controller.takeoverRequested &&
                        run {
                            val setup = value.setup
                            val prerequisites = value.prerequisites
                            // The != true test accepts both false and null, so developer options
                            // in an unknown state can still be confirmed.
                            setup?.phase == ControllerStep.ENABLE_DEVELOPER_OPTIONS &&
                                prerequisites.developerOptionsRedacted &&
                                prerequisites.developerOptionsEnabled != true
                        }
                    // The flag is set before prerequisites are refreshed. The reply is the
                    // confirmation result itself, so a refused request answers false rather than
                    // raising an error.
                    if (confirmed) {
                        controller.flag.set(true)
                        controller.refreshPrerequisites()
                    }
                    result.success(confirmed)
                }
                "refreshPrerequisites" -> {
                    controller.refreshPrerequisites()
                    result.success(true)
                }
                "openPrerequisite" -> {
                    // A missing prerequisite name is passed on as an empty string rather than
                    // rejected.
                    controller.setupController.openSettingsFor(call.argument("prerequisite") ?: "")
                    result.success(true)
                }
                "performSetupAction" -> {
                    // A missing action or token becomes an empty string, and the controller's own
                    // return value is sent back.
                    result.success(controller.performSetupAction(call.argument("action") ?: "", call.argument("token") ?: ""))
                }
                "phoneActivityMark" -> {
                    // The mark is converted to Long before it is returned over the channel.
                    result.success(controller.returnCoordinator.hostBridge.activityMarkProvider().toLong())
                }
                "approveCurrentNetwork" -> {
                    controller.approveCurrentNetwork()
                    result.success(true)
                }
                "setVisibleConversation" -> {
                    val args = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                    val conversationId = args["conversationId"] as? String
                    controller.returnCoordinator.visibleConversation.id = ConversationIds.normalize(conversationId)
                    result.success(true)
                }
                "acknowledgeContinue" -> {
                    val args = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                    args["conversationId"]
                    controller.returnCoordinator.acknowledgeContinue(
                        args["continueId"] as? String
                    )
                    result.success(true)
                }
                "requestUserAttention" -> {
                    val args = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                    // Fields that are missing or not strings arrive as null, and the coordinator's
                    // verdict is returned as the answer.
                    val accepted = controller.returnCoordinator.requestReturn(
                        args["conversationId"] as? String,
                        args["requestId"] as? String,
                        args["turnToken"] as? String
                    )
                    result.success(accepted)
                }
                "resolveUserAttention" -> {
                    val args = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                    args["conversationId"]
                    result.success(
                        controller.returnCoordinator.resolveQuestion(
                            args["requestId"] as? String,
                            args["turnToken"] as? String
                        )
                    )
                }
                "setAgentConversation" -> {
                    // Values for conversationId or turnToken that are not strings are treated as
                    // null.
                    val args = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                    val conversationId = args["conversationId"] as? String
                    val turnToken = args["turnToken"] as? String
                    val coordinator = controller.returnCoordinator
                    // Target of the conversation that was active before this update
                    val previousId = ConversationIds.normalize(coordinator.agentConversationId)
                    // The previous target is built from the coordinator fields before any of them
                    // change, so comparing it with the target built afterwards shows whether the
                    // conversation moved.
                    val previousTarget = if (previousId == null) null else PairingKeyFactory.createIdentity(
                        previousId, coordinator.agentConversationId, coordinator.agentTurnToken, null,
                        coordinator.agentSession, PhoneUseCallbacks(8), coordinator.agentGeneration
                    )
                    val normalizedId = ConversationIds.normalize(conversationId)
                    // A blank token becomes null. For example, "  " gives null and " t1 " gives
                    // "t1".
                    val normalizedToken = turnToken?.trim()?.takeIf { it.isNotEmpty() }
                    coordinator.agentConversationId = normalizedId
                    // A token is kept only together with a conversation id, so clearing the id
                    // also clears the token.
                    coordinator.agentTurnToken = if (normalizedId == null) null else normalizedToken
                    // When a token is present, the generation is pinned to the coordinator's
                    // current state. Without a token it is -1 and no session is looked up.
                    coordinator.agentGeneration =
                        if (coordinator.agentTurnToken != null) coordinator.currentState().generation else -1L
                    coordinator.agentSession =
                        if (coordinator.agentTurnToken != null && normalizedId != null) coordinator.findSession(normalizedId) else null
                    val currentId = ConversationIds.normalize(coordinator.agentConversationId)
                    val currentTarget = if (currentId == null) null else PairingKeyFactory.createIdentity(
                        currentId, coordinator.agentConversationId, coordinator.agentTurnToken, null,
                        coordinator.agentSession, PhoneUseCallbacks(8), coordinator.agentGeneration
                    )
                    // A pending return that still points at the previous conversation is dropped
                    if (previousTarget != null && previousTarget != currentTarget) {
                        val pendingReturn = coordinator.pendingReturn
                        // The entry is checked and cleared while holding pendingReturn.lock, so a
                        // matching return is taken at most once. The listener is then cancelled
                        // after the lock is released.
                        val dropped = synchronized(pendingReturn.lock) {
                            val pending = pendingReturn.entry
                            if (pending == null || pending.target != previousTarget) {
                                null
                            } else {
                                pendingReturn.entry = null
                                pending
                            }
                        }
                        if (dropped != null) {
                            pendingReturn.listener.cancel(dropped.target.alert.appConversationId, dropped.reason)
                        }
                    }
                    // Answers whether a conversation is set after the update.
                    result.success(controller.returnCoordinator.agentConversationId != null)
                }
                "returnToKeva" -> {
                    val args = call.arguments as? Map<*, *> ?: emptyMap<Any?, Any?>()
                    val conversationId = args["conversationId"] as? String
                    // sinceMark defaults to 0 when it is absent or not a number, and a number of
                    // any width is converted to Long.
                    val baselineActivityMark = (args["sinceMark"] as? Number)?.toLong() ?: 0L
                    // Only the session lookup happens here. The rest of the work is handed to
                    // controller.executor together with result, so this branch returns without
                    // answering.
                    val turnToken = controller.returnCoordinator.findSession(conversationId)
                    controller.executor.execute(Runnable(TurnNotificationTask(baselineActivityMark, controller, turnToken, args["reason"] as? String, conversationId ?: "", result)))
                }
                "consumeReturnAdvisory" -> {
                    val advisory = controller.returnAdvisory
                    // The advisory is cleared only when it is set, and the call answers true in
                    // both cases.
                    if (advisory.read()) {
                        advisory.write(false)
                    }
                    result.success(true)
                }
                "runSelfTest" -> {
                    // A missing generation becomes -1. The controller receives result and is
                    // responsible for answering it.
                    val generation = (call.argument<Number>("generation"))?.toLong() ?: -1L
                    controller.runSelfTest(generation, call.argument<Any>("privacyAccepted") == true, result)
                }
                "consumeNavigationRequest" -> {
                    // Pending navigation is checked under one lock, in priority order: an explicit
                    // route first, then a safe-test request, then a settings request. Each source
                    // that is checked is cleared, even when it turns out to be stale and no
                    // navigation is returned.
                    var navigation: Map<String, String>? = null
                    synchronized(controller.lock) {
                        val route = controller.pendingNavigation
                        controller.pendingNavigation = null
                        if (route != null) {
                            navigation = route
                        } else {
                            val value = controller.store.current()
                            val safeTestGeneration = controller.pendingGeneration
                            controller.pendingGeneration = null
                            // Safe-test and settings requests count only for the current
                            // generation while the feature is enabled and privacy is accepted. For
                            // example, a request saved for generation 4 is discarded once the
                            // generation is 5.
                            if (safeTestGeneration != null && safeTestGeneration == value.generation && value.enabled && value.privacyNoticeAccepted) {
                                navigation = mapOf("target" to "phone_use_safe_test")
                            } else {
                                val settingsGeneration = controller.pendingRevision
                                controller.pendingRevision = null
                                if (settingsGeneration != null && settingsGeneration == value.generation && value.enabled && value.privacyNoticeAccepted) navigation = mapOf("target" to "phone_use_settings")
                            }
                        }
                    }
                    // Answers null when nothing applies.
                    result.success(navigation)
                }
                "setSafeTestPageVisible" -> {
                    // Only a Boolean true counts as visible, and a missing generation or revision
                    // becomes -1.
                    val visible = call.argument<Any>("visible") == true
                    val generation = (call.argument<Number>("generation"))?.toLong() ?: -1L
                    val revision = (call.argument<Number>("visibilityRevision"))?.toLong() ?: -1L
                    var active = false
                    run update@{
                        synchronized(controller.lock) {
                            val state = controller.store.current()
                            // An update is ignored unless its generation matches and its revision
                            // is newer than the last one applied, so an out-of-order report cannot
                            // undo a later one. For example, after revision 3, a report carrying 2
                            // or 3 answers false and also skips the log line.
                            if (generation != state.generation || revision <= controller.lastVisibilityRevision) return@update
                            controller.lastVisibilityRevision = revision
                            // The page is accepted only when canShowSafeTest agrees. Otherwise
                            // safeTestGeneration is reset to -1.
                            controller.safeTestGeneration = if (visible && controller.canShowSafeTest(generation)) generation else -1L
                            active = visible && controller.safeTestGeneration == generation
                            controller.safeTestActive = active
                            controller.safeTestToken = if (active) generation else null
                            // When the page is not active, any in-flight injection future is
                            // completed with CANCELLED and the pending request state is reset, so
                            // whoever waits on that future still receives an answer.
                            if (!active) {
                                controller.pendingFuture?.complete(InjectResult.CANCELLED)
                                controller.pendingFuture = null
                                controller.pendingRequest = null
                                controller.pendingStep = 0
                            }
                            active = controller.safeTestActive
                        }
                        // The log entry is written outside the lock.
                        DeviceDiagnostics.log("CTL_SAFE_PAGE", generation, "visible" to visible, "accepted" to active)
                    }
                    result.success(active)
                }
                "clearTakeover" -> { controller.clearTakeover(); result.success(true) }
                "stop" -> { controller.stop(); result.success(true) }
                "beginUserTurn" -> {
                    // Ends any takeover, clears the in-progress guard and bumps the use counter,
                    // in that order, before logging the turn boundary and recovering.
                    controller.clearTakeover()
                    PhoneUseGuard.inProgress.set(false)
                    val useController = controller.useController
                    useController.incrementCounter()
                    DeviceDiagnostics.log("CTL_TURN_BOUNDARY", controller.store.current().generation)
                    useController.recover()
                    result.success(true)
                }
                "consumeInterruption" -> {
                    var payload: Any? = null
                    // The interruption is read and cleared while holding PhoneUseMonitor.lock, so
                    // each one is consumed once. The call answers null when none is pending.
                    synchronized(PhoneUseMonitor.lock) {
                        val value = PhoneUseMonitor.currentState
                        if (value != null) {
                            PhoneUseMonitor.currentState = null
                            payload = value.toMap()
                        }
                    }
                    result.success(payload)
                }
                else -> result.notImplemented()
            } }
}
