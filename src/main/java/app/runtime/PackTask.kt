/*
 * When invoked, runs one of several unrelated jobs picked by kind, casting the untyped slots
 * context, data, callback and name to what that branch expects, so a wrongly typed slot fails with
 * ClassCastException only when invoked. Kind 0 deploys runtime packs into an installed rootfs and
 * answers a MethodChannel result. Kinds 1 and 2 capture a diagnostics incident or sign device data
 * and post the reply to the main thread. Kind 3 decides whether a phone-use return alert is
 * posted, kind 4 checks whether a session may proceed, kind 5 marks a boundary, kind 6 runs a
 * start task with a cancel fallback, and any other kind hides overlay views before a gesture. The
 * private extensions and aliases after the class only rename members of other classes.
 */
package app.runtime

import app.bridge.CodexStartTask
import app.bridge.ErrorReporter
import app.bridge.ResultCallbackTask
import app.diagnostics.DiagnosticsRecorder
import app.diagnostics.DiagnosticsManager
import app.diagnostics.IncidentCapture
import app.engine.TaggedHolder
import app.gate.ErrorCode
import app.galretec.dispatch.IpcContext
import app.notice.CapsuleRect
import app.notice.InputEvent
import app.notice.PhoneOverlayController
import app.notice.ScreenPoint
import app.notice.SwipeInput
import app.notice.TapInput
import app.pairing.PairingKeyFactory
import app.phoneuse.PhoneReturnCoordinator
import app.phoneuse.PhoneUseCallbacks
import app.phoneuse2.Callback
import app.phoneuse2.PhoneIpcHost
import app.phoneuse2.PhoneIpcController
import app.phoneuse2.PhoneUseAgentGateState
import app.phoneuse2.Session
import app.phoneuse3.Alert
import app.phoneuse3.AlertResolution
import app.phoneuse3.PendingQuestion
import app.phoneuse3.PhoneUseAlertIdentity
import app.window.WindowProvider
import poster.NotificationRegistry
import app.task.PostResult
import app.task.TaskTurnKey
import app.tasks.SessionClaim
import app.storage.StorageCleaner
import android.content.Context
import android.util.Log
import android.widget.LinearLayout
import io.flutter.plugin.common.MethodChannel.Result as MethodResult
import java.io.File
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlin.math.max
import kotlin.math.min

/**
 * Slot order is context, data, callback, name; the secondary constructors shuffle their arguments
 * into it, so a slot's name does not describe its content in every kind.
 */
