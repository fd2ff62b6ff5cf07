/*
 * Runs the Phone Use setup flow. It opens the system settings screen that matches a named setup
 * action, posts and clears setup notifications, and decides when to cancel the wireless debugging
 * step. Its view of setup comes from snapshotProvider as a PhoneUseSnapshot carrying a generation
 * and an optional setup phase. Work keyed to a generation does nothing once the snapshot has moved
 * to another generation or phase. Delayed runnables are posted on mainHandler and kept in volatile
 * fields so they can be removed before being dropped. Session-owned reads, and reports to
 * setupObserverCore, happen under sessionMonitor.
 */
package app.phoneuse

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.provider.Settings
import app.diagnostics.AutoStartKind
import app.diagnostics2.DeviceDiagnostics
import app.diagnostics.PopupIntentFactory
import app.phoneuse3.PhoneUseNotificationController
import app.runtime.DispatchLambda
import app.runtime.LambdaAdapter
import app.scheduling.ExecutorScheduler
import com.bririlor.bririlor.R
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.ScheduledExecutorService

/**
 * The CursorView providers are invoked and cast at use. snapshotProvider must yield a
 * PhoneUseSnapshot, activityProvider an Activity or null, isSetupDone a Boolean, and
 * setupTimestampProvider a Number.
 */
