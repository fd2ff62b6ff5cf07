/*
 * Routes a one-argument call to one of many behaviours chosen by an integer selector, casting the
 * bound receiver and the argument to the types that behaviour needs. Most kinds serve phone-use
 * setup: they throttle network callbacks, turn a snapshot's observations into a setup view, keep
 * repository sessions, ask a host engine to bring MainActivity forward, and move or hide an
 * overlay. Other kinds open a file in a viewer, bind local sockets, start a heartbeat thread and
 * record terminal task entries. Several kinds take a lock on shared receiver state (the repository
 * lock, the engine lock, the store lock, the throttle object) and run their side effects only
 * after releasing it. The private extensions below map the names the dispatch uses onto the
 * receivers' real members.
 */
package app.runtime

import android.content.Context
import android.content.Intent
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import app.adb.transport.HostEngine
import app.adb.transport.ErrorCode
import app.adb.transport.ForegroundKind
import app.adb.transport.HostRequest
import app.adb.transport.HostState
import app.bridge.ProcessAction
import app.common.StepPlan
import app.diagnostics2.DeviceDiagnostics
import app.diagnostics2.ForegroundPackage
import app.dispatch.TaskRunnable
import app.galretec.util.ErrorSink
import app.notice.PhoneOverlayWindow
import app.phoneuse.ControllerStep
import app.phoneuse.FailureReason
import app.phoneuse.PhoneUseSetupController as NetworkHolder
import app.phoneuse.ReturnReason as PairingPhase
import app.phoneuse.PhoneReturnCoordinator
import app.phoneuse.PhoneUseController
import app.phoneuse.PhoneUseNetworkState
import app.phoneuse.PhoneUseRepository
import app.phoneuse.PhoneUseSnapshot
import app.phoneuse.PhoneUseStateGroups
import app.phoneuse.PhoneUseCheckResult as ReturnRequest
import app.phoneuse.HostStart as ReturnResult
import app.phoneuse.PhoneUseSetupInput as SetupInput
import app.phoneuse.PairingState as SetupStateBuilder
import app.phoneuse.PhoneUseSetupProjection as SetupView
import app.phoneuse.UserAction
import app.task.BridgeHolder
import app.task.TaskAlertDisposition
import app.task.TaskHub
import app.task.TaskLedger
import app.task.TaskTerminalEntry
import app.task.TerminalRecord
import app.transcode.SocketPair as TranscodeSocketPair
import com.bririlor.bririlor.MainActivity
import com.bririlor.bririlor.phoneuse.adb.AdbError
import com.bririlor.bririlor.phoneuse.adb.AdbOperation
import java.io.Closeable
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound function reference that dispatches on `selector` to one member of its bound receiver.
class LambdaAdapter(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    val selector: Int
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags), (Any?) -> Any? {

/**
 * The return type depends on the branch: Boolean, Unit, AutoCloseable, a socket pair, a snapshot,
 * a ReturnResult or an Int?. If the receiver or the argument does not match what the selector
 * expects, a ClassCastException is thrown out of invoke.
 */
override fun invoke(p1: Any?): Any? = when (selector) {
    // Kind 0 opens a file path in another app's viewer and returns true only when an activity was
    // found and started. A null, blank or missing path gives false, and so does a path to a
    // directory. Any exception inside runCatching also gives false.
    0 -> (receiver as MainActivity).let { activity ->
            val filePath = p1 as String?
            val file = if (filePath.isNullOrBlank()) null else File(filePath)

            if (file == null || !file.exists() || !file.isFile) false
            else runCatching {
                // FileProvider throws IllegalArgumentException when no provider with this
                // authority covers the file; runCatching turns that into false.
                val uri = FileProvider.getUriForFile(
                    activity,
                    activity.applicationContext.packageName + ".fileprovider",
                    file
                )
                // The read-grant flag gives the receiving app temporary read access to the content
                // URI, and NEW_TASK starts the viewer in its own task.
                val intent = Intent(Intent.ACTION_VIEW).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    val ext = file.extension.lowercase()
                    val mime = if (ext.isEmpty()) "*/*"
                    else MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext) ?: "*/*"
                    setDataAndType(uri, mime)
                }
                // resolveActivity returns null when no installed app handles this type. In that
                // case nothing is started and the result is false.
                val handler = intent.resolveActivity(activity.packageManager)
                if (handler != null) {
                    // The read permission is also granted explicitly to the resolved package's
                    // content URI, in addition to the intent flag.
                    activity.grantUriPermission(
                        handler.packageName,
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                    activity.startActivity(intent)
                    true
                } else false
            }.getOrDefault(false)
        }
    // Kind 1 passes the string argument straight to the bridge holder.
    1 -> (receiver as BridgeHolder).handle(p1 as String)
    2 -> {
            // Kind 2 runs the runnable on a new daemon thread wrapped in TaskRunnable with 7, so
            // the thread does not keep the process alive. The returned AutoCloseable only
            // interrupts that thread; the work stops only if it reacts to interruption.
            val desired = p1 as Runnable
            Thread(TaskRunnable(desired, 7), "keva-media-heartbeat")
                .apply { isDaemon = true; start() }
                .let { t -> AutoCloseable { t.interrupt() } }
        }
    // Kind 3 creates the parent directories, binds a stream socket at the file path and wraps its
    // descriptor in a server socket. Both objects are returned as one pair. The mkdirs result is
    // ignored, so a failure surfaces later as a bind error. An existing file at the path also
    // makes the bind fail.
    3 -> {
        val f = p1 as File
        f.parentFile?.mkdirs()
        val socket = LocalSocket(LocalSocket.SOCKET_STREAM)
        socket.bindToPath(f.absolutePath)
        // This constructor calls listen on the already-bound descriptor, so the server socket and
        // the client socket wrap the same descriptor.
        val serverSocket = LocalServerSocket(socket.fileDescriptor)
        TranscodeSocketPair(serverSocket, socket)
    }
    // Kind 4 handles a network change for the setup controller. When p1 is false, the network
    // state is not read, so the logging and probing below are skipped, but the readings are still
    // refreshed, published and re-evaluated.
    4 -> (receiver as NetworkHolder).let { nh ->
            val enabled = p1 as Boolean
            val ns = if (enabled) nh.networkMonitor.current() else null
            if (ns != null) {
                val callback = nh.callbackThrottle
                val connected = ns.connected
                val identityKnown = ns.hasBssid()
                val now = SystemClock.elapsedRealtime()

                // Log only when the network shape changed or a minute has passed; otherwise count the suppressed callback.
                val suppressed = synchronized(callback) {
                    val shapeChanged = callback.lastConnected != connected || callback.lastIdentityKnown != identityKnown
                    // Example: the last log was at 10000 ms and the shape is unchanged. At 65000
                    // ms only 55000 ms have passed, so the callback is counted. At 70000 ms it
                    // logs and reports the count. The very first callback always logs because
                    // hasLogged is still false.
                    val cooldownPassed = !callback.hasLogged || now - callback.lastLoggedAt >= 60000L

                    if (shapeChanged || cooldownPassed) {
                        val prev = callback.suppressedCount
                        callback.lastConnected = connected
                        callback.lastIdentityKnown = identityKnown
                        callback.lastLoggedAt = now
                        callback.hasLogged = true
                        callback.suppressedCount = 0
                        prev
                    } else {
                        callback.suppressedCount++
                        null
                    }
                }

                // The diagnostic is written outside the throttle lock, tagged with the current
                // snapshot's generation.
                if (suppressed != null) {
                    val diagRoot = nh.snapshot().sessionId
                    val fields = arrayOf(
                        "connected" to ns.connected,
                        "identityKnown" to ns.hasBssid(),
                        "suppressed" to suppressed
                    )
                    DeviceDiagnostics.log("CTL_NET_CALLBACK", diagRoot, *fields)
                }
            }
            // The step is captured before refreshing, so a change out of code entry during the
            // refresh can still trigger the reset below.
            val before = nh.snapshot()
            val wasCodeStep = before.setupView?.phase == ControllerStep.ENTER_PAIRING_CODE
            nh.refreshReadings()
            nh.publish()
            val after = nh.snapshot()
            val readings = after.prerequisites
            // Because && binds tighter than ||, this reads: (was at code entry and the session is
            // unchanged) or (is at code entry now). Only a reading that is explicitly false causes
            // a reset; null (unknown) readings do not.
            if (wasCodeStep && after.sessionId == before.sessionId || after.setupView?.phase == ControllerStep.ENTER_PAIRING_CODE) {
                if (readings.networkCheck == false || readings.debuggingCheck == false || readings.pairingCheck == false) {
                    // The pending pairing is cleared for the current generation, and a session is
                    // started for the post-refresh generation. The result is published again so
                    // observers see the reset.
                    nh.resetPairing()
                    nh.restartSession(after.sessionId)
                    nh.publish()
                }
            }
            nh.reevaluate()
            nh.scheduleChecks()
            // The network is probed, and a recheck scheduled 700 ms later, only while it is
            // connected.
            if (ns != null && ns.connected) {
                nh.probeNetwork()
                nh.scheduleRetry(700L)
            }
            Unit
        }
    // Kind 5 turns a snapshot into one that carries a setup view. With no observations, the view
    // is cleared. With the phone-use switch off, the view is null. Otherwise the first unmet step
    // is chosen and the progress, action and key are derived from it.
    5 -> {
            val raw = p1 as PhoneUseSnapshot
            val s = raw.setupReadings
            if (s == null) {
                raw.copy(setupView = null)
            } else {
                // The arguments are positional and must stay in the order of the SetupInput
                // constructor.
                val input = SetupInput(
                    raw,
                    s.capturedAtMillis,
                    s.featureEnabled,
                    s.userStopped,
                    s.locked,
                    s.notificationsAllowed,
                    s.backgroundAllowed,
                    s.developerOptionsEnabled,
                    s.wirelessDebuggingEnabled,
                    s.wifiConnected,
                    s.networkApprovalNeeded,
                    s.pairingCheckedAt,
                    s.pairingService,
                    s.connectService,
                    s.attemptStamp,
                    s.pairingAttempt,
                    s.connectAttempt,
                    s.helperAttempt,
                    s.selfTestAttempt,
                    s.pairedAt,
                    s.connectedAt,
                    s.helperReady,
                    s.selfTestPassedAt,
                    s.failureReason,
                    s.developerModeVerified
                )
                val failure = s.failureReason
                val view = if (!raw.phoneUseSwitchOn) null else {
                    val builder = SetupStateBuilder(input)
                    val selfTestPassed = builder.selfTestPassed
                    val wirelessDebuggingOn = builder.wirelessDebuggingEnabled
                    val wifiReady = builder.canStartFrameworkPairing
                    val developerOptionsOn = builder.developerOptionsEnabled
                    val backgroundOk = builder.backgroundAllowed
                    val notificationsOk = builder.notificationsAllowed
                    val paired = builder.paired
                    val consented = builder.consented
                    val connected = builder.connected

                    // A paired but unconnected setup resumes after a connection or helper failure.
                    val retry: StepPlan<ControllerStep, ControllerStep?, FailureReason?>? =
                        if (paired && !connected && !builder.isAttemptActive(s.connectAttempt, false)) {
                            // The failure recorded from the last outcome is kept only when the
                            // observed failure is SETTINGS_LAUNCH_FAILED and the recorded one is
                            // CONNECTION_FAILED or HELPER_FAILED. In every other case the
                            // builder's current failure is used. For example,
                            // SETTINGS_LAUNCH_FAILED with a last outcome of HELPER_FAILED resumes
                            // at STARTING_HELPER.
                            var recorded = SetupStateBuilder.failureOf(builder.input.lastOutcome)
                            if (failure != FailureReason.SETTINGS_LAUNCH_FAILED ||
                                recorded != FailureReason.CONNECTION_FAILED && recorded != FailureReason.HELPER_FAILED
                            ) {
                                recorded = builder.currentFailure()
                            }
                            when (recorded) {
                                FailureReason.CONNECTION_FAILED -> StepPlan(
                                    ControllerStep.PAUSED_RETRYABLE,
                                    ControllerStep.CONNECTING,
                                    FailureReason.CONNECTION_FAILED
                                )
                                FailureReason.HELPER_FAILED -> StepPlan(
                                    ControllerStep.PAUSED_RETRYABLE,
                                    ControllerStep.STARTING_HELPER,
                                    FailureReason.HELPER_FAILED
                                )
                                else -> null
                            }
                        } else null

                    // The first true branch wins, so the order here is the step priority: consent,
                    // notifications, background, developer options, Wi-Fi, a missing pairing
                    // service, a pending retry, wireless debugging, pairing, connecting, helper,
                    // then self test.
                    var plan: StepPlan<ControllerStep, ControllerStep?, FailureReason?> = when {
                        !consented -> StepPlan(ControllerStep.ENABLE_AND_CONSENT, failure = failure)
                        !notificationsOk -> StepPlan(ControllerStep.ALLOW_NOTIFICATIONS, failure = failure)
                        !backgroundOk -> StepPlan(ControllerStep.ALLOW_BACKGROUND, failure = failure)
                        !developerOptionsOn -> StepPlan(ControllerStep.ENABLE_DEVELOPER_OPTIONS, failure = failure)
                        // NETWORK_UNAPPROVED replaces the observed failure only on an approvable
                        // network that still needs approval.
                        !wifiReady -> StepPlan(
                            ControllerStep.CONNECT_WIFI,
                            failure = if (builder.onApprovableNetwork && s.networkApprovalNeeded) FailureReason.NETWORK_UNAPPROVED else failure
                        )
                        // A missing pairing service pauses setup only while unpaired with no
                        // active pairing attempt. It resumes by waiting for the pairing window
                        // again.
                        failure == FailureReason.SERVICE_NOT_FOUND && !paired && !builder.isAttemptActive(s.pairingAttempt, true) ->
                            StepPlan(
                                ControllerStep.PAUSED_RETRYABLE,
                                ControllerStep.WAIT_PAIRING_WINDOW,
                                FailureReason.SERVICE_NOT_FOUND
                            )
                        retry != null -> retry
                        // An existing failure is kept. Without one, a null wireless-debugging
                        // reading (unknown, not off) is reported as WIRELESS_STATE_UNKNOWN.
                        !wirelessDebuggingOn -> StepPlan(
                            ControllerStep.ENABLE_WIRELESS_DEBUGGING,
                            failure = failure ?: if (s.wirelessDebuggingEnabled == null) FailureReason.WIRELESS_STATE_UNKNOWN else null
                        )
                        // While unpaired, an active pairing attempt shows PAIRING. A valid pairing
                        // service shows code entry. Otherwise setup waits for the window to open.
                        !paired -> when {
                            builder.isAttemptActive(s.pairingAttempt, true) -> StepPlan(ControllerStep.PAIRING)
                            builder.isPairingWindowOpen(s.pairingService) ->
                                StepPlan(ControllerStep.ENTER_PAIRING_CODE, failure = builder.currentFailure())
                            else -> StepPlan(ControllerStep.WAIT_PAIRING_WINDOW, failure = builder.currentFailure())
                        }
                        !connected ->
                            if (builder.isAttemptActive(s.connectAttempt, false)) StepPlan(ControllerStep.CONNECTING)
                            else StepPlan(ControllerStep.PAUSED_RETRYABLE, ControllerStep.CONNECTING, builder.currentFailure())
                        !builder.helperRunning ->
                            if (builder.isAttemptActive(s.helperAttempt, false)) StepPlan(ControllerStep.STARTING_HELPER)
                            else StepPlan(ControllerStep.PAUSED_RETRYABLE, ControllerStep.STARTING_HELPER, builder.currentFailure())
                        // A passed self test counts as complete only after the helper checks above
                        // have passed.
                        selfTestPassed -> StepPlan(ControllerStep.COMPLETE)
                        builder.selfTestRequested && builder.isAttemptActive(s.selfTestAttempt, false) ->
                            StepPlan(ControllerStep.SELF_TESTING)
                        failure == FailureReason.SELF_TEST_FAILED -> StepPlan(
                            ControllerStep.PAUSED_RETRYABLE,
                            ControllerStep.SELF_TESTING,
                            FailureReason.SELF_TEST_FAILED
                        )
                        else -> StepPlan(ControllerStep.RETURN_FOR_SELF_TEST, failure = builder.currentFailure())
                    }

                    // A user stop or a locked device pauses the step that would otherwise run.
                    if (consented) {
                        // Without consent, the plan stays at ENABLE_AND_CONSENT. A user stop while
                        // paired always resumes at CONNECTING; while unpaired it resumes at the
                        // step that would have run. A lock pauses every step except COMPLETE.
                        val resume = plan.resumePhase ?: plan.phase
                        if (s.userStopped) {
                            plan = StepPlan(
                                ControllerStep.PAUSED_RETRYABLE,
                                if (paired) ControllerStep.CONNECTING else resume,
                                FailureReason.USER_STOPPED
                            )
                        } else if (s.locked && plan.phase != ControllerStep.COMPLETE) {
                            plan = StepPlan(ControllerStep.PAUSED_RETRYABLE, resume, FailureReason.LOCKED)
                        }
                    }

                    val reason = plan.failure
                    val phase = plan.phase
                    // Progress counts each condition that holds, independently of the chosen step.
                    // For example, with only consent, notifications and background satisfied,
                    // completed is [1, 2, 3] and remaining is 5.
                    val completed = buildList {
                        if (consented) add(1)
                        if (notificationsOk) add(2)
                        if (backgroundOk) add(3)
                        if (developerOptionsOn) add(4)
                        if (wifiReady) add(5)
                        if (wirelessDebuggingOn) add(6)
                        if (builder.helperReady) add(7)
                        if (selfTestPassed) add(8)
                    }
                    val resumePhase = plan.resumePhase
                    // A pause takes the group of the step it resumes. Every paused plan built
                    // above carries a resume step, so the throw cannot be reached from these
                    // paths.
                    val group = when (resumePhase ?: phase) {
                        ControllerStep.ENABLE_AND_CONSENT -> 1
                        ControllerStep.ALLOW_NOTIFICATIONS -> 2
                        ControllerStep.ALLOW_BACKGROUND -> 3
                        ControllerStep.ENABLE_DEVELOPER_OPTIONS -> 4
                        ControllerStep.CONNECT_WIFI -> 5
                        ControllerStep.ENABLE_WIRELESS_DEBUGGING -> 6
                        ControllerStep.WAIT_PAIRING_WINDOW,
                        ControllerStep.ENTER_PAIRING_CODE,
                        ControllerStep.PAIRING,
                        ControllerStep.CONNECTING,
                        ControllerStep.STARTING_HELPER -> 7
                        ControllerStep.RETURN_FOR_SELF_TEST,
                        ControllerStep.SELF_TESTING,
                        ControllerStep.COMPLETE -> 8
                        ControllerStep.PAUSED_RETRYABLE ->
                            throw IllegalArgumentException("PAUSED_RETRYABLE takes the group of its resumePhase")
                    }
                    val remaining = 8 - completed.size
                    // The action follows the displayed phase, not the resume step. A pause caused
                    // by a user stop or a lock asks the user to continue; any other pause asks for
                    // a retry.
                    val action = when (phase) {
                        ControllerStep.ENABLE_AND_CONSENT -> UserAction.ENABLE
                        ControllerStep.ALLOW_NOTIFICATIONS -> UserAction.OPEN_NOTIFICATION_SETTINGS
                        ControllerStep.ALLOW_BACKGROUND -> UserAction.OPEN_BACKGROUND_SETTINGS
                        ControllerStep.ENABLE_DEVELOPER_OPTIONS -> UserAction.SHOW_DEVELOPER_MODE_STEPS
                        ControllerStep.CONNECT_WIFI ->
                            if (reason == FailureReason.NETWORK_UNAPPROVED) UserAction.APPROVE_NETWORK
                            else UserAction.OPEN_WIFI_SETTINGS
                        ControllerStep.ENABLE_WIRELESS_DEBUGGING,
                        ControllerStep.WAIT_PAIRING_WINDOW -> UserAction.OPEN_WIRELESS_DEBUGGING
                        ControllerStep.ENTER_PAIRING_CODE -> UserAction.ENTER_CODE
                        ControllerStep.PAIRING,
                        ControllerStep.CONNECTING,
                        ControllerStep.STARTING_HELPER,
                        ControllerStep.SELF_TESTING,
                        ControllerStep.COMPLETE -> UserAction.NONE
                        ControllerStep.RETURN_FOR_SELF_TEST -> UserAction.OPEN_SELF_TEST
                        ControllerStep.PAUSED_RETRYABLE -> when (reason) {
                            FailureReason.USER_STOPPED, FailureReason.LOCKED -> UserAction.CONTINUE
                            else -> UserAction.RETRY
                        }
                    }
                    val sessionId = raw.sessionId
                    // Missing stamps and discovery rounds become 0, so the key is always fully
                    // formed.
                    val attemptStamp = s.attemptStamp ?: 0L
                    val discoveredAt = s.pairingService?.discoveredAt ?: 0L
                    // For a pause resuming CONNECTING because of LOCKED, in session 5, stamp 12,
                    // round 3, the key is "paused:" + CONNECTING's keyName + ":locked:5:12:3". Any
                    // change of step, session, attempt or discovery round yields a new key.
                    val key = if (phase == ControllerStep.PAUSED_RETRYABLE) {
                        val resumeName = plan.resumePhase?.keyName() ?: "none"
                        val reasonName = reason?.name?.lowercase() ?: "none"
                        "paused:$resumeName:$reasonName:$sessionId:$attemptStamp:$discoveredAt"
                    } else {
                        phase.keyName() + ":" + sessionId + ":" + attemptStamp + ":" + discoveredAt
                    }
                    // The attention flag comes from the phase alone. The progress flag is also
                    // true for every pause.
                    SetupView(
                        phase,
                        resumePhase,
                        group,
                        completed,
                        remaining,
                        action,
                        key,
                        plan.failure,
                        PhoneUseStateGroups.attentionPhases.contains(phase),
                        PhoneUseStateGroups.progressPhases.contains(phase) || phase == ControllerStep.PAUSED_RETRYABLE
                    )
                }
                raw.copy(setupView = view)
            }
        }
    // Kind 6 cancels the repository's pending work for one session. The lock is used only to take
    // ownership: the connection and pending operation are detached, and the cancellation session
    // is set to -1, so a repeated or stale call returns without doing anything.
    6 -> (receiver as PhoneUseRepository).let {
        val sourceSession = p1 as Long
        val cRef: Closeable?
        val vRef: AdbOperation?

        synchronized(it.lock) {
            if (it.cancellationSession != sourceSession) {
                return@let Unit
            }
            cRef = it.connection
            vRef = it.pendingOperation
            it.pendingOperation = null
            it.connection = null
            it.cancellationSession = -1L
        }

        // Cancelling and closing happen outside the lock. The operation is cancelled before its
        // connection is closed, and close failures are swallowed.
        vRef?.cancel(AdbError.CANCELLED)

        runCatching { cRef?.close() }
        Unit
    }
    // Kind 7 expires the given session generation and discards the result.
    7 -> (receiver as PhoneUseRepository).session.expire(p1 as Long).let { Unit }
    // Kind 8 accepts any Number, not only a Long.
    8 -> hasActiveSession(p1)
    // Kinds 9, 10, 11 and 13 forward the generation to the repository and return its result. Kind
    // 9 returns what expire returns.
    9 -> (receiver as PhoneUseRepository).finishSession(p1 as Long)
    10 -> (receiver as PhoneUseRepository).checkSession(p1 as Long)
    11 -> (receiver as PhoneUseRepository).startSession(p1 as Long)
    12 -> (receiver as PhoneUseRepository).let {
        val net = p1 as PhoneUseNetworkState
        // Kind 12 is true only when the given state has a BSSID and it equals the BSSID currently
        // read from the connection monitor; a null BSSID gives false.
        val bssid = net.bssid != null && it.network.currentBssid() == net.bssid
        bssid
    }
    13 -> (receiver as PhoneUseRepository).checkSession(p1 as Long)
    14 -> {
        // Kind 14 runs the block through the repository's serialized runner. The cast to the
        // function type is unchecked, and the runner's result is dropped.
        @Suppress("UNCHECKED_CAST")
        (receiver as PhoneUseRepository).runSerialized(p1 as () -> Unit).let { Unit }
    }
    // Kind 15 asks the active host engine to bring MainActivity forward and maps the outcome to
    // FAILED, QUEUED or ALREADY_RUNNING. On the main looper it only logs and returns FAILED.
    15 -> (receiver as PhoneReturnCoordinator).let {
        val req = p1 as ReturnRequest
        val host = it.hostConnector
        if (Looper.myLooper() == Looper.getMainLooper()) {
            DeviceDiagnostics.log(
                "CTL_RETURN_HOST_SKIPPED_MAIN_THREAD",
                it.snapshot().sessionId
            )
            ReturnResult.FAILED
        } else {
            // No current host, or a host that is not ACTIVE, gives FAILED. The state is read under
            // the engine lock, but the lock is released before the request, so the state can
            // change in between.
            val provider = host.currentHost() ?: return@let ReturnResult.FAILED
            val engine = provider as HostEngine
            val state = synchronized(engine.lock) { engine.state() }
            if (state != HostState.ACTIVE) return@let ReturnResult.FAILED

            // This holds the current snapshot's generation, which is passed to ProcessAction and
            // used to tag the failure log.
            val phase = host.session().id
            val operationResult = runCatching {
                // The detail is sanitized before it is sent. AWAITING_USER requests are sent as
                // ATTENTION and all others as RETURN. An exception from the request yields null
                // and therefore FAILED.
                engine.request(
                    HostRequest(
                        MainActivity::class.java.name,
                        req.reason,
                        ForegroundPackage.sanitize(req.detail),
                        if (req.phase == PairingPhase.AWAITING_USER) {
                            ForegroundKind.ATTENTION
                        } else {
                            ForegroundKind.RETURN
                        }
                    ),
                    ProcessAction(req, it, phase)
                )
            }.getOrNull()

            if (operationResult == null) {
                ReturnResult.FAILED
            } else {
                val errCode = operationResult.failure
                if (errCode == null) {
                    ReturnResult.QUEUED
                } else {
                    val failureName = errCode?.name ?: "none"
                    DeviceDiagnostics.log(
                        "CTL_RETURN_HOST_FAILED",
                        phase,
                        "failure" to failureName
                    )
                    // A host that reports the app as already visible, already in the foreground or
                    // not needed counts as ALREADY_RUNNING rather than a failure.
                    when (errCode) {
                        ErrorCode.ALREADY_VISIBLE, ErrorCode.ALREADY_FOREGROUND, ErrorCode.NOT_NEEDED -> ReturnResult.ALREADY_RUNNING
                        else -> ReturnResult.FAILED
                    }
                }
            }
        }
    }
    16 -> {
        val f = p1 as File
        f.parentFile?.mkdirs()
        val socket = LocalSocket(LocalSocket.SOCKET_STREAM)
        socket.bindToPath(f.absolutePath)
        val ss = LocalServerSocket(socket.fileDescriptor)
        TranscodeSocketPair(ss, socket)
    }
    17 -> {
        // Kind 17 returns the peer's uid, or null with a warning when the credentials cannot be
        // read.
        val s = p1 as LocalSocket
        try { s.peerCredentials.uid }
        catch (e: Throwable) {
            Log.w("keva-phone-ipc", "peer credential read failed: " + e.message)
            null
        }
    }
    // Kinds 18 and 19 both obtain the foreground helper for the context.
    18 -> PhoneUseSingleton.init(p1 as Context)
    19 -> PhoneUseSingleton.init(p1 as Context)
    20 -> {
        // Kind 20 relayouts only when the offset changes and the notice view exists.
        // updateViewLayout throws for a view that is not attached, and that failure is swallowed.
        val offsetY = p1 as Int
        val window = receiver as PhoneOverlayWindow
        if (offsetY != window.offsetY) {
            window.offsetY = offsetY
            val notice = window.noticeView
            if (notice != null) {
                runCatching { window.windowManager.updateViewLayout(notice, window.layoutParams()) }
            }
        }
        Unit
    }
    21 -> {
        // Kinds 21 and 22 both reschedule the overlay hide, replacing any pending one.
        val ttl = p1 as Long
        (receiver as PhoneOverlayWindow).let {
            it.scheduleHide(ttl)
            Unit
        }
    }
    22 -> {
        val delayMillis = p1 as Long
        (receiver as PhoneOverlayWindow).let {
            it.scheduleHide(delayMillis)
            Unit
        }
    }
    23 -> {
        // Kind 23 may pass a null throwable to the sink.
        val throwable = p1 as Throwable?
        (receiver as ErrorSink).report(throwable).let { Unit }
    }
    24 -> {
        // Kind 24 returns false when no checker is installed or when the checker throws.
        val terminalSessionKey = p1 as String
        TaskHub.terminalChecker?.let { checker ->
            runCatching { checker.invoke(terminalSessionKey) }
                .getOrDefault(false)
        } ?: false
    }
    else -> {
        // Any other selector records a terminal task entry. The database result becomes the alert
        // disposition. The store is updated under its lock, and the callbacks run afterwards, each
        // in its own runCatching so one failure does not skip the rest.
        val entry = p1 as TerminalRecord
        (receiver as TaskLedger).let { ledger ->
            val dbWriteOk = runCatching {
                ledger.database.markTerminal(entry.sessionKey, entry.notificationJobId)
            }.getOrDefault(false)

            val store = ledger.store
            val sessionKey = entry.sessionKey
            val reportVersion = entry.sequence
            val record = TaskTerminalEntry(sessionKey, entry.outcome, reportVersion, TaskAlertDisposition(dbWriteOk))

            synchronized(store.lock) {
                val pending = store.entries
                // Duplicates are detected by report version only, not by session key. The store is
                // trimmed and persisted even when nothing was inserted.
                val alreadyTerminal = pending.any { it.reportVersion == reportVersion }

                // Keep entries ordered by report version.
                if (!alreadyTerminal) {
                    // With versions [3, 5, 9], version 6 finds index 2 and gives [3, 5, 6, 9].
                    // Version 12 finds no larger entry (-1) and is appended.
                    val insertIdx = store.entries.indexOfFirst { it.reportVersion > reportVersion }
                    if (insertIdx < 0) {
                        store.entries.add(record)
                    } else {
                        store.entries.add(insertIdx, record)
                    }
                }
                store.trim()
                store.persist()
            }

            runCatching {
                ledger.onTerminal.invoke(entry.sessionKey)
            }

            runCatching {
                // In the foreground the view is refreshed; otherwise the terminal notifier is
                // called with the session key.
                if (ledger.isForeground()) {
                    ledger.refreshForeground()
                } else {
                    ledger.notifyTerminal.invoke(entry.sessionKey)
                }
            }

            runCatching {
                // The alert is cancelled by session key and notification job id.
                ledger.alerts.cancel(entry.sessionKey, entry.notificationJobId)
            }

            Unit
        }
    }
}
/**
 * The session counts as active when a cancellation is pending for this generation, when a
 * connection is open, or when a pairing or connect action exists. All three are read under one
 * lock for a consistent view.
 */