internal class PackTask(
    private val context: Any?,
    private val data: Any?,
    private val callback: Any?,
    private val name: Any?,
    private val kind: Int,
) : () -> Any? {

    /**
     * Takes name before data and reorders them, so callers pass (context, name, data, ...) while
     * the primary stores data second and name last.
     */
    constructor(
        context: Any?,
        name: String?,
        data: String?,
        callback: MethodResult,
        kind: Int,
    ) : this(context, data, callback, name, kind)

    /**
     * Always builds kind 3: session key into context, coordinator into data, fallback callback
     * into callback and the conversation id into name.
     */
    constructor(
        name: String?,
        sessionKey: TaskTurnKey?,
        coordinator: PhoneReturnCoordinator,
        callback: () -> Any?,
    ) : this(sessionKey, coordinator, callback, name, 3)

    /**
     * Result type depends on kind: Unit for 0, 1, 2, 5 and the overlay branch, Boolean for 3 and
     * 4, and ErrorCode or null for 6.
     */
    override fun invoke(): Any? {
        return when (kind) {
            0 -> {
                val installManager = context as InstallManager
                @Suppress("UNCHECKED_CAST") val packs = data as List<PackSpec>
                val continuation = callback as MethodResult
                val packName = name as String?
                try {
                    // Packs unpack into the rootfs, so a missing rootfs fails the request up front
                    // and replies with this message.
                    if (!installManager.hasAllRequiredPaths()) {
                        throw IllegalStateException("Rootfs not installed yet; install rootfs first")
                    }
                    val appContext = installManager.context
                    installManager.tmpDir.mkdirs()

                    // Best-effort cleanup: any Exception is logged and counted as zero removals so
                    // deployment goes on.
                    val orphans = try {
                        RuntimePackDeployer.walkAndMarkDone(
                            rootfs = installManager.rootfsDir,
                            markerFile = File(File(appContext.filesDir, "runtime-state"), "appledouble-cleanup.v1"),
                        )
                    } catch (e: Exception) {
                        Log.w("InstallManager", "AppleDouble cleanup failed: ${e.message}")
                        0
                    }
                    if (orphans > 0) Log.i("InstallManager", "AppleDouble cleanup removed $orphans files")

                    // A missing manifest, or a pack without a sha256 in it, aborts the whole
                    // batch; packs processed earlier in the loop then get neither wrapper
                    // regeneration nor a marker commit.
                    val manifest = installManager.readManifest()
                        ?: throw IllegalStateException("runtime manifest.json missing; cannot deploy packs")
                    val runtimeVersion = installManager.readRuntimeVersion()

                    val pendingCommits = mutableListOf<DeployResult>()
                    for (spec in packs) {
                        val expectedSha = manifest[spec.name]
                            ?: throw IllegalStateException("manifest has no sha256 for pack ${spec.name}")
                        // The same AssetInstallTask class is built twice for the spec: kind 0
                        // serves as the stream opener and kind 1 as the extractor, as the
                        // installPack adapter below casts them.
                        val result = RuntimePackDeployer.installPack(
                            rootfs = installManager.rootfsDir,
                            filesDir = appContext.filesDir,
                            packName = spec.name,
                            bundledSha256 = expectedSha,
                            runtimeVersion = runtimeVersion,
                            assets = AssetInstallTask(installManager, spec, 0),
                            state = AssetInstallTask(installManager, spec, 1),
                        )
                        Log.i("InstallManager", "pack ${spec.name}: ${result.outcome}")
                        // Markers are deferred for results that need a commit until wrappers are
                        // written, so a pack counts as done only once its binaries are wrapped.
                        if (result.needsCommit) pendingCommits.add(result)
                    }

                    // Wrappers are regenerated once after all packs land rather than per pack, so
                    // every new binary is covered before the sentinel check.
                    installManager.generateWrappersForAllElfs()
                    installManager.writeGitCoreWrappers()
                    installManager.ensureGccSubToolWrappers()
                    installManager.writeCompilerDriverWrappers()
                    installManager.writeAllWrappers()

                    // Commit a pack's marker only once its sentinel wrapper exists.
                    for (result in pendingCommits) {
                        if (!RuntimePackDeployer.hasSentinelWrapper(installManager.binDir, result.packName)) {
                            Log.w(
                                "InstallManager",
                                "pack ${result.packName}: sentinel wrapper missing; marker not committed",
                            )
                            // A skipped pack keeps its pending marker and gets no done marker,
                            // while the request still replies with success.
                            continue
                        }
                        val filesDir = appContext.filesDir
                        val markerFile = RuntimePackDeployer.markerFile(filesDir, result.packName)
                        markerFile.parentFile?.mkdirs()
                        // The done marker, holding the bundled sha256, is written before the
                        // pending marker is deleted, so at no point are both files missing for a
                        // committed pack.
                        markerFile.writeText(result.bundledSha256)
                        RuntimePackDeployer.pendingMarkerFile(filesDir, result.packName).delete()
                    }

                    InstallManager.postInstallStatus(continuation)
                } catch (e: Throwable) {
                    if (e is VirtualMachineError || e is ThreadDeath) {
                        DiagnosticsRecorder.recordCrash(e, "install_packs", null)
                        throw e
                    }
                    // packName comes from the name slot and may be null, which the template prints
                    // as the text null.
                    InstallManager.postInstallReply("Failed to install pack $packName: ${e.message}", continuation)
                }
                Unit
            }
            1 -> {
                val diagnosticsManager = context as TaggedHolder
                val method = name as String?
                val eventName = data as String?
                val continuation = callback as MethodResult
                try {
                    // For kind 1 the holder's first value is the Context and its second is the
                    // DiagnosticsManager.
                    val payload = IncidentCapture.captureIncident(
                        context = diagnosticsManager.first as Context,
                        manager = diagnosticsManager.second as DiagnosticsManager,
                        trigger = method,
                        triggerReason = eventName,
                    )
                    // Success and failure are both posted to the main thread under the same label,
                    // so the MethodChannel result is answered there rather than on this thread.
                    RuntimeSupport.postToMain(
                        "bririlor/diagnostics#captureIncident",
                        ResultCallbackTask(continuation, payload, 10),
                    )
                } catch (error: Throwable) {
                    RuntimeSupport.postToMain(
                        "bririlor/diagnostics#captureIncident",
                        ErrorReporter(continuation, error, 2),
                    )
                }
                Unit
            }
            2 -> {
                val entitlementManager = context as TaggedHolder
                val bodyHash = name as String?
                val date = data as String?
                val continuation = callback as MethodResult
                try {
                    // A null hash or date is signed as an empty string instead of being rejected.
                    val result = (entitlementManager.first as DeviceDataSigner).signDeviceData(
                        bodyHash = bodyHash.orEmpty(),
                        date = date.orEmpty(),
                    )
                    // ReplyTask is the app.runtime ResultCallbackTask, a different class from the
                    // app.bridge one used by kind 1.
                    RuntimeSupport.postToMain(
                        "bririlor/entitlement#signDeviceData",
                        ReplyTask(continuation, result, 2),
                    )
                } catch (error: Throwable) {
                    RuntimeSupport.postToMain(
                        "bririlor/entitlement#signDeviceData",
                        ErrorReporter(error, continuation, 5),
                    )
                }
                Unit
            }
            3 -> {
                // For kind 3, name is the app conversation id and context the optional session
                // key.
                val name = name as String?
                val sessionKey = context as TaskTurnKey?
                val coordinator = data as PhoneReturnCoordinator
                @Suppress("UNCHECKED_CAST") val callback = callback as () -> Any?
                val accountId = coordinator.accountId
                val accountToken = coordinator.accountToken
                // Called as a function from conversation id to its owning TaskTurnKey, or null
                // when none is found.
                val resolveOwnerIdentity = PhoneUseCallbacks(9)
                val blockageStartedAtMs = coordinator.lastReturnAt

                // Without a usable conversation id the fallback callback decides.
                var returnedIdentity: Any? = AlertResolution.unscoped
                val rejected = AlertResolution.rejected
                // Trimming makes a whitespace-only id count as absent, which keeps the unscoped
                // fallback.
                val appConversationId = name?.trim()?.takeIf { it.isNotEmpty() }
                if (appConversationId != null) {
                    if (sessionKey != null) {
                        // With a session key the alert is scoped to it only if the ids match and
                        // no other owner is found; e.g. name " c1 " with a key for c1 whose owner
                        // lookup returns another key gives rejected.
                        returnedIdentity = if (sessionKey.appConversationId == appConversationId) {
                            val ownerIdentity = resolveOwnerIdentity(appConversationId) as TaskTurnKey?
                            if (ownerIdentity == null || ownerIdentity == sessionKey) {
                                Alert(PhoneUseAlertIdentity(sessionKey))
                            } else {
                                rejected
                            }
                        } else {
                            rejected
                        }
                    } else {
                        // Without a session key, the identity is built from the coordinator's
                        // active ids and last return time; a null result leaves the unscoped
                        // fallback.
                        val identity = PairingKeyFactory.createIdentity(
                            appConversationId = appConversationId,
                            accountId = accountId,
                            accountToken = accountToken,
                            questionId = null,
                            questionText = null,
                            resolveOwnerIdentity = resolveOwnerIdentity,
                            blockageStartedAtMs = blockageStartedAtMs,
                        )
                        if (identity != null) {
                            returnedIdentity = Alert(identity)
                        }
                    }
                }

                // A rejected identity returns false without calling the fallback or posting
                // anything.
                if (returnedIdentity == rejected) {
                    false
                } else {
                    val capturedIdentity = (returnedIdentity as? Alert)?.identity
                    val returnState = coordinator.returnState
                    if (capturedIdentity == null) {
                        // Also reached when a session-less identity could not be built, not only
                        // when the id is missing; the callback's value must be a Boolean.
                        callback() as Boolean
                    } else {
                        // Both question slots are read under returnState.lock so they come from
                        // one consistent state; only questions tied to the captured identity
                        // contribute ids, primary first.
                        val questionIds = synchronized(returnState.lock) {
                            val primary = (returnState.primaryQuestion as PendingQuestion?)
                                ?.takeIf { it.identity == capturedIdentity }
                            val secondary = (returnState.secondaryQuestion as PendingQuestion?)
                                ?.takeIf { it.identity == capturedIdentity }
                            listOfNotNull(primary?.requestId, secondary?.requestId)
                        }
                        // Prefer a question id whose tag is registered; otherwise use "return".
                        val postedRequestId = questionIds.firstOrNull { requestId ->
                            (returnState.notifications as NotificationRegistry)
                                .isTagRegistered(capturedIdentity.alert, requestId)
                        }
                        val auditReason = postedRequestId ?: "return"
                        val registry = returnState.notifications as NotificationRegistry
                        // Counts as handled for any PostResult other than NOT_POSTED.
                        registry.store.post(
                            capturedIdentity.alert,
                            auditReason,
                            true,
                            null,
                        ) != PostResult.NOT_POSTED
                    }
                }
            }
            4 -> {
                val ipcHost = context as PhoneIpcController
                val foreground = data as ForegroundSignal
                val gate = callback as PhoneUseAgentGateState
                val session = name as Session
                // Kind 4 is true only when the request's window has not failed now, there is no block
                // reason, the session's task is current, the flag is unset and no claim is active.
                // Any exception gives false.
                runCatching {
                    // The checks short-circuit left to right, so later calls and the AtomicBoolean
                    // cast run only when earlier checks pass.
                    foreground.windowAt(ipcHost.clockMillis()) == null &&
                        PhoneIpcHost.blockReasonOf(ipcHost.stateProvider(), gate.generation) == null &&
                        ipcHost.sessionState.isTaskCurrent(session) &&
                        !(ipcHost.sessionState.appDataDir as AtomicBoolean).get() &&
                        !ipcHost.sessionState.hasActiveClaim()
                }.getOrDefault(false)
            }
            5 -> {
                val boundaryEmitted = context as Ref.BooleanRef
                val commandId = data as Long?
                val ipcHost = callback as PhoneIpcController
                val ipcToken = name as Session
                // The flag is set even when commandId is null, in which case nothing is attached.
                boundaryEmitted.element = true
                commandId?.let {
                    // Attaches the command id to the session from the name slot, marked
                    // SENT_UNCONFIRMED.
                    ipcHost.sessionState.attachArtifact(ipcToken, it, Callback.SENT_UNCONFIRMED)
                }
                Unit
            }
            6 -> {
                // Returns the start task's own error if it has one; otherwise null while the claim
                // is finishing, or CANCELLED after setting claimFinishing.
                val claimedTask = context as CodexStartTask
                val ipcContext = data as IpcContext
                val admissionToken = callback as ClaimToken
                val claimFinishing = name as AtomicBoolean
                (claimedTask.invoke() as ErrorCode?)
                    ?: if ((ipcContext.storage as PhoneSessionState).isClaimFinishing(admissionToken)) {
                        null
                    } else {
                        // claimFinishing is set only on this path, never when the task itself
                        // returned an error.
                        claimFinishing.set(true)
                        ErrorCode.CANCELLED
                    }
            }
            else -> {
                // Slots: context is the result flag, data the overlay, callback the gesture and
                // name a latch counted down at the end.
                val reservationCheckReady = context as AtomicBoolean
                val overlay = data as PhoneOverlayController
                val pendingEvent = callback as InputEvent
                val reservationCheckDone = name as CountDownLatch
                val window = overlay.window
                val windowManager = window.windowManager
                val capsuleState = window.capsuleState
                var capsuleSuppressed = false
                // Taps give one point and swipes their start and end; any other event gives none,
                // so nothing is hidden and the flag is set to false.
                val coordinates = if (pendingEvent is TapInput) {
                    listOf(ScreenPoint(pendingEvent.xCoord, pendingEvent.yCoord))
                } else if (pendingEvent is SwipeInput) {
                    listOf(
                        ScreenPoint(pendingEvent.fromX, pendingEvent.fromY),
                        ScreenPoint(pendingEvent.toX, pendingEvent.toY),
                    )
                } else {
                    emptyList()
                }
                if (coordinates.isNotEmpty()) {
                    // Hide the cursor for the gesture, and the capsule when the gesture may touch it.
                    capsuleState.suppressed = true

                    // The cursor view is kept in pendingCursorView rather than dropped, and its
                    // queued hide task is removed so it does not run against the detached view.
                    val pendingCursor = window.cursorView
                    if (pendingCursor != null) {
                        window.sessionStartStore.pendingStart = null
                        window.mainHandler.removeCallbacks(window.pendingHideTask)
                        // Removal failures are swallowed, so the slots are updated even when the
                        // view was not attached.
                        runCatching { windowManager.removeViewImmediate(pendingCursor) }
                        window.cursorView = null
                        window.pendingCursorView = pendingCursor
                        Log.i("keva-phone-overlay", "PU5B_OVERLAY_CURSOR_HIDDEN_FOR_GESTURE")
                    }

                    val capsule = window.capsuleView
                    if (capsule != null) {
                        // getLocationOnScreen puts the capsule in the same screen coordinates as
                        // the gesture points.
                        val capsuleLocation = IntArray(2)
                        capsule.getLocationOnScreen(capsuleLocation)
                        // Points up to 8dp outside the capsule still count as touching it.
                        val edgeTolerancePx = window.dpToPx(8f)
                        val restBounds = CapsuleRect(
                            capsuleLocation[0].toFloat(),
                            capsuleLocation[1].toFloat(),
                            (capsuleLocation[0] + capsule.width).toFloat(),
                            (capsuleLocation[1] + capsule.height).toFloat(),
                        )
                        val widthAnimation = capsule.widthAnimator
                        // During the width animation the visual width is current width minus the
                        // clip's target width plus the text width; e.g. width 200, clip target 40
                        // and text 120 give 280. A negative text width or clip width falls back to
                        // the current width.
                        val visualWidth = if (widthAnimation != null && widthAnimation.isRunning) {
                            val textWidth = capsule.textWidth
                            if (textWidth >= 0) {
                                val clipParams = capsule.textClip.layoutParams
                                val targetClipWidth = (clipParams as? LinearLayout.LayoutParams)?.width ?: -1
                                if (targetClipWidth >= 0) {
                                    capsule.width - targetClipWidth + textWidth
                                } else {
                                    capsule.width
                                }
                            } else {
                                capsule.width
                            }
                        } else {
                            capsule.width
                        }
                        val laidOut = capsule.isLaidOut()
                        val animating = capsule.widthAnimator?.isRunning == true
                        val widthPixels = window.context.resources.displayMetrics.widthPixels

                        // A capsule that is not laid out yet is hidden wherever the gesture lands.
                        val intersectsCapsule = if (laidOut) {
                            val transitionBounds = if (animating) {
                                // Widen the bounds by the pending width growth, clamped to the screen.
                                val envelope = maxOf(0, visualWidth - (restBounds.right - restBounds.left).toInt()).toFloat()
                                var expandedLeft = restBounds.left - envelope
                                var expandedRight = envelope + restBounds.right
                                // Clamping applies only when the display width is positive.
                                if (widthPixels > 0 && expandedLeft < 0f) {
                                    expandedLeft = 0f
                                }
                                if (widthPixels > 0 && expandedRight > widthPixels.toFloat()) {
                                    expandedRight = widthPixels.toFloat()
                                }
                                // min and max keep the transition box at least as wide as the
                                // resting box on each side.
                                CapsuleRect(
                                    min(restBounds.left, expandedLeft),
                                    restBounds.top,
                                    max(restBounds.right, expandedRight),
                                    restBounds.bottom,
                                )
                            } else {
                                restBounds
                            }

                            // One point inside the tolerance-widened box is enough to hide the
                            // capsule.
                            coordinates.any { coordinate ->
                                coordinate.screenX >= transitionBounds.left - edgeTolerancePx &&
                                    coordinate.screenX <= transitionBounds.right + edgeTolerancePx &&
                                    coordinate.screenY >= transitionBounds.top - edgeTolerancePx &&
                                    coordinate.screenY <= transitionBounds.bottom + edgeTolerancePx
                            }
                        } else {
                            true
                        }
                        if (intersectsCapsule) {
                            // The removed capsule is stashed in capsuleState and capsuleView
                            // cleared, and capsuleSuppressed records the hide for the result flag.
                            runCatching { windowManager.removeViewImmediate(capsule) }
                            capsuleState.stashedCapsule = capsule
                            window.capsuleView = null
                            capsuleSuppressed = true
                            Log.i("keva-phone-overlay", "PU5B_OVERLAY_CAPSULE_HIDDEN_FOR_GESTURE")
                        }
                    }
                }
                // The flag is written before countDown, so a thread returning from await on this
                // latch sees its value, as CountDownLatch orders the two.
                reservationCheckReady.set(capsuleSuppressed)
                reservationCheckDone.countDown()
                Unit
            }
        }
    }
}

