/*
 * A single callback class whose kind, fixed at construction, picks which repository operation an
 * invocation performs on its one argument. The snapshot kinds derive pairing status, apply state,
 * or drive setup reminders and notifications. The other kinds write preferences or settings,
 * schedule retries and timers, record endpoints, or forward tasks and timer ticks. Branches with
 * no natural result return Unit, so every kind fits the Any? signature.
 */
package app.phoneuse

import android.content.pm.PackageManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.bririlor.bririlor.phoneuse.adb.AdbEndpoint
import java.util.concurrent.TimeUnit

internal class PhoneUseCallbacks2(private val owner: PhoneUseRepository, private val kind: Int) :
    Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? =
        when (kind) {
            0 -> {
                val p1 = p1 as PhoneUseSnapshot
                val preferences = owner.preferences
                p1.copyWith(
                    identityStatus =
                        when {
                            // Revocation wins over pairing. A stored pairing with no paired device
                            // also reads as REVOKED: isPaired true with hasPairedDevice false
                            // gives REVOKED, not NOT_PAIRED.
                            preferences.isIdentityRevoked() -> PairingState2.REVOKED
                            preferences.isPaired() && owner.hasPairedDevice() ->
                                PairingState2.PAIRED
                            preferences.isPaired() -> PairingState2.REVOKED

                            else -> PairingState2.NOT_PAIRED
                        },
                )
            }
            // The clock is read when the callback is invoked, so each applied snapshot gets the
            // time of its own call.
            1 -> owner.applyState(p1 as PhoneUseSnapshot, owner.clock.now())
            2 -> {
                p1 as Boolean
                // Edits are serialized on the preferences object; apply() updates memory at once
                // and writes to disk in the background.
                synchronized(owner.preferences) {
                    owner.preferences.prefs
                        .edit()
                        .putBoolean("local_return_unconfirmed", p1)
                        .apply()
                }
                Unit
            }
            3 -> {
                owner.setEnabled(p1 as Boolean, null)
                Unit
            }
            // Passes the repository's current retry count along with the given delay.
            4 -> owner.scheduleRetry(p1 as Long, owner.retryCount)
            5 -> {
                owner.status = p1 as FailureReason
                Unit
            }
            6 -> {
                owner.session.recordEndpoint(p1 as AdbEndpoint)
                Unit
            }
            7 -> {
                val p1 = p1 as PhoneUseSnapshot
                val phoneUseSetupController = owner.setupController
                val phase = p1.setup?.phase
                val coordinator = phoneUseSetupController.coordinator
                // Reminder state is read and changed only under the coordinator lock, so step,
                // generation and the cancel hook stay consistent with each other.
                synchronized(coordinator.lock) {
                    var step: SetupStep?
                    if (phase != null) {
                        // Only these phases wait on a system setting that is worth reminding about.
                        step =
                            when (phase.ordinal) {
                                0, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14 -> null
                                1 -> SetupStep.NOTIFICATIONS
                                2 -> SetupStep.BACKGROUND
                                3 -> SetupStep.DEVELOPER_OPTIONS
                                5 -> SetupStep.WIRELESS_DEBUGGING
                                else -> throw NoWhenBranchMatchedException()
                            }
                        // A mapped step is dropped when the coordinator cannot prompt, which
                        // cancels any running reminder below.
                        if (step == null || !coordinator.canPrompt()) {
                            step = null
                        }
                    } else {
                        step = null
                    }
                    // An unchanged step leaves the running reminder alone. A change cancels the
                    // old reminder and bumps the generation; for example, generation 4 becomes 5,
                    // and only the new schedule carries 5.
                    if (step != coordinator.activeStep) {
                        coordinator.cancelReminder?.invoke()
                        coordinator.cancelReminder = null
                        val generation = ++coordinator.generation
                        coordinator.activeStep = step
                        if (step != null) {
                            // Reminders fire every 1500 ms, the first after 1500 ms, until
                            // cancelled.
                            val future =
                                coordinator.scheduler.executor.scheduleWithFixedDelay(
                                    { coordinator.remind(generation) },
                                    1500L,
                                    1500L,
                                    TimeUnit.MILLISECONDS,
                                )
                            // cancel(false) lets a reminder that is already running finish instead
                            // of interrupting it.
                            coordinator.cancelReminder = { future.cancel(false) }
                        }
                    }
                }
                owner.publishState()
                val setup = p1.setup
                if (setup == null) {
                    // Only a snapshot matching the controller's current generation acts; stale
                    // ones skip all notification work. Clearing the key lets the next setup
                    // notification show even when it equals the last one.
                    if (p1.generation == phoneUseSetupController.currentSnapshot().generation) {
                        phoneUseSetupController.lastSetupKey = null
                        phoneUseSetupController.refresh()
                    }
                } else if (p1.generation == phoneUseSetupController.currentSnapshot().generation) {
                    // When the feature is disabled or stopped by the user, only a refresh happens.
                    if (phoneUseSetupController.preferences.enabled &&
                        !phoneUseSetupController.preferences.userStopped
                    ) {
                        // Identical phase, action, progress, error and attempt token give an equal
                        // key, so the same setup notification is not shown twice.
                        val setupKey =
                            listOf(setup.phase, setup.primaryAction, setup.busy, setup.reason, setup.actionToken)

                        if (setupKey != phoneUseSetupController.lastSetupKey) {
                            val startedAt =
                                synchronized(phoneUseSetupController.sessionMonitor) {

                                    phoneUseSetupController.startedAt()
                                }
                            val shown =
                                phoneUseSetupController.notifier.show(
                                    setup, p1.generation, startedAt, false)
                            // The key is kept only when the notification showed, so a failed show
                            // is retried on the next identical snapshot.
                            phoneUseSetupController.lastSetupKey = if (!shown) null else setupKey
                            phoneUseSetupController.refresh()
                            if (shown) {
                                val setupPhase = setup.phase
                                if (setupPhase == ControllerStep.COMPLETE) {
                                    val sessionId = p1.generation
                                    // Finishing waits 3 seconds and uses the generation captured
                                    // from this snapshot.
                                    phoneUseSetupController.handler.postDelayed(
                                        { phoneUseSetupController.finishSetup(sessionId) },
                                        3000L,
                                    )
                                } else {
                                    val sessionId = p1.generation
                                    phoneUseSetupController.refresh()
                                    // Only phases with a help text get a delayed help prompt.
                                    val helpText =
                                        when (setupPhase.ordinal) {
                                            6 -> 2131558537
                                            7 -> 2131558535
                                            8 -> 2131558536
                                            else -> null
                                        }
                                    if (helpText != null) {
                                        // The help prompt is scheduled 15 seconds out under the
                                        // phone_use#setup_help key, with this snapshot's
                                        // generation and phase.
                                        phoneUseSetupController.pendingHelp =
                                            phoneUseSetupController.timeouts.schedule(
                                                "phone_use#setup_help", 15000L) {
                                                phoneUseSetupController.showSetupHelp(
                                                    sessionId, setupPhase)
                                            } as Runnable
                                    }
                                }
                            }
                        }
                    } else {
                        phoneUseSetupController.refresh()
                    }
                }
                Unit
            }
            8 -> {
                val p1 = p1 as String
                // A blank name never matches, even if the current service name is blank.
                p1.isNotBlank() && owner.currentService() == p1

            }
            9 -> {
                val runnable = p1 as Runnable
                // The runnable is wrapped and handed to postTask instead of running inline here.
                owner.postTask { runnable.run() }
                Unit
            }
            10 -> {
                owner.dispatch(p1)
                Unit
            }
            11 -> {
                // Maps true and false to 1 and 0 for the adb_wifi_enabled global setting.
                val enabled = if (p1 as Boolean) 1 else 0
                val appContext = owner.appContext
                // The branch returns putInt's success Boolean only when WRITE_SECURE_SETTINGS is
                // granted; a missing permission or a thrown exception yields false.
                if (ContextCompat.checkSelfPermission(
                        appContext, "android.permission.WRITE_SECURE_SETTINGS") ==
                    PackageManager.PERMISSION_GRANTED
                ) {
                    try {
                        Settings.Global.putInt(
                            appContext.contentResolver,
                            "adb_wifi_enabled",
                            enabled,
                        )
                    } catch (e: Exception) {
                        false
                    }
                } else {
                    false
                }
            }
            else -> owner.onTimer(p1 as Long)
        }
}