private fun hasActiveSession(p0: Any?) = (p0 as Number).toLong().let { sourceSession ->
        (this.receiver as PhoneUseRepository).let {
            synchronized(it.lock) {
                it.cancellationSession == sourceSession ||
                        it.connection != null ||
                        it.session.pairingAction != null || it.session.connectAction != null
            }
        }
    }
}

// Kind 4 reads the setup controller (NetworkHolder) and the repository behind it under these names.
private val NetworkHolder.networkMonitor: app.phoneuse.ConnectionMonitor get() = environment
/**
 * The network state is read fresh on every call.
 */
private fun app.phoneuse.ConnectionMonitor.current(): PhoneUseNetworkState = getNetworkState()
private fun PhoneUseNetworkState.hasBssid(): Boolean = hasBssid
private fun NetworkHolder.snapshot(): PhoneUseSnapshot = currentSnapshot()
private val PhoneUseSnapshot.sessionId: Long get() = generation
private val PhoneUseSnapshot.setupView: SetupView? get() = setup
private fun NetworkHolder.refreshReadings() = refresh()
/**
 * Publishing and session changes go through the snapshot provider's owner, not the controller
 * itself.
 */
private fun NetworkHolder.publish() = snapshotProvider.owner.publishState()
/**
 * The pending pairing is cleared for the generation in the current snapshot, read at call time.
 */