// The pack deployer and install manager under the names the pack install above uses.
private fun RuntimePackDeployer.walkAndMarkDone(rootfs: File, markerFile: File): Int =
    walkAndMarkDone(scanDir = rootfs, marker = markerFile)
/**
 * The casts check only that each object is a zero-argument function; return types are unchecked
 * and surface only when the result is used.
 */
@Suppress("UNCHECKED_CAST")
private fun RuntimePackDeployer.installPack(
    rootfs: File,
    filesDir: File,
    packName: String,
    bundledSha256: String,
    runtimeVersion: String?,
    assets: Any,
    state: Any,
): DeployResult = installPack(
    installDir = rootfs,
    stateDir = filesDir,
    key = packName,
    digest = bundledSha256,
    currentVersion = runtimeVersion,
    openPackStream = assets as () -> InputStream,
    extractPack = state as () -> Unit,
)
private val InstallManager.binDir: File get() = getBinDir()
private val DeployResult.packName: String get() = pack
/**
 * The sentinel check is allBinariesPresent for the pack in binDir.
 */
private fun RuntimePackDeployer.hasSentinelWrapper(binDir: File, packName: String) = allBinariesPresent(binDir, packName)
/**
 * doneMarker receives the committed sha256; inProgressMarker is the pending file deleted on
 * commit.
 */
