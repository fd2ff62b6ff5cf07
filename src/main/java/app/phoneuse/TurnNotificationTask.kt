/*
 * Runs as a task that first updates the phone overlay and then decides whether to send a turn
 * notification. conversationId doubles as the event kind: awaitingUser, turnCompleted or
 * turnError. The notification is considered only when the start time from foregroundStarter is
 * newer than notBefore, the attempt counter and the current time. After a handled decision the
 * counter is raised to that start time. Every path ends by posting a ResultCallbackTask that
 * carries a status string to onComplete.
 */
package app.phoneuse

import app.common.Clock
import app.notice.PhoneOverlayController
import app.notice.PhoneOverlayOwner
import app.notice.StateUpdateTask
import app.phoneuse2.PhoneIpcHost
import app.runtime.ResultCallbackTask
import app.task.TaskTurnKey
import diagnostics.ConversationIds
import io.flutter.plugin.common.MethodChannel.Result as MethodResult

class TurnNotificationTask(
    val notBefore: Long,
    val service: PhoneUseRepository,
    val turnKey: TaskTurnKey?,
    val conversationId: String?,
    val target: String,
    val onComplete: MethodResult,
) : () -> Unit {
    override fun invoke() {
        // The labelled run lets return@showOverlay skip only the overlay step when target cannot
        // be normalised, and the notification logic still runs.
        run showOverlay@{
            if (conversationId == "awaitingUser") {
                val controller = service.returnCoordinator
                val generation = controller.currentState().generation
                val overlay = PhoneOverlayController.current
                if (overlay != null) {
                    // The generation is captured now and handed to the posted StateUpdateTask.
                    overlay.post(StateUpdateTask(StateQueryCallback(controller, generation, 1), overlay, 3))
                }
            } else {
                val ipcHost = PhoneIpcHost.runtime
                // While the IPC host is serving, the overlay is hidden instead of shown.
                if (ipcHost != null && ipcHost.isServing()) {
                    PhoneOverlayController.current?.hide()
                } else {
                    val overlayTarget = if (turnKey != null) {
                        PhoneOverlayOwner(turnKey.appConversationId, turnKey.clientTurnUuid)
                    } else {
                        // Without a turn key the overlay is tied to the normalised conversation id
                        // only, with no turn uuid.
                        val resolved = ConversationIds.normalize(target) ?: return@showOverlay
                        PhoneOverlayOwner(resolved, null)
                    }
                    PhoneOverlayController.current?.show(overlayTarget)
                }
            }
        }
        val w = service.returnCoordinator.foregroundStarter
        val c = w.attemptCounter
        val startedAt = (w.startedCache.invoke() as Number).toLong()
        val status: String
        // All three comparisons must hold. For example, with notBefore 100, counter 150 and
        // current time 120, a start time of 200 proceeds, while 150 gives NOT_NEEDED.
        if (startedAt > notBefore && startedAt > c.get() && startedAt > (w.currentTime.invoke() as Number).toLong()) {
            val notificationType: ReturnReason? = when (conversationId) {
                "awaitingUser" -> ReturnReason.AWAITING_USER
                "turnCompleted" -> ReturnReason.TASK_FINISHED
                "turnError" -> ReturnReason.TASK_FAILED
                else -> null
            }
            // Any conversationId other than the three kinds needs no notification.
            if (notificationType == null) {
                status = ForegroundStarter.describeState(NotificationDecision.NOT_NEEDED)
            } else {
                val decision: NotificationDecision
                if (w.foregroundCheck.invoke() as Boolean) {
                    // An exception from the sender becomes FAILED, and directStart is false either
                    // way.
                    val outcome = runCatching {
                        val sent = if (w.sender.call(target, turnKey) as Boolean) {
                            NotificationDecision.NOTIFIED
                        } else {
                            NotificationDecision.SUPPRESSED
                        }
                        NotificationOutcome(sent, false)
                    }.getOrElse { NotificationOutcome(NotificationDecision.FAILED, false) }
                    decision = outcome.decision
                    // A failure in the reporter is swallowed, so it cannot change the decision
                    // already made.
                    runCatching { w.eventReporter.invoke(notificationType, decision, outcome.directStart) }
                } else {
                    decision = w.startSafely(notificationType, target, Clock(18), turnKey)
                }
                // Only decisions in terminalStates advance the counter and refresh the ongoing
                // cache.
                val notified = w.terminalStates.contains(decision)
                // Raise the counter to the handled value unless it is already higher.
                if (notified) {
                    // The loop retries when another thread changes the counter between get and
                    // compareAndSet.
                    while (true) {
                        val current = c.get()
                        if (startedAt <= current) break
                        if (c.compareAndSet(current, startedAt)) break
                    }
                    w.ongoingCache.invoke()
                }
                status = ForegroundStarter.describeState(decision)
            }
        } else {
            status = ForegroundStarter.describeState(NotificationDecision.NOT_NEEDED)
        }
        // Reached on every branch above, so onComplete gets one status per run unless an earlier
        // call throws.
        service.postTask(ResultCallbackTask(onComplete, status, 3))
    }
}