private fun NetworkHolder.resetPairing() = snapshotProvider.owner.clearPending(currentSnapshot().generation)
private fun NetworkHolder.restartSession(generation: Long) = snapshotProvider.owner.startSession(generation)
private fun NetworkHolder.reevaluate() = reconcileSetup()
/**
 * Scheduling checks increments the use controller's counter, and probing calls its recover method.
 */
private fun NetworkHolder.scheduleChecks() = snapshotProvider.owner.useController.incrementCounter()
private fun NetworkHolder.probeNetwork() = snapshotProvider.owner.useController.recover()
private fun NetworkHolder.scheduleRetry(delayMs: Long) = snapshotProvider.owner.useController.scheduleRecheck(delayMs)
/**
 * Each prerequisite reading is a Boolean? where null means unknown. Only false triggers the
 * pairing reset in kind 4.
 */
private val app.phoneuse.PhoneUsePrerequisitesSnapshot.networkCheck: Boolean? get() = wifiConnected
private val app.phoneuse.PhoneUsePrerequisitesSnapshot.debuggingCheck: Boolean? get() = wirelessDebugEnabled
private val app.phoneuse.PhoneUsePrerequisitesSnapshot.pairingCheck: Boolean? get() = developerOptionsEnabled

// Kind 5 reads the snapshot's setup observations and the setup state (SetupStateBuilder) under these names.
private val PhoneUseSnapshot.setupReadings: app.phoneuse.PhoneUseSetupObservations? get() = setupObservations
/**
 * A false value here makes kind 5 produce no setup view.
 */