private fun RuntimePackDeployer.markerFile(stateDir: File, packName: String) = doneMarker(stateDir, packName)
private fun RuntimePackDeployer.pendingMarkerFile(stateDir: File, packName: String) = inProgressMarker(stateDir, packName)
private typealias ReplyTask = app.runtime.ResultCallbackTask

// The return coordinator, window, session registry and overlay slots under the names kinds 3 to 6 use.
private val PhoneReturnCoordinator.accountId get() = activeTaskId
/**
 * accountId and accountToken read the coordinator's active task and turn ids.
 */
private val PhoneReturnCoordinator.accountToken get() = activeTurnId
/**
 * Kind 4 passes only when this failure lookup returns null for the current time.
 */
private fun app.window.WindowProvider.windowAt(nowMillis: Long) = failureFor(nowMillis)
private fun StorageCleaner.attachArtifact(task: Session, generation: Long, onEvent: Callback?) =
    attachSweptResource(task, generation, onEvent)
/**
 * suppressed and stashedCapsule are ViewSlot.blocked and ViewSlot.value on the same capsule state.
 */
private var app.notice.ViewSlot.suppressed: Boolean
    get() = blocked
    set(value) { blocked = value }
private var app.notice.ViewSlot.stashedCapsule: Any?
    get() = value
    set(v) { value = v }
/**
 * Clearing pendingStart in the overlay branch writes null to lastStartedAt.
 */
private var app.notice.StartSlot.pendingStart: Any?
    get() = lastStartedAt
    set(value) { lastStartedAt = value }
private typealias ForegroundSignal = WindowProvider
private typealias ClaimToken = SessionClaim
private typealias PhoneSessionState = StorageCleaner
/**
 * Kind 6 reads the claim state from the context's cleaner through this and the PhoneSessionState
 * alias.
 */
private val app.galretec.dispatch.IpcContext.storage get() = cleaner
private val PhoneReturnCoordinator.ReturnState.notifications get() = registry
/**
 * isTagRegistered is supportsRequest on the alert key and request id.
 */
private fun NotificationRegistry.isTagRegistered(alert: app.task.TaskTurnKey, requestId: String) = supportsRequest(alert, requestId)
