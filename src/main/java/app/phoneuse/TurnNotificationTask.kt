package app.phoneuse

import app.diagnostics2.ForegroundPackage
import app.galretec.util.ApsLocator
import app.notice.OverlayTarget
import app.notice.StateUpdateTask
import app.phoneuse2.PhoneIpc
import app.runtime.ResultCallbackTask
import app.task.TaskTurnKey

/**
 * Updates the overlay, then decides whether to send a turn notification. It always posts a status
 * string to onComplete.
 */
class TurnNotificationTask(
    val notBefore: Long,
    val service: ConnectionPhase,
    val turnKey: TaskTurnKey?,
    val conversationId: String?,
    val target: String,
    val onComplete: MethodResult,
) : () -> Unit {
    override fun invoke() {
        run showOverlay@{
            if (conversationId == "awaitingUser") {
                val controller = service.controller
                val generation = (controller.snapshotSupplier.invoke() as PhoneUseSnapshot).generation
                val overlay = ApsLocator.overlay
                if (overlay != null) {
                    overlay.post(StateUpdateTask(StateQueryCallback(controller, generation, 1), overlay, 3))
                }
            } else {
                val ipcHost = PhoneIpc.host
                if (ipcHost != null && ipcHost.connection.isActive()) {
                    ApsLocator.overlay?.hide()
                } else {
                    val overlayTarget = if (turnKey != null) {
                        OverlayTarget(turnKey.taskId, turnKey.turnId)
                    } else {
                        // If the target resolves to no package, only the overlay is skipped. The
                        // notification decision still runs.
                        val resolved = ForegroundPackage.resolve(target) ?: return@showOverlay
                        OverlayTarget(resolved, null)
                    }
                    ApsLocator.overlay?.show(overlayTarget)
                }
            }
        }
        val w = service.controller.turnNotifier
        val c = w.counter
        val startedAt = (w.startedAt.invoke() as Number).toLong()
        val status: String
        // Proceeds only if startedAt is newer than notBefore, the counter and currentTime. With
        // notBefore 100, counter 150, currentTime 180 and startedAt 200, it proceeds.
        if (startedAt > notBefore && startedAt > c.get() && startedAt > (w.currentTime.invoke() as Number).toLong()) {
            val notificationType: TurnEvent? = when (conversationId) {
                "awaitingUser" -> TurnEvent.AWAITING_USER
                "turnCompleted" -> TurnEvent.TURN_COMPLETED
                "turnError" -> TurnEvent.TURN_ERROR
                else -> null
            }
            if (notificationType == null) {
                status = TurnNotifier.describeState(NotificationDecision.NOT_NEEDED)
            } else {
                val decision: NotificationDecision
                if (w.deliverDirectly.invoke() as Boolean) {
                    // A sender exception becomes FAILED. Recorder errors are swallowed so they
                    // cannot change the decision.
                    val outcome = runCatching {
                        val sent = if (w.sender.call(target, turnKey) as Boolean) {
                            NotificationDecision.NOTIFIED
                        } else {
                            NotificationDecision.SUPPRESSED
                        }
                        NotificationOutcome(sent, false)
                    }.getOrElse { NotificationOutcome(NotificationDecision.FAILED, false) }
                    decision = outcome.decision
                    runCatching { w.recorder.call(notificationType, decision, outcome.retryable) }
                } else {
                    decision = w.notifyTurn(notificationType, target, Clock(18), turnKey)
                }
                // Only decisions in terminalStates advance the counter. Other decisions leave it
                // unchanged, so a later run for the same start can still notify.
                val notified = w.terminalStates.contains(decision)
                // Raise the counter to the handled value unless it is already higher.
                if (notified) {
                    // This retries when another thread changed the counter between get and
                    // compareAndSet, so the larger value always wins.
                    while (true) {
                        val current = c.get()
                        if (startedAt <= current) break
                        if (c.compareAndSet(current, startedAt)) break
                    }
                    w.ongoingCache.invoke()
                }
                status = TurnNotifier.describeState(decision)
            }
        } else {
            status = TurnNotifier.describeState(NotificationDecision.NOT_NEEDED)
        }
        service.post(ResultCallbackTask(onComplete, status, 3))
    }
}