private val PhoneUseSnapshot.phoneUseSwitchOn: Boolean get() = enabled
private fun PhoneUseSnapshot.copy(setupView: SetupView?): PhoneUseSnapshot = copyWith(setup = setupView)
private val app.phoneuse.PhoneUseSetupObservations.capturedAtMillis get() = nowMonotonicMs
private val app.phoneuse.PhoneUseSetupObservations.featureEnabled get() = setupInProgress
private val app.phoneuse.PhoneUseSetupObservations.notificationsAllowed get() = appNotificationsUsable
private val app.phoneuse.PhoneUseSetupObservations.backgroundAllowed get() = setupChannelUsable
private val app.phoneuse.PhoneUseSetupObservations.developerOptionsEnabled get() = setupChannelGroupUsable
private val app.phoneuse.PhoneUseSetupObservations.wirelessDebuggingEnabled get() = wirelessDebugEnabled
private val app.phoneuse.PhoneUseSetupObservations.wifiConnected get() = keepAliveRunning
private val app.phoneuse.PhoneUseSetupObservations.pairingCheckedAt get() = currentNetworkEpoch
private val app.phoneuse.PhoneUseSetupObservations.pairingService get() = pairingEndpoint
private val app.phoneuse.PhoneUseSetupObservations.attemptStamp get() = pairingAttemptId
private val app.phoneuse.PhoneUseSetupObservations.pairingAttempt get() = pairingJob
private val app.phoneuse.PhoneUseSetupObservations.connectAttempt get() = connectJob
private val app.phoneuse.PhoneUseSetupObservations.helperAttempt get() = helperJob
private val app.phoneuse.PhoneUseSetupObservations.selfTestAttempt get() = selfTestJob
private val app.phoneuse.PhoneUseSetupObservations.pairedAt get() = authenticatedConnectionGeneration
private val app.phoneuse.PhoneUseSetupObservations.connectedAt get() = helperConfirmedGeneration
private val app.phoneuse.PhoneUseSetupObservations.helperReady get() = directSessionLive
private val app.phoneuse.PhoneUseSetupObservations.selfTestPassedAt get() = safePageAcknowledgedGeneration
private val app.phoneuse.PhoneUseSetupObservations.failureReason get() = retryReason
private val app.phoneuse.PhoneUseSetupObservations.developerModeVerified get() = developerOptionsSelfConfirmed
private val app.phoneuse.PhoneUseServiceEvidence.discoveredAt: Long get() = discoveryRound
private val SetupStateBuilder.selfTestPassed get() = currentPassed
private val SetupStateBuilder.wirelessDebuggingEnabled get() = transportActive
private val SetupStateBuilder.developerOptionsEnabled get() = needsHelper
private val SetupStateBuilder.backgroundAllowed get() = cleanupGateSafe
private val SetupStateBuilder.notificationsAllowed get() = allConfirmed
private val SetupStateBuilder.paired get() = isPaired
private val SetupStateBuilder.consented get() = bonded
private val SetupStateBuilder.connected get() = isConnected
private val SetupStateBuilder.helperReady get() = helperFullyReady
private val SetupStateBuilder.helperRunning get() = selfTestRunning
private val SetupStateBuilder.selfTestRequested get() = acknowledged
private val SetupStateBuilder.onApprovableNetwork get() = wifiConnected
/**
 * The builder serves as its own input, so input.lastOutcome reads the builder's own state.
 */
