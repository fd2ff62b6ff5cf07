package app.phoneuse

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.IntentFilter
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.nsd.NsdManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import app.adb.transport.BuildInfo
import app.adb.transport.HostState
import app.adb.transport.PhoneHost
import app.adb.transport.StopReason
import app.automation.InjectResult
import app.helper.HelperCommand

import app.diagnostics2.DeviceDiagnostics
import app.phoneuse2.PhoneUseAgentGateState
import app.phoneuse3.PhoneUseNotificationController
import com.bririlor.bririlor.phoneuse.adb.AdbConnection
import com.bririlor.bririlor.phoneuse.adb.AdbEndpoint
import com.bririlor.bririlor.phoneuse.adb.AdbError
import com.bririlor.bririlor.phoneuse.adb.AdbException
import com.bririlor.bririlor.phoneuse.adb.AdbIdentity
import com.bririlor.bririlor.phoneuse.adb.AdbIdentityStore
import com.bririlor.bririlor.phoneuse.adb.AdbMdns
import com.bririlor.bririlor.phoneuse.adb.AdbOperation
import com.bririlor.bririlor.phoneuse.adb.AdbPairingClient
import com.bririlor.bririlor.phoneuse.adb.AdbService
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import java.io.Closeable
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * The central phone-use object: it holds the published snapshot, the lock that guards the pairing
 * and connect bookkeeping, the serial executor that applies state updates, and the parts (pairing
 * session, preferences, setup and return coordinators, recovery controller) that its callers reach
 * through it. Every state update is applied on the executor, one at a time, and then published.
 */
class PhoneUseRepository internal constructor(context: Context) {
    val appContext: Context = context.applicationContext ?: context
    val context: Context get() = appContext

    internal val preferences = PhoneUsePreferences(appContext)

    @JvmField
    val lock = Any()

    // Guards the pairing session's revision fields.
    val stateLock = Any()