internal class PhoneUseSetupController(
    private val appContext: Context,
    internal val environment: ConnectionMonitor,
    val preferences: PhoneUsePreferences,
    private val notifications: PhoneUseNotificationController,
    private val mainHandler: Handler,
    timer: ScheduledExecutorService,
    val sessionMonitor: Any,
    @JvmField val snapshotProvider: CursorView,
    private val activityProvider: CursorView,
    val onWaitCheck: DispatchLambda,
    private val onSetupCancel: (Boolean, Long) -> Any?,
    private val onSetupStart: CursorView,
    private val setupObserverCore: (Any?) -> Any?,
    private val setupTimestampProvider: CursorView,
    private val isSetupDone: CursorView,
    private val onReset: CursorView,
    private val onPopupOpened: () -> Any?,
) {
    /**
     * Set to null by reset, resetNotifications and showSetupNotification, alongside the
     * notification clearing.
     */
    @JvmField
    @Volatile
    var pendingSteps: List<*>? = null

    /**
     * Must be removed from mainHandler before being set to null, otherwise it still runs later.
     * cancelPendingCallback does both steps.
     */
    @Volatile
    var pendingCallback: Runnable? = null

    @Volatile
    var pendingLabel: String? = null

    /**
     * Built from the same context and monitor as this controller and used only by the reconciler
     * below.
     */
    private val setupObserver = SetupObserver(
        appContext,
        environment
    )

    // References to isSetupObservationLive() and onSetupReconciled(Boolean).
    private val setupReconciler = SetupReconciler(
        setupObserver,
        ExecutorScheduler(timer),
        DispatchLambda(
            0, this, PhoneUseSetupController::class.java,
            "isSetupObservationLive", "isSetupObservationLive()Z", 0, 3
        ),
        LambdaAdapter(
            1, this, PhoneUseSetupController::class.java,
            "onSetupReconciled", "onSetupReconciled(Z)V", 0, 4
        )
    )

    /**
     * setupFlow.end() is called only from finishSetup.
     */
    internal val setupFlow = SetupSession()

    /** Network callbacks seen by the reconcile (LambdaAdapter kind 4): the shape logged last and the quiet ones since. */
    internal val callbackThrottle = CallbackThrottle()

    internal class CallbackThrottle {
        var lastConnected = false
        var lastIdentityKnown = false
        var lastLoggedAt = 0L
        var hasLogged = false
        var suppressedCount = 0
    }

    /** The reminder of the setting the current step waits on. */
    internal val coordinator: SetupReconciler get() = setupReconciler

    /** Posts the setup notification of a step. */
    val notifier: PhoneUseNotificationController get() = notifications

    /**
     * The same main handler that Timeouts and the pending runnables post to.
     */
    internal val handler: Handler get() = mainHandler

    /** The setup notification shown last, as (phase, action, busy, reason, token); null when none. */
    @Volatile
    var lastSetupKey: List<Any?>? = null

    /** The delayed help prompt of the current step, if one is scheduled. */
    @Volatile
    var pendingHelp: Runnable? = null

    /** Delayed setup work on the main thread; a failure is recorded under the work's tag. */
    internal val timeouts = Timeouts()

    internal inner class Timeouts {
        // The runnable is returned so the caller can keep it and later pass it to
        // mainHandler.removeCallbacks.
        fun schedule(tag: String, delayMs: Long, task: () -> Unit): Runnable {
            val runnable = Runnable {
                try {
                    task()
                } catch (e: Throwable) {
                    // Errors that RuntimeSupport classifies as fatal are rethrown. Any other
                    // failure is only recorded, so one broken task does not escape into the main
                    // looper.
                    if (app.runtime.RuntimeSupport.isFatalError(e)) throw e
                    app.diagnostics.DiagnosticsRecorder.recordCaught(tag, e)
                }
            }
            mainHandler.postDelayed(runnable, delayMs)
            return runnable
        }
    }

    /**
     * Throws ClassCastException if the provider returns anything other than a PhoneUseSnapshot.
     */
    fun currentSnapshot(): PhoneUseSnapshot = snapshotProvider.invoke() as PhoneUseSnapshot

    /** Reads the setup inputs again. */
    fun refresh() {
        onWaitCheck.invoke()
    }

    /** When the running setup flow began; -1 when none runs. Read under [sessionMonitor]. */
    fun startedAt(): Long {
        setupFlow.begin()
        return setupFlow.startedAtMs
    }

    /** A completed setup of [generation] ends: its notifications go and the flow stops. */
    fun finishSetup(generation: Long) {
        val current = currentSnapshot()
        // A stale call is ignored. For example, finishSetup(7) while the snapshot is at generation
        // 8, or while the phase is not COMPLETE, returns without touching any notification.
        if (current.generation != generation || current.setup?.phase != ControllerStep.COMPLETE) return
        resetNotifications()
        // The help runnable is removed from the handler before its reference is dropped, so it
        // cannot fire after setup ends.
        pendingHelp?.let(mainHandler::removeCallbacks)
        pendingHelp = null
        lastSetupKey = null
        setupFlow.end()
        preferences.copyWithState(nextSetupInProgress = false)
    }

    /** Shows the help for [phase] when [generation] still waits on it. */
    fun showSetupHelp(generation: Long, phase: ControllerStep) {
        // The field is cleared even when the guard below returns early.
        pendingHelp = null
        val current = currentSnapshot()
        if (current.generation != generation || current.setup?.phase != phase) return
        notifications.showSetupHelp(generation, phase)
    }


    /**
     * Wider than resetNotifications: it also dismisses the remaining notifications, cancels a
     * second posted notification id, and calls onReset.
     */
    fun reset() {
        pendingSteps = null
        cancelPendingCallback()
        notifications.dismissCurrent()
        notifications.dismissRemaining()
        // A failed cancel is ignored so onReset still runs.
        runCatching {
            notifications.manager.cancel(null, 1263882243)
        }
        onReset.invoke()
    }

    fun resetNotifications() {
        pendingSteps = null
        cancelPendingCallback()
        notifications.dismissCurrent()
    }

    private fun cancelPendingCallback() {
        pendingCallback?.let(mainHandler::removeCallbacks)
        pendingCallback = null
    }

    // Cancels the wireless debugging setup step once all preconditions for it hold.
    fun reconcileSetup() {
        val current = snapshotProvider.invoke() as PhoneUseSnapshot
        val setup = current.setup ?: return
        val kind = setup.phase
        // Only the two wireless debugging phases are considered. Every other phase returns
        // immediately.
        val needsWifiAttempt = kind == ControllerStep.ENABLE_WIRELESS_DEBUGGING ||
                kind == ControllerStep.WAIT_PAIRING_WINDOW
        if (!needsWifiAttempt) {
            return
        }
        // Any one of these four preference states stops the reconcile.
        if (!preferences.isDisableWirelessDebuggingOnStop() || !preferences.enabled ||
            !preferences.privacyNoticeAccepted || preferences.userStopped
        ) {
            return
        }
        if (preferences.isPaired()) {
            return
        }
        if (isSetupDone.invoke() as Boolean) {
            return
        }
        // Returns when the provider's value equals the current generation, for example both 12.
        if ((setupTimestampProvider.invoke() as Number).toLong() == current.generation) {
            return
        }
        // The status belongs to the session, so it is read under the same monitor as other session
        // state.
        val status = synchronized(sessionMonitor) {
            onSetupStart.owner.status
        }
        if (status == FailureReason.SERVICE_NOT_FOUND) {
            return
        }
        DeviceDiagnostics.log(
            "CTL_SETUP_COORDINATE",
            current.generation,
            "phase" to kind.keyName()
        )
        // Passes false and the snapshot's generation. Reached only after every guard above has
        // passed.
        onSetupCancel.invoke(false, current.generation)

    }

    // ----- Settings launch. -----
    fun openSettingsFor(action: String): Boolean {
        // With no activity, the method returns false without logging or reporting anything.
        val activity = synchronized(sessionMonitor) { activityProvider.invoke() as Activity? } ?: return false
        val intent = when (action) {
            "wireless_debugging", "developer_options" ->
                Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS).apply {
                    putExtra(
                        ":settings:fragment_args_key",
                        "toggle_adb_wireless"
                    )
                }
            "background" ->
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                    .setData(Uri.parse("package:${appContext.packageName}"))
            "notifications" -> Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, appContext.packageName)

            // The MIUI permission editor is used when it resolves.
            "background_popup" -> {
                val packageName = appContext.packageName
                (if (appContext.packageManager
                        .resolveActivity(Intent("miui.intent.action.APP_PERM_EDITOR"), 0) != null
                ) {
                    PopupIntentFactory(packageName, 1)
                } else {
                    PopupIntentFactory(packageName, 0)
                }).create()
            }
            "wifi" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent(Settings.Panel.ACTION_WIFI)
            } else {
                Intent(Settings.ACTION_WIFI_SETTINGS)
            }
            "wifi_identity" -> {
                // Without fine location, request it instead of opening Settings.
                if (ContextCompat.checkSelfPermission(
                        appContext,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // Returns true even though no screen opens, so openSettingsOrFallback reports
                    // "run", and onPopupOpened is not involved.
                    ActivityCompat.requestPermissions(
                        activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                        LOCATION_PERMISSION_REQUEST_CODE
                    )
                    return true
                }
                Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            }
            "background_autostart" -> {
                // Picks the first destination that resolves: the MIUI autostart activity, then the
                // Samsung list activity, then the app's details page, which needs no resolve
                // check.
                val autostartKind = if (appContext.packageManager.resolveActivity(
                        Intent().setComponent(
                            ComponentName(
                                "com.miui.securitycenter",
                                "com.miui.permcenter.autostart.AutoStartManagementActivity"
                            )
                        ), 0
                    ) != null
                ) {
                    AutoStartKind.VENDOR_AUTOSTART
                } else if (appContext.packageManager.resolveActivity(
                        Intent("com.samsung.android.sm.ACTION_OPEN_CHECKABLE_LISTACTIVITY")
                            .setPackage("com.samsung.android.lool"), 0
                    ) != null
                ) {
                    AutoStartKind.SAMSUNG_NEVER_SLEEPING
                } else {
                    AutoStartKind.APP_DETAILS
                }
                // Each kind rebuilds the same intent that was probed above; the Samsung one adds
                // an extra.
                when (autostartKind) {
                    AutoStartKind.VENDOR_AUTOSTART ->
                        Intent().setComponent(
                            ComponentName(
                                "com.miui.securitycenter",
                                "com.miui.permcenter.autostart.AutoStartManagementActivity"
                            )
                        )
                    AutoStartKind.SAMSUNG_NEVER_SLEEPING ->
                        Intent("com.samsung.android.sm.ACTION_OPEN_CHECKABLE_LISTACTIVITY")
                            .setPackage("com.samsung.android.lool")
                            .putExtra("activity_type", 2)
                    AutoStartKind.APP_DETAILS ->
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                            .setData(Uri.parse("package:" + appContext.packageName))
                }
            }
            else -> return false
        }
        // On failure, the method logs the action, reports SETTINGS_LAUNCH_FAILED, and tries the
        // general settings screen. It still returns false even if that second launch succeeds.
        val opened = runCatching { activity.startActivity(intent) }
        opened.onFailure {
            DeviceDiagnostics.log(
                "CTL_OPEN_SETTINGS_FAILED",
                (snapshotProvider.invoke() as PhoneUseSnapshot).generation,
                "action" to intent.action
            )
            synchronized(sessionMonitor) {
                setupObserverCore.invoke(FailureReason.SETTINGS_LAUNCH_FAILED)
            }
            runCatching { activity.startActivity(Intent(Settings.ACTION_SETTINGS)) }
        }
        val launched = opened.isSuccess
        if (launched) {
            // onPopupOpened runs only after the popup permission screen actually launched.
            if (action == "background_popup") onPopupOpened.invoke()
        }
        return launched
    }

    /**
     * A false from openSettingsFor covers three cases: no activity, an unknown action, or a failed
     * launch. Each is reported as SETTINGS_LAUNCH_FAILED, followed by a fresh wait check, and the
     * method returns "settings_failed".
     */
    fun openSettingsOrFallback(action: String): String {
        return if (openSettingsFor(action)) "run" else {
            synchronized(sessionMonitor) {
                setupObserverCore.invoke(FailureReason.SETTINGS_LAUNCH_FAILED)
            }
            onWaitCheck.invoke()
            "settings_failed"
        }
    }

    fun hasActiveSetup(): Boolean =
        (snapshotProvider.invoke() as PhoneUseSnapshot).setup != null

    /**
     * With a setup already active, nothing is posted: the inputs are re-read and the method
     * returns true.
     */
    fun showSetupNotification(generation: Long): Boolean {
        if (hasActiveSetup()) {
            onWaitCheck.invoke()
            return true
        }
        pendingSteps = null
        val context = notifications.context
        // Returns false when notifications cannot be posted, before building anything.
        if (!notifications.canPostNotifications()) return false
        // Any failure while building or posting the notification yields false instead of throwing.
        return runCatching {
            val pendingSettings = notifications.createSettingsIntent(generation)

            val notification = NotificationCompat.Builder(
                context,
                "phone_use_setup"
            )
                .apply {
                    // Uses the application's own icon as the small icon.
                    setSmallIcon(context.applicationInfo.icon)
                    setContentTitle(
                        notifications.localizedContext()
                            .getString(R.string.notification_wireless_debugging_waiting_title)
                    )
                    setContentText(
                        notifications.localizedContext()
                            .getString(R.string.notification_setup_waiting_text)
                    )
                    setContentIntent(pendingSettings)
                    setPriority(Notification.PRIORITY_HIGH)
                    setCategory(Notification.CATEGORY_STATUS)
                    // Auto-cancel removes the notice when tapped. The action button opens the same
                    // settings intent as a tap.
                    setAutoCancel(true)
                    addAction(
                        0,
                        notifications.localizedContext()
                            .getString(R.string.notification_wireless_debugging_canceloed_action),
                        pendingSettings
                    )
                }.build()
            notifications.manager.notify(1263882242, notification)
            true
        }.getOrDefault(false)
    }

    companion object {
        /**
         * The request code passed with the fine location permission request in the "wifi_identity"
         * action.
         */
        private const val LOCATION_PERMISSION_REQUEST_CODE = 7342
    }
}