private val SetupStateBuilder.input get() = this
private val SetupStateBuilder.lastOutcome get() = state.failureCode
/**
 * The builder itself is not consulted; the job and the flag decide the result.
 */
private fun SetupStateBuilder.isAttemptActive(job: app.phoneuse.PhoneUseSetupJob?, check: Boolean) = job.matchesSession(check)
private fun SetupStateBuilder.isPairingWindowOpen(evidence: app.phoneuse.PhoneUseServiceEvidence?) = evidence.isValidCandidate()
private fun SetupStateBuilder.Companion.failureOf(code: app.phoneuse.FailureReason2) = failureFor(code)

// Kind 15 reads the return coordinator and its request under these names; the host is the phone-use
// helper host that runs now.
private val ReturnRequest.phase: PairingPhase get() = reason
/**
 * The connector is the coordinator itself, so session() and snapshot() both read currentState().
 */
private val PhoneReturnCoordinator.hostConnector: PhoneReturnCoordinator get() = this
private fun PhoneReturnCoordinator.currentHost() = taskSource.host
private fun PhoneReturnCoordinator.session(): PhoneUseSnapshot = currentState()
private fun PhoneReturnCoordinator.snapshot(): PhoneUseSnapshot = currentState()
private val PhoneUseSnapshot.id: Long get() = generation