    val executor: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "phone-use-state").apply { isDaemon = true } }

    @JvmField
    val scheduler: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { Thread(it, "phone-use-timer").apply { isDaemon = true } }

    val handler = Handler(Looper.getMainLooper())

    /** The monotonic clock every deadline and endpoint stamp of phone use is read from. */
    val clock = MonotonicClock()

    internal val connectionMonitor = ConnectionMonitor(appContext) {
        preferences.prefs.getBoolean("local_return_unconfirmed", false)
    }

    val store = StateStore(initialSnapshot())

    // The same store, under the name the runtime callers use.
    val state: StateStore get() = store
    val setupObserver = SetupObserver(appContext, connectionMonitor)
    internal val notifications = PhoneUseNotificationController(appContext)

    /**
     * The setup readings, read again when the keep-alive service's state changes; a changed
     * reading refreshes the published state.
     */
    val setupState = PhoneUseSetupStateHolder(
        setupObserver,
        app.scheduling.ExecutorScheduler(scheduler),
        { preferences.enabled && preferences.privacyNoticeAccepted },
        { refreshPrerequisites() },
    )

    // Pairing attempts are numbered by the persisted, ever-growing attempt id.
    @JvmField
    internal val session = PairingSession(clock::now) { runCatching { preferences.nextAttemptId() }.getOrNull() }

    // The pairing session under the names its other callers use.
    internal val pairingSession: PairingSession get() = session
    internal val revisionState: PairingSession get() = session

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

    /** The authenticated ADB connection of the current generation, once connect succeeded. */
    @Volatile
    internal var adbConnection: AdbConnection? = null

    /** The phone's adbd endpoint that the last connection went to. */
    @Volatile
    internal var lastEndpoint: AdbEndpoint? = null

    /** The shell-uid helper host started over [adbConnection]; null while none runs. */
    @Volatile
    var host: PhoneHost? = null

    /** The generation whose self-test attempt runs; -1 when none. */
    @Volatile
    var selfTestAttemptGeneration: Long = -1L

    /** When the running self-test attempt times out (monotonic ms). */
    @Volatile
    var selfTestDeadline: Long = 0L

    /** The generation whose connection was authenticated; null when none. */
    @Volatile
    var authenticatedGeneration: Long? = null

    /** The generation whose wireless-debugging setup step was coordinated last; -1 when none. */
    @Volatile
    var coordinatedGeneration: Long = -1L

    /** The setup issue recorded last, shown as the setup view's retry reason. */
    @Volatile
    var status: FailureReason? = null

    /** Set once the user confirmed that developer options are on while the setting reads redacted. */
    val flag = AtomicBoolean(false)

    /** The activity in front, set by the main activity; settings screens are launched from it. */
    @Volatile
    var currentActivity: Activity? = null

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

    // The self-test's pending step on the safe test page, guarded by lock.
    var pendingFuture: CompletableFuture<InjectResult>? = null
    var pendingRequest: MethodResult? = null
    var pendingStep: Int = 0

    /** Hooks run after the app locale changed. */
    val localeHooks = LocaleHooks()

    /** Whether the return advisory ("come back to the app") is showing. */
    val returnAdvisory = ReturnAdvisory()

    private var eventSink: EventSink? = null

    /** Builds the gate that the agent's phone commands are checked against. */
    val gateBuilder = SetupStateBuilder(
        store,
        CursorView(this, 12),
        CursorView(this, 13),
        CursorView(this, 14),
        CursorView(this, 15),
        CursorView(this, 16),
        CursorView(this, 17),
        CursorView(this, 18),
    ) { PhoneUseGuard.inProgress.get() }

    internal val returnCoordinator: PhoneReturnCoordinator = PhoneReturnCoordinator(
        appContext,
        notifications,
        util.Clock({ returnAdvisory.read() }, { show: Boolean -> returnAdvisory.write(show) }),
        executor,
        this,
        CursorView(this, 0),
        CursorView(this, 9),
    ) { isDeviceLocked() }

    internal val setupController: PhoneUseSetupController = PhoneUseSetupController(
        appContext = appContext,
        environment = connectionMonitor,
        preferences = preferences,
        notifications = notifications,
        mainHandler = handler,
        timer = scheduler,
        sessionMonitor = lock,
        snapshotProvider = CursorView(this, 0),
        activityProvider = CursorView(this, 1),
        onWaitCheck = app.runtime.DispatchLambda(4, this),
        onSetupCancel = { _, generation -> coordinateWirelessDebugging(generation) },
        onSetupStart = CursorView(this, 8),
        setupObserverCore = { issue -> status = issue as FailureReason },
        setupTimestampProvider = CursorView(this, 5),
        isSetupDone = CursorView(this, 6),
        onReset = CursorView(this, 7),
        onPopupOpened = { PhoneUseCallbacks2(this, 2)(false) },
    )

    internal val useController: PhoneUseController = PhoneUseController(
        appContext,
        appContext.getSystemService(ConnectivityManager::class.java),
        connectionMonitor,
        preferences,
        executor,
        scheduler,
        lock,
        statusProvider = ::enableWirelessDebugging,
        stateProvider = store::current,
        sessionProvider = { host },
        healthCheck = ::currentBuild,
        healthGate = { generation -> isActive(generation) && preferences.enabled && !preferences.userStopped },
        isEpochCurrent = ::isActive,
        isSessionActive = ::isSessionActive,
        onRecoveryRequest = { snapshot -> snapshot.enabled && notifications.canPostNotifications() },
        isTrustedNetwork = ::isTrustedNetwork,
        onReset = { reset() },
        onStart = { sessionEpoch() },
        onStop = { isWirelessDebuggingGrantable() },
        isWifiDebugging = { generation -> isActive(generation) && setupObserver.isAdbWifiEnabled() == true },
        isLocked = ::isDeviceLocked,
        isUserLocked = ::isDeviceLocked,
        lockedState = ::isDeviceLocked,
        onRefresh = { refreshPrerequisites() },
        resetTimer = HelperUnhealthyFunction(
            4, this, PhoneUseRepository::class.java, "applyFailure",
            "applyFailure(Ljava/lang/String;Lapp/phoneuse/ServiceState;ZZLapp/phoneuse/FailureReason2;Lapp/phoneuse/SelfTestState;Ljava/lang/Long;)Ljava/lang/Long;", 0,
        ),
        approvalStore = ::enqueue,
        refusalDispatcher = { generation, reason -> refuseRecovery(generation, reason) },
        onResume = { failureHome -> startOnboarding(failureHome, null) },
        approvalAction = ::beginConnect,
        onScreenOff = { closeIdleConnection() },
        onUserPresent = { PhoneUseStop.requested.set(false) },
        onBootCompleted = { refreshPrerequisites() },
        recoveryDispatcher = { generation, network -> recordSessionNetwork(generation, network) },
    )

    init {
        instance = this
        PhoneUseMonitor.monitor = this
        // The main thread is the app's bus: return callbacks are posted to it.
        if (app.AppServices.bus == null) app.AppServices.bus = handler

        DeviceDiagnostics.init(appContext)
        registerSystemCallbacks()
        app.runtime.KeepAliveState.listeners.add(PhoneUseStateHolder(setupState))

        // A teardown cut short by the process ending runs now: Wireless debugging goes off again.
        if (preferences.isStickyTeardownRequired() && !preferences.enabled) {
            if (preferences.isDisableWirelessDebuggingOnStop()) writeAdbWifi(false)
            preferences.copyWithState(nextStickyTeardownRequired = false)
        }
    }


    private fun initialSnapshot(): PhoneUseSnapshot = PhoneUseSnapshot(
        supported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R,
        enabled = preferences.enabled,
        privacyNoticeAccepted = preferences.privacyNoticeAccepted,
        generation = 0L,
        revision = 0L,
        prerequisites = connectionMonitor.getDeveloperState(false, false),
        identityStatus = identityStatus(),
        connectionStatus = ServiceState.IDLE,
        helperStatus = SelfTestState.STOPPED,
        failureCode = FailureReason2.NONE,
        selfTestPassed = false,
        disableWirelessDebugOnStop = preferences.isDisableWirelessDebuggingOnStop(),
        fileAccessEnabled = preferences.isFileAccessEnabled(),
        trustedNetwork = false,
        networkIdentityKnown = false,
        currentNetworkApprovedForSession = false,
        setupObservations = null,
        setup = null,
    )

    // Network changes refresh the prerequisites; screen-off and user-present drive recovery;
    // notification block changes have the setup readings taken again.
    private fun registerSystemCallbacks() {
        runCatching {
            val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
            appContext.getSystemService(ConnectivityManager::class.java)
                ?.registerNetworkCallback(request, NetworkCallbackListener(useController, 0))
        }
        runCatching {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_OFF)
                addAction(Intent.ACTION_USER_PRESENT)
                PhoneUseSystemReceiver.BLOCK_STATE_ACTIONS.forEach(::addAction)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                appContext.registerReceiver(PhoneUseSystemReceiver(), filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                appContext.registerReceiver(PhoneUseSystemReceiver(), filter)
            }
        }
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

    fun postTask(block: () -> Any?) {
        handler.post { block() }
    }

    /** Replaces the snapshot with the result of [update], with its setup view built again, and hands it on. */
    fun applyUpdate(update: (PhoneUseSnapshot) -> Any?) {
        stateChanged(store.update { applyState(update(it) as PhoneUseSnapshot, clock.now()) })
    }

    /** A new snapshot: setup reminders and notifications follow it, and it is published. */
    private fun stateChanged(snapshot: PhoneUseSnapshot) {
        PhoneUseCallbacks2(this, 7)(snapshot)
    }

    // Equal but for the time the setup inputs were read at.
    private fun sameReadings(a: PhoneUseSnapshot, b: PhoneUseSnapshot): Boolean =
        a.copyWith(setupObservations = a.setupObservations?.copy(nowMonotonicMs = 0L)) ==
            b.copyWith(setupObservations = b.setupObservations?.copy(nowMonotonicMs = 0L))

    /** Sends the current snapshot to the listening state stream, on the main thread. */
    fun publishState() {
        val sink = synchronized(lock) { eventSink } ?: return
        val value = snapshotToMap(store.current())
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

    // ----- state readings -----

    private fun identityStatus(): PairingState2 = when {
        preferences.isIdentityRevoked() -> PairingState2.REVOKED
        preferences.isPaired() && hasPairedDevice() -> PairingState2.PAIRED
        preferences.isPaired() -> PairingState2.REVOKED
        else -> PairingState2.NOT_PAIRED
    }

    /** True when the key pair this app pairs with is stored. */
    fun hasPairedDevice(): Boolean = File(appContext.noBackupFilesDir, "phone_use/adbkey").isFile

    private val identityStore by lazy { AdbIdentityStore(appContext) }

    internal fun identity(): AdbIdentity = identityStore.loadOrCreate()

    fun isDeviceLocked(): Boolean =
        appContext.getSystemService(KeyguardManager::class.java)?.isDeviceLocked == true

    /** Reads the prerequisites and the network again and publishes them when they changed. */
    fun refreshPrerequisites() {
        val network = connectionMonitor.getNetworkState()
        val prerequisites = connectionMonitor.getDeveloperState(adbConnection != null, authenticatedGeneration != null)
        enqueue {
            val current = store.current()
            val trusted = isTrustedNetwork(network)
            val approved = current.currentNetworkApprovedForSession && network.connected
            val next = applyState(PairingStateUpdater(prerequisites, trusted, network, approved, observe(current))(current), clock.now())
            if (!sameReadings(next, current)) stateChanged(store.update { if (it === current) next else it }) else Unit
        }
    }

    /** The same refresh under the name the runtime callers use. */
    fun refresh() = refreshPrerequisites()

    /** Reads every setup input of [snapshot]'s generation now. */
    fun observe(snapshot: PhoneUseSnapshot): PhoneUseSetupObservations {
        val now = clock.now()
        val pairingRecord = session.pendingEndpoint
        val generation = snapshot.generation
        val layers = runCatching { setupObserver.createPlatformInfo() }.getOrNull()
        return PhoneUseSetupObservations(
            nowMonotonicMs = now,
            setupInProgress = preferences.isSetupInProgress(),
            userStopped = preferences.userStopped,
            locked = isDeviceLocked(),
            appNotificationsUsable = layers?.app,
            setupChannelUsable = layers?.channel,
            setupChannelGroupUsable = layers?.channelGroup,
            wirelessDebugEnabled = setupObserver.isAdbWifiEnabled(),
            keepAliveRunning = app.runtime.KeepAliveState.ready,
            networkApprovalNeeded = snapshot.connectionStatus == ServiceState.NEEDS_NETWORK_APPROVAL,
            currentNetworkEpoch = session.baseline,
            pairingEndpoint = pairingRecord?.let {
                PhoneUseServiceEvidence(session.baseline, it.id, it.revision, it.timestamp + ENDPOINT_LEASE_MS)
            },
            connectService = session.connectedEndpoint?.let {
                PhoneUseServiceEvidence(session.baseline, session.sequence, session.revision, session.deadline)
            },
            pairingAttemptId = session.revision.takeIf { it > 0L },
            pairingJob = session.pairingAction?.job,
            connectJob = session.connectAction?.job,
            helperJob = session.helperAction?.job,
            selfTestJob = if (selfTestAttemptGeneration == generation) {
                PhoneUseSetupJob("self-test:$generation", generation, session.revision, selfTestDeadline)
            } else null,
            authenticatedConnectionGeneration = authenticatedGeneration,
            helperConfirmedGeneration = generation.takeIf { host?.state() == HostState.ACTIVE },
            directSessionLive = adbConnection != null,
            safePageAcknowledgedGeneration = safeTestGeneration.takeIf { it >= 0L },
            retryReason = status,
            developerOptionsSelfConfirmed = flag.get(),
        )
    }

    /** Stamps [snapshot] with the setup inputs read at [now] and builds its setup view from them. */
    fun applyState(snapshot: PhoneUseSnapshot, now: Long): PhoneUseSnapshot {
        val observed = observe(snapshot).copy(nowMonotonicMs = now)
        return setupProjection(snapshot.copyWith(setupObservations = observed))
    }

    private fun setupProjection(snapshot: PhoneUseSnapshot): PhoneUseSnapshot =
        app.runtime.LambdaAdapter(1, null, PhoneUseRepository::class.java, "project", "project(Ljava/lang/Object;)Ljava/lang/Object;", 0, 5)
            .invoke(snapshot) as PhoneUseSnapshot

    fun isTrustedNetwork(network: PhoneUseNetworkState): Boolean {
        val trusted = preferences.getTrustedBssid() ?: return false
        return network.hasBssid && network.bssid == trusted
    }

    // ----- session lifecycle -----

    /**
     * Starts a new generation with [connection] and [failure], unless phone use is off or not
     * consented. The generation is returned; a running connection of the previous one is closed.
     */
    fun startSession(
        reason: String,
        connection: ServiceState,
        keepUseGeneration: Boolean,
        developerOptionsConfirmed: Boolean,
        failure: FailureReason2,
        forceRestart: Boolean,
    ): Long? {
        if (!preferences.enabled || !preferences.privacyNoticeAccepted) return null
        val current = store.current()
        // An unforced start leaves a connected session of this generation alone.
        if (!forceRestart && current.enabled && current.connectionStatus == ServiceState.CONNECTED) return null
        closeConnection()
        if (!keepUseGeneration) PhoneUseGuard.inProgress.set(false)
        if (developerOptionsConfirmed) flag.set(true)
        PhoneUseStop.requested.set(false)
        val next = store.update {
            it.copyWith(
                enabled = true,
                privacyNoticeAccepted = true,
                generation = it.generation + 1L,
                revision = it.revision + 1L,
                identityStatus = identityStatus(),
                connectionStatus = connection,
                helperStatus = SelfTestState.STOPPED,
                failureCode = failure,
                selfTestPassed = false,
                currentNetworkApprovedForSession = false,
                setup = null,
            )
        }
        synchronized(stateLock) { session.reset(next.generation, clock.now(), 0L) }
        DeviceDiagnostics.log("CTL_SESSION_START", next.generation, "reason" to reason, "connection" to connection.value)
        stateChanged(next)
        if (preferences.isPaired() && connection == ServiceState.IDLE) {
            scheduler.schedule({ useController.recover() }, 0L, TimeUnit.MILLISECONDS)
        }
        return next.generation
    }

    /** Starts a generation for [generation] after an expired session (runtime callers). */
    fun startSession(generation: Long): Long? =
        if (isActive(generation)) startSession("RESTART", ServiceState.IDLE, true, false, FailureReason2.NONE, true) else null

    /** Turns phone use off; the stored switch, the session and the helper all stop. */
    fun disableWith(
        teardownCurrent: Boolean,
        clearPreviousGeneration: Boolean,
        stickyTeardownRequired: Boolean,
        disableWirelessDebugOnStop: Boolean?,
        hostCommand: StopReason,
    ) {
        val turnOffDebugging = disableWirelessDebugOnStop ?: preferences.isDisableWirelessDebuggingOnStop()
        preferences.copyWithState(
            nextEnabled = false,
            nextDisableWirelessDebuggingOnStop = turnOffDebugging,
            nextSetupInProgress = false,
            nextStickyTeardownRequired = stickyTeardownRequired,
        )
        DeviceDiagnostics.log("CTL_DISABLE", store.current().generation, "command" to hostCommand.name)
        closeConnection()
        if (teardownCurrent || turnOffDebugging) writeAdbWifi(false)
        setupController.reset()
        val next = store.update {
            it.copyWith(
                enabled = false,
                generation = if (clearPreviousGeneration) it.generation + 1L else it.generation,
                connectionStatus = ServiceState.IDLE,
                helperStatus = SelfTestState.STOPPED,
                failureCode = FailureReason2.NONE,
                disableWirelessDebugOnStop = turnOffDebugging,
                selfTestPassed = false,
                setup = null,
            )
        }
        synchronized(stateLock) { session.reset(next.generation, clock.now(), 0L) }
        stateChanged(next)
    }

    /** The user's stop: the session ends and no recovery runs until phone use is started again. */
    fun stop() {
        PhoneUseStop.requested.set(true)
        preferences.copyWithState(nextUserStopped = true)
        stopAll()
    }

    /** Closes the connection and helper of the current generation and shows it stopped. */
    fun stopAll() {
        val generation = store.current().generation
        closeConnection()
        if (preferences.isDisableWirelessDebuggingOnStop()) writeAdbWifi(false)
        enqueue(generation, StoppedStateUpdater(DiscoveryOutcome(ServiceState.IDLE, FailureReason2.NONE), 0))
    }

    /** Starts over after a failure: the user's stop is lifted and a new generation connects. */
    fun retry() {
        preferences.copyWithState(nextUserStopped = false)
        status = null
        useController.incrementCounter()
        startSession("RETRY", ServiceState.IDLE, true, false, FailureReason2.NONE, true)
    }

    /** Setup is (re)entered: a new generation starts at the first setup step that is not met. */
    fun startOnboarding(failureHome: Boolean, reason: FailureReason?) {
        status = reason
        preferences.copyWithState(nextSetupInProgress = true)
        val generation = startSession("ONBOARDING", ServiceState.IDLE, true, false, FailureReason2.NONE, true) ?: return
        refreshPrerequisites()
        enqueue(generation) { applyState(it, clock.now()) }
        if (failureHome) setupController.reconcileSetup()
    }

    /** An access check failed for [generation]: the connection waits for what [failure] names. */
    fun handleAccessFailure(generation: Long, failure: FailureReason2) {
        val connection = when (failure) {
            FailureReason2.NETWORK_UNTRUSTED -> ServiceState.NEEDS_NETWORK_APPROVAL
            FailureReason2.DEBUGGING_DISABLED -> ServiceState.WAITING_FOR_WIRELESS_DEBUGGING
            FailureReason2.NONE -> ServiceState.WAITING_FOR_WIFI
            else -> ServiceState.FAILED
        }
        enqueue(generation, StoppedStateUpdater(DiscoveryOutcome(connection, failure), 2))
    }

    /** Trusts the Wi-Fi network the phone is on now and resumes the connection on it. */
    fun approveCurrentNetwork() {
        val network = connectionMonitor.getNetworkState()
        if (!network.connected) return
        network.bssid?.let { preferences.copyWithState(nextTrustedBssid = it) }
        val generation = store.current().generation
        enqueue(generation, StateUpdater(network, isTrustedNetwork(network)))
        useController.incrementCounter()
        useController.scheduleRecheck(0L)
    }

    /** Runs a setup action the setup view or its notification offered, if its token is current. */
    fun performSetupAction(action: String, token: String): Any {
        val setup = store.current().setup
        if (setup == null || setup.actionToken != token) return "stale"
        return when (action) {
            UserAction.ENABLE.actionId() -> { startOnboarding(true, null); "run" }
            UserAction.OPEN_NOTIFICATION_SETTINGS.actionId() -> setupController.openSettingsOrFallback("notifications")
            UserAction.OPEN_BACKGROUND_SETTINGS.actionId() -> setupController.openSettingsOrFallback("background")
            UserAction.SHOW_DEVELOPER_MODE_STEPS.actionId() -> setupController.openSettingsOrFallback("developer_options")
            UserAction.OPEN_WIFI_SETTINGS.actionId() -> setupController.openSettingsOrFallback("wifi")
            UserAction.OPEN_WIRELESS_DEBUGGING.actionId() -> setupController.openSettingsOrFallback("wireless_debugging")
            UserAction.APPROVE_NETWORK.actionId() -> { approveCurrentNetwork(); "run" }
            UserAction.ENTER_CODE.actionId() -> { beginPairing(store.current().generation); "run" }
            UserAction.OPEN_SELF_TEST.actionId() -> {
                synchronized(lock) { pendingGeneration = store.current().generation }
                publishState()
                "run"
            }
            else -> if (SetupActions.isRetryOrContinue(action)) { retry(); "run" } else "unknown"
        }
    }

    /** The same action arriving from the setup notification. */
    fun submitSetupAction(action: String, token: String) {
        executor.execute { performSetupAction(action, token) }
    }

    // ----- takeover and the safe test page -----

    fun isTakeoverActive(): Boolean = synchronized(lock) { safeTestActive && pendingFuture != null }

    /** Ends a takeover request and cancels an injection that waits on the test page. */
    fun clearTakeover() {
        val future = synchronized(lock) {
            takeoverRequested = false
            val pending = pendingFuture
            pendingFuture = null
            pendingRequest = null
            pendingStep = 0
            pending
        }
        future?.complete(InjectResult.CANCELLED)
    }

    /** The safe test page may show while [generation] is enabled, consented and its helper ready. */
    fun canShowSafeTest(generation: Long): Boolean {
        val snapshot = store.current()
        return snapshot.generation == generation && snapshot.enabled && snapshot.privacyNoticeAccepted &&
            snapshot.helperStatus == SelfTestState.READY && !takeoverRequested
    }

    /**
     * The self-test of [generation]: the helper taps the safe test page, and its delivered injection confirms it.
     * It answers [result] with true once the tap was delivered to the page, false otherwise.
     */
    fun runSelfTest(generation: Long, privacyAccepted: Boolean, result: MethodResult) {
        if (!privacyAccepted || !canShowSafeTest(generation)) {
            handler.post { result.success(false) }
            return
        }
        val future = CompletableFuture<InjectResult>()
        val previous = synchronized(lock) {
            val old = pendingFuture
            pendingFuture = future
            pendingRequest = result
            pendingStep = 1
            selfTestAttemptGeneration = generation
            selfTestDeadline = clock.now() + SELF_TEST_TIMEOUT_MS
            old
        }
        previous?.complete(InjectResult.CANCELLED)
        enqueue(generation) { it.copyWith(helperStatus = SelfTestState.SELF_TESTING) }
        // The helper taps the middle of the screen, where the page shows; the injection's answer confirms it.
        val metrics = appContext.resources.displayMetrics
        scheduler.execute {
            val tapped = runCatching { host?.request("tap", HelperCommand.Tap(generation.toString(), metrics.widthPixels / 2, metrics.heightPixels / 2).body(), SELF_TEST_TIMEOUT_MS) }.getOrNull() != null
            if (tapped && synchronized(lock) { safeTestActive && pendingFuture === future }) confirm() else future.complete(InjectResult.FAILED)
        }
        future.orTimeout(SELF_TEST_TIMEOUT_MS, TimeUnit.MILLISECONDS).whenComplete { outcome, _ ->
            val passed = outcome == InjectResult.DELIVERED
            synchronized(lock) {
                if (pendingFuture === future) {
                    pendingFuture = null
                    pendingRequest = null
                    pendingStep = 0
                }
            }
            if (passed) runCatching { preferences.recordSelfTest(currentBuild().versionCode, currentBuild().apkSha256) }
            enqueue(generation) {
                it.copyWith(
                    helperStatus = if (passed) SelfTestState.READY else SelfTestState.FAILED,
                    selfTestPassed = passed,
                )
            }
            handler.post { result.success(passed) }
        }
    }

    /** The helper's test tap was delivered while the safe test page showed. */
    fun confirm() {
        val future = synchronized(lock) { pendingFuture }
        future?.complete(InjectResult.DELIVERED)
    }

    // ----- pairing -----

    /** True while [attemptId] is the pairing attempt of [generation]. */
    fun isCurrentAttempt(attemptId: Long, generation: Long): Boolean = synchronized(lock) {
        isActive(generation) && session.generation == generation && session.revision == attemptId
    }

    /**
     * Opens the pairing window of [generation]: a new attempt id is taken and the pairing service
     * is looked for until the user enters the code.
     */
    fun beginPairing(generation: Long) {
        val attemptId = synchronized(lock) {
            if (!isActive(generation)) return
            session.updateRevision(generation, runCatching { preferences.nextAttemptId() }.getOrDefault(0L))
            session.revision
        }
        enqueue(generation) { it.copyWith(connectionStatus = ServiceState.WAITING_FOR_PAIRING_WINDOW) }
        scheduler.execute(PairDiscoveryTask(this, generation, attemptId, FailureReason.PAIRING_NOT_COMPLETED))
        notifications.showPairingInput(generation, attemptId)
    }

    /** Starts one round of looking for the pairing service of [generation]'s attempt [attemptId]. */
    fun discoverPairing(generation: Long, attemptId: Long, failure: FailureReason) {
        if (!isCurrentAttempt(attemptId, generation)) return
        val nsd = appContext.getSystemService(NsdManager::class.java) ?: return
        val operation = AdbOperation(AdbMdns.DISCOVERY_DEADLINE_MILLIS)
        val handle = AtomicReference<Closeable?>(null)
        val attempt = synchronized(lock) {
            pendingOperation?.cancel(AdbError.CANCELLED)
            pendingOperation = operation
            pendingToken = attemptId
            pendingSinceMs = clock.now()
            session.pairingAction ?: PhaseAction(attemptId, null)
        }
        val tokenRef = AtomicReference<Any?>(attemptId)
        handle.set(
            AdbMdns.forManager(nsd).discoverTracked(
                AdbService.PAIRING,
                operation,
                AdbRecordHandler(this, generation, attemptId, attempt, handle, 0),
                AdbRecordHandler(this, generation, attemptId, attempt, handle, 1),
                PairingPollCallback(this, generation, attemptId, operation, tokenRef, failure).let { poll -> { error: AdbError? -> poll.invoke(error); Unit } },
            )
        )
    }

    /** The pairing session's callbacks, as the discovery handlers reach them. */
    @JvmField
    internal val phoneSession = PhoneUseSession(
        sessionMonitor = lock,
        adbHandle = { generation, attemptId -> isCurrentAttempt(attemptId, generation) },
        pairingStore = { endpoint -> synchronized(stateLock) { session.recordEndpoint(endpoint) } },
        setupStepA = { attemptId, generation, _ -> isCurrentAttempt(attemptId, generation) },

        commandHandle = { generation, reason -> failSession(generation, reason) },
        eventBus = { generation, connection -> enqueue(generation) { it.copyWith(connectionStatus = connection) } },
        setupStepB = { synchronized(stateLock) { session.pendingEndpoint = null } },
        setupStepC = { setupObserver.isAdbWifiEnabled() == true },
        pollingConfig = { generation, attemptId, _ -> discoverPairing(generation, attemptId, FailureReason.PAIRING_NOT_COMPLETED) },
        stateSink = { session.pendingEndpoint?.timestamp ?: 0L },
        monitorHandle = clock::now,
        timeoutHandle = { generation, _ -> failSession(generation, FailureReason2.PAIRING_FAILED) },
    )

    // The code the user entered for the current attempt; wiped once pairing ran.
    private val pairingCode = AtomicReference<CharArray?>(null)

    /** The user entered [pairingCode] for [attemptId]: it is used with the endpoint found for it. */
    fun completePairing(attemptId: Long, generation: Long, pairingCode: CharArray) {
        if (!isCurrentAttempt(attemptId, generation)) return
        this.pairingCode.getAndSet(pairingCode.copyOf())?.fill('\u0000')
        enqueue(generation) { it.copyWith(connectionStatus = ServiceState.PAIRING) }
        val endpoint = synchronized(stateLock) { session.pendingEndpoint?.endpoint }
        if (endpoint != null) {
            executor.execute { pair(generation, attemptId, endpoint) }
        } else {
            scheduler.execute(PairDiscoveryTask(this, generation, attemptId, FailureReason.PAIRING_NOT_COMPLETED))
        }
    }

    /**
     * A discovery round ended for [attempt]: with a code and an endpoint pairing runs, and the
     * discovery [handle] is closed once the attempt no longer needs it.
     */
    internal fun finishPairing(generation: Long, attemptId: Long, attempt: PhaseAction, handle: Closeable?) {
        val endpoint = synchronized(stateLock) { session.pendingEndpoint?.endpoint }
        if (!isCurrentAttempt(attemptId, generation)) {
            runCatching { handle?.close() }
            return
        }
        if (endpoint != null && pairingCode.get() != null) {
            runCatching { handle?.close() }
            executor.execute { pair(generation, attemptId, endpoint) }
        }
    }

    /** The user's pairing attempt ended with [failure]; the setup view shows it. */
    fun finishPairing(generation: Long, attemptId: Long, failure: FailureReason) {
        if (!isCurrentAttempt(attemptId, generation)) return
        status = failure
        pairingCode.getAndSet(null)?.fill('\u0000')
        enqueue(generation) { applyState(it, clock.now()) }
    }

    /** Retries the pairing step after a pairing failure (CallbackDispatcher's repair path). */
    val setupRetry = SetupRetryCoordinator(this)

    /** A pairing failure of [generation] is recorded for setup: logged, and the setup view shows it. */
    fun recordSetupFailure(generation: Long, failedAtElapsedMillis: Long, failure: PhoneUseFailure) {
        DeviceDiagnostics.log("CTL_SETUP_FAILURE", generation, "failure" to failure.name, "failedAtMs" to failedAtElapsedMillis)
        enqueue(generation) { applyState(it, clock.now()) }
    }

    /**
     * The connection of [generation] was lost: it is closed and connecting starts again, with
     * [beginConnect]'s [wirelessRetry] and [recovery] flags.
     */
    fun handleConnectionLost(generation: Long, wirelessRetry: Boolean, recovery: Boolean) {
        if (!isActive(generation)) return
        DeviceDiagnostics.log("CTL_CONNECTION_LOST", generation, "recovery" to recovery)
        closeConnection()
        beginConnect(generation, wirelessRetry, recovery)
    }

    private fun pair(generation: Long, attemptId: Long, endpoint: AdbEndpoint) {
        val code = pairingCode.getAndSet(null) ?: return
        if (!isCurrentAttempt(attemptId, generation)) {
            code.fill('\u0000')
            return
        }
        val operation = AdbOperation(PAIRING_TIMEOUT_MS)
        try {
            AdbPairingClient().pair(endpoint, code, identity(), operation)
            preferences.copyWithState(nextPaired = true, nextIdentityRevoked = false, nextSetupInProgress = false)
            status = null
            clearPending(generation)
            notifications.dismissCurrent()
            DeviceDiagnostics.log("CTL_PAIRED", generation)
            enqueue(generation, PhoneUseCallbacks(1))
            beginConnect(generation, false, false)
        } catch (error: AdbException) {
            DeviceDiagnostics.log("CTL_PAIR_FAILED", generation, "error" to error.code)
            if (error.code == AdbError.AUTHENTICATION) {
                finishPairing(generation, attemptId, FailureReason.WRONG_CODE)
            } else {
                failSession(generation, FailureReason2.PAIRING_FAILED)
            }
        } finally {
            code.fill('\u0000')
            operation.close()
        }
    }

    // ----- connect -----

    /**
     * Looks for the phone's connect service and connects to the first endpoint found, for
     * [generation]. [wirelessRetry] marks a retry after turning on wireless debugging, [recovery]
     * an automatic reconnect.
     */
    fun beginConnect(generation: Long, wirelessRetry: Boolean, recovery: Boolean) {
        if (!isActive(generation) || !preferences.isPaired()) return
        val nsd = appContext.getSystemService(NsdManager::class.java) ?: return
        val discovery = AdbOperation(AdbMdns.DISCOVERY_DEADLINE_MILLIS)
        val action = synchronized(lock) {
            session.startConnect(generation, clock.now() + CONNECT_WINDOW_MS) ?: return
        }
        synchronized(lock) {
            activeOperation?.cancel(AdbError.CANCELLED)
            activeOperation = discovery
        }
        enqueue(generation) { it.copyWith(connectionStatus = ServiceState.CONNECTING, failureCode = FailureReason2.NONE) }
        val connected = AtomicBoolean(false)
        val connectRef = AtomicReference<AdbOperation>(discovery)
        scheduler.schedule(PhoneUseTimeoutTask(this, generation, 1), CONNECT_WINDOW_MS, TimeUnit.MILLISECONDS)
        AdbMdns.forManager(nsd).discover(
            AdbService.CONNECT,
            discovery,
            AdbEndpointConnectAction(this, generation, connected, discovery, action, wirelessRetry),
        ) { error ->
            if (!connected.get() && error != null) {
                AdbFailureHandler(this, recovery, generation, AtomicBoolean(!recovery), discovery, connectRef, action)(error)
            }
        }
    }

    /** Connects to [endpoint] for [generation] and starts the helper host over the connection. */
    internal fun connect(generation: Long, endpoint: AdbEndpoint, operation: AdbOperation, attempt: PhaseAction, wirelessRetry: Boolean) {
        try {
            val connection = AdbConnection.connect(endpoint, identity(), operation)
            operation.clearDeadline()
            val accepted = synchronized(lock) {
                if (!isActive(generation) || !session.acceptConnection(generation, attempt.id)) {
                    false
                } else {
                    adbConnection?.let { old -> runCatching { old.close() } }
                    adbConnection = connection
                    lastEndpoint = endpoint
                    this.connection = connection

                    cancellationSession = generation
                    authenticatedGeneration = generation
                    connectOperation = operation
                    true
                }
            }
            if (!accepted) {
                connection.close()
                return
            }
            DeviceDiagnostics.log("CTL_CONNECTED", generation, "wirelessRetry" to wirelessRetry)
            enqueue(generation) {
                it.copyWith(connectionStatus = ServiceState.CONNECTED, failureCode = FailureReason2.NONE, helperStatus = SelfTestState.CHECKING)
            }
            onConnected(generation, connection)
        } catch (error: AdbException) {
            val next = synchronized(lock) { session.pickNextEndpoint(generation, endpoint) }
            if (next != null) {
                executor.execute(AdbConnectTask(this, generation, next, AdbOperation(session.timeLeft().coerceIn(1L, 120_000L)), attempt, wirelessRetry))
            } else {
                AdbFailureHandler(this, false, generation, AtomicBoolean(false), operation, AtomicReference(operation), attempt)(error.code)
            }
        }
    }

    /**
     * [connection] of [generation] is authenticated: the shell-uid helper is started over it. The
     * helper counts as ready with it; a stored self-test of this very build still counts.
     */
    private fun onConnected(generation: Long, connection: AdbConnection) {
        val started = PhoneHost()
        val build = try {
            started.activate(connection, appContext.applicationInfo.sourceDir, appContext.packageName, generation)
        } catch (e: Exception) {
            DeviceDiagnostics.log("CTL_HELPER_FAILED", generation, "error" to e.javaClass.simpleName)
            enqueue(generation, StoppedStateUpdater(DiscoveryOutcome(ServiceState.FAILED, FailureReason2.HELPER_UNHEALTHY), 3))
            return
        }
        val current = synchronized(lock) {
            if (isActive(generation)) {
                host = started
                true
            } else {
                false
            }
        }
        if (!current) {
            runCatching { started.deactivate(StopReason.REPLACED) }
            return
        }
        val passed = !preferences.isRequireFreshSelfTest() &&
            preferences.getSelfTestVersionCode() == build.versionCode && preferences.getSelfTestApkSha256() == build.apkSha256
        enqueue(generation) { it.copyWith(helperStatus = SelfTestState.READY, selfTestPassed = passed) }
        useController.scheduleHealthChecks(generation, started, build)
    }

    /** Stops the helper host; with [force] the ADB connection under it closes as well. */
    fun stopHelper(force: Boolean) {
        val stopping = synchronized(lock) {
            val current = host
            host = null
            current
        }
        stopping?.let { runCatching { it.deactivate(StopReason.REPLACED) } }
        if (force) closeConnection()
    }

    /** Closes the connection, the discovery and the pairing poll of the current generation. */
    fun closeConnection() {
        stopHelper(false)
        val closing = synchronized(lock) {

            val list = listOfNotNull(activeOperation, connectOperation, pendingOperation, connection, adbConnection)
            activeOperation = null
            connectOperation = null
            pendingOperation = null
            pendingToken = null
            pendingSinceMs = -1L
            connection = null
            adbConnection = null
            authenticatedGeneration = null
            cancellationSession = -1L
            list
        }
        closing.forEach { runCatching { it.close() } }
    }

    /** A failed reconnect stops looking for the phone's connect service. */
    fun stopRecovery() {
        val discovery = synchronized(lock) {
            val operation = activeOperation
            activeOperation = null
            operation
        }
        discovery?.cancel(AdbError.CANCELLED)
    }

    /** The helper host [engine] of [generation] failed: it and the connection under it go. */
    fun disconnect(generation: Long, engine: app.adb.transport.HostEngine) {
        if (!isActive(generation)) return
        synchronized(lock) { if (host === engine) host = null }
        closeConnection()
    }

    /** On stop, Wireless debugging is turned off again if it is on ([first] reads it, [second] writes it). */
    val stopToggle = app.engine.TaggedHolder({ setupObserver.isAdbWifiEnabled() == true }, PhoneUseCallbacks2(this, 11))

    // Screen-off: a connection kept only for an idle helper is given up.

    private fun closeIdleConnection() {
        if (host == null && adbConnection != null) closeConnection()
    }

    private fun isSessionActive(generation: Long): Boolean = synchronized(lock) {
        isActive(generation) && (adbConnection != null || activeOperation != null)
    }

    // ----- recovery -----

    private fun sessionEpoch(): Long = session.baseline

    /**
     * Setup waits on Wireless debugging for [generation]: the pairing window is looked for once,
     * so the code can be entered as soon as the user opens it.
     */
    private fun coordinateWirelessDebugging(generation: Long) {
        if (coordinatedGeneration == generation || !isActive(generation)) return
        coordinatedGeneration = generation
        beginPairing(generation)
    }

    /** Starts the app through the helper host while one runs; null when none does. */
    fun launcher(): ((String?) -> Boolean)? {
        val running = host ?: return null
        return { conversationId ->
            val component = appContext.packageName + "/" + com.bririlor.bririlor.MainActivity::class.java.name
            val request = app.adb.transport.HostRequest(component, ReturnReason.AWAITING_USER, conversationId, app.adb.transport.ForegroundKind.ATTENTION)
            running.request(request) { if (host === running) null else "replaced" }.failure == null
        }
    }



    private fun recordSessionNetwork(generation: Long, network: PhoneUseNetworkState) {
        DeviceDiagnostics.log("CTL_RECOVERY_NETWORK", generation, "connected" to network.connected, "identityKnown" to network.hasBssid)
        synchronized(stateLock) { if (session.generation == generation) session.baseline = clock.now() }
    }

    private fun refuseRecovery(generation: Long, reason: FailureReason) {
        status = reason
        failSession(generation, FailureReason2.DEBUGGING_DISABLED)
    }

    /**
     * [generation] failed for [reason]: a new generation starts in [connection] with [failure] and
     * the helper in [helper]; its number is returned, or null when phone use is off or
     * [generation] is gone.
     */
    fun applyFailure(
        reason: String,
        connection: ServiceState,
        enabled: Boolean,
        privacyAccepted: Boolean,
        failure: FailureReason2,
        helper: SelfTestState,
        generation: Long?,
    ): Long? {
        if (!enabled || !privacyAccepted || generation == null || !isActive(generation)) return null
        val next = startSession(reason, connection, true, false, failure, true) ?: return null
        enqueue(next) { it.copyWith(helperStatus = helper) }
        return next
    }


    /** Closes everything of the current generation and starts the setup view over. */
    fun reset() {
        closeConnection()
        setupController.resetNotifications()
        status = null
        enqueue(store.current().generation) { applyState(it, clock.now()) }
    }

    fun isWirelessDebuggingGrantable(): Boolean =
        appContext.checkSelfPermission(WRITE_SECURE_SETTINGS) == PackageManager.PERMISSION_GRANTED

    /** Turns on Wireless debugging for a reconnect and reports how that went. */
    private fun enableWirelessDebugging(generation: Long): WirelessDebuggingState {
        if (setupObserver.isAdbWifiEnabled() == true) return WirelessDebuggingState.ENABLED
        if (!isWirelessDebuggingGrantable()) return WirelessDebuggingState.NEEDS_APPROVAL
        if (!writeAdbWifi(true)) return WirelessDebuggingState.GRANT_FAILED
        return if (setupObserver.isAdbWifiEnabled() == true) WirelessDebuggingState.ENABLED else WirelessDebuggingState.REVERTED
    }

    private fun writeAdbWifi(enabled: Boolean): Boolean = PhoneUseCallbacks2(this, 11)(enabled) as Boolean? ?: false

    /** The installed build: version code and the APK's SHA-256. */
    fun currentBuild(): BuildInfo {
        val info = appContext.packageManager.getPackageInfo(appContext.packageName, 0)
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()
        val digest = MessageDigest.getInstance("SHA-256")
        File(appContext.applicationInfo.sourceDir).inputStream().use { input ->
            val buffer = ByteArray(65536)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return BuildInfo(versionCode, digest.digest().joinToString("") { "%02x".format(it) })
    }

    /** The agent's gate, read from the current state. */
    fun gateState(): PhoneUseAgentGateState = gateBuilder.buildSnapshot()

    /** Turns phone use on or off as the switch in the app does. */
    fun setEnabled(enabled: Boolean, disableWirelessDebugOnStop: Boolean?) {
        if (!enabled) {
            disableWith(false, preferences.privacyNoticeAccepted, true, disableWirelessDebugOnStop, StopReason.DISABLED)
            return
        }
        if (!preferences.privacyNoticeAccepted) return
        preferences.copyWithState(
            nextEnabled = true,
            nextStickyTeardownRequired = false,
            nextDisableWirelessDebuggingOnStop = disableWirelessDebugOnStop ?: preferences.isDisableWirelessDebuggingOnStop(),
        )
        useController.incrementCounter()
        startSession("FEATURE_ENABLED", ServiceState.IDLE, true, false, FailureReason2.NONE, false)
    }

    /** Retries after [delayMs]; [attempt] counts the retries of this failure. */
    fun scheduleRetry(delayMs: Long, attempt: Int): Any {
        retryCount = attempt + 1
        val generation = store.current().generation
        return scheduler.schedule({ if (isActive(generation)) retry() }, delayMs, TimeUnit.MILLISECONDS)
    }

    /** Retries scheduled for the current failure. */
    @Volatile
    var retryCount: Int = 0

    /** The mDNS service type the current step looks for: pairing until paired, then connect. */
    fun currentService(): String = (if (preferences.isPaired()) AdbService.CONNECT else AdbService.PAIRING).dnsType

    /** Applies a state update handed over as a plain function object. */
    @Suppress("UNCHECKED_CAST")
    fun dispatch(update: Any?) {
        enqueue { applyUpdate(update as (PhoneUseSnapshot) -> Any?) }
    }

    /** A connect-deadline timer of [generation] fired. */
    fun onTimer(generation: Long) {
        PhoneUseTimeoutTask(this, generation, 1).run()
    }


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

    /** Elapsed time since boot, in milliseconds. */
    class MonotonicClock {
        fun now(): Long = SystemClock.elapsedRealtime()
    }

    /** Hooks run after the app locale was set. */
    class LocaleHooks {
        @Volatile
        var afterLocaleSet: (() -> Unit)? = null
    }

    /** Whether the return advisory shows; kept in the phone-use preferences. */
    inner class ReturnAdvisory {
        fun read(): Boolean = preferences.prefs.getBoolean("return_advisory", false)

        fun write(show: Boolean) {
            preferences.prefs.edit().putBoolean("return_advisory", show).apply()
        }
    }

    companion object {
        @Volatile
        @JvmStatic
        var instance: PhoneUseRepository? = null

        /** The control-channel methods that are logged with the switch state. */
        val loggedMethods = setOf("setEnabled", "setPrivacyNoticeAccepted", "beginOnboarding", "retry", "stop", "beginUserTurn")

        private const val WRITE_SECURE_SETTINGS = "android.permission.WRITE_SECURE_SETTINGS"
        private const val ENDPOINT_LEASE_MS = 35_000L
        private const val PAIRING_TIMEOUT_MS = 30_000L
        private const val CONNECT_WINDOW_MS = 90_000L
        private const val SELF_TEST_TIMEOUT_MS = 30_000L
    }
}
