/*
 * Runs one of three callback bodies, chosen by the kind passed at construction. Arguments arrive
 * untyped and are cast inside each branch, so a wrong type throws before any try block. Kind 0
 * only checks that all three are Long and returns Unit. Kind 1 hands a ReturnReason, an address
 * and a validity check to the phone helper channel's return coordinator and yields its result or
 * NotificationDecision.FAILED. Any other kind posts a handoff notice through the same channel and
 * returns whether it was handled.
 */
package app.transcode

import app.diagnostics.DiagnosticsRecorder
import app.notice.PhoneOverlayController
import app.notice.StateUpdateTask
import app.phoneuse.NotificationDecision
import app.phoneuse.ReturnReason
import app.phoneuse.StateQueryCallback
import app.phoneuse2.PhoneIpcHost
import app.runtime.RuntimeSupport
import app.util.LogUtils

// Shared three-argument callback; kind selects which body runs.
internal class IpcHandler(private val kind: Int) : Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        return when (kind) {
            0 -> {
                // No-op callback taking three Long values
                p1 as Long
                p2 as Long
                p3 as Long
                Unit
            }

            1 -> {
                val reason = p1 as ReturnReason
                val address = p2 as String?
                val stillValid = p3 as () -> Boolean
                // Without a helper channel, the phase is never applied and FAILED is returned.
                val overlay = PhoneIpcHost.helperChannel ?: return NotificationDecision.FAILED
                try {
                    val manager = overlay.owner.returnCoordinator
                    // Only for AWAITING_USER is a StateUpdateTask, built with the coordinator's
                    // current generation, passed to runIfVisible first; when no overlay controller
                    // is current this step is skipped and the start still runs.
                    if (reason == ReturnReason.AWAITING_USER) {
                        val provider = manager.currentState()
                        val notifier = PhoneOverlayController.current
                        if (notifier != null) {
                            val actor = StateQueryCallback(manager, provider.generation, 1)
                            notifier.runIfVisible(StateUpdateTask(actor, notifier, 3))
                        }
                    }
                    val timer = manager.findSession(address)
                    // On success the branch yields whatever startSafely returns.
                    manager.foregroundStarter.startSafely(reason, address, stillValid, timer)
                } catch (err: Throwable) {
                    // VM errors and ThreadDeath propagate; every other throwable is logged and
                    // turned into FAILED.
                    if (err is VirtualMachineError || err is ThreadDeath) {
                        throw err
                    }
                    LogUtils.logFailure(err, "return to keva failed: ", "keva-phone-ipc")
                    NotificationDecision.FAILED
                }
            }

            else -> {
                val reason = p1 as String
                val data = p2 as String?
                val cb = p3 as String?
                var handled = false
                try {
                    val notifier = PhoneIpcHost.helperChannel
                    if (notifier != null) {
                        // runCatching turns any failure in postHandoffNotice into false. The outer
                        // catch covers reading the channel.
                        handled = kotlin.runCatching { notifier.postHandoffNotice(reason, data, cb) }.getOrDefault(false)
                    }
                } catch (e: Throwable) {
                    // Fatal errors are recorded as crashes and rethrown; others are recorded, and
                    // handled stays false.
                    if (RuntimeSupport.isFatalError(e)) {
                        DiagnosticsRecorder.recordCrash(e, "phone_ipc#handoff_alert", null)
                        throw e
                    }
                    DiagnosticsRecorder.recordCaught("phone_ipc#handoff_alert", e)
                }
                // False when there is no channel, the notice failed, or an error was caught.
                handled
            }
        }
    }
}