// Kinds 18 to 22: the phone-use singleton and the overlay window under the names they read.
private typealias PhoneUseSingleton = app.phoneuse.ForegroundHelperProvider
/**
 * Kinds 18 and 19 receive the helper through this call.
 */
private fun app.phoneuse.ForegroundHelperProvider.init(context: Context) = getHelper(context)
/**
 * The offset is stored as the overlay's bottom offset.
 */
private var PhoneOverlayWindow.offsetY: Int
    get() = bottomOffset
    set(value) { bottomOffset = value }
private val PhoneOverlayWindow.noticeView get() = capsuleView
private fun PhoneOverlayWindow.layoutParams() = capsuleLayoutParams()

/** Hides the cursor after [delayMs]; only the latest hide stays pending. */
private fun PhoneOverlayWindow.scheduleHide(delayMs: Long) {
    // Removing the pending task first keeps a single hide scheduled. A 3000 ms hide followed 1000
    // ms later by a 500 ms hide fires once, at 1500 ms.
    mainHandler.removeCallbacks(pendingHideTask)
    mainHandler.postDelayed(pendingHideTask, delayMs)
}

// Kinds 9, 10, 12 and 13: the repository's session and network under the names they call.
private fun PhoneUseRepository.finishSession(generation: Long) = session.expire(generation)
/**
 * Kinds 10 and 13 return the repository's answer for whether this generation is active.
 */
private fun PhoneUseRepository.checkSession(generation: Long) = isActive(generation)
private val PhoneUseRepository.network: app.phoneuse.ConnectionMonitor get() = connectionMonitor
/**
 * The BSSID is read from a new network state on each call and may be null.
 */
private fun app.phoneuse.ConnectionMonitor.currentBssid(): String? = getNetworkState().bssid

// The host engine's lock and the ledger entry's version under the names used above.
private val app.adb.transport.HostEngine.lock: Any get() = stateLock
/**
 * Ledger entries are ordered and deduplicated by this sequence.
 */
private val app.task.TaskTerminalEntry.reportVersion: Long get() = sequence

/** Binds to [path] in the filesystem namespace; a failed bind closes the socket before it is rethrown. */
internal fun LocalSocket.bindToPath(path: String) {
    // The socket binds in the filesystem namespace, so the path is a real file. On failure the
    // socket is closed, so its descriptor does not leak, and the original exception is rethrown.
    try {
        bind(LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM))
    } catch (e: Throwable) {
        runCatching { close() }
        throw e
    }
}
